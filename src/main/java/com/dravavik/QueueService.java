/*
 * Runs a foreground service that keeps the mod download queue going while the app is in the
 * background. Each start either pauses the queue or posts the progress notification and, if no
 * worker runs yet, starts one thread under a partial wake lock. That thread polls the queue every
 * two seconds and refreshes the notification. When the queue stops working, the thread leaves a
 * "paused" notification with a Continue action if items are still waiting. It then restarts the
 * service or stops it. The static watching flag, guarded by the class lock, keeps only one worker
 * running per process.
 */
package com.dravavik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public class QueueService extends Service {
  static final String ACTION_CONTINUE = "com.dravavik.queue.CONTINUE";
  static final String ACTION_PAUSE = "com.dravavik.queue.PAUSE";
  private static final String CHANNEL = "jobs";
  private static final int ID = 11;
  /**
   * True from when onStartCommand claims the worker slot until the worker clears it; both sides
   * change it only under the QueueService.class lock.
   */
  private static volatile boolean watching;

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /** Starts the foreground service that keeps the download queue running. */
  static void start(Context context) {
    try {
      // A failure here is only logged, so the queue still runs without the service and its
      // notification.
      context.startForegroundService(new Intent(context, QueueService.class));
    } catch (Exception e) {
      Log.w("FF7Mods", "download queue without its service: " + e);
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Downloads and imports", NotificationManager.IMPORTANCE_LOW));
    DownloadQueue queue = LauncherActivity.queueFor(this);
    // A null intent is handled as a plain start.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PAUSE.equals(action)) {
      queue.pause();
      // a running watcher stops the service itself
      if (!watching) stopSelf(startId);
      return START_NOT_STICKY;
    }
    // Called on every non-pause start, including when a worker already runs, because a start
    // through startForegroundService must be followed by startForeground.
    startForeground(ID, note(queue), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    if (ACTION_CONTINUE.equals(action)) queue.resume();
    // A running worker already follows the resumed queue; one that is ending sees it working and
    // starts the service again.
    synchronized (QueueService.class) {
      if (watching) return START_NOT_STICKY;
      watching = true;
    }
    // ID + 1 is the "paused" notification; it goes away once work continues.
    nm.cancel(ID + 1);
    PowerManager.WakeLock wake = getSystemService(PowerManager.class)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ff7recomp:mods");
    // 6 hours is 21,600,000 ms; the lock lapses then even if the worker never releases it.
    wake.acquire(6 * 60 * 60 * 1000L);
    new Thread(() -> {
      // The process's queue of the moment: a storage move replaces it, and the worker follows the new one.
      DownloadQueue q = queue;
      try {
        // Fetched again on each pass, so q is the last queue seen when the loop ends.
        while ((q = LauncherActivity.queueFor(this)).working()) {
          nm.notify(ID, note(q));
          Thread.sleep(2000);
        }
      } catch (InterruptedException ignored) {
      }
      if (wake.isHeld()) wake.release();
      stopForeground(STOP_FOREGROUND_REMOVE);
      // leave a way to continue paused downloads
      if (q.paused() && q.pendingCount() > 0)
        nm.notify(ID + 1, new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("Mod downloads are paused")
            .setContentText(q.pendingCount() + " waiting. Continue goes on where they stopped.")
            .setContentIntent(launcher()).setAutoCancel(true)
            .addAction(new Notification.Action.Builder(null, "Continue",
                PendingIntent.getForegroundService(this, 4,
                    new Intent(this, QueueService.class).setAction(ACTION_CONTINUE),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build())
            .build());
      // Clearing the flag and checking the queue under the same lock as the claim above means a
      // start that came after the loop ended is not lost. If work resumed in between, a fresh
      // start spawns a new worker.
      synchronized (QueueService.class) {
        watching = false;
        if (LauncherActivity.queueFor(this).working()) start(this);
        else stopSelf();
      }
    }, "mod-queue-service").start();
    return START_NOT_STICKY;
  }

  private PendingIntent launcher() {
    return PendingIntent.getActivity(this, 0,
        new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification note(DownloadQueue queue) {
    DownloadQueue.Item run = queue.running();
    int left = queue.pendingCount();
    // -1 means no running item or an unknown percent and shows an indeterminate bar.
    int pct = run != null ? run.percent() : -1;
    String title = run != null ? run.mod.name : "Mod downloads";
    // With phase "Downloading", pct 42 and left 3, the text is "Downloading · 42% · 2 more
    // waiting"; with left 1 nothing is added.
    String text = (run != null ? run.phase + (pct >= 0 ? " · " + pct + "%" : "") : "Starting")
        + (left > 1 ? " · " + (left - 1) + " more waiting" : "");
    return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher_monochrome)
        .setContentTitle(title).setContentText(text)
        .setProgress(100, Math.max(pct, 0), pct < 0).setOngoing(true).setOnlyAlertOnce(true)
        .setContentIntent(launcher())
        .addAction(new Notification.Action.Builder(null, "Pause",
            PendingIntent.getService(this, 3,
                new Intent(this, QueueService.class).setAction(ACTION_PAUSE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build())
        .build();
  }
}
