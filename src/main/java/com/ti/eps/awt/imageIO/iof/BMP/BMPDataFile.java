package com.ti.eps.awt.imageIO.iof.BMP;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public class BMPDataFile
{
	BMPFileHeader m_header = null;
	BMPColorUtility m_colors = null;
	BMPFileData m_data = null;

	public BMPDataFile()
	{
		super();
	}

	/**
	 * @param file
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public BMPDataFile(File file) throws IllegalArgumentException, IOException
	{
		super();
		load(file);
	}

	/**
	 * @param in
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public BMPDataFile(ImageInputStream in) throws IOException
	{
		super();
		load(in);
	}

	/**
	 * @param in
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public BMPDataFile(ImageInputStream in, boolean headerOnly)
			throws IOException
	{
		super();
		load(in, headerOnly);
	}

	public BMPDataFile(RenderedImage im)
	{
		super();
		load(im);
	}

	/**
	 * Returns the height field contained in the file header. Calculated values
	 * are never returned.
	 */
	public int getHeight()
	{
		return m_header.m_height;
	}

	/**
	 * Returns the width field contained in the file header. Calculated values
	 * are never returned.
	 */
	public int getWidth()
	{
		return m_header.m_width;
	}

	public boolean usesPalette()
	{
		return m_header.usesPalette();
	}

	/**
	 * Returns the palette size contained in the header.
	 */
	public int getFilePaletteSize()
	{
		return m_header.getPaletteSize();
	}

	/**
	 * Returns the palette size to use in the decoded BMP.
	 */
	/* The BMP decoder only supports palettes with sizes 2^1,2^2,2^4, and 2^8. */
	public int getPaletteSize()
	{
		if (usesPalette())
		{
			return getPaletteSizeP2();
		}
		else
		{
			return getFilePaletteSize();
		}
	}

	protected int getPaletteSizeP2()
	{
		int palSize;

		/*
		 * If the bitsPerPixel is <=8, a palette size of 2^bitsPerPixel is used
		 */
		if (getBitsPerPixel() <= 8)
			palSize = 1 << getBitsPerPixel();
		else
			palSize = getFilePaletteSize();
		return palSize;
	}

	/**
	 * This routine returns the BMP decoder's abstracted value for the bits Per
	 * Pixel.
	 * 
	 * When a palette is used, the decoder abstracts the underlying BMP pixel
	 * size as 1, 2, 4, 8 or 16 bits (rounding the pixel size UP to the next of
	 * these sizes). For example, a 3 bit pixel color will map to a 4 bit pixel
	 * color range.
	 * 
	 * @return Abstracted bits per pixel
	 */
	public int getBitsPerPixel()
	{
		if (usesPalette())
			return getBitsPerPixelP2();
		else
			return getFileBitsPerPixel();
	}

	protected int getBitsPerPixelP2()
	{
		/*
		 * The list of acceptable bit sizes is 1,2,4,8,16 bits. This is to handle
		 * the various cases of nonstandard bitcounts. (i.e. 5-bit rgb)
		 */
		int bpp = getFileBitsPerPixel();

		if (bpp > 8)
			bpp = 16;
		else if (bpp > 4)
			bpp = 8;
		else if (bpp > 2)
			bpp = 4;
		else if (bpp > 1)
			bpp = 2;
		return bpp;
	}

	/**
	 * This routine returns the bit per pixel field contained within the file
	 * header.
	 */
	/*
	 * Note that this value may be non-standard (ie. Not 4,8,or 16) and may not
	 * map directly to the palette values obtained from getRed, getGreen,
	 * getBlue, and getData.
	 */
	public int getFileBitsPerPixel()
	{
		return m_header.m_bitsPerPixel;
	}

	/**
	 * Get Red palette. Palettes are organized in non-usable indexed / palette
	 * support, so the red palette contains all of the red values for a range of
	 * data values.
	 * 
	 * @returns byte[] containing the red palette in normalized order (Data value
	 *          0 corresponds to index 0 in array etc.)
	 */
	public byte[] getRedPalette()
	{
		return m_colors.m_red;
	}

	/**
	 * Get Green palette. Palettes are organized in non-usable indexed / palette
	 * support, so the green palette contains all of the green values for a range
	 * of data values.
	 * 
	 * @returns byte[] containing the green palette in normalized order (Data
	 *          value 0 corresponds to index 0 in array etc.)
	 */
	public byte[] getGreenPalette()
	{
		return m_colors.m_green;
	}

	/**
	 * Get Blue palette. Palettes are organized in non-usable indexed / palette
	 * support, so the blue palette contains all of the blue values for a range
	 * of data values.
	 * 
	 * @returns byte[] containing the blue palette in normalized order (Data
	 *          value 0 corresponds to index 0 in array etc.)
	 */
	public byte[] getBluePalette()
	{
		return m_colors.m_blue;
	}

	/**
	 * Get Alpha palette. Palettes are organized in non-usable indexed / palette
	 * support, so the alpha palette contains all of the alpha values for a range
	 * of data values.
	 * 
	 * @returns byte[] containing alpha palette in normalized order (Data value 0
	 *          corresponds to index 0 in array etc.). This currently always
	 *          returns null.
	 */
	public byte[] getAlphaPalette()
	{
		return null;
	}

	/**
	 * Get bitmap image data as a 2d array.
	 * 
	 * @returns int [][] containing bitmap image data in normalized order.
	 */
	public int[][] getData()
	{
		return m_data.m_imageData;
	}

	/**
	 * Open a Bmp file.
	 * 
	 * @throws IOException
	 */
	public int load(File file) throws IOException
	{
		if (!file.exists())
		{
			throw new FileNotFoundException(file.toString());
		}
		ImageInputStream in = new FileImageInputStream(file);
		try
		{
			return load(in);
		} finally
		{
			in.close();
		}
	}

	public int load(ImageInputStream in) throws IllegalArgumentException,
			IOException
	{
		return load(in, false);
	}

	/**
	 * Load a Bmp file from an Image Input Stream
	 * 
	 * @param in
	 *          The Image Input Stream to read a BMP from
	 * @param headerOnly
	 *          Currently ignored; the header, palette and image data are
	 *          always read.
	 * @throws IllegalArgumentException
	 * @throws IOException
	 */
	public int load(ImageInputStream in, boolean headerOnly)
			throws IllegalArgumentException, IOException
	{
		in.setByteOrder(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Throws exception if not a BMP file.
		// Also parses image size, bitsPerPixel
		m_header = new BMPFileHeader(in);

		// this initializes the palette..
		m_colors = new BMPColorUtility(in, m_header);

		m_data = new BMPFileData(in, m_header, m_colors);

		return 0;
	}

	/**
	 * Stores a Rendered Image to a Bitmap
	 * 
	 * @param im The rendered image
	 */
	public int load(RenderedImage im)
	{
		m_header = new BMPFileHeader(im);
		m_colors = new BMPColorUtility(im);
		m_data = new BMPFileData(im, m_header, m_colors);
		return 0;
	}

	/* Store a Bmp file. */
	public void store(OutputStream out) throws IOException
	{
		BMPOutputStream bos = new BMPOutputStream(out);
		m_header.store(bos);
		m_colors.store(bos);
		m_data.store(bos);
		bos.flush();
	}

	/**
	 * ByteArrayOutputStream that buffers the whole file and patches the total
	 * file size into the header (bytes 2-5) before writing it out.
	 * 
	 */
	protected class BMPOutputStream extends ByteArrayOutputStream
	{
		OutputStream m_os;

		public BMPOutputStream(OutputStream os)
		{
			super();
			m_os = os;
		}

		@Override
		public void flush() throws IOException
		{
			writeAll();
			m_os.flush();
			super.flush();
		}

		@Override
		public void close() throws IOException
		{
			writeAll();
			m_os.close();
			super.close();
		}

		protected void writeAll() throws IOException
		{
			final int mask = 0xFF;
			byte[] b = toByteArray();
			b[2] = (byte) (b.length & mask);
			b[3] = (byte) ((b.length >> 8) & mask);
			b[4] = (byte) ((b.length >> 16) & mask);
			b[5] = (byte) ((b.length >> 24) & mask);
			m_os.write(b);
		}

	}

	/**
	 * Bitmap file header. Contains the bitmap header and bitmap information
	 * header.
	 */
	protected class BMPFileHeader
	{
		static final short BMP_HEADER = 0x4D42;
		static final short VERSION_ID_2 = 0x000C; // Windows version 2.x
		static final short VERSION_ID_3 = 0x0028; // Windows version 3.x
		static final short VERSION_ID_4 = 0x006C; // Windows version 4.x

		short m_fileType = BMP_HEADER;
		int m_fileSize;
		short m_reserved1 = 0;
		short m_reserved2 = 0;
		int m_imageOffset; // Offset to image data, in bytes.

		int m_headerSize; // Size of remaining BMP bitmap info header

		/* Bitmap width in pixels, not bytes. */
		int m_width;
		/* Bitmap height in rows. */
		int m_height;

		/* Number of color planes. Must be 1. */
		int m_planes = 1;
		/* Number of bits per pixel. */
		int m_bitsPerPixel;

		static final int COMPRESSION_NONE = 0;
		static final int COMPRESSION_8RLE = 1;
		static final int COMPRESSION_4RLE = 2;
		static final int COMPRESSION_NONE_EXT = 3;
		int m_compressionMethod;

		/*
		 * Size of compressed bitmap in bytes. Only valid for compressed bitmaps.
		 * Some bitmaps contain no size, some contain filesize - header. This must
		 * be checked.
		 */
		int m_sizeOfBitmap;

		/* Horizontal resolution. */
		int m_horzResolution;
		/* Vertical resolution. */
		int m_vertResolution;

		/*
		 * Number of palette color entries. Zero means 2^(bits per pixel) colors
		 * are utilized.
		 */
		int m_numColorsInPalette;

		/*
		 * Number of important colors to display bitmap correctly. Zero means all
		 * colors are important.
		 */
		int m_numImportantColors;

		/* BMP Version 4.x Fields */
		int m_redMask;
		int m_greenMask;
		int m_blueMask;
		int m_alphaMask;
		int m_csType;
		int m_redX;
		int m_redY;
		int m_redZ;
		int m_greenX;
		int m_greenY;
		int m_greenZ;
		int m_blueX;
		int m_blueY;
		int m_blueZ;
		int m_gammaRed;
		int m_gammaGreen;
		int m_gammaBlue;

		/* Calculated fields */
		int m_actualSizeOfBitmap;
		int m_scanLineSize;
		int m_paletteSize;
		int m_noOfPixels;
		int m_bmpVersion;

		public BMPFileHeader(ImageInputStream in) throws IOException
		{
			super();
			readHeader(in);
		}

		public BMPFileHeader(RenderedImage im)
		{
			super();

			/* Bitmap header */
			m_fileType = BMP_HEADER;
			m_fileSize = -1;
			m_reserved1 = 0;
			m_reserved2 = 0;
			m_imageOffset = 54; // Offset to image data, in bytes.

			/* Bitmap Info Header */
			m_headerSize = VERSION_ID_3; // Size of remaining BMP bitmap info header
			m_bmpVersion = 3;

			/* Bitmap width in pixels, not bytes. */
			m_width = im.getWidth();
			/* Bitmap height in rows. */
			m_height = im.getHeight();

			/* Number of color planes. Must be 1. */
			m_planes = 1;
			/* Number of bits per pixel. */
			m_bitsPerPixel = 32;

			m_compressionMethod = COMPRESSION_NONE;

			/*
			 * Size of compressed bitmap. Only valid for compressed bitmaps. Some
			 * bitmaps contain no size, some contain filesize - header. This must be
			 * checked.
			 */
			m_sizeOfBitmap = 0;

			/* Horizontal resolution. */
			m_horzResolution = 3780; // pixels per meter
			/* Vertical resolution. */
			m_vertResolution = 3780; // pixels per meter

			/*
			 * Number of palette color entries. Zero means 2^(bits per pixel) colors
			 * are utilized.
			 */
			m_numColorsInPalette = 0;

			/*
			 * Number of important colors to display bitmap correctly. Zero means
			 * all colors are important.
			 */
			m_numImportantColors = 0;
			calcComputedValues();
		}

		public void store(OutputStream out) throws IOException
		{
			write(out, m_fileType, 2);
			write(out, m_fileSize, 4);
			write(out, m_reserved1, 2);
			write(out, m_reserved2, 2);
			write(out, m_imageOffset, 4);
			write(out, m_headerSize, 4);
			write(out, m_width, 4);
			write(out, m_height, 4);
			write(out, m_planes, 2);
			write(out, m_bitsPerPixel, 2);
			write(out, m_compressionMethod, 4);
			write(out, m_sizeOfBitmap, 4);
			write(out, m_horzResolution, 4);
			write(out, m_vertResolution, 4);
			write(out, m_numColorsInPalette, 4);
			write(out, m_numImportantColors, 4);
		}

		public boolean usesPalette()
		{
			return m_paletteSize > 0;
		}

		public int getPaletteSize()
		{
			return m_paletteSize;
		}

		/** Read BMP header and verify it */
		void readHeader(ImageInputStream inStream) throws IOException
		{
			/* Bitmap header */
			m_fileType = inStream.readShort();
			if (m_fileType != BMP_HEADER)
			{ // Make sure that the magic number is correct.
				throw new IllegalArgumentException("Not a BMP file");
			}

			m_compressionMethod = COMPRESSION_NONE;
			m_fileSize = inStream.readInt();
			m_reserved1 = inStream.readShort();
			m_reserved2 = inStream.readShort();
			m_imageOffset = inStream.readInt();

			/* Bitmap Info Header */
			m_headerSize = inStream.readInt();

			if (m_headerSize == VERSION_ID_2)
			{
				readVersion2x(inStream);
			} else
				if (m_headerSize == VERSION_ID_3)
				{
					readVersion3x(inStream);
				} else
					if (m_headerSize == VERSION_ID_4)
					{
						readVersion4x(inStream);
					} else
					{
						throw new IllegalArgumentException("Unsupported BMP version "
								+ m_headerSize);
					}
			if (!isUpsideDown())
			{
				throw new IllegalArgumentException("Unsupported topdown BMPs");
			}
			if (m_width < 0)
			{
				throw new IllegalArgumentException("Invalid BMP width " + m_width);
			}
			if (m_bitsPerPixel < 1 || m_bitsPerPixel > 32)
			{
				throw new IllegalArgumentException("Unsupported BMP bits per pixel "
						+ m_bitsPerPixel);
			}
			if (m_numColorsInPalette < 0
					|| m_numColorsInPalette > (1L << m_bitsPerPixel))
			{
				throw new IllegalArgumentException("Invalid BMP palette size "
						+ m_numColorsInPalette);
			}
			long scanLineSize = (((long) m_width * m_bitsPerPixel + 31) / 32) * 4;
			if (scanLineSize * m_height > Integer.MAX_VALUE
					|| (long) m_width * m_height > Integer.MAX_VALUE)
			{
				throw new IllegalArgumentException("Unsupported BMP size " + m_width
						+ "x" + m_height);
			}
			calcComputedValues();
		}

		void calcComputedValues()
		{
			m_noOfPixels = m_width * m_height; // compute the number of pixels
			// compute the width in bytes rounded up to a multiple of 4
			m_scanLineSize = ((m_width * m_bitsPerPixel + 31) / 32) * 4;
			/* Size of compressed bitmap. Only valid for compressed bitmaps. */
			if (m_sizeOfBitmap != 0)
				m_actualSizeOfBitmap = m_sizeOfBitmap;
			else
				m_actualSizeOfBitmap = (m_scanLineSize) * m_height;

			if (m_numColorsInPalette != 0)
				m_paletteSize = m_numColorsInPalette;
			else if (m_bitsPerPixel < 16)
				m_paletteSize = 1 << m_bitsPerPixel;
			else
				m_paletteSize = 0;
		}

		/** Read Windows version 2.x header information */
		void readVersion2x(ImageInputStream inStream) throws IOException
		{
			m_bmpVersion = 2;

			m_width = inStream.readShort();
			m_height = inStream.readShort();
			m_planes = inStream.readUnsignedShort();
			m_bitsPerPixel = inStream.readUnsignedShort();
		}

		public boolean isUpsideDown()
		{
			return m_height >= 0;
		}

		/** Read Windows version 3.x header information */
		void readVersion3x(ImageInputStream inStream) throws IOException
		{
			m_bmpVersion = 3;
			m_width = inStream.readInt();
			m_height = inStream.readInt();
			m_planes = inStream.readUnsignedShort();
			m_bitsPerPixel = inStream.readUnsignedShort();
			m_compressionMethod = inStream.readInt();
			m_sizeOfBitmap = inStream.readInt();
			m_horzResolution = inStream.readInt();
			m_vertResolution = inStream.readInt();
			m_numColorsInPalette = inStream.readInt();
			m_numImportantColors = inStream.readInt();

			/*
			 * BMP version 3 only supports RGB bitmask if compressionMode ==
			 * COMPRESSION_NONE_EXT
			 */
			if (m_compressionMethod == COMPRESSION_NONE_EXT)
			{
				m_redMask = inStream.readInt();
				m_greenMask = inStream.readInt();
				m_blueMask = inStream.readInt();
				/*
				 * Read nothing for alpha mask On Win95 only (not WinNT), this may
				 * contain alpha mask values.
				 */
			} else
				if (m_bitsPerPixel == 16)
				{
					/*
					 * Win rgb555 type (5-bit rgb).
					 */
					m_redMask = 0x7C00;
					m_greenMask = 0x03E0;
					m_blueMask = 0x001F;
					m_alphaMask = 0;
				}
		}

		/** Read Windows version 4.x header information */
		void readVersion4x(ImageInputStream inStream) throws IOException
		{
			m_bmpVersion = 4;
			m_width = inStream.readInt();
			m_height = inStream.readInt();
			m_planes = inStream.readUnsignedShort();
			m_bitsPerPixel = inStream.readUnsignedShort();
			m_compressionMethod = inStream.readInt();
			m_sizeOfBitmap = inStream.readInt();
			m_horzResolution = inStream.readInt();
			m_vertResolution = inStream.readInt();
			m_numColorsInPalette = inStream.readInt();
			m_numImportantColors = inStream.readInt();
			/* BMP version 4 supports RGBA, and CSType info */
			m_redMask = inStream.readInt();
			m_greenMask = inStream.readInt();
			m_blueMask = inStream.readInt();
			m_alphaMask = inStream.readInt();
			m_csType = inStream.readInt();
			m_redX = inStream.readInt();
			m_redY = inStream.readInt();
			m_redZ = inStream.readInt();
			m_greenX = inStream.readInt();
			m_greenY = inStream.readInt();
			m_greenZ = inStream.readInt();
			m_blueX = inStream.readInt();
			m_blueY = inStream.readInt();
			m_blueZ = inStream.readInt();
			m_gammaRed = inStream.readInt();
			m_gammaGreen = inStream.readInt();
			m_gammaBlue = inStream.readInt();

		}

		@Override
		public String toString()
		{
			return "BMP Header " +
					" m_headerSize=" + m_headerSize + " m_width=" + m_width
					+ " m_height=" + m_height + " m_planes=" + m_planes
					+ " m_bitsPerPixel=" + m_bitsPerPixel + " m_compressionMethod="
					+ m_compressionMethod + " m_sizeOfBitmap=" + m_sizeOfBitmap
					+ " m_actualSizeOfBitmap=" + m_actualSizeOfBitmap
					+ " m_scanLineSize=" + m_scanLineSize + " m_horzResolution="
					+ m_horzResolution + " m_vertResolution=" + m_vertResolution
					+ " m_numColorsInPalette=" + m_numColorsInPalette
					+ " m_numImportantColors=" + m_numImportantColors;
		}
	}

	protected class BMPFileData
	{

		int[][] m_imageData = null;
		RenderedImage m_renderedImage = null;
		BMPFileHeader m_bmpHeader = null;
		BMPColorUtility m_bmpColor = null;

		public BMPFileData(ImageInputStream in, BMPFileHeader bmpHeader,
				BMPColorUtility bmpColor) throws IOException
		{
			super();
			readData(in, bmpHeader, bmpColor);
		}

		public BMPFileData(RenderedImage im, BMPFileHeader bmpHeader,
				BMPColorUtility bmpColor)
		{
			super();
			m_renderedImage = im;
			m_bmpHeader = bmpHeader;
			m_bmpColor = bmpColor;
		}

		public void store(OutputStream out) throws IOException
		{
			if (m_imageData != null)
				storeFromData(out);
			else
				storeFromImage(out);
		}

		protected void storeFromData(OutputStream out) throws IOException
		{
			// Images are stored in reverse order
			for (int y = m_imageData.length - 1; y >= 0; y--)
			{
				for (int x = 0; x < m_imageData[y].length; x++)
				{
					write(out, m_imageData[y][x], 4);
				}
			}
		}

		protected void storeFromImage(OutputStream out) throws IOException
		{
			// Images are stored in reverse order
			int imWidth = m_renderedImage.getWidth();
			int imHeight = m_renderedImage.getHeight();
			Rectangle sourceRegion = new Rectangle(0, 0, imWidth, imHeight);
			int[] sourceBands = null;
			Raster imRas = m_renderedImage.getData(sourceRegion);
			int numBands = imRas.getNumBands();
			int[] interleavedData = new int[imWidth * numBands];
			if (sourceBands != null)
			{
				for (int i = 0; i < sourceBands.length; i++)
				{
					if (sourceBands[i] >= numBands)
					{
						throw new IllegalArgumentException("Unexpected band!");
					}
				}
			}
			ColorModel cm = m_renderedImage.getColorModel();
			for (int y = imHeight - 1; y >= 0; y--)
			{
				imRas.getPixels(0, y, imWidth, 1, interleavedData);
				for (int x = 0; x < imWidth; x++)
				{
					Object pixel = imRas.getDataElements(x, y, null);
					write(out, cm.getRGB(pixel), 4);
				}
			}
		}

		/** Parse the image data. RLE compressed data is not decoded. */
		void readData(ImageInputStream leis, BMPFileHeader bmpHeader,
				BMPColorUtility bmpColor) throws IOException
		{
			switch (bmpHeader.m_compressionMethod)
			{
			case BMPFileHeader.COMPRESSION_4RLE:
				break;
			case BMPFileHeader.COMPRESSION_8RLE:
				break;
			case BMPFileHeader.COMPRESSION_NONE:
				readNoCompression(leis, bmpHeader, bmpColor);
				break;
			case BMPFileHeader.COMPRESSION_NONE_EXT:
				readNoCompression(leis, bmpHeader, bmpColor);
				break;
			default:
				throw new IllegalArgumentException("Unsupported BMP compression "
						+ bmpHeader.m_compressionMethod);
			}
		}

		/** Parse uncompressed image data. */
		void readNoCompression(ImageInputStream leis, BMPFileHeader bmpHeader,
				BMPColorUtility bmpColor) throws IOException
		{
			// BMP files are stored upside down. Since our coordinate system puts
			// 0,0 in the upper left...
			m_imageData = new int[bmpHeader.m_height][];
			byte[] rawScanLine = new byte[bmpHeader.m_scanLineSize];
			for (int i = bmpHeader.m_height - 1; i >= 0; i--)
			{
				try
				{
					leis.readFully(rawScanLine, 0, bmpHeader.m_scanLineSize);
				} catch (IOException e)
				{
					Logger.getLogger(this.getClass().getName()).info(
							"Corrupt BMP file; BMP file is missing bytes...");
				}
				if (bmpHeader.m_bitsPerPixel > 8)
				{
					m_imageData[i] = (new int[bmpHeader.m_scanLineSize
							/ (bmpHeader.m_bitsPerPixel / 8)]);
				} else
				{
					m_imageData[i] = (new int[bmpHeader.m_width]);
				}
				if (bmpHeader.m_bitsPerPixel == 32)
				{
					packToInt(rawScanLine, 0, m_imageData[i], 0, bmpHeader.m_width, 4, 8);
				} else
				{
					if (bmpHeader.m_bitsPerPixel == 24)
					{
						packToInt(rawScanLine, 0, m_imageData[i], 0, bmpHeader.m_width, 3,
								8);
					} else
					{
						if (bmpHeader.m_bitsPerPixel == 16)
						{
							packToInt(rawScanLine, 0, m_imageData[i], 0, bmpHeader.m_width,
									2, 8);
						} else
						{
							packToInt(rawScanLine, 0, m_imageData[i], 0, bmpHeader.m_width, 1,
									bmpHeader.m_bitsPerPixel);
						}
					}
				}
			}
		}
	}

	protected class BMPColorUtility
	{
		private byte[] m_red;
		private byte[] m_green;
		private byte[] m_blue;

		public BMPColorUtility(RenderedImage im)
		{
			super();
		}

		public BMPColorUtility(ImageInputStream in, BMPFileHeader header)
				throws IOException
		{
			super();
			// Get the palette.
			int entrySize = (header.m_bmpVersion == 3 || header.m_bmpVersion == 4) ? 4
					: 3;
			long streamLength = in.length();
			if (streamLength >= 0
					&& (long) getFilePaletteSize() * entrySize > streamLength
							- in.getStreamPosition())
			{
				throw new EOFException("BMP palette exceeds the available data");
			}
			m_red = new byte[getPaletteSize()];
			m_green = new byte[getPaletteSize()];
			m_blue = new byte[getPaletteSize()];
			if (getFilePaletteSize() > 0)
			{
				for (int i = 0; i < getFilePaletteSize(); i++)
				{
					// BGR order
					m_blue[i] = in.readByte();
					m_green[i] = in.readByte();
					m_red[i] = in.readByte();
					if (header.m_bmpVersion == 3 || header.m_bmpVersion == 4)
					{
						in.readByte(); // Byte is reserved
					}
				}
			}
		}

		public void store(OutputStream out)
		{
		}
	}

	/**
	 * This writes a little endian integer to the stream
	 * 
	 * @param out
	 *          OutputStream
	 * @param data
	 *          int
	 * @param numBytes
	 *          int
	 */
	protected void write(OutputStream out, int data, int numBytes)
			throws IOException
	{
		final int mask = 0xFF;
		for (int i = 0; i < numBytes; i++)
		{
			out.write((data >> (i * 8)) & mask);
		}

	}

	private void packToInt(byte[] rawData, int rawOffset, int[] intData,
			int intOffset, int w, int numBytes, int bitsPerPixel)
	{
		int j = intOffset;
		int k = rawOffset;
		int mask;
		if (numBytes > 1)
			mask = 0xFF;
		else
			// Single byte pixels: mask to the pixel's bit count
			mask = (1 << bitsPerPixel) - 1;
		if (bitsPerPixel < 8)
		{
			int pixelShift = 0;
			// Do packed rendering. Ugh...
			for (int i = 0; i < w; i++)
			{
				int b0 = rawData[k] >> (8 - bitsPerPixel - pixelShift) & mask;
				pixelShift += bitsPerPixel;
				if (pixelShift >= 8)
				{
					pixelShift -= 8;
					k++;
				}
				intData[j] = 0xff << 24 | b0;
				j++;
			}
		} else
		{
			/*
			 * This is a little-endian file format, so you get the bytes out of the
			 * raw array in this order:
			 */
			for (int i = 0; i < w; i++)
			{
				int b0 = rawData[k++] & mask;
				int b1 = numBytes > 1 ? (rawData[k++] & mask) << 8 : 0;
				int b2 = numBytes > 2 ? (rawData[k++] & mask) << 16 : 0;
				int b3 = numBytes > 3 ? (rawData[k++] & mask) << 24 : 0;
				intData[j] = 0xff << 24 | b0 | b1 | b2;
				j++;
			}

		}
	}

}
