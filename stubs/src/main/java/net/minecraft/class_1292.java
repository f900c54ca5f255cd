// Stand-in for Minecraft 1.21.1 (entity.effect.StatusEffectUtil).
package net.minecraft;

public class class_1292 { // entity.effect.StatusEffectUtil
    public static class_2561 method_5577(class_1293 effect, float multiplier, float tickRate) {
        if (effect.method_5584() == -1) return class_2561.method_43471("effect.duration.infinite");
        int seconds = (int) (effect.method_5584() * multiplier / tickRate);
        return class_2561.method_43470(String.format("%d:%02d", seconds / 60, seconds % 60));
    }
}
