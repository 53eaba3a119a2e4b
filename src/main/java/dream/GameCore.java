package dream;

import com.game.actor.ActionTable;
import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.EnemyUnit;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.PngImage;
import com.a.a.image.TextLayout;
import com.game.battle.BattleScene;
import com.game.script.CommandRunner;
import com.game.script.ScriptEngine;
import com.game.script.ScriptExecutor;
import com.game.script.TalkScreen;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.game.world.GameMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Random;
import javax.microedition.media.Player;

public final class GameCore extends Canvas implements Runnable {
   public static int[] intTableA;
   public static int[] intTableB;
   public static Graphics screenGraphics;
   private static Image backgroundImage;
   public static AnimationPlayer arrowAnimation;
   public static Image buttonSheet;
   private static PngImage imageLoader;
   private static Image overlayImage;
   public static Image iconSheet;
   private static int loadStep;
   public static boolean screenLocked;
   public static boolean needsRepaint;
   public static Image titleImage;
   public static Image titleTextImage;
   public static int currentHeroId;
   public static SkillTable skillTable;
   public static AttributeTable attributeTable;
   public static ActionTable actionTable;
   public static ObjectList playerItems;
   public static ObjectList bagItems;
   private static boolean scanningSaves;
   private static long lastTickMillis;
   public static short[][] heroData;
   public static short[][] enemyTable;
   private static short[][] enemyGroupTable;
   public static int[][][] colorTable;
   public static String[][] entryTable;
   public static String[][] heroDescs;
   public static String[][] enemyDescs;
   private static String[][] faceNames;
   private static boolean dialogFlag;
   public static GameMap gameMap;
   public static String mapPath;
   public static KeyInput keyInput;
   public static TextLayout textBox;
   private static TextLayout textPanelTop;
   public static TextLayout textPanelBottom;
   private static boolean inLevel;
   private static boolean exitRequested;
   public static ScriptEngine scriptEngine;
   public static ScriptExecutor scriptExecutor;
   public static CommandRunner commandRunner;
   public static TalkScreen talkScreen;
   private static int savedState;
   private static int previousState;
   private static boolean messageShown;
   private static String messageText;
   private static int animStep;
   private static int animX;
   private static int animY;
   private static int animW;
   private static int animH;
   public static boolean animLoop;
   public static int fxStep;
   public static boolean ready;
   public static String currentScript;
   private static int faceFrame;
   private static int counterA;
   private static int counterB;
   private static int counterC;
   private static int cooldown;
   private static byte[] saveBuffer;
   static String statusLine;
   public static boolean useAltLayout = false;
   public static boolean fastMode = false;
   public static boolean active = false;
   public static Font font = Font.getFont(0, 0, 8);
   private static String storeName = "dream";
   // column indexes into the rectangle tables: [0] x, [1] y, [2] width, [3] height
   private static int colX = 0;
   private static int colY = 1;
   public static int colWidth = 2;
   public static int colHeight = 3;
   /**
    * Each row is x, y, width, height in the sheet, read through colX..colHeight. The index fields
    * below name rows of this table.
    */
   public static short[][] buttonRects = new short[][]{
      {80, 0, 48, 22},
      {80, 23, 48, 22},
      {80, 46, 48, 22},
      {108, 69, 48, 22},
      {129, 0, 48, 22},
      {129, 23, 48, 22},
      {129, 46, 48, 22},
      {108, 92, 48, 22},
      {0, 35, 39, 34},
      {40, 35, 39, 34},
      {0, 0, 39, 34},
      {40, 0, 40, 34},
      {0, 83, 50, 12},
      {50, 83, 49, 11},
      {0, 70, 50, 12},
      {50, 70, 49, 11},
      {0, 83, 50, 12},
      {50, 83, 49, 11},
      {0, 96, 50, 12},
      {50, 96, 49, 11},
      {0, 118, 45, 11},
      {48, 118, 45, 11},
      {0, 130, 45, 11},
      {48, 130, 45, 11},
      {157, 82, 20, 12},
      {157, 69, 20, 12},
      {70, 115, 45, 12},
      {157, 95, 20, 12},
      {116, 116, 17, 11},
      {0, 109, 18, 12},
      {19, 109, 18, 12},
      {134, 115, 43, 12}
   };
   public static int borderBaseIndex = 8;
   public static int offsetY = 12;
   public static int offsetX = 14;
   public static int arrowIconIndex = 16;
   public static int boxRow = 18;
   public static int bottomMargin = 20;
   public static int closeIconIndex = 22;
   // Rows of buttonRects, drawn from titleImage (/UI/ui_1.png).
   private static int leftIcon = 25;
   private static int rightIcon = 24;
   private static int coinSprite = 26;
   private static int checkIcon = 27;
   private static int bottomLeftIcon = 28;
   private static int prevArrow = 29;
   private static int nextArrow = 30;
   private static int clockIcon = 31;
   /**
    * Same x, y, width, height row format as buttonRects. The row fields below index into it.
    */
   public static short[][] cellRects = new short[][]{
      {0, 0, 14, 14},
      {15, 0, 14, 14},
      {0, 15, 14, 14},
      {15, 15, 14, 14},
      {0, 30, 13, 13},
      {0, 44, 13, 13},
      {14, 30, 13, 13},
      {14, 44, 13, 13},
      {30, 0, 45, 12},
      {30, 39, 45, 12},
      {30, 13, 45, 12},
      {30, 26, 45, 12},
      {30, 52, 45, 12},
      {122, 0, 20, 12},
      {122, 13, 20, 12},
      {0, 84, 34, 12},
      {70, 85, 34, 12},
      {35, 84, 34, 12},
      {105, 85, 34, 12},
      {108, 65, 8, 8},
      {39, 65, 6, 8},
      {45, 65, 7, 8},
      {52, 65, 8, 8},
      {60, 65, 8, 8},
      {68, 65, 8, 8},
      {76, 65, 8, 8},
      {84, 65, 8, 8},
      {92, 65, 8, 8},
      {100, 65, 8, 8},
      {116, 65, 5, 8},
      {109, 74, 7, 10},
      {48, 74, 5, 10},
      {53, 74, 7, 10},
      {60, 74, 7, 10},
      {67, 74, 7, 10},
      {74, 74, 7, 10},
      {81, 74, 7, 10},
      {88, 74, 7, 10},
      {95, 74, 7, 10},
      {102, 74, 7, 10},
      {116, 74, 5, 10},
      {0, 72, 34, 12},
      {0, 72, 34, 12},
      {122, 54, 21, 13},
      {122, 40, 21, 13},
      {0, 58, 21, 13},
      {122, 68, 21, 13},
      {122, 26, 21, 13}
   };
   public static int rowA = 0;
   public static int rowB = 4;
   // Rows of cellRects, drawn from backgroundImage (/UI/ui_2.png); the headerRow height also sets
   // the spacing of the stat lines.
   public static int rowBase = 8;
   public static int statRow = 13;
   public static int armorSlotIndex = 14;
   public static int accessorySlotIndex = 15;
   public static int closeIconIndex2 = 17;
   public static int barRow = 19;
   private static int barSprite = 30;
   public static int headerRow = 41;
   public static int closeRow = 43;
   // largest panel width
   public static int panelWidth = 176;
   // largest panel height
   public static int panelHeight = 208;
   private static int[] slotIndexes = new int[]{0, 1, 2, 3};
   private static int slotCount = 3;
   // Sized with a literal 3, which must stay equal to slotCount.
   private static boolean[] slotFlagsA = new boolean[3];
   /**
    * slotCount is declared earlier, so this array gets length 3.
    */
   private static boolean[] slotFlagsB = new boolean[GameCore.slotCount];
   private static int flagDuration = 2;
   private static int[] flagTimers = new int[GameCore.slotCount];
   public static String versionTag = "6";
   public static boolean hintShown = true;
   private static int recordSlots = 3;
   private static long[] saveTimes = new long[3];
   private static int[][] saveStats;
   private static boolean[] loadedFlags;
   private static int[] recordIds;
   public static String firstDialogPath;
   private static String firstMapPath;
   public static int gameState;
   public static int menuRows;
   private static int colorTeal;
   private static int colorDarkRed;
   private static int colorOrange;
   private static int colorYellow;
   public static int listAreaHeight;
   public static boolean chargeOpen;
   private static byte[][] chargeTable;
   private static String[] chargeLetters;
   private static String[] twoDigitNumbers;
   private static String[][] smsCommands;
   public static int chargeIndex;
   private static String jarSize;
   private static String appName;
   private static String gameCode;
   private boolean pendingRedraw;
   private long frameStart;
   private boolean reverseSlide;
   private int slideX;
   private int selectedItem;
   private int listCursor;
   private int itemCursor;
   private int dialogState;
   private Image[] logoImages;
   private Image listPanel;
   private Image titleBuffer;
   // bag grid image
   public Image slotSheet;
   private Image background;
   private Image mapImage;
   public ObjectList visibleItems;
   private ObjectList candidates;
   public Hero player;
   public BattleUnit selectedUnit;
   public boolean dirty;
   public boolean changed;
   private ObjectList pendingList;
   private ObjectList battleList;
   public ObjectList entries;
   public ObjectList elementList;
   private AnimationPlayer heroAnim;
   public ObjectList equippedItems;
   private ObjectList activeParty;
   /**
    * Party screens show three heroes at a time. listOffset is the first one shown, viewY is the
    * position 0..2, and listOffset + viewY is the selected hero.
    */
   private int listOffset;
   private boolean introDone;
   private String scriptPath;
   private String dialogLabel;
   private Player musicPlayer;
   private int frameCounter;
   private long startTime;
   private int detailScroll;
   private int cardHeight;
   private byte animTick;
   private byte fadeLevel;
   private boolean busy;
   private boolean canLoad;
   public boolean battleActive;
   public int nextScreen;
   private Image battleBackground;
   private boolean fastAnimation;
   private int[] pathX;
   private int[] pathY;
   private boolean scrolling;
   private int scrollX;
   private int scrollY;
   private boolean shaking;
   private boolean flashing;
   private int flashTimer;
   private int dataCount;
   public boolean menuOpen;
   public int menuSelection;
   private boolean menuLocked;
   private int menuTimer;
   private Image menuBackground;
   private Image cursorImage;
   private Image infoPanel;
   private Image shopBackground;
   private Image itemIconSheet;
   private int shopIndex;
   private ObjectList shopItems;
   private Image statPanel;
   private Graphics bufferGraphics;
   private boolean bufferReady;
   private Image bufferImage;
   private String shopTitle;
   private Image buttonPanel;
   public boolean showStatus;
   public boolean showMap;
   private int scrollLimit;
   private int pageIndex;
   private int pageOffset;
   private int pageSize;
   private int columnCount;
   private int columnWidth;
   private int priceOffset;
   public boolean showing;
   private int itemCount;
   private int tabCount;
   private boolean filterEnabled;
   public boolean confirmOpen;
   private String[] headerText;
   private boolean hideCharacters;
   private boolean damageShown;
   private int stepsLeft;
   private int pointerY;
   private boolean typeFlag;
   private int anchorX;
   private int anchorY;
   private int[] headerWidths;
   private int[] cardWidths;
   private int cursorTab;
   private int cursorItem;
   public boolean[] optionFlags;
   private int activeFocus;
   // Quantity in the item/price dialogs; kept in 1..min(99, [1] of the selected entry).
   private int hoveredIndex;
   public int tabOffset;
   private int dialogWidth;
   private boolean paintedOnce;
   private boolean refreshPending;
   private int dialogHeight;
   private int headerHeight;
   private int messageDelay;
   private int heroHealth;
   private int heroMana;
   private int heroLevel;
   private int groupSize;
   private int subOffset;
   public boolean chargeVisible;
   private int chargeX;
   private int chargeY;
   private int chargeCount;
   private int chargeStep;
   private int chargeTimer;
   private boolean chargeSent;
   private int chargeResult;
   private int cardSpacing; // fade phase, 0..2
   private int rowsVisible;
   private int selectedOption;
   private byte[][] recordData;
   private String chargeText;
   private String[][] chargeLabels;
   public int chargeItem;
   public int chargeType;
   public int viewX;
   public int viewY;
   public int viewMode;
   private boolean firstFrame = true;
   private boolean paused = false;
   private int fadeSteps = 3;
   /**
    * Instance initializers run in declaration order, so buttonHeight (buttonRects[8] height, 34)
    * must come before the fields that use it.
    */
   private int buttonHeight = GameCore.buttonRects[GameCore.borderBaseIndex][GameCore.colHeight];
   /**
    * 48 + 39 * 2 = 126.
    */
   private int menuWidth = GameCore.buttonRects[0][GameCore.colWidth] + GameCore.buttonRects[GameCore.borderBaseIndex][GameCore.colWidth] * 2;
   private int buttonSpacing = 1;
   /**
    * (320 - 34) / 2 = 143.
    */
   private int buttonLeft = (320 - buttonHeight) / 2;
   /**
    * Centers slotIndexes.length (4) buttons with 1-pixel gaps: (320 - 136 - 3) / 2 = 90.
    */
   private int slotRowLeft = (320 - GameCore.slotIndexes.length * buttonHeight - (GameCore.slotIndexes.length - 1) * buttonSpacing) / 2;
   /**
    * (240 - 126) / 2 = 57.
    */
   private int menuTop = (240 - menuWidth) / 2;
   private int menuState = 0;
   private int visibleRows = 3;
   private int flagCount = 5;
   /**
    * flagCount is declared above, so it is already 5 here.
    */
   public boolean[] heroUnlocked = new boolean[flagCount];
   /**
    * The static block has already set firstMapPath, so both paths start as the first map.
    */
   public String lastMapPath = GameCore.firstMapPath;
   public String currentMapPath = GameCore.firstMapPath;
   // chances for the number of enemies in an encounter
   private int probabilityA;
   private int probabilityB;
   private int probabilityC;
   private int probabilityD;
   private int eventA;
   private int eventB;
   private int probabilityE;
   private int probabilityF;
   private byte frameDelay;
   // Rows of sprite rectangles in slotSheet. The *IconRow and icon fields below index into them.
   private short[][] slotIconTable;
   private int noneIconRow;
   private int currentIconRow;
   private int typeIcon1;
   private int typeIcon2;
   private int weaponIcon;
   private int altWeaponIcon;
   private int potionIconRow;
   private int scrollIconRow;
   private int gemIconRow;
   private int coinIconRow;
   private int lockIconRow;
   private boolean musicEnabled;
   private boolean saveRequested;
   private int[][] slotOffsets;
   private int subIndex;
   private int[][] cardStats;
   public int fadeValue;
   public BattleScene renderer;
   private ObjectList pendingUnits;
   private int rowsPerPage;
   public int itemsPerPage;
   private int slotLimit;
   private int maxValue;
   private int lineHeight;
   private int lineOffset;
   private int lineCount;
   private int scrollSpeed;
   private int tabWidth;
   private int tabGap;
   public int dialogSize;
   private int dialogPadding;
   private String overwritePrompt;
   private int confirmOptions;
   private int confirmRows;
   private int confirmCols;
   private int savedMapX;
   private int savedMapY;
   private boolean savedFollow;
   public boolean chargeFinished;
   private boolean chargeBusy;
   private SmsSender smsSender;
   public int chargeDelay; // fade duration
   private int chargeRetries; // length of fade phase 1 (cardSpacing == 1)
   private int promptWidth;
   private int promptHeight;

   static {
      int[] dims = {recordSlots, 5};
      // Same result as new int[recordSlots][5]: one row of 5 ints per save slot.
      saveStats = (int[][]) Array.newInstance(int.class, dims);
      loadedFlags = new boolean[recordSlots];
      recordIds = new int[recordSlots];
      firstDialogPath = "/gut/01.dlg";
      firstMapPath = "/spa/0101.spa";
      gameState = 0;
      menuRows = 14;
      colorTeal = 32356;
      colorDarkRed = 10354438;
      colorOrange = 16731648;
      colorYellow = 16774656;
      // 240 - 14 * 2 - 20 = 192.
      listAreaHeight = 240 - cellRects[0][colHeight] * 2 - 20;
      chargeOpen = false;
      // Each row holds 5 bytes. The table is passed with smsCommands to loadSaveFile in the
      // constructor.
      chargeTable = new byte[][]{{5, 0, 20, 1, 2}, {1, -1, 20, 1, 9}, {1, -1, 20, 1, 13}, {1, -1, 20, 1, 14}, {4, 0, 20, 1, 6},
            {1, -1, 20, 1, 17}, {1, -1, 20, 1, 11}, {1, -1, 20, 1, 17}, {2, -1, 20, 1, 1}, {2, -1, 20, 1, 1},
            {1, -1, 20, 2, 17}, {1, -1, 20, 2, 17}};
      chargeLetters = new String[]{"T", "O", "M", "S", "I", "Z"};
      // Index i holds i zero-padded to two digits, for values 0..19.
      twoDigitNumbers = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19"};
      smsCommands = new String[][]{{"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
            {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
            {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"}, {"10086", "GTSYXYD"},
            {"10086", "GTSYXYD"}, {"10086", "GTSCHK"}};
      chargeIndex = 0;
      jarSize = "540K";
      appName = MainMidlet.appName;
      gameCode = "143";
   }

   public GameCore() {
      new Random();
      probabilityA = 75;
      probabilityB = 25;
      probabilityC = 60;
      probabilityD = 40;
      eventA = 0;
      eventB = 0;
      probabilityE = 50;
      probabilityF = 50;
      frameDelay = 13;
      int[] iconOrder = {0, 1, 2, 3, 4, 5, 6};
      short[][] labelRects = {{0, 0, 49, 12}, {0, 14, 49, 12}, {0, 84, 49, 12}, {0, 56, 49, 12}, {0, 42, 49, 12},
            {0, 112, 49, 12}, {0, 98, 49, 12}};
      slotIconTable = new short[][]{{0, 0, 17, 17}, {18, 36, 17, 17}, {0, 36, 17, 17}, {0, 18, 17, 17}, {0, 54, 17, 17},
            {18, 54, 17, 17}, {18, 36, 17, 17}, {18, 18, 17, 17}, {0, 18, 17, 17}, {18, 0, 17, 17}, {0, 72, 17, 17},
            {18, 72, 9, 9}};
      noneIconRow = 0;
      currentIconRow = 1;
      typeIcon1 = 2;
      typeIcon2 = 4;
      weaponIcon = 5;
      altWeaponIcon = 6;
      potionIconRow = 7;
      scrollIconRow = 8;
      gemIconRow = 9;
      coinIconRow = 10;
      lockIconRow = 11;
      musicEnabled = false;
      saveRequested = false;
      slotOffsets = new int[][]{{6, 42}, {28, 44}, {60, 42}, {81, 44}, {6, 55}, {28, 57}, {60, 55}, {81, 57}};
      subIndex = 0;
      cardStats = new int[][]{{0, 0, 22, 77}, {22, 0, 22, 77}, {44, 0, 22, 92}, {66, 0, 22, 77}, {88, 0, 22, 77},
            {154, 0, 22, 85}, {110, 0, 22, 77}, {132, 0, 22, 77}};
      fadeValue = 0;
      renderer = new BattleScene(this);
      pendingUnits = new ObjectList();
      rowsPerPage = 3;
      itemsPerPage = 6;
      slotLimit = 5;
      maxValue = 100;
      lineHeight = 16;
      lineOffset = 0;
      lineCount = 5;
      scrollSpeed = 3;
      // cellRects[8] width, 45.
      tabWidth = cellRects[rowBase][colWidth];
      tabGap = 3;
      // 14 * 3 = 42.
      dialogSize = cellRects[0][colHeight] * 3;
      dialogPadding = 3;
      overwritePrompt = "\u662f\u5426\u8986\u76d6\uff1f";
      confirmOptions = 2;
      confirmRows = 3;
      confirmCols = 3;
      savedMapX = -1;
      savedMapY = -1;
      savedFollow = false;
      chargeFinished = false;
      chargeBusy = false;
      font.getHeight();
      smsSender = new SmsSender();
      chargeDelay = 100;
      chargeRetries = 10;
      setFullScreenMode(true);
      keyInput = new KeyInput(this);
      Display.getDisplay(MainMidlet.instance).setCurrent((Displayable) this);
      Font.getDefaultFont().getHeight();
      loadSaveFile("GTSCharge", chargeTable, smsCommands, 240, 320);
      // the prompt box is at least wide enough for two buttons
      promptWidth = cellRects[0][colWidth] * 2 + font.stringWidth(overwritePrompt);
      // If the prompt text is narrower than two accessory cells plus a 5-pixel gap (34 * 2 + 5 =
      // 73), the width is based on the cells instead: 28 + 73 = 101.
      if (font.stringWidth(overwritePrompt) < cellRects[accessorySlotIndex][colWidth] * 2 + 5) {
         promptWidth = cellRects[0][colWidth] * 2 + cellRects[accessorySlotIndex][colWidth] * 2 + 5;
      }
      // Two 14-pixel borders, one text line, and one 12-pixel button row.
      promptHeight = cellRects[0][colHeight] * 2 + font.getHeight() + cellRects[accessorySlotIndex][colHeight];
      // The script is loaded and the game initialized before textBox exists and before the thread
      // starts.
      loadScript(GameText.lines[0]);
      initGame();
      textBox = new TextLayout(font.getHeight(), 0);
      new Thread(this).start();
      // While this is true, readStageData reads only slot headers.
      scanningSaves = true;
   }

   /**
    * 0..99 is looked up in SkillTable and 100..200 in attributeTable. Anything else, including
    * negatives, gives null.
    */
   public static String lookupName(int index) {
      return index >= 0 && index <= 99
         ? SkillTable.getName(index)
         : (index >= 100 && index <= 200 ? attributeTable.getName(index) : null);
   }

   /**
    * Sets the flag in slotFlagsB. Both flag arrays share flagTimers, so marking either restarts
    * the slot's timer at flagDuration (2). slot must be below slotCount (3).
    */
   private static void markFlagA(int slot) {
      slotFlagsB[slot] = true;
      flagTimers[slot] = flagDuration;
   }

   /**
    * Sets the flag in slotFlagsA and restarts the shared timer for the slot.
    */
   private static void markFlagB(int slot) {
      slotFlagsA[slot] = true;
      flagTimers[slot] = flagDuration;
   }

   /**
    * Tries a 6-pixel step, then a 2-pixel step. If neither fits and a positive obstacle id is
    * found, it tries to push that obstacle by 2. Otherwise the hero only turns. Directions: 0 is
    * +Y, 1 is -X, 2 is +X, 3 is -Y; other values move nothing.
    */
   private void stepHero(int direction) {
      // stepsLeft drops on every call, even when the hero is blocked and only turns.
      stepsLeft--;
      this.player.cooldown = direction;
      boolean flag = false;
      // offset is used only when a step fits, and it is always overwritten with 6 or 2 first.
      int offset = 6;
      if (gameMap.canMove(this.player, 6, this.player.cooldown, 12, 5)) {
         flag = true;
         offset = 6;
      } else if (gameMap.canMove(this.player, 2, this.player.cooldown, 12, 5)) {
         flag = true;
         offset = 2;
      }

      if (flag) {
         switch (direction) {
            case 0:
               this.player.screenY += offset;
               break;
            case 1:
               this.player.screenX -= offset;
               break;
            case 2:
               this.player.screenX += offset;
               break;
            case 3:
               this.player.screenY -= offset;
               break;
            default:
               break;
         }

         this.player.onDamaged(1);
         this.player.animation.changeSequence(this.player.moveRange, (byte)0);
      } else {
         int trigger = gameMap.findBlockingActor(this.player, this.player.cooldown, 6);
         if (trigger > 0) {
            if (gameMap.pushActor(this.player, trigger, 2)) {
               switch (direction) {
                  case 0:
                     this.player.screenY += 2;
                     break;
                  case 1:
                     this.player.screenX -= 2;
                     break;
                  case 2:
                     this.player.screenX += 2;
                     break;
                  case 3:
                     this.player.screenY -= 2;
                     break;
                  default:
                     break;
               }

               // A successful push passes 16 instead of the 1 passed on every other path.
               this.player.onDamaged(16);
            } else {
               gameMap.steer((BattleUnit) this.player, 4, direction);
               this.player.onDamaged(1);
            }
         } else {
            gameMap.steer((BattleUnit) this.player, 4, direction);
            this.player.onDamaged(1);
         }
      }
   }

   /**
    * Only the first row whose column 0 equals type is checked. Later rows with the same type are
    * ignored, and no match gives false.
    */
   private static boolean hasSpecialEnemy(int type) {
      boolean result = false;
      int i = 0;

      while (i < enemyTable.length) {
         if (enemyTable[i][0] != type) {
            i++;
            continue;
         }
         if (enemyTable[i][EnemyUnit.statIndex] == 2) {
            result = true;
         }
         break;
      }

      return result;
   }

   /**
    * The shop file is parsed again on every call. Row layout: column 0 is the shop id, and each
    * later column is an item id. Each item becomes an {itemId, 1} pair. Only the first matching
    * row is used.
    */
   public static ObjectList loadShopItems(int id) {
      short[][] shopData = GameUtils.parseShortTable("/script/shop.att", null);
      ObjectList result = new ObjectList();

      for (int i = 0; i < shopData.length; i++) {
         if (shopData[i][0] == id) {
            for (int j = 0; j < shopData[i].length - 1; j++) {
               int[] item = new int[]{shopData[i][j + 1], 1};
               result.add(item);
            }

            return result;
         }
      }

      // An unknown id returns null, not an empty list, so callers must check for it.
      result = null;
      return result;
   }

   /**
    * Category 0 assigns the playerItems list itself, so changes through visibleItems reach
    * playerItems. Category 2 builds a new list of bag items whose target kind is 1 or 2. Any other
    * type leaves visibleItems as it was.
    */
   private void applyCategory(int type) {
      switch (type) {
         case 0:
            visibleItems = playerItems;
            break;
         case 1:
            visibleItems = collectItems(0, (Hero) null);
            break;
         case 2:
            ObjectList filtered = new ObjectList();

            for (int i = 0; i < bagItems.getSize(); i++) {
               if (attributeTable.getTargetKind(((int[])bagItems.get(i))[0]) == 1 || attributeTable.getTargetKind(((int[])bagItems.get(i))[0]) == 2) {
                  filtered.add((int[])bagItems.get(i));
               }
            }

            visibleItems = filtered;
            break;
         default:
            break;
      }
   }

   // Reads one save record; while scanning saves only the slot header is read.
   private boolean readStageData(int id) throws IOException {
      boolean result = false;
      byte[] stageData = null;

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         if (scanningSaves) {
            // Fewer than id + 1 records means this slot was never written. It returns false and
            // leaves loadedFlags and recordIds unchanged.
            if (store.getNumRecords() < id + 1) {
               store.closeRecordStore();
               return result;
            }

            stageData = store.getRecord(id + 1);
         } else {
            // Outside a scan, id is a slot index, and the record number comes from the mapping
            // filled during the scan.
            stageData = store.getRecord(recordIds[id]);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

      ByteArrayInputStream stream = new ByteArrayInputStream(stageData);
      DataInputStream dis = new DataInputStream(stream);
      byte index = dis.readByte();
      if (scanningSaves) {
         // The slot comes from the record's own first byte, not from id, so records need not be
         // stored in slot order.
         loadedFlags[index] = true;
         recordIds[index] = id + 1;
      }

      byte valueCount = dis.readByte();

      // valueCount must be at most 5, the width of each saveStats row. A larger count throws
      // ArrayIndexOutOfBoundsException.
      for (int j = 0; j < valueCount; j++) {
         saveStats[index][j] = dis.readInt();
      }

      saveTimes[index] = dis.readLong();
      if (!scanningSaves) {
         // The length is a signed byte, so a string holds at most 127 chars. A negative length
         // yields an empty string.
         byte length = dis.readByte();
         String text = "";

         for (int j = 0; j < length; j++) {
            text = text + dis.readChar();
         }

         this.lastMapPath = text;
         length = dis.readByte();
         text = "";

         for (int j = 0; j < length; j++) {
            text = text + dis.readChar();
         }

         this.currentMapPath = text;
         GameMap.mapTitle = gameMap.getMapTitle(this.currentMapPath);
         // fastMode is recomputed on every full load rather than taken from the record.
         if (findMapLevel() == 2) {
            fastMode = true;
         } else {
            fastMode = false;
         }

         for (int j = 0; j < 5; j++) {
            this.readLayout(dis);
         }

         readPoints(dis);
         loadEntries(dis);
         loadCatalog(dis);
         versionTag = "" + dis.readChar();
         hintShown = dis.readBoolean();

         // The number of booleans read equals heroUnlocked.length (flagCount, 5). Changing
         // flagCount changes the save format.
         for (int j = 0; j < this.heroUnlocked.length; j++) {
            this.heroUnlocked[j] = dis.readBoolean();
         }

         this.savedMapX = dis.readInt();
         this.savedMapY = dis.readInt();
         this.savedFollow = dis.readBoolean();
      }

      dis.close();
      result = true;
      return result;
   }

   /**
    * Keeps the name of the first scene script. The script engine does not exist yet; runLoadStep
    * hands currentMapPath to it when a game starts.
    */
   private void loadScript(String path) {
      this.currentMapPath = path;
   }

   /**
    * The state machine starts at the logo (state 0).
    */
   private void initGame() {
      gameState = 0;
   }

   /**
    * The game logic runs inside paint, so a frame of logic is a repaint request.
    */
   private void tickLogic() {
      repaint();
   }

   /**
    * Waits until the requested paint has run.
    */
   private void renderScene() {
      serviceRepaints();
   }

   /**
    * Draws the player's hit points between the two side bars of the map screen.
    */
   private void drawPlayerStatus() {
      screenGraphics.setClip(0, 0, 240, 320);
      screenGraphics.setColor(16777215);
      screenGraphics.drawString(this.player.initialHp + "/" + this.player.maxHp, 120, 304, 17);
   }

   /**
    * Writes value with leading zeros up to digits characters, so 7 with 2 digits gives "07".
    * Longer numbers are kept whole.
    */
   private static String padNumber(int value, int digits) {
      String text = "" + value;

      while (text.length() < digits) {
         text = "0" + text;
      }

      return text;
   }
}
