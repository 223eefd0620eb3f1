package com.dravavik;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A pointing hand drawn as a vector, shown beside a focused, pressed or selected row.
 * The shape is laid out in a W x H unit box and scaled to the drawable's bounds.
 */
final class HandCursor extends Drawable {
  /**
   * The shape uses a 26 x 16 unit box, and every coordinate below is in these units.
   */
  private static final float W = 26;
  private static final float H = 16;

  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path shape = new Path();
  private final int w;
  private final int h;
  private int alpha; // follows the drawable state, not setAlpha

  /** {@code scale} is pixels per unit for the intrinsic size. */
  HandCursor(float scale) {
    // For example, a scale of 2 gives an intrinsic size of 52 x 32 pixels.
    this.w = Math.round(W * scale);
    this.h = Math.round(scale * H);
    outline.setStyle(Paint.Style.STROKE);
    outline.setStrokeJoin(Paint.Join.ROUND);
    outline.setStrokeCap(Paint.Cap.ROUND);
    Path.Direction cw = Path.Direction.CW;
    // All four parts are added clockwise, so with the default winding fill their overlaps fill as
    // one solid shape.
    shape.addRoundRect(new RectF(12f, 4.2f, 25f, 8.4f), 2.1f, 2.1f, cw);
    shape.addRoundRect(new RectF(8f, 0.8f, 15.5f, 5.2f), 2.2f, 2.2f, cw);
    shape.addRoundRect(new RectF(4f, 3f, 15f, 14.5f), 3.5f, 3.5f, cw);
    shape.addRect(new RectF(0.8f, 4f, 4.6f, 13.5f), cw);
  }

  @Override public void draw(Canvas c) {
    // An alpha of 0 means no state shows the hand, so nothing is drawn.
    if (alpha == 0) return;
    c.save();
    c.translate(getBounds().left, getBounds().top);
    // The unit box is stretched to the bounds, so bounds that are not 26:16 distort the hand.
    c.scale(getBounds().width() / W, getBounds().height() / H);
    // Drop shadow, offset down and right.
    fill.setColor(0x66000000);
    // The shadow's 0x66 (102) is scaled by the state alpha: 255 gives 102 and 110 gives 44.
    fill.setAlpha(alpha * 102 / 255);
    c.save();
    c.translate(1.1f, 1.1f);
    c.drawPath(shape, fill);
    c.restore();
    // The outline is drawn before the fill, so the fill covers the stroke's inner half and about
    // 0.8 units stay visible.
    outline.setColor(0xFF262A36);
    outline.setAlpha(alpha);
    outline.setStrokeWidth(1.6f);
    c.drawPath(shape, outline);
    fill.setColor(0xFFFFFFFF);
    fill.setAlpha(alpha);
    c.drawPath(shape, fill);
    fill.setColor(0xFFC3C9DA);
    fill.setAlpha(alpha);
    // This shades the cuff, which is the same rectangle as the last part of the path.
    c.drawRect(0.8f, 4f, 4.6f, 13.5f, fill);
    // Thin inner lines.
    outline.setStrokeWidth(0.9f);
    outline.setColor(0xFF8A90A6);
    outline.setAlpha(alpha);
    c.drawLine(8.5f, 9.6f, 14.2f, 9.6f, outline);
    c.drawLine(8.5f, 12.1f, 14f, 12.1f, outline);
    c.drawLine(12.5f, 4.6f, 12.5f, 8f, outline);
    c.restore();
  }

  /** Fully shown when focused or pressed, faint when only selected, hidden otherwise. */
  @Override protected boolean onStateChange(int[] state) {
    boolean focused = false;
    boolean pressed = false;
    boolean selected = false;
    for (int s : state) {
      if (s == android.R.attr.state_focused) focused = true;
      else if (s == android.R.attr.state_pressed) pressed = true;
      else if (s == android.R.attr.state_selected) selected = true;
    }
    // Focus or press gives full alpha (255), selection alone gives 110, and any other state gives
    // 0.
    int a = focused || pressed ? 255 : selected ? 110 : 0;
    // Returning false tells the caller that nothing changed and no redraw is needed.
    if (a == alpha) return false;
    alpha = a;
    invalidateSelf();
    return true;
  }

  @Override public int getIntrinsicWidth() {
    return w;
  }

  @Override public int getIntrinsicHeight() {
    return h;
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override public boolean isStateful() {
    return true;
  }

  /**
   * Alpha is driven only by the drawable state, so outside calls are ignored.
   */
  @Override public void setAlpha(int a) {}

  @Override public void setColorFilter(ColorFilter filter) {}
}
