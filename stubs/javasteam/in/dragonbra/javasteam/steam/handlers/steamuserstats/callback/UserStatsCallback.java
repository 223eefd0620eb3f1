// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamuserstats.callback;

import in.dragonbra.javasteam.LocalSteam;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamuserstats.Stats;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/** The app's stats schema and the account's stored values. */
public final class UserStatsCallback {
    private final EResult result;
    private final Blob schema;
    private final KeyValue schemaKeyValues;
    private final List<Stats> stats = new ArrayList<>();
    private final int crcStats;

    private UserStatsCallback(EResult result, String schemaText) {
        this.result = result;
        this.schema = new Blob(schemaText == null ? new byte[0] : schemaText.getBytes(StandardCharsets.UTF_8));
        this.schemaKeyValues = schemaText == null ? new KeyValue(null) : KeyValue.parse(schemaText);
        CRC32 crc = new CRC32();
        crc.update(schema.bytes);
        this.crcStats = (int) crc.getValue();
    }

    /** Answers for an account that owns the app and an app with a schema; else Fail. */
    public static UserStatsCallback of(String account, int app) {
        String text = LocalSteam.read(new File(LocalSteam.app(app), "stats/schema.vdf"));
        if (account == null || text == null || !LocalSteam.owns(account, app)) return new UserStatsCallback(EResult.Fail, null);
        UserStatsCallback r = new UserStatsCallback(EResult.OK, text);
        for (Map.Entry<Integer, Integer> e : LocalSteam.readStats(app, account).entrySet())
            r.stats.add(new Stats(e.getKey(), e.getValue()));
        return r;
    }

    public EResult getResult() { return result; }

    public Blob getSchema() { return schema; }

    public List<Stats> getStats() { return stats; }

    public int getCrcStats() { return crcStats; }

    public KeyValue getSchemaKeyValues() { return schemaKeyValues; }

    /** The schema as sent. */
    public static final class Blob {
        final byte[] bytes;

        Blob(byte[] bytes) { this.bytes = bytes; }

        public int size() { return bytes.length; }
    }
}
