// Stand-in for Minecraft 1.21.1 (client.util.ScreenshotRecorder): writes a blank PNG of the window's size.
package net.minecraft;

import java.io.File;
import java.util.function.Consumer;

public class class_318 { // client.util.ScreenshotRecorder
    public static void method_22690(File gameDirectory, String fileName, class_276 framebuffer, Consumer<class_2561> messageReceiver) {
        File dir = new File(gameDirectory, "screenshots");
        File file = new File(dir, fileName == null ? "screenshot.png" : fileName);
        try {
            dir.mkdirs();
            // Saves a blank image of the framebuffer's size, where Minecraft captures the rendered
            // pixels.
            new class_1011(framebuffer.textureWidth, framebuffer.textureHeight, true).method_4314(file);
            messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (Exception e) {
            messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
