/*
 * Runs the social accounts settings screen, with rows for Twitter, LinkedIn and Facebook, each
 * shown only when that network's per-event flag from SocialSettings is true. Each row's label is
 * coloured and worded by connection state through setLayoutColor. Tapping a connected row opens a
 * confirmation dialog whose request code routes onPositiveButtonClicked to the matching logout.
 * Tapping a disconnected row starts a login when online: Twitter through TwitterAuthActivity for a
 * result, LinkedIn through LISessionManager, and Facebook through an embedded fragment that
 * reports back via onFacebookLogin. onActivityResult passes every result on to LISessionManager so
 * its login flow can finish.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.linkedin.platform.LISession;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.twitter.TwitterAuthActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;

public class SocialSettingActivity extends BaseActivity implements ISimpleDialogListener, FacebookSocialFragment.FacebookLoginCallback {

    /**
     * Assigned only when the matching row is enabled, so they stay null for hidden rows.
     */
    private LinearLayout lytTwitter, lytLinkedIn, lytFacebook;

    private CustomTextView lbltwitterConnected, lblLinkedInConnected, lblFacebookConnected;

    /**
     * Hex strings parsed by GraphicsUtil.parseColor on each setLayoutColor call; the first marks
     * "connect", the second "connected".
     */
    public static String CONNECT_BACK_COLOR = "#e0e0e0";
    public static String CONNECTED_BACK_COLOR = "#81c784";

    /**
     * Request codes for the logout confirmation dialogs; SimpleDialogFragment hands them back to
     * onPositiveButtonClicked.
     */
    private static final int REQUEST_LINKED_IN = 1, REQUEST_FACEBOOK = 2, REQUEST_TWITTER = 3;

    /**
     * Created once in setFacebookLayout; the click handler and getFacebookSocialFragment look it
     * up by the "fb_social" tag instead.
     */
    private FacebookSocialFragment facebookSocialFragment;

    private View view;


    private int REQ_FLICKR_CODE = 11;
    /**
     * Request code for launching TwitterAuthActivity, checked in onActivityResult; it is separate
     * from REQUEST_TWITTER, which only identifies the logout dialog.
     */
    private int REQ_TWITTER_CODE = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackButton();
        setHomeButton();
        setModuleName(getString(R.string.social_setting));
        init();
    }

    private void init() {
        // Because a non-null root is passed, inflate attaches the layout to getMiddleContent() and
        // returns that container, so view is the container and later findViewById calls search all
        // of it.
        view =  LayoutInflater.from(SocialSettingActivity.this).inflate(R.layout.social_setting, getMiddleContent());

        setTwitterLayout();
        setLinkedIn();
        setFacebookLayout();
    }

    private void setLinkedIn(){
        // With the flag off, the row is hidden and no listener or label field is set up for it.
        if(!SocialSettings.getBoolean("ss_linkedin", EventEdgeApplication.EVENT_ID)){
            view.findViewById(R.id.lytLinkedIn).setVisibility(View.GONE);
        }
        else {
            lytLinkedIn = (LinearLayout) view.findViewById(R.id.lytLinkedIn);
            lblLinkedInConnected = (CustomTextView) lytLinkedIn.findViewById(R.id.lblLinkedInConnected);
            // Initial state is drawn without animation; only later state changes animate.
            setLayoutColor(lblLinkedInConnected, CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID), false);

            lytLinkedIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login state is read at click time rather than cached, so a logout done
                    // earlier on this screen is reflected.
                    if (CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID)) {
                        SimpleDialogFragment.createBuilder(SocialSettingActivity.this, getSupportFragmentManager())
                                .setTitle(R.string.social_setting_lbl_linkedin)
                                .setMessage(R.string.alert_message_logout)
                                .setPositiveButtonText(R.string.alert_btn_ok)
                                .setNegativeButtonText(R.string.alert_btn_cancel)
                                .setRequestCode(REQUEST_LINKED_IN)
                                .show();
                    } else {
                        // Only login needs the network check; the logout confirmation is offered
                        // offline too.
                        if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
                            doLinkedInLogin();
                        } else {
                            Toast.makeText(SocialSettingActivity.this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    private void setTwitterLayout(){
        if(!SocialSettings.getBoolean("ss_twitter", EventEdgeApplication.EVENT_ID)){
            view.findViewById(R.id.lytTwitter).setVisibility(View.GONE);
        }
        else {
            lytTwitter = (LinearLayout) view.findViewById(R.id.lytTwitter);
            lbltwitterConnected = (CustomTextView) lytTwitter.findViewById(R.id.lbltwitterConnected);
            // Twitter state comes from TwitterAuthActivity rather than CommonUtil, unlike the
            // other two rows.
            setLayoutColor(lbltwitterConnected, TwitterAuthActivity.isLoggedIn(),false);

            lytTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TwitterAuthActivity.isLoggedIn()) {
                        if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
                            Intent i = new Intent(SocialSettingActivity.this, TwitterAuthActivity.class);
                            // The outcome is handled in onActivityResult, which recolours this row
                            // only when the result is RESULT_OK.
                            startActivityForResult(i, REQ_TWITTER_CODE);
                        } else {
                            Toast.makeText(SocialSettingActivity.this, R.string.err_msg_no_internet, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        SimpleDialogFragment.createBuilder(SocialSettingActivity.this, getSupportFragmentManager())
                                .setTitle(R.string.social_setting_lbl_twitter)
                                .setMessage(R.string.alert_message_logout)
                                .setPositiveButtonText(R.string.alert_btn_ok)
                                .setNegativeButtonText(R.string.alert_btn_cancel)
                                .setRequestCode(REQUEST_TWITTER)
                                .show();

                    }
                }
            });
        }
    }

    private void setFacebookLayout(){
        if(!SocialSettings.getBoolean("ss_facebook", EventEdgeApplication.EVENT_ID)){
            view.findViewById(R.id.lytFacebook).setVisibility(View.GONE);
        }
        else {
            lytFacebook = (LinearLayout) view.findViewById(R.id.lytFacebook);
            lblFacebookConnected = (CustomTextView) lytFacebook.findViewById(R.id.lblFacebookConnected);
            setLayoutColor(lblFacebookConnected,CommonUtil.isFacebookLoggedIn(),false);

            // The null check keeps this activity instance from adding the fragment twice; commit
            // runs asynchronously, and the tag lookup in the click handler finds the fragment once
            // the transaction has executed.
            if (facebookSocialFragment == null) {
                facebookSocialFragment = new FacebookSocialFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.facebookFragmentcontainer, facebookSocialFragment,
                        "fb_social").commit();
            }
            lytFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonUtil.isFacebookLoggedIn()) {
                        SimpleDialogFragment.createBuilder(SocialSettingActivity.this, getSupportFragmentManager())
                                .setTitle(R.string.social_setting_lbl_facebook)
                                .setMessage(R.string.alert_message_logout)
                                .setPositiveButtonText(R.string.alert_btn_ok)
                                .setNegativeButtonText(R.string.alert_btn_cancel)
                                .setRequestCode(REQUEST_FACEBOOK)
                                .show();

                    } else {
                        if (NetworkUtil.isOnline(SocialSettingActivity.this)) {
                            ((FacebookSocialFragment) getSupportFragmentManager().findFragmentByTag("fb_social")).doLogin();
                        } else {
                            showMessage(SocialSettingActivity.this, R.string.err_msg_no_internet);
                        }
                    }
                }
            });

        }
    }

    /**
     * The view parameter shadows the field of the same name. For example, isConnected false gives
     * the CONNECT_BACK_COLOR background with the connect label, and true gives
     * CONNECTED_BACK_COLOR with the connected label; isAnimate true then plays the scale_up
     * animation on the label.
     */
    private void setLayoutColor(CustomTextView view, boolean isConnected, boolean isAnimate) {
        if (!isConnected) {
            view.setBackgroundColor(GraphicsUtil.parseColor(CONNECT_BACK_COLOR));
            view.setText(getString(R.string.social_setting_lbl_connect));
        } else {
            view.setBackgroundColor(GraphicsUtil.parseColor(CONNECTED_BACK_COLOR));
            view.setText(getString(R.string.social_setting_lbl_connected));
        }
        if (isAnimate) {
            Animation animation = AnimationUtils.loadAnimation(SocialSettingActivity.this, R.anim.scale_up);
            view.startAnimation(animation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled Twitter login leaves the label unchanged; no other request code is handled
        // here.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_TWITTER_CODE) {
                setLayoutColor(lbltwitterConnected, TwitterAuthActivity.isLoggedIn(), true);
            }
        }
        // Forwarded for every request code and result so the LinkedIn SDK can complete the auth
        // flow begun in doLinkedInLogin.
        LISessionManager.getInstance(getApplicationContext()).onActivityResult(SocialSettingActivity.this, requestCode, resultCode, data);
    }

    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onNegativeButtonClicked(int i) {

    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (requestCode == REQUEST_LINKED_IN) {
            CommonUtil.saveIsLinkedInLogin(false, EventEdgeApplication.EVENT_ID);
            setLayoutColor(lblLinkedInConnected, CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID), true);
        }  else if (requestCode == REQUEST_FACEBOOK) {
            getFacebookSocialFragment().doLogOut();
            setLayoutColor(lblFacebookConnected, CommonUtil.isFacebookLoggedIn(), true);
        }  else if (requestCode == REQUEST_TWITTER) {
            // Marks this activity's result as RESULT_OK for whichever screen started it, before
            // the Twitter logout.
            setResult(RESULT_OK);
            TwitterAuthActivity.logoutTwitter(this);
            setLayoutColor(lbltwitterConnected, TwitterAuthActivity.isLoggedIn(), true);
        }
    }

    @Override
    public void onNeutralButtonClicked(int i) {

    }

    /**
     * Returns null if the "fb_social" fragment has not been added yet.
     */
    private FacebookSocialFragment getFacebookSocialFragment() {
        return (FacebookSocialFragment) getSupportFragmentManager().findFragmentByTag("fb_social");
    }


    @Override
    public void onFacebookLogin(boolean isSucces) {
        // The label is redrawn from CommonUtil.isFacebookLoggedIn(), read back after saving,
        // rather than from isSucces directly.
        CommonUtil.saveIsFacebookLogin(isSucces);
        setLayoutColor(lblFacebookConnected, CommonUtil.isFacebookLoggedIn(), true);
    }

    @Override
    public void onFacebookPostComplete(boolean isCompleted) {

    }


    /**
     * Permissions requested from LinkedIn at login.
     */
    public static Scope buildScope() {
        // Requests basic profile read, email address read, and share write.
        return Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS, Scope.W_SHARE);
    }

    private void doLinkedInLogin(){

        // The stored flag and the SDK session are both cleared first, so setLinkedInUpdateState on
        // the next line records false and a stale token never counts as connected while the new
        // login runs.
        CommonUtil.saveIsLinkedInLogin(false, EventEdgeApplication.EVENT_ID);

        LISessionManager.getInstance(getApplicationContext()).clearSession();

        setLinkedInUpdateState();

        LISessionManager.getInstance(getApplicationContext()).init(SocialSettingActivity.this, buildScope(), new AuthListener() {
            @Override
            public void onAuthSuccess() {

                // The session is valid again at this point, so the per-event flag becomes true
                // before the label is redrawn.
                setLinkedInUpdateState();

                // Stores the global share_on_linkedin preference; the failure path resets it to
                // false.
                SharedPreferenceUtil.putValue("share_on_linkedin", true);
                SharedPreferenceUtil.save();

                // The Handler binds to the looper of the thread running this callback, and the
                // label update and toast are posted to it.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setLayoutColor(lblLinkedInConnected, CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID), true);
                        Toast.makeText(getApplicationContext(), "Login Success ", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError error) {

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // On failure, the share preference is cleared and the flag is re-synced
                        // from the session, which is still invalid after the clearSession call, so
                        // the label shows connect without animation.
                        System.out.println("LinkedIn: "+error.toString());

                        SharedPreferenceUtil.putValue("share_on_linkedin", false);
                        SharedPreferenceUtil.save();
                        setLinkedInUpdateState();
                        setLayoutColor(lblLinkedInConnected, CommonUtil.isLinkedInLogin(EventEdgeApplication.EVENT_ID), false);
                        Toast.makeText(SocialSettingActivity.this, R.string.error_linked_login_falied, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, true);
    }

    /**
     * Copies the SDK session's validity into the per-event flag that CommonUtil.isLinkedInLogin
     * reads; every LinkedIn label refresh depends on this sync having run.
     */
    private void setLinkedInUpdateState() {
        LISessionManager sessionManager = LISessionManager.getInstance(getApplicationContext());
        LISession session = sessionManager.getSession();
        boolean accessTokenValid = session.isValid();
        if (accessTokenValid) {
            CommonUtil.saveIsLinkedInLogin(true, EventEdgeApplication.EVENT_ID);
            System.out.println("Access TOKEN FIND SUCCESS >>>>>>>>>>>>>");
        } else {
            CommonUtil.saveIsLinkedInLogin(false, EventEdgeApplication.EVENT_ID);
            System.out.println("Access TOKEN NOT FIND FOR LINKEDIN");
        }
    }
}
