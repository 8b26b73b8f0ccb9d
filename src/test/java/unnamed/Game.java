/*
 * Shares one emulated game among all tests. canvas starts it on first use and waits for the title,
 * newRun resets it for each test, and the helpers build items, poll for conditions and read pixels
 * from black offscreen images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import src.SkyMain;

/**
 * Starts SkyMain once per test run in MicroEmulator's headless mode, with the test's own classes.
 */
final class Game
{
    interface Condition
    {
        boolean holds();
    }

    private static SkyCanvas canvas;

    /**
     * Synchronized so that tests reaching it together launch the emulator once. It waits first for
     * SkyMain's canvas to exist and then for state 21.
     */
    static synchronized SkyCanvas canvas() throws Exception
    {
        if (canvas == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "src.SkyMain"});
            waitUntil(new Condition()
            {
                public boolean holds()
                {
                    return MIDletBridge.getCurrentMIDlet() instanceof SkyMain && ((SkyMain) MIDletBridge.getCurrentMIDlet()).canvas != null;
                }
            });
            canvas = ((SkyMain) MIDletBridge.getCurrentMIDlet()).canvas;
            waitUntil(new Condition()
            {
                public boolean holds()
                {
                    return canvas.state == 21;
                }
            });
        }
        return canvas;
    }

    /**
     * A new run, set up on the title and held in the in-game menu (state 22), where the game loop
     * moves nothing.
     */
    static SkyCanvas newRun() throws Exception
    {
        final SkyCanvas c = canvas();
        c.state = 21;
        // Three frames on state 21 let the game thread reach the title before reset.
        Thread.sleep(3 * c.frameDelay);
        c.reset();
        c.state = 22;
        return c;
    }

    static void waitUntil(final Condition condition) throws InterruptedException
    {
        // Polls every 20 ms for up to 20 seconds and throws AssertionError, so a wait that never
        // ends fails the test.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static Enemy item(final SkyCanvas c, final int kind, final int color, final int size, final int x, final int y)
    {
        // The item is not activated, so it has no drift until activate is called. Its speed is
        // itemSpeed at the moment of creation.
        final Enemy item = new Enemy(c.items, 16, 16, c, new byte[][] {{0, 72}});
        item.kind = (byte) kind;
        item.color = (byte) color;
        item.size = (byte) size;
        item.speed = c.itemSpeed;
        item.setPosition(x, y);
        return item;
    }

    static int pixel(final Image image, final int x, final int y)
    {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so black reads 0 and white reads 0xffffff.
        return rgb[0] & 0xffffff;
    }

    static Image blank()
    {
        // Filled black, so any pixel that is drawn reads non-zero.
        final Image image = Image.createImage(176, 220);
        final Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        return image;
    }
}
