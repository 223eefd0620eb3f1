package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Runs the services the app started, as the system would, and reads what they post. */
final class Jobs {
    private Jobs() {}

    /** Starts the next service the app asked for, which must be {@code cls}. */
    static <T extends Service> T runNext(Application app, Class<T> cls) {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
    }

    /** Runs the job JobService was started for, to its end. */
    static void runJob(Application app) throws InterruptedException {
        runNext(app, JobService.class);
        // A start that found the last job's worker ending is started again by that worker: it runs too.
        waitFor(() -> {
            Intent again = shadowOf(app).peekNextStartedService();
            if (again != null && again.getComponent().getClassName().equals(JobService.class.getName()))
                runNext(app, JobService.class);
            return JobService.running == null;
        });
    }

    /** Runs the build BuildService was started for, to its end. */
    static void runBuild(Application app) throws InterruptedException {
        runNext(app, BuildService.class);
        waitFor(() -> !GameBuild.running);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static Notification note(Application app, int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
