/*
 * ff8launcher: reads mods for ModLibrary. nativeModInfo answers one mod's mod.xml (in a folder, or
 * in an .iro archive) as JSON; nativeConflicts checks the enabled mods of a saved profile against
 * each other. XML is read through libxml2, compressed .iro entries through zlib.
 *
 * An .iro archive as read here: "IROS", int32 version, int32 flags, int32 entry count, then per
 * entry: uint16 entry size, uint16 name length in bytes, the name (UTF-16LE), int64 data offset,
 * uint32 flags (0 stored, 1 zlib) and int32 length. All little-endian.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <libxml/parser.h>
#include <libxml/tree.h>
#include <zlib.h>

/* ---- a growing string, and JSON ---- */

typedef struct { char *s; size_t n, cap; } sb;

static void add(sb *b, const char *t, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, t, n);
    b->n += n;
    b->s[b->n] = 0;
}

static void put(sb *b, const char *t) { add(b, t, strlen(t)); }

static void putf(sb *b, const char *fmt, ...) {
    char tmp[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    put(b, tmp);
}

/* A JSON string, quoted and escaped. */
static void str(sb *b, const char *t) {
    put(b, "\"");
    for (const unsigned char *p = (const unsigned char *) (t ? t : ""); *p; p++) {
        if (*p == '"' || *p == '\\') { char e[2] = {'\\', (char) *p}; add(b, e, 2); }
        else if (*p == '\n') put(b, "\\n");
        else if (*p == '\r') put(b, "\\r");
        else if (*p == '\t') put(b, "\\t");
        else if (*p < 0x20) putf(b, "\\u%04x", *p);
        else add(b, (const char *) p, 1);
    }
    put(b, "\"");
}

static void key(sb *b, const char *k, const char *v) {
    str(b, k);
    put(b, ":");
    str(b, v);
}

/* A list of strings. */
typedef struct { char **v; int n, cap; } list;

static void push(list *l, char *s) {
    if (l->n == l->cap) {
        l->cap = l->cap ? l->cap * 2 : 16;
        l->v = realloc(l->v, l->cap * sizeof(char *));
    }
    l->v[l->n++] = s;
}

static void drop(list *l) {
    for (int i = 0; i < l->n; i++) free(l->v[i]);
    free(l->v);
    l->v = NULL;
    l->n = l->cap = 0;
}

static int has(const list *l, const char *s) {
    for (int i = 0; i < l->n; i++) if (!strcmp(l->v[i], s)) return 1;
    return 0;
}

static char *lower(char *s) {
    for (char *p = s; *p; p++) *p = (char) tolower((unsigned char) *p);
    return s;
}

/* ---- XML ---- */

static xmlNodePtr child(xmlNodePtr n, const char *name) {
    for (xmlNodePtr c = n ? n->children : NULL; c; c = c->next)
        if (c->type == XML_ELEMENT_NODE && !strcasecmp((const char *) c->name, name)) return c;
    return NULL;
}

static int named(xmlNodePtr c, const char *name) {
    return c->type == XML_ELEMENT_NODE && !strcasecmp((const char *) c->name, name);
}

/* The trimmed text of a node, or "" (always to free). */
static char *text(xmlNodePtr n) {
    char *t = n ? (char *) xmlNodeGetContent(n) : NULL;
    char *s = strdup(t ? t : "");
    if (t) xmlFree(t);
    char *a = s;
    while (isspace((unsigned char) *a)) a++;
    size_t len = strlen(a);
    while (len && isspace((unsigned char) a[len - 1])) a[--len] = 0;
    memmove(s, a, len + 1);
    return s;
}

static char *ctext(xmlNodePtr n, const char *name) { return text(child(n, name)); }

/* An attribute, or "" (always to free). */
static char *attr(xmlNodePtr n, const char *name) {
    for (xmlAttrPtr a = n->properties; a; a = a->next) {
        if (!strcasecmp((const char *) a->name, name)) {
            char *v = (char *) xmlNodeGetContent((xmlNodePtr) a);
            char *s = strdup(v ? v : "");
            if (v) xmlFree(v);
            return s;
        }
    }
    return strdup("");
}

/* ---- mods: folders and .iro archives ---- */

typedef struct { unsigned char *data; size_t len; } bytes;

static bytes slurp(const char *path) {
    bytes b = {NULL, 0};
    FILE *f = fopen(path, "rb");
    if (!f) return b;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    if (n >= 0) {
        b.data = malloc(n + 1);
        b.len = fread(b.data, 1, n, f);
    }
    fclose(f);
    return b;
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static uint32_t u16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t u32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static uint64_t u64(const unsigned char *p) { return u32(p) | (uint64_t) u32(p + 4) << 32; }

typedef struct { char *name; uint64_t offset; uint32_t flags, length; } entry;
typedef struct { bytes file; entry *e; int n; } iro;

/* Reads an archive's table of entries; 0 when it is not one. Names use '/' as separator. */
static int iro_open(const char *path, iro *a) {
    memset(a, 0, sizeof *a);
    a->file = slurp(path);
    const unsigned char *d = a->file.data;
    if (a->file.len < 16 || memcmp(d, "IROS", 4)) return 0;
    int count = (int) u32(d + 12);
    size_t at = 16;
    a->e = calloc(count > 0 ? count : 1, sizeof(entry));
    for (int i = 0; i < count; i++) {
        if (at + 4 > a->file.len) return 0;
        uint32_t size = u16(d + at), nlen = u16(d + at + 2);
        if (size < 4 + nlen + 16 || at + size > a->file.len) return 0;
        char *name = malloc(nlen / 2 + 1);
        for (uint32_t k = 0; k < nlen / 2; k++) {
            uint32_t c = u16(d + at + 4 + 2 * k);
            name[k] = c == '\\' ? '/' : c < 128 ? (char) c : '_';
        }
        name[nlen / 2] = 0;
        a->e[i].name = name;
        a->e[i].offset = u64(d + at + 4 + nlen);
        a->e[i].flags = u32(d + at + 12 + nlen);
        a->e[i].length = u32(d + at + 16 + nlen);
        a->n++;
        at += size;
    }
    return 1;
}

static void iro_close(iro *a) {
    for (int i = 0; i < a->n; i++) free(a->e[i].name);
    free(a->e);
    free(a->file.data);
}

/* One entry's bytes, stored or inflated as its flags say. */
static bytes iro_read(iro *a, entry *e) {
    bytes b = {NULL, 0};
    if (e->offset + e->length > a->file.len) return b;
    const unsigned char *src = a->file.data + e->offset;
    if (e->flags == 0) {
        b.data = malloc(e->length + 1);
        memcpy(b.data, src, e->length);
        b.len = e->length;
        return b;
    }
    size_t cap = (size_t) e->length * 4 + 1024;
    for (;;) {
        uLongf out = cap;
        b.data = realloc(b.data, cap);
        int r = uncompress(b.data, &out, src, e->length);
        if (r == Z_OK) { b.len = out; return b; }
        if (r != Z_BUF_ERROR || cap > (1u << 30)) { free(b.data); b.data = NULL; return b; }
        cap *= 2;
    }
}

/* The bytes of a mod's mod.xml (any case), from its folder or archive; data NULL when absent. */
static bytes modxml(const char *path, int *archive) {
    bytes b = {NULL, 0};
    *archive = !is_dir(path);
    if (!*archive) {
        DIR *d = opendir(path);
        struct dirent *de;
        while (d && (de = readdir(d))) {
            if (!strcasecmp(de->d_name, "mod.xml")) {
                sb p = {0};
                put(&p, path);
                put(&p, "/");
                put(&p, de->d_name);
                b = slurp(p.s);
                free(p.s);
                break;
            }
        }
        if (d) closedir(d);
        return b;
    }
    iro a;
    if (iro_open(path, &a))
        for (int i = 0; i < a.n; i++)
            if (!strcasecmp(a.e[i].name, "mod.xml")) { b = iro_read(&a, &a.e[i]); break; }
    iro_close(&a);
    return b;
}

/* Parses a mod's mod.xml; NULL with *why set when it is missing or broken. */
static xmlDocPtr modinfo(const char *path, int *archive, const char **why) {
    bytes b = modxml(path, archive);
    if (!b.data) { *why = "this mod has no mod.xml"; return NULL; }
    xmlDocPtr doc = xmlReadMemory((const char *) b.data, (int) b.len, "mod.xml", NULL,
                                  XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
    free(b.data);
    if (!doc) { *why = "its mod.xml is not valid XML"; return NULL; }
    if (!named(xmlDocGetRootElement(doc), "ModInfo")) {
        xmlFreeDoc(doc);
        *why = "its mod.xml is not a ModInfo";
        return NULL;
    }
    return doc;
}

static void walk(const char *dir, const char *rel, list *out) {
    DIR *d = opendir(dir);
    struct dirent *de;
    while (d && (de = readdir(d))) {
        if (!strcmp(de->d_name, ".") || !strcmp(de->d_name, "..")) continue;
        sb full = {0}, r = {0};
        put(&full, dir);
        put(&full, "/");
        put(&full, de->d_name);
        put(&r, rel);
        put(&r, de->d_name);
        if (is_dir(full.s)) {
            put(&r, "/");
            walk(full.s, r.s, out);
            free(r.s);
        } else {
            push(out, r.s);
        }
        free(full.s);
    }
    if (d) closedir(d);
}

/* Every file of a mod, by its path inside it. */
static void files(const char *path, int archive, list *out) {
    if (!archive) { walk(path, "", out); return; }
    iro a;
    if (iro_open(path, &a)) for (int i = 0; i < a.n; i++) push(out, strdup(a.e[i].name));
    iro_close(&a);
}

/* ---- nativeModInfo ---- */

static void idlist(sb *j, xmlNodePtr parent, const char *name) {
    int first = 1;
    put(j, "[");
    for (xmlNodePtr c = parent ? parent->children : NULL; c; c = c->next) {
        if (!named(c, name)) continue;
        char *t = text(c);
        if (!first) put(j, ",");
        str(j, t);
        first = 0;
        free(t);
    }
    put(j, "]");
}

static void idwhy(sb *j, xmlNodePtr compat, const char *name) {
    int first = 1;
    put(j, "[");
    for (xmlNodePtr c = compat ? compat->children : NULL; c; c = c->next) {
        if (!named(c, name)) continue;
        char *id = ctext(c, "ModID"), *why = ctext(c, "Description");
        if (!first) put(j, ",");
        put(j, "{");
        key(j, "id", id);
        put(j, ",");
        key(j, "why", why);
        put(j, "}");
        first = 0;
        free(id);
        free(why);
    }
    put(j, "]");
}

static char *info_json(const char *path) {
    sb j = {0};
    int archive;
    const char *why = NULL;
    xmlDocPtr doc = modinfo(path, &archive, &why);
    if (!doc) {
        put(&j, "{");
        key(&j, "error", why);
        put(&j, "}");
        return j.s;
    }
    xmlNodePtr root = xmlDocGetRootElement(doc), compat = child(root, "Compatibility"),
            order = child(root, "OrderConstraints");
    put(&j, "{");
    key(&j, "kind", archive ? "iro" : "folder");
    const char *fields[][2] = {{"name", "Name"}, {"author", "Author"}, {"version", "Version"},
                               {"category", "Category"}, {"description", "Description"}, {"id", "ID"}};
    for (int i = 0; i < 6; i++) {
        char *t = ctext(root, fields[i][1]);
        put(&j, ",");
        key(&j, fields[i][0], t);
        free(t);
    }
    put(&j, ",\"requires\":");
    idwhy(&j, compat, "Require");
    put(&j, ",\"forbids\":");
    idwhy(&j, compat, "Forbid");
    put(&j, ",\"before\":");
    idlist(&j, order, "Before");
    put(&j, ",\"after\":");
    idlist(&j, order, "After");
    put(&j, ",\"options\":[");
    int first = 1;
    for (xmlNodePtr c = root->children; c; c = c->next) {
        if (!named(c, "ConfigOption")) continue;
        char *id = ctext(c, "ID"), *name = ctext(c, "Name"), *type = ctext(c, "Type"),
                *desc = ctext(c, "Description"), *def = ctext(c, "Default");
        put(&j, first ? "{" : ",{");
        first = 0;
        key(&j, "id", id);
        put(&j, ",");
        key(&j, "name", *name ? name : id);
        put(&j, ",");
        key(&j, "type", type);
        put(&j, ",");
        key(&j, "description", desc);
        putf(&j, ",\"default\":%d,\"values\":[", atoi(def));
        int vfirst = 1;
        for (xmlNodePtr o = c->children; o; o = o->next) {
            if (!named(o, "Option")) continue;
            char *v = attr(o, "Value"), *n = attr(o, "Name");
            putf(&j, "%s{\"value\":%d,", vfirst ? "" : ",", atoi(v));
            key(&j, "name", n);
            put(&j, "}");
            vfirst = 0;
            free(v);
            free(n);
        }
        put(&j, "]}");
        free(id); free(name); free(type); free(desc); free(def);
    }
    put(&j, "],\"unsupported\":[");
    first = 1;
    for (xmlNodePtr c = root->children; c; c = c->next) {
        const char *what = named(c, "LoadProgram") ? "runs a Windows program" :
                           named(c, "LoadLibrary") || named(c, "LoadPlugin") || named(c, "LoadAssembly")
                           ? "loads a Windows library" : NULL;
        if (!what) continue;
        char *t = text(c);
        sb w = {0};
        put(&w, what);
        if (*t) { put(&w, " ("); put(&w, t); put(&w, ")"); }
        if (!first) put(&j, ",");
        str(&j, w.s);
        first = 0;
        free(w.s);
        free(t);
    }
    put(&j, "],\"ffnx\":[");
    first = 1;
    for (xmlNodePtr c = root->children; c; c = c->next) {
        if (!named(c, "FFNx")) continue;
        char *k = attr(c, "Key"), *v = attr(c, "Value"), *w = attr(c, "When");
        put(&j, first ? "{" : ",{");
        first = 0;
        key(&j, "key", k);
        put(&j, ",");
        key(&j, "value", v);
        put(&j, ",");
        key(&j, "when", w);
        put(&j, "}");
        free(k); free(v); free(w);
    }
    put(&j, "]}");
    xmlFreeDoc(doc);
    return j.s;
}

/* ---- nativeConflicts ---- */

typedef struct {
    char *file, *name, *id;
    xmlDocPtr doc;
    xmlNodePtr chosen; /* the profile's <Mod> with its <Option> values */
    list files;        /* lowercase game paths */
    list conditional;  /* the ones active only at certain times */
} mod;

/* The mod's value of an option: the profile's, else the mod's default. */
static int value(mod *m, const char *option) {
    for (xmlNodePtr o = m->chosen->children; o; o = o->next) {
        if (!named(o, "Option")) continue;
        char *id = attr(o, "ID"), *v = attr(o, "Value");
        int match = !strcasecmp(id, option), r = atoi(v);
        free(id);
        free(v);
        if (match) return r;
    }
    for (xmlNodePtr c = m->doc ? xmlDocGetRootElement(m->doc)->children : NULL; c; c = c->next) {
        if (!named(c, "ConfigOption")) continue;
        char *id = ctext(c, "ID"), *def = ctext(c, "Default");
        int match = !strcasecmp(id, option), r = atoi(def);
        free(id);
        free(def);
        if (match) return r;
    }
    return 0;
}

static int by_name(const void *a, const void *b) { return strcmp(*(char *const *) a, *(char *const *) b); }

/* The game files a mod replaces: those of its ModFolder and Conditional folders, or all of them. */
static void game_files(mod *m, const char *path, int archive) {
    list all = {0};
    files(path, archive, &all);
    xmlNodePtr root = xmlDocGetRootElement(m->doc);
    int folders = 0;
    for (xmlNodePtr c = root->children; c; c = c->next) {
        if (!named(c, "ModFolder") && !named(c, "Conditional")) continue;
        folders = 1;
        char *folder = attr(c, "Folder"), *when = attr(c, "ActiveWhen");
        int cond = named(c, "Conditional") || *when;
        size_t fl = strlen(folder);
        for (int i = 0; i < all.n; i++) {
            if (strncasecmp(all.v[i], folder, fl) || all.v[i][fl] != '/') continue;
            char *f = lower(strdup(all.v[i] + fl + 1));
            if (has(&m->files, f)) { free(f); continue; }
            if (cond) push(&m->conditional, strdup(f));
            push(&m->files, f);
        }
        free(folder);
        free(when);
    }
    for (int i = 0; !folders && i < all.n; i++) {
        if (!strcasecmp(all.v[i], "mod.xml")) continue;
        push(&m->files, lower(strdup(all.v[i])));
    }
    drop(&all);
    qsort(m->files.v, m->files.n, sizeof(char *), by_name);
}

static int index_of_id(mod *mods, int n, const char *id) {
    for (int i = 0; i < n; i++) if (*mods[i].id && !strcasecmp(mods[i].id, id)) return i;
    return -1;
}

static char *conflicts_json(const char *profile) {
    sb j = {0};
    xmlDocPtr pdoc = xmlReadFile(profile, NULL, XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
    if (!pdoc) {
        put(&j, "{\"error\":\"the profile cannot be read\"}");
        return j.s;
    }
    char *dir = strdup(profile);
    char *slash = strrchr(dir, '/');
    if (slash) *slash = 0; else strcpy(dir, ".");
    int n = 0, cap = 16;
    mod *mods = calloc(cap, sizeof(mod));
    for (xmlNodePtr c = xmlDocGetRootElement(pdoc)->children; c; c = c->next) {
        if (!named(c, "Mod")) continue;
        char *on = attr(c, "Enabled"), *file = attr(c, "Path");
        int enabled = strcasecmp(on, "false") && strcmp(on, "0");
        free(on);
        if (!enabled) { free(file); continue; }
        if (n == cap) mods = realloc(mods, (cap *= 2) * sizeof(mod));
        mod *m = &mods[n++];
        memset(m, 0, sizeof *m);
        m->file = file;
        m->chosen = c;
        sb path = {0};
        put(&path, dir);
        put(&path, "/");
        put(&path, file);
        int archive;
        const char *why;
        m->doc = modinfo(path.s, &archive, &why);
        xmlNodePtr root = m->doc ? xmlDocGetRootElement(m->doc) : NULL;
        m->name = root ? ctext(root, "Name") : strdup("");
        if (!*m->name) { free(m->name); m->name = strdup(file); }
        m->id = root ? ctext(root, "ID") : strdup("");
        if (m->doc) game_files(m, path.s, archive);
        free(path.s);
    }

    put(&j, "{\"mods\":[");
    for (int i = 0; i < n; i++) {
        put(&j, i ? ",{" : "{");
        key(&j, "file", mods[i].file);
        put(&j, ",");
        key(&j, "name", mods[i].name);
        put(&j, "}");
    }
    sb forbids = {0}, requires = {0}, reordered = {0}, settings = {0}, overlaps = {0};
    put(&forbids, "");
    put(&requires, "");
    put(&reordered, "");
    put(&settings, "");
    put(&overlaps, "");
    for (int a = 0; a < n; a++) {
        if (!mods[a].doc) continue;
        xmlNodePtr root = xmlDocGetRootElement(mods[a].doc), compat = child(root, "Compatibility");
        for (xmlNodePtr c = compat ? compat->children : NULL; c; c = c->next) {
            if (named(c, "Forbid") || named(c, "Require")) {
                char *id = ctext(c, "ModID"), *why = ctext(c, "Description");
                int b = index_of_id(mods, n, id);
                if (named(c, "Forbid") && b >= 0 && b != a) {
                    putf(&forbids, "%s{\"mod\":%d,\"other\":%d,", forbids.n ? "," : "", a, b);
                    key(&forbids, "why", why);
                    put(&forbids, "}");
                } else if (named(c, "Require") && b < 0) {
                    putf(&requires, "%s{\"mod\":%d,", requires.n ? "," : "", a);
                    key(&requires, "id", id);
                    put(&requires, ",");
                    key(&requires, "why", why);
                    put(&requires, "}");
                }
                free(id);
                free(why);
            } else if (named(c, "Setting")) {
                char *mine = ctext(c, "MyID"), *myv = ctext(c, "MyValue"), *id = ctext(c, "ModID"),
                        *theirs = ctext(c, "TheirID"), *tv = ctext(c, "TheirValue");
                int b = index_of_id(mods, n, id);
                if (b >= 0 && b != a && (!*mine || value(&mods[a], mine) == atoi(myv))) {
                    putf(&settings, "%s{\"mod\":%d,", settings.n ? "," : "", b);
                    key(&settings, "option", theirs);
                    put(&settings, ",");
                    key(&settings, "value", tv);
                    put(&settings, "}");
                }
                free(mine); free(myv); free(id); free(theirs); free(tv);
            }
        }
        xmlNodePtr order = child(root, "OrderConstraints");
        for (xmlNodePtr c = order ? order->children : NULL; c; c = c->next) {
            int below = named(c, "After");
            if (!below && !named(c, "Before")) continue;
            char *id = text(c);
            int b = index_of_id(mods, n, id);
            if (b >= 0 && b != a && (below ? a < b : a > b))
                putf(&reordered, "%s{\"mod\":%d,\"other\":%d,\"below\":%s}", reordered.n ? "," : "", a, b,
                     below ? "true" : "false");
            free(id);
        }
    }
    /* The mod higher in the list wins every file both replace. */
    for (int a = 0; a < n; a++) {
        for (int b = a + 1; b < n; b++) {
            int count = 0, cond = 0;
            list areas = {0};
            for (int i = 0; i < mods[a].files.n; i++) {
                const char *f = mods[a].files.v[i];
                if (!has(&mods[b].files, f)) continue;
                count++;
                cond |= has(&mods[a].conditional, f) || has(&mods[b].conditional, f);
                const char *s = strchr(f, '/');
                char *area = s ? strndup(f, s - f) : strdup("(root)");
                if (has(&areas, area)) free(area); else push(&areas, area);
            }
            if (count) {
                putf(&overlaps, "%s{\"winner\":%d,\"loser\":%d,\"files\":%d,\"conditional\":%s,\"areas\":[",
                     overlaps.n ? "," : "", a, b, count, cond ? "true" : "false");
                for (int k = 0; k < areas.n; k++) {
                    put(&overlaps, k ? ",{" : "{");
                    key(&overlaps, "area", areas.v[k]);
                    put(&overlaps, "}");
                }
                put(&overlaps, "]}");
            }
            drop(&areas);
        }
    }
    const char *names[] = {"forbids", "requires", "reordered", "settings", "overlaps"};
    sb *parts[] = {&forbids, &requires, &reordered, &settings, &overlaps};
    put(&j, "]");
    for (int i = 0; i < 5; i++) {
        put(&j, ",");
        str(&j, names[i]);
        put(&j, ":[");
        put(&j, parts[i]->s);
        put(&j, "]");
        free(parts[i]->s);
    }
    put(&j, "}");
    for (int i = 0; i < n; i++) {
        free(mods[i].file);
        free(mods[i].name);
        free(mods[i].id);
        if (mods[i].doc) xmlFreeDoc(mods[i].doc);
        drop(&mods[i].files);
        drop(&mods[i].conditional);
    }
    free(mods);
    free(dir);
    xmlFreeDoc(pdoc);
    return j.s;
}

/* ---- JNI ---- */

static jstring answer(JNIEnv *env, jstring path, char *(*make)(const char *)) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *json = make(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    jstring r = (*env)->NewStringUTF(env, json);
    free(json);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_dravavik_ModLibrary_nativeModInfo(JNIEnv *env, jclass cls, jstring path) {
    return answer(env, path, info_json);
}

JNIEXPORT jstring JNICALL Java_com_dravavik_ModLibrary_nativeConflicts(JNIEnv *env, jclass cls, jstring profile) {
    return answer(env, profile, conflicts_json);
}
