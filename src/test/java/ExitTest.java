/*
 * Checks that choosing the last main-menu item clears running and removes the MIDlet's context
 * from the emulator.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheLoopAndClosesTheMidlet() throws Exception {
        Phone.start();
        GameScreen.running = true;
        Phone.tick(20);
        // Up from the first item wraps to the last.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.running);
        assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
    }
}
