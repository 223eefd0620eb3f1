// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamcontent;

import in.dragonbra.javasteam.steam.cdn.Server;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.Arrays;
import java.util.List;

import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Deferred;

/** The content servers, all of them the local Steam's folder. */
public final class SteamContent {
    public SteamContent(SteamClient client) {}

    public Deferred<List<Server>> getServersForSteamPipe(int cellId, int max, CoroutineScope scope) {
        return CompletableDeferredKt.CompletableDeferred(Arrays.asList(
                new Server("CDN", "cdn1.local"), new Server("SteamCache", "cache.local"),
                new Server("CS", "cs.local")));
    }

    public Deferred<Long> getManifestRequestCode(int depot, int app, long gid, String branch, String password,
                                                 CoroutineScope scope) {
        return CompletableDeferredKt.CompletableDeferred(gid ^ ((long) depot << 20) ^ app);
    }
}
