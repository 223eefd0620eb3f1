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

// Builds the game in a foreground service with a progress notification, so the build
// survives the activity and can be paused and continued later.
//
// Pause is cooperative: GameBuild is asked to stop through a flag and reports when it has
// paused, and "Continue" starts it again.
public class BuildService extends Service
{
	private static final String CHANNEL = "build";
	private static final int ID = 7;
	static final String ACTION_PAUSE = "com.dravavik.build.PAUSE";
	static final String ACTION_CONTINUE = "com.dravavik.build.CONTINUE";

	// One build at a time, for the whole process.
	private static volatile boolean working;

	static void start(Context c)
	{
		// Nothing to do while a build is already running; otherwise reset the shared build state.
		if (GameBuild.running)
			return;
		GameBuild.running = true;
		GameBuild.error = null;
		GameBuild.paused = false;
		GameBuild.pauseRequested = false;
		GameBuild.stage = "Starting";
		GameBuild.percent = 0;
		c.startForegroundService(new Intent(c, BuildService.class));
	}

	static void pause()
	{
		if (GameBuild.running)
			GameBuild.pauseRequested = true;
	}

	@Override
	public IBinder onBind(Intent i)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		NotificationManager nm = getSystemService(NotificationManager.class);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Building the game", NotificationManager.IMPORTANCE_LOW));
		String action = intent != null ? intent.getAction() : null;
		// Pause arrives through getService, not getForegroundService, so this path never has to
		// call startForeground.
		if (ACTION_PAUSE.equals(action))
		{
			pause();
			if (!working)
				stopSelf(startId); // nothing to pause: don't leave the service dangling
			return START_NOT_STICKY;
		}
		// Pin the progress notification before any of the early returns below.
		startForeground(ID, note(GameBuild.running ? GameBuild.stage : "Starting", GameBuild.percent),
				ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		if (working)
			return START_NOT_STICKY;
		if (ACTION_CONTINUE.equals(action))
		{
			// percent is not reset, so progress resumes from the paused value.
			if (GameBuild.running) // a build was already started
				return START_NOT_STICKY;
			GameBuild.running = true;
			GameBuild.error = null;
			GameBuild.paused = false;
			GameBuild.pauseRequested = false;
			GameBuild.stage = "Starting";
			GameBuild.quiet = getSharedPreferences("launcher", MODE_PRIVATE).getBoolean("quiet_build", false);
		}
		// Removes the finished or paused notification from an earlier run.
		nm.cancel(ID + 1);
		working = true;
		PowerManager.WakeLock wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ff7recomp:build");
		// The timeout releases the wake lock even if the worker never reaches release().
		wake.acquire(3 * 60 * 60 * 1000L); // 3 h ceiling
		new Thread(() ->
		{
			GameBuild b = new GameBuild(this);
			// Refreshes the progress notification every 2 s. It is interrupted once runAll
			// returns.
			Thread ticker = new Thread(() ->
			{
				while (true)
				{
					try
					{
						Thread.sleep(2000);
					}
					catch (InterruptedException e)
					{
						return;
					}
					nm.notify(ID, note(GameBuild.stage, GameBuild.percent));
				}
			});
			ticker.start();
			String fail = b.runAll();
			ticker.interrupt();
			if (wake.isHeld())
				wake.release();
			stopForeground(STOP_FOREGROUND_REMOVE);
			Notification.Builder done = new Notification.Builder(this, CHANNEL)
					.setSmallIcon(R.drawable.ic_launcher_monochrome).setContentIntent(launcher()).setAutoCancel(true);
			// fail == null means success. Paused takes precedence over both outcomes.
			if (GameBuild.paused)
			{
				done.setContentTitle("Building the game is paused at " + GameBuild.percent + "%")
					.setContentText("Continue goes on where it stopped.")
					.addAction(new Notification.Action.Builder(null, "Continue", PendingIntent.getForegroundService(this, 2,
							new Intent(this, BuildService.class).setAction(ACTION_CONTINUE),
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
			}
			else
				done.setContentTitle(fail == null ? "FINAL FANTASY VIII is ready" : "Building the game stopped")
					.setContentText(fail == null ? "Built for this device. Press Play." : fail);
			nm.notify(ID + 1, done.build()); // separate from the ongoing progress notification
			// Cleared before stopSelf, so a later Continue or start can run a new worker.
			working = false;
			stopSelf();
		}, "ff7-build").start();
		return START_NOT_STICKY;
	}

	private PendingIntent launcher()
	{
		return PendingIntent.getActivity(this, 0,
				new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_IMMUTABLE);
	}

	private Notification note(String stage, int pct)
	{
		return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher_monochrome)
				.setContentTitle("Building FINAL FANTASY VIII for this device")
				.setContentText(stage + " · " + pct + "%").setProgress(100, pct, false)
				.setOngoing(true).setOnlyAlertOnce(true).setContentIntent(launcher())
				.addAction(new Notification.Action.Builder(null, "Pause", PendingIntent.getService(this, 1,
						new Intent(this, BuildService.class).setAction(ACTION_PAUSE),
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build())
				.build();
	}
}
