/*
 * Wraps Facebook login and posting for the host activity without showing any view. onCreate
 * initialises the SDK once and registers a login callback on a CallbackManager. The login started
 * by doLogin comes back through onActivityResult, which hands it to that manager, and the outcome
 * reaches the host's onFacebookLogin through a post to the main thread. The two post methods build
 * their share content on the calling thread, capture the host, and then run the share on the main
 * thread, which reports to onFacebookPostComplete. The callback manager and the main-thread
 * Handler are the only state these paths share.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.CommonUtil;

import java.util.Arrays;

/**
 * Facebook login and posting for the host activity, which must implement FacebookLoginCallback.
 * Has no view of its own. Login asks for the publishing permission; posts go through the Graph
 * API with the current access token.
 */
public class FacebookSocialFragment extends Fragment {

    /**
     * Implemented by the host activity. Both calls arrive on the UI thread.
     */
    public interface FacebookLoginCallback {
        void onFacebookLogin(boolean success);

        void onFacebookPostComplete(boolean completed);
    }

    /**
     * The token's permission list is checked for this exact name, so the login request and
     * hasPublishPermission must use the same string.
     */
    private static final String PUBLISH_PERMISSION = "publish_actions";

    /**
     * Created in onCreate and used again by onActivityResult and onDestroy, so it must exist
     * before any activity result reaches this fragment.
     */
    private CallbackManager callbackManager;

    /**
     * Bound to the main looper, so every host callback posted through it runs on the UI thread,
     * whichever thread started the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id comes from the string resource, so the SDK does not depend on the manifest
        // meta-data being present.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        }

        callbackManager = CallbackManager.Factory.create();
        // The callback goes on the LoginManager singleton, so onDestroy must unregister it with
        // this same manager, or it would outlive the fragment.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A login where the user declined publishing still counts as failed, because
                // posting needs it.
                notifyLogin(hasPublishPermission());
            }

            @Override
            public void onCancel() {
                notifyLogin(false);
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                notifyLogin(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    /**
     * Starts the login for the publishing permission. The result comes back through
     * onActivityResult to the host's onFacebookLogin.
     */
    public void doLogin() {
        LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(PUBLISH_PERMISSION));
    }

    /**
     * Also clears the saved login flag, which the settings screen reads back right after.
     */
    public void doLogOut() {
        LoginManager.getInstance().logOut();
        CommonUtil.saveIsFacebookLogin(false);
    }

    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as logged out, but permissions are not looked at here;
        // hasPublishPermission checks those.
        return accessToken != null && !accessToken.isExpired();
    }

    public boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Unlike isLoggedIn, this does not check expiry, so an expired token that still lists the
        // permission returns true.
        return accessToken != null && accessToken.getPermissions().contains(PUBLISH_PERMISSION);
    }

    /**
     * Posts the photo with the text as its caption. May be called from any thread.
     */
    public void postPhoto(Bitmap bitmap, String text) {
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .setCaption(text)
                .build();
        final SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        // Read on the calling thread before the post, so the result goes to the activity attached
        // now; when that activity does not implement the interface this is null and the result is
        // dropped.
        final FacebookLoginCallback host = getLoginCallback();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ShareApi.share(content, getShareCallback(host));
            }
        });
    }

    /**
     * Posts the text alone to the user's feed. May be called from any thread.
     */
    public void postStatusUpdate(String text) {
        // The link content is empty, so the post carries only the message set on the next line.
        final ShareApi shareApi = new ShareApi(new ShareLinkContent.Builder().build());
        shareApi.setMessage(text);
        final FacebookLoginCallback host = getLoginCallback();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                shareApi.share(getShareCallback(host));
            }
        });
    }

    /**
     * The host is taken when the post starts, because the activity may finish before the post
     * completes.
     */
    private FacebookCallback<Sharer.Result> getShareCallback(final FacebookLoginCallback host) {
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (host != null) {
                    host.onFacebookPostComplete(true);
                }
            }

            @Override
            public void onCancel() {
                if (host != null) {
                    host.onFacebookPostComplete(false);
                }
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                if (host != null) {
                    host.onFacebookPostComplete(false);
                }
            }
        };
    }

    private FacebookLoginCallback getLoginCallback() {
        if (getActivity() instanceof FacebookLoginCallback) {
            return (FacebookLoginCallback) getActivity();
        }
        return null;
    }

    private void notifyLogin(final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the share path, the host is looked up when the runnable runs, so the
                // activity attached at that moment gets the login result.
                FacebookLoginCallback host = getLoginCallback();
                if (host != null) {
                    host.onFacebookLogin(success);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login callbacks registered in onCreate never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
