import javax.microedition.media.PlayerListener;

/**
 * Board state lives in boardCells: cell (row, col) starts at row * 66 + col * 11, so index 0..395.
 * Offset 0 is the tile (-1 when empty), 1 a per-column drop scratch value, 2 the block kind, 6 the
 * animation state, 7 and 8 pixel x and y, 9 the part flag. For kinds 1..3, bit 0 of the part flag
 * marks the right column of the block and bit 1 the top row.
 */
public final class GameLogic implements PlayerListener {
    public int bonus;
    public int exitX;
    public int exitY;
    public int frameCounter;
    public int boardRowOffset;
    public int drawRow2;
    public boolean isFinished;
    private long lastDrainTime;
    private long elapsedMillis;
    public int endRow2;
    private int cellSize;
    public int cursorCol2;
    public int cursorRow2;
    public int endCol;
    public int endRow;
    public int ammo;
    public int heightBar;
    private int pairBlocksLeft;
    private int squareBlocksLeft;
    // 6 x 6 board, 11 ints per cell (66 per row)
    private int[] boardCells;
    public int cursorRow;
    public int cursorCol;
    private int animationFrame2;
    private boolean activeFlag;
    public int doorX;
    public int doorY;
    public int exitX2;
    public int drawFlag;
    private int clearedCount;
    /**
     * True while the clock is paused. startClock and pauseClock each act only on the opposite
     * value, so a second call in a row does nothing.
     */
    private boolean dirty;
    private boolean frozen;
    public int action;
    public long elapsedMs;
    private long lastSaveMillis;
    private long nextEventMillis;
    private boolean[] cellFlags;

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
                        if (i5 == 3 && this.squareBlocksLeft > 0 && i4 == 0) {
                            this.squareBlocksLeft--;
                        }
                    } else if (this.pairBlocksLeft > 0 && i4 == 0) {
                        this.pairBlocksLeft--;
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

    private void startClock() {
        if (this.dirty) {
            this.lastSaveMillis = System.currentTimeMillis();
            this.dirty = false;
        }
    }

    /**
     * Adds the time since lastSaveMillis to all three accumulators, so startClock must have run
     * since the last pause.
     */
    public final void pauseClock() {
        if (!this.dirty) {
            this.nextEventMillis = System.currentTimeMillis();
            long j = this.nextEventMillis - this.lastSaveMillis;
            this.lastDrainTime += j;
            this.elapsedMillis += j;
            this.elapsedMs += j;
            this.dirty = true;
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
                            // x and y keep the old position with state 13, so isAlertShown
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
                    int[] iArr = this.boardCells;
                    int i6 = i2 + 7;
                    iArr[i6] = iArr[i6] - 18;
                    if (this.boardCells[i2 + 7] <= i3 * this.cellSize) {
                        this.boardCells[i2 + 7] = i3 * this.cellSize;
                        this.boardCells[i2 + 6] = 10;
                        // A cell that arrives leaves the running flag as it was.
                        z2 = z;
                    }
                    z = z2;
                } else if (i5 == 1) {
                    boolean z3 = true;
                    int[] iArr2 = this.boardCells;
                    int i7 = i2 + 8;
                    iArr2[i7] = iArr2[i7] + 18;
                    if (this.boardCells[i2 + 8] >= i4 * this.cellSize) {
                        this.boardCells[i2 + 8] = i4 * this.cellSize;
                        this.boardCells[i2 + 6] = 10;
                        z3 = z;
                    }
                    z = z3;
                } else if (i5 == 3) {
                    boolean z4 = true;
                    int[] iArr3 = this.boardCells;
                    int i8 = i2 + 7;
                    iArr3[i8] = iArr3[i8] + 18;
                    if (this.boardCells[i2 + 7] >= i3 * this.cellSize) {
                        this.boardCells[i2 + 7] = i3 * this.cellSize;
                        this.boardCells[i2 + 6] = 10;
                        z4 = z;
                    }
                    z = z4;
                } else if (i5 == 4) {
                    boolean z5 = true;
                    int[] iArr4 = this.boardCells;
                    int i9 = i2 + 8;
                    iArr4[i9] = iArr4[i9] - 18;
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
        int i = this.cursorRow2 * 66;
        int i2 = this.cursorCol2 * 11;
        int i3 = 0;
        int i4 = 0;
        for (int i7 = this.cursorRow2; i7 < this.endRow; i7++) {
            int i5 = i2;
            for (int i6 = this.cursorCol2; i6 < this.endCol; i6++) {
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
     * Advances the turn angle in ammo by 30 per call. From 0, a heightBar of 90 is reached on the
     * third call. Returns false once the turn has ended.
     */
    private boolean isHintVisible() {
        this.ammo += 30;
        int i2 = this.cursorRow2 * 66;
        int i3 = this.endRow * 66;
        int i4 = this.cursorCol2 * 11;
        int i5 = this.endCol * 11;
        // An empty cursor region falls back to the door region.
        if (i2 == i3 && i4 == i5) {
            i2 = this.doorY * 66;
            i3 = this.drawFlag * 66;
            i4 = this.doorX * 11;
            i5 = this.exitX2 * 11;
        }
        // Final step: clamp, then rotate each single-cell kind one quarter (5→6→8→7→5) and reset
        // its state.
        if (this.ammo >= this.heightBar) {
            this.ammo = this.heightBar;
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
        int i11 = this.endCol - this.cursorCol2;
        // angle within the current quarter turn
        int angle = this.ammo;
        if (this.ammo >= 270) {
            angle -= 270;
        } else if (this.ammo >= 180) {
            angle -= 180;
        } else if (this.ammo >= 90) {
            angle -= 90;
        }
        // 16.16 fixed point, as fixedMultiply takes it. The >> 16 below returns to pixels.
        int i15 = angle << 16;
        int i16 = this.cursorCol2 + (i11 / 2);
        // The row centre also uses the column count i11, so the region is taken as square.
        int i17 = this.cursorRow2 + (i11 / 2);
        for (int i18 = this.cursorRow2; i18 < this.endRow; i18++) {
            for (int i20 = this.cursorCol2; i20 < this.endCol; i20++) {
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
                int fixedMultiply = (fixedMultiply(i23 << 16, easeValue(i15)) + fixedMultiply(i24 << 16, -cosFixed(i15))) >> 16;
                int fixedMultiply2 = (fixedMultiply(i23 << 16, cosFixed(i15)) + fixedMultiply(i24 << 16, easeValue(i15))) >> 16;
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
    private boolean isAlertShown() {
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
    private boolean checkGoalReached() {
        for (int i = 0; i < 396; i += 11) {
            if (this.boardCells[i + 9] == 0 && this.boardCells[i + 6] == 12) {
                if (this.boardCells[i + 6] == 12 && this.boardCells[i + 2] == 5) {
                    // Kind 5 waits until animationFrame2 reaches 15. Setting it to -1 lets later
                    // calls pass at once.
                    if (this.animationFrame2 < 15 && this.animationFrame2 != -1) {
                        return false;
                    }
                    this.animationFrame2 = -1;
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
    private void drawTiles(int i, int i2, int i3, int i4) {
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
            while (i2 < this.endRow - this.cursorRow2) {
                int i3 = this.cursorCol2;
                int i4 = this.endCol - 1;
                int i5 = (this.cursorRow2 + i2) * 66;
                int i6 = i3 * 11;
                int i7 = i4 * 11;
                for (int i8 = 0; i8 < (this.endCol - this.cursorCol2) / 2; i8++) {
                    // States and positions are set before the swap, so they travel with the tiles.
                    // Each tile then slides from its old pixel position to its new slot.
                    this.boardCells[i5 + i6 + 6] = 3;
                    this.boardCells[i5 + i6 + 7] = i3 * this.cellSize;
                    this.boardCells[i5 + i6 + 8] = (this.cursorRow2 + i2) * this.cellSize;
                    this.boardCells[i5 + i7 + 6] = 2;
                    this.boardCells[i5 + i7 + 7] = i4 * this.cellSize;
                    this.boardCells[i5 + i7 + 8] = (this.cursorRow2 + i2) * this.cellSize;
                    drawTiles(i5, i6, i5, i7);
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
            int i9 = this.cursorCol2 * 11;
            int i10 = this.endCol * 11;
            for (int i11 = this.cursorRow2 * 66; i11 < this.endRow * 66; i11 += 66) {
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
                            int[] iArr = this.boardCells;
                            int i14 = i11 + i12 + 7;
                            // Kinds 2 and 3 are shifted one cell left in x after the swap.
                            iArr[i14] = iArr[i14] - this.cellSize;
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
                            int[] iArr2 = this.boardCells;
                            int i15 = i11 + i12 + 7;
                            iArr2[i15] = iArr2[i15] - this.cellSize;
                        }
                    }
                    drawHud(i11 + i12);
                }
            }
        } else if (this.action == 3 || this.action == 1) {
            int i16 = 0;
            while (i16 < this.endCol - this.cursorCol2) {
                int i17 = this.cursorRow2;
                int i18 = this.endRow - 1;
                int i19 = (this.cursorCol2 + i16) * 11;
                int i20 = i17 * 66;
                int i21 = i18 * 66;
                for (int i22 = 0; i22 < (this.endRow - this.cursorRow2) / 2; i22++) {
                    this.boardCells[i20 + i19 + 6] = 1;
                    this.boardCells[i20 + i19 + 7] = (this.cursorCol2 + i16) * this.cellSize;
                    this.boardCells[i20 + i19 + 8] = i17 * this.cellSize;
                    this.boardCells[i21 + i19 + 6] = 4;
                    this.boardCells[i21 + i19 + 7] = (this.cursorCol2 + i16) * this.cellSize;
                    this.boardCells[i21 + i19 + 8] = i18 * this.cellSize;
                    drawTiles(i20, i19, i21, i19);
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
            for (int i23 = this.cursorRow2 * 66; i23 < this.endRow * 66; i23 += 66) {
                for (int i24 = this.cursorCol2 * 11; i24 < this.endCol * 11; i24 += 11) {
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
                            int[] iArr3 = this.boardCells;
                            int i25 = i23 + i24 + 8;
                            iArr3[i25] = iArr3[i25] + this.cellSize;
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
                            int[] iArr4 = this.boardCells;
                            int i26 = i23 + i24 + 8;
                            iArr4[i26] = iArr4[i26] + this.cellSize;
                        }
                    }
                    drawHud(i23 + i24);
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
    private void drawHud(int i) {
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
     * Runs once per frozen period: puts state 7 on the cursor region, or on the door region when
     * the cursor region is empty, then clears frozen.
     */
    private void clearHighlights() {
        if (this.frozen) {
            int i = this.cursorRow2 * 66;
            int i2 = this.endRow * 66;
            int i3 = this.cursorCol2 * 11;
            int i4 = this.endCol * 11;
            if (i == i2 && i3 == i4) {
                i = this.doorY * 66;
                i2 = this.drawFlag * 66;
                i3 = this.doorX * 11;
                i4 = this.exitX2 * 11;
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
}
