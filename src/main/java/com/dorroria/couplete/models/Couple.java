/*
 * Plain holder for couple data; show_ad starts true unless set otherwise.
 */
package com.dorroria.couplete.models;

import org.joda.time.DateTime;

public class Couple {
    public String id;
    public DateTime started_at;
    public String cover_url;
    public int mense_period;
    public boolean show_ad = true;
}
