/*
 * Holds one sprite-sheet region as four final ints fixed at construction: the pixel size to draw
 * and the top-left corner in the sheet to copy from.
 */
package game.text;

//------------|
//   Glyph    |
//-------------
/**
 * One region of a sprite sheet, as /gfx.obj describes it: its size and its place in the sheet.
 */
public final class Glyph
{
	public final int width;
	public final int height;
	public final int srcX;
	public final int srcY;

	public Glyph(int width, int height, int srcX, int srcY)
	{
		this.width = width;
		this.height = height;
		this.srcX = srcX;
		this.srcY = srcY;
	}
}
