// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

public final class SteamUnifiedMessages {
    private final SteamClient client;

    public SteamUnifiedMessages(SteamClient client) { this.client = client; }

    public <T> T createService(Class<T> service) {
        try {
            return service.getConstructor(SteamClient.class).newInstance(client);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(service.getName(), e);
        }
    }
}
