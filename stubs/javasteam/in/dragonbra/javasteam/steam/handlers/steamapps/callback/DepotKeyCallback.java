// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.enums.EResult;

public final class DepotKeyCallback {
    private final EResult result;
    private final byte[] depotKey;

    public DepotKeyCallback(EResult result, byte[] depotKey) { this.result = result; this.depotKey = depotKey; }

    public EResult getResult() { return result; }

    public byte[] getDepotKey() { return depotKey; }
}
