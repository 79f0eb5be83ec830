/*
 * Runs the screen where a user writes a new social stream post, edits one, or replies to one, and
 * can also send the text to Facebook, Twitter or LinkedIn. onCreate reads the intent extras (feed
 * JSON, action, message, image path, share flags) and pre-fills the editor according to the
 * action. It shows only the share buttons whose network SocialSettings enables for the event. Each
 * share button's selected state is the switch that posting reads; setSocialSelected saves that
 * state per event, and onResume rebuilds it from login state and the saved preference. Done runs
 * doPost, which checks the text and starts PostFeedTask. PostFeedTask uploads any image, calls
 * SocialStreamAPI.manageFeed, and only on code 200 sends the text to the selected networks,
 * returns the action and feed to the caller, and finishes. The imagePath field is shared by the
 * photo chooser, the discard button, the edit-mode cache save and the posting tasks.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.flurry.android.FlurryAgent;
import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.messageboard.FacebookSocialFragment;
import com.ralnevel.android.eventedge.messageboard.SocialSettingActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.twitter.TwitterAPI;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import static com.ralnevel.android.eventedge.EventEdgeApplication.EVENT_ID;

/**
 * Acts as the single click listener for its buttons. It also receives picked photos from
 * ChoosePhotoFragment and login results from FacebookSocialFragment.
 */
public class SocialStreamPostActivity extends AppCompatActivity implements View.OnClickListener, ChoosePhotoFragment.OnPhotoChooseListener, FacebookSocialFragment.FacebookLoginCallback {
    /**
     * These three keys are the per-event preference names that getPreferenceName maps each
     * SocialType to. setSocialSelected writes them and onResume reads them, defaulting to false.
     */
    public static final String SHARE_VIA_FACEBOOK = "share_on_facebook";
    public static final String SHARE_VIA_TWITTER = "share_on_twitter";
    public static final String SHARE_VIA_LINKED_IN = "share_on_linkedin";

    /**
     * File name used when an edited post's existing media is already in the image cache and is
     * saved to storage so it can be uploaded again.
     */
    public static final String DEFAULT_SHARE_IMAGE_NAME = "default_share_image_name";
    private static final String host = "api.linkedin.com";
    private static final String shareUrl = "https://api.linkedin.com/v1/people/~/shares";
    /**
     * Request codes are matched in onActivityResult. Both the Twitter login and the settings
     * screen lead to Twitter being re-selected by login state.
     */
    private static final int REQ_TWITTER_CODE = 1001;
    private static final int REQ_SETTING = 1003;
    private int maxCharLimit = 280;
    private View mainContent;
    /**
     * Read from the extras. It picks the pre-fill branch in onCreate, the validation rule in
     * doPost, and the operation PostFeedTask sends to manageFeed.
     */
    private SocialStreamAdapter.Action action;
    private View btnDone;
    private View replyFeedContent;
    /**
     * Passed unchanged to SocialStreamAPI.manageFeed together with groupType. Both stay null when
     * the extras lack them.
     */
    private String rowId;
    private String groupType;
    /**
     * The post being edited or replied to. It stays null when the extra is missing or is not valid
     * JSON. After a successful edit its "feed" and "media" are overwritten and it is returned in
     * the result intent.
     */
    @Nullable
    private JSONObject feed;
    /**
     * Comes from the caller. When true, the share buttons are set up even if CommonsDAO reports no
     * sharing for the feature.
     */
    private boolean isSocialShare;
    /**
     * Set to true by any init*Sharing method that finds its network enabled. It decides whether
     * the social settings button is shown.
     */
    private boolean hasSocialSharing;
    private String message;
    /**
     * -1 means no Twitter reply id. Any other value makes postOnTwitter use the reply overload of
     * uploadTweet.
     */
    private long replyTo = -1;
    private ImageView btnDiscardImage;
    private ImageView btnSocialSetting;
    private ImageView btnFacebookShare;
    private ImageView btnTwitterShare;
    private ImageView btnLinkedInShare;
    private EditText editPost;
    private ImageView imageSocialSharePreview;
    private TextView txtCharleft;
    private String replyName;
    /**
     * When it is ComposeMessage, the result intent also carries the final editor text under
     * "message".
     */
    private Constants.Share shareType;
    /**
     * Set from the extras, by the photo chooser, or by the edit-mode cache save. It is cleared by
     * the discard button and by the LinkedIn share callbacks.
     */
    @Nullable
    private String imagePath; // path of the image to be posted

    /**
     * Created lazily by showProgressDialog and reused for later posts.
     */
    private ProgressDialog pd;
    /**
     * Defaults to 0 when the extra is absent, because Bundle.getInt returns 0 for a missing key.
     */
    private int featureId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the slide-in transition for opening. onPause sets the matching slide-out.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.activity_close_translate_up);
        super.onCreate(savedInstanceState);
        // Outside debug builds, FLAG_SECURE stops screenshots and display on non-secure screens
        // for this window.
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setTheme(R.style.AppBaseTheme);
        GraphicsUtil.setStatusBarColor(this, Color.GRAY);
        setContentView(R.layout.social_feed_post);
        CommonUtil.getHashKey(this);
        // Views must be bound before the extras are handled, because the Edit and New branches
        // below write into editPost and the preview image.
        findAllViews();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            featureId = bundle.getInt("extra_feature_id");
            if (bundle.containsKey(SocialStreamAdapter.EXTRA_FEED)) {
                try {
                    // A parse failure is only printed, so feed stays null.
                    feed = new JSONObject(bundle.getString(SocialStreamAdapter.EXTRA_FEED));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (bundle.containsKey("group_type")) {
                groupType = bundle.getString("group_type");
            }

            if (bundle.containsKey("row_id")) {
                rowId = bundle.getString("row_id");
            }

            if (bundle.containsKey("arg_message")) {
                this.message = bundle.getString("arg_message");
            }

            if (bundle.containsKey("arg_bitmap_path")) {
                this.imagePath = bundle.getString("arg_bitmap_path");
            }

            if (bundle.containsKey("extra_shareVisible")) {
                this.isSocialShare = bundle.getBoolean("extra_shareVisible");
            }

            if (bundle.containsKey("replyTo")) {
                replyTo = bundle.getLong("replyTo");
            }

            if (bundle.containsKey("sharetype")) {
                // Read from the intent rather than the bundle. Both come from the same extras.
                shareType = (Constants.Share) this.getIntent().getSerializableExtra("sharetype");
            }
        }

        // If no action extra is present, action is null and none of the three pre-fill branches
        // below runs.
        action = (SocialStreamAdapter.Action) bundle.getSerializable(SocialStreamAdapter.EXTRA_ACTION);
        // Preview edge length in pixels, used for the chooser's thumbnails and for decoding the
        // New-mode image.
        int size = (int) getResources().getDimension(R.dimen.social_share_preview_size);
        // The chooser scales picked photos to the upload size and a size-by-size preview, then
        // calls onImageSelect. The tag is how getChoosePhotoFragment finds it again.
        ChoosePhotoFragment choosePhotoFragment = ChoosePhotoFragment.getInstance(Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, size, size);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.socialChoosePhotoFragment, choosePhotoFragment, "ChoosePhotoFragment").commit();
        // Edit re-creates the editor text. A post with p_id above 0 gets the "@" name of
        // p_profile_id in front, so doPost can strip it again before saving.
        if (action == SocialStreamAdapter.Action.Edit) {
            String message = feed.optString("feed");
            if (feed.optInt("p_id") > 0) {
                String userName = ProfileDAO.getName(feed.optString("p_profile_id"));
                this.replyName = getReplyingName(userName);
                editPost.setText(replyName);
                editPost.append(" ");
            }

            editPost.append(message);
            // Volley's ImageLoader returns a container whose bitmap is set at once only on a cache
            // hit. In that case the image is saved and will be re-uploaded. Otherwise imagePath
            // stays null and PostFeedTask reuses the media name already in the feed.
            if (!TextUtils.isEmpty(feed.optString("media"))) {
                ImageLoader.ImageContainer image = EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.social_stream_media_path) + feed.optString("media"), imageSocialSharePreview, ContextCompat.getDrawable(this, R.drawable.speakerstandard));
                if (image != null && image.getBitmap() != null) {
                    imagePath = CommonUtil.saveImageInSdCard(image.getBitmap(), DEFAULT_SHARE_IMAGE_NAME);
                }

                // The discard button appears whenever the post has media, even if the bitmap is
                // still loading.
                btnDiscardImage.setVisibility(View.VISIBLE);
            }
        } else if (action == SocialStreamAdapter.Action.Reply) {
            this.replyFeedContent = findViewById(R.id.detailScrollView);
            replyFeedContent.setVisibility(View.VISIBLE);
            replyFeedContent.findViewById(R.id.bottomBar).setVisibility(View.GONE);
            setReplyingFeedContent();
        } else if (action == SocialStreamAdapter.Action.New) {
            editPost.setText(this.message);
            setPreviewBitmap(ScalingUtilities.decodeFromFile(imagePath, size, size, ScalingUtilities.ScalingLogic.CROP));
        }

        // Runs after the branches above, so default text is added only if the editor is still
        // empty.
        setDefaultFeedText();
        // The three networks are set up only when the feature allows sharing or the caller asked
        // for it. Otherwise every share button stays hidden and unselected.
        if (CommonsDAO.isHasSharing(this.featureId) || isSocialShare) {
            initFacebookSharing();
            initTwitterSharing();
            initLinkedInSharing();
        }

        btnSocialSetting.setVisibility(hasSocialSharing ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the reply card from feed using the same FeedHolder helpers as the list rows, so the
     * parent post looks as it does in the stream.
     */
    private void setReplyingFeedContent() {
        RoundedImageView profilePic = (RoundedImageView) replyFeedContent.findViewById(R.id.iv_userPic);
        CustomTextView txtTitle = (CustomTextView) replyFeedContent.findViewById(R.id.txtTitle);
        CustomTextView txtJob = (CustomTextView) replyFeedContent.findViewById(R.id.txtSubTitle1);
        TextView txtDate = (TextView) replyFeedContent.findViewById(R.id.txtDate);
        LinkEnabledTextView txtFeed = (LinkEnabledTextView) replyFeedContent.findViewById(R.id.txtDetail);
        ImageView media = (ImageView) replyFeedContent.findViewById(R.id.imgPhoto);
        CustomTextView txtCompany = (CustomTextView) replyFeedContent.findViewById(R.id.txtSubTitle2);

        // Feeds with the admin usr_id (SocialStreamAdapter.FeedHolder.ADMIN, 0) are shown as admin
        // posts, with the admin title and the launcher icon.
        boolean isAdminFeed = feed.optString("usr_id").equalsIgnoreCase(String.valueOf(SocialStreamAdapter.FeedHolder.ADMIN));
        profilePic.setDefaultImageResId(isAdminFeed ? R.drawable.app_launcher_flat : R.drawable.default_people);
        SocialStreamAdapter.FeedHolder.setProfilePicture(profilePic, isAdminFeed, feed);
        SocialStreamAdapter.FeedHolder.setJob(txtJob, feed);
        SocialStreamAdapter.FeedHolder.setCompany(txtCompany, feed);
        if (isAdminFeed) {
            txtTitle.setText(getString(R.string.ss_admin));
        } else {
            txtTitle.setText(feed.optString("usr_nm"));
        }

        // The feed's "ts" is in seconds and Calendar needs milliseconds, so a ts of 60 becomes
        // 60000.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(feed.optLong("ts") * 1000);
        txtDate.setText(DateUtil.getFeedTimeString(this, c.getTime(), DateUtil.getFeedDisplayDate()));
        SocialStreamAdapter.FeedHolder.setFeedText(txtFeed, feed);
        SocialStreamAdapter.FeedHolder.setFeedMedia(media, feed);
    }

    /**
     * A button that is turned off for the event is hidden and also unselected. Because
     * PostFeedTask reads isSelected, nothing is posted to that network. Only the icon is reset;
     * the saved preference is left as it is.
     */
    private void initLinkedInSharing() {
        boolean share = SocialSettings.getBoolean("ss_linkedin", EVENT_ID);
        if (share) {
            hasSocialSharing = true;
            btnLinkedInShare.setVisibility(View.VISIBLE);
        } else {
            btnLinkedInShare.setVisibility(View.GONE);
            updateShareIcon(SocialType.LinkedIn, false);
        }
    }

    private ChoosePhotoFragment getChoosePhotoFragment() {
        return (ChoosePhotoFragment) getSupportFragmentManager().findFragmentByTag("ChoosePhotoFragment");
    }

    /**
     * When Facebook is enabled, a FacebookSocialFragment tagged "fb_social" is added to handle
     * login and posting. Without it, the Facebook click and postOnFacebook find no fragment and do
     * nothing.
     */
    private void initFacebookSharing() {
        boolean shareOnFacebook = SocialSettings.getBoolean("ss_facebook", EVENT_ID);
        if (shareOnFacebook) {
            hasSocialSharing = true;
            FacebookSocialFragment fragment = new FacebookSocialFragment();
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.socialShareFacebook, fragment, "fb_social").commit();
            btnFacebookShare.setVisibility(View.VISIBLE);
        } else {
            btnFacebookShare.setVisibility(View.GONE);
            updateShareIcon(SocialType.Facebook, false);
        }
    }

    /**
     * Twitter needs no fragment. Login goes through TwitterAuthActivity when the button is tapped.
     */
    private void initTwitterSharing() {
        boolean shareOnTwitter = SocialSettings.getBoolean("ss_twitter", EVENT_ID);
        if (shareOnTwitter) {
            hasSocialSharing = true;
            btnTwitterShare.setVisibility(View.VISIBLE);
        } else {
            btnTwitterShare.setVisibility(View.GONE);
            updateShareIcon(SocialType.Twitter, false);
        }
    }

    /**
     * Binds views and listeners. All four social buttons start hidden, and onCreate's init methods
     * reveal the enabled ones.
     */
    private void findAllViews() {
        mainContent = findViewById(R.id.mainContent);
        findViewById(R.id.btnSocialShareCancel).setOnClickListener(this);
        findViewById(R.id.imageSocialSharePreview).setOnClickListener(this);
        btnDone = findViewById(R.id.btnSocialShareDone);
        btnDone.setOnClickListener(this);
        imageSocialSharePreview = (ImageView) findViewById(R.id.imageSocialSharePreview);
        editPost = (EditText) findViewById(R.id.et_msg);
        // A tap anywhere in the content area focuses the editor and opens the soft keyboard.
        // Failures are only printed.
        findViewById(R.id.contentArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    editPost.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editPost, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnDiscardImage = (ImageView) findViewById(R.id.imageCancel);
        btnSocialSetting = (ImageView) findViewById(R.id.btnSocialSetting);
        btnFacebookShare = (ImageView) findViewById(R.id.btnFacebookShare);
        btnTwitterShare = (ImageView) findViewById(R.id.btnTwitterShare);
        btnLinkedInShare = (ImageView) findViewById(R.id.btnLinkedIn);
        txtCharleft = ((TextView) findViewById(R.id.txt_charleft));

        // The counter is refreshed on every edit, including setText calls made in code.
        editPost.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                updateCharLeft(s.toString().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnSocialSetting.setVisibility(View.GONE);
        btnFacebookShare.setVisibility(View.GONE);
        btnTwitterShare.setVisibility(View.GONE);
        btnLinkedInShare.setVisibility(View.GONE);

        btnSocialSetting.setOnClickListener(this);
        btnFacebookShare.setOnClickListener(this);
        btnTwitterShare.setOnClickListener(this);
        btnLinkedInShare.setOnClickListener(this);
        btnDiscardImage.setOnClickListener(this);
    }

    private String getReplyingName(String userName) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(userName)) {
            String[] arr = userName.split(" ");
            if (arr.length > 0) {
                sb.append("@");
                sb.append(arr[0]);
                if (arr.length > 1) {
                    for (int i = 1; i < arr.length; i++) {
                        sb.append("_").append(arr[i]);
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Adds default text only to an empty editor. A reply gets the "@" name of the parent's usr_id,
     * and a new post gets the event's post term when feature 14 is present.
     */
    private void setDefaultFeedText() {
        String msg = editPost.getText().toString();
        if (TextUtils.isEmpty(msg)) {
            if (action == SocialStreamAdapter.Action.Reply) {
                String userName = ProfileDAO.getName(feed.optString("usr_id"));
                replyName = getReplyingName(userName);
                msg = replyName;
            } else if (action == SocialStreamAdapter.Action.New && CommonsDAO.hasFeature(14)) {

                msg = SocialSettings.getString(Constants.TWITTER_POST_TERM, EVENT_ID);
            }
            if (!TextUtils.isEmpty(msg)) {
                // The trailing space lets the user start typing a new word straight away.
                editPost.setText(msg + " ");
            }
        }

        editPost.requestFocus();
        // The filter returns the matched text unchanged, and the scheme is "", so a link's URL is
        // the tag itself, for example "#event" or "@ann".
        Linkify.TransformFilter tf = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match,
                                             String url) {
                return match.group();
            }
        };

        // Mentions and hashtags made of letters, digits, "_" and "-".
        Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
        Linkify.addLinks(editPost, mentionPattern, "", null, tf);
        Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");
        Linkify.addLinks(editPost, hashtagPattern, "", null, tf);
        // Puts the cursor after any pre-filled text and refreshes the counter for it.
        int len = editPost.getText().length();
        editPost.setSelection(len);
        updateCharLeft(len);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSocialShareCancel:
                finish();
                break;
            case R.id.btnSocialShareDone:
                doPost();
                break;
            // Facebook is toggled only when the user is logged in with publish permission.
            // Otherwise it is saved as unselected and a login starts, and onFacebookLogin selects
            // it on success.
            case R.id.btnFacebookShare:
                FacebookSocialFragment fragment = getFacebookSocialFragment();
                if (fragment != null) {
                    if (fragment.isLoggedIn() && fragment.hasPublishPermission()) {
                        setSocialSelected(SocialType.Facebook, !btnFacebookShare.isSelected());
                    } else {
                        setSocialSelected(SocialType.Facebook, false);
                        if (NetworkUtil.isOnline(this)) {
                            fragment.doLogin();
                        } else {
                            Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            // If the user is not logged in, the Twitter share is unselected and the login screen
            // opens for a result. onActivityResult then selects it if the login succeeded.
            case R.id.btnTwitterShare:
                if (TwitterAuthActivity.isLoggedIn()) {
                    setSocialSelected(SocialType.Twitter, !btnTwitterShare.isSelected());
                } else {
                    setSocialSelected(SocialType.Twitter, false);
                    if (NetworkUtil.isOnline(this)) {
                        Intent i = new Intent(this, TwitterAuthActivity.class);
                        startActivityForResult(i, REQ_TWITTER_CODE);
                    } else {
                        Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btnSocialSetting:
                Intent intent = new Intent(this, SocialSettingActivity.class);
                startActivityForResult(intent, REQ_SETTING);
                break;
            // First stores the inverse of the current LinkedIn state under "share_on_linkedin" in
            // SharedPreferenceUtil, which is separate from the per-event EventPreferenceUtil
            // store. Then it either logs in, with selection made on auth success, or toggles the
            // selection directly.
            case R.id.btnLinkedIn:
                try {
                    SharedPreferenceUtil.putValue("share_on_linkedin", !btnLinkedInShare.isSelected());
                    SharedPreferenceUtil.save();
                    if (!CommonUtil.isLinkedInLogin(EVENT_ID)) {
                        if (NetworkUtil.isOnline(this)) {
                            doLinkedInLogin();
                        } else {
                            Toast.makeText(this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        setSocialSelected(SocialType.LinkedIn, !btnLinkedInShare.isSelected());
                    }

                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            // Removes the image. For an edit, clearing feed "media" makes PostFeedTask send an
            // empty media name, and lets doPost's empty check treat the post as having no image.
            case R.id.imageCancel:
                if (action == SocialStreamAdapter.Action.Edit && feed != null) {
                    try {
                        //Passing empty string to remove image from feed object
                        feed.put("media", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                btnDiscardImage.setVisibility(View.GONE);
                imagePath = null;
                imageSocialSharePreview.setImageResource(R.drawable.social_share_choose_photo);
                break;
            // Opens the photo chooser. The picked photo comes back through onImageSelect.
            case R.id.imageSocialSharePreview:
                ChoosePhotoFragment choosePhotoFragment = getChoosePhotoFragment();
                if (choosePhotoFragment != null) {
                    choosePhotoFragment.chooseNewPhoto(this);
                }
                break;
        }
    }

    @Override
    public void onFacebookLogin(boolean success) {
        // Saves the login result and selects Facebook sharing only if the login succeeded.
        CommonUtil.saveIsFacebookLogin(success);
        setSocialSelected(SocialType.Facebook, success);
    }

    @Override
    public void onFacebookPostComplete(boolean success) {
    }

    /**
     * Maps each network to its preference key. The switch covers all three SocialType values, so
     * the result is never null for any of them.
     */
    private String getPreferenceName(SocialType socialType) {
        String preferenceName = null;
        switch (socialType) {
            case Facebook:
                preferenceName = SHARE_VIA_FACEBOOK;
                break;
            case Twitter:
                preferenceName = SHARE_VIA_TWITTER;
                break;
            case LinkedIn:
                preferenceName = SHARE_VIA_LINKED_IN;
                break;
        }
        return preferenceName;
    }

    /**
     * Saves the choice per event before updating the icon, so onResume can restore it later.
     */
    private void setSocialSelected(SocialType socialType, boolean isSelected) {
        EventPreferenceUtil.savePreference(getPreferenceName(socialType), isSelected, EVENT_ID);
        updateShareIcon(socialType, isSelected);
    }

    /**
     * The button's selected state is what PostFeedTask reads when deciding where to post. The icon
     * only mirrors it.
     */
    private void updateShareIcon(SocialType socialType, boolean on) {
        switch (socialType) {
            case Facebook:
                btnFacebookShare.setSelected(on);
                btnFacebookShare.setImageResource(on ? R.drawable.social_share_facebook_on : R.drawable.social_share_facebook);
                break;
            case Twitter:
                btnTwitterShare.setSelected(on);
                btnTwitterShare.setImageResource(on ? R.drawable.social_share_twitter_on : R.drawable.social_share_twitter);
                break;
            case LinkedIn:
                btnLinkedInShare.setSelected(on);
                btnLinkedInShare.setImageResource(on ? R.drawable.social_share_linked_in_on : R.drawable.social_share_linked_in);
                break;
        }
    }

    private void doPost() {
        // The trimmed text is both what gets posted and what is checked against maxCharLimit.
        String message = editPost.getText().toString().trim();
        int parentId = 0;

        // Removes the reply prefix only when the text still starts with it; the match is
        // case-sensitive. Pattern.quote makes the name match literally. For example, "@Ann_Lee
        // great talk" becomes "great talk".
        if (!TextUtils.isEmpty(this.replyName) && message.startsWith(replyName)) {
            message = message.replaceFirst(Pattern.quote(replyName), "").trim();
        }

        // A reply sends the parent's id. All other actions send 0.
        if (action == SocialStreamAdapter.Action.Reply) {
            parentId = feed.optInt("id");
        }

        // An edit may end up with no text if the post still has media in feed or a new image path.
        // Other actions need text or an image.
        if (action == SocialStreamAdapter.Action.Edit) {
            if (TextUtils.isEmpty(feed.optString("media")) && TextUtils.isEmpty(message) && TextUtils.isEmpty(imagePath)) {
                CommonUtil.showOKAlert(this, getString(R.string.empty_msg));
                return;
            }
        } else {
            if (TextUtils.isEmpty(message) && TextUtils.isEmpty(imagePath)) {
                CommonUtil.showOKAlert(this, getString(R.string.empty_msg));
                return;
            }
        }

        // If the text is too long, only an alert is shown and the editor stays open for changes.
        if (message.length() > maxCharLimit) {
            CommonUtil.showOKAlert(this, getString(R.string.err_msg_max_limit, maxCharLimit));
        } else {
            hideKeyBoard();
            // The task gets the current imagePath. Later changes to the field do not affect this
            // upload.
            new PostFeedTask(action, message, parentId, imagePath).execute();
        }
    }

    @Override
    public void onImageSelect(Bitmap preview, String savedPath) {
        this.imagePath = savedPath;
        setPreviewBitmap(preview);
    }

    /**
     * A null bitmap is ignored, so the placeholder and the hidden discard button stay as they
     * were.
     */
    private void setPreviewBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageSocialSharePreview.setImageBitmap(bitmap);
            imageSocialSharePreview.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));
            btnDiscardImage.setVisibility(View.VISIBLE);
            btnDiscardImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.photo_load));
        }
    }

    /**
     * Does nothing while the activity is finishing. The dialog cannot be cancelled, so it stays
     * until hideProgressDialog is called.
     */
    public void showProgressDialog(String msg) {
        if (!isFinishing()) {
            if (pd == null) {
                pd = new ProgressDialog(this);
                pd.setCanceledOnTouchOutside(false);
                pd.setCancelable(false);
            }

            pd.setMessage(msg);

            if (!pd.isShowing()) {
                pd.show();
            }
        }
    }

    public void hideProgressDialog() {
        if (pd != null) {
            pd.dismiss();
        }
    }

    private void showKeyBoard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Forces the soft keyboard to toggle for the editor's window. Failures are only
            // printed.
            inputMethodManager.toggleSoftInputFromWindow(editPost.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyBoard() {
        try {
            // Closes the keyboard before the post starts, so it is not left over the progress
            // dialog.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editPost.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FacebookSocialFragment getFacebookSocialFragment() {
        return (FacebookSocialFragment) getSupportFragmentManager().findFragmentByTag("fb_social");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each network is shown as selected only if its button is visible, the user is logged in,
        // and the saved per-event choice is true (default false). A login that ended while the
        // user was away therefore clears the selection.
        updateShareIcon(SocialType.Facebook, btnFacebookShare.getVisibility() == View.VISIBLE && CommonUtil.isFacebookLoggedIn() && EventPreferenceUtil.getBoolean(SHARE_VIA_FACEBOOK, EVENT_ID, false));
        updateShareIcon(SocialType.Twitter, btnTwitterShare.getVisibility() == View.VISIBLE && TwitterAuthActivity.isLoggedIn() && EventPreferenceUtil.getBoolean(SHARE_VIA_TWITTER, EVENT_ID, false));
        updateShareIcon(SocialType.LinkedIn, btnLinkedInShare.getVisibility() == View.VISIBLE && CommonUtil.isLinkedInLogin(EVENT_ID) && EventPreferenceUtil.getBoolean(SHARE_VIA_LINKED_IN, EVENT_ID, false));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the slide-out exit animation to match the one set in onCreate.
        overridePendingTransition(R.anim.activity_open_translate_bottom, R.anim.slide_out_to_bottom);
    }

    /**
     * Called from PostFeedTask.doInBackground after a successful save. It posts a photo when
     * imagePath decodes to a bitmap, and a plain status otherwise.
     */
    private void postOnFacebook(String feedText) {
        FacebookSocialFragment fragment = getFacebookSocialFragment();
        if (fragment != null) {
            FlurryAgent.logEvent("SSPostOnFacebook");
            AnalyticsUtil.logEvent("SSPostOnFacebook");
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(imagePath)) {
                bitmap = BitmapFactory.decodeFile(imagePath);
            }

            if (bitmap != null) {
                fragment.postPhoto(bitmap, feedText);
            } else {
                fragment.postStatusUpdate(feedText);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a finished Twitter login and a return from the settings screen re-select Twitter
        // according to the current login state.
        if (requestCode == REQ_TWITTER_CODE && resultCode == RESULT_OK) {
            setSocialSelected(SocialType.Twitter, TwitterAuthActivity.isLoggedIn());
        }
        if (resultCode == RESULT_OK && requestCode == REQ_SETTING) {
            setSocialSelected(SocialType.Twitter, TwitterAuthActivity.isLoggedIn());
        }

        // Every result is forwarded to the LinkedIn SDK, which needs it to finish the login
        // started in doLinkedInLogin and call its AuthListener.
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);

    }

    /**
     * Attaches the file at the activity's imagePath, if any. A replyTo of -1 sends a normal tweet;
     * any other value sends a reply to that id. Results and exceptions are only printed.
     */
    private void postOnTwitter(String feedText, final long replyTo) {
        FlurryAgent.logEvent("SSPostOnTwitter");
        AnalyticsUtil.logEvent("SSPostOnTwitter");
        File file = null;
        try {
            if (!TextUtils.isEmpty(imagePath)) {
                file = new File(imagePath);
            }

            if (replyTo != -1) {
                TwitterAPI.uploadTweet(TwitterAuthActivity.getTwitterSession(), feedText, file, replyTo, new Callback<Tweet>() {
                    @Override
                    public void success(Result<Tweet> result) {
                        System.out.println("Tweet sent");
                    }

                    @Override
                    public void failure(TwitterException e) {
                        System.out.println("Tweet posting fail");
                    }
                });
            } else {
                TwitterAPI.uploadTweet(TwitterAuthActivity.getTwitterSession(), feedText, file, new Callback<Tweet>() {
                    @Override
                    public void success(Result<Tweet> result) {
                        System.out.println("Tweet sent");
                    }

                    @Override
                    public void failure(TwitterException e) {
                        System.out.println("Tweet posting fail");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows characters left over the limit and turns red at 20 or fewer. For example, 265
     * characters gives "15/280" in red, and going over the limit shows a negative number.
     */
    private void updateCharLeft(int cnt) {
        int charLeft = maxCharLimit - cnt;
        txtCharleft.setText(String.format(Locale.getDefault(), "%d/%s", charLeft, maxCharLimit));
        if (charLeft <= 20) {
            txtCharleft.setTextColor(Color.RED);
        } else {
            txtCharleft.setTextColor(Color.GRAY);
        }
    }

    /**
     * Returns "" for a null bitmap. An empty string makes PostOnLinkedIn skip the image upload.
     */
    private String getPic(Bitmap bm) {
        String data = "";
        if (bm != null) {
            data = CommonUtil.getBitmapBase64(bm);
        }

        return data;
    }

    /**
     * Asks LinkedIn for basic profile, email address and share-write permission. The share POST in
     * PostOnLinkedIn needs the last of these.
     */
    public static Scope buildScope() {
        return Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS, Scope.W_SHARE);
    }

    private void doLinkedInLogin() {
        // The login flag and SDK session are cleared before each new login, so a failed attempt
        // leaves the user logged out.
        CommonUtil.saveIsLinkedInLogin(false, EVENT_ID);
        LISessionManager.getInstance(getApplicationContext()).clearSession();
        setLinkedInUpdateState();
        LISessionManager.getInstance(getApplicationContext()).init(SocialStreamPostActivity.this, buildScope(), new AuthListener() {
            @Override
            public void onAuthSuccess() {
                // Saves the new session as logged in, then selects LinkedIn and shows the toast
                // through a Handler bound to the current thread's looper.
                setLinkedInUpdateState();
                SharedPreferenceUtil.putValue("share_on_linkedin", true);
                SharedPreferenceUtil.save();
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        setSocialSelected(SocialType.LinkedIn, true);
                        Toast.makeText(getApplicationContext(), "Login Success ", Toast.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void onAuthError(LIAuthError error) {
                // On failure the stored flag and icon are reset. The per-event preference is not
                // touched, because setSocialSelected is not called.
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("LinkedIn: " + error.toString());
                        SharedPreferenceUtil.putValue("share_on_linkedin", false);
                        SharedPreferenceUtil.save();
                        setLinkedInUpdateState();
                        btnLinkedInShare.setSelected(false);
                        btnLinkedInShare.setImageResource(R.drawable.social_share_linked_in);
                        Toast.makeText(SocialStreamPostActivity.this, R.string.error_linked_login_falied, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, true);
    }

    /**
     * Builds a LinkedIn share and sends it. onPreExecute turns the image at imagePath into base64,
     * doInBackground uploads it and builds the share JSON, and onPostExecute POSTs that JSON to
     * shareUrl.
     */
    private class PostOnLinkedIn extends AsyncTask<String, Void, String> {
        String imgStr = "";
        String imageName = null;
        JSONObject jsonObject = new JSONObject();
        String deviceKey;
        private LinkedInAccessToken accessToken;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.deviceKey = EventPreferenceUtil.getPreference("device_key", EVENT_ID);
            // A missing path or a file that won't decode leaves imgStr empty, which results in a
            // text-only share.
            if (imagePath != null && !TextUtils.isEmpty(imagePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                if (bitmap != null) {
                    imgStr = getPic(bitmap);
                }
            }
        }

        @Override
        protected String doInBackground(String... messages) {
            String shareJson = null;
            try {
                if (!TextUtils.isEmpty(imgStr)) {
                    try {
                        // Upload failures are only printed. imageName then stays null, and the
                        // share has no content block.
                        imageName = AccountsAPI.imageUploadForLinkedIn(SocialStreamPostActivity.this, imgStr, EventEdgeApplication.PROFILE_ID, deviceKey);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The comment is added only when there is text, so a share with an image only has
                // no comment.
                if (!TextUtils.isEmpty(messages[0])) {
                    jsonObject.put("comment", messages[0]);
                }

                // The content block, with submitted-image-url set to the uploaded image name, is
                // added only when the upload returned a name.
                if (!TextUtils.isEmpty(imageName)) {
                    JSONObject contentObj = new JSONObject();
                    contentObj.put("title", "LinkedIn Share");
                    contentObj.put("description", "LinkedIn");
                    contentObj.put("submitted-image-url", imageName);
                    contentObj.put("submitted-url", "https://www.share-portal.example");//currently hard coded
                    jsonObject.put("content", contentObj);
                }
                // Every share is posted with visibility code "anyone".
                JSONObject visible = new JSONObject();
                visible.put("code", "anyone");
                jsonObject.put("visibility", visible);
                shareJson = jsonObject.toString();
                if (TextUtils.isEmpty(shareJson))
                    shareJson = null;
            } catch (Exception e) {
                e.printStackTrace();
                shareJson = null;
            }
            return shareJson;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null result means building the JSON failed, and only a toast is shown.
            if (result != null) {
                APIHelper apiHelper = APIHelper.getInstance(getApplicationContext());
                apiHelper.postRequest(getApplicationContext(), shareUrl, result, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse apiResponse) {
                        System.out.println("Share POST RESPONSE sucessfully>>>>>>>>>>>>>" + apiResponse.getResponseDataAsJson());
                        // Both callbacks clear imagePath. The error callback also closes the
                        // activity.
                        imagePath = null;
                    }

                    @Override
                    public void onApiError(LIApiError liApiError) {
                        System.out.println("Share POST RESPONSE unsucessfully");
                        imagePath = null;
                        finish();
                    }
                });
            } else {
                Toast.makeText(SocialStreamPostActivity.this, "Linkedin Sharing Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the SDK session's validity into the stored LinkedIn login flag, which isLinkedInLogin
     * checks in onClick and onResume.
     */
    private void setLinkedInUpdateState() {

        LISessionManager sessionManager = LISessionManager.getInstance(getApplicationContext());
        LISession session = sessionManager.getSession();
        boolean accessTokenValid = session.isValid();
        if (accessTokenValid) {
            CommonUtil.saveIsLinkedInLogin(true, EVENT_ID);
            System.out.println("Access TOKEN FIND SUCCESS");
        } else {
            CommonUtil.saveIsLinkedInLogin(false, EVENT_ID);
            System.out.println("Access TOKEN NOT FIND FOR LINKEDIN");
        }
    }

    /**
     * The three networks a post can be shared to. getPreferenceName and updateShareIcon switch on
     * each of them.
     */
    private enum SocialType {
        Facebook,
        Twitter,
        LinkedIn
    }

    /**
     * Saves a feed on the server, then shares it. Its fields hold the values doPost passed in,
     * plus share choices read just before the background work starts.
     */
    private class PostFeedTask extends com.android.volley.misc.AsyncTask<Void, Void, Integer> {

        private SocialStreamAdapter.Action action;
        private String feedText;
        private int parentId;
        @Nullable
        private String imgPath;
        private JSONObject response;
        private boolean postOnFacebook;
        private boolean postOnTwitter;
        private boolean postOnLinkedIn;

        PostFeedTask(SocialStreamAdapter.Action action, String feedText, int parentId, @Nullable String imgPath) {

            this.action = action;
            this.feedText = feedText;
            this.parentId = parentId;
            this.imgPath = imgPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.msg_loading_while_posting));
            // The button states are read when the task starts, so later taps do not change where
            // this post goes.
            postOnFacebook = btnFacebookShare.isSelected();
            postOnTwitter = btnTwitterShare.isSelected();
            postOnLinkedIn = btnLinkedInShare.isSelected();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String uploadedImageName = null;
            int feedId = 0;
            // Edit and Delete act on the existing post's id. New and Reply send 0.
            if (action == SocialStreamAdapter.Action.Edit || action == SocialStreamAdapter.Action.Delete) {
                feedId = feed.optInt("id");
            }

            // With an image path, the image is uploaded first. A non-200 code returns at once, so
            // the feed is not saved and the error response is shown. If base64 encoding gives
            // nothing, the post goes ahead with no media name.
            if (!TextUtils.isEmpty(imgPath)) {
                String image = CommonUtil.getBitmapInBase64(imgPath);
                if (!TextUtils.isEmpty(image)) {
                    response = SocialStreamAPI.uploadMedia(image, parentId);
                    int status = response.optInt("code");

                    if (status != 200) {
                        return status;
                    } else {
                        uploadedImageName = response.optString("name");
                    }
                }
            } else {
                // An edit with no new image keeps the feed's current media name. That name is ""
                // if the discard button was used.
                if (action == SocialStreamAdapter.Action.Edit) {
                    uploadedImageName = feed.optString("media");
                }
            }

            response = SocialStreamAPI.manageFeed(action, feedText, feedId, parentId, uploadedImageName, rowId, groupType);
            int status = response.optInt("code");

            // External shares and the local feed update happen only after the server accepts the
            // post.
            if (status == 200) {
                if (action == SocialStreamAdapter.Action.Edit) {
                    try {
                        // Keeps the local copy in step with the server, so the caller gets the
                        // edited text and media name in the result.
                        feed.put("feed", feedText);
                        feed.put("media", uploadedImageName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (postOnFacebook) {
                    postOnFacebook(feedText);
                }

                if (postOnTwitter) {
                    postOnTwitter(feedText, replyTo);
                }

                if (postOnLinkedIn) {
                    // LinkedIn sharing runs as its own task, so its outcome does not affect the
                    // status returned here.
                    new PostOnLinkedIn().execute(feedText);
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hideProgressDialog();
            // On success the caller gets RESULT_OK with the action and, when present, the updated
            // feed JSON.
            if (result == 200) {
                CommonUtil.showToast(SocialStreamPostActivity.this, getString(R.string.msg_feed_posted));
                Intent data = new Intent();
                data.putExtra(SocialStreamAdapter.EXTRA_ACTION, action);
                if (feed != null) {
                    data.putExtra(SocialStreamAdapter.EXTRA_FEED, feed.toString());
                }
                if (shareType == Constants.Share.ComposeMessage) {
                    data.putExtra("message", editPost.getText().toString().trim());
                }
                setResult(RESULT_OK, data);
                // Bonus points: 1 for a text post and 3 when an image path was posted. An edit
                // that keeps its old image counts as 1, unless onCreate saved it from the cache.
                CroutonUtil.consumeBonusPoints(SocialStreamPostActivity.this, TextUtils.isEmpty(imgPath) ? 1 : 3, feedText, CroutonUtil.RuleMatch.Contains, true);
                finish();
            } else {
                // Shows the error from the last response, which comes from either the media upload
                // or manageFeed, and keeps the screen open.
                ErrorsDAO.showSnackbarError(SocialStreamPostActivity.this, mainContent, response);
            }
        }
    }

    /**
     * Wraps the caller's bundle as extras. onCreate reads its keys, such as the feed, action,
     * message and image path.
     */
    public static Intent getSocialShareIntent(Context context, Bundle bundle) {
        Intent intent = new Intent(context, SocialStreamPostActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
}
