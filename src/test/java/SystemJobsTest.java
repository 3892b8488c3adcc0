import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 12: the saved record, music, pause and resume on hide/show, the orientation guard
 * (state 6) and the device settings of /boxal.inf.
 */
public class SystemJobsTest {
	/**
	 * Must match the store name the game opens.
	 */
	private static final String STORE = "_RMS_NAME_";
	private GameHarness game;
	private GameLogic l;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
		// DeviceConfig's settings are static: leave the defaults for the next test
		DeviceConfig.pauseOnFrameGap = DeviceConfig.hasScreenSize = DeviceConfig.hasKeyMapping = DeviceConfig.hasVolume = false;
		DeviceConfig.deallocateOnStop = DeviceConfig.closeOnStop = DeviceConfig.orientationLocked = DeviceConfig.landscapeOnly = false;
		DeviceConfig.portraitOnly = DeviceConfig.halfSize = false;
	}

	// --- 1. the saved record

	@Test
	public void savedRecordIsRestoredAndTheDemoWritesNothingBack() throws Exception {
		game = GameHarness.startGame("C2M-LangList", "en-GB,fr-FR");
		int[] levels = new int[32];
		Arrays.fill(levels, -1);
		// Level 1 gold with score 0x872, level 2 bronze, level 3 open, and the rest locked.
		levels[0] = 0x60000872;
		levels[1] = 0x20000100;
		levels[2] = 0;
		int[] outfit = {4, 20, 40, 60, 80, 100, 120, 140};
		byte[] items = new byte[40];
		// Every fifth item is free, as in the defaults, and item 1 is also won.
		for (int i = 0; i < 40; i += 5) {
			items[i] = 1;
		}
		items[1] = 1;
		byte[] name = "ANNA______".getBytes();
		// 387 bytes: 4 + 1 + 32*4 + 8*4 + 40*4 + 3*4 + 40 + 10.
		byte[] record = record(387, 3, levels, outfit, 1234, 0x40002, 1, items, name);
		// Stored before skipSplash, because the game reads the record on its second splash tick.
		put(record);
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 99), 60); // the saved language: no menu 160
		l = game.logic();
		assertEquals("fr-FR", 1, l.level);
		assertArrayEquals(levels, l.levelResults);
		assertArrayEquals(outfit, l.currentOutfit);
		assertArrayEquals(outfit, l.savedOutfit);
		assertEquals(1234, l.piecesCleared);
		assertEquals(0x40002, l.flags);
		// The kind written as the character '3' is read back as the number 3.
		assertEquals(3, GameHarness.get(l, "recordKind"));
		for (int i = 0; i < 40; i++) {
			assertEquals("item " + i, items[i], l.itemTable[i * 4 + 1]);
		}
		assertArrayEquals(name, Arrays.copyOf(l.buffer, 10));
		// the host ends the MIDlet: quit saves, but the demo writes nothing (the 40 unused ints,
		// which a save writes as zeros, keep their bytes)
		MIDletBridge.getMIDletAccess(game.midlet).destroyApp(true);
		assertArrayEquals(record, stored());
	}

	@Test
	public void recordOfAnotherSizeGivesTheDefaultsAndIsWiped() throws Exception {
		game = GameHarness.startGame("C2M-LangList", "en-GB,fr-FR");
		// The size field says 100, matching the length, but any size other than 387 is rejected.
		byte[] bad = new byte[100];
		Arrays.fill(bad, (byte) 1);
		bad[0] = bad[1] = bad[2] = 0;
		bad[3] = 100;
		put(bad);
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 160), 60); // no language: asks for one
		assertDefaults();
		// listRecordStores returns null when no store exists.
		assertNull("store wiped", RecordStore.listRecordStores());
	}

	@Test
	public void unreadableRecordGivesTheDefaults() throws Exception {
		game = GameHarness.startGame("C2M-LangList", "en-GB,fr-FR");
		// Two bytes are too short to hold even the size int.
		put(new byte[] {1, 2});
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 160), 60);
		assertDefaults();
		assertNull("store wiped", RecordStore.listRecordStores());

		game.stop();
		game = GameHarness.startGame("C2M-LangList", "en-GB,fr-FR");
		RecordStore.openRecordStore(STORE, true).closeRecordStore(); // a store without record 1
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 160), 60);
		assertDefaults();
	}

	// --- 2. music

	@Test
	public void musicFollowsTheScreensAndStopsOnPauseAndSoundOff() throws Exception {
		game = GameHarness.startGame("C2M-LangList", "en-GB");
		toMainMenuWithSound();
		// the players cannot open an audio line here; the game runs on
		assertEquals("main menu", 9, l.currentTrack);
		assertNotNull(l.musicPlayer);
		toLevel(53); // chapter 1, level 1 (arcade)
		assertEquals("arcade", 8, l.currentTrack);
		closeDialog();
		openPauseMenu();
		assertNull("stopped in the pause menu", l.musicPlayer);
		game.choose(58); // continue: the track restarts after a delay
		game.waitUntil(() -> l.state == 1 && l.transitionPhase == 0 && l.musicPlayer != null, 30);
		assertEquals(8, l.currentTrack);
		openPauseMenu();
		game.choose(60); // quit
		// Quit from the pause menu asks in 2,53. Yes (4) leads to the map.
		game.waitUntil(() -> game.at(2, 53), 60);
		game.choose(4);
		game.waitUntil(() -> game.at(3, 115), 100);
		assertEquals("map", 11, l.currentTrack);
		game.press(game.engine.keyFire);
		game.waitUntil(() -> game.at(3, 116), 60);
		game.choose(56); // level 4 (puzzle)
		waitForPlay();
		assertEquals("puzzle", 10, l.currentTrack);
		closeDialog();
		openPauseMenu();
		game.choose(61); // sound
		game.waitUntil(() -> game.at(2, 54), 60);
		assertEquals("on", 2, l.menuLayout.getSelection()); // below heading 34: 6 on, 7 off
		game.press(game.engine.keyDown);
		game.press(game.engine.keyFire);
		assertFalse(l.soundOn);
		game.press(game.engine.keyBack);
		game.waitUntil(() -> game.at(2, 51), 60);
		game.choose(58);
		game.waitUntil(() -> l.state == 1 && l.transitionPhase == 0, 60);
		// Allows for the restart delay. With sound off no player is created.
		game.frames(15);
		assertNull("no music with sound off", l.musicPlayer);
	}

	// --- 3. pause and resume when hidden

	@Test
	public void hidingPausesAndShowingResumesInMenusAndInPlay() throws Exception {
		game = GameHarness.startGame("C2M-LangList", "en-GB");
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 99), 60);
		l = game.logic();
		// hideNotify and showNotify are sent to the game's canvas, so it has to be the current
		// one.
		assertTrue("the game's canvas is current", game.engine.display.getCurrent() == game.screen);
		hideAndShow();
		game.frames(10);
		// The sound prompt ignores hide and show, while the main menu pauses.
		assertTrue("not applied on 99: " + game.describe(), game.at(3, 99));
		game.choose(6);
		game.waitUntil(() -> game.at(3, 100), 60);
		hideAndShow();
		game.waitUntil(() -> game.at(4, 51), 60); // paused screen
		assertNull(l.musicPlayer);
		game.press(game.engine.keyFire);
		game.waitUntil(() -> game.at(3, 100), 60);

		toLevel(53);
		closeDialog();
		// Hidden without a show: the engine is paused.
		game.screen.hideNotify();
		assertTrue(game.engine.paused);
		assertTrue(l.hidden);
		assertNull("music stopped", l.musicPlayer);
		game.frames(5);
		// Frames run while hidden leave the game state where it was.
		assertEquals("nothing runs while hidden", 1, l.state);
		game.screen.showNotify();
		assertFalse(game.engine.paused);
		game.waitUntil(() -> game.at(2, 51), 60); // the pause menu
		game.choose(58);
		game.waitUntil(() -> l.state == 1 && l.currentCode == 1 && l.transitionPhase == 0, 60);
	}

	// --- 4. the orientation guard

	@Test
	public void turningTheScreenTheWrongWayShowsState6UntilTurnedBack() throws Exception {
		game = GameHarness.startGame("C2M-LangList", "en-GB,fr-FR");
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 160), 60);
		l = game.logic();
		// record 131 with field 1 = 2: the game wants portrait
		DeviceConfig.orientationLocked = true;
		DeviceConfig.portraitOnly = true;
		// without a language yet, the hard-coded text is drawn
		turn(320, 240);
		game.waitUntil(() -> l.state == 6 && l.transitionPhase == 0, 60);
		turn(240, 320);
		game.waitUntil(() -> game.at(3, 160), 60);
		game.choose(11);
		game.waitUntil(() -> game.at(3, 99), 60);
		game.choose(7);
		game.waitUntil(() -> game.at(3, 100), 60);
		turn(320, 240);
		game.waitUntil(() -> l.state == 6 && l.transitionPhase == 0, 60);
		turn(240, 320);
		game.waitUntil(() -> game.at(3, 100), 60);
		toLevel(53);
		closeDialog();
		turn(320, 240);
		game.waitUntil(() -> l.state == 6 && l.transitionPhase == 0, 60);
		turn(240, 320);
		// Turning back returns to the level with its pause menu open.
		game.waitUntil(() -> game.at(2, 51), 60); // back in the game, paused
		game.choose(58);
		game.waitUntil(() -> l.state == 1 && l.currentCode == 1 && l.transitionPhase == 0, 60);
	}

	// --- 5. device settings from /boxal.inf

	@Test
	public void deviceFileSetsTheScreenSizeAndRemapsKeys() throws Exception {
		// record 41: soft-left, soft-right, fire, up, down, left, right; the other 12 fields empty
		assertTrue(initDeviceConfig("1,x\n21,176,208\n41,21,22,20,38,40,37,39,,,,,,,,,,,,\n"));
		game = GameHarness.startGame("C2M-LangList", "en-GB");
		assertEquals(176, game.engine.screenWidth);
		assertEquals(208, game.engine.screenHeight);
		assertEquals(38, game.engine.keyUp);
		assertEquals(40, game.engine.keyDown);
		assertEquals(20, game.engine.keyFire);
		// Back is not remapped by record 41, so it keeps -8.
		assertEquals(-8, game.engine.keyBack);
		// keyNum2 keeps 50, the code of '2'.
		assertEquals(50, game.engine.keyNum2);
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 99), 60);
		assertEquals(6, game.selectedText());
		// -2 is no longer treated as down.
		game.press(-2); // the usual down key is no longer down
		assertEquals(6, game.selectedText());
		game.press(40);
		assertEquals(7, game.selectedText());
		game.press(20);
		game.waitUntil(() -> game.at(3, 100), 60);
		assertFalse(game.logic().soundOn);
	}

	@Test
	public void deviceFileReadsPlainLinesBlankLinesShortRecordsAndAnUnendedLastLine() throws Exception {
		// LF only, a key with no comma, a blank line, record 41 with 3 of its 19 fields, no final newline
		assertTrue(initDeviceConfig("1\n\n41,21,22,20\n232,1"));
		assertTrue(DeviceConfig.hasKeyMapping);
		assertEquals(20, DeviceConfig.keyMapping[2][0]);
		// -999 marks a field that was not given.
		assertEquals(-999, DeviceConfig.keyMapping[2][1]);
		assertEquals("a missing field", -999, DeviceConfig.keyMapping[3][0]);
		assertTrue("the last line", DeviceConfig.halfSize);
	}

	// --- helpers

	private void toMainMenuWithSound() {
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 99), 60);
		game.choose(6);
		game.waitUntil(() -> game.at(3, 100), 60);
		l = game.logic();
	}

	/** From the main menu, with a named profile and chapter 1 open, through map and level select into a level. */
	private void toLevel(int levelText) {
		game.toLevelSelect();
		game.choose(levelText);
		waitForPlay();
	}

	private void waitForPlay() {
		game.waitUntil(() -> l.state == 1 && l.currentCode == 1 && l.transitionPhase == 0 && dialogAnimation() == 0, 200);
	}

	/** Closes the level's one-time tutorial dialog. */
	private void closeDialog() {
		assertTrue("a tutorial dialog: " + game.describe(), l.shownDialog != -1);
		game.press(game.engine.keyFire);
		game.waitUntil(() -> l.shownDialog == -1 && dialogAnimation() == 0, 30);
	}

	private void openPauseMenu() {
		game.press(game.engine.keySoftLeft);
		game.waitUntil(() -> game.at(2, 51), 60);
	}

	private void hideAndShow() {
		game.screen.hideNotify();
		game.screen.showNotify();
	}

	private void turn(int width, int height) {
		game.screen.sizeChanged(width, height);
	}

	private int dialogAnimation() {
		return (Integer) GameHarness.get(l, "dialogAnimation");
	}

	private void assertDefaults() {
		l = game.logic();
		assertEquals(-1, l.level);
		int[] levels = new int[32];
		Arrays.fill(levels, -1);
		levels[0] = 0;
		assertArrayEquals(levels, l.levelResults);
		assertArrayEquals(new int[] {0, 20, 40, 60, 80, 100, 120, 140}, l.currentOutfit);
		assertEquals(0, l.piecesCleared);
		assertEquals(0, l.flags);
		for (int i = 0; i < 40; i++) {
			assertEquals("item " + i, i % 5 == 0 ? 1 : 0, l.itemTable[i * 4 + 1]);
		}
		assertEquals("PUZLITO___", new String(l.buffer, 0, 10));
	}

	/** The save layout: size, '0' + kind, 32 level ints, 8 outfit ints, 40 unused ints, piecesCleared, flags, language, 40 item bytes, 10 name bytes. */
	private static byte[] record(int size, int kind, int[] levels, int[] outfit, int piecesCleared, int flags, int language,
			byte[] items, byte[] name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(size);
		// The kind is stored as an ASCII digit.
		out.writeByte('0' + kind);
		for (int v : levels) {
			out.writeInt(v);
		}
		for (int v : outfit) {
			out.writeInt(v);
		}
		for (int i = 0; i < 40; i++) {
			// The filler pattern shows that a save leaves these bytes untouched.
			out.writeInt(0x7F7F7F7F);
		}
		out.writeInt(piecesCleared);
		out.writeInt(flags);
		out.writeInt(language);
		out.write(items);
		out.write(name);
		assertEquals(387, bytes.size());
		return bytes.toByteArray();
	}

	/** Puts the record into the store as record 1; the game reads it on its second splash tick. */
	private static void put(byte[] record) throws Exception {
		RecordStore store = RecordStore.openRecordStore(STORE, true);
		// The first record added to a new store gets id 1, which stored() reads.
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
	}

	private static byte[] stored() throws Exception {
		RecordStore store = RecordStore.openRecordStore(STORE, false);
		try {
			return store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Runs DeviceConfig.init on this text as /boxal.inf. init reads it through
	 * String.class.getResourceAsStream, which only sees java.base and the build output patched into
	 * it, so the file is put there for this call only.
	 */
	private static boolean initDeviceConfig(String text) throws Exception {
		File file = new File(new File(GameEngine.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "boxal.inf");
		// Skips the test instead of overwriting a /boxal.inf that is already present.
		assumeFalse("a shipped /boxal.inf is in use", file.exists());
		// Removed again at exit if the finally below never runs.
		file.deleteOnExit();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// ISO-8859-1 writes one byte per character.
			out.write(text.getBytes("ISO-8859-1"));
			out.close();
			return DeviceConfig.init();
		} finally {
			file.delete();
		}
	}
}
