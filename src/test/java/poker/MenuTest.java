/*
 * Drives the real MIDlet through MidletDriver, started once for the class, checking the main menu
 * and its help, the options, the bankroll reset, the casino floor buy-in and what survives a Quit.
 * All tests share one running MIDlet, so each begins back on the main menu, and tests that change
 * the bankroll put it back to 500 at their end.
 */
package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static poker.MidletDriver.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the menus with their help texts, the options and the saved settings, run from the
 * MIDlet's start.
 */
public class MenuTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        start(null);
    }

    @Before
    public void home() {
        // Whatever screen the previous test left open, BACK is pressed until screen 0, the main
        // menu, is on top.
        while (screen() != 0) {
            key(BACK);
        }
    }

    @Test
    public void startShowsTheMainMenuWithCash() {
        assertEquals(500L, cash());
        assertFalse("no game to continue", enabled()[0]);
    }

    @Test
    public void menusMoveSelectGoBackAndShowHelp() {
        for (int i = 0; i < 6; i++) {
            key(UP);
        }
        assertEquals("Continue is disabled, so the cursor stops below it", 1, cursor());
        key(DOWN);
        assertEquals("Single Player", labels()[cursor()]);
        select("Single Player");
        assertEquals(1, screen());
        // Help opens screen 4 over the current screen, and BACK returns to that screen rather than
        // to the main menu.
        key(HELP);
        assertEquals(4, screen());
        assertTrue(message().startsWith("Casino Floor lists"));
        key(BACK);
        assertEquals(1, screen());
        key(BACK);
        assertEquals(0, screen());
        select("Options");
        select("Credits");
        assertEquals(3, screen());
        assertTrue(message().contains("Ralvidor"));
    }

    @Test
    public void helpTextScrollsWithUpAndDown() {
        key(HELP);
        int lines = ((int[]) get(canvas(), "messageOffsets")).length;
        int visible = (Integer) get(canvas(), "rowsVisible");
        assertTrue("the main help is longer than a screen", lines > visible);
        assertEquals(1, cursor());
        for (int i = 0; i < lines; i++) {
            key(DOWN);
        }
        // DOWN stops once the last line is at the bottom: with, say, 20 lines and 8 rows the
        // cursor goes from 1 to 14 and no further.
        assertEquals("the last line is shown last", lines - visible + 2, cursor());
        key(UP);
        assertEquals(lines - visible + 1, cursor());
    }

    @Test
    public void optionsToggleAndSwitchCards() {
        select("Options");
        assertArrayEquals(new String[] { "Animations On", "Turbo Off", "Colour Cards Off" },
                new String[] { labels()[0], labels()[1], labels()[2] });
        // Each selection flips its option and relabels its row.
        select("Animations On");
        select("Turbo Off");
        select("Colour Cards Off");
        assertArrayEquals(new String[] { "Animations Off", "Turbo On", "Colour Cards On" },
                new String[] { labels()[0], labels()[1], labels()[2] });
        assertTrue(table().colourCards);
        select("Switch Cards");
        assertEquals(29, screen());
        // Two steps right in all; FIRE confirms and returns to the options screen, 2.
        key(RIGHT);
        key(RIGHT);
        key(LEFT);
        key(RIGHT);
        fire();
        assertEquals(2, screen());
        assertEquals("the third back", 12, table().cardBack);
    }

    @Test
    public void resetBankrollAsksFirst() {
        set(canvas(), "cash", 1234L);
        select("Reset Bankroll");
        assertEquals("All games will be lost! Start Over?", message());
        select("No");
        assertEquals(0, screen());
        assertEquals(1234L, cash());
        select("Reset Bankroll");
        select("Yes");
        assertEquals(0, screen());
        assertEquals(500L, cash());
    }

    @Test
    public void casinoFloorOffersWhatTheBankrollAffords() {
        set(canvas(), "cash", 1500L);
        select("Single Player");
        select("Casino Floor");
        assertEquals(6, screen());
        // With 1500 in the bankroll only the first and fourth rows can be chosen.
        assertArrayEquals(new boolean[] { true, false, false, true }, java.util.Arrays.copyOf(enabled(), 4));
        assertEquals("High Score: 0", message());
        select("$200-$1000");
        assertEquals(11, screen());
        BetSlider slider = (BetSlider) get(canvas(), "buyInPanel");
        assertEquals(200, slider.min);
        assertEquals(1000, slider.max);
        assertEquals(500, slider.getValue());
        // The slider opens at 500 within 200 to 1000 and moves by 100 a key.
        key(LEFT);
        assertEquals(400, slider.getValue());
        key(RIGHT);
        key(RIGHT);
        assertEquals(600, slider.getValue());
        set(canvas(), "cash", 500L);
    }

    @Test
    public void quitSavesAndRestartKeepsSettingsAndBankroll() throws Exception {
        select("Options");
        // Read rather than assumed, since an earlier test may already have toggled animations.
        boolean animations = table().animationsEnabled;
        select(labels()[0]);
        key(BACK);
        set(canvas(), "cash", 777L);
        select("Quit");
        waitFor("the MIDlet to end", () -> current() != canvas(), 10000);
        RecordStore store = RecordStore.openRecordStore("local_game", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        java.nio.ByteBuffer saved = java.nio.ByteBuffer.wrap(record);
        // The first four bytes stay plain and hold 4; the bankroll at offset 4 reads as 777 only
        // after the rest is decrypted in place, which the wrapping buffer sees.
        assertEquals(4, saved.getInt());
        assertTrue("the bankroll is stored encrypted", saved.getLong(4) != 777L);
        crypto.RecordCipher.decrypt(null, record, 4, record.length - 4);
        assertEquals(777L, saved.getLong(4));
        // Restart rebuilds every singleton, so cash and the animation flag can only come from the
        // saved records.
        restart();
        assertEquals(777L, cash());
        assertEquals(!animations, table().animationsEnabled);
        set(canvas(), "cash", 500L);
    }

    @Test
    public void aCorruptSettingsRecordIsDroppedAndDefaultsStay() throws Exception {
        select("Quit");
        waitFor("the MIDlet to end", () -> current() != canvas(), 10000);
        RecordStore store = RecordStore.openRecordStore("settings", true);
        byte[] data = store.getRecord(1);
        // Byte 9 is flipped, but only the first six bytes are written back, so the stored record
        // is cut short.
        data[9] ^= 0x55;
        store.setRecord(1, data, 0, 6);
        store.closeRecordStore();
        restart();
        // Defaults are in force instead of saved values, and the settings store has been deleted.
        assertTrue(table().animationsEnabled);
        assertEquals(10, table().cardBack);
        try {
            RecordStore.openRecordStore("settings", false);
            throw new AssertionError("the corrupt record is kept");
        } catch (javax.microedition.rms.RecordStoreNotFoundException expected) {
        }
    }
}
