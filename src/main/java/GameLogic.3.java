import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Menu, dialog and name entry state machine driven by key bit masks from canvas. A menu move is
 * requested by setting transitionState to 3 together with nextState, nextMenu and currentEntry.
 */
public final class GameLogic implements PlayerListener
{
    public int state;
    public int menuId;
    public int previousMenu;
    public int nextMenu;
    public int nextState;
    public int menuX;
    public int menuY;
    public int transitionState;
    public int tick;
    private int inputDelay;
    private int nameEnteredTick;
    public boolean enabled;
    public boolean forwardTransition;
    private long lastTime;
    public int selectedSlot;
    public int selectedMode;
    public int bestScore;
    private int[] levelScores;
    public int soundVariant;
    public int elapsedTime;
    public int moveCount;
    private int[] levelTimes;
    public boolean resumeAvailable;
    public Image logoImage;
    private boolean loaded;
    public int levelCount;
    public int currentLevel;
    private int continueEntry;
    private int secondaryEntry;
    public int itemOffset;
    public long startTime;
    /**
     * One value per slot. Slot i is kept by the key handlers between i * 20 and i * 20 + 40.
     */
    public int[] slotValues;
    public GameEngine canvas;
    public SlotLayout menuList;
    public SlotLayout textScroller;
    private SlotLayout slotSelector;
    private SlotLayout valueSelector;
    public SlotLayout dialogScroller;
    private int nameCursor;
    /**
     * Bit dialogId - 81 is set when that dialog is closed; 0x40000 also marks name entry as
     * finished.
     */
    public int doneFlags;
    /**
     * -1 when no dialog is shown. In menu 114, values 95 to 99 are the name entry steps.
     */
    public int dialogId;
    public byte[] playerName;
    /**
     * Four ints per slot; a first int of -1 marks an unused slot.
     */
    public int[] slotData;
    public boolean soundEnabled;
    public int actionTimer;
    // Menu table: [entry] state, [entry + 1] menu id, [entry + 3] back entry,
    // [entry + 5] default entry, [entry + 7] first item, [entry + 9] selected item
    public int[] menuTable;
    /**
     * Indexed by menu table item offsets; [offset + 1] is the entry that item opens.
     */
    private int[] itemTargets;
    public int returnEntry;
    public int currentEntry;
    private int slotsBackEntry;
    private int mainBackEntry;
    private int linkEntry;
    private int soundBackEntry;
    private int modeBackEntry;
    private int otherBackEntry;
    private int focusColumn;
    private int slotIndex;
    public int loadStep;
    public int level = 0; // Language index
    private int slotCursor;
    public int lastSound = -1;
    private boolean blinkOn;
    private boolean hasBonusStage;
    private boolean hasAltKey;
    public int[] languageOrder;
    public int languageCount;
    private String[] languageCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"}; // Language codes to find C2M-URL-XX

    /**
     * Loads the text set for language idx, then applies the per-language app properties. Indexes
     * outside 0 to 4 load set 0, set level to -1 and return before any property is read, so
     * languageCodes is only indexed with 0 to 4.
     */
    public final void selectLanguage(int idx)
    {
        
        canvas.textData = null;
        level = idx;
        
        switch (level)
        {
            case 0:
                canvas.loadTextData(canvas.getResourceString(0));
                break;
            case 1:
                canvas.loadTextData(canvas.getResourceString(1));
                break;
            case 2:
                canvas.loadTextData(canvas.getResourceString(2));
                break;
            case 3:
                canvas.loadTextData(canvas.getResourceString(3));
                break;
            case 4:
                canvas.loadTextData(canvas.getResourceString(4));
                break;
            default:
                canvas.loadTextData(canvas.getResourceString(0));
                level = -1;
                break;
        }
        if (level == -1)
        {
            return;
        }
        
        // The key is built from the language code, e.g. C2M-URL-fr-FR for level 1. A missing or
        // empty value clears hasBonusStage and hasAltKey; a present one leaves them unchanged.
        canvas.platformUrl = canvas.midlet.getAppProperty(new StringBuffer().append("C2M-URL-").append(languageCodes[level]).toString());
        if (canvas.platformUrl == null || canvas.platformUrl.length() == 0)
        {
            hasBonusStage = false;
            hasAltKey = false;
        }
        
        // With blinkOn, the label in text 105 is left as loaded.
        if (blinkOn)
        {
            return;
        }
        // Text entry 105 holds the 12-byte label
        String lbl = canvas.midlet.getAppProperty(new StringBuffer().append("C2M-Label-").append(languageCodes[level]).toString());
        // Without a label property, trailing spaces and zero bytes of text 105 become zeros,
        // scanning back from the end. The 12 bytes are then written back at offset 0.
        if (lbl == null || lbl.length() <= 0)
        {

            byte[] guide;
            int blanks;
            for (blanks = (guide = canvas.getTextBytes(105)).length - 1; guide[blanks] == ' ' || guide[blanks] == 0; blanks--)
            {
                guide[blanks] = 0;
            }
            canvas.writeTextBytes(105, 0, 12, guide);
            return;
        }
        String nameBytes = lbl;

        // The label is packed into exactly 12 bytes: extra characters are dropped and a short
        // label is zero-filled.
        byte[] newName = new byte[12];
        for (int n = 0, j = 0; n < 12; n++)
        {
            if (nameBytes.length() <= j)
            {
                newName[n] = 0;
                continue;
            }
            // \\uXXXX escapes are mapped to the font's accented characters
            if (nameBytes.charAt(j) == 92 && nameBytes.charAt(j + 1) == 117)
            {
                char[] code = new char[4];
                nameBytes.getChars(j + 2, j + 6, code, 0);
                int ch = Integer.parseInt(new String(code), 16);
                switch (ch)
                {
                    case 192:
                    case 224:
                        ch = 133;
                        break; // a with grave
                    case 193:
                    case 225:
                        ch = 160;
                        break; // a with acute
                    case 200:
                    case 232:
                        ch = 138;
                        break; // e with grave
                    case 201:
                    case 233:
                        ch = 130;
                        break; // e with acute
                    case 202:
                    case 234:
                        ch = 136;
                        break; // e circumflex
                    case 203:
                    case 235:
                        ch = 137;
                        break; // e umlaut
                    case 217:
                    case 249:
                        ch = 151;
                        break; // u with grave
                    case 219:
                    case 251:
                        ch = 150;
                        break; // u with circumflex
                    case 207:
                    case 239:
                        ch = 139;
                        break; // i umlaut
                    case 199:
                    case 231:
                        ch = 128;
                        break; // C cedilla
                    case 210:
                    case 242:
                        ch = 149;
                        break; // o grave
                    case 204:
                    case 236:
                        ch = 141;
                        break; // i grave
                    case 194:
                    case 226:
                        ch = 131;
                        break; // a circumflex
                    case 206:
                    case 238:
                        ch = 140;
                        break; // i circumflex
                    case 205:
                    case 237:
                        ch = 161;
                        break; // i acute
                    case 220:
                    case 252:
                        ch = 154;
                        break; // u umlaut
                    case 211:
                    case 243:
                        ch = 162;
                        break; // o acute
                    case 209:
                    case 241:
                        ch = 164;
                        break; // n tilde
                    case 212:
                    case 244:
                        ch = 134;
                        break; // o circumflex
                    case 214:
                    case 246:
                        ch = 148;
                        break; // o umlaut
                    case 218:
                    case 250:
                        ch = 163;
                        break; // u acute
                    case 196:
                    case 228:
                        ch = 142;
                        break; // a umlaut
                    case 223:
                        ch = 167;
                        break; // German sharp s
                    case 198:
                    case 230:
                        ch = 145;
                        break; // aE ligature
                }
                newName[n] = (byte) ch;
                j += 6;
                continue;
            }
            // Plain characters keep only their low 8 bits.
            newName[n] = (byte) nameBytes.charAt(j);
            j++;
        }
        canvas.writeTextBytes(105, 0, 12, newName);
    }

    public final void handleKeys(int keys)
    {
        int pressed = keys;
        if (keys == 0)
        {
            return;
        }
        // Keys are ignored while transitionState or inputDelay is non-zero. Closing a dialog sets
        // inputDelay to 4.
        if (transitionState == 0 && inputDelay == 0)
        {
            // Direction keys while a dialog is shown
            if (dialogId != -1 && ((pressed & canvas.keyDown) > 0 || (pressed & canvas.keyUp) > 0 || (pressed & canvas.keyLeft) > 0 || (pressed & canvas.keyRight) > 0))
            {
                if (dialogId == 96)
                {
                    changeNameCharacter();
                    return;
                }
                if ((pressed & canvas.keyDown) > 0)
                {
                    dialogScroller.scroll(8);
                    return;
                }
                if ((pressed & canvas.keyUp) > 0)
                {
                    dialogScroller.scroll(-8);
                }
                return;
            }
            switch (state)
            {
                case 1:
                    if (dialogId != -1)
                    {
                        // During play only fire, 0x40 or 0x80 close a dialog.
                        if ((pressed & 0x40) <= 0 && (pressed & canvas.keyFire) <= 0 && (pressed & 0x80) <= 0)
                        {
                            break;
                        }
                        // Dialogs 88 to 91 set no done bit. They either open dialog 92 or 93 or
                        // simply advance.
                        if (dialogId != 88 && dialogId != 89 && dialogId != 90 && dialogId != 91)
                        {
                            if (dialogId == 93)
                            {
                                // Dialog 93 is recorded as 92, so closing either one sets the
                                // 0x800 bit checked on the dialog 88 to 91 path.
                                dialogId = 92;
                            }
                            // Shift binds looser than minus, so this sets bit dialogId - 81.
                            // Dialog 92 sets 0x800 and dialog 99 sets 0x40000, the two bits tested
                            // elsewhere in this method.
                            doneFlags |= 1 << dialogId - 81;
                            inputDelay = 4;
                            advanceDialog();
                            break;
                        }
                        // 0x800 is dialog 92's done bit, so this branch runs only until dialog 92
                        // or 93 has been closed once.
                        if (selectedSlot == 7 && selectedMode == 3 && (doneFlags & 0x800) == 0)
                        {
                            if (!isRecordSaved())
                            {
                                // Place the player name into text 92 at the language's position
                                if (level == 0)
                                {
                                    // The name is written twice into text 92: first at a fixed
                                    // offset, then at an end offset moved left by padding, which
                                    // is 10 minus the name's textLength. At level 0 a name of
                                    // length 6 has padding 4, so the second copy starts at 256.
                                    canvas.writeTextBytes(92, 160, 10, playerName);
                                    int padding = 10 - GameEngine.textLength(playerName, 10);
                                    canvas.writeTextBytes(92, 260 - padding, 10, playerName);
                                }
                                else if (level == 1)
                                {
                                    canvas.writeTextBytes(92, 176, 10, playerName);
                                    int padding = 10 - GameEngine.textLength(playerName, 10);
                                    canvas.writeTextBytes(92, 264 - padding, 10, playerName);
                                }
                                else if (level == 2)
                                {
                                    canvas.writeTextBytes(92, 156, 10, playerName);
                                    int padding = 10 - GameEngine.textLength(playerName, 10);
                                    canvas.writeTextBytes(92, 234 - padding, 10, playerName);
                                }
                                else if (level == 3)
                                {
                                    canvas.writeTextBytes(92, 131, 10, playerName);
                                    int padding = 10 - GameEngine.textLength(playerName, 10);
                                    canvas.writeTextBytes(92, 234 - padding, 10, playerName);
                                }
                                else if (level == 4)
                                {
                                    canvas.writeTextBytes(92, 162, 10, playerName);
                                    int padding = 10 - GameEngine.textLength(playerName, 10);
                                    canvas.writeTextBytes(92, 237 - padding, 10, playerName);
                                }
                                // With level at -1 no name is written, but dialog 92 is still
                                // shown.
                                dialogId = 92;
                            }
                            else
                            {
                                dialogId = 93;
                            }
                            showDialog();
                            break;
                        }
                        inputDelay = 4;
                        advanceDialog();
                        break;
                    }
                    if ((pressed & 0x20) <= 0 && (pressed & 0x80) <= 0)
                    {
                        if (menuId != 12 && menuId != 13 && menuId != 14 && menuId != 15)
                        {
                            handleGameKey(keys);
                        }
                        break;
                    }
                    // Either the 0x20 or the 0x80 bit opens the pause menu instead of reaching
                    // gameplay.
                    openPauseMenu();
                    break;
                case 2:
                case 3:
                {
                    // Back key
                    if ((pressed & 0x80) > 0)
                    {
                        if (menuId == 114 && dialogId == 96)
                        {
                            // Back in dialog 96 resets the character under the cursor to 95 and
                            // moves the cursor left. At the first position it returns to dialog 95
                            // instead.
                            playerName[nameCursor] = 95;
                            if (nameCursor > 0)
                            {
                                nameCursor--;
                                break;
                            }
                            dialogId--;
                            updateNameEntry();
                            break;
                        }
                        // Back from any name entry dialog other than 95 steps to the previous
                        // dialog. From 95 it falls through to leaving the menu.
                        if (menuId == 114 && dialogId != 95)
                        {
                            dialogId--;
                            updateNameEntry();
                            break;
                        }
                        // Outside menu 114, back only closes the open dialog and records its done
                        // bit; the menu stays.
                        if (dialogId != -1 && menuId != 114)
                        {
                            doneFlags |= 1 << dialogId - 81;
                            inputDelay = 4;
                            break;
                        }
                        forwardTransition = false;
                        // The back entry stored at +3 is the default, and the cases below replace
                        // it. Cases that set forwardTransition play the move as a forward step.
                        int target = menuTable[currentEntry + 3];
                        if (menuId == 108 && !slotsChanged())
                        {
                            target = slotsBackEntry;
                        }
                        else if (menuId == 100)
                        {
                            target = mainBackEntry;
                        }
                        else if (menuId == 106 && previousMenu == 99)
                        {
                            forwardTransition = true;
                            target = soundBackEntry;
                        }
                        else if (menuId == 119)
                        {
                            forwardTransition = true;
                            if (selectedMode == 3)
                            {
                                target = modeBackEntry;
                            }
                            else
                            {
                                target = otherBackEntry;
                            }
                        }
                        // A target of -1 means the menu has no way back, so the key has no effect.
                        if (target > -1)
                        {
                            transitionState = 3;
                            nextState = menuTable[target];
                            nextMenu = menuTable[target + 1];
                            currentEntry = target;
                        }
                        break;
                    }
                    if ((pressed & canvas.keyFire) <= 0 && (pressed & 0x40) <= 0)
                    {
                        if ((pressed & 0x20) <= 0 && (pressed & 0x80) <= 0)
                        {
                            if ((pressed & canvas.keyDown) > 0)
                            {
                                if (menuId == 107)
                                {
                                    textScroller.scroll(8);
                                }
                                // List navigation runs only when neither scroller exists.
                                // Otherwise the method returns without clearing
                                // canvas.pendingKeys.
                                if (textScroller == null && dialogScroller == null)
                                {
                                    if (menuId == 115)
                                    {
                                        slotCursor++;
                                        // Slots are 4 ints wide in slotData, and a first int of -1
                                        // marks an unused slot. Moving past slot 7 or onto an
                                        // unused slot wraps to 0.
                                        if (slotCursor <= 7 && slotData[slotCursor << 2] != -1)
                                        {
                                            break;
                                        }
                                        slotCursor = 0;
                                        break;
                                    }
                                    if (menuId == 108)
                                    {
                                        if (focusColumn == 1 && valueSelector.findNext(valueSelector.getSelection() + 2, 2) != -1)
                                        {
                                            int before = valueSelector.getSelection();
                                            valueSelector.setSelection(valueSelector.findNext(valueSelector.getSelection() + 2, 2));
                                            int after = valueSelector.getSelection();
                                            // Each selector step moves the slot value by 4,
                                            // because the difference is shifted after the
                                            // subtraction. Reaching slotIndex * 20 + 40 drops the
                                            // value back by 20, so for slot 2 a value of 80
                                            // becomes 60.
                                            slotValues[slotIndex] += after - before << 2;
                                            if (slotValues[slotIndex] == (slotIndex << 2) * 5 + 40)
                                            {
                                                slotValues[slotIndex] -= 20;
                                            }
                                            break;
                                        }
                                        focusColumn = (focusColumn + 1) % 2;
                                        break;
                                    }
                                    if (menuTable[currentEntry + 9] > -1)
                                    {
                                        int selection = menuList.selectNext();
                                        // Items are two ints wide, and the subtraction happens
                                        // before the shift. With the first item at 40, selection 3
                                        // stores 40 + (3 - 1) * 2 = 44.
                                        menuTable[currentEntry + 9] = menuTable[currentEntry + 7] + (selection - 1 << 1);
                                    }
                                    break;
                                }
                                return;
                            }
                            if ((pressed & canvas.keyUp) > 0)
                            {
                                if (menuId == 107)
                                {
                                    textScroller.scroll(-8);
                                }
                                if (textScroller == null && dialogScroller == null)
                                {
                                    if (menuId == 115)
                                    {
                                        slotCursor--;
                                        if (slotCursor < 0)
                                        {
                                            // Moving up from slot 0 wraps to the last used slot.
                                            slotCursor = lastSlotIndex();
                                        }
                                        break;
                                    }
                                    if (menuId == 108)
                                    {
                                        if (focusColumn == 1 && valueSelector.findPrevious(valueSelector.getSelection() - 2, 2) != -1)
                                        {
                                            int before = valueSelector.getSelection();
                                            valueSelector.setSelection(valueSelector.findPrevious(valueSelector.getSelection() - 2, 2));
                                            int after = valueSelector.getSelection();
                                            slotValues[slotIndex] += after - before << 2;
                                            if (slotValues[slotIndex] == (slotIndex << 2) * 5 + 40)
                                            {
                                                slotValues[slotIndex] -= 20;
                                            }
                                            break;
                                        }
                                        focusColumn--;
                                        if (focusColumn < 0)
                                        {
                                            focusColumn = 1;
                                        }
                                        break;
                                    }
                                    if (menuTable[currentEntry + 9] > -1)
                                    {
                                        int selection = menuList.selectPrevious();
                                        menuTable[currentEntry + 9] = menuTable[currentEntry + 7] + (selection - 1 << 1);
                                    }
                                    break;
                                }
                                return;
                            }
                            if ((pressed & canvas.keyRight) > 0)
                            {
                                if (menuId == 115)
                                {
                                    slotCursor++;
                                    if (slotCursor <= 7 && slotData[slotCursor << 2] != -1)
                                    {
                                        break;
                                    }
                                    slotCursor = 0;
                                    break;
                                }
                                if (menuId == 108)
                                {
                                    if (focusColumn == 0)
                                    {
                                        slotIndex = (slotIndex + 1) % 8;
                                        updateSlotView();
                                        slotSelector.selectNext();
                                        // The selector position is the value in steps of 4, modulo
                                        // 5. A value of 48 gives 48 / 4 = 12, which is position 2.
                                        int value = slotValues[slotIndex] / 4 % 5;
                                        valueSelector.setSelection(value);
                                    }
                                    else if (focusColumn == 1)
                                    {
                                        int before = valueSelector.getSelection();
                                        int after = valueSelector.selectNext();
                                        slotValues[slotIndex] += after - before << 2;
                                        if (slotValues[slotIndex] == (slotIndex << 2) * 5 + 40)
                                        {
                                            slotValues[slotIndex] -= 20;
                                        }
                                    }
                                }
                                break;
                            }
                            if ((pressed & canvas.keyLeft) > 0)
                            {
                                if (menuId == 115)
                                {
                                    slotCursor--;
                                    if (slotCursor < 0)
                                    {
                                        slotCursor = lastSlotIndex();
                                    }
                                }
                                else if (menuId == 108)
                                {
                                    if (focusColumn == 0)
                                    {
                                        slotIndex--;
                                        if (slotIndex < 0)
                                        {
                                            slotIndex = 7;
                                        }
                                        updateSlotView();
                                        slotSelector.selectPrevious();
                                        int value = slotValues[slotIndex] / 4 % 5;
                                        valueSelector.setSelection(value);
                                    }
                                    else if (focusColumn == 1)
                                    {
                                        int before = valueSelector.getSelection();
                                        int after = valueSelector.selectPrevious();
                                        slotValues[slotIndex] -= before - after << 2;
                                        // Going below slotIndex * 20 adds 20 back, so for slot 2 a
                                        // value of 36 becomes 56.
                                        if (slotValues[slotIndex] < (slotIndex << 2) * 5)
                                        {
                                            slotValues[slotIndex] += 20;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // This is reached with the 0x20 bit, since 0x80 was handled earlier. It
                        // mirrors the back handling but without the slot and main menu overrides.
                        if (menuId == 114 && dialogId != 95)
                        {
                            dialogId--;
                            updateNameEntry();
                            break;
                        }
                        if (menuId == 171 && hasAltKey && !blinkOn)
                        {
                            canvas.openUrlOnExit = true;
                            canvas.quit();
                            break;
                        }
                        if (menuId == 173 && hasAltKey)
                        {
                            canvas.openUrlOnExit = true;
                            canvas.quit();
                            break;
                        }
                        forwardTransition = false;
                        int target = menuTable[currentEntry + 3];
                        if (menuId == 106 && previousMenu == 99)
                        {
                            forwardTransition = true;
                            target = soundBackEntry;
                        }
                        else if (menuId == 51 && menuList.getSelection() == 1)
                        {
                            actionTimer = 10;
                        }
                        if (target > -1)
                        {
                            transitionState = 3;
                            nextState = menuTable[target];
                            nextMenu = menuTable[target + 1];
                            currentEntry = target;
                        }
                        break;
                    }
                    // Select key
                    forwardTransition = true;
                    if (menuId == 160)
                    {
                        // List selections start at 1, hence the - 1 when indexing languageOrder.
                        selectLanguage(languageOrder[menuList.getSelection() - 1]);
                    }
                    // Entry +9 equal to entry +7 plus 2 means the second item is selected.
                    if (menuId == 170 && menuTable[currentEntry + 9] == menuTable[currentEntry + 7] + 2)
                    {
                        canvas.openUrlOnExit = true;
                        canvas.quit();
                        break;
                    }
                    // Unlike the 0x20 path, selecting here quits without setting openUrlOnExit.
                    if (menuId == 171 && hasAltKey && !blinkOn)
                    {
                        canvas.quit();
                        break;
                    }
                    if (menuId == 173)
                    {
                        // Menu 173 switches to 171 by menu id alone; nextState and currentEntry
                        // keep their values.
                        transitionState = 3;
                        nextMenu = 171;
                        break;
                    }
                    if (menuId == 114 && dialogId < 99)
                    {
                        // Dialog 96 does not advance while the name is empty, but updateNameEntry
                        // still runs.
                        if (dialogId != 96 || !isNameEmpty())
                        {
                            dialogId++;
                        }
                        updateNameEntry();
                        break;
                    }
                    if (dialogId != -1 && menuId != 114)
                    {
                        doneFlags |= 1 << dialogId - 81;
                        inputDelay = 4;
                        if (menuId == 119)
                        {
                            confirmRestart();
                        }
                        break;
                    }
                    // A mode whose slotData int is -1 cannot be chosen. Slot 2 with selection 3
                    // reads slotData[2 * 4 + 2], which is slotData[10].
                    if (menuId == 116 && slotData[(selectedSlot << 2) + menuList.getSelection() - 1] == -1)
                    {
                        break;
                    }
                    if (menuId == 114 && dialogId == 99)
                    {
                        // 0x40000 is the bit 1 << (99 - 81), the bit dialog 99 would set. It marks
                        // the name as entered, and nameEnteredTick keeps the tick at which that
                        // happened.
                        doneFlags |= 0x40000;
                        dialogId = -1;
                        nameEnteredTick = tick;
                    }
                    else if (menuId == 113 && menuList.getSelection() == 2)
                    {
                        exitGame();
                    }
                    else if (menuId == 51 && menuList.getSelection() == 1)
                    {
                        actionTimer = 10;
                    }
                    else if (menuId == 102)
                    {
                        // Sound changes in menus 102 and 54 return at once, so no transition
                        // starts and the menu stays open.
                        if (menuList.getSelection() == 2 && !soundEnabled)
                        {
                            soundEnabled = true;
                            playSound(9);
                            startMusic();
                            return;
                        }
                        if (menuList.getSelection() == 3)
                        {
                            soundEnabled = false;
                            stopMusic();
                            return;
                        }
                    }
                    else if (menuId == 54)
                    {
                        if (menuList.getSelection() == 2)
                        {
                            soundEnabled = true;
                            if (soundVariant == 2)
                            {
                                playSound(10);
                                return;
                            }
                            playSound(8);
                            return;
                        }
                        if (menuList.getSelection() == 3)
                        {
                            soundEnabled = false;
                            if (soundVariant == 2)
                            {
                                playSound(10);
                                return;
                            }
                            playSound(8);
                            return;
                        }
                    }
                    else if (menuId == 99)
                    {
                        soundEnabled = menuList.getSelection() == 2;
                    }
                    else if (menuId == 119 && menuList.getSelection() - 1 == 0)
                    {
                        startLevel(currentLevel);
                    }
                    int target;
                    // Until the 0x40000 bit is set, the first item of menus 100 and 101 leads to
                    // continueEntry. This test runs before the resumeAvailable one.
                    if (menuId == 100 && menuList.getSelection() == 1 && (doneFlags & 0x40000) == 0)
                    {
                        target = continueEntry;
                    }
                    else if (menuId == 101 && menuList.getSelection() == 1 && (doneFlags & 0x40000) == 0)
                    {
                        target = continueEntry;
                    }
                    else if ((pressed & 0x40) > 0 && menuId == 108 && !slotsChanged())
                    {
                        target = slotsBackEntry;
                    }
                    else if (menuId == 100 && menuList.getSelection() == 1 && resumeAvailable)
                    {
                        target = continueEntry;
                    }
                    else if (menuId == 52 && menuList.getSelection() == 1)
                    {
                        target = secondaryEntry;
                    }
                    else if (menuId == 106 && previousMenu == 99 && menuList.getSelection() == 2)
                    {
                        target = soundBackEntry;
                    }
                    else
                    {
                        // In menu 108 the 0x10 bit only switches the focused column.
                        if (menuId == 108 && (pressed & 0x10) > 0)
                        {
                            focusColumn = (focusColumn + 1) % 2;
                            return;
                        }
                        itemOffset = menuTable[currentEntry + 9];
                        // itemTargets[offset + 1] is the menu table entry the selected item opens;
                        // -1 means none.
                        target = itemTargets[itemOffset + 1];
                    }
                    // Only the default branch above refreshes itemOffset. The override targets use
                    // whatever itemOffset an earlier selection left. When that is -1, they go to
                    // the default entry at +5 instead.
                    if (itemOffset > -1 && target > -1)
                    {
                        transitionState = 3;
                        nextState = menuTable[target];
                        nextMenu = menuTable[target + 1];
                        currentEntry = target;
                    }
                    else
                    {
                        int fallback;
                        if (itemOffset == -1 && target > -1 && (fallback = menuTable[currentEntry + 5]) > -1)
                        {
                            transitionState = 3;
                            nextState = menuTable[fallback];
                            nextMenu = menuTable[fallback + 1];
                            currentEntry = fallback;
                        }
                    }
                    if (menuId == 115)
                    {
                        selectedSlot = slotCursor;
                        // With blinkOn and more than one slot, choosing a slot goes to menu 173
                        // instead, replacing the nextMenu and currentEntry set above.
                        if (blinkOn && lastSlotIndex() > 0)
                        {
                            transitionState = 3;
                            nextMenu = 173;
                            currentEntry = linkEntry;
                        }
                        break;
                    }
                    if (menuId == 116)
                    {
                        // selectedMode is zero-based, while list selections start at 1.
                        selectedMode = menuList.getSelection() - 1;
                    }
                    break;
                }
                case 4:
                    if ((pressed & canvas.keyFire) <= 0 && (pressed & 0x40) <= 0)
                    {
                        return;
                    }
                    // Fire or the 0x40 bit returns to returnEntry and sets actionTimer to 10.
                    actionTimer = 10;
                    currentEntry = returnEntry;
                    transitionState = 3;
                    nextState = menuTable[currentEntry];
                    nextMenu = menuTable[currentEntry + 1];
                    break;
                case 5:
                    if ((pressed & canvas.keyFire) <= 0 && (pressed & 0x20) <= 0 && (pressed & 0x80) <= 0)
                    {
                        break;
                    }
                    // In state 5, fire, 0x20 or 0x80 all quit.
                    canvas.quit();
                    break;
                default:
                    break;
            }
            // Only paths that break out of the switch reach this. Early returns leave
            // canvas.pendingKeys as it was, and so do keys that arrive during a transition or
            // input delay.
            canvas.pendingKeys = 0;
        }
    }
}
