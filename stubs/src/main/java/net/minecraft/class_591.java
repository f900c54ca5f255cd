// Stand-in for Minecraft 1.21.1 (client.render.entity.model.PlayerEntityModel).
package net.minecraft;

public class class_591<T extends class_1309> extends class_572<T> { // client.render.entity.model.PlayerEntityModel
    public final class_630 field_27434 = new class_630();
    public final class_630 field_3484 = new class_630();
    public final class_630 field_3486 = new class_630();
    public final class_630 field_3482 = new class_630();
    public final class_630 field_3479 = new class_630();
    public final class_630 field_3483 = new class_630();
    private final boolean thinArms;

    public class_591(class_630 root, boolean thinArms) {
        super(root);
        this.thinArms = thinArms;
    }

    /**
     * Empty whatever the dilation or arm width, unlike Minecraft, which adds the player's parts.
     */
    public static class_5609 method_32028(class_5605 dilation, boolean slim) { return new class_5609(); }
}
