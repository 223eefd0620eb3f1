/*
 * Builds mod fixtures in memory or on disk: mod.xml text, folder mods whose files all hold "x",
 * .iro archive bytes with a little-endian header, entry table and data section, and zips with one
 * top folder. The library tests write these into a mods folder, and the queue tests serve them
 * from the loopback server.
 */
package com.dravavik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Makes mods for tests: a mod.xml, a folder, an .iro archive or a zip. */
final class Mods {
    private Mods() {}

    /**
     * The more text is placed just before </ModInfo> without escaping, so it must be well-formed
     * XML or empty.
     */
    static String xml(String id, String name, String category, String more) {
        return "<?xml version=\"1.0\"?><ModInfo><ID>" + id + "</ID><Name>" + name + "</Name><Author>me</Author>"
                + "<Version>1.0</Version><Category>" + category + "</Category><Description>d</Description>"
                + more + "</ModInfo>";
    }

    /** A folder mod with its mod.xml and its files (path -> content). */
    static File folder(File mods, String name, String modXml, String... files) throws IOException {
        File dir = new File(mods, name);
        LocalSteamFolder.write(new File(dir, "mod.xml"), modXml);
        for (String f : files) LocalSteamFolder.write(new File(dir, f), "x");
        return dir;
    }

    /** An .iro archive: mod.xml compressed, the other entries stored. */
    static byte[] iro(String modXml, String... files) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mod.xml", modXml.getBytes(StandardCharsets.UTF_8));
        // The LinkedHashMap keeps mod.xml first and the files in the given order, so a repeated
        // path collapses to one entry. Entry names use backslashes, and each file's content is its
        // own path.
        for (String f : files) entries.put(f.replace('/', '\\'), f.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream table = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        int tableSize = 0;
        // Each table entry takes 4 bytes for its two length fields, 2 bytes per name character in
        // UTF-16LE, and 16 bytes for offset, flags and size. For "mod.xml" that is 4+14+16=34.
        for (String n : entries.keySet()) tableSize += 4 + 2 * n.length() + 16;
        // Data starts after the 16-byte header and the whole table, so the first entry's offset is
        // 16 + tableSize.
        long at = 16 + tableSize;
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] body = e.getValue();
            int flags = 0;
            if (e.getKey().equals("mod.xml")) {
                Deflater d = new Deflater();
                d.setInput(body);
                d.finish();
                byte[] z = new byte[body.length + 64];
                // Only mod.xml is deflated and given flags 1; copyOf trims the buffer to the
                // number of bytes that deflate returned.
                body = java.util.Arrays.copyOf(z, d.deflate(z));
                flags = 1;
            }
            byte[] name = e.getKey().getBytes(StandardCharsets.UTF_16LE);
            ByteBuffer b = ByteBuffer.allocate(4 + name.length + 16).order(ByteOrder.LITTLE_ENDIAN);
            // Writes the record length as a short first, then the name length in bytes, the name,
            // the data offset, the flags and the stored size.
            b.putShort((short) b.capacity()).putShort((short) name.length).put(name).putLong(at).putInt(flags)
                    .putInt(body.length);
            table.writeBytes(b.array());
            data.writeBytes(body);
            at += body.length;
        }
        ByteBuffer head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the magic IROS, the two integer fields as written and the entry count.
        head.put("IROS".getBytes(StandardCharsets.US_ASCII)).putInt(0x10000).putInt(0).putInt(entries.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.array());
        out.writeBytes(table.toByteArray());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    /** A zip holding a mod inside one folder; each file is 64 KiB that do not compress. */
    static byte[] zip(String top, String modXml, String... files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(top + "/mod.xml"));
            z.write(modXml.getBytes(StandardCharsets.UTF_8));
            for (String f : files) {
                z.putNextEntry(new ZipEntry(top + "/" + f));
                byte[] body = new byte[1 << 16];
                // Seeding with the path's hash gives the same bytes on every build. Random data
                // barely deflates, so each entry stays near 64 KiB, enough for a throttled
                // download to stop partway.
                new java.util.Random(f.hashCode()).nextBytes(body);
                z.write(body);
            }
        }
        return out.toByteArray();
    }
}
