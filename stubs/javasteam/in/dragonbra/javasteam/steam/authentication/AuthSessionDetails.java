// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.authentication;

public class AuthSessionDetails {
    public String deviceFriendlyName;
    public boolean persistentSession;
}
