/*
 * Plain holder for one comment: author nickname, profile picture, text and time.
 */
package com.dorroria.couplete.models;

import org.joda.time.DateTime;

public class Comment {
    public String id;
    public String nickname;
    public String profilePic;
    public String content;
    public DateTime date;
}
