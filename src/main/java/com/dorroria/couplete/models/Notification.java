/*
 * Holds one notification built from text values. setType maps a type string to a TYPE code, and
 * setMessage stores the text, also copying it into extra for state_icon items. The two ids and the
 * image URL are plain setters and getters.
 */
package com.dorroria.couplete.models;

import org.joda.time.DateTime;

public class Notification {
    /**
     * The codes are grouped by their high nibble: 0x0_ home, 0x10 schedule, 0x2_ story, 0x30 wish,
     * 0x40 love letter and 0x90 couple start.
     */
    public static final int TYPE_HOME_MESSAGE = 0x00;
    public static final int TYPE_HOME_FEELING = 0x01;
    public static final int TYPE_SCHEDULE_ADD = 0x10;
    public static final int TYPE_WISH_ADD = 0x30;
    public static final int TYPE_STORY_ADD = 0x20;
    public static final int TYPE_STORY_COMMENT_ADD = 0x21;
    public static final int TYPE_STORY_PHOTO_COMMENT_ADD = 0x22;
    public static final int TYPE_COUPLE_START = 0x90;
    public static final int TYPE_LOVELETTER_ADD = 0x40;


    public DateTime timestamp;
    private int type;
    private String message;
    private String id1;
    private String id2;
    private String imgUrl;
    private String extra; // set to the message for "state_icon" notifications

    /**
     * An unrecognised string leaves type unchanged. On a new object that is 0, the same as
     * TYPE_HOME_MESSAGE. A null string throws NullPointerException.
     */
    public void setType(String type) {
        if (type.equals("state_message")) {
            this.type = TYPE_HOME_MESSAGE;
        } else if (type.equals("state_icon")) {
            this.type = TYPE_HOME_FEELING;
        } else if (type.equals("schedule_add")) {
            this.type = TYPE_SCHEDULE_ADD;
        } else if (type.equals("wish_add")) {
            this.type = TYPE_WISH_ADD;
        } else if (type.equals("moment_add")) {
            this.type = TYPE_STORY_ADD;
        } else if (type.equals("moment_comment_add")) {
            this.type = TYPE_STORY_COMMENT_ADD;
        } else if (type.equals("photo_comment_add")) {
            this.type = TYPE_STORY_PHOTO_COMMENT_ADD;
        } else if (type.equals("couple_start")) {
            this.type = TYPE_COUPLE_START;
        } else if (type.equals("loveletter_add")) {
            this.type = TYPE_LOVELETTER_ADD;
        }
    }

    /**
     * The type argument is the raw string, not a TYPE code, so callers pass the same string they
     * gave setType. A null type throws NullPointerException.
     */
    public void setMessage(String type, String msg) {
        // Only state_icon writes extra. For every other type, getExtra keeps returning whatever
        // extra already held, which is null on a new object.
        if (type.equals("state_icon")) {
            this.extra = msg;
            this.message = msg;
        } else {
            this.message = msg;
        }
    }

    public int getType() {
        return this.type;
    }

    public String getMsg() {
        return this.message;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setImageUrl(String url) {
        this.imgUrl = url;
    }

    public String getImageUrl() {
        return this.imgUrl;
    }

    public void setId1(String id1) {
        this.id1 = id1;
    }

    public String getId1() {
        return this.id1;
    }

    public void setId2(String id2) {
        this.id2 = id2;
    }

    public String getId2() {
        return this.id2;
    }
}
