import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet as the phone would, in headless MicroEmulator inside this JVM, and plays
 * it with keys. Surefire gives each test class a JVM of its own, as each start of a phone is new.
 */
public class Play {
    /**
     * Arrow, fire and soft keys use these negative codes. Digits and '#' are passed as their
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    public interface Cond {
        boolean ok() throws Exception;
    }

    public interface Step {
        void run() throws Exception;
    }

    /**
     * Runs a sequence of moves again when the game's own dangers (a block, a projectile) cost a
     * life on the way; any other failure stands.
     */
    public static void retry(Step s) throws Exception {
        // At most five attempts. A failure with no life lost and play still going is not a game
        // danger, so it is thrown at once.
        for (int attempt = 1; ; attempt++) {
            int lives = Clock.lives, screen = Clock.screen;
            try {
                s.run();
                return;
            } catch (AssertionError e) {
                if (attempt == 5 || Clock.lives == lives && Clock.subState == 0) throw e;
                // Waits for the hero back on the screen the attempt began on, with play going on.
                waitFor("the screen again", 10000, () -> Clock.screen == screen && Clock.subState == 0);
            }
        }
    }

    public static void start() throws Exception {
        // A record store in memory means each JVM starts with no saved records or settings.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Game"});
        waitFor("main menu", 20000, () -> Clock.screen == 50 && Clock.menus != null);
    }

    /** From the main menu: Play, the difficulty, then the hub of a new game. */
    public static void newGame(int difficulty) throws Exception {
        while (Clock.menus[0].selectedIndex != 0) tap(UP);
        // Up is tapped until Play, the first item, is selected, whichever item was selected
        // before.
        tap(FIRE);
        for (int i = 0; i < difficulty; i++) tap(DOWN);
        tap(FIRE);
        // changeScreen sets screen before it ends, so the hub is ready once it unpauses.
        waitFor("the hub", 5000, () -> Clock.screen == 0 && !Clock.paused);
    }

    public static void waitFor(String what, long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!ok(c)) {
            // The condition is checked before the deadline, so a condition already true never
            // times out.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * A condition that throws counts as not yet met, and the wait goes on.
     */
    static boolean ok(Cond c) {
        try {
            return c.ok();
        } catch (Exception e) {
            return false;
        }
    }

    public static void press(int key) {
        Game.canvas.keyPressed(key);
    }

    public static void release(int key) {
        Game.canvas.keyReleased(key);
    }

    /** Holds a key for longer than a think tick of the hero, as a player's finger does. */
    public static void hold(int key, long ms) throws Exception {
        press(key);
        Thread.sleep(ms);
        release(key);
    }

    /** The hub's ledges, one over each hole. */
    public static final int[] LEDGE_X = {2, 20, 38, 56, 74, 92, 110};

    /** Waits in the hub until a hole pulses and its projectile has fallen; returns the hole. */
    public static int quietHole() throws Exception {
        // Stage 2 is the pulse at its height, and states[25] 0 means no projectile is in flight.
        waitFor("a pulsing hole", 15000, () -> Clock.stage == 2 && Clock.level.states[25] == 0);
        return Clock.hunterIndex;
    }

    /** Enters a bonus stage the way the hub's hole does, again after a life lost there. */
    public static void enter(int screen) throws Exception {
        // Already on that screen, so no fade.
        if (Clock.screen == screen) return;
        // A fade starts only from the hub, in play and unpaused.
        waitFor("the hub", 10000, () -> Clock.screen == 0 && Clock.subState == 0 && !Clock.paused);
        Clock.startFade(screen);
        waitFor("screen " + screen, 3000, () -> Clock.screen == screen);
    }

    /** Jumps over a crossing block that is about to reach the hero. */
    public static void dodge() throws Exception {
        int x = Clock.leftBlock.x;
        // A block still on screen and within 36 to the left of the hero means he jumps now.
        if (x < 128 && x >= Clock.hero.body.x - 36 && x < Clock.hero.body.x) jump(UP);
    }

    public static int pose() {
        // The low byte of state is the pose: 0 and 6 are standing, 2 and 8 are in the air.
        return Clock.hero.state & 0xFF;
    }

    /** Walks the hero until his x is within a step of x, or the stage ends. */
    public static void walkTo(int x) throws Exception {
        int key = Clock.hero.body.x < x ? RIGHT : LEFT;
        press(key);
        try {
            // Any change of subState, such as a hit or a win, ends the walk early.
            waitFor("the hero at " + x, 10000, () -> Clock.subState != 0 || Math.abs(Clock.hero.body.x - x) <= 2);
        } finally {
            // Let go even on a timeout, so no key stays held into the next step.
            release(key);
        }
        waitFor("the hero standing", 5000, () -> Clock.subState != 0 || pose() == 0 || pose() == 6);
    }

    /** Jumps with key, held until the hero stands again. */
    public static void jump(int key) throws Exception {
        press(key);
        try {
            waitFor("the jump", 5000, () -> pose() == 2 || pose() == 8);
            // Any pose other than 2 or 8 counts as the landing.
            waitFor("the landing", 5000, () -> pose() != 2 && pose() != 8);
        } finally {
            release(key);
        }
    }

    public static void tap(int key) {
        press(key);
        release(key);
    }

    /**
     * The arrows steer is holding, 0 for none; kept so that only changes send key events.
     */
    public static int across, upDown;

    /** Holds the arrows that steer the platform toward x, y, away from a walker that is close. */
    public static void steer(Block p, int x, int y) {
        steer(p, x, y, true);
    }

    public static void steer(Block p, int x, int y, boolean avoid) {
        // The offset from the platform's centre to the target.
        int dx = x - p.x - p.width / 2, dy = y - p.y - p.height / 2;
        for (int i = 0; avoid && i < Clock.walkers.length; i++) {
            Block w = Clock.walkers[i].body;
            int wx = w.x + w.width / 2 - p.x - p.width / 2, wy = w.y + w.height / 2 - p.y - p.height / 2;
            // A walker counts only once its flyer is caught. Within 24 across and 16 up or down,
            // the platform heads straight away from it, and a later walker overrides an earlier
            // one.
            if (Clock.flyers[i] == null && Math.abs(wx) < 24 && Math.abs(wy) < 16) {
                dx = -wx;
                dy = -wy;
            }
        }
        // Within 2 of the target on an axis, no arrow is held for that axis.
        int h = dx > 2 ? RIGHT : dx < -2 ? LEFT : 0, v = dy > 2 ? DOWN : dy < -2 ? UP : 0;
        if (h != across) {
            if (across != 0) release(across);
            if (h != 0) press(h);
            across = h;
        }
        if (v != upDown) {
            if (upDown != 0) release(upDown);
            if (v != 0) press(v);
            upDown = v;
        }
    }

    /**
     * Lets go both arrows and forgets them.
     */
    public static void letGo() {
        release(across);
        release(upDown);
        across = upDown = 0;
    }
}
