// Stand-in for Minecraft 1.21.1 (text.TextContent): the text of one node.
package net.minecraft;

public interface class_7417 { // text.TextContent
    String asString();
}
