// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import java.util.Map;

public final class PICSTokensCallback {
    private final Map<Integer, Long> appTokens;

    public PICSTokensCallback(Map<Integer, Long> appTokens) { this.appTokens = appTokens; }

    public Map<Integer, Long> getAppTokens() { return appTokens; }
}
