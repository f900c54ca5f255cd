package com.daldelin.oblik.render;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Runtime bridge to the optional Custom Player Models mod.
 *
 * Reports whether a player currently renders a visible custom model, using
 * the mod's client loader through reflection:
 *
 *   MinecraftClientAccess.get()       -> MinecraftClientAccess
 *   .getDefinitionLoader()            -> ModelDefinitionLoader
 *   .getPlayers()                     -> Iterable of Player
 *   Player.getUUID() / getModelDefinition()
 *   ModelDefinition.doRender()        -> visibility of the model
 *
 * Results are cached per tick. If the mod is absent this reports no custom
 * model; if it is installed but cannot be queried, a custom model is assumed.
 */
final class BandageSkinCompat {
    private static final Map<UUID, Boolean> cache = new HashMap<>();
    private static long lastTick = Long.MIN_VALUE;
    private static boolean resolved;
    private static boolean installed;
    private static Method access;
    private static Method loader;
    private static Method players;
    private static Method uuid;
    private static Method definition;
    private static Method renders;

    private BandageSkinCompat() {
    }

    /**
     * The cache is valid for a single tick value. A change in tick clears it, so every player is
     * checked at most once per tick.
     */
    static boolean hasCustomModel(UUID player, long tick) {
        if (tick != lastTick) {
            cache.clear();
            lastTick = tick;
        }
        return cache.computeIfAbsent(player, BandageSkinCompat::check);
    }

    /**
     * Errors after resolution return whether the mod is installed. So a present but failing mod
     * counts as a custom model, and an absent mod does not.
     */
    private static boolean check(UUID target) {
        try {
            if (!resolved) {
                resolve();
            }
            if (!installed) {
                return false;
            }
            if (access == null) {
                /* Installed, but its API could not be resolved;
                   assume a custom model. */
                return true;
            }
            Object client = access.invoke(null);
            if (client == null) {
                return true;
            }
            Object definitions = loader.invoke(client);
            if (definitions == null) {
                return true;
            }
            Object entries = players.invoke(definitions);
            if (!(entries instanceof Iterable<?> list)) {
                return true;
            }
            // A player missing from the loader's list has no custom model. For a listed player,
            // only an explicit TRUE from doRender counts.
            for (Object entry : list) {
                if (!target.equals(uuid.invoke(entry))) {
                    continue;
                }
                Object model = definition.invoke(entry);
                return model != null && Boolean.TRUE.equals(renders.invoke(model));
            }
            return false;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            return installed;
        }
    }

    private static void resolve() throws ReflectiveOperationException {
        // The flag is set first, so a failed resolve is never retried. installed stays true while
        // access stays null.
        resolved = true;
        Class<?> client;
        try {
            client = Class.forName("com.tom.cpm.shared.MinecraftClientAccess");
        } catch (ClassNotFoundException absent) {
            return;
        }
        // From this point on, the mod is known to be present even if a later lookup throws.
        installed = true;
        Method getAccess = client.getMethod("get");
        Method getLoader = client.getMethod("getDefinitionLoader");
        Class<?> loaderClass = Class.forName("com.tom.cpm.shared.definition.ModelDefinitionLoader");
        Method getPlayers = loaderClass.getMethod("getPlayers");
        Class<?> playerClass = Class.forName("com.tom.cpm.shared.config.Player");
        Method getUUID = playerClass.getMethod("getUUID");
        Method getDefinition = playerClass.getMethod("getModelDefinition");
        Method doRender = Class.forName("com.tom.cpm.shared.definition.ModelDefinition")
                .getMethod("doRender");
        // access is assigned last: check() treats a null access as unresolved,
        // so the other handles are always set once it is non-null.
        loader = getLoader;
        players = getPlayers;
        uuid = getUUID;
        definition = getDefinition;
        renders = doRender;
        access = getAccess;
    }
}
