package com.dravavik;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The game, in process ":game": loads the active edition's engine library and runs it on its own
 * thread, with the companion panel, the touch controls, the CRT filter and the booster badges over
 * its surface. Pad input goes through ButtonMap; Select plus a state button saves or loads the
 * current save-state slot.
 */
public class GameActivity extends Activity {
    private static final String TAG = "FF8Game";
    /** The physical bits of the state combos' L2 and R2, and Select's. */
    private static final int L2_BIT = 65536, R2_BIT = 131072, SELECT = 32;
    private static final int[] KEYS = {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2,
            KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START};

    private static volatile GameActivity current;
    private static volatile CompanionHostActivity host;
    static volatile boolean engineRunning;
    private static String loaded;
    private static File log;

    private SharedPreferences prefs;
    private PanelButton.Layer layer;
    private CompanionView panel;
    private int[] map;
    /** Physical state from the pad keys, its axes and the touch controls. */
    private int keys, keyL2, keyR2, hat, axisL2, axisR2, stick = 0x8080, touchButtons, touchL2, touchR2,
            touchStick = 0x8080;
    /** The buttons of a state combo that ran, kept from the game until each is released. */
    private int combo;
    private Thread engine;

    private static native int nativeRun(String root, String settings);

    private static native void nativeStop();

    private static native void nativePad(int buttons, int l2, int r2, int stick);

    private static native boolean nativeState(boolean load, String path);

    static GameActivity currentGame() { return current; }

    /** A line from the engine, kept in ff8.log. */
    static synchronized void engineLog(String line) {
        Log.i(TAG, line);
        if (log == null) return;
        try (OutputStream out = new FileOutputStream(log, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the log is only for reports
        }
    }

    /** The engine library of the active edition: a bundled one (built for every edition, as GameBuild
     *  counts it), else the one built for it; null for none. */
    static File library(Context c, String edition) {
        File bundled = new File(c.getApplicationInfo().nativeLibraryDir, "libff8.so");
        File built = new File(c.getFilesDir(), "game/libff8-" + edition + ".so");
        if (bundled.isFile()) return bundled;
        return built.isFile() && new GameBuild(c, edition).built() ? built : null;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Reports.keepJavaCrashes(this);
        current = this;
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);
        map = ButtonMap.read(prefs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Compat.hideSystemBars(getWindow());
        File root = Storage.root(this);
        String edition = new GameInstall(this).edition();
        File lib = library(this, edition);
        String problem = lib == null ? "FINAL FANTASY VIII is not built for this device yet: build it in DravaVik first."
                : null;
        if (problem == null) {
            try {
                if (loaded == null) System.load(lib.getAbsolutePath());
                loaded = lib.getAbsolutePath();
            } catch (UnsatisfiedLinkError e) {
                problem = "The game could not start: " + e.getMessage();
            }
        }
        if (problem != null) {
            TextView t = new TextView(this);
            t.setText(problem);
            t.setTextSize(18);
            t.setPadding(48, 48, 48, 48);
            setContentView(t);
            return;
        }
        startLog(root);
        writeSettings(root);

        FrameLayout content = new FrameLayout(this);
        content.addView(new SurfaceView(this), new FrameLayout.LayoutParams(-1, -1));
        if (prefs.getBoolean("crt_filter", false)) content.addView(new CrtOverlay(this), new FrameLayout.LayoutParams(-1, -1));
        TouchControls touch = null;
        if (prefs.getInt("touch_controls", 0) != 0) {
            touch = new TouchControls(this, (b, l2, r2, s, touching) -> {
                touchButtons = b;
                touchL2 = l2;
                touchR2 = r2;
                touchStick = s;
                send();
            });
            touch.setExtra(prefs.getBoolean("touch_extra", false));
            touch.setLayout(TouchControls.savedLayout(prefs, TouchControls.layoutKey(this)));
            touch.setHidden(prefs.getString("touch_hidden", ""));
            content.addView(touch, new FrameLayout.LayoutParams(-1, -1));
        }
        content.addView(new BoosterIcons(this), new FrameLayout.LayoutParams(-1, -1));
        panel = new CompanionView(this);
        layer = new PanelButton.Layer(this, content, panel, touch, prefs.getBoolean("panel_button", true));
        setContentView(layer);

        String settings = settings();
        engineRunning = true;
        engine = new Thread(() -> {
            int rc = nativeRun(root.getAbsolutePath(), settings);
            engineLog("engine ended: " + rc);
            engineRunning = false;
            runOnUiThread(this::finish);
        }, "ff8-engine");
        engine.start();
        layer.setUsable(true);
        openSecondDisplay();
    }

    /** ff8.log for this run (the last one kept as ff8.prev.log), and display.txt. */
    private void startLog(File root) {
        File now = new File(root, "ff8.log");
        File prev = new File(root, "ff8.prev.log");
        prev.delete();
        now.renameTo(prev);
        log = now;
        DisplayMetrics m = getResources().getDisplayMetrics();
        Display d = getWindowManager().getDefaultDisplay();
        write(new File(root, "display.txt"), String.format(Locale.ROOT, "display %d %dx%d %d dpi %.0f Hz%n",
                d != null ? d.getDisplayId() : 0, m.widthPixels, m.heightPixels, m.densityDpi,
                d != null ? d.getRefreshRate() : 60f));
    }

    private static void write(File f, String text) {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + f + ": " + e);
        }
    }

    /** game/FFNx.toml from the FFNx options and the enabled mods' settings, and framegen's file. */
    private void writeSettings(File root) {
        Map<String, String> toml = new LinkedHashMap<>(FfnxOptions.chosen(prefs));
        try {
            ModLibrary mods = new ModLibrary(root);
            mods.load();
            for (ModLibrary.Mod m : mods.mods) {
                if (!m.enabled || m.error != null) continue;
                for (String[] f : m.ffnx) if (m.optionsMatch(f[2])) toml.put(f[0], f[1]);
            }
        } catch (Throwable t) {
            Log.w(TAG, "mods' FFNx settings: " + t);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : toml.entrySet()) {
            String v = e.getValue();
            boolean plain = v.matches("-?[0-9.]+|true|false");
            sb.append(e.getKey()).append(" = ").append(plain ? v : "\"" + v.replace("\"", "\\\"") + "\"").append('\n');
        }
        write(new File(root, "game/FFNx.toml"), sb.toString());
        FrameGen.write(root, prefs.getBoolean("framegen", false));
    }

    /** The launcher's settings for the engine, as key=value lines, with the screen override. */
    private String settings() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (TestControl.isSetting(e.getKey())) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        sb.append(TestControl.TEST_SCREEN).append('=').append(prefs.getString(TestControl.TEST_SCREEN, "")).append('\n');
        return sb.toString();
    }

    /** Shows the companion panel on a second display, while there is one. */
    private void openSecondDisplay() {
        for (Display d : getSystemService(DisplayManager.class).getDisplays()) {
            if (d.getDisplayId() == Display.DEFAULT_DISPLAY || (d.getFlags() & Display.FLAG_PRIVATE) != 0) continue;
            ActivityOptions o = ActivityOptions.makeBasic().setLaunchDisplayId(d.getDisplayId());
            startActivity(new Intent(this, CompanionHostActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK), o.toBundle());
            return;
        }
    }

    static void attachCompanionHost(CompanionHostActivity h) {
        host = h;
        CompanionView panel = new CompanionView(h);
        // Hide puts the panel there out of sight, and a tap on that display brings it back.
        panel.setOnHide(() -> panel.setVisibility(android.view.View.INVISIBLE), false);
        h.setContentView(panel);
        h.findViewById(android.R.id.content).setOnClickListener(v -> panel.setVisibility(android.view.View.VISIBLE));
    }

    static void detachCompanionHost(CompanionHostActivity h) {
        if (host == h) host = null;
    }

    /** The panels step aside for the guide's install confirmation. */
    static void panelsAside() {
        GameActivity g = current;
        if (g != null && g.layer != null) g.runOnUiThread(() -> g.layer.setUsable(false));
        CompanionHostActivity h = host;
        if (h != null) h.runOnUiThread(() -> h.getWindow().getDecorView().setVisibility(android.view.View.INVISIBLE));
    }

    /** The confirmation closed: the panels come back. */
    static void guideClosed() {
        GameActivity g = current;
        if (g != null && g.layer != null) g.runOnUiThread(() -> g.layer.setUsable(engineRunning));
        CompanionHostActivity h = host;
        if (h != null) h.runOnUiThread(() -> h.getWindow().getDecorView().setVisibility(android.view.View.VISIBLE));
    }

    /** Saves or loads the current save-state slot; says how it went. */
    static String state(Context c, boolean load) {
        SaveStates states = new SaveStates(Storage.root(c));
        int n = states.current();
        File f = states.file(n);
        if (load && n == 1 && !f.isFile()) f = new File(states.dir, "quick.ff7s");
        if (!engineRunning) return "The game is not running";
        if (load && !f.isFile()) return "Slot " + n + " is empty";
        if (!load) {
            states.dir.mkdirs();
            File bak = new File(f.getPath() + ".bak");
            bak.delete();
            f.renameTo(bak);
        }
        boolean ok = nativeState(load, f.getAbsolutePath());
        return ok ? (load ? "Loaded slot " : "Saved to slot ") + n : "Slot " + n + " could not be " + (load ? "loaded" : "saved");
    }

    /** Hands the pad to the engine through the button map, or runs a Select+button state combo. */
    private void send() {
        if (!engineRunning) return;
        int l2 = Math.max(Math.max(keyL2, axisL2), touchL2), r2 = Math.max(Math.max(keyR2, axisR2), touchR2);
        int physical = keys | touchButtons;
        int held = physical | (l2 > 60 ? L2_BIT : 0) | (r2 > 60 ? R2_BIT : 0);
        int save = ButtonMap.stateBits(prefs, false), load = ButtonMap.stateBits(prefs, true);
        boolean wantSave = save != 0 && (held & SELECT) != 0 && (held & save) == save;
        boolean wantLoad = load != 0 && (held & SELECT) != 0 && (held & load) == load;
        if (wantSave || wantLoad) {
            // Once per press: Select held, the combo's own button runs it again once released and pressed.
            if ((combo & ~SELECT) == 0) engineLog(state(this, wantLoad));
            combo = SELECT | (wantLoad ? load : save);
            nativePad(0, 0, 0, 0x8080);
            return;
        }
        combo &= held;
        physical &= ~combo;
        int[] out = ButtonMap.apply(map, physical, (combo & L2_BIT) != 0 ? 0 : l2, (combo & R2_BIT) != 0 ? 0 : r2);
        int dpad = TouchControls.UP | TouchControls.DOWN | TouchControls.LEFT | TouchControls.RIGHT
                | TouchControls.L3 | TouchControls.R3;
        nativePad(out[0] | (physical & dpad) | hat, out[1], out[2], touchStick != 0x8080 ? touchStick : stick);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The panel key opens the panel, or closes it, and does not reach the game.
        int panelKey = prefs.getInt("panel_key", 0);
        if (layer != null && panelKey != 0 && e.getKeyCode() == panelKey) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) layer.setOpen(!layer.open() && layer.usable());
            return true;
        }
        if (layer != null && layer.open() && e.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return e.getAction() == KeyEvent.ACTION_DOWN ? panel.onKeyDown(e.getKeyCode(), e) : true;
        }
        int bit = 0, analog = -1;
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i] != e.getKeyCode()) continue;
            if (i == 6 || i == 7) analog = i;
            else bit = ButtonMap.BITS[i];
        }
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: bit = TouchControls.UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: bit = TouchControls.DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: bit = TouchControls.LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: bit = TouchControls.RIGHT; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: bit = TouchControls.L3; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: bit = TouchControls.R3; break;
            default:
        }
        if (bit == 0 && analog < 0) return super.dispatchKeyEvent(e);
        boolean down = e.getAction() != KeyEvent.ACTION_UP;
        if (analog == 6) keyL2 = down ? 255 : 0;
        else if (analog == 7) keyR2 = down ? 255 : 0;
        else keys = down ? keys | bit : keys & ~bit;
        send();
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || e.getAction() != MotionEvent.ACTION_MOVE) return super.dispatchGenericMotionEvent(e);
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        hat = (hx < -0.5f ? TouchControls.LEFT : 0) | (hx > 0.5f ? TouchControls.RIGHT : 0)
                | (hy < -0.5f ? TouchControls.UP : 0) | (hy > 0.5f ? TouchControls.DOWN : 0);
        axisL2 = Math.round(Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE)) * 255);
        axisR2 = Math.round(Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS)) * 255);
        int x = Math.round(e.getAxisValue(MotionEvent.AXIS_X) * 127) + 128, y = Math.round(e.getAxisValue(MotionEvent.AXIS_Y) * 127) + 128;
        stick = Math.max(0, Math.min(255, x)) << 8 | Math.max(0, Math.min(255, y));
        send();
        return true;
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        if (engine != null) {
            nativeStop();
            try {
                engine.join(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            engineRunning = false;
        }
        CompanionHostActivity h = host;
        if (h != null) h.finish();
        super.onDestroy();
    }
}
