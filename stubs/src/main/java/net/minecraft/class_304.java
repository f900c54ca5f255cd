// Stand-in for Minecraft 1.21.1 (client.option.KeyBinding): a bound key that counts its presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 implements Comparable<class_304> { // client.option.KeyBinding
    private static final Map<String, class_304> KEYS_BY_ID = new HashMap<>();
    private static final Map<class_3675.class_306, List<class_304>> KEY_TO_BINDINGS = new HashMap<>();

    private final String translationKey;
    private final class_3675.class_306 defaultKey;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.defaultKey = code == -1 ? class_3675.field_16237 : type.method_1447(code);
        this.boundKey = defaultKey;
        KEYS_BY_ID.put(translationKey, this);
        // Every binding on a key is kept and counted; Minecraft's map holds one binding per key,
        // so only the last one registered fires.
        KEY_TO_BINDINGS.computeIfAbsent(boundKey, k -> new ArrayList<>()).add(this);
    }

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    /** What the game does with a key event: each binding on that key counts a press. */
    public static void onKeyPressed(class_3675.class_306 key) {
        for (class_304 b : KEY_TO_BINDINGS.getOrDefault(key, List.of())) b.timesPressed++;
    }

    public static void setKeyPressed(class_3675.class_306 key, boolean pressed) {
        for (class_304 b : KEY_TO_BINDINGS.getOrDefault(key, List.of())) b.pressed = pressed;
    }

    public static void method_1426() {
        KEY_TO_BINDINGS.clear();
        for (class_304 b : KEYS_BY_ID.values()) KEY_TO_BINDINGS.computeIfAbsent(b.boundKey, k -> new ArrayList<>()).add(b);
    }

    /** The binding with this translation key, as the Controls screen lists it. */
    public static class_304 byId(String translationKey) {
        class_304 b = KEYS_BY_ID.get(translationKey);
        if (b == null) throw new IllegalArgumentException("no key binding " + translationKey);
        return b;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) { this.pressed = pressed; }
    public String method_1431() { return translationKey; }
    public class_3675.class_306 method_1429() { return defaultKey; }
    public class_3675.class_306 boundKey() { return boundKey; }
    public void method_1422(class_3675.class_306 key) { this.boundKey = key; }
    public String method_1428() { return boundKey.method_1441(); }
    public class_2561 method_16007() { return boundKey.method_27445(); }
    public boolean method_1415() { return boundKey.equals(class_3675.field_16237); }

    public boolean method_1417(int keyCode, int scanCode) {
        // The scanCode is ignored; when keyCode is -1, Minecraft matches scancode-bound keys by
        // it.
        return keyCode != -1 && boundKey.method_1442() == class_3675.class_307.field_1668 && boundKey.method_1444() == keyCode;
    }

    public boolean method_1433(int button) {
        return boundKey.method_1442() == class_3675.class_307.field_1672 && boundKey.method_1444() == button;
    }

    @Override public int compareTo(class_304 o) { return translationKey.compareTo(o.translationKey); }
}
