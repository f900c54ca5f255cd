// Stand-in for Minecraft 1.21.1 (client.MinecraftClient): the client the runner starts, with its window, options,
// local player and world; tasks given to execute() run when the runner reaches them.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.main.Main;

import java.io.File;

public class class_310 extends class_1255<Runnable> implements class_3678 { // client.MinecraftClient
    private static class_310 instance;

    public final File field_1697;
    public final class_315 field_1690;
    public final class_329 field_1705 = new class_329();
    public final class_312 field_1729 = new class_312();
    public final class_309 field_1774 = new class_309();
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public class_638 field_1687;
    public class_746 field_1724;
    public class_636 field_1761;
    public class_437 field_1755;
    private final class_1041 window;
    private final class_1060 textureManager = new class_1060();
    private final class_918 itemRenderer = new class_918();
    private final class_1144 soundManager = new class_1144();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_374 toastManager = new class_374();
    private final class_4074 statusEffectSpriteManager = new class_4074();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_276 framebuffer;
    /**
     * The tick delta is always 1; Minecraft's counter gives the fraction of a tick elapsed since
     * the last tick.
     */
    private final class_9779 renderTickCounter = ignoreFreeze -> 1.0F;
    private boolean running = true;

    public class_310(File runDirectory, int width, int height) {
        instance = this;
        this.field_1697 = runDirectory;
        this.window = new class_1041(width, height);
        this.framebuffer = new class_276(width, height);
        this.field_1690 = new class_315(this, runDirectory);
        method_15993();
    }

    public static class_310 method_1551() { return instance; }

    /** Joins a world as the given player. */
    public void joinWorld(GameProfile profile) {
        field_1687 = new class_638();
        field_1724 = new class_746(field_1687, new class_634(profile));
        field_1761 = new class_636();
        field_1687.addEntity(field_1724);
        field_1729.method_1612();
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        // A null screen stays null here; Minecraft opens the title screen when there is no world,
        // or the death screen for a dead player.
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
        // A screen frees the cursor; back in the world it is grabbed again.
        if (screen != null) field_1729.method_1610();
        else if (field_1687 != null) field_1729.method_1612();
        Main.emit("screen " + (screen == null ? "none" : screen.getClass().getName()));
    }

    @Override public void method_15993() {
        window.method_15997(window.method_4476(field_1690.method_42474().method_41753()));
        if (field_1755 != null) field_1755.method_25423(this, window.method_4486(), window.method_4502());
    }

    public class_1041 method_22683() { return window; }
    public class_3300 method_1478() { return class_3300.CLASS_PATH; }
    public class_1060 method_1531() { return textureManager; }
    public class_918 method_1480() { return itemRenderer; }
    public class_1144 method_1483() { return soundManager; }
    public class_898 method_1561() { return entityRenderDispatcher; }
    public class_634 method_1562() { return field_1724 == null ? null : field_1724.field_3944; }
    public class_374 method_1566() { return toastManager; }
    public class_4074 method_18505() { return statusEffectSpriteManager; }
    /**
     * This is always null, so no overlay is ever open; Minecraft returns whichever overlay is
     * showing.
     */
    public class_4071 method_18506() { return null; }
    public class_4599 method_22940() { return bufferBuilders; }
    public class_276 method_1522() { return framebuffer; }
    public class_9779 method_60646() { return renderTickCounter; }
    public void method_1592() { running = false; }
    public boolean isRunning() { return running; }
}
