/*
 * Drives the group chat end to end. openAs saves an attendee email for event 101 and opens the
 * event through TestSupport. openGroup builds UserGroupListActivity, clicks its only row, checks
 * the intent that click started and builds UserTopicDetailActivity from it. rows() turns the
 * chat's RecyclerView into strings, and the tests compare those strings after posting text and
 * photos, searching, being refused and adding a member. With the looper paused, results are polled
 * through TestSupport.waitFor or settle instead of being read at once.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAPI;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9 against the stand-in backend: Maya owns the group Volunteers (1), Alex is a member. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupChatTest {

    /**
     * A message the group already has. openGroup waits for it, so seeing it means the chat's
     * history has loaded.
     */
    private static final String GATE = "Volunteers: we meet at gate B at 8.";

    /** Opens event 101 through the launcher, registered with the attendee's email. */
    private static Activity openAs(String email) throws Exception {
        // The email is saved for event 101 before the event opens, so the launcher opens it as
        // that attendee. The returned activity is the launcher, from which a test can take the
        // dashboard intent.
        EventPreferenceUtil.savePreference("user_email", email, "101");
        return TestSupport.openEvent("101");
    }

    /** The group list's one row (each user here is in one group) clicked: the chat it opens. */
    private static UserTopicDetailActivity openGroup(Intent groupList, boolean owner) throws Exception {
        // Most tests pass null here and build the list without the dashboard's intent. Only
        // dashboardOpensGroupListWhoseRowOpensTheChat passes the real one.
        UserGroupListActivity list = Robolectric.buildActivity(UserGroupListActivity.class, groupList).setup().get();
        ListView groups = list.findViewById(R.id.group_list);
        // waitFor returns a boolean that is asserted, so a list that never reaches exactly one row
        // fails here rather than clicking a missing row.
        assertTrue(TestSupport.waitFor(() -> groups.getAdapter().getCount() == 1));
        shadowOf(groups).performItemClick(0);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(UserTopicDetailActivity.class.getName(), chat.getComponent().getClassName());
        // The four extras are joined so one assertion checks them all. For the owner it must read
        // "G 1 Volunteers true". The default for visibility is !owner, so a missing extra always
        // fails.
        assertEquals("G 1 Volunteers " + owner, chat.getStringExtra("group_type") + " " + chat.getStringExtra("row_id") + " "
                + chat.getStringExtra("row_title") + " " + chat.getBooleanExtra("visibility", !owner));
        UserTopicDetailActivity screen = Robolectric.buildActivity(UserTopicDetailActivity.class, chat).setup().get();
        assertTrue(TestSupport.waitFor(() -> rows(screen).contains(GATE)));
        return screen;
    }

    /** The chat's messages top to bottom: the text, and "+photo" for a row showing a posted picture. */
    private static List<String> rows(UserTopicDetailActivity chat) {
        RecyclerView view = chat.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = view.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets a new holder that is bound directly, not read from laid-out
            // children. This way every item is seen, even one off screen in the test window.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(R.id.txtDetail);
            View photo = holder.itemView.findViewById(R.id.imgPhoto);
            // Rows whose layout has no txtDetail are skipped. A row that has one is assumed to
            // also have imgPhoto.
            if (text != null) {
                // String.valueOf turns a null tag into "null", which has no "feed_" and so counts
                // as no photo. A photo also counts only while it is VISIBLE.
                boolean posted = photo.getVisibility() == View.VISIBLE && String.valueOf(photo.getTag()).contains("feed_");
                rows.add(text.getText() + (posted ? "+photo" : ""));
            }
        }
        return rows;
    }

    private static void post(UserTopicDetailActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.editComment)).setText(text);
        // Clicking only starts the send and does not wait for it. Callers then settle or poll.
        chat.findViewById(R.id.btnGo).performClick();
    }

    /** Waits past the reload that clearing the search box after a post starts, for the bottom row. */
    private static void assertLastRowBecomes(UserTopicDetailActivity chat, String row) throws Exception {
        TestSupport.settle();
        // rows() is rebuilt on every poll. The expected row is the failure message, so a timeout
        // shows what was awaited.
        assertTrue(row, TestSupport.waitFor(() -> rows(chat).size() > 0 && rows(chat).get(rows(chat).size() - 1).equals(row)));
    }

    /** Picks a picture through the preview's chooser and the gallery. */
    private static void choosePhoto(UserTopicDetailActivity chat) throws Exception {
        chat.findViewById(R.id.imageSocialSharePreview).performClick();
        // Item 0 of the chooser is the gallery choice, as the ACTION_GET_CONTENT check below
        // confirms.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // nanoTime gives each pick a new name. A test picks twice, and Files.copy without
        // REPLACE_EXISTING throws if the target file already exists.
        File picked = new File(chat.getCacheDir(), "picked" + System.nanoTime() + ".png");
        // This path is relative to the directory the tests run in.
        Files.copy(new File("stubs/data/images/feed_media_1.png").toPath(), picked.toPath());
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The cancel button appearing is the sign that the picked image is now attached to the
        // next post.
        assertTrue(TestSupport.waitFor(() -> chat.findViewById(R.id.imageCancel).getVisibility() == View.VISIBLE));
    }

    @Test
    public void dashboardOpensGroupListWhoseRowOpensTheChat() throws Exception {
        // The launcher's next started activity is the intent used to build the dashboard.
        Intent home = shadowOf(openAs("maya@example.org")).getNextStartedActivity();
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, home).setup().get();
        GridView modules = dashboard.findViewById(R.id.dashboard_modules);
        assertEquals("Group Chat", modules.getAdapter().getItem(3).toString());
        // The click passes position 3 and id 3 with no view, matching the module asserted just
        // above.
        modules.performItemClick(null, 3, 3);
        Intent groupList = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(UserGroupListActivity.class.getName(), groupList.getComponent().getClassName());
        openGroup(groupList, true);
    }

    @Test
    public void messagesShowOldestFirstWithTheNewestAtTheBottom() throws Exception {
        openAs("maya@example.org");
        // Both messages are added to group 1 through the API before the chat opens, so they arrive
        // with its history.
        SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, "first of two", 0, null, "1", "G");
        SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, "second of two", 0, null, "1", "G");
        List<String> rows = rows(openGroup(null, true));
        // GATE sitting above the new messages, and those two being last in the order sent,
        // together show oldest first.
        assertTrue(rows.toString(), rows.indexOf(GATE) < rows.indexOf("first of two"));
        assertEquals(List.of("first of two", "second of two"), rows.subList(rows.size() - 2, rows.size()));
    }

    @Test
    public void messagePhotoMessageAndPhotoAlonePostAndAppearAtTheBottom() throws Exception {
        openAs("maya@example.org");
        UserTopicDetailActivity chat = openGroup(null, true);
        // The padding is trimmed: "  see you at the gate  " must show as "see you at the gate",
        // and the box is emptied afterwards.
        post(chat, "  see you at the gate  ");
        assertLastRowBecomes(chat, "see you at the gate");
        assertEquals("", ((EditText) chat.findViewById(R.id.editComment)).getText().toString());

        choosePhoto(chat);
        post(chat, "the stand");
        assertLastRowBecomes(chat, "the stand+photo");
        // A post that carries a photo clears the attachment, so the cancel button is hidden again.
        assertEquals(View.GONE, chat.findViewById(R.id.imageCancel).getVisibility());

        choosePhoto(chat);
        // With a photo attached, empty text still posts, and the row shows only "+photo".
        post(chat, "");
        assertLastRowBecomes(chat, "+photo");
        List<String> rows = rows(chat);
        assertEquals(List.of("see you at the gate", "the stand+photo", "+photo"), rows.subList(rows.size() - 3, rows.size()));
    }

    @Test
    public void emptyOrTooLongMessageIsRefused() throws Exception {
        openAs("maya@example.org");
        UserTopicDetailActivity chat = openGroup(null, true);
        List<String> before = rows(chat);
        // Spaces alone count as empty: the field gets an error. 281 characters is one over the
        // limit and shows a toast instead.
        post(chat, "   ");
        assertEquals("Please enter a message.", String.valueOf(((EditText) chat.findViewById(R.id.editComment)).getError()));
        post(chat, "x".repeat(281));
        assertEquals("A message can have at most 280 characters.", ShadowToast.getTextOfLatestToast());
        TestSupport.settle();
        // btnGo staying enabled after settle, together with unchanged rows, shows that neither
        // attempt sent anything.
        assertTrue("nothing sent", chat.findViewById(R.id.btnGo).isEnabled());
        assertEquals(before, rows(chat));
    }

    @Test
    public void searchNarrowsTheMessages() throws Exception {
        openAs("maya@example.org");
        SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, "lunch is at noon", 0, null, "1", "G");
        UserTopicDetailActivity chat = openGroup(null, true);
        assertTrue(rows(chat).contains("lunch is at noon"));
        ((CustomSearchView) chat.findViewById(R.id.customSearchView)).setText("GATE b");
        assertTrue(TestSupport.waitFor(() -> List.of(GATE).equals(rows(chat))));
    }

    @Test
    public void ownerAddsAnAttendeeAndTheChatClosesWithOk() throws Exception {
        openAs("maya@example.org");
        UserTopicDetailActivity chat = openGroup(null, true);
        // base_btn_right_action1 is the add button, and the owner must see it.
        View add = chat.findViewById(R.id.base_btn_right_action1);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // The intent is kept so the add screen's result can be delivered back to this same request
        // later.
        Intent addIntent = shadowOf(chat).getNextStartedActivityForResult().intent;

        AddUserGroupActivity adding = Robolectric.buildActivity(AddUserGroupActivity.class, addIntent).setup().get();
        ListView candidates = adding.findViewById(R.id.group_member_list);
        assertTrue(TestSupport.waitFor(() -> candidates.getAdapter().getCount() > 0));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < candidates.getAdapter().getCount(); i++) {
            names.add(candidates.getAdapter().getItem(i).toString());
        }
        // not the owner Maya, not the member Alex, not Priya who is not searchable
        assertFalse(names.toString(), String.valueOf(names).matches(".*(Maya|Alex|Priya).*"));
        View addButton = adding.findViewById(R.id.group_member_add);
        // The add button stays disabled until a candidate is selected.
        assertFalse(addButton.isEnabled());
        shadowOf(candidates).performItemClick(names.indexOf("Sam Okafor (Water Works)"));
        addButton.performClick();
        assertTrue(TestSupport.waitFor(adding::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());

        // Passing RESULT_OK back must close the chat with RESULT_OK as well, so the result travels
        // on to the group list.
        shadowOf(chat).receiveResult(addIntent, Activity.RESULT_OK, null);
        assertTrue(chat.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
    }

    @Test
    public void memberWhoIsNotTheOwnerHasNoAddButton() throws Exception {
        openAs("alex@example.org");
        UserTopicDetailActivity chat = openGroup(null, false);
        // assertNotEquals VISIBLE accepts both GONE and INVISIBLE.
        assertNotEquals(View.VISIBLE, chat.findViewById(R.id.base_btn_right_action1).getVisibility());
    }
}
