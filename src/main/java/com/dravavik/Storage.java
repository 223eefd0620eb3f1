package com.dravavik;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Where DravaVik keeps its files: the app's folder on internal storage, the app's folder on an SD card,
 * or a folder the user picked (which needs "All files access"). Moving between them copies everything
 * over and then removes the old copy.
 */
final class Storage {
    static final int INTERNAL = 0, SD = 1, CUSTOM = 2;

    private Storage() {
        // static only
    }

    private static final String PREFS = "launcher", KEY_SD = "storage_sd", KEY_CUSTOM = "storage_custom";

    static File sdRoot(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) { // index 0 is the primary storage
            File d = dirs[i];
            if (d != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(d))) {
                return d;
            }
        }
        return null;
    }

    static File internalRoot(Context context) {
        return context.getExternalFilesDir(null);
    }

    static File customRoot(Context context) {
        String path = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CUSTOM, "");
        return path == null || path.isEmpty() ? null : new File(path);
    }

    static boolean onSd(Context context) {
        return customRoot(context) == null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SD, false);
    }

    static int place(Context context) {
        return customRoot(context) != null ? CUSTOM : onSd(context) ? SD : INTERNAL;
    }

    /** Whether the files were moved to an SD card that is not there now. */
    static boolean sdMissing(Context context) {
        return onSd(context) && sdRoot(context) == null;
    }

    /** Whether the app may use folders outside its own: "All files access" on Android 11 and later, the
     * write permission before. */
    static boolean allFilesAccess(Context context) {
        return Build.VERSION.SDK_INT >= 30 ? Environment.isExternalStorageManager()
                : context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /** Why the picked folder cannot be used right now; null when it can, or when no folder was picked. */
    static String customProblem(Context context) {
        File root = customRoot(context);
        if (root == null) {
            return null;
        }
        if (!allFilesAccess(context)) {
            return "DravaVik no longer has \"All files access\", which it needs for " + root.getAbsolutePath();
        }
        if (!root.isDirectory()) {
            return root.getAbsolutePath() + " is not there (is the SD card it is on inserted?)";
        }
        return null;
    }

    /** The folder in use: the picked one if it is usable, else the SD card if chosen and inserted, else
     * internal storage. */
    static File root(Context context) {
        File custom = customRoot(context);
        if (custom != null && customProblem(context) == null) {
            return custom;
        }
        if (custom == null && onSd(context)) {
            File sd = sdRoot(context);
            if (sd != null) {
                return sd;
            }
        }
        return internalRoot(context);
    }

    /** The path behind a tree picked through the system picker; null when it is not on one of this
     * device's volumes. */
    static File treeToPath(Uri tree) {
        File path = null;
        if (tree != null && "com.android.externalstorage.documents".equals(tree.getAuthority())) {
            String id = DocumentsContract.getTreeDocumentId(tree);
            int colon = id.indexOf(':');
            if (colon < 0) {
                return null;
            }
            String volume = id.substring(0, colon);
            String inside = id.substring(colon + 1);
            path = volume.equalsIgnoreCase("primary") ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
            if (!inside.isEmpty()) {
                path = new File(path, inside);
            }
        }
        return path;
    }

    /** Whether the first folder is the second one or inside it. */
    static boolean within(File path, File other) {
        String p = path.getAbsolutePath(), o = other.getAbsolutePath();
        return p.equals(o) || p.startsWith(o.endsWith("/") ? o : o + "/");
    }

    /** Whether the folder already holds a game, mods or savestates folder. */
    static boolean looksLikeOurs(File dir) {
        for (String ours : new String[] {"game", "mods", "savestates"}) {
            if (new File(dir, ours).isDirectory()) {
                return true;
                }
            }
        return false;
    }

    /** Whether the folder holds nothing but hidden files. */
    static boolean emptyEnough(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.getName().startsWith(".")) {
                    return false;
                    }
                }
            }
        return true;
    }

    /** Why a folder cannot be picked (null when it can): none given, inside the app's own folders, inside
     * or around the folder in use, or the top of a volume. */
    static String customRefusal(Context context, File path) {
        if (path == null) {
            return "Pick a folder on the device's storage or the SD card.";
        }
        File own = root(context);
        File internalVolume = internalRoot(context).getParentFile();
        File sdVolume = sdRoot(context);
        if (within(path, internalVolume) || sdVolume != null && within(path, sdVolume.getParentFile())) {
            return "That is the app's own folder: choose Internal storage or SD card instead.";
        }
        if (within(path, own) || within(own, path)) {
            return "Pick a folder outside " + own.getAbsolutePath() + ".";
        }
        String p = path.getAbsolutePath();
        if (p.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) || p.matches("/storage/[^/]+/?")) {
            return "Pick or create a folder for DravaVik, not the top of the storage.";
        }
        return null;
    }

    /** Switches to a picked folder without moving any files. */
    static void useCustom(Context context, File path) throws IOException {
        String refusal = customRefusal(context, path);
        if (refusal != null) {
            throw new IOException(refusal);
        }
        if (!path.isDirectory() || !path.canWrite()) {
            throw new IOException("cannot write to " + path);
        }
        noMedia(path);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SD, false)
                .putString(KEY_CUSTOM, path.getAbsolutePath()).commit();
    }

    private static void noMedia(File dir) {
        try {
            new File(dir, ".nomedia").createNewFile();
        } catch (IOException ignored) {
            // best effort
        }
    }

    /** Receives progress text during a move. */
    interface Progress {
        void update(String text);
    }

    static void move(Context context, boolean toSd, Progress progress) throws IOException {
        move(context, toSd ? SD : INTERNAL, null, progress);
    }

    /** Copies everything to the new place, switches to it and then removes the old copy. When copying
     * fails, what was already copied is removed again and the old place stays in use. */
    static void move(Context context, int place, File custom, Progress progress) throws IOException {
        File from = root(context);
        File to = place == CUSTOM ? custom : place == SD ? sdRoot(context) : internalRoot(context);
        if (to == null) {
            throw new IOException(place == SD ? "no SD card is inserted" : "no folder was picked");
        }
        if (place == CUSTOM) {
            String refusal = customRefusal(context, to);
            if (refusal != null) {
                throw new IOException(refusal);
            }
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            if (!emptyEnough(to)) {
                throw new IOException(to + " is not empty: pick an empty folder, or create a new one");
            }
        }
        if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
            remember(context, place, to);
            return;
        }
        long needed = size(from);
        if (to.getUsableSpace() < needed + 64 * 1024 * 1024L) { // the files plus 64 MB to spare
            throw new IOException("not enough free space: your files take " + ModDownloader.human(needed) + ", "
                    + ModDownloader.human(to.getUsableSpace()) + " free there");
        }
        long[] copied = {0, 0}; // bytes copied, bytes at the last progress update
        try {
            copyTree(from, to, needed, copied, progress);
        } catch (IOException failed) {
            // remove what was already copied
            File[] leftovers = from.listFiles();
            if (leftovers != null) {
                for (File child : leftovers) {
                    ModDownloader.deleteTree(new File(to, child.getName()));
                }
            }
            throw failed;
        }
        if (place == CUSTOM) { // keep the files out of the gallery
            noMedia(to);
        }
        remember(context, place, to);
        progress.update("Removing the old copy");
        File[] old = from.listFiles();
        if (old != null) {
            for (File child : old) {
                ModDownloader.deleteTree(child);
            }
        }
    }

    private static void remember(Context context, int place, File custom) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SD, place == SD)
                .putString(KEY_CUSTOM, place == CUSTOM ? custom.getAbsolutePath() : "")
                .commit();
    }

    static long size(File root) {
        if (root.isFile()) {
            return root.length();
        }
        long total = 0;
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    private static void copyTree(File from, File to, long needed, long[] copied, Progress progress) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(to, child.getName()), needed, copied, progress);
                }
            }
            return;
        }
        byte[] buffer = new byte[1 << 20];
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                copied[0] += read;
                if (copied[0] - copied[1] >= 64 * 1024 * 1024L) { // about every 64 megabytes
                    copied[1] = copied[0];
                    progress.update(String.format(Locale.US, "Moving your files: %s of %s", ModDownloader.human(copied[0]), ModDownloader.human(needed)));
                }
            }
        }
        if (to.length() != from.length()) {
            throw new IOException("copy of " + from.getName() + " is incomplete");
        }
        to.setLastModified(from.lastModified());
    }
}
