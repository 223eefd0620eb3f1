// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.List;

public final class AppFileChangeList {
    private final long currentChangeNumber;
    private final List<String> pathPrefixes;
    private final List<AppFileInfo> files;

    public AppFileChangeList(long currentChangeNumber, List<String> pathPrefixes, List<AppFileInfo> files) {
        this.currentChangeNumber = currentChangeNumber;
        this.pathPrefixes = pathPrefixes;
        this.files = files;
    }

    public long getCurrentChangeNumber() { return currentChangeNumber; }

    public List<String> getPathPrefixes() { return pathPrefixes; }

    public List<AppFileInfo> getFiles() { return files; }
}
