// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.concurrent.CompletableFuture;

public final class SteamAuthentication {
    public SteamAuthentication(SteamClient client) {}

    public CompletableFuture<QrAuthSession> beginAuthSessionViaQR(AuthSessionDetails details) {
        return CompletableFuture.completedFuture(new QrAuthSession());
    }
}
