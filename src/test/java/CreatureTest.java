/*
 * Plays screen 3 until its win state, subState 3, re-entering it after any life lost, within 90
 * seconds. When the box event stands at 2, the hero climbs to the ledge, pushes the box off and
 * waits for the creature's rest. After that, each round holdToward steers him under the creature,
 * and he jumps when it is in reach. A failed assert is swallowed unless the hero is still on
 * screen 3 in play; the win must then bring the hub in fast mode.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CreatureTest {
    /**
     * Takes the hero's centre as body x plus 5, releases the arrow pointing away from x, then
     * presses the one toward it; within 3 pixels it releases that one too, so he stops. Example:
     * body x 20 and target 40 give hx 25, so LEFT is released and RIGHT pressed.
     */
    static void holdToward(int x) {
        int hx = Clock.hero.body.x + 5;
        Play.release(hx < x ? Play.LEFT : Play.RIGHT);
        if (Math.abs(hx - x) > 3) Play.press(hx < x ? Play.RIGHT : Play.LEFT);
        else Play.release(hx < x ? Play.RIGHT : Play.LEFT);
    }

    @Test
    public void theFreedCreatureTouchedAfterItsRestFalls() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setLives(9);
        long end = System.currentTimeMillis() + 90000;
        while (Clock.subState != 3) {
            assertTrue("the stage won in time", System.currentTimeMillis() < end);
            // Returns at once while on screen 3, so this re-enters only after a life lost has sent
            // the hero to the hub.
            Play.enter(3);
            short[] st = Clock.level.states;
            try {
                if (Clock.eventStates[0] == 2) {
                    // Onto the box's ledge, and push it off.
                    Play.walkTo(40);
                    Play.jump(Play.UP);
                    Play.press(Play.RIGHT);
                    Play.waitFor("the box falling", 5000, () -> Clock.eventStates[0] != 2);
                    Play.release(Play.RIGHT);
                    Play.waitFor("the box down", 5000, () -> Clock.eventStates[0] == 0);
                    assertEquals(1, st[4]);
                    Play.waitFor("the creature's rest", 10000, () -> !Clock.jumpedFlag);
                }
                // After the creature: walk under it, and jump when it is within reach.
                holdToward(st[10] + 6);
                // Jumps only while the creature's y lies strictly between 50 and 96 and its
                // centre, x plus 6, is within 8 pixels of the hero's centre.
                if (st[11] > 50 && st[11] < 96 && Math.abs(Clock.hero.body.x + 5 - st[10] - 6) < 8) Play.jump(Play.UP);
                Play.dodge();
                Thread.sleep(10);
            } catch (AssertionError e) {
                // A timeout after a hit or a return to the hub is expected; the next round
                // re-enters.
                if (Clock.screen == 3 && Clock.subState == 0) throw e;
            }
        }
        // Both arrows are let go so that no key held by holdToward carries over into the hub.
        Play.release(Play.LEFT);
        Play.release(Play.RIGHT);
        assertEquals(3, Clock.eventStates[3]);
        Play.waitFor("the hub", 5000, () -> Clock.screen == 0);
        assertTrue(Clock.fastMode);
    }
}
