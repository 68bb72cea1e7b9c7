import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

// This class provides drawing functionality for the game.
public class Painter {
    // The graphics context for drawing
    private Graphics graphics;
    
    // The translation
    private int offsetX, offsetY;
    
    // The current font
    private TextFont font;
    
    // Current clip rectangle
    private Rectangle clipBounds = new Rectangle();
    
    // Constructor
    public Painter(Graphics graphics) {
        this.graphics = graphics;
        // The default font is set on the graphics at once, so measurements and drawing use the
        // same font from the start.
        font = TextFont.getDefault();
        this.graphics.setFont(font.getFont());
    }
    
    // Returns the graphics context
    Graphics getGraphics() {
        return graphics;
    }
    
    // Translate the origin
    public void translate(int addX, int addY) {
        // Tracks the total translation, since Graphics.translate is cumulative too.
        offsetX += addX;
        offsetY += addY;
        graphics.translate(addX, addY);
    }
    
    // Set the current color
    public void setColor(int rgb) {
        graphics.setColor(new Color(rgb));
    }
    
    // Sets the current font
    public void setFont(TextFont font) {
        // Null falls back to the default, so the text methods never see a null font.
        if (font == null) {
            font = TextFont.getDefault();
        }
        this.font = font;
        graphics.setFont(font.getFont());
    }
    
    // Gets clip x
    public int getClipX() {
        // Fills the reused rectangle instead of allocating one per call.
        return graphics.getClipBounds(clipBounds).x;
    }
    
    // Gets clip y
    public int getClipY() {
        return graphics.getClipBounds(clipBounds).y;
    }
    
    // Gets clip width
    public int getClipWidth() {
        return graphics.getClipBounds(clipBounds).width;
    }
    
    // Gets clip height
    public int getClipHeight() {
        return graphics.getClipBounds(clipBounds).height;
    }
    
    // Clip by rectangle
    public void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }
    
    // Set clip
    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
    
    // Draw a line
    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    // Fill a rectangle with the current color
    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }
    
    // Draw a rectangle
    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }
    
    // Fill a arc with the current color
    public void fillArc(int x, int y, int width, int height, int angle1, int angle2) {
        graphics.fillArc(x, y, width, height, angle1, angle2);
    }
    
    // Draw an arc
    public void drawArc(int x, int y, int width, int height, int angle1, int angle2) {
        graphics.drawArc(x, y, width, height, angle1, angle2);
    }
    
    // Draw string at given position.
    public void drawText(String text, int x, int y, int anchor) {
        // Anchor bits are tested separately: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 64 BASELINE. Setting
        // RIGHT and HCENTER together shifts by both.
        if ((anchor & 8) != 0) { // RIGHT
            x -= font.stringWidth(text);
        }
        if ((anchor & 1) != 0) { // HCENTER
            x -= font.stringWidth(text) / 2;
        }
        if ((anchor & 32) != 0) { // BOTTOM
            y -= font.getHeight();
        }
        if ((anchor & 64) != 0) { // BASELINE
            y -= font.getAscent();
        }
        
        // Map to Java pixel pos - where y is baseline
        y += font.getAscent();
        graphics.drawString(text, x, y);
    }
    
    // Draws string at given position.
    public void drawTextBox(String text, int offset, int length, int x, int y, int anchor) {
        // Copies the string each call; offset and length index into that copy.
        char[] data = text.toCharArray();
        drawCharsBox(data, offset, length, x, y, anchor);
    }
    
    // Draws string at given position.
    public void drawCharsBox(char[] data, int offset, int length, int x, int y, int anchor) {
        if ((anchor & 8) != 0) { // RIGHT
            x -= font.charsWidth(data, offset, length);
        }
        if ((anchor & 1) != 0) { // HCENTER
            x -= font.charsWidth(data, offset, length) / 2;
        }
        if ((anchor & 32) != 0) { // BOTTOM
            y -= font.getHeight();
        }
        if ((anchor & 64) != 0) { // BASELINE
            y -= font.getAscent();
        }
        
        // Map to Java pixel pos - where y is baseline
        y += font.getAscent();
        graphics.drawChars(data, offset, length, x, y);
    }
    
    
    // Draw a bitmap
    public void drawImage(Bitmap bitmap, int x, int y, int anchor) {
        // Images honour VCENTER (bit 2) but ignore BASELINE.
        if ((anchor & 8) != 0) { // RIGHT
            x -= bitmap.getWidth();
        }
        if ((anchor & 1) != 0) { // HCENTER
            x -= bitmap.getWidth() / 2;
        }
        if ((anchor & 32) != 0) { // BOTTOM
            y -= bitmap.getHeight();
        }
        if ((anchor & 2) != 0) { // VCENTER
            y -= bitmap.getHeight() / 2;
        }
        graphics.drawImage(bitmap.getImage(), x, y, null);
    }
}
