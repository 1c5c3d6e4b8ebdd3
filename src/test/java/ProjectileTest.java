import static org.junit.Assert.*;

import org.junit.Test;

public class ProjectileTest {
    @Test
    public void aHoleDropsAProjectileThatHitsTheHero() throws Exception {
        Play.start();
        Play.newGame(2);
        // Room for the blocks that may carry the hero off on his way to a ledge.
        Clock.setLives(9);
        short[] st = Clock.level.states;
        // st[25] 1 marks a launch; x is the projectile's x at that moment.
        Play.waitFor("a launch", 5000, () -> st[25] == 1);
        int x = st[21];
        // The projectile may hit the hero at once, and then the ledge wait below is skipped.
        Play.waitFor("the projectile down", 5000, () -> st[25] == 0 || Clock.subState == 2);
        if (Clock.subState == 0) {
            assertTrue("drifts toward the hero", st[21] < x);
            // st[22] is the projectile's y.
            assertTrue("falls to the clip's bottom", st[22] > Clock.bottomLimit);
            // On a ledge, out of the blocks' way, until its own hole drops one on the hero.
            Play.retry(() -> {
                // The ledge three on from the pulsing hole, wrapping around the seven ledges.
                Play.walkTo(Play.LEDGE_X[(Play.quietHole() + 3) % 7] + 1);
                Play.jump(Play.UP);
                Play.waitFor("a hit", 90000, () -> Clock.subState == 2);
            });
        }
        int lives = Clock.lives;
        assertSame(Icon.load(801), Clock.bubble);
        Play.waitFor("the bubble flashing", 5000, () -> Clock.bubbleVisible);
        // 6 s covers the bubble's flashing before the life goes.
        Play.waitFor("a life lost", 6000, () -> Clock.lives == lives - 1 && Clock.subState == 0);
    }
}
