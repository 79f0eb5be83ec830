/*
 * Backs a RecyclerView of social feed posts kept in one JSONArray, plus an optional trailing
 * footer row that shows a spinner or a retry button while more pages can be fetched. Binding the
 * footer asks the load-more listener for a page once; isLoading then blocks further requests until
 * notifyDataChanged clears it. The caller adds pages with appendToFeeds, whose ordering depends on
 * the group type and the tab, and patches single posts by id with the update methods. FeedHolder
 * draws each post and turns taps into local broadcasts or activity launches. Like and report taps
 * flag the post's JSON object as in progress and run FavoriteTask or ReportFeedTask, which clear
 * the flags and broadcast the server result. The constructor fills static URL bases, labels and
 * the date format, which FeedHolder's static helpers read.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.misc.AsyncTask;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.TagSpan;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String EXTRA_ACTION = "extra_action";
    public static final String EXTRA_FEED_POSITION = "extra_feed_position";
    public static final String EXTRA_FEED = "extra_feed";
    public static final String EXTRA_RESULT = "extra_result";
    public static final String EXTRA_FROM_TAB = "extra_from_tab";

    /**
     * Reset to false by every constructor. When true, bindData hides the like and report icons on
     * rows where they are disabled, instead of only greying them out.
     */
    public static boolean hideFavReportOnAdmin = false;

    public enum Action {Detail, New, Reply, Edit, Delete}

    /**
     * These statics are overwritten by each new adapter and read by FeedHolder's static helpers,
     * so those helpers depend on an adapter having been constructed first.
     */
    private static String mediaBaseUrl = null;
    private static String mediaThumbBaseUrl = null;
    /**
     * Cache from profile id to display name, filled lazily by getProfileName and shared by all
     * adapters until clearProfileNameArray empties it.
     */
    public static SparseArray<String> profiles;
    private static String profileBaseUrl;
    private static Drawable defaultDrawable;

    private static String adminName;
    /**
     * Starts with a space and is placed before the replied-to name in setFeedText.
     */
    private static String replyPrefix;
    private static SimpleDateFormat displayDateFormat;

    private final Context context;
    private final SocialStreamFragment.SocialTab tab;
    private final String groupType;

    private boolean isMoreDataAvailable;
    private boolean isLoading = false;
    private JSONArray feeds;
    private boolean showErrorView;
    /**
     * The footer type is used only at position feeds.length(), and that row exists only while
     * isMoreDataAvailable is true.
     */
    private final int TYPE_FEED = 0;
    private final int TYPE_LOAD = 1;
    private OnLoadMoreListener loadMoreListener;
    private View.OnClickListener retryListener;

    SocialStreamAdapter(Context context, SocialStreamFragment.SocialTab tab, String groupType) {
        this.context = context;
        this.tab = tab;
        this.groupType = groupType;
        feeds = new JSONArray();
        mediaBaseUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.social_stream_media_path);
        mediaThumbBaseUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.social_stream_media_thumbs_path);
        profileBaseUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.profile_image_path);
        defaultDrawable = ContextCompat.getDrawable(context, R.drawable.speakerstandard);
        adminName = context.getString(R.string.ss_admin);
        replyPrefix = " " + context.getString(R.string.ss_re);
        hideFavReportOnAdmin = false;
        displayDateFormat = DateUtil.getFeedDisplayDate();
    }

    /**
     * Uses "-" as the cache-miss marker. A miss asks ProfileDAO and stores whatever name comes
     * back, so each id is looked up at most once while it stays cached.
     */
    private static String getProfileName(int profileId) {

        if (profiles == null) {
            profiles = new SparseArray<>();
        }

        String name = profiles.get(profileId, "-");
        if (name.equals("-")) {
            name = ProfileDAO.getName(String.valueOf(profileId));
            profiles.put(profileId, name);
        }
        return name;
    }

    public static void clearProfileNameArray() {
        if (profiles != null) {
            profiles.clear();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_FEED) {
            return new FeedHolder(context, inflater.inflate(R.layout.social_feed_item_new, parent, false),
                    this);
        } else {
            LoadHolder holder = new LoadHolder(inflater.inflate(R.layout.page_listview_loading, parent, false));
            holder.setRetryListener(retryListener);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Fires only when the last row is bound while more data is expected, and that row is the
        // footer. Example: 20 feeds with more available gives a count of 21, and binding position
        // 20 calls onLoadMore. isLoading becomes true even when the error view suppresses the
        // call, so a retry has to clear it through setLoading or notifyDataChanged.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading && loadMoreListener != null) {
            isLoading = true;
            if (!showErrorView) {
                loadMoreListener.onLoadMore();
            }
        }

        // Every position below feeds.length() is a feed row, so optJSONObject(position) stays in
        // range.
        if (getItemViewType(position) == TYPE_FEED) {
            ((FeedHolder) holder).bindData(position, feeds.optJSONObject(position));
        } else {
            ((LoadHolder) holder).bindData(showErrorView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == feeds.length() ? TYPE_LOAD : TYPE_FEED;
    }

    @Override
    public int getItemCount() {
        // Adds one extra slot for the footer only while paging is still possible.
        return isMoreDataAvailable ? feeds.length() + 1 : feeds.length();
    }

    /**
     * Turning paging back on clears the error state, so the footer returns as a spinner. Turning
     * it off leaves showErrorView unchanged, but the footer row is no longer counted.
     */
    void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
        if (isMoreDataAvailable) {
            showErrorView = false;
        }
    }

    /**
     * Every full refresh ends the current load. Once isLoading is cleared, the next bind of the
     * footer may request another page.
     */
    void notifyDataChanged() {
        notifyDataSetChanged();
        isLoading = false;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Switches the footer between the retry button and the spinner. Through notifyDataChanged it
     * also clears isLoading.
     */
    void showErrorView(boolean show) {
        this.showErrorView = show;
        notifyDataChanged();
    }

    void setRetryListener(View.OnClickListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Returns null when the list is empty, because optJSONObject(-1) gives null. Returns an empty
     * string when the last post has no "ts".
     */
    String getLastFeedTimestamp() {
        String ts = null;
        JSONObject object = feeds.optJSONObject(feeds.length() - 1);
        if (object != null) {
            ts = object.optString("ts");
        }
        return ts;
    }


    /**
     * In the Detail tab, index 0 holds the parent post (see appendToFeeds), so the newest reply's
     * timestamp is read from index 1.
     */
    String getTopFeedTimestamp(boolean forDetail) {
        String ts = null;
        JSONObject object = feeds.optJSONObject(forDetail ? 1 : 0);
        if (object != null) {
            ts = object.optString("ts");
        }
        return ts;
    }

    /**
     * Returns the live array, so changes made through it alter the adapter's rows without any
     * notification.
     */
    JSONArray getFeeds() {
        return feeds;
    }

    /**
     * Searches by "id" and stops at the first match. The full refresh also clears isLoading.
     */
    synchronized void updateLikeStatus(int id, boolean liked) {

        JSONObject feed;
        for (int i = 0; i < feeds.length(); i++) {
            feed = feeds.optJSONObject(i);
            if (feed.optInt("id") != id) {
                continue;
            }

            try {
                feed.put("fav", liked ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            notifyDataChanged();
            break;
        }
    }

    /**
     * Raises "cnt" by one, for example 3 to 4, and rebinds only that row. If "cnt" is missing,
     * getInt throws, the count stays as it was, and the row is still rebound.
     */
    synchronized void updateReplyCount(int id) {

        JSONObject feed;
        for (int i = 0; i < feeds.length(); i++) {
            feed = feeds.optJSONObject(i);
            if (feed.optInt("id") != id) {
                continue;
            }

            try {
                feed.put("cnt", feed.getInt("cnt") + 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            notifyItemChanged(i);
            break;
        }
    }

    /**
     * Same search as updateLikeStatus, but it stores the report flag "rptd".
     */
    synchronized void updateReportStatus(int id, boolean reported) {

        JSONObject feed;
        for (int i = 0; i < feeds.length(); i++) {
            feed = feeds.optJSONObject(i);
            if (feed.optInt("id") != id) {
                continue;
            }

            try {
                feed.put("rptd", reported ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            notifyDataChanged();
            break;
        }
    }

    /**
     * Changes only the array, so the caller must notify afterwards. Example with feeds [x,y] and
     * page [a,b,c]: group "G" gives [x,y,c,b,a] when appending to the end and [c,b,a,x,y] when
     * adding to the front. Other groups give [x,y,a,b,c] at the end, [x,a,b,c,y] at the front in
     * the Detail tab, and [a,b,c,x,y] at the front elsewhere.
     */
    void appendToFeeds(JSONArray resultArrays, boolean isAppendToEnd) {
        // The isEmpty check keeps a null groupType from reaching equals.
        if (!TextUtils.isEmpty(this.groupType) && this.groupType.equals("G")) {
            if (isAppendToEnd) {
                for (int i = resultArrays.length() - 1; i >= 0; i--) {
                    feeds.put(resultArrays.optJSONObject(i));
                }
            } else {
                try {
                    JSONArray reverseArray = new JSONArray();
                    for (int i = resultArrays.length() - 1; i >= 0; i--) {
                        reverseArray.put(resultArrays.optJSONObject(i));
                    }
                    feeds = concatArray(reverseArray, feeds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (isAppendToEnd) {
                for (int i = 0; i < resultArrays.length(); i++) {
                    feeds.put(resultArrays.optJSONObject(i));
                }
            } else if (tab == SocialStreamFragment.SocialTab.Detail) {
                // keep the parent feed on top, insert the new replies right below it
                int i;
                JSONArray result = new JSONArray();
                try {
                    // JSONArray.get throws when feeds is empty, so on an empty Detail list the
                    // catch leaves feeds unchanged and the page is not added.
                    result.put(feeds.get(0));
                    for (i = 0; i < resultArrays.length(); i++) {
                        result.put(resultArrays.get(i));
                    }
                    for (i = 1; i < feeds.length(); i++) {
                        result.put(feeds.get(i));
                    }
                    feeds = result;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    feeds = concatArray(resultArrays, feeds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a new array holding the elements of each argument in order, leaving the arguments
     * unchanged.
     */
    private JSONArray concatArray(JSONArray... arrs) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * Keeps a newest-first order by putting favFeed before the first post with a smaller "ts", or
     * at the end if there is none. A post with an equal ts stays ahead of it. Example: ts
     * [300,200,100] with 250 gives [300,250,200,100], and with 50 gives [300,200,100,50]. It does
     * not check for a post with the same id already in the list.
     */
    void appendFavorited(JSONObject favFeed) {

        // optInt gives 0 for a missing "ts", so such a post sorts after every post with a positive
        // timestamp.
        int favTs = favFeed.optInt("ts");

        JSONArray newArray = new JSONArray();

        if (feeds.length() == 0) {
            newArray.put(favFeed);
        } else {
            JSONObject feed;
            boolean added = false;
            int lastIndex = feeds.length() - 1;

            for (int i = 0; i < feeds.length(); i++) {
                feed = feeds.optJSONObject(i);

                if (added) {
                    newArray.put(feed);
                    continue;
                }

                if (favTs > feed.optInt("ts")) {
                    added = true;
                    newArray.put(favFeed);
                    newArray.put(feed);
                } else {
                    newArray.put(feed);
                    if (i == lastIndex) {
                        newArray.put(favFeed);
                    }
                }
            }
        }

        feeds = newArray;
        notifyDataChanged();
    }

    /**
     * Drops every post with the given id, and pos keeps the index of the last one dropped.
     */
    void removeFeed(Handler handler, int id) {

        JSONArray newArray = new JSONArray();

        int i, pos = 0;
        JSONObject feed;
        for (i = 0; i < feeds.length(); i++) {
            feed = feeds.optJSONObject(i);
            if (id == feed.optInt("id")) {
                pos = i;
            } else {
                newArray.put(feed);
            }
        }

        feeds = newArray;
        // Refreshing the whole list at once would replace the removal animation. After the 800 ms
        // delay all rows are rebound, so the positions stored in holders match the new array.
        notifyItemRemoved(pos);
        // refresh the whole list again after a short delay
        if (handler != null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyDataChanged();
                }
            }, 800);
    }

    /**
     * Does not notify the view and leaves the paging flags as they are.
     */
    void resetFeeds() {
        feeds = new JSONArray();
    }


    /**
     * Static, so it holds no adapter or holder. It works on the same JSONObject that sits in
     * feeds, so clearing its progress flags changes the row directly.
     */
    private static class FavoriteTask extends AsyncTask<Void, Void, JSONObject> {

        private final Context context;
        private final JSONObject feed;
        private final boolean liked;
        private final SocialStreamFragment.SocialTab tab;

        FavoriteTask(Context context, JSONObject feed, boolean liked, SocialStreamFragment.SocialTab tab) {
            this.context = context;
            this.feed = feed;
            this.liked = liked;
            this.tab = tab;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            // Sends the like state as 1 or 0 with the post id and the "fav" type.
            return SocialStreamAPI.markFavoriteOrReport(liked ? 1 : 0, feed.optInt("id"), "fav");
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            try {
                // The flags are cleared before the broadcast, so the EXTRA_FEED string already
                // carries the finished state.
                feed.put("fav_progress", false);
                feed.put("progress_defuse", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(SocialStreamFragment.BROADCAST_FAVORITE);
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_FROM_TAB, tab);
            bundle.putInt("extra_id", feed.optInt("id"));
            bundle.putBoolean(EXTRA_ACTION, liked);
            bundle.putString(EXTRA_RESULT, result.toString());
            bundle.putString(EXTRA_FEED, feed.toString());
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Counterpart of FavoriteTask for reports. It also clears "progress_defuse", which doReport
     * may have set to fade the row.
     */
    private static class ReportFeedTask extends AsyncTask<Void, Void, JSONObject> {

        private final Context context;
        private final JSONObject feed;
        private final boolean reported;
        private final SocialStreamFragment.SocialTab tab;

        ReportFeedTask(Context context, JSONObject feed, boolean reported, SocialStreamFragment.SocialTab tab) {
            this.context = context;
            this.feed = feed;
            this.reported = reported;
            this.tab = tab;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            // Same call as FavoriteTask, but with the "rpt" type and the new report state.
            return SocialStreamAPI.markFavoriteOrReport(reported ? 1 : 0, feed.optInt("id"), "rpt");
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            try {
                feed.put("fav_progress", false);
                feed.put("progress_defuse", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(SocialStreamFragment.BROADCAST_REPORT);
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_FROM_TAB, tab);
            bundle.putInt("extra_id", feed.optInt("id"));
            bundle.putBoolean(EXTRA_ACTION, reported);
            bundle.putString(EXTRA_RESULT, result.toString());
            bundle.putString(EXTRA_FEED, feed.toString());
            intent.putExtras(bundle);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Footer row. Only one of its two views is visible at a time.
     */
    private static class LoadHolder extends RecyclerView.ViewHolder {

        private final View progressBar;
        private final View btnRetry;

        LoadHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progrressBar);
            btnRetry = itemView.findViewById(R.id.btnRetry);
        }

        void setRetryListener(View.OnClickListener retryListener) {
            btnRetry.setOnClickListener(retryListener);
        }

        /**
         * The error state shows the retry button, and any other state shows the spinner.
         */
        void bindData(boolean showErrorView) {
            if (showErrorView) {
                progressBar.setVisibility(View.GONE);
                btnRetry.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The holder stores the post and position from the latest bind. Click handlers read these
     * fields, so they always act on whatever the row shows now.
     */
    public static class FeedHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener, View.OnCreateContextMenuListener {

        /**
         * optString turns a JSON null into the text "null", so this constant catches an admin name
         * that came as null.
         */
        private static final String NULL = "null";
        /**
         * A "usr_id" equal to this value marks an admin post.
         */
        public static final int ADMIN = 0;
        private final Context context;
        private final SocialStreamAdapter adapter;

        private final SocialStreamFragment.SocialTab tab;

        private final String groupType;
        private final RoundedImageView profilePic;
        private final CustomTextView txtTitle;
        private final CustomTextView txtJob;
        private final TextView txtDate;
        private final LinkEnabledTextView txtFeed;
        private final ImageView media;
        private final CustomTextView txtReplyCount;
        private final CustomTextView txtCompany;
        private final CustomTextView txtReplies;
        private final ImageView iv_favourite;
        private final ImageView imgReport;
        private final View progress;
        private final Drawable replyOn;
        private final Drawable replyOff;
        private final boolean isUserGroupChat;

        /**
         * One Calendar is reused by each holder to convert timestamps on every bind.
         */
        private Calendar calendar = Calendar.getInstance();
        private JSONObject feed;
        private int pos;
        /**
         * Set by the link listener and reset by txtFeed's click handler, so that tap is not
         * forwarded to the row as well.
         */
        private boolean linkClicked = false;

        FeedHolder(Context context, View itemView, SocialStreamAdapter adapter) {
            super(itemView);
            this.context = context;
            this.adapter = adapter;
            this.tab = adapter.tab;
            this.groupType = adapter.groupType;
            profilePic = (RoundedImageView) itemView.findViewById(R.id.iv_userPic);
            txtTitle = (CustomTextView) itemView.findViewById(R.id.txtTitle);
            txtJob = (CustomTextView) itemView.findViewById(R.id.txtSubTitle1);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtFeed = (LinkEnabledTextView) itemView.findViewById(R.id.txtDetail);
            media = (ImageView) itemView.findViewById(R.id.imgPhoto);
            txtReplyCount = (CustomTextView) itemView.findViewById(R.id.replyCount);
            txtCompany = (CustomTextView) itemView.findViewById(R.id.txtSubTitle2);
            txtReplies = (CustomTextView) itemView.findViewById(R.id.txtReplies);

            profilePic.setOnClickListener(this);
            txtTitle.setOnClickListener(this);
            txtFeed.setMovementMethod(LinkMovementMethod.getInstance());
            txtFeed.setOnTextLinkClickListener(textLinkClickListener);
            // Rows in the Detail tab get no row click listener, so tapping them opens nothing.
            if (tab != SocialStreamFragment.SocialTab.Detail) {
                itemView.setOnClickListener(this);
            }
            txtFeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!linkClicked) {
                        // Forwards text taps to the row's own click handling. In the Detail tab no
                        // row listener is set, so nothing happens.
                        itemView.performClick();
                    } else {
                        linkClicked = false;
                    }
                }
            });
            media.setOnClickListener(mediaClickListener);
            iv_favourite = (ImageView) itemView.findViewById(R.id.iv_favourite);
            iv_favourite.setOnClickListener(favoriteClickListener);
            imgReport = (ImageView) itemView.findViewById(R.id.iv_report);
            imgReport.setOnClickListener(reportClickListener);
            txtReplyCount.setOnClickListener(replyClickListener);
            progress = itemView.findViewById(R.id.progress);
            replyOn = ContextCompat.getDrawable(context, R.drawable.social_reply_icon);
            replyOff = ContextCompat.getDrawable(context, R.drawable.social_reply_icon_off);

            isUserGroupChat = SocialStreamFragment.isUserGroupChat(groupType);
        }

        /**
         * optString returns an empty string for a missing key, so a missing company hides the
         * view.
         */
        static void setCompany(CustomTextView txtCompany, JSONObject feed) {

            String company = feed.optString("company");
            if (!TextUtils.isEmpty(company)) {
                txtCompany.setText(company);
                txtCompany.setVisibility(View.VISIBLE);
            } else {
                txtCompany.setVisibility(View.GONE);
            }
        }

        static void setJob(CustomTextView txtJob, JSONObject feed) {
            String job = feed.optString("job_title");
            if (!TextUtils.isEmpty(job)) {
                txtJob.setText(job);
                txtJob.setVisibility(View.VISIBLE);
            } else {
                txtJob.setVisibility(View.GONE);
            }
        }

        /**
         * Passing a null URL when there is no picture clears any image left from a previous bind,
         * so the default resource shows instead.
         */
        static void setProfilePicture(RoundedImageView profilePic, boolean isAdminFeed, JSONObject feed) {

            String profilePicName = feed.optString("pic");
            //set default pic resource
            profilePic.setDefaultImageResId(isAdminFeed ? R.drawable.app_launcher_flat :
                    R.drawable.default_people);

            if (!TextUtils.isEmpty(profilePicName)) {
                String url = profileBaseUrl + feed.optString("pic");
                profilePic.setImageUrl(url, EventEdgeApplication.mImageLoader);
            } else {
                profilePic.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }
        }

        /**
         * The tag holds the thumbnail URL or an empty string. Loading a null URL clears the image
         * a recycled row may still hold.
         */
        static void setFeedMedia(ImageView media, JSONObject feed) {

            String mediaImage = feed.optString("media");
            if (!TextUtils.isEmpty(mediaImage)) {
                media.setVisibility(View.VISIBLE);
                String url = mediaThumbBaseUrl + mediaImage;//thumbnail of the media
                EventEdgeApplication.mImageLoader.get(url, media, defaultDrawable);
                media.setTag(url);
            } else {
                media.setVisibility(View.GONE);
                EventEdgeApplication.mImageLoader.get(null, media, defaultDrawable);
                media.setTag("");
            }
        }


        /**
         * Builds a reply prefix when the post has none stored. A "p_profile_id" of 0 uses the
         * admin name, -1 means no prefix, and any other id uses the cached profile name. The
         * result is written back as "replying_to", so later binds reuse it.
         */
        static void setFeedText(LinkEnabledTextView txtFeed, JSONObject feed) {

            int parentProfileId = feed.optInt("p_profile_id");

            String feedText = feed.optString("feed");
            String replying_to = feed.optString("replying_to");

            if (TextUtils.isEmpty(replying_to)) {
                if (parentProfileId == 0) {//admin feed
                    replying_to = replyPrefix + feed.optString("admin_nm") + " ";
                } else if (parentProfileId != -1) {
                    replying_to = replyPrefix + getProfileName(parentProfileId) + " ";
                }

                if (!TextUtils.isEmpty(replying_to)) {
                    // Keeps the first 45 characters and adds "...". A 50-character prefix becomes
                    // 48 characters.
                    if (replying_to.length() > 45) {
                        replying_to = replying_to.substring(0, 45) + "...";//limit the length to 45
                    }
                    try {
                        feed.put("replying_to", replying_to);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Old links are cleared before the new text is set, and links are gathered on the
            // finished string, so link positions match what is shown.
            txtFeed.clearLinks();

            if (!TextUtils.isEmpty(replying_to)) {
                txtFeed.setText(replying_to + " " + feedText);
            } else {
                txtFeed.setText(feedText);
            }

            txtFeed.gatherLinksForText();

            if (!TextUtils.isEmpty(replying_to)) {
                // SpannableString copies any spans already on the text, so the prefix styling is
                // added on top of the gathered links.
                Spannable wordSpan = new SpannableString(txtFeed.getText());
                int length = replying_to.length();
                // The span covers only the prefix. The joining space and the post text keep their
                // normal size and colors.
                wordSpan.setSpan(new RelativeSizeSpan(0.92f), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//resize/restrict text
                wordSpan.setSpan(new TagSpan(0xffececec, Color.BLACK), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//set background and text color
                txtFeed.setText(wordSpan);
            }

            // The view is hidden only when both the prefix and the post text are empty.
            if (txtFeed.getText().length() == 0) {
                txtFeed.setVisibility(View.GONE);
            } else {
                txtFeed.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Flips the report state and shows it at once. "fav_progress" keeps the buttons disabled
         * and the spinner visible through the refresh. With auto-hide on, a new report also sets
         * "progress_defuse", which fades the row. ReportFeedTask clears both flags when the server
         * answers.
         */
        private void doReport() {
            int report = feed.optInt("rptd");
            boolean reported = report != 1;
            try {
                feed.put("rptd", reported ? 1 : 0);
                feed.put("fav_progress", true);
                if (reported && CommonsDAO.isFeedAutoHideOnReport())
                    feed.put("progress_defuse", true);//let's diffuse the feed a little bit
            } catch (JSONException e) {
                e.printStackTrace();
            }
            progress.setVisibility(View.VISIBLE);
            imgReport.setEnabled(false);
            imgReport.setImageResource(reported ? R.drawable.social_report_icon_on : R.drawable.social_report_icon);
            // The full refresh rebinds from the updated JSON, so every row shows the new flags.
            adapter.notifyDataChanged();

            new ReportFeedTask(context, feed, reported, tab).execute();
        }

        void bindData(int pos, JSONObject feed) {

            this.pos = pos;
            this.feed = feed;

            // Admin and own posts are told apart by comparing "usr_id" as text, with "0" for
            // admin. Own posts are checked only when the post is not an admin post.
            boolean isAdminFeed = feed.optString("usr_id").equalsIgnoreCase(String.valueOf(ADMIN)),
                    isMyFeed = false;
            if (!isAdminFeed)
                isMyFeed = feed.optString("usr_id").equalsIgnoreCase(EventEdgeApplication.PROFILE_ID);
            // The edit and delete context menu is offered only on the user's own posts, and never
            // in the Detail tab.
            itemView.setOnCreateContextMenuListener(tab != SocialStreamFragment.SocialTab.Detail && isMyFeed ? this : null);
            setProfilePicture(profilePic, isAdminFeed, feed);
            setJob(txtJob, feed);
            setCompany(txtCompany, feed);

            String name = feed.optString("usr_nm");
            if (isAdminFeed) {
                // An admin post with no name, or a name that came as JSON null, shows the
                // localized admin label.
                txtTitle.setText(TextUtils.isEmpty(name) || NULL.equals(name) ? adminName : name);
            } else {
                txtTitle.setText(name);
            }
            // "ts" is in seconds and Calendar takes milliseconds. For example, 1,000 s becomes
            // 1,000,000 ms.
            calendar.setTimeInMillis(feed.optLong("ts") * 1000);
            txtDate.setText(DateUtil.getFeedTimeString(context, calendar.getTime(), displayDateFormat));
            setFeedText(txtFeed, feed);
            setFeedMedia(media, feed);

            boolean isInProgress = false;
            if (feed.optBoolean("fav_progress")) {
                progress.setVisibility(View.VISIBLE);
                isInProgress = true;
            } else {
                progress.setVisibility(View.INVISIBLE);
            }

            // Liking is off for admin posts and in user group chats. In group chats the icon is
            // always removed. On admin posts it is removed only when hideFavReportOnAdmin is set.
            if (isAdminFeed || isUserGroupChat) {
                iv_favourite.setImageResource(R.drawable.social_like_icon_off);
                iv_favourite.setEnabled(false);
                if (hideFavReportOnAdmin || isUserGroupChat) {
                    iv_favourite.setVisibility(View.GONE);//hide completely
                }
            } else {
                int fav = feed.optInt("fav");
                iv_favourite.setImageResource(fav == 1 ? R.drawable.social_like_icon_on : R.drawable.social_like_icon);
                iv_favourite.setEnabled(true);
                if (hideFavReportOnAdmin) {
                    // Rows are recycled, so a row hidden while showing an admin post has to be
                    // made visible again here.
                    iv_favourite.setVisibility(View.VISIBLE);//show if got disabled on admin feed
                }
            }

            if (feed.optBoolean("progress_defuse")) {
                itemView.setAlpha(0.4f);//decrease the visibility
            } else {
                itemView.setAlpha(1.0f);
            }

            // Reporting is off for admin posts, the user's own posts and the Announcement tab.
            if (isAdminFeed || isMyFeed || tab == SocialStreamFragment.SocialTab.Announcement) {
                imgReport.setImageResource(R.drawable.social_report_icon_off);
                imgReport.setEnabled(false);
                imgReport.setAlpha(0.5f);
                if (hideFavReportOnAdmin) {
                    imgReport.setVisibility(View.GONE);//hide completely
                }
            } else {
                imgReport.setVisibility(View.VISIBLE);//show it if its displaying again
                imgReport.setEnabled(true);
                imgReport.setAlpha(1.0f);
                if (feed.optInt("rptd") == 1) {
                    imgReport.setImageResource(R.drawable.social_report_icon_on);
                } else {
                    imgReport.setImageResource(R.drawable.social_report_icon);
                }
            }

            // This check must come after the branches above, because it overrides any
            // setEnabled(true) they made while a like or report request is running.
            if (isInProgress) {
                iv_favourite.setEnabled(false);
                imgReport.setEnabled(false);
            }

            int parentFeedId = feed.optInt("p_id");

            // In the Detail tab, the top-level parent (p_id 0) shows a replies label. Every other
            // row shows a bare reply count, with empty text when the count is zero.
            if (parentFeedId == 0 && tab == SocialStreamFragment.SocialTab.Detail) {
                txtReplies.setVisibility(View.VISIBLE);
                if (feed.optInt("cnt") > 0) {
                    txtReplies.setText(context.getString(R.string.ss_replies, feed.optString("cnt")));
                    txtReplies.setEnabled(true);
                } else {
                    txtReplies.setEnabled(false);
                    txtReplies.setText(R.string.lbl_no_replies);
                }
            } else {
                txtReplies.setVisibility(View.GONE);

                int replyCount = feed.optInt("cnt");
                if (replyCount > 0) {
                    txtReplyCount.setVisibility(View.VISIBLE);
                    txtReplyCount.setText(String.format(Locale.getDefault(), "%d", replyCount));
                } else {
                    txtReplyCount.setText("");
                }
            }

            // Group chats hide the reply control. Replies (p_id above 0) show it disabled, so only
            // top-level posts can be replied to.
            if (isUserGroupChat) {//disable reply for group chat
                txtReplyCount.setVisibility(View.GONE);
            } else if (parentFeedId > 0) {
                txtReplyCount.setEnabled(false);
                txtReplyCount.setCompoundDrawablesWithIntrinsicBounds(replyOff, null, null, null);
            } else {
                txtReplyCount.setCompoundDrawablesWithIntrinsicBounds(replyOn, null, null, null);
                txtReplyCount.setEnabled(true);
            }
        }

        /**
         * The picture and the name open the author's profile. Any other clicked view, normally the
         * row, broadcasts a Detail action with the post as a JSON string.
         */
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.iv_userPic:
                case R.id.txtTitle:
                    int profileId = feed.optInt("usr_id");

                    // Admin posts have a usr_id of 0, so they never open a profile. Profiles not
                    // marked searchable are skipped too.
                    if (profileId > 0 && ProfileDAO.isProfileSearchable(String.valueOf(profileId))) {
                        context.startActivity(ProfileDetailActivity.getIntent(context, String.valueOf(profileId)));
                    }
                    break;
                default:
                    Intent intent = new Intent(SocialStreamActivity.BROADCAST_FEED_ACTION);
                    intent.putExtra(EXTRA_ACTION, Action.Detail);
                    intent.putExtra(EXTRA_FEED, feed.toString());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The row position goes in the group id and the tab's ordinal in the order field, so
            // the selected MenuItem carries both.
            menu.add(pos, R.string.option_edit, tab.ordinal(), context.getString(R.string.option_edit));
            menu.add(pos, R.string.option_delete, tab.ordinal(), context.getString(R.string.option_delete));
        }

        /**
         * Text starting with "#" or "@" is sent out as a search broadcast. Any other link opens in
         * the in-app web view.
         */
        private TextLinkClickListener textLinkClickListener = new TextLinkClickListener() {
            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                linkClicked = true;
                //hashtags and mentions start a search, other links open in the web view
                if (!clickedString.startsWith("#") && !clickedString.startsWith("@")) {
                    context.startActivity(WebViewActivityNew.getIntent(context, clickedString, null, true));
                } else {
                    Intent intent = new Intent(SocialStreamActivity.BROADCAST_START_SEARCH);
                    intent.putExtra(SocialStreamFragment.EXTRA_SEARCH_TEXT, clickedString);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        };

        private View.OnClickListener mediaClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-size image from mediaBaseUrl, while the list shows the thumbnail
                // from mediaThumbBaseUrl.
                String url = mediaBaseUrl + feed.optString("media");
                context.startActivity(ImageViewActivity.getIntent(context, url, feed.optString("feed")));
            }
        };

        /**
         * The confirmation text depends on whether the post is already reported. When auto-hide on
         * report is enabled, a second part is added. Only the positive button goes on to doReport.
         */
        private View.OnClickListener reportClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                if (feed.has("rptd") && feed.optInt("rptd") == 1) {
                    message = context.getString(R.string.alert_report_remove_feed1);
                } else {
                    message = context.getString(R.string.alert_report_feed1);
                }
                if (CommonsDAO.isFeedAutoHideOnReport())
                    message += context.getString(R.string.alert_report_feed2);
                new AlertDialog.Builder(context)
                        .setTitle(R.string.alert_confirm_report)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doReport();
                            }
                        })
                        .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              /* DO NOTHING */
                            }
                        }).show();


            }
        };

        /**
         * Sends a Reply action with the post. Replies to replies never get here, because bindData
         * disables this view for them.
         */
        private View.OnClickListener replyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SocialStreamActivity.BROADCAST_FEED_ACTION);
                intent.putExtra(EXTRA_ACTION, Action.Reply);
                intent.putExtra(EXTRA_FEED, feed.toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        };

        /**
         * Changes the like state before the server answers. It flips "fav", picks the icon from
         * the old value (1 shows the plain icon, anything else shows the on icon), and disables
         * both buttons. FavoriteTask clears "fav_progress" when the server answers.
         */
        private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int fav = feed.optInt("fav");
                boolean liked = fav != 1;
                try {
                    feed.put("fav", liked ? 1 : 0);
                    feed.put("fav_progress", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                iv_favourite.setImageResource(fav == 1 ? R.drawable.social_like_icon :
                        R.drawable.social_like_icon_on);
                Animation pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.social_anim_pulse);
                iv_favourite.startAnimation(pulseAnimation);
                progress.setVisibility(View.VISIBLE);

                iv_favourite.setEnabled(false);
                imgReport.setEnabled(false);

                new FavoriteTask(context, feed, liked, tab).execute();
            }
        };
    }

    /**
     * Called from onBindViewHolder when the footer is bound and no load is under way.
     */
    interface OnLoadMoreListener {
        void onLoadMore();
    }
}
