/*
 * Reads two 256 x 256 paletted font textures out of a menu archive, merges them into one 512 x 256
 * bitmap of white and translucent-black ink, and measures each 24 px cell's inked width and
 * height. Layout maps each character to a code (printable ASCII from 0, the HIGH table from 96),
 * then draws that cell scaled so the capital height is 72% of the text size and tinted by a
 * multiply filter. Characters with no code are measured and drawn with the caller's fallback
 * Paint, so measure and draw agree only when given the same Paint and size.
 */
package com.dravavik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// Draws panel text with the game's own font: the usfont_a/b atlases from menu_us.lgp,
// laid out as 21 x 24 px glyph cells; a character the font lacks is handed to a
// system font.
final class GameFont {
    private static final String TAG = "FF7GameFont";

    private static final int CELL = 24;
    private static final int COLS = 21;
    /**
     * codes 0..209 fill ten rows of 21 cells, 240 px of the 256 px atlas height
     */
    private static final int MAX_CODE = 209;

    // characters of codes 96 and up, in order; \0 marks codes with no character here
    private static final String HIGH =
            "\u00c4\u00c1\u00c7\u00c9\u00d1\u00d6\u00dc\u00e1\u00e0\u00e2\u00e4\u00e3\u00e5\u00e7\u00e9\u00e8\u00ea\u00eb\u00ed\u00ec\u00ee\u00ef\u00f1\u00f3\u00f2\u00f4\u00f6\u00f5\u00fa\u00f9\u00fb\u00fc\0\u00b0\u00a2\u00a3\u00d9\u00db\u00b6\u00df\u00ae\u00a9\u2122\u00b4\u00a8\u2260\u00c6\u00d8\u221e\u00b1\u2264\u2265\u00a5\u00b5\u2202\u03a3\u03a0\u03c0\0\u00aa\u00ba\u03a9\u00e6\u00f8\u00bf\u00a1\u00ac\u221a\u0192\u2248\u2206\u00ab\u00bb\u2026\0\u00c0\u00c3\u00d5\u0152\u0153\u2013\u2014\u201c\u201d\u2018\u2019\u00f7\u25ca\u00ff\u0178\0\0\u2039\u203a";

    private final Bitmap atlas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final int[] glyphW;
    private final int[] glyphH;
    private final int[] advance;
    private final int capH;
    private final int baseRow;
    /**
     * last colour given to the filter, so a new filter is built only when the colour changes
     */
    private int tint;

    private GameFont(Bitmap bmp, int[] w, int[] h, int cap, int base) {
        atlas = bmp;
        glyphW = w;
        glyphH = h;
        capH = cap;
        baseRow = base;
        // digits share one advance so columns of numbers line up
        advance = w.clone();
        // code 0 is the space, which has no ink and would otherwise measure only 1 px wide
        advance[0] = 9;   // space
        int dig = 0;
        // codes 16..25 are '0'..'9' (48 - 32 = 16); all take the widest digit's width
        for (int c = 16; c <= 25; c++) dig = Math.max(dig, w[c]);
        for (int c = 16; c <= 25; c++) advance[c] = dig;
    }

    // reads menu_us.lgp: the usfont_a/b entries hold two 256 x 256 half-textures,
    // composed here left a, right b
    static GameFont load(File launcherDir) {
        try {
            File f = new File(launcherDir, "data/menu/menu_us.lgp");
            if (!f.isFile()) return null;
            byte[] a = null, b = null;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                // the 16-byte header holds the entry count at offset 12; each table entry is 27
                // bytes, a 20-byte name then a 4-byte data offset
                ByteBuffer d = read(raf, 0, 16);
                int count = d.getInt(12);
                // the cap also keeps count * 27 within int range
                if (count <= 0 || count > 100_000) return null;
                ByteBuffer ent = read(raf, 16, count * 27);
                for (int i = 0; i < count; i++) {
                    int o = i * 27;
                    String name = cString(ent, o, 20);
                    boolean isA = name.equalsIgnoreCase("usfont_a_h.tex");
                    boolean isB = name.equalsIgnoreCase("usfont_b_h.tex");
                    if (!isA && !isB) continue;
                    long off = ent.getInt(o + 20) & 0xFFFFFFFFL;
                    // the four bytes at off + 20 hold the data length; the data itself starts at
                    // off + 24
                    int size = read(raf, 20 + off, 4).getInt(0);
                    // 236 is the texture header size that pixels() reads past; the upper bound
                    // stops a huge allocation from a bad length
                    if (size < 236 || size > 4_194_304) continue;
                    ByteBuffer blob = read(raf, off + 24, size);
                    // if a name appears twice, the later entry wins
                    if (isA) a = pixels(blob);
                    else b = pixels(blob);
                }
            }
            if (a == null || b == null) return null;

            // one 512 x 256 strip: left half a, right b. Ink is white or translucent
            // black, tinted to the text colour at draw time.
            int[] px = new int[512 * 256];
            for (int y = 0; y < 256; y++) {
                for (int x = 0; x < 512; x++) {
                    // em is a palette index: 3 becomes opaque white, 1 translucent black, anything
                    // else transparent; x & 255 maps the right half onto b's columns
                    byte em = (x < 256 ? a : b)[y * 256 + (x & 255)];
                    px[y * 512 + x] = em == 3 ? 0xFFFFFFFF
                            : em == 1 ? 0xC0000000 : 0;
                }
            }
            // capital-height of 'H' (col 19, row 1), measured out rather than baked in
            int ytop = -1, ybot = -1;
            // 'H' is code 40, so column 40 % 21 = 19 and row 40 / 21 = 1; masking off alpha counts
            // only white ink, since black ink has zero RGB
            for (int y = 0; y < CELL; y++)
                for (int x = 0; x < CELL; x++)
                    if ((px[(CELL + y) * 512 + 19 * CELL + x] & 0xFFFFFF) != 0) {
                        if (ytop < 0) ytop = y;
                        ybot = y;
                    }
            // no white ink in 'H' means the texture is not usable as this font
            if (ytop < 0) return null;

            int[] w = new int[MAX_CODE + 1];
            int[] h = new int[MAX_CODE + 1];
            for (int c = 0; c <= MAX_CODE; c++) {
                int ox = (c % COLS) * CELL, oy = (c / COLS) * CELL;
                int right = 0, bottom = 0;
                // any nonzero pixel, white or black, counts as ink here
                for (int y = 0; y < CELL && oy + y < 256; y++)
                    for (int x = 0; x < CELL; x++)
                        if (px[(oy + y) * 512 + ox + x] != 0) {
                            right = Math.max(right, x + 1);
                            bottom = y + 1;
                        }
                // ink reaching x = 10 gives right = 11, then 12 with the gap, capped at the 24 px
                // cell
                right += 1;   // space between glyphs
                w[c] = Math.min(CELL, right);
                h[c] = Math.min(Math.min(CELL, 256 - oy), bottom + 1);
            }
            // baseRow is the row just below the 'H' ink, which draw() places on the baseline
            return new GameFont(Bitmap.createBitmap(px, 512, 256, Bitmap.Config.ARGB_8888),
                    w, h, ybot - ytop + 1, ybot + 1);
        } catch (IOException | RuntimeException ex) {
            Log.w(TAG, "font: " + ex);
            return null;
        }
    }

    // the font's code for a character, or -1 if the font lacks it
    private static int code(char c) {
        // ASCII 32..126 maps to codes 0..94; a no-break space shares the space's code
        if (c >= ' ' && c <= '~') return c - 32;
        if (c == 0x00A0) return 0;
        int hi = HIGH.indexOf(c);
        // HIGH contains \0 placeholders, so a NUL character must not match one of them
        if (c == 0 || hi < 0) return -1;
        int code = 96 + hi;
        return code <= MAX_CODE ? code : -1;
    }

    // glyphs are scaled so a capital is 72% of the text size
    private static final float CAP_FACTOR = 0.72f;

    private float scale(float textSize) {
        // for a 20 px text size and a capital height of 14 atlas px, each atlas pixel draws 20 *
        // 0.72 / 14, about 1.03 px
        return textSize * CAP_FACTOR / capH;
    }

    float measure(String s, float textSize, Paint p) {
        float sc = scale(textSize), w = 0;
        p.setTextSize(textSize);
        for (int i = 0; i < s.length(); i++) {
            int c = code(s.charAt(i));
            if (c >= 0) w += advance[c] * sc;
            else {
                // a surrogate pair is measured as one code point; setting i to e - 1 lets the
                // loop's increment land on the next character
                int e = s.offsetByCodePoints(i, 1);
                w += p.measureText(s, i, e);
                i = e - 1;
            }
        }
        return w;
    }

    void draw(Canvas canvas, String s, float x, float y, float textSize,
              int color, Paint.Align align, Paint fallback) {
        // this also sets the fallback Paint's text size
        float total = measure(s, textSize, fallback);
        if (align == Paint.Align.CENTER) x -= total / 2;
        else if (align == Paint.Align.RIGHT) x -= total;
        if (tint != color) {
            // MULTIPLY turns white ink into the colour while black ink and transparent pixels stay
            // as they are
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            tint = color;
        }
        fallback.setTextSize(textSize);
        fallback.setColor(color);
        fallback.setTextAlign(Paint.Align.LEFT);
        float sc = scale(textSize);
        // y is the baseline; the cell top sits baseRow scaled pixels above it
        float top = y - baseRow * sc;
        for (int i = 0; i < s.length(); i++) {
            int c = code(s.charAt(i));
            if (c < 0) {
                int e = s.offsetByCodePoints(i, 1);
                canvas.drawText(s, i, e, x, y, fallback);
                x += fallback.measureText(s, i, e);
                i = e - 1;
                continue;
            }
            // the space has no ink, so only its advance applies
            if (c != 0) {
                int sx = (c % COLS) * CELL, sy = (c / COLS) * CELL;
                src.set(sx, sy, sx + glyphW[c], sy + glyphH[c]);
                // advance is the shared digit width; centre the narrow glyph in it
                float gx = digitPad(c, x, sc);
                dst.set(gx, top, gx + glyphW[c] * sc, top + (src.bottom - src.top) * sc);
                canvas.drawBitmap(atlas, src, dst, paint);
            }
            x += advance[c] * sc;
        }
    }

    /**
     * only digits are shifted: an advance of 12 with an 8 px glyph at scale 1 moves the glyph 2 px
     * right
     */
    private float digitPad(int c, float x, float sc) {
        return c < 16 || c > 25 ? x : x + (advance[c] - glyphW[c]) * sc / 2;
    }

    private static byte[] pixels(ByteBuffer b) {
        int w = b.getInt(60), h = b.getInt(64), clutCount = b.getInt(88);
        // any other layout throws, and load() then returns null
        if (w != 256 || h != 256 || clutCount <= 0 || clutCount > 256)
            throw new IllegalArgumentException("font texture " + w + "x" + h);
        // the palette holds clutCount 4-byte entries after the 236-byte header; one index byte per
        // pixel follows
        int off = 236 + clutCount * 4;
        if (b.capacity() < off + w * h) throw new IllegalArgumentException("font texture short");
        byte[] px = new byte[w * h];
        ((Buffer) b).position(off);
        b.get(px);
        return px;
    }

    // reads len bytes at off as a little-endian buffer
    private static ByteBuffer read(RandomAccessFile raf, long off, int len) throws IOException {
        byte[] data = new byte[len];
        raf.seek(off);
        // readFully throws if the file ends before len bytes, which load() turns into null
        raf.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    // a NUL-terminated ASCII string of at most max bytes at off
    private static String cString(ByteBuffer buf, int off, int max) {
        // stops at the first NUL or after max bytes, whichever comes first
        int len = 0;
        while (len < max && buf.get(off + len) != 0) len++;
        byte[] chars = new byte[len];
        for (int i = 0; i < len; i++) chars[i] = buf.get(off + i);
        return new String(chars, StandardCharsets.US_ASCII);
    }
}
