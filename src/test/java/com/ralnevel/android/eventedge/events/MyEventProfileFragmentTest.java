package com.ralnevel.android.eventedge.events;

import android.content.Intent;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralnevel.android.eventedge.TestSupport.waitFor;
import static com.ralnevel.android.eventedge.events.EventListActivityTest.started;
import static com.ralnevel.android.eventedge.events.EventListActivityTest.startedPlain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The My account tab of a Pre login app: the account's emails listed, added and deleted; sign out. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MyEventProfileFragmentTest {

    @After
    public void restore() {
        EventEdgeApplication.appLoginType = Constants.AppLoginType.Post;
    }

    /** "email" or "email x" (x: it can be deleted) for each row. */
    private static List<String> rows(ListView emails) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < emails.getAdapter().getCount(); i++) {
            View row = emails.getAdapter().getView(i, null, emails);
            rows.add(((TextView) row.findViewById(R.id.txt_email)).getText()
                    + (row.findViewById(R.id.deleteEmail).getVisibility() == View.VISIBLE ? " x" : ""));
        }
        return rows;
    }

    @Test
    public void accountTabListsAddsAndDeletesEmailsAndSignsOut() throws Exception {
        EventEdgeApplication.appLoginType = Constants.AppLoginType.Pre;
        EventEdgeApplication.EVENT_ID = null;
        EventPreferenceUtil.savePreference("user_email", "alex@example.org", "-1");
        TestSupport.openEvent("101");
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class).setup().get();
        while (shadowOf(list).getNextStartedActivity() != null) {
            // drops the first launcher's starts
        }
        ViewPager pager = list.findViewById(R.id.pager);
        assertEquals(list.getString(R.string.events_tab_my_profile), pager.getAdapter().getPageTitle(2));
        pager.setCurrentItem(2);
        MyEventProfileFragment account = null;
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyEventProfileFragment) {
                account = (MyEventProfileFragment) f;
            }
        }
        ListView emails = account.getView().findViewById(R.id.listView);
        // the device's own address (not deletable), then the account's from the server
        List<String> listed = Arrays.asList("alex@example.org", "alex.work@example.org x");
        assertTrue(waitFor(() -> listed.equals(rows(emails))));

        account.getView().findViewById(R.id.lblAddnewEmail).performClick();
        ShadowActivity.IntentForResult add = started(list, AddEmailActivity.class);
        AddEmailActivity addEmail = Robolectric.buildActivity(AddEmailActivity.class, add.intent).setup().get();
        EditText field = addEmail.findViewById(R.id.add_email_email);
        field.setText("alex.home");
        addEmail.findViewById(R.id.add_email_btn_add).performClick();
        assertEquals(addEmail.getString(R.string.add_email_err_invalid), String.valueOf(field.getError()));
        field.setText("alex.work@example.org");
        addEmail.findViewById(R.id.add_email_btn_add).performClick();
        TextView error = addEmail.findViewById(R.id.add_email_error);
        assertTrue("already there", waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertTrue(error.getText().toString().startsWith("Already exists"));
        field.setText("alex.home@example.org");
        addEmail.findViewById(R.id.add_email_btn_add).performClick();
        assertTrue(waitFor(addEmail::isFinishing));
        shadowOf(list).receiveResult(add.intent, shadowOf(addEmail).getResultCode(), null);
        List<String> added = Arrays.asList("alex@example.org", "alex.work@example.org x", "alex.home@example.org x");
        assertTrue(waitFor(() -> added.equals(rows(emails))));

        emails.getAdapter().getView(2, null, emails).findViewById(R.id.deleteEmail).performClick();
        assertTrue(waitFor(() -> listed.equals(rows(emails))));
        assertEquals(list.getString(R.string.add_email_remove_email_success), ShadowToast.getTextOfLatestToast());

        account.getView().findViewById(R.id.lblSignOut).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent logout = startedPlain(list, DashBoardActivity.class);
        assertTrue(logout.getBooleanExtra(DashBoardActivity.KEY_LOGOUT, false));
        assertTrue(TextUtils.isEmpty(EventPreferenceUtil.getString("device_key", "101")));
    }
}
