/*
 * Checks that a vibration setting, an opened level, a best score and photos are stored and then
 * read back by a fresh start with the same "file" setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class RestartTest {
    /**
     * Deletes depth-first; listFiles gives null for a plain file or a missing path, which skips
     * the loop, and a failed delete is ignored.
     */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    @Test
    public void settingsProgressAndPhotosAreReadBackAfterARestart() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.start("file");
        Phone.tick(20);
        Phone.screen.menu.selectedIndex = 2;
        Phone.press(Phone.FIRE);
        Phone.tick(20);
        Phone.screen.menu.selectedIndex = 1;
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.vibrationOn);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.ride(Phone.play(0), true);
        int best = GameScreen.bestScores[0];
        Phone.tick(20);
        Phone.screen.menu.selectedIndex = 3;
        Phone.press(Phone.FIRE);

        // what a new process would hold before reading the record store
        GameScreen.vibrationOn = true;
        GameScreen.levelsOpen = 1;
        GameScreen.bestScores = new int[9];
        GameScreen.album = new int[0][];
        Phone.start("file");
        assertFalse(GameScreen.vibrationOn);
        assertTrue(GameScreen.musicOn);
        // Finishing level 0 opens a second level, so 2 can only come from stored progress, not
        // from the reset value of 1.
        assertEquals(2, GameScreen.levelsOpen);
        assertEquals(best, GameScreen.bestScores[0]);
        assertEquals(2, GameScreen.album.length);
    }
}
