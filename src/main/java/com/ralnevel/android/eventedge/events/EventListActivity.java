package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.astuetz.PagerSlidingTabStrip;
import com.onesignal.OneSignal;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.coachmark.CoachMarkDAO;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.socialgoodsummit18.LoginActivity;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.eventedge.videos.ShowHideViewAnimation;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.CustomSearchView;

import org.json.JSONObject;

public class EventListActivity extends AppCompatActivity implements View.OnClickListener, CustomSearchView.SearchViewListener {

    private static final int REQ_SCAN_QR = 10;
    private static final int REQUEST_PROFILE = 100;
    private static final int REQUEST_LOGIN = 101;
    private static final int REQ_COACHMARK = 102;
    private static final int REQUEST_SIGN_IN = 103;
    public static final String LOGOUT_BROADCAST_ACTION = "com.ralnevel.android.eventedge.events.LOGOUT";

    public static final String IS_FROM_DASHBOARD = "from_dashboard";
    public static final int BY_DATE = 0;
    public static final int BY_TITLE = 1;
    public static final int BY_PLACE = 2;

    public static final int SORT_MODE = 0;
    private CustomImageButton btnRefresh;
    private View topProgressBar;
    private CustomSearchView searchView;
    private int height;
    private boolean isAnimationInProgress;
    private ViewPager pager;
    private CustomImageButton leftActionBackBtn;
    private boolean fromDashboard;
    private MyPagerAdapter adapter;
    private FetchEvents fetchEvents;
    public boolean noAnimation;
    private RegisterDeviceTask registerTask;
    private boolean paused;
    private String registeredEvent;
    protected CustomImageButton btnScanQR;

    /**
     * Broadcast receiver for logout
     */
    private BroadcastReceiver logoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CommonsDAO.logoutFromEventList(EventListActivity.this);
            Intent i = new Intent(EventListActivity.this, DashBoardActivity.class);
            // CLEAR_TOP removes the activities above an existing dashboard in the task. The
            // "key_logout" extra tells the dashboard that a logout happened.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("key_logout", true);
            startActivity(i);
            finish();
        }
    };

    public static void goToDashboard(Activity activity){
        // The coach mark is shown at most once per event, because the flag is saved as soon as it
        // starts. The caller's onActivityResult must call this again for REQ_COACHMARK, which then
        // takes the dashboard branch.
        if (CoachMarkDAO.hasCoachMarkImages() && !EventPreferenceUtil.getBoolean("CoachmarkShow", EventEdgeApplication.EVENT_ID, false)){
            Intent intent = new Intent(activity, CoachMarkActivity.class);
            activity.startActivityForResult(intent, REQ_COACHMARK);
            EventPreferenceUtil.savePreference("CoachmarkShow", true, EventEdgeApplication.EVENT_ID);
        }else{
            // The event switch and resource setup happen before the dashboard starts, so it opens
            // with this event's resources.
            DashBoardActivity.switchEvent();
            AppUtil.setUpResource(activity);
            Intent i = new Intent(activity, DashBoardActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("ARG_FROM_SPASH_SCREEN", true);
            activity.startActivity(i);
            // Finishing the caller keeps back navigation from the dashboard from returning to it.
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetch and load language
        LanguagesDAO.resetCurrentLanguageCode();
        // The language is reset and resources updated before setContentView, so the layout is
        // inflated with the selected language's resources.
        LanguagesDAO.updateResources(this.getBaseContext(), null);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromDashboard = extras.getBoolean(IS_FROM_DASHBOARD, false);

        }
        // This runs before super.onCreate but after fromDashboard is read from the extras, because
        // getEnterAnimation and getExitAnimation choose their animation from that flag.
        overridePendingTransition(getEnterAnimation(), getExitAnimation());
        super.onCreate(savedInstanceState);

        // Disable screenshot in Production build
        if (EventEdgeApplication.isInDebug == false) {
            // FLAG_SECURE also blanks this window in the recent apps list and in screen recording,
            // not only in screenshots.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // use the light theme when the app color is too light (e.g. white, yellow, etc)
        if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
            // setTheme must come before setContentView, since views take their theme attributes
            // when inflated.
            setTheme(R.style.AppBaseTheme);
        }else{
            setTheme(R.style.AppBaseThemeDark);
        }
        setContentView(R.layout.event_list_main);

        getUserIdsForPush();

        // if app type is single-event only, skip this event list and process inner event. A Pre
        // login app with no account signed in shows the splash too, until the sign-in.
        if (EventEdgeApplication.singleEvent || isSignInNeeded()) {
            // Only the splash is shown, and searchView, pager, adapter and the buttons stay null;
            // fetchEvents is set only when it runs. Code that runs in both modes must allow for
            // that, as showSearchLayout and onDestroy do.
            findViewById(R.id.splashImage).setVisibility(View.VISIBLE);
            findViewById(R.id.eventListLayout).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(),R.color.primary_dark,null));
            }
            // On a fresh install the event's row, and in a Pre login app the account, come first:
            // FetchEvents then signs in or opens the event.
            if (EventDAO.getEventLoginType(EventEdgeApplication.EVENT_ID) == null || isSignInNeeded()) {
                fetchEvents = new FetchEvents();
                fetchEvents.execute();
            } else if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {
                handlePostEvent(EventEdgeApplication.EVENT_ID);
            } else {
                handlePreEvent(EventEdgeApplication.EVENT_ID);
            }

        } else {// when current state type is main-multi event
            searchView = (CustomSearchView) findViewById(R.id.customSearchView);
            // Sets the tab to get the sliding effect between two tabs
            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            pager = (ViewPager) findViewById(R.id.pager);
            adapter = new MyPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);
            tabs.setViewPager(pager);
            pager.setPageMargin(0);
            // Set the app's theme color to tabs
            if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
                tabs.setUnderlineColor(Color.DKGRAY);
                tabs.setIndicatorColor(Color.DKGRAY);
            } else {
                tabs.setUnderlineColor(ThemeUtil.appColor);
                tabs.setIndicatorColor(ThemeUtil.appColor);
            }
            // initialize the page change listener to perform visual update
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int page) {
                    SharedPreferenceUtil.putValue("event_last_tab", page);
                    SharedPreferenceUtil.save();
                    // Page 2 is the third tab, which only exists for Pre login apps. The search
                    // and sort bar is hidden there.
                    if (page == 2) {
                        hideSearchLayout();
                    } else {
                        showSearchLayout();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // This restores the last selected tab saved by onPageSelected. For example, an index
            // of 2 saved under a three-tab layout is clamped by ViewPager to the last page when
            // only two tabs exist.
            pager.setCurrentItem(SharedPreferenceUtil.getInt("event_last_tab", 0));
            // There are at most three tabs, so a limit of 2 on each side keeps every tab's
            // fragment created while paging.
            pager.setOffscreenPageLimit(2);
            TextView moduleName = (TextView) findViewById(R.id.moduleName);
            leftActionBackBtn = (CustomImageButton) findViewById(R.id.img_back);
            btnRefresh = (CustomImageButton) findViewById(R.id.btnRefresh);
            btnScanQR = (CustomImageButton) findViewById(R.id.btnScanQR);
            btnRefresh.setOnClickListener(this);
            topProgressBar = findViewById(R.id.topProgressBar);
            setListeners();
            findViewById(R.id.toplayout).setBackgroundColor(ThemeUtil.appColor);
            GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);
            fetchEvents = new FetchEvents();
            fetchEvents.execute();
            if (EventEdgeApplication.scanEvent) {
                btnScanQR.setVisibility(View.VISIBLE);
            } else {
                btnScanQR.setVisibility(View.GONE);
            }
            btnScanQR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent qrIntent = new Intent(EventListActivity.this, QRCodeScannerActivity.class);
                    qrIntent.putExtra(QRCodeScannerActivity.HIDE_ROTATION, true);
                    startActivityForResult(qrIntent, REQ_SCAN_QR);
                }
            });

            //set theme on various views
            if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
                leftActionBackBtn.setImageResource(R.drawable.cancel_black);
                btnScanQR.setImageResource(R.drawable.qr_code_icon_black);
                btnRefresh.setImageResource(R.drawable.refresh_icon_black);
                moduleName.setTextColor(ContextCompat.getColor(this,R.color.theme_black_text));
            }

        }
    }

    private void setListeners() {
        if (fromDashboard) {
            leftActionBackBtn.setVisibility(View.VISIBLE);
            leftActionBackBtn.setOnClickListener(this);
        } else {
            leftActionBackBtn.setVisibility(View.GONE);

        }
        searchView.setSortArray(getResources().getStringArray(R.array.event_sortby));
        searchView.setSearchListener(this);
        // Sorting starts at the first entry of the event_sortby array.
        searchView.setSortingPosition(BY_DATE);

    }

    /**
     * Returns the activity enter trasition animation which
     * depnds on where the activity is called from.
     */
    protected int getEnterAnimation() {
        return fromDashboard == true ? R.anim.slide_in_left : R.anim.dashboard_in;
    }

    /**
     * Returns the activity exit trasition animation which
     * depnds on where the activity is called from.
     */
    protected int getExitAnimation() {
        return fromDashboard == true ? R.anim.slide_out_right : R.anim.dashboard_out;
    }

    /**
     * Cancels the events fetching task before the activity is killed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the most recent fetch is referenced. Refresh is hidden while a fetch runs, so at
        // most one is normally pending.
        if (fetchEvents != null) {
            fetchEvents.cancel(true);
        }
    }

    /**
     * Method to notify fragment classes for the upcoming and past events
     * to refresh to load new data after saving.
     */
    public void reload() {
        // The action is the list fragment's class name. The fragments must listen for that exact
        // string.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EventListFragment.class.getName()));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // performs click on the refresh button and updates
            // the list
            case R.id.btnRefresh:
                fetchEvents = new FetchEvents();
                fetchEvents.execute();
                break;
            // handles the back action of the activity.
            case R.id.img_back:
                finish();
                break;
        }
    }

    /**
     * method to handle Pre-type event opening logic.
     * If the device is not registered for this event yet, it performs
     * device registration; otherwise it decides from the stored profile
     * data whether to show the profile screen or proceed to the dashboard.
     *
     * @param eventId
     */

    private void handlePreEvent(String eventId) {
        // if device is not registered
        String deviceKey = EventPreferenceUtil.getString("device_key", eventId);
        // Device_key == null if no device are registered. Then need to sign up your device to this event.
        if (TextUtils.isEmpty(deviceKey)) {

            registerTask = new RegisterDeviceTask(this);
            registerTask.execute(eventId);
        } else {// if device is already registered
            String profileId = EventPreferenceUtil.getString("profileid", eventId);
            if (!TextUtils.isEmpty(profileId)) {// if we have id of profile

                handleProfile(profileId, eventId);
            } else {//if we do not have profile id
                // Pre events compare profile_status as an int: only exactly 3 goes straight to the
                // dashboard. Any other value, including an unset one, opens the profile screen
                // with no profile id.
                if (3 == EventPreferenceUtil.getInt("profile_status", eventId)) {

                    //proceed to dashboard
                    deviceRegistered(eventId);
                } else {
                    //show profile screen
                    moveToProfile(eventId, null);

                }

            }
        }
    }

    /**
     * Method to handle the post type event opening. It first checks
     * if the device is already registered for this event, depending on the
     * login type a procedure will be followed to move forward.
     * @param eventId
     */
    private void handlePostEvent(String eventId) {
        // get login type
        Constants.EventLoginType loginType = EventDAO.getEventLoginType(eventId);
        // if device is not registered
        String deviceKey = EventPreferenceUtil.getString("device_key", eventId);
        // Device_key == null if no device are registered. Then need to sign up your device to this event.
        if (TextUtils.isEmpty(deviceKey)) {

            // With no device key, NoLogin registers the device at once, while LoginRequired and
            // LoginOptional open the login screen first. Any other login type does nothing here.
            if (loginType == Constants.EventLoginType.NoLogin) {
                registerTask = new RegisterDeviceTask(this);
                registerTask.execute(eventId);
            } else if (loginType == Constants.EventLoginType.LoginRequired || loginType == Constants.EventLoginType.LoginOptional) {
                // Show login immediately after select event
                noAnimation = true;
                Intent intent = LoginActivity.getIntent(this, Constants.AppLoginType.Post, Constants.TransitionFrom.EventList, eventId);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        } else {
            if (loginType == Constants.EventLoginType.NoLogin) {

                //proceed to dashboard
                deviceRegistered(eventId);
            } else if (loginType == Constants.EventLoginType.LoginRequired) {
                String profileId = EventPreferenceUtil.getString("profileid", eventId);
                if (!TextUtils.isEmpty(profileId)) {// if we have id of profile

                    handleProfile(profileId, eventId);
                } else {//if we do not have profile id

                    String profileStatus = EventPreferenceUtil.getString("profile_status", eventId);
                    // Here profile_status is compared as the string "3". handleProfile,
                    // onPostExecute and onActivityResult also store and read it as a string.
                    if (String.valueOf(3).equals(profileStatus)) {
                        deviceRegistered(eventId);
                    } else {
                        moveToProfile(eventId, null);
                    }
                }

            } else {
                String profileId = EventPreferenceUtil.getString("profileid", eventId);
                if (!TextUtils.isEmpty(profileId)) {// if we have id of profile

                    handleProfile(profileId, eventId);
                } else {
                    // An unset status defaults to 3, so only 0 and 1 open the profile screen.
                    // Every other value, 2 and 3 included, goes to the dashboard.
                    int profileStatus = EventPreferenceUtil.getInt("profile_status", eventId, 3);
                    if (profileStatus == 0
                            || profileStatus == 1) {
                        moveToProfile(eventId, null);
                    } else {
                        deviceRegistered(eventId);
                    }
                }


            }

        }

    }

    /**
     * Performs the logic for opening dashboard after profile handling
     * @param profileId
     * @param eventId
     */
    private void handleProfile(String profileId, String eventId) {
        // Status rules for a known profile: 1 opens the profile screen with this id, 0 opens it
        // without one, and 2 goes to the dashboard. Anything else, including 3 or unset, opens the
        // profile screen without an id.
        String profileStatus = EventPreferenceUtil.getPreference("profile_status", eventId);
        if (String.valueOf(1).equals(profileStatus)) {
            //show profile screen
            moveToProfile(eventId, profileId);
        } else if (String.valueOf(0).equals(profileStatus)) {
            //show profile screen
            moveToProfile(eventId, null);
        } else if (String.valueOf(2).equals(profileStatus)) {
            //proceed to dashboard
            deviceRegistered(eventId);
        } else {
            moveToProfile(eventId, null);
        }
    }

    /**
     * Sets the current event and opens the dashboard, or the event sync
     * screen when the event has not been synced yet.
     *
     * @param eventId
     */
    public void deviceRegistered(String eventId) {
        // The current event is set before push registration and before log_id is read, so both act
        // on this event.
        EventEdgeApplication.setCurrentEvent(eventId);

        //Register API Id to EE server for push notification
        OneSignalUtil.registerAPIDtoEE(eventId);
        // An empty log id or "0" means the event has never been synced, so the sync screen is
        // shown instead of the dashboard.
        final String logId = EventPreferenceUtil.getString("log_id", String.valueOf(eventId));
        if (TextUtils.isEmpty(logId) || logId.equals("0")) {

            // While paused the sync screen is not shown. The id is kept and onResume shows it.
            // Only the last deferred id is kept, because a second call overwrites it.
            if (paused) {
                registeredEvent = eventId;
            } else {
                SyncEventFragment.show(this, String.valueOf(eventId));
            }

        } else {
            goToDashboard(EventListActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is cleared before the deferred sync screen is shown, and registeredEvent is
        // cleared after, so it is shown once.
        paused = false;
        if (registeredEvent != null){
            SyncEventFragment.show(this, registeredEvent);
            registeredEvent = null;
        }

        // The receiver is only registered between onResume and onPause, so a logout broadcast sent
        // while this screen is paused is not received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver,
                new IntentFilter(LOGOUT_BROADCAST_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When opened from the dashboard, leaving uses a slide transition unless noAnimation was
        // set for this one pause.
        if (!noAnimation && fromDashboard) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        noAnimation = false;
        paused = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
    }

    public void getUserIdsForPush() {
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                String labelStr = "UserId: " + userId + "\n\nRegistrationId: ";
                if (registrationId != null) {
                    labelStr += registrationId;
                } else {
                    labelStr += "Did not register. See Android LogCat for errors.";
                }
                // The OneSignal user id is stored app-wide. The label text is only logged.
                SharedPreferenceUtil.putValue("userIdPush", userId);
                SharedPreferenceUtil.save();
                Log.i("OneSignalExample", labelStr + "\n");
                // remove any previously set tags
                OneSignalUtil.deleteAllPreviousTagsIfAny();
            }
        });
    }

    /**
     * Moves the user to profile activity to get profile data
     * @param eventId
     * @param profileId
     */
    private void moveToProfile(String eventId, String profileId) {
        // Changes the app-wide EVENT_ID before the profile screen opens.
        EventEdgeApplication.EVENT_ID = eventId;
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("arg_transition_from", Constants.TransitionFrom.EventList);
        if (!TextUtils.isEmpty(profileId)) {
            intent.putExtra("arg_profile_id", profileId);
        }
        // The screen is always marked as opened from login, whether or not a profile id is passed.
        intent.putExtra("arg_from_login", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_PROFILE);
    }

    /**
     * Main class to perform network call for device registration
     */
    private class RegisterDeviceTask extends AsyncTask<String, Void, Integer> {

        private ProgressDialog dialog;
        private JSONObject resultJson;
        private String eventId = null;
        private Context context;

        RegisterDeviceTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog is indeterminate and cannot be cancelled, so the empty cancel
                // listener never runs. A failure to show it only leaves dialog null, which
                // onPostExecute checks.
                dialog = ProgressDialog.show(EventListActivity.this, "", getString(R.string.please_wait), true, false, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected Integer doInBackground(String... params) {
            // id of the event to register the device for
            eventId = params[0];
            String email;
            if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                // Pre login reads the email from the preference group keyed "-1", not from the
                // event's own group as Post login does.
                email = EventPreferenceUtil.getPreference("user_email", "-1");
            } else {
                email = EventPreferenceUtil.getPreference("user_email", eventId);
                String token = EventPreferenceUtil.getString("access_token", eventId);
                int eventLanguageId = EventPreferenceUtil.getInt("language_id", eventId,
                        1);

                // In Post-Login, if we need to create other user, then we delete everything.
                CommonsDAO.deleteUserData(context, eventId, EventDAO.getEventLoginType(eventId));

                // After wiping out data then need to save only device-level ones like language and email.
                EventPreferenceUtil.savePreference("language_id", eventLanguageId, eventId);
                EventPreferenceUtil.savePreference("user_email", email, eventId);
                EventPreferenceUtil.savePreference("access_token", token, eventId);
            }

            resultJson = AccountsAPI.registerDevice(context, eventId, email);
            // optInt returns 0 when "code" is absent, so such a response falls through to the
            // error branch with the other non-200 codes.
            return resultJson.optInt("code");
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);
            try {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isCancelled()) {

                if (result == -1) {
                    CommonUtil.showOKAlert(context, R.string.signup_no_network);
                } else if (result == 200) {

                    String deviceKey = resultJson.optString("device_key");
                    EventPreferenceUtil.savePreference("device_key", deviceKey, eventId);
                    EventEdgeApplication.DEVICE_KEY = deviceKey;
                    String app_device_id = resultJson.optString("app_device_id");
                    EventPreferenceUtil.savePreference("app_device_id", app_device_id, eventId);
                    EventEdgeApplication.APP_DEVICE_ID = app_device_id;

                    // These defaults are only written when no value exists, so a user's earlier
                    // choices survive re-registration. The reminder defaults to off ("0").
                    String str = EventPreferenceUtil.getPreference("mySchedule_reminder", eventId);
                    if (TextUtils.isEmpty(str)) {
                        EventPreferenceUtil.savePreference("mySchedule_reminder", "0", eventId); //for the reminder by default is false
                    }

                    str = EventPreferenceUtil.getPreference("push_notification", eventId);
                    // Push notification defaults to on ("1") only when no value exists yet.
                    if (TextUtils.isEmpty(str)) {
                        EventPreferenceUtil.savePreference("push_notification", "1", eventId); //for the notification by default is true
                    }

                    // save current profile to DB
                    saveCurrentProfile(resultJson);

                    if (!resultJson.has("profile_status")) {
                        deviceRegistered(eventId);
                    } else {
                        int profileStatus = resultJson.optInt("profile_status");
                        EventPreferenceUtil.savePreference("profile_status", String.valueOf(profileStatus), eventId);
                        JSONObject profile = resultJson.optJSONObject("profile");
                        if (profile != null) {
                            String profileId = profile.optString("profile_id");
                            if (!TextUtils.isEmpty(profileId)) {
                                // The profile tag is set whenever a profile id is present,
                                // whatever the profile status is.
                                OneSignalUtil.setProfileTag(eventId, profileId);
                            }
                            if (profileStatus == 1) {
                                ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
                                moveToProfile(eventId, profileId);
                            } else if (profileStatus == 0) {
                                moveToProfile(eventId, null);
                            } else {
                                ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
                                // Statuses other than 0 and 1 with a profile object count as
                                // logged in and go to the dashboard.
                                EventPreferenceUtil.savePreference("logged_in", String.valueOf(1), eventId);

                                deviceRegistered(eventId);
                            }
                        } else {
                            // Without a profile object only statuses 3 and 0 lead anywhere. Any
                            // other status leaves the user on this screen.
                            if (profileStatus == 3) {

                                deviceRegistered(eventId);
                            } else if (profileStatus == 0) {
                                moveToProfile(eventId, null);
                            }
                        }
                    }
                }else{
                    String eventName = EventDAO.getEventName(context, eventId);
                    ErrorsDAO.showResponseError(EventListActivity.this, resultJson, eventName);
                }
            }
        }

        private void saveCurrentProfile(JSONObject fullProfile) {
            // save profile
            String profileId = null;
            JSONObject profileBasic = fullProfile.optJSONObject("profile");
            if (profileBasic != null) {
                profileId = profileBasic.optString("profile_id");
            }
            ProfileSync profileSync = new ProfileSync(eventId, profileId);
            profileSync.saveProfile(fullProfile, false);

            profileSync.insertBasic(profileBasic);
        }

    }

    /**
     * Class to fetch and save the events from network
     *
     */
    private class FetchEvents extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Behind the splash there is no list.
            if (pager == null) {
                return;
            }
            // The refresh button is hidden while a fetch runs, so a second fetch cannot be started
            // by tapping it until this one ends.
            topProgressBar.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.GONE);
        }


        @Override
        protected Integer doInBackground(String... params) {
            String language = String.valueOf(LanguagesDAO.getSelectedLanguage());
            return EventDAO.fetchAndSaveEvents(language);
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A Pre login app signs one account in before any event opens, with the app-wide texts
            // and logo that fetchAndSaveEvents stored under "-1".
            if (isSignInNeeded()) {
                startActivityForResult(LoginActivity.getIntent(EventListActivity.this, Constants.AppLoginType.Pre,
                        Constants.TransitionFrom.EventList, "-1"), REQUEST_SIGN_IN);
            } else if (EventEdgeApplication.singleEvent) {
                openEvent(EventEdgeApplication.EVENT_ID);
            }
            if (pager == null) {
                return;
            }
            topProgressBar.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
            // Only a 200 status tells the list fragments to reload. Any other result, such as -1
            // for no network, just restores the refresh button.
            if (result == 200) {
                reload();
            } else if (result == -1) {// no network connection

            }

        }

    }

    /**
     * Main Pager Adapter class
     */

    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        private static final int TAB_UPCOMING_EVENTS = 0;
        private static final int TAB_PAST_EVENTS = 1;
        private static final int TAB_MY_ACCOUNT = 2;

        private int[] titles = null;
        private int[] tabPosition = null;

        MyPagerAdapter(FragmentManager fm) {
            super(fm);

            if (EventEdgeApplication.singleEvent) {
                titles = new int[]{R.string.events_tab_upcoming};
                tabPosition = new int[]{TAB_UPCOMING_EVENTS};
            } else if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
                titles = new int[]{R.string.events_tab_upcoming, R.string.events_tab_past, R.string.events_tab_my_profile};
                tabPosition = new int[]{TAB_UPCOMING_EVENTS, TAB_PAST_EVENTS, TAB_MY_ACCOUNT};
            } else {
                titles = new int[]{R.string.events_tab_upcoming, R.string.events_tab_past};
                tabPosition = new int[]{TAB_UPCOMING_EVENTS, TAB_PAST_EVENTS};
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }

        @Override
        public int getCount() {
            // no of items in the viewpager
            return titles.length;
        }


        @Override
        public Fragment getItem(int position) {
            //show the corresponding fragment for the respective position
            Bundle bundle;
            Fragment fragment = null;
            // tabPosition maps a page index to a tab constant, so titles and tabPosition must stay
            // the same length and order.
            switch (tabPosition[position]) {
                case TAB_UPCOMING_EVENTS:
                    bundle = new Bundle();
                    // The event time travels in the fragment arguments, so
                    // FragmentStatePagerAdapter can recreate the fragment from saved state with
                    // the same arguments.
                    bundle.putSerializable(EventListFragment.ARG_EVENT_TIME,
                            EventListFragment.EventTime.Upcoming);
                    fragment = EventListFragment.newInstance();
                    fragment.setArguments(bundle);
                    break;
                case TAB_PAST_EVENTS:
                    bundle = new Bundle();
                    bundle.putSerializable(EventListFragment.ARG_EVENT_TIME,
                            EventListFragment.EventTime.Past);
                    fragment = EventListFragment.newInstance();
                    fragment.setArguments(bundle);
                    break;
                case TAB_MY_ACCOUNT:
                    fragment = new MyEventProfileFragment();
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PROFILE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {

                        String eventId = data.getStringExtra("arg_event_id");
                        // Storing status "2" means a later open of this event with a stored
                        // profile id goes straight to the dashboard through handleProfile.
                        EventPreferenceUtil.savePreference("profile_status",
                                String.valueOf(2), eventId);

                        deviceRegistered(eventId);
                    }
                }
                break;
            case REQUEST_LOGIN:
                // A skipped optional login also returns its event.
                if ((resultCode == LoginActivity.RESULT_SKIP ||
                        resultCode == Activity.RESULT_OK) && data != null) {
                    String eventId = data.getStringExtra("arg_event_id");

                    // Registration for the event.
                    registerTask = new RegisterDeviceTask(this);
                    registerTask.execute(eventId);
                } else {
                    // A single-event app has no visible list to fall back to when login is
                    // abandoned, so the activity closes.
                    if (EventEdgeApplication.singleEvent) {
                        finish();
                    }
                }
                break;
            case REQUEST_SIGN_IN:
                // Signed in, the event list starts again with the account; without the account a
                // Pre login app has nothing to open, so it closes.
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                } else if (EventEdgeApplication.singleEvent) {
                    openEvent(EventEdgeApplication.EVENT_ID);
                } else {
                    startActivity(new Intent(this, EventListActivity.class));
                    finish();
                }
                break;
            case REQ_SCAN_QR:
                if (resultCode == Activity.RESULT_OK){
                    String textScanned = data.getStringExtra("extra_scanned_code");
                    searchView.setText(textScanned);
                }
                break;
            // The result code is ignored, so the dashboard opens whether the coach mark finished
            // or was backed out of.
            case REQ_COACHMARK:
                goToDashboard(EventListActivity.this);
                break;
        }
    }

    /**
     * A Pre login app needs its account (user_email under "-1") before it opens any event.
     */
    private static boolean isSignInNeeded() {
        return EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre
                && TextUtils.isEmpty(EventPreferenceUtil.getPreference("user_email", "-1"));
    }

    /**
     * Opens the given event according to the app login type.
     *
     * @param eventId
     */
    public void openEvent(String eventId) {
        // The same login-type choice is made for the single-event path in onCreate.
        if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {

            handlePostEvent(eventId);
        } else {

            handlePreEvent(eventId);
        }
    }

    @Override
    public void onSearch(CharSequence text, int sort) {
        broadCast();
    }

    private void broadCast() {
        // Search, clear and sort all send the same broadcast. The callback parameters are ignored,
        // and the current text and sort position are read from searchView.
        Intent intent = new Intent(EventListFragment.ACTION_SEARCH_SORT);
        intent.putExtra(EventListFragment.EXTRA_SEARCH, searchView.getText());
        intent.putExtra(EventListFragment.EXTRA_SORT, searchView.getSortingPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onSearchClear() {
        broadCast();
    }

    @Override
    public void onSort(AdapterView<?> parent, View view, int position, long id) {
        broadCast();
    }

    /**
     * Shows the search and sort layout smoothly.
     */
    private void showSearchLayout() {
        if (searchView != null && searchView.getVisibility() != View.VISIBLE) {
            ShowHideViewAnimation showHideViewAnimation = new ShowHideViewAnimation(searchView, 250, 0);
            // Before any hide, height is still 0. After a hide, it holds the value captured by
            // hideSearchLayout.
            showHideViewAnimation.setHeight(height);
            searchView.startAnimation(showHideViewAnimation);
        }
    }

    /**
     * Hides the search layout smoothly.
     */
    private void hideSearchLayout() {
        if (searchView != null && searchView.getVisibility() != View.GONE) {
            ShowHideViewAnimation showHideViewAnimation = new ShowHideViewAnimation(searchView, 250, 1);
            // The height is captured here so that showSearchLayout can restore the bar to it
            // later.
            height = showHideViewAnimation.getHeight();
            searchView.startAnimation(showHideViewAnimation);
            isAnimationInProgress = false;
        }
    }


}
