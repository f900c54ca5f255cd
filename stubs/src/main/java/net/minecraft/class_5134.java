// Stand-in for Minecraft 1.21.1 (entity.attribute.EntityAttributes).
package net.minecraft;

public class class_5134 { // entity.attribute.EntityAttributes
    /**
     * No clamp range here, unlike Minecraft's scale attribute.
     */
    public static final class_6880<class_1320> field_47760 = class_6880.method_40223(new class_1320("attribute.name.generic.scale", 1.0));
}
