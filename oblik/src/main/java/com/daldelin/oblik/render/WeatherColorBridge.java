package com.daldelin.oblik.render;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

/** Soft integration with DaldelinWeather's wet overlay, resolved by reflection so there is
 *  no hard dependency. Provides a per-part wet tint for highlighted parts. Never throws:
 *  if DaldelinWeather is absent or its internals differ, returns null and the caller keeps
 *  its plain highlight.
 *
 *  Two modes:
 *   - overlay state already active -> tint for the part from the current state;
 *   - otherwise, when WetPlayerFeature is present -> setup/map/get/end bracket for
 *     the given player and model. */
public final class WeatherColorBridge {

    /**
     * checked and available are plain statics with no synchronization, so every call is expected
     * on one thread.
     */
    private static boolean checked;
    private static boolean available;
    private static Method isActiveMethod;
    private static Method getMethod;
    private static Method endMethod;

    // Per-part binding for a player. Resolved separately so a DaldelinWeather build
    // lacking WetPlayerFeature still works through the plain overlay state.
    private static boolean featureAvailable;
    private static Method setupMethod;
    private static Method mapMethod;

    /** Blended wet highlight color for one body part, or null when
     *  there is no active wet overlay (or the bridge is unavailable). */
    public static float[] getWetColor(class_630 part) {
        if (!checked) init();
        if (!available) return null;
        try {
            if (!(boolean) isActiveMethod.invoke(null)) return null;
            List<float[]> layers = (List<float[]>) getMethod.invoke(null, part);
            if (layers == null || layers.isEmpty()) return null;
            // Alpha-composite each layer's color over white.
            float r = 1F, g = 1F, b = 1F;
            for (float[] c : layers) {
                // Each layer is {r, g, b, a} and is composited in list order, so later layers sit
                // on top. Example: one layer {0, 0, 1, 0.5} over white gives {0.5, 0.5, 1}.
                float a = c[3];
                r = r * (1F - a) + c[0] * a;
                g = g * (1F - a) + c[1] * a;
                b = b * (1F - a) + c[2] * a;
            }
            return new float[] {r, g, b};
        } catch (Exception e) {
            return null; // internals changed -> plain marker, never crash
        }
    }

    /** Per-part wet highlight for a player: a setup -> map(model) -> get(part) -> end
     *  bracket so {@code part} tints by its own layers. Returns null when there is no
     *  active wet overlay or the per-player API is unavailable. */
    public static float[] getWetColor(class_742 state, class_591<class_742> model, class_630 part) {
        if (!checked) init();
        if (!available) return null;
        try {
            // When an outer draw has already opened the overlay state, reuse it as is and do not
            // open or close a bracket here, so the caller's state survives.
            if ((boolean) isActiveMethod.invoke(null)) return getWetColor(part); // already bound (outer draw)
            if (!featureAvailable) return null;                        // no per-player API
            // From here the state opened by setup must be closed by end on every path, which is
            // what the inner finally does.
            setupMethod.invoke(null, state);
            try {
                // Setup may leave the state inactive when the player is dry; the finally then
                // skips end because nothing is open.
                if (!(boolean) isActiveMethod.invoke(null)) return null; // no wet -> no body tint
                mapMethod.invoke(null, model);
                return getWetColor(part);
            } finally {
                // End is called only while the state is still active, so a setup that never
                // activated it is not closed twice.
                if ((boolean) isActiveMethod.invoke(null)) endMethod.invoke(null);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs once, even on failure, because checked is set first, so a missing or changed
     * DaldelinWeather costs one lookup and not one per frame.
     */
    private static void init() {
        checked = true;
        try {
            Class<?> cls = Class.forName("com.daldelin.weather.client.rain.WetOverlayState");
            isActiveMethod = cls.getMethod("isActive");
            getMethod = cls.getMethod("get", class_630.class);
            endMethod = cls.getMethod("end"); // closes the state opened by setup
            available = true;
        } catch (Exception e) {
            available = false;
            return;
        }
        // Optional per-player API; absent on builds without WetPlayerFeature.
        try {
            Class<?> feat = Class.forName("com.daldelin.weather.client.rain.WetPlayerFeature");
            setupMethod = feat.getMethod("setupOverlayState", class_742.class);
            mapMethod = feat.getMethod("mapPartsToModel", class_591.class);
            featureAvailable = true;
        } catch (Exception e) {
            featureAvailable = false;
        }
    }
}
