/*
 * Walking right on screen 6 returns to the hub with no life lost. On a second entry, DOWN keeps
 * the hero on the floor. A jump at x 52 reaches zone 10, where DOWN leads to screen 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PassageTest {
    @Test
    public void theExitLeadsBackAndDownOnZoneTenLeadsToTheTopPlatform() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        Play.enter(6);
        Play.press(Play.RIGHT);
        Play.waitFor("the hub", 10000, () -> Clock.screen == 0);
        Play.release(Play.RIGHT);
        assertEquals(9, Clock.lives);

        Play.enter(6);
        Block body = Clock.hero.body;
        Play.hold(Play.DOWN, 150);
        assertEquals(Clock.level.bottom, body.y + body.height);
        Play.retry(() -> {
            Play.walkTo(52);
            Play.jump(Play.UP);
            assertEquals(10, Level.zoneId);
            // Holds DOWN for 150 ms, longer than a think tick, so the hero acts on it.
            Play.hold(Play.DOWN, 150);
            Play.waitFor("screen 1", 5000, () -> Clock.screen == 1);
        });
    }
}
