import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 9: name entry (114), Play menu (101), progress screen (107), chapter map (115), level
 * select (116) and wardrobe (108/109), driven by keys through GameScreen as the MIDlet runs them.
 */
public class ProfileJobsTest {
	private GameHarness game;
	/**
	 * Cached once the game has reached the main menu, and used by the helpers below.
	 */
	private GameLogic l;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	/** Starts the demo with one language and says no to sound: main menu 100 with Play highlighted. */
	private void toMainMenu() throws Exception {
		game = GameHarness.toMainMenu(false);
		l = game.logic();
	}

	private void key(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			game.press(keyCode);
		}
	}

	private String name() {
		return new String(l.buffer, 0, 10);
	}

	private static String text(GameEngine engine, int id) {
		return new String(engine.getTextBytes(id));
	}

	/** The text as drawn: up to its first zero byte. */
	private static String shown(GameEngine engine, int id) {
		String t = text(engine, id);
		// Assumes the text holds at least one zero byte. Without one, indexOf returns -1 and
		// substring throws.
		return t.substring(0, t.indexOf('\0'));
	}

	private int cursorPos() {
		return (Integer) GameHarness.get(l, "cursorPos");
	}

	/** Enters the default name (Play, five fires: dialogs 95 to 99, then the map) and backs out to Play menu 101. */
	private void toPlayMenu() throws Exception {
		toMainMenu();
		game.choose(21);
		game.waitUntil(() -> game.at(3, 114), 60);
		// Fire moves 95 to 96, then on to 97, 98 and 99. The fifth fire stores the name and opens
		// the map.
		key(game.engine.keyFire, 5);
		game.waitUntil(() -> game.at(3, 115), 60);
		// Back from the map leads to Play menu 101, not the main menu.
		game.press(game.engine.keyBack);
		game.waitUntil(() -> game.at(3, 101), 60);
	}

	/** Waits for an opening or closing dialog to finish (keys are ignored meanwhile). */
	private void dialogSettled() {
		// Polled because keys pressed while a dialog animates are ignored.
		game.waitUntil(() -> (Integer) GameHarness.get(l, "dialogAnimation") == 0, 30);
	}

	@Test
	public void nameEntryEditsRefusesEmptyNameAndStoresItBeforeTheMap() throws Exception {
		toMainMenu();
		GameEngine e = game.engine;
		game.choose(21); // Play without a name
		game.waitUntil(() -> game.at(3, 114), 60);
		// The first dialog is 95. Fire moves on to 96, where the name is edited.
		assertEquals(95, l.shownDialog);
		game.press(e.keyFire);
		assertEquals(96, l.shownDialog);
		assertEquals("PUZLITO___", name());

		game.press(e.keyDown); // P -> Q
		key(e.keyUp, 2); // Q -> P -> O
		assertEquals("OUZLITO___", name());
		// Left from cell 0 wraps to the last cell.
		game.press(e.keyLeft); // wraps to cell 9
		key(e.keyBack, 9); // erases cells 9..1, cursor back on cell 0
		assertEquals("O_________", name());
		// Letters run up to Z, then to '_'.
		key(e.keyDown, 12); // O .. Z, then '_'
		assertEquals("__________", name());
		// A name made only of '_' counts as empty.
		game.press(e.keyFire);
		assertEquals("an empty name is refused", 96, l.shownDialog);
		assertEquals("and the default name comes back", "PUZLITO___", name());

		game.press(e.keyDown); // P -> Q
		game.press(e.keyRight);
		game.press(e.keyUp); // U -> T
		assertEquals("QTZLITO___", name());
		// Each of dialogs 97 to 99 includes the entered name.
		for (int dialog = 97; dialog <= 99; dialog++) {
			game.press(e.keyFire);
			assertEquals(dialog, l.shownDialog);
			assertTrue("text " + dialog + ": " + text(e, dialog), text(e, dialog).contains("QTZLITO"));
		}
		// The name flag 0x40000 is not set until the last fire.
		assertEquals(0, l.flags & 0x40000);
		game.press(e.keyFire);
		game.waitUntil(() -> game.at(3, 115), 60);
		assertEquals(0x40000, l.flags & 0x40000);
		assertEquals(-1, l.shownDialog);
	}

	@Test
	public void playMenuLeadsToMapOrProgressAndToNameEntryWithoutAName() throws Exception {
		toPlayMenu();
		GameEngine e = game.engine;
		game.choose(32);
		game.waitUntil(() -> game.at(3, 115), 60);
		game.press(e.keyBack);
		game.waitUntil(() -> game.at(3, 101), 60);
		game.choose(33);
		game.waitUntil(() -> game.at(3, 107), 60);
		game.press(e.keyBack);
		game.waitUntil(() -> game.at(3, 101), 60);
		// Clearing the name flag sends Play (32) back to name entry.
		l.flags &= ~0x40000;
		game.choose(32);
		game.waitUntil(() -> game.at(3, 114), 60);
	}

	@Test
	public void progressScreenWritesRatedLevelsItemsWonAndPiecesCleared() throws Exception {
		toPlayMenu();
		l.levelResults[0] = 0x20000000 | 900; // bronze
		l.levelResults[1] = 0x40000000 | 800; // silver
		l.levelResults[2] = 0x60000000; // gold
		l.levelResults[3] = 700; // played, no rating
		l.itemTable[1 * 4 + 1] = 1; // two items won besides the eight free ones
		l.itemTable[7 * 4 + 1] = 1;
		l.piecesCleared = 1234;
		game.choose(33);
		game.waitUntil(() -> game.at(3, 107), 60);
		GameEngine e = game.engine;
		// Level 4 was played but not rated, so 3 levels count, not 4.
		assertEquals("levels rated", "3", shown(e, 27));
		// The eight free items are not counted, only the two won here.
		assertEquals("items won", "2", shown(e, 29));
		assertEquals("pieces cleared", "1234", shown(e, 31));

		game.press(e.keyBack);
		game.waitUntil(() -> game.at(3, 101), 60);
		// Zero pieces is written as "0", not as an empty text.
		l.piecesCleared = 0;
		game.choose(33);
		game.waitUntil(() -> game.at(3, 107), 60);
		assertEquals("no pieces cleared yet", "0", shown(e, 31));
	}

	@Test
	public void chapterMapMovesBetweenUnlockedChaptersAndOpensLevelSelectOrDemoUpsell() throws Exception {
		toPlayMenu();
		GameEngine e = game.engine;
		game.choose(32);
		game.waitUntil(() -> game.at(3, 115), 60);
		// A chapter opens when the entry of its first level is not -1. Chapter 2 starts at index
		// 4.
		assertEquals(0, l.levelResults[0]);
		assertEquals(-1, l.levelResults[4]);
		game.press(e.keyRight); // chapter 2 locked: stays on chapter 1
		assertEquals(0, cursorPos());
		game.press(e.keyFire); // one chapter open: its level select
		game.waitUntil(() -> game.at(3, 116), 60);
		assertEquals(0, l.selectedChapter);
		game.press(e.keyBack);
		game.waitUntil(() -> game.at(3, 115), 60);

		l.levelResults[4] = 0; // chapter 2 open, 3 still locked
		game.press(e.keyRight);
		assertEquals(1, cursorPos());
		// Up and down step through the open chapters just as left and right do, wrapping the same
		// way.
		game.press(e.keyDown); // chapter 3 locked: wraps to 1
		assertEquals(0, cursorPos());
		game.press(e.keyLeft); // wraps to the last open chapter
		assertEquals(1, cursorPos());
		game.press(e.keyUp);
		assertEquals(0, cursorPos());
		// In the demo, fire opens level select only while a single chapter is open.
		game.press(e.keyFire); // demo with two chapters open: upsell
		game.waitUntil(() -> game.at(3, 173), 60);
	}

	/**
	 * Starting a level takes many frames, so the test as a whole gets a long timeout.
	 */
	@Test(timeout = 120000)
	public void levelSelectSkipsLockedLevelsAndStartsAnOpenOne() throws Exception {
		toPlayMenu();
		GameEngine e = game.engine;
		game.choose(32);
		game.waitUntil(() -> game.at(3, 115), 60);
		game.press(e.keyFire);
		game.waitUntil(() -> game.at(3, 116), 60);
		assertEquals(53, game.selectedText());
		game.press(e.keyDown); // levels 2 to 4 locked: the cursor cannot reach them
		assertEquals(53, game.selectedText());

		l.levelResults[0] = -1; // every level locked, as in a damaged record: the cursor stays
		game.press(e.keyBack);
		game.waitUntil(() -> game.at(3, 115), 60);
		game.press(e.keyFire);
		game.waitUntil(() -> game.at(3, 116), 60);
		game.press(e.keyDown);
		game.press(e.keyUp);
		assertEquals(53, game.selectedText());
		// Restores level 1 so that the checks below start from the usual state.
		l.levelResults[0] = 0;

		l.levelResults[1] = 0; // open level 2, then reopen the list
		game.press(e.keyBack);
		game.waitUntil(() -> game.at(3, 115), 60);
		game.press(e.keyFire);
		game.waitUntil(() -> game.at(3, 116), 60);
		game.press(e.keyDown);
		assertEquals(54, game.selectedText());
		game.press(e.keyDown); // level 3 still locked: wraps to level 1
		assertEquals(53, game.selectedText());
		game.press(e.keyUp);
		assertEquals(54, game.selectedText());
		game.press(e.keyFire);
		// State 1 with no transition means the level is in play.
		game.waitUntil(() -> l.state == 1 && l.transitionPhase == 0, 120);
		assertEquals(0, l.selectedChapter);
		// Indices are zero-based: level 2 is selectedLevel 1.
		assertEquals(1, l.selectedLevel);
	}

	@Test
	public void wardrobeOffersWonItemsOnlyAndRevertsOrKeepsChanges() throws Exception {
		toMainMenu();
		GameEngine e = game.engine;
		l.itemTable[1 * 4 + 1] = 1; // category 0: item 1 won, items 2 to 4 not
		int[] before = l.currentOutfit.clone();
		game.choose(22);
		game.waitUntil(() -> game.at(3, 108), 60);
		assertEquals('R', l.shownDialog); // first visit tutorial
		dialogSettled();
		game.press(e.keyFire);
		dialogSettled();
		assertEquals(-1, l.shownDialog);

		game.press(e.keyFire); // focus the item grid
		game.press(e.keyRight);
		// Within a category, items are 4 apart in outfit values, so item 1 of category 0 adds 4.
		assertEquals("changing an item changes the outfit at once", before[0] + 4, l.currentOutfit[0]);
		game.press(e.keyRight); // items 2 to 4 are not won: back to item 0
		assertEquals(before[0], l.currentOutfit[0]);
		game.press(e.keyRight);
		assertEquals(before[0] + 4, l.currentOutfit[0]);
		game.press(e.keyBack); // no leaving with changes by back
		game.frames(10);
		assertTrue(game.at(3, 108));

		// Soft-right opens the keep or revert question, 109.
		game.press(e.keySoftRight);
		game.waitUntil(() -> game.at(3, 109), 60);
		game.choose(5); // revert
		game.waitUntil(() -> game.at(3, 100), 60);
		assertArrayEquals(before, l.currentOutfit);
		// Revert also leaves savedOutfit equal to the current outfit.
		assertArrayEquals(l.savedOutfit, l.currentOutfit);

		game.choose(22);
		game.waitUntil(() -> game.at(3, 108), 60);
		// The tutorial is shown on the first visit only.
		assertEquals(-1, l.shownDialog);
		game.press(e.keyFire);
		game.press(e.keyRight);
		game.press(e.keySoftRight);
		game.waitUntil(() -> game.at(3, 109), 60);
		game.choose(4); // keep
		game.waitUntil(() -> game.at(3, 100), 60);
		assertEquals(before[0] + 4, l.currentOutfit[0]);
	}
}
