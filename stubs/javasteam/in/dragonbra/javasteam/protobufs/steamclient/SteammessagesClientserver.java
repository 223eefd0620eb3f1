// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.protobufs.steamclient;

import in.dragonbra.javasteam.LocalSteam;
import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the generated protobuf message, this builder acts on the local Steam when handled: it
 * overwrites the account's playing file with one game id per line.
 */
public final class SteammessagesClientserver {
    private SteammessagesClientserver() {}

    public static final class CMsgClientGamesPlayed {
        public static Builder newBuilder() { return new Builder(); }

        /** Records the games the account now plays (none: an empty file). */
        public static final class Builder implements ClientMsgProtobuf.Handled {
            private final List<GamePlayed.Builder> games = new ArrayList<>();

            public Builder addGamesPlayed(GamePlayed.Builder game) {
                games.add(game);
                return this;
            }

            @Override public Object handle(SteamClient client) {
                StringBuilder sb = new StringBuilder();
                for (GamePlayed.Builder g : games) sb.append(g.gameId).append('\n');
                LocalSteam.write(new File(LocalSteam.account(client.account()), "playing"),
                        sb.toString().getBytes(StandardCharsets.UTF_8));
                return null;
            }
        }

        public static final class GamePlayed {
            public static Builder newBuilder() { return new Builder(); }

            public static final class Builder {
                long gameId;

                public Builder setGameId(long id) {
                    gameId = id;
                    return this;
                }
            }
        }
    }
}
