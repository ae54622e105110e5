/*
 * Serializable holder for an announcement with icon, banner and landing URLs and the showAt and
 * expiredAt times, so it can be stored or passed whole.
 */
package com.dorroria.couplete.models;

import java.io.Serializable;

import org.joda.time.DateTime;

public class GlobalNotification implements Serializable {
    public String id;
    public String title;
    public String description;
    public String iconUrl;
    public String bannerUrl;
    public String landingUrl;

    public DateTime showAt;
    public DateTime expiredAt;
}
