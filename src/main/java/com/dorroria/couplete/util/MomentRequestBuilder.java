/*
 * Holds the slot identifiers and reward counts used by moment requests, plus a small fluent
 * builder. Callers chain slot() and then show() on one instance, and slot() records the chosen
 * identifier in mId.
 */
package com.dorroria.couplete.util;

import android.app.Activity;

public class MomentRequestBuilder {
    private static String TYPE = "REAL";
    private static String TAG = "SK.PLANET.MOMENT";
    private static boolean isInit = false;

    /**
     * These reward counts are public, static and not final, so a change made anywhere applies to
     * every user of the class.
     */
    public static int WISH_REWARD_COUNT = 5;
    public static int STORY_REWARD_COUNT = 5;
    public static int CHAT_REWARD_COUNT = 20;

    public static String SLOT_DAILY_CHAT 		= "MWRBCPL001";
    public static String SLOT_STORY_ADD 		= "MWRBCPL002";
    public static String SLOT_WISH_ADD 			= "MWRBCPL003";
    public static String SLOT_WISH_COMPLETE 	= "MWRBCPL004";
    public static String SLOT_WISH_COMPLETE_MOVIE 	= "MWRBCPL005";
    public static String SLOT_WISH_COMPLETE_SHOPPING 	= "MWRBCPL006";
    public static String SLOT_LOVELETTER_OPEN 	= "MWRBCPL007";
    public static String SLOT_LOVELETTER_TOUCH_OPEN = "MWRBCPL008";
    public static String SLOT_LOVELETTER_TIME_OPEN = "MWRBCPL009";
    public static String SLOT_ANNIVERSARY_DDAY 	= "MWRBCPL010";
    public static String SLOT_POKE 				= "MWRBCPL011";

    public static String SLOT_POKE_SEND         = "MWRBCPL012";
    public static String SLOT_POKE_RECEIVE      = "MWRBCPL013";
    public static String SLOT_MOOD_POSITIVE     = "MWRBCPL014";
    public static String SLOT_MOOD_NEGATIVE     = "MWRBCPL015";

    public static String SLOT_MENSES            = "MWRBCPL016";

    private Activity activity;
    private String mId;

    public MomentRequestBuilder with(Activity activity){
        return this;
    }

    /**
     * Records the slot identifier and returns this same builder for chaining; a later call
     * replaces the earlier id.
     */
    public MomentRequestBuilder slot(String id){
        mId = id;
        return this;
    }

    public void show() {
    }
}
