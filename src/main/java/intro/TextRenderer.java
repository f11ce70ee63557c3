/*
 * Maps a preset number to a MIDP font and a colour held in two parallel arrays, then draws,
 * measures and wraps text with them. Only preset clamps a bad number; the other methods index the
 * arrays directly, so callers pass a number it has checked. wrap returns line start offsets and
 * splitLines turns those offsets into strings without their trailing control characters.
 */
package intro;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the game's font presets: MIDP system fonts, each with its own colour. A font
 * handle is the preset's number.
 */
public final class TextRenderer {
    /**
     * Same index as COLOURS; several presets share a font and differ only in colour.
     */
    private static final Font[] FONTS = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
    };
    private static final int[] COLOURS = {
        0xCC0000, 0xFFFFFF, 0xFED86A, 0xFFFFFF, 0x808080, 0xFFFFFF, 0xFFFFFF, 0xFED86A
    };

    private TextRenderer() {
    }

    /**
     * Out-of-range numbers fall back to preset 1, so preset(9) and preset(-1) both give 1.
     */
    public static int preset(int preset) {
        return preset >= 0 && preset < FONTS.length ? preset : 1;
    }

    public static int fontHeight(int font) {
        return FONTS[font].getHeight();
    }

    public static int charWidth(int font, char c) {
        return FONTS[font].charWidth(c);
    }

    public static int stringWidth(int font, String s) {
        return s == null ? 0 : FONTS[font].stringWidth(s);
    }

    public static void draw(Graphics g, int font, String s, int x, int y, int anchor) {
        if (s != null) {
            draw(g, font, s, 0, s.length(), x, y, anchor);
        }
    }

    /**
     * Draws length characters from offset; line ends at the end of the piece are left out.
     */
    public static void draw(Graphics g, int font, String s, int offset, int length, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        // Trailing characters below a space, such as '\n', are trimmed; a piece made only of them
        // draws with length 0.
        while (length > 0 && s.charAt(offset + length - 1) < ' ') {
            length--;
        }
        g.setFont(FONTS[font]);
        g.setColor(COLOURS[font]);
        g.drawSubstring(s, offset, length, x, y, anchor);
    }

    /**
     * Returns the offsets at which the lines of s start when it is broken to fit width: at a line
     * end, else (with words set) after the last space that fits, else where the width runs out.
     */
    public static int[] wrap(String s, int font, int width, boolean words) {
        if (s == null) {
            s = "";
        }
        Font f = FONTS[font];
        // Grows by doubling when full, so there is no fixed limit on the line count.
        int[] starts = new int[8];
        int count = 0;
        int start = 0;
        do {
            if (count == starts.length) {
                int[] more = new int[count * 2];
                System.arraycopy(starts, 0, more, 0, count);
                starts = more;
            }
            starts[count++] = start;
            int end = start;
            int space = -1;
            int lineWidth = 0;
            while (end < s.length() && s.charAt(end) != '\n') {
                lineWidth += f.charWidth(s.charAt(end));
                // The end > start test keeps at least one character per line even when that
                // character alone is wider than width, so every pass moves forward.
                if (lineWidth > width && end > start) {
                    break;
                }
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            if (end < s.length() && s.charAt(end) == '\n') {
                start = end + 1;
            } else if (end < s.length()) {
                // At an overflow with words set, the line breaks after the last space seen: for
                // "hello world" where the width runs out at 'r', the next line starts at 'w'; with
                // no space after start it breaks at the character that overflowed.
                start = words && space > start ? space + 1 : end;
            } else {
                start = end;
            }
        } while (start < s.length());
        int[] result = new int[count];
        System.arraycopy(starts, 0, result, 0, count);
        return result;
    }

    public static String[] splitLines(String s, int[] offsets) {
        String[] lines = new String[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            int end = i + 1 < offsets.length ? offsets[i + 1] : s.length();
            // Control characters before the next line's start, such as the consumed '\n', are
            // trimmed off this line.
            while (end > offsets[i] && s.charAt(end - 1) < ' ') {
                end--;
            }
            lines[i] = s.substring(offsets[i], end);
        }
        return lines;
    }
}
