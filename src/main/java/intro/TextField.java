/*
 * Keeps a text of at most capacity characters with a caret inside it, edits it from key presses
 * and paints it. keyPressed picks one path per press: the clear key deletes, digit keys insert or
 * cycle letters, printable codes insert, LEFT and RIGHT move the caret. lastKey, tapIndex and
 * lastTapTime link one digit press to the next, and any other input or setText breaks that link.
 * paint scrolls the text so the caret stays visible and restores the caller's clip afterwards.
 */
package intro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An editable field drawn on a canvas. Restriction 1 takes text, 2 only digits; the flag 0x10
 * draws the field with a frame. Text comes by multi-tap on the phone keypad (a quick second press
 * of the same key changes the last letter) or as typed characters; LEFT and RIGHT move the caret
 * and the clear key (-8) deletes before it.
 */
public class TextField {
    /**
     * Only the low four bits of restriction are compared with this, so the frame flag can be
     * added: 0x12 gives a framed digits-only field.
     */
    public static final int NUMBERS = 2;
    /**
     * Indexed by the digit key minus KEY_NUM0; each entry ends with the digit itself, which
     * digits-only fields insert, and multi-tap cycles through the whole entry, so key 2 gives a,
     * b, c, 2, then a again.
     */
    private static final String[] KEYPAD = {
        " 0", ".,?!'-@1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
    };
    private static final long MULTI_TAP_TIME = 1000L;

    private final StringBuffer text = new StringBuffer();
    private final int capacity;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private final int font;
    private final int restriction;
    private int caret;
    private int color;
    private boolean selected;
    /**
     * The key code of the previous digit press, or 0 after any other input, so the next digit
     * starts a new letter.
     */
    private int lastKey;
    private int tapIndex;
    private long lastTapTime;

    public TextField(String text, int capacity, int x, int y, int width, int height, int font, int restriction) {
        this.capacity = capacity;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.restriction = restriction;
        setText(text);
    }

    public final String getText() {
        return text.toString();
    }

    public final void setText(String s) {
        text.setLength(0);
        if (s != null) {
            // Cutting to capacity here lets insert rely on the length never exceeding capacity.
            text.append(s.length() > capacity ? s.substring(0, capacity) : s);
        }
        caret = text.length();
        lastKey = 0;
    }

    public final void setCaret(int position) {
        // Clamps into 0..length: with text "abc", setCaret(-1) gives 0 and setCaret(7) gives 3.
        caret = position < 0 ? 0 : position > text.length() ? text.length() : position;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getHeight() {
        return height;
    }

    public final void keyPressed(int gameAction, int keyCode) {
        long now = System.currentTimeMillis();
        if (keyCode == -8) {
            if (caret > 0) {
                text.deleteCharAt(--caret);
            }
            lastKey = 0;
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            String letters = KEYPAD[keyCode - Canvas.KEY_NUM0];
            if ((restriction & 15) == NUMBERS) {
                insert(letters.charAt(letters.length() - 1));
            } else if (keyCode == lastKey && now - lastTapTime < MULTI_TAP_TIME && caret > 0) {
                tapIndex = (tapIndex + 1) % letters.length();
                text.setCharAt(caret - 1, letters.charAt(tapIndex));
            } else {
                tapIndex = 0;
                insert(letters.charAt(0));
            }
            lastKey = keyCode;
            lastTapTime = now;
            return;
        } else if (keyCode > ' ' && keyCode < 127) {
            // Digits-only fields accept typed characters only in '0'..'9'.
            if ((restriction & 15) != NUMBERS || keyCode >= '0' && keyCode <= '9') {
                insert((char) keyCode);
            }
            lastKey = 0;
        } else if (gameAction == Canvas.LEFT) {
            setCaret(caret - 1);
            lastKey = 0;
        } else if (gameAction == Canvas.RIGHT) {
            setCaret(caret + 1);
            lastKey = 0;
        }
    }

    private void insert(char c) {
        // When the field is full the character is dropped and the caret stays put.
        if (text.length() < capacity) {
            text.insert(caret++, c);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        if ((restriction & 0x10) != 0 || selected) {
            g.setColor(selected ? 0xCC0000 : color);
            g.drawRect(x, y, width - 1, height - 1);
        }
        // The end of a long text is shown, so the caret stays in view.
        int start = 0;
        // Drops leading characters until the part from start to the caret fits within width minus
        // 6; this stops at the latest when start reaches caret, where the width is 0.
        while (TextRenderer.stringWidth(font, text.toString().substring(start, caret)) > width - 6) {
            start++;
        }
        String shown = text.toString().substring(start);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clips to the field's box so long text is cut at its edge; the saved clip is put back at
        // the end.
        g.clipRect(x, y, width, height);
        TextRenderer.draw(g, font, shown, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        if (selected) {
            // The caret's x is measured from start, matching the scrolled text that was drawn.
            int caretX = x + 2 + TextRenderer.stringWidth(font, shown.substring(0, caret - start));
            g.setColor(color);
            g.drawLine(caretX, y + 2, caretX, y + height - 3);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
