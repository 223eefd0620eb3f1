/*
 * Extracts up to eleven portrait bitmaps from a game install by cutting fixed tiles out of two
 * face sheets. load takes the remastered path when an executable is present at the root and the
 * classic path otherwise; each path returns a two-element sheet array or null. The classic path
 * finds entries through a name list and a 12-byte index, reads them from an archive, undoes LZSS
 * when flagged and converts 16-bit texture pixels. The remastered path scans one archive's
 * directory and decodes the stored images with BitmapFactory.
 */
package com.dravavik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * Extracts the character portraits from the installed game's face sheets
 * (classic {@code face_b00.tex}/{@code face_b01.tex} in the menu archive,
 * remastered {@code face_b00.tex.png}/{@code face_b01.tex.png} in
 * {@code main.zzz}).
 */
final class Portraits
{
    private static final String TAG = "FF8Portraits";
    private static final int CHARS = 11;
    /** Tile size in a 256-pixel-wide sheet; wider sheets scale the tiles
     *  proportionally. */
    static final int FACE_W = 64;
    static final int FACE_H = 96;
    /** Height each face is delivered at. */
    private static final int OUT_H = 192;

    private Portraits()
    {
    }

    /** Slots 0-3 come from the first row of sheet 0, 4-7 from the first
     *  row of sheet 1, 8-10 from the second row of sheet 0. Null where no
     *  image resolved. */
    static Bitmap[] load(File gameDir)
    {
        // Slots are filled one at a time, so a failure part-way still returns the faces already
        // cut.
        final Bitmap[] out = new Bitmap[CHARS];
        try
        {
            final boolean remastered = new File(gameDir, "FFVIII.exe").isFile();
            final Bitmap[] sheets = remastered ? remastered(gameDir)
                                               : classic(gameDir);
            if (sheets == null)
                return out;
            for (int i = 0; i < CHARS; i++)
            {
                // Example: i = 9 uses sheet 0, cell 1, page 1, so on a 256-wide sheet it is cut at
                // (64, 96) with size 64x96.
                final int s = i >= 4 && i < 8 ? 1 : 0;
                final Bitmap b = sheets[s];
                if (b == null)
                    continue;
                final int cell = i < 8 ? i % 4 : i - 8;
                final int page = i < 8 ? 0 : 1;
                final float k = b.getWidth() / 256f;
                final int x = Math.round(cell * FACE_W * k);
                final int y = Math.round(page * FACE_H * k);
                final int w = Math.round(FACE_W * k);
                final int h = Math.round(FACE_H * k);
                if (x + w > b.getWidth() || y + h > b.getHeight())
                    continue;
                Bitmap face = Bitmap.createBitmap(b, x, y, w, h);
                // Faces not already 192 tall are scaled to 128x192; a 512-wide sheet (k = 2)
                // yields 128x192 tiles directly and skips scaling.
                if (h != OUT_H)
                    face = Bitmap.createScaledBitmap(face, FACE_W * 2, OUT_H, true);
                out[i] = face;
            }
        }
        catch (IOException | RuntimeException | OutOfMemoryError e)
        {
            // Errors, out-of-memory included, are only logged; the caller gets whatever slots were
            // filled.
            Log.w(TAG, "portraits: " + e);
        }
        return out;
    }

    private static Bitmap[] classic(File d) throws IOException
    {
        // Three parallel files: .fl lists entry paths one per line, .fi holds one 12-byte record
        // per entry in the same order, and .fs is the archive.
        d = new File(d, "Data/lang-en");
        final File fl = new File(d, "menu.fl");
        final File fi = new File(d, "menu.fi");
        final File fs = new File(d, "menu.fs");
        if (!fl.isFile() || !fi.isFile() || !fs.isFile())
            return null;
        final List<String> names = Files.readAllLines(fl.toPath(),
            StandardCharsets.ISO_8859_1);
        final ByteBuffer idx = ByteBuffer.wrap(Files.readAllBytes(fi.toPath()))
                                         .order(ByteOrder.LITTLE_ENDIAN);
        final Bitmap[] out = new Bitmap[2];
        try (RandomAccessFile archive = new RandomAccessFile(fs, "r"))
        {
            for (int i = 0; i < names.size(); i++)
            {
                // Each record is size, offset and compression flag as little-endian ints; the loop
                // stops at the first name without a full record.
                final int e = i * 12;
                if (e + 12 > idx.capacity())
                    break;
                final String n = names.get(i).trim().toLowerCase(Locale.ROOT);
                // Matching is by lower-cased path suffix; a later duplicate overwrites an earlier
                // one.
                final int s = n.endsWith("\\hires\\face_b00.tex") ? 0
                            : n.endsWith("\\hires\\face_b01.tex") ? 1 : -1;
                if (s < 0)
                    continue;
                final int size = idx.getInt(e);
                final int offset = idx.getInt(e + 4);
                final int comp = idx.getInt(e + 8);
                if (size <= 0 || size > 4 * 1024 * 1024)
                    continue;
                byte[] data;
                if (comp == 0)
                {
                    data = read(archive, offset, size);
                }
                else if (comp == 1)
                {
                    // Compressed entries begin with a 4-byte length of the packed data that
                    // follows; size is the unpacked length.
                    final int n2 = ByteBuffer.wrap(read(archive, offset, 4))
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();
                    if (n2 <= 0 || n2 > 4 * 1024 * 1024)
                        continue;
                    data = lzss(read(archive, offset + 4L, n2), size);
                }
                else
                    continue;
                out[s] = tex16(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
            }
        }
        return out;
    }

    /** 16bpp .TEX: pixels start at 240 (236 for header version below 2),
     *  5 bits per channel with the low bits going to red. */
    private static Bitmap tex16(ByteBuffer b)
    {
        if (b.capacity() < 240)
            return null;
        // The header version at offset 0 selects where pixel data starts; width and height sit at
        // 0x3C and 0x40.
        final int off = b.getInt(0) < 2 ? 236 : 240;
        final int w = b.getInt(0x3C), h = b.getInt(0x40);
        // The field at 0x38 must be 16 and the buffer must hold w*h two-byte pixels; the 2048 cap
        // keeps w*h*2 within int range.
        if (b.getInt(0x38) != 16 || w <= 0 || h <= 0 || w > 2048 || h > 2048 ||
            b.capacity() < off + w * h * 2)
            return null;
        final int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++)
        {
            final int p = b.getShort(off + i * 2) & 0xFFFF;
            // Each 5-bit channel is stretched to 8 bits, e.g. 31 gives 255 and 16 gives 131; bit
            // 15 is ignored and alpha is opaque.
            final int r = (p & 0x1F) * 255 / 31;
            final int g = ((p >> 5) & 0x1F) * 255 / 31;
            final int bl = ((p >> 10) & 0x1F) * 255 / 31;
            px[i] = 0xFF000000 | r << 16 | g << 8 | bl;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** LZSS with a 4096-byte ring starting at 0xFEE. */
    private static byte[] lzss(byte[] in, int outSize)
    {
        final byte[] out = new byte[outSize];
        final byte[] ring = new byte[4096];
        int r = 0xFEE, o = 0, i = 0;
        // Each flag byte governs up to eight items, lowest bit first: a set bit copies one literal
        // byte, and a clear bit reads a two-byte back reference.
        while (i < in.length && o < outSize)
        {
            final int flags = in[i++] & 0xFF;
            for (int b = 0; b < 8; b++)
            {
                if (i >= in.length || o >= outSize)
                    break;
                if ((flags & (1 << b)) != 0)
                {
                    out[o++] = ring[r++] = in[i++];
                    r &= 4095;
                }
                else
                {
                    // A truncated reference ends decoding and returns the output filled so far,
                    // with the rest left zero.
                    if (i + 1 >= in.length)
                        return out;
                    // The ring position is the first byte plus the second byte's high nibble as
                    // bits 8-11, and the length is its low nibble plus 3; bytes 0x10 0x23 give
                    // position 0x210, length 6.
                    final int code = (in[i++] & 0xFF) | (in[i++] & 0xF0) << 4;
                    final int len = (in[i - 1] & 0x0F) + 3;
                    for (int k = 0; k < len && o < outSize; k++)
                    {
                        final byte v = ring[(code + k) & 4095];
                        out[o++] = v;
                        // Copied bytes go back into the ring as they are produced, so a reference
                        // may overlap the bytes it is writing.
                        ring[r++] = v;
                        r &= 4095;
                    }
                }
            }
        }
        return out;
    }

    private static Bitmap[] remastered(File d) throws IOException
    {
        final File zzz = new File(d, "main.zzz");
        if (!zzz.isFile())
            return null;
        final long[][] entries = new long[2][];
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
            new FileInputStream(zzz), 64 * 1024)))
        {
            // Scan the directory until both face sheets are found.
            final long count = u32(in);
            final byte[] name = new byte[512];
            for (long i = 0; i < count &&
                (entries[0] == null || entries[1] == null); i++)
            {
                // Each directory record is a name length, the name bytes, a 64-bit offset read as
                // low then high 32-bit halves, and a 32-bit size.
                final int n = (int) u32(in);
                if (n <= 0 || n > name.length)
                    return null;
                in.readFully(name, 0, n);
                final long offset = u32(in) | u32(in) << 32;
                final long size = u32(in);
                final String found = new String(name, 0, n,
                    StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
                if (found.equals("textures\\hires\\face_b00.tex.png"))
                    entries[0] = new long[] {offset, size};
                else if (found.equals("textures\\hires\\face_b01.tex.png"))
                    entries[1] = new long[] {offset, size};
            }
        }
        final Bitmap[] out = new Bitmap[2];
        try (RandomAccessFile raf = new RandomAccessFile(zzz, "r"))
        {
            for (int f = 0; f < 2; f++)
            {
                // Missing entries and sizes outside 1 byte to 32 MiB are skipped.
                if (entries[f] == null || entries[f][1] <= 0 ||
                    entries[f][1] > 32 * 1024 * 1024)
                    continue;
                final byte[] data = read(raf, entries[f][0], (int) entries[f][1]);
                out[f] = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }
        return out;
    }

    private static long u32(InputStream in) throws IOException
    {
        // Reads a little-endian unsigned 32-bit value; a -1 from any read makes the OR negative
        // and signals end of stream.
        final int a = in.read(), b = in.read(), c = in.read(), d = in.read();
        if ((a | b | c | d) < 0)
            throw new EOFException();
        return ((long) (a | b << 8 | c << 16 | d << 24)) & 0xFFFFFFFFL;
    }

    private static byte[] read(RandomAccessFile raf, long off, int len) throws IOException
    {
        final byte[] b = new byte[len];
        // readFully throws EOFException if the file ends before len bytes, which load catches.
        raf.seek(off);
        raf.readFully(b);
        return b;
    }
}
