package com.dravavik;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the mod folders of one install, keeps the order the player set, and holds each mod's
 * state read out of its mod.xml. The parsing itself is in the C library; this class only
 * lays out the fields it gets back as JSON.
 */
final class ModLibrary {
    /**
     * The TAG string is used only for this class's log lines.
     */
    private static final String TAG = "FF7Recomp";
    // Each entry is [mod.xml fingerprint, json].
    private static final Map<String, String[]> INFO = new ConcurrentHashMap<>();

    static {
        // Loaded once when the class initialises, so the native methods below are bound before any
        // of them can run.
        System.loadLibrary("ff8launcher");
    }

    static final class Option {
        String id;
        String name;
        String type;
        String description;
        int defaultValue;
        final List<Integer> valueIds = new ArrayList<>();
        final List<String> valueNames = new ArrayList<>();
    }

    static final class Mod {
        String file;
        String error;
        boolean enabled;
        String kind;
        String name;
        String author;
        String version;
        String category;
        String description;
        /**
         * Left empty when the mod has none, so autoSort skips the mod when applying before and
         * after constraints; readInfo stores it lowercased.
         */
        String id = "";
        String hext;
        boolean hextProblem;
        final List<String[]> requires = new ArrayList<>();
        final List<String[]> forbids = new ArrayList<>();
        final List<String> orderBefore = new ArrayList<>();
        final List<String> orderAfter = new ArrayList<>();
        /**
         * Set when load ran with cachedOnly and this mod had no cached info yet.
         */
        boolean pending;
        /**
         * Keys are lowercased option ids, the same form value() looks them up with; the insertion
         * order is the order save() writes them.
         */
        final Map<String, Integer> chosen = new LinkedHashMap<>();
        final List<Option> options = new ArrayList<>();
        final List<String> unsupported = new ArrayList<>();
        
        // Each entry is [key, value, when].
        final List<String[]> ffnx = new ArrayList<>();

        /**
         * A mod with an error, or a pending one whose category is still null, never counts as User
         * Interface.
         */
        boolean isUi() {
            return error == null && category != null && category.trim().equalsIgnoreCase("User Interface");
        }

        /** The mod's name, or its file name when it has none. */
        String title() {
            return name != null && !name.isEmpty() ? name : file;
        }
        
        /**
         * Current stored value for the option, whether or not the player has touched it.
         *
         * @param option Option to look up.
         * @return The player's value, otherwise the mod author's default.
         */
        int value(Option option) {
            // The lowercased key matches how load() stores the ids it reads from profile.xml.
            Integer v = chosen.get(option.id.toLowerCase(Locale.ROOT));
            return v == null ? option.defaultValue : v;
        }

        /** Whether every id=value term in the spec matches this mod's current option values.
         *  Terms without '=' are skipped; an unknown option or an unparsable value does not
         *  match. */
        boolean optionsMatch(String spec) {
            // A null or empty spec matches every mod.
            if (spec == null || spec.isEmpty()) {
                return true;
            }
            // For example "speed=2;mode=1" matches only when option speed is 2 and option mode is
            // 1.
            for (String term : spec.split(";")) {
                int equals = term.indexOf('=');
                // This skips terms with no '=' and terms with an empty id, such as "=3".
                if (equals <= 0) {
                    continue;
                }
                String id = term.substring(0, equals).trim();
                String want = term.substring(equals + 1).trim();
                Option found = null;
                // There is no break, so when two options share an id (ignoring case), the last one
                // decides.
                for (Option option : options) {
                    if (option.id.equalsIgnoreCase(id)) {
                        found = option;
                    }
                }
                if (found == null) {
                    return false;
                }
                try {
                    if (value(found) != Integer.parseInt(want)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return true;
        }
    }

    final File dir;
    final File profile;

    /**
     * The whole list is replaced rather than edited by load and the sorts. A reader on another
     * thread therefore sees one complete order, and iterating never throws on a concurrent change.
     */
    volatile List<Mod> mods = new CopyOnWriteArrayList<>();
    String language = "en";

    ModLibrary(File installDir) {
        dir = new File(installDir, "mods");
        profile = new File(dir, "profile.xml");
        dir.mkdirs();
    }
    
    /**
     * The cache key for one mod path, built from sizes and modification times, so a changed
     * mod is read again.
     *
     * @param entry Folder or archive for this mods entry.
     * @return A String of numbers and lengths.
     */
    private static String stamp(File entry) {
        // For example, an archive of 2048 bytes last modified at 5000 ms gives "f2048/5000". Any
        // change to the size or the time forces a re-read.
        if (entry.isDirectory()) {
            File xml = new File(entry, "mod.xml");
            // If mod.xml is not a file, Mod.xml is tried. If neither exists, its length and time
            // come back as 0.
            if (!xml.isFile()) {
                xml = new File(entry, "Mod.xml");
            }
            return "d" + entry.lastModified() + "/" + xml.length() + "/" + xml.lastModified();
        }
        return "f" + entry.length() + "/" + entry.lastModified();
    }

    /**
     * The mod.xml data for one mod, reading the archive only when we need to.
     *
     * @param entry Folder or archive for this mods entry.
     * @param cachedOnly True to return the data only when it is cached, False will parse the data.
     * @return The mod.xml data.
     */
    private static String info(File entry, boolean cachedOnly) {
        String key = entry.getAbsolutePath();
        String stamp = stamp(entry);
        String[] got = INFO.get(key);
        // The cache is keyed by absolute path and is valid only while the stamp is unchanged.
        if (got != null && got[0].equals(stamp)) {
            return got[1];
        }

        // Null tells readInfo to mark the mod pending.
        if (cachedOnly) {
            return null;
        }

        String fresh = nativeModInfo(key);
        // Whatever the native call returns, including an error JSON, stays cached until the stamp
        // changes.
        INFO.put(key, new String[]{stamp, fresh});
        return fresh;
    }

    /**
     * Fill the cache for every mod in the mods directory.
     */
    void warm() {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            String n = entry.getName();
            // This uses the same filter as load(): folders and .iro archives only.
            if (entry.isDirectory() || n.toLowerCase(Locale.ROOT).endsWith(".iro")) {
                info(entry, false);
            }
        }
    }

    /** Full pass. Reads any archive that has no info yet. */
    void load() {
        load(false);
    }

    /**
     * Read profile.xml, then look at what the mods directory actually holds now, since the
     * player's folders come and go.
     *
     * @param cachedOnly True to return the data only when it is cached, False will parse the data that is missing.
     * @return True when everything loaded. False means some mods are still pending.
     */
    boolean load(boolean cachedOnly) {
        List<Mod> out = new ArrayList<>();
        Map<String, Mod> saved = new LinkedHashMap<>(); // key is the lowercase folder name.
        // Without a profile, every mod on disk is treated as newly found.
        if (profile.exists()) {
            try {
                Document xml = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder().parse(profile);
                // The saved language is kept, so the next save writes it back.
                String lang = xml.getDocumentElement().getAttribute("Language");
                if (!lang.isEmpty()) language = lang;
                NodeList list = xml.getElementsByTagName("Mod");
                for (int i = 0; i < list.getLength(); i++) {
                    Element node = (Element) list.item(i);
                    Mod m = new Mod();
                    m.file = node.getAttribute("Path");
                    String on = node.getAttribute("Enabled");
                    // A missing or empty attribute means enabled. Only "false" (any case) or "0"
                    // disables.
                    m.enabled = !"false".equalsIgnoreCase(on) && !"0".equals(on);
                    NodeList values = node.getElementsByTagName("Option");
                    for (int j = 0; j < values.getLength(); j++) {
                        Element v = (Element) values.item(j);
                        try {
                            // The key is lowercased to match value() and the map's key rule.
                            m.chosen.put(v.getAttribute("ID").toLowerCase(Locale.ROOT),
                                    Integer.parseInt(v.getAttribute("Value")));
                        } catch (NumberFormatException ignored) {
                            // An unreadable value leaves the option at its default.
                        }
                    }
                    // If a path appears twice, the entry keeps the position of the first one but
                    // the settings of the last.
                    saved.put(m.file.toLowerCase(Locale.ROOT), m);
                }
            } catch (Exception e) {
                // After a parse failure every mod on disk is treated as new, so saved order,
                // enabled state and options are not applied.
                Log.w(TAG, "profile.xml unreadable, starting fresh: " + e);
            }
        }

        // Every archive, or folder, in mods/ becomes a mod, whether or not profile.xml has
        // heard of it.
        List<String> found = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list != null) {
            for (File entry : list) {
                String n = entry.getName();
                if (entry.isDirectory() || n.toLowerCase(Locale.ROOT).endsWith(".iro")) {
                    found.add(n);
                }
            }
        }

        // Saved mods keep the profile's order. A saved mod whose folder or archive is gone is
        // dropped.
        for (Mod m : saved.values()) {
            for (String name : found) {
                if (name.equalsIgnoreCase(m.file)) {
                    // Matching ignores case, so a renamed-in-case archive keeps its settings.
                    m.file = name; // the real, current archive name.
                    out.add(m);
                    break;
                }
            }
        }
        List<Mod> added = new ArrayList<>();
        for (String name : found) {
            // Mods missing from the profile go at the end, in listing order, and start disabled.
            if (!saved.containsKey(name.toLowerCase(Locale.ROOT))) {
                Mod m = new Mod();
                m.file = name;
                out.add(m);
                added.add(m);
            }
        }
        
        // Read the mod.xml of all mods (with cachedOnly, those not cached yet stay pending).
        boolean complete = true;
        // Every mod is read, even after one turns out pending, so all cached ones are filled in.
        for (Mod m : out) {
            if (!readInfo(m, cachedOnly)) {
                complete = false;
            }
        }
        
        // Newly found User Interface mods go before the first content mod.
        for (Mod m : added) {
            // A pending or failed mod is not User Interface, so it stays where it was added.
            if (!m.isUi()) continue;

            // This is recomputed each time because earlier moves shift positions.
            int first = firstContent(out);
            // Mods only ever move earlier, never later.
            if (first >= 0 && first < out.indexOf(m)) {
                out.remove(m);
                out.add(first, m);
            }
        }
        // The list is published once, after all reading and reordering.
        mods = new CopyOnWriteArrayList<>(out);
        // This must come after mods is set, since it walks the new list.
        readHextStatus();
        
        return complete;
    }

    /**
     * Attach a summary of what each mod's hext patches did in the last run, read from
     * hext_status.txt.
     */
    private void readHextStatus() {
        File status = new File(dir, "hext_status.txt");
        if (!status.isFile()) {
            return;
        }

        // One line of the file is one patch file for a mod, so counts[0] counts files.
        Map<String, int[]> byMod = new LinkedHashMap<>(); // [patches, data, lifted, interpreted, without effect, stopped]
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                new FileInputStream(status), StandardCharsets.UTF_8))) {
            String line;
            while ((line = lines.readLine()) != null) {
                // mod TAB file TAB status TAB data TAB lifted TAB interpreted TAB without effect
                String[] columns = line.split("\t");
                // Lines with fewer than seven tab-separated columns are skipped.
                if (columns.length < 7) continue;
                int[] counts = byMod.computeIfAbsent(columns[0].toLowerCase(Locale.ROOT),
                        key -> new int[6]);
                ++counts[0];
                // Columns 3 to 6 (data, lifted, interpreted, without effect) add into counts 1 to
                // 4.
                for (int i = 0; i < 4; ++i) {
                    try {
                        counts[1 + i] += Integer.parseInt(columns[3 + i]);
                    } catch (NumberFormatException ignored) {
                        // A count that is not a number is left out.
                    }
                }
                // Any status other than applied or delayed counts as stopped early.
                if (!columns[2].equals("applied") && !columns[2].equals("delayed")) {
                    ++counts[5];
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "hext_status.txt unreadable: " + e);
            return;
        }

        for (Mod m : mods) {
            // The first column is matched against the mod's file name, ignoring case. Mods with no
            // lines keep hext null.
            int[] counts = byMod.get(m.file.toLowerCase(Locale.ROOT));
            if (counts == null) {
                continue;
            }

            // For example: "2 hext patches: 10 data, 1 file stopped early (last run)".
            StringBuilder line = new StringBuilder()
                    .append(counts[0]).append(counts[0] == 1 ? " hext patch" : " hext patches");
            List<String> parts = new ArrayList<>();
            if (counts[1] > 0) parts.add(counts[1] + " data");
            if (counts[2] > 0) parts.add(counts[2] + " code lifted");
            if (counts[3] > 0) parts.add(counts[3] + " code interpreted");
            if (counts[4] > 0) parts.add(counts[4] + " code without effect");
            if (counts[5] > 0) {
                parts.add(counts[5] + (counts[5] == 1 ? " file stopped early" : " files stopped early"));
            }
            if (!parts.isEmpty()) {
                line.append(": ").append(String.join(", ", parts));
            }
            line.append(" (last run)");

            m.hext = line.toString();
            // Code without effect or a stopped file means the mod did not fully apply.
            m.hextProblem = counts[4] > 0 || counts[5] > 0;
        }
    }
    
    /**
     * Read one mod's mod.xml through the C library and lay out the JSON in Mod fields.
     *
     * @param m The mods field we are going to fill.
     * @param cachedOnly True to return the data only when it is cached, False will parse the data that is missing.
     * @return True when everything loaded. False means more is coming.
     */
    private boolean readInfo(Mod m, boolean cachedOnly) {
        try {
            String cached = info(new File(dir, m.file), cachedOnly);
            // Pending is not an error, so the mod's other fields stay unset.
            if (cached == null) {
                m.pending = true; // not cached yet.
                return false;
            }
            JSONObject json = new JSONObject(cached);
            // An error reported by the native reader still counts as fully loaded.
            m.error = json.optString("error", null);
            if (m.error != null) {
                return true;
            }
            
            m.kind = json.optString("kind");
            m.name = json.optString("name");
            m.author = json.optString("author");
            m.version = json.optString("version");
            m.category = json.optString("category");
            m.description = json.optString("description");
            // Lowercased so autoSort and the before and after lists compare ids in the same form.
            m.id = json.optString("id").toLowerCase(Locale.ROOT);

            JSONArray requires = json.optJSONArray("requires");
            for (int i = 0; requires != null && i < requires.length(); ++i) {
                m.requires.add(new String[]{
                        requires.getJSONObject(i).optString("id"),
                        requires.getJSONObject(i).optString("why")});
            }
            JSONArray forbids = json.optJSONArray("forbids");
            for (int i = 0; forbids != null && i < forbids.length(); ++i) {
                m.forbids.add(new String[]{
                        forbids.getJSONObject(i).optString("id"),
                        forbids.getJSONObject(i).optString("why")});
            }
            JSONArray before = json.optJSONArray("before");
            JSONArray after = json.optJSONArray("after");
            for (int i = 0; before != null && i < before.length(); ++i) {
                m.orderBefore.add(before.optString(i).toLowerCase(Locale.ROOT));
            }
            for (int i = 0; after != null && i < after.length(); ++i) {
                m.orderAfter.add(after.optString(i).toLowerCase(Locale.ROOT));
            }

            JSONArray options = json.optJSONArray("options");
            for (int i = 0; options != null && i < options.length(); i++) {
                JSONObject o = options.getJSONObject(i);

                Option opt = new Option();
                opt.id = o.optString("id");
                // The option's name falls back to its id.
                opt.name = o.optString("name", opt.id);
                opt.type = o.optString("type");
                opt.description = o.optString("description");
                // A missing default reads as 0.
                opt.defaultValue = o.optInt("default");

                JSONArray values = o.optJSONArray("values");
                for (int j = 0; values != null && j < values.length(); j++) {
                    opt.valueIds.add(values.getJSONObject(j).optInt("value"));
                    opt.valueNames.add(values.getJSONObject(j).optString("name"));
                }
                m.options.add(opt);
            }
            JSONArray unsupported = json.optJSONArray("unsupported");
            for (int i = 0; unsupported != null && i < unsupported.length(); i++) {
                m.unsupported.add(unsupported.getString(i));
            }
            JSONArray ffnx = json.optJSONArray("ffnx");
            for (int i = 0; ffnx != null && i < ffnx.length(); i++) {
                m.ffnx.add(new String[]{ffnx.getJSONObject(i).optString("key"),
                        ffnx.getJSONObject(i).optString("value"),
                        ffnx.getJSONObject(i).optString("when")});
            }
        } catch (Exception e) {
            // Any malformed JSON ends up as the mod's error, and the mod still counts as loaded.
            m.error = e.toString();
        }
        return true;
    }
    
    /** Run the native conflict check over the saved profile. Returns null when it fails. */
    JSONObject conflicts() {
        try {
            // The check reads profile.xml as it is on disk, so changes not yet saved are not seen.
            return new JSONObject(nativeConflicts(profile.getAbsolutePath()));
        } catch (Exception e) {
            Log.w(TAG, "conflict check failed: " + e);
            return null;
        }
    }

    /** The entry whose file name is this (case-insensitively). */
    Mod byFile(String file) {
        for (Mod m : mods) {
            // Matching ignores case and returns the first match.
            if (m.file.equalsIgnoreCase(file)) {
                return m;
            }
        }
        return null;
    }

    /** Where the first mod that is not User Interface sits, or -1 when there is none. */
    private static int firstContent(List<Mod> list) {
        for (int i = 0; i < list.size(); ++i) {
            if (!list.get(i).isUi()) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Move every User Interface mod ahead of the content mods, keeping their order.
     *
     * @return Whether it moved any.
     */
    boolean interfaceFirst() {
        List<Mod> reordered = new ArrayList<>();
        List<Mod> content = new ArrayList<>();
        for (Mod m : mods) {
            if (m.isUi()) {
                reordered.add(m);
            } else {
                content.add(m);
            }
        }
        reordered.addAll(content);
        
        // List equality compares element by element, and Mod has no equals of its own, so this
        // compares the same objects in the same order.
        if (!reordered.equals(mods)) {
            mods = new CopyOnWriteArrayList<>(reordered);
            return true;
        }
        
        return false;
    }
    
    void move(int from, int by) {
        int to = from + by;
        // An out-of-range source or target leaves the list unchanged. For example, move(0, -1)
        // does nothing.
        if (from >= 0 && from < mods.size() && to >= 0 && to < mods.size()) {
            mods.add(to, mods.remove(from));
        }
    }

    /** How mods of a kind sort against each other. Unknown and empty go last. */
    private static final String[] CATEGORY_ORDER = {
            "Miscellaneous",
            "Animations",
            "Battle Models",
            "Battle Textures",
            "Field Models",
            "Field Textures",
            "Gameplay",
            "Media",
            "Minigames",
            "Spell Textures",
            "User Interface",
            "World Models",
            "World Textures",
            "Shaders",
            "Unknown"};

    /** Position of a category in CATEGORY_ORDER; unknown and null go last. */
    static int categoryRank(String category) {
        if (category != null) {
            for (int i = 0; i < CATEGORY_ORDER.length; ++i) {
                if (CATEGORY_ORDER[i].equalsIgnoreCase(category.trim())) {
                    return i;
                }
            }
        }
        // Null and unrecognised categories share the rank of "Unknown".
        return CATEGORY_ORDER.length - 1;
    }

    /**
     * Sort the mods by category, then by title, then apply each mod's before and after
     * constraints.
     * 
     * @param deduced Gives a category for mods whose mod.xml names none; may be null.
     * @return Whether the order changed.
     */
    boolean autoSort(Function<Mod, String> deduced) {
        List<Mod> now = new ArrayList<>(mods);

        Function<Mod, String> category = m -> {
            String c = m.category;
            // The deduced category is used only when the mod.xml gives none, or only blanks.
            return (c == null || c.trim().isEmpty()) && deduced != null ? deduced.apply(m) : c;
        };
        now.sort((a, b) -> {
            int ra = categoryRank(category.apply(a));
            int rb = categoryRank(category.apply(b));
            // Mods in the same category are ordered by title, ignoring case.
            return ra != rb ? Integer.compare(ra, rb)
                    : a.title().compareToIgnoreCase(b.title());
        });

        // In one pass, move each mod with an id after the ids it must follow and before the
        // ids it must precede.
        for (Mod m : new ArrayList<>(now)) {
            // Mods without an id are skipped, but they can still be moved by other mods'
            // constraints.
            if (m.id == null || m.id.isEmpty()) {
                continue;
            }
            for (String d : m.orderAfter) {
                int at = indexOfId(now, d);
                int me = now.indexOf(m);
                // Removing the mod first shifts the target down by one, so inserting at the
                // target's old index puts the mod just after it.
                if (at >= 0 && at > me) {
                    now.remove(me);
                    now.add(at, m);
                }
            }
            for (String u : m.orderBefore) {
                int at = indexOfId(now, u);
                int me = now.indexOf(m);
                // The target sits before the mod, so removing the mod leaves the target's index as
                // it was, and inserting there puts the mod just before it.
                if (at >= 0 && at < me) {
                    now.remove(me);
                    now.add(at, m);
                }
            }
        }

        // Compared against a plain copy so the result does not depend on the list type.
        if (now.equals(new ArrayList<>(mods))) {
            return false;
        }
        mods = new CopyOnWriteArrayList<>(now);
        return true;
    }

    private static int indexOfId(List<Mod> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (id.equalsIgnoreCase(list.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    int enabledCount() {
        int n = 0;
        for (Mod m : mods) {
            if (m.enabled && m.error == null) {
                n++;
            }
        }
        return n;
    }

    /** Write profile.xml: the language, each mod's path and enabled state, and the option
     *  values the player chose. */
    void save() throws Exception {
        // The profile is written to a separate file first, so a failed write leaves the old
        // profile.xml in place.
        File part = new File(dir, "profile.xml.part");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(part), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<Profile Language=\"" + xml(language) + "\">\n");
            for (Mod m : mods) {
                out.write("  <Mod Path=\"" + xml(m.file) + "\" Enabled=\""
                        + (m.enabled ? "true" : "false") + "\"");
                if (m.chosen.isEmpty()) {
                    out.write("/>\n");
                } else {
                    out.write(">\n");
                    for (Map.Entry<String, Integer> e : m.chosen.entrySet()) {
                        out.write("    <Option ID=\"" + xml(e.getKey()) + "\" Value=\"" + e.getValue()
                                + "\"/>\n");
                    }
                    out.write("  </Mod>\n");
                }
            }
            out.write("</Profile>\n");
        }
        // The old profile is replaced only once the new one is fully written.
        if (!part.renameTo(profile)) {
            throw new IOException("cannot replace " + profile);
        }
    }

    private static String xml(String s) {
        // "&" is escaped first, so the entities added after it are not escaped twice.
        return s.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Read a mod's mod.xml in the native library.
     *
     * @param file Absolute path to the mod's archive or folder.
     * @return The mod's metadata as JSON; "error" is set when it could not be read.
     */
    private static native String nativeModInfo(String file);

    /** The native conflict check over the profile at this path, answered as JSON. */
    private static native String nativeConflicts(String profilePath);
}
