package com.dravavik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.enums.EMsg;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.networking.steam3.ProtocolTypes;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserver;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthSessionDetails;
import in.dragonbra.javasteam.steam.authentication.IChallengeUrlChanged;
import in.dragonbra.javasteam.steam.authentication.QrAuthSession;
import in.dragonbra.javasteam.steam.authentication.SteamAuthentication;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.AppOwnershipTicketCallback;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.Stats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.SteamUserStats;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.JobID;
import in.dragonbra.javasteam.types.KeyValue;
import in.dragonbra.javasteam.types.SteamID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <b>Steam achievements.</b> Signs in through Steam itself using a QR code (you approve it in the
 * Steam app on your phone, so no password is ever typed here), and from then on relays local
 * achievement unlocks to the player's Steam account, so the Steam profile shows them.
 *
 * <p>The login session is persistent: Steam hands back a refresh token once, after which no prompt
 * appears. It is stored privately and only used to sign back in to Steam itself.</p>
 */
final class SteamLink {

    private static final String TAG = "FF8Steam";

    /** The Steam appids, decimal: the 2013 release and the Remastered. */
    static final int APP_2013 = 39150;
    static final int APP_REMASTERED = 1026680;

    static final int OWN_2013 = 0x1, OWN_REMASTERED = 0x2;

    private static final int LOGIN_ID = 3983;

    /**
     * The lock is static, so every instance shares it. It serialises prefs and the Steam files
     * across threads.
     */
    private static final Object LOCK = new Object();

    private final Context ctx;
    private final SharedPreferences prefs;

    /** The files under the Steam directory. */
    final File dir, state, pending, sending;

    SteamLink(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = this.ctx.getSharedPreferences("steam", Context.MODE_PRIVATE);
        this.dir = new File(Storage.root(this.ctx), "steam");
        this.state = new File(dir, "state.txt");
        this.pending = new File(dir, "pending.txt");
        this.sending = new File(dir, "pending.sending");
    }

    /* ---- account ---- */

    SharedPreferences prefs() {
        return prefs;
    }

    boolean signedIn() {
        // An empty or missing token means signed out.
        return !prefs.getString("token", "").isEmpty();
    }

    String account() {
        return prefs.getString("account", "");
    }

    /**
     * @return whether {@code state} describes the edition installed <em>now</em>, for a signed-in
     * account.
     */
    boolean active() {
        // The first line must be "appid N" for the edition installed now. A state synced for the
        // other edition therefore counts as inactive.
        if (!signedIn() || !state.isFile()) return false;
        List<String> ls = readLines(state);
        return !ls.isEmpty() && ls.get(0).equals("appid " + installedApp());
    }

    /** @return {unlocked, total} from the stored state, or null if never synced. */
    int[] counts() {
        // null means no sync has completed yet, as distinct from a state that lists no
        // achievements.
        if (!state.isFile()) return null;
        int n = 0, total = 0;
        for (String line : readLines(state)) {
            // The split limit of 4 keeps a display name that contains spaces whole in f[3].
            String[] f = line.split(" ", 4);
            if (f.length >= 3 && f[0].equals("ach")) { total++; if (f[2].equals("1")) n++; }
        }
        return new int[]{n, total};
    }

    /** @return how many unlocks are waiting to be reported. */
    int waiting() {
        // Both the queue and the batch in flight are counted. A line present in both files is
        // counted twice.
        return readLines(pending).size() + readLines(sending).size();
    }

    /** @return the appid being reported: the edition installed on disk. */
    int installedApp() {
        // The presence of FFVIII.exe in the game directory selects the Remastered. Any other
        // install is taken as the 2013 release.
        return new File(new GameInstall(ctx).game, "FFVIII.exe").isFile()
                ? APP_REMASTERED : APP_2013;
    }

    void signOut() {
        synchronized (LOCK) {
            // This also drops the cached appid and account, so the next sign-in starts clean.
            prefs.edit().clear().apply();
            state.delete();
        }
    }

    /* ---- sign in: QR ---- */

    interface QrListener {
        /** Called with the QR content to render, and again whenever Steam refreshes it. */
        void qr(String url);
        /** Called when the sign-in finished: {@code null} if it did, otherwise why it did not. */
        void done(String error);
    }

    /**
     * Signs in to Steam. The polling future is put in {@code pendingFuture[0]} so the caller can
     * cancel it. The QR is rendered from the URL Steam gives, hence the listener.
     */
    void signInQr(QrListener listener, Future<?>[] pendingFuture) {
        String error = null;
        try (Session s = new Session()) {
            s.awaitConnected();
            AuthSessionDetails details = new AuthSessionDetails();
            details.deviceFriendlyName = "DravaVik";
            details.persistentSession = true; // keeps a refresh token, so no prompt next time
            QrAuthSession qr = new SteamAuthentication(s.client).beginAuthSessionViaQR(details)
                    .get(30, TimeUnit.SECONDS);
            // Steam may rotate the QR while the user is still approving it, and each new URL is
            // sent to the listener as well.
            qr.setChallengeUrlChanged(new IChallengeUrlChanged() {
                @Override public void onChanged(QrAuthSession session) {
                    listener.qr(session.getChallengeUrl());
                }
            });
            listener.qr(qr.getChallengeUrl());
            CompletableFuture<AuthPollResult> poll = qr.pollingWaitForResult();
            // The poll is exposed before the blocking get, so a cancel from another thread reaches
            // the get as a CancellationException.
            if (pendingFuture != null) pendingFuture[0] = poll;
            AuthPollResult result = poll.get();
            // The refresh token from the QR poll is used as the logon access token.
            s.logOn(result.getAccountName(), result.getRefreshToken());
            // The first sync runs under the lock, so a concurrent sync() cannot touch the pending
            // files at the same time.
            synchronized (LOCK) {
                prefs.edit()
                        .putString("account", result.getAccountName())
                        .putString("token", result.getRefreshToken())
                        .apply();
                // A failure here must not undo the sign-in: the next sync retries.
                try {
                    exchange(s);
                } catch (Throwable t) {
                    Log.e(TAG, "first sync failed", t);
                    error = "signed in, but your FF8 achievements could not be read yet: "
                            + message(t) + ". Press Sync achievements to try again.";
                }
            }
        } catch (CancellationException e) {
            error = "cancelled";
        } catch (Throwable t) {
            Log.e(TAG, "sign-in failed", t);
            error = message(t);
        }
        // done is reached exactly once, whether the sign-in succeeded, failed or was cancelled.
        listener.done(error);
    }

    /* ---- sync ---- */

    /**
     * Reconnects with the stored credentials and runs whatever is pending, then leaves Steam again.
     *
     * @return the achievements just sent.
     * @throws TokenRejected when Steam wants the account signed in again (revoked, or the password
     *                       changed). The stored login is dropped, so the UI can ask for it back.
     */
    List<String> sync() throws Exception {
        synchronized (LOCK) {
            if (!signedIn()) throw new IOException("not signed in to Steam");
            try (Session s = new Session()) {
                s.awaitConnected();
                try {
                    s.logOn(account(), prefs.getString("token", ""));
                } catch (TokenRejected t) {
                    // All stored login data is cleared here. open() keeps the account and the
                    // cached appid and removes only the token.
                    prefs.edit().clear().apply();
                    throw t;
                }
                return exchange(s);
            }
        }
    }

    /* ---- the stats exchange ---- */

    /** The open Steam session and the appid it serves, returned to the caller. */
    static final class Session implements AutoCloseable {
        final SteamClient client;
        final CallbackManager mgr;
        final SteamUser user;
        final CompletableFuture<Boolean> connected = new CompletableFuture<>();
        final CompletableFuture<LoggedOnCallback> loggedOn = new CompletableFuture<>();
        int app;
        int cell;
        boolean playingSent;
        volatile boolean running = true;

        Session() {
            client = new SteamClient(SteamConfiguration.create(b -> b.withProtocolTypes(ProtocolTypes.WEB_SOCKET)));
            mgr = new CallbackManager(client);
            user = client.getHandler(SteamUser.class);
            mgr.subscribe(ConnectedCallback.class, c -> connected.complete(true));
            // A disconnect fails both futures, so any waiter returns at once instead of running
            // into its 30 s timeout. It has no effect on a future that has already completed.
            mgr.subscribe(DisconnectedCallback.class, c -> {
                IOException e = new IOException("disconnected from Steam");
                connected.completeExceptionally(e);
                loggedOn.completeExceptionally(e);
            });
            mgr.subscribe(LoggedOnCallback.class, loggedOn::complete);
            Thread t = new Thread(() -> {
                while (running) mgr.runWaitCallbacks(250L);
            }, "steam-callbacks");
            // As a daemon thread, it does not keep the process alive if a session is never closed.
            t.setDaemon(true);
            t.start();
            client.connect();
        }

        void awaitConnected() throws Exception {
            connected.get(30, TimeUnit.SECONDS);
        }

        void logOn(String account, String token) throws Exception {
            LogOnDetails d = new LogOnDetails();
            d.setUsername(account);
            d.setAccessToken(token);
            d.setLoginID(LOGIN_ID);
            d.setShouldRememberPassword(true);
            user.logOn(d);
            LoggedOnCallback r = loggedOn.get(30, TimeUnit.SECONDS);
            if (r.getResult() == EResult.AccessDenied
                    || r.getResult() == EResult.InvalidPassword
                    || r.getResult() == EResult.Expired
                    || r.getResult() == EResult.Revoked)
                throw new TokenRejected(r.getResult());
            if (r.getResult() != EResult.OK)
                throw new IOException("Steam did not sign in (" + r.getResult() + ")");
            // The cell id is kept on the session, and nothing in this file reads it.
            cell = r.getCellID();
        }

        @Override public void close() {
            try { user.logOff(); } catch (Throwable ignored) {}
            try { client.disconnect(); } catch (Throwable ignored) {}
            // This is cleared last so the callback thread keeps pumping through logOff and
            // disconnect. The thread then exits within one 250 ms wait.
            running = false;
        }
    }

    /** Signs in and finds which FF8 Steam App ID this account owns, leaving the session ready. */
    Session open() throws Exception {
        if (!signedIn()) throw new IOException("not signed in to Steam");
        Session s = new Session();
        try {
            s.awaitConnected();
            try {
                s.logOn(account(), prefs.getString("token", ""));
            } catch (TokenRejected t) {
                // Only the token goes, so account() still names who has to sign in again.
                prefs.edit().remove("token").apply();
                throw t;
            }
            s.app = ownedApp(s);
            return s;
        } catch (Exception e) {
            // The caller never receives the session on failure, so it is closed here.
            s.close();
            throw e;
        }
    }

    /** Whether Steam grants this account an ownership ticket for {@code app}. */
    static boolean owns(Session s, int app) {
        try {
            AppOwnershipTicketCallback t = s.client.getHandler(SteamApps.class)
                    .getAppOwnershipTicket(app).toFuture().get(30, TimeUnit.SECONDS);
            Log.i(TAG, "app " + app + " ownership: " + t.getResult());
            return t.getResult() == EResult.OK;
        } catch (Exception ex) {
            // Any error, including a timeout, is reported as not owned.
            Log.w(TAG, "app " + app + " ownership: " + message(ex));
            return false;
        }
    }

    /**
     * @return the cached appid, or else the first edition this account owns (the 2013 release
     * before the Remastered), which is then cached.
     */
    private int ownedApp(Session s) throws IOException {
        int cached = prefs.getInt("appid", 0);
        // 0 means nothing is cached. Once an appid is stored, ownership is not checked again here.
        if (cached != 0) return cached;
        int app = 0;
        // The 2013 release is tried first, so an account that owns both editions caches 2013.
        if (owns(s, APP_2013)) app = APP_2013;
        else if (owns(s, APP_REMASTERED)) app = APP_REMASTERED;
        if (app == 0)
            throw new IOException("this Steam account does not own FINAL FANTASY VIII (the 2013 release or the Remastered)");
        prefs.edit().putInt("appid", app).apply();
        return app;
    }

    /** @return the {@code OWN_*} bits for the editions this account owns. */
    int ownedEditions() throws Exception {
        try (Session s = open()) {
            // Each check is made on its own. A failed request counts as not owned rather than
            // failing the whole call.
            return (owns(s, APP_2013) ? OWN_2013 : 0) | (owns(s, APP_REMASTERED) ? OWN_REMASTERED : 0);
        }
    }

    /** Tells Steam this account is playing {@code s.app}, or, with {@code on} false, nothing. */
    private static void playing(Session s, boolean on) {
        ClientMsgProtobuf<SteammessagesClientserver.CMsgClientGamesPlayed.Builder> msg = new ClientMsgProtobuf<>(
                SteammessagesClientserver.CMsgClientGamesPlayed.class, EMsg.ClientGamesPlayedWithDataBlob);
        // With on false the list of games is left empty, which tells Steam the account is playing
        // nothing.
        if (on) msg.getBody().addGamesPlayed(
                SteammessagesClientserver.CMsgClientGamesPlayed.GamePlayed.newBuilder().setGameId(s.app));
        s.client.send(msg);
    }

    /** Asks Steam for the stats and achievements of {@code app} for {@code forUser}. */
    private static UserStatsCallback stats(SteamClient c, int app, SteamID forUser) throws Exception {
        ClientMsgProtobuf<SteammessagesClientserverUserstats.CMsgClientGetUserStats.Builder> req = new ClientMsgProtobuf<>(
                SteammessagesClientserverUserstats.CMsgClientGetUserStats.class, EMsg.ClientGetUserStats);
        // The job id is set on the request and the job is created before send, so the reply has a
        // job waiting to be matched to it.
        JobID jobId = c.getNextJobID();
        req.setSourceJobID(jobId);
        req.getBody()
                .setGameId(app)
                .setSteamIdForUser(forUser.convertToUInt64())
                .setCrcStats(0)
                .setSchemaLocalVersion(-1);
        AsyncJobSingle<UserStatsCallback> job =
                new AsyncJobSingle<>(c, jobId);
        c.send(req);
        UserStatsCallback reply = job.toFuture().get(30, TimeUnit.SECONDS);
        Log.i(TAG, "user stats: " + reply.getResult() + ", schema " + reply.getSchema().size()
                + " bytes, " + reply.getStats().size() + " stats, crc "
                + Integer.toHexString(reply.getCrcStats()));
        return reply;
    }

    /**
     * Reads what Steam already has for this account and FF8, merges it with what is pending locally,
     * stores the result, and reports any local unlocks that Steam does not know about yet.
     */
    private List<String> exchange(Session s) throws Exception {
        try {
            return exchangeStats(s);
        } finally {
            // Playing is cleared only when it was switched on. This runs even when the exchange
            // throws, so the account is not left showing as in game.
            if (s.playingSent) playing(s, false);
        }
    }

    private List<String> exchangeStats(Session s) throws Exception {
        SteamUserStats stats = s.client.getHandler(SteamUserStats.class);
        SteamID me = s.client.getSteamID();

        // Verify ownership of the exact edition installed here before looking at any stats.
        s.app = installedApp();
        // The edition is taken from the files on disk, not from the cached appid, so a second
        // edition owned by the same account cannot receive these unlocks.
        if (!owns(s, s.app))
            throw new IOException("this Steam account does not own "
                    + (s.app == APP_REMASTERED ? "FINAL FANTASY VIII Remastered" : "FINAL FANTASY VIII (the 2013 release)")
                    + ", the edition installed, so its achievements cannot be earned here");
        UserStatsCallback reply = stats(s.client, s.app, me);
        // When Steam refuses the stats, mark the game as playing and ask again; exchange() drops
        // it again once the answer is in.
        if (reply.getResult() != EResult.OK) {
            playing(s, true);
            s.playingSent = true;
            // This pause gives Steam time to take the playing state before the stats are requested
            // again.
            Thread.sleep(2000);
            reply = stats(s.client, s.app, me);
        }
        if (reply.getResult() != EResult.OK)
            throw new IOException("Steam did not return your FF8 achievements (" + reply.getResult() + ")");

        // name -> (stat, bit, display)
        Map<String, Ach> catalog = parseSchema(reply.getSchemaKeyValues());
        if (catalog.isEmpty())
            throw new IOException("Steam returned no FF8 achievement list");
        Map<String, Integer> statIds = parseStatIds(reply.getSchemaKeyValues());

        Map<Integer, Integer> bits = values(reply);

        dir.mkdirs();
        // If an earlier send never got confirmed, its lines are still in sending, so pending is
        // appended to that file rather than renamed over it. Lines leave sending only after Steam
        // shows them taken, so no unlock is lost between runs.
        if (pending.isFile() && !sending.isFile()) pending.renameTo(sending);
        else if (pending.isFile()) { append(sending, readLines(pending)); pending.delete(); }

        // Stats report the best seen, achievements are set bits: both only ever move forward, so a
        // repeated entry is harmless.
        Set<String> want = new LinkedHashSet<>();
        Map<String, Integer> bestStat = new HashMap<>();
        for (String line : readLines(sending)) {
            // Stat lines are tab-separated as "stat", name, value. Any line whose first field is
            // not "stat" is read as an achievement name.
            String[] f = line.split("\t");
            if (f[0].equals("stat")) {
                if (f.length < 3) continue;
                try {
                    int v = Integer.parseInt(f[2].trim());
                    Integer prev = bestStat.get(f[1]);
                    // Only the largest value per stat name is kept, so repeated stat lines
                    // collapse to one.
                    if (prev == null || v > prev) bestStat.put(f[1], v);
                } catch (NumberFormatException ignored) {}
            } else {
                // Any other line names an achievement.
                String name = f[0].trim();
                // Names are deduplicated in first-seen order, so a repeated unlock is handled
                // once.
                if (!name.isEmpty()) want.add(name);
            }
        }

        Map<Integer, Integer> toSend = new HashMap<>();
        List<String> unlocked = new ArrayList<>();
        // Only a rise over Steam's current value of a stat is sent.
        for (Map.Entry<String, Integer> e : bestStat.entrySet()) {
            Integer id = statIds.get(e.getKey());
            if (id == null) { Log.w(TAG, "not an FF8 Steam stat: " + e.getKey()); continue; }
            int have = bits.containsKey(id) ? bits.get(id) : 0;
            // Only a rise is sent. If Steam holds 12 and the best local value is 10, nothing goes
            // out, because a stat never moves back.
            if (e.getValue() <= have) continue;
            bits.put(id, e.getValue());
            toSend.put(id, e.getValue());
        }
        for (String name : want) {
            Ach a = catalog.get(name);
            if (a == null) { Log.w(TAG, "not an FF8 Steam achievement: " + name); continue; }
            int have = bits.containsKey(a.stat) ? bits.get(a.stat) : 0;
            // A bit already set means Steam has the achievement, so it is neither sent nor listed
            // as unlocked.
            if (((have >>> a.bit) & 1) != 0) continue;
            // Worked example: with have = 0b0101 and bit 1, next is 0b0111. The bits already set
            // are kept, because the store replaces the whole stat value.
            int next = have | (1 << a.bit);
            bits.put(a.stat, next); // two achievements can share a stat: both bits have to stack
            toSend.put(a.stat, next);
            unlocked.add(a.display);
        }

        // A dry run: resolve the unlocks and write the state, but send nothing to Steam.
        if (!toSend.isEmpty() && new File(dir, "dry-run").isFile()) {
            Log.i(TAG, "dry run, not sent: achievements " + unlocked + ", stats " + toSend);
            // The state gets Steam's values as fetched, not the merged bits. The method returns
            // before sending is deleted, so the unlocks stay queued for a real run.
            writeState(s.app, catalog, statIds, values(reply)); // the untouched Steam view
            return new ArrayList<>();
        }

        if (!toSend.isEmpty()) {
            ClientMsgProtobuf<SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.Builder> store = new ClientMsgProtobuf<>(
                    SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.class, EMsg.ClientStoreUserStats2);
            store.getBody()
                    .setGameId(s.app)
                    .setSettorSteamId(me.convertToUInt64())
                    .setSetteeSteamId(me.convertToUInt64())
                    .setCrcStats(reply.getCrcStats())
                    .setExplicitReset(false);
            for (Map.Entry<Integer, Integer> e : toSend.entrySet()) {
                store.getBody().addStats(SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.Stats.newBuilder()
                        .setStatId(e.getKey())
                        .setStatValue(e.getValue()));
            }
            s.client.send(store);
            Log.i(TAG, "sent " + unlocked.size() + " achievement(s) to Steam: " + unlocked + "; stats " + toSend.keySet());

            // Steam answers the store, but not with a verdict: the proof that it took it is that
            // the achievement is there when asked.
            bits = null;
            Map<Integer, Integer> had = values(reply);
            // This makes up to 5 attempts, 1.5 s apart, so the wait is about 7.5 s plus the
            // replies. If none confirms, sending is left in place and the next sync resends it.
            for (int tries = 0; tries < 5 && bits == null; tries++) {
                Thread.sleep(1500);
                UserStatsCallback back = stats.getUserStats(s.app, me)
                        .toFuture().get(30, TimeUnit.SECONDS);
                if (back.getResult() == EResult.OK) {
                    bits = values(back);
                    for (Map.Entry<Integer, Integer> e : toSend.entrySet()) {
                        Integer got = bits.get(e.getKey());
                        // Every bit that was sent must be set in what Steam now reports; a plain
                        // stat must have moved from what Steam had, as Steam may clamp or raise it.
                        // One stat that falls short discards the whole reply, and the loop asks again.
                        boolean took = got != null && (statIds.containsValue(e.getKey())
                                ? !got.equals(had.get(e.getKey())) : (got & e.getValue()) == e.getValue());
                        if (!took) { bits = null; break; }
                    }
                }
            }
            if (bits == null)
                throw new IOException("Steam did not take the achievement(s) yet; they will be sent again");
        }

        // After a send, these are the values Steam confirmed. With nothing to send, they are the
        // values as fetched.
        writeState(s.app, catalog, statIds, bits);
        // The batch is dropped only once Steam holds every value that was sent.
        sending.delete();
        if (!unlocked.isEmpty()) notifyUnlocked(unlocked);
        return unlocked;
    }

    private static Map<Integer, Integer> values(UserStatsCallback r) {
        Map<Integer, Integer> out = new HashMap<>();
        for (Stats s : r.getStats()) out.put(s.getStatId(), s.getStatValue());
        return out;
    }

    private static final class Ach { int stat, bit; String name, display; }

    /** Parses {@code stats -> <stat id> -> {bits|name} -> {<index> -> {name, display -> {name,english}}}}. */
    private static Map<String, Ach> parseSchema(KeyValue kv) {
        Map<String, Ach> out = new LinkedHashMap<>();
        KeyValue stats = find(kv, "stats", 3);
        if (stats == null) return out;
        for (KeyValue stat : stats.getChildren()) {
            KeyValue bits = child(stat, "bits");
            // Stats that have bits carry achievements. parseStatIds skips exactly these, so each
            // stat id lands in only one of the two maps.
            if (bits == null) continue; // a plain stat, no achievements pinned to it
            int statId;
            try { statId = Integer.parseInt(stat.getName()); } catch (NumberFormatException e) { continue; }
            for (KeyValue bit : bits.getChildren()) {
                KeyValue name = child(bit, "name");
                if (name == null || name.getValue() == null) continue;
                Ach a = new Ach();
                a.stat = statId;
                try { a.bit = Integer.parseInt(bit.getName()); } catch (NumberFormatException e) { continue; }
                a.name = name.getValue();
                a.display = a.name;
                // child returns null for a null parent, so a missing display node safely gives
                // null here.
                KeyValue disp = child(child(bit, "display"), "name");
                if (disp != null) {
                    if (disp.getValue() != null && !disp.getValue().isEmpty()) a.display = disp.getValue();
                    KeyValue english = child(disp, "english");
                    // An English name, when present, takes precedence over the plain display name.
                    if (english != null && english.getValue() != null) a.display = english.getValue();
                }
                // If two entries share a name, the later one wins.
                out.put(a.name, a);
            }
        }
        return out;
    }

    /** Parses {@code stats -> <stat id> -> {name}}: the plain stats. */
    private static Map<String, Integer> parseStatIds(KeyValue kv) {
        Map<String, Integer> out = new LinkedHashMap<>();
        KeyValue stats = find(kv, "stats", 3);
        if (stats == null) return out;
        for (KeyValue stat : stats.getChildren()) {
            if (child(stat, "bits") != null) continue; // an achievement, not a stat
            KeyValue name = child(stat, "name");
            if (name == null || name.getValue() == null || name.getValue().isEmpty()) continue;
            try { out.put(name.getValue(), Integer.parseInt(stat.getName())); }
            catch (NumberFormatException ignored) {}
        }
        return out;
    }

    private static KeyValue child(KeyValue kv, String name) {
        if (kv == null) return null;
        for (KeyValue c : kv.getChildren()) {
            if (name.equalsIgnoreCase(c.getName())) return c;
        }
        return null;
    }

    private static KeyValue find(KeyValue kv, String name, int depth) {
        if (kv == null) return null;
        // The name is compared case-insensitively. Depth 3 searches the root and three levels
        // beneath it.
        if (name.equalsIgnoreCase(kv.getName())) return kv;
        if (depth == 0) return null;
        for (KeyValue c : kv.getChildren()) {
            KeyValue r = find(c, name, depth - 1);
            if (r != null) return r;
        }
        return null;
    }

    /** Rewrites {@link #state} so the UI can show the list without touching Steam. */
    private void writeState(int app, Map<String, Ach> catalog, Map<String, Integer> statIds,
                            Map<Integer, Integer> bits) throws IOException {
        StringBuilder sb = new StringBuilder("appid ").append(app).append('\n');
        for (Ach a : catalog.values()) {
            int got = bits.containsKey(a.stat) ? bits.get(a.stat) : 0;
            sb.append("ach ").append(a.name).append(' ').append(((got >>> a.bit) & 1))
                    .append(' ').append(a.display.replace('\n', ' ')).append('\n');
        }
        for (Map.Entry<String, Integer> e : statIds.entrySet()) {
            sb.append("stat ").append(e.getKey()).append(' ')
                    .append(bits.containsKey(e.getValue()) ? bits.get(e.getValue()) : 0).append('\n');
        }
        dir.mkdirs();
        // The file is written to a temporary file and then renamed, so a reader never sees a
        // half-written state.
        File tmp = new File(dir, "state.tmp");
        try (OutputStream os = new FileOutputStream(tmp)) {
            os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A failed rename throws, and the previous state file stays as it was.
        if (!tmp.renameTo(state)) throw new IOException("cannot write " + state);
    }

    private void notifyUnlocked(List<String> names) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel("steam",
                    "Steam achievements", NotificationManager.IMPORTANCE_DEFAULT));
            String text = String.join(", ", names);
            Notification n = new Notification.Builder(ctx, "steam")
                    .setSmallIcon(android.R.drawable.star_on)
                    .setContentTitle(names.size() == 1 ? "Steam achievement unlocked"
                            : names.size() + " Steam achievements unlocked")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .build();
            // The id is fixed, so a newer unlock notification replaces the one before it.
            nm.notify(22506, n);
        } catch (Throwable t) {
            Log.w(TAG, "notification", t);
        }
    }

    /* ---- pending-file IO ---- */

    private static List<String> readLines(File f) {
        List<String> out = new ArrayList<>();
        if (!f.isFile()) return out;
        try {
            for (String line : new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                // Lines are trimmed and blank ones dropped. A read error yields an empty list,
                // which callers treat the same as a missing file.
                if (!line.trim().isEmpty()) out.add(line.trim());
            }
        } catch (IOException ignored) {}
        return out;
    }

    private static void append(File f, List<String> lines) throws IOException {
        try (OutputStream os = new FileOutputStream(f, true)) {
            for (String line : lines) os.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class TokenRejected extends IOException {
        TokenRejected(EResult r) {
            super("Steam asks you to sign in again (" + r + ")");
        }
    }

    static String message(Throwable t) {
        // This unwraps ExecutionException and causes that carry no message, so the user sees the
        // underlying reason rather than a wrapper.
        while (t.getCause() != null && (t instanceof ExecutionException || t.getMessage() == null))
            t = t.getCause();
        // A timeout on any 30 s wait ends up here.
        if (t instanceof TimeoutException)
            return "Steam did not answer in time (no internet?)";
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }
}
