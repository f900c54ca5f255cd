// Stand-in for Minecraft 1.21.1 (component.ComponentHolder).
package net.minecraft;

public interface class_9322 { // component.ComponentHolder
    <T> T method_57824(class_9331<? extends T> type);
}
