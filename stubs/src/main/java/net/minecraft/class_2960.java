// Stand-in for Minecraft 1.21.1 (util.Identifier): namespace and path, compared by value.
package net.minecraft;

import java.util.Objects;

public final class class_2960 implements Comparable<class_2960> { // util.Identifier
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * There is no validation here; Minecraft throws InvalidIdentifierException on bad characters.
     */
    public static class_2960 method_60655(String namespace, String path) { return new class_2960(namespace, path); }

    public static class_2960 method_12829(String id) {
        if (id == null) return null;
        int i = id.indexOf(':');
        String ns = i < 0 ? "minecraft" : id.substring(0, i);
        String p = i < 0 ? id : id.substring(i + 1);
        if (!ns.matches("[a-z0-9_.-]*") || !p.matches("[a-z0-9_./-]*")) return null;
        return new class_2960(ns.isEmpty() ? "minecraft" : ns, p);
    }

    public String method_12832() { return path; }
    public String method_12836() { return namespace; }

    @Override public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }
    @Override public int hashCode() { return Objects.hash(namespace, path); }
    @Override public String toString() { return namespace + ":" + path; }
    /**
     * This orders by the whole namespace:path string; Minecraft compares the path first, then the
     * namespace.
     */
    @Override public int compareTo(class_2960 o) { return toString().compareTo(o.toString()); }
}
