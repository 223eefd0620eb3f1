// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.List;

/** One PUT of a whole file to the local Steam's loopback server. */
public final class FileUploadBlockDetails {
    private final String urlHost, urlPath;
    private final int blockLength;

    public FileUploadBlockDetails(String urlHost, String urlPath, int blockLength) {
        this.urlHost = urlHost;
        this.urlPath = urlPath;
        this.blockLength = blockLength;
    }

    public int getHttpMethod() { return 4; }

    public boolean getUseHttps() { return false; }

    public String getUrlHost() { return urlHost; }

    public String getUrlPath() { return urlPath; }

    public List<HttpHeaders> getRequestHeaders() { return List.of(new HttpHeaders("Content-Type", "application/octet-stream")); }

    public byte[] getExplicitBodyData() { return null; }

    public long getBlockOffset() { return 0; }

    public int getBlockLength() { return blockLength; }
}
