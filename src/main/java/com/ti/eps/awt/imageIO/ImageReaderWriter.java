/*
 * Static helpers around javax.imageio for loading and saving AWT images. installImageIO registers
 * the reader and writer providers that this class's own class loader can see, and the format and
 * MIME getters then report what is available. The read overloads load an Image from a stream, a
 * file or a path; the file and path forms throw IOException when nothing decodes, while the stream
 * form returns null. write turns any Image into a RenderedImage and encodes it under a normalised
 * format name, to a stream or to a file.
 */
package com.ti.eps.awt.imageIO;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.IIOServiceProvider;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JComponent;

public final class ImageReaderWriter {

   /**
    * Only static members exist, so instances are never created.
    */
   private ImageReaderWriter() { }

   public static void installImageIO() {
      // scanForPlugins searches the thread context class loader. The two loops below also look up
      // providers through this class's loader, so plugins visible only to that loader get
      // registered too.
      ImageIO.scanForPlugins();
      //Register all available ImageReaderSpis in the plugin jars
      IIORegistry.getDefaultInstance();
      Iterator readers = IIORegistry.lookupProviders(ImageReaderSpi.class, ImageReaderWriter.class.getClassLoader() );
      while( readers.hasNext() ) {
         IIOServiceProvider provider = (IIOServiceProvider)readers.next();
         IIORegistry.getDefaultInstance().registerServiceProvider(provider);
      }
      //Register all available ImageWriterSpis in the plugin jars
      IIORegistry.getDefaultInstance();
      Iterator writers = IIORegistry.lookupProviders(ImageWriterSpi.class, ImageReaderWriter.class.getClassLoader() );
      while( writers.hasNext() ) {
         IIOServiceProvider provider = (IIOServiceProvider)writers.next();
         IIORegistry.getDefaultInstance().registerServiceProvider(provider);
      }
   }


   public static String[] getReaderFormatNames() {
      return ImageIO.getReaderFormatNames();
   }


   public static String[] getReaderMIMETypes() {
      return ImageIO.getReaderMIMETypes();
   }


   public static String[] getWriterFormatNames() {
      return ImageIO.getWriterFormatNames();
   }


   public static String[] getWriterMIMETypes() {
      return ImageIO.getWriterMIMETypes();
   }


   /**
    * True when at least one registered reader recognises the stream's content. The wrapping stream
    * is closed in finally even if the lookup throws.
    */
   public static boolean isAbleToRead(Object input) throws IOException {
      ImageInputStream iis = ImageIO.createImageInputStream(input);
      try {
         Iterator iReaders = ImageIO.getImageReaders(iis);
         return (iReaders.hasNext());
      }
      finally {
         if (iis != null) {
            iis.close();
         }
      }
   }


   public static Image read(InputStream input) throws IOException {
      if (input == null) {
         throw new IllegalArgumentException("input == null!");
      }
      Image image = null;
      try {
         // Any decoding exception is caught, so callers get null both for unsupported formats and
         // for unreadable data.
         image = ImageIO.read(input);
      }
      catch (Exception ex) {

      }
      return image;
   }


   public static Image read(File input) throws IOException {
      if (input == null) {
         throw new IllegalArgumentException("input == null!");
      }
      Image image = null;
      try {
         image = ImageIO.read(input);
      }
      catch (Exception ex) {

      }

      JComponent jc = new JComponent() {
      };
      // A null image becomes width -1, so an unsupported or failed file ends in IOException rather
      // than a null return.
      int w = image == null ? -1 : image.getWidth(jc);
      if (w < 0)
         throw new IOException("Image Failed to Load");
      return image;
   }


   public static Image read(String input) throws IOException {
      // Null and empty paths are both rejected before a File is built.
      if (input == null || input.equals("")) {
         throw new IllegalArgumentException("path == null!");
      }
      return read(new File(input));
   }


   /**
    * Expand the colour space of a BufferedImage to TYPE_INT_ARGB.
    */
   protected static BufferedImage expandColorSpace(BufferedImage image) {
      try {
         BufferedImage raw_image = image;
         image = new BufferedImage(raw_image.getWidth(), raw_image.getHeight(), BufferedImage.TYPE_INT_ARGB);
         // With no rendering hints, the op converts from the source colour model into the ARGB
         // destination. On any failure the trace is printed and null is returned, not the original
         // image.
         ColorConvertOp xformOp = new ColorConvertOp(null);
         xformOp.filter(raw_image, image);
         return image;
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      return null;
   }


   public static boolean write(Image image, String formatName, OutputStream output) throws IOException {

      Image im = image;
      // MIME types and lowercase spellings map to JPEG, PNG or GIF, and any other name passes
      // through unchanged. For example, "image/bmp" stays as it is, and ImageIO.write returns
      // false if no writer matches it.
      if (formatName.equals("image/gif")) {
         formatName = "GIF";
      }
      if (formatName.equals("image/jpeg")) {
         formatName = "JPEG";
      }
      if (formatName.equals("image/jpg")) {
         formatName = "JPEG";
      }
      if (formatName.equals("jpeg")) {
         formatName = "JPEG";
      }
      if (formatName.equals("jpg")) {
         formatName = "JPEG";
      }
      if (formatName.equals("image/png")) {
         formatName = "PNG";
      }
      if (formatName.equals("image/x-png")) {
         formatName = "PNG";
      }
      if (formatName.equals("png")) {
         formatName = "PNG";
      }
      if (formatName.equals("x-png")) {
         formatName = "PNG";
      }
      if (im == null) {
         throw new IllegalArgumentException("RenderedImage == null!");
      }

      // Images that are not RenderedImage are drawn into an ARGB buffer of their reported size. A
      // size that is not yet known reads as -1, and the BufferedImage constructor then throws.
      if(!(im instanceof RenderedImage)) {
         Component observer = new Component() {};
         BufferedImage bi = new BufferedImage(im.getWidth(observer), im.getHeight(observer), BufferedImage.TYPE_INT_ARGB);
         bi.getGraphics().drawImage(im, 0, 0, observer);
         im = bi;
      }

      boolean retVal = false;
      // write without the disk cache, then restore the previous setting
      boolean useCache = ImageIO.getUseCache();
      try {
         ImageIO.setUseCache(false);
         retVal = ImageIO.write((RenderedImage) im, formatName, output);
      }
      catch (IOException e) {
         throw e;
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         ImageIO.setUseCache(useCache);
      }
      return retVal;
   }


   public static boolean write(Image im, String formatName, File output) throws IOException {
      // The file is created or truncated before encoding, so a failed or false write can leave it
      // empty or partial.
      OutputStream os = new FileOutputStream(output);
      boolean b;
      try {
         b = write(im, formatName, os);
         os.flush();
      }
      finally {
         os.close();
      }
      return b;
   }

   /**
    * Reads one image and writes it under several MIME names. Names that write does not map are
    * passed on unchanged, and each result shows whether a writer accepted that name.
    */
   public static void main(String[] args) {
      try {
         installImageIO();
         Image i = read("c:/temp/i/airplane.jpg");
         boolean b = write(i, "image/jpeg", new File("c:/temp/i/airplane1.jpg"));
         b = write(i, "image/bmp", new File("c:/temp/i/airplane1.bmp"));
         b = write(i, "image/gif", new File("c:/temp/i/airplane1.gif"));
         b = write(i, "image/png", new File("c:/temp/i/airplane1.png"));
         b = write(i, "image/8XI", new File("c:/temp/i/airplane1.8xi"));
         b = write(i, "image/92I", new File("c:/temp/i/airplane1.92i"));
         b = write(i, "image/9XI", new File("c:/temp/i/airplane1.9xi"));
         b = write(i, "image/V2I", new File("c:/temp/i/airplane1.V2I"));
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

}
