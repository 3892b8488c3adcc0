import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Holds the game state and drives setup. Every array is null until start() runs, so nothing that
 * indexes them, such as layoutRow, may be called before it.
 */
public final class GameLogic implements PlayerListener {
    public int state;
    public int bonus;
    public int menuSelection;
    public GameEngine canvas;
    public int phase;
    public int codeEnd;
    public int actionCode;
    public int frameCounter2;
    public int hintCount;
    public int difficulty2;
    public int blinkCount;
    public int scrollOffset;
    public int hitCount;
    private int animationFrame;
    private int frameCounter;
    private int maxEnergy;
    private int barHeight;
    private int startBlocks;
    private int fallDelay;
    public boolean holdActive;
    public boolean isFinished;
    private int drainStep;
    private int drainIntervalMs;
    private int drainMultiplier;
    private int energy;
    private int energyScaled;
    private long lastDrainTime;
    private long elapsedMillis;
    public int boardRow;
    public int boardCol;
    private int originX;
    private int originY;
    private int cellSize;
    private int boardWidth;
    private int boardHeight2;
    private int gravity;
    public int cursorCol2;
    public int cursorRow2;
    public int endCol;
    public int endRow;
    private int animTick;
    private int counterB;
    private int counterC;
    private int comboCount;
    private int cursorCol;
    private int cursorRow;
    private int lastIndex;
    private Image backgroundImage2;
    private Image backgroundImage3;
    private Image badgeImage;
    private Image floorImage;
    private Image fontImage;
    private Image bannerImage;
    private Image buttonImage;
    private int chanceDouble;
    private int chanceVertical;
    private int chanceHorizontal;
    private int idleTimeout;
    private int blinkTimer;
    private int shakeAmount;
    private int bombCount;
    private int bonusCount;
    private int baseTally;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyWidth;
    private int[] checkpointA;
    private int bulletCount;
    public int mode;
    private int difficulty;
    private int clearCount;
    private int powerUpTimer;
    private int barInset1;
    private int barInset2;
    private int cellWidth;
    private int cellHeight;
    private int cellStep;
    private int lineCount;
    private int midTierGain;
    private int highTierGain;
    public int hintCount2;
    public int introStep;
    public int fillCount;
    public int gridRows;
    public int accelX;
    private int jumpTimer;
    private boolean needsRedraw;
    public int ammo;
    public int heightBar;
    private int comboTimer;
    private int maxRow;
    private int blockTimerA;
    private int maxVertical;
    private int blockTimerB;
    private int hitTotal;
    public boolean altTheme;
    /**
     * 396 ints as 36 records of 11; a record's kind sits at offset 6 and offsets 0 and 1 hold the
     * value layoutRow copies.
     */
    private int[] boardCells;
    private int[] bestTimes;
    private int loaded;
    public int score;
    private int scoreFlags;
    private int animFrame;
    public boolean isInitialized;
    public boolean isDirty;
    public boolean confirmed;
    public Image backgroundImage;
    public Image activeLogoImage;
    private int dialogTimer;
    public int attempts;
    public int bonusRight;
    public int backgroundX;
    private int badgeCount;
    public int boardHeight;
    public int clearedSecondary;
    public int exitX;
    public int exitY;
    private int extraCounter;
    private boolean flipped;
    public boolean hasSuccess;
    private boolean flashEnabled;
    private boolean activeFlag;
    private boolean hasPendingSave;
    private boolean endless;
    private boolean finished;
    private int extraStep;
    private int bonusFlag;
    private int bonusTimer;
    private int bonusCharges;
    private int blockCount;
    public int doorX;
    public int doorY;
    public int exitX2;
    public int drawFlag;
    private int removedCount;
    public boolean hidden;
    private boolean dirty;
    private boolean frozen;
    private boolean active;
    public int action;
    private int bossPhase;
    private int bossTimer;
    private int bossSpeed;
    private int attemptCount;
    public int bossX;
    private int bossY;
    private int bonusCount2;
    private int bonusStep;
    public int resultValue;
    private long lastFrameMs;
    public long lastElapsedMs;
    public long elapsedMs;
    private long lastSaveMillis;
    private long nextEventMillis;
    private boolean[] cellFlags;
    private int[] cellCache;
    private int[] itemY;
    private int[] itemWidth;
    private int[] cellScratch;
    private int[] cellSwap;
    private int[] itemStates2;
    public int[] levelStars;
    public int[] currentHash;
    public int[] savedHash;
    private int[] colorPalette;
    private int[] angleSin;
    private int[] angleCos;
    private SlotLayout lowScoreSprite;
    private SlotLayout hudMenu;
    private SlotLayout bgMenu;
    public SlotLayout boardLayer;
    public SlotLayout leftLayer;
    private SlotLayout gameOverSprite;
    private SlotLayout gridPanel;
    public SlotLayout activeList;
    private SlotLayout creditsSprite;
    private int camX;
    public byte[] saveBuffer;
    public RecordStore recordStore;
    private int boardSize;
    private int[] cellVerts;
    private int charIndex;
    public int flags;
    public int animState;
    public int selectedItem;
    public byte[] buffer;
    public int[] selectionFlags;
    public boolean flagActive;
    public int delay;
    public int[] itemStates;
    private int[] itemIds;
    public int highlightRow;
    public int cursorIndex2;
    private int hudX;
    private int hudY;
    private int hudWidth;
    private int hudHeight;
    private int menuRoot;
    private int offsetDown;
    private int extraMenu;
    private int backItem;
    private int extraItem;
    private int messageWidth;
    private int homeIndex;
    public int listMenu1;
    public int listMenu2;
    private int infoMenu;
    private int itemA;
    private int itemB;
    private int mapOffsetX;
    private int mapOffsetY;
    private int listRoot;
    private int cursorPos;
    public int cursorFrame;
    private int boxX;
    public int cursor = 0;
    private Image loadingImage;
    private int[] buttonX;
    private int[] buttonY;
    private Image[] digitImages;
    private Image frameImage;
    private Image coinImage;
    private Image dialImage;
    private Image doorImage;
    private Image frameImage2;
    private Image panelCornerA;
    private Image ladderImage;
    private Image markerImage;
    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowUp;
    private Image shadowImage;
    private Image menuBackground;
    private Image arrowSheet;
    private Image cursorImage;
    private Image arrowImage;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonOffsets;
    private Image[] frameImages;
    public boolean hasBonus;
    private int anchorX;
    private int anchorY;
    private int boxRow;
    private int[] backColors;
    private int[] imageIdsA;
    private int[] imageIdsB;
    public int currentLevel = -1;

    /**
     * Only stores the canvas; all fields and tables are set in start().
     */
    public GameLogic(GameEngine canvas) {
        this.canvas = canvas;
    }

    // Cells of the listed kinds keep their value in the second slot; all others are cleared to -1.
private void layoutRow(int mode, int flag) {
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
    private int[] particleX;
    private int[] particleY;
    private int[] particleSpeedX;
    private int[] particleSpeedY;
    private int[] layoutParams;
    private boolean demoMode;
    private boolean buyMenu;
    private boolean buyExit;
    private long lastInputMillis;
    public int[] keyCodes;
    public int languageCount;
    private int contentHeight = 0;
    private int anchorXBase;
    private int anchorYBase;
    /**
     * keyCodes stores indices into this array, so reordering it changes which language a saved
     * index means.
     */
    private String[] languageCodes = new String[]{"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    private Player musicPlayer;
    public final void start() {
        String key;
        // The full version runs only when the C2M-Demo property holds the expected key.
        if ((key = this.canvas.midlet.getAppProperty("C2M-Demo")) != null && key.length() != 0) {
            // Both the substring and the exact length of 11 must match; any other non-empty value
            // falls to demo mode.
            if (key.indexOf("YOUR_KEY_ID") > -1 && key.length() == 11) {
                this.demoMode = false;
            } else {
                this.demoMode = true;
            }
        } else {
            // A missing or empty property also means demo mode.
            this.demoMode = true;
        }
        String buySetup;
        if ((buySetup = this.canvas.midlet.getAppProperty("C2M-BuySetup")) != null) {
            String text;
            // The match is case-insensitive and by substring, so one value can turn on both the
            // menu and the exit flags.
            if ((text = buySetup.toLowerCase()).indexOf("menu") != -1) {
                this.buyMenu = true;
            } else {
                this.buyMenu = false;
            }
            if (text.indexOf("exit") != -1) {
                this.buyExit = true;
            } else {
                this.buyExit = false;
            }
        } else {
            this.buyMenu = false;
            this.buyExit = false;
        }
        // Slots past languageCount stay -1.
        this.keyCodes = new int[5];
        for (int index = 0; index < 5; ++index) {
            this.keyCodes[index] = -1;
        }
        this.languageCount = 0;
        String langList;
        if ((langList = this.canvas.midlet.getAppProperty("C2M-LangList")) != null && langList.length() > 0) {
            for (int index = 0; index < 5; ++index) {
                // Matching is by substring and follows languageCodes order, not the order in the
                // property. Each language is added at most once, so languageCount never exceeds 5
                // and keyCodes cannot overflow.
                if (langList.indexOf(this.languageCodes[index]) >= 0) {
                    this.keyCodes[this.languageCount++] = index;
                }
            }
        }
        // With no property, or no code found in it, all five languages are offered in table order.
        if (this.languageCount == 0) {
            for (int index = 0; index < 5; ++index) {
                this.keyCodes[this.languageCount++] = index;
            }
        }
        this.hudX = 0;
        this.hudY = 500;
        this.hudWidth = 0;
        this.hudHeight = 200;
        this.idleTimeout = 920;
        // The bar spans the screen less 24 pixels, e.g. 240 wide gives 216.
        this.maxEnergy = this.canvas.screenWidth - 24;
        this.barHeight = 10;
        this.buildMenuTree();
        needsRedraw = true;
        hidden = false;
        this.maxVertical = 2;
        this.hitTotal = 1;
        this.flags = 0;
        this.animState = -1;
        this.animationFrame = 0;
        this.frameCounter = 0;
        this.buffer = new byte[10];
        for (int index = 0; index < 10; ++index) {
            this.buffer[index] = 95;
        }
        this.cellSize = 27;
        isFinished = true;
        // A 6 by 6 grid of 27-pixel cells: width 27*6-3 = 159, height 27*6+3 = 165.
        boardWidth = cellSize * 6 - 3;
        boardHeight2 = cellSize * 6 + 3;
        // Centres the board, e.g. screenWidth 240 gives (240-159)/2 = 40.
        originX = (this.canvas.screenWidth - boardWidth) / 2;
        originY = this.canvas.screenHeight - boardHeight2 - (this.cellSize/2);
        originY += 4;
        // Centres the board in the height left after 42 pixels, then moves it 28 down, e.g.
        // screenHeight 320 gives ((320-165-42)>>1)+28 = 56+28 = 84.
        originY = ((this.canvas.screenHeight - boardHeight2) - 42 >> 1) + 28;
        // Must match the 11-int stride and 36 records that layoutRow walks.
        this.boardCells = new int[396];
        this.bestTimes = new int[396];
        // Each holds exactly one 11-int board record.
        this.cellScratch = new int[11];
        this.cellSwap = new int[11];
        this.itemWidth = new int[7];
        this.itemY = new int[7];
        this.cellFlags = new boolean[7];
        this.cellCache = new int[6];
        this.itemStates2 = new int[6];
        this.selectionFlags = new int[32];
        this.levelStars = new int[160];
        this.currentHash = new int[8];
        this.savedHash = new int[8];
        this.enemyX = new int[18];
        this.enemyY = new int[18];
        this.enemyWidth = new int[18];
        this.checkpointA = new int[18];
        this.colorPalette = new int[6];
        this.angleSin = new int[8];
        this.angleCos = new int[8];
        this.imageIdsA = new int[8];
        this.imageIdsB = new int[8];
        this.backColors = new int[8];
        // Index i maps to 80+i in A and 72+i in B, giving the adjacent ranges 80 to 87 and 72 to
        // 79.
        for (int index = 0; index < 8; ++index) {
            this.imageIdsA[index] = index + 80;
            this.imageIdsB[index] = index + 72;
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
        this.buttonWidths = new int[16];
        this.buttonHeights = new int[16];
        this.buttonOffsets = new int[16];
        this.buttonWidths[0] = 75;
        this.buttonWidths[1] = 64;
        this.buttonWidths[2] = 95;
        this.buttonWidths[3] = 68;
        this.buttonWidths[4] = 79;
        this.buttonWidths[5] = 88;
        this.buttonWidths[6] = 90;
        this.buttonWidths[7] = 95;
        this.buttonWidths[8] = 78;
        this.buttonWidths[9] = 124;
        this.buttonWidths[10] = 94;
        this.buttonWidths[11] = 129;
        this.buttonWidths[12] = 75;
        this.buttonWidths[13] = 157;
        this.buttonWidths[14] = 87;
        this.buttonWidths[15] = 161;
        this.buttonHeights[0] = 23;
        this.buttonHeights[1] = 44;
        this.buttonHeights[2] = 84;
        this.buttonHeights[3] = 45;
        this.buttonHeights[4] = 27;
        this.buttonHeights[5] = 64;
        this.buttonHeights[6] = 85;
        this.buttonHeights[7] = 76;
        this.buttonHeights[8] = 20;
        this.buttonHeights[9] = 98;
        this.buttonHeights[10] = 82;
        this.buttonHeights[11] = 106;
        this.buttonHeights[12] = 24;
        this.buttonHeights[13] = 141;
        this.buttonHeights[14] = 78;
        this.buttonHeights[15] = 139;
        this.buttonOffsets[2] = 84;
        this.buttonOffsets[3] = 47;
        this.buttonOffsets[4] = 28;
        this.buttonOffsets[5] = 64;
        this.buttonOffsets[6] = 85;
        this.buttonOffsets[7] = 76;
        this.buttonOffsets[8] = 18;
        this.buttonOffsets[9] = 98;
        this.buttonOffsets[10] = 79;
        this.buttonOffsets[11] = 108;
        this.buttonOffsets[12] = 22;
        this.buttonOffsets[13] = 142;
        this.buttonOffsets[14] = 76;
        this.buttonOffsets[15] = 140;
        int offsetA = 0;
        int offsetB = 0;
        int offsetC = 0;
        // Three rows of six rectangles placed side by side. Each x advances by that row's width:
        // 16, 10 or 7. Each row's y equals the sum of the heights above it, 0, 15 and 15+10 = 25,
        // so the rows stack with no gap. Slot s of row r lands at index s + 6r.
        for (int slot = 0; slot < 6; ++slot) {
            this.enemyX[slot] = offsetA;
            this.enemyY[slot] = 0;
            this.enemyX[slot + 6] = offsetB;
            this.enemyY[slot + 6] = 15;
            this.enemyX[slot + 12] = offsetC;
            this.enemyY[slot + 12] = 25;
            this.enemyWidth[slot] = 16;
            this.checkpointA[slot] = 15;
            this.enemyWidth[slot + 6] = 10;
            this.checkpointA[slot + 6] = 10;
            this.enemyWidth[slot + 12] = 7;
            this.checkpointA[slot + 12] = 7;
            offsetA += 16;
            offsetB += 10;
            offsetC += 7;
        }
        // Entries 0 and 1 of buttonOffsets are left at 0.
        this.selectionFlags[0] = 0;
        this.flagActive = true;
        this.loadPages();
        this.backgroundImage = (Image)this.canvas.loadResource(57);
        this.activeLogoImage = this.backgroundImage;
        this.state = -1;
        this.bonus = -1;
        this.actionCode = 3;
        this.codeEnd = 99;
        this.difficulty2 = 1;
        this.isInitialized = true;
        this.isDirty = true;
        this.confirmed = false;
        this.initTables();
        // cellVerts is sized from boardSize, so the two must change together.
        this.boardSize = 2592;
        this.cellVerts = new int[this.boardSize];
        this.particleX = new int[24];
        this.particleY = new int[24];
        this.particleSpeedX = new int[24];
        this.particleSpeedY = new int[24];
        int xBase = 0;
        int yBase = 0;
        int yRow = 0;
        int speedBase = 0;
        int speedRow = 0;
        int speedCol = 0;
        int speedRowB = 0;
        // Six groups of four entries, one group per pass, starting at indices 0, 4, ... 20.
        // Entries 2 and 3 of every group are constants, as are particleX at offset 1 and
        // particleSpeedY's base of 153.
        for (int particle = 0; particle < 24; particle += 4) {
            this.particleX[particle] = xBase + 9;
            this.particleX[particle + 1] = 201;
            this.particleX[particle + 2] = 24;
            this.particleX[particle + 3] = 24;
            this.particleY[particle] = yBase + 51;
            this.particleY[particle + 1] = yRow;
            this.particleY[particle + 2] = 51;
            this.particleY[particle + 3] = 51;
            this.particleSpeedX[particle] = speedBase + 3;
            this.particleSpeedX[particle + 1] = speedRow;
            this.particleSpeedX[particle + 2] = 24;
            this.particleSpeedX[particle + 3] = 51;
            this.particleSpeedY[particle] = speedCol;
            this.particleSpeedY[particle + 1] = speedRowB + 153;
            this.particleSpeedY[particle + 2] = 51;
            this.particleSpeedY[particle + 3] = 24;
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
            // example, group 3 (index 12) gets x 81, y 102 and 51, speedX 27 and 51, speedY 0 and
            // 177.
            if (speedCol + 51 == 153) {
                speedCol = 0;
                speedRowB += 24;
            } else {
                speedCol += 51;
            }
        }
        // Forty offset pairs, mostly zero or negative. Entries 5, 20, 25, 30 and 35 are (0, 0) in
        // both arrays.
        this.buttonX = new int[40];
        this.buttonY = new int[40];
        this.buttonX[0] = -13;
        this.buttonX[1] = -16;
        this.buttonX[2] = -16;
        this.buttonX[3] = -14;
        this.buttonX[4] = -14;
        this.buttonX[5] = 0;
        this.buttonX[6] = -3;
        this.buttonX[7] = 0;
        this.buttonX[8] = -4;
        this.buttonX[9] = -2;
        this.buttonX[10] = -8;
        this.buttonX[11] = -4;
        this.buttonX[12] = -5;
        this.buttonX[13] = -8;
        this.buttonX[14] = -9;
        this.buttonX[15] = -3;
        this.buttonX[16] = -31;
        this.buttonX[17] = -19;
        this.buttonX[18] = -24;
        this.buttonX[19] = 6;
        this.buttonX[20] = 0;
        this.buttonX[21] = -15;
        this.buttonX[22] = -16;
        this.buttonX[23] = -16;
        this.buttonX[24] = -14;
        this.buttonX[25] = 0;
        this.buttonX[26] = -8;
        this.buttonX[27] = -15;
        this.buttonX[28] = 10;
        this.buttonX[29] = -5;
        this.buttonX[30] = 0;
        this.buttonX[31] = -10;
        this.buttonX[32] = -10;
        this.buttonX[33] = -10;
        this.buttonX[34] = -10;
        this.buttonX[35] = 0;
        this.buttonX[36] = -12;
        this.buttonX[37] = -9;
        this.buttonX[38] = -11;
        this.buttonX[39] = -12;
        this.buttonY[0] = -56;
        this.buttonY[1] = -55;
        this.buttonY[2] = -56;
        this.buttonY[3] = -55;
        this.buttonY[4] = -56;
        this.buttonY[5] = 0;
        this.buttonY[6] = -48;
        this.buttonY[7] = -46;
        this.buttonY[8] = -46;
        this.buttonY[9] = -47;
        this.buttonY[10] = -42;
        this.buttonY[11] = -41;
        this.buttonY[12] = -42;
        this.buttonY[13] = -43;
        this.buttonY[14] = -42;
        this.buttonY[15] = -80;
        this.buttonY[16] = -75;
        this.buttonY[17] = -75;
        this.buttonY[18] = -75;
        this.buttonY[19] = -84;
        this.buttonY[20] = 0;
        this.buttonY[21] = -56;
        this.buttonY[22] = -61;
        this.buttonY[23] = -53;
        this.buttonY[24] = -57;
        this.buttonY[25] = 0;
        this.buttonY[26] = -34;
        this.buttonY[27] = -37;
        this.buttonY[28] = -34;
        this.buttonY[29] = -41;
        this.buttonY[30] = 0;
        this.buttonY[31] = -35;
        this.buttonY[32] = -35;
        this.buttonY[33] = -35;
        this.buttonY[34] = -35;
        this.buttonY[35] = 0;
        this.buttonY[36] = -24;
        this.buttonY[37] = -32;
        this.buttonY[38] = -30;
        this.buttonY[39] = -24;
    }
}
