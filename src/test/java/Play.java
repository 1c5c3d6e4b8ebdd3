import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet as the phone would, in headless MicroEmulator inside this JVM, and plays
 * it with keys. Surefire gives each test class a JVM of its own, as each start of a phone is new.
 */
public class Play {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    public interface Cond {
        boolean ok() throws Exception;
    }

    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Game"});
        waitFor("main menu", 20000, () -> Clock.screen == 50 && Clock.menus != null);
    }

    /** From the main menu: Play, the difficulty, then the hub of a new game. */
    public static void newGame(int difficulty) throws Exception {
        while (Clock.menus[0].selectedIndex != 0) tap(UP);
        tap(FIRE);
        for (int i = 0; i < difficulty; i++) tap(DOWN);
        tap(FIRE);
        waitFor("the hub", 5000, () -> Clock.screen == 0);
    }

    public static void waitFor(String what, long ms, Cond c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!ok(c)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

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

    public static void tap(int key) {
        press(key);
        release(key);
    }
}
