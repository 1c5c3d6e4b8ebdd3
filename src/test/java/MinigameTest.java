import static org.junit.Assert.*;

import org.junit.Test;

public class MinigameTest {
    /**
     * Up to five tries, each from the ledge over the hole that pulses, since a walk may miss one
     * pulse.
     */
    static void ontoThePulsingHole() throws Exception {
        for (int tries = 0; Clock.screen == 0; tries++) {
            assertTrue("into a hole in time", tries < 5);
            Play.walkTo(Play.LEDGE_X[Play.quietHole()] + 1);
            Play.jump(Play.UP);
            // A walk that comes after the pulse's height waits for the next pulse.
            Play.waitFor("a bonus stage", 5000, () -> Clock.screen > 0 && Clock.screen < 8 || Clock.stage != 2);
        }
    }

    @Test
    public void theHoleLeadsToABonusStageAndAWinBackInFastMode() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        Play.retry(() -> {
            ontoThePulsingHole();
            // Outside fast mode the hole leads only to screen 2, 3, 6 or 7.
            assertTrue("screen " + Clock.screen, "2367".indexOf("" + Clock.screen) >= 0);
            // Into the field: at the wall the partner arrives with its push as the win message
            // ends, and on screen 7 that push lifts the hero into the exit.
            Play.walkTo(64);
            assertEquals("play going on", 0, Clock.subState);
        });
        assertFalse(Clock.fastMode);

        // The win a bonus stage ends with: 500 less one a 100 ms.
        long before = Clock.gameTime - Clock.stageStartTime;
        Clock.finishStage(true);
        long after = Clock.gameTime - Clock.stageStartTime;
        // The message has a one-character prefix before the bonus.
        int bonus = Integer.parseInt(Clock.message.substring(1));
        // Game time is read on both sides of the win, so the bonus is bounded. For example, 2350
        // ms before and 2410 ms after allow 477 down to 476.
        assertTrue("bonus " + bonus, bonus >= 500 - after / 100 && bonus <= 500 - before / 100);
        assertEquals(bonus, Clock.score);
        Play.waitFor("the hub", 6000, () -> Clock.screen == 0);
        assertTrue(Clock.fastMode);
        // Back in the hub the message shows the bonus without its prefix.
        assertEquals("" + bonus, Clock.message);

        // Fast mode: the second set of pulse frames, no projectile, and the hole leads to screen 4.
        Play.waitFor("a new pulse", 10000, () -> Clock.stage == 1);
        Play.waitFor("the pulse at its height", 5000, () -> Clock.stage == 2);
        // In fast mode the pulsing hole's state is 4 or more.
        assertTrue(Clock.level.states[8 + Clock.hunterIndex] >= 4);
        assertEquals(0, Clock.level.states[25]);
        Play.retry(MinigameTest::ontoThePulsingHole);
        assertEquals(4, Clock.screen);

        // Difficulty rises with the score.
        Clock.setScore(6001);
        // 6001 already gives level 1, and 100001 gives level 2.
        assertEquals(1, Clock.levelIndex);
        Clock.setScore(100001);
        assertEquals(2, Clock.levelIndex);
    }
}
