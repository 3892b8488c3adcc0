import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Holds the game's screen state and draws each screen; paintScreen picks what to draw from
 * difficulty2, state and bonus.
 */
public final class GameLogic implements PlayerListener
{
    public int state;
    public int bonus;
    public int menuSelection;
    public int phase;
    public int codeEnd;
    public int action;
    public int pendingState;
    public int pendingScreen;
    public int difficulty2;
    public int transitionStep;
    public int scrollOffset;
    public int hitCount;
    private int frameCounter;
    private int maxEnergy;
    private int barHeight;
    private int energy;
    public int cursorCol;
    public int cursorRow;
    private int originX;
    private int originY;
    private int cellSize;
    public int startCol;
    public int boardCol;
    public int endCol;
    public int endRow;
    private int animTick;
    private int counterB;
    private int counterC;
    private int comboCount;
    private Image backgroundImage2;
    private Image backgroundImage3;
    private Image badgeImage;
    private Image bannerImage;
    private Image buttonImage;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyWidth;
    private int[] checkpointA;
    public int mode;
    private int powerUpTimer;
    private int barInset1;
    private int barInset2;
    private int cellWidth;
    public int hintCount;
    private int jumpTimer;
    public boolean altTheme;
    private int[] boardCells;
    private int animFrame;
    public Image backgroundImage;
    private int badgeCount;
    private boolean flashEnabled;
    public boolean hidden;
    public int bossY;
    public int bossX;
    public GameEngine canvas;
    private ResourceSprite lowScoreSprite;
    private ResourceSprite hudMenu;
    private ResourceSprite bgMenu;
    public ResourceSprite leftLayer;
    private ResourceSprite gameOverSprite;
    private ResourceSprite gridPanel;
    public ResourceSprite activeList;
    private int camX;
    private int boardSize;
    private int[] cellVerts;
    public int animState;
    private int mapOffsetX;
    public int level = 0;
    private Image loadingImage;
    private Image coinImage;
    private Image dialImage;
    private Image doorImage;
    private Image frameImage2;
    private Image panelCornerA;
    private Image ladderImage;
    private Image markerImage;
    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowUp;
    private Image arrowImage;
    public boolean hasBonus;
    private int[] layoutParams;
    private boolean blinkOn;
    private boolean hasAltKey;
    private long lastInputMillis;

    /**
     * Draws the energy bar at the top right, then the background strip and badges; the whole group
     * can be shifted vertically by height.
     */
    private void drawBanner(Graphics g)
    {
        int fillWidth = 0;
        int height = 0;
        // energy is 16.16 fixed point, so the shift keeps only the whole part; 0x00050000 gives 5.
        // The result is then clamped to 0..maxEnergy so the fill never runs past the bar's
        // background.
        fillWidth = this.energy >> 16;
        if (fillWidth > maxEnergy)
        {
            fillWidth = maxEnergy;
        }
        if (fillWidth < 0)
        {
            fillWidth = 0;
        }
        // && binds tighter than ||, so this reads (state 1 and menuSelection 116) or codeEnd 115;
        // with neither, height stays 0 and nothing is shifted.
        if (this.state == 1 && this.menuSelection == 116 || this.codeEnd == 115)
        {
            if (this.state == 1)
            {
                // With hitCount 10 and scrollOffset 4 this gives -30, lifting the bar 30 pixels;
                // it reaches 0 once scrollOffset equals hitCount.
                height = (this.hitCount - this.scrollOffset) * -5;
            }
            else
            {
                height = (this.scrollOffset - 5);
            }
        }
        int width = canvas.screenWidth;
        int xPos;
        int barColor;
        int energyColor;
        if (this.difficulty2 == 0)
        {
            //backgroundColor
            g.setColor(0x1E2B6E);
            g.fillRect(width - maxEnergy, 0 + height, maxEnergy, barHeight);
            if (this.mode == 1)
            {
                barColor = 0x178808;
                energyColor = 0x1EB20A;
                if (flashEnabled)
                {
                    // jumpTimer cycles 0 to 5: 3 to 5 draw pink and 0 to 2 yellow, so the colour
                    // flips every three frames.
                    this.jumpTimer++;
                    this.jumpTimer %= 6;
                    if (this.jumpTimer > 2)
                    {
                        barColor = 0xFF3192;
                        energyColor = 0xFF3192;
                    }
                    else
                    {
                        barColor = 0xFFE400;
                        energyColor = 0xFFE400;
                    }
                }
                g.setColor(barColor);
                // Resets the clip to the whole screen so a clip left by earlier drawing does not
                // cut the bar.
                g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
                g.fillRect(width - maxEnergy, 0 + height, fillWidth, barHeight);
                g.setColor(energyColor);
                g.fillRect(width - maxEnergy, 0 + height, fillWidth, barHeight);
            }
            else if (this.hintCount <= cellWidth)
            {
                barColor = 0xFF700B;
                energyColor = 0xB7C0BF;
                int fillColor = 0xFFD800;
                // upper half and lower half of the bar use different shades
                for (int i = 0; i < 2; i++)
                {
                    // The clip width shrinks by powerUpTimer pixels for each hint, hiding the bar
                    // from the right. This branch only runs while hintCount is at most cellWidth.
                    xPos = (powerUpTimer * hintCount);
                    if (i == 0)
                    {
                        // (barHeight + 1) / 2 rounds up, so a bar 9 high gets 5 rows in the upper
                        // shade and the rest in the lower one.
                        g.setClip(0, 0 + height,
                                width - xPos, (barHeight + 1) / 2);
                    }
                    else
                    {
                        g.setClip(0, 0 + (barHeight + 1) / 2 +
                                height, width - xPos, barHeight + 1);
                        barColor = 0xE25E01;
                        energyColor = 0x99A09F;
                        fillColor = 0xF0A400;
                    }
                    g.setColor(barColor);
                    g.fillRect(width - maxEnergy, 0 + height,
                            maxEnergy, barHeight + 1);
                    g.setColor(energyColor);
                    g.fillRect(width - barInset2, 0 + height,
                            barInset2, barHeight);
                    g.setColor(fillColor);
                    g.fillRect(width - barInset1, 0 + height,
                            barInset1, barHeight);
                }
                // Restores the full-screen clip so the half-bar clip does not cut the images drawn
                // next.
                g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            }
        }

        // The background moves three times as far as the bar. backgroundImage3 starts just right
        // of backgroundImage2. Anchor 20 is TOP|LEFT.
        g.drawImage(this.backgroundImage2, 0, height * 3, 20);
        g.drawImage(this.backgroundImage3, this.backgroundImage2.getWidth(),
                height * 3, 20);

        if (this.mode == 1)
        {
            // One badge draws only the left 8x16 region and returns early; more than one draws the
            // whole image.
            if (this.badgeCount == 1)
            {
                g.drawRegion(this.badgeImage, 0, 0, 8, 16, 0, 0 + 1,
                        0 + 4, 20);
                return;
            }
            if (this.badgeCount > 1)
            {
                g.drawImage(this.badgeImage, 0 + 1, 0 + 4, 20);
            }
        }
    }

    private void drawFrameTiles(Graphics g)
    {
        // offscreen is a strip of 6 px tiles. Corners are at 0, 6, 12 and 18, top and bottom edges
        // at 24 and 36, the left edge at 30, and a half-width right edge at 42.
        int lineSize = 6;

        drawBackdrop(g);
        if (this.difficulty2 == 0)
        {
            // The caller's clip is saved because the edge loops narrow it and it must be restored
            // before the corners are drawn.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            for (int i = 0; i < 2; i++)
            {
                int x;
                int y;
                int width;
                int height;
                Image offscreen;
                if (i == 0)
                {
                    // Converts a cell rectangle to pixels, pulled out by 3. With originX 10,
                    // animTick 2 and cellSize 20, x is 47.
                    x = this.originX + this.animTick * this.cellSize - 3;
                    y = this.originY + this.counterB * this.cellSize - 3;
                    width = (this.counterC - this.animTick) * this.cellSize;
                    height = (this.comboCount - this.counterB) * this.cellSize;
                    offscreen = this.arrowRight;
                }
                else
                {
                    x = this.originX + this.startCol * this.cellSize - 3;
                    y = this.originY + this.boardCol * this.cellSize - 3;
                    width = (this.endCol - this.startCol) * this.cellSize;
                    height = (this.endRow - this.boardCol) * this.cellSize;
                    if (this.altTheme)
                    {
                        offscreen = this.arrowLeft;
                    }
                    else
                    {
                        offscreen = this.arrowUp;
                    }
                }

                // Empty or inverted rectangles are skipped, so no frame is drawn when a span is
                // zero.
                if (width > 0 && height > 0)
                {
                    width++;
                    height += 2;
                    // The clip keeps the 6 px steps off the corners and trims the last tile where
                    // the span is not a multiple of 6.
                    g.setClip(x + lineSize, clipY, width - lineSize * 2 + 1,
                            clipHeight);
                    for (int tileX = x + lineSize; tileX < x + lineSize + width -
                            lineSize * 2 + 1; tileX += lineSize)
                    {
                        g.drawRegion(offscreen, 24, 0, lineSize, lineSize, 0, tileX,
                                y - 1, 20);
                        g.drawRegion(offscreen, 36, 0, lineSize, lineSize, 0, tileX,
                                y + height - 3, 20);
                    }
                    g.setClip(clipX, y + lineSize, clipWidth, height - lineSize * 2 +
                            1);
                    for (int tileY = y + lineSize; tileY < y + lineSize + height -
                            lineSize * 2 + 1; tileY += lineSize)
                    {
                        g.drawRegion(offscreen, 30, 0, lineSize, lineSize, 0, x,
                                tileY, 20);
                        g.drawRegion(offscreen, 42, 0, lineSize >> 1, lineSize, 0,
                                x + width - 1, tileY, 20);
                    }
                    // The clip is restored first, otherwise the corners would be clipped away.
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    g.drawRegion(offscreen, 0, 0, lineSize, lineSize, 0, x + 1,
                            y + 1, 20);
                    g.drawRegion(offscreen, 6, 0, lineSize, lineSize, 0, x +
                            width - lineSize + 1, y + 1, 20);
                    g.drawRegion(offscreen, 12, 0, lineSize, lineSize, 0, x + 1,
                            y + height - lineSize, 20);
                    g.drawRegion(offscreen, 18, 0, lineSize, lineSize, 0, x + width
                            - lineSize + 1, y + height - lineSize, 20);
                }
            }
            // advance the animation state of each board cell
            for (int portion = 0; portion < 396; portion += 11)
            {
                int nextState;
                switch (this.boardCells[portion + 6])
                {
                    case 7:
                        nextState = -1;
                        break;
                    case 10:
                        nextState = -1;
                        break;
                    case 13:
                        nextState = 14;
                        break;
                    case 15:
                        this.boardCells[portion + 8] += 3;
                        nextState = 16;
                        break;
                    case 16:
                        this.boardCells[portion + 8] -= 3;
                        nextState = -1;
                        break;
                    default:
                        continue;
                }
                this.boardCells[portion + 6] = nextState;
            }

            drawBoard(g);
            // draw and move the flying pieces
            for (int portion = 0; portion < this.boardSize; portion += 9)
            {
                if (this.cellVerts[portion + 4] < this.cellVerts[portion + 5]) {
                    int frameNumber = this.cellVerts[portion + 8];
                    // Slot 8 indexes the parallel enemyX, enemyY, enemyWidth and checkpointA
                    // tables, which give the source rectangle inside bannerImage.
                    g.drawRegion(this.bannerImage, this.enemyX[frameNumber], this.enemyY[frameNumber], this.enemyWidth[frameNumber], this.checkpointA[frameNumber], 0, this.cellVerts[portion] + this.originX, this.cellVerts[portion + 1] + this.originY, 20);
                    this.cellVerts[portion + 4]++;
                    this.cellVerts[portion] += this.cellVerts[portion + 2];
                    this.cellVerts[portion + 1] += this.cellVerts[portion + 3];
                    this.cellVerts[portion + 3] += this.cellVerts[portion + 7];
                    // Gravity adds to dy every frame; the cap of 10 keeps a long fall from gaining
                    // more than 10 pixels per frame.
                    if (this.cellVerts[portion + 3] > 10) {
                        this.cellVerts[portion + 3] = 10;
                    }
                }
            }

            drawFrame(g);
        }
    }

    /**
     * Paints one whole frame. Each branch draws its layers back to front, so the order of calls is
     * the stacking order.
     */
    public final void paintScreen(Graphics g)
    {
        // difficulty2 1 and 5 are handled entirely here and return, so none of the state dispatch
        // below runs for them.
        if (this.difficulty2 == 1 || this.difficulty2 == 5)
        {
            if (this.action == 3)
            {
                if (this.bonus != 171 && this.bonus != 173)
                {
                    drawBackdrop(g);
                }
                if (this.bonus == 115 || this.hasBonus)
                {
                    // The top 33 px band and the area below it get different colours before the
                    // dials are drawn.
                    g.setColor(7921917);
                    g.fillRect(0, 0, this.canvas.screenWidth, 33);
                    g.setColor(8701164);
                    g.fillRect(0, 33, this.canvas.screenWidth,
                            this.canvas.screenHeight - 33);
                    drawDials(g);
                }
                // Returns unless state is 2 with codeEnd 115, or bonus is 115 with menuSelection
                // 53; only those cases get the top bar.
                if ((this.state != 2 || this.codeEnd != 115) && (this.bonus != 115 || this.menuSelection != 53))
                {
                    return;
                }
                drawTopBarPanel(g);
            }
            else if (this.action == 1 && !this.hidden)
            {
                g.setColor(0);
                g.fillRect(0, 0, this.canvas.screenWidth,
                        this.canvas.screenHeight);
                canvas.drawLoading(g, this.loadingImage);
            }
            return;
        }
        // Clears the whole screen to white before the layers for this state are drawn.
        g.setColor(16777215);
        g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        if (this.state == 3)
        {
            if (this.bonus == 115)
            {
                g.setColor(7921917);
                g.fillRect(0, 0, this.canvas.screenWidth, 33);
                g.setColor(8701164);
                g.fillRect(0, 33, this.canvas.screenWidth,
                        this.canvas.screenHeight - 33);
            }
            if ((this.bonus != 171) && (this.bonus != 173))
            {
                drawBackdrop(g);
            }
            if (this.hasBonus)
            {
                drawDials(g);
            }
            if (this.bonus == 100)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                g.drawImage(this.arrowImage, this.canvas.halfWidth, 5, 17);
                if (this.blinkOn)
                {
                    // This is true in odd seconds only, so the text shows for one second and hides
                    // for the next.
                    if ((System.currentTimeMillis() / 1000L % 2L) == 1L)
                    {
                        this.canvas.drawText(g, this.backgroundImage, 107, this
                                .canvas.screenWidth - 3, 0, 24);
                    }
                }
            }
            else if (this.bonus == 102)
            {
                drawTopBarPanel(g);
                drawHud(g);
            }
            else if (this.bonus == 103)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawSideMenuPanel(g);
            }
            else if (this.bonus == 120)
            {
                drawTopBarPanel(g);
                drawGauge(g);
                drawSideMenuPanel(g);
            }
            else if (this.bonus == 121)
            {
                drawTopBarPanel(g);
                drawGauge(g);
                drawSideMenuPanel(g);
            }
            else if (this.bonus == 122)
            {
                drawTopBarPanel(g);
                drawGauge(g);
                drawSideMenuPanel(g);
            }
            else if (this.bonus == 127)
            {
                drawTopBarPanel(g);
                drawGauge(g);
                drawSideMenuPanel(g);
            }
            else if (this.bonus == 172)
            {
                drawTopBarPanel(g);
                drawGauge(g);
                drawSideMenuPanel(g);
            }
            else if (this.bonus == 104)
            {
                drawTopBarPanel(g);
                drawTimelinePanel(g);
            }
            else if (this.bonus == 108)
            {
                if (this.codeEnd != 109)
                {
                    drawKeypadPanel(g);
                }
                if (this.animState != -1)
                {
                    drawBadge(g);
                }
            }
            else if (this.bonus == 109)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawSideMenuPanel(g);
            }
            else if (this.bonus == 107)
            {
                drawTopBarPanel(g);
                drawGauge(g);
                drawSideMenuPanel(g);
            }
            else if (this.bonus == 115)
            {
                drawDials(g);
                drawBackground(g);
                drawCursor(g);
            }
            else if (this.bonus == 114)
            {
                drawMarkers(g);
            }
            else if (this.bonus == 116)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawHudPanel(g);
            }
            else if (this.bonus == 119)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawHudPanel(g);
                int yPos = 0;
                // doorImage holds 30 px frames side by side. Integer division moves one frame
                // every 4 steps of bossX, so bossX 9 gives source x 60.
                int img = this.bossX / 4 * 30;
                int ypos = (this.canvas.screenHeight << 1) / 3;
                g.drawImage(this.buttonImage, this.canvas.halfWidth, ypos, 17);
                drawClippedImage(g, this.doorImage, img, yPos, 30, 30,
                        this.canvas.halfWidth, ypos + this.buttonImage.getHeight() / 2, 3);
                if (this.animState != -1)
                {
                    drawBadge(g);
                }
            }
            else if (this.bonus == 117 || this.bonus == 118)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                if (this.difficulty2 == 0)
                {
                    // Subtraction binds tighter than <<, so this is two thirds of the height left
                    // after layoutParams[13]. A 320 screen with 20 there gives 600 / 3 = 200.
                    drawInfoPanel(g, (this.canvas.screenHeight - this.layoutParams[13] << 1) / 3);
                }
                drawHudPanel(g);
                if (this.animState != -1)
                {
                    drawBadge(g);
                }
            }
            else if (this.bonus == 171)
            {
                g.drawImage((Image)this.canvas.getResource(94), this.canvas.halfWidth,
                        this.canvas.halfHeight, 3);
                if (this.hasAltKey)
                {
                    if (!this.blinkOn)
                    {
                        this.canvas.drawText(g, this.backgroundImage, 105, 2,
                                this.canvas.screenHeight - 2, 36);
                        this.canvas.drawText(g, this.backgroundImage, 25, this
                                        .canvas.screenWidth - 2, this.canvas.screenHeight - 2, 40);
                    }
                }
                // Once 3 seconds have passed since lastInputMillis, the paint call itself advances
                // the screen. This repeats on every repaint for as long as bonus stays 171.
                if ((System.currentTimeMillis() - this.lastInputMillis) > 3000L)
                {
                    this.canvas.proceed();
                }
            }
            else if (this.bonus == 173)
            {
                drawTopBarPanel(g);
                drawGauge(g);
                if (this.hasAltKey)
                {
                    this.canvas.drawText(g, this.backgroundImage, 113, 2,
                            this.canvas.screenHeight - 2, 36);
                }
                this.canvas.drawText(g, this.backgroundImage, 25, this
                                .canvas.screenWidth - 2, this.canvas.screenHeight - 2, 40);
            }
            else
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawSideMenuPanel(g);
            }
            drawFrame(g);
        }
        else if (this.state == 6)
        {
            if (this.hasBonus)
            {
                g.setColor(7921917);
                g.fillRect(0, 0, this.canvas.screenWidth, 33);
                g.setColor(8701164);
                g.fillRect(0, 33, this.canvas.screenWidth,
                        this.canvas.screenHeight - 33);
                drawDials(g);
            }
            drawTopBarPanel(g);
            // level -1 shows the reorientation notice in five languages, at 2/8 to 6/8 of the
            // screen height.
            if (level == -1)
            {
                g.setColor(0x3e75);
                g.setFont(Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("Please Reorientate Handset Screen",
                        this.canvas.screenWidth / 2,
                        (this.canvas.screenHeight << 1) / 8, 17);
                g.drawString("R\u00e9orientez l'\u00e9cran s'il vous pla\u00eet",
                        this.canvas.screenWidth / 2,
                        this.canvas.screenHeight * 3 / 8, 17);
                g.drawString("Bitte richte Display neu aus",
                        this.canvas.screenWidth / 2,
                        (this.canvas.screenHeight << 2) / 8, 17);
                g.drawString("Reorienta la pantalla del m\u00f3vil",
                        this.canvas.screenWidth / 2,
                        this.canvas.screenHeight * 5 / 8, 17);
                g.drawString("Riposiziona Schermo", this.canvas.screenWidth /
                        2, this.canvas.screenHeight * 6 / 8, 17);
            }
            else
            {
                drawGauge(g);
            }
            drawSideMenuPanel(g);
        }
        else if (this.state == 1)
        {
            // The banner is drawn after the frame tiles so it sits on top. activeList is built on
            // first use before drawBadge needs it.
            drawFrameTiles(g);
            drawBanner(g);
            if (this.animState != -1)
            {
                // Layers are created lazily here, only when a badge is about to be drawn.
                if (this.activeList == null)
                {
                    initLayers();
                }
                drawBadge(g);
            }
        }
        else if (this.state == 2)
        {
            if (this.difficulty2 == 0)
            {
                drawFrameTiles(g);
                drawTopBarPanel(g);
                if (this.bonus == 55)
                {
                    drawBoard2(g);
                    drawSideMenuPanel(g);
                }
                else if (this.bonus == 123)
                {
                    drawGauge(g);
                    drawSideMenuPanel(g);
                }
                else if (this.bonus == 124)
                {
                    drawGauge(g);
                    drawSideMenuPanel(g);
                }
                else if (this.bonus == 125)
                {
                    drawGauge(g);
                    drawSideMenuPanel(g);
                }
                else if (this.bonus == 126)
                {
                    drawTimelinePanel(g);
                }
                else if (this.bonus == 54)
                {
                    drawHud(g);
                }
                else
                {
                    if (this.bonus == 55)
                    {
                        drawSideMenuPanel(g);
                    }
                    else
                    {
                        drawSideMenuPanel(g);
                        drawBoard2(g);
                    }
                    drawFrame(g);
                }
                drawFrame(g);
            }
            else
            {
                drawFrameTiles(g);
                drawTopBarPanel(g);
            }
        }
        else if (this.state == 2)
        {
            if (this.difficulty2 == 0)
            {
                drawTopBarPanel(g);
                drawBoard2(g);
                drawFrame(g);
            }
            else
            {
                drawFrameTiles(g);
                drawTopBarPanel(g);
            }
        }
        else if (this.state == 4)
        {
            drawBackdrop(g);
            if (this.hasBonus)
            {
                g.setColor(7921917);
                g.fillRect(0, 0, this.canvas.screenWidth, 33);
                g.setColor(8701164);
                g.fillRect(0, 33, this.canvas.screenWidth,
                        this.canvas.screenHeight - 33);
                drawDials(g);
            }
            if (this.difficulty2 == 0)
            {
                g.setColor(16777215);
                g.fillRect(0, 0, this.canvas.screenWidth,
                        this.canvas.screenHeight);
                drawBoard2(g);
                drawFrame(g);
            }
            else
            {
                drawTopBarPanel(g);
            }
        }
        else if (this.state == 5)
        {
            drawMarkers(g);
        }

        System.currentTimeMillis();
    }

    /**
     * Draws the keypad screen: the panel frame, the coin, the highlighted corner, five keys, the
     * ladder marker and the info panel.
     */
    private void drawKeypadPanel(Graphics g)
    {
        int slot = 0;
        int srcY = 0;
        g.drawImage(this.frameImage2, this.layoutParams[0], this.layoutParams[1], 20);
        g.drawImage(this.coinImage, this.layoutParams[6], this.layoutParams[7], 20);

        int centerX = this.gameOverSprite.getX(this.gameOverSprite.resourceId / 13, 4) +
                this.gameOverSprite.getWidth(this.gameOverSprite.resourceId / 13) / 2;
        int topY = this.gameOverSprite.getY(this.gameOverSprite.resourceId / 13, 16);
        // Frame n of panelCornerA starts at (n - 1) * layoutParams[18], so index 3 with a width of
        // 40 starts at 80. Anchor 17 hangs it from the top centre.
        drawClippedImage(g, this.panelCornerA, (this.gameOverSprite.resourceId / 13 - 1) * this.layoutParams[18], srcY, this.layoutParams[18], this.layoutParams[19], centerX, topY, 17);
        // mapOffsetX picks where the ladder goes: 0 puts it on the gameOverSprite cell, and 1 and
        // 2 put it on the gridPanel cell.
        if (this.mapOffsetX == 0 && this.animFrame != 6)
        {
            g.drawImage(this.ladderImage, centerX, topY, 3);
        }

        centerX = this.gridPanel.getX(this.gridPanel.resourceId / 13, 4) + this.gridPanel.getWidth(this.gridPanel.resourceId / 13) / 2;
        topY = this.gridPanel.getY(this.gridPanel.resourceId / 13, 16);
        int keyX = this.layoutParams[8] + this.layoutParams[10] / 2;
        int keyY = this.layoutParams[9] + this.layoutParams[11] / 2;
        // Each index from resourceId / 13 owns five 30 px key frames, so index 2 uses source x 150
        // to 270. A disabled key always uses the frame at 1200.
        int frameX = (this.gameOverSprite.resourceId / 13 - 1) * 5 * 30;
        g.drawImage(this.dialImage, centerX, topY + 1, 17);
        // Keys 1 and 2 share the first row and keys 3 and 4 the second, each stepping by one
        // gridPanel cell; key 5 starts the third row. Adding half of layoutParams[10]/[11] centres
        // each key in its cell, which suits anchor 3 (HCENTER|VCENTER).
        drawClippedImage(g, this.doorImage, this.gridPanel.isEnabled(slot) ? frameX : 1200, srcY, 30, 30, keyX, keyY, 3);
        slot++;
        keyX += this.gridPanel.getWidth(this.gridPanel.resourceId / 13);
        drawClippedImage(g, this.doorImage, this.gridPanel.isEnabled(slot) ? frameX + 30 : 1200, srcY, 30, 30, keyX, keyY, 3);
        keyY += this.gridPanel.getHeight(this.gridPanel.resourceId / 13);
        slot++;
        keyX = this.layoutParams[8] + this.layoutParams[10] / 2;
        drawClippedImage(g, this.doorImage, this.gridPanel.isEnabled(slot) ? frameX + 60 : 1200, srcY, 30, 30, keyX, keyY, 3);
        keyX += this.gridPanel.getWidth(this.gridPanel.resourceId / 13);
        slot++;
        drawClippedImage(g, this.doorImage, this.gridPanel.isEnabled(slot) ? frameX + 90 : 1200, srcY, 30, 30, keyX, keyY, 3);
        keyY += this.gridPanel.getHeight(this.gridPanel.resourceId / 13);
        slot++;
        keyX = this.layoutParams[8] + this.layoutParams[10] / 2;
        drawClippedImage(g, this.doorImage, this.gridPanel.isEnabled(slot) ? frameX + 120 : 1200, srcY, 30, 30, keyX, keyY, 3);
        if (this.mapOffsetX == 1 && this.animFrame != 6)
        {
            g.drawImage(this.ladderImage, centerX, topY, 3);
        }

        if (this.mapOffsetX == 2 && this.animFrame != 6)
        {
            g.drawImage(this.ladderImage, centerX, topY, 3);
        }

        // The info panel sits at three fifths of the height left after layoutParams[13].
        drawInfoPanel(g, (this.canvas.screenHeight - this.layoutParams[13]) * 3 / 5);
        // animFrame cycles 0 to 6, and the ladder is hidden while it is 6, so the ladder blinks
        // off for one frame in seven.
        this.animFrame = (this.animFrame + 1) % 7;
    }

    private void drawSideMenuPanel(Graphics g)
    {
        if (this.lowScoreSprite != null)
        {
            if (this.state != 2)
            {
                // The integer division comes first: a 240 wide screen with hitCount 10 gives 24 px
                // per step, so scrollOffset 3 gives -72. In state 2 the offset last set is kept.
                this.lowScoreSprite.setOffsetX(this.canvas.screenWidth / this.hitCount * -this.scrollOffset);
            }
            this.lowScoreSprite.paint(g);
        }
    }

    private void drawHudPanel(Graphics g)
    {
        if (this.hudMenu != null)
        {
            if ((this.state == 3) && (this.action != 1) && (this.codeEnd != 117) && (this.codeEnd != 118) && (this.codeEnd != 119))
            {
                if (this.scrollOffset != 0)
                {
                    // The zero case is split off to avoid dividing by 0. Otherwise scrollOffset 1
                    // gives 0, 2 gives -25 and 5 gives -40, so the offset moves toward -50.
                    this.hudMenu.setOffsetY(-50 + 50 / Math.abs(this.scrollOffset));
                }
                else
                {
                    this.hudMenu.setOffsetY(0);
                }
            }
            this.hudMenu.paint(g);
        }
    }

    /**
     * Until leftLayer is complete, a marker is drawn offset from the centre by camX relative to
     * bounds[4]; after that the gauge is shown instead.
     */
    private void drawTimelinePanel(Graphics g)
    {
        if (!this.leftLayer.isComplete())
        {
            g.drawImage((Image)this.canvas.getResource(93), this.canvas.halfWidth,
                    this.leftLayer.bounds[5] + 75, 17);
            drawClippedImage(g, this.markerImage, 0, 0, 10, 9, this.canvas.halfWidth -
                            (this.camX - this.leftLayer.bounds[4]),
                    this.leftLayer.getY(1, 20) + this.leftLayer.getHeight(1) + 10, 17);
        }
        else
        {
            drawGauge(g);
        }
        this.canvas.drawTitle(g, this.backgroundImage, this.canvas.titleTextId, 0, 0);
        drawSideMenuPanel(g);
    }

    private void drawTopBarPanel(Graphics g)
    {
        if (this.bgMenu != null)
        {
            if (this.bonus == 114)
            {
                if (this.scrollOffset != 0)
                {
                    // scrollOffset 0 leaves the menu at half height and a magnitude of 1 brings it
                    // to the top.
                    this.bgMenu.setOffsetY((this.canvas.screenHeight / 2 -
                            Math.abs(this.scrollOffset) * this.canvas.screenHeight / 2));
                }
                else
                {
                    this.bgMenu.setOffsetY(this.canvas.screenHeight / 2);
                }
            }
            else if (this.animState != -1)
            {
                // The offset slides the menu down in step with frameCounter. With screenHeight
                // 320, a menu 40 high, hitCount 10 and frameCounter 4, it gives 6 * 280 / 10 =
                // 168. This branch and the ones below divide by hitCount, so hitCount must not be
                // 0 here.
                this.bgMenu.setOffsetY(((this.hitCount - this.frameCounter) * (this.canvas.screenHeight - this.bgMenu.getHeight(1)) / this.hitCount));
            }
            else if ((this.state == 3) && (this.action != 1))
            {
                this.bgMenu.setOffsetY(((this.hitCount - Math.abs(this.scrollOffset)) * (this.canvas.screenHeight - this.bgMenu.getHeight(1)) / this.hitCount));
            }
            else if (this.state == 6)
            {
                this.bgMenu.setOffsetY(((this.hitCount - Math.abs(this.scrollOffset)) * (this.canvas.screenHeight - this.bgMenu.getHeight(1)) / this.hitCount));
            }
            else if ((this.state == 2) && (((this.phase == 1) || (this.phase == 6)) && (this.difficulty2 == 2) || ((this.action == 1) || (this.action == 6)) && (this.difficulty2 == 4)))
            {
                if (this.scrollOffset != this.hitCount)
                {
                    this.bgMenu.setOffsetY((Math.abs(this.scrollOffset) * (this.canvas.screenHeight - this.bgMenu.getHeight(1)) / this.hitCount));
                }
                else
                {
                    this.bgMenu.setOffsetY((this.canvas.screenHeight - this.bgMenu.getHeight(1)));
                }
            }
            else if (this.state == 5)
            {
                this.bgMenu.setOffsetY(this.canvas.screenHeight >> 2);
            }
            this.bgMenu.paint(g);
            g.setColor(16777215);
            // Paints white over the strip from the top of the screen down to bounds[5], covering
            // whatever was drawn above the menu.
            g.fillRect(0, 0, this.canvas.screenWidth, this.bgMenu.bounds[5]);
        }
    }
}
