// Stand-in for Minecraft 1.21.1 (client.option.GameOptions): key bindings and a few options, saved to options.txt.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class class_315 { // client.option.GameOptions
    /**
     * Only these bindings exist; Minecraft also defines attack, use, chat and more.
     */
    private static final String MOVEMENT = "key.categories.movement", GAMEPLAY = "key.categories.gameplay", INVENTORY = "key.categories.inventory";
    public final class_304 field_1894 = new class_304("key.forward", 87, MOVEMENT);
    public final class_304 field_1913 = new class_304("key.left", 65, MOVEMENT);
    public final class_304 field_1881 = new class_304("key.back", 83, MOVEMENT);
    public final class_304 field_1849 = new class_304("key.right", 68, MOVEMENT);
    public final class_304 field_1903 = new class_304("key.jump", 32, MOVEMENT);
    public final class_304 field_1832 = new class_304("key.sneak", 340, MOVEMENT);
    public final class_304 field_1867 = new class_304("key.sprint", 341, MOVEMENT);
    public final class_304 field_1822 = new class_304("key.inventory", 69, INVENTORY);
    public final class_304 field_1831 = new class_304("key.swapOffhand", 70, INVENTORY);
    public final class_304 field_1869 = new class_304("key.drop", 81, INVENTORY);
    public final class_304[] field_1852 = new class_304[9];
    public boolean field_1842;
    private class_5498 perspective = class_5498.field_26664;
    private final File optionsFile;
    private final class_7172<Integer> guiScale;
    private final class_7172<class_1306> mainArm = new class_7172<>("mainHand", class_1306.field_6183, v -> { });

    public class_315(class_310 client, File runDirectory) {
        for (int i = 0; i < 9; i++) field_1852[i] = new class_304("key.hotbar." + (i + 1), 49 + i, INVENTORY);
        this.optionsFile = new File(runDirectory, "options.txt");
        this.guiScale = new class_7172<>("guiScale", 0, v -> client.method_15993());
    }

    public class_7172<Integer> method_42474() { return guiScale; }
    public class_7172<class_1306> method_42552() { return mainArm; }
    public void method_31043(class_5498 perspective) { this.perspective = perspective; }
    public void method_1643() { }

    public void method_1640() {
        List<String> lines = new ArrayList<>();
        // Only these three lines are saved, not the key bindings; Minecraft writes every option
        // and each binding's key to options.txt.
        lines.add("guiScale:" + guiScale.method_41753());
        lines.add("mainHand:" + mainArm.method_41753());
        lines.add("hideGui:" + field_1842);
        try {
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("Failed to save options: " + e);
        }
    }
}
