package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paged text: one section of a text resource, broken into lines that fit a width and pages that
 * fit a height.
 */
public final class TextPanel
{
	/**
	 * A line holding only this separates the sections of a text resource.
	 */
	private static final String SEPARATOR = "---";

	public int pageCount;
	private final int lineStep;
	private String text = "";
	private final Vector lines = new Vector();
	private int linesPerPage = 1;
	private int firstPage;

	/**
	 * Lines are lineHeight plus lineSpacing pixels apart.
	 */
	public TextPanel(final int lineHeight, final int lineSpacing)
	{
		this.lineStep = lineHeight + lineSpacing;
	}

	/**
	 * Reads section number section (from 0) of the resource at path, in the given encoding or,
	 * when it is null, the platform's.
	 */
	public final void load(final String path, final int section, final String encoding)
	{
		final StringBuffer buffer = new StringBuffer();
		try
		{
			final InputStream in = this.getClass().getResourceAsStream(path);
			final InputStreamReader reader = encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding);
			for (int c = reader.read(); c != -1; c = reader.read())
			{
				// An IOException partway keeps what was read before it.
				buffer.append((char) c);
			}
			reader.close();
		}
		catch (IOException ex) {}
		final String all = buffer.toString();
		// Splits only on "---" alone between \n line ends; a \r before the \n stops a match.
		final String separator = "\n" + SEPARATOR + "\n";
		int start = 0;
		// Skips section separators; with fewer than section of them, start becomes -1 and the text
		// is empty.
		for (int i = 0; i < section && start >= 0; ++i)
		{
			start = all.indexOf(separator, start);
			start = start < 0 ? -1 : start + separator.length();
		}
		if (start < 0)
		{
			this.text = "";
			return;
		}
		final int end = all.indexOf(separator, start);
		// The last section runs to the end of the resource.
		this.text = all.substring(start, end < 0 ? all.length() : end).trim();
	}

	/**
	 * Breaks the text at spaces and line ends into lines no wider than width (a word wider than
	 * that is broken between letters) and into pages of height pixels, numbered from firstPage.
	 */
	public final void layout(final Font font, final int firstPage, final int width, final int height)
	{
		this.firstPage = firstPage;
		this.lines.removeAllElements();
		int lineStart = 0;
		int lastSpace = -1;
		// Runs one past the end so the last line is added without a final newline.
		for (int i = 0; i <= this.text.length(); ++i)
		{
			if (i == this.text.length() || this.text.charAt(i) == '\n')
			{
				this.lines.addElement(this.text.substring(lineStart, i).trim());
				lineStart = i + 1;
				lastSpace = -1;
				continue;
			}
			if (this.text.charAt(i) == ' ')
			{
				lastSpace = i;
			}
			// i > lineStart keeps at least one letter per line, so a width narrower than one
			// letter still moves on.
			if (i > lineStart && font.substringWidth(this.text, lineStart, i + 1 - lineStart) > width)
			{
				// Breaks at the last space of the line, or before this letter when there is none.
				final int breakAt = lastSpace > lineStart ? lastSpace : i;
				this.lines.addElement(this.text.substring(lineStart, breakAt).trim());
				// A break at a space drops the space; a break inside a word carries the letter to
				// the next line.
				lineStart = breakAt == lastSpace ? breakAt + 1 : breakAt;
				lastSpace = -1;
				// The loop's ++i resumes at lineStart and measures the carried text again.
				i = lineStart - 1;
			}
		}
		// At least one line per page when height is less than lineStep.
		this.linesPerPage = Math.max(1, height / this.lineStep);
		// Rounds up: 7 lines at 3 per page gives 3 pages; no lines still gives 1.
		this.pageCount = Math.max(1, (this.lines.size() + this.linesPerPage - 1) / this.linesPerPage);
	}

	/**
	 * Draws the lines of one page, the first at (x, y).
	 */
	public final void draw(final Graphics graphics, final int page, final int x, final int y)
	{
		final int first = (page - this.firstPage) * this.linesPerPage;
		for (int i = 0; i < this.linesPerPage && first + i < this.lines.size(); ++i)
		{
			graphics.drawString((String) this.lines.elementAt(first + i), x, y + i * this.lineStep, Graphics.TOP | Graphics.LEFT);
		}
	}
}
