import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformLossTest {
    @Test
    public void theFullGaugeTipsThePlatformAndAWalkerHitsIt() throws Exception {
        Play.start();
        Play.newGame(1);
        Play.enter(1);
        Block p = Clock.platform.body;
        // At rest at the top it bobs, and the gauge stays empty.
        Play.waitFor("a bob down", 5000, () -> Clock.swing == 1);
        Play.waitFor("a bob up", 5000, () -> Clock.swing == -1);
        assertEquals(0, Clock.tilt);

        // One step down, and the gauge fills until the platform tips and falls.
        Play.hold(Play.DOWN, 200);
        // 200 ms of Down takes the platform below the level's top.
        assertTrue(p.y > Clock.level.top);
        Play.waitFor("the gauge rising", 5000, () -> Clock.level.states[1] > 0);
        Play.waitFor("the platform tipping", 15000, () -> Clock.platform.state == 1 || Clock.platform.state == 5);
        // Two lives are left because the tip cost one of the three.
        Play.waitFor("a life lost", 5000, () -> Clock.screen == 0 && Clock.lives == 2);

        // A walker: the one that comes in when a flyer is caught.
        Play.enter(1);
        Block q = Clock.platform.body;
        Play.waitFor("the flyer caught", 10000, () -> {
            if (Clock.flyers[0] == null) return true;
            Block f = Clock.flyers[0].body;
            // avoid is false, so the platform heads straight for the flyer even near a walker.
            Play.steer(q, f.x + f.width / 2, f.y + f.height / 2, false);
            return false;
        });
        Block w = Clock.walkers[0].body;
        Play.waitFor("the walker met", 15000, () -> {
            // The platform is steered into the walker on purpose until the touch (subState 2).
            Play.steer(q, w.x + w.width / 2, w.y + w.height / 2, false);
            return Clock.subState == 2;
        });
        // The arrows are let go so the walker can move off.
        Play.letGo();
        assertSame(Icon.load(10803), Clock.bubble);
        // Each touch restarts the bubble's second, so the life goes once the walker has moved off.
        Play.waitFor("a life lost", 60000, () -> Clock.screen == 0 && Clock.lives == 1);
    }
}
