// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamapps;

public final class PICSRequest {
    public final int id;
    public final long accessToken;

    public PICSRequest(int id, long accessToken) { this.id = id; this.accessToken = accessToken; }
}
