/*
 * Draws whole activity windows into a 1080x1920 bitmap with native graphics and checks the pixels.
 * Text views must reach a contrast ratio of at least 3 against what lies behind them. The
 * dashboard search button must change while pressed and return to identical pixels after release.
 * Each test first opens event 101 through TestSupport, so the screens use that event's data and
 * colours.
 */
package com.ralnevel.android.eventedge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnevel.android.eventedge.cityguide.CityGuideActivity;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.messageboard.SocialSettingActivity;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.universalsearch.UniversalSearchActivity;
import com.ralnevel.android.ui.CustomSearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 17, on drawn screens with the stand-in event's dark theme: text stands out from what is
 * behind it, and a CustomButton looks the same after a press as before it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReadableScreensTest {

    @Before
    public void openEvent() throws Exception {
        // Opening the event makes it the current one, which the screens below read their content
        // and theme from.
        TestSupport.openEvent("101");
    }

    private static Bitmap draw(View root) {
        // Exact measure specs force the window to the bitmap's size. Screen coordinates from
        // getGlobalVisibleRect then index bitmap pixels directly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static double luminance(int color) {
        // A weighted sum of the raw 0-255 channels scaled to 0..1: white gives 1.0 and black gives
        // 0.0.
        return (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)) / 255;
    }

    /** Contrast ratio between the commonest pixel in the view's box (its background) and the one farthest from it. */
    private static double contrast(Activity screen, TextView view) {
        // The whole decor view is redrawn, so the text is judged against whatever is drawn behind
        // it, not only its own background.
        Bitmap shot = draw(screen.getWindow().getDecorView());
        Rect box = new Rect();
        view.getGlobalVisibleRect(box);
        Map<Integer, Integer> counts = new HashMap<>();
        // Every pixel in the visible box is counted. A zero-sized box leaves counts empty, and the
        // get below then throws NoSuchElementException.
        for (int x = box.left; x < box.right; x++) {
            for (int y = box.top; y < box.bottom; y++) {
                counts.merge(shot.getPixel(x, y), 1, Integer::sum);
            }
        }
        // The most frequent colour in the box is taken as the background, since glyph strokes
        // normally cover less of the box than the fill around them.
        double back = luminance(counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey());
        double far = back;
        for (int color : counts.keySet()) {
            // Keeps the colour whose luminance lies farthest from the background in either
            // direction. Light text on dark and dark text on light are therefore both measured.
            far = Math.abs(luminance(color) - back) > Math.abs(far - back) ? luminance(color) : far;
        }
        // The lighter luminance plus 0.05 is divided by the darker plus 0.05. White on black gives
        // 1.05 / 0.05 = 21, and two equal colours give 1.
        return (Math.max(back, far) + 0.05) / (Math.min(back, far) + 0.05);
    }

    private static void assertReadable(String what, Activity screen, int textViewId) {
        TextView view = screen.findViewById(textViewId);
        double ratio = contrast(screen, view);
        // The failure message reports the label, the shown text and the ratio found, so a
        // low-contrast screen can be identified from the test output.
        assertTrue(what + " \"" + view.getText() + "\" contrast " + ratio, ratio >= 3);
    }

    @Test
    public void textStandsOutOnTheSearchProfileAndSocialSettingScreens() throws Exception {
        UniversalSearchActivity search = Robolectric.buildActivity(UniversalSearchActivity.class).setup().get();
        ((CustomSearchView) search.findViewById(R.id.usearch_search)).setText("Lisbon");
        assertReadable("universal search box", search, R.id.et_search);
        CityGuideActivity guide = Robolectric.buildActivity(CityGuideActivity.class).setup().get();
        ((CustomSearchView) guide.findViewById(R.id.cityguide_search)).setText("coffee");
        assertReadable("city guide search box", guide, R.id.et_search);

        ProfileDetailActivity profile = Robolectric.buildActivity(ProfileDetailActivity.class,
                ProfileDetailActivity.getIntent(RuntimeEnvironment.getApplication(), "3")).setup().get();
        assertReadable("profile name", profile, R.id.profileDetailName);

        SocialSettingActivity settings = Robolectric.buildActivity(SocialSettingActivity.class).setup().get();
        // settle lets the settings screen's background work post its results before the label is
        // measured.
        TestSupport.settle();
        assertReadable("connect label", settings, R.id.lbltwitterConnected);
    }

    @Test
    public void customButtonLooksTheSameAfterAPress() throws Exception {
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        View button = dashboard.findViewById(R.id.dashboard_btn_search);
        View root = dashboard.getWindow().getDecorView();
        int[] before = pixels(draw(root), button);
        long now = SystemClock.uptimeMillis();
        // A down event at (5, 5) in the button's own coordinates puts it into the pressed state,
        // and the window is drawn again while it is still held.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        int[] pressed = pixels(draw(root), button);
        // An up event 50 ms later at the same point ends the press. The next draw must match the
        // first draw pixel for pixel.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue("tinted while pressed", !Arrays.equals(before, pressed));
        assertArrayEquals("after release", before, pixels(draw(root), button));
    }

    /**
     * Copies the view's visible box out of the shot. The stride equals the box width, so rows are
     * packed tightly; a 100x40 box gives 4000 ints.
     */
    private static int[] pixels(Bitmap shot, View view) {
        Rect box = new Rect();
        view.getGlobalVisibleRect(box);
        int[] out = new int[box.width() * box.height()];
        shot.getPixels(out, 0, box.width(), box.left, box.top, box.width(), box.height());
        return out;
    }
}
