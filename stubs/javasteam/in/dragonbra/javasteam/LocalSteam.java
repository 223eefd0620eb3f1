// Stand-in for Steam's servers, behind the JavaSteam stand-in (neither can be had here): a plain
// local Steam that reads and writes one folder, named by the system property dravavik.steam.dir or
// the environment variable DRAVAVIK_STEAM_DIR. Its layout:
//   qr-approve                              the account that approves a QR sign-in
//   accounts/<name>/owns                    the app ids the account owns, one per line
//   accounts/<name>/steamid                 its 64-bit id (made from the name when absent)
//   accounts/<name>/tokens/<token>          "ok", "expired" or "revoked"; issued by the QR sign-in
//   accounts/<name>/playing                 the apps last reported as played
//   apps/<app>/depots/<depot>/oslist, language, files/...   each depot, as plain files
//   apps/<app>/stats/schema.vdf             the stats schema, in the text KeyValues format
//   apps/<app>/stats/<name>.txt             the stored values, "statId value" per line
//   apps/<app>/cloud/<name>/<path>          the cloud files; a deleted one ends in ".deleted"
//   apps/<app>/cloud-sha1/<name>/<path>     the SHA-1 recorded when a file was uploaded (hex)
package in.dragonbra.javasteam;

import com.sun.net.httpserver.HttpServer;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LocalSteam {
    private LocalSteam() {}

    /** The cell every session is placed in. */
    public static final int CELL = 7;
    /** Depot files are cut into chunks of this size. */
    public static final int CHUNK = 1 << 20;

    /** The folder, or null when none is set (then Steam cannot be reached). */
    public static File dir() {
        String d = System.getProperty("dravavik.steam.dir", System.getenv("DRAVAVIK_STEAM_DIR"));
        return d == null || d.isEmpty() ? null : new File(d);
    }

    public static File file(String path) {
        File d = dir();
        if (d == null) throw new IllegalStateException("no local Steam folder is set");
        return new File(d, path);
    }

    public static String read(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void write(File f, byte[] bytes) {
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }

    public static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /* ---- accounts ---- */

    public static File account(String name) {
        return file("accounts/" + name);
    }

    public static String approver() {
        return read(file("qr-approve"));
    }

    public static String issueToken(String name) {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        String token = hex(b);
        write(new File(account(name), "tokens/" + token), "ok".getBytes(StandardCharsets.UTF_8));
        return token;
    }

    public static EResult checkToken(String name, String token) {
        if (name == null || token == null || token.isEmpty() || token.contains("/")) return EResult.AccessDenied;
        String state = read(new File(account(name), "tokens/" + token));
        if (state == null) return EResult.AccessDenied;
        if (state.equals("expired")) return EResult.Expired;
        if (state.equals("revoked")) return EResult.Revoked;
        return EResult.OK;
    }

    public static long steamId(String name) {
        String id = read(new File(account(name), "steamid"));
        return id != null ? Long.parseUnsignedLong(id) : 76561197960265728L + (name.hashCode() & 0x7fffffffL);
    }

    public static boolean owns(String name, int app) {
        String owns = name == null ? null : read(new File(account(name), "owns"));
        if (owns == null) return false;
        for (String s : owns.split("\\s+")) if (s.equals(String.valueOf(app))) return true;
        return false;
    }

    /* ---- apps and depots ---- */

    public static File app(int app) {
        return file("apps/" + app);
    }

    /** The app a depot belongs to, or 0. */
    public static int appOfDepot(int depot) {
        File[] apps = file("apps").listFiles();
        if (apps != null) for (File a : apps) {
            if (new File(a, "depots/" + depot).isDirectory()) return Integer.parseInt(a.getName());
        }
        return 0;
    }

    public static File depotFiles(int depot) {
        return new File(app(appOfDepot(depot)), "depots/" + depot + "/files");
    }

    /** Every file and folder of a depot, by its path inside the depot. */
    public static Map<String, File> depotListing(int depot) {
        Map<String, File> out = new TreeMap<>();
        walk(depotFiles(depot), "", out);
        return out;
    }

    private static void walk(File dir, String prefix, Map<String, File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            out.put(prefix + f.getName(), f);
            if (f.isDirectory()) walk(f, prefix + f.getName() + "/", out);
        }
    }

    /** The manifest id: it changes whenever a file of the depot changes. */
    public static long manifestGid(int depot) {
        long h = 1125899906842597L;
        for (Map.Entry<String, File> e : depotListing(depot).entrySet()) {
            h = 31 * h + e.getKey().hashCode();
            h = 31 * h + e.getValue().length();
            h = 31 * h + e.getValue().lastModified();
        }
        return h;
    }

    /** The app's product info: its depots with their os list, language and public manifest. */
    public static KeyValue appInfo(int app) {
        KeyValue root = new KeyValue("appinfo");
        root.add(new KeyValue("appid", String.valueOf(app)));
        KeyValue depots = root.add(new KeyValue("depots"));
        File[] list = new File(app(app), "depots").listFiles();
        if (list != null) for (File d : list) {
            int id = Integer.parseInt(d.getName());
            KeyValue depot = depots.add(new KeyValue(d.getName()));
            KeyValue config = depot.add(new KeyValue("config"));
            String os = read(new File(d, "oslist")), language = read(new File(d, "language"));
            if (os != null) config.add(new KeyValue("oslist", os));
            if (language != null) config.add(new KeyValue("language", language));
            depot.add(new KeyValue("manifests")).add(new KeyValue("public"))
                    .add(new KeyValue("gid", Long.toUnsignedString(manifestGid(id))));
        }
        return root;
    }

    public static int readChunk(File source, long offset, byte[] into, int length) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
            in.seek(offset);
            in.readFully(into, 0, length);
        }
        return length;
    }

    /* ---- stats ---- */

    public static File statValues(int app, String name) {
        return new File(app(app), "stats/" + name + ".txt");
    }

    public static Map<Integer, Integer> readStats(int app, String name) {
        Map<Integer, Integer> out = new TreeMap<>();
        String text = read(statValues(app, name));
        if (text != null) for (String line : text.split("\n")) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2) out.put(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
        }
        return out;
    }

    public static synchronized void storeStats(int app, String name, Map<Integer, Integer> values) {
        Map<Integer, Integer> all = readStats(app, name);
        all.putAll(values);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : all.entrySet()) sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        write(statValues(app, name), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /* ---- cloud ---- */

    public static File cloud(int app, String name) {
        return new File(app(app), "cloud/" + name);
    }

    public static final AtomicLong NEXT = new AtomicLong(1);
    /** What the loopback server serves (by number) and what it took (by number). */
    public static final Map<Long, File> DOWNLOADS = new ConcurrentHashMap<>();
    public static final Map<Long, byte[]> UPLOADS = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** The loopback server's "host:port", started on first use. */
    public static synchronized String serverHost() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String[] p = ex.getRequestURI().getPath().split("/");
                long n = p.length > 2 ? Long.parseLong(p[2]) : -1;
                byte[] body = new byte[0];
                int code = 404;
                if (p.length > 2 && p[1].equals("download") && DOWNLOADS.containsKey(n)) {
                    body = bytes(DOWNLOADS.get(n));
                    code = 200;
                } else if (p.length > 2 && p[1].equals("upload")) {
                    try (InputStream in = ex.getRequestBody()) { UPLOADS.put(n, in.readAllBytes()); }
                    code = 200;
                }
                ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            });
            server.setExecutor(null);
            server.start();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every cloud file of the account, by its path; deleted ones keep their ".deleted" name. */
    public static Map<String, File> cloudFiles(int app, String name) {
        Map<String, File> all = new TreeMap<>(), out = new TreeMap<>();
        walk(cloud(app, name), "", all);
        for (Map.Entry<String, File> e : all.entrySet()) if (e.getValue().isFile()) out.put(e.getKey(), e.getValue());
        return out;
    }

    /** Where the SHA-1 that an upload announced is kept: Steam lists that one, not the bytes'. */
    public static File recordedSha1(int app, String name, String path) {
        return new File(app(app), "cloud-sha1/" + name + "/" + path);
    }

    public static long changeNumber(int app, String name) {
        String n = read(new File(app(app), "cloud/" + name + ".change"));
        return n == null ? 0 : Long.parseLong(n);
    }

    public static synchronized void changed(int app, String name) {
        write(new File(app(app), "cloud/" + name + ".change"),
                String.valueOf(changeNumber(app, name) + 1).getBytes(StandardCharsets.UTF_8));
    }

    public static List<String> split(String path) {
        int slash = path.lastIndexOf('/');
        List<String> out = new ArrayList<>();
        out.add(path.substring(0, slash + 1));
        out.add(path.substring(slash + 1));
        return out;
    }

    /* ---- helpers ---- */

    public static byte[] sha1(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
