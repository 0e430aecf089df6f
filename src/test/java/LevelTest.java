/*
 * Rides levels on the emulated phone from the Play menu to the results, checking best scores,
 * unlocking, prompt scoring, time-up and each level's parts. Each test starts from the main menu
 * with only level 1 open and no best scores, and leaves its level before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // One emulated MIDlet with an in-memory record store serves every test in the class.
        Phone.start();
    }

    @Before
    public void onlyTheFirstLevelOpen() {
        // Twenty frames let the menu become ready; progress is reset because earlier tests leave
        // it in static fields.
        Phone.tick(20);
        GameScreen.levelsOpen = 1;
        GameScreen.bestScores = new int[9];
    }

    @Test
    public void levelOneIsRiddenFromThePlayMenuToItsResultsAndBackToTheMenu() throws Exception {
        GameScene scene = Phone.play(0);
        assertNotNull(scene);
        assertEquals(0, GameScene.levelKey);
        // Under 5000 frames means the ride reached its results and left the level before
        // Phone.ride's frame cap.
        assertTrue(Phone.ride(scene, true) < 5000);
        assertNull(Phone.screen.scene);
        assertEquals("Play", Phone.screen.menu.items[0]);
        assertTrue(GameScreen.bestScores[0] >= GameScene.levelTimes[0]);
        // Reaching level 1's target opens level 2.
        assertEquals(2, GameScreen.levelsOpen);
        assertEquals(0, GameScreen.soundId);
    }

    @Test
    public void aRideShortOfTheTargetOpensNothingAndLockedLevelsCannotBeChosen() throws Exception {
        Phone.ride(Phone.play(0), false);
        assertTrue(GameScreen.bestScores[0] > 0);
        assertTrue(GameScreen.bestScores[0] < GameScene.levelTimes[0]);
        assertEquals(1, GameScreen.levelsOpen);
        // Choosing the locked second level starts no scene.
        assertNull(Phone.play(1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
    }

    /** Rides until a key prompt of the slide waits for its key, and returns its slot. */
    private static int nextPrompt(GameScene scene) throws Exception {
        for (int frame = 0; frame < 3000; frame++) {
            Phone.tick(1);
            int[] slots = (int[]) Phone.field(scene, "slots");
            int active = Phone.intField(scene, "activeSlot");
            // A prompt counts as waiting in mode 2 when the active slot has 0 at offset 5 and 8 at
            // offset 4, a value Phone.pressKeys treats as inside the good-play window.
            if (Phone.intField(scene, "mode") == 2 && active >= 0 && slots[active + 5] == 0 && slots[active + 4] == 8) {
                return active;
            }
        }
        throw new AssertionError("no key prompt");
    }

    @Test
    public void aCorrectKeyAtAPromptScoresAndAWrongOneDoesNot() throws Exception {
        GameScene scene = Phone.play(0);
        Phone.press(Phone.SOFT_LEFT);
        int[] scores = (int[]) Phone.field(scene, "scores");
        int slot = nextPrompt(scene);
        int[] slots = (int[]) Phone.field(scene, "slots");
        int before = scores[2];
        // Offset 3 of the slot is the prompt's direction, an index into DIRECTION_KEYS.
        Phone.press(Phone.DIRECTION_KEYS[slots[slot + 3]]);
        assertTrue(scores[2] > before);
        assertEquals(GameScreen.texts[97], ((String[]) Phone.field(scene, "messageLines"))[0]);

        slot = nextPrompt(scene);
        before = scores[2];
        // Adding one modulo 4 picks a different direction key, never fire.
        Phone.press(Phone.DIRECTION_KEYS[(slots[slot + 3] + 1) % 4]);
        assertEquals(before, scores[2]);
        assertEquals(GameScreen.texts[102], ((String[]) Phone.field(scene, "messageLines"))[0]);

        // a prompt that passes with no key is missed (texts[103])
        slot = nextPrompt(scene);
        // Waits with no key until the ride moves past this slot.
        while (Phone.intField(scene, "activeSlot") == slot) {
            Phone.tick(1);
        }
        assertEquals("MISSED", ((String[]) Phone.field(scene, "messageLines"))[0]);
        // Rides out so the next test finds the menu.
        Phone.ride(scene, false);
    }

    /** Skips the fly-over, then rides with no key pressed; returns the mode the ride ends in (5 time up, 4 the pool). */
    private static int rideWithNoKey(GameScene scene) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        for (int frame = 0; frame < 3000 && Phone.intField(scene, "mode") < 4; frame++) {
            Phone.tick(1);
        }
        return Phone.intField(scene, "mode");
    }

    /** From the time-up box, the left soft key opens the pause menu, whose Quit ends the level; returns its first item. */
    private static String quitAtTimeUp() {
        Phone.tick(20);
        Phone.press(Phone.SOFT_LEFT);
        String first = Phone.screen.menu.items[0];
        Phone.tick(20);
        Phone.screen.menu.selectedIndex = 3;
        Phone.press(Phone.FIRE);
        return first;
    }

    @Test
    public void theClockRunningOutEndsInTimeUp() throws Exception {
        GameScene scene = Phone.play(0);
        // With no key pressed the ride ends in mode 5 with the clock at zero.
        assertEquals(5, rideWithNoKey(scene));
        assertEquals(0, Phone.intField(scene, "timeLeft"));
        assertEquals(GameScreen.texts[109], Phone.field(scene, "resultLabel"));
        assertEquals("Continue", quitAtTimeUp());
        assertNull(Phone.screen.scene);
    }

    @Test
    public void everyLevelHoldsItsPartsAndIsRiddenToItsResults() throws Exception {
        // All nine levels are opened so each can be chosen.
        GameScreen.levelsOpen = 9;
        for (int key = 0; key < 9; key++) {
            GameScene scene = Phone.play(key);
            assertEquals(key, GameScene.levelKey);
            boolean[] directions = new boolean[4];
            // Every third entry of triggerOffsets from index 2 is a direction; all four must
            // appear.
            for (int i = 2; i < scene.triggerOffsets.length; i += 3) {
                directions[scene.triggerOffsets[i]] = true;
            }
            assertTrue("level " + (key + 1), directions[0] && directions[1] && directions[2] && directions[3]);
            boolean booster = false, spiral = false;
            for (int i = 0; i < scene.nodeCount; i++) {
                booster |= scene.nodes[i].type == 12;
                spiral |= scene.nodes[i].type == 13;
            }
            assertTrue(booster && spiral);
            assertEquals(3, scene.triggerData[3]);
            assertEquals(2, scene.triggerData[7]);
            assertEquals(2, scene.snapshotCount);
            assertTrue(Phone.ride(scene, true) < 5000);
            assertNull(Phone.screen.scene);
            assertEquals(2, GameScreen.album.length);
            // Only after the last level does soundId stay at -1, through the won exit of
            // leaveLevel.
            assertEquals(key == 8 ? -1 : 0, GameScreen.soundId);
            assertTrue("level " + (key + 1), GameScreen.bestScores[key] >= GameScene.levelTimes[key << 1]);
            Phone.tick(20);
            // with no key pressed the clock runs out before the pool
            assertEquals("level " + (key + 1), 5, rideWithNoKey(Phone.play(key)));
            quitAtTimeUp();
        }
    }
}
