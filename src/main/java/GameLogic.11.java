import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameLogic implements PlayerListener {
    public int state;
    public int bonus;
    public int menuSelection;
    public int phase;
    public int codeEnd;
    public int actionCode;
    public int frameCounter2;
    public int hintCount;
    public int difficulty2;
    public int blinkCount;
    public int scrollOffset;
    public int hitCount;
    private int animationFrame;
    private int frameCounter;
    public int boardRow;
    public int boardColumn;
    private int cellSize;
    public int originX;
    public int originY;
    public int spanX;
    public int spanY;
    private Image overlayImage;
    private Image floorImage;
    private Image fontImage;
    public int selectedItem;
    private int[] boardCells;
    public Image backgroundImage;
    private boolean soundEnabled;
    public int lineCount;
    public boolean hidden;
    public int scoreValue;
    public int bestScore;
    public long startTime;
    private boolean[] cellFlags;
    public int[] levelStars;
    private int[] colorPalette;
    private int[] angleSin;
    private int[] angleCos;
    public GameEngine canvas;
    public SlotLayout boardLayer;
    public SlotLayout leftLayer;
    public SlotLayout activeList;
    private int camX;
    private int[] cellVerts;
    private int charIndex;
    public int animState;
    public int resultCode;
    public byte[] buffer;
    public int[] selectionFlags;
    public boolean flagActive;
    public int delay;
    public int[] itemStates;
    public int highlightRow;
    public int cursorIndex2;
    private int homeIndex;
    public int cursorSpeed;
    public int exitCode;
    public int level = 0;
    private Image markerImage;
    private Image shadowImage;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonOffsets;
    private Image[] frameImages;
    public boolean hasBonus;
    private int cursorPos;
    private int boxX;
    private int boxRow;
    private int contentHeight = 0;
    private int anchorX;
    private int anchorY;
    private Player musicPlayer;
    
    private void drawBoard2(Graphics g) {
        if (this.boardLayer != null) {
            if (this.state == 4)
            {
                this.boardLayer.shiftX(this.camX);
            }
            else if (this.state != 2)
            {
                this.boardLayer.shiftX(canvas.screenWidth / this.hitCount * -this.scrollOffset + this.camX);
            }
            int regionX = this.boardLayer.getLeft(this.boardLayer.cursor / 13, 4) - 3;
            if (this.bonus == 115)
            {
                this.boardLayer.shiftX(this.boardLayer.data[4] - 10);
                regionX -= 10;
            }
            int regionY = this.boardLayer.getTop(this.boardLayer.cursor / 13, 4 * 4) + 2;
            int regionWidth = this.boardLayer.getWidth2(this.boardLayer.cursor / 13) + 8;
            regionX += 2;
            regionY += 2;
            int cursorStep = (canvas.loopCount) % 4;

            if (cursorStep == 3) cursorStep = 2;

            int targetRegionX;

            if (this.bonus == 116 || this.bonus == 115) {
                this.drawClippedImage(g, this.markerImage, 120, 0, 10, 23, regionX - 15 - cursorStep, regionY, 4 * 6);
            } else if ((this.bonus != 102 && this.bonus != 54) || (!this.flagActive || this.boardLayer.cursor / 13 != 2) && (this.flagActive || this.boardLayer.cursor / 13 != 3)) {
                this.drawClippedImage(g, this.markerImage, 120, 0, 10, 23, regionX - cursorStep, regionY, 4 * 6);
            } else {
                this.drawClippedImage(g, this.markerImage, 120, 0, 10, 23, regionX - 8 - cursorStep, regionY, 4 * 6);
            }

            targetRegionX = regionX + regionWidth + cursorStep;

            g.drawRegion(this.markerImage, 135, 0, 10, 23, 0, targetRegionX, regionY, 4 * 5);
            this.boardLayer.paint(g);
            if (this.bonus == 116) {
                for (int i = 1; i < this.boardLayer.itemCount; ++i) {
                    boolean isCollected = false;

                    // levelStars holds groups of four ints: [?, flag, row, item]
                    for (int j = 0; j < 160; j += 4) {
                        if (this.boardRow == this.levelStars[j + 2] && i - 1 == this.levelStars[j + 3] && this.levelStars[j + 1] == 1) {
                            isCollected = true;
                            break;
                        }
                    }

                    if (isCollected)
                    {
                        this.drawClippedImage(g, this.markerImage, 270, 0, 15, 23, this.boardLayer.data[4], this.boardLayer.getTop(i, 4 * 4), 4 * 6);
                    }
                    else if (this.selectionFlags[(this.boardRow << 2) + i - 1] == -1)
                    {
                        this.drawClippedImage(g, this.markerImage, 105, 0, 15, 23, this.boardLayer.data[4], this.boardLayer.getTop(i, 4 * 4), 4 * 6);
                    }
                    else
                    {
                        this.drawClippedImage(g, this.markerImage, 90, 0, 15, 23, this.boardLayer.data[4], this.boardLayer.getTop(i, 4 * 4), 4 * 6);
                    }
                }
            } else if (this.bonus == 115) {
                for (int i = 1; i < this.boardLayer.itemCount; ++i) {
                    if (this.boardLayer.getTop(i, 4 * 4) + 5 >= this.boardLayer.data[5] && this.boardLayer.getTop(i, 4 * 4) <= this.boardLayer.data[7] + this.boardLayer.data[5])
                    {
                        int flagIndex = i - 1;

                        if (this.selectionFlags[flagIndex = flagIndex << 2] == -1)
                        {
                            this.drawClippedImage(g, this.markerImage, 105, 0, 15, 23, this.boardLayer.data[4], this.boardLayer.getTop(i, 4 * 4), 4 * 6);
                        }
                        else
                        {
                            this.drawClippedImage(g, this.markerImage, 90, 0, 15, 23, this.boardLayer.data[4], this.boardLayer.getTop(i, 4 * 4), 4 * 6);
                        }
                    }
                }
            }

            if (this.contentHeight > this.boardLayer.data[7] && this.bonus != 115) {
                if (this.boardLayer.verticalOffset() > 0)
                {
                    this.drawClippedImage(g, this.markerImage, 15, 0, 8, 5, canvas.halfWidth - (this.camX - this.boardLayer.data[4]), this.boardLayer.data[5] - 1 - 1, 8 + 8 + 16 + 1);
                }

                if (this.boardLayer.verticalOffset() < this.contentHeight - this.boardLayer.data[7])
                {
                    this.drawClippedImage(g, this.markerImage, 0, 0, 8, 5, canvas.halfWidth - (this.camX - this.boardLayer.data[4]), this.boardLayer.data[5] + this.boardLayer.data[7] + 1 + 1, 8 + 4 + 4 + 1);
                }
            }
        }
    }

    private void drawCursor(Graphics g) {
        byte step = 0;
        int cursorStep = (canvas.loopCount) % 4;

        if (cursorStep == 3) cursorStep = 2;
        
        int bx;
        int by = this.buttonWidths[(this.cursorPos << 1) + 0];
        bx = this.buttonWidths[(this.cursorPos << 1) + 1];
        by = by - 18;
        bx = bx - 44;
        by = by + ((canvas.screenWidth - this.anchorX >> 1) + 1);
        bx = bx + ((canvas.screenHeight - this.anchorY >> 1) + 18 + 1);
        if (this.cursorPos % 2 == 0) {
            this.drawClippedImage(g, this.markerImage, 135, step, 10, 9, by + cursorStep, bx, 4 + 2);
        } else {
            this.drawClippedImage(g, this.markerImage, 120, step, 10, 9, by - cursorStep, bx, 8 + 2);
        }
    }

    private void drawDials(Graphics g) {
        int bx;
        int by;
        for (int i = 0; i < 8; ++i) {
            if (this.selectionFlags[i << 2] == -1) {
                by = this.buttonOffsets[(i << 1) + 0];
                bx = this.buttonOffsets[(i << 1) + 1];
                by = by - 18;
                bx = (bx - 44);
                by = by + ((canvas.screenWidth - this.anchorX >> 1) + 1);
                bx = bx + ((canvas.screenHeight - this.anchorY >> 1) + 18 + 1);
                g.drawImage(this.frameImages[(i << 1) + 1], by, bx, 4 + 16);
            }
        }

        if (this.cursorPos > -1) {
            by = this.buttonHeights[(this.cursorPos << 1) + 0];
            bx = this.buttonHeights[(this.cursorPos << 1) + 1];
            by = by - 18;
            bx = bx - 44;
            by = by + ((canvas.screenWidth - this.anchorX >> 1) + 1);
            bx = bx + ((canvas.screenHeight - this.anchorY >> 1) + 18 + 1);
            g.drawImage(this.frameImages[this.cursorPos << 1], by, bx, 4 + 16);
        }
    }

    private void drawBackground(Graphics g) {
        int bandStep = this.fontImage.getHeight() / this.hitCount;
        for (int x = 0; x < canvas.screenWidth; x += fontImage.getWidth()) {
            g.drawImage(this.fontImage, x, -Math.abs(this.scrollOffset) * bandStep, 4 + 16);
        }
        this.canvas.drawTextIndex(g, this.backgroundImage, 42, canvas.halfWidth, -Math.abs(this.scrollOffset) * bandStep + 4 + 1, 16 + 1);
        bandStep = this.floorImage.getHeight() / this.hitCount;
        for (int x = 0; x < canvas.screenWidth; x += this.floorImage.getWidth()) {
            g.drawImage(this.floorImage, x, canvas.screenHeight + Math.abs(this.scrollOffset) * bandStep, 4 + 32);
        }

        int textIndex = 44 + this.cursorPos;
        this.canvas.drawTextIndexWrapped(g, this.backgroundImage, textIndex, canvas.halfWidth,
                canvas.screenHeight + Math.abs(this.scrollOffset) * bandStep - 5 - 20, canvas.screenWidth - 30, canvas.screenHeight, 0, 3);
    }

    private void drawGauge(Graphics g) {
        if (this.state != 2) {
            this.leftLayer.shiftX(canvas.screenWidth / this.hitCount * -this.scrollOffset);
        }
        
        this.leftLayer.paint(g);

        if (this.leftLayer.contentSize > this.leftLayer.data[this.leftLayer.viewIndex + 7]) {
            if (this.leftLayer.canScrollBack())
            {
                this.drawClippedImage(g, this.markerImage, 15, 0, 4 + 6, 4 + 5, canvas.halfWidth - (this.camX - this.leftLayer.data[4]), this.leftLayer.getTop(1, 5 * 4), 8 + 8 + 16 + 1);
            }

            if (this.leftLayer.canScrollForward())
            {
                this.drawClippedImage(g, this.markerImage, 0, 0, 4 + 6, 4 + 5, canvas.halfWidth - (this.camX - this.leftLayer.data[4]), this.leftLayer.getTop(1, 5 * 4) + this.leftLayer.getHeight2(1) + 4 + 6, 8 + 4 + 4 + 1);
            }
        }
    }

    private void drawFrame(Graphics g) {
        if (this.difficulty2 != 0) {
            return;
        } else if (this.animState != -1 && this.bonus != 114) {
            g.drawRegion(this.markerImage, 75, 0, 15, 14, 0, canvas.screenWidth - 15, canvas.screenHeight - 14, 4 * 5);
        } else {
            int state = this.itemStates[4 + this.cursorIndex2];
            if (state > -1)
                if (state == 3)
                    g.drawRegion(this.markerImage, 30, 0, 15, 14, 0, 0, canvas.screenHeight - 14, 4 * 5);
                else if (state == 5)
                    g.drawRegion(this.markerImage, 45, 0, 15, 14, 0, 0, canvas.screenHeight - 14, 4 * 5);
                else if (state == 8)
                    g.drawRegion(this.markerImage, 60, 0, 15, 14, 0, 0, canvas.screenHeight - 14, 4 * 5);

            state = this.itemStates[6 + this.cursorIndex2];
            if (state <= -1)
                return;

            if (state != 0)
            {
                if (state == 3)
                    g.drawRegion(this.markerImage, 30, 0, 15, 14, 0, canvas.screenWidth - 15, canvas.screenHeight - 14, 4 * 5);

                return;
            }

            g.drawRegion(this.markerImage, 75, 0, 15, 14, 0, canvas.screenWidth - 15, canvas.screenHeight - 14, 4 * 5);
        }
    }

    private void drawHud(Graphics g) {
        this.drawBoard2(g);
        
        int markerY;
        int regionX;
        if (this.flagActive)
        {
            regionX = this.boardLayer.getLeft(2, 4);
            markerY = this.boardLayer.getTop(2, 16) + this.boardLayer.getHeight2(2) / 2;
        }
        else
        {
            regionX = this.boardLayer.getLeft(3, 4);
            markerY = this.boardLayer.getTop(3, 16) + this.boardLayer.getHeight2(3) / 2;
        }

        this.drawClippedImage(g, this.markerImage, 195, 0, 8, 8, regionX - 5, markerY, 8 + 2);
        this.drawSideMenuPanel(g);
    }
    
    private void drawBadge(Graphics g) {
        int regionY;
        this.drawTopBarPanel(g);
        regionY = canvas.screenHeight / 3;
        this.activeList.shiftY(-regionY * Math.abs(this.frameCounter));
        this.activeList.paint(g);
        if (this.activeList.contentSize > this.activeList.data[this.activeList.viewIndex + 7])
        {
            if (this.activeList.canScrollBack())
            {
                this.drawClippedImage(g, this.markerImage, 15, 0, 4 + 6, 4 + 5, canvas.halfWidth - (this.camX - this.activeList.data[4]), this.activeList.getTop(1, 5 * 4), 8 + 8 + 16 + 1);
            }

            if (this.activeList.canScrollForward())
            {
                this.drawClippedImage(g, this.markerImage, 0, 0, 4 + 6, 4 + 5, canvas.halfWidth - (this.camX - this.activeList.data[4]), this.activeList.getTop(1, 5 * 4) + this.activeList.getHeight2(1) + 4 + 6, 8 + 4 + 4 + 1);
            }
        }
        
        this.drawFrame(g);
    }

    private void drawMarkers(Graphics g) {
        drawBackdrop(g);
        this.drawTopBarPanel(g);
        if (this.scrollOffset != 0) {
            int rowHeight = canvas.screenHeight / 3;
            activeList.shiftY(-rowHeight * Math.abs(this.scrollOffset));
        } else {
            activeList.shiftY(0);
        }
        this.activeList.paint(g);
        if (this.animState == 96) {
            this.canvas.drawBlockText(g, this.backgroundImage, buffer, 0, 10, canvas.screenWidth / 2, this.boxX, this.boxRow, 16 + 1);
            this.drawClippedImage(g, this.markerImage, 15, 0, 15, 23, canvas.halfWidth + 6 + 3 + (this.charIndex - 5) * (this.boxRow * 6 + this.boxRow + 1), this.boxX - 15, 16 + 1);
            this.drawClippedImage(g, this.markerImage, 0, 0, 15, 23, canvas.halfWidth + 6 + 3 + (this.charIndex - 5) * (this.boxRow * 6 + this.boxRow + 1), this.boxX + 16 + 5 + 7, 16 + 1);
        }

        if (this.state != 5) {
            g.drawImage(shadowImage, canvas.halfWidth, canvas.screenHeight - 5, 32 + 1);
        }
        this.camX = activeList.data[4];
        if (this.activeList.contentSize > this.activeList.data[this.activeList.viewIndex + 7])
        {
            if (this.activeList.canScrollBack())
            {
                this.drawClippedImage(g, this.markerImage, 15, 0, 4 + 6, 4 + 5, canvas.halfWidth - (this.camX - this.activeList.data[4]), this.activeList.getTop(1, 5 * 4), 8 + 8 + 16 + 1);
            }

            if (this.activeList.canScrollForward())
            {
                this.drawClippedImage(g, this.markerImage, 0, 0, 4 + 6, 4 + 5, canvas.halfWidth - (this.camX - this.activeList.data[4]) + 2, this.activeList.getTop(1, 5 * 4) + this.activeList.getHeight2(1) + 1, 8 + 4 + 4 + 1);
            }
        }
        
    }

    public final void activate() {
        this.hidden = true;

        if (this.bonus != 51 && this.state != 3 && this.difficulty2 == 0) {
            this.frameCounter2 = this.codeEnd;
            this.hintCount = this.animState;
            this.animState = -1;
        }
        
        if (this.difficulty2 != 0 && this.state == 1 && this.phase == 3)
        {
            this.blinkCount = 0;
        }
        else if (this.state == 1 && this.difficulty2 != 1)
        {
            this.difficulty2 = 3;
            this.actionCode = 2;
            this.codeEnd = 51;
            this.cursorIndex2 = this.cursorSpeed;
        }
        else if (this.state == 3 && this.difficulty2 != 1 && this.bonus != 99 && (this.bonus != 106 || this.menuSelection != 99) && this.bonus != 160 && this.actionCode != 4 && this.actionCode != 6)
        {
            this.difficulty2 = 3;
            this.actionCode = 4;
            this.codeEnd = 51;
            this.highlightRow = this.cursorIndex2;
            this.cursorIndex2 = this.homeIndex;
            if (this.bonus == 115)
            {
                this.hasBonus = true;
            }
        }

        if (this.musicPlayer != null)
        {
            this.stopPlayback();
        }
    }
    
    public final void deactivate() {
        this.hidden = false;
        this.pauseClock();
        if (this.state != 2 && this.actionCode != 2 && this.bonus != 99) {
            this.delay = 10;
        }

        if (this.difficulty2 == 1 && this.state == 1 && this.phase == 3)
        {
            this.blinkCount = 0;
        }
    }

    private void layoutCells()
    {
        int rowOffset = 0;

        boolean hasDouble = this.canvas.randomInt(2) > 0;
        int pick = this.canvas.randomInt(5) > 0 ? -1 : this.canvas.randomInt(18);

        for (int col = 0; col < 6; ++col)
        {
            int cellOffset = 0;
            for (int k = 0; k < 6; ++k)
            {
                if (this.boardCells[cellOffset + rowOffset + 6] == 12)
                {
                    this.fillCell(k, col, hasDouble, pick, false);
                }
                cellOffset += 6 + 60;
            }
            rowOffset += 5 + 6;
        }

    }
    
    private void fillCell(int cellRow, int cellCol, boolean hasDouble, int flag_color, boolean content) {
        int startIndex = (cellRow * 6 * 72) + (cellCol * 72);
        int c = 0;
        int multiplier = 0;
        int cellValue = 0;
        int cellColor = 0;

        // each cell holds 8 entries of 9 ints
        for (int k = startIndex; k < startIndex + 72; k += 9)
        {
            cellColor = this.colorPalette[this.randomCell()];
            multiplier = this.angleSin[c];
            cellValue = this.angleCos[c];
            this.cellVerts[k + 6] = cellColor;

            if (content)
            {
                this.cellVerts[k] = (cellCol * this.cellSize) + (this.cellSize * 3 / 4);
                this.cellVerts[k + 1] = (cellRow * this.cellSize) + (this.cellSize * 3 / 4);
            }
            else
            {
                this.cellVerts[k] = (cellCol * this.cellSize) + (this.cellSize / 4);
                this.cellVerts[k + 1] = (cellRow * this.cellSize) + (this.cellSize / 4);
            }
            this.cellVerts[k + 2] = multiplier;
            this.cellVerts[k + 3] = cellValue;
            this.cellVerts[k + 4] = 0;
            
            if (flag_color == -1)
            {
                this.cellVerts[k + 8] = this.canvas.randomInt(18);
            }
            else
            {
                this.cellVerts[k + 8] = flag_color;
            }
            
            if (hasDouble)
            {
                this.cellVerts[k + 7] = 3;
            }
            else
            {
                this.cellVerts[k + 7] = 0;
            }
            
            if (this.canvas.randomInt(4) > 0)
            {
                multiplier = 4;
                if (hasDouble)
                {
                    multiplier += 4;
                }

                multiplier += this.canvas.randomInt(4);
                this.cellVerts[k + 5] = multiplier;
            }

            ++c;
        }

    }
    
    private int randomCount() {
        return 4 + this.canvas.randomInt(6);
    }

    private void initLayers()
    {
        this.activeList = null;
        this.activeList = new SlotLayout(this.canvas);
        this.activeList.addSpacer();
        this.activeList.addImageScaled(this.animState, this.backgroundImage, 5, 70, 80);
        this.buildList();
        this.camX = this.activeList.data[4];
        this.frameCounter = this.hitCount;
        this.animationFrame = 2;
    }
    
    private void updateScreen()
    {
        if (this.state != 5)
        {
            if (this.animState == 96)
            {
                this.boxX = canvas.screenHeight / 3;
                this.boxRow = 2;
                if (this.isBlankSaveName())
                {
                    this.initHeader();
                }

                this.charIndex = 0;
                // blanks become '_' placeholders while editing
                for (int index = 0; index < 10; ++index)
                {
                    if (this.buffer[index] == ' ' || this.buffer[index] == '\u0000')
                    {
                        this.buffer[index] = 95;
                    }
                }
            }
            else if (this.animState == 97)
            {
                for (int index = 9; index > 1 && this.buffer[index] == '_'; --index)
                {
                    this.buffer[index] = '\u0000';
                }

                for (int index = 0; index < 10; ++index)
                {
                    if (this.buffer[index] == '_')
                    {
                        this.buffer[index] = 32;
                    }
                }

                // strip leading spaces
                while (true) if (this.buffer[0] == 32)
                    {
                        for (int index = 0; index < 9; ++index)
                        {
                            this.buffer[index] = this.buffer[index + 1];
                        }

                        this.buffer[9] = 0;
                    } else break;

                this.selectLanguage(this.level);

                if (this.level == 0)
                    canvas.writeTextBytes(97, 24, 10, this.buffer);
                else if (this.level == 1)
                    canvas.writeTextBytes(97, 20, 10, this.buffer);
                else if (this.level == 2)
                    canvas.writeTextBytes(97, 21, 10, this.buffer);
                else if (this.level == 3)
                    canvas.writeTextBytes(97, 19, 10, this.buffer);
                else if (this.level == 4)
                {
                    canvas.writeTextBytes(97, 21, 10, this.buffer);
                }
            }
            else if (this.animState == 98)
            {
                int shift;
                this.selectLanguage(this.level);
                if (this.level == 0)
                {
                    canvas.writeTextBytes(98, 17, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 58 - shift, 10, this.buffer);
                    canvas.writeTextBytes(98, 153 - (shift << 1), 10, this.buffer);
                }
                else if (this.level == 1)
                {
                    canvas.writeTextBytes(98, 20, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 58 - shift, 10, this.buffer);
                    canvas.writeTextBytes(98, 157 - (shift << 1), 10, this.buffer);
                }
                else if (this.level == 2)
                {
                    canvas.writeTextBytes(98, 13, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 52 - shift, 10, this.buffer);
                    canvas.writeTextBytes(98, 176 - (shift << 1), 10, this.buffer);
                }
                else if (this.level == 3)
                {
                    canvas.writeTextBytes(98, 12, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 211 - shift, 10, this.buffer);
                }
                else if (this.level == 4)
                {
                    canvas.writeTextBytes(98, 12, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(98, 51 - shift, 10, this.buffer);
                    canvas.writeTextBytes(98, 151 - (shift << 1), 10, this.buffer);
                }
            }
            else if (this.animState == 99)
            {
                int shift;
                this.selectLanguage(this.level);
                if (this.level == 0)
                {
                    canvas.writeTextBytes(99, 17, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(99, 54 - shift, 10, this.buffer);
                }
                else if (this.level == 1)
                {
                    canvas.writeTextBytes(99, 15, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(99, 45 - shift, 10, this.buffer);
                    canvas.writeTextBytes(99, 136 - (shift << 1), 10, this.buffer);
                }
                else if (this.level == 2)
                {
                    canvas.writeTextBytes(99, 12, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(99, 48 - shift, 10, this.buffer);
                }
                else if (this.level == 3)
                {
                    canvas.writeTextBytes(99, 22, 10, this.buffer);
                    shift = 10 - GameEngine.trimmedLength(this.buffer, 10);
                    canvas.writeTextBytes(99, 50 - shift, 10, this.buffer);
                }
                else if (this.level == 4)
                {
                    canvas.writeTextBytes(99, 15, 10, this.buffer);
                }
            }
        }

        this.activeList = null;
        this.activeList = new SlotLayout(this.canvas);
        this.activeList.addSpacer();

        if (this.state == 5)
        {
            this.activeList.addImageScaled(this.animState, this.backgroundImage, 5, 80, 90);
        }
        else
        {
            this.activeList.addImageScaled(this.animState, this.backgroundImage, 5, 80, 45);
        }
    }
}
