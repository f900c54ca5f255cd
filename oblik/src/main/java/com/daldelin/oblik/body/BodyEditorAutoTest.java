/*
 * Runs a one-shot scripted walkthrough of the body editor from a per-tick hook, one stage per
 * call. It casts the editor skill, edits BodyEditorState, takes screenshots, applies the edits and
 * waits for the reply, then closes the window with an unsaved change. After that it applies a
 * preset, reopens the editor at interface scale 3, and finally opens the editor from the Oblik
 * panel. Three static counters hold the state: step picks the stage, wait skips that many calls
 * first, and timeout counts polls of a stage that waits for a window or a reply. next() advances
 * and resets both counters; finish() parks step at 99, which the default branch ignores.
 */
package com.daldelin.oblik.body;

import com.daldelin.oblik.gui.BodyEditorScreen;
import com.daldelin.oblik.gui.OblikScreen;
import com.daldelin.oblik.gui.OblikTab;
import com.daldelin.oblik.gui.SpellClientState;
import com.daldelin.oblik.network.OblikPackets;

import java.util.Arrays;

import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_5134;
import net.minecraft.class_5498;

/**
 * Авто-проверка редактора тела: без аргумента запуска не делает ничего.
 * Запуск с -Dvotiveoblik.autotest=body прогоняет сценарий один раз, снимая
 * экран по ходу, и пишет в стандартный поток. С -Dvotiveoblik.autotest.quit=true
 * по окончании закрывает игру.
 */
public final class BodyEditorAutoTest {
    private BodyEditorAutoTest() {}

    /**
     * Read once when the class loads, so setting the property later changes nothing; any value
     * other than "body" makes every tick a no-op.
     */
    private static final boolean ON = "body".equals(System.getProperty("votiveoblik.autotest"));
    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
     */
    private static final boolean QUIT = Boolean.getBoolean("votiveoblik.autotest.quit");
    /**
     * Index of the current stage; 99 after finish().
     */
    private static int step;
    /**
     * Number of tick calls still to skip before the current stage runs again.
     */
    private static int wait;
    /**
     * Polls made by the current stage; next() resets it to 0.
     */
    private static int timeout;

    public static void tick(class_310 mc) {
        // This return leaves all counters untouched, so calls made while either field is null
        // neither shorten a wait nor count toward a timeout.
        if (!ON || mc.field_1724 == null || mc.field_1687 == null) return;
        // Skipped calls never reach the switch, so next(40) means 40 idle calls before the next
        // stage runs.
        if (wait > 0) { wait--; return; }
        switch (step) {
            case 0 -> { // ждём данные умений
                if (!SpellClientState.hasData) {
                    // Without data this stage re-requests once every 21 calls (20 skipped plus
                    // this one) and never gives up. From the 31st retry it logs on each retry but
                    // keeps waiting, whereas later polling stages call finish().
                    SpellClientState.request();
                    wait = 20;
                    if (++timeout > 30) log("нет spells_data — умение не выдано?");
                    return;
                }
                log("умения: " + SpellClientState.spells.size() + ", кастую body_editor");
                SpellClientState.cast("body_editor");
                next(5);
            }
            case 1 -> { // ждём появления окна
                // Wait is 0 while polling, so each call adds one to timeout; after 201 calls
                // without the editor screen it logs the last cast result and stops.
                if (!(mc.field_1755 instanceof BodyEditorScreen)) {
                    if (++timeout > 200) {
                        log("окно не открылось, последний ответ: " + SpellClientState.lastResult);
                        finish(mc);
                    }
                    return;
                }
                // Index 0 of values is the figure logged as height, both here and after the
                // preset.
                log("окно открыто: рост " + BodyEditorState.values[0]
                        + ", пресетов " + BodyEditorState.presets.size()
                        + ", пропорции " + (BodyEditorState.partsLocked ? "недоступны" : "есть"));
                next(40);
            }
            case 2 -> { // снимок окна, правим значения
                shot(mc, "be_01_open");
                BodyEditorState.openSection = 3;
                BodyEditorState.pushUndo();
                BodyEditorState.set(0, 205f);
                // Indices 1, 2 and 3 all get the same 1.05.
                for (int i = 0; i < 3; i++) BodyEditorState.set(1 + i, 1.05f);
                BodyEditorState.set(4, 1.12f);
                BodyEditorState.set(14, 1.18f);
                BodyEditorState.set(17, 1.18f);
                next(20);
            }
            case 3 -> { // снимок правок, включаем сравнение
                shot(mc, "be_02_edited");
                BodyEditorState.compare = true;
                next(20);
            }
            case 4 -> { // снимок сравнения, приближаем и поворачиваем вид
                shot(mc, "be_03_compare");
                BodyEditorState.zoom = 2.2f;
                BodyEditorState.panPx = 260f;
                BodyEditorState.viewYaw = 35f;
                next(20);
            }
            case 5 -> { // снимок крупного плана, возвращаем вид
                shot(mc, "be_04_zoom");
                BodyEditorState.compare = false;
                BodyEditorState.zoom = 1f;
                BodyEditorState.panPx = 0f;
                BodyEditorState.viewYaw = -20f;
                BodyEditorState.openSection = 2;
                BodyEditorState.symArms = false; // проверяем асимметрию
                BodyEditorState.set(8, 1.25f);
                next(20);
            }
            case 6 -> { // снимок разных рук, возвращаем симметрию
                shot(mc, "be_05_arms");
                BodyEditorState.symArms = true;
                BodyEditorState.set(8, 1.0f);
                next(10);
            }
            // Stage 7 only adds 10 more idle calls before the check in stage 8.
            case 7 -> next(10);
            case 8 -> { // проверяем окно и применяем правки
                log("вернулись: окно=" + (mc.field_1755 instanceof BodyEditorScreen)
                        + ", правок " + BodyEditorState.changedCount());
                // Stage 9 then polls BodyEditorState.pending until it clears or 200 polls pass.
                BodyEditorScreen.applyCurrent();
                next(10);
            }
            case 9 -> { // ждём ответ сервера на применение
                if (BodyEditorState.pending) {
                    if (++timeout > 200) { log("сервер не ответил на применение"); finish(mc); }
                    return;
                }
                log("ответ: " + (BodyEditorState.statusOk ? "OK" : "ОТКАЗ") + " — " + BodyEditorState.status);
                next(60);
            }
            case 10 -> { // снимок после применения, меняем рост и закрываем окно
                shot(mc, "be_07_applied");
                // Height is raised by 10 from its current value, so the screen is closed with an
                // unapplied change; stage 11 captures whatever that close leaves on screen.
                BodyEditorState.set(0, BodyEditorState.values[0] + 10f);
                if (mc.field_1755 != null) mc.field_1755.method_25419();
                next(10);
            }
            case 11 -> { // снимок окна подтверждения
                shot(mc, "be_08_confirm");
                // Edits are reverted to original before the second close.
                BodyEditorState.loadAll(BodyEditorState.original); // откатываем правки
                if (mc.field_1755 != null) mc.field_1755.method_25419();
                next(20);
            }
            case 12 -> { // проверяем состояние после закрытия
                mc.field_1690.method_31043(class_5498.field_26666); // третье лицо, вид спереди
                log("после закрытия: экран=" + mc.field_1755 + ", active=" + BodyPreview.isActive()
                        + ", scale base=" + mc.field_1724.method_45326(class_5134.field_47760));
                // The values are read by the local player's UUID and logged as an array.
                float[] now = BodyPreview.readCurrent(mc.field_1724.method_5667());
                log("кэш bodyresizer: " + Arrays.toString(now));
                next(60);
            }
            case 13 -> { // снимок в мире, затем применяем пресет
                shot(mc, "be_09_world");
                mc.field_1690.method_31043(class_5498.field_26664); // вернуть камеру
                // The preset is sent without waiting for a reply; stage 14 recasts 40 calls later,
                // and stage 15 logs the height and presets that arrive after that.
                OblikPackets.sendSetHeight("preset", "morphit_adult");
                next(40);
            }
            case 14 -> {
                SpellClientState.cast("body_editor");
                next(5);
            }
            case 15 -> { // ждём второе окно
                if (!(mc.field_1755 instanceof BodyEditorScreen)) {
                    if (++timeout > 200) { log("второе окно не открылось: " + SpellClientState.lastResult); finish(mc); }
                    return;
                }
                // With no presets, first is null and the log prints "-" in its place.
                var first = BodyEditorState.presets.isEmpty() ? null : BodyEditorState.presets.get(0);
                log("после пресета: рост " + BodyEditorState.values[0]
                        + ", пресетов " + BodyEditorState.presets.size()
                        + ", первый " + (first == null ? "-" : first.key() + " «" + first.label() + "» " + first.values()[0]));
                // масштаб интерфейса 3
                mc.field_1690.method_42474().method_41748(3);
                mc.method_15993();
                BodyEditorState.openSection = 3;
                next(30);
            }
            case 16 -> { // снимок при масштабе 3
                shot(mc, "be_10_compact");
                // Scale is always set back to 2, whatever it was before stage 15.
                mc.field_1690.method_42474().method_41748(2); // вернуть масштаб 2
                mc.method_15993();
                if (mc.field_1755 != null) mc.field_1755.method_25419();
                next(20);
            }
            case 17 -> { // открываем Облик на вкладке персонажа
                log("закрыто: экран=" + mc.field_1755 + ", hudHidden=" + mc.field_1690.field_1842);
                mc.method_1507(new OblikScreen(OblikTab.CHARACTER));
                next(20);
            }
            case 18 -> { // переходим на вкладку «Внешность»
                // If the screen is not an OblikScreen, nothing is reopened, yet the step still
                // advances.
                if (mc.field_1755 instanceof OblikScreen os) os.reopenCustomization();
                next(30);
            }
            case 19 -> { // снимок умения в панели Облика, затем каст из меню
                shot(mc, "be_11_oblik_panel");
                SpellClientState.cast("body_editor");
                next(5);
            }
            case 20 -> { // ждём окно из панели
                if (!(mc.field_1755 instanceof BodyEditorScreen)) {
                    if (++timeout > 200) { log("из меню Облика окно не открылось: " + SpellClientState.lastResult); finish(mc); }
                    return;
                }
                // Closing here lets stage 21 log which screen, if any, is shown afterwards.
                mc.field_1755.method_25419(); // закрываем — должен лечь обратно в панель Облика
                next(30);
            }
            case 21 -> { // проверяем возврат в панель: снимок и состояние
                log("после закрытия из меню: экран=" + (mc.field_1755 == null ? "null"
                        : mc.field_1755.getClass().getSimpleName()));
                shot(mc, "be_12_back_to_panel");
                if (mc.field_1755 != null) mc.field_1755.method_25419();
                // The last stage ends the run without checking the logged screen.
                finish(mc);
            }
            // Reached at step 99 after finish() and for any unknown step.
            default -> {}
        }
    }

    /**
     * Every stage transition goes through here, so timeout never carries over from one stage to
     * the next.
     */
    private static void next(int ticks) { step++; wait = ticks; timeout = 0; }

    private static void finish(class_310 mc) {
        log("готово");
        step = 99;
        // Quits the game only when the quit property was set; otherwise the client stays open with
        // the test idle.
        if (QUIT) mc.method_1592();
    }

    private static void shot(class_310 mc, String name) {
        // The callback is empty and the log line follows at once, so "снимок" in the log does not
        // prove that the file was written.
        class_318.method_22690(mc.field_1697, name + ".png", mc.method_1522(), t -> {});
        log("снимок " + name);
    }

    private static void log(String s) { System.out.println("[OblikAutoTest] " + s); }
}
