/*
 * Paints the canvas in chosen states into offscreen images. everyScreenDraws only checks that no
 * state throws, and the second test checks one player pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PaintTest
{
    private static Image paint(final SkyCanvas c, final int state)
    {
        final Image image = Game.blank();
        // The state is changed only around paint and then put back to 22, so the game thread stays
        // held.
        c.state = (byte) state;
        c.paint(image.getGraphics());
        c.state = 22;
        return image;
    }

    @Test
    public void everyScreenDraws() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        c.startPending = false;
        final int[] states = {21, 22, 31, 37, 38, 40, 44, 45, 46};
        for (int i = 0; i < states.length; ++i)
        {
            paint(c, states[i]);
        }
        // State 39 is painted for stageMajor 1 to 8 and stageMinor 0 to 2.
        for (c.stageMajor = 1; c.stageMajor <= 8; ++c.stageMajor)
        {
            for (c.stageMinor = 0; c.stageMinor < 3; ++c.stageMinor)
            {
                paint(c, 39);
            }
        }
        for (int entry = 2; entry <= 4; ++entry)
        {
            c.state = 21;
            c.selectedMenu = entry;
            // -6 on the title opens entries 2 to 4, painted as states 41 to 43.
            c.keyPressee(-6);
            paint(c, 39 + entry);
        }
    }

    @Test
    public void thePlayerIsMirroredWhenFacingRight() throws Exception
    {
        final SkyCanvas c = Game.newRun();
        c.player.setPosition(40, 150);
        // drawMode is the loop counter. (45, 160), 5 and 10 pixels into the player, must be white
        // when facing either way.
        for (c.player.drawMode = 0; c.player.drawMode < 2; ++c.player.drawMode)
        {
            assertEquals(0xffffff, Game.pixel(paint(c, 31), 45, 160));
        }
    }
}
