package com.dravavik;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Makes a local Steam folder for the Steam stand-in, and signs the app in to it. */
final class LocalSteamFolder {
    final File dir;

    LocalSteamFolder(File dir) {
        this.dir = dir;
        System.setProperty("dravavik.steam.dir", dir.getPath());
    }

    static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    static void write(File f, String text) throws IOException {
        write(f, text.getBytes(StandardCharsets.UTF_8));
    }

    LocalSteamFolder account(String name, int... owns) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int app : owns) sb.append(app).append('\n');
        write(new File(dir, "accounts/" + name + "/owns"), sb.toString());
        return this;
    }

    /** A depot of an app, with its os list and language (null: none) and its files. */
    File depot(int app, int depot, String os, String language) throws IOException {
        File d = new File(dir, "apps/" + app + "/depots/" + depot);
        if (os != null) write(new File(d, "oslist"), os);
        if (language != null) write(new File(d, "language"), language);
        new File(d, "files").mkdirs();
        return new File(d, "files");
    }

    /** The depots of the 2013 release (with a French and a Mac depot), the Remastered and Lossless Scaling. */
    LocalSteamFolder games() throws IOException {
        File d = depot(SteamLink.APP_2013, 39151, "windows", null);
        write(new File(d, "FF8_EN.exe"), "the 2013 program");
        write(new File(d, "Data/field.fs"), "fields");
        write(new File(d, "Data/lang-en/menu.fs"), "menu");
        write(new File(d, "Data/lang-fr/menu.fs"), "menu fr");
        write(new File(depot(SteamLink.APP_2013, 39152, "windows", "french"), "Data/x.fs"), "fr");
        write(new File(depot(SteamLink.APP_2013, 39153, "macos", null), "Data/y.fs"), "mac");
        File r = depot(SteamLink.APP_REMASTERED, 1026681, "windows", "");
        write(new File(r, "FFVIII_EN.exe.dat"), GameInstallTest.dat("program".getBytes()));
        write(new File(r, "main.zzz"), "main");
        write(new File(r, "other.zzz"), "other");
        write(new File(depot(993090, 993091, "windows", null), "Tools/Lossless.dll"), "dll");
        return this;
    }

    /** Signs the app in as {@code name} with a token the stand-in issued. */
    LocalSteamFolder signIn(Context c, String name) throws IOException {
        String token = "t" + name;
        write(new File(dir, "accounts/" + name + "/tokens/" + token), "ok");
        c.getSharedPreferences("steam", Context.MODE_PRIVATE).edit()
                .putString("account", name).putString("token", token).commit();
        return this;
    }
}
