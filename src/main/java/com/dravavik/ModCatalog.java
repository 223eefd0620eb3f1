/*
 * Keeps the user's list of mod catalog subscriptions, downloads and caches each catalog XML, and
 * merges the cached catalogs into one searchable mod list. The constructor loads subscriptions and
 * the installed-mod record from JSON. refresh() downloads stale catalogs and then calls rebuild(),
 * which parses every cache into the shared mods list. Search, update and installed lookups read
 * that list and the installed map, so mods stays empty until rebuild() or refresh() has run.
 * Subscriptions and installed entries are written back to JSON after each change through a
 * temp-file-then-rename write.
 */
package com.dravavik;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Catalogues de mods au format 7th Heaven, natives sur le téléphone :
 * iroj:// résolu puis téléchargé, parsé, et cumulé dans un index pour la
 * boutique.
 */
final class ModCatalog {

    private static final String TAG = "FF7Recomp";

    /** Catalogue toujours présent dans les abonnements. */
    static final String[][] DEFAULTS = {
        {"Tsunamods Catalog",
         "iroj://Url/https$github.com/tsunamods-codes/Junction-VIII-Catalogs/releases/download/canary/tsunamods.xml"},
    };

/**
 * Category names as plain strings; search() compares a category against Mod.category
 * case-insensitively.
 */
static final String[] CATEGORIES = {
        "Miscellaneous", "Animations", "Battle Models", "Battle Textures",
        "Field Models", "Field Textures", "Gameplay", "Media", "Minigames",
        "Spell Textures", "User Interface", "World Models", "World Textures",
        "Shaders"};
    /**
     * Cache directory, created by the constructor; it holds subscriptions.json and one cached XML
     * per subscription, named by cacheName().
     */
    final File dir;

    /**
     * Order matters: on duplicate mod versions in rebuild(), the earlier subscription wins.
     */
    final List<Subscription> subs = new ArrayList<>();

    /** Index plat dédoublonné (le plus haut Version gagne). */
    final List<Mod> mods = new ArrayList<>();

    /** mod id (lowercase) -> installé, persisté dans mods/catalog_installed.json. */
    final Map<String, Installed> installed = new LinkedHashMap<>();
    private final File subsFile;

    private final File installedFile;

    /**
     * Subscriptions load before installed entries, but mods is not filled here; callers must run
     * rebuild() or refresh() first.
     */
    ModCatalog(File baseDir) {
        dir = new File(baseDir, "catalogs");
        dir.mkdirs();
        subsFile = new File(dir, "subscriptions.json");
        installedFile = new File(new File(baseDir, "mods"), "catalog_installed.json");
        loadSubs();
        loadInstalled();
    }

    private void loadSubs() {
        subs.clear();
        try {
            if (subsFile.isFile()) {
                JSONArray a = new JSONArray(read(subsFile));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    Subscription s = new Subscription();
                    s.name = o.optString("name");
                    s.url = o.optString("url");
                    s.lastCheck = o.optLong("lastCheck");
                    // The null default keeps a missing error key as null, matching saveSubs(),
                    // which omits the key when there is no error.
                    s.error = o.optString("error", null);
                    s.count = o.optInt("count");
                    // Les abonnements 7th-Heaven-Catalogs sont écartés et
                    // leur cache supprimé.
                    if (s.url.contains("/7th-Heaven-Catalogs/")) {
                        new File(dir, cacheName(s)).delete();
                    } else {
                        subs.add(s);
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure keeps the subscriptions read so far, and the defaults below are
            // still added.
            Log.w(TAG, "subscriptions.json unreadable: " + e);
        }
        // Les défauts figurent toujours, URL tenue à jour depuis la table
        // statique.
        for (String[] d : DEFAULTS) {
            Subscription found = null;
            // Matching is by name, ignoring case, and the loop does not stop at the first hit, so
            // the last match is the one updated. A saved default with an old URL gets the table's
            // URL here.
            for (Subscription s : subs) if (s.name.equalsIgnoreCase(d[0])) found = s;
            if (found == null) {
                found = new Subscription();
                found.name = d[0];
                subs.add(found);
            }
            found.url = d[1];
        }
    }

    void saveSubs() {
        try {
            JSONArray a = new JSONArray();
            for (Subscription s : subs) {
                JSONObject o = new JSONObject();
                o.put("name", s.name).put("url", s.url)
                .put("lastCheck", s.lastCheck).put("count", s.count);
                // Leaving error out when it is null lets loadSubs() read it back as null rather
                // than as an empty string.
                if (s.error != null) o.put("error", s.error);
                a.put(o);
            }
            write(subsFile, a.toString(2));
        } catch (Exception e) {
            Log.w(TAG, "cannot save subscriptions: " + e);
        }
    }

    /**
     * Ajoute un abonnement après avoir vérifié que l'URL résout vers un
     * téléchargement direct plausible.
     * @return null en cas de succès, sinon la raison.
     */
    String addSubscription(String name, String url) {
        // Duplicates are detected on the resolved download links, so two spellings that resolve to
        // the same link count as one catalog.
        String direct = ModDownloader.resolve(url);
        if (direct == null) {
            return "not a catalog link (iroj://Url/..., iros://Url/... or https://...)";
        }
        for (Subscription s : subs) {
            if (direct.equals(ModDownloader.resolve(s.url))) {
                return "already subscribed: " + s.name;
            }
        }
        Subscription s = new Subscription();
        s.name = name == null || name.trim().isEmpty() ? hostOf(direct) : name.trim();
        // A name whose cache file another catalog has gets a number, so each keeps its own cache.
        String base = s.name;
        // cacheTaken() compares cache file names ignoring case, so a new "foo" collides with an
        // existing "Foo". If "Foo" is taken the name becomes "Foo 2", then "Foo 3", and so on; s
        // is not yet in subs, so it never matches itself.
        for (int n = 2; cacheTaken(s); n++) s.name = base + " " + n;
        // The trimmed link as typed is stored, not the resolved one; it is resolved again on each
        // refresh.
        s.url = url.trim();
        subs.add(s);
        saveSubs();
        return null;
    }

    private boolean cacheTaken(Subscription s) {
        for (Subscription o : subs) if (cacheName(o).equalsIgnoreCase(cacheName(s))) return true;
        return false;
    }

    boolean isDefault(Subscription s) {
        for (String[] d : DEFAULTS) if (d[0].equalsIgnoreCase(s.name)) return true;
        return false;
    }

    void removeSubscription(Subscription s) {
        // Default subscriptions, recognised by name, cannot be removed; loadSubs() would add them
        // back anyway.
        if (isDefault(s)) return;
        subs.remove(s);
        new File(dir, cacheName(s)).delete();
        saveSubs();
    }

    /** Rafraîchit les catalogues périmés ; retourne les erreurs (null si tout va). */
    String refresh(boolean forceAll) {
        StringBuilder errors = new StringBuilder();
        long now = System.currentTimeMillis();
        for (Subscription s : subs) {
            File cache = new File(dir, cacheName(s));
            // 86,400,000 ms is 24 hours. A catalog is skipped when it has a cache and was checked
            // less than a day ago, unless forceAll is set or no cache exists.
            if (!forceAll && cache.isFile() && now - s.lastCheck < 86_400_000L) {
                continue; // <24h
            }
            try {
                String direct = ModDownloader.resolve(s.url);
                if (direct == null) throw new Exception("not a downloadable link");
                byte[] data = ModDownloader.get(direct);
                // Parsing into a throwaway list rejects a bad download before it can overwrite a
                // working cache.
                parse(data, s.name, new ArrayList<>()); // validation
                File tmp = new File(dir, cacheName(s) + ".part");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(data);
                }
                // Writing to a .part file and renaming means a failed write never leaves a
                // truncated cache. On any failure lastCheck is left unchanged, so the catalog is
                // retried on the next call.
                if (!tmp.renameTo(cache)) throw new Exception("cannot write the cache");
                s.lastCheck = now;
                s.error = null;
            } catch (Exception e) {
                s.error = e.getMessage() != null ? e.getMessage() : e.toString();
                errors.append(s.name).append(": ").append(s.error).append('\n');
            }
        }
        // Rebuilding runs even after errors, so catalogs that failed still contribute their older
        // caches to the index.
        rebuild();
        saveSubs();
        return errors.length() == 0 ? null : errors.toString().trim();
    }

    /** Reconstruit l'index plat depuis les caches (hors ligne après refresh). */
    void rebuild() {
        // Each mod is keyed by its lowercased id. A higher numeric version wins, and a higher
        // metaVersion breaks a tie. When both are equal, the earlier subscription keeps the entry.
        // Because number() parses "1.10" as 1.1, it loses to "1.2".
        Map<String, Mod> best = new LinkedHashMap<>();
        for (Subscription s : subs) {
            File cache = new File(dir, cacheName(s));
            if (!cache.isFile()) continue;
            List<Mod> parsed = new ArrayList<>();
            try {
                parse(Files.readAllBytes(cache.toPath()), s.name, parsed);
            } catch (Exception e) {
                // An unreadable cache marks the subscription with an error and leaves its previous
                // count as it was; its mods are left out of the index.
                s.error = "cached catalog unreadable: " + e.getMessage();
                continue;
            }
            // The count is taken before de-duplication, so it is this catalog's own mod total.
            s.count = parsed.size();
            for (Mod m : parsed) {
                String key = m.id.toLowerCase(Locale.ROOT);
                Mod cur = best.get(key);
                if (cur == null || m.version > cur.version
                        || (m.version == cur.version && m.metaVersion > cur.metaVersion)) {
                    best.put(key, m);
                }
            }
        }
        mods.clear();
        mods.addAll(best.values());
        // The final order is by display name ignoring case, so the map's insertion order does not
        // matter.
        Collections.sort(mods, (a, b) -> a.name.compareToIgnoreCase(b.name));
    }

    /** Parse un XML 7th Heaven dans `out`. */
    static void parse(byte[] xml, String catalogName, List<Mod> out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Entity expansion and external entities are turned off, so a downloaded catalog cannot
        // pull in other files or URLs; parsers that reject these features are used with their
        // defaults.
        f.setExpandEntityReferences(false);
        // Entités externes désactivées quand l'analyseur le permet.
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        // getElementsByTagName finds Mod elements at any depth. The loop below keeps only those
        // whose parent is a Mods element, skipping Mod elements nested elsewhere.
        NodeList nodes = doc.getElementsByTagName("Mod");
        if (!"Catalog".equals(doc.getDocumentElement().getNodeName())) {
            throw new Exception("not a 7th Heaven catalog");
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (!"Mods".equals(e.getParentNode().getNodeName())) continue;
            Mod m = new Mod();
            m.id = child(e, "ID");
            // Entries without an ID are dropped because id is the de-duplication and install key.
            if (m.id.isEmpty()) continue;
            m.name = child(e, "Name");
            if (m.name.isEmpty()) m.name = m.id;
            m.author = child(e, "Author");
            m.category = child(e, "Category");
            m.description = child(e, "Description");
            m.infoLink = child(e, "Link");
            m.catalog = catalogName;
            m.metaVersion = number(child(e, "MetaVersion"));
            Element tags = firstChild(e, "Tags");
            if (tags != null) {
                for (Element tag : children(tags, "string")) {
                    if (!text(tag).isEmpty()) m.tags.add(text(tag));
                }
            }
            for (Element r : children(e, "Requirement")) {
                m.requirements.add(new String[]{child(r, "ModID"), child(r, "Description")});
            }
            // Without a LatestVersion element the mod keeps version 0 and empty text fields, so it
            // never counts as an update.
            Element latest = firstChild(e, "LatestVersion");
            if (latest != null) {
                for (Element link : children(latest, "Link")) {
                    if (!text(link).isEmpty()) m.links.add(text(link));
                }
                m.versionText = child(latest, "Version");
                m.version = number(m.versionText);
                m.releaseDate = child(latest, "ReleaseDate");
                m.releaseNotes = child(latest, "ReleaseNotes");
                m.preview = child(latest, "PreviewImage");
                // The cast truncates, so a size of 1500.9 becomes 1500 KB.
                m.sizeKb = (long) number(child(latest, "DownloadSize"));
            }
            out.add(m);
        }
    }

    private void loadInstalled() {
        installed.clear();
        try {
            if (!installedFile.isFile()) return;
            JSONObject root = new JSONObject(read(installedFile));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject o = root.getJSONObject(id);
                Installed in = new Installed();
                in.id = id;
                in.file = o.optString("file");
                in.versionText = o.optString("version");
                in.version = number(in.versionText);
                in.name = o.optString("name");
                // Ids are lowercased only for the map key; in.id keeps the case read from the
                // file.
                installed.put(id.toLowerCase(Locale.ROOT), in);
            }
        } catch (Exception e) {
            Log.w(TAG, "catalog_installed.json unreadable: " + e);
        }
    }

    private void saveInstalled() {
        try {
            JSONObject root = new JSONObject();
            for (Installed in : installed.values()) {
                root.put(in.id, new JSONObject()
                        .put("file", in.file)
                        .put("version", in.versionText)
                        .put("name", in.name));
            }
            write(installedFile, root.toString(2));
        } catch (Exception e) {
            Log.w(TAG, "cannot save catalog_installed.json: " + e);
        }
    }

    /**
     * Replaces any earlier entry for the same id, ignoring case, and saves at once.
     */
    void markInstalled(Mod m, String file) {
        Installed in = new Installed();
        in.id = m.id;
        in.file = file;
        in.versionText = m.versionText;
        in.version = m.version;
        in.name = m.name;
        installed.put(m.id.toLowerCase(Locale.ROOT), in);
        saveInstalled();
    }

    void forget(String id) {
        installed.remove(id.toLowerCase(Locale.ROOT));
        saveInstalled();
    }

    /** Écarte les installés dont le fichier a disparu du disque. */
    void prune(File modsDir) {
        boolean changed = false;
        for (Iterator<Installed> it = installed.values().iterator(); it.hasNext(); ) {
            if (!new File(modsDir, it.next().file).exists()) {
                it.remove();
                changed = true;
            }
        }
        if (changed) saveInstalled();
    }

    Installed installedOf(Mod m) {
        return installed.get(m.id.toLowerCase(Locale.ROOT));
    }

    /** L'installé porte-t-il ce fichier (par nom), quelle que soit l'étiquette ? */
    Installed installedByFile(String fileName) {
        for (Installed in : installed.values()) {
            if (in.file.equalsIgnoreCase(fileName)) return in;
        }
        return null;
    }

    /**
     * Looks only in the merged index, so it returns null until rebuild() has filled mods.
     */
    Mod byId(String id) {
        for (Mod m : mods) if (m.id.equalsIgnoreCase(id)) return m;
        return null;
    }

    boolean updateAvailable(Mod m) {
        Installed in = installedOf(m);
        // Compares only the parsed numbers, so a version text that number() reads as 0, such as
        // "1.0a", never counts as newer.
        return in != null && m.version > in.version;
    }

    List<Mod> updates() {
        List<Mod> out = new ArrayList<>();
        for (Mod m : mods) if (updateAvailable(m)) out.add(m);
        return out;
    }

    List<Mod> search(String query, String category, boolean installedOnly) {
        // Every word must appear somewhere in the name, author, category, tags or description. An
        // empty or null query splits to one empty word, which is skipped, so every mod passes. A
        // null category means no category filter.
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        String[] words = q.split("\\s+");
        List<Mod> out = new ArrayList<>();
        for (Mod m : mods) {
            if (category != null && !category.equalsIgnoreCase(m.category)) continue;
            if (installedOnly && installedOf(m) == null) continue;
            String hay = (m.name + " " + m.author + " " + m.category + " "
                    + String.join(" ", m.tags) + " " + m.description)
                    .toLowerCase(Locale.ROOT);
            boolean ok = true;
            for (String w : words) {
                if (!w.isEmpty() && !hay.contains(w)) { ok = false; break; }
            }
            if (ok) out.add(m);
        }
        return out;
    }

    /**
     * The name is passed through ModDownloader.safe and spaces become underscores, so two names
     * differing only in those characters can map to the same cache file; addSubscription() guards
     * against that.
     */
    static String cacheName(Subscription s) {
        return ModDownloader.safe(s.name).replace(' ', '_') + ".xml";
    }

    /**
     * Used as a fallback subscription name; a link that URL cannot parse yields "Catalog".
     */
    private static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (Exception e) {
            return "Catalog";
        }
    }

    // ---- un abonnement ---------------------
    static final class Subscription {
        String name;
        String url;
        long lastCheck;
        String error;
        int count;
    }

    // ---- une fiche de mod (<Mod>) ------------------------------------------
    static final class Mod {
        String id;
        String name;
        String author;
        String category;
        final List<String> tags = new ArrayList<>();
        String description;
        String infoLink;
        double metaVersion;
        final List<String[]> requirements = new ArrayList<>(); // {ModID, Description}
        String versionText = "";
        double version;
        String releaseDate = "";
        String releaseNotes = "";
        String preview = "";
        long sizeKb;
        final List<String> links = new ArrayList<>();
        String catalog;

        String sizeText() {
            // sizeKb is multiplied by 1024 to get bytes; an unknown or zero size gives an empty
            // string.
            return sizeKb > 0 ? ModDownloader.human(sizeKb * 1024) : "";
        }
    }

    // ---- état d'installation d'une fiche ----------------------------------
    static final class Installed {
        String id;
        String file;
        String versionText;
        double version;
        String name;
    }

    /** "2.12" -> 2.12, robuste aux virgules décimales et aux vides. */
    static double number(String s) {
        // "2,5" becomes 2.5; null, blank or unparsable text such as "1.2.3" gives 0.
        if (s == null || s.trim().isEmpty()) return 0;
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Element firstChild(Element parent, String name) {
        // Looks only at direct children, unlike getElementsByTagName, so nested elements of the
        // same name are ignored.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) out.add((Element) n);
        }
        return out;
    }

    private static String child(Element parent, String name) {
        Element e = firstChild(parent, name);
        return e == null ? "" : text(e);
    }

    private static String text(Element e) {
        // getTextContent joins the text of all descendants, so markup inside an element is
        // flattened into its text.
        return e.getTextContent() == null ? "" : e.getTextContent().trim();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String s) throws Exception {
        // The data goes to a .part file first and then replaces the target by rename, so a crash
        // mid-write leaves the old file intact; a failed rename throws and leaves the .part file
        // behind.
        File tmp = new File(f.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(f)) throw new IOException("cannot replace " + f);
    }
}
