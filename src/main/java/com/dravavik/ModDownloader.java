package com.dravavik;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Downloads a catalog's mods and installs them into mods/: an .iro archive as it is, a zip or 7z
 * unpacked into the mod's folder. Downloads go into a partial file beside the queue, which a later
 * run resumes where it stopped.
 */
final class ModDownloader {

    /** Progress of one install: the phase, and the bytes got of the total (0 when unknown). */
    interface Progress { void update(String phase, long got, long total); }

    /** How an install ended: the file or folder under mods/, or why it did not. */
    static class Result {
        String error, file;
    }

    /** Where the partial downloads, unpack folders and install markers are, with the queue. */
    final File dir;
    private final File mods;
    private volatile boolean pause, cancel;

    ModDownloader(File root) {
        this.mods = new File(root, "mods");
        this.dir = new File(root, "downloads");
        dir.mkdirs();
    }

    /** Asks the running download to stop; it can resume from its partial file. */
    void requestPause() { pause = true; }

    /** Asks the running download to stop and drop what it got. */
    void requestCancel() { cancel = true; }

    File installingMarker(String modId) { return new File(dir, safe(modId) + ".installing"); }

    private File part(String modId) { return new File(dir, safe(modId) + ".part"); }

    private File unpackDir(String modId) { return new File(dir, safe(modId) + ".unpack"); }

    /** Removes one mod's partial download and unpack folder. */
    void discard(String modId) {
        part(modId).delete();
        deleteTree(unpackDir(modId));
    }

    /** Removes the partial files of every mod not in keep; returns the bytes freed. */
    long sweep(Set<String> keepIds) {
        Set<String> keep = new HashSet<>();
        for (String id : keepIds) keep.add(safe(id));
        long freed = 0;
        File[] all = dir.listFiles();
        if (all != null) for (File f : all) {
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            String kind = dot < 0 ? "" : n.substring(dot);
            if (!kind.equals(".part") && !kind.equals(".unpack") && !kind.equals(".installing")) continue;
            if (keep.contains(n.substring(0, dot))) continue;
            freed += size(f);
            deleteTree(f);
        }
        return freed;
    }

    private static long size(File f) {
        long n = f.length();
        File[] c = f.listFiles();
        if (c != null) for (File x : c) n += size(x);
        return n;
    }

    /** Downloads the mod through the first link that works, then installs it into mods/. */
    Result install(String id, String folder, String[] links, long expectedBytes, Progress cb) throws Exception {
        pause = false;
        cancel = false;
        Result r = new Result();
        File part = part(id);
        String failed = "no download link this launcher can use";
        boolean got = false;
        for (String link : links) {
            String url = resolve(link);
            if (url == null) continue;
            try {
                got = download(url, part, expectedBytes, cb);
                break;
            } catch (IOException e) {
                failed = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        if (cancel) {
            discard(id);
            r.error = "cancelled";
            return r;
        }
        if (pause) {
            r.error = "paused";
            return r;
        }
        if (!got) {
            r.error = failed;
            return r;
        }
        cb.update("Installing", part.length(), part.length());
        File marker = installingMarker(id);
        marker.createNewFile();
        try {
            r.file = unpack(id, part, safe(folder));
        } catch (Exception e) {
            // What did not unpack is no archive to resume: Retry downloads it again.
            discard(id);
            throw e;
        } finally {
            marker.delete();
        }
        part.delete();
        return r;
    }

    /** Fetches into the partial file, asking only for the rest of it; false when stopped. */
    private boolean download(String url, File part, long expected, Progress cb) throws IOException {
        long have = part.length();
        HttpURLConnection c = open(url, have);
        int code = c.getResponseCode();
        if (code == 416 && have > 0) {
            // The partial file is already whole.
            c.disconnect();
            return true;
        }
        if (code != 200 && code != 206) throw new IOException("HTTP " + code + " from " + url);
        boolean append = code == 206;
        if (!append) have = 0;
        long len = c.getContentLengthLong();
        long total = len > 0 ? have + len : expected;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part, append)) {
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (pause || cancel) return false;
                out.write(buf, 0, n);
                have += n;
                cb.update("Downloading", have, total);
            }
        }
        return !(pause || cancel);
    }

    /** Installs the downloaded file; returns its name under mods/. */
    private String unpack(String id, File file, String folder) throws IOException {
        byte[] head = new byte[6];
        try (InputStream in = new FileInputStream(file)) {
            in.read(head);
        }
        mods.mkdirs();
        if (head[0] == 'I' && head[1] == 'R' && head[2] == 'O' && head[3] == 'S') {
            File to = new File(mods, folder + ".iro");
            File tmp = new File(dir, safe(id) + ".iro.unpack");
            Files.copy(file.toPath(), tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            to.delete();
            if (!tmp.renameTo(to)) throw new IOException("cannot write " + to);
            return to.getName();
        }
        File unpack = unpackDir(id);
        deleteTree(unpack);
        unpack.mkdirs();
        if (head[0] == 'P' && head[1] == 'K') {
            try (ArchiveInputStream<?> zip = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                for (ArchiveEntry e; (e = zip.getNextEntry()) != null; ) extract(unpack, e.getName(), e.isDirectory(), zip);
            }
        } else if (head[0] == '7' && head[1] == 'z') {
            try (SevenZFile z = SevenZFile.builder().setFile(file).get()) {
                for (SevenZArchiveEntry e; (e = z.getNextEntry()) != null; ) extract(unpack, e.getName(), e.isDirectory(), z.getInputStream(e));
            }
        } else {
            throw new IOException("the download is not a zip, 7z or .iro archive");
        }
        // A mod packed inside one folder is installed from that folder.
        File from = unpack;
        String[] top = unpack.list();
        if (top != null && top.length == 1 && new File(unpack, top[0]).isDirectory()
                && !new File(unpack, "mod.xml").isFile()) from = new File(unpack, top[0]);
        File to = new File(mods, folder);
        deleteTree(to);
        if (!from.renameTo(to)) throw new IOException("cannot write " + to);
        deleteTree(unpack);
        return to.getName();
    }

    private static void extract(File into, String name, boolean directory, InputStream in) throws IOException {
        File to = new File(into, name.replace('\\', '/'));
        if (!to.getCanonicalPath().startsWith(into.getCanonicalPath() + File.separator))
            throw new IOException("the archive names a file outside its folder: " + name);
        if (directory) {
            to.mkdirs();
            return;
        }
        to.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(to)) {
            in.transferTo(out);
        }
    }

    /** The direct address behind a catalog link (iroj://Url/…, iros://Url/…, https://…), or null. */
    static String resolve(String url) {
        if (url == null) return null;
        String u = url.trim();
        for (String scheme : new String[]{"iroj://Url/", "iros://Url/"}) {
            if (u.regionMatches(true, 0, scheme, 0, scheme.length())) {
                u = u.substring(scheme.length()).replaceFirst("\\$", "://");
                break;
            }
        }
        return u.regionMatches(true, 0, "https://", 0, 8) && u.length() > 8 ? u : null;
    }

    /** Opens an address, following redirects; from a byte offset when from > 0. */
    private static HttpURLConnection open(String url, long from) throws IOException {
        for (int hops = 0; hops < 8; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "DravaVik");
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            int code = c.getResponseCode();
            if (code < 300 || code >= 400 || c.getHeaderField("Location") == null) return c;
            url = new URL(new URL(url), c.getHeaderField("Location")).toString();
            c.disconnect();
        }
        throw new IOException("too many redirects from " + url);
    }

    /** The bytes at an address; an HTTP error fails. */
    static byte[] get(String url) throws IOException {
        HttpURLConnection c = open(url, 0);
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A name that is safe as a file name. */
    static String safe(String name) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return s.isEmpty() || s.equals(".") || s.equals("..") ? "_" : s;
    }

    /** A size for a person: 512 B, 1.5 KB, 12.3 MB, 2.0 GB. */
    static String human(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes / 1024.0;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
        return String.format(Locale.US, "%.1f %s", v, units[u]);
    }

    static void deleteTree(File f) {
        GameBuild.deleteTree(f);
    }
}
