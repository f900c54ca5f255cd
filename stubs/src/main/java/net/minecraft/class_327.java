// Stand-in for Minecraft 1.21.1 (client.font.TextRenderer): every character is a fixed 6 pixels wide; § codes take no room.
package net.minecraft;

import net.minecraft.client.main.Main;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.List;

public class class_327 { // client.font.TextRenderer
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;
    private final class_377 fontStorage = new class_377();

    /**
     * Every visible character counts 6 pixels, where Minecraft adds up each glyph's own width.
     */
    public int method_1727(String text) { return text == null ? 0 : class_124.method_539(text).length() * CHAR_WIDTH; }
    public int method_27525(class_5348 text) { return method_1727(text.getString()); }
    public int method_30880(class_5481 text) { return method_1727(text.string()); }

    public String method_27523(String text, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (method_1727(sb.toString() + text.charAt(i)) > width) break;
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /** wrapLines: breaks at spaces (or inside a word too long for a line) and at newlines. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (method_1727(candidate) <= width || line.length() == 0 && method_1727(word) <= width) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) lines.add(class_5481.of(line.toString(), class_2583.field_24360));
                line.setLength(0);
                while (method_1727(word) > width && width >= CHAR_WIDTH) {
                    String head = method_27523(word, width);
                    lines.add(class_5481.of(head, class_2583.field_24360));
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            lines.add(class_5481.of(line.toString(), class_2583.field_24360));
        }
        return lines;
    }

    /**
     * The id is ignored and one shared storage comes back, where Minecraft picks storage per font.
     */
    public class_377 method_27526(class_2960 id) { return fontStorage; }

    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        // Colour, shadow, layer, background and light are ignored here.
        Main.drawText(matrix, x, y, text.getString());
        return (int) x + method_27525(text);
    }

    public enum class_6415 { // TextRenderer.TextLayerType
        field_33993, field_33994, field_33995
    }
}
