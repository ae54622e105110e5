/*
 * Shows a monthly report as three swipeable pages with a dot indicator and previous and next
 * buttons. The month comes from the DateTime passed in the "date" extra. onCreate requests that
 * month's report from the server behind a loading dialog, parses it into a ReportSnapshot and
 * fills the first page at once. The other pages are filled from the stored snapshot each time they
 * are selected. The adapter keeps the three fragment fields pointing at the live fragments so both
 * paths can reach them.
 */
package com.dorroria.couplete.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.dorroria.couplete.R;
import com.dorroria.couplete.dialogs.LoadingDialog;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.Utils;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {

	private ViewPager pager;
	private CirclePageIndicator cpi;
	private TextView prev;
	private TextView next;
	
	private ReportFragment1 reportFragment1;
	private ReportFragment2 reportFragment2;
	private ReportFragment3 reportFragment3;
	
	private DateTime date;
	/**
	 * Null until the server response is parsed; page selection skips filling while it is null.
	 */
	private ReportSnapshot snapshot;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_report);
		
		date = (DateTime) getIntent().getSerializableExtra("date");
		
		pager = (ViewPager) findViewById(R.id.report_pager);
		// With a limit of 2, all three pages stay created, so the fragment fields and their views
		// remain usable when a page is selected later.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					if (reportFragment1 != null) {
						// Page 0 turns the left button into a close button, matching its click
						// handler, which finishes the activity from the first page.
						if (snapshot != null) reportFragment1.fillReport(snapshot.snapshot1);
						prev.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selector_btn_report_close), null, null, null);
						prev.setText(getString(R.string.close));
					}
					break;
				case 1:
					if (reportFragment2 != null) {
						if (snapshot != null) reportFragment2.fillReport(snapshot.snapshot2);
						prev.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selector_btn_report_prev), null, null, null);
						prev.setText(getString(R.string.prev));
					}
					break;
				case 2:
					if (reportFragment3 != null) {
						if (snapshot != null) reportFragment3.fillReport(snapshot.snapshot3);
						prev.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selector_btn_report_prev), null, null, null);
						prev.setText(getString(R.string.prev));
					}
					break;
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		
		cpi = (CirclePageIndicator) findViewById(R.id.report_pager_indicator);
		cpi.setViewPager(pager);
		
		prev = (TextView) findViewById(R.id.report_button_prev);
		next = (TextView) findViewById(R.id.report_button_next);
		
		prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int curPos = pager.getCurrentItem();
				// On the first page there is no earlier page, so the button closes the report
				// instead.
				if (curPos > 0) {
					pager.setCurrentItem(curPos-1);
				} else {
					finish();
				}
			}
		});
		
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int curPos = pager.getCurrentItem();
				if (curPos < pager.getChildCount()) {
					pager.setCurrentItem(curPos+1);
				}
			}
		});
		
		final LoadingDialog ld = new LoadingDialog(this);
		ld.show();
		
		// Joda's month of year is 1-based, e.g. a date in March sends 3.
		ServerRequestHelper.getReportData(date.getYear(), date.getMonthOfYear(), new ServerResponseHandler() {
			
			@Override
			public void handleResponse(Object response) {
				// The dialog is dismissed before the error check, so it closes whether or not the
				// response holds an error.
				if (ld != null && ld.isShowing()) {
					ld.dismiss();
				}
				
				JSONObject res = (JSONObject) response;
				if (!Utils.checkError(ReportActivity.this, res)) {
					
					snapshot = ServerResponseParser.parseReportSnapshot(res);
					// Only the first page is filled here because it is the one shown on open;
					// pages 1 and 2 are filled from snapshot by onPageSelected.
					reportFragment1.fillReport(snapshot.snapshot1);
					
				}
			}
		});
	}
	
	/**
	 * Supplies the three report pages and records each fragment in the activity's fields so
	 * onPageSelected and the response handler can fill them.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		private Fragment mCurrentFragment;
		
		public Fragment getCurrentFragment() {
			return mCurrentFragment;
		}
		
		@Override
		public int getCount() {
			return 3;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Remembers the fragment the pager is currently showing, which getCurrentFragment
			// returns.
			if (getCurrentFragment() != object) {
				mCurrentFragment = (Fragment) object;
			}
			super.setPrimaryItem(container, position, object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Restored fragments do not pass through getItem, so the fields are set here as well.
			Object item = super.instantiateItem(container, position);
			switch (position) {
				case 0:
					reportFragment1 = (ReportFragment1) item;
					break;
				case 1:
					reportFragment2 = (ReportFragment2) item;
					break;
				case 2:
					reportFragment3 = (ReportFragment3) item;
					break;
			}
			return item;
		}
		
		@Override
		public Fragment getItem(int position) {
			// getItem runs only when the fragment manager has no fragment for this position yet;
			// positions outside 0 to 2 return null.
			Fragment frag = null;
			
			switch (position) {
				case 0:
					frag = ReportFragment1.newInstance(position);
					reportFragment1 = (ReportFragment1) frag;
					break;
				case 1:
					frag = ReportFragment2.newInstance(position);
					reportFragment2 = (ReportFragment2) frag;
					break;
				case 2:
					frag = ReportFragment3.newInstance(position);
					reportFragment3 = (ReportFragment3) frag;
					break;
			}
			
			return frag;
		}
		
	}
}
