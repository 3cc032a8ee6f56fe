package unnamed;

public final class BoardScreen {
  private static short[] spriteIds = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
  private static int[] cellFlags2 = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305};
  private static byte[] levelCodes = {3, 64, 5, 32, 19, 8, 3, 3, 3};
  private static short[] frameIds = {299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315,
      316, 317, 318, 319, 320, 321, 322};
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
  private int extraValue = -1;
  private byte animFrame2;
  private byte bgFrame;
  private byte animStep;
  private byte animPhase;
  private byte cellState;
  private byte cellCode;
  private int bestScore;
  private int boundsRight;
  private long timeLimit = 0;
  static int boardOffsetX = 0;
  static int boardOffsetY = 0;
  private Cell[][] cells;
  private byte[][] cellValues;
  private int[][] cellScores;
  private int rowCount = 0;
  private int colCount = 0;
  private int[] dirtyRows;
  private byte[][] cellList;
  private boolean gameOver = false;
  private int subState = -1;
  private int cursorState;
  private int idleTicks = 0;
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
  private boolean finished = false;
  private boolean actionTaken = false;
  private boolean gameOver2;
  private boolean autoMode;
  private static int bonusFlagB = 0;
  private final int[] allowedFlags = {43, 46, 44};
  private long startTime;
  private long deadline;
  private long elapsedMs;
  private long bonusTime;
  private int boosterLeft;
  private byte flagBits;
  private int cursorX;
  private int cursorY;
  private int dragX;
  private int dragY;
  private byte direction2;
  private int dragAnchor;
  private int lastRow;
  private int lastCol;
  private boolean cursorLocked;
  private int direction;
  private long blinkTime;
  private long animStart2;
  private long boosterDurationMillis;
  private Animation hintAnimation;
  private Animation cursorIcon;
  private int accumC = 0;
  private int bonusBase = 0;
  private int fillCounter = 0;
  private int clearCounter = 0;
  private int heightIndex = 0;
  private int bombMatches = 0;
  public static boolean autoPlay = false;
  private static boolean autoPlayLocked = false;
  private boolean eventSent;
  private int combo = 0;
  private int lineCountB = 0;
  private static int[] achievementCounts = new int[11];
  private Label titleText;
  private static int[] levelStars = new int[11];
  private boolean bonusGiven = false;
  private Animation closeButton;
  private byte bonusKind2;
  private long bonusMillis;
  private boolean drawBlink;
  private long bonusStartTime = 0;
  private boolean fading = false;
  private Label valueText = new Label();
  private short[] cellSpritesB;
  private boolean awaitingRetry = false;
  private int[] bitmask = new int[8];
  private int marginLeft = 4;
  private int marginTop = 4;
  private int marginRight = 4;
  private int marginBottom = 4;
  private int aiRow = -1, aiCol = -1, aiDirection = 0, aiDelayCounter = 0;
  private boolean hasGoal = false;
  private static int activeFlags = 0;
  static int activeFlags2 = 0;
  private int baseSpeed = Config.defaultSpeed;
  private static ListItem cacheHolder;

  /**
   * Loads a level over several calls, one step per call, keyed by idleTicks (0 to 15). Each step
   * sets idleTicks to the next step, so the loading work is spread across frames. Step 14 falls
   * through into 15, and 15 stays put until the key is pressed.
   */
  private void advanceStage() {
    int rowY = ((Game.screenHeight - 32) - 24) - 8;
    int l = 20;
    rowY -= l;
    short s = -1, s2 = -1;
    Game.drawRow(this.cellSpritesB, rowY, this.titleText);
    switch (this.idleTicks) {
      case 0: {
        if (this.mode == 1) {
          byte part = this.colPos;
          this.extraValue = -1;
          byte[] subpat = null, firstpat = null, secondpat = null;
          int time = -1;
          try {
            // Each part has four consecutive entries in bonusSprites. Entry +0 is this header
            // stream, +1 or +2 is the detail stream read in step 1, and +3 is the layout grid. For
            // colPos 2 these are indices 8 to 11.
            DataStream dataStream = new DataStream(bonusSprites[this.selectedIndex][(part << 2) + 0]);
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
                case (byte) 0x5: {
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
                case (byte) 0x6: {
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
                case (byte) 0x7: {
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
                case (byte) 0x8: {
                  dataStream.skip(1L);
                  break;
                }
                // The payload is seven bytes: one skipped, a four-byte time, then two skipped.
                case (byte) 0x9: {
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
          s = bonusSprites[this.selectedIndex][(this.colPos << 2) + 3];
        } else {
          switch (this.mode) {
            case 2:
              // tileSprites holds three entries per colPos: +0 detail stream, +1 layout grid, +2
              // preset cell values.
              s = tileSprites[this.selectedIndex][this.colPos * 3 + 1];
              s2 = tileSprites[this.selectedIndex][this.colPos * 3 + 2];
              break;
            case 0:
              // effectIds and frameIds hold two entries per index: the odd one is the layout grid
              // and the even one is the detail stream used in step 1.
              s = effectIds[(this.lastKey << 1) + 1];
              break;
            case 3:
              s = frameIds[(this.colPos << 1) + 1];
              break;
          }
        }
        byte[][] gridMap;
        if ((gridMap = this.readByteGrid(s)) != null) {
          int mapHeight = gridMap.length;
          int mapWidth = gridMap[0].length;
          this.rowCount = mapHeight;
          this.colCount = mapWidth;
          this.cells = new Cell[this.rowCount][this.colCount];
          this.cellValues = new byte[this.rowCount][this.colCount];
          this.cellScores = new int[this.rowCount][this.colCount];
          this.dirtyRows = new int[this.rowCount];
          // Centers the board using 18-pixel cells. With screenWidth 240 and 8 columns the offset
          // is (240 - 144) >> 1 = 48.
          boardOffsetX = (Game.screenWidth - this.colCount * 18) >> 1;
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
        if (s2 != -1)
          this.cellValues = this.readByteGrid(s2);
        this.bonusD = 0;
        this.bonusCount2 = 0;
        for (int row = 0; row < this.rowCount; row++) {
          for (int col = 0; col < this.colCount; ++col) {
            byte tile = gridMap[row][col];
            this.cells[row][col] = new Cell(row, col);
            this.cells[row][col].tile = tile;
            this.cellScores[row][col] = 0;
            // Tiles with bit 32 are counted in bonusD. In mode 0 with dirX 0 or 3 they are turned
            // into tile 0 instead.
            if (hasAllMoves(tile, 32)) {
              if (this.mode != 0 || this.dirX != 0 && this.dirX != 3) {
                ++this.bonusD;
                // The event is queued only when the bit is set in activeFlags and clear in
                // activeFlags2. The +9 offset is half the 18-pixel cell width.
                if ((activeFlags & 0x4000) != 0 && (activeFlags2 & 0x4000) == 0) {
                  int[] event = new int[3];
                  event[0] = 16384;
                  event[1] = this.cells[row][col].x + 9;
                  event[2] = this.cells[row][col].y + 9;
                  this.enqueueEvent(event);
                }
              } else
                this.cells[row][col].tile = 0;
            } else {
              if (!hasAllMoves(tile, 4))
                continue;
              if ((activeFlags & 0x40000) != 0 && (activeFlags2 & 0x40000) == 0) {
                int[] event = new int[3];
                event[0] = 262144;
                event[1] = this.cells[row][col].x + 9;
                event[2] = this.cells[row][col].y + 9;
                this.enqueueEvent(event);
              }
            }
          }
        }
        this.idleTicks = 1;
        break;
      }
      case 1: {
        short s3 = -1;
        if (this.mode == 1) {
          // endCol 2 picks the alternate detail stream at +2 instead of +1.
          int sc = (this.endCol == 2) ? 2 : 1;
          s3 = bonusSprites[this.selectedIndex][(this.colPos << 2) + sc];
        } else {
          switch (this.mode) {
            case 2:
              s3 = tileSprites[this.selectedIndex][this.colPos * 3];
              break;
            case 0:
              s3 = effectIds[this.lastKey << 1];
              break;
            case 3:
              s3 = frameIds[this.colPos << 1];
              break;
          }
        }
        short s4 = s3;
        // These fields are reset to -1 so that anything the stream leaves out can be recognised
        // afterwards.
        this.animFrame2 = -1;
        this.bgFrame = -1;
        this.animStep = -1;
        this.animPhase = -1;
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
          DataStream dataStream = new DataStream(s4);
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
              case (byte) 0x0: {
                short[] pattern = new short[4];
                pattern[0] = (short) dataStream.readShort();
                pattern[1] = (short) dataStream.readShort();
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
              case (byte) 0x1: {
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
              case (byte) 0x2: {
                int[] gameMode = new int[3];
                gameMode[0] = (byte) dataStream.read();
                gameMode[1] = -1;
                gameMode[2] = dataStream.readInt();
                gridSizeMap = gameMode;
                break;
              }
              case (byte) 0x3: {
                dataStream.skip(8L);
                break;
              }
              case (byte) 0x4: {
                // The stream gives seconds, so 90 becomes 90000 ms.
                int kind = dataStream.readShort() * 1000;
                time = kind;
                break;
              }
              case (byte) 0xA: {
                int[] gameMode = new int[3];
                gameMode[0] = (byte) dataStream.read();
                gameMode[1] = (byte) dataStream.read();
                gameMode[2] = dataStream.readInt();
                gridSizeMap = gameMode;
                break;
              }
              case (byte) 0xB: {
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
              case (byte) 0xC: {
                dataStream.skip(4L);
                break;
              }
              case (byte) 0xD: {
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
          this.animFrame2 = (byte) frameMap[0];
          this.bgFrame = (byte) frameMap[1];
          this.animStep = (byte) frameMap[4];
          this.animPhase = (byte) frameMap[5];
          if (this.mode == 0) {
            // In mode 0, dirX (0..3) selects a row of three ints in initMap and dirY selects the
            // column. For example dirX 2, dirY 1 reads index 7.
            this.cellState = directionCodes[this.dirX];
            this.bestScore = initMap[3 * this.dirX + this.dirY];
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
              if (hasAllFlags(this.cellState, 4))
                this.cellState = 0x3;
            }
            this.cellCode = (byte) gridSizeMap[1];
            this.bestScore = gridSizeMap[2];
          }
          // Adds 30% to the stream time: 60000 ms becomes 78000 ms.
          this.timeLimit = time * 130L / 100L;
          if (this.mode == 2) {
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
          if (this.mode == 3) {
            // Mode 3 always uses state 13, whatever the stream said.
            this.cellState = (byte) 13;
          }
        } catch (Exception exception) {
          System.out.println("exc in mapping :" + exception);
        }
        this.idleTicks = 2;
        break;
      }
      // Sorts cellList rows into bags by type bits. Bit 0x20 goes to top items. Bit 0x1 goes to
      // base items, and those that also have 0x8 go to fill items as well. Bit 0x2 is checked
      // separately, so a row can also land in extra items.
      case 2: {
        if (this.mode != 2) {
          int baseCount = 0, extraCount = 0, fillCount = 0, topCount = 0;
          byte[][] baseItems = null;
          byte[][] extraItems = null;
          byte[][] fillItems = null;
          byte[][] topItems = null;
          for (int i = 0; i < this.cellList.length; ++i) {
            if (hasAllTypes(this.cellList[i][0], 0x20)) {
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
            } else if (hasAllTypes(this.cellList[i][0], 0x1)) {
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
              if (hasAllTypes(this.cellList[i][0], 0x8)) {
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
            if (hasAllTypes(this.cellList[i][0], 0x2)) {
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
                if (hasAllMoves(this.cells[i][j].tile, 0x4)) {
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
            int startCol = Math.abs(Game.random.nextInt()) % spacing;
            int prevRow = -1;
            for (int i = 0; i < topCount; i++) {
              int row;
              int col;
              // pick a free cell in the top three rows, spread across the width
              do {
                row = Math.abs(Game.random.nextInt()) % 3;
                col = startCol + i * width / topCount;
                if (prevRow != row) {
                  col += Math.abs(Game.random.nextInt()) % spacing - (spacing >> 1);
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
              if ((activeFlags & 0x400) != 0 && (activeFlags2 & 0x400) == 0) {
                int[] event = new int[3];
                event[0] = 1024;
                event[1] = this.cells[row][col].x + 9;
                event[2] = this.cells[row][col].y + 9;
                this.enqueueEvent(event);
              }
            }
          }
          this.fillBag(baseItems);
          this.resolveBoard();
          // extraItems are loaded only after resolveBoard has run on the base bag.
          this.fillBag(extraItems);
        }
        // Runs for every mode, so mode 2 shows its preset values.
        for (int row = 0; row < this.rowCount; row++) {
          for (int col = 0; col < this.colCount; ++col) {
            this.cells[row][col].setPose(this.cellValues[row][col]);
          }
        }
        this.idleTicks = 3;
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
        if (this.idleTicks == 3) {
          byte[] header = DataStream.readHeader(6);
          Game.levelTables[2] = Timer.create(DataStream.readCount(5), header);
          // The mask is cleared first so that only this level's slots count as needed.
          for (int i3 = 0; i3 < this.bitmask.length; i3++) {
            this.bitmask[i3] = 0;
          }
          this.markBit(0x51);
          this.markBit(0x6);
          this.markBit(0x0);
          this.markBit(0x0e);
          this.markBit(0x10);
          this.markBit(0x56);
          this.markBit(0x11);
          this.markBit(0x12);
          this.markBit(0x0d);
          this.markBit(0x21);
          this.markBit(0x29);
          this.markBit(0x24);
          this.markBit(0x49);
          this.markBit(0x4f);
          for (int i3 = 0; i3 < this.cellList.length; ++i3) {
            // Cell types map to slots from 0x2a upward, so type 3 becomes 0x2d.
            this.markBit(0x2a + this.cellList[i3][0]);
          }
          this.bgFrame = 0;
          this.animPhase = (byte) (this.colPos * 3);
          if (this.mode == 0) {
            this.animFrame2 = 0x18;
            this.animStep = 0x1e;
          } else if (this.mode == 3) {
            this.animFrame2 = 0x18;
            this.animStep = 0x1f;
          } else if (this.mode == 2) {
            this.animFrame2 = (byte) (0x13 + this.selectedIndex);
            this.animStep = 0x4e;
            // In mode 2 animPhase is (selectedIndex * 6 + colPos) * 2. selectedIndex 1 with colPos
            // 2 gives 16.
            this.animPhase = (byte) ((this.selectedIndex * 6 + this.colPos) << 1);
          } else {
            this.animFrame2 = (byte) (0x13 + this.selectedIndex);
            this.animStep = (byte) (0x19 + this.selectedIndex);
          }
          this.markBit(this.animFrame2);
          this.markBit(this.animStep);
          this.markBit(0x20);
          boolean hasF = false;
          for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
              hasF = hasAllMoves(this.cells[row][col].tile, 4);
              if (hasF) {
                // Setting row and col to their limits ends both loops at the first match, so hasF
                // keeps that match.
                row = this.rowCount;
                col = this.colCount;
              }
            }
          }
          if (hasF) {
            this.markBit(0x22);
          }
          hasF = false;
          for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
              hasF = hasAnyMove(this.cells[row][col].tile, 24);
              if (hasF) {
                row = this.rowCount;
                col = this.colCount;
              }
            }
          }
          if (hasF) {
            this.markBit(0x25);
            this.markBit(0x28);
          }
          hasF = false;
          for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
              hasF = hasAnyMove(this.cells[row][col].tile, 64);
              if (hasF) {
                row = this.rowCount;
                col = this.colCount;
              }
            }
          }
          if (hasF) {
            this.markBit(0x27);
          }
          if (this.bonusD > 0) {
            this.markBit(0x23);
          }
          if (this.colTotal > 0) {
            this.markBit(0x40);
            this.markBit(0x41);
          }
          if (hasAnyFlag(this.cellState, 0x4000 | 0x80)) {
            this.markBit(0xf);
          }
          if (hasLockFlag()) {
            this.markBit(0x26);
            if (hasAnyFlag(this.cellState, 0x400)) {
              this.markBit(0x4a);
            } else if (hasAnyFlag(this.cellState, 0x800)) {
              this.markBit(0x4b);
            } else if (hasAnyFlag(this.cellState, 0x1000)) {
              this.markBit(0x4c);
            }
          }
          bonusFlagB = Game.getRandomSeed();
          if (canUseItem()) {
            this.markBit(0x0b);
          }
          if (hasSlotTwo()) {
            this.markBit(0x0c);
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
        } else if (this.idleTicks >= 4 && this.idleTicks < 11) {
          // load the next block of eleven marked slots
          int block = this.idleTicks - 4;
          int si = block * 0xB;
          int ei = (block + 1) * 0xB;
          for (int slot = si; slot < ei; ++slot) {
            if (this.isBitSet(slot)) {
              this.ensureTable(slot);
              // Clearing the bit after loading makes each slot load only once.
              this.clearBit(slot);
            }
          }
        } else if (this.idleTicks == 11) {
          int block = this.idleTicks - 4;
          int si = block * 0xB;
          int ei = 0x58;
          for (int slot = si; slot < ei; ++slot) {
            if (this.isBitSet(slot)) {
              this.ensureTable(slot);
              this.clearBit(slot);
            }
          }
        }
        this.idleTicks++;
        break;
      }
      case 12:
        Game.resetMenu();
        // The menu sprites are requested only once per run, tracked by Game.menuInitialized.
        if (!Game.menuInitialized) {
          Game.requestSprite((short) 1);
          Game.requestSprite((short) 0x7);
          Game.requestSprite((short) 0x8);
          Game.requestSprite((short) 0x9);
          Game.requestSprite((short) 0xc);
          Game.requestSprite((short) 0xd);
          Game.requestSprite((short) 0xf);
          Game.menuInitialized = true;
        }
        this.idleTicks = 13;
        break;
      case 13:
        this.idleTicks = 14;
        break;
      case 14:
        // Only mode 1 without endCol 2 asks Game.isUnlocked. Every other case starts with
        // awaitingRetry true.
        if (this.mode == 1 && this.endCol != 2)
          this.awaitingRetry = Game.isUnlocked(this.selectedIndex, 1);
        else
          this.awaitingRetry = true;
        this.hasGoal = false;
        this.bonusKind2 = -1;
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
        this.bonusA = 0;
        this.frameCounter = 0;
        this.bonusCount2 = 0;
        this.coinCount = 0;
        this.direction = -1;
        this.eventSent = false;
        this.subState = -1;
        this.accumC = 0;
        this.bonusBase = 0;
        this.bonusB = 0;
        this.bonusC = 0;
        this.fillCounter = 0;
        this.clearCounter = 0;
        this.heightIndex = 0;
        this.bombMatches = 0;
        if (this.mode != 2) {
          // start the cursor on a usable cell in the lower right quarter
          do {
            // cursorY is a column and cursorX a row, both drawn from the lower-right quarter. With
            // 8 columns, cursorY is 4..6. This needs at least four rows and columns, otherwise the
            // modulus is zero. Picking repeats until the cell is not clear and its animation has a
            // frame.
            this.cursorY = (this.colCount >> 1) + Math.abs(Game.random.nextInt()) % (this.colCount / 2 - 1);
            this.cursorX = (this.rowCount >> 1) + Math.abs(Game.random.nextInt()) % (this.rowCount / 2 - 1);
          } while (this.cells[this.cursorX][this.cursorY].isClear()
              || this.cells[this.cursorX][this.cursorY].animation.currentFrame() == -1);
        }
        this.direction2 = 0;
        this.dragAnchor = 0;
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
        this.animStart2 = 0;
        this.fading = false;
        this.autoMode = false;
        this.gameOver2 = false;
        this.finished = false;
        this.cursorLocked = false;
        this.drawBlink = false;
        this.deadline = 12000;
        this.elapsedMs = 0;
        this.bonusTime = 0;
        this.bonusGiven = false;
        this.actionTaken = false;
        this.bonusCounter = Game.getBonusTimer();
        bonusFlagB = Game.getRandomSeed();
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
        if (this.mode == 2) {
          // Three rows of 2 * rowCount + 2 entries, so 9 rows gives 20.
          this.cellFlags = new long[3][(this.rowCount << 1) + 2];
          this.bonusLevel = 0;
          this.cellHeight = 0;
        } else if (this.mode == 3) {
          // elapsedMs was just reset, so the label starts as "00:00". 125000 ms would read
          // "02:05".
          int gp = Math.max(0, (int) (this.elapsedMs / 1000L));
          int minutes = gp / 60;
          int sec = gp % 60;
          this.valueText =
              new Label(
                  ""
                      + (minutes < 10 ? "0" : "")
                      + minutes
                      + ":"
                      + (sec < 10 ? "0" : "")
                      + sec);
        }
        this.flagBits = 0;
        if (hasAllFlags(this.cellState, 0x80)) {
          this.flagBits |= 0x1;
          this.flagBits |= 0x2;
        }
        if (hasAnyFlag(this.cellState, 0x5)) {
          this.flagBits |= 0x4;
        }
        if (hasSpecialPattern()) {
          this.flagBits |= 0x8;
        }
        if (this.bonusD > 0) {
          this.flagBits |= 0x10;
        }
        this.setBlink(false);
        this.onPhase((byte) -1);
        this.resetHold((byte) 0);
        // One holder is reused across levels, and its chain is cut here.
        if (cacheHolder == null)
          cacheHolder = new ListItem();
        cacheHolder.next = null;
        this.closeButton = new Animation();
        this.hintAnimation = new Animation();
        if (hasAllFlags(this.cellState, 0x80))
          this.cursorIcon = new Animation();
        // There is no break here, so the first waiting frame runs in this same call.
        this.idleTicks = 15;
      case 15:
        Game.setSpriteTarget((byte) 0, (byte) -1);
        if (Input.isPressed(0x1000 | 0x0030)) {
          this.enterState(3);
        }
        break;
      default:
        break;
    }
    // Runs on every call, whatever step was taken.
    Game.flushFrame();
  }
}
