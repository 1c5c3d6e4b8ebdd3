/*
 * Checks that the third difficulty entry starts a new game at level index 2, with 3 lives, no
 * score and play running.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DifficultyTest {
    @Test
    public void theChosenDifficultyStartsANewGame() throws Exception {
        Play.start();
        Play.newGame(2);
        assertEquals(2, Clock.levelIndex);
        assertEquals(3, Clock.lives);
        assertEquals(0, Clock.score);
        assertEquals(0, Clock.subState);
    }
}
