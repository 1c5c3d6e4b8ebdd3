/*
 * Plays stage 2 until subState reaches 3, failing after 90 seconds. It then checks for five kills
 * and that reaching the hub sets fastMode. Each round picks the first event slot from 0 to 6 in
 * state 2 and walks to 5 left of its states[15 + k] value. It then jumps there, and any new kill
 * lights a mark.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TargetsTest {
    @Test
    public void fiveRaisedTargetsFallenThroughWinTheStage() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        long end = System.currentTimeMillis() + 90000;
        while (Clock.subState != 3) {
            assertTrue("five kills in time", System.currentTimeMillis() < end);
            Play.enter(2);
            int k = 0;
            while (k < 7 && Clock.eventStates[k] != 2) k++;
            if (k == 7) {
                Play.dodge();
                Thread.sleep(20);
                continue;
            }
            int kills = Clock.killCount;
            try {
                Play.walkTo(Clock.level.states[15 + k] - 5);
                Play.jump(Play.UP);
                if (Clock.killCount > kills) {
                    // kills holds the count from before the jump, so the first kill waits on
                    // states[10].
                    Play.waitFor("its kill mark lit", 5000, () -> Clock.level.states[10 + kills] == 1);
                }
                Play.hold(Play.DOWN, 100);
            } catch (AssertionError e) {
                // A block or the partner got in the way; the next round tries again.
                if (Clock.screen == 2 && Clock.subState == 0 && !e.getMessage().startsWith("timed out")) throw e;
            }
        }
        assertEquals(5, Clock.killCount);
        Play.waitFor("the hub", 5000, () -> Clock.screen == 0);
        assertTrue(Clock.fastMode);
    }
}
