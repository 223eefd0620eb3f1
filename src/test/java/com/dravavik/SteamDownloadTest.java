/*
 * Runs Steam game downloads through JobService against a temporary LocalSteamFolder. download()
 * starts a STEAM job, optionally pauses it, runs it with Jobs.runJob and returns
 * JobService.status; the tests read null as a finished download and text as a paused, stopped or
 * refused one. The checks cover pause and resume, the repair of a damaged file, both editions at
 * once, an account that lacks an app, a directly fetched extra app and the STEAM_DOWNLOAD
 * broadcast. JobService.running and GameBuild.running are static, so reset() clears them after
 * every test so that one test's job cannot block the next test's start.
 */
package com.dravavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game downloaded from the Steam stand-in by JobService, and the STEAM_DOWNLOAD test broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SteamDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalSteamFolder steam;

    @Before public void setUp() throws Exception {
        steam = new LocalSteamFolder(tmp.newFolder("steam")).games();
    }

    @After public void reset() {
        JobService.running = null;
        GameBuild.running = false;
    }

    /**
     * start must accept the job (true), or the test fails before running anything. With
     * pauseFirst, pause() comes before runJob, so the run ends with a status beginning "Paused.".
     */
    String download(String arg, boolean pauseFirst) throws Exception {
        assertTrue(JobService.start(app, JobService.STEAM, arg));
        if (pauseFirst) JobService.pause();
        Jobs.runJob(app);
        return JobService.status;
    }

    @Test
    public void downloadsThe2013ReleaseWithPauseAndContinueThenMendsAWrongFile() throws Exception {
        steam.account("alice", SteamLink.APP_2013);
        steam.signIn(app, "alice");
        // After the pause, resume() must accept and the second run completes the install. Only the
        // wrapped program is placed, and lang-fr, x.fs and y.fs are left out of the edition's
        // folder.
        assertTrue(download("2013", true).startsWith("Paused."));
        assertTrue(JobService.resume(app));
        Jobs.runJob(app);
        GameInstall install = new GameInstall(app);
        assertTrue(install.has("2013"));
        assertEquals("the 2013 program", GameInstallTest.read(new File(install.game, SteamFiles.WRAPPED_EXE)));
        assertFalse(new File(install.game, "Data/lang-fr").exists());
        assertFalse(new File(install.game, "Data/x.fs").exists());
        assertFalse(new File(install.game, "Data/y.fs").exists());
        Jobs.runBuild(app);

        File exe = new File(install.game, SteamFiles.WRAPPED_EXE);
        // The program gets a modification time of 1000 before the second download. That time is
        // still 1000 afterwards while the damaged field.fs is back to "fields", so the repeat
        // download rewrote only the file whose contents differed.
        exe.setLastModified(1000);
        GameInstallTest.put(new File(install.game, "Data/field.fs"), "damaged");
        assertNull(download("2013", false));
        assertEquals("fields", GameInstallTest.read(new File(install.game, "Data/field.fs")));
        assertEquals(1000, exe.lastModified());

        // With Steam out of reach the download stops having changed nothing: the edition stays whole.
        Jobs.runBuild(app);
        System.setProperty("dravavik.steam.dir", "");
        assertTrue(download("2013", false).startsWith("Stopped: "));
        assertTrue(install.has("2013"));
    }

    @Test
    public void downloadsBothEditions() throws Exception {
        steam.account("alice", SteamLink.APP_2013, SteamLink.APP_REMASTERED);
        steam.signIn(app, "alice");
        // BOTH fetches both editions in one job, after which edition() reports remastered and each
        // edition's folder is present.
        assertNull(download(JobService.BOTH, false));
        GameInstall install = new GameInstall(app);
        assertEquals("remastered", install.edition());
        assertTrue(install.has("remastered"));
        assertTrue(install.has("2013"));
        assertTrue(new String(Files.readAllBytes(install.program("remastered").toPath())).contains("program"));
    }

    @Test
    public void anAccountWithoutThe2013ReleaseIsTold() throws Exception {
        steam.account("bob", SteamLink.APP_REMASTERED);
        steam.signIn(app, "bob");
        // An account owning only the remastered app gets this exact refusal, built from
        // NEED_RERELEASE, as the status.
        assertEquals("Not downloaded: " + SteamFiles.NEED_RERELEASE + ".", download("2013", false));
    }

    @Test
    public void downloadsLosslessScalingsDll() throws Exception {
        steam.account("alice", SteamLink.APP_2013, 993090);
        steam.signIn(app, "alice");
        File dir = tmp.newFolder("framegen");
        // Calls downloadGame directly with a no-op progress callback and an unset AtomicBoolean; a
        // null return and Lossless.dll written into dir mark success for the "lossless" target.
        assertNull(new SteamFiles(new SteamLink(app)).downloadGame(dir, s -> { }, new AtomicBoolean(), "lossless"));
        assertEquals("dll", GameInstallTest.read(new File(dir, "Lossless.dll")));
    }

    @Test
    public void theSteamDownloadBroadcastFetchesTheOwnedEdition() throws Exception {
        steam.account("alice", SteamLink.APP_REMASTERED);
        steam.signIn(app, "alice");
        File dir = new File(tmp.getRoot(), "test-download");
        TestControlTest.send(app, new Intent(TestControl.PREFIX + "STEAM_DOWNLOAD").putExtra("dir", dir.getPath()));
        // The broadcast's download finishes off the test thread, so waitFor polls until both files
        // exist before the contents of main.zzz are compared.
        Jobs.waitFor(() -> new File(dir, "other.zzz").isFile() && new File(dir, "main.zzz").isFile());
        assertArrayEquals("main".getBytes(), Files.readAllBytes(new File(dir, "main.zzz").toPath()));
    }
}
