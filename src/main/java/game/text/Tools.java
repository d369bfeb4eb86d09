/*
 * Provides the game's bitmap-font text drawing, a numbered text table, tile-map loading and
 * buffered rendering, and saved records of ten values each. setCharset must run before drawText,
 * wrapText or textWidth, because all three look characters up in _fontChar and add widths from
 * _fontWidths. loadMap fills a TileMap, and drawTileMap then paints its three layers into a cached
 * 288x150 off-screen image; drawTile and drawTileMap both put pixels on screen through
 * drawClipped. loadTextTable fills the static cache that getText reads. The record methods open
 * and seed the RecordStore on first use.
 */
package game.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//------------|
//   Tools    |
//-------------
public final class Tools
{
	/**
	 * Its class locates map resources and its loadImage loads the tileset, so loadMap needs it set
	 * first.
	 */
	public static Config config = null;
	
	/**
	 * Maps Integer ids to char arrays; each loadTextTable call replaces it with a new table, and
	 * getText reads it.
	 */
	private static Hashtable textCache;
	/**
	 * Written ten times into each string record that initRecordStore seeds.
	 */
	static String emptyText = "пусто";
	
	/**
	 * Stays null until initRecordStore runs; each record accessor calls that first when it finds
	 * null.
	 */
	public static RecordStore recordStore;
	//--------------------| setCharset |
	static int[] _fontWidths;
	/**
	 * _fontWidths[i] is the pixel width of _fontChar.charAt(i); setCharset sets both arrays
	 * together, so they always have the same length.
	 */
	static String _fontChar;
	/**
	 * Records the charset and takes each character's width from the glyph at its charIndex
	 * position, so later width sums need no glyph lookup.
	 */
	public final void setCharset(String charset, Glyph[] glyphs)
	{
		_fontChar = charset;
		_fontWidths = new int[charset.length()];
		for(int id = 0; id < charset.length(); id++ )
		{
			char ch = charset.charAt(id);			
			// A character with no glyph index borrows the width of '0', so the glyphs array is
			// never indexed with -1.
			if(charIndex(ch)<0)
				ch='0';
			_fontWidths[id] = glyphs[this.charIndex(ch)].width;
		}
	}
	
	//----------------------| drawTileMap |
	public final void drawTileMap(TileMap tilemap, int viewX, int viewY, int curX, int curY, int toclipX, int toclipY, Graphics gRef)
	{
		// the cached buffer still covers the requested area: just blit it
		if(tilemap.buffer != null && tilemap.bufferX<=viewX && tilemap.bufferX+288>=viewX+toclipX && tilemap.bufferY<=viewY && tilemap.bufferY+150>=viewY+toclipY)
		{
			drawClipped(gRef, tilemap.buffer, curX, curY, viewX - tilemap.bufferX, viewY - tilemap.bufferY, toclipX, toclipY);
			return;
		}

		if(tilemap.buffer == null)
		{
			// The buffer is allocated once per TileMap and reused by every later call.
			tilemap.buffer = Image.createImage(288, 150);
			tilemap.bufferGraphics = tilemap.buffer.getGraphics();
		}
		Image tileset = tilemap.tileset;

		int backLen = tilemap.backLayer.length;
		int midLen = tilemap.midLayer.length;
		int frontLen = tilemap.frontLayer.length;
		// Centres the view horizontally in the buffer, since '-' binds tighter than '>>'; with
		// toclipX 176 the margin is (288-176)>>1 = 56, so bufferX = viewX - 56.
		tilemap.bufferX = viewX - (288 - toclipX >> 1);
		// Puts the view at the bottom of the buffer; with toclipY 100, bufferY = viewY - 50,
		// leaving the 50 spare rows above.
		tilemap.bufferY = (viewY - (150 - toclipY)) ;

		Graphics bufferGraphics = tilemap.bufferGraphics;
		int originX = viewX - (288 - toclipX >> 1);
		int originY = tilemap.bufferY;

		// Resets the clip left by the previous tile and fills the buffer black, so cells with no
		// tile show black.
		bufferGraphics.setClip(0, 0, 288, 150 );
		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.fillRect(0, 0, 288, 150);

		// each layer entry is three bytes: unsigned tile x, unsigned tile y, tile index
		byte[] back = tilemap.backLayer;
		for (int c= 0; c<backLen; c+=3)
		{
			// Bytes are signed in Java, so coordinates of 128 to 255 come back negative; adding
			// 256 restores them, so -1 becomes 255.
			int tileX = back[c];
			int tileY = back[c+1];

			if(tileX<0) tileX= 256+tileX;
			if(tileY<0) tileY= 256+tileY;

			int tileIndex = back[c+2] & 255;
			// Tiles sit on an 8-pixel grid; tile (10, 3) with originX 40 and originY 0 draws at
			// (40, 24).
			int drawX = (tileX<<3) -originX ;
			int drawY = (tileY<<3) -originY ;
			// Skips tiles whose corner is more than 70 pixels above or left of the buffer, or past
			// its right or bottom edge.
			if(drawX>-70 && drawX<288 && drawY >-70 && drawY <150)
			{
				Glyph tile = tilemap.tiles[tileIndex];

				if( tile != null)
				{
					if( drawY  + tile.height > 0 &&  drawX  + tile.width > 0)
					{
						int clipH = tile.height;
						int clipW = tile.width;
						int clipY = drawY;
						int clipX = drawX;
						// Trims the clip to the buffer; a 16-wide tile at drawX -5 gets clipX 0
						// and clipW 11.
						if(drawX<0)
						{
							clipW += clipX;
							clipX = 0;
						}
						if(clipY<0)
						{
							clipH += clipY;
							clipY = 0;
						}
						if(clipH + clipY >= 150)
							clipH = 150 - clipY;
						if(clipW + clipX >= 288)
							clipW = 288 - clipX;
						// The clip limits the draw to this tile's rectangle, and the offset by
						// srcX, srcY makes the wanted region of the tileset land there.
						bufferGraphics.setClip(clipX, clipY, clipW, clipH);
						bufferGraphics.drawImage( tileset, drawX - tile.srcX , drawY - tile.srcY, Graphics.TOP | Graphics.LEFT);
					}
				}

			}

		}
		// The mid layer is painted after the back layer, so its tiles cover back-layer pixels.
		byte[] mid = tilemap.midLayer;
		for (int c= 0; c<midLen; c+=3)
		{
			int tileX = mid[c];
			int tileY = mid[c+1];

			if(tileX<0) tileX= 256+tileX;
			if(tileY<0) tileY= 256+tileY;

			int tileIndex = mid[c+2] & 255;
			int drawX = (tileX<<3) -originX;
			int drawY = (tileY<<3) -originY ;
			if(drawX>-70 && drawX<288 && drawY >-70 && drawY <150)
			{
				Glyph tile = tilemap.tiles[tileIndex];

				if( tile != null)
				{
					if( drawY  + tile.height > 0 &&  drawX  + tile.width > 0)
					{
						int clipH = tile.height;
						int clipW = tile.width;
						int clipY = drawY;
						int clipX = drawX;
						if(drawX<0)
						{
							clipW += clipX;
							clipX = 0;
						}
						if(clipY<0)
						{
							clipH += clipY;
							clipY = 0;
						}
						if(clipH + clipY >= 150)
							clipH = 150 - clipY;
						if(clipW + clipX >= 288)
							clipW = 288 - clipX;
						bufferGraphics.setClip(clipX, clipY, clipW, clipH);
						bufferGraphics.drawImage( tileset, drawX -tile.srcX, drawY - tile.srcY, Graphics.TOP | Graphics.LEFT );
					}
				}
			}
		}

		// The front layer is painted last and lies on top of both other layers.
		byte[] front = tilemap.frontLayer;
		for (int c= 0; c<frontLen; c+=3)
		{
			int tileX = front[c];
			int tileY = front[c+1];

			if(tileX<0) tileX= 256+tileX;
			if(tileY<0) tileY= 256+tileY;

			int tileIndex = front[c+2] & 255;
			int drawX = (tileX<<3) -originX;
			int drawY = (tileY<<3) -originY;
			if(drawX>-70 && drawX<288 && drawY >-70 && drawY <150)
			{
				Glyph tile = tilemap.tiles[tileIndex];

				if( tile != null)
				{
					if( drawY  + tile.height > 0 &&  drawX  + tile.width > 0)
					{
						int clipH = tile.height;
						int clipW = tile.width;
						int clipY = drawY;
						int clipX = drawX;
						if(drawX<0)
						{
							clipW += clipX;
							clipX = 0;
						}
						if(clipY<0)
						{
							clipH += clipY;
							clipY = 0;
						}
						if(clipH + clipY >= 150)
							clipH = 150 - clipY;
						if(clipW + clipX >= 288)
							clipW = 288 - clipX;
						bufferGraphics.setClip(clipX, clipY, clipW, clipH);
						bufferGraphics.drawImage( tileset, drawX -tile.srcX, drawY - tile.srcY, Graphics.TOP | Graphics.LEFT );
					}
				}

			}
		}

		// Copies the part of the new buffer under the view, offset by the view's position inside
		// the buffer, to the screen.
		if(tilemap.buffer!=null)
			drawClipped(gRef, tilemap.buffer,  curX, curY, viewX - tilemap.bufferX, viewY - tilemap.bufferY, toclipX, toclipY);
	}
	
	
	//----------------------| drawClipped |
	public final void drawClipped(Graphics gRef,Image img,  int curX, int curY ,int srcX, int srcY , int toclipX, int toclipY )
	{
		// Copies a toclipX by toclipY region starting at (srcX, srcY) in img to (curX, curY),
		// trimmed to the canvas. The unclipped start is kept, so the image is still placed by
		// where the region would begin. With curX -10 and toclipX 30, only 20 columns remain,
		// starting at screen x 0.
		final int startX = curX;
		final int startY = curY;
		if(curX <0)
		{
			if((toclipX += curX)<=0)return;
			curX = 0;
		}

		if (curY < 0)
		{
			if ((toclipY += curY)<=0)return;
			curY = 0;
		}
		// Trims the width and height so the region stops at Config.canvasWidth and
		// Config.clipHeight.
		if(toclipY + curY >= Config.clipHeight)
			toclipY = Config.clipHeight - curY;
		if(toclipX + curX >= Config.canvasWidth)
			toclipX = Config.canvasWidth - curX;
		// Regions starting at or past x 176 or y 204 draw nothing.
		if(curX >= 176 )return;
		if(curY >= 204)return;
		gRef.setClip(curX, curY, toclipX, toclipY);
		gRef.drawImage(img, startX - srcX, startY - srcY, Graphics.TOP | Graphics.LEFT);
		// Leaves the full 176x204 clip set, so later drawing on gRef is not confined to this
		// region.
		gRef.setClip(0 , 0, 176, 204);
	}

	//------------------| TILEMAP end |
	
	//---------------------------| loadGlyphs |
	public final void loadGlyphs(final String imgName, Glyph[] glyphs )
	{
		// Copies each Integer-keyed Glyph listed under imgName in Config.spriteRegions into glyphs
		// at that index; other slots keep their values.
		Hashtable regions = (Hashtable)Config.spriteRegions.get(imgName);
		Enumeration keys = regions.keys();
		while(keys.hasMoreElements())
		{
			Integer key = (Integer)keys.nextElement();
			glyphs[ key.intValue() ] = (Glyph)regions.get( key ) ;
		}
	}
	
	//------------------|
	//  readSwappedInt  |
	//-------------------
	// reads a little-endian int
	public final int readSwappedInt(DataInputStream d) throws IOException
	{
		int value = d.readInt();
		// Reverses the four bytes that DataInputStream read big-endian; bytes 01 00 00 00 read as
		// 0x01000000 and come back as 1.
		return (value & 255) << 24 | (value >> 8 & 255) << 16 | (value >> 16 & 255) << 8 | value >> 24 & 255;
	}

	//----------------|
	//   loadMap      |
	//-----------------
	public final void loadMap(final String fileName, TileMap tilemap)
	{
		InputStream inputStream = null;
		try
		{
			// Moves the buffer origin far off, so drawTileMap's coverage test fails for views at
			// non-negative positions and the new map is painted.
			tilemap.bufferX =-1000;
			tilemap.bufferY=-1000;
			inputStream = config.getClass().getResourceAsStream(fileName);
			DataInputStream dataIS = new DataInputStream(inputStream);
			// The header is one byte and two length-prefixed strings that are skipped, then the
			// tileset file name.
			dataIS.readByte();
			readString(dataIS);
			readString(dataIS);
			String tilesName = readString(dataIS);
			// Drops the name's last four characters, adds '/' in front and '.png' after, so
			// "tiles.bmp" becomes "/tiles.png".
			final String tilesImage = "/"+tilesName.substring(0, tilesName.length()-4 ) + ".png";
			tilemap.tileset = config.loadImage(tilesImage);
			// Tile indices read from the layers address this array; loadGlyphs fills only the
			// slots listed for the tileset image.
			tilemap.tiles = new Glyph[195];
			loadGlyphs(tilesImage, tilemap.tiles );

			// Each layer is a little-endian byte count followed by that many bytes, three per
			// tile, in back, mid, front order.
			int count = readSwappedInt(dataIS);
			tilemap.backLayer = new byte[count];
			int i = 0;
			for(; i != count; ++i)
			{
				tilemap.backLayer[i] = dataIS.readByte();
			}

			count = readSwappedInt(dataIS);
			tilemap.midLayer = new byte[count];
			i = 0;
			for(; i != count; ++i)
			{
				tilemap.midLayer[i] = dataIS.readByte();
			}

			count = readSwappedInt(dataIS);
			tilemap.frontLayer = new byte[count];
			i = 0;
			for(; i != count; ++i)
			{
				tilemap.frontLayer[i] = dataIS.readByte();
			}

		}
		catch(IOException e)
		{
			// A read error is only printed; layers not yet read keep the arrays they had before.
			System.err.println(""+e.toString());
		}
		finally
		{
			try
			{
				if(inputStream != null)
					inputStream.close();
			}
			catch(IOException e)
			{
			}
		}
	}

	//--------------|
	//   readString |
	//---------------
	public final String readString(DataInputStream dataIS)
			throws IOException
	{
		// Reads a little-endian length, then that many raw bytes, decoded with the platform's
		// default charset.
		int len = readSwappedInt(dataIS);
		byte[] data = new byte[len];
		int counter = 0;
		for(; counter != len; ++counter)
		{
			data[counter] = dataIS.readByte();
		}
		return new String(data);
	}

//-----------------------| drawCenteredText |
public final void drawCenteredText(Graphics g, int font, int x, int y, int w, int h, final String str)
{
	// Centres by measured text width horizontally and by Config.textHeight vertically.
	drawText(g, font, x + ((w - textWidth(str)) >> 1), y + ((h - Config.textHeight) >> 1), Config.sprites, str);
}

	//---------------------------| drawText |
	public final void drawText(Graphics g, final int font, final int x, final int y, Glyph[] glyphs, final String text)
	{
		// Draws nothing until setCharset has filled the width table.
		if (_fontWidths == null)
		{
			System.out.println("NEED CALL setCharset");
			return;
		}
		if (text.length()>0)
		{
			int curX = x;
			for (int i = 0; i != text.length(); ++i)
			{
				char c = text.charAt(i);
				// A newline is skipped without advancing; breaking into lines is wrapText's job.
				if(c=='\n')
					continue;
				// The glyph comes from charIndex but the advance from _fontChar, so a character
				// with a glyph but not in the charset is drawn without moving the pen.
				int index = charIndex(c);
				if (index != -1)
					drawTile(g, index, curX, y, font);

				// Each character of the charset advances by its width plus a 1-pixel gap; as in
				// textWidth, any other takes no room.
				int charsetIndex = _fontChar.indexOf(c);
				if (charsetIndex >= 0)
					curX += (_fontWidths[charsetIndex] + 1);
			}
		}
	}

	// splits text into lines no wider than width pixels
	public static final String[] wrapText(final String text, final int width)
	{
		// Breaks text greedily into runs of non-space characters and runs of spaces, adding runs
		// to a line while its width stays within width pixels. Returns null for empty text.
		// Example with letters 5 wide and a space 4 wide (gaps included) and width 20: "ab cd ef"
		// gives "ab", "cd", "ef", since "ab" plus a space is 14 and adding "cd" would make 24.
		int tlength = text.length();
		String[] lines;
		if (tlength == 0)
			return null; 
		Vector<String> lineList = new Vector<String>(); 
		StringBuffer textbuf = new StringBuffer();
		StringBuffer word = new StringBuffer();
		int len;
		int i = 0;
		while (i != tlength)
		{
			int lineEnd = i;
			boolean lineDone = false;
			len = 0;
			// Clears the line buffer; len is the pixel width already on the line and lineEnd is
			// the index after the last run placed.
			textbuf.delete(0,textbuf.toString().length());
			while(!lineDone && i != tlength)
			{
				int word_width = 0;
				word.delete(0,word.toString().length());
				// Gathers one run: non-space characters up to a space or newline, or a block of
				// spaces.
				if(text.charAt(i)!=' ')
				{
					for(;i != tlength && text.charAt(i)!=' ' && text.charAt(i)!='\n'; i++)
					{
						word.append(text.charAt(i));
						// As in textWidth, a character outside the charset takes no room.
						int charsetIndex = _fontChar.indexOf(text.charAt(i));
						if (charsetIndex >= 0)
							word_width+=  _fontWidths[charsetIndex] + 1;
					}
				} else
					for(;i != tlength && text.charAt(i)==' '; i++)
					{
						word.append(' ');
						// Spaces are measured by the charset's own ' ' entry, so the charset must
						// contain a space.
						word_width+=  _fontWidths[_fontChar.indexOf(text.charAt(i))] + 1; // space width
					}

				// A run that fits is added, unless it is spaces at the start of a line; a newline
				// right after it ends the line, and two newlines in a row give an empty line.
				if(len + word_width <= width)
				{
					if(!(textbuf.toString().length() == 0 && word.length()>0 && (word.charAt(0) == ' ')))
					{
						textbuf.append(word);
						len += word_width;
						lineEnd = i;
					}
					if(i!=tlength && text.charAt(i)=='\n')
					{
						i++;
						lineDone = true;
					}
				} else
				{
					// A run wider than the whole width, met on an empty line, gets a line to
					// itself, so each pass consumes input and the loop ends.
					if(textbuf.toString().length() == 0 && word_width > width)
					{
						textbuf.append(word.toString());
						lineDone = true;
						continue;
					}
					lineDone = true;
					// Otherwise the run is pushed back by rewinding to lineEnd, and the next line
					// starts with it.
					i = lineEnd;
				}
			}
			// Trimming drops trailing spaces; each line is measured including them.
			lineList.addElement(textbuf.toString().trim());
		}

		lines = new String[lineList.size()];
		for(int ii = 0; ii < lineList.size(); ii++ )
			lines[ii] = lineList.elementAt(ii);

		return lines;

	}

	//---------------------------| textWidth |
	static final int textWidth(final String str)
	{
		int width = 0;
		// Adds width plus a 1-pixel gap for each charset character and skips the rest; with both
		// widths 4, "ab" measures 10, trailing gap included.
		for(int i = str.length() - 1; i >= 0; i--)
		{
			int index = _fontChar.indexOf(str.charAt(i));
			if(index >= 0)
				width += _fontWidths[index] + 1;
		}
		return width;
	}

	/**
	 * Maps upper and lower case Cyrillic letters, digits and some punctuation to fixed glyph
	 * indices; any other character, including Latin letters and the space, gives -1.
	 */
	public final int charIndex(char ch)
	{
		if(ch == 'а' || ch == 'А')
			return 115;
		if(ch == 'б' || ch == 'Б')
			return 116;
		if(ch == 'в' || ch == 'В')
			return 117;
		if(ch == 'г' || ch == 'Г')
			return 118;
		if(ch == 'д' || ch == 'Д')
			return 119;
		if(ch == 'е' || ch == 'Е')
			return 120;
		if(ch == 'ж' || ch == 'Ж')
			return 121;
		if(ch == 'з' || ch == 'З')
			return 122;
		if(ch == 'и' || ch == 'И')
			return 123;
		if(ch == 'й' || ch == 'Й')
			return 123;
		if(ch == 'к' || ch == 'К')
			return 124;
		if(ch == 'л' || ch == 'Л')
			return 125;
		if(ch == 'м' || ch == 'М')
			return 126;
		if(ch == 'н' || ch == 'Н')
			return 127;
		if(ch == 'о' || ch == 'О')
			return 128;
		if(ch == 'п' || ch == 'П')
			return 129;
		if(ch == 'р' || ch == 'Р')
			return 130;
		if(ch == 'с' || ch == 'С')
			return 131;
		if(ch == 'т' || ch == 'Т')
			return 132;
		if(ch == 'у' || ch == 'У')
			return 133;
		if(ch == 'ф' || ch == 'Ф')
			return 134;
		if(ch == 'х' || ch == 'Х')
			return 135;
		if(ch == 'ц' || ch == 'Ц')
			return 136;
		if(ch == 'ч' || ch == 'Ч')
			return 137;
		if(ch == 'ш' || ch == 'Ш')
			return 138;
		if(ch == 'щ' || ch == 'Щ')
			return 139;
		if(ch == 'ы' || ch == 'Ы')
			return 140;
		if(ch == 'ъ' || ch == 'Ъ')
			return 141;
		if(ch == 'ь' || ch == 'Ь')
			return 142;
		if(ch == 'э' || ch == 'Э')
			return 143;
		if(ch == 'ю' || ch == 'Ю')
			return 144;
		if(ch == 'я' || ch == 'Я')
			return 145;

		if(ch == ':' )
			return 109;
		if(ch == '.' )
			return 110;
		if(ch == '\'' )
			return 65;
		if(ch == '-' )
			return 112;
		if(ch == '!' )
			return 111;
		if(ch == ',' )
			return 177;
		if(ch == '*' )
			return 114;
		if(ch == '#' )
			return 113;
		if(ch == '$' )
			return 101;
		if(ch == '?' )
			return 178;
		if(ch == '1' )
			return 50;
		if(ch == '2' )
			return 51;
		if(ch == '3' )
			return 52;
		if(ch == '4' )
			return 53;
		if(ch == '5' )
			return 54;
		if(ch == '6' )
			return 55;
		if(ch == '7' )
			return 56;
		if(ch == '8' )
			return 57;
		if(ch == '9' )
			return 58;
		if(ch == '0' )
			return 49;
		if(ch == '(' )
			return 148;
		if(ch == ')' )
			return 149;

		return -1;
	}

	//------------| 
	//  loadTextTable |
	//-------------
	public static final int loadTextTable(final String uri, final String encodingType) throws IOException
	{
		// Replaces the text cache, decodes the resource as UTF-16LE or windows-1251, and returns
		// how many entries were parsed.
		textCache = new Hashtable();
		InputStream input = null;
		int count;
		char[] buffer = null;

		try
		{
			// Any other encoding leaves buffer null, parsing then fails, and the catch reports it
			// as a missing file, as it does for every failure.
			input = Class.forName("java.lang.Object").getResourceAsStream(uri);
			if("UTF-16LE".equals(encodingType)) //unicode
				buffer = readUtf16Text(input);
			else
				if("windows-1251".equals(encodingType)) //ANSI
					buffer = readCp1251Text(input);
			count = parseTextTable(buffer);
		}
		catch(Exception e)
		{
			// Closes the stream before rethrowing; on success it is closed after the try.
			if(input!=null)input.close();
			throw new IOException(  "File " + uri + " not found ");
		}

		input.close();
		return count;

	}
	
	

	
		/**
		 * Builds each char from two bytes, low byte first; bytes 0x41 0x00 give 'A'.
		 */
		private static final char[] readUtf16Text(final InputStream inputStream) throws IOException
	{
		int next;

		StringBuffer outputBuffer = new StringBuffer();

		while((next = inputStream.read())!=-1)
		{
			// The high byte comes from a second read inside the same iteration, so the loop
			// advances two bytes per pass.
			outputBuffer.append((char)(next | inputStream.read()<< 8));
		}
		return outputBuffer.toString().toCharArray();
	} 
	
		/**
		 * Decodes windows-1251 bytes one by one into chars.
		 */
		private static final char[] readCp1251Text(final InputStream inputStream) throws IOException
	{
		int next;
		char ch;

		StringBuffer outputBuffer = new StringBuffer();

		while((next = inputStream.read())!=-1)
		{
			// Bytes from 192 upward map in order from U+0410, so 192 gives U+0410; 160 to 191 and
			// 145 to 151 are looked up in the string table, and every other byte becomes the char
			// of the same value.
			if(next >= 192)
				ch = (char)(next-192+1040);
			else
				if(next>=160)
					ch ="\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(next-160);
				else
					if(next >= 145 && next<=151 )
						ch ="\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(next-145+0x20);
					else
						ch =(char)(next);
			outputBuffer.append(ch);
		}
		return outputBuffer.toString().toCharArray();
	}  
  

	//------------| 
	//  parseTextTable |
	//-------------
  private final static int parseTextTable(char[] buffer) throws IllegalArgumentException
  {
	// Splits the text into entries, each starting with "[id]"; a doubled "[[" stands for a literal
	// '[', and carriage returns are dropped. Each entry is stored in textCache under its Integer
	// id.
	int textCount = 0;
	Integer textInd = null;
	final char LeftSquareBracket = '[';
	final char CarriageReturn = '\r';
    final char RightSquareBracket = ']';
	StringBuffer temp = new StringBuffer();

	try
	 {
		for(int i = 0; i< buffer.length; ++i)
		{
		   // Reaching a new header stores the entry collected so far under the previous id before
		   // the new id is read.
		   if(buffer[i] == LeftSquareBracket && buffer[i+1] != LeftSquareBracket)
		   {
				if(textInd != null)
				{
					textCache.put( textInd, temp.toString().toCharArray());
					textInd = null;
					temp = new StringBuffer();
					textCount++;
				}
					for(int j = (i+1); (j<buffer.length); ++j)
					{
						if(buffer[j] == RightSquareBracket)
						{
							textInd = Integer.valueOf(new String(buffer, (i+1), (j-i-1)) );
							// Resumes at the first character after ']', which the append below takes.
							i = j+1;
							break;
						}
					}
			}
		   else if (buffer[i] == LeftSquareBracket && buffer[i+1] == LeftSquareBracket)
		   {
		   		// Skips the first bracket of "[["; the append below keeps the second, so "[[x"
		   		// yields "[x".
		   		++i;
		   }

		   // Keeping '\n' but dropping '\r' gives CRLF text plain newlines.
		   if(buffer[i] != CarriageReturn) temp.append(buffer[i]);
		}

		// Stores the last entry. With no header at all, the id is null, Hashtable rejects the null
		// key, and the text is reported as wrong format.
		textCache.put(textInd, temp.toString().toCharArray());
		++textCount;

	}
	catch(Exception e)
	{
		// Bad input such as a non-numeric id or a bracket at the very end also lands here.
		throw new IllegalArgumentException ( "Wrong format");
	}
	return textCount;
  }  
  
  
  
  
  
  /**
   * Returns null for an id with no entry, otherwise a new String of the cached characters.
   */
  public final static String getText(int id)
	{
		char[] text = (char[])textCache.get(new Integer(id));
		if(text==null)
			return null;
		return new String(text);
	}
  //----------------------------------------------| drawTile |
	public final void drawTile(Graphics g,int spriteIndex,int x,int y, int font)
	{
		// Always draws from Config.sprites and Config.spriteSheet.
		Glyph glyph = Config.sprites[spriteIndex];
		drawClipped(g, Config.spriteSheet, x, y, glyph.srcX, glyph.srcY, glyph.width, glyph.height);
	}

	/**
	 * Opens or creates the store named "W56" and seeds it only when it has no records. In a new
	 * store, ids start at 1, so ids 1 to 30 hold the int records and 31 to 60 hold the string
	 * records.
	 */
	static final void initRecordStore()
	{

		try
		{
			recordStore = RecordStore.openRecordStore("W56",true);
			int recordNum = recordStore.getNumRecords();

			if(recordNum!=0)return;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(baos);
			// Each int record holds ten descending values, 1000, 900, and so on down to 100.
			int score = 1000;
			for(int i = 0; i<10; ++i)
			{
				outputStream.writeInt(score);
				score-=100;
			}
			outputStream.close();
			byte[] data = baos.toByteArray();

			// The same ten-int byte array is added 30 times.
			for(int i =0; i< 30; i++)
			{
				int id = recordStore.addRecord(data, 0, data.length);
				System.out.println("id="+id);
			}

			baos = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(baos);
			for(int i = 0; i<10; ++i)
			{
				outputStream.writeUTF(emptyText);
			}
			outputStream.close();
			data = baos.toByteArray();

			// Thirty records, each with ten copies of emptyText, follow the int records.
			for(int i =0; i< 30; i++)
			{
				int id = recordStore.addRecord(data, 0, data.length);
				System.out.println("id="+id);
			}

		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

	}

	/**
	 * Overwrites record recordId with val as big-endian ints; the caller must choose an id that
	 * initRecordStore created, and errors are printed, not thrown.
	 */
	static final void saveIntRecord(int []val, int recordId)
	{

		if(recordStore==null)
			initRecordStore();

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(baos);
			for(int i = 0; i<val.length; ++i)
			{
				outputStream.writeInt(val[i]);
			}

			outputStream.close();
			byte[] data = baos.toByteArray();

			// Replaces the record's whole contents, so its length follows val.length.
			recordStore.setRecord(recordId, data, 0, data.length);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

	}

	/**
	 * Writes the strings with writeUTF into record recordId; errors are swallowed without notice.
	 */
	static final void saveStringRecord(String[] strings, int recordId)
	{

		if(recordStore==null)
			initRecordStore();

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(baos);
			for(int i = 0; i<strings.length; ++i)
			{
				outputStream.writeUTF(strings[i]);
			}

			outputStream.close();
			byte[] data = baos.toByteArray();

			recordStore.setRecord(recordId, data, 0, data.length);
		}
		catch(Exception e)
		{
		}

	}

	/**
	 * Reads ten UTF strings from record recordId and always returns a ten-slot array.
	 */
	static final String[] loadStringRecord(int recordId)
	{

		if(recordStore==null)
			initRecordStore();

		// If the read fails, slots not yet read stay null.
		String val[] = new String[10];
		try
		{
			byte[] data = recordStore.getRecord(recordId);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

			for(int i = 0; i<10; ++i)
				{
				val[i] = dis.readUTF();
			}

			dis.close();

		}
		catch(Exception e)
		{
		}
		return val;
	}

	/**
	 * Reads ten big-endian ints from record recordId; if the read fails, slots not yet read stay 0
	 * and the error is printed.
	 */
	static final int[] loadIntRecord(int recordId)
	{

		if(recordStore==null)
			initRecordStore();

		int val[] = new int[10];
		try
		{
			byte[] data = recordStore.getRecord(recordId);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

			for(int i = 0; i<10; ++i)
			{
				val[i] = dis.readInt();
			}

			dis.close();

		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return val;
	}


	
	
	
}
//-------------------------------------------------------------------------------------| Tools  END  |
