/*
 * Drives the launcher's Mods page through the Screen helper against a loopback Web server, whose
 * files map holds a catalog and two small mods, one zip and one .iro. Before each test the
 * process-wide download queue is dropped, a local "Battle Pack" mod is placed under mods/ and a
 * profile enables it. Each test then subscribes to the catalog, installs from it and reads the
 * results back from the page's texts, the saved profile and the files on disk. The queue is
 * dropped again afterwards, so a download still listed cannot show up in the next test.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Catalogs, downloads, installed mods and conflicts from the launcher's Mods page, against a
 * loopback server with a catalog and small mods.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherModsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Web web;
    private File root;

    @Before public void setUp() throws Exception {
        // The queue lives in a static field, so a download left over from an earlier test would
        // otherwise still be listed and running here.
        LauncherActivityTestAccess.reset();
        root = Storage.root(app);
        web = new Web();
        // Files are keyed by path alone; the catalog's download links point at these same paths on
        // the mods.test host.
        web.files.put("/catalog.xml", ("<Catalog><Mods>"
                + ModQueueTest.mod("zipmod", "Zip Mod", "Field Textures", "1.0", "https://mods.test/zipmod.zip")
                + ModQueueTest.mod("rebalance", "Rebalance", "Gameplay", "1.0", "https://mods.test/rebalance.iro")
                + "</Mods></Catalog>").getBytes(StandardCharsets.UTF_8));
        web.files.put("/zipmod.zip", Mods.zip("Zip Mod", Mods.xml("zipmod", "Zip Mod", "Field Textures", ""), "field/a.fs"));
        web.files.put("/rebalance.iro", Mods.iro(Mods.xml("rebalance", "Rebalance", "Gameplay", ""), "battle/b.dat"));
        // Battle Pack also replaces field/a.fs, the file the zip mod carries, so installing the
        // zip mod later gives a conflict to report.
        Mods.folder(new File(root, "mods"), "Battle Pack", ModLibraryTest.BATTLE, "main/field/a.fs");
        LocalSteamFolder.write(new File(root, "mods/profile.xml"),
                "<Profile><Mod Path=\"Battle Pack\" Enabled=\"true\"><Option ID=\"speed\" Value=\"2\"/></Mod></Profile>");
    }

    @After public void tearDown() throws Exception {
        LauncherActivityTestAccess.reset();
        web.close();
    }

    @Test
    public void subscribesSearchesInstallsAndArrangesMods() throws Exception {
        Screen s = new Screen();
        // The first link is written in the app's own link form and is accepted; the ftp link is
        // refused with a message.
        s.click("Mods").click("Add a catalog").type("iroj://Url/https$mods.test/catalog.xml").type("");
        assertEquals("Subscribed: refresh to read it", s.message());
        s.click("Add a catalog").type("ftp://mods.test/x").type("");
        assertTrue(s.message().startsWith("not a catalog link"));
        s.click("Refresh");
        // Refresh reads every subscribed catalog, and the page waits until the 404 from the named
        // catalog is shown. The mods.test line counts both mods.
        s.waitMessage(m -> m.startsWith("Tsunamods Catalog: HTTP 404"));
        assertTrue(s.texts(), s.texts().contains("mods.test: 2 mods"));
        // A row measured with no bound on its width is its name and its buttons side by side.
        NameAndButtons row = GameActivityTest.find(s.root(), NameAndButtons.class).get(1);
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        row.measure(any, any);
        assertEquals(row.getChildAt(0).getMeasuredWidth() + row.getChildAt(1).getMeasuredWidth(), row.getMeasuredWidth());
        GameActivityTest.find(s.root(), EditText.class).get(0).setText("zip");
        s.click("Search");
        assertTrue(s.texts(), s.texts().contains("Zip Mod 1.0 by Ann, 64.0 KB"));
        assertTrue(!s.texts().contains("Rebalance 1.0"));

        // The server is slowed so the download is still running, and redrawing the page, while
        // keys are typed and views are changed below.
        web.slow = 50;
        s.click("Install");
        // A search typed while the download draws the page again: each key reaches the box, at its cursor.
        EditText box = GameActivityTest.find(s.root(), EditText.class).get(0);
        box.requestFocus();
        box.setSelection(3);
        for (int key : new int[]{KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_M}) {
            // Idling between keys lets the progress redraws happen in between, so each key lands
            // on a freshly drawn page. The box held "zip" with the cursor at 3, so space and m
            // give "zip m".
            CompanionTest.idle(200);
            s.launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            s.launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("zip m", GameActivityTest.find(s.root(), EditText.class).get(0).getText().toString());
        // Scrolled down to the downloads with the box focused, a category picked and the box ticked: redraws keep all.
        ScrollView page = GameActivityTest.find(s.root(), ScrollView.class).get(0);
        page.scrollTo(0, 300);
        GameActivityTest.find(s.root(), Spinner.class).get(0).setSelection(2);
        s.toggle("Installed only");
        // After the idle, the page has redrawn several times; the scroll offset, spinner choice
        // and checkbox must have been carried over each time.
        CompanionTest.idle(300);
        assertEquals(300, page.getScrollY());
        assertEquals(2, GameActivityTest.find(s.root(), Spinner.class).get(0).getSelectedItemPosition());
        assertTrue(GameActivityTest.find(s.root(), CheckBox.class).get(0).isChecked());
        web.slow = 0;
        DownloadQueue q = LauncherActivity.queueFor(app);
        // The zip is unpacked into a folder named after the mod, so mod.xml appearing there marks
        // the install as done.
        Jobs.waitFor(() -> !q.working() && new File(root, "mods/Zip Mod/mod.xml").isFile());
        Screen.idle();
        // The page is opened again so it draws the installed state, not the state it had when the
        // download began.
        s.click("Mods");
        assertTrue(s.texts(), s.texts().contains("Zip Mod: Installed"));
        assertTrue(s.texts().contains("Zip Mod 1.0 by Ann, 64.0 KB (installed)"));

        // The installed list: enable the new mod, put it first, save; the check reads the saved list.
        s.click("Enable");
        // Zip Mod is the second row once enabled; Up on row 1 moves it above Battle Pack.
        s.click("Up", 1);
        s.click("Save");
        String profile = GameInstallTest.read(new File(root, "mods/profile.xml"));
        // Zip Mod's entry coming before Battle Pack's in the saved file shows that the order on
        // screen was written.
        assertTrue(profile, profile.indexOf("Zip Mod\" Enabled=\"true\"") < profile.indexOf("Battle Pack"));
        s.click("Mods");
        assertTrue(s.texts(), s.texts().contains("Zip Mod and Battle Pack both replace 1 game file (field files). "
                + "Zip Mod is higher in the list, so its version is used."));
        // Clear finished removes the completed download, which leaves the queue empty.
        s.click("Clear finished");
        assertTrue(q.snapshot().isEmpty());
    }

    @Test
    public void anAdvisoryWarningIsShownAndASeriousOneAsksBeforeInstalling() throws Exception {
        // Old Fields shares Zip Mod's category and its field/a.fs file, and Battle Pack shares
        // Rebalance's gameplay data. The profile below enables both so each install meets one of
        // them.
        Mods.folder(new File(root, "mods"), "Old Fields", Mods.xml("oldfields", "Old Fields", "Field Textures", ""), "field/a.fs");
        LocalSteamFolder.write(new File(root, "mods/profile.xml"),
                "<Profile><Mod Path=\"Battle Pack\" Enabled=\"true\"/><Mod Path=\"Old Fields\" Enabled=\"true\"/></Profile>");
        Screen s = new Screen();
        s.click("Mods").click("Add a catalog").type("https://mods.test/catalog.xml").type("").click("Refresh");
        s.waitMessage(m -> m.startsWith("Tsunamods"));
        s.click("Install", 1);   // Zip Mod, over Old Fields' field textures: no reason to ask
        assertTrue(s.message(), s.message().startsWith("Zip Mod and Old Fields both replace field textures")
                && s.message().endsWith("Queued 1 mod"));
        s.click("Install", 0);   // Rebalance, a second gameplay mod
        // Only the serious clash opens a dialog, and its message starts with "!". The install is
        // queued only once the positive button is pressed.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(org.robolectric.Shadows.shadowOf(ask).getMessage().toString()
                .startsWith("! Rebalance and Battle Pack both change the game data"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(s.message(), s.message().endsWith("Queued 1 mod"));
        DownloadQueue q = LauncherActivity.queueFor(app);
        Jobs.waitFor(() -> !q.working());
        // The .iro file is kept whole under mods/, named after the mod, unlike the zip, which is
        // unpacked.
        assertTrue(new File(root, "mods/Rebalance.iro").isFile());
    }
}
