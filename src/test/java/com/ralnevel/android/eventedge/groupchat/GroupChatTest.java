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
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAPI;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: group chat against the stand-in backend. Maya (profile 3) owns "Volunteers" (group 1),
 * Alex (profile 2) is a member of it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GroupChatTest {

    private static final String GATE = "Volunteers: we meet at gate B at 8.";

    /** Opens event 101 through the launcher, registered with the email of that attendee. */
    private static Activity openAs(String email) throws Exception {
        EventPreferenceUtil.savePreference("user_email", email, "101");
        return TestSupport.openEvent("101");
    }

    /** The group list's row for the group, clicked: the intent it starts. */
    private static Intent clickGroup(UserGroupListActivity list, String title) throws Exception {
        ListView groups = list.findViewById(R.id.group_list);
        assertTrue(TestSupport.waitFor(() -> groups.getAdapter().getCount() > 0));
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            if (title.equals(groups.getAdapter().getItem(i).toString())) {
                shadowOf(groups).performItemClick(i);
            }
        }
        return shadowOf(list).getNextStartedActivity();
    }

    private static UserTopicDetailActivity chat(boolean owner) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserTopicDetailActivity.class)
                .putExtra("group_type", "G").putExtra("row_id", "1").putExtra("row_title", "Volunteers")
                .putExtra("visibility", owner);
        UserTopicDetailActivity chat = Robolectric.buildActivity(UserTopicDetailActivity.class, intent).setup().get();
        assertTrue(TestSupport.waitFor(() -> !rows(chat).isEmpty()));
        return chat;
    }

    /** The chat's rows top to bottom: the text, and "+photo" when the row shows a picture. */
    private static List<String> rows(UserTopicDetailActivity chat) {
        RecyclerView view = chat.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = view.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(R.id.txtDetail);
            View photo = holder.itemView.findViewById(R.id.imgPhoto);
            if (text != null) {
                rows.add(text.getText() + (photo.getVisibility() == View.VISIBLE && String.valueOf(photo.getTag()).contains("feed_")
                        ? "+photo" : ""));
            }
        }
        return rows;
    }

    private static void post(UserTopicDetailActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.editComment)).setText(text);
        chat.findViewById(R.id.btnGo).performClick();
    }

    /** Picks a picture through the preview's chooser and the gallery, as the user does. */
    private static void choosePhoto(UserTopicDetailActivity chat) throws Exception {
        chat.findViewById(R.id.imageSocialSharePreview).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(chat.getCacheDir(), "picked_" + System.nanoTime() + ".png");
        Files.copy(new File("stubs/data/images/feed_media_1.png").toPath(), picked.toPath());
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(TestSupport.waitFor(() -> chat.findViewById(R.id.imageCancel).getVisibility() == View.VISIBLE));
    }

    @Test
    public void dashboardOpensGroupListWhoseRowOpensTheChat() throws Exception {
        Intent home = shadowOf(openAs("maya@example.org")).getNextStartedActivity();
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, home).setup().get();
        GridView modules = dashboard.findViewById(R.id.dashboard_modules);
        for (int i = 0; i < DashBoardDAO.getDashboardIcons().size(); i++) {
            if (DashBoardDAO.getDashboardIcons().get(i).getFk_feature_id() == 46) {
                modules.performItemClick(null, i, i);
            }
        }
        Intent groupList = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(UserGroupListActivity.class.getName(), groupList.getComponent().getClassName());

        Intent chat = clickGroup(Robolectric.buildActivity(UserGroupListActivity.class, groupList).setup().get(), "Volunteers");
        assertEquals(UserTopicDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("G", chat.getStringExtra("group_type"));
        assertEquals("1", chat.getStringExtra("row_id"));
        assertEquals("Volunteers", chat.getStringExtra("row_title"));
        assertTrue("the owner's row", chat.getBooleanExtra("visibility", false));
    }

    @Test
    public void messagesShowOldestFirstWithTheNewestAtTheBottom() throws Exception {
        openAs("maya@example.org");
        SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, "first of two", 0, null, "1", "G");
        SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, "second of two", 0, null, "1", "G");

        List<String> rows = rows(chat(true));
        assertTrue(rows.toString(), rows.indexOf(GATE) >= 0 && rows.indexOf(GATE) < rows.indexOf("first of two"));
        assertEquals(List.of("first of two", "second of two"), rows.subList(rows.size() - 2, rows.size()));
    }

    @Test
    public void messagePhotoMessageAndPhotoAlonePostAndAppearAtTheBottom() throws Exception {
        openAs("maya@example.org");
        UserTopicDetailActivity chat = chat(true);

        post(chat, "  see you at the gate  ");
        assertTrue(TestSupport.waitFor(() -> rows(chat).get(rows(chat).size() - 1).equals("see you at the gate")));
        assertEquals("", ((EditText) chat.findViewById(R.id.editComment)).getText().toString());

        choosePhoto(chat);
        post(chat, "the stand");
        assertTrue(TestSupport.waitFor(() -> rows(chat).get(rows(chat).size() - 1).equals("the stand+photo")));
        assertEquals(View.GONE, chat.findViewById(R.id.imageCancel).getVisibility());

        choosePhoto(chat);
        post(chat, "");
        assertTrue(TestSupport.waitFor(() -> rows(chat).get(rows(chat).size() - 1).equals("+photo")));
        List<String> rows = rows(chat);
        assertEquals(List.of("see you at the gate", "the stand+photo", "+photo"), rows.subList(rows.size() - 3, rows.size()));
    }

    @Test
    public void emptyOrTooLongMessageIsRefused() throws Exception {
        openAs("maya@example.org");
        UserTopicDetailActivity chat = chat(true);
        List<String> before = rows(chat);
        EditText message = chat.findViewById(R.id.editComment);

        post(chat, "   ");
        assertEquals("Please enter a message.", String.valueOf(message.getError()));
        post(chat, "x".repeat(281));
        assertEquals("A message can have at most 280 characters.", ShadowToast.getTextOfLatestToast());
        TestSupport.settle();
        assertTrue("nothing sent", chat.findViewById(R.id.btnGo).isEnabled());
        assertEquals(before, rows(chat));
    }

    @Test
    public void searchNarrowsTheMessages() throws Exception {
        openAs("maya@example.org");
        SocialStreamAPI.manageFeed(Constants.FeedAction.ADD, "lunch is at noon", 0, null, "1", "G");
        UserTopicDetailActivity chat = chat(true);
        assertTrue(rows(chat).size() >= 2);

        ((CustomSearchView) chat.findViewById(R.id.customSearchView)).setText("GATE b");
        assertTrue(TestSupport.waitFor(() -> List.of(GATE).equals(rows(chat))));
    }

    @Test
    public void ownerAddsAnAttendeeAndTheChatClosesWithOk() throws Exception {
        openAs("maya@example.org");
        UserTopicDetailActivity chat = chat(true);
        View add = chat.findViewById(R.id.base_btn_right_action1);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent addIntent = shadowOf(chat).getNextStartedActivityForResult().intent;

        AddUserGroupActivity adding = Robolectric.buildActivity(AddUserGroupActivity.class, addIntent).setup().get();
        ListView candidates = adding.findViewById(R.id.group_member_list);
        assertTrue(TestSupport.waitFor(() -> candidates.getAdapter().getCount() > 0));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < candidates.getAdapter().getCount(); i++) {
            names.add(candidates.getAdapter().getItem(i).toString());
        }
        // not the owner, not the member Alex, not Priya who is not searchable
        assertFalse(names.toString(), names.contains("Maya Chen (Open Hands)") || names.contains("Alex Morgan (Acme Relief)")
                || names.contains("Priya"));
        View addButton = adding.findViewById(R.id.group_member_add);
        assertFalse(addButton.isEnabled());
        shadowOf(candidates).performItemClick(names.indexOf("Sam Okafor (Water Works)"));
        assertTrue(addButton.isEnabled());
        addButton.performClick();
        assertTrue(TestSupport.waitFor(adding::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());

        shadowOf(chat).receiveResult(addIntent, Activity.RESULT_OK, null);
        assertTrue(chat.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());

        AddUserGroupActivity again = Robolectric.buildActivity(AddUserGroupActivity.class, addIntent).setup().get();
        ListView left = again.findViewById(R.id.group_member_list);
        assertTrue(TestSupport.waitFor(() -> again.findViewById(R.id.group_member_progress).getVisibility() == View.GONE));
        for (int i = 0; i < left.getAdapter().getCount(); i++) {
            assertNotEquals("Sam is a member now", "Sam Okafor (Water Works)", left.getAdapter().getItem(i).toString());
        }
    }

    @Test
    public void memberWhoIsNotTheOwnerHasNoAddButton() throws Exception {
        openAs("alex@example.org");
        Intent intent = clickGroup(Robolectric.buildActivity(UserGroupListActivity.class).setup().get(), "Volunteers");
        assertFalse(intent.getBooleanExtra("visibility", true));
        UserTopicDetailActivity chat = Robolectric.buildActivity(UserTopicDetailActivity.class, intent).setup().get();
        assertTrue(TestSupport.waitFor(() -> rows(chat).contains(GATE)));
        assertNotEquals(View.VISIBLE, chat.findViewById(R.id.base_btn_right_action1).getVisibility());
    }
}
