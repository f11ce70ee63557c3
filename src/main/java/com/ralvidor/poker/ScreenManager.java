package com.ralvidor.poker;

/**
 * The single screen manager, created early at start.
 */
public class ScreenManager {
    private static ScreenManager instance;

    private ScreenManager() {
    }

    public static final ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }
}
