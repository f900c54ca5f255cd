// Stand-in for Minecraft 1.21.1 (client.network.ClientPlayerEntity): the local player.
package net.minecraft;

public class class_746 extends class_742 { // client.network.ClientPlayerEntity
    public final class_634 field_3944;

    public class_746(class_638 world, class_634 networkHandler) {
        super(world, networkHandler.profile);
        this.field_3944 = networkHandler;
    }

    /** The client player's close also closes the open screen. */
    @Override public void method_7346() {
        // No close packet is sent here, unlike Minecraft.
        super.method_7346();
        class_310.method_1551().method_1507(null);
    }
}
