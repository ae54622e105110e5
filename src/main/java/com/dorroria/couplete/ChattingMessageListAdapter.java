package com.dorroria.couplete;

import android.content.Context;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chat list adapter. It hides removed messages, sorts the rest, inflates one bubble layout per
 * side, and prepends date and unread-marker bars to rows.
 */
public class ChattingMessageListAdapter extends BaseAdapter {

    private static final String ITEM_TYPE_ME = "ME";
    private static final String ITEM_TYPE_PARTNER = "PARTNER";

    private Context context;
    private List<StateMessage> items, itemsToShow;
    private OnItemInteractionListener onItemInteractionListener;

    private StateMessage lastViewedItem;
    private boolean lastViewedBarDisplayed = false;
    private int fontSizeSP = LayoutUtil.DEFAULT_MESSAGE_BALLOON_FONT_SIZE_SP;

    public ChattingMessageListAdapter(Context context) {
        this.context = context;
        // The stored setting is parsed as an int and added twice over to the 13 sp base: "1" gives
        // 15 sp, "3" gives 19 sp. A non-numeric value throws NumberFormatException here.
        fontSizeSP += Integer.parseInt(context.getSharedPreferences("SOGMAUM", Context.MODE_PRIVATE).getString("settings_chat_screen_font_size", "1")) * 2;
    }

    /**
     * Replaces the whole size rather than adding to the base. A value of 0 or less makes rows use
     * fillChatBalloon's default size.
     */
    public void setFontSize(int size) {
        fontSizeSP = size;
    }

    @Override
    public synchronized void notifyDataSetChanged() {
        if (items != null) {
            itemsToShow = new ArrayList<StateMessage>(items);

            for (StateMessage i : items) {
                if (i.isRemoved == true) {
                    itemsToShow.remove(i);
                }
            }
            Collections.sort(itemsToShow);
        }
        super.notifyDataSetChanged();
    }

    public synchronized void setItem(List<StateMessage> list) {
        this.items = list;
        notifyDataSetChanged();

        // The unread marker is chosen once: the first unread partner message (who == 1) in sorted
        // order. Later setItem calls do not move it.
        if (lastViewedItem == null) {

            for (StateMessage i : itemsToShow) {
                if ((i.who == StateMessage.PARTNER) && (!i.isRead)) {
                    lastViewedItem = i;
                    break;
                }
            }
        }
        return;
    }

    @Override
    public int getCount() {
        return itemsToShow.size();
    }

    @Override
    public StateMessage getItem(int position) {
        return itemsToShow.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot identify rows.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StateMessage message = getItem(position);

        // who 0 is the user's own message (right layout) and 1 is the partner's (left layout).
        // Other values become a hidden view. The tag records the layout so a recycled view is
        // reused only for the same side.
        switch (message.who) {
        case StateMessage.ME:
            if ((convertView == null) ||
                    (convertView.getTag() == null) ||
                    !convertView.getTag().equals(ITEM_TYPE_ME)) {
                convertView = View.inflate(context, R.layout.chatting_item_r, null);
                convertView.setTag(ITEM_TYPE_ME);
            }

            break;

        case StateMessage.PARTNER:
            if ((convertView == null) ||
                    (convertView.getTag() == null) ||
                    !convertView.getTag().equals(ITEM_TYPE_PARTNER)) {
                convertView = View.inflate(context, R.layout.chatting_item_l, null);
                convertView.setTag(ITEM_TYPE_PARTNER);
            }

            break;
        default:
            if (convertView == null) {
                convertView = new TextView(context);
            }

            convertView.setVisibility(View.GONE);
            convertView.setTag(null);
        }

        if (fontSizeSP > 0)
            LayoutUtil.fillChatBalloon(convertView, message, fontSizeSP);
        else
            LayoutUtil.fillChatBalloon(convertView, message);

        ImageView viewProfileIcon = (ImageView) convertView
                .findViewById(R.id.chatting_item_profile_icon);

        TextView viewMessageText = (TextView) convertView
                .findViewById(R.id.chatting_item_text);
        ImageView viewMessageImage = (ImageView) convertView.findViewById(R.id.chatting_item_image);

        if (viewProfileIcon != null) {
            viewProfileIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (onItemInteractionListener != null) {
                        onItemInteractionListener.onProfileIconClick(message);
                    }
                }
            });
        }

        if ((viewMessageText != null) && (message.type == StateMessage.TYPE_PLAIN)) {
            viewMessageText.setLinksClickable(true);
            viewMessageText.setAutoLinkMask(Linkify.ALL);
            Linkify.addLinks(viewMessageText, Linkify.ALL);

        }

        if ((viewMessageImage != null) && (message.type == StateMessage.TYPE_PHOTO)) {
            viewMessageImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (onItemInteractionListener != null) {
                        onItemInteractionListener.onImageClick(message);
                    }
                }
            });
        }

        // A date bar goes above the first row and above any row whose yyyyMMdd day differs from
        // the previous visible row's.
        boolean dateChanged = true;
        if (position > 0) {
            String pre = getItem(position - 1).dateTime.toString("yyyyMMdd");
            String now = message.dateTime.toString("yyyyMMdd");
            dateChanged = !pre.equals(now);
        }

        if (dateChanged) {
            TextView dateChangedView = new TextView(context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 16;
            params.bottomMargin = 16;
            params.gravity = Gravity.CENTER;
            dateChangedView.setLayoutParams(params);
            dateChangedView.setBackgroundResource(R.drawable.background_chat_datebar);
            dateChangedView.setGravity(Gravity.CENTER);
            dateChangedView.setPadding(16, 8, 16, 8);
            dateChangedView.setTextColor(0xFFFFFFFF);
            dateChangedView.setText(message.dateTime.toString(Utils
                    .getSemiLongDateTimeFormatter()) + " "
                    + message.dateTime.dayOfWeek().getAsText());

            // The bar is added inside the row, so the row root must be a LinearLayout. Clearing
            // the tag stops this view, which now has extra children, from being reused.
            LinearLayout v = (LinearLayout) convertView;
            v.addView(dateChangedView, 0);
            convertView.setTag(null);
        }

        // The unread bar shows above lastViewedItem only while lastViewedBarDisplayed is false.
        // The adapter never sets that flag itself; callers must use setLastViewedBarDisplayed.
        if ((lastViewedItem != null) && (message.equals(lastViewedItem)) && !lastViewedBarDisplayed) {
            TextView lastReadView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = 16;
            params.bottomMargin = 16;
            params.gravity = Gravity.CENTER;
            lastReadView.setLayoutParams(params);
            lastReadView.setBackgroundResource(R.drawable.background_chat_datebar);
            lastReadView.setGravity(Gravity.CENTER);
            lastReadView.setPadding(16, 8, 16, 8);
            lastReadView.setTextColor(0xFFFFFFFF);
            lastReadView.setText(context.getString(R.string.chat_unread_message_bar));

            LinearLayout v = (LinearLayout) convertView;
            v.addView(lastReadView, 0);
            convertView.setTag(null);
        }

        return convertView;
    }

    public void setLastViewedBarDisplayed(boolean barDisplayed) {
        lastViewedBarDisplayed = barDisplayed;
    }

    public boolean isLastViewedBarDisplayed() {
        return lastViewedBarDisplayed;
    }

    public StateMessage getLastViewedItem() {
        return lastViewedItem;
    }

    /**
     * Looks up the message by equals among visible rows. Returns -1 for removed or unknown
     * messages.
     */
    public int getPosition(StateMessage message) {
        return itemsToShow.indexOf(message);
    }

    public void setOnItemInteractionListener(OnItemInteractionListener listener) {
        this.onItemInteractionListener = listener;
    }

    public interface OnItemInteractionListener {
        public void onProfileIconClick(StateMessage message);

        public void onImageClick(StateMessage message);
    }
}
