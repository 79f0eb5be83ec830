/*
 * Shows one tab of a social stream in a RecyclerView. It loads pages of feed JSON on background
 * tasks and keeps the list in step with favorite, report, search, reload and refresh-action
 * broadcasts sent through LocalBroadcastManager. The arguments set by newInstance pick the tab,
 * the query, the group type, the row id and, for the Detail tab, the feed whose thread is shown;
 * onActivityCreated reads them, builds the adapter and starts the first load. GetFeedTask fetches
 * a New, Top or Bottom batch and merges it into the adapter. DeleteFeedTask removes a post and
 * announces it with a refresh-action broadcast, and every registered fragment handles that
 * broadcast.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.misc.AsyncTask;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter.Action;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one SocialTab. A user group chat (group type "G") changes load directions,
 * scrolling and which broadcasts are handled.
 */
public class SocialStreamFragment extends BaseFragment {

    public static final String TAG = SocialStreamFragment.class.getName();
    /**
     * Action names for local broadcasts. Favorite and report broadcasts carry the server result
     * under EXTRA_RESULT, the feed id under "extra_id" and the requested status as a boolean under
     * EXTRA_ACTION.
     */
    public static final String BROADCAST_FAVORITE = "SocialStreamFragment.BROADCAST_FAVORITE";
    public static final String BROADCAST_REPORT = "SocialStreamFragment.BROADCAST_REPORT";
    public static final String BROADCAST_SEARCH = "SocialStreamFragment.BROADCAST_SEARCH";
    public static final String BROADCAST_RELOAD = "SocialStreamFragment.BROADCAST_RELOAD";
    public static final String BROADCAST_REFRESH_ACTION = "SocialStreamFragment.BROADCAST_REFRESH_ACTION";
    /**
     * Set on refresh-action broadcasts. When true, the receiver ignores the event in the Detail
     * tab and in group chats; elsewhere it loads new rows without scrolling and shows the
     * new-stories banner instead.
     */
    static final String EXTRA_AUTO_REFRESH = "extra_auto_refresh";
    public static final String EXTRA_SEARCH_TEXT = "extra_search_text";
    private static final String EXTRA_SOCIAL_TAB = "extra_social_tab";

    private SocialTab tab;
    /**
     * Set when a favorite change from another tab has already been patched into the Favorite list;
     * the next BROADCAST_RELOAD then refetches the list and clears the flag.
     */
    private boolean reload;
    /**
     * Search text sent with every feed request; replaced by search broadcasts.
     */
    private String query;
    /**
     * Parsed from the "extra_feed" argument and read only by the Detail tab, whose requests use
     * its "id" and "p_id".
     */
    private JSONObject feed;
    private String groupType;
    private String rowId;
    /**
     * Derived once from groupType in onActivityCreated. True makes new posts load at the bottom
     * and the first load scroll to the last row.
     */
    private boolean userGroupChat;
    /**
     * Picks the empty-state image and text in setErrorView.
     */
    private int featureId;
    private RecyclerView recyclerView;
    private SwipyRefreshLayout refreshLayout;
    private View progressBar;
    private SocialStreamAdapter adapter;
    private RetryErrorView retryErrorView;
    private ErrorView errorView;
    /**
     * Banner shown when an auto refresh adds rows at the top; tapping it or scrolling to the first
     * row hides it again.
     */
    private CustomTextView newStories;


    /**
     * Registered only for the Search tab and group chats. A broadcast with extras replaces the
     * query, clears the list and turns off the loader row before refetching from scratch, so rows
     * from the old query do not stay on screen.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                query = bundle.getString(EXTRA_SEARCH_TEXT);
                // reload data
                adapter.resetFeeds();
                adapter.setMoreDataAvailable(false);
                adapter.notifyDataChanged();
                loadInitialFeeds();
            }
        }
    };

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reload data only when flagged by a favorite change from another tab
            if (reload) {
                // Cleared before loading, so a second reload broadcast arriving during the fetch
                // does nothing.
                reload = false;
                loadInitialFeeds();
            }
        }
    };

    /**
     * Handles posts created, replied to, edited or deleted elsewhere. The action decides whether
     * rows are patched locally, refetched from the top or, in a group chat, loaded at the bottom.
     */
    private BroadcastReceiver refreshActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Action action = (Action) bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION);
            boolean autoRefresh = bundle.getBoolean(SocialStreamFragment.EXTRA_AUTO_REFRESH);
            if (autoRefresh && (tab == SocialTab.Detail || userGroupChat)) {
                // if auto refresh is triggered from user group or comment screen, no need to do anything
                return;
            }

            // For Action.New outside a group chat, a manual event jumps to the top before
            // fetching, while an auto refresh leaves the scroll position alone.
            if (action == Action.New) {
                if (userGroupChat) {
                    loadNewFeedsFromBottom();
                } else {
                    if (!autoRefresh) {
                        recyclerView.scrollToPosition(0);
                    }
                    loadNewFeedsFromTop(autoRefresh);
                }
            } else if (action == Action.Reply) {
                // The post id is read from the feed JSON in EXTRA_FEED and its reply count is
                // updated in place. A parse failure only skips that update; the reload below still
                // runs.
                try {
                    JSONObject replyFeed = new JSONObject(bundle.getString(SocialStreamAdapter.EXTRA_FEED));
                    int postId = replyFeed.optInt("id");
                    adapter.updateReplyCount(postId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (userGroupChat) {
                    loadNewFeedsFromBottom();
                } else {
                    recyclerView.scrollToPosition(0);
                    loadNewFeedsFromTop(autoRefresh);
                }
            } else if (action == Action.Edit) {
                try {
                    // The old copy of the edited post is removed by id before refetching, so the
                    // edited version can come back without a second row. A JSON error skips the
                    // removal.
                    JSONObject editedFeed = new JSONObject(bundle.getString(SocialStreamAdapter.EXTRA_FEED));
                    int postId = editedFeed.optInt("id");
                    adapter.removeFeed(handler, postId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (userGroupChat) {
                    loadNewFeedsFromBottom();
                } else {
                    recyclerView.scrollToPosition(0);
                    loadNewFeedsFromTop(autoRefresh);
                }
            } else if (action == Action.Delete) {
                // Deletes carry only the id under "extra_id", as DeleteFeedTask sends it. The row
                // is removed, the empty view is shown if nothing is left, and the whole list is
                // redrawn 500 ms later.
                int postId = bundle.getInt("extra_id");
                adapter.removeFeed(handler, postId);

                showEmptyListIndicator(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataChanged();
                    }
                }, 500L);
            }
        }
    };
    /**
     * Reacts to the result of a report request. Only broadcasts that contain EXTRA_RESULT are
     * acted on; others fall through without effect.
     */
    private BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SocialTab fromTab = (SocialTab) bundle.getSerializable(SocialStreamAdapter.EXTRA_FROM_TAB);
            boolean isResult = bundle.containsKey(SocialStreamAdapter.EXTRA_RESULT);
            try {
                if (isResult) {
                    JSONObject result = new JSONObject(bundle.getString(SocialStreamAdapter.EXTRA_RESULT));
                    // On code 200 the requested status is applied. When auto-hide on report is
                    // configured, a reported post is dropped from the list instead of being
                    // marked.
                    if (result.optInt("code") == 200) {
                        boolean reportStatus = bundle.getBoolean(SocialStreamAdapter.EXTRA_ACTION);
                        int id = bundle.getInt("extra_id");
                        // hide the reported feed when auto-hide on report is configured
                        if (reportStatus && CommonsDAO.isFeedAutoHideOnReport()) {
                            adapter.removeFeed(handler, id);

                            showEmptyListIndicator(true);
                        } else {
                            adapter.updateReportStatus(id, reportStatus);
                        }
                    } else {
                        // On failure only the tab that sent the request shows the snackbar, but
                        // every tab negates the requested boolean. This restores the status held
                        // before the request.
                        if (fromTab == tab) {
                            ErrorsDAO.showSnackbarError(getActivity(), recyclerView, result);
                        }
                        boolean reportStatus = !bundle.getBoolean(SocialStreamAdapter.EXTRA_ACTION);
                        int id = bundle.getInt("extra_id");
                        adapter.updateReportStatus(id, reportStatus);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps the like status in step across tabs after a favorite request. As in the report
     * receiver, only broadcasts with EXTRA_RESULT are acted on.
     */
    private BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SocialTab fromTab = (SocialTab) bundle.getSerializable(SocialStreamAdapter.EXTRA_FROM_TAB);
            boolean isResult = bundle.containsKey(SocialStreamAdapter.EXTRA_RESULT);
            try {
                if (isResult) {
                    JSONObject result = new JSONObject(bundle.getString(SocialStreamAdapter.EXTRA_RESULT));
                    if (result.optInt("code") == 200) {
                        // A change made in another tab while this is the Favorite tab adds or
                        // removes the row here and sets reload, so the next reload broadcast
                        // refetches the real list. Example: liking post 12 in All appends its feed
                        // JSON here, and unliking it removes id 12.
                        if (fromTab != SocialTab.Favorite) {
                            if (tab == SocialTab.Favorite) {
                                // reload
                                reload = true;

                                try {
                                    boolean favoriteStatus = bundle.getBoolean(SocialStreamAdapter.EXTRA_ACTION);
                                    int id = bundle.getInt("extra_id");
                                    if (favoriteStatus) {
                                        JSONObject feed = new JSONObject(bundle.getString(SocialStreamAdapter.EXTRA_FEED));
                                        adapter.appendFavorited(feed);
                                    } else {
                                        adapter.removeFeed(handler, id);
                                    }

                                    showEmptyListIndicator(true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                boolean favoriteStatus = bundle.getBoolean(SocialStreamAdapter.EXTRA_ACTION);
                                int id = bundle.getInt("extra_id");
                                adapter.updateLikeStatus(id, favoriteStatus);
                            }
                        } else {
                            // A change made in the Favorite tab itself makes the Favorite list
                            // remove the row whatever the status, while the other tabs update the
                            // like flag.
                            if (tab == SocialTab.Favorite) {
                                int id = bundle.getInt("extra_id");
                                adapter.removeFeed(handler, id);

                                showEmptyListIndicator(true);
                            } else {
                                boolean favoriteStatus = bundle.getBoolean(SocialStreamAdapter.EXTRA_ACTION);
                                int id = bundle.getInt("extra_id");
                                adapter.updateLikeStatus(id, favoriteStatus);
                            }
                        }
                    } else {
                        // Failure: the snackbar shows only in the sending tab, and every tab
                        // restores the previous like flag by negating the requested one.
                        if (fromTab == tab) {
                            ErrorsDAO.showSnackbarError(getActivity(), recyclerView, result);
                        }
                        boolean favoriteStatus = !bundle.getBoolean(SocialStreamAdapter.EXTRA_ACTION);
                        int id = bundle.getInt("extra_id");
                        adapter.updateLikeStatus(id, favoriteStatus);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Ordinal values matter: onContextItemSelected compares a menu item's order with
     * tab.ordinal(), so reordering these constants changes which fragment handles a menu item.
     */
    public enum SocialTab {Favorite, All, Announcement, Search, Detail}

    public static SocialStreamFragment newInstance(Bundle _bundle, SocialTab tab, String query) {
        return newInstance(_bundle, tab, null, query);
    }

    public static SocialStreamFragment newInstance(Bundle _bundle, SocialTab tab) {
        return newInstance(_bundle, tab, null, null);
    }

    /**
     * Copies the caller's bundle and adds the tab, the query only when it is not empty, and the
     * feed JSON string when one is given. onActivityCreated reads these keys back.
     */
    public static SocialStreamFragment newInstance(Bundle _bundle, SocialTab tab, String feed, String query) {
        Bundle bundle = new Bundle();
        bundle.putAll(_bundle);
        bundle.putSerializable(EXTRA_SOCIAL_TAB, tab);
        if (!TextUtils.isEmpty(query)) {
            bundle.putSerializable(EXTRA_SEARCH_TEXT, query);
        }
        if (feed != null) {
            bundle.putString("extra_feed", feed);
        }

        SocialStreamFragment fragment = new SocialStreamFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    protected static boolean isUserGroupChat(String groupType) {
        // True only for the exact group type "G"; null or empty gives false.
        return !TextUtils.isEmpty(groupType) && groupType.equals("G");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here; listeners and the adapter are attached in
        // onActivityCreated.
        View v = inflater.inflate(R.layout.social_stream_fragment, null);

        recyclerView = v.findViewById(R.id.recyclerView);
        refreshLayout = v.findViewById(R.id.swipe_container);
        progressBar = v.findViewById(R.id.progressBar);
        retryErrorView = v.findViewById(R.id.offlineView);
        errorView = v.findViewById(R.id.errorView);
        newStories = v.findViewById(R.id.txtNewStories);
        newStories.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();

        // The arguments are expected from newInstance. tab must be set before the adapter is built
        // and before getFeedType or isFeedEmpty run.
        tab = (SocialTab) bundle.getSerializable(EXTRA_SOCIAL_TAB);
        featureId = bundle.getInt("extra_feature_id");
        if (bundle.containsKey(EXTRA_SEARCH_TEXT)) {
            query = bundle.getString(EXTRA_SEARCH_TEXT);
        }
        if (bundle.containsKey("group_type")) {
            groupType = bundle.getString("group_type");
        }
        // Computed after groupType is read. A missing key leaves groupType null and the flag
        // false.
        userGroupChat = isUserGroupChat(groupType);
        if (bundle.containsKey("row_id")) {
            rowId = bundle.getString("row_id");
        }

        if (bundle.containsKey("extra_feed")) {
            try {
                // A malformed feed string is only logged here.
                feed = new JSONObject(bundle.getString("extra_feed"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Needs featureId, read above, to choose the empty-state image and text.
        setErrorView();

        // init swipe to load more refresh layout
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Swiping up from the bottom starts no request here: it hides the swipe spinner,
                // turns on the loader row and scrolls to it. In this class, Bottom requests start
                // only from the load-more listener set below. A top swipe fetches newer rows.
                if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    refreshLayout.setRefreshing(false);
                    // just show bottom progress view
                    adapter.setMoreDataAvailable(true);
                    adapter.notifyDataChanged();
                    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                } else {
                    loadNewFeedsFromTop(false);
                }
            }
        });
        // Built after tab and groupType are known, because the adapter receives both.
        adapter = new SocialStreamAdapter(getContext(), tab, groupType);

        adapter.setLoadMoreListener(new SocialStreamAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Each load-more call starts a new Bottom task. The adapter's loading flag is
                // reset at the end of onPostExecute.
                new GetFeedTask(Constants.Load.Bottom).execute();
            }
        });
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryErrorView.hideError();
                loadInitialFeeds();
            }
        });
        adapter.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter's retry row re-enables the loader row and scrolls to it, the same
                // way a bottom swipe does.
                adapter.setMoreDataAvailable(true);
                adapter.notifyDataChanged();
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        newStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the banner scrolls to the first row, except in a group chat, and hides
                // it with the push-up animation.
                if (!userGroupChat) {
                    recyclerView.smoothScrollToPosition(0);
                }
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
                newStories.startAnimation(animation);
                newStories.setVisibility(View.GONE);
            }
        });

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // Reaching the first row means the new stories are in view, so the banner is
                // hidden the same way as on tap.
                if (firstVisiblePosition == 0 && newStories.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
                    newStories.startAnimation(animation);
                    newStories.setVisibility(View.GONE);
                }
            }
        });

        // The first fetch runs only after the adapter and listeners exist, because GetFeedTask
        // reads and fills the adapter.
        loadInitialFeeds();
    }

    private boolean isFeedEmpty() {
        // In the Detail tab a single row counts as empty, because Top results are inserted after
        // position 0 there; other tabs are empty only at zero rows. Example: a thread that holds
        // only its parent has length 1, which gives true.
        if (tab == SocialTab.Detail) {
            return adapter.getFeeds().length() <= 1;
        } else {
            return adapter.getFeeds().length() == 0;
        }
    }

    private void loadNewFeedsFromTop(boolean autoRefresh) {
        // An empty list has no top timestamp to page from, so this falls back to a full New load
        // and stops the swipe spinner first.
        if (isFeedEmpty()) {
            refreshLayout.setRefreshing(false);
            loadInitialFeeds();
        } else {
            new GetFeedTask(Constants.Load.Top, autoRefresh).execute();
        }
    }

    private void loadNewFeedsFromBottom() {
        // Used for group chats, where new posts arrive at the end. It only stops the spinner,
        // shows the loader row and scrolls to it; no request starts here.
        refreshLayout.setRefreshing(false);
        // just show bottom progress view
        adapter.setMoreDataAvailable(true);
        adapter.notifyDataChanged();
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }

    private void setErrorView() {
        ImageView imgBlank = errorView.findViewById(R.id.img_blank);
        // A feature id of 46 picks the user-group image. The text comes from CommonsDAO, with
        // R.string.empty_feed passed in as the fallback.
        imgBlank.setImageResource(featureId == 46 ? R.drawable.blank_user_group_indicator : R.drawable.blank_social_stream_indicator);

        String emptyText = CommonsDAO.getModuleEmptyText(featureId, getString(R.string.empty_feed));
        TextView txtEmpty = errorView.findViewById(R.id.txt_err);
        txtEmpty.setText(emptyText);
    }

    private void loadInitialFeeds() {
        // A New load replaces every row in onPostExecute.
        new GetFeedTask(Constants.Load.New).execute();
    }

    public void showBottomLoadErrorView() {
        // Called after an offline Bottom load. The toast is skipped when the fragment is detached,
        // but the adapter is always told to show its error row.
        Context context = getContext();
        if (context != null) {
            CommonUtil.showToast(context, context.getString(R.string.err_msg_no_internet));
        }
        adapter.showErrorView(true);
    }

    public String getFeedType() {
        // Maps the tab to the feed filter sent to the API: Favorite gives "fav", Announcement
        // "anc", All an empty string, and Search and Detail null.
        String feedParam = null;
        switch (tab) {
            case Favorite:
                feedParam = "fav";
                break;
            case Announcement:
                feedParam = "anc";
                break;
            case All:
                feedParam = "";
                break;
            default:
                break;
        }
        return feedParam;
    }

    private void showEmptyListIndicator(boolean show) {
        JSONArray feeds = adapter.getFeeds();
        // Shows the empty view only when asked and the list holds no rows, and hides the retry
        // view so both never show at once; passing false always hides the empty view. The
        // background uses the list colour when rows exist and white otherwise, including when
        // detached.
        if (show && feeds.length() == 0) {
            errorView.setVisibility(View.VISIBLE);
            retryErrorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.GONE);
        }

        if (feeds.length() > 0 && getContext() != null) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.social_stream_list_background));
        } else {
            recyclerView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration mirrors onPause. The search receiver is added only for the Search tab and
        // group chats, and the same condition guards its removal.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(favoriteReceiver, new IntentFilter(BROADCAST_FAVORITE));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reportReceiver, new IntentFilter(BROADCAST_REPORT));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reloadReceiver, new IntentFilter(BROADCAST_RELOAD));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshActionReceiver, new IntentFilter(BROADCAST_REFRESH_ACTION));
        if (tab == SocialTab.Search || userGroupChat) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(searchReceiver, new IntentFilter(BROADCAST_SEARCH));
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(favoriteReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reportReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshActionReceiver);
        if (tab == SocialTab.Search || userGroupChat) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(searchReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears a static profile name array on the adapter class, which is shared by all
        // instances, whenever one fragment is destroyed.
        SocialStreamAdapter.clearProfileNameArray();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.option_edit:
                // Only a fragment whose tab ordinal equals the item's order acts on the item. The
                // item's group id is read as the row's index in the adapter's feed array.
                if (item.getOrder() == tab.ordinal()) {
                    try {
                        // The edit is not done here: the row's feed JSON is broadcast with
                        // Action.Edit under SocialStreamActivity.BROADCAST_FEED_ACTION. A failure
                        // is logged and the call falls through to super.
                        Intent intent = new Intent(SocialStreamActivity.BROADCAST_FEED_ACTION);
                        intent.putExtra(SocialStreamAdapter.EXTRA_ACTION, Action.Edit);
                        intent.putExtra(SocialStreamAdapter.EXTRA_FEED, adapter.getFeeds().optJSONObject(item.getGroupId()).toString());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.string.option_delete:
                if (item.getOrder() == tab.ordinal()) {
                    // The id is read before the dialog opens, so the confirmed delete targets this
                    // row even if the list changes while the dialog is up.
                    final int feedId = adapter.getFeeds().optJSONObject(item.getGroupId()).optInt("id");
                    AlertDialog d = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_confirm_delete)
                            .setMessage(R.string.alert_delete_feed)
                            .setCancelable(true)
                            .setPositiveButton(R.string.option_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeleteFeedTask(feedId).execute();
                                }
                            })
                            .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    // Button colours are set after show(), because getButton returns the buttons
                    // only once the dialog has been shown.
                    d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                    d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                    d.show();
                    return true;
                }
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Performs one request for a New, Top or Bottom batch. doInBackground picks the API call by
     * tab, load type and chat mode and keeps the response; onPostExecute merges the rows into the
     * adapter and chooses scrolling, the banner or an error display. autoRefresh matters only for
     * Top.
     */
    private class GetFeedTask extends android.os.AsyncTask<String, Void, Integer> {
        private JSONArray resultArrays;
        private JSONObject resultJson;
        private Constants.Load load;
        private boolean autoRefresh;

        GetFeedTask(Constants.Load load) {
            this.load = load;
        }

        public GetFeedTask(Constants.Load load, boolean autoRefresh) {
            this.load = load;
            this.autoRefresh = autoRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The full-screen spinner shows only for a New load into an empty list, so a refresh
            // over existing rows keeps them visible.
            if (load == Constants.Load.New) {
                if (isFeedEmpty()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                retryErrorView.setVisibility(View.GONE);
            }

            showEmptyListIndicator(false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            if (tab == SocialTab.Detail) {
                // Detail threads are paged by the parent id; when p_id is empty or "0" the post
                // itself is the parent. Example: id "15" with p_id "0" pages with parentId "15". A
                // New load passes both ids as read.
                String id = feed.optString("id");
                String parentId = feed.optString("p_id");

                if (load == Constants.Load.New) {
                    resultJson = SocialStreamAPI.getFeedDetail(id, parentId, null, null);
                } else if (load == Constants.Load.Bottom) {
                    if (TextUtils.isEmpty(parentId) || parentId.equals("0")) {
                        parentId = id;
                    }
                    // Bottom passes the last row's timestamp in the fourth argument, and Top
                    // passes the top row's in the third.
                    resultJson = SocialStreamAPI.getFeedDetail(parentId, "0", null, adapter.getLastFeedTimestamp());
                } else if (load == Constants.Load.Top) {
                    if (TextUtils.isEmpty(parentId) || parentId.equals("0")) {
                        parentId = id;
                    }
                    resultJson = SocialStreamAPI.getFeedDetail(parentId, "0", adapter.getTopFeedTimestamp(true), null);
                }
            } else {
                if (load == Constants.Load.New) {
                    resultJson = SocialStreamAPI.getInitialFeeds(getFeedType(), query, tab, groupType, rowId);
                } else if (load == Constants.Load.Bottom) {
                    // In a group chat the directions swap: Bottom calls getNewFeeds and Top calls
                    // getNextFeeds, matching a list that opens scrolled to its last row.
                    if (userGroupChat) {
                        resultJson = SocialStreamAPI.getNewFeeds(getFeedType(), query, adapter.getLastFeedTimestamp(), tab, groupType, rowId);
                    } else {
                        resultJson = SocialStreamAPI.getNextFeeds(getFeedType(), query, adapter.getLastFeedTimestamp(), tab, groupType, rowId);
                    }
                } else if (load == Constants.Load.Top) {
                    if (userGroupChat) {
                        resultJson = SocialStreamAPI.getNextFeeds(getFeedType(), query, adapter.getTopFeedTimestamp(false), tab, groupType, rowId);
                    } else {
                        resultJson = SocialStreamAPI.getNewFeeds(getFeedType(), query, adapter.getTopFeedTimestamp(false), tab, groupType, rowId);
                    }
                }
            }

            // The response code is what the task returns. Only code 200 fills resultArrays;
            // otherwise it stays null.
            int status = resultJson.optInt("code");
            if (status == 200) {
                resultArrays = resultJson.optJSONArray("feeds");
                if (tab == SocialTab.Detail) {
                    if (load == Constants.Load.Bottom || load == Constants.Load.Top) {
                        try {
                            // omit the parent feed since it is already shown
                            for (int i = 0; i < resultArrays.length(); i++) {
                                // Only the first entry with p_id 0 is dropped. The loop stops
                                // after that one removal, so the index shift from
                                // removeFromJSONArray cannot skip an item.
                                if (resultArrays.optJSONObject(i).optInt("p_id") == 0) {
                                    resultArrays = CommonUtil.removeFromJSONArray(resultArrays, i);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            if (load == Constants.Load.New) {
                // The spinner is hidden before the detached check so it does not stay on;
                // everything after the check needs an attached activity.
                progressBar.setVisibility(View.GONE);
            }
            Context context = getActivity();
            if (context == null || isCancelled()) {
                return;
            }

            if (status == 200) {
                if (resultArrays != null && resultArrays.length() > 0) {
                    // len is the row count before merging, and Bottom inserts start at that
                    // position.
                    int len = adapter.getFeeds().length();
                    if (load == Constants.Load.New) {
                        adapter.resetFeeds();
                        // A New load replaces every row. Outside group chats, more than 10 rows
                        // turns on the loader row: 11 rows gives true, 10 gives false.
                        adapter.appendToFeeds(resultArrays, true);
                        adapter.notifyDataChanged();

                        showEmptyListIndicator(false);
                        if (userGroupChat) {
                            // don't keep showing progress indicator
                            adapter.setMoreDataAvailable(false);
                            // scroll to the last item
                            recyclerView.scrollToPosition(resultArrays.length() - 1);
                        } else {
                            // check if next page req necessary
                            adapter.setMoreDataAvailable(resultArrays.length() > 10);
                        }
                    } else if (load == Constants.Load.Top) {
                        // Top rows go to the front; in the Detail tab they are inserted from
                        // position 1 so the parent stays first.
                        adapter.appendToFeeds(resultArrays, false);
                        if (userGroupChat) {
                            recyclerView.smoothScrollToPosition(resultArrays.length() - 1);
                        } else {
                            if (!autoRefresh) {
                                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                                // Without auto refresh the list returns to the top: it scrolls
                                // smoothly when within the first 10 rows and jumps from further
                                // down. Example: a first visible position of 25 jumps straight to
                                // 0. An auto refresh keeps the position and shows the banner
                                // instead.
                                if (firstVisiblePosition < 10) {
                                    recyclerView.smoothScrollToPosition(0);
                                } else {
                                    recyclerView.scrollToPosition(0);
                                }
                            } else {
                                Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
                                newStories.startAnimation(animation);
                                newStories.setVisibility(View.VISIBLE);
                            }
                        }
                        if (tab == SocialTab.Detail) {
                            adapter.notifyItemRangeInserted(1, resultArrays.length());
                        } else {
                            adapter.notifyItemRangeInserted(0, resultArrays.length());
                        }
                        // swipe to stop indeterminate progress
                        refreshLayout.setRefreshing(false);
                    } else if (load == Constants.Load.Bottom) {
                        // Bottom rows are appended after len. In a group chat the loader row below
                        // them is removed from the view and turned off, and the list scrolls to
                        // the newest row.
                        adapter.appendToFeeds(resultArrays, true);
                        if (userGroupChat) {
                            adapter.notifyItemRangeInserted(len, resultArrays.length());
                            // The loader row below the new rows goes too.
                            if (adapter.getItemCount() > adapter.getFeeds().length()) {
                                adapter.notifyItemRemoved(adapter.getFeeds().length());
                            }
                            // don't keep showing progress indicator
                            adapter.setMoreDataAvailable(false);
                            // scroll to the newly added item
                            recyclerView.smoothScrollToPosition(len + resultArrays.length());
                        } else {
                            // Outside chats, two or more rows are inserted as a range, and a batch
                            // of 10 or fewer also removes the loader row. Example: len 20 with 8
                            // new rows inserts positions 20 to 27 and removes the loader at 28. A
                            // single row redraws the whole list.
                            if (resultArrays.length() > 1) {
                                adapter.notifyItemRangeInserted(len, resultArrays.length());
                                // A last page takes away the loader row below it.
                                if (resultArrays.length() <= 10 && adapter.getItemCount() > adapter.getFeeds().length()) {
                                    adapter.notifyItemRemoved(adapter.getFeeds().length());
                                }
                            } else {
                                adapter.notifyDataChanged();
                            }
                            // check if next page req necessary
                            adapter.setMoreDataAvailable(resultArrays.length() > 10);
                        }
                    }
                } else {
                    if (load == Constants.Load.Bottom) {
                        // An empty Bottom batch ends paging: the loader row is turned off and the
                        // list is redrawn.
                        adapter.setMoreDataAvailable(false);
                        // The end-of-results toast shows only when the list holds more than 7
                        // rows, so short lists stay quiet.
                        if (adapter.getItemCount() > 7) {
                            CommonUtil.showToast(context, getString(R.string.social_stream_end_of_result));
                        }

                        showEmptyListIndicator(true);
                        adapter.notifyDataChanged();
                    } else if (load == Constants.Load.New) {
                        // there is no feed for this user
                        showEmptyListIndicator(true);
                    } else if (load == Constants.Load.Top) {
                        // swipe to stop indeterminate progress
                        refreshLayout.setRefreshing(false);

                        if (userGroupChat) {
                            // there is no new feed
                            CommonUtil.showToast(context, getString(R.string.social_stream_end_of_result));
                        }
                    }
                }
            } else {
                // swipe to stop indeterminate progress
                refreshLayout.setRefreshing(false);

                // -1 is handled as the offline case. A New load shows the retry view only when
                // there are no rows to keep showing, and a Bottom load shows the toast and the
                // adapter's error row. An offline Top load only stops the spinner.
                if (status == -1) {
                    // show appropriate msg per scenario
                    if (load == Constants.Load.New) {
                        // show retry error view
                        if (isFeedEmpty()) {
                            retryErrorView.showOfflineError();
                        }
                    } else if (load == Constants.Load.Bottom) {
                        // show error with retry option
                        showBottomLoadErrorView();
                    }
                } else {
                    // general error
                    if (isFeedEmpty()) {
                        // Other error codes show the full error view over an empty list, or a
                        // snackbar when rows are present.
                        retryErrorView.showError(R.drawable.ic_error_unknown, ErrorsDAO.getErrorMessage(context, resultJson));
                    } else {
                        ErrorsDAO.showSnackbarError(context, recyclerView, resultJson);
                    }
                }
            }
            // Clears the adapter's loading flag on every path that gets past the detached check.
            adapter.setLoading(false);
        }
    }

    /**
     * Deletes one post on a background thread behind a progress dialog. On code 200 it does not
     * touch the list directly; it broadcasts BROADCAST_REFRESH_ACTION with Action.Delete and the
     * id, so this fragment and any other registered one drop the row through
     * refreshActionReceiver. Any other code shows a snackbar built from the response.
     */
    private class DeleteFeedTask extends AsyncTask<Void, Void, Integer> {
        private JSONObject response;
        private final int feedId;

        DeleteFeedTask(int feedId) {
            this.feedId = feedId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.msg_wait_deleteing_feed));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            response = SocialStreamAPI.deleteFeed(feedId);
            return response.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            stopProgressDialog();
            switch (status) {
                case 200:
                    Intent intent = new Intent(BROADCAST_REFRESH_ACTION);
                    intent.putExtra(SocialStreamAdapter.EXTRA_ACTION, Action.Delete);
                    intent.putExtra("extra_id", feedId);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    break;
                default:
                    // show failure reason
                    ErrorsDAO.showSnackbarError(getContext(), recyclerView, response);
            }
        }
    }
}
