package com.dorroria.couplete.report;

public class ReportSnapshot1 {
    // dating_period 연애기간
    public int[] dating_period;
    // using_period 사용기간
    public int[] using_period;
    // monthly_chat this month chat message count
    public int[] monthly_chat;
    // monthly_chat_sticker  this month uses chat sticker
    public int[] monthly_chat_sticker;

    /**
     * Each metric gets two slots, the same layout as SnapshotItem.value.
     */
    public ReportSnapshot1() {
        dating_period = new int[2];
        using_period = new int[2];
        monthly_chat = new int[2];
        monthly_chat_sticker = new int[2];

    }

}
