// Stand-in for Minecraft 1.21.1 (client.sound.PositionedSoundInstance).
package net.minecraft;

public record class_1109(class_3414 sound, float pitch) implements class_1113 { // client.sound.PositionedSoundInstance
    /**
     * Keeps only sound and pitch; the game's version also fixes a volume, which is dropped here.
     */
    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) { return new class_1109(sound.comp_349(), pitch); }
}
