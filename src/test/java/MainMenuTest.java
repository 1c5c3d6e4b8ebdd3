/*
 * Drives the main menu by taps: UP on item 0 wraps to 5 and DOWN wraps back. FIRE on item 2 opens
 * menu 3, and SOFT2 returns with the selection kept. Items 3 and 4 open text pages, menus 4 and 5,
 * that scroll.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void movesWrapsOpensGoesBackAndScrollsTheTextPages() throws Exception {
        Play.start();
        Menu main = Clock.menus[0];
        Play.tap(Play.UP);
        assertEquals(5, main.selectedIndex);
        Play.tap(Play.DOWN);
        assertEquals(0, main.selectedIndex);
        Play.tap(Play.DOWN);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(3, Clock.menuIndex);
        Play.tap(Play.SOFT2);
        assertEquals(0, Clock.menuIndex);
        assertEquals(2, main.selectedIndex);

        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(4, Clock.menuIndex);
        Menu help = Clock.menus[4];
        // visibleRows drops below itemCount only once the page is painted, so scrolling waits for
        // it.
        Play.waitFor("the page drawn", 5000, () -> help.visibleRows < help.itemCount);
        // Twenty DOWN taps outrun the page, so scrollTop stops at itemCount minus visibleRows; one
        // UP moves it back one.
        for (int i = 0; i < 20; i++) Play.tap(Play.DOWN);
        assertEquals(help.itemCount - help.visibleRows, help.scrollTop);
        Play.tap(Play.UP);
        assertEquals(help.itemCount - help.visibleRows - 1, help.scrollTop);
        Play.tap(Play.SOFT2);
        assertEquals(3, main.selectedIndex);
        Play.tap(Play.DOWN);
        Play.tap(Play.FIRE);
        assertEquals(5, Clock.menuIndex);
        Play.waitFor("the second page drawn", 5000, () -> Clock.menus[5].visibleRows < Clock.menus[5].itemCount);
    }
}
