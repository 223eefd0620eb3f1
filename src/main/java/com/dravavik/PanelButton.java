/*
 * Hosts the app's content view under a floating button and a side panel that opens over it. The
 * nested layer owns the button and the panel's placement. Opening reads the button's horizontal
 * fraction to pick a side, sizes the panel from the layer and pads it away from system bars.
 * Closing removes the panel and brings the button back. The layer also watches touches, so a short
 * tap beside the open panel closes it, while the button saves its position after a drag and opens
 * the panel on a plain tap.
 */
package com.dravavik;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Movable floating button that opens the companion panel. It lives in
 * the shared {@link Layer}, above the content view, and is hidden while
 * the panel is open.
 */
final class PanelButton extends View
{
    /**
     * Child order matters: content sits at index 0 and the button after it, and an open panel is
     * inserted at index 1, between them.
     */
    static final class Layer extends FrameLayout
    {
        private final CompanionView panel;
        private final TouchControls touch;
        final PanelButton button;
        private final boolean shown;
        private final int slop;
        /**
         * Starts false, so the button stays hidden until setUsable(true) is called.
         */
        private boolean usable;
        /**
         * True while the current gesture could still count as a close tap beside the open panel;
         * tapX and tapY hold where it began, in layer coordinates.
         */
        private boolean tapOutside;
        private float tapX;
        private float tapY;

        Layer(Context context, View content, CompanionView panel,
              TouchControls touch, boolean shown)
        {
            super(context);
            this.panel = panel;
            this.touch = touch;
            this.shown = shown;
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            setBackgroundColor(0xFF000000);
            addView(content, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            button = new PanelButton(context, this);
            addView(button, new LayoutParams(button.size, button.size, Gravity.TOP | Gravity.LEFT));
        }

        boolean open()
        {
            return panel.getParent() == this;
        }

        void setOpen(boolean open)
        {
            // Opening before the first layout is ignored, because the panel width is derived from
            // getWidth() and would be zero.
            if (open == open() || (open && getWidth() == 0))
                return;
            if (open)
            {
                // The side is taken from the button's fraction at open time, so a button in the
                // right half gives a right-anchored panel.
                final boolean right = button.fx >= 0.5f;
                int w = Math.round(getWidth() * 0.60f);
                // Width is 60% of the layer, capped at height times 1240/1080; e.g. a 2400x1080
                // layer gives min(1440, 1240) = 1240.
                w = Math.min(w, Math.round(getHeight() * 1240f / 1080f));
                // The hide callback routes back through setOpen(false), so the panel's own close
                // path also restores the button.
                panel.setOnHide(() -> setOpen(false), right);
                addView(panel, 1, new LayoutParams(w,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (right ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP));
                // clearOfBars returns early unless the panel is attached, so it has to run here,
                // after addView, to pad a freshly opened panel.
                clearOfBars(getRootWindowInsets());
            }
            else
            {
                panel.setOnHide(null, false);
                removeView(panel);
            }
            button.place();
            showButton();
        }

        /** Keep the panel clear of the system bars by adjusting its margins. */
        private void clearOfBars(WindowInsets insets)
        {
            if (insets == null || !open())
                return;
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                Insets in = insets.getInsets(WindowInsets.Type.systemBars());
                left = in.left;
                top = in.top;
                right = in.right;
                bottom = in.bottom;
            }
            else
            {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Insets are measured from the window edges, so each is reduced by the gap between the
            // layer and that edge and clamped at 0; e.g. an 80 px top bar with the layer at y=80
            // gives top margin 0.
            int[] at = new int[2];
            getLocationInWindow(at);
            View root = getRootView();
            left = Math.max(0, left - at[0]);
            top  = Math.max(0, top - at[1]);
            right = Math.max(0, right -
                (root.getWidth() - at[0] - getWidth()));
            bottom = Math.max(0, bottom -
                (root.getHeight() - at[1] - getHeight()));
            FrameLayout.LayoutParams lp = (LayoutParams) panel.getLayoutParams();
            // Only the edge the panel is anchored to keeps its horizontal margin; top and bottom
            // apply on either side.
            right = button.fx >= 0.5f ? right : 0;
            left = button.fx >= 0.5f ? 0 : left;
            if (lp.leftMargin != left || lp.topMargin != top ||
                lp.rightMargin != right || lp.bottomMargin != bottom)
            {
                lp.setMargins(left, top, right, bottom);
                panel.setLayoutParams(lp);
            }
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets)
        {
            clearOfBars(insets);
            return super.onApplyWindowInsets(insets);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    tapX = event.getX();
                    tapY = event.getY();
                    // A down starts a close candidate only while the panel is open, outside its
                    // horizontal span, and not on a point the visible touch controls take.
                    tapOutside = open() &&
                        (tapX < panel.getLeft() ||
                         tapX >= panel.getRight()) &&
                        !(touch != null &&
                          touch.getVisibility() == VISIBLE &&
                          touch.takes(tapX, tapY));
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Moving farther than the touch slop turns the gesture into a drag, which
                    // never closes the panel.
                    if (Math.hypot(event.getX() - tapX, event.getY() - tapY) > slop)
                        tapOutside = false;
                    break;

                case MotionEvent.ACTION_UP:
                {
                    final boolean tap = tapOutside &&
                        event.getEventTime() - event.getDownTime() < 400;
                    tapOutside = false;
                    // Children get the up first, so the panel is removed only after the event has
                    // been delivered.
                    final boolean handled = super.dispatchTouchEvent(event);
                    if (tap)
                        setOpen(false);
                    return handled || tap;
                }

                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_CANCEL:
                    tapOutside = false;
                    break;
            }
            // Returning true while tapOutside holds keeps the gesture's later events coming to
            // this layer even when no child consumed the down.
            return super.dispatchTouchEvent(event) || tapOutside;
        }

        private void showButton()
        {
            button.setVisibility(shown && usable && !open() ?
                VISIBLE : GONE);
        }

        boolean usable()
        {
            return usable;
        }

        void setUsable(boolean usable)
        {
            // Closing runs while the old flag is still set; showButton below then applies the new
            // value.
            if (!usable)
                setOpen(false);
            this.usable = usable;
            showButton();
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh)
        {
            super.onSizeChanged(w, h, ow, oh);
            // Posted so the work runs after this size callback; closing and reopening recomputes
            // the panel width and side, then the button is repositioned from its fractions.
            post(() -> {
                if (open())
                {
                    setOpen(false);
                    setOpen(true);
                }
                button.place();
            });
        }
    }

    // Position is kept as a fraction (0..1) of the free space, so it survives size changes.
    private final SharedPreferences prefs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Layer layer;
    private final int slop;
    final int size;
    /**
     * Fractions of the free space (layer size minus button size), kept within 0..1.
     */
    private float fx;
    private float fy;
    private float downX;
    private float downY;
    private float grabX;
    private float grabY;
    private boolean moved;

    private static final String KEY_X = "panel_button_x";
    private static final String KEY_Y = "panel_button_y";

    private PanelButton(Context context, Layer layer)
    {
        super(context);
        this.layer = layer;
        prefs = context.getSharedPreferences("companion", Context.MODE_PRIVATE);
        size = Math.round(44 * getResources().getDisplayMetrics().density);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        fx = Math.max(0f, Math.min(1f, prefs.getFloat(KEY_X, 0.5f)));
        fy = Math.max(0f, Math.min(1f, prefs.getFloat(KEY_Y, 0.02f)));
        setContentDescription("Panels");
    }

    private void place()
    {
        // Free space excludes the button, so fraction 1 puts its far edge flush with the layer; if
        // the layer is no larger than the button, the old translation stays.
        final float w = layer.getWidth() - size;
        final float h = layer.getHeight() - size;
        if (w <= 0 || h <= 0)
            return;
        setTranslationX(fx * w);
        setTranslationY(fy * h);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the drag,
                // which would shift view-relative coordinates under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                grabX = getTranslationX();
                grabY = getTranslationY();
                moved = false;
                return true;

            case MotionEvent.ACTION_MOVE:
            {
                final float dx = event.getRawX() - downX;
                final float dy = event.getRawY() - downY;
                if (!moved && Math.hypot(dx, dy) > slop)
                    moved = true;
                if (moved)
                {
                    // max(1, ...) keeps the divisor positive. Example: width 1080 and size 132
                    // leave 948, so a drag from translation 474 moved 100 px right gives fx =
                    // 574/948 ≈ 0.61.
                    final float w = Math.max(1, layer.getWidth() - size);
                    final float h = Math.max(1, layer.getHeight() - size);
                    fx = Math.max(0f, Math.min(1f, (grabX + dx) / w));
                    fy = Math.max(0f, Math.min(1f, (grabY + dy) / h));
                    place();
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                if (moved)
                {
                    prefs.edit().putFloat(KEY_X, fx).putFloat(KEY_Y, fy).apply();
                }
                else
                {
                    performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                    performClick();
                }
                return true;
        }
        return true;
    }

    @Override public boolean performClick()
    {
        // super.performClick() runs any click listener and the accessibility click event before
        // the panel opens.
        super.performClick();
        layer.setOpen(true);
        return true;
    }

    /** Rounded badge with an outline and two rounded-rectangle glyph parts. */
    @Override protected void onDraw(Canvas canvas)
    {
        final float pad = size * 0.12f;
        final float r = size * 0.20f;
        box.set(pad, pad, size - pad, size - pad);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x701A2A6A);
        canvas.drawRoundRect(box, r, r, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(size * 0.03f);
        paint.setColor(0x90DCDCF0);
        canvas.drawRoundRect(box, r, r, paint);

        paint.setStrokeWidth(size * 0.05f);
        paint.setColor(0xB0FFFFFF);

        box.set(size * 0.28f, size * 0.26f, size * 0.72f, size * 0.49f);
        canvas.drawRoundRect(box, size * 0.04f, size * 0.04f, paint);

        box.set(size * 0.35f, size * 0.57f, size * 0.65f, size * 0.75f);
        canvas.drawRoundRect(box, size * 0.04f, size * 0.04f, paint);
    }
}
