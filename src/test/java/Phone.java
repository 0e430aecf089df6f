import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet in MicroEmulator, headless and in-process, on the stub phone profile,
 * then stops its loop thread so that a test runs the frames itself (GameScreen.tick) and presses keys.
 */
public final class Phone {
    /**
     * Key codes as the stub phone device reports them.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_LEFT = -1, SOFT_RIGHT = -4;
    /** key codes by GameScene direction: up, right, down, left, fire */
    static final int[] DIRECTION_KEYS = {UP, RIGHT, DOWN, LEFT, FIRE};

    static GameScreen screen;
    private static Graphics graphics;

    /** Starts the MIDlet; rms "file" keeps the record store on disk (under user.home), "memory" does not. */
    static GameScreen start(String rms) throws Exception {
        screen = null;
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", rms, "--device", "stubs/phone/device.xml", "MainMidlet"});
        // Waits up to 10 s (200 x 50 ms) for the MIDlet to set its screen.
        for (int i = 0; i < 200 && screen == null; i++) {
            Thread.sleep(50);
            if (MainMidlet.instance != null) {
                screen = (GameScreen) Display.getDisplay(MainMidlet.instance).getCurrent();
            }
        }
        // The MIDlet's own loop thread is stopped and joined, so only the test calls tick and no
        // frames race.
        GameScreen.running = false;
        screen.loop.join();
        // Off-screen target of the game's fixed 132x176 size for paint.
        graphics = Image.createImage(132, 176).getGraphics();
        return screen;
    }

    static GameScreen start() throws Exception {
        return start("memory");
    }

    static void tick(int frames) {
        for (int i = 0; i < frames; i++) {
            screen.tick();
            screen.paint(graphics);
        }
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        tick(1);
    }

    /** From the main menu, Play, then the level at index key of the list. */
    static GameScene play(int key) {
        // 20 frames let the level list slide in before moving down. A locked level leaves scene
        // null.
        screen.menu.selectedIndex = 0;
        press(FIRE);
        tick(20);
        screen.menu.selectedIndex = 0;
        for (int i = 0; i < key; i++) {
            press(DOWN);
        }
        press(FIRE);
        return screen.scene;
    }

    static Object field(Object owner, String name) throws Exception {
        // Fields are always looked up on GameScene, whatever the owner's class.
        Field field = GameScene.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static int intField(Object owner, String name) throws Exception {
        return ((Integer) field(owner, name)).intValue();
    }

    /**
     * Rides the level to its results and back to the menu; with good play it presses each prompt's key
     * in its window and 5 at the camera, with poor play each prompt's key too early. Returns the frames it took.
     */
    static int ride(GameScene scene, boolean goodPlay) throws Exception {
        press(SOFT_LEFT); // skip the fly-over
        int frames = 0;
        // The cap of 5000 frames ends a stuck ride. Tests check the result is below it.
        while (screen.scene == scene && frames < 5000) {
            pressKeys(scene, goodPlay);
            int mode = intField(scene, "mode");
            // On the results screen, fire is pressed once resultState reaches 1.
            if (mode == 4 && intField(scene, "resultState") >= 1) {
                screen.keyPressed(FIRE);
            }
            tick(1);
            frames++;
        }
        return frames;
    }

    static void pressKeys(GameScene scene, boolean goodPlay) throws Exception {
        int mode = intField(scene, "mode");
        if (goodPlay && mode == 3 && intField(scene, "camState") == 0) {
            screen.keyPressed(FIRE);
            return;
        }
        int[] slots = (int[]) field(scene, "slots");
        int active = intField(scene, "activeSlot");
        if (slots == null || active < 0) {
            return;
        }
        int value = slots[active + 4];
        boolean waiting = (slots[active + 2] & 0xFF) == 0;
        // Presses only while the low byte at +2 is zero. Good play presses when +4 is in 1..8,
        // poor play while it is still above 8.
        if (waiting && (goodPlay ? value > 0 && value <= 8 : value > 8)) {
            screen.keyPressed(DIRECTION_KEYS[slots[active + 3]]);
        }
    }
}
