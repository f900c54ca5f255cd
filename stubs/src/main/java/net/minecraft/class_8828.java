// Stand-in for Minecraft 1.21.1 (text.PlainTextContent): a literal string.
package net.minecraft;

public record class_8828(String string) implements class_7417 { // text.PlainTextContent
    @Override public String asString() { return string; }
}
