// Stand-in for Minecraft 1.21.1 (client.network.ClientPlayNetworkHandler): the player list and chat commands.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.main.Main;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 extends class_8673 { // client.network.ClientPlayNetworkHandler
    final GameProfile profile;
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();

    public class_634(GameProfile profile) {
        this.profile = profile;
        addPlayer(profile);
    }

    public void addPlayer(GameProfile profile) { playerList.put(profile.getId(), new class_640(profile)); }
    public void removePlayer(UUID uuid) { playerList.remove(uuid); }
    public class_640 method_2871(UUID uuid) { return playerList.get(uuid); }
    /**
     * Passed to Main.emit rather than sent as a packet, as Minecraft does.
     */
    public void method_45730(String command) { Main.emit("command " + command); }
}
