// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.networking.steam3;

public enum ProtocolTypes { WEB_SOCKET }
