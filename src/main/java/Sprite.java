/*
 * Wraps an image, or a rectangular region of a shared image, and draws it either directly or from
 * a pixel copy that can be rescaled. Sub-sprites made by the region constructor share the parent
 * Image. splitIntoFrames also copies each frame's pixels with loadPixels, which setScale and
 * drawScaled need to have data. Scaling is nearest-neighbour in 16.16 fixed point, and the result
 * is cached by size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	// ==================== FIELDS ====================
	public int transform;
	private Image image;

	public int srcX;
	public int srcY;

	public short width;
	public short height;

	public static final int[] flipMap = { 0, 2, 1, 3 };

	public int scaledWidth;
	public int scaledHeight;

	private int lastScaledWidth;
	private int lastScaledHeight;

	private int[] pixels;
	private int[] scaledPixels;

	// ==================== INITIALIZER BLOCK ====================
	{
		this.transform = 0;
	}

	public Sprite(String resourcePath)
	{
		byte[] data = GameScreen.readResource(resourcePath + ".png");
		createImage(data);
	}

	public Sprite(byte[] data, String resourcePath)
	{
		createImage(data);
	}

	// ==================== CORE METHODS ====================
	private void createImage(byte[] data)
	{
		try
		{
			image = Image.createImage(data, 0, data.length);
			width = (short)image.getWidth();
			height = (short)image.getHeight();
		}
		catch(Exception e)
		{
		}
	}

	public Sprite(Sprite source, int x, int y, int w, int h)
	{
		image = source.image;
		srcX = x;
		srcY = y;
		// Clips the region to the image: with image width 50, x 40 and w 20, width becomes 10.
		width = (short)Math.min(w, image.getWidth() - srcX);
		height = (short)Math.min(h, image.getHeight() - srcY);
	}

	public final Sprite[] splitByColumns(int columns)
	{
		int cellW = width / columns;
		int cellH = height;
		return splitGrid(cellW, cellH);
	}

	private Sprite[] splitGrid(int cellW, int cellH)
	{
		// Integer division drops cells that would not fit fully; a 50-wide sprite split into
		// 16-wide cells gives 3 columns.
		int cols = width / cellW;
		int rows = height / cellH;
		Sprite[] result = new Sprite[cols * rows];

		int idx = 0;
		for(int row = 0; row < rows; row++)
		{
			for(int col = 0; col < cols; col++)
			{
				result[idx++] = new Sprite(this, col * cellW, row * cellH, cellW, cellH);
			}
		}

		return result;
	}

	public final void drawFrame(
			Graphics g,
			int x,
			int y)
	{
		// Anchor 20 is TOP|LEFT, so x and y give the region's top-left corner.
		g.drawRegion(
				image,
				srcX,
				srcY,
				width,
				height,
				transform,
				x,
				y,
				20);
	}

	public final void drawImage(
			Graphics g,
			int x,
			int y)
	{
		g.drawImage(
				image,
				x,
				y,
				20);
	}

	public final Sprite[] splitIntoFrames(int frameW, int frameH)
	{
		int cols = width / frameW;
		int rows = height / frameH;
		Sprite[] result = new Sprite[cols * rows];

		int idx = 0;
		for(int row = 0; row < rows; row++)
		{
			for(int col = 0; col < cols; col++)
			{
				result[idx] = new Sprite(this, col * frameW, row * frameH, frameW, frameH);
				result[idx].loadPixels(col * frameW, row * frameH);
				idx++;
			}
		}

		return result;
	}

	public final void loadPixels(int srcX, int srcY)
	{
		pixels = new int[width * height];
		// Sized for the 200% maximum that setScale allows, so scaled output always fits this
		// buffer.
		scaledPixels = new int[width * 200 / 100 *
							   (height * 200 / 100)];

		image.getRGB(
				pixels,
				0,
				width,
				srcX,
				srcY,
				width,
				height);

		// Resetting the cached size makes the following setScale(100) scale rather than hit the
		// cache.
		lastScaledHeight = -1;
		lastScaledWidth = -1;
		setScale(100);
	}

	public final void drawScaled(Graphics g, int x, int y)
	{
		if(scaledPixels == null || scaledWidth < 0 || y < 0)
			return;

		if(scaledWidth < 0 || scaledHeight < 0)
			return;

		// Negative x is clamped to 0 rather than clipped, and an image that would cross the right
		// or bottom limit is skipped entirely.
		if(x < 0)
			x = 0;

		if(x + scaledWidth > 132 || y + scaledHeight > 176)
			return;

		g.drawRGB(
				scaledPixels,
				0,
				scaledWidth,
				x,
				y,
				scaledWidth,
				scaledHeight,
				true);
	}

	private void scaleTo(int targetW, int targetH)
	{
		scaledWidth = targetW;
		scaledHeight = targetH;

		scalePixels(
				pixels,
				width,
				height,
				scaledPixels,
				scaledWidth,
				scaledHeight,
				scaledWidth,
				0,
				0);
	}

	public final void setScale(int scale)
	{
		if(scale > 200)
			scale = 200;

		// For width 20 at scale 150, scaledWidth is 30; repeated calls that give the same size
		// skip the rescale.
		scaledWidth = width * scale / 100;
		scaledHeight = height * scale / 100;

		if(lastScaledWidth == scaledWidth &&
		   lastScaledHeight == scaledHeight)
		{
			return;
		}

		lastScaledWidth = scaledWidth;
		lastScaledHeight = scaledHeight;

		scaleTo(scaledWidth, scaledHeight);
	}

	private static void scalePixels(
			int[] src,
			int srcW,
			int srcH,
			int[] dst,
			int dstW,
			int dstH,
			int dstStride,
			int dstOffset,
			int flags)
	{
		if(dstW == 0 || dstH == 0)
			return;

		int absW = Math.abs(dstW);
		int absH = Math.abs(dstH);

		// 16.16 fixed-point source steps per destination pixel
		int xStep = (srcW << 16) / absW;
		int yStep = (srcH << 16) / absH;

		int dstSkip = 0;

		if(dstW > 0 && dstH > 0)
		{
			// dstSkip moves dstPos from the end of one written row to the start of the next; for
			// positive sizes it is the stride minus the row width.
			dstSkip = dstStride - absW;
		}
		else if(dstW > 0 && dstH < 0)
		{
			dstSkip = -dstStride - absW;
		}
		else if(dstW < 0 && dstH > 0)
		{
			dstSkip = dstStride + absW;
		}
		else if(dstW < 0 && dstH < 0)
		{
			dstSkip = -dstStride + absW;
		}

		int srcOffset = 0;
		int srcY = 0;
		// flags acts as a starting row offset within dst; the only caller here passes 0.
		int dstPos = dstOffset + flags * dstStride;

		for(int y = 0; y < absH; y++)
		{
			int srcX = 0;

			for(int x = 0; x < absW; x++)
			{
				dst[dstPos++] = src[(srcX >> 16) + srcOffset];
				srcX += xStep;
			}

			dstPos += dstSkip;

			srcY += yStep;
			// Whole rows gained in srcY advance the source offset and the fraction is kept, so
			// source rows are repeated or skipped evenly.
			srcOffset += (srcY >> 16) * srcW;
			srcY &= 0xffff;
		}
	}

}
