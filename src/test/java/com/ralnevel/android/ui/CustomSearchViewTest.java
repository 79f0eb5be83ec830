/*
 * Builds a bare activity holding a themed CustomSearchView and records every listener call to test
 * the sort popup. The popup opens from the sort button, closes on a choice, reports the choice
 * through onSort and then carries it into onSearch. Each recorded string includes
 * getSortingPosition as seen inside onSort. That also checks that the view stores the choice
 * before it calls the listener.
 */
package com.ralnevel.android.ui;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnevel.android.eventedge.TestSupport;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sort button opens the popup; choosing an item hides it, reports the choice to onSort (with
 * getSortingPosition already the new one), sends it with later queries and checks it when the
 * popup opens again.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CustomSearchViewTest {

    @Test
    public void choosingASortItemReportsAndMarksIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is created inside the app's base theme rather than the bare activity's.
        CustomSearchView search = new CustomSearchView(new ContextThemeWrapper(activity, R.style.AppBaseTheme));
        activity.setContentView(search);
        List<String> calls = new ArrayList<>();
        search.setSearchListener(new CustomSearchView.SearchViewListener() {
            @Override
            public void onSort(AdapterView<?> parent, View view, int position, long id) {
                calls.add("sort " + position + " " + search.getSortingPosition());
            }

            @Override
            public void onSearch(CharSequence query, int sortingPosition) {
                calls.add("search " + query + " " + sortingPosition);
            }

            @Override
            public void onSearchClear() {
            }
        });
        // Three items; a non-empty array makes the sort button visible.
        search.setSortArray(new String[]{"Name", "Date", "Place"});
        assertEquals(View.VISIBLE, search.getSortingButton().getVisibility());

        search.getSortingButton().performClick();
        TestSupport.settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        assertEquals(3, list.getCount());
        // Clicks row 2 with id 2, as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertFalse(popup.isShowing());

        search.setText("ab");
        // onSort saw position 2 with getSortingPosition already 2, and the later search passed
        // sort 2.
        assertEquals(List.of("sort 2 2", "search ab 2"), calls);

        search.getSortingButton().performClick();
        assertTrue(popup.isShowing());
        // When reopened, the popup's list shows the chosen row as checked.
        assertEquals(2, list.getCheckedItemPosition());

        // an empty array hides the button
        search.setSortArray(new String[0]);
        assertEquals(View.GONE, search.getSortingButton().getVisibility());
    }
}
