package com.dravavik;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Set;

/** The on-screen pad; placeholder until its issue lands. */
class TouchControls extends View {
    private static final String ISSUE = "TouchControls: the on-screen pad, and the touch layout job";

    interface Listener { void pad(int bits, int dpad, int buttons, int stick, boolean dash); }

    static final String[] NAMES = new String[0], TITLES = new String[0];

    TouchControls(Context context, Listener listener) {
        super(context);
        throw new UnsupportedOperationException(ISSUE);
    }

    void setExtra(boolean extra) { throw new UnsupportedOperationException(ISSUE); }

    boolean extra() { throw new UnsupportedOperationException(ISSUE); }

    void setLayout(String layout) { throw new UnsupportedOperationException(ISSUE); }

    String layout() { throw new UnsupportedOperationException(ISSUE); }

    void setHidden(String csv) { throw new UnsupportedOperationException(ISSUE); }

    void setEditing(boolean editing, Runnable onChange) { throw new UnsupportedOperationException(ISSUE); }

    float scale() { throw new UnsupportedOperationException(ISSUE); }

    void setScale(float scale) { throw new UnsupportedOperationException(ISSUE); }

    boolean takes(float x, float y) { throw new UnsupportedOperationException(ISSUE); }

    static String layoutKey(Context c) { throw new UnsupportedOperationException(ISSUE); }

    static String savedLayout(SharedPreferences prefs, String key) { throw new UnsupportedOperationException(ISSUE); }

    static Set<String> hiddenSet(String csv) { throw new UnsupportedOperationException(ISSUE); }
}
