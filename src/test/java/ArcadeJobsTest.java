import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Issue 10's jobs on the first arcade level (chapter 1, level 1), reached by play: main menu
 * Play, name entry, map, level select. Where a known layout is needed the test writes colours
 * into GameLogic.boardCells (36 cells of 11 ints: 0 colour, 1 its copy, 2 kind, 9 part); the
 * moves themselves go in as key presses. Level 1 has 4 colours and only single pieces.
 */
public class ArcadeJobsTest {
	/** No run of three; flipping row 2, columns 2-3 makes 0 0 0 there. 3s in a 2x2 at the bottom right. */
	private static final String[] BOARD = { "123123", "231231", "001022", "312310", "123133", "231233" };

	private GameHarness game;
	private GameLogic l;
	private GameEngine e;

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void loadingTheLevelFillsTheBoardFromItsTuningWithoutRuns() throws Exception {
		startLevel();
		assertEquals(1, l.mode); // arcade
		// resource 6, record 0: bar 600, drain 1 unit per 250 ms, 4 colours, no 2-cell or 2x2 pieces
		assertEquals(600, get("energyCapacity"));
		assertEquals(250, get("drainIntervalMs"));
		assertEquals(4, get("colorCount"));
		// energyScaled keeps whole units above bit 16, and 200 is a third of the 600 capacity.
		assertEquals("the bar starts one-third full", 200, get("energyScaled") >> 16);
		// 396 is 36 cells of 11 ints. Row r, column c starts at r * 66 + c * 11.
		for (int cell = 0; cell < 396; cell += 11) {
			int colour = cells()[cell];
			assertTrue("cell " + cell / 11 + " holds colour " + colour, colour >= 0 && colour < 4);
			assertEquals(0, cells()[cell + 2]);
		}
		assertEquals("runs of three at the start:\n" + dump(), 0, runs());
	}

	@Test
	public void selectionMovesSnapsToBlocksGrowsAndRefusesBadShapes() throws Exception {
		startLevel();
		setBoard(BOARD);
		block(1, 0, 2); // a horizontal 2-cell block on row 1, columns 0-1
		game.press(e.keyLeft); // at the edge: stays
		assertSelection(0, 0, 1, 1);
		game.press(e.keyRight);
		assertSelection(1, 0, 2, 1);
		game.press(e.keyDown); // onto the block's right half: takes the whole block
		assertSelection(0, 1, 2, 2);
		game.press(e.keyUp);
		assertSelection(1, 0, 2, 1);

		game.press(e.keyFire);
		assertTrue("fire switches to resizing", l.altTheme);
		game.press(e.keyRight);
		game.press(e.keyRight);
		assertSelection(1, 0, 4, 1);
		game.press(e.keyUp); // a square above row 0 would leave the board
		assertSelection(1, 0, 4, 1);
		game.press(e.keyDown); // a 3x3 square would cut the block on row 1
		assertSelection(1, 0, 4, 1);
		game.press(e.keyFire);
		assertFalse(l.altTheme);
		assertEquals("a strip commits as a flip", 4, l.requestedCode);
	}

	@Test
	public void flippingARowOrColumnStripMirrorsItAndCountsTheMove() throws Exception {
		startLevel();
		setBoard(BOARD);
		selectAndCommit(1, 3, e.keyRight, 3); // row 3, columns 1-4: 1 2 3 1
		game.waitUntil(() -> l.currentCode == 4, 10);
		waitForPlay();
		assertArrayEquals(new int[] { 1, 3, 2, 1 }, new int[] { colour(3, 1), colour(3, 2), colour(3, 3), colour(3, 4) });
		assertEquals(1, l.movesUsed);

		selectAndCommit(5, 0, e.keyDown, 2); // column 5, rows 0-2: 3 1 2
		waitForPlay();
		assertArrayEquals(new int[] { 2, 1, 3 }, new int[] { colour(0, 5), colour(1, 5), colour(2, 5) });
		assertEquals(2, l.movesUsed);
		assertEquals(3, colour(3, 0)); // the rest stays
	}

	@Test
	public void rotatingASquareTurnsItAQuarterPerStep() throws Exception {
		startLevel();
		setBoard(BOARD);
		selectSquare(0, 0); // 1 2 / 2 3
		game.press(e.keyFire);
		assertEquals(5, l.currentCode);
		game.waitUntil(() -> l.currentCode == 11, 10);
		assertEquals(90, l.turnAngle);
		assertArrayEquals(new int[] { 2, 1, 3, 2 }, square(0, 0));
		assertEquals("a turn counts once, when it ends", 0, l.movesUsed);
		// The turn waits 750 ms of wall time, so stepping by frames alone would not reach it.
		waitFor(() -> l.currentCode == 11 && l.turnAngle == 180, 2000); // after 750 ms it turns on
		assertEquals(180, l.targetAngle);
		assertArrayEquals(new int[] { 3, 2, 2, 1 }, square(0, 0));
		game.press(e.keyFire); // stop
		waitForPlay();
		assertEquals(1, l.movesUsed);
		assertArrayEquals(new int[] { 3, 2, 2, 1 }, square(0, 0));

		// a single 2x2 block is selected whole, and fire commits nothing
		block(5, 0, 3);
		int[] before = pieces();
		moveTo(0, 5);
		assertSelection(0, 4, 2, 6);
		game.press(e.keyFire);
		game.press(e.keyFire);
		game.frames(5);
		assertEquals(1, l.currentCode);
		assertEquals(1, l.movesUsed);
		assertArrayEquals(before, pieces());
	}

	@Test
	public void aSquareOfEmptyCellsIsRefusedAndDoesNotTurn() throws Exception {
		startLevel();
		setBoard(BOARD);
		for (int cell : new int[] { 44, 55, 110, 121 }) { // rows 0-1, columns 4-5
			// Both the colour and its copy are set to -1, which marks the cell empty.
			cells()[cell] = cells()[cell + 1] = -1;
		}
		selectSquare(4, 0);
		game.press(e.keyFire);
		game.frames(10);
		assertEquals(1, l.currentCode);
		assertEquals(0, l.turnAngle);
		assertEquals("moves", 0, l.movesUsed);
		assertArrayEquals(new int[] { -1, -1, -1, -1 }, square(0, 4));
	}

	@Test
	public void aRunClearsPiecesFallTheColumnRefillsAndChainsScore() throws Exception {
		startLevel();
		setBoard(BOARD);
		int energy = get("energyScaled") >> 16;
		selectAndCommit(2, 2, e.keyRight, 1); // row 2 becomes 0 0 0 1 2 2
		game.waitUntil(() -> l.currentCode == 10, 20);
		for (int col = 0; col < 6; col++) {
			// 2 * 66 is the start of row 2. A value of 12 at int 6 marks a cell being cleared, and
			// only columns 0-2 should carry it.
			assertEquals("clearing at column " + col, col < 3, cells()[2 * 66 + col * 11 + 6] == 12);
		}
		waitForPlay();
		assertEquals(481, l.score);
		int gain = (get("energyScaled") >> 16) - energy;
		assertTrue("energy gained " + gain, gain > 155 && gain <= 165); // 35 + 55 + 75, less any drain
		for (int col = 0; col < 3; col++) {
			// The cleared cells were on row 2, so rows 0 and 1 each moved down one row.
			assertEquals("fell", BOARD[0].charAt(col) - '0', colour(1, col));
			assertEquals("fell", BOARD[1].charAt(col) - '0', colour(2, col));
			assertTrue("refilled", colour(0, col) >= 0 && colour(0, col) < 4);
		}
		assertEquals("runs after the refill:\n" + dump(), 0, runs());

		// the fall makes a second run (column 0, rows 2-4): a chain, and the score stops at 999999
		setBoard("123123", "331231", "001022", "312310", "323133", "231233");
		// The score sits 600 below the cap, so the chain has to clamp it at 999999.
		l.score = 999999 - 600;
		set("energyScaled", 200 << 16); // two more clears must not fill the bar (charms would land)
		selectAndCommit(2, 2, e.keyRight, 1);
		waitForPlay();
		assertEquals(1, colour(4, 0)); // the top piece of column 0 fell three rows
		assertEquals(2, colour(5, 0));
		assertEquals(999999, l.score);
		assertEquals("runs after the chain:\n" + dump(), 0, runs());

		// a run of three at the end of row 2, with the top of a vertical block next in the scan:
		// the run scores once
		waitForPlay();
		setBoard("123123", "231231", "120300", "312312", "323133", "231232");
		block(4, 0, 1); // column 0, rows 3-4
		l.score = 0;
		set("energyScaled", 200 << 16);
		selectAndCommit(2, 2, e.keyRight, 1); // row 2 becomes 1 2 3 0 0 0
		waitForPlay();
		assertEquals(481, l.score);
	}

	@Test
	public void aFullBarBringsTheCharmsAndAnEmptyBarEndsTheLevel() throws Exception {
		startLevel();
		setBoard(BOARD);
		set("energyScaled", (get("energyCapacity") - 100) << 16);
		selectAndCommit(2, 2, e.keyRight, 1); // the clear fills the bar
		game.waitUntil(() -> (Boolean) GameHarness.get(l, "flashEnabled"), 60);
		assertTrue("full bar", get("energyScaled") >> 16 > 595); // 600, less any drain since
		int kinds = 0;
		int quadrants = 0;
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < 6; col++) {
				if (colour(row, col) == 7) {
					kinds |= 1 << cells()[row * 66 + col * 11 + 2];
					// row / 3 * 2 + col / 3 numbers the quadrants 0 to 3. For example, row 4,
					// column 1 gives 2.
					quadrants |= 1 << row / 3 * 2 + col / 3;
				}
			}
		}
		// 0x1E0 has bits 5 to 8 set, one for each charm kind.
		assertEquals("charm quarters 5 to 8:\n" + dump(), 0x1E0, kinds);
		assertEquals("one charm per quadrant:\n" + dump(), 0xF, quadrants);
		assertEquals(84, l.shownDialog); // the charm tutorial on the first level
		closeDialog();

		set("energyScaled", 1 << 16);
		waitFor(() -> l.currentCode == 15, 1000); // game over: stone spreads over the board
		game.waitUntil(() -> l.currentCode == 12, 100);
		for (int cell = 0; cell < 396; cell += 11) {
			assertEquals("stone", 17, cells()[cell + 6]);
		}
		game.waitUntil(() -> game.at(3, 118), 100);
	}

	@Test
	public void finishingTheLastCharmCompletesTheLevelStoresTheResultAndUnlocksTheNext() throws Exception {
		startLevel();
		assertEquals(-1, l.levelResults[1]);
		for (int set = 1; set <= 2; set++) {
			// the bar fills by a run, and the game places a set of charms
			waitForPlay();
			setBoard(BOARD);
			set("energyScaled", (get("energyCapacity") - 100) << 16);
			selectAndCommit(2, 2, e.keyRight, 1);
			game.waitUntil(() -> (Boolean) GameHarness.get(l, "flashEnabled"), 60);
			if (l.shownDialog != -1) {
				closeDialog();
			}
			waitForPlay();
			// the set moved to known places: quarters 6 and 8 at (0,2), (1,2); turning the square
			// at (0,0) brings 7 and 8 round to (0,1), (1,1) as 5 and 7
			setBoard(BOARD);
			charm(0, 0, 7);
			charm(0, 1, 8);
			charm(0, 2, 6);
			charm(1, 2, 8);
			selectSquare(0, 0);
			game.press(e.keyFire);
			game.waitUntil(() -> l.currentCode == 11, 10);
			game.press(e.keyFire);
			// The loop variable changes on each pass, so the lambda gets this copy.
			int cleared = set;
			game.waitUntil(() -> get("badgeCount") == cleared, 30); // the badge counts each set
			if (set == 1) { // the first set's burst drops pieces into its column
				game.waitUntil(() -> queuedColumn() != -1, 15);
				assertEquals(1, queuedColumn());
			}
		}
		game.waitUntil(() -> l.currentCode == 14, 30);
		int score = l.score;
		game.waitUntil(() -> game.at(3, 119), 150); // level 1 wins an item
		// The stored result puts the rating bits above the score.
		assertEquals("score and top rating", score | 0x60000000, l.levelResults[0]);
		assertEquals("level 2 unlocked", 0, l.levelResults[1]);
	}

	@Test
	public void pauseMenuContinuesRestartsOrQuitsToTheMap() throws Exception {
		startLevel();
		int[] board = pieces();
		l.score = 777;
		game.press(e.keySoftLeft);
		game.waitUntil(() -> game.at(2, 51), 30);
		game.choose(58); // Continue
		game.waitUntil(() -> game.at(1, 1), 30);
		assertArrayEquals(board, pieces());
		assertEquals(777, l.score);

		game.press(e.keySoftLeft);
		game.waitUntil(() -> game.at(2, 51), 30);
		game.choose(59); // Restart
		game.waitUntil(() -> game.at(2, 52), 30);
		game.choose(4); // yes
		game.waitUntil(() -> game.at(1, 1), 30);
		assertEquals(0, l.score);
		assertFalse("a new board", Arrays.equals(board, pieces()));

		game.press(e.keySoftLeft);
		game.waitUntil(() -> game.at(2, 51), 30);
		game.choose(60); // Quit
		game.waitUntil(() -> game.at(2, 53), 30);
		game.choose(4); // yes
		game.waitUntil(() -> game.at(3, 115), 30);
	}

	// ---------------------------------------------------------------- helpers

	/** Main menu Play, name entry (one letter), map, level 1; closes the first tutorial dialog. */
	private void startLevel() throws Exception {
		game = GameHarness.toMainMenu(false);
		e = game.engine;
		l = game.logic();
		game.choose(21); // Play: no name yet, so name entry
		game.waitUntil(() -> game.at(3, 114), 60);
		// Dialogs are closed one by one, up to 10. Dialog 96 is the name entry.
		for (int i = 0; i < 10 && l.shownDialog != -1; i++) {
			if (l.shownDialog == 96) {
				game.press(e.keyUp); // the name "A"
			}
			game.press(e.keyFire);
			game.frames(6);
		}
		game.waitUntil(() -> game.at(3, 115), 60);
		game.press(e.keyFire); // chapter 1
		game.waitUntil(() -> game.at(3, 116), 60);
		game.press(e.keyFire); // level 1
		game.waitUntil(() -> game.at(1, 1), 60);
		assertEquals(83, l.shownDialog); // tutorial 'S' on the first level
		closeDialog();
	}

	private void closeDialog() {
		// Fire is pressed only once the dialog's animation has stopped. The wait then covers the
		// closing animation too.
		game.waitUntil(() -> get("dialogAnimation") == 0, 60);
		game.press(e.keyFire);
		game.waitUntil(() -> l.shownDialog == -1 && get("dialogAnimation") == 0, 60);
	}

	/** Steps until the move has run its course and the board takes keys again. */
	private void waitForPlay() {
		// Play has resumed only when both codes are back at 1, menu 1 has settled, and nothing is
		// queued to fall.
		game.waitUntil(() -> l.currentCode == 1 && l.requestedCode == 1 && game.at(1, 1) && !falling(), 200);
	}

	private boolean falling() {
		return queuedColumn() != -1;
	}

	/** Steps at the engine's pace until the condition holds, for the game's clock-driven waits. */
	private void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		// Each 20 ms sleep lets the game's wall clock move between steps. On failure the message
		// carries the game's current state.
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in " + ms + " ms: " + game.describe());
			}
			game.frames(1);
		}
	}

	private void assertSelection(int col, int row, int endCol, int endRow) {
		assertEquals("selection", col + "," + row + "-" + endCol + "," + endRow,
				l.selectionCol + "," + l.selectionRow + "-" + l.endCol + "," + l.endRow);
	}

	/** Moves the one-cell selection to (col, row) with the direction keys. */
	private void moveTo(int col, int row) {
		// Each loop stops after 6 presses, the board's width and height.
		for (int i = 0; i < 6 && l.selectionCol < col; i++) game.press(e.keyRight);
		for (int i = 0; i < 6 && l.selectionCol > col; i++) game.press(e.keyLeft);
		for (int i = 0; i < 6 && l.selectionRow < row; i++) game.press(e.keyDown);
		for (int i = 0; i < 6 && l.selectionRow > row; i++) game.press(e.keyUp);
	}

	/** Selects the cell at (col, row), grows it by steps in one direction and commits. */
	private void selectAndCommit(int col, int row, int key, int steps) {
		moveTo(col, row);
		game.press(e.keyFire);
		for (int i = 0; i < steps; i++) game.press(key);
		game.press(e.keyFire);
	}

	/** Selects the 2x2 square with its top left at (col, row), not yet committed. */
	private void selectSquare(int col, int row) {
		moveTo(col, row);
		game.press(e.keyFire);
		game.press(e.keyRight);
		game.press(e.keyDown);
		assertSelection(col, row, col + 2, row + 2);
	}

	private int[] cells() {
		return (int[]) GameHarness.get(l, "boardCells");
	}

	/** Colour, kind and part of every cell (what the board holds, without animation state). */
	private int[] pieces() {
		// There are 36 cells with 3 ints each.
		int[] p = new int[108];
		for (int i = 0; i < 36; i++) {
			p[i * 3] = cells()[i * 11];
			p[i * 3 + 1] = cells()[i * 11 + 2];
			p[i * 3 + 2] = cells()[i * 11 + 9];
		}
		return p;
	}

	/** The column of the first piece waiting above the board to fall in, or -1. */
	private int queuedColumn() {
		int[] queue = (int[]) GameHarness.get(l, "fallingCells");
		for (int cell = 0; cell < 396; cell += 11) {
			if (queue[cell] != -1) {
				// This gives the column within the row. For example, cell 143 gives 143 % 66 = 11,
				// which is column 1.
				return cell % 66 / 11;
			}
		}
		return -1;
	}

	private int colour(int row, int col) {
		return cells()[row * 66 + col * 11];
	}

	/** Colours of the 2x2 square at (row, col): top left, top right, bottom left, bottom right. */
	private int[] square(int row, int col) {
		return new int[] { colour(row, col), colour(row, col + 1), colour(row + 1, col), colour(row + 1, col + 1) };
	}

	/** Writes single pieces of the given colours (digits, top row first). */
	private void setBoard(String... rows) {
		int[] b = cells();
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 6; c++) {
				int o = r * 66 + c * 11;
				// The colour and its copy are written together so they agree, and each cell is
				// reset to a single piece, part 0.
				b[o] = b[o + 1] = rows[r].charAt(c) - '0';
				b[o + 2] = 0;
				b[o + 9] = 0;
			}
		}
	}

	/** Makes a block of the given kind (1 vertical, 2 horizontal, 3 square) whose anchor (bottom left) is at (row, col). */
	private void block(int row, int col, int kind) {
		int[] b = cells();
		int o = row * 66 + col * 11;
		// The array holds pairs of cell offset and part number. o + 11 is the cell to the right, o
		// - 66 the cell above, and o - 55 the cell above and to the right.
		int[] parts = kind == 1 ? new int[] { o, 0, o - 66, 2 }
				: kind == 2 ? new int[] { o, 0, o + 11, 1 } : new int[] { o, 0, o + 11, 1, o - 66, 2, o - 55, 3 };
		for (int i = 0; i < parts.length; i += 2) {
			// Every part takes the anchor's existing colour.
			b[parts[i]] = b[parts[i] + 1] = b[o];
			b[parts[i] + 2] = kind;
			b[parts[i] + 9] = parts[i + 1];
		}
	}

	private void charm(int row, int col, int kind) {
		int o = row * 66 + col * 11;
		cells()[o] = cells()[o + 1] = 7;
		cells()[o + 2] = kind;
	}

	private String dump() {
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < 6; r++) {
			for (int c = 0; c < 6; c++) {
				s.append(colour(r, c)).append('/').append(cells()[r * 66 + c * 11 + 2]).append(' ');
			}
			s.append('\n');
		}
		return s.toString();
	}

	/** Straight runs of three or more pieces of one colour, as the game counts them (a block once). */
	private int runs() {
		int[] b = cells();
		int n = 0;
		for (int line = 0; line < 2; line++) {
			for (int a = 0; a < 6; a++) {
				int count = 0;
				// -2 matches no colour, not even -1 for an empty cell.
				int colour = -2;
				for (int i = 0; i < 6; i++) {
					int o = line == 0 ? a * 66 + i * 11 : i * 66 + a * 11;
					int kind = b[o + 2];
					// Pass 0 scans rows and pass 1 scans columns. Only blocks lying along the line
					// (kind 2 in rows, kind 1 in columns) continue a run. Squares and empty cells
					// break it.
					if (b[o] == -1 || kind != 0 && kind != 2 - line) {
						count = 0;
						colour = -2;
						continue;
					}
					if (b[o] != colour) {
						colour = b[o];
						count = 0;
					}
					// Only part 0 of a block counts, so a 2-cell block adds one to the run.
					if (kind == 0 || b[o + 9] == 0) {
						count++;
					}
					// Counting at exactly 3 scores a run once, however long it grows.
					if (count == 3) {
						n++;
					}
				}
			}
		}
		return n;
	}

	private int get(String field) {
		// A field that is not an Integer throws ClassCastException here.
		return (Integer) GameHarness.get(l, field);
	}

	private void set(String field, Object value) {
		try {
			// Only fields declared on GameLogic itself can be found.
			Field f = GameLogic.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(l, value);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
