/*
 * A full-screen canvas that turns key events into bit masks and, on each paint, advances the game
 * logic by one frame and draws it. keyPressed and keyReleased map key codes to single bits through
 * keyToBit. Once assets are released they treat some digit keys as directions, and they update the
 * static keyState together with the engine's pressedKeys, keysAfterRelease and heldKeyBits. paint
 * steps logic.transitionPhase through phases 0 to 5 to apply, scroll in, scroll out and finish
 * state changes, then lets the logic paint. Releases reach pressedKeys only after that. Drawing
 * goes to an offscreen image when one exists, and the image is then copied to the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
   private GameEngine game = null;
   /**
    * Mask of the keys currently held, one bit per logical key as keyToBit assigns them.
    */
   public static int keyState;
   /**
    * When non-null, paint draws into this image through backGraphics and copies it to the real
    * Graphics at the end of the frame.
    */
   private Image backBuffer = null;
   private Graphics backGraphics = null;
   private Graphics screenGraphics = null;
   private Image doubleBuffer = null;
   /**
    * Set by keyReleased and consumed at the end of the next paint, which then copies
    * keysAfterRelease into pressedKeys.
    */
   private boolean releasePending = false;

   /**
    * Calls sizeChanged directly so the engine has a screen size and, where needed, an offscreen
    * buffer before the first paint.
    */
   public GameScreen(GameEngine engine) {
      this.game = engine;
      this.setFullScreenMode(true);
      this.sizeChanged(this.getWidth(), this.getHeight());
   }

   /**
    * Pauses only when this canvas is the displayable being shown, so hiding another screen does
    * not pause the game.
    */
   public final void hideNotify() {
      if (this.game.display.getCurrent() == this) {
         this.game.pause();
      }
   }

   public final void showNotify() {
      if (this.game.display != null && this.game.display.getCurrent() == this) {
         this.game.start();
      }
   }

   /**
    * The configured size replaces the reported one in two cases: always when orientation is not
    * locked, and under a lock only when the reported shape contradicts it. For example, with
    * landscapeOnly, a reported 240x320 (width < height) is replaced, while 320x240 is kept.
    */
   public final void sizeChanged(int width, int height) {
      if(DeviceConfig.hasScreenSize) {
         if(DeviceConfig.orientationLocked) {
            if((DeviceConfig.landscapeOnly && width < height) || (DeviceConfig.portraitOnly && width > height)) {
               width = DeviceConfig.configuredWidth;
               height = DeviceConfig.configuredHeight;
            }
         } else {
            width = DeviceConfig.configuredWidth;
            height = DeviceConfig.configuredHeight;
         }
      }
      this.game.setScreenSize(width, height);
      if (DeviceConfig.halfSize) {
         this.doubleBuffer = Image.createImage(width, height);
         this.doubleBuffer.getGraphics();
      }

      // An offscreen image is needed when the platform does not double buffer or halfSize is set.
      // It is rebuilt only when none exists or its size differs from width and height. It is
      // created at the engine's screenWidth and screenHeight, read after setScreenSize has run.
      if ((!this.isDoubleBuffered() || DeviceConfig.halfSize) && (this.backBuffer == null || width != this.backBuffer.getWidth() || height != this.backBuffer.getHeight())) {
         this.backBuffer = Image.createImage(this.game.screenWidth, this.game.screenHeight);
         this.backGraphics = this.backBuffer.getGraphics();
      }
   }

   public final void keyPressed(int keyCode) {
      // The bit for the unremapped key is taken first, so heldKeyBits records the physical key
      // even after a digit is remapped to a direction.
      int rawBit = this.keyToBit(keyCode);
      if (this.game.assetsReleased) {
         // digit keys act as directional keys
         if (keyCode == GameEngine.KEY_DIGIT_8) {
            keyCode = this.game.keyDown;
         } else if (keyCode == GameEngine.KEY_DIGIT_2) {
            keyCode = this.game.keyUp;
         } else if (keyCode == GameEngine.KEY_DIGIT_4) {
            keyCode = this.game.keyLeft;
         } else if (keyCode == GameEngine.KEY_DIGIT_6) {
            keyCode = this.game.keyRight;
         } else if (keyCode == GameEngine.KEY_DIGIT_5) {
            keyCode = this.game.keyFire;
         } else if (keyCode == GameEngine.KEY_DIGIT_1) {
            keyCode = this.game.keyNum1;
         }
      }

      // mappedBit is the bit after digit remapping; rawBit, taken before it, is the bit of the
      // physical key.
      int mappedBit = this.keyToBit(keyCode);
      int index;
      // The physical key's bit goes into a held-key slot only when the remapped key is one of the
      // seven slot keys and its bit is not already held. So a second press of a key already held
      // keeps the first key's bit in the slot.
      if (this.game.assetsReleased && (index = this.keyIndex(keyCode)) < 7 && (keyState & mappedBit) <= 0) {
         this.game.heldKeyBits[index] |= rawBit;
      }

      // Bits are set in both the per-frame pressed-key mask and the held-key state; input goes to the
      // logic only after assets are released.
      this.game.pressedKeys = setBit(mappedBit, this.game.pressedKeys);
      keyState = setBit(mappedBit, keyState);
      if (this.game.assetsReleased) {
         // The logic receives the mask with this press already set, and only once assets are
         // released.
         this.game.logic.handleKeys(this.game.pressedKeys);
      }
   }

   /**
    * Returns 8 for codes not among the first seven entries of keyCodes; callers treat any result
    * of 7 or more as no slot.
    */
   private int keyIndex(int keyCode) {
      for (int i = 0; i < 7; i++) {
         if (this.game.keyCodes[i] == keyCode) {
            return i;
         }
      }
      return 8;
   }

   /**
    * Each logical key gets one distinct bit, from 1 up to 1048576. The seven keys from keyUp to
    * keySoftRight also match their negated codes, and numbers 1 to 9 match both their main and
    * alternate codes. An unknown code gives 0, which setBit and clearBit leave as a no-op.
    */
   private int keyToBit(int keyCode) {
      int bit = 0;
      if (keyCode == this.game.keyUp) {
         bit = 1;
      } else if (keyCode == -this.game.keyUp) {
         bit = 1;
      } else if (keyCode == this.game.keyDown) {
         bit = 2;
      } else if (keyCode == -this.game.keyDown) {
         bit = 2;
      } else if (keyCode == this.game.keyLeft) {
         bit = 4;
      } else if (keyCode == -this.game.keyLeft) {
         bit = 4;
      } else if (keyCode == this.game.keyRight) {
         bit = 8;
      } else if (keyCode == -this.game.keyRight) {
         bit = 8;
      } else if (keyCode == this.game.keyFire) {
         bit = 16;
      } else if (keyCode == -this.game.keyFire) {
         bit = 16;
      } else if (keyCode == this.game.keySoftLeft) {
         bit = 32;
      } else if (keyCode == -this.game.keySoftLeft) {
         bit = 32;
      } else if (keyCode == this.game.keySoftRight) {
         bit = 64;
      } else if (keyCode == -this.game.keySoftRight) {
         bit = 64;
      } else if (keyCode == this.game.keyBack) {
         bit = 128;
      } else if (keyCode == this.game.keyClear) {
         bit = 256;
      } else if (keyCode == this.game.keyNum0) {
         bit = 512;
      } else if (keyCode == this.game.keyNum1 || keyCode == this.game.keyAltNum1) {
         bit = 1024;
      } else if (keyCode == this.game.keyNum2 || keyCode == this.game.keyAltNum2) {
         bit = 2048;
      } else if (keyCode == this.game.keyNum3 || keyCode == this.game.keyAltNum3) {
         bit = 4096;
      } else if (keyCode == this.game.keyNum4 || keyCode == this.game.keyAltNum4) {
         bit = 8192;
      } else if (keyCode == this.game.keyNum5 || keyCode == this.game.keyAltNum5) {
         bit = 16384;
      } else if (keyCode == this.game.keyNum6 || keyCode == this.game.keyAltNum6) {
         bit = 32768;
      } else if (keyCode == this.game.keyNum7 || keyCode == this.game.keyAltNum7) {
         bit = 65536;
      } else if (keyCode == this.game.keyNum8 || keyCode == this.game.keyAltNum8) {
         bit = 131072;
      } else if (keyCode == this.game.keyNum9 || keyCode == this.game.keyAltNum9) {
         bit = 262144;
      } else if (keyCode == this.game.keyStar) {
         bit = 524288;
      } else if (keyCode == this.game.keyHash) {
         bit = 1048576;
      }
      return bit;
   }

   /**
    * Same result as mask | bit; a zero bit returns mask unchanged.
    */
   private static int setBit(int bit, int mask) {
      if ((mask & bit) == 0) {
         mask |= bit;
      }
      return mask;
   }

   public final void keyReleased(int keyCode) {
      // As in keyPressed, the held state takes the bit of the remapped key and the held-key slot
      // the bit of the physical key.
      int rawBit = this.keyToBit(keyCode);
      if (this.game.assetsReleased) {
         if (keyCode == GameEngine.KEY_DIGIT_8) {
            keyCode = this.game.keyDown;
         } else if (keyCode == GameEngine.KEY_DIGIT_2) {
            keyCode = this.game.keyUp;
         } else if (keyCode == GameEngine.KEY_DIGIT_4) {
            keyCode = this.game.keyLeft;
         } else if (keyCode == GameEngine.KEY_DIGIT_6) {
            keyCode = this.game.keyRight;
         } else if (keyCode == GameEngine.KEY_DIGIT_5) {
            keyCode = this.game.keyFire;
         } else if (keyCode == GameEngine.KEY_DIGIT_1) {
            keyCode = this.game.keyNum1;
         }
      }

      // This is the bit of the key after digit remapping, the same bit keyPressed set in keyState
      // for this key.
      int bit = this.keyToBit(keyCode);
      int index;
      // A held-key slot is cleared only when it holds exactly this key's bit and the key is still
      // held.
      if ((index = this.keyIndex(keyCode)) < 7 && ((keyState & bit) != 0 && this.game.heldKeyBits[index] == rawBit)) {
         this.game.heldKeyBits[index] = 0;
      }
      // The pressed-key mask is not changed here; paint copies keysAfterRelease into it after the frame, so
      // a press and release between two frames is still seen by one frame.
      this.releasePending = true;
      // keysAfterRelease loses the bit now, and pressedKeys takes that value only after the next
      // frame has been processed.
      this.game.keysAfterRelease = clearBit(bit, this.game.keysAfterRelease);
      if ((keyState & bit) == 0) {
         keyState = 0;
      } else {
         keyState = clearBit(bit, keyState);
      }
   }

   /**
    * XOR runs only when the bit is set, so clearing a bit that is already clear leaves the mask
    * unchanged instead of setting it.
    */
   private static int clearBit(int bit, int mask) {
      if ((mask & bit) > 0) {
         mask ^= bit;
      }
      return mask;
   }

   /**
    * Nothing is drawn until the engine is started and running. Before assets are released only the
    * splash is drawn. Afterwards the logic is stepped one frame and painted unless the game is
    * paused.
    */
   public final void paint(Graphics g) {
      if (g != null && this.game.started && this.game.running) {
         if (this.backBuffer != null) {
            this.screenGraphics = g;
            g = this.backGraphics;
         }

         if (!this.game.assetsReleased) {
         		this.game.drawSplash(g);
         }  else if (this.game != null && this.game.logic != null) {
            GameEngine.warmUpClock();
            if (!this.game.paused) {
               GameLogic logic = this.game.logic;
               // The countdown pauses in states 2 and 4 and while stalled; on reaching zero the
               // track currentTrack starts again.
               if (logic.soundOn && !logic.hidden && logic.delay > 0 && logic.state != 4 && logic.state != 2) {
                  logic.delay--;
                  if (logic.delay == 0) {
                     logic.setTrack(logic.currentTrack);
                     logic.startPlayback();
                  }
               }

               // Phase 0 applies a pending state or code change and runs its entry action once,
               // with frame reset to 0.
               if (logic.transitionPhase == 0) {
                  if (logic.requestedCode != logic.currentCode || logic.requestedState != logic.state) {
                     logic.previousState = logic.state;
                     logic.previousCode = logic.currentCode;
                     logic.state = logic.requestedState;
                     logic.currentCode = logic.requestedCode;
                     logic.frame = 0;
                     if (logic.state == 1) {
                        if (logic.currentCode == 1) {
                           if (!logic.altTheme) {
                              logic.resetCounters();
                           }
                        } else if (logic.currentCode == 4) {
                           // movesUsed counts only when mirrorRegion reports true.
                           if (logic.mirrorRegion()) {
                              logic.movesUsed++;
                           }
                        } else if (logic.currentCode == 5) {
                           // With mixed cells, the target becomes the next quarter turn from
                           // turnAngle, for example 90 gives 180 and 270 gives 360; any other
                           // angle leaves targetAngle as it was.
                           if (logic.hasMixedCells()) {
                              if (logic.turnAngle == 0) {
                                 logic.targetAngle = 90;
                              } else if (logic.turnAngle == 90) {
                                 logic.targetAngle = 180;
                              } else if (logic.turnAngle == 180) {
                                 logic.targetAngle = 270;
                              } else if (logic.turnAngle == 270) {
                                 logic.targetAngle = 360;
                              }
                           } else {
                              logic.active = false;
                              logic.squareStep = -1;
                              // The selection is stored and the cursor advanced only when some
                              // selection bound is non-zero.
                              if (logic.selectionCol != 0 || logic.endCol != 0 || logic.selectionRow != 0 || logic.endRow != 0) {
                                 logic.savedCol = logic.selectionCol;
                                 logic.savedRow = logic.selectionRow;
                                 logic.savedEndCol = logic.endCol;
                                 logic.savedEndRow = logic.endRow;
                                 logic.advanceCursor();
                              }

                              logic.requestedCode = 1;
                              // the refused square takes no turning step in this frame
                              logic.currentCode = 1;
                           }
                        } else if (logic.currentCode == 13) {
                           // The five counters are capped at 999999 before results are recorded,
                           // so a score of 1234567 is stored as 999999.
                           if (logic.score > 999999) {
                              logic.score = 999999;
                           }

                           if (logic.piecesCleared > 999999) {
                              logic.piecesCleared = 999999;
                           }

                           if (logic.twoCellBlocksCleared > 999999) {
                              logic.twoCellBlocksCleared = 999999;
                           }

                           if (logic.squareBlocksCleared > 999999) {
                              logic.squareBlocksCleared = 999999;
                           }

                           if (logic.piecesClearedByTurn > 999999) {
                              logic.piecesClearedByTurn = 999999;
                           }

                           // Mode 2 skips the unlock update, the elapsed-time step and the item
                           // claim. A negative offset from claimPage leaves hasWonItem unchanged.
                           if (logic.mode != 2) {
                              logic.updateUnlockFlag(logic.score, 1610612736, logic.selectedChapter, logic.selectedLevel);
                              logic.elapsed += logic.timeStep;
                              logic.wonItemOffset = logic.claimPage(logic.selectedChapter, logic.selectedLevel);
                              if (logic.wonItemOffset > -1) {
                                 logic.hasWonItem = true;
                              }
                           }
                        } else if (logic.currentCode == 14) {
                           // Codes 14 and 15 both set the end of the selection to its start and
                           // reset their own step counters.
                           logic.winAnimationStep = 0;
                           logic.endCol = logic.selectionCol;
                           logic.endRow = logic.selectionRow;
                        } else if (logic.currentCode == 15) {
                           logic.spreadTick = 0;
                           logic.spreadRound = 0;
                           logic.fillCount = 0;
                           logic.endCol = logic.selectionCol;
                           logic.endRow = logic.selectionRow;
                        }
                     }
                  }

                  // A wrongly held screen outside state 6 stores the current target and menu entry,
                  // then switches into state 6 with code 51 at reorientScreen.
                  if (logic.canvas.wrongOrientation && logic.state != 6) {
                     logic.transitionPhase = 3;
                     if (logic.state != 2) {
                        logic.savedCode = logic.requestedCode;
                        logic.savedDialog = logic.shownDialog;
                        logic.resumeEntry = logic.menuEntry;
                     } else {
                        logic.savedDialog = -1;
                        logic.resumeEntry = logic.menuEntry;
                     }

                     logic.shownDialog = -1;
                     if (logic.currentCode == 115) {
                        logic.showMapBackdrop = true;
                     }

                     logic.requestedState = 6;
                     logic.requestedCode = 51;
                     logic.menuEntry = logic.reorientScreen;
                  } else if (logic.state != 6 && logic.requestedState != 6 || logic.canvas.wrongOrientation) {
                     logic.updateTransition();
                  } else {
                     logic.transitionPhase = 3;
                     // A menu entry of state 1 starts state 1 at once with scrollOffset at its limit and
                     // continues from pauseMenu; otherwise it resumes at resumeEntry.
                     if (logic.menuTable[logic.resumeEntry] == 1) {
                        logic.state = 1;
                        logic.currentCode = logic.menuTable[logic.resumeEntry + 1];
                        logic.menuEntry = logic.pauseMenu;
                        logic.scrollOffset = logic.transitionSteps;
                     } else {
                        logic.menuEntry = logic.resumeEntry;
                     }

                     logic.requestedState = logic.menuTable[logic.menuEntry];
                     logic.requestedCode = logic.menuTable[logic.menuEntry + 1];
                  }
               } else if (logic.transitionPhase == 1) {
                  if (logic.currentCode != logic.requestedCode || logic.requestedState != logic.state) {
                     logic.previousState = logic.state;
                     logic.previousCode = logic.currentCode;
                     logic.state = logic.requestedState;
                     logic.currentCode = logic.requestedCode;
                     logic.frame = 0;
                  }

                  logic.loadResources();
               } else if (logic.transitionPhase == 2) {
                  // Phase 2 scrolls the new screen in, adding 1 to frame each frame until done,
                  // then returns to phase 0. States 1 and 2, coming from another state, count
                  // scrollOffset up to transitionSteps. States 3 and 6 move it towards zero.
                  // Forward from -4, the values are -3, -2, -1, 0 and then 1, which overshoots and
                  // is set to 0, so the scroll takes five frames.
                  boolean done = false;
                  if (logic.state == 1) {
                     if (logic.previousState != 1) {
                        logic.scrollOffset++;
                        if (logic.scrollOffset > logic.transitionSteps) {
                           logic.scrollOffset = logic.transitionSteps;
                           logic.frame = 0;
                           done = true;
                        }
                     }
                  } else if (logic.state == 3 || logic.state == 6) {
                     int direction = logic.forwardTransition ? 1 : -1;
                     logic.scrollOffset += direction;
                     if (direction == 1 ? logic.scrollOffset > 0 : logic.scrollOffset < 0) {
                        logic.scrollOffset = 0;
                        logic.frame = 0;
                        done = true;
                     }
                  } else if (logic.state == 2 && logic.previousState != 2) {
                     logic.scrollOffset++;
                     if (logic.scrollOffset > logic.transitionSteps) {
                        logic.scrollOffset = logic.transitionSteps;
                        logic.frame = 0;
                        done = true;
                     }
                  } else {
                     done = true;
                  }

                  if (done) {
                     logic.transitionPhase = 0;
                  } else {
                     logic.frame++;
                  }
               } else if (logic.transitionPhase == 3) {
                  // Phase 3 only waits one frame before the scroll-out of phase 4.
                  logic.transitionPhase = 4;
               } else if (logic.transitionPhase == 4) {
                  // Leaving state 2, or going from state 1 to 2, counts scrollOffset down until it
                  // reaches -1 and then resets it to 0. Starting from 3, the values are 2, 1, 0
                  // and -1, so it is done on the fourth frame. Going from 2 to 3 ends at once and
                  // shows the hidden content again.
                  boolean done = false;
                  if (logic.state != 3 && logic.state != 6) {
                     if (logic.state == 2 && logic.requestedState == 3) {
                        logic.hidden = false;
                        done = true;
                     } else if (logic.state == 2 && logic.requestedState != 2) {
                        logic.scrollOffset--;
                        logic.frame++;
                        if (logic.scrollOffset == -1) {
                           logic.frame = 0;
                           logic.scrollOffset = 0;
                           done = true;
                        }
                     } else if (logic.state == 1 && logic.requestedState == 2) {
                        logic.scrollOffset--;
                        logic.frame++;
                        if (logic.scrollOffset == -1) {
                           logic.frame = 0;
                           logic.scrollOffset = 0;
                           done = true;
                        }
                     } else {
                        done = true;
                     }
                  } else {
                     int direction = logic.forwardTransition ? 1 : -1;
                     logic.scrollOffset += direction;
                     // In states 3 and 6 offset moves until its size passes limit, then jumps to
                     // the opposite end, for example limit 4 going forward ends at -4.
                     if (Math.abs(logic.scrollOffset) > logic.transitionSteps) {
                        logic.scrollOffset = -logic.transitionSteps * direction;
                        logic.frame = 0;
                        done = true;
                     }
                  }

                  // When the scroll-out ends, phase 5 follows on the next frame.
                  if (done) {
                     logic.frame = 0;
                     logic.transitionPhase = 5;
                  } else {
                     logic.frame++;
                  }
               } else if (logic.transitionPhase == 5) {
                  // Leaving code 109 for 100 with the restore item selected copies the eight
                  // snapshot slots back before saveRecords runs.
                  if (logic.currentCode == 109 && logic.requestedCode == 100 && logic.selectedItem == logic.revertOutfitPair) {
                     for (int slot = 0; slot < 8; slot++) {
                        logic.currentOutfit[slot] = logic.savedOutfit[slot];
                     }

                     logic.saveRecords();
                  } else if ((logic.currentCode != 109 || logic.selectedItem != logic.keepOutfitPair) && logic.currentCode == 115
                        && (logic.requestedCode == 101 || logic.requestedCode == 116)) {
                     logic.showMapBackdrop = false;
                  }

                  // unloadResources runs on every frame spent in phase 5.
                  logic.unloadResources();
               }
            }

            // Scrolling repeats by 8 pixels each frame while the down or up bit stays in
            // pressedKeys. An open dialog takes it before a popup, and down is tested before up.
            if (this.game != null && !this.game.paused && this.game.logic != null) {
               if (this.game.logic.dialogLayout != null) {
                  if ((this.game.pressedKeys & this.game.downKeyMask) > 0) this.game.logic.dialogLayout.scrollBy(8);
                  else if ((this.game.pressedKeys & this.game.upKeyMask) > 0) this.game.logic.dialogLayout.scrollBy(-8);
               }
               else if (this.game.logic.popupLayout != null) {
                  if ((this.game.pressedKeys & this.game.downKeyMask) > 0) this.game.logic.popupLayout.scrollBy(8);
                  else if ((this.game.pressedKeys & this.game.upKeyMask) > 0) this.game.logic.popupLayout.scrollBy(-8);
               }
               this.game.logic.paintScreen(g);
            }
         }

         if (this.backBuffer != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer's top-left corner lands at
            // the screen's origin.
            this.screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
         }

         // Applied after the frame so the released keys stayed visible in the pressed-key mask while the
         // frame was processed.
         if (this.releasePending) {
            this.releasePending = false;
            // pressedKeys is replaced as a whole, so presses made since the release also take the
            // value held in keysAfterRelease.
            this.game.pressedKeys = this.game.keysAfterRelease;
         }

      }
   }
}
