/*
 * Writes one image to the Image I/O output by handing its rendered image to BMPDataFile, which
 * encodes it. Metadata is neither produced nor read, and the stream metadata and write param
 * passed to write are ignored.
 */
package com.ti.eps.awt.imageIO.iof.BMP;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;

public class BMPImageWriter extends ImageWriter
{

	public BMPImageWriter(ImageWriterSpi originatingProvider)
	{
		super(originatingProvider);
	}

	@Override
	public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param)
	{
		return null;
	}

	@Override
	public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType,
			ImageWriteParam param)
	{
		return null;
	}

	@Override
	public IIOMetadata convertStreamMetadata(IIOMetadata inData,
			ImageWriteParam param)
	{
		return null;
	}

	@Override
	public IIOMetadata convertImageMetadata(IIOMetadata inData,
			ImageTypeSpecifier imageType, ImageWriteParam param)
	{
		return null;
	}

	/** Stores the image as a 32 bit BMP through BMPDataFile. */
	@Override
	public void write(IIOMetadata streamMetadata, IIOImage image,
			ImageWriteParam param) throws IOException
	{
		// The output must be an ImageOutputStream set through setOutput, or this cast fails.
		final ImageOutputStream ios = (ImageOutputStream) output;
		// The adapter forwards bytes to ios without closing it, so the stream stays open for the
		// caller. The array overload passes whole blocks instead of the byte-by-byte default.
		new BMPDataFile(image.getRenderedImage()).store(new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				ios.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException
			{
				ios.write(b, off, len);
			}
		});
	}

}
