/*
 * Wraps an AWT Font and its metrics, built from three flag ints. Bit 32 of the first picks
 * Monospaced over SansSerif, and bits 1 and 2 of the second add bold and italic. Bits 16 and 8 of
 * the third pick the large or small size, with medium otherwise. get caches instances in a
 * 128-slot table. A static extra ascent is added to getAscent unless an instance turns it off.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

public final class TextFont {
    public static int largeSize;
    public static int mediumSize;
    public static int smallSize;
    private int styleFlags;
    private int styleBits;
    private int sizeFlags;
    private Font font;
    private FontMetrics metrics;
    private static TextFont[] cache;
    private static int extraAscent;
    private boolean useExtra;

    static {
        largeSize = 14;
        mediumSize = 12;
        smallSize = 10;
        cache = new TextFont[128];
        extraAscent = 0;
    }

    private TextFont(int flags, int bits, int sizes) {
        // New fonts start with the extra ascent enabled.
        useExtra = true;
        styleFlags = flags;
        styleBits = bits;
        sizeFlags = sizes;
        String family;
        if ((styleFlags & 32) != 0) {
            family = "Monospaced";
        } else {
            family = "SansSerif";
        }
        int style = 0;
        if (styleBits == 0) {
            style = 0;
        } else {
            if ((styleBits & 1) != 0) {
                style = style | Font.BOLD;
            }
            if ((styleBits & 2) != 0) {
                style = style | Font.ITALIC;
            }
        }
        int size;
        // Bit 16 takes priority over bit 8: sizes 24 gives largeSize, 14.
        if ((sizeFlags & 16) != 0) {
            size = largeSize;
        } else if ((sizeFlags & 8) != 0) {
            size = smallSize;
        } else {
            size = mediumSize;
        }
        font = new Font(family, style, size);
        metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    public static TextFont getDefault() {
        return get(0, 0, 0);
    }

    public static TextFont get(int flags, int bits, int sizes) {
        // The slot is the three ints OR'd together modulo 128; flags 32, bits 1 and sizes 16 give
        // slot 49. A filled slot returns the font already stored there.
        int cacheIndex = (flags | bits | sizes) % cache.length;
        TextFont font = cache[cacheIndex];
        if (font == null) {
            font = new TextFont(flags, bits, sizes);
            cache[cacheIndex] = font;
        }
        return font;
    }

    public int getHeight() {
        return metrics.getHeight();
    }

    public int getAscent() {
        // The extra ascent is shared by every font, so setExtraAscent changes all ascents at once.
        return metrics.getAscent() + (useExtra ? extraAscent : 0);
    }

    public int charsWidth(char[] chars, int start, int length) {
        return metrics.charsWidth(chars, start, length);
    }

    public int stringWidth(String str) {
        return metrics.stringWidth(str);
    }

    Font getFont() {
        return font;
    }

    static void setExtraAscent(int ascent) {
        extraAscent = ascent;
    }

    void setUseExtra(boolean use) {
        useExtra = use;
    }
}
