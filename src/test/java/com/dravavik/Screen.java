/*
 * Wraps a LauncherActivity started under Robolectric so tests can act on it by what a person sees.
 * Buttons and switches are found by their exact text anywhere in the view tree. Dialogs and
 * document pickers are answered through Robolectric shadows. The main looper is idled after each
 * action, so posted UI work has run before the next check. state() and message() read rows by
 * position in the page's top layout, and waitMessage polls message() for work that finishes off
 * the main thread.
 */
package com.dravavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the launcher as a person would: its pages, buttons, switches, dialogs and pickers. */
final class Screen {
    final LauncherActivity launcher;

    Screen() { this(new Intent()); }

    /** The launcher as a test launch starts it, with its extras. */
    Screen(Intent start) {
        // setup() takes the activity through create, start, resume and visible, so every view
        // exists when the constructor returns.
        launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
    }

    View root() { return launcher.getWindow().getDecorView(); }

    /**
     * The first child of the content frame is cast to the page's LinearLayout; if the page's root
     * type changes, this throws ClassCastException.
     */
    private LinearLayout top() {
        return (LinearLayout) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The state line is row 1 and the message line is row 2 of that layout, so both readers break
     * if rows are added above them.
     */
    String state() { return ((TextView) top().getChildAt(1)).getText().toString(); }

    String message() { return ((TextView) top().getChildAt(2)).getText().toString(); }

    /**
     * Runs every task queued on the paused main looper; without it, posted UI updates and dialog
     * callbacks would not yet have happened when a test reads the screen.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Idles first so buttons added by pending work are present. Then it clicks the first matching
     * button in tree order, skipping CompoundButtons because switches also extend Button and
     * belong to toggle(). The failure lists every text on the page.
     */
    Screen click(String label) {
        idle();
        for (Button b : GameActivityTest.find(root(), Button.class)) {
            if (b.getText().toString().equals(label) && !(b instanceof CompoundButton)) {
                b.performClick();
                idle();
                return this;
            }
        }
        throw new AssertionError("no button " + label + " in " + texts());
    }

    /** Clicks the nth button with that label, counting from 0 down the page. */
    Screen click(String label, int nth) {
        for (Button b : GameActivityTest.find(root(), Button.class)) {
            // nth counts down only on label matches: with nth 1, the first match takes it to 0 and
            // is passed over, and the second is clicked. Unlike click(label), this neither skips
            // compound buttons nor idles first.
            if (b.getText().toString().equals(label) && nth-- == 0) {
                b.performClick();
                idle();
                return this;
            }
        }
        throw new AssertionError("no button " + label);
    }

    Screen toggle(String label) {
        for (CompoundButton b : GameActivityTest.find(root(), CompoundButton.class)) {
            if (b.getText().toString().equals(label)) {
                b.performClick();
                idle();
                return this;
            }
        }
        throw new AssertionError("no switch " + label);
    }

    /**
     * One line per TextView in tree order, buttons included since Button extends TextView.
     */
    String texts() {
        StringBuilder sb = new StringBuilder();
        for (TextView t : GameActivityTest.find(root(), TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** Picks an item of the dialog on screen. */
    Screen pick(int item) {
        // getLatestDialog is the most recently shown dialog, so this only works when the wanted
        // dialog was the last one opened.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(d).clickOnItem(item);
        idle();
        return this;
    }

    /** Types into the dialog on screen and answers OK. */
    Screen type(String text) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Fills the first EditText found in the dialog's window.
        GameActivityTest.find(d.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return this;
    }

    /** Answers the picker the launcher opened with a document or a folder. */
    Screen answer(Uri uri) {
        // getNextStartedActivity takes the earliest intent still recorded; receiveResult pairs it
        // with its request code and delivers RESULT_OK with the uri to the launcher's
        // onActivityResult.
        Intent asked = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return this;
    }

    /** Waits for the message a background job leaves. */
    String waitMessage(Predicate<String> done) throws InterruptedException {
        // Gives up after 30 seconds, polling every 20 ms and idling on each pass so the job's
        // main-looper posts land; the first message that done accepts is returned.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            String m = message();
            if (done.test(m)) return m;
            if (System.currentTimeMillis() > end) throw new AssertionError("message stayed: " + m);
            Thread.sleep(20);
        }
    }
}
