// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;

import java.util.Map;

public final class PICSProductInfoCallback {
    private final Map<Integer, PICSProductInfo> apps;

    public PICSProductInfoCallback(Map<Integer, PICSProductInfo> apps) { this.apps = apps; }

    public Map<Integer, PICSProductInfo> getApps() { return apps; }
}
