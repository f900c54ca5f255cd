// Stand-in for Minecraft 1.21.1 (util.hit.BlockHitResult): here always a miss.
package net.minecraft;

public class class_3965 extends class_239 { // util.hit.BlockHitResult
    public class_3965(class_243 pos) { super(pos); }

    @Override public class_240 method_17783() { return class_240.field_1333; }
}
