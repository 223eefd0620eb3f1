package com.dravavik;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Companion activity attached to the running GameActivity. Key and motion
 * events are forwarded to the live game while one exists.
 */
public class CompanionHostActivity extends Activity
{
    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        Reports.keepJavaCrashes(this);
        // Keeps the display awake, and the window never takes input focus.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        GameActivity.attachCompanionHost(this);
    }

    // Input goes to the live game when there is one.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        GameActivity g = GameActivity.currentGame();
        // Without a live game, the event gets this activity's normal handling.
        return g != null ? g.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        GameActivity g = GameActivity.currentGame();
        return g != null ? g.dispatchGenericMotionEvent(event) : super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onBackPressed()
    {
        // Back is consumed.
    }

    @Override
    protected void onDestroy()
    {
        // Detaches before the base teardown so the game drops this host first.
        GameActivity.detachCompanionHost(this);
        super.onDestroy();
    }
}
