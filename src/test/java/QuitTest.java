/*
 * Quitting from the main menu's last item, reached by UP wrapping from item 0, must clear the game
 * and its loop thread. No frame may run afterwards, the player and music are released, and the
 * "accfg" record is stored.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {
    @Test
    public void theLastItemEndsTheLoopAndTheMusicSavesAndDestroys() throws Exception {
        Play.start();
        Play.waitFor("the menu music", 5000, () -> Clock.playingIndex == 0);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        assertNull(Game.instance);
        assertNull(Game.canvas.loopThread);
        // Lets any frame already under way finish before currentTime is sampled.
        Thread.sleep(100);
        long frame = Clock.currentTime;
        Thread.sleep(300);
        assertEquals("no frame after quitting", frame, Clock.currentTime);
        assertNull(Clock.player);
        assertEquals(-1, Clock.playingIndex);
        assertNotNull("saved", Game.loadRecord("accfg"));
    }
}
