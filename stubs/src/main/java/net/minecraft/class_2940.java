// Stand-in for Minecraft 1.21.1 (entity.data.TrackedData).
package net.minecraft;

public final class class_2940<T> { // entity.data.TrackedData
    private final int id;

    public class_2940(int id) { this.id = id; }

    @Override public String toString() { return "TrackedData " + id; }
}
