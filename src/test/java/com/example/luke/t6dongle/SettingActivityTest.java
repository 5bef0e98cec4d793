/*
 * Drives SettingActivity under Robolectric and checks real pixels: touches go to its drawing view,
 * which is then drawn into a bitmap so that single points can be read. Intents with the "keep" and
 * "draw" extras either start the activity or reach it through newIntent. The lifecycle is then
 * walked to destroy to see which service request, if any, the activity sends as it leaves.
 */
package com.example.luke.t6dongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingActivityTest {
    private static Intent drawing(boolean keep, boolean draw) {
        return new Intent().putExtra("keep", keep).putExtra("draw", draw);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static int pixel(View view, int x, int y) {
        // The bitmap takes the view's current size, so x and y must lie inside it, and ARGB_8888
        // keeps alpha, so an undrawn point reads back as Color.TRANSPARENT.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown.getPixel(x, y);
    }

    @Test
    public void fingerDrawsRedStrokeWithBlueRingAndDrawClearsIt() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, drawing(true, true)).setup();
        View surface = controller.get().dv;
        // Above 150 pixels wide, x = 140, the farthest point read, stays inside the bitmap.
        assertTrue(surface.getWidth() > 150);

        touch(surface, MotionEvent.ACTION_DOWN, 20, 50);
        touch(surface, MotionEvent.ACTION_MOVE, 70, 50);
        touch(surface, MotionEvent.ACTION_MOVE, 120, 50);
        // While the finger is still down at x = 120, a point 20 pixels past it is blue: a ring
        // around the touch point, apart from the red stroke.
        assertEquals(Color.BLUE, pixel(surface, 140, 50));
        touch(surface, MotionEvent.ACTION_UP, 120, 50);
        assertEquals(Color.RED, pixel(surface, 60, 50));
        // After the lift the stroke stays (checked at x = 60, between 20 and 120) and the ring is
        // gone.
        assertEquals(Color.TRANSPARENT, pixel(surface, 140, 50));

        controller.newIntent(drawing(true, false));
        assertEquals(Color.RED, pixel(surface, 60, 50));
        controller.newIntent(drawing(true, true));
        // A new intent with draw false keeps the stroke, and one with draw true clears the
        // surface; neither finishes the activity.
        assertEquals(Color.TRANSPARENT, pixel(surface, 60, 50));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void keepFalseClosesQuietlyAndLeavingWhileActiveStopsMirroring() {
        ActivityController<SettingActivity> closed = Robolectric.buildActivity(SettingActivity.class, drawing(true, true)).setup();
        closed.newIntent(drawing(false, false));
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();
        assertNull(shadowOf(closed.get()).getNextStartedService());

        ActivityController<SettingActivity> left = Robolectric.buildActivity(SettingActivity.class, drawing(true, true)).setup();
        left.pause().stop().destroy();
        // Leaving with keep true starts SoketService with "active" false; the default of true in
        // getBooleanExtra makes a missing extra fail.
        Intent stop = shadowOf(left.get()).getNextStartedService();
        assertEquals(SoketService.class.getName(), stop.getComponent().getClassName());
        assertFalse(stop.getBooleanExtra("active", true));
    }
}
