/*
 * Writes images through ImageReaderWriter under "image/bmp", which must reach the project's
 * writer. The test then checks the 32-bit header fields and reads the file back with both the JDK
 * reader and the project reader.
 */
package com.ti.eps.awt.imageIO.iof.BMP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ti.eps.awt.imageIO.ImageReaderWriter;

public class BMPImageWriterTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void writesThirtyTwoBitBmpThatReadsBack() throws IOException
	{
		// The indexed type checks that palette images are expanded to direct 32-bit pixels.
		int[] types = { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_INDEXED };
		for (int type : types)
		{
			BufferedImage image = BMPImageReaderTest.pattern(type);
			File file = m_folder.newFile();
			assertTrue(ImageReaderWriter.write(image, "image/bmp", file));

			ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file.toPath()))
					.order(ByteOrder.LITTLE_ENDIAN);
			// 0x4D42 is "BM" read little-endian. Offset 2 must equal the whole file's length, and
			// offset 28 holds the bits per pixel.
			assertEquals(0x4D42, bytes.getShort(0));
			assertEquals(bytes.capacity(), bytes.getInt(2));
			assertEquals(32, bytes.getShort(28));

			// "bmp" names only the JDK's own reader.
			ImageReader jdkReader = ImageIO.getImageReadersByFormatName("bmp").next();
			jdkReader.setInput(ImageIO.createImageInputStream(file));
			// Both readers must yield the source's RGB values, so the file is valid for the JDK
			// decoder as well as for the project's own.
			BMPImageReaderTest.assertSameRGB(image, jdkReader.read(0));
			BMPImageReaderTest.assertSameRGB(image,
					BMPImageReaderTest.readWithProjectReader(file));
		}
	}
}
