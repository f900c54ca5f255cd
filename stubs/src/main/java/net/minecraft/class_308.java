// Stand-in for Minecraft 1.21.1 (client.render.DiffuseLighting): no lights to set.
package net.minecraft;

public class class_308 { // client.render.DiffuseLighting
    public static void method_24210() { }
    public static void method_24211() { }
    public static void method_34742() { }
}
