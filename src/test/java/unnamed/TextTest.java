/*
 * Checks paged text: the help pages of a title entry, which the soft keys turn and close, and
 * TextPanel's breaking of a word too wide for its width.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest
{
    @Test
    public void aTitleEntryOpensItsPagesThatTheSoftKeysTurnAndClose() throws Exception
    {
        final SkyCanvas c = Game.canvas();
        c.state = 21;
        c.selectedMenu = 2;
        c.keyPressee(-6);
        assertEquals(41, c.state);
        assertTrue(c.pageCount > 1);
        for (int page = 2; page <= c.pageCount; ++page)
        {
            // Each -6 turns one page, and one past the last goes back to page 1; -7 then returns
            // to the title.
            c.keyPressee(-6);
            assertEquals(page, c.currentPage);
        }
        c.keyPressee(-6);
        assertEquals(1, c.currentPage);
        c.keyPressee(-7);
        assertEquals(21, c.state);
    }

    @Test
    public void aLineWiderThanThePanelIsBroken() throws Exception
    {
        // Started only for the emulator; the canvas is not used.
        Game.canvas();
        final Font font = Font.getDefaultFont();
        final TextPanel panel = new TextPanel(font.getHeight(), 1);
        panel.load("/res/word.txt", 3, null);
        // A height of one lineStep gives one line per page, so pageCount is the line count. More
        // than two pages means the word was broken.
        panel.layout(font, 1, 60, font.getHeight() + 1);
        assertTrue(panel.pageCount > 2);
        final Image image = Game.blank();
        for (int page = 1; page <= panel.pageCount; ++page)
        {
            image.getGraphics().setColor(0xffffff);
            panel.draw(image.getGraphics(), page, 0, 0);
        }
        // Every page is drawn at (0, 0) on one image, and nothing may reach past x 60 in the top
        // 40 rows.
        for (int x = 61; x < 176; ++x)
        {
            for (int y = 0; y < 40; ++y)
            {
                assertEquals(0, Game.pixel(image, x, y));
            }
        }
    }
}
