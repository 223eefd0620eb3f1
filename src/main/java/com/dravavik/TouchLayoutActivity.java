/*
 * Builds a full-screen editor where a TouchControls view in editing mode sits under a settings
 * panel that can be dragged aside. Each setting is read from the "launcher" SharedPreferences and
 * written back there: touch_extra, touch_hidden, and the layout string under a key taken from
 * TouchControls.layoutKey. save() runs when the widget reports a change, when a slider is
 * released, when the checkbox toggles, on Done and in onPause. buttonsShown is static so other
 * screens can open the same dialog; it writes touch_hidden itself and then calls back so the
 * caller can refresh.
 */
package com.dravavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Set;

/**
 * Arrangement of the on-screen controls: drag the D-pad, the face
 * buttons and the shoulder buttons where you like, scale everything, pick
 * which buttons appear and how strong they show. It reuses the
 * {@link TouchControls} widget, so what you place here is what you get.
 */
public class TouchLayoutActivity extends Activity {

    private SharedPreferences prefs;
    private TouchControls controls;
    /**
     * The layout key for the configuration at creation time; save() always writes under it, and
     * onConfigurationChanged compares the current key against it.
     */
    private String key;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("launcher", MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF10141C);

        // Control events are unused while arranging.
        controls = new TouchControls(this, (n, d, b, s, dash) -> {
        });
        controls.setExtra(prefs.getBoolean("touch_extra", false));
        key = TouchControls.layoutKey(this);
        // Reset stores an empty string under this key and calls setLayout(""), so that value is
        // what the widget receives after a reset.
        controls.setLayout(TouchControls.savedLayout(prefs, key));
        controls.setHidden(prefs.getString("touch_hidden", ""));
        // Passing save as the editing callback persists the layout each time the widget reports a
        // change.
        controls.setEditing(true, this::save);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(12));
        panel.setBackgroundColor(0xE0202A3A);

        TextView help = new TextView(this);
        help.setText("Drag the D-pad, the face buttons or a shoulder group to move it. "
                + "Drag this panel aside if it is in the way.");
        help.setTextColor(0xB0FFFFFF);
        help.setTextSize(14);
        panel.addView(help);

        // Percentages map to the widget's values: Size 50..200 becomes scale 0.5..2.0, so a scale
        // of 1.0 starts the bar at 100. Opacity uses the view's alpha and cannot go below 0.15.
        panel.addView(slider("Size", 50, 200, Math.round(controls.scale() * 100),
                v -> controls.setScale(v / 100f)));
        panel.addView(slider("Opacity", 15, 100, Math.round(controls.getAlpha() * 100),
                v -> controls.setAlpha(v / 100f)));

        CheckBox extra = new CheckBox(this);
        extra.setText("Right stick, L3 and R3");
        extra.setTextColor(0xFFFFFFFF);
        extra.setTextSize(15);
        extra.setChecked(controls.extra());
        // Persists the flag first and then the current layout, so both preferences agree after a
        // toggle.
        extra.setOnCheckedChangeListener((b, checked) -> {
            controls.setExtra(checked);
            prefs.edit().putBoolean("touch_extra", checked).apply();
            save();
        });
        panel.addView(extra);

        Button hide = new Button(this);
        hide.setText("Buttons shown\u2026");
        // buttonsShown edits only preferences, so the callback re-reads touch_hidden into the live
        // widget after every change.
        hide.setOnClickListener(v -> buttonsShown(this, prefs,
                () -> controls.setHidden(prefs.getString("touch_hidden", ""))));
        panel.addView(hide);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER);
        Button reset = new Button(this);
        reset.setText("Reset");
        // Clears the layout in memory and in storage, then recreate() rebuilds the whole screen
        // from the preferences.
        reset.setOnClickListener(v -> {
            controls.setLayout("");
            prefs.edit().putString(key, "").apply();
            recreate();
        });
        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(v -> {
            save();
            finish();
        });
        row.addView(reset);
        row.addView(done);
        panel.addView(row);

        // 360dp wide, as tall as its content, centred and shifted down 40dp.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(360), -2,
                android.view.Gravity.CENTER);
        lp.topMargin = dp(40);
        root.addView(panel, lp);

        // The panel can be dragged out of the way of the buttons underneath.
        final float[] drag = new float[2];
        // Raw screen coordinates are needed because the panel itself moves, so coordinates
        // relative to the view would shift with each translation. Returning true on DOWN claims
        // the gesture so that MOVE events keep arriving; every other action is consumed as well.
        panel.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    drag[0] = e.getRawX();
                    drag[1] = e.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    v.setTranslationX(v.getTranslationX() + e.getRawX() - drag[0]);
                    v.setTranslationY(v.getTranslationY() + e.getRawY() - drag[1]);
                    drag[0] = e.getRawX();
                    drag[1] = e.getRawY();
                    return true;
                default:
                    return true;
            }
        });

        setContentView(root);
        Compat.hideSystemBars(getWindow());
    }

    /**
     * Receives the chosen slider value in the label's units, from min to max.
     */
    interface IntListener {
        void set(int value);
    }

    /** One labelled slider row; fires while the user drags it. */
    private LinearLayout slider(final String label, final int min, final int max,
            final int value, final IntListener onChange) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        final TextView tv = new TextView(this);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(15);
        tv.setMinWidth(dp(110));
        SeekBar bar = new SeekBar(this);
        bar.setMax(max - min);
        // Out-of-range start values are clamped. For example, Size at 250 with min 50 and max 200
        // gives progress 150, which is shown as 200%.
        bar.setProgress(Math.max(0, Math.min(max - min, value - min)));
        tv.setText(label + " " + (bar.getProgress() + min) + '%');
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                tv.setText(label + " " + (min + p) + '%');
                // The label follows every change, but the listener fires only for user drags, so
                // the setProgress call above does not feed back into the widget.
                if (fromUser) onChange.set(min + p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
                // Persists once when the thumb is released rather than on every step.
                save();
            }
        });
        row.addView(tv);
        // Zero width with weight 1 gives the bar all of the row left after the label's minimum of
        // 110dp.
        row.addView(bar, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * A multi-choice list of the buttons on screen, with a "Show all" that
     * clears every hidden button.
     */
    static void buttonsShown(final Activity act, final SharedPreferences prefs,
            final Runnable onChange) {
        // Without the extra controls, only the first 11 entries of NAMES are listed. This relies
        // on those controls coming after the first 11 in NAMES and TITLES.
        final boolean extra = prefs.getBoolean("touch_extra", false);
        final int n = extra ? TouchControls.NAMES.length : 11;
        final String[] labels = Arrays.copyOf(TouchControls.TITLES, n);
        final Set<String> hidden = TouchControls.hiddenSet(
                prefs.getString("touch_hidden", ""));
        final boolean[] shown = new boolean[n];
        // A button is ticked unless its name is in the comma-separated hidden set.
        for (int i = 0; i < n; i++) shown[i] = !hidden.contains(TouchControls.NAMES[i]);
        final AlertDialog dlg = new AlertDialog.Builder(act,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Buttons shown")
                .setMultiChoiceItems(labels, shown, (d, which, checked) -> {
                    // Each toggle edits the set and rewrites the whole set joined with commas.
                    // Names beyond index n are never touched here, so an extra button hidden
                    // earlier stays hidden while the extra controls are off.
                    if (checked) hidden.remove(TouchControls.NAMES[which]);
                    else hidden.add(TouchControls.NAMES[which]);
                    prefs.edit().putString("touch_hidden",
                            TextUtils.join(",", hidden)).apply();
                    onChange.run();
                })
                .setNeutralButton("Show all", null)
                .setPositiveButton("Done", null)
                .create();
        // The buttons exist only after show(). Replacing the neutral button's listener afterwards
        // keeps the dialog open when "Show all" is pressed, instead of letting it dismiss.
        dlg.show();
        dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // Clearing the whole set also unhides names beyond n. The list ticks are updated by
            // hand because changing the array alone does not redraw the checked rows.
            hidden.clear();
            prefs.edit().putString("touch_hidden", "").apply();
            for (int i = 0; i < n; i++) {
                shown[i] = true;
                dlg.getListView().setItemChecked(i, true);
            }
            onChange.run();
        });
    }

    private void save() {
        prefs.edit().putString(key, controls.layout()).apply();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // The layout key changed: reload with the matching saved layout.
        if (!TouchControls.layoutKey(this).equals(key)) recreate();
    }

    @Override
    protected void onPause() {
        save(); // a drag or slider in progress must never be lost
        super.onPause();
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel; at density 2.0, dp(16) returns 32.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
