package poker;

import intro.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ui.GameScreen;

/**
 * An amount between min and max, moved by a step: UP and RIGHT raise it, DOWN and LEFT lower it.
 * It is drawn as its title and amount over a bar that shows where the amount lies in the range.
 */
public class BetSlider {
    private final GameScreen owner;
    private final int font;
    private String title = "";
    private int step;
    public int min;
    public int max;
    public int value;
    private final StringBuffer text = new StringBuffer();

    public BetSlider(GameScreen owner, int font) {
        this.owner = owner;
        this.font = font;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * A step of -1 steps by the minimum.
     */
    public final void setRange(int min, int max, int step, int value) {
        this.min = min;
        this.max = max;
        this.step = step == -1 ? min : step;
        setValue(value);
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value > max ? max : value < min ? min : value;
    }

    public final void keyPressed(int gameAction) {
        int by = step > 0 ? step : 1;
        if (gameAction == Canvas.UP || gameAction == Canvas.RIGHT) {
            setValue(value > max - by ? max : value + by);
        } else if (gameAction == Canvas.DOWN || gameAction == Canvas.LEFT) {
            setValue(value < min + by ? min : value - by);
        }
        owner.repaint();
    }

    /**
     * The amount moves on the press alone.
     */
    public final void keyReleased(int gameAction) {
    }

    public final int getWidth() {
        text.setLength(0);
        text.append(title);
        Sprites.appendNumber(text, max);
        return TextRenderer.stringWidth(font, text.toString()) + 4;
    }

    public final int getHeight() {
        return TextRenderer.fontHeight(font) + 5;
    }

    public final void paint(Graphics g, int x, int y, int anchor) {
        int width = getWidth();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        text.setLength(0);
        text.append(title);
        Sprites.appendNumber(text, value);
        TextRenderer.draw(g, font, text.toString(), x + 2, y, Graphics.TOP | Graphics.LEFT);
        int barY = y + TextRenderer.fontHeight(font) + 1;
        g.setColor(0x626262);
        g.fillRect(x, barY, width, 3);
        g.setColor(0xCC0000);
        g.fillRect(x, barY, max > min ? (int) ((long) (value - min) * width / (max - min)) : width, 3);
    }
}
