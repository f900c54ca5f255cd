/*
 * Holds body settings per player: one mutable instance per UUID, kept in a static concurrent map
 * that this class never removes from. getOrCreate makes an entry with the defaults below on first
 * use, while getByUuid only looks one up and tells "no data yet" by null. Setters store values as
 * given, with no clamping to the panel ranges, and the position settings live in a Breasts object
 * owned by the instance.
 */
package com.daldelin.oblik.body;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Настройки тела игрока (грудь, рост) по UUID — своего и чужих.
 * Заполняется пакетами body_data / body_sync, меняется панелью «Тело»
 * до отправки set_body / set_height; читается BodyLayer.
 */
public final class BodyData {

    /**
     * ConcurrentHashMap rejects null keys, so getOrCreate(null) throws while getByUuid guards
     * against null.
     */
    private static final Map<UUID, BodyData> BY_UUID = new ConcurrentHashMap<>();

    private boolean breastEnabled = false;
    /** 0..1, ползунок «Размер». */
    private float bustSize = 0.5f;
    private boolean breastPhysics = false;
    /** 0..1, сырое значение ползунка «Упругость». */
    private float bounceMultiplier = 0.5f;
    /** 0..1, ползунок «Мягкость» (ключ пакета floppy_multiplier). */
    private float floppiness = 0.5f;
    private boolean hidden = false;
    private boolean showInArmor = false;
    /** Ключ пресета роста из TabCharacter.ALL_PRESETS; "" — не задан. */
    private String heightPreset = "";
    /** Тот же рост, что показывает панель без данных. */
    private float heightCm = 170f;

    /**
     * Created with the instance and never replaced; getBreasts hands out this same live object, so
     * edits to it change this player's data.
     */
    private final Breasts breasts = new Breasts();

    private BodyData() {}

    public static BodyData getOrCreate(UUID uuid) {
        // computeIfAbsent is atomic here, so two threads asking for the same new UUID get the same
        // instance.
        return BY_UUID.computeIfAbsent(uuid, k -> new BodyData());
    }

    /** null, если данных по игроку ещё не было. */
    public static BodyData getByUuid(UUID uuid) {
        return uuid != null ? BY_UUID.get(uuid) : null;
    }

    public boolean isBreastEnabled() { return breastEnabled; }
    public void setBreastEnabled(boolean v) { breastEnabled = v; }

    public float getBustSize() { return bustSize; }
    public void setBustSize(float v) { bustSize = v; }

    public boolean hasBreastPhysics() { return breastPhysics; }
    public void setBreastPhysics(boolean v) { breastPhysics = v; }

    public float getBounceMultiplierRaw() { return bounceMultiplier; }
    public void setBounceMultiplier(float v) { bounceMultiplier = v; }

    public float getFloppiness() { return floppiness; }
    public void setFloppiness(float v) { floppiness = v; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean v) { hidden = v; }

    public boolean showBreastsInArmor() { return showInArmor; }
    public void setShowInArmor(boolean v) { showInArmor = v; }

    public String getHeightPreset() { return heightPreset; }
    /**
     * null is stored as "", so "no preset" has one form for readers.
     */
    public void setHeightPreset(String v) { heightPreset = v != null ? v : ""; }

    public float getHeightCm() { return heightCm; }
    public void setHeightCm(float v) { heightCm = v; }

    public Breasts getBreasts() { return breasts; }
}
