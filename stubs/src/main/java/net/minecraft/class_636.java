// Stand-in for Minecraft 1.21.1 (client.network.ClientPlayerInteractionManager): slot clicks and entity use go to the runner;
// a plain PICKUP click swaps the cursor and the slot the way the server would answer.
package net.minecraft;

import net.minecraft.client.main.Main;

public class class_636 { // client.network.ClientPlayerInteractionManager
    public void method_2906(int syncId, int slotId, int button, class_1713 action, class_1657 player) {
        Main.emit("click-slot " + syncId + " " + slotId + " " + button + " " + action);
        class_1703 handler = player.field_7512;
        // Only a plain pickup swaps cursor and slot; Minecraft runs the handler's full click logic
        // for every action.
        if (action == class_1713.field_7790 && syncId == handler.field_7763 && slotId >= 0 && slotId < handler.field_7761.size()) {
            class_1735 slot = handler.method_7611(slotId);
            class_1799 cursor = handler.method_34255();
            handler.method_34254(slot.method_7677());
            slot.method_7673(cursor);
        }
    }

    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        Main.emit("interact-entity " + entity.method_5667() + " " + hand);
        return class_1269.field_5811;
    }

    public boolean method_2914() { return false; }
}
