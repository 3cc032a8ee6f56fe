package unnamed;

import java.io.*;
import javax.microedition.rms.RecordStore;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The engine: the full-screen canvas with the game thread, and the static state the menu and the board share.
public final class Board extends Canvas implements Runnable {

    static int width, height;
    static Random random = new Random();
    static Timer[] fonts = new Timer[3];        // 0 normal, 1 alternate, 2 big (board only)
    /**
     * Both stay at -1 until a screen sets them through setSoftKeys.
     */
    static byte leftKey = -1, rightKey = -1;    // soft-key labels (sprite 0, frame key + 2), -1 hidden
    static boolean frameFlag;                   // set by a screen that just painted a full background
    static MIDlet midlet;
    static Board canvas;
    static GameMenuScreen menu;                 // the screen shown: menu or board, never both
    static BoardScreen board;
    // hand-over from the board to the menu
    static byte cursorMode = -1;                // menu state to open after loading
    static byte hintState = -1;                 // 9 = show the unlock / result flow
    static byte selectionKind = -1;             // option just unlocked, blinks on the area screen
    // screen change asked for during a frame, done at the start of the next:
    // 1 start a level (kind, row, slot, option), 2 quick game (quickGoal/quickBoard/quickDifficulty), 3 back to the menu
    private static byte request, reqKind, reqRow, reqSlot, reqOption;
    /**
     * 50 ms per frame, a target of 20 frames a second.
     */
    private static final int FRAME_MS = 50;

    private Image buffer;                       // persistent back buffer: the board repaints only dirty layers
    private Graphics gfx;
    private Thread thread;
    /**
     * Written by the platform's callbacks and read by the game thread, hence volatile.
     */
    private volatile boolean running, hidden, pauseAsked;

    Board() {
        setFullScreenMode(true);
        canvas = this;
        // Without key-repeat events from the device, Input makes its own repeats.
        Input.autoRepeat = !hasRepeatEvents();
    }

    static void setSoftKeys(byte left, byte right) {
        leftKey = left;
        rightKey = right;
    }

    static void setFrameFlag(boolean full) {
        frameFlag = full;
    }

    // Show the back buffer as it is now (before a long step). Safe inside a render.
    static void flush() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    static void freeMemory() {
        System.gc();
    }

    // Leave the menu for a quest (1), puzzle (2) or speed (3) level.
    static void startGame(byte kind, byte row, byte slot, byte option) {
        reqKind = kind;
        reqRow = row;
        reqSlot = slot;
        reqOption = option;
        request = 1;
    }

    // Store the quick-game choice and start it.
    static void setAll(byte goal, byte difficulty, byte boardId) {
        quickGoal = goal;
        quickDifficulty = difficulty;
        quickBoard = boardId;
        request = 2;
    }

    // The board hands back; cursorMode (and hintState) tell the menu where to go.
    static void returnToMenu() {
        request = 3;
    }

    private static void switchScreen() {
        byte r = request;
        // Cleared before the switch, so a request made while the new screen is built waits for the
        // next frame.
        request = 0;
        if (r == 3) {
            // The board is dropped and memory collected before the menu is built, so both screens'
            // art is never held at once.
            board = null;
            freeMemory();
            Assets.loadFonts();     // font 1 was dropped for the level
            menu = new GameMenuScreen(false);
            menu.setState((byte) 0);
        } else if (r != 0) {
            if (menu != null) {
                // Drops the menu's art, font 1 among it, before the level loads its own.
                menu.releaseResources();
            }
            menu = null;
            BoardScreen b = new BoardScreen();
            if (r == 1) {
                b.loadSpriteData(reqKind, reqRow, reqSlot, reqOption);
            } else {
                // The quick game loads as kind 0, with the values stored by setAll.
                b.loadLevel((byte) 0, quickGoal, quickDifficulty, quickBoard);
            }
            b.startLevel();
            // Assigned only after startLevel, so frame never sees a half-started board.
            board = b;
        }
    }

    void init() {
        // Waits up to 40 × 25 ms = 1 s for the canvas to show, so the full-screen size is known
        // before the buffer is made.
        for (int i = 0; i < 40 && !isShown(); i++) {
            sleep(25);
        }
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        gfx = buffer.getGraphics();
        // The save is read first because it holds the language picked below.
        load();
        languageCount = Timer.languageCount();
        // -1 means no language was chosen yet, so Timer's default stays.
        if (getLanguage() != -1) {
            Timer.setLanguage(getLanguage());
        }
        Assets.loadFonts();
        Assets.loadSlot(0);
        Assets.loadSlot(6);
        Assets.loadSlot(81);    // the logo comes with the menu's first loading step (Assets.loadPrimary)
        track = new SoundTrack(this);
        menu = new GameMenuScreen(true);
        menu.setState((byte) 0);
    }

    void start() {
        // Only the first call starts a thread; stop leaves the field set, so a later start does
        // nothing.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    void stop() {
        // The loop ends after its current frame and sleep; the thread is not interrupted.
        running = false;
        if (track != null) {
            track.running = false;
        }
    }

    // Called when the game loses the screen: the board goes to its pause menu, the sound stops.
    void pause() {
        // Only a flag: the game thread handles it at the start of its next turn, not on the
        // calling thread.
        pauseAsked = true;
    }

    public void run() {
        // Loading runs on the game thread, not in the platform callback.
        init();
        long last = System.currentTimeMillis();
        while (running) {
            long t = System.currentTimeMillis();
            // milliseconds; capped so a stall or a pause does not eat a level's time
            long delta = Math.min(t - last, 250);
            last = t;
            if (pauseAsked) {
                pauseAsked = false;
                if (board != null) {
                    // Done on the game thread before the frame, so it never runs in the middle of
                    // update or paint.
                    board.onTick();
                }
                stopSound();
            }
            // While hidden no frame is drawn; the capped delta limits the jump when frames resume.
            if (!hidden) {
                try {
                    frame(delta);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A 30 ms frame sleeps 20 ms; a 60 ms frame still sleeps 5 ms so other threads get
            // time.
            sleep(Math.max(5, FRAME_MS - (System.currentTimeMillis() - t)));
        }
    }

    void frame(long delta) {
        // Keys are latched before the switch, so a new screen sees this frame's input.
        Input.latch();
        switchScreen();
        Unit u = Sprite.getUnit();
        u.graphics = gfx;
        // Screens may leave the clip narrowed; every frame starts with the full screen.
        gfx.setClip(0, 0, width, height);
        if (board != null) {
            board.update(delta);
            board.paint(u);
        } else {
            menu.updateFrame(delta);
            menu.render(u);
            // The menu may narrow the clip; the soft-key labels need the whole screen.
            gfx.setClip(0, 0, width, height);
            GameMenuScreen.drawSoftKeyLabels();
        }
        // The flag lasts for the one frame in which a screen set it.
        frameFlag = false;
        repaint();
        // Waits until paint has copied the buffer, so the next frame does not draw into it while
        // it is shown.
        serviceRepaints();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        // Before init has made the buffer the screen is painted black.
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    protected void showNotify() {
        hidden = false;
    }

    protected void hideNotify() {
        hidden = true;
        // Keys held when the screen is lost would otherwise stay down.
        Input.clear();
        pause();
    }

    protected void keyPressed(int k) {
        Input.keyPressed(Input.bits(this, k));
        // Read once: the game thread can replace or clear menu at any time.
        GameMenuScreen m = menu;
        if (m != null) {
            m.forwardKeyToDialog(k);
        }
    }

    protected void keyRepeated(int k) {
        Input.keyRepeated(Input.bits(this, k));
    }

    protected void keyReleased(int k) {
        Input.keyReleased(Input.bits(this, k));
    }

    // ---- progress, options and save ----
    // Rows (areas) 0-4; quest options 0 silver, 1 hidden, 2 gold; kinds 1 quest, 2 puzzle, 3 speed.
    static int languageCount = 1;               // number of languages
    static byte language = -1;                  // -1 = none chosen yet
    static byte playKind = 1, questRow, puzzleRow, questOption;
    static byte quickGoal, quickBoard, quickDifficulty; // quick-game choice (written by setAll)
    static short lastRank;                      // rank 0..5 of the last game
    /**
     * -1 in an entry means no record yet.
     */
    static int[] achievementCounts = new int[11];
    // per quest level (opt 2 at +40, silver/hidden share 0..39; row * 8 + slot): stars | 8 = done
    static byte[] quest = new byte[80];
    /**
     * Row 4, option 2 is bit 14; 15 bits in all.
     */
    static int rowsDone, visited;               // bit row * 3 + option
    /**
     * Row 4, slot 5 is bit 29, so the 30 puzzles fit in one int.
     */
    static int puzzlesDone, puzzleRows;         // bit row * 6 + slot; bit row = puzzle area opened
    static byte speedCount;                     // speed levels cleared 0..12
    static byte[] speedStars = new byte[12];
    static int coins, rewards, modeFlags;
    static byte newReward = -1, endKind;
    // gold thresholds of the achievements (GameMenuScreen.medalThresholds); bits 2, 7, 9 count down
    static final int[] GOLD = {120, 150, 100, 3, 15, 7, 200000, 5, 300, 30, 30};

    static byte getLanguage() { return language; }
    static void selectLanguage(byte l) { language = l; }
    static void setPlayKind(byte k) { playKind = k; }
    static byte getPlayKind() { return playKind; }
    static void setQuestRow(byte r) { questRow = r; }
    static byte getQuestRow() { return questRow; }
    static void setPuzzleRow(byte r) { puzzleRow = r; }
    static byte getPuzzleRow() { return puzzleRow; }
    static void setQuestOption(byte o) { questOption = o; }
    static byte getQuestOption() { return questOption; }
    static byte getQuickGoal() { return quickGoal; }
    static byte getQuickBoard() { return quickBoard; }
    static byte getQuickDifficulty() { return quickDifficulty; }

    /**
     * Silver and hidden share one entry; row 2, slot 3, gold gives 40 + 19 = 59.
     */
    private static int questIndex(int row, int slot, int opt) { return (opt == 2 ? 40 : 0) + row * 8 + slot; }

    private static int bitCount(int v) {
        int n = 0;
        // Each pass clears the lowest set bit: 0b1011 takes 3 passes.
        for (; v != 0; v &= v - 1) n++;
        return n;
    }

    // Levels in a row: quest 6, 7, 7, 7, 8; puzzle 6.
    static int countOf(int row, int kind) { return kind != 1 ? 6 : row == 0 ? 6 : row == 4 ? 8 : 7; }

    /**
     * Quest gives 6 + 7 + 7 + 7 + 8 = 35; puzzle gives 30.
     */
    static int countOfSlots(int kind) {
        int n = 0;
        for (int r = 0; r < 5; r++) n += countOf(r, kind);
        return n;
    }

    // Row completed in option opt.
    static boolean isRowDone(int row, int opt) { return row >= 0 && opt >= 0 && opt < 3 && (rowsDone >> row * 3 + opt & 1) != 0; }

    // Quest stage of a row: 0 silver, 1 hidden (silver done), 2 gold open (silver and hidden done).
    static byte getOptionKind(int row) { return (byte) (!isRowDone(row, 0) ? 0 : isRowDone(row, 1) ? 2 : 1); }

    static boolean isLevelDone(int row, int slot, int opt) { return (quest[questIndex(row, slot, opt)] & 8) != 0; }
    static short getLevelStars(int row, int slot, int opt) { return (short) (quest[questIndex(row, slot, opt)] & 7); }

    static short getRowStars(int row, int opt) {
        int n = 0;
        for (int i = countOf(row, 1); --i >= 0; ) n += getLevelStars(row, i, opt);
        return (short) n;
    }

    // Quest end: stars kept at their best, rank shown on the results panel.
    static void setQuestRank(int row, int slot, int opt, int rank) {
        int i = questIndex(row, slot, opt);
        // Only a better rank is kept, and the done bit 8 is preserved; ranks up to 7 fit the three
        // low bits.
        if (rank > (quest[i] & 7)) quest[i] = (byte) (quest[i] & 8 | rank);
        lastRank = (short) rank;
        endKind = 1;
        checkStars();
    }

    static void markLevelDone(int row, int slot, int opt) { quest[questIndex(row, slot, opt)] |= 8; }

    // Marks the row done in opt once all its levels are; true only the first time.
    static boolean markRowDone(int row, int slot, int opt) {
        for (int i = countOf(row, 1); --i >= 0; )
            if (!isLevelDone(row, i, opt)) return false;
        // Read before the bit is set, so only the call that completes the row returns true.
        boolean first = !isRowDone(row, opt);
        rowsDone |= 1 << row * 3 + opt;
        return first;
    }

    // slot -1: the whole row is done in opt (the hidden find); else one level.
    static void updateProgress(int row, int slot, int opt) {
        if (slot >= 0) {
            markLevelDone(row, slot, opt);
            return;
        }
        // Sets the row bit without marking any level, then grants reward 4 + row × 3 + opt.
        rowsDone |= 1 << row * 3 + opt;
        // Row 4, option 2 gives 18, so quest rewards use 4..18.
        award(4 + row * 3 + opt);
    }

    // Grants the rewards of every option the last quest row has completed.
    static void showPending() {
        for (int t = 0; t < 3; t++)
            if (isRowDone(questRow, t)) award(4 + questRow * 3 + t);
    }

    static int getQuestProgress() {
        int n = 0;
        // Counts the done bit of all 80 entries, gold ones included.
        for (int i = 0; i < 80; i++) n += quest[i] >> 3 & 1;
        return n;
    }

    static int getTotalStars() {
        int n = 0;
        for (int i = 0; i < 80; i++) n += quest[i] & 7;
        for (int i = 0; i < 12; i++) n += speedStars[i];
        return n;
    }

    static boolean isUnlocked(int i) { return (visited >> i & 1) != 0; }
    static void unlock(int i) { visited |= 1 << i; }

    // Per-kind flags: b true = intro shown, b false = completion hint shown.
    static void setModeFlag(int k, boolean b) { modeFlags |= 1 << (b ? k : k + 4); }
    static boolean hasModeFlag(int k, boolean b) { return (modeFlags >> (b ? k : k + 4) & 1) != 0; }

    // Puzzles.
    static boolean isPuzzleSolved(int row, int slot) { return (puzzlesDone >> row * 6 + slot & 1) != 0; }
    static int getPuzzleProgress() { return bitCount(puzzlesDone); }
    /**
     * 63 keeps the six bits of that row.
     */
    private static boolean rowSolved(int row) { return (puzzlesDone >> row * 6 & 63) == 63; }
    // A puzzle area also opens (outside the quest rule) once the previous one is solved.
    static boolean isPuzzleRowOpen(int row) { return (puzzleRows >> row & 1) != 0 || row > 0 && rowSolved(row - 1); }

    // Puzzle solved: records and saves it, returns the slot.
    static int solvePuzzle(int row, int slot) {
        puzzlesDone |= 1 << row * 6 + slot;
        // 30 = 5 rows × 6 puzzles, all of them.
        if (getPuzzleProgress() >= 30) award(19);
        save();
        return slot;
    }

    static boolean isPuzzleRowSolved(int row, int slot) { return rowSolved(row); }

    // Next unsolved puzzle of the row after slot.
    static byte nextUnsolvedPuzzle(int row, int slot) {
        // Looks at the next slots in turn, wrapping from 5 to 0; with all solved the same slot
        // comes back.
        for (int i = 1; i <= 6; i++)
            if (!isPuzzleSolved(row, (slot + i) % 6)) return (byte) ((slot + i) % 6);
        return (byte) slot;
    }

    // Speed mode.
    static int getSpeedCount() { return speedCount; }
    static short getSpeedStars(int i) { return speedStars[i]; }

    static void setSpeedRank(int level, int rank) {
        if (rank > speedStars[level]) speedStars[level] = (byte) rank;
        lastRank = (short) rank;
        endKind = 3;
        checkStars();
    }

    static void setSpeedCleared(int level) {
        // speedCount is the highest cleared level + 1; replaying a lower level changes nothing.
        if (level >= speedCount) speedCount = (byte) (level + 1);
        if (speedCount >= 12) award(20);
    }

    // Coins and power-ups: one power-up per row whose silver is done, at most 3; returns count - 1.
    static int getCoins() { return coins; }
    static void setCoins(int n) { coins = n; }

    static int getPowerUpLevel() {
        int n = 0;
        for (int r = 0; r < 5; r++) if (isRowDone(r, 0)) n++;
        // -1 while no row has its silver done, otherwise 0..2.
        return Math.min(n, 3) - 1;
    }

    // Achievements: keep each record's best (lowest for bits 2, 7, 9); -1 = nothing this game.
    static void setStats(int[] s) {
        boolean gold = true;
        for (int i = 0; i < 11; i++) {
            int v = s[i], c = achievementCounts[i];
            // 0x284 has bits 2, 7 and 9 set: for those records lower is better.
            boolean low = (0x284 >> i & 1) != 0;
            // The first value or a better one replaces the record; -1 from this game leaves it
            // alone.
            if (v != -1 && (c == -1 || (low ? v < c : v > c))) achievementCounts[i] = c = v;
            // Gold needs every kept record at its threshold, not only those of this game.
            gold &= c != -1 && (low ? c <= GOLD[i] : c >= GOLD[i]);
        }
        if (gold) award(22);
    }

    // Rewards 0-3 quick game at rank 5 per quickGoal; 4 + row * 3 + option quest completions;
    // 19 all puzzles; 20 all speed levels; 21 every star; 22 every achievement at gold.
    static boolean hasReward(int i) { return (rewards >> i & 1) != 0; }
    static int getNewReward() { return newReward; }

    private static void award(int i) {
        if (!hasReward(i)) {
            rewards |= 1 << i;
            // Only the latest new reward is kept for display.
            newReward = (byte) i;
        }
    }

    private static void checkStars() {
        // (35 × 2 + 12) × 5 = 410: 5 stars for each quest level in its two entries and each speed
        // level.
        if (getTotalStars() >= (countOfSlots(1) * 2 + 12) * 5) award(21);
    }

    // End-of-game check after the result is stored; only a quick game stores none of its own.
    static void checkRewards() {
        // endKind stays 0 only if no quest or speed result was stored since the last check.
        if (endKind == 0 && lastRank >= 5 && quickGoal >= 0 && quickGoal < 4) award(quickGoal);
        // Reset so the next game starts as a quick game unless it stores its own result.
        endKind = 0;
    }

    static void resetQuest() {
        quest = new byte[80];
        rowsDone = visited = coins = 0;
        questRow = questOption = 0;
        newReward = -1;
    }

    static void reset() {
        resetQuest();
        puzzlesDone = puzzleRows = rewards = modeFlags = 0;
        speedCount = 0;
        speedStars = new byte[12];
        // -1 marks each record as not yet set.
        for (int i = 0; i < 11; i++) achievementCounts[i] = -1;
        playKind = 1;
        puzzleRow = 0;
    }

    // Cheats: complete an option in every row (with its rewards), open puzzles / speed levels.
    private static void unlockAll(int opt) {
        for (int r = 0; r < 5; r++) {
            // The hidden option has no per-level marks, only the row bit.
            if (opt != 1)
                for (int i = countOf(r, 1); --i >= 0; ) markLevelDone(r, i, opt);
            rowsDone |= 1 << r * 3 + opt;
            award(4 + r * 3 + opt);
        }
        // Rewards granted here are not shown as new.
        newReward = -1;
    }

    static void unlockAllSilver() { unlockAll(0); }
    static void unlockAllHidden() { unlockAll(1); }
    static void unlockAllGold() { unlockAll(2); }
    /**
     * 31 sets the bits of all five puzzle rows.
     */
    static void unlockAllPuzzles() { puzzleRows = 31; }
    /**
     * Never lowers a count already higher.
     */
    static void unlockAllSpeed() { speedCount = (byte) Math.max(speedCount, 11); }

    static void unlockAllAchievements() {
        // Each record equals its gold threshold, which setStats counts as gold.
        System.arraycopy(GOLD, 0, achievementCounts, 0, 11);
        award(22);
        newReward = -1;
    }

    // Record 1 of RecordStore "save"; the layout is in the order written here.
    static void save() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            // Version 1; load rejects any other first byte.
            o.writeByte(1);
            o.writeByte(language);
            o.writeBoolean(soundOn);
            o.writeBoolean(vibrationOn);
            o.writeBoolean(tipsOn);
            // Nine bytes, read back by load in the same order.
            o.write(new byte[] {playKind, questRow, puzzleRow, questOption, quickGoal, quickBoard, quickDifficulty, speedCount, newReward});
            o.write(quest);
            o.write(speedStars);
            int[] v = {rowsDone, visited, puzzlesDone, puzzleRows, coins, rewards, modeFlags};
            // 7 progress ints, then the 11 achievement records. Total size: 1 + 1 + 3 + 9 + 80 +
            // 12 + 18 × 4 = 178 bytes.
            for (int i = 0; i < 18; i++) o.writeInt(i < 7 ? v[i] : achievementCounts[i - 7]);
            byte[] d = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // The first record added to a fresh store gets id 1, which later saves overwrite.
            if (rs.getNumRecords() == 0) rs.addRecord(d, 0, d.length);
            else rs.setRecord(1, d, 0, d.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Start-up: defaults, then the saved record if there is a valid one.
    static void load() {
        // Defaults come first, so a missing, short or unreadable record leaves a fresh game.
        reset();
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            byte[] d = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            // 178 is the size written by save; a shorter record is skipped before anything is
            // read.
            if (d == null || d.length < 178 || d[0] != 1) return;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(d));
            // Skips the version byte checked above.
            in.skip(1);
            language = in.readByte();
            soundOn = in.readBoolean();
            vibrationOn = in.readBoolean();
            tipsOn = in.readBoolean();
            byte[] s = new byte[9];
            in.readFully(s);
            playKind = s[0]; questRow = s[1]; puzzleRow = s[2]; questOption = s[3];
            quickGoal = s[4]; quickBoard = s[5]; quickDifficulty = s[6]; speedCount = s[7]; newReward = s[8];
            in.readFully(quest);
            in.readFully(speedStars);
            rowsDone = in.readInt();
            visited = in.readInt();
            puzzlesDone = in.readInt();
            puzzleRows = in.readInt();
            coins = in.readInt();
            rewards = in.readInt();
            modeFlags = in.readInt();
            // Every field must be read in the order save writes it.
            for (int i = 0; i < 11; i++) achievementCounts[i] = in.readInt();
        } catch (Exception e) {
        }
    }

    // ---- sound, vibration and tips options ----
    static SoundTrack track; // set by init: track = new SoundTrack(this)
    static boolean soundOn = true, vibrationOn = true, tipsOn = true;
    static boolean soundsPreloaded;

    // Asks the sound thread to play sound id, loops times (-1 = forever); nothing while sound is off.
    static void playSound(short id, int loops) {
        SoundTrack t = track;
        if (!soundOn || t == null) {
            return;
        }
        // The same lock as stopSound and resumeMusic, so a request is never changed halfway.
        synchronized (t) {
            // the same request is still waiting, or that music already plays
            if (id == t.currentTrack && loops == t.loopCount && (t.trackId < 0 || loops < 0 && isSoundPlaying(id))) {
                return;
            }
            t.loopCount = loops;
            t.currentTrack = id;
            // trackId -1 marks the request as pending, here and in resumeMusic.
            t.trackId = -1;
        }
    }

    static void stopSound() {
        SoundTrack t = track;
        if (t != null) {
            synchronized (t) {
                t.stop();
            }
        }
    }

    static boolean isSoundPlaying(int id) {
        try {
            return track != null && track.isTrackPlaying(id);
        } catch (RuntimeException e) {
            return false; // the player was being closed by the sound thread
        }
    }

    // Option 23.
    static boolean isSoundOn() {
        return soundOn;
    }

    static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stopSound();
        }
    }

    // Option 24.
    static boolean isVibrationOn() {
        return vibrationOn;
    }

    static void setVibrationOn(boolean on) {
        vibrationOn = on;
    }

    static void vibrate(int ms) {
        if (vibrationOn) {
            ResourceCache.getInstance().vibrate(ms);
        }
    }

    // Option 358: the tutorial pop-ups.
    static boolean areTipsEnabled() {
        return tipsOn;
    }

    static void setTipsEnabled(boolean on) {
        tipsOn = on;
    }

    // Reads the data of a sound ahead of its first use.
    static void preloadSound(short id) {
        ResourceCache.getInstance().preload(id);
    }

    // Leaving the menu: stops the menu music.
    static void resetMenu() {
        stopSound();
    }

    // Stops the player but keeps the request, so resumeMusic can start looping music again.
    static void pauseMusic() {
        if (track != null) {
            SoundTrack.player.stop();
        }
    }

    static void resumeMusic() {
        SoundTrack t = track;
        if (t != null) {
            synchronized (t) {
                // Only looping music that is still requested but not playing is asked for again.
                if (soundOn && t.currentTrack >= 0 && t.loopCount < 0 && t.trackId >= 0 && !isSoundPlaying(t.currentTrack)) {
                    t.trackId = -1;
                }
            }
        }
    }

    // Number in the HUD digit font (slot 18: frames 0-9 digits, 10 ':', 11 '+', 12 '.', 13 '-').
    static void drawNumber(long n, int x, int y) {
        drawDigits(String.valueOf(n), x, y);
    }

    // A digit string such as "02:15" in the HUD digit font; other characters leave a gap.
    static void drawDigits(String s, int x, int y) {
        Sprite f = Assets.slots[18];
        if (f == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any other character maps to -1 and is not drawn.
            int k = c >= '0' && c <= '9' ? c - '0' : c == ':' ? 10 : c == '+' ? 11 : c == '.' ? 12 : c == '-' ? 13 : -1;
            if (k >= 0) {
                f.drawFrame(k, x, y, 0);
            }
            // A character without a frame advances by the width of digit 0; only the low 8 bits of
            // a width count.
            x += f.frameWidths[k < 0 ? 0 : k] & 0xFF;
        }
    }

    // Repeats one frame of a slot along len pixels, across (horiz) or down, cut at the end.
    static void drawStrip(int slot, int frame, int len, boolean horiz, int x, int y) {
        Sprite s = Assets.slots[slot];
        // Vertical strips step by frame height; a step of 0 (slot not loaded) draws nothing and
        // ends the method.
        int step = s == null ? 0 : horiz ? s.getFrameWidth(frame) : s.getFrameHeight(frame, 0);
        if (step <= 0) {
            return;
        }
        Graphics g = Sprite.getUnit().graphics;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (horiz) {
            // clipRect intersects with the current clip, so the strip also stays inside the
            // caller's clip, restored below.
            g.clipRect(x, cy, len, ch);
        } else {
            g.clipRect(cx, y, cw, len);
        }
        // len 50, step 16 draws at 0, 16, 32 and 48; the last copy is cut at 50.
        for (int o = 0; o < len; o += step) {
            s.drawFrame(frame, horiz ? x + o : x, horiz ? y : y + o, 0);
        }
        g.setClip(cx, cy, cw, ch);
    }


    // ---- text boxes: a layout is Timer.wrapText's short[]; its last slot holds the first visible line ----

    private static EncodedText boxTitle = new EncodedText(), boxText = new EncodedText();
    private static EncodedText message;
    private static int messageX;

    // Width taken by a box icon: frame iconId of the icon sheet in slot 9, if it is there.
    private static int iconWidth(boolean hasIcon, int iconId) {
        Sprite s = hasIcon && iconId >= 0 ? Assets.slots[9] : null;
        // Icon width plus 4 px of space; an iconId past the sheet's frames takes no room.
        return s != null && iconId < s.frameWidths.length ? s.getFrameWidth(iconId) + 4 : 0;
    }

    private static void boxFont(int font) {
        if (font >= 0 && fonts[font] != null) {
            Timer.setFont(fonts[font]);
        }
    }

    // Wraps text id textId for a w-wide box; font is an index into fonts, -1 keeps the current font.
    static short[] buildLayout(int w, int h, int titleId, int textId, int font, boolean hasIcon, int iconId) {
        return buildLayout(w, h, null, Timer.loadText(textId, boxText), font, 0, hasIcon, iconId);
    }

    // The margin of 12 leaves room for help and about, which draw their box 8 px narrower.
    static short[] buildLayout(int w, int h, EncodedText title, EncodedText text, int font, int unused, boolean hasIcon, int iconId) {
        boxFont(font);
        return Timer.wrapText(text, null, w - 12 - iconWidth(hasIcon, iconId), (short) 124);
    }

    // As above; with format set, "\0" in the text is replaced by arg.
    static short[] buildLayout(int w, int h, int titleId, int textId, int font, int unused, boolean format, String arg) {
        EncodedText t = Timer.loadText(textId, boxText);
        // A null arg is replaced by an empty string.
        return buildLayout(w, h, null, format ? t.formatText(arg == null ? "" : arg) : t, font, 0, false, -1);
    }

    // Draws a box: fill bg and border if fill, a title band, the icon, and the visible body lines
    // (align 0 = centred, otherwise left). tail is not used.
    static void drawLayout(Unit g, int x, int y, int w, int h, short[] lay, int titleId, int textId, int font,
                           int bg, int border, int align, boolean hasIcon, int iconId, boolean fill, boolean tail) {
        drawLayout(g, x, y, w, h, lay, titleId < 0 ? null : Timer.loadText(titleId, boxTitle), Timer.loadText(textId, boxText),
                   font, bg, border, align, hasIcon, iconId, fill);
    }

    static void drawLayout(Unit g, int x, int y, int w, int h, short[] lay, int titleId, int textId, int font, int unused,
                           int bg, int border, int align, boolean format, String arg, boolean fill, boolean tail) {
        EncodedText t = Timer.loadText(textId, boxText);
        drawLayout(g, x, y, w, h, lay, titleId < 0 ? null : Timer.loadText(titleId, boxTitle),
                   format ? t.formatText(arg == null ? "" : arg) : t, font, bg, border, align, false, -1, fill);
    }

    static void drawLayout(Unit g, int x, int y, int w, int h, short[] lay, EncodedText title, EncodedText text, int font,
                           int bg, int border, int align, boolean hasIcon, int iconId, boolean fill) {
        boxFont(font);
        int lh = Timer.fontHeight();
        if (fill) {
            g.setColor(bg);
            g.fillRect(x, y, w, h);
            g.setColor(border);
            g.drawRect(x, y, w - 1, h - 1);
        }
        int top = y;
        if (title != null) {
            g.setColor(border);
            g.fillRect(x, y, w, lh + 2);
            Timer.drawText(title, x + (w >> 1), y + 1, Graphics.TOP | Graphics.HCENTER);
            top += lh + 2;
        }
        int iw = iconWidth(hasIcon, iconId);
        if (iw > 0) {
            Assets.slots[9].drawFrame(iconId, x + 2, top, 0);
        }
        if (lay == null) {
            return;
        }
        // Body lines that fit below the title: h 60 and lh 12 give top = y + 14 and 46 / 12 = 3
        // rows.
        int rows = (y + h - top) / lh;
        // lay[0] is used as the line count, the last entry as the first visible line.
        int first = lay[lay.length - 1];
        // Draws no more lines than are left after first.
        Timer.drawTextLines(text, lay, first + 1, Math.min(rows, lay[0] - first),
                            align == 0 ? x + iw + (w - iw >> 1) : x + 2 + iw, top, align == 0 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        // small arrows when there is more text above or below
        g.setColor(border);
        int ax = x + w - 6;
        for (int i = 0; i < 3; i++) {
            if (first > 0) {
                // Three widening lines make a small triangle at the top right.
                g.drawLine(ax - i, top + 1 + i, ax + i, top + 1 + i);
            }
            // The bottom arrow appears while lines remain below the visible ones.
            if (first + rows < lay[0]) {
                g.drawLine(ax - i, y + h - 2 - i, ax + i, y + h - 2 - i);
            }
        }
    }

    // Per-frame scrolling of a box h high: up/down move its first visible line.
    static void scrollLayout(short[] lay, int h, int titleId) {
        scroll(lay, h, titleId >= 0);
    }

    static void scrollLayout(short[] lay, int h, EncodedText title) {
        scroll(lay, h, title != null);
    }

    private static void scroll(short[] lay, int h, boolean titled) {
        if (lay == null) {
            return;
        }
        boxFont(0);
        int lh = Timer.fontHeight();
        // The highest first line that still fills the box: 10 lines in an untitled 60 px box with
        // lh 12 give 10 − 5 = 5.
        int max = lay[0] - (h - (titled ? lh + 2 : 0)) / lh;
        int i = lay.length - 1;
        // One line per repeat step; up is tested first, so holding both scrolls up.
        if (Input.isRepeated(513) && lay[i] > 0) {
            lay[i]--;
        } else if (Input.isRepeated(32770) && lay[i] < max) {
            lay[i]++;
        }
    }

    // One-line ticker along the top of the screen.
    static void showMessage(EncodedText t) {
        message = t;
        // Starts just past the right edge, then scrolls in.
        messageX = width;
    }

    static void drawMessage() {
        if (message == null) {
            return;
        }
        Unit u = Sprite.getUnit();
        boxFont(0);
        int h = Timer.fontHeight() + 2;
        u.setColor(0x1a1008);
        u.fillRect(0, 0, width, h);
        u.setColor(0xb3951f);
        u.drawLine(0, h, width, h);
        // Keeps the text inside the band; the full-screen clip is set again after.
        u.setClip(0, 0, width, h);
        Timer.drawText(message, messageX, 1, Graphics.TOP | Graphics.LEFT);
        u.setClip(0, 0, width, height);
        // Moves 2 px per drawn frame.
        messageX -= 2;
        // Once the text has left on the left it starts again from the right edge.
        if (messageX + Timer.textWidth(message) < 0) {
            messageX = width;
        }
    }

}
