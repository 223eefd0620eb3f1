// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.types;

public final class SteamID {
    private final long id;

    public SteamID(long id) { this.id = id; }

    public long convertToUInt64() { return id; }

    @Override public String toString() { return Long.toUnsignedString(id); }
}
