package com.dravavik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The CRT filter: scanlines, a corner vignette and a three-pixel column
 * pattern, drawn as a translucent black layer over the game. The layer is
 * rebuilt whenever the view size changes.
 */
public class CrtOverlay extends View
{
    private Bitmap layer;

    public CrtOverlay(Context ctx)
    {
        super(ctx);
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
        // The old bitmap is freed first. A zero size then leaves no layer, and onDraw draws
        // nothing.
        if (layer != null) { layer.recycle(); layer = null; }
        if (w <= 0 || h <= 0) return;
        double beamLines = h / 4.5;  // one dark row every 4.5 pixel rows
        double contrast = 0.24;  // depth of the beam (darkest rows keep 76%)
        double corner = 0.30;    // corner darkening strength
        // One int per pixel: a 1920×1080 view needs about 2.07 million ints, around 8.3 MB.
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            // The period is h / beamLines = 4.5 rows whatever the height; for example, h = 900
            // gives 200 dark rows.
            double scan = 0.5 + 0.5 * Math.cos(2.0 * Math.PI * (y + 0.5) / h * beamLines);
            // shade runs from 0.76 on the darkest rows to 1.0.
            double shade = contrast * scan + (1.0 - contrast);
            double vv = (y + 0.5) / h - 0.5;
            for (int x = 0; x < w; x++) {
                double uv = (x + 0.5) / w - 0.5;
                // Near a corner uv and vv are about ±0.5, so vignette ≈ 1 − 0.30 × 0.5 = 0.85.
                double vignette = 1.0 - corner * (uv * uv + vv * vv);
                // three-pixel groups: one column in three stays brighter
                double keep = shade * vignette * (x % 3 == 0 ? 1.0 : 0.92);
                // Only the alpha channel is set, so the layer is black. For example, keep = 0.76
                // gives alpha 0.24, which is 61 of 255.
                double a = 1.0 - Math.max(0.0, Math.min(1.0, keep));
                px[y * w + x] = ((int) Math.round(a * 255.0)) << 24;
            }
        }
        layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layer.setPixels(px, 0, w, 0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (layer != null) canvas.drawBitmap(layer, 0, 0, null);
    }
}
