// Stand-in for Fabric API (PayloadTypeRegistry): payload id -> codec, one table per direction.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.HashMap;
import java.util.Map;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry();
    private final Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs = new HashMap<>();

    public static PayloadTypeRegistry playC2S() { return C2S; }
    public static PayloadTypeRegistry playS2C() { return S2C; }

    /**
     * Returns nothing, whereas Fabric API returns the registered payload type; a repeated id
     * throws in both.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        if (codecs.containsKey(id.comp_2242())) throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered!");
        codecs.put(id.comp_2242(), codec);
    }

    @SuppressWarnings("unchecked")
    public <T extends class_8710> class_9139<? super class_9129, T> get(class_2960 id) {
        return (class_9139<? super class_9129, T>) codecs.get(id);
    }

    public boolean contains(class_2960 id) { return codecs.containsKey(id); }
    public java.util.Set<class_2960> ids() { return codecs.keySet(); }
}
