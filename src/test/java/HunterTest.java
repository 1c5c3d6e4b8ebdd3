/*
 * Enters screen 7, walks to x 60 and waits for the hunter's x, st[26], to fall toward him. Then it
 * dodges blocks until the hunter's touch. It checks the touch's bubble icon, the hunter's turned
 * flag and a life lost back at the hub.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HunterTest {
    @Test
    public void theHunterRunsToTheHeroTurnsDownAndCostsALife() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        Play.enter(7);
        int lives = Clock.lives;
        short[] st = Clock.level.states;
        int x = st[26];
        Play.walkTo(60);
        Play.waitFor("the hunter running toward the hero", 5000, () -> st[26] < x);
        Play.waitFor("the hunter's touch", 40000, () -> {
            // Re-enters screen 7 if a block has carried the hero off before the touch.
            Play.enter(7);
            Play.dodge();
            return Clock.subState == 2;
        });
        assertSame(Icon.load(802), Clock.bubble);
        assertEquals("turned to chase down", 1, st[32]);
        Play.waitFor("a life lost", 5000, () -> Clock.lives == lives - 1 && Clock.screen == 0);
    }
}
