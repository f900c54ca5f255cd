// Stand-in for Minecraft 1.21.1 (text.MutableText): content, style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 { // text.MutableText
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    public class_5250(class_7417 content) { this.content = content; }

    @Override public class_7417 method_10851() { return content; }
    @Override public List<class_2561> method_10855() { return siblings; }
    @Override public class_2583 method_10866() { return style; }

    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }
    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }
    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) { return method_10862(styleUpdater.apply(style)); }
    public class_5250 method_54663(int rgb) { return method_10862(style.method_36139(rgb)); }

    /**
     * Gives the plain string, unlike Minecraft, whose toString shows content, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
