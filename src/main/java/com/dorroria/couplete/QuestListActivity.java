/*
 * Loads the quest list through AppCache and shows it with one page per quest, a dot indicator
 * under the pager and a progress bar while it waits. The load may fail, giving null and a network
 * toast, or come back empty, which shows the empty text. The adapter builds each page's fragment
 * from the quest at that position.
 */
package com.dorroria.couplete;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;
import com.dorroria.couplete.fragments.QuestFragment;
import com.dorroria.couplete.models.Quest;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.Callback;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The quest (event) screen from the More tab: one QuestFragment per quest in a pager. The list
 * and its progress come from AppCache (quests by locale, progress by type).
 */
public class QuestListActivity extends AppCompatActivity {

    private ViewPager pager;
    private CirclePageIndicator indicator;
    private ProgressBar progress;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quest_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.event));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        pager = (ViewPager) findViewById(R.id.quest_pager);
        indicator = (CirclePageIndicator) findViewById(R.id.quest_pager_indicator);
        progress = (ProgressBar) findViewById(R.id.quest_progress);
        emptyText = (TextView) findViewById(R.id.quest_empty);

        // Views are changed only inside runOnUiThread, so this callback may arrive on any thread.
        AppCache.getInstance().getQuestsAsync(new Callback<List<Quest>>() {
            @Override
            public void callback(final List<Quest> quests) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been closed while the list loaded; then nothing is
                        // touched.
                        if (isFinishing()) return;
                        // The progress bar goes in all three cases: failed, empty and filled.
                        progress.setVisibility(View.GONE);
                        // null means the load failed, which is not the same as an empty list; it
                        // gets a toast and no pages.
                        if (quests == null) {
                            Toast.makeText(QuestListActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                        } else if (quests.isEmpty()) {
                            emptyText.setVisibility(View.VISIBLE);
                        } else {
                            pager.setAdapter(new QuestPagerAdapter(quests));
                            // The indicator is bound only after the pager has its adapter, since
                            // it takes the page count from that adapter.
                            indicator.setViewPager(pager);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Stores the moment of leaving as AppCache's last unlock time, then does the usual back
        // handling.
        AppCache.getInstance().setLastUnlockTime(DateTime.now());
        super.onBackPressed();
    }

    /**
     * Keeps the given list itself, not a copy; a FragmentStatePagerAdapter drops fragments far
     * from the current page and later asks getItem for them again.
     */
    private class QuestPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Quest> quests;

        QuestPagerAdapter(List<Quest> quests) {
            super(getSupportFragmentManager());
            this.quests = quests;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built from the quest each time the pager needs that page.
            return QuestFragment.createFrom(quests.get(position));
        }

        @Override
        public int getCount() {
            return quests.size();
        }
    }
}
