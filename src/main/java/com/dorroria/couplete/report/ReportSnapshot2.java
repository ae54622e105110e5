package com.dorroria.couplete.report;

/**
 * Every metric is an int[2] so two values of one metric sit side by side.
 */
public class ReportSnapshot2 {
    // session_count Sessioncount
    public int[] session_count;
    // call_time VideoCall Session count
    public int[] call_time;
    // first_call The call Session counts is first
    public int[] first_call;




    // chat_sticker_count Stickers uses the count
    public int[] chat_sticker_count;
    // chat_count Chat click the count
    public int[] chat_count;
    // chat_str_count char int
    public int[] chat_str_count;
    // avg_chat_response Chat of average response time
    public int[] avg_chat_response;
    // first_chat  first call chat count
    public int[] first_chat;

    // story_count Posted by countof pictures
    public int[] story_count;
    // photo_count Photo Album uses the count
    public int[] photo_count;
    // comment_count Comments written by the counts
    public int[] comment_count;

    // loveletter_count 편지 작성 횟수
    public int[] loveletter_count;


    // schedule_count  Schedule click count
    public int[] schedule_count;

    // total_count Couplete use the total count
    public int[] total_count;

    /**
     * All arrays are allocated here, so no field is null after construction. Their two slots start
     * at zero.
     */
    public ReportSnapshot2() {
        session_count = new int[2];
        call_time = new int[2];
        first_call = new int[2];
        chat_sticker_count = new int[2];
        chat_count = new int[2];
        chat_str_count = new int[2];

        avg_chat_response = new int[2];
        first_chat = new int[2];

        story_count = new int[2];
        photo_count = new int[2];
        comment_count = new int[2];

        loveletter_count = new int[2];

        schedule_count = new int[2];

        total_count = new int[2];
    }
}
