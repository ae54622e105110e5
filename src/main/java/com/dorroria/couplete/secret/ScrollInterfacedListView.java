package com.dorroria.couplete.secret;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The secret board's list (R.id.list in activity_secret). The board uses only ListView's API.
 */
public class ScrollInterfacedListView extends ListView {

    public ScrollInterfacedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
