/*
 * Holds per-hour and per-day chat count arrays for "me" and "you", plus lists of Wish and Photo
 * models. The constructor allocates every field, so none of them starts null.
 */
package com.dorroria.couplete.report;

import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.Wish;

import java.util.ArrayList;

public class ReportSnapshot3 {
    // chat
    public int[] hourly_chat_me;
    /**
     * Each hourly array has 24 slots, indices 0 to 23.
     */
    public int[] hourly_chat_you;
    /**
     * Each daily array has 31 slots, indices 0 to 30.
     */
    public int[] daily_chat_me;
    public int[] daily_chat_you;

    // recommendatio
    public ArrayList<Wish> wish_recommended;

    // photos
    public ArrayList<Photo> photos;

    public ReportSnapshot3() {
        hourly_chat_me = new int[24];
        hourly_chat_you = new int[24];

        daily_chat_me = new int[31];
        daily_chat_you = new int[31];

        wish_recommended = new ArrayList<>();
        photos = new ArrayList<>();
    }

}
