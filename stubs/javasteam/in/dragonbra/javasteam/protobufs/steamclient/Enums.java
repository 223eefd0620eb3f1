// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.protobufs.steamclient;

public final class Enums {
    private Enums() {}

    public enum ECloudStoragePersistState { k_ECloudStoragePersistStatePersisted, k_ECloudStoragePersistStateDeleted }
}
