package com.dravavik;

import java.io.File;
import java.util.Set;

/** Mod downloads; placeholder until its issue lands. */
final class ModDownloader {
    private static final String ISSUE = "ModDownloader, and the mod catalog and download-queue jobs";

    interface Progress { void update(String phase, long got, long total); }

    static class Result {
        String error, file;
    }

    Result install(String id, String folder, String[] links, long expectedBytes, Progress cb) { throw new UnsupportedOperationException(ISSUE); }

    void requestPause() { throw new UnsupportedOperationException(ISSUE); }

    void requestCancel() { throw new UnsupportedOperationException(ISSUE); }

    void discard(String modId) { throw new UnsupportedOperationException(ISSUE); }

    long sweep(Set<String> keepIds) { throw new UnsupportedOperationException(ISSUE); }

    File installingMarker(String modId) { throw new UnsupportedOperationException(ISSUE); }

    static String resolve(String url) { throw new UnsupportedOperationException(ISSUE); }

    static byte[] get(String url) { throw new UnsupportedOperationException(ISSUE); }

    static String safe(String name) { throw new UnsupportedOperationException(ISSUE); }

    static String human(long bytes) { throw new UnsupportedOperationException(ISSUE); }

    static void deleteTree(File f) { throw new UnsupportedOperationException(ISSUE); }
}
