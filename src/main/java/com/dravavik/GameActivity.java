package com.dravavik;

import android.app.Activity;

/** The game screen; placeholder until its issue lands. */
public class GameActivity extends Activity {
    private static final String ISSUE = "GameActivity and the engine stand-in: Play, the overlays, input and save states";

    static void attachCompanionHost(CompanionHostActivity h) { throw new UnsupportedOperationException(ISSUE); }

    static void detachCompanionHost(CompanionHostActivity h) { throw new UnsupportedOperationException(ISSUE); }

    static GameActivity currentGame() { throw new UnsupportedOperationException(ISSUE); }

    static void panelsAside() { throw new UnsupportedOperationException(ISSUE); }

    static void guideClosed() { throw new UnsupportedOperationException(ISSUE); }
}
