// Stands in for JavaSteam (served by no registry here): only the members DravaVik calls, backed by LocalSteam.
package in.dragonbra.javasteam.types;

import java.io.File;

/** One piece of a depot file: where it starts and how long it is. */
public final class ChunkData {
    /** The depot file this chunk is cut from (the stand-in's CDN reads it). */
    public final File source;
    private final long offset;
    private final int length;

    public ChunkData(File source, long offset, int length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }

    public long getOffset() { return offset; }

    public int getUncompressedLength() { return length; }

    public int getCompressedLength() { return length; }
}
