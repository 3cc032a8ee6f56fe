package unnamed;

public final class BoardScreen
{
  private boolean boosterMatchPending = false;

  private static short[] ruleFlags = { 8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960 };
  private static int[] gemFlags = { 15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305 };
  private static byte[] tileFlags = { 3, 64, 5, 32, 19, 8, 3, 3, 3 };
  private static short[][] bonusSprites = { { 189, 190, 191, 192, 189, 193, 194, 195, 189, 196, 197, 198, 189, 199, 200, 201, 189, 202, 203, 204, 189, 205, 206, 207 }, { 208, 209, 210, 211, 208, 212, 213, 214, 208, 215, 216, 217, 208, 218, 219, 220, 208, 221, 222, 223, 208, 224, 225, 226, 208, 227, 228, 229 }, { 230, 231, 232, 233, 230, 234, 235, 236, 230, 237, 238, 239, 230, 240, 241, 242, 230, 243, 244, 245, 230, 246, 247, 248, 230, 249, 250, 251 }, { 252, 253, 254, 255, 252, 256, 257, 258, 252, 259, 260, 261, 252, 262, 263, 264, 252, 265, 266, 267, 252, 268, 269, 270, 252, 271, 272, 273 }, { 274, 275, 276, 277, 274, 278, 279, 280, 274, 281, 282, 283, 274, 284, 285, 286, 274, 287, 288, 289, 274, 290, 291, 292, 274, 293, 294, 295, 274, 296, 297, 298 } };
  private static short[] frameIds = { 299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322 };
  private static short[][] tileSprites = { { 323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340 }, { 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358 }, { 359, 360, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376 }, { 377, 378, 379, 380, 381, 382, 383, 384, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394 }, { 395, 396, 397, 398, 399, 400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412 } }; private short[] goalTextIds = { 152, 153, 154, 155 }; private static byte[] directionCodes = { 0, 1, 6, 3 };
  private static short[] effectIds = { 413, 414, 415, 416, 417, 418, 419, 420 };

  private byte mode = -1;
  private byte selectedIndex = -1;
  private byte colPos = -1;
  private byte endCol = -1;
  private byte goalIndex = -1;
  private byte difficultyIndex = -1;
  private byte boardIndex = -1;
  private boolean sessionOver = false;
  private int extraValue = -1;
  private byte backgroundSlot;
  private byte bgFrame;
  private byte boardFrameSlot;
  private byte boardFrameIndex;
  private byte cellState;
  private byte cellCode;
  private int bestScore;
  private int resultTextId;
  private int goalTextId;
  private int rewardTextId;
  private int messageTextId;
  private long timeLimit = 0L;
  static int boardOffsetX = 0;
  static int boardOffsetY = 0;
  private Character[][] cells;
  private byte[][] cellValues;
  private int[][] cellScores;
  private int rowCount = 0;
  private int colCount = 0;
  private int[] dirtyRows;
  private byte[][] cellList;
  private byte[] bag;
  private int bagIndex = 0;
  private static int dirtyFlags = 511;
  private boolean cursorMoved = false;
  private int state;
  private int phase;
  private int subState = -1;
  private int cursorState;
  private byte action;
  private int loadStep = 0;
  private byte diagonal = 0;
  private int stepCounter;
  private int coins = 0;
  private int comboCount = 0;
  private int ingredientsCollected = 0;
  private int bonusB = 0;
  private int bonusC = 0;
  private int coveredCount = 0;
  private int uncoveredCount = 0;
  private int colTotal = 0;
  private int coinCount = 0;
  private int scrollOffset = -16;
  private int frameCounter = 0;
  private int baseSlot = 0;
  private int bonusLevel;
  private int cellHeight;
  private long[][] cellFlags;
  private Menu selectedCellAnim = null;
  private Menu cursorCellAnim = null;
  private boolean moveAnimating = false;
  private byte moveResult = -1;
  private boolean blinkOn = false;
  private boolean actionTaken = false;
  private boolean hintBoostActive;
  private boolean autoMode;
  private static int itemIndex = 0;
  private static int lastItemIndex = 0;
  private final int[] itemTextIds = { 43, 46, 44 };
  private final int[] itemCosts = { 3, 3, 6 };
  private long startTime;
  private long deadline;
  private long elapsedMs;
  private long bonusTime;
  private int boosterLeft;
  private int boosterRight = 0;
  private byte flagBits;
  private int cursorX;
  private int cursorY;
  private int hoverRow;
  private int hoverCol;
  private int dragX;
  private int dragY;
  private byte cursorFrame;
  private byte moveDirection;
  private int dragState;
  private int lastRow;
  private int lastCol;
  private int firstRun;
  private int secondRun;
  private int clearY;
  private boolean cursorLocked;
  private int bannerKind;
  private int bannerPhase = 0;

  private int dropMode = 0;

  private int bannerStyle;

  private int bannerHeight;

  private int bannerHeightStep;
  private int bannerColor;
  private int promptTextId = -1;
  private int bannerTextId = -1;

  private int bannerAnswer = -1;
  private int bannerX;
  private int bannerStepX;
  private int bannerTicks;
  private byte boosterType;
  private byte blinkMode;
  private long blinkTime;
  private long boosterElapsed;
  private long boosterDurationMillis;
  private byte boosterCharge;
  private Animator hintAnimation;
  private Animator cursorIcon;
  private int scoreCountUp = 0;
  private int scoreCountUpStep = 0;
  private int totalScore = 0;
  private int bonusBase = 0;
  private int fillCounter = 0;
  private int clearCounter = 0;
  private int heightIndex = 0;
  private int bombMatches = 0;
  public static boolean autoPlay = false;
  private static boolean autoPlayLocked = false;
  private boolean hasMoved = false;
  private boolean eventSent;
  private int combo = 0;
  private int lineCountB = 0;
  private int goalKind;
  private int goalIcon;
  private int rewardAmount;
  private boolean hasGoalIcon = false;
  private int goalIconId = -1;
  private int confirmKind = -1;
  private static int[] achievementIds = { 314, 489, 490, 316, 360, 361, 362, 363, 364, 365, 317 };
  private static int[] achievementCounts = new int[11];
  private int totalCountUp = 0;
  private int totalCountUpStep = 0;
  private int dataSize = 0;
  private EncodedText titleText;
  private static int[] levelScores = { 263, 264, 265, 262 }; private static int[] levelStars = new int[11];

  private boolean bonusGiven = false;
  private Animator closeButton;
  private byte chainMeterMode;
  private int bonusCount = 0;
  private long bonusMillis;
  private boolean drawBlink;
  private long bonusStartTime = 0L;
  private int[] hintCells;
  private int[] bridgeList;
  private boolean fading = false;

  private static final int[] pauseMenuIds = { 10, 398, 13, 57, 58, 477, 9 };

  private final int[] optionIds = { 23, 24, 358 };
  private final String[] itemNames = { "One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop" };
  private static boolean forceMode;
  private static boolean hintsEnabled;
  private int menuIndex = 0;
  private int optionIndex = 0;
  private EncodedText scratchText = new EncodedText();
  private EncodedText valueText = new EncodedText();

  private short[] goalLayout = null;
  private short[] infoLayout;
  private EncodedText hintText = null;
  private int helpTextId;
  private short[] helpLayout = null;

  private boolean awaitingRetry = false;

  private boolean hasBonusItem = false;
  private int[] bitmask = new int[8];

  private int[] floodMask;
  private int floodSize = 0;

  private int marginLeft = 4; private int marginTop = 4; private int marginRight = 4; private int marginBottom = 4;

  private int aiRow = -1; private int aiCol = -1; private int aiDirection = 0; private int aiDelayCounter = 0; private int aiDelay = 5;

  private boolean hasGoal = false;

  public static boolean debugMode = false;
  private int actionKind = -1;
  private static int[] colorPalette = { 14079257, 15254373, 12690982, 12761116, 15570483 };
  private EncodedText panelText;
  private short[] buttonRect;
  private int rowHeight;
  private short[] bannerLines;
  private int bannerLineCount;
  private short[] bannerSprites;
  private static int enabledTips = 0;
  static int shownTips = 0;
  private static int buttonState = 0;
  private static boolean isMenuOpen = false;
  private static int popupTextId = -1;

  private static EncodedText popupText;
  private boolean isInitialSizeSet = true;
  private int hudX = 0;
  private int popupY = Config.popupY; private int hudSide = 1;
  private int animFrame = -1;
  private int animIndex = 1;
  private int boxWidth = 0;
  private int boxHeight = 0;
  private int cursorCol = 0;
  private int cursorRow = 0;
  private int gridFlags = 0;
  private int popupHeight = 2;
  private int boxY = 70;
  private boolean flashing = false;
  private int delay = 0;
  private static int animState = 0;
  private static int eventMask = 0;
  private int[][] eventQueue = new int[10][];
  private int mapRevision = 0;
  private static int bonusCheckState = 0;
  private EncodedText bonusLabel = null;
  private EncodedText infoText = null;
  private static int pendingReward = 0;
  private int bonusThreshold = 0;
  private short[] scoreMultipliers = { 100, 60, 30, 10, 5, 3, 2, 1 };
  private short[] rewardScale = { 0, 1, 2, 3, 4, 5, 8, 10, 12, 15, 20, 22, 25, 30, 35, 0, 40, 0, 45, 0, 50, 0, 55, 0, 60, 0, 65, 0, 70 };
  private short[] scoreTable = { 50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800 };
  private short[] costTable = { 1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
  private short[] rewardItems = { -1, -2, 479, -2, 349, -2, 479, -2, 350, -2, 479, -2, 351, -2, 479, -1, 352, -1, 479, -1, 353, -1, 479, -1, 354, -1, 479, -1, 355 };

  private int lastReward = 0;
  private int slideStep = 0;
  private int slideX = 40;
  private int slideY = Config.bannerY;
  private int centerY = 0;

  private static SpriteEffect itemHead;

  private int[] cheatKeys = { Input.STAR, Input.STAR, 2048, 512, 8192, 1024, Input.STAR };
  private int cheatKeyCount = cheatKeys.length;
  private int cheatKeyIndex = 0;
	private static final int DIR_LEFT = 8;

	private static final int DIR_DOWN = 2;

	private static final int DIR_UP = 1;

	private static final int STATE_RESOLVE = 5;

	private static final byte TILE_CLEAR = 0;

	private static final byte TILE_DIM = 3;

	private static final byte TILE_POP = 2;

	private static final byte TILE_BUSY = 1;

	private static final byte TILE_HAZARD = 6;
	private static final byte TILE_TOUCHED = 7;

	public static final byte MODE_QUICK_GAME = 0;
	public static final byte MODE_QUEST = 1;
	public static final byte MODE_SPEED = 3;
	public static final byte MODE_PUZZLE = 2;
    private static final int DELAY = 10;
    private static final short TEXT_HINT_INTRO = 50;


  /**
   * popupText is static, so each new instance replaces the one every other instance uses.
   */
  public BoardScreen() { this.panelText = new EncodedText(""); popupText = new EncodedText(""); enterState(1); }

  /**
   * Reads the three values of record goalIndex from the pack picked by index, then keeps the one at
   * position r. index must be 0..3 (8 effect ids, read at even slots), r 0..2 and c 0..3, or the
   * array reads below throw.
   */
  public final void loadLevel(byte difficulty, byte c, byte r, byte index)
  {
    this.mode = 0;
    this.goalIndex = c;
    this.difficultyIndex = r;
    this.boardIndex = index;
    this.colPos = index;
    this.selectedIndex = -1;
    int[] values = new int[3];
    try {
      // The pack id is taken at even slots: index 3 reads effectIds[6].
      PackReader stream = new PackReader(effectIds[(this.boardIndex << 1)]);

      int entry = 0;
      boolean done = false;

      // Walk the records until the entry matching goalIndex yields its three values.
      while (!done) {
        // Each opcode byte is followed by a fixed-size body that is skipped. Any other opcode
        // counts as a one-byte record and the loop just reads the next byte.
        byte op;
        if ((op = (byte)stream.read()) == 0)
          stream.skip(6L);
        else if (op == 1)
          stream.skip(2L);
        else if (op == 4)
          stream.skip(2L);
        else if (op == 11)
        {
          // Records with opcode 11 are counted in file order. Only the goalIndex-th one (0-based) is
          // read, as three 32-bit ints.
          if (entry == this.goalIndex) {
            values[0] = stream.readInt();
            values[1] = stream.readInt();
            values[2] = stream.readInt();
            done = true;
          } else {
            // Skips the three ints (12 bytes) of a record that is not the wanted one.
            stream.skip(12L);
          }
          ++entry;
        }
      }

      stream.close();
      System.gc();
    } catch (Exception exception) {
    }
    // If the read failed or stopped early, the exception is swallowed and values stays all zero,
    // so goalIcon becomes 0.
    this.goalIcon = values[r];
    this.goalTextId = goalTextIds[c];
    this.resultTextId = -1;
    this.rewardTextId = 318;
  }

  /**
   * Fills resultTextId/goalTextId/rewardTextId from the first opcode-3 record of the sprite pack that
   * mode selects. Modes other than 1..3 only store the four arguments.
   */
  public final void loadSpriteData(byte mode, byte selectedIndex, byte colPos, byte endCol)
  {
    this.mode = mode;
    this.selectedIndex = selectedIndex;
    this.colPos = colPos;
    this.endCol = endCol;
    switch (this.mode) {
    case MODE_QUEST:
      try {

        // Each colPos owns four slots in a bonusSprites row, and only slot 1 or 2 is used here.
        // For example colPos 3 with endCol 2 reads slot 14. Row 0 has 24 entries, so colPos must
        // stay at or below 5 there.
        int variant = this.endCol == 2 ? 2 : 1;
        PackReader stream = new PackReader(bonusSprites[this.selectedIndex][((this.colPos << 2) + variant)]);
        while (stream.available() > 0) {
          byte op;
          if ((op = (byte)stream.read()) == 0)
            stream.skip(6L);
          else if (op == 1)
            stream.skip(2L);
          else if (op == 2)
            stream.skip(5L);
          else if (op == 4)
            stream.skip(2L);
          else if (op == 3) {
            stream.skip(2L);
            this.resultTextId = stream.readShort();
            // For this one combination the stored top value is skipped and replaced by 517. Left
            // and right are still read from the file.
            if ((this.selectedIndex == 2) && (this.endCol == 1)) {
              stream.skip(2L);
              this.goalTextId = 517;
            } else {
              this.goalTextId = stream.readShort();
            }
            this.rewardTextId = stream.readShort();
            // Only the first opcode-3 record counts. Later ones are never read.
            break;
          }
        }
        stream.close();
        System.gc();
        return;
      } catch (Exception exception) {
        return;
      }
    case MODE_PUZZLE:
      try
      {
        // Each colPos owns three slots of an 18-entry row, so colPos must be 0..5.
        PackReader stream = new PackReader(tileSprites[this.selectedIndex][(this.colPos * 3)]);
        while (stream.available() > 0) {
          byte op;
          if ((op = (byte)stream.read()) == 0)
            stream.skip(6L);
          else if (op == 10)
            stream.skip(6L);
          else if (op == 3) {
            stream.skip(2L);
            this.resultTextId = stream.readShort();
            this.goalTextId = stream.readShort();
            this.rewardTextId = stream.readShort();
            break;
          }
        }
        stream.close();
        System.gc();
        return;
      } catch (Exception exception) {
        return;
      }
    case MODE_SPEED:
      try {
        // Even slots of the 24 frame ids, so colPos must be 0..11.
        PackReader stream = new PackReader(frameIds[(this.colPos << 1)]);
        while (stream.available() > 0) {
          byte op;
          if ((op = (byte)stream.read()) == 0)
            stream.skip(6L);
          else if (op == 1)
            stream.skip(2L);
          else if (op == 4)
            stream.skip(2L);
          else if (op == 3) {
            stream.skip(2L);
            this.resultTextId = stream.readShort();
            this.goalTextId = stream.readShort();
            this.rewardTextId = stream.readShort();
            break;
          }
        }
        stream.close();
        System.gc();
      }
      catch (Exception exception) {
      }
      // In mode 3 resultTextId always ends at -1, even after a successful read. Only top and right
      // come from the file.
      this.resultTextId = -1;
      break;
    default:
      break;
    }
  }

  /**
   * enabledTips and bonusCheckState are static, so this resets them for every instance, not just
   * this one.
   */
  public final void startLevel()
  {
    this.actionKind = -1;
    bonusCheckState = 0;
    enabledTips = 0;

    // The first two tests add nothing, so this branch runs only when mode == 1.
    if ((this.mode != MODE_SPEED) && (this.mode != MODE_QUICK_GAME) && (this.mode == MODE_QUEST)) {
      if ((selectedIndex == 0) && (endCol == 0) && (colPos == 0)) {
        enabledTips = 6398;
        // -255 is ~254, so this clears bits 1..7 of shownTips and keeps bit 0 and everything
        // above bit 7.
        shownTips &= -255;
      }
      else {
        enabledTips = 4185600;
      }
    }
    // The state change comes last, so the new state starts with the flags set above.
    enterState(2);
  }

  private void resetGame() {
    // 511 sets all nine low bits of the shared dirty mask. It must be set before
    // startLevel and advanceStage run.
    dirtyFlags = 511;
    startLevel();
    this.loadStep = 0;
    advanceStage();
  }

  public final void onTick() {
    // The dirty mask is fully set again on every tick, whatever the state. Only state 4 moves on,
    // to state 6.
    dirtyFlags = 511; if (this.state == 4)
      enterState(6);
  }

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
                                    byte tile = cells[row][col].tile;
                                    if (hasAllTileFlags(tile, 1)) {
                                        int stateValue = cells[row][col].state;

                                        if (stateValue == -1) {
                                            // Cells start in a diagonal wave; for example, cell
                                            // (2,3) starts on the frame where diagonal is 5, since
                                            // diagonal grows by one per frame.
                                            if (row + col == diagonal) {
                                                cells[row][col].setState(1);
                                            }
                                            flag = false;
                                        } else if (stateValue == 1) {
                                            flag &= (cells[row][col].state == 0);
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
                                        if ((cells[row][col].tile != -1) && !hasAllTileFlags(cells[row][col].tile, 1)) {
                                            changed = true;
                                            cells[row][col].setState(1);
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
                                    if ((cells[row][col].tile != -1) && !hasAllTileFlags(cells[row][col].tile, 1)) {
                                        flag &= (cells[row][col].state == 0);
                                    }
                                }
                            }
                            if (flag) {
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        if (hasAllTileFlags(cells[row][col].tile, 4)) {
                                            cells[row][col].animation.setState(0);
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
                                            if (hasAllTileFlags(cells[rowIndex][col].tile, 1) && (cells[rowIndex][col].animation.getState() == -1)) {
                                                cells[rowIndex][col].animation.setState(8);
                                            }
                                        }
                                    }
                                }
                            } else {
                                boolean found = false;
                                for (int row = 0; row < rowCount; row++) {
                                    for (int col = 0; col < colCount; col++) {
                                        if ((cells[row][col].tile != -1) && hasAllTileFlags(cells[row][col].tile, 4)) {
                                            SpriteEffect effect = new SpriteEffect();
                                            // Cells are 18 pixels apart, so cell (2,3) is placed
                                            // at offset (54, 36) from the board origin.
                                            effect.setup(9, 34, boardOffsetX + col * 18, boardOffsetY + row * 18, row, col, 0);
                                            addFirstItem(effect);
                                            found = true;
                                        }
                                    }
                                }
                                stepCounter = 0;
                                if (found) {
                                    setAction((byte) 6);
                                } else {
                                    if (mode == MODE_PUZZLE) {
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
                                        if (hasAllTileFlags(cells[row][col].tile, 4)) {
                                            cells[row][col].animation.setState(0);
                                        }
                                    }
                                }
                                if (mode == MODE_PUZZLE) {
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
                            if ((bannerPhase == 3) && (bannerTicks >= 5)) {
                                setAction((byte) 9);
                            }
                            break;
                        case 9:
                            if ((bannerPhase == 3) && (bannerTicks >= 5)) {
                                Board.playSound((short) 5, 1);
                                setBlink(true);
                                onPhase((byte) 0);
                                enterState(4);
                                onStateChange(1);
                                startMenu(2, false);

                                if (canUseItem()) {
                                    // Each of the three flag events is queued only when its bit is
                                    // set in enabledTips and not yet set in shownTips. Only
                                    // element 0 of the event is filled.
                                    if (hasSlotZero() && ((enabledTips & 0x80000) != 0) && ((shownTips & 0x80000) == 0)) {
                                        int[] event = new int[3];
                                        event[0] = 0x80000;
                                        enqueueEvent(event);
                                    }
                                    if (hasSlotOne() && ((enabledTips & 0x200000) != 0) && ((shownTips & 0x200000) == 0)) {
                                        int[] event = new int[3];
                                        event[0] = 0x200000;
                                        enqueueEvent(event);
                                    }
                                    if (hasSlotTwo() && ((enabledTips & 0x100000) != 0) && ((shownTips & 0x100000) == 0)) {
                                        int[] event = new int[3];
                                        event[0] = 0x100000;
                                        enqueueEvent(event);
                                    }
                                }
                                dequeueEvent();
                            }
                            break;
                    }
                    tickBanner();
                    break;
                case 4:
                    // Input is read unless phase 4 is running with a subState other than 0.
                    if ((phase != 4) || (subState == 0)) {
                        boolean handled = true;
                        byte pending = Board.leftKey;
                        byte last = Board.rightKey;
                        if ((last != -1) && Input.isPressed(524352)) {
                            enterState(6);
                            handled = false;
                        } else if ((pending != -1) && Input.isPressed(Input.SOFT_LEFT)) {
                            // In phase 1, mode 2 undoes one move per press while snapshots remain.
                            // Mode 1 with blinkOn opens state 7 instead.
                            if (phase == 1) {
                                if (mode == MODE_PUZZLE) {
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
                                                    cells[r][c].tile = 2;
                                                    cells[r][c].animation.setLocked(true);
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
                                } else if ((mode == MODE_QUEST) && blinkOn) {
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
                                                        if (!cells[cursorX][cursorY - 1].isClear()) {
                                                            moveLeft = true;
                                                        } else if (dRow < 0) {
                                                            moveUp = true;
                                                        } else if (dRow > 0) {
                                                            moveDown = true;
                                                        } else {
                                                            moveLeft = true;
                                                        }
                                                    } else {
                                                        if (!cells[cursorX][cursorY + 1].isClear()) {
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
                                                        if (cells[cursorX - 1][cursorY].isClear()) {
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
                                                    } else if (cells[cursorX + 1][cursorY].isClear()) {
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
                                            if (hasAnyRuleFlag(cellState, 1024)) {
                                                int pick = Math.abs(Board.random.nextInt()) % hintCells.length;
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
                                                        // scanLine's result is read as a bitmask. For the two
                                                        // row scans, bit x marks column x; for the two
                                                        // column scans, bit x marks row x. The loops below
                                                        // turn these bits into touched cells, so positions
                                                        // past 31 cannot be represented.
                                                        marks[0] = scanLine(0, fromRow, 1, 0, grid);
                                                        marks[1] = scanLine(0, toRow, 1, 0, grid);
                                                        marks[2] = scanLine(fromCol, 0, 0, 1, grid);
                                                        marks[3] = scanLine(toCol, 0, 0, 1, grid);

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
                                                                    if (hasAnyRuleFlag(cellState, 2048)) {
                                                                        score++;
                                                                    } else if (hasAnyRuleFlag(cellState, 4096)) {
                                                                        if (cells[x][y].tile != 7) {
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
                                                    if (cells[row][col].isSolidTile() && (cells[row][col].animation.getGem() == -1)) {
                                                        boolean leftOpen = (col > 0) && cells[row][col - 1].isSolidTile() && (cellValues[row][col - 1] != -1);
                                                        boolean rightOpen = (col < (colCount - 1)) && cells[row][col + 1].isSolidTile() && (cellValues[row][col + 1] != -1);
                                                        int pickSide = 0;

                                                        if (leftOpen && rightOpen) {
                                                            // This gives 0 or 1 with equal odds, which is then
                                                            // mapped to side 1 or 2.
                                                            pickSide = (Math.abs(Board.random.nextInt()) % 2) & 1;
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

                                confirm = Input.isPressed(4112);
                                moveLeft = Input.isRepeated(2052);
                                moveRight = Input.isRepeated(8200);
                                moveUp = Input.isRepeated(513);
                                moveDown = Input.isRepeated(32770);

                                // Once any direction is pressed, cursorMoved stays true within this
                                // method, so every later frame takes the full redraw (dirtyFlags
                                // 511) below.
                                if (moveLeft || moveDown || moveRight || moveUp) {
                                    cursorMoved = true;
                                }
                            }
                            if (confirm) {
                                if (!cursorLocked && (cells[cursorX][cursorY].isSolidTile())) {
                                    if (phase == 6) {
                                        if (dragState != 2) {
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
                                                    cells[lastRow][lastCol].animation.setState(2);
                                                    lastCol = -1;
                                                    lastRow = -1;
                                                }
                                            } else {
                                                lastCol = cursorY;
                                                lastRow = cursorX;
                                                cells[lastRow][lastCol].animation.setState(1);
                                            }
                                            setDirection((byte) 5);
                                        }
                                    }
                                }
                            } else if (!cursorLocked && (phase != 0) && ((phase != 6) || (dragState != 2))) {
                                if (moveLeft) {
                                    // The cursor position before the move is kept in hoverRow and
                                    // hoverCol for confirmPreview.
                                    hoverRow = cursorX;
                                    hoverCol = cursorY;

                                    do {
                                        // Movement wraps at the board edge and skips blocked
                                        // cells. Adding colCount - 1 instead of subtracting 1
                                        // keeps the modulo operand non-negative; for example,
                                        // cursorY 0 on 8 columns gives 7. The do-while always
                                        // moves at least once.
                                        cursorY = (cursorY + colCount - 1) % colCount;
                                    } while (cells[cursorX][cursorY].isClear());
                                    setDirection((byte) 2);
                                    confirmPreview();
                                } else if (moveRight) {
                                    hoverRow = cursorX;
                                    hoverCol = cursorY;

                                    do {
                                        cursorY = (cursorY + 1) % colCount;
                                    } while (cells[cursorX][cursorY].isClear());
                                    setDirection((byte) 3);
                                    confirmPreview();
                                } else if (moveUp) {
                                    hoverRow = cursorX;
                                    hoverCol = cursorY;

                                    do {
                                        cursorX = (cursorX + rowCount - 1) % rowCount;
                                    } while (cells[cursorX][cursorY].isClear());
                                    setDirection((byte) 1);
                                    confirmPreview();
                                } else if (moveDown) {
                                    hoverRow = cursorX;
                                    hoverCol = cursorY;

                                    do {
                                        cursorX = (cursorX + 1) % rowCount;
                                    } while (cells[cursorX][cursorY].isClear());
                                    setDirection((byte) 4);
                                    confirmPreview();
                                }
                            }
                            if (moveDown || moveRight) {
                                dirtyFlags |= 223;
                            }
                        }
                        // When the menu or undo branch consumed the input, the board update below
                        // is skipped for this frame and only tickBanner runs.
                        if (!handled) {
                            tickBanner();
                            break;
                        }
                    }
                    // Each frame starts from the minimal dirty set 64 and adds bits as parts
                    // change; 511 forces everything to redraw.
                    dirtyFlags = 64;
                    if (debugMode || cursorMoved) {
                        dirtyFlags = 511;
                    }
                    if (hasAllRuleFlags(cellState, 128)) {
                        if (!hintsEnabled) {
                            long step = delta;
                            if (mode == MODE_SPEED) {
                                if (deadline >= timeLimit && actionKind != 0) {
                                    dirtyFlags |= 30;
                                    bonusTime = 0;
                                    handleEvent((byte) 1);
                                    actionKind = 0;
                                    showBanner(0);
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
                                        bonusTime -= (step << 2);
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
                                            showBanner(3);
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
                                    Sprite layer = Assets.slots[15];
                                    if (boosterDurationMillis == 2) {
                                        cursorIcon.play(layer, 0, false, true);
                                    } else if (boosterDurationMillis == 3) {
                                        if (startTime >= timeLimit) {
                                            boosterDurationMillis = 4;
                                        } else {
                                            boosterDurationMillis = 2;
                                        }
                                    }
                                    // Blink mode follows the 20 s mark in both directions, and
                                    // blinkTime accumulates the step while blink mode is on.
                                    if (blinkMode == 1) {
                                        if (!Board.isSoundPlaying(8)) {
                                            Board.playSound((short) 8, 1);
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
                                            Timer.setFont(Board.fonts[2]);
                                            Timer.loadText(textId, scratchText);
                                            // buttonRect[0] is the line count. With two or more
                                            // lines, the text is split into the span from
                                            // buttonRect[1] to buttonRect[2] and the span from
                                            // buttonRect[2] to buttonRect[length - 2].
                                            buttonRect = Timer.wrapText(scratchText, null, Config.popupWidth - 14, (short) 124);
                                            rowHeight = buttonRect[0];
                                            if (rowHeight >= 2) {
                                                queueReward(scratchText.substring(buttonRect[1], buttonRect[2]), scratchText.substring(buttonRect[2], buttonRect[buttonRect.length - 2]), 0);
                                            } else {
                                                if ((bonusCheckState == 0) && (textId != -1)) {
                                                    bonusLabel = Timer.loadText(textId, bonusLabel);
                                                    queueReward(bonusLabel, null, 0);
                                                }
                                            }
                                            Board.playSound((short) 13, 1);
                                        }
                                    }
                                } else {
                                    startTime = timeLimit;
                                }
                            } else if (boosterType == 1) {
                                dirtyFlags = 511;
                                boosterElapsed += step;
                                // boosterType 1 lasts 30 s of accumulated frame steps, then ends
                                // and recomputes matches.
                                if (boosterElapsed > 30000L) {
                                    boosterElapsed = 0;
                                    onPhase((byte) 2);
                                    autoMode = false;
                                    boosterMatchPending = findMatches(2);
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
                            if (awaitingRetry && (mode == MODE_QUEST) && (endCol == 1) && ((flagsNow & 2) == 0)) {
                                Board.updateProgress(selectedIndex, -1, 1);
                                awaitingRetry = true;
                                hasBonusItem = true;
                                Board.save();
                                actionKind = 0;
                                showBanner(6);
                                subState = 1;
                                onStateChange(4);
                            } else if ((flagsNow & 2) == 0) {
                                actionKind = 2;
                                showBanner(1);
                                subState = 1;
                                onStateChange(4);
                            }
                        }
                    }
                    if (boosterType == 0) {
                        long step = delta;
                        if (hasAllRuleFlags(cellState, 8192)) {
                            try {
                                if ((chainMeterMode == 0) && (bonusMillis != 4000L)) {
                                    if (bonusMillis < 4000L) {
                                        bonusMillis += 1000L;
                                    } else {
                                        bonusMillis = 4000L;
                                    }
                                    // The bonus meter maps 0-4000 ms onto 0-54; for example,
                                    // bonusMillis 2000 gives 27. Kind 0 fills by 1000 per frame
                                    // and reaches 54 after four frames.
                                    bonusCount = (int) ((bonusMillis * 54) / 4000L);
                                } else if (chainMeterMode == 1) {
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
                                } else if (chainMeterMode == 3) {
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
                    if (hasAllRuleFlags(cellState, 256)) {
                        long step = delta;
                        if (autoMode && fading) {
                            flushSprites();
                        } else {
                            if (!fading || hintBoostActive) {
                                // The idle timer is masked to 31 bits so it wraps to 0 instead of
                                // going negative. It does not run while fading unless hintBoostActive is
                                // set.
                                bonusStartTime += step;
                                bonusStartTime &= 0x7FFFFFFF;
                            }
                            if (hintBoostActive && (bonusStartTime > 30000L)) {
                                flushSprites();
                                bonusStartTime = 0;
                                hintBoostActive = false;
                                setBlink(true);
                            }
                            // spawnHints is called on every frame in phase 1 while the idle timer
                            // stays above 5000 and none of the other flags is set.
                            if ((bonusStartTime > 5000L) && !hintBoostActive && !autoMode && !fading && (phase == 1)) {
                                spawnHints();
                            }
                        }
                    }
                    switch (phase) {
                        case 0:
                            advanceSolve();
                            break;
                        case 1:
                            if (hasAllRuleFlags(cellState, 2) && markSecondaryCells()) {
                                if ((lastRow != -1) && (lastCol != -1)) {
                                    cells[lastRow][lastCol].animation.setState(2);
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
                                        boolean settled = cells[row][col].canAct();
                                        allDone &= settled;
                                        if (settled) {
                                            if (hasAllTileFlags(cells[row][col].tileAttr, 4)) {
                                                cells[row][col].tileAttr = -1;
                                                dirtyRows[row] &= ~(1 << col);
                                                // When an overlay finishes, the run of empty active
                                                // cells directly below it in the same column is
                                                // marked pending, stopping at the first filled or
                                                // inactive cell. For example, clearing row 2 with
                                                // rows 3 and 4 empty and row 5 filled marks rows 3
                                                // and 4. Because rows are walked top-down, those
                                                // cells are visited later in this same pass.
                                                for (int below = row + 1; (below < rowCount) && cells[below][col].isSolidTile() && (cellValues[below][col] == -1); below++) {
                                                    dirtyRows[below] |= (1 << col);
                                                }
                                            } else if (hasAllTileFlags(cells[row][col].tile, 8)) {
                                                dirtyRows[row] &= ~(1 << col);
                                                cellValues[row][col] = -1;
                                                cells[row][col].setGem((byte) -1);
                                            }
                                            if (markSecondaryCells()) {
                                                allDone = false;
                                            }
                                        }
                                    }
                                }
                            }
                            if (allDone) {
                                Board.playSound((short) 1, 0);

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
                                        if ((allDone &= cells[row][col].canAct()) == false) {
                                            row = rowCount;
                                            col = colCount;
                                        }
                                    }
                                }
                                // This proceeds only when every cell is settled, scoreCountUp is 0, and
                                // the bonus meter is unset or of kind 0 or 2.
                                if (allDone && (scoreCountUp == 0) && ((chainMeterMode == 0) || (chainMeterMode == 2) || (chainMeterMode == -1))) {
                                    clearItems();

                                    if (actionKind == 0) {
                                        enterState(11);
                                        subState = -1;
                                    } else if (actionKind == 1) {
                                        subState = -1;
                                        setBannerPhase(4, 1);
                                    } else if (actionKind == 2) {
                                        subState = -1;
                                        setBannerPhase(4, 1);
                                    } else if (actionKind == 3) {
                                        setBannerPhase(2, 2);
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
                                        if (((entry = cells[row][col].animation).getGem() != -1) && (entry.getState() == 10)) {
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
                                    fillEmptyCells();
                                    for (int row = 0; row < rowCount; row++) {
                                        for (int col = 0; col < colCount; col++) {
                                            Menu entry;
                                            // Each refilled value gets a tile started in state 11.
                                            // subState 4 then waits for those tiles to finish
                                            // before play resumes.
                                            if (((entry = cells[row][col].animation).getGem() == -1) && (cellValues[row][col] != -1)) {
                                                entry.setGem(cellValues[row][col], 11);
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
                                        if ((entry = cells[row][col].animation).getState() == 11) {
                                            if (entry.isBusy() == false) {
                                                entry.setState(0);
                                            } else {
                                                allDone = false;
                                            }
                                        }
                                    }
                                }
                                if (allDone) {
                                    setBannerPhase(3, 2);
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
                    tickBanner();
                    break;
                case 5:
                    if (animState != 0) {
                        dirtyFlags = 511;
                    }
                    switch (animState) {
                        case 1:
                            if (hudSide == 1) {
                                hudX = Config.popupWidth;
                            } else {
                                hudX = -Config.popupWidth;
                            }
                            popupHeight = 2;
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
                            if (Input.isPressed(4112) || Input.isPressed(Input.SOFT_LEFT)) {
                                animState = 6;
                            }
                            break;
                        case 3:
                            // The box grows 9 px per frame from 2 until clamped to boxY. With boxY
                            // 70 this takes 8 frames: 2, 11, ..., 65, then 74 clamped to 70.
                            if (popupHeight < boxY) {
                                popupHeight += 9;
                            } else {
                                popupHeight = boxY;
                                animState = 4;
                            }
                            if (Input.isPressed(4112) || Input.isPressed(Input.SOFT_LEFT)) {
                                animState = 5;
                            }
                            break;
                        case 4:
                            Board.scrollLayout(buttonRect, boxY - 14, null);
                            if (animFrame != -1) {
                                Sprite layer = Assets.slots[79];
                                animIndex++;
                                // animIndex wraps at the frame count of the chosen animation.
                                animIndex %= layer.getAnimFrameCount(animFrame);
                            }
                            switch (buttonState) {
                                case 2:
                                    if (Input.isPressed(4144)) {
                                        startMenu(4, true);
                                    }
                                    break;
                                case 4:
                                    flashing = true;
                                    if (Input.isPressed(4144)) {
                                        animState = 5;
                                        flashing = false;
                                    }
                                    break;
                                case 8:
                                    if (Input.isPressed(4144)) {
                                        animState = 5;
                                    }
                                    break;
                                case 64:
                                    if (Input.isPressed(4144)) {
                                        startMenu(128, true);
                                    }
                                    break;
                                case 4096:
                                case 524288:
                                case 1048576:
                                case 2097152:
                                    if (Input.isPressed(4144) || Input.isPressed(524352)) {
                                        animState = 5;
                                    }
                                    break;
                                default:
                                    if (Input.isPressed(4144)) {
                                        animState = 5;
                                    }
                                    break;
                            }
                            break;
                        case 5:
                            if (popupHeight > 2) {
                                popupHeight -= 9;
                            } else {
                                popupHeight = 2;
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
                                if (hudX < Config.popupWidth) {
                                    hudX += 30;
                                } else {
                                    goBack();
                                }
                            } else {
                                if (hudX > -Config.popupWidth) {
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
                    int currentMask = cheatKeys[cheatKeyIndex];
                    // cheatKeys lists key masks to press in order. Each matching press advances
                    // cheatKeyIndex, a press on any bit outside the current mask resets it, and
                    // completing all seven opens state 19. The menu keys below are still read in
                    // the same frame.
                    if (Input.isPressed(currentMask)) {
                        cheatKeyIndex++;
                        if (cheatKeyIndex == cheatKeyCount) {
                            cheatKeyIndex = 0;
                            enterState(19);
                        }
                    } else if (Input.isPressed(~currentMask)) {
                        cheatKeyIndex = 0;
                    }

                    if (Input.isPressed(32770)) {
                        menuIndex++;
                        menuIndex %= pauseMenuIds.length;
                    } else if (Input.isPressed(513)) {
                        // Adding length - 1 steps back with wrap-around; for example, index 0 of 7
                        // entries goes to 6.
                        menuIndex += (pauseMenuIds.length - 1);
                        menuIndex %= pauseMenuIds.length;
                    } else if (Input.isPressed(4112) || Input.isPressed(Input.SOFT_LEFT)) {
                        // Entries are dispatched by id value rather than by position, so
                        // reordering pauseMenuIds keeps each entry's action.
                        if (pauseMenuIds[menuIndex] == 10) {
                            enterState(4);
                            dirtyFlags = 511;
                        } else if (pauseMenuIds[menuIndex] == 398) {
                            enterState(15);
                        } else if (pauseMenuIds[menuIndex] == 13) {
                            confirmKind = 6;
                            enterState(12);
                        } else if (pauseMenuIds[menuIndex] == 57) {
                            enterState(14);
                        } else if (pauseMenuIds[menuIndex] == 58) {
                            enterState(16);
                        } else if (pauseMenuIds[menuIndex] == 9) {
                            confirmKind = 7;
                            enterState(12);
                        } else if (pauseMenuIds[menuIndex] == 477) {
                            confirmKind = 8;
                            enterState(12);
                        }
                        dirtyFlags = 511;
                    } else if (Input.isPressed(524352)) {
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
                    // confirmKind is set to 9 by the back key below, when the last command is 3.
                    if (confirmKind == 9) {
                        if (Input.isPressed(4144)) {
                            if (mode == MODE_PUZZLE) {
                                Board.cursorMode = 15;
                            } else if (mode == MODE_SPEED) {
                                Board.cursorMode = 17;
                            }
                            Board.returnToMenu();
                        } else if (Input.isPressed(524352)) {
                            Board.setSoftKeys((byte) 0, (byte) 3);
                            this.confirmKind = -1;
                        }
                    } else {
                        if (mode == MODE_PUZZLE) {
                            Board.scrollLayout(buttonRect, 122, -1);
                        } else if (totalCountUp < 0) {
                            // totalCountUp counts up by totalCountUpStep each frame. When it reaches 0,
                            // both are reset and the screen changes.
                            totalCountUp += totalCountUpStep;
                            if (totalCountUp >= 0) {
                                totalCountUp = 0;
                                totalCountUpStep = 0;
                                Board.setSoftKeys((byte) 0, (byte) -1);
                            }
                        }
                        if ((totalCountUp == 0) && Input.isPressed(4144)) {
                            if (sessionOver) {
                                Board.returnToMenu();
                            } else {
                                if ((mode == MODE_SPEED) && !sessionOver) {
                                    Board.startGame(mode, selectedIndex, colPos, (byte) -1);
                                }
                            }
                        } else if (Input.isPressed(524352)) {
                            if (!sessionOver) {
                                byte last = Board.rightKey;
                                if (last == 3) {
                                    Board.setSoftKeys((byte) 0, (byte) 1);
                                    bannerSprites = Board.buildLayout(Board.width, Board.height >> 1, 14, 15, 0, false, -1);
                                    confirmKind = 9;
                                }
                            }
                        }
                    }
                    break;
                case 10:
                    stepPhase();
                    tickBanner();
                    break;
                case 11:
                    stepStateMachine();
                    tickBanner();
                    updateSlide();
                    break;
                case 12:
                    // confirmKind selects which confirmation is shown (6, 7, or 8/9). Each one either
                    // confirms or returns to state 6.
                    dirtyFlags = 511;
                    switch (confirmKind) {
                        case 6:
                            if (Input.isPressed(4144)) {
                                Board.cursorMode = 7;
                                resetGame();
                            } else if (Input.isPressed(524352)) {
                                enterState(6);
                            }
                            break;
                        case 7:
                            if (Input.isPressed(4144)) {
                                Board.cursorMode = 7;
                                Board.returnToMenu();
                            } else if (Input.isPressed(524352)) {
                                enterState(6);
                            }
                            break;
                        case 8:
                        case 9:
                            if (Input.isPressed(4144)) {
                                if (mode == MODE_QUICK_GAME) {
                                    Board.cursorMode = 8;
                                } else if (mode == MODE_SPEED) {
                                    Board.cursorMode = 17;
                                } else if ((mode == MODE_QUEST) || (mode == MODE_PUZZLE)) {
                                    Board.cursorMode = 15;
                                }
                                Board.returnToMenu();
                            } else if (Input.isPressed(524352)) {
                                enterState(6);
                            }
                            break;
                    }
                    break;
                case 14:
                    if (Input.isPressed(32770)) {
                        optionIndex++;
                        optionIndex %= optionIds.length;
                    } else if (Input.isPressed(513)) {
                        optionIndex += (optionIds.length - 1);
                        optionIndex %= optionIds.length;
                    } else if (Input.isPressed(4112) || Input.isPressed(Input.SOFT_LEFT)) {
                        if (optionIds[optionIndex] == 23) {
                            Board.setSoundOn(!Board.isSoundOn());
                            if (Board.isSoundOn()) {
                                Board.playSound((short) 1, 1);
                            } else {
                                Board.stopSound();
                            }
                        }
                        if (optionIds[optionIndex] == 358) {
                            Board.setTipsEnabled(!Board.areTipsEnabled());
                        }
                        if (optionIds[optionIndex] == 24) {
                            Board.setVibrationOn(!Board.isVibrationOn());
                            if (Board.isVibrationOn()) {
                                Board.vibrate(200);
                            }
                        }
                    } else if (Input.isPressed(524352)) {
                        enterState(6);
                    }
                    break;
                case 15:
                    if (Input.isPressed(524352)) {
                        enterState(6);
                    }
                    break;
                case 16:
                    if (Input.isPressed(524352)) {
                        enterState(6);
                    }
                    Timer.setFont(Board.fonts[0]);
                    Board.scrollLayout(helpLayout, (Board.height >> 1) - (Timer.fontHeight() << 1), -1);
                    break;
                case 17:
                    tickBanner();
                    break;
                case 18:
                    Board.scrollLayout(bannerSprites, Config.resultPanelHeight, 313);
                    if (Input.isPressed(4112) || Input.isPressed(Input.SOFT_LEFT)) {
                        Board.startGame(mode, selectedIndex, colPos, (byte) -1);
                    }
                    break;
                case 19:
                    if (Input.isPressed(32770)) {
                        optionIndex++;
                        optionIndex %= itemNames.length;
                    } else if (Input.isPressed(513)) {
                        optionIndex += (itemNames.length - 1);
                        optionIndex %= itemNames.length;
                    } else if (Input.isPressed(4112) || Input.isPressed(Input.SOFT_LEFT)) {
                        switch (optionIndex) {
                            case 0:
                                forceMode = !forceMode;
                                break;
                            case 1:
                                // The score item only applies when flag 8192 is set; otherwise the
                                // press does nothing.
                                if (hasAllRuleFlags(cellState, 8192)) {
                                    totalScore += 5000;
                                }
                                break;
                            case 2:
                                coins += 10;
                                break;
                            case 3:
                                hintsEnabled = !hintsEnabled;
                                break;
                        }
                        if (optionIndex == 0) {
                            break;
                        }
                    } else if (Input.isPressed(524352)) {
                        enterState(6);
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

  /**
   * Loads a level over several calls, one step per call, keyed by loadStep (0 to 15). Each step
   * sets loadStep to the next step, so the loading work is spread across frames. Step 14 falls
   * through into 15, and 15 stays put until the key is pressed.
   */
  private void advanceStage() {
    int rowY = ((Board.height - 32) - 24) - 8;
    int l = 20;
    rowY -= l;
    short layoutGridId = -1, presetGridId = -1;
    Board.scrollLayout(this.infoLayout, rowY, this.titleText);
    switch (this.loadStep) {
      case 0: {
        if (this.mode == MODE_QUEST) {
          this.extraValue = -1;
          byte[] subpat = null, firstpat = null, secondpat = null;
          int time = -1;
          try {
            // Each part has four consecutive entries in bonusSprites. Entry +0 is this header
            // stream, +1 or +2 is the detail stream read in step 1, and +3 is the layout grid. For
            // colPos 2 these are indices 8 to 11.
            PackReader dataStream = new PackReader(bonusSprites[this.selectedIndex][(this.colPos << 2) + 0]);
            // repeated opcodes append their payload to the same array
            int ops = 0;
            // Starting at -1 makes the first opcode reset ops to 0. Only back-to-back repeats grow
            // an array. If an opcode comes back after a different one, the array it built before
            // is replaced.
            int lastOp = -1;
            while (dataStream.available() > 0) {
              byte op = (byte) dataStream.read();
              if (lastOp == op)
                ops++;
              else
                ops = 0;
              lastOp = op;
              switch (op) {
                case 0x5: {
                  byte[] gh = new byte[1];
                  gh[0] = (byte) dataStream.read();
                  if (ops > 0) {
                    byte[] previous = subpat;
                    subpat = new byte[ops + 1];
                    System.arraycopy(previous, 0, subpat, 0, previous.length);
                    System.arraycopy(gh, 0, subpat, previous.length, gh.length);
                  } else
                    subpat = gh;
                  break;
                }
                case 0x6: {
                  byte[] gh = new byte[1];
                  gh[0] = (byte) dataStream.read();
                  if (ops > 0) {
                    byte[] previous = firstpat;
                    firstpat = new byte[ops + 1];
                    System.arraycopy(previous, 0, firstpat, 0, previous.length);
                    System.arraycopy(gh, 0, firstpat, previous.length, gh.length);
                  } else
                    firstpat = gh;
                  break;
                }
                case 0x7: {
                  byte[] gh = new byte[1];
                  gh[0] = (byte) dataStream.read();
                  if (ops > 0) {
                    byte[] previous = secondpat;
                    secondpat = new byte[ops + 1];
                    System.arraycopy(previous, 0, secondpat, 0, previous.length);
                    System.arraycopy(gh, 0, secondpat, previous.length, gh.length);
                  } else
                    secondpat = gh;
                  break;
                }
                case 0x8: {
                  dataStream.skip(1L);
                  break;
                }
                // The payload is seven bytes: one skipped, a four-byte time, then two skipped.
                case 0x9: {
                  dataStream.skip(1L);
                  time = dataStream.readInt();
                  dataStream.skip(2L);
                  break;
                }
                default:
                  break;
              }
            }
            dataStream.close();
            System.gc();
          } catch (Exception exception) {
          }
          // A read error ends parsing early but keeps what was read so far. If no opcode 9 came
          // before the error, extraValue stays -1.
          this.extraValue = time;
          layoutGridId = bonusSprites[this.selectedIndex][(this.colPos << 2) + 3];
        } else {
          switch (this.mode) {
            case MODE_PUZZLE:
              // tileSprites holds three entries per colPos: +0 detail stream, +1 layout grid, +2
              // preset cell values.
              layoutGridId = tileSprites[this.selectedIndex][this.colPos * 3 + 1];
              presetGridId = tileSprites[this.selectedIndex][this.colPos * 3 + 2];
              break;
            case MODE_QUICK_GAME:
              // effectIds and frameIds hold two entries per index: the odd one is the layout grid
              // and the even one is the detail stream used in step 1.
              layoutGridId = effectIds[(this.boardIndex << 1) + 1];
              break;
            case MODE_SPEED:
              layoutGridId = frameIds[(this.colPos << 1) + 1];
              break;
          }
        }
        byte[][] gridMap;
        if ((gridMap = this.readByteGrid(layoutGridId)) != null) {
          int mapHeight = gridMap.length;
          int mapWidth = gridMap[0].length;
          this.rowCount = mapHeight;
          this.colCount = mapWidth;
          this.cells = new Character[this.rowCount][this.colCount];
          this.cellValues = new byte[this.rowCount][this.colCount];
          this.cellScores = new int[this.rowCount][this.colCount];
          this.dirtyRows = new int[this.rowCount];
          // Centers the board using 18-pixel cells. With Board.width 240 and 8 columns the offset
          // is (240 - 144) >> 1 = 48.
          boardOffsetX = (Board.width - this.colCount * 18) >> 1;
          // Boards with fewer than 8 rows start lower on the screen.
          boardOffsetY = this.rowCount < 8 ? 56 : 38;
          for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
              // -1 marks a cell with no value yet.
              this.cellValues[row][col] = -1;
            }
            this.dirtyRows[row] = 0;
          }
        }
        // Mode 2 swaps in a preset value grid. The loops below index it by rowCount and colCount,
        // so it must match the layout grid's size.
        if (presetGridId != -1)
          this.cellValues = this.readByteGrid(presetGridId);
        this.coveredCount = 0;
        this.uncoveredCount = 0;
        for (int row = 0; row < this.rowCount; row++) {
          for (int col = 0; col < this.colCount; ++col) {
            byte tile = gridMap[row][col];
            this.cells[row][col] = new Character(row, col);
            this.cells[row][col].tile = tile;
            this.cellScores[row][col] = 0;
            // Tiles with bit 32 are counted in coveredCount. In mode 0 with goalIndex 0 or 3 they are turned
            // into tile 0 instead.
            if (hasAllTileFlags(tile, 32)) {
              if (this.mode != MODE_QUICK_GAME || this.goalIndex != 0 && this.goalIndex != 3) {
                ++this.coveredCount;
                // The event is queued only when the bit is set in enabledTips and clear in
                // shownTips. The +9 offset is half the 18-pixel cell width.
                if ((enabledTips & 0x4000) != 0 && (shownTips & 0x4000) == 0) {
                  int[] event = new int[3];
                  event[0] = 16384;
                  event[1] = this.cells[row][col].x + 9;
                  event[2] = this.cells[row][col].y + 9;
                  this.enqueueEvent(event);
                }
              } else
                this.cells[row][col].tile = 0;
            } else {
              if (!hasAllTileFlags(tile, 4))
                continue;
              if ((enabledTips & 0x40000) != 0 && (shownTips & 0x40000) == 0) {
                int[] event = new int[3];
                event[0] = 262144;
                event[1] = this.cells[row][col].x + 9;
                event[2] = this.cells[row][col].y + 9;
                this.enqueueEvent(event);
              }
            }
          }
        }
        this.loadStep = 1;
        break;
      }
      case 1: {
        short detailStreamId = -1;
        if (this.mode == MODE_QUEST) {
          // endCol 2 picks the alternate detail stream at +2 instead of +1.
          int sc = (this.endCol == 2) ? 2 : 1;
          detailStreamId = bonusSprites[this.selectedIndex][(this.colPos << 2) + sc];
        } else {
          switch (this.mode) {
            case MODE_PUZZLE:
              detailStreamId = tileSprites[this.selectedIndex][this.colPos * 3];
              break;
            case MODE_QUICK_GAME:
              detailStreamId = effectIds[this.boardIndex << 1];
              break;
            case MODE_SPEED:
              detailStreamId = frameIds[this.colPos << 1];
              break;
          }
        }
        // These fields are reset to -1 so that anything the stream leaves out can be recognised
        // afterwards.
        this.backgroundSlot = -1;
        this.bgFrame = -1;
        this.boardFrameSlot = -1;
        this.boardFrameIndex = -1;
        this.cellList = null;
        this.cellState = -1;
        this.bestScore = -1;
        this.timeLimit = 0;
        this.cellCode = -1;
        short[] frameMap = null;
        byte[] stringMap = null;
        int[] gridSizeMap = null;
        long time = 0;
        int[] initMap = null;
        try {
          PackReader dataStream = new PackReader(detailStreamId);
          // repeated opcodes append their payload to the same array
          int ops = 0;
          int lastOp = -1;
          while (dataStream.available() > 0) {
            byte op = (byte) dataStream.read();
            if (lastOp == op)
              ops++;
            else
              ops = 0;
            lastOp = op;
            switch (op) {
              // The payload is six bytes: two shorts, then two unsigned bytes. Each repeat adds
              // four entries to frameMap.
              case 0x0: {
                short[] pattern = new short[4];
                pattern[0] = dataStream.readShort();
                pattern[1] = dataStream.readShort();
                pattern[2] = (short) (dataStream.read() & 0xff);
                pattern[3] = (short) (dataStream.read() & 0xff);
                if (ops > 0) {
                  short[] previous = frameMap;
                  frameMap = new short[(ops + 1) << 2];
                  System.arraycopy(previous, 0, frameMap, 0, previous.length);
                  System.arraycopy(pattern, 0, frameMap, previous.length, pattern.length);
                } else
                  frameMap = pattern;
                break;
              }
              case 0x1: {
                byte[] pattern = new byte[2];
                pattern[0] = (byte) dataStream.read();
                pattern[1] = (byte) dataStream.read();
                // First bytes above 21 are folded into 18..21. For example 25 becomes 18 + 7 % 4 =
                // 21, and 22 becomes 18.
                if (pattern[0] > 21) {
                  pattern[0] = (byte) (18 + (pattern[0] - 18) % 4);
                }
                if (ops > 0) {
                  byte[] previous = stringMap;
                  stringMap = new byte[(ops + 1) << 1];
                  System.arraycopy(previous, 0, stringMap, 0, previous.length);
                  System.arraycopy(pattern, 0, stringMap, previous.length, pattern.length);
                } else
                  stringMap = pattern;
                break;
              }
              // Opcode 2 carries no second field, so it is left at -1. Opcode 0xA supplies both.
              // Whichever of the two comes last wins.
              case 0x2: {
                int[] gameMode = new int[3];
                gameMode[0] = (byte) dataStream.read();
                gameMode[1] = -1;
                gameMode[2] = dataStream.readInt();
                gridSizeMap = gameMode;
                break;
              }
              case 0x3: {
                dataStream.skip(8L);
                break;
              }
              case 0x4: {
                // The stream gives seconds, so 90 becomes 90000 ms.
                int kind = dataStream.readShort() * 1000;
                time = kind;
                break;
              }
              case 0xA: {
                int[] gameMode = new int[3];
                gameMode[0] = (byte) dataStream.read();
                gameMode[1] = (byte) dataStream.read();
                gameMode[2] = dataStream.readInt();
                gridSizeMap = gameMode;
                break;
              }
              case 0xB: {
                int[] pattern = new int[3];
                pattern[0] = dataStream.readInt();
                pattern[1] = dataStream.readInt();
                pattern[2] = dataStream.readInt();
                if (ops > 0) {
                  int[] previous = initMap;
                  // Each repeat adds three ints to initMap.
                  initMap = new int[(ops + 1) * 3];
                  System.arraycopy(previous, 0, initMap, 0, previous.length);
                  System.arraycopy(pattern, 0, initMap, previous.length, pattern.length);
                } else
                  initMap = pattern;
                break;
              }
              case 0xC: {
                dataStream.skip(4L);
                break;
              }
              case 0xD: {
                // For modes other than 2, step 14 overwrites this start position with a random
                // one.
                this.cursorX = (byte) dataStream.read();
                this.cursorY = (byte) dataStream.read();
                break;
              }
              default:
                break;
            }
          }
          dataStream.close();
          System.gc();
        } catch (Exception exception) {
        }
        // This needs at least two opcode-0 records (indices 4 and 5). Any exception here is
        // printed, and the fields not yet set keep their -1 reset values.
        try {
          this.backgroundSlot = (byte) frameMap[0];
          this.bgFrame = (byte) frameMap[1];
          this.boardFrameSlot = (byte) frameMap[4];
          this.boardFrameIndex = (byte) frameMap[5];
          if (this.mode == MODE_QUICK_GAME) {
            // In mode 0, goalIndex (0..3) selects a row of three ints in initMap and difficultyIndex selects the
            // column. For example goalIndex 2, difficultyIndex 1 reads index 7.
            this.cellState = directionCodes[this.goalIndex];
            this.bestScore = initMap[3 * this.goalIndex + this.difficultyIndex];
            // Code 0 keeps only the first bestScore pairs and then clears bestScore. A bestScore
            // of 3 keeps the first 6 bytes.
            if (this.cellState == 0) {
              byte[] previous = stringMap;
              stringMap = new byte[this.bestScore << 1];
              System.arraycopy(previous, 0, stringMap, 0, this.bestScore << 1);
              this.bestScore = 0;
            } else if (this.cellState == 6) {
              // drop the two pairs before the last one
              byte[] previous = stringMap;
              // With 5 pairs (10 bytes) the result is pairs 0, 1 and 4 (6 bytes).
              stringMap = new byte[stringMap.length - 4];
              System.arraycopy(previous, 0, stringMap, 0, stringMap.length - 2);
              System.arraycopy(previous, previous.length - 2, stringMap, stringMap.length - 2, 2);
            } else {
              // Every other code drops the last two pairs.
              byte[] previous = stringMap;
              stringMap = new byte[stringMap.length - 4];
              System.arraycopy(previous, 0, stringMap, 0, stringMap.length);
            }
          }
          // Each stream pair becomes one two-byte row of cellList.
          if (stringMap != null) {
            this.cellList = new byte[stringMap.length >> 1][2];
            byte[][] set = new byte[stringMap.length >> 1][2];
            for (int i = 0; i < stringMap.length; i += 2) {
              byte[] pair = new byte[2];
              pair[0] = stringMap[i];
              pair[1] = stringMap[i + 1];
              set[i >> 1] = pair;
            }
            this.cellList = set;
          }
          if (gridSizeMap != null) {
            this.cellState = (byte) gridSizeMap[0];
            // With endCol 1, any state that has flag 4 becomes 3.
            if (this.endCol == 1) {
              if (hasAllRuleFlags(this.cellState, 4))
                this.cellState = 0x3;
            }
            this.cellCode = (byte) gridSizeMap[1];
            this.bestScore = gridSizeMap[2];
          }
          // Adds 30% to the stream time: 60000 ms becomes 78000 ms.
          this.timeLimit = time * 130L / 100L;
          if (this.mode == MODE_PUZZLE) {
            // count how often each preset cell value occurs
            byte[][] set = new byte[10][2];
            int si = 0;
            for (int row = 0; row < this.rowCount; row++) {
              for (int col = 0; col < this.colCount; ++col) {
                if (this.cellValues[row][col] < 0)
                  continue;
                boolean found = false;
                for (int is = 0; is < si; is++) {
                  if (this.cellValues[row][col] == set[is][0]) {
                    set[is][1]++;
                    found = true;
                    break;
                  }
                }
                if (found)
                  continue;
                set[si][0] = this.cellValues[row][col];
                set[si][1] = 1;
                si++;
              }
            }
            if (si > 0) {
              this.cellList = new byte[si][2];
              for (int i = 0; i < si; ++i) {
                this.cellList[i][0] = set[i][0];
                this.cellList[i][1] = set[i][1];
              }
            }
            // In mode 2 the state is 9 plus the stream's first field, so 1 gives 10. This needs
            // opcode 2 or 0xA to have been present. States 10 and 11 also take cellCode.
            this.cellState = (byte) (9 + gridSizeMap[0]);
            if (this.cellState == 9)
              this.bestScore = gridSizeMap[2];
            else if (this.cellState == 10) {
              this.cellCode = (byte) gridSizeMap[1];
              this.bestScore = gridSizeMap[2];
            } else if (this.cellState == 11) {
              this.cellCode = (byte) gridSizeMap[1];
              this.bestScore = gridSizeMap[2];
            } else if (this.cellState == 12)
              this.bestScore = gridSizeMap[2];
          }
          if (this.mode == MODE_SPEED) {
            // Mode 3 always uses state 13, whatever the stream said.
            this.cellState = 13;
          }
        } catch (Exception exception) {
          System.out.println("exc in mapping :" + exception);
        }
        this.loadStep = 2;
        break;
      }
      // Sorts cellList rows into bags by type bits. Bit 0x20 goes to top items. Bit 0x1 goes to
      // base items, and those that also have 0x8 go to fill items as well. Bit 0x2 is checked
      // separately, so a row can also land in extra items.
      case 2: {
        if (this.mode != MODE_PUZZLE) {
          int baseCount = 0, extraCount = 0, fillCount = 0, topCount = 0;
          byte[][] baseItems = null;
          byte[][] extraItems = null;
          byte[][] fillItems = null;
          byte[][] topItems = null;
          for (int i = 0; i < this.cellList.length; ++i) {
            if (hasAllGemFlags(this.cellList[i][0], 0x20)) {
              topCount++;
              if (topCount == 1) {
                topItems = new byte[1][2];
                topItems[0] = this.cellList[i];
                // This row is the same array as the cellList row, so forcing its count to 1
                // changes cellList too.
                topItems[0][1] = 1;
              } else {
                byte[][] previous = topItems;
                topItems = new byte[topCount][2];
                System.arraycopy(previous, 0, topItems, 0, topCount - 1);
                topItems[topCount - 1] = this.cellList[i];
                topItems[topCount - 1][1] = 1;
              }
            } else if (hasAllGemFlags(this.cellList[i][0], 0x1)) {
              baseCount++;
              if (baseCount == 1) {
                baseItems = new byte[1][2];
                baseItems[0] = this.cellList[i];
              } else {
                byte[][] previous = baseItems;
                baseItems = new byte[baseCount][2];
                System.arraycopy(previous, 0, baseItems, 0, baseCount - 1);
                baseItems[baseCount - 1] = this.cellList[i];
              }
              if (hasAllGemFlags(this.cellList[i][0], 0x8)) {
                fillCount++;
                if (fillCount == 1) {
                  fillItems = new byte[1][2];
                  fillItems[0] = this.cellList[i];
                } else {
                  byte[][] previous = fillItems;
                  fillItems = new byte[fillCount][2];
                  System.arraycopy(previous, 0, fillItems, 0, fillCount - 1);
                  fillItems[fillCount - 1] = this.cellList[i];
                }
              }
            }
            if (hasAllGemFlags(this.cellList[i][0], 0x2)) {
              extraCount++;
              if (extraCount == 1) {
                extraItems = new byte[1][2];
                extraItems[0] = this.cellList[i];
              } else {
                byte[][] previous = extraItems;
                extraItems = new byte[extraCount][2];
                System.arraycopy(previous, 0, extraItems, 0, extraCount - 1);
                extraItems[extraCount - 1] = this.cellList[i];
              }
            }
          }
          // Cells whose tile has bit 4 take their values from the fill bag.
          if (fillCount > 0) {
            this.fillBag(fillItems);
            for (int i = 0; i < this.rowCount; ++i) {
              for (int j = 0; j < this.colCount; ++j) {
                if (hasAllTileFlags(this.cells[i][j].tile, 0x4)) {
                  this.cellValues[i][j] = this.drawGem();
                }
              }
            }
          }
          if (topItems != null) {
            // baseSlot is the smallest type among the top items.
            this.baseSlot = topItems[0][0];
            for (int k = 0; k < topItems.length; k++) {
              if (this.baseSlot > topItems[k][0]) {
                this.baseSlot = topItems[k][0];
              }
            }
          }
          this.colTotal = topCount;
          if (topCount > 0) {
            this.fillBag(topItems);
            // Spreads top items across the width. With width 8 and 3 items, spacing is 2, the base
            // columns are start + 0, 2 and 5, and the jitter is -1 or 0. The jitter is skipped
            // when the row repeats the previous pick. Picking retries until isSolidTile holds.
            int width = this.cells[0].length;
            int spacing = width / topCount;
            int startCol = Math.abs(Board.random.nextInt()) % spacing;
            int prevRow = -1;
            for (int i = 0; i < topCount; i++) {
              int row;
              int col;
              // pick a free cell in the top three rows, spread across the width
              do {
                row = Math.abs(Board.random.nextInt()) % 3;
                col = startCol + i * width / topCount;
                if (prevRow != row) {
                  col += Math.abs(Board.random.nextInt()) % spacing - (spacing >> 1);
                  if (col < 0)
                    col = 0;
                  if (col > width - 1)
                    col = width - 1;
                  if (col < 0)
                    col = 0;
                  else if (col >= this.colCount)
                    col = this.colCount - 1;
                }
              } while (!this.cells[row][col].isSolidTile());
              prevRow = row;
              this.cellValues[row][col] = this.drawGem();
              if ((enabledTips & 0x400) != 0 && (shownTips & 0x400) == 0) {
                int[] event = new int[3];
                event[0] = 1024;
                event[1] = this.cells[row][col].x + 9;
                event[2] = this.cells[row][col].y + 9;
                this.enqueueEvent(event);
              }
            }
          }
          this.fillBag(baseItems);
          this.fillEmptyCells();
          // extraItems are loaded only after fillEmptyCells has run on the base bag.
          this.fillBag(extraItems);
        }
        // Runs for every mode, so mode 2 shows its preset values.
        for (int row = 0; row < this.rowCount; row++) {
          for (int col = 0; col < this.colCount; ++col) {
            this.cells[row][col].setGem(this.cellValues[row][col]);
          }
        }
        this.loadStep = 3;
        break;
      }
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11: {
        // Step 3 builds a bitmask of the asset slots the level needs and unloads the rest. Steps 4
        // to 10 each load one block of eleven slots (0..76). Step 11 loads 77..87.
        if (this.loadStep == 3) {
          byte[] header = PackReader.readEntry(6);
          Board.fonts[2] = Timer.create(PackReader.readLeadingInt(5), header);
          // The mask is cleared first so that only this level's slots count as needed.
          for (int i = 0; i < this.bitmask.length; i++) {
            this.bitmask[i] = 0;
          }
          this.setBit(0x51);
          this.setBit(0x6);
          this.setBit(0x0);
          this.setBit(0x0e);
          this.setBit(0x10);
          this.setBit(0x56);
          this.setBit(0x11);
          this.setBit(0x12);
          this.setBit(0x0d);
          this.setBit(0x21);
          this.setBit(0x29);
          this.setBit(0x24);
          this.setBit(0x49);
          this.setBit(0x4f);
          for (int i = 0; i < this.cellList.length; ++i) {
            // Cell types map to slots from 0x2a upward, so type 3 becomes 0x2d.
            this.setBit(0x2a + this.cellList[i][0]);
          }
          this.bgFrame = 0;
          this.boardFrameIndex = (byte) (this.colPos * 3);
          if (this.mode == MODE_QUICK_GAME) {
            this.backgroundSlot = 0x18;
            this.boardFrameSlot = 0x1e;
          } else if (this.mode == MODE_SPEED) {
            this.backgroundSlot = 0x18;
            this.boardFrameSlot = 0x1f;
          } else if (this.mode == MODE_PUZZLE) {
            this.backgroundSlot = (byte) (0x13 + this.selectedIndex);
            this.boardFrameSlot = 0x4e;
            // In mode 2 boardFrameIndex is (selectedIndex * 6 + colPos) * 2. selectedIndex 1 with colPos
            // 2 gives 16.
            this.boardFrameIndex = (byte) ((this.selectedIndex * 6 + this.colPos) << 1);
          } else {
            this.backgroundSlot = (byte) (0x13 + this.selectedIndex);
            this.boardFrameSlot = (byte) (0x19 + this.selectedIndex);
          }
          this.setBit(this.backgroundSlot);
          this.setBit(this.boardFrameSlot);
          this.setBit(0x20);
          boolean hasF = false;
          for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
              hasF = hasAllTileFlags(this.cells[row][col].tile, 4);
              if (hasF) {
                // Setting row and col to their limits ends both loops at the first match, so hasF
                // keeps that match.
                row = this.rowCount;
                col = this.colCount;
              }
            }
          }
          if (hasF) {
            this.setBit(0x22);
          }
          hasF = false;
          for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
              hasF = hasAnyTileFlag(this.cells[row][col].tile, 24);
              if (hasF) {
                row = this.rowCount;
                col = this.colCount;
              }
            }
          }
          if (hasF) {
            this.setBit(0x25);
            this.setBit(0x28);
          }
          hasF = false;
          for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
              hasF = hasAnyTileFlag(this.cells[row][col].tile, 64);
              if (hasF) {
                row = this.rowCount;
                col = this.colCount;
              }
            }
          }
          if (hasF) {
            this.setBit(0x27);
          }
          if (this.coveredCount > 0) {
            this.setBit(0x23);
          }
          if (this.colTotal > 0) {
            this.setBit(0x40);
            this.setBit(0x41);
          }
          if (hasAnyRuleFlag(this.cellState, 0x4000 | 0x80)) {
            this.setBit(0xf);
          }
          if (hasLockFlag()) {
            this.setBit(0x26);
            if (hasAnyRuleFlag(this.cellState, 0x400)) {
              this.setBit(0x4a);
            } else if (hasAnyRuleFlag(this.cellState, 0x800)) {
              this.setBit(0x4b);
            } else if (hasAnyRuleFlag(this.cellState, 0x1000)) {
              this.setBit(0x4c);
            }
          }
          lastItemIndex = Board.getPowerUpLevel();
          if (canUseItem()) {
            this.setBit(0x0b);
          }
          if (hasSlotTwo()) {
            this.setBit(0x0c);
          }
          // Unmarked slots are unloaded now. Marked slots stay set until the load steps handle
          // them.
          for (int slot = 0; slot < 256 && slot < 88; slot++) {
            if (!this.isBitSet(slot)) {
              Assets.unloadSlot(slot);
              this.clearBit(slot);
            }
          }
          Assets.unloadSlot(0x20);
        } else if (this.loadStep >= 4 && this.loadStep < 11) {
          // load the next block of eleven marked slots
          int block = this.loadStep - 4;
          int si = block * 0xB;
          int ei = (block + 1) * 0xB;
          for (int slot = si; slot < ei; ++slot) {
            if (this.isBitSet(slot)) {
              this.ensureLoaded(slot);
              // Clearing the bit after loading makes each slot load only once.
              this.clearBit(slot);
            }
          }
        } else if (this.loadStep == 11) {
          int block = this.loadStep - 4;
          int si = block * 0xB;
          int ei = 0x58;
          for (int slot = si; slot < ei; ++slot) {
            if (this.isBitSet(slot)) {
              this.ensureLoaded(slot);
              this.clearBit(slot);
            }
          }
        }
        this.loadStep++;
        break;
      }
      case 12:
        Board.resetMenu();
        // The sounds are preloaded only once per run, tracked by Board.soundsPreloaded.
        if (!Board.soundsPreloaded) {
          Board.preloadSound((short) 1);
          Board.preloadSound((short) 0x7);
          Board.preloadSound((short) 0x8);
          Board.preloadSound((short) 0x9);
          Board.preloadSound((short) 0xc);
          Board.preloadSound((short) 0xd);
          Board.preloadSound((short) 0xf);
          Board.soundsPreloaded = true;
        }
        this.loadStep = 13;
        break;
      case 13:
        this.loadStep = 14;
        break;
      case 14:
        // Only mode 1 without endCol 2 asks Game.isUnlocked. Every other case starts with
        // awaitingRetry true.
        if (this.mode == MODE_QUEST && this.endCol != 2)
          this.awaitingRetry = Board.isRowDone(this.selectedIndex, 1);
        else
          this.awaitingRetry = true;
        this.hasGoal = false;
        this.chainMeterMode = -1;
        this.marginLeft = 4;
        this.marginTop = 4;
        this.marginRight = 4;
        this.marginBottom = 4;
        this.aiRow = -1;
        this.aiCol = -1;
        this.aiDirection = 0;
        this.aiDelayCounter = 0;
        autoPlay = false;
        autoPlayLocked = false;
        this.scrollOffset = -4;
        this.combo = 0;
        this.lineCountB = 0;
        this.comboCount = 0;
        this.ingredientsCollected = 0;
        this.frameCounter = 0;
        this.uncoveredCount = 0;
        this.coinCount = 0;
        this.bannerKind = -1;
        this.eventSent = false;
        this.subState = -1;
        this.totalScore = 0;
        this.bonusBase = 0;
        this.bonusB = 0;
        this.bonusC = 0;
        this.fillCounter = 0;
        this.clearCounter = 0;
        this.heightIndex = 0;
        this.bombMatches = 0;
        if (this.mode != MODE_PUZZLE) {
          // start the cursor on a usable cell in the lower right quarter
          do {
            // cursorY is a column and cursorX a row, both drawn from the lower-right quarter. With
            // 8 columns, cursorY is 4..6. This needs at least four rows and columns, otherwise the
            // modulus is zero. Picking repeats until the cell is not clear and its animation has a
            // frame.
            this.cursorY = (this.colCount >> 1) + Math.abs(Board.random.nextInt()) % (this.colCount / 2 - 1);
            this.cursorX = (this.rowCount >> 1) + Math.abs(Board.random.nextInt()) % (this.rowCount / 2 - 1);
          } while (this.cells[this.cursorX][this.cursorY].isClear()
              || this.cells[this.cursorX][this.cursorY].animation.getGem() == -1);
        }
        this.moveDirection = 0;
        this.dragState = 0;
        this.dragX = 0;
        this.dragY = 0;
        this.lastRow = -1;
        this.lastCol = -1;
        this.stepCounter = 0;
        this.startTime = 0;
        // Equals timeLimit / 12: 78000 ms gives 6500.
        this.boosterLeft = (int) (this.timeLimit * 7L / 84L);
        this.boosterDurationMillis = 0;
        this.bonusStartTime = 0;
        this.bonusMillis = 0;
        this.blinkTime = 0;
        this.boosterElapsed = 0;
        this.fading = false;
        this.autoMode = false;
        this.hintBoostActive = false;
        this.moveAnimating = false;
        this.cursorLocked = false;
        this.drawBlink = false;
        this.deadline = 12000;
        this.elapsedMs = 0;
        this.bonusTime = 0;
        this.bonusGiven = false;
        this.actionTaken = false;
        this.coins = Board.getCoins();
        lastItemIndex = Board.getPowerUpLevel();
        // The static tables are rebuilt for each level. levelStars holds -1 except indices 3, 4
        // and 5, which start at 0.
        achievementCounts = new int[11];
        levelStars = new int[11];
        for (int i = 0; i < levelStars.length; ++i) {
          levelStars[i] = -1;
        }
        levelStars[0x3] = 0;
        levelStars[0x5] = 0;
        levelStars[0x4] = 0;
        if (this.mode == MODE_PUZZLE) {
          // Three rows of 2 * rowCount + 2 entries, so 9 rows gives 20.
          this.cellFlags = new long[3][(this.rowCount << 1) + 2];
          this.bonusLevel = 0;
          this.cellHeight = 0;
        } else if (this.mode == MODE_SPEED) {
          // elapsedMs was just reset, so the label starts as "00:00". 125000 ms would read
          // "02:05".
          int gp = Math.max(0, (int) (this.elapsedMs / 1000L));
          int minutes = gp / 60;
          int sec = gp % 60;
          this.valueText =
              new EncodedText(
                  ""
                      + (minutes < 10 ? "0" : "")
                      + minutes
                      + ":"
                      + (sec < 10 ? "0" : "")
                      + sec);
        }
        this.flagBits = 0;
        if (hasAllRuleFlags(this.cellState, 0x80)) {
          this.flagBits |= 0x1;
          this.flagBits |= 0x2;
        }
        if (hasAnyRuleFlag(this.cellState, 0x5)) {
          this.flagBits |= 0x4;
        }
        if (poolHasSpecialGem()) {
          this.flagBits |= 0x8;
        }
        if (this.coveredCount > 0) {
          this.flagBits |= 0x10;
        }
        this.setBlink(false);
        this.onPhase((byte) -1);
        this.setBlinkMode((byte) 0);
        // One holder is reused across levels, and its chain is cut here.
        if (itemHead == null)
          itemHead = new SpriteEffect();
        itemHead.next = null;
        this.closeButton = new Animator();
        this.hintAnimation = new Animator();
        if (hasAllRuleFlags(this.cellState, 0x80))
          this.cursorIcon = new Animator();
        // There is no break here, so the first waiting frame runs in this same call.
        this.loadStep = 15;
      case 15:
        Board.setSoftKeys((byte) 0, (byte) -1);
        if (Input.isPressed(0x1000 | 0x0030)) {
          this.enterState(3);
        }
        break;
      default:
        break;
    }
    // Runs on every call, whatever step was taken.
    Board.flush();
  }

	/**
	 * bitmask has 8 words of 32 bits, so valid bit numbers are 0 to 255; bit 40, for example, is
	 * word 1, offset 8.
	 */
	private void setBit(int bit) {
		int word = bit / 32;
		int offset = bit % 32;
		this.bitmask[word] |= 1 << offset;
	}

	private void clearBit(int bit) {
		int word = bit / 32;
		int offset = bit % 32;
		this.bitmask[word] &= ~(1 << offset);
	}

	private boolean isBitSet(int bit) {
		int word = bit / 32;
		int offset = bit % 32;
		if ((this.bitmask[word] & 1 << offset) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Loads a resource only when its cache slot is still empty, so repeated calls cost one null
	 * check.
	 */
	private static void ensureLoaded(int index) {
		if (Assets.slots[index] == null) {
			Assets.loadSlot(index);
		}
	}

	private boolean hasLockFlag() {
		return hasAnyRuleFlag(this.cellState, 4);
	}

	private boolean poolHasSpecialGem() {
		for (int i = 0; i < this.cellList.length; i++) {
			if (hasAllGemFlags(this.cellList[i][0], 256)) {
				return true;
			}
		}
		return false;
	}

	// Each pool entry is {gem, count}; the bag holds every gem as often as its count says.
	private void fillBag(byte[][] pool) {
		int total = 0;
		for (int i = 0; i < pool.length; i++) {
			total += pool[i][1];
		}
		// For example, pool {{2,3},{5,1}} gives bag {2,2,2,5} with bagIndex 3.
		this.bag = new byte[total];
		this.bagIndex = total - 1;
		int pos = 0;
		for (int i = 0; i < pool.length; i++) {
			byte gem = pool[i][0];
			byte count = pool[i][1];
			for (byte n = 0; n < count; n++) {
				this.bag[pos++] = gem;
			}
		}
	}

	// Draws a random gem from the bag without putting it back; the bag refills once it runs out.
	private byte drawGem() {
		byte gem;
		// At index 0 only one undrawn gem is left. It is returned and the index jumps back to the
		// end. The bag still holds every gem, so nothing has to be rebuilt.
		if (this.bagIndex == 0) {
			gem = this.bag[this.bagIndex];
			this.bagIndex = this.bag.length - 1;
		} else {
			// The pick is taken from below bagIndex and swapped up to bagIndex, so slots above
			// bagIndex always hold gems already drawn in this round.
			int pick = Math.abs(Board.random.nextInt()) % this.bagIndex;
			byte swap = this.bag[this.bagIndex];
			this.bag[this.bagIndex] = this.bag[pick];
			this.bag[pick] = swap;
			gem = this.bag[this.bagIndex];
			this.bagIndex--;
		}
		return gem;
	}

	/**
	 * Fills every empty solid cell, then starts again from a fresh board until computeHints
	 * reports success.
	 */
	private void fillEmptyCells() {
		boolean refill;
		do {
			for (int row = 0; row < this.rowCount; row++) {
				for (int col = 0; col < this.colCount; col++) {
					Character cell = this.cells[row][col];
					boolean empty = this.cellValues[row][col] == -1 && cell.isSolidTile();
					if (empty) {
						byte gem = -1;
						boolean verticalRun = true;
						boolean horizontalRun = true;
						// draw until a gem fits the cell and does not complete a run of three
						while (verticalRun || horizontalRun) {
							while (true) {
								gem = this.drawGem();
								if (!this.isTypeComplete(gem)) {
									// Gems with flag 16 or 128 may not sit on the bottom row or
									// above a cell whose tile is -1. Gems with flag 64 or 128 may
									// not sit above a tile with flag 8.
									boolean fits = !(hasAllGemFlags(gem, 16)
											&& (row >= this.rowCount - 1 || row < this.rowCount - 1 && this.cells[row + 1][col].tile == -1))
											& !(hasAllGemFlags(gem, 64) && row < this.rowCount - 1 && hasAllTileFlags(this.cells[row + 1][col].tile, 8))
											& !(hasAllGemFlags(gem, 128) && row < this.rowCount - 1 && hasAllTileFlags(this.cells[row + 1][col].tile, 8))
											& !(hasAllGemFlags(gem, 128)
											&& (row >= this.rowCount - 1 || row < this.rowCount - 1 && this.cells[row + 1][col].tile == -1));
									if (fits) {
										// A run is refused whether the new gem would be its top,
										// middle or bottom, and the same holds across the row.
										verticalRun = row > 1 && gem == this.cellValues[row - 1][col] && gem == this.cellValues[row - 2][col]
												|| row > 0 && row < this.rowCount - 1 && gem == this.cellValues[row - 1][col]
												&& gem == this.cellValues[row + 1][col]
												|| row < this.rowCount - 2 && gem == this.cellValues[row + 1][col] && gem == this.cellValues[row + 2][col];
										horizontalRun = col > 1 && gem == this.cellValues[row][col - 1] && gem == this.cellValues[row][col - 2]
												|| col > 0 && col < this.colCount - 1 && gem == this.cellValues[row][col - 1]
												&& gem == this.cellValues[row][col + 1]
												|| col < this.colCount - 2 && gem == this.cellValues[row][col + 1] && gem == this.cellValues[row][col + 2];
										break;
									}
								}
							}
						}
						this.cellValues[row][col] = gem;
						this.addCount(gem, 1);
					}
				}
			}
			// Cells with gem flag 32 survive clearMatches, so only the rest of the board is drawn
			// again.
			refill = !this.computeHints();
			if (refill) {
				this.clearMatches(true);
			}
		} while (refill);
	}

	/**
	 * With reset the cleared cells become empty (-1). Without it they only play animation 10 and
	 * keep their gems.
	 */
	private void clearMatches(boolean reset) {
		this.bonusB = 0;
		this.bonusC = 0;
		for (int row = 0; row < this.rowCount; row++) {
			for (int col = 0; col < this.colCount; col++) {
				if (this.cells[row][col].isSolidTile() & !hasAllGemFlags(this.cellValues[row][col], 32)) {
					if (reset) {
						this.cells[row][col].reset(row, col);
						this.cellValues[row][col] = -1;
					} else {
						this.cells[row][col].animation.setState(10);
					}
				}
			}
		}
	}

	// Walks a line from (col, row) in steps of (stepCol, stepRow) and returns a bit mask of the
	// positions that belong to runs of three or more equal gems.
	private int scanLine(int col, int row, int stepCol, int stepRow, byte[][] board) {
		// Masks hold one bit per position, so rows and cols must not exceed 32. The do loop reads
		// the second cell before any bounds check, so the line must have at least two cells from
		// the start.
		if (0 <= col && col < this.colCount && 0 <= row && row < this.rowCount) {
			byte runLength = 1;
			byte current = board[row][col];
			int mask;
			if (stepCol != 0) {
				mask = 1 << col;
			} else {
				mask = 1 << row;
			}
			int x = col + stepCol;
			int y = row + stepRow;
			do {
				byte previous = current;
				current = board[y][x];
				// A run only grows onto a cell whose tile has flag 1, and an empty gem (-1) never
				// joins a run. For example, A A B B B C leaves only bits 2, 3 and 4 set.
				if (previous == current && hasAllTileFlags(this.cells[y][x].tile, 1) && previous != -1 && current != -1) {
					runLength++;
					if (stepCol != 0) {
						mask |= 1 << x;
					} else {
						mask |= 1 << y;
					}
				} else {
					// A run shorter than three has its bits removed again. The cell that broke the
					// run starts a new one.
					if (runLength < 3) {
						for (int back = 1; back <= runLength; back++) {
							if (stepCol != 0) {
								mask &= ~(1 << x - stepCol * back);
							} else {
								mask &= ~(1 << y - stepRow * back);
							}
						}
					}
					if (stepCol != 0) {
						mask |= 1 << x;
					} else {
						mask |= 1 << y;
					}
					runLength = 1;
				}
				x += stepCol;
				y += stepRow;
			} while (x >= 0 && x < this.colCount && y >= 0 && y < this.rowCount);
			// After the loop x or y points one step past the end, so stepping back runLength times
			// covers the final run.
			if (runLength < 3) {
				for (int back = 1; back <= runLength; back++) {
					if (stepCol != 0) {
						mask &= ~(1 << x - stepCol * back);
					} else {
						mask &= ~(1 << y - stepRow * back);
					}
				}
			}
			return mask;
		}
		return 0;
	}

	/**
	 * The range check allows any of the eight neighbours, diagonals included, so a diagonal swap
	 * reaches the column branch below.
	 */
	private boolean trySwap() {
		if (this.cursorY >= this.lastCol - 1 && this.cursorY <= this.lastCol + 1 && this.cursorX >= this.lastRow - 1
				&& this.cursorX <= this.lastRow + 1) {
			this.dirtyRows = new int[this.rowCount];
			byte selected = this.cellValues[this.lastRow][this.lastCol];
			byte target = this.cellValues[this.cursorX][this.cursorY];
			this.cellValues[this.lastRow][this.lastCol] = target;
			this.cellValues[this.cursorX][this.cursorY] = selected;
			boolean matched;
			if (matched = this.findMatches(0)) {
				// Each matched cell keeps its 0x10 mark and also marks the swapped cell at the
				// nearer end, low or high. Matched cells strictly between low and high lose the
				// mark.
				if (this.cursorY != this.lastCol) {
					int low;
					int high;
					if (this.cursorY < this.lastCol) {
						low = this.cursorY;
						high = this.lastCol;
					} else {
						low = this.lastCol;
						high = this.cursorY;
					}
					for (int row = 0; row < this.rowCount; row++) {
						for (int col = 0; col < this.colCount; col++) {
							if ((this.cellScores[row][col] & 0x10) != 0) {
								this.cellScores[row][col] &= ~0x10;
								if ((this.dirtyRows[row] & 1 << col) != 0) {
									if (col < low) {
										this.cellScores[row][col] |= 0x10;
										this.cellScores[this.cursorX][low] |= 0x10;
									} else {
										if (col == low) {
											if (row >= this.cursorX) {
												if (row == this.cursorX) {
													this.cellScores[row][col] |= 0x10;
													continue;
												}
												this.cellScores[row][col] |= 0x10;
												this.cellScores[this.cursorX][col] |= 0x10;
												continue;
											}
										} else {
											if (col > high) {
												this.cellScores[row][col] |= 0x10;
												this.cellScores[this.cursorX][high] |= 0x10;
												continue;
											}
											if (col != high) {
												continue;
											}
											if (row >= this.cursorX && row == this.cursorX) {
												this.cellScores[row][col] |= 0x10;
												continue;
											}
										}
										this.cellScores[row][col] |= 0x10;
										this.cellScores[this.cursorX][col] |= 0x10;
									}
								}
							}
						}
					}
				} else {
					int low;
					int high;
					if (this.cursorX < this.lastRow) {
						low = this.cursorX;
						high = this.lastRow;
					} else {
						low = this.lastRow;
						high = this.cursorX;
					}
					for (int row = 0; row < this.rowCount; row++) {
						for (int col = 0; col < this.colCount; col++) {
							if ((this.cellScores[row][col] & 0x10) != 0) {
								this.cellScores[row][col] &= ~0x10;
								if ((this.dirtyRows[row] & 1 << col) != 0) {
									if (row < low) {
										this.cellScores[row][col] |= 0x10;
										this.cellScores[low][this.cursorY] |= 0x10;
									} else {
										if (row == low) {
											if (col >= this.cursorY) {
												if (col == this.cursorY) {
													this.cellScores[row][col] |= 0x10;
													continue;
												}
												this.cellScores[row][col] |= 0x10;
												this.cellScores[row][this.cursorY] |= 0x10;
												continue;
											}
										} else {
											if (row > high) {
												this.cellScores[row][col] |= 0x10;
												this.cellScores[high][this.cursorY] |= 0x10;
												continue;
											}
											if (row != high) {
												continue;
											}
											if (col >= this.cursorY && col == this.cursorY) {
												this.cellScores[row][col] |= 0x10;
												continue;
											}
										}
										this.cellScores[row][col] |= 0x10;
										this.cellScores[row][this.cursorY] |= 0x10;
									}
								}
							}
						}
					}
				}
			}
			// the swap is only tried, so the board is put back
			this.cellValues[this.lastRow][this.lastCol] = selected;
			this.cellValues[this.cursorX][this.cursorY] = target;
			return matched;
		}
		return false;
	}

	/**
	 * Mode 0 checks a swap through lastRow/lastCol and cursorX/cursorY. Mode 2 sizes the groups by
	 * flood fill. Mode 1 counts gem 15 as an ordinary gem.
	 */
	private boolean findMatches(int mode) {
		for (int row = 0; row < this.rowCount; row++) {
			this.dirtyRows[row] = 0;
		}
		int rowHits = 0;
		int colHits = 0;
		int[] colRuns = new int[this.colCount];
		int[] rowRuns = new int[this.rowCount];
		for (int col = 0; col < this.colCount; col++) {
			colRuns[col] = this.scanLine(col, 0, 0, 1, this.cellValues);
			colHits |= colRuns[col] != 0 ? 1 : 0;
		}
		for (int row = 0; row < this.rowCount; row++) {
			rowRuns[row] = this.scanLine(0, row, 1, 0, this.cellValues);
			rowHits |= rowRuns[row] != 0 ? 1 : 0;
		}
		if (rowHits == 0 && colHits == 0) {
			return false;
		}
		this.heightIndex = 0;
		this.bombMatches = 0;
		for (int row = 0; row < this.rowCount; row++) {
			for (int col = 0; col < this.colCount; col++) {
				// Bit col from the row scan is ORed with bit row of the column scan, moved to
				// position col, so dirtyRows[row] ends up indexed by column.
				this.dirtyRows[row] |= rowRuns[row] & 1 << col | ((colRuns[col] & 1 << row) != 0 ? 1 : 0) << col;
				if ((this.dirtyRows[row] & 1 << col) != 0) {
					Character cell = this.cells[row][col];
					// Cells whose tile has flag 4 are marked with 0x80 and are not counted as
					// matched gems.
					if (hasAllTileFlags(cell.tile, 4)) {
						this.cellScores[row][col] |= 0x80;
						this.cellScores[row][col] |= 0x10;
					} else {
						if (this.cellValues[row][col] == 15 && mode != 1) {
							this.bombMatches++;
						} else {
							this.heightIndex++;
						}
						this.cellScores[row][col] |= 0x10;
					}
				} else {
					// Cells outside any match lose all flags, including marks from earlier passes.
					this.cellScores[row][col] = 0;
				}
			}
		}
		this.floodMask = new int[this.rowCount];
		System.arraycopy(this.dirtyRows, 0, this.floodMask, 0, this.rowCount);
		boolean found = true;
		// With autoMode nothing is recorded. In mode 0 the swap only counts if a run touches
		// one of the two swapped cells.
		if (this.autoMode) {
			if (mode == 0) {
				found = (this.dirtyRows[this.lastRow] & 1 << this.lastCol) != 0
						|| (this.dirtyRows[this.cursorX] & 1 << this.cursorY) != 0;
			}
			for (int row = 0; row < this.rowCount; row++) {
				this.dirtyRows[row] = 0;
				for (int col = 0; col < this.colCount; col++) {
					this.cellScores[row][col] = 0;
				}
			}
		} else if (mode == 2 || mode == 0) {
			this.firstRun = 0;
			this.secondRun = 0;
			for (int row = 0; row < this.rowCount; row++) {
				for (int col = 0; col < this.colCount; col++) {
					if ((this.dirtyRows[row] & 1 << col) != 0) {
						if (mode == 0) {
							// The board is swapped at this point, so these count every matched
							// cell equal to each swapped gem, not only the run through it.
							if (this.cellValues[row][col] == this.cellValues[this.lastRow][this.lastCol]) {
								this.firstRun++;
							}
							if (this.cellValues[row][col] == this.cellValues[this.cursorX][this.cursorY]) {
								this.secondRun++;
							}
						} else if ((this.floodMask[row] & 1 << col) != 0) {
							this.floodSize = 0;
							this.floodFill(row, col);
							this.clearY = this.floodSize;
							// A group of 7 or more goes to slot 3, 5 or 6 to slot 5, 4 to slot 4,
							// and 3 to no slot.
							if (this.floodSize >= 7) {
								levelStars[3]++;
							} else if (this.floodSize >= 5) {
								levelStars[5]++;
							} else if (this.floodSize >= 4) {
								levelStars[4]++;
							}
						}
						if (this.cellValues[row][col] == 15) {
							this.cells[row][col].flagged = true;
						}
					}
				}
			}
			if (mode == 0) {
				if (this.firstRun >= 7) {
					levelStars[3]++;
				} else if (this.firstRun >= 5) {
					levelStars[5]++;
				} else if (this.firstRun >= 4) {
					levelStars[4]++;
				}
				if (this.secondRun >= 7) {
					levelStars[3]++;
				} else if (this.secondRun >= 5) {
					levelStars[5]++;
				} else if (this.secondRun >= 4) {
					levelStars[4]++;
				}
				if (this.firstRun > this.secondRun) {
					this.clearY = this.firstRun;
				} else {
					this.clearY = this.secondRun;
				}
			}
		}
		if (mode != 0 && found && !this.autoMode) {
			for (int row = 0; row < this.rowCount; row++) {
				for (int col = 0; col < this.colCount; col++) {
					if ((this.cellScores[row][col] & 0x10) != 0) {
						this.cellScores[row][col] &= ~0x10;
						if (row == 0 && col == 0) {
							this.cellScores[row][col] |= 0x10;
						} else if (row == 0 && (this.dirtyRows[row] & 1 << col - 1) == 0) {
							this.cellScores[row][col] |= 0x10;
						} else if (col == 0 && (this.dirtyRows[row - 1] & 1 << col) == 0) {
							this.cellScores[row][col] |= 0x10;
						} else if (col > 0 && (this.dirtyRows[row] & 1 << col - 1) == 0
								&& (this.dirtyRows[row - 1] & 1 << col) == 0) {
							this.cellScores[row][col] |= 0x10;
						}
						if ((this.cellScores[row][col] & 0x10) == 0) {
							if (row > 0 && (this.dirtyRows[row - 1] & 1 << col) != 0) {
								this.cellScores[row][col] |= 0x10;
							}
							if (col > 0 && (this.dirtyRows[row] & 1 << col - 1) != 0) {
								this.cellScores[row][col] |= 0x10;
							}
						}
						if (row < this.rowCount - 1 && (this.dirtyRows[row + 1] & 1 << col) != 0) {
							this.cellScores[row][col] |= 0x10;
						}
						if (col < this.colCount - 1 && (this.dirtyRows[row] & 1 << col + 1) != 0) {
							this.cellScores[row][col] |= 0x10;
						}
					}
				}
			}
		}
		return found;
	}

	// Counts the connected equal gems still marked in floodMask, clearing their marks.
	private void floodFill(int row, int col) {
		byte gem = this.cellValues[row][col];
		this.floodSize++;
		// The bit is cleared before recursing so no cell is counted twice. Recursion depth can
		// reach the size of the group.
		this.floodMask[row] &= ~(1 << col);
		if (row > 0 && (this.floodMask[row - 1] & 1 << col) != 0 && this.cellValues[row - 1][col] == gem) {
			this.floodFill(row - 1, col);
		}
		if (row < this.rowCount - 1 && (this.floodMask[row + 1] & 1 << col) != 0 && this.cellValues[row + 1][col] == gem) {
			this.floodFill(row + 1, col);
		}
		if (col > 0 && (this.floodMask[row] & 1 << col - 1) != 0 && this.cellValues[row][col - 1] == gem) {
			this.floodFill(row, col - 1);
		}
		if (col < this.colCount - 1 && (this.floodMask[row] & 1 << col + 1) != 0 && this.cellValues[row][col + 1] == gem) {
			this.floodFill(row, col + 1);
		}
	}
	
	/**
	 * Returns whether moving one gem to a neighbouring cell lines up three of a type, where both
	 * cells must be solid. hintCells stays null when no such move exists.
	 */
	private boolean computeHints()
	{
		int i;
		byte[][] moveBits = new byte[rowCount][colCount];

		boolean found = false;
		hintCells = null;

		int n = cellList.length;
		byte[] types = new byte[n];
		for(i=0; i<n; i++)
			types[i] = cellList[i][0];
		for(int ti=0; ti<n; ti++)
		{
			// bit masks of this gem type per row and per column, padded by two cells on each side
			int[] rBits=new int[rowCount+4];
			int[] cBits=new int[colCount+4];
			for(i=0; i<rowCount; i++)
				for(int j=0; j<colCount; j++)
					if(cellValues[i][j]==types[ti])
						rBits[i+2]|=1<<(j+2);
			for(i=0; i<colCount; i++)
				for(int j=0; j<rowCount; j++)
					if(cellValues[j][i]==types[ti])
						cBits[i+2]|=1<<(j+2);
			for(i=2; i<rowCount+2; i++)
				if(rBits[i]!=0)
					for(int j=2; j<colCount+2; j++)
						if((rBits[i]&(1<<j))!=0)
						{
							// check whether moving the gem to a neighbouring cell lines up three
							if(i>2)
							{
								// Takes five bits of the row above, centred on column j, with the
								// moved gem at bit 2. Any three adjacent set bits in that window
								// make a line, as do the two cells above the target plus the gem
								// in the column. The two cells of padding keep shift amounts like
								// j-2 and i-3 from going negative.
								int rowWindow=((rBits[i-1]&31<<(j-2))|(1<<j))>>(j-2);
								int colWindow=((cBits[j]&7<<(i-3))|(1<<(i-1)))>>(i-3);
								if((colWindow&7)==7||(rowWindow&7)==7||(rowWindow>>1&7)==7||(rowWindow>>2&7)==7)
								{
									if(cells[i-3][j-2].isSolidTile()&&cells[i-2][j-2].isSolidTile()){moveBits[i-2][j-2]|=1;found=true;}
								}
							}
							if(j>2)
							{
								int rowWindow=((rBits[i]&7<<(j-3))|(1<<(j-1)))>>(j-3);
								int colWindow=((cBits[j-1]&31<<(i-2))|(1<<i))>>(i-2);
								if((rowWindow&7)==7||(colWindow&7)==7||(colWindow>>1&7)==7||(colWindow>>2&7)==7)
								{
									if(cells[i-2][j-3].isSolidTile()&&cells[i-2][j-2].isSolidTile()){moveBits[i-2][j-2]|=8;found=true;}
								}
							}
							if(i<rowCount+1)
							{
								int rowWindow=((rBits[i+1]&31<<(j-2))|(1<<j))>>(j-2);
								int colWindow=((cBits[j]&7<<(i+1))|(1<<(i+1)))>>(i+1);
								if((colWindow&7)==7||(rowWindow&7)==7||(rowWindow>>1&7)==7||(rowWindow>>2&7)==7)
								{
									if(cells[i-2][j-2].isSolidTile()&&cells[i-1][j-2].isSolidTile()){moveBits[i-2][j-2]|=2;found=true;}
								}
							}
							if(j<colCount+1)
							{
								int rowWindow=((rBits[i]&7<<(j+1))|(1<<(j+1)))>>(j+1);
								int colWindow=((cBits[j+1]&31<<(i-2))|(1<<i))>>(i-2);
								if((rowWindow&7)==7||(colWindow&7)==7||(colWindow>>1&7)==7||(colWindow>>2&7)==7)
								{
									if(cells[i-2][j-2].isSolidTile()&&cells[i-2][j-1].isSolidTile()){moveBits[i-2][j-2]|=4;found=true;}
								}
							}
						}
		}
		if(found)
		{
			hintCells=new int[0];
			for(i=0; i<rowCount; i++)
				for(int j=0; j<colCount; j++)
					if(moveBits[i][j]!=0)
					{
						int[] oldHints = hintCells;
						hintCells = new int[oldHints.length+1];
						System.arraycopy(oldHints, 0, hintCells, 0, oldHints.length);
						// Packs the row into bits 4-7, the column into bits 0-3 and the direction
						// mask into bits 8-11 (1 up, 2 down, 4 right, 8 left). Row 3, column 5,
						// direction 2 gives 0x235. Rows or columns above 15 do not fit the 4-bit
						// fields.
						hintCells[oldHints.length]=((i&15)<<4)|(j&15)|((moveBits[i][j]&15)<<8);
					}

			// shuffle the hints
			for(i=hintCells.length; i>1; i--)
			{
				int j = java.lang.Math.abs(Board.random.nextInt())%i;
				int ne=hintCells[i-1];
				hintCells[i-1]=hintCells[j];
				hintCells[j]=ne;
			}

			// bring the first hint on a cell with tile 0 to the front
			for(i=0; i<hintCells.length; i++)
			{
				int row=(hintCells[i]&0xFF)>>4,col=hintCells[i]&0xF;
				if(cells[row][col].tile == 0){
					if(i!=0)
					{
						int tmp=hintCells[0];
						hintCells[0]=hintCells[i];
						hintCells[i]=tmp;
					}
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Collects empty solid cells with a filled solid neighbour, marking 8 for the left side and 4
	 * for the right. Entries are packed like hintCells, and bridgeList stays null when none is
	 * found.
	 */
	private boolean findLinkCandidates()
	{
		boolean found = false;
		bridgeList =null;
		for(int x=0; x<colCount; x++)
			for(int y=0; y<rowCount; y++)
				if(cells[y][x].isSolidTile()&&cellValues[y][x]==-1)
				{
					int m=0;
					if(x>0&&cells[y][x-1].isSolidTile()&&cellValues[y][x-1]!=-1)m=8;
					if(x<colCount-1&&cells[y][x+1].isSolidTile()&&cellValues[y][x+1]!=-1)m|=4;
					if(m!=0)
					{
						if(bridgeList==null)bridgeList=new int[0];
						int[] tmp = new int[bridgeList.length+1];
						System.arraycopy(bridgeList, 0, tmp, 0, bridgeList.length);
						tmp[tmp.length-1] = ((y&15)<<4)|(x&15)|((m&15)<<8);
						bridgeList=tmp;
						found=true;
					}
				}
		return found;
	}
	
	/**
	 * Directions 1 to 4 set a 9-pixel drag along one axis and lock the cursor once the hover
	 * position has reached or passed it. Direction 5 has no drag and plays its sound only in phase
	 * 6.
	 */
	private void setDirection(byte dir)
	{
		moveDirection=dir;
		switch(moveDirection)
		{
		case 0x01:
			dragX=0;dragY=9;dragState=1;
			if(hoverRow<=cursorX)
			{cursorLocked=true;cursorFrame=0;}
			break;
		case 0x02:
			dragY=0;dragX=9;dragState=1;
			if(hoverCol<=cursorY)
			{cursorLocked=true;cursorFrame=0;}
			break;
		case 0x03:
			dragY=0;dragX=-9;dragState=1;
			if(hoverCol>=cursorY)
			{cursorLocked=true;cursorFrame=0;}
			break;
		case 0x04:
			dragX=0;dragY=-9;dragState=1;
			if(hoverRow>=cursorX)
			{cursorLocked=true;cursorFrame=0;}
			break;
		case 0x05:
			dragX=0;dragY=0;dragState=2;
			if(phase==6)
			{cursorFrame=0;Board.playSound((short) 12,1);}
			break;
		}
	}
	
	/**
	 * Swaps the margins with the cursor and hover positions, so a second call restores them.
	 */
	private void swapSavedBounds()
	{
		int ox=marginLeft,oy=marginTop,nx=marginRight,ny=marginBottom;
		marginLeft=cursorX;marginTop=cursorY;marginRight=hoverRow;marginBottom=hoverCol;
		cursorX=ox;cursorY=oy;hoverRow=nx;hoverCol=ny;
		lastCol=-1;lastRow=-1;aiRow = aiCol = -1;
		cursorLocked=false;autoPlayLocked=false;cursorFrame=0;
	}

	private void activateCell(int item, int index)
	{
		Menu anim = cells[item][index].animation;
		// Only a non-empty cell whose animation is in state 0 moves to state 2.
		if(cellValues[item][index]!=-1&&anim.getState()==0)
			anim.setState(2);
	}
	
	private boolean markSecondaryCells()
	{
		int i,j,h;
		if(uncoveredCount>=coveredCount)return false;
		h=0;
		if(hasAllRuleFlags(cellState,8))
			h=coveredCount*comboCount/bestScore;
		else if(hasAllRuleFlags(cellState,64))
			h=coveredCount*ingredientsCollected/colTotal;
		else if(hasAllRuleFlags(cellState,2))
			h=coveredCount*totalScore/bestScore;
		if(uncoveredCount>h)
			uncoveredCount=h;
		if((i=h-uncoveredCount)>0)
		{
			// mark cells from the bottom up until the missing count is reached
			for(j=rowCount-1; j>=0; j--)
				for(int k=0; k<colCount; k++)
				{
					Character tile= cells[j][k];
					int e=tile.tile;
					if(hasAllTileFlags(e,0x20))
					{
						dirtyRows[j]|=1<<k;
						cellScores[j][k]|=0x100;
						// Empty solid cells below the marked one in the same column are queued
						// too, so they refill.
						for(h=j; h<rowCount; h++)
							if(cells[h][k].isSolidTile()&&cellValues[h][k]==-1)
								dirtyRows[h]|=1<<k;
						// Setting both loop indices ends the bottom-up scan once the missing count
						// reaches zero. If too few cells allow move 0x20, fewer are marked and the
						// method still returns true.
						if(--i==0){k=colCount;j=0;}
					}
				}
			return true;
		}
		return false;
	}
	
	private void advanceSolve()
	{
		int i,j,k;
		int aftersOfFalls[] = new int[rowCount];
		// This local mask shadows the field. The field holds cells still waiting to be cleared or
		// filled, while this one collects cells changed during this call so only they get
		// animated.
		int dirtyRows[] = new int[rowCount];

		// The stages run in order within one call: 0 drops gems, 1 refills, 2 checks matches and 3
		// settles. Each stage hands over by setting cursorState, and mode 2 skips the refill.
		if(cursorState==0)
		{
			// let the remaining gems fall into the cleared cells
			for(j=0; j<colCount; j++)
				for(i=rowCount-1; i>=0; i--)
					if((this.dirtyRows[i]&1<<j)!=0)
					{
						cellValues[i][j]=-1;
						for(int h=i-1; h>=0; h--)
						{
							// A clear cell stops the fall and the scan resumes above it, so gems
							// never pass through it.
							if(cells[h][j].isClear()){cellValues[i][j]=-1;i=h;h=0;}
							else if((this.dirtyRows[h]&1<<j)==0)
							{
								this.dirtyRows[h]|=1<<j;
								// Moving a gem hands the pending mark from its destination to its
								// source, so the emptied source is filled later in the same scan.
								this.dirtyRows[i]^=1<<j;
								cellValues[i][j]=cellValues[h][j];
								dirtyRows[i]|=1<<j;
								cellValues[h][j]=-1;
								h=0;
							}
							else
							{
								cellValues[h][j]=-1;
								// Pending cells above are emptied, and reaching the top row ends
								// the column.
								if(h==0)i=0;
							}
						}
					}
			if(mode==MODE_PUZZLE)
			{cursorState=2;}
			else
			{cursorState=1;}
		}

		if(cursorState==1)
		{
			// fill the empty cells with new gems unless something above blocks them
			for(i=0; i<rowCount; i++)
				for(j=0; j<colCount; j++)
					if((this.dirtyRows[i]&1<<j)!=0)
					{
						if(cells[i][j].isClear()){cellValues[i][j]=-1;continue;}

						boolean blocked;
						// While climbing through empty cells, a hazard above blocks the refill. A
						// gap of tile -1 blocks it too, unless the gap reaches the top edge.
						for(blocked=false,k=i; k>0&&cellValues[k][j]==-1; k--)
						{
							if(cells[k-1][j].isHazard()){blocked=true;break;}
							if(cells[k-1][j].tile==-1)
							{
								int h;
								for(h=k-2; h>=0&&cells[h][j].tile==-1; h--);
								if(h!=-1){blocked=true;break;}
							}
						}
						if(blocked)continue;

						// Redraws while isTypeComplete holds for the drawn type.
						do{cellValues[i][j]=drawGem();}while(isTypeComplete(cellValues[i][j]));
						switch(cellValues[i][j])
						{
						case 5:
							// The hint for a special gem is added only while its bit is set in
							// enabledTips and still clear in shownTips.
							if((enabledTips&0x0800)!=0&&(shownTips&0x0800)==0)
							{int[] tmp = {0x0800, cells[i][j].x+9, cells[i][j].y+9};enqueueEvent(tmp);}
							break;
						case 6:
							if((enabledTips&0x8000)!=0&&(shownTips&0x8000)==0)
							{int[] tmp = {0x8000, cells[i][j].x+9, cells[i][j].y+9};enqueueEvent(tmp);}
							break;
						case 15:
							if((enabledTips&0x00010000)!=0&&(shownTips&0x00010000)==0)
							{int[] tmp = {0x00010000, cells[i][j].x+9, cells[i][j].y+9};enqueueEvent(tmp);}
							break;
						case 16:
							if((enabledTips&0x0200)!=0&&(shownTips&0x0200)==0)
							{int[] tmp = {0x0200, cells[i][j].x+9,cells[i][j].y+9};enqueueEvent(tmp);}
							break;
						case 17:
							if((enabledTips&0x00020000)!=0&&(shownTips&0x00020000)==0)
							{int[] tmp = {0x00020000, cells[i][j].x+9,cells[i][j].y+9};enqueueEvent(tmp);}
							break;
						}
						addCount(cellValues[i][j],1);
						dirtyRows[i]|=1<<j;
						aftersOfFalls[i]|=1<<j;
					}
			cursorState=2;
		}

		boolean hasHoles=false;
		if(cursorState==2)
		{
			boolean matchesFound = findMatches(1);

			boolean specialsQueued=false;
			hasMoved=false;
			combo=lineCountB=0;
			for(i=0; i<rowCount; i++)
				for(j=0; j<colCount; j++)
				{
					combo+=cells[i][j].tile==6?1:0;
					lineCountB+=cells[i][j].tile==7?1:0;
					cells[i][j].setGem(cellValues[i][j]);
					hasHoles|=cells[i][j].isSolidTile()&&(cellValues[i][j]==-1);
					if((dirtyRows[i]&1<<j)!=0)
					{
						cells[i][j].animation.setState(5);
						if((aftersOfFalls[i]&1<<j)!=0){ cells[i][j].animation.markFresh(); }
					}

					if(!autoMode&&(this.dirtyRows[i]&1<<j)==0)
					{
						if(hasAnyGemFlag(cellValues[i][j],0x40)&&i<rowCount-1&&hasAllTileFlags(cells[i+1][j].tile, 0x08))
						{
							this.dirtyRows[i]|=1<<j;
							this.dirtyRows[i+1]|=1<<j;
							cellScores[i+1][j]|=0x100;
							coinCount++;specialsQueued=true;
							SpriteEffect newItem=new SpriteEffect();
							newItem.setup(14,40,boardOffsetX+j*18,boardOffsetY+i*18,0,0,0);
							addFirstItem(newItem);
						}
						if(hasAnyGemFlag(cellValues[i][j],0x80)&&(i==rowCount-1||cells[i+1][j].tile==-1||hasAllTileFlags(cells[i+1][j].tile, 0x08))){this.dirtyRows[i]|=1<<j;cellScores[i][j]|=0x100;specialsQueued=true;addCount(cellValues[i][j],-1);}
						else if(hasAllGemFlags(cellValues[i][j],0x10)&&(i==rowCount-1||cells[i+1][j].tile==-1)){this.dirtyRows[i]|=1<<j;cellScores[i][j]=0x40;specialsQueued=true;addCount(cellValues[i][j],-1);if(hasAllGemFlags(cellValues[i][j],0x20)){ingredientsCollected++;markSecondaryCells();}cellValues[i][j]=-1;cells[i][j].animation.setState(0x6);}
					}
				}
			
			if(autoMode)onStateChange(0x01);
			else if(specialsQueued)
				{
					// hasMoved is true only when special cells were queued without a three-match.
					hasMoved=!matchesFound&&specialsQueued;
					for(i=0; i<rowCount; i++)
						for(j=0; j<colCount; j++)
							if(cellValues[i][j]==-1&&cells[i][j].isSolidTile())
								this.dirtyRows[i]|=1<<j;
					subState=0;onStateChange(0x04);
				}
				else if(matchesFound)
				{
				    int nn;
					if(!awaitingRetry&&mode==MODE_QUEST&&cellState!=0x5&&cellState!=4&&((nn=computeNextAction())&0x20)!=0&&(nn&2)==0)
					{
						showStatus();
				    }
					subState=0;onStateChange(0x04);
				}
			else cursorState=3;
		}
			
		if(cursorState==3)
		{
			if(!hintBoostActive){bonusStartTime=0;}
			if(chainMeterMode==0||chainMeterMode==3)
				handleEvent((byte) 1);

			computeHints();
            // Link candidates are looked for only when holes remain and fewer than three hints
            // exist; otherwise bridgeList stays null.
            bridgeList = null;

        if(hasHoles&&(hintCells==null||hintCells.length<3))
		    findLinkCandidates();

		// no move left on the board
		if(!(mode==MODE_PUZZLE||hintCells!=null||bridgeList!=null)){
			if(subState==-1)
			{
				dirtyFlags=511;
				if(hasGoal)
				{actionKind=0x02;showBanner(1);subState=1;onStateChange(0x04);return;}
				if(hasLockFlag()){autoPlay=!autoPlay;swapSavedBounds();}
				flushSprites();
				clearMatches(false);
				subState=3;showBanner(2);onStateChange(0x04);
				if(Board.isVibrationOn())Board.vibrate(200);
			}
			return;
		}

        if(hasHoles&&(hintCells==null||hintCells.length<3))
					findLinkCandidates();

		heightIndex=bombMatches=bonusBase=0;
		int iii = computeNextAction();
		// forceMode overrides the result with bit 2 alone.
		if(forceMode)
			iii=2;
		if((iii&0x20)!=0)showStatus();
		if((iii&1)==0)
		{
			flushSprites();
			// When bit 1 is clear, bonusCheckState 2 or 4 advances to 5 and 1 resets to 0.
			if(bonusCheckState==2||bonusCheckState==4)
				bonusCheckState=0x05;
			else if(bonusCheckState==1)
				bonusCheckState=0;
		}
		// Outcomes are checked in priority order: bit 1, then the retry case, bit 2, bit 4 and
		// finally hasGoal. Nothing runs if none applies.
		if((iii&1)!=0)
		{
			if(hasLockFlag()){autoPlay=!autoPlay;swapSavedBounds();}
			onStateChange(0x01);
		}
		else if(awaitingRetry&&mode==MODE_QUEST&&endCol==1&&(iii&2)==0)
		{
			dirtyFlags=0x01FF;actionKind=0;showBanner(6);
			subState=1;onStateChange(0x04);
		}
		else if((iii&0x02)!=0)
		{
			dirtyFlags=0x01FF;
			if(hasAllRuleFlags(cellState,0x4000))
			{
				bonusTime=0;
				handleEvent((byte) 1);
			}
			actionKind=0;showBanner(0);subState=1;onStateChange(0x04);
		}
		else if((iii&0x04)!=0)
		{
			dirtyFlags=0x01FF;
			actionKind=0x01;showBanner(0x03);subState=1;onStateChange(0x04);
		}
		else if(hasGoal)
		{
			dirtyFlags=0x01FF;
			actionKind=2;showBanner(1);subState=1;onStateChange(0x04);
		}
		}
	}

	private void showStatus() {
		Board.updateProgress(selectedIndex, -1, 1);
		// Progress is saved and the level released before the message is built; awaitingRetry then
		// blocks the result bit 32 in computeNextAction.
		Board.save();
		Board.freeMemory();
		awaitingRetry = true;
		hasBonusItem = true;
		EncodedText message = new EncodedText(100, 0);
		Timer.loadText(359, scratchText);
		message.append(scratchText);
		message.appendText(" - ");
		if (hasAnyRuleFlag(cellState, 4)) {
			Timer.loadText(409, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append(scratchText);
		} else if (cellState == 5) {
			Timer.loadText(410, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append(scratchText);
		} else if (cellState == 0) {
			Timer.loadText(407, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append(scratchText);
		} else if (cellState == 1) {
			Timer.loadText(408, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append(scratchText);
		} else if (cellState == 6) {
			Timer.loadText(411, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append(scratchText);
		}
		showMessage(message, Board.height >> 1);
		dequeueEvent();
	}

	/**
	 * Only types 5 and 16 are tracked, each complete at 5; every other type is never complete.
	 */
	private boolean isTypeComplete(byte t) {
		if (t == 5) {
			if (bonusB >= 5) {
				return true;
			}
			return false;
		}
		if (t == 16) {
			if (bonusC >= 5) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final void countMove() {
		comboCount++;
		// eventSent makes event 413 start once only, in quest mode or in challenge mode when
		// endCol is not 1.
		if (!eventSent && hasAllRuleFlags(cellState, 8) && comboCount >= bestScore
				&& (mode == MODE_QUICK_GAME || (mode == MODE_QUEST && endCol != 1))) {
			eventSent = true;
			startEvent(413, Board.height >> 1);
		}
	}

	private void addCount(byte t, int d) {
		// Types other than 5 and 16 are ignored.
		if (t == 5) {
			bonusB += d;
		}
		if (t == 16) {
			bonusC += d;
		}
	}

	private void resolveTiles() {
		int scoreDelta;
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				if ((cellScores[row][col] & 0x10) != 0) {
					SpriteEffect s;
					if ((cellScores[row][col] & 0x80) != 0) {
						if (cellState == 12) {
							cellHeight++;
						}
						s = new SpriteEffect();
						// Cells are 18 pixels square from the board offset.
						s.setup(10, 34, boardOffsetX + col * 18, boardOffsetY + row * 18, 0, 0, 0);
						addFirstItem(s);
						cells[row][col].animation.setLocked(false);
						cells[row][col].setState(TILE_POP);
					} else {
						if (hasAllRuleFlags(cellState, 8192)) {
							scoreDelta = 0;
							// Example: value 15 with bombMatches > 0 gives -25, or -75 on a tile
							// 6; otherwise bonusBase + 50, without the 50 on tile 6 or when
							// cellState is 13.
							if (cellValues[row][col] == 15 && bombMatches > 0) {
								scoreDelta -= 25;
								if (cells[row][col].tile == 6) {
									scoreDelta -= 50;
								}
							} else {
								scoreDelta += bonusBase;
								if (cells[row][col].tile != 6 && cellState != 13) {
									scoreDelta += 50;
								}
							}
							totalScore += scoreDelta;
							s = new SpriteEffect();
							s.setup(7, 18, boardOffsetX + col * 18, boardOffsetY + row * 18, 0, 0, scoreDelta);
							addFirstItem(s);
						}
						// In trial and mission modes the cell is neither counted down nor popped
						// here.
						if (mode != MODE_PUZZLE && mode != MODE_SPEED) {
							if (!hasAllRuleFlags(cellState, 4)) {
								addCount(cellValues[row][col], -1);
							}
							cells[row][col].setState(TILE_POP);
							if ((enabledTips & 0x20) != 0 && (shownTips & 0x20) == 0) {
								// event 32 at the centre of the 18-pixel cell
								int[] er = new int[3];
								er[0] = 32;
								er[1] = cells[row][col].x + 9;
								er[2] = cells[row][col].y + 9;
								enqueueEvent(er);
							}
						}
						if (cellState == 10) {
							cellHeight++;
						} else if (cellState == 11 && cellValues[row][col] == cellCode) {
							cellHeight++;
						}
						cells[row][col].animation.setState(7);
					}
				} else if ((cellScores[row][col] & 0x100) != 0) {
					int tile = cells[row][col].tile;
					boolean bb = hasAllTileFlags(tile, 32);
					if (bb) {
						uncoveredCount++;
						if ((mode == MODE_QUICK_GAME || (mode == MODE_QUEST && endCol != 1))
								&& (uncoveredCount >= coveredCount && hasAllRuleFlags(cellState, 2))) {
							startEvent(412, Board.height >> 1);
						}
					}
					cells[row][col].setState(TILE_POP);
					if (hasAnyGemFlag(cellValues[row][col], 128)) {
						cells[row][col].moving = true;
						cells[row][col].sheet = 0x25;
						cells[row][col].renderer.play(Assets.slots[cells[row][col].sheet], 0, true,
								false);
						cells[row][col].animation.setGem((byte) -1);
					}
				} else {
					continue;
				}
				// 0x20 marks the cell as handled this call; cells with neither 0x10 nor 0x100 skip
				// it through the continue above.
				cellScores[row][col] |= 0x20;
			}
		}
		// spread the clearing to linked neighbours that are not yet marked
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < colCount; col++) {
				if ((cellScores[row][col] & 0x20) != 0) {
					if (row > 0 && (cellScores[row][col] & 1) != 0 && (cellScores[row - 1][col] & 1) != 0
							&& (cellScores[row - 1][col] & 0x30) == 0) {
						cellScores[row - 1][col] |= 0x10;
					}
					if (row < rowCount - 1 && (cellScores[row][col] & 2) != 0 && (cellScores[row + 1][col] & 2) != 0
							&& (cellScores[row + 1][col] & 0x30) == 0) {
						cellScores[row + 1][col] |= 0x10;
					}
					if (col > 0 && (cellScores[row][col] & 8) != 0 && (cellScores[row][col - 1] & 8) != 0
							&& (cellScores[row][col - 1] & 0x30) == 0) {
						cellScores[row][col - 1] |= 0x10;
					}
					if (col < colCount - 1 && (cellScores[row][col] & 4) != 0 && (cellScores[row][col + 1] & 4) != 0
							&& (cellScores[row][col + 1] & 0x30) == 0) {
						cellScores[row][col + 1] |= 0x10;
					}
					// Zeroing removes 0x20 and the link bits, so a cleared cell never spreads
					// twice.
					cellScores[row][col] = 0;
				}
			}
		}
	}

	private int computeNextAction() {
		int result = 0;
		if (hasAnyRuleFlag(cellState, 4)) {
			// Result codes combine bits: 34 is 32 | 2, the same bits built for cellState 0, 1, 5
			// and 6 further down.
			if (lineCountB >= bestScore) {
				return 4;
			}
			if (combo >= bestScore) {
				if (!awaitingRetry && mode == MODE_QUEST && hasAnyRuleFlag(cellState, 2048)) {
					int v = combo - lineCountB;
					if (v >= extraValue) {
						return 34;
					}
				}
				return 2;
			}
			return 1;
		}
		if (hasAllRuleFlags(cellState, 16384)) {
			if (deadline >= timeLimit) {
				// The deadline is clamped so it never reads past the limit.
				deadline = timeLimit;
				return 2;
			}
			return 1;
		}
		if (hasAllRuleFlags(cellState, 1)) {
			if (!awaitingRetry && mode == MODE_QUEST) {
				if (cellState == 0 && clearY >= extraValue) {
					result = 32;
				} else if (cellState == 1 && totalScore > extraValue) {
					result = 32;
				} else if (cellState == 6 && comboCount >= extraValue) {
					result = 32;
				}
			}
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < colCount; c++) {
					if (cells[r][c].tile == 6) {
						continue;
					}
					boolean bb = hasAnyTileFlag(cells[r][c].tile, 33);
					if (bb) {
						return result | 1;
					}
				}
			}
			if (!awaitingRetry && mode == MODE_QUEST && cellState == 5
					&& coinCount <= extraValue) {
				result = 32;
			}
			return result | 2;
		} else if (hasAllRuleFlags(cellState, 512)) {
			boolean bb = true;
			if (cellState == 9) {
				// For cellState 9 the check passes only when every cell value is -1.
				for (int r = 0; bb && r < rowCount; r++) {
					for (int c = 0; bb && c < colCount; c++) {
						if (cellValues[r][c] != -1) {
							bb = false;
						}
					}
				}
			} else if (cellState == 10) {
				bb = cellHeight >= bestScore;
			} else if (cellState == 11) {
				bb = cellHeight >= bestScore;
			} else if (cellState == 12) {
				bb = cellHeight >= bestScore;
			}
			if (bb) {
				return 2;
			}
			if (cellState == 9) {
				if (cellHeight >= bestScore) {
					return 4;
				}
			} else if (cellState == 10) {
				// Only types with at least three tiles count as reachable. Example: bestScore 20,
				// cellHeight 12, reachable 6 gives 8 > 6, so it returns 4.
				int needed = 0;
				for (int i = 0; i < cellList.length; i++) {
					int n = countTiles(cellList[i][0]);
					if (n >= 3) {
						needed += n;
					}
				}
				if (bestScore - cellHeight > needed) {
					return 4;
				}
			} else if (cellState == 11) {
				int reachable = countTiles(cellCode);
				// Returns 4 when even every tile of cellCode cannot reach bestScore, or when only
				// 1 or 2 of them remain, too few to match.
				if (cellHeight < bestScore - reachable || reachable < 3) {
					return 4;
				}
			} else if (cellState == 12) {
				int[] colorCounts = new int[cellList.length];
				for (int i = 0; i < cellList.length; i++) {
					colorCounts[i] = countTiles(cellList[i][0]);
				}
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < colCount; c++) {
						if (hasAllTileFlags(cells[r][c].tile, 4)) {
							byte col = cells[r][c].animation.getGem();
							for (int i = 0; i < cellList.length; i++) {
								// Returns 4 for a tile with move bit 4 whose colour has fewer than
								// three tiles left.
								if (cellList[i][0] == col && colorCounts[i] < 3) {
									return 4;
								}
							}
						}
					}
				}
			}

		}
		return 1;
	}

	private int countTiles(int type) {
		int n = 0;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < colCount; c++) {
				if (cellValues[r][c] == type) {
					n++;
				}
			}
		}
		return n;
	}

	private void stepPhase() {
		updateTileStates();
		syncTiles();
		if (action == 1) {
			boolean gravityDone = true;
			for (int r = 0; r < rowCount; r++) {
				for (int c = 0; c < colCount; c++) {
					if (cells[r][c].tile == TILE_POP || cells[r][c].tile == TILE_DIM) {
						gravityDone = false;
						cells[r][c].tile = TILE_CLEAR;
						cells[r][c].setState(0);
						cells[r][c].animation.setState(-1);
					}
				}
			}
			// Action 1 stays in effect until a pass finds no popped or dimmed tile left to clear.
			if (gravityDone) {
				action = 2;
				stepCounter = 2;
			}
			return;
		} else if (!hasOtherTiles(-1) && stepCounter >= 3) {
			if (bannerKind == 0) {
				enterState(9);
				return;
			}
			if (bannerAnswer == 0) {
				resetGame();
				return;
			}
			if (mode == MODE_QUEST || mode == MODE_PUZZLE) {
				Board.cursorMode = 15;
			} else if (mode == MODE_SPEED) {
				Board.cursorMode = 13;
			} else {
				Board.cursorMode = 8;
			}
			Board.returnToMenu();
			return;
		} else {
			stepCounter++;
			if (stepCounter % 2 == 0) {
				// Every second step sweeps one more row up from the bottom: stepCounter 6 covers
				// the last three rows.
				for (int r = rowCount - 1; r >= 0 && r >= rowCount - stepCounter / 2; r--) {
					for (int c = colCount - 1; c >= 0; c--) {
						if (cells[r][c].animation.getState() != 9
								&& cells[r][c].animation.getState() != -1
								&& cells[r][c].animation.getGem() != -1) {
							cells[r][c].animation.setState(9);
						}
					}
				}
			}
		}
	}

	private void stepStateMachine() {
		updateTileStates();
		syncTiles();
		advanceItems();
		if (action < 7) {
			int rr = Math.abs(Board.random.nextInt()) % rowCount;
			int cc = Math.abs(Board.random.nextInt()) % colCount;
			// At least one cell must be TILE_HAZARD or TILE_CLEAR, or this retry loop never ends.
			while (cells[rr][cc].tile != TILE_HAZARD && cells[rr][cc].tile != TILE_CLEAR) {
				rr = Math.abs(Board.random.nextInt()) % rowCount;
				cc = Math.abs(Board.random.nextInt()) % colCount;
			}
			SpriteEffect s = new SpriteEffect();
			s.setup(8, 41 + Math.abs(Board.random.nextInt()) % 3, boardOffsetX + cc * 18,
					boardOffsetY + rr * 18, 0, 0, 0);
			addFirstItem(s);
		}
		switch (action) {
			case 1:
				stepCounter++;
				if (stepCounter == 20) {
					stepCounter = 0;
					action = 2;
				}
				break;
			case 2:
				stepCounter++;
				// Coming from case 1, stepCounter is 0, so this moves on at once with stepCounter
				// 2, the value the sweep in case 4 expects.
				if (stepCounter == 1) {
					action = 4;
					stepCounter = 2;
				}
				break;
			case 4:
				if (!hasOtherTiles(-1) && stepCounter >= 3) {
					stepCounter = 0;
					action = 5;
				} else {
					stepCounter++;
					if (stepCounter % 2 == 0) {
						for (int r = rowCount - 1; r >= 0 && r >= rowCount - stepCounter / 2; r--) {
							for (int c = colCount - 1; c >= 0; c--) {
								if (cells[r][c].animation.getState() != 9
										&& cells[r][c].animation.getState() != -1
										&& cells[r][c].animation.getGem() != -1) {
									cells[r][c].animation.setState(9);
								}
							}
						}
					}
				}
				break;
			case 5:
				if (stepCounter < 10) {
					stepCounter++;
				} else {
					stepCounter = 0;
					// Trial and mission modes leave here; the other modes go on to the hazard and
					// dimming phases.
					if (mode == MODE_PUZZLE || mode == MODE_SPEED) {
						enterState(9);
					} else {
						stepCounter = 0;
						action = 6;
					}
				}
				break;
			case 6:
				if (stepCounter < 6) {
					stepCounter++;
				} else {
					diagonal = 0;
					stepCounter = 1;
					boolean needhazardDone = false;
					for (int r = 0; r < rowCount; r++) {
						for (int c = 0; c < colCount; c++) {
							// Hazard cells are dimmed first; case 7 waits until each of them can
							// act before the diagonal sweep starts.
							if (cells[r][c].isHazard()) {
								needhazardDone = true;
								cells[r][c].setState(TILE_DIM);
							}
						}
					}
					if (needhazardDone) {
						action = 7;
					} else {
						action = 8;
					}
				}
				break;
			case 7:
				boolean hazardDone = true;
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < colCount; c++) {
						if (cells[r][c].isHazard() && cells[r][c].state != -1) {
							hazardDone &= cells[r][c].canAct();
						}
					}
				}
				if (hazardDone) {
					diagonal = 0;
					stepCounter = 1;
					action = 8;
				}
				break;
			case 8:
				// dim the board one diagonal per step
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < colCount; c++) {
						if (r + c == diagonal && cells[r][c].state != TILE_DIM && cells[r][c].state != -1
								&& !cells[r][c].isClear()) {
							cells[r][c].setState(TILE_DIM);
						}
					}
				}
				diagonal++;
				stepCounter++;
				// The sweep ends only when the diagonal index passes the bound and every non-clear
				// cell still in play can act.
				boolean allDone = (diagonal > rowCount + colCount - 2);
				if (allDone) {
					for (int r = 0; r < rowCount; r++) {
						for (int c = 0; c < colCount; c++) {
							if (!cells[r][c].isClear() && cells[r][c].state != -1) {
								allDone &= cells[r][c].canAct();
							}
						}
					}
				}
				if (allDone) {
					setBannerPhase(3, 2);
					action = 9;
				}
				break;
			case 9:
				// Waits until bannerPhase is 3 and bannerTicks reaches 5.
				if (bannerPhase == 3 && bannerTicks >= 5) {
					stepCounter = 0;
					if (mode == MODE_QUEST && endCol == 1 && Board.isRowDone(selectedIndex, endCol)
							&& bannerKind == 6) {
						Board.hintState = 9;
						Board.cursorMode = 14;
						Board.selectionKind = 1;
						Board.save();
						Board.freeMemory();
						Board.returnToMenu();
					} else {
						enterState(9);
					}
				}
				break;
			default:
				break;
		}
	}

	private void spawnHints() {
		int limit = hintBoostActive ? 3 : 1;
		// i counts across both lists, so at most one hint is shown, or three when hintBoostActive is
		// set, taking hintCells first.
		for (int i = 0, t = 0; t < 2 && i < limit; t++) {
			int[] list = (t == 0 ? hintCells : bridgeList);
			for (int j = 0; list != null && i < limit && j < list.length; i++, j++) {
				fading = true;
				// packed entry: direction bits, row, column
				int v = ((list[j] & 0xf00) >> 8);
				int rr = ((list[j] & 0xff) >> 4);
				int cc = ((list[j] & 0xf));
				int[] lvl = new int[] { v & 1, v & 2, v & 4, v & 8 };
				int u = -1;
				// Keeps the highest set direction bit: bits 0xA give 8. With no bits set, u stays
				// -1.
				for (int k = 3; k >= 0 && u == -1; k--) {
					u = lvl[k] != 0 ? lvl[k] : u;
				}
				if (state == STATE_RESOLVE) {
					cursorCol = cc;
					cursorRow = rr;
					gridFlags = u;
				} else {
					// DIR_UP and DIR_LEFT move the position one cell back, so the sprite sits on
					// the edge shared with that neighbour.
					rr += (u == DIR_UP ? -1 : 0);
					cc += (u == DIR_LEFT ? -1 : 0);
					boolean b = (u == DIR_UP || u == DIR_DOWN);
					SpriteEffect k = new SpriteEffect();
					k.setup(6, 13, boardOffsetX + cc * 18, boardOffsetY + rr * 18, 0,
							(hintBoostActive ? 1 : 0), (b ? 1 : 0));
					addFirstItem(k);
				}
			}
		}
	}

	private void flushSprites() {
		if (fading || hintBoostActive) {
			SpriteEffect item = itemHead.next;
			while (item != null) {
				SpriteEffect current = item;
				// The next item is fetched before removeItem unlinks the current one, so the walk
				// goes on. The walk starts after itemHead, which itself is never removed.
				item = getNext(item);
				if (current.type == 6) {
					removeItem(current);
				}
			}
		}
		fading = false;
		if (!hintBoostActive) {
			bonusStartTime = 0;
		}
	}

	private void updateTileStates() {
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < colCount; c++) {
				Character item = cells[r][c];
				item.renderer.advance();
				switch (item.state) {
					case TILE_BUSY:
						if (!item.renderer.playing) {
							item.setState(TILE_CLEAR);
						}
						break;
					case TILE_POP:
						if (!item.renderer.playing) {
							// tileAttr keeps the tile from before this change.
							item.tileAttr = item.tile;
							// On pop end: dim or pop tiles clear, 5 becomes 4, a moving tile
							// becomes 5, a flagged tile clears, and the rest become TILE_TOUCHED
							// under autoPlay or TILE_HAZARD otherwise.
							if (item.tile == TILE_DIM || item.tile == TILE_POP) {
								item.tile = TILE_CLEAR;
							} else if (item.tile == 5) {
								item.tile = 4;
							} else if (item.moving) {
								item.tile = 5;
								item.moving = false;
							} else {
								if (item.flagged) {
									item.tile = TILE_CLEAR;
									item.flagged = false;
								} else if (autoPlay) {
									item.tile = TILE_TOUCHED;
								} else {
									item.tile = TILE_HAZARD;
								}
							}
							item.setState(TILE_CLEAR);
						}
						break;
					case TILE_DIM:
						if (!item.renderer.playing) {
							// State -1 puts the cell out of play; the sweep and hazard checks skip
							// such cells.
							item.setState(-1);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private void syncTiles() {
		int pv;
		int nv;
		Menu s = null;
		for (int r = 0; r < rowCount; r++) {
			for (int c = 0; c < colCount; c++) {
				s = cells[r][c].animation;
				pv = s.getState();
				s.update();
				nv = s.getState();
				// activateCell runs only when the cursor cell's animation changes to 0, and never
				// in state 3. Rows compare against cursorX and columns against cursorY.
				if (state != 3 && nv != pv) {
					if (nv == 0) {
						if (cursorY == c && cursorX == r) {
							activateCell(r, c);
						}
					}

				}
			}
		}
	}

    private void confirmPreview() {
        // A target of -1 in either coordinate means no second cell has been picked yet.
        if (lastCol != -1 && lastRow != -1) {
            // Only orthogonally adjacent cells may be swapped
            if (lastCol != cursorY && lastRow != cursorX || cursorLocked ||
                    Math.abs(lastCol - cursorY) > 1 || Math.abs(lastRow - cursorX) > 1) {
                cells[lastRow][lastCol].animation.setState(0);
                activateCell(cursorX, cursorY);
                lastCol = -1;
                lastRow = -1;
                return;
            }
            // The two cells get mirror phases that always sum to 5: with moveDirection 2 the
            // source gets phase 3 and the target phase 2.
            cells[cursorX][cursorY].animation.setSwapDir((byte) (5 - moveDirection));
            cells[lastRow][lastCol].animation.setSwapDir(moveDirection);
            // When both cells hold tiles, the swap must produce a match or it is animated back.
            if (cellValues[lastRow][lastCol] != -1 && cellValues[cursorX][cursorY] != -1) {
                // trySwap runs before the two values are exchanged.
                if (trySwap()) {
                    if (mode == MODE_PUZZLE) {
                        // The frame is recorded before the board changes.
                        recordFrame();
                    }
                    byte cursorGem = cellValues[cursorX][cursorY];
                    byte lastGem = cellValues[lastRow][lastCol];
                    cellValues[lastRow][lastCol] = cursorGem;
                    cellValues[cursorX][cursorY] = lastGem;
                    cells[lastRow][lastCol].animation.setGem(cursorGem);
                    cells[cursorX][cursorY].animation.setGem(lastGem);
                    // finishMove polls these two holders until they leave state 3.
                    selectedCellAnim = cells[lastRow][lastCol].animation;
                    selectedCellAnim.setState(3);
                    cursorCellAnim = cells[cursorX][cursorY].animation;
                    cursorCellAnim.setState(3);
                    moveAnimating = true;
                    moveResult = 0;
                    lastCol = -1;
                    lastRow = -1;
                    // A successful move made during auto play with a starter item freezes auto
                    // play.
                    if (autoPlay && hasLockFlag()) {
                        autoPlayLocked = true;
                    }
                    onStateChange(2);
                    Board.playSound((short) 1, 0);
                    return;
                }
                // No match: play the swap-back animation
                selectedCellAnim = cells[lastRow][lastCol].animation;
                cursorCellAnim = cells[cursorX][cursorY].animation;
                selectedCellAnim.setState(4);
                cursorCellAnim.setState(4);
                moveAnimating = true;
                moveResult = 1;
                onStateChange(2);
                lastCol = -1;
                lastRow = -1;
                // A rejected swap vibrates for 100 ms when vibration is on.
                if (Board.isVibrationOn()) {
                    Board.vibrate(100);
                }
                Board.playSound((short) 15, 1);
                return;
            }
            // One of the two cells is empty: move the tile
            if (mode == MODE_PUZZLE) {
                recordFrame();
            }
            // The result is ignored. A tile moved into an empty cell is accepted whether or not it
            // forms a match.
            trySwap();
            byte cursorGem = cellValues[cursorX][cursorY];
            byte lastGem = cellValues[lastRow][lastCol];
            cellValues[lastRow][lastCol] = cursorGem;
            cellValues[cursorX][cursorY] = lastGem;
            cells[lastRow][lastCol].animation.setGem(cursorGem);
            cells[cursorX][cursorY].animation.setGem(lastGem);
            // Only the source cell's holder is set here, so finishMove waits on cursorCellAnim for this
            // case.
            cursorCellAnim = cells[cursorX][cursorY].animation;
            cursorCellAnim.setState(3);
            moveAnimating = true;
            moveResult = 2;
            onStateChange(2);
            if (autoPlay && hasLockFlag()) {
                autoPlayLocked = true;
            }
            lastCol = -1;
            lastRow = -1;
            return;
        }
        // With no target chosen, the cursor highlight (state 2) is cleared before the selection is
        // re-activated.
        if (cells[hoverRow][hoverCol].animation.getState() == 2) {
            cells[hoverRow][hoverCol].animation.setState(0);
        }
        activateCell(cursorX, cursorY);
    }

    /**
     * Polled while a move animates. Once the animation ends, it settles the board and picks the
     * next state from moveResult and autoMode.
     */
    private void finishMove() {
        if (moveResult == 2) {
            // The move is still animating while either tracked holder is in state 3; countMove
            // runs only once both have left it.
            moveAnimating = selectedCellAnim != null && selectedCellAnim.getState() == 3 || cursorCellAnim != null && cursorCellAnim.getState() == 3;
            if (!moveAnimating) {
                countMove();
                selectedCellAnim = null;
                cursorCellAnim = null;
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
            moveAnimating = selectedCellAnim != null && selectedCellAnim.getState() == 3 || cursorCellAnim != null && cursorCellAnim.getState() == 3;
            if (!moveAnimating) {
                countMove();
                selectedCellAnim = null;
                cursorCellAnim = null;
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
            // countMove because the cell values were not exchanged.
            moveAnimating = selectedCellAnim != null && selectedCellAnim.getState() == 4 || cursorCellAnim != null && cursorCellAnim.getState() == 4;
            if (!moveAnimating) {
                selectedCellAnim = null;
                cursorCellAnim = null;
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
                    if (tile.getGem() != -1 && tile.getState() != lv) {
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
        if (mode == MODE_PUZZLE) {
            if (bonusLevel > 0) {
                blinkOn = true;
                return;
            }
            blinkOn = false;
            return;
        }
        blinkOn = value;
    }

    // ---- central state transition dispatcher ----
    private void enterState(int next) {
        int softKeyLeft = -1;
        int softKeyRight = -1;
        // Leaving state 2 refreshes the HUD before the next state is set up.
        switch (state) {
            case 2:
                Board.freeMemory();
                break;
            default:
                break;
        }

        switch (next) {
            case 2: {
                // Build the level info panel: title and goal/reward description
                titleText = new EncodedText(30, 0);
                if (mode != MODE_PUZZLE && mode != MODE_QUEST) {
                    Timer.loadText(37, titleText);
                    // The title shows the level 1-based, so level 0 reads as 1.
                    titleText = titleText.formatInt(colPos + 1);
                } else {
                    int textIdBase = -1;
                    switch (selectedIndex) {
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
                    Timer.loadText(textIdBase + colPos, titleText);
                }
                boolean extraFlag = false;
                int iconId = -1;
                if (mode == MODE_QUEST) {
                    try {
                        int column = endCol == 2 ? 2 : 1;
                        // Each level takes four consecutive entries per stage, indexed level * 4 +
                        // column: level 3 with variant 2 reads entry 14, and entry level * 4 holds
                        // the variant 1 tags.
                        PackReader reader = new PackReader(bonusSprites[selectedIndex][(colPos << 2) + column]);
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
                                goalIcon = reader.readInt();
                            }
                        }
                        if (endCol == 1) {
                            reader = new PackReader(bonusSprites[selectedIndex][colPos << 2]);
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
                                        rewardAmount = reader.readInt();
                                        rewardTextId = reader.readShort();
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            // In stage 2 the reward amount is then overridden from the tag 2
                            // record of entry level * 4 + 1, skipping its kind byte.
                            if (selectedIndex == 2) {
                                reader = new PackReader(bonusSprites[selectedIndex][(colPos << 2) + 1]);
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
                                        rewardAmount = reader.readInt();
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
                } else if (mode == MODE_QUICK_GAME) {
                    // In mode 0, goalIndex must be 0 to 3 here, because it indexes the four-entry
                    // directionCodes table.
                    switch (directionCodes[goalIndex]) {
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
                Timer.loadText(60, scratchText);
                // The 4 reserves room for the separators appended below: "|", "||" and "|" add up
                // to 4 characters.
                descLineCount += 4 + scratchText.getLength();
                Timer.loadText(goalTextId, scratchText);
                descLineCount += scratchText.getLength();
                if (endCol == 1 && mode == MODE_QUEST) {
                    Timer.loadText(36, scratchText);
                } else {
                    Timer.loadText(61, scratchText);
                }
                descLineCount += scratchText.getLength();
                Timer.loadText(rewardTextId, scratchText);
                // This placeholder handling must stay the same as the one in the build step below,
                // or the measured length and the built text will differ.
                if (rewardTextId == 66 || rewardTextId == 76 || rewardTextId == 93) {
                    if (rewardTextId == 66) {
                        scratchText = scratchText.formatEncoded(Timer.loadText(519, null));
                    } else {
                        scratchText = scratchText.formatEncoded(Timer.loadText(518, null));
                    }
                }
                descLineCount += scratchText.getLength();

                EncodedText fullDesc = new EncodedText(descLineCount, 0);
                Timer.loadText(60, scratchText);
                fullDesc.append(scratchText);
                fullDesc.appendText("|");
                Timer.loadText(goalTextId, scratchText);
                fullDesc.append(scratchText);
                // Mode 0 stops after the goal text. The reward part is still counted in the
                // measured size, so there the size is an upper bound.
                if (mode != MODE_QUICK_GAME) {
                    fullDesc.appendText("||");
                    if (endCol == 1 && mode == MODE_QUEST) {
                        Timer.loadText(36, scratchText);
                        fullDesc.append(scratchText);
                        fullDesc.appendText("|");
                        if (selectedIndex == 2) {
                            EncodedText amountText = new EncodedText(100, 0);
                            Timer.loadText(rewardTextId, amountText);
                            amountText.formatInt(rewardAmount);
                            scratchText = new EncodedText(amountText.toString());
                        } else {
                            Timer.loadText(rewardTextId, scratchText);
                        }
                    } else {
                        Timer.loadText(61, scratchText);
                        fullDesc.append(scratchText);
                        fullDesc.appendText("|");
                        Timer.loadText(rewardTextId, scratchText);
                        if (rewardTextId == 66 || rewardTextId == 76 || rewardTextId == 93) {
                            if (rewardTextId == 66) {
                                scratchText = scratchText.formatEncoded(Timer.loadText(519, null));
                            } else {
                                scratchText = scratchText.formatEncoded(Timer.loadText(518, null));
                            }
                        }
                    }
                    fullDesc.append(scratchText);
                }
                hintText = fullDesc;
                // Panel width is the screen width minus 84, e.g. 240 gives 156.
                int panelSize = Board.height - 32 - 24 - 8 - 20;
                infoLayout = Board.buildLayout(Board.width - 8, panelSize, titleText, hintText, 0, 0, extraFlag, iconId);
                // These are kept so case 15 can rebuild the goal banner with the same icon.
                hasGoalIcon = extraFlag;
                goalIconId = iconId;
                break;
            }

            case 3:
                setAction((byte) 1);
                break;

            case 4:
                if (mode == MODE_QUEST) {
                    // In mode 1 the left key appears only while an item can be used.
                    if (canUseItem()) {
                        softKeyLeft = 5;
                    }
                } else if (mode == MODE_PUZZLE) {
                    softKeyLeft = 7;
                } else {
                    softKeyLeft = -1;
                }
                softKeyRight = 2;
                break;

            case 5:
                // Any bit of this mask switches both soft keys on.
                if ((buttonState & 0x381000) != 0) {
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
                Board.freeMemory();
                break;

            case 7:
                itemIndex = 0;
                softKeyLeft = 0;
                softKeyRight = 1;
                break;

            case 9:
                // Level finished: record the result and pick the follow-up message
                sessionOver = true;
                Assets.loadSlot(7);
                if (mode == MODE_QUEST) {
                    updateStats();
                    totalCountUp = -achievementCounts[3];
                    // The bonus is one sixteenth of the stat, rounded down for a non-negative
                    // value: 160 gives 10.
                    totalCountUpStep = achievementCounts[3] >> 4;
                    centerY = 0;
                    Board.checkRewards();
                    Board.markLevelDone(this.selectedIndex, this.colPos, this.endCol);
                    if (!Board.isRowDone(this.selectedIndex, this.endCol) && this.endCol != 1) {
                        if (Board.markRowDone(this.selectedIndex, this.colPos, this.endCol)) {
                            Board.hintState = 9;
                            Board.cursorMode = 14;
                            if (this.endCol == 0) {
                                Board.selectionKind = 0;
                            } else {
                                Board.selectionKind = 2;
                            }
                            Board.showPending();
                        } else if (this.endCol == 0 && Board.isRowDone(this.selectedIndex, 1) && hasBonusItem) {
                            Board.hintState = 9;
                            Board.cursorMode = 14;
                            Board.selectionKind = 1;
                            Board.showPending();
                        } else {
                            Board.cursorMode = 15;
                        }
                    } else if (this.endCol == 1 && Board.isRowDone(this.selectedIndex, this.endCol)) {
                        Board.hintState = 9;
                        Board.cursorMode = 14;
                        Board.selectionKind = 1;
                        Board.showPending();
                    } else {
                        Board.cursorMode = 15;
                    }
                } else {
                    if (mode == MODE_PUZZLE) {
                        // The value is narrowed to a byte, so anything outside -128 to 127 wraps.
                        byte times = (byte) Board.solvePuzzle(this.selectedIndex, this.colPos);
                        if (Board.isPuzzleRowSolved(this.selectedIndex, this.colPos)) {
                            if (Board.getPuzzleProgress() == Board.countOfSlots(2) && !Board.hasModeFlag(2, false)) {
                                Board.cursorMode = 16;
                                Board.hintState = 9;
                            } else {
                                Board.cursorMode = 15;
                            }
                        } else {
                            // While the row is not solved, play continues on the puzzle that
                            // nextUnsolvedPuzzle returns, and sessionOver is cleared so startGame
                            // runs instead of returnToMenu.
                            this.colPos = Board.nextUnsolvedPuzzle(this.selectedIndex, (int) times);
                            sessionOver = false;
                        }
                        updateStats();
                        totalCountUp = 0;
                        totalCountUpStep = 0;
                        if (sessionOver) {
                            Board.returnToMenu();
                            return;
                        }
                        Board.startGame(mode, this.selectedIndex, this.colPos, (byte) -1);
                        return;
                    }
                    if (mode == MODE_SPEED) {
                        updateStats();
                        totalCountUp = 0;
                        totalCountUpStep = 0;
                        centerY = 0;
                        Board.checkRewards();
                        softKeyLeft = 0;
                        softKeyRight = 3;
                        Board.cursorMode = 13;
                        Board.setSpeedCleared(this.colPos);
                        // Level 11 is the last one here. Below it the level advances; at 11 the
                        // message depends on whether mode 3 is full.
                        if (this.colPos < 11) {
                            this.colPos++;
                            sessionOver = false;
                        } else if (!Board.hasModeFlag(3, false)) {
                            Board.cursorMode = 16;
                            Board.hintState = 9;
                        } else {
                            Board.cursorMode = 17;
                        }
                    } else if (mode == MODE_QUICK_GAME) {
                        updateStats();
                        totalCountUp = -achievementCounts[3];
                        totalCountUpStep = achievementCounts[3] >> 4;
                        centerY = 0;
                        Board.checkRewards();
                        Board.cursorMode = 8;
                    }
                }
                Board.save();
                break;

            case 10:
                stepCounter = 0;
                action = 2;
                // action is 1 if any cell is a hazard, otherwise 2.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < colCount; col++) {
                        if (cells[row][col].isHazard()) {
                            action = 1;
                            // This break leaves only the column loop; the check after it stops the
                            // row loop too.
                            break;
                        }
                    }
                    if (action == 1) {
                        break;
                    }
                }
                break;

            case 11:
                stepCounter = 0;
                action = 1;
                break;

            case 12: {
                softKeyLeft = 0;
                softKeyRight = 1;
                int titleId = -1;
                int bodyId = -1;
                switch (confirmKind) {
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
                bannerSprites = Board.buildLayout(Board.width, Board.height >> 1, titleId, bodyId, 0, false, -1);
                break;
            }

            case 14:
                softKeyLeft = 0;
                softKeyRight = 1;
                break;

            case 15:
                // This rebuilds the goal banner from the icon settings stored when the info panel
                // was built.
                goalLayout = Board.buildLayout(Board.width - 8, 70, 60, goalTextId, 0, hasGoalIcon, goalIconId);
                softKeyRight = 1;
                break;

            case 16: {
                softKeyRight = 1;
                Timer.setFont(Board.fonts[0]);
                EncodedText[] parts;
                (parts = new EncodedText[2])[0] = new EncodedText();
                parts[1] = new EncodedText();
                switch (mode) {
                    case MODE_QUICK_GAME: {
                        helpTextId = 476;
                        Timer.loadText(helpTextId, panelText);
                        panelText = panelText.formatEncoded(Timer.loadText(519, null));
                        break;
                    }
                    case MODE_QUEST:
                        helpTextId = 475;
                        break;
                    case MODE_PUZZLE:
                        helpTextId = 473;
                        break;
                    case MODE_SPEED: {
                        helpTextId = 474;
                        Timer.loadText(helpTextId, panelText);
                        panelText = panelText.formatEncoded(Timer.loadText(519, null));
                        break;
                    }
                    default:
                        helpTextId = 59;
                        break;
                }
                // Modes 0 and 3 already filled their single placeholder above; every other mode
                // fills two, from texts 518 and 519.
                if (mode != MODE_SPEED && mode != MODE_QUICK_GAME) {
                    Timer.loadText(helpTextId, panelText);
                    Timer.loadText(518, parts[0]);
                    Timer.loadText(519, parts[1]);
                    panelText = panelText.format(parts);
                }
                // Width is half the screen minus two line heights: a width of 240 with 12-pixel
                // lines gives 96.
                helpLayout = Board.buildLayout(Config.dialogWidth, (Board.height >> 1) - (Timer.fontHeight() << 1), null, panelText, 0, 0, false, -1);
                break;
            }

            case 17:
                // Choices 1 to 3 all set the same keys; choice 0 leaves both keys at -1.
                if (bannerKind != 0) {
                    if (bannerKind == 1) {
                        softKeyLeft = 0;
                        softKeyRight = 1;
                        break;
                    }
                    if (bannerKind == 2) {
                        softKeyLeft = 0;
                        softKeyRight = 1;
                        break;
                    }
                    if (bannerKind == 3) {
                        softKeyLeft = 0;
                        softKeyRight = 1;
                    }
                }
                break;

            case 18:
                Assets.loadSlot(73);
                messageTextId = readTableValue(mode, this.endCol, this.selectedIndex, this.colPos);
                bannerSprites = Board.buildLayout(Board.width - 8, Config.resultPanelHeight, 313, messageTextId, 0, false, -1);
                if (mode == MODE_SPEED) {
                    backgroundSlot = 24;
                } else if (mode == MODE_PUZZLE) {
                    if (this.selectedIndex == 0) {
                        backgroundSlot = 19;
                    } else if (this.selectedIndex == 1) {
                        backgroundSlot = 20;
                    } else if (this.selectedIndex == 2) {
                        backgroundSlot = 21;
                    } else if (this.selectedIndex == 3) {
                        backgroundSlot = 22;
                    } else if (this.selectedIndex == 4) {
                        backgroundSlot = 23;
                    }
                }
                // Mode 2 maps stages 0 to 4 onto slots 19 to 23 and mode 3 uses 24. Any other mode
                // or stage reloads whatever backgroundSlot last held.
                Assets.loadSlot(backgroundSlot);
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
        // which returns early, leaves state unchanged and never calls Board.setSoftKeys.
        state = next;
        // A soft key that no case assigned is passed as -1.
        Board.setSoftKeys((byte) softKeyLeft, (byte) softKeyRight);
    }

	private void updateStats() {
		int[] dataPoints = achievementCounts;
		// Every slot starts at -1, which marks a row as not shown; the size count below skips such
		// rows, so a slot set to -1 by a branch stays hidden.
		for (int i = 0; i < dataPoints.length; i++) {
			dataPoints[i] = -1;
		}
		if (hasAnyRuleFlag(cellState, 2)) {
			dataPoints[4] = bestScore;
		} 
		if (hasAnyRuleFlag(cellState, 64))
		{
			// baseSlot must lie in 18..33 to index the four entries; for example 26 gives (26 -
			// 18) >> 2 = 2, which is 265.
			int flags = levelScores[(baseSlot - 18) >> 2];
			dataPoints[5] = flags;
		}
		if(hasAnyRuleFlag(cellState, 8) && !hasAnyRuleFlag(cellState, 512)) {
			dataPoints[6] = coinCount;
			levelStars[1] = coinCount;
		} 
		if(hasAnyRuleFlag(cellState, 4)) {
			int flags = cellState == 2 ? 368 : (cellState == 3 ? 369 : 370);
			dataPoints[7] = flags;
		} 
		if (hasAnyRuleFlag(cellState, 4)) {
			dataPoints[8] = combo - lineCountB;
		}
		if (hasAnyRuleFlag(cellState, 32)) {
			dataPoints[9] = bonusC;
		}
		if (mode != MODE_PUZZLE)
		{
			if (hasAnyRuleFlag(cellState, 4)) {
				dataPoints[0] = (combo - lineCountB) * 5000;
			}
			else {
				dataPoints[0] = totalScore;
			}
			
			levelStars[6] = dataPoints[0];
		}
		if (mode == MODE_QUEST || mode == MODE_QUICK_GAME) {
			// The division happens before the multiplication, so partial seconds are dropped;
			// 12,345 ms left gives 12 * 100 = 1200.
			int time = (int)((timeLimit - startTime) / 1000L * 100L);
			dataPoints[1] = time;
			int flags = 0;
			if (canUseItem() && mode == MODE_QUEST) {
				// The 15000 bonus is paid only when no action was taken; otherwise flags stays 0
				// and adds nothing to the total.
				flags = actionTaken ? 0 : 15000;
				dataPoints[2] = flags;
			}
			// Both terms are always set here, because modes 0 and 1 also pass the mode != 2 branch
			// above.
			dataPoints[3] = (dataPoints[0] + dataPoints[1] + flags);
			levelStars[6] = dataPoints[3];
			levelStars[2] = (int)(startTime / 1000L);
			levelStars[7] = (int)((timeLimit / 1000L) - (startTime / 1000L));
		}		
		if (mode == MODE_QUEST && !hasAnyRuleFlag(cellState, 4) && canUseItem()) {
			dataPoints[10] = coins;
		}
		if (!hasAnyRuleFlag(cellState, 4 | 512)) {
			levelStars[0] = fillCounter;
		}
		if(mode == MODE_QUEST || mode == MODE_QUICK_GAME) {
			// The rank is one step per 16000 points, capped at 5; for example 50,000 gives 3, and
			// 96,000 or more gives 5.
			short rank = (short)((dataPoints[3] / 16000) > 5 ? 5 : dataPoints[3] / 16000);
			if(mode == MODE_QUEST) {
				Board.setQuestRank(selectedIndex, colPos, endCol, rank);
				Board.setCoins(coins);
			}
			else {
				Board.lastRank = rank;
			}
		}
		else if(mode == MODE_SPEED) {
			levelStars[8] = (int)(elapsedMs / 1000L);
			levelStars[9] = (int)(elapsedMs / 1000L);
			int sec = (int)(elapsedMs / 1000L);
			sec = Math.max(0, sec);
			int min = sec / 60;
			sec %= 60;
			StringBuffer time = new StringBuffer();
			if(min < 10) {
				time.append('0');
			}
			time.append(min);
			time.append(':');
			if(sec < 10) {
				time.append('0');
			}
			time.append(sec);
			valueText = new EncodedText(time.toString());
			// The rank drops by one every 50 seconds; 1 to 50 s gives 5, 51 to 100 s gives 4, and
			// anything below 1 is stored as 0.
			short rank = (short)(5 - (int)(((elapsedMs / 1000L) - 1L) / 50L));
			Board.setSpeedRank(colPos, rank < 1 ? (short) 0 : rank);
		}
		else if(mode == MODE_PUZZLE) {
			int cnt = 0;
			for(int i = 0; i < 5; i++) {
				int len = Board.countOf(i, 2);
				for(int j = 0; j < len; j++) {
					if (Board.isPuzzleSolved(i, j)) {
						cnt++;
					}
				}
			}
			levelStars[10] = cnt;
		}
		if(mode != MODE_QUICK_GAME) {
			Board.setStats(levelStars);
		}
		Timer.setFont(Board.fonts[0]);
		int lineSize = Timer.fontHeight() + 1;
		int headerSize = Timer.fontHeight() + 3;
		// For example, with fontHeight() returning 4, this is 2 * 7 + 32 = 46, plus 5 in mode 3, plus
		// 5 for every slot that is not -1.
		int byteCount = ((headerSize << 1) + 24 + 8)
		+ (mode == MODE_SPEED ? lineSize : 0);
		for (int i = 0; i < dataPoints.length; i++) {
			if (dataPoints[i] != -1) {
				byteCount += lineSize;
			}
		}
		dataSize = byteCount;
	}
	private void onStateChange(int nextPhase) {
		// This switch sees the phase being left, so it must run before phase is overwritten below.
		switch (phase) {
		case 2:
			if (nextPhase == 3) {
				if(hasAllRuleFlags(cellState, 8192)) {
					if(moveResult == 0 || moveResult == 2) {
						if (chainMeterMode != -1 && chainMeterMode != 2) {
							if (chainMeterMode == 1) {
								advanceTurn();
								closeButton.play(Assets.slots[14], 0, false, false);
								bonusGiven = true;
								handleEvent((byte)3);
							}
						}
						else {
							advanceTurn();
							bonusGiven = true;
							closeButton.play(Assets.slots[14], 0, false, false);
							handleEvent((byte)0);
						}
						if(mode == MODE_SPEED && bonusGiven) {
							// Each grant in mode 3 adds 5.6 s, but the deadline never passes
							// timeLimit.
							deadline += 5600L;
							bonusTime += 5600L;
							if(deadline > timeLimit) {
								deadline = timeLimit;
							}
						}
					}
				}
				moveResult = -1;
				break;
			}
			break;
		case 4:
			if(subState == 0) {
				if(nextPhase == 3) {
					if(!hasMoved && hasAllRuleFlags(cellState, 8192)) {
						if (chainMeterMode != -1 && chainMeterMode != 2) {
							if(chainMeterMode == 0) {
							advanceTurn();
							bonusGiven = true;
							closeButton.play(Assets.slots[14], 0, false, false);
						} 
						else if(chainMeterMode == 1) {
							advanceTurn();
							bonusGiven = true;
							closeButton.play(Assets.slots[14], 0, false, false);
							handleEvent((byte)3);
						}
						else if(chainMeterMode == 3) {
							advanceTurn();
							closeButton.play(Assets.slots[14], 0, false, false);
							bonusGiven = true;
						}
						}
						else {
							advanceTurn();
							closeButton.play(Assets.slots[14], 0, false, false);
							bonusGiven = true;
							handleEvent((byte)0);
						}
						if(mode == MODE_SPEED && bonusGiven) {
							deadline += 5600L;
							bonusTime += 5600L;
							if(deadline > timeLimit) {
								deadline = timeLimit;
							}
						}
						break;
					}
					// hasMoved is cleared only when no grant happened, because the grant path
					// breaks first.
					hasMoved = false;
					break;
				}
			}
			break;
		}
		// This is a one-shot flag. It is cleared on the first phase change whatever the target,
		// and it grants only when that target is 3.
		if (boosterMatchPending)
		{
			if(nextPhase == 3) {
				advanceTurn();
				bonusGiven = true;
				closeButton.play(Assets.slots[14], 0, false, false);
				handleEvent((byte)3);
			}	
			boosterMatchPending = false;
		}
		// The old phase is kept so that phase 1 does not respawn hints when arriving from phase 2.
		int prevPhase = phase;
		phase = nextPhase;
		switch (phase)
		{
			case 0:
				cursorState = 0;
				break;
			case 1: {
				actionKind = -1;
				if (!autoMode && !hintBoostActive)
				{
					setBlink(true);
				}
				if (hintBoostActive && bonusStartTime < 30000L && prevPhase != 2)
				{
					flushSprites();
					spawnHints();
				}
				activateCell(cursorX, cursorY);
				break;
			}
			case 2: {
				if(moveResult == 0 || moveResult == 2) {
					setBlink(false);
				}
				break;
			}
			case 3: {
				// Heights above 2 add 5 each and heights below 2 subtract; for example, height 5
				// adds 15 and height 0 subtracts 10. The result is clamped at 0.
				bonusBase += (heightIndex - 2) * 5;
				if (bonusBase < 0)
				{
					bonusBase = 0;
				}
				break;
			}
			case 6:
				flushSprites();
				break;
		}
	}
	private void setAction(byte next) {
		action = next;
		stepCounter = 0;
		int i = 0;
		switch (action) {
			case 1: {
				for (i = 0; i < rowCount; i++) {
					for (int j = 0; j < colCount; j++) {
						cells[i][j].setState(-1);
					}
				}
				diagonal = 0;
				break;
			}
			case 4: {
				if(mode != MODE_PUZZLE && mode != MODE_SPEED) {
					// In modes 2 and 3 startTime begins at zero; in the other modes it begins at
					// the full limit.
					startTime = timeLimit;
				}
				else {
					startTime = 0L;
				}
				break;
			}
			case 5: {
				Board.playSound((short)4, 1);
				stepCounter = 0;
				for (i = 0; i < rowCount; i++) {
					for (int j = 0; j < colCount; j++) {
						cells[i][j].animation.setState(-1);
					}
				}
				break;
			}
			case 8: {
				showBanner(4);
				promptTextId = -1;
				break;
			}
			case 9: {
				showBanner(5);
				promptTextId = -1;
				break;
			}
		}
	}
	private void setBannerPhase(int kind, int nextDropMode) {
		// A value of 2 keeps the current dropMode; tickBanner always passes 2 when it chains kinds.
		if(nextDropMode != 2) {
			dropMode = nextDropMode;
			if(dropMode == 1) {
				enterState(17);
			}
		}
		// Kind 4 leaves the move state as it is.
		if(kind != 4) {
			Timer.setFont(Board.fonts[2]);
			bannerPhase = kind;
			bannerTicks = 0;
			switch (bannerPhase) {
				case 1: {
					bannerX = 0;
					// For example, a speed of 40 gives 4.
					bannerStepX = (Board.width >> 1) / 5;
					if(bannerKind == 0) {
						bannerStepX = -bannerStepX;
						bannerX = Board.width;
					}
					bannerHeight = 0;
					if(bannerStyle == 1) {
						bannerColor = 3342336;
						bannerHeightStep = 2;
						break;
					}
					if(bannerStyle == 3) {
						bannerColor = 3342336;
						bannerHeightStep = 4;
					}
					break;
				}
				case 2: {
					bannerX = (Board.width >> 1);
					bannerStepX = 0;
					bannerHeightStep = 0;
					break;
				}
				case 3: {
					bannerX = (Board.width >> 1);
					bannerStepX = (Board.width / 5);
					if(bannerKind == 0) {
						bannerStepX = -bannerStepX;
					}
					if(bannerStyle == 1) {
						bannerHeightStep = -2;
						break;
					}
					if(bannerStyle == 3) {
						bannerHeightStep = -4;
						bannerColor = 3342336;
					}
					break;
				}
			}
		}
	}
	private void tickBanner() {
		// Kind 0 is idle. Kind 1 turns into kind 2 after 5 ticks, and kind 3 turns into kind 0
		// after 5 ticks.
		if(bannerPhase != 0) {
			bannerTicks++;
			if(bannerPhase == 1) {
				if(bannerTicks > 5) {
					setBannerPhase(2, 2);
				}
			}
			else if(bannerPhase == 3) {
				if(bannerTicks > 5) {
					if(bannerKind == 1 || bannerKind == 3) {
						enterState(10);
					}
					setBannerPhase(0, 2);
				}
			}
			else if(bannerPhase == 2) {
				// Kind 2 turns into kind 3 after 5 ticks, or 15 when bannerStyle is 4, but only
				// when dropMode is not 1 and state is not 11.
				if(dropMode != 1 && state != 11) {
					int cmp = 5;
					if(bannerStyle == 4) {
						cmp = 15;
					}
					if(bannerTicks > cmp) {
						setBannerPhase(3, 2);
					}
				}
				if(bannerStyle == 3) {
					bannerHeightStep = 0;
					// This cycles through the three speeds, switching every 2 ticks and repeating
					// every 10.
					int count = (bannerTicks >> 1) % 5 ;
					switch (count) {
						case 1: 
						case 2: {
							bannerColor = 3342336;
							bannerHeight = 10;
							break;
						}
						case 3: 
						case 0: {
							bannerColor = 4194304;
							bannerHeight = 11;
							break;
						}
						case 4: {
							bannerColor = 4724480;
							bannerHeight = 12;
							break;
						}
					}
				}
			}
			// In drop mode a key press ends the move at once, and bannerAnswer records which key was
			// pressed.
			if(dropMode == 1 && bannerPhase != 3) {
				if(Input.isPressed(4112) || Input.isPressed(Input.SOFT_LEFT)) {
					setBannerPhase(3, 2);
					bannerAnswer = 0;
				}
				else if(Input.isPressed(524352)) {
					setBannerPhase(3, 2);
					bannerAnswer = 1;
				}
			}
			// bannerStepX acts as the per-tick step of bannerX, and bannerHeight never goes below 0.
			bannerX += bannerStepX;
			bannerHeight += bannerHeightStep;
			if(bannerHeight < 0) {
				bannerHeight = 0;
			}
		}
	}
	private void onPhase(byte nextPhase) {
		boosterType = nextPhase;
		if(boosterType == 1) {
			boosterElapsed = 0L;
			Board.playSound((short)9, -1);
		}
		else if(boosterType == 2) {
			SoundTrack track = Board.track;
			SoundTrack.player.stop();
			if (track.currentTrack == 11)
			{
				track.currentTrack = -1;
			}
			hintAnimation.play(Assets.slots[12], 0, true, false);
		}
	}
	private void setBlinkMode(byte mode) {
		blinkMode = mode;
		blinkTime = 0L;
	}
	private void handleEvent(byte modeB) {
		// All events are ignored unless every bit of 8192 is set in cellState.
		if(hasAllRuleFlags(cellState, 8192)) {
			chainMeterMode = modeB;
			if(chainMeterMode == 0) {
				bonusMillis = 0L;
				bonusCount = 0;
			}
			else if(chainMeterMode == 1) {
				bonusMillis = 0L;
				bonusCount = 54;
			}
			else if(chainMeterMode == 2) {
				try {
					// fillCounter keeps the highest clearCounter seen.
					if(fillCounter < clearCounter) {
						fillCounter = clearCounter;
					}
					if(!hasGoal) {
						Board.playSound((short)7, 1);
					}
					boolean isDoubleStar = false;
					int starType = 0;
					int starCount = 0;
					// Below 70 the tiers step by 5, and from 70 to 140 by 10; for example, 23
					// gives scoreTable[3] * costTable[4] = 200 * 15 = 3000. Multiples of the step
					// score 0, and counts above 140 leave both indexes at 0, which scores 50.
					if(clearCounter < 70) {
						isDoubleStar = clearCounter % 5 == 0;
						starType = clearCounter / 5;
						starCount = clearCounter % 5;
					}
					else if(clearCounter <= 140) {
						isDoubleStar = clearCounter % 10 == 0;
						starType = clearCounter / 10 + 7;
						starCount = clearCounter % 10;
					}
					int bonusScore = isDoubleStar ? 0 : scoreTable[starCount] * costTable[starType];
					totalScore += bonusScore;
					// A score of 3000 sets scoreCountUp to -3000 and scoreCountUpStep to 750.
					scoreCountUp = -bonusScore;
					scoreCountUpStep = bonusScore >> 2;
					
					chainMeterMode = -1;
					bonusCount = 0;
					// dirtyFlags is static, so this bit is seen by every instance.
					dirtyFlags |= 2;
					clearCounter = 0;
				}
				catch (Exception exception) {
					System.out.println(new StringBuffer().append("buffer over eeeeeeee:").append(exception).toString());
				}
			}
		}
	}

    /**
     * Most states set dirtyFlags to 511 and redraw everything. States 2, 4 and 18 leave it alone,
     * so they only repaint layers flagged since the last paint. The flags are cleared at the end,
     * so each frame's requests are used once.
     */
    public final void paint(Unit g){
        // Set when a state calls drawForeground partway through, so later layers land on top of
        // it. It also stops the trailing call at the end from drawing the foreground a second
        // time.
        int foregroundDrawn=0;
        switch (this.state){
            case 2:{
                g.setColor(0);
                g.fillRect(0,0,Board.width,Board.height);
                Board.setFrameFlag(true);
                Timer.setFont(Board.fonts[0]);
                int barWidth=Board.width-8;
                Board.drawLayout(g,4,42,barWidth,Board.height-32-24-8-20,this.infoLayout,this.titleText,
                    this.hintText,0,2758406,11769119,0,this.hasGoalIcon,this.goalIconId,true);
                int barY=Board.height-24-8-5;
                g.setColor(11769119);
                g.drawRect(4,barY,barWidth,8);
                g.drawRect(5,barY+1,barWidth-2,8);
                barWidth-=5;
                // The integer division leaves a remainder, so the last step is forced to the full
                // width. For example, with a 176 px screen, barWidth is 163, each step is 10 px,
                // and step 16 would otherwise stop at 160.
                int filled=(this.loadStep+1)*(barWidth/16);
                if(this.loadStep+1==16){
                    filled=barWidth;
                }
                g.fillRect(7,barY+3,filled,4);
                // The loading caption is hidden once the bar is full.
                if(this.loadStep+1!=16){
                    EncodedText text=new EncodedText("");
                    Timer.setFont(Board.fonts[0]);
                    Timer.loadText(6,text);
                    Timer.drawText(text,Board.width>>1,Board.height-Timer.fontHeight()-5,17);
                }
                break;
            }
            case 3:{
                dirtyFlags=511;
                drawBackground(g);
                // Layers appear one by one as action rises: cells from 1, underlay and frame from
                // 4, and cell effects from 5.
                if(this.action>=4){
                    drawBoardUnderlay();
                }
                if(this.action>=1){
                    drawCells();
                }
                if(this.action==3){
                    // The frame variant is drawn again on each pass, so the number of passes
                    // follows stepCounter.
                    for(int step=0;step<this.stepCounter;step++){
                        drawBoardFrame(1);
                    }
                }else if(this.action>3){
                    drawBoardFrame(0);
                }
                if(this.action>=5){
                    drawCellEffects(false);
                }
                if(this.action==2){
                    // Hazard cells are rendered a second time after the other layers, which keeps
                    // them on top while action is 2.
                    for(int j=0;j<this.rowCount;j++){
                        for(int k=0;k<this.colCount;k++){
                            if (this.cells[j][k].isHazard()){
                                this.cells[j][k].render();
                            }
                        }
                    }
                }
                if(this.action==8||this.action==9){
                    this.drawHeader(g);
                }
                drawItems();
                drawHud(g);
                break;
            }
            case 4:
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                foregroundDrawn=1;
                drawForeground();
                drawCellEffects(Input.isHeld(Input.STAR));
                drawCursor();
                drawItems();
                drawHud(g);
                drawHeader(g);
                break;
            case 5:{
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                // The frame switches to variant 1 for 2 out of every 6 ticks while flashing.
                if(this.flashing&&this.delay%6<2) {
                    this.drawBoardFrame(1);
                }else{
                    this.drawBoardFrame(0);
                }
                drawCells();
                drawCellEffects(false);
                drawHud(g);
                switch(animState){
                    // States 3 and 5 fall through on purpose. They fill the popup background, then
                    // share the frame and arrow drawing with states 2 and 6.
                    case 3:
                    case 5:
                        g.setColor(1708040);
                        g.fillRect(this.hudX, this.popupY, Config.popupWidth, this.popupHeight);
                    case 2:
                    case 6:{
                        Sprite frame=Assets.slots[79];
                        frame.drawFrame(0, this.hudX, this.popupY, 0);
                        // The lower frame piece uses the negated hudX and sits popupHeight pixels
                        // below the upper piece. The popup height comes from popupHeight.
                        frame.drawFrame(0, -this.hudX, this.popupY + this.popupHeight, 0);
                        if (this.isInitialSizeSet) {
                            Sprite arrow=Assets.slots[73];
                            if (this.hudSide == 0) {
                                arrow.drawFrame(2, this.hudX + Config.arrowInset, this.popupY, 0);
                            } else {
                                arrow.drawFrame(2, this.hudX + (Config.popupWidth - Config.arrowInset),
                                    this.popupY, 1);
                            }
                        }
                        break;
                    }
                    case 4:{
                        // An animFrame of -1 means no animation. Frame 6 is drawn after the text
                        // box so it covers it, and every other frame is drawn underneath.
                        if(this.animFrame !=6&& this.animFrame !=-1) {
                            Assets.slots[79].drawAnimFrame(this.animFrame, this.animIndex, this.boxWidth,
                                this.boxHeight);
                        }
                        // Outlines the cursor cell for 2 of every 5 ticks. The 18 px matches the
                        // cell pitch used by drawBoardFrame.
                        if(buttonState==16&&this.delay %5<2){
                            g.setColor(16772642);
                            g.drawRect(this.cells[cursorRow][cursorCol].x,
                                this.cells[cursorRow][cursorCol].y,18,18);
                        }
                        g.setColor(1708040);
                        g.fillRect(this.hudX, this.popupY, Config.popupWidth, this.popupHeight);
                        Sprite frame=Assets.slots[79];
                        frame.drawFrame(0, this.hudX, this.popupY, 0);
                        frame.drawFrame(0, -this.hudX, this.popupY + this.popupHeight, 0);
                        if (this.isInitialSizeSet) {
                            Sprite arrow=Assets.slots[73];
                            if (this.hudSide == 0) {
                                arrow.drawFrame(2, this.hudX + Config.arrowInset, this.popupY, 0);
                            } else {
                                arrow.drawFrame(2, this.hudX + (Config.popupWidth - Config.arrowInset),
                                    this.popupY, 1);
                            }
                        }
                        Timer.setFont(Board.fonts[0]);
                        Board.drawLayout(g, 7, 7+this.popupY, Config.popupWidth-14, this.boxY-14,
                            this.buttonRect, null, popupText,0,2758406,11769119,0, false, -1,false);
                        if (this.animFrame == 6 && this.animFrame != -1) {
                            Assets.slots[79].drawAnimFrame(this.animFrame, this.animIndex, this.boxWidth,
                                this.boxHeight);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 6:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                drawHud(g);
                drawOptionList(g, pauseMenuIds, menuIndex,491);
                break;
            case 7:{
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                drawCursor();
                drawItems();
                drawHud(g);
                foregroundDrawn=1;
                drawForeground();
                Sprite panel=Assets.slots[11];
                int topHeight=panel.getFrameHeight(0,0);
                int rowHeight=panel.getFrameHeight(1,0);
                int bottomHeight=panel.getFrameHeight(2,0)-2;
                int bottomExtra=panel.getFrameHeight(2,1);
                // The panel has one row per bonus line (lastItemIndex + 1) plus one for the header.
                // itemCosts and itemTextIds hold three entries, so lastItemIndex must stay between 0
                // and 2.
                int rows=lastItemIndex+2;
                int panelWidth=panel.getFrameWidth(2);
                // Stacks the top, rows and bottom pieces so the panel ends 4 px below the screen's
                // bottom edge. For example, with a 208 px screen, top 10, rows 2×17, bottom 12 and
                // extra 4, the panel starts at y = 152.
                int panelY=Board.height-(topHeight+rows*rowHeight+bottomHeight+bottomExtra)+4;
                panel.drawFrame(0,0,panelY,0);
                int rowY=panelY+topHeight;
                for(int row=0;row<rows;row++){
                    panel.drawFrame(1,0,rowY,0);
                    rowY+=rowHeight;
                }
                panel.drawFrame(2,0,rowY,0);
                panel.drawFrame(4,19,rowY+9,0);
                int textY=Board.height-(topHeight+rows*rowHeight+bottomHeight+bottomExtra)+15;
                Timer.setFont(Board.fonts[0]);
                EncodedText temp=new EncodedText(20,0);
                EncodedText s= new EncodedText("  "+this.coins);
                Timer.loadText(47,this.scratchText);
                temp.append(this.scratchText);
                temp.append(s);
                Timer.drawText(temp,5,textY,20);
                panel.drawFrame(3,5+Timer.textWidth(temp)+3,textY,0);
                textY+=17;
                for(int line=0; line< lastItemIndex +1;line++){
                    // The line at index itemIndex gets a highlight bar behind its text.
                    if(line== itemIndex){
                        g.setColor(4335882);
                        g.fillRect(4,textY+line*17-1,panelWidth-8,15);
                    }
                    Timer.setFont(Board.fonts[0]);
                    temp=new EncodedText(20,0);
                    s= new EncodedText("  "+this.itemCosts[line]);
                    Timer.loadText(this.itemTextIds[line],this.scratchText);
                    temp.append(this.scratchText);
                    temp.append(s);
                    Timer.drawText(temp,5,textY+line*17,20);
                    panel.drawFrame(3,5+Timer.textWidth(temp)+3,textY+line*17,0);
                }
                break;
            }
            case 9:
                dirtyFlags=511;
                drawMenuItems(g);
                break;
            case 10:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                foregroundDrawn=1;
                drawForeground();
                drawCellEffects(false);
                drawHud(g);
                drawHeader(g);
                break;
            case 11:
                dirtyFlags=511;
                drawBackground(g);
                if(this.action<6){
                    drawBoardUnderlay();
                    drawBoardFrame(0);
                }
                if(this.action==6){
                    for(int step=0;step<6-this.stepCounter;step++){
                        drawBoardFrame(1);
                    }
                }
                drawCells();
                foregroundDrawn=1;
                drawForeground();
                drawCellEffects(false);
                drawItems();
                drawHud(g);
                drawHeader(g);
                break;
            case 12:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();
                applyModifier(g, this.confirmKind);
                break;
            case 14:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();
                drawOptionList(g, optionIds, optionIndex,57);
                break;
            case 15:{
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();

                Timer.setFont(Board.fonts[0]);
                int lineHeight=Timer.fontHeight();
                int rowHeight=lineHeight+2;
                int listOffset=lineHeight<<1;
                // The first element of goalLayout is used as the row count. The 30 px covers the
                // title and padding. The box is then centred vertically.
                int height=30+rowHeight*goalLayout[0];

                int top=(Board.height>>1)-(height>>1);
                g.setColor(1708040);
                g.fillRect(0,top,Board.width,height);
                g.setColor(11769119);
                // Starts at x = -2 and spans Board.width + 2, so both vertical edges fall
                // off-screen and only the top and bottom borders show.
                g.drawRect(-2,top,Board.width+2,height);

                Timer.setFont(Board.fonts[0]);
                Timer.loadText(60,this.panelText);
                Timer.drawText(this.panelText,Board.width>>1,top+2,17);

                Timer.setFont(Board.fonts[0]);

                Board.drawLayout(g,4,top+listOffset,Board.width-8,70,goalLayout,-1, this.goalTextId,0,2758406,
                    11769119,1,hasGoalIcon,goalIconId,false,false);
                break;
            }
            case 16:{
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();

                Timer.setFont(Board.fonts[0]);
                int titleHeight=Timer.fontHeight()+2;
                int panelHeight=Board.height>>1;
                int y=Board.height>>2;

                g.setColor(1708040);
                g.fillRect(0,y,Board.width,panelHeight);
                g.setColor(11769119);
                g.fillRect(0,y,Board.width,titleHeight);
                g.setColor(11769119);
                g.drawRect(-2,y,Board.width+2,panelHeight);

                Timer.setFont(Board.fonts[0]);
                Timer.loadText(58,this.panelText);
                Timer.drawText(this.panelText,Board.width>>1,y+2,17);
                EncodedText[] args=new EncodedText[2];
                args[0]=new EncodedText();
                args[1]=new EncodedText();
                // Any mode outside 0–3, including the initial -1, falls back to string 59.
                switch(this.mode) {
                    // Modes 0 and 3 fill a single placeholder with string 519. The other modes are
                    // formatted below with two arguments.
                    case MODE_QUICK_GAME:
                        this.helpTextId=476;
                        Timer.loadText(this.helpTextId,this.panelText);
                        this.panelText=this.panelText.formatEncoded(Timer.loadText(519,null));
                        break;
                    case MODE_QUEST:
                        this.helpTextId=475;
                        break;
                    case MODE_PUZZLE:
                        this.helpTextId=473;
                        break;
                    case MODE_SPEED:
                        this.helpTextId=474;
                        Timer.loadText(this.helpTextId,this.panelText);
                        this.panelText=this.panelText.formatEncoded(Timer.loadText(519,null));
                        break;
                    default:
                        this.helpTextId=59;
                        break;
                }
                if(this.mode !=MODE_SPEED&& this.mode !=MODE_QUICK_GAME) {
                    Timer.loadText(this.helpTextId,this.panelText);
                    Timer.loadText(518, args[0]);
                    Timer.loadText(519, args[1]);
                    this.panelText=this.panelText.format(args);
                }

                // Shifts bind looser than minus, so x is (Board.width - dialogWidth) / 2 and the y
                // offset is (fontHeight - 2) × 2. For example, a 176 px screen and a 160 px dialog
                // give x = 8, and a 12 px font gives 20.
                Board.drawLayout(g,Board.width-Config.dialogWidth>>1,y+(Timer.fontHeight()-2<<1),
                    Config.dialogWidth,panelHeight-(Timer.fontHeight()<<1),this.helpLayout,null, this.panelText,
                    0,2758406,11769119,
                    1,false, -1,false);
                break;
            }
            case 17:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                drawCellEffects(false);
                drawItems();
                drawHud(g);
                drawHeader(g);
                break;
            case 18:{
                drawBackground(g);
                Board.setFrameFlag(false);
                int width=Board.width;
                Timer.setFont(Board.fonts[0]);
                Assets.slots[73].drawFrame(1,Board.width,100,0);
                Board.drawLayout(g,0,100,width,Config.resultPanelHeight, this.bannerSprites,313,this.messageTextId,0,
                    2233609,5386256,0,
                    false,-1,true,true);
                break;
            }
            case 19:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();
                drawSettingsList(g, itemNames, optionIndex);
                break;
            default:
                break;
        }
        if(foregroundDrawn==0){
            drawForeground();
        }
        dirtyFlags =0;
    }

    private void drawMessageBox(Unit w, int strResId, int textResId) {
        Timer.setFont(Board.fonts[0]);
        int lineHeight = Timer.fontHeight();
        int rowHeight = lineHeight + 2;
        // The first element of bannerSprites is used as the line count. Two extra rows leave room
        // for the title and padding.
        int height = rowHeight * (bannerSprites[0] + 2);
        int top = (Board.height >> 1) - (height >> 1);
        w.setColor(1708040);
        w.fillRect(0,top,Board.width,height);
        w.setColor(11769119);
        w.fillRect(0,top,Board.width,lineHeight);
        w.setColor(11769119);
        w.drawRect(-2,top,Board.width+2,height);

        Timer.setFont(Board.fonts[0]);
        Timer.loadText(strResId, panelText);
        Timer.drawText(panelText,Board.width>>1,top,17);

        Timer.setFont(Board.fonts[0]);
        Timer.loadText(textResId, panelText);
        // The body starts one and a half rows below the top, under the title band.
        Timer.drawTextLines(this.panelText, this.bannerSprites, 1, this.bannerSprites[0],Board.width >> 1 ,
            top+(rowHeight>>1)+rowHeight, 17);
    }

    private void drawBackground(Unit w) {
        if((dirtyFlags &1)!=0) {
            Sprite s = Assets.slots[this.backgroundSlot];
            // Modes 1 and 2 fill below the background's first frame with a palette colour, so
            // selectedIndex must be 0–4. The fill comes first so the frame is drawn over it.
            if(mode ==MODE_QUEST|| mode ==MODE_PUZZLE){
                int top = s.getFrameHeight(0,0);
                w.setColor(colorPalette[selectedIndex]);
                w.fillRect(0, top, Board.width, Board.height-top);
            }
            s.drawFrame(this.bgFrame, 0, 0, 0);
        }
    }
    private void drawBoardFrame(int frameOffset) {
        if((dirtyFlags &0x80)!=0) {
            Sprite s = Assets.slots[boardFrameSlot];
            // Centres the frame on the grid using an 18 px cell pitch. For example, 8 columns put
            // the centre 72 px right of boardOffsetX.
            s.drawFrame(this.boardFrameIndex+frameOffset, boardOffsetX + (this.colCount*18>>1), boardOffsetY + (this.rowCount*18>>1),0);
            // The blink overlay is always frame boardFrameIndex + 2, drawn over whichever variant was
            // drawn first.
            if(drawBlink){
                s.drawFrame(this.boardFrameIndex+2, boardOffsetX + (this.colCount*18>>1), boardOffsetY + (this.rowCount*18>>1),0);
            }
        }
    }
    private void drawCells() {
        for(int row = 0; row < this.rowCount; ++row) {
            for(int j = 0; j < this.colCount; ++j) {
                // The cells layer bit marks every cell dirty, so render repaints all of them
                // rather than only those already flagged.
                if((dirtyFlags &0x40)!=0) {
                    cells[row][j].dirty = true;
                }
                cells[row][j].render();
            }
        }
    }
    private void drawCellEffects(boolean invalidate) {
        // Rows are drawn from the bottom up, so effects in higher rows are painted over those in
        // lower rows.
        for(int row = this.rowCount-1; row >= 0; row--) {
            for(int j = 0; j < this.colCount; ++j) {
                if((dirtyFlags &0x40)!=0) {
                    cells[row][j].dirty = true;
                }
                cells[row][j].animation.draw(invalidate);
            }
        }
    }
    private void enqueueEvent(int[] eventArgs) {
        // args[0] is a single event bit. Only the 0x400000 message event gets past a tips-disabled
        // setting. A type is refused while its bit is set in eventMask.
        if((Board.areTipsEnabled() || eventArgs[0]==0x400000)
            &&(eventMask&eventArgs[0])==0){
            // The bit is set before the capacity check, so an event dropped on a full queue still
            // blocks later events of its type.
            eventMask |=eventArgs[0];
            // At most 9 of the 10 slots are used. mapRevision is the queued count.
            if(this.mapRevision <9){
                this.eventQueue[this.mapRevision]=eventArgs;
                this.mapRevision++;
            }
        }
    }
    private void dequeueEvent(){
        if(this.mapRevision >0){
            // The queue is first in, first out. args[1] and args[2] become the animation box size
            // before the event is triggered.
            this.boxWidth =this.eventQueue[0][1];
            this.boxHeight =this.eventQueue[0][2];
            this.startMenu(this.eventQueue[0][0],false);
            // The rest of the queue shifts down one slot.
            for(int i=0;i<this.mapRevision -1;i++){
                this.eventQueue[i]=this.eventQueue[i+1];
            }
            this.mapRevision--;
        }
    }
    private void startEvent(int resId,int animDelay) {
        popupTextId = resId;
        EncodedText text=new EncodedText();
        Timer.loadText(popupTextId,text);
        this.showMessage(text,animDelay);
    }
    private void showMessage(EncodedText text,int animDelay) {
        // An animDelay of -1 uses the default popup position. Any other value is used directly as
        // the popup y.
        if(animDelay==-1) {
            this.popupY = Config.popupY;
        }else{
            this.popupY = animDelay;
        }

        // The static popupText holds the message text that state 5 draws in the popup box.
        popupText=text;
        // args[1] and args[2] stay 0, so dequeuing this event sets the box size to 0 × 0.
        int[] args = new int[3];
        args[0] = 0x400000;
        this.enqueueEvent(args);
    }
	
private void
startMenu	(int buttonId, boolean keepInput)
{
	// While tips are off, only 0x400000 can open a panel.
	if	(!Board.areTipsEnabled() && buttonId != 0x400000) {
		return;
	}

	eventMask &= ~buttonId;

	// Each flag opens its panel once. shownTips records it as shown, so a second request for
	// the same flag is ignored. Only 0x400000 is exempt.
	if	(((enabledTips & buttonId) != 0 && (shownTips & buttonId) == 0)
	||	 buttonId == 0x400000 )
	{
		delay = 0;
		shownTips |= buttonId;
		if	(!keepInput) {
			animState = 1;
		} else {
			animState = 5;
		}

		flashing = false;
		buttonState = buttonId;
		isMenuOpen = keepInput;
		enterState (5);
		animFrame = -1;
		animIndex = 1;
		hudSide = 0;
		isInitialSizeSet = true;


		switch	(buttonState)
		{
			case 0:
				popupTextId = -1;
				break;
			case 2:
				popupTextId = 333;
				popupY = Config.popupY;
				break;
			case 4:
				popupTextId = 334;
				popupY = Config.popupY;
				break;
			case 8:
				popupTextId = 335;
				animFrame = 1;
				boxWidth = Config.barX + 53;
				boxHeight = Config.barY + 9;
				popupY = Config.popupY - 40;
				break;
			case 16:
				popupTextId = 336;
				spawnHints();

				// The old cursor cell's animation is reset before the cursor moves to (cursorRow,
				// cursorCol). Cells are indexed with the row first.
				cells[cursorX][cursorY].animation.setState(0);
				// gridFlags is fixed at 2 here, so the box lands 9 px right and 18 px below the
				// cell.
				gridFlags = 2;

				cursorY = cursorCol;
				cursorX = cursorRow;
				boxWidth = cells[cursorRow][cursorCol].x;
				boxHeight = cells[cursorRow][cursorCol].y;
				isInitialSizeSet = false;
				switch	(gridFlags)
				{
					case 2:
						boxWidth += 9;
						boxHeight += 18;
						animFrame = 2;
						break;
					case 4:
						boxWidth += 18;
						boxHeight += 9;
						animFrame = 4;
						break;
					case 8:
						boxHeight += 9;
						animFrame = 3;
						break;
					case 1:
						boxWidth += 9;
						animFrame = 5;
						break;
					default:
						break;
				}

				if	(cursorX <= rowCount >> 1) {
					popupY = Config.popupY + 20;
				} else {
					popupY = 40;
				}
				break;
			case 32:
				popupTextId = 337;
				animFrame = 1;
				popupY = choosePopupY	();
				break;
			case 64:
				popupTextId = 338;
				animFrame = 0;
				boxWidth = 53;
				boxHeight = 15;
				popupY = Config.popupY - 40;
				break;
			case 128:
				popupTextId = 339;
				animFrame = 0;
				boxWidth = 14;
				boxHeight = 10;
				popupY = Config.popupY - 40;
				break;
			case 256:
				popupTextId = 340;
				animFrame = 0;
				boxWidth = 57;
				boxHeight = 20;
				popupY = Config.popupY;
				break;
			case 512:
				popupTextId = 341;
				animFrame = 1;
				popupY = Config.popupY;
				break;
			case 1024:
				popupTextId = 342;
				animFrame = 1;
				popupY = Config.popupY;
				break;
			case 2048:
				popupTextId = 343;
				animFrame = 1;
				popupY = Config.popupY;
				break;
			case 4096:
				popupTextId = 344;
				animFrame = 6;
				boxWidth = 10;
				boxHeight = Board.height - 18;
				popupY = Config.popupY - 50;
				break;
			case 16384:
				popupTextId = 346;
				animFrame = 1;
				popupY = choosePopupY	();
				break;
			case 32768:
				popupTextId = 458;
				animFrame = 1;
				popupY = Config.popupY;
				break;
			case 65536:
				popupTextId = 459;
				animFrame = 1;
				popupY = Config.popupY;
				break;
			case 131072:
				popupTextId = 460;
				animFrame = 1;
				popupY = choosePopupY	();
				break;
			case 262144:
				popupTextId = 461;
				animFrame = 1;
				popupY = 10;
				break;
			case 524288:
				popupTextId = 462;
				animFrame = 6;
				boxWidth = 10;
				boxHeight = Board.height - 18;
				popupY = Config.popupY - 50;
				break;
				case 1048576:
					popupTextId = 463;
					animFrame = 6;
					boxWidth = 10;
					boxHeight = Board.height - 18;
					popupY = Config.popupY - 50;
					break;
				case 2097152:
					popupTextId = 464;
					animFrame = 6;
					boxWidth = 10;
					boxHeight = Board.height - 18;
					popupY = Config.popupY - 50;
					break;
			default:
					popupY = Config.popupY;
				break;
		}
		// hudSide is 1 only when the panel has a pointer and its target lies in the left half.
		if	(animFrame != -1 && boxWidth < Board.width >> 1) {
			hudSide = 1;
		}


		Timer.setFont( Board.fonts[0 ]);

		if	(buttonState != 0x400000 )
		{
			Timer.loadText(popupTextId, popupText);
		} else {
			isInitialSizeSet = false;
		}
		// When the pointer target lies at or below popupY, the panel must end 16 px above the
		// target. Otherwise it may run to the bottom of the screen.
		int limitY = (popupY <= boxHeight && animFrame != -1) ? boxHeight - 16 : Board.height;

		if	(popupY - 110 < 0) {
			isInitialSizeSet = false;
		}

		// This first layout only counts rows at the largest allowed height. The panel is then
		// sized to fit them, at line height times rows plus 14 of padding, for example 12*3+14 =
		// 50. It is clamped to limitY and laid out again at that final height.
		buttonRect = Board.buildLayout(Config.popupWidth - 14, limitY - (14 + popupY), null, popupText, -1, 0, false, -1);

		rowHeight = buttonRect[0];


		boxY = Timer.fontHeight( ) * rowHeight + 14;

		if	(boxY + popupY > limitY) {
			boxY = limitY - (14 + popupY);
		}

		buttonRect = Board.buildLayout(Config.popupWidth - 14, boxY - 14, null, popupText, -1, 0, false, -1);
	}
}

private int
choosePopupY	()
{
	int anchor = Config.popupY;
	// popupY switches to popupTopY when the target sits more than 16 px below mid-screen.
	if	(boxHeight - 16 > Board.height >> 1) {
		anchor = Config.popupTopY;
	}

	return anchor;
}

private void
goBack	()
{
	// The panels chain 2, 4, 8, 16 and 32, 64, 128. Any other panel shows the next queued event,
	// or closes when none is queued.
	switch	(buttonState)
	{
		case 2:
			startMenu	(4, false);
			break;
		case 4:
			startMenu	(8, false);
			break;
		case 8:
			startMenu	(16, false);
			break;
		case 32:
			startMenu	(64, false);
			break;
		case 64:
			startMenu	(128, false);
			break;
		default:
			if	(mapRevision > 0) {
				dequeueEvent	();
			} else {
				animState = 0;
				hudX = Config.popupWidth;
				enterState	(4);
			}
			break;
	}
}

private void
advanceTurn	()
{
	dirtyFlags |= 2;
	clearCounter++;
	boolean rewardDue = false;
	int index = 0;
	if (mode != MODE_PUZZLE )
	if (actionKind == -1 )
	{
		// Milestones fall on every 5th clear below 70 and on every 10th clear up to 140
		if (clearCounter < 70)
		{
			if (clearCounter % 5 == 0)
			{
				rewardDue = true;
				// Below 70 the index runs from 1 to 13. From 70 to 140 it takes only the even
				// values 14 to 28, because clearCounter is a multiple of 10 there. The -1 entries
				// in rewardItems sit at index 0 and odd indices from 15 upward, which this rule
				// never produces.
				index = clearCounter / 5;
			}
		}
		else if (clearCounter <= 140)
		{
			if (clearCounter % 10 == 0)
			{
				rewardDue = true;
				index = clearCounter / 5;
			}
		}

		if	(rewardDue) {
			short rewardId;
			EncodedText bonusLabel = null;
			EncodedText infoLabel = null;
			// The assignment inside the test keeps rewardId for the 479 check below.
			if	((rewardId = rewardItems[index]) != -2) {


				bonusLabel = new EncodedText(30, 0);
				Timer.loadText	(rewardId, bonusLabel);
				if	(rewardId == 479) {
					bonusLabel = bonusLabel.formatInt	(clearCounter);
				} else {
					infoLabel = new EncodedText();
					Timer.loadText	(480, infoLabel);
				}
			}

			boolean rewardGiven = false;
			int count = clearCounter;
			int rewardValue = 0;
			if (count < 70)
			{
				if (count % 5 == 0)
				{
					rewardGiven = true;
					rewardValue = count / 5;
				}
			}
			else if (count <= 140)
			{
				if (count % 10 == 0)
				{
					rewardGiven = true;
					rewardValue = count / 5;
				}
			}

			int reward = 0;
			if	(rewardGiven) {
				// rewardValue equals index, so it also indexes rewardScale. For example, 15 clears
				// gives rewardItems[3] = -2, so no text is shown, and the reward is rewardScale[3]
				// * 1000 = 3000. 20 clears loads text 349 plus text 480 and awards 4000.
				reward = rewardScale[rewardValue] * 1000;
			}

			queueReward	(bonusLabel, infoLabel, reward);
		}
	}
}

private void
queueReward	(EncodedText lineOne, EncodedText lineTwo, int reward)
{
	// A reward arriving while a band is still running is discarded, not queued. A negative reward
	// is stored as 0.
	if	(bonusCheckState == 0)
	{
		bonusLabel = lineOne;
		infoText = lineTwo;
		bonusCheckState = 1;

		if	(reward > 0) {
			pendingReward = reward;
		} else {
			pendingReward = 0;
		}
	}
}

private void
updateSlide		()
{
	// The states run 1, 2, 4, 6 and back to 0. Every frame while one is active forces a full
	// redraw.
	if	(bonusCheckState != 0) {

		dirtyFlags = dirtyFlags | 511;

		switch	(bonusCheckState)
		{
			case 1:
				// The band is placed 72 px away from the cursor cell, on the opposite half of the
				// screen, so it does not cover that cell.
				if	(cells[cursorX][cursorY].y > Board.height >> 1) {
					slideY = cells[cursorX][cursorY].y - 72;
				} else {
				slideY = cells[cursorX][cursorY].y + 72;
								}

								slideX = Board.width + 30;

				// When an action is pending, the band is dropped before it slides in. Its reward
				// is neither paid nor cleared here.
				if	(actionKind == -1) {
					bonusCheckState = 2;
				} else {


					slideX = -30;
					bonusCheckState = 0;
					bonusLabel = null;
				}
				slideStep = 0;
				break;
			case 2:
				// Slide-in takes one frame per scoreMultipliers entry. Each frame offsets the text
				// from slideCenter by that percentage of half the screen width plus 30. With a
				// 240-wide screen the offsets are 150, 90, 45, 15, 7, 4, 3 and 1.
				if	(slideStep < scoreMultipliers.length) {
					slideX = Config.slideCenter + ((Board.width >> 1) + 30) * scoreMultipliers[slideStep] / 100;
					slideStep++;
				} else {
					// The loop leaves slideStep at 8, one past the last index. Resetting it to 7
					// lets the slide-out in state 6 start from a valid entry.
					slideStep = scoreMultipliers.length - 1;
					slideX = Config.slideCenter;
					bonusCheckState = 4;
				}
				break;
			case 4:
				// The reward is handed to the list item exactly once. It then moves to lastReward,
				// so drawSlide stops drawing the number.
				if	(pendingReward != 0) {

					SpriteEffect item;

					item=new SpriteEffect();
					item.setup	(11, 18, slideX - 25, slideY + Timer.fontHeight() - 4, 33, 5, pendingReward);

					addFirstItem	(item);

					lastReward = pendingReward;
					pendingReward = 0;
				}
				bonusCheckState = 6;
				break;
			case 6:
				// Slide-out mirrors slide-in to the left of slideCenter and uses entries 7 down to
				// 1. It ends with the text parked off-screen at -30.
				if	(slideStep > 0) {
					slideX = Config.slideCenter - ((Board.width >> 1) + 30) * scoreMultipliers[slideStep] / 100;
					slideStep--;
				} else {
					slideX = -30;
					bonusCheckState = 0;
					bonusLabel = null;
				}
				break;
			default:
				return;
		}
	}
}

private void
drawSlide	(Unit g)
{
	switch	(bonusCheckState)
	{
		case 2:
		case 4:
		case 6:
			g.setColor	(0x3E0000);

			if	(bonusLabel == null) {
				// slideStep doubles as the band height, so the dark strip grows and shrinks with
				// the slide, centred on the text.
				g.fillRect	(0, slideY + 17 - (slideStep >> 1), Board.width, slideStep);
			} else {
				g.fillRect	(0, slideY + 14 - (slideStep >> 1), Board.width, slideStep);
			}

			int textY = slideY;
			Timer.setFont(Board.fonts[2]);


			if	(bonusLabel != null) {
				if	(infoText != null) {
					// With two lines, the first is raised by half a line so the pair stays centred
					// on slideY.
					textY -= Timer.fontHeight()>>1;
					Timer.drawText	(bonusLabel, slideX, textY, 0x11);
					textY += Timer.fontHeight( );
					Timer.drawText	(infoText, slideX, textY, 0x11);
				} else {
					Timer.drawText	(bonusLabel, slideX, textY, 0x11);
				}
			}

			if	(pendingReward != 0) {
				textY += Timer.fontHeight() - 4;
				if	(bonusLabel == null && infoText == null) {
					textY = slideY + 17 - 8;
				}


				Board.drawNumber	(pendingReward, slideX - 25, textY);
			}

			break;
		default:
			break;
	}
}

private void drawHud(Unit unit)
{
	if ((dirtyFlags & 30) != 0)
	{

		Sprite hudSprite = Assets.slots[14];
		int scoreShift=0,boxShift=0,hudShift=0;
		if ((dirtyFlags & 22) != 0)
		{	
			
			if (state == 3 && action == 4)
			{
				// In state 3 with action 4, the offsets shrink to zero as stepCounter reaches 6.
				// In state 11 with action 5, they grow with stepCounter. For example, stepCounter
				// 2 in state 3 gives scoreShift -44.
				scoreShift=-11*(6-stepCounter);
				boxShift=Config.barStep*(6-stepCounter);
				hudShift=Config.hudStep*(6-stepCounter);
			}
			else if (state == 11)
			{
				int steps = action == 5 ? stepCounter : 0;
				scoreShift=-11*steps;
				boxShift=Config.barStep*steps;
				hudShift=Config.hudStep*steps;
			}
			
		
			if (hasAnyRuleFlag(cellState, 8192)){
					hudSprite.drawFrame(0, scoreShift - 1, 0, 0);
				// A negative scoreCountUp climbs by scoreCountUpStep each frame and stops at 0. While it is
				// negative, the score box flashes between two colours every 2 ticks of
				// boosterRight.
				if (scoreCountUp < 0)
				{
					scoreCountUp += scoreCountUpStep;
					if (scoreCountUp > 0)
					{
						scoreCountUp = 0;
						scoreCountUpStep = 0;
					}

					if (boosterRight % 4 < 2) {
						unit.setColor	(16764672);
					} else {
						unit.setColor	(16737024);
					}
					unit.fillRect(32, 4, 55, 10);
				}


				
				Board.drawNumber(totalScore + scoreCountUp, 33 + scoreShift, 5);
				
				if( clearCounter > 0 )
				{
					hudSprite.drawFrame(4, -1, 0, 0);
												if (bonusGiven)
												 {
												 closeButton.render(-1, 0);
												 }
					char[] buffer = String.valueOf(clearCounter).toCharArray();
					Sprite digitSprite = Assets.slots[17];
					// Counts below 100 get an extra trailing glyph 11, so it is counted when
					// centring. The glyph-0 width stands in for every digit. For example, 7 is two
					// glyphs, so xOff = 14 - w, and 123 gives xOff = 14 - w - w/2.
					int center = (buffer.length + (clearCounter < 100 ? 1 : 0)) >> 1 ;
					
					int odd = (buffer.length + (clearCounter < 100 ? 1 : 0)) % 2;
					int digitWidth = digitSprite.frameWidths[0] & 255;

					int xOff = 14 - (center * digitWidth 
					+ odd * (digitWidth >> 1 ));
					
					for( int i = 0; i < buffer.length; i++ )
					{
						int d = buffer[i] - '0';
						int width = digitSprite.frameWidths[d] & 255;
						digitSprite.drawFrame(d, xOff, 10, 0);
						xOff += width;
					}

				if( clearCounter < 100 )
				{
					digitSprite.drawFrame(11, xOff, 10, 0);
				}
										// For example, a bonusCount of 45 gives a bar 54 px wide.
										int barWidth = bonusCount * 12/10;
							
							// The caller's clip is saved first and restored after the bar, so
							// later HUD drawing is not cut to the 54x6 bar area.
							int x = unit.graphics.getClipX();
							
							int y = unit.graphics.getClipY();
							int widths = unit.graphics.getClipWidth();
						
							int height = unit.graphics.getClipHeight();

							unit.setClip	(30, 17, 54, 6);

							unit.setColor	(16742400);
							unit.fillRect(20, 17, barWidth, 6);
											unit.setColor	(16774868);
											unit.fillRect(20, 18, barWidth, 1);
											unit.setColor	(16758615);
											unit.fillRect(20, 19, barWidth, 3);
											unit.setColor	(16742400);
											unit.fillRect(20, 20, barWidth, 1);

							unit.setClip	(x, y, widths, height);
							
				}
			} else if (hasAnyRuleFlag(cellState, 4)) {
					
	
    int leftFrame, rightFrame;

	if(state==3)
	{
		scrollOffset=-4;		
		leftFrame = 5;
		rightFrame = 7;
	}
	else
	{
	if (autoPlay)
	{
		
    leftFrame = 5;
	rightFrame=8;
		// The panels step 6 px per frame toward -16 in autoplay and toward 7 otherwise.
		if (scrollOffset>-16)
			scrollOffset-=6;
		else
			scrollOffset=-16+0;
	}
		else
	{
					leftFrame = 6;
					rightFrame=7;

		if (scrollOffset<7)
			scrollOffset+=6;
		else
			scrollOffset=7;
	}
}
    int leftX = 22+scrollOffset, rightX = 102+scrollOffset, leftTextX=leftX+20, rightTextX = rightX+8;

            hudSprite.drawFrame(leftFrame, leftX, 30, 0 );
            hudSprite.drawFrame(rightFrame, rightX, 30, 0 );
    Sprite icon = Assets.slots[73];
            icon.drawFrame(0, leftX, 30, 0 );
			Board.drawNumber(combo, leftTextX , 34);
        	Board.drawNumber(lineCountB, rightTextX , 34);
        	

							
			if (hasAllRuleFlags(cellState, 1024)){
				icon = Assets.slots[74];
			}
					else if (hasAllRuleFlags(cellState, 2048)){
						icon = Assets.slots[75];
					}
								else if (hasAllRuleFlags(cellState, 4096)){
							icon = Assets.slots[76];
						}
					icon.drawFrame(0, rightX, 30, 0 );
		
		
			}


            if (hasAllRuleFlags(cellState, 8))
            {
				hudSprite.drawFrame(2, Config.hudPanelX + hudShift , 0, 0 );
				Timer.setFont(Board.fonts[0]);
				Sprite spr = Assets.slots[49];
				spr.drawFrame(0, Config.hudIconX + hudShift , 2, 0);
				String text = ": " + comboCount;
				EncodedText buffer = new EncodedText(new String(text));
				Timer.drawText(buffer, Config.hudCountX + hudShift, 5, 20);
			}
			if (hasAllRuleFlags(cellState, 64)) {
				
					hudSprite.drawFrame(1, 147+ hudShift, 0,0);
					int firstSlot = 42 + baseSlot ;
					for(int i=0;i<colTotal;i++)
					{
							Sprite gemSprite = Assets.slots[firstSlot+i];
							if ((frameCounter & (1<<i) ) != 0) {
								gemSprite.drawFrame(9,149+hudShift,3, 0);
							}
					}
			}
			if (hasAllRuleFlags(cellState, 512)) {
				Sprite panelSprite = Assets.slots[14];
							int slide = 0;
									Timer.setFont(Board.fonts[0]);
									int panelX = Config.hudPanelX;
									if(cellState == 9 )
									{
										Timer.loadText(0x148, scratchText);
										panelX = (Board.width - ((Timer.textWidth(scratchText))) - 30);
																		}
									else if(cellState == 10 )
									{
										Timer.loadText(0x164, scratchText);
										panelX = (Board.width - ((Timer.textWidth(scratchText))) - 30);
									}
									else if(cellState == 12 )
									{
										Timer.loadText(0x165, scratchText);
										panelX = (Board.width - (Timer.textWidth(scratchText))) - 30;
									}
										// The panel slides in from hudRight in six equal steps,
										// using the same stepCounter rule as the other HUD parts.
										int step = (Config.hudRight-panelX) / 6;
										if (state == 3 && action == 4)
										{
											
											slide = step * (6 - stepCounter);
										}
										else if (state == 11)
										{
											int steps = action == 5 ? stepCounter : 0;
											slide = step * steps;
										}
										panelSprite.drawFrame(2, (panelX+slide), 0, 0);

										Timer.setFont(Board.fonts[0]);
										if(cellState == 9 )
																					{
																						EncodedText text = new EncodedText(20, 0);
																						text.append(scratchText);
																									// This shows how many remain to reach bestScore,
																									// never less than 0.
																									int remaining = bestScore - cellHeight;	
																									if( remaining <= 0 )
                                                {
                                                remaining = 0;
                                                        }
																						text.append(new EncodedText(" " + remaining));
																						Timer.drawText	(text, (panelX+slide)+9, 3, 0x14);
																					}
																					else if( cellState == 11 )
																					{
																						Sprite icon = Assets.slots[cellCode+42 ];
																						icon.drawFrame(0, (panelX+slide)+8, 2, 0);
																						// The count is capped at bestScore, so the display
																						// never reads over the target.
																						int shown = cellHeight > bestScore ? bestScore: cellHeight;
																						String text = ": " + shown;
																						text = text + " / ";
																						text = text + bestScore;
																						EncodedText label = new EncodedText(new String(text));
																										
																						Timer.drawText	(label, Config.hudCountX+slide, 5, 0x14);
																					}
																					else if(cellState == 10 )
																					{
																						EncodedText text = new EncodedText(20, 0);
																						text.append(scratchText);
																									int remaining = bestScore - cellHeight;	
																									if( remaining <= 0 )
                                                {
                                                remaining = 0;
                                                        }
																						text.append(new EncodedText(" " + remaining));
																						Timer.drawText	(text, (panelX+slide)+9, 3, 0x14);
																					}
																					else if(cellState == 12 )
																					{
																						EncodedText text = new EncodedText(20, 0);
																						text.append(scratchText);
																									int remaining = bestScore - cellHeight;	
																									if( remaining <= 0 )
                                                {
                                                remaining = 0;
                                                        }
																						text.append(new EncodedText(" " + remaining));
																						Timer.drawText	(text, (panelX+slide)+9, 3, 0x14);
								
										}
			}
		}

			if (hasAllRuleFlags(cellState, 0x4000 )) {
			
				int time= (int)(elapsedMs/1000);
				int stars ;
					// Each star covers 50 seconds: 1 to 50 s shows 5 stars, 51 to 100 s shows 4,
					// and past 250 s shows none. At time 0, Java's integer division truncates
					// -1/50 to 0, which still gives 5.
					stars = (short)(5-((time-1)/50));
				
				
				if (stars<1) {
					stars = 0;
				}
				int blink = 0;
				int playing;
				if (state == 4 ) {
				playing = 1;
				}
				else {
				playing = 0;
				}
				
				int blinkPhase = 0;
				// In the last 5 seconds of each 50-second band, and only in state 4, the star
				// about to be lost blinks. deadline/125 bit 1 toggles every 250 ms.
				if (time%50 >=45)
				{
					if (((deadline/125)&0x02) == 0){
						
						blinkPhase = 1;
					}
				}
				
				blink = playing&blinkPhase;
				
				hudSprite.drawFrame(9, hudShift+101, 4, 0 );
				
				if ((blink==0)||(stars==0)){
				Board.drawDigits(valueText.toString(), hudShift+126 , 22);
				}
							
			
				Sprite sprite = Assets.slots[6 ];
    			for(int i=0;i<5;i++)
            	{
            		sprite.drawFrame(4, hudShift+105+i*14 , 7 ,0);
            	
            		if (i<(stars )){
            			sprite.drawFrame(5, hudShift+105+i*14, 7,0);
            		}
            		if (i==(stars-1)){
            			if (blink != 0) {
							
	            			sprite.drawFrame(4, hudShift+105+i*14 , 7 ,0);
	                		}
            		}
            	}
			
				sprite = Assets.slots[15 ];
				sprite.drawFrame(0, Config.barX, Config.barY+boxShift, 0);
				// timeLimit must be nonzero here, because long division by zero throws. A full
				// deadline gives 85, which becomes 42 segments of 2 px. Half the deadline gives 21
				// segments.
				int barLength = (int)(deadline * 85 / this.timeLimit);
				if (barLength<0) {
					barLength = 0;
				}
				int slot = 10 ;

				if (barLength > 0){
					int k = barLength>>1;
					int xoff = Config.barX + 10;
					int	yoff = Config.barY + boxShift + 3;
					// Under 5 seconds left, and outside state 3, the bar switches to frame 12 on
					// alternate 250 ms phases. drawBlink records which phase was drawn.
					if (state != 3 && deadline - 5000 < 0 && ((deadline/125)&0x02) == 0) {
							slot = 12;
																
							drawBlink = true;
					} else {
						drawBlink = false;					
					}
				

					for(int i=0;i<k;i++)
					{
						sprite.drawFrame(slot , xoff, yoff, 0);

										xoff += 2;																																			
					}

							if( bonusTime > 0 )
							{	
								int bonusLength = (int)(bonusTime * 85 / this.timeLimit);
								if (bonusLength<0) 
								{bonusLength = 0;}
								bonusLength = bonusLength>>1;

								int i = 0;
								// The do-while always draws at least one bonus segment, even when
								// bonusLength is 0. Segments step leftward from the end of the main
								// bar.
								do
								{
								
									sprite.drawFrame(11, xoff, yoff, 0);

									xoff -= 2;

									i++;
								} while( i < bonusLength+1 );

							}
				}
			}
			else if (hasAllRuleFlags(cellState, 128 ) ) {
				drawStatus( );
			}
	}
}

    private void drawStatus() {
        Unit unit = Sprite.getUnit();
        Sprite barSprite = Assets.slots[15];
        int barOffset = 0;
        if (state == 3 && action == 4) {
            // The panel slides up as stepCounter rises toward 6 in state 3, and down with
            // stepCounter in state 11.
            barOffset = Config.barStep * (6 - stepCounter);
        } else if (state == 11) {
            int rowBonus = 0;
            if (action == 5) {
                rowBonus = stepCounter;
            }
            barOffset = Config.barStep * rowBonus;
        }
        // Bit 8 of dirtyFlags gates the static parts. drawHeader and showBanner set all nine bits
        // again.
        if ((dirtyFlags & 8) != 0) {
            barSprite.drawFrame(0, Config.barX, Config.barY+barOffset, 0);
        }
        // boosterLeft must not be zero, or this integer division throws ArithmeticException. The
        // result is whole slots, for example (6000 - 2000) / 500 = 8.
        int filled = (int)((timeLimit - startTime) / boosterLeft);

        if (boosterType == 1) {
            Sprite timerSprite = Assets.slots[12];
            if ((dirtyFlags & 8) != 0) {
                timerSprite.drawFrame(0, Config.timerX, Config.timerY, 0);
                for (int idx = 0; idx < filled; ++idx) {
                    timerSprite.drawFrame(1, Config.barX+10+7*idx, Config.barY+3+barOffset, 0);
                }
                if (boosterDurationMillis == 2) {
                    timerSprite.drawFrame(1, Config.barX+10+filled*7, Config.barY+3+barOffset, 0);
                }
            }

            int pad = 0;
            int barLen;
            // Shrinks from 85 px to 0 over 30000 ms. For example, 15000 ms gives 85 - 42 = 43.
            // Values past 30000 would go negative and are clamped.
            if ((barLen = (int)(85 - (85 * boosterElapsed) / (30000L))) < 0) {
                barLen = 0;
            }
            unit.setColor(0);
            unit.fillRect(Config.barX+10, Config.barY+18-2, 87, 4);
            // the bar blinks during its last 10 seconds
            if ((30000L - boosterElapsed > 10000L) || (30000L - boosterElapsed < 10000L && (boosterElapsed / 125L & 2L) == 0L)) {
                unit.setColor(0x38b2e3);
                unit.fillRect(-1+Config.barX+10, -4+Config.barY+18, barLen, 2);
            }
            // With boosterType 1, the slot bar, the charge flash and the second timer bar are
            // never drawn.
            return;
        } else if (boosterType == 2) {
            hintAnimation.render(Config.timerX, Config.timerY);
        }
        int fullFrame = 2;
        int emptyFrame = 3;
        if (boosterDurationMillis == 0) {
            fullFrame = 2;
            emptyFrame = 2;
        } else if (filled < (timeLimit / boosterLeft)/4) {
            fullFrame = 4;
            emptyFrame = 5;
            // Bit 1 of time / 125 flips every 250 ms, giving 250 ms on and 250 ms off.
            if (((startTime / 125) & 2) == 0) {
                barSprite.drawFrame(1, Config.barX, Config.barY+barOffset, 0);
            }
        }
        if (boosterCharge > 0) {
            if (boosterCharge == 1) {
                unit.setColor(0xf1e447);
            } else if (boosterCharge == 2) {
                unit.setColor(0xff9900);
            } else if (boosterCharge == 3) {
                unit.setColor(0x663100);
            }
            // The bar height depends on boosterCharge: 1 gives 11, 2 gives 5 and 3 gives 3. The
            // charge drops by one per draw, so the flash grows over three frames.
            int barHeight = 11/boosterCharge;
            unit.fillRect(Config.barX+10-1, Config.barY+3+5-barHeight/2-1, 87, barHeight);
            boosterCharge--;
        }
        if (blinkMode == 1 && ((blinkTime / 125) & 2) == 0) {
            drawBlink = true;
        } else {
            drawBlink = false;
        }
        for (int slot = 0; slot < filled; ++slot) {
            // The last slot is drawn even when bit 8 is clear, so it animates every frame.
            if (slot == filled-1 && boosterDurationMillis == 2) {
                barSprite.drawFrame(emptyFrame, Config.barX+10+7*slot, Config.barY+3+barOffset, 0);
            } else if ((dirtyFlags & 8) != 0) {
                barSprite.drawFrame(fullFrame, Config.barX+10+7*slot, Config.barY+3+barOffset, 0);
            }
        }
        if (boosterDurationMillis == 2) {
            cursorIcon.render(Config.barX+10+filled*7, Config.barY+3+barOffset);
        }
        if (hintBoostActive) {
            int hintLen;
            if ((hintLen = (int)(85 - (85 * bonusStartTime) / (30000L))) < 0) {
                hintLen = 0;
            }
            unit.setColor(0);
            unit.fillRect(Config.barX+10, Config.barY+18-1, 87, 4);
            if (((30000L) - bonusStartTime > 10000L) || ((30000L) - bonusStartTime < 10000L && (bonusStartTime / 125L & 2L) == 0L)) {
                unit.setColor(0x38b2e3);
                unit.fillRect(Config.barX+10+1, Config.barY+18, hintLen, 2);
            }
        }
    }


    private void drawCursor() {
        // The cursor is drawn only while subState is -1 or 0.
        if (subState != -1 && subState != 0) {
            return;
        }
        // cursorX is the row and cursorY the column, matching cellValues[cursorX][cursorY], so the
        // column gives x and the row gives y.
        int x = boardOffsetX + cursorY*18+dragX;
        int y = boardOffsetY + cursorX*18+dragY;
        if (cursorLocked && cursorFrame == 0){
            // shift the cursor half a cell toward the move direction
            int rowDelta = 0;
            int colDelta = 0;
            if (moveDirection == 3) {
                rowDelta = 1;
            } else if (moveDirection == 2) {
                rowDelta = -1;
            }
            if (moveDirection == 4) {
                colDelta = 1;
            } else if (moveDirection == 1) {
                colDelta = -1;
            }
            // Despite their names, rowDelta moves x and colDelta moves y. Nine pixels is half of
            // the 18-pixel cell.
            x = boardOffsetX + hoverCol * 18 + rowDelta*9;
            y = boardOffsetY + hoverRow * 18 + colDelta*9;
        } else {
            // Outside the locked first frame, any drag offset is dropped and the drag is reset.
            if (dragX != 0 || dragY != 0) {
                dragX = 0;
                dragY = 0;
                dragState = 0;
            }
        }

        Sprite cursorSprite = Assets.slots[16];
        Sprite lockSprite = Assets.slots[86];
        byte seq = 1;
        if (phase == 1 || phase == 2) {
            if (autoMode) {
                seq = 5;
            } else if (cursorLocked) {
                seq = 4;
            } else {
                seq = 0;
            }
        } else if (phase == 6) {
            cursorSprite = Assets.slots[86];
            seq = 0;
        }

        // In phase 6, until dragState reaches 2, the lock sprite is shown still and the cursor
        // stays unlocked.
        if (phase == 6 && dragState != 2) {
            cursorLocked = false;
            lockSprite.drawFrame(0, x, y, 0);
            return;
        }

        // Past the last frame there are three outcomes. A locked cursor holds its last frame and
        // unlocks. Phase 6 with sequence 0 holds its last frame and may act on the cell. Anything
        // else loops back to frame 0.
        if (cursorFrame >= cursorSprite.getAnimFrameCount(seq)) {
            if (cursorLocked) {
                cursorLocked = false;
                cursorFrame = (byte)(cursorSprite.getAnimFrameCount(seq) - 1);
            } else if (phase == 6 && seq == 0) {
                cursorFrame = (byte)(lockSprite.getAnimFrameCount(seq) - 1);
                if (cellValues[cursorX][cursorY] != -1 && !hasAllGemFlags(cellValues[cursorX][cursorY], 32)) {
                    lastCol = -1;
                    lastRow = -1;
                    // Only the first rowCount entries are cleared, so dirtyRows must hold at least
                    // that many rows.
                    for (int idx = 0; idx < rowCount; ++idx) {
                        dirtyRows[idx] = 0;
                    }

                    // Each dirtyRows entry is a bit mask of columns in that row, so a column index
                    // must stay below 32.
                    cellScores[cursorX][cursorY] |= 16;
                    dirtyRows[cursorX] |= 1<<cursorY;
                    cells[cursorX][cursorY].animation.update();

                    // The cell is flagged and its row marked before the state change, so the new
                    // state sees them.
                    onStateChange(3);
                }
                if (Board.isVibrationOn()) {
                    Board.vibrate(200);
                }
                dragState = 0;
            } else {
                cursorFrame = 0;
            }
        }
        // The shift to sequences 6 to 11 happens after the frame bound above was checked against
        // the unshifted sequence. The shifted sequence must therefore have at least as many
        // frames.
        if(autoPlay && hasLockFlag()){
            seq += 6;
        }

        cursorSprite.drawAnimFrame(seq, cursorFrame, x, y);
        // Advances one frame per draw call.
        ++cursorFrame;
    }

    /**
     * Builds "first value" with a single space, sized exactly to both parts.
     */
    private static EncodedText concatText(EncodedText first, int value)
    {
        EncodedText suffix = new EncodedText(new StringBuffer().append(" ").append(value).toString());
        int total = first.getLength() + suffix.getLength();
        EncodedText result = new EncodedText(total, 0);
        result.append(first);
        result.append(suffix);
        return result;
    }


    private void drawMenuItems(Unit unit)
    {
        unit.setColor(0x1e0f00);
        unit.fillRect(0, 0, Board.width, Board.height);
        Board.setFrameFlag(true);
        Timer.setFont(Board.fonts[0]);
        int lineH = Timer.fontHeight() + 1;
        int rowH = Timer.fontHeight() + 3;
        int panelW = Board.width - 8;
        int halfW = Board.width >> 1;
        // Centres a block of dataSize pixels between a 32 px top bar and a 24 px bottom bar. For
        // example, height 320 and dataSize 200 give 32 + 32 = 64.
        int startY = 32 + ((Board.height - 32 - 24 - dataSize) >> 1);
        int panelTop;

        if (mode == MODE_PUZZLE) {
            panelTop = 32 + 10;
        } else {
            panelTop = startY;
        }

        Sprite iconSprite = Assets.slots[7];
        Board.drawStrip(7, 16, panelW, true, 4, panelTop);
        iconSprite.drawFrame(15, 5, panelTop, 1);
        iconSprite.drawFrame(15, 4 + panelW - 1, panelTop, 0);
        int titleY = panelTop + iconSprite.getFrameHeight(16, 0);
        unit.setColor(0x9f9333);
        unit.fillRect(4, titleY, panelW, rowH);
        Timer.drawText(titleText, halfW, titleY + 3, 17);

        int nextY = titleY + rowH;
        Board.drawStrip(7, 16, panelW, true, 4, nextY);
        iconSprite.drawFrame(15, 5, nextY, 1);
        iconSprite.drawFrame(15, 4 + panelW - 1, nextY, 0);
        int itemY = nextY + iconSprite.getFrameHeight(16, 0);

        if (mode == MODE_PUZZLE) {
            Board.drawLayout(unit, 4, itemY, panelW, 122, buttonRect, -1, resultTextId, 0, 0x3e3a17, 0x3e3a17, 1, false, -1, true, false);
            int rightX = 4 + panelW - iconSprite.getFrameWidth(17);
            Board.drawStrip(7, 17, 122, false, 4, itemY);
            Board.drawStrip(7, 17, 122, false, rightX, itemY);
            itemY += 122;
            Board.drawStrip(7, 16, panelW, true, 4, itemY);
            iconSprite.drawFrame(15, 5, itemY, 1);
            iconSprite.drawFrame(15, 4 + panelW - 1, itemY, 0);

        } else {
            int spare = 0;
            int lastIdx;
            if (mode == MODE_SPEED) {
                lastIdx = 0;
            } else {
                lastIdx = 3;
            }

            // Mode 3 shows only entry 0 in the upper section. Other modes show entries 0 to 3.
            for (int k = 0; k <= lastIdx; ++k) {
                if (achievementCounts[k] != -1) {
                    if (mode == MODE_SPEED && k == 0) {
                        scratchText = new EncodedText(new StringBuffer().append(Timer.loadText(366, null).toString()).append(valueText).toString());
                        unit.setColor(0x9f9333);
                        unit.fillRect(4, itemY, panelW, lineH);
                        // The width is measured on text plus value so the pair is centred. The
                        // label is then reloaded with the text alone, and the value is drawn right
                        // after it.
                        int textX = halfW - (Timer.textWidth(scratchText) >> 1);
                        Timer.loadText(366, scratchText);
                        Timer.drawText(scratchText, textX, itemY, 20);
                        int valueX = textX + Timer.textWidth(scratchText) + 2;
                        Board.drawDigits(valueText.toString(), valueX, itemY + 4);
                        itemY += lineH;
                    } else if (k == 3) {
                        scratchText = new EncodedText(new StringBuffer().append(Timer.loadText(achievementIds[k], null).toString()).append(achievementCounts[k]).toString());
                        unit.setColor(0x9f9333);
                        unit.fillRect(4, itemY, panelW, lineH);
                        int textX = halfW - (Timer.textWidth(scratchText) >> 1);
                        Timer.loadText(achievementIds[k], scratchText);
                        Timer.drawText(scratchText, textX, itemY, 20);
                        int valueX = textX + Timer.textWidth(scratchText) + 2;
                        // The stored count for entry 3 is drawn with totalCountUp added.
                        Board.drawNumber(achievementCounts[k] + totalCountUp, valueX, itemY + 4);
                        itemY += lineH;
                    } else {
                        Timer.loadText(achievementIds[k], scratchText);
                        EncodedText line = concatText(scratchText, achievementCounts[k]);
                        unit.setColor(0x696028);
                        unit.fillRect(4, itemY, panelW, lineH);
                        Timer.drawText(line, halfW, itemY, 17);
                        itemY += lineH;
                    }
                }
            }


            unit.setColor(0x696028);
            unit.fillRect(4, itemY, panelW, rowH);
            Sprite borderSprite = Assets.slots[6];
            // Five 19 px tiles make 95 px, centred in the panel.
            int tileX = 4 + ((panelW - 95) >> 1);

            for(int t = 0; t < 5; t++)
            {
                borderSprite.drawFrame(4, tileX, itemY + 3, 0);
                tileX += 19;
            }

            tileX = 4 + ((panelW - 95) >> 1);

            // the filled slots are revealed by a clip that widens every frame
            short rank;
            // The clip width centerY grows by barWidth / 16 each frame. With rank 3, barWidth
            // is 76, so the clip grows 4 px per frame and the 57 px of filled tiles are fully
            // shown after 15 frames.
            int barWidth = ((rank=Board.lastRank)+1) * 19;
            int tileW = borderSprite.getFrameHeight(5, 0);
            unit.setClip(tileX, itemY + 3, centerY, tileW);
            centerY += barWidth >> 4;
            for(int t = 0; t < rank; t++)
            {
                borderSprite.drawFrame(5, tileX, itemY + 3, 0);
                tileX += 19;
            }
            // The full-screen clip is restored so the panels drawn below are not cut off.
            unit.setClip(0, 0, Board.width, Board.height);


            itemY = itemY + rowH;

            Board.drawStrip(7, 18, panelW, true, 4, itemY);
            int listY = itemY + iconSprite.getFrameHeight(18, 0);
            if (mode == MODE_SPEED) {
                Timer.loadText(achievementIds[0], scratchText);
                EncodedText line = concatText(scratchText, achievementCounts[0]);
                unit.setColor(0x3e3a17);
                unit.fillRect(4, listY, panelW, lineH);
                Timer.drawText(line, halfW, listY, 17);
                listY += lineH;
            }

            // An entry of -1 is hidden, and entry 10 appears only when canUseItem() allows it.
            for (int k = lastIdx+1; k < achievementCounts.length; ++k) {
                if (achievementCounts[k] == -1) {
                } else if (k != 10 || canUseItem()) {
                    Timer.loadText(achievementIds[k], scratchText);
                    EncodedText line;
                    if (k == 7 || k == 5) {

                        EncodedText numberLabel = new EncodedText();
                        // For entries 5 and 7 the stored count is used as a text id, not printed
                        // as a number.
                        Timer.loadText(achievementCounts[k], numberLabel);
                        EncodedText titleLabel = scratchText;
                        int combinedW = titleLabel.getLength()+numberLabel.getLength();
                        // One extra character of capacity makes room for the separating space.
                        EncodedText combinedLabel = new EncodedText(combinedW+1, 0);
                        combinedLabel.append(titleLabel);
                        combinedLabel.appendText(" ");
                        combinedLabel.append(numberLabel);
                        line = combinedLabel;
                    } else {
                        line = concatText(scratchText, achievementCounts[k]);
                    }
                    unit.setColor(0x3e3a17);
                    unit.fillRect(4, listY, panelW, lineH);
                    Timer.drawText(line, halfW, listY, 17);
                    listY += lineH;
                }
            }

            int sideW = dataSize-rowH-16;
            int sideY = startY+rowH+(iconSprite.getFrameHeight(16, 0)<<1);
            int sideX = 4 + panelW - iconSprite.getFrameWidth(17);
            Board.drawStrip(7, 17, sideW, false, 4, sideY);
            Board.drawStrip(7, 17, sideW, false, sideX, sideY);
            Board.drawStrip(7, 16, panelW, true, 4, listY);
            iconSprite.drawFrame(15, 5, listY, 1);
            iconSprite.drawFrame(15, 4 + panelW - 1, listY, 0);

            Board.flush();
        }

        // The modifier is applied after everything else so it affects the finished frame.
        if (confirmKind == 9) {
            applyModifier(unit, 9);
        }


    }

    private void drawHeader(Unit unit) {
        // Runs every call, so all regions of the next drawStatus redraw.
        dirtyFlags = 0x1ff;
        if (bannerPhase != 0) {
            unit.setColor(bannerColor);
            unit.fillRect(0, (Board.height - bannerHeight)>>1, Board.width, bannerHeight);
            Timer.setFont(Board.fonts[2]);
            if (bannerTextId != -1) {
                Timer.loadText(bannerTextId, scratchText);
                // The shift binds after the subtraction. For example, height 320, a 20 px font and
                // 3 lines give (320 - 60) / 2 - 1 = 129.
                Timer.drawTextLines(scratchText, bannerLines, 1, bannerLineCount, bannerX, (Board.height - Timer.fontHeight()*bannerLineCount >> 1)-1, 1);
            }
            if (dropMode == 1 && promptTextId != -1) {
                // The prompt sits at three quarters of the height, for example 240 on a 320 px
                // screen.
                int promptY = (Board.height>>1) + (Board.height>>2);
                unit.setColor(0x1a1008);
                unit.fillRect(0, promptY, Board.width, 21);
                unit.setColor(0x2a1706);
                unit.fillRect(-5, promptY, Board.width + 5, 21);
                promptY += 2;
                Timer.setFont(Board.fonts[0]);
                Timer.loadText(promptTextId, scratchText);
                Timer.drawText(scratchText, Board.width >> 1, promptY, 17);
            }
        }
        drawSlide(unit);
    }


    /**
     * The state is kept in bannerKind. bannerTextId and bannerAnswer are cleared first, so states without a
     * text skip the layout below.
     */
    private void showBanner(int newState) {
        dirtyFlags = 0x1ff;
        bannerAnswer = -1;
        bannerTextId = -1;
        bannerKind = newState;
        switch (newState) {
            case 0:
                try
                {
                    // Blocks the calling thread for 100 ms, and an interruption is ignored.
                    java.lang.Thread.sleep(100L);
                }
                catch(Exception e)
                {
                }
                Board.playSound((short)10, 1);
                bannerTextId = 40;
                bannerStyle = 3;
                promptTextId = -1;
                break;
            case 1:
                if (Board.isVibrationOn()) {
                    try {
                        Thread.sleep(DELAY*2);
                    } catch (Exception e) {
                    }
                    Board.vibrate(200);
                }

                bannerTextId = 481;
                promptTextId = 49;
                bannerStyle = 3;
                break;
            case 2:
                bannerTextId = 41;
                bannerStyle = 3;
                promptTextId = -1;
                break;
            case 3:
                if (Board.isVibrationOn()) {
                    try {
                        Thread.sleep(DELAY*2);
                    } catch (Exception e) {
                    }
                    Board.vibrate(200);
                }

                bannerStyle = 3;
                bannerTextId = 42;
                promptTextId = TEXT_HINT_INTRO;
                break;
            case 4:
                bannerStyle = 1;
                bannerTextId = 484;
                promptTextId = -1;
                break;
            case 5:
                bannerStyle = 1;
                bannerTextId = 485;
                promptTextId = -1;
                break;
            case 6:
                bannerStyle = 3;
                bannerTextId = 482;
                promptTextId = -1;
                break;
            default:
                break;
        }
        // The layout result holds the line count in element 0, and the lines are wrapped to
        // Config.popupWidth - 14.
        if (bannerTextId > 0) {
            Timer.setFont(Board.fonts[2]);
            bannerLines = Timer.wrapText(Timer.loadText(bannerTextId, scratchText), null, Config.popupWidth-14, (short)124);
            bannerLineCount = bannerLines[0];
            setBannerPhase(1,0);
        }
    }


    private void drawOptionList(Unit unit, int[] items, int selected, int titleId) {
        Timer.setFont(Board.fonts[0]);
        int count = items.length;
        int fontH = Timer.fontHeight();
        int rowH = fontH + 2;
        // The height fits the items plus a title row and spacing. For example, 3 items with a 14
        // px font give rowH 16 and a height of 80.
        int totalH = (count+2)*rowH;
        int top = (Board.height-totalH)>>1;
        int spare = 0;
        unit.setColor(0x1a1008);
        unit.fillRect(0, top, Board.width, totalH);
        unit.setColor(0xb3951f);
        unit.fillRect(0, top, Board.width, rowH);
        unit.setColor(0xb3951f);
        unit.drawRect(-2, top, Board.width+2, totalH);
        Timer.setFont(Board.fonts[0]);
        Timer.loadText(titleId, panelText);
        Timer.drawText(panelText, Board.width>>1, top, 17);

        int itemsTop = top+rowH+(rowH>>1);
        EncodedText itemText = new EncodedText("");
        for (int idx = 0; idx < count; ++idx) {
            if (selected == idx) {
                unit.setColor(0x9e3628);
                unit.fillRect(0, itemsTop+idx*rowH+2, Board.width, rowH);
            }
            Timer.loadText(items[idx], itemText);
            // This is a reference comparison, so only the optionIds array itself gets the on/off
            // suffixes, not a copy with the same ids.
            if (items == optionIds) {
                // option rows get an on/off suffix
                EncodedText row = new EncodedText(20, 0);
                if (items[idx] == 23) {
                    EncodedText suffix = new EncodedText("");
                    // Text 26 is used when the option is on and 27 when it is off.
                    Timer.loadText(Board.isSoundOn() ? 26 : 27, suffix);
                    row.append(itemText);
                    row.append(suffix);
                } else if (items[idx] == 24) {
                    EncodedText suffix = new EncodedText("");
                    Timer.loadText(Board.isVibrationOn() ? 26 : 27, suffix);
                    row.append(itemText);
                    row.append(suffix);
                } else if (items[idx] == 358) {
                    EncodedText suffix = new EncodedText("");
                    Timer.loadText(Board.areTipsEnabled() ? 26 : 27, suffix);
                    row.append(itemText);
                    row.append(suffix);
                }
                Timer.drawText(row, Board.width >> 1, itemsTop+idx*rowH+2, 5);
            } else {
                Timer.drawText(itemText, Board.width >> 1, itemsTop+idx*rowH+2, 17);
            }
        }
    }

    private void drawSettingsList(Unit unit, String[] items, int selected) {
        Timer.setFont(Board.fonts[0]);
        int count = items.length;
        int fontH = Timer.fontHeight();
        int spare = 0;
        int rowH = fontH + 2;
        int totalH = (count+2)*rowH;
        int top = (Board.height-totalH)>>1;
        int itemsTop = top+(rowH>>1);
        unit.setColor(0x1a1008);
        unit.fillRect(0, top-rowH, Board.width, totalH);
        unit.setColor(0xb3951f);
        unit.drawRect(-5, top-rowH, Board.width + 5, totalH);
        unit.drawLine(0, itemsTop, Board.width, itemsTop);

        // The header shows mode, selectedIndex and colPos.
        String header = new StringBuffer().append("M : ").append(mode).append("   R : ").append(selectedIndex).append("   L : ").append(colPos).toString();
        Timer.drawText(new EncodedText(header), Board.width>>1, itemsTop-rowH, 17);

        for (int idx = 0; idx < count; ++idx) {
            if (selected == idx) {
                unit.setColor(0x9e3628);
                unit.fillRect(0, itemsTop+idx*rowH+2, Board.width, rowH);
            }
            String text = items[idx];
            if (idx == 0) {
                text = new StringBuffer().append(text).append(forceMode ? " : ON" : " : OFF").toString();
            }
            if (idx == 3) {
                text = new StringBuffer().append(text).append(hintsEnabled ? " : ON" : " : OFF").toString();
            }
            Timer.drawText(new EncodedText(text), Board.width>>1, itemsTop+idx*rowH+2, 17);
        }

    }


    private static SpriteEffect getNext(SpriteEffect item)
    {
        // An item counts as listed when it has either link. A lone item throws, and the last item
        // returns null.
        if(item.next != null || item.prev != null)
        {
            return item.next;
        } else
        {
            throw new IllegalArgumentException("ListItem: getNext from item not in list");
        }
    }

    // Advances the animation of every scene item and removes the items that have finished.
    private void advanceItems() {
        // Walks from the first real item after the head; itemHead must be set before any tick.
        SpriteEffect item = itemHead.next;
        SpriteEffect prev = null;
        SpriteEffect curr;

        while (item != null) {
            curr = item;

            switch (item.type) {
                case 2:
                    curr.anim.advance();

                    if (!curr.anim.playing) {
                        curr.active = false;
                    }
                    break;

                case 3:
                    curr.counter++;

                    if (curr.flag == 1){
                        // In this phase the animation advances twice per tick, once before and
                        // once after the move.
                        curr.anim.advance();

                        // x and y are 8.8 fixed point here, as drawItems shifts them right by 8.
                        curr.x += curr.dx;
                        curr.y += curr.dy;

                        curr.anim.advance();

                        // When the first animation ends, the second one starts.
                        if (!curr.anim.playing) {
                            curr.counter = 0;
                            curr.flag = 2;

                            curr.sprite = Assets.slots[42 + curr.param];

                            curr.anim.play(Assets.slots[42 + curr.param], 2, true, false);
                            curr.overlay = new Animator();

                            curr.overlay.play(Assets.slots[64], 1, true, false);
                            // In fixed point, 38144 >> 8 = 149 and 768 >> 8 = 3 pixels.
                            curr.x = 38144;
                            curr.y = 768;
                        }
                        break;
                    }

                    if (curr.flag == 2) {
                        curr.anim.advance();
                        curr.overlay.advance();

                        if (!curr.anim.playing) {
                            curr.active = false;
                        }
                    }
                    break;

                case 4:
                    curr.anim.advance();

                    if (!curr.anim.playing) {
                        curr.active = false;
                    }

                    break;

                case 5:
                    curr.anim.advance();
                    if (!curr.anim.playing) {
                        curr.active = false;
                    }
                    break;

                case 6:
                    curr.anim.advance();

                    // The animation replays when it ends, until it has played 8 times and dy is 0.
                    if (!curr.anim.playing) {
                        curr.counter++;
                        if (curr.counter >= 8 && curr.dy == 0) {
                            curr.active = false;
                        }else {
                            curr.anim.play(Assets.slots[curr.sheet], curr.animIndex, true, false);
                        }
                    }

                    break;

                case 7:
                    curr.counter++;
                    // The number rises faster each tick: dy reaches 1560 on the tenth tick, when y
                    // moves 6 pixels, and y drops by 29 over the ten ticks.
                    curr.dy += 156;
                    curr.y -= curr.dy >> 8;

                    if (curr.counter >= 10) {
                        curr.active = false;
                    }
                    break;

                case 8:
                    curr.anim.advance();

                    if (!curr.anim.playing) {
                        curr.active = false;
                    }

                    break;

                case 9:
                    curr.anim.advance();
                    if (!curr.anim.playing) {
                        curr.active = false;
                    }
                    break;

                case 10:
                    curr.anim.advance();
                    if (!curr.anim.playing) {
                        curr.active = false;
                    }
                    break;

                case 11:
                    curr.counter++;
                    // Fixed-point motion, drawn shifted by 8; the item lasts seven ticks.
                    curr.x += curr.dx;
                    curr.y += curr.dy;

                    if (curr.counter >= 7) {
                        curr.active = false;
                    }
                    break;

                case 12:
                    curr.counter++;

                    if (curr.flag == 0) {
                        curr.anim.advance();

                        curr.x += curr.dx;

                        // counter is incremented first, so the first four ticks move only
                        // horizontally and dy applies from the fifth.
                        if (curr.counter > 4) {
                            curr.y += curr.dy;
                        }

                        if (!curr.anim.playing) {
                            curr.active = false;
                        }
                    }

                    break;

                case 13:
                    curr.anim.advance();
                    if (!curr.anim.playing) {
                        curr.active = false;
                    }
                    break;

                case 14:
                    curr.anim.advance();
                    if (!curr.anim.playing) {
                        curr.active = false;
                    }
                    break;

                case 15:
                    curr.anim.advance();
                    curr.counter++;
                    // With any flag other than 2 the item stays alive whatever the animation does.
                    if (curr.flag == 2 && !curr.anim.playing) {
                        curr.active = false;
                    }
                    break;

                case 16:
                    curr.anim.advance();
                    if (!curr.anim.playing) {
                        curr.active = false;
                    }
                    break;

                default:
                    break;
            }

            // Take the successor before removing, since removeItem clears next and prev.
            prev = item;
            item = getNext(item);

            // Removes a scene item that has finished.
            if (!prev.active) {
                removeItem(prev);
            }
        }
    }

    // Unlinks the item from the doubly linked list and does its type's finishing work.
    private void removeItem(SpriteEffect item) {
        // Per-type effects run first, even when the check below then throws for an unlinked item.
        if (item.type == 1) {
            coins++;

            if ((enabledTips & 0x1000) != 0 && (shownTips & 0x1000) == 0) {
                startMenu(4096, false);
            }
        } else if (item.type == 3) {
            // One bit per param offset from baseSlot; reaching 0xF needs offsets 0 to 3 all
            // removed. Java masks the shift count to five bits.
            frameCounter |= 1 << (item.param - baseSlot);

            // Equality test, so any bit above 3 keeps the event from firing.
            if (frameCounter == 0xf) {
                startEvent(414, Board.height >> 1);
            }
        } else if (item.type == 6) {
            fading = false;
            if (!hintBoostActive) {
                bonusStartTime = 0;
            }
        } else if (item.type == 9) {
            cells[item.dx][item.dy].animation.setLocked(true);
        } else if (item.type == 11) {

            // For example, lastReward 160 adds 160 to totalScore, sets scoreCountUp to -160 and scoreCountUpStep to
            // 10.
            int reward = lastReward;
            totalScore += reward;
            scoreCountUp = -reward;
            scoreCountUpStep = reward >> 4;
            lastReward = 0;
        }
        else if (item.type == 12) {
            if (mode == MODE_SPEED) {
                // Deadline and bonusTime gain 3000 each, but deadline never exceeds timeLimit.
                deadline += 3000;
                bonusTime += 3000;
                if (deadline > timeLimit) {
                    deadline = timeLimit;
                }
            } else {
                // Other modes pull startTime back by 1000, floored at 0, and set boosterCharge to
                // 3.
                startTime -= 1000;
                boosterCharge = 3;
                if (startTime < 0) {
                    startTime = 0;
                }
            }
        }

        if ((item.next == null) && (item.prev == null)) {
            throw new IllegalArgumentException("ListItem: remove item not in a list");
        }

        if (item.next != null) {
            item.next.prev = item.prev;
        }

        // prev is never null for a linked item because the head precedes it.
        item.prev.next = item.next;

        // Clearing both links lets addFirstItem accept the item again.
        item.next = null;
        item.prev = null;
    }

    // Removes every scene item.
    private void clearItems() {
        // Removing every item also runs each type's removal effects, such as the counter and time
        // changes.
        SpriteEffect item = itemHead.next;
        SpriteEffect prev = null;

        while (item != null) {
            prev = item;
            item = getNext(item);
            removeItem(prev);
        }
    }

    // Inserts the item at the head of the list.
    static void addFirstItem(SpriteEffect item) {

        // A linked item is refused, so an item holds at most one place in the list.
        if ((item.next != null) || (item.prev != null)) {
            throw new IllegalArgumentException("DoublyLinkedList: addFirst item already in list");
        }

        // New items go in front, so advanceItems and drawItems visit the newest first.
        item.next = itemHead.next;
        if (item.next != null) {
            item.next.prev = item;
        }
        item.prev = itemHead;
        itemHead.next = item;
    }


    /**
     * Types 3, 11 and 12 hold 8.8 fixed-point positions and are shifted here; the others are drawn
     * at raw values. Type 6 is hidden while input 131072 is held.
     */
    private static void drawItems() {
        SpriteEffect item = itemHead.next;

        while (item != null) {
            SpriteEffect curr = item;

            switch (item.type) {
                case 2:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 3:
                    if (curr.flag == 2) {
                        curr.anim.render(curr.x >> 8, curr.y >> 8);
                        int[] pos = curr.sprite.getFramePoint(9, curr.x >> 8, curr.y >> 8, 0);
                        curr.overlay.render(pos[0], pos[1]);
                    } else {
                        curr.anim.render(curr.x >> 8, curr.y >> 8);
                    }
                    break;

                case 4:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 5:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 6:
                    if (!Input.isHeld(Input.STAR)) {
                        curr.anim.render(curr.x, curr.y);
                    }
                    break;

                case 7:
                    curr.drawNumber(curr.param, curr.x, curr.y);
                    break;

                case 8:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 9:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 10:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 11:
                    curr.drawNumber(curr.param, curr.x >> 8, curr.y >> 8);
                    break;

                case 12:
                    curr.anim.render(curr.x >> 8, curr.y >> 8);
                    break;

                case 13:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 14:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 15:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 16:
                    curr.anim.render(curr.x, curr.y);
                    break;

                default:
                    break;
            }

            item = getNext(item);
        }
    }

    // Records the current tile layout, keeping at most three frames.
    private void recordFrame() {
        // With three snapshots stored, slots 1 and 2 shift down to 0 and 1 and the new one goes
        // into slot 2.
        if (bonusLevel == 3) {
            for (int k = 0; k < 2; k++) {
                System.arraycopy(cellFlags[k + 1], 0, cellFlags[k], 0, cellFlags[k + 1].length);
            }

            bonusLevel = 2;
        }

        long flag = 0;

        for (int r = 0; r < rowCount; r++) {
            long f = 0;

            for (int c = 0; c < colCount; c++) {
                if (cellValues[r][c] >= 0) {
                    // Four bits per column, and a negative value stores 0xF. For example, value 5
                    // in column 2 gives 0x500.
                    f |= (cellValues[r][c] & 0xf) << (c << 2);
                } else {
                    f |= 0xf << (c << 2);
                }
            }

            flag = 0;

            for (int c = 0; c < colCount; c++) {
                if (cells[r][c].tile == 2) {
                    flag |= 1 << c;
                }
            }

            // Each row uses two entries, and the cursor and cellHeight take the last two, so each
            // snapshot needs at least 2 * rowCount + 2 entries.
            cellFlags[bonusLevel][r << 1] = f;
            cellFlags[bonusLevel][(r << 1) + 1] = flag;
        }

        // The cursor packs y in the low byte and x in the next; x 3 and y 5 give 0x0305.
        cellFlags[bonusLevel][cellFlags[bonusLevel].length - 2] = (cursorY & 0xff);
        cellFlags[bonusLevel][cellFlags[bonusLevel].length - 2] |= (cursorX & 0xff) << 8;
        cellFlags[bonusLevel][cellFlags[bonusLevel].length - 1] = cellHeight;

        // cellHeight is stored before this increment, so the snapshot holds the old value.
        if (cellState == 9) {
            cellHeight++;
        }

        bonusLevel++;

    }

    private static boolean hasSlotZero() {
        return 0 <= lastItemIndex;
    }

    private static boolean hasSlotTwo() {
        return 2 <= lastItemIndex;
    }

    private static boolean hasSlotOne() {
        return 1 <= lastItemIndex;
    }

    /**
     * True only in mode 1, with lastItemIndex at least 0 and cellState's ruleFlags entry lacking bit
     * 4.
     */
    private boolean canUseItem() {
        if (mode != MODE_QUEST) {
            return false;
        }

        if ((lastItemIndex == -1) || hasAnyRuleFlag(cellState, 4)) {
            return false;
        }

        if (hasSlotZero() || hasSlotTwo() || hasSlotOne()) {
            return true;
        }

        else {
            return false;
        }
    }

    private void handleMenuInput() {
        if (Input.isPressed(4112) || Input.isPressed(Input.SOFT_LEFT)) {
            // itemIndex picks the option, and itemCosts holds its cost in coins: 3, 3 or 6.
            if (itemCosts[itemIndex] <= coins) {
                coins -= itemCosts[itemIndex];
                actionTaken = true;
                switch (itemIndex) {
                    case 0:
                        shownTips |= 0x80000;
                        onStateChange(6);
                        break;
                    case 1:
                        shownTips |= 0x200000;
                        hintBoostActive = true;
                        bonusStartTime = 0;
                        flushSprites();
                        spawnHints();
                        break;
                    case 2:
                        shownTips |= 0x100000;
                        flushSprites();
                        hintBoostActive = false;
                        onPhase((byte) 1);
                        autoMode = true;
                        break;
                    default:
                        break;
                }

                setBlink(false);

                // A held cell goes back to animation state 2 unless it has become empty (-1).
                if ((lastRow != -1) && (lastCol != -1)) {
                    if (cellValues[lastRow][lastCol] != -1) {
                        cells[lastRow][lastCol].animation.setState(2);
                    }

                    lastRow = lastCol = -1;
                    dragState = 0;
                }

                dirtyFlags = 511;
                enterState(4);
            }
        } else if (Input.isPressed(32770)) {
            // This guard keeps option 0 affordable, so the search loop always ends; lastItemIndex
            // must stay within 0 to 2 to index itemCosts. For example, with coins 4 and
            // lastItemIndex 2, starting from option 1 the search skips option 2 (cost 6) and lands on
            // 0.
            if (itemCosts[0] <= coins) {
                do {
                    itemIndex = (itemIndex + 1) % (lastItemIndex + 1);
                } while (itemCosts[itemIndex] > coins);
            }
        } else if (Input.isPressed(513)) {
            if (itemCosts[0] <= coins) {
                do {
                    itemIndex--;

                    if (itemIndex < 0) {
                        itemIndex = lastItemIndex;
                    }
                } while (itemCosts[itemIndex] > coins);
            }
        } else if (Input.isPressed(524352)) {
            dirtyFlags = 511;
            enterState(4);
            setBlink(true);
        }
    }

    /**
     * The value -1 means no cell and gives false. Any other value must index the table or the
     * access throws; ruleFlags has 14 entries, gemFlags 22 and tileFlags 9.
     */
    private static boolean hasAllRuleFlags(int rule, int flag) {
        return (rule != -1) && ((ruleFlags[rule] & flag) == flag);
    }

    private static boolean hasAnyRuleFlag(int rule, int flag) {
        return (rule != -1) && ((ruleFlags[rule] & flag) != 0);
    }

    private static boolean hasAllGemFlags(int gem, int flags) {
        return (gem != -1) && ((gemFlags[gem] & flags) == flags);
    }

    public static final boolean hasAnyGemFlag(int gem, int flags) {
        return (gem != -1) && ((gemFlags[gem] & flags) != 0);
    }

    public static final boolean hasAllTileFlags(int tile, int flags) {
        return (tile != -1) && ((tileFlags[tile] & flags) == flags);
    }

    private static boolean hasAnyTileFlag(int tile, int flags) {
        return (tile != -1) && ((tileFlags[tile] & flags) != 0);
    }

    public final int getMode() {
        return mode;
    }

    // Skips the other records in the resource data and reads the short value of the first tag-3 record.
    public static int readTableValue(int group, int hint, int table, int item) {
        // Stays -1 when no tag 3 record is found or when anything throws.
        short result = -1;

        try {
            PackReader data = null;
            if (group == 1) {
                // Four entries per item; hint 0 takes the second, any other hint the third. Item 3
                // with hint 0 reads index 13.
                int offset = hint == 0 ? 1 : 2;
                data = new PackReader(bonusSprites[table][(item << 2) + offset]);

                // A tag not listed is consumed as a single byte and the scan goes on.
                while (data.available() > 0) {
                    byte tag;
                    if ((tag = (byte) data.read()) == 0) {
                        data.skip(6L);
                        continue;
                    }

                    if (tag == 1) {
                        data.skip(2L);
                        continue;
                    }

                    if (tag == 2) {
                        data.skip(5L);
                        continue;
                    }

                    if (tag == 4) {
                        data.skip(2L);
                        continue;
                    }

                    if (tag == 3) {
                        result = data.readShort();
                        break;
                    }
                }
            } else if (group == 2) {
                // Three entries per item.
                data = new PackReader(tileSprites[table][item * 3]);

                while (data.available() > 0) {
                    byte tag;
                    if ((tag = (byte) data.read()) == 0) {
                        data.skip(6L);
                        continue;
                    }

                    if (tag == 10) {
                        data.skip(6L);
                        continue;
                    }

                    if (tag == 3) {
                        result = data.readShort();
                        break;
                    }
                }
            } else if (group == 3) {
                // Two entries per item, so item must be below 12.
                data = new PackReader(frameIds[item << 1]);

                while (data.available() > 0) {
                    byte tag;
                    if ((tag = (byte) data.read()) == 0) {
                        data.skip(6L);
                        continue;
                    }

                    if (tag == 1) {
                        data.skip(2L);
                        continue;
                    }

                    if (tag == 4) {
                        data.skip(2L);
                        continue;
                    }

                    if (tag == 3) {
                        result = data.readShort();
                        break;
                    }
                }
            }

            // Any other group leaves data null; close then throws and is caught, so -1 comes back.
            data.close();
            System.gc();
        } catch (Exception e) {
        }

        return result;
    }

    private static byte[][] readByteGrid(int resource) {
        try {
            int rows = 0;
            int cols = 0;
            byte[][] grid = null;

            PackReader data = null;
            data = new PackReader(resource);
            // Layout: 4 header bytes, the column count, the row count, then rows * cols bytes row
            // by row.
            data.skip(4L);
            // The counts are signed bytes; above 127 they turn negative, array creation throws,
            // and null is returned.
            cols = (byte) data.read();
            rows = (byte) data.read();
            grid = new byte[rows][cols];

            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    grid[r][c] = (byte) data.read();
                }
            }

            return grid;
        } catch (Exception e) {
            return null;
        }
    }

    private void applyModifier(Unit scene, int mod) {
        // Values other than 6 to 9 draw nothing.
        switch (mod) {
            case 6:
                drawMessageBox(scene, 13, 399);
                break;
            case 7:
                drawMessageBox(scene, 9, 492);
                break;
            case 8:
                drawMessageBox(scene, 477, 492);
                break;
            case 9:
                drawMessageBox(scene, 14, 15);
        }

    }

    // Draws the left and right soft key captions.
    private void drawForeground() {
        Sprite spr = Assets.slots[0];
        byte tTitle = Board.leftKey;
        byte bTitle = Board.rightKey;
        int y = Board.height - 12;


        if (tTitle != -1) {
            int x = 0;
            if (tTitle == 5) {
                y = Board.height - 14;
                spr.drawFrame(7, x, y, 0);
                spr.drawFrame(8, x, y, 0);

                // Only two digits fit; from 100 on, a fixed sprite frame replaces the number.
                if (coins < 100) {
                    Board.drawNumber(coins, 16, y + 5);
                } else {
                    Sprite list = Assets.slots[18];
                    list.drawFrame(11, 19, y + 5, 0);
                }
            } else if (tTitle == 7) {
                spr.drawFrame(0, x, y, 0);

                if (blinkOn) {
                    spr.drawFrame(9, x, y, 0);
                } else {
                    spr.drawFrame(10, x, y, 0);
                }
            } else {
                spr.drawFrame(0, x, y, 0);
                // Other titles map to frame title + 2.
                spr.drawFrame(tTitle + 2, x, y, 0);
            }
        }

        // Reset because a left title of 5 lowered y.
        y = Board.height - 12;

        if (bTitle != -1) {
            int x = Board.width - 22;
            if (bTitle == 5) {
                x = Board.width;
                y = Board.height - 14;
                spr.drawFrame(7, x, y, 1);
                // x becomes Board.width - 36 here and Board.width - 35 after the increment; the
                // number sits at Board.width - 19.
                x = Board.width - 46 + 11 - 1;
                spr.drawFrame(8, x, y, 0);
                x++;

                if (coins < 100) {
                    Board.drawNumber(coins, x + 16, y + 2);
                } else {
                    Sprite list = Assets.slots[18];
                    list.drawFrame(11, x + 16 + 3, y + 2, 0);
                }
            } else if (bTitle == 7) {
                spr.drawFrame(1, x, y, 0);

                if (blinkOn) {
                    spr.drawFrame(9, x, y, 0);
                } else {
                    spr.drawFrame(10, x, y, 0);
                }
            } else {
                spr.drawFrame(1, x, y, 0);
                spr.drawFrame(bTitle + 2, x, y, 0);
            }
        }

    }
    // The board backdrop behind the gems: one plain square per playable cell, redrawn with the background.
    private void drawBoardUnderlay() {
        if ((dirtyFlags & 1) != 0) {
            Unit g = Sprite.getUnit();
            g.setColor(0x202040);
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++) {
                    if (cells[row][col].isSolidTile()) {
                        g.fillRect(boardOffsetX + col * 18, boardOffsetY + row * 18, 18, 18);
                    }
                }
            }
        }
    }

}
