package unnamed;

public final class BoardScreen {

    private static short spriteIds[] = { 0x2181, 0x2183, 0x0584, 0x0984, 0x1184, 0x21A1, 0x2189, 0x2191, 0x21C1, 0x0200, 0x0200, 0x0200, 0x0200, 0x6180, };

    private static int cellFlags2[] = { 0x000F, 0x000F, 0x000F, 0x0007, 0x0007, 0x0112, 0x0052, 0x0112, 0x0007, 0x0007, 0x0007, 0x0007, 0x0007, 0x000F, 0x0007, 0x0012, 0x0082, 0x0112, 0x0131, 0x0131, 0x0131, 0x0131 };

    private static byte levelCodes[] = { 3, 64, 5, 32, 19, 8, 3, 3, 3 };

    private static short frameIds[] = { 299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322, };

    private static short effectIds[] = { 413, 414, 415, 416, 417, 418, 419, 420, };

    private byte mode = -1;

    private byte dirX = -1;

    private byte dirY = -1;

    private boolean paused = false;

    private byte cellState;

    private byte cellCode;

    private int boardOffsetX;

    private int boardOffsetY;

    private int boardExtent;

    private long timeLimit = 0L;

    static int sharedCounter = 0;

    //cells列表
    private Character[][] cells;

    private byte[][] cellValues;

    private int[][] cellScores;

    private int rowCount = 0;

    private int colCount = 0;

    // 刷新区域标志
    private static int dirtyFlags = 511;

    private int state;

    private int cursorState;

    private int bonusCounter = 0;

    private int bonusB = 0;

    private int scrollOffset = -16;

    private int frameCounter = 0;

    private int baseSlot = 0;

    private int bonusLevel;

    private int cellHeight;

    // 最近三帧的方块布局记录
    private long[][] cellFlags;

    private boolean blinkOn = false;

    private boolean actionTaken = false;

    private boolean gameOver2;

    private boolean autoMode;

    private static int bonusFlagA = 0;

    private static int bonusFlagB = 0;

    private final int[] allowedFlags = {43, 46, 44};

    private final int[] delays = {3, 3, 6};

    private long startTime;

    private long deadline;

    private long bonusTime;

    private int cursorX;

    private int cursorY;

    private int holdCount;

    private int lastRow;

    private int lastCol;

    private byte boosterCharge;

    private int accumA = 0;

    private int accumB = 0;

    private int accumC = 0;

    private long bonusStartTime = 0L;

    private boolean fading = false;

    private static int activeFlags = 0;

    static int activeFlags2 = 0;

    private int lastReward = 0;

    private int baseSpeed = GameConfig.defaultSpeed;

    // 场景物件双向链表的头节点
    private static ListItem cacheHolder;

    // 推进所有场景物件的动画，并移除已结束的物件
    private void advanceItems() {
        // Walks from the first real item after the head; cacheHolder must be set before any tick.
        ListItem item = cacheHolder.next;
        ListItem prev = null;
        ListItem curr;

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

                        // 第一段动画结束后切换到第二段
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

                    // 动画播完后重播，直到累计8次且dy为0
                    if (!curr.anim.playing) {
                        curr.counter++;
                        if (curr.counter >= 8 && curr.dy == 0) {
                            curr.active = false;
                        }else {
                            curr.anim.play(Assets.slots[curr.frameIndex], curr.mode, true, false);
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
            item = nextItem(item);

            // 移除已结束的场景物件
            if (!prev.active) {
                removeItem(prev);
            }
        }
    }

    // 从双向链表中移除物件，并按物件类型做收尾处理
    private void removeItem(ListItem item) {
        ListItem tmp = null;

        // Per-type effects run first, even when the check below then throws for an unlinked item.
        if (item.type == 1) {
            bonusCounter++;

            if ((activeFlags & 0x1000) != 0 && (activeFlags2 & 0x1000) == 0) {
                startMenu(4096, false);
            }
        } else if (item.type == 3) {
            // One bit per param offset from baseSlot; reaching 0xF needs offsets 0 to 3 all
            // removed. Java masks the shift count to five bits.
            frameCounter |= 1 << (item.param - baseSlot);

            // Equality test, so any bit above 3 keeps the event from firing.
            if (frameCounter == 0xf) {
                startEvent(414, GameView.screenHeight >> 1);
            }
        } else if (item.type == 6) {
            fading = false;
            if (!gameOver2) {
                bonusStartTime = 0;
            }
        } else if (item.type == 9) {
            cells[item.dx][item.dy].animation.setFlagged(true);
        } else if (item.type == 11) {

            // For example, lastReward 160 adds 160 to accumC, sets accumA to -160 and accumB to
            // 10.
            int reward = lastReward;
            accumC += reward;
            accumA = -reward;
            accumB = reward >> 4;
            lastReward = 0;
        }
        else if (item.type == 12) {
            if (mode == 3) {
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

        tmp = item;

        if (tmp.next != null) {
            tmp.next.prev = tmp.prev;
        }

        // prev is never null for a linked item because the head precedes it.
        tmp.prev.next = tmp.next;

        // Clearing both links lets addFirstItem accept the item again.
        tmp.next = null;
        tmp.prev = null;
    }

    // 移除所有场景物件
    private void clearItems() {
        // Removing every item also runs each type's removal effects, such as the counter and time
        // changes.
        ListItem item = cacheHolder.next;
        ListItem prev = null;

        while (item != null) {
            prev = item;
            item = nextItem(item);
            removeItem(prev);
        }
    }

    // 将物件插入链表头部
    static void addFirstItem(ListItem item) {

        // A linked item is refused, so an item holds at most one place in the list.
        if ((item.next != null) || (item.prev != null)) {
            throw new IllegalArgumentException("DoublyLinkedList: addFirst item already in list");
        }

        // New items go in front, so advanceItems and drawItems visit the newest first.
        item.next = cacheHolder.next;
        if (item.next != null) {
            item.next.prev = item;
        }
        item.prev = cacheHolder;
        cacheHolder.next = item;
    }


    /**
     * Types 3, 11 and 12 hold 8.8 fixed-point positions and are shifted here; the others are drawn
     * at raw values. Type 6 is hidden while input 131072 is held.
     */
    private static void drawItems() {
        ListItem item = cacheHolder.next;

        while (item != null) {
            ListItem curr = item;

            switch (item.type) {
                case 2:
                    curr.anim.render(curr.x, curr.y);
                    break;

                case 3:
                    if (curr.flag == 2) {
                        curr.anim.render(curr.x >> 8, curr.y >> 8);
                        int[] pos = curr.sprite.findFrame(9, curr.x >> 8, curr.y >> 8, 0);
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
                    if (!Input.isHeld(131072)) {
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

            item = nextItem(item);
        }
    }

    // 记录当前方块布局，最多保留三帧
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
        return 0 <= bonusFlagB;
    }

    private static boolean hasSlotTwo() {
        return 2 <= bonusFlagB;
    }

    private static boolean hasSlotOne() {
        return 1 <= bonusFlagB;
    }

    /**
     * True only in mode 1, with bonusFlagB at least 0 and cellState's spriteIds entry lacking bit
     * 4.
     */
    private boolean canUseItem() {
        if (mode != 1) {
            return false;
        }

        if ((bonusFlagB == -1) || hasAnyFlag(cellState, 4)) {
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
        if (Input.isPressed(4112) || Input.isPressed(32)) {
            // bonusFlagA picks the option, and delays holds its cost in bonusCounter: 3, 3 or 6.
            if (delays[bonusFlagA] <= bonusCounter) {
                bonusCounter -= delays[bonusFlagA];
                actionTaken = true;
                switch (bonusFlagA) {
                    case 0:
                        activeFlags2 |= 0x80000;
                        onStateChange(6);
                        break;
                    case 1:
                        activeFlags2 |= 0x200000;
                        gameOver2 = true;
                        bonusStartTime = 0;
                        flushSprites();
                        spawnHints();
                        break;
                    case 2:
                        activeFlags2 |= 0x100000;
                        flushSprites();
                        gameOver2 = false;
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
                    holdCount = 0;
                }

                dirtyFlags = 511;
                enterState(4);
            }
        } else if (Input.isPressed(32770)) {
            // This guard keeps option 0 affordable, so the search loop always ends; bonusFlagB
            // must stay within 0 to 2 to index delays. For example, with bonusCounter 4 and
            // bonusFlagB 2, starting from option 1 the search skips option 2 (cost 6) and lands on
            // 0.
            if (delays[0] <= bonusCounter) {
                do {
                    bonusFlagA = (bonusFlagA + 1) % (bonusFlagB + 1);
                } while (delays[bonusFlagA] > bonusCounter);
            }
        } else if (Input.isPressed(513)) {
            if (delays[0] <= bonusCounter) {
                do {
                    bonusFlagA--;

                    if (bonusFlagA < 0) {
                        bonusFlagA = bonusFlagB;
                    }
                } while (delays[bonusFlagA] > bonusCounter);
            }
        } else if (Input.isPressed(524352)) {
            dirtyFlags = 511;
            enterState(4);
            setBlink(true);
        }
    }

    /**
     * The value -1 means no cell and gives false. Any other value must index the table or the
     * access throws; spriteIds has 14 entries, cellFlags2 22 and levelCodes 9.
     */
    private static boolean hasAllFlags(int cellChar, int flag) {
        return (cellChar != -1) && ((spriteIds[cellChar] & flag) == flag);
    }

    private static boolean hasAnyFlag(int cellChar, int flag) {
        return (cellChar != -1) && ((spriteIds[cellChar] & flag) != 0);
    }

    private static boolean hasAllTypes(int cellChar, int flags) {
        return (cellChar != -1) && ((cellFlags2[cellChar] & flags) == flags);
    }

    public static final boolean hasAnyType(int cellChar, int flags) {
        return (cellChar != -1) && ((cellFlags2[cellChar] & flags) != 0);
    }

    public static final boolean hasAllMoves(int cellChar, int flags) {
        return (cellChar != -1) && ((levelCodes[cellChar] & flags) == flags);
    }

    private static boolean hasAnyMove(int cellChar, int move) {
        return (cellChar != -1) && ((levelCodes[cellChar] & move) != 0);
    }

    public final int getState() {
        return mode;
    }

    // 在资源数据中跳过其他记录，读出第一条类型3记录中的short值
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

    private void applyModifier(Scene scene, int mod) {
        // Values other than 6 to 9 draw nothing.
        switch (mod) {
            case 6:
                drawHeaderList(scene, 13, 399);
                break;
            case 7:
                drawHeaderList(scene, 9, 492);
                break;
            case 8:
                drawHeaderList(scene, 477, 492);
                break;
            case 9:
                drawHeaderList(scene, 14, 15);
        }

    }

    // 绘制左右两侧的软键标题
    private void drawHud() {
        Layer spr = Assets.slots[0];
        byte tTitle = GameView.leftTitle;
        byte bTitle = GameView.rightTitle;
        int y = GameView.screenHeight - 12;


        if (tTitle != -1) {
            int x = 0;
            if (tTitle == 5) {
                y = GameView.screenHeight - 14;
                spr.place(7, x, y, 0);
                spr.place(8, x, y, 0);

                // Only two digits fit; from 100 on, a fixed sprite frame replaces the number.
                if (bonusCounter < 100) {
                    GameView.drawNumber(bonusCounter, 16, y + 5);
                } else {
                    Layer list = Assets.slots[18];
                    list.place(11, 19, y + 5, 0);
                }
            } else if (tTitle == 7) {
                spr.place(0, x, y, 0);

                if (blinkOn) {
                    spr.place(9, x, y, 0);
                } else {
                    spr.place(10, x, y, 0);
                }
            } else {
                spr.place(0, x, y, 0);
                // Other titles map to frame title + 2.
                spr.place(tTitle + 2, x, y, 0);
            }
        }

        // Reset because a left title of 5 lowered y.
        y = GameView.screenHeight - 12;

        if (bTitle != -1) {
            int x = GameView.screenWidth - 22;
            if (bTitle == 5) {
                x = GameView.screenWidth;
                y = GameView.screenHeight - 14;
                spr.place(7, x, y, 1);
                // x becomes screenWidth - 36 here and screenWidth - 35 after the increment; the
                // number sits at screenWidth - 19.
                x = GameView.screenWidth - 46 + 11 - 1;
                spr.place(8, x, y, 0);
                x++;

                if (bonusCounter < 100) {
                    GameView.drawNumber(bonusCounter, x + 16, y + 2);
                } else {
                    Layer list = Assets.slots[18];
                    list.place(11, x + 16 + 3, y + 2, 0);
                }
            } else if (bTitle == 7) {
                spr.place(1, x, y, 0);

                if (blinkOn) {
                    spr.place(9, x, y, 0);
                } else {
                    spr.place(10, x, y, 0);
                }
            } else {
                spr.place(1, x, y, 0);
                spr.place(bTitle + 2, x, y, 0);
            }
        }

    }
}
