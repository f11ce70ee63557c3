/*
 * Full-screen game canvas that maps the two soft keys to custom actions 30 and 31 and reports a
 * fixed height of 208.
 */
package ui;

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
    public final int getGameAction(int keyCode) {
        int action = 0;
        if (keyCode == -6) {
            action = 30;
        } else if (keyCode == -7) {
            action = 31;
        }
        if (action == 0) {
            // With the flag cleared, digit, '*' and '#' keys skip this lookup and return 0, while
            // every other key uses the standard mapping.
            if (fullScreenFlag || (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND) {

                action = super.getGameAction(keyCode);
            }
        }

        return action;
    }

    public final int getScreenWidth() {
        return getWidth();
    }

    public final int getScreenHeight() {
        return getHeight();
    }

    public final int getHeight() {
        // Fixed regardless of the actual canvas size, so getScreenHeight also returns 208.
        return 208;
    }

    public final void sizeChanged(int w, int h) {
    }
}
