import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * This class lets you organize elements on the screen in a list, in rows or in columns.
 * User can navigate the list with the keypad and scroll it.
 */

public final class SlotLayout {

	private int dataLength; 			// offset just past the last record on the list, so I know when to stop
	private int tailOffset; 			// offset of the last linked record, new items are chained after it
	int cursor; 		// Current element on the cursor
	int anchor; 	// offset of the scrollable text record, -1 if there is none

	int contentSize; 	// measured height of the scrollable text
	private int scrollX; 			// manual scrolling
	private int scrollY; 			//   just add to X and Y
	private int scrollOffset;
	int[] data;
	private int capacity; // how many ints the data array can hold
	private Image[] images;
	private GameEngine host;

	private int mode; // 0 free positioning, 1 vertical list, 2 horizontal row, 3 outlines only
	int itemCount; // Number of items
	private int slotCount; // number of items that take part on auto gap cals
	private int usedSize; // total width taken by the items of a row
	private int spacingX; // gap between items in a row in mode 2
	int spacingY; // gap between items in a column in mode 1 (can be set by user)

	public SlotLayout(GameEngine host) {
		this.host = host;
		itemCount = 0;
		slotCount = 1;
		dataLength = 0;
		tailOffset = 0;
		cursor = 0;
		anchor = -1;
		contentSize = 0;
		scrollX = 0;
		scrollY = 0;
		scrollOffset = 0;
		spacingX = 10 - 1;
		spacingY = 10 - 1;
		capacity = ELEMENT_SIZE * 60;
		// One image slot per record, so an item's image sits at the same index as its record.
		images = new Image[capacity / ELEMENT_SIZE];
		for (int i = 0; i < capacity / ELEMENT_SIZE; i++) {
			images[i] = null;
		}
		data = new int[ELEMENT_SIZE * 60];
		// Record 0 is the container and is marked done so next and prev never stop on it.
		data[12] = 1;
	}


	public final void init() {
		mode = 0;
		// the container takes the size of the screen
		data[10] = 20;
		data[0] = 0;
		data[4] = 0;
		data[5] = 0;
		data[6] = host.screenWidth;
		data[7] = host.screenHeight;
		itemCount++;
		dataLength += ELEMENT_SIZE;
	}


	public final void setBounds(int xpercent, int ypercent, int wpercent, int hpercent, int flags) {
		mode = 1;
		// the container bounds are given in percent of the screen
		data[10] = flags;
		data[0] = 0;
		data[4] = percentWidth(xpercent);
		data[5] = percentHeight(ypercent);
		data[6] = percentWidth(wpercent);
		data[7] = percentHeight(hpercent);
		itemCount++;
		dataLength += ELEMENT_SIZE;
	}


	public final void initOutlines() {
		mode = 3;
		// the container takes the size of the screen
		data[10] = 20;
		data[0] = 0;
		data[4] = 0;
		data[5] = 0;
		data[6] = host.screenWidth;
		data[7] = host.screenHeight;
		itemCount++;
		dataLength += ELEMENT_SIZE;
	}


	/**
	 * Moves the container to newY and every record by the same amount, keeping their relative
	 * placement, and returns the shift applied.
	 */
	public final int shiftY(int newY) {
		int offsetY = 0;
		offsetY = newY - data[5];
		for (int i = 0; i < dataLength; i += ELEMENT_SIZE) {
			data[i + 5] = data[i + 5] + offsetY;
		}
		return offsetY;
	}


	/**
	 * Shifts every record horizontally like shiftY, but returns the new container x rather than
	 * the shift.
	 */
	public final int shiftX(int newX) {
		int offsetX = 0;
		offsetX = newX - data[4];
		for (int i = 0; i < dataLength; i += ELEMENT_SIZE) {
			data[i + 4] = data[i + 4] + offsetX;
		}
		return data[4];
	}


	/**
	 * Only types below 4 are adjusted from their anchor point: flag 8 takes the anchor as the
	 * right edge and flag 1 as the centre.
	 */
	public final int getLeft(int index, int align) {
		int x = 0;
		x = data[index * ELEMENT_SIZE + 4];
		int a = data[index * ELEMENT_SIZE + 10];
		if (data[index * ELEMENT_SIZE] < 4) {
			if ((a & 8) == 8)
				x -= data[index * ELEMENT_SIZE + 6];
			else if ((a & 1) == 1)
				x -= data[index * ELEMENT_SIZE + 6] >> 1;
		}

		return x - scrollX;
	}


	// Obtains the top of the element in a given item of the list
	public final int getTop(int index, int align) {
		int y = 0;
		y = data[index * ELEMENT_SIZE + 5];
		int a = data[index * ELEMENT_SIZE + 10];

		if (data[index * ELEMENT_SIZE] < 4) {
			if ((a & 32) == 32)
				y -= data[index * ELEMENT_SIZE + 7];
			else if ((a & 2) == 2)
				y -= data[index * ELEMENT_SIZE + 7] >> 1;
		}

		// The align argument moves the result from the top edge to the bottom (32) or middle (2)
		// of the item.
		if ((align & 32) == 32)
			y += data[index * ELEMENT_SIZE + 7];
		else if ((align & 2) == 2)
			y += data[index * ELEMENT_SIZE + 7] >> 1;

		return y - scrollY;
	}


	// index is the item
	public final int getItemWidth(int index) {
		return data[index * ELEMENT_SIZE + 6];
	}


	// index is the item
	public final int getItemHeight(int index) {
		return data[index * ELEMENT_SIZE + 7];
	}


	/*
	 Gets the index of the current element
	 */
	public final int getSelection() {
		return cursor / ELEMENT_SIZE;
	}


	/**
	 * Index is counted from the first item, so record 0, the container, is skipped by the + 1.
	 */
	public final void disableItem(int index) {
		data[(index + 1) * ELEMENT_SIZE + 12] = 1;
	}


	public final boolean isEnabled(int index) {
		// The upper bound is itemCount - 2 because the container occupies record 0 and indices are
		// shifted by one.
		if (index < 0 || index > itemCount - 2)
			return false;

		if (data[(index + 1) * ELEMENT_SIZE + 12] == 0)
			return true;
		else
			return false;
	}


	public final int findFree(int start, int hint) {
		for (int i = start - 1; i < itemCount; i += 2) {
			// search items smaller but not equal
			int j = i;
			// Checks i first, then steps down while the index stays even, so an odd i looks at i
			// and i - 1 only.
			while (j == i || (j > i - 2 && j % 2 != 1)) {
				if (isEnabled(j))
					return j;
				j--;
			}

			j = i;
			while (j == i || (j < i + 2 && j % 2 != 0)) {
				if (isEnabled(j))
					return j;
				j++;
			}
		}
		return -1;
	}


	public final int findFreeBack(int start, int hint) {
		// Returns -1 for a start outside the items, before any search.
		if (start < 0 || start > itemCount - 1)
			return -1;

		int i = start;
		for (i--; i >= 0; i -= 2) {
			int j = i;
			while (j == i || (j > i - 2 && j % 2 != 1)) {
				if (isEnabled(j))
					return j;
				j--;
			}

			j = i;
			while (j == i || (j < i + 2 && j % 2 != 0)) {
				if (isEnabled(j))
					return j;
				j++;
			}
		}
		return -1;
	}


	// Moves to next element on the list
	public final int next() {
		int i = 0;
		// The skip loop follows next links past records whose field 12 is 1; a zero link wraps to
		// offset ELEMENT_SIZE, the first item after the container. If every record is marked done
		// it stops when it is back at the cursor.
		for (i = data[cursor + NEXT]; data[i + 12] == 1 && i != cursor; i = data[i + NEXT] != 0 ? data[i + NEXT] : ELEMENT_SIZE)
			;

		// Landing on offset ELEMENT_SIZE or lower counts as wrapping around, so the cursor is
		// reset to the first item and the scroll to the start.
		if (i > ELEMENT_SIZE) {
			cursor = i;
			if (mode == 1) // just verticalOffset mode
			{
				if (verticalOffset() > 0)
					scrollY = verticalOffset();
			} else if (mode == 2) {
				if (horizontalOffset() > 0)
					scrollX = horizontalOffset();
				else
					scrollX = 0;
			}
			return i / ELEMENT_SIZE;
		}
		cursor = ELEMENT_SIZE;
		if (mode == 1) // just verticalOffset mode
		{
			scrollY = 0;
		} else if (mode == 2) {
			scrollX = 0;
		}
		return cursor / ELEMENT_SIZE;
	}


	// Moves to previous element on the list
	public final int prev() {
		int i = 0;
		// Same walk backwards over previous links; a zero link wraps to the last item, (itemCount
		// - 1) * ELEMENT_SIZE.
		for (i = data[cursor + PREVIOUS]; data[i + 12] == 1 && i != cursor; i = data[i + PREVIOUS] != 0 ? data[i + PREVIOUS] : (itemCount - 1) * ELEMENT_SIZE)
			;

		// Anything before the last record is a normal step back; reaching the last record means
		// the list wrapped.
		if (i < dataLength - ELEMENT_SIZE) {
			cursor = i;
			if (mode == 1) {
				if (verticalOffset() > 0)
					scrollY = verticalOffset();
				else
					scrollY = 0;
			} else if (mode == 2) {
				if (horizontalOffset() > 0)
					scrollX = horizontalOffset();
				else
					scrollX = 0;
			}

			return i / ELEMENT_SIZE;
		}
		cursor = (itemCount - 1) * ELEMENT_SIZE;
		if (mode == 1) // just verticalOffset mode
		{
			if (verticalOffset() > 0)
				scrollY = verticalOffset();
		} else if (mode == 2 && horizontalOffset() > 0)
			scrollX = horizontalOffset();

		return cursor / ELEMENT_SIZE;
	}


	public final int verticalOffset() {
		return data[cursor + 5] + data[cursor + 7] - (data[5] + data[7]);
	}


	private int horizontalOffset() {
		return data[cursor + 4] + data[cursor + 6] - (data[4] + data[6]);
	}


	/**
	 * Index counts items after the container, so index 0 places the cursor at offset ELEMENT_SIZE.
	 */
	public final void setCursor(int index) {
		cursor = (index + 1) * ELEMENT_SIZE;
	}


	/*
	 * These are the methods that let implementators add elements to the user interface
	 */

	public final int addRecord(int x, int y, int w, int h) {
		data[dataLength + 1] = -1;
		data[dataLength + 4] = x;
		data[dataLength + 5] = y;
		data[dataLength + 6] = w;
		data[dataLength + 7] = h;
		data[dataLength + 10] = 20;
		return linkRecord(-1, dataLength, false);
	}


	public final int addRightOf(int index, int w, int h) {
		int j = index * ELEMENT_SIZE;
		data[dataLength + 1] = -1;
		data[dataLength + 4] = data[j + 4] + data[j + 6];
		data[dataLength + 5] = data[j + 5];
		data[dataLength + 6] = w;
		data[dataLength + 7] = h;
		data[dataLength + 10] = 20;
		return linkRecord(-1, dataLength, false);
	}


	public final int addBelow(int index, int w, int h) {
		int i = index * ELEMENT_SIZE;
		data[dataLength + 1] = -1;
		data[dataLength + 4] = data[i + 4];
		data[dataLength + 5] = data[i + 5] + data[i + 7];
		data[dataLength + 6] = w;
		data[dataLength + 7] = h;
		data[dataLength + 10] = 20;
		return linkRecord(-1, dataLength, false);
	}


	/*
	* Adds a filled rectangle of the given color that covers the whole screen.
	*/
	public final int addBackground(int leftPercent, int topPercent, int widthPercent, int heightPercent, int bgColor, int alignFlags) {
		int x = 0;
		int y = 0;
		int baseX = percentWidth(0);
		int baseY = percentHeight(0);
		int w = percentWidth(100);
		int h2 = percentHeight(100);
		if (mode == 0) {
			x = baseX;
			y = baseY;
		} else if (mode == 1)
			x = data[4];
		else if (mode == 2) {
			y = data[5];
			rebalance(w, true);
		}

		x = alignX(x, 20);
		y = alignY(y, 20);
		data[dataLength + 1] = -13;
		data[dataLength] = 5;
		data[dataLength + 4] = x;
		data[dataLength + 5] = y;
		data[dataLength + 11] = bgColor;
		data[dataLength + 6] = w;
		data[dataLength + 7] = h2;
		data[dataLength + 8] = baseX;
		data[dataLength + 9] = baseY;
		data[dataLength + 10] = 20;
		return linkRecord(-1, dataLength, false);
	}


	public final int addText(int b, Image img) {
		return addItem(-1, b, img, 0, 0, -1, -1, false, 1, -1);
	}


	public final int addTextCentered(int b, Image img) {
		return addItem(-1, b, img, 0, 5, -1, -1, false, 1, 17);
	}


	public final int addTextBox(int b, Image img, int top, int w, int h) {
		return addItem(-1, b, img, 0, top, w, h, false, 2, 17);
	}


	private int addItem(int parent, int b, Image img, int left, int top, int w, int h, boolean memClean, int type, int alignType) {
		int i = 0, j = 0, k = 0, l = 0;
		int lineCount = 0;
		byte[] buffer = host.getTextBytes(b);
		// A negative alignType falls back to the container alignment stored in record 0.
		if (alignType < 0)// Defecto
			alignType = data[10];

		i = percentWidth(0);
		j = percentHeight(top);
		if (w < 0) {
			k = host.measureMaxWidth(img, buffer, data[6]);
		} else {
			k = percentWidth(w);
		}

		if (h < 0) {
			l = host.measureTextHeight(img, buffer, data[6], data[7]);
		} else {
			l = percentHeight(h);
		}

		lineCount = dataLength;
		int max = itemCount;
		// Type 2 is the scrollable text record; only the last one added is kept in anchor.
		if (type == 2) {
			// the scrollable text remembers its record and full height
			anchor = lineCount;
			contentSize = host.measureTextHeight(img, buffer, k, l);
		}
		int x = 0;
		int y = 0;
		if (mode == 0) {
			x = i;
			y = j;
		} else if (mode == 1) {
			x = data[4];
		} else if (mode == 2) {
			y = data[5];
			rebalance(k, false);
		}

		x = alignX(x, alignType);
		y = alignY(y, alignType);

		if ((alignType & 2) == 2)
			y -= host.measureTextHeight(img, buffer, data[6], data[7]) >> 1;
		else if ((alignType & 32) == 32)
			y -= host.measureTextHeight(img, buffer, data[6], data[7]);

		// Items are pulled 2 pixels up and left of their aligned point.
		x -= 2;
		y -= 2;
		data[lineCount + 1] = -13;
		data[lineCount] = type;
		data[lineCount + 4] = x;
		data[lineCount + 5] = y;
		data[lineCount + 6] = k;
		data[lineCount + 7] = l;
		data[lineCount + 8] = i;
		data[lineCount + 9] = j;
		data[lineCount + 11] = b;
		data[lineCount + 10] = alignType;
		// Images are indexed by item number, which equals the record offset divided by
		// ELEMENT_SIZE.
		images[max] = img;
		return linkRecord(-1, lineCount, false);
	}


	private int linkRecord(int parent, int offset, boolean replace) {
		// grow the arrays to twice their size when they are full
		if (offset + ELEMENT_SIZE >= capacity) {
			int capacitySlots = capacity / ELEMENT_SIZE;
			int[] numArray = new int[capacity];
			Image[] imgArray = new Image[capacitySlots];
			System.arraycopy(data, 0, numArray, 0, capacity);
			System.arraycopy(images, 0, imgArray, 0, capacitySlots);
			data = new int[capacity << 1];
			images = new Image[capacitySlots << 1];
			for (int i = capacitySlots; i < capacitySlots << 1; i++) {
				images[i] = null;
			}

			System.arraycopy(numArray, 0, data, 0, capacity);
			System.arraycopy(imgArray, 0, images, 0, capacitySlots);
			capacity = capacity << 1;
		}
		// chain the record into the list unless the layout is free-positioned,
		// then lay out the chained records again
		if (mode != 0) {
			int k;
			// tailOffset 0 means nothing is chained yet, because offset 0 is the container and
			// never holds an item; the first chained record also becomes the cursor.
			if (tailOffset > 0) {
				data[offset + 3] = tailOffset;
				data[tailOffset + 2] = dataLength;
			} else
				cursor = dataLength;

			tailOffset = dataLength;
			k = dataLength;
			// Walks previous links back to the head so the whole chain is laid out again from the
			// container origin every time a record is added.
			while (data[k + 3] > 0)
				k = data[k + 3];

			if (mode == 2) {
				// Row layout starts one gap right of the container and puts a gap after each item,
				// so with spacing 9 and widths 40 and 30 the x values are left+9 and left+58.
				int l = spacingX + data[4];
				while (k > 0) {
					data[k + 4] = l;
					l += data[k + 6] + spacingX;
					k = data[k + 2];
				}
			} else if (mode == 1) // just verticalOffset mode
			{
				// Column layout stacks heights plus spacingY from the container top, with no gap
				// before the first item.
				int y = data[5];
				while (k > 0) {
					data[k + 5] = y;
					y += data[k + 7] + spacingY;
					k = data[k + 2];
				}
			}
		}
		dataLength += ELEMENT_SIZE;
		return itemCount++;
	}


	private void rebalance(int size, boolean fixed) {
		if (!fixed)
			slotCount++;
		usedSize += size;
		// calculate the gap equally
		spacingX = (data[6] - usedSize) / slotCount;
		// Gaps never shrink below 5 pixels even if the items overflow the row.
		if (spacingX < 5) {
			spacingX = 5;
		} else if (((data[6] - usedSize - spacingX * slotCount) >> 1) >= Math.abs(data[6] - usedSize - spacingX * (slotCount + 1))) {
			spacingX++;
		}

	}


	/*
	 * Adds an image at its own size, placed according to the layout mode.
	 */
	public final int addPicture(Image img, int pw, int ph, int align) {
		int x = 0, y = 0, i = 0;
		if (align < 0)
			align = data[10];

		i = percentWidth(pw);
		int top = percentHeight(ph);
		int k = img.getWidth();
		int l = img.getHeight();
		int offset = dataLength;
		int slot = itemCount;
		if (mode == 0) {
			x = i;
			y = top;
		} else if (mode == 1) {
			x = data[4];
		} else if (mode == 2) {
			y = data[5];
			rebalance(k, false);
		}
		x = alignX(x, align);
		y = alignY(y, align);
		data[offset + 1] = -13;
		data[offset] = 3;
		data[offset + 4] = x;
		data[offset + 5] = y;
		data[offset + 6] = k;
		data[offset + 7] = l;
		data[offset + 8] = i;
		data[offset + 9] = top;
		data[offset + 10] = align;
		images[slot] = img;
		return linkRecord(-1, offset, false);
	}


	public final void scrollBy(int i) {
		// scrolls the text of the scrollable record, kept between 0 and the hidden part
		if (anchor > -1) {
			// Nothing scrolls when the text fits inside its record; otherwise scrollOffset stays
			// between 0 and contentSize minus the record height.
			if (contentSize < data[anchor + 7])
				return;
			if (i < 0) {
				scrollOffset = (scrollOffset > 0) ? scrollOffset + i : 0;
			} else if (i > 0) {
				scrollOffset = (scrollOffset < contentSize - data[anchor + 7]) ? scrollOffset + i : contentSize - data[anchor + 7];
			}
		}
	}


	public final boolean canScrollBack() {
		if (mode == 0) {
			return scrollOffset > 0;
		}
		if (mode == 1) {
			return scrollY > 0 ? true : false;
		}
		return false;
	}


	public final boolean canScrollForward() {
		if (mode == 0) {
			// In mode 0 this reads anchor, which is -1 when no scrollable text was added.
			return scrollOffset < contentSize - data[anchor + 7];
		}
		if (mode == 1) {
			return cursor / ELEMENT_SIZE != itemCount - 1;
		}
		return false;
	}


	public final void paint(Graphics g) {
		int width = g.getClipWidth();
		int height = g.getClipHeight();
		int left = g.getClipX();
		int top = g.getClipY();
		int x, y;

		// in a vertical list the items are stacked one below the other
		y = 0;
		if (mode == 1) {
			y = data[5] - scrollY;
		}
		// Drawing is clipped to the container, and the caller's clip is put back at the end.
		g.setClip(data[4], data[5], data[6], data[7]);
		x = ELEMENT_SIZE;
		for (int i = 1; i < itemCount;) {
			int recordType = data[x];
			int bgColor = data[x + 11];
			int slot = i;
			int itemX = data[x + 4] - scrollX;
			int itemW = data[x + 6];
			int itemH = data[x + 7];
			int itemAlign = data[x + 10];
			int itemValue = data[x + 11];
			int itemY;
			if (mode == 1) {
				// In a vertical list the y position is accumulated while drawing, so stored y
				// values are ignored there.
				if (i > 1)
					y += spacingY;
				itemY = y;
			} else {
				itemY = data[x + 5] - scrollY;
			}
			if (mode == 2 && data[x + 1] > -1)
				itemX += data[data[x + 1] + 4];
			if (bgColor > -1)
				g.setColor(bgColor);
			// Items wholly above or below the container are skipped, but their height still
			// advances y.
			if (itemY + itemH >= data[5] && itemY <= data[5] + data[7]) {
				if (recordType == 5) {
					g.fillRect(itemX, itemY, itemW, itemH);
				} else if (recordType != 4 && mode != 3) {
					if (recordType == 7) {
						g.fillRoundRect(itemX, itemY, itemW, itemH, 20, 20);
					} else if (recordType == 6) {
						g.drawRoundRect(itemX, itemY, itemW, itemH, 20, 20);
					} else if (recordType == 9) {
						g.fillArc(itemX, itemY, itemW, itemH, 0, 360);
					} else if (recordType == 8) {
						g.drawArc(itemX, itemY, itemW, itemH, 0, 360);
					} else if (recordType == 1) {
						int skip = 0;
						// Text that starts above the container is drawn from the container top,
						// skipping the hidden pixels.
						if (itemY < data[5]) {
							skip = data[5] - itemY;
							itemY = data[5];
						}
						host.drawTextIndexWrapped(g, images[slot], itemValue, itemX, itemY, data[6], data[5] + data[7] - itemY, skip, itemAlign);
					} else if (recordType == 2) {
						host.drawTextIndexWrapped(g, images[slot], itemValue, itemX, itemY, itemW, itemH, scrollOffset, itemAlign);
					} else if (recordType == 3) {
						int imgW = images[slot].getWidth();
						int imgH = images[slot].getHeight();
						if (itemW == imgW && itemH == imgH)
							g.drawImage(images[slot], itemX, itemY, itemAlign);
						else {
							// tile the image over the item area
							g.setClip(itemX, itemY, itemW, itemH);
							// The image is repeated from the item's top left corner, clipped to
							// the item area, then the container clip is restored.
							for (int dx = 0; dx < itemW; dx += imgW)
								for (int dy = 0; dy < itemH; dy += imgH)
									g.drawImage(images[slot], itemX + dx, itemY + dy, itemAlign);

							g.setClip(data[4], data[5], data[6], data[7]);
						}
					}
				} else {
					// we are going to draw a rectangle or an spacer for debugging
					g.drawRect(itemX, itemY, itemW, itemH);
				}
			}
			if (mode == 1)
				y += itemH;

			i++;
			x += ELEMENT_SIZE;
		}
		g.setClip(left, top, width, height);
	}


	private int percentWidth(int percent) {

		if (percent == 0)
			return 0;
		int realWidth = 0;
		realWidth = (host.screenWidth * percent) / 100;
		// Rounds half up: 240 pixels at 33 percent is 7920, so 79 plus 1 for the remainder of 20
		// is not added, giving 79.
		if ((host.screenWidth * percent) % 100 > 49)
			realWidth++;
		return realWidth;
	}


	private int percentHeight(int percent) {

		if (percent == 0)
			return 0;
		int realHeight = 0;
		realHeight = (host.screenHeight * percent) / 100;
		if ((host.screenHeight * percent) % 100 > 49)
			realHeight++;
		return realHeight;
	}


	private final int alignX(int x, int align) {
		int i = 0;
		if ((align & 1) == 1)
			i += data[6] >> 1;
		else if ((align & 8) == 8)
			i += data[6];
		return x + i;
	}


	private final int alignY(int y, int align) {
		int i = 0;
		// Centres on the container height minus one, so a height of 100 adds 49.
		if ((align & 2) == 2)
			i += data[7] - 1 >> 1;
		else if ((align & 32) == 32)
			i += data[7];
		return y + i;
	}


	// Each record takes ELEMENT_SIZE ints: 0 type, 1 parent, 2 next, 3 previous,
	// 4 x, 5 y, 6 width, 7 height, 8-9 base position, 10 alignment, 11 color or text, 12 done
	private static final int NEXT = 2;
	private static final int PREVIOUS = 3;

	private static final int ELEMENT_SIZE = 13;
}
