/*
 * Drives the running game through the Phone helper to check the photo album and the music switch.
 * The phone starts once for the class, and each test first ticks to the main menu. choose picks a
 * menu entry by index. pixels repaints the screen into an image and counts pixels of one colour.
 * The tests read and change static GameScreen fields, so the album test sets its own empty album
 * and the music test switches music back on before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void mainMenu() {
        Phone.tick(20);
    }

    /**
     * Sets the selection directly instead of stepping with UP and DOWN, then fires and ticks so
     * the chosen screen is showing before the caller checks it.
     */
    private static void choose(int item) {
        Phone.screen.menu.selectedIndex = item;
        Phone.press(Phone.FIRE);
        Phone.tick(20);
    }

    /** How many pixels of the given colour the screen shows in the rows from top to bottom. */
    private static int pixels(int rgb, int top, int bottom) {
        Image image = Image.createImage(132, 176);
        Phone.screen.paint(image.getGraphics());
        int[] row = new int[132];
        int count = 0;
        for (int y = top; y < bottom; y++) {
            image.getRGB(row, 0, 132, 0, y, 132, 1);
            for (int x = 0; x < 132; x++) {
                // Masking off the alpha byte compares only the RGB value; rows run from top
                // inclusive to bottom exclusive, over the full 132-pixel width.
                count += (row[x] & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void theAlbumWithNoPhotoSaysSo() {
        GameScreen.album = new int[0][];
        choose(1);
        assertTrue(Phone.screen.albumShown);
        assertTrue(pixels(0xFFFFFF, MainCanvas.centerOffsetY, MainCanvas.centerOffsetY + MainCanvas.lineHeight) > 20);
        // With no photo, rows 37 to 137, which a photo fills in the next test, hold no pixel of
        // that colour.
        assertEquals(0, pixels(48895, 37, 138));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(Phone.screen.albumShown);
        assertEquals("Play", Phone.screen.menu.items[0]);
    }

    @Test
    public void aPhotoTakenInARideIsInTheAlbumAfterTheLevel() throws Exception {
        Phone.ride(Phone.play(0), true);
        assertEquals(2, GameScreen.album.length);
        assertEquals(0, GameScreen.album[0][0] & 0x3ff);
        choose(1);
        assertTrue(pixels(48895, 37, 138) > 1000);
        assertEquals(0, pixels(48895, 0, 37) + pixels(48895, 138, 176));
        Phone.press(Phone.RIGHT);
        // dropY is read as a static field, hence the null target; RIGHT from the first photo shows
        // the second, and RIGHT again wraps back to the first.
        assertEquals(GameScreen.album[1][1], Phone.intField(null, "dropY"));
        Phone.press(Phone.RIGHT);
        assertEquals(GameScreen.album[0][1], Phone.intField(null, "dropY"));
        Phone.press(Phone.LEFT);
        assertEquals(GameScreen.album[1][1], Phone.intField(null, "dropY"));
        Phone.press(Phone.SOFT_RIGHT);
    }

    private static Object player() throws Exception {
        // Reads MusicPlayer's private static player by reflection; null here means no track is
        // loaded.
        Field field = MusicPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void musicOffStopsTheTrackAndKeepsItOff() throws Exception {
        assertNotNull(player());
        choose(2);
        choose(0);
        assertFalse(GameScreen.musicOn);
        assertEquals("Music: off", Phone.screen.menu.items[0]);
        assertNull(player());
        Phone.tick(20);
        assertNull(player());
        Phone.press(Phone.SOFT_RIGHT);
        GameScene scene = Phone.play(0);
        Phone.tick(20);
        assertNull(player());
        Phone.press(Phone.SOFT_RIGHT);
        choose(2);
        choose(0);
        assertTrue(GameScreen.musicOn);
        Phone.press(Phone.SOFT_RIGHT);
        choose(0);
        assertNotNull(player());
        assertEquals(1, GameScreen.soundId);
        Phone.ride(scene, false);
    }
}
