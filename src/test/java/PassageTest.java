import static org.junit.Assert.*;

import org.junit.Test;

public class PassageTest {
    static void toThePassage() throws Exception {
        Clock.startFade(6);
        Play.waitFor("screen 6", 3000, () -> Clock.screen == 6);
    }

    @Test
    public void theExitLeadsBackAndDownOnZoneTenLeadsToTheTopPlatform() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        toThePassage();
        Play.press(Play.RIGHT);
        Play.waitFor("the hub", 10000, () -> Clock.screen == 0);
        Play.release(Play.RIGHT);
        assertEquals(9, Clock.lives);

        toThePassage();
        Block body = Clock.hero.body;
        Play.hold(Play.DOWN, 150);
        assertEquals(Clock.level.bottom, body.y + body.height);
        Play.retry(() -> {
            Play.walkTo(52);
            Play.jump(Play.UP);
            assertEquals(10, Level.hitSpriteId);
            Play.hold(Play.DOWN, 150);
            Play.waitFor("screen 1", 3000, () -> Clock.screen == 1);
        });
    }
}
