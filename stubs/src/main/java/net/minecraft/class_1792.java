// Stand-in for Minecraft 1.21.1 (item.Item): an item known by its id.
package net.minecraft;

public class class_1792 { // item.Item
    private final int maxCount;
    String name;

    public class_1792(int maxCount) { this.maxCount = maxCount; }

    public int getMaxCount() { return maxCount; }
    public class_2561 method_7848() { return class_2561.method_43470(name); }

    @Override public String toString() { return String.valueOf(class_7923.field_41178.method_10221(this)); }
}
