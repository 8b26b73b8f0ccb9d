package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FadeTest
{
    /**
     * Scores a chain of three items, then draws and advances the fade until the list is empty.
     */
    private static void fadeAChain(final SkyCanvas c) throws Exception
    {
        for (int i = 0; i < 3; ++i)
        {
            c.trail.addElement(Game.item(c, 8, i + 1, 5 + i, 30 + 40 * i, 100));
        }
        c.processTrail();
        assertEquals(3, c.fadingItems.size());
        final Image image = Game.blank();
        c.drawFadingItems(image.getGraphics());
        // the first item's fade frame is drawn around the middle of the big item
        assertNotEquals(0, Game.pixel(image, 30 + 12, 100 + 8));
        int ticks = 0;
        int firstGone = 0;
        while (c.fadingItems.size() > 0 && ticks < 30)
        {
            c.drawFadingItems(Game.blank().getGraphics());
            c.updateFadingItems();
            ++ticks;
            firstGone = firstGone == 0 && c.fadingItems.size() < 3 ? ticks : firstGone;
        }
        // The first item leaves on the sixth update and the others later, so ticks passes 6.
        assertEquals(6, firstGone);
        assertEquals(0, c.fadingItems.size());
        assertTrue(ticks > 6);
    }

    @Test
    public void scoredItemsFadeAndLeaveAgainInTheNextGame() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        fadeAChain(c);
        // After releasing and resetting, the fade must load its images again.
        c.releaseResources();
        c.reset();
        fadeAChain(c);
    }
}
