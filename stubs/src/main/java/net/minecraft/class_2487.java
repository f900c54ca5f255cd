// Stand-in for Minecraft 1.21.1 (nbt.NbtCompound): named tags (compounds nest; other tags are kept as plain Java values).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 implements class_2520 { // nbt.NbtCompound
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public boolean method_10545(String key) { return entries.containsKey(key); }

    public String method_10558(String key) { return entries.get(key) instanceof String s ? s : ""; }
    public void method_10582(String key, String value) { entries.put(key, value); }
    public class_2487 method_10562(String key) { return entries.get(key) instanceof class_2487 c ? c : new class_2487(); }

    public Object get(String key) { return entries.get(key); }
    public void put(String key, Object value) { entries.put(key, value); }

    /** copy */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        // Only nested compounds are copied here, and lists and arrays stay shared; Minecraft
        // copies every tag.
        entries.forEach((k, v) -> copy.entries.put(k, v instanceof class_2487 c ? c.method_10553() : v));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }
    @Override public int hashCode() { return entries.hashCode(); }
    @Override public String toString() { return entries.toString(); }
}
