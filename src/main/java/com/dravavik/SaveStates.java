package com.dravavik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The save-state slots, read from the headers.
 *
 * <p>Ten slots; slot 1 falls back to the {@code quick.ff7s} name
 * when {@code slot01.ff7s} is absent.
 */
final class SaveStates
{
    /** The number of slots. */
    static final int SLOTS = 10;

    /** One parsed header. */
    static final class Slot
    {
        int number;
        boolean exists;
        boolean readable;

        /** The location name stored in the header. */
        String location = "";

        /** When the state was taken, formatted for the locale. */
        String when = "";

        /** Play time in seconds. */
        long playSeconds;

        long sizeBytes;

        /** Hours:minutes:seconds. */
        String playTime()
        {
            // Hours do not wrap, e.g. 3725 s gives "1:02:05" and 90,000 s gives "25:00:00".
            return String.format(Locale.ROOT, "%d:%02d:%02d",
                playSeconds / 3600, (playSeconds / 60) % 60, playSeconds % 60);
        }
    }

    final File dir;

    SaveStates(File root)
    {
        dir = new File(root, "savestates");
    }

    /** Where one numbered slot lives on disk. */
    File file(int n)
    {
        // Two digits, e.g. 3 gives slot03.ff7s and 10 gives slot10.ff7s.
        return new File(dir, String.format(Locale.ROOT, "slot%02d.ff7s", n));
    }

    Slot read(int n)
    {
        Slot s = new Slot();
        s.number = n;
        File f = file(n);
        // Only slot 1 has the quick.ff7s fallback, and only when slot01.ff7s is absent.
        if (n == 1 && !f.isFile())
            f = new File(dir, "quick.ff7s");
        s.exists = f.isFile();
        if (!s.exists) return s;
        // The size is filled in even when the header then turns out unreadable.
        s.sizeBytes = f.length();

        byte[] hdr = new byte[0xD8];
        try (InputStream in = new FileInputStream(f))
        {
            // A single read; a file shorter than 216 bytes, or a short read, leaves readable
            // false.
            if (in.read(hdr) != hdr.length) return s;
        }
        catch (IOException e) { return s; }

        // All header integers are little-endian.
        ByteBuffer bb = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
        // "FF7" magic, version 3, header size 216.
        if (hdr[0] != 'F' || hdr[1] != 'F' || hdr[2] != '7' || bb.getInt(8) != 3
            || bb.getInt(12) != 0xD8)
            return s;
        s.readable = true;

        // The header stores seconds; Date wants milliseconds, hence the * 1000.
        long ts = bb.getLong(80); // timestamp, seconds
        s.when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(new Date(ts * 1000));
        // Offset 160, up to 48 bytes, ending at the first NUL or at 48 bytes.
        s.location = cstr(hdr, 112 + 48, 48); // location name
        // The mask reads the field as unsigned, so 0xFFFFFFFF gives 4,294,967,295 rather than -1.
        s.playSeconds = bb.getInt(112 + 96) & 0xFFFFFFFFL; // play time, unsigned
        return s;
    }

    private static String cstr(byte[] b, int off, int max)
    {
        int end = off;
        while (end < off + max && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    /**
     * The current slot, persisted in current.txt; 1 when missing,
     * unreadable or out of range.
     */
    int current()
    {
        File f = new File(dir, "current.txt");
        try (InputStream in = new FileInputStream(f))
        {
            byte[] b = new byte[8];
            int n = in.read(b);
            // An empty file reads -1, clamped to 0; the empty string then fails to parse, giving
            // 1. Only the first 8 bytes count.
            int v = Integer.parseInt(new String(b, 0, Math.max(n, 0),
                StandardCharsets.US_ASCII).trim());
            return v >= 1 && v <= SLOTS ? v : 1;
        }
        catch (Exception e) { return 1; }
    }

    void setCurrent(int n) throws IOException
    {
        // No range check here; current() maps anything outside 1..10 back to 1.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "current.txt")))
        {
            out.write(Integer.toString(n).getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Remove a slot's files and its .bak copy - quick.ff7s
        included for slot 1. */
    boolean delete(int n)
    {
        File f = file(n);
        boolean ok = true;
        // The results of deleting quick.ff7s and the .bak are ignored; ok reflects only the slot
        // file itself.
        if (n == 1) new File(dir, "quick.ff7s").delete();
        new File(f.getPath() + ".bak").delete();
        if (f.exists()) ok &= f.delete();
        return ok;
    }
}
