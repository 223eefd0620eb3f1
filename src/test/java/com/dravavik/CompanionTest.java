/*
 * Drives the game's companion panel under Robolectric. Each test starts GameActivity with the
 * launcher's panel_button preference on and finds the PanelButton.Layer in the window. It then
 * opens the panel and checks either what the panel draws, through the recording Seen canvas, or
 * what its choices do. Setup saves a small one-colour PNG into the cache as worldmap-1.png, so a
 * map picture is there to draw. Other tests cover the panel hosted on a second display and
 * installing the guide app from the panel, and tearDown clears the installer's static busy flag
 * after each test.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

/** The companion panel over the game and on a second display, and the guide's install. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    /**
     * Robolectric's application, used for preferences, storage paths, broadcasts and the
     * activity's context alike.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GameActivity> game;
    private PanelButton.Layer layer;
    private CompanionView panel;

    /** Records what the panel draws. */
    static final class Seen extends Canvas {
        final List<String> texts = new ArrayList<>();
        int bitmaps;
        /** Where the last picture went, and the lowest portrait's bottom. */
        final RectF picture = new RectF();
        float portraits;
        /** The right edge of the rightmost text or picture. */
        float right;

        /**
         * The bitmap only gives the canvas a backing: none of the overrides call super, so nothing
         * is painted and the recorded values do not depend on its 600 by 1000 size, even when the
         * panel is laid out at 1920 by 1080.
         */
        Seen() { super(Bitmap.createBitmap(600, 1000, Bitmap.Config.ARGB_8888)); }

        /**
         * Widens right to where this text ends: the starting x plus the width the paint measures,
         * so x 350 with a measured width of 60 gives 410.
         */
        @Override public void drawText(String s, float x, float y, Paint p) {
            texts.add(s);
            right = Math.max(right, x + p.measureText(s));
        }

        /**
         * Only this overload, with a source Rect and a RectF destination, is counted; bitmaps
         * drawn through any other drawBitmap overload go unrecorded.
         */
        @Override public void drawBitmap(Bitmap b, android.graphics.Rect src, RectF dst, Paint p) {
            bitmaps++;
            picture.set(dst);
            right = Math.max(right, dst.right);
        }

        /**
         * Every rectangle counts as a portrait here: portraits keeps the largest bottom edge of
         * any drawRect call.
         */
        @Override public void drawRect(float l, float t, float r, float b, Paint p) { portraits = Math.max(portraits, b); }
    }

    @Before public void setUp() throws Exception {
        GameActivityTest.bundleEngine(app);
        // A 64 by 48 picture filled with one colour, saved as PNG into the cache, gives the panel
        // a world map to draw.
        Bitmap map = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        map.eraseColor(0xFF2E6B3A);
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "worldmap-1.png"))) {
            map.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // commit, not apply, so the preference is written before the activity reads it in
        // startGame.
        app.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putBoolean("panel_button", true).commit();
    }

    @After public void tearDown() {
        // Only tears down an activity a test left running; tests that destroy the game themselves
        // set it to null first.
        if (game != null) game.pause().stop().destroy();
        // busy is static, so an install left running by one test would otherwise carry into the
        // next.
        GuideInstaller.busy = false;
    }

    void startGame() {
        // setup runs create, start and resume, and idling the main looper then runs what those
        // posted before the layer is looked up.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first PanelButton.Layer under the decor view; every test relies on there being
        // one.
        layer = GameActivityTest.find(game.get().getWindow().getDecorView(), PanelButton.Layer.class).get(0);
        panel = GameActivityTest.find(layer, CompanionView.class).isEmpty() ? null : null;
    }

    static void idle(long ms) {
        // Sleeps, then runs main-looper tasks due within the next ms milliseconds, so results
        // posted back from other threads are handled before the caller draws.
        SystemClock.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    void tap(android.view.View v, float x, float y) {
        // A down and an up at the same point 50 ms apart, sharing one down time, make a single
        // short tap on v.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void thePanelOpensShowsTheGameSavesAndCloses() throws Exception {
        startGame();
        PanelButton button = GameActivityTest.find(layer, PanelButton.class).get(0);
        button.performClick();
        assertTrue(layer.open());
        panel = GameActivityTest.find(layer, CompanionView.class).get(0);
        panel.layout(0, 0, 600, 1000);
        Seen[] seen = {new Seen()};
        // The pictures are read off the screen's thread; the world map shows once they are in.
        Jobs.waitFor(() -> {
            idle(100);
            // Each round draws into a fresh Seen, so counts from an earlier, incomplete draw never
            // add up to a pass.
            seen[0] = new Seen();
            panel.draw(seen[0]);
            return seen[0].bitmaps >= 1 && seen[0].texts.contains("Balamb Garden");
        });
        assertTrue(seen[0].texts.contains("Squall"));
        assertTrue(seen[0].texts.contains("Save state"));
        // In landscape the map fits below the party's portraits.
        panel.layout(0, 0, 1000, 600);
        Seen wide = new Seen();
        panel.draw(wide);
        assertEquals(1, wide.bitmaps);
        // The message shows both values if the map's top is not below the largest rectangle bottom
        // or the map has no height.
        assertTrue(wide.picture + " " + wide.portraits, wide.picture.top > wide.portraits && wide.picture.height() > 0);
        // On a wide display's panel the map takes more than an eighth of its height.
        panel.layout(0, 0, 1920, 1080);
        Seen display = new Seen();
        panel.draw(display);
        // An eighth of 1080 is 135, so the map has to be drawn more than 135 pixels tall.
        assertTrue(display.picture.toString(), display.bitmaps == 1 && display.picture.height() > 1080 / 8f);

        // Choosing entry 0 leaves a readable save in slot 1; entry 3 closes the panel.
        panel.select(0);
        assertTrue(new SaveStates(Storage.root(app)).read(1).readable);
        panel.select(3);
        assertFalse(layer.open());

        // Reopened, the panel closes again on a tap outside it: at x 5 when the panel starts more
        // than 10 pixels from the left, otherwise 5 pixels in from the right edge, halfway down.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(layer, panel.getLeft() > 10 ? 5 : layer.getWidth() - 5, layer.getHeight() / 2f);
        assertFalse(layer.open());

        // The panel key opens and closes the panel, and the game does not get it.
        app.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit().putInt("panel_key", android.view.KeyEvent.KEYCODE_BUTTON_THUMBL).commit();
        // The game log is read before the key presses; any line the panel key added to it would
        // make the comparison at the end fail.
        String log = GameActivityTest.read(new File(Storage.root(app), "ff8.log"));
        // Each round sends a down and an up: the first round must open the panel, the second close
        // it.
        for (boolean open : new boolean[]{true, false}) {
            for (int a : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP})
                game.get().dispatchKeyEvent(new android.view.KeyEvent(a, android.view.KeyEvent.KEYCODE_BUTTON_THUMBL));
            assertEquals(open, layer.open());
        }
        assertEquals(log, GameActivityTest.read(new File(Storage.root(app), "ff8.log")));
    }

    /** The game's font with two solid half-textures: each glyph a whole cell, 0.72 of the text size wide. */
    static void solidFont(File game) throws Exception {
        // Each texture block holds 236 + 4 + 256 * 256 = 65776 bytes after a 24-byte head; at
        // starts at 16 + 2 * 27 = 70, just past two 27-byte directory entries that begin at offset
        // 16.
        int tex = 236 + 4 + 256 * 256, at = 16 + 2 * 27;
        // 70 + 2 * (24 + 65776) = 131670 zero-filled bytes, with every int written little-endian.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(at + 2 * (24 + tex)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The entry count, 2, goes at offset 12.
        b.putInt(12, 2);
        String[] names = {"usfont_a_h.tex", "usfont_b_h.tex"};
        // at moves on by a whole block each round, so the second block starts at 70 + 65800 =
        // 65870.
        for (int i = 0; i < 2; i++, at += 24 + tex) {
            // Each directory entry is the ASCII name, with its block's offset as an int 20 bytes
            // into the entry.
            b.put(16 + i * 27, names[i].getBytes(StandardCharsets.US_ASCII)).putInt(16 + i * 27 + 20, at);
            // In each block the int at offset 20 is the data length, and fixed ints follow inside
            // the data at offsets 60, 64 and 88.
            b.putInt(at + 20, tex).putInt(at + 24 + 60, 256).putInt(at + 24 + 64, 256).putInt(at + 24 + 88, 1);
            // Everything from 240 bytes into the data to the end of the block is filled with the
            // byte 3.
            java.util.Arrays.fill(b.array(), at + 24 + 240, at + 24 + tex, (byte) 3);
        }
        // Stored as data/menu/menu_us.lgp under the given game folder.
        LocalSteamFolder.write(new File(game, "data/menu/menu_us.lgp"), b.array());
    }

    @Test
    public void thePanelsTextsFitItsWidth() throws Exception {
        solidFont(new GameInstall(app).game);
        startGame();
        GameActivityTest.find(layer, PanelButton.class).get(0).performClick();
        panel = GameActivityTest.find(layer, CompanionView.class).get(0);
        Seen[] seen = {new Seen()};
        Jobs.waitFor(() -> {
            idle(100);
            // A narrow phone in portrait: the text size the height gives would run past the edge.
            panel.layout(0, 0, 400, 1800);
            seen[0] = new Seen();
            panel.draw(seen[0]);
            return seen[0].bitmaps > 40;   // the location, the play time and the rows in the game's font
        });
        // Nothing drawn may end past x 400; on failure the message gives the actual right edge.
        assertTrue(seen[0].right + "", seen[0].right <= 400);
    }

    @Test
    public void aSecondDisplayShowsThePanelWhileTheGameRuns() {
        // The extra display is described by resource qualifiers, 480 by 320 dp; its returned id is
        // what the launch must target.
        int id = ShadowDisplayManager.addDisplay("w480dp-h320dp");
        startGame();
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(CompanionHostActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(id, android.app.ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
        ActivityController<CompanionHostActivity> second =
                Robolectric.buildActivity(CompanionHostActivity.class, started.intent).setup();
        CompanionView there = GameActivityTest.find(second.get().getWindow().getDecorView(), CompanionView.class).get(0);
        // Hidden, the panel there comes back with a tap on that display.
        there.select(3);
        assertEquals(android.view.View.INVISIBLE, there.getVisibility());
        android.view.View screen = second.get().getWindow().getDecorView();
        tap(screen, screen.getWidth() / 2f, screen.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, there.getVisibility());
        // game is cleared so tearDown does not destroy it twice; destroying the game must leave
        // the host finishing.
        game.pause().stop().destroy();
        game = null;
        assertTrue(second.get().isFinishing());
        second.destroy();
    }

    @Test
    public void theGuideInstallsFromThePanelWithTheConfirmationAside() throws Exception {
        try (Web web = new Web()) {
            byte[] apk = "an apk".getBytes(StandardCharsets.UTF_8);
            String dl = "https://github.com/example-dev/Pixel-Guide-Android/releases/download/v2/PixelGuide-arm64.apk";
            // The release answer names one asset, its size the apk's 6 bytes, and a download URL
            // whose path is the one served next.
            web.files.put("/repos/example-dev/Pixel-Guide-Android/releases/latest", ("{\"tag_name\":\"v2\",\"assets\":["
                    + "{\"name\":\"PixelGuide-arm64.apk\",\"size\":" + apk.length + ",\"browser_download_url\":\"" + dl
                    + "\"}]}").getBytes(StandardCharsets.UTF_8));
            web.files.put("/example-dev/Pixel-Guide-Android/releases/download/v2/PixelGuide-arm64.apk", apk);
            startGame();
            GameActivityTest.find(layer, PanelButton.class).get(0).performClick();
            panel = GameActivityTest.find(layer, CompanionView.class).get(0);
            // Entry 2 starts the guide install.
            panel.select(2);
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            // The session is committed (Robolectric answers the commit at once, with no status).
            Jobs.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.dravavik.GUIDE_INSTALLED".equals(i.getAction())));
            // Exactly one installer session exists once the install has been committed.
            assertEquals(1, installer.getAllSessions().size());
            shadowOf(Looper.getMainLooper()).idle();

            // The system asks for confirmation: the host opens it, and the panels step aside.
            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // Sent as the system would report it: status pending user action, with the
            // confirmation intent inside.
            app.sendBroadcast(new Intent(app, GuideInstaller.Result.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            shadowOf(Looper.getMainLooper()).idle();
            Intent host = shadowOf(app).getNextStartedActivity();
            assertEquals(GuideHostActivity.class.getName(), host.getComponent().getClassName());
            ActivityController<GuideHostActivity> guide = Robolectric.buildActivity(GuideHostActivity.class, host).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // While the host is in front the layer is not usable; once the host pauses and
            // resumes, it is usable again.
            assertFalse(layer.usable());
            guide.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(layer.usable());

            // Success sets the status text and clears busy.
            app.sendBroadcast(new Intent(app, GuideInstaller.Result.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Pixel Guide installed: tap the book to open it", GuideInstaller.status);
            assertFalse(GuideInstaller.busy);

            // The latest release now lists no assets, so a second install from entry 2 fails with
            // a message and busy goes back to false.
            web.files.put("/repos/example-dev/Pixel-Guide-Android/releases/latest",
                    "{\"tag_name\":\"v3\",\"assets\":[]}".getBytes(StandardCharsets.UTF_8));
            panel.select(2);
            Jobs.waitFor(() -> !GuideInstaller.busy);
            assertEquals("Pixel Guide could not be downloaded: no Android download in its latest release",
                    GuideInstaller.status);
            assertNotNull(panel);
        }
    }
}
