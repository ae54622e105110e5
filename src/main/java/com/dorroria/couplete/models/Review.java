/*
 * Serializable holder for one review: author nickname, text and date, with a fixed
 * serialVersionUID.
 */
package com.dorroria.couplete.models;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Review implements Serializable {
    private static final long serialVersionUID = -4749187057185826424L;

    public String nickname;
    public String body;
    public DateTime date;
}
