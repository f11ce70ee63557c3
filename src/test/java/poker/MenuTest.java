package poker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static poker.MidletDriver.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the menus, their help texts and the options, run from the MIDlet's start.
 */
public class MenuTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        start(null);
    }

    @Test
    public void startShowsMainMenuWithCash() {
        assertEquals(0, screen());
        assertEquals(500L, cash());
        assertEquals("Single Player", labels()[2]);
    }
}
