package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Keeps the images that the fade sprite sheets draw from. Images are registered once by path,
 * loaded by finishLoading and dropped by unload; the paths stay, so the next finishLoading loads
 * the same images again.
 */
public final class ResourceLoader
{
	private static final Vector paths = new Vector();
	public static Image[] images;

	public static final void addImage(final String path)
	{
		paths.addElement(path);
	}

	/**
	 * Reads a .sfb sheet: the index of the registered image it draws from, the animation count,
	 * then per animation its frame count and per frame six little-endian shorts: x, y, width and
	 * height of the frame in the image, then its x and y offset from the draw point.
	 */
	public static final SpriteSheet loadSheet(final String path)
	{
		try
		{
			final DataInputStream dataInputStream = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
			final SpriteSheet sheet = new SpriteSheet(dataInputStream.readByte());
			sheet.frames = new short[dataInputStream.readByte()][][];
			for (int i = 0; i < sheet.frames.length; ++i)
			{
				sheet.frames[i] = new short[dataInputStream.readByte()][6];
				for (int j = 0; j < sheet.frames[i].length; ++j)
				{
					for (int k = 0; k < 6; ++k)
					{
						sheet.frames[i][j][k] = SkyCanvas.readLittleEndianShort(dataInputStream);
					}
				}
			}
			dataInputStream.close();
			return sheet;
		}
		catch (IOException ex)
		{
			// A sheet that ends early also lands here, so the caller gets null rather than a
			// partial sheet.
			return null;
		}
	}

	public static final void finishLoading()
	{
		// Indices follow the order of addImage, which is what each sheet's image index refers to.
		images = new Image[paths.size()];
		for (int i = 0; i < images.length; ++i)
		{
			try
			{
				images[i] = Image.createImage((String) paths.elementAt(i));
			}
			catch (IOException ex) {}
		}
	}

	public static final void unload()
	{
		// The sheets cannot draw again until finishLoading has run.
		images = null;
	}
}
