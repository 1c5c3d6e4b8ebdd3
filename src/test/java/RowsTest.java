import static org.junit.Assert.*;

import org.junit.Test;

public class RowsTest {
    /**
     * Each row of states holds 16 paths; states[row * 16 + col] is 1 where that path is whole.
     */
    static final int PATHS = 16;

    static boolean live(int row, int col) {
        // Columns off either end count as broken.
        return col >= 0 && col < PATHS && Clock.level.states[row * PATHS + col] == 1;
    }

    @Test
    public void theGoalDoublesTheScoreAndAFallLeavesWithoutALoss() throws Exception {
        Play.start();
        Play.newGame(0);
        Clock.setScore(100);
        // A fall off the bottom: back to the hub, no life lost.
        Play.enter(4);
        // The hero starts on row 0.
        assertEquals(Clock.rowY[0], Clock.hero.body.y + Clock.hero.body.height);
        // With no key pressed, the path gives way under the hero and he falls off the bottom.
        Play.waitFor("a fall", 30000, () -> Clock.screen != 4);
        Play.waitFor("the hub", 5000, () -> Clock.screen == 0);
        assertEquals(3, Clock.lives);
        assertFalse(Clock.fastMode);

        // Row by row up to the goal, jumping where the path above is whole. The sweep makes the
        // climb's length vary widely, beyond two minutes on a busy machine.
        long end = System.currentTimeMillis() + 240000;
        // The score stays at 100 until the goal doubles it.
        while (Clock.score == 100) {
            assertTrue("the goal reached in time", System.currentTimeMillis() < end);
            Play.enter(4);
            Block b = Clock.hero.body;
            int row = 0;
            while (row < Clock.platformCount && Clock.rowY[row] != b.y + b.height) row++;
            // Row is the one whose y matches his feet, or platformCount when none does, as in the
            // air. Col is his centre's column at 8 pixels each: x 27 gives (27 + 5) / 8 = 4.
            int col = (b.x + 5) / 8;
            try {
                // Toward the goal's column; up where the path above is whole.
                int step = Clock.goal.body.x > b.x + 4 ? 1 : Clock.goal.body.x < b.x - 4 ? -1 : 0;
                // Within 4 of the goal's x no step is taken; near means within 20.
                boolean near = Math.abs(Clock.goal.body.x - b.x) < 20, top = row == Clock.platformCount - 1;
                if (Play.pose() != 0 && Play.pose() != 6 || row >= Clock.platformCount) {
                    Thread.sleep(5);
                } else if (!top && live(row + 1, col) && (near || row < Clock.platformCount - 2)) {
                    // He jumps from the row just under the top only when near the goal; from lower
                    // rows he always jumps.
                    Play.jump(Play.UP);
                } else if (step != 0 && live(row, col + step) && (top || live(row + 1, col + step) || !near)) {
                    // 8 * (col + step) - 1 puts his centre in the next column: from col 4 going
                    // right, x 39 gives centre 44, column 5.
                    Play.walkTo(8 * (col + step) - 1);
                } else {
                    Thread.sleep(5);
                }
            } catch (AssertionError e) {
                // The path gave way under him; the next round goes on from where he is.
            }
        }
        // The game thread raises lives just after the score, so the extra life is waited for.
        Play.waitFor("the extra life", 5000, () -> Clock.lives == 4);
        // The message shows the doubling as the score times 2.
        assertEquals("100x2", Clock.message);
        assertEquals(200, Clock.score);
        Play.waitFor("the hub", 5000, () -> Clock.screen == 0);
        assertFalse(Clock.fastMode);
    }
}
