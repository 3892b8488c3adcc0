import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameLogic implements PlayerListener {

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
    private static final int CELL_SHAPE = 1;
    private static final int CELL_STRIPE = 2;
    private static final int CELL_FAN = 3;
    private static final int CELL_REFILL = 4;
    private static final int CELL_VISITED = 5;
    private static final int CELL_ANIM = 6;
    private static final int CELL_OFFSET_X = 7;
    private static final int CELL_OFFSET_Y = 8;
    private static final int CELL_LEAF = 9;

    private static final int INVALID_CELL = -1;
    private static final int TYPE_OF_CHARM = 7;
    private static final int TYPE_BADGE = 8;

    private static final int STATE_CLEARING = 12;
    private static final int ANIM_CLEAR_FRAMES = 10;
    private static final int MAX_COMBO = 240;
    private static final int BONUS_ENERGY_LIMIT = 250;
    private static final int MODE_LIGHTNING = 1;

    public int state;
    public int subState;
    private int maxEnergy;
    private int bonusFrame;
    private int bonusDelay;
    private int energyDivisor;
    private int energyMul;
    private int energyInv;
    private int cellSize;
    public int cursorCol2;
    public int cursorRow2;
    public int endCol;
    public int endRow;
    private int lightningTimer;
    private int levelTimerMs;
    private int levelTimerValue;
    public int mode;
    private int clearCount;
    private boolean finishLevel;
    private int comboTimer;
    private int maxRow;
    private int[] boardCells;
    private int level;
    public int score;
    public Image activeLogoImage;
    public int attempts;
    public int bonusRight;
    public int backgroundX;
    private int squareCount;
    public int boardHeight;
    public int clearedSecondary;
    private boolean flipped;
    private boolean flashEffect;
    private boolean enableEffect;
    private boolean endless;
    private int levelTimerDuration;
    private int bonusFirst;
    private int bonusEnergyLimit;
    private int bonusCharges;
    private int[] itemWidth;
    private int[] cellScratch;
    private int[] cellSwap;
    public int[] levelStars;
    public int[] levelScores;
    public GameEngine canvas;

    // Rotates the cells of the selected area in place, then advances the state of multi-cell pieces.
    private boolean dropCells(boolean actualSwap) {
        // This is the row bound for starting cells: half the area's height past cursorRow2, plus
        // one when endRow is odd. For example, cursorRow2 0 and endRow 3 give 2, so rows 0 and 1
        // are scanned.
        int boardY = this.cursorRow2 + (endRow - this.cursorRow2) / 2;
        int rowOffset = this.cursorRow2 * ROW_STRIDE;
        int colStart = this.cursorCol2 * CELL_SIZE_X;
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
        for (int row = this.cursorRow2; row < boardY; row++) {
            int colOffset = colStart;
            for (int col = this.cursorCol2; col < endCol; col++) {
                if (boardCells[rowOffset + colOffset + CELL_VISITED] != 1) {
                    for (int k = 0; k < CELL_SIZE_X; k++) {
                        cellScratch[k] = boardCells[rowOffset + colOffset + k];
                    }
                    // A cell at (row, col) goes to (col - cursorCol2 + cursorRow2, endCol - 1 -
                    // (row - cursorRow2)), a quarter turn clockwise. This stays inside the area
                    // only when the area is square, that is, when endRow - cursorRow2 equals
                    // endCol - cursorCol2. The flat index is row * ROW_STRIDE + col * CELL_SIZE_X.
                    int newBoardX = col - this.cursorCol2 + this.cursorRow2;
                    int newBoardY = endCol - 1 - (row - this.cursorRow2);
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
                        newBoardX = newBoardY - this.cursorCol2 + this.cursorRow2;
                        newBoardY = endCol - 1 - (fromX - this.cursorRow2);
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
        for (int j = this.cursorRow2 * ROW_STRIDE; j < endRow * ROW_STRIDE; j += ROW_STRIDE) {
            for (int i = this.cursorCol2 * CELL_SIZE_X; i < endCol * CELL_SIZE_X; i += CELL_SIZE_X) {
                if (boardCells[j + i + CELL_STRIPE] == 3) {
                    if (boardCells[j + i + CELL_LEAF] != 0) {
                        if (boardCells[j + i + CELL_LEAF] == 2) {
                            boardCells[j + i + CELL_LEAF] = 3;
                            continue;
                        }
                        if (boardCells[j + i + CELL_LEAF] == 3) {
                            boardCells[j + i + CELL_LEAF] = 1;
                            continue;
                        }
                        boardCells[j + i + CELL_LEAF] = 0;
                        boardCells[j + i + CELL_ANIM] = boardCells[j - ROW_STRIDE + i + CELL_ANIM];
                        boardCells[j + i + CELL_TYPE] = boardCells[j - ROW_STRIDE + i + CELL_TYPE];
                        boardCells[j + i + CELL_SHAPE] = boardCells[j - ROW_STRIDE + i + CELL_SHAPE];
                        boardCells[j + i + CELL_STRIPE] = boardCells[j - ROW_STRIDE + i + CELL_STRIPE];
                        boardCells[j + i + CELL_VISITED] = boardCells[j - ROW_STRIDE + i + CELL_VISITED];
                        continue;
                    }
                } else {
                    if (boardCells[j + i + CELL_STRIPE] == 1) {
                        boardCells[j + i + CELL_STRIPE] = 2;
                        if (boardCells[j + i + CELL_LEAF] == 2) {
                            boardCells[j + i + CELL_LEAF] = 1;
                            continue;
                        }
                        boardCells[j + i + CELL_LEAF] = 0;
                        continue;
                    }
                    if (boardCells[j + i + CELL_STRIPE] != 2) {
                        continue;
                    }
                    boardCells[j + i + CELL_STRIPE] = 1;
                    if (boardCells[j + i + CELL_LEAF] == 1) {
                        boardCells[j + i + CELL_LEAF] = 0;
                        // This cell first becomes stripe 1, leaf 0, but the copy from the row
                        // above then overwrites its stripe with that cell's value.
                        boardCells[j + i + CELL_ANIM] = boardCells[j - ROW_STRIDE + i + CELL_ANIM];
                        boardCells[j + i + CELL_TYPE] = boardCells[j - ROW_STRIDE + i + CELL_TYPE];
                        boardCells[j + i + CELL_SHAPE] = boardCells[j - ROW_STRIDE + i + CELL_SHAPE];
                        boardCells[j + i + CELL_STRIPE] = boardCells[j - ROW_STRIDE + i + CELL_STRIPE];
                        boardCells[j + i + CELL_VISITED] = boardCells[j - ROW_STRIDE + i + CELL_VISITED];
                        continue;
                    }
                }
                // This line is reached for a stripe 3 cell whose leaf was 0, and for a former
                // stripe 2 cell whose leaf was not 1.
                boardCells[j + i + CELL_LEAF] = 2;
            }
        }
        return true;
    }

    /**
     * Scans all 36 cells in row-major order and starts a search from each one. The direction picks
     * the counter: 0 uses countAdjacent, 1 uses countVerticalRun (only while finishLevel is set
     * and leaf is 0), 2 uses computeTileX (stripe 1 or 3, leaf 0), and 3 uses computeTileY (stripe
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

        initMatchSequence(direction, 0);

        // x is the row and y the column. Both move with index: y wraps at SIZE, and x then goes to
        // the next row.
        for (int i = 0; i < LTH_GRID_CELLS; i++) {
            value = boardCells[index];
            anim = boardCells[index + CELL_STRIPE];
            type = boardCells[index + CELL_LEAF];

            if (direction != 4) {
                if (value != INVALID_CELL && value != TYPE_OF_CHARM) {
                    if (boardCells[index + CELL_ANIM] != STATE_CLEARING) {
                        if (direction == 1) {
                            if (this.finishLevel && type == 0) {
                                count = countVerticalRun(x, y, value, -1);
                            }
                        } else {
                            if (direction == 0) {
                                count = countAdjacent(x, y, value, -1);
                            } else {
                                if (direction == 2) {
                                    if (anim == 1 || anim == 3) {
                                        if (type == 0) {
                                            count = computeTileX(x, y, value, -1);
                                        } else {
                                            count = 0;
                                        }
                                    } else {
                                        count = 0;
                                    }
                                } else if (direction == 3) {
                                    if (anim == 2 || anim == 3) {
                                        if (type == 0) {
                                            count = computeTileY(x, y, value, -1);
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
                            this.comboTimer = 0;
                            this.maxRow = 0;

                            for (int j = 0; j < LTH_GRID_CELLS; j++) {
                                // Only cells that the counter marked VISITED and whose CELL_TYPE
                                // equals the start cell's value are cleared. Cells already
                                // clearing are skipped, so a piece whose other half was cleared
                                // through its partner is counted once.
                                if (boardCells[offset + CELL_VISITED] == 1 && value == boardCells[offset + CELL_TYPE]) {
                                    if (boardCells[offset + CELL_ANIM] != STATE_CLEARING) {
                                        boardCells[offset + CELL_ANIM] = STATE_CLEARING;
                                        boardCells[offset + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                        boardCells[offset + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                        // The offsets keep the cell's pixel position. p_x is the
                                        // row and p_y the column, so row * cellSize goes to
                                        // OFFSET_Y and column * cellSize to OFFSET_X.
                                        boardCells[offset + CELL_OFFSET_Y] = p_x * this.cellSize;
                                        boardCells[offset + CELL_OFFSET_X] = p_y * this.cellSize;

                                        // Partner cells of multi-cell pieces clear together with
                                        // this cell, but they do not change attempts or itemWidth.
                                        // The leaf decides which side the partner is on, and the
                                        // indexes are not range-checked. Stripe 2 uses the next
                                        // column (leaf 0) or the previous one. Stripe 1 uses the
                                        // row above (leaf 0) or the row below. Stripe 3 clears the
                                        // other three cells of its 2x2: up and right for leaf 0,
                                        // left and up for leaf 1, left and down for leaf 3,
                                        // otherwise down and right.
                                        if (boardCells[offset + CELL_STRIPE] != 0) {

                                            if (boardCells[offset + CELL_STRIPE] == 2) {

                                                this.backgroundX++;

                                                if (this.flipped) {
                                                    this.boardHeight++;
                                                } else {
                                                    this.clearedSecondary++;
                                                }

                                                if (boardCells[offset + CELL_LEAF] == 0) {
                                                    boardCells[offset + CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                    boardCells[offset + CELL_SIZE_X + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                    boardCells[offset + CELL_SIZE_X + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                    boardCells[offset + CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                    boardCells[offset + CELL_SIZE_X + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                } else {
                                                    boardCells[offset - CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                    boardCells[offset - CELL_SIZE_X + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                    boardCells[offset - CELL_SIZE_X + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                    boardCells[offset - CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                    boardCells[offset - CELL_SIZE_X + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                }

                                            } else {

                                                if (boardCells[offset + CELL_STRIPE] == 1) {

                                                    this.backgroundX++;

                                                    if (this.flipped) {
                                                        this.boardHeight++;
                                                    } else {
                                                        this.clearedSecondary++;
                                                    }

                                                    if (boardCells[offset + CELL_LEAF] == 0) {
                                                        boardCells[offset - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                        boardCells[offset - ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                        boardCells[offset - ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                        boardCells[offset - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                        boardCells[offset - ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                    } else {
                                                        boardCells[offset + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                        boardCells[offset + ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                        boardCells[offset + ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                        boardCells[offset + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                        boardCells[offset + ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                    }

                                                } else {

                                                    if (boardCells[offset + CELL_STRIPE] == 3) {
                                                        this.bonusRight++;

                                                        if (this.flipped) {
                                                            this.boardHeight++;
                                                        } else {
                                                            this.clearedSecondary++;
                                                        }
                                                        if (boardCells[offset + CELL_LEAF] == 0) {
                                                            boardCells[offset - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                            boardCells[offset - ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + CELL_SIZE_X + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X - ROW_STRIDE + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                        } else if (boardCells[offset + CELL_LEAF] == 1) {
                                                            boardCells[offset - CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - CELL_SIZE_X + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                            boardCells[offset - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                            boardCells[offset - ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_OFFSET_Y] = (p_x - 1) * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X - ROW_STRIDE + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                        } else if (boardCells[offset + CELL_LEAF] == 3) {
                                                            boardCells[offset - CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - CELL_SIZE_X + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                            boardCells[offset + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                            boardCells[offset + ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                            boardCells[offset - CELL_SIZE_X + ROW_STRIDE + CELL_OFFSET_X] = (p_y - 1) * this.cellSize;
                                                        } else {
                                                            boardCells[offset + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                            boardCells[offset + ROW_STRIDE + CELL_OFFSET_X] = p_y * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + CELL_SIZE_X + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + CELL_OFFSET_Y] = p_x * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_ANIM] = STATE_CLEARING;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_FAN] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_REFILL] = ANIM_CLEAR_FRAMES;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_OFFSET_Y] = (p_x + 1) * this.cellSize;
                                                            boardCells[offset + CELL_SIZE_X + ROW_STRIDE + CELL_OFFSET_X] = (p_y + 1) * this.cellSize;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (this.flipped) {
                                            this.boardHeight++;
                                        } else {
                                            this.clearedSecondary++;
                                        }
                                        this.attempts++;

                                        // itemWidth[0] tracks all pieces and itemWidth[value] the
                                        // pieces of this type. Both drop once for each cell
                                        // cleared directly.
                                        this.itemWidth[0]--;
                                        this.itemWidth[value]--;
                                        // comboTimer and maxRow end as the furthest column + 1 and
                                        // the furthest row + 1 among cells cleared by this run.
                                        // For example, cells in row 4, columns 1 to 3, give 4 and
                                        // 5.
                                        if (p_y + 1 > this.comboTimer) {
                                            this.comboTimer = p_y + 1;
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

                            // levelTimerDuration acts as a percentage: 100 leaves both values
                            // unchanged, and 150 turns 481 into 721. Integer division truncates.
                            score = ((score * levelTimerDuration) / 100);
                            combo = ((combo * levelTimerDuration) / 100);
                            // The field score grows by combo only. The local score shadows it and
                            // feeds lightning energy alone.
                            this.score += combo;
                            if (this.score > 999999) {
                                this.score = 999999;
                            }

                            if (this.mode == MODE_LIGHTNING) {

                                this.energyInv += toFixed(score);
                                this.energyMul = ((fixedDivide(this.energyInv, this.energyDivisor)));
                                if (this.energyMul > toFixed(maxEnergy)) {
                                    this.energyMul = toFixed(maxEnergy);
                                }
                                // This fires at most once, because bonusCharges is zeroed the
                                // first time energyInv passes the limit. Cells with anim 11 then
                                // become INVALID_CELL.
                                if (this.energyInv > toFixed(BONUS_ENERGY_LIMIT) && this.bonusCharges > 0) {
                                    this.bonusCharges = 0;
                                    this.bonusEnergyLimit = 200;
                                    this.bonusFirst = 1;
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
                // In direction 4, charm cells (type 7) with CELL_STRIPE 5 to 8 must sit as 5 6
                // over 7 8. Each corner cell checks its two neighbours inside the group and sets
                // one flag, and all four flags are needed.
                if (value == 7) {
                    if (anim == 7) {
                        // index / ROW_STRIDE is the row, and index % ROW_STRIDE / CELL_SIZE_X is
                        // the column. The column guard keeps index + CELL_SIZE_X from reading
                        // column 0 of the next row.
                        if (index / ROW_STRIDE != 0 && index % ROW_STRIDE / CELL_SIZE_X != 5) {
                            if (boardCells[index - ROW_STRIDE + CELL_STRIPE] == 5 && boardCells[index + CELL_SIZE_X + CELL_STRIPE] == 8) {
                                topLeft = true;
                            }
                        }
                    } else {
                        if (anim == 8) {
                            // index % ROW_STRIDE != 0 means the cell is not in column 0, so index
                            // - CELL_SIZE_X stays in the same row.
                            if (index / ROW_STRIDE != 0 && index % ROW_STRIDE != 0) {
                                if (boardCells[index - ROW_STRIDE + CELL_STRIPE] == 6 && boardCells[index - CELL_SIZE_X + CELL_STRIPE] == 7) {
                                    topRight = true;
                                }
                            }
                        } else {
                            if (anim == 5) {
                                if (index / ROW_STRIDE != 5 && index % ROW_STRIDE / CELL_SIZE_X != 5) {
                                    if (boardCells[index + ROW_STRIDE + CELL_STRIPE] == 7 && boardCells[index + CELL_SIZE_X + CELL_STRIPE] == 6) {
                                        bottomLeft = true;
                                    }
                                }
                            } else {
                                if (anim == 6) {
                                    if (index / ROW_STRIDE != 5 && index % ROW_STRIDE != 0) {
                                        if (boardCells[index + ROW_STRIDE + CELL_STRIPE] == 8 && boardCells[index - CELL_SIZE_X + CELL_STRIPE] == 5) {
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

        this.squareCount++;
        x = y = count = 0;
        // Clears the first four type 7 cells in row-major order, then stops.
        for (int j = 0; j < LTH_BOARD_ARRAY; j += CELL_SIZE_X) {
            if (boardCells[j] == 7) {
                boardCells[j + CELL_ANIM] = STATE_CLEARING;
                boardCells[j + CELL_FAN] = ANIM_CLEAR_FRAMES;
                boardCells[j + CELL_REFILL] = ANIM_CLEAR_FRAMES;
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

        // In endless mode the level stays the same and only enableEffect is set. Otherwise the
        // level advances, and bonusDelay and bonusFrame are recorded before layoutBoard is called.
        if (this.endless) {
            this.enableEffect = true;
            return ret;
        }
        this.clearCount++;
        this.level++;
        this.bonusDelay = this.levelTimerMs - this.levelTimerValue;
        this.bonusFrame = this.lightningTimer;
        this.layoutBoard();
        return ret;

    }

    /**
     * Recursively counts cells whose shape equals type, stepping to y - 1 and y + 1, which are
     * neighbouring columns in the same row. last 0 means the call arrived from y + 1 and last 2
     * means it arrived from y - 1; that step back is not taken, and -1 allows both directions.
     * Invalid or badge shapes and stripe 1 or 3 cells end the run. A stripe 2 cell with leaf 1
     * adds nothing itself, so a stripe 2 pair counts once.
     */
    private int countVerticalRun(int x, int y, int type, int last) {

        int index = ((x * ROW_STRIDE) + (y * CELL_SIZE_X));
        int count = 0;

        if (boardCells[index + CELL_SHAPE] == INVALID_CELL || boardCells[index + CELL_SHAPE] == TYPE_BADGE) {
            return 0;
        }
        if (boardCells[index + CELL_STRIPE] == 1 || boardCells[index + CELL_STRIPE] == 3) {
            return 0;
        }
        if (type != boardCells[index + CELL_SHAPE]) {
            return 0;
        }
        int up = 0, down = 0;
        // VISITED marks the cells for the clear pass in resolveMatches.
        boardCells[index + CELL_VISITED] = 1;
        if (y > 0) {
            if (last != 2) {
                up = countVerticalRun(x, (y - 1), type, 0);
            }
        }
        if (y + 1 < SIZE) {
            if (last != 0) {
                down = countVerticalRun(x, (y + 1), type, 2);
            }
        }
        count += up + down;
        if (boardCells[index + CELL_STRIPE] != 2 || boardCells[index + CELL_LEAF] != 1) {
            count++;
        }
        return count;
    }

    /**
     * Recursively counts cells whose shape equals type. It always steps to x - 1 and x + 1, and
     * steps to y - 1 and y + 1 only while finishLevel is false. last names the side the call came
     * from: 3 means from x + 1, 1 from x - 1, 0 from y + 1, 2 from y - 1. Only that step back is
     * blocked; VISITED is written but not read here. Stripe 2 or 3 cells end the search, and a
     * stripe 1 cell with leaf 2 adds nothing itself.
     */
    private int countAdjacent(int x, int y, int type, int last) {

        int index = ((x * ROW_STRIDE) + (y * CELL_SIZE_X));
        int count = 0;

        if (boardCells[index + CELL_SHAPE] == INVALID_CELL || boardCells[index + CELL_SHAPE] == TYPE_BADGE) {
            return 0;
        }
        if (boardCells[index + CELL_STRIPE] == 2 || boardCells[index + CELL_STRIPE] == 3) {
            return 0;
        }
        if (type != boardCells[index + CELL_SHAPE]) {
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

        if (!this.finishLevel) {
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
        if (boardCells[index + CELL_STRIPE] != 1 || boardCells[index + CELL_LEAF] != 2) {
            count++;
        }
        return count;
    }

    // Counts a run of pieces that span this cell and the cell above it.
    private int computeTileX(int x, int y, int type, int last) {

        int index = ((x * ROW_STRIDE) + (y * CELL_SIZE_X));

        if (boardCells[index + CELL_SHAPE] == INVALID_CELL || boardCells[index + CELL_SHAPE] == TYPE_BADGE) {
            return 0;
        }
        // The run needs this cell and the cell one row up (index - ROW_STRIDE) to both have shape
        // equal to type. The walk goes along y with the same last rule as countVerticalRun. A
        // return of -1 lowers the caller's sum by one, and resolveMatches acts only on totals of 3
        // or more.
        if (type == boardCells[index + CELL_SHAPE]
                && (index >= ROW_STRIDE && type == boardCells[index - ROW_STRIDE + CELL_SHAPE]
                || index + CELL_SIZE_X < LTH_BOARD_ARRAY && boardCells[index - ROW_STRIDE + CELL_LEAF] == 2
                && type == boardCells[index - ROW_STRIDE + CELL_SHAPE]
                || index + CELL_SIZE_X < LTH_BOARD_ARRAY && boardCells[index - ROW_STRIDE + CELL_LEAF] == 3
                && type == boardCells[index - ROW_STRIDE + CELL_SHAPE])) {
            // If the upper cell is the anchor (leaf 0 or 1) of a stripe 1 or 3 piece, or this cell
            // is a lower part (leaf 2 or 3) of one, the run stops here. It returns -1 only when it
            // arrives from y - 1 (last 2) onto a stripe 2 cell with leaf 1, and 0 otherwise.
            if (index >= ROW_STRIDE && type == boardCells[index - ROW_STRIDE + CELL_SHAPE]) {
                if ((boardCells[index - ROW_STRIDE + CELL_STRIPE] == 1 || boardCells[index - ROW_STRIDE + CELL_STRIPE] == 3)
                        && (boardCells[index - ROW_STRIDE + CELL_LEAF] == 0 || boardCells[index - ROW_STRIDE + CELL_LEAF] == 1)) {
                    if (type == boardCells[index + CELL_SHAPE] && last == 2
                            && boardCells[index + CELL_STRIPE] == 2 && boardCells[index + CELL_LEAF] == 1
                            && (boardCells[index - ROW_STRIDE + CELL_STRIPE] == 1
                            || boardCells[index - ROW_STRIDE + CELL_STRIPE] == 3)) {
                        return -1;
                    }
                    return 0;
                }
                if ((boardCells[index + CELL_STRIPE] == 1 || boardCells[index + CELL_STRIPE] == 3)
                        && (boardCells[index + CELL_LEAF] == 2 || boardCells[index + CELL_LEAF] == 3)) {
                    if (type == boardCells[index - ROW_STRIDE + CELL_SHAPE] && last == 2
                            && boardCells[index - ROW_STRIDE + CELL_STRIPE] == 2
                            && boardCells[index - ROW_STRIDE + CELL_LEAF] == 1
                            && (boardCells[index + CELL_STRIPE] == 1 || boardCells[index + CELL_STRIPE] == 3)) {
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
                    up = computeTileX(x, (y - 1), type, 0);
                }
            }
            if (y + 1 < SIZE) {
                if (last != 0) {
                    down = computeTileX(x, (y + 1), type, 2);
                }
            }

            // A column pair adds 1 unless this cell has a non-zero leaf with a stripe, or the
            // upper cell is stripe 2 with a non-zero leaf.
            if (boardCells[index + CELL_STRIPE] != 0 && boardCells[index + CELL_LEAF] != 0
                    || boardCells[index - ROW_STRIDE + CELL_STRIPE] == 2 && boardCells[index - ROW_STRIDE + CELL_LEAF] != 0) {
                return up + down;
            }
            return up + 1 + down;
        }
        // Outside a matching pair, -1 is returned when the call arrives with last 2 and exactly
        // one of the two cells is a stripe 2, leaf 1 piece of this type.
        if (type == boardCells[index + CELL_SHAPE] && last == 2
                && boardCells[index + CELL_STRIPE] == 2 && boardCells[index + CELL_LEAF] == 1
                && type != boardCells[index - ROW_STRIDE + CELL_SHAPE]
                || type == boardCells[index - ROW_STRIDE + CELL_SHAPE] && last == 2
                && boardCells[index - ROW_STRIDE + CELL_STRIPE] == 2 && boardCells[index - ROW_STRIDE + CELL_LEAF] == 1
                && type != boardCells[index + CELL_SHAPE]) {
            return -1;
        }
        return 0;
    }
}
