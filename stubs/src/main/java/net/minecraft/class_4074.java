// Stand-in for Minecraft 1.21.1 (client.texture.StatusEffectSpriteManager).
package net.minecraft;

public class class_4074 { // client.texture.StatusEffectSpriteManager
    /**
     * Builds the id from the effect's translation key; the game uses the effect's registry id.
     */
    public class_1058 method_18663(class_6880<class_1291> effect) { return new class_1058(class_2960.method_60655("minecraft", "mob_effect/" + effect.comp_349().method_5567())); }
}
