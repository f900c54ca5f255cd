// Stand-in for Minecraft 1.21.1 (client.option.SimpleOption).
package net.minecraft;

import java.util.function.Consumer;

public final class class_7172<T> { // client.option.SimpleOption
    private final String key;
    private T value;
    private final Consumer<T> changeCallback;

    public class_7172(String key, T value, Consumer<T> changeCallback) {
        this.key = key;
        this.value = value;
        this.changeCallback = changeCallback;
    }

    public T method_41753() { return value; }

    /**
     * Takes any value as given, unlike Minecraft, which validates it first.
     */
    public void method_41748(T value) {
        if (value.equals(this.value)) return;
        this.value = value;
        changeCallback.accept(value);
    }

    @Override public String toString() { return key + ":" + value; }
}
