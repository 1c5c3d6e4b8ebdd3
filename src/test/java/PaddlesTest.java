import static org.junit.Assert.*;

import org.junit.Test;

public class PaddlesTest {
    @Test
    public void fourPaddlesPushedDownWinTheStage() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        long end = System.currentTimeMillis() + 120000;
        while (Clock.subState != 3) {
            assertTrue("four paddles down in time", System.currentTimeMillis() < end);
            Play.enter(7);
            short[] st = Clock.level.states;
            int i = 0;
            while (i < 4 && Clock.eventStates[i] != 2) i++;
            // i is the first paddle still up (state 2); 4 means none is up right now.
            if (i == 4) {
                Thread.sleep(20);
                continue;
            }
            // A paddle's x is st[i] plus the offset in st[22 + i]. k is a final copy of i for the
            // lambdas.
            int x = st[i] + st[22 + i], k = i;
            try {
                if (i >= 2) {
                    // A low paddle: walk into it from the left until it falls.
                    Play.walkTo(x - 16);
                    Play.press(Play.RIGHT);
                    // A hero x past 96 ends the push if the paddle never falls.
                    Play.waitFor("the paddle falling", 5000, () -> Clock.eventStates[k] != 2 || Clock.hero.body.x > 96);
                    Play.release(Play.RIGHT);
                } else {
                    // A high one: jump into it toward the nearer end of the range, from far enough
                    // that the hero meets it at the top of his jump.
                    Play.walkTo(x < 64 ? x + 14 : x - 24);
                    Play.jump(x < 64 ? '1' : '3');
                }
                // Only a paddle that has left state 2 is waited on until it is cleared.
                if (Clock.eventStates[k] != 2) Play.waitFor("the paddle cleared", 5000, () -> st[8 + k] == 1);
            } catch (AssertionError e) {
                // RIGHT may still be held when the wait failed during a push.
                Play.release(Play.RIGHT);
                if (Clock.screen == 7 && Clock.subState == 0) throw e;
            }
        }
        Play.waitFor("the hub", 5000, () -> Clock.screen == 0);
        assertTrue(Clock.fastMode);
    }
}
