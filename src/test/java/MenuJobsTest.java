/*
 * Starts GameMIDlet through GameHarness and checks start-up, the language menu, the sound prompt
 * and the front-end menus by pressing keys and stepping frames from the test thread. Each test
 * builds its own harness, and toSoundPrompt or toMainMenu bring it to a known screen. Screens are
 * recognised with GameHarness.at(state, menu id), and menu items by the text ids that items() and
 * selectedText() read from GameLogic's menu tables. A test that starts a second game stops the
 * first one itself, because the After method stops only the harness left in the field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 8: start-up, language choice, sound prompt and the front-end menus (main menu, options,
 * reset, help, about, exit, buy entry), driven by keys through GameScreen as the MIDlet joins them.
 */
public class MenuJobsTest {
	/**
	 * The harness in use; a test that restarts the game replaces it, so stop() ends only the
	 * latest engine thread.
	 */
	private GameHarness game;

	@After
	public void stop() {
		// Stays null if startGame threw before a harness was assigned.
		if (game != null) {
			game.stop();
		}
	}

	// ---- job 1: start-up ----

	@Test
	public void startUpRunsFourSplashStagesOnFireThenDefaultsAndLanguageMenu() throws Exception {
		// Two languages are offered, so after the splash the game goes to language menu 160 rather
		// than straight to the sound prompt.
		game = GameHarness.startGame("C2M-LangList", "en-GB,fr-FR");
		Image shot = Image.createImage(240, 320);
		Graphics g = shot.getGraphics();
		// The logic object does not exist until the first paint.
		assertNull(game.logic());

		game.screen.paint(g); // tick 0: stage 0 (white) and the logic object
		assertEquals(0, splashStage());
		// corner reads the top-left pixel, so each splash stage is judged by its background
		// colour.
		assertEquals(0xFFFFFF, corner(shot));
		assertNotNull(game.logic());
		assertFalse(game.logic().isInitialized);

		game.screen.paint(g); // tick 1: GameLogic.start, no fire so no new stage
		assertEquals(0, splashStage());
		GameLogic l = game.logic();
		assertTrue(l.isInitialized);
		assertEquals(-1, l.state);
		assertEquals(3, l.requestedState);
		assertEquals(99, l.requestedCode);
		assertEquals(1, l.transitionPhase);

		game.screen.paint(g); // tick 2: no record store, so resetState's defaults
		assertEquals(-1, l.level);
		assertEquals(160, l.requestedCode);
		assertEquals(0, l.levelResults[0]);
		// Index 0 holds 0 and indexes 1 to 31 hold -1; the arcade test reads 0 as an open level
		// without a result.
		for (int i = 1; i < 32; i++) {
			assertEquals("levelResults[" + i + "]", -1, l.levelResults[i]);
		}
		assertEquals(0, l.flags);
		assertEquals(0, l.piecesCleared);
		assertEquals("PUZLITO___", new String(l.buffer));
		// The default outfit is 20 times the slot: 0, 20, 40 … 140.
		for (int i = 0; i < 8; i++) {
			assertEquals(20 * i, l.currentOutfit[i]);
		}
		assertTrue(l.newProfile);

		int[] backgrounds = { 0x000000, 0x54EEE9, 0x000000 };
		// Each stage needs a fire press and a release, each followed by a paint; backgrounds[stage
		// - 1] is the expected corner colour for that stage.
		for (int stage = 1; stage <= 3; stage++) {
			game.screen.keyPressed(game.engine.keyFire);
			game.screen.paint(g);
			game.screen.keyReleased(game.engine.keyFire);
			game.screen.paint(g);
			assertEquals(stage, splashStage());
			assertEquals("stage " + stage, backgrounds[stage - 1], corner(shot));
			assertFalse(game.engine.assetsReleased);
		}
		// Assets are released only after stage 3, on a later step without further keys.
		game.waitUntil(() -> game.engine.assetsReleased, 40);
		game.waitUntil(() -> game.at(3, 160), 60);
		assertEquals(11, game.selectedText());
	}

	// ---- job 2: language choice ----

	@Test
	public void languageMenuListsOfferedLanguagesAndLoadsTheChosenText() throws Exception {
		// Without C2M-LangList, all five language items are listed.
		game = GameHarness.startGame(); // no list: all five
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 160), 60);
		assertEquals(Arrays.asList(11, 12, 13, 14, 15), items());
		game.stop();

		game = GameHarness.startGame("C2M-LangList", "es-ES,en-GB");
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 160), 60);
		// The property lists es-ES first, yet the items come out as 11 then 15.
		assertEquals(Arrays.asList(11, 15), items()); // table order, not the property's
		// A copy is kept so that the comparison after the choice still sees the earlier text, even
		// if the same array is refilled.
		byte[] english = game.engine.getTextBytes(21).clone();
		game.choose(15);
		game.waitUntil(() -> game.at(3, 99), 60);
		// level follows the item's place in the table: 15 gives 15 - 11 = 4, and 11 gives 0 in the
		// reset test.
		assertEquals(4, game.logic().level);
		assertFalse(Arrays.equals(english, game.engine.getTextBytes(21)));
		game.stop();

		game = GameHarness.startGame("C2M-LangList", "fr-FR"); // one language: no choice
		game.skipSplash();
		// Stops waiting as soon as the code leaves 99, so a wrong screen is reported at once by
		// the assertion's describe() text.
		game.waitUntil(() -> game.logic().requestedCode != 99 || game.at(3, 99), 60);
		assertTrue(game.describe(), game.at(3, 99));
		assertEquals(1, game.logic().level);

		// the font's last row: a label's sharp s (byte 167) is measured and drawn
		byte[] label = { 'S', 'P', 'A', (byte) 167 };
		Image font = game.logic().textFontImage;
		// The label with byte 167 must measure wider than the one without it, which shows the
		// glyph has width; the draw call passes if it throws nothing.
		assertTrue(game.engine.measureMaxWidth(font, label, 240) > game.engine.measureMaxWidth(font, "SPA".getBytes(), 240));
		game.engine.drawTextLine(game.g, font, label, 0, 0);
	}

	// ---- job 3: sound prompt ----

	@Test
	public void soundPromptSetsSoundAndOpensMainMenu() throws Exception {
		toSoundPrompt();
		assertEquals(Arrays.asList(19, 6, 7), items());
		// soundOn is forced false first, so choosing 6 shows that the item sets sound on rather
		// than leaving a default in place.
		game.logic().soundOn = false;
		game.choose(6);
		game.waitUntil(() -> game.at(3, 100), 60);
		assertTrue(game.logic().soundOn);
		game.stop();

		toSoundPrompt();
		game.choose(7);
		game.waitUntil(() -> game.at(3, 100), 60);
		assertFalse(game.logic().soundOn);
	}

	// ---- job 4: main menu ----

	@Test
	public void mainMenuMovesSelectionAndOpensEachEntry() throws Exception {
		toMainMenu();
		// 106 is absent here; it appears only with a buy setup, as the buy-entry test shows.
		assertEquals(Arrays.asList(21, 22, 23, 24, 39, 25), items());
		assertEquals(21, game.selectedText());
		game.press(game.engine.keyDown);
		assertEquals(22, game.selectedText());
		game.press(game.engine.keyUp);
		game.press(game.engine.keyUp);
		// From 22, the first up goes to 21 and the second wraps to 25.
		assertEquals(25, game.selectedText()); // wraps to the last entry
		game.press(game.engine.keyDown);
		assertEquals(21, game.selectedText());
		game.press(GameEngine.KEY_DIGIT_8); // digit 8 is down, and its release lets go of it
		assertEquals(22, game.selectedText());
		assertEquals(0, game.engine.heldKeyBits[1]);
		game.press(game.engine.keyUp);

		openAndBack(21, 114); // no name yet: name entry
		game.logic().flags |= 0x40000 | 2; // a name exists, wardrobe tutorial seen
		game.logic().newProfile = false; // as after restoring a record
		openAndBack(21, 101);
		openAndBack(22, 108);
		openAndBack(23, 102);
		openAndBack(24, 103);
		openAndBack(39, 104);
		openAndBack(25, 106);

		// Back on main menu 100 opens the exit menu 106, back again returns to 100, and soft-left
		// on 100 also opens 106.
		game.press(game.engine.keyBack);
		game.waitUntil(() -> game.at(3, 106), 60);
		game.press(game.engine.keyBack);
		game.waitUntil(() -> game.at(3, 100), 60);
		game.press(game.engine.keySoftLeft);
		game.waitUntil(() -> game.at(3, 106), 60);
	}

	// ---- job 5: options and reset ----

	@Test
	public void optionsSoundItemsToggleSoundAndStayOpen() throws Exception {
		toMainMenu();
		game.choose(23);
		game.waitUntil(() -> game.at(3, 102), 60);
		// The options menu opens on item 6.
		assertEquals(6, game.selectedText()); // heading 34 is skipped
		game.choose(7);
		game.frames(5);
		assertFalse(game.logic().soundOn);
		assertTrue(game.at(3, 102));
		// Up puts 6 under the cursor, so choose presses fire without moving down.
		game.press(game.engine.keyUp);
		game.choose(6);
		game.frames(5);
		assertTrue(game.logic().soundOn);
		assertTrue(game.at(3, 102));
	}

	@Test
	public void resetYesClearsProgressAndAsksLanguageNoKeepsIt() throws Exception {
		// With two languages, reset's yes must go back to the language menu; choosing 12 and then
		// 7 reaches the main menu with sound off.
		game = GameHarness.startGame("C2M-LangList", "en-GB,fr-FR");
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 160), 60);
		game.choose(12);
		game.waitUntil(() -> game.at(3, 99), 60);
		game.choose(7);
		game.waitUntil(() -> game.at(3, 100), 60);
		GameLogic l = game.logic();
		giveProgress(l);
		openReset();
		// The reset question opens with yes (4) highlighted, so choosing no needs a move down.
		assertEquals(4, game.selectedText());
		game.choose(5); // no
		game.waitUntil(() -> game.at(3, 102), 60);
		assertEquals(500, l.levelResults[3]);
		assertEquals(0x40000 | 6, l.flags);
		assertEquals("ZOE_______", new String(l.buffer));

		openResetFromOptions();
		game.choose(4); // yes
		// With two languages, yes clears progress and asks for the language again.
		game.waitUntil(() -> game.at(3, 160), 60);
		assertResetDone(l);
		assertEquals(-1, l.level);
		game.choose(11);
		// After that language choice the game returns to options 102, not to the main menu, and
		// level becomes 0 for item 11.
		game.waitUntil(() -> game.at(3, 102), 60);
		assertEquals(0, l.level);
	}

	@Test
	public void resetYesWithOneLanguageReturnsToOptions() throws Exception {
		toMainMenu();
		GameLogic l = game.logic();
		giveProgress(l);
		openReset();
		game.choose(4);
		// With one language there is no language menu, so yes returns straight to options and
		// level stays 0.
		game.waitUntil(() -> game.at(3, 102), 60);
		assertResetDone(l);
		assertEquals(0, l.level);
	}

	// ---- job 6: help and about ----

	@Test
	public void helpTopicsOpenScrollableTextAndAboutShowsCredits() throws Exception {
		toMainMenu();
		game.choose(24);
		game.waitUntil(() -> game.at(3, 103), 60);
		assertEquals(Arrays.asList(36, 37, 38, 40), items());
		int[] topics = { 36, 37, 38, 40 };
		// popups[i] is the screen that topics[i] opens.
		int[] popups = { 120, 121, 122, 127 };
		for (int i = 0; i < 4; i++) {
			int popup = popups[i];
			game.choose(topics[i]);
			game.waitUntil(() -> game.at(3, popup), 60);
			SlotLayout text = game.logic().popupLayout;
			assertNotNull(text);
			if (i == 0) {
				// the texts fit a 240x320 screen: shrink the text box to a 16 px window, as on a
				// small screen, so that the text is longer than its box
				text.data[text.anchor + 7] = 16;
				game.press(game.engine.keyDown);
				int down = scroll(text);
				assertTrue(down > 0);
				game.press(game.engine.keyUp);
				assertTrue(scroll(text) < down);
				for (int k = 0; k < 20; k++) {
					game.press(game.engine.keyDown);
				}
				// The largest scroll offset is contentSize less the 16 px box, and 20 presses are
				// more than enough to reach it.
				assertEquals(text.contentSize - 16, scroll(text)); // stops at the end
			}
			assertTrue(game.at(3, popup));
			game.press(game.engine.keyBack);
			game.waitUntil(() -> game.at(3, 103), 60);
			// Back from a topic clears popupLayout.
			assertNull(game.logic().popupLayout);
		}
		game.press(game.engine.keyBack);
		game.waitUntil(() -> game.at(3, 100), 60);
		game.choose(39);
		game.waitUntil(() -> game.at(3, 104), 60);
		assertNotNull(game.logic().popupLayout);
	}

	// ---- job 7: exit ----

	@Test
	public void exitYesShowsGoodbyeThenQuitsTheMidlet() throws Exception {
		toMainMenu();
		game.choose(25);
		game.waitUntil(() -> game.at(3, 106), 60);
		assertEquals(Arrays.asList(4, 5), items());
		game.choose(5); // no
		game.waitUntil(() -> game.at(3, 100), 60);
		game.choose(25);
		game.waitUntil(() -> game.at(3, 106), 60);
		game.choose(4); // yes
		game.waitUntil(() -> game.at(3, 173), 60); // the demo's upsell first
		assertNotNull(game.logic().popupLayout);
		game.press(game.engine.keyFire);
		game.waitUntil(() -> game.at(3, 171), 60);
		// The clock starts when 171 settles, so the check below measures the game's 3 s exit
		// timer.
		long shown = System.currentTimeMillis();
		game.frames(5);
		assertTrue("quit before 3 s", game.engine.running);
		// play steps frames at the engine's pace for wall time, for up to 5 s in all.
		for (long end = shown + 5000; game.engine.running && System.currentTimeMillis() < end;) {
			game.play(100);
		}
		assertFalse("still running 5 s after 171", game.engine.running);
		assertTrue(System.currentTimeMillis() - shown >= 3000);
		// Quitting drops the logic object and destroys the MIDlet through the host.
		assertNull(game.engine.logic);
		assertTrue("MIDlet not destroyed", destroyed(game.midlet));
	}

	// ---- job 8: buy entry ----

	@Test
	public void buyEntryShownOnlyWithBuySetupAndUrl() throws Exception {
		// A buy setup of "menu" together with a URL for the language in use adds item 106 before
		// 25, and choosing it opens screen 170.
		toMainMenu("C2M-BuySetup", "menu", "C2M-URL-en-GB", "http://example.com/buy");
		assertEquals(Arrays.asList(21, 22, 23, 24, 39, 106, 25), items());
		game.choose(106);
		game.waitUntil(() -> game.at(3, 170), 60);
		game.stop();

		toMainMenu();
		assertFalse(items().contains(106));
		assertFalse(items().contains(105));
	}

	// ---- job 9: harmless mistakes ----

	@Test
	public void backOnSoundPromptAndKeysDuringTransitionsDoNothing() throws Exception {
		// At the sound prompt, down moves from 6 to 7, while soft-left and back change nothing;
		// soundOn keeps its default of true.
		toSoundPrompt();
		game.press(game.engine.keyDown);
		game.press(game.engine.keySoftLeft);
		game.press(game.engine.keyBack);
		game.frames(10);
		assertTrue(game.describe(), game.at(3, 99));
		assertEquals(7, game.selectedText());
		assertTrue(game.logic().soundOn);

		game.choose(7);
		int keys = 0;
		int[] codes = { game.engine.keyDown, game.engine.keyFire, game.engine.keyBack, game.engine.keySoftLeft };
		// Keeps pressing the four keys in turn while the menu transition runs; each press must
		// land while transitionPhase is not 0, with at most 80 presses.
		while (!game.at(3, 100)) {
			assertTrue(game.describe(), game.logic().transitionPhase != 0 && keys < 80);
			game.press(codes[keys++ % 4]);
		}
		// More than three presses means each of the four codes was tried during the transition,
		// and selection 21 shows that none of them moved the cursor.
		assertTrue(keys > 3);
		assertEquals(21, game.selectedText());
		game.frames(10);
		assertTrue(game.describe(), game.at(3, 100));
	}

	// ---- helpers ----

	/** One language (no menu 160), stopped at the sound prompt. */
	private void toSoundPrompt() throws Exception {
		game = GameHarness.startGame("C2M-LangList", "en-GB");
		game.skipSplash();
		game.waitUntil(() -> game.at(3, 99), 60);
	}

	/** One language, sound off, at the main menu. */
	private void toMainMenu(String... props) throws Exception {
		game = GameHarness.toMainMenu(false, props);
	}

	/**
	 * Each main menu entry must open its screen, and back must return to 100.
	 */
	private void openAndBack(int item, int menu) {
		game.choose(item);
		game.waitUntil(() -> game.at(3, menu), 60);
		game.press(game.engine.keyBack);
		game.waitUntil(() -> game.at(3, 100), 60);
	}

	private void openReset() {
		game.choose(23);
		game.waitUntil(() -> game.at(3, 102), 60);
		openResetFromOptions();
	}

	private void openResetFromOptions() {
		game.choose(35);
		game.waitUntil(() -> game.at(3, 113), 60);
	}

	/**
	 * Each value differs from the default that assertResetDone checks, so reset yes must change
	 * all of them while no must leave them alone.
	 */
	private static void giveProgress(GameLogic l) {
		l.levelResults[0] = 900 | 0x60000000;
		l.levelResults[3] = 500;
		l.flags = 0x40000 | 6;
		l.piecesCleared = 42;
		l.currentOutfit[2] = 47;
		l.itemTable[4 + 1] = 1;
		System.arraycopy("ZOE_______".getBytes(), 0, l.buffer, 0, 10);
	}

	private static void assertResetDone(GameLogic l) {
		assertEquals(0, l.levelResults[0]);
		for (int i = 1; i < 32; i++) {
			assertEquals("levelResults[" + i + "]", -1, l.levelResults[i]);
		}
		assertEquals(0, l.flags);
		assertEquals(0, l.piecesCleared);
		// The default for slot 2 is 20 * 2 = 40.
		assertEquals(40, l.currentOutfit[2]);
		assertEquals(0, l.itemTable[4 + 1]);
		assertEquals("PUZLITO___", new String(l.buffer));
	}

	/** Text ids of the open menu's items, in order. */
	private List<Integer> items() {
		GameLogic l = game.logic();
		int[] ids = (int[]) GameHarness.get(l, "menuItems");
		List<Integer> out = new ArrayList<Integer>();
		// menuTable[menuEntry + 7] and [menuEntry + 8] are the first and last indexes into
		// menuItems, taken in steps of 2; a start of -1 gives an empty list.
		for (int i = l.menuTable[l.menuEntry + 7]; i != -1 && i <= l.menuTable[l.menuEntry + 8]; i += 2) {
			out.add(ids[i]);
		}
		return out;
	}

	private int splashStage() {
		return (Integer) GameHarness.get(game.engine, "splashState");
	}

	private static int corner(Image shot) {
		int[] px = new int[1];
		// Reads one pixel at (0, 0) and masks off the alpha byte.
		shot.getRGB(px, 0, 1, 0, 0, 1, 1);
		return px[0] & 0xFFFFFF;
	}

	private static int scroll(SlotLayout layout) {
		return (Integer) GameHarness.get(layout, "scrollOffset");
	}

	private static boolean destroyed(MIDlet midlet) throws Exception {
		// The field is looked up on MIDlet.class because it is declared there, and GameHarness.get
		// searches only the object's own class.
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(midlet);
	}
}
