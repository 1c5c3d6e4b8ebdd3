/*
 * Checks that Play.start loads the game: each listed picture id loads through Icon.load, Clock's
 * logo, partner icon and right block sequence are set, and all eight menus exist with the expected
 * sizes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsThePicturesAndBuildsTheMenus() throws Exception {
        Play.start();
        // Clock's own pictures, gr0.pak's among them, the test's own gr1.pak's 900, and the actors
        // that loading reads.
        int[] ids = {80, 81, 123, 124, 3, 801, 802, 10803, 900};
        for (int i = 0; i < ids.length; i++) assertNotNull("picture " + ids[i], Icon.load(ids[i]));
        assertNotNull(Clock.logoIcon);
        assertNotNull(Clock.partner.body.icon);
        assertNotNull(Clock.rightBlock.sequence);
        for (int i = 0; i < 8; i++) assertNotNull("menu " + i, Clock.menus[i]);
        // Menus 0, 1 and 3 are checked by item count, menu 2 by checked array length, and the menu
        // index starts at zero.
        assertEquals(6, Clock.menus[0].itemCount);
        assertEquals(3, Clock.menus[1].itemCount);
        assertEquals(2, Clock.menus[2].checked.length);
        assertEquals(5, Clock.menus[3].itemCount);
        assertEquals(Clock.noName, Clock.menus[3].items[0]);
        assertEquals(0, Clock.menuIndex);
    }
}
