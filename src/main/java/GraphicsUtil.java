/*
 * Builds off-screen images in the default screen's configuration. createImageFrom copies a
 * Bitmap's image, at its own width and height, into such an image.
 */
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

public class GraphicsUtil {
    public static GraphicsConfiguration getDefaultConfiguration() {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice screen = environment.getDefaultScreenDevice();
        return screen.getDefaultConfiguration();
    }

    public static BufferedImage createCompatibleImage(int width, int height) {
        GraphicsConfiguration configuration = getDefaultConfiguration();
        // With BITMASK transparency, each pixel is either fully opaque or fully transparent.
        return configuration.createCompatibleImage(width, height, Transparency.BITMASK);
    }

    public static BufferedImage createImageFrom(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        BufferedImage image = createCompatibleImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.drawImage(bitmap.getImage(), 0, 0, null);
        // Disposing the Graphics releases it, and the image keeps what was drawn.
        graphics.dispose();
        return image;
    }
}
