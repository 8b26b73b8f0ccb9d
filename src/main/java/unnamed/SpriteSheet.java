package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Animations of frames cut from one of ResourceLoader's images.
 */
public final class SpriteSheet
{
	public final int imageIndex;
	/**
	 * Per animation, per frame: x, y, width, height in the image, then the offset from the draw
	 * point.
	 */
	public short[][][] frames;

	public SpriteSheet(final int imageIndex)
	{
		this.imageIndex = imageIndex;
	}

	/**
	 * Draws one frame of one animation placed by its offset from (x, y); the clip is left on that
	 * frame.
	 */
	public final void draw(final int x, final int y, final Graphics graphics, final int animation, final int frame)
	{
		final short[] f = this.frames[animation][frame];
		// Clips to the frame, then shifts the image so the frame lands there: a frame at 32,16
		// with offset -8,-8 drawn at 100,50 clips from 92,42 and draws the image at 60,26.
		graphics.setClip(x + f[4], y + f[5], f[2], f[3]);
		graphics.drawImage(ResourceLoader.images[this.imageIndex], x + f[4] - f[0], y + f[5] - f[1], Graphics.TOP | Graphics.LEFT);
	}
}
