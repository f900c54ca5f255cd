/*
 * Switches the main-arm option to the arm still there when exactly one arm is missing, and puts it
 * back once both are present. The first time it switches, the setting it had before goes to a
 * file, and restoring reads and deletes that file. apply works from the missing flags each call
 * together with the current option, so calling it again changes nothing once the option matches.
 */
package com.daldelin.oblik.body;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1306;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7172;

/**
 * Переключение основной руки, когда одной из рук нет. Исходная настройка
 * сохраняется в файл конфигурации и возвращается, когда обе руки на месте.
 */
public final class MainArmAuto {

    /**
     * Holds the enum name of the earlier setting. While this file exists, a switch is in effect.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("votiveoblik_mainarm.txt");

    private MainArmAuto(){}

    public static void apply(boolean leftMissing, boolean rightMissing) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1690 == null) return;
        class_7172<class_1306> opt = mc.field_1690.method_42552();
        class_1306 current = opt.method_41753();

        // основной становится оставшаяся рука
        class_1306 want = null;
        // Switches only when the missing arm is the current main arm. With both arms missing, want
        // stays null.
        if (rightMissing && !leftMissing && current == class_1306.field_6183) want = class_1306.field_6182;
        else if (leftMissing && !rightMissing && current == class_1306.field_6182) want = class_1306.field_6183;

        if (want != null) {
            // Written only if there is no saved value yet, so later switches keep the first
            // setting.
            if (readOriginal() == null)
                writeOriginal(current);
            set(mc, opt, want);
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(
                        want == class_1306.field_6182
                                ? "§7Основная рука теперь левая."
                                : "§7Основная рука теперь правая."), true);
            return;
        }

        // One or both arms still missing and no switch needed, so the option is kept as it is.
        if (leftMissing || rightMissing) return;

        class_1306 original = readOriginal();
        if (original == null) return; // исходная не сохранена
        // The file is deleted before restoring, even when the option already matches. A failed
        // delete is ignored.
        try { Files.deleteIfExists(FILE); } catch (Exception ex) {}
        if (current != original) {
            set(mc, opt, original);
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470(
                        original == class_1306.field_6182
                                ? "§7Основная рука снова левая."
                                : "§7Основная рука снова правая."), true);
        }
    }

    private static void set(class_310 mc, class_7172<class_1306> opt, class_1306 arm) {
        // Sets the value, then calls method_1640 and method_1643 on the same options object.
        opt.method_41748(arm);
        mc.field_1690.method_1640();
        mc.field_1690.method_1643();
    }

    private static class_1306 readOriginal() {
        try {
            if (!Files.exists(FILE)) return null;
            // A missing file, a read error or an unknown name all give null, which counts as no
            // saved setting.
            return class_1306.valueOf(Files.readString(FILE).trim());
        } catch (Exception ex) {
            return null;
        }
    }
    private static void writeOriginal(class_1306 arm) {
        // A failed write is ignored, and then nothing is restored later.
        try { Files.writeString(FILE, arm.name()); } catch (Exception ex) {}
    }
}
