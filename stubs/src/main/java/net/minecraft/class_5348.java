// Stand-in for Minecraft 1.21.1 (text.StringVisitable).
package net.minecraft;

public interface class_5348 { // text.StringVisitable
    String getString();
}
