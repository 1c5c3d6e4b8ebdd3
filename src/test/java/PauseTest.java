/*
 * SOFT1 pauses play into menu 6 and freezes gameTime; FIRE on Continue and SOFT2 both resume it.
 * DOWN then FIRE returns to the main menu. UP then FIRE quits, clearing Game.instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseStopsTimeContinueResumesMainMenuReturnsQuitEnds() throws Exception {
        Play.start();
        Play.newGame(0);
        Play.tap(Play.SOFT1);
        assertEquals(6, Clock.subState);
        assertEquals(6, Clock.menuIndex);
        long t = Clock.gameTime;
        // 300 ms with gameTime unchanged shows the game clock is stopped while paused.
        Thread.sleep(300);
        assertEquals(t, Clock.gameTime);
        Play.tap(Play.FIRE);
        assertEquals(0, Clock.subState);
        Play.waitFor("time going on", 5000, () -> Clock.gameTime > t);

        // The back key leaves the pause menu as Continue does.
        Play.tap(Play.SOFT1);
        long u = Clock.gameTime;
        Play.tap(Play.SOFT2);
        assertEquals(0, Clock.subState);
        Play.waitFor("time going on after back", 5000, () -> Clock.gameTime > u);

        Play.tap(Play.SOFT1);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.waitFor("the main menu", 5000, () -> Clock.screen == 50);
        assertEquals(0, Clock.menuIndex);

        Play.newGame(0);
        Play.tap(Play.SOFT1);
        // UP from Continue, item 0, wraps to the last item, quit.
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        assertNull(Game.instance);
    }
}
