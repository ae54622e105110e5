/*
 * Renders the first report page: a header with both partners' photos and nicknames and how long
 * the couple has been together, followed by a list of four snapshot figures. The activity calls
 * fillReport with the parsed ReportSnapshot1. fillReport reads the user, partner and couple from
 * AppCache and builds a fresh ReportAdapter for the list. It relies on headerView, so it works
 * only after onCreateView has run.
 */
package com.dorroria.couplete.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.R;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class ReportFragment1 extends Fragment {
	
	private static final String ARG_SECTION_NUMBER = "section_number";
	
	/**
	 * Shared across calls to newInstance, so every request returns the same fragment object.
	 */
	private static ReportFragment1 instance = null;
	
	private ListView listview;
	private View headerView;
	
	public static ReportFragment1 newInstance(int sectionNumber) {
		if (instance == null) {
			instance = new ReportFragment1();
			Bundle args = new Bundle();
			// Arguments are set only when the instance is first created; later calls ignore their
			// sectionNumber.
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			instance.setArguments(args);
		}
		return instance;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_report, container, false);
		listview = (ListView) v.findViewById(R.id.report_list);
		headerView = inflater.inflate(R.layout.fragment_report_header1, null);
		// The header is added before any adapter is set and is reused by every fillReport call.
		listview.addHeaderView(headerView);
		
		return v;
	}
	
	public void fillReport(ReportSnapshot1 snapshot) {
		TextView nickname = (TextView) headerView.findViewById(R.id.card_report_nickname);
		TextView title = (TextView) headerView.findViewById(R.id.report_header_title_above);
		CircleImageView profileLeft = (CircleImageView) headerView.findViewById(R.id.card_report_profile_left);
		CircleImageView profileRight = (CircleImageView) headerView.findViewById(R.id.card_report_profile_right);
		TextView nicknameLeft = (TextView) headerView.findViewById(R.id.card_report_nickname_left);
		TextView nicknameRight = (TextView) headerView.findViewById(R.id.card_report_nickname_right);
		TextView description = (TextView) headerView.findViewById(R.id.card_report_description);
		
		// The user's photo goes on the left and the partner's on the right, matching the nickname
		// views below.
		ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getUser().profile_pic), profileLeft, LayoutUtil.OPTION_THUMBNAIL);
		ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getPartner().profile_pic), profileRight, LayoutUtil.OPTION_THUMBNAIL);
		
		nicknameLeft.setText(AppCache.getInstance().getUser().nickname);
		nicknameRight.setText(AppCache.getInstance().getPartner().nickname);
		nickname.setText(AppCache.getInstance().getUser().nickname + " & " + AppCache.getInstance().getPartner().nickname);
		title.setText(AppCache.getInstance().getUser().nickname + " & " + AppCache.getInstance().getPartner().nickname);
		
		// "%s" becomes the couple's start date, "@" the number of days since then
		String descStr = getString(R.string.report_couple).replace("%s", "<font color='#54B8D1'>" + AppCache.getInstance().getCouple().started_at.toString(Utils.getSemiLongDateTimeFormatter()) + "</font>").replace("@", "<br><font color='#FF6464'>" + Days.daysBetween(AppCache.getInstance().getCouple().started_at.withTime(0, 0, 0, 0), (new DateTime().withTime(0, 0, 0, 0))).getDays() + "</font>");
		// Both dates are truncated to midnight before counting, so a start yesterday at 23:00
		// counts as 1 day, not 0; Html.fromHtml applies the inserted font colors and line break.
		description.setText(Html.fromHtml(descStr));
		
		ArrayList<SnapshotItem> data = new ArrayList<SnapshotItem>();
		// The keys double as row titles, since ReportAdapter shows each item's id; each value
		// array supplies the left and right figures.
		data.add(generateSnapshotItem("DATING_PERIOD", snapshot.dating_period));
		data.add(generateSnapshotItem("USING_PERIOD", snapshot.using_period));
		data.add(generateSnapshotItem("MONTHLY_CHAT", snapshot.monthly_chat));
		data.add(generateSnapshotItem("MONTHLY_CHAT_STICKER", snapshot.monthly_chat_sticker));
		
		listview.setAdapter(new ReportAdapter(getActivity(), data));
		
	}
	
	/**
	 * Both id and title take the key, and value keeps a reference to the same array passed in.
	 */
	private SnapshotItem generateSnapshotItem(String id, int[] value) {
		SnapshotItem item = new SnapshotItem();
		item.id = id;
		item.title = id;
		item.value = value;
		return item;
	}
	
}
