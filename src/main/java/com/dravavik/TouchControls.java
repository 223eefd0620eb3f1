/*
 * Draws an on-screen gamepad and turns multi-touch into pad state. Each control sits at its
 * group's centre, stored as a share of the view's width and height, plus a fixed offset in units
 * taken from the view's shorter side, and at() hit-tests against those circles. onTouchEvent
 * records, per pointer, the control held and the finger position; report() folds them into button
 * bits, triggers and stick and calls the listener only when the result changes. While editing,
 * touches drag whole groups instead and onChange runs on release; layout() and setLayout() save
 * and restore placement, scale and opacity as text.
 */
package com.dravavik;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The on-screen pad: the D-pad, the buttons ButtonMap names, and with extra the right stick, L3 and
 * R3, in groups that can be dragged while editing. The groups' places, the scale and the opacity
 * are kept in the layout string; touches press controls and the listener gets the pad state.
 */
class TouchControls extends View {

    /** The pad state: buttons as ButtonMap's physical bits plus the D-pad, L2 and R2 from 0 to
     *  255, the right stick as x << 8 | y (128 at rest), and whether a finger is down. */
    interface Listener { void pad(int buttons, int l2, int r2, int stick, boolean touching); }

    /**
     * The index into NAMES is the control index shared by TITLES, GROUP, SHAPE and held; indices
     * 11 to 13 are drawn and hit only when extra is set, since shown() lets only i < 11 through
     * otherwise.
     */
    static final String[] NAMES = {"dpad", "a", "b", "x", "y", "l1", "r1", "l2", "r2", "select", "start",
            "rstick", "l3", "r3"};
    static final String[] TITLES = {"D-pad", "A", "B", "X", "Y", "L1", "R1", "L2", "R2", "Select", "Start",
            "Right stick", "L3", "R3"};
    /** The D-pad's bits, and L3 and R3's. */
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, L3 = 64, R3 = 128;

    private static final String[] GROUPS = {"dpad", "face", "left", "right", "menu", "stick"};
    /**
     * Default group centres as shares of width and height, in GROUPS order; setLayout clones each
     * row, so dragging never alters these defaults.
     */
    private static final float[][] HOME = {{0.13f, 0.68f}, {0.87f, 0.68f}, {0.09f, 0.25f}, {0.91f, 0.25f},
            {0.5f, 0.9f}, {0.7f, 0.86f}};
    /** Per control: its group, its offset from the group's centre and its radius, in units. */
    private static final int[] GROUP = {0, 1, 1, 1, 1, 2, 3, 2, 3, 4, 4, 5, 5, 5};
    /**
     * Each row is x offset, y offset and radius in units. For control a on a 2000x1000 view at
     * scale 1: unit is 60, so its centre is (0.87*2000, 0.68*1000 + 1.6*60) = (1740, 776), radius
     * 48, hit radius 55.2.
     */
    private static final float[][] SHAPE = {{0, 0, 2.4f}, {0, 1.6f, 0.8f}, {1.6f, 0, 0.8f}, {-1.6f, 0, 0.8f},
            {0, -1.6f, 0.8f}, {0, 0.8f, 0.75f}, {0, 0.8f, 0.75f}, {0, -0.9f, 0.75f}, {0, -0.9f, 0.75f},
            {-1.2f, 0, 0.6f}, {1.2f, 0, 0.6f}, {0, 0, 1.6f}, {-2.6f, 0, 0.6f}, {2.6f, 0, 0.6f}};

    private final Listener listener;
    /**
     * fill paints both a control's body and its outline, its style switched between the two in
     * onDraw.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[][] place = new float[GROUPS.length][2];
    private Set<String> hidden = new LinkedHashSet<>();
    private boolean extra, editing;
    private float scale = 1;
    private Runnable onChange;
    /** Per pointer id: the control it presses (-1 none), and while editing the group it drags. */
    private final int[] held = new int[16];
    /**
     * Last position of each pointer, read by report() for the D-pad direction and the stick
     * deflection.
     */
    private final float[][] pos = new float[16][2];
    /**
     * Index of the group moved while editing, -1 for none, so only one group drags at a time;
     * grabX and grabY keep the finger's offset from that centre so the group does not jump under
     * it.
     */
    private int dragging = -1;
    private float grabX, grabY;
    /**
     * lastButtons starts at -1, unlike the 0 an idle pad yields, so the first report always
     * reaches the listener.
     */
    private int lastButtons = -1, lastL2, lastR2, lastStick;

    TouchControls(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // held must start at -1, or every pointer slot would read as pressing the D-pad, control
        // 0.
        java.util.Arrays.fill(held, -1);
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setFakeBoldText(true);
        setLayout("");
    }

    /** The layout preference for this screen's shape. */
    static String layoutKey(Context c) {
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        // The long side over the short side, with max(1, …) avoiding division by zero: 1080x1920
        // gives 1.78 and "touch_layout", 1800x1600 gives 1.125 and the square key.
        float ratio = Math.max(m.widthPixels, m.heightPixels) / (float) Math.max(1, Math.min(m.widthPixels, m.heightPixels));
        return ratio < 1.3f ? "touch_layout_square" : "touch_layout";
    }

    static String savedLayout(SharedPreferences prefs, String key) {
        return prefs.getString(key, "");
    }

    static Set<String> hiddenSet(String csv) {
        Set<String> out = new LinkedHashSet<>();
        // Blank entries and surrounding spaces are dropped, duplicates collapse, and the order is
        // kept.
        for (String s : (csv == null ? "" : csv).split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    void setHidden(String csv) {
        hidden = hiddenSet(csv);
        invalidate();
    }

    void setExtra(boolean extra) {
        this.extra = extra;
        invalidate();
    }

    boolean extra() { return extra; }

    float scale() { return scale; }

    void setScale(float scale) {
        // Clamped to 0.5 through 2, so a stored 3 becomes 2.
        this.scale = Math.max(0.5f, Math.min(2f, scale));
        invalidate();
    }

    /** "s=1.00 a=0.80 dpad=0.13,0.68 …": the scale, the opacity and each group's centre as a share of the
     *  view; "" is the default placement. */
    String layout() {
        // Locale.ROOT keeps a dot as the decimal point, which Float.parseFloat in setLayout reads
        // back.
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "s=%.2f a=%.2f", scale, getAlpha()));
        for (int g = 0; g < GROUPS.length; g++)
            sb.append(String.format(Locale.ROOT, " %s=%.4f,%.4f", GROUPS[g], place[g][0], place[g][1]));
        return sb.toString();
    }

    void setLayout(String layout) {
        scale = 1;
        setAlpha(0.8f);
        // Each group is reset first, so a group the string omits or damages stays at its default
        // place.
        for (int g = 0; g < GROUPS.length; g++) place[g] = HOME[g].clone();
        for (String part : (layout == null ? "" : layout).trim().split("\\s+")) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2) continue;
            try {
                if (kv[0].equals("s")) setScale(Float.parseFloat(kv[1]));
                else if (kv[0].equals("a")) setAlpha(Math.max(0.15f, Math.min(1f, Float.parseFloat(kv[1]))));
                else for (int g = 0; g < GROUPS.length; g++) {
                    // A name matching no group is skipped; a matching value needs exactly two
                    // parts, each clamped to 0..1, and an unparsable number is caught below.
                    String[] xy = kv[1].split(",");
                    if (GROUPS[g].equals(kv[0]) && xy.length == 2)
                        place[g] = new float[]{clamp(Float.parseFloat(xy[0])), clamp(Float.parseFloat(xy[1]))};
                }
            } catch (NumberFormatException ignored) {
                // a damaged part keeps its default
            }
        }
        invalidate();
    }

    private static float clamp(float f) { return Math.max(0f, Math.min(1f, f)); }

    /** While editing, groups are dragged and onChange runs when one is let go. */
    void setEditing(boolean editing, Runnable onChange) {
        this.editing = editing;
        this.onChange = onChange;
        invalidate();
    }

    /**
     * 6% of the shorter side times scale; every offset and radius in SHAPE is multiplied by this.
     */
    private float unit() { return Math.min(getWidth(), getHeight()) * 0.06f * scale; }

    private boolean shown(int i) {
        return (i < 11 || extra) && !hidden.contains(NAMES[i]);
    }

    private float cx(int i) { return place[GROUP[i]][0] * getWidth() + SHAPE[i][0] * unit(); }

    private float cy(int i) { return place[GROUP[i]][1] * getHeight() + SHAPE[i][1] * unit(); }

    /** The shown control at a point, or -1. */
    private int at(float x, float y) {
        for (int i = 0; i < NAMES.length; i++) {
            // Where hit areas overlap, the lowest index wins; the 1.15 factor widens each hit
            // circle by 15%.
            if (shown(i) && Math.hypot(x - cx(i), y - cy(i)) <= SHAPE[i][2] * unit() * 1.15f) return i;
        }
        return -1;
    }

    /** Whether a shown control is there. */
    boolean takes(float x, float y) {
        return at(x, y) >= 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float u = unit();
        ink.setTextSize(u * 0.7f);
        for (int i = 0; i < NAMES.length; i++) {
            if (!shown(i)) continue;
            boolean down = false;
            // A control is lit when any pointer holds it.
            for (int h : held) down |= h == i;
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(down ? 0xC0F2C14E : 0x90303848);
            float x = cx(i), y = cy(i), r = SHAPE[i][2] * u;
            // The D-pad is a cross of two bars, each 2r long and 2r/3 wide, with no outline or
            // label.
            if (i == 0) {
                canvas.drawRect(x - r, y - r / 3, x + r, y + r / 3, fill);
                canvas.drawRect(x - r / 3, y - r, x + r / 3, y + r, fill);
            } else {
                canvas.drawCircle(x, y, r, fill);
            }
            fill.setStyle(Paint.Style.STROKE);
            fill.setStrokeWidth(u * 0.08f);
            fill.setColor(editing ? 0xFFF2C14E : 0xD0FFFFFF);
            if (i != 0) canvas.drawCircle(x, y, r, fill);
            ink.setColor(0xFFFFFFFF);
            // The right stick is labelled "R", not its longer title.
            canvas.drawText(i == 0 ? "" : i == 11 ? "R" : TITLES[i], x, y + u * 0.25f, ink);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int index = e.getActionIndex(), id = e.getPointerId(index);
        // Ids past 15 are consumed but ignored, as held and pos have only 16 slots.
        if (id >= held.length) return true;
        float x = e.getX(index), y = e.getY(index);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int c = at(x, y);
                if (editing) {
                    // While editing, a miss or a second finger during a drag starts nothing; false
                    // on a miss lets the touch go to whatever is beneath.
                    if (c < 0 || dragging >= 0) return c >= 0;
                    dragging = GROUP[c];
                    grabX = x - place[dragging][0] * getWidth();
                    grabY = y - place[dragging][1] * getHeight();
                    return true;
                }
                // Only a first finger that misses returns false; a later finger that misses takes
                // a slot holding -1.
                if (c < 0 && e.getActionMasked() == MotionEvent.ACTION_DOWN) return false;
                held[id] = c;
                pos[id][0] = x;
                pos[id][1] = y;
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (editing && dragging >= 0) {
                    // Follows the event's first pointer, and max(1, …) guards a view not yet laid
                    // out.
                    place[dragging][0] = clamp((e.getX() - grabX) / Math.max(1, getWidth()));
                    place[dragging][1] = clamp((e.getY() - grabY) / Math.max(1, getHeight()));
                    invalidate();
                    return true;
                }
                for (int p = 0; p < e.getPointerCount(); p++) {
                    int pid = e.getPointerId(p);
                    if (pid >= held.length) continue;
                    pos[pid][0] = e.getX(p);
                    pos[pid][1] = e.getY(p);
                    // Sliding moves the press to whatever control is now under the finger, or
                    // releases it; a finger on the right stick keeps it even outside the circle,
                    // so the stick stays at full deflection.
                    if (held[pid] != 11) held[pid] = at(pos[pid][0], pos[pid][1]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                if (editing) {
                    boolean was = dragging >= 0;
                    dragging = -1;
                    // onChange runs only when a drag actually ended, not on every lift.
                    if (was && onChange != null) onChange.run();
                    return true;
                }
                // Lifting the last finger or a cancel clears every pointer at once.
                if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) held[id] = -1;
                else java.util.Arrays.fill(held, -1);
                break;
        }
        report();
        invalidate();
        return true;
    }

    /** Hands the pressed controls to the listener when they changed. */
    private void report() {
        // 0x8080 is both stick axes at rest, 128 each.
        int buttons = 0, l2 = 0, r2 = 0, stick = 0x8080;
        boolean touching = false;
        for (int p = 0; p < held.length; p++) {
            int c = held[p];
            if (c < 0) continue;
            touching = true;
            if (c == 0) {
                // The dead zone is a quarter of the D-pad radius: at unit 60 that radius is 144
                // and dead is 36, so a finger 50 px right and 20 px up yields RIGHT only.
                float dx = pos[p][0] - cx(0), dy = pos[p][1] - cy(0), dead = SHAPE[0][2] * unit() * 0.25f;
                buttons |= (dx < -dead ? LEFT : 0) | (dx > dead ? RIGHT : 0) | (dy < -dead ? UP : 0) | (dy > dead ? DOWN : 0);
            } else if (c == 7) l2 = 255;
            else if (c == 8) r2 = 255;
            else if (c == 11) {
                float r = SHAPE[11][2] * unit();
                // The offset over the radius, clamped to -1..1, times 127 plus 128 spans 1 to 255;
                // with r = 96 and dx = 48, 63.5 rounds to 64, giving 192.
                int sx = Math.round(Math.max(-1, Math.min(1, (pos[p][0] - cx(11)) / r)) * 127) + 128;
                int sy = Math.round(Math.max(-1, Math.min(1, (pos[p][1] - cy(11)) / r)) * 127) + 128;
                // x goes in the high byte and y in the low byte.
                stick = Math.min(255, sx) << 8 | Math.min(255, sy);
            } else if (c == 12) buttons |= L3;
            else if (c == 13) buttons |= R3;
            else buttons |= ButtonMap.BITS[c - 1];
        }
        if (buttons == lastButtons && l2 == lastL2 && r2 == lastR2 && stick == lastStick) return;
        lastButtons = buttons;
        lastL2 = l2;
        lastR2 = r2;
        lastStick = stick;
        listener.pad(buttons, l2, r2, stick, touching);
    }
}
