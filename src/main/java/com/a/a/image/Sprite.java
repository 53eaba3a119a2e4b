/*
 * Loads a binary sprite description and its PNG images, then draws and queries its animations.
 * load reads image names, a point table of (x, y) pairs, an origin, frame groups made of image
 * pieces, and animations made of parts and boxes; most stored fields are indexes into the point
 * table. Animations are found by id with a binary search, and resolveAnim follows link ids to the
 * entry that holds parts. Decoded images go into a static cache keyed by file name, and imageNames
 * is static too, so every instance sees the names from the latest load and release affects them
 * all.
 */
package com.a.a.image;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;

public final class Sprite {

    /**
     * Decoder for the image being built; set to null after each conversion.
     */
    private static PngImage loader;
    /**
     * Cache shared by every Sprite, keyed by the full image name including any scheme suffix, so
     * an image decoded once is reused by later loads.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Clip rectangle for the piece being drawn, recomputed on each paint call.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Two point indexes; the first gives the origin that part offsets and box points are measured
     * against.
     */
    private short[] originTable;
    /**
     * Flat list of (x, y) pairs: point index n sits at [2n] and [2n+1], e.g. index 3 reads slots 6
     * and 7.
     */
    private short[] pointTable;
    /**
     * One array per frame group, five shorts per piece: flip bits, image index, and point indexes
     * for source position, crop size and position in the frame.
     */
    private short[][] frames;
    /**
     * Per animation: [0][0] holds flip bits, id and link id; [1] holds part records (flip bits, a
     * second byte field, offset point index, frame group); [2] holds each part's boxes, three
     * shorts each.
     */
    private short[][][][] animations;
    /**
     * Per frame group, width then height of the box from (0,0) that reaches the far edge of every
     * piece, computed in load.
     */
    private short[] bounds;
    private Image[] images;
    /**
     * Static, so each load replaces the names for every instance; images uses the same order.
     */
    private static String[] imageNames;

    /**
     * Scheme 0 adds no suffix to the image names.
     */
    public Sprite(String path) {
        load(path, 0);
    }

    /**
     * Picks the colour scheme whose [0][0] equals colorScheme and sets the swap colours before
     * loading, because loadImages reads them. If no scheme matches, nothing is loaded.
     */
    public Sprite(String path, int colorScheme) {
        for (int i = 0; i < dream.GameCore.colorTable.length; i++) {
            if (dream.GameCore.colorTable[i][0][0] != colorScheme)
                continue;

            dream.GameCore.swapColorsFrom = dream.GameCore.colorTable[i][1];
            dream.GameCore.swapColorsTo = dream.GameCore.colorTable[i][2];
            load(path, colorScheme);
            break;
        }
    }

    /**
     * Field 1 is the flip bits, 2 the id, 3 the link id (-1 when the entry holds its own parts), 4
     * the part count; any other field gives -1.
     */
    private short getAnimValue(int animIndex, byte field) {
        switch (field) {
            case 1:
                return animations[animIndex][0][0][0];

            case 2:
                return animations[animIndex][0][0][1];

            case 3:
                return animations[animIndex][0][0][2];

            case 4:
                return (short) animations[animIndex][1].length;
        }

        return -1;
    }

    /**
     * Reads a little-endian 16-bit value, e.g. bytes 0x34 then 0x12 give 0x1234; a high byte of
     * 0x80 or more yields a negative short, and a missing byte raises EOFException.
     */
    private static short readShort(DataInputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        if (b1 == -1 || b2 == -1)
            throw new EOFException();
        return (short) (b1 & 0xFF | b2 << 8);
    }

    /**
     * Returns -1 for a part index outside the animation. Field 1 is the part's flip bits, 2 its
     * second byte field, 3/4 the x/y of its offset point, 5 its frame group.
     */
    private short getPartField(int animIndex, int partIndex, byte field) {
        if (partIndex < 0 || partIndex >= animations[animIndex][1].length)
            return -1;

        switch (field) {
            case 1:
                return animations[animIndex][1][partIndex][0];

            case 2:
                return animations[animIndex][1][partIndex][1];

            case 3:
                return pointTable[animations[animIndex][1][partIndex][2] << 1];

            case 4:
                return pointTable[(animations[animIndex][1][partIndex][2] << 1) + 1];

            case 5:
                return animations[animIndex][1][partIndex][3];
        }

        return -1;
    }

    /**
     * Binary search on id, so animations must be stored in ascending id order. The addition binds
     * before the shift, so mid is (low+high)/2; e.g. low 0 and high 9 give 4. Returns -1 when no
     * id matches.
     */
    private int findAnimIndex(int animId) {
        short low = 0;
        short high = (short) (animations.length - 1);
        while (low <= high) {
            int mid = low + high >> 1;
            short midVal = getAnimValue(mid, (byte) 2);
            if (animId < midVal)
                high = (short) (mid - 1);
            else if (animId > midVal)
                low = (short) (mid + 1);
            else
                return mid;
        }

        return -1;
    }

    /**
     * Piece fields: 1 flip bits, 2 image index, 3/4 source x/y, 5/6 crop width/height, 7/8
     * position in the frame; fields 3 to 8 go through the point table.
     */
    private short getFrameValue(int group, int piece, byte field) {
        switch (field) {
            case 1:
                return frames[group][piece * 5];

            case 2:
                return frames[group][piece * 5 + 1];

            case 3:
                return pointTable[frames[group][piece * 5 + 2] << 1];

            case 4:
                return pointTable[(frames[group][piece * 5 + 2] << 1) + 1];

            case 5:
                return pointTable[frames[group][piece * 5 + 3] << 1];

            case 6:
                return pointTable[(frames[group][piece * 5 + 3] << 1) + 1];

            case 7:
                return pointTable[frames[group][piece * 5 + 4] << 1];

            case 8:
                return pointTable[(frames[group][piece * 5 + 4] << 1) + 1];
        }

        return -1;
    }

    /**
     * Fields 1/2 give the x/y of the first origin point, 3/4 those of the second.
     */
    private short getOriginValue(byte field) {
        switch (field) {
            case 1:
                return pointTable[originTable[0] << 1];

            case 2:
                return pointTable[(originTable[0] << 1) + 1];

            case 3:
                return pointTable[originTable[1] << 1];

            case 4:
                return pointTable[(originTable[1] << 1) + 1];
        }

        return -1;
    }

    /**
     * Follows link ids until an entry with link -1 is reached, so a non-negative result always
     * owns part data; a missing id anywhere along the chain gives -1.
     */
    private int resolveAnim(int animId) {
        int index = findAnimIndex(animId);
        if (index == -1)
            return -1;

        short linkId;
        while ((linkId = getAnimValue(index, (byte) 3)) != -1) {
            index = findAnimIndex(linkId);
            if (index == -1)
                return -1;
        }

        return index;
    }

    /**
     * Five shorts per piece, so a 15-short group has 3 pieces; a group outside frames gives -1.
     */
    private short getPieceCount(int group) {
        if (group >= frames.length || group < 0)
            return -1;

        return (short) (frames[group].length / 5);
    }

    /**
     * Empties the whole shared cache, including images loaded for other sprites.
     */
    public static void clearCache() {
        for (int i = 0; i < imageNames.length; i++)
            imageCache.remove(imageNames[i]);
        imageCache.clear();
    }

    /**
     * Loads each name not yet cached, trying palette remap, then colour swap, then tint, then a
     * plain load. Colour swap first strips the scheme suffix after ".png", so "res/hero.png2"
     * becomes "res/hero.png".
     */
    private void loadImages() {
        for (int i = 0; i < imageNames.length; i++) {
            boolean found = false;

            // found is set when the cache already holds this name, so an image decoded by any
            // sprite is reused.
            for (int j = 0; j < imageCache.size(); j++) {
                if (imageCache.containsKey(imageNames[i])) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                Image img = null;

                try {
                    if (dream.GameCore.usePalette) {
                        loader = new PngImage(imageNames[i], (byte) 1);
                        loader.remapColors(1, PngImage.palette);
                        img = loader.toImage();
                        loader = null;
                    } else if (dream.GameCore.useColorSwap) {
                        String file = imageNames[i].substring(0, imageNames[i].indexOf(".png") + 4);
                        loader = new PngImage(file, (byte) 1);
                        loader.replaceColors(dream.GameCore.swapColorsFrom, dream.GameCore.swapColorsTo);
                        if (dream.GameCore.useTint)
                            loader.tintColors(191, 13420243);
                        img = loader.toImage();
                        loader = null;
                    } else if (dream.GameCore.useTint) {
                        loader = new PngImage(imageNames[i], (byte) 1);
                        loader.tintColors(191, 13420243);
                        img = loader.toImage();
                        loader = null;
                    } else {
                        img = Image.createImage(imageNames[i]);
                    }
                    // Stored under the full name with its suffix, so the same file under another
                    // scheme is cached separately.
                    imageCache.put(imageNames[i], img);
                } catch (Exception e) {
                    // On failure the first four characters are dropped and the shortened name is
                    // looked up in TileMap.resourceCache, so "res/hero.png" becomes "hero.png".
                    // The shortened name also replaces the entry in imageNames. A name found in
                    // neither place is left out of the cache, and its image stays null.
                    imageNames[i] = imageNames[i].substring(4, imageNames[i].length());
                    if (TileMap.resourceCache.containsKey(imageNames[i])) {
                        img = (Image) TileMap.resourceCache.get(imageNames[i]);
                        imageCache.put(imageNames[i], img);
                    }
                }
            }
        }

        // images[k] belongs to imageNames[k]; frame field 2 selects from it in paint.
        images = new Image[imageNames.length];
        for (int k = 0; k < imageNames.length; k++) {
            for (int l = 0; l < imageCache.size(); l++) {
                if (imageCache.containsKey(imageNames[k])) {
                    images[k] = (Image) imageCache.get(imageNames[k]);
                }
            }
        }
    }

    /**
     * Each box (a part sub-entry) is three shorts. Field 1 reads the first short, fields 2/3 a
     * point relative to the origin, and fields 4/5 a second point as stored.
     */
    public final short getBoxValue(int animId, int partIndex,
            int box, byte field) {

        int anim = resolveAnim(animId);
        if (anim == -1 || getPartField(anim, partIndex, (byte) 5) == -1)
            return -1;

        switch (field) {
            case 1:
                return animations[anim][2][partIndex][box * 3];

            case 2:
                return (short) (pointTable[animations[anim][2][partIndex][box * 3 + 1] << 1] - getOriginValue((byte) 1));

            case 3:
                return (short) (pointTable[(animations[anim][2][partIndex][box * 3 + 1] << 1) + 1] - getOriginValue((byte) 2));

            case 4:
                return pointTable[animations[anim][2][partIndex][box * 3 + 2] << 1];

            case 5:
                return pointTable[(animations[anim][2][partIndex][box * 3 + 2] << 1) + 1];
        }

        return -1;
    }

    public final void paint(Graphics graphics, int x, int y,
            int animId, int partIndex, int clipOffsetX, int clipOffsetY, int clipExtraW, int clipExtraH) {
        // Nothing is drawn for an unknown animation id or a part index outside the resolved
        // animation.
        int anim = resolveAnim(animId);
        if (anim == -1 || getPartField(anim, partIndex, (byte) 5) == -1)
            return;

        // animFlip comes from the unresolved entry, so a linked animation can flip its target.
        int rawAnimIdx = findAnimIndex(animId);
        int animFlip = getAnimValue(rawAnimIdx, (byte) 1);
        short flip = getPartField(anim, partIndex, (byte) 1);
        short frameGroup = getPartField(anim, partIndex, (byte) 5);
        short originX = getOriginValue((byte) 1);
        short originY = getOriginValue((byte) 2);
        // The frame group's width and height serve both as the clip size and as the box that flips
        // mirror within.
        short boundsW = getBoundsValue(animId, partIndex, (byte) 3);
        short boundsH = getBoundsValue(animId, partIndex, (byte) 4);

        // Positive extras widen the clip beyond the frame box; negative ones shrink it.
        clipWidth = boundsW + clipExtraW;
        clipHeight = boundsH + clipExtraH;

        short pieceCount = getPieceCount(frameGroup);
        for (int i = 0; i < pieceCount; i++) {
            short offsetX = getPartField(anim, partIndex, (byte) 3);
            short offsetY = getPartField(anim, partIndex, (byte) 4);
            short pieceX = getFrameValue(frameGroup, i, (byte) 7);
            short pieceY = getFrameValue(frameGroup, i, (byte) 8);
            short srcX = getFrameValue(frameGroup, i, (byte) 3);
            short srcY = getFrameValue(frameGroup, i, (byte) 4);
            short cropW = getFrameValue(frameGroup, i, (byte) 5);
            short cropH = getFrameValue(frameGroup, i, (byte) 6);
            short pieceFlip = getFrameValue(frameGroup, i, (byte) 1);
            Image img = images[getFrameValue(frameGroup, i, (byte) 2)];

            // x - (originX - offsetX) puts the part's offset, measured from the origin, at x; e.g.
            // x 100, originX 20, offsetX 30 give a base of 110.
            clipX = x - (originX - offsetX) + clipOffsetX;
            clipY = y - (originY - offsetY) + clipOffsetY;

            int finalX = 0;
            int finalY = 0;

            // Bit 0 of flip^animFlip mirrors horizontally and bit 1 mirrors vertically, inside the
            // bounds box. For example, with boundsW 40, a part at 5 with width 10 lands at 40-5-10
            // = 25.
            switch (flip ^ animFlip) {
                case 2:
                    finalX = x - (originX - offsetX) + pieceX;
                    finalY = y - (originY - offsetY) + (boundsH - pieceY - cropH);
                    break;

                case 0:
                    finalX = x - (originX - offsetX) + pieceX;
                    finalY = y - (originY - offsetY) + pieceY;
                    break;

                case 1:
                    finalX = x - (originX - offsetX) + (boundsW - pieceX - cropW);
                    finalY = y - (originY - offsetY) + pieceY;
                    break;

                case 3:
                    finalX = x - (originX - offsetX) + (boundsW - pieceX - cropW);
                    finalY = y - (originY - offsetY) + (boundsH - pieceY - cropH);
                    break;
            }

            // Orientation combines part, piece and animation flip bits, while placement above uses
            // only part and animation bits, so a piece flip turns its image in place.
            int transform = flip ^ (pieceFlip ^ animFlip);
            // Draws only where the part overlaps the bounds box at clipX/clipY. setClip replaces
            // the clip and is not restored afterwards.
            if (GameUtils.rectsOverlap(clipX, clipY, clipWidth, clipHeight, finalX, finalY, cropW, cropH)) {
                // Intersection of piece and clip; e.g. piece 10..30 and clip 25..65 give ix 25 and
                // iw 5.
                int ix = Math.max(finalX, clipX);
                int iy = Math.max(finalY, clipY);
                int iw = Math.min(finalX + cropW, clipX + clipWidth) - ix;
                int ih = Math.min(finalY + cropH, clipY + clipHeight) - iy;
                graphics.setClip(ix, iy, iw, ih);

                // Bit 0 maps to the MIDP horizontal mirror (2), bit 1 to the vertical mirror (1),
                // and both to a 180 degree turn (3); anchor 20 is TOP|LEFT, so finalX/finalY is
                // the top-left corner.
                switch (transform) {
                    case 3:
                        graphics.drawRegion(img, srcX, srcY, cropW, cropH, 3, finalX, finalY, 20);
                        break;

                    case 1:
                        graphics.drawRegion(img, srcX, srcY, cropW, cropH, 2, finalX, finalY, 20);
                        break;

                    case 0:
                        graphics.drawRegion(img, srcX, srcY, cropW, cropH, 0, finalX, finalY, 20);
                        break;

                    case 2:
                        graphics.drawRegion(img, srcX, srcY, cropW, cropH, 1, finalX, finalY, 20);
                        break;
                }
            }
        }
    }

    /**
     * Reads in order: 9 skipped header bytes, names, point table, origin, frame groups,
     * animations. Any exception prints a message, and loadImages still runs with whatever names
     * are set.
     */
    public final void load(String path, int colorScheme) {
        String schemeSuffix = colorScheme != 0 ? String.valueOf(colorScheme) : "";

        try {
            DataInputStream in = new DataInputStream(MIDPHelper.b(this.getClass(), path));
            in.skip(9L);
            char[] pathChars = path.toCharArray();
            // Finds the last '/' so the prefix keeps the directory; e.g. "res/hero.bin" gives
            // "res/".
            int i = pathChars.length - 1;
            while (i >= 0) {
                if (pathChars[i] != '/')
                    i--;
                else
                    break;
            }
            if (i < 0)
                i = 0;
            i++;
            String pathPrefix = path.substring(0, i);
            short imageCount = (short) in.readUnsignedByte();
            imageNames = new String[imageCount];
            for (int imageNo = 0; imageNo < imageCount; imageNo++) {
                // Name record: a length byte, 6 skipped bytes, then that many characters as 16-bit
                // little-endian codes.
                short nameLen = (short) in.readUnsignedByte();
                in.skip(6L);
                String fileName = "";
                int charNo = 0;
                while (charNo < nameLen) {
                    fileName = new StringBuffer().append(fileName).append((char) readShort(in)).toString();
                    charNo++;
                }
                // Each name becomes prefix + name + ".png" + scheme suffix. For example, "res/"
                // and "hero" with format 2 give "res/hero.png2".
                fileName = new StringBuffer().append(pathPrefix).append(fileName).append(".png").toString();
                imageNames[imageNo] = new StringBuffer().append(fileName).append(schemeSuffix).toString();
            }

            // The count is in points of two shorts each, so the table holds twice as many entries.
            pointTable = new short[readShort(in) << 1];
            for (int j = 0; j < pointTable.length; j++)
                pointTable[j] = readShort(in);

            originTable = new short[2];
            for (int j = 0; j < originTable.length; j++)
                originTable[j] = readShort(in);

            frames = new short[readShort(in)][];
            for (int group = 0; group < frames.length; group++) {
                // Piece record: two unsigned bytes (flip bits, image index) followed by three
                // point indexes.
                frames[group] = new short[(short) in.readUnsignedByte() * 5];
                for (int piece = 0; piece < frames[group].length / 5; piece++) {
                    frames[group][piece * 5] = (short) in.readUnsignedByte();
                    frames[group][piece * 5 + 1] = (short) in.readUnsignedByte();
                    frames[group][piece * 5 + 2] = readShort(in);
                    frames[group][piece * 5 + 3] = readShort(in);
                    frames[group][piece * 5 + 4] = readShort(in);
                }
            }

            // Each group's bounds are its furthest right and bottom piece edges; e.g. pieces at x
            // 0 width 10 and x 8 width 6 give width 14. Values start at 0, so pieces at negative
            // positions do not enlarge them.
            bounds = new short[frames.length << 1];
            for (int group = 0; group < frames.length; group++) {
                short maxFrameH = 0;
                short maxFrameW = 0;
                for (int piece = 0; piece < getPieceCount(group); piece++) {
                    short pieceX = getFrameValue(group, piece, (byte) 7);
                    short pieceY = getFrameValue(group, piece, (byte) 8);
                    short cropW = getFrameValue(group, piece, (byte) 5);
                    short cropH = getFrameValue(group, piece, (byte) 6);
                    if (pieceX + cropW > maxFrameW)
                        maxFrameW = (short) (pieceX + cropW);
                    if (pieceY + cropH > maxFrameH)
                        maxFrameH = (short) (pieceY + cropH);
                }
                bounds[group << 1] = maxFrameW;
                bounds[(group << 1) + 1] = maxFrameH;
            }

            // The animation count follows the frame data directly.
            parseAnimations(in, readShort(in));
        } catch (Exception e) {
            System.out.println("MySprite::readScript::fuck, call Sam, too");
        }

        loadImages();
    }

    /** 解析动画数据 */
    private void parseAnimations(DataInputStream in, int animCount) throws IOException {
        // Header: flip byte, id, link id, part count. Parts and boxes are read only when the link
        // id is -1, so a linked entry keeps null part arrays and its part count is read but not
        // stored.
        animations = new short[animCount][3][][];
        for (int i = 0; i < animations.length; i++) {
            animations[i][0] = new short[1][3];
            animations[i][0][0][0] = (short) in.readUnsignedByte();
            animations[i][0][0][1] = readShort(in);
            animations[i][0][0][2] = readShort(in);

            short partCount = readShort(in);
            if (animations[i][0][0][2] == -1) {
                animations[i][1] = new short[partCount][4];
                animations[i][2] = new short[partCount][];
                for (int j = 0; j < animations[i][1].length; j++) {
                    animations[i][1][j][0] = (short) in.readUnsignedByte();
                    animations[i][1][j][1] = (short) in.readUnsignedByte();
                    // Part record: flip byte, second byte field, box count byte, offset point
                    // index, frame group; each box follows as one byte and two point indexes.
                    animations[i][2][j] = new short[(short) in.readUnsignedByte() * 3];
                    animations[i][1][j][2] = readShort(in);
                    animations[i][1][j][3] = readShort(in);
                    for (int k = 0; k < animations[i][2][j].length / 3; k++) {
                        animations[i][2][j][k * 3] = (short) in.readUnsignedByte();
                        animations[i][2][j][k * 3 + 1] = readShort(in);
                        animations[i][2][j][k * 3 + 2] = readShort(in);
                    }
                }
            }
        }
    }

    /**
     * Fields 1/2 give the part offset relative to the origin, 3/4 the frame group's width/height
     * from bounds, 5 the part's second byte field; 3/4 give -1 when the part is out of range.
     */
    public final short getBoundsValue(int animId, int partIndex, byte field) {
        int anim = resolveAnim(animId);
        if(anim == - 1) {
            return -1;
        }

        short frameGroup = getPartField(anim, partIndex, (byte) 5);

        if (field == 1) {
            return (short) (getPartField(anim, partIndex, (byte) 3) - getOriginValue((byte) 1));
        }

        if (field == 2) {
            return (short) (getPartField(anim, partIndex, (byte) 4) - getOriginValue((byte) 2));
        }

        if (field == 3) {
            return frameGroup != -1 ? bounds[frameGroup << 1] : -1;
        }

        if (field == 4) {
            return frameGroup != -1 ? bounds[(frameGroup << 1) + 1] : -1;
        }

        if (field == 5) {
            return getPartField(anim, partIndex, (byte) 2);
        }

        return -1;
    }

    /**
     * Three shorts per box, so the count is the part's box array length divided by 3.
     */
    public final short getBoxCount(int animId, int partIndex) {
        int anim = resolveAnim(animId);
        if (anim == -1 || getPartField(anim, partIndex, (byte) 5) == -1)
            return -1;

        return (short) (animations[anim][2][partIndex].length / 3);
    }

    /**
     * Part count of the animation the id resolves to, or -1 for an unknown id.
     */
    public final short getAnimLength(int animId) {
        int rawAnimIdx = resolveAnim(animId);
        if (rawAnimIdx != -1)
            return getAnimValue(rawAnimIdx, (byte) 4);
        return (short) -1;
    }

    /**
     * Removes the cached images for the current static imageNames and drops the parsed data; since
     * imageNames is shared, every instance loses the names.
     */
    public final void release() {
        if (imageNames != null)
            for (int i = 0; i < imageNames.length; i++)
                imageCache.remove(imageNames[i]);
        imageNames = null;
        bounds = null;
        originTable = null;
        pointTable = null;
        frames = null;
        animations = null;
        images = null;
    }
}
