/*
 * Pauses a ride of level 1 and checks the pause menu's Continue, Restart and Quit items and the
 * pause an app interruption opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {
    private GameScene scene;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** Level 1, ridden with good play for a while into the slide. */
    @Before
    public void rideIntoLevelOne() throws Exception {
        Phone.tick(20);
        scene = Phone.play(0);
        Phone.press(Phone.SOFT_LEFT);
        // Good play until the ride is in mode 2 with progress of at least 8.
        while (Phone.intField(scene, "mode") != 2 || Phone.intField(scene, "progress") < 8) {
            Phone.pressKeys(scene, true);
            Phone.tick(1);
        }
    }

    private void choose(int item) {
        Phone.tick(20);
        // Twenty frames let the menu become ready, then the item is set directly and fired.
        Phone.screen.menu.selectedIndex = item;
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pauseFreezesTheRideAndContinueGoesOnFromThere() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Continue", Phone.screen.menu.items[0]);
        assertTrue(GameScreen.suspended);
        int progress = Phone.intField(scene, "progress");
        int y = Phone.intField(scene, "targetY");
        int time = Phone.intField(scene, "timeLeft");
        // Fifty paused frames must move neither targetY nor the clock.
        Phone.tick(50);
        assertEquals(y, Phone.intField(scene, "targetY"));
        assertEquals(time, Phone.intField(scene, "timeLeft"));
        choose(0);
        assertNull(Phone.screen.menu);
        assertFalse(GameScreen.suspended);
        assertEquals(1, GameScreen.soundId);
        assertEquals(progress, Phone.intField(scene, "progress"));
        Phone.tick(5);
        // Five frames after Continue the ride moves on.
        assertTrue(Phone.intField(scene, "targetY") > y);
        Phone.ride(scene, false);
    }

    @Test
    public void restartResetsScoreAndClock() throws Exception {
        assertTrue(((int[]) Phone.field(scene, "scores"))[0] > 0);
        Phone.press(Phone.SOFT_RIGHT);
        choose(1);
        // Restart keeps the same scene object, back in mode 1 with progress, scores and clock
        // reset.
        assertSame(scene, Phone.screen.scene);
        assertNull(Phone.screen.menu);
        assertEquals(1, Phone.intField(scene, "mode"));
        assertEquals(0, Phone.intField(scene, "progress"));
        // The clock restarts at the level's odd levelTimes entry in milliseconds.
        assertEquals(GameScene.levelTimes[1] * 1000, Phone.intField(scene, "timeLeft"));
        int[] scores = (int[]) Phone.field(scene, "scores");
        assertEquals(0, scores[0] + scores[1] + scores[2] + scores[3]);
        Phone.ride(scene, false);
    }

    @Test
    public void quitReturnsToTheMainMenuWithNoScene() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        choose(3);
        assertNull(Phone.screen.scene);
        // Quit also clears GameScene's static instance.
        assertNull(GameScene.instance);
        assertEquals("Play", Phone.screen.menu.items[0]);
        assertEquals(0, GameScreen.soundId);
        assertFalse(GameScreen.suspended);
    }

    @Test
    public void anInterruptionDuringARideOpensThePauseMenu() throws Exception {
        // pauseApp sets interrupted; the next tick consumes it and opens the pause menu.
        MainMidlet.instance.pauseApp();
        Phone.tick(1);
        assertFalse(GameScreen.interrupted);
        assertEquals("Continue", Phone.screen.menu.items[0]);
        assertTrue(GameScreen.suspended);
        choose(3);
    }
}
