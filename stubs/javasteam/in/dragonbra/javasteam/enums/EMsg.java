// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.enums;

public enum EMsg { ClientGamesPlayedWithDataBlob, ClientGetUserStats, ClientStoreUserStats2 }
