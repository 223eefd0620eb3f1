// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.types;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

/** One reply to one request. */
public class AsyncJobSingle<T> {
    private final CompletableFuture<T> future;

    /** A job the client completes when the reply carrying this job id comes in. */
    public AsyncJobSingle(SteamClient client, JobID jobId) {
        this.future = client.awaitJob(jobId);
    }

    /** A job already answered. */
    public AsyncJobSingle(T result) {
        this.future = CompletableFuture.completedFuture(result);
    }

    public CompletableFuture<T> toFuture() { return future; }
}
