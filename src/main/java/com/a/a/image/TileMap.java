/*
 * Loads a map from the /map/map.JFS archive and draws it. load reads a list of PNG and .j10
 * resources, a table of short pairs, the layer headers and the bodies of the requested layers into
 * per-layer arrays. render keeps layer 0 in an off-screen buffer addressed modulo its size, draws
 * only the tile columns and rows that come into view as the camera moves, and copies the visible
 * part to the screen in one, two or four pieces. renderLayer draws a tile-grid or sprite layer
 * straight to a Graphics and advances its animations. load must run before either draw method; it
 * sets needsRedraw, so the next render rebuilds the buffer.
 */
package com.a.a.image;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.game.world.Monster;
import com.game.actor.BattleUnit;
import dream.GameCore;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public final class TileMap {


    /**
     * Static, so every TileMap shares it: it maps each loaded PNG path, such as "/grass.png", to
     * its Image, and both load and release clear it.
     */
    public static Hashtable resourceCache = new Hashtable();
    /**
     * Holds the PNG being recoloured or tinted during load and is set back to null once its Image
     * is built.
     */
    private static PngImage currentImage;

    /**
     * Loaded PNGs in file order; after imgMap remapping, attribute 2 of tiles and sprites indexes
     * into this array.
     */
    private Image[] tileImages;

    /**
     * Non-PNG resources, each opened as /map/<name>.j10; animation players are built from these.
     */
    private Sprite[] spriteFiles;

    /**
     * Per layer id, either a row-major grid of tile numbers (types 1 and 3) or three ints per
     * sprite (type 2); -1 marks an empty cell.
     */
    private int[][] tileData;

    /**
     * Shared table of short pairs read from the file; depending on the caller, an entry is a grid
     * size, a sprite position, a source offset inside a tile image or a clip size.
     */
    private short[][] tileSizes;

    /**
     * Seven rows indexed by layer: 0 type, 1 the byte after it, 2 label or cell-size index, 3
     * grid-size index, 4 converted header colour, 5 header extra value, 6 header type, where 1
     * enables background fill; rows 0-3 are indexed by layer id and rows 4-6 by the order in which
     * headers were kept.
     */
    private int[][] layerInfo;

    /**
     * Per layer, one code byte per tile; 1 marks an image tile and 2 an animation, and the low bit
     * selects the four-field flag format.
     */
    private byte[][] tileCodes;

    /**
     * Per layer, four shorts per tile starting at tile*4; getFlagValue maps attribute numbers onto
     * these slots.
     */
    private short[][] tileFlags;

    /**
     * Only for layers 3, 4 and 5: for each tile without the low code bit, the slot position
     * 4*tile+2 and the short read for it; getLookupValue searches these tables.
     */
    private short[][] layer4Lookup, layer3Lookup, layer5Lookup;

    /**
     * Shared by all sprite layers: it is created at the size of the first sprite layer and grown
     * by 20 whenever it is full.
     */
    private AnimationPlayer[] animations;

    /**
     * Maps a header position to the slot in which that header was stored during load.
     */
    private int[] imageIndexMap;

    /**
     * imageCount and fileCount are the used lengths of the lists during load; animationCount is
     * the next free slot in animations.
     */
    private int imageCount, fileCount, animationCount;

    /**
     * Off-screen copy of layer 0; tile (i, j) sits at (16*i mod paddedWidth, 16*j mod
     * paddedHeight), so scrolling only overwrites cells that wrap round.
     */
    private Image buffer;

    private Graphics bufferGraphics;
    /**
     * load sets this so the next render repaints the whole buffer; render then clears it.
     */
    private boolean needsRedraw;
    /**
     * Inclusive tile range currently held in the buffer, compared with the new range on each
     * render.
     */
    private int lastStartX, lastEndX, lastStartY, lastEndY;

    /**
     * View size plus 32, rounded down to a multiple of 16, so the buffer is always at least 17
     * pixels larger than the view.
     */
    private int paddedWidth, paddedHeight;

    private int tileWidth, tileHeight;

    /**
     * Visible area in pixels; render copies this much to the screen, and sprite culling tests
     * against it.
     */
    private int viewWidth, viewHeight;


    /**
     * With width 176, (176+32) & ~15 gives 208; with width 170, 202 rounds down to 192. Tiles are
     * fixed at 16 by 16.
     */
    public TileMap(int width, int height, int dx, int dy) {
        paddedWidth = (width + 32) & 0xFFFFFFF0;
        paddedHeight = (height + 32) & 0xFFFFFFF0;
        buffer = Image.createImage(paddedWidth, paddedHeight);
        bufferGraphics = buffer.getGraphics();
        tileWidth = 16;
        tileHeight = 16;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Reads the cell at row*getRows(layer)+col, so getRows serves as the row stride; with stride
     * 40, row 2 col 5 reads element 85. Layer types other than 1 and 3 throw
     * IllegalArgumentException, and an index past the end throws with both lengths in the message.
     */
    private int getTileValue(int layer, int row, int col) {
        switch (getLayerType(layer)) {
            case 1:
            case 3:
                if (layer < tileData.length && getRows(layer) * row + col < tileData[layer].length)
                    return tileData[layer][getRows(layer) * row + col];
                else
                    throw new ArrayIndexOutOfBoundsException(layer + ", " + tileData.length + "; " + (getRows(layer) * row + col) + ", " + tileData[layer].length);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Resolves the cell's tile number and its code, then lets getFlagValue pick the slot; the code
     * decides which attribute numbers are legal.
     */
    private short getTileShort(int layer, int row, int col, int attrIndex) {
        int tile = getTileValue(layer, row, col);
        int code = getTileCode(layer, row, col);
        return getFlagValue(layer, attrIndex, code, tile);
    }

    /**
     * Little-endian signed 16-bit read: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1. read
     * returns -1 at end of stream, so the OR of the two bytes is negative whenever either byte is
     * missing.
     */
    private static short readShort(DataInputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        if ((b1 | b2) < 0)
            throw new EOFException();
        return (short) (b1 + (b2 << 8));
    }

    /**
     * Paints layer 0 tiles startX..endX by startY..endY into g at positions wrapped modulo the
     * buffer size; with paddedWidth 208, column 15 lands at 240 % 208 = 32.
     */
    private void drawLayer(Graphics g, int startX, int startY, int endX, int endY) {
        int y = tileHeight * startY % paddedHeight;
        for (int j = startY; j <= endY; j++) {
            int x = tileWidth * startX % paddedWidth;
            for (int i = startX; i <= endX; i++) {
                // Each tile is clipped to its own cell, because the source image is drawn shifted
                // and would otherwise spill into neighbouring cells.
                g.setClip(x, y, tileWidth, tileHeight);
                g.clipRect(x, y, tileWidth, tileHeight);

                if (getTileValue(0, j, i) != -1) {
                    short imgIndex = getTileShort(0, j, i, 3);
                    // Attribute 3 picks the size pair used as this tile's offset inside its image
                    // and attribute 2 picks the image; anchor 20 is TOP|LEFT.
                    g.drawImage(tileImages[getTileShort(0, j, i, 2)], x - tileSizes[imgIndex][0], y - tileSizes[imgIndex][1], 20);
                } else {
                    // Empty cells are cleared to the background colour, or left as they are when
                    // the layer has no fill.
                    fillBackground(g, 0, x, y, tileWidth, tileHeight);
                }
                x += tileWidth;
                // Stepping past the right edge wraps to 0, which matches the modulo used for the
                // starting x.
                if (x >= paddedWidth) x -= paddedWidth;
            }
            y += tileHeight;
            if (y >= paddedHeight) y -= paddedHeight;
        }
    }

    private void fillBackground(Graphics g, int layer, int x, int y, int width, int height) {
        // Fills only when header type (row 6) is 1, using the colour in row 4; the colour is
        // restored afterwards, but the clip stays at the filled rectangle.
        if (layerInfo[6][layer] == 1) {
            int save = g.getColor();
            g.setClip(x, y, width, height);
            g.clipRect(x, y, width, height);
            g.setColor(layerInfo[4][layer]);
            g.fillRect(x, y, width, height);
            g.setColor(save);
        }
    }

    private void copyBuffer(Graphics g, int x, int y, int width, int height, int x2, int y2) {
        g.setClip(x2, y2, width, height);
        g.clipRect(x2, y2, width, height);
        // Draws the whole buffer so that its point (x, y) lands at (x2, y2), clipped to a width by
        // height rectangle there.
        g.drawImage(buffer, x2 - x, y2 - y, 20);
    }

    private void readTileFlags(DataInputStream in, int index, int sub, int[] imgMap) {
        // Reads a tile count, then for each tile a code byte and its fields into four slots
        // starting at 4*i, so last ends each pass at 4*(i+1). Any exception, such as end of
        // stream, silently ends reading and leaves the remaining tiles unset.
        int last = 0;
        try {
            // Instantiate the tile codes array.
            int tileCount = readShort(in);
            tileCodes[index] = new byte[tileCount];

            // Instantiate the flags array.
            tileFlags[sub] = new short[tileCount * 4];
            // These tables are rebuilt only for these layer ids and replace whatever an earlier
            // load left.
            if (sub == 4) layer4Lookup = new short[tileCount][2];
            if (sub == 3) layer3Lookup = new short[tileCount][2];
            if (sub == 5) layer5Lookup = new short[tileCount][2];
            for (int i = 0; i < tileCount; i++) {
                tileCodes[index][i] = in.readByte();

                // If the low bit of the tile code is set...
                if ((tileCodes[index][i] & 1) != 0) {
                    // The next 4 elements are two bytes followed by two 16-bit values.
                    tileFlags[sub][last++] = (short) in.readByte();
                    tileFlags[sub][last++] = (short) in.readByte();
                    tileFlags[sub][last++] = readShort(in);
                    tileFlags[sub][last++] = readShort(in);
                }
                // Otherwise...
                else {
                    // The next two elements are 8 bits and 16 bits respectively; the last two slots stay empty.
                    tileFlags[sub][last++] = (short) in.readByte();
                    short level = readShort(in);
                    tileFlags[sub][last++] = level;
                    if (sub == 4) {
                        // last is 4*i+2 here; getLookupValue later finds this entry by searching
                        // for (tile<<2)+2, so tile 3 stores 14.
                        layer4Lookup[i][0] = (short) (last);
                        layer4Lookup[i][1] = level;
                    }
                    if (sub == 3) {
                        layer3Lookup[i][0] = (short) (last);
                        layer3Lookup[i][1] = level;
                    }
                    if (sub == 5) {
                        layer5Lookup[i][0] = (short) (last);
                        layer5Lookup[i][1] = level;
                    }
                    // Skips the two unused slots so every tile keeps a four-slot stride.
                    last += 2;

                }
                // Remap the stored resource index through imgMap.
                for (int k = imgMap.length; --k >= 0;) {
                    if (tileFlags[sub][last - 3] == k) {
                        tileFlags[sub][last - 3] = (short) imgMap[k];
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void readTileData(DataInputStream in, int layer, int[] imgMap) {
        // Reads one layer body whose layout depends on its type byte, filling tileData, tileCodes,
        // tileFlags and rows 0-3 of layerInfo at this layer id. An exception ends the body early
        // and is swallowed.
        int last = 0;
        try {
            // Get the layer type.
            layerInfo[0][layer] = (short) in.readByte();

            layerInfo[1][layer] = (short) in.readByte();

            // Do specific operations in various cases.
            switch (layerInfo[0][layer]) {
                case 1: { // Tile grid with per-tile flags
                    int cellSizeIndex = readShort(in);
                    int sizeIndex = readShort(in);
                    layerInfo[2][layer] = (short) cellSizeIndex;
                    layerInfo[3][layer] = (short) sizeIndex;
                    // The size pair gives the grid dimensions; a 40 by 30 pair gives 1200 tile
                    // numbers.
                    int tileCount = tileSizes[sizeIndex][0] * tileSizes[sizeIndex][1];
                    tileData[layer] = new int[tileCount];

                    // Get the tile codes and attributes for this layer.
                    readTileFlags(in, layer, layer, imgMap);
                    for (int i = 0; i < tileCount; i++)
                        tileData[layer][i] = readShort(in);
                    break;
                }
                case 2: // Sprite
                    // Get the number of sprites and allocate the array.
                    int spriteInts = readShort(in) * 3;
                    int label = in.readByte();
                    layerInfo[2][layer] = (short) label;
                    tileData[layer] = new int[spriteInts];

                    // Get the tile codes and attributes for this layer.
                    readTileFlags(in, layer, layer, imgMap);
                    int spriteNo = 0;
                    // Sized only by the first sprite layer loaded; later sprite layers reuse the
                    // array and grow it.
                    if (animations == null) {
                        animations = new AnimationPlayer[spriteInts / 3];
                    }
                    for (int i = 0; i < spriteInts;) {
                        // Now read the tiles themselves.
                        tileData[layer][i++] = readShort(in);
                        tileData[layer][i++] = readShort(in);
                        tileData[layer][i++] = readShort(in);

                        // The code is looked up through the tile number just stored at i-2.
                        switch (getSpriteTileCode(layer, spriteNo)) {
                            case 2:
                                // Grows by 20 when full; existing players keep their slots, which
                                // tileData already refers to.
                                if (animationCount == animations.length) {
                                    AnimationPlayer[] temp = new AnimationPlayer[animationCount + 20];
                                    System.arraycopy(animations, 0, temp, 0, animationCount);
                                    animations = temp;
                                }
                                // Attribute 5 is a resource number; imgMap turns it into a
                                // spriteFiles index.
                                for (int k = imgMap.length; --k >= 0;) {
                                    // Scans k downward and stops at the first match, so an
                                    // attribute 5 value in 0..imgMap.length-1 selects the sprite
                                    // file imgMap holds for it.
                                    if (getSpriteTileAttr(layer, spriteNo, 5) == k) {
                                        animations[animationCount] =
                                                new AnimationPlayer(spriteFiles[imgMap[k]]);
                                        break;
                                    }
                                }
                                // getLookupValue((tile<<2)+1) returns the short stored for this
                                // tile, so tile 3 searches for 14; it returns 0 when no entry is
                                // found.
                                if (layer != 4)
                                    animations[animationCount].changeSequence(getLookupValue((getSpriteTile(layer, spriteNo) << 2) + 1, layer),
                                            (byte) 0);

                                // The third int of the triple, read just before, indexes the
                                // position pair.
                                int posIndex = tileData[layer][i - 1];
                                // On layer 4, each animated sprite becomes a Monster on the game
                                // map at the position pair and shares this AnimationPlayer, which
                                // renderLayer then leaves alone.
                                if (layer == 4) {
                                    BattleUnit unit;
                                    unit = new Monster();
                                    unit.unitId = GameCore.layerUnitId;
                                    unit.sequence = getLookupValue((getSpriteTile(layer, spriteNo) << 2) + 1, layer);
                                    unit.screenX = tileSizes[posIndex][0];
                                    unit.screenY = tileSizes[posIndex][1];
                                    unit.animation = animations[animationCount];
                                    unit.animation.changeSequence(unit.sequence, (byte) 0);
                                    unit.animDelay = unit.animation.getFrameWidth(unit.sequence);
                                    unit.animOffset = unit.animation.getFrameHeight(unit.sequence);
                                    unit.mapKind = 507;
                                    GameCore.gameMap.addObject(unit);
                                }
                                // The first int is replaced by the animation slot so renderLayer
                                // can find the player; sprites with other codes store -1 there.
                                tileData[layer][i - 3] = (short) animationCount;
                                animationCount++;
                                break;
                            default:
                                tileData[layer][i - 3] = -1;
                                break;
                        }
                        spriteNo++;
                    }

                    break;
                case 3: // Tile
                    // Get the tiling structure.
                    label = in.readByte();
                    int sizeIndex = readShort(in);
                    layerInfo[2][layer] = (short) label;
                    layerInfo[3][layer] = (short) sizeIndex;

                    // Create an array large enough to hold the tiles for this layer.
                    short cols = tileSizes[sizeIndex][0];
                    short rows = tileSizes[sizeIndex][1];
                    tileData[layer] = new int[cols * rows];

                    // Figure out what data format we are using.
                    if ((label & 1) != 0) {
                        // Most compact form: read the bytes.
                        for (int i = 0; i < tileData[layer].length; i++)
                            tileData[layer][i] = in.readByte();
                    } else if ((label & 2) != 0) {
                        // Medium compact form: read the 16-bit values.
                        for (int i = 0; i < tileData[layer].length; i++)
                            tileData[layer][i] = readShort(in);
                    } else {
                        // Otherwise read little-endian 32-bit values.
                        for (int i = 0; i < tileData[layer].length; i++) {
                            int b0 = in.read();
                            int b1 = in.read();
                            int b2 = in.read();
                            int b3 = in.read();
                            if ((b0 | b1 | b2 | b3) < 0)
                                throw new EOFException();
                            // Bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
                            tileData[layer][i] = b0 + ((b1 << 8) + ((b2 << 16) + (b3 << 24)));
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sprite layers only: the tile number is the middle int of the sprite's triple, 3*sprite + 1.
     * Sprite 2 reads element 7.
     */
    private int getSpriteTile(int layer, int sprite) {
        switch (getLayerType(layer)) {
            case 2:
                return tileData[layer][(sprite << 1) + sprite + 1];
            default:
                throw new IllegalArgumentException("" + layer + ", " + getLayerType(layer) + ", " + layer);
        }
    }

    private int getTileCode(int layer
            , int row, int col) {
        // Looks up the code byte of the tile number stored in this cell; a -1 cell would index out
        // of range, so the callers test for -1 first.
        return tileCodes[layer][getTileValue(layer, row, col)];
    }

    private short getFlagValue(int layer
            , int attr, int code, int tile) {
        // Code 1 exposes attributes 1-4 as slots 0-3 of the tile's four, with attribute 1 keeping
        // only bit 0; code 2 exposes attributes 5 and 6 as slots 0 and 1. Any other pair throws
        // IllegalArgumentException.
        switch (code) {
            case 1:
                switch (attr) {
                    case 1:
                        return (short) (tileFlags[layer][(tile << 2)] & 1);
                    case 2:
                        return tileFlags[layer][(tile << 2) + 1];
                    case 3:
                        return tileFlags[layer][(tile << 2) + 2];
                    case 4:
                        return tileFlags[layer][(tile << 2) + 3];
                    default:
                        throw new IllegalArgumentException();
                }
            case 2:
                switch (attr) {
                    case 5:
                        return tileFlags[layer][(tile << 2)];
                    case 6:
                        return tileFlags[layer][(tile << 2) + 1];
                    default:
                        throw new IllegalArgumentException();
                }
            default:
                throw new IllegalArgumentException();
        }
    }

    private int getSpriteTileCode(int layer
            , int sprite) {
        // Code byte of the tile named in the sprite's triple.
        return tileCodes[layer][getSpriteTile(layer, sprite)];
    }

    private short getSpriteTileAttr(int layer
            , int sprite, int attribute) {
        // Same as getTileShort, but for the tile held in a sprite's triple.
        int tile = getSpriteTile(layer, sprite);
        int code = getSpriteTileCode(layer, sprite);
        return getFlagValue(layer, attribute, code, tile);
    }

    private int getLookupValue(int index, int layer) {
        // Linear search of the table for layer 3, 4 or 5 for slot index+1; it returns 0 when the
        // layer has no table, the slot is absent, or the layer number is any other value.
        short result = 0;
        int indexPlusOne = index + 1;
        switch (layer) {
            case 4:
                if (layer4Lookup != null) for (int i = 0; i < layer4Lookup.length; i++) {
                    if (layer4Lookup[i][0] == indexPlusOne) {
                        result = layer4Lookup[i][1];
                        break;
                    }
                }
                break;
            case 3:
                if (layer3Lookup != null) for (int i = 0; i < layer3Lookup.length; i++) {
                    if (layer3Lookup[i][0] == indexPlusOne) {
                        result = layer3Lookup[i][1];
                        break;
                    }
                }
                break;
            case 5:
                if (layer5Lookup != null) for (int i = 0; i < layer5Lookup.length; i++) {
                    if (layer5Lookup[i][0] == indexPlusOne) {
                        result = layer5Lookup[i][1];
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    private int getLayerType(int layer) {
        // Row 0 of layerInfo holds the type byte that readTileData read.
        return layerInfo[0][layer];
    }

    public final void render(Graphics g, int cameraX, int cameraY) {


        Graphics bufferG = bufferGraphics;


        // With view 176 and cameraX 100: startX is 6 and endX is 176/16+6+1 = 18, one extra column
        // for the partly visible tile, clamped to the layer's last index.
        int startX = cameraX / tileWidth;
        int endX = viewWidth / tileWidth + startX + 1;
        int startY = cameraY / tileHeight;
        int endY = viewHeight / tileHeight + startY + 1;
        if (endY >= getCols(0)) endY = getCols(0) - 1;
        if (endX >= getRows(0)) endX = getRows(0) - 1;

        // Check the draw flag to see if we need to do
        // a complete redraw of the buffer.
        if (needsRedraw) {
            // When layer 0 covers less than the buffer in either direction, the whole buffer is
            // filled first, so no stale pixels show beyond the map.
            if (tileSizes[layerInfo[2][0]][0] * getRows(0) < paddedWidth
                    || tileSizes[layerInfo[2][0]][1] * getCols(0) < paddedHeight)
                fillBackground(bufferG, 0, 0, 0, paddedWidth, paddedHeight);
            needsRedraw = false;


            drawLayer(bufferG, startX, startY, endX, endY);

            lastStartX = startX;
            lastStartY = startY;
            lastEndX = endX;
            lastEndY = endY;
        }

        // Check the new X component and see if we need
        // to fill in any columns on the left or right sides.
        if (lastStartX != startX) {
            int minX, maxX;
            if (lastStartX < startX) {
                minX = lastEndX + 1;
                maxX = endX;
            } else {
                minX = startX;
                maxX = lastStartX - 1;
            }
            // New columns are drawn over the current row range, so the row step below needs only
            // the current column range.
            drawLayer(bufferG, minX, startY, maxX, endY);
            lastStartX = startX;
            lastEndX = endX;
        }

        // Check the new Y component and see if we need
        // to fill in any rows on the top or bottom sides.
        if (lastStartY != startY) {
            int minY, maxY;
            if (lastStartY < startY) {
                minY = lastEndY + 1;
                maxY = endY;
            } else {
                minY = startY;
                maxY = lastStartY - 1;
            }
            drawLayer(bufferG, startX, minY, endX, maxY);
            lastStartY = startY;
            lastEndY = endY;
        }

        // Draw the buffer image onto the destination graphics
        // object using one, two or four blits, depending
        // on where the view wraps around the buffer.
        int bufferX = cameraX % paddedWidth;
        int bufferY = cameraY % paddedHeight;
        int bufferEndX = (viewWidth + cameraX) % paddedWidth;
        int bufferEndY = (viewHeight + cameraY) % paddedHeight;
        // bufferEndX > bufferX means the view does not cross the buffer's right edge. Otherwise,
        // with padded 208, view 176 and cameraX 100: bufferX 100, bufferEndX 68; 108 pixels come
        // from x 100, then 68 from x 0 are drawn at 108.
        if (bufferEndX > bufferX) {
            if (bufferEndY > bufferY) {
                copyBuffer(g, bufferX, bufferY, viewWidth, viewHeight, 0, 0);
            } else {
                // Wraps in y only: the rows from bufferY to the bottom go at the top of the
                // screen, then rows from 0 fill the last bufferEndY pixels.
                copyBuffer(g, bufferX, bufferY, viewWidth, viewHeight - bufferEndY, 0, 0);
                copyBuffer(g, bufferX, 0, viewWidth, bufferEndY, 0, 0
                        + viewHeight - bufferEndY);
            }
        } else {
            if (bufferEndY > bufferY) {
                // Wraps in x only: the right part of the buffer goes to the left of the screen,
                // then columns from x 0 fill the remaining bufferEndX pixels.
                copyBuffer(g, bufferX, bufferY, viewWidth - bufferEndX, viewHeight, 0, 0);
                copyBuffer(g, 0, bufferY, bufferEndX, viewHeight, viewWidth - bufferEndX, 0);
            } else {
                // Wraps in both directions: four pieces, one from each region of the buffer, each
                // placed in the screen quadrant it maps to.
                copyBuffer(g, bufferX, bufferY, viewWidth - bufferEndX, viewHeight - bufferEndY, 0, 0);
                copyBuffer(g, bufferX, 0, viewWidth - bufferEndX, bufferEndY, 0,
                        0 + viewHeight - bufferEndY);
                copyBuffer(g, 0, bufferY, bufferEndX, viewHeight - bufferEndY,
                        viewWidth - bufferEndX, 0);
                copyBuffer(g, 0, 0, bufferEndX, bufferEndY,
                        viewWidth - bufferEndX, 0 + viewHeight - bufferEndY);
            }
        }
    }

    public final void renderLayer(Graphics g, int layer, int v1, int v2, int offsetX, int offsetY, int areaWidth, int areaHeight) {
        // Draws one layer directly to g, shifted by (offsetX, offsetY); types 1 and 2 are handled,
        // and any other type draws nothing.
        switch (getLayerType(layer)) {
            case 1: {
                // offsetX 37 gives firstCol 2 and drawX -5, so the first column is partly off the
                // left edge.
                int firstCol = offsetX / tileWidth;
                int lastCol = areaWidth / tileWidth + firstCol + 1;
                if (lastCol >= getRows(layer)) lastCol = getRows(layer) - 1;
                int firstRow = offsetY / tileHeight;
                int lastRow = areaHeight / tileHeight + firstRow + 1;
                if (lastRow >= getCols(layer)) lastRow = getCols(layer) - 1;

                int originX = (firstCol * tileWidth + 0);
                int originY = (firstRow * tileHeight + 0);

                // Clears the whole area first when the layer has fill, because cells without a
                // code-1 tile are not drawn.
                fillBackground(g, layer, 0, 0, areaWidth, areaHeight);
                int drawX = (originX - offsetX);
                int drawY = (originY - offsetY);
                for (int j = firstRow; j <= lastRow; j++) {
                    for (int i = firstCol; i <= lastCol; i++) {
                        if (getTileValue(layer, j, i) != -1) {
                            int type = getTileCode(layer, j, i);
                            // Only code 1 tiles draw here; cells with other codes are left
                            // untouched.
                            switch (type) {
                                case 1:
                                    short imgIndex = getTileShort(layer, j, i, 3);
                                    int width = tileSizes[imgIndex][0];
                                    int height = tileSizes[imgIndex][1];
                                    g.setClip(drawX, drawY, tileWidth, tileHeight);
                                    g.clipRect(drawX, drawY, tileWidth, tileHeight);
                                    g.drawImage(tileImages[getTileShort(layer, j, i, 2)], drawX - width, drawY - height, 20);
                                    break;
                                default:
                                    break;
                            }
                        }
                        drawX += tileWidth;
                    }
                    drawY += tileHeight;
                    drawX = (originX - offsetX);
                }
                break;
            }
            case 2:
                int[] spriteData = tileData[layer];
                int len = spriteData.length;
                AnimationPlayer[] players = animations;
                int spriteIndex = 0;
                int i = 0;
                while (spriteIndex < len) {
                    // The third int of the triple indexes the sprite's map position, and
                    // subtracting the offset turns it into a screen position.
                    int sizeIndex = spriteData[spriteIndex + 2];
                    int width = tileSizes[sizeIndex][0] - offsetX;
                    int height = tileSizes[sizeIndex][1] - offsetY;
                    switch (getSpriteTileCode(layer, i)) {
                        default:
                            throw new IllegalArgumentException("" + getSpriteTileCode(layer, i) + ", " + layer + ", " + i);
                        case 1:
                            short imgIndex = getSpriteTileAttr(layer, i, 3);
                            int drawOffsetX = tileSizes[imgIndex][0];
                            int drawOffsetY = tileSizes[imgIndex][1];
                            imgIndex = getSpriteTileAttr(layer, i, 4);
                            int clipW = tileSizes[imgIndex][0];
                            int clipH = tileSizes[imgIndex][1];
                            // Draws only when the clip rectangle overlaps 0..viewWidth by
                            // 0..viewHeight, so a sprite at x -20 with a clip width of 16 is
                            // skipped.
                            if (width + clipW >= 0 && width <= viewWidth && height + clipH >= 0 && height <= viewHeight) {
                                g.setClip(width, height, clipW, clipH);
                                g.clipRect(width, height, clipW, clipH);
                                g.drawImage(tileImages[getSpriteTileAttr(layer, i, 2)], width - drawOffsetX, height - drawOffsetY, 20);
                            }
                            break;
                        case 2:
                            // Layer 4's players belong to the Monster units created in
                            // readTileData, so they are not advanced or drawn here.
                            if (layer != 4) {
                                int animIndex = spriteData[spriteIndex];
                                // The first int holds the slot set in readTileData, and the player
                                // is advanced on every call before it draws.
                                players[animIndex].advance();

                                players[animIndex].draw(g, width, height);
                            }
                            break;
                    }
                    spriteIndex += 3;
                    i++;
                }
                break;
        }
    }

    /**
     * Reads the map file: resource list, size table, layer headers, then the bodies of the layers
     * listed in layerIds. layerIds must be ascending; fromColorNames and toColorNames are read in
     * parallel when both are set.
     */
    public final void load(String mapName, int[] layerIds, String[] fromColorNames, String[] toColorNames) {

        // The static cache is emptied first, so it holds only this map's images.
        resourceCache.clear();
        DataInputStream in = null;
        try {
            in = MapLoader.openEntry(mapName, "/map/map.JFS");
            // A copy, because the sort below reorders it.
            int[] wantedLayers = new int[layerIds.length];
            System.arraycopy(layerIds, 0, wantedLayers, 0, layerIds.length);
            // Skip the 10-byte header.
            in.skipBytes(10);
            int length;
            imageCount = 0;
            fileCount = 0;
            Image[] imageList = new Image[5];
            Sprite[] spriteList = new Sprite[5];
            int pairCount = 0;
            // The count is a signed byte, so at most 127 resources are read.
            length = in.readByte();
            System.out.println("GTSMap::readMap()   res count: " + length);
            // imgMap[i] is resource i's index in tileImages for PNGs, or in spriteFiles for other
            // files.
            int[] imgMap = new int[length];
            // Each entry holds a skipped byte, a name length, a three-char extension and then the
            // name, with every char read as a little-endian short.
            for (int i = 0; i < length; i++) {
                StringBuffer filename = new StringBuffer();
                in.skipBytes(1);
                byte len = in.readByte();
                System.out.println("length==" + len + "");
                int k = 3;
                while (--k >= 0) filename.append((char) readShort(in));
                if (filename.toString().equals("png")) {
                    filename.insert(0, ".");
                    int remaining = len;
                    while (--remaining >= 0)
                        filename.insert(len - remaining - 1, (char) readShort(in));
                    filename.insert(0, "/");
                    if (imageCount == imageList.length) {
                        Image[] temp = new Image[imageCount + 5];
                        System.arraycopy(imageList, 0, temp, 0, imageCount);
                        imageList = temp;
                    }
                    try {
                        // Palette mode recolours every PNG and skips the colour-name and tint
                        // handling.
                        if (GameCore.usePalette) {
                            currentImage = new PngImage(filename.toString(), (byte) 1, "/map/map.JFS");
                            currentImage.remapColors(1, PngImage.palette);
                            imageList[imageCount++] = currentImage.toImage();
                            currentImage = null;
                        } else {
                            // Each fromColorNames entry must contain "_"; otherwise substring
                            // throws, the catch below swallows the exception, and this resource
                            // gets no image.
                            if (fromColorNames != null && toColorNames != null) {
                                boolean modifyTile = false;
                                for (int n = 0; n < fromColorNames.length; n++) {
                                    // filename starts with "/", so any match is at index 1 or
                                    // later and > 0 finds it. The prefix is the fromColorNames
                                    // entry up to its first "_".
                                    if (filename.toString().indexOf(fromColorNames[n].substring(0, fromColorNames[n].indexOf("_")) + "_tile") > 0) {
                                        currentImage = new PngImage(filename.toString(), (byte) 1, "/map/map.JFS");
                                        currentImage.replaceColors(GameUtils.readRgbData("/mapcolor/" + fromColorNames[n] + "_tile.mc"),
                                                GameUtils.readRgbData("/mapcolor/" + toColorNames[n] + "_tile.mc"));

                                        if (GameCore.useTint)
                                            currentImage.tintColors(0xBF, 0xCCC6D3);
                                        imageList[imageCount++] = currentImage.toImage();
                                        currentImage = null;
                                        modifyTile = true;
                                    } else if (filename.toString().indexOf(fromColorNames[n].substring(0, fromColorNames[n].indexOf("_")) + "_obj") > 0
                                            && filename.toString().indexOf(fromColorNames[n].substring(0, fromColorNames[n].indexOf("_")) + "_obj1") < 0) {
                                        currentImage = new PngImage(filename.toString(), (byte) 1, "/map/map.JFS");
                                        currentImage.replaceColors(GameUtils.readRgbData("/mapcolor/" + fromColorNames[n] + "_obj.mc"),
                                                GameUtils.readRgbData("/mapcolor/" + toColorNames[n] + "_obj.mc"));
                                        if (GameCore.useTint) currentImage.tintColors(0xBF, 0xCCC6D3);
                                        imageList[imageCount++] = currentImage.toImage();
                                        currentImage = null;
                                        modifyTile = true;
                                    } else if (filename.toString().indexOf(fromColorNames[n].substring(0, fromColorNames[n].indexOf("_")) + "_obj1") > 0) {
                                        currentImage = new PngImage(filename.toString(), (byte) 1, "/map/map.JFS");
                                        currentImage.replaceColors(GameUtils.readRgbData("/mapcolor/" + fromColorNames[n] + "_obj1.mc"),
                                                GameUtils.readRgbData("/mapcolor/" + toColorNames[n] + "_obj1.mc"));
                                        if (GameCore.useTint) currentImage.tintColors(0xBF, 0xCCC6D3);
                                        imageList[imageCount++] = currentImage.toImage();
                                        currentImage = null;
                                        modifyTile = true;
                                    }
                                }
                                // PNGs that match no colour name load unchanged, or tinted when
                                // useTint is set.
                                if (!modifyTile) {
                                    if (GameCore.useTint) {
                                        currentImage = new PngImage(filename.toString(), (byte) 1, "/map/map.JFS");
                                        currentImage.tintColors(0xBF, 0xCCC6D3);
                                        imageList[imageCount++] = currentImage.toImage();
                                        currentImage = null;
                                    } else
                                        imageList[imageCount++] = MapLoader.loadImage(filename.toString(), "/map/map.JFS");
                                }
                            } else {
                                if (GameCore.useTint) {
                                    currentImage = new PngImage(filename.toString(), (byte) 1, "/map/map.JFS");
                                    currentImage.tintColors(0xBF, 0xCCC6D3);
                                    imageList[imageCount++] = currentImage.toImage();
                                    currentImage = null;
                                } else
                                    imageList[imageCount++] = MapLoader.loadImage(filename.toString(), "/map/map.JFS");
                            }
                        }
                        // The cache and imgMap both take the last image added, so a resource
                        // matched by several colour names maps to the final one.
                        resourceCache.put(filename.toString(), imageList[imageCount - 1]);
                    } catch (Exception ex) {

                    }
                    // If loading threw, nothing was added and this points to the previous image,
                    // or to -1 when there is none.
                    imgMap[i] = imageCount - 1;
                } else {
                    // Non-PNG: the extension read above is discarded, and the resource is opened
                    // as /map/<name>.j10.
                    filename.delete(0, filename.length());

                    int remaining = len;
                    while (--remaining >= 0)
                        filename.insert(len - remaining - 1, (char) readShort(in));

                    if (fileCount == spriteList.length) {
                        Sprite[] temp = new Sprite[fileCount + 5];
                        System.arraycopy(spriteList, 0, temp, 0, fileCount);
                        spriteList = temp;
                    }
                    spriteList[fileCount] = new Sprite("/map/" + filename.toString() + ".j10");
                    imgMap[i] = fileCount++;
                }
            }
            tileImages = new Image[imageCount];
            System.arraycopy(imageList, 0, tileImages, 0, imageCount);
            spriteFiles = new Sprite[fileCount];
            System.arraycopy(spriteList, 0, spriteFiles, 0, fileCount);
            // Every size, position and offset index used later points into this table.
            tileSizes = new short[pairCount = readShort(in)][2];
            for (int i = 0; i < pairCount; i++) {
                tileSizes[i][0] = readShort(in);
                tileSizes[i][1] = readShort(in);
            }
            int[] layerNumbers = new int[wantedLayers.length];


            // Number of header groups; the arrays are sized from the first group's count, and
            // later groups write into the same arrays.
            length = in.readByte();
            for (int i = 0; i < length; i++) {
                int layerCount = in.readByte();
                if (i == 0) {
                    imageIndexMap = new int[layerCount];
                    tileData = new int[layerCount][];
                    layerInfo = new int[7][layerCount];
                    tileCodes = new byte[layerCount][];
                    tileFlags = new short[layerCount][];
                }
                int count = 0;
                for (int j = 0; j < layerCount; j++) {
                    // Header fields: type, body position, packed colour and extra value.
                    int layerType = (short) in.readByte();
                    int layerIndex = (short) in.readByte();
                    int packedColor = readShort(in);
                    int extraValue = readShort(in);
                    // A header entry is kept only when its position equals the next layer id;
                    // count advances only on a hit, so layerIds must be ascending, and kept entries
                    // are stored at 0, 1, 2...
                    if (count < wantedLayers.length) {
                        if (j == wantedLayers[count]) {
                            // Moves bits 11-15 to 16-20 and bits 5-10 to 8-13, keeping bits 0-4;
                            // 0xFFFF gives 0x1F3F1F.
                            layerInfo[4][count] = (
                                    (packedColor & 0x1f)
                                            + ((packedColor << 5) & 0x1f0000)
                                            + ((packedColor << 3) & 0x3f00));
                            layerInfo[5][count] = (short) extraValue;
                            layerInfo[6][count] = (short) layerType;
                            // The header's second byte is the body position used below to find
                            // this layer's data.
                            layerNumbers[count] = (short) layerIndex;
                            imageIndexMap[j] = count++;
                        }
                    }
                }
            }

            // Sorts the wanted layer numbers ascending and swaps wantedLayers alongside, so the bodies
            // can be read in one forward pass.
            int[] sortedNumbers = new int[layerNumbers.length];
            for (int i = 0; i < sortedNumbers.length; i++) sortedNumbers[i] = layerNumbers[i];
            for (int i = 0; i < sortedNumbers.length - 1; i++)
                for (int k = i + 1; k < sortedNumbers.length; k++) if (sortedNumbers[i] > sortedNumbers[k]) {

                    int temp = sortedNumbers[i];
                    sortedNumbers[i] = sortedNumbers[k];
                    sortedNumbers[k] = temp;

                    temp = wantedLayers[i];
                    wantedLayers[i] = wantedLayers[k];
                    wantedLayers[k] = temp;
                }

            // Count of stored layer bodies, followed by the byte length of each body.
            int layerIndex = in.readByte();
            int pos = 0;

            int[] bodyLengths = new int[layerIndex];

            for (int k = 0; k < layerIndex; k++) {
                bodyLengths[k] = readShort(in);
            }
            // One forward pass: with sortedNumbers {1, 3}, body 0 is skipped, 1 read, 2 skipped
            // and 3 read, then the loop stops. Bodies are read with their own layouts, and the
            // stored length is used only for skipping.
            for (int k = 0; k < layerIndex; k++) {
                if (pos >= sortedNumbers.length) break;
                if (k == sortedNumbers[pos]) {
                    readTileData(in, wantedLayers[pos], imgMap);
                    pos++;
                } else {
                    in.skip(bodyLengths[k]);
                }
            }

            in.close();
            in = null;
            System.gc();
            // Set only after a successful load, so a failed load leaves the previous redraw state.
            needsRedraw = true;
        } catch (Exception ex) {
            // Any failure prints a message and closes the stream; the fields keep whatever was
            // read before the failure.
            System.out.println("GTSMap::readMap()::    slkhflsjdflsjflkj");
            if (in != null) try {
                System.out.println("GTSMap::readMap()::  aaaaaaaaaaaaaaaaaaa");
                in.close();
            } catch (Exception ex2) {
            }
            in = null;
        } finally {
            // Handles paths that leave the stream open; after a normal run, in is null and nothing
            // happens.
            if (in != null) try {
                System.out.println("GTSMap::readMap()::  aaaaaaaaaaaaaaaaaaa");
                in.close();
            } catch (Exception ex3) {
            }
        }
    }

    public final int getRows(int layer) {
        // Returns entry 1 of the layer's size pair; the class uses it as the row stride and as the
        // limit of the column index.
        return tileSizes[layerInfo[3][layer]][1];
    }

    /**
     * Type 3 layers only.
     */
    public final int getTileAt(int layer, int row, int col) {
        // Uses the same stride as getTileValue but without its explicit bounds message; other
        // layer types throw IllegalArgumentException.
        switch (getLayerType(layer)) {
            case 3:
                return tileData[layer][getRows(layer) * row + col];
            default:
                throw new IllegalArgumentException(getLayerType(layer) + ", " + layer);
        }
    }

    public final int getCols(int layer) {
        // Entry 0 of the size pair, used as the limit of the row index.
        return tileSizes[layerInfo[3][layer]][0];
    }

    public final void release() {
        // The static cache is cleared for every instance. Only the constructor builds the buffer
        // and load does not recreate it, so render needs a new instance after release.
        resourceCache.clear();
        bufferGraphics = null;
        buffer = null;
        tileSizes = null;
        tileData = null;
        layerInfo = null;
        tileCodes = null;
        tileFlags = null;
        tileImages = null;
        animations = null;
        animationCount = 0;
        imageCount = fileCount = 0;
    }
}
