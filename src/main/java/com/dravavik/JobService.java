package com.dravavik;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Runs a Steam download or a game import in the background as a foreground service with
 * an ongoing notification, so the job carries on when the app is left. A finished job
 * hands over to BuildService to build the game.
 */
public class JobService extends Service {

  private static final String TAG = "FF7Jobs";
  private static final int ID = 9;
  private static final String CHANNEL = "jobs";
  static final String ACTION_PAUSE = "com.dravavik.job.PAUSE";
  static final String ACTION_CONTINUE = "com.dravavik.job.CONTINUE";
  /**
   * BOTH is the argument of a STEAM job that covers both editions.
   */
  static final String STEAM = "steam", IMPORT = "import", BOTH = "both";

  /**
   * RAN marks an import that has started at least once.
   */
  private static final String KIND = "job_kind", ARG = "job_arg", RAN = "job_ran";

  /** The one job allowed at a time. */
  static volatile String running;
  static volatile boolean paused;
  static volatile String status = "";
  /**
   * The work reads this flag through checkPause, and it is also passed into the Steam download.
   * paused is only the outcome that gets shown.
   */
  static final java.util.concurrent.atomic.AtomicBoolean pause = new java.util.concurrent.atomic.AtomicBoolean();
  /**
   * This is true while the worker thread of this process runs.
   */
  private static volatile boolean working;

  /**
   * Paused is an IOException so that it passes through code that declares only IOException.
   */
  static final class Paused extends java.io.IOException {
    Paused() { super("paused"); }
  }

  static void checkPause() throws Paused {
    if (pause.get()) throw new Paused();
  }

  private static android.content.SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
  }

  /** The saved job that is not running now, or null. */
  static String pending(Context c) {
    // A running job is never reported as pending.
    if (running != null) return null;
    return prefs(c).getString(KIND, null);
  }

  static String title(String kind) {
    return STEAM.equals(kind) ? "Downloading FINAL FANTASY VIII from Steam"
        : "Importing FINAL FANTASY VIII";
  }

  static boolean start(Context c, String kind, String arg) {
    // Only one job can run at a time, and none can start while a build runs.
    if (running != null || GameBuild.running) return false;
    // commit writes synchronously, so the job is saved before the service reads it. Removing RAN
    // makes a new import copy everything.
    prefs(c).edit().putString(KIND, kind).putString(ARG, arg).remove(RAN).commit();
    // running is set before the service starts, so a second start is refused at once.
    begin(kind);
    c.startForegroundService(new Intent(c, JobService.class));
    return true;
  }

  static boolean resume(Context c) {
    String kind = pending(c);
    if (kind == null || GameBuild.running) return false;
    begin(kind);
    c.startForegroundService(new Intent(c, JobService.class).setAction(ACTION_CONTINUE));
    return true;
  }

  private static void begin(String kind) {
    running = kind;
    paused = false;
    pause.set(false);
    status = "Starting";
  }

  /** Asks the running job to stop at its next pause check. */
  static void pause() {
    if (running != null) pause.set(true);
  }

  /** Drops a saved job that is not running and releases its folder permission. */
  static void forget(Context c) {
    if (running != null) return; // never drop the running job's state
    String arg = prefs(c).getString(ARG, null);
    prefs(c).edit().remove(KIND).remove(ARG).remove(RAN).commit();
    paused = false;
    status = "";
    // For a Steam job the argument is an edition name, not a granted URI, so the failed release is
    // ignored.
    if (arg != null) try {
      c.getContentResolver().releasePersistableUriPermission(
          android.net.Uri.parse(arg), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (Exception ignored) { /* gone already */ }
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
    // Creating a channel that already exists changes nothing, so this is safe to do on every
    // start.
    nm.createNotificationChannel(
        new android.app.NotificationChannel(CHANNEL, "Downloads and imports",
            android.app.NotificationManager.IMPORTANCE_LOW));
    if (ACTION_PAUSE.equals(intent != null ? intent.getAction() : null)) {
      pause();
      // When a worker is running, the worker stops the service itself after it pauses.
      if (!working) stopSelf(startId);
      return START_NOT_STICKY;
    }
    // The job comes from the prefs, so a start without process state still finds it.
    String kind = prefs(this).getString(KIND, null);
    // startForeground must come soon after startForegroundService, even when the service stops
    // right away.
    startForeground(ID, note(kind), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    // A repeated start only refreshes the notification; a worker that is ending sees the job begun
    // again and starts the service again.
    synchronized (JobService.class) {
      if (working) return START_NOT_STICKY; // already carrying on
    }
    if (kind == null || GameBuild.running) {
      // Nothing to carry on.
      if (!working) running = null;
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    // A start made by the Continue action arrives without begin, so begin is called here.
    if (running == null) begin(kind);
    // Notification ID + 1 holds the outcome; ID holds the ongoing one.
    nm.cancel(ID + 1); // the last job's outcome note
    working = true;
    String arg = prefs(this).getString(ARG, null);
    PowerManager pm = getSystemService(PowerManager.class);
    PowerManager.WakeLock wake =
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ff7recomp:job");
    // The wake lock is capped at 6 hours and released at the end if it is still held.
    wake.acquire(6 * 60 * 60 * 1000L);
    new Thread(() -> {
      // The ticker posts the current status every 2 seconds until it is interrupted.
      Thread ticker = new Thread(() -> {
        while (true) {
          try {
            Thread.sleep(2000);
          } catch (InterruptedException e) {
            return;
          }
          nm.notify(ID, note(kind));
        }
      });
      ticker.start();
      boolean build = false, complete = true;
      String msg;
      try {
        msg = run(kind, arg);
        build = msg == null;
      } catch (Paused e) {
        msg = null;
      } catch (Throwable x) {
        Log.e(TAG, kind, x);
        msg = "Stopped: " + (x.getMessage() != null ? x.getMessage() : x.toString())
            + ". Continue goes on where it stopped.";
        complete = false;
      }
      ticker.interrupt();
      // Only a Paused exception leaves msg null without a build, so only that case, with pause
      // requested, counts as paused.
      if (pause.get() && msg == null && !build) {
        paused = true;
        msg = "Paused. Continue goes on where it stopped; nothing done so far is lost.";
        complete = false;
      }
      // A failed or paused job keeps its saved state so that Continue can pick it up.
      if (complete) { // a finished job leaves nothing saved
        prefs(this).edit().remove(KIND).remove(ARG).remove(RAN).commit();
        if (arg != null) try {
          getContentResolver().releasePersistableUriPermission(
              android.net.Uri.parse(arg), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) { /* already gone */ }
      }
      Log.i(TAG, kind + ": " + (build ? "done, building" : msg));
      // This message is shown once running is null.
      status = msg; // shown once nothing runs
      running = null;
      if (build) {
        GameBuild.quiet = prefs(this).getBoolean("quiet_build", false);
        try {
          BuildService.start(this);
        } catch (Exception e) {
          // The build could not start from here: say how to build instead.
          GameBuild.running = false;
          Log.w(TAG, "build not started: " + e);
          msg = "Your game files are in. Open DravaVik to build the game for this device.";
          status = msg;
          build = false;
        }
      }
      if (wake.isHeld()) wake.release();
      stopForeground(STOP_FOREGROUND_REMOVE);
      // A started build takes over, so an outcome notification is posted only when no build runs.
      if (!build) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentIntent(launcher()).setAutoCancel(true);
        b.setContentTitle(title(kind) + (paused ? ": paused"
                : complete ? ": done" : ": stopped"))
            .setContentText(msg).setStyle(new Notification.BigTextStyle().bigText(msg));
        // Request codes 1 and 2 keep the Pause and Continue intents apart. A getForegroundService
        // intent works because onStartCommand always calls startForeground.
        if (!complete)
          b.addAction(new Notification.Action.Builder(null, "Continue",
              android.app.PendingIntent.getForegroundService(this, 2,
                  new Intent(this, JobService.class).setAction(ACTION_CONTINUE),
                  android.app.PendingIntent.FLAG_IMMUTABLE
                      | android.app.PendingIntent.FLAG_UPDATE_CURRENT)).build());
        nm.notify(ID + 1, b.build());
      }
      synchronized (JobService.class) {
        working = false;
        if (running != null) startForegroundService(new Intent(this, JobService.class));
        else stopSelf();
      }
    }, "ff7-job").start();
    return START_NOT_STICKY;
  }

  /** Does the job; returns the outcome message, or null when it is time to build.
   * Throws whatever the work throws. */
  private String run(String kind, String arg) throws Exception {
    GameInstall install = new GameInstall(this);
    if (STEAM.equals(kind)) {
      SteamLink sl = new SteamLink(this);
      if (!sl.signedIn())
        return "Sign in to Steam first (Game files → Connect to Steam), then download again.";
      boolean[] present = new boolean[1];
      // BOTH becomes two editions, downloaded one after the other.
      String[] want = BOTH.equals(arg) ? new String[] {"remastered", "2013"} : new String[] {arg};
      for (int n = 0; n < want.length; n++) {
        // With two editions, one already installed is skipped. A single edition is always
        // downloaded.
        if (want.length > 1 && install.has(want[n])) continue;
        final String tag = want.length > 1
            ? GameInstall.editionName(want[n]) + " (" + (n + 1) + " of "
                + want.length + "): " : "";
        String nope = install.downloadFromSteam(sl, s -> status = tag + s, pause,
            present, want[n]);
        // "stopped" is handled the same as a pause.
        if ("stopped".equals(nope)) throw new Paused();
        if (nope != null) return "Not downloaded: " + tag + nope + ".";
      }
      // Build when the download flagged it or an installed edition is still unbuilt;
      // otherwise only report the check.
      if (present[0] || unbuilt(install))
        return null;
      return "Every game file was checked against Steam's copy; any missing or damaged ones "
          + "were downloaded again.";
    } else {
      // A resumed import skips what an earlier run of the same job already copied.
      install.skipCopied = prefs(this).getBoolean(RAN, false);
      // RAN is set before the copy begins, so any rerun of this job skips what was already copied.
      prefs(this).edit().putBoolean(RAN, true).commit();
      String nope = install.importGame(android.net.Uri.parse(arg), s -> status = s);
      if (nope != null) return "Not imported: " + nope + ".";
    }
    return null;
  }

  /** Is there an installed edition with nothing built yet? */
  private boolean unbuilt(GameInstall install) {
    for (String ed : new String[] {"remastered", "2013"})
      if (install.has(ed) && !new GameBuild(this, ed).built()) return true;
    return false;
  }

  private android.app.PendingIntent launcher() {
    return android.app.PendingIntent.getActivity(this, 0,
        new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        android.app.PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification note(String kind) {
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_launcher_monochrome)
        .setContentTitle(title(kind))
        .setContentText(status).setProgress(100, 0, true).setOngoing(true)
        .setOnlyAlertOnce(true).setContentIntent(launcher())
        .addAction(new Notification.Action.Builder(null, "Pause",
            android.app.PendingIntent.getService(this, 1,
                new Intent(this, JobService.class).setAction(ACTION_PAUSE),
                android.app.PendingIntent.FLAG_IMMUTABLE
                    | android.app.PendingIntent.FLAG_UPDATE_CURRENT)).build())
        .build();
  }
}
