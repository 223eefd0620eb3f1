package com.dravavik;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

// The Lossless Scaling frame-generation bundle: where its Lossless.dll is kept,
// how an imported copy is checked and installed, and the settings file beside it.
final class FrameGen {
    static final String STEAM = "lossless";
    static final int APP = 993090;

    private FrameGen() {}

    static File dir(File root) {
        return new File(root, "framegen");
    }

    static File dll(File root) {
        return new File(dir(root), "Lossless.dll");
    }

    // copy to a temporary file, validate, then swap it in; returns a reason on refusal
    static String install(InputStream in, File root) throws IOException {
        dir(root).mkdirs();
        File tmp = new File(dir(root), "Lossless.dll.new");
        // copy with a hard cap
        final long cap = 64L * 1024 * 1024;
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[65536];
            long total = 0;
            for (int n; (n = in.read(b)) > 0; ) {
                total += n;
                if (total > cap) {
                    // Closed before the delete so the partial file can be removed. A stream of
                    // exactly 64 MiB is still accepted.
                    out.close();
                    tmp.delete();
                    return "that file is too big to be Lossless.dll";
                }
                out.write(b, 0, n);
            }
        }
        String why = check(tmp);
        if (why != null) {
            tmp.delete();
            return why;
        }
        File dst = dll(root);
        // The old copy goes first so the rename has a free target. Until the rename succeeds, no
        // Lossless.dll is present.
        dst.delete();
        if (!tmp.renameTo(dst)) throw new IOException("cannot write " + dst.getName());
        return null;
    }

    // accepts a PE file whose type-10 resources carry every id 353..400; anything else
    // is turned away with a reason. Reads only the headers and the resource directory.
    static String check(File dll) {
        try (RandomAccessFile f = new RandomAccessFile(dll, "r")) {
            if (u16(f, 0) != 0x5A4D) return "that is not Lossless.dll";                  // MZ
            long pe = u32(f, 0x3C);
            if (u32(f, pe) != 0x00004550) return "that is not Lossless.dll";             // PE\0\0
            int nsec = u16(f, pe + 6);
            int opt = u16(f, pe + 20);
            long opt0 = pe + 24;
            // resource data directory (entry 2) of a PE32+ or PE32 optional header
            long ddEntry = (u16(f, opt0) == 0x20B) ? 112 + 16 : 96 + 16;
            long rsrcRva = u32(f, opt0 + ddEntry);
            long rsrcOff = -1;
            for (int i = 0; i < nsec && rsrcOff < 0; i++) {
                // Section headers follow the optional header and are 40 bytes each. An RVA inside
                // a section maps to its raw-data pointer (+20) plus its distance from the section
                // address (+12).
                long s = pe + 24 + opt + 40 * (long) i;
                long va = u32(f, s + 12), sz = u32(f, s + 16);
                if (rsrcRva >= va && rsrcRva < va + sz)
                    rsrcOff = u32(f, s + 20) + (rsrcRva - va);
            }
            if (rsrcRva == 0 || rsrcOff < 0) return "that is not Lossless.dll (it has no resources)";
            boolean[] shader = new boolean[48];   // ids 353..400
            int nNamed = u16(f, rsrcOff + 12);
            int nId = u16(f, rsrcOff + 14);
            for (int i = 0; i < nNamed + nId; i++) {
                long e = rsrcOff + 16 + 8 * (long) i;
                long id = u32(f, e), sub = u32(f, e + 4);
                // The high bit of the second field marks a subdirectory. Named entries carry a
                // name offset with the high bit set in the first field, so they never equal 10.
                if (id != 10 || (sub & 0x80000000L) == 0) continue; // type 10 with a subdirectory
                // Subdirectory offsets count from the start of the resource section, not the file.
                long l2 = rsrcOff + (sub & 0x7FFFFFFFL);
                int n = u16(f, l2 + 12) + u16(f, l2 + 14);
                for (int j = 0; j < n; j++) {
                    long shId = u32(f, l2 + 16 + 8 * (long) j);
                    if (shId >= 353 && shId <= 400) {
                        // 353 lands in slot 0 and 400 in slot 47. A repeated id just sets its slot
                        // again.
                        shader[(int) shId - 353] = true;
                    }
                }
            }
            for (int i = 0; i < shader.length; i++)
                if (!shader[i]) {
                    return "this Lossless.dll has no Vulkan shaders. Update Lossless Scaling in Steam (its normal version) and import its Lossless.dll again";
                }
            return null;
        } catch (IOException e) {
            return "that is not Lossless.dll (" + e.getMessage() + ")";
        }
    }

    private static int u16(RandomAccessFile f, long off) throws IOException {
        f.seek(off);
        int a = f.read(), b = f.read();
        // Either byte being -1 makes the OR negative, so reading past the end becomes check's
        // "ends early" refusal.
        if ((a | b) < 0) throw new IOException("it ends early");
        return a | b << 8;
    }

    private static long u32(RandomAccessFile f, long off) throws IOException {
        return (long) u16(f, off) | (long) u16(f, off + 2) << 16;
    }

    // plain settings file; written for both on and off, skipped when off and never set up
    static void write(File root, boolean on) {
        File d = dir(root);
        // Turning off with no directory writes nothing, so no folder appears for a feature never
        // set up.
        if (!on && !d.isDirectory()) return;
        d.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(d, "settings.txt"))) {
            String s = on ? "on=1\n" : "on=0\n";
            s += "flow=0.60\n";
            out.write(s.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.w("FF8FrameGen", "settings: " + e);
        }
    }
}
