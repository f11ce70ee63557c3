package ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {
    private boolean fullScreenFlag = true;

    public GameScreen() {
        super(false);
        setFullScreenMode(true);
    }

    public final void setFullScreenFlag(boolean b) {
        fullScreenFlag = b;
    }

    // Soft keys map to custom actions; digit, '*' and '#' keys are only mapped while the flag is set
    public final int getGameAction(int p1) {
        int i = 0;
        if (p1 == -6) {
            i = 30;
        } else if (p1 == -7) {
            i = 31;
        }
        if (i == 0) {
            // With the flag cleared, key 50 ('2') returns 0 instead of a game action.
            if (fullScreenFlag || (p1 < 48 || p1 > 57) && p1 != 42 && p1 != 35) {

                i = super.getGameAction(p1);
            }
        }

        return i;
    }

    public final int getScreenWidth() {
        return ((Canvas) this).getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final int getHeight() {
        // Height is fixed at 208 whatever the real canvas size, so getScreenHeight also returns
        // 208.
        return 208;
    }

    /**
     * Size changes are ignored.
     */
    public final void sizeChanged(int p1, int p2) {
    }
}
