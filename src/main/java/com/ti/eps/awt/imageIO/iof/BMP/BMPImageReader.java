/*
 * Adapts BMPDataFile to the Image I/O reader API. The input stream is parsed lazily, on the first
 * request for size or pixels, and the result is cached until setInput replaces the input. read
 * copies BMPDataFile's per-pixel ints into one of two images: an indexed image built from the
 * file's palette, or an RGB image, with 16-bit values unpacked through the header masks. Only
 * image index 0 exists, and no metadata is offered.
 */
package com.ti.eps.awt.imageIO.iof.BMP;

import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class BMPImageReader extends ImageReader
{

	/** The input parsed by BMPDataFile, or null until the first request. */
	BMPDataFile m_dataFile = null;

	public BMPImageReader(ImageReaderSpi originatingProvider)
	{
		super(originatingProvider);
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly,
			boolean ignoreMetadata)
	{
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		// Dropping the cache makes the next request parse the new input instead of returning the
		// previous file's image.
		m_dataFile = null;
	}

	/**
	 * Parses the input once. A BMP stream holds a single image, index 0.
	 */
	protected BMPDataFile getDataFile(int imageIndex) throws IOException
	{
		if (imageIndex != 0)
		{
			throw new IndexOutOfBoundsException("imageIndex != 0!");
		}
		if (m_dataFile == null)
		{
			// The input must be an ImageInputStream, or this cast throws ClassCastException.
			m_dataFile = new BMPDataFile((ImageInputStream) input);
		}
		return m_dataFile;
	}

	@Override
	public int getNumImages(boolean allowSearch)
	{
		return 1;
	}

	@Override
	public int getWidth(int imageIndex) throws IOException
	{
		return getDataFile(imageIndex).getWidth();
	}

	@Override
	public int getHeight(int imageIndex) throws IOException
	{
		return getDataFile(imageIndex).getHeight();
	}

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex)
			throws IOException
	{
		// Decodes the full image just to learn its type, so this costs as much as read and may be
		// the call that first parses the stream.
		return Collections.singletonList(
				ImageTypeSpecifier.createFromRenderedImage(read(imageIndex, null)))
				.iterator();
	}

	@Override
	public IIOMetadata getStreamMetadata()
	{
		return null;
	}

	@Override
	public IIOMetadata getImageMetadata(int imageIndex)
	{
		return null;
	}

	@Override
	public BufferedImage read(int imageIndex, ImageReadParam param)
			throws IOException
	{
		BMPDataFile bmp = getDataFile(imageIndex);
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Indexed as data[y][x]: each value is written to the pixel at (x, y) of the returned
		// image, so row 0 is its top row.
		int[][] data = bmp.getData();
		BufferedImage image;
		if (bmp.usesPalette())
		{
			// Bit depth, entry count and the three component arrays all come from the parsed file.
			// The raster created from this model stores samples of that many bits.
			IndexColorModel palette = new IndexColorModel(bmp.getBitsPerPixel(),
					bmp.getPaletteSize(), bmp.getRedPalette(), bmp.getGreenPalette(),
					bmp.getBluePalette());
			WritableRaster raster = palette.createCompatibleWritableRaster(width,
					height);
			image = new BufferedImage(palette, raster, false, null);
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					// The raster keeps only the index bits of each value.
					raster.setSample(x, y, 0, data[y][x]);
				}
			}
		} else
		{
			// 16 bit pixels are packed by the header's masks (rgb555 unless the
			// file gives its own); other values are already RGB.
			DirectColorModel masks = null;
			// For example, with masks 0x7C00, 0x03E0 and 0x001F, the value 0x7C00 has all five red
			// bits set, and getRGB scales it to 0xFFFF0000.
			if (bmp.getBitsPerPixel() == 16)
			{
				masks = new DirectColorModel(16, bmp.m_header.m_redMask,
						bmp.m_header.m_greenMask, bmp.m_header.m_blueMask);
			}
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					// At depths other than 16, the data value goes straight to setRGB, and
					// TYPE_INT_RGB keeps only its low 24 bits.
					image.setRGB(x, y, masks == null ? data[y][x] : masks
							.getRGB(data[y][x]));
				}
			}
		}
		return image;
	}

}
