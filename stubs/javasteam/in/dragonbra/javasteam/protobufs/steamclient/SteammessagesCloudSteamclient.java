// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.protobufs.steamclient;

/**
 * Keeps only app id and file name; explicit-delete flag and batch id are dropped, unlike protobuf
 * builders.
 */
public final class SteammessagesCloudSteamclient {
    private SteammessagesCloudSteamclient() {}

    public static final class CCloud_ClientDeleteFile_Request {
        public final int appid;
        public final String filename;

        private CCloud_ClientDeleteFile_Request(Builder b) {
            appid = b.appid;
            filename = b.filename;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            int appid;
            String filename;

            public Builder setAppid(int id) { appid = id; return this; }

            public Builder setFilename(String name) { filename = name; return this; }

            public Builder setIsExplicitDelete(boolean explicit) { return this; }

            public Builder setUploadBatchId(long batch) { return this; }

            public CCloud_ClientDeleteFile_Request build() { return new CCloud_ClientDeleteFile_Request(this); }
        }
    }
}
