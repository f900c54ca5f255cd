// Stand-in for Minecraft 1.21.1 (entity.player.PlayerEntity).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.main.Main;

public class class_1657 extends class_1309 { // entity.player.PlayerEntity
    public static final class_2940<Byte> field_7518 = new class_2940<>(17);
    private final GameProfile gameProfile;
    private final class_1661 inventory = new class_1661(this);
    public final class_1723 field_7498;
    public class_1703 field_7512;

    public class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.gameProfile = profile;
        method_5826(profile.getId());
        this.field_7498 = new class_1723(inventory);
        this.field_7512 = field_7498;
        // Starts with all seven model parts shown, while Minecraft's default is 0, all hidden,
        // until the client settings arrive.
        method_5841().method_12778(field_7518, (byte) 0x7F);
    }

    public GameProfile method_7334() { return gameProfile; }
    public class_1661 method_31548() { return inventory; }
    @Override public class_1799 method_6047() { return inventory.method_7391(); }
    @Override public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? inventory.method_7391() : inventory.offHand.get(0); }
    public void method_7346() { field_7512 = field_7498; }

    public boolean method_7348(class_1664 part) {
        Byte mask = method_5841().method_12789(field_7518);
        return mask != null && (mask & part.mask()) == part.mask();
    }

    public void method_7353(class_2561 message, boolean overlay) { Main.emit((overlay ? "actionbar " : "chat ") + message.getString()); }
}
