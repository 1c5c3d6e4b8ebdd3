/*
 * Starts a new game with nine lives and re-enters stage 2 each poll, steering the hero until
 * subState becomes 2. It then checks the bubble picture and waits for the hub, repeating until a
 * touch actually lowers the lives.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SweeperTest {
    @Test
    public void aMovingSweepersTipCostsALife() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        Play.enter(2);
        int lives;
        do {
            Play.waitFor("a sweeper's touch", 60000, () -> {
                Play.enter(2);
                int i = 7;
                while (i < 10 && Clock.eventStates[i] == 0) i++;
                Play.release(Play.LEFT);
                Play.release(Play.RIGHT);
                // Heads toward states[22 + i], e.g. slot 8 reads states[30].
                if (i < 10) Play.press(Clock.hero.body.x + 5 < Clock.level.states[22 + i] ? Play.RIGHT : Play.LEFT);
                else Play.dodge();
                return Clock.subState == 2;
            });
            lives = Clock.lives;
            Play.release(Play.LEFT);
            Play.release(Play.RIGHT);
            assertSame(Icon.load(802), Clock.bubble);
            // The partner's push can still carry the touched hero out through the exit.
            Play.waitFor("the hub", 5000, () -> Clock.screen == 0);
        } while (Clock.lives == lives);
        assertEquals(lives - 1, Clock.lives);
    }
}
