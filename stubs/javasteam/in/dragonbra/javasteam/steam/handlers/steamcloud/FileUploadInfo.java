// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.List;

public final class FileUploadInfo {
    private final List<FileUploadBlockDetails> blockRequests;

    public FileUploadInfo(List<FileUploadBlockDetails> blockRequests) { this.blockRequests = blockRequests; }

    public List<FileUploadBlockDetails> getBlockRequests() { return blockRequests; }
}
