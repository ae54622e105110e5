/*
 * Grid adapter for the chat sticker panel, with two modes fixed at construction. In state-icon
 * mode, the count, items and image URLs come from StateIconCache's chatStateIconList, and the
 * content list passed in is not read. In the other mode, each string in the content list is an
 * image URL. The mode also picks the cell size (40dp or 80dp square) and the loading placeholder,
 * and every cell is an ImageView filled by the image loader.
 */
package com.dorroria.couplete;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.util.StateIconCache;

import java.util.ArrayList;

public class ChattingStickerAdapter extends BaseAdapter {
    /**
     * Mode values accepted as the constructor's type. Any value other than TYPE_STATE_ICON behaves
     * like the sticker mode.
     */
    public static final int TYPE_STATE_ICON = 0;
    public static final int TYPE_MAKA_SHIRU = 1;

    private Context context;
    private ArrayList<String> stickerContent;
    private int type;

    private StateIconCache stateIconCache;
    private ImageLoader imageLoader;

    /**
     * Both option sets cache in memory and on disk; they differ only in the placeholder shown
     * while loading.
     */
    private final static DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .showImageOnLoading(R.drawable.mood0).build();

    private final static DisplayImageOptions stickerdisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .showImageOnLoading(R.drawable.ic_chat_sticker_loading).build();

    public ChattingStickerAdapter(Context context, int type, ArrayList<String> content) {
        this.context = context;
        this.type = type;
        this.stickerContent = content;

        stateIconCache = StateIconCache.getInstance();
        imageLoader = ImageLoader.getInstance();
    }

    public int getType() {
        return type;
    }

    @Override
    public int getCount() {
        // In state-icon mode the count tracks the shared cache list, so changes to that list
        // change what the grid shows.
        return (type == TYPE_STATE_ICON) ? stateIconCache.chatStateIconList.size() : stickerContent.size();
    }

    @Override
    public Object getItem(int position) {
        return type == TYPE_STATE_ICON ? stateIconCache.chatStateIconList.get(position) : stickerContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell cells apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Size is set only when a cell is created. Recycled cells keep theirs, which stays correct
        // because the mode never changes after construction.
        if (convertView == null) {
            convertView = new ImageView(context);

            if (type == TYPE_STATE_ICON) {
                // 40dp in pixels; for example, 120px at density 3.0. Stickers use 80dp.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
                convertView.setLayoutParams(new AbsListView.LayoutParams(px, px));
            }
            else {
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics());
                convertView.setLayoutParams(new AbsListView.LayoutParams(px, px));
            }
        }

        // Loads on every bind, including for recycled cells, so a reused view never keeps the
        // previous image.
        if (type == TYPE_STATE_ICON) {
            imageLoader.displayImage(stateIconCache.chatStateIconList.get(position).iconUrl, (ImageView)convertView, displayImageOptions);

        }
        else {
            imageLoader.displayImage(stickerContent.get(position), (ImageView) convertView, stickerdisplayImageOptions);
        }

        return convertView;
    }
}
