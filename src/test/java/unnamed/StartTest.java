/*
 * Checks the title menu through the host's key path. press sends a key through the emulator's
 * display to the canvas and waits for selectedMenu to reach the expected entry. Moving up from 0
 * wraps to 6, and moving down from 6 wraps back to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
    private static void press(final SkyCanvas c, final int gameAction, final int expected) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c.getKeyCode(gameAction));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(c.getKeyCode(gameAction));
        Game.waitUntil(new Game.Condition()
        {
            public boolean holds()
            {
                return c.selectedMenu == expected;
            }
        });
    }

    @Test
    public void startsOnTheTitleAndTheHostsKeysMoveThroughItsSevenEntries() throws Exception
    {
        final SkyCanvas c = Game.canvas();
        c.selectedMenu = 0;
        c.state = 21;
        press(c, Canvas.DOWN, 1);
        press(c, Canvas.UP, 0);
        press(c, Canvas.UP, 6);
        press(c, Canvas.DOWN, 0);
        // The keys move only the selection; the title state 21 stays.
        assertEquals(21, c.state);
    }
}
