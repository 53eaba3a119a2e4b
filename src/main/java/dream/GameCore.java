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
   public static int[] swapColorsFrom;
   public static int[] swapColorsTo;
   public static Graphics screenGraphics;
   public static Image cellRectsImage;
   public static AnimationPlayer arrowAnimation;
   public static Image shadowImage;
   private static PngImage imageLoader;
   private static Image largeFaces;
   public static Image smallFaces;
   private static int menuAnimStep;
   public static boolean screenLocked;
   public static boolean freeMove;
   public static Image buttonRectsImage;
   public static Image shopNameImage;
   public static int leadHeroRank;
   public static SkillTable medicineTable;
   public static AttributeTable attributeTable;
   public static ActionTable actionTable;
   public static ObjectList playerItems;
   public static ObjectList ownedEquipment;
   private static boolean scanningSaves;
   private static long playStartMillis;
   public static short[][] heroData;
   public static short[][] enemyTable;
   private static short[][] enemyGroupTable;
   public static int[][][] colorTable;
   public static String[][] mapDescs;
   public static String[][] heroDescs;
   public static String[][] enemyDescs;
   private static String[][] faceNames;
   private static boolean specialEncounter;
   public static GameMap gameMap;
   public static String mapPath;
   public static KeyInput keyInput;
   public static TextLayout textBox;
   private static TextLayout textPanelTop;
   public static TextLayout textPanelBottom;
   private static boolean scriptRunning;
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
   public static boolean fxEnabled;
   public static int fxOverlayId;
   public static boolean suspended;
   public static String currentScript;
   private static int saveListStep;
   private static int previousKeyBits;
   private static int newKeyBits;
   private static int heldKeyBits;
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
   public static int cancelButtonRow = 14;
   public static int confirmButtonRow = 16;
   public static int boxRow = 18;
   public static int bottomMargin = 20;
   public static int closeIconIndex = 22;
   // Rows of buttonRects, drawn from buttonRectsImage (/UI/ui_1.png).
   private static int speedIcon = 25;
   private static int defenseIcon = 24;
   private static int partyMarkIcon = 26;
   private static int magicIcon = 27;
   private static int goldIcon = 28;
   private static int prevArrow = 29;
   private static int nextArrow = 30;
   private static int expIcon = 31;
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
   public static int panelCornerRow = 0;
   public static int frameCornerRow = 4;
   // Rows of cellRects, drawn from cellRectsImage (/UI/ui_2.png); the headerRow height also sets
   // the spacing of the stat lines.
   public static int rowBase = 8;
   public static int hpIconRow = 13;
   public static int mpIconRow = 14;
   public static int cellOkRow = 15;
   public static int cellCancelRow = 17;
   public static int smallDigitRow = 19;
   private static int bigDigitRow = 30;
   public static int headerRow = 41;
   public static int tierBadgeRow = 43;
   // largest panel width
   public static int panelWidth = 176;
   // largest panel height
   public static int panelHeight = 208;
   private static int[] slideLanes = new int[]{0, 1, 2, 3};
   private static int pressSlots = 3;
   // Sized with a literal 3, which must stay equal to pressSlots.
   private static boolean[] cancelPressed = new boolean[3];
   /**
    * pressSlots is declared earlier, so this array gets length 3.
    */
   private static boolean[] confirmPressed = new boolean[GameCore.pressSlots];
   private static int pressFrames = 2;
   private static int[] pressTimers = new int[GameCore.pressSlots];
   public static String versionTag = "6";
   public static boolean freeMoveEnabled = true;
   private static int saveSlots = 3;
   private static long[] playTimes = new long[3];
   private static int[][] savedPartyIds;
   private static boolean[] slotUsed;
   private static int[] recordIds;
   public static String dialogTextPath;
   private static String firstMapPath;
   public static int gameState;
   public static int menuRows;
   private static int colorTeal;
   private static int colorDarkRed;
   private static int colorOrange;
   private static int colorYellow;
   public static int textAreaWidth;
   public static boolean skipMode;
   private static byte[][] chargeTable;
   private static String[] chargeLetters;
   private static String[] twoDigitNumbers;
   private static String[][] smsCommands;
   public static int chargeIndex;
   private static String jarSize;
   private static String appName;
   private static String gameCode;
   private boolean redisplayPending;
   private long frameStart;
   private boolean slideOpening;
   private int slideY;
   private int selectedItem;
   private int listCursor;
   private int itemCursor;
   private int dialogState;
   private Image[] logoImages;
   private Image loadingFill;
   private Image loadingOutline;
   // bag grid image
   public Image slotSheet;
   private Image signedDigitsImage;
   private Image softKeyImage;
   public ObjectList visibleItems;
   private ObjectList candidates;
   public Hero player;
   public BattleUnit cameraTarget;
   public boolean dirty;
   public boolean changed;
   private ObjectList heroRoster;
   private ObjectList battleEnemies;
   public ObjectList sceneActors;
   public ObjectList mapMonsters;
   private AnimationPlayer heroAnim;
   public ObjectList partyHeroes;
   private ObjectList activeParty;
   /**
    * Party screens show three heroes at a time. listOffset is the first one shown, activeTab is the
    * position 0..2, and listOffset + activeTab is the selected hero.
    */
   private int listOffset;
   private boolean musicLoaded;
   String musicPath;
   private String previousMusicPath;
   Player musicPlayer;
   private int frameCounter;
   private long startTime;
   private int cardStep;
   private int cardHeight;
   private byte animTick;
   public byte loadProgress;
   private boolean saveListOpen;
   private boolean loadListOpen;
   public boolean shopOpen;
   public int nextScreen;
   private Image battleBackground;
   private boolean bossBattle;
   private int[] presetHeroIds;
   private int[] presetEnemyIds;
   private boolean playerInEntries;
   private int pauseMenuStep;
   private int slideSpread;
   private boolean slideMoving;
   private boolean choiceConfirmed;
   private int cardTop;
   private int messageBoxHeight;
   public boolean loadingCaption;
   public int loadingCaptionId;
   private boolean loadingCaptionReady;
   private int loadingCaptionHeight;
   private Image titleBackground;
   private Image companyLogo;
   private Image titleLogo;
   private Image titleIcons;
   private Image titleArrow;
   private int titleFrame;
   private ObjectList titleOptions;
   private Image bakedTitle;
   private Graphics bakedTitleGraphics;
   private boolean titleMenuShown;
   private Image pageLogo;
   private String pageTitle;
   private Image titleButtonImage;
   public boolean returnToMap;
   public boolean entryAnimPlaying;
   private int overwriteStep;
   private int rowFillColor;
   private int rowLineColor;
   private int slotBoxColor;
   private int timeOutlineColor;
   private int timeTextColor;
   private int rowShadowColor;
   public boolean showing;
   private int itemCount;
   private int tabCount;
   private boolean filterEnabled;
   public boolean confirmOpen;
   private String[] headerText;
   private boolean saveListLocked;
   private boolean damageShown;
   private int poisonStepCountdown;
   private int battleMessageDelay;
   private boolean battleMessagesOpen;
   private int letterboxStep;
   private int letterboxPhase;
   private int[] itemStats;
   private int[] statDeltas;
   private int popupStep;
   private int targetStep;
   public boolean[] shopTabEnabled;
   private int quantityStep;
   // Quantity in the item/price dialogs; kept in 1..min(99, [1] of the selected entry).
   private int quantity;
   public int listScroll;
   private int pricedItemId;
   private boolean quantityMode;
   private boolean canAfford;
   private int rowBoxColor;
   private int transitionRows;
   private int transitionCols;
   private int transitionCellWidth;
   private int transitionCellHeight;
   private int transitionMode;
   private int skillScroll;
   private int lastShownSkill;
   public boolean transitionRunning;
   private int transitionColor;
   private int transitionDirection;
   private int releasedKeyBits;
   private int pageScroll;
   private int pageRows;
   private boolean chargeSent;
   private int pageLineCount;
   private int fadePhase; // fade phase, 0..2
   private int fadeAlphaStep;
   private int fadeHoldFrames;
   private byte[][] recordData;
   private String chargeText;
   private String[][] chargeLabels;
   public int transitionFill;
   public int transitionCellSize;
   public int menuCursor;
   public int activeTab;
   public int choiceResult;
   private boolean running = true;
   private boolean painting = false;
   private int slideSpreadSteps = 3;
   /**
    * Instance initializers run in declaration order, so laneHeight (buttonRects[8] height, 34)
    * must come before the fields that use it.
    */
   private int laneHeight = GameCore.buttonRects[GameCore.borderBaseIndex][GameCore.colHeight];
   /**
    * 48 + 39 * 2 = 126.
    */
   private int laneWidth = GameCore.buttonRects[0][GameCore.colWidth] + GameCore.buttonRects[GameCore.borderBaseIndex][GameCore.colWidth] * 2;
   private int laneGap = 1;
   /**
    * (320 - 34) / 2 = 143.
    */
   private int slideStartY = (320 - laneHeight) / 2;
   /**
    * Centers slideLanes.length (4) buttons with 1-pixel gaps: (320 - 136 - 3) / 2 = 90.
    */
   private int slideEndY = (320 - GameCore.slideLanes.length * laneHeight - (GameCore.slideLanes.length - 1) * laneGap) / 2;
   /**
    * (240 - 126) / 2 = 57.
    */
   private int laneX = (240 - laneWidth) / 2;
   private int skillHeroIndex = 0;
   private int visibleRows = 3;
   private int heroSlots = 5;
   /**
    * heroSlots is declared above, so it is already 5 here.
    */
   public boolean[] heroUnlocked = new boolean[heroSlots];
   /**
    * The static block has already set firstMapPath, so both paths start as the first map.
    */
   public String lastMapPath = GameCore.firstMapPath;
   public String currentMapPath = GameCore.firstMapPath;
   // chances for the number of enemies in an encounter
   private int soloOneEnemyChance;
   private int soloTwoEnemyChance;
   private int duoTwoEnemyChance;
   private int duoThreeEnemyChance;
   private int eventA;
   private int eventB;
   private int trioThreeEnemyChance;
   private int trioFourEnemyChance;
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
   private boolean musicHeldForLoad;
   private int[][] cardStatOffsets;
   int titlePhase;
   private int[][] titleIconRects;
   public int gameOverFrame;
   public BattleScene battleScene;
   private ObjectList battleHeroes;
   private int rowsPerPage;
   public int itemsPerPage;
   private int visibleSkillRows;
   private int maxValue;
   private int letterboxHeight;
   private int damageTextRise;
   private int lineCount;
   private int letterboxSteps;
   private int portraitSrcShift;
   private int tabGap;
   public int promptStartSize;
   private int promptTweenSteps;
   private String overwritePrompt;
   private int confirmOptions;
   private int confirmRows;
   private int confirmCols;
   private int savedMapX;
   private int savedMapY;
   private boolean savedFreeMove;
   public boolean chargeFinished;
   private boolean smallFaceShown;
   private SmsSender smsSender;
   public int fadeDuration; // fade duration
   private int fadeHoldLength; // length of fade phase 1 (fadePhase == 1)
   private int promptWidth;
   private int promptHeight;

   static {
      int[] dims = {saveSlots, 5};
      // Same result as new int[saveSlots][5]: one row of 5 ints per save slot.
      savedPartyIds = (int[][]) Array.newInstance(int.class, dims);
      slotUsed = new boolean[saveSlots];
      recordIds = new int[saveSlots];
      dialogTextPath = "/gut/01.dlg";
      firstMapPath = "/spa/0101.spa";
      gameState = 0;
      menuRows = 14;
      colorTeal = 32356;
      colorDarkRed = 10354438;
      colorOrange = 16731648;
      colorYellow = 16774656;
      // 240 - 14 * 2 - 20 = 192.
      textAreaWidth = 240 - cellRects[0][colHeight] * 2 - 20;
      skipMode = false;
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
      soloOneEnemyChance = 75;
      soloTwoEnemyChance = 25;
      duoTwoEnemyChance = 60;
      duoThreeEnemyChance = 40;
      eventA = 0;
      eventB = 0;
      trioThreeEnemyChance = 50;
      trioFourEnemyChance = 50;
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
      musicHeldForLoad = false;
      cardStatOffsets = new int[][]{{6, 42}, {28, 44}, {60, 42}, {81, 44}, {6, 55}, {28, 57}, {60, 55}, {81, 57}};
      titlePhase = 0;
      titleIconRects = new int[][]{{0, 0, 22, 77}, {22, 0, 22, 77}, {44, 0, 22, 92}, {66, 0, 22, 77}, {88, 0, 22, 77},
            {154, 0, 22, 85}, {110, 0, 22, 77}, {132, 0, 22, 77}};
      gameOverFrame = 0;
      battleScene = new BattleScene(this);
      battleHeroes = new ObjectList();
      rowsPerPage = 3;
      itemsPerPage = 6;
      visibleSkillRows = 5;
      maxValue = 100;
      letterboxHeight = 16;
      damageTextRise = 0;
      lineCount = 5;
      letterboxSteps = 3;
      // cellRects[8] width, 45.
      portraitSrcShift = cellRects[rowBase][colWidth];
      tabGap = 3;
      // 14 * 3 = 42.
      promptStartSize = cellRects[0][colHeight] * 3;
      promptTweenSteps = 3;
      overwritePrompt = "\u662f\u5426\u8986\u76d6\uff1f";
      confirmOptions = 2;
      confirmRows = 3;
      confirmCols = 3;
      savedMapX = -1;
      savedMapY = -1;
      savedFreeMove = false;
      chargeFinished = false;
      smallFaceShown = false;
      font.getHeight();
      smsSender = new SmsSender();
      fadeDuration = 100;
      fadeHoldLength = 10;
      setFullScreenMode(true);
      keyInput = new KeyInput(this);
      Display.getDisplay(MainMidlet.instance).setCurrent((Displayable) this);
      Font.getDefaultFont().getHeight();
      loadSaveFile("GTSCharge", chargeTable, smsCommands, 240, 320);
      // the prompt box is at least wide enough for two buttons
      promptWidth = cellRects[0][colWidth] * 2 + font.stringWidth(overwritePrompt);
      // If the prompt text is narrower than two cell OK buttons plus a 5-pixel gap (34 * 2 + 5 =
      // 73), the width is based on the cells instead: 28 + 73 = 101.
      if (font.stringWidth(overwritePrompt) < cellRects[cellOkRow][colWidth] * 2 + 5) {
         promptWidth = cellRects[0][colWidth] * 2 + cellRects[cellOkRow][colWidth] * 2 + 5;
      }
      // Two 14-pixel borders, one text line, and one 12-pixel button row.
      promptHeight = cellRects[0][colHeight] * 2 + font.getHeight() + cellRects[cellOkRow][colHeight];
      // The start scene is set and the game initialized before textBox exists and before the thread
      // starts.
      setStartScene(GameText.scriptPaths[0]);
      initGame();
      textBox = new TextLayout(font.getHeight(), 0);
      new Thread(this).start();
      // While this is true, readSaveRecord reads only slot headers.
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
    * Sets the flag in confirmPressed. Both flag arrays share pressTimers, so marking either restarts
    * the slot's timer at pressFrames (2). slot must be below pressSlots (3).
    */
   private static void pressConfirmButton(int slot) {
      confirmPressed[slot] = true;
      pressTimers[slot] = pressFrames;
   }

   /**
    * Sets the flag in cancelPressed and restarts the shared timer for the slot.
    */
   private static void pressCancelButton(int slot) {
      cancelPressed[slot] = true;
      pressTimers[slot] = pressFrames;
   }

   /**
    * Tries a 6-pixel step, then a 2-pixel step. If neither fits and an obstacle is
    * found, it tries to push that obstacle by 2. Otherwise the hero only turns. Directions: 0 is
    * +Y, 1 is -X, 2 is +X, 3 is -Y; other values move nothing.
    */
   private void stepHero(int direction) {
      // poisonStepCountdown drops on every call, even when the hero is blocked and only turns.
      poisonStepCountdown--;
      this.player.direction = direction;
      boolean canStep = false;
      // offset is used only when a step fits, and it is always overwritten with 6 or 2 first.
      int offset = 6;
      if (gameMap.canMove(this.player, 6, this.player.direction, 12, 5)) {
         canStep = true;
         offset = 6;
      } else if (gameMap.canMove(this.player, 2, this.player.direction, 12, 5)) {
         canStep = true;
         offset = 2;
      }

      if (canStep) {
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

         this.player.setAction(1);
         this.player.animation.changeSequence(this.player.sequence, (byte)0);
      } else {
         int blockerIndex = gameMap.findBlockingActor(this.player, this.player.direction, 6);
         if (blockerIndex >= 0) {
            if (gameMap.pushActor(this.player, blockerIndex, 2)) {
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
               this.player.setAction(16);
            } else {
               gameMap.steer((BattleUnit) this.player, 4, direction);
               this.player.setAction(1);
            }
         } else {
            gameMap.steer((BattleUnit) this.player, 4, direction);
            this.player.setAction(1);
         }
      }
   }

   /**
    * Only the first row whose column 0 equals type is checked. Later rows with the same type are
    * ignored, and no match gives false.
    */
   private static boolean isBossEnemy(int type) {
      boolean result = false;
      int i = 0;

      while (i < enemyTable.length) {
         if (enemyTable[i][0] != type) {
            i++;
            continue;
         }
         if (enemyTable[i][EnemyUnit.kindIndex] == 2) {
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
    * playerItems. Category 2 builds a new list of bag items whose slot is 1 or 2. Any other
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

            for (int i = 0; i < ownedEquipment.getSize(); i++) {
               if (attributeTable.getSlot(((int[])ownedEquipment.get(i))[0]) == 1 || attributeTable.getSlot(((int[])ownedEquipment.get(i))[0]) == 2) {
                  filtered.add((int[])ownedEquipment.get(i));
               }
            }

            visibleItems = filtered;
            break;
         default:
            break;
      }
   }

   // Reads one save record; while scanning saves only the slot header is read.
   private boolean readSaveRecord(int id) throws IOException {
      boolean result = false;
      byte[] stageData = null;

      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         if (scanningSaves) {
            // Fewer than id + 1 records means this slot was never written. It returns false and
            // leaves slotUsed and recordIds unchanged.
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
         slotUsed[index] = true;
         recordIds[index] = id + 1;
      }

      byte valueCount = dis.readByte();

      // valueCount must be at most 5, the width of each savedPartyIds row. A larger count throws
      // ArrayIndexOutOfBoundsException.
      for (int j = 0; j < valueCount; j++) {
         savedPartyIds[index][j] = dis.readInt();
      }

      playTimes[index] = dis.readLong();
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
         if (findMapWeather() == 2) {
            fastMode = true;
         } else {
            fastMode = false;
         }

         for (int j = 0; j < 5; j++) {
            this.readHero(dis);
         }

         readPlayerItems(dis);
         readBagItems(dis);
         readChestRecords(dis);
         versionTag = "" + dis.readChar();
         freeMoveEnabled = dis.readBoolean();

         // The number of booleans read equals heroUnlocked.length (heroSlots, 5). Changing
         // heroSlots changes the save format.
         for (int j = 0; j < this.heroUnlocked.length; j++) {
            this.heroUnlocked[j] = dis.readBoolean();
         }

         this.savedMapX = dis.readInt();
         this.savedMapY = dis.readInt();
         this.savedFreeMove = dis.readBoolean();
      }

      dis.close();
      result = true;
      return result;
   }

   /**
    * Keeps the name of the first scene script. The script engine does not exist yet; runLoadStep
    * hands currentMapPath to it when a game starts.
    */
   private void setStartScene(String path) {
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

    private void initScriptEngine() {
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
        screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
        // Up to here the clip covers the full 240 x 320 screen.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        screenGraphics.setColor(0);
        screenGraphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 2, 300, 20);
        screenGraphics.drawString("\u8fd4\u56de", 240 - 35, 300, 20);
        if (pageLogo != null) {
            screenGraphics.drawImage(pageLogo, 120 - (pageLogo.getWidth() >> 1), 2, 20);
        }
        drawPanel(30, 43, 180, 240, 0xA6BB, false);
        drawPanel(32, 45, 176, 236, 0xA8F1F7, true);
        drawConfirmKey(screenGraphics, 35, 270 + 18);
        drawBackKey(screenGraphics, 190, 270 + 18);
        drawBoldOutlinedText(120, font.getHeight() / 2 + 30 + 18, pageTitle, 0x34AEC9, 0xFFFFFF);
        drawLayoutScrolled(textBox, pageScroll, 35, font.getHeight() + 30 + 18, 170, 220 - font.getHeight() + 2,
                0x34AEC9);
        drawBar(pageScroll, pageRows, pageLineCount, 200, font.getHeight() + 30 + 18, 3, 220 - font.getHeight(),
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
            pageLogo = null;
            gameState = 2;
        } else if (keyInput.isPressed(131328)) {
            // Scrolling only happens when the text is longer than the view; with 10 rows and 4
            // visible, pageScroll runs 0..6 and a step to 7 wraps back to 0.
            if (pageRows < pageLineCount) {
                pageScroll++;
                if (pageScroll + pageRows > pageLineCount) {
                    pageScroll = 0;
                }
            }
        } else if (keyInput.isPressed(16388)) {
            if (pageRows < pageLineCount) {
                pageScroll--;
                if (pageScroll < 0) {
                    pageScroll = pageLineCount - pageRows;
                }
            }
        }
    }

    /**
     * Sets the cooldown and zeroes all three key bit sets together, so they always start from the same
     * point.
     */
    private static void resetKeys(int delay) {
        cooldown = delay;
        previousKeyBits = 0;
        newKeyBits = 0;
        heldKeyBits = 0;
    }

    private boolean isTimedOut() {
        // True once more than one second has passed since startTime.
        return System.currentTimeMillis() - startTime > 1000L;
    }

    private void drawLoadingScreen() throws IOException {
        if (!loadingCaption) {
            if (loadingFill == null) {
                loadingFill = GameUtils.loadImage("/title_240x320.png");
                // The same title file is also loaded through PngImage so a keepColors copy can be
                // made; the loader is dropped once toImage has produced it.
                imageLoader = new PngImage("/title_240x320.png", (byte) 1);
                imageLoader.keepColors(new int[] { 0xFEFEFE }, 0);
                loadingOutline = imageLoader.toImage();
                imageLoader = null;
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
            GameUtils.drawImage(screenGraphics, loadingOutline, ((240 - loadingOutline.getWidth()) / 2), (320 - loadingOutline.getHeight()) / 2);
            // Only the top loadProgress percent of the image is drawn, e.g. a 320-pixel-high image at
            // loadProgress 50 shows its top 160 rows.
            GameUtils.drawImageClipped(screenGraphics, loadingFill, ((240 - loadingFill.getWidth()) / 2),
                    ((320 - loadingFill.getHeight()) / 2), 0, 0, loadingFill.getWidth(),
                    loadingFill.getHeight() * loadProgress / 100);
        } else {
            // The text is loaded and wrapped once per visit; loadingCaptionReady stops this from
            // repeating every frame.
            if (!loadingCaptionReady) {
                loadingCaptionReady = true;
                textBox.loadWithArg("/script/word.att", 7, Integer.toString(loadingCaptionId));
                textBox.wrapText(font, 4, 230, 320);
                textBox.setColorEnabled(false);
                loadingCaptionHeight = textBox.getTextHeight();
            }
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
            drawLayout(textBox, 1, 0, (320 - loadingCaptionHeight) / 2, 4, 0xFFFFFF);
        }
        // When the fade is done, the images are released and both flags are reset, so the next
        // visit loads everything again.
        if (loadProgress >= 100) {
            loadingFill = null;
            loadingOutline = null;
            loadingCaption = false;
            loadingCaptionReady = false;
        }
    }

    private void initMenu() {
        companyLogo = GameUtils.loadImage("/com_logo.png");
        titleBackground = GameUtils.loadImage("/screen_title.png");
        titleLogo = GameUtils.loadImage("/title_240x320.png");
        titleIcons = GameUtils.loadImage("/title_button.png");
        titleArrow = GameUtils.loadImage("/title_arrow.png");
        titleOptions = new ObjectList();
        // The selector holds the indices 0 .. titleIconRects.length - 1 as Integer objects.
        for (int i = 0; i < titleIconRects.length; i++) {
            titleOptions.add(new Integer(i));
        }
        titlePhase = 0;
        titleFrame = 0;
        playMusic(GameConfig.musicPaths[0]);
        updateMusic();
        savedMapX = -1;
        savedMapY = -1;
    }

    private void drawGameOver() {
        // gameOverFrame counts frames of the intro; frame 1 only sets up the model and music.
        gameOverFrame++;
        screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
        screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        if (gameOverFrame == 1) {
            player.setScreenPos(120, 160);
            player.loadModel(2);
            player.animation.setPlayMode((byte) 3);
            player.animation.changeSequence(0, (byte) 3);
            playMusic("---");
            updateMusic();
        } else {
            if (gameOverFrame < 30) {
                // (gameOverFrame % 2) % 4 is just gameOverFrame % 2, so the animation alternates between
                // frames 0 and 1.
                player.animation.changeSequence(((gameOverFrame % 2) % 4), (byte) 3);
            }
            if (gameOverFrame == 30) {
                player.animation.setPlayMode((byte) 3);
                player.animation.changeSequence(12, (byte) 3);
            }
            if (gameOverFrame > 30) {
                // This loop runs only past frame 30, where (gameOverFrame - 15) / 4 is already at
                // least 4 (e.g. (31 - 15) / 4 = 4), so all four glyphs are drawn from the first
                // frame.
                for (int i = 0; i < (((((gameOverFrame - 15) / 4) > 4) ? 4 : ((gameOverFrame - 15) / 4))); i++) {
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
            if (gameOverFrame > 45) {
                gameState = 2;
                initMenu();
            }
        }
    }

    private void drawMusicPrompt() {
        screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
        drawShadowText("\u662f\u5426\u6253\u5f00\u6e38\u620f\u97f3\u4e50", WIDTH / 2, HEIGHT / 2, 65, 0x368FB5, 0xFFFFFF);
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
        if (titleBackground == null) {
            titleBackground = GameUtils.loadImage("/screen_title.png");
        }
        screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
        GameUtils.drawImage(screenGraphics, titleBackground, 0 + BattleScene.shakeOffsetX, 0 + BattleScene.shakeOffsetY);
        BattleScene.fillOverlay(null, screenGraphics, 0, 0, WIDTH, HEIGHT);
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
        drawConfirmKey(screenGraphics, 45, (320 - textHeight) / 2 + textHeight - 5);
        drawBackKey(screenGraphics, 180, (320 - textHeight) / 2 + textHeight - 5);
        // 266272 = 262144 + 4096 + 32: codes 7 or 5 (or their negatives) or '5' toggle the
        // setting.
        if (keyInput.isPressed(266272)) {
            musicEnabled = !musicEnabled;
            updateMusic();
        } else if (keyInput.isPressed(8192)) {
            gameState = 2;
        }
    }

    private void drawCutscene() {
        // The map is drawn only when nothing else owns the screen: no save list, no shop, no load
        // list and no pay window.
        if (((!saveListOpen) && (!shopOpen)) && (!loadListOpen)) {
            if (!showing) {
                if (cameraTarget != null) {
                    gameMap.centerOn(cameraTarget);
                }
                gameMap.draw(screenGraphics);
            }
        }
        // Black bars slide in from the top and bottom, hold, then slide out again.
        switch (letterboxPhase) {
            case 0:
                // The bar height grows as letterboxHeight * letterboxStep / letterboxSteps, e.g. 40 * 5 / 10 =
                // 20 pixels halfway through.
                letterboxStep++;
                drawBox(0, 0, 240, letterboxHeight * letterboxStep / letterboxSteps, 0);
                drawBox(0, 320 - letterboxHeight * letterboxStep / letterboxSteps, 240, 320, 0);
                if (letterboxStep >= letterboxSteps) {
                    letterboxPhase++;
                }
                break;
            case 1:
                drawBox(0, 0, 240, letterboxHeight, 0);
                drawBox(0, 320 - letterboxHeight, 240, letterboxHeight, 0);
                break;
            case 2:
                letterboxStep--;
                drawBox(0, 0, 240, letterboxHeight * letterboxStep / letterboxSteps, 0);
                drawBox(0, 320 - letterboxHeight * letterboxStep / letterboxSteps, 240, 320, 0);
                // The bars close until the counter drops below 0; only then does the cycle reset
                // and returnToMap get set.
                if (letterboxStep < 0) {
                    letterboxPhase = 0;
                    returnToMap = true;
                }
                break;
        }
        GameUtils.drawGradientLine(screenGraphics, 0xFFF1B6, 0xFFCE70, 3, 3,
                font.stringWidth(GameMap.mapTitle) + (cellRects[frameCornerRow][colWidth] << 1) - 2,
                font.stringWidth(GameMap.mapTitle) + (cellRects[frameCornerRow][colWidth] << 1) - 2,
                font.getHeight() + 1, true);
        drawText(font.stringWidth(GameMap.mapTitle) / 2 + cellRects[frameCornerRow][colWidth] + 2,
                font.getHeight() / 2 + 5, GameMap.mapTitle, 1);
        drawFrame(2, 2, font.stringWidth(GameMap.mapTitle) + (cellRects[frameCornerRow][colWidth] << 1) + 1, font.getHeight() + 5);
        drawMapOverlay(gameMap.tinted);
        if (showing) {
            updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
        }
        handleTransitionEnd();
        if (commandRunner.isFinished()) {
            scriptRunning = false;
            // A finished scene starts the closing half of the bar animation if the bars are fully
            // shown.
            if (letterboxPhase == 1) {
                letterboxPhase = 2;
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
            if (returnToMap) {
                // Each monster is placed at the centre of its roaming box before switching to
                // state 10.
                for (int i = 0; i < mapMonsters.getSize(); i++) {
                    Monster monster = (Monster) mapMonsters.get(i);
                    monster.x = (monster.roamRight + monster.roamLeft) / 2;
                    monster.y = (monster.roamBottom + monster.roamTop) / 2;
                }
                gameState = 10;
                scriptRunning = true;
                currentScript = null;
            }
        }
    }

    private int drawNumberPair(int leftVal, int rightVal, Graphics graphics, int x, int y,
                               int digitStyle, int anchor) {
        int endX = 0;
        // In mode 4 the left value is drawn first and the pair grows rightward; in mode 8 drawing
        // starts with the right value and moves leftward. Either way the separator sprite sits
        // between them and the returned x is the far end.
        if (anchor == 4) {
            endX = drawNumber(leftVal, graphics, x, y, 1, anchor);
            GameUtils.drawImageRect(graphics, cellRectsImage, endX, y, cellRects[smallDigitRow + 10]);
            endX = drawNumber(rightVal, graphics, endX + cellRects[smallDigitRow + 10][colWidth] - 1, y, 1, anchor);
        } else if (anchor == 8) {
            endX = drawNumber(rightVal, graphics, x, y, 1, anchor);
            GameUtils.drawImageRect(graphics, cellRectsImage, endX - cellRects[smallDigitRow + 10][colWidth] + 1, y,
                    cellRects[smallDigitRow + 10]);
            endX = drawNumber(leftVal, graphics, endX - cellRects[smallDigitRow + 10][colWidth] + 1, y, 1, anchor);
        }
        return endX;
    }

    private int drawNumber(int number, Graphics graphics, int x, int y, int digitStyle, int anchor) {
        return drawNumberDigits(number, graphics, x, y, digitStyle, anchor, 1);
    }

    // Draws the digits left to right (4) or right to left (8), zero-padded to minDigits digits,
    // and returns the x position after the last digit.
    private static int drawNumberDigits(int number, Graphics graphics, int x, int y, int digitStyle, int anchor, int minDigits) {
        // Negative numbers draw nothing and leave x where it was.
        if (number < 0) {
            return x;
        }
        byte[] digits = GameUtils.intToDigits(number);
        int len = digits.length;
        // With number 7 and minDigits 3 the digits become 0, 0, 7; longer numbers are never cut.
        if (len < minDigits) {
            byte[] newDigits = new byte[minDigits];
            for (int i = 0; i < minDigits; i++) {
                if (i < minDigits - len) {
                    newDigits[i] = 0;
                } else {
                    newDigits[i] = digits[i - (minDigits - len)];
                }
            }
            digits = newDigits;
        }
        int spriteBase = 0;
        // digitStyle picks the base sprite row for the digits: 0 uses bigDigitRow, 1 uses smallDigitRow; any
        // other value uses row 0.
        switch (digitStyle) {
            case 0:
                spriteBase = bigDigitRow;
                break;
            case 1:
                spriteBase = smallDigitRow;
                break;
        }
        switch (anchor) {
            case 4:
                for (int i = 0; i < digits.length; i++) {
                    GameUtils.drawImageRect(graphics, cellRectsImage, x, y, cellRects[digits[i] + spriteBase]);
                    // Each step is the sprite width minus one, so neighbouring digits overlap by
                    // one pixel.
                    x += cellRects[digits[i] + spriteBase][colWidth] - 1;
                }
                break;
            case 8:
                for (int i = digits.length - 1; i > -1; i--) {
                    x -= cellRects[digits[i] + spriteBase][colWidth] - 1;
                    GameUtils.drawImageRect(graphics, cellRectsImage, x, y, cellRects[digits[i] + spriteBase]);
                }
                break;
        }
        return x;
    }

    public static int indexOfUnit(ObjectList list, int id) {
        // Returns the first unit with a matching id, or -1 if none matches.
        for (int i = 0; i < list.getSize(); i++) {
            if (((BattleUnit) list.get(i)).instanceId == id) {
                return i;
            }
        }
        return -1;
    }

    public static int drawLabel(String path, TextLayout layout, int entryId, int width, int height) {
        layout.loadWithArg(path, 3, Integer.toString(entryId));
        layout.wrapText(font, 1, width, height);
        // The result is the number of line breaks after wrapping.
        return layout.getPageCount();
    }

    public static ObjectList filterItems(int kind, ObjectList items) {
        // A null list gives null back; any other index than 0, 1 or 2 gives an empty list.
        if (items == null) {
            return null;
        }
        ObjectList result = new ObjectList();
        switch (kind) {
            case 0:
                for (int i = 0; i < items.getSize(); i++) {
                    // Mode 0 keeps entries whose first value lies in 0..99.
                    if (!((((int[]) items.get(i))[0] < 0) || (((int[]) items.get(i))[0] > 99))) {
                        result.add((int[]) items.get(i));
                    }
                }
                break;
            case 1:
                for (int i = 0; i < items.getSize(); i++) {
                    if (attributeTable.getSlot(((int[]) items.get(i))[0]) == 0) {
                        result.add((int[]) items.get(i));
                    }
                }
                break;
            case 2:
                for (int i = 0; i < items.getSize(); i++) {
                    if ((attributeTable.getSlot(((int[]) items.get(i))[0]) == 1) ||
                            (attributeTable.getSlot(((int[]) items.get(i))[0]) == 2)) {
                        result.add((int[]) items.get(i));
                    }
                }
                break;
        }
        return result;
    }

    private static ObjectList collectItems(int kind, Hero hero) {
        ObjectList result = new ObjectList();
        for (int i = 0; i < ownedEquipment.getSize(); i++) {
            if (attributeTable.getSlot(((int[]) ownedEquipment.get(i))[0]) == kind) {
                // A null hero means every item of the kind is kept without the target check.
                if (((hero != null) &&
                        attributeTable.canEquip(((int[]) ownedEquipment.get(i))[0], hero)) ||
                        (hero == null)) {
                    result.add((int[]) ownedEquipment.get(i));
                }
            }
        }
        return result;
    }

    // Draws a scroll bar: the track in colorBack, and the visible part of the page in colorFront.
    private static void drawBar(int firstRow, int visibleRowCount, int totalRows, int x, int y, int trackWidth, int trackHeight, int colorBack, int colorFront) {
        drawFramedRect(x, y, trackWidth, trackHeight, colorBack);
        // Only the track is drawn when all rows fit; with totalRows 10, visibleRowCount 4,
        // trackHeight 100 and firstRow 3, the thumb starts 30 pixels down and is 40 long.
        if (visibleRowCount < totalRows) {
            // At the end of the page the thumb runs to the bottom of the track instead of past it.
            if (firstRow + visibleRowCount >= totalRows) {
                drawFramedRect(x, firstRow * trackHeight / totalRows + y, trackWidth, trackHeight - firstRow * trackHeight / totalRows, colorFront);
            } else {
                drawFramedRect(x, firstRow * trackHeight / totalRows + y, trackWidth, visibleRowCount * trackHeight / totalRows, colorFront);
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

        // cardStep drives a per-call state machine. 0 measures the card, 1 marks it changed, 2
        // draws it on every call without advancing, and 3 resets to 0 so the next call measures
        // again. Case 2 reads cardTop, cardHeight, candidates and textBox as case 0 left them, so
        // this order must hold.
        switch (cardStep) {
            case 0:
                cardTop = top;
                changed = false;

                // Detailed cards cover only ids 0 to 200. The two images are loaded on first use
                // and kept.
                if (detailed && itemId >= 0 && itemId <= 200) {
                    if (smallFaces == null)
                        smallFaces = GameUtils.loadImage("/face/face_mini.png");
                    if (signedDigitsImage == null)
                        signedDigitsImage = GameUtils.loadImage("/UI/ui_4.png");

                    //遍历所有英雄，找出所有能装上这件装备的英雄。
                    candidates = new ObjectList();
                    // The candidates are rebuilt on every measuring pass, so heroRoster must be set
                    // beforehand.
                    for (int i = 0; i < heroRoster.getSize(); i++)
                        if (attributeTable.canEquip(itemId, (Hero) heroRoster.get(i)))
                            candidates.add((Hero) heroRoster.get(i));

                    //读取装备
                    if (itemId <= 200 && itemId >= 100) {
                        itemStats = attributeTable.getBonuses(itemId);
                    } else {
                        System.out.print("Wrong ! i can't find sth. equipment with id :" + itemId);
                    }

                    // The base height is 14 plus the face sheet height plus two header rows. With
                    // a 20-pixel face and a 12-pixel header row that is 58. The extra lines added
                    // below must match what case 2 draws.
                    cardHeight = 14 + smallFaces.getHeight() + (cellRects[headerRow][colHeight] * 2);
                    if (attributeTable.getCost(itemId) > 1)
                        cardHeight += font.getHeight();

                    int count = 0;
                    for (int i = 0; i < itemStats.length; i++) {
                        if (itemStats[i] == 0)
                            continue;
                        count++;
                    }
                    // Any count above two adds a single header-row height; a fifth stat adds
                    // nothing more.
                    if (count > 2)
                        cardHeight += cellRects[headerRow][colHeight];

                    // In states 19 and 11, from the fourth item on, the card opens above the
                    // anchor. cardTop moves up by the card height plus one font line less 3, for
                    // example 58 + 12 - 3 = 67.
                    if (selectedItem > 2 && (gameState == 19 || gameState == 11))
                        cardTop -= (cardHeight + font.getHeight() - 3);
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

                    cardHeight = 6 + textBox.getTextHeight();
                }
                cardStep++;
                break;

            case 1:
                changed = true;

                cardStep++;
                break;

            case 2:
                changed = true;

                if (detailed && itemId >= 0 && itemId <= 200) {
                    int idx;
                    drawBorder(x, cardTop, 115, cardHeight);

                    // Portraits of the heroes that can use this item
                    for (idx = 0; idx < candidates.getSize(); idx++)
                        drawHeroFace(((Hero) candidates.get(idx)).unitId, 2, 3 + x + 3 + idx * smallFaces.getWidth() / 6, cardTop + 3, true);

                    screenGraphics.setColor(0xffc56b);
                    screenGraphics.setClip(x, cardTop, 115, cardHeight);
                    screenGraphics.drawLine(x + 2, cardTop + 25, x + 115 - 3, cardTop + 25);

                    GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + 6, cardTop + smallFaces.getHeight() + 8, cellRects[headerRow]);
                    idx = attributeTable.getMinRank(itemId);

                    // The slot value is centred in the header row using half the signedDigitsImage
                    // height. A 12-pixel row and a 16-pixel signedDigitsImage give an offset of (12 - 8)
                    // / 2 = 2.
                    drawNumber(idx, screenGraphics, x + 6 + cellRects[headerRow][colWidth] + 7, cardTop + smallFaces.getHeight() + 8 + (cellRects[headerRow][colHeight] - signedDigitsImage.getHeight() / 2) / 2, 0, 4);

                    // One icon and value pair per non-zero stat
                    int k = 0;
                    // Each drawn stat takes two cardStatOffsets rows, icon then number, so cardStatOffsets
                    // needs twice as many rows as there are non-zero stats. Non-zero stats past
                    // index 4 draw nothing but still advance k.
                    for (idx = 0; idx < itemStats.length; idx++) {
                        if (itemStats[idx] == 0)
                            continue;

                        switch (idx) {
                            case 0:
                                GameUtils.drawImageRect(screenGraphics, cellRectsImage, cardStatOffsets[k][0] + x, cardTop + cardStatOffsets[k][1], cellRects[hpIconRow]);
                                drawDigits(itemStats[idx], cardStatOffsets[k + 1][0] + x, cardTop + cardStatOffsets[k + 1][1], 4);
                                break;
                            case 1:
                                GameUtils.drawImageRect(screenGraphics, cellRectsImage, cardStatOffsets[k][0] + x, cardTop + cardStatOffsets[k][1], cellRects[mpIconRow]);
                                drawDigits(itemStats[idx], cardStatOffsets[k + 1][0] + x, cardTop + cardStatOffsets[k + 1][1], 4);
                                break;
                            case 2:
                                GameUtils.drawImageRect(screenGraphics, buttonRectsImage, cardStatOffsets[k][0] + x, cardTop + cardStatOffsets[k][1], buttonRects[speedIcon]);
                                drawDigits(itemStats[idx], cardStatOffsets[k + 1][0] + x, cardTop + cardStatOffsets[k + 1][1], 4);
                                break;
                            case 3:
                                GameUtils.drawImageRect(screenGraphics, buttonRectsImage, cardStatOffsets[k][0] + x, cardTop + cardStatOffsets[k][1], buttonRects[magicIcon]);
                                drawDigits(itemStats[idx], cardStatOffsets[k + 1][0] + x, cardTop + cardStatOffsets[k + 1][1], 4);
                                break;
                            case 4:
                                GameUtils.drawImageRect(screenGraphics, buttonRectsImage, cardStatOffsets[k][0] + x, cardTop + cardStatOffsets[k][1], buttonRects[defenseIcon]);
                                drawDigits(itemStats[idx], cardStatOffsets[k + 1][0] + x, cardTop + cardStatOffsets[k + 1][1], 4);
                                break;
                        }
                        k += 2;
                    }

                    // This label fills the extra font line reserved when the cost is above 1.
                    if (attributeTable.getCost(itemId) > 1)
                        drawLabel(0x92725a, "二次行动", x + 6, cardTop + cardHeight - font.getHeight() - 2);
                } else {
                    drawBorder(x, cardTop, 115, cardHeight);
                    textBox.setColorEnabled(false);
                    drawLayout(textBox, 1, x + 2, cardTop + 2, 1, 0x92725a);
                }
                break;

            case 3:
                cardStep = 0;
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
        // Kind 4 uses shopNameImage as the middle piece. Highlighted frames use edge rows two past the
        // normal ones and icon rows four past iconKind. The middle piece is centred on the left
        // edge's height, and the right edge starts after the middle's width.
        if (iconKind == 4) {
            GameUtils.drawImageClipped(screenGraphics, buttonRectsImage, x, y, buttonRects[borderBaseIndex + 2][0], buttonRects[borderBaseIndex + 2][colY], buttonRects[borderBaseIndex + 2][colWidth], buttonRects[borderBaseIndex + 2][colHeight]);
            GameUtils.drawImage(screenGraphics, shopNameImage, x + buttonRects[borderBaseIndex + 2][colWidth], y + (buttonRects[borderBaseIndex + 2][colHeight] - shopNameImage.getHeight()) / 2);
            GameUtils.drawImageClipped(screenGraphics, buttonRectsImage, x + buttonRects[borderBaseIndex + 2][colWidth] + shopNameImage.getWidth(), y, buttonRects[borderBaseIndex + 1 + 2][0], buttonRects[borderBaseIndex + 1 + 2][colY], buttonRects[borderBaseIndex + 1 + 2][colWidth], buttonRects[borderBaseIndex + 1 + 2][colHeight]);
        } else {
            if (highlight) {
                GameUtils.drawImageClipped(screenGraphics, buttonRectsImage, x, y, buttonRects[borderBaseIndex + 2][0], buttonRects[borderBaseIndex + 2][colY], buttonRects[borderBaseIndex + 2][colWidth], buttonRects[borderBaseIndex + 2][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, buttonRectsImage, x + buttonRects[borderBaseIndex + 2][colWidth], y + (buttonRects[borderBaseIndex + 2][colHeight] - buttonRects[iconKind + 4][colHeight]) / 2, buttonRects[iconKind + 4][0], buttonRects[iconKind + 4][colY], buttonRects[iconKind + 4][colWidth], buttonRects[iconKind + 4][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, buttonRectsImage, x + buttonRects[borderBaseIndex + 2][colWidth] + buttonRects[iconKind + 4][colWidth], y, buttonRects[borderBaseIndex + 1 + 2][0], buttonRects[borderBaseIndex + 1 + 2][colY], buttonRects[borderBaseIndex + 1 + 2][colWidth], buttonRects[borderBaseIndex + 1 + 2][colHeight]);
            } else {
                GameUtils.drawImageClipped(screenGraphics, buttonRectsImage, x, y, buttonRects[borderBaseIndex][0], buttonRects[borderBaseIndex][colY], buttonRects[borderBaseIndex][colWidth], buttonRects[borderBaseIndex][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, buttonRectsImage, x + buttonRects[borderBaseIndex][colWidth], y + (buttonRects[borderBaseIndex][colHeight] - buttonRects[iconKind][colHeight]) / 2, buttonRects[iconKind][0], buttonRects[iconKind][colY], buttonRects[iconKind][colWidth], buttonRects[iconKind][colHeight]);
                GameUtils.drawImageClipped(screenGraphics, buttonRectsImage, x + buttonRects[borderBaseIndex][colWidth] + buttonRects[iconKind][colWidth], y, buttonRects[borderBaseIndex + 1][0], buttonRects[borderBaseIndex + 1][colY], buttonRects[borderBaseIndex + 1][colWidth], buttonRects[borderBaseIndex + 1][colHeight]);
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

    private static void drawLabel(int fontColor, String text, int left, int top) {
        screenGraphics.setColor(fontColor);
        // The clip stays on the label's box after returning, so later drawing must set its own
        // clip.
        screenGraphics.setClip(left, top, font.stringWidth(text), font.getHeight());
        screenGraphics.drawString(text, left, top, 20);
    }

    // Vertical scroll bar: a filled track with a thumb spanning the visible range
    public static void drawScrollBar(ObjectList items, Graphics graphics, int x, int y, int width, int height, int firstVisibleIndex, int lastVisibleIndex, int visibleItemCount, int borderColor, int fillColor) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(borderColor);
        // One rectangle is a pixel shorter at each end and the other a pixel narrower, which
        // leaves the four corner pixels undrawn.
        graphics.fillRect(x, y + 1, width, height - 2);
        graphics.fillRect(x + 1, y, width - 2, height);
        int maxScrollPos;

        // maxScrollPos is capped at height so each tile is at least one pixel. 50 items in a
        // 40-pixel track give maxScrollPos 40 and tiles of 1.
        if (items.getSize() - 1 > height) {
            maxScrollPos = height;
        } else
            maxScrollPos = items.getSize() - 1;

        if (items.getSize() > visibleItemCount) {

            // height must be positive and visibleItemCount at least 1, so that maxScrollPos is
            // never zero here.
            int tileSize = height / maxScrollPos;
            int top = firstVisibleIndex * tileSize + y;
            int thumbHeight = (lastVisibleIndex * tileSize - firstVisibleIndex * tileSize);

            graphics.setColor(fillColor);

            // When the last visible row is the final scroll position, the height % maxScrollPos
            // remainder is added to the thumb top so the thumb ends flush with the track. For
            // example, height 40 and 10 items give maxScrollPos 9, tiles of 4 and a remainder of
            // 4, so 9 * 4 + 4 reaches 40.
            if (lastVisibleIndex == maxScrollPos) {
                graphics.fillRect(x, y + height - tileSize + 1, width, tileSize - 2);
                graphics.fillRect(x + 1, y + height - tileSize, width - 2, tileSize);
                graphics.fillRect(x, top + 1 + height % maxScrollPos, width, thumbHeight - 2);
                graphics.fillRect(x + 1, height % maxScrollPos + top, width - 2, thumbHeight);
            } else {
                graphics.fillRect(x, top + 1, width, thumbHeight - 2);
                graphics.fillRect(x + 1, top, width - 2, thumbHeight);
            }
        }
    }

    public static void drawLayout(TextLayout textLayout, int style, int x, int y, int align, int textColor) {
        // textAreaWidth must be set before this call because it is the clip width. The layout's
        // getWidth value is used as the clip height.
        screenGraphics.setClip(x, y, textAreaWidth, textLayout.getTextHeight());
        screenGraphics.setColor(textColor);
        textLayout.paintAligned(screenGraphics, style, x, y, align);
    }

    private static void drawLayoutScrolled(TextLayout textLayout, int firstVisibleLineNum, int x, int y, int width, int height, int textColor) {
        screenGraphics.setClip(x, y, width, height + 1);
        screenGraphics.setColor(textColor);
        // Content shifts up one line height plus 3 per skipped line. With a 12-pixel font and
        // firstVisibleLineNum 2 that is 30 pixels.
        textLayout.paintRegion(screenGraphics, 1, x, y - (font.getHeight() + 3) * firstVisibleLineNum, x, y, width, height + 2);
    }

    // Faces the unit along the larger axis of its movement
    public static void updateFacing(BattleUnit unit) {
        // The start position is held in slideFromX/Y and the target in slideToX/Y, as
        // startMove sets them. direction takes the codes stepMove uses: 0 for increasing y, 3 for
        // decreasing y, 2 for increasing x and 1 for decreasing x. Ties go to the vertical axis,
        // and no movement at all gives 3.
        int dy = Math.abs(unit.slideToY - unit.slideFromY);
        int dx = Math.abs(unit.slideToX - unit.slideFromX);
        if (dy < dx) {
            if (unit.slideToX > unit.slideFromX)
                unit.direction = 2;
            else
                unit.direction = 1;
        } else {
            if (unit.slideToY > unit.slideFromY)
                unit.direction = 0;
            else
                unit.direction = 3;
        }
        unit.setAction(1);
    }

    // Walks the unit along its path toward the given tile
    public static void stepMove(BattleUnit unit, int targetColumn, int targetRow, int stepPixels) {
        // targetColumn and targetRow give the target tile, and stepPixels the pixels moved per
        // call. A stepPixels of 0 ends the move at once. path holds the path as
        // int[] {column, row} waypoints taken from the end. waypointX and waypointY hold the
        // pixel position of the current waypoint.
        if (stepPixels == 0)
            unit.arrived = 1;
        else if (unit.path == null) {
            if (unit.screenX == GameMap.colToPixel(targetColumn) && unit.screenY == GameMap.rowToPixel(targetRow)) {
                unit.arrived = 1;
            } else {
                GameMap.findPathTo(unit, targetColumn, targetRow, 16);
                // If the path comes back empty, nothing moves and the next call tries again.
                if (unit.path == null || unit.path.getSize() == 0)
                    return;
                unit.waypoint = (int[]) unit.path.get(unit.path.getSize() - 1);
                unit.waypointX = GameMap.colToPixel(unit.waypoint[0]);
                unit.waypointY = GameMap.rowToPixel(unit.waypoint[1]);
            }
        } else if (unit.screenX == unit.waypointX && unit.screenY == unit.waypointY) {
            if (unit.path != null && unit.path.getSize() > 0)
                unit.path.removeAt(unit.path.getSize() - 1);
            if (unit.path != null && unit.path.getSize() > 0) {
                unit.waypoint = (int[]) unit.path.get(unit.path.getSize() - 1);
                unit.waypointX = GameMap.colToPixel(unit.waypoint[0]);
                unit.waypointY = GameMap.rowToPixel(unit.waypoint[1]);
            } else {
                unit.arrived = 1;
                unit.path = null;
            }
        } else if (unit.screenX == unit.waypointX && unit.screenY != unit.waypointY) {
            unit.setAction(1);
            if (unit.screenY < unit.waypointY) {
                unit.screenY += stepPixels;
                unit.direction = 0;
            } else {
                unit.screenY -= stepPixels;
                unit.direction = 3;
            }
        } else if (unit.screenX != unit.waypointX && unit.screenY == unit.waypointY) {
            unit.setAction(1);
            if (unit.screenX < unit.waypointX) {
                unit.screenX += stepPixels;
                unit.direction = 2;
            } else {
                unit.screenX -= stepPixels;
                unit.direction = 1;
            }
        } else if (unit.screenX != unit.waypointX && unit.screenY != unit.waypointY) {
            unit.setAction(1);
            if (unit.screenX < unit.waypointX) {
                unit.screenX += stepPixels;
                unit.direction = 2;
            } else {
                unit.screenX -= stepPixels;
                unit.direction = 1;
            }
            if (unit.screenY < unit.waypointY) {
                unit.screenY += stepPixels;
                unit.direction = 0;
            } else {
                unit.screenY -= stepPixels;
                unit.direction = 3;
            }
        }
    }

    public static void startMove(BattleUnit unit, int x, int y, int speed, int delay, int moveMode) {
        unit.slideFromX = unit.screenX;
        unit.slideFromY = unit.screenY;
        unit.slideToX = x;
        unit.slideToY = y;
        unit.slideTime = 0;
        // speed must be non-zero. Integer division truncates, so a distance of 50 at speed 4 gives
        // 12 steps.
        unit.slideLength = GameUtils.approxDistance(unit.slideFromX, unit.slideFromY, unit.slideToX, unit.slideToY) / speed;
        unit.slideKind = moveMode;
        if (moveMode == 0)
            updateFacing(unit);
    }

    /**
     * This field order is the save format, and a reader must follow it. It writes thirteen ints,
     * three equippedIds, the skill count, two booleans, then three ints per skill. equippedIds and
     * each skill entry need at least three elements. Two skills make 94 bytes.
     */
    private static void writeHero(Hero person, DataOutputStream out) throws IOException {
        out.writeInt(person.unitId);
        out.writeInt(person.screenX);
        out.writeInt(person.screenY);
        out.writeInt(person.rank);
        out.writeInt(person.exp);
        out.writeInt(person.maxHp);
        out.writeInt(person.hp);
        out.writeInt(person.maxMp);
        out.writeInt(person.mp);
        out.writeInt(person.attack);
        out.writeInt(person.magic);
        out.writeInt(person.defense);
        out.writeInt(person.condition);
        for (int i = 0; i < 3; i++)
            out.writeInt(person.equippedIds[i]);
        out.writeInt(person.skills.getSize());
        out.writeBoolean(person.recruited);
        out.writeBoolean(person.inParty);
        for (int i = 0; i < person.skills.getSize(); i++) {
            for (int j = 0; j < 3; j++)
                out.writeInt(((int[]) person.skills.get(i))[j]);
        }
    }

    private void drawConfirmKey(Graphics graphics, int x, int y) {
        // The image is loaded once, and only its top-left 17 by 14 region is drawn.
        if (titleButtonImage == null) titleButtonImage = GameUtils.loadImage("/title_button2.png");
        GameUtils.drawImageClipped(graphics, titleButtonImage, x + 0, y + 0, 0, 0, 17, 14);
    }

    // Draws the shadow sprite and, unless pressed, the sprite on top of it
    private static void drawButton(Graphics graphics, int x, int y, int index, boolean pressed) {
        // cellOkButton and cellCancelButton come from cellRectsImage and cellRects; every other index
        // comes from buttonRectsImage and buttonRects. The shadow uses row index + 1, offset one pixel right
        // and down, so that row must exist.
        if (index != SpriteIds.cellOkButton && index != SpriteIds.cellCancelButton) {
            GameUtils.drawImageRect(graphics, buttonRectsImage, x + 1, y + 1, buttonRects[index + 1]);
            if (!pressed)
                GameUtils.drawImageRect(graphics, buttonRectsImage, x, y, buttonRects[index]);
        } else {
            GameUtils.drawImageRect(graphics, cellRectsImage, x + 1, y + 1, cellRects[index + 1]);
            if (!pressed)
                GameUtils.drawImageRect(graphics, cellRectsImage, x, y, cellRects[index]);
        }
    }

    public static void drawImage(Image image, int srcX, int srcY, int width, int height, int destX, int destY, int transform) {
        screenGraphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
    }

    private static void writePlayerItems(DataOutputStream out) throws IOException {
        // The item count comes first, then two ints per item, so three items take 28 bytes.
        out.writeInt(playerItems.getSize());
        for (int i = 0; i < playerItems.getSize(); i++) {
            out.writeInt(((int[]) playerItems.get(i))[0]);
            out.writeInt(((int[]) playerItems.get(i))[1]);
        }
    }

    // Text with a one-pixel outline in all eight directions, clipped to the whole screen
    public static void drawShadowText(String text, int x, int y, int anchor, int outlineColor, int textColor) {
        screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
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
        	GameUtils.fillRectAlpha(screenGraphics, 0, 0, WIDTH, HEIGHT, gameMap.color, gameMap.opacity);
        }
    }
    
	/**
	 * 1001 in the first slot means no preset units, so heroIds must not be empty. Both arrays are
	 * kept as passed.
	 */
	private void startBattle(boolean isBoss, int[] heroIds, int[] enemyIds) {
        bossBattle = isBoss;
        if(heroIds[0] == 1001) {
            presetHeroIds = null;
        } else { 	
        	presetHeroIds = heroIds; 
        }
        
        presetEnemyIds = enemyIds; 
        gameState = 12;
        battleScene.runScript = isBoss;
	}

    /**
     * Linear tween from the rect (fromX, fromY, fromWidth, fromHeight) to (toX, toY, toWidth,
     * toHeight). Multiplying before dividing keeps precision; steps must not be zero. animStep is
     * static, so only one tween may run at a time. The drawn steps run from 0 to steps-1, so with
     * steps 4 from 0 to 100 the x values are 0, 25, 50, 75.
     */
    private boolean stepTween(int index, int steps, int fromX, int fromY, int fromWidth, int fromHeight, int toX, int toY, int toWidth, int toHeight) {
        boolean done = false;
        animX = (toX - fromX) *  animStep/ steps + fromX;
        animY = (toY - fromY) *  animStep/ steps + fromY;
        animW = (toWidth - fromWidth) *  animStep/ steps + fromWidth;
        animH = (toHeight - fromHeight) *  animStep/ steps + fromHeight;
        drawPanel(animX, animY, animW, animH);
        animStep++;
        
        if (animStep >= steps) {
        	animStep = 0; 
            done = true;
        } 
        return done; 
	}
    
    /**
     * Ignored while any overlay, message, battle or pending exit is active.
     */
    private void handleMapInput() {
        if (transitionRunning || saveListOpen || entryAnimPlaying || shopOpen || showing) {
        	return;
        }
 
        movement: {
	        if(keyInput.isPressed(512)) {
	        	System.out.println("9 --2");
	        	if (!freeMoveEnabled) {
	        		break movement;
	        	}
	            // Turning free movement on needs charge 5. Without it the exit effect is raised
	            // and the current state re-entered.
	            if (!freeMove) { 
	                if(!isChargeValid(5)) {
	                	showing = true;
	                	chargeIndex = 5; 
	                	setState(gameState);
	                	break movement;
	                }
	            	freeMove = true;
	            	player.setAction(17);
	            	// Entering free mode reveals every entry and resets sprite 12 to 0.
	            	for (int k = 0; k < sceneActors.getSize(); k++) {
	            		((BattleUnit) sceneActors.get(k)).isNearest = false;
	            		if(((BattleUnit) sceneActors.get(k)).action == 12) {
	            			((BattleUnit) sceneActors.get(k)).action = 0;
	            		}
	            	}
	            } else if (isOnWalkableTile()) {
	                freeMove = false;
	                player.setAction(0);
	            }
	        }
	        
	        if (freeMove) {
	        	// 方向键直接移动, 限制在地图内
	        	if (keyInput.isDown(131328)) {
	        		this.poisonStepCountdown--;
	                this.player.direction = 0;
	                if (this.player.screenY + 8 >= this.gameMap.mapPixelHeight) {
	                    this.player.screenY = this.gameMap.mapPixelHeight;
	                } else {
	                    this.player.screenY += 8;
	                }
	        	} else if (keyInput.isDown(16388)) {
	        		this.poisonStepCountdown--;
	                this.player.direction = 3;
	                if ((this.player.screenY - this.player.animation.getFrameHeight(3)) - 8 + 5 <= -16) {
	                    this.player.screenY = this.player.animation.getFrameHeight(3) - 16;
	                } else {
	                	this.player.screenY -= 8;
	                }
	        	} else if (keyInput.isDown(32784)) {
	        		this.poisonStepCountdown--;
	                this.player.direction = 1;
	                if (this.player.screenX - this.player.animation.getFrameWidth(1) / 2 - 8 <= 0) {
	                    this.player.screenX = this.player.animation.getFrameWidth(1) / 2;
	                } else {
	                	this.player.screenX -= 8;
	                }
	        	} else if (keyInput.isDown(65600)) {
	        		this.poisonStepCountdown--;
	                this.player.direction = 2;
	                // With mapPixelWidth 320 and a delay of 16, x stops at 312.
	                if (this.player.screenX + this.player.animation.getFrameWidth(2) / 2 + 8 >= this.gameMap.mapPixelWidth) {
	                    this.player.screenX = this.gameMap.mapPixelWidth - this.player.animation.getFrameWidth(2) / 2;
	                } else {
	                	this.player.screenX += 8;
	                }
	        	}
	        	this.player.setAction(17);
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
		            if (this.player.action != 14) {
		            	this.player.setAction(0);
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
        	if (entryAnimPlaying) {
            	return;
            }
        	
            // Only the first nearest entry is handled, since every branch returns. Flag 15 with a
            // name casts the entry to Monster, so such entries must be monsters.
            for (int k = 0; k < sceneActors.getSize(); k++) {
                if (((BattleUnit) sceneActors.get(k)).isNearest) {
                	switch(((BattleUnit) sceneActors.get(k)).mapKind) {
            			case 15:
            				if(((BattleUnit) sceneActors.get(k)).displayName != null) {
            					talkScreen.setFaceTable(((Monster) this.sceneActors.get(k)).frames[0]);
            					entryAnimPlaying = true;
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
			choiceConfirmed = false;
			menuCursor = 0; 
			screenLocked = true;  
			
			if(buttonRectsImage == null) { 
				buttonRectsImage = GameUtils.loadImage("/UI/ui_1.png");
			}
		} else if(keyInput.isPressed(8192)) {
            gameState = 15;  
            menuCursor = 0; 
            screenLocked = true;    
            
            slideOpening = true;
            slideMoving = true; 
            menuAnimStep = 0;
            
	    	buttonRectsImage = GameUtils.loadImage("/UI/ui_1.png");
	    	largeFaces = GameUtils.loadImage("/face/image.png"); 
	    	smallFaces = GameUtils.loadImage("/face/face_mini.png"); 
	    	
	    	slotSheet = GameUtils.loadImage("/UI/ui_3.png");

	    	heroAnim = player.animation;
		} else {  
            boolean touched = false;
            
            // Contact is skipped in free mode. Only the first active monster within 14 is taken;
            // instanceId -2 marks it for dialog.
            if(mapMonsters != null && !freeMove) { 
            	for (int k = 0; k < mapMonsters.getSize(); k++) { 
                    if (!((Monster) mapMonsters.get(k)).vanished && !((Monster) mapMonsters.get(k)).blinking) { 
                        if (GameUtils.approxDistance(
                        		player.screenX, player.screenY, ((BattleUnit) mapMonsters.get(k)).screenX,
                                ((BattleUnit) mapMonsters.get(k)).screenY) <= 14) {
                        	((Monster) mapMonsters.get(k)).startRespawn();
                        	((Monster) mapMonsters.get(k)).engaged = true;

                        	if(((Monster) mapMonsters.get(k)).instanceId == -2) {
                        		specialEncounter = true; 
                        	} else {
                        		specialEncounter = false; 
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
    private static Image loadBattleBackground() {
        try {
            for (int i = 0; i < mapDescs.length; i++) {
                if (GameMap.mapTitle.equals(mapDescs[i][1])) {
                    return Image.createImage("/" + mapDescs[i][mapDescs[i].length - 1] + ".png");
                }
            }
        } catch (Exception exception) {
        }
        return null;
    }

    private void releaseResources() {
        slotSheet = null;
        buttonRectsImage = null;
        cellRectsImage = null;
        arrowAnimation = null;
        shadowImage = null;
        softKeyImage = null;
        gameMap.release();
        for (int i = 0; i < sceneActors.getSize(); i++) {
            ((BattleUnit) sceneActors.get(i)).animation = null;
        }
        for (int i = 0; i < mapMonsters.getSize(); i++) {
            ((BattleUnit) mapMonsters.get(i)).animation = null;
        }
        player.animation = null;
        heroAnim = null;
        Sprite.clearCache();
        System.gc();
    }

    // 分阶段加载: 先释放旧资源, 再载入新场景
    private void updateLoading() throws IOException {
        drawLoadingScreen();
        switch (loadProgress) {
            case 1:
                loadProgress = 24;
                break;
            case 25:
                releaseResources();
                loadProgress = 49;
                break;
            case 50:
                initMenu();
                loadProgress = 99;
                break;
            case 100:
                loadProgress = 0;
                gameState = 2;
                break;
            default:
                break;
        }
        loadProgress++;
    }

    /**
     * Column 2 holds the weather (0 none, 1 snow, 2 clouds, 3 flashes); 0 for an unlisted map.
     */
    private static int findMapWeather() {
        int weather = 0;
        for (int i = 0; i < mapDescs.length; i++) {
            if (mapDescs[i][1].equals(GameMap.mapTitle)) {
                weather = Integer.parseInt(mapDescs[i][2]);
                break;
            }
        }
        return weather;
    }

    /**
     * Runs only at menu stage 1 with no exit pending; the cursor wraps at both ends. Entries are
     * matched by label text, so their order may change but their text may not. Several entries
     * also accept charge 11.
     */
    private void handlePauseMenu() throws IOException {
        boolean on = true;
        if (!showing && pauseMenuStep == 1) {
            if (keyInput.isPressed(16388)) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = GameText.pauseMenu.length - 1;
                }
            } else if (keyInput.isPressed(131328)) {
                menuCursor++;
                if (menuCursor >= GameText.pauseMenu.length) {
                    menuCursor = 0;
                }
            } else if (keyInput.isPressed(266272)) {
                pressConfirmButton(0);
                if (GameText.pauseMenu[menuCursor].equals("\u6b63\u7248\u6fc0\u6d3b")) {
                    if (!isChargeValid(10)) {
                        showing = true;
                        chargeIndex = 10;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u589e\u503c\u5957\u9910")) {
                    if (!isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 11;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u53cc\u500d\u7ecf\u9a8c")) {
                    if (!isChargeValid(2) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 2;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u56db\u500d\u6389\u7387")) {
                    if (!isChargeValid(3) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 3;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u5373\u65f6\u5b58\u6863")) {
                    if (!isChargeValid(1) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 1;
                        setState(gameState);
                    } else {
                        selectedItem = 0;
                        openSaveMenu();
                        saveListStep = 1;
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u6e38\u620f\u97f3\u4e50")) {
                    // on is always true, so this just flips the flag.
                    musicEnabled = musicEnabled ? false : on;
                    updateMusic();
                } else if (GameText.pauseMenu[menuCursor].equals("\u8bfb\u53d6\u8fdb\u5ea6")) {
                    selectedItem = 0;
                    openSaveMenu();
                    // Set after openSaveMenu so the screen opens in load mode.
                    saveListOpen = false;
                    loadListOpen = true;
                    scanningSaves = false;
                    scriptRunning = false;
                } else if (GameText.pauseMenu[menuCursor].equals("\u9000\u51fa\u6e38\u620f")) {
                    nextScreen = 6;
                    startTransition(0, 0, 0, false);
                    pauseMenuStep = 2;
                    screenLocked = false;
                    scriptRunning = false;
                }
            } else if (keyInput.isPressed(8192)) {
                pressCancelButton(0);
                pauseMenuStep = 2;
                screenLocked = false;
            }
        }
    }
    
    /**
     * With slideOpening true the slots open: the row moves up 16 px per frame to slideEndY, then
     * spreads over slideSpreadSteps frames. With it false they close, then the state switches to 10. If
     * laneHeight were 40, slideStartY is 140 and slideEndY is (320-160-3)/2 = 78, so the move takes
     * four frames (124, 108, 92, then clamped to 78).
     */
    private void drawBagMenu() { 
    	gameMap.draw(screenGraphics);
    	
    	if(slideMoving) {
    		if(slideOpening) { 
        		switch(menuAnimStep) { 
        			case 0: 
        				 slideY = slideStartY; 
        				 slideSpread = 0; 
        				 menuAnimStep++;
        				 break;
        			case 1: 
        				 slideY -= 16;
        				 if(slideY <= slideEndY) {
        					 slideY = slideEndY;
        					 menuAnimStep++;
        				 }
        				 break;
        			case 2: 
        				 slideSpread++;
        				 if(slideSpread >= slideSpreadSteps) {
        					 slideMoving = false;
        					 menuAnimStep = 0; 
        				 } 
	        			 break;
        			default:
        				 break;
        		}
        	} else {
        		switch(menuAnimStep) {
        			case 0:
        				 slideY = slideEndY; 
        				 slideSpread = slideSpreadSteps;
        				 menuAnimStep++; 
        				 break;
        			case 1: 
	        			 slideSpread--;
	        			 if(slideSpread <= 0) {
	        				 menuAnimStep++; 
	        				 slideSpread = 0; 
	        			 } 
	        			 break;
        			case 2:
        				slideY = slideStartY;
        				slideMoving = false;
        				screenLocked = false;
        				
        				gameState = 10;		// 立即切换状态
        				buttonRectsImage = null; 
        				menuAnimStep = 0;
	        		    return; 
        			default:
        				break;
        		}
        	}
    		// Drawn from the last lane down so lower lanes paint on top. slideSpread 0 stacks every
    		// slot at slideY; slideSpreadSteps gives full spacing.
    		for (int lane = slideLanes.length - 1; lane >= 0; lane--) {
        		// 根据位置画出
        		drawSlotFrame(lane, laneX, slideY + (laneHeight * lane + (lane - 1) * laneGap) * slideSpread / slideSpreadSteps, false); 
        	}
        } else {
        	for (int lane = slideLanes.length - 1; lane >= 0; lane--) {
        		// 根据位置画出
        		int laneY = laneHeight * lane + (lane - 1) * laneGap + slideEndY; 
        		drawSlotFrame(lane, laneX, laneY, menuCursor == lane); 
        	} 
        }
	}

	// 背包菜单
    private void handleBagMenuInput() {
    	// The four entries 0 to 3 match the four slot lanes drawn by drawBagMenu.
    	if(slideMoving) {			// 如果在移动则禁止控制
    		return;
    	}
    	
    	if (keyInput.isPressed(16388)) {
    		menuCursor--;
    		if(menuCursor < 0) {
    			menuCursor = 3;						// 回到最后一项
    		}
    	} else if (keyInput.isPressed(131328)) {
    		menuCursor++;
    		if(menuCursor > 3) { 						// 回到第一项
    			menuCursor = 0; 
    		}
    	} else if (keyInput.isPressed(266272)) {
    		switch (menuCursor) {
    			case 0:
    				selectedItem = 0; 
    				gameState = 17;
    				heroAnim = player.animation;
    			break; 
    			case 1:
    				gameState = 18;
    				listOffset = 0; 
    				skillHeroIndex = 0; 
    				activeTab = 0; 
					selectedItem = 0; 
    				partyHeroes.cursor = 0; 
    				skillScroll = 0;
    				skillHeroIndex = 0;
    				
    				// Reads the first equipped entry as a Hero; a description is set only when it
    				// has skills.
    				if(((Hero) partyHeroes.get(0)).skills != null &&
    						((Hero) partyHeroes.get(0)).skills.getSize() != 0) {
	    				textBox.setText(actionTable.getDescription(((int[])((Hero) partyHeroes.get(0)).skills.get(0))[0]));
	    			   	textBox.wrapText(font, 1, panelWidth - 10, 50);
    				}
    			break; 
    			case 2:
    				resetTimer(); 
    					
    				gameState = 19;
    				visibleItems = playerItems;
    				smallFaces = GameUtils.loadImage("/face/face_mini.png"); 
    				signedDigitsImage = GameUtils.loadImage("/UI/ui_4.png"); 
    				listScroll = 0;
    				selectedItem = 0; 
    				visibleItems.cursor = 0;
    			break;
    			case 3:
    				gameState = 20;
    			break;
    			default:
    			break;
    		}	
    		
    		resetTimer();
        } else if(keyInput.isPressed(8192)) {
        	// Starts the closing slide; drawBagMenu then switches to state 10.
        	slideOpening = false; 
        	slideMoving = true;  
        	
        	menuCursor = 0; 
        	slotSheet = null; 
        	largeFaces = null; 
        	smallFaces = null; 
        	BattleScene.stateImage = null; 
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
                activeTab--;
                if (activeTab < 0) {
                    activeTab = 0;
                    listOffset--;
                    if (listOffset < 0) {
                        // Wrapping left from the first hero lands on the last one. A party of 5
                        // gives column 2 and listOffset 2 (hero 4). A party of 2 gives column 1
                        // and listOffset 0.
                        activeTab = 2 < partyHeroes.getSize() - 1 ? 2 : partyHeroes.getSize() - 1;
                        listOffset = partyHeroes.getSize() - 3 >= 0 ? partyHeroes.getSize() - 3 : 0;
                    }
                }
                // The preview is rebuilt for the newly selected hero, and selectedItem returns to
                // the first slot.
                heroAnim = new AnimationPlayer(new Sprite(new StringBuffer().append("/hero/")
                        .append(padNumber(((BattleUnit) partyHeroes.get(listOffset + activeTab)).unitId, 2)).append(".j10").toString()));
                selectedItem = 0;
            } else if (keyInput.isPressed(65600)) {
                resetTimer();
                dirty = true;
                activeTab++;
                // Past the third column or the last hero, the window scrolls instead. Scrolling
                // past the last full window wraps to the first hero.
                if (activeTab > 2 || activeTab > partyHeroes.getSize() - 1) {
                    activeTab = 2 < partyHeroes.getSize() - 1 ? 2 : partyHeroes.getSize() - 1;
                    listOffset++;
                    if (listOffset > partyHeroes.getSize() - 3) {
                        activeTab = 0;
                        listOffset = 0;
                    }
                }
                heroAnim = new AnimationPlayer(new Sprite(new StringBuffer().append("/hero/")
                        .append(padNumber(((BattleUnit) partyHeroes.get(listOffset + activeTab)).unitId, 2)).append(".j10").toString()));
                selectedItem = 0;
            } else if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                dialogState++;
                visibleItems = collectItems(selectedItem, (Hero) partyHeroes.get(activeTab + listOffset));
                visibleItems.cursor = 0;
                listCursor = 0;
                // An equippedIds[] value above zero marks an occupied slot.
                if (((Hero) partyHeroes.get(activeTab + listOffset)).equippedIds[selectedItem] > 0) {
                    // an occupied slot gets an "unequip" entry at the top
                    visibleItems.insert(0, new int[]{-100, 1});
                    // If there are other items, the cursor starts on the first of them rather than
                    // on the unequip entry.
                    if (visibleItems.getSize() > 1) {
                        visibleItems.cursor = 1;
                        listCursor = 1;
                    }
                }
                listScroll = 0;
                // Loaded once and kept until the screen is left, where it is set to null.
                if (signedDigitsImage == null) {
                    signedDigitsImage = GameUtils.loadImage("/UI/ui_4.png");
                }
                frameCounter = 0;
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                pressCancelButton(dialogState);
                menuCursor = 0;
                gameState = 15;
                selectedItem = 0;
                skillHeroIndex = 0;
                listOffset = 0;
                activeTab = 0;
                heroAnim = null;
                signedDigitsImage = null;
            }
        } else if (dialogState == 1) {
            if (keyInput.isPressed(16388)) {
                resetTimer();
                dirty = true;
                listCursor--;
                if (listCursor < 0) {
                    // listCursor is the row in the visible window, and the list index is
                    // listScroll + listCursor.
                    listScroll--;
                    listCursor = 0;
                    if (listScroll < 0) {
                        // Wrapping past the top shows the last page with the cursor on its last
                        // row. 7 items and 4 rows give listScroll 3 and listCursor 3. 2 items give
                        // listScroll 0 and listCursor 1.
                        listScroll = visibleItems.getSize() - visibleRows;
                        if (listScroll < 0) {
                            listScroll = 0;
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
                    listScroll++;
                    listCursor = visibleRows - 1;
                    if (listCursor >= visibleItems.getSize()) {
                        listCursor = visibleItems.getSize() - 1;
                    }
                    // If the window would run past the end, the cursor wraps to the first item.
                    if (listScroll + visibleRows > visibleItems.getSize()) {
                        listScroll = 0;
                        listCursor = 0;
                    }
                }
            } else if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() != 0) {
                    // A negative id marks the unequip entry inserted at level 0.
                    if (((int[]) visibleItems.get(listScroll + listCursor))[0] < 0) {
                        // unequip: the item goes back to the inventory
                        dialogState--;
                        // Return the old piece before applyTo() runs, because applyTo() replaces
                        // equippedIds[selectedItem] and the old id could not be read afterwards.
                        addItem(((Hero) partyHeroes.get(listOffset + activeTab)).equippedIds[selectedItem], 1);
                        // The slot goes in negated and shifted by one so that slot 0 is still
                        // negative: slot 0 gives -1, slot 2 gives -3.
                        attributeTable.applyTo(-selectedItem - 1, (Hero) partyHeroes.get(listOffset + activeTab));
                        // Pull the window back so the last page is full: 5 items with 4 page rows
                        // give listScroll 1.
                        if (listScroll + itemsPerPage >= visibleItems.getSize() - 1) {
                            listScroll = visibleItems.getSize() - itemsPerPage;
                            if (listScroll < 0) {
                                listScroll = 0;
                            }
                        }
                        if (visibleItems.cursor >= visibleItems.getSize()) {
                            visibleItems.cursor = visibleItems.getSize() - 1;
                            if (visibleItems.cursor < 0) {
                                visibleItems.cursor = 0;
                            }
                        }
                        listCursor = visibleItems.cursor - listScroll;
                        statDeltas = new int[]{0, 0, 0, 0, 0};
                    } else if (attributeTable.getMinRank(((int[]) visibleItems.get(listScroll + listCursor))[0]) <= ((Hero) partyHeroes.get(activeTab + listOffset)).rank) {
                        dialogState--;
                        // An empty slot has nothing to return.
                        if (((Hero) partyHeroes.get(listOffset + activeTab)).equippedIds[selectedItem] > 0) {
                            addItem(((Hero) partyHeroes.get(listOffset + activeTab)).equippedIds[selectedItem], 1);
                        }
                        attributeTable.applyTo(((int[]) visibleItems.get(listCursor + listScroll))[0], (Hero) partyHeroes.get(listOffset + activeTab));
                        reduceItemCount(((int[]) visibleItems.get(listCursor + listScroll))[0], 1);
                        visibleItems = collectItems(selectedItem, (Hero) partyHeroes.get(activeTab + listOffset));
                        if (listScroll + itemsPerPage >= visibleItems.getSize() - 1) {
                            listScroll = visibleItems.getSize() - itemsPerPage;
                            if (listScroll < 0) {
                                listScroll = 0;
                            }
                        }
                        if (visibleItems.cursor >= visibleItems.getSize()) {
                            visibleItems.cursor = visibleItems.getSize() - 1;
                            if (visibleItems.cursor < 0) {
                                visibleItems.cursor = 0;
                            }
                        }
                        listCursor = visibleItems.cursor - listScroll;
                        statDeltas = new int[]{0, 0, 0, 0, 0};
                    }
                }
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                dirty = true;
                statDeltas = null;
                popupStep = 3;
                statDeltas = new int[]{0, 0, 0, 0, 0};
            }
        } else if (dialogState == 2) {
            if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                pressConfirmButton(2);
                // Return the old piece first, because applyTo() replaces it.
                addItem(((Hero) partyHeroes.get(listOffset + activeTab)).equippedIds[selectedItem], 1);
                attributeTable.applyTo(((int[]) visibleItems.get(listCursor + listScroll))[0], (Hero) partyHeroes.get(listOffset + activeTab));
                reduceItemCount(((int[]) visibleItems.get(listCursor + listScroll))[0], 1);
                visibleItems = collectItems(selectedItem, (Hero) partyHeroes.get(activeTab + listOffset));
                if (listScroll + itemsPerPage >= visibleItems.getSize() - 1) {
                    listScroll = visibleItems.getSize() - itemsPerPage;
                    if (listScroll < 0) {
                        listScroll = 0;
                    }
                }
                if (visibleItems.cursor >= visibleItems.getSize()) {
                    visibleItems.cursor = visibleItems.getSize() - 1;
                    if (visibleItems.cursor < 0) {
                        visibleItems.cursor = 0;
                    }
                }
                listCursor = visibleItems.cursor - listScroll;
                statDeltas = new int[]{0, 0, 0, 0, 0};
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                dirty = true;
                pressCancelButton(2);
                dialogState--;
                statDeltas = new int[]{0, 0, 0, 0, 0};
            }
        }
    }

    // Skill screen: browse heroes left/right and their skills up/down.
    private void handleSkillInput() {
        int lastTab = 2;
        if (dialogState == 0) {
            if (keyInput.isPressed(16388)) {
                resetTimer();
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 0;
                    this.skillScroll--;
                    if (this.skillScroll < 0) {
                        // Wrapping above the first skill shows the last page. 7 skills and 5 rows
                        // give skillScroll 2 and row 4. With 3 skills the scroll stays 0 and the
                        // row is 2.
                        this.skillScroll = ((Hero) partyHeroes.get(skillHeroIndex)).skills.getSize() - visibleSkillRows;
                        selectedItem = visibleSkillRows - 1;
                        if (this.skillScroll < 0) {
                            this.skillScroll = 0;
                            selectedItem = ((Hero) partyHeroes.get(skillHeroIndex)).skills.getSize() - 1;
                        }
                    }
                }
                // A hero without skills keeps the previous description, since there is no entry to
                // read.
                if (((Hero) partyHeroes.get(listOffset + activeTab)).skills != null && ((Hero) partyHeroes.get(listOffset + activeTab)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) partyHeroes.get(listOffset + activeTab)).skills.get(this.skillScroll + selectedItem))[0]));
                    // Wrapped to panelWidth - 10, which is 166 pixels with the default width.
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(131328)) {
                resetTimer();
                selectedItem++;
                if (selectedItem >= visibleSkillRows) {
                    selectedItem = visibleSkillRows - 1;
                    this.skillScroll++;
                    // Scrolling past the last skill wraps to the first.
                    if (visibleSkillRows + this.skillScroll > ((Hero) partyHeroes.get(skillHeroIndex)).skills.getSize()) {
                        this.skillScroll = 0;
                        selectedItem = 0;
                    }
                }
                // With fewer skills than rows, the cursor wraps before it reaches visibleSkillRows.
                if (selectedItem > ((Hero) partyHeroes.get(skillHeroIndex)).skills.getSize() - 1) {
                    selectedItem = 0;
                }
                if (((Hero) partyHeroes.get(listOffset + activeTab)).skills != null && ((Hero) partyHeroes.get(listOffset + activeTab)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) partyHeroes.get(listOffset + activeTab)).skills.get(this.skillScroll + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(32784)) {
                resetTimer();
                activeTab--;
                if (activeTab < 0) {
                    activeTab = 0;
                    listOffset--;
                    if (listOffset < 0) {
                        // The same as min(2, party size - 1).
                        activeTab = 2 >= partyHeroes.getSize() - 1 ? partyHeroes.getSize() - 1 : lastTab;
                        listOffset = partyHeroes.getSize() - 3 >= 0 ? partyHeroes.getSize() - 3 : 0;
                    }
                }
                // Up and down read skills through skillHeroIndex, so it must follow the column
                // change.
                skillHeroIndex = listOffset + activeTab;
                selectedItem = 0;
                this.skillScroll = 0;
                if (((Hero) partyHeroes.get(listOffset + activeTab)).skills != null && ((Hero) partyHeroes.get(listOffset + activeTab)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) partyHeroes.get(listOffset + activeTab)).skills.get(this.skillScroll + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(65600)) {
                resetTimer();
                activeTab++;
                if (activeTab > 2 || activeTab > partyHeroes.getSize() - 1) {
                    activeTab = 2 >= partyHeroes.getSize() - 1 ? partyHeroes.getSize() - 1 : lastTab;
                    listOffset++;
                    if (listOffset > partyHeroes.getSize() - 3) {
                        activeTab = 0;
                        listOffset = 0;
                    }
                    if (partyHeroes.getSize() < 3) {
                        listOffset = 0;
                    }
                }
                skillHeroIndex = listOffset + activeTab;
                selectedItem = 0;
                this.skillScroll = 0;
                if (((Hero) partyHeroes.get(listOffset + activeTab)).skills != null && ((Hero) partyHeroes.get(listOffset + activeTab)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) partyHeroes.get(listOffset + activeTab)).skills.get(this.skillScroll + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                pressCancelButton(dialogState);
                gameState = 15;
                selectedItem = 0;
                listOffset = 0;
                activeTab = 0;
            }
        }
    }

    // Item screen: level 0 picks the item, level 1 picks use/sell, level 2 picks a target or a quantity.
    private void handleItemInput() {
        if (dialogState == 0) {
            if ((newKeyBits & 0x404) != 0) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() > 0) {
                    visibleItems.cursor--;
                    if (visibleItems.cursor < 0) {
                        // Wrapping to the last item puts it on the bottom row: 9 items and 4 page
                        // rows give cursor 8 and listScroll 5.
                        visibleItems.cursor = visibleItems.getSize() - 1;
                        listScroll = visibleItems.cursor - itemsPerPage + 1;
                    }
                    if (listScroll < 0) {
                        listScroll = 0;
                    }
                    if (visibleItems.cursor < listScroll) {
                        listScroll = visibleItems.cursor;
                    }
                    // selectedItem is the row on the page, and the item index is listScroll +
                    // selectedItem.
                    selectedItem = visibleItems.cursor - listScroll;
                }
            }
            if ((newKeyBits & 0x4100) != 0) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() > 0) {
                    visibleItems.cursor++;
                    if (visibleItems.cursor > visibleItems.getSize() - 1) {
                        visibleItems.cursor = 0;
                        listScroll = 0;
                    }
                    // Keep the cursor on the page: cursor 6 with listScroll 2 and 4 page rows moves
                    // listScroll to 3.
                    if (visibleItems.cursor > listScroll + itemsPerPage - 1) {
                        listScroll = visibleItems.cursor - itemsPerPage + 1;
                    }
                    selectedItem = visibleItems.cursor - listScroll;
                }
            } else if ((newKeyBits & 0x810) != 0) {
                resetTimer();
                dirty = true;
                activeTab--;
                if (activeTab < 0) {
                    activeTab = 2;
                }
                selectedItem = 0;
                visibleItems.cursor = 0;
                listScroll = 0;
                // Columns 0..2 are categories. Column 0 reads medicineTable and the others read
                // attributeTable. applyCategory replaces visibleItems, which is why the cursor and
                // scroll are reset first.
                applyCategory(activeTab);
                resetKeys(2);
            } else if ((newKeyBits & 0x2040) != 0) {
                resetTimer();
                dirty = true;
                activeTab++;
                if (activeTab > 2) {
                    activeTab = 0;
                }
                selectedItem = 0;
                visibleItems.cursor = 0;
                listScroll = 0;
                applyCategory(activeTab);
                resetKeys(2);
            } else if (!keyInput.isPressed(32) && !keyInput.isPressed(4096) && !keyInput.isPressed(262144)) {
                if (keyInput.isPressed(8192)) {
                    resetTimer();
                    dirty = true;
                    pressCancelButton(dialogState);
                    gameState = 15;
                    selectedItem = 0;
                    playerItems.cursor = 0;
                    activeTab = 0;
                    listScroll = 0;
                    signedDigitsImage = null;
                }
            } else {
                resetTimer();
                dirty = true;
                pressConfirmButton(dialogState);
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
            if ((newKeyBits & 0x404) != 0) {
                resetTimer();
                listCursor--;
                if (listCursor < 0) {
                    listCursor = 1;
                }
                resetKeys(2);
            } else if ((newKeyBits & 0x4100) != 0) {
                listCursor++;
                if (listCursor > 1) {
                    listCursor = 0;
                }
                resetTimer();
                resetKeys(2);
            } else if (keyInput.isPressed(8192)) {
                pressCancelButton(dialogState);
                resetTimer();
                dialogState--;
                listCursor = 0;
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(32) || keyInput.isPressed(262144)) {
                pressConfirmButton(dialogState);
                if (visibleItems.getSize() == 0) {
                    keyInput.reset();
                    return;
                }
                dialogState++;
                itemCursor = 0;
                if (activeTab == 0) {
                    candidates = this.partyHeroes;
                    if (listCursor == 0) {
                        // items 16..25 cannot be used from this menu
                        if (((int[]) visibleItems.get(visibleItems.cursor))[0] >= 16 && ((int[]) visibleItems.get(visibleItems.cursor))[0] <= 25) {
                            candidates = null;
                            dialogState--;
                        }
                        // item 26 acts on the whole party at once
                        if (((int[]) visibleItems.get(visibleItems.cursor))[0] == 26) {
                            int i = 0;
                            for (int k = 0; k < this.partyHeroes.getSize(); k++) {
                                if (((Hero) this.partyHeroes.get(k)).rank == 30) {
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
                                SkillTable itemTable = GameCore.medicineTable;
                                ObjectList party = this.partyHeroes;
                                for (int k = 0; k < party.getSize(); k++) {
                                    itemTable.applyEffect(26, (Hero) party.get(k));
                                }
                                // This leaves level 2 for level 1. The decrement below drops to
                                // level 0 once the last 26 is gone.
                                dialogState--;
                                reduceItemCount(26, 1);
                                // The last item in the list was used up, so move the cursor back
                                // one row and pull the page up.
                                if (visibleItems.getSize() <= visibleItems.cursor) {
                                    listScroll = visibleItems.getSize() - itemsPerPage;
                                    if (listScroll < 0) {
                                        listScroll = 0;
                                    }
                                    visibleItems.cursor = visibleItems.cursor == 0 ? 0 : visibleItems.cursor - 1;
                                }
                                // If the cursor no longer points at item 26, its stack is gone and
                                // the menu falls back to the item list.
                                if (((int[]) visibleItems.get(visibleItems.cursor))[0] != 26) {
                                    listScroll = visibleItems.getSize() - itemsPerPage;
                                    if (listScroll < 0) {
                                        listScroll = 0;
                                    }
                                    dialogState--;
                                }
                            }
                        }
                    } else if (listCursor == 0 && GameCore.medicineTable.getPrice(((int[]) visibleItems.get(visibleItems.cursor))[0]) < 0) {
                        candidates = null;
                        dialogState--;
                    }
                } else {
                    // Equipment targets are only the heroes that canEquip() accepts, so
                    // candidates can be empty. The confirm path checks for that.
                    candidates = new ObjectList();
                    for (int i = 0; i < this.partyHeroes.getSize(); i++) {
                        if (attributeTable.canEquip(((int[]) visibleItems.get(visibleItems.cursor))[0], (Hero) this.partyHeroes.get(i))) {
                            candidates.add((Hero) this.partyHeroes.get(i));
                        }
                    }
                    // Selling a piece with a negative price goes back to level 1 instead of
                    // opening the prompt.
                    if (listCursor != 0 && listCursor == 1 && attributeTable.getPrice(((int[]) visibleItems.get(visibleItems.cursor))[0]) < 0) {
                        candidates = null;
                        dialogState--;
                    }
                }
            }
        } else if (dialogState == 2) {
            // Keys count only while the target prompt (targetStep 2) or the quantity prompt
            // (quantityStep 1) is open. Otherwise they are cleared so they cannot act after the
            // prompt closes.
            if (targetStep != 2 && !quantityMode || quantityMode && quantityStep != 1) {
                keyInput.reset();
                return;
            }
            if ((newKeyBits & 0x404) != 0) {
                resetTimer();
                if (quantityMode) {
                    // up raises the quantity by ten
                    if (this.quantity == ((int[]) visibleItems.get(visibleItems.cursor))[1]) {
                        // At the cap only the units are kept: owning 23 with quantity 23 gives 3,
                        // and owning 20 gives 0, which becomes 1 below.
                        this.quantity %= 10;
                    } else {
                        this.quantity += 10;
                        // Going past the owned amount or past 99 wraps to 1: owning 15 with
                        // quantity 7 gives 17, so 1.
                        if (this.quantity > ((int[]) visibleItems.get(visibleItems.cursor))[1] || this.quantity > 99) {
                            this.quantity = 1;
                        }
                    }
                    if (this.quantity == 0) {
                        this.quantity = 1;
                    }
                } else {
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = candidates.getSize() - 1;
                    }
                }
                resetKeys(2);
            } else if ((newKeyBits & 0x4100) != 0) {
                resetTimer();
                if (quantityMode) {
                    // down lowers the quantity by ten
                    if (this.quantity < 10) {
                        this.quantity = ((int[]) visibleItems.get(visibleItems.cursor))[1];
                        if (this.quantity > 99) {
                            this.quantity = 99;
                        }
                    } else {
                        this.quantity -= 10;
                    }
                    if (this.quantity == 0) {
                        this.quantity = 1;
                    }
                } else {
                    itemCursor++;
                    if (itemCursor >= candidates.getSize()) {
                        itemCursor = 0;
                    }
                }
                resetKeys(2);
            } else if ((newKeyBits & 0x810) != 0) {
                resetTimer();
                if (quantityMode) {
                    this.quantity--;
                    // Going below 1 wraps to the largest allowed value, which is 99 or the owned
                    // amount if that is smaller.
                    if (this.quantity <= 0) {
                        this.quantity = 99;
                        if (this.quantity > ((int[]) visibleItems.get(visibleItems.cursor))[1]) {
                            this.quantity = ((int[]) visibleItems.get(visibleItems.cursor))[1];
                        }
                    }
                }
                resetKeys(2);
            } else if ((newKeyBits & 0x2040) != 0) {
                resetTimer();
                if (quantityMode) {
                    this.quantity++;
                    // Going past 99 or the owned amount wraps to 1, so the quantity stays in
                    // 1..min(99, owned).
                    if (this.quantity > 99 || this.quantity > ((int[]) visibleItems.get(visibleItems.cursor))[1]) {
                        this.quantity = 1;
                    }
                }
                resetKeys(2);
            } else if (keyInput.isPressed(8192)) {
                pressCancelButton(dialogState);
                resetTimer();
                itemCursor = 0;
                if (!quantityMode) {
                    targetStep = 3;
                } else {
                    quantityStep = 2;
                }
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(32) || keyInput.isPressed(262144)) {
                resetTimer();
                // The prompt is closed before acting, so the returns below leave it closed unless
                // they set targetStep back to 2.
                if (!quantityMode) {
                    targetStep = 3;
                } else {
                    quantityStep = 2;
                }
                choiceConfirmed = true;
                pressConfirmButton(dialogState);
                if (listCursor == 1) {
                    // selling: the money is added for the chosen quantity
                    if (activeTab != 0 && attributeTable.getPrice(((int[]) visibleItems.get(visibleItems.cursor))[0]) > 0 || activeTab == 0 && GameCore.medicineTable.getPrice(((int[]) visibleItems.get(visibleItems.cursor))[0]) > 0) {
                        if (activeTab == 0) {
                            int amount = this.quantity;
                            // Sale value is price times quantity divided by ten, truncated: price
                            // 35 and quantity 3 give 105 / 10 = 10.
                            addItem(-1, GameCore.medicineTable.getPrice(((int[]) visibleItems.get(visibleItems.cursor))[0]) * amount / 10);
                            reduceItemCount(((int[]) visibleItems.get(visibleItems.cursor))[0], this.quantity);
                        } else {
                            int amount = this.quantity;
                            addItem(-1, attributeTable.getPrice(((int[]) visibleItems.get(visibleItems.cursor))[0]) * amount / 10);
                            reduceItemCount(((int[]) visibleItems.get(visibleItems.cursor))[0], this.quantity);
                        }
                        applyCategory(activeTab);
                        quantityStep = 0;
                        dialogState = 0;
                        clampItemCursor();
                        // Pull the page up so it does not end past the shortened list.
                        if (listScroll + itemsPerPage > visibleItems.getSize()) {
                            listScroll = visibleItems.getSize() - itemsPerPage;
                            if (listScroll < 0) {
                                listScroll = 0;
                                return;
                            }
                        }
                        return;
                    }
                } else {
                    // No hero can take the piece, so the prompt closes without using anything.
                    if (candidates.getSize() <= 0) {
                        itemCursor = 0;
                        targetStep = 3;
                        return;
                    }
                    if (activeTab == 0) {
                        int maxed;
                        // item 27 needs a skill below level 10 other than skill 29
                        if (((int[]) visibleItems.get(visibleItems.cursor))[0] == 27) {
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
                        // is skill 29. targetStep 2 keeps the target prompt open and nothing is
                        // used.
                        if ((((int[]) visibleItems.get(visibleItems.cursor))[0] != 27 || maxed != 0) && ((int[]) visibleItems.get(visibleItems.cursor))[0] == 27) {
                            targetStep = 2;
                            return;
                        }
                        GameCore.medicineTable.applyEffect(((int[]) visibleItems.get(visibleItems.cursor))[0], (Hero) candidates.get(itemCursor));
                        reduceItemCount(((int[]) visibleItems.get(visibleItems.cursor))[0], 1);
                        applyCategory(activeTab);
                        if (listScroll + itemsPerPage > visibleItems.getSize()) {
                            listScroll = visibleItems.getSize() - itemsPerPage;
                            if (listScroll < 0) {
                                visibleItems.cursor = 0;
                                listScroll = 0;
                            }
                        }
                    } else if (attributeTable.getMinRank(((int[]) visibleItems.get(visibleItems.cursor))[0]) <= ((Hero) candidates.get(itemCursor)).rank) {
                        // Read the slot before applyTo() replaces it, so the piece taken off can be
                        // returned.
                        int previous = ((Hero) candidates.get(itemCursor)).getEquippedId(attributeTable.getSlot(((int[]) visibleItems.get(visibleItems.cursor))[0]));
                        attributeTable.applyTo(((int[]) visibleItems.get(visibleItems.cursor))[0], (Hero) candidates.get(itemCursor));
                        reduceItemCount(((int[]) visibleItems.get(visibleItems.cursor))[0], 1);
                        // the replaced piece goes back to the inventory
                        if (previous >= 100 && previous <= 200) {
                            addItem(previous, 1);
                        }
                        applyCategory(activeTab);
                    } else {
                        targetStep = 2;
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
        if (selectedItem + listScroll >= visibleItems.getSize() || visibleItems.cursor >= visibleItems.getSize()) {
            // Step back one row, then pull selectedItem up until it lands on an item. With 5 items
            // left, listScroll 2 and selectedItem 3 become listScroll 1 and cursor 4.
            listScroll--;
            if (listScroll < 0) {
                listScroll = 0;
            }
            while (selectedItem + listScroll >= visibleItems.getSize() && visibleItems.getSize() > 0) {
                selectedItem--;
            }
            if (visibleItems.getSize() == 0) {
                listScroll = 0;
                selectedItem = 0;
            }
        }
        // After this the cursor and the page row agree again.
        visibleItems.cursor = listScroll + selectedItem;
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
        int innerH = panelHeight - 20 - cellRects[cellOkRow][colHeight];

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
                rowBoxColor = 16762219;
                portraitSrcShift = 0;
            } else {
                drawFramedRect(contentX + 4, rowY, innerW - 8,
                        rowH, 16764270);
                rowBoxColor = 13927538;
                portraitSrcShift = cellRects[rowBase][colWidth] + 1;
            }

            if (i < partyHeroes.getSize()) {
                drawBox(contentX + 8 + 2, rowY + 1 + 2,
                        rowH - 2 - 4,
                        rowH - 2 - 4, 6011604);

                // Ids 1001 to 1005 map to consecutive 40-pixel face cells, starting 10 pixels in.
                // 1006 reuses the cell of 1003 (x 90) and 1007 the cell of 1005 (x 170), the same
                // pairing drawHeroFace uses.
                if (((Hero) partyHeroes.get(i)).unitId <= 1005) {
                    GameUtils.drawImageClipped(screenGraphics, largeFaces,
                            contentX + 8 + 2, rowY + 1,
                            (((Hero) partyHeroes.get(i)).unitId - 1001) * 40 + 10,
                            10, 25, 30);
                } else if (((Hero) partyHeroes.get(i)).unitId == 1006) {
                    GameUtils.drawImageClipped(screenGraphics, largeFaces,
                            contentX + 8 + 2, rowY + 1, 90, 10, 25, 30);
                } else if (((Hero) partyHeroes.get(i)).unitId == 1007) {
                    GameUtils.drawImageClipped(screenGraphics, largeFaces,
                            contentX + 8 + 2, rowY + 1, 170, 10, 25, 30);
                }

                /* 右侧基本面板 名称 */
                GameUtils.drawImageClipped(screenGraphics, cellRectsImage,
                        contentX + 8 + (rowH - 2) + 3, rowY + 1,
                        cellRects[((Hero) partyHeroes.get(i)).getIconIndex() + rowBase][0] + portraitSrcShift,
                        cellRects[((Hero) partyHeroes.get(i)).getIconIndex() + rowBase][colY],
                        cellRects[((Hero) partyHeroes.get(i)).getIconIndex() + rowBase][colWidth],
                        cellRects[((Hero) partyHeroes.get(i)).getIconIndex() + rowBase][colHeight]);

                /* 右侧基本面板 : 符号 */
                GameUtils.drawImageRect(screenGraphics, cellRectsImage,
                        contentX + 8 + (rowH - 2) + 6 + cellRects[rowBase][colWidth],
                        rowY + 1, cellRects[headerRow]);

                drawFramedRect(contentX + 8 + (rowH - 2) + 9 + cellRects[rowBase + i][colWidth] + cellRects[headerRow][colWidth], rowY + 1, cellRects[bigDigitRow][colWidth] * 3,
                        cellRects[headerRow][colHeight], rowBoxColor);

                /*  右侧基本面板 level */
                int rank = ((Hero) partyHeroes.get(i)).rank;
                Graphics g = screenGraphics;
                // This is the same x as the bar drawn just above, so the rank lands inside the
                // bar, 2.5 bar units from its left edge (the bar is 3 units wide).
                int levelX = contentX + 8 + (rowH - 2) + 9 + cellRects[rowBase + i][colWidth] + cellRects[headerRow][colWidth];
                drawNumber(rank, g, cellRects[bigDigitRow][colWidth] * 5 / 2 + levelX, rowY + 2, 0, 8);
                // An inParty hero is a party member, and the coin marker flags that on the row.
                if (((Hero) partyHeroes.get(i)).inParty) {
                    GameUtils.drawImageRect(screenGraphics, buttonRectsImage, contentX + innerW - 8 - buttonRects[partyMarkIcon][colWidth], rowY + rowH - buttonRects[partyMarkIcon][colHeight] - 1, buttonRects[partyMarkIcon]);
                }
            }

            drawFrame(contentX + 8, rowY + 1, rowH - 2, rowH - 2);
        }

        /* 左侧确定按钮 */
        drawButton(screenGraphics, contentX + 4, contentY + innerH + 2,
                Buttons.confirm, confirmPressed[0]);

        /* 右侧取消按钮 */
        drawButton(screenGraphics, contentX + innerW - 4 - buttonRects[cancelButtonRow][colWidth], contentY + innerH + 2,
                Buttons.cancel, cancelPressed[0]);

        drawSlotFrame(3, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2, panelY - 17, true);
        // The message takes three frames to appear. Step 0 sizes it, step 1 waits one frame, and
        // only step 2 draws. Input only dismisses it at step 2.
        if (messageShown) {
            switch (menuAnimStep) {
                case 0:
                    ++menuAnimStep;
                    messageBoxHeight = cellRects[0][colWidth] * 3;
                    break;
                case 1:
                    ++menuAnimStep;
                    break;
                case 2:
                    drawPanel((240 - font.stringWidth(messageText) - cellRects[0][colWidth] * 2) / 2, (320 - messageBoxHeight) / 2, font.stringWidth(messageText) + cellRects[0][colWidth] * 2, messageBoxHeight);
                    screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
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

    private void handlePartyInput() {
        if (keyInput.isPressed(4) ||
                keyInput.isPressed(16384)) {
            --selectedItem;
            if (selectedItem < 0) {
                // With an empty list this wraps to -1.
                selectedItem = partyHeroes.getSize() - 1;
            }
        } else if (keyInput.isPressed(256) ||
                keyInput.isPressed(131072)) {

            ++selectedItem;
            if (selectedItem > partyHeroes.getSize() - 1) {
                selectedItem = 0;
            }
        } else if (keyInput.isPressed(8192)) {
            // While the message is fully shown, cancel only closes the message and stays on this
            // screen.
            if (messageShown && menuAnimStep == 2) {
                messageShown = false;
                menuAnimStep = 0;
                return;
            }
            pressCancelButton(dialogState);

            gameState = 15;
            selectedItem = 0;
        } else if (keyInput.isPressed(266272)) {
            // dirty makes the next draw repaint the map under the panel. pressConfirmButton runs
            // before the message check, so it also fires on the press that dismisses a message.
            dirty = true;
            pressConfirmButton(dialogState);
            if (messageShown && menuAnimStep == 2) {
                messageShown = false;
                menuAnimStep = 0;
                return;
            }

            // Row 0 can never be toggled; it only shows a message.
            if (selectedItem == 0) {
                // the first hero can never leave the party
                messageShown = true;
                messageText = "我可是主角！";
            } else if (!((Hero) partyHeroes.get(selectedItem)).inParty) {
                // Joining is capped at visibleRows, but leaving is always allowed.
                if (activeParty.getSize() >= visibleRows) {
                    messageShown = true;
                    messageText = "队伍已达到最大人数";
                } else {
                    ((Hero) partyHeroes.get(selectedItem)).inParty = true;
                    rebuildActiveParty();
                }
            } else {
                ((Hero) partyHeroes.get(selectedItem)).inParty = false;
                rebuildActiveParty();
            }
        }

        // Clearing input here means one press is handled once, not on every frame it is held.
        keyInput.reset();
    }

    /**
     * This rebuilds from scratch, so there are no duplicates. Only heroes that are both inParty
     * and recruited count, kept in partyHeroes order.
     */
    private void rebuildActiveParty() {
        activeParty = new ObjectList();

        for (int i = 0; i < partyHeroes.getSize(); ++i) {
            if (((Hero) partyHeroes.get(i)).inParty && ((Hero) partyHeroes.get(i)).recruited) {
                activeParty.add((Hero) partyHeroes.get(i));
            }
        }

    }

    /**
     * Heroes flagged recruited are the ones listed on the party screen.
     */
    private void rebuildPartyHeroes() {
        partyHeroes = new ObjectList();

        for (int i = 0; i < heroRoster.getSize(); ++i) {
            if (((Hero) heroRoster.get(i)).recruited) {
                partyHeroes.add((Hero) heroRoster.get(i));
            }
        }

    }


    private void runLoadStep() throws IOException {
        drawLoadingScreen();

        // loadProgress doubles as the load step counter and is bumped once per call. Step 1 loads the
        // map and UI images and jumps to 59. Step 60 builds the tables and heroes and jumps to 99.
        // Step 100 starts the level. The calls in between only draw the title, and every value
        // stays within byte range.
        switch (loadProgress) {
            case 1:
                musicHeldForLoad = true;
                updateMusic();

                mapMonsters = new ObjectList();
                mapDescs = GameUtils.readTable("/script/map_des.att");

                gameMap = new GameMap(this);
                mapPath = "/map/0101.j11";

                gameMap.load(mapPath);
                arrowAnimation = new AnimationPlayer(new Sprite("/UI/arrow.j10"));
                //底图阴影
                shadowImage = GameUtils.loadImage("/UI/shadow_map.png");
                cellRectsImage = GameUtils.loadImage("/UI/ui_2.png");
                softKeyImage = GameUtils.loadImage("/UI/s_menu.png");
                loadProgress = 58;
                break;
            case 60:
                medicineTable = new SkillTable("medicien");
                attributeTable = new AttributeTable("equipment");
                actionTable = new ActionTable("skill");
                heroData = GameUtils.parseShortTable("/script/hero.att", heroData);
                colorTable = GameUtils.parseIntTable3("/script/color.att", colorTable, 16);
                heroDescs = GameUtils.readTable("/script/hero_des.att");
                faceNames = GameUtils.readTable("/script/head_des.att");
                enemyGroupTable = GameUtils.parseShortTable("/script/mons.att", enemyGroupTable);
                activeParty = new ObjectList();
                partyHeroes = new ObjectList();
                heroRoster = new ObjectList();
                playerItems = new ObjectList();
                ownedEquipment = new ObjectList();
                visibleItems = new ObjectList();
                if (loadListOpen) {
                    try {
                        readSaveRecord(selectedItem);

                        player = (Hero) heroRoster.get(0);
                        leadHeroRank = player.rank;
                        heroAnim = player.animation;

                        sceneActors = new ObjectList();

                        initScriptEngine();
                        scriptEngine.loadStates(selectedItem + 1);
                        loadListOpen = false;

                        // Setting playStartMillis back by the value stored for this slot makes
                        // elapsed time measured from it continue from the saved amount instead of
                        // from zero.
                        playStartMillis = System.currentTimeMillis() - playTimes[selectedItem];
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
                            hero.inParty = true;
                            hero.recruited = true;
                        }

                        if (hero.inParty) {
                            activeParty.add(hero);
                        }

                        if (hero.recruited) {
                            partyHeroes.add(hero);
                        }

                        heroRoster.add(hero);
                    }

                    player = (Hero) heroRoster.get(0);
                    heroAnim = player.animation;
                    leadHeroRank = player.rank;

                    sceneActors = new ObjectList();

                    // The id -1 entry is the gold counter read by getGoldAmount, and a new game
                    // starts it at 0.
                    ownedEquipment.add(new int[]{-1, 0});

                    // Every save slot is read so the slot screen can show them. A slot that fails
                    // to read is logged and skipped.
                    for (int i = 0; i < saveSlots; ++i) {
                        try {
                            readSaveRecord(i);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    initScriptEngine();
                    currentMapPath = firstMapPath;
                }

                loadProgress = 98;
                break;
            // This step leaves loadProgress at 1 once the trailing increment runs, so setting gameState
            // to 10 here is what keeps the load sequence from starting over.
            case 100:
                loadProgress = 0;
                gameState = 10;
                scriptEngine.loadScript(currentMapPath);
                scriptRunning = true;
                screenLocked = false;
                //这边可以重置场景
                switch (findMapWeather()) {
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

                musicHeldForLoad = false;
                updateMusic();
                // A value of -1 in either coordinate means no saved position, and the hero keeps
                // wherever the map placed him.
                if (savedMapX != -1 && savedMapY != -1) {
                    player.screenX = savedMapX;
                    player.screenY = savedMapY;
                    freeMove = savedFreeMove;
                }
                break;
            default:
                break;
        }

        ++loadProgress;
    }

    /**
     * This returns the first id -1 entry. Without one it returns -1, which is below any
     * non-negative cost.
     */
    private static int getGoldAmount() {
        for (int i = 0; i < ownedEquipment.getSize(); i++) {
            // the bag entry with id -1 holds the gold amount
            if (((int[]) ownedEquipment.get(i))[0] == -1) {
                return ((int[]) ownedEquipment.get(i))[1];
            }
        }

        return -1;
    }

    /**
     * transitionFill grows by 4 per call, so the end can overshoot. With transitionCellSize 30 it stops after
     * 8 calls, at 32. The loops run to <= transitionCols and <= transitionRows so the partial cells at
     * the right and bottom edges are covered too. Direction 0 grows the fill from each cell's
     * top-left corner, and other directions shrink what is left.
     */
    private void updateTransition() {
        if (transitionRunning) {
            transitionFill += 4;

            int cols;

            switch (transitionMode) {
                case 0:
                    for (cols = 0; cols <= transitionCols; ++cols) {
                        for (int row = 0; row <= transitionRows; ++row) {
                            if (transitionDirection == 0) {
                                drawBox(transitionCellWidth * cols, transitionCellHeight * row, transitionFill, transitionCellHeight, transitionColor);
                            } else {
                                drawBox(transitionCellWidth * cols + transitionFill, transitionCellHeight * row, transitionCellSize - transitionFill, transitionCellHeight, transitionColor);
                            }
                        }
                    }
                    break;
                case 1:
                    for (cols = 0; cols <= transitionCols; ++cols) {
                        for (int row = 0; row <= transitionRows; ++row) {
                            if (transitionDirection == 0) {
                                drawBox(transitionCellWidth * cols, transitionCellHeight * row, transitionCellWidth, transitionFill, transitionColor);
                            } else {
                                drawBox(transitionCellWidth * cols, transitionCellHeight * row + transitionFill, transitionCellWidth, transitionCellSize - transitionFill, transitionColor);
                            }
                        }
                    }
                    break;
                case 2:
                    for (cols = 0; cols <= transitionCols; ++cols) {
                        for (int row = 0; row <= transitionRows; ++row) {
                            if (transitionDirection == 0) {
                                drawBox(transitionCellWidth * cols, transitionCellHeight * row, transitionFill, transitionFill, transitionColor);
                            } else {
                                drawBox(transitionCellWidth * cols + transitionFill, transitionCellHeight * row + transitionFill, transitionCellSize - transitionFill, transitionCellSize - transitionFill, transitionColor);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            if (transitionFill >= transitionCellSize) {
                transitionRunning = false;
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
        if (transitionRunning) {
            updateTransition();
            if (!transitionRunning) {
                switch (nextScreen) {
                    case 0:
                        gameState = 33;
                        break;
                    case 1:
                        scriptRunning = true;
                        talkScreen.finishRequested = true;
                        talkScreen.musicOn = true;
                        if (exitRequested) {
                            scriptRunning = false;
                            setState(gameState);
                        }
                        break;
                    case 2:
                        startBattle(false, new int[]{1001}, null);
                        break;
                    case 3:
                        startBattle(false, talkScreen.heroIds, talkScreen.enemyIds);
                        break;
                    case 4:
                        startBattle(true, talkScreen.heroIds, talkScreen.enemyIds);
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
     * quantityStep 0 only resets the quantity to 1 without drawing. Step 1 draws every frame. Step
     * 2 resets to 0 and steps dialogState back one level.
     */
    private void drawPriceDialog(int x, int y, int width, int height, int itemId, boolean enableBuy) {
        switch (quantityStep) {
            case 0:
                ++quantityStep;
                quantity = 1;
                break;
            case 1:
                drawPanel(x, y, width, height);
                // When enableBuy is false and gold is below the cost of one unit, the shortage
                // text replaces the name, arrows and quantity, and canAfford stays false.
                if (getGoldAmount() < scaleCost(pricedItemId, 1) && !enableBuy) {
                    canAfford = false;
                    drawLabel(16777215, "金钱不足！", x + 3 + (width - font.stringWidth("金币不足 ")) / 2, cellRects[0][colHeight] + y);
                    drawLabel(16711680, "是否兑换金钱？", x + 3 + (width - font.stringWidth("是否兑换金钱？")) / 2, cellRects[0][colHeight] + y + font.getHeight() + 5);
                } else {
                    canAfford = true;
                    screenGraphics.setColor(16777215);
                    // Ids 100 to 200 take their name from attributeTable, coloured by grade. A
                    // grade outside 0 to 2 draws no name. Other ids are named from SkillTable.
                    if (itemId >= 100 && itemId <= 200) {
                        switch (attributeTable.getGrade(itemId)) {
                            case 0:
                                GameUtils.drawTextBox(screenGraphics,
                                        attributeTable.getName(itemId),
                                        (width - font.stringWidth(attributeTable.getName(itemId))) / 2 + x,
                                        cellRects[0][colHeight] + y,
                                        20);
                                break;
                            case 1:
                                drawLabel(2536048, attributeTable.getName(itemId), (width - font.stringWidth(attributeTable.getName(itemId))) / 2 + x, cellRects[0][colHeight] + y);
                                break;
                            case 2:
                                drawLabel(10289325, attributeTable.getName(itemId), (width - font.stringWidth(attributeTable.getName(itemId))) / 2 + x, cellRects[0][colHeight] + y);
                                break;
                            default:
                                break;
                        }
                    } else {
                        GameUtils.drawTextBox(screenGraphics,
                                SkillTable.getName(itemId),
                                (width - font.stringWidth(SkillTable.getName(itemId))) / 2 + x,
                                cellRects[0][colHeight] + y,
                                20);
                    }

                    // The two arrows wiggle one pixel in opposite phase, switching every 2 frames.
                    GameUtils.drawImageRect(screenGraphics,
                            buttonRectsImage,
                            (frameCounter % 4 >= 2 ? 0 : 1) + (cellRects[0][colWidth] + x + 10),
                            y - 2 + (height - cellRects[0][colHeight] * 2) / 4 + cellRects[0][colHeight] + 6, buttonRects[prevArrow]);
                    GameUtils.drawImageRect(screenGraphics,
                            buttonRectsImage,
                            (frameCounter % 4 >= 2 ? 1 : 0) + (x + width - cellRects[0][colWidth] - buttonRects[nextArrow][colWidth] - 10),
                            y - 2 + (height - cellRects[0][colHeight] * 2) / 4 + cellRects[0][colHeight] + 6, buttonRects[nextArrow]);
                    drawNumberDigits(quantity, screenGraphics, width / 2 + x - cellRects[bigDigitRow][colWidth], (height - cellRects[0][colHeight] * 2 << 1) / 4 + y, 0, 4, 2);
                }

                if (enableBuy) {
                    // The displayed price is the cost divided by 10, so a cost of 250 shows as 25.
                    drawLabel(16777215,
                            "价格" + scaleCost(pricedItemId, quantity) / 10, (width - font.stringWidth("价格" + scaleCost(pricedItemId, quantity) / 10)) / 2 + x, (height - cellRects[0][colHeight] * 2) * 3 / 4 + y);
                } else {
                    drawLabel(16777215,
                            "售价" + scaleCost(pricedItemId, quantity), (width - font.stringWidth("售价" + scaleCost(pricedItemId, quantity))) / 2 + x,
                            (height - cellRects[0][colHeight] * 2) * 3 / 4 + y);
                }

                drawButton(screenGraphics,
                        cellRects[0][colWidth] + x,
                        y + height - buttonRects[boxRow][colHeight] - cellRects[0][colHeight],
                        Buttons.accept, confirmPressed[dialogState]);

                drawButton(screenGraphics,
                        x + width - buttonRects[boxRow][colWidth] - cellRects[0][colWidth],
                        y + height - buttonRects[boxRow][colHeight] - cellRects[0][colHeight],
                        Buttons.cancel, cancelPressed[dialogState]);
                break;
            case 2:
                quantityStep = 0;
                --dialogState;
                break;
            default:
                break;
        }

    }

    private void drawHeroFace(int heroId, int iconType, int x, int y, boolean grayIfLocked) {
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
                GameUtils.drawImageClipped(screenGraphics, largeFaces, x, y, index * 40, 0, 40, 40);
                break;
            case 2:
                if (!heroUnlocked[index] && grayIfLocked) {
                    // The locked icon is the sixth 20-pixel cell, just after the five hero icons.
                    GameUtils.drawImageClipped(screenGraphics, smallFaces, x, y, 100, 0, 20, 20);
                    break;
                }
                GameUtils.drawImageClipped(screenGraphics, smallFaces, x, y, index * 20, 0, 20, 20);
                break;
            default:
                break;
        }

    }

    private void drawBackKey(Graphics g, int x, int y) {
        // The image is loaded on first use and kept after that.
        if (titleButtonImage == null) {
            titleButtonImage = GameUtils.loadImage("/title_button2.png");
        }

        GameUtils.drawImageClipped(g, titleButtonImage, x, y, 18, 0, 12, 14);
    }

    /**
     * The layout is an int count, then an id and value int pair per entry, gold entry included.
     * Whatever reads it must follow the same order.
     */
    private static void writeBagItems(DataOutputStream stream) throws IOException {
        stream.writeInt(ownedEquipment.getSize());

        for (int i = 0; i < ownedEquipment.getSize(); ++i) {
            stream.writeInt(((int[]) ownedEquipment.get(i))[0]);
            stream.writeInt(((int[]) ownedEquipment.get(i))[1]);
        }

    }

    public static int measureText(String path, int entryId) {
        textBox.loadWithArg(path, 3, Integer.toString(entryId));
        textBox.wrapText(font, 0, textAreaWidth, 320);
        return textBox.getTextHeight();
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
	private static void writeChestRecords(DataOutputStream dataOutputStream)
			throws IOException {
		// The count and each label length are written as single bytes. The label then takes two
		// bytes per char, so a reader must use the same widths.
		dataOutputStream.writeByte(gameMap.spawnRecords.getSize());
		for (int i = 0; i < gameMap.spawnRecords.getSize(); i++) {
			com.game.world.SkillBar bar = (com.game.world.SkillBar) gameMap.spawnRecords
					.get(i);
			dataOutputStream.writeByte(bar.mapName.length());
			dataOutputStream.writeChars(bar.mapName);
			// flags is indexed in step with slots, so it needs at least as many entries.
			for (int slot = 0; slot < bar.spots.length; slot++) {
				dataOutputStream.writeInt(bar.spots[slot][0]);
				dataOutputStream.writeInt(bar.spots[slot][1]);
				dataOutputStream.writeBoolean(bar.beaten[slot]);
			}
		}
	}

	// Advances a running slide one step; returns true once no slide is in progress.
	public static boolean stepSlide(BattleUnit unit) {
		boolean isComplete = true;
		if (unit.slideLength != -1) {
			unit.slideTime++;
			// When skipMode is set, the slide jumps straight to its end position.
			if (unit.slideTime < unit.slideLength
					&& !skipMode) {
				// This is linear interpolation from slideFrom to slideTo, multiplying
				// before dividing to keep integer precision. For example, slideFromX=10, slideToX=30, time 1
				// of 4 gives 10+20*1/4=15.
				unit.screenX = unit.slideFromX
						+ (unit.slideToX - unit.slideFromX)
						* unit.slideTime / unit.slideLength;
				unit.screenY = unit.slideFromY
						+ (unit.slideToY - unit.slideFromY)
						* unit.slideTime / unit.slideLength;
				isComplete = false;
			} else {
				unit.screenX = unit.slideToX;
				unit.screenY = unit.slideToY;
				// A slideLength of -1 marks the unit as idle, so later calls return true at once.
				unit.slideLength = -1;
				if (unit.slideKind == 1) {
					unit.animation.start(unit.sequence, 0, (byte) 3);
				} else {
					unit.setAction(0);
				}
			}
		}
		return isComplete;
	}

	// Reads 17 ints, two flags and the skill triples, then registers the hero in its lists.
	private Hero readHero(DataInputStream dataInputStream) throws IOException {
		int fieldCount = 17;
		int values[] = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			values[i] = dataInputStream.readInt();
		}

		boolean isHidden = dataInputStream.readBoolean();
		boolean isStationary = dataInputStream.readBoolean();
		// The last of the 17 ints is the skill count. Each skill takes three ints, and a negative
		// count makes the array allocation throw.
		int valueCount = values[values.length - 1] * 3;
		int skillData[] = new int[valueCount];
		for (int i = 0; i < skillData.length; i++) {
			skillData[i] = dataInputStream.readInt();
		}

		Hero hero = new Hero(values[0], values[1], values[2], 0);
		hero.rank = values[3];
		hero.exp = values[4];
		hero.maxHp = values[5];
		hero.hp = values[6];
		hero.maxMp = values[7];
		hero.mp = values[8];
		hero.attack = values[9];
		hero.magic = values[10];
		hero.defense = values[11];
		hero.condition = (byte) values[12];
		for (int i = 0; i < 3; i++) {
			hero.equippedIds[i] = values[i + 13];
		}

		hero.recruited = isHidden;
		hero.inParty = isStationary;
		// The skill array length is always a multiple of three, so the +1 never changes the
		// quotient: 6 values give 7 / 3 = 2 skills.
		for (int i = 0; i < (skillData.length + 1) / 3; i++) {
			int skill[] = new int[3];
			for (int k = 0; k < 3; k++) {
				skill[k] = skillData[i * 3 + k];
			}

			hero.skills.add(skill);
		}

		// Every hero goes into heroRoster. A recruited hero also goes into partyHeroes, and an
		// inParty one into activeParty, so a hero can sit in all three lists.
		heroRoster.add(hero);
		if (isHidden) {
			partyHeroes.add(hero);
			hero.loadModel(2);
		}
		if (isStationary) {
			activeParty.add(hero);
		}
		return hero;
	}

	private void drawPauseMenu(int x, int y, int width, int height) {
		int rowHeight = cellRects[frameCornerRow][colHeight] * 2;
		int rightPadding = 4;
		int bottomPadding = 4;
		// The dark copy is drawn one pixel down and right first, leaving it as a shadow behind the
		// face.
		drawFramedRect(x + 1, y + 1, width, height
				- buttonRects[boxRow][colHeight], 0x692216);
		drawFramedRect(x, y, width, height
				- buttonRects[boxRow][colHeight], 0xFFF5A6);
		// The << binds after the subtraction, so this is (w-12)*4/7. With w=180 the menu is 96
		// wide and the stats column 72, which together fill the 168 inner width.
		int menuWidth = (width - 2 * rightPadding - bottomPadding << 2) / 7;
		int statsWidth = (width - 2 * rightPadding - bottomPadding) * 3 / 7;
		for (int idx = 0; idx < GameConfig.menuLabels.length; idx++) {
			if (idx == menuCursor) {
				drawBox(x + bottomPadding + 2, y + bottomPadding
						+ (rowHeight + 1) * idx + 2, menuWidth - 3, rowHeight - 4, 0x5BBAD4);
			} else {
				drawBox(x + bottomPadding + 2, y + bottomPadding
						+ (rowHeight + 1) * idx + 2, menuWidth - 3, rowHeight - 4, 0xFFC56B);
			}
			drawFrame(x + bottomPadding, y + bottomPadding
					+ (rowHeight + 1) * idx, menuWidth + 1, rowHeight);
			if (GameConfig.menuLabels[idx].equals("正版激活")
					|| GameConfig.menuLabels[idx].equals("增值套餐")) {
				// These two labels swap their text and outline colours every four frames, so they
				// blink.
				if (frameCounter % 8 >= 4) {
					drawOutlinedText(menuWidth / 2 + (x - 1 + rightPadding),
							y + bottomPadding + (rowHeight + 1) * idx + rowHeight / 2 + 1,
							GameConfig.menuLabels[idx],
							2, 0xF0EE3E,
							0xF92525);
				} else {
					drawOutlinedText(menuWidth / 2 + (x - 1 + rightPadding),
							y + bottomPadding + (rowHeight + 1) * idx + rowHeight / 2 + 1,
							GameConfig.menuLabels[idx],
							2, 0xF92525,
							0xF0EE3E);
				}
			} else {
				drawText(x - 1 + bottomPadding + menuWidth / 2, y
						+ bottomPadding + (rowHeight + 1) * idx + rowHeight / 2 + 1,
						GameConfig.menuLabels[idx], 2);
			}
		}

		// Status rows 0-3 show charges 2, 3 and 1, then the music setting, and line up with the
		// menu rows at a pitch of rowHeight+1.
		String status = isChargeValid(2) ? "已开启" : "未开启";
		drawFramedRect(x + width - rightPadding - statsWidth, y
				+ bottomPadding + (rowHeight + 1) * 0 + 2, statsWidth, rowHeight - 4, 0xFFC56B);

		drawText(x + width - rightPadding - statsWidth / 2, y + 0
				+ rightPadding + (rowHeight + 1) * 0 + rowHeight / 2, status, 2);
		status = isChargeValid(3) ? "已开启" : "未开启";
		drawFramedRect(x + width - rightPadding - statsWidth, y
				+ bottomPadding + (rowHeight + 1) * 1 + 2, statsWidth, rowHeight - 4, 0xFFC56B);
		drawText(x + width - rightPadding - statsWidth / 2, y + 0
				+ rightPadding + (rowHeight + 1) * 1 + rowHeight / 2, status, 2);
		status = isChargeValid(1) ? "已开启" : "未开启";
		drawFramedRect(x + width - rightPadding - statsWidth, y
				+ bottomPadding + (rowHeight + 1) * 2 + 2, statsWidth, rowHeight - 4, 0xFFC56B);
		drawText(x + width - rightPadding - statsWidth / 2, y + 0
				+ rightPadding + (rowHeight + 1) * 2 + rowHeight / 2, status, 2);
		status = musicEnabled ? "已打开" : "已关闭";
		drawFramedRect(x + width - rightPadding - statsWidth, y
				+ bottomPadding + (rowHeight + 1) * 3 + 2, statsWidth, rowHeight - 4, 0xFFC56B);
		drawText(x + width - rightPadding - statsWidth / 2, y + 0
				+ rightPadding + (rowHeight + 1) * 3 + rowHeight / 2, status, 2);
		drawButton(screenGraphics, x, y + height
				- buttonRects[boxRow][colHeight] + 2, GameConfig.menuConfirmButton,
				confirmPressed[0]);
		drawButton(screenGraphics, x + width
				- buttonRects[boxRow][colWidth], y + height
				- buttonRects[boxRow][colHeight] + 2, GameConfig.menuBackButton,
				cancelPressed[0]);
	}

	// Fills a box with its corners cut off by two pixels.
	private static void drawRoundedBox(int x, int y, int width, int height, int color) {
		screenGraphics.setClip(x, y, width, height);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y + 2, width, height - 4);
		screenGraphics.fillRect(x + 1, y + 1, width - 2,
				height - 2);
		screenGraphics.fillRect(x + 2, y, width - 4, height);
	}

	private static void drawBox(int x, int y, int width, int height, int color) {
		screenGraphics.setClip(x, y, width, height);
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, width, height);
	}

	private static void readPlayerItems(DataInputStream dataInputStream)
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

		// The image is loaded only once. The battle scene's button sheet is used when it has
		// one.
		if (cellRectsImage == null) {
			if (battleScene.buttonSheet != null) {
				cellRectsImage = battleScene.buttonSheet;
			} else {
				cellRectsImage = GameUtils.loadImage("/UI/ui_2.png");
			}
		}
		screenGraphics.setClip(x, y, w, h);

		GameUtils.drawImageRect(screenGraphics, cellRectsImage, x, y, cellRects[0]);
		GameUtils.drawImageRect(screenGraphics, cellRectsImage, (x + w) - cellRects[1][colWidth], y, cellRects[1]);
		GameUtils.drawImageRect(screenGraphics, cellRectsImage, x, (y + h) - cellRects[2][colHeight], cellRects[2]);
		GameUtils.drawImageRect(screenGraphics, cellRectsImage,
				(x + w) - cellRects[3][colWidth],
				(y + h) - cellRects[3][colHeight],
				cellRects[3]);
	}


    /**
     * Draws the status and equipment panel for the party member at index in partyHeroes. It uses
     * frameCounter for blinking and animation, dialogState/popupStep for the item-list popup, and
     * statDeltas for stat deltas. It leaves the clip at the full 240x320 screen.
     */
    private void drawPanel(int x, int y, int width, int height, int index) {
        // tabs for the three visible party members
        int[] tabX = new int[]{width / 2 + x - GameCore.smallFaces.getWidth() / 12 - 7 - GameCore.smallFaces.getWidth() / 6, width / 2 + x - GameCore.smallFaces.getWidth() / 12, width / 2 + x + GameCore.smallFaces.getWidth() / 12 + 7};
        for (int tab = 0; tab < 3; ++tab) {
            if (tab == this.activeTab) {
                GameCore.drawFramedRect(tabX[tab] - 2, y + 1, GameCore.smallFaces.getWidth() / 6 + 4, GameCore.smallFaces.getHeight() + 4, 16774566);
                GameCore.drawFramedRect(tabX[tab], y + 3, GameCore.smallFaces.getWidth() / 6, GameCore.smallFaces.getHeight() - 2, 16759416);
            } else {
                GameCore.drawFramedRect(tabX[tab] + 1, y + 3, GameCore.smallFaces.getWidth() / 6 - 2, GameCore.smallFaces.getHeight() - 3, 12279846);
            }
            // When there are fewer members than tabs, the extra tabs keep their frame but get no
            // face.
            if (this.partyHeroes.getSize() <= tab) continue;
            this.drawHeroFace(((Hero) this.partyHeroes.get(this.listOffset + tab)).unitId, 2, tabX[tab], y, false);
        }
        int leftArrowX = tabX[0] - 7 - GameCore.buttonRects[prevArrow][colWidth];
        int rightArrowX = tabX[2] + 7 + GameCore.smallFaces.getWidth() / 6;
        // With more than one member, both arrows shift outward by 1 px on 2 of every 4 frames to
        // hint that the list scrolls.
        if (this.partyHeroes.getSize() > 1 && this.frameCounter % 4 >= 2) {
            --leftArrowX;
            ++rightArrowX;
        }
        GameUtils.drawImageRect(screenGraphics, buttonRectsImage, leftArrowX, y + 5, buttonRects[prevArrow]);
        GameUtils.drawImageRect(screenGraphics, buttonRectsImage, rightArrowX, y + 5, buttonRects[nextArrow]);
        GameCore.drawFramedRect(x + 1, y + 23, width, height - 22, 7155780);
        GameCore.drawFramedRect(x, y + 22, width, height - 22, 16774566);
        // Later drawing is confined to the panel. The level sprite replaces this clip, and the
        // clip is reset to the whole screen before the footer.
        screenGraphics.setClip(x, y, width, height);
        GameUtils.drawGradientLine(screenGraphics, 53226, 12058095, x + 5 + 1, y + 25 + 2, cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] - 3, false);
        this.drawHeroFace(((BattleUnit) this.partyHeroes.get(index)).unitId, 1, x + 5 + (cellRects[rowBase][colWidth] - 40) / 2 + 1, y + 25 + 2, false);
        GameCore.drawFrame(x + 5 - 1, y + 25 - 1, cellRects[rowBase][colWidth] + 2, cellRects[rowBase][colWidth] + 1);
        GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + 5, y + 25 + cellRects[rowBase + ((Hero) this.partyHeroes.get(index)).getIconIndex()][colWidth] + 4 - 1, cellRects[rowBase + ((Hero) this.partyHeroes.get(index)).getIconIndex()]);
        screenGraphics.setColor(13927538);
        int level = ((BattleUnit) this.partyHeroes.get(index)).getLevel();
        int levelRight = x + width - 5;
        int levelTop = y + 25;
        // The clip is one tierBadgeRow cell, so only a single level badge sprite shows. The sprite
        // row is tierBadgeRow + level - 1, which means level 1 maps to tierBadgeRow itself and level
        // must be at least 1.
        screenGraphics.setClip(levelRight - cellRects[tierBadgeRow][colWidth], levelTop, cellRects[tierBadgeRow][colWidth], cellRects[tierBadgeRow][colHeight]);
        GameUtils.drawImageRect(screenGraphics, cellRectsImage, levelRight - cellRects[tierBadgeRow][colWidth], levelTop, cellRects[level + tierBadgeRow - 1]);
        GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25, cellRects[headerRow]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[headerRow][colWidth] + 6, y + 25, cellRects[headerRow][colWidth], cellRects[headerRow][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.partyHeroes.get(index)).rank, screenGraphics, x + width - 35, y + 25 + 2, 1, 8);
        GameUtils.drawImageRect(screenGraphics, buttonRectsImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + GameCore.buttonRects[expIcon][colHeight] + 4, buttonRects[expIcon]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + GameCore.buttonRects[expIcon][colWidth] + 6, y + 25 + cellRects[headerRow][colHeight] + 4, width - (cellRects[rowBase][colWidth] + 5 + GameCore.buttonRects[expIcon][colWidth] + 6) - 5, GameCore.buttonRects[expIcon][colHeight], 16762219);
        // This shows the experience still needed: getExpToNextLevel() minus exp.
        this.drawNumber(((Hero) this.partyHeroes.get(index)).getExpToNextLevel() - ((Hero) this.partyHeroes.get(index)).exp, screenGraphics, x + width - 10, y + 25 + cellRects[headerRow][colHeight] + 4 + 2, 1, 8);
        // Shift binds looser than +, so (h + 4 << 1) is (h + 4) * 2. Stat line n sits at y + 25 +
        // n * (headerRow height + 4). Here n = 2, with 3 and 4 following.
        GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), GameCore.cellRects[hpIconRow]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[hpIconRow][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), width - (cellRects[rowBase][colWidth] + 5 + cellRects[hpIconRow][colWidth] + 6) - 5, cellRects[hpIconRow][colHeight], 16762219);
        GameCore.drawBox(x + width - 70, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1) + (cellRects[hpIconRow][colHeight] - cellRects[smallDigitRow][colHeight]), 60, cellRects[smallDigitRow][colHeight], 9783631);
        // The filled part of the 60 px bar is hp * 60 / maxHp with integer truncation. For
        // example, 45 of 120 gives 22 px. A maxHp of 0 throws ArithmeticException.
        GameUtils.drawGradientLine(screenGraphics, colorTeal, colorDarkRed, x + width - 70 - 2, y + 25 + (GameCore.cellRects[headerRow][colHeight] + 4 << 1) + (cellRects[hpIconRow][colHeight] - cellRects[smallDigitRow][colHeight]) - 3, 60, ((BattleUnit) this.partyHeroes.get(index)).hp * 60 / ((BattleUnit) this.partyHeroes.get(index)).maxHp, cellRects[smallDigitRow][colHeight], true);
        // drawNumberPair returns the x where the pair ends, and the stat-change marker is placed
        // from there.
        int valueEnd = this.drawNumberPair(((BattleUnit) this.partyHeroes.get(index)).hp, ((BattleUnit) this.partyHeroes.get(index)).maxHp, screenGraphics, x + width - 75, (cellRects[headerRow][colHeight] + 4 << 1) + (y + 25), 1, 4);
        // Stat deltas show only while the item list is open and a candidate has been compared.
        // statDeltas slots map as follows: 0 is this bar, 1 the second bar, 2 speed, 3 magic and
        // 4 defense.
        if (this.dialogState >= 1 && this.statDeltas != null) {
            this.drawDigits(this.statDeltas[0], valueEnd, y + 25 + (cellRects[headerRow][colHeight] + 4 << 1), 4);
        }
        GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, cellRects[hpIconRow + 1]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + cellRects[hpIconRow + 1][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, width - (cellRects[rowBase][colWidth] + 5 + cellRects[hpIconRow + 1][colWidth] + 6) - 5, cellRects[hpIconRow + 1][colHeight], 16762219);
        GameCore.drawBox(x + width - 70, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3 + (cellRects[hpIconRow][colHeight] - cellRects[smallDigitRow][colHeight]), 60, cellRects[smallDigitRow][colHeight], 9783631);
        // Same 60 px scaling as above, using mp / maxMp. A maxMp of 0
        // throws ArithmeticException.
        GameUtils.drawGradientLine(screenGraphics, colorOrange, colorYellow, x + width - 70 - 2, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3 + (cellRects[hpIconRow][colHeight] - cellRects[smallDigitRow][colHeight]) - 3, 60, ((BattleUnit) this.partyHeroes.get(index)).mp * 60 / ((BattleUnit) this.partyHeroes.get(index)).maxMp, cellRects[smallDigitRow][colHeight], true);
        valueEnd = this.drawNumberPair(((BattleUnit) this.partyHeroes.get(index)).mp, ((BattleUnit) this.partyHeroes.get(index)).maxMp, screenGraphics, x + width - 75, (cellRects[headerRow][colHeight] + 4) * 3 + (y + 25), 1, 4);
        if (this.dialogState >= 1 && this.statDeltas != null) {
            this.drawDigits(this.statDeltas[1], valueEnd, y + 25 + (cellRects[headerRow][colHeight] + 4) * 3, 4);
        }
        GameUtils.drawImageRect(screenGraphics, buttonRectsImage, x + 5 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[speedIcon]);
        // The two small stat boxes split what remains after the margins, two icons and the
        // portrait: (width - 10 - 12 - 2 * iconW - portraitW) / 2. For example, 200 wide with
        // iconW 10 and portraitW 40 gives 59 px each.
        GameCore.drawFramedRect(x + 5 + buttonRects[speedIcon][colWidth] + 3 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[speedIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[speedIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.partyHeroes.get(index)).attack, screenGraphics, x + 5 + buttonRects[speedIcon][colWidth] + 3 + (width - 10 - 12 - buttonRects[speedIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 - 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.statDeltas != null) {
            this.drawDigits(this.statDeltas[2], x + 5 + buttonRects[speedIcon][colWidth] + 3 + (width - 10 - 12 - buttonRects[speedIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 - 1 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
        }
        GameUtils.drawImageRect(screenGraphics, buttonRectsImage, x + 5 + cellRects[rowBase][colWidth] + 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[defenseIcon]);
        GameCore.drawFramedRect(x + 5 + cellRects[rowBase][colWidth] + buttonRects[speedIcon][colWidth] + 6, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[speedIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[speedIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.partyHeroes.get(index)).slideToY, screenGraphics, x + width - 5 - 6 - buttonRects[speedIcon][colWidth] - (width - 10 - 12 - buttonRects[speedIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.statDeltas != null) {
            this.drawDigits(this.statDeltas[4], x + width - 5 - 6 - buttonRects[speedIcon][colWidth] - (width - 10 - 12 - buttonRects[speedIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2 - 3 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
        }
        GameUtils.drawImageRect(screenGraphics, buttonRectsImage, x + width - 5 - 3 - (width - 10 - 12 - cellRects[rowBase][colWidth]) / 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), buttonRects[magicIcon]);
        GameCore.drawFramedRect(x + width - 5 - (width - 10 - 12 - buttonRects[speedIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2), (width - 10 - 12 - buttonRects[speedIcon][colWidth] * 2 - cellRects[rowBase][colWidth]) / 2, buttonRects[defenseIcon][colHeight], 16762219);
        this.drawNumber(((BattleUnit) this.partyHeroes.get(index)).magic, screenGraphics, x + width - 5 - 2, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2, 1, 8);
        if (this.dialogState >= 1 && this.statDeltas != null) {
            this.drawDigits(this.statDeltas[3], x + width - 5 - 2 + 1, y + 25 + (cellRects[headerRow][colHeight] + 4 << 2) + 2 - 7, 8);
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
        int firstId = ((Hero) this.partyHeroes.get(index)).getEquippedId(0);
        // The first slot's icon depends on the member's unitId. For 1001 the alternate weapon icon
        // is chosen when the first equipped id is 105, 111 or 112. Other unitIds draw no icon here.
        switch (((BattleUnit) this.partyHeroes.get(index)).unitId) {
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
        switch (attributeTable.getGrade(firstId)) {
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
        int secondId = ((Hero) this.partyHeroes.get(index)).getEquippedId(1);
        screenGraphics.setColor(9597530);
        if (this.selectedItem == 1) {
            screenGraphics.setColor(16777215);
        }
        switch (attributeTable.getGrade(secondId)) {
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
        int thirdId = ((Hero) this.partyHeroes.get(index)).getEquippedId(2);
        screenGraphics.setColor(9597530);
        if (this.selectedItem == 2) {
            screenGraphics.setColor(16777215);
        }
        switch (attributeTable.getGrade(thirdId)) {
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
        if (((BattleUnit) this.partyHeroes.get(index)).condition == 2) {
            // estate.png is loaded on first use and kept on BattleScene for later panels.
            if (BattleScene.stateImage == null) {
                BattleScene.stateImage = GameUtils.loadImage("/estate.png");
            }
            // The marker blinks, showing for frames 6 to 11 of every 12.
            if (this.frameCounter % 12 > 5) {
                GameUtils.drawImageClipped(screenGraphics, BattleScene.stateImage, x + width - 25, y + height - 65, 0, 0, 15, 15);
            }
        }
        // The clip is reset to the whole 240x320 screen so the footer, which lies below the panel
        // height, is not cut off.
        screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
        screenGraphics.setColor(16756336);
        screenGraphics.fillArc(x + width - 30, y + height - 20 + 2, 22, 10, 0, 360);
        // The animation loops over frames 0 to getLastFrameIndex(4) of sequence 4.
        this.heroAnim.drawFrame(screenGraphics, x + width - 18, y + height - 15, 4, this.frameCounter % (this.heroAnim.getLastFrameIndex(4) + 1));
        GameUtils.drawImageRect(screenGraphics, buttonRectsImage, x + 5, y + height + 4, buttonRects[goldIcon]);
        GameCore.drawFramedRect(x + 5 + buttonRects[goldIcon][colWidth] + 3, y + height + 4, cellRects[smallDigitRow][colWidth] * 7, buttonRects[goldIcon][colHeight], 11224357);
        this.drawNumber(GameCore.getGoldAmount(), screenGraphics, x + 5 + buttonRects[goldIcon][colWidth] + 3 + cellRects[smallDigitRow][colWidth] * 7 - 3, y + height + 4 + 1, 1, 8);
        drawButton(screenGraphics, x + width - 5 - buttonRects[cancelButtonRow][colWidth], y + height + 4, GameConfig.menuBackButton, GameCore.cancelPressed[0]);
        // When no list is open and the timeout has elapsed, a detail card is shown for the item in
        // the selected slot, anchored under its icon.
        if (this.dialogState == 0 && this.isTimedOut()) {
            int selectedId = ((Hero) this.partyHeroes.get(index)).getEquippedId(this.selectedItem);
            int cardX = slotIconTable[0][colWidth] / 2 + (x + 5 + 2);
            int cardRow = (slotSize + 1) * this.selectedItem + slotTop;
            drawEquipCard(selectedId, cardX, slotIconTable[0][colHeight] + cardRow, 115, true);
        }
        // popupStep 0 and 1 only advance one step per frame, so the popup first appears on the
        // third frame. Step 3 closes the list and resets dialogState and the cursor.
        if (this.dialogState >= 1) {
            // The popup is divided into fifths. Rows 0 to 2 use fifths 1 to 3 and the outer fifths
            // are margins. For example, a height of 60 gives 12 px rows at offsets 12, 24 and 36.
            int listHeight = font.getHeight() * 3 + (cellRects[0][colHeight] << 1) + 2;
            switch (this.popupStep) {
                case 0: {
                    ++this.popupStep;
                    break;
                }
                case 1: {
                    ++this.popupStep;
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
                            // statDeltas is recomputed only for the cursor row when it holds an
                            // item. An empty cursor row keeps the previous deltas.
                            if (this.visibleItems.getSize() > 0 && row < this.visibleItems.getSize()) {
                                // An empty slot (0) is compared against -1 instead of a current
                                // item.
                                if (((Hero) this.partyHeroes.get(index)).equippedIds[this.selectedItem] == 0) {
                                    this.statDeltas = attributeTable.subtractBonuses(((int[]) this.visibleItems.get(this.listScroll + row))[0], -1);
                                } else {
                                    this.statDeltas = attributeTable.subtractBonuses(((int[]) this.visibleItems.get(this.listScroll + row))[0], ((Hero) this.partyHeroes.get(index)).equippedIds[this.selectedItem]);
                                }
                            }
                        } else {
                            GameCore.drawFramedRect(80, (row + 1) * listHeight / 5 + slotTop, 80, listHeight / 5, 16762219);
                            textColor = 9597530;
                        }
                        if (row < this.visibleItems.getSize()) {
                            String name = attributeTable.getName(((int[]) this.visibleItems.get(this.listScroll + row))[0]);
                            // Max values 1 and 2 override the row colour, including the highlight
                            // colour.
                            switch (attributeTable.getGrade(((int[]) this.visibleItems.get(this.listScroll + row))[0])) {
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
                            screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
                            // lock icon when the item needs a higher rank than the member has
                            if (attributeTable.getMinRank(((int[]) this.visibleItems.get(this.listScroll + row))[0]) > ((BattleUnit) this.partyHeroes.get(this.activeTab + this.listOffset)).rank) {
                                GameUtils.drawImageRect(screenGraphics, slotSheet, 80, slotTop + 3 + (row + 1) * listHeight / 5, slotIconTable[this.lockIconRow]);
                            }
                        } else {
                            // Rows past the end of the list show a single placeholder label and no
                            // lock.
                            drawLabel(textColor, "\u65e0", (60 - font.stringWidth("\u65e0")) / 2 + 80, (row + 1) * listHeight / 5 + slotTop + (listHeight / 5 - font.getHeight()) / 2);
                        }
                        ++row;
                    }
                    // The list always shows three rows, so the last visible index is listScroll
                    // + 2.
                    int lastVisible = this.listScroll + 3 - 1;
                    // cursor holds the absolute index of the highlighted item. drawScrollBar and
                    // the detail card below read it.
                    this.visibleItems.cursor = this.listScroll + this.listCursor;
                    drawScrollBar(this.visibleItems, screenGraphics, 165, listHeight / 5 + slotTop, 6, listHeight * 3 / 5, this.listScroll, lastVisible, 3, 11224357, 16774566);
                    // The card needs a non-empty list because it reads the item at cursor.
                    if (this.dialogState == 1 && this.isTimedOut() && this.visibleItems.getSize() > 0) {
                        drawEquipCard(((int[]) this.visibleItems.get(this.visibleItems.cursor))[0], 90, (this.listCursor + 1) * listHeight / 5 + slotTop + 15, 115, true);
                    }
                    break;
                }
                case 3: {
                    this.popupStep = 0;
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
     * Reads an int count followed by count pairs of ints, and appends each pair to ownedEquipment. It
     * does not clear ownedEquipment first. A count of 0 or less adds nothing. A short stream throws
     * EOFException after earlier pairs have already been added.
     */
    private static void readBagItems(DataInputStream dataInputStream) throws IOException {
        int count = dataInputStream.readInt();
        int entry = 0;
        while (entry < count) {
            int[] pair = new int[]{dataInputStream.readInt(), dataInputStream.readInt()};
            ownedEquipment.add(pair);
            ++entry;
        }
    }

   /**
    * Returns {srcX, srcY, width, height} for one digit cell. drawDigits advances x by the width,
    * so the widths set the digit spacing.
    */
   private static short[] getDigitRegion(byte digit) {
      short[] region;
      switch (digit) {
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
            region = new short[] { (short) ((digit - 3 << 3) + 21), 0, 8, 8 };
      }

      return region;
   }

   public static void drawFrame(int x, int y, int width, int height) {
      screenGraphics.setClip(x, y, width, height);
      // Edge bars are drawn only when the box is wider or taller than two corners, so the middle
      // length stays positive.
      if(width > cellRects[frameCornerRow][colWidth] * 2) {
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(cellRects[frameCornerRow][colWidth] + x, y, width - cellRects[frameCornerRow][colWidth] * 2, 3);
         screenGraphics.setColor(16180872);
         screenGraphics.drawLine(cellRects[frameCornerRow][colWidth] + x, y + 1, x + width - cellRects[frameCornerRow][colWidth], y + 1);
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(cellRects[frameCornerRow][colWidth] + x, y + height - 2, width - cellRects[frameCornerRow][colWidth] * 2, 3);
         screenGraphics.setColor(15971935);
         screenGraphics.drawLine(cellRects[frameCornerRow][colWidth] + x, y + height - 2, x + width - cellRects[frameCornerRow][colWidth], y + height - 2);
      }

      if(height > cellRects[frameCornerRow][colHeight] * 2) {
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(x, cellRects[frameCornerRow][colHeight] + y, 3, height - cellRects[frameCornerRow][colHeight] * 2);
         screenGraphics.setColor(16109171);
         screenGraphics.drawLine(x + 1, cellRects[frameCornerRow][colHeight] + y, x + 1, y + height - cellRects[frameCornerRow][colHeight]);
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(x + width - 3, cellRects[frameCornerRow][colHeight] + y, 3, height - cellRects[frameCornerRow][colHeight] * 2);
         screenGraphics.setColor(16109171);
         screenGraphics.drawLine(x + width - 2, cellRects[frameCornerRow][colHeight] + y, x + width - 2, y + height - cellRects[frameCornerRow][colHeight]);
      }

      screenGraphics.setClip(x, y, width, height);
      // Corners are drawn after the edges so they cover the edge ends.
      GameUtils.drawImageRect(screenGraphics, cellRectsImage, x, y, cellRects[frameCornerRow]);
      GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + width - cellRects[frameCornerRow + 1][colWidth], y, cellRects[frameCornerRow + 2]);
      GameUtils.drawImageRect(screenGraphics, cellRectsImage, x, y + height - cellRects[frameCornerRow + 2][colHeight], cellRects[frameCornerRow + 1]);
      GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + width - cellRects[frameCornerRow + 3][colWidth], y + height - cellRects[frameCornerRow + 3][colHeight], cellRects[frameCornerRow + 3]);
   }

   private void drawSkillPanel(int x, int y, int width, int height, int heroIndex) {
      // The three face slots are each a sixth of the sheet width, with the middle one centered and
      // 7-pixel gaps. With x 0, width 120 and a 240-wide sheet, the slots start at -7, 40 and 87.
      int[] slotX = new int[]{width / 2 + x - smallFaces.getWidth() / 12 - 7 - smallFaces.getWidth() / 6, width / 2 + x - smallFaces.getWidth() / 12, width / 2 + x + smallFaces.getWidth() / 12 + 7};

      for(int slot = 0; slot < 3; ++slot) {
         if(slot == this.activeTab) {
            drawFramedRect(slotX[slot] - 2, y + 1, smallFaces.getWidth() / 6 + 4, smallFaces.getHeight() + 4, 16774566);
            drawFramedRect(slotX[slot], y + 3, smallFaces.getWidth() / 6, smallFaces.getHeight() - 2, 16759416);
         } else {
            drawFramedRect(slotX[slot] + 1, y + 3, smallFaces.getWidth() / 6 - 2, smallFaces.getHeight() - 3, 12279846);
         }

         if(this.partyHeroes.getSize() > slot) {
            this.drawHeroFace(((BattleUnit)this.partyHeroes.get(this.listOffset + slot)).unitId, 2, slotX[slot], y, false);
         }
      }

      int leftArrowX = slotX[0] - 7 - buttonRects[prevArrow][colWidth];
      int rightArrowX = slotX[2] + 7 + smallFaces.getWidth() / 6;
      // With more than one entry, both arrows shift one pixel outward on two of every four frames.
      if(this.partyHeroes.getSize() > 1 && this.frameCounter % 4 >= 2) {
         --leftArrowX;
         ++rightArrowX;
      }

      GameUtils.drawImageRect(screenGraphics, buttonRectsImage, leftArrowX, y + 5, buttonRects[prevArrow]);
      GameUtils.drawImageRect(screenGraphics, buttonRectsImage, rightArrowX, y + 5, buttonRects[nextArrow]);
      y += 20;
      height -= 20;
      // Each box is drawn twice, first offset by one pixel in the shadow colour, then in place,
      // for a drop shadow.
      drawFramedRect(x + 1, y + 23, width, height - 22, 7155780);
      drawFramedRect(x, y + 22, width, height - 22, 16774566);
      drawFramedRect(x + 1, y + 1, width, height, 7155780);
      drawFramedRect(x, y, width, height, 16774566);
      // This is an inclusive last index, passed to the scroll bar with the page size.
      this.lastShownSkill = this.skillScroll + this.visibleSkillRows - 1;
      ((Hero)this.partyHeroes.get(heroIndex)).skills.cursor = this.selectedItem;
      GameUtils.drawGradientLine(screenGraphics, 53226, 12058095, x + 6 + 2, y + 4 + 2, cellRects[rowBase][colWidth] - 4, cellRects[rowBase][colWidth] - 4, cellRects[rowBase][colWidth] - 3, false);
      this.drawHeroFace(((Hero)this.partyHeroes.get(heroIndex)).unitId, 1, x + 6 + (cellRects[rowBase][colWidth] - 40) / 2 + 1, y + 4 + 2, false);
      drawFrame(x + 6, y + 4, cellRects[rowBase][colWidth], cellRects[rowBase][colWidth]);
      GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + 6, y + 4 + cellRects[rowBase + heroIndex][colWidth] + 3, cellRects[rowBase + ((Hero)this.partyHeroes.get(heroIndex)).getIconIndex()]);
      drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 3, y + 4, width - 12 - cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 3, 16762219);

      // Screen row r shows list entry skillScroll + r, and the rows stop early when the list is
      // shorter than visibleSkillRows.
      for(int row = 0; row < this.visibleSkillRows && row < ((Hero)this.partyHeroes.get(heroIndex)).skills.getSize(); ++row) {
         screenGraphics.setColor(9597530);
         if(row == this.selectedItem) {
            drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 2 + 1, y + 4 + font.getHeight() * row, width - 12 - cellRects[rowBase][colWidth] - 3 - 4 - 6, font.getHeight() + 4 - 3, 16739958);
            screenGraphics.setColor(16777215);
         }

         // Skill entries are int[]: [0] is the id named by actionTable, [1] is the number drawn
         // below, and [2] is the level shown at the bottom.
         GameUtils.drawTextBox(screenGraphics, actionTable.getName(((int[])((Hero)this.partyHeroes.get(heroIndex)).skills.get(this.skillScroll + row))[0]), x + 6 + cellRects[rowBase][colWidth] + 3 + 5, y + 4 + 2 + font.getHeight() * row, 20);
      }

      drawScrollBar(((Hero)this.partyHeroes.get(heroIndex)).skills, screenGraphics, x + width - 6 - 6 - 2, y + 4 + 2, 6, cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 3 - 4, this.skillScroll, this.lastShownSkill, this.visibleSkillRows, 11224357, 16774566);
      GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + 6, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, cellRects[headerRow]);
      drawFramedRect(x + 6 + cellRects[headerRow][colWidth] + 3, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, 23, cellRects[headerRow][colHeight], 16762219);
      if(((Hero)this.partyHeroes.get(this.listOffset + this.activeTab)).skills != null && ((Hero)this.partyHeroes.get(this.listOffset + this.activeTab)).skills.getSize() > 0) {
         this.drawNumber(((int[])((Hero)this.partyHeroes.get(heroIndex)).skills.get(this.skillScroll + this.selectedItem))[1], screenGraphics, x + 6 + cellRects[headerRow][colWidth] + 3 + 18, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6 + 2, 1, 8);
         // A tier of 1 selects the tierBadgeRow sprite itself, and higher tiers the ones after it.
         GameUtils.drawImageRect(screenGraphics, cellRectsImage, x + width - 6 - cellRects[tierBadgeRow][colWidth] - 1, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, cellRects[actionTable.getTier(((int[])((Hero)this.partyHeroes.get(heroIndex)).skills.get(this.skillScroll + this.selectedItem))[0]) + tierBadgeRow - 1]);
      }

      drawFramedRect(x + 6, y + 4 + cellRects[rowBase][colWidth] + (cellRects[rowBase][colHeight] << 1) + 9, width - 12, height - cellRects[rowBase][colWidth] - cellRects[rowBase][colHeight] * 3 - 12 - 8, 16762219);
      if(textBox.getPageCount() > 0 && ((Hero)this.partyHeroes.get(heroIndex)).skills.getSize() > 0) {
         textBox.setColorEnabled(false);
         drawLayout(textBox, 1, x + 6, y + 4 + cellRects[rowBase][colWidth] + (cellRects[rowBase][colHeight] << 1) + 9 + 2, 1, 9597530);
      }

      GameUtils.drawImageRect(screenGraphics, buttonRectsImage, x + 6, y + height - 4 - buttonRects[expIcon][colHeight], buttonRects[expIcon]);
      drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 3, y + height - 4 - cellRects[rowBase][colHeight], width - 12 - 3 - cellRects[rowBase][colWidth], cellRects[rowBase][colHeight], 16762219);
      if(((Hero)this.partyHeroes.get(this.listOffset + this.activeTab)).skills != null && ((Hero)this.partyHeroes.get(this.listOffset + this.activeTab)).skills.getSize() > 0) {
         // Skill id 29 shows the pair 0, 0 instead of level and getProgressNeeded.
         if(((int[])((Hero)this.partyHeroes.get(heroIndex)).skills.get(this.skillScroll + this.selectedItem))[0] == 29) {
            this.drawNumberPair(0, 0, screenGraphics, x + width - 12, y + height - 4 - cellRects[rowBase][colHeight] + 2, 1, 8);
         } else {
            int level = ((int[])((Hero)this.partyHeroes.get(heroIndex)).skills.get(this.skillScroll + this.selectedItem))[2];
            this.drawNumberPair(level, actionTable.getProgressNeeded(this.selectedItem + this.skillScroll, ((int[])((Hero)this.partyHeroes.get(heroIndex)).skills.get(this.skillScroll + this.selectedItem))[0], ((int[])((Hero)this.partyHeroes.get(heroIndex)).skills.get(this.skillScroll + this.selectedItem))[1]), screenGraphics, x + width - 12, y + height - 4 - cellRects[rowBase][colHeight] + 2, 1, 8);
         }
      }

      drawButton(screenGraphics, x + width - 6 - buttonRects[cancelButtonRow][colWidth], y + height + 3, GameConfig.menuBackButton, cancelPressed[0]);
   }

   /**
    * Format: a signed byte entry count, then per entry a byte name length, that many chars and,
    * for each SkillBar slot, two ints and a boolean. Counts above 127 read as negative and load
    * nothing. The slot count comes from SkillBar, so the data must match it. The list is replaced
    * on every call.
    */
   private static void readChestRecords(DataInputStream stream) throws IOException {
      gameMap.spawnRecords = new com.a.a.image.ObjectList();
      byte count = stream.readByte();

      for(int entry = 0; entry < count; ++entry) {
         byte nameLength = stream.readByte();
         String name = "";

         for(int ch = 0; ch < nameLength; ++ch) {
            name = new StringBuffer().append(name).append(stream.readChar()).toString();
         }

         com.game.world.SkillBar bar = new com.game.world.SkillBar(name);

         for(int slot = 0; slot < bar.spots.length; ++slot) {
            bar.spots[slot][0] = stream.readInt();
            bar.spots[slot][1] = stream.readInt();
            bar.beaten[slot] = stream.readBoolean();
         }

         gameMap.spawnRecords.add(bar);
      }

   }

   private static void drawBorder(int x, int y, int width, int height) {
      drawFramedRect(x, y, width, height, 6890006);
      drawFramedRect(x + 1, y + 1, width - 2, height - 2, 16774566);
   }

   // Draws a signed number from digit sprites: 8 lays it out leftwards from x, 4 rightwards.
   private void drawDigits(int value, int x, int y, int anchor) {
      // Zero draws nothing, and so does any anchor other than 8 or 4. Negative values read the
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
         if(anchor == 8) {
            // In right-aligned mode the last digit is drawn first, moving left. Example: 25 at x
            // 100 steps to 101, then '5' lands at 93, '2' at 86 and the sign cell at 78.
            for(int d = 0; d < digits.length; ++d) {
               region = getDigitRegion(digits[digits.length - 1 - d]);
               x -= region[2];
               GameUtils.drawImageClipped(screenGraphics, this.signedDigitsImage, x, y, region[0], region[1] + rowOffset, region[2], region[3]);
            }

            x -= 8;
            GameUtils.drawImageClipped(screenGraphics, this.signedDigitsImage, x, y, 0, rowOffset, 8, 8);
         } else if(anchor == 4) {
            GameUtils.drawImageClipped(screenGraphics, this.signedDigitsImage, x, y, 0, rowOffset, 8, 8);
            x += 8;

            for(int d = 0; d < digits.length; ++d) {
               region = getDigitRegion(digits[d]);
               GameUtils.drawImageClipped(screenGraphics, this.signedDigitsImage, x, y, region[0], region[1] + rowOffset, region[2], region[3]);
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
   public static String getFaceData(int faceId, int column) {
      for(int row = 0; row < faceNames.length; ++row) {
         if(Integer.parseInt(faceNames[row][0]) == faceId) {
            return faceNames[row][column];
         }
      }

      System.out.print(new StringBuffer().append("Error in mainCanvas::getFaceData() ! no index = ").append(faceId).append("found in FACE_NAME[][]").toString());
      return null;
   }

   /**
    * Ids 0-99 use medicineTable. Negative ids and ids from 100 up use attributeTable.
    */
   private static int scaleCost(int id, int quantity) {
      return id <= 99 && id >= 0?medicineTable.getPrice(id) * quantity:attributeTable.getPrice(id) * quantity;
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

   public static void addItem(int id, int amount) {
      // Only ids -1..200 are accepted, and amounts must be at least 0. A zero amount is accepted
      // only for id -1, so other zero calls change nothing.
      if(amount >= 0 && (amount != 0 || id == -1) && id >= -1 && id <= 200) {
         int[] entry = new int[]{id, amount};
         com.a.a.image.ObjectList items = new com.a.a.image.ObjectList();
         // Ids 1-99 go to playerItems. Every other accepted id, including -1 and 0, goes to
         // ownedEquipment.
         if(id <= 99 && id > 0) {
            items = playerItems;
         } else {
            items = ownedEquipment;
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

   public static void moveToBackground() {
      Display.getDisplay(MainMidlet.instance).setCurrent((Displayable)null);
   }

   @Override
   public final void keyPressed(int key) {
      // Every press reaches keyInput, but heldKeyBits records it only once cooldown has run out. It
      // then holds just this key's bit and replaces any earlier one.
      keyInput.press(keyInput.getKeyMask(key));
      if(cooldown <= 0) {
         heldKeyBits = keyToBit(key);
      }

   }

   @Override
   public final void keyReleased(int key) {
      keyInput.release(keyInput.getKeyMask(key));
      // The bit is cleared from heldKeyBits at once only if previousKeyBits holds it. Otherwise the clear is
      // deferred into releasedKeyBits.
      int bit = keyToBit(key);
      if((previousKeyBits & bit) != 0) {
         heldKeyBits = ~bit & heldKeyBits;
      } else {
         this.releasedKeyBits = bit | this.releasedKeyBits;
      }

   }

   /**
    * Pushes onto the two-level history that restoreState pops. A third push in a row drops the
    * oldest state. Entering state 32 always clears returnToMap.
    */
   public final void setState(int newState) {
      previousState = savedState;
      savedState = gameState;
      gameState = newState;
      if(newState == 32) {
         this.returnToMap = false;
      }

   }

   public final void removeHero(int heroId) {
      int index = indexOfUnit(this.partyHeroes, heroId);
      if(index == -1) {
         System.out.println("Wrong ! i can't find it");
      } else {
         ((Hero)this.partyHeroes.get(index)).recruited = false;
         ((Hero)this.partyHeroes.get(index)).inParty = false;
         // Each of the three equipped ids is returned with amount 1. addItem ignores ids outside
         // -1..200.
         addItem(((Hero)this.partyHeroes.get(index)).getEquippedId(0), 1);
         addItem(((Hero)this.partyHeroes.get(index)).getEquippedId(1), 1);
         addItem(((Hero)this.partyHeroes.get(index)).getEquippedId(2), 1);
         attributeTable.applyTo(-1, (Hero)this.partyHeroes.get(index));
         attributeTable.applyTo(-2, (Hero)this.partyHeroes.get(index));
         attributeTable.applyTo(-3, (Hero)this.partyHeroes.get(index));
         ((Hero)this.partyHeroes.get(index)).condition = 7;
         ((Hero)this.partyHeroes.get(index)).hp = ((Hero)this.partyHeroes.get(index)).maxHp;
         ((Hero)this.partyHeroes.get(index)).mp = ((Hero)this.partyHeroes.get(index)).maxMp;
         // The lists are rebuilt only after all the hero fields above have been reset.
         this.rebuildActiveParty();
         this.rebuildPartyHeroes();
      }
   }
    
    /**
     * Recruits the hero or entry whose id is heroId and refreshes both derived lists. Only the first match
     * is handled, and an id found in neither list changes nothing.
     */
    public final void addHero(int heroId)
    {
      int index = 0;
     
      for (index = 0; index < heroRoster.getSize(); index++)
      {
        if (((Hero)heroRoster.get(index)).instanceId == heroId)
        {
          ((Hero)heroRoster.get(index)).recruited = true;
          
         
          // Checked before the lists are rebuilt, so it compares against the party as it stood
          // before this hero was recruited.
          if(activeParty.getSize()<visibleRows)
          ((Hero)heroRoster.get(index)).inParty = true;
          
          rebuildPartyHeroes();
          
          
          rebuildActiveParty();
          return;
        }
      }
      // Reached only when no hero in heroRoster has the id.
      for (index = 0; index < sceneActors.getSize(); index++)
      {
        if (((BattleUnit)sceneActors.get(index)).instanceId == heroId) {
          int candidateIndex = -1;
          
          Hero joiningHero = (Hero)sceneActors.get(index);
          

          // Special units take over the stats and skills of a fixed roster slot
          switch (joiningHero.unitId)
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

            BattleUnit rosterHero = (Hero)heroRoster.get(candidateIndex);
            
            // The merged unit keeps the higher of the two ranks.
            if (rosterHero.rank > joiningHero.rank)
              joiningHero.rank = rosterHero.rank;
            int m;
            // Skills match on element [0]. A matching skill whose level [1] is lower takes both
            // [1] and [2] from the roster hero. A skill only the roster hero has is appended as a
            // new array, so later changes to it don't touch the roster hero's copy.
            for (int i1 = 0; i1 < rosterHero.skills.getSize(); i1++)
            {
              int j1 = 0;
              for (m = 0; m < joiningHero.skills.getSize(); m++)
                if (((int[])rosterHero.skills.get(i1))[0] == 
                  ((int[])joiningHero.skills.get(m))[0])
                {
                  if (((int[])rosterHero.skills.get(i1))[1] > 
                    ((int[])joiningHero.skills.get(m))[1])
                  {
                    ((int[])joiningHero.skills.get(m))[1] = ((int[])rosterHero.skills.get(i1))[1];
                    
                    ((int[])joiningHero.skills.get(m))[2] = ((int[])rosterHero.skills.get(i1))[2];
                  }
                  j1 = 1;
                }
              if (j1 != 0) continue;
              int[] skillCopy = { 
                ((int[])rosterHero.skills.get(i1))[0], ((int[])rosterHero.skills.get(i1))[1], ((int[])rosterHero.skills.get(i1))[2] };
              
              joiningHero.skills.add(skillCopy);
            }
            
            if (rosterHero.skills.getSize() > joiningHero.skills.getSize())
            {
              for (int j1 = joiningHero.skills.getSize(); j1 < rosterHero.skills.getSize(); j1++)
              {
                joiningHero.skills.add((int[])rosterHero.skills.get(j1));
              }
            }
            // Replaces the roster hero in place, so code that reads heroRoster by index 2 or 4 now
            // gets the merged unit.
            heroRoster.removeAt(candidateIndex);
            
            heroRoster.insert(candidateIndex, joiningHero);
          }
          joiningHero.recruited = true;
          
          // The party is rebuilt before the size check so the inParty decision uses the current
          // party count. It is rebuilt again after the visible list changes.
          rebuildActiveParty();
          
          if(activeParty.getSize()<visibleRows){
          ((Hero)sceneActors.get(index)).inParty = true;
            
          }
          
          rebuildPartyHeroes();
          
          rebuildActiveParty();
          return;
        }
        
      }
    }
    @Override
    public final void hideNotify() {
      // Exceptions from stopping the player are only printed, so key input is always released even
      // if the stop fails.
      suspended = true;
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
     * Exactly one entry, the one at position index, ends up with isDead true. An index outside the list
     * clears the flag on every entry.
     */
    public final void setSelectedIndex(int index)
    {
      for (int k = 0; k < sceneActors.getSize(); k++)
        if (k == index)
          ((BattleUnit)sceneActors.get(k)).isDead = true;
        else {
          ((BattleUnit)sceneActors.get(k)).isDead = false;
        }
    }
    
    @Override
    public final void showNotify() {}
  
    /**
     * Music plays only when both musicEnabled and musicLoaded are set and no map is loading.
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
        } else if ((musicHeldForLoad) || (!musicLoaded)) {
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
      cardStep = 0;
      startTime = System.currentTimeMillis();
    }
    
  
    /**
     * Draws the tab strip, the scrolling item list, the gold bar and whichever dialog dialogState
     * selects. items.cursor is the highlighted row index, and listScroll is the first row
     * shown.
     */
    public final void drawItemPanel(int x, int y, int width, int height, int rowCount, ObjectList items)
    {
      // Tab icons; the current tab gets a highlighted frame, disabled tabs in battle show no icon
      int[] tabX = { width / 2 + x - 8 - 7 - 17, width / 2 + x - 8, width / 2 + x + 8 + 7 };
      for (int tab = 0; tab < 3; tab++)
      {
        if (tab == activeTab) {
          drawFramedRect(tabX[tab] - 3, y + 1, 23, 20, 16774566);
          drawFramedRect(tabX[tab] - 1, y + 3, 19, 16, 16759416);
        } else {
          drawFramedRect(tabX[tab] - 1, y + 3, 19, 16, 12279846);
          // A disabled tab still gets its frame; only its icon is left out, and only in battle.
          if (shopOpen && !shopTabEnabled[tab])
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
        if (shopOpen)
        {
          // The count starts at 1 and drops once per enabled tab, so it goes below zero only when
          // at least two tabs are enabled.
          int selectedCount = 1;
          for (boolean enabled:shopTabEnabled)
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
      
      GameUtils.drawImageRect(screenGraphics, buttonRectsImage, 
        prevArrowX, y + 5, buttonRects[prevArrow]);
      GameUtils.drawImageRect(screenGraphics, buttonRectsImage, 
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
      
      int end = listScroll + rowCount;
      
      // Both bounds are checked so a short last page stops at the list end. An empty list draws no
      // rows.
      for (int i = listScroll; (i < end) && (i < items.getSize()); i++)
      {
        if (items.cursor == i) {
          drawFramedRect(x + 8, y + 8 + (i - listScroll) * (rowHeight + 1), 
            rowHeight, rowHeight, 16739958);
          drawFramedRect(x + 8 + rowHeight + 1, y + 8 + (i - listScroll) * (rowHeight + 1), 
            width - 16 - 16 - 14, rowHeight, 16739958);
       
          screenGraphics.setColor(16777215);
          // Records the id of the highlighted row while it is being drawn.
          this.pricedItemId = ((int[])items.get(i))[0];
        } else {
          drawFramedRect(x + 8, y + 8 + (i - listScroll) * (rowHeight + 1), 
            rowHeight, rowHeight, 16762219);
          drawFramedRect(x + 8 + rowHeight + 1, y + 8 + (i - listScroll) * (rowHeight + 1), 
            width - 16 - 16 - 14, rowHeight, 16762219);

          screenGraphics.setColor(9597530);
        }
        int id = ((int[])items.get(i))[0];
        int iconX = x + 8 + 2;
        int iconY = y + 8 + (i - listScroll) * (rowHeight + 1) + 2;
        // Ids below 100 all share the icon in row 0. Larger ids pick an icon by target kind and
        // then by type, and an unlisted type draws no icon.
        if (id < 100) {
          GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[0]);
        }
        else {
          switch (attributeTable.getSlot(id)) {
          case 0:
            switch (attributeTable.getType(id)) {
            case 1:
              // These three weapon ids use the alternate weapon icon.
              if ((id == 105) || (id == 111) || (id == 112)) {
                GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[altWeaponIcon]);
              }
              else {
                GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[weaponIcon]);
              }
            
              break;
            case 5:
              GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[potionIconRow]);
              break;
            case 3:
              GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[scrollIconRow]);
              break;
            case 2:
              GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[coinIconRow]);
              break;
           
            case 4:
              GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[gemIconRow]);
              break;
            }
            
            break;
          case 1:
            GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[typeIcon1]);
            
            break;
          case 2:
            GameUtils.drawImageRect(screenGraphics, slotSheet, iconX, iconY, slotIconTable[typeIcon2]);
            
          }
          
          
        }
        
       
        // Names on tab 0 come from SkillTable. On tabs 1 and 2 they come from attributeTable, tinted
        // when getGrade is 1 or 2.
        switch (activeTab)
        {
        case 0: 
          GameUtils.drawTextBox(screenGraphics, 
            SkillTable.getName(((int[])items.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
            y + 0 + 8 + (i - listScroll) * (rowHeight + 1) + 1, 20);
          
          break;
        case 1: 
        case 2: 
          switch (attributeTable.getGrade(((int[])items.get(i))[0])) {
          case 1:
          
            drawLabel(2536048, attributeTable.getName(((int[])items.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - listScroll) * (rowHeight + 1) + 1);
            
            break;
          case 2:
          
            drawLabel(10289325, attributeTable.getName(((int[])items.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - listScroll) * (rowHeight + 1) + 1);
            
            break;
          default:
            GameUtils.drawTextBox(screenGraphics, attributeTable.getName(((int[])items.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - listScroll) * (rowHeight + 1) + 1, 20);
          }
          
          break;
        }
        // In battle each row shows the price from scaleCost. Otherwise it shows the held count
        // from element [1].
        if (shopOpen) {
          int price = scaleCost(
            ((int[])items.get(i))[0], 1);
          
          drawNumber(price, screenGraphics, x + width - 16 - 2, 
            y + 8 + (i - listScroll) * (rowHeight + 1) + (rowHeight - cellRects[bigDigitRow][colHeight]) / 2, 0, 8);
        } else {
          int count = ((int[])items.get(i))[1];
          drawNumber(count, screenGraphics, x + width - 16 - 2, 
            y + 8 + (i - listScroll) * (rowHeight + 1) + (rowHeight - cellRects[bigDigitRow][colHeight]) / 2, 0, 8);
        }
      }
     
      // This is the index of the last visible row. With listScroll 3, rowCount 5 and 6 items, 7
      // is clamped to 5; an empty list gives -1.
      int visible = listScroll + rowCount - 1;
      if (visible >= items.getSize()) {
        visible = items.getSize() - 1;
      }
      drawScrollBar(
        items, screenGraphics, x + width - 8 - 7, 
        y + 8, 8, rowCount * (rowHeight + 1) - 1, listScroll, 
        visible, rowCount, 11224357, 16762219);
      
   
      // Bottom bar: gold amount and back key
      GameUtils.drawImageRect(screenGraphics, buttonRectsImage, x + 0 + 8, y + height + 5, buttonRects[goldIcon]);
      
      // The gold box is seven smallDigitRow frame widths wide.
      drawFramedRect(x + 8 + buttonRects[goldIcon][colWidth] + 5, y + height + 5, cellRects[smallDigitRow][colWidth] * 7, buttonRects[goldIcon][colHeight], 11224357);
      
     
      drawNumber(getGoldAmount(), screenGraphics, buttonRects[goldIcon][colWidth] + 48 + 5 + cellRects[smallDigitRow][colWidth] * 7 - 3, y + height + 5 + 1, 1, 8);
     

      drawButton(screenGraphics, x + width - 8 - buttonRects[cancelButtonRow][colWidth], y + height + 5, GameConfig.backButton, cancelPressed[0]);
      
      
      // The tip appears only once isTimedOut holds, with no dialog open, and the list not empty.
      // Its last argument is false on tab 0 and true on the other tabs.
      if ((isTimedOut()) && (dialogState == 0) && (items != null) && (items.getSize() != 0)) {
        int itemId;
        if (activeTab == 0) {
          itemId = ((int[])items.get(items.cursor))[0];
          drawEquipCard(itemId, x + 8 + 10, y + 8 + selectedItem * (rowHeight + 1) + 15, 115, false);
        } else {
          itemId = ((int[])items.get(items.cursor))[0];
          drawEquipCard(itemId, x + 8 + 10, y + 8 + selectedItem * (rowHeight + 1) + 15, 115, true);
        }
      }
      
     
      if (dialogState == 1) {
        if (shopOpen) {
          int dialogWidth = (cellRects[0][colWidth] << 1) + (buttonRects[boxRow][colWidth] << 1) + 5;
          int dialogHeight = (cellRects[0][colHeight] << 1) + (font.getHeight() << 2) + 10;
          int id = ((int[])items.get(items.cursor))[0];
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
          if (activeTab == 0)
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
            if ((activeTab == 0) && (visibleItems.get(visibleItems.cursor) != null) && 
              (((int[])visibleItems.get(visibleItems.cursor))[0] >= 16) && (((int[])visibleItems.get(visibleItems.cursor))[0] <= 25))
            {
              screenGraphics.setColor(16711680);
            }
            GameUtils.drawTextBox(screenGraphics, actionLabel, dialogX + 3 + 2, dialogY + 3 + 1, 20);
            screenGraphics.setColor(9597530);
            // The second line turns red when the item's category is below zero.
            if ((activeTab == 0)) {
              if ((visibleItems.get(visibleItems.cursor) != null) && 
                (medicineTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) < 0))
              {
                screenGraphics.setColor(16711680);
              }
            }
            else if ((visibleItems.get(visibleItems.cursor) != null) && 
              (attributeTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) < 0))
            {
              screenGraphics.setColor(16711680);
            }
            
            GameUtils.drawTextBox(screenGraphics, "\u5356\u51fa", dialogX + 3 + 2, dialogY + 2 + (font.getHeight() + 4), 20);
          } else {
            screenGraphics.setColor(9597530);
            if ((activeTab == 0) && (visibleItems.get(visibleItems.cursor) != null) && 
              (((int[])visibleItems.get(visibleItems.cursor))[0] >= 16) && (((int[])visibleItems.get(visibleItems.cursor))[0] <= 25))
            {
              screenGraphics.setColor(16711680);
            }
            GameUtils.drawTextBox(screenGraphics, actionLabel, dialogX + 3 + 2, dialogY + 2, 20);
            screenGraphics.setColor(16777215);
            if ((activeTab == 0)) {
              if ((visibleItems.get(visibleItems.cursor) != null) && 
                (medicineTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) < 0))
              {
                screenGraphics.setColor(16711680);
              }
            }
            else if ((visibleItems.get(visibleItems.cursor) != null) && 
              (attributeTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) < 0))
            {
              screenGraphics.setColor(16711680);
            }
            
            GameUtils.drawTextBox(screenGraphics, "\u5356\u51fa", dialogX + 3 + 2, dialogY + 2 + (font.getHeight() + 2), 20);
          }
        }
      }
     
      if (dialogState == 2) {
        // When the second line is chosen and the category is positive, this frame draws the
        // quantity dialog and sets quantityMode. Any other case clears it.
        if (((activeTab == 0) && (listCursor == 1) && 
          (medicineTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) > 0)) || ((activeTab != 0) && 
          (listCursor == 1) && 
          (attributeTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) > 0)))
        {
          quantityMode = true;
          int dialogWidth = (cellRects[0][colWidth] << 1) + (buttonRects[boxRow][colWidth] << 1) + 5;
          int dialogHeight = (cellRects[0][colHeight] << 1) + (font.getHeight() << 2) + 10;
          int id = ((int[])visibleItems.get(visibleItems.cursor))[0];
          int dialogX = (240 - dialogWidth) / 2;
          int dialogY = (320 - dialogHeight) / 2;
          drawPriceDialog(dialogX, dialogY, dialogWidth, dialogHeight, id, true);
        }
        else
        {
          quantityMode = false;
          
          // The width is both border frames plus six widths of one sample glyph.
          int dialogWidth = (cellRects[0][colWidth] << 1) + font.stringWidth("\u554a") * 6;
          int dialogHeight = 
            (font.getHeight() + 2) * partyHeroes.getSize() + 
            candidates.getSize() * 2 + (cellRects[0][colHeight] << 1) + cellRects[cellOkRow][colHeight] + font.getHeight() + 2;
          
          int dialogX = (240 - dialogWidth) / 2;
          int dialogY = (320 - dialogHeight) / 2;
          int lineHeight = font.getHeight() + 2;
         
          int i;
          // The dialog is drawn from the third frame on; the fourth closes it
          switch (targetStep)
          {
          case 0: 
            targetStep += 1;
            
            break; 
          case 1: 
            targetStep += 1;
            
            break; 
          case 2: 
            drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
            
            if (listCursor == 1) {
              if ((activeTab != 0) && 
                (attributeTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) > 0)) {
                drawLabel(16777215, "\u786e\u5b9a\u5356\u51fa\uff1f", 
                  dialogX + dialogWidth / 2 - font.stringWidth("\u786e\u5b9a\u5356\u51fa\uff1f") / 2, 
                  dialogY + cellRects[0][colHeight]);
               
                drawLabel(16777215, 
                  "\u5356\u4ef7" + 
                  attributeTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) / 10, dialogX + dialogWidth / 2 - 
                  font.stringWidth("\u5356\u4ef7" + attributeTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) / 10) / 2, dialogY + 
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
                    attributeTable.getMinRank(((int[])visibleItems.get(visibleItems.cursor))[0]))
                    screenGraphics.setColor(16711680); int k;
                  // For item 27 the name turns red when the hero has no skills, or when every
                  // skill except id 29 is already at level 10 or more.
                  if (((int[])visibleItems.get(visibleItems.cursor))[0] == 27)
                  {
                    boolean allSkillsMaxed = true;
                    for (k = 0; k < ((Hero)candidates.get(i)).skills.getSize(); k++)
                    {
                      if ((((int[])((Hero)candidates.get(i)).skills.get(
                        k))[1] < 10) && 
                        (((int[])((Hero)candidates.get(itemCursor)).skills.get(
                        k))[0] != 29))
                        allSkillsMaxed = false;
                    }
                    if (allSkillsMaxed)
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
                    attributeTable.getMinRank(((int[])visibleItems.get(visibleItems.cursor))[0]))
                    screenGraphics.setColor(16711680); int j;
                  if (((int[])visibleItems.get(visibleItems.cursor))[0] == 27)
                  {
                    boolean allSkillsMaxed = true;
                    for (j = 0; j < ((Hero)candidates.get(i)).skills.getSize(); j++)
                    {
                      if ((((int[])((Hero)candidates.get(i)).skills.get(
                        j))[1] < 10) && 
                        (((int[])((Hero)candidates.get(i)).skills.get(
                        j))[0] != 29))
                        allSkillsMaxed = false;
                    }
                    if (allSkillsMaxed)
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
                if (((Hero)candidates.get(i)).condition == 2) {
                  // The status image is loaded on first use and kept in BattleScene.stateImage for
                  // later frames.
                  if (BattleScene.stateImage == null)
                    BattleScene.stateImage = GameUtils.loadImage("/estate.png");
                  // The icon shows on 6 frames out of every 12.
                  if (frameCounter % 12 > 5)
                    GameUtils.drawImageClipped(screenGraphics, BattleScene.stateImage, dialogX + 15, 
                      dialogY + cellRects[0][colHeight] + (lineHeight + 1) * i, 0, 0, 15, 15);
                }
                
              }
              
            }
            
            if ((activeTab == 0) && (listCursor == 1) && 
              (medicineTable.getPrice(((int[])visibleItems.get(visibleItems.cursor))[0]) > 0)) {
              break;
            }
            drawButton(screenGraphics, dialogX + 
              cellRects[0][colWidth], dialogY + dialogHeight - 
              cellRects[0][colHeight] - 
              cellRects[cellOkRow][colHeight], GameConfig.okButton, 
              confirmPressed[2]);
            
            drawButton(screenGraphics, dialogX + dialogWidth - 
              cellRects[0][colWidth] - 
              cellRects[cellCancelRow][colWidth], dialogY + 
              dialogHeight - cellRects[0][colHeight] - 
              cellRects[cellCancelRow][colHeight], GameConfig.cancelButton, 
              cancelPressed[2]);

            break;
          case 3: 
            // Step 3 restarts the sequence and moves dialogState back one level. A confirmed
            // choice closes every dialog instead.
            targetStep = 0;
            dialogState -= 1;
            if (choiceConfirmed) {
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
    public final void drawCaption(int x, int y, int width, int height, int[] colors, String caption) {
        this.drawInsetBox(0, y, WIDTH, height, colors);
        if (caption != null) {
            GameUtils.drawGradientLine(screenGraphics, 0xFE881D, 0xFFF58F, 7, y + 6, (WIDTH - 14), (WIDTH - 14),
                    font.getHeight() + 3, true);
            screenGraphics.setColor(0xFFFFFF);
            String captionText = "";
            for (int i = 0; i < caption.length(); i++) {
                // This rebuilds the caption one character at a time; the result has the same
                // characters as caption.
                captionText = new StringBuffer().append(captionText).append(caption.charAt(i)).append("").toString();
            }
            // 错开一个像素画两遍，形成粗体效果
            GameUtils.drawTextBox(screenGraphics, new StringBuffer().append("[ ").append(captionText).append(" ]").toString(), 15,
                    y + 8, 20);
            GameUtils.drawTextBox(screenGraphics, new StringBuffer().append("[ ").append(captionText).append(" ]").toString(), 16,
                    y + 8, 20);
        }
        this.drawCorners(0, y, WIDTH, height);
    }

    public final void drawText(int x, int y, String text, int style) {
        drawOutlinedText(x, y, text, style, 0x692216, 0xFFFFFF);
    }

    /**
     * 关键字填充
     *
     * @param index     背包物品的编号
     */
    public final void setEntryData(int index, String name, int[][][] frameData) {
        // The argument is an instanceId, and findEntryIndex turns it into a position in sceneActors.
        index = this.findEntryIndex(index);
        ((Monster) this.sceneActors.get(index)).displayName = name;
        ((Monster) this.sceneActors.get(index)).frames = frameData;
    }

    /**
     * 转场渐变动画
     */
    public final boolean updateFaceFade() {
        drawBox(0, 0, WIDTH, HEIGHT, 0xFFFFFF);  // 白色底纹
        GameUtils.drawImage(screenGraphics, largeFaces, (WIDTH - largeFaces.getWidth()) / 2, (HEIGHT - largeFaces.getHeight()) / 2);
        if (smallFaceShown) {
            // The small face is placed relative to the large face's size, 35 px right and 33 px
            // down from its corner.
            GameUtils.drawImage(screenGraphics, smallFaces, (WIDTH - largeFaces.getWidth()) / 2 + 35, (HEIGHT - largeFaces.getHeight()) / 2 + 33);
        }
        switch (this.fadePhase) {
            case 0:
                this.fadeAlphaStep++;
                // Overlay alpha falls as fadeAlphaStep rises. With fadeDuration 100, phase 0 ends
                // at counter 70, where alpha is 255 - 70*255/100 = 77.
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - largeFaces.getWidth()) / 2, (HEIGHT - largeFaces.getHeight()) / 2, largeFaces.getWidth(), largeFaces.getHeight(), 0xFFFFFF, (255 - (this.fadeAlphaStep * 255) / this.fadeDuration));
                if (this.fadeAlphaStep >= 25) {
                    smallFaceShown = true;
                }
                if (this.fadeAlphaStep >= this.fadeDuration - 30) {
                    this.fadePhase++;
                }
                break;
            case 1:
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - largeFaces.getWidth()) / 2, (HEIGHT - largeFaces.getHeight()) / 2, largeFaces.getWidth(), largeFaces.getHeight(), 0xFFFFFF, (255 - (this.fadeAlphaStep * 255) / fadeDuration));
                // The post-increment means the phase advances on the (fadeHoldLength + 2)th frame of
                // phase 1, since fadeHoldFrames starts at 0.
                if (this.fadeHoldFrames++ > this.fadeHoldLength) {
                    this.fadePhase++;
                }
                break;
            case 2:
                // Counting back to zero returns alpha to 255, so the face is covered again before
                // the images are released.
                this.fadeAlphaStep--;
                GameUtils.fillRectAlpha(screenGraphics, (WIDTH - largeFaces.getWidth()) / 2, (HEIGHT - largeFaces.getHeight()) / 2, largeFaces.getWidth(), largeFaces.getHeight(), 0xFFFFFF, (255 - (this.fadeAlphaStep * 255) / fadeDuration));
                if (this.fadeAlphaStep <= 0) {
                    this.fadePhase = 0;
                    smallFaceShown = false;
                    largeFaces = null;
                    smallFaces = null;
                    talkScreen.setMapTint(-1);
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    public final boolean isOnWalkableTile() {
        // Pixel positions are divided into 16-px tiles before the map lookup.
        return gameMap.isWalkable(player.screenX / 16, player.screenY / 16);
    }

    // 键盘上下左右
    public final void handleShopInput() {
        if (!showing) {
            if (dialogState == 0) {
                // Up and down are tested as separate ifs, so both may act in one frame. Left,
                // right, confirm and back are chained to the down test and are checked only when
                // down is not pressed.
                if ((newKeyBits & 0x404) != 0) {  // 上键
                    resetTimer();
                    dirty = true;
                    changed = true;
                    visibleItems.cursor--;
                    if (visibleItems.cursor < 0) {
                        // Wrapping to the last item scrolls so that it sits on the bottom row of a
                        // window of itemsPerPage rows. For example, 10 items and 4 rows give
                        // cursor 9 and listScroll 6.
                        visibleItems.cursor = visibleItems.getSize() - 1;
                        listScroll = visibleItems.cursor - itemsPerPage + 1;
                        if (listScroll < 0) {
                            listScroll = 0;
                        }
                    }
                    if (visibleItems.cursor < listScroll) {
                        listScroll = visibleItems.cursor;
                    }
                    // selectedItem is the row inside the visible window, not the list index.
                    selectedItem = visibleItems.cursor - listScroll;
                    resetKeys(2);
                }
                if ((newKeyBits & 0x4100) != 0) {  // 下键
                    resetTimer();
                    dirty = true;
                    changed = true;
                    visibleItems.cursor++;
                    if (visibleItems.cursor > visibleItems.getSize() - 1) {
                        visibleItems.cursor = 0;
                        listScroll = 0;
                    }
                    if (visibleItems.cursor > listScroll + itemsPerPage - 1) {
                        listScroll = visibleItems.cursor - itemsPerPage + 1;
                    }
                    selectedItem = visibleItems.cursor - listScroll;
                    resetKeys(2);
                } else if (keyInput.isPressed(32784)) {  // 左键
                    resetTimer();
                    dirty = true;
                    changed = true;

                    int prevTab = activeTab;
                    // This skips disabled tabs among the three. At least one of
                    // shopTabEnabled[0..2] must be true, or the loop never exits.
                    do {
                        activeTab--;
                        if (activeTab < 0) {
                            activeTab = 2;
                        }
                    } while (!this.shopTabEnabled[activeTab]);

                    // The list is refiltered and the cursor reset only when the tab actually
                    // changed.
                    if (prevTab != activeTab) {
                        selectedItem = 0;
                        visibleItems.cursor = 0;
                        listScroll = 0;
                        visibleItems = filterItems(this.activeTab, scriptExecutor.shop);
                    }

                } else if (keyInput.isPressed(65600)) {  // 向右箭头
                    resetTimer();
                    dirty = true;
                    changed = true;
                    int previousTab = this.activeTab;
                    do {
                        activeTab++;
                        if (activeTab > 2) {
                            activeTab = 0;
                        }
                    } while (!this.shopTabEnabled[activeTab]);
                    if (previousTab != activeTab) {
                        this.selectedItem = 0;
                        visibleItems.cursor = 0;
                        listScroll = 0;
                        visibleItems = filterItems(activeTab, scriptExecutor.shop);
                    }
                } else if ((newKeyBits & 0x21020) != 0) {  // 确认
                    resetTimer();
                    System.out.println("nowDepth==0 + ringht key");
                    dirty = true;
                    dialogState++;
                    resetKeys(3);
                } else if ((newKeyBits & 0x40000) != 0) {  // 返回
                    resetTimer();
                    System.out.println("nowDepth==0 + left key");
                    dirty = true;
                    pressCancelButton(dialogState);
                    scriptExecutor.phase = 2;
                    this.selectedItem = 0;
                    visibleItems.cursor = 0;
                    this.activeTab = 0;
                    resetKeys(3);
                }
            } else if (dialogState == 1) {
                if (!this.canAfford) {
                    if ((newKeyBits & 0x40000) != 0) {  // 返回
                        System.out.println("nowDepth==1 + left key");
                        pressCancelButton(dialogState);
                        quantityStep = 2;
                        resetKeys(3);
                    } else if ((newKeyBits & 0x21020) != 0) {  // 确认
                        pressConfirmButton(dialogState);
                        this.showing = true;
                        chargeIndex = 4;
                        setState(gameState);
                        resetKeys(3);
                    }
                } else {
                    // In this branch quantity is a count meant to stay in 1..99. Up and down
                    // move by 10, wrapping modulo 100, then step back by 10 until scaleCost fits
                    // the gold. For example, 95 + 10 gives 5.
                    if ((newKeyBits & 0x404) != 0) {  // 上键
                        resetTimer();
                        this.quantity += 10;
                        if (this.quantity > 99) {
                            this.quantity -= 100;
                        }
                        while (getGoldAmount() < scaleCost(pricedItemId, quantity)) {
                            this.quantity -= 10;
                        }
                        // Zero is not a valid quantity, so it becomes 1.
                        if (this.quantity == 0) {
                            this.quantity = 1;
                        }
                        resetKeys(2);
                    } else if ((newKeyBits & 0x4100) != 0) {  // 下键
                        resetTimer();
                        this.quantity -= 10;
                        if (this.quantity < 0) {
                            this.quantity += 100;
                        }
                        while (getGoldAmount() < scaleCost(pricedItemId, quantity)) {
                            this.quantity -= 10;
                        }
                        if (this.quantity == 0) {
                            this.quantity = 1;
                        }
                        resetKeys(2);
                    } else if ((newKeyBits & 0x810) != 0) {  // 方向键左
                        this.quantity--;
                        // Going below 1 wraps to 99 and then walks down to the largest quantity
                        // the gold covers.
                        if (this.quantity <= 0) {
                            this.quantity = 99;
                            while (getGoldAmount() < scaleCost(pricedItemId, quantity)) {
                                this.quantity--;
                            }
                        }
                        resetKeys(2);
                    } else if ((newKeyBits & 0x2040) != 0) {  // 方向键右
                        this.quantity++;
                        // Going past 99, or to a quantity that costs more than the gold, wraps
                        // back to 1.
                        if (this.quantity > 99 || getGoldAmount() < scaleCost(pricedItemId, quantity)) {
                            this.quantity = 1;
                        }
                        keyInput.reset();
                        resetKeys(2);
                    } else if ((newKeyBits & 0x40000) != 0) {  // 返回
                        pressCancelButton(dialogState);
                        this.quantityStep = 2;
                        resetKeys(3);
                    } else if ((newKeyBits & 0x21020) != 0) {  // 实现购买、更改record然后复位
                        pressConfirmButton(dialogState);
                        System.out.println("p2");
                        // The cost is deducted before the purchased quantity is granted, and both
                        // use the same pricedItemId and quantity.
                        reduceItemCount(-1, scaleCost(pricedItemId, quantity));
                        addItem(pricedItemId, quantity);
                        quantityStep = 2;
                        resetKeys(3);
                    }
                }
            }
            // The key state is cleared every frame, so one press moves the cursor only one step.
            keyInput.reset();
        }
    }

    public final void resetLastAction() {
        this.choiceResult = 0;
    }

    public final void openSaveMenu() throws IOException {
        this.selectedItem = 0;
        saveListStep = 0;
        this.saveListOpen = true;
        // The shared images are loaded only once and kept across calls. ui_2 is loaded, with one
        // colour replaced, only when gameState is 2.
        if (smallFaces == null) {
            smallFaces = GameUtils.loadImage("/face/face_mini.png");
        }
        if (buttonRectsImage == null) {
            buttonRectsImage = GameUtils.loadImage("/UI/ui_1.png");
        }
        if (gameState == 2) {
            imageLoader = new PngImage("/UI/ui_2.png", (byte) 1);
            imageLoader.replaceColors(new int[]{0x92494C}, new int[]{0x869E});
            cellRectsImage = imageLoader.toImage();
        }
    }

    public final void initFaceFade() {
        largeFaces = GameUtils.loadImage("/face/004.png");
        smallFaces = GameUtils.loadImage("/face/weixiao.png");
        fadePhase = 0;
        fadeAlphaStep = 0;
        fadeHoldFrames = 0;
        smallFaceShown = false;
    }

    public final void startTransition(int mode, int color, int direction, boolean active) {
        initTransition(32, mode, color, direction);
        scriptRunning = active;
    }

    /**
     * 临时朝向目标
     */
    public final void faceTarget(BattleUnit actor) {
        actor.action = 12;
        // When the player is within 16 px horizontally, vertical facing wins: 3 when the player is
        // above, 0 otherwise. Otherwise the value is 1 when the player is to the left and 2 when
        // to the right.
        if (Math.abs(this.player.screenX - actor.screenX) < 16) {
            if (this.player.screenY < actor.screenY) {
                actor.direction = 3;
            } else {
                actor.direction = 0;
            }
        } else {
            if (this.player.screenX < actor.screenX) {
                actor.direction = 1;
            } else {
                actor.direction = 2;
            }
        }
    }

	@Override
	protected final void paint(Graphics canvasGraphics) {
		// The state handlers declare IOException, which paint may not throw, so it is caught here
		// and printed.
		try {
		// This guard makes paint non-reentrant. The static graphics reference is set here and
		// nulled before painting is cleared, so it is only valid inside this call.
		if (!painting) {
			painting = true;
			GameCore.screenGraphics = canvasGraphics;
			canvasGraphics.setFont(font);

			// 按键状态计时
			for (int i = 0; i < pressSlots; i++) {
				if (pressTimers[i] > 0) {
					pressTimers[i]--;
					if (pressTimers[i] == 0) {
						confirmPressed[i] = false;
						cancelPressed[i] = false;
					}
				}
			}

			// While suspended is set, only the prompt is drawn and the state machine and key tracking
			// are skipped. Key 32 or 262144 leaves it.
			if (suspended) {
				drawBox(0, 0, WIDTH, HEIGHT, 0);
				GameCore.screenGraphics.setColor(16777215);
				GameUtils.drawTextBox(GameCore.screenGraphics, "\u63095\u952e\u7ee7\u7eed",
						(240 - font.stringWidth("\u63095\u952e\u7ee7\u7eed")) / 2,
						(320 - font.getHeight()) / 2, 20);
				if (keyInput.isPressed(32) || keyInput.isPressed(262144)) {
					suspended = false;
					updateMusic();
					resetKeys(2);
				}
				GameCore.screenGraphics = null;
				painting = false;
			} else {
				// 本帧新按下的键
				newKeyBits = ~previousKeyBits & heldKeyBits;
				previousKeyBits = heldKeyBits;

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
						GameCore.screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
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
					titleMenuShown = true;
					freeMove = false;
					titleFrame++;
					// Only frames 1 to 7 reach this fade. Alpha steps 31, 36, 42, 51 over pairs of
					// frames, and frames 1 and 2 paint solid white instead of the pattern.
					if (titleFrame < 8 && titlePhase == 0) {
						GameCore.screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
						GameUtils.drawImage(GameCore.screenGraphics, titleBackground, BattleScene.shakeOffsetX + 0,
								BattleScene.shakeOffsetY + 0);
						BattleScene.overlayColor = 16777215;
						switch (titleFrame) {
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
							if (titleFrame == 7) {
								BattleScene.fadePixels = null;
							}
							BattleScene.alpha = 127;
							break;
						}
						if (titleFrame != 1 && titleFrame != 2) {
							BattleScene.fillOverlay(null, GameCore.screenGraphics, 0, 0, WIDTH, HEIGHT);
						} else {
							GameCore.screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
							GameCore.screenGraphics.setColor(16777215);
							GameCore.screenGraphics.fillRect(0, 0, WIDTH, HEIGHT);
						}
					}
					if (titlePhase == 0) {
						if (titleFrame > 8) {
							GameCore.screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
							GameUtils.drawImage(GameCore.screenGraphics, titleBackground, BattleScene.shakeOffsetX + 0,
									BattleScene.shakeOffsetY + 0);
						}
						// The logo is revealed top to bottom over 6 frames. With a height of 60,
						// frame 16 shows 30 px, and frame 19 shows it in full.
						if (titleFrame > 13) {
							GameCore.screenGraphics.setClip(10, 17, titleLogo.getWidth(),
									(titleFrame - 13) * titleLogo.getHeight() / 6);
							GameCore.screenGraphics.drawImage(titleLogo, 10, 17, 20);
						}
						// The bar widens over 10 frames. titleFrame is then held at 30, which
						// keeps the bar full and the prompt active.
						if (titleFrame > 20) {
							GameUtils.drawImageClipped(GameCore.screenGraphics, companyLogo, 120 - companyLogo.getWidth() / 2, 293, 0, 0,
									(titleFrame - 20) * companyLogo.getWidth() / 10, companyLogo.getHeight());
							if (titleFrame > 30) {
								titleFrame = 30;
								// 文字描边
								if (frameCounter % 10 > 4) {
									GameCore.screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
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
								// The faded title is baked into bakedTitle once, so later frames
								// blit a single image. titleBackground can then be dropped.
								if (titleFrame >= 30 && keyInput.isPressed(32)) {
									BattleScene.fadePixels = null;
									BattleScene.alpha = 42;
									titlePhase = 1;
									bakedTitle = Image.createImage(WIDTH, HEIGHT);
									bakedTitleGraphics = bakedTitle.getGraphics();
									bakedTitleGraphics.drawImage(titleBackground, 0, 0, 20);
									BattleScene.fillOverlay(null, bakedTitleGraphics, 0, 0, WIDTH, HEIGHT);
									titleBackground = null;
								}
							}
						}
						break;
					}

					GameCore.screenGraphics.drawImage(bakedTitle, 0, 0, 20);
					GameCore.screenGraphics.setClip(120 - companyLogo.getWidth() / 2, 293, companyLogo.getWidth(), companyLogo.getHeight());
					drawImage(companyLogo, 0, 0, companyLogo.getWidth(), companyLogo.getHeight(), 120 - companyLogo.getWidth() / 2, 293, 0);
					if (loadListOpen) {
						if (updateSaveMenu()) {
							loadListOpen = false;
						}
						break;
					}

					// 绘制主菜单图标
					int iconsWidth = titleIconRects[0][2] * titleOptions.getSize();
					int iconHeight = titleIconRects[0][3];
					int startX = (240 - (iconsWidth + 2)) / 2;
					int startY = 160 - iconHeight;
					// One more icon appears per frame. Once all are shown, the arrow grows in over
					// 6 frames.
					int shownCount = titleFrame < titleOptions.getSize() ? titleFrame : titleOptions.getSize();
					// 绘制图标上面的箭头
					if (titleFrame > titleOptions.getSize()) {
						int arrowStep = titleFrame - titleOptions.getSize();
						GameUtils.drawImageClipped(GameCore.screenGraphics, titleArrow,
								titleOptions.cursor * (titleIconRects[0][2] + 2) + startX - 4, startY - 20, 0, 0,
								titleArrow.getWidth(), (arrowStep - 1) * titleArrow.getHeight() / 6);
					}
					for (int i = 0; i < shownCount; i++) {
						int iconIndex = (Integer) titleOptions.get(i);
						GameUtils.drawImageClipped(GameCore.screenGraphics, titleIcons, (titleIconRects[iconIndex][2] + 2) * i + startX,
								startY, titleIconRects[iconIndex][0], titleIconRects[iconIndex][1], titleIconRects[iconIndex][2],
								titleIconRects[iconIndex][3]);
					}
					if (titleFrame > titleOptions.getSize()) {
						// 向左边移动
						if (keyInput.isPressed(32784)) {
							// The selection wraps at both ends. Resetting titleFrame to the icon
							// count replays the arrow drop on the next frame.
							titleOptions.cursor = --titleOptions.cursor < 0 ? titleOptions.getSize() - 1
									: titleOptions.cursor;
							titleFrame = titleOptions.getSize();
							break;
						}
						// 向右边移动
						if (keyInput.isPressed(65600)) {
							titleOptions.cursor = ++titleOptions.cursor > titleOptions.getSize() - 1 ? 0
									: titleOptions.cursor;
							titleFrame = titleOptions.getSize();
							break;
						}
						// 确认选择
						if (keyInput.isPressed(266272)) {
							switch (titleOptions.cursor) {
							// 开始游戏
							case 0:
								titleBackground = null;
								companyLogo = null;
								titleLogo = null;
								titleIcons = null;
								titleArrow = null;
								titleFrame = 0;
								titleOptions = null;
								titleMenuShown = false;
								// The resource flag and start time are set before state 1 runs the
								// load steps. The title images are nulled so they can be
								// collected.
								scanningSaves = true;
								playStartMillis = System.currentTimeMillis();
								titleBackground = null;
								companyLogo = null;
								titleOptions = null;
								bakedTitle = null;
								bakedTitleGraphics = null;
								gameState = 1;
								break;

							// 继续游戏
							case 1:
								cellRectsImage = GameUtils.loadImage("/UI/ui_2.png");
								smallFaces = GameUtils.loadImage("/face/face_mini.png");
								// Each save slot loads on its own. A slot that fails only prints
								// its trace, and the remaining slots still load.
								for (int i = 0; i < saveSlots; i++) {
									scanningSaves = true;
									try {
										readSaveRecord(i);
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
								scanningSaves = false;
								openSaveMenu();
								saveListStep = 1;
								menuCursor = 0;
								loadListOpen = true;
								saveListOpen = false;
								scriptRunning = false;
								break;

							case 2:
								textBox.setColorEnabled(false);
								textBox.loadWithArg("/script/word.att", 8, Integer.toString(10));
								textBox.wrapText(font, 4, 160, 10000);
								pageLogo = GameUtils.loadImage("/KDJLlog96.png");
								pageScroll = 0;
								// Each row takes the font height plus 3 px. For example, height 12
								// gives 220 / 15 = 14 rows.
								pageRows = 220 / (font.getHeight() + 3);
								pageLineCount = textBox.getLineCount();
								pageTitle = "\u53e3\u888b\u7cbe\u7075";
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
								pageScroll = 0;
								pageRows = 220 / (font.getHeight() + 3);
								pageLineCount = textBox.getLineCount();
								pageTitle = "\u5e2e\u52a9";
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
								pageScroll = 0;
								pageRows = 220 / (font.getHeight() + 3);
								pageLineCount = textBox.getLineCount();
								pageTitle = "\u5173\u4e8e";
								break;

							// 退出
							case 7:
								running = false;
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
						if (pageRows < pageLineCount) {
							pageScroll++;
							if (pageScroll + pageRows > pageLineCount) {
								pageScroll = 0;
							}
						}
					} else if (keyInput.isPressed(16388) && pageRows < pageLineCount) {
						pageScroll--;
						if (pageScroll < 0) {
							pageScroll = pageLineCount - pageRows;
						}
					}
					// The menu freed titleBackground when it baked bakedTitle, so it is reloaded here.
					// companyLogo is still expected to be loaded.
					if (titleBackground == null) {
						titleBackground = GameUtils.loadImage("/screen_title.png");
					}
					GameCore.screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
					GameUtils.drawImage(GameCore.screenGraphics, titleBackground, BattleScene.shakeOffsetX + 0,
							BattleScene.shakeOffsetY + 0);
					BattleScene.fillOverlay(null, GameCore.screenGraphics, 0, 0, WIDTH, HEIGHT);
					drawPanel(30, 25, 180, 240, 42683, false);
					drawPanel(32, 27, 176, 236, 11071991, true);
					drawConfirmKey(GameCore.screenGraphics, 35, 270);
					drawBackKey(GameCore.screenGraphics, 190, 270);
					drawBoldOutlinedText(120, font.getHeight() / 2 + 28, pageTitle, 3452617, 16777215);
					drawLayoutScrolled(textBox, pageScroll, 35, font.getHeight() + 30 + 4, 170, 220 - font.getHeight() + 4, 3452617);
					drawBar(pageScroll, pageRows, pageLineCount, 200, font.getHeight() + 30, 3, 220 - font.getHeight(),
							42683, 11071991);
					GameCore.screenGraphics.setClip(120 - companyLogo.getWidth() / 2, 293, companyLogo.getWidth(), companyLogo.getHeight());
					drawImage(companyLogo, 0, 0, companyLogo.getWidth(), companyLogo.getHeight(), 120 - companyLogo.getWidth() / 2, 293, 0);
					break;

				// 大地图
				case 10:
					// The map and side bars draw only when no load, battle, panel or dialog step 2
					// is active.
					if (!saveListOpen && !shopOpen && !loadListOpen && !showing && scriptExecutor.step != 2) {
						gameMap.centerOn(player);
						gameMap.draw(GameCore.screenGraphics);
						// 绘制左侧边栏
						GameUtils.drawGradientLine(GameCore.screenGraphics, 16764975, 15171872, -1, 305,
								cellRects[GameCore.frameCornerRow][colWidth] + 31 + 5, 16, 16, false);
						drawFrame(-cellRects[GameCore.frameCornerRow][colWidth], 302,
								(cellRects[GameCore.frameCornerRow][colWidth] << 1) + 31 + 6, 35);
						GameUtils.drawImageClipped(GameCore.screenGraphics, softKeyImage, 5, 306, 0, 13, 31, 13);
						// 绘制右侧边栏
						GameUtils.drawGradientLine(GameCore.screenGraphics, 16764975, 15171872,
								209 - cellRects[GameCore.frameCornerRow][colWidth] - 6, 305,
								cellRects[GameCore.frameCornerRow][colWidth] + 31 + 5, 16, 16, false);
						drawFrame(209 - cellRects[GameCore.frameCornerRow][colWidth] - 6, 302,
								(cellRects[GameCore.frameCornerRow][colWidth] << 1) + 31 + 6, 35);
						GameUtils.drawImageClipped(GameCore.screenGraphics, softKeyImage, 203, 306, 0, 0, 31, 13);
					}
					// During battle the map is redrawn only when both flags are set, and it clears
					// both.
					if (shopOpen && dirty && changed && !showing) {
						gameMap.draw(GameCore.screenGraphics);
						dirty = false;
						changed = false;
					}
					drawMapOverlay(gameMap.tinted);
					// 逐帧播放对象动画
					if (entryAnimPlaying) {
						if (!talkScreen.tickDialog()) {
							break;
						}
						// After the dialog tick allows it, each nearest unit advances one frame per
						// paint. On its last frame its interval resets, it becomes selected, and
						// playback stops.
						for (int i = 0; i < sceneActors.getSize(); i++) {
							if (((BattleUnit) sceneActors.get(i)).isNearest) {
								if (((BattleUnit) sceneActors.get(i)).phase + 1 >= ((BattleUnit) sceneActors.get(i)).frames.length) {
									((BattleUnit) sceneActors.get(i)).phase = 0;
									setSelectedIndex(i);
									entryAnimPlaying = false;
								} else {
									((BattleUnit) sceneActors.get(i)).phase++;
									talkScreen.setFaceTable(((Monster) sceneActors.get(i)).frames[((BattleUnit) sceneActors.get(i)).phase]);
								}
							}
						}
					}
					// While saveListOpen is set, updateSaveMenu() runs every frame, and the rest of the map frame waits
					// until it returns true.
					if (saveListOpen) {
						if (!updateSaveMenu()) {
							break;
						}
						saveListOpen = false;
					}
					if (shopOpen) {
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
					// The net effect is that battleMessageDelay only counts down while no panel is open.
					battleMessageDelay--;
					if (showing) {
						battleMessageDelay++;
					}
					if (battleMessagesOpen && battleMessageDelay < 0 && talkScreen.isPopWindowDone()) {
						battleMessagesOpen = false;
					}
					if (!damageShown) {
						battleScene.numberImage = null;
					} else {
						// The damage text rises 2 px per frame and stops drawing once it is 20 px
						// up.
						if (damageTextRise < 20) {
							battleScene.drawNumber(GameCore.screenGraphics, 1, player.screenX - GameMap.cameraX,
									player.screenY - player.animation.getFrameHeight(player.sequence) - damageTextRise
											- GameMap.cameraY, 1, 0);
							damageTextRise += 2;
						}
						// After a poison tick, damageTextRise restarts at -6 and climbs by 2 each
						// frame. That gives a two-frame green flash at -4 and -2 before the text
						// rises.
						if (damageTextRise == -4 || damageTextRise == -2) {
							GameUtils.fillRectAlpha(GameCore.screenGraphics, 0, 0, WIDTH, HEIGHT, 65280, 144);
						}
						// 中毒扣血
						if (poisonStepCountdown <= 0) {
							poisonStepCountdown = 12;
							damageShown = false;
							damageTextRise = -6;
							for (int i = 0; i < partyHeroes.getSize(); i++) {
								if (((BattleUnit) partyHeroes.get(i)).condition == 2) {
									if (((BattleUnit) partyHeroes.get(i)).hp > 1) {
										damageShown = true;
										((BattleUnit) partyHeroes.get(i)).hp--;
									} else {
										((BattleUnit) partyHeroes.get(i)).condition = 7;
									}
								}
							}
						}
					}
					handleTransitionEnd();
					break;

				// 战斗
				case 11:
					battleScene.render(GameCore.screenGraphics);
					battleScene.update(keyInput);
					updateTransition();
					// Both outcome flags restore the map through state 14. Engaged objects are
					// released. In the battleWon branch they also lose keepVariant and
					// their map state slot is flagged. The escaped branch sets keepVariant.
					// Otherwise the game goes to state 36.
					if (BattleScene.battleOver) {
						player.loadModel(2);
						if (BattleScene.battleWon) {
							gameState = 14;
							for (int i = 0; i < mapMonsters.getSize(); i++) {
								Monster monster = (Monster) mapMonsters.get(i);
								if (monster.engaged) {
									monster.engaged = false;
									monster.keepVariant = false;
									// 记录到地图状态
									for (int j = 0; j < gameMap.spawnRecords.getSize(); j++) {
										SkillBar mapState = (SkillBar) gameMap.spawnRecords.get(j);
										if (mapState.mapName.equals(gameMap.mapName)) {
											for (int k = 0; k < mapState.spots.length; k++) {
												// Positions are matched in 32-px cells. For example,
												// roamRight + roamLeft = 70 gives cell 2. Only slots
												// not yet flagged are marked.
												if (!mapState.beaten[k]
														&& (monster.roamRight + monster.roamLeft) / 32 == mapState.spots[k][0]
														&& (monster.roamTop + monster.roamBottom) / 32 == mapState.spots[k][1]) {
													mapState.beaten[k] = true;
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
							for (int i = 0; i < mapMonsters.getSize(); i++) {
								if (((Monster) mapMonsters.get(i)).engaged) {
									((Monster) mapMonsters.get(i)).engaged = false;
									((Monster) mapMonsters.get(i)).keepVariant = true;
								}
							}
							break;
						}
						gameState = 36;
					}
					break;

				// 进入战斗前的分步加载
				case 12:
					// Each loading stage runs in its own frame. A stage sets loadProgress to one
					// below the next stage, and the increment at the end of this case lands
					// exactly on it. For example, stage 1 sets 19, the increment makes it 20, and
					// stage 20 runs on the next frame. Entering with loadProgress 0 falls to default
					// and reaches stage 1 one frame later.
					drawLoadingScreen();
					switch (loadProgress) {
					case 1:
						musicHeldForLoad = true;
						updateMusic();
						fastMode = false;
						loadProgress = 19;
						break;
					case 20:
						releaseResources();
						talkScreen.popFaceAnim = null;
						talkScreen.popFaces = null;
						loadProgress = 39;
						break;
					case 40:
						enemyTable = GameUtils.parseShortTable("/script/enemy.att", enemyTable);
						enemyDescs = GameUtils.readTable("/script/enemy_des.att");
						if (presetEnemyIds != null) {
							battleEnemies = new ObjectList();
							for (int i = 0; i < presetEnemyIds.length; i++) {
								EnemyUnit enemy = new EnemyUnit(presetEnemyIds[i]);
								battleEnemies.add(enemy);
							}
						} else {
							// 按队伍人数随机决定敌人数量
							int enemyCount = 1;
							int roll = GameUtils.randomRange(0, 100);
							if (GameCore.specialEncounter) {
								if (partyHeroes.getSize() == 1) {
									enemyCount = 2;
								} else if (partyHeroes.getSize() == 2) {
									enemyCount = 3;
								} else if (partyHeroes.getSize() >= 3) {
									enemyCount = 4;
								}
							} else if (partyHeroes.getSize() == 1) {
								if (roll <= soloOneEnemyChance) {
									enemyCount = 1;
								} else if (roll <= soloOneEnemyChance + soloTwoEnemyChance) {
									enemyCount = 2;
								}
							} else if (partyHeroes.getSize() == 2) {
								if (roll <= duoTwoEnemyChance) {
									enemyCount = 2;
								} else if (roll <= duoTwoEnemyChance + duoThreeEnemyChance) {
									enemyCount = 3;
								} else if (roll <= duoTwoEnemyChance + duoThreeEnemyChance) {
									enemyCount = 4;
								}
							} else if (roll <= 0) {
								enemyCount = 2;
							} else if (roll <= trioThreeEnemyChance + 0) {
								enemyCount = 3;
							} else if (roll <= trioThreeEnemyChance + 0 + trioFourEnemyChance) {
								enemyCount = 4;
							}
							String mapId = GameCore.mapPath;
							boolean bossEncounter = GameCore.specialEncounter;
							battleEnemies = new ObjectList();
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
								} while (!isBossEnemy(enemyGroupTable[row][pick]));
								EnemyUnit enemy = new EnemyUnit(enemyGroupTable[row][pick]);
								battleEnemies.add(enemy);
								enemyCount--;
							}
							for (int i = 0; i < enemyCount; i++) {
								int pick;
								do {
									pick = GameUtils.randomRange(1, enemyGroupTable[row].length - 1);
								} while (isBossEnemy(enemyGroupTable[row][pick]));
								EnemyUnit enemy = new EnemyUnit(enemyGroupTable[row][pick]);
								battleEnemies.add(enemy);
							}
							// Boss排到最后, 再按阵型调整位置
							int last = battleEnemies.getSize() - 1;
							int[][] formations = {new int[0], new int[0], {2}, {3, 0}};
							for (int i = 0; i < last; i++) {
								if (isBossEnemy(((EnemyUnit) battleEnemies.get(i)).unitId)) {
									battleEnemies.swap(i, last);
									last--;
								}
							}
							for (int i = 0; i < formations[battleEnemies.getSize() - 1].length; i++) {
								battleEnemies.swap(last, formations[battleEnemies.getSize() - 1][i]);
							}
						}
						enemyTable = null;
						loadProgress = 59;
						break;
					case 60:
						battleHeroes = new ObjectList();
						// Hero 1008 is built fresh instead of being taken from heroRoster. For the
						// other fixed ids, get(i) assumes each id is found exactly once and in
						// list order.
						if (presetHeroIds != null && presetHeroIds[0] == 1008) {
							Hero hero = new Hero(1008, 0, 0, 0);
							hero.loadLevel();
							hero.loadModel(3);
							battleHeroes.add(hero);
						} else if (presetHeroIds != null) {
							for (int i = 0; i < presetHeroIds.length; i++) {
								for (int j = 0; j < heroRoster.getSize(); j++) {
									if (((Hero) heroRoster.get(j)).instanceId == presetHeroIds[i]) {
										battleHeroes.add((Hero) heroRoster.get(j));
										((Hero) battleHeroes.get(i)).loadModel(3);
									}
								}
							}
						} else {
							rebuildActiveParty();
							battleHeroes = activeParty;
							for (int i = 0; i < battleHeroes.getSize(); i++) {
								((Hero) battleHeroes.get(i)).loadModel(3);
							}
						}
						// With three heroes the first moves to the middle slot, so [A, B, C]
						// becomes [B, A, C].
						if (battleHeroes.getSize() == 3) {
							Hero hero = (Hero) battleHeroes.get(0);
							battleHeroes.removeAt(0);
							battleHeroes.insert(1, hero);
						}
						loadProgress = 79;
						break;
					case 80:
						battleBackground = loadBattleBackground();
						textPanelBottom = new TextLayout(font.getHeight(), 0);
						loadProgress = 99;
						break;
					case 100:
						loadProgress = 0;
						battleScene.scripted = bossBattle;
						battleScene.load(battleBackground, battleHeroes, battleEnemies);
						battleEnemies = null;
						battleHeroes = null;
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
						musicHeldForLoad = false;
						updateMusic();
						break;
					default:
						break;
					}
					loadProgress++;
					break;

				// 战斗结束后的分步恢复
				case 14:
					drawLoadingScreen();
					switch (loadProgress) {
					case 1:
						musicHeldForLoad = true;
						updateMusic();
						textPanelBottom = null;
						loadProgress = 24;
						break;
					case 25: {
						enemyDescs = null;
						battleBackground = null;
						Sprite.clearCache();
						loadProgress = 49;
						ObjectList messages = new ObjectList();
						for (int i = 0; i < partyHeroes.getSize(); i++) {
							if (((BattleUnit) partyHeroes.get(i)).condition == 2) {
								messages.add(new StringBuffer().append(((BattleUnit) partyHeroes.get(i)).getName())
										.append("\u4e2d\u6bd2\u4e86\uff01").toString());
							}
							// Only on even turns does a rank 30 hero who can level up open effect
							// 6. The countdown of -1 makes the map open the panel on its first
							// check.
							if (((Hero) partyHeroes.get(i)).rank == 30 && ((Hero) partyHeroes.get(i)).canLevelUp()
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
							battleScene.numberImage = GameUtils.loadImage("/ui_num.png");
							damageShown = true;
							battleMessageDelay = 3;
							battleMessagesOpen = true;
							talkScreen.openTextBox(messages, 10, 0);
						}
						if (!battleScene.scripted) {
							addItem(-1, battleScene.goldReward);
						}
						break;
					}
					case 50:
						if (findMapWeather() == 2) {
							fastMode = true;
						} else {
							fastMode = false;
						}
						gameMap.load(GameCore.mapPath);
						arrowAnimation = new AnimationPlayer(new Sprite("/UI/arrow.j10"));
						shadowImage = GameUtils.loadImage("/UI/shadow_map.png");
						cellRectsImage = GameUtils.loadImage("/UI/ui_2.png");
						softKeyImage = GameUtils.loadImage("/UI/s_menu.png");
						loadProgress = 74;
						break;
					case 75:
						gameMap.objects = new ObjectList();
						for (int i = 0; i < sceneActors.getSize(); i++) {
							// Type ids 1001 to 1999 are heroes. Everything else is added back as a
							// map object.
							if (((BattleUnit) sceneActors.get(i)).unitId >= 1001 && ((BattleUnit) sceneActors.get(i)).unitId <= 1999) {
								((Hero) sceneActors.get(i)).loadModel(2);
								gameMap.addObject((Hero) sceneActors.get(i));
								if (((Hero) sceneActors.get(i)).instanceId == player.instanceId) {
									playerInEntries = true;
								}
								((Hero) sceneActors.get(i)).setAction(((Hero) sceneActors.get(i)).action);
								((Hero) sceneActors.get(i)).animation.start(((Hero) sceneActors.get(i)).sequence, 0,
										((Hero) sceneActors.get(i)).animation.getPlayMode());
							} else {
								((Monster) sceneActors.get(i)).reloadSprite();
								gameMap.addObject((Monster) sceneActors.get(i));
								if (((Monster) sceneActors.get(i)).animation != null) {
									((Monster) sceneActors.get(i)).setAction(((Monster) sceneActors.get(i)).action);
									((Monster) sceneActors.get(i)).animation
											.start(((Monster) sceneActors.get(i)).sequence, 0, ((Monster) sceneActors.get(i)).animation.getPlayMode());
								}
							}
						}
						// The player is added even if not listed in sceneActors. The flag is cleared
						// for the next restore.
						if (!playerInEntries) {
							player.loadModel(2);
							gameMap.addObject(player);
						}
						playerInEntries = false;
						for (int i = 0; i < mapMonsters.getSize(); i++) {
							((Monster) mapMonsters.get(i)).reloadSprite();
							gameMap.addObject((Monster) mapMonsters.get(i));
						}
						loadProgress = 99;
						break;
					case 100:
						// returnToMap decides whether the game returns to the map in state 10 or to
						// state 32.
						if (returnToMap) {
							gameState = 10;
						} else {
							setState(32);
						}
						scriptEngine.step();
						scriptEngine.step();
						scriptEngine.step();
						loadProgress = 0;
						startTransition(0, 0, 1, false);
						nextScreen = 1;
						musicHeldForLoad = false;
						playMusic(previousMusicPath);
						updateMusic();
						break;
					default:
						break;
					}
					loadProgress++;
					break;

				case 15:
					drawBagMenu();
					break;

				case 16:
					if (!saveListOpen && !loadListOpen) {
						if (showing) {
							updatePayWindow((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight, chargeIndex);
							break;
						}
						switch (pauseMenuStep) {
						case 0:
							pauseMenuStep++;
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
							pauseMenuStep = 0;
							buttonRectsImage = null;
							scriptRunning = true;
							gameState = 10;
							if (nextScreen == 6) {
								scriptRunning = false;
							}
							break;
						default:
							break;
						}
						break;
					}
					if (updateSaveMenu()) {
						saveListOpen = false;
						loadListOpen = false;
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
					int innerHeight = panelHeight - 20 - cellRects[cellOkRow][colHeight] - 3;
					drawPanel(panelX + 10, panelY + 10, innerWidth, innerHeight, activeTab + this.listOffset);
					drawSlotFrame(0, (240 - (buttonRects[borderBaseIndex][colWidth] << 1) - buttonRects[0][colWidth]) / 2,
							panelY - 17, true);
					break;
				}

				case 18: {
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawPanel(panelX, panelY, panelWidth, panelHeight);
					drawSkillPanel(panelX + 10, panelY + 10, panelWidth - 20,
							panelHeight - 20 - cellRects[cellOkRow][colHeight] - 3, skillHeroIndex);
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
					int panelX = (240 - panelWidth) / 2;
					int panelY = (320 - panelHeight) / 2;
					drawPanel(panelX, panelY, panelWidth, panelHeight);
					drawItemPanel(panelX + 10, panelY + 10, panelWidth - 20,
							panelHeight - 20 - cellRects[cellOkRow][colHeight] - 10, this.itemsPerPage, this.visibleItems);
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
					drawCutscene();
					break;

				// 切换地图的分步加载
				case 33:
					drawLoadingScreen();
					switch (loadProgress) {
					case 1:
						// A silent transition keeps the current music playing.
						if (!loadingCaption) {
							musicHeldForLoad = true;
							updateMusic();
						}
						loadProgress = 18;
						break;
					case 20:
						Sprite.clearCache();
						sceneActors = new ObjectList();
						talkScreen.entities = sceneActors;
						if (heroRoster != null) {
							// On a map change, pooled heroes are detached with id -1 and reset to
							// position 0, 0.
							for (int i = 0; i < heroRoster.getSize(); i++) {
								((BattleUnit) heroRoster.get(i)).instanceId = -1;
								((BattleUnit) heroRoster.get(i)).screenX = 0;
								((BattleUnit) heroRoster.get(i)).screenY = 0;
							}
						}
						mapMonsters = new ObjectList();
						loadProgress = 38;
						break;
					case 40:
						loadProgress = 58;
						break;
					case 60:
						System.gc();
						loadProgress = 78;
						break;
					case 80:
						if (findMapWeather() == 2) {
							fastMode = true;
						} else {
							fastMode = false;
						}
						// 加载脚本
						scriptEngine.loadScript(currentMapPath);
						loadProgress = 98;
						break;
					case 100:
						loadProgress = 0;
						startTransition(0, 0, 1, false);
						nextScreen = 1;
						gameState = 10;
						// 天气效果
						switch (findMapWeather()) {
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
						if (!loadingCaption) {
							musicHeldForLoad = false;
							updateMusic();
						}
						break;
					default:
						break;
					}
					loadProgress++;
					break;

				case 34:
					updateLoading();
					break;

				// 音乐询问界面
				case 35:
					drawMusicPrompt();
					break;

				case 36:
					drawGameOver();
					break;

				case 200:
					drawDownloadScreen();
					break;

				default:
					break;
				}

				// The script is advanced once per frame only while a scene runs unpaused with no
				// panel open.
				if (scriptEngine != null && scriptRunning && !screenLocked && !showing) {
					scriptEngine.step();
				}

				if (skipMode) {
					GameCore.screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
					GameCore.screenGraphics.setColor(16711680);
					GameCore.screenGraphics.drawString("S", 220, 20, 20);
				}

				// 按键响应
				switch (gameState) {
				case 10:
					handleMapInput();
					break;
				case 15:
					handleBagMenuInput();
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
					handlePartyInput();
					break;
				default:
					break;
				}

				// A pending clear drops every held key, so the next frame sees no new presses. The
				// request is cleared every frame either way.
				if (releasedKeyBits != 0) {
					heldKeyBits = 0;
				}
				releasedKeyBits = 0;
				GameCore.screenGraphics = null;
				painting = false;
			}
		}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final void layoutText(int[] textIds) {
		drawLabel(dialogTextPath, textBox, textIds[0],
				panelWidth - cellRects[frameCornerRow][colWidth] * 3,
				(panelHeight - cellRects[cellOkRow][colHeight] - 2 - 6) / 2
						- cellRects[frameCornerRow][colHeight] * 2);
		textBox.setColorEnabled(false);
		char[] chars = textBox.getText();
		headerText = new String[3];
		headerText[0] = "";
		int line = 0;

		// Break the text into lines that fit the panel width
		for (int charIndex = 0; charIndex < chars.length; charIndex++) {
			headerText[line] += chars[charIndex];
			// Each character costs its glyph width plus 3 pixels, and each gap between characters
			// adds 3 more. Five characters thus add 27 pixels. The character that crosses the
			// limit stays on the current line.
			if (font.stringWidth(headerText[line])
					+ headerText[line].length() * 3
					+ (headerText[line].length() - 1) * 3 > panelWidth
							- cellRects[frameCornerRow][colWidth] * 3 - 10) {
				headerText[++line] = "";
			}
		}

		textPanelTop = new TextLayout(font.getHeight(), 0);
		textPanelBottom = new TextLayout(font.getHeight(), 0);
		drawLabel(dialogTextPath, textPanelTop, textIds[1],
				panelWidth - cellRects[frameCornerRow][colWidth] * 3,
				(panelHeight - cellRects[cellOkRow][colHeight] - 2 - 6) / 4);
		textPanelTop.setColorEnabled(false);
		drawLabel(dialogTextPath, textPanelBottom, textIds[2],
				panelWidth - cellRects[frameCornerRow][colWidth] * 3,
				(panelHeight - cellRects[cellOkRow][colHeight] - 2 - 6) / 4);
		textPanelBottom.setColorEnabled(false);
	}

	public final int findEntryIndex(int value) {
		for (int i = 0; i < sceneActors.getSize(); i++) {
			if (((BattleUnit) sceneActors.get(i)).instanceId == value) {
				return i;
			}
		}

		// -1 means no entry has that instanceId.
		return -1;
	}

	public final void addHeroSkill(int heroId, int skillId, int limit) {
		// Heroes present in sceneActors take precedence; otherwise the stored hero list is used.
		int entryIndex = indexOfUnit(sceneActors, heroId);
		if (entryIndex < 0) {
			int heroIndex = indexOfUnit(heroRoster, heroId);
			((Hero) heroRoster.get(heroIndex)).addSkill(skillId, limit, 0);
		} else {
			((Hero) sceneActors.get(entryIndex)).addSkill(skillId, limit, 0);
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
					if (pageRows < pageLineCount) {
						pageScroll++;
						if (pageScroll + pageRows > pageLineCount) {
							pageScroll = 0;
						}
					}
				} else if (keyInput.isPressed(16388)) {
					if (pageRows < pageLineCount) {
						pageScroll--;
						if (pageScroll < 0) {
							// Moving up from the top wraps to the last full page.
							pageScroll = pageLineCount - pageRows;
						}
					}
				} else if ((newKeyBits & 131072) != 0) {
					if (isChargeValid(chargeIndex) || filterEnabled) {
						pageScroll = 0;
						tabCount = 3;
						filterEnabled = false;
					} else {
						pageScroll = 0;
						if (consumeCharge(totalRows)) {
							// The byte at (totalRows << 2) + 3 is checked after consumeCharge; for
							// totalRows 10 that is saveBuffer[43]. At zero or below, the per-case
							// rewards run and message 9 is shown with filterEnabled set, so the next
							// press only closes the window.
							if (saveBuffer[(totalRows << 2) + 3] <= 0) {
								switch (totalRows) {
								case 0:
									battleScene.finished = true;
									addItem(-1, 1500);
									break;
								case 4:
									addItem(-1, 5000);
									break;
								case 10:
									decrementCharge(5);
									decrementCharge(8);
									decrementCharge(7);
									decrementCharge(6);
									GameConfig.menuLabels[0] = "\u589e\u503c\u5957\u9910";
									break;
								case 11:
									addItem(-1, 10000);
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

					resetKeys(3);
				} else if ((newKeyBits & 262144) != 0) {
					if (filterEnabled) {
						pageScroll = 0;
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
								scriptRunning = false;
								this.initMenu();
							}
						} else {
							this.gameState = 2;
							scriptRunning = false;
							this.initMenu();
						}

						resetKeys(3);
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
					pageScroll = 0;
					// Each row takes the font height plus 3 pixels; an 8 pixel font gives 11 pixel
					// rows.
					pageRows = (panelHeight - (cellRects[0][colHeight] << 1)
							- cellRects[cellOkRow][colHeight] - 5)
							/ (font.getHeight() + 3);
					pageLineCount = textBox.getLineCount();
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
					drawLayoutScrolled(textBox, pageScroll,
							cellRects[0][colWidth] + available + tabGap,
							cellRects[0][colHeight] + firstId + confirmOptions,
							panelWidth - (cellRects[0][colWidth] << 1) - 20,
							panelHeight - (cellRects[0][colHeight] << 1)
									- cellRects[cellOkRow][colHeight] - 10,
							9597530);
					drawBar(pageScroll, pageRows, pageLineCount,
							available + topY - cellRects[0][colWidth] - 15,
							cellRects[0][colHeight] + firstId + confirmOptions, 8,
							scrollOffset - (cellRects[0][colHeight] << 1)
									- cellRects[cellOkRow][colHeight] - 20,
							11224357, 16774566);
					drawButton(screenGraphics,
							cellRects[0][colWidth] + available,
							firstId + scrollOffset - cellRects[0][colHeight]
									- cellRects[cellOkRow][colHeight],
							GameConfig.okButton, confirmPressed[dialogState]);
					drawButton(screenGraphics,
							available + topY - cellRects[0][colWidth]
									- cellRects[cellOkRow][colWidth],
							firstId + scrollOffset - cellRects[0][colHeight]
									- cellRects[cellOkRow][colHeight],
							GameConfig.promptCancelButton, cancelPressed[dialogState]);
					break;
				case 3:
					tabCount = 0;
					System.out.println("MainCanvas::isPayWindowEnd\u8c03\u7528backGS()");
					restoreState();
					showing = false;
					// An effect-0 window that closes before the battle finished sends the battle
					// back to phase 4 with an empty menu.
					if (chargeIndex == 0 && !battleScene.finished) {
						battleScene.battlePhase = 4;
						BattleScene.animTick = 0L;
						BattleScene.messageList.clear();
					}
					screenLocked = false;
					if (gameState == 16) {
						screenLocked = true;
					}
					// Effect 6 is consumed here, and an exit requested meanwhile is turned back
					// into scriptRunning.
					if (chargeIndex == 6) {
						chargeIndex = -1;
						if (exitRequested) {
							scriptRunning = true;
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
		int itemSpacing = (height - this.cellRects[cellOkRow][colHeight] - 2 - 6) / 4;
		this.drawFramedRect(x + 2, y + 2, width - 4, itemSpacing * 2 - 1, 13801315);
		this.drawFramedRect(x + 2 + 1, y + 2 + 1, width - 4, itemSpacing * 2 - 1, 15581324);
		this.drawFramedRect(x + 2 + 2, y + 2 + 2, width - 4 - 2,
				itemSpacing * 2 - 1 - 2, 16773558);
		this.drawLayout(textBox, 1, x + 2 + this.cellRects[frameCornerRow][colWidth],
				y + 2 + this.cellRects[frameCornerRow][colHeight], 1, 10052423);
		if (this.menuCursor == 0) {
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

		this.drawLayout(textPanelTop, 1, x + 2 + 7, y + 2 + itemSpacing * 2 + 2
				+ (itemSpacing - textPanelTop.getTextHeight()) / 2, 4, 10052423);
		this.drawLayout(textPanelBottom, 1, x + 2 + 7, y + 2 + itemSpacing * 3 + 4
				+ (itemSpacing - textPanelBottom.getTextHeight()) / 2, 4, 10052423);
		// Frame around the selected option
		int boxX = x + 2 - 2 + 1;
		// The cursor moves the frame down by one option row plus its 2 pixel gap.
		int boxY = y + 2 + itemSpacing * 2 + 2 - 2 + this.menuCursor * (itemSpacing + 2) + 1;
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
		this.drawButton(screenGraphics, x + 2, y + height - this.cellRects[cellOkRow][colHeight],
				GameConfig.okButton, this.confirmPressed[0]);
		// A press counts only once the dialog timer is past 3. choiceResult becomes 1 or 2, and the
		// panels are dropped, so layoutText must run again before the next dialog. The press is
		// used up here, so the map does not read it again as a talk or menu key.
		if (keyInput.isPressed(266272) && scriptExecutor.timer > 3) {
			pressConfirmButton(0);
			keyInput.reset();
			this.choiceResult = this.menuCursor + 1;
			textPanelTop = null;
			textPanelBottom = null;
			return true;
		} else {
			if (keyInput.isPressed(16388)) {
				this.menuCursor = 0;
			} else if (keyInput.isPressed(131328)) {
				this.menuCursor = 1;
			}

			return false;
		}
	}

	public final void initTransition(int requestedSize, int mode, int color, int direction) {
		int cellSize;
		// A requestedSize of 0 falls back to 32-pixel cells. With 32, mode 0 gives 10 columns, mode 1
		// gives 10 rows, and mode 2 gives a 10 by 10 grid.
		if (requestedSize == 0) {
			cellSize = 32;
		} else {
			cellSize = requestedSize;
		}

		transitionFill = 0;
		transitionCellSize = cellSize;
		transitionRunning = true;
		transitionColor = color;
		transitionDirection = direction;
		transitionMode = mode - 1;
		// A mode argument of 0 or below picks one of the three modes at random.
		if (transitionMode < 0) {
			transitionMode = GameUtils.randomRange(0, 2);
		}

		switch (transitionMode) {
		case 0:
			this.transitionRows = 1;
			this.transitionCols = 320 / cellSize;
			this.transitionCellWidth = cellSize;
			this.transitionCellHeight = 320;
			break;
		case 1:
			this.transitionRows = 320 / cellSize;
			this.transitionCols = 1;
			this.transitionCellWidth = 320;
			this.transitionCellHeight = cellSize;
			break;
		case 2:
			this.transitionRows = 320 / cellSize;
			this.transitionCols = 320 / cellSize;
			this.transitionCellWidth = cellSize;
			this.transitionCellHeight = cellSize;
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

			this.previousMusicPath = this.musicPath;
			this.musicPath = musicFile;
			this.musicPlayer = Manager.createPlayer(MIDPHelper.b(getClass(),
					musicFile), "audio/midi");
			this.musicPlayer.realize();
			this.musicPlayer.prefetch();
			this.musicPlayer.setLoopCount(-1);
			this.musicLoaded = true;
		} catch (Exception e) {
			this.musicLoaded = false;
			this.musicPlayer = null;
		}
	}

	public final void runScript(String scene) {
		currentScript = scene;
		commandRunner.loadScript(scene);
		this.setState(32);
		if (player.action == 17) {
			player.setAction(0);
			freeMove = false;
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
		int index = indexOfUnit(sceneActors, heroId);
		int kind;
		switch (attributeTable.getSlot(itemId)) {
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
		if (((Hero) sceneActors.get(index)).equippedIds[-kind - 1] == itemId) {
			attributeTable.applyTo(kind, (Hero) sceneActors.get(index));
		}
	}

	public final void equipItem(int heroId, int itemId) {
		boolean itemFound = false;
		int index = indexOfUnit(sceneActors, heroId);
		if (index < 0) {
			index = indexOfUnit(partyHeroes, heroId);
		}
		int i = 0;

		do {
			if (((int[]) ownedEquipment.get(i))[0] == itemId) {
				itemFound = true;
			}

			++i;
		} while (i < ownedEquipment.getSize() && !itemFound);

		// The item is applied only if it is in the bag, suits the hero, and the hero's rank
		// reaches getMinRank for it. One is then taken from the bag.
		if (itemFound && attributeTable.canEquip(itemId, (Hero) sceneActors.get(index))
				&& ((Hero) sceneActors.get(index)).rank >= attributeTable.getMinRank(itemId)) {
			attributeTable.applyTo(itemId, (Hero) sceneActors.get(index));
			reduceItemCount(itemId, 1);
		}
	}

	public final void reduceItemCount(int itemId, int amount) {
		int quantityToRemove;
		// Negative amounts and ids outside -1..200 are ignored. Ids 0..99 live in playerItems; -1
		// and 100..200 live in ownedEquipment.
		if (amount >= 0 && itemId >= -1 && itemId <= 200) {
			if (itemId <= 99 && itemId >= 0) {
				for (int i = 0; i < playerItems.getSize(); ++i) {
					if (((int[]) playerItems.get(i))[0] == itemId) {
						((int[]) playerItems.get(i))[1] -= amount;
						if (((int[]) playerItems.get(i))[1] <= 0) {
							playerItems.removeAt(i);
						}

						return;
					}
				}
			} else {
				quantityToRemove = amount;
				// Each matching bag stack lowers what is still owed by its own count. Emptied
				// stacks are removed, except for id -1.
				for (int j = 0; j < ownedEquipment.getSize(); ++j) {
					if (((int[]) ownedEquipment.get(j))[0] == itemId) {
						quantityToRemove -= ((int[]) ownedEquipment.get(j))[1];
						((int[]) ownedEquipment.get(j))[1] -= amount;
						if (((int[]) ownedEquipment.get(j))[1] <= 0 && itemId != -1) {
							ownedEquipment.removeAt(j);
						}
					}
				}

				// Take the rest off what the heroes carry
				if (quantityToRemove > 0) {
					int j = 0;

					int slot;
					while (j < partyHeroes.getSize()) {
						for (slot = 0; slot < ((Hero) partyHeroes.get(j)).equippedIds.length; ++slot) {
							if (((Hero) partyHeroes.get(j)).getEquippedId(slot) == itemId) {
								attributeTable.applyTo(-1 - slot, (Hero) partyHeroes.get(j));
								--quantityToRemove;
								if (quantityToRemove <= 0) {
									return;
								}
							}
						}

						++j;
					}
				}
			}
		}
	}

	public final void addUnit(int instanceId, int unitId) {
		// Unit ids 0..999 make monsters, 1001..1999 make heroes, and anything else is ignored.
		if (unitId >= 0 && unitId <= 999) {
			for (int i = 0; i < this.sceneActors.getSize(); ++i) {
				// An instanceId already present means the unit exists, so nothing is added.
				if (((BattleUnit) this.sceneActors.get(i)).instanceId == instanceId) {
					return;
				}

				// An entry of the same kind whose instanceId is still -1 is claimed instead of
				// creating a new one.
				if (((BattleUnit) this.sceneActors.get(i)).unitId == unitId && ((BattleUnit) this.sceneActors.get(i)).instanceId == -1) {
					((BattleUnit) this.sceneActors.get(i)).instanceId = instanceId;
					return;
				}
			}

			this.sceneActors.add(new Monster(instanceId, unitId));
			gameMap.addObject((Monster) this.sceneActors.get(this.sceneActors.getSize() - 1));
		} else if (unitId >= 1001 && unitId <= 1999) {
			int j = 0;
			for (int i = 0; i < this.heroRoster.getSize(); ++i) {
				if (((Hero) this.heroRoster.get(i)).instanceId == instanceId) {
					if (this.player.unitId == unitId && this.player.instanceId == instanceId) {
						return;
					}

					for (; j < this.sceneActors.getSize(); ++j) {
						if (((BattleUnit) this.sceneActors.get(j)).instanceId == instanceId) {
							if (((Hero) this.heroRoster.get(i)).animation == null) {
								((Hero) this.heroRoster.get(i)).loadModel(2);
								this.sceneActors.add((Hero) this.heroRoster.get(i));
								gameMap.addObject((Hero) this.heroRoster.get(i));
							}

							return;
						}
					}

					((Hero) this.heroRoster.get(i)).loadModel(2);
					this.sceneActors.add((Hero) this.heroRoster.get(i));
					gameMap.addObject((Hero) this.heroRoster.get(i));
					return;
				}

				// An unclaimed hero of this kind takes the instanceId and enters the scene.
				if (((Hero) this.heroRoster.get(i)).unitId == unitId && ((Hero) this.heroRoster.get(i)).instanceId == -1) {
					((Hero) this.heroRoster.get(i)).instanceId = instanceId;
					((Hero) this.heroRoster.get(i)).loadModel(2);
					this.sceneActors.add((Hero) this.heroRoster.get(i));
					gameMap.addObject((Hero) this.heroRoster.get(i));
					return;
				}
			}

			// With no stored hero to reuse, a new one is built, loaded and added to both sceneActors
			// and the map.
			Hero hero = new Hero(unitId, 0, 0, 0);
			hero.loadLevel();
			hero.loadModel(2);
			hero.instanceId = instanceId;
			this.sceneActors.add(hero);
			gameMap.addObject(hero);
		}
	}

	public final boolean updateSaveMenu()
	{
        
		// Case 0 falls into case 1, and case 1 falls into default, so input is handled on every
		// frame except teardown (saveListStep 2), which returns true.
		switch (saveListStep) 
		{
		case 0:
			if (!screenLocked && !saveListLocked) 
			{
				saveListLocked=true;
				screenLocked=true;
			}
			saveListStep++;
		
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
			int rowHeight=(innerHeight-cellRects[cellOkRow][colHeight]-1-(rowsPerPage-1 << 1))/3;
			int rowGap;
			if ((gameState==2||gameState==1) && titleMenuShown) {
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
					if ((gameState==2||gameState==1) && titleMenuShown) {
						rowFillColor = 16777215;
						rowShadowColor = 10658723;
						rowLineColor = 11071991;
						slotBoxColor = 11071991;
						timeOutlineColor = 3453643;
						timeTextColor = 16777215;
					} else {
						rowFillColor = 16774566;
						rowShadowColor=6890006;
						rowLineColor = 16762219;
						slotBoxColor = 16762219;
						timeOutlineColor = 15304266;
						timeTextColor = 16777215;
					}
				}else{
					if ((gameState==2||gameState==1) && titleMenuShown) {
						rowFillColor = 3453643;
						rowShadowColor= 10658723;
						rowLineColor = 34462;
						slotBoxColor = 34462;
						timeOutlineColor = 34462;
						timeTextColor = 16777215;
					}else {
						rowFillColor = 16764270;
						rowShadowColor = 6890006;
						rowLineColor = 15304266;
						slotBoxColor = 15304266;
						timeOutlineColor = 11355975;
						timeTextColor = 15304266;
					}
				}
				if ((gameState==2||gameState==1) && row == selectedItem && titleMenuShown) {
					drawRoundedBox(left + 1-7, top + 1 + (rowHeight + rowGap) * row-2, innerWidth+2, rowHeight+4, 42683);
				} else {
					drawFramedRect(left + 1-4, top + 1 + (rowHeight + rowGap) * row+1, innerWidth-2, rowHeight, rowShadowColor);
				}
				drawFramedRect(left + 1-5, top + 1 + (rowHeight + rowGap) * row, innerWidth-2, rowHeight, rowFillColor);
				drawNumber(row + 1, screenGraphics, left+5, top + 1 + (rowHeight + rowGap) * row+(rowHeight - cellRects[bigDigitRow][colHeight]) / 2, 0, 4);
				screenGraphics.setColor(rowLineColor);
				screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
				screenGraphics.drawLine(left + 1 + 14, top + 1 + (rowHeight + rowGap) * row + 1, left + 15, top + 1 + (rowHeight + rowGap) * row
						+ rowHeight - 2);
				// Item slots of the saved party
				for (slot = 0; slot < heroSlots; slot++) {
					drawFramedRect(left + 1 + 2  + 20 + (slot) * 20 + 1, top + 1 + (rowHeight + rowGap) * row + rowGap + 2, 18, 18, slotBoxColor);
					if(slot < savedPartyIds[row].length){
						if(savedPartyIds[row][slot]!=0)
							drawHeroFace(savedPartyIds[row][slot], 2, left+1+2+20+slot*20, top + 1 + (rowHeight + rowGap) * row + rowGap, false);
					}
				}
				screenGraphics.setColor(16777215);
				drawOutlinedText(left+1+70-10, top + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() / 2 - 2, "总游戏时间", 1,
						timeOutlineColor, timeTextColor);
				// Play time as hours:minutes
				timeX = drawNumberDigits((int)(playTimes[row] / 1000L / 3600L), screenGraphics, left+1+48+font.stringWidth("总游戏时间:")-30,
						(top + 0) + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() - 1 + (font.getHeight() - cellRects[bigDigitRow][colHeight]) / 2, 0, 4, 2);
				screenGraphics.setColor(16777215);
				drawOutlinedText(timeX + 4, top + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() / 2 - 2, ":", 1, timeOutlineColor, timeTextColor);
				drawNumberDigits((int)((playTimes[row] / 1000L % 3600L) / 60L), screenGraphics, timeX + 5+font.stringWidth(":"),
						(top + 0) + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() - 1 + (font.getHeight() - cellRects[bigDigitRow][colHeight]) / 2, 0, 4, 2);
			}
			if ((gameState==2||gameState==1) && titleMenuShown) {
				drawConfirmKey(screenGraphics, left + 1+5, top + innerHeight +5);
				drawBackKey(screenGraphics, left + innerWidth - 1 - 12-5, top + innerHeight +5);
			} else {
				drawButton(screenGraphics, left + 1, (top + innerHeight) - buttonRects[confirmButtonRow][colHeight]+2, GameConfig.confirmButton, confirmPressed[0]);
				drawButton(screenGraphics, left + innerWidth - 1 - buttonRects[cancelButtonRow][colWidth]-4,(top + innerHeight) - buttonRects[cancelButtonRow][colHeight]+2, GameConfig.menuBackButton, cancelPressed[0]);
			}
			switch (dialogState)
			{
			// The dialog runs in steps. Step 0 grows it from a promptStartSize square to promptWidth x
			// promptHeight, step 1 draws it, step 2 shrinks it back, and step 3 closes it.
			case 1:
				switch (overwriteStep)
				{
				case 0:
					if (stepTween(0, promptTweenSteps, (240 - promptStartSize) / 2, (320 - promptStartSize) / 2, promptStartSize, promptStartSize, (240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight))
						overwriteStep++;
					break;

				case 1:
					drawPanel((240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight);
					screenGraphics.setClip(0, 0, WIDTH, HEIGHT);
					screenGraphics.setColor(16777215);
					screenGraphics.drawString(overwritePrompt, (240 - promptWidth) / 2
							+ (promptWidth - font.stringWidth(overwritePrompt)) / 2, (320 - promptHeight) / 2
							+ cellRects[0][colHeight], 20);
					drawButton(screenGraphics, (240 - promptWidth) / 2
							+ cellRects[0][colWidth], (320 - promptHeight) / 2
							+ promptHeight - cellRects[0][colHeight]
							- cellRects[cellOkRow][colHeight], GameConfig.promptOkButton,
							confirmPressed[1]);
					drawButton(screenGraphics, (240 - promptWidth) / 2
							+ promptWidth - cellRects[0][colWidth]
							- cellRects[cellCancelRow][colWidth],
							(320 - promptHeight) / 2 + promptHeight
									- cellRects[0][colHeight]
									- cellRects[cellCancelRow][colHeight], GameConfig.promptCancelButton, cancelPressed[1]);
					break;

				case 2:
					if (stepTween(0, promptTweenSteps, (240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight, (240 - promptStartSize) / 2, (320 - promptStartSize) / 2, promptStartSize, promptStartSize))
						overwriteStep++;
					break;

				case 3:
					// Closing puts dialogState back to 0 and resets the step, so the next dialog
					// starts from its opening tween.
					dialogState--;
					overwriteStep = 0;
					break;
				}
				break;
			}
		}
		
		default:
		{
			// Either bit moves the cursor up and the other pair moves it down. Both wrap around
			// the rowsPerPage rows, but only while no dialog is open.
			if ((newKeyBits & 0x404) != 0)
			{
				if (dialogState == 0)
				{
					selectedItem--;
					if (selectedItem < 0)
						selectedItem = rowsPerPage - 1;
				}
				
				resetKeys(2);
			}
			else if ((newKeyBits & 0x4100) != 0)
			{
				if (dialogState == 0)
				{
					selectedItem++;
					if (selectedItem >= rowsPerPage)
						selectedItem = 0;
				}
				resetKeys(2);
			}
			else if (keyInput.isPressed(266272))
			{
				pressConfirmButton(dialogState);
				if (saveListOpen)
				{
					// An occupied slot asks for confirmation before being overwritten
					if (dialogState == 0 && slotUsed[selectedItem])
					{
						// The first press on a used slot only opens the confirmation. A second
						// press while it is open reaches the write below.
						dialogState++;
					} else
					{
						try
						{
							int slotIndex = selectedItem;
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();
							DataOutputStream out = new DataOutputStream(buffer);
							// The slot row is cleared first, so icons from an earlier save with
							// more party members do not linger.
							for (int index = 0; index < 5; index++)
								savedPartyIds[slotIndex][index] = 0;

							// The field order here is the record layout. Whatever reads a slot
							// back must read the same fields in the same order and with the same
							// widths. Each name is written as a length byte followed by two bytes
							// per char.
							out.writeByte(slotIndex);
							out.writeByte(partyHeroes.getSize());
							for (int index = 0; index < partyHeroes.getSize(); index++) {
								out.writeInt(((Hero)partyHeroes.get(index)).unitId);
								savedPartyIds[slotIndex][index]=((Hero)partyHeroes.get(index)).unitId;
							}
							// The stored value is the time elapsed since playStartMillis. It is
							// also kept in playTimes so the list can show it without reading
							// the record again.
							playTimes[slotIndex] = System.currentTimeMillis() - playStartMillis;
							out.writeLong(playTimes[slotIndex]);
							out.writeByte(this.lastMapPath.length());
							out.writeChars(this.lastMapPath);
							out.writeByte(this.currentMapPath.length());
							out.writeChars(this.currentMapPath);
							for (int index = 0; index < heroRoster.getSize(); index++)
								writeHero((Hero)heroRoster.get(index), out);

							writePlayerItems(out);
							writeBagItems(out);
							writeChestRecords(out);
							out.writeChars(versionTag);
							out.writeBoolean(freeMoveEnabled);
							for (int index = 0; index < heroUnlocked.length; index++)
								out.writeBoolean(heroUnlocked[index]);

							out.writeInt(player.screenX);
							out.writeInt(player.screenY);
							out.writeBoolean(freeMove);
							out.close();
							byte data[] = buffer.toByteArray();
							try
							{
								// A new slot gets a new record, a used one is overwritten
								RecordStore storage = RecordStore.openRecordStore(storeName, true);
								// recordIds holds the record id from addRecord. A used slot is
								// then overwritten in place instead of gaining a second record.
								if (!slotUsed[slotIndex])
								{
									storage.addRecord(data, 0, data.length);
									recordIds[slotIndex] = storage.getNextRecordID() - 1;
									slotUsed[slotIndex] = true;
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
				} else if (loadListOpen && slotUsed[selectedItem])
				{
					// Loading switches to state 1 and drops every menu image reference, so those
					// images can be collected.
					gameState = 1;
					titleBackground = null;
					companyLogo = null;
					titleOptions = null;
					titleIcons = null;
					titleArrow = null;
					titleButtonImage = null;
					loadingFill = null;
					titleLogo = null;
					bakedTitle = null;
					bakedTitleGraphics = null;
				}
			}
			else if (keyInput.isPressed(8192))
			{
				titleBackground = null;
				pressCancelButton(dialogState);
				selectedItem = 0;
				// In state 2, back clears loadListOpen and restarts from saveListStep 0. With a dialog
				// open, it jumps to the shrink step. Otherwise saveListStep 2 tears the menu down on
				// the next update.
				if (gameState == 2)
				{
					loadListOpen = false;
					saveListStep = 0;
				} else
				if (dialogState == 1)
				{
					overwriteStep = 2;
				} else
				{
					saveListStep = 2;
				}
			}
			keyInput.reset();
			return false;
		}
		case 2:
		{
			// Teardown releases the menu resources and ends the intro transition only if this menu
			// started it.
			smallFaces = null;
			selectedItem = 0;
			if (saveListLocked&&screenLocked)
			{
				screenLocked = false;
				saveListLocked = false;
			}
			saveListOpen = false;
			
			bakedTitle = null;
			bakedTitleGraphics = null;
			
			return true;
		}
		}
	}

	public final void release()
	{
		// A pending listen() makes the next release show this screen once, before logic runs.
		if (redisplayPending)
		{
			redisplayPending = false;
			Display.getDisplay(MainMidlet.instance).setCurrent((Displayable) this);
		}
		tickLogic();
	}
	@Override
	public final void run() {
		while (running)
		{
			Thread.yield();
			if(titleOptions!=null) System.out.println((new StringBuffer()).append("mainmenu_list.select==").append(titleOptions.cursor).toString());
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
			for (; System.currentTimeMillis() - startMillis < 80L; Thread.yield());
			frameCounter++;
		}
		// The application quits only after running turns false and the loop ends.
		MainMidlet.instance.quit(true);
	}
	public final void listen()
	{
		redisplayPending = true;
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
	public static int layerUnitId;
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
	public int extraCacheClears;
}
