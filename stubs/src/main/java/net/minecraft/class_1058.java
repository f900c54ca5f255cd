// Stand-in for Minecraft 1.21.1 (client.texture.Sprite).
package net.minecraft;

public class class_1058 { // client.texture.Sprite
    private final class_2960 id;

    public class_1058(class_2960 id) { this.id = id; }

    public class_2960 getId() { return id; }
}
