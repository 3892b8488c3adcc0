import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Holds the game state and drives setup. Every array is null until start() runs, so nothing that
 * indexes them, such as copyMatchValues, may be called before it.
 */
public final class GameLogic implements PlayerListener {
    public int currentCode;
    public int previousCode;
    public GameEngine canvas;
    public int previousState;
    public int requestedCode;
    public int requestedState;
    public int savedCode;
    public int savedDialog;
    public int blinkCount;
    public int scrollOffset;
    public int transitionSteps;
    private int dialogAnimation;
    private int frameCounter;
    private int barHeight;
    private int levelColorCount;
    private int fallDelay;
    public boolean holdActive;
    public boolean isFinished;
    private int drainStep;
    private int drainIntervalMs;
    private int drainMultiplier;
    private int energyScaled;
    private long lastDrainTime;
    private long elapsedMillis;
    private int originX;
    private int originY;
    private int cellSize;
    private int boardWidth;
    private int boardHeight;
    private int selectedBlockType;
    public int selectionCol;
    public int selectionRow;
    public int endCol;
    public int endRow;
    private int pendingCol;
    private int pendingRow;
    private int pendingEndCol;
    private int pendingEndRow;
    private int cursorCol;
    private int cursorRow;
    private int cursorCellOffset;
    private Image hudLeftImage;
    private Image hudRightImage;
    private Image badgeImage;
    private Image bottomBandImage;
    private Image topBandImage;
    private Image debrisImage;
    private Image buttonImage;
    private int chanceSquare;
    private int chanceVertical;
    private int chanceHorizontal;
    private int energyCapacity;
    private int levelDrainStep;
    private int levelDrainIntervalMs;
    private int charmDrainIntervalMs;
    private int charmDrainStep;
    private int baseTally;
    private int[] debrisFrameX;
    private int[] debrisFrameY;
    private int[] debrisFrameWidth;
    private int[] debrisFrameHeight;
    private int watchedCell;
    public int mode;
    private int difficulty;
    private int clearCount;
    private int barPixelsPerMove;
    private int barInset1;
    private int barInset2;
    private int moveLimit;
    private int midTierMoves;
    private int highTierMoves;
    private int lowTierGain;
    private int midTierGain;
    private int highTierGain;
    public int movesUsed;
    public int winAnimationStep;
    public int fillCount;
    public int spreadRound;
    public int spreadTick;
    private int flashCycle;
    private boolean needsRedraw;
    public int turnAngle;
    public int targetAngle;
    private int maxCol;
    private int maxRow;
    private int twoCellBlockCount;
    private int maxTwoCellBlocks;
    private int squareBlockCount;
    private int maxSquareBlocks;
    public boolean altTheme;
	// 6x6 board, 11 ints per cell, 66 ints per row; +2 holds the block type, +9 its orientation
   /**
    * Holds 6 × 6 cells of 11 ints each, 396 in all. The slots read here are: 0, set to -1 for a
    * removed cell; 2, the type; 6, the content (-1 empty, or 11, 12, 17); 9, the direction.
    */
    // 6 rows of 6 cells, 11 ints per cell: a row starts every 66 entries, a cell every 11.
    // -1 at offset 0 means an empty cell.
    // 6 x 6 board, 11 ints per cell (66 per row)
    /**
     * 396 ints as 36 records of 11; a record's kind sits at offset 6 and offsets 0 and 1 hold the
     * value copyMatchValues copies.
     */
    private int[] boardCells;
    private int loaded;
    public int score;
    private int scoreFlags;
    private int animFrame;
    public boolean isInitialized;
    public boolean isDirty;
    public boolean newProfile;
    public Image textFontImage;
    public Image titleFontImage;
    private int dialogTimer;
    public int piecesCleared;
    public int squareBlocksCleared;
    public int twoCellBlocksCleared;
    private int badgeCount;
    public int piecesClearedByFlip;
    public int piecesClearedByTurn;
    public int exitX;
    public int exitY;
    private int extraCounter;
    private boolean flipped;
    private boolean flashEnabled;
    private boolean levelWon;
    private boolean firstCharmSetPlaced;
    private boolean lastCharmSetPlaced;
    private boolean refillFalling;
    private int extraStep;
    private int shakeCellsPerDrain;
    private int shakeThreshold;
    private int shakingCellCount;
    private int colorCount;
    public int savedCol;
    public int savedRow;
    public int savedEndCol;
    public int savedEndRow;
    private int removedCount;
    public boolean hidden;
    private boolean frozen;
    public boolean active;
    public int action;
    public int squareStep;
    private int pendingAction;
    private int pendingSquareStep;
    private int chainCount;
    public int wonItemOffset;
    private int keepOutfitMenu;
    private int nameEntryMenu;
    private int bonusStep;
    public int resultValue;
    private long lastTurnMs;
    public long lastElapsedMs;
    public long elapsedMs;
    private long stoppedAtMillis;
    private long resumedAtMillis;
    private boolean[] triedColors;
    private int[] fallingCounts;
    private int[] settledColorCounts;
    private int[] colorCounts;
    private int[] cellScratch;
    private int[] cellSwap;
    private int[] lastColumnColors;
    public int[] itemTable;
    public int[] savedOutfit;
    private int[] colorPalette;
    private int[] angleSin;
    private int[] angleCos;
    private SlotLayout titleLayout;
    private SlotLayout levelTitleLayout;
    private SlotLayout topBarLayout;
    public SlotLayout menuLayout;
    public SlotLayout popupLayout;
    private SlotLayout categoryTabs;
    private SlotLayout gridPanel;
    public SlotLayout dialogLayout;
    private SlotLayout backdropLayout;
    private int layoutLeft;
    public byte[] saveBuffer;
    public RecordStore recordStore;
    private int particlesLength;
    private int[] particles;
    private int charIndex;
    public int selectedItem;
    public byte[] buffer;
    public boolean soundOn;
    public int delay;
    public int resumeEntry;
    public int menuEntry;
    private int menuRoot;
    private int exitMenu;
    private int extraMenu;
    private int exitScreen;
    private int extraItem;
    private int soundMenu;
    private int pausedScreen;
    public int puzzleDoneMenu;
    public int arcadeDoneMenu;
    private int levelFailedMenu;
    private int itemA;
    private int itemB;
    private int focusColumn;
    private int selectedCategory;
    private int resetLanguageMenu;
    private int cursorPos;
    public int reorientScreen;
    private int nameTextY;
    public int languageMenu = 0;
    private Image loadingImage;
    private int[] outfitOffsetX;
    private int[] outfitOffsetY;
    private Image[] avatarLayers;
    private Image avatarBody;
    private Image itemGridImage;
    private Image selectedItemFrame;
    private Image itemIcons;
    private Image tabBarImage;
    private Image categoryTabHighlight;
    private Image focusMarker;
    private Image markerImage;
    private Image resizeFrame;
    private Image previewFrame;
    private Image selectionFrame;
    private Image shadowImage;
    private Image tileSheet;
    private Image stoneImage;
    private Image charmImage;
    private Image menuLogo;
    private int[] chapterMarkerPositions;
    private int[] chapterHighlightPositions;
    private int[] chapterLockPositions;
    private Image[] frameImages;
    public boolean showMapBackdrop;
    private int mapWidth;
    private int mapHeight;
    private int nameLetterSpacing;
    private int[] backColors;
    private int[] backdropTopIds;
    private int[] backdropBottomIds;
    public int currentTrack = -1;
    private int[] singleTileRects;
    private int[] squareTileRects;
    private int[] verticalTileRects;
    private int[] horizontalTileRects;
    private int[] layoutParams;
    private boolean hasBonusStage;
    private boolean hasAltKey;
    private long exitScreenMillis;
    public int languageCount;
    private int contentHeight = 0;
    private int anchorXBase;
    private int anchorYBase;
    /**
     * offeredLanguages stores indices into this array, so reordering it changes which language a saved
     * index means.
     */
    private String[] languageCodes = new String[]{"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    public Player musicPlayer;

    // Top-level state: 1 play, 2 in-game menu, 3 menus, 4 paused, 5 message, 6 reorient
    public int state;

    // Energy: the full bar, in pixels
    private int maxEnergy;

    // Chapter and level chosen on the map
    public int selectedChapter, selectedLevel;
    private int charmClearFrame;
    public int keepOutfitPair;
    public int revertOutfitPair;

    // Flags set during play
    public boolean hasWonItem;
    private int playScreen;

    // Menu records: next free index and length of menuTable, then of menuItems
    private int nextRecord, recordCapacity, nextPair, pairCapacity;

    // Game flags
    private boolean blinkOn;

    // Language support
    public int[] offeredLanguages;
    public int menuX;
    public int menuY;
    public int tick;
    private int nameEnteredTick;
    public boolean enabled;
    public boolean forwardTransition;
    private long lastTime;
    public int bestScore;
    private int[] levelScores;
    public int elapsedTime;
    public int moveCount;
    private int[] levelTimes;
    public Image logoImage;
    public int levelCount;
    public long startTime;
    /**
     * One value per slot. Slot i is kept by the key handlers between i * 20 and i * 20 + 40.
     */
    public int[] currentOutfit;
    /**
     * Bit shownDialog - 81 is set when that dialog is closed; 0x40000 also marks name entry as
     * finished.
     */
    public int flags;
    /**
     * -1 when no dialog is shown. In menu 114, values 95 to 99 are the name entry steps.
     */
    public int shownDialog;
    /**
     * Four ints per slot; a first int of -1 marks an unused slot.
     */
    public int[] levelResults;
    // Menu table: [entry] state, [entry + 1] menu id, [entry + 3] back entry,
    // [entry + 5] default entry, [entry + 7] first item, [entry + 9] selected item
    public int[] menuTable;
    /**
     * Indexed by menu table item offsets; [offset + 1] is the entry that item opens.
     */
    private int[] menuItems;
    public int loadStep;
    public int level = 0; // Language index
    public int lastSound = -1;
   /**
    * energy and energyScaled are 16.16 fixed point, which is why updateTimers shifts by 16.
    */
   private int energy;
   private int delayTicks;
   public int menuIndex;
    public int width;
    public int height;
    public int frame;
    public int cursorX;
    public int cursorY;
    public int timer;
    // cells still falling, same layout as boardCells
    private int[] fallingCells;
    public int lines;
    private boolean specialsPlaced;
    private boolean boardCleared;
    private boolean stillFalling;
    private int blinkCounter;
    public int boardRowOffset;
    public int drawRow2;
    public int endRow2;
    private int clearedCount;
    /**
     * True while energy drains in updateTimers. stopClock clears it and resumeClock sets it; each
     * acts only on the opposite value, so a second call in a row does nothing.
     */
    private boolean clockRunning;

    private static final int SIZE = 6;
    /**
     * The board is 6x6 cells of CELL_SIZE_X ints each, so 36 * 11 = 396.
     */
    private static final int LTH_BOARD_ARRAY = 396;
    private static final int LTH_GRID_CELLS = 36;

    // Each cell of the board uses CELL_SIZE_X consecutive ints, a row uses ROW_STRIDE
    private static final int CELL_SIZE_X = 11;
    /**
     * 66 = 6 * 11. For example, the cell at row 2, column 3 starts at 2 * 66 + 3 * 11 = 165.
     */
    private static final int ROW_STRIDE = 66;

    private static final int CELL_TYPE = 0;
    private static final int CELL_MATCH_TYPE = 1;
    private static final int CELL_KIND = 2;
    private static final int CELL_SHRINK_X = 3;
    private static final int CELL_SHRINK_Y = 4;
    private static final int CELL_VISITED = 5;
    private static final int CELL_ANIM = 6;
    private static final int CELL_OFFSET_X = 7;
    private static final int CELL_OFFSET_Y = 8;
    private static final int CELL_PART = 9;

    private static final int INVALID_CELL = -1;
    private static final int TYPE_OF_CHARM = 7;
    private static final int TYPE_BADGE = 8;

    private static final int STATE_CLEARING = 12;
    private static final int ANIM_CLEAR_FRAMES = 10;
    private static final int MAX_COMBO = 240;
    private static final int BONUS_ENERGY_LIMIT = 250;
    private static final int MODE_ARCADE = 1;
    public int subState;
    private int bonusFrame;
    private int bonusDelay;
    private int lightningTimer;
    private int levelTimerMs;
    private int levelTimerValue;
    private boolean straightRunsOnly;
    private int gameLevel;
    private int squareCount;
    private boolean flashEffect;
    private boolean enableEffect;
    private int scorePercent;
	public long timerStart;
	public long timerEnd;
    public int pendingState;
    public int pendingScreen;
    public int transitionStep;
    public int boardColumn;
    public int spanX;
    public int spanY;
    private Image overlayImage;
    private boolean soundEnabled;
    public int scoreValue;
    public int resultCode;
    public int pauseMenu;
    public int exitCode;
    /**
     * unloadResources sets this to 1. loadResources sets it to 2 once every step of the current
     * screen has run.
     */
    public int transitionPhase;
    /**
     * The next loading step to run. unloadResources resets it to 0, and each loadResources call
     * that does not finish adds one.
     */
    public int loadingStep;
    private int slotIndex;
    public int combo;
    public int readyCountdown;
	
	private int[] checkpoints;
	
	public int recordKind;


    /**
     * Only stores the canvas; all fields and tables are set in start().
     */
    public GameLogic(GameEngine canvas) {
        this.canvas = canvas;
    }


    // Cells of the listed kinds keep their value in the second slot; all others are cleared to -1.
private void copyMatchValues(int mode, int flag) {
        // Any mode other than 0 or 1 leaves the board untouched.
        if (mode == 1 || mode == 0) {
            // Record k starts at 11k, so the last starts at 385 and reads its kind at 391, inside
            // the 396-long array.
            for (int index = 0; index < 396; index += 11) {
                int value;
                if ((value = this.boardCells[index + 6]) == -1 || value == 12 || value == 11 || value == 10 || value == 15 || value == 16 || value == 7) {
                    this.boardCells[index + 1] = this.boardCells[index];
                } else {
                    this.boardCells[index + 1] = -1;
                }
            }
        }
    }

    public final void start() {
        String key;
        // The full version runs only when the C2M-Demo property holds the expected key.
        if ((key = this.canvas.midlet.getAppProperty("C2M-Demo")) != null && key.length() != 0) {
            // Both the substring and the exact length of 11 must match; any other non-empty value
            // falls to demo mode.
            if (key.indexOf("YOUR_KEY_ID") > -1 && key.length() == 11) {
                this.blinkOn = false;
            } else {
                this.blinkOn = true;
            }
        } else {
            // A missing or empty property also means demo mode.
            this.blinkOn = true;
        }
        String buySetup;
        if ((buySetup = this.canvas.midlet.getAppProperty("C2M-BuySetup")) != null) {
            String text;
            // The match is case-insensitive and by substring, so one value can turn on both the
            // menu and the exit flags.
            if ((text = buySetup.toLowerCase()).indexOf("menu") != -1) {
                this.hasBonusStage = true;
            } else {
                this.hasBonusStage = false;
            }
            if (text.indexOf("exit") != -1) {
                this.hasAltKey = true;
            } else {
                this.hasAltKey = false;
            }
        } else {
            this.hasBonusStage = false;
            this.hasAltKey = false;
        }
        // Slots past languageCount stay -1.
        this.offeredLanguages = new int[5];
        for (int index = 0; index < 5; ++index) {
            this.offeredLanguages[index] = -1;
        }
        this.languageCount = 0;
        String langList;
        if ((langList = this.canvas.midlet.getAppProperty("C2M-LangList")) != null && langList.length() > 0) {
            for (int index = 0; index < 5; ++index) {
                // Matching is by substring and follows languageCodes order, not the order in the
                // property. Each language is added at most once, so languageCount never exceeds 5
                // and offeredLanguages cannot overflow.
                if (langList.indexOf(this.languageCodes[index]) >= 0) {
                    this.offeredLanguages[this.languageCount++] = index;
                }
            }
        }
        // With no property, or no code found in it, all five languages are offered in table order.
        if (this.languageCount == 0) {
            for (int index = 0; index < 5; ++index) {
                this.offeredLanguages[this.languageCount++] = index;
            }
        }
        this.nextRecord = 0;
        this.recordCapacity = 500;
        this.nextPair = 0;
        this.pairCapacity = 200;
        this.energyCapacity = 920;
        // The bar spans the screen less 24 pixels, e.g. 240 wide gives 216.
        this.maxEnergy = this.canvas.screenWidth - 24;
        this.barHeight = 10;
        this.buildMenuTree();
        needsRedraw = true;
        straightRunsOnly = needsRedraw;
        hidden = false;
        this.maxTwoCellBlocks = 2;
        this.maxSquareBlocks = 1;
        this.flags = 0;
        this.shownDialog = -1;
        this.dialogAnimation = 0;
        this.frameCounter = 0;
        this.buffer = new byte[10];
        for (int index = 0; index < 10; ++index) {
            this.buffer[index] = 95;
        }
        this.cellSize = 27;
        isFinished = true;
        // A 6 by 6 grid of 27-pixel cells: width 27*6-3 = 159, height 27*6+3 = 165.
        boardWidth = cellSize * 6 - 3;
        boardHeight = cellSize * 6 + 3;
        // Centres the board, e.g. screenWidth 240 gives (240-159)/2 = 40.
        originX = (this.canvas.screenWidth - boardWidth) / 2;
        originY = this.canvas.screenHeight - boardHeight - (this.cellSize/2);
        originY += 4;
        // Centres the board in the height left after 42 pixels, then moves it 28 down, e.g.
        // screenHeight 320 gives ((320-165-42)>>1)+28 = 56+28 = 84.
        originY = ((this.canvas.screenHeight - boardHeight) - 42 >> 1) + 28;
        // Must match the 11-int stride and 36 records that copyMatchValues walks.
        this.boardCells = new int[LTH_BOARD_ARRAY];
        this.fallingCells = new int[LTH_BOARD_ARRAY];
        // Each holds exactly one 11-int board record.
        this.cellScratch = new int[CELL_SIZE_X];
        this.cellSwap = new int[CELL_SIZE_X];
        this.colorCounts = new int[7];
        this.settledColorCounts = new int[7];
        this.triedColors = new boolean[7];
        this.fallingCounts = new int[6];
        this.lastColumnColors = new int[6];
        this.levelResults = new int[32];
        this.itemTable = new int[160];
        this.currentOutfit = new int[8];
        this.savedOutfit = new int[8];
        this.debrisFrameX = new int[18];
        this.debrisFrameY = new int[18];
        this.debrisFrameWidth = new int[18];
        this.debrisFrameHeight = new int[18];
        this.colorPalette = new int[6];
        this.angleSin = new int[8];
        this.angleCos = new int[8];
        this.backdropTopIds = new int[8];
        this.backdropBottomIds = new int[8];
        this.backColors = new int[8];
        // Index i maps to 80+i in A and 72+i in B, giving the adjacent ranges 80 to 87 and 72 to
        // 79.
        for (int index = 0; index < 8; ++index) {
            this.backdropTopIds[index] = index + 80;
            this.backdropBottomIds[index] = index + 72;
        }
        this.backColors[0] = 9164287;
        this.backColors[1] = 10840899;
        this.backColors[2] = 3236864;
        this.backColors[3] = 9369525;
        this.backColors[4] = 8048374;
        this.backColors[5] = 5963754;
        this.backColors[6] = 60100;
        this.backColors[7] = 16183694;
        this.colorPalette[0] = 255;
        this.colorPalette[1] = 16711680;
        this.colorPalette[2] = 16776960;
        this.colorPalette[3] = 65280;
        this.colorPalette[4] = 11141120;
        this.colorPalette[5] = 16711935;
        // Eight direction steps, clockwise from straight up.
        this.angleSin[0] = 0;
        // Each nonzero component takes its own randomCount() call, and only its sign is fixed
        // here. A negative cos step goes up the screen and a negative sin step goes left, which
        // keeps direction 0 straight up.
        this.angleCos[0] = -this.randomCount();
        this.angleSin[1] = this.randomCount();
        this.angleCos[1] = -this.randomCount();
        this.angleSin[2] = this.randomCount();
        this.angleCos[2] = 0;
        this.angleSin[3] = this.randomCount();
        this.angleCos[3] = this.randomCount();
        this.angleSin[4] = 0;
        this.angleCos[4] = this.randomCount();
        this.angleSin[5] = -this.randomCount();
        this.angleCos[5] = this.randomCount();
        this.angleSin[6] = -this.randomCount();
        this.angleCos[6] = 0;
        this.angleSin[7] = -this.randomCount();
        this.angleCos[7] = -this.randomCount();
        this.layoutParams = new int[20];
        this.layoutParams[0] = 3;
        this.layoutParams[1] = 3;
        this.layoutParams[2] = 9;
        this.layoutParams[3] = 3;
        this.layoutParams[4] = 20;
        this.layoutParams[5] = 22;
        this.layoutParams[6] = 3;
        this.layoutParams[7] = 29;
        this.layoutParams[8] = 3;
        this.layoutParams[9] = 29;
        this.layoutParams[10] = 40;
        this.layoutParams[11] = 33;
        this.layoutParams[12] = 3;
        this.layoutParams[13] = 134;
        this.layoutParams[14] = 7;
        this.layoutParams[15] = 134;
        this.layoutParams[16] = 16;
        this.layoutParams[17] = 20;
        this.layoutParams[18] = 21;
        this.layoutParams[19] = 24;
        this.chapterMarkerPositions = new int[16];
        this.chapterHighlightPositions = new int[16];
        this.chapterLockPositions = new int[16];
        this.chapterMarkerPositions[0] = 75;
        this.chapterMarkerPositions[1] = 64;
        this.chapterMarkerPositions[2] = 95;
        this.chapterMarkerPositions[3] = 68;
        this.chapterMarkerPositions[4] = 79;
        this.chapterMarkerPositions[5] = 88;
        this.chapterMarkerPositions[6] = 90;
        this.chapterMarkerPositions[7] = 95;
        this.chapterMarkerPositions[8] = 78;
        this.chapterMarkerPositions[9] = 124;
        this.chapterMarkerPositions[10] = 94;
        this.chapterMarkerPositions[11] = 129;
        this.chapterMarkerPositions[12] = 75;
        this.chapterMarkerPositions[13] = 157;
        this.chapterMarkerPositions[14] = 87;
        this.chapterMarkerPositions[15] = 161;
        this.chapterHighlightPositions[0] = 23;
        this.chapterHighlightPositions[1] = 44;
        this.chapterHighlightPositions[2] = 84;
        this.chapterHighlightPositions[3] = 45;
        this.chapterHighlightPositions[4] = 27;
        this.chapterHighlightPositions[5] = 64;
        this.chapterHighlightPositions[6] = 85;
        this.chapterHighlightPositions[7] = 76;
        this.chapterHighlightPositions[8] = 20;
        this.chapterHighlightPositions[9] = 98;
        this.chapterHighlightPositions[10] = 82;
        this.chapterHighlightPositions[11] = 106;
        this.chapterHighlightPositions[12] = 24;
        this.chapterHighlightPositions[13] = 141;
        this.chapterHighlightPositions[14] = 78;
        this.chapterHighlightPositions[15] = 139;
        this.chapterLockPositions[2] = 84;
        this.chapterLockPositions[3] = 47;
        this.chapterLockPositions[4] = 28;
        this.chapterLockPositions[5] = 64;
        this.chapterLockPositions[6] = 85;
        this.chapterLockPositions[7] = 76;
        this.chapterLockPositions[8] = 18;
        this.chapterLockPositions[9] = 98;
        this.chapterLockPositions[10] = 79;
        this.chapterLockPositions[11] = 108;
        this.chapterLockPositions[12] = 22;
        this.chapterLockPositions[13] = 142;
        this.chapterLockPositions[14] = 76;
        this.chapterLockPositions[15] = 140;
        int offsetA = 0;
        int offsetB = 0;
        int offsetC = 0;
        // Three rows of six rectangles placed side by side. Each x advances by that row's width:
        // 16, 10 or 7. Each row's y equals the sum of the heights above it, 0, 15 and 15+10 = 25,
        // so the rows stack with no gap. Slot s of row r lands at index s + 6r.
        for (int slot = 0; slot < 6; ++slot) {
            this.debrisFrameX[slot] = offsetA;
            this.debrisFrameY[slot] = 0;
            this.debrisFrameX[slot + 6] = offsetB;
            this.debrisFrameY[slot + 6] = 15;
            this.debrisFrameX[slot + 12] = offsetC;
            this.debrisFrameY[slot + 12] = 25;
            this.debrisFrameWidth[slot] = 16;
            this.debrisFrameHeight[slot] = 15;
            this.debrisFrameWidth[slot + 6] = 10;
            this.debrisFrameHeight[slot + 6] = 10;
            this.debrisFrameWidth[slot + 12] = 7;
            this.debrisFrameHeight[slot + 12] = 7;
            offsetA += 16;
            offsetB += 10;
            offsetC += 7;
        }
        // Entries 0 and 1 of chapterLockPositions are left at 0.
        this.levelResults[0] = 0;
        this.soundOn = true;
        this.loadPages();
        this.textFontImage = (Image)this.canvas.loadResource(57);
        this.titleFontImage = this.textFontImage;
        this.state = -1;
        this.currentCode = -1;
        this.requestedState = 3;
        this.requestedCode = 99;
        this.transitionPhase = 1;
        this.isInitialized = true;
        this.isDirty = true;
        this.newProfile = false;
        this.initTables();
        // particles is sized from particlesLength, so the two must change together.
        this.particlesLength = 2592;
        this.particles = new int[this.particlesLength];
        this.singleTileRects = new int[24];
        this.squareTileRects = new int[24];
        this.verticalTileRects = new int[24];
        this.horizontalTileRects = new int[24];
        int xBase = 0;
        int yBase = 0;
        int yRow = 0;
        int speedBase = 0;
        int speedRow = 0;
        int speedCol = 0;
        int speedRowB = 0;
        // Six groups of four entries, one group per pass, starting at indices 0, 4, ... 20.
        // Entries 2 and 3 of every group are constants, as are singleTileRects at offset 1 and
        // horizontalTileRects's base of 153.
        for (int particle = 0; particle < 24; particle += 4) {
            this.singleTileRects[particle] = xBase + 9;
            this.singleTileRects[particle + 1] = 201;
            this.singleTileRects[particle + 2] = 24;
            this.singleTileRects[particle + 3] = 24;
            this.squareTileRects[particle] = yBase + 51;
            this.squareTileRects[particle + 1] = yRow;
            this.squareTileRects[particle + 2] = 51;
            this.squareTileRects[particle + 3] = 51;
            this.verticalTileRects[particle] = speedBase + 3;
            this.verticalTileRects[particle + 1] = speedRow;
            this.verticalTileRects[particle + 2] = 24;
            this.verticalTileRects[particle + 3] = 51;
            this.horizontalTileRects[particle] = speedCol;
            this.horizontalTileRects[particle + 1] = speedRowB + 153;
            this.horizontalTileRects[particle + 2] = 51;
            this.horizontalTileRects[particle + 3] = 24;
            xBase += 24;
            // yBase alternates 0 and 51, and yRow grows by 51 every second group: 0, 0, 51, 51,
            // 102, 102.
            if (yBase + 51 == 102) {
                yBase = 0;
                yRow += 51;
            } else {
                yBase += 51;
            }
            // speedBase alternates 0 and 24, and speedRow grows by 51 every second group, just as
            // yRow does.
            if (speedBase + 24 == 48) {
                speedBase = 0;
                speedRow += 51;
            } else {
                speedBase += 24;
            }
            // speedCol cycles 0, 51, 102, and speedRowB grows by 24 every third group. For
            // example, group 3 (index 12) gets singleTileRects 81, squareTileRects 102 and 51,
            // verticalTileRects 27 and 51, horizontalTileRects 0 and 177.
            if (speedCol + 51 == 153) {
                speedCol = 0;
                speedRowB += 24;
            } else {
                speedCol += 51;
            }
        }
        // Forty offset pairs, mostly zero or negative. Entries 5, 20, 25, 30 and 35 are (0, 0) in
        // both arrays.
        this.outfitOffsetX = new int[40];
        this.outfitOffsetY = new int[40];
        this.outfitOffsetX[0] = -13;
        this.outfitOffsetX[1] = -16;
        this.outfitOffsetX[2] = -16;
        this.outfitOffsetX[3] = -14;
        this.outfitOffsetX[4] = -14;
        this.outfitOffsetX[5] = 0;
        this.outfitOffsetX[6] = -3;
        this.outfitOffsetX[7] = 0;
        this.outfitOffsetX[8] = -4;
        this.outfitOffsetX[9] = -2;
        this.outfitOffsetX[10] = -8;
        this.outfitOffsetX[11] = -4;
        this.outfitOffsetX[12] = -5;
        this.outfitOffsetX[13] = -8;
        this.outfitOffsetX[14] = -9;
        this.outfitOffsetX[15] = -3;
        this.outfitOffsetX[16] = -31;
        this.outfitOffsetX[17] = -19;
        this.outfitOffsetX[18] = -24;
        this.outfitOffsetX[19] = 6;
        this.outfitOffsetX[20] = 0;
        this.outfitOffsetX[21] = -15;
        this.outfitOffsetX[22] = -16;
        this.outfitOffsetX[23] = -16;
        this.outfitOffsetX[24] = -14;
        this.outfitOffsetX[25] = 0;
        this.outfitOffsetX[26] = -8;
        this.outfitOffsetX[27] = -15;
        this.outfitOffsetX[28] = 10;
        this.outfitOffsetX[29] = -5;
        this.outfitOffsetX[30] = 0;
        this.outfitOffsetX[31] = -10;
        this.outfitOffsetX[32] = -10;
        this.outfitOffsetX[33] = -10;
        this.outfitOffsetX[34] = -10;
        this.outfitOffsetX[35] = 0;
        this.outfitOffsetX[36] = -12;
        this.outfitOffsetX[37] = -9;
        this.outfitOffsetX[38] = -11;
        this.outfitOffsetX[39] = -12;
        this.outfitOffsetY[0] = -56;
        this.outfitOffsetY[1] = -55;
        this.outfitOffsetY[2] = -56;
        this.outfitOffsetY[3] = -55;
        this.outfitOffsetY[4] = -56;
        this.outfitOffsetY[5] = 0;
        this.outfitOffsetY[6] = -48;
        this.outfitOffsetY[7] = -46;
        this.outfitOffsetY[8] = -46;
        this.outfitOffsetY[9] = -47;
        this.outfitOffsetY[10] = -42;
        this.outfitOffsetY[11] = -41;
        this.outfitOffsetY[12] = -42;
        this.outfitOffsetY[13] = -43;
        this.outfitOffsetY[14] = -42;
        this.outfitOffsetY[15] = -80;
        this.outfitOffsetY[16] = -75;
        this.outfitOffsetY[17] = -75;
        this.outfitOffsetY[18] = -75;
        this.outfitOffsetY[19] = -84;
        this.outfitOffsetY[20] = 0;
        this.outfitOffsetY[21] = -56;
        this.outfitOffsetY[22] = -61;
        this.outfitOffsetY[23] = -53;
        this.outfitOffsetY[24] = -57;
        this.outfitOffsetY[25] = 0;
        this.outfitOffsetY[26] = -34;
        this.outfitOffsetY[27] = -37;
        this.outfitOffsetY[28] = -34;
        this.outfitOffsetY[29] = -41;
        this.outfitOffsetY[30] = 0;
        this.outfitOffsetY[31] = -35;
        this.outfitOffsetY[32] = -35;
        this.outfitOffsetY[33] = -35;
        this.outfitOffsetY[34] = -35;
        this.outfitOffsetY[35] = 0;
        this.outfitOffsetY[36] = -24;
        this.outfitOffsetY[37] = -32;
        this.outfitOffsetY[38] = -30;
        this.outfitOffsetY[39] = -24;
    }




    /**
     * hasBonusStage, blinkOn, languageCount and offeredLanguages must be set before this runs. They decide
     * which records exist, so every later record index shifts with them. nextRecord and nextPair are the
     * write positions into menuTable and menuItems and must start at 0.
     */
    private void buildMenuTree() {
        menuTable = new int[recordCapacity];
        for(int idx = 0; idx < recordCapacity; ++idx)
            menuTable[idx] = -1;

        menuItems = new int[pairCapacity];
        languageMenu = addRecord(3, 160, -1, -1, -1, -1, 0);
        menuRoot = addRecord(3, 100, 20, -1, 3, -1, 0);
        int mainItem = addRecord(3, 101, 21, menuRoot, 3, -1, 0);
        int optionsItem = addRecord(3, 102, 23, menuRoot, 3, -1, 0);
        int playItem = addRecord(3, 103, 24, menuRoot, 3, -1, 0);
        exitScreen = addRecord(3, 171, -1, -1, -1, -1, -1);
        exitMenu = addRecord(3, 106, 25, menuRoot, 3, exitScreen, 0);
        if(hasBonusStage) {
            if (blinkOn)
                extraMenu = addRecord(3, 170, 106, menuRoot, 3, -1, 0);
            else
                extraMenu = addRecord(3, 170, 105, menuRoot, 3, -1, 0);
        }
        if(blinkOn)
	        extraItem = addRecord(3, 173, -1, -1, -1, -1, -1);
        soundMenu = addRecord(3, 99, 18, -1, -1, -1, 0);
        // menuRoot was created with parent -1 because exitMenu had no index yet, so its field 3
        // is patched here.
        setRecordParent(menuRoot, exitMenu);
        pausedScreen = addRecord(4, 51, 57, -1, -1, -1, 0);
        reorientScreen = addRecord(6, 51, 16, -1, -1, -1, -1);
        pauseMenu = addRecord(2, 51, 57, -1, 3, -1, 0);
        addRecord(1, 1, 58, pauseMenu, 3, -1, 0);
        int scoreItem = addRecord(2, 52, 59, pauseMenu, 3, -1, 0);
        int timeItem = addRecord(2, 53, 60, pauseMenu, 3, -1, 0);
        int levelItem = addRecord(2, 54, 61, pauseMenu, 3, -1, 0);
        int sectionMenu = addRecord(2, 55, 62, pauseMenu, 3, -1, 0);
        int resumeItem = addRecord(3, 107, 33, mainItem, 3, -1, -1);
        keepOutfitMenu = addRecord(3, 109, 1, -1, -1, -1, 0);
        int restartItem = addRecord(3, 108, 22, -1, -1, keepOutfitMenu, 0);
        int quitMenu = addRecord(3, 113, 35, optionsItem, 3, -1, 0);
        resetLanguageMenu = addRecord(3, 160, -1, -1, -1, -1, 0);
        int musicMenu = addRecord(3, 115, 42, mainItem, 3, -1, 0);
        int musicSubMenu = addRecord(3, 116, 52, musicMenu, 3, -1, 0);
        int helpItemA = addRecord(3, 120, 36, playItem, 3, -1, -1);
        int helpItemB = addRecord(3, 121, 37, playItem, 3, -1, -1);
        int helpItemC = addRecord(3, 122, 38, playItem, 3, -1, -1);
        int helpItemD = addRecord(3, 127, 40, playItem, 3, -1, -1);
        int bonusItem = -1;
        if(hasBonusStage) {
            if (blinkOn)
                bonusItem = addRecord(3, 172, 106, playItem, 3, -1, -1);
            else
                bonusItem = addRecord(3, 172, 105, playItem, 3, -1, -1);
        }
        int aboutItem = addRecord(3, 104, 39, menuRoot, 3, -1, -1);
        int subItemA = addRecord(2, 123, 36, sectionMenu, 3, -1, -1);
        int subItemB = addRecord(2, 124, 37, sectionMenu, 3, -1, -1);
        int subItemC = addRecord(2, 125, 38, sectionMenu, 3, -1, -1);
        int subItemD = addRecord(2, 126, 39, sectionMenu, 3, -1, -1);
        nameEntryMenu = addRecord(3, 114, 43, menuRoot, 3, musicMenu, 0);
        playScreen = addRecord(1, 1, -1, pauseMenu, 8, -1, -1);
        // The same patch for pauseMenu, whose parent playScreen is created after it.
        setRecordParent(pauseMenu, playScreen);
        puzzleDoneMenu = addRecord(3, 117, 72, musicMenu, 3, -1, 0);
        arcadeDoneMenu = addRecord(3, 117, 72, musicSubMenu, 3, -1, 0);
        levelFailedMenu = addRecord(3, 118, 73, -1, -1, -1, 0);
        itemA = addRecord(3, 119, 64, -1, -1, -1, 0);
        itemB = addRecord(3, 119, 64, -1, -1, -1, 0);
        addPair(soundMenu, 19, menuRoot);
        addPair(soundMenu, 6, menuRoot);
        addPair(soundMenu, 7, menuRoot);
        addPair(puzzleDoneMenu, 75, musicMenu);
        addPair(puzzleDoneMenu, 77, menuRoot);
        addPair(arcadeDoneMenu, 76, musicSubMenu);
        addPair(arcadeDoneMenu, 77, menuRoot);
        addPair(levelFailedMenu, 79, playScreen);
        addPair(levelFailedMenu, 76, musicSubMenu);
        addPair(itemA, 74, puzzleDoneMenu);
        addPair(itemA, 78, puzzleDoneMenu);
        addPair(itemB, 74, arcadeDoneMenu);
        addPair(itemB, 78, arcadeDoneMenu);
        addPair(menuRoot, 21, mainItem);
        addPair(menuRoot, 22, restartItem);
        addPair(menuRoot, 23, optionsItem);
        addPair(menuRoot, 24, playItem);
        addPair(menuRoot, 39, aboutItem);
        if(hasBonusStage) {
            if (blinkOn)
                addPair(menuRoot, 106, extraMenu);
            else
                addPair(menuRoot, 105, extraMenu);
        }
        addPair(menuRoot, 25, exitMenu);
        // One pair per language, keyed 11 plus that language's key code.
        for(int idx = 0; idx < languageCount; ++idx)
            addPair(languageMenu, 11 + offeredLanguages[idx], soundMenu);

        addPair(mainItem, 32, musicMenu);
        addPair(mainItem, 33, resumeItem);
        // keepOutfitPair and revertOutfitPair keep the menuItems indices of these two keepOutfitMenu pairs.
        keepOutfitPair = addPair(keepOutfitMenu, 4, menuRoot);
        revertOutfitPair = addPair(keepOutfitMenu, 5, menuRoot);
        addPair(quitMenu, 41, resetLanguageMenu);
        // With a single language the language list is skipped, and the key leads straight back to
        // optionsItem.
        if(languageCount > 1)
            addPair(quitMenu, 4, resetLanguageMenu);
        else
            addPair(quitMenu, 4, optionsItem);

        addPair(quitMenu, 5, optionsItem);
        for(int idx = 0; idx < languageCount; ++idx)
            addPair(resetLanguageMenu, 11 + offeredLanguages[idx], optionsItem);

        addPair(optionsItem, 34, -1);
        addPair(optionsItem, 6, -1);
        addPair(optionsItem, 7, -1);
        addPair(optionsItem, 35, quitMenu);
        addPair(playItem, 36, helpItemA);
        addPair(playItem, 37, helpItemB);
        addPair(playItem, 38, helpItemC);
        addPair(playItem, 40, helpItemD);
        if(hasBonusStage) {
            if (blinkOn)
                addPair(playItem, 106, bonusItem);
            else
                addPair(playItem, 105, bonusItem);
        }
        addPair(sectionMenu, 36, subItemA);
        addPair(sectionMenu, 37, subItemB);
        addPair(sectionMenu, 38, subItemC);
        addPair(sectionMenu, 39, subItemD);
        // extraItem is linked only under the same blinkOn test that created it.
        if(blinkOn)
            addPair(exitMenu, 4, extraItem);
        else
            addPair(exitMenu, 4, exitScreen);
        addPair(exitMenu, 5, menuRoot);
        if(hasBonusStage) {
            addPair(extraMenu, 114, -1);
            addPair(extraMenu, 4, -1);
            addPair(extraMenu, 5, menuRoot);
        }
        for(int idx = 44; idx <= 51; ++idx)
            addPair(musicMenu, idx, musicSubMenu);

        addPair(musicSubMenu, 53, playScreen);
        addPair(musicSubMenu, 54, playScreen);
        addPair(musicSubMenu, 55, playScreen);
        addPair(musicSubMenu, 56, playScreen);
        addPair(pausedScreen, 58, menuRoot);
        addPair(pauseMenu, 58, playScreen);
        addPair(pauseMenu, 59, scoreItem);
        addPair(pauseMenu, 60, timeItem);
        addPair(pauseMenu, 61, levelItem);
        addPair(pauseMenu, 62, sectionMenu);
        addPair(timeItem, 63, musicMenu);
        addPair(timeItem, 4, musicMenu);
        addPair(timeItem, 5, pauseMenu);
        addPair(scoreItem, 4, playScreen);
        addPair(scoreItem, 5, pauseMenu);
        addPair(levelItem, 34, levelItem);
        // Menu navigation starts at the soundMenu record.
        menuEntry = soundMenu;
    }


    // Each record takes 10 slots; returns the index where the record starts
    private int addRecord(int kind, int text, int link, int parent, int flags, int target, int extra) {
        // Records are written from nextRecord on, and fields 7 to 9 stay -1 until addPair fills them.
        // recordCapacity must allow 10 ints for every record added, or this throws
        // ArrayIndexOutOfBoundsException.
        menuTable[nextRecord] = kind; // state
        menuTable[nextRecord + 1] = text; // menu id
        menuTable[nextRecord + 2] = link;
        menuTable[nextRecord + 3] = parent; // back entry
        menuTable[nextRecord + 4] = flags;
        menuTable[nextRecord + 5] = target; // default entry
        menuTable[nextRecord + 6] = extra;
        menuTable[nextRecord + 7] = -1;
        menuTable[nextRecord + 8] = -1;
        menuTable[nextRecord + 9] = -1;
        nextRecord += 10;
        return nextRecord - 10;
    }


    /**
     * Overwrites field 3, the parent that addRecord set.
     */
    private void setRecordParent(int slot, int value) {
        menuTable[slot + 3] = value;
    }


    /**
     * Writes field 2, the field addRecord fills from its link argument.
     */
    private void setRecordTitle(int slot, int kind) {
        menuTable[slot + 2] = kind;
    }


    // Appends a pair to the record and updates the indices of its first and last pairs
    private int addPair(int slot, int first, int second) {
        // Pairs take two ints each in menuItems. Field 7 of the record gets the pair index only
        // while it is still -1, and field 8 always moves to the newest pair, so a record's pairs
        // must be added back to back, as buildMenuTree does. Field 9 also starts at the first
        // pair. Returns the new pair's index.
        menuItems[nextPair] = first;
        menuItems[nextPair + 1] = second;
        if(menuTable[slot + 7] == -1) {
            menuTable[slot + 7] = nextPair;
            menuTable[slot + 9] = nextPair;
        }
        menuTable[slot + 8] = nextPair;
        nextPair += 2;
        return nextPair - 2;
    }


    /**
     * The current cursor and end positions are kept in the savedCol to savedEndRow fields. currentCode and requestedCode
     * both start at 1.
     */
    private void setupGame(int selectedChapter, int selectedLevel, int gameMode) {
        this.selectedChapter = selectedChapter;
        this.selectedLevel = selectedLevel;
        mode = gameMode;
        loaded = 1;
        watchedCell = -1;
        savedCol = selectionCol;
        savedRow = selectionRow;
        savedEndCol = endCol;
        savedEndRow = endRow;
        currentCode = 1;
        requestedCode = currentCode;
        altTheme = false;
        hidden = false;
        frozen = false;
    }


    /**
     * The board is 6 by 6 cells of 11 ints each, 396 in all, and the cell at row r, column c
     * starts at r*66 + c*11. Field 0 holds the value, 1 a copy, 2 the kind, and 9 the part of a
     * multi-cell block.
     */
    private void resetBoard() {
        // Empty both board arrays
        for(int cell = 0; cell < 396; ++cell) {
            boardCells[cell] = -1;
            fallingCells[cell] = -1;
        }

        for(int idx = 0; idx < 11; ++idx) {
            cellScratch[idx] = 0;
            cellSwap[idx] = 0;
        }

        for(int col = 0; col < 6; ++col) {
            fallingCounts[col] = 0;
        }

        for(int idx = 0; idx < 6; ++idx)
            lastColumnColors[idx] = -1;

        particlesLength = 2592;
        for(int cell = 0; cell < particlesLength; ++cell)
            particles[cell] = -1;

        turnAngle = 0;
        dialogTimer = 0;
        if(mode == 1) {
            byte[] data = GameEngine.loadResourceBytes(canvas.getResourceString(6));
            // Entries in resource 6 are 57 apart, indexed by selectedChapter*4 + selectedLevel. For example,
            // row 2 and column 1 give 32 + 9*57 = 545.
            int offset = 32 + ((this.selectedChapter << 2) + this.selectedLevel) * 57;
            this.energyCapacity = this.canvas.readSignedBits(data, 720896, offset);
            this.levelDrainStep = this.canvas.readSignedBits(data, 131083, offset);
            this.drainStep = this.levelDrainStep;
            this.levelDrainIntervalMs = this.canvas.readSignedBits(data, 524301, offset);
            this.drainIntervalMs = this.levelDrainIntervalMs;
            this.charmDrainIntervalMs = this.canvas.readSignedBits(data, 393237, offset);
            this.charmDrainStep = this.canvas.readSignedBits(data, 131099, offset);
            this.baseTally = this.canvas.readSignedBits(data, 262173, offset);
            this.levelColorCount = this.canvas.readSignedBits(data, 196641, offset);
            this.chanceSquare = this.canvas.readSignedBits(data, 327716, offset);
            this.chanceVertical = this.canvas.readSignedBits(data, 327721, offset);
            this.chanceHorizontal = this.chanceVertical;
            this.canvas.readSignedBits(data, 196654, offset);
            this.difficulty = this.canvas.readSignedBits(data, 196657, offset);
            this.maxTwoCellBlocks = this.canvas.readSignedBits(data, 196660, offset);
            this.maxSquareBlocks = this.canvas.readSignedBits(data, 131127, offset);
            loaded =  1;
            fallDelay = 30;
        } else {
            levelColorCount = 6;
            fallDelay = 100;
        }
        // drainMultiplier must be set before energy is derived from it below.
        drainMultiplier = fixedDivide(this.energyCapacity, this.maxEnergy);
        if(this.mode == 1) {
            this.energyScaled = fixedDivide(this.energyCapacity, 3);
        }
        else {
            int idle = this.energyCapacity;
            // Shifted left 16 bits, so 30 becomes 1966080.
            this.energyScaled = idle << 16;
        }
        this.energy = fixedDivide(this.energyScaled, this.drainMultiplier);
        scorePercent = 100;
        hasWonItem = false;
        flashEnabled = false;
        firstCharmSetPlaced = false;
        levelWon = false;
        active = true;
        lastCharmSetPlaced = false;
        clockRunning = true;
        altTheme = false;
        refillFalling = false;
        holdActive = false;
        flashCycle = 0;
        badgeCount = 0;
        piecesClearedByTurn = 0;
        charmClearFrame = 0;
        exitX = 0;
        exitY = 0;
        clearCount = 0;
        movesUsed = 0;
        extraCounter = 0;
        selectionCol = 0;
        selectionRow = 0;
        endCol = selectionCol;
        endRow = selectionRow;
        endCol += 1;
        endRow += 1;
        cursorCol = selectionCol;
        cursorRow = selectionRow;
        cursorCellOffset = selectionRow * 66 + selectionCol * 11;
        resetCounters();
        score = 0;
        chainCount = 0;
        action = -1;
        squareStep = -1;
        pendingAction = -1;
        pendingSquareStep = -1;
        twoCellBlockCount = 0;
        squareBlockCount = 0;
        removedCount = 0;
        // colorCount limits the values a cell cycles through below. It must come after the mode
        // branch that sets levelColorCount.
        colorCount = levelColorCount;

        for(int idx = 0; idx < 7; ++idx) {
            colorCounts[idx] = 0;
        }

        shakeCellsPerDrain = 1;
        shakeThreshold = 200;
        shakingCellCount = 0;
        if(mode == 2) {
            loadPuzzleLayout();
            // Cells are scanned in storage order. The inner count becomes selectionCol and the outer
            // one selectionRow. On an empty board the cursor stays at 0,0 with its end at 1,1.
            int cell = 0;
            int col = 0;
            // Find the first non-empty cell as the cursor's starting point
            for(boolean found = false; col < 6; ++col) {
                int idx = 0;
                while(idx < 6) {
                    if(boardCells[cell] == -1) {
                        cell += 11;
                        ++idx;
                    } else {
                        selectionCol = idx;
                        endCol = selectionCol + 1;
                        selectionRow = col;
                        endRow = selectionRow + 1;
                        found = true;
                        break;
                    }
                }
                if(found) {
                    break;
                }
            }
            // This throws ArithmeticException if loadPuzzleLayout read a moveLimit of 0. For example,
            // maxEnergy 100 and moveLimit 30 give 4, so barInset2 is 4*midTierMoves.
            barPixelsPerMove = maxEnergy / moveLimit + 1;
            barInset2 = barPixelsPerMove * midTierMoves;
            barInset1 = barPixelsPerMove * highTierMoves;
        } else {
            // Empty cells are filled from the bottom row, which starts at 330, upward. Here row
            // steps through the six cells of a row by 11.
            int cell = 330;
	    for(int col = 5; col > -1; --col) {
		int row = 0;
		for(int res = 0; res < 6; ++res) {
		    if(boardCells[cell + row] == -1) {
			boolean hasRight = false;
			boolean hasUp = false;
			boolean hasUpRight = false;
			computeDropTargets();
			// A right neighbour exists only while row+11 stays inside the 66-int row.
			if(row + 11 < 66 && boardCells[cell + row + 11] == -1) {
			    hasRight = true;
			}
			// cell is 0 only on the top row, which has no row above.
			if(cell > 0) {
			    if(boardCells[cell - 66 + row] == -1) {
				hasUp = true;
			    }
			    if(hasRight && hasUp && boardCells[cell - 66 + row + 11] == -1) {
				hasUpRight = true;
			    }
			}
			placeSegment(res, row, hasRight, hasUp, hasUpRight);
			movePiece(col, 0, row);
			// Clears the cache entry for this column index and for the next one, if there is one.
			fallingCounts[res] = 0;
			if(res + 1 != 6) {
			    fallingCounts[res + 1] = 0;
			}
		    }
		    row += 11;
		}
		cell -= 66;
	    }
	    int col = 0;
	    int row = 0;
	    int pos = 0;
	    // Field 1 copies field 0 only when field 6 is -1 or one of the listed codes. Otherwise it
	    // becomes -1.
	    for(cell = 0; cell < 396; cell += 11) {
		if(boardCells[cell + 6] == -1 || boardCells[cell + 6] == 12 ||
		   boardCells[cell + 6] == 11 || boardCells[cell + 6] == 10 ||
                   boardCells[cell + 6] == 15 ||boardCells[cell + 6] == 7) {
		    boardCells[cell + 1] = boardCells[cell];
		} else {
		    boardCells[cell + 1] = -1;
		}
	    }
            for(int idx = 0; idx < 36; ++idx) {
                int val = boardCells[pos];
                int kind = boardCells[pos + 2];
                int anim = boardCells[pos + 9];
                // If a starting cell already makes a run of three, cycle its value
                if((kind == 1 || kind == 2 || kind == 3) && anim == 0) {
                    if(kind == 2) {
                        int origin = val;
                        int last = val;
                        boardCells[pos + 1] = boardCells[pos];
                        int run = countHorizontalRun(row, col, val, -1);
                        // The value steps by 1 modulo colorCount and gives up when it returns to
                        // the original. At most colorCount-1 other values are tried, so a run can
                        // remain.
                        while(run >= 3 && (last = (last + 1) % colorCount) != origin) {
                            boardCells[pos] = last;
                            boardCells[pos + 1] = boardCells[pos];
                            run = countHorizontalRun(row, col, last, -1);
                            // Field 5 of every cell is cleared, so the next count starts from
                            // zero.
                            for(int jdx = 0; jdx < 396; jdx += 11)
                                boardCells[jdx + 5] = 0;
                        }
                        for(int jdx = 0; jdx < 396; jdx += 11)
                            boardCells[jdx + 5] = 0;
                    } else if(kind == 1) {
                        int origin = val;
                        int last = val;
                        boardCells[pos + 1] = boardCells[pos];
                        for(int dir = countAdjacent(row, col, val, -1); dir >= 3; dir = countAdjacent(row, col, last, -1)) {
                            last = (last + 1) % colorCount;

                            if(last == origin) {
                                break;
                            }

                            boardCells[pos] = last;
                            boardCells[pos + 1] = boardCells[pos];
                        }
                        for(int jdx = 0; jdx < 396; jdx += 11)
                            boardCells[jdx + 5] = 0;
                    }
                }
                pos += 11;
                // col wraps after 6 cells and then row moves on, matching the storage order.
                if((col = (col + 1) % 6) == 0) {
                    row = (row + 1) % 6;
                }
            }
        }
        // fallingCells and fallingCounts are cleared again after the board is generated.
        for(int idx = 0; idx < 396; ++idx)
            fallingCells[idx] = -1;
        for(int idx = 0; idx < 6; ++idx)
            fallingCounts[idx] = 0;
        elapsedMs = 0L;
        lastTurnMs = 0L;
        // All timers restart from now, so later differences are measured from the end of setup.
        lastElapsedMs = System.currentTimeMillis();
        lastDrainTime = System.currentTimeMillis();
        elapsedMillis = lastDrainTime;
    }


    /**
     * The header for selectedChapter sits at 32 + selectedChapter*8. The value read there, times 8, plus 96, is
     * where the level record starts, so 5 gives 136.
     */
    private void loadPuzzleLayout() {
        byte[] data = GameEngine.loadResourceBytes(canvas.getResourceString(7));
        int base = 32 + (selectedChapter << 3);
        int offset = canvas.readUnsignedBits(data, base, 8) << 3;
        offset += 96;
        moveLimit = canvas.readSignedBits(data, 327680, offset);
        midTierMoves = canvas.readSignedBits(data, 262149, offset);
        highTierMoves = canvas.readSignedBits(data, 196617, offset);
        lowTierGain = canvas.readSignedBits(data, 655372, offset);
        midTierGain = canvas.readSignedBits(data, 720918, offset);
        highTierGain = canvas.readSignedBits(data, 852001, offset);
        int count = canvas.readSignedBits(data, 327726, offset);
        // Entries start right after the seven header fields, so pos adds their widths.
        int pos = offset + GameEngine.getFieldWidth(327680) + GameEngine.getFieldWidth(262149)
            + GameEngine.getFieldWidth(196617) + GameEngine.getFieldWidth(655372) + GameEngine.getFieldWidth(720918)
            + GameEngine.getFieldWidth(852001) + GameEngine.getFieldWidth(327726);
        for(int entry = 0; entry < count; ++entry) {
            int row = canvas.readSignedBits(data, 196608, pos);
            int col = canvas.readSignedBits(data, 196611, pos);
            int value = canvas.readSignedBits(data, 196614, pos);
            int kind = canvas.readSignedBits(data, 131081, pos);
            // Blocks need room. Kind 3 writes the cells to the right, below and below-right, kind
            // 1 the cell below, and kind 2 the cell to the right. An entry on the last column or
            // row therefore spills into the next row or past the 396-int array.
            int cell = row * 66 + col * 11;
            boardCells[cell] = value;
            boardCells[cell + 2] = kind;
            boardCells[cell + 9] = 0;
            if(kind == 3) {
                // Field 9 marks which part of the 2x2 block each cell holds.
                boardCells[cell + 9] = 2;
                boardCells[cell + 11 + 9] = 3;
                boardCells[cell + 11] = value;
                boardCells[cell + 11 + 2] = kind;
                boardCells[cell + 66 + 9] = 0;
                boardCells[cell + 66] = value;
                boardCells[cell + 66 + 2] = kind;
                boardCells[cell + 66 + 11 + 9] = 1;
                boardCells[cell + 66 + 11] = value;
                boardCells[cell + 66 + 11 + 2] = kind;
            } else if(kind == 1) {
                boardCells[cell + 9] = 2;
                boardCells[cell + 66 + 9] = 0;
                boardCells[cell + 66] = value;
                boardCells[cell + 66 + 2] = kind;
            } else if(kind == 2) {
                boardCells[cell + 9] = 0;
                boardCells[cell + 11 + 9] = 1;
                boardCells[cell + 11] = value;
                boardCells[cell + 11 + 2] = kind;
            }
            // Entries are a fixed 11 apart.
            pos += 11;
        }
    }


    /**
     * itemTable holds 40 entries of 4 ints. Fields 0, 2 and 3 come from resource 5, and field 1
     * is the claimed flag. Every fifth entry (0, 5, 10 and so on) starts claimed.
     */
    private void loadPages() {
        byte[] data = GameEngine.loadResourceBytes(canvas.getResourceString(5));
        int offset = 32;
        int slot = 0;
        for(int page = 0; page < 40; ++page) {
            itemTable[slot] = canvas.readSignedBits(data, 196608, offset);
            itemTable[slot + 2] = canvas.readSignedBits(data, 262147, offset);
            itemTable[slot + 3] = canvas.readSignedBits(data, 262151, offset);
            if(page % 5 == 0) {
                itemTable[slot + 1] = 1;
            } else {
                itemTable[slot + 1] = 0;
            }
            offset += 11;
            slot += 4;
        }
    }


    /**
     * Only the first entry matching both values counts. If it is unclaimed, it is marked claimed
     * and its start index, a multiple of 4, is returned. The result is -1 if it was already
     * claimed or nothing matches.
     */
    public final int claimPage(int chapterRow, int levelColumn) {
        for(int page = 0; page < 160; page += 4) {
            if(chapterRow == itemTable[page + 2] && levelColumn == itemTable[page + 3]) {
                if(itemTable[page + 1] == 0) {
                    itemTable[page + 1] = 1;
                    return page;
                }
                return -1;
            }
        }
        return -1;
    }


    private boolean allPagesClaimed() {
        for(int page = 0; page < 160; page += 4) {
            if(itemTable[page + 1] == 0)
                return false;
        }
        return true;
    }


    /**
     * True only when each of the first 10 bytes is 95.
     */
    private boolean isBlankSaveName() {
        for(int idx = 0; idx < 10; ++idx) {
            if(buffer[idx] != 95)
                return false;
        }
        return true;
    }


    /**
     * Returns the slot before the first one whose flag is -1, so the result is -1 when slot 0 is
     * free and 7 when none is. Each slot takes 4 ints in levelResults.
     */
    private int lastUnlockedChapter() {
        for(int slot = 0; slot < 8; ++slot) {
            if(levelResults[slot << 2] == -1)
                return slot - 1;
        }
        return 7;
    }

    
    /**
     * Field 0 of the page entry picks the slot. Both hash arrays get the page index before
     * saveRecords runs.
     */
    private void assignSlot(int page) {
        int slot = itemTable[page];
        currentOutfit[slot] = page;
        savedOutfit[slot] = currentOutfit[slot];
        saveRecords();
    }



/**
 * Menu, dialog and name entry state machine driven by key bit masks from canvas. A menu move is
 * requested by setting transitionPhase to 3 together with requestedState, requestedCode and menuEntry.
 */


    /**
     * Loads the text set for language idx, then applies the per-language app properties. Indexes
     * outside 0 to 4 load set 0, set level to -1 and return before any property is read, so
     * languageCodes is only indexed with 0 to 4.
     */
    public final void selectLanguage(int idx)
    {
        
        canvas.textData = null;
        level = idx;
        
        switch (level)
        {
            case 0:
                canvas.loadTextData(canvas.getResourceString(0));
                break;
            case 1:
                canvas.loadTextData(canvas.getResourceString(1));
                break;
            case 2:
                canvas.loadTextData(canvas.getResourceString(2));
                break;
            case 3:
                canvas.loadTextData(canvas.getResourceString(3));
                break;
            case 4:
                canvas.loadTextData(canvas.getResourceString(4));
                break;
            default:
                canvas.loadTextData(canvas.getResourceString(0));
                level = -1;
                break;
        }
        if (level == -1)
        {
            return;
        }
        
        // The key is built from the language code, e.g. C2M-URL-fr-FR for level 1. A missing or
        // empty value clears hasBonusStage and hasAltKey; a present one leaves them unchanged.
        canvas.platformUrl = canvas.midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(languageCodes[level]).toString());
        if (canvas.platformUrl == null || canvas.platformUrl.length() == 0)
        {
            hasBonusStage = false;
            hasAltKey = false;
        }
        
        // With blinkOn, the label in text 105 is left as loaded.
        if (blinkOn)
        {
            return;
        }
        // Text entry 105 holds the 12-byte label
        String lbl = canvas.midlet.getAppProperty(new StringBuffer().append("C2M-Label-").append(languageCodes[level]).toString());
        // Without a label property, trailing spaces and zero bytes of text 105 become zeros,
        // scanning back from the end. The 12 bytes are then written back at offset 0.
        if (lbl == null || lbl.length() <= 0)
        {

            byte[] guide;
            int blanks;
            for (blanks = (guide = canvas.getTextBytes(105)).length - 1; guide[blanks] == ' ' || guide[blanks] == 0; blanks--)
            {
                guide[blanks] = 0;
            }
            canvas.writeTextBytes(105, 0, 12, guide);
            return;
        }
        String nameBytes = lbl;

        // The label is packed into exactly 12 bytes: extra characters are dropped and a short
        // label is zero-filled.
        byte[] newName = new byte[12];
        for (int n = 0, j = 0; n < 12; n++)
        {
            if (nameBytes.length() <= j)
            {
                newName[n] = 0;
                continue;
            }
            // \\uXXXX escapes are mapped to the font's accented characters
            if (nameBytes.charAt(j) == 92 && nameBytes.charAt(j + 1) == 117)
            {
                char[] code = new char[4];
                nameBytes.getChars(j + 2, j + 6, code, 0);
                int ch = Integer.parseInt(new String(code), 16);
                switch (ch)
                {
                    case 192:
                    case 224:
                        ch = 133;
                        break; // a with grave
                    case 193:
                    case 225:
                        ch = 160;
                        break; // a with acute
                    case 200:
                    case 232:
                        ch = 138;
                        break; // e with grave
                    case 201:
                    case 233:
                        ch = 130;
                        break; // e with acute
                    case 202:
                    case 234:
                        ch = 136;
                        break; // e circumflex
                    case 203:
                    case 235:
                        ch = 137;
                        break; // e umlaut
                    case 217:
                    case 249:
                        ch = 151;
                        break; // u with grave
                    case 219:
                    case 251:
                        ch = 150;
                        break; // u with circumflex
                    case 207:
                    case 239:
                        ch = 139;
                        break; // i umlaut
                    case 199:
                    case 231:
                        ch = 128;
                        break; // C cedilla
                    case 210:
                    case 242:
                        ch = 149;
                        break; // o grave
                    case 204:
                    case 236:
                        ch = 141;
                        break; // i grave
                    case 194:
                    case 226:
                        ch = 131;
                        break; // a circumflex
                    case 206:
                    case 238:
                        ch = 140;
                        break; // i circumflex
                    case 205:
                    case 237:
                        ch = 161;
                        break; // i acute
                    case 220:
                    case 252:
                        ch = 154;
                        break; // u umlaut
                    case 211:
                    case 243:
                        ch = 162;
                        break; // o acute
                    case 209:
                    case 241:
                        ch = 164;
                        break; // n tilde
                    case 212:
                    case 244:
                        ch = 134;
                        break; // o circumflex
                    case 214:
                    case 246:
                        ch = 148;
                        break; // o umlaut
                    case 218:
                    case 250:
                        ch = 163;
                        break; // u acute
                    case 196:
                    case 228:
                        ch = 142;
                        break; // a umlaut
                    case 223:
                        ch = 167;
                        break; // German sharp s
                    case 198:
                    case 230:
                        ch = 145;
                        break; // aE ligature
                }
                newName[n] = (byte) ch;
                j += 6;
                continue;
            }
            // Plain characters keep only their low 8 bits.
            newName[n] = (byte) nameBytes.charAt(j);
            j++;
        }
        canvas.writeTextBytes(105, 0, 12, newName);
    }


    public final void handleKeys(int keys)
    {
        if (keys == 0)
        {
            return;
        }
        // Keys are ignored while transitionPhase or dialogAnimation is non-zero. Closing a dialog sets
        // dialogAnimation to 4.
        if (transitionPhase == 0 && dialogAnimation == 0)
        {
            // Direction keys while a dialog is shown
            if (shownDialog != -1 && ((keys & canvas.downKeyMask) > 0 || (keys & canvas.upKeyMask) > 0 || (keys & canvas.leftKeyMask) > 0 || (keys & canvas.rightKeyMask) > 0))
            {
                if (shownDialog == 96)
                {
                    cycleCharacter();
                    return;
                }
                if ((keys & canvas.downKeyMask) > 0)
                {
                    dialogLayout.scrollBy(8);
                    return;
                }
                if ((keys & canvas.upKeyMask) > 0)
                {
                    dialogLayout.scrollBy(-8);
                }
                return;
            }
            switch (state)
            {
                case 1:
                    if (shownDialog != -1)
                    {
                        // During play only fire, 0x40 or 0x80 close a dialog.
                        if ((keys & 0x40) <= 0 && (keys & canvas.fireKeyMask) <= 0 && (keys & 0x80) <= 0)
                        {
                            break;
                        }
                        // Dialogs 88 to 91 set no done bit. They either open dialog 92 or 93 or
                        // simply advance.
                        if (shownDialog != 88 && shownDialog != 89 && shownDialog != 90 && shownDialog != 91)
                        {
                            if (shownDialog == 93)
                            {
                                // Dialog 93 is recorded as 92, so closing either one sets the
                                // 0x800 bit checked on the dialog 88 to 91 path.
                                shownDialog = 92;
                            }
                            // Shift binds looser than minus, so this sets bit shownDialog - 81.
                            // Dialog 92 sets 0x800 and dialog 99 sets 0x40000, the two bits tested
                            // elsewhere in this method.
                            flags |= 1 << shownDialog - 81;
                            dialogAnimation = 4;
                            break;
                        }
                        // 0x800 is dialog 92's done bit, so this branch runs only until dialog 92
                        // or 93 has been closed once.
                        if (selectedChapter == 7 && selectedLevel == 3 && (flags & 0x800) == 0)
                        {
                            if (!allPagesClaimed())
                            {
                                // Place the player name into text 92 at the language's position
                                if (level == 0)
                                {
                                    // The name is written twice into text 92: first at a fixed
                                    // offset, then at an end offset moved left by padding, which
                                    // is 10 minus the name's textLength. At level 0 a name of
                                    // length 6 has padding 4, so the second copy starts at 256.
                                    canvas.writeTextBytes(92, 160, 10, buffer);
                                    int padding = 10 - GameEngine.trimmedLength(buffer, 10);
                                    canvas.writeTextBytes(92, 260 - padding, 10, buffer);
                                }
                                else if (level == 1)
                                {
                                    canvas.writeTextBytes(92, 176, 10, buffer);
                                    int padding = 10 - GameEngine.trimmedLength(buffer, 10);
                                    canvas.writeTextBytes(92, 264 - padding, 10, buffer);
                                }
                                else if (level == 2)
                                {
                                    canvas.writeTextBytes(92, 156, 10, buffer);
                                    int padding = 10 - GameEngine.trimmedLength(buffer, 10);
                                    canvas.writeTextBytes(92, 234 - padding, 10, buffer);
                                }
                                else if (level == 3)
                                {
                                    canvas.writeTextBytes(92, 131, 10, buffer);
                                    int padding = 10 - GameEngine.trimmedLength(buffer, 10);
                                    canvas.writeTextBytes(92, 234 - padding, 10, buffer);
                                }
                                else if (level == 4)
                                {
                                    canvas.writeTextBytes(92, 162, 10, buffer);
                                    int padding = 10 - GameEngine.trimmedLength(buffer, 10);
                                    canvas.writeTextBytes(92, 237 - padding, 10, buffer);
                                }
                                // With level at -1 no name is written, but dialog 92 is still
                                // shown.
                                shownDialog = 92;
                            }
                            else
                            {
                                shownDialog = 93;
                            }
                            initLayers();
                            break;
                        }
                        dialogAnimation = 4;
                        break;
                    }
                    if ((keys & 0x20) <= 0 && (keys & 0x80) <= 0)
                    {
                        if (currentCode != 12 && currentCode != 13 && currentCode != 14 && currentCode != 15)
                        {
                            handleGameKey(keys);
                        }
                        break;
                    }
                    // Either the 0x20 or the 0x80 bit opens the pause menu instead of reaching
                    // gameplay.
                    openPauseMenu();
                    break;
                case 2:
                case 3:
                {
                    // Back key
                    if ((keys & 0x80) > 0)
                    {
                        if (currentCode == 114 && shownDialog == 96)
                        {
                            // Back in dialog 96 resets the character under the cursor to 95 and
                            // moves the cursor left. At the first position it returns to dialog 95
                            // instead.
                            buffer[charIndex] = 95;
                            if (charIndex > 0)
                            {
                                charIndex--;
                                break;
                            }
                            shownDialog--;
                            updateScreen();
                            break;
                        }
                        // Back from any name entry dialog other than 95 steps to the previous
                        // dialog. From 95 it falls through to leaving the menu.
                        if (currentCode == 114 && shownDialog != 95)
                        {
                            shownDialog--;
                            updateScreen();
                            break;
                        }
                        // Outside menu 114, back only closes the open dialog and records its done
                        // bit; the menu stays.
                        if (shownDialog != -1 && currentCode != 114)
                        {
                            flags |= 1 << shownDialog - 81;
                            dialogAnimation = 4;
                            break;
                        }
                        forwardTransition = false;
                        // The back entry stored at +3 is the default, and the cases below replace
                        // it. Cases that set forwardTransition play the move as a forward step.
                        int target = menuTable[menuEntry + 3];
                        if (currentCode == 108 && !outfitChanged())
                        {
                            target = menuRoot;
                        }
                        else if (currentCode == 100)
                        {
                            target = exitMenu;
                        }
                        else if (currentCode == 106 && previousCode == 99)
                        {
                            forwardTransition = true;
                            target = soundMenu;
                        }
                        else if (currentCode == 119)
                        {
                            forwardTransition = true;
                            if (selectedLevel == 3)
                            {
                                target = puzzleDoneMenu;
                            }
                            else
                            {
                                target = arcadeDoneMenu;
                            }
                        }
                        // A target of -1 means the menu has no way back, so the key has no effect.
                        if (target > -1)
                        {
                            transitionPhase = 3;
                            requestedState = menuTable[target];
                            requestedCode = menuTable[target + 1];
                            menuEntry = target;
                        }
                        break;
                    }
                    if ((keys & canvas.fireKeyMask) <= 0 && (keys & 0x40) <= 0)
                    {
                        if ((keys & 0x20) <= 0 && (keys & 0x80) <= 0)
                        {
                            if ((keys & canvas.downKeyMask) > 0)
                            {
                                if (currentCode == 107)
                                {
                                    popupLayout.scrollBy(8);
                                }
                                // List navigation runs only when neither scroller exists.
                                // Otherwise the method returns without clearing
                                // canvas.pressedKeys.
                                if (popupLayout == null && dialogLayout == null)
                                {
                                    if (currentCode == 115)
                                    {
                                        cursorPos++;
                                        // Slots are 4 ints wide in levelResults, and a first int of -1
                                        // marks an unused slot. Moving past slot 7 or onto an
                                        // unused slot wraps to 0.
                                        if (cursorPos <= 7 && levelResults[cursorPos << 2] != -1)
                                        {
                                            break;
                                        }
                                        cursorPos = 0;
                                        break;
                                    }
                                    if (currentCode == 108)
                                    {
                                        if (focusColumn == 1 && gridPanel.findFree(gridPanel.getSelection() + 2, 2) != -1)
                                        {
                                            int before = gridPanel.getSelection();
                                            gridPanel.setCursor(gridPanel.findFree(gridPanel.getSelection() + 2, 2));
                                            int after = gridPanel.getSelection();
                                            // Each selector step moves the slot value by 4,
                                            // because the difference is shifted after the
                                            // subtraction. Reaching slotIndex * 20 + 40 drops the
                                            // value back by 20, so for slot 2 a value of 80
                                            // becomes 60.
                                            currentOutfit[selectedCategory] += after - before << 2;
                                            if (currentOutfit[selectedCategory] == (selectedCategory << 2) * 5 + 40)
                                            {
                                                currentOutfit[selectedCategory] -= 20;
                                            }
                                            break;
                                        }
                                        focusColumn = (focusColumn + 1) % 2;
                                        break;
                                    }
                                    if (menuTable[menuEntry + 9] > -1)
                                    {
                                        int selection = menuLayout.next();
                                        // Items are two ints wide, and the subtraction happens
                                        // before the shift. With the first item at 40, selection 3
                                        // stores 40 + (3 - 1) * 2 = 44.
                                        menuTable[menuEntry + 9] = menuTable[menuEntry + 7] + (selection - 1 << 1);
                                    }
                                    break;
                                }
                                return;
                            }
                            if ((keys & canvas.upKeyMask) > 0)
                            {
                                if (currentCode == 107)
                                {
                                    popupLayout.scrollBy(-8);
                                }
                                if (popupLayout == null && dialogLayout == null)
                                {
                                    if (currentCode == 115)
                                    {
                                        cursorPos--;
                                        if (cursorPos < 0)
                                        {
                                            // Moving up from slot 0 wraps to the last used slot.
                                            cursorPos = lastUnlockedChapter();
                                        }
                                        break;
                                    }
                                    if (currentCode == 108)
                                    {
                                        if (focusColumn == 1 && gridPanel.findFreeBack(gridPanel.getSelection() - 2, 2) != -1)
                                        {
                                            int before = gridPanel.getSelection();
                                            gridPanel.setCursor(gridPanel.findFreeBack(gridPanel.getSelection() - 2, 2));
                                            int after = gridPanel.getSelection();
                                            currentOutfit[selectedCategory] += after - before << 2;
                                            if (currentOutfit[selectedCategory] == (selectedCategory << 2) * 5 + 40)
                                            {
                                                currentOutfit[selectedCategory] -= 20;
                                            }
                                            break;
                                        }
                                        focusColumn--;
                                        if (focusColumn < 0)
                                        {
                                            focusColumn = 1;
                                        }
                                        break;
                                    }
                                    if (menuTable[menuEntry + 9] > -1)
                                    {
                                        int selection = menuLayout.prev();
                                        menuTable[menuEntry + 9] = menuTable[menuEntry + 7] + (selection - 1 << 1);
                                    }
                                    break;
                                }
                                return;
                            }
                            if ((keys & canvas.rightKeyMask) > 0)
                            {
                                if (currentCode == 115)
                                {
                                    cursorPos++;
                                    if (cursorPos <= 7 && levelResults[cursorPos << 2] != -1)
                                    {
                                        break;
                                    }
                                    cursorPos = 0;
                                    break;
                                }
                                if (currentCode == 108)
                                {
                                    if (focusColumn == 0)
                                    {
                                        selectedCategory = (selectedCategory + 1) % 8;
                                        buildGridPanel();
                                        categoryTabs.next();
                                        // The selector position is the value in steps of 4, modulo
                                        // 5. A value of 48 gives 48 / 4 = 12, which is position 2.
                                        int value = currentOutfit[selectedCategory] / 4 % 5;
                                        gridPanel.setCursor(value);
                                    }
                                    else if (focusColumn == 1)
                                    {
                                        int before = gridPanel.getSelection();
                                        int after = gridPanel.next();
                                        currentOutfit[selectedCategory] += after - before << 2;
                                        if (currentOutfit[selectedCategory] == (selectedCategory << 2) * 5 + 40)
                                        {
                                            currentOutfit[selectedCategory] -= 20;
                                        }
                                    }
                                }
                                break;
                            }
                            if ((keys & canvas.leftKeyMask) > 0)
                            {
                                if (currentCode == 115)
                                {
                                    cursorPos--;
                                    if (cursorPos < 0)
                                    {
                                        cursorPos = lastUnlockedChapter();
                                    }
                                }
                                else if (currentCode == 108)
                                {
                                    if (focusColumn == 0)
                                    {
                                        selectedCategory--;
                                        if (selectedCategory < 0)
                                        {
                                            selectedCategory = 7;
                                        }
                                        buildGridPanel();
                                        categoryTabs.prev();
                                        int value = currentOutfit[selectedCategory] / 4 % 5;
                                        gridPanel.setCursor(value);
                                    }
                                    else if (focusColumn == 1)
                                    {
                                        int before = gridPanel.getSelection();
                                        int after = gridPanel.prev();
                                        currentOutfit[selectedCategory] -= before - after << 2;
                                        // Going below slotIndex * 20 adds 20 back, so for slot 2 a
                                        // value of 36 becomes 56.
                                        if (currentOutfit[selectedCategory] < (selectedCategory << 2) * 5)
                                        {
                                            currentOutfit[selectedCategory] += 20;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // This is reached with the 0x20 bit, since 0x80 was handled earlier. It
                        // mirrors the back handling but without the slot and main menu overrides.
                        if (currentCode == 114 && shownDialog != 95)
                        {
                            shownDialog--;
                            updateScreen();
                            break;
                        }
                        if (currentCode == 171 && hasAltKey && !blinkOn)
                        {
                            canvas.hasPlatformLink = true;
                            canvas.quit();
                            break;
                        }
                        if (currentCode == 173 && hasAltKey)
                        {
                            canvas.hasPlatformLink = true;
                            canvas.quit();
                            break;
                        }
                        forwardTransition = false;
                        int target = menuTable[menuEntry + 3];
                        if (currentCode == 106 && previousCode == 99)
                        {
                            forwardTransition = true;
                            target = soundMenu;
                        }
                        else if (currentCode == 51 && menuLayout.getSelection() == 1)
                        {
                            delay = 10;
                        }
                        if (target > -1)
                        {
                            transitionPhase = 3;
                            requestedState = menuTable[target];
                            requestedCode = menuTable[target + 1];
                            menuEntry = target;
                        }
                        break;
                    }
                    // Select key
                    forwardTransition = true;
                    if (currentCode == 160)
                    {
                        // List selections start at 1, hence the - 1 when indexing offeredLanguages.
                        selectLanguage(offeredLanguages[menuLayout.getSelection() - 1]);
                    }
                    // Entry +9 equal to entry +7 plus 2 means the second item is selected.
                    if (currentCode == 170 && menuTable[menuEntry + 9] == menuTable[menuEntry + 7] + 2)
                    {
                        canvas.hasPlatformLink = true;
                        canvas.quit();
                        break;
                    }
                    // Unlike the 0x20 path, selecting here quits without setting hasPlatformLink.
                    if (currentCode == 171 && hasAltKey && !blinkOn)
                    {
                        canvas.quit();
                        break;
                    }
                    if (currentCode == 173)
                    {
                        // Menu 173 switches to 171 by menu id alone; requestedState and menuEntry
                        // keep their values.
                        transitionPhase = 3;
                        requestedCode = 171;
                        break;
                    }
                    if (currentCode == 114 && shownDialog < 99)
                    {
                        // Dialog 96 does not advance while the name is empty, but updateScreen
                        // still runs.
                        if (shownDialog != 96 || !isBlankSaveName())
                        {
                            shownDialog++;
                        }
                        updateScreen();
                        break;
                    }
                    if (shownDialog != -1 && currentCode != 114)
                    {
                        flags |= 1 << shownDialog - 81;
                        dialogAnimation = 4;
                        break;
                    }
                    // A level whose levelResults int is -1 cannot be chosen. Slot 2 with selection 3
                    // reads levelResults[2 * 4 + 2], which is levelResults[10].
                    if (currentCode == 116 && levelResults[(selectedChapter << 2) + menuLayout.getSelection() - 1] == -1)
                    {
                        break;
                    }
                    if (currentCode == 114 && shownDialog == 99)
                    {
                        // 0x40000 is the bit 1 << (99 - 81), the bit dialog 99 would set. It marks
                        // the name as entered, and nameEnteredTick keeps the tick at which that
                        // happened.
                        flags |= 0x40000;
                        shownDialog = -1;
                        nameEnteredTick = tick;
                    }
                    else if (currentCode == 113 && menuLayout.getSelection() == 2)
                    {
                        resetState();
                    }
                    else if (currentCode == 51 && menuLayout.getSelection() == 1)
                    {
                        delay = 10;
                    }
                    else if (currentCode == 102)
                    {
                        // Sound changes in menus 102 and 54 return at once, so no transition
                        // starts and the menu stays open.
                        if (menuLayout.getSelection() == 2 && !soundOn)
                        {
                            soundOn = true;
                            setTrack(9);
                            startPlayback();
                            return;
                        }
                        if (menuLayout.getSelection() == 3)
                        {
                            soundOn = false;
                            stopPlayback();
                            return;
                        }
                    }
                    else if (currentCode == 54)
                    {
                        if (menuLayout.getSelection() == 2)
                        {
                            soundOn = true;
                            if (mode == 2)
                            {
                                setTrack(10);
                                return;
                            }
                            setTrack(8);
                            return;
                        }
                        if (menuLayout.getSelection() == 3)
                        {
                            soundOn = false;
                            if (mode == 2)
                            {
                                setTrack(10);
                                return;
                            }
                            setTrack(8);
                            return;
                        }
                    }
                    else if (currentCode == 99)
                    {
                        soundOn = menuLayout.getSelection() == 2;
                    }
                    else if (currentCode == 119 && menuLayout.getSelection() - 1 == 0)
                    {
                        assignSlot(wonItemOffset);
                    }
                    int target;
                    // Until the 0x40000 bit is set, the first item of menus 100 and 101 leads to
                    // nameEntryMenu. This test runs before the newProfile one.
                    if (currentCode == 100 && menuLayout.getSelection() == 1 && (flags & 0x40000) == 0)
                    {
                        target = nameEntryMenu;
                    }
                    else if (currentCode == 101 && menuLayout.getSelection() == 1 && (flags & 0x40000) == 0)
                    {
                        target = nameEntryMenu;
                    }
                    else if ((keys & 0x40) > 0 && currentCode == 108 && !outfitChanged())
                    {
                        target = menuRoot;
                    }
                    else if (currentCode == 100 && menuLayout.getSelection() == 1 && newProfile)
                    {
                        target = nameEntryMenu;
                    }
                    else if (currentCode == 52 && menuLayout.getSelection() == 1)
                    {
                        target = playScreen;
                    }
                    else if (currentCode == 106 && previousCode == 99 && menuLayout.getSelection() == 2)
                    {
                        target = soundMenu;
                    }
                    else
                    {
                        // In menu 108 the 0x10 bit only switches the focused column.
                        if (currentCode == 108 && (keys & 0x10) > 0)
                        {
                            focusColumn = (focusColumn + 1) % 2;
                            return;
                        }
                        selectedItem = menuTable[menuEntry + 9];
                        // menuItems[selectedItem + 1] is the menu table entry the selected item opens;
                        // -1 means none.
                        target = menuItems[selectedItem + 1];
                    }
                    // Only the default branch above refreshes selectedItem. The override targets use
                    // whatever selectedItem an earlier selection left. When that is -1, they go to
                    // the default entry at +5 instead.
                    if (selectedItem > -1 && target > -1)
                    {
                        transitionPhase = 3;
                        requestedState = menuTable[target];
                        requestedCode = menuTable[target + 1];
                        menuEntry = target;
                    }
                    else
                    {
                        int fallback;
                        if (selectedItem == -1 && target > -1 && (fallback = menuTable[menuEntry + 5]) > -1)
                        {
                            transitionPhase = 3;
                            requestedState = menuTable[fallback];
                            requestedCode = menuTable[fallback + 1];
                            menuEntry = fallback;
                        }
                    }
                    if (currentCode == 115)
                    {
                        selectedChapter = cursorPos;
                        // With blinkOn and more than one slot, choosing a slot goes to menu 173
                        // instead, replacing the requestedCode and menuEntry set above.
                        if (blinkOn && lastUnlockedChapter() > 0)
                        {
                            transitionPhase = 3;
                            requestedCode = 173;
                            menuEntry = extraItem;
                        }
                        break;
                    }
                    if (currentCode == 116)
                    {
                        // selectedLevel is zero-based, while list selections start at 1.
                        selectedLevel = menuLayout.getSelection() - 1;
                    }
                    break;
                }
                case 4:
                    if ((keys & canvas.fireKeyMask) <= 0 && (keys & 0x40) <= 0)
                    {
                        return;
                    }
                    // Fire or the 0x40 bit returns to resumeEntry and sets delay to 10.
                    delay = 10;
                    menuEntry = resumeEntry;
                    transitionPhase = 3;
                    requestedState = menuTable[menuEntry];
                    requestedCode = menuTable[menuEntry + 1];
                    break;
                case 5:
                    if ((keys & canvas.fireKeyMask) <= 0 && (keys & 0x20) <= 0 && (keys & 0x80) <= 0)
                    {
                        break;
                    }
                    // In state 5, fire, 0x20 or 0x80 all quit.
                    canvas.quit();
                    break;
                default:
                    break;
            }
            // Only paths that break out of the switch reach this. Early returns leave
            // canvas.pressedKeys as it was, and so do keys that arrive during a transition or
            // input delay.
            canvas.pressedKeys = 0;
        }
    }

/**
 * Holds the 6x6 board and turns key presses into moves of a rectangular selection. The selection
 * runs from selectionCol/selectionRow inclusive to endCol/endRow exclusive, so the single cell at
 * column 3, row 2 is 3,2 to 4,3. Block type 1 spans two rows, type 2 spans two columns and type 3
 * is 2x2.
 */


	/**
	 * Grows, shrinks or moves the selection one step for the direction bit set in
	 * canvas.pressedKeys. It works on copies: pendingCol (left), pendingRow (top), pendingEndCol
	 * (right) and pendingEndRow (bottom). These are committed only if the result passes the shape and
	 * block-edge checks at the end.
	 */
	private void resizeSelection() {
		int snapped = 0;
		// All four copies being zero means no move is in progress, so the copies start from the
		// committed selection and its stored direction state.
		if (pendingCol == 0 && pendingRow == 0 && pendingEndCol == 0 && pendingEndRow == 0) {
			pendingCol = selectionCol;
			pendingRow = selectionRow;
			pendingEndCol = endCol;
			pendingEndRow = endRow;
			pendingAction = action;
			pendingSquareStep = squareStep;
		}
		if ((canvas.pressedKeys & canvas.downKeyMask) > 0) {
			if (selectedBlockType == 3) {
				if (pendingEndCol < 6 && pendingEndRow < 6 && pendingCol > 0 && pendingEndRow == 6 || pendingCol == 0 && pendingEndRow < 6) {
					pendingEndCol++;
					pendingEndRow++;
					pendingAction = 10;
					pendingSquareStep = 14;
				} else if (pendingCol > 0 && pendingEndRow < 6) {
					pendingCol--;
					pendingEndRow++;
					pendingAction = 10;
					pendingSquareStep = 11;
				}
			} else {
				if (selectedBlockType == 2) {
					// With a horizontal block selected, the half under the cursor sets the growth
					// direction. A right half (orientation 1) counts as grown left, anything else
					// as grown right.
					if (pendingEndCol > 0 && boardCells[cursorCellOffset + 9] == 1) {
						pendingAction = 0;
					} else {
						pendingAction = 2;
					}
				}
				// pendingAction holds the direction a strip last grew: 1 down, 0 left, 3 up, 2 right,
				// -1 none. The value 10 marks a square, whose step is chosen by pendingSquareStep. Pressing
				// against the growth direction shrinks the strip instead.
				if (pendingAction != -1 && pendingAction != 1 || pendingEndRow >= 6) {
					if (pendingAction != -1 && pendingAction != 3 || pendingEndRow - pendingRow <= 1) {
						if (pendingAction != 0 && pendingAction != 2) {
							if (pendingAction == 10) {
								if (pendingSquareStep != 14 && pendingSquareStep != 17 && (pendingSquareStep != 16 && pendingSquareStep != -1 || pendingEndCol >= 6)) {
									if (pendingSquareStep != 11 && pendingSquareStep != 15 && (pendingSquareStep != 16 && pendingSquareStep != -1 || pendingCol <= 0)) {
										if (pendingSquareStep != 12 && pendingSquareStep != 18) {
											if (pendingSquareStep == 13) {
												// In square mode, the corner cell just reached can
												// trigger a snap. A 2x2 block or a two-cell block
												// there replaces the square with that block's
												// outline and sets snapped, so selectedBlockType survives the
												// final check.
												int cell = (endRow - 1) * 66 + selectionCol * 11;
												if (boardCells[cell + 2] == 3) {
													pendingEndCol = pendingCol + 2;
													pendingRow = pendingEndRow - 2;
													selectedBlockType = 3;
													pendingAction = 10;
													pendingSquareStep = -1;
													snapped = 1;
												} else if (boardCells[cell + 2] == 2) {
													pendingEndCol = pendingCol + 2;
													pendingRow = pendingEndRow - 1;
													selectedBlockType = 2;
													pendingAction = pendingSquareStep = -1;
													snapped = 1;
												} else {
													pendingRow = pendingEndRow - 1;
													pendingAction = 2;
												}
											}
										} else {
											int cell = (endRow - 1) * 66 + (endCol - 1) * 11;
											if (boardCells[cell + 2] == 3) {
												pendingCol = pendingEndCol - 2;
												pendingRow = pendingEndRow - 2;
												selectedBlockType = 3;
												pendingAction = 10;
												pendingSquareStep = -1;
												snapped = 1;
											} else if (boardCells[cell + 2] == 2) {
												pendingCol = pendingEndCol - 2;
												pendingRow = pendingEndRow - 1;
												selectedBlockType = 2;
												pendingAction = pendingSquareStep = -1;
												snapped = 1;
											} else {
												pendingRow = pendingEndRow - 1;
												pendingAction = 0;
											}
										}
									} else {
										if (pendingCol > 0 && pendingEndRow < 6) {
											pendingCol--;
											pendingEndRow++;
										}
										pendingSquareStep = 11;
									}
								} else {
									if (pendingEndCol < 6 && pendingEndRow < 6) {
										pendingEndCol++;
										pendingEndRow++;
									}
									pendingSquareStep = 14;
								}
							}
						} else if (pendingEndCol - pendingCol <= 6 - pendingRow) {
							pendingEndRow = pendingRow + (pendingEndCol - pendingCol);
							if (selectedBlockType == 2) {
								pendingSquareStep = 16;
							} else if (pendingAction != 2 && cursorRow >= pendingRow) {
								pendingSquareStep = 11;
							} else {
								pendingSquareStep = 14;
							}
							pendingAction = 10;
						}
					} else if (selectedBlockType != 1) {
						pendingRow++;
						if (pendingEndCol - pendingCol == 1) {
							// Shrinking from the top must not leave the bottom half (type 1,
							// orientation 0) of a vertical block on the new top edge, so one more
							// row is dropped.
							int cell = pendingCol * 11 + pendingRow * 66;
							if (boardCells[cell + 2] == 1 && boardCells[cell + 9] == 0) {
								pendingRow++;
							}
						}
						if (pendingEndRow - pendingRow == 1) {
							pendingAction = -1;
						}
					}
				} else {
					pendingEndRow++;
					if (pendingEndCol - pendingCol == 1) {
						// Growing down onto the top half (type 1, orientation 2) of a vertical
						// block takes its bottom half too.
						int cell = pendingCol * 11 + (pendingEndRow - 1) * 66;
						if (boardCells[cell + 2] == 1 && boardCells[cell + 9] == 2) {
							pendingEndRow++;
						}
					}
					pendingAction = 1;
				}
			}
		}
		else if ((canvas.pressedKeys & canvas.leftKeyMask) > 0) {
			if (selectedBlockType == 3) {
				if (pendingEndRow < 6 && pendingCol > 0 && pendingRow == 0 && pendingCol > 0 || pendingRow > 0 && pendingCol == 0) {
					pendingCol--;
					pendingEndRow++;
					pendingAction = 10;
					pendingSquareStep = 11;
				} else if (pendingRow > 0 && pendingCol > 0) {
					pendingCol--;
					pendingRow--;
					pendingAction = 10;
					pendingSquareStep = 12;
				}
			} else {
				if (selectedBlockType == 1) {
					if (pendingEndRow < 6 && boardCells[cursorCellOffset + 9] == 2) {
						pendingAction = 1;
					} else {
						pendingAction = 3;
					}
				}
				if (pendingAction != -1 && pendingAction != 0 || pendingCol <= 0) {
					if (pendingAction != -1 && pendingAction != 2 || pendingEndCol - pendingCol <= 1) {
						if (pendingAction != 3 && pendingAction != 1) {
							if (pendingAction == 10) {
								if (pendingSquareStep != 11 && pendingSquareStep != 16 && (pendingSquareStep != 15 && pendingSquareStep != -1 || pendingEndRow >= 6)) {
									if (pendingSquareStep != 12 && pendingSquareStep != 18 && (pendingSquareStep != 15 && pendingSquareStep != -1 || pendingRow <= 0)) {
										if (pendingSquareStep != 13 && pendingSquareStep != 17) {
											if (pendingSquareStep == 14) {
												int cell = selectionRow * 66 + selectionCol * 11;
												if (boardCells[cell + 2] == 3) {
													pendingEndCol = pendingCol + 2;
													pendingEndRow = pendingRow + 2;
													selectedBlockType = 3;
													pendingAction = 10;
													pendingSquareStep = -1;
													snapped = 1;
												} else if (boardCells[cell + 2] == 1) {
													pendingEndCol = pendingCol + 1;
													pendingEndRow = pendingRow + 2;
													selectedBlockType = 2;
													pendingAction = pendingSquareStep = -1;
													snapped = 1;
												} else {
													pendingEndCol = pendingCol + 1;
													pendingAction = 1;
												}
											}
										} else {
											int cell = (endRow - 1) * 66 + selectionCol * 11;
											if (boardCells[cell + 2] == 3) {
												pendingEndCol = pendingCol + 2;
												pendingRow = pendingEndRow - 2;
												selectedBlockType = 3;
												pendingAction = 10;
												pendingSquareStep = -1;
												snapped = 1;
											} else if (boardCells[cell + 2] == 1) {
												pendingEndCol = pendingCol + 1;
												pendingRow = pendingEndRow - 2;
												selectedBlockType = 2;
												pendingAction = pendingSquareStep = -1;
												snapped = 1;
											} else {
												pendingEndCol = pendingCol + 1;
												pendingAction = 3;
											}
										}
									} else {
										if (pendingCol > 0 && pendingRow > 0) {
											pendingCol--;
											pendingRow--;
										}
										pendingSquareStep = 12;
									}
								} else {
									if (pendingCol > 0 && pendingEndRow < 6) {
										pendingCol--;
										pendingEndRow++;
									}
									pendingSquareStep = 11;
								}
							}
						} else if (pendingEndRow - pendingRow <= pendingEndCol) {
							pendingCol = pendingEndCol - (pendingEndRow - pendingRow);
							if (selectedBlockType == 1) {
								pendingSquareStep = 15;
							} else if (pendingAction != 1 && cursorRow >= pendingRow) {
								pendingSquareStep = 12;
							} else {
								pendingSquareStep = 11;
							}
							pendingAction = 10;
						}
					} else if (selectedBlockType != 2) {
						pendingEndCol--;
						if (pendingEndRow - pendingRow == 1) {
							int cell = (pendingEndCol - 1) * 11 + pendingRow * 66;
							if (boardCells[cell + 2] == 2 && boardCells[cell + 9] == 0) {
								pendingEndCol--;
							}
						}
						if (pendingEndCol - pendingCol == 1) {
							pendingAction = -1;
						}
					}
				} else {
					pendingCol--;
					if (pendingEndRow - pendingRow == 1) {
						int cell = pendingCol * 11 + pendingRow * 66;
						if (boardCells[cell + 2] == 2 && boardCells[cell + 9] == 1) {
							pendingCol--;
						}
					}
					pendingAction = 0;
				}
			}
		}
		else if ((canvas.pressedKeys & canvas.upKeyMask) > 0) {
			if (selectedBlockType == 3) {
				if (pendingCol > 0 && pendingRow > 0 && pendingEndCol == 6 && pendingRow > 0 || pendingEndCol < 6 && pendingRow == 0) {
					pendingCol--;
					pendingRow--;
					pendingAction = 10;
					pendingSquareStep = 12;
				} else if (pendingEndCol < 6 && pendingRow > 0) {
					pendingEndCol++;
					pendingRow--;
					pendingAction = 10;
					pendingSquareStep = 13;
				}
			} else {
				if (selectedBlockType == 2) {
					if (pendingCol > 0 && boardCells[cursorCellOffset + 9] == 1) {
						pendingAction = 0;
					} else {
						pendingAction = 2;
					}
				}
				if (pendingAction != -1 && pendingAction != 3 || pendingRow <= 0) {
					if (pendingAction != -1 && pendingAction != 1 || pendingEndRow - pendingRow <= 1) {
						if (pendingAction != 0 && pendingAction != 2) {
							if (pendingAction == 10) {
								if (pendingSquareStep != 12 && pendingSquareStep != 15 && (pendingSquareStep != 18 && pendingSquareStep != -1 || pendingCol <= 0)) {
									if (pendingSquareStep != 13 && pendingSquareStep != 17 && (pendingSquareStep != 18 && pendingSquareStep != -1 || pendingEndCol >= 6)) {
										if (pendingSquareStep != 14 && pendingSquareStep != 16) {
											if (pendingSquareStep == 11) {
												int cell = selectionRow * 66 + (endCol - 1) * 11;
												if (boardCells[cell + 2] == 3) {
													pendingCol = pendingEndCol - 2;
													pendingEndRow = pendingRow + 2;
													selectedBlockType = 3;
													pendingAction = 10;
													pendingSquareStep = -1;
													snapped = 1;
												} else if (boardCells[cell + 2] == 2) {
													pendingCol = pendingEndCol - 2;
													pendingEndRow = pendingRow + 1;
													selectedBlockType = 2;
													pendingAction = pendingSquareStep = -1;
													snapped = 1;
												} else {
													pendingEndRow = pendingRow + 1;
													pendingAction = 0;
												}
											}
										} else {
											int cell = selectionRow * 66 + selectionCol * 11;
											if (boardCells[cell + 2] == 3) {
												pendingEndCol = pendingCol + 2;
												pendingEndRow = pendingRow + 2;
												selectedBlockType = 3;
												pendingAction = 10;
												pendingSquareStep = -1;
												snapped = 1;
											} else if (boardCells[cell + 2] == 2) {
												pendingEndCol = pendingCol + 2;
												pendingEndRow = pendingRow + 1;
												selectedBlockType = 2;
												pendingAction = pendingSquareStep = -1;
												snapped = 1;
											} else {
												pendingEndRow = pendingRow + 1;
												pendingAction = 2;
											}
										}
									} else {
										if (pendingEndCol < 6 && pendingRow > 0) {
											pendingEndCol++;
											pendingRow--;
										}
										pendingSquareStep = 13;
									}
								} else {
									if (pendingCol > 0 && pendingRow > 0) {
										pendingCol--;
										pendingRow--;
									}
									pendingSquareStep = 12;
								}
							}
						} else if (pendingEndCol - pendingCol <= pendingEndRow) {
							pendingRow = pendingEndRow - (pendingEndCol - pendingCol);
							if (selectedBlockType == 2) {
								pendingSquareStep = 18;
							} else if (pendingAction != 2 && cursorCol >= pendingCol) {
								pendingSquareStep = 12;
							} else {
								pendingSquareStep = 13;
							}
							pendingAction = 10;
						}
					} else if (selectedBlockType != 1) {
						pendingEndRow--;
						if (pendingEndCol - pendingCol == 1) {
							int cell = pendingCol * 11 + (pendingEndRow - 1) * 66;
							if (boardCells[cell + 2] == 1 && boardCells[cell + 9] == 2) {
								pendingEndRow--;
							}
						}
						if (pendingEndRow - pendingRow == 1) {
							pendingAction = -1;
						}
					}
				} else {
					pendingRow--;
					if (pendingEndCol - pendingCol == 1) {
						int cell = pendingCol * 11 + pendingRow * 66;
						if (boardCells[cell + 2] == 1 && boardCells[cell + 9] == 0) {
							pendingRow--;
						}
					}
					pendingAction = 3;
				}
			}
		}
		else if ((canvas.pressedKeys & canvas.rightKeyMask) > 0) {
			if (selectedBlockType == 3) {
				if (pendingEndCol < 6 && pendingRow > 0 && (pendingEndRow == 6 && pendingEndCol < 6 || pendingEndRow < 6 && pendingEndCol == 6)) {
					pendingEndCol++;
					pendingRow--;
					pendingAction = 10;
					pendingSquareStep = 13;
				} else if (pendingEndRow < 6 && pendingEndCol < 6) {
					pendingEndCol++;
					pendingEndRow++;
					pendingAction = 10;
					pendingSquareStep = 14;
				}
			} else {
				if (selectedBlockType == 1) {
					if (pendingRow < 6 && boardCells[cursorCellOffset + 9] == 2) {
						pendingAction = 1;
					} else {
						pendingAction = 3;
					}
				}
				if (pendingAction != -1 && pendingAction != 2 || pendingEndCol >= 6) {
					if (pendingAction != -1 && pendingAction != 0 || pendingEndCol - pendingCol <= 1) {
						if (pendingAction != 3 && pendingAction != 1) {
							if (pendingAction == 10) {
								if (pendingSquareStep != 13 && pendingSquareStep != 18 && (pendingSquareStep != 17 && pendingSquareStep != -1 || pendingRow <= 0)) {
									if (pendingSquareStep != 14 && pendingSquareStep != 16 && (pendingSquareStep != 17 && pendingSquareStep != -1 || pendingEndRow >= 6)) {
										if (pendingSquareStep != 11 && pendingSquareStep != 17) {
											if (pendingSquareStep == 12 || pendingSquareStep == 15) {
												int cell = (endRow - 1) * 66 + (endCol - 1) * 11;
												if (boardCells[cell + 2] == 3) {
													pendingCol = pendingEndCol - 2;
													pendingRow = pendingEndRow - 2;
													selectedBlockType = 3;
													pendingAction = 10;
													pendingSquareStep = -1;
													snapped = 1;
												} else if (boardCells[cell + 2] == 1) {
													pendingCol = pendingEndCol - 1;
													pendingRow = pendingEndRow - 2;
													selectedBlockType = 2;
													pendingAction = pendingSquareStep = -1;
													snapped = 1;
												} else {
													pendingCol = pendingEndCol - 1;
													pendingAction = 3;
												}
											}
										} else {
											int cell = selectionRow * 66 + (endCol - 1) * 11;
											if (boardCells[cell + 2] == 3) {
												pendingCol = pendingEndCol - 2;
												pendingEndRow = pendingRow + 2;
												selectedBlockType = 3;
												pendingAction = 10;
												pendingSquareStep = -1;
												snapped = 1;
											} else if (boardCells[cell + 2] == 1) {
												pendingCol = pendingEndCol - 1;
												pendingEndRow = pendingRow + 2;
												selectedBlockType = 2;
												pendingAction = pendingSquareStep = -1;
												snapped = 1;
											} else {
												pendingCol = pendingEndCol - 1;
												pendingAction = 1;
											}
										}
									} else {
										if (pendingEndCol < 6 && pendingEndRow < 6) {
											pendingEndCol++;
											pendingEndRow++;
										}
										pendingSquareStep = 14;
									}
								} else {
									if (pendingEndCol < 6 && pendingRow > 0) {
										pendingEndCol++;
										pendingRow--;
									}
									pendingSquareStep = 13;
								}
							}
						} else if (pendingEndRow - pendingRow <= 6 - pendingCol) {
							pendingEndCol = pendingCol + (pendingEndRow - pendingRow);
							if (selectedBlockType == 1) {
								pendingSquareStep = 17;
							} else if (pendingAction != 1 && cursorRow >= pendingRow) {
								pendingSquareStep = 13;
							} else {
								pendingSquareStep = 14;
							}
							pendingAction = 10;
						}
					} else if (selectedBlockType != 2) {
						pendingCol++;
						if (pendingEndRow - pendingRow == 1) {
							int cell = pendingCol * 11 + pendingRow * 66;
							if (boardCells[cell + 2] == 2 && boardCells[cell + 9] == 1) {
								pendingCol++;
							}
						}
						if (pendingEndCol - pendingCol == 1) {
							pendingAction = -1;
						}
					}
				} else {
					pendingEndCol++;
					if (pendingEndRow - pendingRow == 1) {
						int cell = (pendingEndCol - 1) * 11 + pendingRow * 66;
						if (boardCells[cell + 2] == 2 && boardCells[cell + 9] == 0) {
							pendingEndCol++;
						}
					}
					pendingAction = 2;
				}
			}
		}

		boolean valid = true;
		// Any edge past the 6x6 board discards the move.
		if (pendingCol < 0 || pendingRow < 0 || pendingEndCol > 6 || pendingEndRow > 6) {
			valid = false;
			resetCounters();
		}
		// Only three shapes are kept: a single column taller than one cell, a single row wider
		// than one cell, or a square.
		if ((pendingEndCol - pendingCol != 1 || pendingEndRow - pendingRow <= 1) && (pendingEndCol - pendingCol <= 1 || pendingEndRow - pendingRow != 1)
				&& pendingEndCol - pendingCol != pendingEndRow - pendingRow) {
			valid = false;
		}
		// the left and right columns of the new area must not cut through a block
		if (valid) {
			// Edges are cell offsets. For rows 1 to 3 and columns 2 to 4, the scan covers offsets
			// 66 up to 198, with left column 22 and right column 33.
			int top = pendingRow * 66;
			int bottom = pendingEndRow * 66;
			int left = pendingCol * 11;
			int right = (pendingEndCol - 1) * 11;
			int pos = top;
			while (pos < bottom) {
				int val1 = boardCells[pos + left + 2], val2 = boardCells[pos + left + 9];
				// A right half (orientation 1 or 3) of a type 2 or 3 block in the left column
				// means that block sticks out to the left.
				if ((val1 == 2 || val1 == 3) && (val2 == 1 || val2 == 3)) {
					valid = false;
					break;
				}
				int val3 = boardCells[pos + right + 2], val4 = boardCells[pos + right + 9];
				if ((val3 == 2 || val3 == 3) && (val4 == 0 || val4 == 2)) {
					valid = false;
					break;
				}
				pos += 66;
			}
		}
		// the top and bottom rows of the new area must not cut through a block
		if (valid) {
			int left = pendingCol * 11;
			int right = pendingEndCol * 11;
			int top = pendingRow * 66;
			int bottom = (pendingEndRow - 1) * 66;
			int pos = left;
			while (pos < right) {
				int val1 = boardCells[pos + top + 2], val2 = boardCells[pos + top + 9];
				// Types 1 and 3 with orientation 0 or 1 are lower halves, so they must not sit in
				// the top row.
				if ((val1 == 1 || val1 == 3) && (val2 == 0 || val2 == 1)) {
					valid = false;
					break;
				}
				int val3 = boardCells[pos + bottom + 2], val4 = boardCells[pos + bottom + 9];
				if ((val3 == 1 || val3 == 3) && (val4 == 2 || val4 == 3)) {
					valid = false;
					break;
				}
				pos += 11;
			}
		}
		if (valid) {
			selectionCol = pendingCol;
			selectionRow = pendingRow;
			endCol = pendingEndCol;
			endRow = pendingEndRow;
			resetCounters();
			// The direction state moves into action and squareStep, where the next move and the
			// commit on the cursor key read it.
			action = pendingAction;
			squareStep = pendingSquareStep;
			pendingAction = pendingSquareStep = -1;
			// The edge checks already ruled out a right half in the left column. So a 2x1
			// selection starting on type 2 is one whole horizontal block, and it is treated as a
			// block selection rather than a strip.
			if (endCol - selectionCol == 2 && endRow - selectionRow == 1) {
				int cell = selectionRow * 66 + selectionCol * 11;
				if (boardCells[cell + 2] == 2) {
					resetCounters();
					selectedBlockType = 2;
					action = squareStep = pendingAction = pendingSquareStep = -1;
					snapped = 1;
				}
			} else if (endCol - selectionCol == 1 && endRow - selectionRow == 2) {
				int cell = selectionRow * 66 + selectionCol * 11;
				if (boardCells[cell + 2] == 1) {
					resetCounters();
					selectedBlockType = 1;
					action = squareStep = pendingAction = pendingSquareStep = -1;
					snapped = 1;
				}
			}
		}
		// selectedBlockType is cleared unless a snap happened or the working rectangle still equals the
		// selection.
		if (snapped == 0 && (selectionCol != pendingCol || selectionRow != pendingRow || endCol != pendingEndCol || endRow != pendingEndRow)) {
			selectedBlockType = 0;
		}
	}


	/**
	 * Routes a key press by mode. Only the cursor bit matters in modes 5 and 11 and while requestedCode
	 * is 5. Otherwise, direction bits move the selection one cell at a time, or resize it through
	 * resizeSelection when altTheme is set.
	 */
	private void handleGameKey(int keys) {
		if (currentCode == 4) {

		} else if (currentCode == 5) {
			if ((keys & canvas.fireKeyMask) > 0) {
				if (requestedCode == 11) {
					endRotation();
				} else {
					active = false;
				}
			}
		} else if (currentCode == 11 || requestedCode == 5) {
			if ((keys & canvas.fireKeyMask) > 0) {
				endRotation();
			}
		} else {
			if (!altTheme) {
				boolean refresh = false;
				// The block type comes from the bottom-left cell of the selection. The first step
				// collapses the selection to a single cell before moving.
				int blockType = boardCells[(endRow - 1) * 66 + selectionCol * 11 + 2];
				if ((canvas.pressedKeys & canvas.downKeyMask) > 0) {
					if (blockType == 1) {
						selectionRow++;
					} else if (blockType == 2) {
						// cursorCol remembers which column of a two-wide block the cursor was on,
						// so collapsing keeps that cell.
						if (cursorCol == selectionCol) {
							endCol--;
						} else {
							selectionCol++;
						}

					} else if (blockType == 3) {
						if (cursorCol == selectionCol) {
							endCol--;
						} else {
							selectionCol++;
						}
						selectionRow++;
					}
					// The step is taken only inside the board. At the edge, the selection is
					// rebuilt around the kept cell.
					if (endRow < 6) {
						selectionRow++;
						endRow++;
					}
					refresh = true;
				} else if ((canvas.pressedKeys & canvas.leftKeyMask) > 0) {
					if (blockType == 1) {
						if (cursorRow == selectionRow) {
							endRow--;
						} else {
							selectionRow++;
						}
					} else if (blockType == 2) {
						endCol--;
					} else if (blockType == 3) {
						endCol--;
						if (cursorRow == selectionRow) {
							endRow--;
						} else {
							selectionRow++;
						}
					}
					if (selectionCol > 0) {
						selectionCol--;
						endCol--;
					}
					refresh = true;
				} else if ((canvas.pressedKeys & canvas.upKeyMask) > 0) {
					if (blockType == 1) {
						endRow--;
					} else if (blockType == 2) {
						if (cursorCol == selectionCol) {
							endCol--;
						} else {
							selectionCol++;
						}

					} else if (blockType == 3) {
						if (cursorCol == selectionCol) {
							endCol--;
						} else {
							selectionCol++;
						}
						endRow--;
					}
					if (selectionRow > 0) {
						selectionRow--;
						endRow--;
					}
					refresh = true;
				} else if ((canvas.pressedKeys & canvas.rightKeyMask) > 0) {
					if (blockType == 1) {
						if (cursorRow == selectionRow) {
							endRow--;
						} else {
							selectionRow++;
						}
					} else if (blockType == 2) {
						selectionCol++;
					} else if (blockType == 3) {
						selectionCol++;
						if (cursorRow == selectionRow) {
							endRow--;
						} else {
							selectionRow++;
						}
					}
					if (endCol < 6) {
						selectionCol++;
						endCol++;
					}
					refresh = true;
				}
				if (refresh) {
					cursorCol = selectionCol;
					cursorRow = selectionRow;
					// cursorCellOffset keeps this cell's offset so resizeSelection can later read its
					// orientation.
					cursorCellOffset = selectionRow * 66 + selectionCol * 11;
					int cell = selectionRow * 66 + selectionCol * 11;
					selectedBlockType = boardCells[cell + 2];
					int orientation = boardCells[cell + 9];
					action = squareStep = pendingAction = pendingSquareStep = -1;
					// Widens the selection to the whole block under the cell. Orientation says
					// which part of the block the cell is. For a vertical block, 2 is the top
					// half. For a horizontal block, 1 is the right half. For a 2x2 block, 2, 3, 0
					// and 1 are top-left, top-right, bottom-left and bottom-right.
					if (selectedBlockType == 1) {
						if (orientation == 2) {
							endRow++;
						} else {
							selectionRow--;
						}
					} else if (selectedBlockType == 2) {
						if (orientation == 1) {
							selectionCol--;
						} else {
							endCol++;
						}
					} else if (selectedBlockType == 3) {
						if (orientation == 3) {
							selectionCol--;
							endRow++;
						} else if (orientation == 1) {
							selectionCol--;
							selectionRow--;
						} else if (orientation == 2) {
							endCol++;
							endRow++;
						} else {
							endCol++;
							selectionRow--;
						}
						// A 2x2 block starts in square mode with action 10.
						action = 10;
						squareStep = pendingAction = pendingSquareStep = -1;
					}
				}
			} else {
				resizeSelection();
			}
			// The cursor key toggles between moving and resizing. Turning resizing off in mode 1
			// commits the selection.
			if ((keys & canvas.fireKeyMask) > 0) {
				altTheme = !altTheme;
				if (!altTheme) {
					if (currentCode == 1 && !refillFalling) {
						resetCounters();
						switch (action) {
							case 0:
							case 1:
							case 2:
							case 3:
								// A strip commit (direction 0 to 3) sets requestedCode to 4.
								requestedCode = 4;
								break;
							case 10:
								if (squareStep != -1) {
									// A square commit counts only when squareStep holds a square
									// state. The time is stored and requestedCode becomes 5, which the
									// cursor key later leaves through endRotation.
									lastTurnMs = System.currentTimeMillis();
									requestedCode = 5;
								}
								break;
							default:
								break;
						}
					} else {
						advanceCursor();
					}
				}
			}
			// Only this branch clears the direction bits. The earlier mode branches leave
			// pressedKeys as it is.
			canvas.pressedKeys = 0;
		}
	}


   /**
    * The range is half-open: columns selectionCol to endCol - 1, rows selectionRow to endRow - 1. With
    * endCol and endRow both 0 there is no range and the cursor stays put. Otherwise the cursor
    * jumps to the other edge. Example: selectionCol 2 and endCol 4 move cursorCol 3 to 2, and 2 to
    * 3.
    */
   public final void advanceCursor() {
      if (endCol > 0 || endRow > 0) {
         if (cursorCol == endCol - 1) {
            cursorCol = selectionCol;
         } else {
            cursorCol = endCol - 1;
         }
         if (cursorRow == endRow - 1) {
            cursorRow = selectionRow;
         } else {
            cursorRow = endRow - 1;
         }
      }
      // After the jump the range collapses to the one cell under the cursor, then grows below.
      selectionCol = cursorCol;
      selectionRow = cursorRow;
      endCol = selectionCol + 1;
      endRow = selectionRow + 1;
      // Each board cell takes 11 ints; a row of 6 cells takes 66.
      int colOffset = cursorCol * 11;
      int rowOffset = cursorRow * 66;
      int cellType = boardCells[rowOffset + colOffset + 2];
      int cellDir = boardCells[rowOffset + colOffset + 9];
      action = -1;
      squareStep = -1;
      selectedBlockType = cellType;
      // Types 0 and 5 to 8, or a cell whose slot 0 is -1, leave a one-cell range. Otherwise
      // cellDir sets the growth: 0 grows up and right, 2 down and right, 1 left and up, 3 left and
      // down. Type 1 keeps only the vertical step for dir 0 and 2. Type 2 keeps only the sideways
      // step for dir 0 and 1. Every two-way growth sets action to 10.
      if (cellType != 0
         && cellType != 5
         && cellType != 6
         && cellType != 7
         && cellType != 8
         && boardCells[rowOffset + colOffset] != -1) {
         if (cellDir == 0) {
            if (cellType == 1) {
               selectionRow--;
               return;
            }
            if (cellType == 2) {
               endCol++;
               return;
            }
            selectionRow--;
            endCol++;
            action = 10;
            return;
         }
         if (cellDir == 2) {
            if (cellType == 1) {
               endRow++;
               return;
            }
            endCol++;
            endRow++;
            action = 10;
            return;
         }
         if (cellDir == 1) {
            if (cellType == 2) {
               selectionCol--;
               return;
            }
            selectionCol--;
            selectionRow--;
            action = 10;
            return;
         }
         if (cellDir == 3) {
            selectionCol--;
            endRow++;
            action = 10;
         }
         return;
      }
   }


   public final void resetCounters() {
      pendingCol = 0;
      pendingRow = 0;
      pendingEndCol = 0;
      pendingEndRow = 0;
   }


   /**
    * Edits one of ten slots (charIndex 0 to 9) of buffer. The downKeyMask bit steps the
    * value through 95, 65, 66 … 90, 95, and the upKeyMask bit runs that loop backwards. Bits 4
    * or 8192 decrement charIndex and bits 8 or 32768 increment it, wrapping between 0 and 9. Only
    * the first matching branch runs when several bits are set.
    */
   private void cycleCharacter() {
      if ((canvas.pressedKeys & canvas.downKeyMask) > 0) {
         if (buffer[charIndex] == 95) {
            buffer[charIndex] = 65;
            return;
         }
         // Past slot 9 only the value 95 is stepped; other values stay as they are.
         if (charIndex <= 9) {
            if (buffer[charIndex] < 90) {
               buffer[charIndex]++;
               return;
            }
            buffer[charIndex] = 95;
            return;
         }
      } else if ((canvas.pressedKeys & canvas.upKeyMask) > 0) {
         if (buffer[charIndex] == 95) {
            buffer[charIndex] = 90;
            return;
         }
         if (charIndex <= 9) {
            if (buffer[charIndex] > 65) {
               buffer[charIndex]--;
               return;
            }
            buffer[charIndex] = 95;
            return;
         }
      } else {
         if ((canvas.pressedKeys & 4) > 0 || (canvas.pressedKeys & 8192) > 0) {
            if (charIndex > 0) {
               charIndex--;
               return;
            }

            charIndex = 9;
            return;
         }

         if ((canvas.pressedKeys & 8) > 0 || (canvas.pressedKeys & 32768) > 0) {
            if (charIndex < 9) {
               charIndex++;
               return;
            }

            charIndex = 0;
         }
      }
   }


   /**
    * Builds an eight-slot row: one record plus seven to its right. It then snapshots currentOutfit
    * into savedOutfit, the baseline that outfitChanged compares against.
    */
   private void buildCategoryTabs() {
      focusColumn = 0;
      categoryTabs = new SlotLayout(canvas);
      categoryTabs.initOutlines();
      int value = categoryTabs.addRecord(
         layoutParams[2], layoutParams[3], layoutParams[4], layoutParams[5]
      );

      for (int index = 0; index < 7; index++) {
         value = categoryTabs.addRightOf(value, layoutParams[4], layoutParams[5]);
      }

      for (int index = 0; index < 8; index++) {
         savedOutfit[index] = currentOutfit[index];
      }
   }


   private boolean outfitChanged() {
      for (int index = 0; index < 8; index++) {
         if (currentOutfit[index] != savedOutfit[index]) {
            return true;
         }
      }

      return false;
   }


   private void buildGridPanel() {
      gridPanel = new SlotLayout(canvas);
      // Five slots laid out two, two, one.
      gridPanel.initOutlines();
      int value = gridPanel.addRecord(layoutParams[8], layoutParams[9], layoutParams[10], layoutParams[11]);
      gridPanel.addRightOf(value, layoutParams[10], layoutParams[11]);
      int mid = gridPanel.addBelow(value, layoutParams[10], layoutParams[11]);
      gridPanel.addRightOf(mid, layoutParams[10], layoutParams[11]);
      gridPanel.addBelow(mid, layoutParams[10], layoutParams[11]);
      // itemTable holds 4 ints per entry and 5 entries per selectedCategory group. Group 2 starts at
      // 40, so the loop checks indexes 41, 45, 49, 53 and 57.
      int offset = (selectedCategory << 2) * 5;

      for (int index = 0; index < 5; index++) {
         if (itemTable[offset + 1] == 0) {
            gridPanel.disableItem(index);
         }

         offset += 4;
      }

      // v / 4 picks the slot and % 5 keeps it in 0 to 4. For 22 that gives 5 % 5 = 0.
      int slot = savedOutfit[selectedCategory] / 4 % 5;
      gridPanel.setCursor(slot);
   }


   /**
    * Loads only while avatarBody is null, so repeat calls keep the set until releaseAvatarImages
    * clears it. Ids 61 to 65 and 67 to 69 fill slots 0 to 7, skipping 66.
    */
   private void loadAvatarImages() {
      if (avatarBody == null) {
         avatarLayers = new Image[8];

         for (int index = 61; index < 69; index++) {
            if (index >= 66) {
               avatarLayers[index - 61] = (Image)canvas.loadResource(index + 1);
            } else {
               avatarLayers[index - 61] = (Image)canvas.loadResource(index);
            }
         }

         avatarBody = (Image)canvas.loadResource(31);
      }
   }


   /**
    * Same as loadAvatarImages except that 65 is skipped: ids 61 to 64 and 66 to 69.
    */
   private void loadSadAvatarImages() {
      if (avatarBody == null) {
         avatarLayers = new Image[8];

         for (int index = 61; index < 69; index++) {
            if (index >= 65) {
               avatarLayers[index - 61] = (Image)canvas.loadResource(index + 1);
            } else {
               avatarLayers[index - 61] = (Image)canvas.loadResource(index);
            }
         }

         avatarBody = (Image)canvas.loadResource(31);
      }
   }


   /**
    * Releases ids 61 to 69, whichever of 65 and 66 the loader skipped, then id 31, and nulls the
    * references.
    */
   public final void releaseAvatarImages() {
      if (avatarLayers != null) {
         for (int index = 61; index < 69; index++) {
            if (index >= 66) {
               canvas.releaseResource(index + 1);
               avatarLayers[index - 61] = null;
            } else {
               canvas.releaseResource(index);
               avatarLayers[index - 61] = null;
            }
         }

         canvas.releaseResource(66);
         avatarLayers = null;
      }

      canvas.releaseResource(31);
      avatarBody = null;
   }


   /**
    * Each part is one frame of a five-frame strip. Frame (v / 4) % 5 times the frame width gives
    * srcX, and v / 4 indexes outfitOffsetY. Example: v = 9 on the 34-wide strip gives frame 2, srcX 68
    * and outfitOffsetY[2]. Later draws cover earlier ones, so the call order is the layer order. Anchor
    * 17 is HCENTER|TOP, 20 is LEFT|TOP and 33 is HCENTER|BOTTOM.
    */
   private void drawAvatar(Graphics graphics, int offsetY) {
      int centerX = canvas.halfWidth;
      graphics.drawImage(avatarBody, layoutParams[12] + centerX, layoutParams[13] + offsetY, 33);
      int srcX1 = 34 * (currentOutfit[4] / 4 % 5);
      int slot1 = currentOutfit[4] / 4;
      drawClippedImage(
         graphics, avatarLayers[6], srcX1, 0, 34, 28,
         layoutParams[12] + centerX, layoutParams[13] + outfitOffsetY[slot1] + offsetY, 17
      );
      int srcX2 = 34 * (currentOutfit[0] / 4 % 5);
      int slot2 = currentOutfit[0] / 4;
      drawClippedImage(
         graphics, avatarLayers[1], srcX2, 0, 34, 13,
         layoutParams[12] + centerX, layoutParams[13] + outfitOffsetY[slot2] + offsetY, 17
      );
      int srcX3 = 10 * (currentOutfit[1] / 4 % 5);
      int slot3 = currentOutfit[1] / 4;
      drawClippedImage(
         graphics, avatarLayers[5], srcX3, 0, 10, 5,
         layoutParams[12] + centerX, layoutParams[13] + outfitOffsetY[slot3] + offsetY, 17
      );
      int srcX4 = 20 * (currentOutfit[2] / 4 % 5);
      int slot4 = currentOutfit[2] / 4;
      drawClippedImage(
         graphics, avatarLayers[4], srcX4, 0, 20, 8,
         layoutParams[12] + centerX, layoutParams[13] + outfitOffsetY[slot4] + offsetY, 17
      );
      int srcX5 = 63 * (currentOutfit[3] / 4 % 5);
      int slot5 = currentOutfit[3] / 4;
      drawClippedImage(
         graphics, avatarLayers[2], srcX5, 0, 63, 34,
         layoutParams[12] + outfitOffsetX[slot5] + centerX, layoutParams[13] + outfitOffsetY[slot5] + offsetY, 20
      );
      int srcX6 = 22 * (currentOutfit[6] / 4 % 5);
      int slot6 = currentOutfit[6] / 4;
      drawClippedImage(
         graphics, avatarLayers[7], srcX6, 0, 22, 11,
         layoutParams[12] + centerX, layoutParams[13] + outfitOffsetY[slot6] + offsetY, 17
      );
      int srcX7 = 26 * (currentOutfit[7] / 4 % 5);
      int slot7 = currentOutfit[7] / 4;
      drawClippedImage(
         graphics, avatarLayers[3], srcX7, 0, 26, 25,
         layoutParams[12] + centerX, layoutParams[13] + outfitOffsetY[slot7] + offsetY, 17
      );
      int srcX8 = 30 * (currentOutfit[5] / 4 % 5);
      int slot8 = currentOutfit[5] / 4;
      drawClippedImage(
         graphics, avatarLayers[0], srcX8, 0, 30, 23,
         layoutParams[12] + outfitOffsetX[slot8] + centerX, layoutParams[13] + outfitOffsetY[slot8] + offsetY, 20
      );
   }


   private void buildScreen() {
      backdropLayout = new SlotLayout(canvas);
      backdropLayout.init();
      if (currentCode == 115) {
         Image image = (Image)canvas.loadResource(88);
         mapWidth = image.getWidth();
         mapHeight = image.getHeight();
         backdropLayout.addPicture(image, 0, 0, 3);
      } else if (currentCode == 114) {
         Image image = (Image)canvas.loadResource(71);
         backdropLayout.addBackground(0, 0, 100, 100, 5566185, 20);
         backdropLayout.addPicture(image, 0, 0, 33);
      } else {
         Image image = (Image)canvas.loadResource(18);
         Image image1 = (Image)canvas.loadResource(15);
         Image image2 = (Image)canvas.loadResource(16);
         Image image3 = (Image)canvas.loadResource(17);
         Image image4 = (Image)canvas.loadResource(14);
         backdropLayout.addBackground(0, 0, 100, 100, 7648768, 20);
         backdropLayout.addPicture(image, 0, 0, 17);
         backdropLayout.addPicture(image1, 0, 0, 36);
         backdropLayout.addPicture(image2, 0, 0, 40);
         backdropLayout.addPicture(image3, 0, 0, 33);
         backdropLayout.addPicture(image4, 0, 0, 40);
      }
   }


   private void drawBackdrop(Graphics graphics) {
      // mapHeight is the height of the image buildScreen saved for currentCode 115. The fill covers the
      // screen area below that image.
      if (currentCode == 115 && mapHeight < canvas.screenHeight) {
         graphics.setColor(8701164);
         graphics.fillRect(0, mapHeight, canvas.screenWidth, canvas.screenHeight - mapHeight);
      }

      backdropLayout.paint(graphics);
   }


   private void buildLevelScreen() {
      backdropLayout = new SlotLayout(canvas);
      backdropLayout.init();
      Image image = (Image)canvas.loadResource(backdropTopIds[selectedChapter]);
      Image image1 = (Image)canvas.loadResource(backdropBottomIds[selectedChapter]);
      backdropLayout.addBackground(0, 0, 100, 100, backColors[selectedChapter], 20);
      backdropLayout.addPicture(image, 0, 0, 17);
      backdropLayout.addPicture(image1, 0, 0, 33);
   }


   private void updateState() {
      long currentTimeMillis = System.currentTimeMillis();
      currentTimeMillis = System.currentTimeMillis();
      if (currentCode == 1) {
         if (!altTheme) {
            advanceCursor();
         } else if (selectionCol == endCol || selectionRow == endRow) {
            advanceCursor();
         } else {
            int clear = 1;
            int startIdx = selectionRow * 66;
            int endIdx = endRow * 66;
            int colA = selectionCol * 11;
            int colB = (endCol - 1) * 11;

            // This scan checks the side columns of the box. A left-column cell pointing left (dir
            // 1 or 3) means the piece reaches past the box. So does a right-column cell pointing
            // right (dir 0 or 2). These are the directions advanceCursor grows a range by.
            for (int rowIdx = startIdx; rowIdx < endIdx; rowIdx += 66) {
               int typeA = boardCells[rowIdx + colA + 2];
               int dirA = boardCells[rowIdx + colA + 9];
               if ((typeA == 2 || typeA == 3) && (dirA == 1 || dirA == 3)) {
                  clear = 0;
                  break;
               }

               int typeB = boardCells[rowIdx + colB + 2];
               int dirB = boardCells[rowIdx + colB + 9];
               if ((typeB == 2 || typeB == 3) && (dirB == 0 || dirB == 2)) {
                  clear = 0;
                  break;
               }
            }

            // The same test for the top row (dir 0 or 1 reach up) and the bottom row (dir 2 or 3
            // reach down). It runs only when the sides passed.
            if (clear != 0) {
               int scanA = selectionCol * 11;
               int scanB = endCol * 11;
               int rowA = selectionRow * 66;
               int rowB = (endRow - 1) * 66;

               for (int col = scanA; col < scanB; col += 11) {
                  int typeA = boardCells[col + rowA + 2];
                  int dirA = boardCells[col + rowA + 9];
                  if ((typeA == 1 || typeA == 3) && (dirA == 0 || dirA == 1)) {
                     clear = 0;
                     break;
                  }

                  int typeB = boardCells[col + rowB + 2];
                  int dirB = boardCells[col + rowB + 9];
                  if ((typeB == 1 || typeB == 3) && (dirB == 2 || dirB == 3)) {
                     clear = 0;
                     break;
                  }
               }
            }

            // A reaching cell means the stored box no longer fits the piece. The box is rebuilt
            // and the counters restart.
            if (clear == 0) {
               advanceCursor();
               resetCounters();
            }
         }
      } else if (currentCode == 7) {
         // Each direction gets its own statement, so every resolveMatches call runs each tick. A
         // single && chain over the negations would stop at the first match and skip the later
         // calls. Mode 2 never calls resolveMatches(4) and counts it as no match.
         int ok0 = !resolveMatches(0) ? 1 : 0;
         int ok1 = !resolveMatches(1) ? 1 : 0;
         int ok2 = !resolveMatches(2) ? 1 : 0;
         int ok3 = !resolveMatches(3) ? 1 : 0;
         int ok4 = mode != 2 && resolveMatches(4) ? 0 : 1;
         if (ok0 != 0 && ok1 != 0 && ok2 != 0 && ok3 != 0 && ok4 != 0) {
            chainCount = 0;
            if (mode != 2) {
               // energyScaled is capped at energyCapacity whole units, and energy is reset to
               // maxEnergy along with it.
               if (toInt(energyScaled) > energyCapacity) {
                  energyScaled = toFixed(energyCapacity);
                  energy = toFixed(maxEnergy);
               }

               // Refill path: advanceIncomingPieces or holdActive makes the move pending. The first pending
               // move sets firstCharmSetPlaced and the next sets lastCharmSetPlaced. Each of these restarts the clock
               // with requestedCode 9. Once both flags are set, a pending move stops the clock and
               // turns holdActive on.
               if (flashEnabled || toInt(energyScaled) != energyCapacity) {
                  requestedCode = 1;
               } else {
                  energyScaled = toFixed(energyCapacity);
                  energy = toFixed(maxEnergy);
                  int pending = !advanceIncomingPieces() && !holdActive ? 0 : 1;
                  if (!firstCharmSetPlaced && pending != 0) {
                     requestedCode = 9;
                     firstCharmSetPlaced = true;
                     resumeClock();
                     holdActive = false;
                     return;
                  }

                  if (!lastCharmSetPlaced && pending != 0) {
                     requestedCode = 9;
                     lastCharmSetPlaced = true;
                     resumeClock();
                     holdActive = false;
                     return;
                  }

                  stopClock();
                  holdActive = true;
                  requestedCode = 1;
                  return;
               }
            } else if (!isSolvable()) {
               requestedCode = 15;

               // Stepping 11 over 396 visits all 36 cells. Each cell holding 12 in slot 6 is
               // marked removed in slot 0.
               for (int offset = 0; offset < 396; offset += 11) {
                  if (boardCells[offset + 6] == 12) {
                     boardCells[offset] = -1;
                  }
               }
            } else if (!levelWon) {
               if (mode == 2
                  && !levelWon
                  && (movesUsed >= moveLimit || selectedChapter == 7 && movesUsed >= moveLimit - 1)) {
                  requestedCode = 15;

                  for (int offset = 0; offset < 396; offset += 11) {
                     if (boardCells[offset + 6] == 12) {
                        boardCells[offset] = -1;
                     }
                  }
               } else {
                  requestedCode = 1;
               }
            } else {
               // Score tiers: movesUsed up to highTierMoves earns highTierGain plus bits 30 and 29 of
               // scoreFlags. Up to midTierMoves it earns midTierGain plus bit 30. Anything else
               // earns lowTierGain plus bit 29. If highTierMoves exceeds midTierMoves, the middle tier is
               // never reached.
               if (movesUsed <= highTierMoves) {
                  scoreFlags = 1610612736;
                  score += highTierGain;
                  wonItemOffset = claimPage(selectedChapter, selectedLevel);
                  if (wonItemOffset > -1) {
                     hasWonItem = true;
                  }
               } else if (movesUsed <= midTierMoves) {
                  scoreFlags = 1073741824;
                  score += midTierGain;
               } else {
                  scoreFlags = 536870912;
                  score += lowTierGain;
               }

               // The score is capped at 999999 before updateUnlockFlag sees it.
               if (score > 999999) {
                  score = 999999;
               }

               updateUnlockFlag(score, scoreFlags, selectedChapter, selectedLevel);
               requestedCode = 14;
            }
         } else {
            spawnClearParticles();
            // chainCount counts consecutive ticks with a match and resets on the first tick
            // without one.
            chainCount++;
            if (!levelWon) {
               requestedCode = 10;
               if (mode == 1) {
                  refillFalling = true;
               }
            } else {
               requestedCode = 14;
            }
         }
      } else if (currentCode == 10) {
         if (isClearingDone() && !refillFalling) {
            requestedCode = 16;
         }
      } else if (currentCode == 16) {
         removeClearedCells();
         advanceCursor();
         resumeClock();
         requestedCode = 2;
      } else if (currentCode == 4) {
         if (!updateSlide()) {
            action = -1;
            squareStep = -1;
            flipped = true;
            requestedCode = 3;
         }
      } else if (currentCode == 11) {
         // lastTurnMs is stamped by the currentCode 5 branch just before it sets requestedCode 11. This
         // branch waits 750 ms from that stamp.
         currentTimeMillis = System.currentTimeMillis();
         int elapsedMs = (int)(currentTimeMillis - lastTurnMs);
         if (elapsedMs >= 750) {
            requestedCode = 5;
         }
      } else if (currentCode == 5) {
         if (!advanceRotation()) {
            frozen = rotateRegion(true);
            // active is set true only after this test. A pass that finds active false therefore
            // goes to endRotation, even with targetAngle under 360.
            if (targetAngle < 360 && active) {
               lastTurnMs = System.currentTimeMillis();
               requestedCode = 11;
            } else {
               endRotation();
            }

            active = true;
         }
      } else if (currentCode == 6) {
         clearHighlights();
         movesUsed++;
         flipped = false;
         action = -1;
         squareStep = -1;
         requestedCode = 3;
      } else if (currentCode == 3) {
         startFalling();
         if (selectionCol != 0 || endCol != 0 || selectionRow != 0 || endRow != 0) {
            savedCol = selectionCol;
            savedRow = selectionRow;
            savedEndCol = endCol;
            savedEndRow = endRow;
            advanceCursor();
         }

         // The old range is copied to savedCol, savedRow, savedEndCol and savedEndRow before advanceCursor
         // overwrites it. An all-zero range is neither copied nor advanced.
         delayTicks = 15;
         requestedCode = 8;
      } else if (currentCode == 2) {
         startFalling();
         requestedCode = 8;
      } else if (currentCode == 8) {
         if (!updateFalling()) {
            if (mode == 1) {
               refillBoard();
            }

            delayTicks += 20;
            requestedCode = 7;
         }
      } else if (currentCode != 50) {
         if (currentCode == 12) {
            requestedState = 3;
            requestedCode = 118;
            transitionPhase = 3;
            menuEntry = levelFailedMenu;
         } else if (currentCode == 13 && shownDialog == -1) {
            if (hasWonItem) {
               requestedState = 3;
               requestedCode = 119;
               transitionPhase = 3;
               if (mode == 2) {
                  menuEntry = itemA;
               } else {
                  menuEntry = itemB;
               }
            } else {
               requestedState = 3;
               requestedCode = 117;
               transitionPhase = 3;
               if (mode == 2) {
                  menuEntry = puzzleDoneMenu;
               } else {
                  menuEntry = arcadeDoneMenu;
               }
            }

            hasWonItem = false;
         } else if (currentCode == 9) {
            placeCharms();
         } else if (currentCode == 14) {
            int index = 0;
            clockRunning = false;

            for (int row = 0; row < 6; row++) {
               for (int col = 0; col < 6; col++) {
                  // winAnimationStep > 35 is tested first, so from step 36 on every remaining cell
                  // converts and randomInt is not drawn. Before that, a cell converts only when
                  // randomInt(18) returns 0.
                  if (boardCells[index + 6] != 12 && (winAnimationStep > 35 || canvas.randomInt(18) == 0)) {
                     boardCells[index + 6] = 12;
                     boardCells[index + 3] = 10;
                     boardCells[index + 4] = 10;
                     spawnParticles(row, col, canvas.randomInt(2) > 0, -1, false);
                  }

                  index += 11;
               }
            }

            // requestedCode 13 follows once winAnimationStep passes 47.
            if (winAnimationStep > 47) {
               if (mode == 2) {
                  showRatingDialog();
               }

               requestedCode = 13;
            } else {
               winAnimationStep++;
            }
         } else if (currentCode == 15) {
            // While dialogTimer counts down, the tick returns early, so updateTimers and the
            // watchedCell check do not run.
            if (dialogTimer > 0) {
               dialogTimer--;
               if (dialogTimer == 0) {
                  requestedCode = 12;
               }

               return;
            }

            // The spread advances on every third tick, with spreadTick cycling 0, 1, 2.
            spreadTick++;
            if (spreadTick > 2) {
               spreadTick = 0;
               spreadRound++;
               if (fillCount == 0) {
                  int slot = canvas.randomInt(6);
                  // 330 is the start of the last row (5 × 66), so the seed lands in a random
                  // column of that row.
                  boardCells[330 + slot * 11 + 6] = 17;
                  fillCount++;
               } else {
                  for (int rowBase = 0; rowBase < 396; rowBase += 66) {
                     for (int cellBase = 0; cellBase < 66; cellBase += 11) {
                        if (boardCells[rowBase + cellBase + 6] == 17) {
                           // Each 17 cell may spread left, right and to the row above, each step
                           // only when randomInt(100) < fallDelay. A cell filled to its right is
                           // visited later in the same pass, so it can spread again at once.
                           if (cellBase > 0
                              && boardCells[rowBase + cellBase - 11 + 6] != 17
                              && canvas.randomInt(100) < fallDelay) {
                              boardCells[rowBase + cellBase - 11 + 6] = 17;
                              fillCount++;
                           }

                           if (cellBase < 55
                              && boardCells[rowBase + cellBase + 11 + 6] != 17
                              && canvas.randomInt(100) < fallDelay) {
                              boardCells[rowBase + cellBase + 11 + 6] = 17;
                              fillCount++;
                           }

                           if (rowBase > 0
                              && boardCells[rowBase + cellBase - 66 + 6] != 17
                              && canvas.randomInt(100) < fallDelay) {
                              boardCells[rowBase + cellBase - 66 + 6] = 17;
                              fillCount++;
                           }
                        } else if (spreadRound == 15) {
                           boardCells[rowBase + cellBase + 6] = 17;
                           fillCount++;
                        }
                     }
                  }
               }

               // fillCount counts conversions, and 36 is a full 6 × 6 board.
               if (fillCount == 36) {
                  if (mode == 1) {
                     dialogTimer = 5;
                  } else {
                     dialogTimer = 1;
                  }
               }
            }
         }
      }

      updateTimers();
      // watchedCell is a cell offset into boardCells. It drops to -1 once that cell's slot 0 is -1
      // or its slot 6 is no longer -1.
      if (watchedCell > -1
         && (boardCells[watchedCell] == -1 || boardCells[watchedCell + 6] != -1)) {
         watchedCell = -1;
      }
   }


   private void updateTimers() {
      // Skipped entirely in states 4, 5, 6, 7, 8 and 11.
      if (currentCode != 11 && currentCode != 4 && currentCode != 5 && currentCode != 6 && currentCode != 8 && currentCode != 7) {
         if (mode == 1 && currentCode != 5 && currentCode != 6) {
            boolean hidden = advanceIncomingPieces();
            if (hidden && requestedCode == 1) {
               requestedCode = 7;
            }
         }

         if (clockRunning) {
            long nowMs;
            // drainStep << 16 subtracts whole units. lastDrainTime moves only when a drain
            // happens, so a late tick drains once, not once per missed interval.
            int elapsed = (int)((nowMs = System.currentTimeMillis()) - lastDrainTime);
            if (mode == 1 && elapsed >= drainIntervalMs) {
               energyScaled -= drainStep << 16;
               energy = fixedDivide(energyScaled, drainMultiplier);
               lastDrainTime = nowMs;
               // energy is a quotient of energyScaled, so it is clamped back to maxEnergy whole
               // units.
               if (energy >> 16 > maxEnergy) {
                  energy = maxEnergy << 16;
               }

               int full = 0;
               // Below shakeThreshold, shakeCellsPerDrain cells get 11 in slot 6. Each search starts at a
               // random cell and steps one cell (11 ints) at a time, wrapping at 396. The start
               // cell itself is never tested. Coming back to it ends all remaining placements.
               if (energyScaled < shakeThreshold << 16) {
                  for (int step = 0; step < shakeCellsPerDrain; step++) {
                     int start;
                     int probe = start = canvas.randomInt(36) * 11;

                     while (true) {
                        if ((probe = (probe + 11) % 396) == start) {
                           full = 1;
                           break;
                        }

                        if (boardCells[probe + 6] == -1) {
                           boardCells[probe + 6] = 11;
                           shakingCellCount++;
                           break;
                        }
                     }

                     if (full != 0) {
                        break;
                     }
                  }
               }
            }
         }

         // In mode 1, energy at or below zero sets requestedCode 15, unless requestedState is 3.
         if (requestedState != 3 && mode == 1 && energyScaled <= 0) {
            requestedCode = 15;
         }
      }
   }


   private void endRotation() {
      requestedCode = 6;
      turnAngle = 0;
      altTheme = false;
      lastTurnMs = 0L;
   }

/**
 * Holds the board and the falling pieces, and is registered as a media PlayerListener.
 */


    // Places four special tiles (value 7), one per board quadrant, each with a random orientation.
    private void placeCharms() {
        moveCount = 0;
        // On the first board position, with option bit 8 clear, state 84 is entered before any
        // tile is placed.
        if (selectedChapter == 0 && selectedLevel == 0 && (flags & 8) == 0) {
            shownDialog = 84;
            initLayers();
        }
        int[] segPos = new int[9];
        int[] chosenId = new int[4];
        int game = 0;
        drainIntervalMs = charmDrainIntervalMs;
        drainStep = charmDrainStep;
        // Each game case fixes an order of the ids 5 to 8 for the four quadrants. Difficulties
        // other than 2 and 4 always use case 0, which gives 5, 6, 7, 8.
        if (difficulty == 2) {
            game = 1 + canvas.randomInt(6);
        } else if (difficulty == 4) {
            game = 6 + canvas.randomInt(3);
        }

        for (int i = 0; i < 4; i++) {
            switch (game) {
                case 0:
                    if (i == 0) chosenId[i] = 5;
                    else if (i == 1) chosenId[i] = 6;
                    else if (i == 2) chosenId[i] = 7;
                    else if (i == 3) chosenId[i] = 8;
                    break;
                case 1:
                    if (i == 0) chosenId[i] = 6;
                    else if (i == 1) chosenId[i] = 5;
                    else if (i == 2) chosenId[i] = 7;
                    else if (i == 3) chosenId[i] = 8;
                    break;
                case 2:
                    if (i == 0) chosenId[i] = 5;
                    else if (i == 1) chosenId[i] = 8;
                    else if (i == 2) chosenId[i] = 7;
                    else if (i == 3) chosenId[i] = 6;
                    break;
                case 3:
                    if (i == 0) chosenId[i] = 5;
                    else if (i == 1) chosenId[i] = 6;
                    else if (i == 2) chosenId[i] = 8;
                    else if (i == 3) chosenId[i] = 7;
                    break;
                case 4:
                    if (i == 0) chosenId[i] = 7;
                    else if (i == 1) chosenId[i] = 6;
                    else if (i == 2) chosenId[i] = 8;
                    else if (i == 3) chosenId[i] = 5;
                    break;
                case 5:
                    if (i == 0) chosenId[i] = 5;
                    else if (i == 1) chosenId[i] = 7;
                    else if (i == 2) chosenId[i] = 6;
                    else if (i == 3) chosenId[i] = 8;
                    break;
                case 6:
                    if (i == 0) chosenId[i] = 8;
                    else if (i == 1) chosenId[i] = 6;
                    else if (i == 2) chosenId[i] = 7;
                    else if (i == 3) chosenId[i] = 5;
                    break;
                case 7:
                    if (i == 0) chosenId[i] = 6;
                    else if (i == 1) chosenId[i] = 5;
                    else if (i == 2) chosenId[i] = 8;
                    else if (i == 3) chosenId[i] = 7;
                    break;
                case 8:
                    if (i == 0) chosenId[i] = 7;
                    else if (i == 1) chosenId[i] = 8;
                    else if (i == 2) chosenId[i] = 5;
                    else if (i == 3) chosenId[i] = 6;
                    break;
                case 9:
                    if (i == 0) chosenId[i] = 8;
                    else if (i == 1) chosenId[i] = 7;
                    else if (i == 2) chosenId[i] = 6;
                    else if (i == 3) chosenId[i] = 5;
                    break;
            }
        }

        int variant = 0;
        int[] rotations = new int[4];
        rotations[0] = 0;
        rotations[1] = 0;
        rotations[2] = 0;
        rotations[3] = 0;
        // Cases 2-5 rotate one quadrant, 6-9 two, 10-13 three, and 14 all four. Difficulty 1 to 3
        // picks within its band by the random offset, and any other difficulty leaves variant 0,
        // with no rotation.
        switch (difficulty) {
            case 1:
                variant = 2 + canvas.randomInt(4);
                break;
            case 2:
                variant = 6 + canvas.randomInt(4);
                break;
            case 3:
                variant = 10 + canvas.randomInt(4);
                break;
            case 4:
                variant = 14;
                break;
        }

        switch (variant) {
            case 2: rotations[0] = 1; break;
            case 3: rotations[1] = 1; break;
            case 4: rotations[2] = 1; break;
            case 5: rotations[3] = 1; break;
            case 6: rotations[0] = 1; rotations[1] = 1; break;
            case 7: rotations[1] = 1; rotations[2] = 1; break;
            case 8: rotations[2] = 1; rotations[3] = 1; break;
            case 9: rotations[0] = 1; rotations[3] = 1; break;
            case 10: rotations[0] = 1; rotations[1] = 1; rotations[2] = 1; break;
            case 11: rotations[1] = 1; rotations[2] = 1; rotations[3] = 1; break;
            case 12: rotations[0] = 1; rotations[2] = 1; rotations[3] = 1; break;
            case 13: rotations[0] = 1; rotations[1] = 1; rotations[3] = 1; break;
            case 14: rotations[0] = 1; rotations[1] = 1; rotations[2] = 1; rotations[3] = 1; break;
            default: break;
        }

        // Each marked quadrant gets 90, 180 or 270; unmarked ones stay 0.
        for (int i = 0; i < 4; i++) {
            if (rotations[i] != 0) {
                rotations[i] = 1 + canvas.randomInt(3);
                switch (rotations[i]) {
                    case 1: rotations[i] = 90; break;
                    case 2: rotations[i] = 180; break;
                    case 3: rotations[i] = 270; break;
                    default: break;
                }
            }
        }

        int columnStart = 0;
        int columnEnd = 0;
        int startRow = 0;
        int endRow = 0;
        int skipLocal = 0;

        // Quadrant 0 spans cells 0-2 of rows 0-2, 1 spans cells 3-5 of rows 0-2, 2 spans cells 0-2
        // of rows 3-5, and 3 spans cells 3-5 of rows 3-5.
        for (int k = 0; k < 4; k++) {
            int count = 0;
            switch (k) {
                case 0:
                    columnStart = 0; columnEnd = 33; startRow = 0; endRow = 198; skipLocal = 8;
                    break;
                case 1:
                    columnStart = 33; columnEnd = 66; startRow = 0; endRow = 198; skipLocal = 6;
                    break;
                case 2:
                    columnStart = 0; columnEnd = 33; startRow = 198; endRow = 396; skipLocal = 2;
                    break;
                case 3:
                    columnStart = 33; columnEnd = 66; startRow = 198; endRow = 396; skipLocal = 0;
                    break;
            }

            // Columns run in the outer loop, so index = 3 * column step + row step. For example,
            // quadrant 0 index 8 is 22 + 132 = 154, which is row 2, cell 2. skipLocal is the index
            // that may not be chosen.
            for (int col = columnStart; col < columnEnd; col += 11) {
                for (int row = startRow; row < endRow; row += 66) {
                    segPos[count] = col + row;
                    count++;
                }
            }

            int scanIndex;
            int attempt = scanIndex = canvas.randomInt(9);
            // A cell qualifies when offset 2 is 0, offset 0 is not -1, and it is not skipLocal.
            // The search starts at a random index and wraps modulo 9.
            while (scanIndex == skipLocal
                    || boardCells[segPos[scanIndex] + 2] != 0
                    || boardCells[segPos[scanIndex]] == -1) {
                scanIndex = (scanIndex + 1) % 9;
                if (scanIndex != attempt) continue;

                // no free cell in this quadrant: look in the next one
                int q = (k + 1) % 4;
                count = 0;
                switch (q) {
                    case 0:
                        columnStart = 0; columnEnd = 33; startRow = 0; endRow = 198; skipLocal = 8;
                        break;
                    case 1:
                        columnStart = 33; columnEnd = 66; startRow = 0; endRow = 198; skipLocal = 6;
                        break;
                    case 2:
                        columnStart = 0; columnEnd = 33; startRow = 198; endRow = 396; skipLocal = 2;
                        break;
                    case 3:
                        columnStart = 33; columnEnd = 66; startRow = 198; endRow = 396; skipLocal = 0;
                        break;
                }
                for (int col = columnStart; col < columnEnd; col += 11) {
                    for (int row = startRow; row < endRow; row += 66) {
                        segPos[count] = col + row;
                        count++;
                    }
                }

                while (scanIndex == skipLocal
                        || boardCells[segPos[scanIndex] + 2] != 0
                        || boardCells[segPos[scanIndex]] == -1) {
                    scanIndex = (scanIndex + 1) % 9;
                    if (scanIndex == attempt) break;
                }
                break;
            }

            int target = segPos[scanIndex];
            int existing = boardCells[target];
            // Overwriting a tile lowers colorCounts[0] and the count at that tile's value, so the
            // value must be a valid index there.
            if (existing != -1) {
                colorCounts[0]--;
                colorCounts[existing]--;
            }

            boardCells[target] = 7;

            // One 90-degree step cycles 5 to 6 to 8 to 7 and back to 5. For example, chosenId 5 at
            // 180 gives 8.
            int orient;
            switch (chosenId[k]) {
                case 5:
                    switch (rotations[k]) {
                        case 90: orient = 6; break;
                        case 180: orient = 8; break;
                        case 270: orient = 7; break;
                        default: orient = 5; break;
                    }
                    break;
                case 6:
                    switch (rotations[k]) {
                        case 90: orient = 8; break;
                        case 180: orient = 7; break;
                        case 270: orient = 5; break;
                        default: orient = 6; break;
                    }
                    break;
                case 7:
                    switch (rotations[k]) {
                        case 90: orient = 5; break;
                        case 180: orient = 6; break;
                        case 270: orient = 8; break;
                        default: orient = 7; break;
                    }
                    break;
                case 8:
                    switch (rotations[k]) {
                        case 90: orient = 7; break;
                        case 180: orient = 5; break;
                        case 270: orient = 6; break;
                        default: orient = 8; break;
                    }
                    break;
                default:
                    orient = 8;
                    break;
            }
            boardCells[target + 2] = orient;
        }

        specialsPlaced = true;
        flashEnabled = specialsPlaced;

        requestedCode = 1;
    }


    /**
     * Writes movesUsed as text and sets shownDialog 88-91 only for three exact values: 536870912 is
     * bit 29, 1073741824 is bit 30, and 1610612736 is both. Any other value, or extra bits, keeps
     * the current shownDialog. Levels outside 0-4 write no text but still set the state.
     */
    private void showRatingDialog() {
        selectLanguage(level);
        if (scoreFlags == 536870912) {
            byte[] scoreText = GameEngine.intToBytes(movesUsed);
            if (level == 0) {
                canvas.writeTextBytes(88, 46, 2, scoreText);
            } else if (level == 1) {
                canvas.writeTextBytes(88, 45, 2, scoreText);
            } else if (level == 2) {
                canvas.writeTextBytes(88, 25, 2, scoreText);
            } else if (level == 3) {
                canvas.writeTextBytes(88, 34, 2, scoreText);
            } else if (level == 4) {
                canvas.writeTextBytes(88, 56, 2, scoreText);
            }
            shownDialog = 88;
        } else if (scoreFlags == 1073741824) {
            byte[] scoreText = GameEngine.intToBytes(movesUsed);
            if (level == 0) {
                canvas.writeTextBytes(89, 47, 2, scoreText);
            } else if (level == 1) {
                canvas.writeTextBytes(89, 37, 2, scoreText);
            } else if (level == 2) {
                canvas.writeTextBytes(89, 40, 2, scoreText);
            } else if (level == 3) {
                canvas.writeTextBytes(89, 41, 2, scoreText);
            } else if (level == 4) {
                canvas.writeTextBytes(89, 38, 2, scoreText);
            }
            shownDialog = 89;
        } else if (scoreFlags == 1610612736) {
            byte[] scoreText = GameEngine.intToBytes(movesUsed);
            // With both bits set, hasWonItem chooses state 91 over 90.
            if (hasWonItem == false) {
                if (level == 0) {
                    canvas.writeTextBytes(90, 57, 2, scoreText);
                } else if (level == 1) {
                    canvas.writeTextBytes(90, 46, 2, scoreText);
                } else if (level == 2) {
                    canvas.writeTextBytes(90, 43, 2, scoreText);
                } else if (level == 3) {
                    canvas.writeTextBytes(90, 42, 2, scoreText);
                } else if (level == 4) {
                    canvas.writeTextBytes(90, 46, 2, scoreText);
                }
                shownDialog = 90;
            } else {
                if (level == 0) {
                    canvas.writeTextBytes(91, 57, 2, scoreText);
                } else if (level == 1) {
                    canvas.writeTextBytes(91, 45, 2, scoreText);
                } else if (level == 2) {
                    canvas.writeTextBytes(91, 43, 2, scoreText);
                } else if (level == 3) {
                    canvas.writeTextBytes(91, 36, 2, scoreText);
                } else if (level == 4) {
                    canvas.writeTextBytes(91, 46, 2, scoreText);
                }
                shownDialog = 91;
            }
        }

        initLayers();
    }


    /**
     * Clears all falling cells and column levels, compacts each column, then asks placeSegment for
     * every empty slot with flags saying which neighbouring slots are free.
     */
    private void refillBoard() {
        for (int row = 0; row < 396; row++) {
            fallingCells[row] = -1;
        }
        for (int column = 0; column < 6; column++) {
            fallingCounts[column] = 0;
        }

        computeDropTargets();

        // move values down each column into the empty slots below them
        for (int column = 0; column < 66; column += 11) {
            int currentRow = 0;
            rows:
            for (int row = 330; row > -1; row -= 66) {
                if (boardCells[row + column + 1] == -1) {
                    if (currentRow < row) {
                        currentRow = row > 0 ? row - 66 : 0;
                    } else {
                        currentRow = currentRow > 0 ? currentRow - 66 : 0;
                    }
                    if (currentRow != row) {
                        int scanRow = currentRow;
                        while (true) {
                            if (scanRow <= -1) {
                                continue rows;
                            }
                            currentRow = scanRow;
                            if (boardCells[currentRow + column + 1] != -1) {
                                boardCells[row + column + 1] = boardCells[currentRow + column + 1];
                                boardCells[currentRow + column + 1] = -1;
                                continue rows;
                            }
                            scanRow -= 66;
                        }
                    }
                    // Only reached at row 0, where there is nothing above to pull down.
                    break;
                }
            }
        }

        // leftType3 means the slot in the next column (column + 11) is free here and every row
        // above it has offset 6 equal to 12 or offset 0 equal to -1. leftType5 means the slot
        // above is free. leftType9 needs both of these plus a free diagonal slot.
        for (int row = 330; row > -1; row -= 66) {
            for (int column = 0; column < 66; column += 11) {
                if (boardCells[row + column + 1] == -1) {
                    boolean leftType3 = false;
                    boolean leftType5 = false;
                    boolean leftType9 = false;

                    // The column + 11 < 66 test stops the last column from reading into the
                    // following row.
                    if (column + 11 < 66
                            && boardCells[row + column + 11 + 1] == -1
                            && (boardCells[row + column + 11 + 6] == 12 || boardCells[row + column + 11] == -1)) {
                        leftType3 = true;
                        for (int candidateRow = row - 66; candidateRow > -1; candidateRow -= 66) {
                            if (boardCells[candidateRow + column + 11 + 6] != 12 && boardCells[candidateRow + column + 11] != -1) {
                                leftType3 = false;
                                break;
                            }
                        }
                    }
                    if (row > 0) {
                        if (boardCells[row - 66 + column + 1] == -1
                                && (boardCells[row - 66 + column + 6] == 12 || boardCells[row - 66 + column] == -1)) {
                            leftType5 = true;
                        }
                        if (leftType3 && leftType5
                                && boardCells[row - 66 + column + 11 + 1] == -1
                                && (boardCells[row - 66 + column + 11 + 6] == 12 || boardCells[row - 66 + column + 11] == -1)) {
                            leftType9 = true;
                        }
                    }
                    placeSegment(column / 11, row + column, leftType3, leftType5, leftType9);
                }
            }
        }
    }


    // Advances falling cells; returns true if any of them landed on the board.
    private boolean advanceIncomingPieces() {
        stillFalling = false;
        boolean result = false;
        for (int row = 0; row < 396; row += 66) {
            for (int column = 0; column < 66; column += 11) {
                // Only anchor parts (offset 9 = 0) move. Offset 8 is their vertical position,
                // advanced by 20 per call.
                if (fallingCells[row + column] != -1 && fallingCells[row + column + 9] == 0) {
                    fallingCells[row + column + 8] += 20;
                    int emptySpace = this.boardHeight;
                    int targetIndex = 6;
                    int scanRow = 0;

                    // Finds the first row from the top (row 0) whose offset 0 is set. For example,
                    // with cellSize 40 and row 4 occupied, emptySpace is 160; the piece lands once
                    // its position reaches 120, is clamped to 120, and is placed in row 3.
                    for (int r = 0; r < 6; r++) {
                        if (boardCells[scanRow + column] != -1) {
                            targetIndex = r;
                            emptySpace = r * cellSize;
                            break;
                        }
                        scanRow += 66;
                    }

                    boolean reached = false;
                    // The column is filled to the top, so every falling cell in it is dropped.
                    if (emptySpace == 0) {
                        for (int r = 0; r < 396; r += 66) {
                            if (fallingCells[r + column] != -1) {
                                for (int i = 0; i < 11; i++) {
                                    fallingCells[r + column + i] = -1;
                                }
                            }
                        }
                    } else if (emptySpace != 6 * cellSize
                            && fallingCells[row + column + 8] >= emptySpace - cellSize) {
                        fallingCells[row + column + 8] = emptySpace - cellSize;
                        if (emptySpace > 0) {
                            reached = true;
                        }
                    } else if (fallingCells[row + column + 8] >= 5 * cellSize) {
                        reached = true;
                    }

                    if (reached) {
                        if (fallingCells[row + column + 9] == 0) {
                            movePiece(targetIndex - 1, row, column);
                            result = true;
                        }
                    } else if (fallingCells[row + column + 8] >= -cellSize) {
                        stillFalling = true;
                    }
                }
            }
        }
        refillFalling = stillFalling;
        return result;
    }


    /**
     * targetIndex is a board row from 0 to 5; sourceIndex is a row offset (a multiple of 66);
     * column is a cell offset. Offset 2 gives the shape: 0 single, 1 adds the row above, 2 adds
     * the next column, 3 adds both. Offset 9 of each copy marks its part (1 next column, 2 above,
     * 3 diagonal) so that only the anchor is moved or counted later. targetIndex is never
     * negative, because a column whose top row is occupied is emptied before landing.
     */
    private void movePiece(int targetIndex, int sourceIndex, int column) {
        int reachedTop = 0;
        for (int i = 0; i < 11; i++) boardCells[targetIndex * 66 + column + i] = fallingCells[sourceIndex + column + i];
        // For example, targetIndex 3 with column 22 gives base 220, offset 7 = 2 * cellSize and
        // offset 8 = 3 * cellSize.
        boardCells[targetIndex * 66 + column + 6] = 15;
        boardCells[targetIndex * 66 + column + 7] = column / 11 * cellSize;
        boardCells[targetIndex * 66 + column + 8] = targetIndex * cellSize;
        if (fallingCells[sourceIndex + column + 2] == 0) {
            removeIncomingCell(column);
            return;
        }
        if (fallingCells[sourceIndex + column + 2] == 1) {
            // The top row has no row above it, so shape 1 becomes a single cell there, and shape 3
            // becomes shape 2 below.
            if (targetIndex < 1) {
                boardCells[targetIndex * 66 + column + 2] = 0;
            } else {
                for (int i = 0; i < 11; i++) {
                    boardCells[(targetIndex - 1) * 66 + column + i] = boardCells[targetIndex * 66 + column + i];
                }
                boardCells[(targetIndex - 1) * 66 + column + 9] = 2;
                boardCells[(targetIndex - 1) * 66 + column + 8] = (targetIndex - 1) * cellSize;
                if (targetIndex - 1 <= 0) reachedTop = 1;
            }
        } else if (fallingCells[sourceIndex + column + 2] == 2) {
            for (int i = 0; i < 11; i++) {
                boardCells[targetIndex * 66 + column + 11 + i] = boardCells[targetIndex * 66 + column + i];
            }
            boardCells[targetIndex * 66 + column + 11 + 9] = 1;
            if (targetIndex <= 0) reachedTop = 1;
        } else if (fallingCells[sourceIndex + column + 2] == 3) {
            if (targetIndex < 1) {
                boardCells[targetIndex * 66 + column + 2] = 2;
                for (int i = 0; i < 11; i++) {
                    boardCells[targetIndex * 66 + column + 11 + i] = boardCells[targetIndex * 66 + column + i];
                }
                boardCells[targetIndex * 66 + column + 11 + 9] = 1;
                boardCells[targetIndex * 66 + column + 11 + 2] = 2;
            } else {
                for (int i = 0; i < 11; i++) {
                    boardCells[targetIndex * 66 + column + 11 + i] = boardCells[targetIndex * 66 + column + i];
                    boardCells[(targetIndex - 1) * 66 + column + i] = boardCells[targetIndex * 66 + column + i];
                    boardCells[(targetIndex - 1) * 66 + column + 11 + i] = boardCells[targetIndex * 66 + column + i];
                }
                boardCells[targetIndex * 66 + column + 11 + 9] = 1;
                boardCells[(targetIndex - 1) * 66 + column + 9] = 2;
                boardCells[(targetIndex - 1) * 66 + column + 11 + 9] = 3;
                if (targetIndex - 1 <= 0) reachedTop = 1;
            }
        }
        // One falling cell is removed per part in each column: two for shape 1, one per column for
        // shape 2, two per column for shape 3. When the piece touches row 0, all remaining falling
        // cells in those columns are removed too. Each loop ends because every call clears one
        // entry.
        if (fallingCells[sourceIndex + column + 2] == 1) {
            removeIncomingCell(column);
            removeIncomingCell(column);
            if (reachedTop == 1) {
                while (fallingCells[sourceIndex + column] != -1) removeIncomingCell(column);
                return;
            }
            return;
        }
        if (fallingCells[sourceIndex + column + 2] == 2) {
            removeIncomingCell(column);
            removeIncomingCell(column + 11);
            if (reachedTop == 1) {
                while (fallingCells[sourceIndex + column] != -1) removeIncomingCell(column);
                while (fallingCells[sourceIndex + column + 11] != -1) removeIncomingCell(column + 11);
                return;
            }
            return;
        }
        if (fallingCells[sourceIndex + column + 2] == 3) {
            removeIncomingCell(column);
            removeIncomingCell(column);
            removeIncomingCell(column + 11);
            removeIncomingCell(column + 11);
            if (reachedTop == 1) {
                while (fallingCells[sourceIndex + column] != -1) removeIncomingCell(column);
                while (fallingCells[sourceIndex + column + 11] != -1) removeIncomingCell(column + 11);
            }
        }
    }


    // Removes the topmost falling cell of the given column.
    private void removeIncomingCell(int column) {
        // fallingCounts is indexed by column number and never drops below 0.
        if (fallingCounts[column / 11] > 0) fallingCounts[column / 11]--;
        for (int row = 0; row < 396; row += 66) {
            if (fallingCells[row + column] != -1) {
                for (int i = 0; i < 11; i++) fallingCells[row + column + i] = -1;
                return;
            }
        }
    }


    // True when some value lies on three settled cells, or when no settled cell is left.
    private boolean isSolvable() {
        // Only anchor cells (offset 9 = 0) are counted, so a multi-cell piece counts once. Offset
        // 0 values index settledColorCounts. An early true return leaves boardCleared false.
        for (int i = 0; i < colorCount; i++) settledColorCounts[i] = 0;
        boardCleared = true;
        for (int i = 0; i < 396; i += 11) {
            int value;
            if ((value = boardCells[i]) != -1 && boardCells[i + 9] == 0) {
                boardCleared = false;
                settledColorCounts[value]++;
                if (settledColorCounts[value] == 3) return true;
            }
        }
        levelWon = boardCleared;
        return boardCleared;
    }

/**
 * Board state lives in boardCells: cell (row, col) starts at row * 66 + col * 11, so index 0..395.
 * Offset 0 is the tile (-1 when empty), 1 a per-column drop scratch value, 2 the block kind, 6 the
 * animation state, 7 and 8 pixel x and y, 9 the part flag. For kinds 1..3, bit 0 of the part flag
 * marks the right column of the block and bit 1 the top row.
 */


    /**
     * Removes every cell in state 12, scanning rows bottom to top and columns left to right, and
     * counts each one in clearedCount.
     */
    private void removeClearedCells() {
        int i = 1;
        for (int i2 = 330; i2 > -1; i2 -= 66) {
            for (int i3 = 0; i3 < 66; i3 += 11) {
                if (this.boardCells[i2 + i3 + 6] == 12) {
                    int i4 = this.boardCells[i2 + i3 + 9];
                    int i5 = this.boardCells[i2 + i3 + 2];
                    if (i5 != 2 && i5 != 1) {
                        // Only part 0 of a block is counted, so a two- or four-cell block takes
                        // one off its counter. Neither counter goes below 0.
                        if (i5 == 3 && this.squareBlockCount > 0 && i4 == 0) {
                            this.squareBlockCount--;
                        }
                    } else if (this.twoCellBlockCount > 0 && i4 == 0) {
                        this.twoCellBlockCount--;
                    }
                    // drop targets are worked out once, on the first cleared cell found
                    if (i != 0) {
                        i = 0;
                        computeDropTargets();
                        // Per column, pulls each -1 slot of offset 1 up to the nearest non-empty
                        // value above it, so offset 1 ends up stacked at the bottom.
                        for (int i6 = 0; i6 < 66; i6 += 11) {
                            int i7 = 0;
                            column:
                            for (int i8 = 330; i8 > -1; i8 -= 66) {
                                if (this.boardCells[i8 + i6 + 1] == -1) {
                                    // i7 is where the upward search resumes. It starts one row
                                    // above i8, or continues above the slot that was last emptied.
                                    if (i7 < i8) {
                                        i7 = i8 > 0 ? i8 - 66 : 0;
                                    } else {
                                        i7 = i7 > 0 ? i7 - 66 : 0;
                                    }
                                    if (i7 != i8) {
                                        for (int i9 = i7; i9 > -1; i9 -= 66) {
                                            i7 = i9;
                                            if (this.boardCells[i7 + i6 + 1] != -1) {
                                                this.boardCells[i8 + i6 + 1] = this.boardCells[i7 + i6 + 1];
                                                this.boardCells[i7 + i6 + 1] = -1;
                                                continue column;
                                            }
                                        }
                                        continue column;
                                    }
                                    // Only reached when i8 is the top row, which has nothing above
                                    // it.
                                    break;
                                }
                            }
                        }
                    }
                    clearCell(i2 + i3);
                    this.boardCells[i2 + i3 + 6] = -1;
                    this.clearedCount++;
                }
            }
        }
    }


    /**
     * Fills offset 1 for every cell. Cells being cleared or empty get -1. Single-cell kinds (0,
     * 5..8) copy their tile only when settled (state -1 or 15). Everything else gets 8.
     */
    private void computeDropTargets() {
        for (int i = 0; i < 66; i += 11) {
            for (int i2 = 0; i2 < 396; i2 += 66) {
                int i3 = this.boardCells[i2 + i + 2];
                if (this.boardCells[i2 + i + 6] == 12 || this.boardCells[i2 + i] == -1) {
                    this.boardCells[i2 + i + 1] = -1;
                } else if (i3 == 0 || i3 == 5 || i3 == 6 || i3 == 7 || i3 == 8) {
                    if (this.boardCells[i2 + i + 6] == -1 || this.boardCells[i2 + i + 6] == 15) {
                        this.boardCells[i2 + i + 1] = this.boardCells[i2 + i];
                    } else {
                        this.boardCells[i2 + i + 1] = 8;
                    }
                } else {
                    this.boardCells[i2 + i + 1] = 8;
                }
            }
        }
    }


    private void stopClock() {
        if (this.clockRunning) {
            this.stoppedAtMillis = System.currentTimeMillis();
            this.clockRunning = false;
        }
    }


    /**
     * Adds the time since stoppedAtMillis to all three accumulators, so stopClock must have run
     * since the last pause.
     */
    public final void resumeClock() {
        if (!this.clockRunning) {
            this.resumedAtMillis = System.currentTimeMillis();
            long j = this.resumedAtMillis - this.stoppedAtMillis;
            this.lastDrainTime += j;
            this.elapsedMillis += j;
            this.elapsedMs += j;
            this.clockRunning = true;
        }
    }


    /**
     * Drops blocks whose cells below are empty or being cleared. Only anchor cells (part 0) are
     * moved, and each one takes its partner cells with it.
     */
    private void startFalling() {
        // Pixel y of row 4. Row 5 cannot fall, so the scan starts one row up. With cellSize 20
        // this is 80.
        int i = 4 * this.cellSize;
        int i3 = 264;
        while (i3 > -1) {
            int i4 = 0;
            int i6 = 0;
            while (i6 < 66) {
                int i7 = this.boardCells[i3 + i6];
                int i8 = this.boardCells[i3 + i6 + 2];
                int i9 = this.boardCells[i3 + i6 + 9];
                int i10 = this.boardCells[i3 + i6 + 6];
                int i11 = this.boardCells[i3 + 66 + i6];
                int i12 = this.boardCells[i3 + 66 + i6 + 6];
                // Only settled or idle states may start a fall.
                if (i7 != -1 && i9 == 0 && (i10 == -1 || i10 == 11 || i10 == 10 || i10 == 7 || i10 == 15)) {
                    if (i11 == -1 || i12 == 12) {
                        int i13 = i3 + 66;
                        // Walks down through empty cells. i13 stops at row 5 (index 330) at most.
                        while (i13 < 330 && this.boardCells[i13 + 66 + i6] == -1) {
                            i13 += 66;
                        }
                        // Kinds 2 and 3 also cover the column to the right, so the fall is limited
                        // to the smaller drop of the two columns.
                        if (i8 == 2 || i8 == 3) {
                            int i14 = i3;
                            if (this.boardCells[i14 + i6 + 11] != -1) {
                                while (i14 < 330 && this.boardCells[i14 + 66 + i6 + 11] == -1) {
                                    i14 += 66;
                                }
                            } else {
                                i14 -= 66;
                            }
                            if (i13 > i14) {
                                i13 = i14;
                            }
                        }
                        // moveCell clears its source, so a move onto the same index would wipe the
                        // cell.
                        if (i13 != i3) {
                            // x and y keep the old position with state 13, so updateFalling
                            // animates from there down to the new row.
                            this.boardCells[i3 + i6 + 6] = 13;
                            this.boardCells[i3 + i6 + 7] = i4;
                            this.boardCells[i3 + i6 + 8] = i;
                            // The anchor moves first. Its old slot is then free for the partner
                            // above, which lands there when the block drops by exactly one row.
                            moveCell(i3 + i6, i13 + i6);
                            if (i8 == 2) {
                                this.boardCells[i3 + i6 + 11 + 6] = 13;
                                this.boardCells[i3 + i6 + 11 + 7] = i4 + this.cellSize;
                                this.boardCells[i3 + i6 + 11 + 8] = i;
                                moveCell(i3 + i6 + 11, i13 + i6 + 11);
                            } else if (i8 == 1) {
                                this.boardCells[(i3 + i6) - 66 + 6] = 13;
                                this.boardCells[((i3 + i6) - 66) + 7] = i4;
                                this.boardCells[((i3 + i6) - 66) + 8] = i - this.cellSize;
                                moveCell(i3 + i6 + (-66), (i13 + i6) - 66);
                            } else if (i8 == 3) {
                                this.boardCells[(i3 + i6) - 66 + 6] = 13;
                                this.boardCells[((i3 + i6) - 66) + 7] = i4;
                                this.boardCells[((i3 + i6) - 66) + 8] = i - this.cellSize;
                                moveCell(i3 + i6 + (-66), (i13 + i6) - 66);
                                this.boardCells[i3 + i6 + 11 + 6] = 13;
                                this.boardCells[i3 + i6 + 11 + 7] = i4 + this.cellSize;
                                this.boardCells[i3 + i6 + 11 + 8] = i;
                                moveCell(i3 + i6 + 11, i13 + i6 + 11);
                                this.boardCells[(i3 + i6) - 66 + 11 + 6] = 13;
                                this.boardCells[((i3 + i6) - 66) + 11 + 7] = i4 + this.cellSize;
                                this.boardCells[((i3 + i6) - 66) + 11 + 8] = i - this.cellSize;
                                moveCell(i3 + i6 + (-66) + 11, (i13 + i6) - 66 + 11);
                            }
                        }
                    }
                }
                i6 += 11;
                i4 += this.cellSize;
            }
            i3 -= 66;
            i -= this.cellSize;
        }
    }


    /**
     * Moves each sliding cell 18 px per call toward its own column or row pixel. States 2/3 move x
     * left/right and 1/4 move y down/up. On arrival a cell snaps and becomes state 10. Returns
     * true while any cell is still short.
     */
    private boolean updateSlide() {
        int i = 0;
        int i2 = 0;
        boolean z = false;
        int i3 = 0;
        int i4 = 0;
        while (i < 36) {
            if (this.boardCells[i2] != -1) {
                int i5 = this.boardCells[i2 + 6];
                if (i5 == 2) {
                    boolean z2 = true;
                    this.boardCells[i2 + 7] -= 18;
                    if (this.boardCells[i2 + 7] <= i3 * this.cellSize) {
                        this.boardCells[i2 + 7] = i3 * this.cellSize;
                        this.boardCells[i2 + 6] = 10;
                        // A cell that arrives leaves the running flag as it was.
                        z2 = z;
                    }
                    z = z2;
                } else if (i5 == 1) {
                    boolean z3 = true;
                    this.boardCells[i2 + 8] += 18;
                    if (this.boardCells[i2 + 8] >= i4 * this.cellSize) {
                        this.boardCells[i2 + 8] = i4 * this.cellSize;
                        this.boardCells[i2 + 6] = 10;
                        z3 = z;
                    }
                    z = z3;
                } else if (i5 == 3) {
                    boolean z4 = true;
                    this.boardCells[i2 + 7] += 18;
                    if (this.boardCells[i2 + 7] >= i3 * this.cellSize) {
                        this.boardCells[i2 + 7] = i3 * this.cellSize;
                        this.boardCells[i2 + 6] = 10;
                        z4 = z;
                    }
                    z = z4;
                } else if (i5 == 4) {
                    boolean z5 = true;
                    this.boardCells[i2 + 8] -= 18;
                    if (this.boardCells[i2 + 8] <= i4 * this.cellSize) {
                        this.boardCells[i2 + 8] = i4 * this.cellSize;
                        this.boardCells[i2 + 6] = 10;
                        z5 = z;
                    }
                    z = z5;
                }
            }
            i2 += 11;
            i3++;
            if (i3 == 6) {
                i4++;
                i3 = 0;
            }
            i++;
        }
        return z;
    }


    /**
     * True if the region holds more than one anchor tile, or at least one anchor and one empty
     * cell. Non-anchor parts count as neither.
     */
    public final boolean hasMixedCells() {
        int i = this.selectionRow * 66;
        int i2 = this.selectionCol * 11;
        int i3 = 0;
        int i4 = 0;
        for (int i7 = this.selectionRow; i7 < this.endRow; i7++) {
            int i5 = i2;
            for (int i6 = this.selectionCol; i6 < this.endCol; i6++) {
                if (this.boardCells[i + i5] != -1 && this.boardCells[i + i5 + 9] == 0) {
                    i3++;
                    if (i3 > 1) {
                        return true;
                    }
                } else if (this.boardCells[i + i5] == -1) {
                    i4++;
                }
                i5 += 11;
            }
            i += 66;
        }
        // A single anchor with no empty cell, or no anchor at all, gives false.
        return (i3 <= 0 || i4 <= 0) ? false : true;
    }


    /**
     * Advances the turn angle in turnAngle by 30 per call. From 0, a targetAngle of 90 is reached on the
     * third call. Returns false once the turn has ended.
     */
    private boolean advanceRotation() {
        this.turnAngle += 30;
        int i2 = this.selectionRow * 66;
        int i3 = this.endRow * 66;
        int i4 = this.selectionCol * 11;
        int i5 = this.endCol * 11;
        // An empty cursor region falls back to the saved region.
        if (i2 == i3 && i4 == i5) {
            i2 = this.savedRow * 66;
            i3 = this.savedEndRow * 66;
            i4 = this.savedCol * 11;
            i5 = this.savedEndCol * 11;
        }
        // Final step: clamp, then rotate each single-cell kind one quarter (5→6→8→7→5) and reset
        // its state.
        if (this.turnAngle >= this.targetAngle) {
            this.turnAngle = this.targetAngle;
            for (int i6 = i2; i6 < i3; i6 += 66) {
                for (int i8 = i4; i8 < i5; i8 += 11) {
                    int i10 = this.boardCells[i6 + i8 + 2];
                    if (i10 == 5) {
                        this.boardCells[i6 + i8 + 2] = 6;
                    } else if (i10 == 6) {
                        this.boardCells[i6 + i8 + 2] = 8;
                    } else if (i10 == 7) {
                        this.boardCells[i6 + i8 + 2] = 5;
                    } else if (i10 == 8) {
                        this.boardCells[i6 + i8 + 2] = 7;
                    }
                    this.boardCells[i6 + i8 + 6] = -1;
                }
            }
            return false;
        }
        int i11 = this.endCol - this.selectionCol;
        // angle within the current quarter turn
        int angle = this.turnAngle;
        if (this.turnAngle >= 270) {
            angle -= 270;
        } else if (this.turnAngle >= 180) {
            angle -= 180;
        } else if (this.turnAngle >= 90) {
            angle -= 90;
        }
        // 16.16 fixed point, as fixedMultiply takes it. The >> 16 below returns to pixels.
        int i15 = angle << 16;
        int i16 = this.selectionCol + (i11 / 2);
        // The row centre also uses the column count i11, so the region is taken as square.
        int i17 = this.selectionRow + (i11 / 2);
        for (int i18 = this.selectionRow; i18 < this.endRow; i18++) {
            for (int i20 = this.selectionCol; i20 < this.endCol; i20++) {
                int i21 = (i18 * 66) + (i20 * 11);
                int i22 = 0;
                // With an even width the pivot sits on the corner between the middle cells. For
                // width 2 starting at column 0, column 0 gets an offset of cellSize - cellSize / 2
                // from the pivot.
                if (i11 % 2 == 0) {
                    i22 = -(this.cellSize / 2);
                }
                int i23 = ((i16 - i20) * this.cellSize) + i22;
                int i24 = ((i17 - i18) * this.cellSize) + i22;
                int fixedMultiply = (fixedMultiply(i23 << 16, cosineFixed(i15)) + fixedMultiply(i24 << 16, -sineFixed(i15))) >> 16;
                int fixedMultiply2 = (fixedMultiply(i23 << 16, sineFixed(i15)) + fixedMultiply(i24 << 16, cosineFixed(i15))) >> 16;
                this.boardCells[i21 + 6] = 5;
                // Cell pixel position plus its offset from the pivot, minus that offset turned by
                // the angle.
                this.boardCells[i21 + 7] = (-fixedMultiply) + i23 + (i20 * this.cellSize);
                this.boardCells[i21 + 8] = (-fixedMultiply2) + i24 + (i18 * this.cellSize);
            }
        }
        return true;
    }


    /**
     * Moves falling cells (states 13 and 14) down 20 px per call. On reaching their row they snap
     * and become state 15. Returns true while any cell is still falling.
     */
    private boolean updateFalling() {
        boolean z = false;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        while (i < 36) {
            if (this.boardCells[i4 + 6] == 13 || this.boardCells[i4 + 6] == 14) {
                this.boardCells[i4 + 8] = this.boardCells[i4 + 8] + 20;
                if (this.boardCells[i4 + 8] >= i2 * this.cellSize) {
                    this.boardCells[i4 + 8] = i2 * this.cellSize;
                    this.boardCells[i4 + 6] = 15;
                } else {
                    z = true;
                }
            }
            i4 += 11;
            i3++;
            if (i3 == 6) {
                i2++;
                i3 = 0;
            }
            i++;
        }
        return z;
    }


    /**
     * Resets a cell to empty. Offsets 1 and 10 are left as they are.
     */
    private void clearCell(int i) {
        this.boardCells[i] = -1;
        this.boardCells[i + 9] = 0;
        this.boardCells[i + 2] = 0;
        this.boardCells[i + 6] = -1;
        this.boardCells[i + 3] = 0;
        this.boardCells[i + 4] = 0;
        this.boardCells[i + 5] = 0;
        this.boardCells[i + 7] = 0;
        this.boardCells[i + 8] = 0;
    }


    /**
     * Only the first anchor cell found in state 12 decides the result. With none, the result is
     * true.
     */
    private boolean isClearingDone() {
        for (int i = 0; i < 396; i += 11) {
            if (this.boardCells[i + 9] == 0 && this.boardCells[i + 6] == 12) {
                if (this.boardCells[i + 6] == 12 && this.boardCells[i + 2] == 5) {
                    // Kind 5 waits until charmClearFrame reaches 15. Setting it to -1 lets later
                    // calls pass at once.
                    if (this.charmClearFrame < 15 && this.charmClearFrame != -1) {
                        return false;
                    }
                    this.charmClearFrame = -1;
                    return true;
                } else if (this.boardCells[i + 3] <= 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Copies offsets 0 and 2..9, then clears the source. i must differ from i2, or the copy is
     * wiped.
     */
    private void moveCell(int i, int i2) {
        this.boardCells[i2] = this.boardCells[i];
        this.boardCells[i2 + 9] = this.boardCells[i + 9];
        this.boardCells[i2 + 2] = this.boardCells[i + 2];
        this.boardCells[i2 + 6] = this.boardCells[i + 6];
        this.boardCells[i2 + 3] = this.boardCells[i + 3];
        this.boardCells[i2 + 4] = this.boardCells[i + 4];
        this.boardCells[i2 + 5] = this.boardCells[i + 5];
        this.boardCells[i2 + 7] = this.boardCells[i + 7];
        this.boardCells[i2 + 8] = this.boardCells[i + 8];
        clearCell(i);
    }


    /**
     * Swaps the two cells over offsets 0 and 2..9. Nothing happens when both are empty.
     */
    private void swapCells(int i, int i2, int i3, int i4) {
        int i5 = i + i2;
        int i6 = i3 + i4;
        if (this.boardCells[i5] != -1 || this.boardCells[i6] != -1) {
            int i7 = this.boardCells[i5];
            int i8 = this.boardCells[i5 + 9];
            int i9 = this.boardCells[i5 + 2];
            int i10 = this.boardCells[i5 + 4];
            int i11 = this.boardCells[i5 + 5];
            int i12 = this.boardCells[i5 + 6];
            int i13 = this.boardCells[i5 + 3];
            int i14 = this.boardCells[i5 + 7];
            int i15 = this.boardCells[i5 + 8];
            this.boardCells[i5] = this.boardCells[i6];
            this.boardCells[i5 + 9] = this.boardCells[i6 + 9];
            this.boardCells[i5 + 2] = this.boardCells[i6 + 2];
            this.boardCells[i5 + 6] = this.boardCells[i6 + 6];
            this.boardCells[i5 + 3] = this.boardCells[i6 + 3];
            this.boardCells[i5 + 4] = this.boardCells[i6 + 4];
            this.boardCells[i5 + 5] = this.boardCells[i6 + 5];
            this.boardCells[i5 + 7] = this.boardCells[i6 + 7];
            this.boardCells[i5 + 8] = this.boardCells[i6 + 8];
            this.boardCells[i6] = i7;
            this.boardCells[i6 + 9] = i8;
            this.boardCells[i6 + 2] = i9;
            this.boardCells[i6 + 6] = i12;
            this.boardCells[i6 + 3] = i13;
            this.boardCells[i6 + 4] = i10;
            this.boardCells[i6 + 5] = i11;
            this.boardCells[i6 + 7] = i14;
            this.boardCells[i6 + 8] = i15;
        }
    }


    /**
     * Mirrors the cursor region: left-right for action 0 or 2, top-bottom for action 1 or 3.
     * Returns true if the region holds any tile.
     */
    public final boolean mirrorRegion() {
        boolean z = false;
        if (this.action == 0 || this.action == 2) {
            int i2 = 0;
            while (i2 < this.endRow - this.selectionRow) {
                int i3 = this.selectionCol;
                int i4 = this.endCol - 1;
                int i5 = (this.selectionRow + i2) * 66;
                int i6 = i3 * 11;
                int i7 = i4 * 11;
                for (int i8 = 0; i8 < (this.endCol - this.selectionCol) / 2; i8++) {
                    // States and positions are set before the swap, so they travel with the tiles.
                    // Each tile then slides from its old pixel position to its new slot.
                    this.boardCells[i5 + i6 + 6] = 3;
                    this.boardCells[i5 + i6 + 7] = i3 * this.cellSize;
                    this.boardCells[i5 + i6 + 8] = (this.selectionRow + i2) * this.cellSize;
                    this.boardCells[i5 + i7 + 6] = 2;
                    this.boardCells[i5 + i7 + 7] = i4 * this.cellSize;
                    this.boardCells[i5 + i7 + 8] = (this.selectionRow + i2) * this.cellSize;
                    swapCells(i5, i6, i5, i7);
                    i3++;
                    i4--;
                    i7 -= 11;
                    i6 += 11;
                }
                // With an odd width the loop stops on the middle column, whose x is set to its own
                // column.
                if (i6 == i7) {
                    this.boardCells[i5 + i7 + 7] = i4 * this.cellSize;
                }
                i2++;
            }
            int i9 = this.selectionCol * 11;
            int i10 = this.endCol * 11;
            for (int i11 = this.selectionRow * 66; i11 < this.endRow * 66; i11 += 66) {
                for (int i12 = i9; i12 < i10; i12 += 11) {
                    if (this.boardCells[i11 + i12] != -1) {
                        z = true;
                    }
                    if (this.boardCells[i11 + i12 + 2] != 0) {
                        // A left-right mirror swaps the two halves of a block: part flag XOR 1
                        // (0↔1, 2↔3). The top-bottom branch uses XOR 2.
                        if (this.boardCells[i11 + i12 + 2] == 2) {
                            if (this.boardCells[i11 + i12 + 9] == 1) {
                                this.boardCells[i11 + i12 + 9] = 0;
                            } else {
                                this.boardCells[i11 + i12 + 9] = 1;
                            }
                            // Kinds 2 and 3 are shifted one cell left in x after the swap.
                            this.boardCells[i11 + i12 + 7] -= this.cellSize;
                        } else if (this.boardCells[i11 + i12 + 2] == 3) {
                            if (this.boardCells[i11 + i12 + 9] == 1) {
                                this.boardCells[i11 + i12 + 9] = 0;
                            } else if (this.boardCells[i11 + i12 + 9] == 3) {
                                this.boardCells[i11 + i12 + 9] = 2;
                            } else if (this.boardCells[i11 + i12 + 9] == 2) {
                                this.boardCells[i11 + i12 + 9] = 3;
                            } else {
                                this.boardCells[i11 + i12 + 9] = 1;
                            }
                            this.boardCells[i11 + i12 + 7] -= this.cellSize;
                        }
                    }
                    spreadSlideState(i11 + i12);
                }
            }
        } else if (this.action == 3 || this.action == 1) {
            int i16 = 0;
            while (i16 < this.endCol - this.selectionCol) {
                int i17 = this.selectionRow;
                int i18 = this.endRow - 1;
                int i19 = (this.selectionCol + i16) * 11;
                int i20 = i17 * 66;
                int i21 = i18 * 66;
                for (int i22 = 0; i22 < (this.endRow - this.selectionRow) / 2; i22++) {
                    this.boardCells[i20 + i19 + 6] = 1;
                    this.boardCells[i20 + i19 + 7] = (this.selectionCol + i16) * this.cellSize;
                    this.boardCells[i20 + i19 + 8] = i17 * this.cellSize;
                    this.boardCells[i21 + i19 + 6] = 4;
                    this.boardCells[i21 + i19 + 7] = (this.selectionCol + i16) * this.cellSize;
                    this.boardCells[i21 + i19 + 8] = i18 * this.cellSize;
                    swapCells(i20, i19, i21, i19);
                    i17++;
                    i21 -= 66;
                    i18--;
                    i20 += 66;
                }
                if (i20 == i21) {
                    this.boardCells[i21 + i19 + 8] = i18 * this.cellSize;
                }
                i16++;
            }
            for (int i23 = this.selectionRow * 66; i23 < this.endRow * 66; i23 += 66) {
                for (int i24 = this.selectionCol * 11; i24 < this.endCol * 11; i24 += 11) {
                    if (this.boardCells[i23 + i24] != -1) {
                        z = true;
                    }
                    if (this.boardCells[i23 + i24 + 2] != 0) {
                        if (this.boardCells[i23 + i24 + 2] == 1) {
                            if (this.boardCells[i23 + i24 + 9] == 2) {
                                this.boardCells[i23 + i24 + 9] = 0;
                            } else {
                                this.boardCells[i23 + i24 + 9] = 2;
                            }
                            this.boardCells[i23 + i24 + 8] += this.cellSize;
                        } else if (this.boardCells[i23 + i24 + 2] == 3) {
                            if (this.boardCells[i23 + i24 + 9] == 1) {
                                this.boardCells[i23 + i24 + 9] = 3;
                            } else if (this.boardCells[i23 + i24 + 9] == 3) {
                                this.boardCells[i23 + i24 + 9] = 1;
                            } else if (this.boardCells[i23 + i24 + 9] == 2) {
                                this.boardCells[i23 + i24 + 9] = 0;
                            } else {
                                this.boardCells[i23 + i24 + 9] = 2;
                            }
                            this.boardCells[i23 + i24 + 8] += this.cellSize;
                        }
                    }
                    spreadSlideState(i23 + i24);
                }
            }
        }
        return z;
    }


    /**
     * For blocks of kind 1..3 in a slide state (1..4), copies that state to the block's other
     * cells so they move together. Pairs also take this cell's cross-axis coordinate. Neighbours
     * are reached by ±11 and ±66 with no bounds check, so the whole block must lie on the board.
     */
    private void spreadSlideState(int i) {
        if (this.boardCells[i + 2] != 0) {
            int i2 = this.boardCells[i + 6];
            int i3 = this.boardCells[i + 2];
            int i4 = this.boardCells[i + 9];
            if (i2 == 1 || i2 == 2 || i2 == 4 || i2 == 3) {
                // Kind 3 part flag 0 is bottom-left, so its partners are above, above-right and
                // right. For a cell at index 66 they are 0, 11 and 77.
                if (i3 == 3) {
                    if (i4 == 0) {
                        this.boardCells[(i - 66) + 6] = i2;
                        this.boardCells[(i - 66) + 11 + 6] = i2;
                        this.boardCells[i + 11 + 6] = i2;
                    } else if (i4 == 1) {
                        this.boardCells[(i - 11) + 6] = i2;
                        this.boardCells[(i - 66) + 6] = i2;
                        this.boardCells[((i - 66) - 11) + 6] = i2;
                    } else if (i4 == 2) {
                        this.boardCells[i + 11 + 6] = i2;
                        this.boardCells[i + 66 + 6] = i2;
                        this.boardCells[i + 66 + 11 + 6] = i2;
                    } else {
                        this.boardCells[i + 66 + 6] = i2;
                        this.boardCells[(i - 11) + 6] = i2;
                        this.boardCells[(i + 66) - 11 + 6] = i2;
                    }
                } else if (i3 == 2) {
                    if (i4 == 0) {
                        this.boardCells[i + 11 + 6] = i2;
                        this.boardCells[i + 11 + 8] = this.boardCells[i + 8];
                    } else {
                        this.boardCells[(i - 11) + 6] = i2;
                        this.boardCells[(i - 11) + 8] = this.boardCells[i + 8];
                    }
                } else if (i3 == 1) {
                    if (i4 == 0) {
                        this.boardCells[(i - 66) + 6] = i2;
                        this.boardCells[(i - 66) + 7] = this.boardCells[i + 7];
                    } else {
                        this.boardCells[i + 66 + 6] = i2;
                        this.boardCells[i + 66 + 7] = this.boardCells[i + 7];
                    }
                }
            }
        }
    }


    /**
     * Runs once per frozen period: puts state 7 on the cursor region, or on the saved region when
     * the cursor region is empty, then clears frozen.
     */
    private void clearHighlights() {
        if (this.frozen) {
            int i = this.selectionRow * 66;
            int i2 = this.endRow * 66;
            int i3 = this.selectionCol * 11;
            int i4 = this.endCol * 11;
            if (i == i2 && i3 == i4) {
                i = this.savedRow * 66;
                i2 = this.savedEndRow * 66;
                i3 = this.savedCol * 11;
                i4 = this.savedEndCol * 11;
            }
            while (true) {
                int i5 = i;
                int i6 = i3;
                if (i5 >= i2) {
                    break;
                }
                while (i6 < i4) {
                    this.boardCells[i5 + i6 + 6] = 7;
                    i6 += 11;
                }
                i = i5 + 66;
            }
            this.frozen = false;
        }
    }


    // Rotates the cells of the selected area in place, then advances the state of multi-cell pieces.
    private boolean rotateRegion(boolean actualSwap) {
        // This is the row bound for starting cells: half the area's height past selectionRow, plus
        // one when endRow is odd. For example, selectionRow 0 and endRow 3 give 2, so rows 0 and 1
        // are scanned.
        int boardY = this.selectionRow + (endRow - this.selectionRow) / 2;
        int rowOffset = this.selectionRow * ROW_STRIDE;
        int colStart = this.selectionCol * CELL_SIZE_X;
        if (endRow % 2 != 0) {
            boardY++;
        }
        // VISITED must be 0 everywhere before rotating, because the cycle loop uses it as its stop
        // mark.
        for (int i = 0; i < LTH_BOARD_ARRAY; i += CELL_SIZE_X) {
            boardCells[i + CELL_VISITED] = 0;
        }

        // Starting cells come only from the upper rows. Every placed cell is marked VISITED, so a
        // cell reached again is skipped instead of being rotated twice.
        for (int row = this.selectionRow; row < boardY; row++) {
            int colOffset = colStart;
            for (int col = this.selectionCol; col < endCol; col++) {
                if (boardCells[rowOffset + colOffset + CELL_VISITED] != 1) {
                    for (int k = 0; k < CELL_SIZE_X; k++) {
                        cellScratch[k] = boardCells[rowOffset + colOffset + k];
                    }
                    // A cell at (row, col) goes to (col - selectionCol + selectionRow, endCol - 1 -
                    // (row - selectionRow)), a quarter turn clockwise. This stays inside the area
                    // only when the area is square, that is, when endRow - selectionRow equals
                    // endCol - selectionCol. The flat index is row * ROW_STRIDE + col * CELL_SIZE_X.
                    int newBoardX = col - this.selectionCol + this.selectionRow;
                    int newBoardY = endCol - 1 - (row - this.selectionRow);
                    // Follows one rotation cycle. The cell held in cellScratch is swapped into its
                    // destination, the displaced cell becomes the next one to place, and the loop
                    // stops at the first destination already marked VISITED. The start cell is not
                    // marked beforehand, so the cycle ends by filling it and then stops at the
                    // next destination. On a 3x3 area at (0,0) the cycle is (0,0) to (0,2) to
                    // (2,2) to (2,0) and back to (0,0).
                    for (int id = (newBoardX * SIZE + newBoardY) * CELL_SIZE_X; boardCells[id + CELL_VISITED] == 0;
                            id = (newBoardX * SIZE + newBoardY) * CELL_SIZE_X) {
                        for (int k = 0; k < CELL_SIZE_X; k++) {
                            cellSwap[k] = boardCells[id + k];
                        }
                        for (int k = 0; k < CELL_SIZE_X; k++) {
                            boardCells[id + k] = cellScratch[k];
                        }
                        for (int k = 0; k < CELL_SIZE_X; k++) {
                            cellScratch[k] = cellSwap[k];
                        }
                        boardCells[id + CELL_VISITED] = 1;
                        int fromX = newBoardX;
                        newBoardX = newBoardY - this.selectionCol + this.selectionRow;
                        newBoardY = endCol - 1 - (fromX - this.selectionRow);
                    }
                }
                colOffset += CELL_SIZE_X;
            }
            rowOffset += ROW_STRIDE;
        }

        // The second pass updates multi-cell pieces after the turn. Stripe 1 and stripe 2 trade
        // places, and a stripe 3 cell's leaf steps 0, 2, 3, 1, 0. When a leaf returns to 0, the
        // cell copies type, shape, stripe, anim and VISITED from the cell one row up. Rows run top
        // to bottom, so that upper cell has already been updated in this pass.
        for (int j = this.selectionRow * ROW_STRIDE; j < endRow * ROW_STRIDE; j += ROW_STRIDE) {
            for (int i = this.selectionCol * CELL_SIZE_X; i < endCol * CELL_SIZE_X; i += CELL_SIZE_X) {
                if (boardCells[j + i + CELL_KIND] == 3) {
                    if (boardCells[j + i + CELL_PART] != 0) {
                        if (boardCells[j + i + CELL_PART] == 2) {
                            boardCells[j + i + CELL_PART] = 3;
                            continue;
                        }
                        if (boardCells[j + i + CELL_PART] == 3) {
                            boardCells[j + i + CELL_PART] = 1;
                            continue;
                        }
                        boardCells[j + i + CELL_PART] = 0;
                        boardCells[j + i + CELL_ANIM] = boardCells[j - ROW_STRIDE + i + CELL_ANIM];
                        boardCells[j + i + CELL_TYPE] = boardCells[j - ROW_STRIDE + i + CELL_TYPE];
                        boardCells[j + i + CELL_MATCH_TYPE] = boardCells[j - ROW_STRIDE + i + CELL_MATCH_TYPE];
                        boardCells[j + i + CELL_KIND] = boardCells[j - ROW_STRIDE + i + CELL_KIND];
                        boardCells[j + i + CELL_VISITED] = boardCells[j - ROW_STRIDE + i + CELL_VISITED];
                        continue;
                    }
                } else {
                    if (boardCells[j + i + CELL_KIND] == 1) {
                        boardCells[j + i + CELL_KIND] = 2;
                        if (boardCells[j + i + CELL_PART] == 2) {
                            boardCells[j + i + CELL_PART] = 1;
                            continue;
                        }
                        boardCells[j + i + CELL_PART] = 0;
                        continue;
                    }
                    if (boardCells[j + i + CELL_KIND] != 2) {
                        continue;
                    }
                    boardCells[j + i + CELL_KIND] = 1;
                    if (boardCells[j + i + CELL_PART] == 1) {
                        boardCells[j + i + CELL_PART] = 0;
                        // This cell first becomes stripe 1, leaf 0, but the copy from the row
                        // above then overwrites its stripe with that cell's value.
                        boardCells[j + i + CELL_ANIM] = boardCells[j - ROW_STRIDE + i + CELL_ANIM];
                        boardCells[j + i + CELL_TYPE] = boardCells[j - ROW_STRIDE + i + CELL_TYPE];
                        boardCells[j + i + CELL_MATCH_TYPE] = boardCells[j - ROW_STRIDE + i + CELL_MATCH_TYPE];
                        boardCells[j + i + CELL_KIND] = boardCells[j - ROW_STRIDE + i + CELL_KIND];
                        boardCells[j + i + CELL_VISITED] = boardCells[j - ROW_STRIDE + i + CELL_VISITED];
                        continue;
                    }
                }
                // This line is reached for a stripe 3 cell whose leaf was 0, and for a former
                // stripe 2 cell whose leaf was not 1.
                boardCells[j + i + CELL_PART] = 2;
            }
        }
        return true;
    }


    /**
     * Scans all 36 cells in row-major order and starts a search from each one. The direction picks
     * the counter: 0 uses countAdjacent, 1 uses countHorizontalRun (only while straightRunsOnly is set
     * and leaf is 0), 2 uses countVerticalPairRun (stripe 1 or 3, leaf 0), and 3 uses countHorizontalPairRun (stripe
     * 2 or 3, leaf 0). Direction 4 looks for a finished 2x2 group of charm pieces. Returns true if
     * any run of 3 or more was set to clear or the group was found.
     */
    private boolean resolveMatches(int direction) {
        boolean ret = false;
        int index = 0;
        int x = 0;
        int y = 0;
        int count = 0;
        boolean topLeft = false, topRight = false, bottomLeft = false, bottomRight = false;
        int value, type, anim;

        copyMatchValues(direction, 0);

        // x is the row and y the column. Both move with index: y wraps at SIZE, and x then goes to
        // the next row.
        for (int i = 0; i < LTH_GRID_CELLS; i++) {
            value = boardCells[index];
            anim = boardCells[index + CELL_KIND];
            type = boardCells[index + CELL_PART];
            // A cell that no counter looks at counts nothing, so an earlier run is not scored again.
            count = 0;

            if (direction != 4) {
                if (value != INVALID_CELL && value != TYPE_OF_CHARM) {
                    if (boardCells[index + CELL_ANIM] != STATE_CLEARING) {
                        if (direction == 1) {
                            if (this.straightRunsOnly && type == 0) {
                                count = countHorizontalRun(x, y, value, -1);
                            }
                        } else {
                            if (direction == 0) {
                                count = countAdjacent(x, y, value, -1);
                            } else {
                                if (direction == 2) {
                                    if (anim == 1 || anim == 3) {
                                        if (type == 0) {
                                            count = countVerticalPairRun(x, y, value, -1);
                                        } else {
                                            count = 0;
                                        }
                                    } else {
                                        count = 0;
                                    }
                                } else if (direction == 3) {
                                    if (anim == 2 || anim == 3) {
                                        if (type == 0) {
                                            count = countHorizontalPairRun(x, y, value, -1);
                                        } else {
                                            count = 0;
                                        }
                                    } else {
                                        count = 0;
                                    }
                                }
                            }
                        }
                        if (count >= 3) {
                            ret = true;
                            int score = 0;
                            int combo = 1;
                            int offset, p_x, p_y;
                            offset = p_x = p_y = 0;
                            this.maxCol = 0;
                            this.maxRow = 0;

                            for (int j = 0; j < LTH_GRID_CELLS; j++) {
                                // Only cells that the counter marked VISITED and whose CELL_TYPE
                                // equals the start cell's value are cleared. Cells already
                                // clearing are skipped, so a piece whose other half was cleared
                                // through its partner is counted once.
                                if (boardCells[offset + CELL_VISITED] == 1 && value == boardCells[offset + CELL_TYPE]) {
                                    if (boardCells[offset + CELL_ANIM] != STATE_CLEARING) {
                                        boardCells[offset + CELL_ANIM] = STATE_CLEARING;
                                        boardCells[offset + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                        boardCells[offset + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                        // The offsets keep the cell's pixel position. p_x is the
                                        // row and p_y the column, so row * cellSize goes to
                                        // OFFSET_Y and column * cellSize to OFFSET_X.
                                        boardCells[offset + CELL_OFFSET_Y] = p_x * this.cellSize;
                                        boardCells[offset + CELL_OFFSET_X] = p_y * this.cellSize;

                                        // Partner cells of multi-cell pieces clear together with
                                        // this cell, but they do not change piecesCleared or colorCounts.
                                        // The leaf decides which side the partner is on, and the
                                        // indexes are not range-checked. Stripe 2 uses the next
                                        // column (leaf 0) or the previous one. Stripe 1 uses the
                                        // row above (leaf 0) or the row below. Stripe 3 clears the
                                        // other three cells of its 2x2: up and right for leaf 0,
                                        // left and up for leaf 1, left and down for leaf 3,
                                        // otherwise down and right.
                                        if (boardCells[offset + CELL_KIND] != 0) {

                                            if (boardCells[offset + CELL_KIND] == 2) {

                                                this.twoCellBlocksCleared++;

                                                if (this.flipped) {
                                                    this.piecesClearedByFlip++;
                                                } else {
                                                    this.piecesClearedByTurn++;
                                                }

                                                if (boardCells[offset + CELL_PART] == 0) {
                                                    boardCells[offset + CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                    boardCells[offset + CELL_SIZE_X + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                    boardCells[offset + CELL_SIZE_X + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                    boardCells[offset + CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                    boardCells[offset + CELL_SIZE_X + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                } else {
                                                    boardCells[offset - CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                    boardCells[offset - CELL_SIZE_X + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                    boardCells[offset - CELL_SIZE_X + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                    boardCells[offset - CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                    boardCells[offset - CELL_SIZE_X + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                }

                                            } else {

                                                if (boardCells[offset + CELL_KIND] == 1) {

                                                    this.twoCellBlocksCleared++;

                                                    if (this.flipped) {
                                                        this.piecesClearedByFlip++;
                                                    } else {
                                                        this.piecesClearedByTurn++;
                                                    }

                                                    if (boardCells[offset + CELL_PART] == 0) {
                                                        boardCells[offset - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                        boardCells[offset - ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                        boardCells[offset - ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                        boardCells[offset - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                        boardCells[offset - ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                    } else {
                                                        boardCells[offset + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                        boardCells[offset + ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                        boardCells[offset + ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                        boardCells[offset + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                        boardCells[offset + ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                    }

                                                } else {

                                                    if (boardCells[offset + CELL_KIND] == 3) {
                                                        this.squareBlocksCleared++;

                                                        if (this.flipped) {
                                                            this.piecesClearedByFlip++;
                                                        } else {
                                                            this.piecesClearedByTurn++;
                                                        }
                                                        if (boardCells[offset + CELL_PART] == 0) {
                                                            boardCells[offset - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                            boardCells[offset - ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + CELL_SIZE_X + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                        } else if (boardCells[offset + CELL_PART] == 1) {
                                                            boardCells[offset - CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - CELL_SIZE_X + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                            boardCells[offset - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                            boardCells[offset - ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                        } else if (boardCells[offset + CELL_PART] == 3) {
                                                            boardCells[offset - CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - CELL_SIZE_X + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                            boardCells[offset + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                            boardCells[offset + ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                        } else {
                                                            boardCells[offset + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                            boardCells[offset + ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + CELL_SIZE_X + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (this.flipped) {
                                            this.piecesClearedByFlip++;
                                        } else {
                                            this.piecesClearedByTurn++;
                                        }
                                        this.piecesCleared++;

                                        // colorCounts[0] tracks all pieces and colorCounts[value] the
                                        // pieces of this type. Both drop once for each cell
                                        // cleared directly.
                                        this.colorCounts[0]--;
                                        this.colorCounts[value]--;
                                        // maxCol and maxRow end as the furthest column + 1 and
                                        // the furthest row + 1 among cells cleared by this run.
                                        // For example, cells in row 4, columns 1 to 3, give 4 and
                                        // 5.
                                        if (p_y + 1 > this.maxCol) {
                                            this.maxCol = p_y + 1;
                                        }
                                        if (p_x + 1 > this.maxRow) {
                                            this.maxRow = p_x + 1;
                                        }
                                    }
                                }
                                offset += CELL_SIZE_X;
                                p_y++;
                                if ((p_y %= SIZE) == 0) {
                                    p_x++;
                                    p_x %= SIZE;
                                }
                            }
                            // For a run of 3, the local score is 35 + 55 + 75 = 165.
                            // min_siz_increment becomes 160 at n = 0, so combo = 1 + 3 * 160 =
                            // 481. Every third piece raises the step by 80, and it reaches the
                            // MAX_COMBO cap of 240 at n = 3.
                            int min_siz = 15;
                            int min_siz_increment = 80;
                            for (int n = 0; n < count; n++) {
                                min_siz += 20;
                                score += min_siz;
                                if (n % 3 == 0) {
                                    min_siz_increment += 80;
                                    if (min_siz_increment > MAX_COMBO) {
                                        min_siz_increment = MAX_COMBO;
                                    }
                                }
                                combo += min_siz_increment;
                            }

                            // scorePercent acts as a percentage: 100 leaves both values
                            // unchanged, and 150 turns 481 into 721. Integer division truncates.
                            score = ((score * scorePercent) / 100);
                            combo = ((combo * scorePercent) / 100);
                            // The field score grows by combo only. The local score shadows it and
                            // feeds lightning energy alone.
                            this.score += combo;
                            if (this.score > 999999) {
                                this.score = 999999;
                            }

                            if (this.mode == MODE_ARCADE) {

                                this.energyScaled += toFixed(score);
                                this.energy = ((fixedDivide(this.energyScaled, this.drainMultiplier)));
                                if (this.energy > toFixed(maxEnergy)) {
                                    this.energy = toFixed(maxEnergy);
                                }
                                // This fires at most once, because shakingCellCount is zeroed the
                                // first time energyScaled passes the limit. Cells with anim 11 then
                                // become INVALID_CELL.
                                if (this.energyScaled > toFixed(BONUS_ENERGY_LIMIT) && this.shakingCellCount > 0) {
                                    this.shakingCellCount = 0;
                                    this.shakeThreshold = 200;
                                    this.shakeCellsPerDrain = 1;
                                    for (int j = 0; j < LTH_BOARD_ARRAY; j += CELL_SIZE_X) {
                                        if (boardCells[j + CELL_ANIM] == 11) {
                                            boardCells[j + CELL_ANIM] = INVALID_CELL;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // VISITED marks are cleared after any search that counted something, even one
                // shorter than 3. Otherwise a later run's clear pass would also take cells marked
                // by an earlier search.
                if (count > 0) {
                    for (int j = 0; j < LTH_BOARD_ARRAY; j += CELL_SIZE_X) {
                        if (boardCells[j + CELL_VISITED] == 1) {
                            boardCells[j + CELL_VISITED] = 0;
                        }
                    }
                }
                index += CELL_SIZE_X;
                y++;
                if ((y %= SIZE) == 0) {
                    x++;
                    x %= SIZE;
                }
            } else {
                // In direction 4, charm cells (type 7) with CELL_KIND 5 to 8 must sit as 5 6
                // over 7 8. Each corner cell checks its two neighbours inside the group and sets
                // one flag, and all four flags are needed.
                if (value == 7) {
                    if (anim == 7) {
                        // index / ROW_STRIDE is the row, and index % ROW_STRIDE / CELL_SIZE_X is
                        // the column. The column guard keeps index + CELL_SIZE_X from reading
                        // column 0 of the next row.
                        if (index / ROW_STRIDE != 0 && index % ROW_STRIDE / CELL_SIZE_X != 5) {
                            if (boardCells[index - ROW_STRIDE + CELL_KIND] == 5 && boardCells[index + CELL_SIZE_X + CELL_KIND] == 8) {
                                topLeft = true;
                            }
                        }
                    } else {
                        if (anim == 8) {
                            // index % ROW_STRIDE != 0 means the cell is not in column 0, so index
                            // - CELL_SIZE_X stays in the same row.
                            if (index / ROW_STRIDE != 0 && index % ROW_STRIDE != 0) {
                                if (boardCells[index - ROW_STRIDE + CELL_KIND] == 6 && boardCells[index - CELL_SIZE_X + CELL_KIND] == 7) {
                                    topRight = true;
                                }
                            }
                        } else {
                            if (anim == 5) {
                                if (index / ROW_STRIDE != 5 && index % ROW_STRIDE / CELL_SIZE_X != 5) {
                                    if (boardCells[index + ROW_STRIDE + CELL_KIND] == 7 && boardCells[index + CELL_SIZE_X + CELL_KIND] == 6) {
                                        bottomLeft = true;
                                    }
                                }
                            } else {
                                if (anim == 6) {
                                    if (index / ROW_STRIDE != 5 && index % ROW_STRIDE != 0) {
                                        if (boardCells[index + ROW_STRIDE + CELL_KIND] == 8 && boardCells[index - CELL_SIZE_X + CELL_KIND] == 5) {
                                            bottomRight = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                index += CELL_SIZE_X;
                y++;
                if ((y %= SIZE) == 0) {
                    x++;
                    x %= SIZE;
                }
            }
        }

        // Unless direction 4 found all four corners, only the result of the runs is returned.
        if (direction != 4 || !topRight || !topLeft || !bottomLeft || !bottomRight) {
            return ret;
        }

        ret = true;

        this.badgeCount++;
        x = y = count = 0;
        // Clears the first four type 7 cells in row-major order, then stops.
        for (int j = 0; j < LTH_BOARD_ARRAY; j += CELL_SIZE_X) {
            if (boardCells[j] == 7) {
                boardCells[j + CELL_ANIM] = STATE_CLEARING;
                boardCells[j + CELL_SHRINK_X] = ANIM_CLEAR_FRAMES;
                boardCells[j + CELL_SHRINK_Y] = ANIM_CLEAR_FRAMES;
                boardCells[j + CELL_OFFSET_Y] = x * this.cellSize;
                boardCells[j + CELL_OFFSET_X] = y * this.cellSize;
                count++;
                if (count == 4) {
                    break;
                }
            }
            y++;
            if ((y %= SIZE) == 0) {
                x++;
                x %= SIZE;
            }
        }
        this.flashEffect = false;
        flashEnabled = flashEffect;

        // Once lastCharmSetPlaced is set, the level stays the same and only enableEffect is set. Otherwise the
        // level advances, and bonusDelay and bonusFrame are recorded before startFalling is called.
        if (this.lastCharmSetPlaced) {
            this.enableEffect = true;
            levelWon = enableEffect;
            return ret;
        }
        this.clearCount++;
        this.gameLevel++;
        this.bonusDelay = this.levelTimerMs - this.levelTimerValue;
        this.bonusFrame = this.lightningTimer;
        this.startFalling();
        return ret;

    }


    /**
     * Recursively counts cells whose shape equals type, stepping to y - 1 and y + 1, which are
     * neighbouring columns in the same row. last 0 means the call arrived from y + 1 and last 2
     * means it arrived from y - 1; that step back is not taken, and -1 allows both directions.
     * Invalid or badge shapes and stripe 1 or 3 cells end the run. A stripe 2 cell with leaf 1
     * adds nothing itself, so a stripe 2 pair counts once.
     */
    private int countHorizontalRun(int x, int y, int type, int last) {

        int index = ((x * ROW_STRIDE) + (y * CELL_SIZE_X));
        int count = 0;

        if (boardCells[index + CELL_MATCH_TYPE] == INVALID_CELL || boardCells[index + CELL_MATCH_TYPE] == TYPE_BADGE) {
            return 0;
        }
        if (boardCells[index + CELL_KIND] == 1 || boardCells[index + CELL_KIND] == 3) {
            return 0;
        }
        if (type != boardCells[index + CELL_MATCH_TYPE]) {
            return 0;
        }
        int up = 0, down = 0;
        // VISITED marks the cells for the clear pass in resolveMatches.
        boardCells[index + CELL_VISITED] = 1;
        if (y > 0) {
            if (last != 2) {
                up = countHorizontalRun(x, (y - 1), type, 0);
            }
        }
        if (y + 1 < SIZE) {
            if (last != 0) {
                down = countHorizontalRun(x, (y + 1), type, 2);
            }
        }
        count += up + down;
        if (boardCells[index + CELL_KIND] != 2 || boardCells[index + CELL_PART] != 1) {
            count++;
        }
        return count;
    }


    /**
     * Recursively counts cells whose shape equals type. It always steps to x - 1 and x + 1, and
     * steps to y - 1 and y + 1 only while straightRunsOnly is false. last names the side the call came
     * from: 3 means from x + 1, 1 from x - 1, 0 from y + 1, 2 from y - 1. Only that step back is
     * blocked; VISITED is written but not read here. Stripe 2 or 3 cells end the search, and a
     * stripe 1 cell with leaf 2 adds nothing itself.
     */
    private int countAdjacent(int x, int y, int type, int last) {

        int index = ((x * ROW_STRIDE) + (y * CELL_SIZE_X));
        int count = 0;

        if (boardCells[index + CELL_MATCH_TYPE] == INVALID_CELL || boardCells[index + CELL_MATCH_TYPE] == TYPE_BADGE) {
            return 0;
        }
        if (boardCells[index + CELL_KIND] == 2 || boardCells[index + CELL_KIND] == 3) {
            return 0;
        }
        if (type != boardCells[index + CELL_MATCH_TYPE]) {
            return 0;
        }
        int up = 0, down = 0, left = 0, right = 0;

        boardCells[index + CELL_VISITED] = 1;
        if (x > 0) {
            if (last != 1) {
                left = countAdjacent((x - 1), y, type, 3);
            }
        }

        if (x + 1 < SIZE) {
            if (last != 3) {
                right = countAdjacent((x + 1), y, type, 1);
            }
        }

        if (!this.straightRunsOnly) {
            if (y > 0) {
                if (last != 2) {
                    down = countAdjacent(x, (y - 1), type, 0);
                }
            }
            if (y + 1 < SIZE) {
                if (last != 0) {
                    up = countAdjacent(x, (y + 1), type, 2);
                }
            }
        }

        count += up + down + left + right;
        if (boardCells[index + CELL_KIND] != 1 || boardCells[index + CELL_PART] != 2) {
            count++;
        }
        return count;
    }


    // Counts a run of pieces that span this cell and the cell above it.
    private int countVerticalPairRun(int x, int y, int type, int last) {

        int index = ((x * ROW_STRIDE) + (y * CELL_SIZE_X));

        if (boardCells[index + CELL_MATCH_TYPE] == INVALID_CELL || boardCells[index + CELL_MATCH_TYPE] == TYPE_BADGE) {
            return 0;
        }
        // The run needs this cell and the cell one row up (index - ROW_STRIDE) to both have shape
        // equal to type. The walk goes along y with the same last rule as countHorizontalRun. A
        // return of -1 lowers the caller's sum by one, and resolveMatches acts only on totals of 3
        // or more.
        if (type == boardCells[index + CELL_MATCH_TYPE]
                && (index >= ROW_STRIDE && type == boardCells[index - ROW_STRIDE + CELL_MATCH_TYPE]
                || index + CELL_SIZE_X < LTH_BOARD_ARRAY && boardCells[index - ROW_STRIDE + CELL_PART] == 2
                && type == boardCells[index - ROW_STRIDE + CELL_MATCH_TYPE]
                || index + CELL_SIZE_X < LTH_BOARD_ARRAY && boardCells[index - ROW_STRIDE + CELL_PART] == 3
                && type == boardCells[index - ROW_STRIDE + CELL_MATCH_TYPE])) {
            // If the upper cell is the anchor (leaf 0 or 1) of a stripe 1 or 3 piece, or this cell
            // is a lower part (leaf 2 or 3) of one, the run stops here. It returns -1 only when it
            // arrives from y - 1 (last 2) onto a stripe 2 cell with leaf 1, and 0 otherwise.
            if (index >= ROW_STRIDE && type == boardCells[index - ROW_STRIDE + CELL_MATCH_TYPE]) {
                if ((boardCells[index - ROW_STRIDE + CELL_KIND] == 1 || boardCells[index - ROW_STRIDE + CELL_KIND] == 3)
                        && (boardCells[index - ROW_STRIDE + CELL_PART] == 0 || boardCells[index - ROW_STRIDE + CELL_PART] == 1)) {
                    if (type == boardCells[index + CELL_MATCH_TYPE] && last == 2
                            && boardCells[index + CELL_KIND] == 2 && boardCells[index + CELL_PART] == 1
                            && (boardCells[index - ROW_STRIDE + CELL_KIND] == 1
                            || boardCells[index - ROW_STRIDE + CELL_KIND] == 3)) {
                        return -1;
                    }
                    return 0;
                }
                if ((boardCells[index + CELL_KIND] == 1 || boardCells[index + CELL_KIND] == 3)
                        && (boardCells[index + CELL_PART] == 2 || boardCells[index + CELL_PART] == 3)) {
                    if (type == boardCells[index - ROW_STRIDE + CELL_MATCH_TYPE] && last == 2
                            && boardCells[index - ROW_STRIDE + CELL_KIND] == 2
                            && boardCells[index - ROW_STRIDE + CELL_PART] == 1
                            && (boardCells[index + CELL_KIND] == 1 || boardCells[index + CELL_KIND] == 3)) {
                        return -1;
                    }
                    return 0;
                }
            }

            int up = 0;
            int down = 0;
            // Both cells of the column pair are marked for the clear pass.
            boardCells[index + CELL_VISITED] = 1;
            boardCells[index - ROW_STRIDE + CELL_VISITED] = 1;

            if (y > 0) {
                if (last != 2) {
                    up = countVerticalPairRun(x, (y - 1), type, 0);
                }
            }
            if (y + 1 < SIZE) {
                if (last != 0) {
                    down = countVerticalPairRun(x, (y + 1), type, 2);
                }
            }

            // A column pair adds 1 unless this cell has a non-zero leaf with a stripe, or the
            // upper cell is stripe 2 with a non-zero leaf.
            if (boardCells[index + CELL_KIND] != 0 && boardCells[index + CELL_PART] != 0
                    || boardCells[index - ROW_STRIDE + CELL_KIND] == 2 && boardCells[index - ROW_STRIDE + CELL_PART] != 0) {
                return up + down;
            }
            return up + 1 + down;
        }
        // Outside a matching pair, -1 is returned when the call arrives with last 2 and exactly
        // one of the two cells is a stripe 2, leaf 1 piece of this type.
        if (type == boardCells[index + CELL_MATCH_TYPE] && last == 2
                && boardCells[index + CELL_KIND] == 2 && boardCells[index + CELL_PART] == 1
                && type != boardCells[index - ROW_STRIDE + CELL_MATCH_TYPE]
                || type == boardCells[index - ROW_STRIDE + CELL_MATCH_TYPE] && last == 2
                && boardCells[index - ROW_STRIDE + CELL_KIND] == 2 && boardCells[index - ROW_STRIDE + CELL_PART] == 1
                && type != boardCells[index + CELL_MATCH_TYPE]) {
            return -1;
        }
        return 0;
    }


	// A board cell takes 11 ints and a row of 6 cells 66
	private int countHorizontalPairRun(int row, int column, int color, int from)
	{
		int index = row * 66 + column * 11;
		if (boardCells[index + 1] == -1 || boardCells[index + 1] == 8)
			return 0;
		// The cell matches when it and its right-hand neighbour both hold the colour, so the count
		// is of stacked same-coloured horizontal pairs. The values -1 and 8 never count.
		if (color == boardCells[index + 1] && (index + 11 < 396 && color == boardCells[(index + 11) + 1] || index + 11 < 396 && boardCells[(index + 11) + 9] == 1 && color == boardCells[(index + 11) + 1] || index + 11 < 396 && boardCells[(index + 11) + 9] == 3 && color == boardCells[(index + 11) + 1]))
		{
			if (index + 11 < 396 && color == boardCells[(index + 11) + 1])
			{
				if ((boardCells[(index + 11) + 2] == 2 || boardCells[(index + 11) + 2] == 3) && (boardCells[(index + 11) + 9] == 0 || boardCells[(index + 11) + 9] == 2))
					return 0;
				if ((boardCells[index + 2] == 2 || boardCells[index + 2] == 3) && (boardCells[index + 9] == 1 || boardCells[index + 9] == 3))
					return 0;
			}
			int above = 0;
			int below = 0;
			// Offset 5 is set on both cells of the pair as they are counted.
			boardCells[index + 5] = 1;
			boardCells[(index + 11) + 5] = 1;
			// from records the direction the call came from, so the upward call never walks back
			// down and the downward call never walks back up.
			if (row > 0 && from != 1) {
				above = countHorizontalPairRun(row - 1, column, color, 3);
			}
			if (row + 1 < 6 && from != 3) {
				below = countHorizontalPairRun(row + 1, column, color, 1);
			}
			if (boardCells[index + 2] != 0 && boardCells[index + 9] != 0 || boardCells[(index + 11) + 2] == 1 && boardCells[(index + 11) + 9] != 0) {
				return above + below;
			}
			return above + 1 + below;
		}
		if (color == boardCells[index + 1] && from == 3 && boardCells[index + 2] == 1 && boardCells[index + 9] == 2 && color != boardCells[(index + 11) + 1] || color == boardCells[(index + 11) + 1] && from == 3 && boardCells[(index + 11) + 2] == 1 && boardCells[(index + 11) + 9] == 2 && color != boardCells[index + 1])
			return -1;
		return 0;
	}


	private void placeSegment(int column, int cellIndex, boolean allowHorizontal, boolean allowVertical, boolean allowSquare)
	{
		if (fallingCounts[column] >= 6)
			return;
		int colOffset = column * 11;
		int rowOffset = fallingCounts[column] * 66;
		initIncomingCell(rowOffset + colOffset, column);
		if (allowVertical && twoCellBlockCount < maxTwoCellBlocks && canvas.randomInt(100) < chanceVertical)
		{
			fallingCells[rowOffset + colOffset + 2] = 1;
			fallingCells[rowOffset + colOffset + 9] = 0;
			twoCellBlockCount++;
			initIncomingCell(rowOffset + colOffset + 66, column);
			fallingCells[rowOffset + colOffset + 66 + 2] = 1;
			fallingCells[rowOffset + colOffset + 66 + 9] = 2;
			// Part 2 of a vertical piece sits one cell higher on screen than its anchor.
			fallingCells[rowOffset + colOffset + 66 + 8] = fallingCells[rowOffset + colOffset + 8] - cellSize;
			fallingCounts[column]++;
			if (cellIndex >= 66)
			{
				boardCells[cellIndex - 66 + 6] = -1;
				boardCells[cellIndex - 66] = -1;
				removedCount++;
			}
			if (rowOffset - 66 > -1)
				if (fallingCells[(rowOffset - 66) + colOffset + 8] < 0)
					fallingCells[rowOffset + colOffset + 8] = fallingCells[(rowOffset - 66) + colOffset + 8] - cellSize;
		} else if (allowHorizontal && twoCellBlockCount < maxTwoCellBlocks && canvas.randomInt(100) < chanceHorizontal)
		{
			// Horizontal and square pieces also fill column + 1 and bump its fallingCounts, so they
			// must only be allowed where a right-hand column exists.
			fallingCells[rowOffset + colOffset + 2] = 2;
			fallingCells[rowOffset + colOffset + 9] = 0;
			twoCellBlockCount++;
			colOffset += 11;
			initIncomingCell(rowOffset + colOffset, column);
			fallingCells[rowOffset + colOffset + 2] = 2;
			fallingCells[rowOffset + colOffset + 9] = 1;
			fallingCells[rowOffset + colOffset + 8] = fallingCells[(rowOffset + colOffset) - 11 + 8];
			fallingCounts[column + 1]++;
			boardCells[cellIndex + 11 + 6] = -1;
			boardCells[cellIndex + 11] = -1;
			removedCount++;
		} else if (allowSquare && squareBlockCount < maxSquareBlocks && canvas.randomInt(100) < chanceSquare)
		{
			fallingCells[rowOffset + colOffset + 2] = 3;
			fallingCells[rowOffset + colOffset + 9] = 0;
			squareBlockCount++;
			initIncomingCell(rowOffset + 66 + colOffset, column);
			fallingCells[rowOffset + 66 + colOffset + 2] = 3;
			fallingCells[rowOffset + 66 + colOffset + 9] = 2;
			fallingCells[rowOffset + 66 + colOffset + 8] = fallingCells[rowOffset + colOffset + 8] - cellSize;
			fallingCounts[column]++;
			if (cellIndex >= 66)
			{
				boardCells[cellIndex - 66 + 6] = -1;
				boardCells[cellIndex - 66] = -1;
				removedCount++;
			}
			colOffset += 11;
			initIncomingCell(rowOffset + colOffset, column);
			fallingCells[rowOffset + colOffset + 2] = 3;
			fallingCells[rowOffset + colOffset + 9] = 1;
			fallingCells[rowOffset + colOffset + 8] = fallingCells[(rowOffset + colOffset) - 11 + 8];
			fallingCounts[column + 1]++;
			boardCells[cellIndex + 11 + 6] = -1;
			boardCells[cellIndex + 11] = -1;
			removedCount++;
			initIncomingCell(rowOffset + 66 + colOffset, column);
			fallingCells[rowOffset + 66 + colOffset + 2] = 3;
			fallingCells[rowOffset + 66 + colOffset + 9] = 3;
			fallingCells[rowOffset + 66 + colOffset + 8] = fallingCells[(rowOffset + colOffset) - 11 + 8] - cellSize;
			fallingCounts[column + 1]++;
			if (cellIndex >= 66)
			{
				boardCells[(cellIndex - 66 + 11) + 6] = -1;
				boardCells[cellIndex - 66 + 11] = -1;
				removedCount++;
			}
		}
		{
			int slotRow = fallingCounts[column] * 66;
			int columnBase = column * 11;
			int color = randomColor();
			int tried = 0;
			boolean matched = false;
			int emptyOffset = 0;
			int targetRow = 5;
			// fallingCounts[column] was already advanced for the upper half of a vertical or square
			// piece, so step back one row to reach its anchor slot.
			if (fallingCells[slotRow + columnBase + 2] == 1)
			{
				slotRow -= 66;
			} else if (fallingCells[slotRow + columnBase + 2] == 3)
			{
				slotRow -= 66;
			}
			for (int n = 0; n < colorCount; n++)
				triedColors[n] = false;
			// The colour last dropped into this column is excluded up front. A stored colour of 0
			// is never excluded, because of the > 0 test.
			if (lastColumnColors[column] > 0)
			{
				triedColors[lastColumnColors[column]] = true;
				tried++;
			}
			// Find this column's first empty cell, from the bottom row up
			for (int offset = 330; offset > -1; offset -= 66)
			{
				emptyOffset = offset;
				if (boardCells[emptyOffset + columnBase + 1] == -1)
					break;
				targetRow--;
			}
			// A full column, as under a charm that is still clearing, takes no piece.
			if (targetRow < 0)
				return;

			while (true)
			{
				// About 4 times in 10 (values 6 to 9 out of 0 to 9), the least-used free colour is
				// chosen from the counts in colorCounts. Otherwise a random free colour is chosen.
				if (canvas.randomInt(10) > 5)
				{
					int choices = 2;
					for (int candidate = 0; candidate < colorCount; candidate++)
						if (!triedColors[candidate])
						{
							if (colorCounts[color] > colorCounts[candidate])
								color = candidate;
							else if (colorCounts[color] == colorCounts[candidate])
							{
								// Each tie replaces the pick with probability 1/choices, so every
								// tied colour ends up equally likely.
								int pick = canvas.randomInt(choices);
								if (pick == 0)
									color = candidate;
								choices++;
							}
						}
				} else
				{
					color = randomColor();
					// tried counts the flagged colours, and the loop only repeats while tried <
					// colorCount, so this probe always reaches a free colour.
					while (triedColors[color])
						color = (color + 1) % colorCount;

				}
				triedColors[color] = true;
				tried++;
				boardCells[emptyOffset + columnBase + 1] = color;
				int horizontalRun = 0;
				int adjacent = 0;
				int tileX = 0;
				int tileY = 0;
				if (straightRunsOnly)
					horizontalRun = countHorizontalRun(targetRow, column, color, -1);
				adjacent = countAdjacent(targetRow, column, color, -1);
				if (fallingCells[slotRow + columnBase + 2] == 1)
					tileX = countVerticalPairRun(targetRow, column, color, -1);
				else if (fallingCells[slotRow + columnBase + 2] == 2)
					tileY = countHorizontalPairRun(targetRow, column, color, -1);
				else
				if (fallingCells[slotRow + columnBase + 2] == 3)
				{
					tileX = countVerticalPairRun(targetRow, column, color, -1);
					tileY = countHorizontalPairRun(targetRow, column, color, -1);
				}
				// A colour is rejected if it would at once complete a run of three or more in any
				// of the checked directions.
				if (horizontalRun >= 3 || adjacent >= 3 || tileX >= 3 || tileY >= 3)
					matched = true;
				if (matched)
				{
					matched = false;
					// Once every colour has been tried, a random one is taken anyway. It only
					// avoids repeating the column's previous colour.
					if (tried == colorCount)
					{
						color = randomColor();
						if (color == lastColumnColors[column])
							color = (color + 1) % colorCount;
						fallingCells[slotRow + columnBase] = color;
						boardCells[emptyOffset + columnBase + 1] = color;
						break;
					}
					color = (color + 1) % colorCount;
				} else
				{
					fallingCells[slotRow + columnBase] = color;
					boardCells[emptyOffset + columnBase + 1] = color;
					break;
				}
			}
			lastColumnColors[column] = color;
			// Multi-cell pieces copy the colour into their other parts: the row above for part 2
			// and the column to the right for part 1.
			if (fallingCells[slotRow + columnBase + 2] == 1)
			{
				fallingCells[slotRow + columnBase + 66] = fallingCells[slotRow + columnBase];
				boardCells[(emptyOffset - 66) + columnBase + 1] = color;
			} else if (fallingCells[slotRow + columnBase + 2] == 2)
			{
				fallingCells[slotRow + columnBase + 11] = fallingCells[slotRow + columnBase];
				boardCells[emptyOffset + columnBase + 11 + 1] = color;
			} else
			if (fallingCells[slotRow + columnBase + 2] == 3)
			{
				fallingCells[slotRow + columnBase + 11] = fallingCells[slotRow + columnBase];
				fallingCells[slotRow + columnBase + 66] = fallingCells[slotRow + columnBase];
				fallingCells[slotRow + columnBase + 66 + 11] = fallingCells[slotRow + columnBase];
				boardCells[(emptyOffset - 66) + columnBase + 1] = color;
				boardCells[emptyOffset + columnBase + 11 + 1] = color;
				boardCells[(emptyOffset - 66) + columnBase + 11 + 1] = color;
			}
			if (fallingCells[slotRow + columnBase] == 0)
				slotRow = (slotRow + 1) - 1;
			colorCounts[fallingCells[slotRow + columnBase]]++;
			colorCounts[0]++;
		}
		fallingCounts[column]++;
	}


	private void initIncomingCell(int index, int column)
	{
		fallingCells[index + 9] = 0;
		fallingCells[index] = 8;
		fallingCells[index + 2] = 0;
		// A fresh slot gets the placeholder colour 8, shape 0 and state 13, and starts one cell
		// above the board.
		fallingCells[index + 6] = 13;
		fallingCells[index + 3] = 0;
		fallingCells[index + 4] = 0;
		fallingCells[index + 7] = column * cellSize;
		fallingCells[index + 8] = -cellSize;
		// Only for row 1 and above in the queue. If the slot below is still above the board (y <
		// 0), this slot stacks one cell higher. With cellSize 24 and the slot below at -24, y
		// becomes -48.
		if (index - column * 11 - 66 > -1)
		{
			if (fallingCells[(index - 66) + 8] < 0)
			{
				fallingCells[index + 8] = fallingCells[(index - 66) + 8] - cellSize;
				return;
			}
		}
	}


	private int randomColor()
	{
		return canvas.randomInt(colorCount);
	}


	private static int fixedDivide(int i, int j)
	{
		// Both operands are 16.16. Shifting the dividend left by 32 and the quotient right by 16
		// keeps the fraction: 196608 / 131072 (3.0 / 2.0) gives 98304 (1.5). A j of zero throws
		// ArithmeticException.
		return (int)(((long)i << 32) / (long)j >> 16);
	}


	private static int fixedMultiply(int i, int j)
	{

		// The long product keeps 16.16 times 16.16 from overflowing before it is shifted back.
		return (int)(((long)i * (long)j) >> 16);
	}


	private static int toFixed(int i)
	{
		return i << 16;
	}


	private static int toInt(int i)
	{
		return i >> 16;
	}


	// 16.16 fixed-point cosine of an angle in degrees
	private static int cosineFixed(int i)
	{
		// Input is degrees in 16.16 fixed point, folded for 0 to 360 degrees. It is scaled by
		// 205887 (pi) and divided by 11796480 (180.0) into radians, so 90 << 16 gives x = 102943
		// (pi/2). The quadrant branches fold x into 0..pi/2 and set the sign so that the short
		// cosine polynomial stays accurate.
		int x = (int)(((long)i * 205887L >> 16 << 32) / 11796480L >> 16);
		int sign = 1;
		if (x > 102943 && x <= 205887){
			x = 205887 - x;
			sign = -1;
		}
		else if (x > 102943 && x <= 308830) {
			x -= 205887;
			sign = -1;
		}
		else if (x > 308830) {
			x = 411774 - x;
		}
		int squared = (int)(((long)x * (long)x) >> 16);
		int result = (int)((((2328L * squared >> 16) - 32551L) * squared >> 16) + 65536L);
		result *= sign;
		return result;
	}


	// 16.16 fixed-point sine of an angle in degrees
	private static int sineFixed(int i) {
		// Same degree-to-radian step as cosineFixed. The branches fold x into 0..pi/2 with the
		// sine's sign, and the polynomial is x times a series in x squared.
		int x = (int)(((long)i * 205887L >> 16 << 32) / 11796480L >> 16);
		int sign = 1;
		if (x > 102943 && x <= 205887) {
			x = 205887 - x;
		} else if (x > 205887 && x <= 308830) {
			x -= 205887;
			sign = -1;
		} else if (x > 308830) {
			x = 411774 - x;
			sign = -1;
		}
		int squared = (int) (((long)x * (long)x) >> 16);
		int result = (int)(((((498L * squared >> 16) - 10882L) * squared >> 16) + 65536L) * x >> 16);
		result *= sign;
		return result;
	}


	private void drawBoard(Graphics graphics)
	{
		int srcX = 0;
		int srcY = 0;
		int srcW = 0;
		int srcH = 0;
		int offset = 0;
		int column = 0;
		int row = 0;
		// First pass: all board cells except state 5 and the non-anchor parts of multi-cell
		// pieces. The anchor draws the whole sprite.
		for (int n = 0; n < 36; n++)
		{
			int cellState;
			// Each skip must still advance offset, column and row, or later cells would be drawn
			// in the wrong place.
			if ((cellState = boardCells[offset + 6]) == 5)
			{
				offset = offset + 11;
				if ((column = (column + 1) % 6) == 0)
					row = (row + 1) % 6;
				continue;
			}
			if ((boardCells[offset] == -1))
			{
				offset = offset + 11;
				if ((column = (column + 1) % 6) == 0)
					row = (row + 1) % 6;
				continue;
			}
			if ((boardCells[offset + 9] != 0))
			{
				offset = offset + 11;
				if ((column = (column + 1) % 6) == 0)
					row = (row + 1) % 6;
				continue;
			}
			int shape = boardCells[offset + 2];
			// Each colour has four ints (x, y, w, h) in every atlas array. The arrays are chosen
			// by shape: 0 single, 1 vertical, 2 horizontal, 3 square.
			int frame = boardCells[offset] << 2;
			int x = column * this.cellSize;
			int y = row * this.cellSize;
			if (cellState != 17)
			{
				if ((cellState == 2) || (cellState == 3))
					x = boardCells[offset + 7];
				if ((cellState == 1) || (cellState == 4) || (cellState == 13) || (cellState == 14) || (cellState == 15) || (cellState == 16))
					y = boardCells[offset + 8];
				// Tall sprites are anchored at the lower cell, so they are drawn from one cell
				// higher.
				if ((shape == 1) || (shape == 3))
					y -= cellSize;
				if (cellState == 11)
				{
					// The shake offset toggles between a random value and 0 every frame.
					if (boardCells[offset + 3] == 0)
					{
						int shakeX = 1 + canvas.randomInt(1);
						if (canvas.randomInt(2) == 0)
							shakeX--;
						boardCells[offset + 3] = shakeX;
					} else
					{
						boardCells[offset + 3] = 0; // horizontal shake offset
					}
					if (boardCells[offset + 4] == 0)
					{
						int shakeY = 1 + canvas.randomInt(1);
						if (canvas.randomInt(2) == 0)
							shakeY--;
						boardCells[offset + 4] = shakeY;
					} else
					{
						boardCells[offset + 4] = 0; // vertical shake offset
					}
					x += boardCells[offset + 3];
					y += boardCells[offset + 4];
				}
			}
			int drawX = x + originX;
			int drawY = y + originY;
			if (cellState == 12)
			{
				// In state 12, offsets 3 and 4 count down by 3 each frame, so the inset grows by 3
				// px per frame: 12 gives 0, 9 gives 3. Insets are doubled on any axis where the
				// sprite spans two cells.
				int shrinkX = 12 - boardCells[offset + 3];
				int shrinkY = 12 - boardCells[offset + 4];
				if (shape == 0)
				{
					srcX = singleTileRects[frame] + shrinkX;
					srcY = singleTileRects[frame + 1] + shrinkY;
					srcW = singleTileRects[frame + 2] - (shrinkX << 1);
					srcH = singleTileRects[frame + 3] - (shrinkY << 1);
				} else if (shape == 3)
				{
					srcX = squareTileRects[frame] + (shrinkY << 1);
					srcY = squareTileRects[frame + 1] + (shrinkX << 1);
					srcW = squareTileRects[frame + 2] - (shrinkY << 2);
					srcH = squareTileRects[frame + 3] - (shrinkX << 2);
				} else if (shape == 1)
				{
					srcX = verticalTileRects[frame] + shrinkX;
					srcY = verticalTileRects[frame + 1] + (shrinkY << 1);
					srcW = verticalTileRects[frame + 2] - (shrinkX << 1);
					srcH = verticalTileRects[frame + 3] - (shrinkY << 2);
				} else if (shape == 2)
				{
					srcX = horizontalTileRects[frame] + (shrinkX << 1);
					srcY = horizontalTileRects[frame + 1] + shrinkY;
					srcW = horizontalTileRects[frame + 2] - (shrinkX << 2);
					srcH = horizontalTileRects[frame + 3] - (shrinkY << 1);
				}
				if (shape != 5)
				{
					drawX += shrinkX;
					drawY += shrinkY;
				}
				boardCells[offset + 3] -= 3;
				boardCells[offset + 4] -= 3;
			} else
			{
				if (shape == 0)
				{
					srcX = singleTileRects[frame];
					srcY = singleTileRects[frame + 1];
					srcW = singleTileRects[frame + 2];
					srcH = singleTileRects[frame + 3];
				} else if (shape == 3)
				{
					srcX = squareTileRects[frame];
					srcY = squareTileRects[frame + 1];
					srcW = squareTileRects[frame + 2];
					srcH = squareTileRects[frame + 3];
				} else if (shape == 1)
				{
					srcX = verticalTileRects[frame];
					srcY = verticalTileRects[frame + 1];
					srcW = verticalTileRects[frame + 2];
					srcH = verticalTileRects[frame + 3];
				} else if (shape == 2)
				{
					srcX = horizontalTileRects[frame];
					srcY = horizontalTileRects[frame + 1];
					srcW = horizontalTileRects[frame + 2];
					srcH = horizontalTileRects[frame + 3];
				}
			}
			// The clamps keep each source value non-negative and no larger than the sheet, because
			// drawRegion throws IllegalArgumentException for a region outside the image.
			if (srcX <= 0)
				srcX = 0;
			if (srcY <= 0)
				srcY = 0;
			if (srcW <= 0)
				srcW = 0;
			if (srcH <= 0)
				srcH = 0;
			if (srcX > tileSheet.getWidth())
				srcX = tileSheet.getWidth() - srcW;
			if (srcY > tileSheet.getHeight())
				srcY = tileSheet.getHeight() - srcH;
			if (srcW > tileSheet.getWidth())
				srcW = tileSheet.getWidth();
			if (srcH > tileSheet.getHeight())
				srcH = tileSheet.getHeight(); // keep the region inside the image
			if (shape == 5)
			{
				if (cellState == 12) {
					// charmClearFrame starts this sequence. After that, every fifth frame drops in
					// a new piece.
					if (charmClearFrame == 0)
					{
						// Anchor 20 is Graphics.TOP | Graphics.LEFT.
						graphics.drawRegion(charmImage, 48, 0, 48, 48, 0, drawX, drawY, 20);
						charmClearFrame = 1;
					} else if (charmClearFrame % 5 == 0)
					{
						placeSegment(column, offset, false, true, true);
					}
					if (charmClearFrame > 0) {
						charmClearFrame++;
					}
				}else{
					graphics.drawRegion(charmImage, 0, 0, 24, 24, 0, drawX, drawY, 20);
				}
			} else
			if (shape == 6)
			{
				if (cellState != 12)
					graphics.drawRegion(charmImage, 24, 0, 24, 24, 0, drawX, drawY, 20);
			} else
			if (shape == 7)
			{
				if (cellState != 12)
					graphics.drawRegion(charmImage, 0, 24, 24, 24, 0, drawX, drawY, 20);
			} else
			if (shape == 8)
			{
				if (cellState != 12)
					graphics.drawRegion(charmImage, 24, 24, 24, 24, 0, drawX, drawY, 20);
			} else
			if (cellState == 17)
			{
				// Stone overlays are drawn once for every cell the piece covers.
				graphics.drawImage(stoneImage, drawX, drawY, 20);
				if (shape == 3)
				{
					graphics.drawImage(stoneImage, drawX + cellSize, drawY, 20);
					graphics.drawImage(stoneImage, drawX, drawY - cellSize, 20);
					graphics.drawImage(stoneImage, drawX + cellSize, drawY - cellSize, 20);
				} else if (shape == 1)
				{
					graphics.drawImage(stoneImage, drawX, drawY - cellSize, 20);
				} else if (shape == 2)
				{
					graphics.drawImage(stoneImage, drawX + cellSize, drawY, 20);
				}
			} else
			{
				graphics.drawRegion(tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
				if (cellState == 12)
				{
					graphics.setColor(0x000000);
					graphics.drawRoundRect(drawX - 1, drawY - 1, srcW + 2, srcH + 2, 15, 15);
				} // a shrinking block gets a rounded border
			}
			offset = offset + 11;
			if ((column = (column + 1) % 6) == 0)
				row = (row + 1) % 6;
		}

		int cell = 0;
		// State 5 cells are drawn last at their own x and y, so they appear above the rest of the
		// board.
		for (int n = 0; n < 36; n++)
		{
			int tileState = boardCells[cell + 6];
			if (boardCells[cell] != -1 && tileState == 5)
			{
				int shape = boardCells[cell + 2];
				int frame = boardCells[cell] << 2;
				int drawX = boardCells[cell + 7] + originX;
				int drawY = boardCells[cell + 8] + originY;
				if (shape == 5)
					graphics.drawRegion(charmImage, 0, 0, 24, 24, 0, drawX, drawY, 20);
				else if (shape == 6)
					graphics.drawRegion(charmImage, 24, 0, 24, 24, 0, drawX, drawY, 20);
				else if (shape == 7)
					graphics.drawRegion(charmImage, 0, 24, 24, 24, 0, drawX, drawY, 20);
				else if (shape == 8)
					graphics.drawRegion(charmImage, 24, 24, 24, 24, 0, drawX, drawY, 20);
				else
				{
					srcX = singleTileRects[frame];
					srcY = singleTileRects[frame + 1];
					srcW = singleTileRects[frame + 2];
					srcH = singleTileRects[frame + 3];
					graphics.drawRegion(tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
				}
			}
			cell += 11;
		}

		cell = 0;
		// Third pass: queued pieces in fallingCells. Any piece still wholly above the board (y <=
		// -cellSize) is skipped.
		for (int n = 0; n < 36; n++)
		{
			int tileState = fallingCells[cell + 6];
			if (fallingCells[cell] == -1)
			{
				cell += 11;
				continue;
			}
			if (fallingCells[cell + 9] != 0)
			{
				cell += 11;
				continue;
			}
			if (fallingCells[cell + 8] <= -cellSize)
			{
				cell += 11;
				continue;
			}
			int shape = fallingCells[cell + 2];
			int frame = fallingCells[cell] << 2;
			if (shape == 0 || tileState == 5)
			{
				srcX = singleTileRects[frame];
				srcY = singleTileRects[frame + 1];
				srcW = singleTileRects[frame + 2];
				srcH = singleTileRects[frame + 3];
			} else if (shape == 3)
			{
				srcX = squareTileRects[frame];
				srcY = squareTileRects[frame + 1];
				srcW = squareTileRects[frame + 2];
				srcH = squareTileRects[frame + 3];
			} else if (shape == 1)
			{
				srcX = verticalTileRects[frame];
				srcY = verticalTileRects[frame + 1];
				srcW = verticalTileRects[frame + 2];
				srcH = verticalTileRects[frame + 3];
			} else if (shape == 2)
			{
				srcX = horizontalTileRects[frame];
				srcY = horizontalTileRects[frame + 1];
				srcW = horizontalTileRects[frame + 2];
				srcH = horizontalTileRects[frame + 3];
			}
			int drawX = fallingCells[cell + 7] + originX;
			int drawY = fallingCells[cell + 8] + originY;
			if (shape == 1 || shape == 3)
				drawY -= cellSize;
			graphics.drawRegion(tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
			cell += 11;
		}
	}



/**
 * Holds the game's screen state and draws each screen; paintScreen picks what to draw from
 * transitionPhase, state and currentCode.
 */


    /**
     * Draws the energy bar at the top right, then the background strip and badges; the whole group
     * can be shifted vertically by height.
     */
    private void drawBanner(Graphics g)
    {
        int fillWidth = 0;
        int height = 0;
        // energy is 16.16 fixed point, so the shift keeps only the whole part; 0x00050000 gives 5.
        // The result is then clamped to 0..maxEnergy so the fill never runs past the bar's
        // background.
        fillWidth = this.energy >> 16;
        if (fillWidth > maxEnergy)
        {
            fillWidth = maxEnergy;
        }
        if (fillWidth < 0)
        {
            fillWidth = 0;
        }
        // && binds tighter than ||, so this reads (state 1 and previousCode 116) or requestedCode 115;
        // with neither, height stays 0 and nothing is shifted.
        if (this.state == 1 && this.previousCode == 116 || this.requestedCode == 115)
        {
            if (this.state == 1)
            {
                // With transitionSteps 10 and scrollOffset 4 this gives -30, lifting the bar 30 pixels;
                // it reaches 0 once scrollOffset equals transitionSteps.
                height = (this.transitionSteps - this.scrollOffset) * -5;
            }
            else
            {
                height = (this.scrollOffset - 5);
            }
        }
        int width = canvas.screenWidth;
        int xPos;
        int barColor;
        int energyColor;
        if (this.transitionPhase == 0)
        {
            //backgroundColor
            g.setColor(0x1E2B6E);
            g.fillRect(width - maxEnergy, height, maxEnergy, barHeight);
            if (this.mode == 1)
            {
                barColor = 0x178808;
                energyColor = 0x1EB20A;
                if (flashEnabled)
                {
                    // flashCycle cycles 0 to 5: 3 to 5 draw pink and 0 to 2 yellow, so the colour
                    // flips every three frames.
                    this.flashCycle++;
                    this.flashCycle %= 6;
                    if (this.flashCycle > 2)
                    {
                        barColor = 0xFF3192;
                        energyColor = 0xFF3192;
                    }
                    else
                    {
                        barColor = 0xFFE400;
                        energyColor = 0xFFE400;
                    }
                }
                g.setColor(barColor);
                // Resets the clip to the whole screen so a clip left by earlier drawing does not
                // cut the bar.
                g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                g.fillRect(width - maxEnergy, height, fillWidth, barHeight);
                g.setColor(energyColor);
                // the lower half of the bar in the lighter shade
                g.fillRect(width - maxEnergy, height + (barHeight + 1) / 2, fillWidth, barHeight / 2);
            }
            else if (this.movesUsed <= moveLimit)
            {
                barColor = 0xFF700B;
                energyColor = 0xB7C0BF;
                int fillColor = 0xFFD800;
                // upper half and lower half of the bar use different shades
                for (int i = 0; i < 2; i++)
                {
                    // The clip width shrinks by barPixelsPerMove pixels for each move, hiding the bar
                    // from the right. This branch only runs while movesUsed is at most moveLimit.
                    xPos = (barPixelsPerMove * movesUsed);
                    if (i == 0)
                    {
                        // (barHeight + 1) / 2 rounds up, so a bar 9 high gets 5 rows in the upper
                        // shade and the rest in the lower one.
                        g.setClip(0, height,
                                width - xPos, (barHeight + 1) / 2);
                    }
                    else
                    {
                        g.setClip(0, (barHeight + 1) / 2 +
                                height, width - xPos, barHeight + 1);
                        barColor = 0xE25E01;
                        energyColor = 0x99A09F;
                        fillColor = 0xF0A400;
                    }
                    g.setColor(barColor);
                    g.fillRect(width - maxEnergy, height,
                            maxEnergy, barHeight + 1);
                    g.setColor(energyColor);
                    g.fillRect(width - barInset2, height,
                            barInset2, barHeight);
                    g.setColor(fillColor);
                    g.fillRect(width - barInset1, height,
                            barInset1, barHeight);
                }
                // Restores the full-screen clip so the half-bar clip does not cut the images drawn
                // next.
                g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            }
        }

        // The background moves three times as far as the bar. hudRightImage starts just right
        // of hudLeftImage. Anchor 20 is TOP|LEFT.
        g.drawImage(this.hudLeftImage, 0, height * 3, 20);
        g.drawImage(this.hudRightImage, this.hudLeftImage.getWidth(),
                height * 3, 20);

        if (this.mode == 1)
        {
            // One badge draws only the left 8x16 region and returns early; more than one draws the
            // whole image.
            if (this.badgeCount == 1)
            {
                g.drawRegion(this.badgeImage, 0, 0, 8, 16, 0, 1,
                        4, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (this.badgeCount > 1)
            {
                g.drawImage(this.badgeImage, 1, 4, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    private void drawFrameTiles(Graphics g)
    {
        // offscreen is a strip of 6 px tiles. Corners are at 0, 6, 12 and 18, top and bottom edges
        // at 24 and 36, the left edge at 30, and a half-width right edge at 42.
        int lineSize = 6;

        drawBackdrop(g);
        if (this.transitionPhase == 0)
        {
            // The caller's clip is saved because the edge loops narrow it and it must be restored
            // before the corners are drawn.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            for (int i = 0; i < 2; i++)
            {
                int x;
                int y;
                int width;
                int height;
                Image offscreen;
                if (i == 0)
                {
                    // Converts a cell rectangle to pixels, pulled out by 3. With originX 10,
                    // pendingCol 2 and cellSize 20, x is 47.
                    x = this.originX + this.pendingCol * this.cellSize - 3;
                    y = this.originY + this.pendingRow * this.cellSize - 3;
                    width = (this.pendingEndCol - this.pendingCol) * this.cellSize;
                    height = (this.pendingEndRow - this.pendingRow) * this.cellSize;
                    offscreen = this.previewFrame;
                }
                else
                {
                    x = this.originX + this.selectionCol * this.cellSize - 3;
                    y = this.originY + this.selectionRow * this.cellSize - 3;
                    width = (this.endCol - this.selectionCol) * this.cellSize;
                    height = (this.endRow - this.selectionRow) * this.cellSize;
                    if (this.altTheme)
                    {
                        offscreen = this.resizeFrame;
                    }
                    else
                    {
                        offscreen = this.selectionFrame;
                    }
                }

                // Empty or inverted rectangles are skipped, so no frame is drawn when a span is
                // zero.
                if (width > 0 && height > 0)
                {
                    width++;
                    height += 2;
                    // The clip keeps the 6 px steps off the corners and trims the last tile where
                    // the span is not a multiple of 6.
                    g.setClip(x + lineSize, clipY, width - lineSize * 2 + 1,
                            clipHeight);
                    for (int tileX = x + lineSize; tileX < x + lineSize + width -
                            lineSize * 2 + 1; tileX += lineSize)
                    {
                        g.drawRegion(offscreen, 24, 0, lineSize, lineSize, 0, tileX,
                                y - 1, 20);
                        g.drawRegion(offscreen, 36, 0, lineSize, lineSize, 0, tileX,
                                y + height - 3, 20);
                    }
                    g.setClip(clipX, y + lineSize, clipWidth, height - lineSize * 2 +
                            1);
                    for (int tileY = y + lineSize; tileY < y + lineSize + height -
                            lineSize * 2 + 1; tileY += lineSize)
                    {
                        g.drawRegion(offscreen, 30, 0, lineSize, lineSize, 0, x,
                                tileY, 20);
                        g.drawRegion(offscreen, 42, 0, lineSize >> 1, lineSize, 0,
                                x + width - 1, tileY, 20);
                    }
                    // The clip is restored first, otherwise the corners would be clipped away.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.drawRegion(offscreen, 0, 0, lineSize, lineSize, 0, x + 1,
                            y + 1, 20);
                    g.drawRegion(offscreen, 6, 0, lineSize, lineSize, 0, x +
                            width - lineSize + 1, y + 1, 20);
                    g.drawRegion(offscreen, 12, 0, lineSize, lineSize, 0, x + 1,
                            y + height - lineSize, 20);
                    g.drawRegion(offscreen, 18, 0, lineSize, lineSize, 0, x + width
                            - lineSize + 1, y + height - lineSize, 20);
                }
            }
            // advance the animation state of each board cell
            for (int portion = 0; portion < 396; portion += 11)
            {
                int nextState;
                switch (this.boardCells[portion + 6])
                {
                    case 7:
                        nextState = -1;
                        break;
                    case 10:
                        nextState = -1;
                        break;
                    case 13:
                        nextState = 14;
                        break;
                    case 15:
                        this.boardCells[portion + 8] += 3;
                        nextState = 16;
                        break;
                    case 16:
                        this.boardCells[portion + 8] -= 3;
                        nextState = -1;
                        break;
                    default:
                        continue;
                }
                this.boardCells[portion + 6] = nextState;
            }

            drawBoard(g);
            // draw and move the flying pieces
            for (int portion = 0; portion < this.particlesLength; portion += 9)
            {
                if (this.particles[portion + 4] < this.particles[portion + 5]) {
                    int frameNumber = this.particles[portion + 8];
                    // Slot 8 indexes the parallel debrisFrameX, debrisFrameY, debrisFrameWidth and debrisFrameHeight
                    // tables, which give the source rectangle inside debrisImage.
                    g.drawRegion(this.debrisImage, this.debrisFrameX[frameNumber], this.debrisFrameY[frameNumber], this.debrisFrameWidth[frameNumber], this.debrisFrameHeight[frameNumber], 0, this.particles[portion] + this.originX, this.particles[portion + 1] + this.originY, 20);
                    this.particles[portion + 4]++;
                    this.particles[portion] += this.particles[portion + 2];
                    this.particles[portion + 1] += this.particles[portion + 3];
                    this.particles[portion + 3] += this.particles[portion + 7];
                    // Gravity adds to dy every frame; the cap of 10 keeps a long fall from gaining
                    // more than 10 pixels per frame.
                    if (this.particles[portion + 3] > 10) {
                        this.particles[portion + 3] = 10;
                    }
                }
            }

            drawFrame(g);
        }
    }


    /**
     * Paints one whole frame. Each branch draws its layers back to front, so the order of calls is
     * the stacking order.
     */
    public final void paintScreen(Graphics g)
    {
        // transitionPhase 1 and 5 are handled entirely here and return, so none of the state dispatch
        // below runs for them.
        if (this.transitionPhase == 1 || this.transitionPhase == 5)
        {
            if (this.requestedState == 3)
            {
                if (this.currentCode != 171 && this.currentCode != 173)
                {
                    drawBackdrop(g);
                }
                if (this.currentCode == 115 || this.showMapBackdrop)
                {
                    // The top 33 px band and the area below it get different colours before the
                    // dials are drawn.
                    g.setColor(7921917);
                    g.fillRect(0, 0, this.canvas.screenWidth, 33);
                    g.setColor(8701164);
                    g.fillRect(0, 33, this.canvas.screenWidth,
                            this.canvas.screenHeight - 33);
                    drawChapterFrames(g);
                }
                // Returns unless state is 2 with requestedCode 115, or currentCode is 115 with previousCode
                // 53; only those cases get the top bar.
                if ((this.state != 2 || this.requestedCode != 115) && (this.currentCode != 115 || this.previousCode != 53))
                {
                    return;
                }
                drawTopBarPanel(g);
            }
            else if (this.requestedState == 1 && !this.hidden)
            {
                g.setColor(0);
                g.fillRect(0, 0, this.canvas.screenWidth,
                        this.canvas.screenHeight);
                canvas.drawLoadingAnimation(g, this.loadingImage);
            }
            return;
        }
        // Clears the whole screen to white before the layers for this state are drawn.
        g.setColor(16777215);
        g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        if (this.state == 3)
        {
            if (this.currentCode == 115)
            {
                g.setColor(7921917);
                g.fillRect(0, 0, this.canvas.screenWidth, 33);
                g.setColor(8701164);
                g.fillRect(0, 33, this.canvas.screenWidth,
                        this.canvas.screenHeight - 33);
            }
            if ((this.currentCode != 171) && (this.currentCode != 173))
            {
                drawBackdrop(g);
            }
            if (this.showMapBackdrop)
            {
                drawChapterFrames(g);
            }
            if (this.currentCode == 100)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                g.drawImage(this.menuLogo, this.canvas.halfWidth, 5, 17);
                if (this.blinkOn)
                {
                    // This is true in odd seconds only, so the text shows for one second and hides
                    // for the next.
                    if ((System.currentTimeMillis() / 1000L % 2L) == 1L)
                    {
                        this.canvas.drawText(g, this.textFontImage, 107, this
                                .canvas.screenWidth - 3, 0, 24);
                    }
                }
            }
            else if (this.currentCode == 102)
            {
                drawTopBarPanel(g);
                drawSoundOptions(g);
            }
            else if (this.currentCode == 103)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawSideMenuPanel(g);
            }
            else if (this.currentCode == 120)
            {
                drawTopBarPanel(g);
                drawTextPanel(g);
                drawSideMenuPanel(g);
            }
            else if (this.currentCode == 121)
            {
                drawTopBarPanel(g);
                drawTextPanel(g);
                drawSideMenuPanel(g);
            }
            else if (this.currentCode == 122)
            {
                drawTopBarPanel(g);
                drawTextPanel(g);
                drawSideMenuPanel(g);
            }
            else if (this.currentCode == 127)
            {
                drawTopBarPanel(g);
                drawTextPanel(g);
                drawSideMenuPanel(g);
            }
            else if (this.currentCode == 172)
            {
                drawTopBarPanel(g);
                drawTextPanel(g);
                drawSideMenuPanel(g);
            }
            else if (this.currentCode == 104)
            {
                drawTopBarPanel(g);
                drawAboutPanel(g);
            }
            else if (this.currentCode == 108)
            {
                if (this.requestedCode != 109)
                {
                    drawWardrobe(g);
                }
                if (this.shownDialog != -1)
                {
                    drawDialog(g);
                }
            }
            else if (this.currentCode == 109)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawSideMenuPanel(g);
            }
            else if (this.currentCode == 107)
            {
                drawTopBarPanel(g);
                drawTextPanel(g);
                drawSideMenuPanel(g);
            }
            else if (this.currentCode == 115)
            {
                drawChapterFrames(g);
                drawBackground(g);
                drawCursor(g);
            }
            else if (this.currentCode == 114)
            {
                drawMessageScreen(g);
            }
            else if (this.currentCode == 116)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawHudPanel(g);
            }
            else if (this.currentCode == 119)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawHudPanel(g);
                int yPos = 0;
                // itemIcons holds 30 px frames side by side. Integer division moves one frame
                // every 4 steps of wonItemOffset, so wonItemOffset 9 gives source x 60.
                int img = this.wonItemOffset / 4 * 30;
                int ypos = (this.canvas.screenHeight << 1) / 3;
                g.drawImage(this.buttonImage, this.canvas.halfWidth, ypos, 17);
                drawClippedImage(g, this.itemIcons, img, yPos, 30, 30,
                        this.canvas.halfWidth, ypos + this.buttonImage.getHeight() / 2, 3);
                if (this.shownDialog != -1)
                {
                    drawDialog(g);
                }
            }
            else if (this.currentCode == 117 || this.currentCode == 118)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                if (this.transitionPhase == 0)
                {
                    // Subtraction binds tighter than <<, so this is two thirds of the height left
                    // after layoutParams[13]. A 320 screen with 20 there gives 600 / 3 = 200.
                    drawAvatar(g, (this.canvas.screenHeight - this.layoutParams[13] << 1) / 3);
                }
                drawHudPanel(g);
                if (this.shownDialog != -1)
                {
                    drawDialog(g);
                }
            }
            else if (this.currentCode == 171)
            {
                g.drawImage((Image)this.canvas.loadResource(94), this.canvas.halfWidth,
                        this.canvas.halfHeight, 3);
                if (this.hasAltKey)
                {
                    if (!this.blinkOn)
                    {
                        this.canvas.drawText(g, this.textFontImage, 105, 2,
                                this.canvas.screenHeight - 2, 36);
                        this.canvas.drawText(g, this.textFontImage, 25, this
                                        .canvas.screenWidth - 2, this.canvas.screenHeight - 2, 40);
                    }
                }
                // Once 3 seconds have passed since exitScreenMillis, the paint call itself advances
                // the screen. This repeats on every repaint for as long as currentCode stays 171.
                if ((System.currentTimeMillis() - this.exitScreenMillis) > 3000L)
                {
                    this.canvas.quit();
                }
            }
            else if (this.currentCode == 173)
            {
                drawTopBarPanel(g);
                drawTextPanel(g);
                if (this.hasAltKey)
                {
                    this.canvas.drawText(g, this.textFontImage, 113, 2,
                            this.canvas.screenHeight - 2, 36);
                }
                this.canvas.drawText(g, this.textFontImage, 25, this
                                .canvas.screenWidth - 2, this.canvas.screenHeight - 2, 40);
            }
            else
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawSideMenuPanel(g);
            }
            drawFrame(g);
        }
        else if (this.state == 6)
        {
            if (this.showMapBackdrop)
            {
                g.setColor(7921917);
                g.fillRect(0, 0, this.canvas.screenWidth, 33);
                g.setColor(8701164);
                g.fillRect(0, 33, this.canvas.screenWidth,
                        this.canvas.screenHeight - 33);
                drawChapterFrames(g);
            }
            drawTopBarPanel(g);
            // level -1 shows the reorientation notice in five languages, at 2/8 to 6/8 of the
            // screen height.
            if (level == -1)
            {
                g.setColor(0x3e75);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("Please Reorientate Handset Screen",
                        this.canvas.screenWidth / 2,
                        (this.canvas.screenHeight << 1) / 8, 17);
                g.drawString("R\u00e9orientez l'\u00e9cran s'il vous pla\u00eet",
                        this.canvas.screenWidth / 2,
                        this.canvas.screenHeight * 3 / 8, 17);
                g.drawString("Bitte richte Display neu aus",
                        this.canvas.screenWidth / 2,
                        (this.canvas.screenHeight << 2) / 8, 17);
                g.drawString("Reorienta la pantalla del m\u00f3vil",
                        this.canvas.screenWidth / 2,
                        this.canvas.screenHeight * 5 / 8, 17);
                g.drawString("Riposiziona Schermo", this.canvas.screenWidth /
                        2, this.canvas.screenHeight * 6 / 8, 17);
            }
            else
            {
                drawTextPanel(g);
            }
            drawSideMenuPanel(g);
        }
        else if (this.state == 1)
        {
            // The banner is drawn after the frame tiles so it sits on top. dialogLayout is built on
            // first use before drawDialog needs it.
            drawFrameTiles(g);
            drawBanner(g);
            if (this.shownDialog != -1)
            {
                // Layers are created lazily here, only when a badge is about to be drawn.
                if (this.dialogLayout == null)
                {
                    initLayers();
                }
                drawDialog(g);
            }
        }
        else if (this.state == 2)
        {
            if (this.transitionPhase == 0)
            {
                drawFrameTiles(g);
                drawTopBarPanel(g);
                if (this.currentCode == 55)
                {
                    drawBoard2(g);
                    drawSideMenuPanel(g);
                }
                else if (this.currentCode == 123)
                {
                    drawTextPanel(g);
                    drawSideMenuPanel(g);
                }
                else if (this.currentCode == 124)
                {
                    drawTextPanel(g);
                    drawSideMenuPanel(g);
                }
                else if (this.currentCode == 125)
                {
                    drawTextPanel(g);
                    drawSideMenuPanel(g);
                }
                else if (this.currentCode == 126)
                {
                    drawAboutPanel(g);
                }
                else if (this.currentCode == 54)
                {
                    drawSoundOptions(g);
                }
                else
                {
                    if (this.currentCode == 55)
                    {
                        drawSideMenuPanel(g);
                    }
                    else
                    {
                        drawSideMenuPanel(g);
                        drawBoard2(g);
                    }
                    drawFrame(g);
                }
                drawFrame(g);
            }
            else
            {
                drawFrameTiles(g);
                drawTopBarPanel(g);
            }
        }
        else if (this.state == 2)
        {
            if (this.transitionPhase == 0)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawFrame(g);
            }
            else
            {
                drawFrameTiles(g);
                drawTopBarPanel(g);
            }
        }
        else if (this.state == 4)
        {
            drawBackdrop(g);
            if (this.showMapBackdrop)
            {
                g.setColor(7921917);
                g.fillRect(0, 0, this.canvas.screenWidth, 33);
                g.setColor(8701164);
                g.fillRect(0, 33, this.canvas.screenWidth,
                        this.canvas.screenHeight - 33);
                drawChapterFrames(g);
            }
            if (this.transitionPhase == 0)
            {
                g.setColor(16777215);
                g.fillRect(0, 0, this.canvas.screenWidth,
                        this.canvas.screenHeight);
                drawBoard2(g);
                drawFrame(g);
            }
            else
            {
                drawTopBarPanel(g);
            }
        }
        else if (this.state == 5)
        {
            drawMessageScreen(g);
        }

    }


    /**
     * Draws the wardrobe screen: the tab bar, the item grid, the highlighted tab, five item icons, the
     * focus marker and the avatar.
     */
    private void drawWardrobe(Graphics g)
    {
        int slot = 0;
        int srcY = 0;
        g.drawImage(this.tabBarImage, this.layoutParams[0], this.layoutParams[1], 20);
        g.drawImage(this.itemGridImage, this.layoutParams[6], this.layoutParams[7], 20);

        int centerX = this.categoryTabs.getLeft(this.categoryTabs.cursor / 13, 4) +
                this.categoryTabs.getItemWidth(this.categoryTabs.cursor / 13) / 2;
        int topY = this.categoryTabs.getTop(this.categoryTabs.cursor / 13, 16);
        // Frame n of categoryTabHighlight starts at (n - 1) * layoutParams[18], so index 3 with a width of
        // 40 starts at 80. Anchor 17 hangs it from the top centre.
        drawClippedImage(g, this.categoryTabHighlight, (this.categoryTabs.cursor / 13 - 1) * this.layoutParams[18], srcY, this.layoutParams[18], this.layoutParams[19], centerX, topY, 17);
        // focusColumn picks where focusMarker goes: 0 puts it on the categoryTabs cell, and 1 and
        // 2 put it on the gridPanel cell.
        if (this.focusColumn == 0 && this.animFrame != 6)
        {
            g.drawImage(this.focusMarker, centerX, topY, 3);
        }

        centerX = this.gridPanel.getLeft(this.gridPanel.cursor / 13, 4) + this.gridPanel.getItemWidth(this.gridPanel.cursor / 13) / 2;
        topY = this.gridPanel.getTop(this.gridPanel.cursor / 13, 16);
        int keyX = this.layoutParams[8] + this.layoutParams[10] / 2;
        int keyY = this.layoutParams[9] + this.layoutParams[11] / 2;
        // Each index from categoryTabs.cursor / 13 owns five 30 px key frames, so index 2 uses source x 150
        // to 270. A disabled key always uses the frame at 1200.
        int frameX = (this.categoryTabs.cursor / 13 - 1) * 5 * 30;
        g.drawImage(this.selectedItemFrame, centerX, topY + 1, 17);
        // Keys 1 and 2 share the first row and keys 3 and 4 the second, each stepping by one
        // gridPanel cell; key 5 starts the third row. Adding half of layoutParams[10]/[11] centres
        // each key in its cell, which suits anchor 3 (HCENTER|VCENTER).
        drawClippedImage(g, this.itemIcons, this.gridPanel.isEnabled(slot) ? frameX : 1200, srcY, 30, 30, keyX, keyY, 3);
        slot++;
        keyX += this.gridPanel.getItemWidth(this.gridPanel.cursor / 13);
        drawClippedImage(g, this.itemIcons, this.gridPanel.isEnabled(slot) ? frameX + 30 : 1200, srcY, 30, 30, keyX, keyY, 3);
        keyY += this.gridPanel.getItemHeight(this.gridPanel.cursor / 13);
        slot++;
        keyX = this.layoutParams[8] + this.layoutParams[10] / 2;
        drawClippedImage(g, this.itemIcons, this.gridPanel.isEnabled(slot) ? frameX + 60 : 1200, srcY, 30, 30, keyX, keyY, 3);
        keyX += this.gridPanel.getItemWidth(this.gridPanel.cursor / 13);
        slot++;
        drawClippedImage(g, this.itemIcons, this.gridPanel.isEnabled(slot) ? frameX + 90 : 1200, srcY, 30, 30, keyX, keyY, 3);
        keyY += this.gridPanel.getItemHeight(this.gridPanel.cursor / 13);
        slot++;
        keyX = this.layoutParams[8] + this.layoutParams[10] / 2;
        drawClippedImage(g, this.itemIcons, this.gridPanel.isEnabled(slot) ? frameX + 120 : 1200, srcY, 30, 30, keyX, keyY, 3);
        if (this.focusColumn == 1 && this.animFrame != 6)
        {
            g.drawImage(this.focusMarker, centerX, topY, 3);
        }

        if (this.focusColumn == 2 && this.animFrame != 6)
        {
            g.drawImage(this.focusMarker, centerX, topY, 3);
        }

        // The avatar sits at three fifths of the height left after layoutParams[13].
        drawAvatar(g, (this.canvas.screenHeight - this.layoutParams[13]) * 3 / 5);
        // animFrame cycles 0 to 6, and focusMarker is hidden while it is 6, so the marker blinks
        // off for one frame in seven.
        this.animFrame = (this.animFrame + 1) % 7;
    }


    private void drawSideMenuPanel(Graphics g)
    {
        if (this.titleLayout != null)
        {
            if (this.state != 2)
            {
                // The integer division comes first: a 240 wide screen with transitionSteps 10 gives 24 px
                // per step, so scrollOffset 3 gives -72. In state 2 the offset last set is kept.
                this.titleLayout.shiftX(this.canvas.screenWidth / this.transitionSteps * -this.scrollOffset);
            }
            this.titleLayout.paint(g);
        }
    }


    private void drawHudPanel(Graphics g)
    {
        if (this.levelTitleLayout != null)
        {
            if ((this.state == 3) && (this.requestedState != 1) && (this.requestedCode != 117) && (this.requestedCode != 118) && (this.requestedCode != 119))
            {
                if (this.scrollOffset != 0)
                {
                    // The zero case is split off to avoid dividing by 0. Otherwise scrollOffset 1
                    // gives 0, 2 gives -25 and 5 gives -40, so the offset moves toward -50.
                    this.levelTitleLayout.shiftY(-50 + 50 / Math.abs(this.scrollOffset));
                }
                else
                {
                    this.levelTitleLayout.shiftY(0);
                }
            }
            this.levelTitleLayout.paint(g);
        }
    }


    /**
     * Until popupLayout is complete, a marker is drawn offset from the centre by layoutLeft relative to
     * bounds[4]; after that the gauge is shown instead.
     */
    private void drawAboutPanel(Graphics g)
    {
        if (!this.popupLayout.canScrollBack())
        {
            g.drawImage((Image)this.canvas.loadResource(93), this.canvas.halfWidth,
                    this.popupLayout.data[5] + 75, 17);
            drawClippedImage(g, this.markerImage, 0, 0, 10, 9, this.canvas.halfWidth -
                            (this.layoutLeft - this.popupLayout.data[4]),
                    this.popupLayout.getTop(1, 20) + this.popupLayout.getItemHeight(1) + 10, 17);
        }
        else
        {
            drawTextPanel(g);
        }
        this.canvas.drawTextLine(g, this.textFontImage, this.canvas.versionBytes, 0, 0);
        drawSideMenuPanel(g);
    }


    private void drawTopBarPanel(Graphics g)
    {
        if (this.topBarLayout != null)
        {
            if (this.currentCode == 114)
            {
                if (this.scrollOffset != 0)
                {
                    // scrollOffset 0 leaves the menu at half height and a magnitude of 1 brings it
                    // to the top.
                    this.topBarLayout.shiftY((this.canvas.screenHeight / 2 -
                            Math.abs(this.scrollOffset) * this.canvas.screenHeight / 2));
                }
                else
                {
                    this.topBarLayout.shiftY(this.canvas.screenHeight / 2);
                }
            }
            else if (this.shownDialog != -1)
            {
                // The offset slides the menu down in step with frameCounter. With screenHeight
                // 320, a menu 40 high, transitionSteps 10 and frameCounter 4, it gives 6 * 280 / 10 =
                // 168. This branch and the ones below divide by transitionSteps, so transitionSteps must not be
                // 0 here.
                this.topBarLayout.shiftY(((this.transitionSteps - this.frameCounter) * (this.canvas.screenHeight - this.topBarLayout.getItemHeight(1)) / this.transitionSteps));
            }
            else if ((this.state == 3) && (this.requestedState != 1))
            {
                this.topBarLayout.shiftY(((this.transitionSteps - Math.abs(this.scrollOffset)) * (this.canvas.screenHeight - this.topBarLayout.getItemHeight(1)) / this.transitionSteps));
            }
            else if (this.state == 6)
            {
                this.topBarLayout.shiftY(((this.transitionSteps - Math.abs(this.scrollOffset)) * (this.canvas.screenHeight - this.topBarLayout.getItemHeight(1)) / this.transitionSteps));
            }
            else if ((this.state == 2) && (((this.previousState == 1) || (this.previousState == 6)) && (this.transitionPhase == 2) || ((this.requestedState == 1) || (this.requestedState == 6)) && (this.transitionPhase == 4)))
            {
                if (this.scrollOffset != this.transitionSteps)
                {
                    this.topBarLayout.shiftY((Math.abs(this.scrollOffset) * (this.canvas.screenHeight - this.topBarLayout.getItemHeight(1)) / this.transitionSteps));
                }
                else
                {
                    this.topBarLayout.shiftY((this.canvas.screenHeight - this.topBarLayout.getItemHeight(1)));
                }
            }
            else if (this.state == 5)
            {
                this.topBarLayout.shiftY(this.canvas.screenHeight >> 2);
            }
            this.topBarLayout.paint(g);
            g.setColor(16777215);
            // Paints white over the strip from the top of the screen down to bounds[5], covering
            // whatever was drawn above the menu.
            g.fillRect(0, 0, this.canvas.screenWidth, this.topBarLayout.data[5]);
        }
    }

    
    private void drawBoard2(Graphics g) {
        if (this.menuLayout != null) {
            if (this.state == 4)
            {
                this.menuLayout.shiftX(this.layoutLeft);
            }
            else if (this.state != 2)
            {
                this.menuLayout.shiftX(canvas.screenWidth / this.transitionSteps * -this.scrollOffset + this.layoutLeft);
            }
            int regionX = this.menuLayout.getLeft(this.menuLayout.cursor / 13, 4) - 3;
            if (this.currentCode == 115)
            {
                this.menuLayout.shiftX(this.menuLayout.data[4] - 10);
                regionX -= 10;
            }
            int regionY = this.menuLayout.getTop(this.menuLayout.cursor / 13, Graphics.TOP) + 2;
            int regionWidth = this.menuLayout.getItemWidth(this.menuLayout.cursor / 13) + 8;
            regionX += 2;
            regionY += 2;
            int cursorStep = (canvas.frameCount) % 4;

            if (cursorStep == 3) cursorStep = 2;

            int targetRegionX;

            if (this.currentCode == 116 || this.currentCode == 115) {
                this.drawClippedImage(g, this.markerImage, 120, 0, 10, 23, regionX - 15 - cursorStep, regionY, Graphics.TOP | Graphics.RIGHT);
            } else if ((this.currentCode != 102 && this.currentCode != 54) || (!this.soundOn || this.menuLayout.cursor / 13 != 2) && (this.soundOn || this.menuLayout.cursor / 13 != 3)) {
                this.drawClippedImage(g, this.markerImage, 120, 0, 10, 23, regionX - cursorStep, regionY, Graphics.TOP | Graphics.RIGHT);
            } else {
                this.drawClippedImage(g, this.markerImage, 120, 0, 10, 23, regionX - 8 - cursorStep, regionY, Graphics.TOP | Graphics.RIGHT);
            }

            targetRegionX = regionX + regionWidth + cursorStep;

            g.drawRegion(this.markerImage, 135, 0, 10, 23, 0, targetRegionX, regionY, Graphics.TOP | Graphics.LEFT);
            this.menuLayout.paint(g);
            if (this.currentCode == 116) {
                for (int i = 1; i < this.menuLayout.itemCount; ++i) {
                    boolean isCollected = false;

                    // itemTable holds groups of four ints: [?, flag, row, item]
                    for (int j = 0; j < 160; j += 4) {
                        if (this.selectedChapter == this.itemTable[j + 2] && i - 1 == this.itemTable[j + 3] && this.itemTable[j + 1] == 1) {
                            isCollected = true;
                            break;
                        }
                    }

                    if (isCollected)
                    {
                        this.drawClippedImage(g, this.markerImage, 270, 0, 15, 23, this.menuLayout.data[4], this.menuLayout.getTop(i, Graphics.TOP), Graphics.TOP | Graphics.RIGHT);
                    }
                    else if (this.levelResults[(this.selectedChapter << 2) + i - 1] == -1)
                    {
                        this.drawClippedImage(g, this.markerImage, 105, 0, 15, 23, this.menuLayout.data[4], this.menuLayout.getTop(i, Graphics.TOP), Graphics.TOP | Graphics.RIGHT);
                    }
                    else
                    {
                        this.drawClippedImage(g, this.markerImage, 90, 0, 15, 23, this.menuLayout.data[4], this.menuLayout.getTop(i, Graphics.TOP), Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } else if (this.currentCode == 115) {
                for (int i = 1; i < this.menuLayout.itemCount; ++i) {
                    if (this.menuLayout.getTop(i, Graphics.TOP) + 5 >= this.menuLayout.data[5] && this.menuLayout.getTop(i, Graphics.TOP) <= this.menuLayout.data[7] + this.menuLayout.data[5])
                    {
                        int flagIndex = i - 1;

                        if (this.levelResults[flagIndex = flagIndex << 2] == -1)
                        {
                            this.drawClippedImage(g, this.markerImage, 105, 0, 15, 23, this.menuLayout.data[4], this.menuLayout.getTop(i, Graphics.TOP), Graphics.TOP | Graphics.RIGHT);
                        }
                        else
                        {
                            this.drawClippedImage(g, this.markerImage, 90, 0, 15, 23, this.menuLayout.data[4], this.menuLayout.getTop(i, Graphics.TOP), Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            }

            if (this.contentHeight > this.menuLayout.data[7] && this.currentCode != 115) {
                if (this.menuLayout.verticalOffset() > 0)
                {
                    this.drawClippedImage(g, this.markerImage, 15, 0, 8, 5, canvas.halfWidth - (this.layoutLeft - this.menuLayout.data[4]), this.menuLayout.data[5] - 2, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if (this.menuLayout.verticalOffset() < this.contentHeight - this.menuLayout.data[7])
                {
                    this.drawClippedImage(g, this.markerImage, 0, 0, 8, 5, canvas.halfWidth - (this.layoutLeft - this.menuLayout.data[4]), this.menuLayout.data[5] + this.menuLayout.data[7] + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }


    private void drawCursor(Graphics g) {
        byte step = 0;
        int cursorStep = (canvas.frameCount) % 4;

        if (cursorStep == 3) cursorStep = 2;
        
        int bx;
        int by = this.chapterMarkerPositions[(this.cursorPos << 1) + 0];
        bx = this.chapterMarkerPositions[(this.cursorPos << 1) + 1];
        by = by - 18;
        bx = bx - 44;
        by = by + ((canvas.screenWidth - this.mapWidth >> 1) + 1);
        bx = bx + ((canvas.screenHeight - this.mapHeight >> 1) + 19);
        if (this.cursorPos % 2 == 0) {
            this.drawClippedImage(g, this.markerImage, 135, step, 10, 9, by + cursorStep, bx, Graphics.VCENTER | Graphics.LEFT);
        } else {
            this.drawClippedImage(g, this.markerImage, 120, step, 10, 9, by - cursorStep, bx, Graphics.VCENTER | Graphics.RIGHT);
        }
    }


    private void drawChapterFrames(Graphics g) {
        int bx;
        int by;
        for (int i = 0; i < 8; ++i) {
            if (this.levelResults[i << 2] == -1) {
                by = this.chapterLockPositions[(i << 1) + 0];
                bx = this.chapterLockPositions[(i << 1) + 1];
                by = by - 18;
                bx = (bx - 44);
                by = by + ((canvas.screenWidth - this.mapWidth >> 1) + 1);
                bx = bx + ((canvas.screenHeight - this.mapHeight >> 1) + 19);
                g.drawImage(this.frameImages[(i << 1) + 1], by, bx, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (this.cursorPos > -1) {
            by = this.chapterHighlightPositions[(this.cursorPos << 1) + 0];
            bx = this.chapterHighlightPositions[(this.cursorPos << 1) + 1];
            by = by - 18;
            bx = bx - 44;
            by = by + ((canvas.screenWidth - this.mapWidth >> 1) + 1);
            bx = bx + ((canvas.screenHeight - this.mapHeight >> 1) + 19);
            g.drawImage(this.frameImages[this.cursorPos << 1], by, bx, Graphics.TOP | Graphics.LEFT);
        }
    }


    private void drawBackground(Graphics g) {
        int bandStep = this.topBandImage.getHeight() / this.transitionSteps;
        for (int x = 0; x < canvas.screenWidth; x += topBandImage.getWidth()) {
            g.drawImage(this.topBandImage, x, -Math.abs(this.scrollOffset) * bandStep, Graphics.TOP | Graphics.LEFT);
        }
        this.canvas.drawText(g, this.textFontImage, 42, canvas.halfWidth, -Math.abs(this.scrollOffset) * bandStep + 5, Graphics.TOP | Graphics.HCENTER);
        bandStep = this.bottomBandImage.getHeight() / this.transitionSteps;
        for (int x = 0; x < canvas.screenWidth; x += this.bottomBandImage.getWidth()) {
            g.drawImage(this.bottomBandImage, x, canvas.screenHeight + Math.abs(this.scrollOffset) * bandStep, Graphics.BOTTOM | Graphics.LEFT);
        }

        int textIndex = 44 + this.cursorPos;
        this.canvas.drawTextIndexWrapped(g, this.textFontImage, textIndex, canvas.halfWidth,
                canvas.screenHeight + Math.abs(this.scrollOffset) * bandStep - 25, canvas.screenWidth - 30, canvas.screenHeight, 0, 3);
    }


    private void drawTextPanel(Graphics g) {
        if (this.state != 2) {
            this.popupLayout.shiftX(canvas.screenWidth / this.transitionSteps * -this.scrollOffset);
        }
        
        this.popupLayout.paint(g);

        if (this.popupLayout.contentSize > this.popupLayout.data[this.popupLayout.anchor + 7]) {
            if (this.popupLayout.canScrollBack())
            {
                this.drawClippedImage(g, this.markerImage, 15, 0, 10, 9, canvas.halfWidth - (this.layoutLeft - this.popupLayout.data[4]), this.popupLayout.getTop(1, Graphics.TOP | Graphics.LEFT), Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (this.popupLayout.canScrollForward())
            {
                this.drawClippedImage(g, this.markerImage, 0, 0, 10, 9, canvas.halfWidth - (this.layoutLeft - this.popupLayout.data[4]), this.popupLayout.getTop(1, Graphics.TOP | Graphics.LEFT) + this.popupLayout.getItemHeight(1) + 10, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }


    private void drawFrame(Graphics g) {
        if (this.transitionPhase != 0) {
            return;
        } else if (this.shownDialog != -1 && this.currentCode != 114) {
            g.drawRegion(this.markerImage, 75, 0, 15, 14, 0, canvas.screenWidth - 15, canvas.screenHeight - 14, Graphics.TOP | Graphics.LEFT);
        } else {
            int state = this.menuTable[4 + this.menuEntry];
            if (state > -1)
                if (state == 3)
                    g.drawRegion(this.markerImage, 30, 0, 15, 14, 0, 0, canvas.screenHeight - 14, Graphics.TOP | Graphics.LEFT);
                else if (state == 5)
                    g.drawRegion(this.markerImage, 45, 0, 15, 14, 0, 0, canvas.screenHeight - 14, Graphics.TOP | Graphics.LEFT);
                else if (state == 8)
                    g.drawRegion(this.markerImage, 60, 0, 15, 14, 0, 0, canvas.screenHeight - 14, Graphics.TOP | Graphics.LEFT);

            state = this.menuTable[6 + this.menuEntry];
            if (state <= -1)
                return;

            if (state != 0)
            {
                if (state == 3)
                    g.drawRegion(this.markerImage, 30, 0, 15, 14, 0, canvas.screenWidth - 15, canvas.screenHeight - 14, Graphics.TOP | Graphics.LEFT);

                return;
            }

            g.drawRegion(this.markerImage, 75, 0, 15, 14, 0, canvas.screenWidth - 15, canvas.screenHeight - 14, Graphics.TOP | Graphics.LEFT);
        }
    }


    private void drawSoundOptions(Graphics g) {
        this.drawBoard2(g);
        
        int markerY;
        int regionX;
        if (this.soundOn)
        {
            regionX = this.menuLayout.getLeft(2, 4);
            markerY = this.menuLayout.getTop(2, 16) + this.menuLayout.getItemHeight(2) / 2;
        }
        else
        {
            regionX = this.menuLayout.getLeft(3, 4);
            markerY = this.menuLayout.getTop(3, 16) + this.menuLayout.getItemHeight(3) / 2;
        }

        this.drawClippedImage(g, this.markerImage, 195, 0, 8, 8, regionX - 5, markerY, Graphics.VCENTER | Graphics.RIGHT);
        this.drawSideMenuPanel(g);
    }

    
    private void drawDialog(Graphics g) {
        int regionY;
        this.drawTopBarPanel(g);
        regionY = canvas.screenHeight / 3;
        this.dialogLayout.shiftY(-regionY * Math.abs(this.frameCounter));
        this.dialogLayout.paint(g);
        if (this.dialogLayout.contentSize > this.dialogLayout.data[this.dialogLayout.anchor + 7])
        {
            if (this.dialogLayout.canScrollBack())
            {
                this.drawClippedImage(g, this.markerImage, 15, 0, 10, 9, canvas.halfWidth - (this.layoutLeft - this.dialogLayout.data[4]), this.dialogLayout.getTop(1, Graphics.TOP | Graphics.LEFT), Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (this.dialogLayout.canScrollForward())
            {
                this.drawClippedImage(g, this.markerImage, 0, 0, 10, 9, canvas.halfWidth - (this.layoutLeft - this.dialogLayout.data[4]), this.dialogLayout.getTop(1, Graphics.TOP | Graphics.LEFT) + this.dialogLayout.getItemHeight(1) + 10, Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        this.drawFrame(g);
    }


    private void drawMessageScreen(Graphics g) {
        drawBackdrop(g);
        this.drawTopBarPanel(g);
        if (this.scrollOffset != 0) {
            int rowHeight = canvas.screenHeight / 3;
            dialogLayout.shiftY(-rowHeight * Math.abs(this.scrollOffset));
        } else {
            dialogLayout.shiftY(0);
        }
        this.dialogLayout.paint(g);
        if (this.shownDialog == 96) {
            this.canvas.drawBlockText(g, this.textFontImage, buffer, 0, 10, canvas.screenWidth / 2, this.nameTextY, this.nameLetterSpacing, Graphics.TOP | Graphics.HCENTER);
            this.drawClippedImage(g, this.markerImage, 15, 0, 15, 23, canvas.halfWidth + 9 + (this.charIndex - 5) * (this.nameLetterSpacing * 6 + this.nameLetterSpacing + 1), this.nameTextY - 15, Graphics.TOP | Graphics.HCENTER);
            this.drawClippedImage(g, this.markerImage, 0, 0, 15, 23, canvas.halfWidth + 9 + (this.charIndex - 5) * (this.nameLetterSpacing * 6 + this.nameLetterSpacing + 1), this.nameTextY + 28, Graphics.TOP | Graphics.HCENTER);
        }

        if (this.state != 5) {
            g.drawImage(shadowImage, canvas.halfWidth, canvas.screenHeight - 5, Graphics.BOTTOM | Graphics.HCENTER);
        }
        this.layoutLeft = dialogLayout.data[4];
        if (this.dialogLayout.contentSize > this.dialogLayout.data[this.dialogLayout.anchor + 7])
        {
            if (this.dialogLayout.canScrollBack())
            {
                this.drawClippedImage(g, this.markerImage, 15, 0, 10, 9, canvas.halfWidth - (this.layoutLeft - this.dialogLayout.data[4]), this.dialogLayout.getTop(1, Graphics.TOP | Graphics.LEFT), Graphics.BOTTOM | Graphics.HCENTER);
            }

            if (this.dialogLayout.canScrollForward())
            {
                this.drawClippedImage(g, this.markerImage, 0, 0, 10, 9, canvas.halfWidth - (this.layoutLeft - this.dialogLayout.data[4]) + 2, this.dialogLayout.getTop(1, Graphics.TOP | Graphics.LEFT) + this.dialogLayout.getItemHeight(1) + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        
    }


    public final void pauseGame() {
        this.hidden = true;

        if (this.currentCode != 51 && this.state != 3 && this.transitionPhase == 0) {
            this.savedCode = this.requestedCode;
            this.savedDialog = this.shownDialog;
            this.shownDialog = -1;
        }
        
        if (this.transitionPhase != 0 && this.state == 1 && this.previousState == 3)
        {
            this.loadingStep = 0;
        }
        else if (this.state == 1 && this.transitionPhase != 1)
        {
            this.transitionPhase = 3;
            this.requestedState = 2;
            this.requestedCode = 51;
            this.menuEntry = this.pauseMenu;
        }
        else if (this.state == 3 && this.transitionPhase != 1 && this.currentCode != 99 && (this.currentCode != 106 || this.previousCode != 99) && this.currentCode != 160 && this.requestedState != 4 && this.requestedState != 6)
        {
            this.transitionPhase = 3;
            this.requestedState = 4;
            this.requestedCode = 51;
            this.resumeEntry = this.menuEntry;
            this.menuEntry = this.pausedScreen;
            if (this.currentCode == 115)
            {
                this.showMapBackdrop = true;
            }
        }

        if (this.musicPlayer != null)
        {
            this.stopPlayback();
        }
    }

    
    public final void resumeGame() {
        this.hidden = false;
        this.resumeClock();
        if (this.state != 2 && this.requestedState != 2 && this.currentCode != 99) {
            this.delay = 10;
        }

        if (this.transitionPhase == 1 && this.state == 1 && this.previousState == 3)
        {
            this.loadingStep = 0;
        }
    }


    private void spawnClearParticles()
    {
        int rowOffset = 0;

        boolean hasDouble = this.canvas.randomInt(2) > 0;
        int pick = this.canvas.randomInt(5) > 0 ? -1 : this.canvas.randomInt(18);

        for (int col = 0; col < 6; ++col)
        {
            int cellOffset = 0;
            for (int k = 0; k < 6; ++k)
            {
                if (this.boardCells[cellOffset + rowOffset + 6] == 12)
                {
                    this.spawnParticles(k, col, hasDouble, pick, false);
                }
                cellOffset += ROW_STRIDE;
            }
            rowOffset += CELL_SIZE_X;
        }

    }

    
    private void spawnParticles(int cellRow, int cellCol, boolean hasDouble, int particleFrame, boolean content) {
        int startIndex = (cellRow * 6 * 72) + (cellCol * 72);
        int c = 0;
        int multiplier = 0;
        int cellValue = 0;
        int cellColor = 0;

        // each cell holds 8 entries of 9 ints
        for (int k = startIndex; k < startIndex + 72; k += 9)
        {
            cellColor = this.colorPalette[this.randomColor()];
            multiplier = this.angleSin[c];
            cellValue = this.angleCos[c];
            this.particles[k + 6] = cellColor;

            if (content)
            {
                this.particles[k] = (cellCol * this.cellSize) + (this.cellSize * 3 / 4);
                this.particles[k + 1] = (cellRow * this.cellSize) + (this.cellSize * 3 / 4);
            }
            else
            {
                this.particles[k] = (cellCol * this.cellSize) + (this.cellSize / 4);
                this.particles[k + 1] = (cellRow * this.cellSize) + (this.cellSize / 4);
            }
            this.particles[k + 2] = multiplier;
            this.particles[k + 3] = cellValue;
            this.particles[k + 4] = 0;
            
            if (particleFrame == -1)
            {
                this.particles[k + 8] = this.canvas.randomInt(18);
            }
            else
            {
                this.particles[k + 8] = particleFrame;
            }
            
            if (hasDouble)
            {
                this.particles[k + 7] = 3;
            }
            else
            {
                this.particles[k + 7] = 0;
            }
            
            if (this.canvas.randomInt(4) > 0)
            {
                multiplier = 4;
                if (hasDouble)
                {
                    multiplier += 4;
                }

                multiplier += this.canvas.randomInt(4);
                this.particles[k + 5] = multiplier;
            }

            ++c;
        }

    }

    
    private int randomCount() {
        return 4 + this.canvas.randomInt(6);
    }


    private void initLayers()
    {
        this.dialogLayout = null;
        this.dialogLayout = new SlotLayout(this.canvas);
        this.dialogLayout.init();
        this.dialogLayout.addTextBox(this.shownDialog, this.textFontImage, 5, 70, 80);
        this.layoutLeft = this.dialogLayout.data[4];
        this.frameCounter = this.transitionSteps;
        this.dialogAnimation = 2;
    }

    
    private void updateScreen()
    {
        if (this.state != 5)
        {
            if (this.shownDialog == 96)
            {
                this.nameTextY = canvas.screenHeight / 3;
                this.nameLetterSpacing = 2;
                if (this.isBlankSaveName())
                {
                    this.initHeader();
                }

                this.charIndex = 0;
                // blanks become '_' placeholders while editing
                for (int index = 0; index < 10; ++index)
                {
                    if (this.buffer[index] == ' ' || this.buffer[index] == '\u0000')
                    {
                        this.buffer[index] = 95;
                    }
                }
            }
            else if (this.shownDialog == 97)
            {
                for (int index = 9; index > 1 && this.buffer[index] == '_'; --index)
                {
                    this.buffer[index] = '\u0000';
                }

                for (int index = 0; index < 10; ++index)
                {
                    if (this.buffer[index] == '_')
                    {
                        this.buffer[index] = 32;
                    }
                }

                // strip leading spaces
                while (true) if (this.buffer[0] == 32)
                    {
                        for (int index = 0; index < 9; ++index)
                        {
                            this.buffer[index] = this.buffer[index + 1];
                        }

                        this.buffer[9] = 0;
                    } else break;

                this.selectLanguage(this.level);

                if (this.level == 0)
                    canvas.writeTextBytes(97, 24, 10, this.buffer);
                else if (this.level == 1)
                    canvas.writeTextBytes(97, 20, 10, this.buffer);
                else if (this.level == 2)
                    canvas.writeTextBytes(97, 21, 10, this.buffer);
                else if (this.level == 3)
                    canvas.writeTextBytes(97, 19, 10, this.buffer);
                else if (this.level == 4)
                {
                    canvas.writeTextBytes(97, 21, 10, this.buffer);
                }
            }
            else if (this.shownDialog == 98)
            {
                int shift;
                this.selectLanguage(this.level);
                if (this.level == 0)
                {
                    canvas.writeTextBytes(98, 17, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 58 - shift, 10, this.buffer);
                    canvas.writeTextBytes(98, 153 - (shift << 1), 10, this.buffer);
                }
                else if (this.level == 1)
                {
                    canvas.writeTextBytes(98, 20, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 58 - shift, 10, this.buffer);
                    canvas.writeTextBytes(98, 157 - (shift << 1), 10, this.buffer);
                }
                else if (this.level == 2)
                {
                    canvas.writeTextBytes(98, 13, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 52 - shift, 10, this.buffer);
                    canvas.writeTextBytes(98, 176 - (shift << 1), 10, this.buffer);
                }
                else if (this.level == 3)
                {
                    canvas.writeTextBytes(98, 12, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 211 - shift, 10, this.buffer);
                }
                else if (this.level == 4)
                {
                    canvas.writeTextBytes(98, 12, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 51 - shift, 10, this.buffer);
                    canvas.writeTextBytes(98, 151 - (shift << 1), 10, this.buffer);
                }
            }
            else if (this.shownDialog == 99)
            {
                int shift;
                this.selectLanguage(this.level);
                if (this.level == 0)
                {
                    canvas.writeTextBytes(99, 17, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(99, 54 - shift, 10, this.buffer);
                }
                else if (this.level == 1)
                {
                    canvas.writeTextBytes(99, 15, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(99, 45 - shift, 10, this.buffer);
                    canvas.writeTextBytes(99, 136 - (shift << 1), 10, this.buffer);
                }
                else if (this.level == 2)
                {
                    canvas.writeTextBytes(99, 12, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(99, 48 - shift, 10, this.buffer);
                }
                else if (this.level == 3)
                {
                    canvas.writeTextBytes(99, 22, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(99, 50 - shift, 10, this.buffer);
                }
                else if (this.level == 4)
                {
                    canvas.writeTextBytes(99, 15, 10, this.buffer);
                }
            }
        }

        this.dialogLayout = null;
        this.dialogLayout = new SlotLayout(this.canvas);
        this.dialogLayout.init();

        if (this.state == 5)
        {
            this.dialogLayout.addTextBox(this.shownDialog, this.textFontImage, 5, 80, 90);
        }
        else
        {
            this.dialogLayout.addTextBox(this.shownDialog, this.textFontImage, 5, 80, 45);
        }
    }

/**
 * Loads and unloads screen resources for each game state. loadResources is called repeatedly and
 * runs one loadingStep per call; unloadResources resets the sequence.
 */


    // Runs one loading step of the current screen per call; when all steps are done, transitionPhase becomes 2.
    public final void loadResources() {
        boolean done = false;

        // This is set to 3 on every call. updateTransition counts frameCounter up to this value,
        // and state 6 uses its negative for scrollOffset.
        transitionSteps = 3;

        // Loaded once and reused across screens; unloadResources does not release it.
        if (loadingImage == null) {
            loadingImage = (Image) canvas.loadResource(58);
        }
        if (state == 3) {

            // Step 0 of state 3 first builds the header for the screen in currentCode. The per-screen
            // block further down then runs for the same step.
            if (loadingStep == 0) {

                if (previousState != 3 && previousState != 1 && previousState != 2) {
                    markerImage = (Image) canvas.loadResource(25);
                }
                if (topBarLayout == null) {
                    buildBackgroundMenu();
                }
                if (currentCode == 0x74) {
                    createTopMenu();

                    buildLevelScreen();
                    // Track 11 is restarted only when it is not already current. Playback resumes
                    // only while soundOn is set.
                    if (currentTrack != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (soundOn) {
                            startPlayback();
                        }

                    }
                    // Coming from previousCode 0x73, the frame images that currentCode 0x73 loaded (ids
                    // 41-48 and 49-56) are released.
                    if (previousCode == 0x73) {
                        for (int i = 0; i < 8; i++) {
                            canvas.releaseResource(i + 41);
                            canvas.releaseResource(i + 49);
                            frameImages[i] = null;
                            frameImages[(i+1)] = null;
                        }
                        frameImages = null;
                    }
                } else if (currentCode == 0x77) {
                    // Both records get the kind itemTable[wonItemOffset] + 64 before saving. A level
                    // value of 3 gives kind 67.
                    int levelValue = itemTable[wonItemOffset];
                    setRecordTitle(itemA, levelValue + 64);
                    setRecordTitle(itemB, levelValue + 64);
                    saveRecords();

                    createTopMenu();
                    buildLevelScreen();

                    buttonImage = (Image) canvas.loadResource(92);

                } else if (currentCode == 0x75) {
                    loadAvatarImages();

                    createTopMenu();
                    buildLevelScreen();

                } else if (currentCode == 0x76) {
                    loadSadAvatarImages();

                    createTopMenu();
                    buildLevelScreen();

                } else {
                    createMainMenu();
                    buildScreen();

                }
            }
            // This runs on every step, so the item index restarts at the first item id until a
            // builder below moves it.
            menuTable[menuEntry + 9] = menuTable[menuEntry + 7];

            if (currentCode == 0x63 || currentCode == 0xa0) {
                if (loadingStep == 0) {
                    buildItemMenu();

                } else if (loadingStep == 1) {
                    done = true;
                }

            } else if (currentCode == 0x64) {
                if (loadingStep == 0) {
                    shownDialog = -1;
                    menuLogo = (Image) canvas.loadResource(32);
                    buildItemMenu();
                    if (currentTrack != 9) {
                        stopPlayback();
                        setTrack(9);
                        if (soundOn) {
                            startPlayback();
                        }

                    }
                    done = true;
                }

            } else if (currentCode == 0x6b) {
                if (loadingStep == 0) {
                    buildMenus();

                    done = true;
                }

            } else if(currentCode == 0x65) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    if (currentTrack != 9) {
                        stopPlayback();
                        setTrack(9);
                        if (soundOn) {
                            startPlayback();
                        }

                    }
                    if (previousCode == 0x73) {
                        for (int i = 0; i < 8; i++) {
                            canvas.releaseResource(i + 41);
                            canvas.releaseResource(i + 49);
                            frameImages[i] = null;

                            frameImages[(i+1)] = null;
                        }
                        frameImages = null;
                    }
                    done = true;
                }

            } else if (currentCode == 0x66) {
                if (loadingStep == 0) {
                    buildSubMenu();
                    // The first entry is a disabled heading. The selection moves on one item, and
                    // the item index moves two ids to match.
                    menuLayout.next();
                    menuTable[menuEntry + 9] += 2;

                    done = true;
                }

            } else if (currentCode == 0x67) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if (currentCode == 120) {
                if (loadingStep == 0) {
                    createPopup(100);

                    done = true;
                }

            } else if (currentCode == 121) {
                if (loadingStep == 0) {
                    createPopup(101);

                    done = true;
                }

            } else if (currentCode == 122) {
                if (loadingStep == 0) {
                    createPopup(102);

                    done = true;
                }

            } else if(currentCode == 127) {
                if (loadingStep == 0) {
                    createPopup(103);

                    done = true;
                }

            } else if(currentCode == 172) {
                if (loadingStep == 0) {
                    if (blinkOn) {
                        createPopup(110);
                    } else {
                        createPopup(109);
                    }
                    done = true;


                }
            } else if (currentCode == 0x68) {
                if (loadingStep == 0) {
                    createPopup(104);

                    done = true;
                }

            } else if (currentCode == 0x72) {
                if (loadingStep == 0) {
                    // shownDialog -1 means no transition is set, since updateTransition resets it to
                    // -1 when one ends. 95 is used only in that case.
                    if (shownDialog == -1) {
                        shownDialog = 95;
                    }
                    createMainMenu();
                    updateScreen();
                    buildBackgroundMenu();
                    shadowImage = (Image) canvas.loadResource(19);

                } else if (loadingStep == 1) {
                    if (currentTrack != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (soundOn) {
                            startPlayback();
                        }

                    }
                    done = true;
                }

            } else if (currentCode == 0x68) {
                if (loadingStep == 0) {
                    done = true;
                }

            } else if(currentCode == 0x6a) {
                if (loadingStep == 0) {
                    buildItemMenu();

                    done = true;
                }

            } else if(currentCode == 0xaa) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if(currentCode == 0xab) {
                if (loadingStep == 0) {
                    stopPlayback();
                    done = true;
                    exitScreenMillis = System.currentTimeMillis();

                }

            } else if(currentCode == 0xad) {
                if (loadingStep == 0) {
                    if (hasAltKey) {
                        createPopup(111);
                    } else {
                        createPopup(112);
                    }
                    done = true;
                }

            } else if(currentCode == 0x6c) {
                if (loadingStep == 0) {
                    // The 'R' intro plays only while bit 2 of flags is clear.
                    if ((flags & 2) == 0) {
                        shownDialog = 'R';
                        initLayers();
                    }
                    selectedCategory = 0;
                    loadAvatarImages();

                } else if (loadingStep == 1) {
                    itemIcons = (Image) canvas.loadResource(29);
                    tabBarImage = (Image) canvas.loadResource(27);
                    categoryTabHighlight = (Image) canvas.loadResource(37);
                    focusMarker = (Image) canvas.loadResource(24);
                    itemGridImage = (Image) canvas.loadResource(26);
                    selectedItemFrame = (Image) canvas.loadResource(38);
                } else if (loadingStep == 2) {
                } else if (loadingStep == 3) {

                    buildCategoryTabs();
                    buildGridPanel();
                    animFrame = 0;
                    done = true;
                }

            } else if(currentCode == 0x6d) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if(currentCode == 0x71) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if(currentCode == 0x73) {
                if (loadingStep == 0) {
                    bottomBandImage = (Image) canvas.loadResource(59);
                    topBandImage = (Image) canvas.loadResource(60);
                    // Frames are stored interleaved: even slots hold ids 41-48 and odd slots hold
                    // ids 49-56. For i = 3 that puts ids 44 and 52 in slots 6 and 7.
                    frameImages = new Image[16];
                    for (int i = 0; i < 8; i++) {
                        frameImages[(i<<1)] = (Image) canvas.loadResource(i + 41);
                        frameImages[(i<<1)+1] = (Image) canvas.loadResource(i + 49);

                    }
                } else if (loadingStep == 1) {
                    if (currentTrack != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (soundOn) {
                            startPlayback();
                        }

                    }
                    newProfile = false;
                    done = true;
                }

            } else if(currentCode == 0x74) {
                if (loadingStep == 0) {

                    buildItemMenu();

                    done = true;
                }

            } else if(currentCode == 0x75) {
                if (loadingStep == 0) {
                    createMainMenu();

                    buildItemMenu();
                    if (currentTrack != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (soundOn) {
                            startPlayback();
                        }

                    }

                    done = true;
                }

            } else if (currentCode == 0x76) {
                if (loadingStep == 0) {
                    createMainMenu();

                    buildItemMenu();
                    if (currentTrack != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (soundOn) {
                            startPlayback();
                        }

                    }
                    done = true;
                }

            } else if(currentCode == 0x77) {
                if (loadingStep == 0) {
                    itemIcons = (Image) canvas.loadResource(29);
                    createMainMenu();
                    buildItemMenu();

                    if (isItemDialogUnseen()) {
                        if (level == 0) {
                            // The first copy fills buffer so its trimmed length can be measured.
                            // pos is how far short of 10 that length is.
                            canvas.writeTextBytes(94, 0, 10, buffer);
                            // A trimmed length of 7 gives pos 3, so level 0 writes at offset 55,
                            // level 1 at 73, level 2 at 91 and level 3 at 93.
                            int pos = 10 - GameEngine.trimmedLength(buffer, 10);

                            canvas.writeTextBytes(94, 58 - pos, 10, buffer);
                        } else if (level == 1) {
                            canvas.writeTextBytes(94, 0, 10, buffer);
                            int pos = 10 - GameEngine.trimmedLength(buffer, 10);

                            canvas.writeTextBytes(94, 76 - pos, 10, buffer);
                        } else if (level == 2) {
                            canvas.writeTextBytes(94, 0, 10, buffer);
                            int pos = 10 - GameEngine.trimmedLength(buffer, 10);

                            canvas.writeTextBytes(94, 94 - pos, 10, buffer);
                        } else if (level == 3) {
                            canvas.writeTextBytes(94, 0, 10, buffer);
                            int pos = 10 - GameEngine.trimmedLength(buffer, 10);

                            canvas.writeTextBytes(94, 96 - pos, 10, buffer);
                        } else if (level == 4) {
                            canvas.writeTextBytes(94, 0, 10, buffer);
                            int pos = 10 - GameEngine.trimmedLength(buffer, 10);

                            canvas.writeTextBytes(94, 73 - pos, 10, buffer);
                            // Level 4 writes twice, and the second offset moves back by twice pos.
                            // A pos of 3 gives offsets 70 and 139.
                            canvas.writeTextBytes(94, 145 - (pos<<1), 10, buffer);

                        }
                        shownDialog = 94;
                        initLayers();
                    }
                    if (currentTrack != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (soundOn) {
                            startPlayback();
                        }

                    }
                    done = true;
                }

            }

        } else if(state == 1) {

            // In state 1 only currentCode 1 has loading work; any other currentCode finishes at once.
            if (currentCode != 0x01) {
                done = true;
            } else if (previousState != 2) {
                // Unless previousState is 2, the game screen loads over six calls, steps 0 to 5. From 2 it
                // resumes in a single call instead.
                if (loadingStep == 0) {
                    canvas.slideOffset = 0;
                    canvas.slideDirection = 0;
                    tileSheet = (Image) canvas.loadResource(20);

                    stoneImage = (Image) canvas.loadResource(33);
                    charmImage = (Image) canvas.loadResource(89);
                    buildLevelScreen();
                } else if (loadingStep == 1) {
                    newProfile = false;
                    int ch;
                    // setupGame gets 2 for column 3 and 1 for every other column. The previousState 2
                    // restart below uses the same rule.
                    ch = 1;
                    if (selectedLevel == 3) {
                        ch = 2;
                    }
                    setupGame(selectedChapter, selectedLevel, ch);

                    resetBoard();


                    // Each of these board positions has its own intro ('S', 'W', 'U', 'V'). An
                    // intro plays only while its flags bit (4, 0x40, 0x10, 0x20) is clear.
                    if (selectedChapter == 0 && selectedLevel == 0 && (flags & 4) == 0) {
                        shownDialog = 'S';
                        initLayers();
                    } else if (selectedChapter == 0 && selectedLevel == 3 && (flags & 0x40) == 0) {
                        shownDialog = 'W';
                        initLayers();
                    } else if(selectedChapter == 2 && selectedLevel == 0 && (flags & 0x10) == 0) {
                        shownDialog = 'U';
                        initLayers();
                    } else if(selectedChapter == 4 && selectedLevel == 0 && (flags & 0x20) == 0) {
                        shownDialog = 'V';
                        initLayers();
                    }
                } else if (loadingStep == 2) {
                    debrisImage = (Image) canvas.loadResource(23);

                } else if (loadingStep == 3) {
                    resizeFrame = (Image) canvas.loadResource(12);
                    previewFrame = (Image) canvas.loadResource(13);
                    selectionFrame = (Image) canvas.loadResource(40);

                } else if (loadingStep == 4) {
                    hudLeftImage = (Image) canvas.loadResource(35);
                    hudRightImage = (Image) canvas.loadResource(36);
                    badgeImage = (Image) canvas.loadResource(34);
                } else if (loadingStep == 5) {
                    // Mode 2 uses track 10 and other modes use track 8. Here setTrack is not
                    // called at all while soundOn is clear.
                    if (mode == 2) {
                        if (currentTrack != 10) {
                            stopPlayback();
                            if (soundOn) {
                                setTrack(10);
                                startPlayback();
                            }

                        }
                    } else if (currentTrack != 8) {
                        stopPlayback();
                        if (soundOn) {
                            setTrack(8);
                            startPlayback();
                        }

                    }

                    done = true;
                }
            } else {
                // previousCode 0x34 sets the board up again from selectedChapter and selectedLevel. Any other
                // choice restores currentCode and requestedCode from savedCode and shownDialog from savedDialog.
                if (previousCode == 0x34) {
                    int ch;
                    ch = 1;
                    if (selectedLevel == 3) {
                        ch = 2;
                    }
                    setupGame(selectedChapter, selectedLevel, ch);

                    resetBoard();


                } else {
                    currentCode = savedCode;
                    requestedCode = savedCode;
                    shownDialog = savedDialog;
                }
                // Both branches reselect currentTrack's track and resume the canvas within this
                // one call.
                setTrack(currentTrack);

                canvas.resume();
                done = true;
            }

        } else if(state == 6) {

            if (loadingStep == 0) {
                // With transitionSteps fixed at 3, scrollOffset becomes -3.
                scrollOffset = -transitionSteps;
                buildBackgroundMenu();
                buildItemMenu();
                createMainMenu();
                createPopup(17);
                done = true;
            }
        } else if(state == 2) {
            if (loadingStep == 0) {
                // previousState 2 keeps the existing background and scrollOffset value.
                if (previousState != 2) {
                    buildBackgroundMenu();
                    scrollOffset = 0;
                }
                createMainMenu();

            }
            if (currentCode == 0x33) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    stopPlayback();

                    done = true;
                }

            } else if(currentCode == 0x7b) {
                if (loadingStep == 0) {
                    createPopup(100);

                    done = true;
                }

            } else if(currentCode == 0x7c) {
                if (loadingStep == 0) {
                    createPopup(101);

                    done = true;
                }

            } else if(currentCode == 0x7d) {
                if (loadingStep == 0) {
                    createPopup(102);

                    done = true;
                }

            } else if(currentCode == 0x7e) {
                if (loadingStep == 0) {
                    createPopup(104);

                    done = true;
                }

            } else if(currentCode == 0x34) {
                if (loadingStep == 0) {
                    buildSmallMenu();
                    done = true;
                }

            } else if(currentCode == 0x36) {
                if (loadingStep == 0) {
                    buildSubMenu();
                    menuLayout.next();
                    menuTable[menuEntry + 9] += 2;

                    done = true;
                }

            } else if(currentCode == 0x37) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if(currentCode != 0x35) {
                // Any currentCode not handled above, other than 0x35, needs no loading.
                done = true;
            } else if (loadingStep == 0) {
                buildItemMenu();
                done = true;
            }
        } else if (state == 4) {

            // State 4 rebuilds everything in a single call.
            buildBackgroundMenu();
            buildItemMenu();
            createMainMenu();
            done = true;

        } else if (state != 5) {
            done = true;
        }
        // done chooses between finishing (transitionPhase 2) and moving to the next step. In state 5
        // nothing sets done, so each call only increments loadingStep.
        if (done) {
            transitionPhase = 2;
        } else {
            loadingStep++;
        }
    }


    /**
     * Drops the menu layers and releases what the current state and currentCode loaded. requestedCode and
     * requestedState keep some resources loaded.
     */
    public final void unloadResources() {
        menuLayout = null;
        dialogLayout = null;
        popupLayout = null;
        if (state == 3) {
            // Ids 14-18 stay loaded when requestedState is 3.
            if (requestedState != 3) {
                canvas.releaseResource(18);
                canvas.releaseResource(15);
                canvas.releaseResource(16);
                canvas.releaseResource(17);
                canvas.releaseResource(14);
            }
            if (currentCode == 0x64) {
                canvas.releaseResource(32);
            } else if (currentCode == 0x74) {
                // The row images are released only when requestedCode is 0x73. selectedChapter 2 releases 74
                // and 82.
                if (requestedCode == 0x73) {
                    canvas.releaseResource(72 + selectedChapter);
                    canvas.releaseResource(80 + selectedChapter);
                }
            } else if (currentCode == 0x6c) {
                // Cell images stay loaded when requestedCode is 0x6d.
                if (requestedCode != 0x6d) {
                    releaseAvatarImages();
                }
                canvas.releaseResource(29);
                canvas.releaseResource(27);
                canvas.releaseResource(37);
                canvas.releaseResource(24);
                canvas.releaseResource(26);
                canvas.releaseResource(38);
                itemIcons = null;
                tabBarImage = null;
                categoryTabHighlight = null;
                focusMarker = null;
                itemGridImage = null;
                selectedItemFrame = null;
            } else if (currentCode == 0x6d) {
                if (requestedCode != 0x6c) {
                }
            } else if(currentCode == 0x76) {
                if (avatarLayers != null) {
                    // Ids 61-64 fill slots 0-3 and ids 66-69 fill slots 4-7. Id 65 is skipped, so
                    // i = 65 releases 66.
                    for (int i = 61; i < 69; i++) {
                        if (i >= 65) {
                            canvas.releaseResource(i + 1);
                            avatarLayers[i - 61] = null;
                        } else {
                            canvas.releaseResource(i);
                            avatarLayers[i - 61] = null;
                        }
                    }
                    avatarLayers = null;
                }

                canvas.releaseResource(31);

                avatarBody = null;

            } else if(currentCode == 0x75) {
                releaseAvatarImages();

            } else if (currentCode == 0x77) {
                canvas.releaseResource(29);
                itemIcons = null;


                canvas.releaseResource(92);
                buttonImage = null;

            } else if (currentCode == 0x72) {
                levelResults[0] = 0;
                canvas.releaseResource(19);
                canvas.releaseResource(71);

                topBarLayout = null;

                if (requestedCode != 0x73) {
                    initHeader();
                }

            } else if(currentCode == 0x73) {
                scrollOffset = -3;
                unloadCommonImages();
                canvas.releaseResource(88);
                canvas.releaseResource(59);
                canvas.releaseResource(60);
                bottomBandImage = null;
                topBandImage = null;
            }

        } else if (state == 1) {
            // Common images stay loaded when requestedState is 2 or 6.
            if (requestedState != 2 && requestedState != 6) {
                unloadCommonImages();
            }

        } else if (state == 2) {
            if (requestedState != 2) {
                topBarLayout = null;
            }

            if (currentCode == 0x33) {
            }
        } else if (state == 6) {
            topBarLayout = null;
            // Centers the board horizontally. A 176-pixel screen and a 120-pixel board give
            // originX 28.
            originX = (canvas.screenWidth - boardWidth) / 2;

            originY = canvas.screenHeight - boardHeight - cellSize / 2;
            originY += 4;

            // The shift binds looser than the minus, so this is (screenHeight - boardHeight - 42)
            // halved, plus 28. A 208-pixel screen with a 100-pixel board gives 33 + 28 = 61.
            originY = (canvas.screenHeight - boardHeight - 42 >> 1) + 28;
            maxEnergy = canvas.screenWidth - 24;
        }
        // Requests collection after the references above are dropped, before the next screen
        // loads.
        System.gc();

        loadingStep = 0;
        transitionPhase = 1;
    }


    /**
     * Releases what state 1 loads in steps 0, 2, 3 and 4, plus eight ids each from backdropTopIds and
     * backdropBottomIds. Both arrays must hold at least eight entries.
     */
    private void unloadCommonImages() {
        canvas.releaseResource(23);
        canvas.releaseResource(20);

        tileSheet = null;
        canvas.releaseResource(33);

        stoneImage = null;
        canvas.releaseResource(89);

        charmImage = null;
        canvas.releaseResource(12);
        canvas.releaseResource(13);

        resizeFrame = null;
        previewFrame = null;
        canvas.releaseResource(40);
        selectionFrame = null;

        canvas.releaseResource(23);
        debrisImage = null;


        canvas.releaseResource(35);
        canvas.releaseResource(36);
        canvas.releaseResource(34);
        hudLeftImage = null;
        hudRightImage = null;
        badgeImage = null;
        for (int i = 0; i < 8; i++) {
            canvas.releaseResource(backdropTopIds[i]);
            canvas.releaseResource(backdropBottomIds[i]);
        }
    }


    /**
     * Advances a running transition by one frame. When dialogAnimation is 2, frameCounter counts
     * down to 0. When it is 4, frameCounter counts up to transitionSteps (3); then shownDialog returns to
     * -1 and dialogLayout is dropped.
     */
    public final void updateTransition() {
        if (state == 3) {
            if (shownDialog != -1) {
                if (dialogAnimation == 2) {
                    if (frameCounter == 0) {

                        dialogAnimation = 0;
                    } else {
                        frameCounter--;
                    }
                } else if (dialogAnimation == 4) {
                    if (frameCounter == transitionSteps) {
                        dialogAnimation = 0;
                        shownDialog = -1;
                        dialogLayout = null;
                    } else {

                        frameCounter++;
                    }
                }

            }
            if (currentCode != 0x64 && currentCode != 0x6c && currentCode != 0x75 && currentCode == 0x76) {
                return;
            }
        } else if (state == 1) {
            if (shownDialog != -1) {
                if (dialogAnimation == 2) {

                    if (frameCounter == 0) {
                        dialogAnimation = 0;
                    } else {

                        frameCounter--;
                    }
                } else if (dialogAnimation == 4) {
                    if (frameCounter == transitionSteps) {
                        dialogAnimation = 0;
                        shownDialog = -1;
                        dialogLayout = null;
                        resumeClock();
                    } else {
                        frameCounter++;
                    }
                }
                // The clock stops once, while a dialog is still shown after this frame.
                if (clockRunning && shownDialog != -1) {
                    stopClock();
                }
            }
            // Game state is not advanced while hidden is set.
            if (!hidden) {
                updateState();
            }
        }
    }


    private void createMainMenu() {

        // menuTable[menuEntry + 2] holds the title id. A value below 0 leaves the title unset
        // here, unlike createTopMenu, which always sets it.
        int i = menuTable[menuEntry + 2];

        titleLayout = new SlotLayout(canvas);
        titleLayout.init();
        if (i > -1) {
            titleLayout.addTextCentered(i, titleFontImage);

        }
    }

    private void createTopMenu() {
        int i = menuTable[menuEntry + 2];

        levelTitleLayout = new SlotLayout(canvas);
        levelTitleLayout.init();
        levelTitleLayout.addTextCentered(i, titleFontImage);
    }


    private void buildBackgroundMenu() {
        topBarLayout = new SlotLayout(canvas);
        topBarLayout.init();
        Image image;

        if (state == 6) {
            image = (Image) canvas.loadResource(22);
        } else {
            image = (Image) canvas.loadResource(21);
        }
        // Tiles the image across the width, positions given in percent of the screen width
        for (int i = 0; i < 100; i += 100 * image.getWidth() / canvas.screenWidth) {
            // Positions run from 0 in steps of 100 * imageWidth / screenWidth, staying below 100.
            // A 40-pixel image on a 176-pixel screen steps by 22, giving 0, 22, 44, 66 and 88. The
            // image must be at least screenWidth / 100 pixels wide, or the step is 0 and the loop
            // never ends.
            topBarLayout.addPicture(image, i, 0, 20);
        }
    }


    private void buildItemMenu() {
        // Items are every other entry of menuItems from first to last inclusive. A first of -1
        // leaves the menu empty.
        int first = menuTable[menuEntry + 7];

        int last = menuTable[menuEntry + 8];

        menuLayout = null;
        menuLayout = new SlotLayout(canvas);

        int maxWidth = 0;
        // Text wraps at four fifths of the screen width, plus one pixel on odd widths. A 176-pixel
        // screen gives 140 and a 177-pixel screen gives 142.
        int textWidth = (canvas.screenWidth << 2) / 5;
        if (canvas.screenWidth % 2 == 1) {
            textWidth++;
        }
        for (int index = first; index <= last; index += 2) {
            if (index == -1) {
                break;
            }
            byte text[] = canvas.getTextBytes(menuItems[index]);

            canvas.drawWrappedText(null, textFontImage, text, 0, 0, textWidth, canvas.screenHeight, 0, 20, false);
            // The widest item is tracked for 0x74 and 0x73, but only 0x74 uses it, to center layoutLeft
            // below.
            if (currentCode == 0x74 || currentCode == 0x73) {
                int width;
                if ((width = canvas.measureMaxWidth(textFontImage, text, textWidth)) > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        if (currentCode == 0x74) {
            menuLayout.setBounds(10, 23, 80, 77, 20);

        } else if (currentCode == 0x73) {
            menuLayout.setBounds(35, 23, 60, 57, 20);
        } else if (currentCode == 0x77) {
            menuLayout.setBounds(10, 40, 80, 77, 17);
        } else if (currentCode == 0xa0) {
            menuLayout.setBounds(10, 13, 80, 77, 17);
        } else if (currentCode == 0x35 || currentCode == 0x71) {
            menuLayout.setBounds(10, 23, 80, 77, 17);
        } else {
            menuLayout.setBounds(10, 23, 80, 77, 17);
        }
        for (int index = first; index <= last; index += 2) {
            if (index == -1) {
                break;
            }
            menuLayout.addText(menuItems[index], textFontImage);
            if (currentCode == 0x74) {
                // levelResults holds four entries per board row, and -1 disables the matching
                // item. For selectedChapter 2, the third item checks entry 10.
                if (levelResults[(selectedChapter << 2) + ((index - first) / 2)] == -1) {
                    menuLayout.disableItem((index - first) / 2);

                }
            }
        }
        // Sums the heights of items 1 onward plus one spacing between each pair. With three such
        // items of height 12 and spacing 2 this gives 40.
        contentHeight = 0;
        for (int index = 1; index < menuLayout.itemCount; index++) {
            contentHeight += menuLayout.getItemHeight(index) + menuLayout.spacingY;

        }
        contentHeight -= menuLayout.spacingY;
        // When the items are taller than bounds[7], that height shrinks by 8, except for 0x73.
        if (contentHeight > menuLayout.data[7]) {
            if (currentCode != 0x73) {
                menuLayout.data[7] -= 8;
            }
        }
        menuTable[menuEntry + 9] = menuTable[menuEntry + 7];

        layoutLeft = menuLayout.data[4];
        if (currentCode == 0x74) {
            // Centers the widest item after a 15-pixel margin. A 176-pixel screen and a widest
            // item of 100 give 30 + 15 = 45.
            layoutLeft = ((canvas.screenWidth - maxWidth - 15) / 2) + 15;
        } else if(currentCode == 0x63) {
            // For these menus item 0 is a disabled heading, so selection starts at item 1. For
            // 0x71 and 0xaa the item index also advances by 2, to the next id.
            menuLayout.disableItem(0);
            menuLayout.next();
        } else if(currentCode == 0x35) {
            menuLayout.disableItem(0);
            menuLayout.next();
        } else if(currentCode == 0x71) {
            menuLayout.disableItem(0);
            menuLayout.next();
            menuTable[menuEntry + 9] += 2;
        } else if(currentCode == 0xaa) {
            menuLayout.disableItem(0);
            menuLayout.next();
            menuTable[menuEntry + 9] += 2;
        }
    }


    /**
     * Item 34 is a disabled heading above items 6 and 7, and state 3 adds item 35.
     */
    private void buildSubMenu() {
        menuLayout = null;

        menuLayout = new SlotLayout(canvas);
        menuLayout.setBounds(10, 23, 80, 77, 17);
        menuLayout.addText(34, textFontImage);
        menuLayout.disableItem(0);
        menuLayout.addText(6, textFontImage);
        menuLayout.addText(7, textFontImage);
        // Track 9 restarts only while soundOn is set, outside state 2, and when it is not
        // already current.
        if (soundOn && state != 2 && currentTrack != 9) {
            stopPlayback();
            setTrack(9);
            startPlayback();

        }
        if (state == 3) {
            menuLayout.addText(35, textFontImage);

        }
        layoutLeft = menuLayout.data[4];
    }


    private void buildSmallMenu() {
        menuLayout = null;

        menuLayout = new SlotLayout(canvas);
        menuLayout.setBounds(0, 20, 100, 50, 17);

        menuLayout.addText(4, textFontImage);
        menuLayout.addText(5, textFontImage);
        // contentHeight takes the full layout height here rather than a sum of item heights.
        contentHeight = menuLayout.data[7];
    }


    /**
     * Replaces any active list with a text popup on popupLayout. layoutLeft follows the popup's bounds[4].
     */
    private void createPopup(int textId) {
        dialogLayout = null;

        popupLayout = new SlotLayout(canvas);

        popupLayout.init();

        popupLayout.addTextBox(textId, textFontImage, 25, 75, 50);

        layoutLeft = popupLayout.data[4];
    }



	
	private void buildMenus() {
		selectLanguage(level);
		dialogLayout = null;
		popupLayout = new SlotLayout(canvas);
		popupLayout.setBounds(0, 17, 100, 83, 17);
		popupLayout.addText(26, textFontImage);

		int acquiredEpisodes = 0;

		// the top three bits of a flag entry mark it as acquired
		for (int i = 0; i < 32; i++)
			if (levelResults[i] >> 29 > 0)
				acquiredEpisodes++;

		byte[] episodeBytes = GameEngine.intToBytes(acquiredEpisodes);
		canvas.writeTextBytes(27, 0, 2, episodeBytes);
		popupLayout.addText(27, textFontImage);
		popupLayout.addText(28, textFontImage);

		int cleared = 0;
		int r = 0;

		for (int j = 0; j < 40; j++) {
			// Stars are kept in groups of four; only the second value of each group is read, so 40
			// groups span 160 entries.
			if (itemTable[r + 1] > 0)
				cleared++;

			r += 4;
		}

		byte[] clearBytes = GameEngine.intToBytes(cleared - 8);
		canvas.writeTextBytes(29, 0, 2, clearBytes);
		popupLayout.addText(29, textFontImage);
		popupLayout.addText(30, textFontImage);
		int historyLen = canvas.writeDecimal(31, 0, piecesCleared);
		// The length returned by writeDecimal marks where the terminating zero byte goes.
		canvas.setTextByte(31, historyLen, (byte) 0);
		popupLayout.addText(31, textFontImage);
		layoutLeft = popupLayout.data[4];
	}

	
	public final void updateUnlockFlag(int value, int flag, int row, int col) {
		// Four entries per row: row 2, col 1 gives index 9.
		int index = (row << 2) + col;
		
		// the low 29 bits hold the value, the upper bits the flag
		if (value > levelResults[index] << 3 >> 3 || col < 3)
			levelResults[index] = value | flag;
		

		// An entry of -1 is not yet reached (see initTables); setting the next one to 0 opens it
		// without giving it a value.
		if (index + 1 < 32 && levelResults[index + 1] == -1)
			levelResults[index + 1] = 0;
		
	}

	
	public final void resetState() {
		recordKind = 0;
		piecesCleared = 0;
		flags = 0;
		cursorPos = 0;
		initTables();
		loadPages();
		initHeader();
		if (languageCount > 1)
			level = -1;
		
		levelResults[0] = 0;
		newProfile = true;
	}

	
	private void initTables() {

		for (int i = 0; i < 32; i++)
			levelResults[i] = -1;
		

		for (int i = 0; i < 8; i++) {
			// Gives 0, 20, 40 up to 140.
			currentOutfit[i] = (i << 2) * 5;
			savedOutfit[i] = currentOutfit[i];
		}
		
	}

	
	// fills the 10-byte name buffer with its default text
	private void initHeader() {
		buffer[0] = 80;
		
		buffer[1] = 85;
		buffer[2] = 90;
		
		buffer[3] = 76;
		buffer[4] = 73;
		
		buffer[5] = 84;
		buffer[6] = 79;
		
		buffer[7] = 95;
		buffer[8] = 95;
		
		buffer[9] = 95;
		charIndex = 0;
	}

	
	public final boolean createRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("_RMS_NAME_", true);
			return true;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Could not create RMS error: ").append(ex).toString());
		}
		return false;
	}

	
	public final boolean openRecordStore() {
		try {
			recordStore = RecordStore.openRecordStore("_RMS_NAME_", false);
			return true;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Could not open RMS error: ").append(ex).toString());
		}
		return false;
	}

	
	public final boolean closeRecordStore() {
		try {
			recordStore.closeRecordStore();
			return true;
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Could not close RMS error: ").append(ex).toString());
		}
		return false;
	}

	
	public final void saveRecords() {

		if (!isInitialized)
			return;
		
		if (blinkOn)
			return;
		
		// Falls back to creating the store when it does not exist yet.
		if (!openRecordStore())
			createRecordStore();

		if (recordStore != null) {
			// Layout: 4 length bytes, 1 kind byte, 32 flag ints, 8 hash ints, 40 zero ints,
			// piecesCleared, flags, level, 40 star bytes, 10 name bytes; that is
			// 4+1+128+32+160+12+40+10 = 387, so pos ends at exactly 387.
			saveBuffer = new byte[387];
			// the first four bytes receive the written length at the end
			int pos = 4;
			// The kind is stored as the character '0' plus recordKind, so it fits one digit only
			// for values 0 to 9.
			saveBuffer[pos++] = (byte) (48 + recordKind);

			for (int j = 0; j < 32; j++) {
				byte[] bytes = intToBytes(levelResults[j]);

				for (int k = 0; k < 4; k++) {
					saveBuffer[pos++] = bytes[k];
				}

			}

			for (int j = 0; j < 8; j++) {
				byte[] bytes = intToBytes(currentOutfit[j]);

				for (int k = 0; k < 4; k++) {
					saveBuffer[pos++] = bytes[k];
				}

			}

			for (int j = 0; j < 40; j++) {
				byte[] bytes = intToBytes(0);

				for (int k = 0; k < 4; k++) {
					saveBuffer[pos++] = bytes[k];
				}

			}

			byte[] bytes = intToBytes(piecesCleared);
			for (int k = 0; k < 4; k++) {
				saveBuffer[pos++] = bytes[k];
			}

			byte[] bytes1 = intToBytes(flags);

			for (int k = 0; k < 4; k++) {
				saveBuffer[pos++] = bytes1[k];
			}

			byte[] bytes2 = intToBytes(level);
			
			for (int k = 0; k < 4; k++) {
				saveBuffer[pos++] = bytes2[k];
			}

			int j = 0;

			for (int k = 0; k < 40; k++) {
				saveBuffer[pos++] = (byte) itemTable[j + 1];
				j += 4;
			}

			for (int l = 0; l < 10; l++)
				saveBuffer[pos++] = buffer[l];
			

			byte[] finalBytes = intToBytes(pos);

			for (int m = 0; m < 4; m++)
				saveBuffer[m] = finalBytes[m];
			

			try {
				// Record 1 must exist before setRecord, which throws on a missing id; the first
				// save adds it, and every save then overwrites it.
				if (recordStore.getNumRecords() == 0)
					recordStore.addRecord(saveBuffer, 0, 387);
				

				recordStore.setRecord(1, saveBuffer, 0, 387);
			} catch (Exception ex)
			{
				System.out.println(new StringBuffer().append("Error writing RMS error:").append(ex).toString());
			}
			closeRecordStore();
		}
	}

	
	private static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) value;
		return bytes;
	}

	
	public static int readInt(byte[] data, int index) {
		// Reassembles a big-endian int written by intToBytes; masking each shifted byte stops sign
		// extension, so only the top byte carries the sign. Bytes 0,0,1,0x80 give 384.
		return data[index++] << 24 & ~0xffffff | data[index++] << 16 & 0xff0000 | data[index++] << 8 & 0xff00 | data[index] & 0xff;
	}

	
	public final void setTrack(int i) {
		// -1 leaves the current track playing.
		if (i == -1)
			return;
		
		// The old player is released before currentTrack changes, since stopPlayback releases the
		// resource by that index.
		stopPlayback();
		currentTrack = i;

		if (soundOn && i >= 0) {
			musicPlayer = (Player) canvas.loadResource(i);
		}
	}

	
	public final void startPlayback() {
		if (soundOn && currentTrack >= 0 && musicPlayer != null) {
			try {
				musicPlayer.realize();
				musicPlayer.prefetch();
				if (DeviceConfig.hasVolume) {
					VolumeControl volControl = (VolumeControl) musicPlayer.getControl("javax.microedition.media.control.VolumeControl");

					if (volControl != null) {
						volControl.setLevel(DeviceConfig.volumeLevel);
					}
				}
				// A loop count of -1 repeats the track until stopped.
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
			} catch (Exception ex) {
				// Any media failure leaves the game running without music.
				return;
			}
		}
	}

	
	public final void playerUpdate(Player player, String event, Object eventData) {

	}

	
	public final void stopPlayback() {
		if (musicPlayer == null)
			return;

		try {
			musicPlayer.stop();
			if (DeviceConfig.deallocateOnStop) {
				musicPlayer.deallocate();
			}
		} catch (Exception ex) {
		} finally {
			if (DeviceConfig.closeOnStop) {
				musicPlayer.close();
				canvas.releaseResource(currentTrack);
			}
			musicPlayer = null;
		}
	}

	
	private static void drawClippedImage(Graphics g, Image img, int fx, int fy, int width, int height, int dx, int dy, int anchor) {
		int clipX;
		int clipY;
		int clipWidth;
		int clipHeight;

		// The anchor bits are the Graphics constants; with RIGHT, a width of 16 and dx 100, the
		// clip starts at 84.
		if ((anchor & 4) > 0) {
		} else if ((anchor & 8) > 0) {
			dx -= width;
		} else if ((anchor & 1) > 0)
			dx -= width >> 1;
		

		if ((anchor & 16) > 0) {
		} else if ((anchor & 32) > 0 || (anchor & 64) > 0) {
			dy -= height;
		} else if ((anchor & 2) > 0) {
			dy -= height >> 1;
		}

		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		g.setClip(dx, dy, width, height);
		// The image is shifted left by fx so that only its frame at fx shows inside the clip.
		g.drawImage(img, dx - fx, dy, Graphics.TOP | Graphics.LEFT);
		// The caller's clip is restored so later drawing is not cut to this frame.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}



    // Sound data; quit drops them, and no screen of this build fills them.
    public byte[] songData;
    public byte[] soundData;
    // GameScreen adds timeStep to elapsed when an arcade level is won; nothing else uses them.
    public long elapsed, timeStep;

    /**
     * Lets go of what the current screen loaded; quit calls it after the last save.
     */
    public final void release() {
        unloadResources();
    }

    /**
     * Back or soft-left during play: the same move to the pause menu 51 that pauseGame makes when
     * the canvas is hidden, while the canvas stays shown.
     */
    private void openPauseMenu() {
        pauseGame();
        hidden = false;
    }

    /**
     * The new item dialog 94 shows until it has been closed once, which sets its done bit
     * 1 << (94 - 81).
     */
    private boolean isItemDialogUnseen() {
        return (flags & 0x2000) == 0;
    }
}
