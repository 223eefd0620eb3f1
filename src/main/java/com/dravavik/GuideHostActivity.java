package com.dravavik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

// An activity whose only job is to open an install confirmation passed to it,
// announce through Events that the panels go aside, and finish once the
// confirmation has closed and this activity is back on top.
public class GuideHostActivity extends Activity {
    static final String EXTRA_CONFIRM = "confirm";
    // the Events receiver's protocol
    private static final String EVENT = "event";
    private static final int EVENT_ASIDE = 1;
    private static final int EVENT_INSTALL_ENDED = 2;

    private static final String TAG = "ff7guide";

    private boolean launched, paused;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Reports.keepJavaCrashes(this);
        Intent confirm = getIntent().getParcelableExtra(EXTRA_CONFIRM);
        if (confirm == null) {
            done();
            return;
        }
        try {
            // Panels are told to step aside before the confirmation can cover them.
            tell(EVENT_ASIDE);
            startActivity(confirm);
            launched = true;
        } catch (RuntimeException ex) {
            Log.w(TAG, "install confirmation could not open: " + ex);
            // done() still sends INSTALL_ENDED, so a failed launch also clears
            // GuideInstaller.busy.
            done();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // back on top after the confirmation was shown: it has closed
        if (launched && paused) done();
    }

    private void done() {
        tell(EVENT_INSTALL_ENDED);
        finish();
        // Finishes without a transition animation.
        overridePendingTransition(0, 0);
    }

    private void tell(int event) {
        // explicit, so only Events receives it
        sendBroadcast(new Intent(this, Events.class).putExtra(EVENT, event));
    }

    public static class Events extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or unknown event (default 0) is ignored.
            switch (intent.getIntExtra(EVENT, 0)) {
                case EVENT_ASIDE:
                    GameActivity.panelsAside();
                    break;
                case EVENT_INSTALL_ENDED:
                    GuideInstaller.busy = false;
                    GameActivity.guideClosed();
                    break;
            }
        }
    }
}
