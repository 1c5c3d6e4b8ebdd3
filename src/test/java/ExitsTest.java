import static org.junit.Assert.*;

import org.junit.Test;

public class ExitsTest {
    @Test
    public void eachStagesExitLeadsBackAndThePartnerPushesTheHero() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        // The partner follows the hero's trail and, on reaching him, pushes him off. A sweeper may
        // touch the hero as he walks under it; then he tries again.
        Play.retry(() -> {
            Play.enter(2);
            // Between the first two sweepers' tips, out of their reach.
            Play.walkTo(41);
            // The walk has left a trail for the partner to follow.
            assertTrue(Jumper.trailCount > 0);
            // A horizontal speed of 6 is taken as the push. Any change of subState also ends the
            // wait, and the assertion below then fails so the retry runs.
            Play.waitFor("the partner's push", 20000, () -> Clock.subState != 0 || Math.abs(Clock.hero.horizontalVelocity) == 6);
            assertEquals(0, Clock.subState);
        });

        // Each exit leads back without a life lost; a life lost on the way sends the hero back
        // to the hub too, so he goes again.
        int[] screens = {2, 3, 7};
        for (int i = 0; i < screens.length; i++) {
            int lives;
            do {
                lives = Clock.lives;
                Play.enter(screens[i]);
                if (screens[i] == 7) {
                    // Screen 7's way back is up at the left wall.
                    Play.waitFor("the hub", 15000, () -> {
                        // He jumps only while standing (pose 0 or 6), so each landing starts the
                        // next jump.
                        if (Clock.screen == 7 && (Play.pose() == 0 || Play.pose() == 6)) Play.jump(Play.UP);
                        return Clock.screen == 0;
                    });
                } else {
                    Play.press(Play.RIGHT);
                    Play.waitFor("the hub", 15000, () -> Clock.screen == 0);
                    Play.release(Play.RIGHT);
                }
            } while (Clock.lives != lives);
        }
        // Leaving by an exit wins nothing, so fast mode stays off.
        assertFalse(Clock.fastMode);
    }
}
