// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.types;

/** An opaque job number, matching a reply to its request. */
public final class JobID {
    public final long value;

    public JobID(long value) { this.value = value; }

    @Override public boolean equals(Object o) { return o instanceof JobID && ((JobID) o).value == value; }

    @Override public int hashCode() { return Long.hashCode(value); }
}
