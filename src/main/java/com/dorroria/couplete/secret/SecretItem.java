/*
 * A post or notice passed between the secret screens as a Serializable intent extra. isNotice
 * marks the pinned notice opened from the list header.
 */
package com.dorroria.couplete.secret;

import java.io.Serializable;

import org.joda.time.DateTime;

public class SecretItem implements Serializable {
    public String id;
    public String title;
    public String content;
    public DateTime dateTime;
    public String nickname;
    public String ownerId;
    public int like;
    public int hate;
    public int cmtCnt;
    public int hit;

    public boolean isNotice = false;
}
