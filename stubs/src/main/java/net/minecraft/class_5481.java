// Stand-in for Minecraft 1.21.1 (text.OrderedText): a line ready to draw, visited glyph by glyph.
package net.minecraft;

@FunctionalInterface
public interface class_5481 { // text.OrderedText
    boolean accept(class_5224 visitor);

    /**
     * A lone surrogate reaches the visitor as it stands, unlike Minecraft, which passes the
     * replacement character.
     */
    static class_5481 of(String string, class_2583 style) {
        return visitor -> {
            for (int i = 0; i < string.length(); ) {
                int cp = string.codePointAt(i);
                if (!visitor.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** The plain string of the line. */
    default String string() {
        StringBuilder sb = new StringBuilder();
        accept((i, s, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }
}
