// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamuser;

public final class LogOnDetails {
    String username, accessToken;

    public void setUsername(String name) { username = name; }

    public void setAccessToken(String token) { accessToken = token; }

    public void setLoginID(int id) {}

    public void setShouldRememberPassword(boolean remember) {}
}
