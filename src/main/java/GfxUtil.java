/*
 * Static drawing and data helpers for a MIDP Graphics context. They fill rectangles and borders
 * that honour an alpha byte, draw outlined and aligned text with one shared font, and dim colours.
 * They also slice and resize short and int arrays, read big-endian values, encode GB2312, and do
 * integer trigonometry in degrees from a 91-entry table. The font and fontHeight fields change
 * together through setFontSize, which the static initializer calls so that text methods have a
 * font before their first use.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GfxUtil
{
	public static Font font;
	public static int fontHeight;
	
	private static int argb(int r, int g, int b)
	{
    	return 0xFF000000 | b & 0xFF | g << 8 & 0xFF00 | r << 16 & 0xFF0000;
	}

	public static void fillRect(Graphics graphics, int x, int y, int w, int h, int color)
	{
		// The alpha byte picks the path. 0xFF uses the plain Graphics fill. Any other nonzero
		// alpha, such as 0x80FF0000, goes through DirectGraphics as a four-point polygon so that
		// it blends. Alpha 0 draws nothing.
		if ((color & 0xFF000000) == 0xFF000000)
		{
			graphics.setColor(color);
			graphics.fillRect(x, y, w, h);
		}
		else if ((color & 0xFF000000) != 0)
		{
			int xPoints[] = { x, x, x + w, x + w };
			int yPoints[] = { y, y + h, y + h, y };
			DirectUtils.getDirectGraphics(graphics).fillPolygon(xPoints, 0, yPoints, 0, 4, color);
		}
	}

	public static void fillBorder(Graphics graphics, int x, int y, int w, int h, int thickness, int color)
	{
		// The four strips meet without overlapping, so translucent corners are not blended twice.
		// For w=10, h=6 and thickness=2 they are top (0,0,8,2), right (8,0,2,4), bottom (2,4,8,2)
		// and left (0,2,2,4).
		fillRect(graphics, x, y, w - thickness, thickness, color);
		fillRect(graphics, x + w - thickness, y, thickness, h - thickness, color);
		fillRect(graphics, x + thickness, y + h - thickness, w - thickness, thickness, color);
		fillRect(graphics, x, y + thickness, thickness, h - thickness, color);
	}

	public static int stringWidth(String string)
	{
		return font.stringWidth(string);
	}

	/**
	 * Estimates width over [from, to). Values above 97 count 12 pixels and the rest count 6, so
	 * {65, 200} gives 18.
	 */
	public static int widthRange(short[] widths, int from, int to)
	{
		int width = 0;
		for (int i = from; i < to; i++)
		{
			if (widths[i] > 97)
			{
				width += 12;
				continue;
			}
			width += 6;
		}
		return width;
	}

	public static int measureWidth(short[] widths)
	{
		int width = 0;
		for (int i = 0; i < widths.length; i++)
		{
			if (widths[i] > 97)
			{
				width += 12;
				continue;
			}
			width += 6;
		}
		return width;
	}

	/**
	 * Bits 0 to 8 of outlineMask map to the 3x3 offsets around (x, y) in row order from the
	 * top-left, with bit 4 at the centre. For example, 0xAA draws above, left, right and below.
	 * The outline is drawn before the main text so the text sits on top.
	 */
	private static void drawOutlinedText(Graphics graphics, String string, int x, int y, int color, int outlineColor, int outlineMask)
	{
		if (string.equals(""))
		{
			return;
		}
		graphics.setFont(font);
		if (outlineMask != 0)
		{
			graphics.setColor(outlineColor);
			for (int dy = y - 1; dy <= y + 1; dy++)
			{
				for (int dx = x - 1; dx <= x + 1; dx++)
				{
					if ((outlineMask & 1) != 0)
					{
						graphics.drawString(string, dx, dy, Graphics.TOP | Graphics.LEFT);
					}
					outlineMask >>= 1;
				}
			}
		}
		graphics.setColor(color);
		graphics.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * align uses the bit values of Graphics.LEFT (4), RIGHT (8), TOP (16) and BOTTOM (32). Without
	 * a bit on an axis the text is centred, so w=100 with a 40-pixel string gives sx = x + 30.
	 * Vertical placement uses fontHeight.
	 */
	public static void drawAlignedText(Graphics graphics, String string, int color, int outlineColor, int x, int y, int w, int h, int outlineMask, int align)
	{
		if (string == null || string.equals(""))
		{
			return;
		}
		int width = stringWidth(string);
		int sx = (align & 0x4) != 0 ? x : (align & 0x8) != 0 ? x + w - width : x + (w - width >> 1);
		int sy = (align & 0x10) != 0 ? y : (align & 0x20) != 0 ? y + h - fontHeight : y + (h - fontHeight >> 1);
		drawOutlinedText(graphics, string, sx, sy, color, outlineColor, outlineMask);
	}

	/**
	 * factor is in 256ths, so 128 turns 0xC86400 into 0xFF643200 and forces alpha opaque. A factor
	 * of 256 or more returns color unchanged, alpha included.
	 */
	public static int dimColor(int color, int factor)
	{
		if (factor < 256)
		{
			return argb(
				((color >> 16 & 0xFF) * factor) >> 8,
				((color >> 8 & 0xFF) * factor) >> 8,
				((color & 0xFF) * factor) >> 8
			);
		}
		return color;
	}

	/**
	 * Copies [start, end) and throws StringIndexOutOfBoundsException, as String.substring does,
	 * for a bad range.
	 */
	public static short[] subShorts(short[] src, int start, int end)
	{
		if (start < 0)
		{
			throw new StringIndexOutOfBoundsException(start);
		}
		if (end > src.length)
		{
			throw new StringIndexOutOfBoundsException(end);
		}
		if (start > end)
		{
			throw new StringIndexOutOfBoundsException(end - start);
		}
		short[] dst = new short[end - start];
		System.arraycopy(src, start, dst, 0, end - start);
		return dst;
	}

	/**
	 * A positive delta opens delta zeroed slots at index: length 5, index 2, delta 3 moves
	 * src[2..4] to dst[5..7]. A negative delta drops -delta elements from index: delta -2 keeps
	 * src[0], src[1] and src[4].
	 */
	public static short[] insertShorts(short[] src, int index, int delta)
	{
		int length = src.length;
		short[] dst = new short[length + delta];
		System.arraycopy(src, 0, dst, 0, index);
		if (delta > 0)
		{
			System.arraycopy(src, index, dst, index + delta, length - index);
		}
		else
		{
			System.arraycopy(src, index - delta, dst, index, length + delta - index);
		}
		return dst;
	}

	public static int[] insertInts(int[] src, int index, int delta)
	{
		int length = src.length;
		int[] dst = new int[length + delta];
		System.arraycopy(src, 0, dst, 0, index);
		if (delta > 0)
		{
			System.arraycopy(src, index, dst, index + delta, length - index);
		}
		else
		{
			System.arraycopy(src, index - delta, dst, index, length + delta - index);
		}
		return dst;
	}

	/**
	 * Big-endian, with the high byte first; the masks undo the sign extension of each byte.
	 */
	public static short readShort(byte[] bytes, int offset)
	{
		return (short) (bytes[(offset + 1)] & 255 | bytes[offset] << 8 & 65280);
	}

	public static int readInt(byte[] bytes, int offset)
	{
		return bytes[(offset + 3)] & 255 | bytes[(offset + 2)] << 8 & 65280 | bytes[(offset + 1)] << 16 & 16711680 | bytes[offset] << 24 & -16777216;
	}

	/**
	 * Font.getFont receives size directly, so it must be a Font.SIZE_ constant. The font is
	 * rebuilt only when the size differs.
	 */
	public static void setFontSize(int size)
	{
		if (font == null || font.getSize() != size)
		{
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
			fontHeight = font.getHeight();
		}
	}

	/**
	 * Returns null for null or empty input, and also when GB2312 is unsupported because the
	 * exception is swallowed.
	 */
	public static byte[] toGB2312Bytes(String string)
	{
		byte[] bytes;
		if (string == null || string.equals(""))
		{
			bytes = null;
		}
		else
		{
			bytes = null;
			try
			{
				bytes = string.getBytes("GB2312");
			}
			catch (Exception exception)
			{}
		}
		return bytes;
	}

	static
	{
		short[] unusedTable = {0, 16384, 8192, 24576, 16474, 270, 90, 8282};
		// 8 is Font.SIZE_SMALL.
		setFontSize(8);
	}

	/**
	 * ratio = |dy|*100/|dx|, and the result is the first index whose table entry is at least
	 * ratio. dx=10, dy=5 gives ratio 50 and returns 30. dx=0, or a ratio of 100 or more, returns
	 * 90.
	 */
	public static int atanAngle(int dx, int dy)
	{
		if (dx == 0)
		{
			return 90;
		}
		int angle = Math.abs(dy) * 100 / Math.abs(dx);
		for (int degrees = 0; degrees < 90; degrees++)
		{
			if (angle <= TRIG_TABLE[degrees])
			{
				return degrees;
			}
		}
		return 90;
	}

	// sine of 0..90 degrees, scaled to 0..100
	private static final byte[] TRIG_TABLE =
	{
		0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20,
		22, 24, 25, 27, 29, 30, 32, 34, 35, 37, 39, 40, 42,
		43, 45, 46, 48, 50, 51, 52, 54, 55, 57, 58, 60, 61,
		62, 64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 76, 77,
		78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89,
		89, 90, 91, 92, 92, 93, 93, 94, 95, 95, 96, 96,
		97, 97, 97, 98, 98, 98, 99, 99, 99, 99, 99,
		99, 99, 99, 100
	};

	public static int sinTable(int degrees)
	{
		// Adding 720 before the modulo brings inputs down to -720 into 0..359. Other quadrants
		// mirror the table, so sinTable(210) = -TRIG_TABLE[30] = -50.
		if ((degrees = (degrees + 720) % 360) <= 90)
		{
			return TRIG_TABLE[degrees];
		}
		return degrees <= 180 ? TRIG_TABLE[(180 - degrees)] : degrees <= 270 ? TRIG_TABLE[(degrees - 180)] * -1 : degrees <= 360 ? TRIG_TABLE[(360 - degrees)] * -1 : 0;
	}

	public static int cosTable(int degrees)
	{
		// Reads the table from the other end, since cos d = sin(90 - d). cosTable(120) =
		// -TRIG_TABLE[30] = -50.
		if ((degrees = (degrees + 720) % 360) <= 90)
		{
			return TRIG_TABLE[90 - degrees];
		}
		return degrees <= 180 ? TRIG_TABLE[(degrees - 90)] * -1 : degrees <= 270 ? TRIG_TABLE[(270 - degrees)] * -1 : degrees <= 360 ? TRIG_TABLE[(degrees - 270)] : 0;
	}
}
