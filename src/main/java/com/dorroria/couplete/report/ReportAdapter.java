/*
 * Feeds a list of SnapshotItem entries into a ListView, each row showing an item's id as its title
 * and its first two values side by side. Rows are inflated once and reused through a view holder
 * stored in the view's tag.
 */
package com.dorroria.couplete.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorroria.couplete.R;

import java.util.ArrayList;

public class ReportAdapter extends BaseAdapter {
	
	private LayoutInflater li;
	private ArrayList<SnapshotItem> data;
	
	public ReportAdapter(Context context, ArrayList<SnapshotItem> data) {
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list is shown as empty rather than failing.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ReportViewHolder vh;
		
		if (v == null) {
			vh = new ReportViewHolder();
			// The holder is kept in the tag so a recycled row skips the findViewById lookups.
			v = li.inflate(R.layout.report_item_default, null);
			
			vh.title = (TextView) v.findViewById(R.id.card_report_title);
			vh.leftValue = (TextView) v.findViewById(R.id.card_report_value_left);
			vh.leftUnit = (TextView) v.findViewById(R.id.card_report_unit_left);
			vh.rightValue = (TextView) v.findViewById(R.id.card_report_value_right);
			vh.rightUnit = (TextView) v.findViewById(R.id.card_report_unit_right);
			
			v.setTag(vh);
		} else {
			vh = (ReportViewHolder) v.getTag();
		}
		
		
		SnapshotItem snapshotItem = data.get(position);
		
		vh.title.setText(snapshotItem.id);
		// Each item's value array must hold at least two entries; the unit views are looked up but
		// not filled.
		vh.leftValue.setText(String.valueOf(snapshotItem.value[0]));
		vh.rightValue.setText(String.valueOf(snapshotItem.value[1]));
		
		return v;
	}
	
	private class ReportViewHolder {
		TextView title;
		TextView leftUnit;
		TextView leftValue;
		TextView rightUnit;
		TextView rightValue;
	}

}
