/*
 * Holds one editable ingredient or recipe as JSON, with a deep-copied snapshot of its starting
 * state so dirty() can tell whether anything changed. Field edits go through EditorJson paths on
 * value, and each edit clears error. normalized() validates a copy of value and returns a
 * canonical object. It throws IllegalArgumentException with a user-facing message at the first
 * broken rule, using required, range and quantities for the per-field checks. newIngredient and
 * newRecipe supply the starting JSON for create drafts.
 */
package com.daldelin.oblik.alchemy.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class EditorDraft {
    public enum Kind { INGREDIENT("ingredient"), RECIPE("recipe"); public final String op; Kind(String op) { this.op = op; } }
    public final Kind kind; public final String key; public final boolean create; public long baseRevision;
    /**
     * original is never modified here; value is the working copy that set() and toggleEnabled()
     * change.
     */
    public final JsonObject original; public JsonObject value; public String error = ""; public boolean conflict; public String captureToken;
    /**
     * One lowercase letter or digit, then up to 95 of lowercase, digits, underscore, dot or
     * hyphen, so 1 to 96 characters; also checked on named component keys.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,95}");

    /**
     * Both fields get their own deep copy, so edits to value never reach original or the caller's
     * object.
     */
    public EditorDraft(Kind kind, String key, boolean create, long revision, JsonObject value) { this.kind = kind; this.key = key; this.create = create; baseRevision = revision; original = value.deepCopy(); this.value = value.deepCopy(); }
    /**
     * A draft being created counts as dirty even when nothing was edited.
     */
    public boolean dirty() { return create || !original.equals(value); }
    public void set(String path, String text) { EditorJson.set(value, path, text); error = ""; }
    public String get(String path) { return EditorJson.path(value, path, ""); }
    /**
     * A missing "enabled" reads as true, so the first toggle writes an explicit false.
     */
    public boolean enabled() { return EditorJson.bool(value, "enabled", true); }
    public void toggleEnabled() { value.addProperty("enabled", !enabled()); }

    /**
     * Works on a copy, so the draft keeps what the user typed even when validation fails.
     */
    public JsonObject normalized(Set<String> effectIds) {
        JsonObject v = value.deepCopy(); String id = EditorJson.text(v, "id", "").trim(); String name = EditorJson.text(v, "name", "").trim();
        if (!ID.matcher(id).matches()) throw new IllegalArgumentException("ID: латинские строчные буквы, цифры, _ . -; до 96 символов");
        if (name.isBlank() || name.length() > 160 || name.contains("\n")) throw new IllegalArgumentException("Название: от 1 до 160 символов, одна строка");
        v.addProperty("id", id); v.addProperty("name", name);
        if (kind == Kind.INGREDIENT) {
            String preparation = EditorJson.text(v, "preparation", ""); if (preparation.isBlank()) throw new IllegalArgumentException("Выберите обработку");
            JsonObject source = EditorJson.object(v, "source"); String sourceKind = EditorJson.text(source, "kind", "");
            // An mmoitems source keeps type and id and drops material, and a material source does
            // the reverse; state is required for both.
            if (sourceKind.equals("mmoitems")) { required(source, "type", 128); required(source, "id", 128); source.remove("material"); }
            else if (sourceKind.equals("material")) { required(source, "material", 128); source.remove("type"); source.remove("id"); }
            else throw new IllegalArgumentException("Источник: MMOItems или материал"); required(source, "state", 64); v.add("source", source);
            String origin = EditorJson.text(v, "origin", ""); if (origin.length() > 256) throw new IllegalArgumentException("Происхождение: не более256символов");
            // Composition allows up to 9 known substances, each 1 to 64, with a total of at most
            // 64.
            v.add("composition", quantities(EditorJson.object(v, "composition"), true, 64));
            String output = EditorJson.text(v, "outputItem", "").trim().toUpperCase(Locale.ROOT);
            // The item is dropped for raw preparation or empty input; otherwise " alchemy:x " is
            // stored as "ALCHEMY:X".
            if (preparation.equals("raw") || output.isEmpty()) v.remove("outputItem");
            else if (output.matches("[A-Z0-9_-]{1,64}:[A-Z0-9_-]{1,64}")) v.addProperty("outputItem", output);
            else throw new IllegalArgumentException("Заготовка MMOItems: ТИП:ID, например ALCHEMY:CELOSTEL_GROUND");
            return v;
        }
        // The medium is always overwritten with water, whatever the input held.
        v.addProperty("medium", "water");
        // "#5e86a8" becomes 0x5E86A8 and is stored as "#5E86A8"; "255" reads as decimal and is
        // stored as "#0000FF".
        long color = parseColor(EditorJson.text(v, "color", "#5E86A8")); if (color < 0 || color > 0xFFFFFFL) throw new IllegalArgumentException("RGB: #000000…#FFFFFF"); v.addProperty("color", String.format(Locale.ROOT, "#%06X", color));
        // 86,400,000 ms and 86,400 s are both one day; the hot stage must last at least 100 ms.
        range(v, "hotMillis", 100, 86_400_000L); range(v, "coolingMillis", 0, 86_400_000L); range(v, "coldMillis", 0, 86_400_000L); range(v, "durationSeconds", 0, 86_400L); range(v, "intoxication", 0, 10_000L);
        // Per stage, the substances map takes up to 9 catalogue substances and the named map up to
        // 32 ID-shaped keys, each quantity 1 to 100,000.
        for (String stage : List.of("hot", "cold")) { v.add(stage + "Substances", quantities(EditorJson.object(v, stage + "Substances"), true, 100_000)); v.add(stage + "Named", quantities(EditorJson.object(v, stage + "Named"), false, 100_000)); }
        List<String> effects = EditorJson.strings(EditorJson.array(v, "effects")); if (effects.size() > 16) throw new IllegalArgumentException("Не более16эффектов");
        // "speed (3)" has canonical "speed" and tier 3; only the canonical part must be in
        // effectIds.
        for (String effect : effects) { String canonical = effect.replaceFirst(" \\([0-9]+\\)$", ""); if (!effectIds.contains(canonical)) throw new IllegalArgumentException("Эффект отсутствует в серверном каталоге: " + canonical);
            // The tier is the text between " (" and the closing ")", so it sits from
            // canonical.length() + 2 up to the last character.
            if (!canonical.equals(effect)) { int tier; try { tier = Integer.parseInt(effect.substring(canonical.length() + 2, effect.length() - 1)); } catch (RuntimeException bad) { throw new IllegalArgumentException("Некорректный уровень эффекта"); } if (tier < 1 || tier > 20) throw new IllegalArgumentException("Уровень эффекта: от 1 до 20"); }
        }
        // Runs after range() has made coldMillis an exact long, so cold-stage components need a
        // cold duration above zero.
        if (EditorJson.number(v, "coldMillis", 0) == 0 && (!EditorJson.object(v, "coldSubstances").isEmpty() || !EditorJson.object(v, "coldNamed").isEmpty())) throw new IllegalArgumentException("Для холодных ингредиентов задайте длительность холодной стадии");
        List<String> lore = EditorJson.strings(EditorJson.array(v, "lore")); if (lore.size() > 32 || lore.stream().anyMatch(line -> line.length() > 512)) throw new IllegalArgumentException("Описание: до32строк по512символов");
        if (EditorJson.text(v, "emote", "").length() > 1024 || EditorJson.text(v, "emote", "").contains("\n")) throw new IllegalArgumentException("Отыгровка: одна строка до1024символов");
        // An empty permission passes, since the pattern allows zero characters.
        String permission = EditorJson.text(v, "permission", ""); if (permission.length() > 160 || !permission.matches("[A-Za-z0-9_.:*\\-]*")) throw new IllegalArgumentException("Некорректный permission node");
        String result = EditorJson.text(v, "resultItem", "").trim().toUpperCase(Locale.ROOT); if (result.isEmpty()) v.remove("resultItem"); else if (result.matches("[A-Z0-9_-]{1,64}:[A-Z0-9_-]{1,64}")) v.addProperty("resultItem", result); else throw new IllegalArgumentException("Зелье MMOItems: ТИП:ID, например ALCHEMY:HEAL1");
        return v;
    }
    private static void required(JsonObject o, String k, int length) { String s = EditorJson.text(o, k, "").trim(); if (s.isBlank() || s.length() > length) throw new IllegalArgumentException("Некорректный источник: " + k); o.addProperty(k, s); }
    /**
     * A leading # means hex; otherwise decimal is tried first, so "100" is 100, while "ff" falls
     * back to hex 255.
     */
    public static long parseColor(String raw) { String s = raw.trim(); if (s.startsWith("#")) return Long.parseLong(s.substring(1), 16); try { return Long.parseLong(s); } catch (NumberFormatException ignored) { return Long.parseLong(s, 16); } }
    /**
     * A missing key, non-number or fraction such as 1.5 is rejected by the catch, while "60000" is
     * written back as the number 60000.
     */
    private static void range(JsonObject o, String key, long min, long max) { long n; try { n = o.get(key).getAsBigDecimal().longValueExact(); } catch (RuntimeException error) { throw new IllegalArgumentException("Некорректное число: " + key); } if (n < min || n > max) throw new IllegalArgumentException(key + ": допустимо " + min + "…" + max); o.addProperty(key, n); }
    private static JsonObject quantities(JsonObject source, boolean substances, int maximum) {
        // The key limit counts entries before zero quantities are dropped.
        JsonObject result = new JsonObject(); if (source.size() > (substances ? 9 : 32)) throw new IllegalArgumentException("Слишком много компонентов"); long total = 0;
        // A blank quantity counts as zero and the entry is skipped; "2.0" passes as 2, but object
        // values fail getAsString.
        for (Map.Entry<String, JsonElement> e : source.entrySet()) { long n; try { String raw = e.getValue().getAsString(); n = raw.isBlank() ? 0 : e.getValue().getAsBigDecimal().longValueExact(); } catch (RuntimeException error) { throw new IllegalArgumentException("Количество должно быть целым"); } if (n == 0) continue; if (n < 1 || n > maximum) throw new IllegalArgumentException("Количество: 1…" + maximum);
            if (substances && !EditorJson.SUBSTANCES.contains(e.getKey())) throw new IllegalArgumentException("Неизвестная субстанция"); if (!substances && !ID.matcher(e.getKey()).matches()) throw new IllegalArgumentException("Некорректный ID компонента"); result.addProperty(e.getKey(), n); total += n; }
        // Only ingredient composition uses maximum 64, so 40 plus 30 is rejected.
        if (maximum == 64 && total > 64) throw new IllegalArgumentException("В ингредиенте допускается суммарно 64 единицы"); return result;
    }
    public static JsonObject newIngredient() { return EditorJson.of("id", "", "name", "", "source", EditorJson.of("kind", "material", "material", "PAPER", "state", "raw"), "preparation", "raw", "origin", "", "composition", new JsonObject(), "enabled", true); }
    /**
     * These defaults pass every range() check in normalized(), but the empty id and name still
     * fail until filled in.
     */
    public static JsonObject newRecipe() { return EditorJson.of("id", "", "name", "", "medium", "water", "enabled", true, "color", "#5E86A8", "hotMillis", 60000, "coolingMillis", 5000, "coldMillis", 0, "hotSubstances", new JsonObject(), "hotNamed", new JsonObject(), "coldSubstances", new JsonObject(), "coldNamed", new JsonObject(), "durationSeconds", 0, "intoxication", 25, "effects", new JsonArray(), "lore", new JsonArray(), "emote", "", "permission", ""); }
}
