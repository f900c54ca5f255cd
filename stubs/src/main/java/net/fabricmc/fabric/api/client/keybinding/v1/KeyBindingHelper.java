// Stand-in for Fabric API (KeyBindingHelper).
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    /**
     * Returns the binding without adding it to the game's controls, unlike Fabric API, which
     * registers it there.
     */
    public static class_304 registerKeyBinding(class_304 keyBinding) { return keyBinding; }
    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) { return keyBinding.boundKey(); }
}
