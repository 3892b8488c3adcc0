import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameLogic
    implements PlayerListener
{
	public int state;
	public int bonus;
	public int level;

	private long elapsedMs;
	private long lastElapsedMs;

	private int originX;
	private int originY;
	private int cellSize;

	private int chanceDouble;
	private int chanceVertical;
	private int chanceHorizontal;

	private boolean checkVerticalRuns;
	private int blockTimerA;
	private int maxVertical;
	private int blockTimerB;

	private int hitTotal;

	private int[] boardCells;

	private int[] bestTimes;

	public Image activeLogoImage;
	private int animationFrame2;

	private int blockCount;
	private int removedCount;
	public long timerStart;
	public long timerEnd;
	private int[] itemStates2;
	public GameEngine canvas;

	public SlotLayout leftLayer;

	private boolean[] cellFlags;
	private int[] cellCache;


	private int[] itemWidth;


	private Image menuBackground;


	private Image arrowSheet;

	private Image cursorImage;

	public int[] currentHash;


	private int[] particleX;
	private int[] particleY;
	private int[] particleSpeedX;
	private int[] particleSpeedY;

	// 棋盘每格占11个int，每行6格（66个int）
	private int computeTileY(int row, int column, int color, int from)
	{
		int index = row * 66 + column * 11;
		if (boardCells[index + 1] == -1 || boardCells[index + 1] == 8)
			return 0;
		// The cell matches when it and its right-hand neighbour both hold the colour, so the count
		// is of stacked same-coloured horizontal pairs. The values -1 and 8 never count.
		if (color == boardCells[index + 1] && (index + 11 < 396 && color == boardCells[(index + 11) + 1] || index + 11 < 396 && boardCells[(index + 11) + 9] == 1 && color == boardCells[(index + 11) + 1] || index + 11 < 396 && boardCells[(index + 11) + 9] == 3 && color == boardCells[(index + 11) + 1]))
		{
			if (index + 11 < 396 && color == boardCells[(index + 11) + 1])
			{
				if ((boardCells[(index + 11) + 2] == 2 || boardCells[(index + 11) + 2] == 3) && (boardCells[(index + 11) + 9] == 0 || boardCells[(index + 11) + 9] == 2))
					return 0;
				if ((boardCells[index + 2] == 2 || boardCells[index + 2] == 3) && (boardCells[index + 9] == 1 || boardCells[index + 9] == 3))
					return 0;
			}
			int above = 0;
			int below = 0;
			// Offset 5 is set on both cells of the pair as they are counted.
			boardCells[index + 5] = 1;
			boardCells[(index + 11) + 5] = 1;
			// from records the direction the call came from, so the upward call never walks back
			// down and the downward call never walks back up.
			if (row > 0 && from != 1) {
				above = computeTileY(row - 1, column, color, 3);
			}
			if (row + 1 < 6 && from != 3) {
				below = computeTileY(row + 1, column, color, 1);
			}
			if (boardCells[index + 2] != 0 && boardCells[index + 9] != 0 || boardCells[(index + 11) + 2] == 1 && boardCells[(index + 11) + 9] != 0) {
				return above + below;
			}
			return above + 1 + below;
		}
		if (color == boardCells[index + 1] && from == 3 && boardCells[index + 2] == 1 && boardCells[index + 9] == 2 && color != boardCells[(index + 11) + 1] || color == boardCells[(index + 11) + 1] && from == 3 && boardCells[(index + 11) + 2] == 1 && boardCells[(index + 11) + 9] == 2 && color != boardCells[index + 1])
			return -1;
		return 0;
	}

	private void placeSegment(int column, int cellIndex, boolean allowHorizontal, boolean allowVertical, boolean allowSquare)
	{
		if (cellCache[column] >= 6)
			return;
		int colOffset = column * 11;
		int rowOffset = cellCache[column] * 66;
		moveCursor(rowOffset + colOffset, column);
		if (allowVertical && blockTimerA < maxVertical && canvas.randomInt(100) < chanceVertical)
		{
			bestTimes[rowOffset + colOffset + 2] = 1;
			bestTimes[rowOffset + colOffset + 9] = 0;
			blockTimerA++;
			moveCursor(rowOffset + colOffset + 66, column);
			bestTimes[rowOffset + colOffset + 66 + 2] = 1;
			bestTimes[rowOffset + colOffset + 66 + 9] = 2;
			// Part 2 of a vertical piece sits one cell higher on screen than its anchor.
			bestTimes[rowOffset + colOffset + 66 + 8] = bestTimes[rowOffset + colOffset + 8] - cellSize;
			cellCache[column]++;
			if (cellIndex >= 66)
			{
				boardCells[cellIndex - 66 + 6] = -1;
				boardCells[cellIndex - 66] = -1;
				removedCount++;
			}
			if (rowOffset - 66 > -1)
				if (bestTimes[(rowOffset - 66) + colOffset + 8] < 0)
					bestTimes[rowOffset + colOffset + 8] = bestTimes[(rowOffset - 66) + colOffset + 8] - cellSize;
		} else if (allowHorizontal && blockTimerA < maxVertical && canvas.randomInt(100) < chanceHorizontal)
		{
			// Horizontal and square pieces also fill column + 1 and bump its cellCache, so they
			// must only be allowed where a right-hand column exists.
			bestTimes[rowOffset + colOffset + 2] = 2;
			bestTimes[rowOffset + colOffset + 9] = 0;
			blockTimerA++;
			colOffset += 11;
			moveCursor(rowOffset + colOffset, column);
			bestTimes[rowOffset + colOffset + 2] = 2;
			bestTimes[rowOffset + colOffset + 9] = 1;
			bestTimes[rowOffset + colOffset + 8] = bestTimes[(rowOffset + colOffset) - 11 + 8];
			cellCache[column + 1]++;
			boardCells[cellIndex + 11 + 6] = -1;
			boardCells[cellIndex + 11] = -1;
			removedCount++;
		} else if (allowSquare && blockTimerB < hitTotal && canvas.randomInt(100) < chanceDouble)
		{
			bestTimes[rowOffset + colOffset + 2] = 3;
			bestTimes[rowOffset + colOffset + 9] = 0;
			blockTimerB++;
			moveCursor(rowOffset + 66 + colOffset, column);
			bestTimes[rowOffset + 66 + colOffset + 2] = 3;
			bestTimes[rowOffset + 66 + colOffset + 9] = 2;
			bestTimes[rowOffset + 66 + colOffset + 8] = bestTimes[rowOffset + colOffset + 8] - cellSize;
			cellCache[column]++;
			if (cellIndex >= 66)
			{
				boardCells[cellIndex - 66 + 6] = -1;
				boardCells[cellIndex - 66] = -1;
				removedCount++;
			}
			colOffset += 11;
			moveCursor(rowOffset + colOffset, column);
			bestTimes[rowOffset + colOffset + 2] = 3;
			bestTimes[rowOffset + colOffset + 9] = 1;
			bestTimes[rowOffset + colOffset + 8] = bestTimes[(rowOffset + colOffset) - 11 + 8] - cellSize;
			cellCache[column + 1]++;
			boardCells[cellIndex + 11 + 6] = -1;
			boardCells[cellIndex + 11] = -1;
			removedCount++;
			moveCursor(rowOffset + 66 + colOffset, column);
			bestTimes[rowOffset + 66 + colOffset + 2] = 3;
			bestTimes[rowOffset + 66 + colOffset + 9] = 3;
			bestTimes[rowOffset + 66 + colOffset + 8] = bestTimes[(rowOffset + colOffset) - 11 + 8] - cellSize;
			cellCache[column + 1]++;
			if (cellIndex >= 66)
			{
				boardCells[(cellIndex - 66 + 11) + 6] = -1;
				boardCells[cellIndex - 66 + 11] = -1;
				removedCount++;
			}
		}
		{
			int slotRow = cellCache[column] * 66;
			int columnBase = column * 11;
			int color = randomCell();
			int tried = 0;
			boolean matched = false;
			int emptyOffset = 0;
			int targetRow = 5;
			// cellCache[column] was already advanced for the upper half of a vertical or square
			// piece, so step back one row to reach its anchor slot.
			if (bestTimes[slotRow + columnBase + 2] == 1)
			{
				slotRow -= 66;
			} else if (bestTimes[slotRow + columnBase + 2] == 3)
			{
				slotRow -= 66;
			}
			for (int n = 0; n < blockCount; n++)
				cellFlags[n] = false;
			// The colour last dropped into this column is excluded up front. A stored colour of 0
			// is never excluded, because of the > 0 test.
			if (itemStates2[column] > 0)
			{
				cellFlags[itemStates2[column]] = true;
				tried++;
			}
			// 从底行向上找本列第一个空格
			for (int offset = 330; offset > -1; offset -= 66)
			{
				emptyOffset = offset;
				if (boardCells[emptyOffset + columnBase + 1] == -1)
					break;
				targetRow--;
			}

			while (true)
			{
				// About 4 times in 10 (values 6 to 9 out of 0 to 9), the least-used free colour is
				// chosen from the counts in itemWidth. Otherwise a random free colour is chosen.
				if (canvas.randomInt(10) > 5)
				{
					int choices = 2;
					for (int candidate = 0; candidate < blockCount; candidate++)
						if (!cellFlags[candidate])
						{
							if (itemWidth[color] > itemWidth[candidate])
								color = candidate;
							else if (itemWidth[color] == itemWidth[candidate])
							{
								// Each tie replaces the pick with probability 1/choices, so every
								// tied colour ends up equally likely.
								int pick = canvas.randomInt(choices);
								if (pick == 0)
									color = candidate;
								choices++;
							}
						}
				} else
				{
					color = randomCell();
					// tried counts the flagged colours, and the loop only repeats while tried <
					// blockCount, so this probe always reaches a free colour.
					while (cellFlags[color])
						color = (color + 1) % blockCount;

				}
				cellFlags[color] = true;
				tried++;
				boardCells[emptyOffset + columnBase + 1] = color;
				int verticalRun = 0;
				int adjacent = 0;
				int tileX = 0;
				int tileY = 0;
				if (checkVerticalRuns)
					verticalRun = countVerticalRun(targetRow, column, color, -1);
				adjacent = countAdjacent(targetRow, column, color, -1);
				if (bestTimes[slotRow + columnBase + 2] == 1)
					tileX = computeTileX(targetRow, column, color, -1);
				else if (bestTimes[slotRow + columnBase + 2] == 2)
					tileY = computeTileY(targetRow, column, color, -1);
				else
				if (bestTimes[slotRow + columnBase + 2] == 3)
				{
					tileX = computeTileX(targetRow, column, color, -1);
					tileY = computeTileY(targetRow, column, color, -1);
				}
				// A colour is rejected if it would at once complete a run of three or more in any
				// of the checked directions.
				if (verticalRun >= 3 || adjacent >= 3 || tileX >= 3 || tileY >= 3)
					matched = true;
				if (matched)
				{
					matched = false;
					// Once every colour has been tried, a random one is taken anyway. It only
					// avoids repeating the column's previous colour.
					if (tried == blockCount)
					{
						color = randomCell();
						if (color == itemStates2[column])
							color = (color + 1) % blockCount;
						bestTimes[slotRow + columnBase] = color;
						boardCells[emptyOffset + columnBase + 1] = color;
						break;
					}
					color = (color + 1) % blockCount;
				} else
				{
					bestTimes[slotRow + columnBase] = color;
					boardCells[emptyOffset + columnBase + 1] = color;
					break;
				}
			}
			itemStates2[column] = color;
			// Multi-cell pieces copy the colour into their other parts: the row above for part 2
			// and the column to the right for part 1.
			if (bestTimes[slotRow + columnBase + 2] == 1)
			{
				bestTimes[slotRow + columnBase + 66] = bestTimes[slotRow + columnBase];
				boardCells[(emptyOffset - 66) + columnBase + 1] = color;
			} else if (bestTimes[slotRow + columnBase + 2] == 2)
			{
				bestTimes[slotRow + columnBase + 11] = bestTimes[slotRow + columnBase];
				boardCells[emptyOffset + columnBase + 11 + 1] = color;
			} else
			if (bestTimes[slotRow + columnBase + 2] == 3)
			{
				bestTimes[slotRow + columnBase + 11] = bestTimes[slotRow + columnBase];
				bestTimes[slotRow + columnBase + 66] = bestTimes[slotRow + columnBase];
				bestTimes[slotRow + columnBase + 66 + 11] = bestTimes[slotRow + columnBase];
				boardCells[(emptyOffset - 66) + columnBase + 1] = color;
				boardCells[emptyOffset + columnBase + 11 + 1] = color;
				boardCells[(emptyOffset - 66) + columnBase + 11 + 1] = color;
			}
			if (bestTimes[slotRow + columnBase] == 0)
				slotRow = (slotRow + 1) - 1;
			itemWidth[bestTimes[slotRow + columnBase]]++;
			itemWidth[0]++;
		}
		cellCache[column]++;
	}

	private void moveCursor(int index, int column)
	{
		bestTimes[index + 9] = 0;
		bestTimes[index] = 8;
		bestTimes[index + 2] = 0;
		// A fresh slot gets the placeholder colour 8, shape 0 and state 13, and starts one cell
		// above the board.
		bestTimes[index + 6] = 13;
		bestTimes[index + 3] = 0;
		bestTimes[index + 4] = 0;
		bestTimes[index + 7] = column * cellSize;
		bestTimes[index + 8] = -cellSize;
		// Only for row 1 and above in the queue. If the slot below is still above the board (y <
		// 0), this slot stacks one cell higher. With cellSize 24 and the slot below at -24, y
		// becomes -48.
		if (index - column * 11 - 66 > -1)
		{
			if (bestTimes[(index - 66) + 8] < 0)
			{
				bestTimes[index + 8] = bestTimes[(index - 66) + 8] - cellSize;
				return;
			}
		}
	}

	private int randomCell()
	{
		return canvas.randomInt(blockCount);
	}

	private static int fixedDivide(int i, int j)
	{
		// Both operands are 16.16. Shifting the dividend left by 32 and the quotient right by 16
		// keeps the fraction: 196608 / 131072 (3.0 / 2.0) gives 98304 (1.5). A j of zero throws
		// ArithmeticException.
		return (int)(((long)i << 32) / (long)j >> 16);
	}

	private static int fixedMultiply(int i, int j)
	{

		// The long product keeps 16.16 times 16.16 from overflowing before it is shifted back.
		return (int)(((long)i * (long)j) >> 16);
	}

	private static int toFixed(int i)
	{
		return i << 16;
	}

	private static int toInt(int i)
	{
		return i >> 16;
	}

	// 16.16定点余弦，参数为角度
	private static int easeValue(int i)
	{
		// Input is degrees in 16.16 fixed point, folded for 0 to 360 degrees. It is scaled by
		// 205887 (pi) and divided by 11796480 (180.0) into radians, so 90 << 16 gives x = 102943
		// (pi/2). The quadrant branches fold x into 0..pi/2 and set the sign so that the short
		// cosine polynomial stays accurate.
		int x = (int)(((long)i * 205887L >> 16 << 32) / 11796480L >> 16);
		int sign = 1;
		if (x > 102943 && x <= 205887){
			x = 205887 - x;
			sign = -1;
		}
		else if (x > 102943 && x <= 308830) {
			x -= 205887;
			sign = -1;
		}
		else if (x > 308830) {
			x = 411774 - x;
		}
		int squared = (int)(((long)x * (long)x) >> 16);
		int result = (int)((((2328L * squared >> 16) - 32551L) * squared >> 16) + 65536L);
		result *= sign;
		return result;
	}

	// 16.16定点正弦，参数为角度
	private static int cosFixed(int i) {
		// Same degree-to-radian step as easeValue. The branches fold x into 0..pi/2 with the
		// sine's sign, and the polynomial is x times a series in x squared.
		int x = (int)(((long)i * 205887L >> 16 << 32) / 11796480L >> 16);
		int sign = 1;
		if (x > 102943 && x <= 205887) {
			x = 205887 - x;
		} else if (x > 205887 && x <= 308830) {
			x -= 205887;
			sign = -1;
		} else if (x > 308830) {
			x = 411774 - x;
			sign = -1;
		}
		int squared = (int) (((long)x * (long)x) >> 16);
		int result = (int)(((((498L * squared >> 16) - 10882L) * squared >> 16) + 65536L) * x >> 16);
		result *= sign;
		return result;
	}

	private void drawBoard(Graphics graphics)
	{
		int srcX = 0;
		int srcY = 0;
		int srcW = 0;
		int srcH = 0;
		int offset = 0;
		int column = 0;
		int row = 0;
		// First pass: all board cells except state 5 and the non-anchor parts of multi-cell
		// pieces. The anchor draws the whole sprite.
		for (int n = 0; n < 36; n++)
		{
			int cellState;
			// Each skip must still advance offset, column and row, or later cells would be drawn
			// in the wrong place.
			if ((cellState = boardCells[offset + 6]) == 5)
			{
				offset = offset + 11;
				if ((column = (column + 1) % 6) == 0)
					row = (row + 1) % 6;
				continue;
			}
			if ((boardCells[offset] == -1))
			{
				offset = offset + 11;
				if ((column = (column + 1) % 6) == 0)
					row = (row + 1) % 6;
				continue;
			}
			if ((boardCells[offset + 9] != 0))
			{
				offset = offset + 11;
				if ((column = (column + 1) % 6) == 0)
					row = (row + 1) % 6;
				continue;
			}
			int shape = boardCells[offset + 2];
			// Each colour has four ints (x, y, w, h) in every atlas array. The arrays are chosen
			// by shape: 0 single, 1 vertical, 2 horizontal, 3 square.
			int frame = boardCells[offset] << 2;
			int x = column * this.cellSize;
			int y = row * this.cellSize;
			if (cellState != 17)
			{
				if ((cellState == 2) || (cellState == 3))
					x = boardCells[offset + 7];
				if ((cellState == 1) || (cellState == 4) || (cellState == 13) || (cellState == 14) || (cellState == 15) || (cellState == 16))
					y = boardCells[offset + 8];
				// Tall sprites are anchored at the lower cell, so they are drawn from one cell
				// higher.
				if ((shape == 1) || (shape == 3))
					y -= cellSize;
				if (cellState == 11)
				{
					// The shake offset toggles between a random value and 0 every frame.
					if (boardCells[offset + 3] == 0)
					{
						int shakeX = 1 + canvas.randomInt(1);
						if (canvas.randomInt(2) == 0)
							shakeX--;
						boardCells[offset + 3] = shakeX;
					} else
					{
						boardCells[offset + 3] = 0;//抖动时的水平偏移
					}
					if (boardCells[offset + 4] == 0)
					{
						int shakeY = 1 + canvas.randomInt(1);
						if (canvas.randomInt(2) == 0)
							shakeY--;
						boardCells[offset + 4] = shakeY;
					} else
					{
						boardCells[offset + 4] = 0;//抖动时的竖直偏移
					}
					x += boardCells[offset + 3];
					y += boardCells[offset + 4];
				}
			}
			int drawX = x + originX;
			int drawY = y + originY;
			if (cellState == 12)
			{
				// In state 12, offsets 3 and 4 count down by 3 each frame, so the inset grows by 3
				// px per frame: 12 gives 0, 9 gives 3. Insets are doubled on any axis where the
				// sprite spans two cells.
				int shrinkX = 12 - boardCells[offset + 3];
				int shrinkY = 12 - boardCells[offset + 4];
				if (shape == 0)
				{
					srcX = particleX[frame] + shrinkX;
					srcY = particleX[frame + 1] + shrinkY;
					srcW = particleX[frame + 2] - (shrinkX << 1);
					srcH = particleX[frame + 3] - (shrinkY << 1);
				} else if (shape == 3)
				{
					srcX = particleY[frame] + (shrinkY << 1);
					srcY = particleY[frame + 1] + (shrinkX << 1);
					srcW = particleY[frame + 2] - (shrinkY << 2);
					srcH = particleY[frame + 3] - (shrinkX << 2);
				} else if (shape == 1)
				{
					srcX = particleSpeedX[frame] + shrinkX;
					srcY = particleSpeedX[frame + 1] + (shrinkY << 1);
					srcW = particleSpeedX[frame + 2] - (shrinkX << 1);
					srcH = particleSpeedX[frame + 3] - (shrinkY << 2);
				} else if (shape == 2)
				{
					srcX = particleSpeedY[frame] + (shrinkX << 1);
					srcY = particleSpeedY[frame + 1] + shrinkY;
					srcW = particleSpeedY[frame + 2] - (shrinkX << 1);
					srcH = particleSpeedY[frame + 3] - (shrinkY << 2);
				}
				if (shape != 5)
				{
					drawX += shrinkX;
					drawY += shrinkY;
				}
				boardCells[offset + 3] -= 3;
				boardCells[offset + 4] -= 3;
			} else
			{
				if (shape == 0)
				{
					srcX = particleX[frame];
					srcY = particleX[frame + 1];
					srcW = particleX[frame + 2];
					srcH = particleX[frame + 3];
				} else if (shape == 3)
				{
					srcX = particleY[frame];
					srcY = particleY[frame + 1];
					srcW = particleY[frame + 2];
					srcH = particleY[frame + 3];
				} else if (shape == 1)
				{
					srcX = particleSpeedX[frame];
					srcY = particleSpeedX[frame + 1];
					srcW = particleSpeedX[frame + 2];
					srcH = particleSpeedX[frame + 3];
				} else if (shape == 2)
				{
					srcX = particleSpeedY[frame];
					srcY = particleSpeedY[frame + 1];
					srcW = particleSpeedY[frame + 2];
					srcH = particleSpeedY[frame + 3];
				}
			}
			// The clamps keep each source value non-negative and no larger than the sheet, because
			// drawRegion throws IllegalArgumentException for a region outside the image.
			if (srcX <= 0)
				srcX = 0;
			if (srcY <= 0)
				srcY = 0;
			if (srcW <= 0)
				srcW = 0;
			if (srcH <= 0)
				srcH = 0;
			if (srcX > menuBackground.getWidth())
				srcX = menuBackground.getWidth() - srcW;
			if (srcY > menuBackground.getHeight())
				srcY = menuBackground.getHeight() - srcH;
			if (srcW > menuBackground.getWidth())
				srcW = menuBackground.getWidth();
			if (srcH > menuBackground.getHeight())
				srcH = menuBackground.getHeight();//边界控制
			if (shape == 5)
			{
				if (cellState == 12) {
					// animationFrame2 starts this sequence. After that, every fifth frame drops in
					// a new piece.
					if (animationFrame2 == 0)
					{
						// Anchor 20 is Graphics.TOP | Graphics.LEFT.
						graphics.drawRegion(cursorImage, 48, 0, 48, 48, 0, drawX, drawY, 20);
						animationFrame2 = 1;
					} else if (animationFrame2 % 5 == 0)
					{
						placeSegment(row, column, false, true, true);
					}
					if (animationFrame2 > 0) {
						animationFrame2++;
					}
				}else{
					graphics.drawRegion(cursorImage, 0, 0, 24, 24, 0, drawX, drawY, 20);
				}
			} else
			if (shape == 6)
			{
				if (cellState != 12)
					graphics.drawRegion(cursorImage, 24, 0, 24, 24, 0, drawX, drawY, 20);
			} else
			if (shape == 7)
			{
				if (cellState != 12)
					graphics.drawRegion(cursorImage, 0, 24, 24, 24, 0, drawX, drawY, 20);
			} else
			if (shape == 8)
			{
				if (cellState != 12)
					graphics.drawRegion(cursorImage, 24, 24, 24, 24, 0, drawX, drawY, 20);
			} else
			if (cellState == 17)
			{
				// Arrow overlays are drawn once for every cell the piece covers.
				graphics.drawImage(arrowSheet, drawX, drawY, 20);
				if (shape == 3)
				{
					graphics.drawImage(arrowSheet, drawX + cellSize, drawY, 20);
					graphics.drawImage(arrowSheet, drawX, drawY - cellSize, 20);
					graphics.drawImage(arrowSheet, drawX + cellSize, drawY - cellSize, 20);
				} else if (shape == 1)
				{
					graphics.drawImage(arrowSheet, drawX, drawY - cellSize, 20);
				} else if (shape == 2)
				{
					graphics.drawImage(arrowSheet, drawX + cellSize, drawY, 20);
				}
			} else
			{
				graphics.drawRegion(menuBackground, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
				if (cellState == 12)
				{
					graphics.setColor(0x000000);
					graphics.drawRoundRect(drawX - 1, drawY - 1, srcW + 2, srcH + 2, 15, 15);
				}//收缩中的方块加圆角边框
			}
			offset = offset + 11;
			if ((column = (column + 1) % 6) == 0)
				row = (row + 1) % 6;
		}

		int cell = 0;
		// State 5 cells are drawn last at their own x and y, so they appear above the rest of the
		// board.
		for (int n = 0; n < 36; n++)
		{
			int tileState = boardCells[cell + 6];
			if (boardCells[cell] != -1 && tileState == 5)
			{
				int shape = boardCells[cell + 2];
				int frame = boardCells[cell] << 2;
				int drawX = boardCells[cell + 7] + originX;
				int drawY = boardCells[cell + 8] + originY;
				if (shape == 5)
					graphics.drawRegion(cursorImage, 0, 0, 24, 24, 0, drawX, drawY, 20);
				else if (shape == 6)
					graphics.drawRegion(cursorImage, 24, 0, 24, 24, 0, drawX, drawY, 20);
				else if (shape == 7)
					graphics.drawRegion(cursorImage, 0, 24, 24, 24, 0, drawX, drawY, 20);
				else if (shape == 8)
					graphics.drawRegion(cursorImage, 24, 24, 24, 24, 0, drawX, drawY, 20);
				else
				{
					srcX = particleX[frame];
					srcY = particleX[frame + 1];
					srcW = particleX[frame + 2];
					srcH = particleX[frame + 3];
					graphics.drawRegion(menuBackground, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
				}
			}
			cell += 11;
		}

		cell = 0;
		// Third pass: queued pieces in bestTimes. Any piece still wholly above the board (y <=
		// -cellSize) is skipped.
		for (int n = 0; n < 36; n++)
		{
			int tileState = bestTimes[cell + 6];
			if (bestTimes[cell] == -1)
			{
				cell += 11;
				continue;
			}
			if (bestTimes[cell + 9] != 0)
			{
				cell += 11;
				continue;
			}
			if (bestTimes[cell + 8] <= -cellSize)
			{
				cell += 11;
				continue;
			}
			int shape = bestTimes[cell + 2];
			int frame = bestTimes[cell] << 2;
			if (shape == 0 || tileState == 5)
			{
				srcX = particleX[frame];
				srcY = particleX[frame + 1];
				srcW = particleX[frame + 2];
				srcH = particleX[frame + 3];
			} else if (shape == 3)
			{
				srcX = particleY[frame];
				srcY = particleY[frame + 1];
				srcW = particleY[frame + 2];
				srcH = particleY[frame + 3];
			} else if (shape == 1)
			{
				srcX = particleSpeedX[frame];
				srcY = particleSpeedX[frame + 1];
				srcW = particleSpeedX[frame + 2];
				srcH = particleSpeedX[frame + 3];
			} else if (shape == 2)
			{
				srcX = particleSpeedY[frame];
				srcY = particleSpeedY[frame + 1];
				srcW = particleSpeedY[frame + 2];
				srcH = particleSpeedY[frame + 3];
			}
			int drawX = bestTimes[cell + 7] + originX;
			int drawY = bestTimes[cell + 8] + originY;
			if (shape == 1 || shape == 3)
				drawY -= cellSize;
			graphics.drawRegion(menuBackground, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
			cell += 11;
		}
	}

}
