/*
 * Runs a scripted, tick-driven QA pass over the pets window and related companion features,
 * enabled only when the autotest property is "petsqa". The static initializer builds one flat list
 * of steps, each holding a client action, a tick delay and the scene number current when it was
 * registered. Each call to tick holds the forward key according to walking, counts down waitTicks,
 * then runs the next step and loads that step's delay. Steps send commands, set the camera, drive
 * PetsScreen and PetActionMenu through their demo hooks, and take screenshots or toggle recording
 * flag files. Shared state is the step index, the countdown, the walking flag and the player name
 * in me.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.network.CompanionsNet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_490;
import net.minecraft.class_5498;

/**
 * QA-прогон окна питомцев по сценам (-Dvotiveoblik.autotest=petsqa).
 * Список сцен можно ограничить свойством votiveoblik.qa.scenes (через запятую);
 * шаги подготовки (сцена 0) выполняются всегда.
 */
public final class PetsQaTest {

    /**
     * Package-visible. tick checks it first, so with any other property value the whole run is
     * inert and only the step list is built.
     */
    static final boolean ON = "petsqa".equals(System.getProperty("votiveoblik.autotest"));
    private static final boolean QUIT = Boolean.getBoolean("votiveoblik.autotest.quit");

    /**
     * after is the number of idle ticks before the next step runs. With after 30, tick returns
     * early 30 times and the next step fires on the 31st call.
     */
    private record Step(int scene, Consumer<class_310> act, int after) {}
    /**
     * Empty means every scene runs. Scene 0, the preparation steps, is never filtered out.
     */
    private static final Set<Integer> ONLY = parseScenes(
        System.getProperty("votiveoblik.qa.scenes", ""));
    private static int scene;
    /**
     * Declared before the static block on purpose: static initializers run in textual order, and
     * the block adds to this list.
     */
    private static final java.util.List<Step> STEPS = new java.util.ArrayList<>();
    /**
     * The first 200 counted ticks give the world time to settle before any step. Ticks without a
     * player or world are not counted, because tick returns before decrementing.
     */
    private static int idx, waitTicks = 200;
    private static boolean walking;
    /**
     * Empty until tick fills it. The lambdas read this field when they run, not when they are
     * registered, so every command gets the current player name.
     */
    private static String me = "";

    static {
        // подготовка: день, ясно, выживание
        step(mc -> { cmd(mc, "vcomp clear " + me); cmd(mc, "gamerule sendCommandFeedback false"); cmd(mc, "gamerule doDaylightCycle false"); cmd(mc, "weather clear"); cmd(mc, "time set 6000"); cmd(mc, "gamemode survival"); cmd(mc, "effect give @s minecraft:resistance 900 4 true"); cmd(mc, "kill @e[type=minecraft:endermite]"); cmd(mc, "tp @s 140 -60 140 0 0"); }, 40);

        // четыре питомца
        step(mc -> { cmd(mc, "vcomp give " + me + " cat_siberian Мурка"); cmd(mc, "vcomp give " + me + " dog_dachshund Тень"); cmd(mc, "vcomp give " + me + " cat_sphynx Пепел"); cmd(mc, "vcomp give " + me + " dog_beagle Буря"); }, 30);
        // The campfire and carpet placed here are removed again at the end of the night part of
        // scene 8, at the same coordinates.
        step(mc -> { cmd(mc, "vcomp sethome " + me + " 0 Двор у мельницы"); cmd(mc, "vcomp mode " + me + " 0 home"); cmd(mc, "vcomp mode " + me + " 3 with"); cmd(mc, "setblock 143 -60 143 minecraft:campfire[lit=true]"); cmd(mc, "setblock 137 -60 142 minecraft:red_carpet"); cmd(mc, "tp @s 160 -60 160 0 0"); }, 100);

        // сцена 1 — окно
        scene(1);
        // Opens the inventory screen. The next step passes that open screen to requestOpen after a
        // 30-tick wait, and later scenes repeat the same two-step pattern.
        step(mc -> { view(mc, class_5498.field_26664, 10); mc.field_1690.field_1842 = false; rec(mc, "01_okno", true); mc.method_1507(new class_490(mc.field_1724)); }, 30);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 50);
        step(mc -> pets(mc, s -> s.selectByName("Пепел")), 40);
        step(mc -> pets(mc, s -> s.demoRename("Пепел Дымчатый")), 30);
        // Commits the pending rename before moving the selection to another pet.
        step(mc -> pets(mc, s -> { s.demoCommit(); s.selectByName("Мурка"); }), 40);
        step(mc -> pets(mc, PetsScreen::demoHoverHome), 20);
        step(mc -> shot(mc, "qa_home_hover_1"), 20);
        step(mc -> pets(mc, PetsScreen::demoRoam), 30);
        step(mc -> shot(mc, "qa_home_hover_2"), 10);
        step(mc -> pets(mc, PetsScreen::demoRoam), 30);
        // -1 is the value every step uses to clear a demo cursor. It is reset before closing the
        // screen so the hover does not carry into the next shot.
        step(mc -> { PetsScreen.demoMouseX = -1; PetsScreen.demoMouseY = -1; mc.method_1507(null); }, 30);
        step(mc -> cmd(mc, "pets"), 50);
        step(mc -> { mc.method_1507(null); rec(mc, "01_okno", false); }, 10);

        // сцена 2 — свита
        scene(2);
        // Sets walking, which tick turns into a held forward key on every tick until a later step
        // clears it. Here the player walks for 120 ticks and then stands for 90.
        step(mc -> { mc.field_1690.field_1842 = true; view(mc, class_5498.field_26665, 25); rec(mc, "02_svita", true); walking = true; }, 120);
        step(mc -> walking = false, 90);
        // Turns the player 70 degrees from its current yaw before the second walk, so the follow
        // path changes direction.
        step(mc -> { mc.field_1724.method_36456(mc.field_1724.method_36454() + 70); walking = true; }, 120);
        step(mc -> walking = false, 60);
        step(mc -> view(mc, class_5498.field_26666, 20), 160);
        step(mc -> rec(mc, "02_svita", false), 10);

        // сцена 3 — карточка питомца
        scene(3);
        // This options flag is toggled per scene; scene 2 turned it on and this scene turns it off
        // again for the card shots.
        step(mc -> { view(mc, class_5498.field_26664, 20); mc.field_1690.field_1842 = false; rec(mc, "03_kartochka", true); cmd(mc, "vcomp card " + me + " 2 face"); }, 30);
        // Each card row is hovered in one step and clicked in the next, so a frame with the hover
        // state is rendered between them.
        step(mc -> card(mc, "Взять на руки", false), 20);
        step(mc -> card(mc, "Взять на руки", true), 20);
        step(mc -> view(mc, class_5498.field_26666, 10), 100);
        step(mc -> { view(mc, class_5498.field_26664, 20); cmd(mc, "vcomp card " + me + " 2"); }, 20);
        step(mc -> card(mc, "Опустить", false), 20);
        step(mc -> card(mc, "Опустить", true), 50);
        step(mc -> cmd(mc, "vcomp card " + me + " 3 face"), 30);
        step(mc -> card(mc, "Погладить", false), 25);
        // Only 3 ticks after the click, the next step flips the flag and changes perspective,
        // catching the action just after it starts.
        step(mc -> card(mc, "Погладить", true), 3);
        // Sets the perspective directly, leaving the pitch set earlier in this scene unchanged.
        step(mc -> { mc.field_1690.field_1842 = true; mc.field_1690.method_31043(class_5498.field_26666); }, 40);
        step(mc -> { mc.field_1724.method_36456(mc.field_1724.method_36454() + 25); mc.field_1724.method_36457(5); }, 20);
        // Reverses the earlier 25-degree turn, so the yaw ends where it was at the start of the
        // scene.
        step(mc -> mc.field_1724.method_36456(mc.field_1724.method_36454() - 25), 110);
        step(mc -> rec(mc, "03_kartochka", false), 10);

        // сцена 4 — руки / плечо / спина
        scene(4);
        step(mc -> { view(mc, class_5498.field_26666, 8); rec(mc, "04_ruki_plecho_spina", true); cmd(mc, "vcomp carry " + me + " 2 shoulder"); }, 60);
        step(mc -> { view(mc, class_5498.field_26665, 15); walking = true; }, 80);
        step(mc -> walking = false, 20);
        step(mc -> cmd(mc, "vcomp drop " + me), 30);
        step(mc -> cmd(mc, "vcomp carry " + me + " 2 back"), 70);
        step(mc -> view(mc, class_5498.field_26666, 10), 50);
        step(mc -> cmd(mc, "vcomp drop " + me), 30);
        step(mc -> cmd(mc, "vcomp carry " + me + " 1 arms"), 70);
        step(mc -> { view(mc, class_5498.field_26665, 15); walking = true; }, 70);
        step(mc -> walking = false, 20);
        step(mc -> cmd(mc, "vcomp drop " + me), 30);
        step(mc -> rec(mc, "04_ruki_plecho_spina", false), 10);

        // сцена 5 — самопрыжок
        scene(5);
        step(mc -> cmd(mc, "vcomp card " + me + " 2 face"), 12);
        // Closes the card opened by the previous step before recording, so the screen does not
        // cover the jump.
        step(mc -> { mc.method_1507(null); view(mc, class_5498.field_26666, 8); rec(mc, "05_samoprygun", true); cmd(mc, "vcomp selfjump " + me + " 2"); }, 140);
        step(mc -> cmd(mc, "vcomp drop " + me), 30);
        step(mc -> rec(mc, "05_samoprygun", false), 10);

        // сцена 6 — мыши
        scene(6);
        step(mc -> { view(mc, class_5498.field_26665, 40); rec(mc, "06_myshi", true); cmd(mc, "vcomp mice " + me); }, 200);
        step(mc -> cmd(mc, "vcomp card " + me + " 2 face"), 12);
        step(mc -> { mc.method_1507(null); view(mc, class_5498.field_26664, 30); cmd(mc, "vcomp catch " + me + " 2"); }, 150);
        // Kills the endermites left from this scene; the preparation step clears them the same
        // way.
        step(mc -> { rec(mc, "06_myshi", false); cmd(mc, "kill @e[type=minecraft:endermite]"); }, 10);

        // сцена 7 — кладовая
        scene(7);
        step(mc -> { cmd(mc, "vcomp mode " + me + " 1 wait"); cmd(mc, "vcomp mode " + me + " 2 wait"); cmd(mc, "vcomp mode " + me + " 3 wait"); cmd(mc, "tp @s 230 -60 160 0 25"); }, 40);
        // Replacing the block with air first discards any earlier chest and its contents. The new
        // chest then holds exactly 5 bread in slot 0 before the pantry command.
        step(mc -> { cmd(mc, "setblock 230 -60 169 minecraft:air"); cmd(mc, "setblock 230 -60 169 minecraft:chest"); cmd(mc, "item replace block 230 -60 169 container.0 with minecraft:bread 5"); }, 10);
        step(mc -> { mc.field_1690.field_1842 = false; view(mc, class_5498.field_26664, 20); rec(mc, "07_kladovaya", true); cmd(mc, "vcomp pantry " + me); }, 140);
        // Command feedback is off everywhere else. It is turned on only for this query so the
        // chest contents are printed, then turned off in the next step.
        step(mc -> { cmd(mc, "gamerule sendCommandFeedback true"); cmd(mc, "data get block 230 -60 169 Items"); }, 60);     // содержимое сундука после кладовой
        step(mc -> { cmd(mc, "gamerule sendCommandFeedback false"); rec(mc, "07_kladovaya", false); }, 10);

        // сцена 8 — ночь и день
        scene(8);
        // ночь
        step(mc -> { mc.field_1690.field_1842 = true; cmd(mc, "time set 18000"); cmd(mc, "tp @s 138.5 -60 136.5 -35 22"); }, 20);
        // 1300 ticks is 65 seconds at 20 ticks per second, long enough to film the night
        // behaviour.
        step(mc -> { view(mc, class_5498.field_26664, 22); rec(mc, "08_dom_noch", true); }, 1300);
        // Takes the shot before stopping the recording. It then removes the two blocks placed
        // during preparation and sets the time back to day for the second half of the scene.
        step(mc -> { shot(mc, "qa_dom_noch"); rec(mc, "08_dom_noch", false); cmd(mc, "vcomp list " + me); cmd(mc, "setblock 143 -60 143 minecraft:air"); cmd(mc, "setblock 137 -60 142 minecraft:air"); cmd(mc, "time set 6000"); }, 20);
        // день
        step(mc -> rec(mc, "08_dom_den", true), 1100);
        step(mc -> { shot(mc, "qa_dom_den"); rec(mc, "08_dom_den", false); cmd(mc, "vcomp list " + me); }, 10);

        // сцена 9 — езда
        scene(9);
        step(mc -> { cmd(mc, "tp @s 200 -60 200 0 10"); mc.field_1690.field_1842 = false; }, 30);
        step(mc -> { rec(mc, "09_ezdovoy", true); mc.method_1507(new class_490(mc.field_1724)); }, 30);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 40);
        // Mount toggles take a literal entity name rather than a selected list row.
        step(mc -> CompanionsNet.mount("BearTalekPet-Tetr", true), 50);
        step(mc -> { mc.method_1507(null); mc.field_1690.field_1842 = true; view(mc, class_5498.field_26666, 10); }, 140);
        step(mc -> CompanionsNet.mount("BearTalekPet-Tetr", false), 30);
        step(mc -> rec(mc, "09_ezdovoy", false), 10);

        // сцена 10 — моб в бою
        scene(10);
        step(mc -> { cmd(mc, "vcomp mode " + me + " 3 with"); cmd(mc, "tp @s 260 -60 260 0 30"); }, 160);
        // The spawn is checked by the next step: it briefly enables feedback and tests for a
        // skeleton within 12 blocks.
        step(mc -> { mc.field_1690.field_1842 = true; view(mc, class_5498.field_26665, 40); rec(mc, "10_mob", true); cmd(mc, "mm mobs spawn SkeletalMinion 1 world,262.5,-60,263.5"); }, 30);
        step(mc -> { cmd(mc, "gamerule sendCommandFeedback true"); cmd(mc, "execute if entity @e[type=minecraft:skeleton,distance=..12]"); cmd(mc, "gamerule sendCommandFeedback false"); }, 110);    // есть ли скелет рядом
        // Cleans up in a 40-block radius, wider than the 12-block check, so any skeleton that
        // wandered off is also removed.
        step(mc -> cmd(mc, "kill @e[type=minecraft:skeleton,distance=..40]"), 20);
        step(mc -> rec(mc, "10_mob", false), 10);

        // сцена 11 — телепортация
        scene(11);
        step(mc -> cmd(mc, "vcomp mode " + me + " 2 with"), 100);
        step(mc -> { view(mc, class_5498.field_26666, 8); rec(mc, "11_teleport", true); cmd(mc, "vcomp carry " + me + " 2 shoulder"); }, 50);
        // Teleports 70 blocks east while the pet rides the shoulder, then drops it.
        step(mc -> cmd(mc, "tp @s 330 -60 260 0 8"), 70);
        step(mc -> cmd(mc, "vcomp drop " + me), 20);
        step(mc -> cmd(mc, "tp @s 140 -60 136 0 10"), 60);
        step(mc -> cmd(mc, "vcomp carry " + me + " 0 arms"), 60);
        step(mc -> cmd(mc, "tp @s 140 -60 116 0 15"), 60);
        step(mc -> view(mc, class_5498.field_26664, 15), 60);
        step(mc -> rec(mc, "11_teleport", false), 10);

        // Immediately replaced by scene 13, so no step is tagged 12 here. Scene 12's steps are
        // registered after scene 17 and so run last.
        scene(12);
        // сцена 13 — породы: каждая поза снимается сбоку и спереди
        scene(13);
        // This camera spot matches the side position that each pose step teleports back to.
        step(mc -> { mc.field_1690.field_1842 = true; view(mc, class_5498.field_26664, 5); cmd(mc, "vcomp clear " + me); cmd(mc, "tp @s 303.3 -60 300.5 90 5"); }, 30);
        String[] cats = {"black","calico","ginger","jellie","lykoi","persian","ragdoll","russianblue",
            "savannah","siamese","siberian","skeleton","somali","sphynx","tabby","tuxedo","wither_skeleton"};
        String[] dogs = {"dachshund","jackrussell","shihtzu","spaniel"};
        java.util.List<String[]> plan = new java.util.ArrayList<>();
        // Each cat gets four poses and each dog only arms. That is 1 give step plus 6 steps per
        // pose: 25 steps per cat and 7 per dog, 453 steps in all.
        for (String c : cats) plan.add(new String[]{"cat_" + c, "arms", "shoulder", "back", "back_stand"});
        for (String d : dogs) plan.add(new String[]{"dog_" + d, "arms"});
        for (String[] breed : plan) {
            // The other player is always given a fresh single pet. That makes index 0 in the carry
            // commands refer to this breed.
            step(mc -> { cmd(mc, "vcomp clear Prohozhiy"); cmd(mc, "tp Prohozhiy 300.5 -60 300.5 0 0"); cmd(mc, "vcomp give Prohozhiy " + breed[0] + " Кал"); }, 40);
            for (int i = 1; i < breed.length; i++) {
                // Copied into a local because the lambdas need an effectively final value and i
                // changes every iteration.
                String pose = breed[i];
                // Moving the other player back to a fixed spot before each pose keeps it framed by
                // the two camera positions below. Those positions are 2.8 blocks off along x and
                // along z. One pose costs 30+10+5+10+5+20 = 80 ticks.
                step(mc -> { cmd(mc, "tp Prohozhiy 300.5 -60 300.5 0 0"); cmd(mc, "vcomp carry Prohozhiy 0 " + pose); }, 30);
                step(mc -> cmd(mc, "tp @s 303.3 -60 300.5 90 5"), 10);
                // For the cat_black breed in the arms pose this writes
                // cal_cat_black_arms_side.png.
                step(mc -> shot(mc, "cal_" + breed[0] + "_" + pose + "_side"), 5);
                step(mc -> cmd(mc, "tp @s 300.5 -60 303.3 180 5"), 10);
                step(mc -> shot(mc, "cal_" + breed[0] + "_" + pose + "_front"), 5);
                step(mc -> cmd(mc, "vcomp drop Prohozhiy"), 20);
            }
        }
        // Clears the other player's pets once all breeds are shot, before scene 14 gives it a new
        // one.
        step(mc -> cmd(mc, "vcomp clear Prohozhiy"), 10);

        // сцена 14 — чужой кот
        scene(14);
        step(mc -> { mc.field_1690.field_1842 = false; view(mc, class_5498.field_26664, 10); cmd(mc, "vcomp clear Prohozhiy"); cmd(mc, "tp Prohozhiy 300.5 -60 300.5 0 0"); cmd(mc, "vcomp give Prohozhiy cat_sphynx Сфинкс"); }, 40);
        step(mc -> { cmd(mc, "tp Prohozhiy 300.5 -60 300.5 0 0"); cmd(mc, "vcomp carry Prohozhiy 0 shoulder"); cmd(mc, "tp @s 300.5 -60 302.4 180 12"); }, 30);   // чужой кот на плече бота
        // Holds a key binding down from here until the purr-shot step releases it, across the card
        // steps in between.
        step(mc -> { rec(mc, "14_chuzhoy", true); mc.field_1690.field_1832.method_23481(true); }, 8);

        // Scans the world's player list for the other player by name; if there are several
        // matches, the last one wins. If none is found it only logs, so the card steps that follow
        // log a missing card instead of failing.
        step(mc -> { class_1297 bot = null; for (class_1657 pl : mc.field_1687.method_18456()) { if ("Prohozhiy".equals(pl.method_7334().getName())) bot = pl; } if (bot == null) log("бота нет"); else mc.field_1761.method_2905(mc.field_1724, bot, class_1268.field_5808); }, 15);
        step(mc -> { shot(mc, "qa_chuzhoy_card"); card(mc, "Погладить", false); }, 15);
        // The key stays held for 4 ticks after the click, then is released as the purr shot is
        // taken.
        step(mc -> card(mc, "Погладить", true), 4);
        step(mc -> { mc.field_1690.field_1832.method_23481(false); shot(mc, "qa_chuzhoy_purr"); }, 40);
        step(mc -> rec(mc, "14_chuzhoy", false), 10);

        // сцена 15 — кареты: дилижанс и возок
        scene(15);
        step(mc -> { mc.field_1690.field_1842 = false; view(mc, class_5498.field_26664, 10); cmd(mc, "carriage give " + me + " dilizhans"); cmd(mc, "carriage give " + me + " trade_wagon"); cmd(mc, "tp @s 400.5 -60 400.5 0 10"); }, 40);
        // Both carriages are sent to the stable first, so the window shows them there before the
        // summon tests.
        step(mc -> { cmd(mc, "carriage stable dilizhans"); cmd(mc, "carriage stable trade_wagon"); }, 30);   // оба в конюшню
        step(mc -> { rec(mc, "15_karety", true); mc.method_1507(new class_490(mc.field_1724)); }, 30);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 50);
        step(mc -> pets(mc, s -> s.selectMount("carriage:dilizhans")), 30);
        step(mc -> shot(mc, "qa_kareta_konyushnya"), 10);
        step(mc -> pets(mc, s -> s.demoHoverButton("Подать")), 25);
        // The hover shot is taken before the press. The cursor is cleared right after so later
        // shots show no hover.
        step(mc -> { shot(mc, "qa_kareta_hover"); pets(mc, s -> s.demoPress("Подать")); PetsScreen.demoMouseX = -1; PetsScreen.demoMouseY = -1; }, 60);
        step(mc -> view(mc, class_5498.field_26665, 20), 30);
        step(mc -> shot(mc, "qa_kareta_podana"), 20);
        step(mc -> { view(mc, class_5498.field_26664, 10); mc.method_1507(new class_490(mc.field_1724)); }, 20);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 50);
        step(mc -> pets(mc, s -> s.selectMount("carriage:dilizhans")), 30);
        step(mc -> shot(mc, "qa_kareta_na_doroge"), 10);
        step(mc -> pets(mc, s -> s.demoPress("Доступ")), 40);
        step(mc -> shot(mc, "qa_kareta_dostup"), 20);
        // отходим и подаём ту же карету заново
        step(mc -> { mc.method_1507(null); cmd(mc, "tp @s 430.5 -60 400.5 0 10"); }, 40);
        step(mc -> mc.method_1507(new class_490(mc.field_1724)), 20);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 50);
        step(mc -> pets(mc, s -> { s.selectMount("carriage:dilizhans"); s.demoPress("Подать"); }), 60);
        step(mc -> view(mc, class_5498.field_26665, 20), 30);
        step(mc -> shot(mc, "qa_kareta_peregnal"), 20);
        step(mc -> { view(mc, class_5498.field_26664, 10); mc.method_1507(new class_490(mc.field_1724)); }, 20);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 50);
        step(mc -> pets(mc, s -> { s.selectMount("carriage:dilizhans"); s.demoPress("В конюшню"); }), 40);
        step(mc -> shot(mc, "qa_kareta_v_konyushne"), 20);
        // The second carriage is dropped straight from the window without being selected first.
        step(mc -> pets(mc, s -> s.demoDropMount("carriage:trade_wagon")), 60);
        step(mc -> view(mc, class_5498.field_26665, 20), 30);
        step(mc -> shot(mc, "qa_povozka_podana"), 20);
        step(mc -> { view(mc, class_5498.field_26664, 10); cmd(mc, "carriage"); }, 50);
        step(mc -> pets(mc, s -> s.selectMount("BearTalek")), 20);
        step(mc -> shot(mc, "qa_kareta_loshad"), 10);
        step(mc -> pets(mc, s -> { s.selectMount("carriage:trade_wagon"); s.demoPress("В конюшню"); }), 40);
        step(mc -> { mc.method_1507(null); rec(mc, "15_karety", false); }, 10);

        // сцена 16 — «Дом здесь» без права админа и с ним
        scene(16);
        step(mc -> { mc.field_1690.field_1842 = false; view(mc, class_5498.field_26664, 10); cmd(mc, "vcomp give " + me + " cat_tabby Полоска"); cmd(mc, "tp @s 400.5 -60 380.5 0 10"); }, 30);
        // The admin node is first explicitly denied and later unset, so the same hover is shot
        // once without the permission and once with it.
        step(mc -> cmd(mc, "lp user " + me + " permission set daldelin.companions.admin false"), 30);
        step(mc -> mc.method_1507(new class_490(mc.field_1724)), 20);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 50);
        step(mc -> pets(mc, s -> { s.selectByName("Полоска"); s.demoHoverButton("Дом здесь"); }), 25);
        step(mc -> shot(mc, "qa_dom_zdes_nelzya"), 10);
        // Clears the cursor and closes the window before changing the permission. The window is
        // then reopened with the new state.
        step(mc -> { PetsScreen.demoMouseX = -1; PetsScreen.demoMouseY = -1; mc.method_1507(null); cmd(mc, "lp user " + me + " permission unset daldelin.companions.admin"); }, 30);
        step(mc -> mc.method_1507(new class_490(mc.field_1724)), 20);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 50);
        step(mc -> pets(mc, s -> { s.selectByName("Полоска"); s.demoHoverButton("Дом здесь"); }), 25);
        step(mc -> {
            shot(mc, "qa_dom_zdes_mozhno");
            PetsScreen.demoMouseX = -1; PetsScreen.demoMouseY = -1;
            mc.method_1507(null);
        }, 10);

        // сцена 17 — ожидание хозяина: кот и собака
        scene(17);
        step(mc -> { mc.field_1690.field_1842 = true; cmd(mc, "vcomp clear " + me); cmd(mc, "tp @s 500.5 -60 500.5 0 0"); }, 30);
        step(mc -> cmd(mc, "vcomp give " + me + " cat_tabby Ждун"), 60);
        // Each pet is put in wait mode right after it is given, and the player moves between them.
        // The indices 0 and 1 follow the give order after the clear.
        step(mc -> { cmd(mc, "vcomp mode " + me + " 0 wait"); cmd(mc, "tp @s 506.5 -60 500.5 0 0"); }, 30);
        step(mc -> cmd(mc, "vcomp give " + me + " dog_beagle Сторож"), 60);
        step(mc -> { cmd(mc, "vcomp mode " + me + " 1 wait"); cmd(mc, "tp @s 503.5 -60 493.5 0 18"); }, 30);
        step(mc -> { view(mc, class_5498.field_26664, 22); rec(mc, "17_ozhidanie", true); }, 80);
        step(mc -> shot(mc, "qa_wait_sit"), 5);
        // Each signal is followed by a shot after a delay matched to the animation. Shorter
        // delays, such as 12 ticks after SIT, catch a transition mid-way.
        step(mc -> cmd(mc, "vcomp signal " + me + " 0 GROOM"), 25);
        step(mc -> shot(mc, "qa_wait_cat_groom"), 60);
        step(mc -> cmd(mc, "vcomp signal " + me + " 1 LIE"), 45);
        step(mc -> shot(mc, "qa_wait_dog_lie"), 5);
        step(mc -> cmd(mc, "vcomp signal " + me + " 1 HOWL"), 25);
        step(mc -> shot(mc, "qa_wait_dog_howl"), 60);
        step(mc -> cmd(mc, "vcomp signal " + me + " 1 SIT"), 12);
        step(mc -> shot(mc, "qa_wait_dog_lie_to_sit"), 60);
        step(mc -> cmd(mc, "vcomp signal " + me + " 0 SLEEP"), 30);
        step(mc -> shot(mc, "qa_wait_cat_sleep"), 60);
        step(mc -> cmd(mc, "vcomp signal " + me + " 0 STAND"), 10);
        step(mc -> shot(mc, "qa_wait_cat_wake"), 60);
        step(mc -> rec(mc, "17_ozhidanie", false), 10);

        // сцена 12 — тридцать дней отсутствия
        scene(12);
        // Registered last, so it runs after scene 17 even though it is numbered 12.
        step(mc -> { mc.field_1690.field_1842 = false; rec(mc, "12_30dney", true);
            mc.method_1507(new class_490(mc.field_1724)); }, 30);
        step(mc -> CompanionsNet.requestOpen(mc.field_1755), 50);
        step(mc -> cmd(mc, "vcomp absent " + me), 60);
        step(mc -> mc.method_1507(null), 10);
        step(mc -> rec(mc, "12_30dney", false), 10);
    }

    private PetsQaTest() {}

    /**
     * Tags the step with whatever scene was last set. Steps registered before the first scene call
     * keep the default 0 and are never filtered.
     */
    private static void step(Consumer<class_310> act, int after) { STEPS.add(new Step(scene, act, after)); }
    private static void scene(int n) { scene = n; }

    private static Set<Integer> parseScenes(String s) {
        Set<Integer> out = new HashSet<>();
        // Blank parts are skipped and the rest are trimmed, so " 3, 5,,7" gives {3, 5, 7}. A
        // non-numeric part throws from the class's static initialization.
        for (String part : s.split(",")) if (!part.isBlank()) out.add(Integer.parseInt(part.strip()));
        return out;
    }

    public static void tick(class_310 mc) {
        // idx greater than the list size means the run has already finished; the completion branch
        // pushes it there.
        if (!ON || mc.field_1724 == null || mc.field_1687 == null || idx > STEPS.size()) return;
        // Placed before the countdown so the forward key is reapplied on every tick, including
        // idle ones.
        mc.field_1690.field_1894.method_23481(walking);   // держим «вперёд», пока идёт ходьба
        if (waitTicks-- > 0) return;
        // Bumping idx past the size makes every later call return at the first check, so "готово"
        // is logged once. When the quit property is set, the client call that follows is also made
        // once.
        if (idx == STEPS.size()) { idx++; log("готово"); if (QUIT) { mc.method_1592(); } return; }
        // Refreshed before every step so commands use the current player name.
        me = mc.field_1724.method_7334().getName();
        Step s = STEPS.get(idx++);
        // A filtered step costs one tick: waitTicks 0 fails the next countdown check and the
        // following step runs at once.
        if (s.scene() != 0 && !ONLY.isEmpty() && !ONLY.contains(s.scene())) { waitTicks = 0; return; }   // шаг не из выбранных сцен
        // idx is already incremented here, so the logged number is one-based; the first step fails
        // as step 1. A failure does not stop the run, and its delay is still applied.
        try { s.act().accept(mc); } catch (RuntimeException e) { log("сбой шага " + idx + ": " + e); }
        waitTicks = s.after();
    }

    /**
     * Every command string in this class is written without a leading slash.
     */
    private static void cmd(class_310 mc, String c) { mc.field_1724.field_3944.method_45730(c); }

    /** Включает или выключает запись: файл-флаг standrec/<name>.on в папке игры. */
    private static void rec(class_310 mc, String name, boolean on) {
        // The flag file is always named after the recording, for example standrec/01_okno.on.
        File dir = new File(mc.field_1697, "standrec"), f = new File(dir, name + ".on");
        // Idempotent: starting an already-started recording does not recreate the file, and
        // stopping a missing flag does nothing. The log line below is printed even when the file
        // operation failed.
        try { if (on) { dir.mkdirs(); if (!f.exists()) f.createNewFile(); } else if (f.exists()) f.delete(); }
        catch (IOException e) { log("запись " + name + ": " + e); }
        log((on ? "запись: " : "стоп: ") + name);
    }

    /** Снимок экрана в папку игры. */
    private static void shot(class_310 mc, String name) {
        // The result consumer discards its argument, so a failed save shows up only as the absence
        // of the file; the log line is written regardless.
        class_318.method_22690(mc.field_1697, name + ".png", mc.method_1522(), t -> {});
        log("снимок " + name);
    }

    /**
     * Sets the perspective and then the pitch in one call. Yaw is left to the steps that set it.
     */
    private static void view(class_310 mc, class_5498 perspective, float pitch) {
        mc.field_1690.method_31043(perspective);
        mc.field_1724.method_36457(pitch);
    }

    /** Наводит курсор на строку открытой карточки, а при click нажимает её. */
    private static void card(class_310 mc, String row, boolean click) {
        // Works only on the card menu. demoRow gives the row's screen coordinates, or null when
        // the label is absent.
        if (mc.field_1755 instanceof PetActionMenu m) {
            int[] r = m.demoRow(row);
            if (r == null) { log("в карточке нет строки: " + row); return; }
            // Hover-only calls leave these coordinates set so the next rendered frames show the
            // hover. A click calls the menu's click handler with button 0 and then resets both to
            // -1.
            PetActionMenu.demoMouseX = r[0]; PetActionMenu.demoMouseY = r[1];
            if (click) { m.method_25402(r[0], r[1], 0); PetActionMenu.demoMouseX = -1; PetActionMenu.demoMouseY = -1; log("карточка: " + row); }
            return;
        }
        log("карточки нет: " + row);
    }

    /** Действие над открытым окном питомцев. */
    private static void pets(class_310 mc, Consumer<PetsScreen> act) {
        // A missing window is logged instead of throwing, so the sequence carries on with the next
        // step.
        if (mc.field_1755 instanceof PetsScreen s) act.accept(s);
        else log("окна питомцев нет");
    }

    private static void log(String s) { System.out.println("[PetsQaTest] " + s); }
}
