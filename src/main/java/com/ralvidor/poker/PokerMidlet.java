/*
 * Starts the poker MIDlet once. It shows an intro screen, then a splash image while the game
 * singletons are created, the saved game state is loaded and both canvases get the display. It
 * then switches to the poker canvas, holding the splash for at least three seconds after it
 * appears. An optional application property overrides the gateway client's server URL, and on
 * destroy the poker canvas saves everything if it exists.
 */
package com.ralvidor.poker;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import intro.IntroScreen;
import intro.SplashScreen;
import network2.GatewayClient;
import poker.PokerCanvas;
import poker.TableCanvas;

public class PokerMidlet extends MIDlet {
    /**
     * Cleared on the first startApp call so a later call, such as a resume after pause, returns at
     * once instead of repeating setup.
     */
    private boolean canStart = true;
    PokerCanvas canvas = null;

    protected final void startApp() {
        if (!canStart) {
            return;
        }
        canStart = false;

        Display display = Display.getDisplay(this);
        IntroScreen introScreen = IntroScreen.create();
        introScreen.setCachedImage(Image.createImage(introScreen.getWidth(), introScreen.getHeight()));
        display.setCurrent(introScreen);
        introScreen.run();

        // Stays 0 if the splash image fails to load, which makes the elapsed time in the check
        // below very large, so no extra wait happens.
        long start = 0;
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        Runtime.getRuntime().gc();

        try {
            SplashScreen splash = new SplashScreen(Image.createImage("/splash.jpg"));
            start = System.currentTimeMillis();
            display.setCurrent(splash);
        } catch (IOException ex) {
        }

        GameState.getInstance();
        ScreenManager.getInstance();
        TableCanvas.getInstance();

        canvas = PokerCanvas.getInstance();
        canvas.init(this);

        GameState.getInstance().load();
        TableCanvas.getInstance().setDisplay(display);

        // Keep the splash screen visible for at least three seconds
        long now = System.currentTimeMillis();
        if (now - start < 3000) {
            try {
                Thread.sleep(3000 - (now - start));
            } catch (InterruptedException ex) {
            }
        }
        canvas.setDisplay(display);
        String serverUrl = this.getAppProperty("X-Ralvidor-GameServer");
        if (serverUrl != null) {
            GatewayClient.getInstance().setUrl(serverUrl);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    public final void exit() {
        this.notifyDestroyed();
    }

    protected final void destroyApp(boolean unconditional) {
        // canvas is still null if destroyApp runs before startApp assigned it, in which case
        // nothing is saved.
        if (canvas != null) {
            canvas.saveAll();
        }
    }
}
