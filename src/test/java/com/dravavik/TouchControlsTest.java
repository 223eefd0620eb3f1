/*
 * Checks the touch layout editor and the in-game touch pad. TouchLayoutActivity saves a layout
 * string to the "touch_layout" preference, and a TouchControls built anew reads it back through
 * setLayout. A GameActivity started with touch controls on shows a pad; the pad decides which
 * points hit a control, and a press shows up in the engine's ff8.log. tearDown runs the game
 * activity through pause, stop and destroy, and is skipped in tests that never start one.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The touch layout of the settings, and the touch pad in the game. */
@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    private ActivityController<GameActivity> game;

    @After public void tearDown() {
        if (game != null) game.pause().stop().destroy();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // One pointer with down time and event time both set to now and no meta state; every call
        // dispatches straight to the view, bypassing the window.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static Button button(View root, String text) {
        // Clicks only on text; unlike Screen.click, compound buttons are not skipped.
        for (Button b : GameActivityTest.find(root, Button.class)) if (b.getText().toString().equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    @Test
    public void aGroupDraggedSizedAndFadedIsKeptForTheGame() {
        ActivityController<TouchLayoutActivity> c = Robolectric.buildActivity(TouchLayoutActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View root = c.get().getWindow().getDecorView();
        TouchControls controls = GameActivityTest.find(root, TouchControls.class).get(0);
        float w = controls.getWidth(), h = controls.getHeight();
        // Drag the D-pad from its default place to the middle.
        touch(controls, MotionEvent.ACTION_DOWN, 0.13f * w, 0.68f * h);
        touch(controls, MotionEvent.ACTION_MOVE, 0.5f * w, 0.5f * h);
        touch(controls, MotionEvent.ACTION_UP, 0.5f * w, 0.5f * h);
        // Size to 150% and opacity to 50%, as the sliders' drags give them.
        for (int i = 0; i < 2; i++) {
            SeekBar bar = GameActivityTest.find(root, SeekBar.class).get(i);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, i == 0 ? 100 : 35, true);
        }
        button(root, "Done").performClick();
        String saved = prefs.getString("touch_layout", "");
        assertTrue(saved, saved.contains("s=1.50 a=0.50 dpad=0.5000,0.5000"));
        // Done both writes the layout string and finishes the activity.
        assertTrue(c.get().isFinishing());

        // A fresh TouchControls with a no-op listener reproduces the saved string, scale and alpha
        // exactly; an empty layout gives a string other than the saved one.
        TouchControls again = new TouchControls(app, (b, l2, r2, s, t) -> { });
        again.setLayout(saved);
        assertEquals(saved, again.layout());
        assertEquals(1.5f, again.scale(), 0.001);
        assertEquals(0.5f, again.getAlpha(), 0.001);
        again.setLayout("");
        assertNotEquals(saved, again.layout());
    }

    @Test
    public void aPressReachesTheEngineAndAHiddenButtonTakesNoTouch() throws Exception {
        GameActivityTest.bundleEngine(app);
        // touch_controls 1 turns the pad on for the game, and touch_hidden "b" hides the b button.
        prefs.edit().putInt("touch_controls", 1).putString("touch_hidden", "b").commit();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TouchControls pad = GameActivityTest.find(game.get().getWindow().getDecorView(), TouchControls.class).get(0);
        // u is 6% of the shorter side, and a and b sit 1.6u below and to the right of the point
        // (0.87w, 0.68h). For a 1000x500 pad, u is 30, so a is at (870, 388) and b at (918, 340);
        // takes() accepts a and refuses the hidden b.
        float w = pad.getWidth(), h = pad.getHeight(), u = Math.min(w, h) * 0.06f;
        float ax = 0.87f * w, ay = 0.68f * h + 1.6f * u, bx = 0.87f * w + 1.6f * u, by = 0.68f * h;
        assertTrue(pad.takes(ax, ay));
        assertFalse(pad.takes(bx, by));
        touch(pad, MotionEvent.ACTION_DOWN, ax, ay);
        touch(pad, MotionEvent.ACTION_UP, ax, ay);
        File log = new File(Storage.root(app), "ff8.log");
        // The engine runs off the test thread, so waitFor polls the log until the press is
        // reported.
        Jobs.waitFor(() -> GameActivityTest.read0(log).contains("pad 1000"));
    }

    @Test
    @Config(qualifiers = "w600dp-h640dp")
    public void aNearSquareScreenUsesItsOwnLayout() {
        assertEquals("touch_layout_square", TouchControls.layoutKey(app));
    }
}
