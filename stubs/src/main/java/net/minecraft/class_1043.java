// Stand-in for Minecraft 1.21.1 (client.texture.NativeImageBackedTexture).
package net.minecraft;

public class class_1043 extends class_1044 { // client.texture.NativeImageBackedTexture
    private final class_1011 image;

    /**
     * Only keeps the image, while Minecraft's constructor also uploads it into a GL texture.
     */
    public class_1043(class_1011 image) { this.image = image; }

    public class_1011 method_4525() { return image; }
}
