/*
 * Holds one tile map and the actors on it, and scrolls a 240x320 view over that map with a shared
 * camera. load picks a description row from GameCore.mapDescs. loadMap then builds the TileMap,
 * the collision grid and the path finder, and fills the object list either from core.mapMonsters
 * or from the nonzero tiles of the object layer. Movement helpers test small probe boxes against
 * tile layer 1 and against other actors' boxes. draw runs once per frame after a load: it clamps
 * the camera, updates and y-sorts the actors, renders the layers and actors, adds the flash, snow,
 * cloud, shake and lightning effects, and last draws the map title frame. The camera, view size,
 * map size, path finder and snow arrays are static, so every instance and every static helper sees
 * the values of the latest load.
 */
package com.game.world;

import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.PathFinder;
import com.a.a.image.MapLoader;
import com.a.a.image.TileMap;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import dream.GameCore;

import java.lang.reflect.Array;
import java.util.Random;

public final class GameMap {
    /**
     * Tile rows of layer 0 from the latest load; toRow never returns more than mapRows - 1.
     */
    private static int mapRows;
    /**
     * Set to 240 by loadMap; isOnScreen, the clip rectangles and the snow wrap all read it.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static int mapCols;
    /**
     * World y of each flake. draw allocates this array with snowCapacity entries on the first
     * frame after startSnow, but only the first snowCount entries are used.
     */
    private static int[] snowY;
    private static int gustTimer;
    /**
     * False tells the next draw to allocate and seed the snow arrays before moving any flake.
     */
    private static boolean snowReady;
    public static String mapTitle;
    private static int[] snowX;
    private static int[] snowSize;
    /**
     * Flake kind 0 falls slowly as a short stroke, and every other kind falls fast as a long
     * streak. Kinds come from randomOffset(0, 6), so about one flake in six is kind 0.
     */
    private static byte[] snowKind;
    /**
     * Sized mapRows by mapCols and shared with the path finder built in the same load.
     */
    private static byte[][] collisionGrid;
    private static PathFinder pathFinder;
    /**
     * World x of the view's left edge; draw clamps it so the view stays inside the map.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Number of kind 13 and 18 actors that the latest draw moved to the front of objects; those
     * entries are drawn before shadows and before the other actors.
     */
    private static int groundObjectCount;
    private static int overlayCount;
    /**
     * Layer ids passed to TileMap.load for every map.
     */
    private static int[][] layerKeys = {{0, 1, 2, 3, 4, 5}};
    private static boolean snowing = false;
    /**
     * Number of flakes simulated; startSnow sets it to 50, which stays below snowCapacity.
     */
    private static int snowCount = 120;
    private static int snowBaseSize = 3;
    private static int gustBase = 20;
    private static int snowCapacity = 120;
    private static int accumGrowth = 4;
    private static int snowColor = 16777215;
    private static boolean snowLocked = false;
    private static boolean snowFrozen = false;
    private static int accumLimit = 60;
    private static int maxAccumulation = 30;
    private static int snowWidth = 5;
    /**
     * View size that cloudPixels was built for.
     */
    private int cachedWidth;
    private int cloudSpawnTimer;
    private int cachedHeight;
    /**
     * Frames shaken so far; the shake ends when this equals shakeDuration.
     */
    private int shakeTick;
    /**
     * Camera position when the shake began; it is restored when the shake ends.
     */
    private int shakeOriginX;
    public int mapPixelHeight;
    private int shakeAmplitudeY;
    /**
     * Flash countdown; its parity picks the fill color of each flash frame.
     */
    private int flashTicks;
    private int shakeOriginY;
    private int shakeAmplitudeX;
    private int shakeDuration;
    public int mapPixelWidth;
    public TileMap tileMap;
    public String mapName;
    /**
     * Actors drawn on this map. draw removes, updates and reorders entries every frame.
     */
    public ObjectList objects;
    private ObjectList spareObjects;
    public boolean shakeStarted;
    public boolean shaking;
    private boolean flashing;
    public boolean locked;
    /** While set, the map is covered with color at opacity (a script sets it). */
    public boolean tinted;
    /**
     * One int[] per cloud group, with four ints per piece: x, y, image kind (1 or 2) and speed.
     */
    private ObjectList clouds;
    private Image cloudImageA;
    private Image cloudImageB;
    private int[] cloudPixels;
    /**
     * Layer whose nonzero tiles become monsters when a map loads.
     */
    private int objectLayer = 2;
    /**
     * Stays below zero while idle. A random flash sets it to 2, so one more flash fires two frames
     * later when it reaches 0. After that it keeps counting down below zero.
     */
    private int lightningTimer = -1;
    public int opacity = 191;
    public int color = 13420243;
    private boolean cloudsActive = false;
    /**
     * Most cloud groups kept alive at once; no new group spawns while this many exist.
     */
    private int maxClouds = 10;
    /**
     * Left-moving groups spawn past the right map edge, right-moving ones past the left edge.
     */
    private boolean cloudsMoveLeft = true;
    /**
     * The spawn delay is randomOffset(base, range), so with base 10 and the range of 15 that
     * startClouds sets, a new group comes every 10 to 24 frames.
     */
    private int cloudIntervalBase = 10;
    private int cloudIntervalRange = 20;
    private GameCore core;
    private Random random;
    /**
     * SkillBar records, one per map name, holding the special spawn spots and whether each was
     * beaten. Only the constructor creates the list, so load and release keep it.
     */
    public ObjectList spawnRecords;

    public GameMap(GameCore core) {
        this.core = core;
        // Seeded from the clock, so weather, snow and shake differ from run to run.
        random = new Random(System.currentTimeMillis());
        spawnRecords = new ObjectList();
    }

    public static void startSnow(int level) {
        // Only acts when snow is off. It drops the old arrays and clears snowReady so the next
        // draw reseeds 50 flakes.
        if (!snowing) {
            snowing = true;
            snowReady = false;
            snowX = null;
            snowY = null;
            snowSize = null;
            snowKind = null;
            snowCount = 50;
        }
    }

    // Camera offset that keeps the target visible without leaving the map.
    private static int cameraOffset(int viewSize, int mapSize, int target) {
        int offset = 0;
        if (viewSize < mapSize) {
            // Worked example with a 240 view on a 480 map: target 100 centers to -20 and gives 0;
            // target 300 gives 180; target 400 passes 480 - 120 = 360 and gives 240. A map no
            // larger than the view always gives 0.
            if (mapSize - (viewSize >> 1) <= target) {
                offset = mapSize - viewSize;
            } else {
                int centered = target - (viewSize >> 1);
                if (centered >= 0) {
                    offset = centered;
                }
            }
        }
        return offset;
    }

    private static int distanceBetween(BattleUnit first, BattleUnit second) {
        // Approximate distance between the two units' positions, used to find the nearest actor
        // the player can interact with.
        return GameUtils.approxDistance(first.screenX, first.screenY, second.screenX, second.screenY);
    }

    public static void findPathTo(BattleUnit actor, int col, int row, int mode) {
        // Passes the actor's current row and then column, followed by the target column and row,
        // and stores the result in actor.path. The pathFinder is static and exists only after a
        // load.
        actor.path = pathFinder.findPath(toRow(actor.screenY), toCol(actor.screenX), col, row, 16);
    }

    private void loadMap(String name, int width, int height, String[] keys, String[] values) {
        this.mapName = name;
        objects = new ObjectList();
        spareObjects = new ObjectList();
        // The view is always 240x320 with 16-pixel tiles, whatever width and height are passed in.
        tileMap = new TileMap(240, 320, 16, 16);
        // The first four characters of name are dropped before loading, so name must have at least
        // four characters or substring throws.
        tileMap.load(name.substring(4, name.length()), layerKeys[0], keys, values);
        viewWidth = 240;
        viewHeight = 320;
        GameMap.mapCols = tileMap.getCols(0);
        mapRows = tileMap.getRows(0);
        mapPixelHeight = mapRows << 4;
        mapPixelWidth = GameMap.mapCols << 4;
        mapTitle = getMapTitle(name);
        int[] dimensions = new int[2];
        dimensions[0] = mapRows;
        dimensions[1] = GameMap.mapCols;
        // byte[mapRows][mapCols], created through reflection from the dimensions array.
        collisionGrid = (byte[][]) Array.newInstance(byte.class, dimensions);
        pathFinder = new PathFinder(collisionGrid);
        // When core.mapMonsters already holds units, they are reused instead of spawning from
        // tiles. Tile spawning adds each new monster to that list, so later loads take this branch
        // until something empties it.
        if (core.mapMonsters.getSize() != 0) {
            for (int i = 0; i < core.mapMonsters.getSize(); i++) {
                objects.add(core.mapMonsters.get(i));
            }
        } else {
            int rows = tileMap.getRows(objectLayer);
            int columns = tileMap.getCols(objectLayer);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    // Tile 0 means an empty cell; any other value spawns a Monster built from that
                    // value.
                    int tile = tileMap.getTileAt(objectLayer, row, col);
                    if (tile != 0) {
                        // A special spot whose monster is recorded as beaten spawns with tile 1 instead of 2.
                        if (tile == 2) {
                            // Special spots remember per map whether their monster was already beaten.
                            boolean recordFound = false;
                            for (int i = 0; i < spawnRecords.getSize(); i++) {
                                SkillBar record = (SkillBar) spawnRecords.get(i);
                                if (record.mapName.equals(this.mapName)) {
                                    boolean known = false;
                                    for (int j = 0; j < record.spots.length; j++) {
                                        if (record.spots[j][0] == col && record.spots[j][1] == row) {
                                            known = true;
                                            if (record.beaten[j]) {
                                                tile = 1;
                                            }
                                        }
                                    }
                                    // Free slots hold -1,-1. If every slot is taken, this spot
                                    // goes unrecorded and keeps spawning as tile 2.
                                    if (!known) {
                                        for (int j = 0; j < record.spots.length; j++) {
                                            if (record.spots[j][0] == -1 && record.spots[j][1] == -1) {
                                                record.spots[j][0] = col;
                                                record.spots[j][1] = row;
                                                record.beaten[j] = false;
                                                break;
                                            }
                                        }
                                    }
                                    recordFound = true;
                                }
                            }
                            if (!recordFound) {
                                // A new record puts this map's first special spot in slot 0.
                                SkillBar record = new SkillBar(this.mapName);
                                record.spots[0][0] = col;
                                record.spots[0][1] = row;
                                record.beaten[0] = false;
                                spawnRecords.add(record);
                            }
                        }
                        // The tile value is negated, so a special spot gives -2 and a beaten
                        // special spot gives -1.
                        BattleUnit entity = new Monster(-tile, 0);
                        // Addition binds tighter than the shift, so this is (col - 2) * 16. The
                        // home box spans two tiles each way: col 5 gives roamLeft 48, roamRight 112 and x
                        // 80.
                        entity.roamLeft = col - 2 << 4;
                        entity.roamRight = col + 2 << 4;
                        entity.roamTop = row - 2 << 4;
                        entity.roamBottom = row + 2 << 4;
                        // Spawns at the tile's top-left pixel, not at its center as colToPixel
                        // would give.
                        entity.screenX = col << 4;
                        entity.screenY = row << 4;
                        // The monster is kept in core.mapMonsters for later loads and in objects
                        // for drawing.
                        core.mapMonsters.add(entity);
                        objects.add(entity);
                    }
                }
            }
        }
    }

    private static int toCol(int x) {
        // Integer division truncates toward zero, and only the high side is clamped. For example,
        // x 500 on a 20-column map gives 31, clamped to 19. Any x from -15 to -1 still gives 0,
        // while -16 gives -1, which callers treat as off the map.
        return x / 16 >= mapCols - 1 ? mapCols - 1 : x / 16;
    }

    private static int toRow(int y) {
        return y / 16 >= mapRows - 1 ? mapRows - 1 : y / 16;
    }

    private static int probeLeft(BattleUnit actor, int direction, int distance, int width) {
        // Left edge of a box width pixels wide, centered on the actor and shifted distance pixels
        // in direction. As canMove uses them, 0 is down, 1 is left, 2 is right and 3 is up; an
        // unknown direction gives -1.
        int left;
        switch (direction) {
            case 0:
            case 3:
                left = actor.screenX - width / 2;
                break;
            case 1:
                left = actor.screenX - width / 2 - distance;
                break;
            case 2:
                left = actor.screenX - width / 2 + distance;
                break;
            default:
                left = -1;
                break;
        }
        return left;
    }

    private int randomOffset(int base, int range) {
        // Shifting the int right by one without sign makes it non-negative, so the result lies in
        // base to base + range - 1; a range of 0 returns base. For example, randomOffset(10, 15)
        // gives 10 to 24.
        return range != 0 ? base + (random.nextInt() >>> 1) % range : base;
    }

    private static int probeTop(BattleUnit actor, int direction, int distance, int height) {
        // Top of a box height pixels tall whose bottom sits at the actor's feet. It moves down for
        // direction 0 and up for direction 3.
        int top;
        switch (direction) {
            case 0:
                top = actor.screenY - height + distance;
                break;
            case 1:
            case 2:
                top = actor.screenY - height;
                break;
            case 3:
                top = actor.screenY - height - distance;
                break;
            default:
                top = -1;
                break;
        }
        return top;
    }

    public static int colToPixel(int col) {
        // Pixel center of a tile: column 3 gives 56.
        return (col << 4) + 8;
    }

    public static int rowToPixel(int row) {
        return (row << 4) + 8;
    }

    public static void setCameraY(int cameraY) {
        GameMap.cameraY = cameraY;
    }

    private static boolean isOnScreen(int x, int y, int width, int height) {
        // Uses world coordinates and pads every side by the object's size plus 15 pixels, so
        // objects just outside the view still count as visible.
        return x + width >= cameraX - 15 && x <= cameraX + viewWidth + width + 15 && y + height >= cameraY - 15
                && y <= viewHeight + cameraY + height + 15;
    }

    // Number of steps the probe point stays on blocked tiles.
    private int countBlocked(int x, int y, int step, int direction) {
        int count = 0;
        // A starting tile that is free returns 0 at once.
        int row = toRow(y);
        int col = toCol(x);
        if (row >= 0 && col >= 0) {
            // Layer 1 is the blocking layer; any nonzero tile there counts as blocked.
            while (tileMap.getTileAt(1, row, col) != 0) {
                switch (direction) {
                    case 0:
                        y += step;
                        break;
                    case 1:
                        x -= step;
                        break;
                    case 2:
                        x += step;
                        break;
                    case 3:
                        y -= step;
                        break;
                    default:
                        break;
                }
                count++;
                row = toRow(y);
                col = toCol(x);
                // toRow and toCol clamp at the far edges, so a probe walking off the right or
                // bottom keeps hitting the last tile; the cap of 21 steps ends that walk.
                if (row < 0 || col < 0 || count > 20) {
                    return count;
                }
            }
        }
        return count;
    }

    public static void setCameraX(int cameraX) {
        GameMap.cameraX = cameraX;
    }

    public static void stopSnow() {
        // Setting snowReady with null arrays keeps draw from seeding snow until startSnow clears
        // it again.
        snowing = false;
        snowReady = true;
        snowX = null;
        snowY = null;
        snowSize = null;
        snowKind = null;
    }

    public final void startFlash(int unused) {
        // Starting at 2, draw fills the view for three frames (ticks 2, 1 and 0, colors
        // alternating by parity) and then clears flashing.
        flashing = true;
        flashTicks = 2;
    }

    public final void stopClouds() {
        // Does nothing unless clouds are active, so a second call is harmless.
        if (cloudsActive) {
            cloudsActive = false;
            clouds.clear();
            clouds = null;
            cloudPixels = null;
            cloudImageA = null;
            cloudImageB = null;
        }
    }

    public final void startClouds(int unused, boolean flag, int param1, int param2) {
        if (!this.cloudsActive) {
            this.cloudsActive = true;
            maxClouds = 10;
            cloudsMoveLeft = true;
            // The range becomes the base plus 5, so spawn delays run from 10 to 24 frames.
            cloudIntervalRange = cloudIntervalBase + 5;
            this.clouds = new ObjectList(maxClouds);
            cloudPixels = null;
            int width = GameMap.viewWidth;
            int height = GameMap.viewHeight;
            // cloudPixels was just set to null, so this buffer is rebuilt on every start, and the
            // cached size follows the current view.
            if (width != cachedWidth || height != cachedHeight || cloudPixels == null) {
                cloudPixels = null;
                cachedWidth = width;
                cachedHeight = height;
                cloudPixels = new int[cachedWidth * cachedHeight];
                for (int i = 0; i < cloudPixels.length; i++) {
                    cloudPixels[i] = 1087162067;
                }
            }
            cloudImageA = MapLoader.loadImage("/f1.png", "/map/map.JFS");
            cloudImageB = MapLoader.loadImage("/f2.png", "/map/map.JFS");
            // Starts with 0 to 9 groups spread over the whole map.
            int count = randomOffset(0, maxClouds);
            for (int i = 0; i < count; i++) {
                ObjectList list = this.clouds;
                // Each cloud group holds x, y, image kind and speed per piece.
                int[] cloud = new int[GameUtils.randomRange(2, 5) * 4];
                for (int piece = 0; piece < cloud.length / 4; piece++) {
                    if (piece != 0) {
                        // Each later piece lies right of the first piece by twice a random value,
                        // and its y steps from the previous piece's y by the first piece's image
                        // height times a small random factor. (piece << 2) - 3 is the previous
                        // piece's y slot; for piece 1 that is index 1.
                        cloud[piece << 2] = cloud[0] + (GameUtils.randomRange(30, 100) << 1);
                        int previousY = cloud[(piece << 2) - 3];
                        cloud[(piece << 2) + 1] = (cloud[2] == 1 ? cloudImageA.getHeight() : cloudImageB.getHeight())
                                * GameUtils.randomRange(-1, 2) + previousY;
                    } else {
                        cloud[piece << 2] = GameUtils.randomRange(0, mapPixelWidth);
                        cloud[(piece << 2) + 1] = GameUtils.randomRange(0, mapPixelHeight);
                    }
                    if (GameUtils.randomRange(0, 100) < 50) {
                        cloud[(piece << 2) + 2] = 1;
                    } else {
                        cloud[(piece << 2) + 2] = 2;
                    }
                    if (piece == 0) {
                        // Only the first piece gets a random speed of 1 or 3, and the others copy
                        // it, so a group moves as one.
                        cloud[(piece << 2) + 3] = GameUtils.randomRange(1, 2) == 1 ? 1 : 3;
                    } else {
                        cloud[(piece << 2) + 3] = cloud[3];
                    }
                }
                list.add(cloud);
            }
        }
    }

    public final void addObject(BattleUnit actor) {
        // No duplicate check; the Hero and Monster overloads forward here.
        objects.add(actor);
    }

    // Picks a side direction around an obstacle and nudges the actor that way.
    public final void steer(BattleUnit actor, int unused, int direction) {
        // Right (2) is the fallback side when a probe pair does not pick left or a vertical way,
        // and -100 means no change.
        int newDirection = 2;
        switch (direction) {
            case 0:
                {
                    int leftX = actor.screenX - 6;
                    int leftY = actor.screenY + 4;
                    int rightX = actor.screenX + 6;
                    int rightY = actor.screenY + 4;
                    // When heading down, probes start 6 pixels left and right of the feet, 4
                    // pixels lower, and count blocked steps outward. The shorter blocked run wins:
                    // left 1 and right 3 gives left, while equal counts keep right.
                    int blockedLeft = countBlocked(leftX, leftY, 4, 1);
                    int blockedRight = countBlocked(rightX, rightY, 4, 2);
                    if (blockedLeft < blockedRight) {
                        if (blockedLeft >= blockedRight) {
                            newDirection = -100;
                            break;
                        }
                        newDirection = 1;
                    }
                    break;
                }
            case 1:
                {
                    int lowerX = actor.screenX - 6 - 4;
                    int lowerY = actor.screenY;
                    int upperX = actor.screenX - 6 - 4;
                    int upperY = actor.screenY - 5;
                    // When heading left, probes start 10 pixels left of the actor at the feet and
                    // 5 pixels above them. More blocked steps downward picks up (3); otherwise
                    // down (0) wins.
                    int blockedDown = countBlocked(lowerX, lowerY, 4, 0);
                    int blockedUp = countBlocked(upperX, upperY, 4, 3);
                    if (blockedDown > blockedUp) {
                        newDirection = 3;
                        break;
                    }
                    if (blockedDown <= blockedUp) {
                        newDirection = 0;
                        break;
                    }
                    newDirection = -100;
                    break;
                }
            case 2:
                {
                    int upperX = actor.screenX + 6 + 4;
                    int upperY = actor.screenY - 5;
                    int lowerX = actor.screenX + 6 + 4;
                    int lowerY = actor.screenY;
                    // When heading right, an upward run at least as long as the downward one picks
                    // down (0); a shorter one picks up (3).
                    int blockedUp = countBlocked(upperX, upperY, 4, 3);
                    int blockedDown = countBlocked(lowerX, lowerY, 4, 0);
                    if (blockedUp >= blockedDown) {
                        newDirection = 0;
                        break;
                    }
                    if (blockedUp < blockedDown) {
                        newDirection = 3;
                        break;
                    }
                    newDirection = -100;
                    break;
                }
            case 3:
                {
                    int leftX = actor.screenX - 6;
                    int leftY = actor.screenY - 5 - 4;
                    int rightX = actor.screenX + 6;
                    int rightY = actor.screenY - 5 - 4;
                    // When heading up, probes sit 9 pixels above the feet. Left wins when its
                    // count is not larger than the right count; otherwise the fallback right
                    // stays.
                    int blockedLeft = countBlocked(leftX, leftY, 4, 1);
                    int blockedRight = countBlocked(rightX, rightY, 4, 2);
                    if (blockedLeft <= blockedRight) {
                        if (blockedLeft > blockedRight) {
                            newDirection = -100;
                            break;
                        }
                        newDirection = 1;
                    }
                    break;
                }
            default:
                newDirection = -100;
                break;
        }
        // The 4-pixel nudge needs both canMove with a 12x5 box and no blocking type-17 actor, but
        // the facing direction changes even when the nudge fails.
        if (newDirection != -100) {
            if (canMove(actor, 4, newDirection, 12, 5) && findBlockingActor(actor, newDirection, 4) < 0) {
                switch (newDirection) {
                    case 0:
                        actor.screenY += 4;
                        break;
                    case 1:
                        actor.screenX -= 4;
                        break;
                    case 2:
                        actor.screenX += 4;
                        break;
                    case 3:
                        actor.screenY -= 4;
                        break;
                    default:
                        break;
                }
            }
            actor.direction = newDirection;
        }
    }

    public final void addObject(Hero hero) {
        addObject((BattleUnit) hero);
    }

    public final void addObject(Monster entity) {
        addObject((BattleUnit) entity);
    }

    public final boolean canMove(BattleUnit actor, int step, int direction, int width, int height) {
        int left;
        int row;
        int row2;
        int top;
        int col;
        int col2;
        // Builds a width x height box shifted step pixels in direction and picks two tiles to
        // test: the two bottom corners for vertical moves, or the leading edge at the feet and
        // height pixels above them for horizontal moves. For example, moving right from (100, 50)
        // with width 12, height 5 and step 4 tests column 6 at rows 3 and 2.
        switch (direction) {
            case 0:
                left = actor.screenX - width / 2;
                top = actor.screenY + step;
                // A kind 17 actor tests one pixel higher in every direction except up.
                if (actor.mapKind == 17) {
                    top--;
                }
                row = toRow(top);
                col = toCol(left);
                row2 = toRow(top);
                col2 = toCol(left + width);
                break;
            case 1:
                left = actor.screenX - width / 2 - step;
                top = actor.screenY;
                if (actor.mapKind == 17) {
                    top--;
                }
                row = toRow(top);
                col = toCol(left);
                row2 = toRow(top - height);
                col2 = toCol(left);
                break;
            case 2:
                left = actor.screenX + width / 2 + step;
                top = actor.screenY;
                if (actor.mapKind == 17) {
                    top--;
                }
                row = toRow(top);
                col = toCol(left);
                row2 = toRow(top - height);
                col2 = toCol(left);
                break;
            case 3:
                left = actor.screenX - width / 2;
                top = actor.screenY - height - step;
                row = toRow(top);
                col = toCol(left);
                row2 = toRow(top);
                col2 = toCol(left + width);
                break;
            default:
                left = 0;
                row = 0;
                row2 = 0;
                top = 0;
                col = 0;
                col2 = 0;
                break;
        }
        boolean result;
        // Negative indices count as blocked; only the far edges are clamped, to the last row or
        // column.
        if (col >= 0 && col2 >= 0 && row >= 0 && row2 >= 0) {
            if (tileMap.getTileAt(1, row, col) == 0 && tileMap.getTileAt(1, row2, col2) == 0) {
                boolean blocked = false;
                for (int i = 0; i < objects.getSize(); i++) {
                    BattleUnit other = (BattleUnit) objects.get(i);
                    // Actors of kind 16 or 20 block through a 16x17 box above their foot point;
                    // type-17 actors are checked afterwards by findBlockingActor.
                    if ((other.mapKind == 16 || other.mapKind == 20)
                            && GameUtils.rectsOverlap(left, top, width, height, other.screenX - 8, other.screenY - 16, 16, 17)) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked && findBlockingActor(actor, direction, step) < 0) {
                    return true;
                }
            }
            result = false;
        } else {
            result = false;
        }
        return result;
    }

    public final boolean pushActor(Hero hero, int index, int unused) {
        // The index refers to core.sceneActors, not to this map's objects.
        BattleUnit actor = (BattleUnit) core.sceneActors.get(index);
        int left = probeLeft(actor, hero.direction, 2, 14);
        int top = probeTop(actor, hero.direction, 2, 11);
        // The pushed actor must be within 4 pixels of the hero on either axis and able to move 2
        // pixels in the hero's facing direction with a 14x11 box.
        if ((Math.abs(actor.screenX - hero.screenX) <= 4 || Math.abs(actor.screenY - hero.screenY) <= 4) && canMove(actor, 2, hero.direction, 14, 11)) {
            boolean blocked = false;
            for (int i = 0; i < core.sceneActors.getSize(); i++) {
                BattleUnit other = (BattleUnit) core.sceneActors.get(i);
                // Skips the actor itself, type 18 and unitId 1001.
                if (other.instanceId != actor.instanceId && other.mapKind != 18 && other.unitId != 1001
                        && GameUtils.rectsOverlap(left, top, 14, 11, other.screenX - 7, other.screenY - 11, 14, 11)) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                // The actor moves only if it lies on the far side of the hero in the pushing
                // direction. The method still returns true when nothing overlaps, even if no move
                // happened.
                switch (hero.direction) {
                    case 0:
                        if (actor.screenY > hero.screenY) {
                            actor.screenY += 2;
                        }
                        break;
                    case 1:
                        if (actor.screenX < hero.screenX) {
                            actor.screenX -= 2;
                        }
                        break;
                    case 2:
                        if (actor.screenX > hero.screenX) {
                            actor.screenX += 2;
                        }
                        break;
                    case 3:
                        if (actor.screenY < hero.screenY) {
                            actor.screenY -= 2;
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }

    // Index of a type-17 actor in the way, or -1.
    public final int findBlockingActor(BattleUnit actor, int direction, int distance) {
        int i;
        // Scans core.sceneActors in order and returns the first match, so the index is into that
        // list.
        for (i = 0; i < core.sceneActors.getSize(); i++) {
            BattleUnit other = (BattleUnit) core.sceneActors.get(i);
            // Tests a 12x5 probe at the actor's feet against a 16x16 box above the other actor's
            // foot point. Actors with the same unitId never block each other.
            if (other.mapKind == 17 && other.unitId != actor.unitId
                    && GameUtils.rectsOverlap(probeLeft(actor, direction, distance, 12), probeTop(actor, direction, distance, 5),
                            12, 5, other.screenX - 8, other.screenY - 16, 16, 16)) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    public final void removeObject(BattleUnit actor) {
        // An empty list skips the removal.
        if (objects.getSize() > 0) {
            objects.remove(actor);
        }
    }

    public final void draw(Graphics g) {
        // The low edges are clamped first and then the high ones, so on a map smaller than the
        // view the high clamp wins: a 200-pixel-wide map gives cameraX -40.
        if (GameMap.cameraX < 0) {
            GameMap.cameraX = 0;
        }
        if (GameMap.cameraY < 0) {
            GameMap.cameraY = 0;
        }
        if (GameMap.cameraX + 240 > mapPixelWidth) {
            GameMap.cameraX = mapPixelWidth - 240;
        }
        if (GameMap.cameraY + 320 > mapPixelHeight) {
            GameMap.cameraY = mapPixelHeight - 320;
        }
        // Actors whose action is 11 are taken out of the list before updates.
        for (int i = 0; i < this.objects.getSize(); i++) {
            BattleUnit actor = (BattleUnit) this.objects.get(i);
            if (actor.action == 11) {
                removeObject(actor);
            }
        }
        // Updates come before sorting, so the sort uses this frame's positions.
        for (int i = 0; i < this.objects.getSize(); i++) {
            ((BattleUnit) this.objects.get(i)).update();
        }
        ObjectList list = this.objects;
        // Sort by y so that lower objects are drawn over higher ones.
        for (int i = 1; i < list.getSize(); i++) {
            // Insertion sort that stops at the first pair already in order, so actors with equal y
            // keep their order. Kind 507 sorts as if it stood 15 pixels lower: one at y 100
            // against another at y 110 counts as 115, so it is drawn after, on top.
            for (int j = i; j > 0; j--) {
                BattleUnit current = (BattleUnit) list.get(j);
                BattleUnit previous = (BattleUnit) list.get(j - 1);
                boolean before;
                if (current.mapKind == 507 && previous.mapKind != 507) {
                    before = current.screenY + 15 < previous.screenY;
                } else if (previous.mapKind == 507 && current.mapKind != 507) {
                    before = current.screenY < previous.screenY + 15;
                } else {
                    before = current.screenY < previous.screenY;
                }
                if (!before) {
                    break;
                }
                BattleUnit swap = (BattleUnit) list.get(j);
                list.set(j, list.get(j - 1));
                list.set(j - 1, swap);
            }
        }
        // Moves every kind 13 or 18 actor to the front and counts them, so the first
        // groundObjectCount entries form the ground group.
        GameMap.groundObjectCount = 0;
        overlayCount = 0;
        for (int i = 1; i < list.getSize(); i++) {
            BattleUnit actor = (BattleUnit) list.get(i);
            switch (actor.mapKind) {
                case 13:
                case 18:
                    list.remove(actor);
                    list.insert(0, actor);
                    GameMap.groundObjectCount++;
                    break;
                case 19:
                    overlayCount++;
                    break;
                default:
                    break;
            }
        }
        // Tile layers first, then everything else on top of them.
        tileMap.render(g, GameMap.cameraX, GameMap.cameraY);
        // Kind 18 plates show frame 1 while a kind 15 or 16 actor overlaps their 16x16 box with a
        // 12x5 foot box. Because && binds tighter than ||, unitId 1001 counts only when freeMove
        // is off. A kind 17 actor counts only when it sits exactly on the plate, and then it
        // becomes kind 16 for good. A non-overlapping candidate resets the plate to frame 0, but a
        // later overlap in the scan can set it again.
        for (int i = 0; i < this.objects.getSize(); i++) {
            BattleUnit plate = (BattleUnit) this.objects.get(i);
            if (plate.mapKind == 18) {
                for (int j = 0; j < this.objects.getSize(); j++) {
                    BattleUnit other = (BattleUnit) this.objects.get(j);
                    if (other.mapKind == 16 || other.mapKind == 17 || other.mapKind == 15 || other.unitId == 1001 && !GameCore.freeMove) {
                        if (GameUtils.rectsOverlap(plate.screenX - 8, plate.screenY - 16, 16, 16, other.screenX - 6, other.screenY - 5, 12, 5)) {
                            if (other.mapKind != 17) {
                                plate.animation.start(1, 0, (byte) 0);
                                break;
                            }
                            if (plate.screenX == other.screenX && plate.screenY == other.screenY) {
                                other.mapKind = 16;
                                plate.animation.start(1, 0, (byte) 0);
                                break;
                            }
                        } else {
                            plate.animation.start(0, 0, (byte) 0);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < GameMap.groundObjectCount; i++) {
            BattleUnit actor = (BattleUnit) this.objects.get(i);
            if (isOnScreen(actor.screenX, actor.screenY, actor.width, actor.height)) {
                actor.draw(g);
            }
        }
        // The flash covers the tiles and the ground objects, but shadows and the other actors are
        // drawn after it and stay visible.
        g.setClip(0, 0, GameMap.viewWidth, GameMap.viewHeight);
        if (flashing) {
            if (flashTicks % 2 == 0) {
                g.setColor(16777215);
            } else {
                g.setColor(0);
            }
            g.fillRect(0, 0, GameMap.viewWidth, GameMap.viewHeight);
            if (flashTicks > 0) {
                flashTicks--;
            } else {
                flashing = false;
            }
        }
        // Shadows go under every non-ground actor except kind 19, the listed unitIds and the range
        // 900 to 1000. They are drawn 2 pixels higher than the free-move player's shadow.
        for (int index = GameMap.groundObjectCount; index < this.objects.getSize(); index++) {
            BattleUnit actor = (BattleUnit) this.objects.get(index);
            if (isOnScreen(actor.screenX, actor.screenY, actor.width, actor.height) && actor.mapKind != 19
                    && (actor.unitId != 1001 || !GameCore.freeMove)
                    && actor.unitId != 902 && actor.unitId != 18 && actor.unitId != 19
                    && actor.unitId != 33 && actor.unitId != 0 && actor.unitId != 306
                    && actor.unitId != 312 && (actor.unitId < 900 || actor.unitId > 1000)
                    && actor.unitId != 310) {
                GameUtils.drawImage(g, GameCore.shadowImage, actor.screenX - GameCore.shadowImage.getWidth() / 2 - GameMap.cameraX,
                        actor.screenY - GameCore.shadowImage.getHeight() / 2 - GameMap.cameraY - 2);
            }
        }
        if (!GameCore.freeMove) {
            // Monsters near the player and their home area start chasing.
            for (int i = 0; i < core.mapMonsters.getSize(); i++) {
                BattleUnit monster = (BattleUnit) core.mapMonsters.get(i);
                // A monster chases when it is within 32 pixels of the player and within 64 pixels
                // of the center of its home box. Its target is the player's tile, and its old path
                // is dropped first. A chasing monster that fails either test goes back to action
                // 0.
                if (GameUtils.approxDistance(monster.screenX, monster.screenY, core.player.screenX, core.player.screenY) <= 32
                        && GameUtils.approxDistance(monster.screenX, monster.screenY, (monster.roamLeft + monster.roamRight) / 2, (monster.roamTop + monster.roamBottom) / 2) < 64) {
                    monster.action = 15;
                    monster.tileX = core.player.screenX / 16;
                    monster.tileY = core.player.screenY / 16;
                    monster.path = null;
                    GameCore.stepMove(monster, monster.tileX, monster.tileY, 3);
                } else if (monster.action == 15) {
                    monster.setAction(0);
                }
            }
        }
        // Layer 3 lies between the shadows and the actors.
        tileMap.renderLayer(g, 3, 0, 0, GameMap.cameraX, GameMap.cameraY, GameMap.viewWidth, GameMap.viewHeight);
        // The tint covers layer 3 but not the actors drawn after it, and layer 5 is skipped while
        // tinted.
        if (GameCore.screenTinted) {
            g.setClip(0, 0, GameMap.viewWidth, GameMap.viewHeight);
            g.setColor(GameCore.tintColor);
            g.fillRect(0, 0, GameMap.viewWidth, GameMap.viewHeight);
        }
        for (int index = GameMap.groundObjectCount; index < this.objects.getSize(); index++) {
            BattleUnit actor = (BattleUnit) this.objects.get(index);
            if (isOnScreen(actor.screenX, actor.screenY, actor.width, actor.height) && actor.mapKind != 19
                    && (actor.unitId != 1001 || !GameCore.freeMove)) {
                actor.draw(g);
            }
        }
        if (!GameCore.screenTinted) {
            tileMap.renderLayer(g, 5, 0, 0, GameMap.cameraX, GameMap.cameraY, GameMap.viewWidth, GameMap.viewHeight);
        }
        // Kind 19 actors are drawn last, above layer 5.
        for (int index = GameMap.groundObjectCount; index < this.objects.getSize(); index++) {
            BattleUnit actor = (BattleUnit) this.objects.get(index);
            if (isOnScreen(actor.screenX, actor.screenY, actor.width, actor.height) && actor.mapKind == 19) {
                actor.draw(g);
            }
        }
        if (GameCore.gameState != 32 && core.sceneActors != null && !core.entryAnimPlaying && !GameCore.freeMove) {
            // Mark the nearest actor the player can interact with.
            int nearestDistance = 32;
            int nearestIndex = -1;
            for (int i = 0; i < core.sceneActors.getSize(); i++) {
                BattleUnit actor = (BattleUnit) core.sceneActors.get(i);
                // Candidates are unitIds 0 to 899 or 1002 to 1999, and they must be closer than 32
                // pixels. The strict comparison keeps the first of equally near actors.
                if ((actor.unitId <= 899 && actor.unitId >= 0
                        || actor.unitId <= 1999 && actor.unitId >= 1001 && actor.unitId != 1001)
                        && nearestDistance > distanceBetween(actor, core.player)) {
                    nearestDistance = distanceBetween(actor, core.player);
                    nearestIndex = i;
                }
            }
            if (nearestIndex != -1) {
                BattleUnit nearest = (BattleUnit) core.sceneActors.get(nearestIndex);
                GameCore.arrowAnimation.draw(g, nearest.screenX - GameMap.cameraX,
                        nearest.screenY - GameMap.cameraY - nearest.animation.getFrameHeight(nearest.sequence) - 2);
                GameCore.arrowAnimation.advance();
                for (int i = 0; i < core.sceneActors.getSize(); i++) {
                    ((BattleUnit) core.sceneActors.get(i)).isNearest = false;
                }
                nearest.isNearest = true;
                // Only actors with triggerMode 0 react on their own: they take action 12 and face
                // the player.
                if (nearest.triggerMode == 0) {
                    nearest.action = 12;
                    core.faceTarget(nearest);
                }
            } else {
                // When no one is near, every flag is cleared and action 12 falls back to 0.
                for (int i = 0; i < core.sceneActors.getSize(); i++) {
                    BattleUnit actor = (BattleUnit) core.sceneActors.get(i);
                    actor.isNearest = false;
                    if (actor.action == 12) {
                        actor.action = 0;
                    }
                }
            }
        }
        // The free-move player is drawn here, above layer 5, since the earlier actor pass skips it
        // while freeMove is set.
        if (core.player.unitId == 1001 && GameCore.freeMove) {
            GameUtils.drawImage(g, GameCore.shadowImage, core.player.screenX - GameCore.shadowImage.getWidth() / 2 - GameMap.cameraX,
                    core.player.screenY - GameCore.shadowImage.getHeight() / 2 - GameMap.cameraY);
            core.player.draw(g);
        }
        if (snowing) {
            int width = GameMap.viewWidth;
            int height = GameMap.viewHeight;
            int camX = GameMap.cameraX;
            int camY = GameMap.cameraY;
            // Flakes start 8 pixels apart in x from world x 0 and at random heights inside the
            // current view; 50 flakes span x 0 to 392 before the first wrap.
            if (!snowReady) {
                snowX = new int[snowCapacity];
                snowY = new int[snowCapacity];
                snowSize = new int[snowCapacity];
                snowKind = new byte[snowCapacity];
                for (int i = 0; i < snowCount; i++) {
                    snowX[i] = i << 3;
                    snowY[i] = randomOffset(0, 100) * height / 100 + camY;
                    snowSize[i] = Math.abs(snowBaseSize + randomOffset(0, 5));
                    snowKind[i] = (byte) randomOffset(0, 6);
                }
                snowReady = true;
            }
            g.setColor(14803425);
            g.setClip(0, 0, width, height);
            if (snowing && gustTimer <= 1) {
                gustTimer = gustBase + randomOffset(0, 80);
                Math.abs(randomOffset(0, 5));
            }
            for (int i = 0; i < snowCount; i++) {
                if (snowing) {
                    // Kind 0 moves 5 down and 3 left each frame; other kinds move 7 down and 5
                    // left.
                    if (snowKind[i] == 0) {
                        snowY[i] += 5;
                        snowX[i] -= 3;
                    } else {
                        snowY[i] += 7;
                        snowX[i] -= 5;
                    }
                    // Wrap flakes around the visible area.
                    snowY[i] = (snowY[i] - camY + height) % height + camY;
                    // Worked example with width 240 and camX 100: a flake at x 97 becomes (97 -
                    // 100 + 240) % 240 + 100 = 337, back at the view's right edge.
                    snowX[i] = (snowX[i] - camX + width) % width + camX;
                    // A roll of 9 grows the flake and 0 or 1 shrinks it; sizes stay at 0 or above,
                    // and anything past 5 drops to 4.
                    int roll = randomOffset(0, 10);
                    if (roll > 8) {
                        snowSize[i]++;
                    }
                    if (roll < 2) {
                        snowSize[i]--;
                    }
                    if (snowSize[i] < 0) {
                        snowSize[i] = 0;
                    }
                    if (snowSize[i] > 5) {
                        snowSize[i] = 4;
                    }
                }
                // Kind 0 is drawn as a one-pixel diagonal; other kinds as a 7 by 13 streak.
                if (snowKind[i] == 0) {
                    g.drawLine(snowX[i] - camX, snowY[i] - camY, snowX[i] - camX - 1, snowY[i] - camY + 1);
                } else {
                    g.drawLine(snowX[i] - camX, snowY[i] - camY, snowX[i] - camX - 7, snowY[i] - camY + 13);
                }
            }
        }
        if (this.cloudsActive) {
            g.setClip(0, 0, GameMap.viewWidth, GameMap.viewHeight);
            g.setColor(16777215);
            for (int i = 0; i < this.clouds.getSize(); i++) {
                // Nothing is drawn unless both images loaded; kind 1 uses the first image and kind
                // 2 the second.
                if (cloudImageA != null && cloudImageB != null) {
                    for (int piece = 0; piece < ((int[]) this.clouds.get(i)).length / 4; piece++) {
                        int pieceX = ((int[]) this.clouds.get(i))[piece << 2];
                        int pieceY = ((int[]) this.clouds.get(i))[(piece << 2) + 1];
                        int kind = ((int[]) this.clouds.get(i))[(piece << 2) + 2];
                        if (kind == 1 && isOnScreen(pieceX, pieceY, cloudImageA.getWidth(), cloudImageA.getHeight())) {
                            GameUtils.drawImageClipped(g, cloudImageA, pieceX - GameMap.cameraX, pieceY - GameMap.cameraY, 0, 0,
                                    cloudImageA.getWidth(), cloudImageA.getHeight());
                        }
                        if (kind == 2 && isOnScreen(pieceX, pieceY, cloudImageB.getWidth(), cloudImageB.getHeight())) {
                            GameUtils.drawImageClipped(g, cloudImageB, pieceX - GameMap.cameraX, pieceY - GameMap.cameraY, 0, 0,
                                    cloudImageB.getWidth(), cloudImageB.getHeight());
                        }
                    }
                }
            }
        }
        // While GameCore.screenLocked is set, clouds stay frozen and none spawn.
        if (this.cloudsActive && !GameCore.screenLocked) {
            for (int i = 0; i < this.clouds.getSize(); i++) {
                int[] cloud = (int[]) this.clouds.get(i);
                if (cloudsMoveLeft) {
                    int gone = 0;
                    for (int piece = 0; piece < cloud.length / 4; piece++) {
                        // A left-moving group is removed once every piece is past x -40; a
                        // right-moving group is removed once its first piece passes the right edge
                        // by 40. Decrementing i keeps the scan on the entry that moved into the
                        // freed slot.
                        if (cloud[piece << 2] < -40) {
                            gone++;
                        }
                    }
                    if (gone >= cloud.length / 4) {
                        this.clouds.removeAt(i);
                        i--;
                        continue;
                    }
                } else if (cloud[0] > mapPixelWidth + 40) {
                    this.clouds.removeAt(i);
                    i--;
                    continue;
                }
                for (int piece = 0; piece < cloud.length / 4; piece++) {
                    cloud[piece << 2] = cloudsMoveLeft ? cloud[piece << 2] - cloud[(piece << 2) + 3]
                            : cloud[piece << 2] + cloud[(piece << 2) + 3];
                }
            }
            // The spawn timer is reset whether or not a group was added, so a full list waits a
            // full interval before trying again.
            if (cloudSpawnTimer > 0) {
                cloudSpawnTimer--;
            } else {
                if (this.clouds.getSize() < maxClouds) {
                    ObjectList cloudList = this.clouds;
                    int[] cloud = new int[GameUtils.randomRange(2, 5) * 4];
                    for (int piece = 0; piece < cloud.length / 4; piece++) {
                        if (piece != 0) {
                            cloud[piece << 2] = cloud[0] + (GameUtils.randomRange(30, 100) << 1);
                            int previousY = cloud[(piece << 2) - 3];
                            cloud[(piece << 2) + 1] = (cloud[2] == 1 ? cloudImageA.getHeight() : cloudImageB.getHeight())
                                    * GameUtils.randomRange(-1, 2) + previousY;
                        } else {
                            // New groups enter just outside the map on the side they move away
                            // from; their first y is random over the map height.
                            cloud[0] = cloudsMoveLeft ? mapPixelWidth + 5 : -5 - cloudImageA.getWidth();
                            cloud[1] = randomOffset(0, mapPixelHeight);
                        }
                        if (GameUtils.randomRange(0, 100) < 50) {
                            cloud[(piece << 2) + 2] = 1;
                        } else {
                            cloud[(piece << 2) + 2] = 2;
                        }
                        if (piece == 0) {
                            cloud[(piece << 2) + 3] = GameUtils.randomRange(1, 2) == 1 ? 1 : 3;
                        } else {
                            cloud[(piece << 2) + 3] = cloud[3];
                        }
                    }
                    cloudList.add(cloud);
                }
                cloudSpawnTimer = randomOffset(cloudIntervalBase, cloudIntervalRange);
            }
        }
        if (shaking) {
            // The camera is recorded on the first shaking frame, so the shake centers on where the
            // camera was then.
            if (!shakeStarted) {
                shakeOriginX = GameMap.cameraX;
                shakeOriginY = GameMap.cameraY;
                shakeStarted = true;
            }
            if (shakeTick == shakeDuration) {
                shakeTick = 0;
                shaking = false;
                shakeStarted = false;
                GameMap.cameraX = shakeOriginX;
                GameMap.cameraY = shakeOriginY;
            } else {
                // Each frame sets the camera to the origin plus a value from -amplitude to
                // +amplitude: an amplitude of 3 gives -3 to 3. Negative results are clamped to 0,
                // and the next draw's camera clamp handles the far edge.
                if (shakeAmplitudeX != 0 && (GameMap.cameraX = shakeOriginX
                        + (random.nextInt() >>> 1) % (shakeAmplitudeX * 2 + 1) - shakeAmplitudeX) < 0) {
                    GameMap.cameraX = 0;
                }
                if (shakeAmplitudeY != 0 && (GameMap.cameraY = shakeOriginY
                        + (random.nextInt() >>> 1) % (shakeAmplitudeY * 2 + 1) - shakeAmplitudeY) < 0) {
                    GameMap.cameraY = 0;
                }
                shakeTick++;
            }
        }
        // Occasional lightning flash while it snows.
        if (snowing && GameUtils.randomRange(0, 1000) < 5 || lightningTimer == 0) {
            // Fills the whole 240x320 screen. On a random trigger the timer becomes 2; after this
            // frame's decrement it is 1, then 0 one frame later, which fires the second flash.
            GameUtils.fillRectAlpha(g, 0, 0, 240, 320, 16777215, 255);
            if (lightningTimer < 0) {
                lightningTimer = 2;
            }
        }
        lightningTimer--;
        // The title box width is the title's width plus twice a padding value read from
        // GameCore.cellRects; the text is centered in it and the frame drawn at 2,2.
        GameUtils.drawGradientLine(g, 16773558, 16764528, 3, 3,
                GameCore.font.stringWidth(mapTitle) + (GameCore.cellRects[GameCore.frameCornerRow][GameCore.colWidth] << 1) - 2,
                GameCore.font.stringWidth(mapTitle) + (GameCore.cellRects[GameCore.frameCornerRow][GameCore.colWidth] << 1) - 2,
                GameCore.font.getHeight() + 1, true);
        core.drawText(GameCore.font.stringWidth(mapTitle) / 2 + GameCore.cellRects[GameCore.frameCornerRow][GameCore.colWidth] + 2,
                GameCore.font.getHeight() / 2 + 4 + 1, mapTitle, 1);
        GameCore.drawFrame(2, 2,
                GameCore.font.stringWidth(mapTitle) + (GameCore.cellRects[GameCore.frameCornerRow][GameCore.colWidth] << 1) + 1,
                GameCore.font.getHeight() + 5);
    }

    public final void centerOn(BattleUnit actor) {
        // The y target is raised by a quarter of the view height, so with a 320 view the actor
        // ends up about 240 pixels down instead of centered, unless the map edge clamps it.
        cameraX = cameraOffset(viewWidth, mapPixelWidth, actor.screenX);
        cameraY = cameraOffset(viewHeight, mapPixelHeight, actor.screenY - viewHeight / 4);
    }

    public final void shake(int shakeAmplitudeX, int shakeAmplitudeY, int shakeDuration) {
        // shakeTick is not reset here; draw resets it when a shake ends, and the camera origin is
        // taken on the next frame.
        shaking = true;
        this.shakeAmplitudeX = shakeAmplitudeX;
        this.shakeAmplitudeY = shakeAmplitudeY;
        this.shakeDuration = shakeDuration;
    }

    public final void load(String name) {
        int i = 0;
        int index = 0;
        while (true) {
            if (index >= GameCore.mapDescs.length) {
                index = -1;
                break;
            }
            // A match counts only at a position above 0, so a key at the very start of name is
            // ignored.
            if (name.indexOf(GameCore.mapDescs[index][0]) > 0) {
                break;
            }
            index++;
        }
        int length = index >= 0 ? GameCore.mapDescs[index].length : 0;
        // Rows longer than 4 carry (length - 4) / 2 key and value pairs starting at index 3. A row
        // of length 8 gives keys from columns 3 and 5 and values from columns 4 and 6.
        if (length > 4) {
            String[] keys = new String[(length - 4) / 2];
            String[] values = new String[(length - 4) / 2];
            for (; i < (length - 4) / 2; i++) {
                keys[i] = GameCore.mapDescs[index][(i << 1) + 3];
                values[i] = GameCore.mapDescs[index][(i << 1) + 1 + 3];
            }
            loadMap(name, 240, 320, keys, values);
        } else {
            loadMap(name, 240, 320, null, null);
        }
    }

    public final void release() {
        // After this, objects and spareObjects are null, so draw and the movement checks need
        // another load. spawnRecords and core.mapMonsters are kept.
        objects.clear();
        objects = null;
        spareObjects.clear();
        spareObjects = null;
        tileMap.release();
        pathFinder.reset();
        collisionGrid = null;
    }

    public final boolean isWalkable(int col, int row) {
        boolean result;
        // Coordinates outside layer 1 are not walkable.
        if (col >= 0 && row >= 0 && row < tileMap.getRows(1) && col < tileMap.getCols(1)) {
            // Only tile value 1 blocks here, whereas canMove treats every nonzero tile as
            // blocking.
            if (tileMap.getTileAt(1, row, col) == 1) {
                result = false;
            } else {
                for (int i = 0; i < objects.getSize(); i++) {
                    BattleUnit actor = (BattleUnit) objects.get(i);
                    if (isOnScreen(actor.screenX, actor.screenY, actor.width, actor.height) && (col << 4) + 8 - actor.screenX <= actor.width + 12
                            && (row << 4) + 8 - actor.screenY <= actor.height + 5) {
                        // A kind 20 actor blocks any tile whose center is within 16 pixels of it
                        // on both axes.
                        if (actor.mapKind == 20 && Math.abs((col << 4) + 8 - actor.screenX) < 16 && Math.abs((row << 4) + 8 - actor.screenY) < 16) {
                            return false;
                        }
                        // An actor without animation ends the scan and makes the tile walkable,
                        // whatever later actors hold.
                        if (actor.animation == null) {
                            return true;
                        }
                        if (actor.animation.getBoxCount() > 0) {
                            for (int box = 0; box < actor.animation.getBoxCount(); box++) {
                                // Animation boxes whose value at index 1 is 10 block when they
                                // overlap a 12x5 box at the tile center. The box offsets and size
                                // come from indices 2 to 5, relative to the actor.
                                if (actor.animation.getBoxValue(box, (byte) 1) == 10 && GameUtils.rectsOverlap((col << 4) + 8, (row << 4) + 8, 12, 5,
                                        actor.screenX + actor.animation.getBoxValue(box, (byte) 2), actor.screenY + actor.animation.getBoxValue(box, (byte) 3),
                                        actor.animation.getBoxValue(box, (byte) 4), actor.animation.getBoxValue(box, (byte) 5))) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    public final void stopFlash() {
        // Setting -1 clears any countdown left from startFlash.
        flashing = false;
        flashTicks = -1;
    }

    public final String getMapTitle(String name) {
        String title;
        for (int i = 0; i < GameCore.mapDescs.length; i++) {
            // Same matching rule as load: the first row whose key appears past position 0 supplies
            // column 1 as the title.
            if (name.indexOf(GameCore.mapDescs[i][0]) > 0) {
                title = GameCore.mapDescs[i][1];
                return title;
            }
        }
        // Names that match no row get this fixed default title.
        title = "\u65e0\u540d\u4e4b\u5730";
        return title;
    }
}
