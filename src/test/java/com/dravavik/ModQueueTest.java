/*
 * Tests mod catalogs (subscribing, refreshing, searching, caching) and the download queue
 * (installing, updating, pausing, resuming, cancelling, retrying, restoring a saved queue and its
 * notification service). A loopback Web server serves them: its files and redirects maps give the
 * responses, slow throttles transfers and requests logs each request. setUp serves a catalog of
 * three mods, one each as zip, 7z and .iro, and resets the launcher's shared queue; tearDown
 * resets it again and closes the server. Tests poll with Jobs.waitFor until the queue's background
 * work settles, then inspect snapshot(), the mods folder and the downloads folder.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mod catalogs and the download queue, against a loopback server serving small mods. */
@RunWith(RobolectricTestRunner.class)
public class ModQueueTest {
    /**
     * Holds the temporary file that sevenZ writes the archive to.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private Web web;
    private File root;

    static final String LINK = "iroj://Url/https$mods.test/catalog.xml";

    /**
     * Builds one catalog entry with two links. The first points at a path the server has no file
     * for, yet installs are expected to finish, so the second link must be the one that works.
     */
    static String mod(String id, String name, String category, String version, String link) {
        return "<Mod><ID>" + id + "</ID><Name>" + name + "</Name><Author>Ann</Author><Category>" + category
                + "</Category><Tags><string>hd</string></Tags><Description>A " + name + "</Description>"
                + "<LatestVersion><Link>iros://Url/https$bad.test/gone</Link><Link>" + link + "</Link><Version>"
                + version + "</Version><DownloadSize>64</DownloadSize></LatestVersion></Mod>";
    }

    /**
     * The zip mod's version is a parameter so the update test can serve 2.0. The three links cover
     * the iros form, a plain https URL and an iros link that reaches the file only through a
     * redirect.
     */
    void serveCatalog(String zipVersion) {
        web.files.put("/catalog.xml", ("<Catalog><Mods>"
                + mod("zipmod", "Zip Mod", "Field Textures", zipVersion, "iros://Url/https$mods.test/zipmod.zip")
                + mod("sevenmod", "Seven Mod", "Media", "1.0", "https://mods.test/sevenmod.7z")
                + mod("iromod", "Iro Mod", "Battle Textures", "1.0", "iros://Url/https$mods.test/redirect")
                + "</Mods></Catalog>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SevenZOutputFile writes to a file, so the archive is built in tmpFile and then read back. It
     * holds mod.xml and one file whose content is its own path.
     */
    static byte[] sevenZ(File tmpFile, String modXml, String file) throws Exception {
        try (SevenZOutputFile z = new SevenZOutputFile(tmpFile)) {
            for (String[] e : new String[][]{{"mod.xml", modXml}, {file, file}}) {
                SevenZArchiveEntry entry = z.createArchiveEntry(new File(e[0]), e[0]);
                z.putArchiveEntry(entry);
                z.write(e[1].getBytes(StandardCharsets.UTF_8));
                z.closeArchiveEntry();
            }
        }
        return java.nio.file.Files.readAllBytes(tmpFile.toPath());
    }

    @Before public void setUp() throws Exception {
        web = new Web();
        root = Storage.root(app);
        serveCatalog("1.0");
        // The zip's top folder is "Zip Mod v1", but the install test expects the folder mods/Zip
        // Mod, named after the catalog entry.
        web.files.put("/zipmod.zip", Mods.zip("Zip Mod v1", Mods.xml("zipmod", "Zip Mod", "Field Textures", ""),
                "field/old.fs"));
        web.files.put("/sevenmod.7z", sevenZ(tmp.newFile("m.7z"), Mods.xml("sevenmod", "Seven Mod", "Media", ""),
                "music/a.ogg"));
        web.files.put("/iromod.iro", Mods.iro(Mods.xml("iromod", "Iro Mod", "Battle Textures", ""), "battle/x.tex"));
        // /redirect answers with a redirect to the .iro file, which the Iro Mod link depends on.
        web.redirects.put("/redirect", "https://mods.test/iromod.iro");
        // The launcher keeps one queue per process; resetting it here stops one test's queue from
        // leaking into the next.
        LauncherActivityTestAccess.reset();
    }

    @After public void tearDown() throws Exception {
        LauncherActivityTestAccess.reset();
        web.close();
    }

    /** The queue, with the zip mod downloading slowly: some of it got, not all. */
    DownloadQueue zipDownloading(String... more) throws Exception {
        // A slow value of 30 throttles the server so that the zip is still transferring when this
        // method returns. The wait ends once some bytes have arrived, which gives pause, cancel
        // and resume a partial download to work on.
        ModCatalog cat = subscribed();
        web.slow = 30;
        DownloadQueue q = LauncherActivity.queueFor(app);
        q.add(cat.byId("zipmod"), false);
        for (String id : more) q.add(cat.byId(id), false);
        Jobs.waitFor(() -> q.running() != null && q.running().got > 0);
        return q;
    }

    /**
     * addSubscription returns null when it succeeds and a message when it refuses the link.
     */
    ModCatalog subscribed() {
        ModCatalog cat = new ModCatalog(root);
        assertNull(cat.addSubscription("Test mods", LINK));
        cat.refresh(true);
        return cat;
    }

    @Test
    public void catalogsAreSubscribedRefreshedAndSearched() throws Exception {
        ModCatalog cat = new ModCatalog(root);
        // Only catalog link schemes are accepted, so an ftp URL is refused with a message.
        assertTrue(cat.addSubscription("x", "ftp://mods.test/c.xml").startsWith("not a catalog link"));
        assertNull(cat.addSubscription("Test mods", LINK));
        // The https form of an existing link is refused, even when the name given is empty.
        assertEquals("already subscribed: Test mods", cat.addSubscription("", "https://mods.test/catalog.xml"));
        // The default catalog is not served here, so its refresh fails; ours comes in.
        assertTrue(cat.refresh(true).startsWith("Tsunamods Catalog: HTTP 404"));
        assertEquals(3, cat.subs.get(cat.subs.size() - 1).count);
        // Results come back sorted by name. "zip hd" must match on every word: all three mods have
        // the tag hd, but only one matches "zip".
        assertEquals(List.of("Iro Mod", "Seven Mod", "Zip Mod"), names(cat.search("", null, false)));
        assertEquals(List.of("Zip Mod"), names(cat.search("zip hd", null, false)));
        assertEquals(List.of("Seven Mod"), names(cat.search("", "Media", false)));
        // The third argument keeps only installed mods, so the list is empty until the install
        // test adds three.
        assertTrue(cat.search("", null, true).isEmpty());
        // A second catalog under the same name keeps its own cache, and its removal leaves the first one's.
        web.files.put("/other.xml", ("<Catalog><Mods>" + mod("othermod", "Other Mod", "Media", "1.0",
                "https://mods.test/other.zip") + "</Mods></Catalog>").getBytes(StandardCharsets.UTF_8));
        // The same name with a different link is allowed; the removal below must delete only that
        // catalog's cache, which leaves three mods.
        assertNull(cat.addSubscription("Test mods", "https://mods.test/other.xml"));
        cat.refresh(true);
        assertEquals(4, cat.mods.size());
        cat.removeSubscription(cat.subs.get(cat.subs.size() - 1));
        cat.rebuild();
        assertEquals(3, cat.mods.size());

        // After a refresh fails on a bad body, a brand-new catalog rebuilt from disk still finds
        // the three mods from the last good fetch.
        web.files.put("/catalog.xml", "not a catalog".getBytes(StandardCharsets.UTF_8));
        assertNotNull(cat.refresh(true));
        ModCatalog again = new ModCatalog(root);
        again.rebuild();
        assertEquals(3, again.mods.size());
    }

    static List<String> names(List<ModCatalog.Mod> mods) {
        List<String> out = new ArrayList<>();
        for (ModCatalog.Mod m : mods) out.add(m.name);
        return out;
    }

    static void waitIdle(DownloadQueue q) throws Exception {
        // Polls until the queue reports that it has nothing working.
        Jobs.waitFor(() -> !q.working());
    }

    @Test
    public void theQueueInstallsZip7zAndIroModsThenAnUpdateReplacesTheFolder() throws Exception {
        ModCatalog cat = subscribed();
        DownloadQueue q = LauncherActivity.queueFor(app);
        for (String id : new String[]{"zipmod", "sevenmod", "iromod"}) assertTrue(q.add(cat.byId(id), false));
        waitIdle(q);
        // Puts the item's error in the assertion message, so a failure shows why the download did
        // not finish.
        for (DownloadQueue.Item item : q.snapshot()) assertEquals(item.mod.name + " " + item.error, DownloadQueue.State.DONE, item.state);
        File mods = new File(root, "mods");
        // Zip and 7z mods are unpacked into folders named after the catalog entry, while the .iro
        // mod is kept as a single file.
        assertTrue(new File(mods, "Zip Mod/field/old.fs").isFile());
        assertTrue(new File(mods, "Seven Mod/music/a.ogg").isFile());
        assertTrue(new File(mods, "Iro Mod.iro").isFile());
        ModCatalog after = new ModCatalog(root);
        after.rebuild();
        assertEquals("Zip Mod", after.installedOf(after.byId("zipmod")).file);
        assertEquals(3, after.search("", null, true).size());

        serveCatalog("2.0");
        web.files.put("/zipmod.zip", Mods.zip("Zip Mod v2", Mods.xml("zipmod", "Zip Mod", "Field Textures", ""),
                "field/new.fs"));
        after.refresh(true);
        // Serving version 2.0 makes updateAvailable true for the installed 1.0.
        assertTrue(after.updateAvailable(after.byId("zipmod")));
        // A queue made in a new process, as the launcher makes it.
        LauncherActivityTestAccess.reset();
        q = LauncherActivity.queueFor(app);
        // true marks the add as an update: the old field/old.fs must be gone afterwards, so the
        // folder is replaced rather than merged.
        assertTrue(q.add(after.byId("zipmod"), true));
        waitIdle(q);
        assertTrue(new File(mods, "Zip Mod/field/new.fs").isFile());
        assertFalse(new File(mods, "Zip Mod/field/old.fs").exists());
    }

    @Test
    public void pauseResumeCancelMoveRetryAndClear() throws Exception {
        DownloadQueue q = zipDownloading("sevenmod", "iromod");
        q.pause();
        waitIdle(q);
        // All three items count as pending, the paused, partly downloaded zip among them.
        assertEquals(3, q.pendingCount());
        List<DownloadQueue.Item> items = q.snapshot();
        // A step of -1 moves the third item up one place, so iromod becomes second and sevenmod
        // third.
        q.move(items.get(2), -1);   // the .iro mod before the 7z one
        assertEquals("iromod", q.snapshot().get(1).mod.id);
        q.cancel(q.snapshot().get(2));
        assertEquals(DownloadQueue.State.CANCELLED, q.snapshot().get(2).state);

        web.slow = 0;
        web.requests.clear();
        q.resume();
        waitIdle(q);
        // The zip's download went on from where it stopped.
        assertTrue(web.requests.toString(), web.requests.stream().anyMatch(r -> r.matches("/zipmod.zip range=bytes=[1-9][0-9]*-")));
        assertFalse(web.requests.contains("/zipmod.zip"));
        assertEquals(DownloadQueue.State.DONE, q.snapshot().get(0).state);
        assertEquals(DownloadQueue.State.DONE, q.snapshot().get(1).state);
        // The cancelled 7z mod is skipped on resume and never installed.
        assertFalse(new File(root, "mods/Seven Mod").exists());

        byte[] seven = web.files.remove("/sevenmod.7z");
        // With the file removed, the retry fails and records the server's 404.
        q.retry(q.snapshot().get(2));
        waitIdle(q);
        assertEquals(DownloadQueue.State.FAILED, q.snapshot().get(2).state);
        assertTrue(q.snapshot().get(2).error, q.snapshot().get(2).error.startsWith("HTTP 404"));
        // A file that is no archive is dropped, so Retry takes the good one whole once it is served.
        web.files.put("/sevenmod.7z", "no archive".getBytes(StandardCharsets.UTF_8));
        q.retry(q.snapshot().get(2));
        waitIdle(q);
        assertTrue(q.snapshot().get(2).error, q.snapshot().get(2).error.contains("not a zip, 7z or .iro archive"));
        web.files.put("/sevenmod.7z", seven);
        q.retry(q.snapshot().get(2));
        waitIdle(q);
        assertTrue(new File(root, "mods/Seven Mod/music/a.ogg").isFile());
        // Every item is now done, cancelled or failed, so clearing finished items empties the
        // queue.
        q.clearFinished();
        assertTrue(q.snapshot().isEmpty());
    }

    @Test
    public void aCancelledInstallLeavesNothingAndSweepKeepsWhatIsQueued() throws Exception {
        DownloadQueue q = zipDownloading();
        // Cancels the zip while its bytes are still arriving.
        q.cancel(q.running());
        waitIdle(q);
        assertEquals(DownloadQueue.State.CANCELLED, q.snapshot().get(0).state);
        File downloads = new File(root, "downloads");
        // After the cancel, only the queue's own files may remain in downloads, and there is no
        // partial mod folder.
        assertEquals(List.of(), List.of(downloads.list((d, n) -> !n.startsWith("queue"))));
        assertFalse(new File(root, "mods/Zip Mod").exists());

        LocalSteamFolder.write(new File(downloads, "zipmod.part"), "half");
        LocalSteamFolder.write(new File(downloads, "gone.part"), "half of another");
        // sweep keeps the .part files of ids in the set and deletes the rest. It returns 15, which
        // is the byte length of "half of another", the one file it deletes.
        assertEquals(15, new ModDownloader(root).sweep(Set.of("zipmod")));
        assertTrue(new File(downloads, "zipmod.part").isFile());
        assertFalse(new File(downloads, "gone.part").exists());
    }

    @Test
    public void aSavedQueueIsRestoredAndAnInterruptedInstallFails() throws Exception {
        subscribed();
        File downloads = new File(root, "downloads");
        // A saved queue with two ids, plus a zipmod.installing marker that makes it look as if an
        // install was cut off.
        LocalSteamFolder.write(new File(downloads, "queue.txt"), "zipmod\t0\niromod\t0\n");
        LocalSteamFolder.write(new File(downloads, "zipmod.installing"), "");
        DownloadQueue q = LauncherActivity.queueFor(app);
        waitIdle(q);
        // The marked zip must come back failed with the interrupted-install message, while the
        // queue still goes on to install iromod.
        assertEquals(DownloadQueue.State.FAILED, q.snapshot().get(0).state);
        assertTrue(q.snapshot().get(0).error.startsWith("the launcher closed while installing"));
        assertEquals(DownloadQueue.State.DONE, q.snapshot().get(1).state);
        assertTrue(new File(root, "mods/Iro Mod.iro").isFile());
    }

    @Test
    public void theServiceNotificationPausesAndContinues() throws Exception {
        DownloadQueue q = zipDownloading();
        // Runs the service that the queue started; its notification 11 shows progress with a Pause
        // action.
        Jobs.runNext(app, QueueService.class);
        Jobs.waitFor(() -> Jobs.note(app, 11) != null);
        assertEquals("Pause", Jobs.note(app, 11).actions[0].title.toString());
        // The Pause action's intent must pause the shared queue, after which notification 12
        // reports the paused state with one item waiting.
        Robolectric.buildService(QueueService.class, new Intent(QueueService.ACTION_PAUSE)).create().startCommand(0, 2);
        assertTrue(q.paused());
        Jobs.waitFor(() -> Jobs.note(app, 12) != null);
        assertEquals("Mod downloads are paused: 1 waiting. Continue goes on where they stopped.", Jobs.text(Jobs.note(app, 12)));
        web.slow = 0;
        // The Continue action resumes the queue, and the throttled zip then finishes installing.
        Robolectric.buildService(QueueService.class, new Intent(QueueService.ACTION_CONTINUE)).create().startCommand(0, 3);
        waitIdle(q);
        assertTrue(new File(root, "mods/Zip Mod/mod.xml").isFile());
    }

    @Test
    public void aDownloadRunsOnUnderTheServiceAfterTheFilesMove() throws Exception {
        // Gives Robolectric an external storage directory, so the files have a place to move to.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard").toPath());
        DownloadQueue q = zipDownloading();
        // A heavy throttle keeps the zip downloading while the files move.
        web.slow = 400;
        Jobs.runNext(app, QueueService.class);
        File picked = LauncherTest.moveToPickedFolder(app, new Screen());
        Jobs.runNext(app, QueueService.class);   // the queue on the new place starts the service again
        // The service follows the new queue: its download shows as running, and nothing says it is paused.
        Thread.sleep(2500);
        assertEquals("Zip Mod", Jobs.note(app, 11).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertNull(Jobs.note(app, 12));
        web.slow = 0;
        waitIdle(LauncherActivity.queueFor(app));
        assertTrue(new File(picked, "mods/Zip Mod/mod.xml").isFile());
        // Notification 11 goes away when the queue finishes, and the paused notice 12 never
        // appears.
        Jobs.waitFor(() -> Jobs.note(app, 11) == null);
        assertNull(Jobs.note(app, 12));
    }
}
