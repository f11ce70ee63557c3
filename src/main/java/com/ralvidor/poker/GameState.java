package com.ralvidor.poker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import cards.Card;

/**
 * The game: one table of six seats, seat 0 the local player.
 */
public class GameState implements Runnable {
    private static GameState instance;

    /**
     * One seat of the table.
     */
    public static class Player {
        public int chips;
        public boolean folded;
        public boolean present;
    }

    public final Player[] players = new Player[6];
    public final Card[][] holeCards = new Card[6][2];
    public final Card[] communityCards = new Card[5];
    public final int[] pots = new int[6];
    public int lastPot;
    public int dealerButton = -1;
    public int smallBlindSeat = -1;
    public int bigBlindSeat = -1;
    public int actingSeat = -1;
    public int gameMode;
    public int tournamentType;
    public boolean connected;
    public boolean localSeated;
    public int maxBet;
    public int lowestChips;
    public int highBet;
    public int lowBet;
    public boolean aiPlayers = true;
    public boolean tableOpen;
    public boolean joined;
    public boolean rebuyAllowed;

    public static final GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    private GameState() {
        for (int i = 0; i < 6; i++) {
            players[i] = new Player();
        }
    }

    public final void run() {
        throw new UnsupportedOperationException("GameState.run: the game is not written yet");
    }

    public final boolean isRunning() {
        return false;
    }

    /**
     * True while no game is in progress.
     */
    public final boolean isBusy() {
        return true;
    }

    public final int pot() {
        return players[0].chips;
    }

    public final void setPot(int chips) {
        players[0].chips = chips;
    }

    public final void configure(int minBuyIn, int maxBuyIn, int defaultBuyIn, int bigBlind) {
        throw new UnsupportedOperationException("GameState.configure: cash tables are not written yet");
    }

    public final void configureLimits(int playerCount, int days) {
        throw new UnsupportedOperationException("GameState.configureLimits: tournaments are not written yet");
    }

    public final void setBigBlind(int bigBlind) {
        throw new UnsupportedOperationException("GameState.setBigBlind: online play is not written yet");
    }

    public final void reset() {
    }

    public final void settle() {
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeBoolean(false);
    }

    public final void load(DataInputStream in, int version) throws IOException {
        in.readBoolean();
    }

    public final void load() {
    }
}
