// Stand-in for Minecraft 1.21.1 (client.gui.Element): input handlers, none handled by default.
package net.minecraft;

public interface class_364 { // client.gui.Element
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; }
    default boolean method_25406(double mouseX, double mouseY, int button) { return false; }
    default boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) { return false; }
    default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }
    default boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean method_25400(char chr, int modifiers) { return false; }
    default boolean method_25405(double mouseX, double mouseY) { return false; }
    void method_25365(boolean focused);
    boolean method_25370();
}
