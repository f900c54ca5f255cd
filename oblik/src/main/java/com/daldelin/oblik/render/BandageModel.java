/*
 * Loads bandage cube geometry from a JSON resource once and hands it out as named groups for the
 * renderer. get() parses the file into BandageGroups of CubeData; each cube's rotation is turned
 * into a quaternion at load time, so drawing needs no parsing. Any failure while reading or
 * parsing leaves get() returning null for the rest of the session, and the renderer is expected to
 * skip drawing then.
 */
package com.daldelin.oblik.render;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joml.Quaternionf;

/**
 * Bandage geometry: named groups of cubes loaded once from
 * {@code assets/votiveoblik/models/bandage.json} on the class path.
 *
 * <p>File shape: {@code {"groups": {"<name>": [cube, ...], ...}}}. A cube is
 * {@code {"from": [x,y,z], "to": [x,y,z], "uv": {"north": [u1,v1,u2,v2], ...},
 * "rotation": {"origin": [x,y,z], "axis": "x|y|z", "angle": degrees}}} with
 * "rotation" optional. Coordinates are model pixels relative to the bone pivot
 * (Y down, as the vanilla player model); BandageLayer divides them by 16. UVs are
 * in 1/16 of the texture; a face left out of "uv" is not drawn. Arm and leg
 * groups are built for the left limb, the right one is drawn mirrored.
 */
public final class BandageModel {

    /**
     * The leading slash makes Class.getResourceAsStream resolve from the class path root, not from
     * this class's package.
     */
    private static final String RESOURCE = "/assets/votiveoblik/models/bandage.json";

    /** Set on the first get(), so a missing or broken file is read only once. */
    private static boolean loaded;
    private static BandageModel instance;

    private final Map<String, BandageGroup> groups;

    private BandageModel(Map<String, BandageGroup> groups) {
        this.groups = groups;
    }

    /** The loaded model, or null when the resource is missing or unreadable. */
    public static BandageModel get() {
        if (!loaded) {
            // Set before reading, so a failure is not retried on later frames.
            loaded = true;
            JsonObject root = readResource(RESOURCE);
            if (root != null) {
                try {
                    Map<String, BandageGroup> map = new HashMap<>();
                    // A file without "groups" makes getAsJsonObject return null and throws here,
                    // and one malformed group or cube throws too; the catch then drops the whole
                    // model, never just the bad part.
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("groups").entrySet()) {
                        map.put(e.getKey(), new BandageGroup(readCubes(e.getValue().getAsJsonArray())));
                    }
                    instance = new BandageModel(map);
                } catch (RuntimeException ignored) {
                    instance = null;
                }
            }
        }
        return instance;
    }

    /** Group by name ("head", "torso", "arm_v1", ...), or null if the file has none. */
    public BandageGroup getGroup(String name) {
        return groups.get(name);
    }

    /** Reads a JSON object from the class path; null when absent or not valid JSON. */
    static JsonObject readResource(String path) {
        // The stream is closed by try-with-resources; a parse error or a root that is not an
        // object falls into the catch and gives null.
        try (InputStream in = BandageModel.class.getResourceAsStream(path)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    static List<CubeData> readCubes(JsonArray arr) {
        List<CubeData> cubes = new ArrayList<>(arr.size());
        for (JsonElement el : arr) cubes.add(CubeData.fromJson(el.getAsJsonObject()));
        // Groups cannot be changed through the list.
        return Collections.unmodifiableList(cubes);
    }

    public static final class BandageGroup {
        public final List<CubeData> cubes;

        BandageGroup(List<CubeData> cubes) {
            this.cubes = cubes;
        }
    }

    public static final class CubeData {
        /**
         * Always three entries; missing ones are 0.
         */
        public final float[] from;
        public final float[] to;
        /** Rotation pivot in model pixels; zeros when the cube has no rotation. */
        public final float[] rotOrigin;
        /** Face name (south/north/east/west/up/down) to {u1, v1, u2, v2}. */
        public final Map<String, float[]> uv;
        /** Null when the cube is not rotated. */
        private final Quaternionf rotation;

        CubeData(float[] from, float[] to, float[] rotOrigin, Map<String, float[]> uv, Quaternionf rotation) {
            this.from = from;
            this.to = to;
            this.rotOrigin = rotOrigin;
            this.uv = uv;
            this.rotation = rotation;
        }

        public boolean hasRotation() {
            return rotation != null;
        }

        /** Shared instance, built once at load; callers must not modify it. */
        public Quaternionf getRotationQuaternion() {
            return rotation;
        }

        static CubeData fromJson(JsonObject o) {
            // floats pads short arrays with zeros and ignores extra entries: [1, 2] becomes [1, 2,
            // 0].
            float[] from = floats(o.getAsJsonArray("from"), 3);
            float[] to = floats(o.getAsJsonArray("to"), 3);

            Map<String, float[]> uv = new HashMap<>();
            if (o.has("uv")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("uv").entrySet()) {
                    // Each face is read as four numbers; a face whose value is not an array makes
                    // the whole load fail.
                    uv.put(e.getKey(), floats(e.getValue().getAsJsonArray(), 4));
                }
            }

            float[] origin = new float[3];
            Quaternionf rotation = null;
            if (o.has("rotation")) {
                JsonObject r = o.getAsJsonObject("rotation");
                // A missing angle counts as 0, and then even a given origin is ignored and stays
                // at zeros.
                float angle = r.has("angle") ? r.get("angle").getAsFloat() : 0f;
                // A zero angle is treated as no rotation, so the layer skips the extra transform.
                if (angle != 0f) {
                    if (r.has("origin")) origin = floats(r.getAsJsonArray("origin"), 3);
                    // Example: 22.5 degrees becomes about 0.3927 rad.
                    float rad = (float) Math.toRadians(angle);
                    // A missing axis, or any value other than "x" or "z", rotates about Y.
                    rotation = switch (r.has("axis") ? r.get("axis").getAsString() : "y") {
                        case "x" -> new Quaternionf().rotationX(rad);
                        case "z" -> new Quaternionf().rotationZ(rad);
                        default -> new Quaternionf().rotationY(rad);
                    };
                }
            }
            return new CubeData(from, to, origin, Collections.unmodifiableMap(uv), rotation);
        }

        private static float[] floats(JsonArray arr, int n) {
            float[] out = new float[n];
            for (int i = 0; i < n && i < arr.size(); i++) out[i] = arr.get(i).getAsFloat();
            return out;
        }
    }
}
