package com.dravavik;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Gathering what a report needs, and packing gathered things.
 *
 * <p>The report is ONE zip file: summary, logs, settings, the
 * history of how the app's processes ended, and - only when asked
 * for - the save files and the newest save state.
 */
final class Reports
{
    /** Size cap for a copied log; older bytes are left out. */
    private static final long MAX_LOG = 16L << 20;

    /** The issue form. */
    static final String ISSUES = "https://github.com/example-dev/ff8-recomp-android/issues/new";

    /** The java-crash record in the files root, written by CrashKeeper. */
    static final String JAVA_CRASH = "java-crash.txt";

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private Reports() {}

    /**
     * The current save files: the .ff7 files in game/save and the
     * .ff8 files in game/save/user_0, sorted by name.
     */
    static List<File> saves(Context c)
    {
        List<File> out = new ArrayList<>();
        // The extension check lowercases with Locale.ROOT, so matching does not depend on the
        // device language.
        File[] field = new File(Storage.root(c), "game/save").listFiles();
        // listFiles() returns null when the folder is missing or unreadable, which just leaves
        // this group out.
        if (field != null)
            for (File f : field)
                if (f.isFile()
                    && f.getName().toLowerCase(Locale.ROOT).endsWith(".ff7"))
                    out.add(f);
        File[] battle = new File(Storage.root(c), "game/save/user_0").listFiles();
        if (battle != null)
            for (File f : battle)
                if (f.isFile()
                    && f.getName().toLowerCase(Locale.ROOT).endsWith(".ff8"))
                    out.add(f);
        // Sorting by name alone interleaves both folders; List.sort is stable, so equal names keep
        // their listing order.
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /** The newest save state, or null when there is none. */
    static File latestState(Context c)
    {
        File[] all = new File(Storage.root(c), "savestates").listFiles();
        File newest = null;
        // Picks by modification time, not by name; on equal times the first one listed wins
        // because the comparison is strict.
        if (all != null)
            for (File f : all)
                if (f.isFile() && f.getName().endsWith(".ff7s")
                    && (newest == null
                        || f.lastModified() > newest.lastModified()))
                    newest = f;
        return newest;
    }

    /**
     * How the last game process ended, in a few words, or null
     * when there is no record of it or below Android 11.
     */
    static String lastGameExit(Context c)
    {
        // ApplicationExitInfo exists only from API 30; below that there is no history to read.
        if (Build.VERSION.SDK_INT < 30) return null;
        // The records come newest first, so the first whose process name ends in ":game" is the
        // latest game-process exit, giving for a native crash "crashed (native), " followed by
        // day, month and time.
        for (ApplicationExitInfo x : exits(c))
            if (x.getProcessName().endsWith(":game"))
                return reason(x) + ", "
                    + new SimpleDateFormat("d MMM HH:mm", Locale.US)
                        .format(new Date(x.getTimestamp()));
        return null;
    }

    /**
     * Everything in one zip, in the cache's reports directory.
     * Saves and the newest save state only when asked for.
     */
    static File build(Context c, boolean withSaves, boolean withState)
        throws IOException
    {
        File outDir = new File(c.getCacheDir(), "reports");
        // Every file left in the reports folder is deleted first, so at most one zip from this
        // method sits there at a time; mkdirs() covers the first run, when the folder does not
        // exist yet.
        File[] old = outDir.listFiles();
        if (old != null) for (File f : old) f.delete();
        outDir.mkdirs();

        // The stamp has minute resolution; a second build in the same minute reuses the name, and
        // the earlier file was already deleted above.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
            .format(new Date());
        File zip = new File(outDir, "DravaVik-report-" + stamp + ".zip");
        File r = Storage.root(c);
        // Closing the stream through try-with-resources finishes the zip's central directory; any
        // IOException from the steps inside propagates to the caller.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip)))
        {
            put(z, "report.txt", summary(c).getBytes(StandardCharsets.UTF_8));
            // Names are relative to the storage root; missing ones are skipped, and each copy
            // keeps only the last MAX_LOG bytes, 16 MiB.
            for (String name : new String[] { "ff8.log", "ff8.prev.log",
                "build.log", "boosters.txt", "env.txt", "quickboot.txt",
                "companion.txt", "display.txt",
                "mods/profile.xml", "game/FFNx.log", "game/APP.LOG",
                "game/FFNx.toml" })
            {
                File f = new File(r, name);
                if (!f.isFile()) continue;
                // Slashes become underscores so every log sits flat in logs/; for example,
                // mods/profile.xml is stored as logs/mods_profile.xml.
                putFile(z, "logs/" + name.replace('/', '_'), f, MAX_LOG);
            }
            // The crash record is in the internal files dir, not the storage root, the same place
            // keepJavaCrashes() points CrashKeeper at.
            File crash = new File(c.getFilesDir(), JAVA_CRASH);
            if (crash.isFile()) putFile(z, JAVA_CRASH, crash, MAX_LOG);
            // Only the newest native-crash trace and the newest ANR trace are added; lastTrace()
            // returns null below the API level each needs, and the entry is then absent.
            byte[] tomb = lastTrace(c, ApplicationExitInfo.REASON_CRASH_NATIVE);
            if (tomb != null) put(z, "tombstone.pb", tomb);
            byte[] anr = lastTrace(c, ApplicationExitInfo.REASON_ANR);
            if (anr != null) put(z, "anr.txt", anr);
            // Saves and the state are copied whole: Long.MAX_VALUE means putFile never truncates
            // them.
            if (withSaves)
                for (File f : saves(c))
                    putFile(z, "saves/" + f.getName(), f, Long.MAX_VALUE);
            File save = withState ? latestState(c) : null;
            if (save != null)
                putFile(z, "savestates/" + save.getName(), save, Long.MAX_VALUE);
        }
        return zip;
    }

    /**
     * Copy it to the user-visible downloads folder through
     * MediaStore.
     */
    static Uri toDownloads(Context c, File zip) throws IOException
    {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, zip.getName());
        v.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
        v.put(MediaStore.Downloads.RELATIVE_PATH,
            Environment.DIRECTORY_DOWNLOADS);
        // IS_PENDING 1 keeps the new Downloads entry hidden from other apps until its bytes are
        // written; MediaStore.Downloads needs Android 10 or later.
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        // insert() returns null when the provider cannot create the entry, and this is reported as
        // an IOException.
        Uri u = c.getContentResolver().insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (u == null) throw new IOException("Downloads is not available");

        // Both streams are closed before the entry is published below, so the file only becomes
        // visible once complete.
        try (OutputStream out = c.getContentResolver().openOutputStream(u);
             InputStream in = new FileInputStream(zip))
        {
            if (out == null)
                throw new IOException("Downloads is not available");
            copy(in, out, Long.MAX_VALUE);
        }
        // Clearing first means the update sends only IS_PENDING = 0, which makes the finished file
        // visible.
        v.clear();
        v.put(MediaStore.Downloads.IS_PENDING, 0);
        c.getContentResolver().update(u, v, null, null);
        return u;
    }

    /**
     * The issue form's URL with device, versions and an
     * instruction pre-filled; the zip itself has to be attached
     * by hand.
     */
    static Uri issueUrl(Context c)
    {
        // The body is Markdown with HTML comments as prompts the user overwrites; a URL cannot
        // carry the zip, so the text asks for it to be dragged in.
        String body = "**What happened**\n"
            + "<!-- What you did, what you expected, what you saw instead. -->\n\n\n"
            + "**Device**\n"
            + "- Device and chip: " + device() + "\n"
            + "- Android version: " + Build.VERSION.RELEASE + "\n"
            + "- DravaVik version: " + version(c) + "\n\n"
            + "**Report**\n"
            + "<!-- Drag the DravaVik-report zip from your Downloads folder here. -->\n\n";
        // appendQueryParameter() percent-encodes the body, so its newlines and symbols survive;
        // the labels parameter asks the form to preselect the bug label.
        return Uri.parse(ISSUES).buildUpon()
            .appendQueryParameter("labels", "bug")
            .appendQueryParameter("body", body)
            .build();
    }

    /**
     * The summary, also readable on the screen before anything
     * is written to disk.
     */
    static String summary(Context c)
    {
        // Reads only live system state, preferences and directory listings, so it can be shown on
        // screen without writing anything.
        StringBuilder o = new StringBuilder();
        o.append("DravaVik problem report, ")
            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                Locale.US).format(new Date())).append("\n\n");
        o.append("App: ").append(version(c))
            .append("\nDevice: ").append(device())
            .append(" (").append(Build.DEVICE).append(")")
            .append("\nAndroid: ").append(Build.VERSION.RELEASE)
            .append(" (API ").append(Build.VERSION.SDK_INT).append(")")
            .append("\nABIs: ").append(String.join(", ", Build.SUPPORTED_ABIS))
            .append("\nRAM: ");
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // totalMem and availMem are bytes shifted down by 20 to MiB, e.g. 8,053,063,680 >> 20 =
        // 7680; the memory classes are already in MB.
        o.append(mi.totalMem >> 20).append(" MB, ")
            .append(mi.availMem >> 20).append(" MB free")
            .append("; Java heap ").append(am.getMemoryClass())
            .append("/").append(am.getLargeMemoryClass()).append(" MB");
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        o.append("\nScreen: ").append(dm.widthPixels).append("x")
            .append(dm.heightPixels).append(", ")
            .append(dm.densityDpi).append(" dpi");
        // The refresh rate the screen is set to, and the ones it offers.
        Display d = ((DisplayManager) c.getSystemService(Context.DISPLAY_SERVICE))
            .getDisplay(Display.DEFAULT_DISPLAY);
        // getDisplay() may return null, and then the refresh details are left out.
        if (d != null)
        {
            // The active mode's rate comes first, rounded to whole hertz, so 59.94 shows as 60.
            o.append(", ").append(Math.round(d.getMode().getRefreshRate()))
                .append(" Hz now (offers");
            // Sorted set so rates that round alike are listed once.
            Set<Integer> rates = new TreeSet<>();
            for (Display.Mode m : d.getSupportedModes())
                rates.add(Math.round(m.getRefreshRate()));
            for (int r : rates) o.append(' ').append(r);
            o.append(")");
        }
        // A null PowerManager just leaves the power-saving line out.
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            o.append("\nPower saving: ")
                .append(pm.isPowerSaveMode() ? "on" : "off");

        File root = Storage.root(c);
        o.append("\nFiles: ").append(root.getAbsolutePath());
        // A custom folder is tagged with customProblem()'s text when that is non-null; otherwise
        // onSd() decides whether the root is marked as an SD card.
        if (Storage.place(c) == Storage.CUSTOM)
            o.append(" (custom folder")
                .append(Storage.customProblem(c) != null
                    ? ", unusable: " + Storage.customProblem(c) : "")
                .append(")");
        else if (Storage.onSd(c))
            o.append(" (SD card)");
        // getUsableSpace() is in bytes, shifted to MiB; it is 0 when the root does not exist.
        o.append(", ")
            .append(root.getUsableSpace() >> 20).append(" MB free");
        o.append("\nGame folder: ");
        // Only the count of top-level entries in game is shown; a null listing prints missing.
        File[] top = new File(root, "game").listFiles();
        o.append(top == null ? "missing" : top.length + " entries");
        o.append("\n");

        o.append("\nSettings:\n");
        SharedPreferences p = c.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // Copying getAll() into a TreeMap lists the settings in key order, so reports from
        // different runs line up.
        TreeMap<String, Object> all = new TreeMap<>(p.getAll());
        for (String k : all.keySet())
            // Only actual settings belong in a report.
            if (TestControl.isSetting(k))
                o.append("  ").append(k).append(" = ").append(all.get(k)).append("\n");

        o.append("\nHow this app's processes ended (newest first):\n");
        if (Build.VERSION.SDK_INT >= 30)
        {
            List<ApplicationExitInfo> exits = exits(c);
            // An empty list, whether from no records or from a failed query in exits(), prints
            // none recorded.
            if (exits.isEmpty()) o.append("  none recorded\n");
            SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
            for (ApplicationExitInfo x : exits)
            {
                o.append("  ").append(df.format(new Date(x.getTimestamp())))
                    .append("  ").append(x.getProcessName())
                    .append(": ").append(reason(x))
                    .append(", status ").append(x.getStatus());
                if (x.getDescription() != null)
                    o.append(" (").append(x.getDescription()).append(")");
                // getPss() is in kilobytes, so >> 10 gives MB; for example, 524288 becomes 512.
                o.append(", ").append(x.getPss() >> 10).append(" MB")
                    .append("\n");
            }
        }
        else
            o.append("  (Android 11 and later only)\n");
        return o.toString();
    }

    /**
     * Returns the version name with the long version code in brackets; any lookup failure gives
     * "?".
     */
    static String version(Context c)
    {
        try
        {
            PackageInfo p = c.getPackageManager()
                .getPackageInfo(c.getPackageName(), 0);
            return p.versionName + " (" + p.getLongVersionCode() + ")";
        }
        catch (Exception e) { return "?"; }
    }

    /**
     * Maker and model, then the chip: the SoC properties from
     * Android 12 on, the hardware name before.
     */
    static String device()
    {
        String s = Build.MANUFACTURER + " " + Build.MODEL;
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31; older devices fall back to
        // Build.HARDWARE.
        return Build.VERSION.SDK_INT >= 31
            ? s + ", " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
            : s + ", " + Build.HARDWARE;
    }

    /**
     * Asks for up to 12 records of this package across all its processes (pid 0) and turns any
     * exception into an empty list, so summary(), lastGameExit() and lastTrace() need no guard of
     * their own.
     */
    private static List<ApplicationExitInfo> exits(Context c)
    {
        if (Build.VERSION.SDK_INT < 30) return new ArrayList<>();
        ActivityManager am = (ActivityManager) c.getSystemService(
            Context.ACTIVITY_SERVICE);
        try
        {
            return am.getHistoricalProcessExitReasons(
                c.getPackageName(), 0, 12);
        }
        catch (Exception e) { return new ArrayList<>(); }
    }

    /**
     * Maps the platform reason code to short wording; for a signal exit the status holds the
     * signal number, and 9 gets its own wording, while unlisted codes show the raw number.
     */
    private static String reason(ApplicationExitInfo x)
    {
        switch (x.getReason())
        {
            case ApplicationExitInfo.REASON_CRASH:
                return "crashed (Java)";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "crashed (native)";
            case ApplicationExitInfo.REASON_ANR:
                return "stopped responding";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "closed by the user";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "force-stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "closed with another process";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "closed for using too much";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "closed for low memory";
            case ApplicationExitInfo.REASON_SIGNALED:
                return x.getStatus() == 9
                    ? "stopped from outside (signal 9)"
                    : "stopped by signal " + x.getStatus();
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "closed itself";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "closed for a permission change";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "failed to start";
            default:
                return "ended (reason " + x.getReason() + ")";
        }
    }


    /**
     * The newest exit-info trace of the given kind, or null.
     * Reading is bounded at 8 MB.
     */
    private static byte[] lastTrace(Context c, int kind)
    {
        // Native-crash traces are read here only from API 31 and ANR traces from API 30.
        if (Build.VERSION.SDK_INT < (kind == ApplicationExitInfo.REASON_ANR ? 30 : 31))
            return null;
        // Only the newest record of the requested kind is tried: a null stream or an IOException
        // returns null without looking at older records.
        for (ApplicationExitInfo x : exits(c))
        {
            if (x.getReason() != kind) continue;
            try (InputStream in = x.getTraceInputStream())
            {
                if (in == null) return null;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reading stops at end of stream or once 8 MiB (8L << 20) or more has been copied.
                copy(in, out, 8L << 20);
                // Kept as raw bytes: a tombstone may be a protobuf.
                return out.toByteArray();
            }
            catch (IOException e) { return null; }
        }
        return null;
    }

    /**
     * Remember an uncaught Java crash across the death of the
     * process, in the files root.
     */
    static void keepJavaCrashes(Context c)
    {
        // The application context is used so the path does not depend on which component calls
        // this.
        final File crash = new File(
            c.getApplicationContext().getFilesDir(), JAVA_CRASH);
        Thread.UncaughtExceptionHandler prev =
            Thread.getDefaultUncaughtExceptionHandler();
        // Returning here keeps a second install from wrapping the first, which would write the
        // crash file twice per crash.
        if (prev instanceof CrashKeeper) return;
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashKeeper(crash, prev));
    }

    /** What the handler writes - its own class, so the
        double-install guard can recognise it. */
    private static final class CrashKeeper
        implements Thread.UncaughtExceptionHandler
    {
        private final File out;
        /**
         * The handler that was default before, possibly null; it still runs after the record is
         * written, so the platform's usual crash handling goes on.
         */
        private final Thread.UncaughtExceptionHandler next;

        CrashKeeper(File out, Thread.UncaughtExceptionHandler next)
        {
            this.out = out;
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e)
        {
            // Everything here is best effort: the process is
            // dying, an exception escaping THIS handler is
            // just a thread death at the end of a death.
            try (PrintWriter w = new PrintWriter(
                new FileOutputStream(out)))
            {
                // FileOutputStream without append overwrites the file, so only the latest crash
                // survives; its first line holds the time, process name and thread name.
                w.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                    Locale.US).format(new Date()) + "  "
                    + Application.getProcessName() + ", thread "
                    + t.getName());
                e.printStackTrace(w);
            }
            catch (Throwable ignored) {}
            // Runs even when writing failed, so the crash still reaches the earlier handler.
            if (next != null) next.uncaughtException(t, e);
        }
    }

    /**
     * Writes a whole in-memory array as one entry; no entry time is set here.
     */
    private static void put(ZipOutputStream z, String name, byte[] data)
        throws IOException
    {
        z.putNextEntry(new ZipEntry(name));
        z.write(data);
        z.closeEntry();
    }

    /** Copies a file into the zip, keeping only its last max bytes. */
    private static void putFile(ZipOutputStream z, String name, File f, long max)
        throws IOException
    {
        // The entry keeps the file's modification time, so the zip shows when each log was last
        // written.
        ZipEntry e = new ZipEntry(name);
        e.setTime(f.lastModified());
        z.putNextEntry(e);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"))
        {
            long len = in.length();
            boolean truncated = len > max;
            // With max = 16 MiB and a 20 MiB log it seeks 4 MiB in, writes a marker naming the
            // 4,194,304 bytes left out, then copies the remaining tail.
            if (truncated)
            {
                in.seek(len - max);
                z.write(("[... the first " + (len - max) + " bytes left out ...]\n")
                    .getBytes(StandardCharsets.UTF_8));
            }
            // Raw bytes, so a log ending mid-codepoint is copied whole.
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) z.write(b, 0, n);
        }
        z.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out, long max)
        throws IOException
    {
        byte[] b = new byte[65536];
        int n;
        long left = max;
        while (left > 0 && (n = in.read(b)) > 0)
        {
            out.write(b, 0, n);
            left -= n;
        }
    }
}
