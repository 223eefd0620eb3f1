// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.rpc.service;

import in.dragonbra.javasteam.LocalSteam;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesCloudSteamclient.CCloud_ClientDeleteFile_Request;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.AsyncJobSingle;

import java.io.File;

/** The unified Cloud service: marks a cloud file deleted. */
public final class Cloud {
    private final SteamClient client;

    public Cloud(SteamClient client) { this.client = client; }

    public AsyncJobSingle<EResult> clientDeleteFile(CCloud_ClientDeleteFile_Request req) {
        File f = new File(LocalSteam.cloud(req.appid, client.account()), req.filename);
        boolean ok = f.isFile() && f.renameTo(new File(f.getPath() + ".deleted"));
        if (ok) LocalSteam.changed(req.appid, client.account());
        return new AsyncJobSingle<>(ok ? EResult.OK : EResult.FileNotFound);
    }
}
