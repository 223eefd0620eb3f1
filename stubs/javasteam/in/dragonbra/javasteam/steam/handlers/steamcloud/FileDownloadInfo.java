// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.List;

public final class FileDownloadInfo {
    private final String urlHost, urlPath;
    private final int rawFileSize;

    public FileDownloadInfo(String urlHost, String urlPath, int rawFileSize) {
        this.urlHost = urlHost;
        this.urlPath = urlPath;
        this.rawFileSize = rawFileSize;
    }

    public String getUrlHost() { return urlHost; }

    public boolean getUseHttps() { return false; }

    public String getUrlPath() { return urlPath; }

    public List<HttpHeaders> getRequestHeaders() { return List.of(new HttpHeaders("Accept", "*/*")); }

    public int getRawFileSize() { return rawFileSize; }

    public int getFileSize() { return rawFileSize; }
}
