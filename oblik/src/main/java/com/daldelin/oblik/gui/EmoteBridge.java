/*
 * Connects the animation tab to an optional emotes API class found at run time by name: resolve
 * runs once on first use and caches four static methods, and presets being non-null is the single
 * switch for "available". Reads go through call, which turns any failure into null and switches
 * the bridge off for good. Requests store the wanted value in pending and send a payload; settle
 * then shows that value until the API reports the same one, which clears it. The preview type and
 * entity are cached, so the API hears only about changes.
 */
package com.daldelin.oblik.gui;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Мост к необязательному клиентскому моду DaldelinEmotes для вкладки «Анимации».
 * Presets, the current selection and the flags are read from its API class by reflection, so
 * there is no hard dependency; the preview animation on TabCharacter's detached preview entity
 * is driven by it too. Choices go to the server as {@link SelectionPayload} / {@link FlagPayload}.
 * Without DaldelinEmotes: no presets, no selection, the flags read back as last requested.
 */
public final class EmoteBridge {

    private EmoteBridge() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("DaldelinOblik/Emotes");
    private static final String API = "com.daldelin.emotes.api.client.EmotesClientApi";

    public static final String VANILLA = "vanilla";
    public static final String FLAG_DISABLE_OTHERS = "disable_others";
    public static final String FLAG_DISABLE_HAT_PHYSICS = "disable_hat_physics";

    /** C2S: the preset chosen for an animation type ("IDLE", "WALK"); "vanilla" = none. */
    public record SelectionPayload(String type, String presetId) implements class_8710 {
        public static final class_8710.class_9154<SelectionPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votiveemotes", "selection"));
        /**
         * Two strings in field order, type then presetId; the decoder reads them back in the same
         * order, so both lambdas must change together.
         */
        public static final class_9139<class_2540, SelectionPayload> CODEC =
                class_9139.method_56438(
                        (p, b) -> { b.method_10814(p.type); b.method_10814(p.presetId); },
                        b -> new SelectionPayload(b.method_19772(), b.method_19772())
                );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /** C2S: one named flag ({@link #FLAG_DISABLE_OTHERS}, {@link #FLAG_DISABLE_HAT_PHYSICS}). */
    public record FlagPayload(String flag, boolean value) implements class_8710 {
        public static final class_8710.class_9154<FlagPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("votiveemotes", "flag"));
        /**
         * A string then a boolean; encoder and decoder must keep this order.
         */
        public static final class_9139<class_2540, FlagPayload> CODEC =
                class_9139.method_56438(
                        (p, b) -> { b.method_10814(p.flag); b.writeBoolean(p.value); },
                        b -> new FlagPayload(b.method_19772(), b.readBoolean())
                );
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // ── DaldelinEmotes API, resolved once ──
    private static boolean resolved;
    private static Method presets;   // static Collection<String> presets(String type)
    private static Method selection; // static String selection(String type)
    private static Method flag;      // static boolean flag(String name)
    private static Method preview;   // static void preview(class_742 entity, UUID uuid, String type); null entity/type = stop

    /**
     * Values requested but not yet reported back by DaldelinEmotes (the server relays them), keyed
     * by "sel:" + type or by flag name. They are shown meanwhile, so the UI does not jump back
     * for the round trip; without the mod a flag stays at its last requested value.
     */
    private static final Map<String, Object> pending = new HashMap<>();

    /**
     * Last values passed to the API; the setters compare against them to skip repeated calls.
     */
    private static String previewType;
    private static class_745 previewEntity;
    private static UUID previewUuid;

    public static boolean isAvailable() {
        if (!resolved) resolve();
        // presets is null both when the API was never found and after any failed call.
        return presets != null;
    }

    /** Presets of DaldelinEmotes for the type, without "vanilla"; empty without the mod. */
    public static Collection<String> getPresets(String type) {
        List<String> out = new ArrayList<>();
        if (!isAvailable()) return out;
        // call gives null on failure, which fails the instanceof test and leaves the list empty;
        // non-String elements are skipped.
        if (call(presets, type) instanceof Collection<?> c) {
            for (Object o : c) if (o instanceof String s) out.add(s);
        }
        return out;
    }

    /** Current preset of the type, or null (unknown / without the mod). */
    public static String getSelection(String type) {
        if (!isAvailable()) return null;
        Object reported = call(selection, type);
        // Example: after requestSelection("WALK", "ns:slow_walk"), while the API still reports
        // "vanilla" this returns "ns:slow_walk"; once it reports "ns:slow_walk" the pending entry
        // is removed.
        return (String) settle("sel:" + type, reported instanceof String s ? s : null);
    }

    /** Display name of a preset id: "vanilla" → «Стандартная», "ns:slow_walk" → «Slow walk». */
    public static String format(String presetId) {
        if (presetId == null || presetId.isEmpty()) return "—";
        if (VANILLA.equals(presetId)) return "Стандартная";
        // Example: "ns:slow_walk" gives "slow walk", then "Slow walk"; without a colon indexOf is
        // -1, so the whole id is used.
        String name = presetId.substring(presetId.indexOf(':') + 1).replace('_', ' ').trim();
        // An id such as "ns:" leaves nothing after the colon, so the raw id is shown instead of a
        // blank.
        if (name.isEmpty()) return presetId;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static void requestSelection(String type, String presetId) {
        // Stored before sending, so the next frame already shows the choice even when send drops
        // the payload silently.
        pending.put("sel:" + type, presetId);
        send(new SelectionPayload(type, presetId));
    }

    public static boolean getDisableOthers() { return getFlag(FLAG_DISABLE_OTHERS); }

    public static void requestDisableOthers(boolean value) { requestFlag(FLAG_DISABLE_OTHERS, value); }

    public static boolean getDisableHatPhysics() { return getFlag(FLAG_DISABLE_HAT_PHYSICS); }

    public static void requestDisableHatPhysics(boolean value) { requestFlag(FLAG_DISABLE_HAT_PHYSICS, value); }

    /** Animation type to preview on the preview entity; null = off. Called every frame, so
     *  DaldelinEmotes is told only about changes. */
    public static void setPreviewType(String type) {
        // Objects.equals also covers null, so repeated "off" calls are skipped as well.
        if (Objects.equals(type, previewType)) return;
        previewType = type;
        pushPreview();
    }

    /** The detached preview entity; both null = release it. */
    public static void setPreviewEntity(class_745 entity, UUID uuid) {
        // The entity is compared by identity, the UUID by value.
        if (entity == previewEntity && Objects.equals(uuid, previewUuid)) return;
        previewEntity = entity;
        previewUuid = uuid;
        pushPreview();
    }

    private static boolean getFlag(String name) {
        // Without the API reported is null, so settle gives the pending value or null, and
        // Boolean.TRUE.equals turns null into false: a flag never requested reads false.
        Object reported = isAvailable() ? call(flag, name) : null;
        return Boolean.TRUE.equals(settle(name, reported instanceof Boolean b ? b : null));
    }

    private static void requestFlag(String name, boolean value) {
        pending.put(name, value);
        send(new FlagPayload(name, value));
    }

    private static void pushPreview() {
        // When unavailable, nothing is sent, but the fields above are already updated.
        if (isAvailable()) call(preview, previewEntity, previewUuid, previewType);
    }

    /** The pending value of the key until DaldelinEmotes reports the same, else the reported one. */
    private static Object settle(String key, Object reported) {
        Object asked = pending.get(key);
        if (asked == null) return reported;
        // A reported null never matches, so a pending value stays until the API reports exactly
        // it.
        if (asked.equals(reported)) {
            pending.remove(key);
            return reported;
        }
        return asked;
    }

    private static void send(class_8710 payload) {
        try {
            ClientPlayNetworking.send(payload);
        } catch (RuntimeException ignored) {} // not connected
    }

    private static Object call(Method m, Object... args) {
        try {
            // The API methods are static, so the receiver is null and args is passed as the
            // argument array.
            return m.invoke(null, args);
        } catch (Throwable t) {
            presets = null; // one failure - the bridge is off for good, so the log isn't flooded
            LOGGER.warn("[Emotes] Мост к DaldelinEmotes выключен после сбоя: {}", t.toString());
            return null;
        }
    }

    /** Runs once: resolved is set first, so a missing or changed DaldelinEmotes is looked up once. */
    private static void resolve() {
        resolved = true;
        try {
            Class<?> api = Class.forName(API);
            Method p = api.getMethod("presets", String.class);
            selection = api.getMethod("selection", String.class);
            flag = api.getMethod("flag", String.class);
            // getMethod needs exactly these parameter types; a mismatch throws
            // NoSuchMethodException, which lands in the general catch with a warning.
            preview = api.getMethod("preview", class_742.class, UUID.class, String.class);
            // presets is set last: isAvailable() tests it, so the others are set once it is.
            presets = p;
            LOGGER.info("[Emotes] DaldelinEmotes найден, анимации доступны");
        } catch (ClassNotFoundException absent) {
            presets = null; // DaldelinEmotes is not installed
        } catch (Throwable t) {
            presets = null;
            LOGGER.warn("[Emotes] Мост к DaldelinEmotes не поднялся ({})", t.toString());
        }
    }
}
