package unnamed;

/**
 * A board screen driven one frame at a time by update. state selects the screen, action the
 * sequence that plays after the board fills, and phase the move flow during play.
 */
public final class BoardScreen {
    private boolean levelLoaded = false;

    private static short[] spriteIds = {
            8577, 8579, 1412, 2436,
            4484, 8609, 8585, 8593, 8641, 512,
            512, 512, 512, 24960
    };

    private static int[] cellFlags2 = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305};
    private static byte[] levelCodes = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    private static short[] frameIds = {
            299, 300, 301, 302, 303,
            304, 305, 306, 307, 308,
            309, 310, 311, 312, 313,
            314, 315, 316, 317, 318,
            319, 320, 321, 322
    };
    private short[] iconSpriteIds = {152, 153, 154, 155};

    private static byte[] directionCodes = {0, 1, 6, 3};
    private static short[] effectIds = {413, 414, 415, 416, 417, 418, 419, 420};


    private byte mode = -1;
    private byte selectedIndex = -1;
    private byte colPos = -1;
    private byte endCol = -1;
    private byte dirX = -1;
    private byte dirY = -1;
    private byte lastKey = -1;
    private boolean paused = false;
    private byte animStep;
    private byte animPhase;
    private byte cellState;
    private byte cellCode;
    private int boundsLeft;
    private int boundsTop;
    private int boundsRight;
    private int boundsBottom;
    private long timeLimit = 0;
    static int boardOffsetX = 0;
    static int boardOffsetY = 0;
    private Cell[][] cells;
    private byte[][] cellValues;
    private int rowCount = 0;
    private int colCount = 0;
    private int[] dirtyRows;
    /**
     * Redraw bits, where 511 sets all nine.
     */
    private static int dirtyFlags = 511;
    private boolean gameOver = false;
    private int state;
    private int phase;
    private int subState = -1;
    private int cursorState;
    private byte action;
    private byte diagonal = 0;
    private int stepCounter;
    private int bonusCounter = 0;
    private int comboCount = 0;
    private int bonusA = 0;
    private int bonusB = 0;
    private int bonusD = 0;
    private int bonusCount2 = 0;
    private int scrollOffset = -16;
    private int frameCounter = 0;
    private int bonusLevel;
    private int cellHeight;
    /**
     * Undo snapshots, indexed by bonusLevel; the entry layout is described where a snapshot is
     * restored.
     */
    private long[][] cellFlags;
    private boolean blinkOn = false;
    private boolean gameOver2;
    private boolean autoMode;
    private final int[] allowedFlags = {43, 46, 44};
    private long startTime;
    private long deadline;
    private long elapsedMs;
    private long bonusTime;
    private int boosterLeft;
    private int boosterRight = 0;
    /**
     * cursorX indexes rows and cursorY indexes columns; cells and cellValues are read as
     * [cursorX][cursorY].
     */
    private int cursorX;
    private int cursorY;
    private int hoverRow;
    private int hoverCol;
    private int moveState;
    private int lastRow;
    private int lastCol;
    private int bonusLevel2 = 0;
    private boolean cursorLocked;
    private int chainCount;
    private byte boosterType;
    private byte blinkMode;
    private long blinkTime;
    private long animStart2;
    private long boosterDurationMillis;
    private Animator hintAnimation;
    private Animator cursorIcon;
    private int accumA = 0;
    private int accumC = 0;
    public static boolean autoPlay = false;
    private static boolean autoPlayLocked = false;
    private int cursorY2 = -1;
    private int hintStage = 0;
    private int rewardStage = 0;
    private boolean bonusGiven = false;
    private Animator closeButton;
    private byte bonusKind2;
    private int bonusCount = 0;
    private long bonusMillis;
    private long bonusStartTime = 0;
    /**
     * Each entry packs direction bits in bits 8-11 (1 up, 2 down, 4 right, 8 left), the row in
     * bits 4-7 and the column in bits 0-3. Rows and columns are therefore limited to 0-15. For
     * example, 0x235 means row 3, column 5, direction down.
     */
    private int[] hintCells;
    private boolean fading = false;
    private static final int[] boosterSpriteIds = {10, 398, 13, 57, 58, 477, 9};
    private final int[] optionIds = {23, 24, 358};
    private final String[] itemNames = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
    private static boolean forceMode;
    private static boolean hintsEnabled;
    private int menuIndex = 0;
    private int helpIndex = 0;
    private EncodedText scratchText = new EncodedText();
    private EncodedText valueText = new EncodedText();
    private short[] cellSpritesC = null;
    private boolean awaitingRetry = false;
    private boolean hasBonusItem = false;
    private int aiRow = -1, aiCol = -1;
    private int aiDirection = 0;
    private int aiDelayCounter = 0, aiDelay = 5;
    private boolean hasGoal = false;
    public static boolean debugMode = false;
    private int actionKind = -1;
    private short[] buttonRect;
    private int rowHeight;
    private short[] bannerSprites;
    private static int activeFlags = 0x0;
    static int activeFlags2 = 0x0;
    private static int buttonState = 0;
    private static boolean isMenuOpen = false;
    private int hudX = 0;
    private int hudSide = 1;
    private int animFrame = -1;
    private int animIndex = 1;
    private int difficulty = 2;
    private int boxY = 70;
    private boolean flashing = false;
    private int delay = 0;
    private static int animState = 0;
    private static int bonusCheckState = 0;
    private EncodedText bonusLabel = null;
    private int bonusThreshold = 0;
    private int baseSpeed = Config.baseSpeed;
    private int[] brushSizes = {0x20000, 0x20000, 2048, 512, 8192, 1024, 0x20000};
    private int brushCount = brushSizes.length;
    private int brushIndex = 0;

    // Runs one frame of the current screen state.
    public final void update(long delta) {
        // The counter is masked to 28 bits so it wraps to 0 after 0xFFFFFFF instead of turning
        // negative.
        boosterRight++;
        boosterRight &= 0xfffffff;
        // The catch at the end swallows any exception thrown during a frame. Fields changed before
        // the throw keep their new values, and the rest of that frame is skipped.
        try {
            switch (this.state) {
                case 1:
                    Assets.loadSlot(16);
                    break;
                case 2:
                    advanceStage();
                    break;
                case 3:
                    advanceItems();
                    updateTileStates();
                    syncTiles();
                    switch (action) {
                        case 1: {
                            boolean flag = true;
                            // flag stays true only when no type-1 cell has status -1 or 1.
                            for (int row = 0; row < rowCount; row++) {
                                for (int col = 0; col < colCount; col++) {
                                    byte tile = cells[row][col].type;
                                    int unused = 0;
                                    if (hasAllMoves(tile, 1)) {
                                        int stateValue = cells[row][col].status;

                                        if (stateValue == -1) {
                                            // Cells start in a diagonal wave; for example, cell
                                            // (2,3) starts on the frame where diagonal is 5, since
                                            // diagonal grows by one per frame.
                                            if (row + col == diagonal) {
                                                cells[row][col].start(1);
                                            }
                                            flag = false;
                                        } else if (stateValue == 1) {
                                            flag &= (cells[row][col].status == 0);
                                        }
                                    }
                                }
                            }
                            diagonal++;
                            // Once the wave is done, the other non-empty cells start too. If there
                            // are none, action 2's wait is skipped.
                            if (flag) {
                                boolean changed = false;
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        if ((cells[row][col].type != -1) && !hasAllMoves(cells[row][col].type, 1)) {
                                            changed = true;
                                            cells[row][col].start(1);
                                        }
                                    }
                                }
                                if (changed) {
                                    setAction((byte) 2);
                                } else {
                                    setAction((byte) 3);
                                }
                            }
                            break;
                        }
                        case 2: {
                            boolean flag = true;
                            for (int row = 0; row < rowCount; row++) {
                                for (int col = 0; col < colCount; col++) {
                                    if ((cells[row][col].type != -1) && !hasAllMoves(cells[row][col].type, 1)) {
                                        flag &= (cells[row][col].status == 0);
                                    }
                                }
                            }
                            if (flag) {
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        if (hasAllMoves(cells[row][col].type, 4)) {
                                            cells[row][col].view.setState(0);
                                        }
                                    }
                                }
                                setAction((byte) 3);
                            }
                            break;
                        }
                        case 3:
                            // This pauses until stepCounter reaches 6, so the frame count depends
                            // on the value stepCounter held when the action began.
                            if (stepCounter < 6) {
                                stepCounter++;
                            } else {
                                setAction((byte) 4);
                            }
                            break;
                        case 4:
                            if (stepCounter < 6) {
                                stepCounter++;
                            } else {
                                setAction((byte) 5);
                            }
                            break;
                        case 5:
                            if (hasOtherTiles(0)) {
                                stepCounter++;
                                if ((stepCounter % 3) == 0) {
                                    // Every third frame, one more row lights up, starting from the
                                    // bottom. With 8 rows, stepCounter 3 gives row 7 and 24 gives
                                    // row 0; later values give negative rows and are skipped.
                                    int rowIndex = rowCount - stepCounter / 3;
                                    if (rowIndex >= 0) {
                                        for (int col = 0; col < colCount; col++) {
                                            if (hasAllMoves(cells[rowIndex][col].type, 1) && (cells[rowIndex][col].view.getState() == -1)) {
                                                cells[rowIndex][col].view.setState(8);
                                            }
                                        }
                                    }
                                }
                            } else {
                                boolean found = false;
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        if ((cells[row][col].type != -1) && hasAllMoves(cells[row][col].type, 4)) {
                                            SpriteEffect effect = new SpriteEffect();
                                            // Cells are 18 pixels apart, so cell (2,3) is placed
                                            // at offset (54, 36) from the board origin.
                                            effect.init(9, 34, boardOffsetX + col * 18, boardOffsetY + row * 18, row, col, 0);
                                            addFirstItem(effect);
                                            found = true;
                                        }
                                    }
                                }
                                stepCounter = 0;
                                if (found) {
                                    setAction((byte) 6);
                                } else {
                                    if (mode == 2) {
                                        startTime = 0;
                                        setAction((byte) 8);
                                    } else {
                                        setAction((byte) 7);
                                    }
                                }
                            }
                            break;
                        case 6:
                            if (stepCounter <= 2) {
                                stepCounter++;
                            } else {
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        if (hasAllMoves(cells[row][col].type, 4)) {
                                            cells[row][col].view.setState(0);
                                        }
                                    }
                                }
                                if (mode == 2) {
                                    startTime = 0;
                                    setAction((byte) 8);
                                } else {
                                    setAction((byte) 7);
                                }
                            }
                            break;
                        case 7:
                            if (startTime > 0) {
                                // This drains the remaining time in at most seven frames, clamped
                                // at 0; for example, timeLimit 60000 removes 8571 per frame.
                                startTime -= timeLimit / 7;
                                if (startTime < 0) {
                                    startTime = 0;
                                }
                            } else {
                                startTime = 0;
                                setAction((byte) 8);
                            }
                            break;
                        case 8:
                            if ((bonusLevel2 == 3) && (chainCount >= 5)) {
                                setAction((byte) 9);
                            }
                            break;
                        case 9:
                            if ((bonusLevel2 == 3) && (chainCount >= 5)) {
                                GameLogic.playEffect((short) 5, 1);
                                setBlink(true);
                                onPhase((byte) 0);
                                enterState(4);
                                onStateChange(1);
                                startMenu(2, false);

                                if (hasAnyRow()) {
                                    // Each of the three flag events is queued only when its bit is
                                    // set in activeFlags and not yet set in activeFlags2. Only
                                    // element 0 of the event is filled.
                                    if (hasSlotZero() && ((activeFlags & 0x80000) != 0) && ((activeFlags2 & 0x80000) == 0)) {
                                        int[] event = new int[3];
                                        event[0] = 0x80000;
                                        enqueueEvent(event);
                                    }
                                    if (hasSlotOne() && ((activeFlags & 0x200000) != 0) && ((activeFlags2 & 0x200000) == 0)) {
                                        int[] event = new int[3];
                                        event[0] = 0x200000;
                                        enqueueEvent(event);
                                    }
                                    if (hasSlotTwo() && ((activeFlags & 0x100000) != 0) && ((activeFlags2 & 0x100000) == 0)) {
                                        int[] event = new int[3];
                                        event[0] = 0x100000;
                                        enqueueEvent(event);
                                    }
                                }
                                dequeueEvent();
                            }
                            break;
                    }
                    tickMove();
                    break;
                case 4:
                    long now = delta;
                    // Input is read unless phase 4 is running with a subState other than 0.
                    if ((phase != 4) || (subState == 0)) {
                        boolean handled = true;
                        byte pending = GameLogic.pendingCommand;
                        byte last = GameLogic.lastCommand;
                        int unused = 0;
                        if ((last != -1) && GameCanvas.isPressed(524352)) {
                            enterState(6);
                            handled = false;
                        } else if ((pending != -1) && GameCanvas.isPressed(32)) {
                            // In phase 1, mode 2 undoes one move per press while snapshots remain.
                            // Mode 1 with blinkOn opens state 7 instead.
                            if (phase == 1) {
                                if (mode == 2) {
                                    if (bonusLevel > 0) {
                                        bonusLevel--;
                                        long rowBitsA = 0;
                                        long rowBitsB = 0;
                                        int rowEntry = 0;
                                        for (int r = 0; r < rowCount; r++) {
                                            // Each undo level holds two longs per row, followed by
                                            // two trailer longs. The first long of a row packs one
                                            // 4-bit value per column, with column 0 in the lowest
                                            // nibble and 15 meaning empty. For example, 0xF21 on
                                            // three columns restores 1, 2 and -1. This layout caps
                                            // a row at 16 columns.
                                            rowBitsA = cellFlags[bonusLevel][(r << 1)];
                                            rowBitsB = cellFlags[bonusLevel][(r << 1) + 1];

                                            for (int c = 0; c < colCount; c++) {
                                                byte nibble = (byte) (rowBitsA & 0xF);
                                                rowBitsA >>= 4;
                                                cellValues[r][c] = nibble == 15 ? (byte) -1 : nibble;
                                            }

                                            // The second long of a row is a mask of marked cells,
                                            // with bit c standing for column c. The loop stops as
                                            // soon as the remaining bits are zero. Cells whose bit
                                            // is clear are left as they are.
                                            for (int c = 0; (c < colCount) && (rowBitsB != 0); rowBitsB >>= 1, c++) {
                                                if ((rowBitsB & 1) != 0) {
                                                    cells[r][c].type = 2;
                                                    cells[r][c].view.setMarked(true);
                                                }
                                            }
                                        }
                                        // The second-to-last trailer long holds the cursor row in
                                        // bits 8-15 and the cursor column in bits 0-7. The
                                        // in-place shift alters the stored snapshot, so a level
                                        // can be restored only once. bonusLevel was already
                                        // decremented above, so this entry is not read again here.
                                        cursorY = (int) (cellFlags[bonusLevel][cellFlags[bonusLevel].length - 2] & 0xFF);
                                        cellFlags[bonusLevel][cellFlags[bonusLevel].length - 2] >>= 8;
                                        cursorX = (int) (cellFlags[bonusLevel][cellFlags[bonusLevel].length - 2] & 0xFF);
                                        cellHeight = (int) (cellFlags[bonusLevel][cellFlags[bonusLevel].length - 1]);
                                        lastCol = -1;
                                        lastRow = -1;
                                        onStateChange(3);
                                    }
                                } else if ((mode == 1) && blinkOn) {
                                    enterState(7);
                                }
                            }
                            handled = false;
                        } else {
                            boolean moveLeft = false;
                            boolean moveRight = false;
                            boolean moveUp = false;
                            boolean moveDown = false;
                            boolean confirm = false;

                            // Input comes from the AI when autoPlay and the lock flag are both
                            // set, and from the keys otherwise.
                            if (autoPlay && hasLockFlag()) {
                                if (!autoPlayLocked) {
                                    // The AI acts once every aiDelay frames. With aiDelay 5 the
                                    // counter runs 0-4 and only 0 acts.
                                    aiDelayCounter++;
                                    aiDelayCounter %= aiDelay;

                                    if (aiDelayCounter == 0) {
                                        // With a cell already selected, the AI only issues the
                                        // swap direction chosen earlier: 8, 4, 1 and 2 map to
                                        // left, right, up and down.
                                        if ((lastCol != -1) && (lastRow != -1)) {
                                            moveLeft = (aiDirection == 8);
                                            moveRight = (aiDirection == 4);
                                            moveUp = (aiDirection == 1);
                                            moveDown = (aiDirection == 2);
                                        } else if ((aiRow != -1) && (aiCol != -1)) {
                                            if ((aiRow == cursorX) && (aiCol == cursorY)) {
                                                confirm = true;
                                            } else {
                                                int dRow = aiRow - cursorX;
                                                int dCol = aiCol - cursorY;

                                                // The cursor walks along the axis with the larger
                                                // distance; columns win only when strictly farther,
                                                // so a tie moves along rows. If the next cell on
                                                // that axis is blocked, the cursor sidesteps on the
                                                // other axis. If that axis is already aligned, it
                                                // pushes into the blocked cell, and the movement
                                                // code below skips over blocked cells.
                                                if (Math.abs(dRow) < Math.abs(dCol)) {
                                                    if (dCol < 0) {
                                                        // These neighbour reads stay on the board as long as
                                                        // aiRow and aiCol do. A negative dCol implies
                                                        // cursorY is at least 1, and a positive dCol implies
                                                        // cursorY + 1 is at most aiCol; rows work the same
                                                        // way. The case where both distances are zero goes
                                                        // to the confirm branch above instead.
                                                        if (!cells[cursorX][cursorY - 1].isBlocked()) {
                                                            moveLeft = true;
                                                        } else if (dRow < 0) {
                                                            moveUp = true;
                                                        } else if (dRow > 0) {
                                                            moveDown = true;
                                                        } else {
                                                            moveLeft = true;
                                                        }
                                                    } else {
                                                        if (!cells[cursorX][cursorY + 1].isBlocked()) {
                                                            moveRight = true;
                                                        } else if (dRow < 0) {
                                                            moveUp = true;
                                                        } else if (dRow > 0) {
                                                            moveDown = true;
                                                        } else {
                                                            moveRight = true;
                                                        }
                                                    }
                                                } else {
                                                    if (dRow < 0) {
                                                        if (cells[cursorX - 1][cursorY].isBlocked()) {
                                                            if (dCol < 0) {
                                                                moveLeft = true;
                                                            } else if (dCol > 0) {
                                                                moveRight = true;
                                                            } else {
                                                                moveUp = true;
                                                            }
                                                        } else {
                                                            moveUp = true;
                                                        }
                                                    } else if (cells[cursorX + 1][cursorY].isBlocked()) {
                                                        if (dCol < 0) {
                                                            moveLeft = true;
                                                        } else if (dCol > 0) {
                                                            moveRight = true;
                                                        } else {
                                                            moveDown = true;
                                                        }
                                                    } else {
                                                        moveDown = true;
                                                    }
                                                }
                                            }
                                        } else if (hintCells != null && hintCells.length > 0) {
                                            if (hasAnyFlag(cellState, 1024)) {
                                                int pick = Math.abs(GameLogic.random.nextInt()) % hintCells.length;
                                                // In this random branch, the highest set direction
                                                // bit of the picked hint wins.
                                                int dirBits = (hintCells[pick] & 0xF00) >> 8;
                                                int pickRow = (hintCells[pick] & 0xFF) >> 4;
                                                int pickCol = (hintCells[pick] & 0xF);

                                                int[] bits = {dirBits & 0x1, dirBits & 0x2, dirBits & 0x4, dirBits & 0x8};
                                                int bitIndex = 3;
                                                int chosen = -1;

                                                while ((bitIndex >= 0) && (chosen == -1)) {
                                                    if (bits[bitIndex] != 0) {
                                                        chosen = bits[bitIndex];
                                                    } else {
                                                        bitIndex--;
                                                    }
                                                }
                                                // The move is restated from the upper or left cell
                                                // of the pair. An up hint targets the cell above and
                                                // moves down; a left hint targets the cell to the
                                                // left and moves right. For example, 0x135 gives
                                                // aiRow 2, aiCol 5 and aiDirection 2. With no
                                                // direction bits set, chosen stays -1, so the hint
                                                // cell itself is targeted with direction 2.
                                                aiRow = pickRow + (chosen == 1 ? -1 : 0);
                                                aiCol = pickCol + (chosen == 8 ? -1 : 0);
                                                aiDirection = (chosen == 8) || (chosen == 4) ? 4 : 2;
                                            } else {
                                                int bestRow = -1, bestCol = -1, bestDir = 0, bestCount = 0;

                                                for (int k = 0; k < hintCells.length; k++) {
                                                    int dirBits = (hintCells[k] & 0xF00) >> 8;
                                                    int hintRow = (hintCells[k] & 0xFF) >> 4;
                                                    int hintCol = (hintCells[k] & 0xF);

                                                    int[] bits = {dirBits & 0x1, dirBits & 0x2, dirBits & 0x4, dirBits & 0x8};

                                                    byte[][] grid = new byte[rowCount][colCount];
                                                    // System.arraycopy on a two-dimensional array copies
                                                    // row references, so grid shares its rows with
                                                    // cellValues. The trial swaps below therefore write
                                                    // into cellValues itself, and only the swap-back at
                                                    // the end of each direction restores it. The rows
                                                    // allocated on the line above are replaced before
                                                    // they are used.
                                                    System.arraycopy(cellValues, 0, grid, 0, rowCount);

                                                    for (int d = 0; d < 4; d++) {
                                                        int fromRow = hintRow;
                                                        int fromCol = hintCol;
                                                        int toRow = hintRow;
                                                        int toCol = hintCol;

                                                        if (bits[d] == 1) {
                                                            toRow = hintRow - 1;
                                                        } else if (bits[d] == 2) {
                                                            toRow = hintRow + 1;
                                                        } else if (bits[d] == 8) {
                                                            toCol = hintCol - 1;
                                                        } else if (bits[d] == 4) {
                                                            toCol = hintCol + 1;
                                                        } else {
                                                            continue;
                                                        }
                                                        byte swapTmp = grid[fromRow][fromCol];
                                                        grid[fromRow][fromCol] = grid[toRow][toCol];
                                                        grid[toRow][toCol] = swapTmp;

                                                        // row runs for fromRow, toRow; column runs for fromCol, toCol
                                                        int[] marks = new int[4];
                                                        // scanRun's result is read as a bitmask. For the two
                                                        // row scans, bit x marks column x; for the two
                                                        // column scans, bit x marks row x. The loops below
                                                        // turn these bits into touched cells, so positions
                                                        // past 31 cannot be represented.
                                                        marks[0] = scanRun(0, fromRow, 1, 0, grid);
                                                        marks[1] = scanRun(0, toRow, 1, 0, grid);
                                                        marks[2] = scanRun(fromCol, 0, 0, 1, grid);
                                                        marks[3] = scanRun(toCol, 0, 0, 1, grid);

                                                        int score = 0;

                                                        boolean[][] touched = new boolean[rowCount][colCount];

                                                        // row runs mark cells in their row; column runs mark cells in their col
                                                        for (int x = 0; x < colCount; x++) {
                                                            touched[fromRow][x] |= (marks[0] & (1 << x)) != 0;
                                                            touched[toRow][x] |= (marks[1] & (1 << x)) != 0;
                                                        }
                                                        for (int x = 0; x < rowCount; x++) {
                                                            touched[x][fromCol] |= (marks[2] & (1 << x)) != 0;
                                                            touched[x][toCol] |= (marks[3] & (1 << x)) != 0;
                                                        }

                                                        // With flag 2048 every touched cell scores; with
                                                        // 4096 only cells whose type is not 7 score. With
                                                        // neither flag, no trial scores and the AI target
                                                        // becomes -1. The type is read from cells, which the
                                                        // trial swap does not move.
                                                        for (int x = 0; x < rowCount; x++) {
                                                            for (int y = 0; y < colCount; y++) {
                                                                if (touched[x][y]) {
                                                                    if (hasAnyFlag(cellState, 2048)) {
                                                                        score++;
                                                                    } else if (hasAnyFlag(cellState, 4096)) {
                                                                        if (cells[x][y].type != 7) {
                                                                            score++;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // Strictly greater keeps the first best on ties. If
                                                        // nothing scores above 0, aiRow and aiCol become -1
                                                        // and the next acting frame chooses again.
                                                        if (score > bestCount) {
                                                            bestRow = hintRow;
                                                            bestCol = hintCol;
                                                            bestDir = bits[d];
                                                            bestCount = score;
                                                        }
                                                        // This swap-back must run for every trial direction
                                                        // because grid's rows are cellValues' rows; without
                                                        // it the live board would stay swapped. The continue
                                                        // above skips both swaps together, so the two stay
                                                        // paired.
                                                        byte swapBack = grid[fromRow][fromCol];
                                                        grid[fromRow][fromCol] = grid[toRow][toCol];
                                                        grid[toRow][toCol] = swapBack;
                                                    }
                                                }
                                                aiRow = bestRow;
                                                aiCol = bestCol;
                                                aiDirection = bestDir;
                                            }
                                        } else {
                                            for (int row = 0; row < rowCount; row++) {
                                                for (int col = 0; col < colCount; col++) {
                                                    // Without hints, the AI finds an active cell with no
                                                    // tile and aims at a filled, active horizontal
                                                    // neighbour. The direction points back at the gap: a
                                                    // left neighbour moves right and a right neighbour
                                                    // moves left. Setting row and col to their limits
                                                    // ends both loops at the first hit.
                                                    if (cells[row][col].isActive() && (cells[row][col].view.getTile() == -1)) {
                                                        boolean leftOpen = (col > 0) && cells[row][col - 1].isActive() && (cellValues[row][col - 1] != -1);
                                                        boolean rightOpen = (col < (colCount - 1)) && cells[row][col + 1].isActive() && (cellValues[row][col + 1] != -1);
                                                        int pickSide = 0;

                                                        if (leftOpen && rightOpen) {
                                                            // This gives 0 or 1 with equal odds, which is then
                                                            // mapped to side 1 or 2.
                                                            pickSide = (Math.abs(GameLogic.random.nextInt()) % 2) & 1;
                                                            pickSide = (pickSide == 0) ? 1 : 2;
                                                        } else if (leftOpen) {
                                                            pickSide = 1;
                                                        } else if (rightOpen) {
                                                            pickSide = 2;
                                                        }

                                                        if (pickSide == 1) {
                                                            aiRow = row;
                                                            aiCol = col - 1;
                                                            aiDirection = 4;
                                                            row = rowCount;
                                                            col = colCount;
                                                        } else if (pickSide == 2) {
                                                            aiRow = row;
                                                            aiCol = col + 1;
                                                            aiDirection = 8;
                                                            row = rowCount;
                                                            col = colCount;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {

                                confirm = GameCanvas.isPressed(4112);
                                moveLeft = GameCanvas.isTriggered(2052);
                                moveRight = GameCanvas.isTriggered(8200);
                                moveUp = GameCanvas.isTriggered(513);
                                moveDown = GameCanvas.isTriggered(32770);

                                // Once any direction is pressed, gameOver stays true within this
                                // method, so every later frame takes the full redraw (dirtyFlags
                                // 511) below.
                                if (moveLeft || moveDown || moveRight || moveUp) {
                                    gameOver = true;
                                }
                            }
                            if (confirm) {
                                if (!cursorLocked && (cells[cursorX][cursorY].isActive())) {
                                    if (phase == 6) {
                                        if (moveState != 2) {
                                            setDirection((byte) 5);
                                        }
                                    } else if (phase == 1) {
                                        if (cellValues[cursorX][cursorY] != -1) {
                                            // Confirming the selected cell again deselects it.
                                            // Confirming another cell while one is selected leaves
                                            // the selection unchanged. Otherwise the cursor cell
                                            // becomes selected.
                                            if ((lastCol != -1) && (lastRow != -1)) {
                                                if ((lastCol == cursorY) && (lastRow == cursorX)) {
                                                    cells[lastRow][lastCol].view.setState(2);
                                                    lastCol = -1;
                                                    lastRow = -1;
                                                }
                                            } else {
                                                lastCol = cursorY;
                                                lastRow = cursorX;
                                                cells[lastRow][lastCol].view.setState(1);
                                            }
                                            setDirection((byte) 5);
                                        }
                                    }
                                }
                            } else if (!cursorLocked && (phase != 0) && ((phase != 6) || (moveState != 2))) {
                                if (moveLeft) {
                                    // The cursor position before the move is kept in hoverRow and
                                    // hoverCol for resolveSwap.
                                    hoverRow = cursorX;
                                    hoverCol = cursorY;

                                    do {
                                        // Movement wraps at the board edge and skips blocked
                                        // cells. Adding colCount - 1 instead of subtracting 1
                                        // keeps the modulo operand non-negative; for example,
                                        // cursorY 0 on 8 columns gives 7. The do-while always
                                        // moves at least once.
                                        cursorY = (cursorY + colCount - 1) % colCount;
                                    } while (cells[cursorX][cursorY].isBlocked());
                                    setDirection((byte) 2);
                                    resolveSwap();
                                } else if (moveRight) {
                                    hoverRow = cursorX;
                                    hoverCol = cursorY;

                                    do {
                                        cursorY = (cursorY + 1) % colCount;
                                    } while (cells[cursorX][cursorY].isBlocked());
                                    setDirection((byte) 3);
                                    resolveSwap();
                                } else if (moveUp) {
                                    hoverRow = cursorX;
                                    hoverCol = cursorY;

                                    do {
                                        cursorX = (cursorX + rowCount - 1) % rowCount;
                                    } while (cells[cursorX][cursorY].isBlocked());
                                    setDirection((byte) 1);
                                    resolveSwap();
                                } else if (moveDown) {
                                    hoverRow = cursorX;
                                    hoverCol = cursorY;

                                    do {
                                        cursorX = (cursorX + 1) % rowCount;
                                    } while (cells[cursorX][cursorY].isBlocked());
                                    setDirection((byte) 4);
                                    resolveSwap();
                                }
                            }
                            if (moveDown || moveRight) {
                                dirtyFlags |= 223;
                            }
                        }
                        // When the menu or undo branch consumed the input, the board update below
                        // is skipped for this frame and only tickMove runs.
                        if (!handled) {
                            tickMove();
                            break;
                        }
                    }
                    // Each frame starts from the minimal dirty set 64 and adds bits as parts
                    // change; 511 forces everything to redraw.
                    dirtyFlags = 64;
                    if (debugMode || gameOver) {
                        dirtyFlags = 511;
                    }
                    long nowCopy = now;
                    if (hasAllFlags(cellState, 128)) {
                        if (!hintsEnabled) {
                            long step = nowCopy;
                            if (mode == 3) {
                                if (deadline >= timeLimit && actionKind != 0) {
                                    dirtyFlags |= 30;
                                    bonusTime = 0;
                                    handleEvent((byte) 1);
                                    actionKind = 0;
                                    setState(0);
                                    subState = 1;
                                    onStateChange(4);
                                } else {
                                    dirtyFlags |= 30;
                                    int max;
                                    // Elapsed milliseconds are shown as mm:ss and clamped at 0;
                                    // for example, 75500 gives "01:15". Minutes are not capped, so
                                    // 100 minutes or more prints three digits.
                                    int minutes = ((max = Math.max(0, (int) (elapsedMs / 1000L))) / 60);
                                    int seconds = max % 60;
                                    valueText = new EncodedText("" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
                                    if (boosterType == 0) {
                                        elapsedMs += step;
                                        // bonusTime drains at four times the frame step and is
                                        // clamped at 0.
                                        bonusTime -= (long) (step << 2);
                                        if (bonusTime < 0) {
                                            bonusTime = 0;
                                        }
                                        // deadline only counts down once it is below timeLimit.
                                        // hasGoal makes the expiry branch run only once.
                                        if (deadline < timeLimit) {
                                            deadline -= step;
                                        }
                                        if (deadline <= 0 && !hasGoal) {
                                            hasGoal = true;
                                            deadline = 0;
                                            actionKind = 1;
                                            setState(3);
                                            subState = 1;
                                            onStateChange(4);
                                        }
                                    }
                                }
                            } else if (boosterType == 0) {
                                if (startTime < timeLimit) {
                                    dirtyFlags |= 30;
                                    startTime += step;

                                    long remain = timeLimit - startTime;

                                    if (state == 3) {
                                        boosterDurationMillis = 0;
                                    } else if ((boosterDurationMillis != 0) && ((((remain / boosterLeft) != ((remain + step) / boosterLeft)) || (startTime >= timeLimit)))) {
                                        boosterDurationMillis = 3;
                                    } else {
                                        boosterDurationMillis = 2;
                                    }
                                    cursorIcon.advance();
                                    Layer layer = Assets.slots[15];
                                    if (boosterDurationMillis == 2) {
                                        cursorIcon.play(layer, 0, false, true);
                                    } else if (boosterDurationMillis == 3) {
                                        int unusedIdx = 0;
                                        if (startTime >= timeLimit) {
                                            boosterDurationMillis = 4;
                                        } else {
                                            boosterDurationMillis = 2;
                                        }
                                    }
                                    // Blink mode follows the 20 s mark in both directions, and
                                    // blinkTime accumulates the step while blink mode is on.
                                    if (blinkMode == 1) {
                                        if (!GameLogic.hasOption(8)) {
                                            GameLogic.playEffect((short) 8, 1);
                                        }
                                        blinkTime += step;

                                        if (remain >= 20000L) {
                                            setBlinkMode((byte) 0);
                                        }
                                    } else if ((blinkMode == 0) && (remain < 20000L)) {
                                        setBlinkMode((byte) 1);
                                    }
                                    if (remain < 60000L) {
                                        int textId = -1;
                                        if (remain < 10000L) {
                                            // bonusThreshold remembers the last warning shown. As
                                            // a result, the 60 s, 30 s and 10 s messages each
                                            // appear once as remain drops through them.
                                            if (bonusThreshold != 10000) {
                                                bonusThreshold = 10000;
                                                textId = 406;
                                            }
                                        } else if (remain < 30000L) {
                                            if (bonusThreshold != 30000) {
                                                bonusThreshold = 30000;
                                                textId = 405;
                                            }
                                        } else if (remain < 60000L) {
                                            if (bonusThreshold != 60000) {
                                                bonusThreshold = 60000;
                                                textId = 404;
                                            }
                                        }
                                        if (textId != -1) {
                                            ResourceHelper.loadFont(GameLogic.resourceIds[2]);
                                            ResourceHelper.buildText(textId, scratchText);
                                            // buttonRect[0] is the line count. With two or more
                                            // lines, the text is split into the span from
                                            // buttonRect[1] to buttonRect[2] and the span from
                                            // buttonRect[2] to buttonRect[length - 2].
                                            buttonRect = ResourceHelper.layoutText(scratchText, null, Config.screenWidth - 14, (short) 124);
                                            rowHeight = buttonRect[0];
                                            if (rowHeight >= 2) {
                                                queueReward(scratchText.substring(buttonRect[1], buttonRect[2]), scratchText.substring(buttonRect[2], buttonRect[buttonRect.length - 2]), 0);
                                            } else {
                                                int textIdCopy = textId;
                                                BoardScreen board3 = this;
                                                if ((bonusCheckState == 0) && (textIdCopy != -1)) {
                                                    board3.bonusLabel = ResourceHelper.buildText(textIdCopy, board3.bonusLabel);
                                                    queueReward(board3.bonusLabel, null, 0);
                                                }
                                            }
                                            GameLogic.playEffect((short) 13, 1);
                                        }
                                    }
                                } else {
                                    startTime = timeLimit;
                                }
                            } else if (boosterType == 1) {
                                dirtyFlags = 511;
                                animStart2 += step;
                                // boosterType 1 lasts 30 s of accumulated frame steps, then ends
                                // and recomputes matches.
                                if (animStart2 > 30000L) {
                                    animStart2 = 0;
                                    onPhase((byte) 2);
                                    autoMode = false;
                                    levelLoaded = findMatches(2);
                                    onStateChange(3);
                                }
                            } else if (boosterType == 2) {
                                dirtyFlags = 511;
                                hintAnimation.advance();
                                if (!hintAnimation.playing) {
                                    setBlink(true);
                                    onPhase((byte) 0);
                                }
                            }
                        }
                        // The time-up check runs after the timer step in the same frame. hasGoal
                        // is set even when bit 2 of flagsNow keeps play going.
                        if (startTime >= timeLimit && ((phase == 1) || (phase == 6))) {
                            hasGoal = true;
                            int flagsNow = computeNextAction();
                            if (awaitingRetry && (mode == 1) && (endCol == 1) && ((flagsNow & 2) == 0)) {
                                GameLogic.applyAction(selectedIndex, -1, 1);
                                awaitingRetry = true;
                                hasBonusItem = true;
                                GameLogic.resetBoard();
                                actionKind = 0;
                                setState(6);
                                subState = 1;
                                onStateChange(4);
                            } else if ((flagsNow & 2) == 0) {
                                actionKind = 2;
                                setState(1);
                                subState = 1;
                                onStateChange(4);
                            }
                        }
                    }
                    if (boosterType == 0) {
                        long step = nowCopy;
                        if (hasAllFlags(cellState, 8192)) {
                            try {
                                if ((bonusKind2 == 0) && (bonusMillis != 4000L)) {
                                    if (bonusMillis < 4000L) {
                                        bonusMillis += 1000L;
                                    } else {
                                        bonusMillis = 4000L;
                                    }
                                    // The bonus meter maps 0-4000 ms onto 0-54; for example,
                                    // bonusMillis 2000 gives 27. Kind 0 fills by 1000 per frame
                                    // and reaches 54 after four frames.
                                    bonusCount = (int) ((bonusMillis * 54) / 4000L);
                                } else if (bonusKind2 == 1) {
                                    // Kind 1 adds 1000 per frame while subState is 1 and the real
                                    // step otherwise. It shows the remaining part, so bonusCount
                                    // falls toward 0. handleEvent(2) runs on every frame the meter
                                    // sits at 4000.
                                    bonusMillis += subState == 1 ? 1000L : step;
                                    if (bonusMillis > 4000L) {
                                        bonusMillis = 4000L;
                                    }

                                    bonusCount = (int) (54 - ((bonusMillis * 54) / 4000L));
                                    if (bonusMillis >= 4000L) {
                                        handleEvent((byte) 2);
                                    }
                                } else if (bonusKind2 == 3) {
                                    // Kind 3 computes bonusCount before draining, so the shown
                                    // value lags the stored one by one frame. Once drained to 0,
                                    // it shows the full 54.
                                    bonusCount = (int) (54 - ((bonusMillis * 54L) / 4000L));
                                    if (bonusMillis > 0) {
                                        bonusMillis -= 1000L;
                                    } else {
                                        bonusMillis = 0;
                                        bonusCount = 54;
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    }
                    // playing is checked before advance. bonusGiven is therefore cleared on the
                    // frame after the close animation stops, and the animation never advances once
                    // bonusGiven is false.
                    if (!closeButton.playing) {
                        bonusGiven = false;
                    }
                    if (bonusGiven) {
                        closeButton.advance();
                    }
                    updateTileStates();
                    syncTiles();
                    advanceItems();
                    updateSlide();
                    if (hasAllFlags(cellState, 256)) {
                        long step = now;
                        if (autoMode && fading) {
                            flushSprites();
                        } else {
                            if (!fading || gameOver2) {
                                // The idle timer is masked to 31 bits so it wraps to 0 instead of
                                // going negative. It does not run while fading unless gameOver2 is
                                // set.
                                bonusStartTime += step;
                                bonusStartTime &= 0x7FFFFFFF;
                            }
                            if (gameOver2 && (bonusStartTime > 30000L)) {
                                flushSprites();
                                bonusStartTime = 0;
                                gameOver2 = false;
                                setBlink(true);
                            }
                            // spawnHints is called on every frame in phase 1 while the idle timer
                            // stays above 5000 and none of the other flags is set.
                            if ((bonusStartTime > 5000L) && !gameOver2 && !autoMode && !fading && (phase == 1)) {
                                spawnHints();
                            }
                        }
                    }
                    switch (phase) {
                        case 0:
                            resolveBoard();
                            break;
                        case 1:
                            if (hasAllFlags(cellState, 2) && markSecondaryCells()) {
                                if ((lastRow != -1) && (lastCol != -1)) {
                                    cells[lastRow][lastCol].view.setState(2);
                                    lastCol = -1;
                                    lastRow = -1;
                                }
                                onStateChange(3);
                            }
                            break;
                        case 2:
                            finishMove();
                            break;
                        case 3:
                            resolveTiles();
                            boolean allDone = true;
                            for (int row = 0; row < rowCount; row++) {
                                for (int col = 0; col < colCount; col++) {
                                    // dirtyRows holds one bit per column for each row, where bit
                                    // col means that cell still has a pending change. colCount
                                    // must therefore stay within 32.
                                    if ((dirtyRows[row] & (1 << col)) != 0) {
                                        boolean settled = cells[row][col].isSettled();
                                        allDone &= settled;
                                        if (settled) {
                                            if (hasAllMoves(cells[row][col].overlay, 4)) {
                                                cells[row][col].overlay = -1;
                                                dirtyRows[row] &= ~(1 << col);
                                                // When an overlay finishes, the run of empty active
                                                // cells directly below it in the same column is
                                                // marked pending, stopping at the first filled or
                                                // inactive cell. For example, clearing row 2 with
                                                // rows 3 and 4 empty and row 5 filled marks rows 3
                                                // and 4. Because rows are walked top-down, those
                                                // cells are visited later in this same pass.
                                                for (int below = row + 1; (below < rowCount) && cells[below][col].isActive() && (cellValues[below][col] == -1); below++) {
                                                    dirtyRows[below] |= (1 << col);
                                                }
                                            } else if (hasAllMoves(cells[row][col].type, 8)) {
                                                dirtyRows[row] &= ~(1 << col);
                                                cellValues[row][col] = -1;
                                                cells[row][col].setType((byte) -1);
                                            }
                                            if (markSecondaryCells()) {
                                                allDone = false;
                                            }
                                        }
                                    }
                                }
                            }
                            if (allDone) {
                                GameLogic.playEffect((short) 1, 0);

                                dequeueEvent();
                                onStateChange(0);
                            }
                            break;
                        case 4:
                            allDone = true;
                            if (subState == 1) {
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        // Both loops stop at the first unsettled cell.
                                        if ((allDone &= cells[row][col].isSettled()) == false) {
                                            row = rowCount;
                                            col = colCount;
                                        }
                                    }
                                }
                                // This proceeds only when every cell is settled, accumA is 0, and
                                // the bonus meter is unset or of kind 0 or 2.
                                if (allDone && (accumA == 0) && ((bonusKind2 == 0) || (bonusKind2 == 2) || (bonusKind2 == -1))) {
                                    clearItems();

                                    if (actionKind == 0) {
                                        enterState(11);
                                        subState = -1;
                                    } else if (actionKind == 1) {
                                        subState = -1;
                                        setMoveKind(4, 1);
                                    } else if (actionKind == 2) {
                                        subState = -1;
                                        setMoveKind(4, 1);
                                    } else if (actionKind == 3) {
                                        setMoveKind(2, 2);
                                        clearMatches(false);
                                        subState = 3;
                                    }
                                }
                            } else if (subState == 3) {
                                allDone = true;
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        Menu entry;
                                        // Cells in state 10 are cleared once their animation is
                                        // done, and the refill waits until none of them is busy.
                                        if (((entry = cells[row][col].view).getTile() != -1) && (entry.getState() == 10)) {
                                            if (entry.isBusy() == false) {
                                                cells[row][col].reset(row, col);
                                                cellValues[row][col] = -1;
                                            } else {
                                                allDone = false;
                                            }
                                        }
                                    }
                                }
                                if (allDone) {
                                    refillBoard();
                                    for (int row = 0; row < rowCount; row++) {
                                        for (int col = 0; col < colCount; col++) {
                                            Menu entry;
                                            // Each refilled value gets a tile started in state 11.
                                            // subState 4 then waits for those tiles to finish
                                            // before play resumes.
                                            if (((entry = cells[row][col].view).getTile() == -1) && (cellValues[row][col] != -1)) {
                                                entry.setStateAt(cellValues[row][col], 11);
                                            }
                                        }
                                    }
                                    subState = 4;
                                }
                            } else if (subState == 4) {
                                allDone = true;
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        Menu entry;
                                        if ((entry = cells[row][col].view).getState() == 11) {
                                            if (entry.isBusy() == false) {
                                                entry.setState(0);
                                            } else {
                                                allDone = false;
                                            }
                                        }
                                    }
                                }
                                if (allDone) {
                                    setMoveKind(3, 2);
                                    subState = -1;
                                    onStateChange(1);
                                }
                            } else if (subState == 0) {
                                // subState 0 waits four frames counted in diagonal, then resets
                                // diagonal to 0 for its next use.
                                if (diagonal < 4) {
                                    diagonal++;
                                } else {
                                    onStateChange(3);
                                    diagonal = 0;
                                    subState = -1;
                                }
                            }
                            break;
                    }
                    tickMove();
                    break;
                case 5:
                    if (animState != 0) {
                        dirtyFlags = 511;
                    }
                    switch (animState) {
                        case 1:
                            if (hudSide == 1) {
                                hudX = Config.screenWidth;
                            } else {
                                hudX = -Config.screenWidth;
                            }
                            difficulty = 2;
                            animState = 2;
                            break;
                        case 2:
                            if (hudSide == 1) {
                                // The HUD slides in 30 px per frame from the side chosen by
                                // hudSide; on a 240 px screen that takes 8 frames. A skip key here
                                // jumps straight to the exit slide.
                                if (hudX > 0) {
                                    hudX -= 30;
                                } else {
                                    hudX = 0;
                                    animState = 3;
                                }
                            } else {
                                if (hudX < 0) {
                                    hudX += 30;
                                } else {
                                    hudX = 0;
                                    animState = 3;
                                }
                            }
                            if (GameCanvas.isPressed(4112) || GameCanvas.isPressed(32)) {
                                animState = 6;
                            }
                            break;
                        case 3:
                            // The box grows 9 px per frame from 2 until clamped to boxY. With boxY
                            // 70 this takes 8 frames: 2, 11, ..., 65, then 74 clamped to 70.
                            if (difficulty < boxY) {
                                difficulty += 9;
                            } else {
                                difficulty = boxY;
                                animState = 4;
                            }
                            if (GameCanvas.isPressed(4112) || GameCanvas.isPressed(32)) {
                                animState = 5;
                            }
                            break;
                        case 4:
                            GameLogic.drawLayout(buttonRect, boxY - 14, null);
                            if (animFrame != -1) {
                                Layer layer = Assets.slots[79];
                                animIndex++;
                                // animIndex wraps at the frame count of the chosen animation.
                                animIndex %= layer.frameCount(animFrame);
                            }
                            switch (buttonState) {
                                case 2:
                                    if (GameCanvas.isPressed(4144)) {
                                        startMenu(4, true);
                                    }
                                    break;
                                case 4:
                                    flashing = true;
                                    if (GameCanvas.isPressed(4144)) {
                                        animState = 5;
                                        flashing = false;
                                    }
                                    break;
                                case 8:
                                    if (GameCanvas.isPressed(4144)) {
                                        animState = 5;
                                    }
                                    break;
                                case 64:
                                    if (GameCanvas.isPressed(4144)) {
                                        startMenu(128, true);
                                    }
                                    break;
                                case 4096:
                                case 524288:
                                case 1048576:
                                case 2097152:
                                    if (GameCanvas.isPressed(4144) || GameCanvas.isPressed(524352)) {
                                        animState = 5;
                                    }
                                    break;
                                default:
                                    if (GameCanvas.isPressed(4144)) {
                                        animState = 5;
                                    }
                                    break;
                            }
                            break;
                        case 5:
                            if (difficulty > 2) {
                                difficulty -= 9;
                            } else {
                                difficulty = 2;
                                // isMenuOpen reopens the box once instead of sliding the HUD out.
                                if (isMenuOpen) {
                                    isMenuOpen = false;
                                    animState = 3;
                                } else {
                                    animState = 6;
                                }
                            }
                            break;
                        case 6:
                            if (hudSide == 1) {
                                if (hudX < Config.screenWidth) {
                                    hudX += 30;
                                } else {
                                    goBack();
                                }
                            } else {
                                if (hudX > -Config.screenWidth) {
                                    hudX -= 30;
                                } else {
                                    goBack();
                                }
                            }
                            break;
                    }
                    delay++;
                    break;
                case 6:
                    int currentMask = brushSizes[brushIndex];
                    // brushSizes lists key masks to press in order. Each matching press advances
                    // brushIndex, a press on any bit outside the current mask resets it, and
                    // completing all seven opens state 19. The menu keys below are still read in
                    // the same frame.
                    if (GameCanvas.isPressed(currentMask)) {
                        brushIndex++;
                        if (brushIndex == brushCount) {
                            brushIndex = 0;
                            enterState(19);
                        }
                    } else if (GameCanvas.isPressed(~currentMask)) {
                        brushIndex = 0;
                    }

                    if (GameCanvas.isPressed(32770)) {
                        menuIndex++;
                        menuIndex %= boosterSpriteIds.length;
                    } else if (GameCanvas.isPressed(513)) {
                        // Adding length - 1 steps back with wrap-around; for example, index 0 of 7
                        // entries goes to 6.
                        menuIndex += (boosterSpriteIds.length - 1);
                        menuIndex %= boosterSpriteIds.length;
                    } else if (GameCanvas.isPressed(4112) || GameCanvas.isPressed(32)) {
                        // Entries are dispatched by id value rather than by position, so
                        // reordering boosterSpriteIds keeps each entry's action.
                        if (boosterSpriteIds[menuIndex] == 10) {
                            enterState(4);
                            dirtyFlags = 511;
                        } else if (boosterSpriteIds[menuIndex] == 398) {
                            enterState(15);
                        } else if (boosterSpriteIds[menuIndex] == 13) {
                            cursorY2 = 6;
                            enterState(12);
                        } else if (boosterSpriteIds[menuIndex] == 57) {
                            enterState(14);
                        } else if (boosterSpriteIds[menuIndex] == 58) {
                            enterState(16);
                        } else if (boosterSpriteIds[menuIndex] == 9) {
                            cursorY2 = 7;
                            enterState(12);
                        } else if (boosterSpriteIds[menuIndex] == 477) {
                            cursorY2 = 8;
                            enterState(12);
                        }
                        dirtyFlags = 511;
                    } else if (GameCanvas.isPressed(524352)) {
                        enterState(4);
                        dirtyFlags = 511;
                    }
                    break;
                case 7:
                    handleMenuInput();
                    break;
                case 8:
                    break;
                case 9:
                    // cursorY2 is set to 9 by the back key below, when the last command is 3.
                    if (cursorY2 == 9) {
                        if (GameCanvas.isPressed(4144)) {
                            if (mode == 2) {
                                GameLogic.nextScreen = 15;
                            } else if (mode == 3) {
                                GameLogic.nextScreen = 17;
                            }
                            GameLogic.advanceScreen();
                        } else if (GameCanvas.isPressed(524352)) {
                            GameLogic.setScreen((byte) 0, (byte) 3);
                            this.cursorY2 = -1;
                        }
                    } else {
                        if (mode == 2) {
                            GameLogic.drawBoardSprites(buttonRect, 122, -1);
                        } else if (hintStage < 0) {
                            // hintStage counts up by rewardStage each frame. When it reaches 0,
                            // both are reset and the screen changes.
                            hintStage += rewardStage;
                            if (hintStage >= 0) {
                                hintStage = 0;
                                rewardStage = 0;
                                GameLogic.setScreen((byte) 0, (byte) -1);
                            }
                        }
                        if ((hintStage == 0) && GameCanvas.isPressed(4144)) {
                            if (paused) {
                                GameLogic.advanceScreen();
                            } else {
                                if ((mode == 3) && !paused) {
                                    GameLogic.showPanel(mode, selectedIndex, colPos, (byte) -1);
                                }
                            }
                        } else if (GameCanvas.isPressed(524352)) {
                            if (!paused) {
                                byte last = GameLogic.lastCommand;
                                int unusedCount = 0;
                                if (last == 3) {
                                    GameLogic.setScreen((byte) 0, (byte) 1);
                                    bannerSprites = GameLogic.loadSprites(GameLogic.boardSprites, GameLogic.boardWidth >> 1, 14, 15, 0, false, -1);
                                    cursorY2 = 9;
                                }
                            }
                        }
                    }
                    break;
                case 10:
                    stepPhase();
                    tickMove();
                    break;
                case 11:
                    stepStateMachine();
                    tickMove();
                    updateSlide();
                    break;
                case 12:
                    // cursorY2 selects which confirmation is shown (6, 7, or 8/9). Each one either
                    // confirms or returns to state 6.
                    int target = cursorY2;
                    dirtyFlags = 511;
                    switch (target) {
                        case 6:
                            if (GameCanvas.isPressed(4144)) {
                                GameLogic.nextScreen = 7;
                                resetGame();
                            } else if (GameCanvas.isPressed(524352)) {
                                enterState(6);
                            }
                            break;
                        case 7:
                            if (GameCanvas.isPressed(4144)) {
                                GameLogic.nextScreen = 7;
                                GameLogic.advanceScreen();
                            } else if (GameCanvas.isPressed(524352)) {
                                enterState(6);
                            }
                            break;
                        case 8:
                        case 9:
                            if (GameCanvas.isPressed(4144)) {
                                if (mode == 0) {
                                    GameLogic.nextScreen = 8;
                                } else if (mode == 3) {
                                    GameLogic.nextScreen = 17;
                                } else if ((mode == 1) || (mode == 2)) {
                                    GameLogic.nextScreen = 15;
                                }
                                GameLogic.advanceScreen();
                            } else if (GameCanvas.isPressed(524352)) {
                                enterState(6);
                            }
                            break;
                    }
                    break;
                case 14:
                    if (GameCanvas.isPressed(32770)) {
                        helpIndex++;
                        helpIndex %= optionIds.length;
                    } else if (GameCanvas.isPressed(513)) {
                        helpIndex += (optionIds.length - 1);
                        helpIndex %= optionIds.length;
                    } else if (GameCanvas.isPressed(4112) || GameCanvas.isPressed(32)) {
                        if (optionIds[helpIndex] == 23) {
                            GameLogic.setSoundOn(!GameLogic.isSoundOn());
                            if (GameLogic.isSoundOn()) {
                                GameLogic.playEffect((short) 1, 1);
                            } else {
                                GameLogic.stopMusic();
                            }
                        }
                        if (optionIds[helpIndex] == 358) {
                            GameLogic.setVibration(!GameLogic.isVibration());
                        }
                        if (optionIds[helpIndex] == 24) {
                            GameLogic.setMusicOn(!GameLogic.isMusicOn());
                            if (GameLogic.isMusicOn()) {
                                GameLogic.setVolume(200);
                            }
                        }
                    } else if (GameCanvas.isPressed(524352)) {
                        enterState(6);
                    }
                    break;
                case 15:
                    if (GameCanvas.isPressed(524352)) {
                        enterState(6);
                    }
                    break;
                case 16:
                    if (GameCanvas.isPressed(524352)) {
                        enterState(6);
                    }
                    ResourceHelper.loadFont(GameLogic.resourceIds[0]);
                    GameLogic.drawBoardSprites(cellSpritesC, (GameLogic.boardWidth >> 1) - (ResourceHelper.getLineHeight() << 1), -1);
                    break;
                case 17:
                    tickMove();
                    break;
                case 18:
                    GameLogic.drawBoardSprites(bannerSprites, Config.originX, 313);
                    if (GameCanvas.isPressed(4112) || GameCanvas.isPressed(32)) {
                        GameLogic.showPanel(mode, selectedIndex, colPos, (byte) -1);
                    }
                    break;
                case 19:
                    if (GameCanvas.isPressed(32770)) {
                        helpIndex++;
                        helpIndex %= itemNames.length;
                    } else if (GameCanvas.isPressed(513)) {
                        helpIndex += (itemNames.length - 1);
                        helpIndex %= itemNames.length;
                    } else if (GameCanvas.isPressed(4112) || GameCanvas.isPressed(32)) {
                        switch (helpIndex) {
                            case 0:
                                forceMode = !forceMode;
                                break;
                            case 1:
                                // The score item only applies when flag 8192 is set; otherwise the
                                // press does nothing.
                                if (hasAllFlags(cellState, 8192)) {
                                    accumC += 5000;
                                }
                                break;
                            case 2:
                                bonusCounter += 10;
                                break;
                            case 3:
                                hintsEnabled = !hintsEnabled;
                                break;
                        }
                        if (helpIndex == 0) {
                            break;
                        }
                    } else if (GameCanvas.isPressed(524352)) {
                        enterState(6);
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

}
