// Stand-in for Minecraft 1.21.1 (component.ComponentType): a key for an item stack component.
package net.minecraft;

public final class class_9331<T> { // component.ComponentType
    private final String id;

    public class_9331(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
