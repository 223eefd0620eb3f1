// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.authentication;

public final class AuthPollResult {
    private final String accountName, refreshToken;

    public AuthPollResult(String accountName, String refreshToken) {
        this.accountName = accountName;
        this.refreshToken = refreshToken;
    }

    public String getAccountName() { return accountName; }

    public String getRefreshToken() { return refreshToken; }
}
