/*
 * Starts GameActivity under Robolectric with the native library directory pointed at the JVM's
 * java.library.path. The tests check overlays, key remapping, save-state combos, achievements, the
 * message shown when there is no library, crash reporting and control of the game process. Keys go
 * in through dispatchKeyEvent, and the results are read from files the game writes under
 * Storage.root, chiefly ff8.log, waiting on them through Jobs.waitFor where the game answers
 * later. find, read, read0 and bundleEngine are static, and the other tests use them as well.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The game with the engine stand-in bundled, as installing the APK would put it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    private ActivityController<GameActivity> game;
    private File root;

    /** Puts the engine stand-in where the app's native library dir points. */
    static void bundleEngine(Application app) {
        // Every test that plays calls this first, so the app looks for its engine wherever the
        // JVM's library path points.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
    }

    @Before public void setUp() {
        root = Storage.root(app);
    }

    @After public void tearDown() {
        // Only tears down an activity a test actually started.
        if (game != null) game.pause().stop().destroy();
    }

    GameActivity start() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    static String read(File f) throws Exception {
        // A missing file reads as the empty string, so a check can compare a log before and after
        // it first appears.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    void key(GameActivity g, int code, boolean down) {
        // The event carries only an action and a code, so its repeat count and meta state are
        // zero.
        g.dispatchKeyEvent(new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code));
    }

    /**
     * All codes go down in order before any comes up, so the keys are held together as a chord.
     */
    void press(GameActivity g, int... codes) {
        for (int c : codes) key(g, c, true);
        for (int c : codes) key(g, c, false);
    }

    /**
     * Depth-first, each parent before its children in child order, and v itself is included when
     * it matches.
     */
    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    @Test
    public void playsWithOverlaysRemappedPadStateCombosAndAnAchievement() throws Exception {
        bundleEngine(app);
        // The ffnx.enable_bilinear preference has to come out as a line of FFNx.toml, checked
        // below.
        prefs.edit().putInt("touch_controls", 1).putBoolean("crt_filter", true).putInt("speed", 2)
                .putBoolean("no_encounters", true).putString("ffnx.enable_bilinear", "true").commit();
        ButtonMap.choose(prefs, 0, 1);   // A sends B
        GameActivity g = start();
        View top = g.getWindow().getDecorView();
        // Each overlay the preferences turn on appears exactly once.
        assertEquals(1, find(top, CrtOverlay.class).size());
        assertEquals(1, find(top, TouchControls.class).size());
        assertEquals(1, find(top, BoosterIcons.class).size());
        assertEquals(View.VISIBLE, find(top, PanelButton.class).get(0).getVisibility());
        assertEquals("enable_bilinear = true\n", read(new File(root, "game/FFNx.toml")));
        assertTrue(read(new File(root, "display.txt")).startsWith("display "));

        press(g, KeyEvent.KEYCODE_BUTTON_A);
        // The remapped press must reach the game, which shows as a pad line in its log.
        Jobs.waitFor(() -> read0(new File(root, "ff8.log")).contains("pad 8000"));
        // The panel's snapshot is JSON carrying the speed and the no-encounters setting the
        // preferences chose.
        JSONObject snap = new JSONObject(CompanionView.snapshot());
        assertEquals(2, snap.getInt("speed"));
        assertEquals(1, snap.getInt("noenc"));
        assertEquals(0, snap.getInt("bplus"));

        // Select+L1 saves the current slot, which the launcher's save states then show; with Select held, L1
        // pressed again saves again.
        for (int[] k : new int[][]{{KeyEvent.KEYCODE_BUTTON_SELECT, 1}, {KeyEvent.KEYCODE_BUTTON_L1, 1},
                {KeyEvent.KEYCODE_BUTTON_L1, 0}, {KeyEvent.KEYCODE_BUTTON_L1, 1}, {KeyEvent.KEYCODE_BUTTON_SELECT, 0},
                {KeyEvent.KEYCODE_BUTTON_L1, 0}}) key(g, k[0], k[1] == 1);
        SaveStates.Slot slot = new SaveStates(root).read(1);
        assertTrue(slot.readable);
        assertEquals("Balamb Garden", slot.location);
        // Select was let go first: the L1 still held is no new press for the game.
        String log = read(new File(root, "ff8.log"));
        // Splitting with limit -1 keeps a trailing empty piece, so the number of pieces minus one
        // counts every occurrence: two saves.
        assertEquals(log, 2, log.split("Saved to slot 1", -1).length - 1);
        // No pad line follows the first save, so neither Select nor the L1 still held reached the
        // game.
        assertFalse(log, log.substring(log.indexOf("Saved to slot 1")).contains("pad "));

        shadowOf(android.os.Looper.getMainLooper()).idle();   // the badges' first look
        press(g, KeyEvent.KEYCODE_BUTTON_START);
        // Start must unlock the first achievement, written as FIRST to pending.txt; the snapshot's
        // achseq then counts one.
        Jobs.waitFor(() -> read0(new File(root, "steam/pending.txt")).equals("FIRST\n"));
        assertEquals(1, new JSONObject(CompanionView.snapshot()).getInt("achseq"));
        // After 600 ms the badges show the unlock with its 10 points next to the 2× speed badge.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        BoosterIcons badges = find(top, BoosterIcons.class).get(0);
        CompanionTest.Seen seen = new CompanionTest.Seen();
        badges.draw(seen);
        assertTrue(seen.texts.toString(), seen.texts.containsAll(List.of("Achievement unlocked", "First battle  (10)", "2×")));
        Achievements ach = new Achievements(root);
        assertEquals(1, ach.unlockedCount());
        assertEquals(10, ach.points(true));

        // The unlock then reaches Steam through the stand-in.
        LocalSteamFolder steam = new LocalSteamFolder(new File(app.getCacheDir(), "steam"));
        // Signs alice in and writes the stats schema, so sync can return the names of the unlocks
        // it sent.
        steam.account("alice", SteamLink.APP_2013).signIn(app, "alice");
        LocalSteamFolder.write(new File(steam.dir, "apps/39150/stats/schema.vdf"), SteamTest.SCHEMA);
        assertEquals(List.of("First battle"), new SteamLink(app).sync());
    }

    static String read0(File f) {
        // Any failure reads as empty, so lambdas waiting on a file can call this without handling
        // exceptions.
        try {
            return read(f);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void aStateComboSetToNoneReachesTheGameAsAPress() throws Exception {
        bundleEngine(app);
        // With the Select+L1 save combo set to none, the chord reaches the game as a pad line and
        // slot 1 stays empty.
        ButtonMap.chooseState(prefs, false, 8);
        GameActivity g = start();
        press(g, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_L1);
        Jobs.waitFor(() -> read0(new File(root, "ff8.log")).contains("pad 0120"));
        assertFalse(new SaveStates(root).read(1).exists);
    }

    @Test
    public void noLibraryGivesAMessage() {
        // A library dir that does not exist leaves no engine to load, so the first TextView
        // carries the message instead.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getCacheDir(), "none").getPath();
        GameActivity g = start();
        List<TextView> texts = find(g.getWindow().getDecorView(), TextView.class);
        assertEquals("FINAL FANTASY VIII is not built for this device yet: build it in DravaVik first.",
                texts.get(0).getText().toString());
    }

    @Test
    public void aJavaCrashInTheGamesProcessIsInTheNextReport() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);   // the ":game" process starts without the launcher's
        try {
            app.getApplicationInfo().nativeLibraryDir = new File(app.getCacheDir(), "none").getPath();
            start();
            // start must have installed a default handler, or this line throws a
            // NullPointerException; the handler is then called directly with a crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("the game broke"));
            // Reports.build gives the report zip, whose JAVA_CRASH entry must hold the crash
            // message.
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(Reports.build(app, false, false))) {
                assertTrue(new String(zip.getInputStream(zip.getEntry(Reports.JAVA_CRASH)).readAllBytes()).contains("the game broke"));
            }
        } finally {
            // Restored even when an assertion fails, so later tests keep the runner's handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void stopAndGameRunningFollowTheGameProcess() throws Exception {
        // A com.dravavik:game process with pid 4242 is put in the process list, so GET reports the
        // game running and STOP must kill that pid.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo("com.dravavik:game", 4242, null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
        JSONObject r = (JSONObject) TestControlTest.send(app, new Intent(TestControl.PREFIX + "GET"))[1];
        assertTrue(r.getBoolean("game_running"));
        r = (JSONObject) TestControlTest.send(app, new Intent(TestControl.PREFIX + "STOP"))[1];
        assertTrue(r.getBoolean("stopped"));
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(4242));
    }
}
