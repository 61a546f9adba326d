package com.ti.eps.awt.imageIO.iof.BMP;

import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;

public class BMPImageWriterSpi extends ImageWriterSpi
{

	/**
	 * Format names. ImageIO matches these case-sensitively, and
	 * ImageReaderWriter passes "image/bmp" on unchanged.
	 */
	static final String names[] =
	{
			"BMP", "image/bmp"
	};

	/**
	 * Name of the ImageWriter class returned by the instantiated
	 * ImageWriterSpi's createWriterInstance method.
	 */
	static final String writerClassName = "com.ti.eps.awt.imageIO.iof.BMP.BMPImageWriter";

	/**
	 * A String array containing the fully qualified names of the
	 * ImageReaderSpi classes associated with this writer.
	 */
	static final String[] readerSpiNames =
	{
		"com.ti.eps.awt.imageIO.iof.BMP.BMPImageReaderSpi"
	};

	public BMPImageWriterSpi()
	{
		super(BMPImageReaderSpi.vendorName, BMPImageReaderSpi.version, names,
				BMPImageReaderSpi.suffixes, BMPImageReaderSpi.MIMETypes,
				BMPImageWriterSpi.writerClassName,
				STANDARD_OUTPUT_TYPE,
				BMPImageWriterSpi.readerSpiNames,
				false, null, null, null, null,
				false, null, null, null, null);
	}

	@Override
	public String getDescription(Locale locale)
	{
		return "BMP Image Writer";
	}

	/**
	 * BMPDataFile stores every pixel through the colour model's getRGB, so any
	 * image can be encoded.
	 */
	@Override
	public boolean canEncodeImage(ImageTypeSpecifier type)
	{
		return true;
	}

	@Override
	public ImageWriter createWriterInstance(Object extension)
	{
		return new BMPImageWriter(this);
	}

}
