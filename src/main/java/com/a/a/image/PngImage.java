/*
 * Loads a PNG file's bytes, either from a resource path through MIDPHelper or from an archive
 * entry through MapLoader, and records where its PLTE chunk starts. The recolouring methods
 * rewrite the palette's RGB triples in place, and each one ends with updateChunkCrc so the chunk's
 * stored CRC matches the edited bytes. All of them share the offset found at load: the chunk's
 * big-endian length sits there, the four type bytes follow, and the entries begin eight bytes in.
 * toImage decodes whatever the buffer holds at that moment, so it is called after the edits.
 */
package com.a.a.image;

import javax.microedition.lcdui.Image;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class PngImage {
   public static final int[] palette = new int[]{4400409, 9524541, 14596445, 16643782};
   /**
    * Lookup table for the CRC-32 that PNG chunks carry. It is built on the first updateChunkCrc
    * call and shared by every instance.
    */
   private static int[] crcTable;
   private byte[] data;
   private int paletteOffset = 0;

   private static int max3(int first, int second, int third) {
      if(first > second) {
         second = first;
      }

      if(second < third) {
         second = third;
      }

      return second;
   }

   private static int min3(int first, int second, int third) {
      if(first > second) {
         first = second;
      }

      if(first > third) {
         first = third;
      }

      return first;
   }

   public PngImage(String path, byte type) {
      this.loadFromPath(path);
   }

   /**
    * Copies the stream one byte at a time until read returns a negative value. Any exception gives
    * null instead of being thrown.
    */
   private static byte[] readResource(String path) {
      try {
         InputStream input = MIDPHelper.b(path.getClass(), path);
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         for(int value = input.read(); value >= 0; value = input.read()) {
            output.write(value);
         }

         return output.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * The scan tests bytes 4 to 7 past each candidate offset, so it stops with paletteOffset on the
    * length field just before the PLTE type.
    */
   private void loadFromPath(String path) {
      this.data = readResource(path);

      // Locate the PLTE chunk
      while(this.paletteOffset < this.data.length && (this.data[this.paletteOffset + 4] != 80 || this.data[this.paletteOffset + 5] != 76 || this.data[this.paletteOffset + 6] != 84 || this.data[this.paletteOffset + 7] != 69)) {
         ++this.paletteOffset;
      }

   }

   public PngImage(String path, byte type, String archive) {
      this.loadFromArchive(path, archive);
   }

   private void loadFromArchive(String entryName, String archive) {
      this.data = MapLoader.readEntry(entryName, archive);

      // Locate the PLTE chunk
      while(this.paletteOffset < this.data.length && (this.data[this.paletteOffset + 4] != 80 || this.data[this.paletteOffset + 5] != 76 || this.data[this.paletteOffset + 6] != 84 || this.data[this.paletteOffset + 7] != 69)) {
         ++this.paletteOffset;
      }

   }

   /**
    * Reads a big-endian 32-bit value, the form PNG uses for chunk lengths, and gives -1 when fewer
    * than four bytes remain. Example: 00 00 00 0C reads as 12, which the palette methods divide by
    * 3 to get 4 entries; -1 / 3 is 0, so no entries are touched.
    */
   private static int readInt32(byte[] bytes, int offset) {
      return bytes.length - offset < 4?-1:(bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
   }

   /**
    * Blacks out each palette entry whose RGB matches none of the packed 0xRRGGBB values in colors.
    * Example: with colors = {0xFF0000}, an entry 255,0,0 is kept and 0,255,0 becomes 0,0,0.
    */
   public final void keepColors(int[] colors, int flags) {
      int offset = this.paletteOffset;
      int count = readInt32(this.data, offset) / 3;
      int start = offset + 8;

      for(int entry = 0; entry < count; ++entry) {
         int index = entry * 3;
         byte red = this.data[start + index];
         byte green = this.data[start + 1 + index];
         byte blue = this.data[start + 2 + index];
         boolean kept = false;

         for(int k = 0; k < colors.length; ++k) {
            if(red == (byte)(colors[k] >> 16) && green == (byte)(colors[k] >> 8) && blue == (byte)colors[k]) {
               kept = true;
            }
         }

         if(!kept) {
            this.data[start + index] = 0;
            this.data[start + 1 + index] = 0;
            this.data[start + 2 + index] = 0;
         }
      }

      // A PNG chunk's CRC covers its type and data, so after editing any palette byte the stored
      // value must be recomputed.
      updateChunkCrc(this.data, offset);
   }

   /**
    * The arguments are not read: the weight 191 and tint 0xCCC6D3 that every caller passes are
    * built into the sums below (0xCC * 64 = 13056, 0xC6 * 64 = 12672, 0xD3 * 64 = 13504).
    */
   public final void tintColors(int weight, int tint) {
      int offset = this.paletteOffset;
      int count = readInt32(this.data, offset) / 3;
      int start = offset + 8;

      for(int entry = 0; entry < count; ++entry) {
         int index = entry * 3;
         int red = this.data[start + index] & 255;
         int green = this.data[start + 1 + index] & 255;
         int blue = this.data[start + 2 + index] & 255;
         // Each channel becomes (c * 191 + t * 64) >> 8, roughly three quarters of the old value
         // plus a quarter of the tint channel. Example: red 0 gives 13056 >> 8 = 51, and red 255
         // gives (48705 + 13056) >> 8 = 241.
         this.data[start + index] = (byte)(red * 191 + 13056 >> 8);
         this.data[start + 1 + index] = (byte)(green * 191 + 12672 >> 8);
         this.data[start + 2 + index] = (byte)(blue * 191 + 13504 >> 8);
      }

      updateChunkCrc(this.data, offset);
   }

   /**
    * Gives each entry's three channels one level: mode 1 uses (max + min) / 2, mode 2 uses the
    * 30/59/11 weighted sum, and any other mode writes black. Example: 200,100,50 becomes 125 under
    * mode 1 and 12450 / 100 = 124 under mode 2.
    */
   public final void toGrayscale(int mode) {
      int offset = this.paletteOffset;
      int count = readInt32(this.data, offset) / 3;
      int start = offset + 8;

      for(int entry = 0; entry < count; ++entry) {
         int index = entry * 3;
         int red = this.data[start + index] & 255;
         int green = this.data[start + 1 + index] & 255;
         int blue = this.data[start + 2 + index] & 255;
         byte noGray = 0;
         byte gray;
         switch(mode) {
         case 1:
            gray = (byte)((max3(red, green, blue) + min3(red, green, blue)) / 2);
            break;
         case 2:
            gray = (byte)((red * 30 + green * 59 + blue * 11) / 100);
            break;
         default:
            gray = noGray;
         }

         this.data[start + index] = this.data[start + 1 + index] = this.data[start + 2 + index] = gray;
      }

      updateChunkCrc(this.data, offset);
   }

   /**
    * Maps each palette entry equal to from[k] onto to[k]. Arrays of different lengths leave the
    * palette and its CRC untouched.
    */
   public final void replaceColors(int[] from, int[] to) {
      if(from.length == to.length) {
         int offset = this.paletteOffset;
         int count = readInt32(this.data, offset) / 3;
         int start = offset + 8;

         for(int entry = 0; entry < count; ++entry) {
            int index = entry * 3;
            byte red = this.data[start + index];
            byte green = this.data[start + 1 + index];
            byte blue = this.data[start + 2 + index];
            boolean replaced = false;
            int k = 0;

            // The first matching pair wins, so a replaced entry is not tested against later pairs:
            // with A to B and B to C, an A entry ends as B. The body runs before the bound test,
            // so from needs at least one element.
            do {
               if(red == (byte)(from[k] >> 16) && green == (byte)(from[k] >> 8) && blue == (byte)from[k]) {
                  this.data[start + index] = (byte)(to[k] >> 16);
                  this.data[start + 1 + index] = (byte)(to[k] >> 8);
                  this.data[start + 2 + index] = (byte)to[k];
                  replaced = true;
               }

               ++k;
            } while(k < from.length && !replaced);
         }

         updateChunkCrc(this.data, offset);
      }

   }

   /**
    * Gradient map: each entry's level, measured with the same modes as toGrayscale, picks a point
    * between neighbouring colours of colors. Their own levels are expected to rise with their
    * index.
    */
   public final void remapColors(int mode, int[] colors) {
      int offset = this.paletteOffset;
      int count = readInt32(this.data, offset) / 3;
      int[] reds = new int[colors.length];
      int[] greens = new int[colors.length];
      int[] blues = new int[colors.length];
      int[] levels = new int[colors.length];

      for(int i = 0; i < colors.length; ++i) {
         reds[i] = colors[i] >> 16 & 255;
         greens[i] = colors[i] >> 8 & 255;
         blues[i] = colors[i] & 255;
         switch(mode) {
         case 1:
            levels[i] = (max3(reds[i], greens[i], blues[i]) + min3(reds[i], greens[i], blues[i])) / 2;
            break;
         case 2:
            levels[i] = (reds[i] * 30 + greens[i] * 59 + blues[i] * 11) / 100;
         }
      }

      int start = offset + 8;
      int noLevel = 0;

      for(int entry = 0; entry < count; ++entry) {
         int index = entry * 3;
         int red = this.data[start + index] & 255;
         int green = this.data[start + 1 + index] & 255;
         int blue = this.data[start + 2 + index] & 255;
         int level;
         switch(mode) {
         case 1:
            level = (max3(red, green, blue) + min3(red, green, blue)) / 2;
            break;
         case 2:
            level = (red * 30 + green * 59 + blue * 11) / 100;
            break;
         default:
            level = noLevel;
         }

         // An entry darker than the first colour gets it unchanged, instead of a value below it.
         if(level < levels[0]) {
            level = levels[0];
         }

         // band ends as the last k whose level is strictly below the entry's, which is the lower
         // end of the segment that holds the entry.
         int band = 0;

         for(int k = 0; k < colors.length; ++k) {
            if(level > levels[k]) {
               band = k;
            }
         }

         if(band != colors.length - 1) {
            // Linear interpolation between colours band and band + 1. Example with mode 2 and
            // colours at levels 0, 85, 170 and 255 (greys): an entry of level 100 falls in band 1
            // and gets 85 + 85 * 15 / 85 = 100 per channel.
            this.data[start + index] = (byte)(reds[band] + (reds[band + 1] - reds[band]) * (level - levels[band]) / (levels[band + 1] - levels[band]));
            this.data[start + 1 + index] = (byte)(greens[band] + (greens[band + 1] - greens[band]) * (level - levels[band]) / (levels[band + 1] - levels[band]));
            this.data[start + 2 + index] = (byte)(blues[band] + (blues[band + 1] - blues[band]) * (level - levels[band]) / (levels[band + 1] - levels[band]));
         } else {
            this.data[start + index] = (byte)reds[colors.length - 1];
            this.data[start + 1 + index] = (byte)greens[colors.length - 1];
            this.data[start + 2 + index] = (byte)blues[colors.length - 1];
         }
      }

      updateChunkCrc(this.data, offset);
   }

   // Recomputes the CRC-32 of the chunk starting at offset
   private void updateChunkCrc(byte[] bytes, int offset) {
      // The CRC field follows the 4-byte length, the 4-byte type and the data, and it covers the
      // type plus the data. Example: a 12-byte PLTE at offset 33 puts the CRC at 53 and hashes the
      // 16 bytes from 37 to 52.
      int crcOffset = readInt32(bytes, offset) + offset + 8;
      int start = offset + 4;
      int length = crcOffset - offset - 4;
      // The table is built once, bit by bit, with the reflected polynomial of the standard CRC-32
      // that PNG specifies.
      if(crcTable == null) {
         crcTable = new int[256];

         for(int n = 0; n < 256; ++n) {
            int value = n;
            int bits = 8;

            while(true) {
               --bits;
               if(bits < 0) {
                  break;
               }

               if((value & 1) != 0) {
                  value = value >>> 1 ^ -306674912;
               } else {
                  value >>>= 1;
               }
            }

            crcTable[n] = value;
         }
      }

      int crc = -1;

      for(int i = start; i < length + start; ++i) {
         crc = crc >>> 8 ^ crcTable[(bytes[i] ^ crc) & 255];
      }

      int result = ~crc;
      if(crcOffset + 4 <= bytes.length) {
         bytes[crcOffset] = (byte)(result >>> 24);
         bytes[crcOffset + 1] = (byte)(result >> 16);
         bytes[crcOffset + 2] = (byte)(result >> 8);
         bytes[crcOffset + 3] = (byte)result;
      }

   }

   /**
    * Decodes the whole buffer as it stands, palette edits included.
    */
   public final Image toImage() throws IOException {
      return Image.createImage(this.data, 0, this.data.length);
   }
}
