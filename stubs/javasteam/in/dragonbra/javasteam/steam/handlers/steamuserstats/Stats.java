// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.handlers.steamuserstats;

public final class Stats {
    private final int statId, statValue;

    public Stats(int statId, int statValue) { this.statId = statId; this.statValue = statValue; }

    public int getStatId() { return statId; }

    public int getStatValue() { return statValue; }
}
