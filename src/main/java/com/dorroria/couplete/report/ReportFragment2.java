/*
 * Shows a side-by-side comparison of the user and partner from a ReportSnapshot2. The header gets
 * both nicknames and profile pictures, and the content area gets one row per statistic, with both
 * counts and a seek bar that cannot be dragged and shows their ratio. onCreateView must run before
 * fillReport, because fillReport uses the layouts and the inflater that onCreateView stores.
 * newInstance hands out one static instance, and fillReport adds rows only while the content
 * layout has few children, so repeat calls leave existing rows in place.
 */
package com.dorroria.couplete.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.R;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ReportFragment2 extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	private LinearLayout headerView;
	private LinearLayout contentLayout;
	private LayoutInflater inflator;

	/**
	 * Held statically, so the same fragment object outlives its views and is reused on every
	 * newInstance call.
	 */
	private static ReportFragment2 instance;
	
	/**
	 * Returns the shared instance of this fragment, creating it with the given
	 * section number on the first call.
	 */
	public static ReportFragment2 newInstance(int sectionNumber) {
		// Later calls skip this block, so their section number is ignored and the first call's
		// arguments stay.
		if (instance == null){
			instance = new ReportFragment2();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			instance.setArguments(args);
		}
		return instance;
	}

	public ReportFragment2() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View v = inflater.inflate(R.layout.fragment_report_header2, container, false);
		this.headerView = (LinearLayout)v.findViewById(R.id.report_header_layout_root);
		this.contentLayout = (LinearLayout)v.findViewById(R.id.report_header_content);
		this.inflator = inflater;
		return v;
	}

	public void fillReport(ReportSnapshot2 snapshot) {
		// Guards against adding rows twice: one fill adds fourteen rows, so any later call finds
		// four or more children and does nothing, even with a new snapshot.
		if (contentLayout.getChildCount() < 4){
			final TextView nickname = (TextView)headerView.findViewById(R.id.report_header_title_above);
			final TextView nicknameLeft = (TextView)headerView.findViewById(R.id.nickname_left);
			final TextView nicknameRight = (TextView)headerView.findViewById(R.id.nickname_right);
			CircleImageView profileLeft = (CircleImageView)headerView.findViewById(R.id.profile_left);
			CircleImageView profileRight = (CircleImageView)headerView.findViewById(R.id.profile_right);
			
			// The user is always on the left and the partner on the right, matching value[0] and
			// value[1] in each row below.
			nickname.setText(AppCache.getInstance().getUser().nickname + " & " + AppCache.getInstance().getPartner().nickname);
			nicknameLeft.setText(AppCache.getInstance().getUser().nickname);
			nicknameRight.setText(AppCache.getInstance().getPartner().nickname);
			
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getUser().profile_pic), profileLeft, LayoutUtil.OPTION_THUMBNAIL);
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getPartner().profile_pic), profileRight, LayoutUtil.OPTION_THUMBNAIL);
			
			// Rows appear in the order of these adds, and each snapshot array is read at indexes 0
			// and 1, so it needs at least two counts.
			ArrayList<SnapshotItem> data = new ArrayList<SnapshotItem>();
			
			data.add(generateSnapshotItem("SESSION_COUNT", snapshot.session_count));
			data.add(generateSnapshotItem("CALL_TIME", snapshot.call_time));
			data.add(generateSnapshotItem("FIRST_CALL", snapshot.first_call));
			data.add(generateSnapshotItem("CHAT_STICKER_COUNT", snapshot.chat_sticker_count));
			data.add(generateSnapshotItem("CHAT_COUNT", snapshot.chat_count));
			data.add(generateSnapshotItem("CHAT_STR_COUNT", snapshot.chat_str_count));
			data.add(generateSnapshotItem("AVG_CHAT_RESPONSE", snapshot.avg_chat_response));
			data.add(generateSnapshotItem("FIRST_CHAT", snapshot.first_chat));
			data.add(generateSnapshotItem("STORY_COUNT", snapshot.story_count));
			data.add(generateSnapshotItem("PHOTO_COUNT", snapshot.photo_count));
			data.add(generateSnapshotItem("COMMENT_COUNT", snapshot.comment_count));
			data.add(generateSnapshotItem("LOVELETTER_COUNT", snapshot.loveletter_count));
			data.add(generateSnapshotItem("SCHEDULE_COUNT", snapshot.schedule_count));
			data.add(generateSnapshotItem("TOTAL_COUNT", snapshot.total_count));

			for (int i=0; i<data.size(); i++){
				SnapshotItem item = data.get(i);
				
				View v = inflator.inflate(R.layout.report_item_vs, null);
				final SeekBar sb = (SeekBar)v.findViewById(R.id.seekbar);
				TextView title = (TextView)v.findViewById(R.id.title);
				TextView countLeft = (TextView)v.findViewById(R.id.count_left);
				TextView countRight = (TextView)v.findViewById(R.id.count_right);
				
				title.setText(item.title);
				countLeft.setText(String.valueOf(item.value[0]));
				countRight.setText(String.valueOf(item.value[1]));
				
				// the seekbar only displays the ratio; swallow touches so it can't be dragged
				sb.setOnTouchListener(new View.OnTouchListener() {
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				        return true;
				    }
				});
				
				// Progress is the left side's share on a 0–100 scale. Equal counts or two zeros
				// give 50, and a lone nonzero side gives 100 or 0. For [3,1] the sum is 4, so the
				// result is 100 - 25 = 75. For [1,2] it is (int)33.3 = 33, and for [2,1] it is 100
				// - 33 = 67, so truncation always rounds the smaller side's share down.
				int progress = 0;
				if (item.value[0] == 0 && item.value[1] == 0){
					progress = 50;
				}else if (item.value[0] != 0 && item.value[1] == 0){
					progress = 100;
				}else if (item.value[0] == 0 && item.value[1] != 0){
					progress = 0;
				}else{
					// A float sum makes the divisions below fractional rather than integer
					// division, which would give 0.
					float sum = item.value[0] + item.value[1];
					if (item.value[0] < item.value[1]){
						progress = (int) ((item.value[0] / sum) * 100);
					}else if (item.value[0] > item.value[1]){
						progress = 100 - (int) ((item.value[1] / sum) * 100);
					}else{
						progress = 50;
					}
				}
				
				sb.setProgress(progress);
				contentLayout.addView(v);
			}

		}
	}

	/**
	 * The id doubles as the displayed title, and the value array is stored by reference, not
	 * copied.
	 */
	private SnapshotItem generateSnapshotItem(String id, int[] value) {
		SnapshotItem item = new SnapshotItem();
		item.id = id;
		item.title = id;
		item.value = value;
		return item;
	}
}
