// Stand-in for Minecraft 1.21.1 (client.model.ModelPartData).
package net.minecraft;

public class class_5610 { // client.model.ModelPartData
    /**
     * Gives an empty part, unlike Minecraft, which builds the part tree.
     */
    public class_630 method_32112(int textureWidth, int textureHeight) { return new class_630(); }
}
