// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.steamclient;

import in.dragonbra.javasteam.LocalSteam;
import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.configuration.SteamConfiguration;
import in.dragonbra.javasteam.types.JobID;
import in.dragonbra.javasteam.types.SteamID;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/** A connection to the local Steam: its callbacks, its handlers, its signed-in account. */
public class SteamClient {
    public final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
    private final Map<Class<?>, Object> handlers = new HashMap<>();
    private final Map<JobID, CompletableFuture<Object>> jobs = new ConcurrentHashMap<>();
    private final AtomicLong nextJob = new AtomicLong(1);
    private volatile String account;

    /**
     * The configuration is ignored in this stub, unlike JavaSteam, whose client keeps it and uses
     * it to choose how it connects.
     */
    public SteamClient(SteamConfiguration configuration) {}

    public synchronized <T> T getHandler(Class<T> type) {
        Object h = handlers.get(type);
        if (h == null) {
            try {
                h = type.getConstructor(SteamClient.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no handler " + type.getName(), e);
            }
            handlers.put(type, h);
        }
        return type.cast(h);
    }

    /** Connects when the local Steam folder exists; otherwise Steam cannot be reached. */
    public void connect() {
        java.io.File dir = LocalSteam.dir();
        callbacks.add(dir != null && dir.isDirectory() ? new ConnectedCallback() : new DisconnectedCallback());
    }

    public void disconnect() {
        account = null;
        callbacks.add(new DisconnectedCallback());
    }

    public void send(ClientMsgProtobuf<?> msg) {
        // In this stub the message is handled in-process and any reply completes the waiting job
        // at once, unlike JavaSteam, which sends the message over the network to Steam.
        Object reply = msg.handle(this);
        if (reply != null && msg.getSourceJobID() != null) answer(msg.getSourceJobID(), reply);
    }

    public JobID getNextJobID() { return new JobID(nextJob.getAndIncrement()); }

    public SteamID getSteamID() {
        return account == null ? null : new SteamID(LocalSteam.steamId(account));
    }

    /* ---- the stand-in's own ---- */

    public String account() { return account; }

    public void signedIn(String name) { account = name; }

    @SuppressWarnings("unchecked")
    public <T> CompletableFuture<T> awaitJob(JobID id) {
        return (CompletableFuture<T>) jobs.computeIfAbsent(id, k -> new CompletableFuture<>());
    }

    private void answer(JobID id, Object reply) {
        jobs.computeIfAbsent(id, k -> new CompletableFuture<>()).complete(reply);
        jobs.remove(id);
    }
}
