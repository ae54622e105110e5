/*
 * Writes every stored chat message to a timestamped text file in the image loader's cache
 * directory, offers that file through a share chooser and then finishes. The export is started
 * from onStart, and exportChatMessages always ends with finish(), returning RESULT_OK when a file
 * was written and RESULT_CANCELED otherwise. Each line gets a sender label from a string resource
 * or the partner's nickname in AppCache, and trailing state icon markers are resolved through
 * StateIconCache.
 */
package com.dorroria.couplete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.dorroria.couplete.models.StateIcon;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.StateIconCache;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ExportChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        exportChatMessages(this);
    }

    public void exportChatMessages(Context ctx) {
        // If the list is null or empty no file is written, out stays null, and the user gets the
        // unknown-error toast with RESULT_CANCELED.
        final List<StateMessage> msgs = StateMessageDbAdapter.getInstance().getMessages();
        File out = null;
        if(msgs != null && !msgs.isEmpty()) {
            try {
                DateTime now = new DateTime();
                String format;
                // Korean uses a fixed year-first pattern; other locales take their short date
                // pattern, widen "yy" to "yyyy" and append 24-hour time, so "M/d/yy" becomes
                // "M/d/yyyy HH:mm:ss".
                if(Locale.getDefault().getLanguage().equals("ko"))
                    format = "yyyy/MM/dd HH:mm:ss";
                else
                    format = DateTimeFormat.patternForStyle("S-", Locale.getDefault()).replace("yy", "yyyy") + " HH:mm:ss";
                DateTimeFormatter fmt = DateTimeFormat.forPattern(format);
                // The name carries milliseconds, so two exports within the same second still get
                // different files.
                String fn = String.format("%s_%s.txt", "couplete", now.toString("yyyyMMdd_HHmmssSSS"));
                out = new File(StorageUtils.getCacheDirectory(ctx), fn);
                // Lines are written with CRLF endings through FileWriter, which uses the platform
                // default encoding.
                FileWriter writer = new FileWriter(out);
                writer.write(ctx.getString(R.string.app_name) + "\r\n");
                writer.write(ctx.getString(R.string.chat_log_exported_date) + ": " + now.toString(fmt) + "\r\n");
                writer.write("\r\n");
                String timeStr, userStr, msgStr;
                for(StateMessage sm : msgs) {
                    timeStr = sm.dateTime.toString(fmt);
                    // Any sender other than ME is labelled with the partner's nickname.
                    if(sm.who == StateMessage.ME)
                        userStr = ctx.getString(R.string.chat_log_user);
                    else
                        userStr = AppCache.getInstance().getPartner().nickname;
                    // Reset per message so a type outside the three handled below writes an empty
                    // text rather than the previous message's.
                    msgStr = "";
                    switch(sm.type) {
                        case StateMessage.TYPE_PLAIN:
                            msgStr = sm.msg.trim();
                            // Messages ending in "$name$" carry a state icon name
                            if(msgStr.length() -1 == msgStr.lastIndexOf("$")) {
                                try {
                                    int closingDollar = msgStr.lastIndexOf("$");
                                    String beforeClosingDollar = msgStr.substring(0, closingDollar);
                                    int openingDollar = beforeClosingDollar.lastIndexOf("$");
                                    String text = beforeClosingDollar.substring(0, openingDollar);
                                    String iconName = beforeClosingDollar.substring(openingDollar + 1);
                                    StateIcon si = null;
                                    // Looks the icon up by the id in extra first and falls back to
                                    // the name; if neither finds it, the raw text with its dollar
                                    // markers is kept.
                                    if(sm.extra != null) {
                                        si = StateIconCache.getInstance().getChattingStateIconById(sm.extra);
                                    }
                                    if(si == null) {
                                        si = StateIconCache.getInstance().getChattingStateIconByName(iconName);
                                    }
                                    if(si != null)
                                        msgStr = text + "(" + iconName + ")";
                                } catch(Exception e) {
                                    // An exception, such as a single "$" giving openingDollar -1,
                                    // leaves msgStr as the trimmed original.
                                    ;
                                }
                            }
                            break;
                        case StateMessage.TYPE_PHOTO:
                            msgStr = ctx.getString(R.string.home_photo_sent);
                            break;
                        case StateMessage.TYPE_BIG_STICKER:
                            msgStr = ctx.getString(R.string.home_sticker_sent);
                            break;
                    }
                    writer.write(String.format("[%s] %s: %s\r\n", timeStr, userStr, msgStr));
                }
                writer.close();
            } catch (UnsupportedEncodingException e) {
                // Clearing out sends control to the error branch below, which shows the toast and
                // cancels.
                out = null;
                setResult(RESULT_CANCELED);
            } catch (IOException e) {
                e.printStackTrace();
                out = null;
                setResult(RESULT_CANCELED);
            }
        }
        if(out != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(out));
            shareIntent.setType("file/*");
            ctx.startActivity(Intent.createChooser(shareIntent, ctx.getText(R.string.settings_chat_export_chat_log)));
            setResult(RESULT_OK);
        } else {
            Toast.makeText(ctx, ctx.getText(R.string.error_unknown), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
