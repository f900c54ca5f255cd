// Stand-in for Minecraft 1.21.1 (client.sound.SoundManager): no sound device; plays nothing.
package net.minecraft;

public class class_1144 { // client.sound.SoundManager
    public void method_4873(class_1113 sound) { }
}
