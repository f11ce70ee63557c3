package poker;

import intro.TextRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game's images, by id (the resource /img/<id>.png), its fonts and its amounts.
 */
public final class Sprites {
    private Sprites() {
    }

    public static Image load(int id) throws IOException {
        return Image.createImage("/img/" + id + ".png");
    }

    /**
     * Returns the handle of a font preset for TextRenderer. The system fonts need no spacing, so
     * the other two values change nothing.
     */
    public static int loadFont(int preset, int spacing, int flags) {
        return TextRenderer.preset(preset);
    }

    /**
     * Appends an amount with thousands separators, e.g. 1250000 as "1,250,000".
     */
    public static void appendNumber(StringBuffer buffer, long amount) {
        if (amount < 0) {
            buffer.append('-');
            amount = -amount;
        }
        String digits = Long.toString(amount);
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                buffer.append(',');
            }
            buffer.append(digits.charAt(i));
        }
    }
}
