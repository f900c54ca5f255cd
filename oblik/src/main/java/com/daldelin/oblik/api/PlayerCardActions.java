package com.daldelin.oblik.api;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_742;

/**
 * Действия, которые можно совершить с игроком из его карточки. Список
 * складывается из всех зарегистрированных источников.
 */
public final class PlayerCardActions {
    /**
     * Источник действий карточки. Регистрируется через {@code fabric.mod.json}
     * под точкой входа {@code votiveoblik:player_card}.
     */
    public interface Provider {
        List<Action> actions(class_742 target);
    }

    /**
     * Одно действие.
     *
     * @param icon    значок кнопки
     * @param label   подпись кнопки
     * @param hint    подсказка к кнопке
     * @param hintColor цвет подсказки
     * @param off     кнопка недоступна
     * @param run     что делает действие
     */
    public record Action(class_2960 icon, String label, String hint, int hintColor,
                         boolean off, Runnable run) {}

    private static List<Provider> providers;

    private PlayerCardActions() {}

    /**
     * Действия над игроком от всех источников. Источники находятся один раз,
     * при первом вызове. Если ни одного нет, список пуст.
     */
    public static List<Action> collect(class_742 target) {
        // Lookup runs once; after that even an empty result is cached, so providers registered
        // later are never seen.
        if (providers == null) {
            List<Provider> found = new ArrayList<>();
            // If the entrypoint lookup fails, the cache stays empty for the rest of the session.
            try {
                found.addAll(FabricLoader.getInstance()
                    .getEntrypoints("votiveoblik:player_card", Provider.class));
            } catch (RuntimeException ignored) {
            }
            providers = found;
        }
        // Without providers an immutable empty list is returned; otherwise the list is new and
        // mutable.
        if (providers.isEmpty()) return List.of();
        List<Action> out = new ArrayList<>();
        for (Provider p : providers) {
            try {
                List<Action> a = p.actions(target);
                // A null result from a provider is skipped, and results are kept in provider
                // order.
                if (a != null) out.addAll(a);
            } catch (RuntimeException | LinkageError ignored) {
                // чужой источник не должен сломать окно, даже если он уронит вычисление
            }
        }
        return out;
    }
}
