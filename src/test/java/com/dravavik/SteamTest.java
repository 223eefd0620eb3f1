/*
 * Tests SteamLink sign-in, achievement sync and token handling, and SteamFiles Cloud save sync,
 * checksums and folder deletion, against a LocalSteamFolder in a temporary folder. setUp gives
 * each test the account alice owning APP_2013 and a stats schema under apps/39150, but does not
 * sign in. Tests that need a login call signIn on the folder, and the QR tests sign in through the
 * link itself. Results are checked in the folder's own files: the stats file holds "stat value"
 * lines, and the cloud and cloud-sha1 trees hold saves and their checksums.
 */
package com.dravavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Steam sign-in, achievements and Cloud saves through SteamLink and SteamFiles, against the local
 * Steam stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SteamTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalSteamFolder steam;
    private File stats;

    /**
     * Stat 1 (ach_1) carries two achievements as bits, FIRST at bit 0 and SECOND at bit 1, each
     * with an English display name that sync() returns. Stat 2 is the plain stat gil.
     */
    static final String SCHEMA = "\"39150\" { \"stats\" {\n"
            + " \"1\" { \"name\" \"ach_1\" \"bits\" {\n"
            + "   \"0\" { \"name\" \"FIRST\" \"display\" { \"name\" { \"english\" \"First battle\" } } }\n"
            + "   \"1\" { \"name\" \"SECOND\" \"display\" { \"name\" { \"english\" \"Second battle\" } } } } }\n"
            + " \"2\" { \"name\" \"gil\" } } }";

    @Before public void setUp() throws Exception {
        steam = new LocalSteamFolder(tmp.newFolder("steam")).account("alice", SteamLink.APP_2013);
        LocalSteamFolder.write(new File(steam.dir, "apps/39150/stats/schema.vdf"), SCHEMA);
        stats = new File(steam.dir, "apps/39150/stats/alice.txt");
    }

    static String read(File f) throws Exception {
        // Trimming lets the comparisons ignore a trailing newline.
        return new String(Files.readAllBytes(f.toPath())).trim();
    }

    @Test
    public void qrSignInReadsTheAchievementsThenSignsOut() throws Exception {
        // The qr-approve file names the account that approves the QR login. signInQr runs on this
        // thread, first handing the listener the s.team URL and then calling done with null on
        // success, which is recorded as "ok".
        LocalSteamFolder.write(new File(steam.dir, "qr-approve"), "alice");
        SteamLink link = new SteamLink(app);
        String[] got = new String[2];
        link.signInQr(new SteamLink.QrListener() {
            @Override public void qr(String url) { got[0] = url; }
            @Override public void done(String error) { got[1] = error == null ? "ok" : error; }
        }, new Future<?>[1]);
        assertTrue(got[0].startsWith("https://s.team/q/"));
        assertEquals("ok", got[1]);
        assertTrue(link.signedIn());
        assertEquals("alice", link.account());
        // counts() is {0, 2} here and becomes {1, 2} once SECOND is synced, so it gives the
        // unlocked and total achievement counts from the schema.
        assertArrayEquals(new int[]{0, 2}, link.counts());
        link.signOut();
        assertFalse(link.signedIn());
    }

    @Test
    public void aCancelledSignInEnds() throws Exception {
        SteamLink link = new SteamLink(app);
        Future<?>[] poll = new Future<?>[1];
        String[] done = new String[1];
        // signInQr blocks while it polls, so it runs on its own thread. The link stores its
        // polling Future in poll[0]; the test waits for it, cancels with interrupt, and done
        // receives "cancelled" with no login kept.
        Thread t = new Thread(() -> link.signInQr(new SteamLink.QrListener() {
            @Override public void qr(String url) {}
            @Override public void done(String error) { done[0] = error; }
        }, poll));
        t.start();
        Jobs.waitFor(() -> poll[0] != null);
        poll[0].cancel(true);
        t.join(10000);
        assertEquals("cancelled", done[0]);
        assertFalse(link.signedIn());
    }

    @Test
    public void syncSendsPendingUnlocksAndADryRunSendsNothing() throws Exception {
        steam.signIn(app, "alice");
        SteamLink link = new SteamLink(app);
        // Pending unlocks are one achievement name per line. sync() sends them, returns their
        // display names, sets stat 1 to 2 (bit 1 for SECOND) and empties the queue, so waiting()
        // is 0.
        LocalSteamFolder.write(link.pending, "SECOND\n");
        assertEquals(List.of("Second battle"), link.sync());
        assertEquals("1 2", read(stats));
        assertArrayEquals(new int[]{1, 2}, link.counts());
        assertEquals(0, link.waiting());

        // With a dry-run file in the link's folder, sync() sends nothing and returns an empty
        // list, the stats file keeps "1 2", and FIRST stays queued, so waiting() is 1.
        LocalSteamFolder.write(new File(link.dir, "dry-run"), "");
        LocalSteamFolder.write(link.pending, "FIRST\n");
        assertTrue(link.sync().isEmpty());
        assertEquals("1 2", read(stats));
        assertEquals(1, link.waiting());
    }

    @Test
    public void twoAchievementsOnOneStatKeepBothBitsAndAStatOnlyRises() throws Exception {
        steam.signIn(app, "alice");
        // gil starts at 10. Queuing FIRST and SECOND sets bits 0 and 1, so stat 1 becomes 1|2 = 3,
        // while the tab-separated stat line asking for 5 leaves gil at 10 because a stat only
        // rises. A later 12 raises it to 12.
        LocalSteamFolder.write(stats, "2 10\n");
        SteamLink link = new SteamLink(app);
        LocalSteamFolder.write(link.pending, "FIRST\nSECOND\nstat\tgil\t5\n");
        assertEquals(2, link.sync().size());
        assertEquals("1 3\n2 10", read(stats));
        LocalSteamFolder.write(link.pending, "stat\tgil\t12\n");
        link.sync();
        assertEquals("1 3\n2 12", read(stats));
    }

    @Test
    public void aRejectedTokenClearsTheLogin() throws Exception {
        steam.signIn(app, "alice");
        // The revoked token makes sync() throw TokenRejected with "Revoked" in its message. The
        // login is then cleared: signedIn() is false and account() is empty.
        LocalSteamFolder.write(new File(steam.dir, "accounts/alice/tokens/talice"), "revoked");
        SteamLink link = new SteamLink(app);
        try {
            link.sync();
            fail();
        } catch (SteamLink.TokenRejected e) {
            assertTrue(e.getMessage().contains("Revoked"));
        }
        assertFalse(link.signedIn());
        assertEquals("", link.account());
    }

    static byte[] save(int mark) {
        // A save is a PC_SIZE array with a fixed four-byte header; the byte at offset 100 is the
        // mark that tells one test save from another in the byte comparisons.
        byte[] b = new byte[PsxSaves.PC_SIZE];
        b[0] = 0x71; b[1] = 0x73; b[2] = 0x27; b[3] = 0x06;
        b[100] = (byte) mark;
        return b;
    }

    @Test
    public void cloudSyncGoesUpAndDownAndKeepsTheLoserOfAConflict() throws Exception {
        steam.signIn(app, "alice");
        SteamLink link = new SteamLink(app);
        SteamFiles files = new SteamFiles(link);
        long id = in.dragonbra.javasteam.LocalSteam.steamId("alice");
        // The cloud path includes alice's Steam id, so saves land where the account's Cloud
        // listing expects them.
        File cloud = new File(steam.dir, "apps/39150/cloud/alice/%WinAppDataLocal%FINAL FANTASY VII Steam Edition/"
                + id + "/DravaVik");
        File saves = tmp.newFolder("saves");
        LocalSteamFolder.write(new File(saves, "save00.ff7"), save(1));
        LocalSteamFolder.write(new File(cloud, "save01.ff7"), save(2));

        // First sync: the local-only save00 goes up, the cloud-only save01 comes down, and each
        // arrives byte for byte.
        SteamFiles.SyncResult r = files.syncSaves(saves, false);
        assertEquals(List.of("save00.ff7"), r.up);
        assertEquals(List.of("save01.ff7"), r.down);
        assertArrayEquals(save(1), Files.readAllBytes(new File(cloud, "save00.ff7").toPath()));
        assertArrayEquals(save(2), Files.readAllBytes(new File(saves, "save01.ff7").toPath()));
        assertTrue(files.cloudListing().contains("save00.ff7"));

        // Both sides change: the phone's is newer, so it goes up and the cloud's is kept aside.
        LocalSteamFolder.write(new File(cloud, "save00.ff7"), save(3));
        new File(cloud, "save00.ff7").setLastModified(1000);
        new File(steam.dir, "apps/39150/cloud-sha1/alice/%WinAppDataLocal%FINAL FANTASY VII Steam Edition/"
                + id + "/DravaVik/save00.ff7").delete();
        LocalSteamFolder.write(new File(saves, "save00.ff7"), save(4));
        r = files.syncSaves(saves, false);
        assertEquals(List.of("save00.ff7"), r.conflicts);
        assertArrayEquals(save(4), Files.readAllBytes(new File(cloud, "save00.ff7").toPath()));
        // The cloud copy that lost the conflict, save(3), is kept as the only file in the link's
        // cloud-backup folder.
        File[] kept = new File(link.dir, "cloud-backup").listFiles();
        assertEquals(1, kept.length);
        assertArrayEquals(save(3), Files.readAllBytes(kept[0].toPath()));
    }

    @Test
    public void aCloudFileWhoseSha1DoesNotMatchIsRefused() throws Exception {
        steam.signIn(app, "alice");
        long id = in.dragonbra.javasteam.LocalSteam.steamId("alice");
        String path = "%WinAppDataLocal%FINAL FANTASY VII Steam Edition/" + id + "/DravaVik/save02.ff7";
        LocalSteamFolder.write(new File(steam.dir, "apps/39150/cloud/alice/" + path), save(5));
        // The checksum stored for save02 does not match the save, so syncSaves throws IOException
        // with this message and writes no local save02.
        LocalSteamFolder.write(new File(steam.dir, "apps/39150/cloud-sha1/alice/" + path), "00".repeat(20));
        File saves = tmp.newFolder("saves");
        try {
            new SteamFiles(new SteamLink(app)).syncSaves(saves, false);
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Steam Cloud's save02.ff7 did not match its checksum", e.getMessage());
        }
        assertFalse(new File(saves, "save02.ff7").exists());
    }

    @Test
    public void deletesATestFolderAndRefusesTheRealOnes() throws Exception {
        steam.signIn(app, "alice");
        // A Test folder and the real DravaVik folder sit side by side under the same account path.
        // Deleting "Test" removes its one file, the listing shows the deleted persist state, and
        // the DravaVik save remains.
        File test = new File(steam.dir, "apps/39150/cloud/alice/x/1/Test");
        LocalSteamFolder.write(new File(test, "save00.ff7"), save(1));
        LocalSteamFolder.write(new File(steam.dir, "apps/39150/cloud/alice/x/1/DravaVik/save00.ff7"), save(1));
        SteamFiles files = new SteamFiles(new SteamLink(app));
        assertEquals(1, files.deleteCloudFolder("Test"));
        assertTrue(files.cloudListing().contains("k_ECloudStoragePersistStateDeleted"));
        assertTrue(new File(steam.dir, "apps/39150/cloud/alice/x/1/DravaVik/save00.ff7").isFile());
        // Each real folder name is refused with IllegalArgumentException, the lowercase "dravavik"
        // included.
        for (String real : new String[]{SteamFiles.CLOUD_FOLDER, "dravavik", SteamFiles.PC_FOLDER}) {
            try {
                files.deleteCloudFolder(real);
                fail();
            } catch (IllegalArgumentException expected) {
                // real saves are never deleted
            }
        }
    }

    @Test
    public void theSteamCloudBroadcastListsTheFiles() throws Exception {
        steam.signIn(app, "alice");
        LocalSteamFolder.write(new File(steam.dir, "apps/39150/cloud/alice/x/1/DravaVik/save03.ff7"), save(1));
        // The list operation writes its listing to the FF7SteamFiles log tag off the test thread.
        // The test waits for "cloud list done", then looks for save03.ff7's entry line.
        TestControlTest.send(app, new android.content.Intent(TestControl.PREFIX + "STEAM_CLOUD").putExtra("op", "list"));
        Jobs.waitFor(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("FF7SteamFiles").stream()
                .anyMatch(l -> l.msg.equals("cloud list done")));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("FF7SteamFiles").stream()
                .anyMatch(l -> l.msg.contains("save03.ff7 | 65109")));
    }
}
