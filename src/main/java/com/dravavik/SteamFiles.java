/*
 * Fetches game files from Steam's content servers and keeps save files in step with Steam Cloud,
 * opening a SteamLink session for each call. A download picks an edition from ownership or the
 * forced choice and reads the app's depot list. It keeps only Windows depots in English or no
 * language and maps each manifest file to a local path. It then skips files whose size and SHA-1
 * already match and fetches the rest chunk by chunk on eight threads. Save sync joins the cloud's
 * file list, the local saves folder and a state file of the last agreed SHA-1 per save, then
 * downloads, uploads in one batch, or settles conflicts by timestamp. The state file is written
 * only when a sync reaches its end without throwing.
 */
package com.dravavik;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.Enums;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesCloudSteamclient;
import in.dragonbra.javasteam.rpc.service.Cloud;
import in.dragonbra.javasteam.steam.cdn.Client;
import in.dragonbra.javasteam.steam.cdn.Server;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSTokensCallback;
import in.dragonbra.javasteam.steam.handlers.steamcloud.AppFileChangeList;
import in.dragonbra.javasteam.steam.handlers.steamcloud.AppFileInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileDownloadInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileUploadBlockDetails;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileUploadInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.HttpHeaders;
import in.dragonbra.javasteam.steam.handlers.steamcloud.SteamCloud;
import in.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.future.FutureKt;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Downloads the game from Steam and syncs saves with Steam Cloud.
 *
 * <p>Downloads are checked against Steam's own checksums and retried across
 * servers. Steam Cloud is reconciled by SHA-1 against a small state file.</p>
 */
final class SteamFiles {

    private static final String TAG = "FF8SteamFiles";

    /** Steam app IDs: the 2013 edition, the remaster and Lossless Scaling. */
    private static final int APP = 39150;
    private static final int REMASTERED = 1026680;
    private static final int LOSSLESS = 993090;
    /** Download Lossless Scaling's DLL instead of the game. */
    private static final String EDITION_LOSSLESS = "lossless";

    /** Where the 2013 edition's exe is stored. */
    static final String WRAPPED_EXE = "FF8_EN.exe.steam";
    /** The remaster's exe. */
    static final String REMASTERED_EXE = "FFVIII_EN.exe.dat";

    /** Download this one instead of the 2013 edition. */
    static final String EDITION_REMASTERED = "remastered";
    /** The 2013 edition. */
    static final String EDITION_2013 = "2013";
    /** Cloud save folder of the PC game's own saves. */
    static final String PC_FOLDER = "";
    /** Language folders under data/; only English is kept. */
    private static final Pattern LANG = Pattern.compile("data/lang-([a-z]+)/.*");
    /** Cloud save folder of this app's saves. */
    static final String CLOUD_FOLDER = "DravaVik";
    /**
     * Tested against lowercased names, so "SAVE07.FF7" counts as well as "save07.ff7"; there must
     * be exactly two digits.
     */
    private static final Pattern SAVE = Pattern.compile("save\\d\\d\\.ff7");

    /**
     * Returned by downloadGame when the 2013 edition is not owned, and thrown by syncSaves, which
     * checks only the 2013 app ID.
     */
    static final String NEED_RERELEASE =
            "this Steam account does not have FINAL FANTASY VIII (\"FINAL FANTASY VIII\", "
            + "the 2013 release, or \"FINAL FANTASY VIII - REMASTERED\")";

    static {
        try {
            // Replace any built-in BC provider with the bundled one
            Security.removeProvider("BC");
            Security.addProvider(new BouncyCastleProvider());
        } catch (Throwable t) {
            // A failure here is only logged, so loading this class does not fail on provider
            // setup.
            Log.w(TAG, "BouncyCastle", t);
        }
    }

    /**
     * Opens every Steam session here, and also supplies the preferences and the folder that holds
     * the sync state files.
     */
    private final SteamLink link;

    SteamFiles(SteamLink link) {
        this.link = link;
    }

    /** Where one game file lives on Android, or {@code null} to skip it. */
    static String target(String depotName) {
        // Depot names may use backslashes. For example, "data\lang-fr\x.dat" gives null,
        // "data\lang-en\x.dat" gives "Data/lang-en/x.dat", and "readme.txt" gives null. The rest
        // of the name keeps its case.
        String name = depotName.replace('\\', '/');
        String low = name.toLowerCase(Locale.ROOT);
        if (low.equals("ff8_en.exe")) return WRAPPED_EXE;
        if (!low.startsWith("data/")) return null;
        Matcher lang = LANG.matcher(low);
        if (lang.matches() && !lang.group(1).equals("en")) return null;
        // Only the leading "data/" is replaced by "Data/"; the remainder keeps the depot's own
        // spelling.
        return "Data/" + name.substring("data/".length());
    }

    /** Where one remaster file lives on Android, or {@code null} to skip it. */
    static String remasterTarget(String depotName) {
        // The result is matched in lowercase, so "Main.ZZZ" is stored as "main.zzz".
        String low = depotName.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (low.equals("ffviii_en.exe.dat")) return REMASTERED_EXE;
        if (low.equals("main.zzz") || low.equals("other.zzz")) return low;
        return null;
    }

    // -- Download ------------------------------------------------------------

    /** Status text while {@link #downloadGame} runs. */
    interface Progress { void update(String text); }

    /**
     * With no forced edition, ownership decides: the 2013 edition if the account has it, else the
     * remaster.
     */
    String downloadGame(File dir, Progress progress, AtomicBoolean cancel) throws Exception {
        return downloadGame(dir, progress, cancel, null);
    }

    /**
     * forced is null, EDITION_LOSSLESS, EDITION_REMASTERED or any other value, which means the
     * 2013 edition. It returns null on success, "stopped" when cancelled, or a sentence for the
     * person when the account lacks the app. Other failures throw.
     */
    String downloadGame(File dir, Progress progress, AtomicBoolean cancel, String forced)
            throws Exception {
        progress.update("Connecting to Steam");
        try (SteamLink.Session session = link.open()) {
            boolean lossless = EDITION_LOSSLESS.equals(forced);
            if (lossless && !SteamLink.owns(session, LOSSLESS)) {
                return "this Steam account does not own Lossless Scaling";
            }
            // Without a forced edition, an account lacking the 2013 edition gets the remaster
            boolean remaster = !lossless && (EDITION_REMASTERED.equals(forced)
                    || (forced == null && !SteamLink.owns(session, APP)));
            // The lossless path has already checked its own ownership, so only the two game
            // editions are checked here.
            if (!lossless && !SteamLink.owns(session, remaster ? REMASTERED : APP)) {
                return remaster ? "this Steam account does not own FINAL FANTASY VIII Remastered"
                        : NEED_RERELEASE;
            }
            // For example, forced "remastered" gives 1026680 and forced "2013" gives 39150,
            // whatever else the account owns.
            int app = lossless ? LOSSLESS : remaster ? REMASTERED : APP;
            // Recorded before any download work, so it reflects the edition chosen even if the
            // download later fails.
            lastWasRemaster = remaster;
            progress.update("Reading the game's file list from Steam");
            // The PICS product info holds the "depots" tree that the loop below walks.
            KeyValue info = appInfo(session, app);
            KeyValue depots = info.get("depots");

            SteamApps apps = session.client.getHandler(SteamApps.class);
            SteamContent content = session.client.getHandler(SteamContent.class);
            List<Server> servers = new ArrayList<>();
            // Up to twenty servers are requested for this session's cell. Only CDN and SteamCache
            // entries are kept, and their order is what fetch rotates through.
            for (Server s : FutureKt.asCompletableFuture(
                    content.getServersForSteamPipe(session.cell, 20, GlobalScope.INSTANCE))
                    .get(30, TimeUnit.SECONDS)) {
                if ("CDN".equals(s.getType()) || "SteamCache".equals(s.getType())) {
                    servers.add(s);
                }
            }
            // Both the manifest loop and fetch index into this list, so it must not be empty.
            if (servers.isEmpty()) throw new IOException("Steam named no download server");

            // Depot ID to decryption key. It is filled before any chunk download, and the worker
            // threads only read it.
            Map<Integer, byte[]> keys = new HashMap<>();
            // Keyed by lowercase target; the first one in depot order wins.
            Map<String, Want> wanted = new LinkedHashMap<>();
            // Each wanted file's depot, needed to request its chunks.
            Map<Want, Integer> depotOf = new HashMap<>();

            // The CDN client is shared by every worker thread and is closed only after the pool
            // has finished.
            try (Client cdn = new Client(session.client)) {
                // Only Windows depots in English or no particular language.
                for (KeyValue depot : depots.getChildren()) {
                    int id;
                    // Children of "depots" whose names are not numbers are not depots, so they are
                    // skipped.
                    try { id = Integer.parseInt(depot.getName()); }
                    catch (NumberFormatException ignored) { continue; }
                    String os = depot.get("config").get("oslist").getValue();
                    String language = depot.get("config").get("language").getValue();
                    // A depot with no oslist or no language passes, as it is taken to suit every
                    // platform or language.
                    if (os != null && !os.contains("windows")) continue;
                    if (language != null && !language.isEmpty() && !language.equals("english"))
                        continue;
                    // The public branch's manifest ID is read from its "gid" child, or from the
                    // branch value itself when there is no such child.
                    String manifestId = depot.get("manifests").get("public").get("gid").getValue();
                    if (manifestId == null) manifestId = depot.get("manifests").get("public")
                            .getValue();
                    if (manifestId == null) continue;

                    // Parsed as unsigned, so an ID above Long.MAX_VALUE still fits in the long.
                    long gid = Long.parseUnsignedLong(manifestId);
                    DepotKeyCallback key = apps.getDepotDecryptionKey(id, app)
                            .toFuture().get(30, TimeUnit.SECONDS);
                    // A depot the account cannot decrypt is skipped, not fatal. A missing main exe
                    // is caught after the loop.
                    if (key.getResult() != EResult.OK) {
                        Log.w(TAG, "depot " + id + " key: " + key.getResult());
                        continue;
                    }
                    // The request code authorises the manifest download below.
                    long code = FutureKt.asCompletableFuture(content.getManifestRequestCode(id, app,
                            gid, "public", null, GlobalScope.INSTANCE)).get(30, TimeUnit.SECONDS);
                    DepotManifest manifest = null;
                    Exception last = null;
                    // Tries at most the first four servers and stops at the first manifest it
                    // gets. If none succeeds, the last error is rethrown.
                    for (int i = 0; i < Math.min(4, servers.size()) && manifest == null; i++) {
                        try {
                            manifest = cdn.downloadManifestFuture(id, gid, code,
                                    servers.get(i), key.getDepotKey()).get(120, TimeUnit.SECONDS);
                        } catch (Exception e) { last = e; }
                    }
                    if (manifest == null) throw last;
                    // Encrypted file names must be decrypted before the name mapping below can
                    // match them.
                    if (manifest.getFilenamesEncrypted())
                        manifest.decryptFilenames(key.getDepotKey());
                    keys.put(id, key.getDepotKey());

                    // Directory entries carry no data. Each file name is mapped by the edition's
                    // rule: for the lossless edition, only a file named lossless.dll at any depth,
                    // stored as "Lossless.dll".
                    for (FileData file : manifest.getFiles()) {
                        if (file.getFlags().contains(EDepotFileFlag.Directory)) continue;
                        String to = lossless ? file.getFileName().replace('\\', '/')
                                        .toLowerCase(Locale.ROOT).matches("(.*/)?lossless\\.dll")
                                ? "Lossless.dll" : null
                                : remaster ? remasterTarget(file.getFileName())
                                : target(file.getFileName());
                        // Names are compared in lowercase, so for two depots shipping "Data/a.fs"
                        // and "data/A.FS", only the first depot's copy is kept.
                        if (to == null || wanted.containsKey(to.toLowerCase(Locale.ROOT)))
                            continue;
                        Want want = new Want();
                        want.file = file;
                        want.to = to;
                        wanted.put(to.toLowerCase(Locale.ROOT), want);
                        depotOf.put(want, id);
                    }
                }

                // Each edition has a file it cannot work without. A download lacking it fails
                // before anything is written.
                if (lossless && wanted.isEmpty()) {
                    throw new IOException("Steam's copy of Lossless Scaling has no Lossless.dll");
                }
                if (!lossless && !wanted.containsKey(remaster ? REMASTERED_EXE.toLowerCase(Locale.ROOT)
                        : WRAPPED_EXE.toLowerCase(Locale.ROOT)))
                    throw new IOException("Steam's copy of the game has no "
                            + (remaster ? REMASTERED_EXE : "FF8_EN.exe"));
                // The target folder is created before the scan, so the files and chunks below have
                // somewhere to land.
                dir.mkdirs();

                // Whole-file pass: anything already correct costs nothing.
                List<Want> todo = new ArrayList<>();
                // totalBytes counts every wanted file, and doneBytes counts those already correct
                // on disk. Both feed the progress text.
                long totalBytes = 0, doneBytes = 0;
                int scanned = 0;
                for (Want want : wanted.values()) {
                    if (cancel.get()) return "stopped";
                    scanned++;
                    // Reports every 64th file, such as after 64, 128 and 192 files, to limit
                    // status updates during large scans.
                    if ((scanned & 63) == 0) {
                        progress.update("Checking the files already here: "
                                + scanned + " of " + wanted.size());
                    }
                    File to = new File(dir, want.to);
                    totalBytes += want.file.getTotalSize();
                    // The size check comes first, so a wrong-sized file is never hashed. Only a
                    // file with a matching SHA-1 is trusted.
                    if (to.isFile() && to.length() == want.file.getTotalSize()
                            && Arrays.equals(sha1(to), want.file.getFileHash())) {
                        doneBytes += want.file.getTotalSize();
                    } else {
                        todo.add(want);
                    }
                }
                Log.i(TAG, wanted.size() + " files, " + todo.size() + " to download, "
                        + (totalBytes - doneBytes) + " bytes");

                // Starts at the bytes already present, so progress begins at the share of the game
                // that was already correct.
                AtomicLong fetched = new AtomicLong(doneBytes);
                // One counter shared by all workers, so successive chunk requests spread across
                // the servers.
                AtomicInteger serverIndex = new AtomicInteger();
                // Once any file fails, tasks that have not started yet do nothing. Files already
                // in progress still run to their end.
                AtomicInteger failed = new AtomicInteger();
                List<String> errors = Collections.synchronizedList(new ArrayList<>());
                // Eight files download at once. Each task writes only its own .part file.
                ExecutorService pool = Executors.newFixedThreadPool(8);
                for (Want want : todo) {
                    pool.submit(() -> {
                        if (!cancel.get() && failed.get() <= 0) {
                            try {
                                fetch(cdn, servers, serverIndex, depotOf.get(want),
                                        keys.get(depotOf.get(want)), want,
                                        new File(dir, want.to), fetched, cancel);
                            } catch (Exception e) {
                                Log.e(TAG, "download " + want.to, e);
                                errors.add(want.to + ": " + SteamLink.message(e));
                                failed.incrementAndGet();
                            }
                        }
                    });
                }
                // No more tasks are accepted. The loop then wakes every half second to refresh the
                // progress until all tasks end.
                pool.shutdown();
                while (!pool.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                    progress.update("Downloading from Steam: "
                            + formatGigabytes(fetched.get()) + " of "
                            + formatGigabytes(totalBytes) + " GB");
                }
                // A cancel takes priority over errors. Otherwise the first recorded error is
                // reported and the rest are only logged.
                if (cancel.get()) return "stopped";
                if (!errors.isEmpty()) throw new IOException(errors.get(0));
            }
            return null;
        }
    }

    /**
     * For example, 1234567890 bytes gives "1.23".
     */
    private static String formatGigabytes(long bytes) {
        return String.format(Locale.ROOT, "%.2f", bytes / 1e9);
    }

    /**
     * Set on each call of downloadGame to whether the remaster was chosen. It stays false for the
     * lossless edition.
     */
    boolean lastWasRemaster;

    /**
     * One manifest file paired with its relative path under the download folder.
     */
    private static final class Want {
        FileData file;
        String to;
    }

    /**
     * Downloads one file's chunks into a .part file, checks the file's SHA-1, then swaps it in for
     * the target. It adds each chunk's length to fetched and takes it back out if the file fails.
     * Returning on cancel leaves the partial .part file in place.
     */
    private static void fetch(Client cdn, List<Server> servers, AtomicInteger nextServer,
                              int depot, byte[] depotKey, Want want, File to,
                              AtomicLong fetched, AtomicBoolean cancel) throws Exception {
        // Chunks go into a .part file at their own offsets; it replaces the
        // target only once the whole file matches Steam's checksum.
        File part = new File(to.getPath() + ".part");
        to.getParentFile().mkdirs();
        long counted = 0;
        // The .part file is sized to the full length first, so each chunk can be written at its
        // own offset in any order.
        try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
            out.setLength(want.file.getTotalSize());
            for (ChunkData chunk : want.file.getChunks()) {
                if (cancel.get()) return;
                // The buffer holds whichever of the two lengths is larger, so the downloaded chunk
                // fits either way.
                byte[] body = new byte[Math.max(chunk.getUncompressedLength(),
                        chunk.getCompressedLength())];
                int length = -1;
                Exception last = null;
                for (int attempt = 0; attempt < 10 && length < 0; attempt++) {
                    if (cancel.get()) return;
                    // floorMod keeps the index in range even after the shared counter overflows to
                    // a negative value.
                    Server server = servers.get(Math.floorMod(nextServer.getAndIncrement(),
                            servers.size()));
                    try {
                        length = cdn.downloadDepotChunkFuture(depot, chunk, server, body, depotKey)
                                .get(120, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        // Rotate servers and back off; ten failures end this file
                        last = e;
                        // The wait doubles from one second per attempt: 1, 2, 4, 8 and 16 seconds,
                        // then 30 seconds from the sixth attempt onward. It follows every failed
                        // attempt, including the tenth.
                        Thread.sleep(Math.min(30000, 1000L << attempt));
                    }
                }
                if (length < 0) throw last;
                // length is the number of bytes the client returned, written at the chunk's offset
                // in the file.
                out.seek(chunk.getOffset());
                out.write(body, 0, length);
                fetched.addAndGet(length);
                counted += length;
            }
        } catch (Exception e) {
            // A failed file takes its bytes back out of the progress count
            fetched.addAndGet(-counted);
            throw e;
        }
        // A file whose checksum does not match is removed so the next run starts it afresh. Its
        // bytes come off the progress count.
        if (!Arrays.equals(sha1(part), want.file.getFileHash())) {
            part.delete();
            fetched.addAndGet(-counted);
            throw new IOException("the downloaded file did not match Steam's checksum");
        }
        // The target is deleted before the rename, and a rename failure is reported rather than
        // ignored.
        if (to.exists() && !to.delete()) throw new IOException("cannot replace " + to);
        if (!part.renameTo(to)) throw new IOException("cannot write " + to);
    }

    // -- Steam Cloud ---------------------------------------------------------

    /**
     * The lowercase file name of a save, when the cloud path is one in this
     * account's given launch folder; else null.
     */
    static String cloudSave(String path, String steamId, String launchDir) {
        // Only the last path segment is checked against the save pattern. For example,
        // "a/b/readme.txt" fails here, and a path with no slash is rejected.
        String low = path.replace('\\', '/').toLowerCase(Locale.ROOT);
        int slash = low.lastIndexOf('/');
        if (slash < 0) return null;
        String name = low.substring(slash + 1), dir = low.substring(0, slash);
        if (!SAVE.matcher(name).matches()) return null;
        // For example, with steamId "123" and launchDir "DravaVik",
        // ".../123/DravaVik/SAVE00.ff7" gives "save00.ff7". With an empty launchDir the folder
        // must end in "/123" itself. The match ignores case.
        return dir.endsWith("/" + steamId + (launchDir.isEmpty() ? "" : "/"
                + launchDir.toLowerCase(Locale.ROOT))) ? name : null;
    }

    /** Syncs with the PC game's own cloud folder when {@code pc}, else with this app's. */
    SyncResult syncSaves(File local, boolean pc) throws Exception {
        // Each folder keeps its own state file, so the two syncs never share last-agreed hashes.
        return pc ? syncSaves(local, new File(link.dir, "cloud-sync-pc.txt"), PC_FOLDER)
                : syncSaves(local, new File(link.dir, "cloud-sync.txt"), CLOUD_FOLDER);
    }

    /**
     * For each save name found in the cloud or locally, the local SHA-1, the cloud SHA-1 and the
     * last agreed SHA-1 decide whether to download, upload or settle a conflict. Downloads happen
     * as each name is decided, and uploads go afterwards in a single batch.
     */
    SyncResult syncSaves(File savesDir, File stateFile, String launchDir) throws Exception {
        SyncResult result = new SyncResult();
        try (SteamLink.Session session = link.open()) {
            // Only the 2013 edition's cloud space is used, so the remaster alone is not enough.
            if (!SteamLink.owns(session, APP)) {
                throw new IOException(NEED_RERELEASE);
            }
            // The account's 64-bit ID as an unsigned decimal. It matches the folder name in cloud
            // paths.
            String steamId = Long.toUnsignedString(session.client.getSteamID().convertToUInt64());
            // Uploads are written under this path. With an empty launchDir, the saves sit directly
            // in the account's folder.
            String savePrefix = "%WinAppDataLocal%FINAL FANTASY VII Steam Edition/" + steamId + "/"
                    + (launchDir.isEmpty() ? "" : launchDir + "/");

            AppFileChangeList list = cloud(session).getAppFileListChange(APP).get(60, TimeUnit.SECONDS);
            Map<String, AppFileInfo> inCloud = new HashMap<>();
            Map<String, String> cloudPath = new HashMap<>();
            for (AppFileInfo file : list.getFiles()) {
                // A file whose prefix index is out of range gets no prefix, and its own file name
                // is used alone.
                String path = (file.getPathPrefixIndex() < list.getPathPrefixes().size()
                        ? list.getPathPrefixes().get(file.getPathPrefixIndex()) : "") + file.getFilename();
                String save = cloudSave(path, steamId, launchDir);
                if (save == null) continue;
                // A file the cloud has marked deleted counts as absent, so a local copy of it will
                // be uploaded.
                if (file.getPersistState() == Enums.ECloudStoragePersistState.k_ECloudStoragePersistStateDeleted) {
                    continue;
                }
                inCloud.put(save, file);
                cloudPath.put(save, path);
            }
            Log.i(TAG, "cloud: " + inCloud.keySet() + " (" + list.getFiles().size() + " files in all)");

            Map<String, String> state = readState(stateFile);
            TreeSet<String> names = new TreeSet<>(inCloud.keySet());
            // list returns null when the folder is missing, in which case only cloud names are
            // considered.
            String[] onPhone = savesDir.list();
            if (onPhone != null) {
                for (String name : onPhone) {
                    if (SAVE.matcher(name.toLowerCase(Locale.ROOT)).matches()) {
                        names.add(name.toLowerCase(Locale.ROOT));
                    }
                }
            }

            List<String> upload = new ArrayList<>();
            for (String name : names) {
                File mine = new File(savesDir, name);
                // A missing side has a null hash. For example, a save only on the phone has a null
                // cloudHash.
                String localHash = mine.isFile() ? hex(sha1(mine)) : null;
                AppFileInfo cloud = inCloud.get(name);
                String cloudHash = cloud == null ? null : hex(cloud.getShaFile());
                String last = state.get(name);

                // Sides that agree just refresh the state, even when no state was stored yet.
                if (localHash != null && localHash.equals(cloudHash)) {
                    state.put(name, localHash);
                    continue;
                }
                // With no stored hash, any side that exists counts as changed.
                boolean localChanged = localHash != null && !localHash.equals(last);
                boolean cloudChanged = cloudHash != null && !cloudHash.equals(last);
                // Worked cases: cloud absent, upload; local absent, download; only the cloud
                // changed, download; only the local file changed, upload. Both changed, including
                // a first sync where the sides differ, is a conflict decided by timestamp.
                boolean download;
                if (cloudHash == null) {
                    download = false;
                } else if (localHash == null || (cloudChanged && !localChanged)) {
                    download = true;
                } else if (!localChanged || cloudChanged) {
                    // Both sides changed: the newer wins, and a losing cloud copy is backed up
                    download = cloud.getTimestamp().getTime() > mine.lastModified();
                    // Every conflict is reported, whichever side wins.
                    result.conflicts.add(name);
                    if (!download) {
                        // When the local copy wins, the cloud copy about to be overwritten is kept
                        // in the backup folder under a "cloud-" name.
                        backup(stateFile.getParentFile(), "cloud-" + name,
                                        downloadCloud(session, APP, cloudPath.get(name)));
                    }
                } else {
                    // Only the local file changed since the last agreement, so it goes up.
                    download = false;
                }

                if (download) {
                    // The bytes are checked against the cloud's SHA-1 and against the save format
                    // before anything local is touched.
                    byte[] bytes = downloadCloud(session, APP, cloudPath.get(name));
                    if (!hex(sha1(bytes)).equals(cloudHash)) {
                        throw new IOException("Steam Cloud's " + name + " did not match its checksum");
                    }
                    if (!PsxSaves.isPcSave(bytes)) {
                        throw new IOException("Steam Cloud's " + name + " is not a FINAL FANTASY VII save file");
                    }
                    if (mine.isFile()) {
                        // The local copy is backed up before being replaced.
                        backup(stateFile.getParentFile(), name, readFile(mine));
                    }
                    savesDir.mkdirs();
                    // The bytes go to a ".cloud" temporary file first, so a failed write leaves
                    // the old save in place.
                    File tmp = new File(savesDir, name + ".cloud");
                    try (OutputStream out = new FileOutputStream(tmp)) {
                        out.write(bytes);
                    }
                    if (mine.exists() && !mine.delete()) throw new IOException("cannot replace " + mine);
                    if (!tmp.renameTo(mine)) throw new IOException("cannot write " + mine);
                    // Keep the cloud's own time, not the time of this sync
                    mine.setLastModified(cloud.getTimestamp().getTime());
                    // The state records the cloud hash, which now matches the local file.
                    state.put(name, cloudHash);
                    result.down.add(name);
                } else {
                    upload.add(name);
                }
            }

            // Every upload shares one batch that lists all the paths being changed.
            if (!upload.isEmpty()) {
                List<String> changes = new ArrayList<>();
                for (String name : upload) changes.add(savePrefix + name);
                SteamCloud steamCloud = cloud(session);
                long batch = steamCloud.beginAppUploadBatch(APP, "DravaVik on " + Build.MODEL,
                        changes, Collections.emptyList(), clientId(), 0)
                        .get(60, TimeUnit.SECONDS).getBatchID();
                // Stays Fail unless every file uploads, so the batch is closed as failed when any
                // upload throws.
                EResult outcome = EResult.Fail;
                try {
                    for (String name : upload) {
                        byte[] bytes = readFile(new File(savesDir, name));
                        byte[] hash = sha1(bytes);
                        // The raw and stored sizes are both the file's length, sent as one
                        // uncompressed piece with the file's modification time.
                        FileUploadInfo file = steamCloud.beginFileUpload(APP, bytes.length, bytes.length,
                                hash, new Date(new File(savesDir, name).lastModified()),
                                savePrefix + name, -1, session.cell, false, false, null, batch,
                                GlobalScope.INSTANCE).get(60, TimeUnit.SECONDS);
                        boolean ok = true;
                        for (FileUploadBlockDetails block : file.getBlockRequests()) {
                            // Every block is attempted even after one fails. The combined flag
                            // then tells commit whether the upload succeeded.
                            ok &= put(block, bytes);
                        }
                        // Commit also returns a flag. Either a failed block or a refused commit
                        // aborts the sync with an exception.
                        ok &= steamCloud.commitFileUpload(ok, APP, hash, savePrefix + name)
                                .get(60, TimeUnit.SECONDS);
                        if (!ok) throw new IOException("Steam Cloud did not take " + name);
                        // The state is updated only after Steam accepts the file.
                        state.put(name, hex(hash));
                        result.up.add(name);
                    }
                    outcome = EResult.OK;
                } finally {
                    try {
                        // The batch is closed even when an upload threw. A failure to close it is
                        // only logged, so the original error is the one that reaches the caller.
                        steamCloud.completeAppUploadBatch(APP, batch, outcome).get(60, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Log.w(TAG, "complete batch", e);
                    }
                }
            }
            // Not reached after an exception, so the stored hashes stay at their last agreed
            // values.
            writeState(stateFile, state);
        }
        Log.i(TAG, "sync: down " + result.down + ", up " + result.up + ", conflicts " + result.conflicts);
        return result;
    }

    /** Deletes every cloud file under the given folder and returns how many;
     *  the folder of real saves is refused. */
    int deleteCloudFolder(String folder) throws Exception {
        // The comparison ignores case, so "dravavik" is refused as well. The empty name for the PC
        // game's folder is also refused.
        if (folder.equalsIgnoreCase(CLOUD_FOLDER) || folder.isEmpty()) {
            throw new IllegalArgumentException(
                    "real saves are never deleted");
        }
        try (SteamLink.Session session = link.open()) {
            AppFileChangeList list = cloud(session).getAppFileListChange(APP)
                    .get(60, TimeUnit.SECONDS);
            // For example, folder "Old" matches any path containing "/old/", in any letter case
            // and with either kind of slash.
            String mark = "/" + folder.toLowerCase(Locale.ROOT) + "/";
            List<String> inside = new ArrayList<>();
            for (AppFileInfo file : list.getFiles()) {
                String path = (file.getPathPrefixIndex() < list.getPathPrefixes().size()
                        ? list.getPathPrefixes().get(file.getPathPrefixIndex()) : "")
                        + file.getFilename();
                if (path.replace('\\', '/').toLowerCase(Locale.ROOT).contains(mark)) {
                    inside.add(path);
                }
            }
            // With nothing to delete, no batch is opened.
            if (inside.isEmpty()) return 0;
            SteamCloud cloud = cloud(session);
            // The batch lists the deletions and no uploads.
            long batch = cloud.beginAppUploadBatch(APP, "DravaVik on " + Build.MODEL,
                            Collections.emptyList(), inside, clientId(), 0)
                    .get(60, TimeUnit.SECONDS).getBatchID();
            // The deletes go through the unified Cloud service, inside the batch
            Cloud unified = session.client.getHandler(SteamUnifiedMessages.class)
                    .createService(Cloud.class);
            for (String path : inside) {
                unified.clientDeleteFile(SteammessagesCloudSteamclient
                        .CCloud_ClientDeleteFile_Request.newBuilder()
                        .setAppid(APP).setFilename(path).setIsExplicitDelete(true)
                        .setUploadBatchId(batch).build())
                        .toFuture().get(60, TimeUnit.SECONDS);
            }
            cloud.completeAppUploadBatch(APP, batch, EResult.OK)
                    .get(60, TimeUnit.SECONDS);
            return inside.size();
        }
    }

    /** A plain-text listing of the app's cloud files. */
    String cloudListing() throws Exception {
        // The first line gives the change number and the prefix list. Each following line gives
        // one file's prefix index, name, raw size, timestamp and persist state, separated by " |
        // ".
        StringBuilder out = new StringBuilder();
        try (SteamLink.Session session = link.open()) {
            AppFileChangeList list = cloud(session).getAppFileListChange(APP)
                    .get(60, TimeUnit.SECONDS);
            out.append("change ").append(list.getCurrentChangeNumber()).append(" prefixes ")
                    .append(list.getPathPrefixes()).append('\n');
            for (AppFileInfo file : list.getFiles()) {
                out.append(file.getPathPrefixIndex()).append(" | ").append(file.getFilename())
                        .append(" | ").append(file.getRawFileSize()).append(" | ")
                        .append(file.getTimestamp()).append(" | ")
                        .append(file.getPersistState()).append('\n');
            }
        }
        return out.toString();
    }

    /** A random, non-negative client ID, made once and kept in the preferences. */
    private long clientId() {
        SharedPreferences prefs = link.prefs();
        // 0 means no ID has been stored yet.
        long id = prefs.getLong("cloud_client", 0);
        if (id == 0) {
            // Masking clears the sign bit so the ID is never negative.
            id = new SecureRandom().nextLong() & Long.MAX_VALUE;
            prefs.edit().putLong("cloud_client", id).apply();
        }
        return id;
    }

    private static SteamCloud cloud(SteamLink.Session session) {
        return session.client.getHandler(SteamCloud.class);
    }

    // -- Cloud transfers -----------------------------------------------------

    static byte[] downloadCloud(SteamLink.Session session, int app, String path) throws Exception {
        // Steam returns the host, path and headers for a direct HTTP fetch.
        FileDownloadInfo info = cloud(session).clientFileDownload(app, path).get(60, TimeUnit.SECONDS);
        if (info.getUrlHost() == null || info.getUrlHost().isEmpty()) {
            throw new IOException("Steam gave no download address for " + path);
        }
        URL url = new URL((info.getUseHttps() ? "https://" : "http://") + info.getUrlHost() + info.getUrlPath());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        for (HttpHeaders header : info.getRequestHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        // Any status other than 200 fails, including other 2xx codes.
        int code = connection.getResponseCode();
        if (code != 200) throw new IOException("Steam Cloud answered HTTP " + code + " for " + path);
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = readAll(in);
        }
        // When the stored size differs from the raw size and the body is a
        // zip, the file is its first entry.
        if (info.getRawFileSize() != info.getFileSize() && body.length >= 4
                && body[0] == 'P' && body[1] == 'K') {
            // Only the first zip entry is read. An empty zip leaves the raw body unchanged.
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
                if (zip.getNextEntry() != null) body = readAll(zip);
            }
        }
        return body;
    }

    private static boolean put(FileUploadBlockDetails block, byte[] bytes) throws IOException {
        // The block's method number indexes this table, and a number outside 0 to 5 falls back to
        // PUT.
        String method = new String[]{"GET", "GET", "HEAD", "POST", "PUT", "DELETE"}[
                block.getHttpMethod() >= 0 && block.getHttpMethod() < 6 ? block.getHttpMethod() : 4];
        URL url = new URL((block.getUseHttps() ? "https://" : "http://") + block.getUrlHost() + block.getUrlPath());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod(method);
        for (HttpHeaders header : block.getRequestHeaders()) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }
        // Steam may supply the body itself. Otherwise the block is the slice of the file at its
        // offset and length, such as bytes 0 up to 4096 for a first block of 4096 bytes.
        byte[] body = block.getExplicitBodyData() != null && block.getExplicitBodyData().length > 0
                ? block.getExplicitBodyData()
                : Arrays.copyOfRange(bytes, (int) block.getBlockOffset(),
                        (int) block.getBlockOffset() + block.getBlockLength());
        connection.setDoOutput(true);
        // A fixed length sends the body with a Content-Length header instead of chunked encoding.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) Log.w(TAG, "upload block: HTTP " + code);
        // Any 2xx status counts as success. Other statuses are logged and returned as false
        // without throwing.
        return code >= 200 && code < 300;
    }

    private static void backup(File filesDir, String name, byte[] was) throws IOException {
        File dir = new File(filesDir, "cloud-backup");
        dir.mkdirs();
        // For example, a backup of save03.ff7 made at 14:05:09 is named
        // "20250102-140509-save03.ff7", so older backups are never overwritten unless two occur in
        // the same second.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        try (OutputStream out = new FileOutputStream(new File(dir, stamp + "-" + name))) {
            out.write(was);
        }
    }

    /** name + " " + sha1 per line: what a side last agreed on. */
    private static Map<String, String> readState(File file) {
        // A missing file gives an empty state, meaning nothing has been agreed yet.
        Map<String, String> state = new HashMap<>();
        if (!file.isFile()) return state;
        try {
            for (String line : new String(readFile(file), StandardCharsets.UTF_8).split("\n")) {
                String[] parts = line.trim().split(" ");
                // Lines without exactly two space-separated parts, such as blank ones, are
                // skipped. A read error leaves whatever was parsed so far.
                if (parts.length == 2) state.put(parts[0], parts[1]);
            }
        } catch (IOException ignored) {
        }
        return state;
    }

    private static void writeState(File file, Map<String, String> state) throws IOException {
        StringBuilder out = new StringBuilder();
        // Names are written in sorted order, one per line.
        for (String name : new TreeSet<>(state.keySet())) out.append(name).append(' ').append(state.get(name)).append('\n');
        file.getParentFile().mkdirs();
        // The state is written to a ".tmp" file and then renamed, so a failed write leaves the
        // previous state file as it was.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream stream = new FileOutputStream(tmp)) {
            stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
    }

    // -- Details from Steam --------------------------------------------------

    static KeyValue appInfo(SteamLink.Session session, int app) throws Exception {
        SteamApps apps = session.client.getHandler(SteamApps.class);
        // A missing access token is sent as 0.
        PICSTokensCallback tokens = apps.picsGetAccessTokens(app, null)
                .toFuture().get(30, TimeUnit.SECONDS);
        Long token = tokens.getAppTokens().get(app);
        AsyncJobMultiple.ResultSet info = apps.picsGetProductInfo(
                        Collections.singletonList(new PICSRequest(app, token == null ? 0 : token)),
                        Collections.emptyList())
                .toFuture().get(60, TimeUnit.SECONDS);
        // Returns the first result that carries this app, and throws when none does.
        for (PICSProductInfoCallback callback : (List<PICSProductInfoCallback>) info.getResults()) {
            PICSProductInfo product = callback.getApps().get(app);
            if (product != null) return product.getKeyValues();
        }
        throw new IOException("Steam returned no details for app " + app);
    }

    // -- Files ---------------------------------------------------------------

    static byte[] readAll(InputStream in) throws IOException {
        // Reads until read returns 0 or less, in 64 KiB steps.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int length;
        while ((length = in.read(buffer)) > 0) out.write(buffer, 0, length);
        return out.toByteArray();
    }

    static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    static byte[] sha1(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = new FileInputStream(file)) {
                // Hashes the file in 1 MiB pieces, so the whole file is never held in memory.
                byte[] buffer = new byte[1 << 20];
                int length;
                while ((length = in.read(buffer)) > 0) digest.update(buffer, 0, length);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return digest.digest();
    }

    /**
     * Unlike the file overload, a missing algorithm here is thrown unchecked.
     */
    static byte[] sha1(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    static String hex(byte[] bytes) {
        // A null input gives an empty string, which never equals a real hash in syncSaves.
        if (bytes == null) return "";
        StringBuilder out = new StringBuilder();
        // Two lowercase digits per byte. For example, bytes {0x0a, 0xff} give "0aff".
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    /** What syncSaves did, in words for the person. */
    static final class SyncResult {
        /**
         * Save names in the order syncSaves handled them. A conflict name also appears in up or
         * down, depending on which side won.
         */
        final List<String> up = new ArrayList<>(), down = new ArrayList<>(),
                conflicts = new ArrayList<>();

        @Override
        public String toString() {
            // Conflicts alone never occur, since every conflict also adds to up or down.
            if (up.isEmpty() && down.isEmpty()) return "Your saves and Steam Cloud already match.";
            StringBuilder out = new StringBuilder();
            if (!down.isEmpty()) out.append("From Steam Cloud: ").append(names(down)).append(". ");
            if (!up.isEmpty()) out.append("To Steam Cloud: ").append(names(up)).append(". ");
            if (!conflicts.isEmpty()) {
                out.append("Changed on both sides, so the newer was kept: ")
                        .append(names(conflicts)).append(" (the other copy is in steam/cloud-backup).");
            }
            return out.toString().trim();
        }

        private static String names(List<String> names) {
            List<String> slots = new ArrayList<>();
            for (String name : names) {
                // Characters 4 and 5 are the slot digits, shown counting from one. For example,
                // "save03.ff7" becomes "Save 4".
                slots.add("Save " + (1 + Integer.parseInt(name.substring(4, 6))));
            }
            return String.join(", ", slots);
        }
    }
}
