package com.dravavik;

import java.lang.reflect.Field;

/** Forgets the process's download queue, as a new process would start without it. */
final class LauncherActivityTestAccess {
    private LauncherActivityTestAccess() {}

    static void reset() throws Exception {
        Field f = LauncherActivity.class.getDeclaredField("queue");
        f.setAccessible(true);
        DownloadQueue old = (DownloadQueue) f.get(null);
        if (old != null) {
            old.pause();
            ModQueueTest.waitIdle(old);
        }
        f.set(null, null);
    }
}
