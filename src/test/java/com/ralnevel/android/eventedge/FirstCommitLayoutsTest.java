/*
 * Table-driven check that inflates each listed layout under AppBaseTheme and, where a row says so,
 * narrows the search to one child view. It then asserts that every listed id is present and is an
 * instance of the listed class. Failure messages name the layout and the id by resource entry
 * name, and for a type mismatch they also name the class actually found. A layout may appear in
 * several rows to check ids nested inside different children.
 */
package com.ralnevel.android.eventedge;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.android.volley.ui.NetworkImageView;
import com.astuetz.PagerSlidingTabStrip;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.ui.*;
import com.viewpagerindicator.TitlePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every first-commit layout inflates with the app theme, and holds the ids its code looks up,
 * with the view types the code casts them to.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FirstCommitLayoutsTest {

    /** The rows of a feed, as SocialStreamAdapter.FeedHolder reads them. */
    private static final Object[] FEED = {R.id.iv_userPic, RoundedImageView.class, R.id.txtTitle, CustomTextView.class,
            R.id.txtSubTitle1, CustomTextView.class, R.id.txtSubTitle2, CustomTextView.class, R.id.txtDate, TextView.class,
            R.id.txtDetail, LinkEnabledTextView.class, R.id.imgPhoto, ImageView.class, R.id.bottomBar, View.class,
            R.id.replyCount, CustomTextView.class, R.id.txtReplies, CustomTextView.class, R.id.progress, View.class,
            R.id.iv_favourite, ImageView.class, R.id.iv_report, ImageView.class};

    /** layout, the view the ids are looked up in (0: the root), then pairs of id and type. */
    private static final Object[][] LAYOUTS = {
            {R.layout.checkbox_layout, 0, R.id.checkLayout, LinearLayout.class, R.id.checkBox, CheckBox.class,
                    R.id.txt_checkBox, CustomTextView.class},
            {R.layout.search_bar_common, 0, R.id.et_search, EditText.class, R.id.btnCancelSearch, ImageView.class,
                    R.id.btn_sort, ImageView.class},
            {R.layout.speakerlist, 0, R.id.customSearchView, CustomSearchView.class, R.id.pager, ViewPager.class,
                    R.id.indicator, TitlePageIndicator.class, R.id.viewpagerlayout, View.class, R.id.content, ViewGroup.class},
            {R.layout.about_list, 0, R.id.about_content, ViewGroup.class},
            {R.layout.cms_listitem, 0, R.id.img_icon, NetworkImageView.class, R.id.txt_title, TextView.class},
            {R.layout.my_profile_info, 0, R.id.lblVersion, CustomTextView.class, R.id.lblSignOut, CustomTextView.class,
                    R.id.lblwebsite, CustomTextView.class, R.id.lblAddnewEmail, CustomTextView.class,
                    R.id.listView, ListView.class, com.onesignal.R.id.progressBar, View.class},
            {R.layout.account_email_listitem, 0, R.id.txt_email, TextView.class, R.id.deleteEmail, ImageView.class},
            {R.layout.event_list_main, 0, R.id.splashImage, View.class, R.id.eventListLayout, View.class,
                    R.id.customSearchView, CustomSearchView.class, R.id.tabs, PagerSlidingTabStrip.class,
                    R.id.pager, ViewPager.class, R.id.moduleName, TextView.class, R.id.img_back, CustomImageButton.class,
                    R.id.btnRefresh, CustomImageButton.class, R.id.btnScanQR, CustomImageButton.class,
                    R.id.topProgressBar, View.class, R.id.toplayout, View.class},
            {R.layout.event_list_item, 0, R.id.eventListItemMain, View.class, R.id.ivEventIcon, ImageView.class,
                    R.id.txtEventName, TextView.class, R.id.txtEventLocation, TextView.class,
                    R.id.txtEventDate, TextView.class, R.id.txtEventTag, TextView.class},
            {R.layout.social_setting, 0, R.id.lytLinkedIn, LinearLayout.class, R.id.lytTwitter, LinearLayout.class,
                    R.id.lytFacebook, LinearLayout.class, R.id.facebookFragmentcontainer, ViewGroup.class},
            {R.layout.social_setting, R.id.lytLinkedIn, R.id.lblLinkedInConnected, CustomTextView.class},
            {R.layout.social_setting, R.id.lytTwitter, R.id.lbltwitterConnected, CustomTextView.class},
            {R.layout.social_setting, R.id.lytFacebook, R.id.lblFacebookConnected, CustomTextView.class},
            {R.layout.topic_detail_list, 0, R.id.btnGo, ImageView.class, R.id.progressBar, ProgressBar.class,
                    R.id.editComment, CustomEditText.class, R.id.imageCancel, ImageView.class,
                    R.id.imageSocialSharePreview, ImageView.class, R.id.chatErrorView, LinearLayout.class,
                    R.id.customSearchView, CustomSearchView.class, R.id.socialChoosePhotoFragment, ViewGroup.class,
                    R.id.topic_content, ViewGroup.class},
            {R.layout.social_feed_detail, 0, R.id.content, ViewGroup.class},
            {R.layout.social_feed_main, 0, R.id.pager, CustomViewPager.class, R.id.customSearchView, CustomSearchView.class,
                    R.id.indicator, TitlePageIndicator.class, R.id.viewpagerlayout, View.class, R.id.content, ViewGroup.class},
            {R.layout.social_stream_fragment, 0, R.id.recyclerView, RecyclerView.class,
                    R.id.swipe_container, SwipyRefreshLayout.class, R.id.progressBar, View.class,
                    R.id.offlineView, RetryErrorView.class, R.id.errorView, ErrorView.class,
                    R.id.txtNewStories, CustomTextView.class},
            {R.layout.social_stream_fragment, R.id.errorView, R.id.img_blank, ImageView.class, R.id.txt_err, TextView.class},
            {R.layout.social_feed_item_new, 0, FEED},
            {R.layout.page_listview_loading, 0, R.id.progrressBar, View.class, R.id.btnRetry, View.class},
            {R.layout.social_feed_post, 0, R.id.mainContent, View.class, R.id.btnSocialShareCancel, View.class,
                    R.id.btnSocialShareDone, View.class, R.id.txt_charleft, TextView.class, R.id.et_msg, EditText.class,
                    R.id.contentArea, View.class, R.id.imageSocialSharePreview, ImageView.class,
                    R.id.imageCancel, ImageView.class, R.id.btnSocialSetting, ImageView.class,
                    R.id.btnFacebookShare, ImageView.class, R.id.btnTwitterShare, ImageView.class,
                    R.id.btnLinkedIn, ImageView.class, R.id.socialChoosePhotoFragment, ViewGroup.class,
                    R.id.socialShareFacebook, ViewGroup.class, R.id.detailScrollView, View.class},
            // the feed replied to is shown in detailScrollView
            {R.layout.social_feed_post, R.id.detailScrollView, FEED},
    };

    @Test
    public void everyLayoutInflatesWithTheIdsAndTypesItsCodeUses() {
        // Wrapping the application in the app theme lets theme attributes used by the layouts and
        // custom views resolve while inflating. Without it, inflation can fail on an unresolved
        // attribute.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppBaseTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] row : LAYOUTS) {
            // Entry names are resolved once per row so failure messages show a readable layout
            // name rather than a raw integer id.
            String layout = context.getResources().getResourceEntryName((Integer) row[0]);
            // A throwaway FrameLayout parent lets the root's layout parameters be read against a
            // real parent. Because attachToRoot is false, the root view itself is returned, not
            // the parent.
            View root = inflater.inflate((Integer) row[0], new FrameLayout(context), false);
            // A scope of 0 means the root; any other value is an id looked up inside it. For
            // example, the social_setting row with lytTwitter requires lbltwitterConnected to lie
            // inside that child, not merely somewhere in the layout.
            View scope = (Integer) row[1] == 0 ? root : root.findViewById((Integer) row[1]);
            // A null scope means the scope id is missing from the layout. Asserting here gives a
            // named failure instead of a NullPointerException in the loop.
            assertNotNull(layout + ": scope", scope);
            // When the third cell is itself an array, as with FEED, it supplies the pairs, so one
            // list serves both the feed item layout and the feed shown inside social_feed_post.
            // Otherwise the pairs are the rest of the row; a row of length 8 yields 6 cells, which
            // is three id/type pairs.
            Object[] pairs = row[2] instanceof Object[] ? (Object[]) row[2] : Arrays.copyOfRange(row, 2, row.length);
            // The loop steps two at a time: pairs[i] is an id and pairs[i + 1] its expected class.
            // An odd-length list would fail with ArrayIndexOutOfBoundsException.
            for (int i = 0; i < pairs.length; i += 2) {
                String id = context.getResources().getResourceEntryName((Integer) pairs[i]);
                // findViewById also matches the scope itself and searches all its descendants. If
                // an id occurs more than once, the first match found is the one checked.
                View view = scope.findViewById((Integer) pairs[i]);
                assertNotNull(layout + " has " + id, view);
                // isInstance accepts subclasses. View.class or ViewGroup.class therefore only
                // require a view of that kind under the id, while a custom class requires that
                // widget or a subclass of it.
                assertTrue(layout + ": " + id + " is " + view.getClass().getSimpleName(),
                        ((Class<?>) pairs[i + 1]).isInstance(view));
            }
        }
    }
}
