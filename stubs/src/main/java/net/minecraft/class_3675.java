// Stand-in for Minecraft 1.21.1 (client.util.InputUtil): keys by GLFW code and their names; "pressed" is what the runner holds down.
package net.minecraft;

import net.minecraft.client.main.Main;

import java.util.HashMap;
import java.util.Map;

public class class_3675 { // client.util.InputUtil
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1, "key.keyboard.unknown");

    static {
        // Only these keys get names; any other code is named by its number.
        for (char c = 'a'; c <= 'z'; c++) KEY_NAMES.put((int) Character.toUpperCase(c), String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) KEY_NAMES.put((int) c, String.valueOf(c));
        for (int i = 1; i <= 12; i++) KEY_NAMES.put(289 + i, "f" + i);
        String[][] named = {{"32", "space"}, {"256", "escape"}, {"257", "enter"}, {"258", "tab"}, {"259", "backspace"},
                {"260", "insert"}, {"261", "delete"}, {"262", "right"}, {"263", "left"}, {"264", "down"}, {"265", "up"},
                {"268", "home"}, {"269", "end"}, {"335", "keypad.enter"}, {"340", "left.shift"}, {"341", "left.control"},
                {"342", "left.alt"}, {"344", "right.shift"}, {"345", "right.control"}, {"346", "right.alt"}};
        for (String[] n : named) KEY_NAMES.put(Integer.parseInt(n[0]), n[1]);
    }

    /** The GLFW code of a key name such as "e", "escape" or "left.shift"; -1 when unknown. */
    public static int codeOf(String name) {
        for (Map.Entry<Integer, String> e : KEY_NAMES.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
        return -1;
    }

    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? field_16237 : new class_306(class_307.field_1668, keyCode, "key.keyboard." + KEY_NAMES.getOrDefault(keyCode, String.valueOf(keyCode)));
    }

    public static class_306 fromMouse(int button) {
        String[] names = {"left", "right", "middle"};
        return new class_306(class_307.field_1672, button, "key.mouse." + (button < 3 ? names[button] : String.valueOf(button + 1)));
    }

    /**
     * The window is ignored and the runner's held keys decide, where Minecraft asks GLFW.
     */
    public static boolean method_15987(long window, int keyCode) { return Main.isKeyDown(keyCode); }

    public static final class class_306 { // InputUtil.Key
        private final class_307 type;
        private final int code;
        private final String translationKey;

        class_306(class_307 type, int code, String translationKey) {
            this.type = type;
            this.code = code;
            this.translationKey = translationKey;
        }

        public class_307 method_1442() { return type; }
        public int method_1444() { return code; }
        public String method_1441() { return translationKey; }
        /**
         * "key.keyboard.left.shift" gives "SHIFT" here, where Minecraft shows the translated name.
         */
        public class_2561 method_27445() { return class_2561.method_43470(translationKey.substring(translationKey.lastIndexOf('.') + 1).toUpperCase()); }

        @Override public boolean equals(Object o) { return o instanceof class_306 k && k.type == type && k.code == code; }
        @Override public int hashCode() { return type.hashCode() * 31 + code; }
        @Override public String toString() { return translationKey; }
    }

    public enum class_307 { // InputUtil.Type
        field_1668, field_1671, field_1672;

        public class_306 method_1447(int code) { return this == field_1672 ? fromMouse(code) : method_15985(code, 0); }
    }
}
