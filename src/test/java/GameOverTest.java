/*
 * Left idle on the hardest difficulty, the hero loses every life, and the game returns to the main
 * menu without name entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void theLastLifeLostGoesBackToTheMenu() throws Exception {
        Play.start();
        Play.newGame(2);
        Play.waitFor("game over", 60000, () -> Clock.screen == 50);
        assertEquals(0, Clock.lives);
        assertEquals("no score for the table", 0, Clock.menuIndex);
    }
}
