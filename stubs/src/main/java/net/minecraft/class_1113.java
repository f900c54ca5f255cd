// Stand-in for Minecraft 1.21.1 (client.sound.SoundInstance).
package net.minecraft;

public interface class_1113 { // client.sound.SoundInstance
}
