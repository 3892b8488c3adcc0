import javax.microedition.media.PlayerListener;

/**
 * Holds the board and the falling pieces, and is registered as a media PlayerListener.
 */
public final class GameLogic implements PlayerListener {
    public int width;
    public int height;
    public int codeEnd;
    public int frame;
    public int cursorX;
    public int cursorY;
    private int drainStep;
    private int drainIntervalMs;
    public int boardRow;
    public int boardCol;
    private int cellSize;
    private int boardHeight;
    private int bombCount;
    private int bonusCount;
    private int difficulty;
    public int hintCount2;
    public int timer;
    // 6 rows of 6 cells, 11 ints per cell: a row starts every 66 entries, a cell every 11.
    // -1 at offset 0 means an empty cell.
    private int[] boardCells;
    // cells still falling, same layout as boardCells
    private int[] fallingCells;
    private int scoreFlags;
    public int score;
    public int bestScore;
    public int lines;
    public int bonus;
    private int moveCount;
    public boolean hasSuccess;
    private boolean specialsPlaced;
    private boolean boardCleared;
    private boolean stillFalling;
    private int flags;
    public int menuIndex;
    private int blinkCounter;
    public long lastTime;
    private int[] cellLevel;
    private int[] chartItemToColumn;
    private int[] columnTopRow;
    public GameEngine canvas;
    public int optionFlags;
    public int animState;
    public int level = 0;

    // Places four special tiles (value 7), one per board quadrant, each with a random orientation.
    private void initLayers() {
        moveCount = 0;
        // On the first board position, with option bit 8 clear, state 84 is entered before any
        // tile is placed.
        if (boardRow == 0 && boardCol == 0 && (optionFlags & 8) == 0) {
            animState = 84;
            enterState();
        }
        int[] segPos = new int[9];
        int[] chosenId = new int[4];
        int game = 0;
        drainIntervalMs = bombCount;
        drainStep = bonusCount;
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
            case 4: rotations[1] = 1; break;
            case 5: rotations[2] = 1; break;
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
            // Overwriting a tile lowers columnTopRow[0] and the count at that tile's value, so the
            // value must be a valid index there.
            if (existing != -1) {
                columnTopRow[0]--;
                columnTopRow[existing]--;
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

        codeEnd = 1;
    }

    /**
     * Writes hintCount2 as text and sets animState 88-91 only for three exact values: 536870912 is
     * bit 29, 1073741824 is bit 30, and 1610612736 is both. Any other value, or extra bits, keeps
     * the current animState. Levels outside 0-4 write no text but still set the state.
     */
    private void findSolvableBoard() {
        loadLevel(level);
        if (scoreFlags == 536870912) {
            byte[] scoreText = GameEngine.intToBytes(hintCount2);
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
            animState = 88;
        } else if (scoreFlags == 1073741824) {
            byte[] scoreText = GameEngine.intToBytes(hintCount2);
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
            animState = 89;
        } else if (scoreFlags == 1610612736) {
            byte[] scoreText = GameEngine.intToBytes(hintCount2);
            // With both bits set, hasSuccess chooses state 91 over 90.
            if (hasSuccess == false) {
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
                animState = 90;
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
                animState = 91;
            }
        }

        enterState();
    }

    /**
     * Clears all falling cells and column levels, compacts each column, then asks loadCell for
     * every empty slot with flags saying which neighbouring slots are free.
     */
    private void computeDropTargets() {
        for (int row = 0; row < 396; row++) {
            fallingCells[row] = -1;
        }
        for (int column = 0; column < 6; column++) {
            cellLevel[column] = 0;
        }

        drawChart();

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
                    loadCell(column / 11, row + column, leftType3, leftType5, leftType9);
                }
            }
        }
    }

    // Advances falling cells; returns true if any of them landed on the board.
    private boolean hasEmptySpace() {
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
            drawKeypad(column);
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
            drawKeypad(column);
            drawKeypad(column);
            if (reachedTop == 1) {
                while (fallingCells[sourceIndex + column] != -1) drawKeypad(column);
                return;
            }
            return;
        }
        if (fallingCells[sourceIndex + column + 2] == 2) {
            drawKeypad(column);
            drawKeypad(column + 11);
            if (reachedTop == 1) {
                while (fallingCells[sourceIndex + column] != -1) drawKeypad(column);
                while (fallingCells[sourceIndex + column + 11] != -1) drawKeypad(column + 11);
                return;
            }
            return;
        }
        if (fallingCells[sourceIndex + column + 2] == 3) {
            drawKeypad(column);
            drawKeypad(column);
            drawKeypad(column + 11);
            drawKeypad(column + 11);
            if (reachedTop == 1) {
                while (fallingCells[sourceIndex + column] != -1) drawKeypad(column);
                while (fallingCells[sourceIndex + column + 11] != -1) drawKeypad(column + 11);
            }
        }
    }

    // Removes the topmost falling cell of the given column.
    private void drawKeypad(int column) {
        // cellLevel is indexed by column number and never drops below 0.
        if (cellLevel[column / 11] > 0) cellLevel[column / 11]--;
        for (int row = 0; row < 396; row += 66) {
            if (fallingCells[row + column] != -1) {
                for (int i = 0; i < 11; i++) fallingCells[row + column + i] = -1;
                return;
            }
        }
    }

    // True when some value lies on three settled cells, or when no settled cell is left.
    private boolean checkMatch() {
        // Only anchor cells (offset 9 = 0) are counted, so a multi-cell piece counts once. Offset
        // 0 values index chartItemToColumn. An early true return leaves boardCleared false.
        for (int i = 0; i < flags; i++) chartItemToColumn[i] = 0;
        boardCleared = true;
        for (int i = 0; i < 396; i += 11) {
            int value;
            if ((value = boardCells[i]) != -1 && boardCells[i + 9] == 0) {
                boardCleared = false;
                chartItemToColumn[value]++;
                if (chartItemToColumn[value] == 3) return true;
            }
        }
        return boardCleared;
    }
}
