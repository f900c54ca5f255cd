// Stand-in for Minecraft 1.21.1 (entity.Entity): position, rotation, id and riding.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_1297 implements class_5568 { // entity.Entity
    public double field_6014, field_6036, field_5969;
    public double field_6038, field_5971, field_5989;
    public float field_5982, field_6004;
    public int field_6012;
    private final class_1937 world;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yaw, pitch;
    private class_243 velocity = class_243.ZERO;
    private boolean removed;
    private boolean sneaking;
    private boolean invisible;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private final class_2945 dataTracker = new class_2945();

    public class_1297(class_1937 world) { this.world = world; }

    @Override public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    public class_1937 method_37908() { return world; }
    public class_2945 method_5841() { return dataTracker; }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public void method_5814(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        field_6014 = field_6038 = x; field_6036 = field_5971 = y; field_5969 = field_5989 = z;
    }
    /**
     * Fixed at 1.8 for every entity, unlike Minecraft, where the height comes from the entity's
     * type and pose.
     */
    public float method_17682() { return 1.8F; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    public void method_18800(double x, double y, double z) { velocity = new class_243(x, y, z); }

    /**
     * tickDelta is ignored, so this uses only the current yaw and pitch, while Minecraft blends
     * the previous and current rotation by it.
     */
    public class_243 method_5828(float tickDelta) {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    public class_243 method_5836(float tickDelta) { return new class_243(x, y + method_17682() * 0.9, z); }
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }
    public double method_5858(class_1297 other) { return method_19538().method_1025(other.method_19538()); }

    public boolean method_31481() { return removed; }
    public void remove() { removed = true; }
    public boolean method_5805() { return !removed; }
    public boolean method_5715() { return sneaking; }
    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }
    public boolean method_5767() { return invisible; }
    /**
     * Ignores the player, while Minecraft lets spectators, and teammates allowed to see invisible
     * allies, see the entity.
     */
    public boolean method_5756(class_1657 player) { return invisible; }
    public boolean method_7325() { return false; }
    public void method_5773() { field_6012++; }

    public List<class_1297> method_5685() { return passengers; }
    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
}
