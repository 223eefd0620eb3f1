/*
 * Turns the imported game program into a native library for this device, one edition at a time.
 * The run path checks the exe's SHA-1, unpacks the kit from assets and starts Python lift shards
 * that write C into gen. It compiles each C file with clang as it appears, a few at a time as
 * memory and CPU temperature allow, then links the objects with lld and writes a stamp beside the
 * library. Marker files in the work dir (stamp, lifted, per-shard progress files) let a later run
 * skip or resume steps. Each compiled object gets a key: the sha1 of its C after the first line
 * plus the compile version. Objects can be shared by that key between editions and across
 * re-lifts, while static volatile fields carry progress to whoever watches.
 */
package com.dravavik;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The build on the phone: it unpacks the build kit that ships in the APK (kit.zip in assets), lifts
 * the game's exe to C with the kit's Python, compiles that C with clang and links it to one
 * edition's libff8.so. Compiled objects are kept with a key of the C they came from, so an
 * interrupted build goes on where it stopped and the other edition reuses what is the same. */
final class GameBuild {
    /* The lift writes the game's code in chunks of this many bytes. */
    private static final int CHUNK = 4_000_000;
    /* CPU temperatures (C) at which fewer or more compiles run at once. */
    private static final float COOL = 80.0F;
    /**
     * Between COOL and HOT the number of parallel compiles is left as it is; quiet mode swaps both
     * limits for 68 and 74.
     */
    private static final float HOT = 86.0F;
    private static final String TAG = "FF8Build";

    // The game programs this builds from, by sha1: the 2013 release and the remastered one.
    static final String EXE_SHA1 = "d0f2ae94afb012070534bb13e2b10368e4f00184";
    /**
     * migrate and relinkOnly map this hash to the "remastered" edition and EXE_SHA1 to "2013"; run
     * accepts only these two.
     */
    static final String REMASTER_SHA1 = "cebb705adb4b71f45616af4228e0da9f4224314c";
    static final String WRAPPED_SHA1 = "03230c11328f8a1f9635435096e1659d9bfd002d";

    /* How much C the lift is expected to write, for the progress bar until the real total is known. */
    private static final long EXPECTED_C = 671_088_640L;

    /* Earlier lift versions whose output is the same as the current one's. */
    private static final Map<String, String> LEGACY_LIFT = Map.of("78bd54ab776e925f", "4fccebb48f648461",
            "649a801537249bde", "3527d294d7b85123");
    /**
     * Matches a shard's progress line such as "[*] 30/120 lifted", whose two groups set that
     * shard's fraction to 0.25 for the progress bar.
     */
    private static final Pattern LIFTED = Pattern.compile("\\[\\*\\] (\\d+)/(\\d+) lifted");

    final Context ctx;
    /**
     * kit is shared by both editions; work is build-<edition> and holds gen (lifted C), obj
     * (objects), the stamp and the lifted marker; lib is the installed library.
     */
    final File kit, work, gen, obj, lib, log;
    /** The kit's binaries ship as libraries and run from the native lib dir. */
    final String nativeDir;
    /** The edition this builds. */
    final String edition;

    // Progress, read by the activity while the build runs on its worker thread.
    static volatile String stage = "";
    /**
     * 0 to 100, moved through 1, 2, 4..96 and 100 by set as the steps go by.
     */
    static volatile int percent;
    /**
     * The last failure's message, cleared when each run starts.
     */
    static volatile String error;
    /**
     * Raised at the start of run and cleared in its finally block.
     */
    static volatile boolean running;
    /**
     * Lowers both temperature limits and makes jobs() return 2 unless low total memory already
     * forces 1.
     */
    static volatile boolean quiet;
    /**
     * pauseRequested is set from outside and polled by checkPause; run clears it on exit and sets
     * paused when the build stopped for it.
     */
    static volatile boolean pauseRequested, paused;

    /**
     * The writer of the run in progress, null outside run; each Job copies it when created, so it
     * must be set before any Job is made.
     */
    private PrintWriter lw;
    /**
     * How many lift processes run: the checkpoints' count on resume, otherwise 1, or up to 4 when
     * earlier objects can be reused.
     */
    private int shards = 1;
    /**
     * Cores the taskset mask keeps, or all cores; written by setupCooling and read by jobs(), so
     * setupCooling must run first.
     */
    private int coreCount;
    private List<File> cpuZones;
    /**
     * taskset and nice words put before every Python and clang command, but not before the linker.
     */
    private final List<String> prefix = new ArrayList<>();
    /**
     * Compiles whose .o.tmp is still to be renamed and keyed; membership also marks a failed
     * compile that may be retried.
     */
    private final Map<Job, File[]> pendingRename = new HashMap<>();
    private Map<String, File> known;            // objects an earlier build left behind, by key
    /**
     * Bytes of C whose objects were copied rather than compiled; used only in the final log line.
     */
    private long reused;

    /** A pause asked of the build is not an error: what is finished stays. */
    private static final class Paused extends Exception {
        Paused() { super("paused"); }
    }

    /** Stops the build when a pause was asked for. */
    private void checkPause() throws Paused {
        // Polled between steps and on every pipeline pass; the exception unwinds to run, whose
        // catch leaves every finished file in place.
        if (!pauseRequested) return;
        PrintWriter lw = this.lw;
        if (lw != null) lw.println("paused at " + percent + "%");
        throw new Paused();
    }

    /**
     * Builds the edition that GameInstall reports as current.
     */
    GameBuild(Context ctx) {
        this(ctx, new GameInstall(ctx).edition());
    }

    GameBuild(Context ctx, String edition) {
        // The application context is held rather than the caller's, since the build outlives any
        // one screen.
        this.ctx = ctx.getApplicationContext();
        this.edition = edition;
        File filesDir = this.ctx.getFilesDir();
        // Runs before the paths are set, so files from the old layout are already under
        // build-<edition> when this build looks for them.
        migrate(filesDir);
        this.kit = new File(filesDir, "kit");
        this.work = new File(filesDir, "build-" + edition);
        this.gen = new File(work, "gen");
        this.obj = new File(work, "obj");
        // One library per edition, e.g. game/libff8-remastered.so, so both can stay installed.
        this.lib = new File(filesDir, "game/libff8-" + edition + ".so");
        /* In the public folder, so a failure can be read without an adb pull. */
        this.log = new File(Storage.root(this.ctx), "build.log");
        this.nativeDir = this.ctx.getApplicationInfo().nativeLibraryDir;
    }

    /** Earlier installs built into one shared work dir and one library: a build whose stamp names a
     * known exe is moved under that edition's name, anything else is deleted. */
    private static synchronized void migrate(File filesDir) {
        // The old shared work dir; its stamp holds the lift version and the exe's sha1, separated
        // by one space.
        File oldWork = new File(filesDir, "build");
        File so = new File(filesDir, "game/libff8.so");
        File stamp = new File(filesDir, "game/libff8.stamp");

        /* An older library name, renamed when there is no newer one. */
        File old = new File(filesDir, "game/libff7.so");
        // Only when libff8.so is absent, so a newer library is never overwritten by the older
        // name.
        if (old.isFile() && !so.isFile()) {
            old.renameTo(so);
            new File(filesDir, "game/libff7.stamp").renameTo(stamp);
        }
        // Nothing from the old layout to move or delete.
        if (!oldWork.isDirectory() && !so.isFile()) return;
        // A missing stamp reads as empty and splits into one element, which leaves legacy null and
        // the old files deleted.
        String[] s = readText(new File(oldWork, "stamp")).trim().split(" ", 2);
        String legacy = null;
        if (s.length >= 2) {
            if (REMASTER_SHA1.equals(s[1])) legacy = "remastered";
            else if (EXE_SHA1.equals(s[1])) legacy = "2013";
        }
        File to = legacy == null ? null : new File(filesDir, "build-" + legacy);
        // For an unknown exe, or when that edition already has its own dir, the old files are
        // dropped instead of merged.
        if (legacy == null || to.exists()) { deleteTree(oldWork); so.delete(); stamp.delete(); return; }
        oldWork.renameTo(to);
        so.renameTo(new File(filesDir, "game/libff8-" + legacy + ".so"));
        stamp.renameTo(new File(filesDir, "game/libff8-" + legacy + ".stamp"));
    }

    /* A game file was removed, which takes what was built from it as well. */
    static void forget(Context ctx, String edition) {
        // An instance made only for its paths; constructing it also runs migrate.
        GameBuild b = new GameBuild(ctx, edition);
        deleteTree(b.work);
        b.lib.delete();
        // Without the stamp built() is false for this edition even if a library were left.
        b.stampFile().delete();
    }

    /**
     * Lies beside the library, e.g. game/libff8-2013.stamp; it holds the kit version that linked
     * it.
     */
    private File stampFile() { return new File(lib.getParentFile(), "libff8-" + edition + ".stamp"); }

    /** Builds the chosen edition and, when the other edition's files are there too and it has no
     * ready library, builds that one next. The returned error is the other build's when that one ran. */
    String runAll() {
        GameInstall install = new GameInstall(ctx);
        String ours = run(install.program(edition));
        // A failed or paused first build returns here, so a pause never rolls into the second
        // edition.
        if (ours != null || paused) return ours;
        String other = GameInstall.other(edition);
        GameBuild second = new GameBuild(ctx, other);
        // null here reports the first build's success when the other game is not imported or
        // already has a library.
        if (!install.has(other) || second.built()) return null;
        // run's finally just cleared the flag; raising it again keeps the build shown as running
        // until the second run starts.
        running = true;
        String theirs = second.run(install.program(other));
        if (theirs != null) Log.w(TAG, "the other edition: " + theirs);
        return theirs;
    }

    String kitVersion() {
        // An empty result means the APK has no kit; run stops on it, and built() never matches a
        // stamp against it.
        try (InputStream in = ctx.getAssets().open("kit.version")) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** The version of the lift in the kit; the kit version when the kit names none. */
    String liftVersion() {
        try (InputStream in = ctx.getAssets().open("kit.liftversion")) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return kitVersion();
        }
    }

    /** Whether a library is bundled, or this edition's library was linked by this kit. */
    boolean built() {
        // A library bundled in the native lib dir counts as built for every edition.
        if (new File(nativeDir, "libff8.so").isFile()) return true;
        // A library linked by another kit version fails this comparison and is built again.
        return lib.isFile() && kitVersion().equals(readText(stampFile()));
    }

    /** Whether all that is left is the link: the lift is done, everything is compiled, and the stamp
     * names this lift version and this edition's exe. */
    boolean relinkOnly() {
        // gen/ is deleted only after a successful link, so its presence means compiling is not
        // done.
        if (built() || !new File(work, "lifted").isFile() || gen.isDirectory()) return false;
        String[] s = readText(new File(work, "stamp")).split(" ", 2);
        String live = liftVersion();
        String sha1 = "remastered".equals(edition) ? REMASTER_SHA1 : EXE_SHA1;
        // Accepts a stamp whose lift version LEGACY_LIFT maps to the live one, just as run keeps
        // such a lift.
        return s.length == 2 && (live.equals(s[0]) || live.equals(LEGACY_LIFT.get(s[0])))
                && s[1].trim().equals(sha1);
    }

    /**
     * The two writes are separate, so a reader may briefly see the new stage with the previous
     * percent.
     */
    private void set(String s, int p) { stage = s; percent = p; }

    /**
     * Returns null on success or pause and the error message on failure; the outcome is also left
     * in the static fields.
     */
    String run(File exe) {
        running = true; error = null; paused = false;
        long t0 = System.currentTimeMillis();
        // Keeps exactly one earlier log, as build.prev.log.
        if (log.isFile()) { File prev = new File(log.getParentFile(), "build.prev.log"); prev.delete(); log.renameTo(prev); }
        // Autoflush on println, so the log is readable while the build runs and after it dies.
        try (PrintWriter lw = new PrintWriter(new FileOutputStream(log), true)) {
            this.lw = lw;
            String kit = kitVersion();
            if (kit.isEmpty()) throw new IOException("this APK has no build kit");
            lw.println("kit " + kit);
            lw.println("edition " + edition);
            set("Checking your FF8 (" + GameInstall.editionName(edition) + ")", 1);
            if (!exe.isFile()) throw new IOException("ff8_en.exe is missing: import your game files first");
            // Hashes the whole program file before any work is done.
            String sha = sha1(exe);
            lw.println("exe " + sha);
            if (!"d0f2ae94afb012070534bb13e2b10368e4f00184".equals(sha) && !"cebb705adb4b71f45616af4228e0da9f4224314c".equals(sha))
                throw new IOException("this program is not the one the game is built from: import again. DravaVik needs FINAL FANTASY VIII from Steam, English, unpatched: pick the game's main folder in Steam's steamapps/common: \"FINAL FANTASY VIII\" (the 2013 release, with FF8_EN.exe and Data) or \"FINAL FANTASY VIII Remastered\" (with FFVIII_EN.exe.dat, main.zzz and other.zzz)");
            // Unpacks only when the installed kit's VERSION differs from the asset's.
            unpackKit(kit);
            /* The stamp names the lift version and the exe: when it matches (or names a legacy lift
             * version with the same output) what was lifted is kept. */
            String live = liftVersion();
            // The stamp is the live lift version and the exe sha1, joined by one space.
            String stamp = live + " " + sha;
            String old = readText(new File(work, "stamp"));
            String[] had = old.split(" ", 2);
            // && binds tighter than ||: an exact stamp, or the same exe with a legacy lift version
            // that maps to the live one.
            // Objects compiled under another compile version are not linked: a finished build has
            // no C left to compile them again, so the lift starts over.
            boolean warm = (stamp.equals(old)
                    || had.length == 2 && had[1].equals(sha) && live.equals(LEGACY_LIFT.get(had[0])))
                    && compiledBy(compileVersion());
            lw.println("lift " + live + (warm ? " (lifted objects kept)" : " (lifting from the start)"));
            if (!warm) {            // another kit / exe: redo the translation
                // keepObjects goes first, so objects whose C a new lift writes again unchanged can
                // still be reused by key.
                keepObjects(); deleteTree(gen); new File(work, "lifted").delete(); new File(work, "stamp").delete(); work.mkdirs();
            }
            // Also rewrites a legacy stamp, so the next run finds an exact match.
            if (!stamp.equals(old)) writeText(new File(work, "stamp"), stamp);
            /* "lifted" is written once the whole translation is done; a gen/ dir beside it means
             * the compile is not finished yet */
            if (!new File(work, "lifted").isFile() || gen.isDirectory()) liftAndCompile(exe);
            // Catches a pause asked for after the pipeline's last poll, before the link starts.
            checkPause();
            // The kit version passed here becomes the library's stamp, the value built() compares.
            link(kit);
            /* Once the library is made the translation output and the kept objects are no longer needed. */
            deleteTree(oldObj());
            deleteTree(gen);
            set("Ready", 100);
            lw.println("done in " + (System.currentTimeMillis() - t0) / 1000 + " s");
            return null;
        } catch (Paused p) {
            paused = true;
            set("Paused", percent);
            return null;
        } catch (Throwable t) {
            Log.e(TAG, "build failed", t);
            error = t.getMessage() != null ? t.getMessage() : t.toString();
            return error;
        } finally {
            // A pause request is consumed whether or not it stopped this build.
            pauseRequested = false;
            running = false;
            this.lw = null;
        }
    }

    /** Whether an interrupted build can go on from its lift checkpoints. */
    boolean resumable() {
        // Needs a stamp and a gen dir, and a build that is not only waiting for its link.
        if (relinkOnly() || !new File(work, "stamp").isFile() || !gen.isDirectory()) return false;
        // The lift finished earlier; only compiles are left.
        if (new File(work, "lifted").isFile()) return gen.isDirectory();
        int n = shardsOf(gen);
        for (int i = 0; i < n; i++) {
            // Each checkpoint has four fields; the third must equal CHUNK and the fourth the shard
            // count, otherwise the shards were cut differently and cannot be continued.
            String[] p = readText(new File(gen, "recomp_" + i + ".progress")).trim().split(" ");
            if (p.length != 4 || !p[2].equals(String.valueOf(CHUNK)) || !p[3].equals(String.valueOf(n))) return false;
        }
        // n is 0 when recomp_0.progress is missing or malformed.
        return n > 0;
    }

    private void unpackKit(String version) throws IOException {
        if (version.equals(readText(new File(kit, "VERSION")))) return;
        set("Unpacking the build tools", 2);
        // The old kit goes first; a crash before the rename leaves no kit, so the next run unpacks
        // again.
        deleteTree(kit);
        // Unpacked into kit.tmp and renamed at the end, so a half-written kit never sits under the
        // kit name.
        File tmp = new File(kit.getPath() + ".tmp");
        deleteTree(tmp);
        tmp.mkdirs();
        byte[] buf = new byte[65536];
        try (ZipInputStream zip = new ZipInputStream(ctx.getAssets().open("kit.zip"))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // Names with .. or a leading slash are refused, so no entry is written outside
                // tmp.
                if (name.contains("..") || name.startsWith("/")) throw new IOException("bad kit entry " + name);
                File f = new File(tmp, name);
                if (e.isDirectory()) { f.mkdirs(); continue; }
                // Parents are made for each file, since a zip need not list its directories first
                // or at all.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        }
        if (!tmp.renameTo(kit)) throw new IOException("cannot install the build tools");
    }

    /** How many shards the lift in this dir was split into, by its first checkpoint; 0 when none. */
    private static int shardsOf(File dir) {
        String[] p = readText(new File(dir, "recomp_0.progress")).trim().split(" ");
        int n = 0;
        try {
            // The fourth field is the shard count the lift was started with.
            if (p.length == 4) n = Integer.parseInt(p[3]);
        } catch (NumberFormatException e) { }
        return n;
    }

    /** The kit's Python on a script; env holds extra NAME=value settings. */
    private ProcessBuilder pythonPb(String[] args, String[] env) {
        // Starts from the taskset/nice prefix, so Python runs pinned and niced like the compiles.
        List<String> cmd = new ArrayList<>(prefix);
        cmd.add(new File(nativeDir, "libpyrun.so").getPath());
        // -u keeps output unbuffered so progress lines arrive as printed; -B stops Python writing
        // bytecode files into the kit.
        cmd.add("-u");
        cmd.add("-B");
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        Map<String, String> e = pb.environment();
        e.put("PYTHONHOME", new File(kit, "py").getPath());
        e.put("PYTHONPATH", new File(kit, "lift/site").getPath());
        e.put("PCRECOMP", new File(kit, "lift/pcrecomp").getPath());
        e.put("LIBCAPSTONE_PATH", nativeDir);
        e.put("LD_LIBRARY_PATH", nativeDir);
        // HOME points at the work dir, so any per-user files the tools write stay with this
        // edition.
        e.put("HOME", work.getPath());
        e.put("TMPDIR", ctx.getCacheDir().getPath());
        if (env != null) {
            for (String s : env) {
                int eq = s.indexOf('=');
                // Splits at the first '=', so values may contain '='; every entry must contain
                // one.
                e.put(s.substring(0, eq), s.substring(eq + 1));
            }
        }
        return pb;
    }

    private ProcessBuilder clangPb(List<String> args, File source, File out) {
        List<String> cmd = new ArrayList<>(prefix);
        // One binary holds the LLVM tools; the word after it picks clang, followed by the kit's
        // flags and -c source -o out.
        cmd.add(new File(nativeDir, "libllvm.so").getPath());
        cmd.add("clang");
        cmd.addAll(args);
        cmd.add("-c");
        cmd.add(source.getPath());
        cmd.add("-o");
        cmd.add(out.getPath());
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("LD_LIBRARY_PATH", nativeDir);
        return pb;
    }

    /** Keeps the work off the fastest and the slowest cores when taskset is there, runs it niced,
     * and finds the CPU temperature sensors. */
    private void setupCooling() {
        // Cleared first, so calling this again does not stack a second prefix.
        prefix.clear();
        int cpus = Runtime.getRuntime().availableProcessors();
        long[] freq = new long[cpus];
        long max = 0L;
        for (int i = 0; i < cpus; i++) {
            try {
                // A missing or unreadable file reads as empty, fails to parse and counts as 0.
                freq[i] = Long.parseLong(readText(new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq")));
            } catch (NumberFormatException e) {
                freq[i] = 0L;
            }
            max = Math.max(max, freq[i]);
        }
        long min = Long.MAX_VALUE;
        int fastest = 0;
        for (int i = 0; i < cpus; i++) {
            // fastest counts how many cores share the top frequency.
            if (freq[i] == max) fastest++;
            if (freq[i] > 0L) min = Math.min(min, freq[i]);
        }
        /* the cores that are neither a lone fastest one nor the slowest */
        long mask = 0L;
        for (int i = 0; i < cpus; i++)
            if (freq[i] > 0L && (freq[i] != max || fastest != 1) && freq[i] != min) mask |= 1L << i;
        // E.g. cores 0-3 at 1.8 GHz, 4-6 at 2.4 and 7 at 3.0 give 0x70, three cores; the fallback
        // drops only core 7, giving 0x7f.
        if (Long.bitCount(mask) < 4) {
            mask = 0L;
            for (int i = 0; i < cpus; i++)
                if (freq[i] != max || fastest != 1) mask |= 1L << i;
        }
        coreCount = cpus;
        // taskset is used only when the mask keeps at least two cores and leaves out at least one;
        // coreCount then follows the mask.
        if (max > 0L && Long.bitCount(mask) >= 2 && Long.bitCount(mask) < cpus
                && new File("/system/bin/taskset").exists()) {
            prefix.add("/system/bin/taskset");
            // taskset takes the mask in hex, e.g. 7f.
            prefix.add(Long.toHexString(mask));
            coreCount = Long.bitCount(mask);
        }
        if (new File("/system/bin/nice").exists()) {
            prefix.add("/system/bin/nice");
            prefix.add("-n");
            // Niceness 10 lowers the tools' priority against the rest of the system.
            prefix.add("10");
        }
        cpuZones = new ArrayList<>();
        // Only zones whose type starts with cpu and whose temp reads something; each is read again
        // on every check.
        File[] zones = new File("/sys/class/thermal").listFiles((d, n) -> n.startsWith("thermal_zone"));
        if (zones != null) {
            for (File z : zones)
                if (readText(new File(z, "type")).startsWith("cpu") && !readText(new File(z, "temp")).isEmpty())
                    cpuZones.add(new File(z, "temp"));
        }
        lw.println("cooling: " + (prefix.isEmpty() ? "none" : String.join(" ", prefix)) + ", "
                + cpuZones.size() + " CPU sensors");
    }

    /** The average CPU temperature in C, NaN when no sensor reads. */
    private float cpuTemp() {
        int n = 0;
        float sum = 0.0F;
        for (File z : cpuZones) {
            try {
                // Sensors report millidegrees, so 45000 becomes 45.0.
                float t = Long.parseLong(readText(z)) / 1000.0F;
                // Readings outside 0 to 150 are left out of the average.
                if (t > 0.0F && t < 150.0F) { sum += t; n++; }
            } catch (NumberFormatException e) { }
        }
        return n > 0 ? sum / n : Float.NaN;
    }

    /** Runs the lift shards and compiles the C they write as it comes, as many at once as the
     * memory and the temperature allow. */
    private void liftAndCompile(File exe) throws Exception {
        // Must come before jobs() below, which reads coreCount.
        setupCooling();
        boolean lifted = new File(work, "lifted").isFile();
        // Resumes only when the lift is unfinished and its checkpoints match CHUNK and one shard
        // count.
        boolean resume = !lifted && resumable();
        if (!lifted && !resume) {
            // A fresh lift: stale output goes and keyed objects move to obj.old for reuse.
            deleteTree(gen);
            keepObjects();
        }
        reused = 0L;
        findKnown();
        // jobs() is read after setupCooling, so the shard count respects the taskset mask.
        this.shards = resume ? shardsOf(gen) : known.isEmpty() ? 1 : Math.min(4, jobs());
        lw.println(lifted ? "lift done before: compiling what is left"
                : resume ? "lift: going on where it stopped" : "lift: from the start");
        gen.mkdirs();
        obj.mkdirs();
        List<String> args = new ArrayList<>();
        for (String a : readText(new File(kit, "compile.args")).split("\n"))
            if (!a.isEmpty()) args.add(a.replace("@KIT@", kit.getPath()).replace("@GEN@", gen.getPath()));
        List<String> manifests = new ArrayList<>();
        File[] m = new File(kit, "lift/config/ffnx_manifests").listFiles();
        if (m != null) {
            // Sorted so the --manifests list is in the same order every run.
            Arrays.sort(m);
            for (File f : m) if (f.getName().endsWith(".json")) manifests.add(f.getPath());
        }
        String catalog = new File(kit, "lift/config/catalog.json.gz").getPath();
        String runLift = new File(kit, "lift/tools/run_lift.py").getPath();
        // The ceiling for the whole pipeline; allowed moves beneath it with temperature.
        int jobs = jobs();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        lw.println("pipeline: " + shards + " lift process, up to " + jobs + " at once" + (quiet ? " (quiet)" : ""));
        List<Job> lifts = new ArrayList<>();
        List<Job> live = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> retried = new HashSet<>();
        List<File> todo = new ArrayList<>();
        // Each shard's fraction lifted, written by its output callback on the job thread and read
        // by this loop.
        float[] shardDone = new float[shards];
        long t0 = System.currentTimeMillis();
        if (!lifted) {
            set("Translating the game's code", 4);
            for (int i = 0; i < shards; i++) {
                final int shard = i;
                // Every shard gets its share as --shard i/shards, e.g. 1/4, and the CHUNK size
                // that resumable() later checks.
                lifts.add(new Job("lift " + i, 0L, pythonPb(new String[]{runLift, "lift", exe.getPath(), catalog,
                        gen.getPath(), "--shard", i + "/" + shards, "--chunk-bytes", String.valueOf(CHUNK), "--resume",
                        "--manifests", String.join(",", manifests)}, null), line -> {
                    Matcher mt = LIFTED.matcher(line);
                    if (mt.find())
                        shardDone[shard] = (float) Integer.parseInt(mt.group(1)) / Integer.parseInt(mt.group(2));
                }));
            }
            // A separate tool writes recomp_retn.c, given its inputs and output through
            // environment variables.
            lifts.add(new Job("retn", 0L, pythonPb(new String[]{new File(kit, "lift/tools/gen_retn_table.py").getPath()},
                    new String[]{"FF7_CATALOG=" + catalog, "FF7_EXE=" + exe.getPath(),
                            "FF7_RETN_OUT=" + new File(gen, "recomp_retn.c").getPath()}), null));
            // They join live, so they take slots from the compiles until they end.
            for (Job j : lifts) live.add(j.start());
        }
        float temp = Float.NaN;
        // Starts at the ceiling and moves one step at a time, never below 2 by cooling nor above
        // jobs.
        int allowed = jobs;
        Job extents = null;
        long doneBytes = 0L, totalBytes = 0L, lastCheck = 0L, lastChange = 0L, lastLog = 0L;
        try {
            while (true) {
                checkPause();
                for (Iterator<Job> it = live.iterator(); it.hasNext(); ) {
                    Job j = it.next();
                    if (!j.done) continue;
                    it.remove();
                    /* a compile that fails is tried once more before the build gives up */
                    if (j.rc != 0 && j.name.startsWith("cc ") && pendingRename.containsKey(j) && retried.add(j.name)) {
                        pendingRename.remove(j);
                        todo.add(new File(gen, j.name.substring(3)));
                        continue;
                    }
                    // A failing lift, retn or extents tool, or a second compile failure, ends the
                    // build with the last line of its output.
                    if (j.rc != 0) {
                        String tail = j.tail;
                        int nl = tail.lastIndexOf('\n');
                        throw new IOException(j.name + " failed (" + j.rc + "): " + (nl >= 0 ? tail.substring(nl + 1) : tail));
                    }
                    // A compiled source's size advances the compile share of the bar.
                    if (j.name.startsWith("cc ")) doneBytes += j.bytes;
                }
                boolean liftsDone = true;
                for (Job j : lifts) liftsDone &= j.done;
                // After all lift shards and retn end, the extents tool runs once over gen.
                if (liftsDone && !lifted && extents == null) {
                    extents = new Job("extents", 0L, pythonPb(new String[]{
                            new File(kit, "lift/tools/gen_extents.py").getPath(), gen.getPath()}, null), null);
                    live.add(extents.start());
                }
                if (extents != null && extents.done && !lifted) {
                    // All three generated files must exist before lifted is written, the marker
                    // run and resumable rely on.
                    if (!new File(gen, "recomp_dispatch.c").isFile() || !new File(gen, "recomp_retn.c").isFile()
                            || !new File(gen, "recomp_extents.c").isFile())
                        throw new IOException("the translation wrote no code (see build.log)");
                    writeText(new File(work, "lifted"), "1");
                    lifted = true;
                }
                // No C file is picked up until recomp_funcs.h exists.
                if (new File(gen, "recomp_funcs.h").isFile()) {
                    File[] cs = gen.listFiles((d, n) -> n.startsWith("recomp_") && n.endsWith(".c"));
                    if (cs != null) {
                        for (File c : cs) {
                            // gen is listed again on every pass; seen counts each file once.
                            if (!seen.add(c.getName())) continue;
                            totalBytes += c.length();
                            File o = new File(obj, c.getName().replace(".c", ".o"));
                            // An object newer than its source counts as done, e.g. one compiled
                            // before an interruption.
                            if (o.isFile() && o.lastModified() >= c.lastModified()) doneBytes += c.length();
                            else if (reuse(c, o)) { doneBytes += c.length(); reused += c.length(); }
                            else todo.add(c);
                        }
                    }
                    /* the biggest first, so the longest compiles do not come last */
                    todo.sort((a, b) -> Long.compare(b.length(), a.length()));
                }
                long now = System.currentTimeMillis();
                // Temperature is read every 2 s; when hot, allowed drops by one at most every 6 s,
                // and when cool it rises by one at most every 10 s.
                if (now - lastCheck >= 2000L) {
                    float cpu = cpuTemp();
                    boolean hot, cool;
                    if (!Float.isNaN(cpu)) {
                        hot = cpu >= (quiet ? 74.0F : HOT);
                        cool = cpu <= (quiet ? 68.0F : COOL);
                        temp = cpu;
                    } else if (Build.VERSION.SDK_INT >= 30) {
                        // Without readable sensors, API 30 and up gives the thermal headroom
                        // forecast 10 s ahead, where 1.0 marks throttling, so 0.85 counts as hot.
                        temp = pm.getThermalHeadroom(10);
                        if (!Float.isNaN(temp)) { hot = temp >= 0.85F; cool = temp < 0.7F; }
                        else { hot = false; cool = true; }
                    } else {
                        hot = false;
                        cool = true;
                    }
                    if (hot && allowed > 2 && now - lastChange >= 6000L) { allowed--; lastChange = now; }
                    else if (cool && allowed < jobs && now - lastChange >= 10000L) { allowed++; lastChange = now; }
                    if (now - lastLog >= 10000L) {
                        lw.println(String.format(Locale.ROOT, "t+%ds %.1f %s, %d at once", (now - t0) / 1000L, temp,
                                Float.isNaN(cpu) ? "headroom" : "C", allowed));
                        lastLog = now;
                    }
                    lastCheck = now;
                }
                // Free slots are filled with the largest sources waiting; each compile writes a
                // .o.tmp first.
                while (live.size() < allowed && !todo.isEmpty()) {
                    File c = todo.remove(0);
                    File o = new File(obj, c.getName().replace(".c", ".o"));
                    File tmp = new File(o.getPath() + ".tmp");
                    Job j = new Job("cc " + c.getName(), c.length(), clangPb(args, c, tmp), null);
                    live.add(j.start());
                    pendingRename.put(j, new File[]{tmp, o});
                }
                // Renames run on this thread, so a finished object only appears once its job has
                // exited with 0.
                for (Iterator<Map.Entry<Job, File[]>> it = pendingRename.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Job, File[]> e = it.next();
                    if (e.getKey().done && e.getKey().rc == 0) {
                        File o = e.getValue()[1];
                        if (!e.getValue()[0].renameTo(o)) throw new IOException("cannot write " + o);
                        // The key is computed from the C now: its sha1 past the first line plus
                        // the compile version.
                        writeText(keyFile(o), objectKey(new File(gen, o.getName().replace(".o", ".c"))));
                        it.remove();
                    }
                }
                float lift = 0.0F;
                // The average of the shards, e.g. two shards at 0.5 and 1.0 give 0.75.
                for (float d : shardDone) lift += d / shards;
                if (lifted) lift = 1.0F;
                // While lifting, the total is at least EXPECTED_C, so the bar does not run ahead
                // while C files are still appearing.
                long total = lifted ? Math.max(totalBytes, 1L) : Math.max(EXPECTED_C, totalBytes);
                float compiled = Math.min(1.0F, (float) doneBytes / total);
                set((lifted ? "Compiling for this device" : "Translating and compiling")
                                + (jobs == 1 ? " (slow: this device is low on memory, it can take many hours)" : ""),
                        (int) ((lift * 0.15F + compiled * 0.85F) * 92.0F) + 4);
                // Leaves only when lifted is set and nothing is queued, running or awaiting its
                // rename.
                if (lifted && todo.isEmpty() && live.isEmpty() && pendingRename.isEmpty()) break;
                Thread.sleep(250L);
            }
        } finally {
            // On every exit, pause and failure included, running tools are killed and each thread
            // gets up to 5 s to end.
            for (Job j : live) j.kill();
            for (Job j : live) {
                try {
                    j.thread.join(5000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Subtraction binds before the shift, so the compiled share is (doneBytes - reused) in MB.
        lw.println("compiled " + (doneBytes - reused >> 20) + " MB of C (" + (reused >> 20)
                + " MB more taken from earlier builds) in " + (System.currentTimeMillis() - t0) / 1000L + " s");
    }

    private static File keyFile(File f) {
        // E.g. recomp_3.o.key beside recomp_3.o.
        return new File(f.getPath() + ".key");
    }

    private String compileVersion() {
        // Part of every object key, so objects built under another compile version are never
        // reused.
        try (InputStream in = ctx.getAssets().open("kit.compileversion")) {
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return kitVersion();
        }
    }

    /** The key an object is kept under: the sha1 of its C past the first line, and the compile version. */
    private String objectKey(File source) throws IOException {
        // Skips the source's first line, so a change to that line alone does not change the key.
        try (InputStream in = new BufferedInputStream(new FileInputStream(source), 65536)) {
            int c;
            do {
                c = in.read();
            } while (c >= 0 && c != '\n');
            // Gives 40 hex digits, a space, then the compile version.
            return sha1(in) + " " + compileVersion();
        }
    }

    /** Whether every object in obj was compiled under this compile version, by its key. */
    private boolean compiledBy(String version) {
        File[] keys = obj.listFiles((d, n) -> n.endsWith(".o.key"));
        if (keys != null) for (File k : keys) if (!readText(k).endsWith(" " + version)) return false;
        return true;
    }

    private File oldObj() {
        return new File(work, "obj.old");
    }

    /** Moves the keyed objects aside under the sha1 of their key, for a later build to reuse. */
    private void keepObjects() throws IOException {
        File keep = oldObj();
        File[] os = obj.listFiles((d, n) -> n.endsWith(".o"));
        if (os != null) {
            for (File o : os) {
                String key = readText(keyFile(o));
                // Objects without a key cannot be matched and are deleted with obj below.
                if (key.isEmpty()) continue;
                keep.mkdirs();
                // Named by the sha1 of the key text, so objects with equal keys collapse into one
                // file.
                File to = new File(keep, sha1(new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8))) + ".o");
                if (o.renameTo(to)) writeText(keyFile(to), key);
            }
        }
        // Whatever was not moved goes with obj.
        deleteTree(obj);
    }

    /** The objects of the other edition and the ones kept aside, by key. */
    private void findKnown() {
        known = new HashMap<>();
        // The other edition's live obj dir is read in place; reuse copies from it and never moves
        // it.
        File[] dirs = {new File(ctx.getFilesDir(), "build-" + GameInstall.other(edition) + "/obj"), oldObj()};
        for (File dir : dirs) {
            File[] os = dir.listFiles((d, n) -> n.endsWith(".o"));
            if (os == null) continue;
            for (File o : os) {
                String key = readText(keyFile(o));
                // Later dirs win for equal keys, so obj.old replaces the other edition's entry.
                if (!key.isEmpty()) known.put(key, o);
            }
        }
    }

    /** Copies a known object with the same key in place of compiling the source. */
    private boolean reuse(File source, File out) throws IOException {
        // known is null only when reuse runs before findKnown.
        if (known == null) findKnown();
        // With nothing to match, the source is not even hashed.
        if (known.isEmpty()) return false;
        String key = objectKey(source);
        File from = known.get(key);
        // The file may have been deleted since findKnown listed it.
        if (from == null || !from.isFile()) return false;
        // Copied through a temp file, so a cut copy never leaves a .o the timestamp check would
        // accept as done.
        File tmp = new File(out.getPath() + ".tmp");
        try (InputStream in = new FileInputStream(from); OutputStream o = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        }
        if (!tmp.renameTo(out)) throw new IOException("cannot write " + out);
        // The copy gets its key too, so it can be kept aside or shared again later.
        writeText(keyFile(out), key);
        return true;
    }

    /** Runs a tool to its end, its output into the log, and fails with its last line. */
    private void run(ProcessBuilder pb, Lines lines) throws IOException, InterruptedException {
        // stderr merged into stdout, so one reader sees everything and no pipe fills up unread.
        pb.redirectErrorStream(true);
        lw.println("$ " + String.join(" ", pb.command()));
        Process p = pb.start();
        StringBuilder tail = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String s; (s = r.readLine()) != null; ) {
                lw.println(s);
                if (lines != null) lines.line(s);
                tail.append(s).append('\n');
                // Keeps roughly the last 2000 to 4000 characters, enough for the error's last
                // line.
                if (tail.length() > 4000) tail.delete(0, tail.length() - 2000);
            }
        }
        int rc = p.waitFor();
        if (rc != 0) {
            String t = tail.toString().trim();
            int nl = t.lastIndexOf('\n', t.length() - 1);
            // Names the tool by its library file, e.g. a path ending in /libllvm.so becomes llvm.
            throw new IOException(pb.command().get(0).replaceAll(".*/lib(\\w+)\\.so", "$1") + " failed (" + rc + "): "
                    + (nl >= 0 ? t.substring(nl + 1) : t));
        }
    }

    /** How many tools may run at once, by cores and by memory. */
    private int jobs() {
        int cores = Runtime.getRuntime().availableProcessors();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        /* one per 1.5 GiB of what is free past the first GiB */
        int byMem = (int) Math.max(2,
                (mi.availMem - 1_073_741_824L) / (1_610_612_736L));
        /* below 2.6 GB of memory in all, one at a time */
        if (mi.totalMem < 2_726_297_600L) return 1;
        // Quiet mode uses 2 regardless of cores and free memory.
        if (quiet) return 2;
        // Without a taskset mask two cores stay free; the count is capped at 6 and by memory,
        // never below 2. E.g. 8 cores unmasked and byMem 4 give min(6, 6), then 4.
        return Math.max(2, Math.min(Math.min(coreCount < cores ? coreCount : cores - 2, 6), byMem));
    }

    /** The compiled objects in name order, so the link is the same one run after run. */
    private List<File> objects() {
        List<File> list = new ArrayList<>();
        File[] f = obj.listFiles((d, n) -> n.endsWith(".o"));
        // File sorting orders by path, so equal inputs give an identical link line.
        if (f != null) { Arrays.sort(f); list.addAll(Arrays.asList(f)); }
        return list;
    }

    /** Links the objects with the kit's link.args into this edition's library and stamps it. */
    private void link(String stamp) throws IOException, InterruptedException {
        set("Linking", 96);
        // Linked inside work first and moved into place only after ld.lld succeeds.
        File out = new File(work, "libff8.so");
        StringBuilder rsp = new StringBuilder();
        for (String a : readText(new File(kit, "link.args")).split("\n")) {
            if (a.isEmpty()) continue;
            // @GUEST@ expands into every compiled object, one per line.
            if (a.equals("@GUEST@")) for (File f : objects()) rsp.append(quote(f.getPath())).append('\n');
            else rsp.append(quote(a.replace("@KIT@", kit.getPath()).replace("@OUT@", out.getPath()))).append('\n');
        }
        // A response file keeps the many object paths off the command line.
        File lnk = new File(work, "link.rsp");
        writeText(lnk, rsp.toString());
        ProcessBuilder pb = new ProcessBuilder(new File(nativeDir, "libllvm.so").getPath(),
                "ld.lld", "--threads=1", "@" + lnk.getPath());
        pb.environment().put("LD_LIBRARY_PATH", nativeDir);
        run(pb, null);
        lib.getParentFile().mkdirs();
        // The stamp goes before the library is replaced, so a crash in between leaves built()
        // false, not a stale match.
        File s = stampFile(); s.delete();
        lib.delete();
        if (!out.renameTo(lib)) throw new IOException("cannot install libff8.so");
        // The installed library is made read-only.
        lib.setWritable(false);
        // Written last: the stamp is what makes built() true.
        writeText(s, stamp);
    }

    /** Quotes a response file argument when it holds anything but plain characters. */
    private static String quote(String arg) {
        // E.g. a path with a space becomes "a b", with backslashes and quotes escaped inside.
        if (arg.matches("[A-Za-z0-9_./=@,+:-]+")) return arg;
        return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String sha1(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) { return sha1(in); }
    }

    private static String sha1(InputStream in) throws IOException {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) d.update(buf, 0, n);
            StringBuilder s = new StringBuilder();
            // Lower-case hex, 40 characters.
            for (byte b : d.digest()) s.append(String.format("%02x", b));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // read returns -1 at the end, which stops the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String readText(File f) {
        try (InputStream in = new FileInputStream(f)) {
            // Trimmed, and empty on any read failure including a missing file; callers treat empty
            // as absent.
            return new String(readAll(in), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    static void writeText(File f, String s) throws IOException {
        // Overwrites the file in place, without a temp file.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void deleteTree(File f) {
        // Recurses through directories; a missing path does nothing.
        File[] c = f.listFiles();
        if (c != null) for (File x : c) deleteTree(x);
        f.delete();
    }

    /** A tool running on its own thread, with the end of its output kept. */
    private final class Job {
        /**
         * Set last on the job thread, after rc and tail; volatile makes both visible to whoever
         * sees done.
         */
        volatile boolean done;
        volatile Process proc;
        /**
         * -1 while running, -2 when the tool could not start or its output could not be read.
         */
        volatile int rc = -1;
        volatile String tail = "";
        /**
         * Captured when the job is made, so lw must already be set.
         */
        final PrintWriter log = GameBuild.this.lw;
        final String name;
        /**
         * The source size for compiles, 0 for the other tools.
         */
        final long bytes;
        final Thread thread;

        Job(String name, long bytes, ProcessBuilder pb, Lines lines) {
            this.name = name;
            this.bytes = bytes;
            pb.redirectErrorStream(true);
            thread = new Thread(() -> {
                StringBuilder out = new StringBuilder();
                try {
                    proc = pb.start();
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(),
                            StandardCharsets.UTF_8))) {
                        for (String s; (s = r.readLine()) != null; ) {
                            if (lines != null) lines.line(s);
                            out.append(s).append('\n');
                            // Keeps roughly the last 10000 to 20000 characters.
                            if (out.length() > 20000) out.delete(0, out.length() - 10000);
                        }
                    }
                    rc = proc.waitFor();
                } catch (Exception e) {
                    out.append(e).append('\n');
                    // -2 then counts as a failure in the pipeline loop.
                    rc = -2;
                }
                tail = out.toString().trim();
                PrintWriter log = this.log;
                if (log != null) {
                    // Locked on the writer, so lines from jobs ending together do not interleave.
                    synchronized (log) {
                        log.println("[" + name + "] exit " + rc);
                        /* a compile's output is only worth keeping when it failed */
                        if (rc != 0 || !name.startsWith("cc ")) log.println(tail);
                    }
                }
                done = true;
            }, name);
        }

        Job start() {
            thread.start();
            return this;
        }

        void kill() {
            Process p = this.proc;
            // Does nothing if the process has not started yet.
            if (p != null) p.destroyForcibly();
        }
    }

    /**
     * Called for each output line, on the job's own thread.
     */
    private interface Lines {
        void line(String line);
    }
}
