// Stand-in for Minecraft 1.21.1 (client.toast.ToastManager).
package net.minecraft;

public class class_374 { // client.toast.ToastManager
    public void method_2000() { }
}
