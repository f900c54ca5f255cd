// Stand-in for EquipmentLib (AccessoryTransformStore): stored transforms by key, with local overrides on top.
package com.zeydie.equipmentlib.client.debug;

import com.zeydie.equipmentlib.api.EquipmentLibAPI.DisplayItem.Transform;

import java.util.HashMap;
import java.util.Map;

public final class AccessoryTransformStore {
    private static final Map<String, Transform> STORED = new HashMap<>();
    private static final Map<String, Transform> LOCAL = new HashMap<>();

    public static Transform editable(String key) {
        Transform local = LOCAL.get(key);
        return local != null ? local : STORED.getOrDefault(key, Transform.IDENTITY);
    }

    public static Transform local(String key) { return LOCAL.get(key); }
    public static void setLocal(String key, Transform t) { LOCAL.put(key, t); }
    public static void clearLocal(String key) { LOCAL.remove(key); }
    public static void store(String key, Transform t) { STORED.put(key, t); }
}
