import static org.junit.Assert.*;

import org.junit.Test;

public class HubMoveTest {
    @Test
    public void walksJumpsAndLandsOnTheFloorOrALedge() throws Exception {
        Play.start();
        Play.newGame(0);
        Block body = Clock.hero.body;
        // A new game starts the hero standing on the floor.
        assertEquals(Clock.level.bottom, body.y + body.height);
        assertEquals("0", Clock.message);
        assertEquals(3, Clock.level.states[20]);
        Play.retry(() -> {
            // Two ledges away from the pulsing hole, so that play goes on here.
            int a = Play.quietHole() >= 3 ? 0 : 4, x = Play.LEDGE_X[a] + 1;
            Play.walkTo(x);
            Play.jump(Play.UP);
            assertEquals(x, body.x, 2);
            // 92 is the height of the ledge top his feet stand on.
            assertEquals(92, body.y + body.height);
            // 3: up and to the right, onto the ledge two holes on.
            Play.jump('3');
            // Ledges are 18 apart, so more than 25 means he went beyond the next one.
            assertTrue(body.x > x + 25);
            assertEquals(92, body.y + body.height);
            // Down steps off the ledge to the floor; 1 jumps up and to the left.
            Play.hold(Play.DOWN, 100);
            Play.waitFor("the floor", 5000, () -> body.y + body.height == Clock.level.bottom && Play.pose() == 0);
            x = body.x;
            Play.jump('1');
            assertTrue(body.x < x - 20);
        });
    }
}
