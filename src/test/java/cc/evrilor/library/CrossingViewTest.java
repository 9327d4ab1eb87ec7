/*
 * Robolectric tests for CrossingView that run it through measure, layout and draw into a
 * native-graphics bitmap. They then check the measured sizes, the colours read at sample pixels,
 * and the animation timing on the main looper. Helpers build a styled attribute set, draw at an
 * exact size, measure with no parent limit, time one animation run, and report whether the view
 * was invalidated while the clock advanced.
 */
package cc.evrilor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrossingViewTest {

    /**
     * Min width 30 is above max 20 while min height 10 is below max 40, so both orders are tested.
     * Width becomes 30 + 8 = 38 and height 40 + 8 = 48, and the duration of 500 is checked later
     * by spinMillis.
     */
    private static AttributeSet styled(String colorTop, String colorMiddle, String colorBottom) {
        return Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.padding, "4px")
                .addAttribute(R.attr.minWidth, "30px")
                .addAttribute(R.attr.maxWidth, "20px")
                .addAttribute(R.attr.minHeight, "10px")
                .addAttribute(R.attr.maxHeight, "40px")
                .addAttribute(R.attr.duration, "500")
                .addAttribute(R.attr.colorTop, colorTop)
                .addAttribute(R.attr.colorMiddle, colorMiddle)
                .addAttribute(R.attr.colorBottom, colorBottom)
                .build();
    }

    /**
     * Measures and lays out at exactly width by height before drawing, so each draw sees the
     * bounds asked for. ARGB_8888 keeps alpha, so untouched pixels read back as Color.TRANSPARENT.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void measureUnspecified(View view) {
        // An UNSPECIFIED spec with size 0 leaves the view free to report the size it wants.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
    }

    /** Runs the pending animation frames, which jumps the clock to the animation's end. */
    private static long spinMillis() {
        long start = SystemClock.uptimeMillis();
        shadowOf(getMainLooper()).idle();
        // The host repeats an endless animation only once: one run lasts two turns.
        return (SystemClock.uptimeMillis() - start) / 2;
    }

    @Test
    public void styledFromLayoutTakesItsAttributes() {
        // Rows differ in which layers are transparent. The sampled sliver pixel shows the top
        // colour, the middle colour when the top is transparent, and the bottom when both are.
        String[][] colors = {
                {"#FFFF0000", "#FF00FF00", "#FF0000FF"},
                {"#00000000", "#FF00FF00", "#FF0000FF"},
                {"#00000000", "#00000000", "#FF0000FF"},
                {"#00000000", "@android:color/primary_text_dark", "@android:color/primary_text_dark"},
        };
        // Entry i is the colour expected at the sample point for row i. The resource row is
        // compared with the state list's default colour.
        int[] seen = {Color.RED, Color.GREEN, Color.BLUE, RuntimeEnvironment.getApplication()
                .getColorStateList(android.R.color.primary_text_dark).getDefaultColor()};
        for (int i = 0; i < colors.length; i++) {
            CrossingView view = new CrossingView(RuntimeEnvironment.getApplication(),
                    styled(colors[i][0], colors[i][1], colors[i][2]));
            // A min bigger than its max gives the larger, plus 4 px padding on each side.
            measureUnspecified(view);
            assertEquals(38, view.getMeasuredWidth());
            assertEquals(48, view.getMeasuredHeight());
            // The edge is the smaller content side, 30: the sliver's middle is 7 px below its top.
            assertEquals(seen[i], draw(view, 38, 48).getPixel(4 + 15, 4 + 7));
        }
        // The 25 ms tolerance allows for the clock advancing in whole frame steps rather than
        // landing exactly on 500.
        assertEquals(500, spinMillis(), 25);
    }

    @Test
    public void createdInCodeUsesFallbacks() {
        // With no attributes, the expected values are a 48 px size, top colour #E9908A at column
        // 24 seven px down, and a 1000 ms run.
        CrossingView view = new CrossingView(RuntimeEnvironment.getApplication());
        measureUnspecified(view);
        assertEquals(48, view.getMeasuredWidth());
        assertEquals(48, view.getMeasuredHeight());
        assertEquals(Color.parseColor("#E9908A"), draw(view, 48, 48).getPixel(24, 7));
        assertEquals(1000, spinMillis(), 25);
    }

    @Test
    public void measuresLargerBoundPlusPaddingWithinParentSpec() {
        CrossingView view = new CrossingView(RuntimeEnvironment.getApplication());
        view.setPadding(2, 3, 4, 5);
        // 48 px plus padding is wanted: the width is held to 30, the height gets its 56.
        view.measure(MeasureSpec.makeMeasureSpec(30, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        // Width wanted is 48 + 2 + 4 = 54, cut to the AT_MOST limit of 30. Height 48 + 3 + 5 = 56
        // fits under 100.
        assertEquals(30, view.getMeasuredWidth());
        assertEquals(56, view.getMeasuredHeight());
    }

    @Test
    public void drawsCrescentOfSmallerSideInsidePadding() {
        CrossingView view = new CrossingView(RuntimeEnvironment.getApplication());
        view.setPadding(4, 4, 4, 4);
        // Padding that fills the view leaves no room: nothing is built until there is.
        draw(view, 8, 8);
        // The content is 68 by 48, so each crescent is 48 px square at (4, 4).
        Bitmap bitmap = draw(view, 76, 56);
        int top = Color.parseColor("#E9908A");
        assertEquals(top, bitmap.getPixel(4 + 24, 4 + 7));
        // The crescent's centre stays empty, so only the sliver near its top carries colour.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(4 + 24, 4 + 24));
        // The unshifted spot of the sliver is empty, which shows the drawing starts at the 4 px
        // padding.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(24, 7));
        // A 68 px crescent would reach here.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(4 + 34, 4 + 7));
    }

    /**
     * Clears the invalidated flag, advances the looper clock by millis, and returns true only if
     * the view asked to be redrawn in that time.
     */
    private static boolean redrawsAfter(CrossingView view, long millis) {
        shadowOf(view).clearWasInvalidated();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(view).wasInvalidated();
    }

    @Test
    public void spinsWhileAttachedAndVisible() {
        // With the choreographer paused, frame callbacks wait for the clock that idle and idleFor
        // advance, so redrawsAfter decides when frames run.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup parent = activity.findViewById(android.R.id.content);
        CrossingView view = new CrossingView(activity);
        parent.addView(view);
        // Runs the work queued by adding the view before the first redraw check.
        shadowOf(getMainLooper()).idle();
        assertTrue(redrawsAfter(view, 100));

        // GONE, INVISIBLE and removal from the parent must each stop redraws, and returning to
        // visible or attached must start them again.
        view.setVisibility(View.GONE);
        assertFalse(redrawsAfter(view, 100));
        view.setVisibility(View.VISIBLE);
        assertTrue(redrawsAfter(view, 100));

        view.setVisibility(View.INVISIBLE);
        assertFalse(redrawsAfter(view, 100));
        view.setVisibility(View.VISIBLE);
        assertTrue(redrawsAfter(view, 100));

        parent.removeView(view);
        assertFalse(redrawsAfter(view, 100));
        parent.addView(view);
        assertTrue(redrawsAfter(view, 100));
    }
}
