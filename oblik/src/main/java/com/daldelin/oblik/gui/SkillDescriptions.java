/*
 * Loads a JSON map from skill id to lines out of the mod's resources on the first get and keeps it
 * for the session; get then answers by lookup, with an empty list for unknown ids. A missing
 * resource, a parse error or a null parse result leaves an empty map, so a bad file means no
 * descriptions rather than an exception, and loading is not tried again.
 */
package com.daldelin.oblik.gui;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Описания навыков для тултипа дерева навыков: skillId → строки.
 * Тексты лежат в assets/votiveoblik/skill_descriptions.json внутри мода
 * и читаются один раз при первом обращении.
 */
final class SkillDescriptions {

    private static final String RESOURCE = "/assets/votiveoblik/skill_descriptions.json";
    /**
     * The TypeToken keeps the generic type, so Gson builds a Map<String, List<String>> and not raw
     * maps.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, List<String>>>() {}.getType();

    private static Map<String, List<String>> texts;

    private SkillDescriptions() {}

    /** Строки описания; пустой список, если описания нет. */
    static List<String> get(String skillId) {
        // load never returns null, so after the first call this check always skips it, even when
        // the map is empty.
        if (texts == null) texts = load();
        List<String> lines = texts.get(skillId);
        return lines != null ? lines : Collections.emptyList();
    }

    private static Map<String, List<String>> load() {
        try (InputStream in = SkillDescriptions.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return Collections.emptyMap();
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Gson gives null for an empty file, which is mapped to the empty map here.
                Map<String, List<String>> m = new Gson().fromJson(r, MAP_TYPE);
                return m != null ? m : Collections.emptyMap();
            }
        } catch (Exception e) {
            // Битый файл не должен ронять тултип — остаёмся без описаний.
            return Collections.emptyMap();
        }
    }
}
