// Stand-in for Minecraft 1.21.1 (client.model.ModelData).
package net.minecraft;

public class class_5609 { // client.model.ModelData
    private final class_5610 root = new class_5610();

    public class_5610 method_32111() { return root; }
}
