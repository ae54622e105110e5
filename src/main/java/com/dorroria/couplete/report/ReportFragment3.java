/*
 * Builds a report page for the user and partner from a ReportSnapshot3 and the state messages
 * stored for each person. fillReport adds cards in a fixed order: two line charts from the
 * snapshot's paired arrays, a tag cloud of words each person repeats, a card with each person's
 * most frequent word, a card with both profile pictures, and up to seven photos. The order matters
 * because addTagCloud sets tagCloudLayout, chatMostMe and chatMostYou, which addTagToCloud and
 * addChatBubbleBig then read. onCreateView must run first to store the content layout and
 * inflater. newInstance hands out one static instance, and fillReport does nothing once the
 * content layout has children.
 */
package com.dorroria.couplete.report;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorroria.couplete.R;
import com.dorroria.couplete.models.Photo;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.persistent.StateMessageDbAdapter;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ImageUrlCache;
import com.dorroria.couplete.util.LayoutUtil;
import com.dorroria.couplete.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ReportFragment3 extends Fragment {
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";

	private LinearLayout headerView;
	private LinearLayout contentLayout;
	private LayoutInflater inflator;

	private String chatMostMe;
	private String chatMostYou;

	private static ReportFragment3 instance;
	
	/**
	 * Returns the shared instance of this fragment, creating it with the given
	 * section number on the first call.
	 */
	public static ReportFragment3 newInstance(int sectionNumber) {
		// Later calls skip this block, so their section number is ignored.
		if (instance == null){
			instance = new ReportFragment3();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			instance.setArguments(args);
		}
		return instance;
	}

	public ReportFragment3() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_report_header3, container, false);
		this.headerView = (LinearLayout)v.findViewById(R.id.report_header_layout_root);
		this.contentLayout = (LinearLayout)v.findViewById(R.id.report_content_frame);
		this.inflator = inflater;
		return v;
	}

	public void fillReport(ReportSnapshot3 snapshot) {
		// Runs only on an empty content layout, so a second call keeps the first call's cards even
		// if the snapshot changed.
		if (contentLayout.getChildCount() == 0){
			final TextView nickname = (TextView)headerView.findViewById(R.id.report_header_title_above);
			nickname.setText(AppCache.getInstance().getUser().nickname + " & " + AppCache.getInstance().getPartner().nickname);
			addChart("HOURLY_CHAT", snapshot.hourly_chat_me, snapshot.hourly_chat_you, 30);
			addChart("DAILY_CHAT", snapshot.daily_chat_me, snapshot.daily_chat_you, 30);
			// Must come before addChatBubbleBig, which shows the chatMostMe and chatMostYou words
			// this call computes; called earlier, that card would have no words to show.
			addTagCloud();
			addChatBubbleBig();
			addChatBubbleLong();
			addPhotos(snapshot.photos);
		}
	}

	private void addChatBubbleLong() {
		View v = inflator.inflate(R.layout.report_item_chat_bubble_long, null);
		TextView tv = (TextView)v.findViewById(R.id.report_title);
		CircleImageView iv1 = (CircleImageView)v.findViewById(R.id.image1);
		CircleImageView iv2 = (CircleImageView)v.findViewById(R.id.image2);
		TextView tvFirst = (TextView)v.findViewById(R.id.text1);
		TextView tvSecond = (TextView)v.findViewById(R.id.text2);
		
		tv.setText("CHAT_LONG");
		
		// The user's picture goes to image1 when the user's gender is "male" and to image2
		// otherwise, and the partner takes the other slot; a null or any other gender takes the
		// else branch.
		if ("male".equals(AppCache.getInstance().getUser().gender)){
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getUser().profile_pic), iv1, LayoutUtil.OPTION_THUMBNAIL);
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getPartner().profile_pic), iv2, LayoutUtil.OPTION_THUMBNAIL);
		}else{
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getUser().profile_pic), iv2, LayoutUtil.OPTION_THUMBNAIL);
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getPartner().profile_pic), iv1, LayoutUtil.OPTION_THUMBNAIL);
		}
		
		contentLayout.addView(v);
	}

	private void addChatBubbleBig() {
		View v = inflator.inflate(R.layout.report_item_chat_bubble_big, null);
		TextView tv = (TextView)v.findViewById(R.id.report_title);
		CircleImageView iv1 = (CircleImageView)v.findViewById(R.id.image1);
		CircleImageView iv2 = (CircleImageView)v.findViewById(R.id.image2);
		TextView tvMale = (TextView)v.findViewById(R.id.text1);
		TextView tvFemale = (TextView)v.findViewById(R.id.text2);
		
		tv.setText("CHAT_FREQUENT");
		
		// Same slot rule as addChatBubbleLong, with each person's most frequent word placed beside
		// their own picture.
		if ("male".equals(AppCache.getInstance().getUser().gender)){
			tvMale.setText(chatMostMe);
			tvFemale.setText(chatMostYou);
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getUser().profile_pic), iv1, LayoutUtil.OPTION_THUMBNAIL);
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getPartner().profile_pic), iv2, LayoutUtil.OPTION_THUMBNAIL);
		}else{
			tvMale.setText(chatMostYou);
			tvFemale.setText(chatMostMe);
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getUser().profile_pic), iv2, LayoutUtil.OPTION_THUMBNAIL);
			ImageLoader.getInstance().displayImage(ImageUrlCache.getInstance().getImageUrl(AppCache.getInstance().getPartner().profile_pic), iv1, LayoutUtil.OPTION_THUMBNAIL);
		}
		
		contentLayout.addView(v);
	}

	private void addPhotos(ArrayList<Photo> data) {
		View v = inflator.inflate(R.layout.report_item_photos, null);
		TextView tv = (TextView)v.findViewById(R.id.report_title);
		ImageView[] iv = new ImageView[]{
				(ImageView)v.findViewById(R.id.photo0),
				(ImageView)v.findViewById(R.id.photo1),
				(ImageView)v.findViewById(R.id.photo2),
				(ImageView)v.findViewById(R.id.photo3),
				(ImageView)v.findViewById(R.id.photo4),
				(ImageView)v.findViewById(R.id.photo5),
				(ImageView)v.findViewById(R.id.photo6)
		};
		
		tv.setText("PHOTOS");
		
		ImageLoader il = ImageLoader.getInstance();
		Photo p;
		
		// Nothing is added when there are no photos. Otherwise only the first seven fill the seven
		// image views: ten photos show photos 0–6, and three photos leave photo3 to photo6 as
		// inflated.
		if (data != null && data.size() > 0){
			if (data.size() < 7){
				for (int i=0; i<data.size(); i++){
					p = data.get(i);
					// The photo URL is used as is, unlike profile pictures, which go through
					// ImageUrlCache.
					il.displayImage(p.url, iv[i], LayoutUtil.OPTION_THUMBNAIL);
				}
			}else{
				for (int i=0; i<7; i++){
					p = data.get(i);
					il.displayImage(p.url, iv[i], LayoutUtil.OPTION_THUMBNAIL);
				}
			}

			contentLayout.addView(v);
		}
	}

	private void addChart(String title, int[] data1, int[] data2, int days) {
		View v = inflator.inflate(R.layout.report_item_linechart, null);
		TextView tv = (TextView)v.findViewById(R.id.report_title);
		LineChart chart = (LineChart)v.findViewById(R.id.report_chart);
		
		tv.setText(title);
		setData(chart, data1, data2, days);
		contentLayout.addView(v);
	}

	private void setData(LineChart chart, int[] data1, int[] data2, int days){
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		ArrayList<Entry> yVals2 = new ArrayList<Entry>();

		// Creates one x label per index up to the longer array, so arrays of length 24 and 20 give
		// labels "1" to "24".
		for (int i=1; i<=data1.length||i<=data2.length; i++){
			xVals.add(String.valueOf(i));
		}
		
		for (int i=0; i<data1.length; i++){
			// Each Entry pairs a value with its x index, so data1[i] sits at label i+1.
			yVals1.add(new Entry(data1[i], i));
		}
		
		for (int i=0; i<data2.length; i++){
			yVals2.add(new Entry(data2[i], i));
		}
		
		// one dataset per partner
		LineDataSet set1 = new LineDataSet(yVals1, AppCache.getInstance().getUser().nickname);
		// Both sets use the right axis, so the two lines share one scale and can be compared
		// directly.
		set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
		// The user's line takes the blue report color and the partner's the pink one, and each
		// set's legend label is that person's nickname.
		set1.setColor(getResources().getColor(R.color.report_title_blue));
		set1.setLineWidth(4f);
		set1.setCircleSize(0f);
		set1.setFillAlpha(65);
		set1.setFillColor(Color.RED);
		set1.setDrawCircleHole(false);
		set1.setHighLightColor(Color.rgb(244, 117, 117));
		
		LineDataSet set2 = new LineDataSet(yVals2, AppCache.getInstance().getPartner().nickname);
		set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
		set2.setColor(getResources().getColor(R.color.report_title_pink));
		set2.setLineWidth(4f);
		set2.setCircleSize(0f);
		set2.setFillAlpha(65);
		set2.setFillColor(Color.RED);
		set2.setDrawCircleHole(false);
		set2.setHighLightColor(Color.rgb(244, 117, 117));

		// create a data object with the datasets
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(set1);
		dataSets.add(set2);
		
		LineData data = new LineData(xVals, dataSets);

		// set data
		chart.setData(data);
	}
	
	private void addTagCloud() {
		ArrayList<StateMessage> msgListMe = (ArrayList<StateMessage>)StateMessageDbAdapter.getInstance().getMessagesByUser(AppCache.getInstance().getUser().id);
		ArrayList<StateMessage> msgListYou = (ArrayList<StateMessage>)StateMessageDbAdapter.getInstance().getMessagesByUser(AppCache.getInstance().getPartner().id);
		String msgMe = "";
		String msgYou = "";
		final String genderMe = AppCache.getInstance().getUser().gender;
		final String genderYou = AppCache.getInstance().getPartner().gender;
		
		// Each message is prefixed with a space, so the joined string starts with one, which
		// countWords relies on to skip its first token; with no messages the string stays empty
		// and the count map is empty.
		for (int i=0; i<msgListMe.size(); i++){
			msgMe += " " + msgListMe.get(i).msg;
		}

		for (int i=0; i<msgListYou.size(); i++){
			msgYou += " " + msgListYou.get(i).msg;
		}
		
		View v = inflator.inflate(R.layout.report_item_tagcloud, null);
		TextView tv = (TextView)v.findViewById(R.id.report_title);
		// Kept in a field because addTagToCloud adds views to it, so it must be set before the
		// loops below.
		this.tagCloudLayout = (TagCloudLayout)v.findViewById(R.id.tag_cloud);
		
		tv.setText("TAG_CLOUD");
		
		Map<String, Integer> wordCountMe = countWords(msgMe);
		Map<String, Integer> wordCountYou = countWords(msgYou);
		
		Map.Entry<String, Integer> maxEntryMe = null;
		// Each word used more than twice becomes a tag carrying this person's gender. The maximum
		// uses a strict greater-than, so on a tie the first word met in HashMap order wins.
		for (Map.Entry<String, Integer> entry : wordCountMe.entrySet().toArray(new Map.Entry[0])){
			int count = entry.getValue();
			if (count > 2){
				TagInfo ti = new TagInfo(entry.getKey(), count, genderMe);
				addTagToCloud(ti);
			}
			
		    if (maxEntryMe == null || entry.getValue().compareTo(maxEntryMe.getValue()) > 0) {
		        maxEntryMe = entry;
		    }
		}
		// With an empty map the field keeps its earlier value, which is null until a word is
		// found.
		if (maxEntryMe != null){
			chatMostMe = maxEntryMe.getKey();
		}
		
		Map.Entry<String, Integer> maxEntryYou = null;
		for (Map.Entry<String, Integer> entry : wordCountYou.entrySet().toArray(new Map.Entry[0])){
			int count = entry.getValue();
			if (count > 2){
				TagInfo ti = new TagInfo(entry.getKey(), count, genderYou);
				addTagToCloud(ti);
			}
			
		    if (maxEntryYou == null || entry.getValue().compareTo(maxEntryYou.getValue()) > 0) {
		        maxEntryYou = entry;
		    }
		}
		if (maxEntryYou != null){
			chatMostYou = maxEntryYou.getKey();
		}

		contentLayout.addView(v);
	}
	
	private TagCloudLayout tagCloudLayout;
	private ArrayList<TagInfo> tagList;
	
	private void addTagToCloud(TagInfo tagInfo){
		// Each tag is shown in the cloud and also kept in tagList, which is created on first use.
		TagView t = new TagView(getActivity());
		t.setTagInfo(tagInfo);
		tagCloudLayout.addTagView(t);
		if (tagList == null) tagList = new ArrayList<TagInfo>();
		tagList.add(tagInfo);
	}
	
	private Map<String, Integer> countWords(String input) {
		// For " hi hi yo" the split gives ["", "hi", "hi", "yo"]; starting at index 1 skips the
		// leading empty token and yields hi=2 and yo=1. Matching is exact, so "Hi" and "hi!" count
		// as different words.
		String[] split = input.split(" ");
		Map<String, Integer> counts = new HashMap<String, Integer>();
		
		for (int i=1; i<split.length; i++){
			String word = split[i];
			if (counts.containsKey(word)) {
		        counts.put(word, counts.get(word) + 1);
		    } else {
		        counts.put(word, 1);
		    }
		}
		
		Map.Entry<String, Integer>[] entries = counts.entrySet().toArray(new Map.Entry[0]);
		// The sort only orders the log lines below; the returned HashMap keeps no order, so
		// callers find the top word themselves.
		Arrays.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				// Note: this is high-to-low
				return o2.getValue().compareTo(o1.getValue());
			}
		});
		
		for (Map.Entry<String, Integer> entry : entries){
			int count = entry.getValue();
			// Logs only words seen at least twice, highest count first.
			if (count > 1){
				Utils.LOG("AAA", count+":"+entry.getKey());
			}
		}
		
		return counts;
	}
}
