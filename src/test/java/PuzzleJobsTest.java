import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue 11: the puzzle level of chapter 1 (selectedChapter 0, selectedLevel 3, mode 2), started from level
 * select 116. Its layout (resource 7, world 0) is the bottom row 0 0 1 0 1 1 with a limit of 8
 * moves, silver at 4 and gold at 2 or fewer.
 */
public class PuzzleJobsTest {
	private GameHarness game;
	private GameLogic l;
	private GameEngine e;

	@Before
	public void startPuzzleLevel() throws Exception {
		game = GameHarness.toMainMenu(false);
		l = game.logic();
		e = game.engine;
		// a profile with a name, and chapter 1 open up to its puzzle level
		game.toLevelSelect();
		// Text 56 is level 4 of chapter 1, the puzzle level.
		game.choose(56);
		// the one-time tutorial 'W' (87) opens with the level; fire closes it
		game.waitUntil(() -> l.state == 1 && l.transitionPhase == 0 && l.shownDialog == 87 && dialogAnimation() == 0, 200);
		game.press(e.keyFire);
		game.waitUntil(() -> l.shownDialog == -1 && dialogAnimation() == 0, 30);
	}

	@After
	public void stop() {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void levelShowsTheLayoutOfResource7AndNothingRefills() {
		assertEquals(2, l.mode);
		assertEquals(0, l.selectedChapter);
		assertEquals(3, l.selectedLevel);
		int[] expected = layout(0);
		assertEquals("blocks in the layout", 6, Arrays.stream(expected).filter(v -> v != -1).count());
		assertEquals(Arrays.toString(expected), Arrays.toString(values()));
		int[] cells = cells();
		for (int cell = 0; cell < 36; cell++) {
			if (expected[cell] != -1) {
				// Each cell takes 11 ints: its colour at +0 and its kind at +2. Kind 0 is the
				// single block that layout() checks for.
				assertEquals("kind of cell " + cell, 0, cells[cell * 11 + 2]);
			}
		}
		// the cursor starts on the first block
		assertEquals(0, l.selectionCol);
		// Cells are numbered row * 6 + col. Row 5 is the bottom row, cells 30 to 35.
		assertEquals(5, l.selectionRow);
		// After 40 frames the board must be unchanged.
		game.frames(40);
		assertEquals("no refill", Arrays.toString(expected), Arrays.toString(values()));
	}

	@Test
	public void flipMirrorsTheStripCountsAMoveAndClearsWithoutRefill() {
		// Columns 3 to 5 hold 0 1 1, mirrored to 1 1 0. The row becomes 0 0 1 1 1 0, with a run of
		// three at columns 2 to 4.
		flip(3, 5);
		assertEquals("strip 0 1 1 mirrored", "[0, 0, 1, 1, 1, 0]", Arrays.toString(bottomRow()));
		settleMove();
		assertEquals(1, l.movesUsed);
		assertEquals("the run of three cleared", "[0, 0, -1, -1, -1, 0]", Arrays.toString(bottomRow()));
		int[] values = values();
		// Rows 0 to 4 stay empty, since nothing falls in.
		for (int cell = 0; cell < 30; cell++) {
			assertEquals("no refill at cell " + cell, -1, values[cell]);
		}
		assertTrue("still playing: " + game.describe(), l.state == 1 && l.currentCode == 1);
	}

	@Test
	public void clearingTheBoardInTwoMovesRatesGoldStoresTheResultAndWinsAnItem() {
		flip(3, 5);
		settleMove();
		// Columns 2 to 5 hold -1 -1 -1 0 and become 0 -1 -1 -1. The three zeros at columns 0 to 2
		// then clear.
		flip(2, 5);
		settleMove();
		game.waitUntil(() -> l.shownDialog == 91 && dialogAnimation() == 0, 200); // gold, with an item
		assertEquals(2, l.movesUsed);
		assertEquals("[-1, -1, -1, -1, -1, -1]", Arrays.toString(bottomRow()));
		int stored = l.levelResults[3];
		assertEquals("gold flag bits", 0x60000000, stored & 0xE0000000);
		// The top 3 bits hold the rating and the low 29 bits hold the score.
		assertEquals("score stored with the flags", l.score, stored & 0x1FFFFFFF);
		assertTrue("gold gain in the score: " + l.score, l.score >= 1200);
		assertEquals("next level opened", 0, l.levelResults[4]);
		assertTrue(l.hasWonItem);
		assertEquals("item claimed", 1, l.itemTable[l.wonItemOffset + 1]);
		assertEquals("item of chapter 1", 0, l.itemTable[l.wonItemOffset + 2]);
		assertEquals("item of level 4", 3, l.itemTable[l.wonItemOffset + 3]);
		game.press(e.keyFire);
		game.waitUntil(() -> game.at(3, 119), 120);
	}

	@Test
	public void clearingTheBoardInFourMovesRatesSilverWithoutAnItem() {
		flip(1, 2); // 0 1 0 0 1 1: no run
		settleMove();
		flip(1, 2); // back to 0 0 1 0 1 1
		settleMove();
		flip(3, 5);
		settleMove();
		flip(2, 5);
		settleMove();
		game.waitUntil(() -> l.shownDialog == 89 && dialogAnimation() == 0, 200); // silver
		assertEquals(4, l.movesUsed);
		assertEquals("silver flag bit", 0x40000000, l.levelResults[3] & 0xE0000000);
		assertEquals(false, l.hasWonItem);
		game.press(e.keyFire);
		game.waitUntil(() -> game.at(3, 117), 120);
	}

	@Test
	public void reachingTheMoveLimitEndsInGameOver() {
		// flip(1, 2) swaps columns 1 and 2, alternating between 0 1 0 0 1 1 and 0 0 1 0 1 1.
		// Neither row holds a run, so each move only counts.
		for (int move = 1; move < 8; move++) {
			flip(1, 2);
			settleMove();
			assertEquals(move, l.movesUsed);
			assertTrue("still playing after " + move + " moves: " + game.describe(), l.state == 1 && l.currentCode == 1);
		}
		flip(1, 2); // the eighth move reaches the limit
		settleMove();
		// Code 15 is the loss request.
		assertEquals(15, l.requestedCode);
		game.waitUntil(() -> game.at(3, 118), 400);
		assertEquals("no result stored", 0, l.levelResults[3]);
		assertEquals("next level still locked", -1, l.levelResults[4]);
	}

	/** Selects the bottom-row strip fromCol..toCol with the keys and commits it. */
	private void flip(int fromCol, int toCol) {
		// endCol is exclusive, so fromCol + 1 means a single cell is selected. At most 12 presses
		// are tried.
		for (int i = 0; i < 12 && !(l.selectionCol == fromCol && l.endCol == fromCol + 1); i++) {
			game.press(l.selectionCol > fromCol ? e.keyLeft : e.keyRight);
		}
		assertEquals("cursor on the bottom row", 5, l.selectionRow);
		assertEquals("single cell at " + fromCol, fromCol + 1, l.endCol);
		game.press(e.keyFire); // resize mode
		// Grows the strip until its exclusive end reaches toCol + 1, with at most 6 presses.
		for (int i = 0; i < 6 && l.endCol < toCol + 1; i++) {
			game.press(e.keyRight);
		}
		assertEquals(toCol + 1, l.endCol);
		game.press(e.keyFire); // commit
	}

	/** Waits until the move has resolved: play again, or win (13, 14) or loss (15). */
	private void settleMove() {
		// && binds tighter than ||: back in play, or any request from 13 to 15.
		game.waitUntil(() -> l.currentCode == 1 && l.requestedCode == 1 || l.requestedCode >= 13 && l.requestedCode <= 15, 300);
	}

	private int dialogAnimation() {
		return (Integer) GameHarness.get(l, "dialogAnimation");
	}

	private int[] cells() {
		return (int[]) GameHarness.get(l, "boardCells");
	}

	/** The colour of each of the 36 cells, -1 when empty. */
	private int[] values() {
		int[] cells = cells();
		int[] values = new int[36];
		for (int cell = 0; cell < 36; cell++) {
			values[cell] = cells[cell * 11];
		}
		return values;
	}

	private int[] bottomRow() {
		return Arrays.copyOfRange(values(), 30, 36);
	}

	/** The colours of resource 7's record for a world, read as loadPuzzleLayout reads it (single blocks only). */
	private int[] layout(int world) {
		byte[] data = GameEngine.loadResourceBytes(e.getResourceString(7));
		// The world's byte sits at bit 32 + world * 8 (bits 32 to 39 for world 0). That byte times
		// 8, plus 96, is the bit position of the world's record.
		int offset = (e.readUnsignedBits(data, 32 + (world << 3), 8) << 3) + 96;
		// These field codes are the ones loadPuzzleLayout uses, and they are kept exactly as they
		// stand.
		int count = e.readSignedBits(data, 327726, offset);
		int[] values = new int[36];
		Arrays.fill(values, -1);
		// the entries follow the seven header fields (5+4+3+10+11+13+5 bits), 11 bits each
		for (int entry = 0, pos = offset + 51; entry < count; entry++, pos += 11) {
			assertEquals("single blocks in world " + world, 0, e.readSignedBits(data, 131081, pos));
			// The cell index is the first field times 6 plus the second, numbered the same way as
			// values().
			values[e.readSignedBits(data, 196608, pos) * 6 + e.readSignedBits(data, 196611, pos)] = e.readSignedBits(data, 196614, pos);
		}
		return values;
	}
}
