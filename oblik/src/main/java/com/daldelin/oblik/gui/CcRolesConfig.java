/*
 * Maps CustomCrafting permission keys to role display names and holds two message templates whose
 * {role} placeholder the format methods fill in. Every public getter goes through the synchronized
 * ensureLoaded. The first call reads config/votiveoblik/cc_roles.json, or writes that file from
 * the current values when it is absent, and later calls reuse the static fields until reload
 * clears the flag. Values from the file replace the built-in defaults section by section, and a
 * failure is only logged, so whatever was already set stays.
 */
package com.daldelin.oblik.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_310;

/**
 * Перевод permission'ов CustomCrafting в понятные названия ролей.
 *
 * Файл config/votiveoblik/cc_roles.json. Если секция "roles" пустая —
 * используются встроенные дефолты. {role} в шаблоне подставляется автоматически.
 *
 * Только клиент.
 */
public final class CcRolesConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final String DEFAULT_AVAILABLE_TMPL = "§a✓ Доступно: §a{role}";
    private static final String DEFAULT_REQUIRED_TMPL = "§c✗ Требуется роль: §c{role}";

    /**
     * Builds a new LinkedHashMap on each call, so callers never share it. The insertion order is
     * the order in which the file written on the first load lists the roles.
     */
    private static Map<String, String> defaultRoles() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("have.cook", "Повар");
        m.put("have.craftsman", "Ремесленник");
        m.put("have.blacksmith1", "Кузнец I");
        m.put("have.blacksmith2", "Кузнец II");
        m.put("have.skinner", "Кожевник-ткач");
        m.put("have.alchym0", "Последователь алхимии");
        m.put("have.alchym1", "Алхимик-новичок");
        m.put("have.alchym2", "Алхимик опытный");
        m.put("have.alchym3", "Алхимик специалист");
        m.put("have.alchym4", "Демопат");
        m.put("have.alchym5", "Отравщик");
        m.put("have.brewer", "Варочник");
        m.put("have.farmer", "Земледелец");
        m.put("have.gardener", "Садовник");
        m.put("custom_food_lizards", "Экзотические блюда");
        return m;
    }

    /**
     * Always replaced as a whole map and never edited in place, so a reader of this volatile field
     * sees either the old mapping or the new one.
     */
    private static volatile Map<String, String> roles = defaultRoles();
    private static volatile String availableTemplate = DEFAULT_AVAILABLE_TMPL;
    private static volatile String requiredTemplate = DEFAULT_REQUIRED_TMPL;
    /**
     * Set to true even when load failed, so a broken file is not retried on every lookup; only
     * reload clears it.
     */
    private static volatile boolean loaded = false;

    private CcRolesConfig() {
    }

    /** Прогрев (загрузка файла). */
    public static void preload() {
        ensureLoaded();
    }

    /** Перевод permission'а; если не найден — вернуть как есть. */
    public static String translate(String perm) {
        // Example: "have.cook" returns its mapped name, an unmapped key such as "have.unknown"
        // comes back unchanged, and null or empty input gives an empty string.
        ensureLoaded();
        if (perm == null || perm.isEmpty())
            return "";
        String v = roles.get(perm);
        return v != null ? v : perm;
    }

    /** Шаблон строки «доступно». */
    public static String availableTemplate() {
        ensureLoaded();
        return availableTemplate;
    }

    /** Шаблон строки «нужна роль». */
    public static String requiredTemplate() {
        ensureLoaded();
        return requiredTemplate;
    }

    /** Подставить {role} в шаблон «доступно». */
    public static String formatAvailable(String roleDisplay) {
        // Replaces every occurrence of {role}; roleDisplay must not be null, because
        // String.replace throws NullPointerException for a null replacement.
        return availableTemplate().replace("{role}", roleDisplay);
    }

    /** Подставить {role} в шаблон «нужна роль». */
    public static String formatRequired(String roleDisplay) {
        return requiredTemplate().replace("{role}", roleDisplay);
    }

    /**
     * Shares the class lock with reload, so concurrent first calls run load only once.
     */
    private static synchronized void ensureLoaded() {
        if (loaded)
            return;
        load();
        loaded = true;
    }

    /** Перечитать cc_roles.json. */
    public static synchronized void reload() {
        // Stored values are not reset first, so a section missing from the file keeps what the
        // previous load set instead of falling back to defaults.
        loaded = false;
        ensureLoaded();
    }

    private static void load() {
        try {
            // Resolves config/votiveoblik under the directory held in field_1697 of the client
            // instance; any exception from here on lands in the catch below.
            Path configDir = class_310.method_1551().field_1697.toPath().resolve("config").resolve("votiveoblik");
            Path file = configDir.resolve("cc_roles.json");
            // A missing file is written from the values in memory, which are the defaults on the
            // first load, and nothing is parsed in that call.
            if (!Files.exists(file)) {
                Files.createDirectories(configDir);
                writeDefaults(file);
                return;
            }

            String json = Files.readString(file);
            // A root that is not a JSON object throws here and falls through to the catch with
            // nothing changed.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();

            // Sections are applied one after another. If "templates" is applied and "roles" then
            // fails to parse, the new templates stay in effect.
            if (root.has("templates")) {
                JsonObject t = root.getAsJsonObject("templates");
                if (t.has("available"))
                    availableTemplate = t.get("available").getAsString();
                // Only the required template passes through migrateDenyMark; the available
                // template is stored as read.
                if (t.has("required"))
                    requiredTemplate = migrateDenyMark(t.get("required").getAsString());
            }

            // Without a "roles" key the current map is kept as it is.
            if (root.has("roles")) {
                // This local map shadows the static loaded flag for the rest of the block.
                Map<String, String> loaded = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("roles").entrySet()) {
                    // Objects, arrays and JSON null values are skipped, while numbers and booleans
                    // are kept in string form, so a value of 5 becomes "5".
                    if (e.getValue().isJsonPrimitive()) {
                        loaded.put(e.getKey(), e.getValue().getAsString());
                    }
                }
                // Пустой блок roles → дефолты.
                roles = loaded.isEmpty() ? defaultRoles() : loaded;
            }
        } catch (Exception e) {
            // Only the exception message is printed, and values set before the failure remain.
            System.err.println("[DaldelinOblik] cc_roles.json load failed, using defaults: " + e.getMessage());
        }
    }

    /** Замена старого символа запрета ⛔ на ✗ в шаблоне из файла. */
    private static String migrateDenyMark(String template) {
        // Null passes through as null, and every ⛔ in the text is replaced, not only the first
        // one.
        return template == null ? null : template.replace('⛔', '✗');
    }

    /** Старый символ запрета — заменяется на '✗' при загрузке. */
    private static final char OLD_DENY_MARK = '⛔';

    /**
     * Writes the current in-memory templates and roles. After a reload of a deleted file, it
     * records the values from the last load rather than the built-in defaults.
     */
    private static void writeDefaults(Path file) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("_comment", "Перевод CustomCrafting permission → имя роли. {role} в шаблонах подставляется автоматически.");

        JsonObject templates = new JsonObject();
        templates.addProperty("available", availableTemplate);
        templates.addProperty("required", requiredTemplate);
        root.add("templates", templates);

        JsonObject rolesObj = new JsonObject();
        for (Map.Entry<String, String> e : roles.entrySet()) {
            rolesObj.addProperty(e.getKey(), e.getValue());
        }
        root.add("roles", rolesObj);

        // Files.writeString encodes UTF-8 and creates or overwrites the file; the parent directory
        // must exist, which load ensures before calling.
        Files.writeString(file, GSON.toJson(root));
    }
}
