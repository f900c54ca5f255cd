// Stand-in for Minecraft 1.21.1 (text.TextColor).
package net.minecraft;

public record class_5251(int rgb) { // text.TextColor
    public static class_5251 method_27717(int rgb) { return new class_5251(rgb & 0xFFFFFF); }
}
