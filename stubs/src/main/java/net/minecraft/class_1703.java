// Stand-in for Minecraft 1.21.1 (screen.ScreenHandler): slots and the cursor stack.
package net.minecraft;

public abstract class class_1703 { // screen.ScreenHandler
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    public final int field_7763;
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(int syncId) { this.field_7763 = syncId; }

    protected class_1735 method_7621(class_1735 slot) {
        // The game also starts tracking the slot's stack for syncing; this does not.
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) { return field_7761.get(index); }
    public class_1799 method_34255() { return cursorStack; }
    public void method_34254(class_1799 stack) { cursorStack = stack; }
}
