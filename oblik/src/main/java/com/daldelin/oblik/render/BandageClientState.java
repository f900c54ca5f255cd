/*
 * Keeps per-player bandage render state in static concurrent maps keyed by player UUID: placed
 * bandages, soiled bandage ids, amputated parts, and legacy per-slot flags. Each setter replaces a
 * player's whole entry and removes the key on null or empty input, so readers get an empty default
 * instead of a stored empty collection. The variant helpers draw model names from a fixed per-part
 * table, and pickNextVariant also reads the placed list so it does not repeat a model already on
 * that part. shouldHideOverlay checks the placed list first and then the legacy flags.
 */
package com.daldelin.oblik.render;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BandageClientState {

    // Bandage slots of the legacy flag system. modelGroup is the model
    // variant name used for the slot; RIGHT_ slots are mirrored.

    public enum BandageSlot {
        LEFT_ARM_LOWER("arm_v1"),
        LEFT_ARM_UPPER("arm_v2"),
        RIGHT_ARM_LOWER("arm_v1"),
        RIGHT_ARM_UPPER("arm_v2"),
        HEAD("head"),
        TORSO("torso"),
        LEFT_LEG_V1("leg_v1"),
        LEFT_LEG_V2("leg_v2"),
        LEFT_LEG_V3("leg_v3"),
        RIGHT_LEG_V1("leg_v1"),
        RIGHT_LEG_V2("leg_v2"),
        RIGHT_LEG_V3("leg_v3");

        public final String modelGroup;

        BandageSlot(String modelGroup) {
            this.modelGroup = modelGroup;
        }

        /**
         * Mirroring comes from the constant's name prefix, so renaming a constant changes whether
         * it is mirrored.
         */
        public boolean isMirrored() {
            return this.name().startsWith("RIGHT_");
        }

        public BodyPart getBodyPart() {
            // The switch expression covers every constant, so a new constant without a case here
            // will not compile.
            return switch (this) {
                case LEFT_ARM_LOWER, LEFT_ARM_UPPER -> BodyPart.LEFT_ARM;
                case RIGHT_ARM_LOWER, RIGHT_ARM_UPPER -> BodyPart.RIGHT_ARM;
                case LEFT_LEG_V1, LEFT_LEG_V2, LEFT_LEG_V3 -> BodyPart.LEFT_LEG;
                case RIGHT_LEG_V1, RIGHT_LEG_V2, RIGHT_LEG_V3 -> BodyPart.RIGHT_LEG;
                case HEAD -> BodyPart.HEAD;
                case TORSO -> BodyPart.BODY;
            };
        }
    }

    public enum BodyPart {
        HEAD, BODY, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG
    }

    // Each entry: id (may be null), the body part it targets, the model
    // variant name, its position along the bone, whether it is mirrored,
    // and the injury id it belongs to (-1 when none).
    public record PlacedBandage(java.util.UUID id, BodyPart part, String modelGroup, float boneT, boolean mirrored, int injuryId) {
        /**
         * Shorthand for a bandage tied to no injury; injuryId is set to -1.
         */
        public PlacedBandage(java.util.UUID id, BodyPart part, String modelGroup, float boneT, boolean mirrored) {
            this(id, part, modelGroup, boneT, mirrored, -1);
        }
    }

    // Per-part model variant names.
    private static final java.util.Map<BodyPart, String[]> MODEL_VARIANTS = java.util.Map.of(
            BodyPart.HEAD, new String[]{"head"},
            BodyPart.BODY, new String[]{"torso"},
            BodyPart.LEFT_ARM, new String[]{"arm_v1", "arm_v2"},
            BodyPart.RIGHT_ARM, new String[]{"arm_v1", "arm_v2"},
            BodyPart.LEFT_LEG, new String[]{"leg_v1", "leg_v2", "leg_v3"},
            BodyPart.RIGHT_LEG, new String[]{"leg_v1", "leg_v2", "leg_v3"}
    );

    public static String[] getVariants(BodyPart part) {
        // Every BodyPart has an entry in the table, so the arm_v1 fallback is not reached for any
        // non-null part.
        return MODEL_VARIANTS.getOrDefault(part, new String[]{"arm_v1"});
    }

    // Picks the first variant not yet used on the part, or the first one if all are used.
    public static String pickNextVariant(java.util.UUID uuid, BodyPart part) {
        String[] variants = getVariants(part);
        // HEAD and BODY have one variant each, so this returns without reading the player's placed
        // list.
        if (variants.length == 1) return variants[0];
        List<PlacedBandage> existing = getPlaced(uuid);
        Set<String> usedModels = new HashSet<>();
        for (PlacedBandage b : existing) {
            // Only models already on this same part count. For example, LEFT_ARM with one arm_v1
            // placed returns arm_v2, and with both placed it wraps back to arm_v1.
            if (b.part == part) usedModels.add(b.modelGroup);
        }
        for (String v : variants) {
            if (!usedModels.contains(v)) return v;
        }
        return variants[0];
    }

    // Cycle through variants for a part. direction = +1 for next, -1 for prev.
    public static String cycleVariant(BodyPart part, String current, int direction) {
        String[] variants = getVariants(part);
        if (variants.length <= 1) return variants[0];
        // If current is not one of the variants, idx stays 0 and cycling starts from the first
        // variant.
        int idx = 0;
        for (int i = 0; i < variants.length; i++) {
            if (variants[i].equals(current)) { idx = i; break; }
        }
        // Java's % keeps the sign of the dividend, so length is added before the second %. For
        // example, with three leg variants, idx 0 and direction -1 give (-1 + 3) % 3 = 2, which is
        // leg_v3.
        idx = ((idx + direction) % variants.length + variants.length) % variants.length;
        return variants[idx];
    }

    // Maximum bandages allowed per body part
    private static final int SINGLE_MAX = 1;
    private static final int LIMB_MAX = 3;

    /**
     * Head and body take one bandage; each limb takes up to three, one for each leg variant.
     */
    public static int maxBandages(BodyPart part) {
        return switch (part) {
            case HEAD, BODY -> SINGLE_MAX;
            case LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG -> LIMB_MAX;
        };
    }

    // Right-side parts are mirrored.
    public static boolean isMirrored(BodyPart part) {
        // Gives the same result as BandageSlot.isMirrored, but for whole parts.
        return part == BodyPart.RIGHT_ARM || part == BodyPart.RIGHT_LEG;
    }

    // Placed bandages per player.
    private static final java.util.Map<java.util.UUID, List<PlacedBandage>> PLACED = new java.util.concurrent.ConcurrentHashMap<>();

    // Ids of placed bandages that are soiled, per player.
    private static final java.util.Map<java.util.UUID, java.util.Set<java.util.UUID>> SOILED = new java.util.concurrent.ConcurrentHashMap<>();

    public static void setSoiled(java.util.UUID playerUuid, java.util.Set<java.util.UUID> ids) {
        // A non-empty set is stored as given, while setAmputated makes a copy.
        if (ids == null || ids.isEmpty()) SOILED.remove(playerUuid);
        else SOILED.put(playerUuid, ids);
    }

    public static boolean isSoiled(java.util.UUID playerUuid, java.util.UUID bandageId) {
        Set<java.util.UUID> s = SOILED.get(playerUuid);
        // A null bandageId gives false, so bandages placed without an id never count as soiled.
        return s != null && bandageId != null && s.contains(bandageId);
    }

    // Amputated body parts per player.
    private static final java.util.Map<java.util.UUID, java.util.Set<BodyPart>> AMPUTATED = new java.util.concurrent.ConcurrentHashMap<>();
    public static void setAmputated(java.util.UUID playerUuid, java.util.Set<BodyPart> parts) {
        if (parts == null || parts.isEmpty()) AMPUTATED.remove(playerUuid);
        else AMPUTATED.put(playerUuid, java.util.EnumSet.copyOf(parts));
    }
    public static boolean isAmputated(java.util.UUID playerUuid, BodyPart part) {
        Set<BodyPart> s = AMPUTATED.get(playerUuid);
        return s != null && s.contains(part);
    }

    public static List<PlacedBandage> getPlaced(java.util.UUID uuid) {
        // Returns the stored list for a known player, or an immutable empty list otherwise.
        return PLACED.getOrDefault(uuid, java.util.Collections.emptyList());
    }

    public static void replaceAll(java.util.UUID playerUuid, List<PlacedBandage> bandages) {
        if (bandages == null || bandages.isEmpty()) PLACED.remove(playerUuid);
        else PLACED.put(playerUuid, new java.util.ArrayList<>(bandages));
    }

    // Remove a single bandage by its id.
    public static void removeById(java.util.UUID playerUuid, java.util.UUID bandageId) {
        List<PlacedBandage> list = PLACED.get(playerUuid);
        if (list == null) return;
        List<PlacedBandage> filtered = new java.util.ArrayList<>();
        for (PlacedBandage b : list) {
            // Entries with a null id are always kept. A fresh list is built and swapped in, and
            // the player's key is dropped once nothing is left.
            if (b.id() != null && b.id().equals(bandageId)) continue;
            filtered.add(b);
        }
        if (filtered.isEmpty()) PLACED.remove(playerUuid);
        else PLACED.put(playerUuid, filtered);
    }

    public static void clearPlaced(java.util.UUID uuid) {
        // Amputations and legacy flags are left in place here.
        PLACED.remove(uuid);
        SOILED.remove(uuid);
    }

    public static boolean shouldHideOverlay(java.util.UUID uuid, BodyPart part) {
        List<PlacedBandage> list = PLACED.get(uuid);
        if (list != null) {
            for (PlacedBandage b : list) {
                // Any placed bandage on the part hides the overlay, whatever its variant or
                // position.
                if (b.part == part) return true;
            }
        }
        // Fallback: legacy boolean flag
        Set<BandageSlot> old = OLD_PLAYERS.get(uuid);
        if (old != null) {
            for (BandageSlot slot : old) {
                // Each legacy slot is mapped to its body part, so either arm slot hides the whole
                // arm overlay.
                if (slot.getBodyPart() == part) return true;
            }
        }
        return false;
    }

    // Legacy per-slot flags.
    private static final java.util.Map<java.util.UUID, Set<BandageSlot>> OLD_PLAYERS = new java.util.concurrent.ConcurrentHashMap<>();

    public static Set<BandageSlot> get(java.util.UUID uuid) {
        // Players with no legacy flags get an empty immutable set.
        return OLD_PLAYERS.getOrDefault(uuid, Collections.emptySet());
    }

    public static void set(java.util.UUID uuid, Set<BandageSlot> slots) {
        if (slots == null || slots.isEmpty()) {
            OLD_PLAYERS.remove(uuid);
        } else {
            // Copied into an EnumSet; the empty check above keeps copyOf from throwing.
            OLD_PLAYERS.put(uuid, EnumSet.copyOf(slots));
        }
    }

    public static void clear(java.util.UUID uuid) {
        // Soiled ids and amputations are left in place here.
        OLD_PLAYERS.remove(uuid);
        PLACED.remove(uuid);
    }

    public static void clearAll() {
        // Clears placed, legacy and amputation state for all players; the soiled map is not
        // cleared in this method.
        PLACED.clear();
        OLD_PLAYERS.clear();
        AMPUTATED.clear();
    }
}
