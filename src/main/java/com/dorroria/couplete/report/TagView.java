package com.dorroria.couplete.report;

import android.content.Context;
import android.widget.TextView;

/**
 * One word of the report's tag cloud, shown with its TagInfo's text, colours and size.
 */
public class TagView extends TextView {

	public TagView(Context context) {
		super(context);
		int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(padding * 2, padding, padding * 2, padding);
	}

	public void setTagInfo(TagInfo tagInfo) {
		setText(tagInfo.getTag());
		setTextColor(tagInfo.getTagTextColor());
		setBackgroundColor(tagInfo.getTagBackgroundColor());
		setTextSize(tagInfo.getTagTextSize());
	}
}
