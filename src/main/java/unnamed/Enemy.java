package unnamed;

import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Image;

/**
 * A falling item or a star. Items fall speed pixels a step and drift sideways when they came in
 * from a side; a kind 8 item that catches a star is carried for flyTimer ticks.
 */
public final class Enemy extends Sprite
{

    /**
     * 8 for a colored item, 9 to 13 for the special items.
     */
    public byte kind;
    /**
     * 1 red, 2 yellow, 3 blue, 4 green.
     */
    public byte color;
    /**
     * 5 big, 6 plant, 7 small.
     */
    public byte size;
    public int speed;
    public boolean fading;
    public int fadeFrame;
    public int targetIndex;
    public boolean taken;
    public int flyTimer;
    private int drift;

    public Enemy(Image img, int w, int h, CanvasPlus canv, byte [][]offs)
    {
        super(img, w, h, canv, offs);
    }

    /**
     * An item placed left of the screen drifts right, one placed right of it drifts left, and one
     * placed above it falls straight.
     */
    public final void activate()
    {
        // Call after setting the position: drift is fixed here from posX and stays until the next
        // call.
        if (posX < 0)
        {
            drift = 1;
        } else if (posX >= canvas.getWidth())
        {
            drift = -1;
        } else
        {
            drift = 0;
        }
    }

    public final void move()
    {
        // drift stays 0 until activate runs, so an unactivated item falls straight.
        translate(drift, speed);
    }
}
