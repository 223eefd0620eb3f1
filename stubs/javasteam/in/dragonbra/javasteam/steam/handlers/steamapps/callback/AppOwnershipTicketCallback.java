// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.enums.EResult;

public final class AppOwnershipTicketCallback {
    private final EResult result;

    public AppOwnershipTicketCallback(EResult result) { this.result = result; }

    public EResult getResult() { return result; }
}
