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
import com.game.world.Monster;
import java.io.DataOutputStream;
import com.a.a.image.Sprite;
import javax.microedition.media.MediaException;
import com.game.world.SkillBar;
import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import java.io.ByteArrayOutputStream;



public final class GameCore extends Canvas implements Runnable {
   public static int[] intTableA;
   public static int[] intTableB;
   public static Graphics screenGraphics;
   public static Image backgroundImage;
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
   String scriptPath;
   private String dialogLabel;
   Player musicPlayer;
   private int frameCounter;
   private long startTime;
   private int detailScroll;
   private int cardHeight;
   private byte animTick;
   public byte fadeLevel;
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
   boolean musicEnabled;
   private boolean saveRequested;
   private int[][] slotOffsets;
   int subIndex;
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
    * Tries a 6-pixel step, then a 2-pixel step. If neither fits and an obstacle is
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
         if (trigger >= 0) {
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

    /**
     * Each entry owns four bytes of saveBuffer starting at index * 4; byte 0 picks whether byte 1
     * is a day limit or a simple on/off value.
     */
    public static boolean isChargeValid(int index) {
        byte[] recordData = null;
        boolean valid;
        if (saveBuffer[index << 2] == 0) {
            try {
                recordData = RecordStore.openRecordStore("GTSCharge", true).getRecord(2);
            } catch (Exception e) {
            }
            // Record 2 holds a day number; the entry stays valid while fewer days than its limit
            // have passed since then (a limit of -1 never runs out).
            int high = ((recordData[0] << 24) & 0x7F000000) + ((recordData[1] << 16) & 0x00FF0000)
                    + ((recordData[2] << 8) & 0x0000FF00);
            // The four record bytes form a big-endian day number with the top bit masked off, e.g.
            // bytes 0, 0, 0x4A, 0x10 give 0x4A10 = 18960.
            int total = ((recordData[3]) & 0x000000FF) + high;
            // A stored 0xFF reads back as -1, so it is compared through the same byte cast.
            if (saveBuffer[(index << 2) + 1] == (byte) 0xFF) {
                valid = true;
            } else {
                // Milliseconds divided down to whole days since the epoch; with a stored day of
                // 18960 and today 18965, a limit of 6 is still valid and a limit of 5 is not.
                valid = (int) (System.currentTimeMillis() / 1000L / 60L / 60L / 24L)
                        - total < saveBuffer[(index << 2) + 1];
            }
        } else {
            // In this mode byte 1 is a flag: any nonzero value counts as valid.
            valid = saveBuffer[(index << 2) + 1] != 0;
        }
        return valid;
    }

    private void initSound() {
        commandRunner = new CommandRunner();
        talkScreen = new TalkScreen(this);
        commandRunner.setTarget(talkScreen);
        scriptEngine = new ScriptEngine(3);
        scriptExecutor = new ScriptExecutor(this);
        scriptEngine.setHandler(scriptExecutor);
    }

    private boolean consumeCharge(int index) {
        // The message is built from the fixed parts around the name picked by column 0 of the
        // entry's recordData row and the entry's own code.
        String sms = jarSize + "076" + appName + chargeLetters[recordData[index][0]] + twoDigitNumbers[index]
                + gameCode + "00000";
        boolean ok = false;
        // Bookkeeping only happens after sendSms reports success; a failed send leaves saveBuffer
        // untouched and returns false.
        if (sendSms(sms, "1060000000")) {
            saveBuffer[(index << 2) + 3]--;
            // Byte 3 counts sends still needed; once it reaches zero or below, column 1 of the
            // table either sets byte 1 to 0xFF or is added to it.
            if (saveBuffer[(index << 2) + 3] <= 0) {
                if (recordData[index][1] == (byte) 0xFF) {
                    saveBuffer[(index << 2) + 1] = recordData[index][1];
                } else {
                    saveBuffer[(index << 2) + 1] += recordData[index][1];
                }
            }
            try {
                // The whole array is rewritten to record 1; a failed write is ignored, so the
                // in-memory change and the true result stand.
                RecordStore.openRecordStore("GTSCharge", true).setRecord(1, saveBuffer, 0, saveBuffer.length);
            } catch (Exception e) {
            }
            ok = true;
        }
        return ok;
    }

    /**
     * Same counter and grant rules as consumeCharge, but without sending a message.
     */
    private void decrementCharge(int index) {
        saveBuffer[(index << 2) + 3]--;
        if (saveBuffer[(index << 2) + 3] <= 0) {
            if (recordData[index][1] == (byte) 0xFF) {
                saveBuffer[(index << 2) + 1] = recordData[index][1];
            } else {
                saveBuffer[(index << 2) + 1] += recordData[index][1];
            }
        }
        try {
            RecordStore.openRecordStore("GTSCharge", true).setRecord(1, saveBuffer, 0, saveBuffer.length);
        } catch (Exception e) {
        }
    }

    // Maps a key code to its bit in the key state mask.
    private static int keyToBit(int code) {
        // Unknown key codes map to 0, so they never match any mask passed to isPressed.
        int bit = 0;
        switch (code) {
            // Each negative code and its positive twin share one bit, so either form of the key
            // sets the same flag.
            case -7:
            case 7:
                bit = 262144;
                break;
            case -6:
            case 6:
                bit = 131072;
                break;
            case -5:
            case 5:
                bit = 4096;
                break;
            case -4:
            case 4:
                bit = 8192;
                break;
            case -3:
            case 3:
                bit = 2048;
                break;
            case -2:
            case 2:
                bit = 16384;
                break;
            case -1:
            case 1:
                bit = 1024;
                break;
            case '#':
                bit = 65536;
                break;
            case '*':
                bit = 32768;
                break;
            // The digit characters take the low bits 1 through 512, in order.
            case '0':
                bit = 1;
                break;
            case '1':
                bit = 2;
                break;
            case '2':
                bit = 4;
                break;
            case '3':
                bit = 8;
                break;
            case '4':
                bit = 16;
                break;
            case '5':
                bit = 32;
                break;
            case '6':
                bit = 64;
                break;
            case '7':
                bit = 128;
                break;
            case '8':
                bit = 256;
                break;
            case '9':
                bit = 512;
                break;
            default:
                break;
        }
        return bit;
    }

    private void drawDownloadScreen() {
        screenGraphics.setClip(0, 0, 240, 320);
        // Up to here the clip covers the full 240 x 320 screen.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 300, 20);
        screenGraphics.drawString("\u8fd4\u56de", 240 - 35, 300, 20);
        if (bufferImage != null) {
            screenGraphics.drawImage(bufferImage, 120 - (bufferImage.getWidth() >> 1), 2, 20);
        }
        drawPanel(30, 43, 180, 240, 0xA6BB, false);
        drawPanel(32, 45, 176, 236, 0xA8F1F7, true);
        drawTitleButton(screenGraphics, 35, 270 + 18);
        drawTitleButton2(screenGraphics, 190, 270 + 18);
        drawBoldOutlinedText(120, font.getHeight() / 2 + 30 + 18, shopTitle, 0x34AEC9, 0xFFFFFF);
        drawWidgetScrolled(textBox, chargeStep, 35, font.getHeight() + 30 + 18, 170, 220 - font.getHeight() + 2,
                0x34AEC9);
        drawBar(chargeStep, chargeTimer, chargeResult, 200, font.getHeight() + 30 + 18, 3, 220 - font.getHeight(),
                0xA6BB, 0xA8F1F7);
        // 4096 is the bit for codes 5 and -5, and 8192 the bit for codes 4 and -4.
        if (keyInput.isPressed(4096)) {
            try {
                MainMidlet.instance
                        .openUrl("http://wap.gamestore.example/FriendDownload/FriendDownload" +
                                ".aspx?gameID=11&brandID=3&seriesID=52&flag=1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (keyInput.isPressed(8192)) {
            bufferImage = null;
            gameState = 2;
        } else if (keyInput.isPressed(131328)) {
            // Scrolling only happens when the text is longer than the view; with 10 rows and 4
            // visible, chargeStep runs 0..6 and a step to 7 wraps back to 0.
            if (chargeTimer < chargeResult) {
                chargeStep++;
                if (chargeStep + chargeTimer > chargeResult) {
                    chargeStep = 0;
                }
            }
        } else if (keyInput.isPressed(16388)) {
            if (chargeTimer < chargeResult) {
                chargeStep--;
                if (chargeStep < 0) {
                    chargeStep = chargeResult - chargeTimer;
                }
            }
        }
    }

    /**
     * Sets the cooldown and zeroes all three counters together, so they always start from the same
     * point.
     */
    private static void setState2(int delay) {
        cooldown = delay;
        counterA = 0;
        counterB = 0;
        counterC = 0;
    }

    private boolean isTimedOut() {
        // True once more than one second has passed since startTime.
        return System.currentTimeMillis() - startTime > 1000L;
    }

    private void drawTitle() throws IOException {
        if (!menuOpen) {
            if (listPanel == null) {
                listPanel = GameUtils.loadImage("/title_240x320.png");
                // The same title file is also loaded through PngImage so a keepColors copy can be
                // made; the loader is dropped once toImage has produced it.
                imageLoader = new PngImage("/title_240x320.png", (byte) 1);
                imageLoader.keepColors(new int[] { 0xFEFEFE }, 0);
                titleBuffer = imageLoader.toImage();
                imageLoader = null;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            GameUtils.drawImage(screenGraphics, titleBuffer, ((240 - titleBuffer.getWidth()) / 2), (320 - titleBuffer.getHeight()) / 2);
            // Only the top fadeLevel percent of the image is drawn, e.g. a 320-pixel-high image at
            // fadeLevel 50 shows its top 160 rows.
            GameUtils.drawImageClipped(screenGraphics, listPanel, ((240 - listPanel.getWidth()) / 2),
                    ((320 - listPanel.getHeight()) / 2), 0, 0, listPanel.getWidth(),
                    listPanel.getHeight() * fadeLevel / 100);
        } else {
            // The text is loaded and wrapped once per visit; menuLocked stops this from
            // repeating every frame.
            if (!menuLocked) {
                menuLocked = true;
                textBox.loadWithArg("/script/word.att", 7, Integer.toString(menuSelection));
                textBox.wrapText(font, 4, 230, 320);
                textBox.setColorEnabled(false);
                menuTimer = textBox.getWidth();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            drawWidget(textBox, 1, 0, (320 - menuTimer) / 2, 4, 0xFFFFFF);
        }
        // When the fade is done, the images are released and both flags are reset, so the next
        // visit loads everything again.
        if (fadeLevel >= 100) {
            listPanel = null;
            titleBuffer = null;
            menuOpen = false;
            menuLocked = false;
        }
    }

    private void initMenu() {
        cursorImage = GameUtils.loadImage("/com_logo.png");
        menuBackground = GameUtils.loadImage("/screen_title.png");
        infoPanel = GameUtils.loadImage("/title_240x320.png");
        shopBackground = GameUtils.loadImage("/title_button.png");
        itemIconSheet = GameUtils.loadImage("/title_arrow.png");
        shopItems = new ObjectList();
        // The selector holds the indices 0 .. cardStats.length - 1 as Integer objects.
        for (int i = 0; i < cardStats.length; i++) {
            shopItems.add(new Integer(i));
        }
        subIndex = 0;
        shopIndex = 0;
        playMusic(GameConfig.musicPaths[0]);
        updateMusic();
        savedMapX = -1;
        savedMapY = -1;
    }

    private void drawIntro() {
        // fadeValue counts frames of the intro; frame 1 only sets up the model and music.
        fadeValue++;
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (fadeValue == 1) {
            player.setScreenPos(120, 160);
            player.loadModel(2);
            player.animation.setPlayMode((byte) 3);
            player.animation.changeSequence(0, (byte) 3);
            playMusic("---");
            updateMusic();
        } else {
            if (fadeValue < 30) {
                // (fadeValue % 2) % 4 is just fadeValue % 2, so the animation alternates between
                // frames 0 and 1.
                player.animation.changeSequence(((fadeValue % 2) % 4), (byte) 3);
            }
            if (fadeValue == 30) {
                player.animation.setPlayMode((byte) 3);
                player.animation.changeSequence(12, (byte) 3);
            }
            if (fadeValue > 30) {
                // This loop runs only past frame 30, where (fadeValue - 15) / 4 is already at
                // least 4 (e.g. (31 - 15) / 4 = 4), so all four glyphs are drawn from the first
                // frame.
                for (int i = 0; i < (((((fadeValue - 15) / 4) > 4) ? 4 : ((fadeValue - 15) / 4))); i++) {
                    switch (i) {
                        case 0:
                            drawShadowText("\u6e38", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 1:
                            drawShadowText("\u620f", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 2:
                            drawShadowText("\u5931", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                        case 3:
                            drawShadowText("\u8d25", (i * 20) + 80, 213, 68, 0x368FB5, 0xFFFFFF);
                            break;
                    }
                }
            }
            player.animation.draw(screenGraphics, 120, 160);
            talkScreen.isPopWindowDone();
            // After frame 45 the intro hands over to state 2 and builds the menu.
            if (fadeValue > 45) {
                gameState = 2;
                initMenu();
            }
        }
    }

    private void drawMusicPrompt() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, 240, 320);
        drawShadowText("\u662f\u5426\u6253\u5f00\u6e38\u620f\u97f3\u4e50", 240 / 2, 320 / 2, 65, 0x368FB5, 0xFFFFFF);
        drawShadowText("\u5f00\u542f", 10, 310, 36, 0x368FB5, 0xFFFFFF);
        drawShadowText("\u5173\u95ed", 240 - 10, 310, 40, 0x368FB5, 0xFFFFFF);
        // Either choice moves on to the menu; only musicEnabled differs.
        if (keyInput.isPressed(4096)) {
            musicEnabled = true;
            gameState = 2;
            initMenu();
        } else if (keyInput.isPressed(8192)) {
            musicEnabled = false;
            gameState = 2;
            initMenu();
        }
    }

    private void drawMusicSettings() {
        if (menuBackground == null) {
            menuBackground = GameUtils.loadImage("/screen_title.png");
        }
        screenGraphics.setClip(0, 0, 240, 320);
        GameUtils.drawImage(screenGraphics, menuBackground, 0 + BattleScene.pendingCount, 0 + BattleScene.comboCounter);
        BattleScene.fillPattern(null, screenGraphics, 0, 0, 240, 320);
        // The panel is one and a half font heights tall, e.g. 24 pixels for a 16-pixel font.
        int textHeight = font.getHeight() * 3 / 2;
        drawPanel(40, (320 - textHeight) / 2 - 15, 160, textHeight, 0xA6BB, true);
        drawPanel(120, (320 - textHeight) / 2 - 15 + 4, 72, textHeight - 8, 0xA8F1F7, false);
        drawShadowText("\u6e38\u620f\u97f3\u4e50", 46, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        if (musicEnabled) {
            drawShadowText("\u5df2\u6253\u5f00", 132, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        } else {
            drawShadowText("\u5df2\u5173\u95ed", 132, (320 - textHeight) / 2 - 15 + 6, 20, 0x34B2CB, 0xFFFFFF);
        }
        drawTitleButton(screenGraphics, 45, (320 - textHeight) / 2 + textHeight - 5);
        drawTitleButton2(screenGraphics, 180, (320 - textHeight) / 2 + textHeight - 5);
        // 266272 = 262144 + 4096 + 32: codes 7 or 5 (or their negatives) or '5' toggle the
        // setting.
        if (keyInput.isPressed(266272)) {
            musicEnabled = !musicEnabled;
            updateMusic();
        } else if (keyInput.isPressed(8192)) {
            gameState = 2;
        }
    }

    private void drawGame() {
        // The map is drawn only when nothing else owns the screen: not busy, no battle, not
        // loading and no exit request.
        if (((!busy) && (!battleActive)) && (!canLoad)) {
            if (!showing) {
                if (selectedUnit != null) {
                    gameMap.centerOn(selectedUnit);
                }
                gameMap.draw(screenGraphics);
            }
        }
        // Black bars slide in from the top and bottom, hold, then slide out again.
        switch (anchorY) {
            case 0:
                // The bar height grows as lineHeight * anchorX / scrollSpeed, e.g. 40 * 5 / 10 =
                // 20 pixels halfway through.
                anchorX++;
                drawBox(0, 0, 240, lineHeight * anchorX / scrollSpeed, 0);
                drawBox(0, 320 - lineHeight * anchorX / scrollSpeed, 240, 320, 0);
                if (anchorX >= scrollSpeed) {
                    anchorY++;
                }
                break;
            case 1:
                drawBox(0, 0, 240, lineHeight, 0);
                drawBox(0, 320 - lineHeight, 240, lineHeight, 0);
                break;
            case 2:
                anchorX--;
                drawBox(0, 0, 240, lineHeight * anchorX / scrollSpeed, 0);
                drawBox(0, 320 - lineHeight * anchorX / scrollSpeed, 240, 320, 0);
                // The bars close until the counter drops below 0; only then does the cycle reset
                // and showStatus get set.
                if (anchorX < 0) {
                    anchorY = 0;
                    showStatus = true;
                }
                break;
        }
        GameUtils.drawGradientLine(screenGraphics, 0xFFF1B6, 0xFFCE70, 3, 3,
                font.stringWidth(GameMap.mapTitle) + (cellRects[rowB][colWidth] << 1) - 2,
                font.stringWidth(GameMap.mapTitle) + (cellRects[rowB][colWidth] << 1) - 2,
                font.getHeight() + 1, true);
        drawText(font.stringWidth(GameMap.mapTitle) / 2 + cellRects[rowB][colWidth] + 2,
                font.getHeight() / 2 + 5, GameMap.mapTitle, 1);
        drawFrame(2, 2, font.stringWidth(GameMap.mapTitle) + (cellRects[rowB][colWidth] << 1) + 1, font.getHeight() + 5);
        drawMapOverlay(gameMap.tinted);
        if (showing) {
            updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
        }
        handleTransitionEnd();
        if (commandRunner.isFinished()) {
            inLevel = false;
            // A finished scene starts the closing half of the bar animation if the bars are fully
            // shown.
            if (anchorY == 1) {
                anchorY = 2;
            }
            if (currentScript != null) {
                // These two scripts end the level and go back to the menu; currentScript becomes "
                // " so the check does not match again.
                if ((currentScript.equals("/gut/80.gut") || currentScript.equals("/gut/79.gut"))) {
                    currentMapPath = null;
                    lastMapPath = null;
                    releaseResources();
                    initMenu();
                    gameState = 0;
                    currentScript = " ";
                    playMusic("----");
                }
            }
            if (showStatus) {
                // Each monster is placed at the averages of its two stat pairs before switching to
                // state 10.
                for (int i = 0; i < elementList.getSize(); i++) {
                    Monster monster = (Monster) elementList.get(i);
                    monster.x = (monster.critRate + monster.hitRate) / 2;
                    monster.y = (monster.speedBonus + monster.dodgeRate) / 2;
                }
                gameState = 10;
                inLevel = true;
                currentScript = null;
            }
        }
    }

    private int drawNumberPair(int leftVal, int rightVal, Graphics graphics, int xCenter, int yCenter,
                               int param1, int param2) {
        int tempSum = 0;
        // In mode 4 the left value is drawn first and the pair grows rightward; in mode 8 drawing
        // starts with the right value and moves leftward. Either way the separator sprite sits
        // between them and the returned x is the far end.
        if (param2 == 4) {
            tempSum = drawNumber(leftVal, graphics, xCenter, yCenter, 1, param2);
            GameUtils.drawImageRect(graphics, backgroundImage, tempSum, yCenter, cellRects[barRow + 10]);
            tempSum = drawNumber(rightVal, graphics, tempSum + cellRects[barRow + 10][colWidth] - 1, yCenter, 1, param2);
        } else if (param2 == 8) {
            tempSum = drawNumber(rightVal, graphics, xCenter, yCenter, 1, param2);
            GameUtils.drawImageRect(graphics, backgroundImage, tempSum - cellRects[barRow + 10][colWidth] + 1, yCenter,
                    cellRects[barRow + 10]);
            tempSum = drawNumber(leftVal, graphics, tempSum - cellRects[barRow + 10][colWidth] + 1, yCenter, 1, param2);
        }
        return tempSum;
    }

    private int drawNumber(int number, Graphics graphics, int xCenter, int yCenter, int param1, int param2) {
        return drawNumberDigits(number, graphics, xCenter, yCenter, param1, param2, 1);
    }

    // Draws the digits left to right (4) or right to left (8), zero-padded to param3 digits,
    // and returns the x position after the last digit.
    private static int drawNumberDigits(int number, Graphics graphics, int xCenter, int yCenter, int param1, int param2, int param3) {
        // Negative numbers draw nothing and leave x where it was.
        if (number < 0) {
            return xCenter;
        }
        byte[] digitsTemp = GameUtils.intToDigits(number);
        int len = digitsTemp.length;
        // With number 7 and param3 3 the digits become 0, 0, 7; longer numbers are never cut.
        if (len < param3) {
            byte[] newDigits = new byte[param3];
            for (int i = 0; i < param3; i++) {
                if (i < param3 - len) {
                    newDigits[i] = 0;
                } else {
                    newDigits[i] = digitsTemp[i - (param3 - len)];
                }
            }
            digitsTemp = newDigits;
        }
        int type = 0;
        // param1 picks the base sprite row for the digits: 0 uses barSprite, 1 uses barRow; any
        // other value uses row 0.
        switch (param1) {
            case 0:
                type = barSprite;
                break;
            case 1:
                type = barRow;
                break;
        }
        switch (param2) {
            case 4:
                for (int i = 0; i < digitsTemp.length; i++) {
                    GameUtils.drawImageRect(graphics, backgroundImage, xCenter, yCenter, cellRects[digitsTemp[i] + type]);
                    // Each step is the sprite width minus one, so neighbouring digits overlap by
                    // one pixel.
                    xCenter += cellRects[digitsTemp[i] + type][colWidth] - 1;
                }
                break;
            case 8:
                for (int i = digitsTemp.length - 1; i > -1; i--) {
                    xCenter -= cellRects[digitsTemp[i] + type][colWidth] - 1;
                    GameUtils.drawImageRect(graphics, backgroundImage, xCenter, yCenter, cellRects[digitsTemp[i] + type]);
                }
                break;
        }
        return xCenter;
    }

    public static int indexOfItem(ObjectList list, int id) {
        // Returns the first unit with a matching id, or -1 if none matches.
        for (int i = 0; i < list.getSize(); i++) {
            if (((BattleUnit) list.get(i)).instanceId == id) {
                return i;
            }
        }
        return -1;
    }

    public static int drawLabel(String text, TextLayout layoutParam, int lines, int count, int arg) {
        layoutParam.loadWithArg(text, 3, Integer.toString(lines));
        layoutParam.wrapText(font, 1, count, arg);
        // The result is the number of line breaks after wrapping.
        return layoutParam.getBreakCount();
    }

    public static ObjectList filterItems(int index, ObjectList arg) {
        // A null list gives null back; any other index than 0, 1 or 2 gives an empty list.
        if (arg == null) {
            return null;
        }
        ObjectList result = new ObjectList();
        switch (index) {
            case 0:
                for (int i = 0; i < arg.getSize(); i++) {
                    // Mode 0 keeps entries whose first value lies in 0..99.
                    if (!((((int[]) arg.get(i))[0] < 0) || (((int[]) arg.get(i))[0] > 99))) {
                        result.add((int[]) arg.get(i));
                    }
                }
                break;
            case 1:
                for (int i = 0; i < arg.getSize(); i++) {
                    if (attributeTable.getTargetKind(((int[]) arg.get(i))[0]) == 0) {
                        result.add((int[]) arg.get(i));
                    }
                }
                break;
            case 2:
                for (int i = 0; i < arg.getSize(); i++) {
                    if ((attributeTable.getTargetKind(((int[]) arg.get(i))[0]) == 1) ||
                            (attributeTable.getTargetKind(((int[]) arg.get(i))[0]) == 2)) {
                        result.add((int[]) arg.get(i));
                    }
                }
                break;
        }
        return result;
    }

    private static ObjectList collectItems(int kind, Hero arg) {
        ObjectList result = new ObjectList();
        for (int i = 0; i < bagItems.getSize(); i++) {
            if (attributeTable.getTargetKind(((int[]) bagItems.get(i))[0]) == kind) {
                // A null hero means every item of the kind is kept without the target check.
                if (((arg != null) &&
                        attributeTable.matchesTarget(((int[]) bagItems.get(i))[0], arg)) ||
                        (arg == null)) {
                    result.add((int[]) bagItems.get(i));
                }
            }
        }
        return result;
    }

    // Draws a scroll bar: the track in colorBack, and the visible part of the page in colorFront.
    private static void drawBar(int start, int step, int page, int u, int y, int length, int width, int colorBack, int colorFront) {
        drawFramedRect(u, y, length, width, colorBack);
        // Nothing but the track is drawn when the whole page fits; with page 10, step 4, width 100
        // and start 3, the thumb starts 30 pixels down and is 40 long.
        if (step < page) {
            // At the end of the page the thumb runs to the bottom of the track instead of past it.
            if (start + step >= page) {
                drawFramedRect(u, start * width / page + y, length, width - start * width / page, colorFront);
            } else {
                drawFramedRect(u, start * width / page + y, length, step * width / page, colorFront);
            }
        }
    }

    private static void drawPanel(int x, int y, int width, int height, int accent, boolean border) {
        // The clip stays set to the panel bounds after this returns.
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.setColor(accent);
        drawRoundedBox(x, y, width, height, accent);
        if (border) {
            screenGraphics.setColor(0xFFFFFF);
            drawRoundedBox(x + 2, y + 2, width - 4, height - 4, 0xFFFFFF);
        }
    }
    private void drawEquipCard(int itemId, int x, int top, int extra, boolean detailed) {
        // -100 is the no-item marker; nothing is drawn and the state machine does not advance.
        if (itemId == -100)
            return;

        // detailScroll drives a per-call state machine. 0 measures the card, 1 marks it changed, 2
        // draws it on every call without advancing, and 3 resets to 0 so the next call measures
        // again. Case 2 reads flashTimer, cardHeight, candidates and textBox as case 0 left them, so
        // this order must hold.
        switch (detailScroll) {
            case 0:
                flashTimer = top;
                changed = false;

                // Detailed cards cover only ids 0 to 200. The two images are loaded on first use
                // and kept.
                if (detailed && itemId >= 0 && itemId <= 200) {
                    if (iconSheet == null)
                        iconSheet = GameUtils.loadImage("/face/face_mini.png");
                    if (background == null)
                        background = GameUtils.loadImage("/UI/ui_4.png");

                    //遍历所有英雄，找出所有能装上这件装备的英雄。
                    candidates = new ObjectList();
                    // The candidates are rebuilt on every measuring pass, so pendingList must be set
                    // beforehand.
                    for (int i = 0; i < pendingList.getSize(); i++)
                        if (attributeTable.matchesTarget(itemId, (Hero) pendingList.get(i)))
                            candidates.add((Hero) pendingList.get(i));

                    //读取装备
                    if (itemId <= 200 && itemId >= 100) {
                        headerWidths = attributeTable.getValues(itemId);
                    } else {
                        System.out.print("Wrong ! i can't find sth. equipment with id :" + itemId);
                    }

                    // The base height is 14 plus the face sheet height plus two header rows. With
                    // a 20-pixel face and a 12-pixel header row that is 58. The extra lines added
                    // below must match what case 2 draws.
                    cardHeight = 14 + iconSheet.getHeight() + (cellRects[headerRow][colHeight] * 2);
                    if (attributeTable.getCost(itemId) > 1)
                        cardHeight += font.getHeight();

                    int count = 0;
                    for (int i = 0; i < headerWidths.length; i++) {
                        if (headerWidths[i] == 0)
                            continue;
                        count++;
                    }
                    // Any count above two adds a single header-row height; a fifth stat adds
                    // nothing more.
                    if (count > 2)
                        cardHeight += cellRects[headerRow][colHeight];

                    // In states 19 and 11, from the fourth item on, the card opens above the
                    // anchor. flashTimer moves up by the card height plus one font line less 3, for
                    // example 58 + 12 - 3 = 67.
                    if (selectedItem > 2 && (gameState == 19 || gameState == 11))
                        flashTimer -= (cardHeight + font.getHeight() - 3);
                } else {
                    // 1000 serves only as a loose wrap limit. The real height is the wrapped
                    // layout's getWidth value plus 6, so 40 becomes 46.
                    cardHeight = 1000;
                    String description;

                    if (itemId >= 100 && itemId <= 200) {
                        description = attributeTable.getDescription(itemId);
                    } else if (itemId >= 0 && itemId <= 99) {
                        description = SkillTable.getDescription(itemId);
                    } else {
                        description = "无";
                    }

                    textBox = new TextLayout(font.getHeight());
                    textBox.setColorEnabled(false);
                    textBox.setText(description);
                    textBox.wrapText(font, 1, 111, cardHeight - 4);

                    cardHeight = 6 + textBox.getWidth();
                }
                detailScroll++;
                break;

            case 1:
                changed = true;

                detailScroll++;
                break;

            case 2:
                changed = true;

                if (detailed && itemId >= 0 && itemId <= 200) {
                    int idx;
                    drawBorder(x, flashTimer, 115, cardHeight);

                    // Portraits of the heroes that can use this item
                    for (idx = 0; idx < candidates.getSize(); idx++)
                        drawItemIcon(((Hero) candidates.get(idx)).unitId, 2, 3 + x + 3 + idx * iconSheet.getWidth() / 6, flashTimer + 3, true);

                    screenGraphics.setColor(0xffc56b);
                    screenGraphics.setClip(x, flashTimer, 115, cardHeight);
                    screenGraphics.drawLine(x + 2, flashTimer + 25, x + 115 - 3, flashTimer + 25);

                    GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 6, flashTimer + iconSheet.getHeight() + 8, cellRects[headerRow]);
                    idx = attributeTable.getSlot(itemId);

                    // The slot value is centred in the header row using half the background
                    // height. A 12-pixel row and a 16-pixel background give an offset of (12 - 8)
                    // / 2 = 2.
                    drawNumber(idx, screenGraphics, x + 6 + cellRects[headerRow][colWidth] + 7, flashTimer + iconSheet.getHeight() + 8 + (cellRects[headerRow][colHeight] - background.getHeight() / 2) / 2, 0, 4);

                    // One icon and value pair per non-zero stat
                    int k = 0;
                    // Each drawn stat takes two slotOffsets rows, icon then number, so slotOffsets
                    // needs twice as many rows as there are non-zero stats. Non-zero stats past
                    // index 4 draw nothing but still advance k.
                    for (idx = 0; idx < headerWidths.length; idx++) {
                        if (headerWidths[idx] == 0)
                            continue;

                        switch (idx) {
                            case 0:
                                GameUtils.drawImageRect(screenGraphics, backgroundImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], cellRects[statRow]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                            case 1:
                                GameUtils.drawImageRect(screenGraphics, backgroundImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], cellRects[armorSlotIndex]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                            case 2:
                                GameUtils.drawImageRect(screenGraphics, titleImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], buttonRects[leftIcon]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                            case 3:
                                GameUtils.drawImageRect(screenGraphics, titleImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], buttonRects[checkIcon]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                            case 4:
                                GameUtils.drawImageRect(screenGraphics, titleImage, slotOffsets[k][0] + x, flashTimer + slotOffsets[k][1], buttonRects[rightIcon]);
                                drawDigits(headerWidths[idx], slotOffsets[k + 1][0] + x, flashTimer + slotOffsets[k + 1][1], 4);
                                break;
                        }
                        k += 2;
                    }

                    // This label fills the extra font line reserved when the cost is above 1.
                    if (attributeTable.getCost(itemId) > 1)
                        drawLabel(0x92725a, "二次行动", x + 6, flashTimer + cardHeight - font.getHeight() - 2);
                } else {
                    drawBorder(x, flashTimer, 115, cardHeight);
                    textBox.setColorEnabled(false);
                    drawWidget(textBox, 1, x + 2, flashTimer + 2, 1, 0x92725a);
                }
                break;

            case 3:
                detailScroll = 0;
        }
    }

    private static void drawInsetBox(int x, int y, int width, int height, int[] colors) {
        // Nothing is drawn unless the box is at least twice the first slot sprite in both
        // directions. Layers step inward: a box at 3, an outline at 5, then one box per colour
        // starting at 7 and one pixel further in each time. Width 40 with two colours gives inner
        // boxes 26 and 24 wide.
        if (width >= cellRects[0][colWidth] * 2 && height >= cellRects[0][colHeight] * 2) {
            drawBox(x + 3, y + 3, width - 6, height - 6, 0x692216);
            screenGraphics.setColor(0xf5e788);
            screenGraphics.drawRect(x + 5, y + 5, width - 10 - 1, height - 10 - 1);

            for (int i = 0; i < colors.length; i++)
                drawBox(x + 7 + i, y + 7 + i, width - (7 + i) * 2, height - (7 + i) * 2, colors[i]);
        }
    }

    // Left edge, middle icon and right edge of a slot frame
    public static void drawSlotFrame(int iconKind, int x, int y, boolean highlight) {
        // Kind 4 uses titleTextImage as the middle piece. Highlighted frames use edge rows two past the
        // normal ones and icon rows four past iconKind. The middle piece is centred on the left
        // edge's height, and the right edge starts after the middle's width.
        if (iconKind == 4) {
            GameUtils.drawImageClipped(screenGraphics, titleImage, x, y, buttonRects[borderBaseIndex + 2][0], buttonRects[borderBaseIndex + 2][colY], buttonRects[borderBaseIndex + 2][colWidth], buttonRects[borderBaseIndex + 2][colHeight]);
            GameUtils.drawImage(screenGraphics, titleTextImage, x + buttonRects[borderBaseIndex + 2][colWidth], y + (buttonRects[borderBaseIndex + 2][colHeight] - titleTextImage.getHeight()) / 2);
            GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex + 2][colWidth] + titleTextImage.getWidth(), y, buttonRects[borderBaseIndex + 1 + 2][0], buttonRects[borderBaseIndex + 1 + 2][colY], buttonRects[borderBaseIndex + 1 + 2][colWidth], buttonRects[borderBaseIndex + 1 + 2][colHeight]);
        } else {
            if (highlight) {
                GameUtils.drawImageClipped(screenGraphics, titleImage, x, y, buttonRects[borderBaseIndex + 2][0], buttonRects[borderBaseIndex + 2][colY], buttonRects[borderBaseIndex + 2][colWidth], buttonRects[borderBaseIndex + 2][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex + 2][colWidth], y + (buttonRects[borderBaseIndex + 2][colHeight] - buttonRects[iconKind + 4][colHeight]) / 2, buttonRects[iconKind + 4][0], buttonRects[iconKind + 4][colY], buttonRects[iconKind + 4][colWidth], buttonRects[iconKind + 4][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex + 2][colWidth] + buttonRects[iconKind + 4][colWidth], y, buttonRects[borderBaseIndex + 1 + 2][0], buttonRects[borderBaseIndex + 1 + 2][colY], buttonRects[borderBaseIndex + 1 + 2][colWidth], buttonRects[borderBaseIndex + 1 + 2][colHeight]);
            } else {
                GameUtils.drawImageClipped(screenGraphics, titleImage, x, y, buttonRects[borderBaseIndex][0], buttonRects[borderBaseIndex][colY], buttonRects[borderBaseIndex][colWidth], buttonRects[borderBaseIndex][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex][colWidth], y + (buttonRects[borderBaseIndex][colHeight] - buttonRects[iconKind][colHeight]) / 2, buttonRects[iconKind][0], buttonRects[iconKind][colY], buttonRects[iconKind][colWidth], buttonRects[iconKind][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, titleImage, x + buttonRects[borderBaseIndex][colWidth] + buttonRects[iconKind][colWidth], y, buttonRects[borderBaseIndex + 1][0], buttonRects[borderBaseIndex + 1][colY], buttonRects[borderBaseIndex + 1][colWidth], buttonRects[borderBaseIndex + 1][colHeight]);
            }
        }
    }

    // Text centred on a point, with a two-pixel-wide outline
    private static void drawBoldOutlinedText(int centerX, int centerY, String text, int outlineColor, int textColor) {
        // The outline fills a 4 by 3 block of offsets around text drawn twice, at +1 and +2, which
        // makes the glyphs two pixels wide.
        int left = centerX - font.stringWidth(text) / 2;
        int top = centerY - font.getHeight() / 2;
        screenGraphics.setColor(outlineColor);
        GameUtils.drawTextBox(screenGraphics, text, left, top, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 1, top, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 2, top, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 3, top, 20);
        GameUtils.drawTextBox(screenGraphics, text, left, top + 1, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 3, top + 1, 20);
        GameUtils.drawTextBox(screenGraphics, text, left, top + 2, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 1, top + 2, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 2, top + 2, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 3, top + 2, 20);
        screenGraphics.setColor(textColor);
        GameUtils.drawTextBox(screenGraphics, text, left + 1, top + 1, 20);
        GameUtils.drawTextBox(screenGraphics, text, left + 2, top + 1, 20);
    }

    // Style 1 draws a one-pixel outline, style 2 a wider one
    private void drawOutlinedText(int centerX, int centerY, String text, int style, int outlineColor, int textColor) {
        // Style 1 fills the eight outer offsets of a 3 by 3 block around the centre. Any style
        // other than 1 or 2 draws nothing.
        switch (style) {
            case 1: {
                int left = centerX - font.stringWidth(text) / 2;
                int top = centerY - font.getHeight() / 2;
                screenGraphics.setColor(outlineColor);
                GameUtils.drawTextBox(screenGraphics, text, left, top, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 1, top, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 2, top, 20);
                GameUtils.drawTextBox(screenGraphics, text, left, top + 1, 20);
                GameUtils.drawTextBox(screenGraphics, text, left, top + 2, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 1, top + 2, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 2, top + 2, 20);
                GameUtils.drawTextBox(screenGraphics, text, left + 2, top + 1, 20);
                screenGraphics.setColor(textColor);
                GameUtils.drawTextBox(screenGraphics, text, left + 1, top + 1, 20);
                break;
            }
            case 2:
                drawBoldOutlinedText(centerX, centerY, text, outlineColor, textColor);
                break;
            default:
                break;
        }
    }

    private static void drawLabel(int fontColor, String s, int left, int bottom) {
        screenGraphics.setColor(fontColor);
        // The clip stays on the label's box after returning, so later drawing must set its own
        // clip.
        screenGraphics.setClip(left, bottom, font.stringWidth(s), font.getHeight());
        screenGraphics.drawString(s, left, bottom, 20);
    }

    // Vertical scroll bar: a filled track with a thumb spanning the visible range
    public static void drawScrollBar(ObjectList objectList, Graphics graphics, int x, int y, int width, int height, int firstVisibleIndex, int lastVisibleIndex, int visibleItemCount, int borderColor, int fillColor) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(borderColor);
        // One rectangle is a pixel shorter at each end and the other a pixel narrower, which
        // leaves the four corner pixels undrawn.
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
        int maxScrollPos;

        // maxScrollPos is capped at height so each tile is at least one pixel. 50 items in a
        // 40-pixel track give maxScrollPos 40 and tiles of 1.
        if (objectList.getSize() - 1 > height) {
            maxScrollPos = height;
        } else
            maxScrollPos = objectList.getSize() - 1;

        if (objectList.getSize() > visibleItemCount) {

            // height must be positive and visibleItemCount at least 1, so that maxScrollPos is
            // never zero here.
            int singletileSize = height / maxScrollPos;
            int top = firstVisibleIndex * singletileSize + y;
            int thumbHeight = (lastVisibleIndex * singletileSize - firstVisibleIndex * singletileSize);

            graphics.setColor(fillColor);

            // When the last visible row is the final scroll position, the height % maxScrollPos
            // remainder is added to the thumb top so the thumb ends flush with the track. For
            // example, height 40 and 10 items give maxScrollPos 9, tiles of 4 and a remainder of
            // 4, so 9 * 4 + 4 reaches 40.
            if (lastVisibleIndex == maxScrollPos) {
                graphics.fillRect(x, y + height - singletileSize + 1, width, singletileSize - 2);
                graphics.fillRect(x + 1, y + height - singletileSize, width - 2, singletileSize);
                graphics.fillRect(x, top + 1 + height % maxScrollPos, width, thumbHeight - 2);
                graphics.fillRect(x + 1, height % maxScrollPos + top, width - 2, thumbHeight);
            } else {
                graphics.fillRect(x, top + 1, width, thumbHeight - 2);
                graphics.fillRect(x + 1, top, width - 2, thumbHeight);
            }
        }
    }

    public static void drawWidget(TextLayout textLayout, int style, int x, int y, int align, int textColor) {
        // listAreaHeight must be set before this call because it is the clip width. The layout's
        // getWidth value is used as the clip height.
        screenGraphics.setClip(x, y, listAreaHeight, textLayout.getWidth());
        screenGraphics.setColor(textColor);
        textLayout.paintAligned(screenGraphics, style, x, y, align);
    }

    private static void drawWidgetScrolled(TextLayout textLayout, int firstVisibleLineNum, int x, int y, int width, int height, int textColor) {
        screenGraphics.setClip(x, y, width, height + 1);
        screenGraphics.setColor(textColor);
        // Content shifts up one line height plus 3 per skipped line. With a 12-pixel font and
        // firstVisibleLineNum 2 that is 30 pixels.
        textLayout.paintRegion(screenGraphics, 1, x, y - (font.getHeight() + 3) * firstVisibleLineNum, x, y, width, height + 2);
    }

    // Faces the unit along the larger axis of its movement
    public static void updateFacing(BattleUnit unit) {
        // The start position is held in hp and mp and the target in attack and defense, as
        // startMove sets them. cooldown takes the codes stepMove uses: 0 for increasing y, 3 for
        // decreasing y, 2 for increasing x and 1 for decreasing x. Ties go to the vertical axis,
        // and no movement at all gives 3.
        int i = Math.abs(unit.defense - unit.mp);
        int k = Math.abs(unit.attack - unit.hp);
        if (i < k) {
            if (unit.attack > unit.hp)
                unit.cooldown = 2;
            else
                unit.cooldown = 1;
        } else {
            if (unit.defense > unit.mp)
                unit.cooldown = 0;
            else
                unit.cooldown = 3;
        }
        unit.onDamaged(1);
    }

    // Walks the unit along its path toward the given tile
    public static void stepMove(BattleUnit unit, int speed, int startTile, int stepIndex) {
        // speed and startTile are used as the target tile column and row, and stepIndex as the
        // pixels moved per call. A stepIndex of 0 ends the move at once. buffs holds the path as
        // int[] {column, row} waypoints taken from the end. turnCounter and gaugeCounter hold the
        // pixel position of the current waypoint.
        if (stepIndex == 0)
            unit.flag = 1;
        else if (unit.buffs == null) {
            if (unit.screenX == GameMap.colToPixel(speed) && unit.screenY == GameMap.rowToPixel(startTile)) {
                unit.flag = 1;
            } else {
                GameMap.findPathTo(unit, speed, startTile, 16);
                // If the path comes back empty, nothing moves and the next call tries again.
                if (unit.buffs == null || unit.buffs.getSize() == 0)
                    return;
                unit.bonusStats = (int[]) unit.buffs.get(unit.buffs.getSize() - 1);
                unit.turnCounter = GameMap.colToPixel(unit.bonusStats[0]);
                unit.gaugeCounter = GameMap.rowToPixel(unit.bonusStats[1]);
            }
        } else if (unit.screenX == unit.turnCounter && unit.screenY == unit.gaugeCounter) {
            if (unit.buffs != null && unit.buffs.getSize() > 0)
                unit.buffs.removeAt(unit.buffs.getSize() - 1);
            if (unit.buffs != null && unit.buffs.getSize() > 0) {
                unit.bonusStats = (int[]) unit.buffs.get(unit.buffs.getSize() - 1);
                unit.turnCounter = GameMap.colToPixel(unit.bonusStats[0]);
                unit.gaugeCounter = GameMap.rowToPixel(unit.bonusStats[1]);
            } else {
                unit.flag = 1;
                unit.buffs = null;
            }
        } else if (unit.screenX == unit.turnCounter && unit.screenY != unit.gaugeCounter) {
            unit.onDamaged(1);
            if (unit.screenY < unit.gaugeCounter) {
                unit.screenY += stepIndex;
                unit.cooldown = 0;
            } else {
                unit.screenY -= stepIndex;
                unit.cooldown = 3;
            }
        } else if (unit.screenX != unit.turnCounter && unit.screenY == unit.gaugeCounter) {
            unit.onDamaged(1);
            if (unit.screenX < unit.turnCounter) {
                unit.screenX += stepIndex;
                unit.cooldown = 2;
            } else {
                unit.screenX -= stepIndex;
                unit.cooldown = 1;
            }
        } else if (unit.screenX != unit.turnCounter && unit.screenY != unit.gaugeCounter) {
            unit.onDamaged(1);
            if (unit.screenX < unit.turnCounter) {
                unit.screenX += stepIndex;
                unit.cooldown = 2;
            } else {
                unit.screenX -= stepIndex;
                unit.cooldown = 1;
            }
            if (unit.screenY < unit.gaugeCounter) {
                unit.screenY += stepIndex;
                unit.cooldown = 0;
            } else {
                unit.screenY -= stepIndex;
                unit.cooldown = 3;
            }
        }
    }

    public static void startMove(BattleUnit unit, int x, int y, int speed, int delay, int moveMode) {
        unit.hp = unit.screenX;
        unit.mp = unit.screenY;
        unit.attack = x;
        unit.defense = y;
        unit.slideTime = 0;
        // speed must be non-zero. Integer division truncates, so a distance of 50 at speed 4 gives
        // 12 steps.
        unit.slideLength = GameUtils.approxDistance(unit.hp, unit.mp, unit.attack, unit.defense) / speed;
        unit.slideKind = moveMode;
        if (moveMode == 0)
            updateFacing(unit);
    }

    /**
     * This field order is the save format, and a reader must follow it. It writes thirteen ints,
     * three pendingIds, the skill count, two booleans, then three ints per skill. pendingIds and
     * each skill entry need at least three elements. Two skills make 94 bytes.
     */
    private static void writeEntry(Hero person, DataOutputStream out) throws IOException {
        out.writeInt(person.unitId);
        out.writeInt(person.screenX);
        out.writeInt(person.screenY);
        out.writeInt(person.rank);
        out.writeInt(person.exp2);
        out.writeInt(person.maxHp);
        out.writeInt(person.initialHp);
        out.writeInt(person.actionCount);
        out.writeInt(person.defenseBonus);
        out.writeInt(person.speed);
        out.writeInt(person.magic);
        out.writeInt(person.exp);
        out.writeInt(person.actionState);
        for (int i = 0; i < 3; i++)
            out.writeInt(person.pendingIds[i]);
        out.writeInt(person.skills.getSize());
        out.writeBoolean(person.hidden);
        out.writeBoolean(person.stationary);
        for (int i = 0; i < person.skills.getSize(); i++) {
            for (int j = 0; j < 3; j++)
                out.writeInt(((int[]) person.skills.get(i))[j]);
        }
    }

    private void drawTitleButton(Graphics graphics, int y, int top) {
        // y is used as the x position and top as the y position. The image is loaded once, and
        // only its top-left 17 by 14 region is drawn.
        if (buttonPanel == null) buttonPanel = GameUtils.loadImage("/title_button2.png");
        GameUtils.drawImageClipped(graphics, buttonPanel, y + 0, top + 0, 0, 0, 17, 14);
    }

    // Draws the shadow sprite and, unless pressed, the sprite on top of it
    private static void drawMenuItem(Graphics graphics, int rightMargin, int y, int index, boolean isLast) {
        // slotSheetFirst and slotSheetSecond come from backgroundImage and cellRects; every other index
        // comes from titleImage and buttonRects. The shadow uses row index + 1, offset one pixel right
        // and down, so that row must exist.
        if (index != SpriteIds.slotSheetFirst && index != SpriteIds.slotSheetSecond) {
            GameUtils.drawImageRect(graphics, titleImage, rightMargin + 1, y + 1, buttonRects[index + 1]);
            if (!isLast)
                GameUtils.drawImageRect(graphics, titleImage, rightMargin, y, buttonRects[index]);
        } else {
            GameUtils.drawImageRect(graphics, backgroundImage, rightMargin + 1, y + 1, cellRects[index + 1]);
            if (!isLast)
                GameUtils.drawImageRect(graphics, backgroundImage, rightMargin, y, cellRects[index]);
        }
    }

    public static void drawImage(Image image, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
        screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
    }

    private static void writeList(DataOutputStream out) throws IOException {
        // The item count comes first, then two ints per item, so three items take 28 bytes.
        out.writeInt(playerItems.getSize());
        for (int i = 0; i < playerItems.getSize(); i++) {
            out.writeInt(((int[]) playerItems.get(i))[0]);
            out.writeInt(((int[]) playerItems.get(i))[1]);
        }
    }

    // Text with a one-pixel outline in all eight directions, clipped to the whole screen
    public static void drawShadowText(String text, int x, int y, int anchor, int outlineColor, int textColor) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(outlineColor);
        screenGraphics.drawString(text, x - 1, y, anchor);
        screenGraphics.drawString(text, x + 1, y, anchor);
        screenGraphics.drawString(text, x, y - 1, anchor);
        screenGraphics.drawString(text, x, y + 1, anchor);
        screenGraphics.drawString(text, x - 1, y + 1, anchor);
        screenGraphics.drawString(text, x - 1, y - 1, anchor);
        screenGraphics.drawString(text, x + 1, y - 1, anchor);
        screenGraphics.drawString(text, x + 1, y + 1, anchor);
        screenGraphics.setColor(textColor);
        screenGraphics.drawString(text, x, y, anchor);
    }

	/**
	 * Opens the "GTSCharge" store. On first run it writes the record layout below; on later runs
	 * it reads that layout back by fixed record ids, so the write order and the read ids must
	 * change together. If anything throws, the fields keep whatever was assigned before the
	 * failure.
	 */
	private void loadSaveFile(String key, byte[][] chargeRows, String[][] rows, int mode, int version) {
		recordData = chargeRows;
		chargeLabels = rows;
		long now = System.currentTimeMillis();
		// Whole days since the epoch, e.g. 1,728,000,000,000 ms / 86,400,000 = day 20,000.
		int nowB = (int) (now / 1000L / 60L / 60L / 24L);							// 以天为单位
		byte[] b = new byte[5];
			
		try {
			RecordStore file = RecordStore.openRecordStore("GTSCharge", true);
			// Only an empty store takes this path. Records are numbered from 1 in the order they
			// are added below.
			if(file.getNumRecords() <= 0) {									// 第一次运行, 写入初始记录
				nowB = nowB - 3000;											// 把时间改早3000天
				// With day 20,000 this gives nowB 17,000 and v 16,999.
				int v = nowB - 1;
				
				// Four bytes per row: row i fills offsets 4i to 4i+3, so every row needs at least
				// four bytes. Byte 1 is not copied.
				saveBuffer = new byte[chargeRows.length << 2];
				
				for (int i = 0; i < chargeRows.length; i++) {
					saveBuffer[(i << 2) + 0] = chargeRows[i][0];
					saveBuffer[(i << 2) + 1] = 0x00;						// 第1字节设为0
					saveBuffer[(i << 2) + 2] = chargeRows[i][2];
					saveBuffer[(i << 2) + 3] = chargeRows[i][3];
				}
				
				file.addRecord(saveBuffer, 0, saveBuffer.length);			// 记录1
				b[4] = 0x00;
				// Big-endian day number in bytes 0 to 3; byte 4 starts at zero.
				b[3] = (byte) (v);
				b[2] = (byte) (v >> 8);
				b[1] = (byte) (v >> 16);
				b[0] = (byte) (v >>> 24);									// 不含符号位
				file.addRecord(b, 0, b.length);								// 记录2
				
				chargeText = "" + (now);
				byte[] bytes = chargeText.getBytes();
				file.addRecord(bytes, 0, bytes.length);						// 记录3
				
				now = System.currentTimeMillis();
				bytes = ("" + (now)).getBytes();
				file.addRecord(bytes, 0, bytes.length);						// 记录4
				
				// Re-read after the earlier writes, so this is today's real day with no 3000-day
				// shift.
				nowB = (int) (now / 1000L / 60L / 60L / 24L);
				b = new byte[4];
				b[3] = (byte) (nowB);
				b[2] = (byte) (nowB >> 8);
				b[1] = (byte) (nowB >> 16);
				b[0] = (byte) (nowB >>> 24);								// 不含符号位
				file.addRecord(b, 0, b.length);								// 记录5
				
				// The count fits in one signed byte. The read side uses it as an array size, so
				// more than 127 entries cannot be rebuilt.
				b = new byte[] { (byte) chargeLabels.length, 0 };
				file.addRecord(b, 0, b.length);								// 记录6: 条目数
				
				// Entry i sits at records 7+2i and 8+2i, e.g. entry 2 at records 11 and 12.
				for (int i = 0; i < chargeLabels.length; i++) {				// 记录7起, 每条目两条记录
					b = chargeLabels[i][0].getBytes();
					file.addRecord(b, 0, b.length);
					
					b = chargeLabels[i][1].getBytes();
					file.addRecord(b, 0, b.length);
				}
				
			} else {						// 已有记录, 读出
				// On this path the rows passed in are replaced by what the store holds;
				// recordData still keeps the argument.
				saveBuffer = file.getRecord(1);

				byte[] time2 = file.getRecord(2);
				
				if (time2[4] <= 3000) { 				
					time2[4] += 1;				
					file.setRecord(2, time2, 0, time2.length);				
				}

				byte[] time = file.getRecord(3);
				String wrapF = new String(time);
				chargeText = wrapF.substring(0, time.length);

				// A two-column table with as many rows as record 6 says.
				int[] dims = { file.getRecord(6)[0], 2 };
				chargeLabels = (String[][]) Array.newInstance(String.class, dims);
				for (int i = 0; i < chargeLabels.length; i++) {
					time = file.getRecord(7 + (i << 1));
					wrapF = new String(time);
					wrapF = wrapF.substring(0, time.length);
					chargeLabels[i][0] = wrapF;
					
					time = file.getRecord(7 + (i << 1) + 1);
					wrapF = new String(time);
					wrapF = wrapF.substring(0, time.length);
					chargeLabels[i][1] = wrapF;
				}
			}
			
			file.closeRecordStore();
		} catch (Exception exception) {
		}
	}
    
    private static void drawMapOverlay(boolean isDark) {
        if (isDark) {
        	GameUtils.fillRectAlpha(screenGraphics, 0, 0, 240, 320, gameMap.color, gameMap.opacity);
        }
    }
    
	/**
	 * 1001 in the first slot means no preset units, so movesArr must not be empty. Both arrays are
	 * kept as passed.
	 */
	private void setStageData(boolean isBoss, int[] movesArr, int[] enemyIds) {
        fastAnimation = isBoss;
        if(movesArr[0] == 1001) {
            pathX = null;
        } else { 	
        	pathX = movesArr; 
        }
        
        pathY = enemyIds; 
        gameState = 12;
        renderer.debugMode = isBoss;
	}

    /**
     * Linear tween from the start rect (startX, startY, endX, endY) to (totalX, totalY, type,
     * sumY). Multiplying before dividing keeps precision; cycle must not be zero. animStep is
     * static, so only one tween may run at a time. The drawn steps run from 0 to cycle-1, so with
     * cycle 4 from 0 to 100 the x values are 0, 25, 50, 75.
     */
    private boolean stepTween(int index, int cycle, int startX, int startY, int endX, int endY, int totalX, int totalY, int type, int sumY) {
        boolean done = false;
        animX = (totalX - startX) *  animStep/ cycle + startX;
        animY = (totalY - startY) *  animStep/ cycle + startY;
        animW = (type - endX) *  animStep/ cycle + endX;
        animH = (sumY - endY) *  animStep/ cycle + endY;
        drawPanel(animX, animY, animW, animH);
        animStep++;
        
        if (animStep >= cycle) {
        	animStep = 0; 
            done = true;
        } 
        return done; 
	}
    
    /**
     * Ignored while any overlay, message, battle or pending exit is active.
     */
    private void handleInput() {
        if (chargeVisible || busy || showMap || battleActive || showing) {
        	return;
        }
 
        movement: {
	        if(keyInput.isPressed(512)) {
	        	System.out.println("9 --2");
	        	if (!hintShown) {
	        		break movement;
	        	}
	            // Turning free movement on needs charge 5. Without it the exit effect is raised
	            // and the current state re-entered.
	            if (!needsRepaint) { 
	                if(!isChargeValid(5)) {
	                	showing = true;
	                	chargeIndex = 5; 
	                	setState(gameState);
	                	break movement;
	                }
	            	needsRepaint = true;
	            	player.onDamaged(17);
	            	// Entering free mode reveals every entry and resets sprite 12 to 0.
	            	for (int k = 0; k < entries.getSize(); k++) {
	            		((BattleUnit) entries.get(k)).isHidden = false;
	            		if(((BattleUnit) entries.get(k)).spriteId == 12) {
	            			((BattleUnit) entries.get(k)).spriteId = 0;
	            		}
	            	}
	            } else if (isOnTile()) {
	                needsRepaint = false;
	                player.onDamaged(0);
	            }
	        }
	        
	        if (needsRepaint) {
	        	// 方向键直接移动, 限制在地图内
	        	if (keyInput.isDown(131328)) {
	        		this.stepsLeft--;
	                this.player.cooldown = 0;
	                if (this.player.screenY + 8 >= this.gameMap.mapPixelHeight) {
	                    this.player.screenY = this.gameMap.mapPixelHeight;
	                } else {
	                    this.player.screenY += 8;
	                }
	        	} else if (keyInput.isDown(16388)) {
	        		this.stepsLeft--;
	                this.player.cooldown = 3;
	                if ((this.player.screenY - this.player.animation.randomAnimOffset(3)) - 8 + 5 <= -16) {
	                    this.player.screenY = this.player.animation.randomAnimOffset(3) - 16;
	                } else {
	                	this.player.screenY -= 8;
	                }
	        	} else if (keyInput.isDown(32784)) {
	        		this.stepsLeft--;
	                this.player.cooldown = 1;
	                if (this.player.screenX - this.player.animation.randomAnimDelay(1) / 2 - 8 <= 0) {
	                    this.player.screenX = this.player.animation.randomAnimDelay(1) / 2;
	                } else {
	                	this.player.screenX -= 8;
	                }
	        	} else if (keyInput.isDown(65600)) {
	        		this.stepsLeft--;
	                this.player.cooldown = 2;
	                // With mapWidthPx 320 and a delay of 16, x stops at 312.
	                if (this.player.screenX + this.player.animation.randomAnimDelay(2) / 2 + 8 >= this.gameMap.mapPixelWidth) {
	                    this.player.screenX = this.gameMap.mapPixelWidth - this.player.animation.randomAnimDelay(2) / 2;
	                } else {
	                	this.player.screenX += 8;
	                }
	        	}
	        	this.player.onDamaged(17);
	        } else {
		        // 正常行走
	        	if (keyInput.isDown(131328) || keyInput.isDown(131072)) {
		            stepHero(0);
		        } else if (keyInput.isDown(16388) || keyInput.isDown(16384)) {
		            stepHero(3);
		        } else if (keyInput.isDown(32784)) {
		        	stepHero(1);
		        } else if (keyInput.isDown(65600)) {
		        	stepHero(2);
		        } else {
		            // Sprite 14 keeps its pose when no key is held.
		            if (this.player.spriteId != 14) {
		            	this.player.onDamaged(0);
		            }
		        }
	        }
        }

        // Only a check; nothing happens when charge 6 is valid.
        if (keyInput.isPressed(1)) {
        	if(!isChargeValid(6)) {
        		chargeIndex = 6;
        		showing = true;
            	setState(gameState);
        	}
        } 
        
        if (keyInput.isPressed(32)) {
        	if (showMap) {
            	return;
            }
        	
            // Only the first hidden entry is handled, since every branch returns. Flag 15 with a
            // name casts the entry to Monster, so such entries must be monsters.
            for (int k = 0; k < entries.getSize(); k++) {
                if (((BattleUnit) entries.get(k)).isHidden) {
                	switch(((BattleUnit) entries.get(k)).targetFlag) {
            			case 15:
            				if(((BattleUnit) entries.get(k)).displayName != null) {
            					talkScreen.setFaceTable(((Monster) this.entries.get(k)).frames[0]);
            					showMap = true;
            					return;
            				} else {
            					setSelectedIndex(k);
            					return;
            				}
        				case 22:
        					if(!isChargeValid(7)) {
        						showing = true;
        						chargeIndex = 7; 
        						setState(gameState);
					        	return;
        					} else {
        						setSelectedIndex(k);
    							return;
        					}
            			default:
            				this.setSelectedIndex(k);
        				return;
                	}
                }
            }
            
        } else if(keyInput.isPressed(266272)) {
        	// 进入菜单
			gameState = 16;
			flashing = false;
			viewX = 0; 
			screenLocked = true;  
			
			if(titleImage == null) { 
				titleImage = GameUtils.loadImage("/UI/ui_1.png");
			}
		} else if(keyInput.isPressed(8192)) {
            gameState = 15;  
            viewX = 0; 
            screenLocked = true;    
            
            reverseSlide = true;
            shaking = true; 
            loadStep = 0;
            
	    	titleImage = GameUtils.loadImage("/UI/ui_1.png");
	    	overlayImage = GameUtils.loadImage("/face/image.png"); 
	    	iconSheet = GameUtils.loadImage("/face/face_mini.png"); 
	    	
	    	slotSheet = GameUtils.loadImage("/UI/ui_3.png");

	    	heroAnim = player.animation;
		} else {  
            boolean touched = false;
            
            // Contact is skipped in free mode. Only the first active monster within 14 is taken;
            // patrolId -2 marks it for dialog.
            if(elementList != null && !needsRepaint) { 
            	for (int k = 0; k < elementList.getSize(); k++) { 
                    if (!((Monster) elementList.get(k)).wandering && !((Monster) elementList.get(k)).resting) { 
                        if (GameUtils.approxDistance(
                        		player.screenX, player.screenY, ((BattleUnit) elementList.get(k)).screenX,
                                ((BattleUnit) elementList.get(k)).screenY) <= 14) {
                        	((Monster) elementList.get(k)).startWander();
                        	((Monster) elementList.get(k)).hidden = true;

                        	if(((Monster) elementList.get(k)).instanceId == -2) {
                        		dialogFlag = true; 
                        	} else {
                        		dialogFlag = false; 
                        	}
                        	touched = true; 
                            break;
                        }
                    }
                }
            }

            if (touched) {        				// 靠近怪物时触发
	            nextScreen = 2;					
	            startTransition(0, 0, 0, false);
            }
        }
	}

    /**
     * Column 1 is the map id and the last column the image name. Returns null on no match or a
     * load failure.
     */
    private static Image loadMapImage() {
        try {
            for (int i = 0; i < entryTable.length; i++) {
                if (GameMap.mapTitle.equals(entryTable[i][1])) {
                    return Image.createImage("/" + entryTable[i][entryTable[i].length - 1] + ".png");
                }
            }
        } catch (Exception exception) {
        }
        return null;
    }

    private void releaseResources() {
        slotSheet = null;
        titleImage = null;
        backgroundImage = null;
        arrowAnimation = null;
        buttonSheet = null;
        mapImage = null;
        gameMap.release();
        for (int i = 0; i < entries.getSize(); i++) {
            ((BattleUnit) entries.get(i)).animation = null;
        }
        for (int i = 0; i < elementList.getSize(); i++) {
            ((BattleUnit) elementList.get(i)).animation = null;
        }
        player.animation = null;
        heroAnim = null;
        Sprite.clearCache();
        System.gc();
    }

    // 分阶段加载: 先释放旧资源, 再载入新场景
    private void updateLoading() throws IOException {
        drawTitle();
        switch (fadeLevel) {
            case 1:
                fadeLevel = 24;
                break;
            case 25:
                releaseResources();
                fadeLevel = 49;
                break;
            case 50:
                initMenu();
                fadeLevel = 99;
                break;
            case 100:
                fadeLevel = 0;
                gameState = 2;
                break;
            default:
                break;
        }
        fadeLevel++;
    }

    /**
     * Column 2 holds the level; returns 0 when the map is not listed.
     */
    private static int findMapLevel() {
        int level = 0;
        for (int i = 0; i < entryTable.length; i++) {
            if (entryTable[i][1].equals(GameMap.mapTitle)) {
                level = Integer.parseInt(entryTable[i][2]);
                break;
            }
        }
        return level;
    }

    /**
     * Runs only at menu stage 1 with no exit pending; the cursor wraps at both ends. Entries are
     * matched by label text, so their order may change but their text may not. Several entries
     * also accept charge 11.
     */
    private void handlePauseMenu() throws IOException {
        boolean on = true;
        if (!showing && scrollX == 1) {
            if (keyInput.isPressed(16388)) {
                viewX--;
                if (viewX < 0) {
                    viewX = GameText.pauseMenu.length - 1;
                }
            } else if (keyInput.isPressed(131328)) {
                viewX++;
                if (viewX >= GameText.pauseMenu.length) {
                    viewX = 0;
                }
            } else if (keyInput.isPressed(266272)) {
                markFlagA(0);
                if (GameText.pauseMenu[viewX].equals("\u6b63\u7248\u6fc0\u6d3b")) {
                    if (!isChargeValid(10)) {
                        showing = true;
                        chargeIndex = 10;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u589e\u503c\u5957\u9910")) {
                    if (!isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 11;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u53cc\u500d\u7ecf\u9a8c")) {
                    if (!isChargeValid(2) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 2;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u56db\u500d\u6389\u7387")) {
                    if (!isChargeValid(3) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 3;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u5373\u65f6\u5b58\u6863")) {
                    if (!isChargeValid(1) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 1;
                        setState(gameState);
                    } else {
                        selectedItem = 0;
                        loadResources();
                        faceFrame = 1;
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u6e38\u620f\u97f3\u4e50")) {
                    // on is always true, so this just flips the flag.
                    musicEnabled = musicEnabled ? false : on;
                    updateMusic();
                } else if (GameText.pauseMenu[viewX].equals("\u8bfb\u53d6\u8fdb\u5ea6")) {
                    selectedItem = 0;
                    loadResources();
                    // Set after loadResources so the screen opens in load mode.
                    busy = false;
                    canLoad = true;
                    scanningSaves = false;
                    inLevel = false;
                } else if (GameText.pauseMenu[viewX].equals("\u9000\u51fa\u6e38\u620f")) {
                    nextScreen = 6;
                    startTransition(0, 0, 0, false);
                    scrollX = 2;
                    screenLocked = false;
                    inLevel = false;
                }
            } else if (keyInput.isPressed(8192)) {
                markFlagB(0);
                scrollX = 2;
                screenLocked = false;
            }
        }
    }
    
    /**
     * With reverseSlide true the slots open: the row moves left 16 px per frame to slotRowLeft, then
     * spreads over fadeSteps frames. With it false they close, then the state switches to 10. If
     * buttonHeight were 40, buttonLeft is 140 and slotRowLeft is (320-160-3)/2 = 78, so the move takes
     * four frames (124, 108, 92, then clamped to 78).
     */
    private void drawSlide() { 
    	gameMap.draw(screenGraphics);
    	
    	if(shaking) {
    		if(reverseSlide) { 
        		switch(loadStep) { 
        			case 0: 
        				 slideX = buttonLeft; 
        				 scrollY = 0; 
        				 loadStep++;
        				 break;
        			case 1: 
        				 slideX -= 16;
        				 if(slideX <= slotRowLeft) {
        					 slideX = slotRowLeft;
        					 loadStep++;
        				 }
        				 break;
        			case 2: 
        				 scrollY++;
        				 if(scrollY >= fadeSteps) {
        					 shaking = false;
        					 loadStep = 0; 
        				 } 
	        			 break;
        			default:
        				 break;
        		}
        	} else {
        		switch(loadStep) {
        			case 0:
        				 slideX = slotRowLeft; 
        				 scrollY = fadeSteps;
        				 loadStep++; 
        				 break;
        			case 1: 
	        			 scrollY--;
	        			 if(scrollY <= 0) {
	        				 loadStep++; 
	        				 scrollY = 0; 
	        			 } 
	        			 break;
        			case 2:
        				slideX = buttonLeft;
        				shaking = false;
        				screenLocked = false;
        				
        				gameState = 10;		// 立即切换状态
        				titleImage = null; 
        				loadStep = 0;
	        		    return; 
        			default:
        				break;
        		}
        	}
    		// Drawn from the last lane down so lower lanes paint on top. scrollY 0 stacks every
    		// slot at slideX; fadeSteps gives full spacing.
    		for (int nowEle = slotIndexes.length - 1; nowEle >= 0; nowEle--) {
        		// 根据位置画出
        		drawSlotFrame(nowEle, menuTop, slideX + (buttonHeight * nowEle + (nowEle - 1) * buttonSpacing) * scrollY / fadeSteps, false); 
        	}
        } else {
        	for (int nowEle = slotIndexes.length - 1; nowEle >= 0; nowEle--) {
        		// 根据位置画出
        		int v = buttonHeight * nowEle + (nowEle - 1) * buttonSpacing + slotRowLeft; 
        		drawSlotFrame(nowEle, menuTop, v, viewX == nowEle); 
        	} 
        }
	}

	// 背包菜单
    private void handleMenuSelect() {
    	// The four entries 0 to 3 match the four slot lanes drawn by drawSlide.
    	if(shaking) {			// 如果在移动则禁止控制
    		return;
    	}
    	
    	if (keyInput.isPressed(16388)) {
    		viewX--;
    		if(viewX < 0) {
    			viewX = 3;						// 回到最后一项
    		}
    	} else if (keyInput.isPressed(131328)) {
    		viewX++;
    		if(viewX > 3) { 						// 回到第一项
    			viewX = 0; 
    		}
    	} else if (keyInput.isPressed(266272)) {
    		switch (viewX) {
    			case 0:
    				selectedItem = 0; 
    				gameState = 17;
    				heroAnim = player.animation;
    			break; 
    			case 1:
    				gameState = 18;
    				listOffset = 0; 
    				menuState = 0; 
    				viewY = 0; 
					selectedItem = 0; 
    				equippedItems.scratch3 = 0; 
    				groupSize = 0;
    				menuState = 0;
    				
    				// Reads the first equipped entry as a Hero; a description is set only when it
    				// has skills.
    				if(((Hero) equippedItems.get(0)).skills != null &&
    						((Hero) equippedItems.get(0)).skills.getSize() != 0) {
	    				textBox.setText(actionTable.getDescription(((int[])((Hero) equippedItems.get(0)).skills.get(0))[0]));
	    			   	textBox.wrapText(font, 1, panelWidth - 10, 50);
    				}
    			break; 
    			case 2:
    				resetTimer(); 
    					
    				gameState = 19;
    				visibleItems = playerItems;
    				iconSheet = GameUtils.loadImage("/face/face_mini.png"); 
    				background = GameUtils.loadImage("/UI/ui_4.png"); 
    				tabOffset = 0;
    				selectedItem = 0; 
    				visibleItems.scratch3 = 0;
    			break;
    			case 3:
    				gameState = 20;
    			break;
    			default:
    			break;
    		}	
    		
    		resetTimer();
        } else if(keyInput.isPressed(8192)) {
        	// Starts the closing slide; drawSlide then switches to state 10.
        	reverseSlide = false; 
        	shaking = true;  
        	
        	viewX = 0; 
        	slotSheet = null; 
        	overlayImage = null; 
        	iconSheet = null; 
        	BattleScene.backImage = null; 
        }
	}
	

    // Equipment screen: level 0 picks hero and slot, level 1 picks the item, level 2 confirms.
    private void handleEquipInput() {
        if (dialogState == 0) {
            if (keyInput.isPressed(16388)) {
                resetTimer();
                dirty = true;
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 2;
                }
            } else if (keyInput.isPressed(131328)) {
                resetTimer();
                dirty = true;
                selectedItem++;
                if (selectedItem > 2) {
                    selectedItem = 0;
                }
            } else if (keyInput.isPressed(32784)) {
                resetTimer();
                dirty = true;
                viewY--;
                if (viewY < 0) {
                    viewY = 0;
                    listOffset--;
                    if (listOffset < 0) {
                        // Wrapping left from the first hero lands on the last one. A party of 5
                        // gives column 2 and listOffset 2 (hero 4). A party of 2 gives column 1
                        // and listOffset 0.
                        viewY = 2 < equippedItems.getSize() - 1 ? 2 : equippedItems.getSize() - 1;
                        listOffset = equippedItems.getSize() - 3 >= 0 ? equippedItems.getSize() - 3 : 0;
                    }
                }
                // The preview is rebuilt for the newly selected hero, and selectedItem returns to
                // the first slot.
                heroAnim = new AnimationPlayer(new Sprite(new StringBuffer().append("/hero/")
                        .append(padNumber(((BattleUnit) equippedItems.get(listOffset + viewY)).unitId, 2)).append(".j10").toString()));
                selectedItem = 0;
            } else if (keyInput.isPressed(65600)) {
                resetTimer();
                dirty = true;
                viewY++;
                // Past the third column or the last hero, the window scrolls instead. Scrolling
                // past the last full window wraps to the first hero.
                if (viewY > 2 || viewY > equippedItems.getSize() - 1) {
                    viewY = 2 < equippedItems.getSize() - 1 ? 2 : equippedItems.getSize() - 1;
                    listOffset++;
                    if (listOffset > equippedItems.getSize() - 3) {
                        viewY = 0;
                        listOffset = 0;
                    }
                }
                heroAnim = new AnimationPlayer(new Sprite(new StringBuffer().append("/hero/")
                        .append(padNumber(((BattleUnit) equippedItems.get(listOffset + viewY)).unitId, 2)).append(".j10").toString()));
                selectedItem = 0;
            } else if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                dialogState++;
                visibleItems = collectItems(selectedItem, (Hero) equippedItems.get(viewY + listOffset));
                visibleItems.scratch3 = 0;
                listCursor = 0;
                // A pendingIds[] value above zero marks an occupied slot.
                if (((Hero) equippedItems.get(viewY + listOffset)).pendingIds[selectedItem] > 0) {
                    // an occupied slot gets an "unequip" entry at the top
                    visibleItems.insert(0, new int[]{-100, 1});
                    // If there are other items, the cursor starts on the first of them rather than
                    // on the unequip entry.
                    if (visibleItems.getSize() > 1) {
                        visibleItems.scratch3 = 1;
                        listCursor = 1;
                    }
                }
                tabOffset = 0;
                // Loaded once and kept until the screen is left, where it is set to null.
                if (background == null) {
                    background = GameUtils.loadImage("/UI/ui_4.png");
                }
                frameCounter = 0;
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                markFlagB(dialogState);
                viewX = 0;
                gameState = 15;
                selectedItem = 0;
                menuState = 0;
                listOffset = 0;
                viewY = 0;
                heroAnim = null;
                background = null;
            }
        } else if (dialogState == 1) {
            if (keyInput.isPressed(16388)) {
                resetTimer();
                dirty = true;
                listCursor--;
                if (listCursor < 0) {
                    // listCursor is the row in the visible window, and the list index is
                    // tabOffset + listCursor.
                    tabOffset--;
                    listCursor = 0;
                    if (tabOffset < 0) {
                        // Wrapping past the top shows the last page with the cursor on its last
                        // row. 7 items and 4 rows give tabOffset 3 and listCursor 3. 2 items give
                        // tabOffset 0 and listCursor 1.
                        tabOffset = visibleItems.getSize() - visibleRows;
                        if (tabOffset < 0) {
                            tabOffset = 0;
                        }
                        listCursor = visibleRows - 1;
                        if (listCursor >= visibleItems.getSize()) {
                            listCursor = visibleItems.getSize() - 1;
                            if (listCursor < 0) {
                                listCursor = 0;
                            }
                        }
                    }
                }
            } else if (keyInput.isPressed(131328)) {
                resetTimer();
                dirty = true;
                listCursor++;
                if (listCursor >= visibleItems.getSize()) {
                    listCursor = 0;
                } else if (listCursor >= visibleRows) {
                    tabOffset++;
                    listCursor = visibleRows - 1;
                    if (listCursor >= visibleItems.getSize()) {
                        listCursor = visibleItems.getSize() - 1;
                    }
                    // If the window would run past the end, the cursor wraps to the first item.
                    if (tabOffset + visibleRows > visibleItems.getSize()) {
                        tabOffset = 0;
                        listCursor = 0;
                    }
                }
            } else if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() != 0) {
                    // A negative id marks the unequip entry inserted at level 0.
                    if (((int[]) visibleItems.get(tabOffset + listCursor))[0] < 0) {
                        // unequip: the item goes back to the inventory
                        dialogState--;
                        // Return the old piece before applyTo() runs, because applyTo() replaces
                        // pendingIds[selectedItem] and the old id could not be read afterwards.
                        addPoints(((Hero) equippedItems.get(listOffset + viewY)).pendingIds[selectedItem], 1);
                        // The slot goes in negated and shifted by one so that slot 0 is still
                        // negative: slot 0 gives -1, slot 2 gives -3.
                        attributeTable.applyTo(-selectedItem - 1, (Hero) equippedItems.get(listOffset + viewY));
                        // Pull the window back so the last page is full: 5 items with 4 page rows
                        // give tabOffset 1.
                        if (tabOffset + itemsPerPage >= visibleItems.getSize() - 1) {
                            tabOffset = visibleItems.getSize() - itemsPerPage;
                            if (tabOffset < 0) {
                                tabOffset = 0;
                            }
                        }
                        if (visibleItems.scratch3 >= visibleItems.getSize()) {
                            visibleItems.scratch3 = visibleItems.getSize() - 1;
                            if (visibleItems.scratch3 < 0) {
                                visibleItems.scratch3 = 0;
                            }
                        }
                        listCursor = visibleItems.scratch3 - tabOffset;
                        cardWidths = new int[]{0, 0, 0, 0, 0};
                    } else if (attributeTable.getSlot(((int[]) visibleItems.get(tabOffset + listCursor))[0]) <= ((Hero) equippedItems.get(viewY + listOffset)).rank) {
                        dialogState--;
                        // An empty slot has nothing to return.
                        if (((Hero) equippedItems.get(listOffset + viewY)).pendingIds[selectedItem] > 0) {
                            addPoints(((Hero) equippedItems.get(listOffset + viewY)).pendingIds[selectedItem], 1);
                        }
                        attributeTable.applyTo(((int[]) visibleItems.get(listCursor + tabOffset))[0], (Hero) equippedItems.get(listOffset + viewY));
                        reduceItemCount(((int[]) visibleItems.get(listCursor + tabOffset))[0], 1);
                        visibleItems = collectItems(selectedItem, (Hero) equippedItems.get(viewY + listOffset));
                        if (tabOffset + itemsPerPage >= visibleItems.getSize() - 1) {
                            tabOffset = visibleItems.getSize() - itemsPerPage;
                            if (tabOffset < 0) {
                                tabOffset = 0;
                            }
                        }
                        if (visibleItems.scratch3 >= visibleItems.getSize()) {
                            visibleItems.scratch3 = visibleItems.getSize() - 1;
                            if (visibleItems.scratch3 < 0) {
                                visibleItems.scratch3 = 0;
                            }
                        }
                        listCursor = visibleItems.scratch3 - tabOffset;
                        cardWidths = new int[]{0, 0, 0, 0, 0};
                    }
                }
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                dirty = true;
                cardWidths = null;
                cursorTab = 3;
                cardWidths = new int[]{0, 0, 0, 0, 0};
            }
        } else if (dialogState == 2) {
            if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                markFlagA(2);
                // Return the old piece first, because applyTo() replaces it.
                addPoints(((Hero) equippedItems.get(listOffset + viewY)).pendingIds[selectedItem], 1);
                attributeTable.applyTo(((int[]) visibleItems.get(listCursor + tabOffset))[0], (Hero) equippedItems.get(listOffset + viewY));
                reduceItemCount(((int[]) visibleItems.get(listCursor + tabOffset))[0], 1);
                visibleItems = collectItems(selectedItem, (Hero) equippedItems.get(viewY + listOffset));
                if (tabOffset + itemsPerPage >= visibleItems.getSize() - 1) {
                    tabOffset = visibleItems.getSize() - itemsPerPage;
                    if (tabOffset < 0) {
                        tabOffset = 0;
                    }
                }
                if (visibleItems.scratch3 >= visibleItems.getSize()) {
                    visibleItems.scratch3 = visibleItems.getSize() - 1;
                    if (visibleItems.scratch3 < 0) {
                        visibleItems.scratch3 = 0;
                    }
                }
                listCursor = visibleItems.scratch3 - tabOffset;
                cardWidths = new int[]{0, 0, 0, 0, 0};
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                dirty = true;
                markFlagB(2);
                dialogState--;
                cardWidths = new int[]{0, 0, 0, 0, 0};
            }
        }
    }

    // Skill screen: browse heroes left/right and their skills up/down.
    private void handleSkillInput() {
        int i = 2;
        if (dialogState == 0) {
            if (keyInput.isPressed(16388)) {
                resetTimer();
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 0;
                    this.groupSize--;
                    if (this.groupSize < 0) {
                        // Wrapping above the first skill shows the last page. 7 skills and 5 rows
                        // give groupSize 2 and row 4. With 3 skills the scroll stays 0 and the
                        // row is 2.
                        this.groupSize = ((Hero) equippedItems.get(menuState)).skills.getSize() - slotLimit;
                        selectedItem = slotLimit - 1;
                        if (this.groupSize < 0) {
                            this.groupSize = 0;
                            selectedItem = ((Hero) equippedItems.get(menuState)).skills.getSize() - 1;
                        }
                    }
                }
                // A hero without skills keeps the previous description, since there is no entry to
                // read.
                if (((Hero) equippedItems.get(listOffset + viewY)).skills != null && ((Hero) equippedItems.get(listOffset + viewY)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) equippedItems.get(listOffset + viewY)).skills.get(this.groupSize + selectedItem))[0]));
                    // Wrapped to panelWidth - 10, which is 166 pixels with the default width.
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(131328)) {
                resetTimer();
                selectedItem++;
                if (selectedItem >= slotLimit) {
                    selectedItem = slotLimit - 1;
                    this.groupSize++;
                    int scroll = this.groupSize;
                    // Scrolling past the last skill wraps to the first.
                    if (slotLimit + scroll > ((Hero) equippedItems.get(menuState)).skills.getSize()) {
                        this.groupSize = 0;
                        selectedItem = 0;
                    }
                }
                // With fewer skills than rows, the cursor wraps before it reaches slotLimit.
                if (selectedItem > ((Hero) equippedItems.get(menuState)).skills.getSize() - 1) {
                    selectedItem = 0;
                }
                if (((Hero) equippedItems.get(listOffset + viewY)).skills != null && ((Hero) equippedItems.get(listOffset + viewY)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) equippedItems.get(listOffset + viewY)).skills.get(this.groupSize + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(32784)) {
                resetTimer();
                viewY--;
                if (viewY < 0) {
                    viewY = 0;
                    listOffset--;
                    if (listOffset < 0) {
                        // The same as min(2, party size - 1).
                        viewY = 2 >= equippedItems.getSize() - 1 ? equippedItems.getSize() - 1 : i;
                        listOffset = equippedItems.getSize() - 3 >= 0 ? equippedItems.getSize() - 3 : 0;
                    }
                }
                // Up and down read skills through menuState, so it must follow the column
                // change.
                menuState = listOffset + viewY;
                selectedItem = 0;
                this.groupSize = 0;
                if (((Hero) equippedItems.get(listOffset + viewY)).skills != null && ((Hero) equippedItems.get(listOffset + viewY)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) equippedItems.get(listOffset + viewY)).skills.get(this.groupSize + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(65600)) {
                resetTimer();
                viewY++;
                if (viewY > 2 || viewY > equippedItems.getSize() - 1) {
                    viewY = 2 >= equippedItems.getSize() - 1 ? equippedItems.getSize() - 1 : i;
                    listOffset++;
                    if (listOffset > equippedItems.getSize() - 3) {
                        viewY = 0;
                        listOffset = 0;
                    }
                    if (equippedItems.getSize() < 3) {
                        listOffset = 0;
                    }
                }
                menuState = listOffset + viewY;
                selectedItem = 0;
                this.groupSize = 0;
                if (((Hero) equippedItems.get(listOffset + viewY)).skills != null && ((Hero) equippedItems.get(listOffset + viewY)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) equippedItems.get(listOffset + viewY)).skills.get(this.groupSize + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                markFlagB(dialogState);
                gameState = 15;
                selectedItem = 0;
                listOffset = 0;
                viewY = 0;
            }
        }
    }

    // Item screen: level 0 picks the item, level 1 picks use/sell, level 2 picks a target or a quantity.
    private void handleItemInput() {
        if (dialogState == 0) {
            if ((counterB & 0x404) != 0) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() > 0) {
                    visibleItems.scratch3--;
                    if (visibleItems.scratch3 < 0) {
                        // Wrapping to the last item puts it on the bottom row: 9 items and 4 page
                        // rows give cursor 8 and tabOffset 5.
                        visibleItems.scratch3 = visibleItems.getSize() - 1;
                        tabOffset = visibleItems.scratch3 - itemsPerPage + 1;
                    }
                    if (tabOffset < 0) {
                        tabOffset = 0;
                    }
                    if (visibleItems.scratch3 < tabOffset) {
                        tabOffset = visibleItems.scratch3;
                    }
                    // selectedItem is the row on the page, and the item index is tabOffset +
                    // selectedItem.
                    selectedItem = visibleItems.scratch3 - tabOffset;
                }
            }
            if ((counterB & 0x4100) != 0) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() > 0) {
                    visibleItems.scratch3++;
                    if (visibleItems.scratch3 > visibleItems.getSize() - 1) {
                        visibleItems.scratch3 = 0;
                        tabOffset = 0;
                    }
                    // Keep the cursor on the page: cursor 6 with tabOffset 2 and 4 page rows moves
                    // tabOffset to 3.
                    if (visibleItems.scratch3 > tabOffset + itemsPerPage - 1) {
                        tabOffset = visibleItems.scratch3 - itemsPerPage + 1;
                    }
                    selectedItem = visibleItems.scratch3 - tabOffset;
                }
            } else if ((counterB & 0x810) != 0) {
                resetTimer();
                dirty = true;
                viewY--;
                if (viewY < 0) {
                    viewY = 2;
                }
                selectedItem = 0;
                visibleItems.scratch3 = 0;
                tabOffset = 0;
                // Columns 0..2 are categories. Column 0 reads skillTable and the others read
                // attributeTable. applyCategory replaces visibleItems, which is why the cursor and
                // scroll are reset first.
                applyCategory(viewY);
                setState2(2);
            } else if ((counterB & 0x2040) != 0) {
                resetTimer();
                dirty = true;
                viewY++;
                if (viewY > 2) {
                    viewY = 0;
                }
                selectedItem = 0;
                visibleItems.scratch3 = 0;
                tabOffset = 0;
                applyCategory(viewY);
                setState2(2);
            } else if (!keyInput.isPressed(32) && !keyInput.isPressed(4096) && !keyInput.isPressed(262144)) {
                if (keyInput.isPressed(8192)) {
                    resetTimer();
                    dirty = true;
                    markFlagB(dialogState);
                    gameState = 15;
                    selectedItem = 0;
                    playerItems.scratch3 = 0;
                    viewY = 0;
                    tabOffset = 0;
                    background = null;
                }
            } else {
                resetTimer();
                dirty = true;
                markFlagA(dialogState);
                // An empty category opens nothing, and the key is cleared so it is not handled
                // again.
                if (visibleItems.getSize() == 0) {
                    keyInput.reset();
                    return;
                }
                listCursor = 0;
                dialogState++;
            }
        } else if (dialogState == 1) {
            if ((counterB & 0x404) != 0) {
                resetTimer();
                listCursor--;
                if (listCursor < 0) {
                    listCursor = 1;
                }
                setState2(2);
            } else if ((counterB & 0x4100) != 0) {
                listCursor++;
                if (listCursor > 1) {
                    listCursor = 0;
                }
                resetTimer();
                setState2(2);
            } else if (keyInput.isPressed(8192)) {
                markFlagB(dialogState);
                resetTimer();
                dialogState--;
                listCursor = 0;
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(32) || keyInput.isPressed(262144)) {
                markFlagA(dialogState);
                if (visibleItems.getSize() == 0) {
                    keyInput.reset();
                    return;
                }
                dialogState++;
                itemCursor = 0;
                if (viewY == 0) {
                    candidates = this.equippedItems;
                    if (listCursor == 0) {
                        // items 16..25 cannot be used from this menu
                        if (((int[]) visibleItems.get(visibleItems.scratch3))[0] >= 16 && ((int[]) visibleItems.get(visibleItems.scratch3))[0] <= 25) {
                            candidates = null;
                            dialogState--;
                        }
                        // item 26 acts on the whole party at once
                        if (((int[]) visibleItems.get(visibleItems.scratch3))[0] == 26) {
                            int i = 0;
                            for (int k = 0; k < this.equippedItems.getSize(); k++) {
                                if (((Hero) this.equippedItems.get(k)).rank == 30) {
                                    i = 1;
                                }
                            }
                            // If any hero is at level 30, tip 6 is shown instead of using the
                            // item. Once isChargeValid(6) is true, the item is used regardless.
                            if (i != 0 && !isChargeValid(6)) {
                                chargeIndex = 6;
                                showing = true;
                                dialogState--;
                                setState(gameState);
                            } else {
                                SkillTable itemTable = GameCore.skillTable;
                                ObjectList party = this.equippedItems;
                                for (int k = 0; k < party.getSize(); k++) {
                                    itemTable.applyEffect(26, (Hero) party.get(k));
                                }
                                // This leaves level 2 for level 1. The decrement below drops to
                                // level 0 once the last 26 is gone.
                                dialogState--;
                                reduceItemCount(26, 1);
                                // The last item in the list was used up, so move the cursor back
                                // one row and pull the page up.
                                if (visibleItems.getSize() <= visibleItems.scratch3) {
                                    tabOffset = visibleItems.getSize() - itemsPerPage;
                                    if (tabOffset < 0) {
                                        tabOffset = 0;
                                    }
                                    visibleItems.scratch3 = visibleItems.scratch3 == 0 ? 0 : visibleItems.scratch3 - 1;
                                }
                                // If the cursor no longer points at item 26, its stack is gone and
                                // the menu falls back to the item list.
                                if (((int[]) visibleItems.get(visibleItems.scratch3))[0] != 26) {
                                    tabOffset = visibleItems.getSize() - itemsPerPage;
                                    if (tabOffset < 0) {
                                        tabOffset = 0;
                                    }
                                    dialogState--;
                                }
                            }
                        }
                    } else if (listCursor == 0 && GameCore.skillTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) < 0) {
                        candidates = null;
                        dialogState--;
                    }
                } else {
                    // Equipment targets are only the heroes that matchesTarget() accepts, so
                    // candidates can be empty. The confirm path checks for that.
                    candidates = new ObjectList();
                    for (int i = 0; i < this.equippedItems.getSize(); i++) {
                        if (attributeTable.matchesTarget(((int[]) visibleItems.get(visibleItems.scratch3))[0], (Hero) this.equippedItems.get(i))) {
                            candidates.add((Hero) this.equippedItems.get(i));
                        }
                    }
                    // Selling a piece with a negative price goes back to level 1 instead of
                    // opening the prompt.
                    if (listCursor != 0 && listCursor == 1 && attributeTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) < 0) {
                        candidates = null;
                        dialogState--;
                    }
                }
            }
        } else if (dialogState == 2) {
            // Keys count only while the target prompt (cursorItem 2) or the quantity prompt
            // (activeFocus 1) is open. Otherwise they are cleared so they cannot act after the
            // prompt closes.
            if (cursorItem != 2 && !paintedOnce || paintedOnce && activeFocus != 1) {
                keyInput.reset();
                return;
            }
            if ((counterB & 0x404) != 0) {
                resetTimer();
                if (paintedOnce) {
                    // up raises the quantity by ten
                    if (this.hoveredIndex == ((int[]) visibleItems.get(visibleItems.scratch3))[1]) {
                        // At the cap only the units are kept: owning 23 with quantity 23 gives 3,
                        // and owning 20 gives 0, which becomes 1 below.
                        this.hoveredIndex %= 10;
                    } else {
                        this.hoveredIndex += 10;
                        // Going past the owned amount or past 99 wraps to 1: owning 15 with
                        // quantity 7 gives 17, so 1.
                        if (this.hoveredIndex > ((int[]) visibleItems.get(visibleItems.scratch3))[1] || this.hoveredIndex > 99) {
                            this.hoveredIndex = 1;
                        }
                    }
                    if (this.hoveredIndex == 0) {
                        this.hoveredIndex = 1;
                    }
                } else {
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = candidates.getSize() - 1;
                    }
                }
                setState2(2);
            } else if ((counterB & 0x4100) != 0) {
                resetTimer();
                if (paintedOnce) {
                    // down lowers the quantity by ten
                    if (this.hoveredIndex < 10) {
                        this.hoveredIndex = ((int[]) visibleItems.get(visibleItems.scratch3))[1];
                        if (this.hoveredIndex > 99) {
                            this.hoveredIndex = 99;
                        }
                    } else {
                        this.hoveredIndex -= 10;
                    }
                    if (this.hoveredIndex == 0) {
                        this.hoveredIndex = 1;
                    }
                } else {
                    itemCursor++;
                    if (itemCursor >= candidates.getSize()) {
                        itemCursor = 0;
                    }
                }
                setState2(2);
            } else if ((counterB & 0x810) != 0) {
                resetTimer();
                if (paintedOnce) {
                    this.hoveredIndex--;
                    // Going below 1 wraps to the largest allowed value, which is 99 or the owned
                    // amount if that is smaller.
                    if (this.hoveredIndex <= 0) {
                        this.hoveredIndex = 99;
                        if (this.hoveredIndex > ((int[]) visibleItems.get(visibleItems.scratch3))[1]) {
                            this.hoveredIndex = ((int[]) visibleItems.get(visibleItems.scratch3))[1];
                        }
                    }
                }
                setState2(2);
            } else if ((counterB & 0x2040) != 0) {
                resetTimer();
                if (paintedOnce) {
                    this.hoveredIndex++;
                    // Going past 99 or the owned amount wraps to 1, so the quantity stays in
                    // 1..min(99, owned).
                    if (this.hoveredIndex > 99 || this.hoveredIndex > ((int[]) visibleItems.get(visibleItems.scratch3))[1]) {
                        this.hoveredIndex = 1;
                    }
                }
                setState2(2);
            } else if (keyInput.isPressed(8192)) {
                markFlagB(dialogState);
                resetTimer();
                itemCursor = 0;
                if (!paintedOnce) {
                    cursorItem = 3;
                } else {
                    activeFocus = 2;
                }
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(32) || keyInput.isPressed(262144)) {
                resetTimer();
                // The prompt is closed before acting, so the returns below leave it closed unless
                // they set cursorItem back to 2.
                if (!paintedOnce) {
                    cursorItem = 3;
                } else {
                    activeFocus = 2;
                }
                flashing = true;
                markFlagA(dialogState);
                if (listCursor == 1) {
                    // selling: the money is added for the chosen quantity
                    if (viewY != 0 && attributeTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) > 0 || viewY == 0 && GameCore.skillTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) > 0) {
                        if (viewY == 0) {
                            int amount = this.hoveredIndex;
                            // Sale value is price times quantity divided by ten, truncated: price
                            // 35 and quantity 3 give 105 / 10 = 10.
                            addPoints(-1, GameCore.skillTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) * amount / 10);
                            reduceItemCount(((int[]) visibleItems.get(visibleItems.scratch3))[0], this.hoveredIndex);
                        } else {
                            int amount = this.hoveredIndex;
                            addPoints(-1, attributeTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) * amount / 10);
                            reduceItemCount(((int[]) visibleItems.get(visibleItems.scratch3))[0], this.hoveredIndex);
                        }
                        applyCategory(viewY);
                        activeFocus = 0;
                        dialogState = 0;
                        clampItemCursor();
                        // Pull the page up so it does not end past the shortened list.
                        if (tabOffset + itemsPerPage > visibleItems.getSize()) {
                            tabOffset = visibleItems.getSize() - itemsPerPage;
                            if (tabOffset < 0) {
                                tabOffset = 0;
                                return;
                            }
                        }
                        return;
                    }
                } else {
                    // No hero can take the piece, so the prompt closes without using anything.
                    if (candidates.getSize() <= 0) {
                        itemCursor = 0;
                        cursorItem = 3;
                        return;
                    }
                    if (viewY == 0) {
                        int maxed;
                        // item 27 needs a skill below level 10 other than skill 29
                        if (((int[]) visibleItems.get(visibleItems.scratch3))[0] == 27) {
                            maxed = 1;
                            for (int k = 0; k < ((Hero) candidates.get(itemCursor)).skills.getSize(); k++) {
                                if (((int[]) ((Hero) candidates.get(itemCursor)).skills.get(k))[1] < 10
                                        && ((int[]) ((Hero) candidates.get(itemCursor)).skills.get(k))[0] != 29) {
                                    maxed = 0;
                                }
                            }
                        } else {
                            maxed = 1;
                        }
                        // Only item 27 stops here, and only when every skill is at 10 or above or
                        // is skill 29. cursorItem 2 keeps the target prompt open and nothing is
                        // used.
                        if ((((int[]) visibleItems.get(visibleItems.scratch3))[0] != 27 || maxed != 0) && ((int[]) visibleItems.get(visibleItems.scratch3))[0] == 27) {
                            cursorItem = 2;
                            return;
                        }
                        GameCore.skillTable.applyEffect(((int[]) visibleItems.get(visibleItems.scratch3))[0], (Hero) candidates.get(itemCursor));
                        reduceItemCount(((int[]) visibleItems.get(visibleItems.scratch3))[0], 1);
                        applyCategory(viewY);
                        if (tabOffset + itemsPerPage > visibleItems.getSize()) {
                            tabOffset = visibleItems.getSize() - itemsPerPage;
                            if (tabOffset < 0) {
                                visibleItems.scratch3 = 0;
                                tabOffset = 0;
                            }
                        }
                    } else if (attributeTable.getSlot(((int[]) visibleItems.get(visibleItems.scratch3))[0]) <= ((Hero) candidates.get(itemCursor)).rank) {
                        // Read the slot before applyTo() replaces it, so the piece taken off can be
                        // returned.
                        int previous = ((Hero) candidates.get(itemCursor)).getPendingId(attributeTable.getTargetKind(((int[]) visibleItems.get(visibleItems.scratch3))[0]));
                        attributeTable.applyTo(((int[]) visibleItems.get(visibleItems.scratch3))[0], (Hero) candidates.get(itemCursor));
                        reduceItemCount(((int[]) visibleItems.get(visibleItems.scratch3))[0], 1);
                        // the replaced piece goes back to the inventory
                        if (previous >= 100 && previous <= 200) {
                            addPoints(previous, 1);
                        }
                        applyCategory(viewY);
                    } else {
                        cursorItem = 2;
                    }
                }
                // Whether or not anything was used, the cursor is pulled back inside the list.
                clampItemCursor();
            }
        }
        keyInput.reset();
    }

    // Keeps the item cursor inside the list after it has shrunk.
    private void clampItemCursor() {
        if (selectedItem + tabOffset >= visibleItems.getSize() || visibleItems.scratch3 >= visibleItems.getSize()) {
            // Step back one row, then pull selectedItem up until it lands on an item. With 5 items
            // left, tabOffset 2 and selectedItem 3 become tabOffset 1 and cursor 4.
            tabOffset--;
            if (tabOffset < 0) {
                tabOffset = 0;
            }
            while (selectedItem + tabOffset >= visibleItems.getSize() && visibleItems.getSize() > 0) {
                selectedItem--;
            }
            if (visibleItems.getSize() == 0) {
                tabOffset = 0;
                selectedItem = 0;
            }
        }
        // After this the cursor and the page row agree again.
        visibleItems.scratch3 = tabOffset + selectedItem;
    }

    private void drawPartyPanel() {
        if (dirty) {
            gameMap.draw(screenGraphics);
            dirty = false;
        }

        int rowCount = lineCount;
        // The panel is centred on a 240 by 320 screen, which gives x 32 and y 56 for 176 by 208.
        int panelX = (240 - panelWidth) / 2;
        int panelY = (320 - panelHeight) / 2;
        drawPanel(panelX, panelY, panelWidth, panelHeight);

        int contentX = panelX + 10;
        int contentY = panelY + 10;
        int innerW = panelWidth - 20;
        int innerH = panelHeight - 20 - cellRects[accessorySlotIndex][colHeight];

        for (int i = 0; i < rowCount; i++) {
            // Rows are spread evenly with 2-pixel gaps after 3 pixels of top padding. If innerH
            // were 170 with five rows, each step is (170 - 6 - 8) / 5 + 2 = 33.
            int rowY = contentY + 3 + ((innerH - 6 - (rowCount - 1 << 1)) / rowCount + 2) * i;
            // Row height always divides by 5, not by rowCount, so rows keep one size and fewer
            // rows only widen the spacing.
            int rowH = (innerH - 6 - (rowCount - 1 << 1)) / 5;

            // The row is drawn one pixel down and right in the dark colour first, and the framed
            // row on top of it leaves that edge showing as a shadow.
            drawFramedRect(contentX + 4 + 1, rowY + 1, innerW - 8,
                    rowH, 6890006);

            // The selected row gets the lighter colours and reads its name sprite from the first
            // column. Other rows shift the source x by the rowBase width plus one, into the
            // neighbouring sprite variant.
            if (i == selectedItem) {
                drawFramedRect(contentX + 4, rowY,
                        innerW - 8, rowH,
                        16774566);
                dialogHeight = 16762219;
                tabWidth = 0;
            } else {
                drawFramedRect(contentX + 4, rowY, innerW - 8,
                        rowH, 16764270);
                dialogHeight = 13927538;
                tabWidth = cellRects[rowBase][colWidth] + 1;
            }

            if (i < equippedItems.getSize()) {
                drawBox(contentX + 8 + 2, rowY + 1 + 2,
                        rowH - 2 - 4,
                        rowH - 2 - 4, 6011604);

                // Ids 1001 to 1005 map to consecutive 40-pixel face cells, starting 10 pixels in.
                // 1006 reuses the cell of 1003 (x 90) and 1007 the cell of 1005 (x 170), the same
                // pairing drawItemIcon uses.
                if (((Hero) equippedItems.get(i)).unitId <= 1005) {
                    GameUtils.drawImageClipped(screenGraphics, overlayImage,
                            contentX + 8 + 2, rowY + 1,
                            (((Hero) equippedItems.get(i)).unitId - 1001) * 40 + 10,
                            10, 25, 30);
                } else if (((Hero) equippedItems.get(i)).unitId == 1006) {
                    GameUtils.drawImageClipped(screenGraphics, overlayImage,
                            contentX + 8 + 2, rowY + 1, 90, 10, 25, 30);
                } else if (((Hero) equippedItems.get(i)).unitId == 1007) {
                    GameUtils.drawImageClipped(screenGraphics, overlayImage,
                            contentX + 8 + 2, rowY + 1, 170, 10, 25, 30);
                }

                /* 右侧基本面板 名称 */
                GameUtils.drawImageClipped(screenGraphics, backgroundImage,
                        contentX + 8 + (rowH - 2) + 3, rowY + 1,
                        cellRects[((Hero) equippedItems.get(i)).getBaseHp() + rowBase][0] + tabWidth,
                        cellRects[((Hero) equippedItems.get(i)).getBaseHp() + rowBase][colY],
                        cellRects[((Hero) equippedItems.get(i)).getBaseHp() + rowBase][colWidth],
                        cellRects[((Hero) equippedItems.get(i)).getBaseHp() + rowBase][colHeight]);

                /* 右侧基本面板 : 符号 */
                GameUtils.drawImageRect(screenGraphics, backgroundImage,
                        contentX + 8 + (rowH - 2) + 6 + cellRects[rowBase][colWidth],
                        rowY + 1, cellRects[headerRow]);

                drawFramedRect(contentX + 8 + (rowH - 2) + 9 + cellRects[rowBase + i][colWidth] + cellRects[headerRow][colWidth], rowY + 1, cellRects[barSprite][colWidth] * 3,
                        cellRects[headerRow][colHeight], dialogHeight);

                /*  右侧基本面板 level */
                int rank = ((Hero) equippedItems.get(i)).rank;
                Graphics g = screenGraphics;
                // This is the same x as the bar drawn just above, so the rank lands inside the
                // bar, 2.5 bar units from its left edge (the bar is 3 units wide).
                int levelX = contentX + 8 + (rowH - 2) + 9 + cellRects[rowBase + i][colWidth] + cellRects[headerRow][colWidth];
                drawNumber(rank, g, cellRects[barSprite][colWidth] * 5 / 2 + levelX, rowY + 2, 0, 8);
                // A stationary hero is a party member, and the coin marker flags that on the row.
                if (((Hero) equippedItems.get(i)).stationary) {
                    GameUtils.drawImageRect(screenGraphics, titleImage, contentX + innerW - 8 - buttonRects[coinSprite][colWidth], rowY + rowH - buttonRects[coinSprite][colHeight] - 1, buttonRects[coinSprite]);
                }
            }

            drawFrame(contentX + 8, rowY + 1, rowH - 2, rowH - 2);
        }

        /* 左侧确定按钮 */
        drawMenuItem(screenGraphics, contentX + 4, contentY + innerH + 2,
                Buttons.confirm, slotFlagsB[0]);

        /* 右侧取消按钮 */
        drawMenuItem(screenGraphics, contentX + innerW - 4 - buttonRects[offsetX][colWidth], contentY + innerH + 2,
                Buttons.cancel, slotFlagsA[0]);

        drawSlotFrame(3, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2, panelY - 17, true);
        // The message takes three frames to appear. Step 0 sizes it, step 1 waits one frame, and
        // only step 2 draws. Input only dismisses it at step 2.
        if (messageShown) {
            switch (loadStep) {
                case 0:
                    ++loadStep;
                    dataCount = cellRects[0][colWidth] * 3;
                    break;
                case 1:
                    ++loadStep;
                    break;
                case 2:
                    drawPanel((240 - font.stringWidth(messageText) - cellRects[0][colWidth] * 2) / 2, (320 - dataCount) / 2, font.stringWidth(messageText) + cellRects[0][colWidth] * 2, dataCount);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    screenGraphics.setColor(16777215);
                    GameUtils.drawTextBox(screenGraphics,
                            messageText,
                            (240 - font.stringWidth(messageText)) / 2,
                            (320 - font.getHeight()) / 2,
                            20);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleMenuInput2() {
        if (keyInput.isPressed(4) ||
                keyInput.isPressed(16384)) {
            --selectedItem;
            if (selectedItem < 0) {
                // With an empty list this wraps to -1.
                selectedItem = equippedItems.getSize() - 1;
            }
        } else if (keyInput.isPressed(256) ||
                keyInput.isPressed(131072)) {

            ++selectedItem;
            if (selectedItem > equippedItems.getSize() - 1) {
                selectedItem = 0;
            }
        } else if (keyInput.isPressed(8192)) {
            // While the message is fully shown, cancel only closes the message and stays on this
            // screen.
            if (messageShown && loadStep == 2) {
                messageShown = false;
                loadStep = 0;
                return;
            }
            markFlagB(dialogState);

            gameState = 15;
            selectedItem = 0;
        } else if (keyInput.isPressed(266272)) {
            // dirty makes the next draw repaint the map under the panel. markFlagA runs before
            // the message check, so it also fires on the press that dismisses a message.
            dirty = true;
            markFlagA(dialogState);
            if (messageShown && loadStep == 2) {
                messageShown = false;
                loadStep = 0;
                return;
            }

            // Row 0 can never be toggled; it only shows a message.
            if (selectedItem == 0) {
                // the first hero can never leave the party
                messageShown = true;
                messageText = "我可是主角！";
            } else if (!((Hero) equippedItems.get(selectedItem)).stationary) {
                // Joining is capped at visibleRows, but leaving is always allowed.
                if (activeParty.getSize() >= visibleRows) {
                    messageShown = true;
                    messageText = "队伍已达到最大人数";
                } else {
                    ((Hero) equippedItems.get(selectedItem)).stationary = true;
                    rebuildActiveParty();
                }
            } else {
                ((Hero) equippedItems.get(selectedItem)).stationary = false;
                rebuildActiveParty();
            }
        }

        // Clearing input here means one press is handled once, not on every frame it is held.
        keyInput.reset();
    }

    /**
     * This rebuilds from scratch, so there are no duplicates. Only heroes that are both stationary
     * and hidden count, kept in equippedItems order.
     */
    private void rebuildActiveParty() {
        activeParty = new ObjectList();

        for (int i = 0; i < equippedItems.getSize(); ++i) {
            if (((Hero) equippedItems.get(i)).stationary && ((Hero) equippedItems.get(i)).hidden) {
                activeParty.add((Hero) equippedItems.get(i));
            }
        }

    }

    /**
     * Heroes flagged hidden are the ones listed on the party screen.
     */
    private void rebuildVisibleList() {
        equippedItems = new ObjectList();

        for (int i = 0; i < pendingList.getSize(); ++i) {
            if (((Hero) pendingList.get(i)).hidden) {
                equippedItems.add((Hero) pendingList.get(i));
            }
        }

    }


    private void runLoadStep() throws IOException {
        drawTitle();

        // fadeLevel doubles as the load step counter and is bumped once per call. Step 1 loads the
        // map and UI images and jumps to 59. Step 60 builds the tables and heroes and jumps to 99.
        // Step 100 starts the level. The calls in between only draw the title, and every value
        // stays within byte range.
        switch (fadeLevel) {
            case 1:
                saveRequested = true;
                updateMusic();

                elementList = new ObjectList();
                entryTable = GameUtils.readTable("/script/map_des.att");

                gameMap = new GameMap(this);
                mapPath = "/map/0101.j11";

                gameMap.load(mapPath);
                arrowAnimation = new AnimationPlayer(new Sprite("/UI/arrow.j10"));
                //底图阴影
                buttonSheet = GameUtils.loadImage("/UI/shadow_map.png");
                backgroundImage = GameUtils.loadImage("/UI/ui_2.png");
                mapImage = GameUtils.loadImage("/UI/s_menu.png");
                fadeLevel = 58;
                break;
            case 60:
                skillTable = new SkillTable("medicien");
                attributeTable = new AttributeTable("equipment");
                actionTable = new ActionTable("skill");
                heroData = GameUtils.parseShortTable("/script/hero.att", heroData);
                colorTable = GameUtils.parseIntTable3("/script/color.att", colorTable, 16);
                heroDescs = GameUtils.readTable("/script/hero_des.att");
                faceNames = GameUtils.readTable("/script/head_des.att");
                enemyGroupTable = GameUtils.parseShortTable("/script/mons.att", enemyGroupTable);
                activeParty = new ObjectList();
                equippedItems = new ObjectList();
                pendingList = new ObjectList();
                playerItems = new ObjectList();
                bagItems = new ObjectList();
                visibleItems = new ObjectList();
                if (canLoad) {
                    try {
                        readStageData(selectedItem);

                        player = (Hero) pendingList.get(0);
                        currentHeroId = player.rank;
                        heroAnim = player.animation;

                        entries = new ObjectList();

                        initSound();
                        scriptEngine.loadStates(selectedItem + 1);
                        canLoad = false;

                        // Setting lastTickMillis back by the value stored for this slot makes
                        // elapsed time measured from it continue from the saved amount instead of
                        // from zero.
                        lastTickMillis = System.currentTimeMillis() - saveTimes[selectedItem];
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A new game creates heroes 1001 to 1005, but only 1001 starts in the party
                    // and on the visible list.
                    for (int i = 1001; i <= 1005; ++i) {
                        Hero hero = new Hero(i, 0, 0, 3);
                        hero.loadLevel();
                        if (i == 1001) {
                            hero.loadModel(2);
                            hero.stationary = true;
                            hero.hidden = true;
                        }

                        if (hero.stationary) {
                            activeParty.add(hero);
                        }

                        if (hero.hidden) {
                            equippedItems.add(hero);
                        }

                        pendingList.add(hero);
                    }

                    player = (Hero) pendingList.get(0);
                    heroAnim = player.animation;
                    currentHeroId = player.rank;

                    entries = new ObjectList();

                    // The id -1 entry is the gold counter read by getGoldAmount, and a new game
                    // starts it at 0.
                    bagItems.add(new int[]{-1, 0});

                    // Every save slot is read so the slot screen can show them. A slot that fails
                    // to read is logged and skipped.
                    for (int i = 0; i < recordSlots; ++i) {
                        try {
                            readStageData(i);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    initSound();
                    currentMapPath = firstMapPath;
                }

                fadeLevel = 98;
                break;
            // This step leaves fadeLevel at 1 once the trailing increment runs, so setting gameState
            // to 10 here is what keeps the load sequence from starting over.
            case 100:
                fadeLevel = 0;
                gameState = 10;
                scriptEngine.loadScript(currentMapPath);
                inLevel = true;
                screenLocked = false;
                //这边可以重置场景
                switch (findMapLevel()) {
                    case 0:
                        gameMap.stopFlash();
                        GameMap.stopSnow();
                        gameMap.stopClouds();
                        break;
                    case 1:
                        GameMap.startSnow(50);
                        gameMap.stopFlash();
                        gameMap.stopClouds();
                        break;
                    case 2:
                        gameMap.startClouds(10, true, 5, 5);
                        GameMap.stopSnow();
                        gameMap.stopFlash();
                        break;
                    case 3:
                        gameMap.startFlash(2);
                        GameMap.stopSnow();
                        gameMap.stopClouds();
                        break;
                    default:
                        break;
                }

                if (currentMapPath.equals("/spa/0101.spa")) {
                    scriptEngine.step();
                    scriptEngine.step();
                    scriptEngine.step();
                    scriptEngine.step();
                    scriptEngine.step();
                    scriptEngine.step();
                }

                saveRequested = false;
                updateMusic();
                // A value of -1 in either coordinate means no saved position, and the hero keeps
                // wherever the map placed him.
                if (savedMapX != -1 && savedMapY != -1) {
                    player.screenX = savedMapX;
                    player.screenY = savedMapY;
                    needsRepaint = savedFollow;
                }
                break;
            default:
                break;
        }

        ++fadeLevel;
    }

    /**
     * This returns the first id -1 entry. Without one it returns -1, which is below any
     * non-negative cost.
     */
    private static int getGoldAmount() {
        for (int i = 0; i < bagItems.getSize(); i++) {
            // the bag entry with id -1 holds the gold amount
            if (((int[]) bagItems.get(i))[0] == -1) {
                return ((int[]) bagItems.get(i))[1];
            }
        }

        return -1;
    }

    /**
     * chargeItem grows by 4 per call, so the end can overshoot. With chargeType 30 it stops after
     * 8 calls, at 32. The loops run to <= messageDelay and <= headerHeight so the partial cells at
     * the right and bottom edges are covered too. Direction 0 grows the fill from each cell's
     * top-left corner, and other directions shrink what is left.
     */
    private void updateTransition() {
        if (chargeVisible) {
            chargeItem += 4;

            int cols;

            switch (heroLevel) {
                case 0:
                    for (cols = 0; cols <= messageDelay; ++cols) {
                        for (int row = 0; row <= headerHeight; ++row) {
                            if (chargeY == 0) {
                                drawBox(heroHealth * cols, heroMana * row, chargeItem, heroMana, chargeX);
                            } else {
                                drawBox(heroHealth * cols + chargeItem, heroMana * row, chargeType - chargeItem, heroMana, chargeX);
                            }
                        }
                    }
                    break;
                case 1:
                    for (cols = 0; cols <= messageDelay; ++cols) {
                        for (int row = 0; row <= headerHeight; ++row) {
                            if (chargeY == 0) {
                                drawBox(heroHealth * cols, heroMana * row, heroHealth, chargeItem, chargeX);
                            } else {
                                drawBox(heroHealth * cols, heroMana * row + chargeItem, heroHealth, chargeType - chargeItem, chargeX);
                            }
                        }
                    }
                    break;
                case 2:
                    for (cols = 0; cols <= messageDelay; ++cols) {
                        for (int row = 0; row <= headerHeight; ++row) {
                            if (chargeY == 0) {
                                drawBox(heroHealth * cols, heroMana * row, chargeItem, chargeItem, chargeX);
                            } else {
                                drawBox(heroHealth * cols + chargeItem, heroMana * row + chargeItem, chargeType - chargeItem, chargeType - chargeItem, chargeX);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            if (chargeItem >= chargeType) {
                chargeVisible = false;
            }

            // Input is discarded for the whole transition.
            keyInput.reset();
        }
    }

    /**
     * The follow-up runs only on the call where the transition finishes. A nextScreen of 5 or any
     * unlisted value does nothing.
     */
    private void handleTransitionEnd() {
        if (chargeVisible) {
            updateTransition();
            if (!chargeVisible) {
                switch (nextScreen) {
                    case 0:
                        gameState = 33;
                        break;
                    case 1:
                        inLevel = true;
                        talkScreen.finishRequested = true;
                        talkScreen.musicOn = true;
                        if (exitRequested) {
                            inLevel = false;
                            setState(gameState);
                        }
                        break;
                    case 2:
                        setStageData(false, new int[]{1001}, null);
                        break;
                    case 3:
                        setStageData(false, talkScreen.heroIds, talkScreen.enemyIds);
                        break;
                    case 4:
                        setStageData(true, talkScreen.heroIds, talkScreen.enemyIds);
                        break;
                    case 6:
                        gameState = 34;
                        break;
                    default:
                        break;
                }
            }

            keyInput.reset();
        }
    }

    /**
     * activeFocus 0 only resets the quantity to 1 without drawing. Step 1 draws every frame. Step
     * 2 resets to 0 and steps dialogState back one level.
     */
    private void drawPriceDialog(int parX, int parY, int parWidth, int parHeight, int itemId, boolean enableBuy) {
        switch (activeFocus) {
            case 0:
                ++activeFocus;
                hoveredIndex = 1;
                break;
            case 1:
                drawPanel(parX, parY, parWidth, parHeight);
                // When enableBuy is false and gold is below the cost of one unit, the shortage
                // text replaces the name, arrows and quantity, and refreshPending stays false.
                if (getGoldAmount() < scaleCost(dialogWidth, 1) && !enableBuy) {
                    refreshPending = false;
                    drawLabel(16777215, "金钱不足！", parX + 3 + (parWidth - font.stringWidth("金币不足 ")) / 2, cellRects[0][colHeight] + parY);
                    drawLabel(16711680, "是否兑换金钱？", parX + 3 + (parWidth - font.stringWidth("是否兑换金钱？")) / 2, cellRects[0][colHeight] + parY + font.getHeight() + 5);
                } else {
                    refreshPending = true;
                    screenGraphics.setColor(16777215);
                    // Ids 100 to 200 take their name from attributeTable, coloured by grade. A
                    // grade outside 0 to 2 draws no name. Other ids are named from SkillTable.
                    if (itemId >= 100 && itemId <= 200) {
                        switch (attributeTable.getMaxValue(itemId)) {
                            case 0:
                                GameUtils.drawTextBox(screenGraphics,
                                        attributeTable.getName(itemId),
                                        (parWidth - font.stringWidth(attributeTable.getName(itemId))) / 2 + parX,
                                        cellRects[0][colHeight] + parY,
                                        20);
                                break;
                            case 1:
                                drawLabel(2536048, attributeTable.getName(itemId), (parWidth - font.stringWidth(attributeTable.getName(itemId))) / 2 + parX, cellRects[0][colHeight] + parY);
                                break;
                            case 2:
                                drawLabel(10289325, attributeTable.getName(itemId), (parWidth - font.stringWidth(attributeTable.getName(itemId))) / 2 + parX, cellRects[0][colHeight] + parY);
                                break;
                            default:
                                break;
                        }
                    } else {
                        GameUtils.drawTextBox(screenGraphics,
                                SkillTable.getName(itemId),
                                (parWidth - font.stringWidth(SkillTable.getName(itemId))) / 2 + parX,
                                cellRects[0][colHeight] + parY,
                                20);
                    }

                    // The two arrows wiggle one pixel in opposite phase, switching every 2 frames.
                    GameUtils.drawImageRect(screenGraphics,
                            titleImage,
                            (frameCounter % 4 >= 2 ? 0 : 1) + (cellRects[0][colWidth] + parX + 10),
                            parY - 2 + (parHeight - cellRects[0][colHeight] * 2) / 4 + cellRects[0][colHeight] + 6, buttonRects[prevArrow]);
                    GameUtils.drawImageRect(screenGraphics,
                            titleImage,
                            (frameCounter % 4 >= 2 ? 1 : 0) + (parX + parWidth - cellRects[0][colWidth] - buttonRects[nextArrow][colWidth] - 10),
                            parY - 2 + (parHeight - cellRects[0][colHeight] * 2) / 4 + cellRects[0][colHeight] + 6, buttonRects[nextArrow]);
                    drawNumberDigits(hoveredIndex, screenGraphics, parWidth / 2 + parX - cellRects[barSprite][colWidth], (parHeight - cellRects[0][colHeight] * 2 << 1) / 4 + parY, 0, 4, 2);
                }

                if (enableBuy) {
                    // The displayed price is the cost divided by 10, so a cost of 250 shows as 25.
                    drawLabel(16777215,
                            "价格" + scaleCost(dialogWidth, hoveredIndex) / 10, (parWidth - font.stringWidth("价格" + scaleCost(dialogWidth, hoveredIndex) / 10)) / 2 + parX, (parHeight - cellRects[0][colHeight] * 2) * 3 / 4 + parY);
                } else {
                    drawLabel(16777215,
                            "售价" + scaleCost(dialogWidth, hoveredIndex), (parWidth - font.stringWidth("售价" + scaleCost(dialogWidth, hoveredIndex))) / 2 + parX,
                            (parHeight - cellRects[0][colHeight] * 2) * 3 / 4 + parY);
                }

                drawMenuItem(screenGraphics,
                        cellRects[0][colWidth] + parX,
                        parY + parHeight - buttonRects[boxRow][colHeight] - cellRects[0][colHeight],
                        Buttons.accept, slotFlagsB[dialogState]);

                drawMenuItem(screenGraphics,
                        parX + parWidth - buttonRects[boxRow][colWidth] - cellRects[0][colWidth],
                        parY + parHeight - buttonRects[boxRow][colHeight] - cellRects[0][colHeight],
                        Buttons.cancel, slotFlagsA[dialogState]);
                break;
            case 2:
                activeFocus = 0;
                --dialogState;
                break;
            default:
                break;
        }

    }

    private void drawItemIcon(int heroId, int iconType, int x, int y, boolean grayIfLocked) {
        // Ids 1001 to 1005 give indexes 0 to 4. 1006 and 1007 share the art of indexes 2 and 4,
        // and heroUnlocked is checked under that shared index.
        int index = heroId - 1001;
        if (index >= 5) {
            switch (heroId) {
                case 1006:
                    index = 2;
                    break;
                case 1007:
                    index = 4;
                    break;
                default:
                    break;
            }
        }

        switch (iconType) {
            case 1:
                GameUtils.drawImageClipped(screenGraphics, overlayImage, x, y, index * 40, 0, 40, 40);
                break;
            case 2:
                if (!heroUnlocked[index] && grayIfLocked) {
                    // The locked icon is the sixth 20-pixel cell, just after the five hero icons.
                    GameUtils.drawImageClipped(screenGraphics, iconSheet, x, y, 100, 0, 20, 20);
                    break;
                }
                GameUtils.drawImageClipped(screenGraphics, iconSheet, x, y, index * 20, 0, 20, 20);
                break;
            default:
                break;
        }

    }

    private void drawTitleButton2(Graphics g, int x, int y) {
        // The image is loaded on first use and kept after that.
        if (buttonPanel == null) {
            buttonPanel = GameUtils.loadImage("/title_button2.png");
        }

        GameUtils.drawImageClipped(g, buttonPanel, x, y, 18, 0, 12, 14);
    }

    /**
     * The layout is an int count, then an id and value int pair per entry, gold entry included.
     * Whatever reads it must follow the same order.
     */
    private static void writeInventory(DataOutputStream stream) throws IOException {
        stream.writeInt(bagItems.getSize());

        for (int i = 0; i < bagItems.getSize(); ++i) {
            stream.writeInt(((int[]) bagItems.get(i))[0]);
            stream.writeInt(((int[]) bagItems.get(i))[1]);
        }

    }

    public static int drawLabelWidth(String text, int value) {
        textBox.loadWithArg(text, 3, Integer.toString(value));
        textBox.wrapText(font, 0, listAreaHeight, 320);
        return textBox.getWidth();
    }

    /**
     * Fill and outline both use color, which stays set afterwards. The two outlines are each inset
     * by one pixel on one axis, so the corner pixels are left undrawn.
     */
    private static void drawFramedRect(int x, int y, int width, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, width, height);
        screenGraphics.drawRect(x + 1, y, width - 2, height);
        screenGraphics.drawRect(x, y + 1, width, height - 2);
    }
	private static void saveEntries(DataOutputStream dataOutputStream)
			throws IOException {
		// The count and each label length are written as single bytes. The label then takes two
		// bytes per char, so a reader must use the same widths.
		dataOutputStream.writeByte(gameMap.chestRecords.getSize());
		for (int i = 0; i < gameMap.chestRecords.getSize(); i++) {
			com.game.world.SkillBar bar = (com.game.world.SkillBar) gameMap.chestRecords
					.get(i);
			dataOutputStream.writeByte(bar.label.length());
			dataOutputStream.writeChars(bar.label);
			// flags is indexed in step with slots, so it needs at least as many entries.
			for (int slot = 0; slot < bar.slots.length; slot++) {
				dataOutputStream.writeInt(bar.slots[slot][0]);
				dataOutputStream.writeInt(bar.slots[slot][1]);
				dataOutputStream.writeBoolean(bar.flags[slot]);
			}
		}
	}

	// Advances a running slide one step; returns true once no slide is in progress.
	public static boolean stepAnimation(BattleUnit battleObject) {
		boolean isComplete = true;
		if (battleObject.slideLength != -1) {
			battleObject.slideTime++;
			// When chargeOpen is set, the slide jumps straight to its end position.
			if (battleObject.slideTime < battleObject.slideLength
					&& !chargeOpen) {
				// This is linear interpolation from (hp, mp) to (attack, defense), multiplying
				// before dividing to keep integer precision. For example, hp=10, attack=30, time 1
				// of 4 gives 10+20*1/4=15.
				battleObject.screenX = battleObject.hp
						+ (battleObject.attack - battleObject.hp)
						* battleObject.slideTime / battleObject.slideLength;
				battleObject.screenY = battleObject.mp
						+ (battleObject.defense - battleObject.mp)
						* battleObject.slideTime / battleObject.slideLength;
				isComplete = false;
			} else {
				battleObject.screenX = battleObject.attack;
				battleObject.screenY = battleObject.defense;
				// A slideLength of -1 marks the unit as idle, so later calls return true at once.
				battleObject.slideLength = -1;
				if (battleObject.slideKind == 1) {
					battleObject.animation.start(battleObject.moveRange, 0, (byte) 3);
				} else {
					battleObject.onDamaged(0);
				}
			}
		}
		return isComplete;
	}

	// Reads 17 ints, two flags and the skill triples, then registers the hero in its lists.
	private Hero readLayout(DataInputStream dataInputStream) throws IOException {
		int fieldCount = 17;
		int information[] = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			information[i] = dataInputStream.readInt();
		}

		boolean isHidden = dataInputStream.readBoolean();
		boolean isStationary = dataInputStream.readBoolean();
		// The last of the 17 ints is the skill count. Each skill takes three ints, and a negative
		// count makes the array allocation throw.
		int valueCount = information[information.length - 1] * 3;
		int skillData[] = new int[valueCount];
		for (int i = 0; i < skillData.length; i++) {
			skillData[i] = dataInputStream.readInt();
		}

		Hero c_player = new Hero(information[0], information[1], information[2], 0);
		c_player.rank = information[3];
		c_player.exp2 = information[4];
		c_player.maxHp = information[5];
		c_player.initialHp = information[6];
		c_player.actionCount = information[7];
		c_player.defenseBonus = information[8];
		c_player.speed = information[9];
		c_player.magic = information[10];
		c_player.exp = information[11];
		c_player.actionState = (byte) information[12];
		for (int i = 0; i < 3; i++) {
			c_player.pendingIds[i] = information[i + 13];
		}

		c_player.hidden = isHidden;
		c_player.stationary = isStationary;
		// The skill array length is always a multiple of three, so the +1 never changes the
		// quotient: 6 values give 7 / 3 = 2 skills.
		for (int i = 0; i < (skillData.length + 1) / 3; i++) {
			int skill[] = new int[3];
			for (int k = 0; k < 3; k++) {
				skill[k] = skillData[i * 3 + k];
			}

			c_player.skills.add(skill);
		}

		// Every hero goes into pendingList. A hidden hero also goes into equippedItems, and a
		// stationary one into activeParty, so a hero can sit in all three lists.
		pendingList.add(c_player);
		if (isHidden) {
			equippedItems.add(c_player);
			c_player.loadModel(2);
		}
		if (isStationary) {
			activeParty.add(c_player);
		}
		return c_player;
	}

	private void drawPauseMenu(int xPos, int yPos, int w, int h) {
		int h1 = cellRects[rowB][colHeight] * 2;
		int rightPadding = 4;
		int bottomPadding = 4;
		// The dark copy is drawn one pixel down and right first, leaving it as a shadow behind the
		// face.
		drawFramedRect(xPos + 1, yPos + 1, w, h
				- buttonRects[boxRow][colHeight], 0x692216);
		drawFramedRect(xPos, yPos, w, h
				- buttonRects[boxRow][colHeight], 0xFFF5A6);
		// The << binds after the subtraction, so this is (w-12)*4/7. With w=180 the menu is 96
		// wide and the stats column 72, which together fill the 168 inner width.
		int menuWidth = (w - 2 * rightPadding - bottomPadding << 2) / 7;
		int statsWidth = (w - 2 * rightPadding - bottomPadding) * 3 / 7;
		for (int idx = 0; idx < GameConfig.menuLabels.length; idx++) {
			if (idx == viewX) {
				drawBox(xPos + bottomPadding + 2, yPos + bottomPadding
						+ (h1 + 1) * idx + 2, menuWidth - 3, h1 - 4, 0x5BBAD4);
			} else {
				drawBox(xPos + bottomPadding + 2, yPos + bottomPadding
						+ (h1 + 1) * idx + 2, menuWidth - 3, h1 - 4, 0xFFC56B);
			}
			drawFrame(xPos + bottomPadding, yPos + bottomPadding
					+ (h1 + 1) * idx, menuWidth + 1, h1);
			if (GameConfig.menuLabels[idx].equals("正版激活")
					|| GameConfig.menuLabels[idx].equals("增值套餐")) {
				// These two labels swap their text and outline colours every four frames, so they
				// blink.
				if (frameCounter % 8 >= 4) {
					drawOutlinedText(menuWidth / 2 + (xPos - 1 + rightPadding),
							yPos + bottomPadding + (h1 + 1) * idx + h1 / 2 + 1,
							GameConfig.menuLabels[idx],
							2, 0xF0EE3E,
							0xF92525);
				} else {
					drawOutlinedText(menuWidth / 2 + (xPos - 1 + rightPadding),
							yPos + bottomPadding + (h1 + 1) * idx + h1 / 2 + 1,
							GameConfig.menuLabels[idx],
							2, 0xF92525,
							0xF0EE3E);
				}
			} else {
				drawText(xPos - 1 + bottomPadding + menuWidth / 2, yPos
						+ bottomPadding + (h1 + 1) * idx + h1 / 2 + 1,
						GameConfig.menuLabels[idx], 2);
			}
		}

		// Status rows 0-3 show charges 2, 3 and 1, then the music setting, and line up with the
		// menu rows at a pitch of h1+1.
		String s = isChargeValid(2) ? "已开启" : "未开启";
		drawFramedRect(xPos + w - rightPadding - statsWidth, yPos
				+ bottomPadding + (h1 + 1) * 0 + 2, statsWidth, h1 - 4, 0xFFC56B);

		drawText(xPos + w - rightPadding - statsWidth / 2, yPos + 0
				+ rightPadding + (h1 + 1) * 0 + h1 / 2, s, 2);
		s = isChargeValid(3) ? "已开启" : "未开启";
		drawFramedRect(xPos + w - rightPadding - statsWidth, yPos
				+ bottomPadding + (h1 + 1) * 1 + 2, statsWidth, h1 - 4, 0xFFC56B);
		drawText(xPos + w - rightPadding - statsWidth / 2, yPos + 0
				+ rightPadding + (h1 + 1) * 1 + h1 / 2, s, 2);
		s = isChargeValid(1) ? "已开启" : "未开启";
		drawFramedRect(xPos + w - rightPadding - statsWidth, yPos
				+ bottomPadding + (h1 + 1) * 2 + 2, statsWidth, h1 - 4, 0xFFC56B);
		drawText(xPos + w - rightPadding - statsWidth / 2, yPos + 0
				+ rightPadding + (h1 + 1) * 2 + h1 / 2, s, 2);
		s = musicEnabled ? "已打开" : "已关闭";
		drawFramedRect(xPos + w - rightPadding - statsWidth, yPos
				+ bottomPadding + (h1 + 1) * 3 + 2, statsWidth, h1 - 4, 0xFFC56B);
		drawText(xPos + w - rightPadding - statsWidth / 2, yPos + 0
				+ rightPadding + (h1 + 1) * 3 + h1 / 2, s, 2);
		drawMenuItem(screenGraphics, xPos, yPos + h
				- buttonRects[boxRow][colHeight] + 2, GameConfig.textColorB,
				slotFlagsB[0]);
		drawMenuItem(screenGraphics, xPos + w
				- buttonRects[boxRow][colWidth], yPos + h
				- buttonRects[boxRow][colHeight] + 2, GameConfig.bgColorC,
				slotFlagsA[0]);
	}

	// Fills a box with its corners cut off by two pixels.
	private static void drawRoundedBox(int x, int y, int width, int height, int color) {
		screenGraphics.setClip(x, y, width, height);
		int rgb = color;
		screenGraphics.setColor(rgb);
		screenGraphics.fillRect(x, y + 2, width, height - 4);
		screenGraphics.fillRect(x + 1, y + 1, width - 2,
				height - 2);
		screenGraphics.fillRect(x + 2, y, width - 4, height);
	}

	private static void drawBox(int x, int y, int width, int height, int color) {
		screenGraphics.setClip(x, y, width, height);
		int rgb = color;
		screenGraphics.setColor(rgb);
		screenGraphics.fillRect(x, y, width, height);
	}

	private static void readPoints(DataInputStream dataInputStream)
			throws IOException {
		int count = dataInputStream.readInt();
		// New points are added to playerItems without clearing it. A count of zero or less adds
		// nothing.
		for (int i = 0; i < count; i++) {
			int point[] = new int[2];
			point[0] = dataInputStream.readInt();
			point[1] = dataInputStream.readInt();
			playerItems.add(point);
		}

	}

	private void drawCorners(int x, int y, int w, int h) {

		// The image is loaded only once. The battle renderer's button sheet is used when it has
		// one.
		if (backgroundImage == null) {
			if (renderer.buttonSheet != null) {
				backgroundImage = renderer.buttonSheet;
			} else {
				backgroundImage = GameUtils.loadImage("/UI/ui_2.png");
			}
		}
		screenGraphics.setClip(x, y, w, h);

		GameUtils.drawImageRect(screenGraphics, backgroundImage, x, y, cellRects[0]);
		GameUtils.drawImageRect(screenGraphics, backgroundImage, (x + w) - cellRects[1][colWidth], y, cellRects[1]);
		GameUtils.drawImageRect(screenGraphics, backgroundImage, x, (y + h) - cellRects[2][colHeight], cellRects[2]);
		GameUtils.drawImageRect(screenGraphics, backgroundImage,
				(x + w) - cellRects[3][colWidth],
				(y + h) - cellRects[3][colHeight],
				cellRects[3]);
	}


    /**
     * Draws the status and equipment panel for the party member at index in equippedItems. It uses
     * frameCounter for blinking and animation, dialogState/cursorTab for the item-list popup, and
     * cardWidths for stat deltas. It leaves the clip at the full 240x320 screen.
     */
    private void drawPanel(int x, int y, int width, int height, int index) {
        // tabs for the three visible party members
        int[] tabX = new int[]{width / 2 + x - GameCore.iconSheet.getWidth() / 12 - 7 - GameCore.iconSheet.getWidth() / 6, width / 2 + x - GameCore.iconSheet.getWidth() / 12, width / 2 + x + GameCore.iconSheet.getWidth() / 12 + 7};
        for (int tab = 0; tab < 3; ++tab) {
            if (tab == this.viewY) {
                GameCore.drawFramedRect(tabX[tab] - 2, y + 1, GameCore.iconSheet.getWidth() / 6 + 4, GameCore.iconSheet.getHeight() + 4, 16774566);
                GameCore.drawFramedRect(tabX[tab], y + 3, GameCore.iconSheet.getWidth() / 6, GameCore.iconSheet.getHeight() - 2, 16759416);
            } else {
                GameCore.drawFramedRect(tabX[tab] + 1, y + 3, GameCore.iconSheet.getWidth() / 6 - 2, GameCore.iconSheet.getHeight() - 3, 12279846);
            }
            // When there are fewer members than tabs, the extra tabs keep their frame but get no
            // face.
            if (this.equippedItems.getSize() <= tab) continue;
            this.drawItemIcon(((Hero) this.equippedItems.get(this.listOffset + tab)).unitId, 2, tabX[tab], y, false);
        }
        int leftArrowX = tabX[0] - 7 - GameCore.buttonRects[prevArrow][colWidth];
        int rightArrowX = tabX[2] + 7 + GameCore.iconSheet.getWidth() / 6;
        // With more than one member, both arrows shift outward by 1 px on 2 of every 4 frames to
        // hint that the list scrolls.
        if (this.equippedItems.getSize() > 1 && this.frameCounter % 4 >= 2) {
            --leftArrowX;
            ++rightArrowX;
        }
        GameUtils.drawImageRect(screenGraphics, titleImage, leftArrowX, y + 5, buttonRects[prevArrow]);
        GameUtils.drawImageRect(screenGraphics, titleImage, rightArrowX, y + 5, buttonRects[nextArrow]);
        GameCore.drawFramedRect(x + 1, y + 23, width, height - 22, 7155780);
        GameCore.drawFramedRect(x, y + 22, width, height - 22, 16774566);
        // Later drawing is confined to the panel. The level sprite replaces this clip, and the
        // clip is reset to the whole screen before the footer.
        screenGraphics.setClip(x, y, width, height);
        GameUtils.drawGradientLine(screenGraphics, 53226, 12058095, x + 5 + 1, y + 25 + 2, cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] - 3, false);
        this.drawItemIcon(((BattleUnit) this.equippedItems.get(index)).unitId, 1, x + 5 + (cellRects[rowBase][colWidth] - 40) / 2 + 1, y + 25 + 2, false);
        GameCore.drawFrame(x + 5 - 1, y + 25 - 1, cellRects[rowBase][colWidth] + 2, cellRects[rowBase][colWidth] + 1);
        GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 5, y + 25 + cellRects[rowBase + ((Hero) this.equippedItems.get(index)).getBaseHp()][colWidth] + 4 - 1, cellRects[rowBase + ((Hero) this.equippedItems.get(index)).getBaseHp()]);
        screenGraphics.setColor(13927538);
        int level = ((BattleUnit) this.equippedItems.get(index)).getLevel();
        int levelRight = x + width - 5;
        int levelTop = y + 25;
        // The clip is one closeRow cell, so only a single level digit sprite shows. The sprite
        // row is closeRow + level - 1, which means level 1 maps to closeRow itself and level
        // must be at least 1.
        screenGraphics.setClip(levelRight - cellRects[closeRow][colWidth], levelTop, cellRects[closeRow][colWidth], cellRects[closeRow][colHeight]);
        GameUtils.drawImageRect(screenGraphics, backgroundImage, levelRight - cellRects[closeRow][colWidth], levelTop, cellRects[level + closeRow - 1]);
        GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25, cellRects[headerRow]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[headerRow][colWidth] + 6, y + 25, cellRects[headerRow][colWidth], cellRects[headerRow][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).rank, screenGraphics, x + width - 35, y + 25 + 2, 1, 8);
        GameUtils.drawImageRect(screenGraphics, titleImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + GameCore.buttonRects[clockIcon][colHeight] + 4, buttonRects[clockIcon]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + GameCore.buttonRects[clockIcon][colWidth] + 6, y + 25 + cellRects[headerRow][colHeight] + 4, width - (cellRects[rowBase][colWidth] + 5 + GameCore.buttonRects[clockIcon][colWidth] + 6) - 5, GameCore.buttonRects[clockIcon][colHeight], 16762219);
        // This shows the experience still needed: getExpToNextLevel() minus exp2.
        this.drawNumber(((Hero) this.equippedItems.get(index)).getExpToNextLevel() - ((Hero) this.equippedItems.get(index)).exp2, screenGraphics, x + width - 10, y + 25 + cellRects[headerRow][colHeight] + 4 + 2, 1, 8);
        // Shift binds looser than +, so (h + 4 << 1) is (h + 4) * 2. Stat line n sits at y + 25 +
        // n * (headerRow height + 4). Here n = 2, with 3 and 4 following.
        GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), GameCore.cellRects[statRow]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[statRow][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), width - (cellRects[rowBase][colWidth] + 5 + cellRects[statRow][colWidth] + 6) - 5, cellRects[statRow][colHeight], 16762219);
        GameCore.drawBox(x + width - 70, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1) + (cellRects[statRow][colHeight] - cellRects[barRow][colHeight]), 60, cellRects[barRow][colHeight], 9783631);
        // The filled part of the 60 px bar is initialHp * 60 / maxHp with integer truncation. For
        // example, 45 of 120 gives 22 px. A maxHp of 0 throws ArithmeticException.
        GameUtils.drawGradientLine(screenGraphics, colorTeal, colorDarkRed, x + width - 70 - 2, y + 25 + (GameCore.cellRects[headerRow][colHeight] + 4 << 1) + (cellRects[statRow][colHeight] - cellRects[barRow][colHeight]) - 3, 60, ((BattleUnit) this.equippedItems.get(index)).initialHp * 60 / ((BattleUnit) this.equippedItems.get(index)).maxHp, cellRects[barRow][colHeight], true);
        // drawNumberPair returns the x where the pair ends, and the stat-change marker is placed
        // from there.
        int valueEnd = this.drawNumberPair(((BattleUnit) this.equippedItems.get(index)).initialHp, ((BattleUnit) this.equippedItems.get(index)).maxHp, screenGraphics, x + width - 75, (cellRects[headerRow][colHeight] + 4 << 1) + (y + 25), 1, 4);
        // Stat deltas show only while the item list is open and a candidate has been compared.
        // cardWidths slots map as follows: 0 is this bar, 1 the second bar, 2 speed, 3 magic and
        // 4 defense.
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[0], valueEnd, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), 4);
        }
        GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, cellRects[statRow + 1]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[statRow + 1][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, width - (cellRects[rowBase][colWidth] + 5 + cellRects[statRow + 1][colWidth] + 6) - 5, cellRects[statRow + 1][colHeight], 16762219);
        GameCore.drawBox(x + width - 70, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3 + (cellRects[statRow][colHeight] - cellRects[barRow][colHeight]), 60, cellRects[barRow][colHeight], 9783631);
        // Same 60 px scaling as above, using defenseBonus / actionCount. An actionCount of 0
        // throws ArithmeticException.
        GameUtils.drawGradientLine(screenGraphics, colorOrange, colorYellow, x + width - 70 - 2, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3 + (cellRects[statRow][colHeight] - cellRects[barRow][colHeight]) - 3, 60, ((BattleUnit) this.equippedItems.get(index)).defenseBonus * 60 / ((BattleUnit) this.equippedItems.get(index)).actionCount, cellRects[barRow][colHeight], true);
        valueEnd = this.drawNumberPair(((BattleUnit) this.equippedItems.get(index)).defenseBonus, ((BattleUnit) this.equippedItems.get(index)).actionCount, screenGraphics, x + width - 75, (cellRects[headerRow][colHeight] + 4) * 3 + (y + 25), 1, 4);
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[1], valueEnd, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, 4);
        }
        GameUtils.drawImageRect(screenGraphics, titleImage, x + 5 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[leftIcon]);
        // The two small stat boxes split what remains after the margins, two icons and the
        // portrait: (width - 10 - 12 - 2 * iconW - portraitW) / 2. For example, 200 wide with
        // iconW 10 and portraitW 40 gives 59 px each.
        GameCore.drawFramedRect(x + 5 + buttonRects[leftIcon][colWidth] + 3 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[leftIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).speed, screenGraphics, x + 5 + buttonRects[leftIcon][colWidth] + 3 + (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[2], x + 5 + buttonRects[leftIcon][colWidth] + 3 + (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 - 1 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
        }
        GameUtils.drawImageRect(screenGraphics, titleImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[rightIcon]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + buttonRects[leftIcon][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[leftIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).defense, screenGraphics, x + width - 5 - 6 - buttonRects[leftIcon][colWidth] - (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[4], x + width - 5 - 6 - buttonRects[leftIcon][colWidth] - (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
        }
        GameUtils.drawImageRect(screenGraphics, titleImage, x + width - 5 - 3 - (width - 10 - 12 - cellRects[rowBase][colWidth]) / 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[checkIcon]);
        GameCore.drawFramedRect(x + width - 5 - (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[leftIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[rightIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.equippedItems.get(index)).magic, screenGraphics, x + width - 5 - 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.cardWidths != null) {
            this.drawDigits(this.cardWidths[3], x + width - 5 - 2 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
        }
        // the three equipment slots
        int slotTop = y + 25 + 20 + cellRects[headerRow][colHeight] * 5;
        // Each slot is the icon width plus 2 px padding on each side, matching the +2 offset the
        // icons are drawn at.
        int slotSize = slotIconTable[this.currentIconRow][colWidth] + 4;
        int slot = 0;
        while (slot < 3) {
            // Slots stack with a 1 px gap. The selected one gets a 110 px wide highlight over its
            // frame.
            GameCore.drawFramedRect(x + 5, (slotSize + 1) * slot + slotTop, slotSize, slotSize, 16762219);
            if (slot == this.selectedItem) {
                GameCore.drawFramedRect(x + 5, (slotSize + 1) * slot + slotTop, 110, slotSize, 16739958);
            }
            ++slot;
        }
        int firstId = ((Hero) this.equippedItems.get(index)).getPendingId(0);
        // The first slot's icon depends on the member's unitId. For 1001 the alternate weapon icon
        // is chosen when the first pending id is 105, 111 or 112. Other unitIds draw no icon here.
        switch (((BattleUnit) this.equippedItems.get(index)).unitId) {
            case 1001: {
                if (firstId != 105 && firstId != 111 && firstId != 112) {
                    GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.weaponIcon]);
                    break;
                }
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.altWeaponIcon]);
                break;
            }
            case 1002: {
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.potionIconRow]);
                break;
            }
            case 1003: 
            case 1006: {
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.scrollIconRow]);
                break;
            }
            case 1004: {
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.gemIconRow]);
                break;
            }
            case 1005: 
            case 1007: {
                GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2, slotIconTable[this.coinIconRow]);
                break;
            }
            default: {
                break;
            }
        }
        // The selected slot's name uses the white colour. Max values 1 and 2 pass their own colour
        // to drawLabel, so this colour is only visible through the drawTextBox path.
        screenGraphics.setColor(9597530);
        if (this.selectedItem == 0) {
            screenGraphics.setColor(16777215);
        }
        switch (attributeTable.getMaxValue(firstId)) {
            case 1: {
                // The name is centred vertically on the slot icon using (iconHeight - fontHeight)
                // / 2.
                drawLabel(2536048, attributeTable.getName(firstId), x + 5 + 25, slotTop + 4 + (slotIconTable[this.currentIconRow][colHeight] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, attributeTable.getName(firstId), x + 5 + 25, slotTop + 4 + (slotIconTable[this.currentIconRow][colHeight] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(screenGraphics, attributeTable.getName(firstId), x + 5 + 25, slotTop + 2 + (slotIconTable[this.currentIconRow][colHeight] - font.getHeight()) / 2, 20);
            }
        }
        GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2 + slotSize + 1, slotIconTable[this.typeIcon1]);
        int secondId = ((Hero) this.equippedItems.get(index)).getPendingId(1);
        screenGraphics.setColor(9597530);
        if (this.selectedItem == 1) {
            screenGraphics.setColor(16777215);
        }
        switch (attributeTable.getMaxValue(secondId)) {
            case 1: {
                drawLabel(2536048, attributeTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 4 + 1 + (slotIconTable[this.typeIcon1][colHeight] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, attributeTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 4 + 1 + (slotIconTable[this.typeIcon1][colHeight] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(screenGraphics, attributeTable.getName(secondId), x + 5 + 25, slotTop + slotSize + 2 + 1 + (slotIconTable[this.typeIcon1][colHeight] - font.getHeight()) / 2, 20);
            }
        }
        GameUtils.drawImageRect(screenGraphics, slotSheet, x + 5 + 2, slotTop + 2 + (slotSize + 1 << 1), slotIconTable[this.typeIcon2]);
        int thirdId = ((Hero) this.equippedItems.get(index)).getPendingId(2);
        screenGraphics.setColor(9597530);
        if (this.selectedItem == 2) {
            screenGraphics.setColor(16777215);
        }
        switch (attributeTable.getMaxValue(thirdId)) {
            case 1: {
                drawLabel(2536048, attributeTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][colHeight] - font.getHeight()) / 2);
                break;
            }
            case 2: {
                drawLabel(10289325, attributeTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][colHeight] - font.getHeight()) / 2);
                break;
            }
            default: {
                GameUtils.drawTextBox(screenGraphics, attributeTable.getName(thirdId), x + 5 + 25, slotTop + 4 + (slotSize + 1 << 1) + (slotIconTable[0][colHeight] - font.getHeight()) / 2, 20);
            }
        }
        if (((BattleUnit) this.equippedItems.get(index)).actionState == 2) {
            // estate.png is loaded on first use and kept on BattleScene for later panels.
            if (BattleScene.backImage == null) {
                BattleScene.backImage = GameUtils.loadImage("/estate.png");
            }
            // The marker blinks, showing for frames 6 to 11 of every 12.
            if (this.frameCounter % 12 > 5) {
                GameUtils.drawImageClipped(screenGraphics, BattleScene.backImage, x + width - 25, y + height - 65, 0, 0, 15, 15);
            }
        }
        // The clip is reset to the whole 240x320 screen so the footer, which lies below the panel
        // height, is not cut off.
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16756336);
        screenGraphics.fillArc(x + width - 30, y + height - 20 + 2, 22, 10, 0, 360);
        // The animation loops over frames 0 to getLastFrameIndex(4) of sequence 4.
        this.heroAnim.drawFrame(screenGraphics, x + width - 18, y + height - 15, 4, this.frameCounter % (this.heroAnim.getLastFrameIndex(4) + 1));
        GameUtils.drawImageRect(screenGraphics, titleImage, x + 5, y + height + 4, buttonRects[bottomLeftIcon]);
        GameCore.drawFramedRect(x + 5 + buttonRects[bottomLeftIcon][colWidth] + 3, y + height + 4, cellRects[barRow][colWidth] * 7, buttonRects[bottomLeftIcon][colHeight], 11224357);
        this.drawNumber(GameCore.getGoldAmount(), screenGraphics, x + 5 + buttonRects[bottomLeftIcon][colWidth] + 3 + cellRects[barRow][colWidth] * 7 - 3, y + height + 4 + 1, 1, 8);
        drawMenuItem(screenGraphics, x + width - 5 - buttonRects[offsetX][colWidth], y + height + 4, GameConfig.bgColorC, GameCore.slotFlagsA[0]);
        // When no list is open and the timeout has elapsed, a detail card is shown for the item in
        // the selected slot, anchored under its icon.
        if (this.dialogState == 0 && this.isTimedOut()) {
            int selectedId = ((Hero) this.equippedItems.get(index)).getPendingId(this.selectedItem);
            int cardX = slotIconTable[0][colWidth] / 2 + (x + 5 + 2);
            int cardRow = (slotSize + 1) * this.selectedItem + slotTop;
            drawEquipCard(selectedId, cardX, slotIconTable[0][colHeight] + cardRow, 115, true);
        }
        // cursorTab 0 and 1 only advance one step per frame, so the popup first appears on the
        // third frame. Step 3 closes the list and resets dialogState and the cursor.
        if (this.dialogState >= 1) {
            // The popup is divided into fifths. Rows 0 to 2 use fifths 1 to 3 and the outer fifths
            // are margins. For example, a height of 60 gives 12 px rows at offsets 12, 24 and 36.
            int listHeight = font.getHeight() * 3 + (cellRects[0][colHeight] << 1) + 2;
            switch (this.cursorTab) {
                case 0: {
                    ++this.cursorTab;
                    break;
                }
                case 1: {
                    ++this.cursorTab;
                    break;
                }
                case 2: {
                    // list of items that can go into the selected slot
                    this.drawPanel(65, slotTop, 115, listHeight);
                    int row = 0;
                    while (row < 3) {
                        int textColor;
                        if (row == this.listCursor) {
                            // Row geometry must match the label and lock positions below, which
                            // also use (row + 1) * listHeight / 5.
                            GameCore.drawFramedRect(80, (row + 1) * listHeight / 5 + slotTop, 80, listHeight / 5, 16774566);
                            textColor = 13139535;
                            // cardWidths is recomputed only for the cursor row when it holds an
                            // item. An empty cursor row keeps the previous deltas.
                            if (this.visibleItems.getSize() > 0 && row < this.visibleItems.getSize()) {
                                // An empty slot (0) is compared against -1 instead of a current
                                // item.
                                if (((Hero) this.equippedItems.get(index)).pendingIds[this.selectedItem] == 0) {
                                    this.cardWidths = attributeTable.subtractValues(((int[]) this.visibleItems.get(this.tabOffset + row))[0], -1);
                                } else {
                                    this.cardWidths = attributeTable.subtractValues(((int[]) this.visibleItems.get(this.tabOffset + row))[0], ((Hero) this.equippedItems.get(index)).pendingIds[this.selectedItem]);
                                }
                            }
                        } else {
                            GameCore.drawFramedRect(80, (row + 1) * listHeight / 5 + slotTop, 80, listHeight / 5, 16762219);
                            textColor = 9597530;
                        }
                        if (row < this.visibleItems.getSize()) {
                            String name = attributeTable.getName(((int[]) this.visibleItems.get(this.tabOffset + row))[0]);
                            // Max values 1 and 2 override the row colour, including the highlight
                            // colour.
                            switch (attributeTable.getMaxValue(((int[]) this.visibleItems.get(this.tabOffset + row))[0])) {
                                case 1: {
                                    textColor = 2536048;
                                    break;
                                }
                                case 2: {
                                    textColor = 10289325;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // The centring offset is nudged by name length: 2 characters use 91, 1
                            // or 3 use 92, and longer names use 95.
                            if (name.length() == 2) {
                                drawLabel(textColor, name, (60 - font.stringWidth(name)) / 2 + 91, slotTop + 1 + (row + 1) * listHeight / 5 + (listHeight / 5 - font.getHeight()) / 2);
                            } else if (name.length() == 3 || name.length() == 1) {
                                drawLabel(textColor, name, (60 - font.stringWidth(name)) / 2 + 92, slotTop + 1 + (row + 1) * listHeight / 5 + (listHeight / 5 - font.getHeight()) / 2);
                            } else {
                                drawLabel(textColor, name, (60 - font.stringWidth(name)) / 2 + 95, slotTop + 1 + (row + 1) * listHeight / 5 + (listHeight / 5 - font.getHeight()) / 2);
                            }
                            // The clip is restored after each label so the lock icon is not
                            // clipped by it.
                            screenGraphics.setClip(0, 0, 240, 320);
                            // lock icon when the item needs a higher rank than the member has
                            if (attributeTable.getSlot(((int[]) this.visibleItems.get(this.tabOffset + row))[0]) > ((BattleUnit) this.equippedItems.get(this.viewY + this.listOffset)).rank) {
                                GameUtils.drawImageRect(screenGraphics, slotSheet, 80, slotTop + 3 + (row + 1) * listHeight / 5, slotIconTable[this.lockIconRow]);
                            }
                        } else {
                            // Rows past the end of the list show a single placeholder label and no
                            // lock.
                            drawLabel(textColor, "\u65e0", (60 - font.stringWidth("\u65e0")) / 2 + 80, (row + 1) * listHeight / 5 + slotTop + (listHeight / 5 - font.getHeight()) / 2);
                        }
                        ++row;
                    }
                    // The list always shows three rows, so the last visible index is tabOffset
                    // + 2.
                    int lastVisible = this.tabOffset + 3 - 1;
                    // scratch3 holds the absolute index of the highlighted item. drawScrollBar and
                    // the detail card below read it.
                    this.visibleItems.scratch3 = this.tabOffset + this.listCursor;
                    drawScrollBar(this.visibleItems, screenGraphics, 165, listHeight / 5 + slotTop, 6, listHeight * 3 / 5, this.tabOffset, lastVisible, 3, 11224357, 16774566);
                    // The card needs a non-empty list because it reads the item at scratch3.
                    if (this.dialogState == 1 && this.isTimedOut() && this.visibleItems.getSize() > 0) {
                        drawEquipCard(((int[]) this.visibleItems.get(this.visibleItems.scratch3))[0], 90, (this.listCursor + 1) * listHeight / 5 + slotTop + 15, 115, true);
                    }
                    break;
                }
                case 3: {
                    this.cursorTab = 0;
                    this.dialogState = 0;
                    this.listCursor = 0;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Reads an int count followed by count pairs of ints, and appends each pair to bagItems. It
     * does not clear bagItems first. A count of 0 or less adds nothing. A short stream throws
     * EOFException after earlier pairs have already been added.
     */
    private static void loadEntries(DataInputStream dataInputStream) throws IOException {
        int count = dataInputStream.readInt();
        int entry = 0;
        while (entry < count) {
            int[] pair = new int[]{dataInputStream.readInt(), dataInputStream.readInt()};
            bagItems.add(pair);
            ++entry;
        }
    }

   /**
    * Returns {srcX, srcY, width, height} for one digit cell. drawDigits advances x by the width,
    * so the widths set the digit spacing.
    */
   private static short[] getPartRegion(byte code) {
      short[] region;
      switch (code) {
         case 0:
            region = new short[] { 77, 0, 8, 8 };
            break;
         case 1:
            region = new short[] { 8, 0, 6, 8 };
            break;
         case 2:
            region = new short[] { 14, 0, 7, 8 };
            break;
         default:
            // Shift binds looser than minus, so this is ((code - 3) * 8) + 21. Code 5 gives source
            // x 37. Only codes 1 and 2 are narrower than 8 pixels.
            region = new short[] { (short) ((code - 3 << 3) + 21), 0, 8, 8 };
      }

      return region;
   }

   public static void drawFrame(int x, int y, int width, int height) {
      screenGraphics.setClip(x, y, width, height);
      // Edge bars are drawn only when the box is wider or taller than two corners, so the middle
      // length stays positive.
      if(width > cellRects[rowB][colWidth] * 2) {
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(cellRects[rowB][colWidth] + x, y, width - cellRects[rowB][colWidth] * 2, 3);
         screenGraphics.setColor(16180872);
         screenGraphics.drawLine(cellRects[rowB][colWidth] + x, y + 1, x + width - cellRects[rowB][colWidth], y + 1);
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(cellRects[rowB][colWidth] + x, y + height - 2, width - cellRects[rowB][colWidth] * 2, 3);
         screenGraphics.setColor(15971935);
         screenGraphics.drawLine(cellRects[rowB][colWidth] + x, y + height - 2, x + width - cellRects[rowB][colWidth], y + height - 2);
      }

      if(height > cellRects[rowB][colHeight] * 2) {
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(x, cellRects[rowB][colHeight] + y, 3, height - cellRects[rowB][colHeight] * 2);
         screenGraphics.setColor(16109171);
         screenGraphics.drawLine(x + 1, cellRects[rowB][colHeight] + y, x + 1, y + height - cellRects[rowB][colHeight]);
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(x + width - 3, cellRects[rowB][colHeight] + y, 3, height - cellRects[rowB][colHeight] * 2);
         screenGraphics.setColor(16109171);
         screenGraphics.drawLine(x + width - 2, cellRects[rowB][colHeight] + y, x + width - 2, y + height - cellRects[rowB][colHeight]);
      }

      screenGraphics.setClip(x, y, width, height);
      // Corners are drawn after the edges so they cover the edge ends.
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x, y, cellRects[rowB]);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x + width - cellRects[rowB + 1][colWidth], y, cellRects[rowB + 2]);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x, y + height - cellRects[rowB + 2][colHeight], cellRects[rowB + 1]);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x + width - cellRects[rowB + 3][colWidth], y + height - cellRects[rowB + 3][colHeight], cellRects[rowB + 3]);
   }

   private void drawFacePanel(int x, int y, int width, int height, int heroIndex) {
      // The three face slots are each a sixth of the sheet width, with the middle one centered and
      // 7-pixel gaps. With x 0, width 120 and a 240-wide sheet, the slots start at -7, 40 and 87.
      int[] slotX = new int[]{width / 2 + x - iconSheet.getWidth() / 12 - 7 - iconSheet.getWidth() / 6, width / 2 + x - iconSheet.getWidth() / 12, width / 2 + x + iconSheet.getWidth() / 12 + 7};

      for(int slot = 0; slot < 3; ++slot) {
         if(slot == this.viewY) {
            drawFramedRect(slotX[slot] - 2, y + 1, iconSheet.getWidth() / 6 + 4, iconSheet.getHeight() + 4, 16774566);
            drawFramedRect(slotX[slot], y + 3, iconSheet.getWidth() / 6, iconSheet.getHeight() - 2, 16759416);
         } else {
            drawFramedRect(slotX[slot] + 1, y + 3, iconSheet.getWidth() / 6 - 2, iconSheet.getHeight() - 3, 12279846);
         }

         if(this.equippedItems.getSize() > slot) {
            this.drawItemIcon(((BattleUnit)this.equippedItems.get(this.listOffset + slot)).unitId, 2, slotX[slot], y, false);
         }
      }

      int leftArrowX = slotX[0] - 7 - buttonRects[prevArrow][colWidth];
      int rightArrowX = slotX[2] + 7 + iconSheet.getWidth() / 6;
      // With more than one entry, both arrows shift one pixel outward on two of every four frames.
      if(this.equippedItems.getSize() > 1 && this.frameCounter % 4 >= 2) {
         --leftArrowX;
         ++rightArrowX;
      }

      GameUtils.drawImageRect(screenGraphics, titleImage, leftArrowX, y + 5, buttonRects[prevArrow]);
      GameUtils.drawImageRect(screenGraphics, titleImage, rightArrowX, y + 5, buttonRects[nextArrow]);
      y += 20;
      height -= 20;
      // Each box is drawn twice, first offset by one pixel in the shadow colour, then in place,
      // for a drop shadow.
      drawFramedRect(x + 1, y + 23, width, height - 22, 7155780);
      drawFramedRect(x, y + 22, width, height - 22, 16774566);
      drawFramedRect(x + 1, y + 1, width, height, 7155780);
      drawFramedRect(x, y, width, height, 16774566);
      // This is an inclusive last index, passed to the scroll bar with the page size.
      this.subOffset = this.groupSize + this.slotLimit - 1;
      ((Hero)this.equippedItems.get(heroIndex)).skills.scratch3 = this.selectedItem;
      GameUtils.drawGradientLine(screenGraphics, 53226, 12058095, x + 6 + 2, y + 4 + 2, cellRects[rowBase][colWidth] - 4, cellRects[rowBase][colWidth] - 4, cellRects[rowBase][colWidth] - 3, false);
      this.drawItemIcon(((Hero)this.equippedItems.get(heroIndex)).unitId, 1, x + 6 + (cellRects[rowBase][colWidth] - 40) / 2 + 1, y + 4 + 2, false);
      drawFrame(x + 6, y + 4, cellRects[rowBase][colWidth], cellRects[rowBase][colWidth]);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 6, y + 4 + cellRects[rowBase + heroIndex][colWidth] + 3, cellRects[rowBase + ((Hero)this.equippedItems.get(heroIndex)).getBaseHp()]);
      drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 3, y + 4, width - 12 - cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 3, 16762219);

      // Screen row r shows list entry groupSize + r, and the rows stop early when the list is
      // shorter than slotLimit.
      for(int row = 0; row < this.slotLimit && row < ((Hero)this.equippedItems.get(heroIndex)).skills.getSize(); ++row) {
         screenGraphics.setColor(9597530);
         if(row == this.selectedItem) {
            drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 2 + 1, y + 4 + font.getHeight() * row, width - 12 - cellRects[rowBase][colWidth] - 3 - 4 - 6, font.getHeight() + 4 - 3, 16739958);
            screenGraphics.setColor(16777215);
         }

         // Skill entries are int[]: [0] is the id named by actionTable, [1] is the number drawn
         // below, and [2] is the level shown at the bottom.
         GameUtils.drawTextBox(screenGraphics, actionTable.getName(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + row))[0]), x + 6 + cellRects[rowBase][colWidth] + 3 + 5, y + 4 + 2 + font.getHeight() * row, 20);
      }

      drawScrollBar(((Hero)this.equippedItems.get(heroIndex)).skills, screenGraphics, x + width - 6 - 6 - 2, y + 4 + 2, 6, cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 3 - 4, this.groupSize, this.subOffset, this.slotLimit, 11224357, 16774566);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 6, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, cellRects[headerRow]);
      drawFramedRect(x + 6 + cellRects[headerRow][colWidth] + 3, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, 23, cellRects[headerRow][colHeight], 16762219);
      if(((Hero)this.equippedItems.get(this.listOffset + this.viewY)).skills != null && ((Hero)this.equippedItems.get(this.listOffset + this.viewY)).skills.getSize() > 0) {
         this.drawNumber(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[1], screenGraphics, x + 6 + cellRects[headerRow][colWidth] + 3 + 18, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6 + 2, 1, 8);
         // A tier of 1 selects the closeRow sprite itself, and higher tiers the ones after it.
         GameUtils.drawImageRect(screenGraphics, backgroundImage, x + width - 6 - cellRects[closeRow][colWidth] - 1, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, cellRects[actionTable.getTier(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[0]) + closeRow - 1]);
      }

      drawFramedRect(x + 6, y + 4 + cellRects[rowBase][colWidth] + (cellRects[rowBase][colHeight] << 1) + 9, width - 12, height - cellRects[rowBase][colWidth] - cellRects[rowBase][colHeight] * 3 - 12 - 8, 16762219);
      if(textBox.getBreakCount() > 0 && ((Hero)this.equippedItems.get(heroIndex)).skills.getSize() > 0) {
         textBox.setColorEnabled(false);
         drawWidget(textBox, 1, x + 6, y + 4 + cellRects[rowBase][colWidth] + (cellRects[rowBase][colHeight] << 1) + 9 + 2, 1, 9597530);
      }

      GameUtils.drawImageRect(screenGraphics, titleImage, x + 6, y + height - 4 - buttonRects[clockIcon][colHeight], buttonRects[clockIcon]);
      drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 3, y + height - 4 - cellRects[rowBase][colHeight], width - 12 - 3 - cellRects[rowBase][colWidth], cellRects[rowBase][colHeight], 16762219);
      if(((Hero)this.equippedItems.get(this.listOffset + this.viewY)).skills != null && ((Hero)this.equippedItems.get(this.listOffset + this.viewY)).skills.getSize() > 0) {
         // Skill id 29 shows the pair 0, 0 instead of level and calcPower.
         if(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[0] == 29) {
            this.drawNumberPair(0, 0, screenGraphics, x + width - 12, y + height - 4 - cellRects[rowBase][colHeight] + 2, 1, 8);
         } else {
            int level = ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[2];
            this.drawNumberPair(level, actionTable.calcPower(this.selectedItem + this.groupSize, ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[0], ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[1]), screenGraphics, x + width - 12, y + height - 4 - cellRects[rowBase][colHeight] + 2, 1, 8);
         }
      }

      drawMenuItem(screenGraphics, x + width - 6 - buttonRects[offsetX][colWidth], y + height + 3, GameConfig.bgColorC, slotFlagsA[0]);
   }

   /**
    * Format: a signed byte entry count, then per entry a byte name length, that many chars and,
    * for each SkillBar slot, two ints and a boolean. Counts above 127 read as negative and load
    * nothing. The slot count comes from SkillBar, so the data must match it. The list is replaced
    * on every call.
    */
   private static void loadCatalog(DataInputStream stream) throws IOException {
      gameMap.chestRecords = new com.a.a.image.ObjectList();
      byte count = stream.readByte();

      for(int entry = 0; entry < count; ++entry) {
         byte nameLength = stream.readByte();
         String name = "";

         for(int ch = 0; ch < nameLength; ++ch) {
            name = new StringBuffer().append(name).append(stream.readChar()).toString();
         }

         com.game.world.SkillBar bar = new com.game.world.SkillBar(name);

         for(int slot = 0; slot < bar.slots.length; ++slot) {
            bar.slots[slot][0] = stream.readInt();
            bar.slots[slot][1] = stream.readInt();
            bar.flags[slot] = stream.readBoolean();
         }

         gameMap.chestRecords.add(bar);
      }

   }

   private static void drawBorder(int x, int y, int width, int height) {
      drawFramedRect(x, y, width, height, 6890006);
      drawFramedRect(x + 1, y + 1, width - 2, height - 2, 16774566);
   }

   // Draws a signed number from digit sprites: 8 lays it out leftwards from x, 4 rightwards.
   private void drawDigits(int value, int x, int y, int digitSize) {
      // Zero draws nothing, and so does any digitSize other than 8 or 4. Negative values read the
      // cell row 8 pixels lower.
      if(value != 0) {
         ++x;
         byte[] digits = GameUtils.intToDigits(Math.abs(value));
         int rowOffset;
         if(value < 0) {
            rowOffset = 8;
         } else {
            rowOffset = 0;
         }

         short[] region;
         if(digitSize == 8) {
            // In right-aligned mode the last digit is drawn first, moving left. Example: 25 at x
            // 100 steps to 101, then '5' lands at 93, '2' at 86 and the sign cell at 78.
            for(int d = 0; d < digits.length; ++d) {
               region = getPartRegion(digits[digits.length - 1 - d]);
               x -= region[2];
               GameUtils.drawImageClipped(screenGraphics, this.background, x, y, region[0], region[1] + rowOffset, region[2], region[3]);
            }

            x -= 8;
            GameUtils.drawImageClipped(screenGraphics, this.background, x, y, 0, rowOffset, 8, 8);
         } else if(digitSize == 4) {
            GameUtils.drawImageClipped(screenGraphics, this.background, x, y, 0, rowOffset, 8, 8);
            x += 8;

            for(int d = 0; d < digits.length; ++d) {
               region = getPartRegion(digits[d]);
               GameUtils.drawImageClipped(screenGraphics, this.background, x, y, region[0], region[1] + rowOffset, region[2], region[3]);
               x += region[2];
            }
         }
      }

   }

   /**
    * Ids 1001-1999 index heroDescs directly by id - 1001. Ids 0-999 search heroDescs by the number
    * in column 1. Enemy ids 2000-2999 and 3000-3009 always return column 2 and ignore column. Any
    * other id, or an enemy id with no match, gives null. parseInt throws if column 1 is not
    * numeric.
    */
   public static String lookupText(int id, int column) {
      if(id >= 1001 && id <= 1999) {
         return heroDescs[id - 1001][column];
      } else {
         int row;
         if(id >= 0 && id <= 999) {
            for(row = 0; row < heroDescs.length; ++row) {
               if(Integer.parseInt(heroDescs[row][1]) == id) {
                  return heroDescs[row][column];
               }
            }

            row = -1;
            return heroDescs[row][column];
         } else if(id >= 2000 && id <= 2999) {
            for(row = 0; row < enemyDescs.length; ++row) {
               if(Integer.parseInt(enemyDescs[row][1]) == id) {
                  return enemyDescs[row][2];
               }
            }

            return null;
         } else if(id >= 3000 && id <= 3009) {
            for(row = 0; row < enemyDescs.length; ++row) {
               if(Integer.parseInt(enemyDescs[row][1]) == id) {
                  return enemyDescs[row][2];
               }
            }

            return null;
         } else {
            return null;
         }
      }
   }

   /**
    * Returns true only when send completes. Any exception is kept as text in statusLine and
    * gives false. The connection is closed either way, and a failing close is only printed and
    * never changes the result.
    */
   private static boolean sendSms(String message, String phone) {
      javax.wireless.messaging.MessageConnection conn = null;

      try {
         String address = new StringBuffer().append("sms://").append(phone).toString();
         conn = (javax.wireless.messaging.MessageConnection)javax.microedition.io.Connector.open(address);
         javax.wireless.messaging.TextMessage textMessage = (javax.wireless.messaging.TextMessage)conn.newMessage("text");
         textMessage.setAddress(address);
         textMessage.setPayloadText(message);
         conn.send(textMessage);
         return true;
      } catch (Exception e) {
         statusLine = e.toString();
         return false;
      } finally {
         if(conn != null) {
            try {
               conn.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }
   }

   /**
    * Matches the number in column 0. With no match it prints a message and returns null.
    */
   public static String getFaceData2(int faceId, int column) {
      for(int row = 0; row < faceNames.length; ++row) {
         if(Integer.parseInt(faceNames[row][0]) == faceId) {
            return faceNames[row][column];
         }
      }

      System.out.print(new StringBuffer().append("Error in mainCanvas::getFaceData() ! no index = ").append(faceId).append("found in FACE_NAME[][]").toString());
      return null;
   }

   /**
    * Ids 0-99 use skillTable. Negative ids and ids from 100 up use attributeTable.
    */
   private static int scaleCost(int id, int factor) {
      return id <= 99 && id >= 0?skillTable.getCategory(id) * factor:attributeTable.getCategory(id) * factor;
   }

   /**
    * Pops a two-level history that setState pushes: state takes savedState, savedState takes
    * previousState, and previousState becomes -1. After setState(B) then setState(C) from S0, two
    * restores give B and then S0, and a third one finds -1 and falls back to state 10.
    */
   public static void restoreState() {
      if(savedState == -1) {
         gameState = 10;
      } else {
         gameState = savedState;
         savedState = previousState;
         previousState = -1;
      }

   }

   public static void addPoints(int id, int amount) {
      // Only ids -1..200 are accepted, and amounts must be at least 0. A zero amount is accepted
      // only for id -1, so other zero calls change nothing.
      if(amount >= 0 && (amount != 0 || id == -1) && id >= -1 && id <= 200) {
         int[] entry = new int[]{id, amount};
         com.a.a.image.ObjectList items = new com.a.a.image.ObjectList();
         // Ids 1-99 go to playerItems. Every other accepted id, including -1 and 0, goes to
         // bagItems.
         if(id <= 99 && id > 0) {
            items = playerItems;
         } else {
            items = bagItems;
         }

         // An existing entry with the same id accumulates the amount, so each list holds at most
         // one entry per id. A new id is appended as {id, amount}.
         for(int i = 0; i < items.getSize(); ++i) {
            if(((int[])items.get(i))[0] == id) {
               ((int[])items.get(i))[1] += amount;
               return;
            }
         }

         items.add(new int[]{id, amount});
      }
   }

   private static Image loadPng(String name) {
      Image image = null;

      try {
         // Resources are read from the root as "/name.png". Any failure returns null, so callers
         // must check.
         image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
      } catch (Exception e) {
         // a missing image leaves the result null
      }

      return image;
   }

   /**
    * Default icon 15 covers -1, ids 1-400, 1001-1999 and 501-999, except the ids given their own
    * icon. Ids 18 and 19 and a few 900s have their own. Everything else, including 0, 401-500 and
    * 2000 and up, maps to -1.
    */
   public static short mapIconIndex(int id) {
      int index = 15;
      if(id != -1) {
         if(id == 18) {
            index = 21;
         } else if(id == 19) {
            index = 22;
         } else if((id < 1 || id > 400) && (id < 1001 || id > 1999)) {
            switch(id) {
               case 901:
                  index = 18;
                  break;
               case 902:
                  index = 17;
                  break;
               case 903:
                  index = 13;
                  break;
               case 904:
                  index = 16;
                  break;
               case 905:
                  index = 19;
                  break;
               case 909:
                  index = 20;
                  break;
               default:
                  if(id <= 999 && id >= 501) {
                     break;
                  }
                  index = -1;
                  break;
            }
         }
      }

      return (short) index;
   }

   public static void showMainMenu() {
      Display.getDisplay(MainMidlet.instance).setCurrent((Displayable)null);
   }

   @Override
   public final void keyPressed(int key) {
      // Every press reaches keyInput, but counterC records it only once cooldown has run out. It
      // then holds just this key's bit and replaces any earlier one.
      keyInput.press(keyInput.getKeyMask(key));
      if(cooldown <= 0) {
         counterC = keyToBit(key);
      }

   }

   @Override
   public final void keyReleased(int key) {
      keyInput.release(keyInput.getKeyMask(key));
      // The bit is cleared from counterC at once only if counterA holds it. Otherwise the clear is
      // deferred into chargeCount.
      int bit = keyToBit(key);
      if((counterA & bit) != 0) {
         counterC = ~bit & counterC;
      } else {
         this.chargeCount = bit | this.chargeCount;
      }

   }

   /**
    * Pushes onto the two-level history that restoreState pops. A third push in a row drops the
    * oldest state. Entering state 32 always clears showStatus.
    */
   public final void setState(int newState) {
      previousState = savedState;
      savedState = gameState;
      gameState = newState;
      if(newState == 32) {
         this.showStatus = false;
      }

   }

   public final void resetUnit(int slot) {
      int index = indexOfItem(this.equippedItems, slot);
      if(index == -1) {
         System.out.println("Wrong ! i can't find it");
      } else {
         ((Hero)this.equippedItems.get(index)).hidden = false;
         ((Hero)this.equippedItems.get(index)).stationary = false;
         // Each of the three pending ids is returned with amount 1. addPoints ignores ids outside
         // -1..200.
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(0), 1);
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(1), 1);
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(2), 1);
         attributeTable.applyTo(-1, (Hero)this.equippedItems.get(index));
         attributeTable.applyTo(-2, (Hero)this.equippedItems.get(index));
         attributeTable.applyTo(-3, (Hero)this.equippedItems.get(index));
         ((Hero)this.equippedItems.get(index)).actionState = 7;
         ((Hero)this.equippedItems.get(index)).initialHp = ((Hero)this.equippedItems.get(index)).maxHp;
         ((Hero)this.equippedItems.get(index)).defenseBonus = ((Hero)this.equippedItems.get(index)).actionCount;
         // The lists are rebuilt only after all the hero fields above have been reset.
         this.rebuildActiveParty();
         this.rebuildVisibleList();
      }
   }
    
    /**
     * Hides the hero or entry whose id is i and refreshes both derived lists. Only the first match
     * is handled, and an id found in neither list changes nothing.
     */
    public final void mergeItem(int i)
    {
      int removedThis = 0;
     
      for (removedThis = 0; removedThis < pendingList.getSize(); removedThis++)
      {
        if (((Hero)pendingList.get(removedThis)).instanceId == i)
        {
          ((Hero)pendingList.get(removedThis)).hidden = true;
          
         
          // Checked before the lists are rebuilt, so it compares against the party as it stood
          // before this hero was hidden.
          if(activeParty.getSize()<visibleRows)
          ((Hero)pendingList.get(removedThis)).stationary = true;
          
          rebuildVisibleList();
          
          
          rebuildActiveParty();
          return;
        }
      }
      // Reached only when no hero in pendingList has the id.
      for (removedThis = 0; removedThis < entries.getSize(); removedThis++)
      {
        if (((BattleUnit)entries.get(removedThis)).instanceId == i) {
          int candidateIndex = -1;
          
          Hero uniqueEntity = (Hero)entries.get(removedThis);
          

          // Special units take over the stats and skills of a fixed roster slot
          switch (uniqueEntity.unitId)
          {
          // Unit ids 1006 and 1007 merge into roster slots 2 and 4; any other unit leaves
          // candidateIndex at -1 and the merge block is skipped.
          case 1006: 
            candidateIndex = 2; break;
          case 1007: 
            candidateIndex = 4; break;
          }
          

          if (candidateIndex > 0)
          {

            BattleUnit defaultEntity = (Hero)pendingList.get(candidateIndex);
            
            // The merged unit keeps the higher of the two ranks.
            if (defaultEntity.rank > uniqueEntity.rank)
              uniqueEntity.rank = defaultEntity.rank;
            int m;
            // Skills match on element [0]. A matching skill whose level [1] is lower takes both
            // [1] and [2] from the roster hero. A skill only the roster hero has is appended as a
            // new array, so later changes to it don't touch the roster hero's copy.
            for (int i1 = 0; i1 < defaultEntity.skills.getSize(); i1++)
            {
              int j1 = 0;
              for (m = 0; m < uniqueEntity.skills.getSize(); m++)
                if (((int[])defaultEntity.skills.get(i1))[0] == 
                  ((int[])uniqueEntity.skills.get(m))[0])
                {
                  if (((int[])defaultEntity.skills.get(i1))[1] > 
                    ((int[])uniqueEntity.skills.get(m))[1])
                  {
                    ((int[])uniqueEntity.skills.get(m))[1] = ((int[])defaultEntity.skills.get(i1))[1];
                    
                    ((int[])uniqueEntity.skills.get(m))[2] = ((int[])defaultEntity.skills.get(i1))[2];
                  }
                  j1 = 1;
                }
              if (j1 != 0) continue;
              int[] k1 = { 
                ((int[])defaultEntity.skills.get(i1))[0], ((int[])defaultEntity.skills.get(i1))[1], ((int[])defaultEntity.skills.get(i1))[2] };
              
              uniqueEntity.skills.add(k1);
            }
            
            if (defaultEntity.skills.getSize() > uniqueEntity.skills.getSize())
            {
              for (int j1 = uniqueEntity.skills.getSize(); j1 < defaultEntity.skills.getSize(); j1++)
              {
                uniqueEntity.skills.add((int[])defaultEntity.skills.get(j1));
              }
            }
            // Replaces the roster hero in place, so code that reads pendingList by index 2 or 4 now
            // gets the merged unit.
            pendingList.removeAt(candidateIndex);
            
            pendingList.insert(candidateIndex, uniqueEntity);
          }
          uniqueEntity.hidden = true;
          
          // The party is rebuilt before the size check so the stationary decision uses the current
          // party count. It is rebuilt again after the visible list changes.
          rebuildActiveParty();
          
          if(activeParty.getSize()<visibleRows){
          ((Hero)entries.get(removedThis)).stationary = true;
            
          }
          
          rebuildVisibleList();
          
          rebuildActiveParty();
          return;
        }
        
      }
    }
    @Override
    public final void hideNotify() {
      // Exceptions from stopping the player are only printed, so key input is always released even
      // if the stop fails.
      ready = true;
      if (musicPlayer != null) {
        try {
          musicPlayer.stop();
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
      keyInput.reset();
    }
  
    /**
     * Exactly one entry, the one at index i, ends up with isDead true. An index outside the list
     * clears the flag on every entry.
     */
    public final void setSelectedIndex(int i)
    {
      for (int i1 = 0; i1 < entries.getSize(); i1++)
        if (i1 == i)
          ((BattleUnit)entries.get(i1)).isDead = true;
        else {
          ((BattleUnit)entries.get(i1)).isDead = false;
        }
    }
    
    @Override
    public final void showNotify() {}
  
    /**
     * Music plays only when both musicEnabled and introDone are set and no map is loading.
     * With no player nothing happens.
     */
    public final void updateMusic()
    {
      if (musicPlayer != null)
        if (!musicEnabled) {
          try {
            musicPlayer.stop();
          } catch (MediaException e1) {
            e1.printStackTrace();
          }
        } else if ((saveRequested) || (!introDone)) {
          try {
            musicPlayer.stop();
          } catch (MediaException e1) {
            e1.printStackTrace();
          }
        } else
          try {
            musicPlayer.start();
          } catch (Exception e1) {
            e1.printStackTrace();
          }
    }
    
    /**
     * Restarts the time base that isTimedOut compares against.
     */
    public final void resetTimer()
    {
      detailScroll = 0;
      startTime = System.currentTimeMillis();
    }
    
  
    /**
     * Draws the tab strip, the scrolling item list, the gold bar and whichever dialog dialogState
     * selects. objects.scratch3 is the highlighted row index, and tabOffset is the first row
     * shown.
     */
    public final void drawItemPanel(int x, int y, int width, int height, int max_lines, ObjectList objects)
    {
      // Tab icons; the current tab gets a highlighted frame, disabled tabs in battle show no icon
      int[] tabX = { width / 2 + x - 8 - 7 - 17, width / 2 + x - 8, width / 2 + x + 8 + 7 };
      for (int tab = 0; tab < 3; tab++)
      {
        if (tab == viewY) {
          drawFramedRect(tabX[tab] - 3, y + 1, 23, 20, 16774566);
          drawFramedRect(tabX[tab] - 1, y + 3, 19, 16, 16759416);
        } else {
          drawFramedRect(tabX[tab] - 1, y + 3, 19, 16, 12279846);
          // A disabled tab still gets its frame; only its icon is left out, and only in battle.
          if (battleActive && !optionFlags[tab])
            continue;
        }
        GameUtils.drawImageRect(screenGraphics, slotSheet, tabX[tab], y + 3, slotIconTable[tab]);
      }
      
      // Arrows beside the tabs wobble when more than one tab can be chosen
      int prevArrowX = tabX[0] - 7 - buttonRects[prevArrow][colWidth];
      int nextArrowX = tabX[2] + 7 + 17;
      // The arrows shift outward by one pixel on two frames out of every four.
      if (frameCounter % 4 >= 2)
      {
        if (battleActive)
        {
          // The count starts at 1 and drops once per enabled tab, so it goes below zero only when
          // at least two tabs are enabled.
          int selectedCount = 1;
          for (boolean enabled:optionFlags)
            if (enabled)
              selectedCount--;
          if (selectedCount < 0) {
            prevArrowX--;
            nextArrowX++;
          }
        }
        else
        {
          prevArrowX--;
          nextArrowX++;
        }
      }
      
      GameUtils.drawImageRect(screenGraphics, titleImage, 
        prevArrowX, y + 5, buttonRects[prevArrow]);
      GameUtils.drawImageRect(screenGraphics, titleImage, 
        nextArrowX, y + 5, buttonRects[nextArrow]);
      
     
      // The list box starts 20 pixels down, below the tab strip, and loses the same 20 pixels of
      // height.
      y += 20;
      height -= 20;
      // The shadow is drawn one pixel down and right first, so the main frame covers it.
      drawFramedRect(x + 1, y + 1, width, height, 6890006);
      drawFramedRect(x, y, width, height, 16774566);
      
      
      // Rows are one icon plus 4 pixels tall and sit rowHeight + 1 apart.
      int rowHeight = slotIconTable[currentIconRow][colHeight] + 4;
      
      int end = tabOffset + max_lines;
      
      // Both bounds are checked so a short last page stops at the list end. An empty list draws no
      // rows.
      for (int i = tabOffset; (i < end) && (i < objects.getSize()); i++)
      {
        if (objects.scratch3 == i) {
          drawFramedRect(x + 8, y + 8 + (i - tabOffset) * (rowHeight + 1), 
            rowHeight, rowHeight, 16739958);
          drawFramedRect(x + 8 + rowHeight + 1, y + 8 + (i - tabOffset) * (rowHeight + 1), 
            width - 16 - 16 - 14, rowHeight, 16739958);
       
          screenGraphics.setColor(16777215);
          // Records the id of the highlighted row while it is being drawn.
          this.dialogWidth = ((int[])objects.get(i))[0];
        } else {
          drawFramedRect(x + 8, y + 8 + (i - tabOffset) * (rowHeight + 1), 
            rowHeight, rowHeight, 16762219);
          drawFramedRect(x + 8 + rowHeight + 1, y + 8 + (i - tabOffset) * (rowHeight + 1), 
            width - 16 - 16 - 14, rowHeight, 16762219);

          screenGraphics.setColor(9597530);
        }
        int id = ((int[])objects.get(i))[0];
        int ix = x + 8 + 2;
        int iy = y + 8 + (i - tabOffset) * (rowHeight + 1) + 2;
        // Ids below 100 all share the icon in row 0. Larger ids pick an icon by target kind and
        // then by type, and an unlisted type draws no icon.
        if (id < 100) {
          GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[0]);
        }
        else {
          switch (attributeTable.getTargetKind(id)) {
          case 0:
            switch (attributeTable.getType(id)) {
            case 1:
              // These three weapon ids use the alternate weapon icon.
              if ((id == 105) || (id == 111) || (id == 112)) {
                GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[altWeaponIcon]);
              }
              else {
                GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[weaponIcon]);
              }
            
              break;
            case 5:
              GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[potionIconRow]);
              break;
            case 3:
              GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[scrollIconRow]);
              break;
            case 2:
              GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[coinIconRow]);
              break;
           
            case 4:
              GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[gemIconRow]);
              break;
            }
            
            break;
          case 1:
            GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[typeIcon1]);
            
            break;
          case 2:
            GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[typeIcon2]);
            
          }
          
          
        }
        
       
        // Names on tab 0 come from SkillTable. On tabs 1 and 2 they come from attributeTable, tinted
        // when getMaxValue is 1 or 2.
        switch (viewY)
        {
        case 0: 
          GameUtils.drawTextBox(screenGraphics, 
            SkillTable.getName(((int[])objects.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
            y + 0 + 8 + (i - tabOffset) * (rowHeight + 1) + 1, 20);
          
          break;
        case 1: 
        case 2: 
          switch (attributeTable.getMaxValue(((int[])objects.get(i))[0])) {
          case 1:
          
            drawLabel(2536048, attributeTable.getName(((int[])objects.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - tabOffset) * (rowHeight + 1) + 1);
            
            break;
          case 2:
          
            drawLabel(10289325, attributeTable.getName(((int[])objects.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - tabOffset) * (rowHeight + 1) + 1);
            
            break;
          default:
            GameUtils.drawTextBox(screenGraphics, attributeTable.getName(((int[])objects.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - tabOffset) * (rowHeight + 1) + 1, 20);
          }
          
          break;
        }
        // In battle each row shows the price from scaleCost. Otherwise it shows the held count
        // from element [1].
        if (battleActive) {
          int price = scaleCost(
            ((int[])objects.get(i))[0], 1);
          
          drawNumber(price, screenGraphics, x + width - 16 - 2, 
            y + 8 + (i - tabOffset) * (rowHeight + 1) + (rowHeight - cellRects[barSprite][colHeight]) / 2, 0, 8);
        } else {
          int count = ((int[])objects.get(i))[1];
          drawNumber(count, screenGraphics, x + width - 16 - 2, 
            y + 8 + (i - tabOffset) * (rowHeight + 1) + (rowHeight - cellRects[barSprite][colHeight]) / 2, 0, 8);
        }
      }
     
      // This is the index of the last visible row. With tabOffset 3, max_lines 5 and 6 items, 7
      // is clamped to 5; an empty list gives -1.
      int visible = tabOffset + max_lines - 1;
      if (visible >= objects.getSize()) {
        visible = objects.getSize() - 1;
      }
      drawScrollBar(
        objects, screenGraphics, x + width - 8 - 7, 
        y + 8, 8, max_lines * (rowHeight + 1) - 1, tabOffset, 
        visible, max_lines, 11224357, 16762219);
      
   
      // Bottom bar: gold amount and back key
      GameUtils.drawImageRect(screenGraphics, titleImage, x + 0 + 8, y + height + 5, buttonRects[bottomLeftIcon]);
      
      // The gold box is seven barRow frame widths wide.
      drawFramedRect(x + 8 + buttonRects[bottomLeftIcon][colWidth] + 5, y + height + 5, cellRects[barRow][colWidth] * 7, buttonRects[bottomLeftIcon][colHeight], 11224357);
      
     
      drawNumber(getGoldAmount(), screenGraphics, buttonRects[bottomLeftIcon][colWidth] + 48 + 5 + cellRects[barRow][colWidth] * 7 - 3, y + height + 5 + 1, 1, 8);
     

      drawMenuItem(screenGraphics, x + width - 8 - buttonRects[offsetX][colWidth], y + height + 5, GameConfig.backButton, slotFlagsA[0]);
      
      
      // The tip appears only once isTimedOut holds, with no dialog open, and the list not empty.
      // Its last argument is false on tab 0 and true on the other tabs.
      if ((isTimedOut()) && (dialogState == 0) && (objects != null) && (objects.getSize() != 0)) {
        int tempId;
        if (viewY == 0) {
          tempId = ((int[])objects.get(objects.scratch3))[0];
          drawEquipCard(tempId, x + 8 + 10, y + 8 + selectedItem * (rowHeight + 1) + 15, 115, false);
        } else {
          tempId = ((int[])objects.get(objects.scratch3))[0];
          drawEquipCard(tempId, x + 8 + 10, y + 8 + selectedItem * (rowHeight + 1) + 15, 115, true);
        }
      }
      
     
      if (dialogState == 1) {
        if (battleActive) {
          int dialogWidth = (cellRects[0][colWidth] << 1) + (buttonRects[boxRow][colWidth] << 1) + 5;
          int dialogHeight = (cellRects[0][colHeight] << 1) + (font.getHeight() << 2) + 10;
          int id = ((int[])objects.get(objects.scratch3))[0];
          // The dialog is centred on a 240 by 320 area.
          int dialogX = (240 - dialogWidth) / 2;
          int dialogY = (320 - dialogHeight) / 2;
          drawPriceDialog(dialogX, dialogY, dialogWidth, dialogHeight, id, false);
        } else {
          // Outside battle, dialog 1 is a two-line action menu placed beside the selected row.
          // listCursor picks the highlighted line.
          int dialogX = x + 8 + 20;
          int dialogY = y + 8 + selectedItem * (rowHeight + 1) + 10;
         
          String actionLabel;
          if (viewY == 0)
          {
            actionLabel = "\u4f7f\u7528";
          }
          else
          {
            actionLabel = "\u88c5\u5907";
          }
          drawBorder(dialogX, dialogY, font.stringWidth(actionLabel) << 1, (font.getHeight() << 1) + 8);
          drawFramedRect(dialogX + 3, dialogY + 3 + (font.getHeight() + 2) * listCursor, font.stringWidth(actionLabel) * 3 / 2, font.getHeight(), 16739958);
          
          if (listCursor == 0) {
            screenGraphics.setColor(16777215);
            // The white highlight colour is overridden with red for tab-0 items whose ids fall in
            // 16 to 25.
            if ((viewY == 0) && (visibleItems.get(visibleItems.scratch3) != null) && 
              (((int[])visibleItems.get(visibleItems.scratch3))[0] >= 16) && (((int[])visibleItems.get(visibleItems.scratch3))[0] <= 25))
            {
              screenGraphics.setColor(16711680);
            }
            GameUtils.drawTextBox(screenGraphics, actionLabel, dialogX + 3 + 2, dialogY + 3 + 1, 20);
            screenGraphics.setColor(9597530);
            // The second line turns red when the item's category is below zero.
            if ((viewY == 0)) {
              if ((visibleItems.get(visibleItems.scratch3) != null) && 
                (skillTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) < 0))
              {
                screenGraphics.setColor(16711680);
              }
            }
            else if ((visibleItems.get(visibleItems.scratch3) != null) && 
              (attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) < 0))
            {
              screenGraphics.setColor(16711680);
            }
            
            GameUtils.drawTextBox(screenGraphics, "\u5356\u51fa", dialogX + 3 + 2, dialogY + 2 + (font.getHeight() + 4), 20);
          } else {
            screenGraphics.setColor(9597530);
            if ((viewY == 0) && (visibleItems.get(visibleItems.scratch3) != null) && 
              (((int[])visibleItems.get(visibleItems.scratch3))[0] >= 16) && (((int[])visibleItems.get(visibleItems.scratch3))[0] <= 25))
            {
              screenGraphics.setColor(16711680);
            }
            GameUtils.drawTextBox(screenGraphics, actionLabel, dialogX + 3 + 2, dialogY + 2, 20);
            screenGraphics.setColor(16777215);
            if ((viewY == 0)) {
              if ((visibleItems.get(visibleItems.scratch3) != null) && 
                (skillTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) < 0))
              {
                screenGraphics.setColor(16711680);
              }
            }
            else if ((visibleItems.get(visibleItems.scratch3) != null) && 
              (attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) < 0))
            {
              screenGraphics.setColor(16711680);
            }
            
            GameUtils.drawTextBox(screenGraphics, "\u5356\u51fa", dialogX + 3 + 2, dialogY + 2 + (font.getHeight() + 2), 20);
          }
        }
      }
     
      if (dialogState == 2) {
        // When the second line is chosen and the category is positive, this frame draws the
        // quantity dialog and sets paintedOnce. Any other case clears it.
        if (((viewY == 0) && (listCursor == 1) && 
          (skillTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) > 0)) || ((viewY != 0) && 
          (listCursor == 1) && 
          (attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) > 0)))
        {
          paintedOnce = true;
          int dialogWidth = (cellRects[0][colWidth] << 1) + (buttonRects[boxRow][colWidth] << 1) + 5;
          int dialogHeight = (cellRects[0][colHeight] << 1) + (font.getHeight() << 2) + 10;
          int id = ((int[])visibleItems.get(visibleItems.scratch3))[0];
          int dialogX = (240 - dialogWidth) / 2;
          int dialogY = (320 - dialogHeight) / 2;
          drawPriceDialog(dialogX, dialogY, dialogWidth, dialogHeight, id, true);
        }
        else
        {
          paintedOnce = false;
          
          // The width is both border frames plus six widths of one sample glyph.
          int dialogWidth = (cellRects[0][colWidth] << 1) + font.stringWidth("\u554a") * 6;
          int dialogHeight = 
            (font.getHeight() + 2) * equippedItems.getSize() + 
            candidates.getSize() * 2 + (cellRects[0][colHeight] << 1) + cellRects[accessorySlotIndex][colHeight] + font.getHeight() + 2;
          
          int dialogX = (240 - dialogWidth) / 2;
          int dialogY = (320 - dialogHeight) / 2;
          int lineHeight = font.getHeight() + 2;
         
          int i;
          // The dialog is drawn from the third frame on; the fourth closes it
          switch (cursorItem)
          {
          case 0: 
            cursorItem += 1;
            
            break; 
          case 1: 
            cursorItem += 1;
            
            break; 
          case 2: 
            drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
            
            if (listCursor == 1) {
              if ((viewY != 0) && 
                (attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) > 0)) {
                drawLabel(16777215, "\u786e\u5b9a\u5356\u51fa\uff1f", 
                  dialogX + dialogWidth / 2 - font.stringWidth("\u786e\u5b9a\u5356\u51fa\uff1f") / 2, 
                  dialogY + cellRects[0][colHeight]);
               
                drawLabel(16777215, 
                  "\u5356\u4ef7" + 
                  attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) / 10, dialogX + dialogWidth / 2 - 
                  font.stringWidth("\u5356\u4ef7" + attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) / 10) / 2, dialogY + 
                  cellRects[0][colHeight] + font.getHeight() + 1);
              }
              
            }
            else {
              for (i = 0; i < candidates.getSize(); i++)
              {
                if (itemCursor == i)
                {
                  drawFramedRect(dialogX + 
                    cellRects[0][colWidth], dialogY + 
                    cellRects[0][colHeight] + (lineHeight + 1) * i, dialogWidth - 
                    cellRects[0][colWidth] * 2, font.getHeight() + 2, 
                    16774566);
                  screenGraphics.setColor(13139535);
                  // A hero whose rank is below the item's slot value is listed in red.
                  if (((Hero)candidates.get(i)).rank < 
                    attributeTable.getSlot(((int[])visibleItems.get(visibleItems.scratch3))[0]))
                    screenGraphics.setColor(16711680); int k;
                  // For item 27 the name turns red when the hero has no skills, or when every
                  // skill except id 29 is already at level 10 or more.
                  if (((int[])visibleItems.get(visibleItems.scratch3))[0] == 27)
                  {
                    boolean flag = true;
                    for (k = 0; k < ((Hero)candidates.get(i)).skills.getSize(); k++)
                    {
                      if ((((int[])((Hero)candidates.get(i)).skills.get(
                        k))[1] < 10) && 
                        (((int[])((Hero)candidates.get(itemCursor)).skills.get(
                        k))[0] != 29))
                        flag = false;
                    }
                    if (flag)
                      screenGraphics.setColor(16711680);
                    if (((Hero)candidates.get(i)).skills.getSize() == 0)
                      screenGraphics.setColor(16711680);
                  }
                  GameUtils.drawTextBox(screenGraphics, 
                    ((Hero)candidates.get(i)).getName(), dialogX + dialogWidth / 2 - font.stringWidth(((Hero)candidates.get(i)).getName()) / 2, 
                    dialogY + 
                    cellRects[0][colHeight] + (lineHeight + 1) * i + 1, 20);
                }
                else
                {
                  drawFramedRect(dialogX + 
                    cellRects[0][colWidth], dialogY + 
                    cellRects[0][colHeight] + (lineHeight + 1) * i, dialogWidth - 
                    cellRects[0][colWidth] * 2, font.getHeight() + 2, 
                    16762219);
                  screenGraphics.setColor(9597530);
                  if (((Hero)candidates.get(i)).rank < 
                    attributeTable.getSlot(((int[])visibleItems.get(visibleItems.scratch3))[0]))
                    screenGraphics.setColor(16711680); int j;
                  if (((int[])visibleItems.get(visibleItems.scratch3))[0] == 27)
                  {
                    boolean flag = true;
                    for (j = 0; j < ((Hero)candidates.get(i)).skills.getSize(); j++)
                    {
                      if ((((int[])((Hero)candidates.get(i)).skills.get(
                        j))[1] < 10) && 
                        (((int[])((Hero)candidates.get(i)).skills.get(
                        j))[0] != 29))
                        flag = false;
                    }
                    if (flag)
                      screenGraphics.setColor(16711680);
                    if (((Hero)candidates.get(i)).skills.getSize() == 0)
                      screenGraphics.setColor(16711680);
                  }
                  GameUtils.drawTextBox(screenGraphics, 
                    ((Hero)candidates.get(i)).getName(), dialogX + dialogWidth / 2 - font.stringWidth(((Hero)candidates.get(i)).getName()) / 2, 
                    dialogY + 
                    cellRects[0][colHeight] + (lineHeight + 1) * i + 1, 20);
                }
                
                // Blinking status icon for heroes in action state 2
                if (((Hero)candidates.get(i)).actionState == 2) {
                  // The status image is loaded on first use and kept in BattleScene.backImage for
                  // later frames.
                  if (BattleScene.backImage == null)
                    BattleScene.backImage = GameUtils.loadImage("/estate.png");
                  // The icon shows on 6 frames out of every 12.
                  if (frameCounter % 12 > 5)
                    GameUtils.drawImageClipped(screenGraphics, BattleScene.backImage, dialogX + 15, 
                      dialogY + cellRects[0][colHeight] + (lineHeight + 1) * i, 0, 0, 15, 15);
                }
                
              }
              
            }
            
            if ((viewY == 0) && (listCursor == 1) && 
              (skillTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) > 0)) {
              break;
            }
            drawMenuItem(screenGraphics, dialogX + 
              cellRects[0][colWidth], dialogY + dialogHeight - 
              cellRects[0][colHeight] - 
              cellRects[accessorySlotIndex][colHeight], GameConfig.okButton, 
              slotFlagsB[2]);
            
            drawMenuItem(screenGraphics, dialogX + dialogWidth - 
              cellRects[0][colWidth] - 
              cellRects[closeIconIndex2][colWidth], dialogY + 
              dialogHeight - cellRects[0][colHeight] - 
              cellRects[closeIconIndex2][colHeight], GameConfig.cancelButton, 
              slotFlagsA[2]);

            break;
          case 3: 
            // Step 3 restarts the sequence and moves dialogState back one level. A confirmed
            // choice closes every dialog instead.
            cursorItem = 0;
            dialogState -= 1;
            if (flashing) {
              dialogState = 0;
            }
            
            break;
          }
          
        }
      }
    }
    /*
     * 全局有关设定
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    /**
     * The box always starts at x 0 and spans the full WIDTH; the x and width arguments are not
     * read. The gradient bar is inset 7 px on each side, giving 240 - 14 = 226 px.
     */
    public final void drawCaption(int x, int y, int width, int height, int[] temp, String caption) {
        this.drawInsetBox(0, y, WIDTH, height, temp);
        if (caption != null) {
            GameUtils.drawGradientLine(screenGraphics, 0xFE881D, 0xFFF58F, 7, y + 6, (WIDTH - 14), (WIDTH - 14),
                    font.getHeight() + 3, true);
            screenGraphics.setColor(0xFFFFFF);
            String temp1 = "";
            for (int i = 0; i < caption.length(); i++) {
                // This rebuilds the caption one character at a time; the result has the same
                // characters as caption.
                temp1 = new StringBuffer().append(temp1).append(caption.charAt(i)).append("").toString();
            }
            // 错开一个像素画两遍，形成粗体效果
            GameUtils.drawTextBox(screenGraphics, new StringBuffer().append("[ ").append(temp1).append(" ]").toString(), 15,
                    y + 8, 20);
            GameUtils.drawTextBox(screenGraphics, new StringBuffer().append("[ ").append(temp1).append(" ]").toString(), 16,
                    y + 8, 20);
        }
        this.drawCorners(0, y, WIDTH, height);
    }

    public final void drawText(int x, int y, String text, int phase) {
        drawOutlinedText(x, y, text, phase, 0x692216, 0xFFFFFF);
    }

    /**
     * 关键字填充
     *
     * @param index     背包物品的编号
     */
    public final void setEntryData(int index, String name, int[][][] frameData) {
        // The argument is an item number, and findEntryIndex turns it into a position in entries.
        index = this.findEntryIndex(index);
        ((Monster) this.entries.get(index)).displayName = name;
        ((Monster) this.entries.get(index)).frames = frameData;
    }

    /**
     * 转场渐变动画
     */
    public final boolean updateFade() {
        drawBox(0, 0, WIDTH, HEIGHT, 0xFFFFFF);  // 白色底纹
        GameUtils.drawImage(screenGraphics, overlayImage, (WIDTH - overlayImage.getWidth()) / 2, (HEIGHT - overlayImage.getHeight()) / 2);
        if (chargeBusy) {
            // The small face is placed relative to the large face's size, 35 px right and 33 px
            // down from its corner.
            GameUtils.drawImage(screenGraphics, iconSheet, (WIDTH - overlayImage.getWidth()) / 2 + 35, (HEIGHT - overlayImage.getHeight()) / 2 + 33);
        }
        switch (this.cardSpacing) {
            case 0:
                this.rowsVisible++;
                // Overlay alpha falls as rowsVisible rises. With chargeDelay 100, phase 0 ends
                // at counter 70, where alpha is 255 - 70*255/100 = 77.
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - overlayImage.getWidth()) / 2, (HEIGHT - overlayImage.getHeight()) / 2, overlayImage.getWidth(), overlayImage.getHeight(), 0xFFFFFF, (255 - (this.rowsVisible * 255) / this.chargeDelay));
                if (this.rowsVisible >= 25) {
                    chargeBusy = true;
                }
                if (this.rowsVisible >= this.chargeDelay - 30) {
                    this.cardSpacing++;
                }
                break;
            case 1:
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - overlayImage.getWidth()) / 2, (HEIGHT - overlayImage.getHeight()) / 2, overlayImage.getWidth(), overlayImage.getHeight(), 0xFFFFFF, (255 - (this.rowsVisible * 255) / chargeDelay));
                // The post-increment means the phase advances on the (chargeRetries + 2)th frame of
                // phase 1, since selectedOption starts at 0.
                if (this.selectedOption++ > this.chargeRetries) {
                    this.cardSpacing++;
                }
                break;
            case 2:
                // Counting back to zero returns alpha to 255, so the face is covered again before
                // the images are released.
                this.rowsVisible--;
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - overlayImage.getWidth()) / 2, (HEIGHT - overlayImage.getHeight()) / 2, overlayImage.getWidth(), overlayImage.getHeight(), 0xFFFFFF, (255 - (this.rowsVisible * 255) / chargeDelay));
                if (this.rowsVisible <= 0) {
                    this.cardSpacing = 0;
                    chargeBusy = false;
                    overlayImage = null;
                    iconSheet = null;
                    talkScreen.setMapTint(-1);
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    public final boolean isOnTile() {
        // Pixel positions are divided into 16-px tiles before the map lookup.
        return gameMap.isWalkable(player.screenX / 16, player.screenY / 16);
    }

    // 键盘上下左右
    public final void handleInput2() {
        if (!showing) {
            if (dialogState == 0) {
                // Up and down are tested as separate ifs, so both may act in one frame. Left,
                // right, confirm and back are chained to the down test and are checked only when
                // down is not pressed.
                if ((counterB & 0x404) != 0) {  // 上键
                    resetTimer();
                    dirty = true;
                    changed = true;
                    visibleItems.scratch3--;
                    if (visibleItems.scratch3 < 0) {
                        // Wrapping to the last item scrolls so that it sits on the bottom row of a
                        // window of itemsPerPage rows. For example, 10 items and 4 rows give
                        // scratch3 9 and tabOffset 6.
                        visibleItems.scratch3 = visibleItems.getSize() - 1;
                        tabOffset = visibleItems.scratch3 - itemsPerPage + 1;
                        if (tabOffset < 0) {
                            tabOffset = 0;
                        }
                    }
                    if (visibleItems.scratch3 < tabOffset) {
                        tabOffset = visibleItems.scratch3;
                    }
                    // selectedItem is the row inside the visible window, not the list index.
                    selectedItem = visibleItems.scratch3 - tabOffset;
                    setState2(2);
                }
                if ((counterB & 0x4100) != 0) {  // 下键
                    resetTimer();
                    dirty = true;
                    changed = true;
                    visibleItems.scratch3++;
                    if (visibleItems.scratch3 > visibleItems.getSize() - 1) {
                        visibleItems.scratch3 = 0;
                        tabOffset = 0;
                    }
                    if (visibleItems.scratch3 > tabOffset + itemsPerPage - 1) {
                        tabOffset = visibleItems.scratch3 - itemsPerPage + 1;
                    }
                    selectedItem = visibleItems.scratch3 - tabOffset;
                    setState2(2);
                } else if (keyInput.isPressed(32784)) {  // 左键
                    resetTimer();
                    dirty = true;
                    changed = true;

                    int prevTab = viewY;
                    // This skips disabled tabs among the three. At least one of
                    // optionFlags[0..2] must be true, or the loop never exits.
                    do {
                        viewY--;
                        if (viewY < 0) {
                            viewY = 2;
                        }
                    } while (!this.optionFlags[viewY]);

                    // The list is refiltered and the cursor reset only when the tab actually
                    // changed.
                    if (prevTab != viewY) {
                        selectedItem = 0;
                        visibleItems.scratch3 = 0;
                        tabOffset = 0;
                        visibleItems = filterItems(this.viewY, scriptExecutor.shop);
                    }

                } else if (keyInput.isPressed(65600)) {  // 向右箭头
                    resetTimer();
                    dirty = true;
                    changed = true;
                    int tempTab = this.viewY;
                    do {
                        viewY++;
                        if (viewY > 2) {
                            viewY = 0;
                        }
                    } while (!this.optionFlags[viewY]);
                    if (tempTab != viewY) {
                        this.selectedItem = 0;
                        visibleItems.scratch3 = 0;
                        tabOffset = 0;
                        visibleItems = filterItems(viewY, scriptExecutor.shop);
                    }
                } else if ((counterB & 0x21020) != 0) {  // 确认
                    resetTimer();
                    System.out.println("nowDepth==0 + ringht key");
                    dirty = true;
                    dialogState++;
                    setState2(3);
                } else if ((counterB & 0x40000) != 0) {  // 返回
                    resetTimer();
                    System.out.println("nowDepth==0 + left key");
                    dirty = true;
                    markFlagB(dialogState);
                    scriptExecutor.phase = 2;
                    this.selectedItem = 0;
                    visibleItems.scratch3 = 0;
                    this.viewY = 0;
                    setState2(3);
                }
            } else if (dialogState == 1) {
                if (!this.refreshPending) {
                    if ((counterB & 0x40000) != 0) {  // 返回
                        System.out.println("nowDepth==1 + left key");
                        markFlagB(dialogState);
                        activeFocus = 2;
                        setState2(3);
                    } else if ((counterB & 0x21020) != 0) {  // 确认
                        markFlagA(dialogState);
                        this.showing = true;
                        chargeIndex = 4;
                        setState(gameState);
                        setState2(3);
                    }
                } else {
                    // In this branch hoveredIndex is a quantity meant to stay in 1..99. Up and down
                    // move by 10, wrapping modulo 100, then step back by 10 until scaleCost fits
                    // the gold. For example, 95 + 10 gives 5.
                    if ((counterB & 0x404) != 0) {  // 上键
                        resetTimer();
                        this.hoveredIndex += 10;
                        if (this.hoveredIndex > 99) {
                            this.hoveredIndex -= 100;
                        }
                        while (getGoldAmount() < scaleCost(dialogWidth, hoveredIndex)) {
                            this.hoveredIndex -= 10;
                        }
                        // Zero is not a valid quantity, so it becomes 1.
                        if (this.hoveredIndex == 0) {
                            this.hoveredIndex = 1;
                        }
                        setState2(2);
                    } else if ((counterB & 0x4100) != 0) {  // 下键
                        resetTimer();
                        this.hoveredIndex -= 10;
                        if (this.hoveredIndex < 0) {
                            this.hoveredIndex += 100;
                        }
                        while (getGoldAmount() < scaleCost(dialogWidth, hoveredIndex)) {
                            this.hoveredIndex -= 10;
                        }
                        if (this.hoveredIndex == 0) {
                            this.hoveredIndex = 1;
                        }
                        setState2(2);
                    } else if ((counterB & 0x810) != 0) {  // 方向键左
                        this.hoveredIndex--;
                        // Going below 1 wraps to 99 and then walks down to the largest quantity
                        // the gold covers.
                        if (this.hoveredIndex <= 0) {
                            this.hoveredIndex = 99;
                            while (getGoldAmount() < scaleCost(dialogWidth, hoveredIndex)) {
                                this.hoveredIndex--;
                            }
                        }
                        setState2(2);
                    } else if ((counterB & 0x2040) != 0) {  // 方向键右
                        this.hoveredIndex++;
                        // Going past 99, or to a quantity that costs more than the gold, wraps
                        // back to 1.
                        if (this.hoveredIndex > 99 || getGoldAmount() < scaleCost(dialogWidth, hoveredIndex)) {
                            this.hoveredIndex = 1;
                        }
                        keyInput.reset();
                        setState2(2);
                    } else if ((counterB & 0x40000) != 0) {  // 返回
                        markFlagB(dialogState);
                        this.activeFocus = 2;
                        setState2(3);
                    } else if ((counterB & 0x21020) != 0) {  // 实现购买、更改record然后复位
                        markFlagA(dialogState);
                        System.out.println("p2");
                        // The cost is deducted before the purchased quantity is granted, and both
                        // use the same dialogWidth and hoveredIndex.
                        reduceItemCount(-1, scaleCost(dialogWidth, hoveredIndex));
                        addPoints(dialogWidth, hoveredIndex);
                        activeFocus = 2;
                        setState2(3);
                    }
                }
            }
            // The key state is cleared every frame, so one press moves the cursor only one step.
            keyInput.reset();
        }
    }

    public final void resetLastAction() {
        this.viewMode = 0;
    }

    public final void loadResources() throws IOException {
        this.selectedItem = 0;
        faceFrame = 0;
        this.busy = true;
        // The shared images are loaded only once and kept across calls. ui_2 is loaded, with one
        // colour replaced, only when gameState is 2.
        if (iconSheet == null) {
            iconSheet = GameUtils.loadImage("/face/face_mini.png");
        }
        if (titleImage == null) {
            titleImage = GameUtils.loadImage("/UI/ui_1.png");
        }
        if (gameState == 2) {
            imageLoader = new PngImage("/UI/ui_2.png", (byte) 1);
            imageLoader.replaceColors(new int[]{0x92494C}, new int[]{0x869E});
            backgroundImage = imageLoader.toImage();
        }
    }

    public final void initScreen() {
        overlayImage = GameUtils.loadImage("/face/004.png");
        iconSheet = GameUtils.loadImage("/face/weixiao.png");
        cardSpacing = 0;
        rowsVisible = 0;
        selectedOption = 0;
        chargeBusy = false;
    }

    public final void startTransition(int delay, int finalDuration, int wait, boolean active) {
        initTransition(32, delay, finalDuration, wait);
        inLevel = active;
    }

    /**
     * 临时朝向目标
     */
    public final void faceTarget(BattleUnit actor) {
        actor.spriteId = 12;
        // When the player is within 16 px horizontally, vertical facing wins: 3 when the player is
        // above, 0 otherwise. Otherwise the value is 1 when the player is to the left and 2 when
        // to the right.
        if (Math.abs(this.player.screenX - actor.screenX) < 16) {
            if (this.player.screenY < actor.screenY) {
                actor.cooldown = 3;
            } else {
                actor.cooldown = 0;
            }
        } else {
            if (this.player.screenX < actor.screenX) {
                actor.cooldown = 1;
            } else {
                actor.cooldown = 2;
            }
        }
    }

	@Override
	protected final void paint(Graphics canvasGraphics) {
		// The state handlers declare IOException, which paint may not throw, so it is caught here
		// and printed.
		try {
		// This guard makes paint non-reentrant. The static graphics reference is set here and
		// nulled before paused is cleared, so it is only valid inside this call.
		if (!paused) {
			paused = true;
			GameCore.screenGraphics = canvasGraphics;
			canvasGraphics.setFont(font);

			// 按键状态计时
			for (int i = 0; i < slotCount; i++) {
				if (flagTimers[i] > 0) {
					flagTimers[i]--;
					if (flagTimers[i] == 0) {
						slotFlagsB[i] = false;
						slotFlagsA[i] = false;
					}
				}
			}

			// While ready is set, only the prompt is drawn and the state machine and key tracking
			// are skipped. Key 32 or 262144 leaves it.
			if (ready) {
				drawBox(0, 0, 240, 320, 0);
				GameCore.screenGraphics.setColor(16777215);
				GameUtils.drawTextBox(GameCore.screenGraphics, "\u63095\u952e\u7ee7\u7eed",
						(240 - font.stringWidth("\u63095\u952e\u7ee7\u7eed")) / 2,
						(320 - font.getHeight()) / 2, 20);
				if (keyInput.isPressed(32) || keyInput.isPressed(262144)) {
					ready = false;
					updateMusic();
					setState2(2);
				}
				GameCore.screenGraphics = null;
				paused = false;
			} else {
				// 本帧新按下的键
				counterB = ~counterA & counterC;
				counterA = counterC;

				switch (gameState) {
				case 0:
					// 开场Logo
					if (logoImages == null) {
						logoImages = new Image[1];
						logoImages[0] = loadPng("logob");
					}
					// frameDelay must be non-zero for this division. The logo draws while animTick
					// is below frameDelay. At 2 * frameDelay the image is freed and the game moves
					// to state 35. animTick is a byte, so 2 * frameDelay must stay at or below
					// 127.
					if (animTick / frameDelay < 1) {
						GameCore.screenGraphics.setColor(16777215);
						GameCore.screenGraphics.fillRect(0, 0, 240, 320);
						// The shift binds looser than the subtraction, so this centres the image
						// as (240 - w) / 2.
						GameCore.screenGraphics.drawImage(logoImages[0], 240 - logoImages[0].getWidth() >> 1,
								320 - logoImages[0].getHeight() >> 1, 20);
					} else if (animTick / frameDelay == 2) {
						logoImages = null;
						System.gc();
						gameState = 35;
						animTick = 0;
						break;
					}
					animTick++;
					break;

				case 1:
					runLoadStep();
					break;

				case 2: {
					// 标题画面与主菜单
					bufferReady = true;
					needsRepaint = false;
					shopIndex++;
					// Only frames 1 to 7 reach this fade. Alpha steps 31, 36, 42, 51 over pairs of
					// frames, and frames 1 and 2 paint solid white instead of the pattern.
					if (shopIndex < 8 && subIndex == 0) {
						GameCore.screenGraphics.setClip(0, 0, 240, 320);
						GameUtils.drawImage(GameCore.screenGraphics, menuBackground, BattleScene.pendingCount + 0,
								BattleScene.comboCounter + 0);
						BattleScene.overlayColor = 16777215;
						switch (shopIndex) {
						case 1:
						case 2:
							BattleScene.alpha = 31;
							BattleScene.fadePixels = null;
							break;
						case 3:
						case 4:
							BattleScene.alpha = 36;
							BattleScene.fadePixels = null;
							break;
						case 5:
						case 6:
							BattleScene.alpha = 42;
							BattleScene.fadePixels = null;
							break;
						case 7:
						case 8:
							BattleScene.alpha = 51;
							BattleScene.fadePixels = null;
							break;
						case 9:
						case 10:
							BattleScene.alpha = 63;
							BattleScene.fadePixels = null;
							break;
						case 11:
						case 12:
							BattleScene.alpha = 85;
							BattleScene.fadePixels = null;
							break;
						default:
							if (shopIndex == 7) {
								BattleScene.fadePixels = null;
							}
							BattleScene.alpha = 127;
							break;
						}
						if (shopIndex != 1 && shopIndex != 2) {
							BattleScene.fillPattern(null, GameCore.screenGraphics, 0, 0, 240, 320);
						} else {
							GameCore.screenGraphics.setClip(0, 0, 240, 320);
							GameCore.screenGraphics.setColor(16777215);
							GameCore.screenGraphics.fillRect(0, 0, 240, 320);
						}
					}
					if (subIndex == 0) {
						if (shopIndex > 8) {
							GameCore.screenGraphics.setClip(0, 0, 240, 320);
							GameUtils.drawImage(GameCore.screenGraphics, menuBackground, BattleScene.pendingCount + 0,
									BattleScene.comboCounter + 0);
						}
						// The logo is revealed top to bottom over 6 frames. With a height of 60,
						// frame 16 shows 30 px, and frame 19 shows it in full.
						if (shopIndex > 13) {
							GameCore.screenGraphics.setClip(10, 17, infoPanel.getWidth(),
									(shopIndex - 13) * infoPanel.getHeight() / 6);
							GameCore.screenGraphics.drawImage(infoPanel, 10, 17, 20);
						}
						// The bar widens over 10 frames. shopIndex is then held at 30, which
						// keeps the bar full and the prompt active.
						if (shopIndex > 20) {
							GameUtils.drawImageClipped(GameCore.screenGraphics, cursorImage, 120 - cursorImage.getWidth() / 2, 293, 0, 0,
									(shopIndex - 20) * cursorImage.getWidth() / 10, cursorImage.getHeight());
							if (shopIndex > 30) {
								shopIndex = 30;
								// 文字描边
								if (frameCounter % 10 > 4) {
									GameCore.screenGraphics.setClip(0, 0, 240, 320);
									GameCore.screenGraphics.setColor(3575733);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 266, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 266, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 265, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 267, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 265, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 119, 267, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 265, 17);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 121, 267, 17);
									GameCore.screenGraphics.setColor(16777215);
									GameCore.screenGraphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed", 120, 266, 17);
								}
								// The faded title is baked into statPanel once, so later frames
								// blit a single image. menuBackground can then be dropped.
								if (shopIndex >= 30 && keyInput.isPressed(32)) {
									BattleScene.fadePixels = null;
									BattleScene.alpha = 42;
									subIndex = 1;
									statPanel = Image.createImage(240, 320);
									bufferGraphics = statPanel.getGraphics();
									bufferGraphics.drawImage(menuBackground, 0, 0, 20);
									BattleScene.fillPattern(null, bufferGraphics, 0, 0, 240, 320);
									menuBackground = null;
								}
							}
						}
						break;
					}

					GameCore.screenGraphics.drawImage(statPanel, 0, 0, 20);
					GameCore.screenGraphics.setClip(120 - cursorImage.getWidth() / 2, 293, cursorImage.getWidth(), cursorImage.getHeight());
					drawImage(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 120 - cursorImage.getWidth() / 2, 293, 0);
					if (canLoad) {
						if (update()) {
							canLoad = false;
						}
						break;
					}

					// 绘制主菜单图标
					int iconsWidth = cardStats[0][2] * shopItems.getSize();
					int iconHeight = cardStats[0][3];
					int startX = (240 - (iconsWidth + 2)) / 2;
					int startY = 160 - iconHeight;
					// One more icon appears per frame. Once all are shown, the arrow grows in over
					// 6 frames.
					int shownCount = shopIndex < shopItems.getSize() ? shopIndex : shopItems.getSize();
					// 绘制图标上面的箭头
					if (shopIndex > shopItems.getSize()) {
						int arrowStep = shopIndex - shopItems.getSize();
						GameUtils.drawImageClipped(GameCore.screenGraphics, itemIconSheet,
								shopItems.scratch3 * (cardStats[0][2] + 2) + startX - 4, startY - 20, 0, 0,
								itemIconSheet.getWidth(), (arrowStep - 1) * itemIconSheet.getHeight() / 6);
					}
					for (int i = 0; i < shownCount; i++) {
						int iconIndex = (Integer) shopItems.get(i);
						GameUtils.drawImageClipped(GameCore.screenGraphics, shopBackground, (cardStats[iconIndex][2] + 2) * i + startX,
								startY, cardStats[iconIndex][0], cardStats[iconIndex][1], cardStats[iconIndex][2],
								cardStats[iconIndex][3]);
					}
					if (shopIndex > shopItems.getSize()) {
						// 向左边移动
						if (keyInput.isPressed(32784)) {
							// The selection wraps at both ends. Resetting shopIndex to the icon
							// count replays the arrow drop on the next frame.
							shopItems.scratch3 = --shopItems.scratch3 < 0 ? shopItems.getSize() - 1
									: shopItems.scratch3;
							shopIndex = shopItems.getSize();
							break;
						}
						// 向右边移动
						if (keyInput.isPressed(65600)) {
							shopItems.scratch3 = ++shopItems.scratch3 > shopItems.getSize() - 1 ? 0
									: shopItems.scratch3;
							shopIndex = shopItems.getSize();
							break;
						}
						// 确认选择
						if (keyInput.isPressed(266272)) {
							switch (shopItems.scratch3) {
							// 开始游戏
							case 0:
								menuBackground = null;
								cursorImage = null;
								infoPanel = null;
								shopBackground = null;
								itemIconSheet = null;
								shopIndex = 0;
								shopItems = null;
								bufferReady = false;
								// The resource flag and start time are set before state 1 runs the
								// load steps. The title images are nulled so they can be
								// collected.
								scanningSaves = true;
								lastTickMillis = System.currentTimeMillis();
								menuBackground = null;
								cursorImage = null;
								shopItems = null;
								statPanel = null;
								bufferGraphics = null;
								gameState = 1;
								break;

							// 继续游戏
							case 1:
								backgroundImage = GameUtils.loadImage("/UI/ui_2.png");
								iconSheet = GameUtils.loadImage("/face/face_mini.png");
								// Each save slot loads on its own. A slot that fails only prints
								// its trace, and the remaining slots still load.
								for (int i = 0; i < recordSlots; i++) {
									scanningSaves = true;
									try {
										readStageData(i);
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
								scanningSaves = false;
								loadResources();
								faceFrame = 1;
								viewX = 0;
								canLoad = true;
								busy = false;
								inLevel = false;
								break;

							case 2:
								textBox.setColorEnabled(false);
								textBox.loadWithArg("/script/word.att", 8, Integer.toString(10));
								textBox.wrapText(font, 4, 160, 10000);
								bufferImage = GameUtils.loadImage("/KDJLlog96.png");
								chargeStep = 0;
								// Each row takes the font height plus 3 px. For example, height 12
								// gives 220 / 15 = 14 rows.
								chargeTimer = 220 / (font.getHeight() + 3);
								chargeResult = textBox.getLineCount();
								shopTitle = "\u53e3\u888b\u7cbe\u7075";
								gameState = 200;
								break;

							case 3:
								gameState = 23;
								break;

							// 帮助
							case 4:
								gameState = 4;
								textBox.reset();
								textBox.load("/script/word.att", 0);
								textBox.wrapText(font, 4, 160, 10000);
								textBox.setColorEnabled(false);
								chargeStep = 0;
								chargeTimer = 220 / (font.getHeight() + 3);
								chargeResult = textBox.getLineCount();
								shopTitle = "\u5e2e\u52a9";
								break;

							case 5:
								try {
									MainMidlet.instance.openUrl("http://downloads.example/games/more_games.jad");
									break;
								} catch (Exception ex) {
									ex.printStackTrace();
									break;
								}

							// 关于
							case 6:
								gameState = 5;
								textBox.reset();
								textBox.load("/script/word.att", 1);
								textBox.wrapText(font, 4, 160, 10000);
								textBox.setColorEnabled(false);
								chargeStep = 0;
								chargeTimer = 220 / (font.getHeight() + 3);
								chargeResult = textBox.getLineCount();
								shopTitle = "\u5173\u4e8e";
								break;

							// 退出
							case 7:
								firstFrame = false;
								break;

							default:
								break;
							}
						}
					}
					break;
				}

				// 帮助与关于文本页
				case 4:
				case 5:
					if (keyInput.isPressed(274464)) {
						gameState = 2;
					} else if (keyInput.isPressed(131328)) {
						// Scrolling only happens when the text is longer than the view. Moving
						// past the end returns to the top, and moving above the top jumps to the
						// last full page.
						if (chargeTimer < chargeResult) {
							chargeStep++;
							if (chargeStep + chargeTimer > chargeResult) {
								chargeStep = 0;
							}
						}
					} else if (keyInput.isPressed(16388) && chargeTimer < chargeResult) {
						chargeStep--;
						if (chargeStep < 0) {
							chargeStep = chargeResult - chargeTimer;
						}
					}
					// The menu freed menuBackground when it baked statPanel, so it is reloaded here.
					// cursorImage is still expected to be loaded.
					if (menuBackground == null) {
						menuBackground = GameUtils.loadImage("/screen_title.png");
					}
					GameCore.screenGraphics.setClip(0, 0, 240, 320);
					GameUtils.drawImage(GameCore.screenGraphics, menuBackground, BattleScene.pendingCount + 0,
							BattleScene.comboCounter + 0);
					BattleScene.fillPattern(null, GameCore.screenGraphics, 0, 0, 240, 320);
					drawPanel(30, 25, 180, 240, 42683, false);
					drawPanel(32, 27, 176, 236, 11071991, true);
					drawTitleButton(GameCore.screenGraphics, 35, 270);
					drawTitleButton2(GameCore.screenGraphics, 190, 270);
					drawBoldOutlinedText(120, font.getHeight() / 2 + 28, shopTitle, 3452617, 16777215);
					drawWidgetScrolled(textBox, chargeStep, 35, font.getHeight() + 30 + 4, 170, 220 - font.getHeight() + 4, 3452617);
					drawBar(chargeStep, chargeTimer, chargeResult, 200, font.getHeight() + 30, 3, 220 - font.getHeight(),
							42683, 11071991);
					GameCore.screenGraphics.setClip(120 - cursorImage.getWidth() / 2, 293, cursorImage.getWidth(), cursorImage.getHeight());
					drawImage(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 120 - cursorImage.getWidth() / 2, 293, 0);
					break;

				// 大地图
				case 10:
					// The map and side bars draw only when no load, battle, panel or dialog step 2
					// is active.
					if (!busy && !battleActive && !canLoad && !showing && scriptExecutor.step != 2) {
						gameMap.centerOn(player);
						gameMap.draw(GameCore.screenGraphics);
						// 绘制左侧边栏
						GameUtils.drawGradientLine(GameCore.screenGraphics, 16764975, 15171872, -1, 305,
								cellRects[GameCore.rowB][colWidth] + 31 + 5, 16, 16, false);
						drawFrame(-cellRects[GameCore.rowB][colWidth], 302,
								(cellRects[GameCore.rowB][colWidth] << 1) + 31 + 6, 35);
						GameUtils.drawImageClipped(GameCore.screenGraphics, mapImage, 5, 306, 0, 13, 31, 13);
						// 绘制右侧边栏
						GameUtils.drawGradientLine(GameCore.screenGraphics, 16764975, 15171872,
								209 - cellRects[GameCore.rowB][colWidth] - 6, 305,
								cellRects[GameCore.rowB][colWidth] + 31 + 5, 16, 16, false);
						drawFrame(209 - cellRects[GameCore.rowB][colWidth] - 6, 302,
								(cellRects[GameCore.rowB][colWidth] << 1) + 31 + 6, 35);
						GameUtils.drawImageClipped(GameCore.screenGraphics, mapImage, 203, 306, 0, 0, 31, 13);
					}
					// During battle the map is redrawn only when both flags are set, and it clears
					// both.
					if (battleActive && dirty && changed && !showing) {
						gameMap.draw(GameCore.screenGraphics);
						dirty = false;
						changed = false;
					}
					drawMapOverlay(gameMap.tinted);
					// 逐帧播放对象动画
					if (showMap) {
						if (!talkScreen.tickDialog()) {
							break;
						}
						// After the dialog tick allows it, each hidden unit advances one frame per
						// paint. On its last frame its interval resets, it becomes selected, and
						// playback stops.
						for (int i = 0; i < entries.getSize(); i++) {
							if (((BattleUnit) entries.get(i)).isHidden) {
								if (((BattleUnit) entries.get(i)).phase + 1 >= ((BattleUnit) entries.get(i)).frames.length) {
									((BattleUnit) entries.get(i)).phase = 0;
									setSelectedIndex(i);
									showMap = false;
								} else {
									((BattleUnit) entries.get(i)).phase++;
									talkScreen.setFaceTable(((Monster) entries.get(i)).frames[((BattleUnit) entries.get(i)).phase]);
								}
							}
						}
					}
					// While busy, update() runs every frame, and the rest of the map frame waits
					// until it returns true.
					if (busy) {
						if (!update()) {
							break;
						}
						busy = false;
					}
					if (battleActive) {
						scriptExecutor.updateShopWindow();
					}
					// Short-circuiting means confirmRows only counts down on even turns
					// outside a pause. It is post-decremented, so a countdown of -1, as set after
					// battle, opens the panel on the first check.
					if (chargeIndex == 6 && itemCount % 2 == 0 && confirmRows-- < 0 && !screenLocked) {
						showing = true;
					}
					if (showing) {
						// The panel is centred. With the default 176 x 208 size it sits at 32, 56.
						updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
					}
					// The net effect is that pointerY only counts down while no panel is open.
					pointerY--;
					if (showing) {
						pointerY++;
					}
					if (typeFlag && pointerY < 0 && talkScreen.isPopWindowDone()) {
						typeFlag = false;
					}
					if (!damageShown) {
						renderer.cursorImage = null;
					} else {
						// The damage text rises 2 px per frame and stops drawing once it is 20 px
						// up.
						if (lineOffset < 20) {
							renderer.drawDamageText(GameCore.screenGraphics, 1, player.screenX - GameMap.cameraX,
									player.screenY - player.animation.randomAnimOffset(player.moveRange) - lineOffset
											- GameMap.cameraY, 1, 0);
							lineOffset += 2;
						}
						// After a poison tick, lineOffset restarts at -6 and climbs by 2 each
						// frame. That gives a two-frame green flash at -4 and -2 before the text
						// rises.
						if (lineOffset == -4 || lineOffset == -2) {
							GameUtils.fillRectAlpha(GameCore.screenGraphics, 0, 0, 240, 320, 65280, 144);
						}
						// 中毒扣血
						if (stepsLeft <= 0) {
							stepsLeft = 12;
							damageShown = false;
							lineOffset = -6;
							for (int i = 0; i < equippedItems.getSize(); i++) {
								if (((BattleUnit) equippedItems.get(i)).actionState == 2) {
									if (((BattleUnit) equippedItems.get(i)).initialHp > 1) {
										damageShown = true;
										((BattleUnit) equippedItems.get(i)).initialHp--;
									} else {
										((BattleUnit) equippedItems.get(i)).actionState = 7;
									}
								}
							}
						}
					}
					handleTransitionEnd();
					break;

				// 战斗
				case 11:
					renderer.render(GameCore.screenGraphics);
					renderer.update(keyInput);
					updateTransition();
					// Both outcome flags restore the map through state 14. Hidden objects become
					// visible again. In the paused2 branch they also become non-stationary and
					// their map state slot is flagged. The escaped branch leaves them stationary.
					// Otherwise the game goes to state 36.
					if (BattleScene.paused) {
						player.loadModel(2);
						if (BattleScene.paused2) {
							gameState = 14;
							for (int i = 0; i < elementList.getSize(); i++) {
								Monster object = (Monster) elementList.get(i);
								if (object.hidden) {
									object.hidden = false;
									object.stationary = false;
									// 记录到地图状态
									for (int j = 0; j < gameMap.chestRecords.getSize(); j++) {
										SkillBar mapState = (SkillBar) gameMap.chestRecords.get(j);
										if (mapState.label.equals(gameMap.mapName)) {
											for (int k = 0; k < mapState.slots.length; k++) {
												// Positions are matched in 32-px cells. For example,
												// critRate + hitRate = 70 gives cell 2. Only slots
												// not yet flagged are marked.
												if (!mapState.flags[k]
														&& (object.critRate + object.hitRate) / 32 == mapState.slots[k][0]
														&& (object.dodgeRate + object.speedBonus) / 32 == mapState.slots[k][1]) {
													mapState.flags[k] = true;
												}
											}
										}
									}
								}
							}
							break;
						}
						if (BattleScene.escaped) {
							gameState = 14;
							for (int i = 0; i < elementList.getSize(); i++) {
								if (((Monster) elementList.get(i)).hidden) {
									((Monster) elementList.get(i)).hidden = false;
									((Monster) elementList.get(i)).stationary = true;
								}
							}
							break;
						}
						gameState = 36;
					}
					break;

				// 进入战斗前的分步加载
				case 12:
					// Each loading stage runs in its own frame. A stage sets fadeLevel to one
					// below the next stage, and the increment at the end of this case lands
					// exactly on it. For example, stage 1 sets 19, the increment makes it 20, and
					// stage 20 runs on the next frame. Entering with fadeLevel 0 falls to default
					// and reaches stage 1 one frame later.
					drawTitle();
					switch (fadeLevel) {
					case 1:
						saveRequested = true;
						updateMusic();
						fastMode = false;
						fadeLevel = 19;
						break;
					case 20:
						releaseResources();
						talkScreen.popFaceAnim = null;
						talkScreen.popFaces = null;
						fadeLevel = 39;
						break;
					case 40:
						enemyTable = GameUtils.parseShortTable("/script/enemy.att", enemyTable);
						enemyDescs = GameUtils.readTable("/script/enemy_des.att");
						if (pathY != null) {
							battleList = new ObjectList();
							for (int i = 0; i < pathY.length; i++) {
								EnemyUnit enemy = new EnemyUnit(pathY[i]);
								battleList.add(enemy);
							}
						} else {
							// 按队伍人数随机决定敌人数量
							int enemyCount = 1;
							int roll = GameUtils.randomRange(0, 100);
							if (GameCore.dialogFlag) {
								if (equippedItems.getSize() == 1) {
									enemyCount = 2;
								} else if (equippedItems.getSize() == 2) {
									enemyCount = 3;
								} else if (equippedItems.getSize() >= 3) {
									enemyCount = 4;
								}
							} else if (equippedItems.getSize() == 1) {
								if (roll <= probabilityA) {
									enemyCount = 1;
								} else if (roll <= probabilityA + probabilityB) {
									enemyCount = 2;
								}
							} else if (equippedItems.getSize() == 2) {
								if (roll <= probabilityC) {
									enemyCount = 2;
								} else if (roll <= probabilityC + probabilityD) {
									enemyCount = 3;
								} else if (roll <= probabilityC + probabilityD) {
									enemyCount = 4;
								}
							} else if (roll <= 0) {
								enemyCount = 2;
							} else if (roll <= probabilityE + 0) {
								enemyCount = 3;
							} else if (roll <= probabilityE + 0 + probabilityF) {
								enemyCount = 4;
							}
							String mapId = GameCore.mapPath;
							boolean bossEncounter = GameCore.dialogFlag;
							battleList = new ObjectList();
							int row = 0;
							// This picks the last row whose key in column 0 occurs in mapId at an
							// index above 0. A match at index 0 is not counted. With no match, row
							// 0 is used.
							for (int i = 0; i < enemyGroupTable.length; i++) {
								if (mapId.indexOf(String.valueOf(enemyGroupTable[i][0])) > 0) {
									row = i;
								}
							}
							// Column 0 is the row key, so picks start at column 1. For a boss
							// encounter the row must hold a boss id in columns 1 and up, and for
							// normal picks it must hold a non-boss id, or these loops never end.
							if (bossEncounter) {
								int pick;
								do {
									pick = GameUtils.randomRange(1, enemyGroupTable[row].length - 1);
								} while (!hasSpecialEnemy(enemyGroupTable[row][pick]));
								EnemyUnit enemy = new EnemyUnit(enemyGroupTable[row][pick]);
								battleList.add(enemy);
								enemyCount--;
							}
							for (int i = 0; i < enemyCount; i++) {
								int pick;
								do {
									pick = GameUtils.randomRange(1, enemyGroupTable[row].length - 1);
								} while (hasSpecialEnemy(enemyGroupTable[row][pick]));
								EnemyUnit enemy = new EnemyUnit(enemyGroupTable[row][pick]);
								battleList.add(enemy);
							}
							// Boss排到最后, 再按阵型调整位置
							int last = battleList.getSize() - 1;
							int[][] formations = {new int[0], new int[0], {2}, {3, 0}};
							for (int i = 0; i < last; i++) {
								if (hasSpecialEnemy(((EnemyUnit) battleList.get(i)).unitId)) {
									battleList.swap(i, last);
									last--;
								}
							}
							for (int i = 0; i < formations[battleList.getSize() - 1].length; i++) {
								battleList.swap(last, formations[battleList.getSize() - 1][i]);
							}
						}
						enemyTable = null;
						fadeLevel = 59;
						break;
					case 60:
						pendingUnits = new ObjectList();
						// Hero 1008 is built fresh instead of being taken from pendingList. For the
						// other fixed ids, get(i) assumes each id is found exactly once and in
						// list order.
						if (pathX != null && pathX[0] == 1008) {
							Hero hero = new Hero(1008, 0, 0, 0);
							hero.loadLevel();
							hero.loadModel(3);
							pendingUnits.add(hero);
						} else if (pathX != null) {
							for (int i = 0; i < pathX.length; i++) {
								for (int j = 0; j < pendingList.getSize(); j++) {
									if (((Hero) pendingList.get(j)).instanceId == pathX[i]) {
										pendingUnits.add((Hero) pendingList.get(j));
										((Hero) pendingUnits.get(i)).loadModel(3);
									}
								}
							}
						} else {
							rebuildActiveParty();
							pendingUnits = activeParty;
							for (int i = 0; i < pendingUnits.getSize(); i++) {
								((Hero) pendingUnits.get(i)).loadModel(3);
							}
						}
						// With three heroes the first moves to the middle slot, so [A, B, C]
						// becomes [B, A, C].
						if (pendingUnits.getSize() == 3) {
							Hero hero = (Hero) pendingUnits.get(0);
							pendingUnits.removeAt(0);
							pendingUnits.insert(1, hero);
						}
						fadeLevel = 79;
						break;
					case 80:
						battleBackground = loadMapImage();
						textPanelBottom = new TextLayout(font.getHeight(), 0);
						fadeLevel = 99;
						break;
					case 100:
						fadeLevel = 0;
						renderer.needsRedraw = fastAnimation;
						renderer.load(battleBackground, pendingUnits, battleList);
						battleList = null;
						pendingUnits = null;
						System.gc();
						gameState = 11;
						keyInput.reset();
						// Screens 0 and 1 use battle track 0. Screens 2 to 4 use track 1, and
						// screen 4 also marks a boss battle.
						switch (nextScreen) {
						case 0:
							playMusic(MusicList.battleTracks[0]);
							break;
						case 1:
							playMusic(MusicList.battleTracks[0]);
							break;
						case 2:
							playMusic(MusicList.battleTracks[1]);
							break;
						case 3:
							playMusic(MusicList.battleTracks[1]);
							break;
						case 4:
							playMusic(MusicList.battleTracks[1]);
							talkScreen.interactable = true;
							break;
						default:
							break;
						}
						saveRequested = false;
						updateMusic();
						break;
					default:
						break;
					}
					fadeLevel++;
					break;

				// 战斗结束后的分步恢复
				case 14:
					drawTitle();
					switch (fadeLevel) {
					case 1:
						saveRequested = true;
						updateMusic();
						textPanelBottom = null;
						fadeLevel = 24;
						break;
					case 25: {
						enemyDescs = null;
						battleBackground = null;
						Sprite.clearCache();
						fadeLevel = 49;
						ObjectList messages = new ObjectList();
						for (int i = 0; i < equippedItems.getSize(); i++) {
							if (((BattleUnit) equippedItems.get(i)).actionState == 2) {
								messages.add(new StringBuffer().append(((BattleUnit) equippedItems.get(i)).getName())
										.append("\u4e2d\u6bd2\u4e86\uff01").toString());
							}
							// Only on even turns does a rank 30 hero who can level up open effect
							// 6. The countdown of -1 makes the map open the panel on its first
							// check.
							if (((Hero) equippedItems.get(i)).rank == 30 && ((Hero) equippedItems.get(i)).canLevelUp()
									&& !isChargeValid(6) && itemCount % 2 == 0) {
								chargeIndex = 6;
								confirmRows = -1;
								exitRequested = true;
								showing = true;
							}
						}
						// itemCount advances once per battle, which sets the parity that gates
						// effect 6.
						itemCount++;
						if (messages.getSize() > 0) {
							renderer.cursorImage = GameUtils.loadImage("/ui_num.png");
							damageShown = true;
							pointerY = 3;
							typeFlag = true;
							talkScreen.openTextBox(messages, 10, 0);
						}
						if (!renderer.needsRedraw) {
							addPoints(-1, renderer.actionPoints);
						}
						break;
					}
					case 50:
						if (findMapLevel() == 2) {
							fastMode = true;
						} else {
							fastMode = false;
						}
						gameMap.load(GameCore.mapPath);
						arrowAnimation = new AnimationPlayer(new Sprite("/UI/arrow.j10"));
						buttonSheet = GameUtils.loadImage("/UI/shadow_map.png");
						backgroundImage = GameUtils.loadImage("/UI/ui_2.png");
						mapImage = GameUtils.loadImage("/UI/s_menu.png");
						fadeLevel = 74;
						break;
					case 75:
						gameMap.objects = new ObjectList();
						for (int i = 0; i < entries.getSize(); i++) {
							// Type ids 1001 to 1999 are heroes. Everything else is added back as a
							// map object.
							if (((BattleUnit) entries.get(i)).unitId >= 1001 && ((BattleUnit) entries.get(i)).unitId <= 1999) {
								((Hero) entries.get(i)).loadModel(2);
								gameMap.addObject((Hero) entries.get(i));
								if (((Hero) entries.get(i)).instanceId == player.instanceId) {
									scrolling = true;
								}
								((Hero) entries.get(i)).onDamaged(((Hero) entries.get(i)).spriteId);
								((Hero) entries.get(i)).animation.start(((Hero) entries.get(i)).moveRange, 0,
										((Hero) entries.get(i)).animation.getPlayMode());
							} else {
								((Monster) entries.get(i)).reloadSprite();
								gameMap.addObject((Monster) entries.get(i));
								if (((Monster) entries.get(i)).animation != null) {
									((Monster) entries.get(i)).onDamaged(((Monster) entries.get(i)).spriteId);
									((Monster) entries.get(i)).animation
											.start(((Monster) entries.get(i)).moveRange, 0, ((Monster) entries.get(i)).animation.getPlayMode());
								}
							}
						}
						// The player is added even if not listed in entries. The flag is cleared
						// for the next restore.
						if (!scrolling) {
							player.loadModel(2);
							gameMap.addObject(player);
						}
						scrolling = false;
						for (int i = 0; i < elementList.getSize(); i++) {
							((Monster) elementList.get(i)).reloadSprite();
							gameMap.addObject((Monster) elementList.get(i));
						}
						fadeLevel = 99;
						break;
					case 100:
						// showStatus decides whether the game returns to the map in state 10 or to
						// state 32.
						if (showStatus) {
							gameState = 10;
						} else {
							setState(32);
						}
						scriptEngine.step();
						scriptEngine.step();
						scriptEngine.step();
						fadeLevel = 0;
						startTransition(0, 0, 1, false);
						nextScreen = 1;
						saveRequested = false;
						playMusic(dialogLabel);
						updateMusic();
						break;
					default:
						break;
					}
					fadeLevel++;
					break;

				case 15:
					drawSlide();
					break;

				case 16:
					if (!busy && !canLoad) {
						if (showing) {
							updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
							break;
						}
						switch (scrollX) {
						case 0:
							scrollX++;
							break;
						case 1:
							if (!showing) {
								drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
								drawPauseMenu((240 - panelWidth) / 2 + cellRects[0][colWidth],
										(320 - panelHeight) / 2 + cellRects[0][colHeight],
										panelWidth - cellRects[0][colWidth] * 2, panelHeight - cellRects[0][colHeight] * 2);
							}
							break;
						case 2:
							scrollX = 0;
							titleImage = null;
							inLevel = true;
							gameState = 10;
							if (nextScreen == 6) {
								inLevel = false;
							}
							break;
						default:
							break;
						}
						break;
					}
					if (update()) {
						busy = false;
						canLoad = false;
					}
					break;

				// 升级菜单
				case 17: {
					if (dirty && changed) {
						gameMap.draw(GameCore.screenGraphics);
						dirty = false;
					}
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawPanel(panelX, panelY, panelWidth, panelHeight);
					int innerWidth = panelWidth - 20;
					// The inner area loses 10 px of padding on each side and the tab icon height
					// plus 3.
					int innerHeight = panelHeight - 20 - cellRects[accessorySlotIndex][colHeight] - 3;
					int upgradeScroll = this.listOffset;
					drawPanel(panelX + 10, panelY + 10, innerWidth, innerHeight, viewY + upgradeScroll);
					drawSlotFrame(0, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2,
							panelY - 17, true);
					break;
				}

				case 18: {
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawPanel(panelX, panelY, panelWidth, panelHeight);
					drawFacePanel(panelX + 10, panelY + 10, panelWidth - 20,
							panelHeight - 20 - cellRects[accessorySlotIndex][colHeight] - 3, menuState);
					drawSlotFrame(1, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2,
							panelY - 17, true);
					break;
				}

				// 道具面板
				case 19: {
					if (dirty && changed) {
						gameMap.draw(GameCore.screenGraphics);
						dirty = false;
					}
					if (showing) {
						updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
						break;
					}
					int selectedOption = this.itemsPerPage;
					ObjectList cachedItems = this.visibleItems;
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawPanel(panelX, panelY, panelWidth, panelHeight);
					drawItemPanel(panelX + 10, panelY + 10, panelWidth - 20,
							panelHeight - 20 - cellRects[accessorySlotIndex][colHeight] - 10, selectedOption, cachedItems);
					drawSlotFrame(2, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2,
							panelY - 17, true);
					break;
				}

				case 20:
					drawPartyPanel();
					break;

				case 23:
					drawMusicSettings();
					break;

				// 游戏主画面
				case 32:
					drawGame();
					break;

				// 切换地图的分步加载
				case 33:
					drawTitle();
					switch (fadeLevel) {
					case 1:
						// A silent transition keeps the current music playing.
						if (!menuOpen) {
							saveRequested = true;
							updateMusic();
						}
						fadeLevel = 18;
						break;
					case 20:
						Sprite.clearCache();
						entries = new ObjectList();
						talkScreen.entities = entries;
						if (pendingList != null) {
							// On a map change, pooled heroes are detached with id -1 and reset to
							// position 0, 0.
							for (int i = 0; i < pendingList.getSize(); i++) {
								((BattleUnit) pendingList.get(i)).instanceId = -1;
								((BattleUnit) pendingList.get(i)).screenX = 0;
								((BattleUnit) pendingList.get(i)).screenY = 0;
							}
						}
						elementList = new ObjectList();
						fadeLevel = 38;
						break;
					case 40:
						fadeLevel = 58;
						break;
					case 60:
						System.gc();
						fadeLevel = 78;
						break;
					case 80:
						if (findMapLevel() == 2) {
							fastMode = true;
						} else {
							fastMode = false;
						}
						// 加载脚本
						scriptEngine.loadScript(currentMapPath);
						fadeLevel = 98;
						break;
					case 100:
						fadeLevel = 0;
						startTransition(0, 0, 1, false);
						nextScreen = 1;
						gameState = 10;
						// 天气效果
						switch (findMapLevel()) {
						case 0:
							gameMap.stopFlash();
							GameMap.stopSnow();
							gameMap.stopClouds();
							break;
						case 1:
							GameMap.startSnow(50);
							gameMap.stopFlash();
							gameMap.stopClouds();
							break;
						case 2:
							gameMap.startClouds(10, true, 5, 5);
							GameMap.stopSnow();
							gameMap.stopFlash();
							break;
						case 3:
							gameMap.startFlash(2);
							GameMap.stopSnow();
							gameMap.stopClouds();
							break;
						default:
							break;
						}
						scriptEngine.step();
						scriptEngine.step();
						scriptEngine.step();
						if (!menuOpen) {
							saveRequested = false;
							updateMusic();
						}
						break;
					default:
						break;
					}
					fadeLevel++;
					break;

				case 34:
					updateLoading();
					break;

				// 音乐询问界面
				case 35:
					drawMusicPrompt();
					break;

				case 36:
					drawIntro();
					break;

				case 200:
					drawDownloadScreen();
					break;

				default:
					break;
				}

				// The script is advanced once per frame only while a scene runs unpaused with no
				// panel open.
				if (scriptEngine != null && inLevel && !screenLocked && !showing) {
					scriptEngine.step();
				}

				if (chargeOpen) {
					GameCore.screenGraphics.setClip(0, 0, 240, 320);
					GameCore.screenGraphics.setColor(16711680);
					GameCore.screenGraphics.drawString("S", 220, 20, 20);
				}

				// 按键响应
				switch (gameState) {
				case 10:
					handleInput();
					break;
				case 15:
					handleMenuSelect();
					break;
				case 16:
					handlePauseMenu();
					break;
				case 17:
					handleEquipInput();
					break;
				case 18:
					handleSkillInput();
					break;
				case 19:
					handleItemInput();
					break;
				case 20:
					handleMenuInput2();
					break;
				default:
					break;
				}

				// A pending clear drops every held key, so the next frame sees no new presses. The
				// request is cleared every frame either way.
				if (chargeCount != 0) {
					counterC = 0;
				}
				chargeCount = 0;
				GameCore.screenGraphics = null;
				paused = false;
			}
		}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final void layoutText(int[] width) {
		drawLabel(firstDialogPath, textBox, width[0],
				panelWidth - cellRects[rowB][colWidth] * 3,
				(panelHeight - cellRects[accessorySlotIndex][colHeight] - 2 - 6) / 2
						- cellRects[rowB][colHeight] * 2);
		textBox.setColorEnabled(false);
		char[] chars = textBox.getText();
		headerText = new String[3];
		headerText[0] = "";
		int y = 0;

		// Break the text into lines that fit the panel width
		for (int x = 0; x < chars.length; x++) {
			headerText[y] += chars[x];
			// Each character costs its glyph width plus 3 pixels, and each gap between characters
			// adds 3 more. Five characters thus add 27 pixels. The character that crosses the
			// limit stays on the current line.
			if (font.stringWidth(headerText[y])
					+ headerText[y].length() * 3
					+ (headerText[y].length() - 1) * 3 > panelWidth
							- cellRects[rowB][colWidth] * 3 - 10) {
				headerText[++y] = "";
			}
		}

		textPanelTop = new TextLayout(font.getHeight(), 0);
		textPanelBottom = new TextLayout(font.getHeight(), 0);
		drawLabel(firstDialogPath, textPanelTop, width[1],
				panelWidth - cellRects[rowB][colWidth] * 3,
				(panelHeight - cellRects[accessorySlotIndex][colHeight] - 2 - 6) / 4);
		textPanelTop.setColorEnabled(false);
		drawLabel(firstDialogPath, textPanelBottom, width[2],
				panelWidth - cellRects[rowB][colWidth] * 3,
				(panelHeight - cellRects[accessorySlotIndex][colHeight] - 2 - 6) / 4);
		textPanelBottom.setColorEnabled(false);
	}

	public final int findEntryIndex(int value) {
		for (int i = 0; i < entries.getSize(); i++) {
			if (((BattleUnit) entries.get(i)).instanceId == value) {
				return i;
			}
		}

		// -1 means no entry has that instanceId.
		return -1;
	}

	public final void addHeroSkill(int heroId, int skillId, int limit) {
		// Heroes present in entries take precedence; otherwise the stored hero list is used.
		int temp1 = indexOfItem(entries, heroId);
		if (temp1 < 0) {
			int temp2 = indexOfItem(pendingList, heroId);
			((Hero) pendingList.get(temp2)).addSkill(skillId, limit, 0);
		} else {
			((Hero) entries.get(temp1)).addSkill(skillId, limit, 0);
		}
	}

	public final void drawPanel(int x, int y, int width, int height) {
		drawInsetBox(x, y, width, height, new int[] { 16157468 });
		drawCorners(x, y, width, height);
	}

	/**
	 * Returns false while the window is still being stepped. Returns true when no window is open,
	 * when it closes at step 3, or when the state became 2.
	 */
	public final boolean updatePayWindow(int available, int firstId, int topY, int scrollOffset, int totalRows) {
		boolean n = true;
		if (showing) {
			if (tabCount == 2) {
				if (keyInput.isPressed(131328)) {
					// Scrolling happens only when the text has more rows than fit. Moving down
					// past the last page wraps to the top.
					if (chargeTimer < chargeResult) {
						chargeStep++;
						if (chargeStep + chargeTimer > chargeResult) {
							chargeStep = 0;
						}
					}
				} else if (keyInput.isPressed(16388)) {
					if (chargeTimer < chargeResult) {
						chargeStep--;
						if (chargeStep < 0) {
							// Moving up from the top wraps to the last full page.
							chargeStep = chargeResult - chargeTimer;
						}
					}
				} else if ((counterB & 131072) != 0) {
					if (isChargeValid(chargeIndex) || filterEnabled) {
						chargeStep = 0;
						tabCount = 3;
						filterEnabled = false;
					} else {
						chargeStep = 0;
						if (consumeCharge(totalRows)) {
							// The byte at (totalRows << 2) + 3 is checked after consumeCharge; for
							// totalRows 10 that is saveBuffer[43]. At zero or below, the per-case
							// rewards run and message 9 is shown with filterEnabled set, so the next
							// press only closes the window.
							if (saveBuffer[(totalRows << 2) + 3] <= 0) {
								switch (totalRows) {
								case 0:
									renderer.finished = true;
									addPoints(-1, 1500);
									break;
								case 4:
									addPoints(-1, 5000);
									break;
								case 10:
									decrementCharge(5);
									decrementCharge(8);
									decrementCharge(7);
									decrementCharge(6);
									GameConfig.menuLabels[0] = "\u589e\u503c\u5957\u9910";
									break;
								case 11:
									addPoints(-1, 10000);
									decrementCharge(2);
									decrementCharge(3);
									decrementCharge(1);
									GameConfig.menuLabels[0] = "\u8bfb\u53d6\u8fdb\u5ea6";
									break;
								default:
									break;
								}

								textBox.loadWithArg("/script/word.att", 9, Integer.toString(totalRows));
								filterEnabled = true;
							} else {
								if (totalRows == 10) {
									textBox.loadWithArg("/script/word.att", 3, "104");
								} else if (totalRows == 11) {
									textBox.loadWithArg("/script/word.att", 3, "105");
								}

								filterEnabled = false;
							}
						} else {
							textBox.load("/script/word.att", 10);
							filterEnabled = false;
						}

						textBox.wrapText(font, 1, this.panelWidth - (this.cellRects[0][colWidth] << 1)
								- (tabGap << 1) - 20, 1000);
					}

					setState2(3);
				} else if ((counterB & 262144) != 0) {
					if (filterEnabled) {
						chargeStep = 0;
						tabCount = 3;
						filterEnabled = false;
						if (chargeIndex == 4) {
						}
					} else {
						tabCount = 3;
						filterEnabled = false;
						if (totalRows != 8 && totalRows != 9) {
							if (totalRows == 10 && confirmOpen) {
								this.gameState = 2;
								inLevel = false;
								this.initMenu();
							}
						} else {
							this.gameState = 2;
							inLevel = false;
							this.initMenu();
						}

						setState2(3);
					}
				}
			}
			keyInput.reset();
			// The cancel branch may have moved to state 2 through initMenu. The step machine is
			// then skipped and the method returns true.
			if (gameState != 2) {
				// Step 0 loads and wraps the text, step 1 waits one call, step 2 draws and reads
				// keys, step 3 closes.
				switch (tabCount) {
				case 0:
					textBox.setColorEnabled(false);
					textBox.loadWithArg("/script/word.att", 8, Integer.toString(totalRows));
					textBox.wrapText(font, 1, panelWidth - (cellRects[0][colWidth] << 1)
							- (tabGap << 1) - 20, 1000);
					chargeStep = 0;
					// Each row takes the font height plus 3 pixels; an 8 pixel font gives 11 pixel
					// rows.
					chargeTimer = (panelHeight - (cellRects[0][colHeight] << 1)
							- cellRects[accessorySlotIndex][colHeight] - 5)
							/ (font.getHeight() + 3);
					chargeResult = textBox.getLineCount();
					screenLocked = true;
					tabCount++;
					break;
				case 1:
					tabCount++;
					break;
				case 2:
					drawPanel(available, firstId, topY, scrollOffset);
					drawFramedRect(
							cellRects[0][colWidth] + available,
							cellRects[0][colHeight] + firstId,
							topY - cellRects[0][colWidth] * 2,
							scrollOffset - (cellRects[0][colHeight] << 1)
									- buttonRects[boxRow][colHeight] - confirmOptions,
							16762219);
					drawWidgetScrolled(textBox, chargeStep,
							cellRects[0][colWidth] + available + tabGap,
							cellRects[0][colHeight] + firstId + confirmOptions,
							panelWidth - (cellRects[0][colWidth] << 1) - 20,
							panelHeight - (cellRects[0][colHeight] << 1)
									- cellRects[accessorySlotIndex][colHeight] - 10,
							9597530);
					drawBar(chargeStep, chargeTimer, chargeResult,
							available + topY - cellRects[0][colWidth] - 15,
							cellRects[0][colHeight] + firstId + confirmOptions, 8,
							scrollOffset - (cellRects[0][colHeight] << 1)
									- cellRects[accessorySlotIndex][colHeight] - 20,
							11224357, 16774566);
					drawMenuItem(screenGraphics,
							cellRects[0][colWidth] + available,
							firstId + scrollOffset - cellRects[0][colHeight]
									- cellRects[accessorySlotIndex][colHeight],
							GameConfig.okButton, slotFlagsB[dialogState]);
					drawMenuItem(screenGraphics,
							available + topY - cellRects[0][colWidth]
									- cellRects[accessorySlotIndex][colWidth],
							firstId + scrollOffset - cellRects[0][colHeight]
									- cellRects[accessorySlotIndex][colHeight],
							GameConfig.bgColorB, slotFlagsA[dialogState]);
					break;
				case 3:
					tabCount = 0;
					System.out.println("MainCanvas::isPayWindowEnd\u8c03\u7528backGS()");
					restoreState();
					showing = false;
					// An effect-0 window that closes before the battle finished sends the battle
					// back to phase 4 with an empty menu.
					if (chargeIndex == 0 && !renderer.finished) {
						renderer.phase2 = 4;
						BattleScene.animTick = 0L;
						BattleScene.menuList.clear();
					}
					screenLocked = false;
					if (gameState == 16) {
						screenLocked = true;
					}
					// Effect 6 is consumed here, and an exit requested meanwhile is turned back
					// into inLevel.
					if (chargeIndex == 6) {
						chargeIndex = -1;
						if (exitRequested) {
							inLevel = true;
							exitRequested = false;
						}
					}
					confirmOpen = false;
					return n;
				default:
					break;
				}
				n = false;
			}
		}

		return n;
	}

	public final boolean updateChoiceDialog(int x, int y, int width, int height) {
		// The text area is two spacings tall and each option row is one, after the slot height and
		// 8 pixels of margin are taken off.
		int itemSpacing = (height - this.cellRects[accessorySlotIndex][colHeight] - 2 - 6) / 4;
		this.drawFramedRect(x + 2, y + 2, width - 4, itemSpacing * 2 - 1, 13801315);
		this.drawFramedRect(x + 2 + 1, y + 2 + 1, width - 4, itemSpacing * 2 - 1, 15581324);
		this.drawFramedRect(x + 2 + 2, y + 2 + 2, width - 4 - 2,
				itemSpacing * 2 - 1 - 2, 16773558);
		this.drawWidget(textBox, 1, x + 2 + this.cellRects[rowB][colWidth],
				y + 2 + this.cellRects[rowB][colHeight], 1, 10052423);
		if (this.viewX == 0) {
			this.drawFramedRect(x + 2 + 2, y + 2 + itemSpacing * 2 + 2 + 2, width - 4 - 4,
					itemSpacing - 4, 16774566);
			this.drawFramedRect(x + 2 + 2, y + 2 + itemSpacing * 3 + 4 + 2, width - 4 - 4,
					itemSpacing - 4, 16764270);
		} else {
			this.drawFramedRect(x + 2 + 2, y + 2 + itemSpacing * 2 + 2 + 2, width - 4 - 4,
					itemSpacing - 4, 16764270);
			this.drawFramedRect(x + 2 + 2, y + 2 + itemSpacing * 3 + 4 + 2, width - 4 - 4,
					itemSpacing - 4, 16774566);
		}

		this.drawWidget(textPanelTop, 1, x + 2 + 7, y + 2 + itemSpacing * 2 + 2
				+ (itemSpacing - textPanelTop.getWidth()) / 2, 4, 10052423);
		this.drawWidget(textPanelBottom, 1, x + 2 + 7, y + 2 + itemSpacing * 3 + 4
				+ (itemSpacing - textPanelBottom.getWidth()) / 2, 4, 10052423);
		// Frame around the selected option
		int boxX = x + 2 - 2 + 1;
		// The cursor moves the frame down by one option row plus its 2 pixel gap.
		int boxY = y + 2 + itemSpacing * 2 + 2 - 2 + this.viewX * (itemSpacing + 2) + 1;
		int boxWidth = width - 4 + 4 - 2;
		int boxHeight = itemSpacing + 4 - 2;
		screenGraphics.setClip(boxX, boxY, boxWidth, boxHeight);
		screenGraphics.setColor(16776306);
		screenGraphics.fillRect(boxX + 1, boxY, boxWidth - 2, 2);
		screenGraphics.fillRect(boxX + 1, boxY + boxHeight - 2, boxWidth - 2, 2);
		screenGraphics.fillRect(boxX, boxY + 1, 2, boxHeight - 2);
		screenGraphics.fillRect(boxX + boxWidth - 2, boxY + 1, 2, boxHeight - 2);
		screenGraphics.fillRect(boxX + 1, boxY + 1, 2, 2);
		screenGraphics.fillRect(boxX + boxWidth - 1 - 2, boxY + boxHeight - 1 - 2, 2, 2);
		screenGraphics.fillRect(boxWidth + boxX - 1 - 2, boxY + 1, 2, 2);
		screenGraphics.fillRect(boxX + 1, boxY + boxHeight - 1 - 2, 2, 2);
		this.drawMenuItem(screenGraphics, x + 2, y + height - this.cellRects[accessorySlotIndex][colHeight],
				GameConfig.okButton, this.slotFlagsB[0]);
		// A press counts only once the dialog timer is past 3. viewMode becomes 1 or 2, and the
		// panels are dropped, so layoutText must run again before the next dialog. The press is
		// used up here, so the map does not read it again as a talk or menu key.
		if (keyInput.isPressed(266272) && scriptExecutor.timer > 3) {
			markFlagA(0);
			keyInput.reset();
			this.viewMode = this.viewX + 1;
			textPanelTop = null;
			textPanelBottom = null;
			return true;
		} else {
			if (keyInput.isPressed(16388)) {
				this.viewX = 0;
			} else if (keyInput.isPressed(131328)) {
				this.viewX = 1;
			}

			return false;
		}
	}

	public final void initTransition(int area, int extraWidth, int color, int height) {
		int value;
		// An area of 0 falls back to 32-pixel cells. With 32, mode 0 gives 10 columns, mode 1
		// gives 10 rows, and mode 2 gives a 10 by 10 grid.
		if (area == 0) {
			value = 32;
		} else {
			value = area;
		}

		chargeItem = 0;
		chargeType = value;
		chargeVisible = true;
		chargeX = color;
		chargeY = height;
		heroLevel = extraWidth - 1;
		// A mode argument of 0 or below picks one of the three modes at random.
		if (heroLevel < 0) {
			heroLevel = GameUtils.randomRange(0, 2);
		}

		switch (heroLevel) {
		case 0:
			this.headerHeight = 1;
			this.messageDelay = 320 / value;
			this.heroHealth = value;
			this.heroMana = 320;
			break;
		case 1:
			this.headerHeight = 320 / value;
			this.messageDelay = 1;
			this.heroHealth = 320;
			this.heroMana = value;
			break;
		case 2:
			this.headerHeight = 320 / value;
			this.messageDelay = 320 / value;
			this.heroHealth = value;
			this.heroMana = value;
			break;
		default:
			break;
		}
	}

	public final void playMusic(String musicFile) {
		try {
			// The previous player is closed before the new one is created. Both music names are
			// updated even when loading then fails.
			if (this.musicPlayer != null) {
				this.musicPlayer.close();
			}

			this.dialogLabel = this.scriptPath;
			this.scriptPath = musicFile;
			this.musicPlayer = Manager.createPlayer(MIDPHelper.b(getClass(),
					musicFile), "audio/midi");
			this.musicPlayer.realize();
			this.musicPlayer.prefetch();
			this.musicPlayer.setLoopCount(-1);
			this.introDone = true;
		} catch (Exception e) {
			this.introDone = false;
			this.musicPlayer = null;
		}
	}

	public final void runScript(String scene) {
		currentScript = scene;
		commandRunner.loadScript(scene);
		this.setState(32);
		if (player.spriteId == 17) {
			player.onDamaged(0);
			needsRepaint = false;
		}
	}

	public final void openPayWindow(int effectType) {
		showing = true;
		this.chargeIndex = effectType;
		this.setState(gameState);
		tabCount = 0;
		// Effects 8 and 9 with a charge already valid close the window straight away, so it is
		// never shown.
		if ((this.chargeIndex == 8 || this.chargeIndex == 9) && isChargeValid(this.chargeIndex)) {
			showing = false;
			restoreState();
			screenLocked = false;
			confirmOpen = false;
		}
	}

	public final void unequipItem(int heroId, int itemId) {
		int index = indexOfItem(entries, heroId);
		int kind;
		switch (attributeTable.getTargetKind(itemId)) {
		case 0:
			kind = -1;
			break;
		case 1:
			kind = -2;
			break;
		case 3:
			kind = -3;
			break;
		default:
			kind = -1;
			break;
		}
		// Target kinds 0, 1 and 3 map to slots 0, 1 and 2. The slot is cleared only when it holds
		// this exact item.
		if (((Hero) entries.get(index)).pendingIds[-kind - 1] == itemId) {
			attributeTable.applyTo(kind, (Hero) entries.get(index));
		}
	}

	public final void equipItem(int heroId, int itemId) {
		boolean itemFound = false;
		int index = indexOfItem(entries, heroId);
		if (index < 0) {
			index = indexOfItem(equippedItems, heroId);
		}
		int i = 0;

		do {
			if (((int[]) bagItems.get(i))[0] == itemId) {
				itemFound = true;
			}

			++i;
		} while (i < bagItems.getSize() && !itemFound);

		// The item is applied only if it is in the bag, suits the hero, and the hero's rank
		// reaches getSlot for it. One is then taken from the bag.
		if (itemFound && attributeTable.matchesTarget(itemId, (Hero) entries.get(index))
				&& ((Hero) entries.get(index)).rank >= attributeTable.getSlot(itemId)) {
			attributeTable.applyTo(itemId, (Hero) entries.get(index));
			reduceItemCount(itemId, 1);
		}
	}

	public final void reduceItemCount(int itemId, int amount) {
		int quantityToRemove;
		// Negative amounts and ids outside -1..200 are ignored. Ids 0..99 live in playerItems; -1
		// and 100..200 live in bagItems.
		if (amount >= 0 && itemId >= -1 && itemId <= 200) {
			if (itemId <= 99 && itemId >= 0) {
				for (int i1 = 0; i1 < playerItems.getSize(); ++i1) {
					if (((int[]) playerItems.get(i1))[0] == itemId) {
						((int[]) playerItems.get(i1))[1] -= amount;
						if (((int[]) playerItems.get(i1))[1] <= 0) {
							playerItems.removeAt(i1);
						}

						return;
					}
				}
			} else {
				quantityToRemove = amount;
				// Each matching bag stack lowers what is still owed by its own count. Emptied
				// stacks are removed, except for id -1.
				for (int i2 = 0; i2 < bagItems.getSize(); ++i2) {
					if (((int[]) bagItems.get(i2))[0] == itemId) {
						quantityToRemove -= ((int[]) bagItems.get(i2))[1];
						((int[]) bagItems.get(i2))[1] -= amount;
						if (((int[]) bagItems.get(i2))[1] <= 0 && itemId != -1) {
							bagItems.removeAt(i2);
						}
					}
				}

				// Take the rest off what the heroes carry
				if (quantityToRemove > 0) {
					int i2 = 0;

					int i4;
					while (i2 < equippedItems.getSize()) {
						for (i4 = 0; i4 < ((Hero) equippedItems.get(i2)).pendingIds.length; ++i4) {
							if (((Hero) equippedItems.get(i2)).getPendingId(i4) == itemId) {
								attributeTable.applyTo(-1 - i4, (Hero) equippedItems.get(i2));
								--quantityToRemove;
								if (quantityToRemove <= 0) {
									return;
								}
							}
						}

						++i2;
					}
				}
			}
		}
	}

	public final void addUnit(int unitId, int levelId) {
		// Level ids 0..999 make monsters, 1001..1999 make heroes, and anything else is ignored.
		if (levelId >= 0 && levelId <= 999) {
			for (int i = 0; i < this.entries.getSize(); ++i) {
				// An instanceId already present means the unit exists, so nothing is added.
				if (((BattleUnit) this.entries.get(i)).instanceId == unitId) {
					return;
				}

				// An entry of the same kind whose instanceId is still -1 is claimed instead of
				// creating a new one.
				if (((BattleUnit) this.entries.get(i)).unitId == levelId && ((BattleUnit) this.entries.get(i)).instanceId == -1) {
					((BattleUnit) this.entries.get(i)).instanceId = unitId;
					return;
				}
			}

			this.entries.add(new Monster(unitId, levelId));
			gameMap.addObject((Monster) this.entries.get(this.entries.getSize() - 1));
		} else if (levelId >= 1001 && levelId <= 1999) {
			int j = 0;
			for (int i = 0; i < this.pendingList.getSize(); ++i) {
				if (((Hero) this.pendingList.get(i)).instanceId == unitId) {
					if (this.player.unitId == levelId && this.player.instanceId == unitId) {
						return;
					}

					for (; j < this.entries.getSize(); ++j) {
						if (((BattleUnit) this.entries.get(j)).instanceId == unitId) {
							if (((Hero) this.pendingList.get(i)).animation == null) {
								((Hero) this.pendingList.get(i)).loadModel(2);
								this.entries.add((Hero) this.pendingList.get(i));
								gameMap.addObject((Hero) this.pendingList.get(i));
							}

							return;
						}
					}

					((Hero) this.pendingList.get(i)).loadModel(2);
					this.entries.add((Hero) this.pendingList.get(i));
					gameMap.addObject((Hero) this.pendingList.get(i));
					return;
				}

				// An unclaimed hero of this kind takes the instanceId and enters the scene.
				if (((Hero) this.pendingList.get(i)).unitId == levelId && ((Hero) this.pendingList.get(i)).instanceId == -1) {
					((Hero) this.pendingList.get(i)).instanceId = unitId;
					((Hero) this.pendingList.get(i)).loadModel(2);
					this.entries.add((Hero) this.pendingList.get(i));
					gameMap.addObject((Hero) this.pendingList.get(i));
					return;
				}
			}

			// With no stored hero to reuse, a new one is built, loaded and added to both entries
			// and the map.
			Hero temp = new Hero(levelId, 0, 0, 0);
			temp.loadLevel();
			temp.loadModel(2);
			temp.instanceId = unitId;
			this.entries.add(temp);
			gameMap.addObject(temp);
		}
	}

	public final boolean update()
	{
        
		// Case 0 falls into case 1, and case 1 falls into default, so input is handled on every
		// frame except teardown (faceFrame 2), which returns true.
		switch (faceFrame) 
		{
		case 0:
			if (!screenLocked && !hideCharacters) 
			{
				hideCharacters=true;
				screenLocked=true;
			}
			faceFrame++;
		
		case 1:
		{
			if (gameState != 2 && gameState != 1)
				drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
			// With the panel at 176x208 on a 240x320 area, its top-left is at (32, 56). The rows
			// sit inside it, indented by the margin entries.
			int left=(240 - panelWidth+cellRects[0][colWidth]*2)/2;
			int top=(320 - panelHeight+cellRects[0][colHeight]*2)/2;
			int innerWidth=panelWidth-cellRects[0][colWidth]*2+10;
			int innerHeight=panelHeight-cellRects[0][colHeight]*2;
			int rowHeight=(innerHeight-cellRects[accessorySlotIndex][colHeight]-1-(rowsPerPage-1 << 1))/3;
			int rowGap;
			if ((gameState==2||gameState==1) && bufferReady) {
				top-=10;
				rowGap=6;
			} else {
				rowGap=2;
			}
			int row;
			int slot;
			int timeX;
			for (row = 0; row < rowsPerPage; row++)
			{
				if (row == selectedItem) {
					if ((gameState==2||gameState==1) && bufferReady) {
						pageIndex = 16777215;
						priceOffset = 10658723;
						pageOffset = 11071991;
						pageSize = 11071991;
						columnCount = 3453643;
						columnWidth = 16777215;
					} else {
						pageIndex = 16774566;
						priceOffset=6890006;
						pageOffset = 16762219;
						pageSize = 16762219;
						columnCount = 15304266;
						columnWidth = 16777215;
					}
				}else{
					if ((gameState==2||gameState==1) && bufferReady) {
						pageIndex = 3453643;
						priceOffset= 10658723;
						pageOffset = 34462;
						pageSize = 34462;
						columnCount = 34462;
						columnWidth = 16777215;
					}else {
						pageIndex = 16764270;
						priceOffset = 6890006;
						pageOffset = 15304266;
						pageSize = 15304266;
						columnCount = 11355975;
						columnWidth = 15304266;
					}
				}
				if ((gameState==2||gameState==1) && row == selectedItem && bufferReady) {
					drawRoundedBox(left + 1-7, top + 1 + (rowHeight + rowGap) * row-2, innerWidth+2, rowHeight+4, 42683);
				} else {
					drawFramedRect(left + 1-4, top + 1 + (rowHeight + rowGap) * row+1, innerWidth-2, rowHeight, priceOffset);
				}
				drawFramedRect(left + 1-5, top + 1 + (rowHeight + rowGap) * row, innerWidth-2, rowHeight, pageIndex);
				drawNumber(row + 1, screenGraphics, left+5, top + 1 + (rowHeight + rowGap) * row+(rowHeight - cellRects[barSprite][colHeight]) / 2, 0, 4);
				screenGraphics.setColor(pageOffset);
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.drawLine(left + 1 + 14, top + 1 + (rowHeight + rowGap) * row + 1, left + 15, top + 1 + (rowHeight + rowGap) * row
						+ rowHeight - 2);
				// Item slots of the saved party
				for (slot = 0; slot < flagCount; slot++) {
					drawFramedRect(left + 1 + 2  + 20 + (slot) * 20 + 1, top + 1 + (rowHeight + rowGap) * row + rowGap + 2, 18, 18, pageSize);
					if(slot < saveStats[row].length){
						if(saveStats[row][slot]!=0)
							drawItemIcon(saveStats[row][slot], 2, left+1+2+20+slot*20, top + 1 + (rowHeight + rowGap) * row + rowGap, false);
					}
				}
				screenGraphics.setColor(16777215);
				drawOutlinedText(left+1+70-10, top + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() / 2 - 2, "总游戏时间", 1,
						columnCount, columnWidth);
				// Play time as hours:minutes
				timeX = drawNumberDigits((int)(saveTimes[row] / 1000L / 3600L), screenGraphics, left+1+48+font.stringWidth("总游戏时间:")-30,
						(top + 0) + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() - 1 + (font.getHeight() - cellRects[barSprite][colHeight]) / 2, 0, 4, 2);
				screenGraphics.setColor(16777215);
				drawOutlinedText(timeX + 4, top + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() / 2 - 2, ":", 1, columnCount, columnWidth);
				drawNumberDigits((int)((saveTimes[row] / 1000L % 3600L) / 60L), screenGraphics, timeX + 5+font.stringWidth(":"),
						(top + 0) + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() - 1 + (font.getHeight() - cellRects[barSprite][colHeight]) / 2, 0, 4, 2);
			}
			if ((gameState==2||gameState==1) && bufferReady) {
				drawTitleButton(screenGraphics, left + 1+5, top + innerHeight +5);
				drawTitleButton2(screenGraphics, left + innerWidth - 1 - 12-5, top + innerHeight +5);
			} else {
				drawMenuItem(screenGraphics, left + 1, (top + innerHeight) - buttonRects[arrowIconIndex][colHeight]+2, GameConfig.bgColorA, slotFlagsB[0]);
				drawMenuItem(screenGraphics, left + innerWidth - 1 - buttonRects[offsetX][colWidth]-4,(top + innerHeight) - buttonRects[offsetX][colHeight]+2, GameConfig.bgColorC, slotFlagsA[0]);
			}
			switch (dialogState)
			{
			// The dialog runs in steps. Step 0 grows it from a dialogSize square to promptWidth x
			// promptHeight, step 1 draws it, step 2 shrinks it back, and step 3 closes it.
			case 1:
				switch (scrollLimit)
				{
				case 0:
					if (stepTween(0, dialogPadding, (240 - dialogSize) / 2, (320 - dialogSize) / 2, dialogSize, dialogSize, (240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight))
						scrollLimit++;
					break;

				case 1:
					drawPanel((240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight);
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.setColor(16777215);
					screenGraphics.drawString(overwritePrompt, (240 - promptWidth) / 2
							+ (promptWidth - font.stringWidth(overwritePrompt)) / 2, (320 - promptHeight) / 2
							+ cellRects[0][colHeight], 20);
					drawMenuItem(screenGraphics, (240 - promptWidth) / 2
							+ cellRects[0][colWidth], (320 - promptHeight) / 2
							+ promptHeight - cellRects[0][colHeight]
							- cellRects[accessorySlotIndex][colHeight], GameConfig.bgColorD,
							slotFlagsB[1]);
					drawMenuItem(screenGraphics, (240 - promptWidth) / 2
							+ promptWidth - cellRects[0][colWidth]
							- cellRects[closeIconIndex2][colWidth],
							(320 - promptHeight) / 2 + promptHeight
									- cellRects[0][colHeight]
									- cellRects[closeIconIndex2][colHeight], GameConfig.bgColorB, slotFlagsA[1]);
					break;

				case 2:
					if (stepTween(0, dialogPadding, (240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight, (240 - dialogSize) / 2, (320 - dialogSize) / 2, dialogSize, dialogSize))
						scrollLimit++;
					break;

				case 3:
					// Closing puts dialogState back to 0 and resets the step, so the next dialog
					// starts from its opening tween.
					dialogState--;
					scrollLimit = 0;
					break;
				}
				break;
			}
		}
		
		default:
		{
			// Either bit moves the cursor up and the other pair moves it down. Both wrap around
			// the rowsPerPage rows, but only while no dialog is open.
			if ((counterB & 0x404) != 0)
			{
				if (dialogState == 0)
				{
					selectedItem--;
					if (selectedItem < 0)
						selectedItem = rowsPerPage - 1;
				}
				
				setState2(2);
			}
			else if ((counterB & 0x4100) != 0)
			{
				if (dialogState == 0)
				{
					selectedItem++;
					if (selectedItem >= rowsPerPage)
						selectedItem = 0;
				}
				setState2(2);
			}
			else if (keyInput.isPressed(266272))
			{
				markFlagA(dialogState);
				if (busy)
				{
					// An occupied slot asks for confirmation before being overwritten
					if (dialogState == 0 && loadedFlags[selectedItem])
					{
						// The first press on a used slot only opens the confirmation. A second
						// press while it is open reaches the write below.
						dialogState++;
					} else
					{
						try
						{
							int slotIndex = selectedItem;
							ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
							DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
							// The slot row is cleared first, so icons from an earlier save with
							// more party members do not linger.
							for (int index = 0; index < 5; index++)
								saveStats[slotIndex][index] = 0;

							// The field order here is the record layout. Whatever reads a slot
							// back must read the same fields in the same order and with the same
							// widths. Each name is written as a length byte followed by two bytes
							// per char.
							dataoutputstream.writeByte(slotIndex);
							dataoutputstream.writeByte(equippedItems.getSize());
							for (int index = 0; index < equippedItems.getSize(); index++) {
								dataoutputstream.writeInt(((Hero)equippedItems.get(index)).unitId);
								saveStats[slotIndex][index]=((Hero)equippedItems.get(index)).unitId;
							}
							// The stored value is the time elapsed since lastTickMillis. It is
							// also kept in saveTimes so the list can show it without reading
							// the record again.
							saveTimes[slotIndex] = System.currentTimeMillis() - lastTickMillis;
							dataoutputstream.writeLong(saveTimes[slotIndex]);
							dataoutputstream.writeByte(this.lastMapPath.length());
							dataoutputstream.writeChars(this.lastMapPath);
							dataoutputstream.writeByte(this.currentMapPath.length());
							dataoutputstream.writeChars(this.currentMapPath);
							for (int index = 0; index < pendingList.getSize(); index++)
								writeEntry((Hero)pendingList.get(index), dataoutputstream);

							writeList(dataoutputstream);
							writeInventory(dataoutputstream);
							saveEntries(dataoutputstream);
							dataoutputstream.writeChars(versionTag);
							dataoutputstream.writeBoolean(hintShown);
							for (int index = 0; index < heroUnlocked.length; index++)
								dataoutputstream.writeBoolean(heroUnlocked[index]);

							dataoutputstream.writeInt(player.screenX);
							dataoutputstream.writeInt(player.screenY);
							dataoutputstream.writeBoolean(needsRepaint);
							dataoutputstream.close();
							byte data[] = bytearrayoutputstream.toByteArray();
							try
							{
								// A new slot gets a new record, a used one is overwritten
								RecordStore storage = RecordStore.openRecordStore(storeName, true);
								// recordIds holds the record id from addRecord. A used slot is
								// then overwritten in place instead of gaining a second record.
								if (!loadedFlags[slotIndex])
								{
									storage.addRecord(data, 0, data.length);
									recordIds[slotIndex] = storage.getNextRecordID() - 1;
									loadedFlags[slotIndex] = true;
								} else
								{
									storage.setRecord(recordIds[slotIndex], data, 0, data.length);
								}
								storage.closeRecordStore();
							}
							catch (Exception exception1)
							{
								// A storage failure is only printed. saveStates and the dialog
								// reset below still run.
								exception1.printStackTrace();
							}
							// The slot number passed here counts from 1.
							scriptEngine.saveStates(selectedItem + 1);
							// After a confirmed overwrite, this closes the dialog that asked for
							// it.
							if (dialogState == 1)
								dialogState--;
						} catch (Exception exception)
						{
							exception.printStackTrace();
						}
					}
				} else if (canLoad && loadedFlags[selectedItem])
				{
					// Loading switches to state 1 and drops every menu image reference, so those
					// images can be collected.
					gameState = 1;
					menuBackground = null;
					cursorImage = null;
					shopItems = null;
					shopBackground = null;
					itemIconSheet = null;
					buttonPanel = null;
					listPanel = null;
					infoPanel = null;
					statPanel = null;
					bufferGraphics = null;
				}
			}
			else if (keyInput.isPressed(8192))
			{
				menuBackground = null;
				markFlagB(dialogState);
				selectedItem = 0;
				// In state 2, back clears canLoad and restarts from faceFrame 0. With a dialog
				// open, it jumps to the shrink step. Otherwise faceFrame 2 tears the menu down on
				// the next update.
				if (gameState == 2)
				{
					canLoad = false;
					faceFrame = 0;
				} else
				if (dialogState == 1)
				{
					scrollLimit = 2;
				} else
				{
					faceFrame = 2;
				}
			}
			keyInput.reset();
			return false;
		}
		case 2:
		{
			// Teardown releases the menu resources and ends the intro transition only if this menu
			// started it.
			iconSheet = null;
			selectedItem = 0;
			if (hideCharacters&&screenLocked)
			{
				screenLocked = false;
				hideCharacters = false;
			}
			busy = false;
			
			statPanel = null;
			bufferGraphics = null;
			
			return true;
		}
		}
	}

	public final void release()
	{
		// A pending listen() makes the next release show this screen once, before logic runs.
		if (pendingRedraw)
		{
			pendingRedraw = false;
			Display.getDisplay(MainMidlet.instance).setCurrent((Displayable) this);
		}
		tickLogic();
	}
	@Override
	public final void run() {
		while (firstFrame)
		{
			Thread.yield();
			if(shopItems!=null) System.out.println((new StringBuffer()).append("mainmenu_list.select==").append(shopItems.scratch3).toString());
			long startMillis = System.currentTimeMillis();
			// cooldown and frameStart count frames, not milliseconds, because each frame lowers them by
			// one.
			if (cooldown > 0)
			{
				cooldown--;
			}
			if (frameStart > 0L)
			{
				frameStart--;
			}
			keyInput.update();
			
			tickLogic();
			renderScene();
			System.currentTimeMillis();
			// Wait out the rest of an 80 ms frame
			for (; System.currentTimeMillis() - startMillis < (long)80L; Thread.yield());
			frameCounter++;
		}
		// The application quits only after firstFrame turns false and the loop ends.
		MainMidlet.instance.quit(true);
	}
	public final void listen()
	{
		pendingRedraw = true;
	}
	/** Sprite and TileMap image loading: palette remap, colour swap (enemy variants) and tint. */
	public static boolean usePalette;
	public static boolean useColorSwap;
	public static boolean useTint;
	/** When set, or when nextStage is 39, key '5' reads as 262144 instead of FIRE. */
	public static boolean centerKeyEnabled;
	public static int nextStage;
	/** The map hero is drawn 5 pixels higher while set. */
	public static boolean inBattle;
	/** The unit id given to the animated units of a map's layer 4. */
	public static int selectedIndex;
	/** While set, GameMap covers the map with tintColor above layer 3 and skips layer 5. */
	public static boolean screenTinted;
	public static int tintColor;
	/** Set by ScriptExecutor.loadScene only for the move from /spa/0701.spa to /spa/1003.spa. */
	public static boolean specialTransition;
	/** Script flag set by ScriptExecutor.setBooleanFlag; only the text "true" sets it. */
	public static boolean scriptFlag;
	/** Text given by the script command ScriptExecutor.setDialogText. */
	public static String dialogText;
	/** ScriptExecutor.readText clears the TextLayout caches this many extra times. */
	public int layerCount;
}
