// Stand-in for Minecraft 1.21.1 (sound.SoundEvents).
package net.minecraft;

public class class_3417 { // sound.SoundEvents
    public static final class_6880.class_6883<class_3414> field_15015 =
            new class_6880.class_6883<>(new class_3414(class_2960.method_60655("minecraft", "ui.button.click")));
}
