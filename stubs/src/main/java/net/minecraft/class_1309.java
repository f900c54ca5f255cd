// Stand-in for Minecraft 1.21.1 (entity.LivingEntity).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;

public class class_1309 extends class_1297 { // entity.LivingEntity
    public final class_8080 field_42108 = new class_8080();
    public float field_6220, field_6241, field_6259, field_6283;
    private class_1799 mainHand = class_1799.field_8037;
    private class_1799 offHand = class_1799.field_8037;
    private final Collection<class_1293> statusEffects = new ArrayList<>();

    public class_1309(class_1937 world) { super(world); }

    public class_1799 method_6047() { return mainHand; }
    public class_1799 method_6118(class_1304 slot) {
        // Armour and body slots always give an empty stack here, while Minecraft returns what is
        // worn there.
        return slot == class_1304.field_6173 ? method_6047() : slot == class_1304.field_6171 ? method_5998(class_1268.field_5810) : class_1799.field_8037;
    }
    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5808 ? mainHand : offHand; }
    public class_1268 method_6058() { return class_1268.field_5808; }
    public boolean method_6115() { return false; }
    public boolean method_6109() { return false; }
    public Collection<class_1293> method_6026() { return statusEffects; }
    public double method_45326(class_6880<class_1320> attribute) { return attribute.comp_349().fallback(); }
}
