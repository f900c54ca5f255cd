// Stand-in for EquipmentLib (AccessoryPoseSync): sends a key's local override to the server, which keeps it.
package com.zeydie.equipmentlib.client.debug;

import com.zeydie.equipmentlib.api.EquipmentLibAPI.DisplayItem.Transform;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import java.util.function.Consumer;

public final class AccessoryPoseSync {
    /** A sender while the client is connected, else null. */
    public static Consumer<String> sender() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1562() == null) return null;
        return key -> {
            Transform t = AccessoryTransformStore.local(key);
            if (t == null) return;
            Main.emit("C2S equipmentlib:pose " + key + " " + t);
            AccessoryTransformStore.store(key, t);
        };
    }
}
