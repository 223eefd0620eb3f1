// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.LocalSteam;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

/** Signs in with a token the local Steam issued to that account. */
public final class SteamUser {
    private final SteamClient client;

    public SteamUser(SteamClient client) { this.client = client; }

    public void logOn(LogOnDetails details) {
        EResult r = LocalSteam.checkToken(details.username, details.accessToken);
        if (r == EResult.OK) client.signedIn(details.username);
        client.callbacks.add(new LoggedOnCallback(r, LocalSteam.CELL));
    }

    public void logOff() { client.signedIn(null); }
}
