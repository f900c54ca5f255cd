// Stand-in for Minecraft 1.21.1 (text.CharacterVisitor).
package net.minecraft;

@FunctionalInterface
public interface class_5224 { // text.CharacterVisitor
    boolean accept(int index, class_2583 style, int codePoint);
}
