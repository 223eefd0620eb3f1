/*
 * Sends TestControl broadcasts with PREFIX actions to the receiver the manifest registers, and
 * reads back the result code and JSON reply it sets. A code of 0 is success; 1 is a refusal whose
 * reply carries an "error" string. The tests cover SET then GET of settings, an unknown setting,
 * the SCREEN override with its size format, and REPORT, which zips the logs into the storage root.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The test control broadcasts, delivered to the receiver that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class TestControlTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends an ordered broadcast as adb does and returns {result code, reply}. */
    static Object[] send(Context app, Intent intent) throws Exception {
        Object[] out = new Object[2];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                out[0] = getResultCode();
                out[1] = getResultData();
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return new Object[]{out[0], new JSONObject((String) out[1])};
    }

    @Test
    public void setThenGetShowsTheSettings() throws Exception {
        // Int, boolean and string extras are mixed, and the reply's "set" object echoes fps as an
        // int.
        Intent set = new Intent(TestControl.PREFIX + "SET").putExtra("fps", 60).putExtra("crt_filter", true)
                .putExtra("quickboot", "normal").putExtra("ffnx.enable_bilinear", "true");
        Object[] r = send(app, set);
        assertEquals(0, r[0]);
        JSONObject got = (JSONObject) r[1];
        assertEquals(60, got.getJSONObject("set").getInt("fps"));

        r = send(app, new Intent(TestControl.PREFIX + "GET"));
        JSONObject settings = ((JSONObject) r[1]).getJSONObject("settings");
        assertEquals(60, settings.getInt("fps"));
        assertTrue(settings.getBoolean("crt_filter"));
        // The quickboot value "normal" reads back from GET as an empty string.
        assertEquals("", settings.getString("quickboot"));
        assertEquals("true", settings.getString("ffnx.enable_bilinear"));
        assertFalse(((JSONObject) r[1]).getBoolean("game_running"));

        // An unknown key gives result code 1 and names the key in "error".
        r = send(app, new Intent(TestControl.PREFIX + "SET").putExtra("nonsense", 1));
        assertEquals(1, r[0]);
        assertEquals("unknown setting nonsense", ((JSONObject) r[1]).getString("error"));
    }

    @Test
    public void screenStoresAnOverrideAndRefusesAnythingElse() throws Exception {
        // A size in WxH@DPI form is stored as-is in the launcher preferences under TEST_SCREEN;
        // "big" gets code 1 with an error naming that form.
        Object[] r = send(app, new Intent(TestControl.PREFIX + "SCREEN").putExtra("size", "1334x750@285"));
        assertEquals(0, r[0]);
        assertEquals("1334x750@285", app.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString(TestControl.TEST_SCREEN, null));

        r = send(app, new Intent(TestControl.PREFIX + "SCREEN").putExtra("size", "big"));
        assertEquals(1, r[0]);
        assertTrue(((JSONObject) r[1]).getString("error").contains("WxH@DPI"));
    }

    @Test
    public void reportCopiesTheZipIntoTheStorageRootAndListsIt() throws Exception {
        // "engine log" is 10 characters, which is why the second entry of the REPORT reply reads
        // "logs/ff8.log 10". The reply also gives the zip's path as report-test.zip in the storage
        // root.
        LocalSteamFolder.write(new java.io.File(Storage.root(app), "ff8.log"), "engine log");
        JSONObject r = (JSONObject) send(app, new Intent(TestControl.PREFIX + "REPORT"))[1];
        assertEquals(new java.io.File(Storage.root(app), "report-test.zip").getAbsolutePath(), r.getString("report"));
        assertEquals("logs/ff8.log 10", r.getJSONArray("entries").getString(1));
    }
}
