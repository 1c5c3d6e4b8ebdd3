/*
 * Enters screen 1 and steers the platform onto each flyer in turn, then to the top while the win
 * shows, within 25 seconds. Each round follows the first flyer left, sleeps 10 ms, then marks any
 * flyer newly gone. Each catch is marked once, with its popup checked and its walker clear of the
 * platform. The end checks the score, fast mode and no life lost.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformWinTest {
    @Test
    public void catchingEveryFlyerWinsTheStage() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.startFade(1);
        Play.waitFor("screen 1", 5000, () -> Clock.screen == 1);
        Block p = Clock.platform.body;
        assertEquals(2, Clock.flyers.length);
        long end = System.currentTimeMillis() + 25000;
        boolean[] caught = new boolean[2];
        int bonus = -1;
        while (Clock.screen == 1 && System.currentTimeMillis() < end) {
            Jumper f = Clock.flyers[0] != null ? Clock.flyers[0] : Clock.flyers[1];
            if (f == null) {
                // Won: up to the top rest, out of the walkers' reach, while the win is shown.
                if (bonus < 0 && Clock.subState == 3) bonus = Integer.parseInt(Clock.message.substring(1));
                Play.steer(p, p.x + p.width / 2, 0);
            } else {
                Play.steer(p, f.body.x + f.body.width / 2, f.body.y + f.body.height / 2);
            }
            Thread.sleep(10);
            for (int i = 0; i < 2; i++) {
                if (!caught[i] && Clock.screen == 1 && Clock.flyers[i] == null) {
                    // The catch: the wave's score in a popup, and a walker comes in elsewhere.
                    assertTrue(Clock.popupText.equals("+50") || Clock.popupText.equals("+100"));
                    // The walker at the same index as the caught flyer comes in, and must not
                    // overlap the platform.
                    assertFalse(Clock.walkers[i].body.collidesWith(p, false));
                    caught[i] = true;
                }
            }
        }
        // Releases the arrows steer left held, so none stays down in the hub.
        Play.letGo();
        Play.waitFor("the hub", 5000, () -> Clock.screen == 0);
        // One catch scores 50 and the other 100, so with the win bonus 35 the score must be 185.
        assertEquals(50 + 100 + bonus, Clock.score);
        assertTrue(Clock.fastMode);
        assertEquals(3, Clock.lives);
    }
}
