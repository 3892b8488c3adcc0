import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Loads and unloads screen resources for each game state. loadResources is called repeatedly and
 * runs one loadingStep per call; unloadResources resets the sequence.
 */
public final class GameLogic implements PlayerListener {

    public int state;
    public int bonus;
    public int menuSelection;
    public int phase;
    public int codeEnd;
    public int actionCode;
    public int scoreBoard;
    public int introStep;
    /**
     * unloadResources sets this to 1. loadResources sets it to 2 once every step of the current
     * screen has run.
     */
    public int difficulty;
    /**
     * The next loading step to run. unloadResources resets it to 0, and each loadResources call
     * that does not finish adds one.
     */
    public int loadingStep;
    public int action;
    public int hitCount;
    private int animationFrame;
    private int frameCounter;
    private int maxEnergy;
    public boolean needsRedraw;
    public boolean holdActive;
    public int boardRow;
    public int boardCol;
    private int originX;
    private int originY;
    private int cellSize;
    private int boardWidth;
    private int boardHeight2;
    public int cursor;
    private Image backgroundImage2;
    private Image backgroundImage3;
    private Image badgeImage;
    private Image floorImage;
    private Image fontImage;
    private Image bannerImage;
    private Image buttonImage;
    public int mode;
    public int accelX;
    public int doorX;
    public int delay;
    public int heightBar;
    private boolean flashEnabled;
    public int score;
    public int ammo;
    private int[] bestTimes;
    public int gridRows;
    private int animFrame;
    public boolean confirmed;
    public Image backgroundImage;
    public Image activeLogoImage;
    private boolean isFinished;
    public int hintCount;
    public boolean hidden;
    public int highlightRow;
    public int levelIndex;
    private int slotIndex;
    public int fillCount;
    public long elapsedMs;
    private boolean[] cellFlags;
    public int[] levelData;
    public int[] levelStars;
    public Canvas canvas;
    private SlotLayout lowScoreSprite;
    private SlotLayout hudMenu;
    private SlotLayout bgMenu;
    public SlotLayout boardLayer;
    public SlotLayout leftLayer;
    public SlotLayout activeList;
    private int camX;
    public int flags;
    public int animState;
    public int combo;
    public byte[] buffer;
    public int[] selectionFlags;
    public boolean flagActive;
    public int blinkCount;
    public int[] itemStates;
    private int[] itemIds;
    public int readyCountdown;
    public int itemBase;
    public int scrollOffset;
    private int itemA;
    private int itemB;
    private int mapOffsetY;
    public int bonusCount;
    public int level = 0;
    private Image loadingImage;
    private Image[] digitImages;
    private Image frameImage;
    private Image coinImage;
    private Image shadowImage;
    private Image doorImage;
    private Image frameImage2;
    private Image panelCornerA;
    private Image ladderImage;
    private Image menuDecorImage;
    private Image arrowLeft;
    private Image arrowRight;
    private Image arrowUp;
    private Image panelImage;
    private Image menuBackground;
    private Image arrowSheet;
    private Image cursorImage;
    private Image arrowImage;
    private Image[] frameImages;
    private int[] imageIdsA;
    private int[] imageIdsB;
    public int currentLevel = -1;
    private boolean blinkOn;
    private boolean hasAltKey;
    private long lastInputMillis;
    private int contentHeight = 0;

    // Runs one loading step of the current screen per call; when all steps are done, difficulty becomes 2.
    public final void loadResources() {
        boolean done = false;

        // This is set to 3 on every call. updateTransition counts frameCounter up to this value,
        // and state 6 uses its negative for action.
        hitCount = 3;

        // Loaded once and reused across screens; unloadResources does not release it.
        if (loadingImage == null) {
            loadingImage = (Image) canvas.loadResource(58);
        }
        if (state == 3) {

            // Step 0 of state 3 first builds the header for the screen in bonus. The per-bonus
            // block further down then runs for the same step.
            if (loadingStep == 0) {

                if (phase != 3 && phase != 1 && phase != 2) {
                    menuDecorImage = (Image) canvas.loadResource(25);
                }
                if (bgMenu == null) {
                    buildBackgroundMenu();
                }
                if (bonus == 0x74) {
                    createTopMenu();

                    layoutMenu();
                    // Track 11 is restarted only when it is not already current. Playback resumes
                    // only while flagActive is set.
                    if (currentLevel != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (flagActive) {
                            startPlayback();
                        }

                    }
                    // Coming from menuSelection 0x73, the frame images that bonus 0x73 loaded (ids
                    // 41-48 and 49-56) are released.
                    if (menuSelection == 0x73) {
                        for (int i = 0; i < 8; i++) {
                            canvas.releaseResource(i + 41);
                            canvas.releaseResource(i + 49);
                            frameImages[i] = null;
                            frameImages[(i+1)] = null;
                        }
                        frameImages = null;
                    }
                } else if (bonus == 0x77) {
                    // Both records get the kind levelData[levelIndex] + 64 before saving. A level
                    // value of 3 gives kind 67.
                    int levelValue = levelData[levelIndex];
                    setRecordKind(itemA, levelValue + 64);
                    setRecordKind(itemB, levelValue + 64);
                    saveRecords();

                    createTopMenu();
                    layoutMenu();

                    buttonImage = (Image) canvas.loadResource(92);

                } else if (bonus == 0x75) {
                    loadCellImages();

                    createTopMenu();
                    layoutMenu();

                } else if (bonus == 0x76) {
                    loadCellImagesAlt();

                    createTopMenu();
                    layoutMenu();

                } else {
                    createMainMenu();
                    layoutMainMenu();

                }
            }
            // This runs on every step, so the item index restarts at the first item id until a
            // builder below moves it.
            itemStates[itemBase + 9] = itemStates[itemBase + 7];

            if (bonus == 0x63 || bonus == 0xa0) {
                if (loadingStep == 0) {
                    buildItemMenu();

                } else if (loadingStep == 1) {
                    done = true;
                }

            } else if (bonus == 0x64) {
                if (loadingStep == 0) {
                    animState = -1;
                    arrowImage = (Image) canvas.loadResource(32);
                    buildItemMenu();
                    if (currentLevel != 9) {
                        stopPlayback();
                        setTrack(9);
                        if (flagActive) {
                            startPlayback();
                        }

                    }
                    done = true;
                }

            } else if (bonus == 0x6b) {
                if (loadingStep == 0) {
                    buildMenus();

                    done = true;
                }

            } else if(bonus == 0x65) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    if (currentLevel != 9) {
                        stopPlayback();
                        setTrack(9);
                        if (flagActive) {
                            startPlayback();
                        }

                    }
                    if (menuSelection == 0x73) {
                        for (int i = 0; i < 8; i++) {
                            canvas.releaseResource(i + 41);
                            canvas.releaseResource(i + 49);
                            frameImages[i] = null;

                            frameImages[(i+1)] = null;
                        }
                        frameImages = null;
                    }
                    done = true;
                }

            } else if (bonus == 0x66) {
                if (loadingStep == 0) {
                    buildSubMenu();
                    // The first entry is a disabled heading. The selection moves on one item, and
                    // the item index moves two ids to match.
                    boardLayer.selectNext();
                    itemStates[itemBase + 9] += 2;

                    done = true;
                }

            } else if (bonus == 0x67) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if (bonus == 120) {
                if (loadingStep == 0) {
                    createPopup(100);

                    done = true;
                }

            } else if (bonus == 121) {
                if (loadingStep == 0) {
                    createPopup(101);

                    done = true;
                }

            } else if (bonus == 122) {
                if (loadingStep == 0) {
                    createPopup(102);

                    done = true;
                }

            } else if(bonus == 127) {
                if (loadingStep == 0) {
                    createPopup(103);

                    done = true;
                }

            } else if(bonus == 172) {
                if (loadingStep == 0) {
                    if (blinkOn) {
                        createPopup(110);
                    } else {
                        createPopup(109);
                    }
                    done = true;


                }
            } else if (bonus == 0x68) {
                if (loadingStep == 0) {
                    createPopup(104);

                    done = true;
                }

            } else if (bonus == 0x72) {
                if (loadingStep == 0) {
                    // animState -1 means no transition is set, since updateTransition resets it to
                    // -1 when one ends. 95 is used only in that case.
                    if (animState == -1) {
                        animState = 95;
                    }
                    createMainMenu();
                    updateScreen();
                    buildBackgroundMenu();
                    panelImage = (Image) canvas.loadResource(19);

                } else if (loadingStep == 1) {
                    if (currentLevel != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (flagActive) {
                            startPlayback();
                        }

                    }
                    done = true;
                }

            } else if (bonus == 0x68) {
                if (loadingStep == 0) {
                    done = true;
                }

            } else if(bonus == 0x6a) {
                if (loadingStep == 0) {
                    buildItemMenu();

                    done = true;
                }

            } else if(bonus == 0xaa) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if(bonus == 0xab) {
                if (loadingStep == 0) {
                    stopPlayback();
                    done = true;
                    lastInputMillis = System.currentTimeMillis();

                }

            } else if(bonus == 0xad) {
                if (loadingStep == 0) {
                    if (hasAltKey) {
                        createPopup(111);
                    } else {
                        createPopup(112);
                    }
                    done = true;
                }

            } else if(bonus == 0x6c) {
                if (loadingStep == 0) {
                    // The 'R' intro plays only while bit 2 of flags is clear.
                    if ((flags & 2) == 0) {
                        animState = 'R';
                        initLayers();
                    }
                    mapOffsetY = 0;
                    loadCellImages();

                } else if (loadingStep == 1) {
                    doorImage = (Image) canvas.loadResource(29);
                    frameImage2 = (Image) canvas.loadResource(27);
                    panelCornerA = (Image) canvas.loadResource(37);
                    ladderImage = (Image) canvas.loadResource(24);
                    coinImage = (Image) canvas.loadResource(26);
                    shadowImage = (Image) canvas.loadResource(38);
                } else if (loadingStep == 2) {
                } else if (loadingStep == 3) {

                    computeBoardHash();
                    buildGridPanel();
                    animFrame = 0;
                    done = true;
                }

            } else if(bonus == 0x6d) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if(bonus == 0x71) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if(bonus == 0x73) {
                if (loadingStep == 0) {
                    floorImage = (Image) canvas.loadResource(59);
                    fontImage = (Image) canvas.loadResource(60);
                    // Frames are stored interleaved: even slots hold ids 41-48 and odd slots hold
                    // ids 49-56. For i = 3 that puts ids 44 and 52 in slots 6 and 7.
                    frameImages = new Image[16];
                    for (int i = 0; i < 8; i++) {
                        frameImages[(i<<1)] = (Image) canvas.loadResource(i + 41);
                        frameImages[(i<<1)+1] = (Image) canvas.loadResource(i + 49);

                    }
                } else if (loadingStep == 1) {
                    if (currentLevel != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (flagActive) {
                            startPlayback();
                        }

                    }
                    confirmed = false;
                    done = true;
                }

            } else if(bonus == 0x74) {
                if (loadingStep == 0) {

                    buildItemMenu();

                    done = true;
                }

            } else if(bonus == 0x75) {
                if (loadingStep == 0) {
                    createMainMenu();

                    buildItemMenu();
                    if (currentLevel != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (flagActive) {
                            startPlayback();
                        }

                    }

                    done = true;
                }

            } else if (bonus == 0x76) {
                if (loadingStep == 0) {
                    createMainMenu();

                    buildItemMenu();
                    if (currentLevel != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (flagActive) {
                            startPlayback();
                        }

                    }
                    done = true;
                }

            } else if(bonus == 0x77) {
                if (loadingStep == 0) {
                    doorImage = (Image) canvas.loadResource(29);
                    createMainMenu();
                    buildItemMenu();

                    if (isNewRecord()) {
                        if (level == 0) {
                            // The first copy fills buffer so its trimmed length can be measured.
                            // pos is how far short of 10 that length is.
                            canvas.copyText(94, 0, 10, buffer);
                            // A trimmed length of 7 gives pos 3, so level 0 writes at offset 55,
                            // level 1 at 73, level 2 at 91 and level 3 at 93.
                            int pos = 10 - Canvas.trimmedLength(buffer, 10);

                            canvas.copyText(94, 58 - pos, 10, buffer);
                        } else if (level == 1) {
                            canvas.copyText(94, 0, 10, buffer);
                            int pos = 10 - Canvas.trimmedLength(buffer, 10);

                            canvas.copyText(94, 76 - pos, 10, buffer);
                        } else if (level == 2) {
                            canvas.copyText(94, 0, 10, buffer);
                            int pos = 10 - Canvas.trimmedLength(buffer, 10);

                            canvas.copyText(94, 94 - pos, 10, buffer);
                        } else if (level == 3) {
                            canvas.copyText(94, 0, 10, buffer);
                            int pos = 10 - Canvas.trimmedLength(buffer, 10);

                            canvas.copyText(94, 96 - pos, 10, buffer);
                        } else if (level == 4) {
                            canvas.copyText(94, 0, 10, buffer);
                            int pos = 10 - Canvas.trimmedLength(buffer, 10);

                            canvas.copyText(94, 73 - pos, 10, buffer);
                            // Level 4 writes twice, and the second offset moves back by twice pos.
                            // A pos of 3 gives offsets 70 and 139.
                            canvas.copyText(94, 145 - (pos<<1), 10, buffer);

                        }
                        animState = 94;
                        initLayers();
                    }
                    if (currentLevel != 11) {
                        stopPlayback();
                        setTrack(11);
                        if (flagActive) {
                            startPlayback();
                        }

                    }
                    done = true;
                }

            }

        } else if(state == 1) {

            // In state 1 only bonus 1 has loading work; any other bonus finishes at once.
            if (bonus != 0x01) {
                done = true;
            } else if (phase != 2) {
                // Outside phase 2 the game screen loads over six calls, steps 0 to 5. Phase 2
                // resumes in a single call instead.
                if (loadingStep == 0) {
                    canvas.offsetX = 0;
                    canvas.offsetY = 0;
                    menuBackground = (Image) canvas.loadResource(20);

                    arrowSheet = (Image) canvas.loadResource(33);
                    cursorImage = (Image) canvas.loadResource(89);
                    layoutMenu();
                } else if (loadingStep == 1) {
                    confirmed = false;
                    int ch;
                    // setupGame gets 2 for column 3 and 1 for every other column. The phase 2
                    // restart below uses the same rule.
                    ch = 1;
                    if (boardCol == 3) {
                        ch = 2;
                    }
                    setupGame(boardRow, boardCol, ch);

                    resetBoard();


                    // Each of these board positions has its own intro ('S', 'W', 'U', 'V'). An
                    // intro plays only while its flags bit (4, 0x40, 0x10, 0x20) is clear.
                    if (boardRow == 0 && boardCol == 0 && (flags & 4) == 0) {
                        animState = 'S';
                        initLayers();
                    } else if (boardRow == 0 && boardCol == 3 && (flags & 0x40) == 0) {
                        animState = 'W';
                        initLayers();
                    } else if(boardRow == 2 && boardCol == 0 && (flags & 0x10) == 0) {
                        animState = 'U';
                        initLayers();
                    } else if(boardRow == 4 && boardCol == 0 && (flags & 0x20) == 0) {
                        animState = 'V';
                        initLayers();
                    }
                } else if (loadingStep == 2) {
                    bannerImage = (Image) canvas.loadResource(23);

                } else if (loadingStep == 3) {
                    arrowLeft = (Image) canvas.loadResource(12);
                    arrowRight = (Image) canvas.loadResource(13);
                    arrowUp = (Image) canvas.loadResource(40);

                } else if (loadingStep == 4) {
                    backgroundImage2 = (Image) canvas.loadResource(35);
                    backgroundImage3 = (Image) canvas.loadResource(36);
                    badgeImage = (Image) canvas.loadResource(34);
                } else if (loadingStep == 5) {
                    // Mode 2 uses track 10 and other modes use track 8. Here setTrack is not
                    // called at all while flagActive is clear.
                    if (mode == 2) {
                        if (currentLevel != 10) {
                            stopPlayback();
                            if (flagActive) {
                                setTrack(10);
                                startPlayback();
                            }

                        }
                    } else if (currentLevel != 8) {
                        stopPlayback();
                        if (flagActive) {
                            setTrack(8);
                            startPlayback();
                        }

                    }

                    done = true;
                }
            } else {
                // menuSelection 0x34 sets the board up again from boardRow and boardCol. Any other
                // choice restores bonus and codeEnd from scoreBoard and animState from introStep.
                if (menuSelection == 0x34) {
                    int ch;
                    ch = 1;
                    if (boardCol == 3) {
                        ch = 2;
                    }
                    setupGame(boardRow, boardCol, ch);

                    resetBoard();


                } else {
                    bonus = scoreBoard;
                    codeEnd = scoreBoard;
                    animState = introStep;
                }
                // Both branches reselect currentLevel's track and resume the canvas within this
                // one call.
                setTrack(currentLevel);

                canvas.resume();
                done = true;
            }

        } else if(state == 6) {

            if (loadingStep == 0) {
                // With hitCount fixed at 3, action becomes -3.
                action = -hitCount;
                buildBackgroundMenu();
                buildItemMenu();
                createMainMenu();
                createPopup(17);
                done = true;
            }
        } else if(state == 2) {
            if (loadingStep == 0) {
                // Phase 2 keeps the existing background and action value.
                if (phase != 2) {
                    buildBackgroundMenu();
                    action = 0;
                }
                createMainMenu();

            }
            if (bonus == 0x33) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    stopPlayback();

                    done = true;
                }

            } else if(bonus == 0x7b) {
                if (loadingStep == 0) {
                    createPopup(100);

                    done = true;
                }

            } else if(bonus == 0x7c) {
                if (loadingStep == 0) {
                    createPopup(101);

                    done = true;
                }

            } else if(bonus == 0x7d) {
                if (loadingStep == 0) {
                    createPopup(102);

                    done = true;
                }

            } else if(bonus == 0x7e) {
                if (loadingStep == 0) {
                    createPopup(104);

                    done = true;
                }

            } else if(bonus == 0x34) {
                if (loadingStep == 0) {
                    buildSmallMenu();
                    done = true;
                }

            } else if(bonus == 0x36) {
                if (loadingStep == 0) {
                    buildSubMenu();
                    boardLayer.selectNext();
                    itemStates[itemBase + 9] += 2;

                    done = true;
                }

            } else if(bonus == 0x37) {
                if (loadingStep == 0) {
                    buildItemMenu();
                    done = true;
                }

            } else if(bonus != 0x35) {
                // Any bonus not handled above, other than 0x35, needs no loading.
                done = true;
            } else if (loadingStep == 0) {
                buildItemMenu();
                done = true;
            }
        } else if (state == 4) {

            // State 4 rebuilds everything in a single call.
            buildBackgroundMenu();
            buildItemMenu();
            createMainMenu();
            done = true;

        } else if (state != 5) {
            done = true;
        }
        // done chooses between finishing (difficulty 2) and moving to the next step. In state 5
        // nothing sets done, so each call only increments loadingStep.
        if (done) {
            difficulty = 2;
        } else {
            loadingStep++;
        }
    }

    /**
     * Drops the menu layers and releases what the current state and bonus loaded. codeEnd and
     * actionCode keep some resources loaded.
     */
    public final void unloadResources() {
        boardLayer = null;
        activeList = null;
        leftLayer = null;
        if (state == 3) {
            // Ids 14-18 stay loaded when actionCode is 3.
            if (actionCode != 3) {
                canvas.releaseResource(18);
                canvas.releaseResource(15);
                canvas.releaseResource(16);
                canvas.releaseResource(17);
                canvas.releaseResource(14);
            }
            if (bonus == 0x64) {
                canvas.releaseResource(32);
            } else if (bonus == 0x74) {
                // The row images are released only when codeEnd is 0x73. boardRow 2 releases 74
                // and 82.
                if (codeEnd == 0x73) {
                    canvas.releaseResource(72 + boardRow);
                    canvas.releaseResource(80 + boardRow);
                }
            } else if (bonus == 0x6c) {
                // Cell images stay loaded when codeEnd is 0x6d.
                if (codeEnd != 0x6d) {
                    releaseCellImages();
                }
                canvas.releaseResource(29);
                canvas.releaseResource(27);
                canvas.releaseResource(37);
                canvas.releaseResource(24);
                canvas.releaseResource(26);
                canvas.releaseResource(38);
                doorImage = null;
                frameImage2 = null;
                panelCornerA = null;
                ladderImage = null;
                coinImage = null;
                shadowImage = null;
            } else if (bonus == 0x6d) {
                if (codeEnd != 0x6c) {
                }
            } else if(bonus == 0x76) {
                if (digitImages != null) {
                    // Ids 61-64 fill slots 0-3 and ids 66-69 fill slots 4-7. Id 65 is skipped, so
                    // i = 65 releases 66.
                    for (int i = 61; i < 69; i++) {
                        if (i >= 65) {
                            canvas.releaseResource(i + 1);
                            digitImages[i - 61] = null;
                        } else {
                            canvas.releaseResource(i);
                            digitImages[i - 61] = null;
                        }
                    }
                    digitImages = null;
                }

                canvas.releaseResource(31);

                frameImage = null;

            } else if(bonus == 0x75) {
                releaseCellImages();

            } else if (bonus == 0x77) {
                canvas.releaseResource(29);
                doorImage = null;


                canvas.releaseResource(92);
                buttonImage = null;

            } else if (bonus == 0x72) {
                selectionFlags[0] = 0;
                canvas.releaseResource(19);
                canvas.releaseResource(71);

                bgMenu = null;

                if (codeEnd != 0x73) {
                    initHeader();
                }

            } else if(bonus == 0x73) {
                action = -3;
                unloadCommonImages();
                canvas.releaseResource(88);
                canvas.releaseResource(59);
                canvas.releaseResource(60);
                floorImage = null;
                fontImage = null;
            }

        } else if (state == 1) {
            // Common images stay loaded when actionCode is 2 or 6.
            if (actionCode != 2 && actionCode != 6) {
                unloadCommonImages();
            }

        } else if (state == 2) {
            if (actionCode != 2) {
                bgMenu = null;
            }

            if (bonus == 0x33) {
            }
        } else if (state == 6) {
            bgMenu = null;
            // Centers the board horizontally. A 176-pixel screen and a 120-pixel board give
            // originX 28.
            originX = (canvas.screenWidth - boardWidth) / 2;

            originY = canvas.screenHeight - boardHeight2 - cellSize / 2;
            originY += 4;

            // The shift binds looser than the minus, so this is (screenHeight - boardHeight2 - 42)
            // halved, plus 28. A 208-pixel screen with a 100-pixel board gives 33 + 28 = 61.
            originY = (canvas.screenHeight - boardHeight2 - 42 >> 1) + 28;
            maxEnergy = canvas.screenWidth - 24;
        }
        // Requests collection after the references above are dropped, before the next screen
        // loads.
        System.gc();

        loadingStep = 0;
        difficulty = 1;
    }

    /**
     * Releases what state 1 loads in steps 0, 2, 3 and 4, plus eight ids each from imageIdsA and
     * imageIdsB. Both arrays must hold at least eight entries.
     */
    private void unloadCommonImages() {
        canvas.releaseResource(23);
        canvas.releaseResource(20);

        menuBackground = null;
        canvas.releaseResource(33);

        arrowSheet = null;
        canvas.releaseResource(89);

        cursorImage = null;
        canvas.releaseResource(12);
        canvas.releaseResource(13);

        arrowLeft = null;
        arrowRight = null;
        canvas.releaseResource(40);
        arrowUp = null;

        canvas.releaseResource(23);
        bannerImage = null;


        canvas.releaseResource(35);
        canvas.releaseResource(36);
        canvas.releaseResource(34);
        backgroundImage2 = null;
        backgroundImage3 = null;
        badgeImage = null;
        for (int i = 0; i < 8; i++) {
            canvas.releaseResource(imageIdsA[i]);
            canvas.releaseResource(imageIdsB[i]);
        }
    }

    /**
     * Advances a running transition by one frame. When animationFrame is 2, frameCounter counts
     * down to 0. When it is 4, frameCounter counts up to hitCount (3); then animState returns to
     * -1 and activeList is dropped.
     */
    public final void updateTransition() {
        if (state == 3) {
            if (animState != -1) {
                if (animationFrame == 2) {
                    if (frameCounter == 0) {

                        animationFrame = 0;
                    } else {
                        frameCounter--;
                    }
                } else if (animationFrame == 4) {
                    if (frameCounter == hitCount) {
                        animationFrame = 0;
                        animState = -1;
                        activeList = null;
                    } else {

                        frameCounter++;
                    }
                }

            }
            if (bonus != 0x64 && bonus != 0x6c && bonus != 0x75 && bonus == 0x76) {
                return;
            }
        } else if (state == 1) {
            if (animState != -1) {
                if (animationFrame == 2) {

                    if (frameCounter == 0) {
                        animationFrame = 0;
                    } else {

                        frameCounter--;
                    }
                } else if (animationFrame == 4) {
                    if (frameCounter == hitCount) {
                        animationFrame = 0;
                        animState = -1;
                        activeList = null;
                        onTransitionEnd();
                    } else {
                        frameCounter++;
                    }
                }
                // The clock is started once, while a transition is still running after this frame.
                if (!canvas.clockStarted && animState != -1) {
                    startClock();
                }
            }
            // Game state is not advanced while hidden is set.
            if (!hidden) {
                updateState();
            }
        }
    }

    private void createMainMenu() {

        // itemStates[itemBase + 2] holds the title id. A value below 0 leaves the title unset
        // here, unlike createTopMenu, which always sets it.
        int i = itemStates[itemBase + 2];

        lowScoreSprite = new SlotLayout(canvas);
        lowScoreSprite.init();
        if (i > -1) {
            lowScoreSprite.setTitle(i, activeLogoImage);

        }
    }
    private void createTopMenu() {
        int i = itemStates[itemBase + 2];

        hudMenu = new SlotLayout(canvas);
        hudMenu.init();
        hudMenu.setTitle(i, activeLogoImage);
    }

    private void buildBackgroundMenu() {
        bgMenu = new SlotLayout(canvas);
        bgMenu.init();
        Image image;

        if (state == 6) {
            image = (Image) canvas.loadResource(22);
        } else {
            image = (Image) canvas.loadResource(21);
        }
        // Tiles the image across the width, positions given in percent of the screen width
        for (int i = 0; i < 100; i += 100 * image.getWidth() / canvas.screenWidth) {
            // Positions run from 0 in steps of 100 * imageWidth / screenWidth, staying below 100.
            // A 40-pixel image on a 176-pixel screen steps by 22, giving 0, 22, 44, 66 and 88. The
            // image must be at least screenWidth / 100 pixels wide, or the step is 0 and the loop
            // never ends.
            bgMenu.addImage(image, i, 0, 20);
        }
    }

    private void buildItemMenu() {
        // Items are every other entry of itemIds from first to last inclusive. A first of -1
        // leaves the menu empty.
        int first = itemStates[itemBase + 7];

        int last = itemStates[itemBase + 8];

        boardLayer = null;
        boardLayer = new SlotLayout(canvas);

        int maxWidth = 0;
        // Text wraps at four fifths of the screen width, plus one pixel on odd widths. A 176-pixel
        // screen gives 140 and a 177-pixel screen gives 142.
        int textWidth = (canvas.screenWidth << 2) / 5;
        if (canvas.screenWidth % 2 == 1) {
            textWidth++;
        }
        for (int index = first; index <= last; index += 2) {
            if (index == -1) {
                break;
            }
            byte text[] = canvas.getText(itemIds[index]);

            canvas.drawText(null, backgroundImage, text, 0, 0, textWidth, canvas.screenHeight, 0, 20, false);
            // The widest item is tracked for 0x74 and 0x73, but only 0x74 uses it, to center camX
            // below.
            if (bonus == 0x74 || bonus == 0x73) {
                int width;
                if ((width = canvas.measureText(backgroundImage, text, textWidth)) > maxWidth) {
                    maxWidth = width;
                }
            }
        }

        if (bonus == 0x74) {
            boardLayer.setBounds(10, 23, 80, 77, 20);

        } else if (bonus == 0x73) {
            boardLayer.setBounds(35, 23, 60, 57, 20);
        } else if (bonus == 0x77) {
            boardLayer.setBounds(10, 40, 80, 77, 17);
        } else if (bonus == 0xa0) {
            boardLayer.setBounds(10, 13, 80, 77, 17);
        } else if (bonus == 0x35 || bonus == 0x71) {
            boardLayer.setBounds(10, 23, 80, 77, 17);
        } else {
            boardLayer.setBounds(10, 23, 80, 77, 17);
        }
        for (int index = first; index <= last; index += 2) {
            if (index == -1) {
                break;
            }
            boardLayer.addItem(itemIds[index], backgroundImage);
            if (bonus == 0x74) {
                // selectionFlags holds four entries per board row, and -1 disables the matching
                // item. For boardRow 2, the third item checks entry 10.
                if (selectionFlags[(boardRow << 2) + ((index - first) / 2)] == -1) {
                    boardLayer.disableItem((index - first) / 2);

                }
            }
        }
        // Sums the heights of items 1 onward plus one spacing between each pair. With three such
        // items of height 12 and spacing 2 this gives 40.
        contentHeight = 0;
        for (int index = 1; index < boardLayer.itemCount; index++) {
            contentHeight += boardLayer.itemHeight(index) + boardLayer.spacing;

        }
        contentHeight -= boardLayer.spacing;
        // When the items are taller than bounds[7], that height shrinks by 8, except for 0x73.
        if (contentHeight > boardLayer.bounds[7]) {
            if (bonus != 0x73) {
                boardLayer.bounds[7] -= 8;
            }
        }
        itemStates[itemBase + 9] = itemStates[itemBase + 7];

        camX = boardLayer.bounds[4];
        if (bonus == 0x74) {
            // Centers the widest item after a 15-pixel margin. A 176-pixel screen and a widest
            // item of 100 give 30 + 15 = 45.
            camX = ((canvas.screenWidth - maxWidth - 15) / 2) + 15;
        } else if(bonus == 0x63) {
            // For these menus item 0 is a disabled heading, so selection starts at item 1. For
            // 0x71 and 0xaa the item index also advances by 2, to the next id.
            boardLayer.disableItem(0);
            boardLayer.selectNext();
        } else if(bonus == 0x35) {
            boardLayer.disableItem(0);
            boardLayer.selectNext();
        } else if(bonus == 0x71) {
            boardLayer.disableItem(0);
            boardLayer.selectNext();
            itemStates[itemBase + 9] += 2;
        } else if(bonus == 0xaa) {
            boardLayer.disableItem(0);
            boardLayer.selectNext();
            itemStates[itemBase + 9] += 2;
        }
    }

    /**
     * Item 34 is a disabled heading above items 6 and 7, and state 3 adds item 35.
     */
    private void buildSubMenu() {
        boardLayer = null;

        boardLayer = new SlotLayout(canvas);
        boardLayer.setBounds(10, 23, 80, 77, 17);
        boardLayer.addItem(34, backgroundImage);
        boardLayer.disableItem(0);
        boardLayer.addItem(6, backgroundImage);
        boardLayer.addItem(7, backgroundImage);
        // Track 9 restarts only while flagActive is set, outside state 2, and when it is not
        // already current.
        if (flagActive && state != 2 && currentLevel != 9) {
            stopPlayback();
            setTrack(9);
            startPlayback();

        }
        if (state == 3) {
            boardLayer.addItem(35, backgroundImage);

        }
        camX = boardLayer.bounds[4];
    }

    private void buildSmallMenu() {
        boardLayer = null;

        boardLayer = new SlotLayout(canvas);
        boardLayer.setBounds(0, 20, 100, 50, 17);

        boardLayer.addItem(4, backgroundImage);
        boardLayer.addItem(5, backgroundImage);
        // contentHeight takes the full layout height here rather than a sum of item heights.
        contentHeight = boardLayer.bounds[7];
    }

    /**
     * Replaces any active list with a text popup on leftLayer. camX follows the popup's bounds[4].
     */
    private void createPopup(int textId) {
        activeList = null;

        leftLayer = new SlotLayout(canvas);

        leftLayer.init();

        leftLayer.setText(textId, backgroundImage, 25, 75, 50);

        camX = leftLayer.bounds[4];
    }

}
