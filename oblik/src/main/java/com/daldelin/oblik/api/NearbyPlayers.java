package com.daldelin.oblik.api;

import com.daldelin.oblik.sense.SenseHud;

import java.util.List;
import java.util.UUID;

/**
 * Игроки поблизости из датчика чувств.
 */
public final class NearbyPlayers {
    private NearbyPlayers() {}

    /**
     * Один замеченный игрок: ник ({@code nick}), имя ({@code name}) и расстояние.
     */
    public record Player(UUID uuid, String nick, String name, double distance) {}

    /**
     * Игроки, которых сейчас видит датчик чувств.
     */
    public static List<Player> list() {
        // The list comes as SenseHud.nearby() returns it; it is neither copied nor filtered here.
        return SenseHud.nearby();
    }
}
