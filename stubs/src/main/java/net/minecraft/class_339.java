// Stand-in for Minecraft 1.21.1 (client.gui.widget.ClickableWidget).
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 { // client.gui.widget.ClickableWidget
    private int x;
    private int y;
    public int field_22758;
    public int field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected boolean hovered;
    private boolean focused;
    private class_2561 message;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    @Override public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);
    protected abstract void method_47399(class_6382 builder);
    protected void method_37021(class_6382 builder) { }

    public void method_25348(double mouseX, double mouseY) { }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound plays here, where Minecraft plays one before the click handler.
        if (!field_22763 || !field_22764 || button != 0 || !method_25405(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    public boolean method_49606() { return hovered; }
    public void method_25355(class_2561 message) { this.message = message; }
    public class_2561 method_25369() { return message; }
    @Override public void method_25365(boolean focused) { this.focused = focused; }
    @Override public boolean method_25370() { return focused; }
    @Override public void method_46421(int x) { this.x = x; }
    @Override public void method_46419(int y) { this.y = y; }
    @Override public int method_46426() { return x; }
    @Override public int method_46427() { return y; }
}
