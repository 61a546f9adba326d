/*
 * Registers a BMP reader with the image I/O service registry. The constructor passes the static
 * format names, suffixes, MIME types, reader class name and metadata format names to the
 * superclass. createReaderInstance builds a BMPImageReader bound to this provider. canDecodeInput
 * checks the first two bytes of an ImageInputStream to decide whether the input is a BMP.
 */
package com.ti.eps.awt.imageIO.iof.BMP;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class BMPImageReaderSpi extends ImageReaderSpi
{

	static final String vendorName = "Example Vendor";

	static final String version = "1.0_build1";

	/** Format names */
	static final String names[] =
	{
			"BMP", "image/BMP"
	};

	/** File suffixes */
	static final String[] suffixes =
	{
		"BMP"
	};

	/** MIME types */
	static final String[] MIMETypes =
	{
		"image/BMP"
	};

	/**
	 * Name of the reader ImageReader class returned by the instantiated
	 * ImageReaderSPI's createReaderInstance method.
	 * <p>
	 * The implementation should have a default constructor.
	 * 
	 * <p>
	 */
	static final String readerClassName = "com.ti.eps.awt.imageIO.iof.BMP.BMPImageReader";

	/**
	 * A String array containing the fully qualified names of the
	 * ImageWriterSpi classes associated with this reader.
	 * <p>
	 */
	static final String[] writerSpiNames =
	{
		"com.ti.eps.awt.imageIO.iof.BMP.BMPImageWriterSpi"
	};

	static final boolean supportsStandardStreamMetadataFormat = false;

	static final String nativeStreamMetadataFormatName = null;

	static final String nativeStreamMetadataFormatClassName = null;

	static final String[] extraStreamMetadataFormatNames = null;

	static final String[] extraStreamMetadataFormatClassNames = null;

	static final boolean supportsStandardImageMetadataFormat = false;

	/**
	 * Only a native image metadata format is declared; stream metadata declares no formats at all.
	 */
	static final String nativeImageMetadataFormatName = "com.ti.eps.awt.imageIO.iof.BMP.BMPMetadata_1.0";

	static final String nativeImageMetadataFormatClassName = "com.ti.eps.awt.imageIO.iof.BMP.BMPMetadata";

	static final String[] extraImageMetadataFormatNames = null;

	static final String[] extraImageMetadataFormatClassNames = null;

	public BMPImageReaderSpi()
	{
		// The arguments follow the ImageReaderSpi constructor's parameter order, so reordering
		// them would silently misassign fields; STANDARD_INPUT_TYPE limits accepted inputs to
		// ImageInputStream.
		super(BMPImageReaderSpi.vendorName, BMPImageReaderSpi.version, names,
				suffixes, MIMETypes, BMPImageReaderSpi.readerClassName,
				STANDARD_INPUT_TYPE,
				BMPImageReaderSpi.writerSpiNames,
				BMPImageReaderSpi.supportsStandardStreamMetadataFormat,
				BMPImageReaderSpi.nativeStreamMetadataFormatName,
				BMPImageReaderSpi.nativeStreamMetadataFormatClassName,
				BMPImageReaderSpi.extraStreamMetadataFormatNames,
				BMPImageReaderSpi.extraStreamMetadataFormatClassNames,
				BMPImageReaderSpi.supportsStandardImageMetadataFormat,
				BMPImageReaderSpi.nativeImageMetadataFormatName,
				BMPImageReaderSpi.nativeImageMetadataFormatClassName,
				BMPImageReaderSpi.extraImageMetadataFormatNames,
				BMPImageReaderSpi.extraImageMetadataFormatClassNames);
	}

	@Override
	public String getDescription(Locale locale)
	{
		return "BMP Image Reader";
	}

	@Override
	public ImageReader createReaderInstance(Object extension)
	{
		// The extension argument is ignored, and each call returns a new reader.
		return new BMPImageReader(this);
	}

	/**
	 * Returns true if the ImageInputStream being passed is compatible with this
	 * ImageReader open method.
	 */
	@Override
	public boolean canDecodeInput(Object input)
	{
		try
		{
			if (!(input instanceof ImageInputStream))
				return false;

			int magicNumber;
			ImageInputStream iis = (ImageInputStream) input;
			// mark and reset put the stream back where the caller left it, so probing consumes no
			// bytes before the real read.
			iis.mark();
			magicNumber = iis.read();
			int nextByte = iis.read();
			iis.reset();
			// 'B' then 'M' is the byte sequence that reads as 0x4D42 little-endian, the value
			// BMPFileHeader checks; read returns -1 at end of stream, so inputs shorter than two
			// bytes fail here.
			if (magicNumber != 'B')
				return false;
			if (nextByte == 'M')
				return true;
			return false;
		} catch (IOException e)
		{
			// A read failure while probing is reported as not decodable instead of being thrown.
			return false;
		}
	}

}
