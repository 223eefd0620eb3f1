// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

import in.dragonbra.javasteam.enums.EResult;

public final class LoggedOnCallback {
    private final EResult result;
    private final int cellID;

    public LoggedOnCallback(EResult result, int cellID) { this.result = result; this.cellID = cellID; }

    public EResult getResult() { return result; }

    public int getCellID() { return cellID; }
}
