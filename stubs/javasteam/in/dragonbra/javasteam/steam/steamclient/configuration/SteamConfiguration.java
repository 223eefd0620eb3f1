// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.steamclient.configuration;

import in.dragonbra.javasteam.networking.steam3.ProtocolTypes;

import java.util.function.Consumer;

public final class SteamConfiguration {
    private ProtocolTypes protocol = ProtocolTypes.WEB_SOCKET;

    private SteamConfiguration() {}

    public static SteamConfiguration create(Consumer<Builder> configure) {
        Builder b = new Builder();
        configure.accept(b);
        return b.config;
    }

    public static final class Builder {
        final SteamConfiguration config = new SteamConfiguration();

        public Builder withProtocolTypes(ProtocolTypes types) {
            config.protocol = types;
            return this;
        }
    }
}
