/*
 * Gives a ListFragment's built-in empty text a centred layout with an optional picture above it.
 */
package com.ralnevel.android.eventedge;

import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * ListFragment whose empty view shows a picture above its text.
 */
public class BaseCustomListFragment extends ListFragment {

    /**
     * Uses ListFragment's standard empty view, so the fragment must keep the default content view.
     *
     * @param text        shown when the list has no rows
     * @param drawableRes picture above the text, 0 for none
     */
    public void setEmptyViewToListFragment(String text, int drawableRes) {
        setEmptyText(text);
        // getListView needs the fragment's content view to exist, so this is called after the view
        // is created.
        View emptyView = getListView().getEmptyView();
        // Only a TextView empty view is styled; any other kind keeps just the text from
        // setEmptyText.
        if (emptyView instanceof TextView) {
            TextView emptyText = (TextView) emptyView;
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
            // A 16 dp gap between picture and text, converted to pixels: 32 px at density 2.0.
            emptyText.setCompoundDrawablePadding((int) (16 * getResources().getDisplayMetrics().density));
        }
    }
}
