/*
 * Static helpers for MIDP drawing, resource loading and integer math. The drawing helpers fill
 * translucent rectangles through a cached ARGB buffer, draw gradient lines and draw clipped
 * images. Each one sets the clip on the Graphics and does not restore it. readTable reads a UTF-16
 * text table line by line through readFields, and parseShortTable and parseIntTable3 turn its
 * cells into numbers. The shared static state is the time-seeded Random and the reusable alpha
 * buffer.
 */
package com.a.a.image;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;

import dream.GameCore;

public final class GameUtils {
    /**
     * Seeded from the clock, so randomRange gives different sequences on each run.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Holds two rows of identical ARGB pixels. It is kept between calls and reused while the
     * colour, the alpha and the width allow.
     */
    private static int[] alphaBuffer;

    public static void fillRectAlpha(Graphics graphics, int x, int y, int width, int height, int color, int alpha) {
        // An alpha of 255 uses a plain opaque fill and 0 draws nothing. Any other value goes
        // through drawRGB with alpha processing.
        if (alpha == 255) {
            graphics.setClip(x, y, width, height);
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        } else {
            if (alpha == 0) {
                return;
            }
            // The buffer is rebuilt when the colour or alpha differs from its first pixel, or when
            // it is too short for two rows of this width. color needs its top byte clear, since it
            // is ORed in under the alpha.
            if (alphaBuffer == null || color != (alphaBuffer[0] & 0xFFFFFF) || alpha != alphaBuffer[0] >>> 24 || alphaBuffer.length < width << 1) {
                alphaBuffer = new int[width << 1];
                // Example: alpha 0x80 and color 0x00FF00 give the pixel 0x8000FF00.
                int bits = alpha << 24 & 0xFF000000 | color;
                for (int i = 0; i < alphaBuffer.length; ++i) {
                    alphaBuffer[i] = bits;
                }
            }
            // draws the translucent rectangle in strips of two rows; a strip starting below the
            // rectangle is left out, since MicroEmulator's drawRGB ignores the clip and throws
            // past the screen edge
            for (int i = 0; i <= height / 2 && (i << 1) < height; ++i) {
                graphics.setClip(x, y, width, height);
                graphics.drawRGB(alphaBuffer, 0, width, x, y + (i << 1), width, 2, true);
            }
        }
    }

    /**
     * Each step i, from 0 to divisions − 1, draws one line in a colour interpolated from start to
     * end. Vertical mode draws one-pixel columns and divides by length; horizontal mode draws rows
     * and divides by baseWidth.
     */
    public static void drawGradientLine(Graphics graphics, int startColor, int endColor, int x, int y, int length, int divisions, int baseWidth, boolean vertical) {
        int startR = startColor >> 16;
        int startG = startColor >> 8 & 0xFF;
        int startB = startColor & 0xFF;
        int endR = endColor >> 16;
        int endG = endColor >> 8 & 0xFF;
        int endB = endColor & 0xFF;
        for (int i = 0; i < divisions; ++i) {
            if (vertical) {
                // Example: start red 0, end red 200, length 100 and i 50 give red 100. The end
                // colour is reached only when i equals the divisor.
                int r = (endR - startR) * i / length + startR;
                int g = (endG - startG) * i / length + startG;
                int b = (endB - startB) * i / length + startB;
                graphics.setColor(r & 0x7FFFFF, g & 0x7FFFFF, b & 0x7FFFFF);
                // The clip is three pixels wide around column x + i and covers the line's
                // baseWidth + 1 height.
                graphics.setClip(x + i - 1, y, 3, baseWidth + 1);
                graphics.drawLine(x + i, y + 1, x + i, y + 1 + baseWidth);
            } else {
                int r = (endR - startR) * i / baseWidth + startR;
                int g = (endG - startG) * i / baseWidth + startG;
                int b = (endB - startB) * i / baseWidth + startB;
                graphics.setColor(r & 0x7FFFFF, g & 0x7FFFFF, b & 0x7FFFFF);
                graphics.setClip(x, y + i - 1, length + 1, 3);
                graphics.drawLine(x + 1, y + i, x + 1 + length, y + i);
            }
        }
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y) {
        GameUtils.drawImageClipped(graphics, image, x, y, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Reveals the image in 20-pixel bands. Each band's clip shows only its top step * 20 / steps
     * pixels, so step 0 shows nothing and step == steps shows every full band. Rows past the last
     * whole band are never drawn, so a 50-pixel image shows at most 40 rows.
     */
    public static void drawImageRows(Graphics graphics, Image image, int x, int y, int step, int steps, int colWidth, int rowHeight) {
        if (image == null) {
            return;
        }
        int imageRows = image.getHeight() / 20;
        int maxWidth = image.getWidth();
        // Example: step 5 of 10 gives 10 visible pixels in each band.
        int heightPerRow = step * 20 / steps;
        for (int col = 0; col < 1; ++col) {
            for (int row = 0; row < imageRows; ++row) {
                graphics.setClip(col * 20 + x, row * 20 + y, maxWidth, heightPerRow);
                graphics.drawImage(image, x, y, 20);
            }
        }
    }

    /**
     * rect holds the source x, y, width and height, in that order.
     */
    public static void drawImageRect(Graphics graphics, Image image, int x, int y, short[] rect) {
        GameUtils.drawImageClipped(graphics, image, x, y, rect[0], rect[1], rect[2], rect[3]);
    }

    public static void drawTextBox(Graphics graphics, String text, int x, int y, int anchor) {
        // Resets the clip to the whole screen and draws with anchor 20, which is TOP|LEFT.
        graphics.setClip(0, 0, GameCore.WIDTH, GameCore.HEIGHT);
        graphics.drawString(text, x, y, 20);
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rectangles that only share an edge do not count. x1 0, w1
        // 10 and x2 10 give 10 > 10, which is false.
        return y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2;
    }

    /**
     * Copies the whole resource byte by byte. Any exception, including a missing resource, returns
     * null.
     */
    public static byte[] readResource(String path) {
        byte[] data = null;
        try {
            InputStream stream = MIDPHelper.b(path.getClass(), path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b = stream.read()) >= 0) {
                baos.write(b);
            }
            stream.close();
            data = baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
        return data;
    }

    // reads one line of little-endian UTF-16 characters, split at the given delimiters
    public static String[] readFields(DataInputStream dis, char[] delimiters) throws IOException {
        // Each character is two bytes, low byte first. A carriage return ends the line, delimiters
        // split fields, and end of stream before a carriage return throws EOFException. Adjacent
        // delimiters give empty fields, so "1,,2" yields {"1", "", "2"}.
        char c;
        ObjectList list = new ObjectList();
        StringBuffer buf = new StringBuffer();
        while (true) {
            int low = dis.read();
            int high = dis.read();
            if (low == -1 || high == -1) {
                throw new EOFException();
            }
            // Example: low 0x41 and high 0x00 give 'A'.
            c = (char)(low & 0xFF | high << 8);
            if (c == '\r') break;
            if (delimiters != null) {
                boolean isDelim = false;
                for (int i = 0; i < delimiters.length; ++i) {
                    if (c != delimiters[i]) continue;
                    isDelim = true;
                    break;
                }
                if (isDelim) {
                    list.add(buf.toString());
                    buf.delete(0, buf.length());
                    continue;
                }
            }
            buf.append(c);
        }
        list.add(buf.toString());
        if (c == '\r') {
            // Skips the one UTF-16 character that follows the carriage return, so the next call
            // starts on the next line.
            dis.skip(2L);
        }
        String[] result = new String[list.getSize()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String)list.get(i);
        }
        return result;
    }

    /**
     * Each cell is parsed as a decimal short. A cell that is not a number throws
     * NumberFormatException, and a null table from readTable throws NullPointerException at
     * raw.length.
     */
    public static short[][] parseShortTable(String path, short[][] skip) {
        String[][] raw = GameUtils.readTable(path);
        short[][] results = new short[raw.length][];
        for (int row = 0; row < raw.length; ++row) {
            short[] cols = new short[raw[row].length];
            for (int col = 0; col < raw[row].length; ++col) {
                cols[col] = Short.parseShort(raw[row][col]);
            }
            results[row] = cols;
        }
        return results;
    }

    public static int[][][] parseIntTable3(String path, int[][][] skip, int skipCount) {
        String[][] raw = GameUtils.readTable(path);
        // Builds int[rows][3][]. The three inner arrays of each row are filled below.
        int[][][] results = (int[][][])Array.newInstance(int[].class, new int[]{raw.length, 3});
        for (int row = 0; row < raw.length; ++row) {
            // The first cell is a decimal id, and the remaining cells are split evenly into two
            // hex halves. Row "7,FF,10,1A,2" gives {[7], [0xFF, 0x10], [0x1A, 0x2]}. With an odd
            // number of remaining cells, the last cell is ignored.
            int half = (raw[row].length - 1) / 2;
            int[] halfValues = new int[half];
            int[] idCell = new int[]{Integer.parseInt(raw[row][0])};
            results[row][0] = idCell;
            for (int i = 0; i < half; ++i) {
                halfValues[i] = Integer.parseInt(raw[row][i + 1], 16);
            }
            results[row][1] = halfValues;
            half = (raw[row].length - 1) / 2;
            halfValues = new int[half];
            for (int i = 0; i < half; ++i) {
                halfValues[i] = Integer.parseInt(raw[row][i + 1 + (raw[row].length - 1) / 2], 16);
            }
            results[row][2] = halfValues;
        }
        return results;
    }

    public static int randomRange(int min, int max) {
        // The bounds are inclusive, and >>> 1 keeps the dividend non-negative. Example: min 1 and
        // max 6 give a value from 1 to 6. max = min − 1 divides by zero.
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    public static void drawImageClipped(Graphics graphics, Image image, int x, int y, int sx, int sy, int sw, int sh) {
        graphics.setClip(x, y, sw, sh);
        // Placing the image at x − sx, y − sy puts source point (sx, sy) at (x, y). The sw × sh
        // clip then shows only that region.
        graphics.drawImage(image, x - sx, y - sy, 20);
    }

    private static int power(int base, int exp) {
        // Base 2 uses a shift, and exponent 0 gives 1. A negative exponent skips the loop and
        // returns base unchanged.
        if (base == 2) {
            return 1 << exp;
        }
        if (exp == 0) {
            return 1;
        }
        int result = base;
        for (int i = 0; i < exp - 1; ++i) {
            result *= base;
        }
        return result;
    }

    // integer distance via a search for the square root of 100 * (dx^2 + dy^2)
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // The zero and axis-aligned cases return exact values without any search.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx == 0) {
            return dy;
        }
        if (dy == 0) {
            return dx;
        }
        // Scaling the squared distance by 100 gives one decimal digit of precision, which is then
        // dropped. squareSum * scale overflows int once dx² + dy² passes 21474836.
        int scale = 100;
        int squareSum = GameUtils.power(dx, 2) + GameUtils.power(dy, 2);
        int upper = 1;
        // upper triples until its square reaches the target. For 2500 it goes 1, 3, 9, 27, 81, and
        // lower becomes 27.
        while (upper * upper < squareSum * scale) {
            upper *= 3;
        }
        int lower = upper / 3;
        // The bisection keeps lower² ≤ target < upper² and stops when the two are adjacent, so for
        // 2500 it ends with lower 50 and upper 51.
        while (upper - lower > 1) {
            int mid = (upper + lower) / 2;
            if (mid * mid > squareSum * scale) {
                upper = mid;
                continue;
            }
            lower = mid;
        }
        // upper ends one above the floor of the root. For dx 3 and dy 4 the target is 2500, upper
        // ends at 51, and the result is 5.
        return (upper - 1) / 10;
    }

    public static Image loadImage(String path) {
        Image img = null;
        try {
            // Any exception, such as a missing resource, makes the method return null.
            img = Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
        return img;
    }

    /**
     * The stream is two skipped bytes, then a line whose first field is the row count, then that
     * many lines. On failure the stack trace is printed. The result is null if the count was not
     * read, or a partly filled array with null rows if a later line failed.
     */
    public static String[][] readTable(String path) {
        String[][] result = null;
        char[] delimiters = new char[]{',', '\t'};
        try {
            int count;
            DataInputStream dis = new DataInputStream(MIDPHelper.b("v".getClass(), path));
            dis.skip(2L);
            int totalRows = Integer.parseInt(GameUtils.readFields(dis, delimiters)[0]);
            result = new String[totalRows][];
            for (count = 0; count < totalRows; ++count) {
                String[] fields = GameUtils.readFields(dis, delimiters);
                result[count] = fields;
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Width and height are each one byte, at offsets 18 and 22, so each is at most 255. The pixels
     * start at offset 54, three bytes each, in file order. The first byte goes to bits 0–7 and the
     * third to bits 16–23, with no alpha. On failure the partly filled array, or null, is
     * returned.
     */
    public static int[] readRgbData(String path) {
        int[] pixels = null;
        try {
            DataInputStream dis = new DataInputStream(MIDPHelper.b("v".getClass(), path));
            dis.skip(18L);
            int w = dis.read();
            dis.skip(3L);
            int h = dis.read();
            pixels = new int[w * h];
            dis.skip(31L);
            for (int i = 0; i < w * h; ++i) {
                int r = dis.read();
                int g = dis.read();
                int b = dis.read();
                pixels[i] = (r & 0xFF) + ((g << 8 & 0xFF00) + (b << 16 & 0xFF0000));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pixels;
    }

    /**
     * Splits a number into its decimal digits, most significant first, so 307 gives {3, 0, 7}. For
     * a negative number the sign counts as a digit: −5 gives {0, −5}.
     */
    public static byte[] intToDigits(int number) {
        int numDigits = Integer.toString(number).length();
        byte[] digits = new byte[numDigits];
        for (int i = numDigits; i > 0; --i) {
            int divisor = GameUtils.power(10, i - 1);
            digits[numDigits - i] = (byte)(number / divisor);
            number %= divisor;
        }
        return digits;
    }
}
