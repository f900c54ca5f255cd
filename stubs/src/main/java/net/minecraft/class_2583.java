// Stand-in for Minecraft 1.21.1 (text.Style): colour and flags, immutable.
package net.minecraft;

/**
 * Only the colour and the five flags are kept; Minecraft's Style also carries click and hover
 * events, insertion text and font.
 */
public record class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined,
                         Boolean strikethrough, Boolean obfuscated) { // text.Style
    public static final class_2960 field_24359 = class_2960.method_60655("minecraft", "default");
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    public class_2583 method_27703(class_5251 c) { return new class_2583(c, bold, italic, underlined, strikethrough, obfuscated); }
    public class_2583 method_36139(int rgb) { return method_27703(class_5251.method_27717(rgb)); }
    public class_2583 method_10977(class_124 f) {
        if (f == null) return this;
        if (f.method_543()) return method_27703(class_5251.method_27717(f.color));
        return switch (f) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1073 -> method_30938(true);
            case field_1055 -> method_36140(true);
            case field_1051 -> method_36141(true);
            default -> field_24360;
        };
    }
    public class_2583 method_10982(Boolean b) { return new class_2583(color, b, italic, underlined, strikethrough, obfuscated); }
    public class_2583 method_10978(Boolean b) { return new class_2583(color, bold, b, underlined, strikethrough, obfuscated); }
    public class_2583 method_30938(Boolean b) { return new class_2583(color, bold, italic, b, strikethrough, obfuscated); }
    public class_2583 method_36140(Boolean b) { return new class_2583(color, bold, italic, underlined, b, obfuscated); }
    public class_2583 method_36141(Boolean b) { return new class_2583(color, bold, italic, underlined, strikethrough, b); }
}
