// Stand-in for blaze3d (GlStateManager).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Does nothing in this stub, whereas blaze3d sets the GL texture parameter.
     */
    public static void _texParameter(int target, int name, int param) { }
}
