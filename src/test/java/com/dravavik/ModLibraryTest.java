/*
 * Tests how ModLibrary reads a mods folder under the app's storage root together with its
 * profile.xml, and how ConflictChecker turns the library's conflicts into report lines. Before
 * each test, setUp rebuilds the same fixture: a folder mod with an option, compatibility rules and
 * two content folders, an .iro archive that overlaps it, a folder whose mod.xml is not valid XML,
 * a disabled folder mod, a menu mod the profile does not list, the profile itself and one hext
 * status line. Each test loads a fresh library, may reorder and save it, and then checks the
 * order, the fields, the warning text and the counts.
 */
package com.dravavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The installed mods read through the native library, and their conflict check. */
@RunWith(RobolectricTestRunner.class)
public class ModLibraryTest {
    /**
     * Robolectric's application, from which Storage.root derives the root that ModLibrary reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File root, mods;

    /**
     * Defines the mod "battle" with a List option "speed" (default 1; 1 is Normal, 2 is Fast). It
     * forbids "field", requires "musicpack", asks for field's "mode" to be 1 when speed is 2,
     * orders itself after field and names a load program. Its "night" folder is active only when
     * speed is 2. The option description naming Sound Pack is what the conflict test expects to
     * turn into the first serious warning.
     */
    static final String BATTLE = Mods.xml("battle", "Battle Pack", "Gameplay",
            "<ConfigOption><Type>List</Type><Default>1</Default><ID>speed</ID><Name>Speed</Name>"
            + "<Description>Fast requires Sound Pack.</Description><Option Value=\"1\" Name=\"Normal\"/>"
            + "<Option Value=\"2\" Name=\"Fast\"/></ConfigOption>"
            + "<Compatibility><Forbid><ModID>field</ModID><Description>same maps</Description></Forbid>"
            + "<Require><ModID>musicpack</ModID><Description>needs music</Description></Require>"
            + "<Setting><MyID>speed</MyID><MyValue>2</MyValue><ModID>field</ModID><TheirID>mode</TheirID>"
            + "<TheirValue>1</TheirValue></Setting></Compatibility>"
            + "<OrderConstraints><After>field</After></OrderConstraints>"
            + "<LoadProgram>tool.exe</LoadProgram>"
            + "<ModFolder Folder=\"main\"/><ModFolder Folder=\"night\" ActiveWhen=\"speed = 2\"/>");

    @Before public void setUp() throws Exception {
        root = Storage.root(app);
        mods = new File(root, "mods");
        // Battle Pack's game files sit under main/ and night/, while readme.txt sits at the top.
        // The conflict test expects these four paths, with the folder prefix removed, to clash
        // with Field's battle/b.dat, field/x.fs, field/y.fs and top.txt.
        Mods.folder(mods, "Battle Pack", BATTLE, "main/battle/b.dat", "main/field/x.fs", "main/top.txt",
                "night/field/y.fs", "readme.txt");
        // The Field mod is stored as a single .iro file rather than a folder. Its menu/a.tex also
        // overlaps Menu Mod, which the interface-order test relies on.
        LocalSteamFolder.write(new File(mods, "Field.iro"), Mods.iro(Mods.xml("field", "Field", "Field Textures",
                "<FFNx Key=\"enable_bilinear\" Value=\"true\" When=\"\"/>"),
                "battle/b.dat", "field/x.fs", "field/y.fs", "top.txt", "menu/a.tex"));
        // The mod.xml is cut off, so it cannot parse; the library is still expected to list this
        // mod, with an error.
        Mods.folder(mods, "Broken", "<ModInfo><Name>oops");
        // Shares battle/b.dat with the others, but the profile disables it, so the conflict report
        // must leave it out.
        Mods.folder(mods, "Old Music", Mods.xml("music", "Old Music", "Media", ""), "battle/b.dat");
        // Not in the profile; the load test expects it to be placed first and to start disabled.
        Mods.folder(mods, "Menu Mod", Mods.xml("menu", "Menu Mod", "User Interface", ""), "menu/a.tex");
        // Sets Language="fr", which must survive a save, and speed=2 for Battle Pack, which
        // overrides the default of 1 and activates the night folder.
        LocalSteamFolder.write(new File(mods, "profile.xml"), "<Profile Language=\"fr\">"
                + "<Mod Path=\"Battle Pack\" Enabled=\"true\"><Option ID=\"speed\" Value=\"2\"/></Mod>"
                + "<Mod Path=\"Field.iro\" Enabled=\"true\"/><Mod Path=\"Broken\" Enabled=\"true\"/>"
                + "<Mod Path=\"Old Music\" Enabled=\"false\"/></Profile>");
        // One tab-separated status line for Battle Pack, which the library is expected to show as
        // "1 hext patch: 10 data (last run)".
        LocalSteamFolder.write(new File(mods, "hext_status.txt"), "Battle Pack\tp.hext\tapplied\t10\t0\t0\t0\n");
    }

    /**
     * Returns the mods' file names in list order, so that order can be compared as a whole.
     */
    static List<String> files(ModLibrary lib) {
        List<String> out = new ArrayList<>();
        for (ModLibrary.Mod m : lib.mods) out.add(m.file);
        return out;
    }

    @Test
    public void loadsFoldersAndArchivesWithTheProfileThenSavesTheOrder() throws Exception {
        ModLibrary lib = new ModLibrary(root);
        lib.load();
        // The new interface mod goes before the first content mod; the broken one still loads.
        assertEquals(List.of("Menu Mod", "Battle Pack", "Field.iro", "Broken", "Old Music"), files(lib));
        ModLibrary.Mod battle = lib.byFile("Battle Pack");
        assertTrue(battle.enabled);
        assertEquals("battle", battle.id);
        // The value 2 comes from the profile's Option element, not from the mod.xml default of 1.
        assertEquals(2, battle.value(battle.options.get(0)));
        assertEquals(List.of("Normal", "Fast"), battle.options.get(0).valueNames);
        // The LoadProgram element is expected to appear as an unsupported feature naming tool.exe.
        assertEquals(List.of("runs a Windows program (tool.exe)"), battle.unsupported);
        assertEquals(List.of("field"), battle.orderAfter);
        assertEquals("1 hext patch: 10 data (last run)", battle.hext);
        ModLibrary.Mod field = lib.byFile("Field.iro");
        assertEquals("iro", field.kind);
        assertEquals("enable_bilinear", field.ffnx.get(0)[0]);
        assertEquals("its mod.xml is not valid XML", lib.byFile("Broken").error);
        assertFalse(lib.byFile("Menu Mod").enabled);

        // autoSort is expected to return true here and to honour the After=field constraint, which
        // puts Battle Pack below Field.
        assertTrue(lib.autoSort(null));
        assertTrue(files(lib).indexOf("Battle Pack") > files(lib).indexOf("Field.iro"));
        // The second argument is a signed step, so -1 moves Old Music up by one place.
        lib.move(files(lib).indexOf("Old Music"), -1);
        List<String> order = files(lib);
        // Saving rewrites profile.xml; a new library that loads it must give the same order and
        // keep speed at 2.
        lib.save();
        assertTrue(GameInstallTest.read(new File(mods, "profile.xml")).contains("<Profile Language=\"fr\">"));
        ModLibrary again = new ModLibrary(root);
        again.load();
        assertEquals(order, files(again));
        assertEquals(2, again.byFile("Battle Pack").value(again.byFile("Battle Pack").options.get(0)));
    }

    /**
     * Writes a one-file catalog under catalogs/ and rebuilds the catalog from it. This offers
     * Sound Pack and Rebalance, neither of which is installed, so warnings can name them.
     */
    static ModCatalog catalog(File root) throws Exception {
        LocalSteamFolder.write(new File(root, "catalogs/Tsunamods_Catalog.xml"), "<Catalog><Mods>"
                + "<Mod><ID>sound</ID><Name>Sound Pack</Name><Category>Media</Category></Mod>"
                + "<Mod><ID>rebalance</ID><Name>Rebalance</Name><Category>Gameplay</Category></Mod>"
                + "</Mods></Catalog>");
        ModCatalog cat = new ModCatalog(root);
        cat.rebuild();
        return cat;
    }

    /**
     * Puts "! " in front of serious warnings, so one string checks both the text and the severity.
     */
    static List<String> lines(ConflictChecker.Report r) {
        List<String> out = new ArrayList<>();
        for (ConflictChecker.Warning w : r.lines) out.add((w.serious ? "! " : "") + w.text);
        return out;
    }

    @Test
    public void theConflictCheckReportsTheSavedProfile() throws Exception {
        ModLibrary lib = new ModLibrary(root);
        lib.load();
        ModCatalog cat = catalog(root);
        // report builds the general warnings from the library's conflicts; optionNeeds then adds
        // the option warning, which is expected to come first.
        ConflictChecker.Report r = ConflictChecker.report(lib.conflicts(), cat);
        ConflictChecker.optionNeeds(r, lib, cat);
        List<String> lines = lines(r);
        assertEquals("! Battle Pack: the option \"Speed\" needs Sound Pack, which is not installed. Turn the option off "
                + "(Options) or install it; without it the game may crash.", lines.get(0));
        assertTrue(lines.contains("! Battle Pack says it does not work with Field: same maps"));
        assertTrue(lines.contains("! Battle Pack needs another mod (musicpack), which is not enabled: needs music"));
        assertTrue(lines.contains("Battle Pack must be below Field (its own load order), so the game loads it there. "
                + "Move it below Field in the list to match."));
        assertTrue(lines.contains("Field: \"mode\" is set to \"1\" in game, as another enabled mod asks for compatibility."));
        // The disabled Old Music shares battle/b.dat but takes part in nothing.
        assertTrue(lines.contains("Battle Pack and Field both replace 4 game files (battle models and data, field files, "
                + "game folder files). Battle Pack is higher in the list, so its version is used (some only at certain times)."));
        // One overlapping pair (Battle Pack with Field) and three problems are expected; Old Music
        // adds to neither count, because it is disabled.
        assertEquals(1, r.overlaps);
        assertEquals(3, r.problems);

        // Checks a catalog mod before it is installed: Rebalance is expected to give one serious
        // warning about changing game data along with Battle Pack.
        List<ConflictChecker.Warning> before = ConflictChecker.beforeInstall(cat, lib, List.of(cat.byId("rebalance")));
        assertEquals(1, before.size());
        assertTrue(before.get(0).serious);
        assertTrue(before.get(0).text.startsWith("Rebalance and Battle Pack both change the game data"));
    }

    @Test
    public void theWinnerFollowsTheListOrderAndAnInterfaceBelowIsFlagged() throws Exception {
        ModLibrary lib = new ModLibrary(root);
        lib.load();
        lib.byFile("Menu Mod").enabled = true;
        // With a step of +4 from index 0, Menu Mod goes to index 4, the last of five.
        lib.move(0, 4);   // Menu Mod to the bottom, below Field
        // Moving Field up one place puts it above Battle Pack, so the overlap line must now name
        // Field as the winner.
        lib.move(files(lib).indexOf("Field.iro"), -1);   // Field above Battle Pack
        lib.save();
        JSONObject pf = lib.conflicts();
        assertNotNull(pf);
        ConflictChecker.Report r = ConflictChecker.report(pf, catalog(root));
        // Menu Mod, which is now enabled, sits below Field, which also ships menu/a.tex;
        // interfaceOrder is expected to set interfaceBelow and to put its serious line first.
        ConflictChecker.interfaceOrder(r, lib);
        assertTrue(lines(r).contains("Field and Battle Pack both replace 4 game files (battle models and data, field files, "
                + "game folder files). Field is higher in the list, so its version is used (some only at certain times)."));
        assertTrue(r.interfaceBelow);
        assertTrue(lines(r).get(0).startsWith("! Field is above Menu Mod, so its font replaces Menu Mod's"));
    }
}
