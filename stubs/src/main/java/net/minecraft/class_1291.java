// Stand-in for Minecraft 1.21.1 (entity.effect.StatusEffect).
package net.minecraft;

public class class_1291 { // entity.effect.StatusEffect
    private final String translationKey;
    private final class_4081 category;

    public class_1291(String translationKey, class_4081 category) {
        this.translationKey = translationKey;
        this.category = category;
    }

    public String method_5567() { return translationKey; }
    public class_4081 method_18792() { return category; }
}
