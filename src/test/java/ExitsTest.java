import static org.junit.Assert.*;

import org.junit.Test;

public class ExitsTest {
    @Test
    public void eachStagesExitLeadsBackAndThePartnerPushesTheHero() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        // The partner follows the hero's trail and, on reaching him, pushes him off.
        Play.enter(2);
        Play.walkTo(50);
        assertTrue(Jumper.trailCount > 0);
        Play.waitFor("the partner's push", 20000, () -> Math.abs(Clock.hero.horizontalVelocity) == 6);

        int[] screens = {2, 3};
        for (int i = 0; i < screens.length; i++) {
            Play.enter(screens[i]);
            Play.press(Play.RIGHT);
            Play.waitFor("the hub", 15000, () -> Clock.screen == 0);
            Play.release(Play.RIGHT);
        }
        // Screen 7's way back is up at the left wall.
        Play.enter(7);
        Play.waitFor("the hub", 15000, () -> {
            if (Clock.screen == 7 && (Play.pose() == 0 || Play.pose() == 6)) Play.jump(Play.UP);
            return Clock.screen == 0;
        });
        assertEquals(9, Clock.lives);
        assertFalse(Clock.fastMode);
    }
}
