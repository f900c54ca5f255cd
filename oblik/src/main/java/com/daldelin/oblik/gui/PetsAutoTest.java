/*
 * Drives scripted in-game demo runs that set up pets through chat commands and save screenshots,
 * one scenario for each value of the votiveoblik.autotest property. tick is the single entry
 * point: it hands off to PetsQaTest when that flag is on, and otherwise runs the first scenario
 * whose flag is set, provided mc.field_1724 and mc.field_1687 are non-null and the shared step
 * counter is below 99. Each scenario is a small state machine: its wait counter is spent one call
 * at a time, then the current step issues commands through cmd, saves frames through shot, sets
 * the next wait and advances its own step counter. finish stops every scenario by setting step to
 * 99, and calls mc.method_1592 when the quit property is set.
 */
package com.daldelin.oblik.gui;

import com.daldelin.oblik.network.CompanionsNet;

import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_490;
import net.minecraft.class_5498;

/**
 * Демосценарий компаньонов: расставляет питомцев командами и делает снимки экрана.
 *
 *   -Dvotiveoblik.autotest=pets [-Dvotiveoblik.autotest.quit=true]
 */
public final class PetsAutoTest {

    /**
     * True only when the property equals "pets" exactly; an unset property gives null, and equals
     * on the literal then returns false. The sibling flags compare the same property to other
     * words, so at most one of them is true at a time.
     */
    private static final boolean ON =
            "pets".equals(System.getProperty("votiveoblik.autotest"));
    /**
     * Boolean.getBoolean is true only when the system property reads "true", ignoring case; any
     * other value, or none, leaves the game running after finish.
     */
    private static final boolean QUIT =
            Boolean.getBoolean("votiveoblik.autotest.quit");

    private PetsAutoTest() {}

    /**
     * Serves both as the main scenario's position and as the stop gate for all of them: every
     * branch of tick requires step below 99, and finish sets it to 99, so finishing any scenario
     * stops every one.
     */
    private static int step;
    /**
     * Counts frames taken in main step 18; it is only ever incremented, which is what keeps that
     * step repeating until the sixth frame.
     */
    private static int miceShot;
    /**
     * Calls to skip before the main scenario acts again; the starting 60 delays step 0.
     */
    private static int wait = 60;
    /**
     * Failed polls in the current waiting step; next resets it, so step 0 and step 22 each count
     * their own failures from zero.
     */
    private static int timeout;
    /**
     * 0 is setup, 1 to 24 are the frame substeps, and anything above 24 finishes.
     */
    private static int yawStep;
    /**
     * Starting delay of 200 calls before the setup at yawStep 0.
     */
    private static int yawWait = 200;

    /**
     * Кадры переноски: для каждого способа (плечо, спина, руки) и каждого
     * поворота carryyaw по два подшага — сначала взять питомца, затем снимок.
     */
    private static void tickYawShots(class_310 mc) {
        // Postfix decrement: with yawWait at 2 the method returns on two calls and acts on the
        // third, leaving -1, which the step then overwrites. The other scenario methods gate
        // themselves the same way.
        if (yawWait-- > 0) return;
        // Name of the local account, spliced into every command that takes a player argument.
        String me = mc.field_1724.method_7334().getName();
        // The angles passed to carryyaw, one per frame within each hold.
        int[] fixes = {0, 90, 180, 270};
        String[] holds = {"shoulder", "back", "arms"};
        // There are 3 holds × 4 yaws = 12 combinations, so yawStep runs through setup (0), then 24
        // substeps (1..24), and finishes at 25.
        int n = holds.length * fixes.length;
        // Setup clears this player's pets and gives one, so the carry commands below can always
        // address it as index 0.
        if (yawStep == 0) {
            cmd(mc, "vcomp clear " + me);
            cmd(mc, "gamerule sendCommandFeedback false");
            cmd(mc, "time set 6000");
            cmd(mc, "tp @s 40 -60 40 0 0");
            cmd(mc, "vcomp give " + me + " cat_sphynx Пепел");
            mc.field_1690.field_1842 = true;
            mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
            // 100 calls pass before the first carry at yawStep 1, against 50 and 5 between later
            // substeps.
            yawWait = 100;
        } else if (yawStep > 2 * n) {
            finish(mc);
            return;
        } else {
            // Steps 1 to 2n are taken in pairs that share one index k. For example, yawStep = 7 gives k
            // = 3, which is hold "shoulder" (3 / 4 = 0) with yaw 270. Odd yawStep prepares the pose and
            // the following even yawStep takes the picture "py_shoulder_270".
            int k = (yawStep - 1) / 2;
            String hold = holds[k / fixes.length];
            int f = fixes[k % fixes.length];
            if (yawStep % 2 == 1) {
                // Dropping first means each carry starts from a pet that is not held, instead of
                // one still carried with the previous hold.
                cmd(mc, "vcomp drop " + me);
                cmd(mc, "vcomp carryyaw " + hold + " " + f);
                cmd(mc, "vcomp carry " + me + " 0 " + hold);
                yawWait = 50;
            } else {
                // Both angle setters are reset to 0 and 10 before every frame, so all twelve
                // frames start from the same values.
                mc.field_1724.method_36456(0f);
                mc.field_1724.method_36457(10f);
                shot(mc, "py_" + hold + "_" + f);
                yawWait = 5;
            }
        }
        // Advances after setup and after every substep; the finish branch returns before this, so
        // yawStep stays at 25.
        yawStep++;
    }

    // -Dvotiveoblik.autotest=petswarm: ночной снимок кота у тёплой мебели.
    private static final boolean WARM =
            "petswarm".equals(System.getProperty("votiveoblik.autotest"));
    private static int warmStep;
    private static int warmWait = 200;

    /**
     * Like every scenario method, it dereferences mc.field_1724 without checking, relying on
     * tick's guard. warmStep 4 reaches the default branch and finishes.
     */
    private static void tickWarm(class_310 mc) {
        if (warmWait-- > 0) return;
        String me = mc.field_1724.method_7334().getName();
        switch (warmStep) {
            case 0 -> {
                cmd(mc, "vcomp clear " + me);
                cmd(mc, "gamerule sendCommandFeedback false");
                cmd(mc, "time set 6000");
                cmd(mc, "tp @s 124 -60 120 0 0");
                warmWait = 40;
            }
            case 1 -> {
                cmd(mc, "vfurn place rune_blue_1");
                // The furniture command runs while the player still stands at x 124 from step 0;
                // the move to x 120 comes after it.
                cmd(mc, "tp @s 120 -60 120 0 0");
                cmd(mc, "vcomp give " + me + " cat_tabby Мурка");
                warmWait = 40;
            }
            case 2 -> {
                cmd(mc, "vcomp sethome " + me + " 0 Двор");
                cmd(mc, "vcomp mode " + me + " 0 home");
                cmd(mc, "vcomp warmfurniture " + me);
                cmd(mc, "tp @s 116 -55 112 -30 35");
                // In Minecraft time 18000 is midnight and 6000 noon, so this switches to night for
                // the pw_night frame.
                cmd(mc, "time set 18000");
                mc.field_1690.field_1842 = true;
                // 1500 calls pass before the night frame, the longest pause in this scenario.
                warmWait = 1500;
            }
            case 3 -> {
                shot(mc, "pw_night");
                // The list command comes after the frame, so its output cannot appear in pw_night.
                cmd(mc, "vcomp list " + me);
                warmWait = 10;
            }
            default -> {
                finish(mc);
                return;
            }
        }
        warmStep++;
    }

    // -Dvotiveoblik.autotest=petsanswers: кадры экранов питомцев и кладовой.
    private static final boolean ANSWERS =
            "petsanswers".equals(System.getProperty("votiveoblik.autotest"));
    private static int answersStep;
    private static int answersWait = 200;

    /**
     * Walks through the paw screen, the pets screen with and without a home, and the pantry;
     * answersStep 12 falls into the default branch and finishes.
     */
    private static void tickAnswers(class_310 mc) {
        if (answersWait-- > 0) return;
        String me = mc.field_1724.method_7334().getName();
        switch (answersStep) {
            case 0 -> {
                cmd(mc, "vcomp clear " + me);
                cmd(mc, "gamerule sendCommandFeedback false");
                cmd(mc, "time set 6000");
                cmd(mc, "tp @s 90 -60 90 0 20");
                mc.field_1690.field_1842 = false;
                answersWait = 60;
            }
            case 1 -> {
                mc.method_1507(new net.minecraft.class_490(mc.field_1724));
                answersWait = 20;
            }
            case 2 -> {
                shot(mc, "pa_paw");
                // Passes whatever screen is current, the one opened in step 1, to requestOpen
                // right after the pa_paw frame.
                CompanionsNet.requestOpen(mc.field_1755);
                answersWait = 30;
            }
            case 3 -> {
                // pa_empty is taken before any pet is given, since step 0 cleared them.
                shot(mc, "pa_empty");
                mc.method_1507(null);
                // Closes the screen with null before giving the pet.
                cmd(mc, "vcomp give " + me + " cat_tabby Мурка");
                answersWait = 40;
            }
            case 4 -> {
                cmd(mc, "vcomp sethome " + me + " 0 Двор у мельницы");
                answersWait = 30;
            }
            case 5 -> {
                // Sent as a plain command; step 6 checks whether mc.field_1755 became a PetsScreen
                // and only logs, without stopping, when it did not.
                cmd(mc, "pets");
                answersWait = 30;
            }
            case 6 -> {
                if (mc.field_1755 instanceof PetsScreen s) {
                    s.selectByName("Мурка");
                } else {
                    log("окно по /pets не открылось");
                }
                answersWait = 10;
            }
            case 7 -> {
                shot(mc, "pa_pets_home");
                // demoRoam is skipped if the screen closed, but the pa_pets_roam frame in step 8
                // is still taken.
                if (mc.field_1755 instanceof PetsScreen s) s.demoRoam();
                answersWait = 30;
            }
            case 8 -> {
                shot(mc, "pa_pets_roam");
                mc.method_1507(null);
                cmd(mc, "vcomp clear " + me);
                // A chest 9 blocks along z from the player's 90 -60 90, with 5 bread in its first
                // slot, gives the pantry command something to find.
                cmd(mc, "setblock 90 -60 99 minecraft:chest");
                cmd(mc, "item replace block 90 -60 99 container.0 with minecraft:bread 5");
                cmd(mc, "tp @s 90 -60 90 0 25");
                mc.field_1690.field_1842 = true;
                answersWait = 40;
            }
            case 9 -> {
                cmd(mc, "vcomp pantry " + me);
                answersWait = 25;
            }
            case 10 -> {
                // With waits of 25 and 50, the two pantry frames come 26 and 77 calls after the
                // pantry command.
                shot(mc, "pa_pantry_1");
                answersWait = 50;
            }
            case 11 -> {
                shot(mc, "pa_pantry_2");
                // The only place in the file that turns command feedback back on, just before data
                // get, so that command's result is reported.
                cmd(mc, "gamerule sendCommandFeedback true");
                cmd(mc, "data get block 90 -60 99 Items");
                answersWait = 20;
            }
            default -> {
                finish(mc);
                return;
            }
        }
        answersStep++;
    }

    // -Dvotiveoblik.autotest=petsemote: кадры эмоции и меню карточки.
    private static final boolean EMOTE =
            "petsemote".equals(System.getProperty("votiveoblik.autotest"));
    private static int emoteStep;
    private static int emoteWait = 200;

    /**
     * Two pets are given here; later commands address index 1 for the frames named cat and index 0
     * for those named dog, matching the order of the give commands.
     */
    private static void tickEmoteShots(class_310 mc) {
        if (emoteWait-- > 0) return;
        String me = mc.field_1724.method_7334().getName();
        switch (emoteStep) {
            case 0 -> {
                cmd(mc, "vcomp clear " + me);
                cmd(mc, "gamerule sendCommandFeedback false");
                cmd(mc, "time set 6000");
                cmd(mc, "tp @s 60 -60 60 0 0");
                cmd(mc, "vcomp give " + me + " dog_beagle Буря");
                cmd(mc, "vcomp give " + me + " cat_savannah Саванна");
                mc.field_1690.field_1842 = true;
                emoteWait = 120;
            }
            case 1 -> {
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                mc.field_1724.method_36457(10f);
                // The emote name is quoted because it contains a space.
                cmd(mc, "emotes play \"Погладить питомца\" " + me);
                emoteWait = 30;
            }
            case 2 -> {
                shot(mc, "pe_direct_1");
                emoteWait = 40;
            }
            case 3 -> {
                shot(mc, "pe_direct_2");
                // method_31043 is switched to field_26664 while the card opens and back to
                // field_26666 for the frames that follow.
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                emoteWait = 100;
            }
            case 4 -> {
                cmd(mc, "vcomp mode " + me + " 1 wait");
                cmd(mc, "vcomp card " + me + " 1 face");
                emoteWait = 30;
            }
            case 5 -> {
                // Clicks the row demoRow returns for that label; a null result, meaning no such
                // row, skips the click but the frames are still taken.
                if (mc.field_1755 instanceof PetActionMenu m) {
                    int[] r = m.demoRow("Погладить");
                    if (r != null) m.method_25402(r[0], r[1], 0);
                } else {
                    log("карточка не открылась");
                }
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                mc.field_1724.method_36457(-35f);
                emoteWait = 30;
            }
            case 6 -> {
                shot(mc, "pe_card_cat_1");
                emoteWait = 30;
            }
            case 7 -> {
                shot(mc, "pe_card_cat_2");
                emoteWait = 40;
            }
            case 8 -> {
                shot(mc, "pe_card_cat_3");
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                emoteWait = 60;
            }
            case 9 -> {
                cmd(mc, "vcomp mode " + me + " 0 wait");
                cmd(mc, "vcomp card " + me + " 0 face");
                emoteWait = 30;
            }
            case 10 -> {
                // Unlike step 5, nothing is logged here when the menu did not open.
                if (mc.field_1755 instanceof PetActionMenu m) {
                    int[] r = m.demoRow("Погладить");
                    if (r != null) m.method_25402(r[0], r[1], 0);
                }
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                mc.field_1724.method_36457(-35f);
                emoteWait = 32;
            }
            case 11 -> {
                shot(mc, "pe_card_dog_1");
                emoteWait = 40;
            }
            case 12 -> {
                shot(mc, "pe_card_dog_2");
                // Step 12 finishes by itself, so the default branch is reached only if emoteStep somehow
                // goes past 12.
                finish(mc);
                return;
            }
            default -> {
                finish(mc);
                return;
            }
        }
        emoteStep++;
    }

    // -Dvotiveoblik.autotest=petsjump
    private static final boolean JUMP =
            "petsjump".equals(System.getProperty("votiveoblik.autotest"));
    private static int jumpStep;
    private static int jumpWait = 200;

    /**
     * Stages another player beside the pet, triggers selfjump on pet 0 and takes one frame;
     * jumpStep 4 finishes.
     */
    private static void tickJump(class_310 mc) {
        if (jumpWait-- > 0) return;
        String me = mc.field_1724.method_7334().getName();
        switch (jumpStep) {
            case 0 -> {
                cmd(mc, "vcomp clear " + me);
                cmd(mc, "time set 6000");
                cmd(mc, "tp @s 50 -60 50 -90 6");
                cmd(mc, "vcomp give " + me + " cat_sphynx Пепел");
                mc.field_1690.field_1842 = true;
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                jumpWait = 160;
            }
            case 1 -> {
                // незнакомый игрок встаёт рядом с питомцем
                cmd(mc, "tp Prohozhiy 53.5 -60 50.5 90 0");
                jumpWait = 40;
            }
            case 2 -> {
                cmd(mc, "vcomp selfjump " + me + " 0");
                jumpWait = 30;
            }
            case 3 -> {
                // Reapplies the -90 and 6 from the step 0 teleport, so the frame is taken from the
                // starting view.
                mc.field_1724.method_36456(-90f);
                mc.field_1724.method_36457(6f);
                shot(mc, "pt_jump_stranger");
                jumpWait = 10;
            }
            default -> {
                finish(mc);
                return;
            }
        }
        jumpStep++;
    }

    // -Dvotiveoblik.autotest=petscatch
    private static final boolean CATCH =
            "petscatch".equals(System.getProperty("votiveoblik.autotest"));
    private static int catchStep;
    private static int catchWait = 200;

    /**
     * With waits of 8, 22 and 50, the three frames come 9, 32 and 83 calls after the catch
     * command; catchStep 6 finishes.
     */
    private static void tickCatch(class_310 mc) {
        if (catchWait-- > 0) return;
        String me = mc.field_1724.method_7334().getName();
        switch (catchStep) {
            case 0 -> {
                cmd(mc, "vcomp clear " + me);
                cmd(mc, "time set 6000");
                cmd(mc, "tp @s 70 -60 70 0 35");
                cmd(mc, "vcomp give " + me + " cat_ginger Рыжик");
                mc.field_1690.field_1842 = true;
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                catchWait = 160;
            }
            case 1 -> {
                // игрок в трёх блоках перед ближайшим волком, лицом к нему
                cmd(mc, "execute at @e[type=wolf,limit=1,sort=nearest] run "
                        + "tp " + me + " ^ ^ ^3 facing entity @e[type=wolf,limit=1,sort=nearest]");
                catchWait = 30;
            }
            case 2 -> {
                // Targets pet 0, the single pet given in step 0.
                cmd(mc, "vcomp catch " + me + " 0");
                catchWait = 8;
            }
            case 3 -> {
                shot(mc, "pt_catch_1");
                catchWait = 22;
            }
            case 4 -> {
                shot(mc, "pt_catch_2");
                catchWait = 50;
            }
            case 5 -> {
                shot(mc, "pt_catch_3");
                catchWait = 10;
            }
            default -> {
                finish(mc);
                return;
            }
        }
        catchStep++;
    }

    private static final boolean YAW =
            "petsyaw".equals(System.getProperty("votiveoblik.autotest"));

    /**
     * Picks at most one scenario per call, in a fixed order: PetsQaTest first, then catch, jump,
     * yaw, emote, answers, warm and finally the main pets run.
     */
    public static void tick(class_310 mc) {
        if (PetsQaTest.ON) {
            PetsQaTest.tick(mc);
            return;
        }
        // Each branch repeats the same null checks, so the scenario methods can use mc.field_1724
        // freely; while either field is null, nothing runs and no wait is consumed.
        if (CATCH && mc.field_1724 != null && mc.field_1687 != null
                && step < 99) {
            tickCatch(mc);
            return;
        }
        if (JUMP && mc.field_1724 != null && mc.field_1687 != null
                && step < 99) {
            tickJump(mc);
            return;
        }
        if (YAW && mc.field_1724 != null && mc.field_1687 != null
                && step < 99) {
            tickYawShots(mc);
            return;
        }
        if (EMOTE && mc.field_1724 != null && mc.field_1687 != null
                && step < 99) {
            tickEmoteShots(mc);
            return;
        }
        if (ANSWERS && mc.field_1724 != null && mc.field_1687 != null
                && step < 99) {
            tickAnswers(mc);
            return;
        }
        if (WARM && mc.field_1724 != null && mc.field_1687 != null
                && step < 99) {
            tickWarm(mc);
            return;
        }
        if (ON && mc.field_1724 != null && mc.field_1687 != null
                && step < 99) {
            // A pre-check instead of a postfix one: with wait at 20 the branch returns twenty
            // times and acts on the 21st call, leaving wait at 0.
            if (wait > 0) { wait--; return; }
            String me = mc.field_1724.method_7334().getName();
            switch (step) {
                case 0 -> {
                    // Polls the channel every 21 calls; the 41st failure calls finish, which with
                    // the starting 60-call delay lands at call 901.
                    if (!CompanionsNet.available()) {
                        if (++timeout > 40) {
                            log("канала votivecompanions нет — плагина нет на сервере?");
                            finish(mc);
                        }
                        // Still set after finish, but harmless, because step is already 99 and the
                        // guard stops the scenario.
                        wait = 20;
                        return;
                    }
                    cmd(mc, "vcomp clear " + me);
                    cmd(mc, "gamerule doDaylightCycle false");
                    cmd(mc, "gamerule doWeatherCycle false");
                    cmd(mc, "time set 6000");
                    cmd(mc, "weather clear");
                    cmd(mc, "gamemode creative");
                    cmd(mc, "tp @s 200 -60 0 0 0");
                    next(30);
                }
                case 1 -> {
                    // The pet indices used later follow these give commands in order from zero, as
                    // the step 38 log text for index 4, the fifth pet given, shows.
                    cmd(mc, "vcomp give " + me + " cat_siberian Мурка");
                    cmd(mc, "vcomp give " + me + " dog_dachshund Тень");
                    cmd(mc, "vcomp give " + me + " dog_greatdane Граф");
                    next(20);
                }
                case 2 -> {
                    cmd(mc, "vcomp sethome " + me + " 0 Двор у мельницы");
                    cmd(mc, "vcomp sethome " + me + " 1 Двор у мельницы");
                    cmd(mc, "vcomp mode " + me + " 0 home");
                    cmd(mc, "vcomp mode " + me + " 1 home");
                    cmd(mc, "vcomp mode " + me + " 2 home");
                    cmd(mc, "tp @s 260 -60 40 0 0");
                    next(20);
                }
                case 3 -> {
                    cmd(mc, "vcomp sethome " + me + " 2 Таверна «Кабан»");
                    cmd(mc, "vcomp mode " + me + " 2 home");
                    cmd(mc, "tp @s 0 -60 0 0 0");
                    next(20);
                }
                case 4 -> {
                    cmd(mc, "vcomp give " + me + " dog_beagle Буря");
                    cmd(mc, "vcomp give " + me + " cat_sphynx Пепел");
                    cmd(mc, "vcomp give " + me + " cat_black Уголёк");
                    next(20);
                }
                case 5 -> {
                    // Index 5 is set to wait before index 6 is given in the same step; the new pet
                    // is then set to none.
                    cmd(mc, "vcomp mode " + me + " 5 wait");
                    cmd(mc, "vcomp give " + me + " cat_ginger Рыжик");
                    cmd(mc, "vcomp mode " + me + " 6 none");
                    next(60);
                }
                case 6 -> {
                    cmd(mc, "tp @s 0 -60 0 -90 0");
                    mc.field_1690.field_1842 = true;
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                    mc.field_1724.method_36457(26f);
                    // Turned on here and off right after the step 7 frame, so it stays on through
                    // the 70-call wait plus one call.
                    mc.field_1690.field_1894.method_23481(true);
                    next(70);
                }
                case 7 -> {
                    mc.field_1724.method_36457(26f);
                    shot(mc, "pt_world_follow");
                    mc.field_1690.field_1894.method_23481(false);
                    // 220 calls pass before the pt_world_sit frame.
                    next(220);
                }
                case 8 -> {
                    mc.field_1724.method_36457(40f);
                    shot(mc, "pt_world_sit");
                    cmd(mc, "vcomp mode " + me + " 3 wait");
                    cmd(mc, "vcomp mode " + me + " 4 wait");
                    cmd(mc, "vcomp mode " + me + " 6 wait");
                    next(60);
                }
                case 9 -> {
                    double x = mc.field_1724.method_23317();
                    double z = mc.field_1724.method_23321();
                    // Offsets from wherever the player now is rather than fixed numbers: standing
                    // at 0, 0 gives tp 4.5 -60 0.5 with yaw 90, turned back toward the starting
                    // spot.
                    cmd(mc, "tp @s " + (x + 4.5) + " -60 " + (z + 0.5) + " 90 25");
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                    next(80);
                }
                case 10 -> {
                    shot(mc, "pt_world_portrait");
                    cmd(mc, "vcomp mode " + me + " 6 with");
                    next(80);
                }
                case 11 -> {
                    // The relative ~ ~ ~ keeps the position and only sets the angles;
                    // method_36457(8f) is applied again here and before the frame in step 12.
                    cmd(mc, "tp @s ~ ~ ~ -90 8");
                    cmd(mc, "vcomp carry " + me + " 6 arms");
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                    mc.field_1724.method_36457(8f);
                    next(40);
                }
                case 12 -> {
                    mc.field_1724.method_36457(8f);
                    shot(mc, "pt_carry_arms");
                    cmd(mc, "vcomp drop " + me);
                    cmd(mc, "vcomp mode " + me + " 3 with");
                    cmd(mc, "vcomp mode " + me + " 4 with");
                    next(70);
                }
                case 13 -> {
                    cmd(mc, "vcomp carry " + me + " 4 back");
                    // field_26665 is used only for this back frame and for the final pet frames in
                    // step 45; the other carry frames use field_26666.
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                    next(40);
                }
                case 14 -> {
                    mc.field_1724.method_36457(18f);
                    shot(mc, "pt_carry_back");
                    cmd(mc, "vcomp drop " + me);
                    next(30);
                }
                case 15 -> {
                    cmd(mc, "vcomp carry " + me + " 4 shoulder");
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                    next(40);
                }
                case 16 -> {
                    mc.field_1724.method_36457(8f);
                    shot(mc, "pt_carry_shoulder");
                    cmd(mc, "vcomp drop " + me);
                    cmd(mc, "vcomp mode " + me + " 3 wait");
                    cmd(mc, "vcomp mode " + me + " 4 wait");
                    cmd(mc, "vcomp mode " + me + " 6 wait");
                    // столб из досок: смотреть на мышей сверху вниз
                    cmd(mc, "fill 200 -60 10 200 -56 10 minecraft:spruce_planks");
                    // Stands at the block centre (.5) at y -55, just above the top plank at -56 of
                    // the five-block column built by the fill before it.
                    cmd(mc, "tp @s 200.5 -55 10.5 180 48");
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                    mc.field_1690.field_1842 = true;
                    next(120);
                }
                case 17 -> {
                    cmd(mc, "vcomp mice " + me);
                    // Angles are reapplied here and before every mice frame, so all six frames
                    // share the view set by the teleport.
                    mc.field_1724.method_36456(180f);
                    mc.field_1724.method_36457(48f);
                    next(25);
                }
                case 18 -> {
                    // шесть кадров подряд с паузой 22 тика
                    mc.field_1724.method_36456(180f);
                    mc.field_1724.method_36457(48f);
                    shot(mc, "pt_mice_" + (++miceShot));
                    // Returns without next, so step stays 18 and this case runs again after 22
                    // calls; the sixth frame falls through to next(10).
                    if (miceShot < 6) { wait = 22; return; }
                    next(10);
                }
                case 19 -> {
                    cmd(mc, "tp @s 26 -60 30 -90 0");
                    cmd(mc, "vcomp mode " + me + " 3 with");
                    cmd(mc, "vcomp mode " + me + " 4 with");
                    cmd(mc, "vcomp mode " + me + " 6 with");
                    next(60);
                }
                case 20 -> {
                    cmd(mc, "vcomp carry " + me + " 4 shoulder");
                    cmd(mc, "vcomp mode " + me + " 6 none");
                    mc.field_1690.field_1842 = false;
                    // Opens a class_490 for the player; step 21 photographs it and passes it to
                    // requestOpen.
                    mc.method_1507(new net.minecraft.class_490(mc.field_1724));
                    next(40);
                }
                case 21 -> {
                    shot(mc, "pt_oblik_column");
                    CompanionsNet.requestOpen(mc.field_1755);
                    next(10);
                }
                case 22 -> {
                    // No wait is set on this path, so the screen is polled on every call; the
                    // 101st failed poll logs and finishes.
                    if (!(mc.field_1755 instanceof PetsScreen)) {
                        if (++timeout > 100) {
                            log("окно питомцев не открылось");
                            finish(mc);
                        }
                        return;
                    }
                    // Logs the size of CompanionsNet.State.pets once the screen is up.
                    log("окно открыто: питомцев " + CompanionsNet.State.pets.size());
                    next(20);
                }
                case 23 -> {
                    shot(mc, "pt_menu_main");
                    // Each PetsScreen action is skipped if the screen is gone, but the next step's
                    // frame is taken anyway.
                    if (mc.field_1755 instanceof PetsScreen s)
                        s.selectByName("Пепел");
                    next(10);
                }
                case 24 -> {
                    shot(mc, "pt_menu_pepel");
                    if (mc.field_1755 instanceof PetsScreen s)
                        s.demoRename("Пепел Дымчатый");
                    next(8);
                }
                case 25 -> {
                    shot(mc, "pt_menu_rename");
                    if (mc.field_1755 instanceof PetsScreen s) {
                        s.demoCommit();
                        s.demoScroll(1);
                    }
                    next(20);
                }
                case 26 -> {
                    shot(mc, "pt_menu_scroll");
                    if (mc.field_1755 instanceof PetsScreen s) {
                        // Only when demoDrag returns true are the demo pointer fields set to
                        // screen positions 24 and 92, so the drag frame in step 27 shows the
                        // pointer there.
                        if (s.demoDrag("Рыжик", 2)) {
                            PetsScreen.demoMouseX = s.screenX(24);
                            PetsScreen.demoMouseY = s.screenY(92);
                        }
                    }
                    next(10);
                }
                case 27 -> {
                    shot(mc, "pt_menu_drag");
                    if (mc.field_1755 instanceof PetsScreen s)
                        s.demoDrop(2);
                    // -1 is the value both demo fields get after use, here and for PetActionMenu,
                    // whether or not they were set.
                    PetsScreen.demoMouseX = -1;
                    PetsScreen.demoMouseY = -1;
                    next(40);
                }
                case 28 -> {
                    shot(mc, "pt_menu_after");
                    cmd(mc, "vcomp drop " + me);
                    cmd(mc, "vcomp mode " + me + " 3 wait");
                    cmd(mc, "vcomp mode " + me + " 4 wait");
                    cmd(mc, "tp @s 26 -60 46 -90 0");
                    next(30);
                }
                case 29 -> {
                    // Mounting is switched on here and off in step 31 after its frame, 67 calls
                    // later through the waits of 60 and 5.
                    CompanionsNet.mount("SampleRider-Mount", true);
                    next(60);
                }
                case 30 -> {
                    shot(mc, "pt_menu_mount");
                    mc.method_1507(null);
                    mc.field_1690.field_1842 = true;
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                    // Step 31 reapplies the same 90 and 10 before its frame.
                    cmd(mc, "tp @s 35 -60 46 90 10");
                    next(5);
                }
                case 31 -> {
                    mc.field_1724.method_36456(90f);
                    mc.field_1724.method_36457(10f);
                    shot(mc, "pt_world_mount");
                    CompanionsNet.mount("SampleRider-Mount", false);
                    cmd(mc, "vcomp drop " + me);
                    cmd(mc, "vcomp mode " + me + " 6 none");
                    // This eighth give is addressed as index 7 by the carry in step 32.
                    cmd(mc, "vcomp give " + me + " dog_jackrussell Шустрик");
                    next(80);
                }
                case 32 -> {
                    cmd(mc, "vcomp carry " + me + " 7 arms");
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                    mc.field_1724.method_36457(8f);
                    next(40);
                }
                case 33 -> {
                    mc.field_1724.method_36457(8f);
                    shot(mc, "pt_carry_dog");
                    cmd(mc, "vcomp drop " + me);
                    cmd(mc, "vcomp mode " + me + " 7 none");
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                    next(20);
                }
                case 34 -> {
                    cmd(mc, "vcomp drop " + me);
                    cmd(mc, "vcomp mode " + me + " 3 wait");
                    cmd(mc, "vcomp mode " + me + " 4 wait");
                    // The campfire and carpets sit near the 200 -60 0 spot where step 0 placed the
                    // player, and the home frame is shot from 189 -55 -9.
                    cmd(mc, "setblock 203 -60 3 minecraft:campfire[lit=true]");
                    cmd(mc, "setblock 198 -60 -2 minecraft:red_carpet");
                    cmd(mc, "setblock 197 -60 -2 minecraft:red_carpet");
                    cmd(mc, "time set 18000");
                    cmd(mc, "tp @s 189 -55 -9 -45 30");
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                    mc.field_1690.field_1842 = true;
                    // 1600 calls, the longest wait in the file, before the night frame at home.
                    next(1600);
                }
                case 35 -> {
                    shot(mc, "pt_world_home_night");
                    cmd(mc, "time set 6000");
                    // The day frame is taken 41 calls after time is set back to 6000.
                    next(40);
                }
                case 36 -> {
                    shot(mc, "pt_world_home_day");
                    cmd(mc, "gamerule sendCommandFeedback false");
                    cmd(mc, "tp @s 26 -60 34 180 20");
                    mc.field_1690.field_1842 = false;
                    next(60);
                }
                case 37 -> {
                    cmd(mc, "vcomp card " + me + " 4 face");
                    next(30);
                }
                case 38 -> {
                    if (mc.field_1755 instanceof PetActionMenu m) {
                        // Each card step comes in a pair: the pointer is held over the row for the
                        // 4-call wait so the next frame shows it, then that row is clicked and the
                        // pointer reset to -1.
                        int[] r = m.demoRow("На плечо");
                        if (r != null) { PetActionMenu.demoMouseX = r[0]; PetActionMenu.demoMouseY = r[1]; }
                    } else {
                        log("карточка сфинкса не открылась");
                    }
                    next(4);
                }
                case 39 -> {
                    shot(mc, "pt_card_owner");
                    if (mc.field_1755 instanceof PetActionMenu m) {
                        int[] r = m.demoRow("На плечо");
                        if (r != null) m.method_25402(r[0], r[1], 0);
                    }
                    PetActionMenu.demoMouseX = -1;
                    PetActionMenu.demoMouseY = -1;
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                    next(40);
                }
                case 40 -> {
                    mc.field_1724.method_36457(8f);
                    // field_1842 is set true only around this frame and false again right after
                    // it.
                    mc.field_1690.field_1842 = true;
                    shot(mc, "pt_card_shoulder");
                    mc.field_1690.field_1842 = false;
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                    // Opens the card for index 4 without the face argument used in step 37.
                    cmd(mc, "vcomp card " + me + " 4");
                    next(20);
                }
                case 41 -> {
                    if (mc.field_1755 instanceof PetActionMenu m) {
                        int[] r = m.demoRow("Опустить");
                        if (r != null) { PetActionMenu.demoMouseX = r[0]; PetActionMenu.demoMouseY = r[1]; }
                    }
                    next(4);
                }
                case 42 -> {
                    shot(mc, "pt_card_onme");
                    if (mc.field_1755 instanceof PetActionMenu m) {
                        int[] r = m.demoRow("Опустить");
                        if (r != null) m.method_25402(r[0], r[1], 0);
                    }
                    PetActionMenu.demoMouseX = -1;
                    PetActionMenu.demoMouseY = -1;
                    next(40);
                }
                case 43 -> {
                    cmd(mc, "vcomp card " + me + " 3 face");
                    next(30);
                }
                case 44 -> {
                    if (mc.field_1755 instanceof PetActionMenu m) {
                        int[] r = m.demoRow("Погладить");
                        if (r != null) { PetActionMenu.demoMouseX = r[0]; PetActionMenu.demoMouseY = r[1]; }
                    }
                    next(4);
                }
                case 45 -> {
                    shot(mc, "pt_card_dog");
                    if (mc.field_1755 instanceof PetActionMenu m) {
                        int[] r = m.demoRow("Погладить");
                        if (r != null) m.method_25402(r[0], r[1], 0);
                    }
                    PetActionMenu.demoMouseX = -1;
                    PetActionMenu.demoMouseY = -1;
                    mc.field_1690.field_1842 = true;
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                    next(32);
                }
                case 46 -> {
                    shot(mc, "pt_card_pet");
                    next(36);
                }
                case 47 -> {
                    shot(mc, "pt_card_pet2");
                    // The main switch has no default branch; finish stops it here by setting step
                    // to 99, which fails the guard in tick.
                    finish(mc);
                }
            }
        }
    }

    private static void cmd(class_310 mc, String c) {
        // Sends the text through mc.field_1724.field_3944.method_45730; every command in this file
        // is written without a leading slash.
        mc.field_1724.field_3944.method_45730(c);
    }

    /**
     * Used only by the main scenario: advances step, sets the calls to skip and clears timeout for
     * the next poll.
     */
    private static void next(int ticks) {
        step++;
        wait = ticks;
        timeout = 0;
    }

    /**
     * Every scenario ends here; it sets the shared step, not the scenario's own counter, which is
     * what stops the other branches in tick.
     */
    private static void finish(class_310 mc) {
        log("готово");
        step = 99;
        if (QUIT) mc.method_1592();
    }

    private static void shot(class_310 mc, String name) {
        // Saves the image from mc.method_1522() under name.png in mc.field_1697, passing a
        // callback that does nothing, so the log line below is written as soon as the call
        // returns.
        class_318.method_22690(mc.field_1697, name + ".png",
                mc.method_1522(), t -> {});
        log("снимок " + name);
    }

    private static void log(String s) {
        // Every message goes to standard output with the [PetsAutoTest] prefix.
        System.out.println("[PetsAutoTest] " + s);
    }
}
