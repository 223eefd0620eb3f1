// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import in.dragonbra.javasteam.protobufs.steamclient.Enums.ECloudStoragePersistState;

import java.util.Date;

public final class AppFileInfo {
    private final int pathPrefixIndex;
    private final String filename;
    private final ECloudStoragePersistState persistState;
    private final byte[] shaFile;
    private final Date timestamp;
    private final int rawFileSize;

    public AppFileInfo(int pathPrefixIndex, String filename, ECloudStoragePersistState persistState,
                       byte[] shaFile, Date timestamp, int rawFileSize) {
        this.pathPrefixIndex = pathPrefixIndex;
        this.filename = filename;
        this.persistState = persistState;
        this.shaFile = shaFile;
        this.timestamp = timestamp;
        this.rawFileSize = rawFileSize;
    }

    public int getPathPrefixIndex() { return pathPrefixIndex; }

    public String getFilename() { return filename; }

    public ECloudStoragePersistState getPersistState() { return persistState; }

    public byte[] getShaFile() { return shaFile; }

    public Date getTimestamp() { return timestamp; }

    public int getRawFileSize() { return rawFileSize; }
}
