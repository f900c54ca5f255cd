// Stand-in for Minecraft 1.21.1 (client.font.FontStorage).
package net.minecraft;

public class class_377 { // client.font.FontStorage
    private final class_382 rectangleRenderer = new class_382();

    public class_382 method_22943() { return rectangleRenderer; }
}
