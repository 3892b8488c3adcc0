import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Other members of this class are declared in its other source parts, so a field or method
// that looks unused or unassigned here may be used or assigned there.
public final class GameLogic implements PlayerListener {
   public int state;
   public int bonus;
   public int codeEnd;
   public int actionCode;
   public int hintCount;
   public int difficulty2;
   public int blinkCount;
   public int scrollOffset;
   public int hitCount;
   private int maxEnergy;
   private int fallDelay;
   public boolean holdActive;
   private int drainStep;
   private int drainIntervalMs;
   private int drainMultiplier;
   /**
    * energy and energyScaled are 16.16 fixed point, which is why updateTimers shifts by 16.
    */
   private int energy;
   private int energyScaled;
   private long lastDrainTime;
   public int boardRow;
   public int boardCol;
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
   private int idleTimeout;
   private int bulletCount;
   public int mode;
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
   public int ammo;
   public int heightBar;
   public boolean altTheme;
   /**
    * Holds 6 × 6 cells of 11 ints each, 396 in all. The slots read here are: 0, set to -1 for a
    * removed cell; 2, the type; 6, the content (-1 empty, or 11, 12, 17); 9, the direction.
    */
   private int[] boardCells;
   public int score;
   private int scoreFlags;
   public Image backgroundImage;
   private int dialogTimer;
   public int attempts;
   public int bonusRight;
   public int backgroundX;
   public int boardHeight;
   public int clearedSecondary;
   public int exitX;
   private boolean flipped;
   public boolean hasSuccess;
   private boolean flashEnabled;
   private boolean activeFlag;
   private boolean hasPendingSave;
   private boolean endless;
   private boolean finished;
   private int delayTicks;
   private int bonusFlag;
   private int bonusTimer;
   private int bonusCharges;
   public int doorX;
   public int doorY;
   public int exitX2;
   public int drawFlag;
   private boolean dirty;
   private boolean frozen;
   private boolean active;
   public int action;
   private int bossPhase;
   private int attemptCount;
   public int bossX;
   private long lastFrameMs;
   public long lastElapsedMs;
   public int[] levelStars;
   public int[] currentHash;
   public int[] savedHash;
   public GameEngine canvas;
   public SlotLayout boardLayer;
   public SlotLayout leftLayer;
   private SlotLayout gameOverSprite;
   private SlotLayout gridPanel;
   private SlotLayout creditsSprite;
   private int charIndex;
   public int animState;
   public int menuIndex;
   public int cursorIndex2;
   public byte[] buffer;
   private int listMenu1;
   private int listMenu2;
   private int infoMenu;
   private int itemA;
   private int itemB;
   private int mapOffsetX;
   private int mapOffsetY;
   private int[] buttonX;
   private int[] buttonY;
   private Image[] digitImages;
   private Image frameImage;
   private int[] backColors;
   private int[] imageIdsA;
   private int[] imageIdsB;
   private int[] layoutParams;
   private int anchorX;
   private int anchorY;

   /**
    * The range is half-open: columns cursorCol2 to endCol - 1, rows cursorRow2 to endRow - 1. With
    * endCol and endRow both 0 there is no range and the cursor stays put. Otherwise the cursor
    * jumps to the other edge. Example: cursorCol2 2 and endCol 4 move cursorCol 3 to 2, and 2 to
    * 3.
    */
   public final void advanceCursor() {
      if (endCol > 0 || endRow > 0) {
         if (cursorCol == endCol - 1) {
            cursorCol = cursorCol2;
         } else {
            cursorCol = endCol - 1;
         }
         if (cursorRow == endRow - 1) {
            cursorRow = cursorRow2;
         } else {
            cursorRow = endRow - 1;
         }
      }
      // After the jump the range collapses to the one cell under the cursor, then grows below.
      cursorCol2 = cursorCol;
      cursorRow2 = cursorRow;
      endCol = cursorCol2 + 1;
      endRow = cursorRow2 + 1;
      // Each board cell takes 11 ints; a row of 6 cells takes 66.
      int colOffset = cursorCol * 11;
      int rowOffset = cursorRow * 66;
      int cellType = boardCells[rowOffset + colOffset + 2];
      int cellDir = boardCells[rowOffset + colOffset + 9];
      action = -1;
      bossPhase = -1;
      gravity = cellType;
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
               cursorRow2--;
               return;
            }
            if (cellType == 2) {
               endCol++;
               return;
            }
            cursorRow2--;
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
               cursorCol2--;
               return;
            }
            cursorCol2--;
            cursorRow2--;
            action = 10;
            return;
         }
         if (cellDir == 3) {
            cursorCol2--;
            endRow++;
            action = 10;
         }
         return;
      }
   }

   private void resetCounters() {
      animTick = 0;
      counterB = 0;
      counterC = 0;
      comboCount = 0;
   }

   /**
    * Edits one of ten slots (charIndex 0 to 9) of buffer. The anchorBottomRight bit steps the
    * value through 95, 65, 66 … 90, 95, and the anchorTopLeft bit runs that loop backwards. Bits 4
    * or 8192 decrement charIndex and bits 8 or 32768 increment it, wrapping between 0 and 9. Only
    * the first matching branch runs when several bits are set.
    */
   private void cycleCharacter() {
      if ((canvas.dirtyMask & canvas.anchorBottomRight) > 0) {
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
      } else if ((canvas.dirtyMask & canvas.anchorTopLeft) > 0) {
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
         if ((canvas.dirtyMask & 4) > 0 || (canvas.dirtyMask & 8192) > 0) {
            if (charIndex > 0) {
               charIndex--;
               return;
            }

            charIndex = 9;
            return;
         }

         if ((canvas.dirtyMask & 8) > 0 || (canvas.dirtyMask & 32768) > 0) {
            if (charIndex < 9) {
               charIndex++;
               return;
            }

            charIndex = 0;
         }
      }
   }

   /**
    * Builds an eight-slot row: one record plus seven to its right. It then snapshots currentHash
    * into savedHash, the baseline that boardChanged compares against.
    */
   private void computeBoardHash() {
      mapOffsetX = 0;
      gameOverSprite = new SlotLayout(canvas);
      gameOverSprite.addEmpty();
      int value = gameOverSprite.addRecord(
         layoutParams[2], layoutParams[3], layoutParams[4], layoutParams[5]
      );

      for (int index = 0; index < 7; index++) {
         value = gameOverSprite.addRightOf(value, layoutParams[4], layoutParams[5]);
      }

      for (int index = 0; index < 8; index++) {
         savedHash[index] = currentHash[index];
      }
   }

   private boolean boardChanged() {
      for (int index = 0; index < 8; index++) {
         if (currentHash[index] != savedHash[index]) {
            return true;
         }
      }

      return false;
   }

   private void buildGridPanel() {
      gridPanel = new SlotLayout(canvas);
      // Five slots laid out two, two, one.
      gridPanel.addEmpty();
      int value = gridPanel.addRecord(layoutParams[8], layoutParams[9], layoutParams[10], layoutParams[11]);
      gridPanel.addRightOf(value, layoutParams[10], layoutParams[11]);
      int mid = gridPanel.addBelow(value, layoutParams[10], layoutParams[11]);
      gridPanel.addRightOf(mid, layoutParams[10], layoutParams[11]);
      gridPanel.addBelow(mid, layoutParams[10], layoutParams[11]);
      // levelStars holds 4 ints per entry and 5 entries per mapOffsetY group. Group 2 starts at
      // 40, so the loop checks indexes 41, 45, 49, 53 and 57.
      int offset = (mapOffsetY << 2) * 5;

      for (int index = 0; index < 5; index++) {
         if (levelStars[offset + 1] == 0) {
            gridPanel.markDone(index);
         }

         offset += 4;
      }

      // v / 4 picks the slot and % 5 keeps it in 0 to 4. For 22 that gives 5 % 5 = 0.
      int slot = savedHash[mapOffsetY] / 4 % 5;
      gridPanel.setCursor(slot);
   }

   /**
    * Loads only while frameImage is null, so repeat calls keep the set until releaseCellImages
    * clears it. Ids 61 to 65 and 67 to 69 fill slots 0 to 7, skipping 66.
    */
   private void loadCellImages() {
      if (frameImage == null) {
         digitImages = new Image[8];

         for (int index = 61; index < 69; index++) {
            if (index >= 66) {
               digitImages[index - 61] = (Image)canvas.loadResource(index + 1);
            } else {
               digitImages[index - 61] = (Image)canvas.loadResource(index);
            }
         }

         frameImage = (Image)canvas.loadResource(31);
      }
   }

   /**
    * Same as loadCellImages except that 65 is skipped: ids 61 to 64 and 66 to 69.
    */
   private void loadCellImagesAlt() {
      if (frameImage == null) {
         digitImages = new Image[8];

         for (int index = 61; index < 69; index++) {
            if (index >= 65) {
               digitImages[index - 61] = (Image)canvas.loadResource(index + 1);
            } else {
               digitImages[index - 61] = (Image)canvas.loadResource(index);
            }
         }

         frameImage = (Image)canvas.loadResource(31);
      }
   }

   /**
    * Releases ids 61 to 65 and 67 to 69, then id 31, and nulls the references.
    */
   public final void releaseCellImages() {
      if (digitImages != null) {
         for (int index = 61; index < 69; index++) {
            if (index >= 66) {
               canvas.releaseResource(index + 1);
               digitImages[index - 61] = null;
            } else {
               canvas.releaseResource(index);
               digitImages[index - 61] = null;
            }
         }

         digitImages = null;
      }

      canvas.releaseResource(31);
      frameImage = null;
   }

   /**
    * Each part is one frame of a five-frame strip. Frame (v / 4) % 5 times the frame width gives
    * srcX, and v / 4 indexes buttonY. Example: v = 9 on the 34-wide strip gives frame 2, srcX 68
    * and buttonY[2]. Later draws cover earlier ones, so the call order is the layer order. Anchor
    * 17 is HCENTER|TOP, 20 is LEFT|TOP and 33 is HCENTER|BOTTOM.
    */
   private void drawBoard(Graphics graphics, int offsetY) {
      int zero = 0;
      int centerX = canvas.halfWidth;
      graphics.drawImage(frameImage, layoutParams[12] + centerX, layoutParams[13] + offsetY, 33);
      int srcX1 = 34 * (currentHash[4] / 4 % 5);
      int slot1 = currentHash[4] / 4;
      drawClippedImage(
         graphics, digitImages[6], srcX1, 0, 34, 28,
         layoutParams[12] + centerX, layoutParams[13] + buttonY[slot1] + offsetY, 17
      );
      int srcX2 = 34 * (currentHash[0] / 4 % 5);
      int slot2 = currentHash[0] / 4;
      drawClippedImage(
         graphics, digitImages[1], srcX2, 0, 34, 13,
         layoutParams[12] + centerX, layoutParams[13] + buttonY[slot2] + offsetY, 17
      );
      int srcX3 = 10 * (currentHash[1] / 4 % 5);
      int slot3 = currentHash[1] / 4;
      drawClippedImage(
         graphics, digitImages[5], srcX3, 0, 10, 5,
         layoutParams[12] + centerX, layoutParams[13] + buttonY[slot3] + offsetY, 17
      );
      int srcX4 = 20 * (currentHash[2] / 4 % 5);
      int slot4 = currentHash[2] / 4;
      drawClippedImage(
         graphics, digitImages[4], srcX4, 0, 20, 8,
         layoutParams[12] + centerX, layoutParams[13] + buttonY[slot4] + offsetY, 17
      );
      int srcX5 = 63 * (currentHash[3] / 4 % 5);
      int slot5 = currentHash[3] / 4;
      drawClippedImage(
         graphics, digitImages[2], srcX5, 0, 63, 34,
         layoutParams[12] + buttonX[slot5] + centerX, layoutParams[13] + buttonY[slot5] + offsetY, 20
      );
      int srcX6 = 22 * (currentHash[6] / 4 % 5);
      int slot6 = currentHash[6] / 4;
      drawClippedImage(
         graphics, digitImages[7], srcX6, 0, 22, 11,
         layoutParams[12] + centerX, layoutParams[13] + buttonY[slot6] + offsetY, 17
      );
      int srcX7 = 26 * (currentHash[7] / 4 % 5);
      int slot7 = currentHash[7] / 4;
      drawClippedImage(
         graphics, digitImages[3], srcX7, 0, 26, 25,
         layoutParams[12] + centerX, layoutParams[13] + buttonY[slot7] + offsetY, 17
      );
      int srcX8 = 30 * (currentHash[5] / 4 % 5);
      int slot8 = currentHash[5] / 4;
      drawClippedImage(
         graphics, digitImages[0], srcX8, 0, 30, 23,
         layoutParams[12] + buttonX[slot8] + centerX, layoutParams[13] + buttonY[slot8] + offsetY, 20
      );
   }

   private void buildScreen() {
      creditsSprite = new SlotLayout(canvas);
      creditsSprite.clear();
      if (bonus == 115) {
         Image image = (Image)canvas.loadResource(88);
         anchorX = image.getWidth();
         anchorY = image.getHeight();
         creditsSprite.addPicture(image, 0, 0, 3);
      } else if (bonus == 114) {
         prepareLayers();
         Image image = (Image)canvas.loadResource(71);
         creditsSprite.addFlow(0, 0, 100, 100, 5566185, 20);
         creditsSprite.addPicture(image, 0, 0, 33);
      } else {
         Image image = (Image)canvas.loadResource(18);
         Image image1 = (Image)canvas.loadResource(15);
         Image image2 = (Image)canvas.loadResource(16);
         Image image3 = (Image)canvas.loadResource(17);
         Image image4 = (Image)canvas.loadResource(14);
         creditsSprite.addFlow(0, 0, 100, 100, 7648768, 20);
         creditsSprite.addPicture(image, 0, 0, 17);
         creditsSprite.addPicture(image1, 0, 0, 36);
         creditsSprite.addPicture(image2, 0, 0, 40);
         creditsSprite.addPicture(image3, 0, 0, 33);
         creditsSprite.addPicture(image4, 0, 0, 40);
      }
   }

   private void drawBackdrop(Graphics graphics) {
      // anchorY is the height of the image buildScreen saved for bonus 115. The fill covers the
      // screen area below that image.
      if (bonus == 115 && anchorY < canvas.screenHeight) {
         graphics.setColor(8701164);
         graphics.fillRect(0, anchorY, canvas.screenWidth, canvas.screenHeight - anchorY);
      }

      creditsSprite.paint(graphics);
   }

   private void buildLevelScreen() {
      creditsSprite = new SlotLayout(canvas);
      creditsSprite.clear();
      Image image = (Image)canvas.loadResource(imageIdsA[boardRow]);
      Image image1 = (Image)canvas.loadResource(imageIdsB[boardRow]);
      creditsSprite.addFlow(0, 0, 100, 100, backColors[boardRow], 20);
      creditsSprite.addPicture(image, 0, 0, 17);
      creditsSprite.addPicture(image1, 0, 0, 33);
   }

   private void updateState() {
      long currentTimeMillis = System.currentTimeMillis();
      currentTimeMillis = System.currentTimeMillis();
      if (bonus == 1) {
         if (!altTheme) {
            advanceCursor();
         } else if (cursorCol2 == endCol || cursorRow2 == endRow) {
            advanceCursor();
         } else {
            int clear = 1;
            int startIdx = cursorRow2 * 66;
            int endIdx = endRow * 66;
            int colA = cursorCol2 * 11;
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
               int scanA = cursorCol2 * 11;
               int scanB = endCol * 11;
               int rowA = cursorRow2 * 66;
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
      } else if (bonus == 7) {
         // Each direction gets its own statement, so every resolveMatches call runs each tick. A
         // single && chain over the negations would stop at the first match and skip the later
         // calls. Mode 2 never calls resolveMatches(4) and counts it as no match.
         int ok0 = !resolveMatches(0) ? 1 : 0;
         int ok1 = !resolveMatches(1) ? 1 : 0;
         int ok2 = !resolveMatches(2) ? 1 : 0;
         int ok3 = !resolveMatches(3) ? 1 : 0;
         int ok4 = mode != 2 && resolveMatches(4) ? 0 : 1;
         if (ok0 != 0 && ok1 != 0 && ok2 != 0 && ok3 != 0 && ok4 != 0) {
            attemptCount = 0;
            if (mode != 2) {
               // energyScaled is capped at idleTimeout whole units, and energy is reset to
               // maxEnergy along with it.
               if (toInt(energyScaled) > idleTimeout) {
                  energyScaled = toFixed(idleTimeout);
                  energy = toFixed(maxEnergy);
               }

               // Refill path: isHidden or holdActive makes the move pending. The first pending
               // move sets hasPendingSave and the next sets endless. Each of these stops the clock
               // with codeEnd 9. Once both flags are set, a pending move restarts the clock and
               // turns holdActive on.
               if (flashEnabled || toInt(energyScaled) != idleTimeout) {
                  codeEnd = 1;
               } else {
                  energyScaled = toFixed(idleTimeout);
                  energy = toFixed(maxEnergy);
                  int pending = !isHidden() && !holdActive ? 0 : 1;
                  if (!hasPendingSave && pending != 0) {
                     codeEnd = 9;
                     hasPendingSave = true;
                     pauseClock();
                     holdActive = false;
                     return;
                  }

                  if (!endless && pending != 0) {
                     codeEnd = 9;
                     endless = true;
                     pauseClock();
                     holdActive = false;
                     return;
                  }

                  startClock();
                  holdActive = true;
                  codeEnd = 1;
                  return;
               }
            } else if (!checkMatch()) {
               codeEnd = 15;

               // Stepping 11 over 396 visits all 36 cells. Each cell holding 12 in slot 6 is
               // marked removed in slot 0.
               for (int offset = 0; offset < 396; offset += 11) {
                  if (boardCells[offset + 6] == 12) {
                     boardCells[offset] = -1;
                  }
               }
            } else if (!activeFlag) {
               if (mode == 2
                  && !activeFlag
                  && (hintCount2 >= cellWidth || boardRow == 7 && hintCount2 >= cellWidth - 1)) {
                  codeEnd = 15;

                  for (int offset = 0; offset < 396; offset += 11) {
                     if (boardCells[offset + 6] == 12) {
                        boardCells[offset] = -1;
                     }
                  }
               } else {
                  codeEnd = 1;
               }
            } else {
               // Score tiers: hintCount2 up to cellStep earns highTierGain plus bits 30 and 29 of
               // scoreFlags. Up to cellHeight it earns midTierGain plus bit 30. Anything else
               // earns lineCount plus bit 29. If cellStep exceeds cellHeight, the middle tier is
               // never reached.
               if (hintCount2 <= cellStep) {
                  scoreFlags = 1610612736;
                  score += highTierGain;
                  bossX = claimPage(boardRow, boardCol);
                  if (bossX > -1) {
                     hasSuccess = true;
                  }
               } else if (hintCount2 <= cellHeight) {
                  scoreFlags = 1073741824;
                  score += midTierGain;
               } else {
                  scoreFlags = 536870912;
                  score += lineCount;
               }

               // The score is capped at 999999 before updateUnlockFlag sees it.
               if (score > 999999) {
                  score = 999999;
               }

               updateUnlockFlag(score, scoreFlags, boardRow, boardCol);
               codeEnd = 14;
            }
         } else {
            layoutCells();
            // attemptCount counts consecutive ticks with a match and resets on the first tick
            // without one.
            attemptCount++;
            if (!activeFlag) {
               codeEnd = 10;
               if (mode == 1) {
                  finished = true;
               }
            } else {
               codeEnd = 14;
            }
         }
      } else if (bonus == 10) {
         if (checkGoalReached() && !finished) {
            codeEnd = 16;
         }
      } else if (bonus == 16) {
         removeMatchedBlocks();
         advanceCursor();
         pauseClock();
         codeEnd = 2;
      } else if (bonus == 4) {
         if (!advanceSlideAnimation()) {
            action = -1;
            bossPhase = -1;
            flipped = true;
            codeEnd = 3;
         }
      } else if (bonus == 11) {
         // lastFrameMs is stamped by the bonus 5 branch just before it sets codeEnd 11. This
         // branch waits 750 ms from that stamp.
         currentTimeMillis = System.currentTimeMillis();
         long pause = 0L;
         int elapsedMs = (int)(currentTimeMillis - lastFrameMs);
         int spare = 0;
         if (elapsedMs >= 750) {
            codeEnd = 5;
         }
      } else if (bonus == 5) {
         if (!isHintVisible()) {
            frozen = dropCells(true);
            // active is set true only after this test. A pass that finds active false therefore
            // goes to resetTimer, even with heightBar under 360.
            if (heightBar < 360 && active) {
               lastFrameMs = System.currentTimeMillis();
               codeEnd = 11;
            } else {
               resetTimer();
            }

            active = true;
         }
      } else if (bonus == 6) {
         clearHighlights();
         hintCount2++;
         flipped = false;
         action = -1;
         bossPhase = -1;
         codeEnd = 3;
      } else if (bonus == 3) {
         layoutBoard();
         if (cursorCol2 != 0 || endCol != 0 || cursorRow2 != 0 || endRow != 0) {
            doorX = cursorCol2;
            doorY = cursorRow2;
            exitX2 = endCol;
            drawFlag = endRow;
            advanceCursor();
         }

         // The old range is copied to doorX, doorY, exitX2 and drawFlag before advanceCursor
         // overwrites it. An all-zero range is neither copied nor advanced.
         delayTicks = 15;
         codeEnd = 8;
      } else if (bonus == 2) {
         layoutBoard();
         codeEnd = 8;
      } else if (bonus == 8) {
         if (!isAlertShown()) {
            if (mode == 1) {
               buildLayout();
            }

            delayTicks += 20;
            codeEnd = 7;
         }
      } else if (bonus != 50) {
         if (bonus == 12) {
            actionCode = 3;
            codeEnd = 118;
            difficulty2 = 3;
            cursorIndex2 = infoMenu;
         } else if (bonus == 13 && animState == -1) {
            if (hasSuccess) {
               actionCode = 3;
               codeEnd = 119;
               difficulty2 = 3;
               if (mode == 2) {
                  cursorIndex2 = itemA;
               } else {
                  cursorIndex2 = itemB;
               }
            } else {
               actionCode = 3;
               codeEnd = 117;
               difficulty2 = 3;
               if (mode == 2) {
                  cursorIndex2 = listMenu1;
               } else {
                  cursorIndex2 = listMenu2;
               }
            }

            hasSuccess = false;
         } else if (bonus == 9) {
            sendState();
         } else if (bonus == 14) {
            int index = 0;
            dirty = false;

            for (int row = 0; row < 6; row++) {
               for (int col = 0; col < 6; col++) {
                  // introStep > 35 is tested first, so from step 36 on every remaining cell
                  // converts and randomInt is not drawn. Before that, a cell converts only when
                  // randomInt(18) returns 0.
                  if (boardCells[index + 6] != 12 && (introStep > 35 || canvas.randomInt(18) == 0)) {
                     boardCells[index + 6] = 12;
                     boardCells[index + 3] = 10;
                     boardCells[index + 4] = 10;
                     fillCell(row, col, canvas.randomInt(2) > 0, -1, false);
                  }

                  index += 11;
               }
            }

            // codeEnd 13 follows once introStep passes 47.
            if (introStep > 47) {
               if (mode == 2) {
                  dropBlocks();
               }

               codeEnd = 13;
            } else {
               introStep++;
            }
         } else if (bonus == 15) {
            // While dialogTimer counts down, the tick returns early, so updateTimers and the
            // bulletCount check do not run.
            if (dialogTimer > 0) {
               dialogTimer--;
               if (dialogTimer == 0) {
                  codeEnd = 12;
               }

               return;
            }

            // The spread advances on every third tick, with accelX cycling 0, 1, 2.
            accelX++;
            if (accelX > 2) {
               accelX = 0;
               gridRows++;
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
                        } else if (gridRows == 15) {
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
      // bulletCount is a cell offset into boardCells. It drops to -1 once that cell's slot 0 is -1
      // or its slot 6 is no longer -1.
      if (bulletCount > -1
         && (boardCells[bulletCount] == -1 || boardCells[bulletCount + 6] != -1)) {
         bulletCount = -1;
      }
   }

   private void updateTimers() {
      // Skipped entirely in states 4, 5, 6, 7, 8 and 11.
      if (bonus != 11 && bonus != 4 && bonus != 5 && bonus != 6 && bonus != 8 && bonus != 7) {
         if (mode == 1 && bonus != 5 && bonus != 6) {
            boolean hidden = isHidden();
            int unused = 0;
            if (hidden && codeEnd == 1) {
               codeEnd = 7;
            }
         }

         if (dirty) {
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
               // Below bonusTimer, bonusFlag cells get 11 in slot 6. Each search starts at a
               // random cell and steps one cell (11 ints) at a time, wrapping at 396. The start
               // cell itself is never tested. Coming back to it ends all remaining placements.
               if (energyScaled < bonusTimer << 16) {
                  for (int step = 0; step < bonusFlag; step++) {
                     int start;
                     int probe = start = canvas.randomInt(36) * 11;

                     while (true) {
                        if ((probe = (probe + 11) % 396) == start) {
                           full = 1;
                           break;
                        }

                        if (boardCells[probe + 6] == -1) {
                           boardCells[probe + 6] = 11;
                           bonusCharges++;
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

         // In mode 1, energy at or below zero sets codeEnd 15, unless actionCode is 3.
         if (actionCode != 3 && mode == 1 && energyScaled <= 0) {
            codeEnd = 15;
         }
      }
   }

   private void resetTimer() {
      codeEnd = 6;
      ammo = 0;
      altTheme = false;
      lastFrameMs = 0L;
      altTheme = false;
   }
}
