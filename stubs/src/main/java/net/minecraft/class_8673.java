// Stand-in for Minecraft 1.21.1 (client.network.ClientCommonNetworkHandler): packets go to the runner.
package net.minecraft;

import net.minecraft.client.main.Main;

public abstract class class_8673 { // client.network.ClientCommonNetworkHandler
    /**
     * Nothing reaches a network here, unlike Minecraft.
     */
    public void method_52787(class_2596 packet) { Main.emit("packet " + packet); }
}
