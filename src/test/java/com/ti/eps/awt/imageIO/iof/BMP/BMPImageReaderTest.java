/*
 * Checks the project's BMP reader and BMPDataFile against files written by the JDK's BMP writer.
 * Images in several pixel formats must decode to the same RGB values as their source, the header
 * fields must parse, and top-down or non-BMP input must be rejected with fixed messages. Open file
 * handles are checked with ImageReaderWriterTest.isOpen.
 */
package com.ti.eps.awt.imageIO.iof.BMP;

import static com.ti.eps.awt.imageIO.ImageReaderWriterTest.isOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ti.eps.awt.imageIO.ImageReaderWriter;

public class BMPImageReaderTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/** An image of the given type with a different colour at most pixels. */
	static BufferedImage pattern(int type)
	{
		BufferedImage image = new BufferedImage(7, 5, type);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 7; x++)
				image.setRGB(x, y, (x * 36) << 16 | (y * 60) << 8 | (x + y) * 20);
		return image;
	}

	/** Writes the image with the JDK's own BMP writer. */
	File jdkBmp(BufferedImage image) throws IOException
	{
		File file = m_folder.newFile();
		assertTrue(ImageIO.write(image, "bmp", file));
		return file;
	}

	static BufferedImage readWithProjectReader(File file) throws IOException
	{
		ImageReaderWriter.installImageIO();
		// The provider is fetched by class so that the project's reader is used, not the JDK
		// reader that also handles BMP.
		ImageReader reader = IIORegistry.getDefaultInstance()
				.getServiceProviderByClass(BMPImageReaderSpi.class)
				.createReaderInstance(null);
		reader.setInput(ImageIO.createImageInputStream(file));
		return reader.read(0);
	}

	static void assertSameRGB(BufferedImage expected, BufferedImage actual)
	{
		// Pixels are compared through getRGB, so images with different colour models match when
		// their sRGB values agree.
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int y = 0; y < expected.getHeight(); y++)
			for (int x = 0; x < expected.getWidth(); x++)
				assertEquals("pixel " + x + "," + y, expected.getRGB(x, y),
						actual.getRGB(x, y));
	}

	@Test
	public void decodesPaletteSixteenAndTwentyFourBitFiles() throws IOException
	{
		// Each type makes the JDK writer choose a different pixel layout, which exercises both the
		// palette branch and the direct branch of read.
		int[] types = { BufferedImage.TYPE_BYTE_BINARY,
				BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_USHORT_555_RGB,
				BufferedImage.TYPE_USHORT_565_RGB, BufferedImage.TYPE_3BYTE_BGR };
		for (int type : types)
		{
			BufferedImage image = pattern(type);
			assertSameRGB(image, readWithProjectReader(jdkBmp(image)));
		}
	}

	@Test
	public void dataFileReadsHeaderOfFile() throws IOException
	{
		File file = jdkBmp(pattern(BufferedImage.TYPE_3BYTE_BGR));
		BMPDataFile bmp = new BMPDataFile(file);
		// Building from a File must release the file once the header and pixels are parsed.
		assertFalse(isOpen(file));
		assertEquals(7, bmp.getWidth());
		assertEquals(5, bmp.getHeight());
		assertEquals(24, bmp.getBitsPerPixel());
	}

	@Test
	public void rejectsTopDownAndNonBmpInput() throws IOException
	{
		File file = jdkBmp(pattern(BufferedImage.TYPE_3BYTE_BGR));
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Offset 22 is the little-endian height field; a negative value marks rows stored
		// top-down, and -5 keeps the magnitude 5.
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(22, -5);
		Files.write(file.toPath(), bytes);
		try
		{
			readWithProjectReader(file);
			fail("top-down BMP decoded");
		} catch (IllegalArgumentException e)
		{
			assertEquals("Unsupported topdown BMPs", e.getMessage());
		}

		File text = m_folder.newFile();
		Files.write(text.toPath(), "not a picture".getBytes());
		try
		{
			// The constructor itself rejects the text, and the check after it requires the file to
			// be closed even on that failure.
			new BMPDataFile(text);
			fail("text decoded");
		} catch (IllegalArgumentException e)
		{
			assertEquals("Not a BMP file", e.getMessage());
		}
		assertFalse(isOpen(text));
	}
}
