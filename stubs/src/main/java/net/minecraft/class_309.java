// Stand-in for Minecraft 1.21.1 (client.Keyboard): the clipboard is kept in memory.
package net.minecraft;

public class class_309 { // client.Keyboard
    private String clipboard = "";

    public String method_1460() { return clipboard; }
    public void method_1455(String text) { clipboard = text; }
}
