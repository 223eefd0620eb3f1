/*
 * Finds the newest non-draft GitHub release whose tag compares above the installed versionName and
 * that has an .apk asset. It downloads that APK into the cache, checks its size, and streams it
 * into a PackageInstaller session. Committing the session sends the outcome to InstallResult as a
 * broadcast. The static volatile fields carry progress and results between these steps and the UI.
 * install takes the Release that check returned, and busy is cleared only in InstallResult once a
 * final status arrives.
 */
package com.dravavik;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app update to the newest GitHub release carrying an APK, installed
 * through PackageInstaller sessions.
 */
final class Updater {

    /**
     * Filled by check from one release and the first .apk asset found in it; version is the tag
     * without a leading "v".
     */
    static final class Release {
        String tag, version, name, notes, page;
        String apkUrl;
        long apkSize;
    }

    private static final String TAG = "FF7Update";
    static final String REPO = "example-dev/ff8-recomp-android";

    /**
     * A single request lists at most ten releases, so each check considers only those.
     */
    private static final String API =
            "https://api.github.com/repos/" + REPO + "/releases?per_page=10";
    static final String ACTION_DONE = "com.dravavik.UPDATE_INSTALLED";

    // Progress shared with the UI.
    static volatile String status = "";      // human line shown to the user
    /**
     * Set to -1 when no download is in progress or the size is unknown.
     */
    static volatile int percent = -1;        // 0..100 while downloading
    static volatile boolean busy = false;

    // Newest known release above the installed one.
    static volatile Release available;
    /**
     * Set at the start of each check, so it also records attempts that failed.
     */
    static volatile long lastCheck;

    static String installedVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "0" so that any released version compares as newer.
            return "0";
        }
    }

    /**
     * Compare "1.2.3" style versions; "v" prefixes, differing component
     * counts and pre-release tags ("-beta1": older than the clean release)
     * are understood. Returns -1, 0 or 1.
     */
    static int compare(String a, String b) {
        // The part before the first "-" is split on dots, and each component is compared as a
        // number, with missing components counting as 0; "v1.2" equals "1.2.0". When the numbers
        // tie, a version with no suffix is newer, so "1.2-beta1" is below "1.2". Two suffixes are
        // compared as plain strings.
        String[] sa = norm(a).split("-", 2), sb = norm(b).split("-", 2);
        String[] na = sa[0].split("\\."), nb = sb[0].split("\\.");
        for (int i = 0, n = Math.max(na.length, nb.length); i < n; i++) {
            long x = i < na.length ? num(na[i]) : 0, y = i < nb.length ? num(nb[i]) : 0;
            if (x != y) return x > y ? 1 : -1;
        }
        if (sa.length != sb.length) return sa.length < sb.length ? 1 : -1;
        return sa.length == 2 ? Integer.signum(sa[1].compareTo(sb[1])) : 0;
    }

    private static String norm(String v) {
        v = v == null ? "0" : v.trim();
        // A null version becomes "0", and one leading "v" or "V" is dropped.
        return v.startsWith("v") || v.startsWith("V") ? v.substring(1) : v;
    }

    private static long num(String s) {
        try {
            // Everything from the first non-digit onward is cut off, so "3rc1" gives 3. A
            // component that starts with a letter leaves an empty string, which fails to parse and
            // counts as 0.
            return Long.parseLong(s.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Newest release above the installed version that carries an APK. */
    static Release check(Context ctx) throws IOException {
        lastCheck = System.currentTimeMillis();
        HttpURLConnection c = (HttpURLConnection) new URL(API).openConnection();
        c.setRequestProperty("Accept", "application/vnd.github+json");
        c.setRequestProperty("User-Agent", "DravaVik/" + installedVersion(ctx));
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // Statuses 404, 403 and 429 each get their own readable message; anything else that is not
        // 200 is reported with its number.
        int code = c.getResponseCode();
        if (code == 404) throw new IOException("no public releases found");
        if (code == 403 || code == 429)
            throw new IOException("GitHub asked to wait a while (rate limit)");
        if (code != 200) throw new IOException("GitHub answered " + code);
        String body;
        try (InputStream in = c.getInputStream()) {
            body = new String(GameBuild.readAll(in), StandardCharsets.UTF_8);
        }
        String mine = installedVersion(ctx);
        Release best = null;
        try {
            JSONArray rel = new JSONArray(body);
            for (int i = 0; i < rel.length(); i++) {
                JSONObject o = rel.getJSONObject(i);
                if (o.optBoolean("draft")) continue;
                String tag = o.optString("tag_name");
                // A release is skipped unless it is newer than both the installed version and the
                // best found so far, so the order of the list does not matter. Pre-releases are
                // not filtered out.
                if (compare(tag, mine) <= 0) continue;
                if (best != null && compare(tag, best.tag) <= 0) continue;
                JSONArray assets = o.optJSONArray("assets");
                if (assets == null) continue;
                for (int j = 0; j < assets.length(); j++) {
                    JSONObject a = assets.getJSONObject(j);
                    // The first asset whose name ends in ".apk", in any letter case, is chosen. A
                    // release without one never becomes best.
                    if (!a.optString("name").toLowerCase(Locale.ROOT).endsWith(".apk"))
                        continue;
                    Release r = new Release();
                    r.tag = tag;
                    r.version = norm(tag);
                    r.name = o.optString("name", tag);
                    r.notes = o.optString("body", "");
                    r.page = o.optString("html_url");
                    r.apkUrl = a.optString("browser_download_url");
                    r.apkSize = a.optLong("size");
                    best = r;
                    break;
                }
            }
        } catch (JSONException e) {
            throw new IOException("unexpected answer from GitHub");
        }
        // Stored even when null, which clears an offer from an earlier check.
        available = best;
        return best;
    }

    /** Download the release APK and hand it to the system installer. */
    static void install(Context ctx, Release r) throws IOException {
        // Deleting the folder first keeps only one downloaded APK in the cache.
        File dir = new File(ctx.getCacheDir(), "update");
        GameBuild.deleteTree(dir); // drop any earlier download
        dir.mkdirs();
        File apk = new File(dir, "DravaVik-" + r.version + ".apk");
        percent = 0;
        status = "Downloading " + r.version;
        HttpURLConnection c = (HttpURLConnection) new URL(r.apkUrl).openConnection();
        c.setRequestProperty("User-Agent", "DravaVik/" + installedVersion(ctx));
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        if (c.getResponseCode() != 200)
            throw new IOException("download failed (" + c.getResponseCode() + ")");
        // Content-Length is used when the server sends it, otherwise the asset size. For example,
        // 32768 bytes of 65536 gives percent 50.
        long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : r.apkSize;
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(apk)) {
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) percent = (int) (done * 100 / total);
            }
        }
        // The size check runs only when GitHub reported an asset size.
        if (r.apkSize > 0 && apk.length() != r.apkSize)
            throw new IOException("the download was incomplete");
        status = "Installing " + r.version;
        PackageInstaller inst = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        p.setAppPackageName(ctx.getPackageName());
        if (Build.VERSION.SDK_INT >= 31) // ask the system to skip the confirmation where it can
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        // A new session is created for each install; its id also serves as the broadcast's request
        // code below.
        int id = inst.createSession(p);
        try (PackageInstaller.Session s = inst.openSession(id)) {
            // The streams must be closed before the session is committed.
            try (InputStream in = new FileInputStream(apk);
                 OutputStream os = s.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                s.fsync(os);
            } catch (IOException e) {
                // A session that could not be written is dropped, not left staged.
                s.abandon();
                throw e;
            }
            // From API 31 on, the PendingIntent must be mutable so the installer can add the
            // status extras that InstallResult reads.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, id,
                    new Intent(ctx, InstallResult.class).setAction(ACTION_DONE),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            s.commit(pi.getIntentSender());
        }
        // Resets progress to -1 while status stays "Installing" until the broadcast arrives.
        percent = -1;
        // The result arrives asynchronously in InstallResult.
    }

    /**
     * May run more than once for one session: first with a request for user confirmation, then
     * with the final result.
     */
    public static class InstallResult extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent in) {
            int code = in.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // busy and percent are left as they are here, because the install is still in progress
            // while the system waits for the user.
            if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system needs the user to confirm the install.
                Intent confirm = in.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null)
                    ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                status = "Waiting for you to confirm the update";
                return;
            }
            busy = false;
            percent = -1;
            if (code == PackageInstaller.STATUS_SUCCESS) {
                status = "Updated";
                available = null;
            } else {
                String msg = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // Aborted sessions and signature conflicts get their own wording. Any other
                // failure shows the installer's message when one is present.
                status = code == PackageInstaller.STATUS_FAILURE_ABORTED
                        ? "Update cancelled"
                        : code == PackageInstaller.STATUS_FAILURE_CONFLICT
                        || code == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                        ? "This update is signed differently from the installed app "
                        + "(a self-built APK?): install it by hand"
                        : "Update failed" + (msg != null ? ": " + msg : "");
                Log.w(TAG, "install status " + code + " " + msg);
            }
        }
    }
}
