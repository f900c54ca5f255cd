// Stand-in for Minecraft 1.21.1 (util.Language): translations from the lang files on the class path.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class class_2477 { // util.Language
    private static class_2477 instance;
    private final Map<String, String> entries = new HashMap<>();

    public static class_2477 method_10517() {
        if (instance == null) {
            instance = new class_2477();
            // The instance is built once, on first use, from en_us files only; Minecraft sets it
            // from the loaded resource packs.
            instance.load();
        }
        return instance;
    }

    private void load() {
        try {
            Enumeration<URL> all = class_2477.class.getClassLoader().getResources("fabric.mod.json");
            while (all.hasMoreElements()) {
                URL url = all.nextElement();
                String base = url.toString().substring(0, url.toString().length() - "fabric.mod.json".length());
                JsonObject mod;
                try (InputStreamReader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(r).getAsJsonObject();
                }
                URL lang = new URL(base + "assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
                try (InputStreamReader r = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(r).getAsJsonObject().entrySet()
                            .forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                } catch (java.io.IOException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public String get(String key) { return entries.getOrDefault(key, key); }
}
