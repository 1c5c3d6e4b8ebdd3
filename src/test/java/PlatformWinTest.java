import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformWinTest {
    static int across, upDown;

    /** Holds the arrows that steer the platform toward x, y, away from a walker that is close. */
    static void steer(Block p, int x, int y) {
        steer(p, x, y, true);
    }

    static void steer(Block p, int x, int y, boolean avoid) {
        int dx = x - p.x - p.width / 2, dy = y - p.y - p.height / 2;
        for (int i = 0; avoid && i < Clock.walkers.length; i++) {
            Block w = Clock.walkers[i].body;
            int wx = w.x + w.width / 2 - p.x - p.width / 2, wy = w.y + w.height / 2 - p.y - p.height / 2;
            if (Clock.flyers[i] == null && Math.abs(wx) < 24 && Math.abs(wy) < 16) {
                dx = -wx;
                dy = -wy;
            }
        }
        int h = dx > 2 ? Play.RIGHT : dx < -2 ? Play.LEFT : 0, v = dy > 2 ? Play.DOWN : dy < -2 ? Play.UP : 0;
        if (h != across) {
            if (across != 0) Play.release(across);
            if (h != 0) Play.press(h);
            across = h;
        }
        if (v != upDown) {
            if (upDown != 0) Play.release(upDown);
            if (v != 0) Play.press(v);
            upDown = v;
        }
    }

    static void letGo() {
        Play.release(across);
        Play.release(upDown);
        across = upDown = 0;
    }

    @Test
    public void catchingEveryFlyerWinsTheStage() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.startFade(1);
        Play.waitFor("screen 1", 3000, () -> Clock.screen == 1);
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
                steer(p, p.x + p.width / 2, 0);
            } else {
                steer(p, f.body.x + f.body.width / 2, f.body.y + f.body.height / 2);
            }
            Thread.sleep(10);
            for (int i = 0; i < 2; i++) {
                if (!caught[i] && Clock.screen == 1 && Clock.flyers[i] == null) {
                    // The catch: the wave's score in a popup, and a walker comes in elsewhere.
                    assertTrue(Clock.popupText.equals("+50") || Clock.popupText.equals("+100"));
                    assertFalse(Clock.walkers[i].body.collidesWith(p, false));
                    caught[i] = true;
                }
            }
        }
        letGo();
        Play.waitFor("the hub", 3000, () -> Clock.screen == 0);
        assertEquals(50 + 100 + bonus, Clock.score);
        assertTrue(Clock.fastMode);
        assertEquals(3, Clock.lives);
    }
}
