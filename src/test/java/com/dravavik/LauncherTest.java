/*
 * Tests each launcher page by clicking through it with the Screen helper, much as a person would,
 * and checks the messages, state texts, preferences and files that result. Work the launcher hands
 * to JobService or BuildService is run by the Jobs helper, and work it does in the background is
 * awaited through waitMessage or Jobs.waitFor. Steam, storage, package installer and app-op access
 * are supplied through local folders and Robolectric shadows. setUp and tearDown clear the static
 * download queue and the running flags, so each test starts with no job, build or download
 * pending.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's jobs, each run from its button as a person runs it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file the settings toggles write, so the settings test reads its
     * results from here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    private File root;

    @Before public void setUp() throws Exception {
        root = Storage.root(app);
        LauncherActivityTestAccess.reset();
    }

    @After public void tearDown() throws Exception {
        // These static flags are what Jobs.runJob and runBuild wait on. A test that stopped midway
        // would otherwise leave them set for the next test.
        JobService.running = null;
        GameBuild.running = false;
        LauncherActivityTestAccess.reset();
    }

    @Test
    public void importsAFolderThenTheBuildStopsWithoutTheKitAndPlayNeedsABuild() throws Exception {
        Screen s = new Screen();
        // With no game files present, the 2013 edition is reported missing, along with the files
        // it looks for.
        assertTrue(s.state().startsWith("2013: not here (FF8_EN.exe.steam, Data)"));
        File pc = tmp.newFolder("FINAL FANTASY VIII");
        new GameInstallTest().pc2013(pc);
        s.click("Import from a folder").answer(FolderProvider.tree(pc));
        assertEquals("Importing", s.message());
        // The import is still waiting in JobService, so a build asked for now is refused.
        assertEquals("A job or the build is already running", s.click("Continue build").message());
        Jobs.runJob(app);
        Jobs.runBuild(app);
        s.click("Game");
        assertTrue(s.state(), s.state().contains("2013: here, not built, active"));
        // The import succeeds, but the build then stops because this APK carries no build kit, and
        // Play is refused with no build.
        assertTrue(s.state().contains("Build stopped: this APK has no build kit"));
        s.click("Play");
        assertEquals("Build the game first", s.message());
    }

    @Test
    public void downloadsBothEditionsFromSteamWithPauseThenSwitchesAndPlays() throws Exception {
        // A local Steam folder with both editions owned by one signed-in account.
        new LocalSteamFolder(tmp.newFolder("steam")).games()
                .account("alice", SteamLink.APP_2013, SteamLink.APP_REMASTERED).signIn(app, "alice");
        GameActivityTest.bundleEngine(app);
        Screen s = new Screen();
        // Pause is pressed before the job runs, so the job stops paused. Continue queues it again,
        // and the second run completes.
        s.click("Download from Steam").pick(2).click("Pause");
        Jobs.runJob(app);
        s.click("Game");
        assertTrue(s.state(), s.state().contains("Downloading FINAL FANTASY VIII from Steam: paused"));
        s.click("Continue");
        Jobs.runJob(app);
        Jobs.runBuild(app);
        s.click("Game");
        // Both editions are built and the Remastered one is active. Switch edition then makes the
        // 2013 one active.
        assertTrue(s.state(), s.state().startsWith("2013: built\nRemastered: built, active"));
        s.click("Switch edition");
        assertEquals("Now playing the 2013", s.message());
        s.click("Play");
        assertEquals(GameActivity.class.getName(), shadowOf(s.launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signsInToSteamWithAQrCodeSyncsAndSignsOut() throws Exception {
        LocalSteamFolder steam = new LocalSteamFolder(tmp.newFolder("steam")).account("alice", SteamLink.APP_2013);
        // The schema gives the 2013 app two achievements, which is the "0 of 2" count shown after
        // sign-in.
        LocalSteamFolder.write(new File(steam.dir, "apps/39150/stats/schema.vdf"), SteamTest.SCHEMA);
        Screen s = new Screen();
        s.click("Steam").click("Sign in with a QR code");
        ImageView qr = GameActivityTest.find(s.root(), ImageView.class).get(0);
        // The QR image is made off the main thread, so the looper is idled on each poll until the
        // image view has a drawable.
        Jobs.waitFor(() -> { Screen.idle(); return qr.getDrawable() != null; });
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
        // Writing this file to the local Steam folder approves the pending QR sign-in for the
        // account it names.
        LocalSteamFolder.write(new File(steam.dir, "qr-approve"), "alice");
        assertEquals("Signed in to Steam", s.waitMessage(m -> m.startsWith("Signed in")));
        assertTrue(s.state(), s.state().contains("Steam: alice, 0 of 2 achievements"));

        // The pending file lists the achievement to send; Sync achievements sends it by its shown
        // name.
        LocalSteamFolder.write(new File(root, "steam/pending.txt"), "FIRST\n");
        s.click("Sync achievements");
        assertEquals("Sent to Steam: First battle", s.waitMessage(m -> m.startsWith("Sent")));
        LocalSteamFolder.write(new File(root, "game/save/save00.ff7"), SteamTest.save(1));
        // pick(0) chooses sending the local saves up to the cloud, as the message shows.
        s.click("Sync saves with Steam Cloud").pick(0);
        assertEquals("To Steam Cloud: Save 1.", s.waitMessage(m -> m.startsWith("To")));
        s.click("Sign out");
        assertTrue(s.state().contains("Steam: signed out"));
    }

    @Test
    public void importsAndExportsSavesAndListsStatesAndAchievements() throws Exception {
        File save = tmp.newFile("save03.ff7");
        java.nio.file.Files.write(save.toPath(), SteamTest.save(1));
        SteamTest.save(1);
        Screen s = new Screen();
        s.click("Saves").click("Import a save, memory card or zip").answer(Uri.fromFile(save));
        assertTrue(s.waitMessage(m -> m.startsWith("Imported")).startsWith("Imported"));
        // A zip with a PC save, a memory card, a readme and macOS leftovers: each save comes in.
        File zip = tmp.newFile("saves.zip");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            // Of the five entries, the PC save and the memory card are imported. The readme is
            // skipped without a word, while broken.mcd is named as not imported because its name
            // claims a save.
            for (String[] e : new String[][]{{"FF8/save01.ff7", "pc"}, {"FF8/card.mcr", "card"}, {"readme.txt", ""},
                    {"__MACOSX/FF8/._save01.ff7", "pc"}, {"FF8/broken.mcd", ""}}) {
                z.putNextEntry(new ZipEntry(e[0]));
                z.write(e[1].equals("pc") ? SteamTest.save(1) : e[1].equals("card") ? card() : "no save".getBytes());
            }
        }
        s.click("Import a save, memory card or zip").answer(Uri.fromFile(zip));
        assertEquals("Imported 2 saves; not imported: broken.mcd (this is not a FINAL FANTASY VII PC save (saveNN.ff7) "
                + "or a PlayStation memory card)", s.waitMessage(m -> m.startsWith("Imported 2")));
        // One save from the first import plus the two from the zip make three files.
        assertEquals(3, new File(root, "game/save").list().length);
        File noSave = tmp.newFile("none.zip");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(noSave))) {
            z.putNextEntry(new ZipEntry("readme.txt"));
        }
        s.click("Import a save, memory card or zip").answer(Uri.fromFile(noSave));
        // A zip with no save in it gives its own message instead of reporting zero imports.
        assertEquals("there is no save in this zip", s.waitMessage(m -> m.startsWith("there")));
        s.click("Export saves to Downloads");
        assertTrue(s.waitMessage(m -> m.startsWith("Saved")).endsWith("in Downloads"));

        SaveStates states = new SaveStates(root);
        for (int n : new int[]{1, 2}) {
            byte[] h = new byte[0xD8];
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("FF7S".getBytes()).putInt(8, 3).putInt(12, 0xD8).putLong(80, 1700000000L).putInt(208, 3725);
            System.arraycopy("Dollet".getBytes(), 0, h, 160, 6);
            // Each header carries the place name that the Saves page lists for the slot.
            LocalSteamFolder.write(states.file(n), h);
        }
        LocalSteamFolder.write(new File(root, "achievements/ff7-local.txt"),
                "a\nb\n1:0:\"First battle\":\"Win a battle\":0:0:0:0:10\n");
        LocalSteamFolder.write(new File(root, "achievements/unlocks.txt"), "1\t5\n");
        s.click("Saves");
        assertTrue(s.texts(), s.texts().contains("Slot 1 (current): Dollet · "));
        assertTrue(s.texts().contains("1:02:05"));
        // Use on row 1 makes slot 2 current, and Delete on row 0 removes slot 1's file.
        s.click("Use", 1);
        assertEquals(2, states.current());
        s.click("Delete", 0);
        assertFalse(states.read(1).exists);
        assertTrue(s.texts().contains("1 of 1 unlocked, 10 of 10 points"));
        assertTrue(s.texts().contains("★ First battle (10): Win a battle"));
    }

    /** A PlayStation memory card with one FINAL FANTASY VII save, in block 1. */
    static byte[] card() {
        // The card is 128 KB; only the bytes set here are non-zero, and the import test above
        // counts it as a save.
        byte[] c = new byte[0x20000];
        c[0] = 'M';
        c[1] = 'C';
        c[128] = 0x51;
        System.arraycopy("BASCUS-94163FF7-S01".getBytes(StandardCharsets.US_ASCII), 0, c, 138, 19);
        c[8192 + 512 + 100] = 1;
        return c;
    }

    @Test
    public void settingsButtonsFrameGenerationAndStorage() throws Exception {
        File sdcard = org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // Making the added dir the external storage gives the app a primary storage and no SD
        // card. root is read again because it depends on storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        root = Storage.root(app);
        Screen s = new Screen();
        s.click("Mods").click("Settings").toggle("crt filter").toggle("Smooth 3D textures");
        assertTrue(prefs.getBoolean("crt_filter", false));
        // The smoothing toggle is stored as the string "true" under an ffnx.-prefixed key, not as
        // a boolean.
        assertEquals("true", prefs.getString("ffnx.enable_bilinear", null));
        s.click("Remap a button").pick(0).pick(1);
        // Picking button 0 and then button 1 swaps the first two entries of the ten-entry map.
        assertEquals("1,0,2,3,4,5,6,7,8,9", prefs.getString("button_map", ""));
        s.click("Save state button").pick(8);
        assertTrue(s.texts().contains("no button saves a state, Select+R1 loads it"));
        s.click("Touch layout");
        assertEquals(TouchLayoutActivity.class.getName(), shadowOf(s.launcher).getNextStartedActivity().getComponent().getClassName());

        File notDll = tmp.newFile("Lossless.dll");
        // An empty file named Lossless.dll is refused, so a file's name alone is not enough.
        s.click("Import Lossless.dll").answer(Uri.fromFile(notDll));
        assertTrue(s.waitMessage(m -> m.startsWith("Not taken")).startsWith("Not taken: "));
        s.toggle("framegen");
        assertTrue(GameInstallTest.read(new File(root, "framegen/settings.txt")).startsWith("on=1"));
        new LocalSteamFolder(tmp.newFolder("steam")).games().account("alice", SteamLink.APP_2013, FrameGen.APP)
                .signIn(app, "alice");
        s.click("Get it from Steam");
        // Steam's copy here is no real DLL, so the check that an imported one gets refuses it too.
        assertEquals("Not taken: that is not Lossless.dll", s.waitMessage(m -> m.startsWith("Not taken")));
        assertFalse(FrameGen.dll(root).exists());

        LocalSteamFolder.write(new File(root, "game/x.txt"), "x");
        s.click("SD card");
        // Only primary storage exists here, so choosing the SD card fails with this message.
        assertEquals("no SD card is inserted", s.waitMessage(m -> m.startsWith("no")));
        File picked = moveToPickedFolder(app, s);
        assertTrue(s.message().endsWith(picked.getPath()));
        // Files already under the old root, like game/x.txt, are moved to the picked folder.
        assertTrue(new File(picked, "game/x.txt").isFile());
        // The catalogs and the download queue are on the new place too.
        s.click("Mods").click("Add a catalog").type("https://mods.test/c.xml").type("").click("Pause all");
        assertTrue(GameInstallTest.read(new File(picked, "catalogs/subscriptions.json")).contains("mods.test"));
        assertTrue(new File(picked, "downloads/queue.paused").isFile());
    }

    /** Moves the files, from the settings page, into a folder picked on the device's storage, with All files access. */
    static File moveToPickedFolder(Application app, Screen s) throws InterruptedException {
        File picked = new File(android.os.Environment.getExternalStorageDirectory(), "DravaVik");
        // The folder is shared by tests that pick it, so it is emptied first.
        ModDownloader.deleteTree(picked);   // an empty folder, whichever test picked it before
        picked.mkdirs();
        // Mapping the app's uid to its package lets the app-op lookup below find the package.
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        // Allowing MANAGE_EXTERNAL_STORAGE grants All files access, so the launcher can use a
        // folder on shared storage.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        // The tree URI names the DravaVik folder on primary storage, the folder prepared above.
        s.click("Settings").click("A folder I pick").answer(Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3ADravaVik"));
        s.waitMessage(m -> m.startsWith("Your files are in"));
        return picked;
    }

    @Test
    public void theReportGoesToDownloadsAndAnUpdateIsFoundAndInstalled() throws Exception {
        try (Web web = new Web()) {
            byte[] apk = "new apk".getBytes(StandardCharsets.UTF_8);
            String base = "https://github.com/example-dev/ff8-recomp-android/releases/download/";
            // Three releases are listed. v9.0 is a draft and is passed over despite its higher
            // number, and v1.2 is newer than v0.9. Only v1.2's asset is served.
            web.files.put("/repos/example-dev/ff8-recomp-android/releases", ("["
                    + "{\"tag_name\":\"v0.9\",\"assets\":[{\"name\":\"a.apk\",\"browser_download_url\":\"" + base + "v0.9/a.apk\"}]},"
                    + "{\"tag_name\":\"v9.0\",\"draft\":true,\"assets\":[{\"name\":\"b.apk\",\"browser_download_url\":\"" + base + "v9.0/b.apk\"}]},"
                    + "{\"tag_name\":\"v1.2\",\"assets\":[{\"name\":\"DravaVik.apk\",\"size\":" + apk.length
                    + ",\"browser_download_url\":\"" + base + "v1.2/DravaVik.apk\"}]}]").getBytes(StandardCharsets.UTF_8));
            web.files.put("/example-dev/ff8-recomp-android/releases/download/v1.2/DravaVik.apk", apk);
            Screen s = new Screen();
            s.click("Help");
            assertTrue(s.texts().contains("DravaVik problem report"));
            s.click("Save the report to Downloads");
            assertTrue(s.waitMessage(m -> m.contains("Downloads")).endsWith("is in Downloads: attach it to the issue"));
            s.click("Report a problem");
            Intent issue = shadowOf(s.launcher).getNextStartedActivity();
            assertTrue(issue.getData().toString().startsWith(Reports.ISSUES));

            s.click("Check for an update");
            assertEquals("Version 1.2 is out", s.waitMessage(m -> m.startsWith("Version")));
            s.click("Install 1.2");
            assertEquals("Installing 1.2", s.waitMessage(m -> m.startsWith("Installing")));
            // Install opens a single package installer session.
            assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
            // The system's result is imitated by broadcasting a success status to the app's
            // receiver; the idle then delivers it.
            app.sendBroadcast(new Intent(app, Updater.InstallResult.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            Screen.idle();
            assertEquals("Updated", Updater.status);
        }
    }

    @Test
    public void aTestLaunchPlaysAtOnce() throws Exception {
        GameActivityTest.bundleEngine(app);
        LocalSteamFolder.write(new File(root, "game/FF8_EN.exe.steam"), "the 2013 program");
        LocalSteamFolder.write(new File(root, "game/Data/field.fs"), "fields");
        // The game files and engine are in place, so a launch intent with the play extra starts
        // GameActivity at once.
        Screen s = new Screen(new Intent().putExtra(TestControl.EXTRA_PLAY, true));
        assertEquals(GameActivity.class.getName(), shadowOf(s.launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionsCompareByNumbersThenTags() {
        // Parts compare as numbers, so 10 beats 9. Missing parts count as zero, so 1.2 equals
        // 1.2.0. A tagged version is older than the untagged one, and tags compare among
        // themselves.
        assertEquals(1, Updater.compare("v1.10", "1.9.5"));
        assertEquals(0, Updater.compare("1.2", "1.2.0"));
        assertEquals(-1, Updater.compare("1.2-beta1", "1.2"));
        assertEquals(-1, Updater.compare("1.2-beta1", "1.2-beta2"));
    }

    @Test
    public void storageRefusesTheAppsOwnFolderTheFolderInUseAndTheTopOfTheStorage() {
        File own = app.getExternalFilesDir(null);
        // Refused are the app's own folder, no folder at all, and the top of a storage volume; a
        // named folder under the volume is accepted, with null meaning no refusal.
        assertEquals("That is the app's own folder: choose Internal storage or SD card instead.",
                Storage.customRefusal(app, new File(own, "x")));
        assertEquals("Pick a folder on the device's storage or the SD card.", Storage.customRefusal(app, null));
        assertEquals("Pick or create a folder for DravaVik, not the top of the storage.",
                Storage.customRefusal(app, new File("/storage/ABCD-1234")));
        assertNull(Storage.customRefusal(app, new File("/storage/ABCD-1234/DravaVik")));
    }

    @Test
    public void theReportZipHoldsTheLogsAndSavesAsked() throws Exception {
        LocalSteamFolder.write(new File(root, "ff8.log"), "engine log");
        LocalSteamFolder.write(new File(root, "game/save/save00.ff7"), SteamTest.save(1));
        LocalSteamFolder.write(new File(root, "mods/profile.xml"), "<Profile/>");
        List<String> names = new ArrayList<>();
        // The second argument decides whether saves go in. A file under a subfolder is stored
        // under logs/ with its slash turned into an underscore.
        try (ZipFile zip = new ZipFile(Reports.build(app, true, false))) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) names.add(e.getName());
        }
        assertEquals(List.of("report.txt", "logs/ff8.log", "logs/mods_profile.xml", "saves/save00.ff7"), names);
        try (ZipFile zip = new ZipFile(Reports.build(app, false, false))) {
            assertNull(zip.getEntry("saves/save00.ff7"));
        }
    }
}
