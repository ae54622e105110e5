/*
 * Serializable holder for one love letter: body, sender flag, icon, type code, cost, day and tap
 * conditions, and date.
 */
package com.dorroria.couplete.models;

import java.io.Serializable;

import org.joda.time.DateTime;

public class LoveLetter implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized letters readable after compatible class
     * changes.
     */
    private static final long serialVersionUID = 7592338454273927986L;

    /**
     * Type codes start at 1, so 0, the int default, matches no TYPE constant.
     */
    public static final int TYPE_NONE = 0x01;
    public static final int TYPE_TAP = 0x02;
    public static final int TYPE_TIME = 0x03;
    public static final int TYPE_LOCATION = 0x04;
    public static final int TYPE_OTHER = 0x99;

    public String id;
    public String body;
    public boolean isMine;
    public String icon;
    public int type;
    public int cost;
    public int conditionDay;
    public int conditionTap;
    public DateTime date;
}
