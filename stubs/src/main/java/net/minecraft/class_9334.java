// Stand-in for Minecraft 1.21.1 (component.DataComponentTypes): the components the mod reads and writes.
package net.minecraft;

import java.util.List;

public class class_9334 { // component.DataComponentTypes
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data");
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore");
    public static final class_9331<class_9280> field_49637 = new class_9331<>("minecraft:custom_model_data");
    public static final class_9331<class_1844> field_49651 = new class_9331<>("minecraft:potion_contents");
    /**
     * ALL is not part of the game's class, which also declares many more component types.
     */
    public static final List<class_9331<?>> ALL = List.of(field_49628, field_49631, field_49632, field_49637, field_49651);
}
