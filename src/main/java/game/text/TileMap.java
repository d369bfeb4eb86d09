/*
 * Gathers what one level map needs to draw: the tile image, the regions cut from it, three byte
 * layers of tile triples, and an offscreen buffer with its graphics and position.
 */
package game.text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//------------|
//  TileMap   |
//-------------
/**
 * A level map as Tools.loadMap reads it: the tile set, its regions and three layers of
 * (tile x, tile y, tile index) triples, with the buffer that Tools.drawTileMap draws them into.
 */
public final class TileMap
{
	public Image tileset;
	public Glyph[] tiles;
	/**
	 * Tile indices past 127 sit here as negative bytes; LevelTest draws index 194 from a layer, so
	 * they are read as unsigned.
	 */
	public byte[] backLayer;
	public byte[] midLayer;
	public byte[] frontLayer;

	public Image buffer;
	public Graphics bufferGraphics;
	public int bufferX;
	public int bufferY;

	// dropped by Config.releaseImages
	public Image tileImage;
	public Glyph[] tileData;
	public byte[] tileFlags;
}
