/*
 * Finds the newest release of the guide app through the GitHub API, picks an APK asset, downloads
 * it into the app cache while updating a shared status line, then streams it into a
 * PackageInstaller session and commits it. The volatile static fields are shared by the worker
 * thread, the Result receiver and whatever reads the status. start must come first: it records the
 * display and runs the work off the main thread. When the system asks for user action, Result
 * relaunches its confirmation on that display. Any other status ends the install and posts the
 * outcome.
 */
package com.dravavik;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Downloads the latest Pixel Guide APK from its GitHub releases and installs it through a
 * package installer session. The system's confirmation screen opens on the display the
 * install was started from.
 */
final class GuideInstaller {

  private static final String TAG = "ff7guide";
  private static final String RELEASES =
      "https://api.github.com/repos/example-dev/Pixel-Guide-Android/releases/latest";

  /** Running state and the status line shown while it runs. */
  static volatile boolean busy;
  static volatile String status;
  static volatile long statusUntil;
  private static final String ACTION_DONE =
      "com.dravavik.GUIDE_INSTALLED";

  /**
   * statusUntil is the wall-clock time in ms until which the message is meant to show; for
   * example, 6000 means six seconds after the call.
   */
  private static void say(String s, long ms) {
    status = s;
    statusUntil = System.currentTimeMillis() + ms;
  }

  static void start(Context ctx, int displayId) {
    // A second call returns at once while busy is true. busy is cleared when a step fails, when
    // the confirmation cannot be shown, or when a final status arrives.
    if (busy) return;
    busy = true;
    GuideInstaller.displayId = displayId;
    // The worker and the PendingIntent outlive the call, so they use the application context
    // rather than the caller's.
    Context app = ctx.getApplicationContext();
    new Thread(() -> {
      try {
        run(app);
      } catch (Exception e) {
        Log.w(TAG, "Pixel Guide install: " + e);
        // Any failure before or during commit lands here, shows its message for six seconds and
        // lets the user try again.
        say("Pixel Guide could not be downloaded: " + e.getMessage(), 6000);
        busy = false;
      }
    }, "guide-install").start();
  }

  /** The display the install was started from, where the confirmation opens; -1 for none. */
  private static volatile int displayId = -1;

  private static void run(Context ctx) throws Exception {
    // The 60-second expiry keeps the line up through slow network steps, and each later say
    // replaces it.
    say("Finding Pixel Guide\u2026", 60000);
    var json = new org.json.JSONObject(get(RELEASES));
    String tag = json.optString("tag_name");
    org.json.JSONArray assets = json.optJSONArray("assets");
    String url = null;
    long size = 0;
    // First look for an arm64 APK, then for a universal one.
    for (int pass = 0; pass < 2 && url == null; pass++) {
      for (int i = 0; assets != null && i < assets.length(); i++) {
        org.json.JSONObject a = assets.getJSONObject(i);
        String name = a.optString("name");
        if (!name.endsWith(".apk")) continue;
        if (pass == 0 ? name.contains("arm64") : name.contains("universal")) {
          url = a.optString("browser_download_url");
          size = a.optLong("size");
          break;
        }
      }
    }
    // With no matching asset, or a link outside the project's github.com release path, nothing is
    // downloaded.
    if (url == null || !url.startsWith("https://github.com/example-dev/Pixel-Guide-Android/")) {
      throw new java.io.IOException("no Android download in its latest release");
    }

    java.io.File dir = new java.io.File(ctx.getCacheDir(), "guide");
    // The folder is emptied first, so it holds only this download.
    GameBuild.deleteTree(dir);
    dir.mkdirs();
    java.io.File apk = new java.io.File(dir, "PixelGuide.apk");
    java.net.HttpURLConnection c = open(url);
    if (c.getResponseCode() != 200) throw new java.io.IOException(
        "download failed (" + c.getResponseCode() + ")");
    // The Content-Length header is used when positive, else the asset size from the JSON; when
    // both are 0 the percent stays 0.
    long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : size;
    try (java.io.InputStream in = c.getInputStream();
         java.io.OutputStream out = new java.io.FileOutputStream(apk)) {
      byte[] b = new byte[65536];
      long done = 0;
      int pct = -1;
      for (int n; (n = in.read(b)) > 0; ) {
        out.write(b, 0, n);
        done += n;
        // For example, total 40,000,000 and done 10,000,000 give 25. The status is rewritten only
        // when the percent changes.
        int p = total > 0 ? (int) (100 * done / total) : 0;
        if (p != pct) { pct = p; say("Downloading Pixel Guide " + tag + "\u2026 " + p + "%", 60000); }
      }
    }
    // A size of 0 in the JSON skips this check.
    if (size > 0 && apk.length() != size) throw new java.io.IOException("the download was incomplete");

    say("Installing Pixel Guide: confirm on this screen", 60000);
    var installer = ctx.getPackageManager().getPackageInstaller();
    var params = new android.content.pm.PackageInstaller.SessionParams(
        android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // The session then accepts only an APK with this package name.
    params.setAppPackageName("app.nanostack.pixelguide");
    int id = installer.createSession(params);
    try (var session = installer.openSession(id)) {
      try (var in = new java.io.FileInputStream(apk);
           var out = session.openWrite("base.apk", 0, apk.length())) {
        byte[] b = new byte[65536];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        // The bytes are flushed to storage before the stream closes and commit runs.
        session.fsync(out);
      } catch (java.io.IOException e) {
        // A session that could not be written is dropped, not left staged.
        session.abandon();
        throw e;
      }
      // Committed only once the APK is written and its streams are closed.
      session.commit(android.app.PendingIntent.getBroadcast(ctx, id,
          new Intent(ctx, Result.class).setAction(ACTION_DONE),
          android.app.PendingIntent.FLAG_UPDATE_CURRENT
              | (android.os.Build.VERSION.SDK_INT >= 31
                  ? android.app.PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
    }
  }

  private static java.net.HttpURLConnection open(String url) throws java.io.IOException {
    var c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
    c.setRequestProperty("User-Agent", "DravaVik");
    // Timeouts are in ms: 15 s to connect and 30 s for each read.
    c.setInstanceFollowRedirects(true);
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    return c;
  }

  private static String get(String url) throws java.io.IOException {
    var c = open(url);
    c.setRequestProperty("Accept", "application/vnd.github+json");
    if (c.getResponseCode() != 200)
      throw new java.io.IOException("GitHub answered " + c.getResponseCode());
    try (var in = c.getInputStream();
         var buf = new java.io.ByteArrayOutputStream()) {
      byte[] b = new byte[8192];
      for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
      // The whole body is buffered in memory, then decoded as UTF-8.
      return buf.toString("UTF-8");
    }
  }

  /** The system's answer to the install session. */
  public static class Result extends android.content.BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
      // A broadcast without a status counts as a failure.
      int st = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
          android.content.pm.PackageInstaller.STATUS_FAILURE);
      // A pending user action is not final, so busy stays set until a later broadcast.
      if (st == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) {
          // Show the system's confirmation on the display the install was started from.
          Intent launch = new Intent(ctx, GuideHostActivity.class)
              .putExtra(GuideHostActivity.EXTRA_CONFIRM, confirm)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
          var opts = android.app.ActivityOptions.makeBasic();
          // -1 means no display was recorded, and the system picks one.
          if (displayId >= 0) opts.setLaunchDisplayId(displayId);
          try {
            ctx.startActivity(launch, opts.toBundle());
          } catch (RuntimeException e) {
            Log.w(TAG, "install confirmation: " + e);
            busy = false;
          }
        }
        return;
      }
      busy = false;
      GameActivity.guideClosed();
      if (st == android.content.pm.PackageInstaller.STATUS_SUCCESS)
        say("Pixel Guide installed: tap the book to open it", 6000);
      else {
        String msg = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE);
        // A user cancel gets its own message. Other failures append the installer's message when
        // there is one, and the code is logged.
        say(st == android.content.pm.PackageInstaller.STATUS_FAILURE_ABORTED
            ? "Pixel Guide install cancelled"
            : "Pixel Guide was not installed" + (msg != null ? ": " + msg : ""), 6000);
        Log.w(TAG, "install status " + st + " " + msg);
      }
    }
  }
}
