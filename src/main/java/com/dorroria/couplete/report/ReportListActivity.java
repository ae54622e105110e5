/*
 * Shows the available monthly reports as a list and opens one report when a row is tapped.
 * onCreate sets up the click handler and the toolbar, then asks the server for the report list.
 * The entries in the response's result.available_list become Joda DateTime values, which are
 * handed to the inner adapter. Each row shows both nicknames from AppCache and its month. A tap
 * passes that row's DateTime to ReportActivity under the "date" extra.
 */
package com.dorroria.couplete.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dorroria.couplete.R;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Utils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportListActivity extends AppCompatActivity {

    private ListView listview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);

        listview = (ListView) findViewById(R.id.listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter's items are DateTime objects, so getItem is cast back and sent as a
                // Serializable extra; until the server reply sets an adapter there are no rows to
                // tap.
                startActivity(new Intent(ReportListActivity.this, ReportActivity.class).putExtra("date", (DateTime)adapterView.getAdapter().getItem(i)));
            }
        });
        initActionBar();
        ServerRequestHelper.getReportList(new ServerResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                JSONObject res = (JSONObject) response;
                // Only a response that passes Utils.checkError is parsed; otherwise nothing more
                // happens in this handler.
                if (!Utils.checkError(ReportListActivity.this, res) ) {
                    try {
                        JSONArray reports = res.getJSONObject("result").getJSONArray("available_list");
                        // The list is created only on the first entry, so an empty available_list
                        // leaves it null, no adapter is set and the list view stays empty.
                        ArrayList<DateTime> reportList = null;
                        for  ( int i = 0; i < reports.length() ; i++ ) {
                            if ( reportList == null ) {
                                reportList = new ArrayList<>();
                            }
                            // Each array element goes straight to the DateTime constructor; an
                            // element it cannot parse throws into the catch below, and the whole
                            // list is dropped.
                            DateTime date = new DateTime(reports.get(i));
                            reportList.add(date);
                        }

                        if ( reportList != null ) {
                            listview.setAdapter(new ReportListAdapter(ReportListActivity.this,reportList));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        Toast.makeText(ReportListActivity.this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                    }


                }
            }
        });
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getText(R.string.report_title));
        // An exception from installing the toolbar or enabling the Up arrow is only reported to
        // Crashlytics, so the screen still opens without them.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public class ReportListAdapter extends BaseAdapter {
        private LayoutInflater li;
        private ArrayList<DateTime> data;

        public ReportListAdapter(Context context, ArrayList<DateTime> data) {
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view shows no rows.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its ReportViewHolder in the view tag, so findViewById runs only
            // when a row is first inflated.
            View v = convertView;
            ReportViewHolder vh;
            if (v == null) {
                vh = new ReportViewHolder();
                v = li.inflate(R.layout.report_item_list, null);
                vh.nicknames = (TextView) v.findViewById(R.id.nicknames);
                vh.vol = (TextView) v.findViewById(R.id.report_vol);
                v.setTag(vh);
            } else {
                vh = (ReportViewHolder) v.getTag();
            }

            DateTime item = data.get(position);

            // Every row shows the same text, the current user's and the partner's nicknames joined
            // by "&"; only the date differs per row.
            vh.nicknames.setText(AppCache.getInstance().getUser().nickname+"&"+ AppCache.getInstance().getPartner().nickname);
            // Formats a four-digit year, a slash and a two-digit month, so month 5 shows as /05
            // after the year.
            vh.vol.setText(item.toString("yyyy/MM"));

            return v;
        }

        private class ReportViewHolder {
            TextView nicknames;
            TextView vol;
        }
    }
}
