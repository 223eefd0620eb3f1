/*
 * Renders a top-down terrain image of a world map file and caches it, in memory and as a PNG, so
 * it is built at most once per process and later launches only decode the PNG. get checks the
 * in-memory copy, then the PNG file, and only then calls draw. draw reads 63 fixed-size blocks
 * laid out 9 wide by 7 high, each holding 16 tiles in a 4 by 4 grid. Each tile is LZS-decompressed
 * by lzs, parsed by drawMesh, and its triangles are filled in painter's order by fill onto one
 * shared ARGB pixel array.
 */
package com.dravavik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Renders the world map from the game's {@code data/wm/wm0.map} once; the
 * PNG is cached on disk so later launches only decode it.
 *
 * <p>Each of the 63 blocks holds 16 LZS-compressed tile meshes; every
 * triangle is filled with the colour of its terrain index, later triangles
 * drawn over earlier ones.
 */
final class WorldMap {

    private static final String TAG = "FF7WorldMap";

    static final int WORLD_W = 294_912, WORLD_H = 229_376;
    /**
     * 9 blocks of 4 tiles at 16 px give 576 px across, and 7 blocks of 4 tiles give 448 px down.
     */
    private static final int MAP_WIDTH = 576, MAP_HEIGHT = 448, TILE_SIZE = 16;
    private static final int BLOCK_SIZE = 47_104;
    /**
     * Part of the PNG file name, so changing it makes get ignore older cached images and render
     * again.
     */
    private static final int VERSION = 1;

    /**
     * Volatile so the unsynchronized fast path in get sees a fully built bitmap published by
     * another thread.
     */
    private static volatile Bitmap cached;

    private WorldMap() {}

    /** Returns the world map image, rendering + caching it on first call; null on failure. */
    static Bitmap get(File cacheDir, File gameRoot) {
        Bitmap b = cached;
        if (b != null) return b;
        synchronized (WorldMap.class) {
            // Rechecked under the lock so two threads racing past the fast path render only once.
            if (cached != null) return cached;
            File png = new File(cacheDir, "worldmap-" + VERSION + ".png");
            // decodeFile yields null for an unreadable PNG, which falls through to rendering and
            // overwrites it.
            if (png.isFile()) cached = BitmapFactory.decodeFile(png.getAbsolutePath());
            if (cached == null) {
                File map = new File(gameRoot, "data/wm/wm0.map");
                // Returning without caching lets a later call succeed once the game data is
                // present.
                if (!map.isFile()) return null;
                try {
                    long t0 = System.currentTimeMillis();
                    cached = draw(map);
                    try (FileOutputStream out = new FileOutputStream(png)) {
                        cached.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    Log.i(TAG, "world map drawn in " + (System.currentTimeMillis() - t0) + " ms");
                } catch (Exception e) {
                    Log.w(TAG, "world map: " + e);
                    // Cleared so a failure in draw or in writing the PNG is not remembered and the
                    // next call retries.
                    cached = null;
                }
            }
            return cached;
        }
    }

    private static Bitmap draw(File map) throws Exception {
        final int OCEAN = 0xFF204078;
        int[] px = new int[MAP_WIDTH * MAP_HEIGHT];
        Arrays.fill(px, OCEAN);

        byte[] block = new byte[BLOCK_SIZE];
        try (RandomAccessFile raf = new RandomAccessFile(map, "r")) {
            for (int s = 0; s < 63; s++) {
                // Blocks sit back to back, so block s starts at s times BLOCK_SIZE bytes.
                raf.seek((long) s * BLOCK_SIZE);
                raf.readFully(block);
                // Block 10, for example, gives qx 1 and qy 1, the second block of the second row.
                int qx = s % 9, qy = s / 9;
                for (int t = 0; t < 16; t++) {
                    // Tile 5 of block 10 lands at tile column 5 and row 5.
                    int tx = qx * 4 + t % 4, ty = qy * 4 + t / 4;
                    // The block starts with 16 little-endian offsets, one per tile, counted from
                    // the block start.
                    int tileStart = le32(block, t * 4);
                    int lzsLen = le32(block, tileStart);
                    int lzsStart = tileStart + 4;
                    // Clamped so decompression never reads past the end of the block buffer.
                    lzsLen = Math.min(lzsLen, BLOCK_SIZE - lzsStart);
                    byte[] data = lzs(block, lzsStart, lzsLen);
                    drawMesh(px, data, tx * TILE_SIZE, ty * TILE_SIZE);
                }
            }
        }
        return Bitmap.createBitmap(px, MAP_WIDTH, MAP_HEIGHT, Bitmap.Config.ARGB_8888);
    }

    private static void drawMesh(int[] px, byte[] d, int baseX, int baseY) {
        if (d.length < 4) return;
        int numTris = le16(d, 0), numVert = le16(d, 2);
        // A 4-byte header of triangle and vertex counts is followed by 12-byte triangle records
        // and then 8-byte vertex records.
        int verticesAt = 4 + numTris * 12;
        // Skip meshes whose vertex table does not fit in the decompressed data.
        if (verticesAt + numVert * 8 > d.length) return;
        for (int i = 0; i < numTris; i++) {
            int o = i * 12;
            int v1 = d[o + 4] & 255, v2 = d[o + 5] & 255, v3 = d[o + 6] & 255;
            int colorIdx = d[o + 7] & 31;
            // Triangles naming a vertex beyond the table are skipped rather than read out of
            // range.
            if (v1 >= numVert || v2 >= numVert || v3 >= numVert) continue;
            int color = colour(colorIdx);
            int a = verticesAt + v1 * 8, b = verticesAt + v2 * 8, c = verticesAt + v3 * 8;
            // Only the signed values at vertex offsets 0 and 4 are used as x and y, scaled so 512
            // units make one pixel; a value of 4096 moves 8 px from the tile origin.
            float x1 = baseX + s16(d, a)     / 512f, y1 = baseY + s16(d, a + 4) / 512f;
            float x2 = baseX + s16(d, b)     / 512f, y2 = baseY + s16(d, b + 4) / 512f;
            float x3 = baseX + s16(d, c)     / 512f, y3 = baseY + s16(d, c + 4) / 512f;
            fill(px, color, x1, y1, x2, y2, x3, y3);
        }
    }

    private static void fill(int[] px, int color, float ax, float ay, float bx, float by, float cx, float cy) {
        // Twice the signed area; zero means the corners are collinear and nothing can be filled.
        float den = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
        if (den == 0f) return;
        int minX = Math.max(0, (int) Math.min(ax, Math.min(bx, cx)));
        int maxX = Math.min(MAP_WIDTH - 1, (int) Math.max(ax, Math.max(bx, cx)));
        int minY = Math.max(0, (int) Math.min(ay, Math.min(by, cy)));
        int maxY = Math.min(MAP_HEIGHT - 1, (int) Math.max(ay, Math.max(by, cy)));
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                // Each pixel is tested at its centre using barycentric weights relative to corner
                // c.
                float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
                float l1 = ((by - cy) * dx + (cx - bx) * dy) / den;
                float l2 = ((cy - ay) * dx + (ax - cx) * dy) / den;
                // The small negative tolerance also fills pixels lying exactly on shared edges, so
                // adjacent triangles leave no gaps.
                if (l1 >= -0.01f && l2 >= -0.01f && 1f - l1 - l2 >= -0.01f) {
                    px[y * MAP_WIDTH + x] = color;
                }
            }
        }
    }

    /** LZS decompression with a zero-filled 4 KiB ring buffer, writes starting at 0xFEE. */
    private static byte[] lzs(byte[] d, int start, int len) {
        byte[] buf = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        // 4078 is 0xFEE, the start position the format expects.
        int bufPos = 4078, code = 0;
        int end = start + Math.max(0, len), pos = start;
        while (true) {
            // OR-ing 0xFF00 into each flag byte keeps bit 8 set for seven shifts; after the eighth
            // it clears and a new flag byte is read.
            code >>= 1;
            if ((code & 256) == 0) {
                if (pos >= end) break;
                code = (d[pos] & 255) | 0xFF00;
                pos++;
            }
            if ((code & 1) != 0) {
                if (pos >= end) break;
                byte c = d[pos++];
                out.write(c & 255);
                buf[bufPos++] = c;
                bufPos &= 4095;
            } else {
                if (pos + 1 >= end) break;
                // A reference is a 12-bit ring position from the low byte plus the high nibble of
                // the next byte, and a 4-bit length.
                int loc = (d[pos] & 255) | ((d[pos + 1] & 240) << 4);
                int length = (d[pos + 1] & 15) + 2;
                pos += 2;
                // The loop copies length plus one bytes, so a nibble of 0 copies 3 bytes and 15
                // copies 18; writing to the ring while reading lets overlapping references repeat
                // recent output.
                for (int i = 0; i <= length; i++) {
                    byte c = buf[(loc + i) & 4095];
                    out.write(c & 255);
                    buf[bufPos++] = c;
                    bufPos &= 4095;
                }
            }
        }
        return out.toByteArray();
    }

    private static int le32(byte[] d, int o) {
        return (d[o] & 255) | ((d[o + 1] & 255) << 8) | ((d[o + 2] & 255) << 16) | ((d[o + 3] & 255) << 24);
    }
    private static int le16(byte[] d, int o) {
        return (d[o] & 255) | ((d[o + 1] & 255) << 8);
    }
    private static int s16(byte[] d, int o) {
        // Casting to short sign-extends, so bytes 0x00 0xF0 give minus 4096.
        return (short) le16(d, o);
    }

    /** ARGB colour for a triangle's 5-bit terrain index. */
    private static int colour(int idx) {
        // Indices without a case, such as 13 or 31, take the default colour; 3 and 26 match the
        // ocean background.
        switch (idx) {
            case 0:  return 0xFF588C3C;
            case 1:  return 0xFF2E602C;
            case 2:  return 0xFF786854;
            case 3:  return 0xFF204078;
            case 4:  return 0xFF466E96;
            case 5:  return 0xFF3C6EAA;
            case 6:  return 0xFF325AA0;
            case 7:  return 0xFF50643C;
            case 8:  return 0xFFC8B478;
            case 9:  return 0xFF968264;
            case 10: return 0xFFE6EBF0;
            case 11: return 0xFF6E966E;
            case 12: return 0xFF645A50;
            case 16: return 0xFF6E7850;
            case 17: return 0xFFD2C896;
            case 18: return 0xFF284678;
            case 19: return 0xFFAA7850;
            case 20: return 0xFF827864;
            case 22: return 0xFF78AADC;
            case 24: return 0xFFD2B46E;
            case 25: return 0xFF286E32;
            case 26: return 0xFF204078;
            case 28: return 0xFFBEAA78;
            default: return 0xFF8C876E;
        }
    }
}
