// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.types.KeyValue;

public final class PICSProductInfo {
    private final KeyValue keyValues;

    public PICSProductInfo(KeyValue keyValues) { this.keyValues = keyValues; }

    public KeyValue getKeyValues() { return keyValues; }
}
