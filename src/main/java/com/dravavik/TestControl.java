/*
 * Receives broadcasts whose action starts with the test prefix, picks a case from the rest of the
 * action and answers through the broadcast result: the JSON reply as result data, result code 1
 * when it holds "error". Settings are read from and written to the "launcher" preferences, the
 * file Storage also uses, and the TYPES table decides both how SET converts each extra and which
 * stored keys are echoed back. The Steam actions only check their extras and start a thread, so
 * the reply comes back before the work ends and the outcome appears only in the log.
 */
package com.dravavik;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Broadcast control for automated tests: read and change settings, stop the game, switch the edition,
 * build a report, set a screen override and run Steam downloads and cloud operations.
 *
 *   adb shell am broadcast -a com.dravavik.test.GET
 *   adb shell am broadcast -a com.dravavik.test.SET --ei fps 60
 *   adb shell am broadcast -a com.dravavik.test.STOP
 *   adb shell am broadcast -a com.dravavik.test.EDITION --es edition remastered
 *   adb shell am broadcast -a com.dravavik.test.REPORT --ez saves true
 *   adb shell am broadcast -a com.dravavik.test.SCREEN --es size 1334x750@285
 *   adb shell am broadcast -a com.dravavik.test.STEAM_DOWNLOAD -e dir /sdcard/Download/ff8
 *   adb shell am broadcast -a com.dravavik.test.STEAM_CLOUD -e op list
 *
 * The reply is a JSON object in the result data; the result code is 1 when it holds an "error".
 * Unless an action fails, the reply also holds the current `settings` and `game_running`. The Steam
 * actions run on their own threads and log under the FF7SteamFiles tag.
 */
public class TestControl extends BroadcastReceiver {
    static final String PREFIX = "com.dravavik.test.";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Null or foreign actions return before any result is set, so the sender gets back
        // whatever result it started with.
        if (action == null || !action.startsWith(PREFIX)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        JSONObject reply = new JSONObject();
        try {
            // For example "com.dravavik.test.SET" gives "SET".
            switch (action.substring(PREFIX.length())) {
                case "GET":
                    break;
                case "SET": {
                    Bundle extras = intent.getExtras();
                    SharedPreferences.Editor ed = prefs.edit();
                    JSONObject set = new JSONObject();
                    // With no extras the loop sees an empty set, commits nothing and replies with
                    // an empty "set". An unknown key records an error but the loop goes on and the
                    // other keys are still committed; each later unknown key replaces the message,
                    // so only the last one is named.
                    for (String key : extras == null ? new HashSet<String>() : extras.keySet()) {
                        Class<?> type = TYPES.get(key);
                        Object in = extras.get(key);
                        // Engine options are matched before TYPES, on the part after the prefix; a
                        // prefixed key that FfnxOptions does not know falls through to the TYPES
                        // lookup and is reported as unknown unless listed there.
                        if (key.startsWith(FfnxOptions.PREFIX) && FfnxOptions.known(key.substring(FfnxOptions.PREFIX.length()))) {
                            // engine options are strings; an empty value removes the option
                            String s = in == null ? "" : String.valueOf(in).trim();
                            if (s.isEmpty()) {
                                ed.remove(key);
                            } else {
                                ed.putString(key, s);
                            }
                            set.put(key, s);
                        } else if (type == null) {
                            reply.put("error", "unknown setting " + key);
                        } else if (type == Integer.class) {
                            // A string that is not a number, or a missing value (which becomes
                            // "null"), throws here; the outer catch then skips the commit, so none
                            // of this broadcast's settings are saved.
                            int v = in instanceof Number ? ((Number) in).intValue() : Integer.parseInt(String.valueOf(in).trim());
                            ed.putInt(key, v);
                            set.put(key, v);
                        } else if (type == Boolean.class) {
                            // parseBoolean gives true only for "true" in any case, so any other
                            // text, such as "yes" or "1", stores false.
                            boolean b = in instanceof Boolean ? (Boolean) in : Boolean.parseBoolean(String.valueOf(in).trim());
                            ed.putBoolean(key, b);
                            set.put(key, b);
                        } else {
                            String s = in == null ? "" : String.valueOf(in);
                            if (s.equals("normal")) {
                                s = ""; // "normal" is stored as empty
                            }
                            ed.putString(key, s);
                            set.put(key, s);
                        }
                        // The speed just put into set decides turbo: --ei speed 2 gives turbo
                        // true, speed 1 gives false. The extras are walked in the bundle's key
                        // order, so a turbo extra in the same broadcast may be overwritten by
                        // this.
                        if (key.equals("speed")) { // turbo follows the speed
                            ed.putBoolean("turbo", set.optInt("speed", 1) > 1);
                        }
                    }
                    // commit writes synchronously, so the settings echoed at the end of the reply
                    // already include these changes.
                    ed.commit();
                    reply.put("set", set);
                    break;
                }
                case "STOP": {
                    int pid = gamePid(context);
                    if (pid > 0) {
                        android.os.Process.killProcess(pid);
                    }
                    // "stopped" only says a game process was found and signalled; game_running in
                    // the same reply is checked right after and may still be true.
                    reply.put("stopped", pid > 0);
                    break;
                }
                case "EDITION": {
                    // switches to the given edition, if any, then reports the state of both
                    GameInstall install = new GameInstall(context);
                    String edition = intent.getStringExtra("edition");
                    if (edition != null) {
                        // The checks run in order (valid name, game stopped, no build or download,
                        // files present); the first failure throws, so the reply holds only the
                        // error and no settings.
                        if (!edition.equals("2013") && !edition.equals("remastered")) {
                            throw new IllegalArgumentException("edition 2013 or remastered");
                        }
                        if (gamePid(context) > 0) {
                            throw new IllegalStateException("the game is running");
                        }
                        if (GameBuild.running || JobService.running != null) {
                            throw new IllegalStateException("building or downloading");
                        }
                        if (!install.has(edition)) {
                            throw new IllegalStateException(edition + " is not on this device: " + install.missingFiles(edition));
                        }
                        install.activate(edition);
                    }
                    reply.put("edition", install.edition());
                    for (String e : new String[] {"2013", "remastered"}) {
                        // Each edition reads "no" when its files are absent, "built" when
                        // GameBuild reports a finished build, and "here" otherwise.
                        reply.put(e, !install.has(e) ? "no" : new GameBuild(context, e).built() ? "built" : "here");
                    }
                    break;
                }
                case "STEAM_DOWNLOAD": {
                    String dir = intent.getStringExtra("dir");
                    if (dir == null || dir.isEmpty()) {
                        throw new IllegalArgumentException("dir is required");
                    }
                    SteamLink link = new SteamLink(context);
                    Runnable job = () -> {
                        long t0 = System.currentTimeMillis();
                        try {
                            // The cancel flag is a fresh AtomicBoolean that nothing here keeps, so
                            // this download cannot be cancelled from the test control.
                            String failure = new SteamFiles(link).downloadGame(new File(dir), line -> Log.i("FF7SteamFiles", "progress: " + line), new AtomicBoolean());
                            // Elapsed time is whole seconds by integer division, e.g. 125400 ms
                            // logs "125 s"; a null failure logs "ok".
                            Log.i("FF7SteamFiles", "test download done in " + (System.currentTimeMillis() - t0) / 1000 + " s: " + (failure == null ? "ok" : failure));
                        } catch (Throwable thrown) {
                            // Throwable is caught so an error on this background thread is only
                            // logged instead of ending the app process.
                            Log.e("FF7SteamFiles", "test download failed", thrown);
                        }
                    };
                    new Thread(job, "steam-test-download").start();
                    // The reply only echoes the folder; whether the download worked is known only
                    // from the log.
                    reply.put("download", dir);
                    break;
                }
                case "REPORT": {
                    // copies the report into the storage root and lists its entries
                    File report = Reports.build(context, intent.getBooleanExtra("saves", false), intent.getBooleanExtra("state", false));
                    File root = Storage.root(context);
                    // The copy always has the same name in the storage root, so each REPORT
                    // overwrites the last one.
                    File destination = new File(root, "report-test.zip");
                    try (InputStream in = new FileInputStream(report); FileOutputStream out = new FileOutputStream(destination)) {
                        byte[] buffer = new byte[1 << 16];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                    JSONArray entries = new JSONArray();
                    try (ZipFile zip = new ZipFile(destination)) {
                        Enumeration<? extends ZipEntry> all = zip.entries();
                        while (all.hasMoreElements()) {
                            ZipEntry entry = all.nextElement();
                            entries.put(entry.getName() + " " + entry.getSize()); // size -1 when unknown
                            }
                        }
                    reply.put("report", destination.getAbsolutePath());
                    reply.put("entries", entries);
                    break;
                }
                case "SCREEN": {
                    // a screen override as WxH@DPI, or empty for none
                    String size = intent.getStringExtra("size");
                    // && binds tighter than ||: null is refused, empty is accepted and clears the
                    // override, anything else must look like "1334x750@285".
                    if (size == null || !size.isEmpty() && !size.matches("[0-9]+x[0-9]+@[0-9]+")) {
                        throw new IllegalArgumentException("size WxH@DPI or empty");
                    }
                    prefs.edit().putString(TEST_SCREEN, size).commit();
                    reply.put("screen", size);
                    break;
                }
                case "STEAM_CLOUD": {
                    String op = intent.getStringExtra("op"); // list | sync | delete
                    String dir = intent.getStringExtra("dir");
                    String folder = intent.getStringExtra("folder");
                    String state = intent.getStringExtra("state");
                    // sync writes to the real cloud, so it needs a folder kept for tests
                    if ("sync".equals(op) && (dir == null || folder == null || state == null || folder.equalsIgnoreCase(SteamFiles.CLOUD_FOLDER) || folder.isEmpty())) {
                        throw new IllegalArgumentException("sync takes dir, state and a test folder");
                    }
                    SteamLink link = new SteamLink(context);
                    Runnable job = () -> {
                        try {
                            SteamFiles files = new SteamFiles(link);
                            String result = "sync".equals(op)
                                    ? files.syncSaves(new File(dir), new File(state), "PC".equals(folder) ? "" : folder).toString()
                                    : "delete".equals(op) ? "deleted " + files.deleteCloudFolder(folder) : files.cloudListing();
                            // Each line of the result gets its own log entry, prefixed with the
                            // op.
                            for (String line : result.split("\n")) {
                                Log.i("FF7SteamFiles", "cloud " + op + ": " + line);
                                }
                            Log.i("FF7SteamFiles", "cloud " + op + " done");
                        } catch (Throwable thrown) {
                            Log.e("FF7SteamFiles", "cloud " + op + " failed", thrown);
                        }
                    };
                    new Thread(job, "steam-test-cloud").start();
                    reply.put("cloud", op);
                    break;
                }
                default: {
                    // An unknown action sets the error without throwing, so settings and
                    // game_running still follow and the result code is 1.
                    reply.put("error", "unknown action " + action);
                    break;
                }
            }
            // Only keys stored in the preferences appear: TYPES keys plus every key with the
            // engine prefix, known to FfnxOptions or not; defaults are not shown.
            JSONObject settings = new JSONObject();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (TYPES.containsKey(entry.getKey()) || entry.getKey().startsWith(FfnxOptions.PREFIX)) {
                    settings.put(entry.getKey(), entry.getValue());
                    }
                }
            reply.put("settings", settings);
            reply.put("game_running", gamePid(context) > 0);
        } catch (Exception failed) {
            try {
                reply.put("error", failed.toString());
            } catch (Exception ignored) {
            }
        }
        // Callers tell success from failure by this code alone: 1 whenever "error" is present,
        // else 0.
        setResultCode(reply.has("error") ? 1 : 0);
        setResultData(reply.toString());
    }

    // The settings SET may change, with their types.
    static final Map<String, Class<?>> TYPES = new HashMap<>();
    static {
        // SET converts these to int and stores them with putInt.
        for (String key : new String[] {"fps", "renderer", "aspect", "perf", "speed", "touch_controls", "game_language", "gil", "resolution", "exp", "ap", "rumble", "panel_key"}) {
            TYPES.put(key, Integer.class);
            }
        for (String key : new String[] {"crt_filter", "framegen", "show_fps", "no_encounters", "battle_plus", "bottom_screen", "portrait", "split", "side", "side_left", "menu_sounds", "quiet_build", "turbo", "analog_controls", "save_anywhere", "bottom_buttons", "autofire", "swap_screens", "touch_extra", "panel_button"}) {
            TYPES.put(key, Boolean.class);
            }
        // String settings are stored as given, except that "normal" becomes empty.
        TYPES.put("quickboot", String.class);
        TYPES.put("touch_hidden", String.class);
        TYPES.put("touch_layout", String.class);
        TYPES.put("touch_layout_square", String.class);
        // This is the key Storage reads for a picked folder; writing it through SET makes
        // Storage.root use that path without moving files, falling back to internal storage while
        // customProblem reports a problem.
        TYPES.put("storage_custom", String.class);
        }

    /**
     * True only for keys in TYPES; engine option keys give false even though SET accepts them.
     */
    static boolean isSetting(String key) {
        return TYPES.containsKey(key);
    }

    /**
     * Returns the pid of the first running process whose name ends in ":game", or 0 when there is
     * none or the list is null.
     */
    static int gamePid(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am.getRunningAppProcesses() == null) {
            return 0;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.processName.endsWith(":game")) {
                return info.pid;
            }
        }
        return 0;
    }

    // Extras for test launches.
    static final String EXTRA_START = "test_start";
    static final String EXTRA_PLAY = "test_play";
    static final String EXTRA_STEAM_QR = "test_steam_qr";
    // The preference holding the screen override.
    static final String TEST_SCREEN = "test_screen";
}
