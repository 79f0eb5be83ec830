package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.coachmark.CoachMarkActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.languages.LanguageListActivity;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.LoginActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StandIns;

import static com.ralnevel.android.eventedge.TestSupport.settle;
import static com.ralnevel.android.eventedge.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's list: tabs, search (by name and hidden code), sort, refresh and the QR scan. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EventListActivityTest {

    private EventListActivity list;

    @Before
    public void startLauncher() throws Exception {
        EventEdgeApplication.EVENT_ID = null;
        StandIns.start();
        list = Robolectric.buildActivity(EventListActivity.class).setup().get();
        assertTrue("events fetched", waitFor(() -> ids(EventListFragment.EventTime.Upcoming).size() > 0));
    }

    private ListView listView(EventListFragment.EventTime time) {
        for (Object f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof EventListFragment
                    && ((EventListFragment) f).getArguments().getSerializable(EventListFragment.ARG_EVENT_TIME) == time) {
                return ((EventListFragment) f).getListView();
            }
        }
        return null;
    }

    @After
    public void restore() {
        EventEdgeApplication.appLoginType = Constants.AppLoginType.Post;
    }

    /** Event ids shown in the upcoming or past tab, in their order. */
    private List<String> ids(EventListFragment.EventTime time) {
        List<String> ids = new ArrayList<>();
        ListView lv = listView(time);
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            ids.add(String.valueOf(lv.getAdapter().getItemId(i)));
        }
        return ids;
    }

    /** Taps the row of the event, as the user picks it from the list. */
    private void tap(EventListFragment.EventTime time, String eventId) {
        ListView lv = listView(time);
        int pos = ids(time).indexOf(eventId);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, Long.parseLong(eventId));
    }

    /** Waits for the next activity started for a result (by any activity). */
    public static ShadowActivity.IntentForResult started(Activity by, Class<?> cls) throws Exception {
        ShadowActivity.IntentForResult[] got = new ShadowActivity.IntentForResult[1];
        assertTrue(cls.getSimpleName() + " started", waitFor(() -> (got[0] = shadowOf(by).getNextStartedActivityForResult()) != null));
        assertEquals(cls.getName(), got[0].intent.getComponent().getClassName());
        return got[0];
    }

    /** Waits for the next activity started without a result. */
    public static Intent startedPlain(Activity by, Class<?> cls) throws Exception {
        Intent[] got = new Intent[1];
        assertTrue(cls.getSimpleName() + " started", waitFor(() -> (got[0] = shadowOf(by).getNextStartedActivity()) != null));
        assertEquals(cls.getName(), got[0].getComponent().getClassName());
        return got[0];
    }

    private boolean shows(List<String> upcoming, List<String> past) {
        return ids(EventListFragment.EventTime.Upcoming).equals(upcoming)
                && ids(EventListFragment.EventTime.Past).equals(past);
    }

    @Test
    public void tabsSearchSortAndRefresh() throws Exception {
        CustomSearchView search = list.findViewById(R.id.customSearchView);
        // upcoming by date, past apart; the hidden event 104 is not listed
        assertTrue(waitFor(() -> shows(Arrays.asList("101", "102"), Arrays.asList("103"))));

        search.setText("Partners");
        assertTrue("search by name", waitFor(() -> shows(Arrays.asList("102"), new ArrayList<>())));
        search.setText("nairobi");
        assertTrue("search by location", waitFor(() -> shows(Arrays.asList("102"), new ArrayList<>())));
        search.setText("sgs-hidden");
        assertTrue("hidden event by its code", waitFor(() -> shows(Arrays.asList("104"), new ArrayList<>())));
        search.setText("Board Retreat");
        assertTrue("hidden event not by its name", waitFor(() -> shows(new ArrayList<>(), new ArrayList<>())));
        search.setText("Bob's");
        assertTrue("a quote is no SQL error", waitFor(() -> shows(new ArrayList<>(), new ArrayList<>())));
        list.findViewById(R.id.btnCancelSearch).performClick();
        assertTrue("cleared", waitFor(() -> shows(Arrays.asList("101", "102"), Arrays.asList("103"))));

        // sort by location (Lisbon 101, Nairobi 102), through the sort popup, on a local change
        DatabaseUtil.getDatabaseInstance().execSQL("UPDATE event_master SET location='Zagreb' WHERE event_id='101'");
        search.getSortingButton().performClick();
        PopupWindow popup = shadowOf(list.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, 2, 2);
        assertEquals(2, search.getSortingPosition());
        assertTrue("by location", waitFor(() -> shows(Arrays.asList("102", "101"), Arrays.asList("103"))));

        // refresh fetches the events again: 101 is back in Lisbon
        list.findViewById(R.id.btnRefresh).performClick();
        assertTrue("refreshed", waitFor(() -> shows(Arrays.asList("101", "102"), Arrays.asList("103"))));
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnRefresh).getVisibility());
    }

    @Test
    public void scannedQrCodeGoesIntoTheSearch() throws Exception {
        ShadowActivity shadow = shadowOf(list);
        list.findViewById(R.id.btnScanQR).performClick();
        ShadowActivity.IntentForResult scan = started(list, QRCodeScannerActivity.class);

        // the camera's frame: a real QR image of the hidden event's code, decoded as the scanner does
        BitMatrix matrix = new QRCodeWriter().encode("SGS-HIDDEN", BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels))));
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
        scanner.handleResult(decoded);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        shadow.receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("SGS-HIDDEN", ((CustomSearchView) list.findViewById(R.id.customSearchView)).getText());
        assertTrue(waitFor(() -> shows(Arrays.asList("104"), new ArrayList<>())));

        // cancelling the scanner, or refusing the camera, leaves the search as it is
        QRCodeScannerActivity cancelled = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
        cancelled.findViewById(R.id.qr_btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        QRCodeScannerActivity refused = Robolectric.buildActivity(QRCodeScannerActivity.class, scan.intent).setup().get();
        refused.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(refused.isFinishing());
        shadow.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("SGS-HIDDEN", ((CustomSearchView) list.findViewById(R.id.customSearchView)).getText());
        settle();
    }

    @Test
    public void noLoginEventRegistersSyncsAndShowsCoachMarksOnceThenTheDashboard() throws Exception {
        tap(EventListFragment.EventTime.Upcoming, "101");
        ShadowActivity.IntentForResult coach = started(list, CoachMarkActivity.class);
        assertEquals("101", EventEdgeApplication.EVENT_ID);
        assertFalse(TextUtils.isEmpty(EventPreferenceUtil.getString("device_key", "101")));
        assertFalse(TextUtils.isEmpty(EventPreferenceUtil.getString("log_id", "101")));

        CoachMarkActivity marks = Robolectric.buildActivity(CoachMarkActivity.class, coach.intent).setup().get();
        TextView page = marks.findViewById(R.id.coachmark_page);
        assertEquals("1 / 2", page.getText().toString());
        marks.findViewById(R.id.coachmark_root).performClick();
        assertEquals("2 / 2", page.getText().toString());
        marks.findViewById(R.id.coachmark_root).performClick();
        assertTrue(marks.isFinishing());
        shadowOf(list).receiveResult(coach.intent, Activity.RESULT_OK, null);
        startedPlain(list, DashBoardActivity.class);
        assertTrue(list.isFinishing());

        // opened again: no coach marks, straight to the dashboard
        EventListActivity again = Robolectric.buildActivity(EventListActivity.class).setup().get();
        again.openEvent("101");
        startedPlain(again, DashBoardActivity.class);
    }

    @Test
    public void loginRequiredEventGoesThroughLoginThenProfileStatusZeroThroughProfile() throws Exception {
        tap(EventListFragment.EventTime.Upcoming, "102");
        ShadowActivity.IntentForResult login = started(list, LoginActivity.class);
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        assertEquals("Log in with your registration email", ((TextView) la.findViewById(R.id.login_text)).getText().toString());
        EditText email = la.findViewById(R.id.login_email);
        la.findViewById(R.id.login_btn_login).performClick();
        assertEquals(la.getString(R.string.login_err_email), String.valueOf(email.getError()));
        email.setText("newcomer@example.org");
        ((EditText) la.findViewById(R.id.login_pin)).setText("9999");
        la.findViewById(R.id.login_btn_login).performClick();
        TextView error = la.findViewById(R.id.login_error);
        assertTrue("wrong pin", waitFor(() -> "The PIN is not correct.".equals(error.getText().toString())));
        ((EditText) la.findViewById(R.id.login_pin)).setText("1234");
        la.findViewById(R.id.login_btn_login).performClick();
        assertTrue(waitFor(la::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(la).getResultCode());
        shadowOf(list).receiveResult(login.intent, Activity.RESULT_OK, shadowOf(la).getResultIntent());

        // registered with the login's email, which has no profile yet (status 0)
        ShadowActivity.IntentForResult profile = started(list, ProfileActivity.class);
        assertNull(profile.intent.getStringExtra(ProfileActivity.ARG_PROFILE_ID));
        ProfileActivity pa = Robolectric.buildActivity(ProfileActivity.class, profile.intent).setup().get();
        EditText first = pa.findViewById(R.id.profile_first_name);
        pa.findViewById(R.id.profile_btn_save).performClick();
        assertEquals(pa.getString(R.string.profile_edit_err_first_name), String.valueOf(first.getError()));
        first.setText("Nia");
        ((EditText) pa.findViewById(R.id.profile_last_name)).setText("Okoro");
        pa.findViewById(R.id.profile_btn_save).performClick();
        assertTrue(waitFor(pa::isFinishing));
        assertFalse(TextUtils.isEmpty(EventPreferenceUtil.getString("profileid", "102")));
        shadowOf(list).receiveResult(profile.intent, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
        startedPlain(list, DashBoardActivity.class);
        assertEquals("102", EventEdgeApplication.EVENT_ID);
    }

    @Test
    public void profileStatusOneInPreLoginAppOpensTheProfileToComplete() throws Exception {
        EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre;
        EventPreferenceUtil.savePreference("user_email", "priya@example.org", "-1");
        list.openEvent("101");
        ShadowActivity.IntentForResult profile = started(list, ProfileActivity.class);
        assertEquals("5", profile.intent.getStringExtra(ProfileActivity.ARG_PROFILE_ID));
        ProfileActivity pa = Robolectric.buildActivity(ProfileActivity.class, profile.intent).setup().get();
        assertEquals("Priya", ((EditText) pa.findViewById(R.id.profile_first_name)).getText().toString());
        EditText last = pa.findViewById(R.id.profile_last_name);
        pa.findViewById(R.id.profile_btn_save).performClick();
        assertEquals(pa.getString(R.string.profile_edit_err_last_name), String.valueOf(last.getError()));
        last.setText("Raman");
        pa.findViewById(R.id.profile_btn_save).performClick();
        assertTrue(waitFor(pa::isFinishing));
        shadowOf(list).receiveResult(profile.intent, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
        started(list, CoachMarkActivity.class);
        assertEquals("2", EventPreferenceUtil.getString("profile_status", "101"));
    }

    @Test
    public void eventWithTwoLanguagesAsksForTheLanguage() throws Exception {
        SharedPreferenceUtil.putValue("multi_lang", true);
        SharedPreferenceUtil.save();
        tap(EventListFragment.EventTime.Past, "103");
        ShadowActivity.IntentForResult pick = started(list, LanguageListActivity.class);
        LanguageListActivity ll = Robolectric.buildActivity(LanguageListActivity.class, pick.intent).setup().get();
        ListView langs = ll.findViewById(R.id.language_list);
        assertEquals(2, langs.getAdapter().getCount());
        assertEquals("Français", langs.getAdapter().getItem(1).toString());
        langs.performItemClick(null, 1, 1);
        shadowOf(list).receiveResult(pick.intent, shadowOf(ll).getResultCode(), shadowOf(ll).getResultIntent());
        startedPlain(list, DashBoardActivity.class);
        assertEquals(2, EventPreferenceUtil.getInt("language_id", "103", 0));
        assertEquals("fr", LanguagesDAO.getCurrentLanguageCode());
    }

    @Test
    public void failedSyncOffersRetryAndCancel() throws Exception {
        // not registered for 104: the server doesn't know the device
        SyncEventFragment.show(list, "104");
        settle();
        SyncEventFragment sync = (SyncEventFragment) list.getSupportFragmentManager().findFragmentByTag(SyncEventFragment.TAG);
        View buttons = sync.getView().findViewById(R.id.sync_error_buttons);
        assertTrue(waitFor(() -> buttons.getVisibility() == View.VISIBLE));
        assertEquals("Unknown device", ((TextView) sync.getView().findViewById(R.id.sync_message)).getText().toString());
        sync.getView().findViewById(R.id.sync_btn_retry).performClick();
        assertEquals(View.GONE, buttons.getVisibility());
        assertTrue(waitFor(() -> buttons.getVisibility() == View.VISIBLE));
        sync.getView().findViewById(R.id.sync_btn_cancel).performClick();
        settle();
        assertNull(list.getSupportFragmentManager().findFragmentByTag(SyncEventFragment.TAG));
        assertFalse(list.isFinishing());
    }
}
