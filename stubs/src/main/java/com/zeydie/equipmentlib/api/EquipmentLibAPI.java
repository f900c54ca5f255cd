// Stand-in for EquipmentLib (EquipmentLibAPI): the accessory display transform.
package com.zeydie.equipmentlib.api;

public final class EquipmentLibAPI {
    public static final class DisplayItem {
        public record Transform(float tx, float ty, float tz, float rotX, float rotY, float rotZ, float scale) {
            public static final Transform IDENTITY = new Transform(0, 0, 0, 0, 0, 0, 1);
        }
    }
}
