package com.dravavik;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Small helpers over the platform's newer calls. */
final class Compat {
    private Compat() {}

    /** Hides the status and navigation bars; a swipe from the edge shows them for a while. */
    static void hideSystemBars(Window window) {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            window.getDecorView();   // the controller lives on the decor, made here if not yet
            WindowInsetsController c = window.getInsetsController();
            if (c == null) return;
            c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
}
