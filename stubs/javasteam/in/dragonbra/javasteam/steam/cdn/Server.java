// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.cdn;

public final class Server {
    private final String type, host;

    public Server(String type, String host) { this.type = type; this.host = host; }

    public String getType() { return type; }

    @Override public String toString() { return type + " " + host; }
}
