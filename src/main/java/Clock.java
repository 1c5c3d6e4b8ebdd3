import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Implements CommandListener, Runnable and PlayerListener so that soft-key commands, the frame
 * loop and player events all arrive on this canvas.
 */
public final class Clock extends GameCanvas
implements CommandListener, Runnable, PlayerListener {
    /**
     * Milliseconds between block spawns in the scenes that use updateBlocks, indexed by
     * levelIndex; every three-entry table here is read with levelIndex, so it must stay within 0
     * to 2.
     */
    public static final int[] timeLimits = {
        10000, 5000, 3000
    };
    /**
     * midiPaths, midiTypes, loopCounts and midiSizes are parallel arrays indexed by the track
     * number given to playMidi; track 0 has loop count -1, which a MIDP Player treats as looping
     * without end, track 2 plays on failures and block hits, 3 on successes and 4 on catches,
     * kills and landings.
     */
    public static String[] midiPaths = {
        "/bg.mid", "/start.mid", "/die.mid", "/cpl.mid", "/pick.mid"
    };
    public static String[] midiTypes = {
        "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"
    };
    public static int[] loopCounts = {
        -1, 1, 1, 1, 1
    };
    /**
     * The one active Player, or null; playingIndex holds its track number, or -1 when nothing
     * plays.
     */
    public static Player player;
    public static byte[][] midiData;
    /**
     * Exact buffer lengths that loadMidi allocates, one per track.
     */
    public static int[] midiSizes = {
        5867, 610, 332, 1091, 284
    };
    public static int playingIndex = -1;
    /**
     * currentTime and lastTickMillis are wall-clock readings that run uses to add each frame's
     * elapsed time to gameTime.
     */
    public static long currentTime;
    public static long lastTickMillis;
    /**
     * While true, run stops advancing gameTime, which freezes every timer compared with it, from
     * popups to enemy phases.
     */
    public static boolean paused;
    /**
     * Deadline of the failure and success sequences in drawPopup; zero means the sequence has not
     * started, so drawPopup sets it on its first frame.
     */
    public static long stageTimer;
    /**
     * Scene outcome read by drawPopup each frame: 0 is normal play, 1 loses a life at once, 2
     * shows the failure blink first, 3 shows the bonus message, 4 returns to scene 0, 6 is the
     * pause menu, and other values of 5 or more fade to scene subState minus 5.
     */
    public static int subState;
    /**
     * Text of scene 0's score line or of the rising success message; messageY is that message's
     * current row.
     */
    public static String message;
    public static int messageY;
    /**
     * Icon drawn blinking over the hero, or over the platform in scene 1, during subState 2;
     * bubbleVisible flips each time bubbleTimer, 100 ms of game time, runs out.
     */
    public static Icon bubble;
    public static int bubbleFrame;
    public static boolean bubbleVisible;
    public static long bubbleTimer;
    /**
     * Game time at which the current scene was entered, set by markTime and used by finishStage to
     * shrink the bonus.
     */
    public static long stageStartTime;
    /**
     * Number of loading steps; drawLoading has a case for each index from 0 to 9, and drawProgress
     * divides by this.
     */
    public static int loadSteps = 10;
    /**
     * Screen that changeScreen last completed; it starts at 1000, which matches no screen, so the
     * first change always loads a scene, while a request for the same screen again reuses the
     * loaded objects.
     */
    public static int loadedLevel = 1000;
    /**
     * Pixels per update that scene 4's sweep travels along both axes, indexed by levelIndex.
     */
    public static final int[] stepSizes = {
        2, 4, 6
    };
    /**
     * Count of distinct row heights stored in rowY for scene 4.
     */
    public static int platformCount;
    /**
     * Row heights of scene 4 in the order the hit zones list them; the array has room for ten.
     */
    public static int[] rowY;
    /**
     * Hit zone count of scene 4; level.states from 0 and from rowCount hold two opposite flags per
     * zone, and the three slots after them hold the sweep's x, y and size.
     */
    public static int rowCount;
    /**
     * One spike per row between the first and the last.
     */
    public static Jumper[] spikes;
    /**
     * Target on scene 4's last row; reaching it ends the scene with a doubled score.
     */
    public static Jumper goal;
    /**
     * Scene 0 gate timings indexed by levelIndex: waitTimes between gate cycles, shortWaits for
     * the hold at minPos, pauseTimes for how long a lit hunter stays active.
     */
    public static final int[] waitTimes = {
        10000, 5000, 3000
    };
    public static final int[] shortWaits = {
        100, 1000, 2000
    };
    public static final int[] pauseTimes = {
        5000, 3000, 1500
    };
    /**
     * Phase of scene 0's hunter cycle in updateSpawns: 0 waits, 1 raises the pulse, 2 is active, 3
     * lowers the pulse.
     */
    public static int stage = 0;
    /**
     * Which of the seven hunter slots, 0 to 6, is lit.
     */
    public static int hunterIndex;
    /**
     * Pulse level from 0 to 3, written to level.states[8 + hunterIndex] with 4 added in fastMode.
     */
    public static int pulseCount;
    public static int bottomLimit;
    /**
     * Horizontal step of -1 or 1 for the falling projectile, and its vertical step, which grows by
     * one each update.
     */
    public static int moveDir;
    public static int moveSteps;
    /**
     * Projectile start points for region kinds 10 to 17, indexed by kind minus 10.
     */
    public static int[] spawnX = new int[8];
    public static int[] spawnY = new int[8];
    /**
     * Game time at which the hunter cycle leaves stage 0 or stage 2.
     */
    public static long nextStageTime;
    /**
     * Scene 2 tables indexed by levelIndex: sweepSpeed and sleepDelays drive the three sweepers,
     * chaseDelays times their hold at maxPos, waitDelays the pop-ups' rest and attackDelays the
     * pop-ups' hold.
     */
    public static final int[] sweepSpeed = {
        1, 1, 1
    };
    public static final int[] sleepDelays = {
        15000, 10000, 5000
    };
    public static final int[] chaseDelays = {
        2000, 500, 100
    };
    public static final int[] waitDelays = {
        10, 200, 5000
    };
    public static final int[] attackDelays = {
        5000, 2000, 700
    };
    /**
     * Pop-ups caught in scene 2; five ends the scene.
     */
    public static int killCount;
    /**
     * Scene 7 guard speeds per update, indexed by levelIndex.
     */
    public static final int[] moveSpeedX = {
        1, 1, 1
    };
    public static final int[] moveSpeedY = {
        1, 1, 1
    };
    /**
     * Scene 7 geometry read from level.states[33..37]: the guard area starts at minX, minY and
     * spans spanX by spanY, and maxY is the second line on which the guard can return to
     * horizontal travel.
     */
    public static int minX;
    public static int minY;
    public static int spanX;
    public static int spanY;
    public static int maxY;
    /**
     * Size of the guard's box in vertical mode; hitMargin, a quarter of hitH, is how far it must
     * reach past a line to switch back.
     */
    public static int hitW;
    public static int hitH;
    public static int hitMargin;
    /**
     * trackX is the guard's width in horizontal mode and trackY the height above and below its
     * line that counts as contact; onTrackX is true while it travels horizontally.
     */
    public static int trackX;
    public static int trackY;
    public static boolean onTrackX;
    /**
     * Throttle of scene 7's guard, every 100 ms, and the end of scene 3's rest between moves.
     */
    public static long nextBounceTime;
    /**
     * Scene 1 tilt rise and fall per 200 ms step, indexed by levelIndex.
     */
    public static final int[] tiltGain = {
        3, 5, 8
    };
    public static final int[] tiltDrain = {
        10, 10, 10
    };
    /**
     * Game time of the next 200 ms steering step of scene 1.
     */
    public static long nextSteerTime;
    /**
     * Bob offset of -1, 0 or 1 added to the platform's y only while drawing; swingNegative picks
     * the direction of the next change.
     */
    public static int swing;
    public static boolean swingNegative;
    /**
     * Scene 1 enemy slots: each index holds a flyer until it is caught and from then on the walker
     * at the same index; enemyScores gives the points for catching each flyer.
     */
    public static Jumper[] flyers;
    public static Jumper[] walkers;
    public static int[] enemyScores;
    public static int enemyCount;
    /**
     * Scene 3 rest after each completed move, indexed by levelIndex.
     */
    public static final int[] turnWaits = {
        1500, 700, 100
    };
    /**
     * Target point of scene 3's mover.
     */
    public static int hoverX;
    public static int hoverY;
    /**
     * Set when scene 3's block lands and cleared at the mover's first rest; while set, touching
     * the mover does not start its fall.
     */
    public static boolean jumpedFlag;
    /**
     * Last result of updateBlocks, returned unchanged between its 70 ms checks and while subState
     * is not 0.
     */
    public static boolean actorBusy;
    /**
     * Shared throttle of updateSpawns, updatePlatform, updateRide and updateHover, 56 or 60 ms;
     * each scene runs only one of them.
     */
    public static long nextUpdateTime;
    /**
     * Milliseconds of unpaused play; only deadlines derived from it are compared with it, so its
     * absolute value does not matter.
     */
    public static long gameTime;
    public Thread loopThread;
    /**
     * Current screen: 0 to 7 are scenes, 8 draws only the level and restarts on any key, 50 shows
     * the menus, 100 is set while changeScreen works so render draws nothing, 101 runs the loading
     * steps and 200 the fade.
     */
    public static int screen;
    /**
     * Next loading step run by drawLoading.
     */
    public static int loadIndex;
    public static Image logo;
    /**
     * Screen that changeScreen will switch to when the fade completes; logoFlip alternates each
     * fade frame between drawing the logo and switching.
     */
    public static int nextScreen;
    public static boolean logoFlip;
    /**
     * Soft key caption read from the end of mn.bin once, with a fixed fallback.
     */
    public static String selectLabel;
    public static Level level;
    public static Jumper hero;
    public static Jumper platform;
    public static Jumper partner;
    public static Block leftBlock;
    public static Block rightBlock;
    /**
     * Difficulty from 0 to 2, chosen in menu 1 and raised by setScore.
     */
    public static int levelIndex;
    /**
     * Set after a success in any scene except 4: scene 0's pulses then use frames from 4 up, no
     * projectile is thrown, and a catch sends the hero to scene 4; losing a life, subState 4 and
     * scene 4 clear it.
     */
    public static boolean fastMode;
    /**
     * Two bounds whose meaning depends on the scene: gate range in scene 0, tilt base in scene 1,
     * sweep range in scene 2, the mover's offsets from its block in scene 3.
     */
    public static int minPos;
    public static int maxPos;
    /**
     * Per-slot timers and phases of the current scene, reallocated by changeScreen.
     */
    public static long[] nextEventTimes;
    public static int[] eventStates;
    /**
     * Scene 1 tilt from 0 to 255; reaching 256 makes the platform fall.
     */
    public static int tilt;
    /**
     * When the next block may enter, and checkTime, the next 70 ms block check.
     */
    public static long nextSpawnTime;
    public static long checkTime;
    /**
     * Floating "+n" text from addScore, with its expiry time and centre.
     */
    public static String popupText;
    public static long popupUntil;
    public static int popupX;
    public static int popupY;
    /**
     * Per-check x change of the carrying block: 5 or -5 while carrying, 0 after changeScreen.
     */
    public static int blockDelta;
    public static Icon hitIcon;
    public static Icon logoIcon;
    public static Icon digitFont;
    public static Icon scoreFont;
    /**
     * Eight menus: 0 is the main list, menu k from 1 opens from main item k - 1, 6 is pause and 7
     * is name entry.
     */
    public static Menu[] menus;
    public static int menuIndex;
    /**
     * Five high scores, highest first; an empty name is kept as null.
     */
    public static String[] recordNames;
    public static int[] recordScores;
    /**
     * Label shown for an empty high-score entry.
     */
    public static String noName;
    /**
     * Flags from menu 2: soundOn gates track 0 and musicOn gates every other track.
     */
    public static boolean soundOn;
    public static boolean musicOn;
    public static int score;
    public static int lives;
    /**
     * Static scratch values shared by most methods; pushUp and pushDown read tmpY and tmpH as
     * updatePlatform left them, and any callee that writes one changes it for its caller too.
     */
    public static short tmpX;
    public static short tmpY;
    public static short tmpW;
    public static short tmpH;
    public static short index;
    public static short count;
    public static short kind;


    /**
     * Fills midiData from jar resources read through String.class with absolute paths; an
     * exception at any track skips the rest, leaving their buffers null.
     */
    public static final void loadMidi() throws Exception {
        try {
            midiData = new byte[midiPaths.length][];
            for (int i = 0; i < midiPaths.length; ++i) {
                // Each track is read to its end into a buffer of the size listed in midiSizes;
                // a shorter track leaves the tail zeroed.
                InputStream stream = "L".getClass().getResourceAsStream(midiPaths[i]);
                midiData[i] = new byte[midiSizes[i]];
                int n = 0, r;
                while (n < midiSizes[i] && (r = stream.read(midiData[i], n, midiSizes[i] - n)) > 0) {
                    n += r;
                }
                stream.close();
            }
            player = null;
            playingIndex = -1;
        } catch (Exception e) {
        }
    }

    /**
     * Plays one track from its preloaded buffer after stopping the current one, so only one Player
     * exists at a time; every failure is swallowed and leaves the track silent.
     */
    public static final void playMidi(int track) {
        if (track == 1) {
            return;
        }
        try {
            // The flag checks come before stopMidi, so a muted request leaves a playing track
            // alone.
            if (track == 0 && !soundOn) {
                return;
            }
            if (track != 0 && !musicOn) {
                return;
            }
            stopMidi();
            player = Manager.createPlayer(new ByteArrayInputStream(midiData[track]), midiTypes[track]);
            player.realize();
            // playingIndex is assigned inside this call, after realize, so a track that fails to
            // realize leaves it at -1 from stopMidi.
            player.setLoopCount(loopCounts[playingIndex = track]);
            // Registering the listener lets playerUpdate release one-shot tracks when they end.
            player.addPlayerListener(Game.canvas);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops and frees the player; each call is wrapped on its own so a failing stop still leads to
     * deallocate, and the fields are reset even with no player.
     */
    public static final void stopMidi() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
        }
        playingIndex = -1;
        player = null;
    }

    /**
     * Stops all sound and restarts the background loop only while the menu or screen 8 shows;
     * called right after startFade, screen is 200 and it only stops, and the fade's final frame
     * calls it again once screen 50 is set.
     */
    public static final void restartMusic() {
        Clock.stopMidi();
        if (soundOn && (screen == 50 || screen == 8)) {
            Clock.playMidi(0);
        }
    }

    /**
     * Starting at screen 101 with loadIndex 0 makes the first frames run drawLoading's steps.
     */
    public Clock() throws Exception {
        super(false);
        this.setFullScreenMode(true);
        screen = 101;
        loadIndex = 0;
    }

    public final void commandAction(Command c, Displayable d) {
        // Command types OK, CANCEL and BACK map to soft key codes -1000, -1001 and -1002 in
        // handleKey.
        if (c.getCommandType() == Command.OK) {
            this.handleKey(-1000, true);
            return;
        }
        if (c.getCommandType() == Command.CANCEL) {
            this.handleKey(-1001, true);
            return;
        }
        if (c.getCommandType() == Command.BACK) {
            this.handleKey(-1002, true);
        }
    }

    /**
     * Each call makes and stores a new thread; run loops only while loopThread names its own
     * thread, so an older thread ends after its current frame.
     */
    public final synchronized void start() {
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    public static final void stop() {
        // run() ends after its current frame once loopThread no longer names its thread.
        Game.canvas.loopThread = null;
        Clock.stopMidi();
    }

    /**
     * Persists the sound flags and high scores.
     */
    public static final void cleanup() {
        Clock.saveRecords();
    }

    /**
     * Frame loop: draws, shows the frame, then adds the wall-clock time since the previous frame
     * to gameTime unless paused. Time spent inside changeScreen is not added, because changeScreen
     * ends with setPaused(false), which moves lastTickMillis to its own finish.
     */
    public final void run() {
        Thread me = Thread.currentThread();
        try {
            while (me == this.loopThread) {
                this.render(this.getGraphics());
                this.flushGraphics();
                Clock.currentTime = System.currentTimeMillis();
                if (!paused) {
                    gameTime += Clock.currentTime - Clock.lastTickMillis;
                }
                Clock.lastTickMillis = Clock.currentTime;
                try {
                    // A 1 ms sleep and a yield give other threads time; an interrupt just starts
                    // the next frame, while any other exception ends the loop.
                    Thread.sleep(1);
                    Thread.yield();
                    continue;
                } catch (InterruptedException e) {
                    continue;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resuming moves lastTickMillis to now, so the paused span is not added to gameTime on the
     * next frame.
     */
    public static final void setPaused(boolean paused) {
        Clock.paused = paused;
        if (paused) {
            return;
        }
        lastTickMillis = System.currentTimeMillis();
    }

    public final void keyPressed(int keyCode) {
        this.handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        this.handleKey(keyCode, false);
    }

    /**
     * Event names are compared by reference with PlayerListener's constants. Cleanup stops and
     * frees the player that sent the event and clears Clock.player, which the parameter shadows;
     * an error releases even the background track.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if (event == CLOSED || event == STOPPED || event == END_OF_MEDIA || event == DEVICE_UNAVAILABLE) {
                // the looping background track keeps its player
                if (playingIndex != 0) {
                    try {
                        player.stop();
                    } catch (Exception ex) {
                    }
                    try {
                        player.deallocate();
                    } catch (Exception ex) {
                    }
                    Clock.player = null;
                    playingIndex = -1;
                }
            } else if (event == ERROR) {
                try {
                    player.stop();
                } catch (Exception ex) {
                }
                try {
                    player.deallocate();
                } catch (Exception ex) {
                }
                Clock.player = null;
                playingIndex = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes every key and soft command: on screen 8 any press starts a new game, on the menu
     * screen or during the pause overlay presses drive the menus, and during play the mapped
     * action sets or clears the hero's direction bits. Releases matter only during play, and any
     * exception is swallowed.
     */
    public final void handleKey(int keyCode, boolean pressed) {
        try {
            int action;
            if (screen == 8) {
                if (!pressed) {
                    return;
                }
                // startFade(-1) makes changeScreen reset lives to 3 and score to 0 and load scene
                // 0.
                Clock.startFade(-1);
            } else if (screen == 50 || subState == 6) {
                if (!pressed) {
                    return;
                }
                action = Game.mapKeyToCode(keyCode);
                // In name entry the 5 key goes straight to the input menu before the action is
                // checked, so it always enters text.
                if (menuIndex == 7 && Game.mapKeyCode(keyCode) == KEY_NUM5) {
                    menus[menuIndex].handleKey(keyCode);
                    return;
                }
                // Action 20 confirms the highlighted item of the current menu.
                if (action == 20) {
                    switch (menuIndex) {
                        // Pause menu: item 0 clears subState and resumes, item 1 fades to the menu
                        // screen, item 2 calls Game.quit.
                        case 6: {
                            switch (menus[menuIndex].selectedIndex) {
                                case 0: {
                                    subState = 0;
                                    Clock.setPaused(false);
                                    return;
                                }
                                case 1: {
                                    subState = 0;
                                    Clock.startFade(50);
                                    Clock.restartMusic();
                                    return;
                                }
                                case 2: {
                                    Game.quit();
                                    return;
                                }
                            }
                            return;
                        }
                        // Main menu: the last item quits, any other opens the menu numbered one
                        // higher, so item 2 opens menu 3.
                        case 0: {
                            if (menus[menuIndex].selectedIndex == menus[menuIndex].items.length - 1) {
                                Game.quit();
                                return;
                            }
                            menuIndex = menus[menuIndex].selectedIndex + 1;
                            break;
                        }
                        // Menu 1 picks the difficulty and starts a new game.
                        case 1: {
                            levelIndex = menus[menuIndex].selectedIndex;
                            Clock.startFade(-1);
                            Clock.restartMusic();
                            break;
                        }
                        // Menu 2 toggles the highlighted checkbox; the flags are applied only when
                        // it is left with action 21.
                        case 2: {
                            menus[menuIndex].checked[menus[menuIndex].selectedIndex] = !menus[menuIndex].checked[menus[menuIndex].selectedIndex];
                            break;
                        }
                        // The name typed into menu 7's only item goes into the high scores, then
                        // menu 3 lists them.
                        case 7: {
                            Clock.addRecord(menus[7].items[0], score);
                            menuIndex = 3;
                            break;
                        }
                    }
                    return;
                }
                // Action 21 resumes from pause, passes -1003 to the input menu during name entry,
                // or returns from a submenu to the main menu.
                if (action == 21) {
                    if (menuIndex == 6) {
                        subState = 0;
                        Clock.setPaused(false);
                        return;
                    }
                    if (menuIndex == 7) {
                        menus[menuIndex].handleKey(-1003);
                        return;
                    }
                    if (menuIndex != 0) {
                        if (menuIndex == 2) {
                            soundOn = menus[2].checked[0];
                            musicOn = menus[2].checked[1];
                            Clock.restartMusic();
                        }
                        // The main menu cursor returns to the item that opened this menu: leaving
                        // menu 3 selects item 2.
                        int openedItem = menuIndex - 1;
                        menuIndex = 0;
                        menus[menuIndex].selectedIndex = openedItem;
                    }
                    return;
                }
                // Any other key moves within the current menu.
                menus[menuIndex].handleKey(keyCode);
                return;
            }
            // Bits 256 and 1024 form one exclusive pair and 512 and 2048 another; a press writes
            // all ones or the chosen bit into the mask, and the release writes zero.
            switch (action = Game.mapKeyToAction(keyCode)) {
                case 3: {
                    hero.setStateBits(1280, pressed ? 256 : 0);
                    break;
                }
                case 4: {
                    hero.setStateBits(1280, pressed ? 1024 : 0);
                    break;
                }
                case 1: {
                    hero.setStateBits(512, pressed ? -1 : 0);
                    break;
                }
                case 2: {
                    hero.setStateBits(2048, pressed ? -1 : 0);
                    break;
                }
                // Diagonals first clear the opposing bit of the 256 and 1024 pair, then set both
                // bits they name: 3072 is 1024 plus 2048.
                case 13: {
                    hero.setStateBits(256, 0);
                    hero.setStateBits(3072, pressed ? -1 : 0);
                    break;
                }
                case 12: {
                    hero.setStateBits(1024, 0);
                    hero.setStateBits(2304, pressed ? -1 : 0);
                    break;
                }
                case 10: {
                    hero.setStateBits(1024, 0);
                    hero.setStateBits(768, pressed ? -1 : 0);
                    break;
                }
                case 11: {
                    hero.setStateBits(256, 0);
                    hero.setStateBits(1536, pressed ? -1 : 0);
                    break;
                }
                // Action 17 pauses play and shows menu 6 as an overlay; subState 6 routes later
                // keys to the menus and makes drawPopup paint it.
                case 17: {
                    if (!pressed) break;
                    Clock.setPaused(true);
                    menuIndex = 6;
                    subState = 6;
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws one frame and also runs the current screen's logic, since scene updates happen inside
     * render. Any Throwable is swallowed so one failed frame does not stop the loop.
     */
    public final void render(Graphics g) {
        try {
            g.setClip(0, 0, 128, 128);
            // Screens 100 and 200 keep the previous frame, so the fade logo appears over the last
            // scene drawn.
            if (screen != 100 && screen != 200) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
            }
            switch (screen) {
                case 0: {
                    // Scene 0: updateBlocks returns false while a block carries the hero, and then
                    // only the carrying block is drawn, the hero being neither moved nor drawn.
                    Clock.updateSpawns();
                    level.draw(g);
                    if (Clock.updateBlocks()) {
                        hero.updateJump();
                        hero.body.draw(g);
                        leftBlock.draw(g);
                    } else {
                        rightBlock.draw(g);
                    }
                    Game.drawText(g, message, 64, 2, Graphics.HCENTER, scoreFont, "0123456789");
                    Clock.drawPopup(g);
                    return;
                }
                case 1: {
                    // Scene 1 checks each slot in order: a true updateWander from a flyer while
                    // the platform is not falling scores it and turns the slot into a walker, and
                    // a true result from a walker fails the scene.
                    level.draw(g);
                    Clock.updateRide();
                    count = 0;
                    Clock.index = 0;
                    while (Clock.index < enemyCount) {
                        if (flyers[Clock.index] != null) {
                            if (flyers[Clock.index].updateWander()) {
                                if (platform.state != 1 && platform.state != 5) {
                                    Clock.playMidi(4);
                                    // The field below top + 20 is split in two halves; with top 0
                                    // and bottom 128, tmpY is 20 and tmpH 108, so the halves meet
                                    // at 74.
                                    tmpY = (short)(level.top + 20);
                                    tmpH = (short)(level.bottom - tmpY);
                                    tmpW = (short)(level.right - level.left);
                                    if (enemyScores[Clock.index] > 0) {
                                        Clock.addScore(enemyScores[Clock.index], platform.body.x + (platform.body.width >> 1), platform.body.y - 6);
                                    }
                                    // respawn the walker in the half of the field away from the platform
                                    if (platform.body.y > tmpY + (tmpH >> 1)) {
                                        walkers[Clock.index].body.moveTo(Game.random(tmpW - walkers[Clock.index].body.width) + level.left, Game.random((tmpH >> 1) - walkers[Clock.index].body.height) + tmpY);
                                    } else {
                                        walkers[Clock.index].body.moveTo(Game.random(tmpW - walkers[Clock.index].body.width) + level.left, Game.random((tmpH >> 1) - (walkers[Clock.index].body.height << 1)) + tmpY + (tmpH >> 1) + walkers[Clock.index].body.height);
                                    }
                                    flyers[Clock.index] = null;
                                } else {
                                    flyers[Clock.index].body.draw(g);
                                }
                            } else {
                                flyers[Clock.index].body.draw(g);
                            }
                        } else if (walkers[Clock.index].updateWander()) {
                            if (platform.state != 1 && platform.state != 5) {
                                bubble = hitIcon;
                                // With a multi-frame hit icon, the platform plays frame 2 or 6,
                                // and bubbleFrame picks the icon frame by whether the platform's
                                // frame is in the first half of its sequence.
                                if (bubble.frames.length > 1) {
                                    platform.playFrame(platform.state < 4 ? 2 : 6);
                                    bubbleFrame = platform.body.frame < platform.body.frameCount >> 1 ? 0 : 1;
                                    if (bubbleFrame > bubble.frames.length) {
                                        bubbleFrame = 0;
                                    }
                                }
                                Clock.finishStage(false);
                                return;
                            }
                            walkers[Clock.index].body.draw(g);
                        } else {
                            walkers[Clock.index].body.draw(g);
                            // count tallies walkers that reported false this frame; it can only
                            // reach enemyCount at the last slot, when every slot holds such a
                            // walker, which wins the scene.
                            ++count;
                        }
                        if (count == enemyCount && subState == 0) {
                            Clock.finishStage(true);
                            return;
                        }
                        ++Clock.index;
                    }
                    // The platform steers only while not falling; swing is added for drawing and
                    // taken off again, so its stored y is unchanged.
                    if (platform.state != 1 && platform.state != 5) {
                        platform.updateHorizontal();
                    }
                    platform.body.y += swing;
                    platform.body.draw(g);
                    platform.body.y -= swing;
                    Clock.drawPopup(g);
                    return;
                }
                case 2:
                case 3:
                case 7: {
                    // Scenes 2, 3 and 7 differ only in their own update; the chase, block, trail
                    // and zone checks are shared.
                    switch (screen) {
                        case 2: {
                            Clock.updateWalkers();
                            break;
                        }
                        case 3: {
                            Clock.updateHover();
                            break;
                        }
                        case 7: {
                            Clock.updatePlatform();
                            break;
                        }
                        default:
                            break;
                    }
                    level.draw(g);
                    partner.updateChase();
                    if (Clock.updateBlocks()) {
                        hero.updateJump();
                        hero.body.draw(g);
                        leftBlock.draw(g);
                    } else {
                        rightBlock.draw(g);
                    }
                    Jumper.drawTrail(g);
                    partner.body.draw(g);
                    // Touching one of the level's zones sets subState 4, which drawPopup turns
                    // into a fade to scene 0.
                    if (level.intersectsZone(hero.body.x + hero.body.hitX, hero.body.y + hero.body.hitY, hero.body.hitWidth, hero.body.hitHeight)) {
                        subState = 4;
                    }
                    Clock.drawPopup(g);
                    return;
                }
                case 4: {
                    // Scene 4: spikes are drawn from the last to the first, and the goal is hidden
                    // once the hero's low state byte is 5, which updateRows sets on reaching it.
                    Clock.updateRows();
                    hero.updateJump();
                    level.draw(g);
                    Clock.index = (short)spikes.length;
                    while (--Clock.index >= 0) {
                        spikes[Clock.index].body.draw(g);
                    }
                    if (hero.maskState(255) != 5) {
                        goal.body.draw(g);
                    }
                    hero.body.draw(g);
                    Clock.drawPopup(g);
                    return;
                }
                case 6: {
                    level.draw(g);
                    partner.updateChase();
                    if (Clock.updateBlocks()) {
                        // Scene 6 fades to scene 1 once the hero's jump update returns false.
                        if (!hero.updateJump()) {
                            Clock.startFade(1);
                        }
                        hero.body.draw(g);
                        leftBlock.draw(g);
                    } else {
                        rightBlock.draw(g);
                    }
                    Jumper.drawTrail(g);
                    partner.body.draw(g);
                    if (level.intersectsZone(hero.body.x + hero.body.hitX, hero.body.y + hero.body.hitY, hero.body.hitWidth, hero.body.hitHeight)) {
                        subState = 4;
                    }
                    Clock.drawPopup(g);
                    return;
                }
                case 8: {
                    // Screen 8 draws only the level, if any; handleKey starts a new game on any
                    // press.
                    if (level != null) {
                        level.draw(g);
                    }
                    return;
                }
                case 50: {
                    level.draw(g);
                    menus[menuIndex].paint(g);
                    // Name entry also shows the score about to be recorded.
                    if (menuIndex == 7) {
                        Game.drawText(g, "" + score, 64, 118, Graphics.HCENTER | Graphics.BOTTOM, digitFont, "0123456789+x");
                    }
                    return;
                }
                case 101: {
                    if (logo != null) {
                        g.drawImage(logo, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    Clock.drawLoading(g);
                    return;
                }
                case 200: {
                    // alternate frames: draw the logo, then perform the screen change
                    if (logoFlip) {
                        if (logoIcon != null) {
                            logoIcon.drawFrame(g, 0, 128 - logoIcon.cellWidth >> 1, 128 - logoIcon.cellHeight >> 1);
                        }
                    } else {
                        // changeScreen sets screen itself, so the next frame draws the new screen
                        // instead of coming back here.
                        Clock.changeScreen(nextScreen);
                        // Arriving at the menu opens name entry when the score beats the fifth
                        // high score, otherwise the main menu.
                        if (nextScreen == 50) {
                            if (score > recordScores[4]) {
                                menuIndex = 7;
                            } else {
                                menuIndex = 0;
                            }
                            Clock.restartMusic();
                        }
                    }
                    logoFlip = !logoFlip;
                    return;
                }
                default:
                    return;
            }
        } catch (Throwable e) {}
    }

    /**
     * Adds points and shows them as "+n" centred on x, y for 500 ms of game time.
     */
    public static final void addScore(int n, int x, int y) {
        Clock.score += n;
        Clock.popupText = "+" + n;
        Clock.popupUntil = gameTime + 500;
        Clock.popupX = x;
        Clock.popupY = y;
    }

    /**
     * Called each frame from the scene drawing to act on subState, so scene code only sets
     * subState and this turns it into a life loss, a message or a fade. Each fade moves screen to
     * 200, where this is not called, so the action is not repeated.
     */
    public static final void drawPopup(Graphics g) {
        switch (subState) {
            case 0: {
                if (popupText == null) break;
                if (popupUntil <= gameTime) {
                    popupText = null;
                    return;
                }
                Game.drawText(g, popupText, popupX, popupY, Graphics.HCENTER | Graphics.VCENTER, digitFont, "0123456789+x");
                return;
            }
            case 1: {
                // Loses a life at once: with none left startFade(8) ends the game, otherwise scene
                // 0 restarts.
                fastMode = false;
                if (--lives <= 0) {
                    Clock.startFade(8);
                    return;
                }
                Clock.startFade(0);
                return;
            }
            case 2: {
                // One second of the bubble blinking at 100 ms intervals, then the same loss as
                // subState 1.
                if (stageTimer == 0) {
                    stageTimer = gameTime + 1000;
                }
                if (stageTimer <= gameTime) {
                    fastMode = false;
                    if (--lives <= 0) {
                        Clock.startFade(8);
                        return;
                    }
                    Clock.startFade(0);
                    return;
                }
                if (bubble == null) break;
                if (bubbleVisible) {
                    tmpX = (short)(screen == 1 ? platform.body.x + (platform.body.width >> 1) : hero.body.x + (hero.body.width >> 1));
                    tmpY = (short)(screen == 1 ? platform.body.y + (platform.body.height >> 1) : hero.body.y + (hero.body.height >> 1));
                    bubble.drawFrame(g, bubbleFrame, tmpX - (bubble.cellWidth >> 1), tmpY - (bubble.cellHeight >> 1));
                }
                if (bubbleTimer > gameTime) break;
                bubbleTimer = gameTime + 100;
                bubbleVisible = !bubbleVisible;
                return;
            }
            case 3: {
                // The message rises 10 pixels per frame from 128 until it is at or above 32,
                // stopping at 28 after ten frames; after three seconds play returns to scene 0, in
                // fastMode unless this was scene 4.
                if (stageTimer == 0) {
                    messageY = 128;
                    stageTimer = gameTime + 3000;
                }
                if (stageTimer <= gameTime) {
                    fastMode = screen != 4;
                    Clock.startFade(0);
                    return;
                }
                if (messageY > 32) {
                    messageY -= 10;
                }
                Game.drawText(g, message, 64, messageY, Graphics.HCENTER, digitFont, "0123456789+x");
                return;
            }
            case 4: {
                fastMode = false;
                Clock.startFade(0);
                return;
            }
            // Pause overlay painted over the frozen scene.
            case 6: {
                menus[menuIndex].paint(g);
                return;
            }
            default: {
                // Values of 5 and above other than 6 fade to scene subState - 5: 7 goes to 2, 9 to
                // 4 and 12 to 7; markTime starts the bonus clock.
                if (subState < 5) break;
                Clock.startFade(subState - 5);
                Clock.markTime();
            }
        }
    }

    public static final void markTime() {
        stageStartTime = gameTime;
    }

    /**
     * Starts the success sequence with a bonus, or the failure sequence; stageTimer zero lets
     * drawPopup start its own timer.
     */
    public static final void finishStage(boolean success) {
        if (success) {
            int bonus;
            stageTimer = 0;
            subState = 3;
            // The bonus is 500 less one point per 100 ms spent in the scene, at least 100: 25 s
            // gives 250, and 40 s or more gives 100.
            if ((bonus = (int)(500L - (gameTime - stageStartTime) / 100L)) < 100) {
                bonus = 100;
            }
            message = "+" + bonus;
            score += bonus;
            Clock.playMidi(3);
        } else {
            stageTimer = 0;
            subState = 2;
            Clock.playMidi(2);
        }
    }

    public static final void drawProgress(Graphics g) {
        // Bar width is 120 pixels scaled by progress: at step 5 of 10 it is 60.
        int w = loadIndex * 120 / loadSteps;
        g.setColor(0xFFFFFF);
        g.drawRect(2, 119, 123, 6);
        g.setColor(0xFFFC00);
        g.fillRect(4, 121, w, 3);
    }

    /**
     * Runs one loading step per frame while screen is 101, with garbage collection and short
     * sleeps before and after. A failed step only drops the logo, and loadIndex still advances, so
     * later steps still run; step 9 switches to the menu.
     */
    public static final void drawLoading(Graphics g) {
        System.gc();
        try {
            Thread.sleep(20);
        }
        catch (Exception exception) {
        }
        try {
            Clock.drawProgress(g);
            switch (loadIndex) {
                case 0: {
                    try {
                        logo = Image.createImage("/logo.png");
                    } catch (Exception e) {
                    }
                    Game.loadResource("gr.pak");
                    Game.loadResource("scn.pak");
                    Game.loadResource("obj.pak");
                    break;
                }
                case 1: {
                    Game.loadResource("gr0.pak");
                    break;
                }
                case 2: {
                    Icon.loadAll();
                    break;
                }
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7: {
                    // Steps 3 to 7 run Icon.loadPhase with 0 to 4.
                    Icon.loadPhase(loadIndex - 3);
                    break;
                }
                case 8: {
                    Clock.loadAssets();
                    Clock.loadRecords();
                    break;
                }
                case 9: {
                    logo = null;
                    Clock.loadMidi();
                    Clock.changeScreen(50);
                    Clock.restartMusic();
                }
            }
        } catch (Exception e) {
            logo = null;
        }
        System.gc();
        try {
            Thread.sleep(20);
        }
        catch (Exception exception) {
        }
        ++loadIndex;
    }

    /**
     * Each obj.pak actor entry holds an icon id and two shorts for the Jumper, four shorts for
     * setBox, an animation count and that many int arrays; entries 0 and 7 are the hero and
     * partner, while the block entries 10 and 12 hold an icon id, two shorts and one sequence.
     */
    public static final void loadAssets() throws Exception {
        digitFont = Icon.load(80);
        Clock.scoreFont = Icon.load(81);
        Menu.cursor = Icon.load(123);
        DataInputStream s = Game.openEntry("obj.pak", 0);
        hero = new Jumper(Icon.load(s.readShort()), s.readShort(), s.readShort());
        hero.body.setBox(s.readShort(), s.readShort(), s.readShort(), s.readShort());
        hero.animations = new int[s.readShort()][];
        for (int i = 0; i < hero.animations.length; ++i) {
            hero.animations[i] = Game.readInts(s);
        }
        s.close();
        hero.state = 0;
        hero.playFrame(0);
        hero.thinkInterval = 65;
        Jumper.trailSprite = Icon.load(3);
        s = Game.openEntry("obj.pak", 7);
        partner = new Jumper(Icon.load(s.readShort()), s.readShort(), s.readShort());
        partner.body.setBox(s.readShort(), s.readShort(), s.readShort(), s.readShort());
        partner.animations = new int[s.readShort()][];
        for (int i = 0; i < partner.animations.length; ++i) {
            partner.animations[i] = Game.readInts(s);
        }
        s.close();
        s = Game.openEntry("obj.pak", 10);
        leftBlock = new Block(Icon.load(s.readShort()), s.readShort(), s.readShort());
        leftBlock.setSequence(Game.readInts(s));
        s.close();
        s = Game.openEntry("obj.pak", 12);
        rightBlock = new Block(Icon.load(s.readShort()), s.readShort(), s.readShort());
        rightBlock.setSequence(Game.readInts(s));
        s.close();
        System.gc();
        Thread.sleep(20);
        // logoIcon is the loaded icon with id 124, found by searching Icon.ids from the end; it
        // stays null if absent, and the fade then draws nothing.
        int i = Icon.ids.length;
        while (--i >= 0 && 124 != Icon.ids[i]) {
        }
        if (i >= 0) {
            logoIcon = Icon.icons[i];
        }
    }

    /**
     * Record accfg holds musicOn, soundOn, then five pairs of UTF name and int score. A missing or
     * short record turns both sound flags on; entries read before the failure are kept and the
     * rest stay empty.
     */
    public static final void loadRecords() {
        int i;
        DataInputStream s;
        recordNames = new String[5];
        recordScores = new int[5];
        try {
            s = Game.loadRecord("accfg");
            musicOn = s.readBoolean();
            soundOn = s.readBoolean();
            recordNames = new String[5];
            recordScores = new int[5];
            for (i = 0; i < 5; ++i) {
                Clock.recordNames[i] = s.readUTF();
                // saveRecords writes null names as empty strings, which turn back into null here.
                if (recordNames[i].length() == 0) {
                    recordNames[i] = null;
                }
                recordScores[i] = s.readInt();
            }
        } catch (Exception e) {
            soundOn = true;
            musicOn = true;
        }
    }

    public static final void saveRecords() {
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            DataOutputStream s = new DataOutputStream(byteBuffer);
            s.writeBoolean(musicOn);
            s.writeBoolean(soundOn);
            for (int i = 0; i < 5; ++i) {
                if (recordNames[i] == null) {
                    s.writeUTF("");
                } else {
                    s.writeUTF(recordNames[i]);
                }
                s.writeInt(recordScores[i]);
            }
            Game.saveRecord("accfg", byteBuffer);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces level with entry index of scn.pak, releasing the old one first; the parameter
     * shadows the static scratch index.
     */
    public static final void loadScene(short index) throws Exception, Throwable {
        if (level != null) {
            level.release();
        }
        level = new Level();
        DataInputStream stream = Game.openEntry("scn.pak", index);
        level.load(stream);
        stream.close();
    }

    /**
     * Requests a switch that happens on later frames, as screen 200 makes render alternate between
     * the logo and the change. logoFlip starts false only for the menu, so that switch happens on
     * the very next frame while other targets show the logo first.
     */
    public static final void startFade(int next) {
        screen = 200;
        nextScreen = next;
        logoFlip = next != 50;
    }

    /**
     * Switches to screen next: -1 starts a new game in scene 0, 0 to 7 set up a scene, 8 ends the
     * game and 50 builds the menus. Game time is paused throughout and screen is 100, so render
     * draws nothing until screen is set at the end; any Throwable leaves it at 100.
     */
    public static final void changeScreen(int next) {
        Clock.setPaused(true);
        screen = 100;
        try {
            subState = 0;
            bubbleFrame = 0;
            // Scene objects are freed only when another screen is requested; asking for the loaded
            // one again, as after a death in scene 0, keeps them. -1 never equals loadedLevel, so
            // a new game always reloads.
            if (next != loadedLevel) {
                hitIcon = null;
                bubble = null;
                popupText = null;
                if (platform != null) {
                    platform.dispose();
                    platform = null;
                }
                Game.clearArray(flyers, 2);
                flyers = null;
                Game.clearArray(walkers, 2);
                walkers = null;
                if (level != null) {
                    level.release();
                    level = null;
                }
                eventStates = null;
                nextEventTimes = null;
                // Collections with short sleeps run between the release groups and before the next
                // scene loads.
                System.gc();
                Thread.sleep(20);
                if (menus != null) {
                    index = 0;
                    while (index < 8) {
                        // the pause menu is kept
                        if (menus[index] != null && index != 6) {
                            menus[index].release();
                            menus[index] = null;
                        }
                        ++index;
                    }
                }
                enemyScores = null;
                Game.clearArray(spikes, 2);
                rowY = null;
                System.gc();
                Thread.sleep(20);
                // A new game: lives 3, score 0, and scene 0.
                if (next == -1) {
                    fastMode = false;
                    lives = 3;
                    score = 0;
                    next = 0;
                }
                if (next != 50) {
                    Clock.loadScene((short)next);
                } else {
                    // The menu uses scene 8 as its backdrop.
                    Clock.loadScene((short)8);
                }
                System.gc();
            }
            // Scenes 0, 1 and 4 reset the trail to 129, just below the 128-pixel screen; the
            // others reset it to the level floor.
            if (next >= 0 && next <= 7) {
                if (next != 0 && next != 1 && next != 4) {
                    Jumper.resetTrail((short)level.bottom);
                } else {
                    Jumper.resetTrail((short)129);
                }
                // The hero starts on the floor at the left; in every scene but 0, 1 and 4 the
                // partner starts on the floor at the right.
                hero.body.moveTo(level.left, level.bottom - hero.body.height);
                hero.setStateBits(-1, 0);
                hero.playFrame(0);
                if (next != 0 && next != 1 && next != 4) {
                    partner.body.moveTo(level.right - partner.body.width, level.bottom - partner.body.height);
                    partner.setStateBits(-1, 3);
                    partner.playFrame(0);
                }
                // Both blocks wait off-screen at x 128 with blockDelta 0, which updateBlocks reads
                // as idle, and the first one may enter after timeLimits.
                if (next != 1 && next != 4) {
                    leftBlock.moveTo(128, level.bottom - leftBlock.height);
                    rightBlock.moveTo(128, level.bottom - rightBlock.height);
                    blockDelta = 0;
                    nextSpawnTime = gameTime + timeLimits[levelIndex];
                }
                eventStates = null;
                switch (next) {
                    case 0: {
                        // Scene 0 gates: states 16 and 17 are positions starting at maxPos, 18 and
                        // 19 flags starting at 1, and both gate timers start at a random wait.
                        hitIcon = Icon.load(801);
                        // A replay keeps the scene, whose gate states have moved since it loaded.
                        if (next != loadedLevel) {
                            minPos = level.states[16];
                            maxPos = level.states[17];
                        }
                        level.states[16] = (short)maxPos;
                        level.states[17] = (short)maxPos;
                        level.states[18] = 1;
                        level.states[19] = 1;
                        nextEventTimes = new long[2];
                        eventStates = new int[2];
                        index = 0;
                        while (index < 2) {
                            nextEventTimes[index] = gameTime + Game.random(waitTimes[levelIndex]);
                            eventStates[index] = 0;
                            ++index;
                        }
                        index = 0;
                        // Regions are five shorts each: x, y, width, height and kind. Kinds 10 to
                        // 17 set a projectile start at the region centre less half the projectile
                        // size states[23]: x 40, width 16 and size 8 give 44.
                        while (count < level.regionCount) {
                            tmpX = level.regions[index++];
                            tmpY = level.regions[index++];
                            tmpW = level.regions[index++];
                            tmpH = level.regions[index++];
                            kind = level.regions[index++];
                            if (kind >= 10 && kind < 18) {
                                spawnX[kind - 10] = tmpX + (tmpW >> 1) - (level.states[23] >> 1);
                                spawnY[kind - 10] = tmpY + (tmpH >> 1) - (level.states[23] >> 1);
                            }
                            ++count;
                        }
                        level.states[25] = 0;
                        screen = next;
                        // Reapplying score and lives updates levelIndex, the score text and
                        // states[20].
                        Clock.setScore(score);
                        Clock.setLives(Clock.lives);
                        break;
                    }
                    case 1: {
                        // Scene 1: the platform from obj.pak entry 1 starts at the top with its
                        // right edge at the level's middle.
                        hitIcon = Icon.load(10803);
                        DataInputStream levelDataStream = Game.openEntry("obj.pak", 1);
                        platform = new Jumper(Icon.load(levelDataStream.readShort()), levelDataStream.readShort(), levelDataStream.readShort());
                        platform.body.setBox(levelDataStream.readShort(), levelDataStream.readShort(), levelDataStream.readShort(), levelDataStream.readShort());
                        platform.animations = new int[levelDataStream.readShort()][];
                        index = 0;
                        while (index < platform.animations.length) {
                            platform.animations[index] = Game.readInts(levelDataStream);
                            ++index;
                        }
                        levelDataStream.close();
                        platform.state = 0;
                        platform.playFrame(0);
                        platform.thinkInterval = 70;
                        platform.body.moveTo((level.left + level.right >> 1) - platform.body.width, level.top);
                        platform.state = 0;
                        platform.playFrame(0);
                        // Entry 601 holds the enemy count, one walker description whose icon and
                        // animations all walkers share, a short that is skipped, and the id of the
                        // first flyer wave entry.
                        levelDataStream = Game.openEntry("obj.pak", 601);
                        enemyCount = levelDataStream.readShort();
                        flyers = new Jumper[enemyCount];
                        walkers = new Jumper[enemyCount];
                        enemyScores = new int[enemyCount];
                        Icon waveIcon = null;
                        index = 0;
                        while (index < enemyCount) {
                            if (index == 0) {
                                waveIcon = Icon.load(levelDataStream.readShort());
                                Clock.walkers[index] = new Jumper(waveIcon, levelDataStream.readShort(), levelDataStream.readShort());
                                walkers[index].animations = new int[2][];
                                walkers[index].animations[0] = Game.readInts(levelDataStream);
                                walkers[index].animations[1] = Game.readInts(levelDataStream);
                                levelDataStream.readShort();
                                kind = levelDataStream.readShort();
                            } else {
                                walkers[index] = new Jumper(waveIcon, (short)walkers[0].body.width, (short)walkers[0].body.height);
                                walkers[index].animations = Clock.walkers[0].animations;
                            }
                            ++index;
                        }
                        levelDataStream.close();
                        index = 0;
                        short waveScore = 0;
                        // each entry names the next wave's entry; 0 ends the chain
                        while (index < enemyCount && kind != 0) {
                            // Each wave entry holds its size, then one flyer description and its
                            // score shared by the following slots of that wave; slots past the
                            // last wave get no flyer and start as walkers.
                            levelDataStream = Game.openEntry("obj.pak", kind);
                            Jumper wave = null;
                            count = levelDataStream.readShort();
                            while (--count >= 0 && index < enemyCount) {
                                if (wave == null) {
                                    waveIcon = Icon.load(levelDataStream.readShort());
                                    wave = new Jumper(waveIcon, levelDataStream.readShort(), levelDataStream.readShort());
                                    wave.animations = new int[2][];
                                    wave.animations[0] = Game.readInts(levelDataStream);
                                    wave.animations[1] = Game.readInts(levelDataStream);
                                    waveScore = (short)(enemyScores[index] = levelDataStream.readShort());
                                    kind = levelDataStream.readShort();
                                    flyers[index] = wave;
                                } else {
                                    flyers[index] = new Jumper(waveIcon, (short)wave.body.width, (short)wave.body.height);
                                    flyers[index].animations = wave.animations;
                                    enemyScores[index] = waveScore;
                                }
                                ++index;
                            }
                        }
                        index = 0;
                        // Flyers are scattered over the field below top + 20; walkers start a
                        // further platform height lower.
                        while (index < enemyCount) {
                            if (flyers[index] != null) {
                                tmpW = (short)(level.right - level.left - flyers[index].body.width);
                                tmpH = (short)(level.bottom - level.top - flyers[index].body.height - 20);
                                flyers[index].body.x = Game.random(tmpW) + level.left;
                                flyers[index].body.y = Game.random(tmpH) + level.top + 20;
                                flyers[index].state = -1;
                            } else {
                                tmpW = (short)(level.right - level.left - walkers[index].body.width);
                                tmpH = (short)(level.bottom - level.top - walkers[index].body.height - 20 - platform.body.height);
                                walkers[index].body.x = Game.random(tmpW) + level.left;
                                walkers[index].body.y = Game.random(tmpH) + level.top + 20 + platform.body.height;
                                walkers[index].state = -1;
                            }
                            ++index;
                        }
                        // updateRide derives states[0] and states[1] from these two bounds and
                        // tilt.
                        minPos = level.states[0];
                        maxPos = level.states[1];
                        tilt = 0;
                        break;
                    }
                    case 2: {
                        // Scene 2: sweeper slots 7 to 9 start at minPos and wake after a random
                        // sleepDelays wait; pop-up slots 0 to 6 start lowered at 0 and wait a
                        // random waitDelays time.
                        Clock.killCount = 0;
                        Clock.hitIcon = Icon.load(802);
                        Clock.minPos = level.states[7];
                        Clock.maxPos = level.states[8];
                        Clock.nextEventTimes = new long[10];
                        Clock.eventStates = new int[10];
                        index = 7;
                        while (index < 10) {
                            nextEventTimes[index] = gameTime + Game.random(sleepDelays[Clock.levelIndex]);
                            eventStates[index] = 0;
                            level.states[index] = (short)minPos;
                            ++index;
                        }
                        index = 0;
                        while (index < 7) {
                            nextEventTimes[index] = gameTime + Game.random(waitDelays[Clock.levelIndex]);
                            eventStates[index] = 0;
                            level.states[index] = 0;
                            ++index;
                        }
                        break;
                    }
                    case 3: {
                        // Scene 3: eventStates[0] is the block's phase (2 pushable), [1] and [4]
                        // are fall speeds, [2] the block's start x for the push limit, and [3] the
                        // mover's mode.
                        eventStates = new int[5];
                        eventStates[0] = 2;
                        eventStates[1] = 0;
                        eventStates[2] = level.states[0];
                        eventStates[3] = 0;
                        eventStates[4] = 0;
                        // minPos and maxPos are the mover's y and x offsets from the block, kept
                        // while it rides the block.
                        minPos = level.states[11] - level.states[1];
                        maxPos = level.states[10] - level.states[0];
                        // Target corners in states 14 to 17 (x) and 18 to 21 (y) are shifted left
                        // by half the mover's width and up by its height.
                        tmpW = (short)(level.states[12] >> 1);
                        tmpH = level.states[13];
                        index = 0;
                        while (index < 4) {
                            level.states[14 + index] -= tmpW;
                            level.states[18 + index] -= tmpH;
                            ++index;
                        }
                        break;
                    }
                    case 4: {
                        // Scene 4: hit zones are five shorts each with y second; consecutive zones
                        // of equal y count as one row, so ys 100, 100, 80 give rowY 100, 80.
                        rowCount = level.hitZoneCount;
                        index = 0;
                        count = 0;
                        kind = -100;
                        platformCount = 0;
                        rowY = new int[10];
                        // collect the distinct row heights of the paths
                        while (count < level.hitZoneCount) {
                            ++index;
                            tmpY = level.hitZones[index++];
                            index += 3;
                            if (kind != tmpY) {
                                rowY[platformCount++] = tmpY;
                            }
                            kind = tmpY;
                            ++count;
                        }
                        index = 0;
                        // Every zone starts with flags 1 and 0; then rowCount / 4 picks, each
                        // Game.random(rowCount - 2) + 2, set a zone's flags to 0 and 1. With 8
                        // zones that is two picks, and a repeated pick changes nothing new.
                        while (index < rowCount) {
                            level.states[index] = 1;
                            level.states[index + rowCount] = 0;
                            ++index;
                        }
                        for (index = (short)(rowCount >> 2); --index >= 0; level.states[kind + rowCount] = 1) {
                            kind = (short)(Game.random(rowCount - 2) + 2);
                            level.states[kind] = 0;
                        }
                        // Spikes stand on rowY[1] to rowY[platformCount - 2]; copies reuse the
                        // first spike's icon, the box kept in tmpX to tmpH, and its animations.
                        spikes = new Jumper[platformCount - 2];
                        DataInputStream levelDataStream = Game.openEntry("obj.pak", 113);
                        spikes[0] = new Jumper(Icon.load(levelDataStream.readShort()), levelDataStream.readShort(), levelDataStream.readShort());
                        tmpX = levelDataStream.readShort();
                        tmpY = levelDataStream.readShort();
                        tmpW = levelDataStream.readShort();
                        tmpH = levelDataStream.readShort();
                        spikes[0].body.setBox(tmpX, tmpY, tmpW, tmpH);
                        spikes[0].animations = new int[levelDataStream.readShort()][];
                        index = 0;
                        while (index < spikes[0].animations.length) {
                            spikes[0].animations[index] = Game.readInts(levelDataStream);
                            ++index;
                        }
                        levelDataStream.close();
                        spikes[0].state = 0;
                        spikes[0].playFrame(0);
                        spikes[0].thinkInterval = 70;
                        spikes[0].body.y = rowY[1] - spikes[0].body.height;
                        index = 1;
                        while (index < spikes.length) {
                            spikes[index] = new Jumper(spikes[0].body.icon, (short)spikes[0].body.width, (short)spikes[0].body.height);
                            spikes[index].body.setBox(tmpX, tmpY, tmpW, tmpH);
                            spikes[index].animations = spikes[0].animations;
                            spikes[index].state = 0;
                            spikes[index].playFrame(0);
                            spikes[index].thinkInterval = spikes[0].thinkInterval;
                            spikes[index].body.y = rowY[index + 1] - spikes[index].body.height;
                            ++index;
                        }
                        levelDataStream = Game.openEntry("obj.pak", 112);
                        goal = new Jumper(Icon.load(levelDataStream.readShort()), levelDataStream.readShort(), levelDataStream.readShort());
                        goal.body.setBox(levelDataStream.readShort(), levelDataStream.readShort(), levelDataStream.readShort(), levelDataStream.readShort());
                        goal.animations = new int[levelDataStream.readShort()][];
                        index = 0;
                        while (index < goal.animations.length) {
                            goal.animations[index] = Game.readInts(levelDataStream);
                            ++index;
                        }
                        levelDataStream.close();
                        goal.state = 0;
                        goal.playFrame(0);
                        goal.thinkInterval = 70;
                        // The goal stands on the last row and the hero starts at the left of the
                        // first.
                        goal.body.y = rowY[platformCount - 1] - goal.body.height;
                        hero.body.moveTo(level.left, rowY[0] - hero.body.height);
                        break;
                    }
                    case 7: {
                        hitIcon = Icon.load(802);
                        // Scene 7: for each of four blocks eventStates[i] is its phase (2
                        // pushable) and eventStates[i + 8] its start position for the push limit.
                        eventStates = new int[12];
                        index = 0;
                        while (index < 4) {
                            eventStates[index] = 2;
                            eventStates[index + 4] = 0;
                            eventStates[index + 8] = level.states[index];
                            ++index;
                        }
                        minX = level.states[33];
                        minY = level.states[34];
                        spanX = level.states[35];
                        spanY = level.states[36];
                        maxY = level.states[37];
                        // trackX, trackY and hitH are measured from the guard's stored values in
                        // states[26..28] against minX, minY and maxY, and hitW equals trackX; the
                        // guard then starts at x states[1] in horizontal mode, with states[31] 1
                        // and states[32] 0.
                        Clock.trackX = minX - level.states[26];
                        hitW = trackX;
                        Clock.trackY = minY - level.states[27];
                        Clock.hitH = maxY - level.states[28];
                        Clock.hitMargin = Clock.hitH >> 2;
                        level.states[26] = level.states[1];
                        level.states[31] = 1;
                        level.states[32] = 0;
                        Clock.onTrackX = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else {
                // Game over starts the fade to the menu at once; the return skips the lines that
                // set screen and loadedLevel and unpause, which the following changeScreen does.
                switch (next) {
                    case 8: {
                        Clock.startFade(50);
                        return;
                    }
                    case 50: {
                        screen = 100;
                        // mn.bin holds the background colour, three shade colours, font face,
                        // style and size, then for each of menus 0 to 6 a string list, a type int
                        // and a flags int, with menu 6's title before its list.
                        DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
                        int bgColor = stream.readInt();
                        int dark = stream.readInt();
                        int medium = stream.readInt();
                        int light = stream.readInt();
                        Font menuFont = Font.getFont(stream.readInt(), stream.readInt(), stream.readInt());
                        menus = new Menu[8];
                        int i2 = 0;
                        tmpH = level.states[0];
                        String pauseTitle = null;
                        String selectOption = null;
                        int menuFlags = 0;
                        while (i2 < 7) {
                            if (i2 == 6) {
                                pauseTitle = stream.readUTF();
                            }
                            String[] menuItems = Game.readStrings(stream);
                            // Menu 3's two strings become the name entry title and the empty-entry
                            // label; its items become the five high scores, and scores of empty
                            // entries are zeroed.
                            if (i2 == 3) {
                                selectOption = menuItems[0];
                                Clock.noName = menuItems[1];
                                menuItems = new String[5];
                                index = 0;
                                while (index < 5) {
                                    if (recordNames[index] == null || recordNames[index].length() == 0) {
                                        recordScores[index] = 0;
                                        menuItems[index] = Clock.noName;
                                    } else {
                                        menuItems[index] = recordNames[index] + ": " + recordScores[index];
                                    }
                                    ++index;
                                }
                            }
                            // Menu k from 1 is titled with main item k - 1; each sits at the
                            // backdrop's states[0] row and is cut to the space below it.
                            menus[i2] = new Menu(stream.readInt(), menuItems.length, i2 == 0 ? "" : (i2 == 6 ? pauseTitle : menus[0].items[i2 - 1]), menuFlags = stream.readInt(), menuFont, bgColor, medium, light, dark);
                            menus[i2].items = menuItems;
                            menus[i2].itemCount = menuItems.length;
                            menus[i2].x = 0;
                            menus[i2].y = tmpH;
                            menus[i2].layout();
                            menus[i2].listener = Game.canvas;
                            if (menus[i2].height > 128 - tmpH) {
                                menus[i2].height = 128 - tmpH;
                            }
                            menus[0].width = 128;
                            ++i2;
                        }
                        // Name entry has one text item and a letter group per digit key, and uses
                        // the flags of the last menu read.
                        menus[7] = new Menu(Menu.INPUT, 1, selectOption, menuFlags, menuFont, bgColor, medium, light, dark);
                        menus[7].addItem("");
                        menus[7].keyLabels = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
                        menus[7].layout();
                        menus[7].items[0] = "";
                        menus[7].width = 120;
                        menus[7].listener = Game.canvas;
                        menuIndex = 0;
                        // Read once per run; a missing list falls back to Select.
                        if (selectLabel == null) {
                            try {
                                String[] auxTextLabel = Game.readStrings(stream);
                                selectLabel = auxTextLabel[0];
                            } catch (Exception e) {
                                selectLabel = "Select";
                            }
                        }
                        // The checkboxes mirror the current flags; leaving menu 2 copies them
                        // back.
                        menus[2].checked[0] = soundOn;
                        menus[2].checked[1] = musicOn;
                        stream.close();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            screen = next;
            loadedLevel = next;
        } catch (Throwable e) {
        }
        Clock.setPaused(false);
    }

    /**
     * Scene 4 per frame: falling below the screen restarts scene 0 without costing a life, each
     * spike update that returns true nudges the hero down a pixel, the goal doubles the score and
     * adds a life, and the sweep flips the two flags of each zone it crosses.
     */
    public static final void updateRows() {
        if (subState != 0) {
            return;
        }
        if (hero.body.y > 128) {
            fastMode = false;
            Clock.startFade(0);
            return;
        }
        index = (short)spikes.length;
        while (--index >= 0) {
            if (!spikes[index].updateHunt()) continue;
            hero.body.y++;
        }
        if (goal.updateHunt()) {
            hero.playFrame(hero.maskState(255) < 6 ? 7 : 15);
            hero.setStateBits(255, 5);
            hero.body.y = rowY[platformCount - 1] - hero.body.height;
            message = score + "x2";
            score <<= 1;
            stageTimer = 0;
            ++lives;
            subState = 3;
            Clock.playMidi(3);
            return;
        }
        short sweepSize = level.states[(rowCount << 1) + 2];
        // Once the sweep passes 128 on either axis it restarts from a Game.random(256) draw: below
        // 128 it enters at the top edge at that x, otherwise at the left edge at that value minus
        // 128; a draw of 200 with size 8 starts it at x 0, y 64.
        if (level.states[(rowCount << 1) + 1] > 128 || level.states[rowCount << 1] > 128) {
            tmpX = (short)Game.random(256);
            if (tmpX < 128) {
                level.states[(rowCount << 1) + 1] = (short)(-sweepSize);
                level.states[rowCount << 1] = tmpX;
            } else {
                level.states[(rowCount << 1) + 1] = (short)(tmpX - 128 - sweepSize);
                level.states[rowCount << 1] = 0;
            }
            return;
        }
        // Both coordinates grow by stepSizes, so the sweep moves diagonally; each zone is tested
        // as a one-pixel-high strip at its y.
        level.states[(rowCount << 1) + 1] = (short)(level.states[(rowCount << 1) + 1] + stepSizes[levelIndex]);
        level.states[rowCount << 1] = (short)(level.states[rowCount << 1] + stepSizes[levelIndex]);
        index = 0;
        count = 0;
        while (count < level.hitZoneCount) {
            tmpX = level.hitZones[index++];
            tmpY = level.hitZones[index++];
            tmpW = level.hitZones[index++];
            index += 2;
            kind = level.states[rowCount << 1];
            tmpH = level.states[(rowCount << 1) + 1];
            if (Game.rectsOverlap(tmpX, tmpY, tmpW, 1, kind, tmpH, sweepSize, stepSizes[levelIndex])) {
                level.states[count] = (short)(1 - level.states[count]);
                level.states[count + rowCount] = (short)(1 - level.states[count + rowCount]);
            }
            ++count;
        }
    }

    /**
     * Scene-specific answer to a state query: in scene 0 indices 10 to 17 give false; in scene 2
     * every index gives true, and for 10 to 16 a raised pop-up whose 24-pixel box the hero
     * overlaps is caught, counted and lowered. Everything else gives true.
     */
    public static final boolean isConditionMet(short stateIndex) {
        int v;
        switch (screen) {
            case 0: {
                if ((v = stateIndex - 10) >= 0 && v < 8) {
                    return false;
                }
                return true;
            }
            case 2: {
                if ((v = stateIndex - 10) >= 0 && v < 7 && eventStates[v] != 0) {
                    tmpX = level.states[15 + v];
                    tmpY = level.states[22 + v];
                    if (hero.body.overlaps(tmpX - 12, tmpY - 12, 24, 24)) {
                        eventStates[v] = 0;
                        nextEventTimes[v] = gameTime + Game.randomAround(waitDelays[levelIndex], 2);
                        level.states[v] = 0;
                        ++Clock.killCount;
                        Clock.playMidi(4);
                    }
                }
                return true;
            }
        }
        return true;
    }

    public static final boolean allowsDrop(short zone) {
        switch (screen) {
            case 6: {
                // On screen 6, down on zone 10 is a passage, not a drop.
                if (zone != 10) break;
                return false;
            }
        }
        return true;
    }

    /**
     * Scene 0 logic every 56 ms: the hunter cycle, its falling projectile and the two gates.
     */
    public static final void updateSpawns() {
        if (subState != 0) {
            return;
        }
        if (nextUpdateTime > gameTime) {
            return;
        }
        nextUpdateTime = gameTime + 56;
        switch (stage) {
            case 0: {
                // A random hunter slot is lit with its pulse at 0.
                if (nextStageTime <= gameTime) {
                    hunterIndex = Game.random(7);
                    Clock.pulseCount = 0;
                    level.states[hunterIndex] = 1;
                    level.states[8 + hunterIndex] = (short)(fastMode ? 4 + pulseCount : pulseCount);
                    stage = 1;
                }
                break;
            }
            case 1: {
                ++pulseCount;
                level.states[8 + hunterIndex] = (short)(fastMode ? 4 + pulseCount : pulseCount);
                // After three pulses the hunter stays active for pauseTimes; outside fastMode and
                // with no projectile flying, one drops from the hunter's spawn point, moving
                // toward the hero's side.
                if (pulseCount != 3) break;
                nextStageTime = gameTime + pauseTimes[levelIndex];
                stage = 2;
                if (fastMode || level.states[25] != 0) break;
                tmpX = level.states[21] = (short)spawnX[hunterIndex];
                tmpY = level.states[22] = (short)spawnY[hunterIndex];
                level.states[25] = 1;
                level.states[24] = (short)Game.random(2);
                moveDir = tmpX > hero.body.x ? -1 : 1;
                moveSteps = 1;
                break;
            }
            case 2: {
                if (nextStageTime <= gameTime) {
                    stage = 3;
                    break;
                }
                index = 0;
                count = 0;
                // Only the first region of the hunter's kind is tested; the hero inside it picks
                // the next scene through subState: 9 (scene 4) in fastMode, otherwise 7, 12, 8 or
                // 11 (scenes 2, 7, 3, 6) at random.
                while (count < level.regionCount) {
                    tmpX = level.regions[index++];
                    tmpY = level.regions[index++];
                    tmpW = level.regions[index++];
                    tmpH = level.regions[index++];
                    kind = level.regions[index++];
                    if (kind - 10 == hunterIndex) {
                        if (!hero.body.overlaps(tmpX, tmpY, tmpW, tmpH)) break;
                        if (fastMode) {
                            subState = 9;
                        } else {
                            switch (Game.random(4)) {
                                case 0: {
                                    subState = 7;
                                    return;
                                }
                                case 1: {
                                    subState = 12;
                                    return;
                                }
                                case 2: {
                                    subState = 8;
                                    return;
                                }
                                case 3: {
                                    subState = 11;
                                    return;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    ++count;
                }
                break;
            }
            case 3: {
                // Stage 3 counts the pulse down through 2, 1 and 0, then frees the slot and waits
                // 100 ms.
                pulseCount--;
                if (pulseCount < 0) {
                    nextStageTime = gameTime + 100;
                    stage = 0;
                    level.states[hunterIndex] = 0;
                    break;
                }
                level.states[8 + hunterIndex] = (short)(fastMode ? 4 + pulseCount : pulseCount);
                break;
            }
        }
        // The projectile moves one pixel sideways and ever faster down, by 2, 3, 4 and so on per
        // update, so after three updates it is 9 pixels lower.
        if (level.states[25] != 0) {
            level.states[21] = (short)(level.states[21] + moveDir);
            // bottomLimit is the bottom of the scene's clip, which Level records as it loads.
            if (bottomLimit < (level.states[22] = (short)(level.states[22] + ++moveSteps))) {
                level.states[25] = 0;
            } else if (hero.body.overlaps(level.states[21], level.states[22], level.states[23], level.states[23])) {
                bubble = hitIcon;
                Clock.finishStage(false);
                return;
            }
        }
        index = 0;
        // Each gate cycles: wait, set its flag to 0 and decrease by 4 down to minPos, hold,
        // increase by 4 up to maxPos and set the flag to 1, wait again.
        while (index < 2) {
            switch (eventStates[index]) {
                case 0: {
                    if (nextEventTimes[index] < gameTime) {
                        eventStates[index] = 1;
                        level.states[18 + index] = 0;
                    }
                    break;
                }
                case 1: {
                    if ((level.states[16 + index] = (short)(level.states[16 + index] - 4)) > minPos) break;
                    level.states[16 + index] = (short)minPos;
                    eventStates[index] = 2;
                    nextEventTimes[index] = gameTime + Game.randomAround(shortWaits[levelIndex], 1);
                    break;
                }
                case 2: {
                    if (nextEventTimes[index] < gameTime) {
                        eventStates[index] = 3;
                    }
                    break;
                }
                case 3: {
                    if ((level.states[16 + index] = (short)(level.states[16 + index] + 4)) < maxPos) break;
                    level.states[16 + index] = (short)maxPos;
                    level.states[18 + index] = 1;
                    eventStates[index] = 0;
                    nextEventTimes[index] = gameTime + Game.randomAround(waitTimes[levelIndex], 1);
                }
            }
            ++index;
        }
    }

    /**
     * Scene 2 logic each frame: lights one indicator per kill, runs three sweepers and seven
     * pop-ups, and wins the scene at five kills.
     */
    public static final void updateWalkers() {
        if (subState != 0) {
            return;
        }
        index = 0;
        while (index < 5) {
            level.states[10 + index] = (short)(index < killCount ? 1 : 0);
            ++index;
        }
        count = 0;
        index = 7;
        while (index < 10) {
            if (eventStates[index] != 0) {
                ++count;
            }
            ++index;
        }
        index = 7;
        // A sleeping sweeper wakes only while at most levelIndex are active, so level 0 allows one
        // at a time and level 2 three; it travels to maxPos, holds for chaseDelays, returns to
        // minPos and sleeps.
        while (index < 10) {
            switch (eventStates[index]) {
                case 0: {
                    if (nextEventTimes[index] >= gameTime || count > levelIndex) break;
                    eventStates[index] = 1;
                    ++count;
                    break;
                }
                case 1: {
                    level.states[index] = (short)(level.states[index] + sweepSpeed[levelIndex]);
                    if (level.states[index] < maxPos) break;
                    level.states[index] = (short)maxPos;
                    eventStates[index] = 2;
                    nextEventTimes[index] = gameTime + Game.randomAround(chaseDelays[levelIndex], 2);
                    break;
                }
                case 2: {
                    if (nextEventTimes[index] >= gameTime) break;
                    eventStates[index] = 3;
                    break;
                }
                case 3: {
                    level.states[index] = (short)(level.states[index] - sweepSpeed[levelIndex]);
                    if (level.states[index] > minPos) break;
                    level.states[index] = (short)minPos;
                    eventStates[index] = 0;
                    nextEventTimes[index] = gameTime + Game.randomAround(sleepDelays[levelIndex], 2);
                    break;
                }
            }
            // An active sweeper fails the scene on contact with its 8-pixel box at x states[22 +
            // slot], y states[slot].
            if (eventStates[index] != 0) {
                tmpX = level.states[29 + index - 7];
                tmpY = level.states[7 + index - 7];
                if (hero.body.overlaps(tmpX - 4, tmpY, 8, 8)) {
                    bubble = hitIcon;
                    Clock.finishStage(false);
                    return;
                }
            }
            ++index;
        }
        count = 0;
        index = 0;
        while (index < 7) {
            if (eventStates[index] != 0) {
                ++count;
            }
            ++index;
        }
        // visit the seven slots starting from a random one
        short rnd = (short)Game.random(7);
        short slot = rnd;
        while (slot < rnd + 7) {
            index = (short)(slot < 7 ? slot : slot - 7);
            switch (eventStates[index]) {
                // A pop-up rises only while fewer than 3 - levelIndex are up and the hero is
                // outside its 24-pixel box; it climbs through frames 1 to 3, holds for
                // attackDelays and sinks back to 0.
                case 0: {
                    if (nextEventTimes[index] >= gameTime || count >= 3 - levelIndex) break;
                    tmpX = level.states[15 + index];
                    tmpY = level.states[22 + index];
                    if (hero.body.overlaps(tmpX - 12, tmpY - 12, 24, 24)) break;
                    eventStates[index] = 1;
                    level.states[index] = 0;
                    ++count;
                    break;
                }
                case 1: {
                    ++level.states[index];
                    if (level.states[index] != 3) break;
                    eventStates[index] = 2;
                    nextEventTimes[index] = gameTime + Game.randomAround(attackDelays[levelIndex], 2);
                    break;
                }
                case 2: {
                    if (nextEventTimes[index] >= gameTime) break;
                    eventStates[index] = 3;
                    break;
                }
                case 3: {
                    --level.states[index];
                    if (level.states[index] != 0) break;
                    eventStates[index] = 0;
                    nextEventTimes[index] = gameTime + Game.randomAround(waitDelays[levelIndex], 2);
                }
            }
            ++slot;
        }
        if (Clock.killCount >= 5) {
            Clock.finishStage(true);
        }
    }

    /**
     * Scene 7 logic every 56 ms: four pushable blocks fall once pushed far enough, and every 100
     * ms a guard chases the hero while the hero is inside its area; four landed blocks win the
     * scene.
     */
    public static final void updatePlatform() {
        if (nextUpdateTime > gameTime) {
            return;
        }
        if (subState != 0) {
            return;
        }
        nextUpdateTime = gameTime + 56;
        count = 0;
        index = 0;
        while (index < 4) {
            switch (eventStates[index]) {
                case 0: {
                    ++count;
                    break;
                }
                // A pushable block, centred at states[i] + states[22 + i] and states[21] wide, is
                // shoved to the hero's far side when overlapped; it falls once its centre leaves
                // the minX to minX + spanX span or it has moved states[20] or more from its start.
                case 2: {
                    tmpW = level.states[21];
                    tmpX = (short)(level.states[index] + level.states[22 + index]);
                    tmpY = level.states[12 + index];
                    tmpH = (short)(index < 2 ? minY - tmpY : maxY - tmpY);
                    if (hero.body.overlaps(tmpX - (tmpW >> 1), tmpY, tmpW, tmpH)) {
                        if (tmpX > hero.body.x + (hero.body.width >> 1)) {
                            tmpX = (short)(hero.body.hitX + hero.body.x + hero.body.hitWidth);
                            if (tmpX > level.right - tmpW) {
                                tmpX = (short)(level.right - tmpW);
                            }
                            level.states[index] = (short)(tmpX + (tmpW >> 1) - level.states[22 + index]);
                            if (tmpX + (tmpW >> 1) > minX + spanX) {
                                eventStates[index] = 3;
                            }
                        } else {
                            tmpX = (short)(hero.body.hitX + hero.body.x);
                            if (tmpX < level.left + tmpW) {
                                tmpX = (short)(level.left + tmpW);
                            }
                            level.states[index] = (short)(tmpX - (tmpW >> 1) - level.states[22 + index]);
                            if (tmpX - (tmpW >> 1) < minX) {
                                eventStates[index] = 3;
                            }
                        }
                    }
                    if (Math.abs(eventStates[index + 8] - level.states[index]) < level.states[20]) break;
                    eventStates[index] = 3;
                    break;
                }
                // A falling block speeds up by one pixel per update until it reaches states[16 +
                // i], then lands with a sound and sets states[8 + i].
                case 3: {
                    if (level.states[16 + index] > (level.states[12 + index] = (short)(level.states[12 + index] + ++level.states[4 + index]))) break;
                    Clock.playMidi(4);
                    eventStates[index] = 0;
                    level.states[4 + index] = 0;
                    level.states[8 + index] = 1;
                }
            }
            ++index;
        }
        if (count == 4) {
            Clock.finishStage(true);
            return;
        }
        if (nextBounceTime > gameTime) {
            return;
        }
        nextBounceTime = gameTime + 100;
        if (hero.body.overlaps(minX, 0, spanX, spanY + minY)) {
            tmpX = (short)(hero.body.x + hero.body.hitX);
            tmpY = (short)(hero.body.y + hero.body.hitY);
            tmpW = (short)hero.body.hitWidth;
            tmpH = (short)hero.body.hitHeight;
            // In horizontal mode, touching the guard fails; a hero straddling its centre line
            // turns it vertical, preferring down when the hero is below its line and up when
            // above, and fails the stage otherwise. Else it steps toward the hero, cycling frames
            // 4 to 7 leftward and 0 to 3 rightward, clamped to the area.
            if (onTrackX) {
                if (hero.body.overlaps(level.states[26], level.states[27] - Clock.trackY, trackX, Clock.trackY << 1)) {
                    bubble = hitIcon;
                    Clock.finishStage(false);
                    return;
                }
                index = (short)(level.states[26] + (trackX >> 1));
                if (tmpX < index && tmpX + tmpW > index) {
                    level.states[31] = 0;
                    level.states[32] = 1;
                    Clock.onTrackX = false;
                    if (tmpY > level.states[27] + Clock.trackY) {
                        level.states[28] = (short)(level.states[27] + Clock.trackY - hitMargin);
                        level.states[30] = 4;
                        return;
                    }
                    if (tmpY + tmpH < level.states[27]) {
                        level.states[28] = (short)(level.states[27] + Clock.trackY - Clock.hitH + hitMargin);
                        level.states[30] = 0;
                        return;
                    }
                    bubble = hitIcon;
                    Clock.finishStage(false);
                    return;
                }
                if (tmpX + (tmpW >> 1) < level.states[26] + (trackX >> 1)) {
                    level.states[29] = (short)((level.states[29] + 1) % 4 + 4);
                    if ((level.states[26] = (short)(level.states[26] - moveSpeedX[levelIndex])) < minX) {
                        level.states[26] = (short)minX;
                    }
                    return;
                }
                level.states[29] = (short)((level.states[29] + 1) % 4);
                if ((level.states[26] = (short)(level.states[26] + moveSpeedX[levelIndex])) > minX + spanX - trackX) {
                    level.states[26] = (short)(minX + spanX - trackX);
                }
                return;
            }
            // In vertical mode the guard's box is hitW by hitH at states[26], states[28];
            // states[30] below 4 prefers moving up, and the other direction is tried when the
            // first cannot move.
            if (hero.body.overlaps(level.states[26], level.states[28], hitW, hitH)) {
                bubble = hitIcon;
                Clock.finishStage(false);
                return;
            }
            if (level.states[30] < 4) {
                if (Clock.pushUp()) return;
                Clock.pushDown();
                return;
            }
            if (Clock.pushDown()) return;
            Clock.pushUp();
        }
    }

    /**
     * Moves the vertical guard down while its top is above the hero's bottom, using tmpY and tmpH
     * from updatePlatform, clamped to the area floor; spanning the minY or maxY line by hitMargin
     * puts it back in horizontal mode on that line. Returns whether it moved.
     */
    public static final boolean pushDown() {
        if (level.states[28] < tmpY + tmpH) {
            level.states[30] = (short)((level.states[30] + 1) % 4 + 4);
            if ((index = (short)(level.states[28] = (short)(level.states[28] + moveSpeedX[levelIndex]))) > minY + spanY - hitH) {
                level.states[28] = (short)(minY + spanY - hitH);
            } else if (index < minY - hitMargin && index + hitH - hitMargin > minY) {
                level.states[31] = 1;
                level.states[32] = 0;
                Clock.onTrackX = true;
                level.states[27] = (short)(minY - Clock.trackY);
                level.states[30] = 0;
            } else if (index < maxY - hitMargin && index + hitH - hitMargin > maxY) {
                level.states[31] = 1;
                level.states[32] = 0;
                Clock.onTrackX = true;
                level.states[27] = (short)(maxY - Clock.trackY);
                level.states[30] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the vertical guard up while its top is below the hero's top less its height; spanning
     * the minY or maxY line by hitMargin at both ends puts it back in horizontal mode on that
     * line. Returns whether it moved.
     */
    public static final boolean pushUp() {
        if (level.states[28] > tmpY - hitH) {
            level.states[30] = (short)((level.states[30] + 1) % 4);
            if ((index = (short)(level.states[28] = (short)(level.states[28] - moveSpeedY[levelIndex]))) < minY - hitMargin && index + hitH > minY + hitMargin) {
                level.states[31] = 1;
                level.states[32] = 0;
                Clock.onTrackX = true;
                level.states[27] = (short)(minY - Clock.trackY);
                level.states[30] = 0;
            } else if (index < maxY - hitMargin && index + hitH > maxY + hitMargin) {
                level.states[31] = 1;
                level.states[32] = 0;
                Clock.onTrackX = true;
                level.states[27] = (short)(maxY - Clock.trackY);
                level.states[30] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Scene 1 logic every 56 ms: a falling platform drops 3 pixels per update and costs a life at
     * the floor; otherwise every 200 ms tilt rises while the platform is away from its resting
     * pose at the top and drains while it rests there.
     */
    public static final void updateRide() {
        if (nextUpdateTime > gameTime) {
            return;
        }
        nextUpdateTime = gameTime + 56;
        if (subState != 0) {
            return;
        }
        if (platform.state == 1 || platform.state == 5) {
            if ((platform.body.y += 3) >= level.bottom - platform.body.height) {
                subState = 1;
            }
        } else if (nextSteerTime < gameTime) {
            nextSteerTime = gameTime + 200;
            if (platform.maskState(255) != 0 && platform.maskState(255) != 4 || platform.body.y != level.top) {
                Clock.swing = 0;
                tilt += tiltGain[Clock.levelIndex];
            } else {
                tilt -= tiltDrain[Clock.levelIndex];
                // bob the platform up and down while it rests at the top
                if (swingNegative) {
                    // Swing runs 1, 0, -1, 0, 1 over successive resting steps.
                    if (--Clock.swing == -1) {
                        swingNegative = false;
                    }
                } else if (++Clock.swing == 1) {
                    swingNegative = true;
                }
            }
            if (tilt < 0) {
                tilt = 0;
            }
            // At 256 the platform falls, in state 1 or 5 according to its current state.
            if (tilt >= 256) {
                if (platform.state < 4) {
                    platform.state = 1;
                    platform.playFrame(1);
                } else {
                    platform.state = 5;
                    platform.playFrame(5);
                }
                return;
            }
            // states[1] grows with tilt and states[0] shrinks by the same amount: maxPos 40 at
            // tilt 128 gives 20 and minPos + 20.
            tmpH = (short)(maxPos * tilt >> 8);
            level.states[0] = (short)(minPos + maxPos - tmpH);
            level.states[1] = tmpH;
        }
    }

    /**
     * Scene 3 logic every 60 ms: the hero pushes a block off its support, the block falls and
     * lands, then a mover walks between corners until the hero touches it, after which it drops to
     * the floor and the scene is won.
     */
    public static final void updateHover() {
        if (nextUpdateTime > gameTime) {
            return;
        }
        if (subState != 0) {
            return;
        }
        nextUpdateTime = gameTime + 60;
        switch (eventStates[0]) {
            case 2: {
                tmpW = level.states[6];
                tmpH = level.states[8];
                tmpX = (short)(level.states[0] + level.states[5]);
                tmpY = (short)(level.states[1] + level.states[7]);
                if (hero.body.overlaps(tmpX, tmpY, tmpW, tmpH)) {
                    if (tmpX + (tmpW >> 1) > hero.body.x + (hero.body.width >> 1)) {
                        tmpX = (short)(hero.body.hitX + hero.body.x + hero.body.hitWidth);
                        if (tmpX >= level.right) {
                            tmpX = (short)(level.right - 1);
                        }
                        level.states[0] = (short)(tmpX - level.states[5]);
                    } else {
                        tmpX = (short)(hero.body.hitX + hero.body.x);
                        if (tmpX <= level.left) {
                            tmpX = (short)(level.left + 1);
                        }
                        level.states[0] = (short)(tmpX - tmpW - level.states[5]);
                    }
                }
                // Pushed farther than states[9] from its start, the block falls with growing speed
                // until states[1] reaches states[2], which releases the mover.
                if (Math.abs(eventStates[2] - level.states[0]) < level.states[9]) break;
                eventStates[0] = 3;
                break;
            }
            case 3: {
                if (level.states[2] <= (level.states[1] = (short)(level.states[1] + ++eventStates[1]))) {
                    eventStates[0] = 0;
                    jumpedFlag = true;
                    level.states[3] = 0;
                    level.states[4] = 1;
                }
                break;
            }
            default:
                break;
        }
        // Until released, the mover rides the block at offsets maxPos and minPos.
        if (eventStates[0] != 0) {
            level.states[10] = (short)(level.states[0] + maxPos);
            level.states[11] = (short)(level.states[1] + minPos);
        } else {
            // Mover modes in eventStates[3]: 0 rests until nextBounceTime, 1 is a last leg, 2 a
            // leg followed by another, 3 falling. Game.computeStep moves toward hoverX, hoverY;
            // when it reports no step, a last leg ends in a turnWaits rest and any other mode
            // picks a new corner.
            switch (eventStates[3]) {
                case 0: {
                    if (nextBounceTime > gameTime) break;
                    hoverX = level.states[10];
                    hoverY = level.states[11];
                }
                case 1: 
                case 2: {
                    if (!Game.computeStep(level.states[10], level.states[11], hoverX, hoverY, 5)) {
                        if (eventStates[3] != 2 && eventStates[3] != 0) {
                            level.states[22] = (short)(level.states[22] < 3 ? 0 : 3);
                            eventStates[3] = 0;
                            jumpedFlag = false;
                            nextBounceTime = gameTime + turnWaits[levelIndex];
                            break;
                        }
                        int px = hero.body.x + hero.body.hitX + (hero.body.hitWidth >> 1);
                        int py = hero.body.y + hero.body.hitY + (hero.body.hitHeight >> 1);
                        tmpX = level.states[10];
                        tmpY = level.states[11];
                        tmpW = level.states[12];
                        tmpH = level.states[13];
                        // screen quadrants of the hover and of the hero pick the next corner
                        kind = (short)((tmpY > level.top + level.bottom >> 1 ? 2 : 0) + (tmpX > level.left + level.right >> 1 ? 1 : 0));
                        index = (short)((py > level.top + level.bottom >> 1 ? 2 : 0) + (px > level.left + level.right >> 1 ? 1 : 0));
                        int variant;
                        // The key is the hero's quadrant times 4 plus the mover's, each quadrant
                        // being 2 for the lower half plus 1 for the right half; hero top left and
                        // mover bottom right give 3, one leg to corner 1 or 2. variant is the
                        // number of legs before the next rest.
                        switch (index << 2 | kind) {
                            case 0: {
                                variant = 2;
                                kind = (short)(Game.random(2) == 0 ? 1 : 2);
                                break;
                            }
                            case 1: {
                                variant = 1;
                                kind = 3;
                                break;
                            }
                            case 2: {
                                variant = 1;
                                kind = 3;
                                break;
                            }
                            case 3: {
                                variant = 1;
                                kind = (short)(Game.random(2) == 0 ? 1 : 2);
                                break;
                            }
                            case 4: {
                                variant = 1;
                                kind = 2;
                                break;
                            }
                            case 5: {
                                variant = 2;
                                kind = (short)(Game.random(2) == 0 ? 0 : 3);
                                break;
                            }
                            case 6: {
                                variant = 1;
                                kind = (short)(Game.random(2) == 0 ? 0 : 3);
                                break;
                            }
                            case 7: {
                                variant = 1;
                                kind = 2;
                                break;
                            }
                            case 8: {
                                variant = 1;
                                kind = 1;
                                break;
                            }
                            case 9: {
                                variant = 2;
                                kind = (short)(Game.random(2) == 0 ? 0 : 3);
                                break;
                            }
                            case 10: {
                                variant = 2;
                                kind = (short)(Game.random(2) == 0 ? 0 : 3);
                                break;
                            }
                            case 11: {
                                variant = 1;
                                kind = 1;
                                break;
                            }
                            case 12: {
                                variant = 1;
                                kind = (short)(Game.random(2) == 0 ? 1 : 2);
                                break;
                            }
                            case 13: {
                                variant = 1;
                                kind = 0;
                                break;
                            }
                            case 14: {
                                variant = 1;
                                kind = 0;
                                break;
                            }
                            case 15: {
                                variant = 2;
                                kind = (short)(Game.random(2) == 0 ? 1 : 2);
                                break;
                            }
                            default: {
                                variant = 1;
                                kind = 3;
                                break;
                            }
                        }
                        if (eventStates[3] == 2) {
                            eventStates[3] = 1;
                        } else {
                            eventStates[3] = variant;
                        }
                        hoverX = level.states[14 + kind];
                        hoverY = level.states[18 + kind];
                        break;
                    }
                    // states[22] alternates between two frames per direction, 0 and 1 leftward or
                    // 3 and 4 rightward, chosen by Game.stepX.
                    if (level.states[22] != 0 && level.states[22] != 3) {
                        level.states[22] = (short)(Game.stepX < 0 ? 0 : 3);
                    } else {
                        level.states[22] = (short)(Game.stepX < 0 ? 1 : 4);
                    }
                    level.states[10] = (short)(level.states[10] + Game.stepX);
                    level.states[11] = (short)(level.states[11] + Game.stepY);
                    // The first time the mover overlaps the rectangle in states[23..26],
                    // states[28] is set and its position saved in states[29] and states[30]; the
                    // end of this method then drops that saved point, speeding up, until
                    // states[30] reaches states[27].
                    if (level.states[28] != 0 || !Game.rectsOverlap(level.states[10], level.states[11], level.states[12], level.states[13], level.states[23], level.states[24], level.states[25], level.states[26])) break;
                    level.states[28] = 1;
                    level.states[29] = level.states[10];
                    level.states[30] = level.states[11];
                    break;
                }
                case 3: {
                    // Once touched, the mover falls with growing speed to 10 pixels above the
                    // floor and the scene is won.
                    if (level.states[11] < level.bottom - 10) {
                        level.states[11] += ++eventStates[1];
                        break;
                    }
                    level.states[11] = (short)(level.bottom - 10);
                    Clock.finishStage(true);
                    return;
                }
                default:
                    break;
            }
            // jumpedFlag is set from the block landing until the first rest, so touching the mover
            // in that time does nothing.
            if (!jumpedFlag && hero.body.overlaps(level.states[10], level.states[11], level.states[12], level.states[13])) {
                eventStates[3] = 3;
                level.states[22] = (short)(Game.stepX < 0 ? 2 : 5);
            }
        }
        if (level.states[28] != 0 && level.states[30] < level.states[27]) {
            level.states[30] += ++eventStates[4];
        }
    }

    /**
     * Block hazard shared by scenes 0, 2, 3, 6 and 7, checked every 70 ms. Returns false while a
     * block carries the hero and true otherwise; skipped calls repeat the previous answer.
     */
    public static final boolean updateBlocks() {
        if (checkTime > gameTime) {
            return actorBusy;
        }
        if (subState != 0) {
            return actorBusy;
        }
        checkTime = gameTime + 70;
        if (leftBlock.x >= 128) {
            // rightBlock is carrying while it is still on screen on the side it moves toward;
            // after changeScreen blockDelta is 0 and x is 128, which fails this test and leaves
            // the hazard idle.
            if ((blockDelta >= 0 || rightBlock.x >= -rightBlock.width) && (blockDelta < 0 || rightBlock.x < 128)) {
                rightBlock.x += blockDelta;
                rightBlock.advance();
                if (rightBlock.x >= -rightBlock.width && rightBlock.x < 128) {
                    actorBusy = false;
                    return false;
                }
                // The carrying block has left the screen, and subState 1 costs a life.
                subState = 1;
                return false;
            }
            // Idle: once nextSpawnTime passes, leftBlock enters from just off the left edge.
            if (nextSpawnTime <= gameTime) {
                leftBlock.x = -leftBlock.width;
            }
        } else {
            // leftBlock crosses at 6 pixels per check, and on leaving it schedules the next spawn
            // around timeLimits. Touching the hero with its lower half makes rightBlock pick the
            // hero up, centred on it, moving 5 pixels per check toward the far side: a hero
            // centred at 40 is carried right.
            leftBlock.x += 6;
            leftBlock.advance();
            if (leftBlock.x >= 128) {
                nextSpawnTime = gameTime + Game.randomAround(timeLimits[Clock.levelIndex], 2);
            } else {
                tmpH = (short)(leftBlock.height >> 1);
                if (hero.body.overlaps(leftBlock.x, leftBlock.y + tmpH, leftBlock.width, tmpH)) {
                    Clock.playMidi(2);
                    rightBlock.x = hero.body.x + (hero.body.width - rightBlock.width >> 1);
                    leftBlock.x = 128;
                    blockDelta = rightBlock.x + (rightBlock.width >> 1) < 64 ? 5 : -5;
                }
            }
        }
        actorBusy = true;
        return true;
    }

    /**
     * Stores the score and raises levelIndex at thresholds, never lowering it: above 6000 to at
     * least 1, above 100000 to 2; on scene 0 the score text follows.
     */
    public static final void setScore(int score) {
        Clock.score = score;
        if (Clock.score > 100000 && levelIndex < 2) {
            levelIndex = 2;
        } else if (Clock.score > 6000 && levelIndex < 1) {
            levelIndex = 1;
        }
        if (screen == 0) {
            message = "" + score;
        }
    }

    /**
     * Clamps lives to 0..9 and shows them in states[20]; at zero or below the scene state is left
     * alone. 12 stores 9.
     */
    public static final void setLives(int lives) {
        Clock.lives = lives;
        if (0 >= lives) {
            Clock.lives = 0;
            return;
        }
        if (Clock.lives > 9) {
            Clock.lives = 9;
        }
        level.states[20] = (short)Clock.lives;
    }

    /**
     * Inserts the score before the first lower entry, shifting the rest down and dropping the
     * fifth; a score not above any entry is not added. Ties go below, so with 900, 500, 300, 0, 0
     * a new 500 lands third; the menu 3 labels are then rebuilt and everything saved.
     */
    public static final void addRecord(String name, int score) {
        int i2;
        int i;
        i = 0;
        while (i < 5) {
            if (score <= recordScores[i]) {
                ++i;
                continue;
            }
            // Each copy moves 4 - i entries, so the last entry falls off the end.
            System.arraycopy(recordScores, i, recordScores, i + 1, 4 - i);
            System.arraycopy(recordNames, i, recordNames, i + 1, 4 - i);
            recordNames[i] = name;
            recordScores[i] = score;
            break;
        }
        i2 = 0;
        while (i2 < 5) {
            if (recordNames[i2] == null || recordNames[i2].length() == 0) {
                menus[3].items[i2] = Clock.noName;
            } else {
                menus[3].items[i2] = recordNames[i2] + ": " + recordScores[i2];
            }
            ++i2;
        }
        menus[3].layout();
        Clock.saveRecords();
    }
}
