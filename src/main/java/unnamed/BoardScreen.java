package unnamed;

public final class BoardScreen
{
  private boolean levelLoaded = false;

  private static short[] spriteIds = { 8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960 };
  private static int[] cellFlags2 = { 15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305 };
  private static byte[] levelCodes = { 3, 64, 5, 32, 19, 8, 3, 3, 3 };
  private static short[][] bonusSprites = { { 189, 190, 191, 192, 189, 193, 194, 195, 189, 196, 197, 198, 189, 199, 200, 201, 189, 202, 203, 204, 189, 205, 206, 207 }, { 208, 209, 210, 211, 208, 212, 213, 214, 208, 215, 216, 217, 208, 218, 219, 220, 208, 221, 222, 223, 208, 224, 225, 226, 208, 227, 228, 229 }, { 230, 231, 232, 233, 230, 234, 235, 236, 230, 237, 238, 239, 230, 240, 241, 242, 230, 243, 244, 245, 230, 246, 247, 248, 230, 249, 250, 251 }, { 252, 253, 254, 255, 252, 256, 257, 258, 252, 259, 260, 261, 252, 262, 263, 264, 252, 265, 266, 267, 252, 268, 269, 270, 252, 271, 272, 273 }, { 274, 275, 276, 277, 274, 278, 279, 280, 274, 281, 282, 283, 274, 284, 285, 286, 274, 287, 288, 289, 274, 290, 291, 292, 274, 293, 294, 295, 274, 296, 297, 298 } };
  private static short[] frameIds = { 299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322 };
  private static short[][] tileSprites = { { 323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336, 337, 338, 339, 340 }, { 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358 }, { 359, 360, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376 }, { 377, 378, 379, 380, 381, 382, 383, 384, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394 }, { 395, 396, 397, 398, 399, 400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412 } }; private short[] iconSpriteIds = { 152, 153, 154, 155 }; private static byte[] directionCodes = { 0, 1, 6, 3 };
  private static short[] effectIds = { 413, 414, 415, 416, 417, 418, 419, 420 };

  private byte mode = -1;
  private byte selectedIndex = -1;
  private byte colPos = -1;
  private byte endCol = -1;
  private byte dirX = -1;
  private byte dirY = -1;
  private byte lastKey = -1;
  private boolean paused = false;
  private int extraValue = -1;
  private byte animFrame2;
  private byte bgFrame;
  private byte animStep;
  private byte animPhase;
  private byte cellState;
  private byte cellCode;
  private int bestScore;
  private int boundsLeft;
  private int boundsTop;
  private int boundsRight;
  private int boundsBottom;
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
  private int bagCount = 0;
  private static int dirtyFlags = 511;
  private boolean gameOver = false;
  private int state;
  private int phase;
  private int subState = -1;
  private int cursorState;
  private byte action;
  private int idleTicks = 0;
  private byte diagonal = 0;
  private int stepCounter;
  private int bonusCounter = 0;
  private int comboCount = 0;
  private int bonusA = 0;
  private int bonusB = 0;
  private int bonusC = 0;
  private int bonusD = 0;
  private int bonusCount2 = 0;
  private int colTotal = 0;
  private int coinCount = 0;
  private int scrollOffset = -16;
  private int frameCounter = 0;
  private int baseSlot = 0;
  private int bonusLevel;
  private int cellHeight;
  private long[][] cellFlags;
  private Menu activeMenu = null;
  private Menu rightPanel = null;
  private boolean finished = false;
  private byte hoverIndex = -1;
  private boolean blinkOn = false;
  private boolean actionTaken = false;
  private boolean gameOver2;
  private boolean autoMode;
  private static int bonusFlagA = 0;
  private static int bonusFlagB = 0;
  private final int[] allowedFlags = { 43, 46, 44 };
  private final int[] delays = { 3, 3, 6 };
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
  private byte animFrame3;
  private byte direction2;
  private int dropX;
  private int lastRow;
  private int lastCol;
  private int dropY;
  private int clearX;
  private int clearY;
  private boolean cursorLocked;
  private int direction;
  private int bonusLevel2 = 0;

  private int dropMode = 0;

  private int targetRow;

  private int targetCol;

  private int targetX;
  private int targetY;
  private int promptTextId = -1;
  private int startCol = -1;

  private int endRow = -1;
  private int nextRow;
  private int nextCol;
  private int chainCount;
  private byte boosterType;
  private byte blinkMode;
  private long blinkTime;
  private long animStart2;
  private long boosterDurationMillis;
  private byte boosterCharge;
  private Animator hintAnimation;
  private Animator cursorIcon;
  private int accumA = 0;
  private int accumB = 0;
  private int accumC = 0;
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
  private int bonusKind;
  private int bonusAmount;
  private int bonusValue;
  private boolean hasFocus = false;
  private int cursorX2 = -1;
  private int cursorY2 = -1;
  private static int[] achievementIds = { 314, 489, 490, 316, 360, 361, 362, 363, 364, 365, 317 };
  private static int[] achievementCounts = new int[11];
  private int hintStage = 0;
  private int rewardStage = 0;
  private int dataSize = 0;
  private EncodedText titleText;
  private static int[] levelScores = { 263, 264, 265, 262 }; private static int[] levelStars = new int[11];

  private boolean bonusGiven = false;
  private Animator closeButton;
  private byte bonusKind2;
  private int bonusCount = 0;
  private long bonusMillis;
  private boolean drawBlink;
  private long bonusStartTime = 0L;
  private int[] hintCells;
  private int[] bridgeList;
  private boolean fading = false;

  private static final int[] boosterSpriteIds = { 10, 398, 13, 57, 58, 477, 9 };

  private final int[] optionIds = { 23, 24, 358 };
  private final String[] itemNames = { "One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop" };
  private static boolean forceMode;
  private static boolean hintsEnabled;
  private int menuIndex = 0;
  private int helpIndex = 0;
  private EncodedText scratchText = new EncodedText();
  private EncodedText valueText = new EncodedText();

  private short[] cellSpritesA = null;
  private short[] cellSpritesB;
  private EncodedText hintText = null;
  private int iconId;
  private short[] cellSpritesC = null;

  private boolean awaitingRetry = false;

  private boolean hasBonusItem = false;
  private int[] bitmask = new int[8];

  private int[] keyBuffer;
  private int keyCount = 0;

  private int marginLeft = 4; private int marginTop = 4; private int marginRight = 4; private int marginBottom = 4;

  private int aiRow = -1; private int aiCol = -1; private int aiDirection = 0; private int aiDelayCounter = 0; private int aiDelay = 5;

  private boolean hasGoal = false;

  public static boolean debugMode = false;
  private int actionKind = -1;
  private static int[] colorPalette = { 14079257, 15254373, 12690982, 12761116, 15570483 };
  private EncodedText debugText;
  private short[] buttonRect;
  private int rowHeight;
  private short[] smokeSprites;
  private int smokeCount;
  private short[] bannerSprites;
  private static int activeFlags = 0;
  static int activeFlags2 = 0;
  private static int buttonState = 0;
  private static boolean isMenuOpen = false;
  private static int iconId2 = -1;

  private static EncodedText font;
  private boolean isInitialSizeSet = true;
  private int hudX = 0;
  private int anchorX = Config.defaultAnchorX; private int hudSide = 1;
  private int animFrame = -1;
  private int animIndex = 1;
  private int boxWidth = 0;
  private int boxHeight = 0;
  private int cursorCol = 0;
  private int cursorRow = 0;
  private int gridFlags = 0;
  private int difficulty = 2;
  private int boxY = 70;
  private boolean flashing = false;
  private int delay = 0;
  private static int animState = 0;
  private static int eventMask = 0;
  private int[][] eventQueue = new int['\n'][];
  private int mapRevision = 0;
  private static int bonusCheckState = 0;
  private EncodedText bonusLabel = null;
  private EncodedText infoText = null;
  private static int pendingReward = 0;
  private int bonusThreshold = 0;
  private short[] scoreMultipliers = { 100, 60, 30, 10, 5, 3, 2, 1 };
  private short[] rewardScale = { 0, 1, 2, 3, 4, 5, 8, 10, 12, 15, 20, 22, 25, 30, 35, 0, 40, 0, 45, 0, 50, 0, 55, 0, 60 };
  private short[] scoreTable = { 50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800 };
  private short[] costTable = { 1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50 };
  private short[] rewardItems = { -1, -2, 479, -2, 349, -2, 479, -2, 350, -2, 479, -2, 351, -2, 479, -1, 352, -1, 479, -1, 353, -1, 479, -1, 354, -1, 479, -1, 355 };

  private int lastReward = 0;
  private int slideStep = 0;
  private int fadeOutTime = 40;
  private int baseSpeed = Config.defaultSpeed;
  private int centerY = 0;

  private static ResourceCache cacheHolder;

  private int[] flagMasks = { 131072, 131072, 2048, 512, 8192, 1024, 131072 };
  private int flagMaskCount = flagMasks.length;
  private int maskIndex = 0;

  /**
   * font is static, so each new instance replaces the one every other instance uses.
   */
  public BoardScreen() { this.debugText = new EncodedText(""); font = new EncodedText(""); enterState(1); }

  /**
   * Reads the three values of record dirX from the pack picked by index, then keeps the one at
   * position r. index must be 0..3 (8 effect ids, read at even slots), r 0..2 and c 0..3, or the
   * array reads below throw.
   */
  public final void loadLevel(byte difficulty, byte c, byte r, byte index)
  {
    this.mode = 0;
    this.dirX = c;
    this.dirY = r;
    this.lastKey = index;
    this.colPos = index;
    this.selectedIndex = -1;
    int[] values = new int[3];
    try {
      Object placeholder = null;
      // The pack id is taken at even slots: index 3 reads effectIds[6].
      PackReader stream = new PackReader(effectIds[(this.lastKey << 1)]);

      int entry = 0;
      boolean done = false;

      // Walk the records until the entry matching dirX yields its three values.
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
          // Records with opcode 11 are counted in file order. Only the dirX-th one (0-based) is
          // read, as three 32-bit ints.
          if (entry == this.dirX) {
            values[0] = stream.readInt32();
            values[1] = stream.readInt32();
            values[2] = stream.readInt32();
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
    // so bonusAmount becomes 0.
    this.bonusAmount = values[r];
    this.boundsTop = iconSpriteIds[c];
    this.boundsLeft = -1;
    this.boundsRight = 318;
  }

  /**
   * Fills boundsLeft/boundsTop/boundsRight from the first opcode-3 record of the sprite pack that
   * mode selects. Modes other than 1..3 only store the four arguments.
   */
  public final void loadSpriteData(byte mode, byte selectedIndex, byte colPos, byte endCol)
  {
    this.mode = mode;
    this.selectedIndex = selectedIndex;
    this.colPos = colPos;
    this.endCol = endCol;
    switch (this.mode) {
    case 1:
      try {
        Object placeholder = null;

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
            this.boundsLeft = stream.readInt16();
            // For this one combination the stored top value is skipped and replaced by 517. Left
            // and right are still read from the file.
            if ((this.selectedIndex == 2) && (this.endCol == 1)) {
              stream.skip(2L);
              this.boundsTop = 517;
            } else {
              this.boundsTop = stream.readInt16();
            }
            this.boundsRight = stream.readInt16();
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
    case 2:
      try
      {
        Object placeholder = null;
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
            this.boundsLeft = stream.readInt16();
            this.boundsTop = stream.readInt16();
            this.boundsRight = stream.readInt16();
            break;
          }
        }
        stream.close();
        System.gc();
        return;
      } catch (Exception exception1) {
        return;
      }
    case 3:
      try { Object placeholder = null;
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
            this.boundsLeft = stream.readInt16();
            this.boundsTop = stream.readInt16();
            this.boundsRight = stream.readInt16();
            break;
          }
        }
        stream.close();
        System.gc();
      }
      catch (Exception exception2) {
      }
      // In mode 3 boundsLeft always ends at -1, even after a successful read. Only top and right
      // come from the file.
      this.boundsLeft = -1;
      break;
    default:
      break;
    }
  }

  /**
   * activeFlags and bonusCheckState are static, so this resets them for every instance, not just
   * this one.
   */
  public final void startBoosterEffect()
  {
    this.actionKind = -1;
    bonusCheckState = 0;
    activeFlags = 0;

    // The first two tests add nothing, so this branch runs only when mode == 1.
    if ((this.mode != 3) && (this.mode != 0) && (this.mode == 1)) {
      if ((selectedIndex == 0) && (endCol == 0) && (colPos == 0)) {
        activeFlags = 6398;
        // -255 is ~254, so this clears bits 1..7 of activeFlags2 and keeps bit 0 and everything
        // above bit 7.
        activeFlags2 &= -255;
      }
      else {
        activeFlags = 4185600;
      }
    }
    // The state change comes last, so the new state starts with the flags set above.
    enterState(2);
  }

  private void resetGame() {
    // 511 sets all nine low bits of the shared dirty mask. It must be set before
    // startBoosterEffect and advanceStage run.
    dirtyFlags = 511;
    startBoosterEffect();
    this.idleTicks = 0;
    advanceStage();
  }

  public final void onTick() {
    // The dirty mask is fully set again on every tick, whatever the state. Only state 4 moves on,
    // to state 6.
    dirtyFlags = 511; if (this.state == 4)
      enterState(6);
  }
}
