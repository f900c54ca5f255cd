// Stand-in for Minecraft 1.21.1 (client.texture.NativeImage): RGBA pixels, read and written as PNG through ImageIO.
package net.minecraft;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class class_1011 implements AutoCloseable { // client.texture.NativeImage
    private final BufferedImage image;

    public class_1011(int width, int height, boolean useStb) { this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)); }

    private class_1011(BufferedImage image) { this.image = image; }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) throw new IOException("Bad PNG");
        BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(read, 0, 0, null);
        return new class_1011(argb);
    }

    public int method_4307() { return image.getWidth(); }
    public int method_4323() { return image.getHeight(); }

    /** getColor: ABGR, as the game keeps it. */
    public int method_4315(int x, int y) { return toAbgr(image.getRGB(x, y)); }
    public void method_4305(int x, int y, int abgr) { image.setRGB(x, y, toAbgr(abgr)); }

    private static int toAbgr(int argb) { return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF; }

    public void method_4314(File file) throws IOException { ImageIO.write(image, "png", file); }

    /**
     * Frees nothing, since the pixels live in a heap BufferedImage, unlike Minecraft, whose close
     * releases the native pixel memory.
     */
    @Override public void close() { }
}
