import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/** 游戏逻辑类 */
public final class GameLogic implements PlayerListener {

    // 游戏主状态
    public int state;
    public int bonus;
    public int codeEnd;
    public int actionCode;
    public int difficulty2;
    public int backgroundX;

    // 能量系统
    private int maxEnergy;
    private int startBlocks;
    private int fallDelay;
    public boolean holdActive;
    private int drainStep;
    private int drainIntervalMs;
    private int drainMultiplier;
    private int energy;
    private int energyScaled;
    private long lastDrainTime;
    private long elapsedMillis;

    // 棋盘与光标位置
    public int boardRow, boardCol;
    public int cursorCol2, cursorRow2;
    public int endCol, endRow;
    private int cursorCol, cursorRow;
    private int lastIndex;
    private int chanceDouble;
    private int chanceVertical;
    private int chanceHorizontal;
    private int idleTimeout;
    private int blinkTimer;
    private int shakeAmount;
    private int bombCount;
    private int bonusCount;
    private int baseTally;
    private int frameCounter2;
    public int mode;
    private int difficulty;
    private int clearCount;
    private int powerUpTimer;
    private int barInset1, barInset2;
    private int cellWidth, cellHeight, cellStep;
    private int lineCount;
    private int midTierGain, highTierGain;
    public int hintCount2;
    private int jumpTimer;
    private boolean needsRedraw;
    public int ammo;
    public int heightBar;
    private int blockTimerA;
    private int maxVertical;
    private int blockTimerB;
    private int hitTotal;
    public boolean altTheme;

    // 棋盘数据
    private int[] boardCells;
    private int[] bestTimes;
    private int loaded;
    public int score;
    public Image backgroundImage;
    public Image activeLogoImage;
    private int dialogTimer;
    public int badgeCount;
    public int clearedSecondary;
    private int animationFrame2;
    public int exitX;
    public int exitY;
    public int okLink;
    public int backLink;
    private int drawFlag;

    // 游戏过程内的标志变量
    public boolean hasSuccess2;
    private boolean flashEnabled;
    private boolean activeFlag;
    private boolean hasPendingSave;
    private boolean endless;
    private boolean finished;
    private int bonusFlag;
    private int bonusTimer;
    private int bonusCharges;
    private int blockCount;
    public int doorX, doorY;
    public int exitX2, exitY2;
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
    private int bossY;
    private int bonusCount2;
    private int backMenu;
    private long lastFrameMs;
    public long lastElapsedMs;
    public long elapsedMs;
    private int[] cellCache;
    private int[] itemWidth;
    private int[] cellScratch;
    private int[] cellSwap;
    private int[] itemStates2;
    public int[] levelStars;
    public int[] currentHash;
    public int[] savedHash;
    public GameEngine canvas;
    private int boardSize;
    private int[] cellVerts;
    public byte[] buffer;
    public int[] selectionFlags;
    public int[] itemStates;
    private int[] itemIds;
    public int cursorIndex2;

    // 菜单记录
    private int hudX, hudY, hudWidth, hudHeight;
    private int menuRoot, offsetDown, extraMenu;
    private int backItem, extraItem;
    private int messageWidth, homeIndex;
    public int cursorFrame, cursorSpeed;
    private int listMenu1, listMenu2, infoMenu, itemA, itemB;
    public int cursor;
    private int listRoot;

    // 游戏布尔变量
    private boolean blinkOn;
    private boolean hasBonusStage;

    // 多语言支持变量
    public int[] keyCodes;
    public int languageCount;


    /**
     * hasBonusStage, blinkOn, languageCount and keyCodes must be set before this runs. They decide
     * which records exist, so every later record index shifts with them. hudX and hudWidth are the
     * write positions into itemStates and itemIds and must start at 0.
     */
    private void buildMenuTree() {
        itemStates = new int[hudY];
        for(int idx = 0; idx < hudY; ++idx)
            itemStates[idx] = -1;

        itemIds = new int[hudHeight];
        cursor = addRecord(3, 160, -1, -1, -1, -1, 0);
        menuRoot = addRecord(3, 100, 20, -1, 3, -1, 0);
        int mainItem = addRecord(3, 101, 21, menuRoot, 3, -1, 0);
        int optionsItem = addRecord(3, 102, 23, menuRoot, 3, -1, 0);
        int playItem = addRecord(3, 103, 24, menuRoot, 3, -1, 0);
        backItem = addRecord(3, 171, -1, -1, -1, -1, -1);
        offsetDown = addRecord(3, 106, 25, menuRoot, 3, backItem, 0);
        if(hasBonusStage) {
            if (blinkOn)
                extraMenu = addRecord(3, 170, 106, menuRoot, 3, -1, 0);
            else
                extraMenu = addRecord(3, 170, 105, menuRoot, 3, -1, 0);
        }
        if(blinkOn)
	        extraItem = addRecord(3, 173, -1, -1, -1, -1, -1);
        messageWidth = addRecord(3, 99, 18, -1, -1, -1, 0);
        // menuRoot was created with parent -1 because offsetDown had no index yet, so its field 3
        // is patched here.
        scrollTo(menuRoot, offsetDown);
        homeIndex = addRecord(4, 51, 57, -1, -1, -1, 0);
        cursorFrame = addRecord(6, 51, 16, -1, -1, -1, -1);
        cursorSpeed = addRecord(2, 51, 57, -1, 3, -1, 0);
        addRecord(1, 1, 58, cursorSpeed, 3, -1, 0);
        int scoreItem = addRecord(2, 52, 59, cursorSpeed, 3, -1, 0);
        int timeItem = addRecord(2, 53, 60, cursorSpeed, 3, -1, 0);
        int levelItem = addRecord(2, 54, 61, cursorSpeed, 3, -1, 0);
        int sectionMenu = addRecord(2, 55, 62, cursorSpeed, 3, -1, 0);
        int resumeItem = addRecord(3, 107, 33, mainItem, 3, -1, -1);
        bossY = addRecord(3, 109, 1, -1, -1, -1, 0);
        int restartItem = addRecord(3, 108, 22, -1, -1, bossY, 0);
        int quitMenu = addRecord(3, 113, 35, optionsItem, 3, -1, 0);
        listRoot = addRecord(3, 160, -1, -1, -1, -1, 0);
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
        bonusCount2 = addRecord(3, 114, 43, menuRoot, 3, musicMenu, 0);
        backMenu = addRecord(1, 1, -1, cursorSpeed, 8, -1, -1);
        // The same patch for cursorSpeed, whose parent backMenu is created after it.
        scrollTo(cursorSpeed, backMenu);
        listMenu1 = addRecord(3, 117, 72, musicMenu, 3, -1, 0);
        listMenu2 = addRecord(3, 117, 72, musicSubMenu, 3, -1, 0);
        infoMenu = addRecord(3, 118, 73, -1, -1, -1, 0);
        itemA = addRecord(3, 119, 64, -1, -1, -1, 0);
        itemB = addRecord(3, 119, 64, -1, -1, -1, 0);
        addPair(messageWidth, 19, menuRoot);
        addPair(messageWidth, 6, menuRoot);
        addPair(messageWidth, 7, menuRoot);
        addPair(listMenu1, 75, musicMenu);
        addPair(listMenu1, 77, menuRoot);
        addPair(listMenu2, 76, musicSubMenu);
        addPair(listMenu2, 77, menuRoot);
        addPair(infoMenu, 79, backMenu);
        addPair(infoMenu, 76, musicSubMenu);
        addPair(itemA, 74, listMenu1);
        addPair(itemA, 78, listMenu1);
        addPair(itemB, 74, listMenu2);
        addPair(itemB, 78, listMenu2);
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
        addPair(menuRoot, 25, offsetDown);
        // One pair per language, keyed 11 plus that language's key code.
        for(int idx = 0; idx < languageCount; ++idx)
            addPair(cursor, 11 + keyCodes[idx], messageWidth);

        addPair(mainItem, 32, musicMenu);
        addPair(mainItem, 33, resumeItem);
        // okLink and backLink keep the itemIds indices of these two bossY pairs.
        okLink = addPair(bossY, 4, menuRoot);
        backLink = addPair(bossY, 5, menuRoot);
        addPair(quitMenu, 41, listRoot);
        // With a single language the language list is skipped, and the key leads straight back to
        // optionsItem.
        if(languageCount > 1)
            addPair(quitMenu, 4, listRoot);
        else
            addPair(quitMenu, 4, optionsItem);

        addPair(quitMenu, 5, optionsItem);
        for(int idx = 0; idx < languageCount; ++idx)
            addPair(listRoot, 11 + keyCodes[idx], optionsItem);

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
            addPair(offsetDown, 4, extraItem);
        else
            addPair(offsetDown, 4, backItem);
        addPair(offsetDown, 5, menuRoot);
        if(hasBonusStage) {
            addPair(extraMenu, 114, -1);
            addPair(extraMenu, 4, -1);
            addPair(extraMenu, 5, menuRoot);
        }
        for(int idx = 44; idx <= 51; ++idx)
            addPair(musicMenu, idx, musicSubMenu);

        addPair(musicSubMenu, 53, backMenu);
        addPair(musicSubMenu, 54, backMenu);
        addPair(musicSubMenu, 55, backMenu);
        addPair(musicSubMenu, 56, backMenu);
        addPair(homeIndex, 58, menuRoot);
        addPair(cursorSpeed, 58, backMenu);
        addPair(cursorSpeed, 59, scoreItem);
        addPair(cursorSpeed, 60, timeItem);
        addPair(cursorSpeed, 61, levelItem);
        addPair(cursorSpeed, 62, sectionMenu);
        addPair(timeItem, 63, musicMenu);
        addPair(timeItem, 4, musicMenu);
        addPair(timeItem, 5, cursorSpeed);
        addPair(scoreItem, 4, backMenu);
        addPair(scoreItem, 5, cursorSpeed);
        addPair(levelItem, 34, levelItem);
        // Menu navigation starts at the messageWidth record.
        cursorIndex2 = messageWidth;
    }

    // 每条记录占 10 个槽位，返回记录起始索引
    private int addRecord(int kind, int text, int link, int parent, int flags, int target, int extra) {
        // Records are written from hudX on, and fields 7 to 9 stay -1 until addPair fills them.
        // hudY must allow 10 ints for every record added, or this throws
        // ArrayIndexOutOfBoundsException.
        itemStates[hudX] = kind; //类型
        itemStates[hudX + 1] = text;//字id
        itemStates[hudX + 2] = link;
        itemStates[hudX + 3] = parent;//父集id
        itemStates[hudX + 4] = flags;
        itemStates[hudX + 5] = target; //目标项
        itemStates[hudX + 6] = extra;
        itemStates[hudX + 7] = -1;
        itemStates[hudX + 8] = -1;
        itemStates[hudX + 9] = -1;
        hudX += 10;
        return hudX - 10;
    }

    /**
     * Overwrites field 3, the parent that addRecord set.
     */
    private void scrollTo(int slot, int value) {
        itemStates[slot + 3] = value;
    }

    /**
     * Writes field 2, the field addRecord fills from its link argument.
     */
    private void setRecordKind(int slot, int kind) {
        itemStates[slot + 2] = kind;
    }

    // 为记录追加一对值，并更新记录中首项和末项的索引
    private int addPair(int slot, int first, int second) {
        // Pairs take two ints each in itemIds. Field 7 of the record gets the pair index only
        // while it is still -1, and field 8 always moves to the newest pair, so a record's pairs
        // must be added back to back, as buildMenuTree does. Field 9 also starts at the first
        // pair. Returns the new pair's index.
        itemIds[hudWidth] = first;
        itemIds[hudWidth + 1] = second;
        if(itemStates[slot + 7] == -1) {
            itemStates[slot + 7] = hudWidth;
            itemStates[slot + 9] = hudWidth;
        }
        itemStates[slot + 8] = hudWidth;
        hudWidth += 2;
        return hudWidth - 2;
    }

    /**
     * The current cursor and end positions are kept in the door and exit fields. bonus and codeEnd
     * both start at 1.
     */
    private void setupGame(int boardRow, int boardCol, int gameMode) {
        this.boardRow = boardRow;
        this.boardCol = boardCol;
        mode = gameMode;
        loaded = 1;
        frameCounter2 = -1;
        doorX = cursorCol2;
        doorY = cursorRow2;
        exitX2 = endCol;
        exitY2 = endRow;
        bonus = 1;
        codeEnd = bonus;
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
        //初始化相关
        for(int cell = 0; cell < 396; ++cell) {
            boardCells[cell] = -1;
            bestTimes[cell] = -1;
        }

        for(int idx = 0; idx < 11; ++idx) {
            cellScratch[idx] = 0;
            cellSwap[idx] = 0;
        }

        for(int col = 0; col < 6; ++col) {
            cellCache[col] = 0;
        }

        for(int idx = 0; idx < 6; ++idx)
            itemStates2[idx] = -1;

        boardSize = 2592;
        for(int cell = 0; cell < boardSize; ++cell)
            cellVerts[cell] = -1;

        ammo = 0;
        dialogTimer = 0;
        if(mode == 1) {
            GameLogic self = this;
            byte[] data = (byte[])GameEngine.loadResourceBytes(canvas.getResourceString(6));
            // Entries in resource 6 are 57 apart, indexed by boardRow*4 + boardCol. For example,
            // row 2 and column 1 give 32 + 9*57 = 545.
            int offset = 32 + ((self.boardRow << 2) + self.boardCol) * 57;
            self.idleTimeout = self.canvas.readSignedBits(data, 720896, offset);
            self.blinkTimer = self.canvas.readSignedBits(data, 131083, offset);
            self.drainStep = self.blinkTimer;
            self.shakeAmount = self.canvas.readSignedBits(data, 524301, offset);
            self.drainIntervalMs = self.shakeAmount;
            self.bombCount = self.canvas.readSignedBits(data, 393237, offset);
            self.bonusCount = self.canvas.readSignedBits(data, 131099, offset);
            self.baseTally = self.canvas.readSignedBits(data, 262173, offset);
            self.startBlocks = self.canvas.readSignedBits(data, 196641, offset);
            self.chanceDouble = self.canvas.readSignedBits(data, 327716, offset);
            self.chanceVertical = self.canvas.readSignedBits(data, 327721, offset);
            self.chanceHorizontal = self.chanceVertical;
            self.canvas.readSignedBits(data, 196654, offset);
            self.difficulty = self.canvas.readSignedBits(data, 196657, offset);
            self.maxVertical = self.canvas.readSignedBits(data, 196660, offset);
            self.hitTotal = self.canvas.readSignedBits(data, 131127, offset);
            loaded =  1;
            fallDelay = 30;
        } else {
            startBlocks = 6;
            fallDelay = 100;
        }
        GameLogic self = this;
        // drainMultiplier must be set before energy is derived from it below.
        drainMultiplier = fixedDivide(this.idleTimeout, self.maxEnergy);
        if(self.mode == 1) {
            self.energyScaled = fixedDivide(self.idleTimeout, 3);
        }
        else {
            int idle = self.idleTimeout;
            int pad = 0;
            // Shifted left 16 bits, so 30 becomes 1966080.
            self.energyScaled = idle << 16;
        }
        self.energy = fixedDivide(self.energyScaled, self.drainMultiplier);
        hasSuccess2 = false;
        flashEnabled = false;
        hasPendingSave = false;
        activeFlag = false;
        active = true;
        hasPendingSave = false;
        endless = false;
        dirty = true;
        altTheme = false;
        finished = false;
        holdActive = false;
        jumpTimer = 0;
        badgeCount = 0;
        clearedSecondary = 0;
        animationFrame2 = 0;
        exitX = 0;
        exitY = 0;
        clearCount = 0;
        hintCount2 = 0;
        drawFlag = 0;
        cursorCol2 = 0;
        cursorRow2 = 0;
        endCol = cursorCol2;
        endRow = cursorRow2;
        endCol += 1;
        endRow += 1;
        cursorCol = cursorCol2;
        cursorRow = cursorRow2;
        lastIndex = cursorRow2 * 66 + cursorCol2 * 11;
        resetCounters();
        score = 0;
        attemptCount = 0;
        action = -1;
        bossPhase = -1;
        bossTimer = -1;
        bossSpeed = -1;
        blockTimerA = 0;
        blockTimerB = 0;
        removedCount = 0;
        // blockCount limits the values a cell cycles through below. It must come after the mode
        // branch that sets startBlocks.
        blockCount = startBlocks;

        for(int idx = 0; idx < 7; ++idx) {
            itemWidth[idx] = 0;
        }

        bonusFlag = 1;
        bonusTimer = 200;
        bonusCharges = 0;
        if(mode == 2) {
            loadSlots();
            // Cells are scanned in storage order. The inner count becomes cursorCol2 and the outer
            // one cursorRow2. On an empty board the cursor stays at 0,0 with its end at 1,1.
            int cell = 0;
            int col = 0;
            // 找到第一个非空格子作为光标起点
            for(boolean found = false; col < 6; ++col) {
                int idx = 0;
                while(idx < 6) {
                    if(boardCells[cell] == -1) {
                        cell += 11;
                        ++idx;
                    } else {
                        cursorCol2 = idx;
                        endCol = cursorCol2 + 1;
                        cursorRow2 = col;
                        endRow = cursorRow2 + 1;
                        found = true;
                        break;
                    }
                }
                if(found) {
                    break;
                }
            }
            // This throws ArithmeticException if loadSlots read a cellWidth of 0. For example,
            // maxEnergy 100 and cellWidth 30 give 4, so barInset2 is 4*cellHeight.
            powerUpTimer = maxEnergy / cellWidth + 1;
            barInset2 = powerUpTimer * cellHeight;
            barInset1 = powerUpTimer * cellStep;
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
			commitBlock(col, 0, row);
			// Clears the cache entry for this column index and for the next one, if there is one.
			cellCache[res] = 0;
			if(res + 1 != 6) {
			    cellCache[res + 1] = 0;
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
                // 若起始格已形成三连，则循环更换其值
                if((kind == 1 || kind == 2 || kind == 3) && anim == 0) {
                    if(kind == 2) {
                        int origin = val;
                        int last = val;
                        boardCells[pos + 1] = boardCells[pos];
                        int run = countVerticalRun(row, col, val, -1);
                        // The value steps by 1 modulo blockCount and gives up when it returns to
                        // the original. At most blockCount-1 other values are tried, so a run can
                        // remain.
                        while(run >= 3 && (last = (last + 1) % blockCount) != origin) {
                            boardCells[pos] = last;
                            boardCells[pos + 1] = boardCells[pos];
                            run = countVerticalRun(row, col, last, -1);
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
                            last = (last + 1) % blockCount;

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
        // bestTimes and cellCache are cleared again after the board is generated.
        for(int idx = 0; idx < 396; ++idx)
            bestTimes[idx] = -1;
        for(int idx = 0; idx < 6; ++idx)
            cellCache[idx] = 0;
        elapsedMs = 0L;
        lastFrameMs = 0L;
        // All timers restart from now, so later differences are measured from the end of setup.
        lastElapsedMs = System.currentTimeMillis();
        lastDrainTime = System.currentTimeMillis();
        elapsedMillis = lastDrainTime;
    }

    /**
     * The header for boardRow sits at 32 + boardRow*8. The value read there, times 8, plus 96, is
     * where the level record starts, so 5 gives 136.
     */
    private void loadSlots() {
        byte[] data = (byte[])GameEngine.loadResourceBytes(canvas.getResourceString(7));
        int base = 32 + (boardRow << 3);
        int offset = canvas.readUnsignedBits(data, base, 8) << 3;
        offset += 96;
        cellWidth = canvas.readSignedBits(data, 327680, offset);
        cellHeight = canvas.readSignedBits(data, 262149, offset);
        cellStep = canvas.readSignedBits(data, 196617, offset);
        lineCount = canvas.readSignedBits(data, 655372, offset);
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
     * levelStars holds 40 entries of 4 ints. Fields 0, 2 and 3 come from resource 5, and field 1
     * is the claimed flag. Every fifth entry (0, 5, 10 and so on) starts claimed.
     */
    private void loadPages() {
    /* 加载关卡信息 */
        byte[] data = (byte[])GameEngine.loadResourceBytes(canvas.getResourceString(5));
        int offset = 32;
        int slot = 0;
        for(int page = 0; page < 40; ++page) {
            levelStars[slot] = canvas.readSignedBits(data, 196608, offset);
            levelStars[slot + 2] = canvas.readSignedBits(data, 262147, offset);
            levelStars[slot + 3] = canvas.readSignedBits(data, 262151, offset);
            if(page % 5 == 0) {
                levelStars[slot + 1] = 1;
            } else {
                levelStars[slot + 1] = 0;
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
    public final int claimPage(int inviteType, int pageIndex) {
        for(int page = 0; page < 160; page += 4) {
            if(inviteType == levelStars[page + 2] && pageIndex == levelStars[page + 3]) {
                if(levelStars[page + 1] == 0) {
                    levelStars[page + 1] = 1;
                    return page;
                }
                return -1;
            }
        }
        return -1;
    }

    private boolean allPagesClaimed() {
        for(int page = 0; page < 160; page += 4) {
            if(levelStars[page + 1] == 0)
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
     * free and 7 when none is. Each slot takes 4 ints in selectionFlags.
     */
    private int findFreeSlot() {
        for(int slot = 0; slot < 8; ++slot) {
            if(selectionFlags[slot << 2] == -1)
                return slot - 1;
        }
        return 7;
    }
    
    /**
     * Field 0 of the page entry picks the slot. Both hash arrays get the page index before
     * saveRecords runs.
     */
    private void assignSlot(int page) {
        int slot = levelStars[page];
        currentHash[slot] = page;
        savedHash[slot] = currentHash[slot];
        saveRecords();
    }

}
