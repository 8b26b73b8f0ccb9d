/*
 * Draws a sprite frame clipped to an adjustable window, either as is or mirrored with the Nokia
 * DirectGraphics extension, and moves enemies between lists when they touch this sprite. Both draw
 * paths set the clip to clipWidth by clipHeight at posX, posY, draw the whole sheet shifted by the
 * current frame's offsets, and then reset the clip to the full canvas. resolveCollisions handles
 * at most one enemy per call and reports whether it moved one.
 */
package unnamed;

import com.alcatelonetouchx.CanvasPlus;
import com.nokia.mid.ui.DirectGraphics;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClippedSprite extends Sprite
{

    public int step;
    /**
     * Both start at the frame size given to the constructor and can be changed afterwards to show
     * only part of the frame.
     */
    public int clipWidth, clipHeight;

    /**
     * 0 draws the frame normally, 1 draws it flipped horizontally, and any other value draws
     * nothing.
     */
    public int drawMode;

    public ClippedSprite(Image img, int w, int h, CanvasPlus canv, byte [][]offs)
    {
        super(img, w, h, canv, offs);
        clipWidth = w;
        clipHeight = h;

    }

    public final void drawWithDirect(Graphics g, DirectGraphics dg)
    {
        if (drawMode == 0)
        {
            g.setClip(posX, posY, clipWidth, clipHeight);
            g.drawImage(image, posX - frameOffsets[frames[frameIndex]][0], posY
                    - frameOffsets[frames[frameIndex]][1], Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        } else if (drawMode == 1)
        {
            g.setClip(posX, posY, clipWidth, clipHeight);
            // In mirrored mode the x offset is recomputed before it is subtracted: with an offset
            // of 20 the sheet is drawn at posX - 96.
            dg.drawImage(image, posX - (128 - frameOffsets[frames[frameIndex]][0] - 12), posY
                    - frameOffsets[frames[frameIndex]][1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * Enemies can be passed to the Sprite overlap test because Enemy is accepted as a Sprite.
     */
    public final boolean resolveCollisions(Vector enemies, Vector trail, Vector targets, Vector flying)
    {
        for (int i = 0; i < enemies.size(); i++)
        {
            if (collidesWith((Enemy) enemies.elementAt(i)))
            {
                for (int j = 0; j < targets.size(); j++)
                {
                    // A target is taken only when it overlaps the enemy, is not already taken, and
                    // the enemy's kind is 8.
                    if (((Enemy) enemies.elementAt(i)).collidesWith((Enemy) targets.elementAt(j)) && !((Enemy) targets.elementAt(j)).taken && ((Enemy) enemies.elementAt(i)).kind == 8)
                    {
                        // a kind 8 enemy touching a free object moves to the flying list and takes that object
                        ((Enemy) enemies.elementAt(i)).targetIndex = j;
                        // carried for 50 ticks, like the timed effects, then updateFlying frees the object
                        ((Enemy) enemies.elementAt(i)).flyTimer = 50;
                        flying.addElement(enemies.elementAt(i));
                        // The method returns right after removing the element, so the loop never
                        // continues with a shifted index.
                        enemies.removeElementAt(i);
                        ((Enemy) targets.elementAt(j)).taken = true;
                        ((Enemy) targets.elementAt(j)).setFrames(new int[1]);
                        return true;
                    }
                }
                // Any other colliding enemy moves to the trail list.
                trail.addElement(enemies.elementAt(i));
                enemies.removeElementAt(i);
                return true;
            }
        }
        // Reached only when no enemy overlaps this sprite.
        return false;
    }
}
