// Stand-in for Minecraft 1.21.1 (text.TranslatableTextContent): a key with arguments, shown through the Language.
package net.minecraft;

public class class_2588 implements class_7417 { // text.TranslatableTextContent
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }
    public Object[] method_11023() { return args; }

    /**
     * The arguments are never substituted; Minecraft fills the %s placeholders from them.
     */
    @Override public String asString() { return class_2477.method_10517().get(key); }
}
