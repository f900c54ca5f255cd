// Stand-in for Minecraft 1.21.1 (network.packet.c2s.play.PlayerInteractEntityC2SPacket).
package net.minecraft;

public record class_2824(int entityUuidHash, boolean sneaking, String kind, class_1268 hand) implements class_2596 { // network.packet.c2s.play.PlayerInteractEntityC2SPacket
    public static class_2824 method_34207(class_1297 entity, boolean sneaking, class_1268 hand) {
        // A hash is stored in place of the entity id that Minecraft's packet sends.
        return new class_2824(entity.method_5667().hashCode(), sneaking, "interact", hand);
    }

    public static class_2824 method_34208(class_1297 entity, boolean sneaking, class_1268 hand, class_243 pos) {
        return new class_2824(entity.method_5667().hashCode(), sneaking, "interact_at " + pos, hand);
    }
}
