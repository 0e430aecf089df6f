/*
 * Checks the game's start-up state and its GameScreen helpers: the main menu and its wrap-around
 * navigation, the one-shot key flags, resource pack lookup by name, and word wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheMainMenuAndAsksForTheMenuTrack() {
        GameScreen screen = Phone.screen;
        assertSame(screen, Display.getDisplay(MainMidlet.instance).getCurrent());
        assertArrayEquals(new String[]{"Play", "Photos", "Options", "Exit"}, screen.menu.items);
        assertEquals(0, GameScreen.soundId);
        Phone.tick(20);
        Phone.press(Phone.DOWN);
        assertEquals(1, screen.menu.selectedIndex);
        // From index 1, two UP presses pass 0 and wrap to the last item, 3; DOWN from 3 then wraps
        // back to 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(3, screen.menu.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, screen.menu.selectedIndex);
    }

    @Test
    public void eachPressCountsOnceUntilTheKeysAreCleared() {
        GameScreen.clearKeys();
        Phone.screen.keyPressed(Phone.FIRE);
        Phone.screen.keyPressed('5');
        Phone.screen.keyPressed(Phone.SOFT_LEFT);
        // FIRE and '5' both set flag 16, so it answers true twice and then false once both presses
        // are used; SOFT_LEFT sets 64, and nothing set 128.
        assertTrue(GameScreen.pollKey(16));
        assertTrue(GameScreen.pollKey(16));
        assertFalse(GameScreen.pollKey(16));
        assertFalse(GameScreen.pollKey(128));
        assertTrue(GameScreen.pollKey(64));
        Phone.screen.keyPressed(Phone.UP);
        GameScreen.clearKeys();
        assertFalse(GameScreen.pollKey(1));
    }

    @Test
    public void packEntriesAreReadByName() {
        GameScreen.loadResourcePack("/res_1.pak");
        byte[] atan = GameScreen.readResource("!tan");
        assertEquals(100, atan.length);
        // The table holds round(degrees(atan2(i, j))) at i * 10 + j: index 55 is i = j = 5, giving
        // 45, and index 10 is i = 1, j = 0, giving 90.
        assertEquals(45, atan[55]);
        assertEquals(90, atan[10]);
        assertNull(GameScreen.readResource("none.png"));
        // A pack that cannot be found leaves the entries loaded before still readable.
        GameScreen.loadResourcePack("/none.pak");
        assertNotNull(GameScreen.readResource("pipe.dat"));
    }

    @Test
    public void wrappedLinesKeepEveryWordWithinTheWidth() {
        // The last word alone is wider than 60 pixels, so wrapText must split inside a word;
        // comparing without spaces shows that no character is lost or added.
        String text = "Ride the slide down to the pool waterslidewaterslidewaterslide";
        String[] lines = GameScreen.wrapText(text, 60, MainCanvas.smallFont);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], MainCanvas.smallFont.stringWidth(lines[i]) <= 60);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 3);
        assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
        assertArrayEquals(new String[]{"Ride the"}, GameScreen.wrapText("Ride the", 60, MainCanvas.smallFont));
    }
}
