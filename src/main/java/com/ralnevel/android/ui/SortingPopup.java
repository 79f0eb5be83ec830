/*
 * Wraps a single-choice ListView in a focusable PopupWindow that is a fixed density-scaled width
 * wide and as tall as its content. The owner reads the list through getSortingListview to attach
 * its click handler. It calls showPopup with the current choice to drop the list below an anchor,
 * and calls hidePopup once a choice is made. A touch outside also dismisses the popup.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A drop-down list of sort choices with the current one checked. The owner listens to item
 * clicks on getSortingListview and hides the popup itself.
 */
public class SortingPopup {

    private static final int POPUP_WIDTH_DP = 220;

    private final PopupWindow popupWindow;
    private final ListView listView;

    public SortingPopup(Context context, String[] items) {
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, items));

        // The dp value is scaled by display density and truncated by the cast. At density 2.0 the
        // popup is 440 px wide; at 1.5 it is 330.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, POPUP_WIDTH_DP,
                context.getResources().getDisplayMetrics());
        popupWindow = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup dismiss it. The theme's window background
        // colour keeps the row text readable in light and dark themes.
        popupWindow.setBackgroundDrawable(new ColorDrawable(getBackgroundColor(context)));
        popupWindow.setOutsideTouchable(true);
    }

    private static int getBackgroundColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. Only a colour literal is
        // accepted, since for other types data does not hold a colour; anything else falls back to
        // white.
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.WHITE;
    }

    public ListView getSortingListview() {
        return listView;
    }

    public void hidePopup() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Shows the list below anchor with selectedPosition checked.
     */
    public void showPopup(View anchor, int selectedPosition) {
        // Positions outside 0..count-1 are ignored instead of throwing, and the earlier check is
        // left as it was. With three items, -1 and 3 change nothing.
        if (selectedPosition >= 0 && selectedPosition < listView.getCount()) {
            listView.setItemChecked(selectedPosition, true);
        }
        // The popup was created focusable, so while shown it takes key input, including back, away
        // from the window beneath it.
        popupWindow.showAsDropDown(anchor);
    }
}
