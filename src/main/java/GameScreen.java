import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Canvas that turns key events into bitmasks on the engine and runs one step of the
 * game logic inside every paint call before drawing.
 */
public final class GameScreen extends Canvas {
   private GameEngine game = null;
   public static int keyState;
   private Image backBuffer = null;
   private Graphics backGraphics = null;
   private Graphics screenGraphics = null;
   private Image doubleBuffer = null;
   private boolean releasePending = false;

   public GameScreen(GameEngine engine) {
      this.game = engine;
      this.setFullScreenMode(true);
      // Runs the size logic once at construction so the engine size and back buffer exist before
      // the first paint.
      this.sizeChanged(this.getWidth(), this.getHeight());
   }

   /**
    * Only pauses when this canvas is the current displayable, so hiding caused by switching to
    * another screen of the game does not pause it.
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

   public final void sizeChanged(int width, int height) {
      // When record 21 is present the configured size replaces the reported one, either always or,
      // with record 131, only in the portrait or landscape orientation it selects.
      if(ResourceConfig.optionB) {
         if(ResourceConfig.optionG) {
            if((ResourceConfig.optionH && width < height) || (ResourceConfig.optionI && width > height)) {
               width = ResourceConfig.optionBValue;
               height = ResourceConfig.optionCValue;
            }
         } else {
            width = ResourceConfig.optionBValue;
            height = ResourceConfig.optionCValue;
         }
      }
      this.game.setScreenSize(width, height);
      if (ResourceConfig.optionJ) {
         this.doubleBuffer = Image.createImage(width, height);
         // The Graphics object returned here is discarded; only the image allocation remains.
         this.doubleBuffer.getGraphics();
      }

      // A back buffer is needed when the platform does not double buffer or record 232 asks for
      // one; it is rebuilt only when missing or when its size differs from the requested one.
      if ((!this.isDoubleBuffered() || ResourceConfig.optionJ) && (this.backBuffer == null || width != this.backBuffer.getWidth() || height != this.backBuffer.getHeight())) {
         // The buffer takes the engine's stored size, not the width and height arguments, so the
         // size check above can keep failing if the engine adjusts them.
         this.backBuffer = Image.createImage(this.game.screenWidth, this.game.screenHeight);
         this.backGraphics = this.backBuffer.getGraphics();
      }
   }

   public final void keyPressed(int keyCode) {
      // The bit for the unremapped key is taken first, so scratchKeys records the physical key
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

      int mappedBit = this.keyToBit(keyCode);
      int index;
      // Only the first press of a mapped key in slots 0 to 6 is recorded; keyIndex returns 8 for
      // unknown keys, which fails the "< 7" test and keeps the array index in range.
      if (this.game.assetsReleased && (index = this.keyIndex(keyCode)) < 7 && (keyState & mappedBit) <= 0) {
         this.game.scratchKeys[index] |= rawBit;
      }

      // Bits are set in both the per-frame dirty mask and the held-key state; input goes to the
      // logic only after assets are released.
      this.game.dirtyMask = setBit(mappedBit, this.game.dirtyMask);
      keyState = setBit(mappedBit, keyState);
      if (this.game.assetsReleased) {
         this.game.logic.handleInput(this.game.dirtyMask);
      }
   }

   /**
    * Returns the slot of the key in the first seven key codes, or 8 when none match.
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
    * Maps a key code to a single bit, 1 for up through 1048576 for hash. Negated codes of the
    * directional and soft keys map to the same bit, so either sign convention works. Unknown keys
    * give 0.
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
    * Sets the bit only when it is clear; the result equals mask | bit.
    */
   private static int setBit(int bit, int mask) {
      if ((mask & bit) == 0) {
         mask |= bit;
      }
      return mask;
   }

   public final void keyReleased(int keyCode) {
      // Unlike keyPressed, the bit here comes from the key before remapping, and the remapping
      // uses fixed engine constants, with digit 1 becoming back rather than keyNum1.
      int bit = this.keyToBit(keyCode);
      if (this.game.assetsReleased) {
         if (keyCode == GameEngine.KEY_DIGIT_8) {
            keyCode = GameEngine.KEY_DOWN;
         } else if (keyCode == GameEngine.KEY_DIGIT_2) {
            keyCode = GameEngine.KEY_UP;
         } else if (keyCode == GameEngine.KEY_DIGIT_4) {
            keyCode = GameEngine.KEY_LEFT;
         } else if (keyCode == GameEngine.KEY_DIGIT_6) {
            keyCode = GameEngine.KEY_RIGHT;
         } else if (keyCode == GameEngine.KEY_DIGIT_5) {
            keyCode = GameEngine.KEY_FIRE;
         } else if (keyCode == GameEngine.KEY_DIGIT_1) {
            keyCode = GameEngine.KEY_BACK;
         }
      }

      int index;
      // A scratch slot is cleared only when it holds exactly this key's bit and the key is still
      // held.
      if ((index = this.keyIndex(keyCode)) < 7 && ((keyState & bit) != 0 && this.game.scratchKeys[index] == bit)) {
         this.game.scratchKeys[index] = 0;
      }
      // The dirty mask is not changed here; paint copies pendingCount into it after the frame, so
      // a press and release between two frames is still seen by one frame.
      this.releasePending = true;
      this.game.pendingCount = clearBit(bit, this.game.pendingCount);
      // A release whose bit is not held, including a bit of 0 from an unknown key, clears the
      // whole held state.
      if ((keyState & bit) == 0) {
         keyState = 0;
      } else {
         keyState = clearBit(bit, keyState);
      }
   }

   /**
    * Clears the bit only when it is set, so the XOR cannot turn a clear bit on.
    */
   private static int clearBit(int bit, int mask) {
      if ((mask & bit) > 0) {
         mask ^= bit;
      }
      return mask;
   }

   public final void paint(Graphics g) {
      // Nothing is drawn or updated until the engine is started and running; game logic moves
      // forward only through repaints.
      if (g != null && this.game.started && this.game.running) {
         if (this.backBuffer != null) {
            this.screenGraphics = g;
            // With a back buffer all drawing goes offscreen and is copied to the real Graphics at
            // the end.
            g = this.backGraphics;
         }

         if (!this.game.assetsReleased) {
         		this.game.drawSplash(g);
         }  else if (this.game != null && this.game.logic != null) {
            GameEngine.warmUpClock();
            if (!this.game.paused) {
               GameLogic logic = this.game.logic;
               // The countdown pauses in modes 2 and 4 and while stalled; on reaching zero the
               // logic restarts at startCell.
               if (logic.timerEnabled && !logic.stalled && logic.countdown > 0 && logic.mode != 4 && logic.mode != 2) {
                  logic.countdown--;
                  if (logic.countdown == 0) {
                     logic.restartAt(logic.startCell);
                     logic.finishCountdown();
                  }
               }

               // Phase 0 applies a pending mode or code change and runs its entry action once,
               // with frame reset to 0.
               if (logic.phase == 0) {
                  if (logic.nextCode != logic.code || logic.nextMode != logic.mode) {
                     logic.prevMode = logic.mode;
                     logic.prevCode = logic.code;
                     logic.mode = logic.nextMode;
                     logic.code = logic.nextCode;
                     logic.frame = 0;
                     if (logic.mode == 1) {
                        if (logic.code == 1) {
                           if (!logic.locked) {
                              logic.prepare();
                           }
                        } else if (logic.code == 4) {
                           if (logic.tryStep()) {
                              logic.steps++;
                           }
                        } else if (logic.code == 5) {
                           if (logic.canTurn()) {
                              // A turn sets the target a quarter turn ahead, 270 going to 360
                              // rather than 0; other angles set no target.
                              if (logic.angle == 0) {
                                 logic.targetAngle = 90;
                              } else if (logic.angle == 90) {
                                 logic.targetAngle = 180;
                              } else if (logic.angle == 180) {
                                 logic.targetAngle = 270;
                              } else if (logic.angle == 270) {
                                 logic.targetAngle = 360;
                              }
                           } else {
                              logic.active = false;
                              logic.pickIndex = -1;
                              // The deltas are saved only when at least one is non-zero, so an
                              // unchanged state does not trigger a write.
                              if (logic.deltaA != 0 || logic.deltaC != 0 || logic.deltaB != 0 || logic.deltaD != 0) {
                                 logic.storedA = logic.deltaA;
                                 logic.storedB = logic.deltaB;
                                 logic.storedC = logic.deltaC;
                                 logic.storedD = logic.deltaD;
                                 logic.save();
                              }

                              logic.nextCode = 1;
                           }
                        } else if (logic.code == 13) {
                           // Totals are capped at 999999, likely the six digits the display
                           // allows.
                           if (logic.totalA > 999999) {
                              logic.totalA = 999999;
                           }

                           if (logic.totalB > 999999) {
                              logic.totalB = 999999;
                           }

                           if (logic.totalC > 999999) {
                              logic.totalC = 999999;
                           }

                           if (logic.totalD > 999999) {
                              logic.totalD = 999999;
                           }

                           if (logic.totalE > 999999) {
                              logic.totalE = 999999;
                           }

                           if (logic.stage != 2) {
                              logic.drawTile(logic.tileId, 1610612736, logic.px, logic.py);
                              System.currentTimeMillis();
                              logic.elapsed += logic.timeStep;
                              logic.hitIndex = logic.findHit(logic.px, logic.py);
                              if (logic.hitIndex > -1) {
                                 logic.found = true;
                              }
                           }
                        } else if (logic.code == 14) {
                           logic.cursorA = 0;
                           logic.deltaC = logic.deltaA;
                           logic.deltaD = logic.deltaB;
                        } else if (logic.code == 15) {
                           logic.cursorB = 0;
                           logic.cursorC = 0;
                           logic.cursorD = 0;
                           logic.deltaC = logic.deltaA;
                           logic.deltaD = logic.deltaB;
                        }
                     }
                  }

                  // A flipped engine outside mode 6 stores the current target and script position,
                  // then switches into mode 6 with code 51 at scriptAlt.
                  if (logic.engine.flipped && logic.mode != 6) {
                     logic.phase = 3;
                     if (logic.mode != 2) {
                        logic.savedCode = logic.nextCode;
                        logic.savedTarget = logic.target;
                        logic.scriptStart = logic.scriptResume;
                     } else {
                        logic.savedTarget = -1;
                        logic.scriptStart = logic.scriptResume;
                     }

                     logic.target = -1;
                     if (logic.code == 115) {
                        logic.pendingSound = true;
                     }

                     logic.nextMode = 6;
                     logic.nextCode = 51;
                     logic.scriptResume = logic.scriptAlt;
                  } else if (logic.mode != 6 && logic.nextMode != 6 || logic.engine.flipped) {
                     logic.advanceTurn();
                  } else {
                     logic.phase = 3;
                     // A script entry of 1 starts mode 1 at once with offset at its limit and
                     // continues from scriptFallback; otherwise it resumes at scriptStart.
                     if (logic.script[logic.scriptStart] == 1) {
                        logic.mode = 1;
                        logic.code = logic.script[logic.scriptStart + 1];
                        logic.scriptResume = logic.scriptFallback;
                        logic.offset = logic.limit;
                     } else {
                        logic.scriptResume = logic.scriptStart;
                     }

                     logic.nextMode = logic.script[logic.scriptResume];
                     logic.nextCode = logic.script[logic.scriptResume + 1];
                  }
               } else if (logic.phase == 1) {
                  if (logic.code != logic.nextCode || logic.nextMode != logic.mode) {
                     logic.prevMode = logic.mode;
                     logic.prevCode = logic.code;
                     logic.mode = logic.nextMode;
                     logic.code = logic.nextCode;
                     logic.frame = 0;
                  }

                  logic.advance();
               } else if (logic.phase == 2) {
                  boolean done = false;
                  if (logic.mode == 1) {
                     if (logic.prevMode != 1) {
                        logic.offset++;
                        if (logic.offset > logic.limit) {
                           logic.offset = logic.limit;
                           logic.frame = 0;
                           done = true;
                        }
                     }
                  } else if (logic.mode == 3 || logic.mode == 6) {
                     int direction = logic.forward ? 1 : -1;
                     logic.offset += direction;
                     // Moving forward ends once offset passes 0 from below, moving backward once
                     // it passes 0 from above; offset is then clamped to 0.
                     if (direction == 1 ? logic.offset > 0 : logic.offset < 0) {
                        logic.offset = 0;
                        logic.frame = 0;
                        done = true;
                     }
                  } else if (logic.mode == 2 && logic.prevMode != 2) {
                     logic.offset++;
                     if (logic.offset > logic.limit) {
                        logic.offset = logic.limit;
                        logic.frame = 0;
                        done = true;
                     }
                  } else {
                     done = true;
                  }

                  if (done) {
                     logic.phase = 0;
                  } else {
                     logic.frame++;
                  }
               } else if (logic.phase == 3) {
                  Object unused = null;
                  logic.phase = 4;
               } else if (logic.phase == 4) {
                  // Phase 4 runs the exit movement and moves to phase 5 once it finishes.
                  boolean done = false;
                  if (logic.mode != 3 && logic.mode != 6) {
                     if (logic.mode == 2 && logic.nextMode == 3) {
                        logic.stalled = false;
                        done = true;
                     } else if (logic.mode == 2 && logic.nextMode != 2) {
                        logic.offset--;
                        logic.frame++;
                        if (logic.offset == -1) {
                           logic.frame = 0;
                           logic.offset = 0;
                           done = true;
                        }
                     } else if (logic.mode == 1 && logic.nextMode == 2) {
                        logic.offset--;
                        logic.frame++;
                        if (logic.offset == -1) {
                           logic.frame = 0;
                           logic.offset = 0;
                           done = true;
                        }
                     } else {
                        done = true;
                     }
                  } else {
                     int direction = logic.forward ? 1 : -1;
                     logic.offset += direction;
                     // In modes 3 and 6 offset moves until its size passes limit, then jumps to
                     // the opposite end, for example limit 4 going forward ends at -4.
                     if (Math.abs(logic.offset) > logic.limit) {
                        logic.offset = -logic.limit * direction;
                        logic.frame = 0;
                        done = true;
                     }
                  }

                  if (done) {
                     logic.frame = 0;
                     logic.phase = 5;
                  } else {
                     logic.frame++;
                  }
               } else if (logic.phase == 5) {
                  // Leaving code 109 for 100 with the restore item selected copies the eight
                  // snapshot slots back before restoreSlots runs.
                  if (logic.code == 109 && logic.nextCode == 100 && logic.selectedItem == logic.restoreItem) {
                     for (int slot = 0; slot < 8; slot++) {
                        logic.slots[slot] = logic.snapshot[slot];
                     }

                     logic.restoreSlots();
                  } else if ((logic.code != 109 || logic.selectedItem != logic.altItem) && logic.code == 115
                        && (logic.nextCode == 101 || logic.nextCode == 116)) {
                     logic.pendingSound = false;
                  }

                  logic.nextStep();
               }
            }

            if (this.game != null && !this.game.paused && this.game.logic != null) {
               if (this.game.logic.scroller != null) {
                  // Scrolling runs once per frame while the right or left mask bit is set, 8 units
                  // a time, right taking priority; only one scroller is moved.
                  if ((this.game.dirtyMask & this.game.scrollRightMask) > 0) this.game.logic.scroller.scrollBy(8);
                  else if ((this.game.dirtyMask & this.game.scrollLeftMask) > 0) this.game.logic.scroller.scrollBy(-8);
               }
               else if (this.game.logic.scrollerAlt != null) {
                  if ((this.game.dirtyMask & this.game.scrollRightMask) > 0) this.game.logic.scrollerAlt.scrollBy(8);
                  else if ((this.game.dirtyMask & this.game.scrollLeftMask) > 0) this.game.logic.scrollerAlt.scrollBy(-8);
               }
               this.game.logic.draw(g);
            }
         }

         if (this.backBuffer != null) {
            // Anchor 20 is TOP|LEFT, so the buffer is copied to the screen's origin.
            this.screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
         }

         // Applied after the frame so the released keys stayed visible in the dirty mask while the
         // frame was processed.
         if (this.releasePending) {
            this.releasePending = false;
            this.game.dirtyMask = this.game.pendingCount;
         }

      }
   }
}
