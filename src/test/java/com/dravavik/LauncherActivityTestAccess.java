package com.dravavik;

/** Forgets the process's download queue, as a new process would start without it. */
final class LauncherActivityTestAccess {
    private LauncherActivityTestAccess() {}

    static void reset() throws Exception {
        LauncherActivity.dropQueue();
    }
}
