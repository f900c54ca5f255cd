// Stand-in for Minecraft 1.21.1 (text.Text).
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 { // text.Text
    class_7417 method_10851();
    List<class_2561> method_10855();
    class_2583 method_10866();

    default class_5250 method_27661() {
        class_5250 copy = new class_5250(method_10851());
        copy.method_10862(method_10866());
        for (class_2561 s : method_10855()) copy.method_10852(s);
        return copy;
    }

    default class_5481 method_30937() {
        // The text is flattened to one string in the root style, so each sibling's own style is
        // lost; Minecraft keeps each part's style.
        return class_5481.of(getString(), method_10866());
    }

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(method_10851().asString());
        for (class_2561 s : method_10855()) sb.append(s.getString());
        return sb.toString();
    }

    static class_5250 method_43470(String text) { return new class_5250(new class_8828(text)); }
    static class_5250 method_43471(String key) { return new class_5250(new class_2588(key, new Object[0])); }
    static class_5250 method_43473() { return method_43470(""); }
}
