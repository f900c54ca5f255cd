/*
 * Reads the splint cube groups from one JSON resource the first time get() is called and keeps the
 * result, or null, for every later call. get() parses the resource through
 * BandageModel.readResource and builds one map per section with readSection. getGroup then looks a
 * limb key up in the slim map first when slim arms are asked for, and in the wide map otherwise or
 * when slim has no entry. A runtime failure while building either map leaves the model null
 * instead of half built.
 */
package com.daldelin.oblik.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Splint geometry loaded once from {@code assets/votiveoblik/models/splint.json}:
 * {@code {"wide": {"<key>": [cube, ...]}, "slim": {...}}} with the cube format of
 * {@link BandageModel}. Keys are left_arm, right_arm, left_leg, right_leg; each
 * side has its own group (splints are not mirrored), in the limb bone's frame.
 * "slim" only needs the arms: a key missing there falls back to "wide".
 */
public final class SplintModel {

    private static final String RESOURCE = "/assets/votiveoblik/models/splint.json";

    /**
     * Set before the read is tried, so a missing or broken resource is never read again on later
     * calls; no lock guards this flag or instance.
     */
    private static boolean loaded;
    private static SplintModel instance;

    /**
     * Limb key to group; either map is empty when its section is absent from the file.
     */
    private final Map<String, SplintGroup> wide;
    private final Map<String, SplintGroup> slim;

    private SplintModel(Map<String, SplintGroup> wide, Map<String, SplintGroup> slim) {
        this.wide = wide;
        this.slim = slim;
    }

    /** The loaded model, or null when the resource is missing or unreadable. */
    public static SplintModel get() {
        if (!loaded) {
            loaded = true;
            JsonObject root = BandageModel.readResource(RESOURCE);
            if (root != null) {
                try {
                    instance = new SplintModel(readSection(root, "wide"), readSection(root, "slim"));
                } catch (RuntimeException ignored) {
                    instance = null;
                }
            }
        }
        return instance;
    }

    /** Group for a limb key and arm type, or null if the file has none. */
    public SplintGroup getGroup(String key, boolean slimArms) {
        // With slimArms false the slim map is never consulted; a slim lookup for a key it lacks,
        // e.g. left_leg, falls through to wide.get, which may itself return null.
        SplintGroup g = slimArms ? slim.get(key) : null;
        return g != null ? g : wide.get(key);
    }

    private static Map<String, SplintGroup> readSection(JsonObject root, String name) {
        Map<String, SplintGroup> map = new HashMap<>();
        // An absent section gives an empty map, so every slim lookup then falls back to wide.
        if (!root.has(name)) return map;
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(name).entrySet()) {
            // A value that is not an array throws here, and get() catches that and drops the whole
            // model.
            map.put(e.getKey(), new SplintGroup(BandageModel.readCubes(e.getValue().getAsJsonArray())));
        }
        return map;
    }

    public static final class SplintGroup {
        public final List<BandageModel.CubeData> cubes;

        SplintGroup(List<BandageModel.CubeData> cubes) {
            this.cubes = cubes;
        }
    }
}
