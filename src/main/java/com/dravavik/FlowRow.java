/*
 * Lays children out left to right and starts a new line when the next child would pass the
 * available width, centring each child vertically within its line. onMeasure breaks lines greedily
 * over the visible children and adds up the line heights. onLayout applies the same break rule to
 * the measured sizes, so positions match what was measured. Children marked GONE take no space.
 */
package com.dravavik;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row that wraps its children onto following lines when they don't fit.
 * Children on a line are centred vertically.
 */
public class FlowRow extends ViewGroup {

    public FlowRow(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int mode = MeasureSpec.getMode(widthSpec);
        // unbounded width: everything fits on one line
        int maxWidth = mode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0, lineHeight = 0, totalHeight = 0, widestLine = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = margins(child);
            // Each child may be at most as wide as the content area, clamped to zero when the
            // padding exceeds the spec size. Its height is unconstrained, so it is measured at its
            // natural height.
            int childWidth = MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST);
            child.measure(
                    getChildMeasureSpec(childWidth, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));

            int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childH = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The lineWidth > 0 test stops a child wider than maxWidth from leaving an empty line:
            // it gets a line of its own. With maxWidth 300, children of 200 and 150 make two
            // lines, 200 and 150 wide.
            if (lineWidth > 0 && lineWidth + childW > maxWidth) {   // wrap before overflowing
                totalHeight += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childW;
            lineHeight = Math.max(lineHeight, childH);
            widestLine = Math.max(widestLine, lineWidth);
        }
        // Adds the last line, which the loop never closes. With no visible children totalHeight
        // stays 0 and only the padding counts.
        totalHeight += lineHeight;

        // A non-exact width shrinks to the widest line. With 10px padding on each side under
        // AT_MOST 400, a widest line of 250 gives 270.
        int width = mode == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthSpec)
                : Math.min(widestLine, maxWidth) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(width, resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Repeats onMeasure's break rule on the measured widths, so each child lands on the line
        // it was measured for. i also steps past GONE children, so the outer loop always ends.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); ) {
            int lineHeight = 0, lineWidth = 0, first = i;
            while (i < getChildCount()) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) { i++; continue; }
                MarginLayoutParams lp = margins(child);
                int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                if (lineWidth > 0 && lineWidth + childW > maxWidth) break;
                lineWidth += childW;
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                i++;
            }

            int x = getPaddingLeft();
            for (int j = first; j < i; j++) {   // centre each child vertically on the line
                View child = getChildAt(j);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = margins(child);
                // Centres the child's margin box in the line. With lineHeight 40, a 20px child
                // with no margins sits 10px below y.
                int childTop = y + lp.topMargin
                        + (lineHeight - lp.topMargin - lp.bottomMargin - child.getMeasuredHeight()) / 2;
                child.layout(x + lp.leftMargin, childTop,
                        x + lp.leftMargin + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            y += lineHeight;
        }
    }

    /**
     * Uses the child's own params when they carry margins. Otherwise it builds zero-margin params
     * from the child's width and height, and does not attach them to the child.
     */
    private static MarginLayoutParams margins(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof MarginLayoutParams
                ? (MarginLayoutParams) lp
                : new MarginLayoutParams(lp == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : lp);
    }

    /**
     * These overrides give children added to this group MarginLayoutParams and convert any other
     * params they arrive with.
     */
    @Override protected boolean checkLayoutParams(LayoutParams p) { return p instanceof MarginLayoutParams; }
    @Override public LayoutParams generateLayoutParams(AttributeSet attrs) { return new MarginLayoutParams(getContext(), attrs); }
    @Override protected LayoutParams generateDefaultLayoutParams() { return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }
    @Override protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
