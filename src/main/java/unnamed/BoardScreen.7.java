package unnamed;

/**
 * Holds the board grid and its per-cell state, and runs the screen's state machine through
 * enterState.
 */
public final class BoardScreen {

    private static short[] iconSpriteIds = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
    private static byte[] itemLevelCode = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    private static short[] frameIds = {299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322};
    // Goal type per goal index, checked when building the goal panel in mode 0
    private static byte[] dirCode = {0, 1, 6, 3};
    private static short[] levelSpriteIds = {413, 414, 415, 416, 417, 418, 419, 420};

    /**
     * Fields starting at -1 are unset until a level is loaded.
     */
    private byte mode = -1;
    private byte stage = -1;
    private byte level = -1;
    private byte variant = -1;
    private byte goalIndex = -1;
    private byte hintClock = -1;
    private boolean sessionOver = false;
    private byte tipSlot;
    private byte animStep;
    private byte cellState;
    private int prevState;
    private int scrollMin;
    private int goalTextId;
    private int rewardTextId;
    private int resultTextId;
    static int boardOffsetY = 0;
    private Character[][] cells;          // per-cell animation holders
    private byte[][] cellValues;          // per-cell tile value (-1 empty)
    private int[][] cellFlags;
    private int rowCount = 0;
    private int colCount = 0;
    private int[] dirtyRows;              // per-row bitmask of cells waiting for a refill
    private byte[] frameQueue;
    private int state;
    private int frameQueueCursor;
    private byte inputAction;
    private int subAction;
    private int comboCount = 0;
    private int boardCombo = 0;
    private int boardCombo2 = 0;
    private int bonusLevel;
    private long[][] snapshot1;
    private Menu popup1 = null;
    private Menu popup2 = null;
    private boolean swapAnimating = false;
    // 0 = swap produced a match, 1 = swap rejected, 2 = tile moved into an empty cell
    private byte moveResult = -1;
    private boolean arrowVisible = false;
    private boolean autoMode;
    /**
     * Static, so the value persists across instances; it is reset on entering state 7.
     */
    private static int stateTimer = 0;
    private int selRow;
    private int selCol;
    private int cursorRow;
    private int cursorCol;
    private byte swapDirection;
    private int targetRow;
    private int targetCol;
    private boolean swapLocked;
    private int promptChoice;
    public static boolean autoPlay = false;
    private static boolean autoPlayFrozen = false;
    private int goalKind;
    private int goalIcon;
    private int rewardAmount;
    private boolean hasGoalIcon = false;
    private int goalIconId = -1;
    private int tutorialStep = -1;
    /**
     * Index 3 feeds the score and bonus deltas at level end.
     */
    private static int[] sessionStats = new int[11];
    private int scoreDelta = 0;
    private int bonusDelta = 0;
    private EncodedText titleText;
    private final String[] itemNames = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
    private EncodedText scratchText = new EncodedText();
    private short[] goalPanelSprites = null;
    private short[] infoPanelSprites;
    private EncodedText descriptionText = null;
    private int summaryTextId;
    private short[] summarySprites = null;
    private boolean variantUnlockPending = false;
    private EncodedText summaryText;
    private short[] bannerSprites;
    private static int featureFlags = 0;
    private int turnCounter = 0;

    private void confirmPreview() {
        // A target of -1 in either coordinate means no second cell has been picked yet.
        if (targetCol != -1 && targetRow != -1) {
            // Only orthogonally adjacent cells may be swapped
            if (targetCol != selCol && targetRow != selRow || swapLocked ||
                    Math.abs(targetCol - selCol) > 1 || Math.abs(targetRow - selRow) > 1) {
                cells[targetRow][targetCol].animation.setState(0);
                activateCell(selRow, selCol);
                targetCol = -1;
                targetRow = -1;
                return;
            }
            // The two cells get mirror phases that always sum to 5: with swapDirection 2 the
            // source gets phase 3 and the target phase 2.
            cells[selRow][selCol].animation.setPhase((byte) (5 - swapDirection));
            cells[targetRow][targetCol].animation.setPhase(swapDirection);
            // When both cells hold tiles, the swap must produce a match or it is animated back.
            if (cellValues[targetRow][targetCol] != -1 && cellValues[selRow][selCol] != -1) {
                // findMatches runs before the two values are exchanged.
                if (findMatches()) {
                    if (mode == 2) {
                        // The frame is recorded before the board changes.
                        recordFrame();
                    }
                    byte cs = cellValues[selRow][selCol];
                    byte cs2 = cellValues[targetRow][targetCol];
                    cellValues[targetRow][targetCol] = cs;
                    cellValues[selRow][selCol] = cs2;
                    cells[targetRow][targetCol].animation.setState(cs);
                    cells[selRow][selCol].animation.setState(cs2);
                    // finishMove polls these two holders until they leave state 3.
                    popup1 = cells[targetRow][targetCol].animation;
                    popup1.setState(3);
                    popup2 = cells[selRow][selCol].animation;
                    popup2.setState(3);
                    swapAnimating = true;
                    moveResult = 0;
                    targetCol = -1;
                    targetRow = -1;
                    // A successful move made during auto play with a starter item freezes auto
                    // play.
                    if (autoPlay && hasStarterItem()) {
                        autoPlayFrozen = true;
                    }
                    onStateChange(2);
                    GameLogic.triggerSound((short) 1, 0);
                    return;
                }
                // No match: play the swap-back animation
                popup1 = cells[targetRow][targetCol].animation;
                popup2 = cells[selRow][selCol].animation;
                popup1.setState(4);
                popup2.setState(4);
                swapAnimating = true;
                moveResult = 1;
                onStateChange(2);
                targetCol = -1;
                targetRow = -1;
                // A rejected swap still scores 100 while a bonus is pending.
                if (GameLogic.hasPendingBonus()) {
                    GameLogic.addScore(100);
                }
                GameLogic.triggerSound((short) 15, 1);
                return;
            }
            // One of the two cells is empty: move the tile
            if (mode == 2) {
                recordFrame();
            }
            // The result is ignored. A tile moved into an empty cell is accepted whether or not it
            // forms a match.
            findMatches();
            byte cs = cellValues[selRow][selCol];
            byte cs2 = cellValues[targetRow][targetCol];
            cellValues[targetRow][targetCol] = cs;
            cellValues[selRow][selCol] = cs2;
            cells[targetRow][targetCol].animation.setState(cs);
            cells[selRow][selCol].animation.setState(cs2);
            // Only the source cell's holder is set here, so finishMove waits on popup2 for this
            // case.
            popup2 = cells[selRow][selCol].animation;
            popup2.setState(3);
            swapAnimating = true;
            moveResult = 2;
            onStateChange(2);
            if (autoPlay && hasStarterItem()) {
                autoPlayFrozen = true;
            }
            targetCol = -1;
            targetRow = -1;
            return;
        }
        // With no target chosen, the cursor highlight (state 2) is cleared before the selection is
        // re-activated.
        if (cells[cursorRow][cursorCol].animation.getState() == 2) {
            cells[cursorRow][cursorCol].animation.setState(0);
        }
        activateCell(selRow, selCol);
    }

    /**
     * Polled while a move animates. Once the animation ends, it settles the board and picks the
     * next state from moveResult and autoMode.
     */
    private void finishMove() {
        if (moveResult == 2) {
            // The move is still animating while either tracked holder is in state 3; settleBoard
            // runs only once both have left it.
            swapAnimating = popup1 != null && popup1.getState() == 3 || popup2 != null && popup2.getState() == 3;
            if (!swapAnimating) {
                settleBoard();
                popup1 = null;
                popup2 = null;
                boolean hazard = false;
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < colCount; col++) {
                        // Only bits already set before this pass count as a pending refill; cells
                        // flagged in the else branch below do not set hazard in the same pass.
                        if ((dirtyRows[row] & 1 << col) != 0) {
                            hazard = true;
                        } else if (cellValues[row][col] == -1 && cells[row][col].isSolidTile()) {
                            // Empty solid cells are flagged in their row mask so a later refill
                            // fills them.
                            dirtyRows[row] |= 1 << col;
                        }
                    }
                }
                if (!autoMode) {
                    // Outside auto mode, moveResult stays 2 while a refill is pending, so state 3
                    // can tell a plain move with pending refills from a finished one.
                    if (!hazard) {
                        moveResult = -1;
                    }
                    onStateChange(3);
                    return;
                }
                // In auto mode the move always returns to state 0, and moveResult is cleared
                // whatever refills are pending.
                onStateChange(0);
                moveResult = -1;
                return;
            }
        } else if (moveResult == 0) {
            swapAnimating = popup1 != null && popup1.getState() == 3 || popup2 != null && popup2.getState() == 3;
            if (!swapAnimating) {
                settleBoard();
                popup1 = null;
                popup2 = null;
                // In auto mode a successful swap returns to state 1; otherwise moveResult stays 0
                // into state 3.
                if (autoMode) {
                    onStateChange(1);
                    moveResult = -1;
                    return;
                }
                onStateChange(3);
                return;
            }
        } else if (moveResult == 1) {
            // A rejected swap waits on state 4, the swap-back animation, and never calls
            // settleBoard because the cell values were not exchanged.
            swapAnimating = popup1 != null && popup1.getState() == 4 || popup2 != null && popup2.getState() == 4;
            if (!swapAnimating) {
                popup1 = null;
                popup2 = null;
                moveResult = -1;
                onStateChange(1);
            }
        }
    }

    /**
     * Returns true if any solid tile with an owner other than -1 shows a state different from lv.
     */
    private boolean hasOtherTiles(int lv) {
        boolean found = false;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (cells[row][col].isSolidTile()) {
                    Menu tile = cells[row][col].animation;
                    if (tile.getOwner() != -1 && tile.getState() != lv) {
                        found = true;
                        // Pushing both indices to their limits ends both loops after the first
                        // match, so the method stops at the first qualifying tile.
                        row = rowCount;
                        col = colCount;
                    }
                }
            }
        }
        return found;
    }

    private void setBlink(boolean value) {
        // In mode 2 the argument is ignored: the arrow shows exactly while bonusLevel is above 0.
        if (mode == 2) {
            if (bonusLevel > 0) {
                arrowVisible = true;
                return;
            }
            arrowVisible = false;
            return;
        }
        arrowVisible = value;
    }

    // ---- central state transition dispatcher ----
    private void enterState(int next) {
        int softKeyLeft = -1;
        int softKeyRight = -1;
        // Leaving state 2 refreshes the HUD before the next state is set up.
        switch (state) {
            case 2:
                GameLogic.refreshHud();
                break;
            default:
                break;
        }

        switch (next) {
            case 2: {
                // Build the level info panel: title and goal/reward description
                titleText = new EncodedText(30, 0);
                if (mode != 2 && mode != 1) {
                    ResourceHelper.loadText(37, titleText);
                    // The title shows the level 1-based, so level 0 reads as 1.
                    titleText = titleText.formatInt(level + 1);
                } else {
                    int textIdBase = -1;
                    switch (stage) {
                        case 0:
                            textIdBase = 422;
                            break;
                        case 1:
                            textIdBase = 428;
                            break;
                        case 2:
                            textIdBase = 435;
                            break;
                        case 3:
                            textIdBase = 442;
                            break;
                        case 4:
                            textIdBase = 449;
                            break;
                        default:
                            break;
                    }
                    // The title id is the stage base plus the level: stage 1, level 2 gives 430.
                    ResourceHelper.loadText(textIdBase + level, titleText);
                }
                boolean extraFlag = false;
                int iconId = -1;
                if (mode == 1) {
                    try {
                        int column = variant == 2 ? 2 : 1;
                        // Each level takes four consecutive entries per stage, indexed level * 4 +
                        // column: level 3 with variant 2 reads entry 14, and entry level * 4 holds
                        // the variant 1 tags.
                        LevelDataReader reader = new LevelDataReader(levelResources[stage][(level << 2) + column]);
                        while (reader.available() > 0) {
                            byte tag;
                            // Tag 0 carries 6 bytes and tag 1 carries 2; tag 2 holds a kind byte
                            // and a short icon. Any other tag consumes only its own byte.
                            if ((tag = (byte) reader.read()) == 0) {
                                reader.skip(6L);
                                continue;
                            }
                            if (tag == 1) {
                                reader.skip(2L);
                                continue;
                            }
                            if (tag == 2) {
                                goalKind = (byte) reader.read();
                                goalIcon = reader.readShortValue();
                            }
                        }
                        if (variant == 1) {
                            reader = new LevelDataReader(levelResources[stage][level << 2]);
                            while (reader.available() > 0) {
                                // Tags 5 to 8 carry one byte each; tag 9 carries the goal kind, a
                                // short reward amount and an int reward text id.
                                switch ((byte) reader.read()) {
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        reader.skip(1L);
                                        continue;
                                    case 9:
                                        goalKind = (byte) reader.read();
                                        rewardAmount = reader.readShortValue();
                                        rewardTextId = reader.readIntValue();
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            // In stage 2 the reward amount is then overridden from the tag 2
                            // record of entry level * 4 + 1, skipping its kind byte.
                            if (stage == 2) {
                                reader = new LevelDataReader(levelResources[stage][(level << 2) + 1]);
                                while (reader.available() > 0) {
                                    byte tag;
                                    if ((tag = (byte) reader.read()) == 0) {
                                        reader.skip(6L);
                                        continue;
                                    }
                                    if (tag == 1) {
                                        reader.skip(2L);
                                        continue;
                                    }
                                    if (tag == 2) {
                                        reader.skip(1L);
                                        rewardAmount = reader.readShortValue();
                                    }
                                }
                            }
                        }
                        reader.close();
                        System.gc();
                    } catch (Exception ignored) {
                    }
                    // Goal kinds 1 to 7 show the goal icon. Kinds 0 and 8 show none, and any other
                    // kind keeps the defaults false and -1.
                    switch (goalKind) {
                        case 0:
                        case 8:
                            extraFlag = false;
                            iconId = -1;
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            extraFlag = true;
                            iconId = goalIcon;
                            break;
                        default:
                            break;
                    }
                } else if (mode == 0) {
                    // In mode 0, goalIndex must be 0 to 3 here, because it indexes the four-entry
                    // dirCode table.
                    switch (dirCode[goalIndex]) {
                        case 0:
                            extraFlag = false;
                            iconId = -1;
                            break;
                        case 1:
                        case 3:
                        case 6:
                            extraFlag = true;
                            iconId = goalIcon;
                            break;
                        default:
                            break;
                    }
                }
                // Measure the description so the buffer can be sized up front
                int descLineCount = 0;
                ResourceHelper.loadText(60, scratchText);
                // The 4 reserves room for the separators appended below: "|", "||" and "|" add up
                // to 4 characters.
                descLineCount += 4 + scratchText.getLength();
                ResourceHelper.loadText(goalTextId, scratchText);
                descLineCount += scratchText.getLength();
                if (variant == 1 && mode == 1) {
                    ResourceHelper.loadText(36, scratchText);
                } else {
                    ResourceHelper.loadText(61, scratchText);
                }
                descLineCount += scratchText.getLength();
                ResourceHelper.loadText(rewardTextId, scratchText);
                // This placeholder handling must stay the same as the one in the build step below,
                // or the measured length and the built text will differ.
                if (rewardTextId == 66 || rewardTextId == 76 || rewardTextId == 93) {
                    if (rewardTextId == 66) {
                        scratchText = scratchText.formatEncoded(ResourceHelper.loadText(519, null));
                    } else {
                        scratchText = scratchText.formatEncoded(ResourceHelper.loadText(518, null));
                    }
                }
                descLineCount += scratchText.getLength();

                EncodedText fullDesc = new EncodedText(descLineCount, 0);
                ResourceHelper.loadText(60, scratchText);
                fullDesc.appendEncoded(scratchText);
                fullDesc.appendText("|");
                ResourceHelper.loadText(goalTextId, scratchText);
                fullDesc.appendEncoded(scratchText);
                // Mode 0 stops after the goal text. The reward part is still counted in the
                // measured size, so there the size is an upper bound.
                if (mode != 0) {
                    fullDesc.appendText("||");
                    if (variant == 1 && mode == 1) {
                        ResourceHelper.loadText(36, scratchText);
                        fullDesc.appendEncoded(scratchText);
                        fullDesc.appendText("|");
                        if (stage == 2) {
                            EncodedText amountText = new EncodedText(100, 0);
                            ResourceHelper.loadText(rewardTextId, amountText);
                            amountText.formatInt(rewardAmount);
                            scratchText = new EncodedText(amountText.toString());
                        } else {
                            ResourceHelper.loadText(rewardTextId, scratchText);
                        }
                    } else {
                        ResourceHelper.loadText(61, scratchText);
                        fullDesc.appendEncoded(scratchText);
                        fullDesc.appendText("|");
                        ResourceHelper.loadText(rewardTextId, scratchText);
                        if (rewardTextId == 66 || rewardTextId == 76 || rewardTextId == 93) {
                            if (rewardTextId == 66) {
                                scratchText = scratchText.formatEncoded(ResourceHelper.loadText(519, null));
                            } else {
                                scratchText = scratchText.formatEncoded(ResourceHelper.loadText(518, null));
                            }
                        }
                    }
                    fullDesc.appendEncoded(scratchText);
                }
                descriptionText = fullDesc;
                // Panel width is the screen width minus 84, e.g. 240 gives 156.
                int panelSize = GameLogic.screenWidth - 32 - 24 - 8 - 20;
                infoPanelSprites = GameLogic.buildPanel(GameLogic.spriteBase - 8, panelSize, titleText, descriptionText, 0, 0, extraFlag, iconId);
                // These are kept so case 15 can rebuild the goal banner with the same icon.
                hasGoalIcon = extraFlag;
                goalIconId = iconId;
                break;
            }

            case 3:
                setAction((byte) 1);
                break;

            case 4:
                if (mode == 1) {
                    // In mode 1 the left key appears only while an item can be used.
                    if (canUseItem()) {
                        softKeyLeft = 5;
                    }
                } else if (mode == 2) {
                    softKeyLeft = 7;
                } else {
                    softKeyLeft = -1;
                }
                softKeyRight = 2;
                break;

            case 5:
                // Any bit of this mask switches both soft keys on.
                if ((featureFlags & 0x381000) != 0) {
                    softKeyLeft = 5;
                    softKeyRight = 3;
                    break;
                }
                softKeyLeft = 0;
                softKeyRight = -1;
                break;

            case 6:
                softKeyLeft = 0;
                softKeyRight = 1;
                GameLogic.refreshHud();
                break;

            case 7:
                stateTimer = 0;
                softKeyLeft = 0;
                softKeyRight = 1;
                break;

            case 9:
                // Level finished: record the result and pick the follow-up message
                sessionOver = true;
                AssetLoader.loadSlot(7);
                if (mode == 1) {
                    updateStats();
                    scoreDelta = -sessionStats[3];
                    // The bonus is one sixteenth of the stat, rounded down for a non-negative
                    // value: 160 gives 10.
                    bonusDelta = sessionStats[3] >> 4;
                    turnCounter = 0;
                    GameLogic.setActiveMenu(GameLogic.menu);
                    GameLogic.recordPick(this.stage, this.level, this.variant);
                    if (!GameLogic.hasTile(this.stage, this.variant) && this.variant != 1) {
                        if (GameLogic.canPlace((int) this.stage, (int) this.level, (int) this.variant)) {
                            GameLogic.messageType = 9;
                            GameLogic.messageId = 14;
                            if (this.variant == 0) {
                                GameLogic.messageArg = 0;
                            } else {
                                GameLogic.messageArg = 2;
                            }
                            GameLogic.showPending();
                        } else if (this.variant == 0 && GameLogic.hasTile(this.stage, 1) && variantUnlockPending) {
                            GameLogic.messageType = 9;
                            GameLogic.messageId = 14;
                            GameLogic.messageArg = 1;
                            GameLogic.showPending();
                        } else {
                            GameLogic.messageId = 15;
                        }
                    } else if (this.variant == 1 && GameLogic.hasTile(this.stage, this.variant)) {
                        GameLogic.messageType = 9;
                        GameLogic.messageId = 14;
                        GameLogic.messageArg = 1;
                        GameLogic.showPending();
                    } else {
                        GameLogic.messageId = 15;
                    }
                } else {
                    if (mode == 2) {
                        // The value is narrowed to a byte, so anything outside -128 to 127 wraps.
                        byte times = (byte) GameLogic.getValue(this.stage, this.level);
                        if (GameLogic.isBlocked(this.stage, this.level)) {
                            if (GameLogic.countType(2) == GameLogic.maxCount() && !GameLogic.isFull(2, false)) {
                                GameLogic.messageId = 16;
                                GameLogic.messageType = 9;
                            } else {
                                GameLogic.messageId = 15;
                            }
                        } else {
                            // When the level is not blocked, play continues on the slot findSlot
                            // returns, and sessionOver is cleared so applyMove runs instead of
                            // endTurn.
                            this.level = GameLogic.findSlot(this.stage, (int) times);
                            sessionOver = false;
                        }
                        updateStats();
                        scoreDelta = 0;
                        bonusDelta = 0;
                        if (sessionOver) {
                            GameLogic.endTurn();
                            return;
                        }
                        GameLogic.applyMove(mode, this.stage, this.level, (byte) -1);
                        return;
                    }
                    if (mode == 3) {
                        updateStats();
                        scoreDelta = 0;
                        bonusDelta = 0;
                        turnCounter = 0;
                        GameLogic.setActiveMenu(GameLogic.menu);
                        softKeyLeft = 0;
                        softKeyRight = 3;
                        GameLogic.messageId = 13;
                        GameLogic.setCounter((int) this.level);
                        // Level 11 is the last one here. Below it the level advances; at 11 the
                        // message depends on whether mode 3 is full.
                        if (this.level < 11) {
                            this.level++;
                            sessionOver = false;
                        } else if (!GameLogic.isFull(3, false)) {
                            GameLogic.messageId = 16;
                            GameLogic.messageType = 9;
                        } else {
                            GameLogic.messageId = 17;
                        }
                    } else if (mode == 0) {
                        updateStats();
                        scoreDelta = -sessionStats[3];
                        bonusDelta = sessionStats[3] >> 4;
                        turnCounter = 0;
                        GameLogic.setActiveMenu(GameLogic.menu);
                        GameLogic.messageId = 8;
                    }
                }
                GameLogic.refreshBoard();
                break;

            case 10:
                subAction = 0;
                inputAction = 2;
                // inputAction is 1 if any cell is a hazard, otherwise 2.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < colCount; col++) {
                        if (cells[row][col].isHazard()) {
                            inputAction = 1;
                            // This break leaves only the column loop; the check after it stops the
                            // row loop too.
                            break;
                        }
                    }
                    if (inputAction == 1) {
                        break;
                    }
                }
                break;

            case 11:
                subAction = 0;
                inputAction = 1;
                break;

            case 12: {
                softKeyLeft = 0;
                softKeyRight = 1;
                int titleId = -1;
                int bodyId = -1;
                switch (tutorialStep) {
                    case 6:
                        titleId = 13;
                        bodyId = 399;
                        break;
                    case 7:
                        titleId = 9;
                        bodyId = 492;
                        break;
                    case 8:
                        titleId = 477;
                        bodyId = 492;
                        break;
                    case 9:
                        titleId = 14;
                        bodyId = 15;
                        break;
                    default:
                        break;
                }
                bannerSprites = GameLogic.buildBanner(GameLogic.spriteBase, GameLogic.screenWidth >> 1, titleId, bodyId, 0, false, -1);
                break;
            }

            case 14:
                softKeyLeft = 0;
                softKeyRight = 1;
                break;

            case 15:
                // This rebuilds the goal banner from the icon settings stored when the info panel
                // was built.
                goalPanelSprites = GameLogic.buildBanner(GameLogic.spriteBase - 8, 70, 60, goalTextId, 0, hasGoalIcon, goalIconId);
                softKeyRight = 1;
                break;

            case 16: {
                softKeyRight = 1;
                ResourceHelper.setPalette(GameLogic.themeIds[0]);
                EncodedText[] parts;
                (parts = new EncodedText[2])[0] = new EncodedText();
                parts[1] = new EncodedText();
                switch (mode) {
                    case 0: {
                        summaryTextId = 476;
                        ResourceHelper.loadText(summaryTextId, summaryText);
                        summaryText = summaryText.formatEncoded(ResourceHelper.loadText(519, null));
                        break;
                    }
                    case 1:
                        summaryTextId = 475;
                        break;
                    case 2:
                        summaryTextId = 473;
                        break;
                    case 3: {
                        summaryTextId = 474;
                        ResourceHelper.loadText(summaryTextId, summaryText);
                        summaryText = summaryText.formatEncoded(ResourceHelper.loadText(519, null));
                        break;
                    }
                    default:
                        summaryTextId = 59;
                        break;
                }
                // Modes 0 and 3 already filled their single placeholder above; every other mode
                // fills two, from texts 518 and 519.
                if (mode != 3 && mode != 0) {
                    ResourceHelper.loadText(summaryTextId, summaryText);
                    ResourceHelper.loadText(518, parts[0]);
                    ResourceHelper.loadText(519, parts[1]);
                    summaryText = summaryText.format(parts);
                }
                // Width is half the screen minus two line heights: a width of 240 with 12-pixel
                // lines gives 96.
                summarySprites = GameLogic.buildPanel(DataSource.panelLeft, (GameLogic.screenWidth >> 1) - (ResourceHelper.getLineHeight() << 1), null, summaryText, 0, 0, false, -1);
                break;
            }

            case 17:
                // Choices 1 to 3 all set the same keys; choice 0 leaves both keys at -1.
                if (promptChoice != 0) {
                    if (promptChoice == 1) {
                        softKeyLeft = 0;
                        softKeyRight = 1;
                        break;
                    }
                    if (promptChoice == 2) {
                        softKeyLeft = 0;
                        softKeyRight = 1;
                        break;
                    }
                    if (promptChoice == 3) {
                        softKeyLeft = 0;
                        softKeyRight = 1;
                    }
                }
                break;

            case 18:
                AssetLoader.loadSlot(73);
                resultTextId = readTableValue((int) mode, (int) this.variant, (int) this.stage, (int) this.level);
                bannerSprites = GameLogic.buildBanner(GameLogic.spriteBase - 8, DataSource.bannerWidth, 313, resultTextId, 0, false, -1);
                if (mode == 3) {
                    tipSlot = 24;
                } else if (mode == 2) {
                    if (this.stage == 0) {
                        tipSlot = 19;
                    } else if (this.stage == 1) {
                        tipSlot = 20;
                    } else if (this.stage == 2) {
                        tipSlot = 21;
                    } else if (this.stage == 3) {
                        tipSlot = 22;
                    } else if (this.stage == 4) {
                        tipSlot = 23;
                    }
                }
                // Mode 2 maps stages 0 to 4 onto slots 19 to 23 and mode 3 uses 24. Any other mode
                // or stage reloads whatever tipSlot last held.
                AssetLoader.loadSlot(tipSlot);
                softKeyLeft = 0;
                softKeyRight = -1;
                break;

            case 19:
                softKeyLeft = 0;
                softKeyRight = 1;
                break;

            default:
                break;
        }
        // The new state is stored only here, after the switch, so the mode 2 branch of case 9,
        // which returns early, leaves state unchanged and never calls setPanelState.
        state = next;
        // A soft key that no case assigned is passed as -1.
        GameLogic.setPanelState((byte) softKeyLeft, (byte) softKeyRight);
    }

}
