/*
 * Runs the social stream screen: a pager of stream fragments (favorites, all and announcements, or
 * one tab for user group chat), a debounced search that lays a search-result fragment over the
 * pager, and a timer that asks the fragments to refresh. onCreate reads the intent extras, which
 * decide between the main stream and a topic or group mode, then builds the views and starts the
 * refresh timer. The activity talks to its fragments only through LocalBroadcastManager: it sends
 * refresh, reload and search broadcasts. While resumed it listens for search-start and feed-action
 * broadcasts, opens the detail or post screen for them, and passes their results back to the
 * fragments as refresh broadcasts.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.easyandroidanimations.library.HighlightAnimation;
import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.videos.ShowHideViewAnimation;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.CustomViewPager;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SocialStreamActivity extends BaseActivity implements CustomSearchView.SearchViewListener{
    /**
     * Action strings listened for by searchReceiver and feedActionReceiver, which are registered
     * only between onResume and onPause.
     */
    public static final String BROADCAST_FEED_ACTION = "SocialStreamActivity.BROADCAST_ACTION";
    public static final String BROADCAST_START_SEARCH = "SocialStreamActivity.BROADCAST_START_SEARCH";
    /**
     * Period of the auto-refresh broadcast; startAutoRefresh delays the first run by 10000 ms, so
     * refreshes fire at about 10 s, 25 s, 40 s and so on.
     */
    private static final int REFRESH_INTERVAL = 15000;//milliseconds
    /**
     * Request codes that onActivityResult uses to tell a detail-screen result from a post-screen
     * result.
     */
    private static final int REQUEST_DETAIL = 1001;
    private static final int REQUEST_POST_DIALOG = 1002;

    private CustomViewPager pager;
    private CustomSearchView searchView;
    private TitlePageIndicator indicator;
    private View view, viewpagerlayout;
    /**
     * timer debounces search input; timerRefresh drives the periodic refresh broadcast. Both are
     * cancelled in onDestroy.
     */
    private Timer timer, timerRefresh;
    /**
     * Indicator height saved by hideIndicatorLayout and handed back to the show animation, so the
     * indicator is restored to its earlier size.
     */
    private int height;
    /**
     * Set true when the hide animation starts and false when the show animation starts; onSearch
     * skips hiding while it is true, so repeated keystrokes do not restart the hide.
     */
    private boolean isAnimationInProgress;
    /**
     * Filled only in topic/group mode; in the main stream both stay null and are still passed to
     * the post screen and the fragments.
     */
    private String topicId, groupType;

    private int featureId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.social_feed_main, getMiddleContent());
        Bundle bundle = getIntent().getExtras();
        // With no extras, a new bundle carrying feature id 39 is made, so the adapter and
        // fragments always receive a feature id.
        if (bundle == null) {
            // default to the social feed feature
            bundle = new Bundle();
            featureId = 39;
            bundle.putInt("extra_feature_id", 39);
        } else {
            featureId = bundle.getInt("extra_feature_id");
        }

        // The presence of group_type, not its value, selects topic mode: a text "new post" button
        // replaces the share icon, a back button replaces home, and the title comes from
        // row_title.
        if (bundle.containsKey("group_type")) {
            setRightActionBtn1Visible(false);
            txtRightText.setVisibility(View.VISIBLE);
            txtRightText.setText(getString(R.string.group_chat_new_post));
            txtRightText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.transparent_padding), null, ContextCompat.getDrawable(this, R.drawable.transparent_padding), null);
            GraphicsUtil.setDefaultSelector(txtRightText);
            txtRightText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reqForNewPost();
                }
            });

            setBackButton();
            setModuleName(bundle.getString("row_title"));

            topicId = bundle.getString("row_id");
            groupType = bundle.getString("group_type");

            HashMap<String, String> params = new HashMap<>();
            // String.valueOf turns a missing row_id into the text "null" instead of throwing.
            params.put("topic_id", String.valueOf(topicId));
            AnalyticsUtil.logEvent("TopicDetail", params);
            FlurryAgent.logEvent("TopicDetail", params);

        } else {
            setHomeButton();

            setModuleNameByFeature(39);
            setRightActionBtn1Visible(true);
            setRightActionBtn1Resource(R.drawable.social_stream_share_white, R.drawable.social_stream_share_black);

            AnalyticsUtil.logEvent("SSNum");
            FlurryAgent.logEvent("SSNum");
        }
        // Must run after topicId and groupType are set, because the pager adapter reads groupType
        // to choose its pages.
        findAllViews(bundle);
        startAutoRefresh();
    }

    private void startAutoRefresh() {
        // An existing timer is reused and only gets an extra scheduled task.
        if(timerRefresh==null) {
            timerRefresh = new Timer();
        }
        // Fixed-rate scheduling runs on the Timer's own thread; LocalBroadcastManager delivers the
        // broadcast to receivers on the main thread.
        timerRefresh.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Intent actionIntent = new Intent(SocialStreamFragment.BROADCAST_REFRESH_ACTION);
                // Action.New together with EXTRA_AUTO_REFRESH lets fragments tell this timed
                // refresh apart from a refresh caused by a user's post.
                actionIntent.putExtra(SocialStreamAdapter.EXTRA_ACTION, SocialStreamAdapter.Action.New);
                actionIntent.putExtra(SocialStreamFragment.EXTRA_AUTO_REFRESH, true);
                LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(actionIntent);
            }
        }, new Date(Calendar.getInstance().getTimeInMillis()+10000), REFRESH_INTERVAL);
    }

    private void findAllViews(Bundle bundle) {

        pager = (CustomViewPager) view.findViewById(R.id.pager);
        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        indicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
        Typeface face = Typeface.createFromAsset(getAssets(), getString(R.string.font_regular));
        indicator.setTypeface(face);
        pager.setPagingEnabled(true);
        viewpagerlayout = findViewById(R.id.viewpagerlayout);
        // The adapter constructor writes featureId into this same bundle, which is later reused by
        // the search fragment.
        pager.setAdapter(new FragmentPagerAdapter(bundle));
        searchView.setHint(getString(R.string.search_hint));
        searchView.setSearchListener(this);
        indicator.setFooterColor(ThemeUtil.getInstance().getControllerColor());
        indicator.setTitlePadding(DeviceUtil.convertDpToPixel(50, SocialStreamActivity.this));
        indicator.setViewPager(pager);
        // A limit of 2 keeps every page of the three-tab layout in memory; index 1 there is the
        // All tab.
        pager.setOffscreenPageLimit(2);
        pager.setCurrentItem(1);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every page change tells the fragments to reload, so the newly shown tab does not
                // show stale data.
                Intent broadcastIntent = new Intent(SocialStreamFragment.BROADCAST_RELOAD);
                LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(broadcastIntent);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Search here is text only; the sort control is turned off and onSort does nothing.
        searchView.setSortEnable(false);
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {
        reqForNewPost();
    }

    /**
     * Opens the post screen for a new post; the result arrives in onActivityResult under
     * REQUEST_POST_DIALOG.
     */
    private void reqForNewPost() {
        Intent intent = new Intent(this, SocialStreamPostActivity.class);
        intent.putExtra(SocialStreamAdapter.EXTRA_ACTION, SocialStreamAdapter.Action.New);
        intent.putExtra("group_type", groupType);
        intent.putExtra("row_id", topicId);
        intent.putExtra("extra_feature_id", featureId);
        startActivityForResult(intent, REQUEST_POST_DIALOG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail result may carry a replied_bundle, forwarded as a refresh, and a list of
        // intents that the detail screen wants rebroadcast to the fragments.
        if (requestCode == REQUEST_DETAIL) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("replied_bundle")) {
                        Bundle actionbundle = bundle.getBundle("replied_bundle");
                        handleFeedPostIntents(actionbundle);
                    }
                    // The list is read back as a serializable ArrayList and cast without a check.
                    final ArrayList<Intent> intents = (ArrayList<Intent>) bundle
                            .getSerializable("intents");
                    if (intents != null && intents.size() > 0) {
                        // Posting to the handler sends the broadcasts after this callback has
                        // returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (Intent intent : intents) {
                                    LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(intent);
                                }
                            }
                        });
                    }
                }
            }
        } else if (requestCode == REQUEST_POST_DIALOG) {
            if (resultCode == RESULT_OK) {
                // The post screen's extras, holding the action performed, go straight to
                // handleFeedPostIntents.
                handleFeedPostIntents(data.getExtras());
            }
        }
    }

    /**
     * Only New, Reply and Edit become a refresh broadcast; a null or any other action is dropped.
     * The whole bundle is copied into the intent so the fragments see what was posted.
     */
    private void handleFeedPostIntents(final Bundle bundle) {
        if (bundle != null) {
            SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle
                    .getSerializable(SocialStreamAdapter.EXTRA_ACTION);
            if (action == SocialStreamAdapter.Action.New || action == SocialStreamAdapter.Action.Reply
                    || action == SocialStreamAdapter.Action.Edit) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SocialStreamFragment.BROADCAST_REFRESH_ACTION);
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(SocialStreamActivity.this).sendBroadcast(intent);
                    }
                });
            }
        }
    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onSearch(CharSequence title, int sort) {
        // Debounce: each keystroke cancels the pending task and schedules a new one 400 ms out, so
        // typing "abc" quickly runs only one search, for "abc".
        if (timer != null) {
            timer.cancel();
        }
        if (!isAnimationInProgress) {
            hideIndicatorLayout();
        }
        // A cancelled Timer cannot take new tasks, so a new one is made each time.
        timer = new Timer();
        timer.schedule(new SearchTask(title.toString()), 400);
    }

    @Override
    public void onSearchClear() {

    }

    /**
     * Pops the back stack only when the tagged search fragment exists, then brings back the pager
     * and indicator.
     */
    private void removeSearchResult() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
        if (fragment != null) {
            getSupportFragmentManager().popBackStack();
        }
        viewpagerlayout.setVisibility(View.VISIBLE);
        showIndicatorLayout();
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * Builds its page list once in the constructor; getPageTitle relies on pageTitle having one
     * entry per fragment.
     */
    public class FragmentPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<Fragment> fragments = new ArrayList<>();
        private final String pageTitle[];
        private final Bundle bundle;

        public FragmentPagerAdapter(Bundle bundle) {
            super(getSupportFragmentManager());
            this.bundle = bundle;
            bundle.putInt("extra_feature_id", featureId);
            // User group chat gets a single All page; otherwise there are three pages, and the
            // middle title depends on whether groupType is empty.
            if (SocialStreamFragment.isUserGroupChat(groupType)) {
                pageTitle = new String[]{getString(R.string.ss_event_stream)};
                fragments.add(SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.All));
            } else {
                fragments.add(SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.Favorite));
                fragments.add(SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.All));
                fragments.add(SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.Announcement));
                pageTitle = new String[]{getString(R.string.ss_favorites), TextUtils.isEmpty(groupType) ? getString(R.string.ss_event_stream) : getString(R.string.ss_all_messages), getString(R.string.ss_annoucement)};
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitle[position];
        }
    }

    @Override
    public void onBackPressed() {
        // While search text is present, back clears the search instead of leaving the screen.
        if (!TextUtils.isEmpty(searchView.getText())) {
            searchView.clearSearch();
        } else
            super.onBackPressed();
    }

    /**
     *
     * Search Timer Task
     */
    private class SearchTask extends TimerTask {
        private final String search;

        SearchTask(final String search) {
            this.search = search;
        }

        /**
         * Runs on the Timer thread, so all view and fragment work is posted to the main-thread
         * handler.
         */
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Empty text restores the pager. Otherwise the pager is hidden and the search
                    // fragment is either created once, tagged and added to the back stack, or, if
                    // it already exists, sent the new text by broadcast.
                    if (search.length() == 0) {
                        removeSearchResult();
                    } else {
                        if (viewpagerlayout.getVisibility() == View.VISIBLE) {
                            viewpagerlayout.setVisibility(View.GONE);
                        }
                        SocialStreamFragment fragment = (SocialStreamFragment) getSupportFragmentManager().findFragmentByTag(SocialStreamFragment.TAG);
                        if (fragment == null) {
                            // Reuses the adapter's bundle so the search fragment gets the same
                            // feature id and topic/group extras as the tabs.
                            Bundle bundle = ((SocialStreamActivity.FragmentPagerAdapter) pager.getAdapter()).bundle;
                            fragment = SocialStreamFragment.newInstance(bundle, SocialStreamFragment.SocialTab.Search, null, search);
                            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment, SocialStreamFragment.TAG).addToBackStack(null).commit();
                        } else {
                            Intent intent = new Intent(SocialStreamFragment.BROADCAST_SEARCH);
                            intent.putExtra(SocialStreamFragment.EXTRA_SEARCH_TEXT, search);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }

                    }
                }
            });
        }
    }

    /***
     * To show indicator layout on search result removed with animation
     **/
    private void showIndicatorLayout() {
        // Runs only if the indicator is not already visible; the saved height lets the animation
        // grow it back to its old size.
        if (indicator.getVisibility() != View.VISIBLE) {
            ShowHideViewAnimation animation = new ShowHideViewAnimation(indicator, 250, 0);
            animation.setHeight(height);
            indicator.startAnimation(animation);
            isAnimationInProgress = false;
        }
    }

    /***
     * To hide indicator layout on search string entered with animation
     **/
    private void hideIndicatorLayout() {
        if (indicator.getVisibility() != View.GONE) {
            ShowHideViewAnimation animation = new ShowHideViewAnimation(indicator, 250, 1);
            // The height is read before the hide animation starts, while the indicator still has
            // its full size.
            height = animation.getHeight();
            indicator.startAnimation(animation);
            isAnimationInProgress = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while the activity is paused are not received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, new IntentFilter(BROADCAST_START_SEARCH));
        LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver, new IntentFilter(BROADCAST_FEED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
    }

    @Override
    protected void onDestroy() {
        // Cancelling both timers stops the debounce and refresh tasks from posting to a destroyed
        // activity.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if(timerRefresh!=null) {
            timerRefresh.cancel();
            timerRefresh = null;
        }
    }

    /**
     * Puts the requested text into the search box and highlights the box for 1250 ms.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String search_text = bundle.getString(SocialStreamFragment.EXTRA_SEARCH_TEXT);
                searchView.setText(search_text);
                new HighlightAnimation(searchView)
                        .setDuration(1250)
                        .animate();
            }
        }
    };

    /**
     * Adds featureId, group_type and row_id to the incoming bundle, then opens the detail screen
     * for Detail and the post screen for Reply or Edit; any other action is ignored.
     */
    private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION);
                bundle.putInt("extra_feature_id", featureId);
                bundle.putString("group_type", groupType);
                bundle.putString("row_id", topicId);
                if (action != null) {
                    switch (action) {
                        case Detail:
                            final Intent i = new Intent(SocialStreamActivity.this, SocialStreamDetailActivity.class);
                            i.putExtras(bundle);
                            startActivityForResult(i, REQUEST_DETAIL);
                            break;
                        case Reply:
                        case Edit:
                            final Intent intent2 = new Intent(SocialStreamActivity.this, SocialStreamPostActivity.class);
                            intent2.putExtras(bundle);
                            startActivityForResult(intent2, REQUEST_POST_DIALOG);
                            break;
                    }
                }
            }
        }
    };
}
