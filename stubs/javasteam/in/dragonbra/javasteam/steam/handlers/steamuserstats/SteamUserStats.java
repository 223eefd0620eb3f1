// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamuserstats;

import in.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.SteamID;

public final class SteamUserStats {
    private final SteamClient client;

    public SteamUserStats(SteamClient client) { this.client = client; }

    public AsyncJobSingle<UserStatsCallback> getUserStats(int app, SteamID user) {
        String me = client.account();
        boolean mine = me != null && client.getSteamID().convertToUInt64() == user.convertToUInt64();
        return new AsyncJobSingle<>(UserStatsCallback.of(mine ? me : null, app));
    }
}
