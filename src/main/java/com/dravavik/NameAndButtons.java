/*
 * Lays out a name view and a buttons group as one row, moving the buttons to a second, indented
 * line when the width left for the name would fall below minNameWidth. onMeasure measures the
 * buttons first, makes that choice from the width that remains and stores it in the under flag.
 * onLayout then places both children from that flag and their measured sizes, so it relies on a
 * measure pass having run first.
 */
package com.dravavik;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The mod row. The buttons sit right after the name, or under it, indented, when the name
 * would get narrower than minNameWidth.
 */
public class NameAndButtons extends ViewGroup {
    private final View name;
    private final ViewGroup buttons;
    private final int minNameWidth;
    private final int indent;
    /**
     * Set on each onMeasure and read by onLayout and buttonsUnder; it is false until the first
     * measure.
     */
    private boolean under;

    public NameAndButtons(Context context, View name, ViewGroup buttons, int minNameWidth, int indent) {
        super(context);
        this.name = name;
        this.buttons = buttons;
        this.minNameWidth = minNameWidth;
        this.indent = indent;
        addView(name);
        addView(buttons);
    }

    public boolean buttonsUnder() {
        return under;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // With no width limit from the parent, the spec's size is no bound, so the width is worked
        // out from the children instead.
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) {
            // Unbounded, the row is the name's own width, at least minNameWidth, with the buttons
            // beside it.
            name.measure(unbounded, unbounded);
            buttons.measure(unbounded, unbounded);
            // Example: a name 120 wide, minNameWidth 200 and buttons 80 wide give a width of 280.
            width = Math.max(name.getMeasuredWidth(), minNameWidth) + buttons.getMeasuredWidth();
        }

        // The buttons measured first, at their real size.
        buttons.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.AT_MOST), unbounded);
        int buttonsWidth = buttons.getMeasuredWidth();
        int buttonsHeight = buttons.getMeasuredHeight();

        // Example: width 300 and buttons 120 wide leave 180; with minNameWidth 200 the buttons go
        // under.
        int nameWidth = width - buttonsWidth;
        under = nameWidth < minNameWidth;
        int height;
        if (!under) {
            name.measure(MeasureSpec.makeMeasureSpec(Math.max(0, nameWidth), MeasureSpec.EXACTLY),
                    unbounded);
            height = Math.max(name.getMeasuredHeight(), buttonsHeight);
        } else {
            name.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    unbounded);
            // The buttons are measured again because on their own line they get the width minus
            // the indent, not the full width they had in the first pass.
            buttons.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - indent), MeasureSpec.AT_MOST),
                    unbounded);
            height = name.getMeasuredHeight() + buttons.getMeasuredHeight();
        }
        height += getPaddingTop() + getPaddingBottom();
        // resolveSize never gives more than the parent offered.
        int desiredWidth = width + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(
                resolveSize(desiredWidth, widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int nameWidth = name.getMeasuredWidth();
        int nameHeight = name.getMeasuredHeight();
        int buttonsWidth = buttons.getMeasuredWidth();
        int buttonsHeight = buttons.getMeasuredHeight();

        if (!under) {
            // Beside the name, down its middle.
            int rowHeight = Math.max(nameHeight, buttonsHeight);
            // Each child is moved down by half its height difference from the taller one. Example:
            // a name 40 high and buttons 24 high put the buttons' top at t + 8.
            name.layout(l, t + (rowHeight - nameHeight) / 2,
                    l + nameWidth, t + (rowHeight - nameHeight) / 2 + nameHeight);
            buttons.layout(l + nameWidth, t + (rowHeight - buttonsHeight) / 2,
                    l + nameWidth + buttonsWidth, t + (rowHeight - buttonsHeight) / 2 + buttonsHeight);
        } else {
            // Under the name, indented.
            name.layout(l, t, l + nameWidth, t + nameHeight);
            buttons.layout(l + indent, t + nameHeight,
                    l + indent + buttonsWidth, t + nameHeight + buttonsHeight);
        }
    }
}
