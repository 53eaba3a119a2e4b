/*
 * Reads named entries from a packed archive split into numbered part files. openEntry hashes the
 * name and searches the index in the base file for that hash. It stores the part number, offset
 * and size in the static entryLocation, then opens the part file positioned at the offset.
 * readEntry and loadImage build on it and read getEntryLength() bytes. archivePath and
 * entryLocation are static and rewritten by each lookup, so the length must be read right after
 * the lookup it belongs to.
 */
package com.a.a.image;

import javax.microedition.lcdui.Image;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class MapLoader {
    /**
     * Holds {part number, offset, size}. Each lookup resets it to −1s before searching.
     */
    private static int[] entryLocation;
    /**
     * Overwritten by the archive argument of every openEntry call.
     */
    private static String archivePath = "/map/map.JFS";

    private static final int readLittleEndianInt(DataInputStream dis) throws IOException {
        // Example: bytes 0x10, 0, 0, 0 give 16. Only the last byte is unmasked, so end of stream
        // there makes the result negative.
        int b0 = dis.read() & 0xFF;
        int b1 = dis.read() & 0xFF;
        int b2 = dis.read() & 0xFF;
        int b3 = dis.read();
        return b0 | b1 << 8 | b2 << 16 | b3 << 24;
    }

    /**
     * Returns null on any failure. A name that is not found gives null data, and createImage then
     * throws, which is caught.
     */
    public static final Image loadImage(String entryName, String archive) {
        Image image;
        try {
            // Arguments are evaluated left to right, so readEntry sets the entry location
            // before its length is read.
            image = Image.createImage(MapLoader.readEntry(entryName, archive), 0, MapLoader.getEntryLength());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return image;
    }

    public static final byte[] readEntry(String entryName, String archive) {
        byte[] data = null;
        try {
            DataInputStream entry = MapLoader.openEntry(entryName, archive);
            // A missing entry or a zero size returns null without reading anything.
            if (entry == null || MapLoader.getEntryLength() <= 0) {
                return data;
            }
            data = new byte[MapLoader.getEntryLength()];
            entry.readFully(data);
            entry.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return data;
    }

    /**
     * archive is the archive base path and entryName is the entry looked up. Offset, size and
     * part number are stored in entryLocation; the result is a stream placed at the entry, or
     * null.
     */
    public static final DataInputStream openEntry(String entryName, String archive) {
        archivePath = archive;
        entryLocation = new int[]{-1, -1, -1};
        // hash of the lower-case name without a leading slash
        int nameHash = 0;
        String lowerName = entryName.toLowerCase();
        int startIndex = 0;
        // 47 is '/', so "/Ab" and "ab" hash the same. An empty name throws
        // StringIndexOutOfBoundsException here, outside the try.
        if (lowerName.charAt(0) == 47) {
            ++startIndex;
        }
        for (int i = startIndex; i < lowerName.length(); ++i) {
            // Each step computes hash * 33 + char, wrapping in int. "ab" gives 97, then 97 * 33 +
            // 98 = 3299.
            nameHash = nameHash + (nameHash << 5) + (lowerName.charAt(i) & 0xFFFF);
        }
        try {
            DataInputStream dis = new DataInputStream(MIDPHelper.b("a".getClass(), archivePath));
            // The base file must begin with these five bytes. Otherwise entryLocation stays at −1s
            // and the lookup returns null.
            byte[] magic = new byte[]{71, 84, 83, 80, 67};
            boolean match = true;
            for (int i = 0; i < magic.length; ++i) {
                int b = dis.read();
                if (b == magic[i]) continue;
                match = false;
                break;
            }
            if (match) {
                // Skips four header bytes, then reads a one-byte group count.
                dis.read();
                dis.read();
                dis.skip(2L);
                int groupCount = dis.read() & 0xFF;
                int group = 0;
                int offset = 0;
                int size = 0;
                search:
                for (; group < groupCount; ++group) {
                    int low = dis.read() & 0xFF;
                    int high = dis.read() & 0xFF;
                    int recordCount = low | high << 8;
                    for (int j = 0; j < recordCount; ++j) {
                        int b0 = dis.read();
                        int b1 = dis.read();
                        int b2 = dis.read();
                        int b3 = dis.read();
                        if ((b0 | b1 | b2 | b3) < 0) {
                            throw new EOFException();
                        }
                        int currentHash = b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
                        if (currentHash != nameHash) {
                            // On a mismatch the offset and size are skipped, eight bytes in all.
                            dis.skip(8L);
                            continue;
                        }
                        offset = MapLoader.readLittleEndianInt(dis);
                        size = MapLoader.readLittleEndianInt(dis);
                        break search;
                    }
                }
                // the part files are numbered from 1
                MapLoader.entryLocation[0] = group + 1;
                MapLoader.entryLocation[1] = offset;
                MapLoader.entryLocation[2] = size;
            }
            dis.close();
        } catch (Exception e) {
        }
        // An unmatched name leaves the size at 0 and a failed read leaves it at −1, so both return
        // null.
        if (entryLocation == null || entryLocation[2] <= 0) {
            return null;
        }
        // The part number is zero-padded to two digits. With the default path, part 3 opens
        // "/map/map.JFS.03".
        String number = entryLocation[0] < 10 ? "0" + entryLocation[0] : String.valueOf(entryLocation[0]);
        String fileName = archivePath + "." + number;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(MIDPHelper.b("a".getClass(), fileName));
            dis.skipBytes(entryLocation[1]);
        } catch (Exception e) {
            return null;
        }
        System.gc();
        return dis;
    }

    private static int getEntryLength() {
        // Returns 0 before any lookup has been made.
        return entryLocation == null ? 0 : entryLocation[2];
    }
}
