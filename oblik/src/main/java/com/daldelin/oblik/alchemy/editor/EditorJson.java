/*
 * Reads and writes Gson trees leniently for the alchemy editor screens: every getter takes a
 * default and falls back to it when the parent is null, the key is missing or the value has the
 * wrong JSON type, so nothing throws on odd data. object and array hand back live children, so
 * edits reach the parent, while missing ones come back detached and must be attached with add.
 * path and set walk dot-separated keys into nested objects, and of and strings(List) build fresh
 * objects and arrays for writing. SUBSTANCES and SUBSTANCE_NAMES are parallel lists read by the
 * same index.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Lenient Gson accessors shared by the editor screens. */
public final class EditorJson {
    /**
     * The nine substances the editor knows, in filter and composition-grid order. Only these ids
     * are turned into rune texture paths (EditorTheme.rune).
     */
    public static final List<String> SUBSTANCES = List.of("salt", "sulfur", "mercury", "fire", "air",
            "earth", "frost", "life", "spirit");
    /** Display names, at the same index as their id in SUBSTANCES. */
    public static final List<String> SUBSTANCE_NAMES = List.of("Соль", "Сера", "Ртуть", "Огонь", "Воздух",
            "Земля", "Холод", "Жизнь", "Дух");
    private EditorJson() {}

    /**
     * A null object counts as empty, so getters can be chained on a missing parent.
     */
    private static JsonElement get(JsonObject o, String key) { return o == null ? null : o.get(key); }

    /**
     * Any primitive is read as its string form, so a number 1500 gives "1500". Missing keys, JSON
     * null, objects and arrays give def.
     */
    public static String text(JsonObject o, String key, String def) {
        JsonElement e = get(o, key);
        // A JSON boolean also counts as a primitive, so true is read as "true".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    /** Only JSON numbers count; a numeric string such as "5" gives def. */
    public static long number(JsonObject o, String key, long def) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : def;
    }

    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : def;
    }

    /**
     * Returns the live child, so changes to it show in o. When the key is missing or not an object,
     * a new empty object is returned and not attached: reading never changes o, and callers that
     * fill it put it back with add.
     */
    public static JsonObject object(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Same rules as object: the live array, or a new detached one. */
    public static JsonArray array(JsonObject o, String key) {
        JsonElement e = get(o, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /**
     * One string per element, so indices match the array: primitives give their string form,
     * anything else its JSON text.
     */
    public static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        // Example: ["a", 3, {"k":1}] gives "a", "3" and "{\"k\":1}", three entries for three
        // elements.
        for (JsonElement e : a) out.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
        return out;
    }

    public static JsonArray strings(List<String> l) {
        JsonArray out = new JsonArray();
        for (String s : l) out.add(s);
        return out;
    }

    /** The elements that are objects, live; other elements are skipped. */
    public static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    /**
     * Builds an object from key, value pairs. JSON values are added as they are (not copied),
     * numbers and booleans stay typed, null becomes JSON null and anything else its string form.
     */
    public static JsonObject of(Object... keyValues) {
        JsonObject o = new JsonObject();
        // Arguments are read in pairs, so an odd count makes keyValues[i + 1] throw for the last
        // key.
        for (int i = 0; i < keyValues.length; i += 2) {
            // The key goes through String.valueOf, so a null key is stored as "null".
            String key = String.valueOf(keyValues[i]); Object value = keyValues[i + 1];
            // JsonElement is tested first, so a JSON value is attached as itself and not turned
            // into its string form.
            if (value instanceof JsonElement element) o.add(key, element);
            else if (value instanceof Number n) o.addProperty(key, n);
            else if (value instanceof Boolean b) o.addProperty(key, b);
            else o.addProperty(key, value == null ? null : String.valueOf(value));
        }
        return o;
    }

    /**
     * Reads a dotted path such as "source.kind" or "composition.salt" with the rules of text; a
     * step that is not an object gives def.
     */
    public static String path(JsonObject o, String dottedPath, String def) {
        // A path without dots gives one key, the loop does nothing, and this is a plain text read
        // on o.
        String[] keys = dottedPath.split("\\.");
        // Every key but the last must lead into an object; for "source.kind" the loop steps into
        // source and text then reads kind there.
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement e = get(o, keys[i]);
            if (e == null || !e.isJsonObject()) return def;
            o = e.getAsJsonObject();
        }
        return text(o, keys[keys.length - 1], def);
    }

    /**
     * Writes value as a string at a dotted path. Missing steps, and steps that hold something other
     * than an object, are replaced with new objects.
     */
    public static void set(JsonObject o, String dottedPath, String value) {
        String[] keys = dottedPath.split("\\.");
        // Unlike path, this uses o.get directly, so o itself must not be null.
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement e = o.get(keys[i]);
            // Example: on {"source": 5}, set(o, "source.kind", "x") replaces the 5 with {"kind":
            // "x"}; an existing object at a step is kept and written into.
            if (e == null || !e.isJsonObject()) { e = new JsonObject(); o.add(keys[i], e); }
            o = e.getAsJsonObject();
        }
        o.addProperty(keys[keys.length - 1], value);
    }
}
