// Stand-in for Minecraft 1.21.1 (entity.data.DataTracker).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 { // entity.data.DataTracker
    private final Map<class_2940<?>, Object> values = new HashMap<>();

    /**
     * Keys that were never registered are accepted; Minecraft's tracker fails on them.
     */
    public <T> void method_12778(class_2940<T> key, T value) { values.put(key, value); }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) { return (T) values.get(key); }
}
