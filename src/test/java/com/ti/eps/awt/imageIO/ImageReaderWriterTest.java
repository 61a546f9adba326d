/*
 * Tests ImageReaderWriter's static helpers against real files in a temporary folder. It covers
 * installing the project's readers into ImageIO, probing whether files are readable, reading with
 * its failure cases, and writing under format names and MIME types. Small pictures are built in
 * memory and written with ImageIO, and checks look at leading header bytes or decoded pixels.
 * isOpen lists /proc/self/fd, so the handle checks need a Linux-style /proc; elsewhere the
 * directory listing throws.
 */
package com.ti.eps.awt.imageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageReaderWriterTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   static BufferedImage picture() {
      // A 4x3 image that is black except for 0xFF3366 at (1, 2), so a test can check both the size
      // and one colour.
      BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
      image.setRGB(1, 2, 0xFF3366);
      return image;
   }

   File file(String name, byte[] content) throws IOException {
      File file = folder.newFile(name);
      Files.write(file.toPath(), content);
      return file;
   }

   File picture(String format) throws IOException {
      File file = folder.newFile("picture." + format);
      // ImageIO.write returns false when no writer takes the format, so the assertion stops the
      // test at that point.
      assertTrue(ImageIO.write(picture(), format, file));
      return file;
   }

   static byte[] head(File file, int length) throws IOException {
      // Arrays.copyOf pads with zeros when the file is shorter than length, so a short file fails
      // the byte comparison instead of throwing.
      return Arrays.copyOf(Files.readAllBytes(file.toPath()), length);
   }

   /** Whether this process still holds a handle on the file, as Linux lists in /proc/self/fd. */
   public static boolean isOpen(File file) throws IOException {
      // The fd links point to resolved absolute paths, so the file is canonicalised first; a temp
      // folder reached through a symlink would otherwise never match.
      Path target = file.getCanonicalFile().toPath();
      try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
         for (Path fd : fds) {
            try {
               if (Files.readSymbolicLink(fd).equals(target)) {
                  return true;
               }
            }
            catch (IOException e) {
               // closed since it was listed
            }
         }
      }
      return false;
   }

   @Test
   public void installedReadersCheckInputs() throws IOException {
      ImageReaderWriter.installImageIO();
      // The MIME list must contain exactly "image/BMP", in this capitalisation.
      assertTrue(Arrays.asList(ImageReaderWriter.getReaderMIMETypes()).contains("image/BMP"));
      File png = picture("png");
      assertTrue(ImageReaderWriter.isAbleToRead(png));
      // The probe must close the file it opened to look at the content.
      assertFalse(isOpen(png));
      assertTrue(ImageReaderWriter.isAbleToRead(picture("bmp")));
      assertFalse(ImageReaderWriter.isAbleToRead(file("notes.txt", "plain text".getBytes())));
   }

   @Test
   public void readReturnsImageOrReportsFailure() throws IOException {
      assertEquals(4, ImageReaderWriter.read(picture("png")).getWidth(null));
      try {
         ImageReaderWriter.read(file("notes.txt", "plain text".getBytes()));
         fail("text read as an image");
      }
      catch (IOException e) {
         // The File overload reports undecodable content with this exact message, while the stream
         // overload below returns null for the same bytes.
         assertEquals("Image Failed to Load", e.getMessage());
      }
      try {
         // An empty path must throw IllegalArgumentException, not an IOException.
         ImageReaderWriter.read("");
         fail("empty path accepted");
      }
      catch (IllegalArgumentException e) {
      }
      assertNull(ImageReaderWriter.read(new ByteArrayInputStream("plain text".getBytes())));
   }

   @Test
   public void writeMapsFormatNames() throws IOException {
      File jpg = folder.newFile("out.jpg");
      assertTrue(ImageReaderWriter.write(picture(), "jpg", jpg));
      // 0xFF 0xD8 starts every JPEG stream, so the short name "jpg" must reach a JPEG writer.
      assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(jpg, 2));
      File png = folder.newFile("out.png");
      // The MIME type "image/x-png" must map to the PNG writer, as the 0x89 "PNG" signature
      // proves.
      assertTrue(ImageReaderWriter.write(picture(), "image/x-png", png));
      assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head(png, 4));
   }

   @Test
   public void writeDrawsImageThatIsNotRendered() throws IOException {
      // Row-major with a scan width of 2, so index 2 (0xFFFF3366) is the pixel at x 0, y 1.
      int[] pixels = { 0xFF000000, 0xFF00FF00, 0xFFFF3366, 0xFF0000FF };
      // A Toolkit image is not a RenderedImage, so write has to draw it into a buffer before
      // encoding.
      Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(2, 2, pixels, 0, 2));
      File png = folder.newFile("drawn.png");
      assertTrue(ImageReaderWriter.write(image, "png", png));
      assertEquals(0xFFFF3366, ImageIO.read(png).getRGB(0, 1));
   }

   @Test
   public void writeOfUnknownFormatLeavesEmptyFile() throws IOException {
      File out = folder.newFile("out.xyz");
      // newFile has already created the file empty, and a failed write must leave it at length 0.
      assertFalse(ImageReaderWriter.write(picture(), "image/no-such-format", out));
      assertTrue(out.exists());
      assertEquals(0, out.length());
   }
}
