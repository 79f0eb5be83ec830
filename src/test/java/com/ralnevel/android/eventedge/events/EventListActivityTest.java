/*
 * Drives the launcher against the backend started by StandIns.start() under Robolectric with a
 * paused looper. Lists, logins, profiles and syncs finish asynchronously, so the helpers poll with
 * waitFor instead of asserting once. A child activity is built from the intent the list started.
 * When it finishes, its result code and intent are handed back to the list with receiveResult,
 * which continues the flow. EVENT_ID and appLoginType are static and shared across tests, so they
 * are reset around each test, and several tests replace the list field that the helpers read.
 */
package com.ralnevel.android.eventedge.events;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.LoginActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.core.ViewFinderView;
import stubserver.StandIns;

import static com.ralnevel.android.eventedge.TestSupport.waitFor;
import static com.ralnevel.android.eventedge.events.EventListFragment.EventTime.Past;
import static com.ralnevel.android.eventedge.events.EventListFragment.EventTime.Upcoming;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5 from the launcher: the list, opening an event (login, profile, language) and My account. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventListActivityTest {

    /**
     * The launcher under test; tests that rebuild it reassign this field so that shows, tap and
     * back act on the new instance.
     */
    private EventListActivity list;

    @Before
    public void startLauncher() throws Exception {
        // EVENT_ID is static, so it is cleared before each test so that a previous test's opened
        // event cannot change the launcher's flow.
        EventEdgeApplication.EVENT_ID = null;
        StandIns.start();
        list = launcher();
    }

    @After
    public void restore() {
        // Tests that switch to the Pre login type would otherwise leave it set for the next test.
        EventEdgeApplication.appLoginType = Constants.AppLoginType.Post;
    }

    /**
     * Returns only once the Upcoming tab lists at least one event, meaning the fetch and the list
     * query have both finished.
     */
    private static EventListActivity launcher() throws Exception {
        EventListActivity a = Robolectric.buildActivity(EventListActivity.class).setup().get();
        assertTrue("events fetched", waitFor(() -> !ids(a, Upcoming).isEmpty()));
        return a;
    }

    /**
     * Finds the tab by its ARG_EVENT_TIME argument; == is enough because EventTime is an enum. It
     * returns null before the fragment exists, and ids would then throw on it.
     */
    private static ListView listView(EventListActivity a, EventListFragment.EventTime time) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventListFragment && f.getArguments().getSerializable(EventListFragment.ARG_EVENT_TIME) == time) {
                return ((EventListFragment) f).getListView();
            }
        }
        return null;
    }

    /** Event ids shown in the tab, in their order, e.g. "101,102". */
    private static String ids(EventListActivity a, EventListFragment.EventTime time) {
        List<String> ids = new ArrayList<>();
        ListView lv = listView(a, time);
        // The adapter is checked on every pass, so a tab that has not loaded yet gives "" instead
        // of failing. Item ids are the event ids.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            ids.add(String.valueOf(lv.getAdapter().getItemId(i)));
        }
        return String.join(",", ids);
    }

    private boolean shows(String upcoming, String past) throws Exception {
        // Both tabs must match exactly at the same poll, and "" means an empty tab. For example,
        // shows("104", "") waits until Upcoming lists only 104 and Past lists nothing.
        return waitFor(() -> ids(list, Upcoming).equals(upcoming) && ids(list, Past).equals(past));
    }

    private void tap(EventListFragment.EventTime time, String eventId) {
        ListView lv = listView(list, time);
        // The position comes from the current ids string, for example 102 in "101,102" is position
        // 1. The click passes a real row view and the event id as item id. An id that is not shown
        // gives -1 and fails in getView.
        int pos = Arrays.asList(ids(list, time).split(",")).indexOf(eventId);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, Long.parseLong(eventId));
    }

    /** Waits for the next activity started for a result (by any activity), of this class. */
    public static IntentForResult started(Activity by, Class<?> cls) throws Exception {
        // One-element array so the lambda can store what it popped. Each poll pops one
        // start-for-result, and the first one found must already be of cls, since nothing is
        // skipped here.
        IntentForResult[] got = new IntentForResult[1];
        assertTrue(cls.getSimpleName(), waitFor(() -> (got[0] = shadowOf(by).getNextStartedActivityForResult()) != null));
        assertEquals(cls.getName(), got[0].intent.getComponent().getClassName());
        return got[0];
    }

    /** Waits until an activity of this class is started; the starts before it are dropped. */
    public static Intent startedPlain(Activity by, Class<?> cls) throws Exception {
        Intent[] got = new Intent[1];
        assertTrue(cls.getSimpleName(), waitFor(() -> {
            // Each poll drains the queued starts and discards those of other classes until one of
            // cls turns up. Because the shadow returns the newest start first, older starts can be
            // dropped along the way.
            for (Intent i; (i = shadowOf(by).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(cls.getName())) {
                    got[0] = i;
                    return true;
                }
            }
            return false;
        }));
        return got[0];
    }

    private static <T extends Activity> T run(Class<T> cls, IntentForResult started) {
        // Builds the child from the exact intent the list started, so it receives the same extras.
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    private void back(IntentForResult started, Activity child) throws Exception {
        // Robolectric does not return a result to the caller by itself. Once the child is
        // finishing, its result code and intent are passed to the list, which continues from
        // onActivityResult.
        assertTrue(waitFor(child::isFinishing));
        shadowOf(list).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsSearchSortAndRefresh() throws Exception {
        CustomSearchView search = list.findViewById(R.id.customSearchView);
        // The tabs first show 101 and 102 as upcoming and 103 as past; each search below then
        // narrows both tabs together.
        assertTrue("upcoming by date, past apart, hidden 104 not listed", shows("101,102", "103"));
        search.setText("Partners");
        assertTrue("by name", shows("102", ""));
        search.setText("gif-hidden");
        // The hidden event is found by its full code in any letter case, but not by its name, as
        // the next check shows.
        assertTrue("hidden event by its code", shows("104", ""));
        search.setText("Board Retreat");
        assertTrue("hidden event not by its name", shows("", ""));
        search.setText("Bob's");
        // The apostrophe makes sure the search text reaches the query without breaking it, so the
        // result is just empty tabs.
        assertTrue("a quote is no SQL error", shows("", ""));
        list.findViewById(R.id.btnCancelSearch).performClick();
        assertTrue("cleared", shows("101,102", "103"));

        // sort by location through the sort popup, on a local change of 101's place (Lisbon)
        DatabaseUtil.getDatabaseInstance().execSQL("UPDATE event_master SET location='Zagreb' WHERE event_id='101'");
        search.getSortingButton().performClick();
        ((ListView) shadowOf(list.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 2, 2);
        assertTrue("by location", shows("102,101", "103"));
        list.findViewById(R.id.btnRefresh).performClick();
        assertTrue("refreshed from the server", shows("101,102", "103"));
    }

    @Test
    public void scannedQrCodeGoesIntoTheSearch() throws Exception {
        list.findViewById(R.id.btnScanQR).performClick();
        IntentForResult scan = started(list, QRCodeScannerActivity.class);
        // what the scanner view reports for a camera frame showing the hidden event's QR code
        BitMatrix qr = new QRCodeWriter().encode("GIF-HIDDEN", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = qr.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // The camera permission is granted before the scanner is built, so that it starts its
        // camera view instead of asking.
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRCodeScannerActivity scanner = run(QRCodeScannerActivity.class, scan);
        ViewGroup scannerView = (ViewGroup) ((ViewGroup) scanner.findViewById(R.id.qr_scanner_container)).getChildAt(0);
        // The ViewFinderView at child index 1 of the scanner view shows that the camera view has
        // started.
        assertTrue("camera view started", waitFor(() -> scannerView.getChildAt(1) instanceof ViewFinderView));
        // The generated image is decoded back into a Result and passed to handleResult, as the
        // scanner would do after reading a frame.
        scanner.handleResult(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)))));
        back(scan, scanner);
        assertEquals("GIF-HIDDEN", ((CustomSearchView) list.findViewById(R.id.customSearchView)).getSearchBox().getText().toString());
        assertTrue(shows("104", ""));

        // The same started intent is reused for a second scanner. Cancelling it returns a result
        // that must leave the earlier search text and list unchanged.
        QRCodeScannerActivity cancelled = run(QRCodeScannerActivity.class, scan);
        cancelled.findViewById(R.id.qr_btn_cancel).performClick();
        back(scan, cancelled);
        assertTrue("search kept", shows("104", ""));
    }

    @Test
    public void noLoginEventRegistersSyncsAndShowsCoachMarksOnceThenTheDashboard() throws Exception {
        // Event 101 needs no login, so the tap goes straight to registering and syncing. The
        // device key is stored and EVENT_ID is set by the time the coach marks are started.
        tap(Upcoming, "101");
        IntentForResult coach = started(list, CoachMarkActivity.class);
        assertEquals("101", EventEdgeApplication.EVENT_ID);
        assertFalse(TextUtils.isEmpty(EventPreferenceUtil.getString("device_key", "101")));
        CoachMarkActivity marks = run(CoachMarkActivity.class, coach);
        // The page label counts from one; each tap on the root advances a page, and the tap on the
        // last page finishes the activity.
        assertEquals("1 / 2", text(marks, R.id.coachmark_page));
        marks.findViewById(R.id.coachmark_root).performClick();
        assertEquals("2 / 2", text(marks, R.id.coachmark_page));
        marks.findViewById(R.id.coachmark_root).performClick();
        back(coach, marks);
        startedPlain(list, DashBoardActivity.class);
        assertTrue(list.isFinishing());

        // A new launcher opening 101 again goes straight to the dashboard, so the coach marks
        // being shown must be remembered beyond the first list.
        EventListActivity again = launcher();
        again.openEvent("101");
        startedPlain(again, DashBoardActivity.class); // no coach marks the second time
    }

    /**
     * On the login the list started: its text, an empty email refused, a wrong pin refused, then
     * the right one. Returns the login's event id.
     */
    private String logIn(String loginText, String address, String wrongPin, String pin) throws Exception {
        // The login must be the first start-for-result of the list. An empty email is refused
        // locally with the email error before any request is made.
        IntentForResult login = started(list, LoginActivity.class);
        LoginActivity la = run(LoginActivity.class, login);
        assertEquals(loginText, text(la, R.id.login_text));
        EditText email = la.findViewById(R.id.login_email);
        la.findViewById(R.id.login_btn_login).performClick();
        assertEquals(la.getString(R.string.login_err_email), String.valueOf(email.getError()));
        email.setText(address);
        ((EditText) la.findViewById(R.id.login_pin)).setText(wrongPin);
        la.findViewById(R.id.login_btn_login).performClick();
        // The wrong PIN is refused by the server, and its error text is shown in the login_error
        // view.
        assertTrue("wrong pin", waitFor(() -> "The PIN is not correct.".equals(text(la, R.id.login_error))));
        ((EditText) la.findViewById(R.id.login_pin)).setText(pin);
        la.findViewById(R.id.login_btn_login).performClick();
        back(login, la);
        // The event id the login was started with; the pre-login test expects "-1".
        return login.intent.getStringExtra(LoginActivity.ARG_EVENT_ID);
    }

    @Test
    public void leavingTheListWhileTheLoginSettingsLoadOpensNothing() throws Exception {
        // The controller is kept so the list can be paused, stopped and destroyed while its
        // request is still pending.
        ActivityController<EventListActivity> controller = Robolectric.buildActivity(EventListActivity.class).setup();
        list = controller.get();
        assertTrue(waitFor(() -> !ids(list, Upcoming).isEmpty()));
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the fetch started by the tap is held until
        // after the list is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        tap(Upcoming, "101");
        controller.pause().stop().destroy();
        // Runs the held fetch only after destroy. Settling must then leave no further tasks and no
        // started activity.
        fetches.remove(0).run();
        TestSupport.settle();
        assertTrue(fetches.isEmpty());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void loginRequiredEventGoesThroughLoginThenProfileStatusZeroThroughProfile() throws Exception {
        // Event 102 needs a login; the wrong PIN 9999 is refused before 1234 is accepted.
        tap(Upcoming, "102");
        logIn("Log in with your registration email", "newcomer@example.org", "9999", "1234");

        IntentForResult profile = started(list, ProfileActivity.class);
        // No ARG_PROFILE_ID means the profile screen creates a new profile rather than completing
        // an existing one.
        assertNull(profile.intent.getStringExtra(ProfileActivity.ARG_PROFILE_ID));
        ProfileActivity pa = run(ProfileActivity.class, profile);
        EditText first = pa.findViewById(R.id.profile_first_name);
        // Saving with an empty first name sets the field error without finishing, so the flow
        // stays on the profile.
        pa.findViewById(R.id.profile_btn_save).performClick();
        assertEquals(pa.getString(R.string.profile_edit_err_first_name), String.valueOf(first.getError()));
        first.setText("Nia");
        ((EditText) pa.findViewById(R.id.profile_last_name)).setText("Okoro");
        pa.findViewById(R.id.profile_btn_save).performClick();
        back(profile, pa);
        startedPlain(list, DashBoardActivity.class);
        assertEquals("102", EventEdgeApplication.EVENT_ID);
        // Once the profile is saved, a profile id is stored under event 102 and the dashboard is
        // started.
        assertFalse(TextUtils.isEmpty(EventPreferenceUtil.getString("profileid", "102")));
    }

    @Test
    public void profileStatusOneInPreLoginAppOpensTheProfileToComplete() throws Exception {
        // The email is saved under event id "-1", the same id the pre-login login carries in the
        // last test of this class.
        EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre;
        EventPreferenceUtil.savePreference("user_email", "priya@example.org", "-1");
        list.openEvent("101");
        IntentForResult profile = started(list, ProfileActivity.class);
        // The server knows this email with profile id "5" and a first name already filled in, so
        // only the last name is missing.
        assertEquals("5", profile.intent.getStringExtra(ProfileActivity.ARG_PROFILE_ID));
        ProfileActivity pa = run(ProfileActivity.class, profile);
        assertEquals("Priya", text(pa, R.id.profile_first_name));
        EditText last = pa.findViewById(R.id.profile_last_name);
        pa.findViewById(R.id.profile_btn_save).performClick();
        assertEquals(pa.getString(R.string.profile_edit_err_last_name), String.valueOf(last.getError()));
        last.setText("Raman");
        pa.findViewById(R.id.profile_btn_save).performClick();
        back(profile, pa);
        started(list, CoachMarkActivity.class);
        // After the save, the profile status of event 101 is "2", and the coach marks follow
        // instead of another profile screen.
        assertEquals("2", EventPreferenceUtil.getString("profile_status", "101"));
    }

    @Test
    public void eventWithTwoLanguagesAsksForTheLanguage() throws Exception {
        // Event 103 is on the Past tab and has two languages, so the language list is started
        // before the dashboard.
        tap(Past, "103");
        IntentForResult pick = started(list, LanguageListActivity.class);
        LanguageListActivity ll = run(LanguageListActivity.class, pick);
        ListView langs = ll.findViewById(R.id.language_list);
        assertEquals(2, langs.getAdapter().getCount());
        assertEquals("Français", langs.getAdapter().getItem(1).toString());
        // Picking row 1 stores language id 2 for event 103 and makes "fr" the current language
        // code.
        langs.performItemClick(null, 1, 1);
        back(pick, ll);
        startedPlain(list, DashBoardActivity.class);
        assertEquals(2, EventPreferenceUtil.getInt("language_id", "103", 0));
        assertEquals("fr", LanguagesDAO.getCurrentLanguageCode());
    }

    @Test
    public void failedSyncOffersRetryAndCancel() throws Exception {
        // The sync is shown directly for event 104. The server rejects it, and its message is
        // shown with the retry and cancel buttons.
        SyncEventFragment.show(list, "104"); // not registered: the server doesn't know the device
        assertTrue(waitFor(() -> list.getSupportFragmentManager().findFragmentByTag(SyncEventFragment.TAG) != null));
        View sync = list.getSupportFragmentManager().findFragmentByTag(SyncEventFragment.TAG).getView();
        View buttons = sync.findViewById(R.id.sync_error_buttons);
        assertTrue(waitFor(() -> buttons.getVisibility() == View.VISIBLE));
        assertEquals("Unknown device", ((TextView) sync.findViewById(R.id.sync_message)).getText().toString());
        sync.findViewById(R.id.sync_btn_retry).performClick();
        // Retry hides the buttons right away, and they come back when the repeated sync fails
        // again.
        assertEquals(View.GONE, buttons.getVisibility());
        assertTrue(waitFor(() -> buttons.getVisibility() == View.VISIBLE));
        sync.findViewById(R.id.sync_btn_cancel).performClick();
        // Cancel removes the sync fragment but leaves the list open.
        assertTrue(waitFor(() -> list.getSupportFragmentManager().findFragmentByTag(SyncEventFragment.TAG) == null));
        assertFalse(list.isFinishing());
    }

    /** "email" or "email x" (x: deletable) per row. */
    private static String rows(ListView emails) {
        // Each row is built fresh with a null convertView, so no view is reused from another row.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < emails.getAdapter().getCount(); i++) {
            View row = emails.getAdapter().getView(i, null, emails);
            rows.add(((TextView) row.findViewById(R.id.txt_email)).getText()
                    + (row.findViewById(R.id.deleteEmail).getVisibility() == View.VISIBLE ? " x" : ""));
        }
        return String.join(",", rows);
    }

    @Test
    public void preLoginAppSignsInFirstThenItsAccountTabListsAddsAndDeletesEmailsAndSignsOut() throws Exception {
        // The list built in the setup used the Post login type, so it is rebuilt after switching
        // to Pre.
        EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre;
        list = Robolectric.buildActivity(EventListActivity.class).setup().get();
        // In the Pre app the login comes before any event and carries event id "-1". On success
        // the list starts itself again.
        assertEquals("-1", logIn("Enter the email address you registered with", "alex@example.org", "1234", "2030"));
        startedPlain(list, EventListActivity.class);
        // A new launcher replaces the field so that the helpers read the signed-in list.
        list = launcher();
        ViewPager pager = list.findViewById(R.id.pager);
        assertEquals(list.getString(R.string.events_tab_my_profile), pager.getAdapter().getPageTitle(2));
        pager.setCurrentItem(2);
        View account = null;
        // Keeps the view of the MyEventProfileFragment found; the last match wins if there are
        // several.
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            account = f instanceof MyEventProfileFragment ? f.getView() : account;
        }
        ListView emails = account.findViewById(R.id.listView);
        // The signed-in email has no delete button, and the account's other email can be deleted.
        String listed = "alex@example.org,alex.work@example.org x"; // the signed-in one, then the account's
        assertTrue(waitFor(() -> listed.equals(rows(emails))));

        account.findViewById(R.id.lblAddnewEmail).performClick();
        IntentForResult add = started(list, AddEmailActivity.class);
        AddEmailActivity ae = run(AddEmailActivity.class, add);
        EditText field = ae.findViewById(R.id.add_email_email);
        field.setText("alex.home");
        // An address without a domain is refused locally. A second email already on the account is
        // refused by the server with "Already exists"; a new one finishes the screen.
        ae.findViewById(R.id.add_email_btn_add).performClick();
        assertEquals(ae.getString(R.string.add_email_err_invalid), String.valueOf(field.getError()));
        field.setText("alex.work@example.org");
        ae.findViewById(R.id.add_email_btn_add).performClick();
        assertTrue("already there", waitFor(() -> text(ae, R.id.add_email_error).startsWith("Already exists")));
        field.setText("alex.home@example.org");
        ae.findViewById(R.id.add_email_btn_add).performClick();
        back(add, ae);
        assertTrue(waitFor(() -> (listed + ",alex.home@example.org x").equals(rows(emails))));

        // Row 2 is the added address; deleting it brings back the earlier two rows and shows the
        // success toast.
        emails.getAdapter().getView(2, null, emails).findViewById(R.id.deleteEmail).performClick();
        assertTrue(waitFor(() -> listed.equals(rows(emails))));
        assertEquals(list.getString(R.string.add_email_remove_email_success), ShadowToast.getTextOfLatestToast());

        account.findViewById(R.id.lblSignOut).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent logout = startedPlain(list, DashBoardActivity.class);
        assertTrue(TextUtils.isEmpty(EventPreferenceUtil.getString("user_email", "-1")));
        DashBoardActivity dash = Robolectric.buildActivity(DashBoardActivity.class, logout).setup().get();
        Intent relaunch = startedPlain(dash, EventListActivity.class);
        // The relaunch was already taken, and the shadow returns the newest start first. Clearing
        // here keeps later reads of this dashboard from seeing it again.
        shadowOf(dash).clearNextStartedActivities(); // the newest start is taken first: drop this one
        EventListActivity again = Robolectric.buildActivity(EventListActivity.class, relaunch).setup().get();
        // The relaunched list of the Pre app starts with the login again, for event id "-1".
        assertEquals("-1", started(again, LoginActivity.class).intent.getStringExtra(LoginActivity.ARG_EVENT_ID));
    }
}
