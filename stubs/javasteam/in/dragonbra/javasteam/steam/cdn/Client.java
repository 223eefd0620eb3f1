// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.cdn;

import in.dragonbra.javasteam.LocalSteam;
import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The depot download: manifests listing the depot's files, and their chunks' bytes. */
public final class Client implements AutoCloseable {
    /**
     * Rather than downloading from a CDN server, builds the manifest from the depot folder, in
     * chunks of LocalSteam.CHUNK bytes, and reads each chunk as plain bytes; server, request code
     * and depot key are ignored, so nothing is decrypted or decompressed.
     */
    public Client(SteamClient client) {}

    public CompletableFuture<DepotManifest> downloadManifestFuture(int depot, long gid, long requestCode,
                                                                  Server server, byte[] depotKey) {
        return CompletableFuture.supplyAsync(() -> {
            if (LocalSteam.manifestGid(depot) != gid) throw new IllegalStateException("no manifest " + gid);
            List<FileData> files = new ArrayList<>();
            try {
                for (Map.Entry<String, File> e : LocalSteam.depotListing(depot).entrySet()) {
                    File f = e.getValue();
                    if (f.isDirectory()) {
                        files.add(new FileData(e.getKey(), EnumSet.of(EDepotFileFlag.Directory), 0, new byte[20],
                                new ArrayList<>()));
                        continue;
                    }
                    List<ChunkData> chunks = new ArrayList<>();
                    for (long at = 0; at < f.length(); at += LocalSteam.CHUNK) {
                        chunks.add(new ChunkData(f, at, (int) Math.min(LocalSteam.CHUNK, f.length() - at)));
                    }
                    files.add(new FileData(e.getKey(), EnumSet.noneOf(EDepotFileFlag.class), f.length(),
                            LocalSteam.sha1(LocalSteam.bytes(f)), chunks));
                }
            } catch (java.io.IOException ex) {
                throw new IllegalStateException(ex);
            }
            return new DepotManifest(files);
        });
    }

    public CompletableFuture<Integer> downloadDepotChunkFuture(int depot, ChunkData chunk, Server server,
                                                             byte[] buffer, byte[] depotKey) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return LocalSteam.readChunk(chunk.source, chunk.getOffset(), buffer, chunk.getUncompressedLength());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override public void close() {}
}
