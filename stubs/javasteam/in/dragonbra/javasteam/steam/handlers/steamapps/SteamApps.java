// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.LocalSteam;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.AppOwnershipTicketCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSTokensCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.AsyncJobSingle;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Ownership, depot keys and product info, for the apps the signed-in account owns. */
public final class SteamApps {
    /**
     * Answers from the local Steam folder instead of Steam's servers: the depot key is a SHA-1 of
     * the depot number's text, the access token is derived from the account name and app id, and
     * package requests are ignored.
     */
    private final SteamClient client;

    public SteamApps(SteamClient client) { this.client = client; }

    private boolean owns(int app) { return LocalSteam.owns(client.account(), app); }

    public AsyncJobSingle<AppOwnershipTicketCallback> getAppOwnershipTicket(int app) {
        return new AsyncJobSingle<>(new AppOwnershipTicketCallback(owns(app) ? EResult.OK : EResult.AccessDenied));
    }

    public AsyncJobSingle<DepotKeyCallback> getDepotDecryptionKey(int depot, int app) {
        boolean ok = owns(app) && LocalSteam.appOfDepot(depot) == app;
        return new AsyncJobSingle<>(new DepotKeyCallback(ok ? EResult.OK : EResult.AccessDenied,
                ok ? LocalSteam.sha1(("depot " + depot).getBytes(StandardCharsets.UTF_8)) : null));
    }

    public AsyncJobSingle<PICSTokensCallback> picsGetAccessTokens(int app, Integer pkg) {
        Map<Integer, Long> tokens = new HashMap<>();
        if (owns(app)) tokens.put(app, (long) (client.account().hashCode() & 0x7fffffff) * 31 + app);
        return new AsyncJobSingle<>(new PICSTokensCallback(tokens));
    }

    public AsyncJobMultiple<PICSProductInfoCallback> picsGetProductInfo(List<PICSRequest> apps, List<PICSRequest> packages) {
        Map<Integer, PICSProductInfo> found = new HashMap<>();
        for (PICSRequest r : apps) {
            if (LocalSteam.app(r.id).isDirectory()) found.put(r.id, new PICSProductInfo(LocalSteam.appInfo(r.id)));
        }
        return new AsyncJobMultiple<>(Collections.singletonList(new PICSProductInfoCallback(found)));
    }
}
