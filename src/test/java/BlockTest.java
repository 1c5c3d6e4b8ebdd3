import static org.junit.Assert.*;

import org.junit.Test;

public class BlockTest {
    @Test
    public void aCrossingBlockCarriesTheHeroOffUnlessHeJumpsIt() throws Exception {
        Play.start();
        Play.newGame(0);
        // Room for the projectiles that may hit the hero while he waits for a block.
        Clock.setLives(9);
        // The gates' range is read before any life is lost, so the hub replayed after the loss can
        // be checked against it.
        int min = Clock.minPos, max = Clock.maxPos;
        Play.retry(() -> {
            int lives = Clock.lives;
            // The blocks count as crossing while their x is below 128 and as off the screen at 128
            // or more.
            Play.waitFor("a block", 15000, () -> Clock.leftBlock.x < 128);
            // A carry shows as the left block leaving while the right one comes in.
            Play.waitFor("the hero carried off", 5000, () -> Clock.leftBlock.x >= 128 && Clock.rightBlock.x < 128);
            Play.waitFor("a life lost", 5000, () -> Clock.lives == lives - 1 && Clock.subState == 0);
        });
        // The hub is replayed on its loaded scene; its gates keep their range.
        Play.waitFor("the hub again", 5000, () -> Clock.screen == 0);
        assertEquals(min, Clock.minPos);
        assertEquals(max, Clock.maxPos);
        Play.retry(() -> {
            int lives = Clock.lives;
            Play.walkTo(60);
            Play.waitFor("the next block", 15000, () -> Clock.leftBlock.x < 128);
            // The jump starts once the block is within 32 of the hero's x, so he is in the air as
            // it passes.
            Play.waitFor("the block near", 5000, () -> Clock.leftBlock.x >= Clock.hero.body.x - 32);
            Play.jump(Play.UP);
            Play.waitFor("the block gone", 5000, () -> Clock.leftBlock.x >= 128);
            // After a cleared jump the right block stays at 128, unlike in the carry above.
            assertEquals(128, Clock.rightBlock.x);
            assertEquals(lives, Clock.lives);
        });
    }
}
