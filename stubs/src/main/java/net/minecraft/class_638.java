// Stand-in for Minecraft 1.21.1 (client.world.ClientWorld): the players and other entities the runner put there.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 { // client.world.ClientWorld
    private final List<class_742> players = new ArrayList<>();
    private final List<class_1297> entities = new ArrayList<>();

    public class_638() { super(true); }

    @Override public List<class_742> method_18456() { return players; }
    public Iterable<class_1297> method_18112() { return entities; }

    public void addEntity(class_1297 entity) {
        entities.add(entity);
        if (entity instanceof class_742 p) players.add(p);
    }

    /**
     * Takes the entity itself, unlike Minecraft's id and removal reason.
     */
    public void removeEntity(class_1297 entity) {
        entities.remove(entity);
        players.remove(entity);
        entity.remove();
    }

    public void tickTime() { time++; }
}
