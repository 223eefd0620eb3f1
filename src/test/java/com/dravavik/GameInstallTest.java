/*
 * Imports game folders through FolderProvider and JobService, runs the build that follows, and
 * switches editions through TestControl. The tests check which files are copied, renamed or left
 * out, and the status and note texts each step leaves. pc2013, remastered and dat build the
 * folders and the packed program that an import takes in. JobService.running, GameBuild.running
 * and FolderProvider.onOpen are static and set by tests, so reset clears them after every test.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.Deflater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Import, download and edition switch: the game files come in through JobService, then the build
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GameInstallTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void reset() {
        JobService.running = null;
        GameBuild.running = false;
        FolderProvider.onOpen = null;
    }

    static void put(File f, String text) throws IOException {
        LocalSteamFolder.write(f, text);
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** The 2013 release's folder as Steam installs it, with a French language folder. */
    File pc2013(File dir) throws IOException {
        put(new File(dir, "FF8_EN.exe"), "the 2013 program");
        put(new File(dir, "Data/field.fs"), "fields");
        put(new File(dir, "Data/lang-en/menu.fs"), "menu");
        put(new File(dir, "Data/lang-fr/menu.fs"), "menu fr");
        // readme.txt and the French folder are there to show what the import leaves out.
        put(new File(dir, "readme.txt"), "not a game file");
        return dir;
    }

    /** A FFVIII_EN.exe.dat: the PE headers and one zlib-packed section. */
    static byte[] dat(byte[] section) {
        // 1024 bytes of headroom: the headers and ints take 20 + 224 + 4 + 40 + 4 + 4 + 4 = 300
        // bytes, and the packed data at most section.length + 64.
        ByteBuffer b = ByteBuffer.allocate(1024 + section.length).order(ByteOrder.LITTLE_ENDIAN);
        byte[] coff = new byte[20], opt = new byte[224], hdr = new byte[40];
        // Only the first two bytes of each header are set; the rest stay zero.
        coff[0] = 0x4c; coff[1] = 0x01;
        opt[0] = 0x0b; opt[1] = 0x01;
        Deflater d = new Deflater();
        d.setInput(section);
        d.finish();
        // A buffer 64 bytes longer than the input lets one deflate call hold all of a short
        // section's packed output.
        byte[] z = new byte[section.length + 64];
        int zn = d.deflate(z);
        // In order: the two headers, the int 1, a zeroed 40-byte header, the raw length, the
        // packed length, the packed bytes and a closing zero int.
        b.put(coff).put(opt).putInt(1).put(hdr).putInt(section.length).putInt(zn).put(z, 0, zn).putInt(0);
        // Trimmed to the bytes actually written.
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    File remastered(File dir) throws IOException {
        LocalSteamFolder.write(new File(dir, "FFVIII_EN.exe.dat"), dat("program".getBytes()));
        put(new File(dir, "main.zzz"), "main");
        put(new File(dir, "other.zzz"), "other");
        // FFVIII_FR.exe.dat is there to show that the import leaves it out.
        put(new File(dir, "FFVIII_FR.exe.dat"), "french");
        return dir;
    }

    String importFolder(File folder) throws Exception {
        // Registers the provider over the folder, starts the IMPORT job with the tree Uri, runs it
        // and returns the status text the job leaves.
        Uri tree = FolderProvider.tree(folder);
        assertTrue(JobService.start(app, JobService.IMPORT, tree.toString()));
        Jobs.runJob(app);
        return JobService.status;
    }

    @Test
    public void importsThe2013ReleaseInEnglishThenBuildStopsWithoutTheKit() throws Exception {
        importFolder(pc2013(tmp.newFolder("FINAL FANTASY VIII")));
        GameInstall install = new GameInstall(app);
        assertEquals("2013", install.edition());
        assertTrue(install.has("2013"));
        // The 2013 program is kept with a .steam suffix, while the French folder and the readme
        // are not copied.
        assertTrue(new File(install.game, "FF8_EN.exe.steam").isFile());
        assertTrue(new File(install.game, "Data/lang-en/menu.fs").isFile());
        assertFalse(new File(install.game, "Data/lang-fr").exists());
        assertFalse(new File(install.game, "readme.txt").exists());

        // The job hands over to the build, which can't get past the missing kit here.
        Jobs.runNext(app, BuildService.class);
        Jobs.waitFor(() -> !GameBuild.running && Jobs.note(app, 8) != null);
        assertEquals("Building the game stopped: this APK has no build kit", Jobs.text(Jobs.note(app, 8)));
    }

    @Test
    public void importsTheRemasteredBesideThe2013AndSwitchesKeepingBoth() throws Exception {
        importFolder(pc2013(tmp.newFolder("FINAL FANTASY VIII")));
        Jobs.runBuild(app);
        importFolder(remastered(tmp.newFolder("FINAL FANTASY VIII Remastered")));
        Jobs.runBuild(app);
        GameInstall install = new GameInstall(app);
        assertEquals("2013", install.edition());
        assertTrue(install.has("remastered"));
        // The program is decoded from the .dat: the DOS header, then the section's bytes.
        byte[] exe = Files.readAllBytes(install.program("remastered").toPath());
        assertEquals('M', exe[0]);
        assertTrue(new String(exe).contains("program"));
        assertFalse(new File(install.dir("remastered"), "FFVIII_FR.exe.dat").exists());

        // Switching through TestControl answers with the new edition and still reports 2013 as
        // here; the game folder then holds the remastered FFVIII.exe.
        JSONObject r = (JSONObject) TestControlTest.send(app, new android.content.Intent(TestControl.PREFIX + "EDITION")
                .putExtra("edition", "remastered"))[1];
        assertEquals("remastered", r.getString("edition"));
        assertEquals("here", r.getString("2013"));
        assertEquals("remastered", new GameInstall(app).edition());
        assertTrue(new File(install.game, "FFVIII.exe").isFile());
        assertTrue(new GameInstall(app).has("2013"));
    }

    @Test
    public void aFolderWithNeitherEditionIsRefused() throws Exception {
        File junk = tmp.newFolder("Pictures");
        put(new File(junk, "cat.png"), "meow");
        // The status starts with the refusal, and note 10 still reports the job as done.
        assertTrue(importFolder(junk).startsWith("Not imported: this folder holds neither"));
        Jobs.waitFor(() -> Jobs.note(app, 10) != null);
        assertTrue(Jobs.text(Jobs.note(app, 10)).contains(": done"));
    }

    @Test
    public void aPausedImportContinuesWithWhatIsLeft() throws Exception {
        File pc = pc2013(tmp.newFolder("FINAL FANTASY VIII"));
        int[] opened = {0};
        // The second file opened pauses the job mid-copy.
        FolderProvider.onOpen = () -> { if (++opened[0] == 2) JobService.pause(); };
        assertTrue(importFolder(pc).startsWith("Paused."));
        Jobs.waitFor(() -> Jobs.note(app, 10) != null);
        assertTrue(Jobs.text(Jobs.note(app, 10)).contains(": paused"));
        // Half copied, the edition is not here: the launcher's Build and Play refuse it.
        Screen s = new Screen();
        // With the copy half done, the screen state and all three buttons report 2013 as not
        // complete.
        assertTrue(s.state(), s.state().startsWith("2013: not here (not complete)"));
        assertEquals("2013 is not here: not complete", s.click("Build").message());
        assertEquals("2013 is not here: not complete", s.click("Play").message());
        assertEquals("2013 is not here: not complete", s.click("Continue build").message());
        // Set past 2 so the hook cannot pause again; the one open left after resuming brings the
        // count to 11.
        opened[0] = 10;
        assertTrue(JobService.resume(app));
        Jobs.runJob(app);
        assertTrue(new GameInstall(app).has("2013"));
        // Two of the three English files were copied before the pause, the last one after it.
        assertEquals(11, opened[0]);
        assertTrue(new File(new GameInstall(app).game, "Data/lang-en/menu.fs").isFile());

        // An import that fails before it wrote a file leaves the edition whole.
        Jobs.runBuild(app);
        // Every open now throws, so the import stops before it writes any file.
        FolderProvider.onOpen = () -> { throw new IllegalStateException("unreadable"); };
        assertTrue(importFolder(pc).startsWith("Stopped: "));
        assertTrue(new GameInstall(app).has("2013"));
    }

    @Test
    public void switchingIsRefusedForAnEditionThatIsNotThere() throws Exception {
        // With no remastered folder imported, the refusal lists its missing files and the answer's
        // first element is 1.
        Object[] r = TestControlTest.send(app, new android.content.Intent(TestControl.PREFIX + "EDITION")
                .putExtra("edition", "remastered"));
        assertEquals(1, r[0]);
        assertTrue(((JSONObject) r[1]).getString("error").contains("FFVIII_EN.exe.dat, main.zzz, other.zzz"));
        // With a build marked running, switching is refused; reset clears the flag after the test.
        GameBuild.running = true;
        r = TestControlTest.send(app, new android.content.Intent(TestControl.PREFIX + "EDITION").putExtra("edition", "2013"));
        assertTrue(((JSONObject) r[1]).getString("error").contains("building or downloading"));
        // With the game process also listed, the refusal names the running game.
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(List.of(
                new android.app.ActivityManager.RunningAppProcessInfo("com.dravavik:game", 7, null)));
        r = TestControlTest.send(app, new android.content.Intent(TestControl.PREFIX + "EDITION").putExtra("edition", "2013"));
        assertTrue(((JSONObject) r[1]).getString("error").contains("the game is running"));
    }
}
