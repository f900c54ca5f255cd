// Stand-in for Minecraft 1.21.1 (resource.ResourceManager): assets/<namespace>/<path> on the class path.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public interface class_3300 extends class_5912 { // resource.ResourceManager
    /**
     * Not in Minecraft, which reads assets from loaded packs.
     */
    class_3300 CLASS_PATH = id -> {
        URL url = class_3300.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        return url == null ? Optional.empty() : Optional.of(new class_3298(url));
    };
}
