/*
 * Loads bitmap font metrics and a table of encoded strings from resources, then measures,
 * word-wraps and draws those strings glyph by glyph, including a scrollable view of wrapped text.
 * loadFont fills the per-font arrays and charSet, and encode and every measure or draw method read
 * them, so it must run first. loadText fills stringOffsets and textData, then splices the encoded
 * version in place of each -3 marker. In the byte text, values from 0 up and values at or below -8
 * are glyphs, -1 is a blank, -2 a newline, -4 an inline sprite followed by its frame byte, and -5
 * the level number. wrapText produces line start offsets that drawLines uses to draw the visible
 * window and a scroll bar.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TextLayout
{
	/**
	 * Indexed by a two-bit alignment value: 0 shifts by 31, giving no offset for a non-negative
	 * span, 1 halves the span and 2 uses all of it; a span of 20 gives offsets 0, -10 and -20.
	 */
	public static final int[] shifts = { 31, 1, 0 };

	/**
	 * Per font and glyph, the glyph's position in the font image; drawGlyph subtracts it so the
	 * glyph lands in its clip rectangle.
	 */
	private static short[][] originX;

	private static short[][] originY;

	/**
	 * Per font and glyph, the advance width before letter spacing is added.
	 */
	private static byte[][] glyphWidths;

	/**
	 * Per font, the line height, also used as the clip height of every glyph.
	 */
	private static byte[] lineHeights;

	/**
	 * Per font, the width given to every negative code that is not a glyph, such as blanks and
	 * newlines.
	 */
	private static byte[] specialWidths;

	private static byte[] letterSpacing;

	/**
	 * Holds one more entry than there are strings; string i spans from entry i up to entry i + 1,
	 * read as unsigned values.
	 */
	private static short[] stringOffsets;

	public static byte[] textData;

	public static int textCount;

	public static short[] lineBreaks = null;

	/**
	 * Lines separated by newlines; the line a character appears on is its glyph index.
	 */
	public static String charSet;

	/**
	 * Reads a signed font count, then for each font a glyph count, unsigned x and y origins,
	 * signed widths, and the line height, blank width and spacing bytes, and finally the char set.
	 */
	public static final void loadFont( String path )
	{
		int fontCount;

		try
		{
			DataInputStream resIS = GameUtils.openResource( path );

			fontCount = resIS.readByte();
			originX = new short[ fontCount ][];
			originY = new short[ fontCount ][];
			glyphWidths = new byte[ fontCount ][];
			lineHeights = new byte[ fontCount ];
			specialWidths = new byte[ fontCount ];
			letterSpacing = new byte[ fontCount ];

			for( int i = 0; i < fontCount; i++ )
			{
				int glyphCount = resIS.readUnsignedByte();
				originX[ i ] = GameUtils.readUnsignedBytes( resIS, glyphCount );
				originY[ i ] = GameUtils.readUnsignedBytes( resIS, glyphCount );
				glyphWidths[ i ] = GameUtils.readBytes( resIS, glyphCount );
				lineHeights[ i ] = resIS.readByte();
				specialWidths[ i ] = resIS.readByte();
				letterSpacing[ i ] = resIS.readByte();
			}
			// readCharSet consumes the rest of the stream, so the char set must come after all
			// font records.
			readCharSet( resIS );

			resIS.close();
		}
		catch( Exception ex )
		{
		}
	}

	public static final void loadText( String path )
	{
		try
		{
			DataInputStream resIS = GameUtils.openResource( path );
			// Each block is an unsigned 16-bit count followed by that many values.
			stringOffsets = GameUtils.readShorts( resIS, resIS.readUnsignedShort() );
			textData = GameUtils.readBytes( resIS, resIS.readUnsignedShort() );
			resIS.close();
		}
		catch( Exception ex )
		{
		}

		// Runs after the try, so markers are replaced whenever textData was loaded.
		fixupMarkers();
	}

	public static int getStringCount()
	{
		// The last offset only marks where the final string ends.
		return stringOffsets.length - 1;
	}

	public static void drawString( Graphics g, int index, int x, int y, int alignment, int[] viewport, int imgIndex )
	{
		if( index == -1 ) return;
		drawRange( g, textData, getOffset( index ), getOffset( index + 1 ), x, y, alignment, viewport, imgIndex );
	}

	public static void drawEncoded( Graphics g, byte[] text, int x, int y, int alignment, int[] viewport, int imgIndex )
	{
		drawRange( g, text, 0, text.length, x, y, alignment, viewport, imgIndex );
	}

	private static void drawRange( Graphics g, byte[] data, int from, int to, int x, int y, int alignment, int[] viewport, int imgIndex )
	{
		// The low two bits align horizontally through alignOffset, and the remaining bits align
		// vertically; alignment 5 centers both ways.
		if( 0 != ( alignment & 3 ) )
		{
			x += alignOffset( alignment & 3, measureRange( data, from, to, imgIndex ) );
		}
		if( 0 != ( alignment >>> 2 ) )
		{
			y += alignOffset( alignment >>> 2, lineHeights[ imgIndex ] );
		}
		for( int i = from; i < to; i++ )
		{
			byte c;
			// -4 marks an inline sprite frame, -5 the current level number
			if( ( c = data[ i ] ) == -4 )
			{
				// Sprites advance by their own width with no letter spacing.
				SpriteSheet.drawFrame( g, data[ ++i ], x, y, Graphics.TOP | Graphics.LEFT, viewport );
				x += SpriteSheet.getWidth( data[ i ] );
			}
			else if( c == -5 )
			{
				// The level is shown one higher than GameCore.level, encoded through the char set
				// and drawn left aligned at the pen position.
				byte[] levelString = encode( "" + ( GameCore.level + 1 ) );
				drawEncoded( g, levelString, x, y, 0, viewport, imgIndex );
				x += ( letterSpacing[ imgIndex ] + measureRange( levelString, 0, levelString.length, imgIndex ) );
			}
			else
			{
				x += ( letterSpacing[ imgIndex ] + drawGlyph( g, c, x, y, 0, viewport, imgIndex ) );
			}
		}
	}

	private static int drawGlyph( Graphics g, int glyph, int x, int y, int alignment, int[] viewport, int imgIndex )
	{
		// Codes from -8 down map to glyphs from 128 up (-9 becomes 129), undoing the wrap applied
		// in encode.
		if( glyph <= -8 )
		{
			glyph = 128 - ( glyph - -8 );
		}
		else if( glyph < 0 )
		{
			glyph = -1;
		}
		int xOffset = glyphWidth( glyph, imgIndex );
		if( glyph >= 0 )
		{
			int h = lineHeights[ imgIndex ];
			// The clip rectangle is the glyph's cell, and the whole font image is drawn offset so
			// only that glyph shows through it.
			int clipX = x + alignOffset( alignment & 3, xOffset );
			int clipY = y + alignOffset( alignment >>> 2, h );
			if( clipTo( g, viewport, clipX, clipY, xOffset, h ) )
			{
				// Font 0 draws from image 0 and every other font from image 1.
				g.drawImage( ImageCache.getImage( ( imgIndex == 0 ) ? 0x0 : 0x1 ), clipX - originX[ imgIndex ][ glyph ], clipY - originY[ imgIndex ][ glyph ], Graphics.TOP | Graphics.LEFT );
			}
		}
		else if( glyph < -2 )
		{
			SpriteSheet.drawFrame( g, -glyph, x, y + lineHeights[ imgIndex ], Graphics.HCENTER, viewport );
		}
		return xOffset;
	}

	/**
	 * Uses the same code mapping as drawGlyph, so measured and drawn widths agree.
	 */
	private static int glyphWidth( int glyph, int imgIndex )
	{
		if( glyph <= -8 )
		{
			glyph = 128 - ( glyph - -8 );
		}
		else if( glyph < 0 )
		{
			glyph = -1;
		}
		int outputCharOffset;
		if( glyph < 0 )
		{
			outputCharOffset = specialWidths[ imgIndex ];
		}
		else
		{
			outputCharOffset = glyphWidths[ imgIndex ][ glyph ];
		}
		return outputCharOffset;
	}

	public static int measureString( int index, int imgIndex )
	{
		return measureRange( textData, getOffset( index ), getOffset( index + 1 ), imgIndex );
	}

	/**
	 * Adds each width plus spacing and removes the final spacing; glyph widths 5 and 6 with
	 * spacing 1 give 5 + 1 + 6 + 1 - 1 = 12, and an empty range gives 0.
	 */
	private static int measureRange( byte[] text, int from, int to, int imgIndex )
	{
		int width = 0;
		if( from < to )
		{
			byte h = letterSpacing[ imgIndex ];
			for( int i = from; i < to; i++ )
			{
				if( text[ i ] == -4 )
				{
					// A -4 code is followed by a sprite frame byte, so the index skips it; sprites
					// add no letter spacing, and a last one takes back the spacing removed below.
					width += SpriteSheet.getWidth( text[ ++i ] ) + ( i == to - 1 ? h : 0 );
				}
				else if( text[ i ] == -5 )
				{
					// the level number, as drawRange draws it
					byte[] levelString = encode( "" + ( GameCore.level + 1 ) );
					width += ( measureRange( levelString, 0, levelString.length, imgIndex ) + h );
				}
				else
				{
					width += ( glyphWidth( text[ i ], imgIndex ) + h );
				}
			}
			width -= h;
		}
		return width;
	}

	public static int getLineHeight( int imgIndex )
	{
		return lineHeights[ imgIndex ];
	}

	private static int measureLines( byte[] text, short[] lines, int imgIndex )
	{
		int h = 0;
		for( int i = 0; i < lines.length - 1; i++ )
		{
			h += measureLineHeight( text, GameUtils.toUnsignedShort( lines[ i ] ), GameUtils.toUnsignedShort( lines[ i + 1 ] ), imgIndex );
		}
		return h;
	}

	/**
	 * A line is as tall as the font or its tallest inline sprite, whichever is larger.
	 */
	private static int measureLineHeight( byte[] text, int from, int to, int imgIndex )
	{
		int h = getLineHeight( imgIndex );
		for( int i = from; i < to; i++ )
		{
			if( text[ i ] == -4 )
			{
				h = GameUtils.max( h, SpriteSheet.getHeight( text[ ++i ] ) );
			}
		}
		return h;
	}

	private static int getOffset( int index )
	{
		// Offsets are stored as shorts but read unsigned, so they can reach 65535.
		return GameUtils.toUnsignedShort( stringOffsets[ index ] );
	}

	public static int getLength( int index )
	{
		return getOffset( index + 1 ) - getOffset( index );
	}

	private static int alignOffset( int a, int span )
	{
		return -( span >>> shifts[ a ] );
	}

	/**
	 * Intersects the rectangle with the viewport (left, top, right, bottom) and sets that as the
	 * clip; a glyph at x 95 of width 10 in a viewport ending at 100 gets a clip 5 wide. With no
	 * overlap it returns false and leaves the clip alone.
	 */
	private static boolean clipTo( Graphics g, int[] vp, int x1, int y1, int w, int h )
	{
		if( liesOutside( vp, x1, y1, w, h ) )
		{
			return false;
		}
		int x2 = x1 + w;
		int y2 = y1 + h;
		x1 = GameUtils.max( x1, vp[ 0x0 ] );
		y1 = GameUtils.max( y1, vp[ 0x1 ] );
		x2 = GameUtils.min( x2, vp[ 0x2 ] );
		y2 = GameUtils.min( y2, vp[ 0x3 ] );
		g.setClip( x1, y1, x2 - x1, y2 - y1 );
		return true;
	}

	// true when the rectangle lies completely outside the viewport
	private static boolean liesOutside( int[] vp, int x1, int y1, int w, int h )
	{
		return vp[ 0x0 ] >= ( x1 + w ) || vp[ 0x1 ] >= ( y1 + h ) || vp[ 0x2 ] <= x1 || vp[ 0x3 ] <= y1;
	}

	/**
	 * Reads 16-bit little-endian code units until a line feed or the end of the stream; carriage
	 * returns and the line feed stay in the result, and an unpaired last byte is dropped.
	 */
	private static String readLine( DataInputStream in ) throws Exception
	{
		StringBuffer outputStringBuffer = new StringBuffer();
		boolean eof = false;
		while( !eof )
		{
			int lowByte = in.read();
			int highByte = in.read();
			if( ( lowByte == -1 ) || ( highByte == -1 ) )
			{
				eof = true;
				continue;
			}
			int codePoint = ( highByte & 0xFF ) << 8 | ( lowByte & 0xFF );
			outputStringBuffer.append( ( char ) codePoint );
			if( codePoint == 13 )
			{
				continue;
			}
			if( codePoint == 10 )
			{
				eof = true;
				continue;
			}
		}
		return outputStringBuffer.toString();
	}

	/**
	 * Skips two bytes, then joins the remaining lines with their newlines kept, so encode can
	 * count lines.
	 */
	private static void readCharSet( DataInputStream lstIS )
	{
		String str;
		try
		{
			lstIS.skip( 2L );

			StringBuffer strBuff = new StringBuffer();
			while( lstIS.available() > 0 )
			{
				strBuff.append( readLine( lstIS ) );
			}

			str = strBuff.toString();
			charSet = str;
			lstIS.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Produces exactly one byte per character, so callers can rely on the output length matching
	 * the string length.
	 */
	public static final byte[] encode( String str )
	{
		byte[] outputCharArray = new byte[ str.length() ];
		try
		{
			for( int i = 0; i < str.length(); i++ )
			{
				// The count restarts for each character and grows at every newline before the
				// comparison, so a character on the first line gets 0.
				int count = 0;
				if( str.charAt( i ) == ' ' )
				{
					outputCharArray[ i ] = -1;
				}
				else if( str.charAt( i ) == '\n' )
				{
					outputCharArray[ i ] = -2;
				}
				else if( str.charAt( i ) == '\r' )
				{
					outputCharArray[ i ] = -1;
				}
				else
				{
					// the glyph index is the line number of the character in the char set
					for( int j = 0; j < charSet.length(); j++ )
					{
						if( charSet.charAt( j ) == '\n' )
						{
							count++;
						}

						if( charSet.charAt( j ) == str.charAt( i ) )
						{
							// Indices from 128 up become -8 and below; index 130 becomes -10,
							// which drawGlyph maps back to 130.
							outputCharArray[ i ] = ( byte ) ( count < 128 ? count : -8 - ( count - 128 ) );
							break;
						}
						else
						{
							outputCharArray[ i ] = -1;
						}
					}
				}
			}
		}
		catch( Exception e )
		{
		}
		return outputCharArray;
	}

	// replaces each -3 marker with the encoded application version
	private static void fixupMarkers()
	{
		// The length is read on each pass, so inserted bytes are scanned too; encode never yields
		// -3, so they cannot trigger another splice.
		for( int i = 0; i < textData.length; i++ )
		{
			if( textData[ i ] == -3 )
			{
				byte[] insert = encode( GameMidlet.appVersion );
				textData = GameUtils.spliceBytes( textData, insert, i, 1, 1 );
				for( int j = 0; j < stringOffsets.length; j++ )
				{
					// Offsets past the marker move by the inserted length minus the one marker
					// byte replaced, so a string that begins with the marker keeps the version;
					// offsets are compared as signed shorts.
					if( stringOffsets[ j ] > i )
					{
						stringOffsets[ j ] += ( insert.length - 1 );
					}
				}
			}
		}
	}

	public static short[] getLines( int sIndex, int maxWidth, int imgIndex )
	{
		if( sIndex == -1 )
		{
			return null;
		}
		return wrapText( textData, getOffset( sIndex ), getOffset( sIndex + 1 ), maxWidth, imgIndex );
	}

	/**
	 * Breaks lines greedily at blanks. lineBuffer collects line start offsets, startOfLine is the
	 * current line's start, and rewindIndex is the last blank seen, or the position after a
	 * newline.
	 */
	private static short[] wrapText( byte[] text, int from, int to, int maxWidth, int imgIndex )
	{
		if( text == null || maxWidth == 0 )
		{
			return null;
		}
		int[] lineBuffer = new int[ 100 ];
		int startOfLine = from;
		int rewindIndex = from;
		int breakingPointer = 0;
		int charPointer;
		for( charPointer = from; charPointer < to; ++charPointer )
		{
			if( text[ charPointer ] == -3 )
			{
				byte[] insert;
				if( ( insert = encode( GameMidlet.appVersion ) ).length > 0 )
				{
					text = GameUtils.spliceBytes( text, insert, charPointer, 1, 1 );
					for( int j = to; j < stringOffsets.length; j++ )
					{
						stringOffsets[ j ] += ( insert.length - 1 );
					}
					// The end grows by the inserted length minus the replaced marker, so the loop
					// goes on to cover the inserted bytes.
					to += insert.length - 1;
				}
			}
			else if( text[ charPointer ] == -2 )
			{
				// At a newline, a line that is too wide and has an earlier blank is split after
				// that blank into two lines before the next line starts.
				if( rewindIndex > startOfLine && measureRange( text, startOfLine, charPointer, imgIndex ) >= maxWidth )
				{
					lineBuffer[ breakingPointer++ ] = startOfLine;
					lineBuffer[ breakingPointer++ ] = rewindIndex + 1;
				}
				else
				{
					lineBuffer[ breakingPointer++ ] = startOfLine;
				}
				startOfLine = charPointer + 1;
				rewindIndex = charPointer + 1;
			}
			else if( text[ charPointer ] == -1 )
			{
				// Once the text up to this blank is at least maxWidth, the line closes; with a
				// line at 0, an earlier blank at 10 and this blank at 16, the next line starts at
				// 11.
				if( measureRange( text, startOfLine, charPointer, imgIndex ) >= maxWidth )
				{
					lineBuffer[ breakingPointer++ ] = startOfLine;
					// With no space before it in the line, the wide word ends the line itself.
					startOfLine = ( rewindIndex > startOfLine ? rewindIndex : charPointer ) + 1;
				}
				rewindIndex = charPointer;
			}
		}
		// The text after the last newline is closed by the same rule as a newline.
		if( rewindIndex > startOfLine && measureRange( text, startOfLine, charPointer, imgIndex ) >= maxWidth )
		{
			lineBuffer[ breakingPointer++ ] = startOfLine;
			lineBuffer[ breakingPointer++ ] = rewindIndex + 1;
		}
		else
		{
			lineBuffer[ breakingPointer++ ] = startOfLine;
		}
		// The end offset is appended, so line k spans entries k to k + 1, which are read back
		// unsigned.
		short[] outputList = new short[ breakingPointer + 1 ];
		for( byte i2 = 0; i2 < breakingPointer; i2++ )
		{
			outputList[ i2 ] = ( short ) lineBuffer[ i2 ];
		}
		outputList[ breakingPointer ] = ( short ) to;
		return outputList;
	}

	/**
	 * Draws with no highlighted line and returns the start line after scrolling, which the caller
	 * keeps for the next frame.
	 */
	public static int drawWrapped( Graphics g, byte[] text, short[] lines, int startLine, int[] viewport, int alignment, int imgIndex )
	{
		return drawLines( g, text, lines, startLine, viewport, alignment, imgIndex, -1 );
	}

	private static int drawLines( Graphics g, byte[] text, short[] lines, int startLine, int[] viewport, int alignment, int imgIndex, int highlightedLine )
	{
		if( lines == null || text == null )
		{
			return startLine;
		}
		int visibleLines = 0;
		int yRange = 0;
		for( int i = startLine; i < lines.length - 1; i++ )
		{
			// Counts the lines from startLine that fit; the first line whose bottom would reach
			// the viewport bottom stops the count.
			if( viewport[ 0x3 ] <= ( viewport[ 0x1 ] + yRange + measureLineHeight( text, GameUtils.toUnsignedShort( lines[ i ] ), GameUtils.toUnsignedShort( lines[ i + 1 ] ), imgIndex ) ) )
			{
				break;
			}
			yRange += measureLineHeight( text, GameUtils.toUnsignedShort( lines[ i ] ), GameUtils.toUnsignedShort( lines[ i + 1 ] ), imgIndex );
			visibleLines++;
		}
		// Turns yRange into the space left below the shown lines, or below the whole text if that
		// is shorter.
		yRange = viewport[ 0x3 ] - viewport[ 0x1 ] - GameUtils.min( yRange, measureLines( text, lines, imgIndex ) );
		int a1 = alignment & 3;
		int a2 = alignment >>> 2;
		int y = viewport[ 0x1 ] + 1;
		// Half or all of a line height is added because drawRange, given the same alignment, moves
		// y up by that much; with 40 pixels left and centering, the block starts 21 pixels below
		// the top.
		y += ( ( a2 == 0 ) ? 0 : ( ( a2 == 1 ) ? ( ( yRange / 2 ) + getLineHeight( imgIndex ) / 2 ) : ( yRange + getLineHeight( imgIndex ) ) ) );
		int prevStartLine = startLine;
		// scroll up or down depending on the last key action
		if( GameCanvas.pendingAction == 1 )
		{
			if( startLine > 0 )
			{
				startLine--;
			}
			if( startLine < 0 )
			{
				startLine = 0;
			}
		}
		else if( GameCanvas.pendingAction == 6 )
		{
			// Scrolling forward stops when the last line reaches the bottom: 10 lines with 4
			// visible allow start lines up to 6.
			if( lines.length > visibleLines )
			{
				if( startLine < ( lines.length - 1 - visibleLines ) )
				{
					startLine++;
				}
				if( visibleLines > lines.length )
				{
					startLine = 0;
					visibleLines = lines.length - 1 - visibleLines;
				}
			}
		}
		if( startLine < 0 )
		{
			startLine = 0;
		}
		// Lines are drawn only when the view scrolled or GameCanvas.needsRedraw is set.
		if( prevStartLine != startLine || GameCanvas.needsRedraw )
		{
			GameCanvas.drawFrame( g, 6905679, viewport );
			drawScrollBar( g, 6905679, 0xAF9161, lines.length - 1, visibleLines, startLine, viewport );
			for( int i = startLine; i < startLine + visibleLines; i++ )
			{
				if( i + 1 < lines.length )
				{
					// x is the viewport's left edge plus 2, its midpoint, or its right edge minus
					// 3, which drawRange then aligns. A highlighted line swaps fonts 0 and 1.
					drawRange( g, text, GameUtils.toUnsignedShort( lines[ i ] ), GameUtils.toUnsignedShort( lines[ i + 1 ] ), ( a1 == 0 ) ? ( viewport[ 0x0 ] + 2 )
							: ( ( a1 == 1 ) ? ( ( viewport[ 0x2 ] + viewport[ 0x0 ] ) / 2 ) : ( viewport[ 0x2 ] - 3 ) ), y, alignment, viewport, ( highlightedLine != -1 && highlightedLine == i ) ? ( ( imgIndex + 1 ) % 2 )
							: imgIndex );
					// Lines advance by the height measured with the base font, even for a
					// highlighted line.
					y += measureLineHeight( text, GameUtils.toUnsignedShort( lines[ i ] ), GameUtils.toUnsignedShort( lines[ i + 1 ] ), imgIndex );
				}
			}
		}
		return startLine;
	}

	/**
	 * Only drawn when there are more lines than fit. The first color fills a track 2 pixels wide
	 * at the viewport's right edge, and the second color fills a thumb sized and placed in
	 * proportion to the view; a track 100 high with 10 lines, 4 visible and start 3 gets a thumb
	 * 40 high at 30.
	 */
	private static void drawScrollBar( Graphics g, int activeColor, int inactiveColor, int lineCount, int lineCount2, int startLine, int[] viewport )
	{
		if( lineCount > lineCount2 )
		{
			int barH = viewport[ 0x3 ] - viewport[ 0x1 ];
			// pixels per line in 25.7 fixed point
			int localLineDescent = ( barH << 7 ) / lineCount;
			int smallIndicatorH = localLineDescent * lineCount2 >> 7;
			int smallIndicatorY = localLineDescent * startLine >> 7;
			g.setClip( viewport[ 0x2 ] - 2, viewport[ 0x1 ], 2, viewport[ 0x3 ] - viewport[ 0x1 ] );
			g.setColor( activeColor );
			g.fillRect( viewport[ 0x2 ] - 2, viewport[ 0x1 ], 2, viewport[ 0x3 ] - viewport[ 0x1 ] );
			g.setColor( inactiveColor );
			g.fillRect( viewport[ 0x2 ] - 2, viewport[ 0x1 ] + smallIndicatorY, 2, smallIndicatorH );
		}
	}
}
