// Stand-in for Minecraft 1.21.1 (client.gui.widget.PressableWidget).
package net.minecraft;

public abstract class class_4264 extends class_339 { // client.gui.widget.PressableWidget
    public class_4264(int x, int y, int width, int height, class_2561 message) { super(x, y, width, height, message); }

    public abstract void method_25306();

    @Override public void method_25348(double mouseX, double mouseY) { method_25306(); }

    /**
     * Only the centred label is drawn, without the button texture Minecraft draws.
     */
    @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 tr = class_310.method_1551().field_1772;
        context.method_27534(tr, method_25369(), method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2,
                field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }
}
