/*
 * Plain holder for one feedback submission with sender details, app version and body. The
 * FEEDBACK_TYPE constants give codes 1 through 4 for the category field.
 */
package com.dorroria.couplete.models;

public class Feedback {
    public static final int FEEDBACK_TYPE_ASK = 1;
    public static final int FEEDBACK_TYPE_BUG = 2;
    public static final int FEEDBACK_TYPE_SUGGEST = 3;
    public static final int FEEDBACK_TYPE_QUIT = 4;

    public String userid;
    public String username;
    public String version;
    public String phone;
    public String email;
    public int category;
    public String body;
}
