/*
 * Opens the options menu, menu 2, and toggles its check boxes. Sound and music change only when
 * SOFT2 leaves the menu, and sound off also stops the menu music. Quitting stores the settings,
 * and loadRecords reads them back.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class OptionsTest {
    @Test
    public void togglesApplyOnLeavingAndAreKept() throws Exception {
        Play.start();
        Play.waitFor("the menu music", 5000, () -> Clock.playingIndex == 0);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(2, Clock.menuIndex);
        // The menu is rendered before and after the toggle, so the check mark must change pixels.
        int[] on = picture(Clock.menus[2]);
        Play.tap(Play.FIRE);
        assertFalse(Clock.menus[2].checked[0]);
        assertFalse("the check mark shows", Arrays.equals(on, picture(Clock.menus[2])));
        assertTrue("applied only on leaving", Clock.soundOn);
        Play.tap(Play.SOFT2);
        assertFalse(Clock.soundOn);
        assertEquals(-1, Clock.playingIndex);

        // FIRE reopens options and FIRE turns sound back on; DOWN and FIRE then clear music before
        // SOFT2 leaves.
        Play.tap(Play.FIRE);
        Play.tap(Play.FIRE);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        Play.tap(Play.SOFT2);
        assertTrue(Clock.soundOn);
        assertFalse(Clock.musicOn);
        assertEquals(0, Clock.playingIndex);

        // Quit saves them; the next start reads them back.
        Play.tap(Play.UP);
        Play.tap(Play.UP);
        Play.tap(Play.FIRE);
        // Set opposite to what was saved, so loadRecords must overwrite both.
        Clock.soundOn = false;
        Clock.musicOn = true;
        Clock.loadRecords();
        assertTrue(Clock.soundOn);
        assertFalse(Clock.musicOn);
    }

    /**
     * Paints the menu into a 128 by 128 offscreen image and returns its ARGB pixels row by row,
     * 128 to a row.
     */
    static int[] picture(Menu m) {
        Image img = Image.createImage(128, 128);
        m.paint(img.getGraphics());
        int[] rgb = new int[128 * 128];
        img.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }
}
