// Stand-in for Minecraft 1.21.1 (client.gui.DrawContext): draws nothing, but reports each text, fill and item to the runner.
package net.minecraft;

import net.minecraft.client.main.Main;

import java.util.List;

public class class_332 { // client.gui.DrawContext
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final class_4597.class_4598 vertexConsumers;

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.vertexConsumers = vertexConsumers;
    }

    public class_4587 method_51448() { return matrices; }
    public int method_51421() { return client.method_22683().method_4486(); }
    public int method_51443() { return client.method_22683().method_4502(); }

    /**
     * Texture, gradient, sprite, scissor and shader-colour calls do nothing here, where Minecraft
     * renders or sets them.
     */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int texW, int texH) { }
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionW, int regionH, int texW, int texH) { }
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Main.drawFill(matrices.method_23760().method_23761(), x1, y1, x2, y2, color);
    }
    public void method_51739(class_1921 layer, int x1, int y1, int x2, int y2, int color) { }
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) { }
    public void method_25298(int x, int y, int z, int width, int height, class_1058 sprite) { }
    public void method_44379(int x1, int y1, int x2, int y2) { }
    public void method_44380() { }
    public void method_51422(float r, float g, float b, float a) { }
    public void method_51452() { vertexConsumers.method_22993(); }

    public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        // Colour and shadow are ignored; only the text and its position reach the runner.
        Main.drawText(matrices.method_23760().method_23761(), x, y, text);
        return x + tr.method_1727(text);
    }
    public int method_51439(class_327 tr, class_2561 text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : method_51433(tr, text.getString(), x, y, color, shadow);
    }
    public int method_51430(class_327 tr, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(tr, text.string(), x, y, color, shadow);
    }
    public int method_25303(class_327 tr, String text, int x, int y, int color) { return method_51433(tr, text, x, y, color, true); }
    public int method_27535(class_327 tr, class_2561 text, int x, int y, int color) { return method_51439(tr, text, x, y, color, true); }
    public void method_25300(class_327 tr, String text, int centerX, int y, int color) {
        method_51433(tr, text, centerX - tr.method_1727(text) / 2, y, color, true);
    }
    public void method_27534(class_327 tr, class_2561 text, int centerX, int y, int color) {
        method_25300(tr, text.getString(), centerX, y, color);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        if (!stack.method_7960()) Main.drawItem(matrices.method_23760().method_23761(), x, y, stack);
    }
    /**
     * No stack count or durability bar is drawn, unlike Minecraft.
     */
    public void method_51431(class_327 tr, class_1799 stack, int x, int y) { }

    public void method_51438(class_327 tr, class_2561 text, int x, int y) { method_51434(tr, List.of(text), x, y); }
    /**
     * Lines start 12 right of and 12 above the cursor, 10 apart, with no background or screen-edge
     * shifting as in Minecraft.
     */
    public void method_51434(class_327 tr, List<class_2561> lines, int x, int y) {
        int ty = y - 12;
        for (class_2561 line : lines) {
            method_51439(tr, line, x + 12, ty, 0xFFFFFF, true);
            ty += 10;
        }
    }
    public void method_51447(class_327 tr, List<? extends class_5481> lines, int x, int y) {
        int ty = y - 12;
        for (class_5481 line : lines) {
            method_51430(tr, line, x + 12, ty, 0xFFFFFF, true);
            ty += 10;
        }
    }
    public void method_51446(class_327 tr, class_1799 stack, int x, int y) {
        method_51434(tr, class_437.method_25408(client, stack), x, y);
    }
}
