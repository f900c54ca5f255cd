package com.daldelin.oblik.sense;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_5250;
import net.minecraft.class_7417;
import net.minecraft.class_8828;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Caches for the Sense HUD: name rows, distance labels and direction labels, so they are
 * not rebuilt every frame. */
public final class SenseHudCache {

    private SenseHudCache() {

    }

    /** System property {@code -Dvotiveoblik.senseHudCache=false} turns caching off
     without a new build. */
    static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("votiveoblik.senseHudCache"));
    /** Debug check: with {@code -Dvotiveoblik.senseHudCacheCheck=true} cached values are
     * compared with freshly built ones and mismatches are counted and logged. Slow. */
    static final boolean CHECK = ENABLED
            && Boolean.getBoolean("votiveoblik.senseHudCacheCheck");

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinOblik/SenseHud");

    /* ---------- Font epoch: invalidation signal of caches ---------- */

    /** Weak references to the renderer and its font storage seen last frame: a change of
     * identity bumps {@link #fontEpoch}, and a replaced object can still be collected. */
    private static WeakReference<net.minecraft.class_327> fpRenderer = new WeakReference<>(null);
    private static WeakReference<net.minecraft.class_377> fpStorage = new WeakReference<>(null);
    private static WeakReference<net.minecraft.class_382> fpRect = new WeakReference<>(null);
    /** Language storage seen last frame; when it changes, cached texts are dropped. */
    private static WeakReference<class_2477> textLang = new WeakReference<>(null);
    /** Changed font – all measurements and MutableText are invalid. */
    static int fontEpoch = 0;

    private static long frame = 0;
    private static final long PRUNE_EVERY_FRAMES = 1200L;

    /** Beginning of the frame: detects font, language and locale changes and
     * periodically prunes stale entries. */
    static void beginFrame(net.minecraft.class_327 font) {
        net.minecraft.class_377 storage = font.method_27526(
                net.minecraft.class_2583.field_24359);
        net.minecraft.class_382 rect = storage.method_22943();
        // Comparing identity of the renderer, its storage and its glyph source catches a swapped
        // font even when the renderer object is kept; any change makes all width caches stale
        // through fontEpoch.
        if (font != fpRenderer.get() || storage != fpStorage.get() || rect != fpRect.get()) {
            fpRenderer = new WeakReference<>(font);
            fpStorage = new WeakReference<>(storage);
            fpRect = new WeakReference<>(rect);
            fontEpoch++;
        }
        class_2477 lang = class_2477.method_10517();
        if (lang != textLang.get()) {
            textLang = new WeakReference<>(lang);
            dropTexts(); // language changed: rebuild texts
        }
        // Distance strings are formatted with the default FORMAT locale; rebuild them
        // when it changes.
        java.util.Locale locale = java.util.Locale.getDefault(java.util.Locale.Category.FORMAT);
        // Identity comparison; a new but equal Locale object only causes a harmless rebuild.
        if (locale != distLocale) {
            distLocale = locale;
            java.util.Arrays.fill(distStrings, null);
            java.util.Arrays.fill(distTexts, null);
        }
        frame++;
        // With PRUNE_EVERY_FRAMES at 1200, pruning runs on frames 1200, 2400 and so on.
        if (frame % PRUNE_EVERY_FRAMES == 0) prune();
    }

    /** Drops every cached text so it is rebuilt with the current translations. */
    static void dropTexts() {
        // DIR_STRINGS are kept; only their text objects are dropped, since they are rebuilt from
        // the same strings.
        java.util.Arrays.fill(DIR_TEXTS, null);
        closeGlyph = null;
        java.util.Arrays.fill(distTexts, null);
        for (Entry e : entries.values()) {
            e.isText = null;
            e.oosText = null;
            e.dnText = null;
            e.dnLang = null;
        }
    }

    /** Registers a client resource reload listener that drops cached texts. */
    public static void registerReloadListener() {
        if (!ENABLED) return;
        net.fabricmc.fabric.api.resource.ResourceManagerHelper.get(
                net.minecraft.class_3264.field_14188).registerReloadListener(
                new net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener() {
                    private final net.minecraft.class_2960 id =
                            net.minecraft.class_2960.method_60655("votiveoblik", "sense_hud_cache");

                    @Override
                    public net.minecraft.class_2960 getFabricId() {
                        return id;
                    }

                    @Override
                    public void method_14491(net.minecraft.class_3300 manager) {
                        dropTexts();
                    }
                });
    }

    /* ---------- Per-UUID text records ---------- */

    /** Cached text and layout state for one player UUID. */
    static final class Entry {

        /** Frame when last used — for pruning. */
        long lastFrame;

        /* ---------- Display name: last Text seen and its string ---------- */
        class_2561 dnText;
        class_2477 dnLang;
        /** True when the string of dnText depends only on the language (see isStaticText). */
        boolean dnStatic;
        String dnString;

        /* ---------- Row layout on-screen: orpName + sysName + width limit ---------- */
        String rowOrp;
        String rowSys;
        int rowMaxW = Integer.MIN_VALUE;
        int rowEpoch = -1;
        String isShown;
        String oosShown;
        class_5250 isText;
        class_5250 oosText;
        int oosOffset;

        /* ---------- World name: orpName + sysName -> cleanIsName + oos with widths ---------- */
        String wOrp;
        String wSys;
        int wEpoch = -1;
        String wIs;
        String wOos;
        int wIsW;
        int wOosW;
    }

    private static final java.util.Map<java.util.UUID, Entry> entries = new java.util.HashMap<>();

    private static Entry entry(java.util.UUID uuid) {
        Entry e = entries.get(uuid);
        if (e == null) {
            e = new Entry();
            entries.put(uuid, e);
        }
        e.lastFrame = frame;
        return e;
    }

    /** Removes entries unused for PRUNE_EVERY_FRAMES frames; clears the memos past 512 entries. */
    private static void prune() {
        // An entry used on frame 1100 survives the prune at frame 2400 only if 1100 >= 1200, so it
        // is removed; entries touched in the last 1200 frames stay.
        long cutoff = frame - PRUNE_EVERY_FRAMES;
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            if (it.next().lastFrame < cutoff) it.remove();
        }
        // The memos have no per-entry age, so past 512 entries they are emptied whole and refill
        // on demand.
        if (cleanMemo.size() > 512) { cleanMemo.clear(); }
        if (oosMemo.size() > 512) { oosMemo.clear(); }
    }

    /* ---------- Name memos ----------
     Overflow clears the whole memo. */
    private static final java.util.Map<String, String> cleanMemo = new java.util.HashMap<>();
    private static final java.util.Map<String, String> oosMemo = new java.util.HashMap<>();

    /** Cleaned name, memoized; the cleaning itself lives in SenseHud.cleanIsNameUncached. */
    static String cleanIsName(String raw) {
        // Null is not memoized because HashMap keys would accept it but the result is left to
        // cleanIsNameUncached each time.
        if (raw == null) return SenseHud.cleanIsNameUncached(null);
        String s = cleanMemo.get(raw);
        if (s == null) {
            s = SenseHud.cleanIsNameUncached(raw);
            cleanMemo.put(raw, s);
        }
        return s;
    }

    /** "(( name ))", one instance per name. */
    static String oos(String sys) {
        // A null name yields "(( null ))" through string concatenation, without touching the memo.
        if (sys == null) return "(( " + sys + " ))";
        String s = oosMemo.get(sys);
        if (s == null) {
            s = "(( " + sys + " ))";
            oosMemo.put(sys, s);
        }
        return s;
    }

    /* ---------- Display name ---------- */

    /** String of a display name. Cached per language when the text tree is static
     * (see isStaticText); otherwise computed on every call. */
    static String displayNameString(java.util.UUID uuid, class_2561 dn) {
        Entry e = entry(uuid);
        // A new display name object resets the cache; comparison is by identity, so an equal but
        // new Text is reevaluated.
        if (e.dnText != dn) {
            e.dnText = dn;
            e.dnStatic = isStaticText(dn, 0);
            e.dnLang = null;
            e.dnString = null;
        }
        class_2477 lang = class_2477.method_10517();
        // The cached string is used only for a static tree under the same language object; a
        // dynamic tree is rebuilt on every call.
        if (e.dnStatic && e.dnLang == lang) return e.dnString;
        String s = dn.getString();
        if (e.dnStatic) { e.dnLang = lang; e.dnString = s; }
        return s;
    }

    /** True if {@code getString()} of the whole tree depends only on the language: every node
     * is {@link class_2588} or {@link class_8828}, and translation arguments are null, strings,
     * numbers, booleans or static texts themselves. Depth is limited to 16. */
    private static boolean isStaticText(class_2561 t, int depth) {
        // Past depth 16, or on null, the tree counts as dynamic, so deep or cyclic trees are never
        // cached.
        if (t == null || depth > 16) return false;
        class_7417 c = t.method_10851();
        if (c instanceof class_2588 trans) {
            for (Object a : trans.method_11023()) {
                if (a instanceof class_2561 arg) {
                    if (!isStaticText(arg, depth + 1)) return false;
                } else if (a != null && !(a instanceof String) && !(a instanceof Number)
                        && !(a instanceof Boolean)) {
                    return false; // other argument types may change - do not cache
                }
            }
        } else if (!(c instanceof class_8828)) {
            return false;
        }
        for (class_2561 sib : t.method_10855()) {
            if (!isStaticText(sib, depth + 1)) return false;
        }
        return true;
    }

    /* ---------- Row-on-screen ---------- */

    /** On-screen row layout, cached at {@link Entry}; rebuilt when names, width limit or
     * font change, or texts were dropped. */
    static Entry rowLayout(net.minecraft.class_327 font, java.util.UUID uuid,
                           String orpName, String sysName, int maxNameWidth) {
        Entry e = entry(uuid);
        // A null isText or oosText here means dropTexts ran, which forces a rebuild even when
        // names and width are unchanged.
        if (e.isText == null || e.oosText == null || e.rowEpoch != fontEpoch
                || e.rowMaxW != maxNameWidth
                || !java.util.Objects.equals(e.rowOrp, orpName)
                || !java.util.Objects.equals(e.rowSys, sysName)) {
            String is = cleanIsName(orpName);
            String oos = oos(sysName);
            int spaceW = font.method_1727(" ");
            int oosW = font.method_1727(oos);
            // Trimming applies only to the cleaned name; the "(( sys ))" part always keeps its
            // full width. Example: maxNameWidth 100, space 4, oos 40 gives a name budget of 56.
            if (font.method_1727(is) + spaceW + oosW > maxNameWidth) {
                // Clamped at 0 so a system name wider than the limit trims the cleaned name to
                // nothing instead of a negative budget.
                int budget = Math.max(0, maxNameWidth - spaceW - oosW);
                is = SenseHud.trimToWidth(font, is, budget);
            }
            // Text objects are replaced only when the shown string changes, so a font-only change
            // keeps them and just remeasures the offset.
            if (e.isText == null || !is.equals(e.isShown)) e.isText = class_2561.method_43470(is);
            if (e.oosText == null || !oos.equals(e.oosShown)) e.oosText = class_2561.method_43470(oos);
            e.isShown = is;
            e.oosShown = oos;
            // Offset is where the oos text starts: shown name width plus one space.
            e.oosOffset = font.method_1727(is) + spaceW;
            e.rowOrp = orpName;
            e.rowSys = sysName;
            e.rowMaxW = maxNameWidth;
            e.rowEpoch = fontEpoch;
        }
        return e;
    }

    /** Name strings and widths for world-space names; also cached at {@link Entry}. */
    static Entry worldName(net.minecraft.class_327 font, java.util.UUID uuid,
                           String orpName, String sysName) {
        Entry e = entry(uuid);
        if (e.wEpoch != fontEpoch
                || !java.util.Objects.equals(e.wOrp, orpName)
                || !java.util.Objects.equals(e.wSys, sysName)) {
            e.wIs = cleanIsName(orpName);
            e.wOos = oos(sysName);
            e.wIsW = font.method_1727(e.wIs);
            e.wOosW = font.method_1727(e.wOos);
            e.wOrp = orpName;
            e.wSys = sysName;
            e.wEpoch = fontEpoch;
        }
        return e;
    }

    /* ---------- Distance ---------- */

    /** Distances below 1023.5 get a preformatted string, text and width. */
    private static final int DIST_TABLE = 1024;

    private static final String[] distStrings = new String[1024];
    private static final class_5250[] distTexts = new class_5250[1024];
    private static final int[] distWidths = new int[1024];
    private static final int[] distWidthEpoch = new int[1024];

    /** Locale the distance strings are formatted with; updated in {@link #beginFrame}. */
    private static java.util.Locale distLocale;

    /** Distance index; -1 when the value is negative, not a number or outside the table. */
    static int distIndex(double dist) {
        // The raw sign bit rejects -0.0 and negative values; the negated comparison also rejects
        // NaN. Example: 1023.4 maps to 1023, while 1023.5 would round to 1024 and is refused.
        if (distLocale == null
                || Double.doubleToRawLongBits(dist) < 0
                || !(dist < DIST_TABLE - 0.5)) return -1;
        int n = (int) Math.round(dist);
        if (distStrings[n] == null) {
            distStrings[n] = String.format(distLocale, "%.0fm", (double) n);
            // Setting the epoch one behind forces distWidth to measure the new string on its next
            // call.
            distWidthEpoch[n] = fontEpoch - 1; // width is measured on next use
        }
        if (distTexts[n] == null) distTexts[n] = class_2561.method_43470(distStrings[n]);
        return n;
    }

    static String distString(int idx) {
        return distStrings[idx];
    }

    static class_5250 distText(int idx) {
        return distTexts[idx];
    }

    /** Width of the distance string at idx, cached per font epoch. */
    static int distWidth(net.minecraft.class_327 font, int idx) {
        // Callers must pass an index returned by distIndex, which guarantees the string at idx
        // exists.
        if (distWidthEpoch[idx] != fontEpoch) {
            distWidths[idx] = font.method_1727(distStrings[idx]);
            distWidthEpoch[idx] = fontEpoch;
        }
        return distWidths[idx];
    }

    /* ---------- Direction labels ---------- */

    /** Every prefix/name combination, built once. */
    private static final String[] DIR_PREFIX = {"", "▲ ", "▼ "}; // ▲, ▼
    private static final String[] DIR_NAME = {"⬆ Впереди", "⬇ Сзади",
            "\u2196 Впереди-слева", "⬅ Слева", "\u2199 Сзади-слева",
            "\u2197 Впереди-справа", "➡ Справа", "\u2198 Сзади-справа",
            ""}; // ↖ ↙ ↗ ↘
    private static final String[] DIR_STRINGS = new String[DIR_PREFIX.length * DIR_NAME.length];
    private static final class_5250[] DIR_TEXTS = new class_5250[DIR_STRINGS.length];

    static {
        for (int p = 0; p < DIR_PREFIX.length; p++) {
            for (int n = 0; n < DIR_NAME.length; n++) {
                DIR_STRINGS[p * DIR_NAME.length + n] = DIR_PREFIX[p] + DIR_NAME[n];
            }
        }
    }

    static class_5250 dirText(int prefix, int name) {
        // Index is prefix * 9 + name, for prefix 0 to 2 and name 0 to 8; for example prefix 1,
        // name 3 gives 12.
        int i = prefix * DIR_NAME.length + name;
        class_5250 t = DIR_TEXTS[i];
        if (t == null) DIR_TEXTS[i] = t = class_2561.method_43470(DIR_STRINGS[i]);
        return t;
    }

    /* ---------- Cached "×" glyph text ---------- */

    private static class_5250 closeGlyph;

    static class_5250 closeGlyph() {
        class_5250 t = closeGlyph;
        if (t == null) closeGlyph = t = class_2561.method_43470("×");
        return t;
    }

    /* ---------- Counters for the debug cache check ---------- */
    private static long checked;
    private static long mismatched;
    private static long lastReport;
    private static long distFallback;
    private static int detailsLogged;

    static void noteDistFallback() {
        if (CHECK) distFallback++;
    }

    static void report(boolean ok, String what) {
        checked++;
        if (!ok) {
            mismatched++;
            // At most 20 details are logged over the whole run; later mismatches only add to the
            // counter.
            if (detailsLogged < 20) { // log at most 20 mismatch details
                detailsLogged++;
                LOGGER.warn("[senseHudCacheCheck] расхождение: {}", what);
            }
        }
        // Example: after 4096 checks a summary is logged and lastReport becomes 4096; the next one
        // comes at 8192.
        if (checked - lastReport >= 4096) { // summary every 4096 checks
            lastReport = checked;
            LOGGER.info("[senseHudCacheCheck] сверок {}, расхождений {}, дистанций мимо таблицы {},"
                            + " записей {}, эпоха шрифта {}",
                    checked, mismatched, distFallback, entries.size(), fontEpoch);
        }
    }

    /** True if the cached text matches a fresh literal of {@code expected}: equal, same
     * string, same glyphs with styles and same width. */
    static boolean sameText(net.minecraft.class_327 font, String expected, class_2561 cached) {
        if (cached == null) return false;
        class_2561 fresh = class_2561.method_43470(expected);
        // Equality alone is not enough, so the string, per-glyph styles and measured width are
        // compared too.
        return fresh.equals(cached)
                && expected.equals(cached.getString())
                && glyphs(fresh).equals(glyphs(cached))
                && font.method_27525(fresh) == font.method_27525(cached);
    }

    /** Index, style and code point of one glyph. */
    private record Glyph(int index, net.minecraft.class_2583 style, int codePoint) {
    }

    private static java.util.List<Glyph> glyphs(class_2561 text) {
        java.util.List<Glyph> out = new java.util.ArrayList<>();
        text.method_30937().accept((i, s, cp) -> {
            out.add(new Glyph(i, s, cp));
            return true;
        });
        return out;
    }
}
