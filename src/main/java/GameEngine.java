/*
 * Runs the game's main loop and shared services: start() sets up the display, key codes and key
 * masks, reads the resource index and launches a thread whose run() repaints the screen until
 * pause() or quit() clears running. During the first frames drawSplash() steps through splash
 * images and, one step per call, creates GameLogic, starts it and restores the saved profile from
 * the record store. loadResource() loads the entries named in the resource index on first use and
 * caches them by index. Text lives in one packed byte table, filled by loadTextData() and
 * addressed through textStarts. The drawing and measuring methods map bytes to cells of a 16 by 7
 * bitmap font grid and wrap lines at spaces; they compare images against logic's font images, so
 * logic must exist before they run.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {

	int[] heldKeyBits;
	int[] keyCodes;

	/**
	 * Key codes for the direction keys, select and back are negative. Each digit code equals the
	 * character value of its digit, so '0' is 48.
	 */
	public static int KEY_UP = -1;
	public static int KEY_DOWN = -2;
	public static int KEY_LEFT = -3;
	public static int KEY_RIGHT = -4;
	public static int KEY_FIRE = -5;
	public static int KEY_BACK = -6;
	private static int KEY_DIGIT_0 = 48;
	public static int KEY_DIGIT_1 = 49;
	public static int KEY_DIGIT_2 = 50;
	public static int KEY_DIGIT_4 = 52;
	public static int KEY_DIGIT_5 = 53;
	public static int KEY_DIGIT_6 = 54;
	public static int KEY_DIGIT_8 = 56;

	/**
	 * frameGap is the time since the previous frame, measured only while
	 * DeviceConfig.pauseOnFrameGap is set.
	 */
	private long frameGap = 0L;
	private long lastFrameTime = 0L;
	private long lastFrameRestart = 0L;
	/**
	 * Advance widths filled by initResources() and shared by both font images.
	 */
	private byte[] charWidths;
	/**
	 * When set, quit() passes platformUrl to platformRequest() just before the MIDlet ends.
	 */
	public boolean hasPlatformLink = false;
	public String platformUrl;
	private GameScreen screen;
	public MIDlet midlet;
	/**
	 * The constructor sets this, and initResources() replaces it with the MIDlet-Version property
	 * or "1.0".
	 */
	public byte[] versionBytes;
	private Random random;
	public GameLogic logic;
	public boolean paused;
	public boolean started;
	public boolean assetsReleased;
	private Thread gameThread;
	/**
	 * Loop condition of run(); pause() and quit() clear it, and start() sets it before starting
	 * the thread.
	 */
	public boolean running;
	/**
	 * Holds the frame's start time, then is reused for the elapsed time plus a 15 ms margin.
	 */
	private long tickTime;
	public Display display = null;

	/**
	 * Drawing area; halved along with halfWidth and halfHeight when DeviceConfig.halfSize is set.
	 */
	public int screenWidth;
	public int screenHeight;
	public int halfWidth;
	public int halfHeight;
	public int frameCount = 0;
	/**
	 * Bit set of pressed keys; drawSplash() tests fireKeyMask in it and clears it whenever the
	 * splash advances.
	 */
	public int pressedKeys = 0;
	public int keysAfterRelease = 0;

	/**
	 * Key codes start() fills with defaults, then overrides from DeviceConfig.keyMapping where an
	 * entry is not -999.
	 */
	public int keyUp;
	public int keyDown;
	public int keyLeft;
	public int keyRight;
	public int keyFire;
	public int keySoftLeft;
	public int keySoftRight;
	public int keyBack;
	public int keyClear;
	public int keyNum0;
	public int keyNum1;
	public int keyAltNum1;
	public int keyNum2;
	public int keyAltNum2;
	public int keyNum3;
	public int keyAltNum3;
	public int keyNum4;
	public int keyAltNum4;
	public int keyNum5;
	public int keyAltNum5;
	public int keyNum6;
	public int keyAltNum6;
	public int keyNum7;
	public int keyAltNum7;
	public int keyNum8;
	public int keyAltNum8;
	public int keyNum9;
	public int keyAltNum9;
	public int keyStar;
	public int keyHash;

	/**
	 * Bit masks tested against pressedKeys; each joins a direction key's bit with its digit key's
	 * bit.
	 */
	public int fireKeyMask;
	public int upKeyMask;
	public int downKeyMask;
	public int leftKeyMask;
	public int rightKeyMask;

	/**
	 * -1 means drawSplash() has not run yet; splashState then goes from -1 up to a cap of 4.
	 */
	private long lastTime = -1L;
	private int splashState;
	/**
	 * Counts drawSplash() calls; ticks 0, 1 and 2 run setup steps and later ticks drive the
	 * progress bar.
	 */
	private int tick = 0;
	/**
	 * Horizontal offset into the loading strip, moved in steps of 55 by drawLoadingAnimation();
	 * slideDirection 0 means rising and 1 means falling.
	 */
	public int slideOffset;
	public int slideDirection;
	/**
	 * Resource index read from "/res": stringOffsets locate each path in stringPool, resourceTypes
	 * pick the loader and resourceCache holds loaded objects.
	 */
	private short[] stringOffsets;
	private short[] resourceTypes;
	private byte[] stringPool;
	private Object[] resourceCache;
	private int resourceCount;
	private int poolLength;
	public boolean wrongOrientation;
	/**
	 * All text entries stored back to back; entry i starts at textStarts[i] and ends where entry i
	 * + 1 starts, or at textDataLen for the last one.
	 */
	public byte[] textData;
	private int[] textStarts;
	private int textCount;
	private int textDataLen;

	public GameEngine(MIDlet midlet) {
		this.midlet = midlet;
		random = new Random();
		slideOffset = 0;
		slideDirection = 0;
		// heldKeyBits and keyCodes run in parallel, seven entries each; slot 6 holds the digit-zero
		// code.
		heldKeyBits = new int[7];
		keyCodes = new int[7];
		keyCodes[0] = KEY_UP;
		keyCodes[1] = KEY_DOWN;
		keyCodes[2] = KEY_LEFT;
		keyCodes[3] = KEY_RIGHT;
		keyCodes[4] = KEY_FIRE;
		keyCodes[5] = KEY_BACK;
		keyCodes[6] = KEY_DIGIT_0;

		// built-in version text, terminated by the first newline and zero-terminated
		char[] chars = new char[100];
		for (int idx = 0; idx < 100; idx++) {
			chars[idx] = '\n';
		}
		// Every slot was filled with '\n', so this loop stops at once, count stays 0 and
		// versionBytes becomes a single zero byte.
		int count = 0;
		for (int idx = 0; idx < 100 && chars[idx] != '\n'; idx++) {
			if (chars[idx] != '\0') {
				count++;
			}
		}
		versionBytes = new byte[count + 1];
		int src = 0;
		for (int idx = 0; idx < count; idx++) {
			for (; chars[src] == '\0'; src++) {
			}
			versionBytes[idx] = (byte) chars[src++];
		}
		versionBytes[count] = 0;
		// Runs in the constructor so DeviceConfig settings are in place before start() and
		// setScreenSize() read them.
		DeviceConfig.init();
	}

	/**
	 * Called once per frame until the splash ends. It advances a stage after 2000 ms or a fire
	 * press, and spreads setup work over the first three calls.
	 */
	public void drawSplash(Graphics g) {
		// On the first call, state -1 makes the branch below run at once and move to stage 0.
		if (lastTime == -1L) {
			lastTime = System.currentTimeMillis();
			splashState = -1;
		}

		Image logo = null;
		// Stages advance on fire or after two seconds. Once splashState reaches 4 it stops rising,
		// and this branch runs on every call so the loading animation keeps moving.
		if (splashState >= 4 || splashState == -1 || (pressedKeys & fireKeyMask) > 0
				|| System.currentTimeMillis() - lastTime >= 2000L) {
			if (splashState < 4) {
				++splashState;
			}

			lastTime = System.currentTimeMillis();
			// Clearing the keys makes one fire press advance only one stage.
			pressedKeys = 0;
			Image image;
			int background;
			if (splashState == 0) {
				image = (Image) loadResource(94);
				background = 16777215;
			} else if (splashState == 1) {
				image = (Image) loadResource(91);
				background = 0;
			} else if (splashState == 2) {
				image = (Image) loadResource(90);
				logo = (Image) loadResource(32);
				background = 5566185;
			} else {
				image = (Image) loadResource(58);
				background = 0;
			}

			g.setColor(background);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// A failed load leaves image null, and only the background fill is drawn. Anchor 3
			// centres the image, 33 pins its bottom centre and 17 pins the logo's top centre at
			// one eighth of the height.
			if (image != null) {
				if (splashState >= 3) {
					drawLoadingAnimation(g, image);
				} else if (splashState <= 1) {
					g.drawImage(image, halfWidth, halfHeight, 3);
				} else {
					g.drawImage(image, halfWidth, screenHeight, 33);
					if (logo != null) {
						g.drawImage(logo, halfWidth, screenHeight >> 3, 17);
					}
				}
			}
		}

		// One setup step per call: tick 0 creates logic if it is missing, tick 1 starts it and
		// tick 2 restores the save.
		if (tick == 0) {
			if (logic == null) {
				logic = new GameLogic(this);
			}
		} else if (tick == 1) {
			logic.start();
		} else if (tick == 2) {
			// restore the saved game from the record store
			GameLogic gameLogic = logic;
			"rsPUZ".getBytes();
			// -1 means no language is chosen yet; it is checked once loading ends.
			gameLogic.level = -1;
			loadSave:
			{
				// If the store cannot be opened, defaults are used. If it opens but recordStore is
				// null, the store is deleted and a new profile is flagged.
				if (!gameLogic.openRecordStore()) {
					gameLogic.resetState();
				} else if (gameLogic.recordStore == null) {
					gameLogic.closeRecordStore();
					try {
						RecordStore.deleteRecordStore("_RMS_NAME_");
					} catch (Exception e) {
					}
					gameLogic.newProfile = true;
					gameLogic.resetState();
				} else {
					try {
						gameLogic.saveBuffer = gameLogic.recordStore.getRecord(1);
					} catch (Exception e) {
					}
					if (gameLogic.saveBuffer != null) {
						int size;
						try {
							// The first four bytes hold a big-endian record size. Example: 00 00
							// 01 83 gives 387. A record shorter than four bytes throws, and counts
							// as a size other than 387.
							size = gameLogic.saveBuffer[0] << 24 & ~0xffffff | gameLogic.saveBuffer[1] << 16 & 0xff0000
									| gameLogic.saveBuffer[2] << 8 & 0xff00 | gameLogic.saveBuffer[3] & 0xff;
						} catch (Exception e) {
							System.err.println("RMS Size error");
							size = -1;
						}
						// A size other than 387 wipes the store and writes defaults in its place.
						if (387 != size) {
							gameLogic.closeRecordStore();
							try {
								RecordStore.deleteRecordStore("_RMS_NAME_");
							} catch (Exception e) {
							}
							gameLogic.newProfile = true;
							gameLogic.resetState();
							break loadSave;
						}
						// Record layout, with every value taking four bytes by the pos steps: size
						// at 0, kind byte at 4, 32 results from 5, 8 outfit values from 133, 40
						// skipped values from 165, piecesCleared at 325, flags at 329, level at
						// 333, 40 flag bytes from 337 and 10 buffer bytes from 377. That ends at
						// 387, the size checked above.
						int pos = 4;
						byte[] data = gameLogic.saveBuffer;
						pos++;
						// The kind is stored as an ASCII digit; subtracting 48 turns '3' into 3.
						gameLogic.recordKind = (byte) (data[4] - 48);
						for (int idx = 0; idx < 32; idx++) {
							gameLogic.levelResults[idx] = GameLogic.readInt(gameLogic.saveBuffer, pos);
							pos += 4;
						}
						for (int idx = 0; idx < 8; idx++) {
							gameLogic.currentOutfit[idx] = GameLogic.readInt(gameLogic.saveBuffer, pos);
							// A second copy of the outfit is kept in savedOutfit.
							gameLogic.savedOutfit[idx] = gameLogic.currentOutfit[idx];
							pos += 4;
						}
						// These 160 bytes are stepped over without being read.
						for (int idx = 0; idx < 40; idx++) {
							pos += 4;
						}
						gameLogic.piecesCleared = GameLogic.readInt(gameLogic.saveBuffer, pos);
						pos += 4;
						gameLogic.flags = GameLogic.readInt(gameLogic.saveBuffer, pos);
						pos += 4;
						int flagPos = 0;
						gameLogic.level = GameLogic.readInt(gameLogic.saveBuffer, pos);
						pos += 4;
						for (int idx = 0; idx < 40; idx++) {
							// Only every fourth itemTable slot, at offset 1, is written; a byte
							// counts as set only when it equals exactly 1.
							gameLogic.itemTable[flagPos + 1] = gameLogic.saveBuffer[pos++] == 1 ? 1 : 0;
							flagPos += 4;
						}
						for (int idx = 0; idx < 10; idx++) {
							gameLogic.buffer[idx] = gameLogic.saveBuffer[pos++];
						}
					} else {
						gameLogic.newProfile = true;
						gameLogic.resetState();
					}
					// Closed here on every path that read a record, including when getRecord gave
					// nothing.
					gameLogic.closeRecordStore();
				}
			}
			// If no level was read, a lone offered language is taken directly. Otherwise
			// requestedCode 160 and the language menu are set up for a choice, and
			// selectLanguage() runs either way.
			if (gameLogic.level == -1) {
				if (gameLogic.languageCount == 1) {
					gameLogic.level = gameLogic.offeredLanguages[0];
				} else {
					gameLogic.requestedCode = 160;
					gameLogic.menuEntry = gameLogic.languageMenu;
				}
			}
			gameLogic.selectLanguage(gameLogic.level);
		}

		++tick;
		// From tick 10 on, a white bar grows as screenWidth - screenWidth / (tick - 9). On a
		// 240-pixel screen tick 10 gives 0, tick 12 gives 160 and tick 19 gives 216.
		if (splashState >= 3 && tick >= 10) {
			int color = g.getColor();
			g.setColor(16777215);
			g.fillRect(0, screenHeight - 20, screenWidth - screenWidth / (tick - 9), 20);
			g.setColor(color);
			// At tick 30 the splash images leave the cache and assetsReleased is set; a later
			// loadResource() on those indices reloads them.
			if (tick >= 30) {
				resourceCache[91] = null;
				resourceCache[58] = null;
				resourceCache[90] = null;
				resourceCache[32] = null;
				assetsReleased = true;
			}
		}
	}

	/**
	 * Shows one 55 by 40 window of a strip image, with slideOffset choosing the frame. The
	 * caller's clip is saved and restored around the draw. Successive calls show offsets 0, 55,
	 * 110, 55, 0, 55, 110 and so on, a ping-pong across three frames.
	 */
	public void drawLoadingAnimation(Graphics g, Image image) {
		int offset = slideOffset;
		// The window spans halfWidth - 27 to halfWidth + 28, centred on the screen.
		int left = halfWidth - 27;
		int top = halfHeight - 20;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(left, top, 55, 40);
		g.drawImage(image, left - offset, top, 20);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		int color = g.getColor();
		g.setColor(16777215);
		// On a 240-pixel screen, step 1 gives 60 + 240 - 120 = 180 pixels and step 3 gives 240.
		if (logic.loadingStep > 0) {
			// The bar starts at a quarter of the screen and widens as loadingStep rises.
			g.fillRect(0, screenHeight - 20, screenWidth / 4 + screenWidth - screenWidth / (1 + logic.loadingStep), 20);
		}
		g.setColor(color);
		if (slideDirection == 0) {
			if (slideOffset < 110) {
				slideOffset += 55;
				return;
			}
			slideOffset = 55;
			slideDirection = 1;
			return;
		}
		if (slideOffset > 0) {
			slideOffset -= 55;
			return;
		}
		slideOffset = 55;
		slideDirection = 0;
	}

	/**
	 * Reads the text table once; later calls find textData set and skip it. Layout: one unused
	 * int, the total size, the entry count, then for each entry a short length followed by that
	 * many bytes. Any read error ends loading silently.
	 */
	public void loadTextData(String file) {
		try {
			if (textData == null) {
				InputStream in = this.getClass().getResourceAsStream(file);
				DataInputStream stream = new DataInputStream(in);
				stream.readInt();
				int totalSize = stream.readInt();
				int count = stream.readInt();
				// The total includes the 12 header bytes and the two-byte lengths, so only string
				// bytes remain. Three entries of 4, 5 and 6 bytes give a total of 33, a header of
				// 18 and a 15-byte buffer.
				int headerSize = 12 + (count << 1);
				textData = new byte[totalSize - headerSize];
				textStarts = new int[count];
				textCount = count;
				textDataLen = totalSize - headerSize;
				int pos = 0;

				for (int idx = 0; idx < count; ++idx) {
					short len = stream.readShort();

					for (int k = 0; k < len; ++k) {
						textData[pos + k] = stream.readByte();
					}

					textStarts[idx] = pos;
					pos += len;
				}

				try {
					in.close();
				} catch (Throwable t) {
				}

				try {
					stream.close();
				} catch (Throwable t) {
				}
			}
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Copies the non-zero prefix of buf, at most xPos bytes, into entry i at pos. If fewer than
	 * xPos bytes were copied, the rest of the entry shifts left by the shortfall and its tail is
	 * zeroed. Returns the position after the copied bytes. Example: xPos 10 with "ABC" and zeros
	 * copies 3 bytes, shifts by 7 and returns pos + 3.
	 */
	public int writeTextBytes(int i, int pos, int xPos, byte[] buf) {
		int start = textStarts[i];
		int used = trimmedLength(buf, xPos);
		int end = pos;

		for (int k = 0; k < used && k < xPos; ++k) {
			setTextByte(i, pos + k, buf[k]);
			++end;
		}

		int remaining = xPos - (end - pos);
		if (remaining > 0) {
			for (int k = end; k < this.textLength(i); ++k) {
				textData[start + k] = textData[start + k + remaining];
			}

			for (int k = 1; k < remaining + 1; ++k) {
				textData[start + this.textLength(i) - k] = 0;
			}
		}

		return pos + used;
	}

	private int textLength(int i) {
		int start = textStarts[i];
		int end;
		if (i + 1 < textCount) {
			end = textStarts[i + 1];
		} else {
			end = textDataLen;
		}

		return end - start;
	}

	// always writes into text entry 31
	public int writeDecimal(int index, int pos, int value) {
		int digits = 0;
		int divisor = 1;
		// Counts digits: 407 gives divisor 1000 and 3 digits, then writes '4','0','7'; 0 gives '0'.
		do {
			divisor *= 10;
			++digits;
		} while (value / divisor > 0);

		// The whole entry is zeroed first, so digits left from a longer earlier number cannot
		// remain after the new digits.
		int start = textStarts[31];
		int len = this.textLength(31);
		int end = len + start;
		for (int k = start; k < end; ++k) {
			textData[k] = 0;
		}

		for (int k = 0; k < digits; ++k) {
			divisor /= 10;
			textData[start + k] = (byte) (48 + value / divisor);
			value -= (value / divisor) * divisor;
		}

		return digits;
	}

	/**
	 * pos is relative to the entry's start; the return value is the next write position, so calls
	 * can be chained.
	 */
	public int setTextByte(int i, int pos, byte b) {
		int start = textStarts[i];
		textData[start + pos] = b;
		return pos + 1;
	}

	/**
	 * Acts on first start or on resume from pause. Key codes and key masks are set only once, when
	 * there is no display yet.
	 */
	public void start() {
		if (!started || paused) {
			if (display == null) {
				display = Display.getDisplay(midlet);
				screen = new GameScreen(this);
				// Default codes apply whenever DeviceConfig has no mapping. keyAltNum fields stay
				// 0 unless a mapping supplies them.
				keyUp = -1;
				keyDown = -2;
				keyLeft = -3;
				keyRight = -4;
				keyFire = -5;
				keySoftLeft = -6;
				keySoftRight = -7;
				keyBack = -8;
				keyClear = -11;
				keyNum0 = 48;
				keyNum1 = 49;
				keyNum2 = 50;
				keyNum3 = 51;
				keyNum4 = 52;
				keyNum5 = 53;
				keyNum6 = 54;
				keyNum7 = 55;
				keyNum8 = 56;
				keyNum9 = 57;
				keyStar = 42;
				keyHash = 35;
				// Row order in keyMapping: 0 and 1 soft keys, 2 fire, 3 to 6 up, down, left and
				// right, 7 to 15 digits 1 to 9, 16 star, 17 zero, 18 hash. Column 1 gives the
				// alternate digit codes.
				if (DeviceConfig.hasKeyMapping) {
					if (DeviceConfig.keyMapping[3][0] != -999) {
						keyUp = DeviceConfig.keyMapping[3][0];
					}

					if (DeviceConfig.keyMapping[4][0] != -999) {
						keyDown = DeviceConfig.keyMapping[4][0];
					}

					if (DeviceConfig.keyMapping[5][0] != -999) {
						keyLeft = DeviceConfig.keyMapping[5][0];
					}

					if (DeviceConfig.keyMapping[6][0] != -999) {
						keyRight = DeviceConfig.keyMapping[6][0];
					}

					if (DeviceConfig.keyMapping[2][0] != -999) {
						keyFire = DeviceConfig.keyMapping[2][0];
					}

					if (DeviceConfig.keyMapping[0][0] != -999) {
						keySoftLeft = DeviceConfig.keyMapping[0][0];
					}

					if (DeviceConfig.keyMapping[1][0] != -999) {
						keySoftRight = DeviceConfig.keyMapping[1][0];
					}

					if (DeviceConfig.keyMapping[17][0] != -999) {
						keyNum0 = DeviceConfig.keyMapping[17][0];
					}

					if (DeviceConfig.keyMapping[7][0] != -999) {
						keyNum1 = DeviceConfig.keyMapping[7][0];
					}

					if (DeviceConfig.keyMapping[8][0] != -999) {
						keyNum2 = DeviceConfig.keyMapping[8][0];
					}

					if (DeviceConfig.keyMapping[9][0] != -999) {
						keyNum3 = DeviceConfig.keyMapping[9][0];
					}

					if (DeviceConfig.keyMapping[10][0] != -999) {
						keyNum4 = DeviceConfig.keyMapping[10][0];
					}

					if (DeviceConfig.keyMapping[11][0] != -999) {
						keyNum5 = DeviceConfig.keyMapping[11][0];
					}

					if (DeviceConfig.keyMapping[12][0] != -999) {
						keyNum6 = DeviceConfig.keyMapping[12][0];
					}

					if (DeviceConfig.keyMapping[13][0] != -999) {
						keyNum7 = DeviceConfig.keyMapping[13][0];
					}

					if (DeviceConfig.keyMapping[14][0] != -999) {
						keyNum8 = DeviceConfig.keyMapping[14][0];
					}

					if (DeviceConfig.keyMapping[15][0] != -999) {
						keyNum9 = DeviceConfig.keyMapping[15][0];
					}

					if (DeviceConfig.keyMapping[7][1] != -999) {
						keyAltNum1 = DeviceConfig.keyMapping[7][1];
					}

					if (DeviceConfig.keyMapping[8][1] != -999) {
						keyAltNum2 = DeviceConfig.keyMapping[8][1];
					}

					if (DeviceConfig.keyMapping[9][1] != -999) {
						keyAltNum3 = DeviceConfig.keyMapping[9][1];
					}

					if (DeviceConfig.keyMapping[10][1] != -999) {
						keyAltNum4 = DeviceConfig.keyMapping[10][1];
					}

					if (DeviceConfig.keyMapping[11][1] != -999) {
						keyAltNum5 = DeviceConfig.keyMapping[11][1];
					}

					if (DeviceConfig.keyMapping[12][1] != -999) {
						keyAltNum6 = DeviceConfig.keyMapping[12][1];
					}

					if (DeviceConfig.keyMapping[13][1] != -999) {
						keyAltNum7 = DeviceConfig.keyMapping[13][1];
					}

					if (DeviceConfig.keyMapping[14][1] != -999) {
						keyAltNum8 = DeviceConfig.keyMapping[14][1];
					}

					if (DeviceConfig.keyMapping[15][1] != -999) {
						keyAltNum9 = DeviceConfig.keyMapping[15][1];
					}

					if (DeviceConfig.keyMapping[16][0] != -999) {
						keyStar = DeviceConfig.keyMapping[16][0];
					}

					if (DeviceConfig.keyMapping[18][0] != -999) {
						keyHash = DeviceConfig.keyMapping[18][0];
					}
				}

				// Each mask joins the bit of a direction key and the bit of its digit key, e.g. 16400 =
				// fire (16) | 5 (16384).
				fireKeyMask = 16400;
				// Up is bits 1 and 2048, down 2 and 131072, right 8 and 32768, left 4 and 8192.
				upKeyMask = 2049;
				downKeyMask = 131074;
				rightKeyMask = 32776;
				leftKeyMask = 8196;
			}

			started = true;
			paused = false;
			// The screen is made current only when it is not already showing.
			if (display != null && display.getCurrent() != screen) {
				display.setCurrent(screen);
			}

			// The resource index is read once; on resume the cache already exists and is kept.
			if (resourceCache == null) {
				this.initResources();
			}

			if (logic != null && logic.isInitialized) {
				logic.resumeGame();
			}

			// A Java thread can be started only once, so a finished thread is replaced by a new
			// one. If the old one is still alive, startThread() ignores the exception, and the old
			// loop carries on because running is true again.
			if (gameThread == null || !gameThread.isAlive()) {
				gameThread = new Thread(this);
			}

			if (!running) {
				running = true;
				this.startThread();
			}

			// Clearing the shared key state keeps keys held before a pause from acting after it.
			GameScreen.keyState = 0;
		}
	}

	private void startThread() {
		try {
			gameThread.start();
		} catch (Throwable t) {
		}
	}

	/**
	 * Clearing running ends run() after its current pass; start() later creates and starts a new
	 * thread.
	 */
	public void pause() {
		if (!paused && running) {
			paused = true;
			if (logic != null && logic.isInitialized) {
				logic.pauseGame();
			}

			running = false;
			GameScreen.keyState = 0;
		}
	}

	/**
	 * Teardown order: release the display, stop music if it plays, save records, drop audio data
	 * and release logic, then empty the cache. Errors during logic teardown are ignored, so the
	 * MIDlet is still destroyed.
	 */
	public void quit() {
		if (display != null) {
			display.setCurrent(null);
		}

		try {
			if (logic != null) {
				GameLogic gameLogic = logic;
				if (gameLogic.isInitialized && gameLogic.musicPlayer != null && gameLogic.soundOn) {
					gameLogic.stopPlayback();
				}

				gameLogic.saveRecords();
				gameLogic.songData = null;
				gameLogic.soundData = null;
				gameLogic.release();
				gameLogic.isInitialized = false;
			}

			logic = null;
		} catch (Throwable t) {
		}

		if (resourceCache != null) {
			for (int idx = 0; idx < resourceCache.length; ++idx) {
				resourceCache[idx] = null;
			}
		}

		running = false;
		// The link request goes out before notifyDestroyed(), while the MIDlet is still active.
		if (hasPlatformLink) {
			try {
				this.midlet.platformRequest(platformUrl);
			} catch (Exception e) {
			}
		}

		this.midlet.notifyDestroyed();
	}

	/**
	 * wrongOrientation is set only when orientation is locked and the aspect disagrees, for
	 * example portraitOnly with 320 by 240.
	 */
	public void setScreenSize(int width, int height) {
		if (DeviceConfig.orientationLocked) {
			if (DeviceConfig.portraitOnly && width > height || DeviceConfig.landscapeOnly && width < height) {
				wrongOrientation = true;
			} else {
				wrongOrientation = false;
			}
		} else {
			wrongOrientation = false;
		}

		// Half-size mode draws at half resolution: 480 by 640 gives 240 by 320 with centre 120,
		// 160.
		if (DeviceConfig.halfSize) {
			screenWidth = width >>> 1;
			screenHeight = height >>> 1;
			halfWidth = width >>> 2;
			halfHeight = height >>> 2;
			return;
		}

		screenWidth = width;
		screenHeight = height;
		halfWidth = width >>> 1;
		halfHeight = height >>> 1;
	}

	public void run() {
		while (running) {
			++this.frameCount;

			try {
				if (!paused) {
					tickTime = System.currentTimeMillis();
					if (logic != null) {
						GameLogic gameLogic = logic;
						// pause the game when a frame took too long
						if (gameLogic.isInitialized && DeviceConfig.pauseOnFrameGap) {
							frameGap = System.currentTimeMillis() - lastFrameTime;
							if (frameGap > DeviceConfig.frameGapLimit && !paused && logic != null) {
								logic.pauseGame();
							}

							lastFrameTime = System.currentTimeMillis();
							lastFrameRestart = System.currentTimeMillis();
						}
					}

					// repaint() only queues the paint, so the time measured below mostly covers
					// this loop's own work.
					screen.repaint(0, 0, screenWidth, screenHeight);
				}

				if (running) {
					lastFrameRestart = System.currentTimeMillis() - lastFrameRestart;
					// The sleep tops the pass up to about 68 ms: a pass of 20 ms gives tickTime 35
					// and a 48 ms sleep. The sleep is kept between 15 and 1000 ms.
					tickTime = System.currentTimeMillis() - tickTime + 15L;
					int delay = (int) (83L - tickTime);
					if (delay > 1000) {
						delay = 1000;
					}

					if (delay < 15) {
						delay = 15;
					}

					Thread.sleep(delay);
				}
			} catch (Throwable t) {
				quit();
			}
		}
	}

	/**
	 * "/res" layout: one count byte, one path length byte per entry, the concatenated paths, then
	 * one type byte per entry. Lengths 5 and 7 give offsets 0 and 5 and a 12-byte pool. All bytes
	 * are read as unsigned 0 to 255.
	 */
	private void initResources() {
		assetsReleased = false;

		try {
			if (stringOffsets == null) {
				DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res"));
				int count = stream.read();
				if (count < 0) {
					count += 256;
				}

				stringOffsets = new short[count];
				int poolSize = 0;

				for (int idx = 0; idx < count; ++idx) {
					int len = stream.read();
					if (len < 0) {
						len += 256;
					}

					stringOffsets[idx] = (short) poolSize;
					poolSize += len;
				}

				stringPool = new byte[poolSize];
				resourceCache = new Object[count];
				resourceCount = count;
				poolLength = poolSize;
				stream.read(stringPool);
				resourceTypes = new short[count];

				for (int idx = 0; idx < count; ++idx) {
					resourceTypes[idx] = (byte) stream.read();
					if (resourceTypes[idx] < 0) {
						resourceTypes[idx] += 256;
					}
				}

				stream.close();
			}
		} catch (Throwable t) {
		}

		String version = midlet.getAppProperty("MIDlet-Version");
		if (version != null) {
			versionBytes = version.getBytes();
		} else {
			versionBytes = "1.0".getBytes();
		}

		String revision = midlet.getAppProperty("Game-Revision");
		if (revision != null) {
			Integer.parseInt(revision);
		}

		// Advance widths per glyph index for both fonts; index 0 is character 33. The table covers
		// the whole 16x7 grid: cell 105 is the sharp s that a C2M-Label may hold.
		charWidths = new byte[112];
		byte[] widths = {5, 5, 7, 8, 11, 9, 5, 8, 8, 6, 6, 3, 7, 3, 7, 7, 6, 7, 7, 8, 7, 7, 7, 8, 7, 3, 3, 7, 7, 7, 7,
				13, 10, 8, 10, 8, 8, 7, 9, 9, 5, 8, 8, 8, 10, 9, 10, 9, 10, 8, 9, 9, 9, 9, 11, 8, 8, 9, 5, 3, 4, 7,
				7, 5, 3, 5, 7, 9, 8, 8, 9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 4, 9, 9, 8, 9, 9, 10, 10, 10, 8, 8, 7, 10, 8,
				10, 11, 7, 7, 8, 8, 9, 6, 10, 8, 7, 7, 7, 7, 7, 7, 7, 7};

		for (int idx = 0; idx < 112; ++idx) {
			charWidths[idx] = widths[idx];
		}
	}

	/**
	 * Loads and caches on first use; a failure leaves the slot null, so the next call tries again.
	 * Type 0 gives an Image, types 1 to 5 a Player with the listed MIME type, and 9 a raw byte
	 * array. Any other type stays null.
	 */
	public Object loadResource(int idx) {
		if (resourceCache[idx] == null) {
			if (resourceCache[idx] == null) {
				try {
					String path = this.getResourceString(idx);
					byte type = (byte) resourceTypes[idx];
					if (type == 0) {
						resourceCache[idx] = Image.createImage(path);
					} else if (type >= 1 && type <= 5) {
						InputStream in = null;
						try {
							in = this.getClass().getResourceAsStream(path);
							String mime = "";
							if (type == 1) {
								mime = "audio/midi";
							} else if (type == 2) {
								mime = "audio/x-wav";
							} else if (type == 3) {
								mime = "audio/mpeg";
							} else if (type == 4) {
								mime = "audio/amr";
							} else if (type == 5) {
								mime = "audio/basic";
							}

							resourceCache[idx] = Manager.createPlayer(in, mime);
							((Player) resourceCache[idx]).realize();
							if (resourceCache[idx] != null) {
								((Player) resourceCache[idx]).prefetch();
							}

							try {
								in.close();
							} catch (Throwable t) {
							}
						} catch (Throwable t) {
							t.printStackTrace();
							try {
								in.close();
							} catch (Throwable t2) {
							}
						}
					} else if ((type < 6 || type > 8) && type == 9) {
						resourceCache[idx] = loadResourceBytes(path);
					}
				} catch (Throwable t) {
				}

				System.gc();
			}
		}

		return resourceCache[idx];
	}

	/**
	 * Paths are byte ranges of the pool; the last entry ends at poolLength. Bytes are decoded with
	 * the platform's default encoding.
	 */
	public String getResourceString(int idx) {
		short start = stringOffsets[idx];
		int end = idx == resourceCount - 1 ? poolLength : stringOffsets[idx + 1];
		return new String(stringPool, start, end - start);
	}

	public void releaseResource(int index) {
		resourceCache[index] = null;
	}

	/**
	 * bound 0 returns 0 at once. Otherwise the magnitude of nextInt() is reduced modulo bound, and
	 * values above the largest multiple of bound go through a separate scaling expression.
	 */
	public int randomInt(int bound) {
		if (bound == 0) {
			return bound;
		}

		int value = Math.abs(random.nextInt());
		if (value > Integer.MAX_VALUE / bound * bound) {
			return value % bound * bound / (Integer.MAX_VALUE - Integer.MAX_VALUE / bound * bound);
		}

		return value % bound;
	}

	public static void warmUpClock() {
		System.currentTimeMillis();
	}

	/**
	 * Unlike start(), this clears paused without touching running or the thread.
	 */
	public final void resume() {
		if (logic != null && logic.isInitialized) {
			logic.resumeGame();
		}

		paused = false;
	}

	// length up to the last non-zero byte; all zeros keep the full length
	public static int trimmedLength(byte[] textBytes, int maxLength) {
		if (maxLength > textBytes.length) {
			maxLength = textBytes.length;
		}

		for (int len = maxLength; len > 0; --len) {
			if (textBytes[len - 1] != 0) {
				return len;
			}
		}

		return maxLength;
	}

	/**
	 * Returns a copy of entry i with one extra zero byte at the end, so a 5-byte entry gives 6
	 * bytes.
	 */
	public byte[] getTextBytes(int i) {
		int off = textStarts[i];
		int len;
		if (i + 1 < textCount) {
			len = textStarts[i + 1];
		} else {
			len = textDataLen;
		}

		byte[] textBytes = new byte[len - off + 1];
		System.arraycopy(textData, off, textBytes, 0, len - off);
		textBytes[len - off] = 0;
		return textBytes;
	}

	/**
	 * fontParam bits choose the wrap width and visible height, then pass on as alignment flags.
	 * Bit 1 uses twice the distance to the nearer side edge, bit 4 the room to the right and bit 8
	 * the room to the left. Example: screen 240, x 80 and bit 1 give width 160. Bits 2, 16 and 32
	 * do the same vertically.
	 */
	public void drawText(Graphics g, Image img, int i, int x, int y, int fontParam) {
		int diff = 0;
		int otherDiff = 0;
		if ((fontParam & 1) == 1) {
			if (x > screenWidth - x) {
				diff = 2 * (screenWidth - x);
			} else {
				diff = x << 1;
			}
		} else if ((fontParam & 4) == 4) {
			diff = screenWidth - x;
		} else if ((fontParam & 8) == 8) {
			diff = x;
		}

		if ((fontParam & 2) == 2) {
			if (y > screenHeight - y) {
				otherDiff = 2 * (screenHeight - y);
			} else {
				otherDiff = y << 1;
			}
		} else if ((fontParam & 16) == 16) {
			otherDiff = screenHeight - y;
		} else if ((fontParam & 32) == 32) {
			otherDiff = y;
		}

		this.drawWrappedText(g, img, this.getTextBytes(i), x, y, diff, otherDiff, 0, fontParam, true);
	}

	public void drawTextLine(Graphics g, Image img, byte[] data, int x, int y) {
		// Flags 20 set bits 4 and 16, so drawGlyphs() makes no alignment shift and x, y is the
		// top-left corner.
		this.drawWrappedText(g, img, data, x, y, screenWidth, screenHeight, 0, 20, true);
	}

	/**
	 * Draws data[start, start + length) on one line. The line is measured first for alignment:
	 * flag 8 moves x left by the full width and 1 by half, unless 4 is set. 0x60 raises y by a
	 * glyph height and 2 by half, unless 16 is set. align trims rows at the bottom and shiftY
	 * trims rows at the top.
	 */
	private void drawGlyphs(Graphics g, Image img, byte[] data, int start, int length, int x,
							int y, int shiftX, int align, int shiftY) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int imgWidth = img.getWidth();
		int glyphsPerRow = this.getGlyphsPerRow(img);
		int rows = this.getGlyphRows(img);
		int totalGlyphs = glyphsPerRow * rows;
		int glyphW = imgWidth / glyphsPerRow;
		int imgHeight = img.getHeight();
		int glyphH = imgHeight / rows;
		int end = start + length;

		// measure the line for horizontal alignment
		int measuredGlyphs = this.getGlyphsPerRow(img) * this.getGlyphRows(img);
		int textWidth = 0;
		byte[] widths = this.getGlyphWidths(img);
		for (int k = start; k < end; ++k) {
			int ch = data[k];
			// Lowercase letters fold to uppercase and bytes read as 0 to 255; the glyph index is
			// the code minus base + 33, so '!' is glyph 0 and 'A' or 'a' is glyph 32. With the
			// text font, bytes 168, 173, 126, 164 or 165, 160, 161, 162 and 163 become glyphs 96
			// to 103. A trailing space adds no width.
			if (ch >= 97 && ch <= 122) {
				ch -= 32;
			}

			if (ch == 32 && k != end - 1) {
				textWidth += 7;
			} else {
				int base = 0;
				if (ch < 0) {
					ch += 256;
				}

				if (ch >= 96) {
					base += 27;
				}

				if (ch >= 127) {
					++base;
				}

				if (ch >= 155) {
					++base;
				}

				if (img == this.logic.textFontImage) {
					if (ch == 168) {
						ch = base + 129;
					} else if (ch == 173) {
						ch = base + 130;
					} else if (ch == 160) {
						ch = base + 133;
					} else if (ch == 161) {
						ch = base + 134;
					} else if (ch == 162) {
						ch = base + 135;
					} else if (ch == 163) {
						ch = base + 136;
					} else if (ch != 164 && ch != 165) {
						if (ch == 126) {
							ch = base + 131;
						}
					} else {
						ch = base + 132;
					}
				}

				int glyph = ch - (base + 33);
				if (glyph >= 0 && glyph < measuredGlyphs) {
					textWidth += widths[glyph];
				}
			}
		}

		int extraHeight = 0;
		// With glyph height 14 and 4 rows above the visible band, shiftY arrives as 10. The top 4
		// rows are skipped and 10 rows are drawn, starting 4 pixels lower.
		if (shiftY != 0) {
			extraHeight = shiftY - (glyphH - align);
			shiftY = glyphH - shiftY;
		}

		if ((shiftX & 4) <= 0) {
			if ((shiftX & 8) > 0) {
				x -= textWidth;
			} else if ((shiftX & 1) > 0) {
				x -= textWidth >> 1;
			}
		}

		if ((shiftX & 16) <= 0) {
			if ((shiftX & 0x60) > 0) {
				y -= glyphH;
			} else if ((shiftX & 2) > 0) {
				y -= glyphH >> 1;
			}
		}

		for (int k = 0; k < length; ++k) {
			int ch = data[start + k];
			// Same character-to-glyph mapping as the measuring loop above; a glyph outside the
			// grid is skipped and does not move x.
			if (ch >= 97 && ch <= 122) {
				ch -= 32;
			}

			if (ch == 32) {
				x += 7;
			} else {
				int base = 0;
				if (ch < 0) {
					ch += 256;
				}

				if (ch >= 96) {
					base += 27;
				}

				if (ch >= 127) {
					++base;
				}

				if (ch >= 155) {
					++base;
				}

				if (img == this.logic.textFontImage) {
					if (ch == 168) {
						ch = base + 129;
					} else if (ch == 173) {
						ch = base + 130;
					} else if (ch == 160) {
						ch = base + 133;
					} else if (ch == 161) {
						ch = base + 134;
					} else if (ch == 162) {
						ch = base + 135;
					} else if (ch == 163) {
						ch = base + 136;
					} else if (ch != 164 && ch != 165) {
						if (ch == 126) {
							ch = base + 131;
						}
					} else {
						ch = base + 132;
					}
				}

				int glyph = ch - (base + 33);
				if (glyph >= 0 && glyph < totalGlyphs) {
					g.drawRegion(img, glyph % glyphsPerRow * glyphW, glyph / glyphsPerRow * glyphH + shiftY,
							glyphW, glyphH - align + extraHeight, 0, x, y + shiftY, 20);
					x += this.getGlyphWidths(img)[glyph];
				}
			}
		}
	}

	/**
	 * Draws exactly the first ten bytes of data in fixed cells glyphW + align apart, centred on o1
	 * with its top at o2. A glyph 15 wide with align 1 gives 160 pixels starting at o1 - 80. A
	 * space advances only glyphW.
	 */
	public void drawBlockText(Graphics g, Image img, byte[] data, int x, int y,
							  int o1, int o2, int align, int shiftX) {
		int imgWidth = img.getWidth();
		int glyphsPerRow = this.getGlyphsPerRow(img);
		int rows = this.getGlyphRows(img);
		int totalGlyphs = glyphsPerRow * rows;
		int glyphW = imgWidth / glyphsPerRow;
		int glyphH = img.getHeight() / rows;
		int lineWidth = 10 * (glyphW + align);
		int drawX = o1 - (lineWidth >> 1);

		for (int k = 0; k < 10; ++k) {
			int ch = data[k];
			if (ch >= 97 && ch <= 122) {
				ch -= 32;
			}

			if (ch == 32) {
				drawX += glyphW;
			} else {
				int base = 0;
				if (ch < 0) {
					ch += 256;
				}

				if (ch >= 96) {
					base += 27;
				}

				if (ch >= 127) {
					++base;
				}

				if (ch >= 155) {
					++base;
				}

				if (img == this.logic.textFontImage) {
					if (ch == 168) {
						ch = base + 129;
					} else if (ch == 173) {
						ch = base + 130;
					} else if (ch == 160) {
						ch = base + 133;
					} else if (ch == 161) {
						ch = base + 134;
					} else if (ch == 162) {
						ch = base + 135;
					} else if (ch == 163) {
						ch = base + 136;
					} else if (ch != 164 && ch != 165) {
						if (ch == 126) {
							ch = base + 131;
						}
					} else {
						ch = base + 132;
					}
				}

				int glyph = ch - (base + 33);
				if (glyph >= 0 && glyph < totalGlyphs) {
					g.drawRegion(img, (glyph % glyphsPerRow) * glyphW, (glyph / glyphsPerRow) * glyphH, glyphW, glyphH, 0, drawX, o2, 20);
					drawX += glyphW + align;
				}
			}
		}
	}

	public int drawTextIndexWrapped(Graphics g, Image img, int i, int x, int y,
									int offset, int align, int shiftX, int shiftY) {
		return this.drawWrappedText(g, img, this.getTextBytes(i), x, y, offset, align, shiftX, shiftY, true);
	}

	/**
	 * Wraps v at spaces to width offset, scrolled up by shiftX, and draws only the lines that meet
	 * the band from y to y + align. It returns the number of lines, counting lines outside the
	 * band, and with draw false it only counts. A word with no space before it never breaks, so it
	 * can run past the width.
	 */
	public int drawWrappedText(Graphics g, Image img, byte[] v, int x, int y,
							   int offset, int align, int shiftX, int shiftY, boolean draw) {
		int glyphsPerRow = this.getGlyphsPerRow(img);
		int rows = this.getGlyphRows(img);
		int totalGlyphs = glyphsPerRow * rows;
		int imgWidth = img.getWidth();
		int glyphW = imgWidth / glyphsPerRow;
		int glyphH = img.getHeight() / rows;
		byte[] widths = this.getGlyphWidths(img);
		int length = v.length;
		int lineTop = y;
		int lineBottom = y + align;
		int lineWidth = 0;
		int breakPos = -1;
		int lineStart = 0;
		int lines = 0;
		int lineY = y - shiftX;

		for (int k = 0; k < length; ++k) {
			int clipBottom = 0;
			int clipTop = 0;
			int ch = v[k];
			if (ch >= 97 && ch <= 122) {
				ch -= 32;
			}

			int base = 0;
			if (ch < 0) {
				ch += 256;
			}

			if (ch >= 96) {
				base += 27;
			}

			if (ch >= 127) {
				++base;
			}

			if (ch >= 155) {
				++base;
			}

			if (img == this.logic.textFontImage) {
				if (ch == 168) {
					ch = base + 129;
				} else if (ch == 173) {
					ch = base + 130;
				} else if (ch == 160) {
					ch = base + 133;
				} else if (ch == 161) {
					ch = base + 134;
				} else if (ch == 162) {
					ch = base + 135;
				} else if (ch == 163) {
					ch = base + 136;
				} else if (ch != 164 && ch != 165) {
					if (ch == 126) {
						ch = base + 131;
					}
				} else {
					ch = base + 132;
				}
			}

			int glyph = ch - (base + 33);
			if (glyph >= 0 && glyph < totalGlyphs) {
				lineWidth += widths[glyph];
			}

			byte current = v[k];
			// A line closes when its width reaches offset - 1 or at CR or LF. It ends at the last
			// space or newline, so the finished line excludes the word that overflowed.
			if (lineWidth + 1 >= offset || current == 10 || current == 13) {
				if (current == 10 || current == 13) {
					breakPos = k;
				}

				if (lineY > lineTop - glyphH && lineY < lineBottom) {
					if (lineY > lineBottom - glyphH) {
						clipBottom = lineY - (lineBottom - glyphH);
					} else if (lineY < lineTop) {
						clipTop = lineY - (lineTop - glyphH);
					}

					if (draw && breakPos > lineStart) {
						this.drawGlyphs(g, img, v, lineStart, breakPos - lineStart, x, lineY - 1, shiftY, clipBottom, clipTop);
					}
				}

				if (breakPos > lineStart || current == 10 || current == 13) {
					lineY += glyphH;
					lineStart = breakPos + 1;
					// The carried-over word's width is estimated at full cell width glyphW per
					// byte, not from the width table.
					lineWidth = (k - lineStart) * glyphW;
					if (lineWidth < 0) {
						lineWidth = 0;
					}

					++lines;
				}
			}

			// A space marks the next break point and adds 7 pixels, but not at the start of a
			// line.
			if (current == 32) {
				breakPos = k;
				if (lineWidth > 0) {
					lineWidth += 7;
				}
			}
		}

		int clipBottom = 0;
		int clipTop = 0;
		if (lineStart < length) {
			if (lineY > lineTop - glyphH && lineY <= lineBottom) {
				if (lineY > lineBottom - glyphH) {
					clipBottom = lineY - (lineBottom - glyphH);
				} else if (lineY < lineTop) {
					clipTop = lineY - (lineTop - glyphH);
				}

				if (draw) {
					this.drawGlyphs(g, img, v, lineStart, length - lineStart, x, lineY, shiftY, clipBottom, clipTop);
				}
			}

			++lines;
		}

		return lines;
	}

	/**
	 * Only logic's two font images are recognised, and both share the 16 by 7 grid and one width
	 * table; any other image yields null and -1.
	 */
	private byte[] getGlyphWidths(Image img) {
		return img == logic.textFontImage ? charWidths : (img == logic.titleFontImage ? charWidths : null);
	}

	private int getGlyphsPerRow(Image img) {
		return img == logic.textFontImage ? 16 : (img == logic.titleFontImage ? 16 : -1);
	}

	private int getGlyphRows(Image img) {
		return img == logic.textFontImage ? 7 : (img == logic.titleFontImage ? 7 : -1);
	}

	/**
	 * Counts lines with a non-drawing wrap pass and multiplies by the cell height: a 112-pixel
	 * font image gives 16-pixel rows, so 3 lines measure 48.
	 */
	public int measureTextHeight(Image img, byte[] text, int width, int shiftY) {
		int lines = this.drawWrappedText(null, img, text, 0, 0, width, shiftY, 0, 20, false);
		return img.getHeight() / this.getGlyphRows(img) * lines;
	}

	/**
	 * Sums the table widths of text[start, end), with 7 per space, and caps the result at
	 * maxWidth.
	 */
	private int measureTextLine(Image img, byte[] text, int start, int end, int maxWidth) {
		int totalGlyphs = this.getGlyphsPerRow(img) * this.getGlyphRows(img);
		int lineWidth = 0;
		byte[] widths = this.getGlyphWidths(img);

		for (int k = start; k < end; ++k) {
			int ch = text[k];
			if (ch >= 97 && ch <= 122) {
				ch -= 32;
			}

			if (ch == 32) {
				lineWidth += 7;
			} else {
				int base = 0;
				if (ch < 0) {
					ch += 256;
				}

				if (ch >= 96) {
					base += 27;
				}

				if (ch >= 127) {
					++base;
				}

				if (ch >= 155) {
					++base;
				}

				if (img == this.logic.textFontImage) {
					if (ch == 168) {
						ch = base + 129;
					} else if (ch == 173) {
						ch = base + 130;
					} else if (ch == 160) {
						ch = base + 133;
					} else if (ch == 161) {
						ch = base + 134;
					} else if (ch == 162) {
						ch = base + 135;
					} else if (ch == 163) {
						ch = base + 136;
					} else if (ch != 164 && ch != 165) {
						if (ch == 126) {
							ch = base + 131;
						}
					} else {
						ch = base + 132;
					}
				}

				int glyph = ch - (base + 33);
				if (glyph >= 0 && glyph < totalGlyphs) {
					lineWidth += widths[glyph];
				}
			}
		}

		if (lineWidth > maxWidth) {
			return maxWidth;
		}

		return lineWidth;
	}

	/**
	 * Applies the same wrap rule as drawWrappedText() and returns the widest resulting line, never
	 * above maxWidth. After each break the carried-over word is measured with real glyph widths.
	 */
	public int measureMaxWidth(Image img, byte[] text, int maxWidth) {
		int totalGlyphs = this.getGlyphsPerRow(img) * this.getGlyphRows(img);
		img.getWidth();
		byte[] widths = this.getGlyphWidths(img);
		int length = text.length;
		int lineWidth = 0;
		int breakPos = -1;
		int lastLineStart = 0;
		int maxLineWidth = 0;

		for (int i = 0; i < length; ++i) {
			int currentChar = text[i];
			if (currentChar >= 97 && currentChar <= 122) {
				currentChar -= 32;
			}

			int base = 0;
			if (currentChar < 0) {
				currentChar += 256;
			}

			if (currentChar >= 33) {
				base = 33;
			}

			if (currentChar >= 96) {
				base += 27;
			}

			if (currentChar >= 127) {
				++base;
			}

			if (currentChar >= 155) {
				++base;
			}

			if (img == this.logic.textFontImage) {
				if (currentChar == 168) {
					currentChar = base + 96;
				} else if (currentChar == 173) {
					currentChar = base + 97;
				} else if (currentChar == 160) {
					currentChar = base + 100;
				} else if (currentChar == 161) {
					currentChar = base + 101;
				} else if (currentChar == 162) {
					currentChar = base + 102;
				} else if (currentChar == 163) {
					currentChar = base + 103;
				} else if (currentChar != 164 && currentChar != 165) {
					if (currentChar == 126) {
						currentChar = base + 98;
					}
				} else {
					currentChar = base + 99;
				}
			}

			if (currentChar == 32) {
				lineWidth += 7;
			} else {
				int glyph;
				if (currentChar != 0 && (glyph = currentChar - base) >= 0 && glyph < totalGlyphs) {
					lineWidth += widths[glyph];
				}
			}

			byte current = text[i];
			if (lineWidth + 1 >= maxWidth || current == 10 || current == 13) {
				if (current == 10 || current == 13) {
					breakPos = i;
				}

				if (breakPos > lastLineStart || current == 10 || current == 13) {
					int lineFrom = lastLineStart;
					lastLineStart = breakPos + 1;
					int finishedWidth = this.measureTextLine(img, text, lineFrom, lastLineStart, maxWidth);
					if (maxLineWidth < finishedWidth) {
						maxLineWidth = finishedWidth;
					}
					// the new line starts with the word carried over from the finished one
					lineWidth = this.measureTextLine(img, text, lastLineStart, i + 1, maxWidth);
				}
			}

			if (current == 32) {
				breakPos = i;
			}
		}

		int lastWidth = this.measureTextLine(img, text, lastLineStart, length, maxWidth);
		if (maxLineWidth < lastWidth) {
			maxLineWidth = lastWidth;
		}

		return maxLineWidth;
	}

	/**
	 * Reads the resource in 2048-byte chunks and returns null on any failure, including a missing
	 * resource. The lookup goes through String's class object, so a name without a leading '/'
	 * resolves relative to that class's package.
	 */
	public static byte[] loadResourceBytes(String name) {
		byte[] data;
		try {
			byte[] buf = new byte[2048];
			// As we read in chunks, we don't know a priori the size needed for the byte array we will return.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = name.getClass().getResourceAsStream(name);

			int len;
			while ((len = is.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}
			data = baos.toByteArray();

			try {
				baos.reset();
			} catch (Exception e) {
			}

			try {
				baos.close();
			} catch (Exception e) {
			}

			try {
				is.close();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			data = null;
		}

		System.gc();
		return data;
	}

	public static int getFieldWidth(int i) {
		// Extracts bits 16 to 29 of a field descriptor: 0x00050003 gives 5.
		return (i & 0x3fffffff) >> 16;
	}

	// field descriptor: sign flag in bit 31, bit count in bits 16..29, bit offset in the low 16 bits
	public int readSignedBits(byte[] buf, int f, int iOffset) {
		boolean isNegative = f >>> 31 > 0;
		int bits = (f & 0x3fffffff) >> 16;
		int val = this.readUnsignedBits(buf, iOffset + (f & 0xffff), bits);
		// The value is sign-magnitude, not two's complement: 4 bits holding 1011 (11) have sign
		// bit 8 set and give -3.
		if (isNegative) {
			int signBit = 1 << bits - 1;
			if ((val & signBit) > 0) {
				val = -(val & ~signBit);
			}
		}

		return val;
	}

	/**
	 * Reads count bits most-significant first, starting iOffset bits into buf, and recurses into
	 * the next byte when the field crosses a byte boundary. Example: {0x07, 0x80} at offset 6 with
	 * count 4 takes 11 from the first byte and 10 from the second, giving 14.
	 */
	public int readUnsignedBits(byte[] buf, int iOffset, int count) {
		if (count > 32) {
			return -1;
		}

		int seg = iOffset / 8;
		int incr = iOffset - (seg << 3);
		int firstBits = count;
		int restBits = 0;
		if (count + incr > 8) {
			restBits = count + incr - 8;
			firstBits = count - restBits;
		}

		byte segByte = buf[seg];
		// Turns a negative byte into its unsigned value, so -128 becomes 128.
		int shiftedSegment = segByte < 0 ? Math.abs(segByte + 256) | 128 : segByte;
		shiftedSegment <<= incr;
		shiftedSegment &= 255;
		shiftedSegment >>= 8 - firstBits;
		int data = shiftedSegment << restBits;
		if (restBits > 0) {
			data |= this.readUnsignedBits(buf, iOffset + firstBits, restBits);
		}

		return data;
	}

	/**
	 * Decimal text as bytes: -42 gives the bytes of "-42".
	 */
	public static byte[] intToBytes(int i) {
		return Integer.toString(i).getBytes();
	}
}
