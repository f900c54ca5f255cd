// Stand-in for Minecraft 1.21.1 (registry.DefaultedRegistry): ids to values; an unknown id gives the default entry.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class class_7922<T> implements class_2378<T> { // registry.DefaultedRegistry
    private final class_2960 defaultId;
    private final Map<class_2960, T> byId = new HashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();
    private final List<T> rawIds = new ArrayList<>();

    public class_7922(class_2960 defaultId) { this.defaultId = defaultId; }

    /**
     * A repeated id overwrites here, unlike Minecraft, which rejects it.
     */
    public <V extends T> V add(class_2960 id, V value) {
        byId.put(id, value);
        ids.put(value, id);
        rawIds.add(value);
        return value;
    }

    @Override public class_2960 method_10221(T value) { return ids.getOrDefault(value, defaultId); }
    @Override public T method_10223(class_2960 id) { T v = id == null ? null : byId.get(id); return v != null ? v : byId.get(defaultId); }
    /**
     * Unknown gives -1; Minecraft gives the default entry's raw id.
     */
    @Override public int method_10206(T value) { return rawIds.indexOf(value); }
    public boolean method_10250(class_2960 id) { return byId.containsKey(id); }
    @Override public Iterator<T> iterator() { return rawIds.iterator(); }
}
