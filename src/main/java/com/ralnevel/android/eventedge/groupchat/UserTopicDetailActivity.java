/*
 * Runs a group chat topic screen that shows a SocialStreamFragment feed, a comment box, a search
 * box and a ChoosePhotoFragment for attaching one image. Pressing send validates the text and
 * starts AddFeedTask, which uploads the chosen image first if there is one, then posts the feed
 * entry and broadcasts a refresh to the stream fragment. Search typing is debounced with a Timer
 * and forwarded to the fragment as a local broadcast. While the activity is resumed, Edit feed
 * actions open SocialStreamPostActivity for a result, and that result is rebroadcast to refresh
 * the stream. The shared imagePath field links photo selection, cancel and posting.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamActivity;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamFragment;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.ErrorView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UserTopicDetailActivity extends BaseActivity implements CustomSearchView.SearchViewListener, View.OnClickListener, ChoosePhotoFragment.OnPhotoChooseListener {
    /**
     * Request code for SocialStreamPostActivity, started from feedActionReceiver; onActivityResult
     * matches it to forward the returned extras.
     */
    private static final int REQUEST_POST_DIALOG = 1002;
    /**
     * Request code for AddUserGroupActivity; a RESULT_OK reply ends this screen with RESULT_OK as
     * well.
     */
    private int REQ_EDIT_GROUP = 101;
    /**
     * Root of the inflated topic layout; findAllViews looks up children in it, and setErrorView
     * empties it.
     */
    private View view;
    private CustomSearchView searchView;
    private String groupType;
    private String rowId;
    private ImageView btnGo;
    private CustomEditText edtMessage;
    protected ProgressDialog pd;
    /**
     * Maximum length of the trimmed chat message; for example, a 281-character message is rejected
     * with a toast and is not posted.
     */
    protected static final int MAX = 280;
    /**
     * Pending search debounce timer; each search change cancels it and schedules a fresh one.
     */
    private Timer timer;
    /**
     * Preview size in pixels, read from a dimension resource in findAllViews and passed to
     * ChoosePhotoFragment as its preview width and height.
     */
    private int size;

    private String title;

    private ImageView imageSocialSharePreview;
    /**
     * Path of the attached image; null or empty means the post is text only. onImageSelect sets
     * it, and both cancel and a successful post clear it.
     */
    private String imagePath;

    private ImageView imgCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean isMyGroupChat = false;

        // Extras are read only when group_type is present; otherwise rowId, groupType and title
        // stay null and the add-user button stays hidden.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("group_type")) {
            rowId = bundle.getString("row_id");
            groupType = bundle.getString("group_type");
            title = bundle.getString("row_title");
            isMyGroupChat = bundle.getBoolean("visibility");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("arg_bitmap_path")) {
            imagePath = savedInstanceState.getString("arg_bitmap_path");
            Bitmap bitmap = ScalingUtilities.decodeFromFile(imagePath, size, size, ScalingUtilities.ScalingLogic.CROP);
            setPreviewBitmap(bitmap);
        }

        // Inflated into the base activity's middle container; findAllViews depends on this view
        // existing, so it must run afterwards.
        view = inflater.inflate(R.layout.topic_detail_list, getMiddleContent());
        // Only a chat opened with the visibility extra set to true gets the add-user action
        // button.
        if (isMyGroupChat) {
            setRightActionBtn1Resource(R.attr.add_user_group, false, true);
        }

        setBackButton();

        setModuleName(title);
        HashMap<String, String> map = new HashMap<String, String>();
        // String.valueOf on a null rowId yields the text "null", so the event is still logged.
        map.put("group_id", String.valueOf(rowId));
        AnalyticsUtil.logEvent("UserChatDetail", map);
        FlurryAgent.logEvent("UserChatDetail", map);

        findAllViews();

    }

    private void findAllViews() {
        btnGo = (ImageView) view.findViewById(R.id.btnGo);
        btnGo.setOnClickListener(this);

        edtMessage = (CustomEditText) view.findViewById(R.id.editComment);
        edtMessage.setHint(R.string.hint_write_comment);

        imgCancel = (ImageView) findViewById(R.id.imageCancel);
        imageSocialSharePreview = (ImageView) findViewById(R.id.imageSocialSharePreview);

        searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
        searchView.setHint(getString(R.string.search_hint));
        searchView.setSortEnable(false);
        searchView.setSearchListener(this);

        imgCancel.setOnClickListener(this);
        imageSocialSharePreview.setOnClickListener(this);

        // Must be computed before ChoosePhotoFragment.getInstance below, which takes size as its
        // preview dimensions.
        size = getResources().getDimensionPixelSize(R.dimen.user_chat_image_preview_size);
        // Every callback is empty, so typing has no live effect; length is checked only when send
        // is pressed.
        edtMessage.addTextChangedListener(new TextWatcher() {

                                              @Override
                                              public void onTextChanged(final CharSequence s, int start, int before, int count) {
                                              }

                                              @Override
                                              public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                              }


                                              public void afterTextChanged(Editable s) {

                                              }
                                          }

        );


        // This transaction is opened first but committed last, after the separate photo-fragment
        // transaction below.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ChoosePhotoFragment choosePhotoFragment = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, size, size);
        FragmentManager fm = getSupportFragmentManager();
        // The tag is what getChoosePhotoFragment uses to find this fragment again when the preview
        // is tapped.
        fm.beginTransaction().replace(R.id.socialChoosePhotoFragment, choosePhotoFragment, "ChoosePhotoFragment").commit();

        // The stream fragment gets the same extras this activity received, including row_id and
        // group_type, and starts on the All tab.
        ft.add(R.id.topic_content, SocialStreamFragment.newInstance(getIntent().getExtras(), SocialStreamFragment.SocialTab.All)).commit();
    }

    @Override
    public void onClick(View clickedView) {
        super.onClick(clickedView);
        switch (clickedView.getId()) {
            case R.id.btnGo:
                // Trimming makes a whitespace-only message count as empty.
                final String chatMessage = edtMessage.getText().toString().trim();
                hideKeyBoard(edtMessage.getWindowToken());

                // A post needs text or an image: an image with empty text passes, but no text and
                // no image shows a field error and stops here.
                if (TextUtils.isEmpty(chatMessage) && TextUtils.isEmpty(imagePath)) {
                    edtMessage.setError(getString(R.string.error_enter_comment));
                    edtMessage.requestFocus();
                    break;
                } else if (chatMessage.length() > MAX) {
                    Toast.makeText(this, getString(R.string.groupchat_max_char_limit, MAX), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (edtMessage.getError() != null) {
                    edtMessage.setError(null);
                }
                // Posting happens only when feature 39 or 46 is enabled; otherwise the click just
                // validates and clears the error.
                if ((CommonsDAO.hasFeature(39) || CommonsDAO.hasFeature(46))) {
                    AddFeedTask addFeedTask = new AddFeedTask();
                    addFeedTask.execute(chatMessage);
                }

                break;
            // Drops the attached image and restores the placeholder, so the next post is text
            // only.
            case R.id.imageCancel:
                imgCancel.setVisibility(View.GONE);
                imagePath = null;

                imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
                btnGo.setEnabled(true);

                break;
            case R.id.imageSocialSharePreview:
                // Photo picking is delegated to the fragment, which reports back through
                // onImageSelect.
                ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
                if (choosePhotoFragment != null)
                    choosePhotoFragment.chooseNewPhoto(this);
                break;
        }
    }

    private ChoosePhotoFragment getChoosePhotoFragment() {
        return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
    }

    /**
     * Posts one message in the background; the send button is disabled from onPreExecute until
     * onPostExecute, which blocks double submission.
     */
    private class AddFeedTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Stays 0 in this class and is passed unchanged to both uploadMedia and manageFeed.
         */
        private int parentId = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.msg_loading_while_posting);
            btnGo.setEnabled(false);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            String image;
            String mediaName = null;
            // The image is sent as Base64 first, and its server name is used only on a 200 code;
            // if encoding or upload fails, the text is still posted with a null media name.
            if (!TextUtils.isEmpty(imagePath)) {
                image = CommonUtil.getBitmapInBase64(imagePath);
                if (!TextUtils.isEmpty(image)) {
                    JSONObject response = SocialStreamAPI.uploadMedia(image, parentId);
                    if (response != null && response.optInt("code") == 200) {
                        mediaName = response.optString("name");
                    }
                }
            }

            // args[0] is the trimmed message and may be empty when only an image is attached.
            return SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, args[0], parentId, mediaName, rowId, groupType);
        }

        @Override
        protected void onPostExecute(final JSONObject respJSON) {
            super.onPostExecute(respJSON);
            btnGo.setEnabled(true);
            stopProgressDialog();
            // On a 200 code, the composer, attached image and search text are reset, and the
            // stream is told to refresh for a new post.
            if (respJSON.optInt("code") == 200) {
                btnGo.setEnabled(true);
                edtMessage.setText("");
                imagePath = null;
                imgCancel.setVisibility(View.GONE);
                imageSocialSharePreview.setImageResource(R.drawable.ic_action_photo_camera);
                searchView.setText("");
                Intent intent = new Intent(SocialStreamFragment.BROADCAST_REFRESH_ACTION);
                // Tells the receiver that this refresh is for a new post
                intent.putExtra(SocialStreamAdapter.EXTRA_ACTION, SocialStreamAdapter.Action.New);
                LocalBroadcastManager.getInstance(UserTopicDetailActivity.this).sendBroadcast(intent);
            } else {
                // Any other code is shown as a snackbar error over the middle content, and the
                // typed text is kept so the user can retry.
                ErrorsDAO.showSnackbarError(UserTopicDetailActivity.this, getMiddleContent(), respJSON);
            }
        }
    }

    /**
     * A null bitmap leaves the current preview and cancel button as they are.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageSocialSharePreview.setImageBitmap(bitmap);
            imageSocialSharePreview.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));
            imgCancel.setVisibility(View.VISIBLE);
            imgCancel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));
        }
    }

    @Override
    public void onRightActionButton1Click() {
        // Passes the group id and title so members can be managed; the result is handled in
        // onActivityResult.
        Intent intent = new Intent(this, AddUserGroupActivity.class);
        intent.putExtra(AddUserGroupActivity.GROUPID, String.valueOf(rowId));
        intent.putExtra(AddUserGroupActivity.GROUP_NAME, title);
        startActivityForResult(intent, REQ_EDIT_GROUP);
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    /**
     * Replaces the whole inflated layout with an ErrorView, which removes the feed and the
     * composer.
     */
    public void setErrorView() {
        if (view != null) {
            ViewGroup group = (ViewGroup) view;
            group.removeAllViews();
            ErrorView errorView = new ErrorView(this);
            group.addView(errorView);
        }
    }

    @Override
    public void onSearch(CharSequence query, int sortingPosition) {
        // Debounces search by 800 ms: typing "abc" quickly sends only one broadcast for "abc", 800
        // ms after the last change.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new SearchTask(query.toString()), 800);
    }

    @Override
    public void onSearchClear() {
        // Only clears focus; clearing the query itself comes through onSearch.
        searchView.getSearchBox().clearFocus();
    }

    @Override
    public void onRightActionButton2Click() {
    }

    @Override
    public void onSort(AdapterView<?> parent, View itemView, int position, long id) {
    }

    public String getSearchViewText() {
        return searchView.getText();
    }

    @Override
    public void onBackPressed() {
        // Back first clears a non-empty search and only leaves the screen when the search is
        // already empty.
        if (!TextUtils.isEmpty(getSearchViewText())) {
            searchView.setText("");
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Runs on the Timer's background thread, not the UI thread.
     */
    private class SearchTask extends TimerTask {
        private final String search;

        SearchTask(String search) {
            this.search = search;
        }

        @Override
        public void run() {
            Intent intent = new Intent(SocialStreamFragment.BROADCAST_SEARCH);
            intent.putExtra(SocialStreamFragment.EXTRA_SEARCH_TEXT, search);
            // Uses the application context because this task may run after the activity is gone.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }



    public void showProgressDialog(int msgId) {
        showProgressDialog(getString(msgId));
    }

    @Override
    public void showProgressDialog(final String msg) {
        // Posting to the UI thread lets callers on any thread use this, and a single dialog
        // instance is reused across calls.
        if (!isFinishing()) { // Display progress dialog over Main Thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (pd == null) {
                        pd = new ProgressDialog(UserTopicDetailActivity.this);
                    }
                    pd.setCanceledOnTouchOutside(false);
                    pd.setMessage(msg);
                    if (!pd.isShowing()) {
                        pd.show();
                    }
                }
            });
        }
    }

    @Override
    public void onImageSelect(Bitmap preview, String path) {
        // Stores the chosen file path for AddFeedTask, which encodes it when the post is sent.
        imagePath = path;
        setPreviewBitmap(preview);
    }

    @Override
    public void stopProgressDialog() {
        // Dismisses the dialog but keeps the instance so showProgressDialog can reuse it.
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful group edit closes this chat and passes RESULT_OK back to the caller.
        if (REQ_EDIT_GROUP == requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == REQUEST_POST_DIALOG && resultCode == RESULT_OK) {
            handleFeedPostIntents(data.getExtras());
        }

    }

    /**
     * Rebroadcasts the returned extras as a stream refresh only for New, Reply or Edit actions,
     * posted through the handler.
     */
    private void handleFeedPostIntents(final Bundle bundle) {
        if (bundle != null) {
            if (bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION) == SocialStreamAdapter.Action.New
                    || bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION) == SocialStreamAdapter.Action.Reply
                    || bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION) == SocialStreamAdapter.Action.Edit) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(SocialStreamFragment.BROADCAST_REFRESH_ACTION);
                        intent.putExtras(bundle);
                        LocalBroadcastManager.getInstance(UserTopicDetailActivity.this).sendBroadcast(intent);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so feed actions are handled only
        // while the screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter(SocialStreamActivity.BROADCAST_FEED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(feedActionReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedActionReceiver);
    }

    private BroadcastReceiver feedActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                SocialStreamAdapter.Action action = (SocialStreamAdapter.Action) bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION);
                // Tags the extras with feature id 46 before forwarding them. Only Edit is acted
                // on, by opening the post screen with this group's type and row id.
                bundle.putInt("extra_feature_id", 46);
                if (action != null) {
                    switch (action) {
                        case Edit:
                            Intent statusIntent = new Intent(UserTopicDetailActivity.this, SocialStreamPostActivity.class);
                            statusIntent.putExtra("group_type", groupType);
                            statusIntent.putExtra("row_id", rowId);
                            statusIntent.putExtras(bundle);
                            startActivityForResult(statusIntent, REQUEST_POST_DIALOG);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

}
