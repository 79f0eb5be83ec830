/*
 * Builds an ImageViewActivity with an empty image address and a caption, then idles the looper so
 * posted work runs. It checks the shared frame: the module title, the caption inside middlelayout,
 * a hidden home button, and a visible back button whose click finishes the activity.
 */
package com.ralnevel.android.eventedge;

import android.view.View;
import android.widget.TextView;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The frame every screen sits in: a subclass's title and content show under the top bar, and the
 * back button it switches on closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BaseActivityTest {

    @Test
    public void subclassScreenShowsTitleAndContentAndBackFinishes() throws Exception {
        // In paused looper mode, posted work runs only when the looper is idled, so settle must
        // run before any views are read.
        ImageViewActivity screen = Robolectric.buildActivity(ImageViewActivity.class,
                ImageViewActivity.getIntent(RuntimeEnvironment.getApplication(), "", "A caption")).setup().get();
        TestSupport.settle();

        assertEquals(screen.getString(R.string.module_detail),
                ((TextView) screen.findViewById(R.id.base_txt_module_name)).getText().toString());
        // the subclass's fragment fills the middle area
        TextView caption = screen.findViewById(R.id.middlelayout).findViewById(R.id.photoStreamDescription);
        assertEquals("A caption", caption.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.base_btn_home).getVisibility());

        View back = screen.findViewById(R.id.base_btn_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        // performClick runs the back handler synchronously. isFinishing is true once finish has
        // been called, even before the activity is destroyed.
        back.performClick();
        assertTrue(screen.isFinishing());
    }
}
