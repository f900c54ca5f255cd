package com.daldelin.oblik.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3675;

/**
 * Хранилище назначений клавиш для заклинаний: spellId → код клавиши GLFW
 * или кнопки мыши ({@link #mouse(int)}). Хранится в
 * config/votiveoblik_spell_binds.json; загружается один раз, далее в памяти
 * с сохранением при каждом set().
 */
public final class SpellBinds {
    /** Смещение для кнопок мыши, чтобы их коды не пересекались с клавиатурными. */
    public static final int MOUSE_BASE = 1000;

    /**
     * A LinkedHashMap keeps insertion order, so the file lists the binds in a stable order.
     */
    private static final Type MAP_TYPE =
        new TypeToken<LinkedHashMap<String, Integer>>() {}.getType();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Map<String, Integer> binds = new LinkedHashMap<>();
    private static boolean loaded = false;

    private SpellBinds() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("votiveoblik_spell_binds.json");
    }

    public static void load() {
        // Set before reading, so a missing or broken file still counts as loaded and is not read
        // again.
        loaded = true;
        Path p = file();
        if (!Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            Map<String, Integer> m = GSON.fromJson(r, MAP_TYPE);
            if (m != null) binds = new LinkedHashMap<>(m);
        } catch (Exception e) {
            // Повреждённый JSON не должен ронять клиент — стартуем с пустого.
            binds = new LinkedHashMap<>();
        }
    }

    private static void save() {
        Path p = file();
        try {
            Files.createDirectories(p.getParent());
            // The file is written to .tmp first and then moved over, so a failed write leaves the
            // old file as it was.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(binds, MAP_TYPE, w);
            }
            Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Не критично: бинд останется в памяти до выхода
        }
    }

    /** Биндинг для спелла или -1 если не назначен. */
    public static int get(String spellId) {
        if (!loaded) load();
        Integer k = binds.get(spellId);
        return k == null ? -1 : k;
    }

    /** Назначить клавишу спеллу и сохранить. -1 = отвязать. */
    public static void set(String spellId, int key) {
        if (!loaded) load();
        if (key == -1) {
            binds.remove(spellId);
        } else {
            // Тот же key не может быть у двух спеллов: старый отвязать.
            binds.entrySet().removeIf(e -> e.getValue() == key && !e.getKey().equals(spellId));
            binds.put(spellId, key);
        }
        save();
    }

    public static void clear(String spellId) { set(spellId, -1); }

    // ── Mouse-кодирование ──

    public static int mouse(int button) { return MOUSE_BASE + button; }
    /**
     * Covers mouse buttons 0..7, which is codes 1000..1007.
     */
    public static boolean isMouse(int code) { return code >= MOUSE_BASE && code <= MOUSE_BASE + 7; }

    /** Локализованная метка кнопки для UI. */
    public static String label(String spellId) {
        int key = get(spellId);
        if (key == -1) return "—";
        if (isMouse(key)) {
            int b = key - MOUSE_BASE;
            String s = switch (b) {
                case 0 -> "ЛКМ";
                case 1 -> "ПКМ";
                case 2 -> "СКМ";
                // From button 3 on the label is 1-based: button 3 shows as "M4".
                default -> "M" + (b + 1);
            };
            return s;
        }
        String s = class_3675.method_15985(key, 0).method_27445().getString();
        return s == null || s.isBlank() ? "?" : s.toUpperCase(Locale.ROOT);
    }

    public static Map<String, Integer> all() {
        if (!loaded) load();
        // Returns the live map without copying it. Changes made through it are not saved.
        return binds;
    }
}
