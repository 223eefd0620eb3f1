// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.protobufs.steamclient;

import in.dragonbra.javasteam.LocalSteam;
import in.dragonbra.javasteam.base.ClientMsgProtobuf;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike protobuf builders, these drop the CRC, schema version and explicit-reset values; a stats
 * request answers for the signed-in account whatever user id it names, and a store is skipped
 * unless the settee is the signed-in account and it owns the game.
 */
public final class SteammessagesClientserverUserstats {
    private SteammessagesClientserverUserstats() {}

    public static final class CMsgClientGetUserStats {
        public static Builder newBuilder() { return new Builder(); }

        /** Answered with the app's schema and the user's stored values. */
        public static final class Builder implements ClientMsgProtobuf.Handled {
            long gameId, steamIdForUser;

            public Builder setGameId(long id) { gameId = id; return this; }

            public Builder setSteamIdForUser(long id) { steamIdForUser = id; return this; }

            public Builder setCrcStats(int crc) { return this; }

            public Builder setSchemaLocalVersion(int version) { return this; }

            @Override public Object handle(SteamClient client) {
                return UserStatsCallback.of(client.account(), (int) gameId);
            }
        }
    }

    public static final class CMsgClientStoreUserStats2 {
        public static Builder newBuilder() { return new Builder(); }

        /** Stores the values it carries for the settee, when that is the signed-in account. */
        public static final class Builder implements ClientMsgProtobuf.Handled {
            long gameId, settor, settee;
            final List<Stats.Builder> stats = new ArrayList<>();

            public Builder setGameId(long id) { gameId = id; return this; }

            public Builder setSettorSteamId(long id) { settor = id; return this; }

            public Builder setSetteeSteamId(long id) { settee = id; return this; }

            public Builder setCrcStats(int crc) { return this; }

            public Builder setExplicitReset(boolean reset) { return this; }

            public Builder addStats(Stats.Builder stat) { stats.add(stat); return this; }

            @Override public Object handle(SteamClient client) {
                String me = client.account();
                if (me == null || settee != LocalSteam.steamId(me) || !LocalSteam.owns(me, (int) gameId)) return null;
                Map<Integer, Integer> values = new LinkedHashMap<>();
                for (Stats.Builder s : stats) values.put(s.statId, s.statValue);
                LocalSteam.storeStats((int) gameId, me, values);
                return null;
            }
        }

        public static final class Stats {
            public static Builder newBuilder() { return new Builder(); }

            public static final class Builder {
                int statId, statValue;

                public Builder setStatId(int id) { statId = id; return this; }

                public Builder setStatValue(int value) { statValue = value; return this; }
            }
        }
    }
}
