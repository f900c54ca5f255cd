// Stand-in for Minecraft 1.21.1 (registry.entry.RegistryEntry).
package net.minecraft;

public interface class_6880<T> { // registry.entry.RegistryEntry
    T comp_349();

    /**
     * A lambda here, so entries compare by identity, not value.
     */
    static <T> class_6880<T> method_40223(T value) { return () -> value; }

    class class_6883<T> implements class_6880<T> { // RegistryEntry.Reference
        private final T value;

        public class_6883(T value) { this.value = value; }

        @Override public T comp_349() { return value; }
    }
}
