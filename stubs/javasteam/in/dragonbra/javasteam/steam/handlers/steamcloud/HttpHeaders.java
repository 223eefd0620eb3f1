// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamcloud;

public final class HttpHeaders {
    private final String name, value;

    public HttpHeaders(String name, String value) { this.name = name; this.value = value; }

    public String getName() { return name; }

    public String getValue() { return value; }
}
