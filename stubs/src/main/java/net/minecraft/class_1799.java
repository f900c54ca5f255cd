// Stand-in for Minecraft 1.21.1 (item.ItemStack): item, count and components.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class class_1799 implements class_9322 { // item.ItemStack
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0);

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int count) { if (this != field_8037) this.count = count; }
    public int method_7914() { return method_7909().getMaxCount(); }
    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }

    @SuppressWarnings("unchecked")
    @Override public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        // Falls back straight to the item's name without checking an item_name component, which
        // Minecraft checks first.
        return custom != null ? custom : method_7909().method_7848();
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = method_7972();
        copy.count = count;
        return copy;
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.item == b.item && a.components.equals(b.components);
    }

    /** Decodes {id, count, components{custom_data, custom_model_data, custom_name, lore}}. */
    public static Optional<class_1799> method_57360(class_7225.class_7874 registries, class_2520 element) {
        if (!(element instanceof class_2487 nbt) || !nbt.method_10545("id")) return Optional.empty();
        class_2960 id = class_2960.method_12829(nbt.method_10558("id"));
        if (id == null || !class_7923.field_41178.method_10250(id)) return Optional.empty();
        int count = nbt.get("count") instanceof Number n ? n.intValue() : 1;
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), count);
        class_2487 comps = nbt.method_10562("components");
        if (comps.get("minecraft:custom_data") instanceof class_2487 data) stack.method_57379(class_9334.field_49628, class_9279.method_57456(data));
        if (comps.get("minecraft:custom_model_data") instanceof Number cmd) stack.method_57379(class_9334.field_49637, new class_9280(cmd.intValue()));
        // The string is used as literal text, while Minecraft parses a custom name as JSON text.
        if (comps.get("minecraft:custom_name") instanceof String name) stack.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        if (comps.get("minecraft:lore") instanceof List<?> lore) {
            // Each lore entry becomes literal text of its string form, while Minecraft parses each
            // line as JSON text.
            stack.method_57379(class_9334.field_49632, new class_9290(lore.stream().map(l -> (class_2561) class_2561.method_43470(String.valueOf(l))).toList()));
        }
        return Optional.of(stack);
    }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
    @Override public int hashCode() { return Objects.hash(item, count); }
}
