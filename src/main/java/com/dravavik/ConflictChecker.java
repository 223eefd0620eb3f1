/*
 * Turns mod data into plain-language warnings about mods that clash, in two situations. Before
 * installing, beforeInstall builds a profile for every enabled library mod and checks each catalog
 * pick against them and against earlier picks, using declared forbids and shared "slots" derived
 * from category, name and tags. For mods already installed, report turns a preflight JSON result
 * into a Report of warnings, per-file remarks and winner/loser overlap pairs. optionNeeds and
 * interfaceOrder add serious warnings to the front of a Report, and interfaceOrder reads the pairs
 * and pairAreas that report filled in, so it needs a Report built by report.
 */
package com.dravavik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own: every method is static and works only on its arguments and the Report
 * passed in.
 */
final class ConflictChecker {

    /**
     * A common profile for a catalog entry or an installed mod, so beforeInstall can compare both
     * kinds the same way.
     */
    private static final class Who {
        boolean installed;
        String id = "";
        String name = "";
        String category = "";
        final List<String> tags = new ArrayList<>();
        /**
         * Each entry holds a mod id at index 0 and a reason at index 1, which may be empty.
         */
        final List<String[]> forbids = new ArrayList<>();
        /**
         * Lowercased ids of required mods; the set collapses duplicates coming from both the
         * catalog and the mod itself.
         */
        final Set<String> needs = new LinkedHashSet<>();
    }

    /**
     * Profile of a catalog entry; forbids stay empty here, so only installed mods' forbids are
     * ever checked.
     */
    private static Who of(ModCatalog.Mod m) {
        Who w = new Who();
        w.id = m.id.toLowerCase(Locale.ROOT);
        w.name = m.name;
        w.category = m.category;
        w.tags.addAll(m.tags);
        // The first element of each requirement is the required mod's id.
        for (String[] req : m.requirements) w.needs.add(req[0].toLowerCase(Locale.ROOT));
        return w;
    }

    /**
     * Profile of an installed mod, enriched by the catalog entry found through the installed
     * record for the mod's file.
     */
    private static Who of(ModLibrary.Mod m, ModCatalog cat) {
        Who w = new Who();
        w.installed = true;
        w.id = m.id == null ? "" : m.id;
        w.name = m.title();
        w.category = m.category != null ? m.category : "";
        ModCatalog.Installed installed = cat.installedByFile(m.file);
        // If the file is not in the catalog or its id is unknown, cm is null and only the mod's
        // own data is used.
        ModCatalog.Mod cm = installed != null ? cat.byId(installed.id) : null;
        // The catalog entry fills in what the installed mod leaves empty and
        // adds its tags and requirements; the mod's own forbids and requires
        // are added on top.
        if (cm != null) {
            // The mod's own id and category take precedence; the catalog only fills them when
            // empty.
            if (w.id.isEmpty()) w.id = cm.id.toLowerCase(Locale.ROOT);
            if (w.category.isEmpty()) w.category = cm.category;
            w.tags.addAll(cm.tags);
            for (String[] req : cm.requirements) w.needs.add(req[0].toLowerCase(Locale.ROOT));
        }
        w.forbids.addAll(m.forbids);
        for (String[] req : m.requires) w.needs.add(req[0].toLowerCase(Locale.ROOT));
        return w;
    }

    // ---------------- who-what rules -------------------------------------

    // What two mods of these kinds will fight over.
    private static Set<String> slots(Who w) {
        // Insertion order is kept so the warnings for one pair come out in a stable order.
        Set<String> s = new LinkedHashSet<>();
        String cat = w.category.toLowerCase(Locale.ROOT);
        // Name and tags joined by spaces, all lowercased; for example name "Remastered OST" with
        // tag "Music" gives "remastered ost music", which matches the music pattern below.
        StringBuilder content = new StringBuilder(w.name.toLowerCase(Locale.ROOT));
        for (String t : w.tags) content.append(' ').append(t.toLowerCase(Locale.ROOT));
        String c = content.toString();
        // A category not listed here contributes no slot from this switch.
        switch (cat) {
            case "gameplay":
                s.add("gameplay");
                break;
            case "spell textures":
                // A substring test, so any word containing "limit" in the name or tags picks the
                // limit break slot.
                s.add(c.contains("limit") ? "limit break effects" : "spell effects");
                break;
            case "shaders": s.add("shaders"); break;
            case "world textures": s.add("world map textures"); break;
            case "field textures": s.add("field textures"); break;
            case "battle textures": s.add("battle textures"); break;
            case "battle models": s.add("battle models"); break;
            case "animations": s.add("animations"); break;
            case "field models": s.add("field models"); break;
            case "minigames": s.add("minigames"); break;
        }
        // Media and interface mods are sorted by words in their name and tags.
        if (cat.equals("media") || cat.equals("miscellaneous") || cat.equals("user interface")) {
            // matches needs the whole string to match, hence the leading and trailing ".*"; the \b
            // boundaries make "ost" match only as a whole word.
            if (c.matches(".*\\b(music|soundtrack|ost|arranged|remake|orchestra)\\b.*")) s.add("music");
            if (c.matches(".*\\b(fmv|movies?|videos?|cutscenes?)\\b.*")) s.add("movies");
            if (c.matches(".*\\b(voice|voices|voiced)\\b.*")) s.add("voices");
            if (c.matches(".*\\b(sfx|sounds?)\\b.*")) s.add("sound effects");
            if (c.matches(".*\\bavatars?\\b.*")) s.add("character portraits");
            if (c.matches(".*\\bfonts?\\b.*")) s.add("the font");
            // Menu graphics are assigned only in the user interface category, not to media or
            // miscellaneous mods.
            if (c.matches(".*\\b(backgrounds?|menu)\\b.*") && cat.equals("user interface")) s.add("menu graphics");
        }
        // An empty set means this mod can clash only through forbids.
        return s;
    }

    /**
     * Player-facing wording for a slot; only gameplay is reworded, every other slot is shown as
     * named.
     */
    private static String what(String slot) {
        switch (slot) {
            case "gameplay": return "game data (stats, enemies, items)";
            default: return slot;
        }
    }

    // ---------------- before installing -----------------------------------

    static final class Warning {
        final String text;
        /**
         * True for forbids, gameplay clashes, missing requirements and interface order problems;
         * false for advisory overlaps decided by list order.
         */
        final boolean serious;
        Warning(String text, boolean serious) {
            this.text = text;
            this.serious = serious;
        }
    }

    // Warnings for catalog picks about to be installed, checked against the
    // enabled mods and the picks before them.
    static List<Warning> beforeInstall(ModCatalog cat, ModLibrary lib, List<ModCatalog.Mod> picked) {
        List<Who> have = new ArrayList<>();
        for (ModLibrary.Mod m : lib.mods) {
            // Only enabled mods without an error count as present.
            if (m.enabled && m.error == null) have.add(of(m, cat));
        }
        List<Warning> out = new ArrayList<>();
        // Keys already warned about: "F" plus both ids for forbids, slot plus both ids for slot
        // clashes, so each pair gets each warning once.
        Set<String> done = new LinkedHashSet<>();
        for (ModCatalog.Mod pick : picked) {
            Who who = of(pick);
            // already present (or in this very batch): that is an update, not
            // a conflict to resolve
            boolean present = false;
            // An empty id never matches; a match means the pick is an update and all checks for it
            // are skipped.
            for (Who h : have) if (!h.id.isEmpty() && h.id.equals(who.id)) present = true;
            if (present) continue;
            for (Who h : have) {
                // If either mod requires the other, the pair is treated as compatible and not even
                // forbids are reported.
                boolean neutral = h.needs.contains(who.id) || who.needs.contains(h.id);
                if (neutral) continue;
                // Only the present mod's forbids are checked, since a pick's profile from the
                // catalog has none.
                for (String[] f : h.forbids) {
                    if (f[0].equalsIgnoreCase(who.id) && done.add("F" + h.id + who.id)) {
                        out.add(new Warning(h.name + " says it does not work with " + who.name
                                + (f[1].isEmpty() ? "." : ": " + f[1]), true));
                    }
                }
                // slots returns a new set each call, so retainAll trims only this copy to the
                // slots both mods share.
                Set<String> mine = slots(who);
                mine.retainAll(slots(h));
                for (String slot : mine) {
                    if (!done.add(slot + h.id + who.id)) continue;
                    // Gameplay clashes are serious; other slots are not, since list order decides
                    // which files win.
                    if (slot.equals("gameplay")) {
                        out.add(new Warning(who.name + " and " + h.name + " both change the "
                                + what(slot) + ". Two gameplay mods usually replace the same files, "
                                + "so one of them will mostly not apply -- use one unless "
                                + who.name + "'s page says it works with " + h.name + ".", true));
                    } else {
                        out.add(new Warning(who.name + " and " + h.name + " both replace "
                                + what(slot) + ". " + who.name + " goes to the bottom of your "
                                + "Mods list, so " + h.name + "'s files win where they overlap "
                                + "(move " + who.name + " up to prefer it).", false));
                    }
                }
            }
            who.installed = true;
            // The pick joins the present mods, so later picks are checked against it and a repeat
            // of the same id in this batch counts as present.
            have.add(who);
        }
        return out;
    }

    // ---------------- checking what's installed ---------------------------

    // Section name -> what it is, in player language. Unknown sections are
    // returned as they are.
    static String area(String section) {
        // Matched case-insensitively, but an unknown section is returned with its original case.
        switch (section.toLowerCase(Locale.ROOT)) {
            case "field": return "field files";
            case "world": case "wm": return "world map";
            case "battle": return "battle models and data";
            case "char": return "field models";
            case "magic": return "spell effects";
            case "exe": return "engine data";
            case "kernel": return "game data";
            case "textures": return "textures";
            case "menu": return "menus";
            case "voice": return "voice acting";
            case "sfx": return "sound effects";
            case "ambient": return "ambient sound";
            case "music": case "vgmstream": return "music";
            case "shaders": return "shaders";
            case "movies": return "movies";
            case "cr": return "credits";
            // Several minigame section names fold into one label, which report then lists once per
            // overlap.
            case "minigame": case "chocobo": case "condor": case "high":
            case "coaster": case "high-us": case "snowboard": case "snowboard-us":
            case "sub":
                return "minigames";
            case "flevel": return "field maps";
            case "(root)": return "game folder files";
            case "disc": return "disc change screens";
            case "time": return "day/night";
            default: return section;
        }
    }

    /**
     * Collected output of a check; pairs and pairAreas are parallel lists, so index i in both
     * describes the same overlap.
     */
    static final class Report {
        final List<Warning> lines = new ArrayList<>();
        final List<String[]> pairs = new ArrayList<>(); // {winnerFile, loserFile, winnerName, loserName}
        final List<List<String>> pairAreas = new ArrayList<>(); // its overlaps
        /**
         * Set only by interfaceOrder.
         */
        boolean interfaceBelow;  // a non-interface mod is above an interface mod
        int overlaps;
        /**
         * Counts serious findings (forbids, missing requirements, option needs, interface order);
         * overlaps are counted separately.
         */
        int problems;
        final Map<String, List<String>> perMod = new HashMap<>(); // file -> remarks
        /**
         * Different capitalisations of the same file share one remark list.
         */
        void note(String folder, String remark) {
            // keyed by the mod's file, case-insensitively
            perMod.computeIfAbsent(folder.toLowerCase(Locale.ROOT),
                    k -> new ArrayList<>()).add(remark);
        }
    }

    // Enabled options whose description says they need another catalog mod
    // that is not installed or not enabled.
    static void optionNeeds(Report rep, ModLibrary lib, ModCatalog cat) {
        // Disabled mods and mods with an error are not checked.
        for (ModLibrary.Mod mod : lib.mods) {
            if (!mod.enabled || mod.error != null) continue;
            for (ModLibrary.Option o : mod.options) {
                // A value of 0 is taken as the option being off.
                if (mod.value(o) == 0 || o.description == null) continue;
                String desc = o.description.toLowerCase(Locale.ROOT);
                // only descriptions that state an actual requirement
                if (!desc.contains("required") && !desc.contains("requires")
                        && !desc.contains("needs ")) continue;
                for (ModCatalog.Mod relative : cat.mods) {
                    // Bracketed prefixes are stripped, e.g. "[HD] Field Pack" becomes "field pack"
                    // before searching the description for it.
                    String rname = relative.name.toLowerCase(Locale.ROOT)
                            .replaceAll("\\[[^\\]]*\\]\\s*", "").trim();
                    // Names shorter than six characters are skipped, as they could appear inside
                    // unrelated words.
                    if (rname.length() < 6 || !desc.contains(rname)) continue;
                    // judge the sentence naming the mod; "either X or Y is
                    // required" is not a dependency on X
                    boolean required = false;
                    // Splits at runs of periods, newlines or asterisks followed by whitespace or
                    // the end, e.g. "requires field pack. works with either a or b." gives two
                    // sentences.
                    for (String sent : desc.split("[.\\n*]+(\\s|$)")) {
                        if (!sent.contains(rname)) continue;
                        // Any one sentence with the name and a requirement word, but without
                        // "either" or " or ", makes it a requirement.
                        if ((sent.contains("requir") || sent.contains("needs "))
                                && !sent.contains("either") && !sent.contains(" or ")) {
                            required = true;
                        }
                    }
                    if (!required) continue;
                    // A null result means the relative is not installed at all.
                    ModCatalog.Installed ins = cat.installedOf(relative);
                    boolean relEnabled = false;
                    if (ins != null) {
                        for (ModLibrary.Mod m : lib.mods) {
                            // File names are compared case-insensitively.
                            if (m.enabled && m.file.equalsIgnoreCase(ins.file)) relEnabled = true;
                        }
                    }
                    if (relEnabled) continue;
                    // Inserted at the front so this serious warning shows before the advisory ones
                    // from report.
                    rep.lines.add(0, new Warning(mod.title() + ": the option \"" + o.name
                            + "\" needs " + relative.name
                            + (ins == null ? ", which is not installed" : ", which is not enabled")
                            + ". Turn the option off (Options) or "
                            + (ins == null ? "install" : "enable")
                            + " it; without it the game may crash.", true));
                    rep.note(mod.file, "Option \"" + o.name + "\" needs " + relative.name);
                    rep.problems++;
                }
            }
        }
    }

    // Warns where a non-interface mod wins over an interface mod in menus or
    // textures.
    static void interfaceOrder(Report rep, ModLibrary lib) {
        // Iterates by index so pairAreas.get(i) lines up with pairs.get(i).
        for (int i = 0; i < rep.pairs.size(); i++) {
            String[] pair = rep.pairs.get(i);
            ModLibrary.Mod winner = lib.byFile(pair[0]);
            ModLibrary.Mod loser = lib.byFile(pair[1]);
            // Either file may no longer be in the library; such pairs are skipped.
            if (winner == null || loser == null) continue;
            // Only a non-interface winner over an interface loser is reported.
            if (winner.isUi() || !loser.isUi()) continue;
            List<String> here = rep.pairAreas.get(i);
            // These are the labels area() gives to the "menu" and "textures" sections.
            if (!here.contains("menus") && !here.contains("textures")) continue;
            rep.lines.add(0, new Warning(pair[2] + " is above " + pair[3]
                    + ", so its font replaces " + pair[3] + "'s while the letter spacing"
                    + " stays " + pair[3] + "'s: text looks squeezed. Put interface"
                    + " mods first.", true));
            // The remark goes on the losing interface mod, pair[1], whose files are hidden.
            rep.note(pair[1], "Its menu textures are hidden by " + pair[2] + ": move it up");
            rep.problems++;
            rep.interfaceBelow = true;
        }
    }

    // Builds a report from the preflight result.
    static Report report(JSONObject pf, ModCatalog cat) {
        Report r = new Report();
        // A missing result or missing mods array yields an empty Report.
        if (pf == null) return r;
        JSONArray mods = pf.optJSONArray("mods");
        if (mods == null) return r;
        // Indices in the arrays below refer to these two arrays; the name falls back to the file
        // when absent.
        String[] file = new String[mods.length()], name = new String[mods.length()];
        for (int i = 0; i < mods.length(); i++) {
            file[i] = mods.optJSONObject(i).optString("file");
            name[i] = mods.optJSONObject(i).optString("name", file[i]);
        }

        // The loop guard includes the null check, so a missing array simply adds nothing.
        JSONArray forbids = pf.optJSONArray("forbids");
        for (int i = 0; forbids != null && i < forbids.length(); i++) {
            JSONObject f = forbids.optJSONObject(i);
            // Mod a declares it does not work with mod b; a missing index reads as 0, the first
            // mod.
            int a = f.optInt("mod"), b = f.optInt("other");
            String why = f.optString("why");
            r.lines.add(new Warning(name[a] + " says it does not work with " + name[b]
                    + (why.isEmpty() ? "." : ": " + why), true));
            r.note(file[a], "Does not work with " + name[b]);
            r.note(file[b], name[a] + " does not work with it");
            r.problems++;
        }

        JSONArray requires = pf.optJSONArray("requires");
        for (int i = 0; requires != null && i < requires.length(); i++) {
            JSONObject q = requires.optJSONObject(i);
            int a = q.optInt("mod");
            String id = q.optString("id");
            ModCatalog.Mod m = cat.byId(id);
            // A required id unknown to the catalog is shown as it is.
            String what = m != null ? m.name : "another mod (" + id + ")";
            String why = q.optString("why");
            r.lines.add(new Warning(name[a] + " needs " + what + ", which is not enabled"
                    + (why.isEmpty() ? "." : ": " + why), true));
            r.note(file[a], "Needs " + what);
            r.problems++;
        }

        JSONArray reordered = pf.optJSONArray("reordered");
        for (int i = 0; reordered != null && i < reordered.length(); i++) {
            JSONObject q = reordered.optJSONObject(i);
            int a = q.optInt("mod"), b = q.optInt("other");
            // The "below" flag chooses the wording; false or missing means above.
            String side = q.optBoolean("below") ? "below " : "above ";
            // Advisory only: the list should be moved by hand to match.
            r.lines.add(new Warning(name[a] + " must be " + side + name[b]
                    + " (its own load order), so the game loads it there. Move it "
                    + side + name[b] + " in the list to match.", false));
            r.note(file[a], "Loaded " + side + name[b] + " (its load order)");
        }

        // Settings changes are advisory and do not count as problems.
        JSONArray settings = pf.optJSONArray("settings");
        for (int i = 0; settings != null && i < settings.length(); i++) {
            JSONObject s = settings.optJSONObject(i);
            int a = s.optInt("mod");
            r.lines.add(new Warning(name[a] + ": \"" + s.optString("option")
                    + "\" is set to \"" + s.optString("value") + "\" in game, as another"
                    + " enabled mod asks for compatibility.", false));
            r.note(file[a], s.optString("option") + ": " + s.optString("value")
                    + " (set by another mod)");
        }

        JSONArray overlaps = pf.optJSONArray("overlaps");
        for (int i = 0; overlaps != null && i < overlaps.length(); i++) {
            JSONObject o = overlaps.optJSONObject(i);
            // The winner is the mod higher in the list, whose version of the files is used.
            int a = o.optInt("winner"), b = o.optInt("loser");
            int files = o.optInt("files");
            List<String> au = new ArrayList<>();
            JSONArray areas = o.optJSONArray("areas");
            for (int j = 0; areas != null && j < areas.length(); j++) {
                String al = area(areas.optJSONObject(j).optString("area"));
                // Section names that map to one label, such as "music" and "vgmstream", are listed
                // once.
                if (!au.contains(al)) au.add(al);
            }
            // For example two areas give " (music, menus)"; no areas give an empty string.
            String regions = au.isEmpty() ? "" : " (" + String.join(", ", au) + ")";
            r.lines.add(new Warning(name[a] + " and " + name[b] + " both replace "
                    + files + (files == 1 ? " game file" : " game files") + regions + ". "
                    + name[a] + " is higher in the list, so its version is used"
                    + (o.optBoolean("conditional") ? " (some only at certain times)" : "") + ".", false));
            // Added together with pairAreas so the two lists stay parallel for interfaceOrder.
            r.pairs.add(new String[]{file[a], file[b], name[a], name[b]});
            r.pairAreas.add(au);
            r.note(file[a], "Overrides " + name[b] + " in " + files + (files == 1 ? " file" : " files"));
            r.note(file[b], files + (files == 1 ? " file" : " files") + " overridden by " + name[a]);
            // Overlaps are counted apart from problems, since the list order already resolves
            // them.
            r.overlaps++;
        }
        return r;
    }
}
