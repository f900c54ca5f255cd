// Stand-in for Fabric API (ResourceManagerHelper): listeners run on each resource reload.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    public static ResourceManagerHelper get(class_3264 type) { return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper()); }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) { listeners.add(listener); }

    public void reload(class_3300 manager) {
        // Runs only class_4013 listeners, in registration order, whereas Fabric API also orders
        // listeners by their declared dependencies.
        for (IdentifiableResourceReloadListener l : listeners) if (l instanceof class_4013 s) s.method_14491(manager);
    }
}
