/*
 * Checks GameBuild's own file handling in an APK without a build kit. Constructing a GameBuild
 * moves an older build layout under the remastered edition when its stamp carries
 * GameBuild.REMASTER_SHA1, and deletes it when the stamp carries anything else. A libff8.so in the
 * native library dir counts as built for both editions. A stamped lift is not reused without a
 * kit, and forget deletes an edition's work folder, library and stamp.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GameBuild's own logic on the files it manages (the kit that runs the build is not shipped). */
@RunWith(RobolectricTestRunner.class)
public class GameBuildTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();

    @Test
    public void theOldLayoutMovesUnderItsEditionAndAnUnknownOneGoes() throws Exception {
        // The old layout: one build folder and game/libff7 files, stamped with lift1 and
        // REMASTER_SHA1.
        GameInstallTest.put(new File(files, "build/stamp"), "lift1 " + GameBuild.REMASTER_SHA1);
        GameInstallTest.put(new File(files, "build/obj/a.o"), "object");
        GameInstallTest.put(new File(files, "game/libff7.so"), "lib");
        GameInstallTest.put(new File(files, "game/libff7.stamp"), "kit1");
        // The constructor alone does the move: build becomes build-remastered, and the library and
        // its stamp take the libff8-remastered names.
        new GameBuild(app, "2013");
        assertTrue(new File(files, "build-remastered/obj/a.o").isFile());
        assertEquals("lib", GameInstallTest.read(new File(files, "game/libff8-remastered.so")));
        assertEquals("kit1", GameInstallTest.read(new File(files, "game/libff8-remastered.stamp")));
        assertFalse(new File(files, "build").exists());

        // A stamp with an unknown value: the old build folder and game/libff8.so are deleted
        // rather than moved, and no build-2013 is made.
        GameInstallTest.put(new File(files, "build/stamp"), "lift1 0123");
        GameInstallTest.put(new File(files, "game/libff8.so"), "lib");
        new GameBuild(app, "2013");
        assertFalse(new File(files, "build").exists());
        assertFalse(new File(files, "game/libff8.so").exists());
        assertFalse(new File(files, "build-2013").exists());
    }

    @Test
    public void aBundledLibraryCountsAsBuiltForBothEditions() throws Exception {
        // lib sits beside the files folder and starts empty, so nothing counts as built until
        // libff8.so appears.
        File lib = new File(files.getParentFile(), "lib");
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        assertFalse(new GameBuild(app, "2013").built());
        GameInstallTest.put(new File(lib, "libff8.so"), "engine");
        assertTrue(new GameBuild(app, "2013").built());
        assertTrue(new GameBuild(app, "remastered").built());
    }

    @Test
    public void withoutTheKitNothingIsRelinkedAndForgetDropsWhatWasBuilt() throws Exception {
        File work = new File(files, "build-2013");
        GameBuild b = new GameBuild(app, "2013");
        // A lift stamped for this exe, but by no kit: this APK has none, so it is not kept.
        GameInstallTest.put(new File(work, "lifted"), "");
        // The stamp is the lift version and EXE_SHA1 separated by a space, and lifted marks the
        // lift as present.
        GameInstallTest.put(new File(work, "stamp"), b.liftVersion() + " " + GameBuild.EXE_SHA1);
        assertFalse(b.relinkOnly());

        GameInstallTest.put(new File(files, "game/libff8-2013.so"), "lib");
        GameInstallTest.put(new File(files, "game/libff8-2013.stamp"), "kit");
        GameBuild.forget(app, "2013");
        assertFalse(work.exists());
        assertFalse(new File(files, "game/libff8-2013.so").exists());
        assertFalse(new File(files, "game/libff8-2013.stamp").exists());
    }
}
