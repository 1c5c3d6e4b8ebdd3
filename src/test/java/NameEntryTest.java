/*
 * Ends hard games with set scores to reach name entry, menu 7. It types a name with keypad taps
 * and checks the high-score table, menu 3, for order, empty slots and reloading from storage. An
 * empty name is stored as the noName slot.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest {
    /**
     * Starts a hardest game, sets the score, and waits for game over to land on the name entry
     * menu.
     */
    static void gameOverWith(int score) throws Exception {
        Play.newGame(2);
        Clock.setScore(score);
        Play.waitFor("game over", 40000, () -> Clock.screen == 50 && Clock.menuIndex == 7);
    }

    @Test
    public void aBeatingScoreTypesANameIntoTheTable() throws Exception {
        Play.start();
        gameOverWith(1234);
        // Keypad taps, letters by repeated presses of a digit, with '#' and CLEAR between;
        // together they must leave the name "Ib".
        int[] keys = {'4', '4', '4', '#', '6', '#', Play.CLEAR, '2', '2'};
        for (int i = 0; i < keys.length; i++) Play.tap(keys[i]);
        assertEquals("Ib", Clock.menus[7].items[0]);
        Play.tap(Play.FIRE);
        assertEquals(3, Clock.menuIndex);
        assertEquals("Ib: 1234", Clock.menus[3].items[0]);
        assertEquals(Clock.noName, Clock.menus[3].items[1]);

        // Highest first; a lower score goes below, a higher one above.
        Clock.addRecord("B", 500);
        // Records are kept highest first: 2000 goes above 1234 and 500 below it.
        Clock.addRecord("C", 2000);
        assertEquals("C: 2000", Clock.menus[3].items[0]);
        assertEquals("Ib: 1234", Clock.menus[3].items[1]);
        assertEquals("B: 500", Clock.menus[3].items[2]);
        // Clearing recordNames makes loadRecords rebuild the table from storage; with three
        // records, slot 3 stays null.
        Clock.recordNames = null;
        Clock.loadRecords();
        assertEquals("Ib", Clock.recordNames[1]);
        assertEquals(500, Clock.recordScores[2]);
        assertNull(Clock.recordNames[3]);

        // An empty name is entered as an empty slot.
        Play.tap(Play.SOFT2);
        gameOverWith(3000);
        // FIRE with nothing typed enters the 3000 score under noName, at the top of the table.
        Play.tap(Play.FIRE);
        assertEquals(3, Clock.menuIndex);
        assertEquals(Clock.noName, Clock.menus[3].items[0]);
        assertEquals("C: 2000", Clock.menus[3].items[1]);
        Play.tap(Play.SOFT2);
        assertEquals(0, Clock.menuIndex);
    }
}
