/*
 * Keeps one shared ReportMonitor and adds report counters into SharedPreferences totals. The two
 * private save helpers read the stored totals from pref, add the new amounts and put the sums into
 * an editor the caller supplies. Nothing persists until the caller commits that editor, and pref
 * must be set before either helper runs.
 */
package com.dorroria.couplete.report;

import android.content.Context;
import android.content.SharedPreferences;

public class ReportMonitor {
    private static Context ctx;
    private static ReportMonitor instance;

    private static ReportDataChat chatData;
    private static long timeSpent = 0;

    private long startMillis1 = 0;
    private long startMillis2 = 0;

    private ReportMonitor() {
    }

    /**
     * The context is stored only when the first instance is created; contexts passed to later
     * calls are ignored.
     */
    public static ReportMonitor getInstance(Context context) {
        if (instance == null) {
            ctx = context;
            instance = new ReportMonitor();
        }

        return instance;
    }

    public void startTimeTracking() {
    }

    public void stopTimeTracking() {
    }

    public void updateChatData( ReportDataChat chat ) {
    }

    public void flushData() {
    }


    public void cacheLocal(final int timeSpent, final ReportDataChat data) {
    }


    private SharedPreferences pref;

    private void saveTimeSpent(SharedPreferences.Editor editor, int sec ) {
        // Adds sec to the stored running total, so a stored 120 plus sec 30 puts 150.
        int len = pref.getInt("preference_report_time_spent", 0);
        len = len + sec;
        editor.putInt("preference_report_time_spent", len);
    }


    /**
     * The passed data object is changed: each field becomes its own value plus the stored total,
     * and avgResponeTime is summed like the counts. For example, a stored count of 5 and
     * data.count of 3 leave data.count at 8, and 8 is put.
     */
    private void saveChatData(SharedPreferences.Editor editor, ReportDataChat data) {
        ReportDataChat savedData = new ReportDataChat();

        savedData.count = pref.getInt("preference_report_chat_count", 0);
        savedData.stickerCount = pref.getInt("preference_report_chat_sticker_count", 0);
        savedData.textLength = pref.getInt("preference_report_chat_str_count", 0);
        savedData.avgResponeTime = pref.getInt("preference_report_avg_chat_response", 0);
        savedData.firstChatCount = pref.getInt("preference_report_avg_chat_first_count", 0);


        data.count = data.count + savedData.count;
        data.stickerCount = data.stickerCount + savedData.stickerCount;
        data.textLength = data.textLength + savedData.textLength;
        data.avgResponeTime = data.avgResponeTime + savedData.avgResponeTime;
        data.firstChatCount = data.firstChatCount + savedData.firstChatCount;


        // A sum of zero is not put, which leaves the value the preference already holds.
        if ( data.count != 0 )
            editor.putInt("preference_report_chat_count", data.count);

        if ( data.stickerCount != 0 )
            editor.putInt("preference_report_chat_sticker_count", data.stickerCount);

        if ( data.textLength != 0 )
            editor.putInt("preference_report_chat_str_count", data.textLength);

        if ( data.avgResponeTime != 0 )
            editor.putInt("preference_report_avg_chat_response", data.avgResponeTime);

        if ( data.firstChatCount != 0 )
            editor.putInt("preference_report_avg_chat_first_count", data.firstChatCount);

    }

}
