// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.types;

import java.util.List;

/** The file list of one depot; the stand-in's names are never encrypted. */
public final class DepotManifest {
    private final List<FileData> files;

    public DepotManifest(List<FileData> files) { this.files = files; }

    public boolean getFilenamesEncrypted() { return false; }

    public boolean decryptFilenames(byte[] key) { return true; }

    public List<FileData> getFiles() { return files; }
}
