// Stand-in for Minecraft 1.21.1 (client.texture.TextureManager): dynamic textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 { // client.texture.TextureManager
    private final Map<class_2960, class_1044> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int n = dynamicIds.merge(prefix, 1, Integer::sum);
        class_2960 id = class_2960.method_60655("minecraft", "dynamic/" + prefix + "_" + n);
        textures.put(id, texture);
        return id;
    }

    /**
     * An unknown id gives null here, while Minecraft loads and registers a texture for it.
     */
    public class_1044 method_4619(class_2960 id) { return textures.get(id); }

    public void method_4615(class_2960 id) {
        class_1044 t = textures.remove(id);
        if (t != null) t.close();
    }
}
