// Stand-in for Minecraft 1.21.1 (util.Util).
package net.minecraft;

import java.net.URI;

public class class_156 { // util.Util
    private static final class_158 OS = new class_158();

    public static long method_658() { return System.nanoTime() / 1_000_000L; }
    public static class_158 method_668() { return OS; }

    public static class class_158 { // Util.OperatingSystem: there is no desktop here; the runner is told instead
        public void method_673(URI uri) { net.minecraft.client.main.Main.emit("open-uri " + uri); }
    }
}
