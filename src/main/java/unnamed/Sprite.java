/*
 * Holds an image sheet, a sequence of frame numbers and per-frame offsets, and draws one frame by
 * clipping to width by height at posX, posY and shifting the sheet so that frame falls inside the
 * clip. The position can be set directly, relative to an anchor point, or by a delta. collidesWith
 * compares the collision boxes of two sprites, and those boxes are placed relative to each
 * sprite's position.
 */
package unnamed;

import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{

    public Image image;
    private int width;
    private int height;
    public int boxX, boxY, boxWidth, boxHeight;
    private int anchorX;
    private int anchorY;
    public int frameIndex;
    public CanvasPlus canvas;
    public int posX;
    public int posY;
    public int[] frames;
    public byte [][]frameOffsets;

    /**
     * By default the frame sequence is 0 to offs.length - 1, and the collision box covers the
     * whole frame at (0, 0).
     */
    public Sprite(Image img, int w, int h, CanvasPlus canv, byte [][]offs)
    {
        image = img;

        width = w;
        height = h;
        canvas = canv;
        frameOffsets = offs;
        boxWidth = w;
        boxHeight = h;
        frames = new int[offs.length];
        for (int i = 0; i < frames.length; i++)
        {
            frames[i] = i;
        }

    }

    public final void setFrames(int[] fr)
    {
        frames = fr;
        // The index is reset so that it stays within the new array.
        frameIndex = 0;
    }

    public final void nextFrame()
    {
        frameIndex++;
        // The index wraps around: with 3 frames, index 2 advances to 0.
        frameIndex %= frames.length;
    }

    public final void draw(Graphics g)
    {
        g.setClip(posX, posY, width, height);
        // The offsets row is chosen by frames[frameIndex], not by frameIndex itself.
        g.drawImage(image, posX - frameOffsets[frames[frameIndex]][0], posY
                - frameOffsets[frames[frameIndex]][1], Graphics.TOP | Graphics.LEFT);
        // The clip is restored so that later drawing on the same Graphics is not limited to this
        // frame.
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public final boolean collidesWith(Sprite other)
    {
        // Each axis overlaps if either box's near edge lies within the other box, and both axes
        // must overlap; touching edges count, so a box spanning x 0 to 10 meets one starting at
        // 10.
        if ((((posX + boxX + boxWidth >= other.posX + other.boxX) && (posX
                + boxX <= other.posX + other.boxX)) || (
                (posX + boxX <= other.posX + other.boxX + other.boxWidth)
                && (posX + boxX >= other.posX + other.boxX))) && (
                ((posY + boxY + boxHeight >= other.posY + other.boxY)
                && (posY + boxY <= other.posY + other.boxY)) || (
                (posY + boxY <= other.posY + other.boxY + other.boxHeight)
                && (posY + boxY >= other.posY + other.boxY))))
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void setCollisionRect(int x, int y, int w, int h)
    {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
    }

    public final void setAnchor(int x, int y)
    {
        anchorX = x;
        anchorY = y;
    }

    /**
     * The anchor point is placed at (x, y): with anchor (8, 16), the call (50, 100) sets the
     * position to (42, 84).
     */
    public final void setScreenPosition(int x, int y)
    {
        posX = x - anchorX;
        posY = y - anchorY;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public final void translate(int x, int y)
    {
        posX += x;
        posY += y;
    }
}
