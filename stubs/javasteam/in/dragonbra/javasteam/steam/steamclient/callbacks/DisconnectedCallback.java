// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.steam.steamclient.callbacks;

public final class DisconnectedCallback {}
