/*
 * Runs the game's menus as one state machine: updateFrame reads input for the current state,
 * render draws it, and setState or enterState move to another state. A loading state first records
 * which asset slots its seventeen deferred steps will need and unloads every other slot, then runs
 * one step every three frames. After loading come timed splash states, the main, play and settings
 * menus, area and level maps, hints, rewards, achievements and a cheat menu. enterState parks the
 * screen in state 20, where panels slide or the background fades before the target is entered.
 * Most screens read and change progress held in the static Board, and sprites come from Assets
 * slots that this class both loads and unloads.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameMenuScreen {

    /**
     * Offsets for a nine-step panel slide, indexed by slideStep. Right-side panels sit at
     * Board.width + offset and end 114 px in from the edge, which is the row width. Left-side
     * panels sit at -(114 + offset) and go from -114 (off screen) to 0.
     */
    private static int[] slideOffsets = {
	0, -6, -17, -50, -68, -87, -107, -111, -112, -114
    };

    /**
     * Current state id. While enterState's transition runs it holds 20 and the target waits in
     * pendingState. setState writes the target directly and runs its entry code.
     */
    private byte state;
    /**
     * State whose panel is on screen during a transition. isMenuState on it, or on pendingState
     * while leaving, decides whether panels slide from the right edge or the left edge.
     */
    private byte prevState;
    private byte pendingState;
    /**
     * Modal dialog open over the current state, -1 for none. It picks the title in renderDialogBox
     * and routes input in updateFrame: 0 comes before Board.reset, 1 before SDKMIDlet.c, 2 before
     * Board.resetQuest, 4 leads to state 18, and 5 is a one-button notice in area select.
     */
    private byte subMode;
    /**
     * Highlighted entry of the list the current state shows; in states 14 and 21 it is the area
     * row. setState resets it to 0, and some transitions restore it from selectedRow.
     */
    private byte cursor;
    private int frameCounter = 0;
    /**
     * Length of activeMenuIds, set in loading step 4. The main-menu cursor wraps on it.
     */
    private byte menuLength;
    private byte settingsCount;
    private byte areaCount;
    private byte subCursor;
    private byte subOptionCount;
    private int pendingKey = 10000;
    /**
     * True when the screen is built at launch rather than on a return from the board. It starts
     * loading at progress 0, lets loading step 0 act, and leads to the language list or sound
     * prompt instead of routing by Board.cursorMode.
     */
    private boolean coldStart = true;
    /**
     * Milliseconds spent in states 4-6, summed from updateFrame's delta and reset on entering each
     * of them.
     */
    private long elapsedTime;
    private byte tickPhase = 0;
    private Dialog dialog;
    private EncodedText textBuffer;
    private EncodedText progressText;
    private EncodedText infoText;
    private EncodedText extraText;
    private EncodedText scoreText;
    private short[] textLayout;
    /**
     * Text id of the body drawn by renderDialogBox and renderInfoPanel. Every place that sets
     * subMode or builds an info layout also sets this id and textLayout.
     */
    private int bodyTextId;
    /**
     * Loading counter for state 2. progress / 3 is the deferred step, which reaches 17 after 51
     * frames. Render also places the loading cover at progress / 51 of Config.loadingBarWidth.
     */
    private int progress = 0;
    /**
     * Y positions of the two halves drawn over the loading screen. They part by 10 px per frame
     * once loading ends.
     */
    private int topHalfY = 0;
    private int bottomHalfY = 0;
    private Sprite backdrop;
    private int animTicks = 0;
    /**
     * Transition flags read by enterState and state 20. exiting slides the current panel out, and
     * leaving slides the next panel in. transitionPending is set while a panel stands fully open;
     * renderMenuList then draws the row marker.
     */
    private boolean leaving = false;
    private boolean exiting = false;
    private boolean transitionPending = false;
    private int panelX = 0;
    private int panelY = 0;
    /**
     * Index into slideOffsets, 0 to 9. It counts up while a panel or marker slides in and down
     * while one slides out.
     */
    private int slideStep = 0;
    /**
     * Row marker position. On right-side panels markerX follows panelX minus 11, and
     * renderMenuList sets markerY to the y of the highlighted row.
     */
    private int markerX = 0;
    private int markerY = 0;
    /**
     * Text ids of the rows renderMenuList draws, chosen by enterState for the target state. It is
     * null for targets that set none.
     */
    private int[] currentMenuIds = null;
    /**
     * -1 draws no title above the panel.
     */
    private int titleTextId = 0;
    /**
     * 0 means no fade, 1 fades from the main menu to the play menu, and 2 fades the other way.
     * fadeStep indexes fadeOffsets from 0 to 7.
     */
    private byte fadePhase = 0;
    private int fadeStep = 0;
    private Sprite backgroundSprite;
    private Sprite panelSprite;
    /**
     * Set for the info panels (states 10 and 11) and while leaving them. It offsets panelX by
     * Config.infoPanelSlide, and it makes the end of an in-slide call setState at once.
     */
    private boolean slidingIn = false;
    /**
     * Area row chosen in state 14, 0-4. It indexes levelMenuIds, levelNeighbours and areaTextIds,
     * and it picks the map sprite slot.
     */
    private byte selectedRow = 0;
    /**
     * Play mode being browsed. 1 goes with Board's quest rows, 2 with puzzle rows, 3 with the
     * speed list (state 17), 0 is set before quick play (state 8), and -1 means none.
     */
    private byte selectionKind = -1;
    /**
     * Option 0-2 of the chosen row. It picks the areaTextIds column and the star count, and state
     * 21 advances it to the next option not yet done.
     */
    private byte selectedOption = 0;
    /**
     * Level slot confirmed in state 15 or 17. It is passed to Board.startGame and to the hint text
     * lookup.
     */
    private byte selectedSlot = -1;
    /**
     * Text and icon slot shown by state 16. With hintIconId -1 no icon is loaded or drawn.
     */
    private int hintTextId = -1;
    private int hintIconId = -1;
    /**
     * Icon slot for each level slot, read for hints of row 2 option 0. selectedSlot must stay
     * below its seven entries.
     */
    private int[] slotSpriteIds = {
	74, 75, 74, 75, 74, 75, 75
    };
    private Sprite iconSprite;
    private Sprite nodeSprite;
    private int centerX;
    /**
     * Whether the area row under the cursor can be confirmed. It is recomputed on entering state
     * 14 and on each row change, and drawn as icon frame 0 or 1.
     */
    private boolean canSelect = false;
    /**
     * After a return with Board.hintState 9, blinkActive holds state 14 for 30 frames. During that
     * time renderAreaSelect blinks marks while blinkTimer % 8 < 4.
     */
    private boolean blinkActive = false;
    private int blinkTimer = 0;
    private int titleId = -1;
    private int descTextId = -1;
    private int resultTextId = -1;
    /**
     * Reward index 0-22 shown by state 18, or -1 when a result brought no new reward. State 21
     * opens the reward dialog only when it is set.
     */
    private byte selectedReward = -1;
    /**
     * Limits the level map to slot 0 while the first quest level of row 0 is not done.
     */
    private boolean firstLevelOnly = false;
    /**
     * Progress bar for the highlighted play-menu row, computed by updateMenuSelection. barFilled
     * holds the fill width times 100 to keep precision until render divides it.
     */
    private byte barMax = 0;
    private byte barValue = 0;
    private boolean showBar = false;
    private int barWidth = 0;
    private int barFilled = 0;
    private int barPercent = 0;
    /**
     * State that led into the hint (16) or the language list (1). A value of 25 sends the language
     * list back to settings. Most readers reset it to -1 after use.
     */
    private byte returnState = -1;
    /**
     * Set when rewards were opened after a result. Back then reloads kind and row from Board and
     * returns to area select instead of the play menu.
     */
    private boolean openedFromResult = false;
    private boolean showPopup = false;
    /**
     * Current choices in quick play (state 8). They are loaded from Board on entry and wrap on
     * goalCount, boardCount and difficultyCount.
     */
    private byte quickGoal = -1;
    private byte quickBoard = -1;
    private byte quickDifficulty = -1;
    private byte goalCount = -1;
    private byte boardCount = -1;
    private byte difficultyCount = -1;
    /**
     * Centre of the level-map cursor. renderLevelSelect draws it 10 px up and to the left of this
     * point.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Level slot under the map cursor in state 15.
     */
    private byte selectedIndex = -1;
    /**
     * Number of matched cheatKeys entries minus one, or -1 when nothing has matched.
     */
    private byte cheatKeyIndex = -1;
    // key sequence that opens the cheat menu
    private int[] cheatKeys = {
	Input.STAR, Input.STAR, 8192, 1024, 8192, 32768, Input.STAR
    };
    private final String[] cheatLabels = {
	"Unlock all Silver Quest", "Unlock all Hidden Quest",
	"Unlock all Gold Quest", "Unlock all Puzzle Levels",
	"Unlock all Speed Mode Levels", "Unlock all Achievements"
    };
    /**
     * Main menu rows. Loading step 4 sets them to mainMenuIds, or to a copy with id 22 inserted
     * when the dialog reports ready.
     */
    private int[] activeMenuIds;
    private final int[] mainMenuIds = {
	17, 16, 57, 58, 19, 14
    };
    /**
     * Play menu rows. enterState drops 52 when row 0 has no quest progress, and updateFrame
     * dispatches on these ids rather than on positions.
     */
    private final int[] playMenuIds = {
	52, 51, 54, 55, 56, 386
    };
    /**
     * Area names, one per row. areaCount is its length, and the map code turns each id into a
     * sprite slot.
     */
    private final int[] levelMenuIds = {
	32, 29, 33, 31, 30
    };
    /**
     * Twelve copies of one label id, each formatted with its entry number. The length bounds the
     * speed-list cursor and the six-row window.
     */
    private final int[] speedLevelIds = {
	37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37
    };
    private final int[][] areaTextIds = {
	{
	    227, 231, 229, 228, 232, 230
	}, {
	    233, 237, 235, 234, 238, 236
	}, {
	    239, 243, 241, 240, 244, 242
	}, {
	    245, 249, 247, 246, 250, 248
	}, {
	    251, 255, 253, 252, 256, 254
	}
    };
    private final int[][] rewardTable = {
	{
	    262, 516, 493, 77
	}, {
	    263, 516, 494, 77
	}, {
	    264, 516, 495, 77
	}, {
	    265, 516, 496, 77
	}, {
	    266, 516, 497, 51
	}, {
	    267, 516, 498, 52
	}, {
	    268, 516, 499, 53
	}, {
	    269, 516, 500, 54
	}, {
	    270, 516, 501, 55
	}, {
	    271, 516, 502, 48
	}, {
	    272, 516, 503, 58
	}, {
	    273, 516, 504, 57
	}, {
	    274, 516, 505, 56
	}, {
	    275, 516, 506, 50
	}, {
	    276, 516, 507, 59
	}, {
	    277, 516, 508, 47
	}, {
	    278, 516, 509, 49
	}, {
	    279, 516, 510, 70
	}, {
	    280, 516, 511, 68
	}, {
	    281, 516, 512, 67
	}, {
	    282, 516, 513, 72
	}, {
	    283, 516, 514, 69
	}, {
	    284, 516, 515, 71
	}
    };
    /**
     * Labels drawn for quickGoal, quickBoard and quickDifficulty. Their lengths become the wrap
     * counts.
     */
    private final int[] quickGoalIds = {
	329, 330, 331, 332
    };
    private final int[] quickBoardIds = {
	321, 322, 323, 324
    };
    private final int[] quickDifficultyIds = {
	325, 326, 327
    };
    /**
     * Settings rows. The settings cursor wraps on settingsCount, which is taken from this length.
     */
    private final int[] settingsMenuIds = {
	23, 24, 358, 486, 25
    };
    /**
     * X offsets for the background during a fade, read forward for phase 1 and backward for phase
     * 2.
     */
    private final int[] fadeOffsets = {
	0, 1, -13, -36, -58, -86, -82, -85
    };
    // per level: one nibble per direction holding the neighbour index + 1
    private short[][] levelNeighbours = {
	{8470, 12580, 12852, 13349, 13638, 26198},
	{4627, 5157, 25109, 21540, 25655, 25911, 25943},
	{4631, 12837, 5140, 13622, 17702, 30070, 30231},
	{4626, 5141, 9012, 9271, 9254, 26454, 26439},
	{4884, 12837, 4662, 4884, 13608, 18230, 26712, 30808}
    };
    /**
     * False during the marking pass and true once loading runs. runDeferredAction steps 1-3 and
     * requireSlot's loading both depend on it.
     */
    private boolean initialized = false;
    /**
     * Bitset of the slots a loading step asked for while marking. Loading clears each bit as it
     * loads the slot.
     */
    private long[] requiredSlots = new long[4];
    /**
     * Three medal thresholds per achievement, in the order of achievementIds. A rising row gives a
     * medal for a count at or above each value, and a falling row for a count at or below it.
     */
    private final int[][] medalThresholds = {{40, 80, 120},
    	{100, 120, 150},
    	{120, 110, 100},
    	{1, 2, 3},
    	{5, 10, 15},
    	{5, 6, 7},
    	{70000, 150000, 200000},
    	{15, 10, 5},
    	{180, 240, 300},
    	{60, 40, 30},
    	{10, 20, 30}};
    private final int[] achievementIds = {
	375, 376, 377, 378, 379, 380, 381, 382, 383, 384, 385
    };
    private final int[] achievementDescIds = {
	387, 388, 389, 390, 391, 392, 393, 394, 395, 396, 397
    };
    private EncodedText tempText = new EncodedText();
    private int selectedAchievement = 0;
    /**
     * Set by render in state 19 from screen and font height, so achievement input uses the values
     * of the last frame drawn.
     */
    private int perPage = 0;
    private int pageCurrent = 0;
    private int pageCount = 0;
    private int descriptionX = 0;
    private int scrollTimer = 0;
    /**
     * Phase of the description scroll in state 19: 0 waits, 1 scrolls left, 2 pauses, 3 hides and
     * 4 blinks, then it goes back to 0.
     */
    private int scrollState = 0;
    private boolean showDescription = true;
    /**
     * X offset of the result panel in state 21. It starts at -Board.width and rises to 0.
     */
    private int slideX;
    /**
     * Language names, built by ensureLabelCache and drawn by the language list instead of text
     * ids.
     */
    private EncodedText[] cachedLabels;

    /**
     * Takes the counts from the table lengths and sets the split positions used by the loading
     * animation; for Board.height 320, topHalfY is 124 and bottomHalfY 184. Sprites, menus and the
     * dialog are set later by the loading steps.
     */
    public GameMenuScreen(boolean coldStart) {
	settingsCount = (byte) settingsMenuIds.length;
	areaCount = (byte) levelMenuIds.length;
	goalCount = (byte) quickGoalIds.length;
	boardCount = (byte) quickBoardIds.length;
	difficultyCount = (byte) quickDifficultyIds.length;
	textBuffer = new EncodedText("");
	progressText = new EncodedText(50, 1);
	subMode = -1;
	centerX = Board.width;
	topHalfY = (Board.height >> 1) - 32 - 4;
	bottomHalfY = (Board.height >> 1) + 24;
	backdrop = null;
	this.coldStart = coldStart;
	cursorX = Board.width >> 1;
	cursorY = Board.height >> 1;
	hintTextId = -1;
	hintIconId = -1;
	titleId = -1;
	descTextId = -1;
	resultTextId = -1;
	showPopup = false;
	infoText = null;
	scoreText = null;
	subOptionCount = 2;
	subCursor = 0;
    }

    /**
     * Drops the sprites and the text buffer, unloads the slots the menus load, clears fonts 1 and
     * 2 and asks Board to free memory. Afterwards textBuffer, the sprites and dialog are null, so
     * a render path that draws backgroundSprite or panelSprite would throw.
     */
    public final void releaseResources() {
	textBuffer = null;
	backgroundSprite = null;
	iconSprite = null;
	nodeSprite = null;
	panelSprite = null;
	Assets.unloadSlot(7);
	Assets.unloadSlot(8);
	Assets.unloadSlot(10);
	Assets.unloadSlot(3);
	Assets.unloadSlot(2);
	Assets.unloadSlot(1);
	Assets.unloadSlot(4);
	Assets.unloadSlot(5);
	Assets.unloadSlot(87);
	Board.fonts[1] = null;
	Board.fonts[2] = null;
	Board.freeMemory();
	dialog = null;
    }

    /**
     * One loading step per index from 0 to 16; indexes 6 and 10-16 do nothing. Steps 1-3 load only
     * once initialized is set, and step 0 acts only on a cold start.
     */
    private void runDeferredAction(int action) {
	switch (action) {
	    case 0:
		if (coldStart) {
		    Board.pauseMusic();
		    Board.resumeMusic();
		    return;
		}
		break;
	    case 1:
		if (initialized) {
		    Assets.loadPrimary();
		    return;
		}
		break;
	    case 2:
		if (initialized) {
		    Assets.loadCore();
		    return;
		}
		break;
	    case 3:
		if (initialized) {
		    Assets.loadSecondaryGroup();
		    return;
		}
		break;
	    case 4:
		Board.flush();
		// The dialog is built before the main menu rows are chosen, because its isReady result
		// decides whether id 22 is offered. All five of its font slots use font 0 except slot 1.
		dialog = new Dialog(Board.width, Board.height);
		dialog.load(PackReader.loadResourceBytes("/moregames"));
		Object[] fonts;
		(fonts = new Object[5])[0] = Board.fonts[0];
		fonts[2] = Board.fonts[0];
		fonts[3] = Board.fonts[0];
		fonts[4] = Board.fonts[0];
		fonts[1] = Board.fonts[1];
		dialog.setFonts(fonts);
		if (dialog.isReady()) {
		    this.activeMenuIds = new int[]{
			17, 16, 22, 57, 58, 19, 14
		    };
		} else {
		    this.activeMenuIds = this.mainMenuIds;
		}
		this.menuLength = (byte) this.activeMenuIds.length;
		// Slots 18 and 16 are only marked or loaded here; no field keeps a reference to them.
		requireSlot(18);
		requireSlot(16);
		return;
	    case 5:
		requireSlot(8);
		backgroundSprite = Assets.slots[8];
		return;
	    case 6:
		return;
	    case 7:
		requireSlot(7);
		panelSprite = Assets.slots[7];
		requireSlot(9);
		return;
	    case 8:
		// Reads slot 9, which step 7 asked for, so step 8 must run after step 7.
		iconSprite = Assets.slots[9];
		return;
	    case 9:
		requireSlot(10);
		return;
	    case 15:
		// Slots 80 and 73 are asked for, and nodeSprite for the level map comes from slot 80.
		requireSlot(80);
		requireSlot(73);
		nodeSprite = Assets.slots[80];
		break;
	}
    }

    /**
     * Works in two modes. Before initialized it only records the slot; afterwards it loads a
     * missing slot and clears its bit. A slot that is already loaded keeps its bit.
     */
    private void requireSlot(int slot) {
	if (initialized) {
	    if (Assets.slots[slot] == null) {
		Assets.loadSlot(slot);
		requiredSlots[slot >> 6] &= ~(1L << (slot & 63));
		return;
	    }
	} else {
	    // Bit layout: slot >> 6 picks the long and slot & 63 the bit, so slot 87 is bit 23 of
	    // requiredSlots[1]. The four longs cover slots 0-255.
	    requiredSlots[slot >> 6] |= 1L << (slot & 63);
	}
    }

    /**
     * Runs the exit work for the old state and then the entry work for newState, with no
     * animation; enterState is the animated route. Cursor and soft keys are cleared first, so each
     * entry sets its own.
     */
    public final void setState(byte newState) {
	cursor = 0;
	Board.setSoftKeys((byte) -1, (byte) -1);
	// Leaving 2, 15, 18 or 21 for state 14 puts the cursor back on the chosen row.
	switch (this.state) {
	    case 2:
		if (newState == 14) {
		    cursor = selectedRow;
		}
		break;
	    case 14:
		extraText = null;
		Board.selectionKind = -1;
		break;
	    case 15:
		if (newState == 14) {
		    cursor = selectedRow;
		}
		break;
	    case 18:
		if (newState == 14) {
		    cursor = selectedRow;
		}
		break;
	    case 21:
		if (newState == 14) {
		    cursor = selectedRow;
		}
		// Leaving the result screen for an area before the last one, with option 0 of the quest
		// row finished, shows a message made of text 478 and the next area's name.
		if (selectedRow < levelMenuIds.length - 1 && Board.isRowDone(Board.getQuestRow(), Board.getQuestOption()) && Board.getQuestOption() == 0) {
		    extraText = new EncodedText(40, 0).append(Timer.loadText(478, textBuffer));
		    Timer.loadText(levelMenuIds[selectedRow + 1], textBuffer);
		    extraText = extraText.append(textBuffer);
		    Board.showMessage(extraText);
		}
		break;
	    default:
		break;
	}
	this.state = newState;
	switch (this.state) {
	    case 0:
		// State 0 only takes the backdrop from slot 81 and then goes on to loading state 2.
		backdrop = Assets.slots[81];
		setState((byte) 2);
		return;
	    case 1:
		Board.setSoftKeys((byte) 0, (byte) -1);
		return;
	    case 2:
		// A warm start begins at progress 10, so the marking pass starts at step 3. Loading then
		// first runs at progress 12 with step 4, and steps 0-3 do not run.
		if (!coldStart) {
		    progress = 10;
		} else {
		    progress = 0;
		}
		// With initialized false, the next update frame runs the marking pass.
		initialized = false;
		return;
	    case 3:
		Board.setSoftKeys((byte) 0, (byte) 1);
		return;
	    case 4:
		elapsedTime = 0L;
		return;
	    case 5:
		elapsedTime = 0L;
		return;
	    case 6:
		elapsedTime = 0L;
		return;
	    case 7:
		// Entering the main menu unloads the primary and secondary groups, reloads the core group
		// and resets the cheat sequence.
		Assets.unloadPrimary();
		Assets.reloadCore();
		Assets.unloadSecondaryGroup();
		cheatKeyIndex = -1;
		Board.setSoftKeys((byte) 0, (byte) 4);
		return;
	    case 8:
		quickGoal = Board.getQuickGoal();
		quickBoard = Board.getQuickBoard();
		quickDifficulty = Board.getQuickDifficulty();
		Board.setSoftKeys((byte) 0, (byte) 3);
		return;
	    case 10:
	    case 11:
		Board.setSoftKeys((byte) -1, (byte) 3);
		return;
	    case 13:
		// Computes the progress bar for the row under the cursor, which is 0 after the reset
		// above.
		updateMenuSelection(cursor);
		Board.setSoftKeys((byte) 0, (byte) 3);
		return;

	    case 14: {
		// Loads the map of the row under the cursor. blinkActive starts the 30-frame blink when
		// arriving with hintState 9.
		loadAreaMap(cursor);
		blinkTimer = 0;
		if (Board.hintState == 9) {
		    blinkActive = true;
		}

		selectedOption = Board.getOptionKind(cursor);
		canSelect = true;
		// Row 0 is always selectable. A later row whose kind is 0 is selectable only once
		// isRowDone(row - 1, 0) holds for the row before it.
		if (cursor != 0) {
		    switch (selectedOption) {
			case 0 -> {
			    if (Board.isRowDone(cursor - 1, 0)) {
				canSelect = true;
			    } else {
				canSelect = false;
			    }
			    subCursor = 0;
			}
			case 1 ->
			    subCursor = 0;
			case 2 ->
			    subCursor = 1;
			default -> {
			}
		    }
		} else {
		    canSelect = true;
		    switch (selectedOption) {
			case 2 ->
			    subCursor = 1;
			default -> {
			}

		    }

		}
		// In puzzle mode a locked row still becomes selectable when Board.isPuzzleRowOpen allows
		// it.
		if (selectionKind == 2 && !canSelect && Board.isPuzzleRowOpen(cursor)) {
		    canSelect = true;
		    return;
		}
		break;
	    }
	    case 15: {
		// The cursor defaults to the screen centre until a slot point is found.
		cursorX = Board.width >> 1;
		cursorY = Board.height >> 1;
		Sprite sp = null;

		loadAreaMap(selectedRow);

		if (selectionKind == 1) {
		    // With kind 1 and row 0 of kind 0, firstLevelOnly is true while slot 0 of row 0 is not free.
		    // Other selection kinds clear it.
		    if (Board.getOptionKind(0) == 0) {
			firstLevelOnly = !Board.isLevelDone(0, 0, 0);
		    }
		} else {
		    firstLevelOnly = false;
		}

		// Descriptions come from areaTextIds for quests and from the fixed ids 257-261 for other
		// kinds.
		switch (selectedRow) {
		    case 0 -> {
			sp = Assets.slots[4];
			titleId = 32;
			if (selectionKind == 1) {
			    descTextId = getAreaTextId(selectedRow, selectedOption, true);
			} else {
			    descTextId = 257;
			}
		    }
		    case 1 -> {
			sp = Assets.slots[1];
			titleId = 29;
			if (selectionKind == 1) {
			    descTextId = getAreaTextId(selectedRow, selectedOption, true);
			} else {
			    descTextId = 258;
			}
		    }
		    case 2 -> {
			sp = Assets.slots[5];
			titleId = 33;
			if (selectionKind == 1) {
			    descTextId = getAreaTextId(selectedRow, selectedOption, true);
			} else {
			    descTextId = 259;
			}
		    }
		    case 3 -> {
			sp = Assets.slots[3];
			titleId = 31;
			if (selectionKind == 1) {
			    descTextId = getAreaTextId(selectedRow, selectedOption, true);
			} else {
			    descTextId = 260;
			}
		    }
		    case 4 -> {
			sp = Assets.slots[2];
			titleId = 30;
			if (selectionKind == 1) {
			    descTextId = getAreaTextId(selectedRow, selectedOption, true);
			} else {
			    descTextId = 261;
			}
		    }
		    default -> {
		    }
		}

		selectedIndex = -1;
		textLayout = Board.buildLayout(Board.width, 130, titleId, descTextId, 0, false, -1);
		// step is the width of frame 1 of the map sprite. Adding half of it moves a frame point to
		// the node centre.
		int step = sp.getFrameWidth(1);

		// Places the cursor on the first slot that is not done (quests, for the chosen option) or
		// not solved (puzzles). If none matches, the block below uses slot 0.
		for (int i = 0; i < Board.countOf(selectedRow, selectionKind); i++) {
		    // getFramePoint gets the map's left edge, (Board.width - frame 0 width) / 2, and y 42,
		    // which is the same origin renderLevelSelect draws with.
		    int[] pts = sp.getFramePoint(1, Board.width - sp.getFrameWidth(0) >> 1, 42, i);
		    if (selectionKind == 1) {
			if (!Board.isLevelDone(selectedRow, i, selectedOption)) {
			    cursorX = pts[0] + (step >> 1);
			    cursorY = pts[1] + (step >> 1);
			    selectedIndex = (byte) i;
			    break;
			}
		    } else if (selectionKind == 2 && !Board.isPuzzleSolved(selectedRow, i)) {
			cursorX = pts[0] + (step >> 1);
			cursorY = pts[1] + (step >> 1);
			selectedIndex = (byte) i;
			break;
		    }

		}

		if (selectedIndex == -1) {
		    selectedIndex = 0;
		    int[] pts = sp.getFramePoint(1, Board.width - sp.getFrameWidth(0) >> 1, 42, 0);
		    cursorX = pts[0] + (step >> 1);
		    cursorY = pts[1] + (step >> 1);
		}

		// infoText shows stars against five per quest slot: a row with 6 slots and 12 stars reads
		// 12/30.
		short stars = Board.getRowStars(selectedRow, selectedOption);
		int cap = Board.countOf(selectedRow, 1) * 5;
		infoText = new EncodedText(
			new StringBuffer().append("").append(stars).append("/")
				.append(cap).toString());
		// Each row owns three unlock slots, one per option, so row 2 option 1 is slot 7. The first
		// quest visit unlocks it and opens the popup with the right soft key cleared.
		int slotIdx = selectedRow * 3 + selectedOption;
		if (!Board.isUnlocked(slotIdx) && selectionKind == 1) {
		    showPopup = true;
		    Board.unlock(slotIdx);
		    Board.setSoftKeys((byte) 0, (byte) -1);
		} else {
		    Board.setSoftKeys((byte) 0, (byte) 3);
		}
		EncodedText message = new EncodedText();
		Timer.loadText(402, message);
		Board.showMessage(message);
		return;
	    }
	    case 16: {
		hintIconId = -1;
		// returnState records where the hint came from: 13 for the play menu, 21 for the result
		// screen, 9 for a Board hint state, and -1 for level selection. It picks the hint text and
		// the title (313 for -1, 421 otherwise).
		if (returnState == 13) {
		    if (selectionKind == 1) {
			hintTextId = 415;
			hintIconId = 74;
		    } else if (selectionKind == 2) {
			hintTextId = 417;
		    } else if (selectionKind == 3) {
			hintTextId = 419;
		    }
		} else if (returnState == 21) {
		    hintTextId = 416;
		} else if (returnState == 9) {
		    if (Board.getPlayKind() == 2) {
			hintTextId = 418;
		    } else if (Board.getPlayKind() == 3) {
			hintTextId = 420;
		    }
		} else {
		    cursor = selectedRow;
		    if (selectionKind == 1) {
			hintTextId = BoardScreen.readTableValue(selectionKind, selectedOption == 2 ? 2 : 0, selectedRow, selectedSlot);
			if (selectedRow == 2) {
			    if (selectedOption == 0) {
				hintIconId = slotSpriteIds[selectedSlot];
			    } else if (selectedOption == 2) {
				hintIconId = 76;
			    } else if (selectedOption == 1) {
				hintIconId = 75;
			    }

			}
		    } else {
			hintTextId = BoardScreen.readTableValue(selectionKind, -1, selectedRow, selectedSlot);
		    }

		}

		// Entering from the play menu sets the level flag for the chosen kind; entering from 9
		// clears it.
		if (returnState == 13) {
		    if (selectionKind == 1 || selectionKind == 2) {
			if (selectionKind == 2) {
			    Board.setModeFlag(2, true);
			} else if (selectionKind == 1) {
			    Board.setModeFlag(1, true);
			}
		    } else if (selectionKind == 3) {
			Board.setModeFlag(3, true);
		    }

		} else if (returnState == 9) {
		    if (Board.getPlayKind() == 2) {
			Board.setModeFlag(2, false);
		    } else if (Board.getPlayKind() == 3) {
			Board.setModeFlag(3, false);
		    }
		}
		// Title 313 is used for level hints and 421 for the others. The body scrolls inside
		// Config.hintPanelHeight.
		textLayout = Board.buildLayout(Board.width - 8, Config.hintPanelHeight, returnState == -1 ? 313 : 421, hintTextId, 0, false, -1);

		// A hint from state 9 offers one soft key only, and updateFrame ignores the 524352 mask
		// there.
		if (returnState != 9) {
		    Board.setSoftKeys((byte) 0, (byte) 3);
		} else {
		    Board.setSoftKeys((byte) 0, (byte) -1);
		}

		// The icon slot loaded here is unloaded again when back returns the hint to state 15.
		if (hintIconId != -1) {
		    Assets.loadSlot(hintIconId);
		    return;
		}
		break;
	    }
	    case 17:
		Board.setSoftKeys((byte) 0, (byte) 3);
		return;
	    case 18: {

		requireSlot(87);
		// selectedReward must be 0-22 here, because it indexes rewardTable.
		cursor = selectedReward;
		if (Board.hasReward(cursor)) {
		    // rewardTable columns: 0 is the title text, 1 the text while locked, 2 the text once
		    // unlocked, and 3 the icon slot, loaded only while its entry is shown.
		    if (rewardTable[cursor][3] != -1) {
			Assets.loadSlot(rewardTable[cursor][3]);
		    }

		    textLayout = Board.buildLayout(Board.width, 48, rewardTable[cursor][0], rewardTable[cursor][2], 0, false, -1);
		} else {
		    textLayout = Board.buildLayout(Board.width, 48, rewardTable[cursor][0], rewardTable[cursor][1], 0, false, -1);
		}
		// Only the right soft key is set; the 524352 mask and the two side masks drive this
		// screen.
		Board.setSoftKeys((byte) -1, (byte) 3);
		return;
	    }
	    case 19: {
		// scoreText counts each quest slot twice plus 12, at five stars each. With 30 quest slots
		// it reads total/360.
		scrollState = 0;
		descriptionX = 10;
		scoreText = new EncodedText(
			new StringBuffer().append("").append(Board.getTotalStars()).append("/")
				.append(((Board.countOfSlots(1) << 1) + 12) * 5).toString());
		pageCurrent = 0;
		selectedAchievement = 0;
		Board.setSoftKeys((byte) -1, (byte) 3);
		return;
	    }
	    case 21:
		// When both conditions hold, the second assignment wins, so the current option takes
		// precedence over option 1.
		if (Board.isRowDone(Board.getQuestRow(), 1) && Board.getPlayKind() == 1 && Board.getQuestOption() == 0) {
		    resultTextId = getAreaTextId(Board.getQuestRow(), 1, false);
		}
		if (Board.isRowDone(Board.getQuestRow(), Board.getQuestOption()) && Board.getPlayKind() == 1) {
		    resultTextId = getAreaTextId(Board.getQuestRow(), Board.getQuestOption(), false);
		}

		// The new reward is taken before Board.save, so it is part of what gets saved.
		selectedReward = (byte) Board.getNewReward();
		Board.save();
		textLayout = Board.buildLayout(Board.width - 8, Config.resultPanelHeight, 313, resultTextId, 0, false, -1);
		Board.setSoftKeys((byte) 0, (byte) -1);
		return;
	    case 22:
		// Hands the screen to the dialog. updateFrame returns to the main menu once the dialog is
		// no longer open.
		Timer.setScreen(2);
		dialog.open("mnu");
		return;
	    case 23:
		Board.setSoftKeys((byte) 0, (byte) 1);
		break;
	    case 25:
		Board.setSoftKeys((byte) 0, (byte) 3);
		return;
	    default:
		return;
	}

    }

    /**
     * Releases the slot loadAreaMap loads for the same row, using the same mapping.
     */
    private static void unloadAreaMap(int row) {
	switch (row) {
	    case 0:
		Assets.unloadSlot(4);
		return;
	    case 1:
		Assets.unloadSlot(1);
		return;
	    case 2:
		Assets.unloadSlot(5);
		return;
	    case 3:
		Assets.unloadSlot(3);
		return;
	    case 4:
		Assets.unloadSlot(2);
		break;
	}

    }

    /**
     * Retries until the slot loads, freeing memory after each OutOfMemoryError, and never returns
     * while allocation keeps failing. The row-to-slot mapping (0→4, 1→1, 2→5, 3→3, 4→2) must match
     * unloadAreaMap, renderLevelSelect and setState(15). Rows outside 0-4 load nothing.
     */
    private static void loadAreaMap(int row) {
	boolean ok = false;
	while (!ok) {
	    try {
		switch (row) {
		    case 0:
			Assets.loadSlot(4);
			break;
		    case 1:
			Assets.loadSlot(1);
			break;
		    case 2:
			Assets.loadSlot(5);
			break;
		    case 3:
			Assets.loadSlot(3);
			break;
		    case 4:
			Assets.loadSlot(2);
			break;
		}

		ok = true;
	    } catch (OutOfMemoryError e) {
		Board.freeMemory();
	    }

	}

    }

    /**
     * Handles one frame of the current state. delta is elapsed milliseconds, and only states 4-6
     * use it. Input is read by mask value, and each press leads either to setState or to
     * enterState and the state 20 transition.
     */
    public final void updateFrame(long delta) {
	frameCounter++;
	// Wraps before the int limit, so frameCounter stays non-negative.
	if (frameCounter >= 268435455) {
	    frameCounter = 0;
	}
	switch (state) {
	    case 1 -> {
		// The 4144 mask applies the highlighted language to both Timer and Board.
		if (Input.isPressed(4144)) {
		    Timer.setLanguage(cursor);
		    Board.selectLanguage(cursor);
		    exiting = true;
		    // Returns to the settings menu if the list was opened from there; otherwise continues to
		    // the music prompt.
		    if (returnState == 25) {
			returnState = -1;
			enterState((byte) 25);
		    } else {
			enterState((byte) 3);
		    }
		} else if (Input.isPressed(513)) {
		    cursor--;
		    if (cursor < 0) {
			cursor = (byte) (cachedLabels.length - 1);
		    }
		} else if (Input.isPressed(32770)) {
		    cursor = (byte) ((cursor + 1) % cachedLabels.length);
		}

	    }
	    case 2 -> {
		if (!initialized) {
		    // Clears the marks so the pass records only what this load needs. Slots 0, 6 and 81
		    // are kept because the soft keys, the loading halves and the backdrop are drawn from
		    // them.
		    for (int i = 0; i < requiredSlots.length; i++) {
			requiredSlots[i] = 0L;
		    }
		    requireSlot(0);
		    requireSlot(6);
		    requireSlot(81);
		    // The first pass runs with initialized false, so cases 1-3 do nothing and the other
		    // steps only mark in requiredSlots the slots they will need. Every unmarked slot is then
		    // unloaded, and the real loading follows one step per three frames. Cases 4, 5, 7, 8
		    // and 15 still assign their fields in this first pass and assign them again when the
		    // step reruns.
		    for (int i = progress / 3; i < 17; i++) {
			runDeferredAction(i);
		    }
		    // release every slot that no loading step asked for
		    for (int i = 0; i < 256 && i < 88; i++) {
			boolean required = (requiredSlots[i >> 6] & (1L << (i & 63))) != 0L;
			if (!required) {
			    Assets.unloadSlot(i);
			}
		    }
		    initialized = true;
		} else if (progress / 3 < 17) {
		    // Each step gets three frames. Counting from progress 0, step n runs when progress
		    // equals 3n.
		    if (progress % 3 == 0) {
			runDeferredAction(progress / 3);
		    }
		    progress++;
		} else {
		    // After step 16 the halves part 10 px per frame until topHalfY would go negative.
		    topHalfY = topHalfY - 10;
		    bottomHalfY = bottomHalfY + 10;
		    if (topHalfY < 0) {
			topHalfY = 0;
			if (coldStart) {
			    // On a cold start, a Board state of -1 opens the language list first; otherwise the
			    // music prompt (state 3) follows.
			    if (Board.getLanguage() == -1) {
				leaving = true;
				ensureLabelCache();
				enterState((byte) 1);
				return;
			    }
			    setState((byte) 3);
			} else {
			    // On a return from the board, memory is freed and the thread sleeps 200 ms before
			    // routing by Board.cursorMode.
			    Board.freeMemory();
			    try {
				Thread.sleep(200L);
			    } catch (Exception e) {
			    }
			    // Restores the row the player came from, for quest and puzzle modes.
			    selectionKind = Board.getPlayKind();
			    if (selectionKind == 1) {
				selectedRow = Board.getQuestRow();
			    } else if (selectionKind == 2) {
				selectedRow = Board.getPuzzleRow();
			    }
			    // Routing after a return from the board: cursorMode 7, 13 and 17 go through the
			    // animated transition; 14, 15, 8, 16 and 21 are entered directly. Mode 16 takes
			    // returnState from hintState and clears it.
			    if (Board.cursorMode != 7 && Board.cursorMode != 13 && Board.cursorMode != 17) {
				if (Board.cursorMode == 15) {
				    centerX = Board.width >> 1;
				    selectedOption = Board.getQuestOption();
				    setState((byte) 15);
				} else if (Board.cursorMode == 14) {
				    centerX = Board.width >> 1;
				    setState((byte) 14);
				} else if (Board.cursorMode == 21 || Board.cursorMode == 8 || Board.cursorMode == 16) {
				    if (Board.cursorMode == 16) {
					returnState = Board.hintState;
					Board.hintState = -1;
				    }
				    setState(Board.cursorMode);
				}
			    } else {
				leaving = true;
				enterState(Board.cursorMode);
			    }
			    Board.playSound((short) 0, -1);
			}
		    }
		}

		Board.freeMemory();
	    }
	    case 3 -> {
		// The 4144 mask turns sound on and the 524352 mask turns it off. Either leads to state 4.
		if (Input.isPressed(4144)) {
		    Board.setSoundOn(true);
		    setState((byte) 4);
		} else if (Input.isPressed(524352)) {
		    Board.setSoundOn(false);
		    setState((byte) 4);
		}

	    }
	    case 4 -> {
		// States 4 and 5 each last 3000 ms. The loop sound restarts whenever sound is on and not
		// playing.
		elapsedTime += delta;
		if (elapsedTime >= 3000L) {
		    setState((byte) 5);
		}
		if (Board.isSoundOn() && !Board.isSoundPlaying(0)) {
		    Board.playSound((short) 0, -1);
		}
	    }
	    case 5 -> {
		elapsedTime += delta;
		if (elapsedTime >= 3000L) {
		    setState((byte) 6);
		}
		if (Board.isSoundOn() && !Board.isSoundPlaying(0)) {
		    Board.playSound((short) 0, -1);
		}
	    }
	    case 6 -> {
		// elapsedTime stops growing past 3000 ms. That is enough, since the splash needs only 15
		// steps of 100 ms.
		if (elapsedTime <= 3000L) {
		    elapsedTime = elapsedTime + delta;
		}
		// Any key in mask 8388607 moves on, but only after 1500 ms, when the slides have ended and
		// the blinking text has started.
		if (Input.isPressed(8388607)) {
		    int steps = (int) (elapsedTime / 100L);
		    if (steps >= 15) {
			leaving = true;
			enterState((byte) 7);
		    }
		}
		if (Board.isSoundOn() && !Board.isSoundPlaying(0)) {
		    Board.playSound((short) 0, -1);
		}
	    }
	    case 7 -> {

		boolean go = false;
		// subMode 1 is the confirmation raised by id 14 or by the 524352 mask. 4144 saves and
		// calls SDKMIDlet.c, and 524352 closes it.
		if (subMode == 1) {
		    if (Input.isPressed(4144)) {
			Board.save();
			SDKMIDlet.c();
		    } else if (Input.isPressed(524352)) {
			subMode = -1;
			Board.setSoftKeys((byte) 0, (byte) 4);
		    }
		} else {
		    // Each press matching the next mask advances cheatKeyIndex from -1, and any other key
		    // resets it. After all seven matches the cheat menu (state 23) opens. The same press
		    // is still handled by the menu code below.
		    int last = cheatKeys.length - 1;
		    int mask;
		    // cheatKeyIndex + 1 stays inside cheatKeys because the index goes back to -1 on reaching
		    // the last entry.
		    if (Input.isPressed(mask = cheatKeys[cheatKeyIndex + 1])) {
			cheatKeyIndex++;
			if (cheatKeyIndex == last) {
			    cheatKeyIndex = -1;
			    setState((byte) 23);
			}
		    } else if (Input.isPressed(~mask)) {
			cheatKeyIndex = -1;
		    }

		    if (Input.isPressed(4144)) {
			slidingIn = false;
			// Rows are dispatched by the text id under the cursor, so the optional id 22 shifting
			// positions changes nothing here.
			switch (activeMenuIds[cursor]) {
			    case 14 ->
				go = true;
			    case 16 -> {
				exiting = true;
				enterState((byte) 13);
			    }
			    case 17 -> {
				exiting = true;
				enterState((byte) 8);
				selectionKind = 0;
			    }
			    case 19 -> {
				exiting = true;
				slidingIn = true;
				enterState((byte) 11);
			    }
			    case 22 ->
				setState((byte) 22);
			    case 57 -> {
				exiting = true;
				enterState((byte) 25);
			    }
			    case 58 -> {
				exiting = true;
				slidingIn = true;
				enterState((byte) 10);
			    }
			    default -> {
			    }
			}

		    } else if (Input.isPressed(524352)) {
			go = true;
		    } else if (Input.isPressed(513)) {
			cursor--;
			if (cursor < 0) {
			    cursor = (byte) (menuLength - 1);
			}
		    } else if (Input.isPressed(32770)) {
			cursor = (byte) ((cursor + 1) % menuLength);
		    }
		}
		// go opens the subMode 1 dialog with text 15 wrapped to the screen width minus 8.
		if (go) {
		    Timer.loadText(15, textBuffer);
		    textLayout = Timer.wrapText(textBuffer, null, Board.width - 8, (short) 124);
		    bodyTextId = 15;
		    Board.setSoftKeys((byte) 0, (byte) 3);
		    subMode = 1;
		}
		if (Board.isSoundOn() && !Board.isSoundPlaying(0)) {
		    Board.playSound((short) 0, -1);
		}
	    }
	    case 8 -> {
		if (Input.isPressed(4144)) {
		    // The 4144 mask hands the choices to Board.setAll in the order goal, difficulty,
		    // board.
		    Board.setAll(quickGoal, quickDifficulty, quickBoard);
		} else if (Input.isPressed(524352)) {
		    leaving = true;
		    enterState((byte) 7);
		} else if (Input.isPressed(513)) {
		    cursor--;
		    if (cursor < 0) {
			cursor = 2;
			return;
		    }
		} else if (Input.isPressed(32770)) {
		    cursor = (byte) ((cursor + 1) % 3);
		} else if (Input.isPressed(2052)) {
		    // Decrement wraps by adding the count first: quickGoal 0 becomes (4 + -1) % 4 = 3.
		    switch (cursor) {
			case 0 ->
			    quickGoal = (byte) ((goalCount + --quickGoal) % goalCount);
			case 1 ->
			    quickBoard = (byte) ((boardCount + --quickBoard) % boardCount);
			case 2 ->
			    quickDifficulty = (byte) ((difficultyCount + --quickDifficulty) % difficultyCount);
			default -> {
			}
		    }

		} else if (Input.isPressed(8200)) {
		    switch (cursor) {
			case 0 ->
			    quickGoal = (byte) (++quickGoal % goalCount);
			case 1 ->
			    quickBoard = (byte) (++quickBoard % boardCount);
			case 2 ->
			    quickDifficulty = (byte) (++quickDifficulty % difficultyCount);
		    }

		}

	    }
	    case 10, 11 -> {
		if (Input.isPressed(524352)) {
		    exiting = true;
		    slidingIn = true;
		    enterState((byte) 7);
		}
		// The info panels scroll their layout on every frame, whatever key is pressed.
		Board.scrollLayout(textLayout, Config.infoPanelHeight, -1);
	    }
	    case 13 -> {

		// subMode 2 confirms starting over. Accepting resets the quest, saves, and opens the hint
		// with returnState 13.
		if (subMode == 2) {
		    if (Input.isPressed(4144)) {
			Board.resetQuest();
			exiting = true;
			returnState = 13;
			enterState((byte) 16);
			selectionKind = 1;
			subMode = -1;
			Board.save();
			return;
		    }

		    if (Input.isPressed(524352)) {
			subMode = -1;
			Board.setSoftKeys((byte) 0, (byte) 3);
		    }
		} else if (Input.isPressed(4144)) {
		    // Play menu rows by id: 52 opens quest area select, 51 starts a new quest, 54 is
		    // puzzles, 55 the speed list, 56 rewards from entry 0, and 386 achievements.
		    if (currentMenuIds[cursor] == 52) {
			exiting = true;
			enterState((byte) 14);
			centerX = Board.width;
			selectionKind = 1;
		    } else if (currentMenuIds[cursor] == 51) {
			// Cursor 0 on id 51 means enterState dropped id 52, so there is no quest progress to
			// confirm losing.
			if (cursor == 0) {
			    exiting = true;
			    returnState = 13;
			    enterState((byte) 16);
			    selectionKind = 1;
			} else {
			    Timer.loadText(53, textBuffer);
			    textLayout = Timer.wrapText(textBuffer, null, Board.width - 8, (short) 124);
			    bodyTextId = 53;
			    Board.setSoftKeys((byte) 0, (byte) 3);
			    subMode = 2;
			}
		    } else if (currentMenuIds[cursor] == 54) {
			exiting = true;
			// Puzzle and speed modes go through their hint first, until Board.hasModeFlag reports
			// the flag that state 16 sets.
			if (Board.hasModeFlag(2, true)) {
			    enterState((byte) 14);
			    centerX = Board.width;
			} else {
			    returnState = 13;
			    enterState((byte) 16);
			}
			selectionKind = 2;
		    } else if (currentMenuIds[cursor] == 55) {
			exiting = true;
			if (Board.hasModeFlag(3, true)) {
			    enterState((byte) 17);
			} else {
			    returnState = 13;
			    enterState((byte) 16);
			}
			selectionKind = 3;
		    } else if (currentMenuIds[cursor] == 56) {
			selectedReward = 0;
			exiting = true;
			enterState((byte) 18);
		    } else if (currentMenuIds[cursor] == 386) {
			exiting = true;
			enterState((byte) 19);
		    }
		} else if (Input.isPressed(524352)) {
		    exiting = true;
		    enterState((byte) 7);
		} else if (Input.isPressed(513)) {
		    cursor--;
		    if (cursor < 0) {
			cursor = (byte) (currentMenuIds.length - 1);
		    }
		    updateMenuSelection(cursor);
		} else if (Input.isPressed(32770)) {
		    cursor = (byte) ((cursor + 1) % currentMenuIds.length);
		    updateMenuSelection(cursor);
		}

	    }
	    case 14 -> {

		// subMode 5 is the locked-puzzle notice. Only the 4144 mask closes it.
		if (subMode == 5) {
		    if (Input.isPressed(4144)) {
			subMode = -1;
			Board.setSoftKeys((byte) 0, (byte) 3);
		    }
		} else {
		    boolean moved = false;
		    // While centerX slides in 20 px per frame the method returns early, so input waits
		    // until the map is centred.
		    if (centerX > Board.width >> 1) {
			centerX -= 20;
			if (centerX <= Board.width >> 1) {
			    Board.setSoftKeys((byte) 0, (byte) 3);
			    centerX = Board.width >> 1;
			}
			return;
		    }
		    if (blinkActive) {
			if (blinkTimer < 30) {
			    blinkTimer++;
			    return;
			}
			blinkActive = false;
			if (Board.hintState == 9) {
			    slideX = -Board.width;
			    Board.hintState = -1;
			    setState((byte) 21);
			}
		    }
		    if (Input.isPressed(4144)) {
			if (canSelect) {
			    selectedRow = cursor;
			    // Rows of option kind 2 offer two bars, and subCursor picks option 0 or 2. Other
			    // rows use their own kind as the option.
			    if (Board.getOptionKind(selectedRow) == 2) {
				if (subCursor == 1) {
				    selectedOption = 2;
				} else {
				    selectedOption = subCursor;
				}
			    } else {
				selectedOption = Board.getOptionKind(selectedRow);
			    }
			    // The row sprite is released here, and setState(15) loads it again through
			    // loadAreaMap.
			    unloadAreaMap(selectedRow);
			    setState((byte) 15);
			} else if (selectionKind == 2) {
			    // A locked puzzle row shows notice 457 as subMode 5 and sets Board.cursorMode to
			    // -1.
			    Board.cursorMode = -1;
			    Timer.loadText(457, textBuffer);
			    textLayout = Timer.wrapText(textBuffer, null, Board.width - 8, (short) 124);
			    bodyTextId = 457;
			    Board.setSoftKeys((byte) 0, (byte) -1);
			    subMode = 5;
			}
		    } else if (Input.isPressed(524352)) {
			centerX = Board.width;
			leaving = true;
			enterState((byte) 13);
		    } else if (Input.isPressed(2052)) {
			unloadAreaMap(cursor);
			// Adding areaCount before subtracting keeps the operand non-negative, so cursor 0
			// goes to 4.
			cursor = (byte) ((cursor + areaCount - 1) % areaCount);
			moved = true;
			loadAreaMap(cursor);
		    } else if (Input.isPressed(8200)) {
			unloadAreaMap(cursor);
			cursor = (byte) ((cursor + 1) % areaCount);
			moved = true;
			loadAreaMap(cursor);
		    } else if (Input.isPressed(513)) {
			subCursor = (byte) ((subCursor + subOptionCount - 1) % subOptionCount);
		    } else if (Input.isPressed(32770)) {
			subCursor = (byte) ((subCursor + 1) % subOptionCount);
		    }

		    // Recomputes canSelect and subCursor for the new row by the same rules setState(14)
		    // uses.
		    if (moved) {
			selectedOption = Board.getOptionKind(cursor);
			if (cursor != 0) {
			    switch (selectedOption) {
				case 0 -> {
				    if (Board.isRowDone(cursor - 1, 0)) {
					canSelect = true;
				    } else {
					canSelect = false;
				    }
				    subCursor = 0;
				}
				case 1 ->
				    subCursor = 0;
				case 2 ->
				    subCursor = 1;
				default -> {
				}
			    }

			} else {
			    canSelect = true;
			    switch (selectedOption) {
				case 0 ->
				    subCursor = 0;
				case 1 ->
				    subCursor = 0;
				case 2 ->
				    subCursor = 1;
				default -> {
				}
			    }
			}
			if (selectionKind == 2) {
			    if (!canSelect && Board.isPuzzleRowOpen(cursor)) {
				canSelect = true;
			    }

			}
		    }
		}

	    }
	    case 15 -> {
		// KEY_0 reopens the description popup. While it shows, map movement and confirm are
		// ignored.
		if (Input.isPressed(Input.KEY_0)) {
		    showPopup = true;
		    Board.setSoftKeys((byte) 0, (byte) -1);
		}
		if (showPopup) {
		    Board.scrollLayout(textLayout, 130, titleId);
		    if (Input.isPressed(4144)) {
			showPopup = false;
			Board.setSoftKeys((byte) 0, (byte) 3);
		    }
		} else {
		    Sprite sp = null;
		    // levelMenuIds ids map to the same slots as loadAreaMap's row mapping.
		    switch (levelMenuIds[selectedRow]) {
			case 29 ->
			    sp = Assets.slots[1];
			case 30 ->
			    sp = Assets.slots[2];
			case 31 ->
			    sp = Assets.slots[3];
			case 32 ->
			    sp = Assets.slots[4];
			case 33 ->
			    sp = Assets.slots[5];
		    }

		    int step = sp.getFrameWidth(1);
		    int move = 0;
		    if (Input.isPressed(4144)) {
			if (selectionKind == 1) {
			    // With firstLevelOnly set, only slot 0 of row 0 at option 0 can be confirmed; without it,
			    // any slot can.
			    if (firstLevelOnly && selectedIndex == 0 && selectedRow == 0 && selectedOption == 0) {
				selectedSlot = selectedIndex;
				setState((byte) 16);
			    } else if (!firstLevelOnly) {
				selectedSlot = selectedIndex;
				setState((byte) 16);
			    }
			} else if (selectionKind == 2) {
			    Board.setPlayKind(selectionKind);
			    Board.setPuzzleRow(selectedRow);
			    Board.startGame(selectionKind, selectedRow, selectedIndex, selectedOption);
			}
		    } else if (Input.isPressed(524352)) {
			setState((byte) 14);
			Board.setSoftKeys((byte) 0, (byte) 3);
		    } else if (Input.isRepeated(513)) {
			move = 1;
		    } else if (Input.isRepeated(32770)) {
			move = 4;
		    } else if (Input.isRepeated(2052)) {
			move = 2;
		    } else if (Input.isRepeated(8200)) {
			move = 3;
		    }
		    if (move != 0) {
			// Move 1 reads bits 4-7, move 2 bits 12-15, move 3 bits 8-11 and move 4 bits 0-3 of
			// selectedIndex's entry.
			short packed = levelNeighbours[selectedRow][selectedIndex];
			int neighbour = 0;
			switch (move) {
			    case 1 ->
				neighbour = ((packed & 0xf0) >> 4);
			    case 2 ->
				neighbour = ((packed & 0xf000) >> 12);
			    case 3 ->
				neighbour = ((packed & 0xf00) >> 8);
			    case 4 ->
				neighbour = (packed & 0xf);
			    default -> {
			    }
			}
			int idx = neighbour - 1;
			// In puzzle mode a neighbour beyond the row's puzzle count leaves the cursor where it
			// is.
			if (selectionKind == 2 && idx >= Board.countOf(selectedRow, 2)) {
			    idx = selectedIndex;
			}
			int[] pts = sp.getFramePoint(1, Board.width - sp.getFrameWidth(0) >> 1, 42, idx);
			selectedIndex = (byte) idx;
			cursorX = pts[0] + (step >> 1);
			cursorY = pts[1] + (step >> 1);
		    }
		}
	    }
	    case 16 -> {
		// subMode 4 here follows a hint reached from the result screen. 4144 opens the rewards,
		// marked as opened from a result, and 524352 returns to the play menu.
		if (subMode == 4) {
		    if (Input.isPressed(4144)) {
			subMode = -1;
			// openedFromResult makes back in state 18 reload kind and row from Board and return
			// to row selection.
			returnState = -1;
			setState((byte) 18);
			openedFromResult = true;
			Board.setModeFlag(1, false);
		    } else if (Input.isPressed(524352)) {
			subMode = -1;
			returnState = -1;
			leaving = true;
			enterState((byte) 13);
		    }
		} else {
		    Board.scrollLayout(textLayout, Config.hintPanelHeight, returnState == -1 ? 313 : 421);
		    if (Input.isPressed(4144)) {
			// The 4144 mask continues to wherever the hint was opened for: area select, the speed
			// list, dialog 372, the play menu or, for level hints, starting the level.
			if (returnState == 13) {
			    returnState = -1;
			    if (selectionKind == 1 || selectionKind == 2) {
				setState((byte) 14);
				centerX = Board.width;
			    } else if (selectionKind == 3) {
				leaving = true;
				enterState((byte) 17);
			    }
			} else if (returnState == 21) {
			    Timer.loadText(372, textBuffer);
			    textLayout = Timer.wrapText(textBuffer, null, Board.width - 8, (short) 124);
			    bodyTextId = 372;
			    Board.setSoftKeys((byte) 0, (byte) 1);
			    subMode = 4;
			    return;
			} else if (returnState == 9) {
			    returnState = -1;
			    leaving = true;
			    enterState((byte) 13);
			} else {
			    // For a level hint, mode, row and option are stored in Board. The level starts
			    // only for quests.
			    Board.setPlayKind(selectionKind);
			    if (selectionKind == 1) {
				Board.setQuestRow(selectedRow);
			    }
			    Board.setQuestOption(selectedOption);
			    if (selectionKind == 1) {
				Board.startGame(selectionKind, selectedRow, selectedSlot, selectedOption);
			    }
			}
		    } else if (Input.isPressed(524352) && returnState != 9) {
			if (returnState == 13) {
			    returnState = -1;
			    leaving = true;
			    enterState((byte) 13);
			} else if (returnState == 17) {
			    returnState = -1;
			    leaving = true;
			    enterState((byte) 17);
			} else if (returnState == 21) {
			    returnState = -1;
			    setState((byte) 21);
			} else {
			    centerX = Board.width >> 1;
			    setState((byte) 15);
			    Board.setSoftKeys((byte) 0, (byte) 3);
			    // Releases the hint icon that setState(16) loaded.
			    if (hintIconId != -1) {
				Assets.unloadSlot(hintIconId);
			    }
			}
		    }
		}

	    }
	    case 17 -> {
		if (Input.isPressed(4144)) {
		    // Entries up to and including getSpeedCount are playable. The list draws later ones
		    // with the alternate font and icon.
		    if (cursor <= Board.getSpeedCount()) {
			selectedSlot = cursor;
			Board.setPlayKind(selectionKind);
			Board.startGame(selectionKind, (byte) -1, selectedSlot, (byte) -1);
		    }
		} else if (Input.isPressed(524352)) {
		    exiting = true;
		    enterState((byte) 13);
		} else if (Input.isPressed(513)) {
		    cursor--;
		    if (cursor < 0) {
			cursor = (byte) (speedLevelIds.length - 1);
			return;
		    }
		} else if (Input.isPressed(32770)) {
		    cursor = (byte) ((cursor + 1) % speedLevelIds.length);
		}

	    }
	    case 18 -> {
		if (Input.isPressed(524352)) {
		    if (openedFromResult) {
			selectionKind = Board.getPlayKind();
			selectedRow = Board.getQuestRow();
			setState((byte) 14);
			centerX = Board.width;
			openedFromResult = false;
		    } else {
			leaving = true;
			enterState((byte) 13);
		    }
		} else if (Input.isPressed(2052)) {
		    // Each move unloads the old icon slot before loading the new one, so one reward icon
		    // is held at a time.
		    if (rewardTable[cursor][3] != -1) {
			Assets.unloadSlot(rewardTable[cursor][3]);
		    }
		    cursor--;
		    if (cursor < 0) {
			// There are 23 entries and the cursor wraps between 0 and 22. rewardTable must keep 23
			// rows to match this and the "/23" counter drawn in render.
			cursor = 22;
		    }
		    if (rewardTable[cursor][3] != -1) {
			Assets.loadSlot(rewardTable[cursor][3]);
		    }
		    if (Board.hasReward(cursor)) {
			textLayout = Board.buildLayout(Board.width, 48, rewardTable[cursor][0], rewardTable[cursor][2], 0, false, -1);
		    } else {
			textLayout = Board.buildLayout(Board.width, 48, rewardTable[cursor][0], rewardTable[cursor][1], 0, false, -1);
		    }
		} else if (Input.isPressed(8200)) {
		    if (rewardTable[cursor][3] != -1) {
			Assets.unloadSlot(rewardTable[cursor][3]);
		    }
		    cursor = (byte) ((cursor + 1) % 23);
		    if (rewardTable[cursor][3] != -1) {
			Assets.loadSlot(rewardTable[cursor][3]);
		    }
		    if (Board.hasReward(cursor)) {
			textLayout = Board.buildLayout(Board.width, 48, rewardTable[cursor][0], rewardTable[cursor][2], 0, false, -1);
		    } else {
			textLayout = Board.buildLayout(Board.width, 48, rewardTable[cursor][0], rewardTable[cursor][1], 0, false, -1);
		    }
		}
		// The reward text scrolls every frame inside its 48 px box.
		Board.scrollLayout(textLayout, 48, rewardTable[cursor][0]);
	    }
	    case 19 -> {
		Timer.setFont(Board.fonts[0]);

		// The selected description is measured on every frame, so the scroll limit follows the
		// current font.
		Timer.loadText(achievementDescIds[selectedAchievement], tempText);
		int measured = Timer.textWidth(tempText);
		showDescription = true;
		int limit = Board.width - 20;
		// scrolls an over-long description back and forth
		switch (scrollState) {
		    case 0 -> {
			if (measured > limit && scrollTimer > 20) {
			    scrollState = 1;
			    scrollTimer = 0;
			}
		    }
		    // descriptionX is the description's x position. It starts at 10 and drops 2 per
		    // frame until the right edge is within limit + 10. For example, text 300 wide against
		    // a limit of 220 stops at -70 after 40 frames.
		    case 1 -> {
			if (measured + descriptionX > limit + 10) {
			    descriptionX -= 2;

			} else if (measured > limit) {
			    scrollState = 2;
			    scrollTimer = 0;
			}
		    }
		    case 2 -> {
			if (scrollTimer > 20) {
			    scrollState = 3;
			    scrollTimer = 0;
			}
		    }
		    case 3 -> {
			showDescription = false;
			if (scrollTimer > 5) {
			    scrollState = 4;
			    scrollTimer = 0;
			    descriptionX = 10;
			    showDescription = false;
			}
		    }
		    case 4 -> {
			if (scrollTimer % 4 < 2) {
			    showDescription = false;
			}
			if (scrollTimer > 5) {
			    scrollState = 0;
			    scrollTimer = 0;
			    descriptionX = 10;
			}
		    }
		    default -> {
		    }

		}

		scrollTimer++;

		if (Input.isPressed(524352)) {
		    leaving = true;
		    enterState((byte) 13);
		    return;
		}

		// Up stays inside the current page: from the page's first entry it clamps back to it. Down
		// clamps to the page's last entry in the same way.
		if (Input.isPressed(513)) {
		    if (selectedAchievement >= 0) {
			scrollState = 0;
			descriptionX = 10;
			selectedAchievement--;
			if (selectedAchievement < pageCurrent * perPage) {
			    selectedAchievement = pageCurrent * perPage;
			}
		    }
		} else if (Input.isPressed(32770)) {
		    scrollState = 0;
		    descriptionX = 10;

		    if (selectedAchievement < achievementIds.length - 1) {
			selectedAchievement++;
			if (selectedAchievement >= pageCurrent * perPage + perPage) {
			    selectedAchievement = pageCurrent * perPage + perPage - 1;
			    return;
			}
		    }
		} else if (Input.isPressed(2052)) {
		    // Left and right switch pages and select the first entry of the new page.
		    if (0 < pageCurrent) {
			scrollState = 0;
			descriptionX = 10;
			pageCurrent--;
			selectedAchievement = pageCurrent * perPage;
			return;
		    }
		} else if (Input.isPressed(8200)) {
		    if (pageCurrent < pageCount - 1) {
			scrollState = 0;
			descriptionX = 10;
			pageCurrent++;
			selectedAchievement = pageCurrent * perPage;
			return;
		    }
		}
	    }
	    case 20 -> {
		// A fade runs first: fadeStep counts up to 7, then enterState(pendingState) runs with
		// leaving already set, which slides the target panel in.
		if (fadePhase != 0) {
		    if (fadeStep < fadeOffsets.length - 1) {
			fadeStep++;
			return;
		    }
		    fadePhase = 0;
		    enterState(pendingState);
		    return;
		}
		// While leaving, slideStep counts up to 9. Then the target becomes prevState and
		// transitionPending starts the marker slide; when the target is an info panel, setState
		// runs at once.
		if (leaving) {
		    slideStep++;

		    if (slideStep > slideOffsets.length - 1) {
			leaving = false;
			prevState = pendingState;
			if (slidingIn) {
			    transitionPending = true;
			    setState(pendingState);
			} else {
			    transitionPending = true;
			}
			slideStep = 0;
			return;
		    }
		} else if (exiting) {
		    // While exiting, slideStep counts down from 9. Below 0 the screen switches to leaving
		    // and then fades (between 7 and 13), re-enters a list state, or sets a non-list state
		    // directly.
		    slideStep--;
		    if (slideStep < 0) {
			exiting = false;
			transitionPending = false;
			leaving = true;
			// Moving between the main menu (7) and the play menu (13) uses a background fade instead of
			// a slide. Afterwards enterState(pendingState) runs with leaving set.
			if (pendingState == 13 && prevState == 7) {
			    fadeStep = 0;
			    fadePhase = 1;
			    return;
			}
			if (prevState == 13 && pendingState == 7) {
			    fadeStep = 0;
			    fadePhase = 2;
			    return;
			}
			if (slidingIn && pendingState != 11 && pendingState != 10) {
			    slidingIn = false;
			}
			byte target;
			// List states are entered again through enterState so their panel slides in; every
			// other target gets setState.
			boolean special = (target = pendingState) == 11 || target == 10
				|| target == 7 || target == 25 || target == 1
				|| target == 13 || target == 17;

			if (special) {
			    enterState(pendingState);
			    return;
			}
			setState(pendingState);
			return;
		    }
		}

		// The marker slides with slideStep going 0 to 9 again, and then setState hands control to
		// the target. For a right-side panel on a 240 px screen, step 3 puts the marker at 240 -
		// 50 - 11 = 179.
		if (transitionPending && !exiting) {
		    if (!slidingIn) {
			slideStep++;
			if (slideStep > slideOffsets.length - 1) {
			    setState(pendingState);
			    return;
			}
			if (isMenuState(pendingState)) {
			    markerX = Board.width + slideOffsets[slideStep] - 11;
			} else {
			    markerX = -1 * (114 + slideOffsets[slideStep]);
			}
			return;
		    }
		} else if (slidingIn) {
		    // Panel position for this frame: right-side panels sit at Board.width + offset and
		    // left-side ones at -(114 + offset), so at step 9 a left panel reaches x 0.
		    if (pendingState != 11 && pendingState != 10) {
			panelX = Board.width + slideOffsets[slideStep] - Config.infoPanelSlide;
		    } else {
			panelX = Board.width + slideOffsets[slideStep] - (exiting ? 0 : Config.infoPanelSlide);
		    }

		    if (exiting) {
			markerX = panelX - 11;
		    }

		} else if (isMenuState(leaving ? pendingState : prevState)) {
		    panelX = Board.width + slideOffsets[slideStep];
		    if (exiting) {
			markerX = panelX - 11;
		    }
		} else {
		    panelX = -1 * (114 + slideOffsets[slideStep]);
		    if (exiting) {
			markerX = panelX;
		    }

		}

	    }
	    case 21 -> {

		Board.scrollLayout(textLayout, Config.resultPanelHeight, 313);
		// slideX rises 40 per frame; from -240 it reaches 0 in six frames, and input waits until
		// then.
		if (slideX < 0) {
		    slideX = slideX + 40;
		    if (slideX > 0) {
			slideX = 0;
			return;
		    }
		} else if (subMode == 4) {
		    if (Input.isPressed(4144)) {
			subMode = -1;
			setState((byte) 18);
			openedFromResult = true;
		    } else if (Input.isPressed(524352)) {
			subMode = -1;
			selectionKind = Board.getPlayKind();
			if (selectionKind == 1) {
			    selectedRow = Board.getQuestRow();
			} else if (selectionKind == 2) {
			    selectedRow = Board.getPuzzleRow();
			}
			setState((byte) 14);
			Board.setSoftKeys((byte) 0, (byte) 3);

		    }
		} else if (Input.isPressed(4144)) {
		    // Moves selectedOption past finished options. Option 0 done moves to 1, or to 2 if 1
		    // is done too, and option 1 done moves to 2.
		    if (selectedOption == 0 && Board.isRowDone(selectedRow, 0)) {
			if (!Board.isRowDone(selectedRow, 1)) {
			    selectedOption = 1;
			} else {
			    selectedOption = 2;
			}
		    } else if (selectedOption == 1 && Board.isRowDone(selectedRow, 1)) {
			selectedOption = 2;
		    }
		    // Finishing option 2 on quest row 4 shows hint 416 through state 16 with returnState
		    // 21.
		    if (Board.getQuestRow() == 4 && Board.isRowDone(selectedRow, 2)) {
			returnState = 21;
			setState((byte) 16);
			return;
		    }
		    if (selectedReward != -1) {
			Timer.loadText(372, textBuffer);
			textLayout = Timer.wrapText(textBuffer, null, Board.width - 8, (short) 124);
			bodyTextId = 372;
			Board.setSoftKeys((byte) 0, (byte) 1);
			subMode = 4;
		    } else {
			selectionKind = Board.getPlayKind();
			if (selectionKind == 1) {
			    selectedRow = Board.getQuestRow();
			} else if (selectionKind == 2) {
			    selectedRow = Board.getPuzzleRow();
			}
			setState((byte) 14);
			Board.setSoftKeys((byte) 0, (byte) 3);
		    }

		}

	    }
	    case 22 -> {
		// The dialog gets an update each frame while open; once closed the main menu is set
		// without a transition.
		if (dialog.isOpen()) {
		    dialog.update();
		} else {
		    setState((byte) 7);
		}

	    }
	    case 23 -> {

		if (Input.isPressed(4144)) {
		    switch (cursor) {
			case 0 ->
			    Board.unlockAllSilver();
			case 1 ->
			    Board.unlockAllHidden();
			case 2 ->
			    Board.unlockAllGold();
			case 3 ->
			    Board.unlockAllPuzzles();
			case 4 ->
			    Board.unlockAllSpeed();
			case 5 ->
			    Board.unlockAllAchievements();
			default -> {
			}
		    }

		    // A confirmed entry returns to the main menu. The wrap below keeps cursor within 0-5.
		    if (cursor >= 0 && cursor <= 5) {
			enterState((byte) 7);
		    }
		} else if (Input.isPressed(524352)) {
		    enterState((byte) 7);
		} else if (Input.isPressed(513)) {
		    cursor--;
		    if (cursor < 0) {
			cursor = (byte) (cheatLabels.length - 1);
			return;
		    }
		} else if (Input.isPressed(32770)) {
		    cursor = (byte) ((cursor + 1) % cheatLabels.length);
		}

	    }
	    case 25 -> {
		// subMode 0 confirms Board.reset, and the save follows right after it.
		if (subMode == 0) {
		    if (Input.isPressed(4144)) {
			Board.reset();
			Board.save();
			subMode = -1;
		    } else if (Input.isPressed(524352)) {
			subMode = -1;
		    }

		} else if (Input.isPressed(4144)) {
		    // Entries are dispatched by id, not by position, so reordering settingsMenuIds keeps them
		    // working.
		    if (settingsMenuIds[cursor] == 23) {
			// Turning sound on plays sound 1 once as feedback; turning it off stops playback.
			Board.setSoundOn(!Board.isSoundOn());
			if (Board.isSoundOn()) {
			    Board.playSound((short) 1, 1);
			} else {
			    Board.stopSound();
			}
		    }
		    if (settingsMenuIds[cursor] == 358) {
			Board.setTipsEnabled(!Board.areTipsEnabled());
		    }
		    if (settingsMenuIds[cursor] == 24) {
			Board.setVibrationOn(!Board.isVibrationOn());
			if (Board.isVibrationOn()) {
			    Board.vibrate(200);
			}
		    }
		    // Opening the language list from settings sets returnState 25, so the 4144 mask in
		    // state 1 comes back here.
		    if (settingsMenuIds[cursor] == 486) {
			exiting = true;
			returnState = 25;
			ensureLabelCache();
			enterState((byte) 1);
		    }
		    if (settingsMenuIds[cursor] == 25) {
			subMode = 0;
			Timer.loadText(28, textBuffer);
			textLayout = Timer.wrapText(textBuffer, null, Board.width - 8, (short) 124);
			bodyTextId = 28;
			Board.setSoftKeys((byte) 0, (byte) 1);
		    }
		} else if (Input.isPressed(524352)) {
		    exiting = true;
		    Board.save();
		    enterState((byte) 7);
		} else if (Input.isPressed(513)) {
		    cursor--;
		    if (cursor < 0) {
			cursor = (byte) (settingsCount - 1);
			return;
		    }
		} else if (Input.isPressed(32770)) {
		    cursor = (byte) ((cursor + 1) % settingsCount);
		}

	    }
	    default -> {
	    }

	}

    }

    /**
     * Draws the current state. Most states paint a full background and call
     * Board.setFrameFlag(true). State 20 draws whichever panel is moving, and several states draw
     * a dialog box on top while subMode is set.
     */
    public final void render(Unit unit) {
	switch (state) {
	    case 1 ->
		renderMenuList(unit);
	    case 2 -> {
		// While steps remain, animated backdrop frames are drawn at x 0 to 210 in 30 px steps, and
		// a cover rectangle is drawn whose left edge moves right as progress grows.
		if (progress / 3 < 17) {
		    animTicks++;
		    int barTop = (topHalfY + 32) - 12;
		    backdrop.drawAnimFrame(1, 0, 0, barTop);
		    backdrop.drawAnimFrame(0, 0, 30, barTop);
		    backdrop.drawAnimFrame(2, 0, 60, barTop);
		    backdrop.drawAnimFrame(1, 0, 90, barTop);
		    backdrop.drawAnimFrame(0, 0, 120, barTop);
		    backdrop.drawAnimFrame(2, 0, 150, barTop);
		    backdrop.drawAnimFrame(1, 0, 180, barTop);
		    backdrop.drawAnimFrame(0, 0, 210, barTop);
		    barTop -= 5;
		    unit.setColor(2626311);
		    unit.fillRect(Config.loadingBarWidth * progress / 51, barTop, Board.width, bottomHalfY - barTop);
		}

		// Both halves are drawn on every frame of state 2 and part once loading ends.
		Sprite sp = Assets.slots[6];
		sp.drawFrame(7, 0, topHalfY, 0);
		sp.drawFrame(1, 0, bottomHalfY, 0);
	    }
	    case 3 -> {
		unit.setColor(0);
		unit.fillRect(0, 0, Board.width, Board.height);
		Board.setFrameFlag(true);
		Timer.setFont(Board.fonts[0]);
		Timer.loadText(8, textBuffer);
		Timer.drawText(textBuffer, Board.width >> 1, Board.height >> 1, 3);
	    }
	    case 4, 5, 6 -> {
		switch (state) {
		    case 4 ->
			Assets.slots[82].drawFrame(0, Board.width >> 1, Board.height >> 1, 0);
		    case 5 -> {
			unit.setColor(103423);
			unit.fillRect(0, 0, Board.width, Board.height);
			Assets.logo.drawFrame(0, Board.width >> 1, Board.height >> 1, 0);
		    }
		    case 6 -> {
			// slideA counts down from 5 to 1 over steps 5-9, and slideB does the same over steps
			// 10-14. At step 6 the images are offset by 4 * Board.width / 5.
			int steps = (int) (elapsedTime / 100L);
			int slideA = 0;
			int slideB = 0;
			if (steps >= 5 && steps < 10) {
			    slideA = 10 - steps;
			}
			if (steps >= 10 && steps < 15) {
			    slideB = 15 - steps;
			}
			Assets.slots[83].drawFrame(0, 0, 0, 0);
			if (steps >= 10) {
			    Assets.slots[73].drawFrame(1, 148 - slideB * Board.width / 5, 115, 0);
			}
			if (steps >= 5) {
			    Assets.slots[84].drawFrame(0, 1 - slideA * Board.width / 5, 110, 0);
			    Assets.slots[85].drawFrame(0, 46 + slideA * Board.width / 5, 170, 0);
			}
			if (steps >= 15) {
			    // tickPhase cycles through 1-120, and the text shows while bit 1 is clear: two
			    // frames on, two frames off.
			    if (++tickPhase > 120) {
				tickPhase = 1;
			    }
			    if ((tickPhase >> 1 & 1) == 0) {
				Timer.loadText(7, textBuffer);
				Timer.setFont(Board.fonts[0]);
				Timer.drawText(textBuffer, Board.width >> 1, Board.height - 22, 17);
			    }
			}
		    }
		    default -> {
		    }
		}
	    }
	    case 7 -> renderMenuList(unit);
	    case 8 -> {
		unit.setColor(0);
		unit.fillRect(0, 0, Board.width, Board.height);
		backgroundSprite.drawFrame(0, 0, 0, 0);
		Board.setFrameFlag(true);
		int mid = Board.width >> 1;
		Timer.setFont(Board.fonts[0]);

		Timer.loadText(60, textBuffer);
		Timer.drawText(textBuffer, mid, 40, 33);
		unit.setColor(2758406);
		unit.fillRect(mid - 62, 40, 124, 15);
		unit.setColor(11769119);
		unit.drawRect(mid - 62, 40, 124, 15);
		Timer.setFont(Board.fonts[0]);
		Timer.loadText(quickGoalIds[quickGoal], textBuffer);
		Timer.drawText(textBuffer, mid, 40, 17);

		// animTicks swaps the arrow frames on every frame for the row under the cursor.
		animTicks++;

		if (cursor == 0) {
		    if (animTicks % 2 == 0) {
			iconSprite.drawFrame(12, mid - 62 - 4, 40, 0);
			iconSprite.drawFrame(13, mid + 62 + 4, 40, 0);
		    } else {
			iconSprite.drawFrame(14, mid - 62 - 4, 40, 0);
			iconSprite.drawFrame(15, mid + 62 + 4, 40, 0);
		    }
		}

		Assets.slots[10].drawFrame(quickBoard, mid, 75, 0);
		unit.setColor(2758406);
		unit.fillRect(mid - 40, 127, 80, 15);
		unit.setColor(11769119);
		unit.drawRect(mid - 40, 127, 80, 15);
		Timer.setFont(Board.fonts[0]);
		Timer.loadText(quickBoardIds[quickBoard], textBuffer);
		Timer.drawText(textBuffer, mid, 127, 17);

		if (cursor == 1) {
		    if (animTicks % 2 == 0) {
			iconSprite.drawFrame(12, mid - 40 - 4, 87, 0);
			iconSprite.drawFrame(13, mid + 40 + 4, 87, 0);
		    } else {
			iconSprite.drawFrame(14, mid - 40 - 4, 87, 0);
			iconSprite.drawFrame(15, mid + 40 + 4, 87, 0);
		    }
		}

		Timer.setFont(Board.fonts[0]);
		Timer.loadText(403, textBuffer);
		Timer.drawText(textBuffer, mid, 162, 33);

		unit.setColor(2758406);
		unit.fillRect(mid - 40, 162, 80, 15);
		unit.setColor(11769119);
		unit.drawRect(mid - 40, 162, 80, 15);
		Timer.setFont(Board.fonts[0]);

		Timer.loadText(quickDifficultyIds[quickDifficulty], textBuffer);
		Timer.drawText(textBuffer, mid, 162, 17);
		if (cursor == 2) {
		    if (animTicks % 2 == 0) {
			iconSprite.drawFrame(12, mid - 40 - 4, 162, 0);
			iconSprite.drawFrame(13, mid + 40 + 4, 162, 0);
		    } else {
			iconSprite.drawFrame(14, mid - 40 - 4, 162, 0);
			iconSprite.drawFrame(15, mid + 40 + 4, 162, 0);
		    }
		}
	    }
	    case 10, 11 -> renderInfoPanel(unit);
	    case 13 -> renderMenuList(unit);
	    case 14 -> renderAreaSelect(unit);
	    case 15 -> renderLevelSelect(unit);
	    case 16 -> {
		unit.setColor(0);
		unit.fillRect(0, 0, Board.width, Board.height);
		backgroundSprite.drawFrame(0, 0, 0, 0);
		Board.setFrameFlag(true);
		Timer.setFont(Board.fonts[0]);
		int barY = Board.height >> 1;
		Assets.slots[73].drawFrame(1, Board.width, barY, 0);
		// The hint icon is drawn from the slot setState(16) loaded.
		if (hintIconId != -1) {
		    Assets.slots[hintIconId].drawFrame(1, 0, barY, 1);
		}

		Board.drawLayout(unit, 0, barY, Board.width, Config.hintPanelHeight, textLayout, returnState == -1 ? 313 : 421, hintTextId, 0, 2233609, 5386256, 0, false, -1, true, true);
		if (subMode != -1) {
		    renderDialogBox(unit);
		}

	    }
	    case 17 ->
		renderMenuList(unit);
	    case 18 -> {

		unit.setColor(2758406);
		unit.fillRect(0, 0, Board.width, Board.height);
		Board.setFrameFlag(true);
		animTicks++;
		Sprite sp = Assets.slots[9];

		// Unlocked entries 4-16 also draw a slot 87 frame and place the icon higher. Unlocked
		// entries 0-3 and 17-22 draw the icon at y 62, and locked entries show frame 11 of slot 9.
		if (cursor > 3 && cursor < 17) {
		    if (Board.hasReward(cursor)) {
			Sprite icon = Assets.slots[rewardTable[cursor][3]];

			Assets.slots[87].drawFrame(0, Board.width >> 1, 94, 0);
			if (rewardTable[cursor][3] != -1) {
			    icon.drawFrame(0, (Board.width >> 1) - (icon.getFrameWidth(0) >> 1) - 2, 39, 0);
			}

			Board.drawLayout(unit, 0, Board.height - 24 - 48 + 2, Board.width, 48, textLayout, rewardTable[cursor][0], rewardTable[cursor][2], 0, 2758406, 11769119, 0, false, -1, true, false);
		    } else {
			sp.drawFrame(11, Board.width >> 1, 61, 0);
			Board.drawLayout(unit, 0, Board.height - 24 - 48 + 2, Board.width, 48, textLayout, rewardTable[cursor][0], rewardTable[cursor][1], 0, 2758406, 11769119, 0, false, -1, true, false);
		    }
		} else if (Board.hasReward(cursor)) {
		    Sprite icon = Assets.slots[rewardTable[cursor][3]];
		    if (cursor <= 3) {
			icon.drawFrame(0, (Board.width >> 1) - (icon.getFrameWidth(0) >> 1) - 3, 62, 0);
		    } else {
			icon.drawFrame(0, Board.width >> 1, 62, 0);
		    }

		    Board.drawLayout(unit, 0, Board.height - 24 - 48, Board.width, 48, textLayout, rewardTable[cursor][0], rewardTable[cursor][2], 0, 2758406, 11769119, 0, false, -1, true, false);
		} else {
		    sp.drawFrame(11, Board.width >> 1, 61, 0);
		    Board.drawLayout(unit, 0, Board.height - 24 - 48, Board.width, 48, textLayout, rewardTable[cursor][0], rewardTable[cursor][1], 0, 2758406, 11769119, 0, false, -1, true, false);
		}

		Timer.setFont(Board.fonts[0]);
		// Counter reads cursor + 1 over 23, so entry 0 shows 1/23.
		EncodedText counter;
		(counter = new EncodedText(10, 1)).appendInt(cursor + 1);
		counter.appendText("/");
		counter.appendInt(23);
		Timer.drawText(counter, Board.width - Timer.textWidth(counter) - 1, Board.height - 24 - 48 - 20, 20);

		if (animTicks % 2 == 0) {
		    iconSprite.drawFrame(13, Board.width - 32, 55, 0);
		    iconSprite.drawFrame(12, 32, 55, 0);
		} else {
		    iconSprite.drawFrame(13, Board.width - 30, 55, 0);
		    iconSprite.drawFrame(12, 30, 55, 0);
		}
	    }
	    case 19 -> {
		// Draws through Sprite.getUnit rather than through the unit passed in.
		unit = Sprite.getUnit();
		unit.setColor(1969920);
		unit.fillRect(0, 0, Board.width, Board.height);
		Board.setFrameFlag(true);
		unit.setColor(16572445);
		Timer.setFont(Board.fonts[0]);

		int headerX = Config.achievementMarginX - 10;
		Timer.loadText(373, tempText);
		Timer.drawText(tempText, headerX, 32, 20);

		Sprite sp = Assets.slots[6];

		int scoreX = Config.achievementMarginX + Timer.textWidth(tempText) + 2;
		Timer.drawText(scoreText, scoreX, 32, 20);

		sp.drawFrame(5, scoreX + (Timer.textWidth(scoreText) + 4), 32, 0);
		unit.setColor(5386256);

		Timer.setFont(Board.fonts[0]);

		int top = 50;
		int endIdx;

		int length = achievementIds.length;
		// Rows per page come from the space between y 50 and 72 px above the bottom. With height
		// 220 and font height 12 that is 98 / 16 = 6, giving 2 pages for the 11 achievements.
		perPage = (Board.height - 50 - 2 - 70) / (Timer.fontHeight() + 4);
		pageCount = length / perPage;
		if (length % perPage != 0) {
		    pageCount++;
		}
		if ((endIdx = (pageCurrent * perPage) + perPage) >= length) {
		    endIdx = length;
		}
		int rowBottom = 0;
		int rowTop = 0;
		for (int i = pageCurrent * perPage; i < endIdx; i++) {
		    sp = Assets.slots[9];
		    // The selected entry gets a 70 px block with its description, count and medals. Every
		    // other entry takes one font-height row.
		    if (i == selectedAchievement) {
			unit.setColor(16640865);
			Timer.setFont(Board.fonts[0]);

			unit.setColor(3415822);
			unit.fillRect(0, top, Board.width, 70);
			unit.setColor(5451792);
			unit.fillRect(0, top, Board.width, Timer.fontHeight() - 2);

			panelSprite.drawFrame(19, 0, top, 0);

			unit.setColor(16572193);
			unit.drawLine(0, top, Board.width, top);
			unit.drawLine(0, top + Timer.fontHeight() - 2, Board.width, top + Timer.fontHeight() - 2);
			unit.drawLine(0, top + 70, Board.width, top + 70);

			Timer.loadText(achievementIds[i], tempText);
			Timer.drawText(tempText, 10, top - 1, 20);

			Timer.setFont(Board.fonts[0]);
			Timer.loadText(achievementDescIds[i], tempText);

			int rightX = Board.width - 20;

			// showDescription decides whether the description line is drawn at all; the clip keeps
			// scrolled text inside the margins.
			if (showDescription) {
			    unit.setClip(10, 0, rightX, Board.height);
			    Timer.drawText(tempText, descriptionX, top + Timer.fontHeight() + 4, 20);
			}
			unit.setClip(0, 0, Board.width, Board.height);

			// A count of -1 is drawn as 0 and fills no medal.
			if (Board.achievementCounts[i] == -1) {
			    Board.drawNumber(0L, Board.width >> 3, top + 30 + 8);
			} else {
			    Board.drawNumber(Board.achievementCounts[i], Board.width >> 3, top + 30 + 8);
			}

			int medalWidth = sp.getFrameWidth(2);

			int startX = (Board.width >> 1) - 20;
			int stepX = medalWidth + (medalWidth >> 1) + 5;
			for (int medal = 0; medal < 3; medal++) {
			    sp.drawFrame(2, startX + medal * stepX, top + 30, 0);
			}

			int[] vals;
			// vals copies the thresholds so the labels below can shorten them without changing
			// medalThresholds. Rising thresholds fill a medal for a count at or above each value,
			// falling ones for a count at or below. Equal first values fill none.
			if ((vals = new int[]{medalThresholds[selectedAchievement][0], medalThresholds[selectedAchievement][1], medalThresholds[selectedAchievement][2]})[1] > vals[0] && Board.achievementCounts[i] != -1) {
			    if (Board.achievementCounts[i] >= vals[0]) {
				sp.drawFrame(22, startX, top + 30, 0);
			    }
			    if (Board.achievementCounts[i] >= vals[1]) {
				sp.drawFrame(4, startX + stepX, top + 30, 0);
			    }
			    if (Board.achievementCounts[i] >= vals[2]) {
				sp.drawFrame(6, startX + (stepX << 1), top + 30, 0);
			    }
			} else if (vals[1] < vals[0] && Board.achievementCounts[i] != -1) {
			    if (Board.achievementCounts[i] <= vals[0]) {
				sp.drawFrame(22, startX, top + 30, 0);
			    }
			    if (Board.achievementCounts[i] <= vals[1]) {
				sp.drawFrame(4, startX + stepX, top + 30, 0);
			    }
			    if (Board.achievementCounts[i] <= vals[2]) {
				sp.drawFrame(6, startX + (stepX << 1), top + 30, 0);
			    }
			}

			String[] texts = new String[3];
			for (int medal = 0; medal < 3; medal++) {
			    // Values of 1000 or more are shown in thousands: 70000 becomes 70K.
			    if (vals[medal] >= 1000) {
				vals[medal] = vals[medal] / 1000;
				texts[medal] = (new StringBuffer()).append(Integer.toString(vals[medal])).append("K").toString();
			    } else {
				texts[medal] = Integer.toString(vals[medal]);
			    }

			}

			int tx = startX + (medalWidth >> 1) + 1;
			int ty = top + 60 - 4;
			for (int medal = 0; medal < 3; medal++) {
			    Timer.drawText(new EncodedText(texts[medal]), tx, ty, 17);
			    tx += stepX;
			}

			// The page arrows appear only where another page exists in that direction.
			if (pageCurrent != 0) {
			    sp.drawFrame(17, 10, Board.height - 22, 0);
			}
			if (pageCurrent != pageCount - 1) {
			    sp.drawFrame(16, Board.width - 10, Board.height - 22, 0);
			}
			rowBottom = top + 70 + 2;
			rowTop = top - 2;
			top += 74;
		    } else {
			unit.setColor(16572445);
			Timer.setFont(Board.fonts[0]);

			unit.setColor(2759179);
			unit.fillRect(0, top, Board.width, Timer.fontHeight() - 2);
			Timer.loadText(achievementIds[i], tempText);
			Timer.drawText(tempText, Config.achievementMarginX, top, 20);
			top += Timer.fontHeight();
		    }

		    // The scroll arrows use rowBottom and rowTop of the selected block, which stay 0 until
		    // that block has been drawn this frame.
		    if (selectedAchievement < achievementIds.length - 1 && rowBottom != 0 && selectedAchievement != pageCurrent * perPage + (perPage - 1)) {
			sp.drawFrame(18, Board.width - 30, rowBottom, 0);
		    }
		    if (rowTop != 0 && selectedAchievement != pageCurrent * perPage) {
			sp.drawFrame(19, Board.width - 30, rowTop, 0);
		    }
		}

	    }
	    case 20 -> {

		// Phase 1 reads fadeOffsets forward and phase 2 backward, and then the background is drawn
		// again at x 0.
		if (fadePhase != 0) {
		    if (fadePhase == 1) {
			backgroundSprite.drawFrame(0, fadeOffsets[fadeStep], 0, 0);
		    } else {
			int idx = fadeOffsets.length - 1 - fadeStep;
			backgroundSprite.drawFrame(0, fadeOffsets[idx], 0, 0);
		    }
		    backgroundSprite.drawFrame(0, 0, 0, 0);
		    Board.setFrameFlag(true);
		    return;
		}

		// The info panel is drawn while sliding into or out of states 10 and 11. Every other
		// transition draws a menu list.
		if (leaving && (pendingState == 11 || pendingState == 10) || exiting && (prevState == 11 || prevState == 10)) {
		    renderInfoPanel(unit);
		} else {
		    renderMenuList(unit);
		}
	    }
	    case 21 -> {

		// Render sets cursor to the chosen row so renderAreaSelect draws that area behind the
		// result panel.
		cursor = selectedRow;
		renderAreaSelect(unit);
		Timer.setFont(Board.fonts[0]);
		int midX = Board.width >> 1;
		Assets.slots[73].drawFrame(2, (Board.width >> 1) + (Board.width >> 2) + slideX, (Board.height >> 1) + (Board.height >> 2), 1);
		Board.drawLayout(unit, slideX, midX, Board.width, Config.resultPanelHeight, textLayout, 313, resultTextId, 0, 2758406, 11769119, 0, false, -1, true, false);
		if (subMode != -1) {
		    renderDialogBox(unit);
		}

	    }
	    case 22 ->
		dialog.render(unit);
	    case 23 ->
		renderCheatMenu(unit);
	    case 25 ->
		renderMenuList(unit);
	    default -> {
	    }
	}

    }

    /**
     * Centres a box of cheatLabels.length + 1 rows, with the title on the first. With font height
     * 12 each row is 14 px, so six labels make a 98 px box.
     */
    private void renderCheatMenu(Unit unit) {
	Timer.setFont(Board.fonts[0]);
	int count = cheatLabels.length;
	int lh;
	int rowH = (lh = Timer.fontHeight()) + 2;
	int top;
	int y = (top = Board.height - (count + 1) * rowH >> 1) + lh;
	unit.setColor(1708040);
	unit.fillRect(0, top, Board.width, (count + 1) * rowH);
	unit.setColor(11769119);
	unit.drawRect(-5, top, Board.width + 5, (count + 1) * rowH);
	EncodedText title = new EncodedText("CHEAT MENU");
	Timer.drawText(title, Board.width >> 1, top, 17);
	for (int i = 0; i < count; i++) {

	    if (i == cursor) {
		unit.setColor(10368552);
		unit.fillRect(0, y + 2, Board.width, rowH);
	    }
	    Timer.drawText(new EncodedText(cheatLabels[i]), Board.width >> 1, y, 17);
	    y += rowH;
	}

    }

    /**
     * Needs textLayout already wrapped for bodyTextId, because textLayout[0] is read as the number
     * of body lines. The box is that count plus two lines tall: font height 12 and 3 lines give 16
     * * 5 = 80 px. subModes 4 and 5 sit one line above the bottom; the others are centred.
     */
    private void renderDialogBox(Unit unit) {
	Timer.setFont(Board.fonts[0]);
	int fontH = Timer.fontHeight();
	int lineHeight;
	int boxHeight = (lineHeight = fontH + 4) * (textLayout[0] + 2);
	int boxY;
	if (subMode == 5) {
	    boxY = Board.height - boxHeight - lineHeight - 5;
	} else if (subMode == 4) {
	    boxY = Board.height - boxHeight - lineHeight - 5;
	} else {
	    boxY = Board.height - boxHeight >> 1;
	}
	int bodyY = boxY + lineHeight;
	unit.setColor(1708040);

	unit.fillRect(0, boxY, Board.width, boxHeight);
	unit.setColor(11769119);
	unit.drawRect(-5, boxY, Board.width + 5, boxHeight);
	unit.setColor(10368552);
	unit.fillRect(0, bodyY + 4, Board.width, lineHeight * textLayout[0]);

	// The title id is chosen per subMode. The body is bodyTextId, set together with subMode.
	switch (subMode) {
	    case 0 -> {
		Timer.loadText(25, textBuffer);
	    }
	    case 1 -> {
		Timer.loadText(14, textBuffer);
	    }
	    case 2 -> {
		Timer.loadText(51, textBuffer);
	    }
	    case 3 -> {
		Timer.loadText(51, textBuffer);
	    }
	    case 4 -> {
		Timer.loadText(371, textBuffer);
	    }
	    case 5 -> {
		Timer.loadText(472, textBuffer);
	    }
	}

	Timer.setFont(Board.fonts[0]);
	Timer.drawText(textBuffer, Board.width >> 1, boxY + 2, 17);
	Timer.setFont(Board.fonts[0]);
	Timer.loadText(bodyTextId, textBuffer);
	Timer.drawTextLines(textBuffer, textLayout, 1, textLayout[0], Board.width >> 1, bodyY + 4, 17);
    }

    /**
     * Sets the progress bar for play rows 52, 54 and 55 and hides it for the rest. On a 240 px
     * screen barWidth is 160; with barMax 10 and barValue 3, barPercent is 30 and barFilled is 160
     * * 100 / 10 * 3 = 4800, drawn as 48 px.
     */
    private void updateMenuSelection(int index) {
	showBar = true;
	if (currentMenuIds[index] == 52) {
	    barMax = (byte) (Board.countOfSlots(1) << 1);
	    barValue = (byte) Board.getQuestProgress();
	} else if (currentMenuIds[index] == 54) {
	    barMax = (byte) Board.countOfSlots(2);
	    barValue = (byte) Board.getPuzzleProgress();
	} else if (currentMenuIds[index] == 55) {
	    barMax = 12;
	    barValue = (byte) Board.getSpeedCount();
	} else {
	    showBar = false;
	}
	if (showBar) {
	    barWidth = (Board.width << 1) / 3;
	    barPercent = barValue * 100 / barMax;
	    barFilled = barWidth * 100 / barMax * barValue;
	    Timer.loadText(471, progressText);
	    progressText = progressText.formatInt(barPercent);
	}
    }

    /**
     * Draws the info panel of states 10 and 11 at panelX. The body of bodyTextId is formatted the
     * same way buildItemLayout formatted it, so the text matches textLayout: id 20 gets the value
     * returned for MIDlet-Version, and other ids get texts 518 and 519 as arguments.
     */
    private void renderInfoPanel(Unit unit) {

	unit.setColor(0);
	unit.fillRect(0, 0, Board.width, Board.height);
	backgroundSprite.drawFrame(0, 0, 0, 0);
	Board.setFrameFlag(true);
	Timer.setFont(Board.fonts[0]);
	Timer.loadText(titleTextId, textBuffer);

	panelSprite.drawFrame(6, panelX + 59, Config.infoTitleY, 0);
	Timer.drawText(textBuffer, panelX + 59 + 8, Config.infoTitleY, 20);
	panelSprite.drawFrame(4, panelX, panelY, 0);
	panelSprite.drawFrame(5, panelX, panelY + Config.infoPanelHeight, 0);
	unit.setColor(2112382);
	unit.fillRect(panelX + 1, panelY, Config.infoPanelWidth, Config.infoPanelHeight);

	int y = panelY;
	// Stripe frame 12 repeats down the panel at steps of its height plus 1 px.
	int step = panelSprite.getFrameHeight(12, 0);
	for (int i = 0; i < Config.infoPanelHeight / step; i++) {

	    panelSprite.drawFrame(12, panelX + 1, y, 0);
	    y = y + step + 1;
	}

	Timer.setFont(Board.fonts[0]);
	if (bodyTextId == 20) {
	    String ver = SDKMIDlet.a("MIDlet-Version");
	    Board.drawLayout(unit, panelX + 4, panelY, Config.infoPanelWidth - 8, Config.infoPanelHeight, textLayout, -1, bodyTextId, 0, 0, 2758406, 11769119, 1, true, ver, false, false);
	} else {
	    Timer.loadText(bodyTextId, textBuffer);

	    EncodedText[] args;
	    (args = new EncodedText[2])[0] = new EncodedText();
	    args[1] = new EncodedText();
	    Timer.loadText(518, args[0]);
	    Timer.loadText(519, args[1]);

	    textBuffer = textBuffer.format(args);
	    Board.drawLayout(unit, panelX + 4, panelY, Config.infoPanelWidth - 8, Config.infoPanelHeight, textLayout, null, textBuffer, 0, 2758406, 11769119, 1, false, -1, false);
	}

    }

    /**
     * Draws state 14: the area map centred at centerX, the open or locked icon, the name box and,
     * for quests, one or two option bars. It also sets subCursor to 0 for option 0 or 1 rows and
     * for rows that cannot be selected, which keeps the bar choice to option 2 rows.
     */
    private void renderAreaSelect(Unit unit) {
	Sprite sp = null;

	unit.setColor(0);
	unit.fillRect(0, 0, Board.width, Board.height);
	backgroundSprite.drawFrame(0, 0, 0, 0);
	Board.setFrameFlag(true);

	Timer.setFont(cursor == 0 ? Board.fonts[0] : Board.fonts[1]);

	Timer.loadText(levelMenuIds[cursor], textBuffer);

	switch (levelMenuIds[cursor]) {
	    case 29 ->
		sp = Assets.slots[1];
	    case 30 ->
		sp = Assets.slots[2];
	    case 31 ->
		sp = Assets.slots[3];
	    case 32 ->
		sp = Assets.slots[4];
	    case 33 ->
		sp = Assets.slots[5];
	}

	sp.drawFrame(0, centerX, 42, 0);

	int top = 27;
	if (canSelect) {
	    iconSprite.drawFrame(0, centerX, 27, 0);
	} else {
	    iconSprite.drawFrame(1, centerX, 27, 0);
	    iconSprite.drawFrame(11, centerX, Board.height >> 1, 0);
	}

	if (selectionKind == 2) {
	    top = 67;
	}
	// The lower panel starts 82 px plus the icon height below top. Puzzle mode moves top from 27
	// to 67.
	int y = top + (82 + iconSprite.getFrameHeight(1, 0));

	unit.setColor(2758406);
	int panelHeight = Board.height - y - Assets.slots[6].getFrameHeight(1, 0);
	unit.fillRect(0, y, Board.width, panelHeight);

	y += 5;

	unit.setColor(2758406);
	unit.fillRect(centerX - (Config.levelLabelWidth >> 1), y, Config.levelLabelWidth, 14);

	unit.setColor(11769119);
	unit.drawRect(centerX - (Config.levelLabelWidth >> 1), y, Config.levelLabelWidth, 14);

	Timer.setFont(Board.fonts[0]);
	Timer.loadText(levelMenuIds[cursor], textBuffer);
	Timer.drawText(textBuffer, centerX, y, 17);

	if (pendingKey == 2052) {
	    iconSprite.drawFrame(10, centerX - (Config.levelLabelWidth >> 1) - 18, y - 1, 0);
	    iconSprite.drawFrame(7, centerX + (Config.levelLabelWidth >> 1) + 4, y - 1, 0);
	    pendingKey = 10000;
	} else if (pendingKey == 8200) {
	    iconSprite.drawFrame(9, centerX - (Config.levelLabelWidth >> 1) - 15, y - 1, 0);
	    iconSprite.drawFrame(8, centerX + (Config.levelLabelWidth >> 1) + 7, y - 1, 0);
	    pendingKey = 10000;
	} else {
	    iconSprite.drawFrame(9, centerX - (Config.levelLabelWidth >> 1) - 15, y - 1, 0);
	    iconSprite.drawFrame(7, centerX + (Config.levelLabelWidth >> 1) + 4, y - 1, 0);
	}
	if (selectionKind == 1) {

	    y += 16;

	    int barX = Board.width - Config.questBarWidth >> 1;

	    int iconWidth = iconSprite.getFrameWidth(4);

	    int iconX = barX - (iconWidth >> 1) - 5;

	    int iconHeight = iconSprite.getFrameHeight(4, 0);

	    if (canSelect) {

		// The option 1 banner appears only after the map has finished sliding. During the blink it
		// flashes by blinkTimer % 8 < 4 while Board.selectionKind is 0.
		if (Board.isRowDone(cursor, 1) && centerX <= Board.width >> 1) {

		    int bannerX = (Board.width - sp.getFrameWidth(0) >> 1) - 10;
		    if (blinkActive && Board.selectionKind == 0 && blinkTimer % 8 < 4 || !blinkActive || Board.selectionKind != 0) {
			iconSprite.drawFrame(5, bannerX, 47, 0);

			Timer.setFont(Board.fonts[0]);

			Timer.loadText(36, textBuffer);
			Timer.drawText(textBuffer, bannerX + 20, 47, 20);

			Timer.loadText(401, textBuffer);
			Timer.drawText(textBuffer, bannerX + 20, 42 + Timer.fontHeight() + 5, 20);
		    }
		}
		if (selectedOption == 0 || selectedOption == 1) {
		    if (selectedOption == 1 && centerX <= Board.width >> 1) {
			int boxX = centerX - (Config.levelLabelWidth >> 1) + 10 + 1;
			int boxY = y - 38;
			unit.setColor(11769119);
			unit.fillRect(boxX, boxY - 14, Config.levelLabelWidth, 28);
			unit.setColor(2758406);
			unit.fillRect(boxX + 2, boxY - 14 + 2, Config.levelLabelWidth - 4, 24);
			boxY -= 7;

			iconSprite.drawFrame(5, boxX + 20, boxY - 5, 0);

			Timer.loadText(36, textBuffer);
			Timer.drawText(textBuffer, boxX + 40, boxY, 20);
		    }
		    if (subCursor == 0) {
			unit.setColor(11125446);
			unit.drawRect(barX, y + 4, Config.questBarWidth + 2 + 1, 14);
		    }
		    unit.setColor(11125446);
		    unit.fillRect(barX, y + 4 + 2, Config.questBarWidth + 1, 11);
		    if (Board.isRowDone(cursor, 0) && (!blinkActive || Board.selectionKind != 0 || blinkTimer % 8 < 4)) {
			iconSprite.drawFrame(25, barX + Config.questBarWidth + 5, y + 5 + 2, 0);
		    }
		    iconSprite.drawFrame(4, iconX, y, 0);
		    Timer.loadText(34, textBuffer);
		    Timer.drawText(textBuffer, iconX + iconWidth + 2, y + 5 - 1, 20);
		    subCursor = 0;
		    y += iconHeight + 2;
		    unit.setColor(0);
		    unit.fillRect(barX, y + 4, Config.questBarWidth, 14);
		    unit.setColor(1380864);
		    unit.fillRect(barX, y + 4 + 2 + 1, Config.questBarWidth - 3, 8);

		    iconSprite.drawFrame(2, iconX, y, 0);
		    Timer.setFont(Board.fonts[1]);
		    Timer.loadText(35, textBuffer);
		    Timer.drawText(textBuffer, iconX + iconWidth + 2, y + 5 - 1, 20);
		    iconSprite.drawFrame(24, barX + Config.questBarWidth + 5, y + 5 + 2 + 1, 0);
		}
		// Option 2 rows draw a second, coloured bar whose outline follows subCursor 1.
		if (selectedOption == 2) {
		    if (subCursor == 0) {
			unit.setColor(11125446);
			unit.drawRect(barX, y + 4, Config.questBarWidth + 2 + 1, 14);
		    }
		    if (!blinkActive || Board.selectionKind != 0 || blinkTimer % 8 < 4) {
			iconSprite.drawFrame(25, barX + Config.questBarWidth + 5, y + 5 + 2, 0);
		    }
		    unit.setColor(11125446);
		    unit.fillRect(barX, y + 4 + 2, Config.questBarWidth + 1, 11);
		    iconSprite.drawFrame(4, iconX, y, 0);

		    Timer.setFont(Board.fonts[0]);
		    Timer.loadText(34, textBuffer);
		    Timer.drawText(textBuffer, iconX + iconWidth + 2, y + 5 - 1, 20);
		    int secondBarY = y + (iconHeight + 2);
		    if (subCursor == 1) {
			unit.setColor(12694274);
			unit.drawRect(barX, secondBarY + 4, Config.questBarWidth + 2 + 1, 14);
		    }
		    unit.setColor(12694274);
		    unit.fillRect(barX, secondBarY + 4 + 2, Config.questBarWidth + 1, 11);
		    if (Board.isRowDone(cursor, 2) && (!blinkActive || Board.selectionKind != 2 || blinkTimer % 8 < 4)) {
			iconSprite.drawFrame(25, barX + Config.questBarWidth + 5, secondBarY + 5 + 2, 0);
		    }
		    iconSprite.drawFrame(6, iconX, secondBarY, 0);
		    Timer.loadText(35, textBuffer);
		    Timer.drawText(textBuffer, iconX + iconWidth + 2, secondBarY + 5 - 1, 20);
		}

	    } else {
		subCursor = 0;
		unit.setColor(0);
		unit.fillRect(barX, y + 4, Config.questBarWidth, 14);
		unit.setColor(1380864);
		unit.fillRect(barX, y + 4 + 2 + 1, Config.questBarWidth - 3, 8);
		iconSprite.drawFrame(2, iconX, y, 0);

		Timer.setFont(Board.fonts[1]);

		Timer.loadText(34, textBuffer);
		Timer.drawText(textBuffer, iconX + iconWidth + 2, y + 5 - 1, 20);
		iconSprite.drawFrame(24, barX + Config.questBarWidth + 5, y + 5 + 2 + 1, 0);

		int secondBarY = y + (iconHeight + 2);

		unit.setColor(0);
		unit.fillRect(barX, secondBarY + 4, Config.questBarWidth, 14);
		unit.setColor(1380864);
		unit.fillRect(barX, secondBarY + 4 + 2 + 1, Config.questBarWidth - 3, 8);
		iconSprite.drawFrame(2, iconX, secondBarY, 0);
		Timer.loadText(35, textBuffer);
		Timer.drawText(textBuffer, iconX + iconWidth + 2, secondBarY + 5 - 1, 20);
		iconSprite.drawFrame(24, barX + Config.questBarWidth + 5, secondBarY + 5 + 2 + 1, 0);
	    }
	    // The next-area message stays visible while the quest row and option that produced it
	    // remain done at option 0.
	    if (extraText != null && Board.isRowDone(Board.getQuestRow(), Board.getQuestOption()) && Board.getQuestOption() == 0) {
		Board.drawMessage();
	    }
	}
	if (subMode != -1) {
	    renderDialogBox(unit);
	}
    }

    /**
     * Draws state 15: the row's map at centerX, a node for each slot at the frame points of sprite
     * frame 1, the name and stars of the slot under the cursor, the title bar, the star total for
     * quests, the cursor from slot 16, and then either the popup or Board's message.
     */
    private void renderLevelSelect(Unit unit) {
	Sprite sp = null;
	unit.setColor(0);
	unit.fillRect(0, 0, Board.width, Board.height);
	Board.setFrameFlag(true);
	switch (selectedRow) {
	    case 0 ->
		sp = Assets.slots[4];
	    case 1 ->
		sp = Assets.slots[1];
	    case 2 ->
		sp = Assets.slots[5];
	    case 3 ->
		sp = Assets.slots[3];
	    case 4 ->
		sp = Assets.slots[2];
	}

	sp.drawFrame(0, centerX, 42, 0);

	int step = sp.getFrameWidth(1);

	for (int i = 0; i < Board.countOf(selectedRow, selectionKind); i++) {
	    int[] pts = sp.getFramePoint(1, Board.width - sp.getFrameWidth(0) >> 1, 42, i);
	    if (selectedIndex == i) {
		nodeSprite.drawFrame(4, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
	    }

	    // Finished quest slots draw frame 3, or frame 2 for option 2. Open option 0 slots draw
	    // frame 0, or frame 1 when firstLevelOnly locks every slot but 0. Solved puzzles draw
	    // frame 3 and unsolved ones frame 0.
	    if (selectionKind == 1) {
		if (Board.isLevelDone(selectedRow, i, selectedOption)) {
		    switch (selectedOption) {
			case 0, 1 ->
			    nodeSprite.drawFrame(3, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
			case 2 ->
			    nodeSprite.drawFrame(2, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
		    }
		} else if (selectedOption == 0) {
		    if (firstLevelOnly && i != 0) {
			nodeSprite.drawFrame(1, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
		    } else {
			nodeSprite.drawFrame(0, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
		    }
		} else if (selectedOption == 1) {
		    nodeSprite.drawFrame(3, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
		} else if (selectedOption == 2) {
		    nodeSprite.drawFrame(3, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
		}

	    } else if (selectionKind == 2) {
		if (Board.isPuzzleSolved(selectedRow, i)) {
		    nodeSprite.drawFrame(3, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
		} else {
		    nodeSprite.drawFrame(0, pts[0] + (step >> 1), pts[1] + (step >> 1), 0);
		}

	    }

	}

	for (int i = 0; i < Board.countOf(selectedRow, selectionKind); i++) {
	    int[] pts = sp.getFramePoint(1, Board.width - sp.getFrameWidth(0) >> 1, 42, i);

	    if (selectedIndex == i) {
		int nameId = -1;
		// Name ids are a per-row base plus the slot index, so each base must leave room for its
		// row's slot count.
		switch (selectedRow) {
		    case 0 ->
			nameId = i + 422;
		    case 1 ->
			nameId = i + 428;
		    case 2 ->
			nameId = i + 435;
		    case 3 ->
			nameId = i + 442;
		    case 4 ->
			nameId = i + 449;
		}

		Timer.loadText(nameId, textBuffer);
		int anchor;
		if (selectionKind == 1) {
		    short cnt = Board.getLevelStars(selectedRow, selectedIndex, selectedOption);

		    int pipWidth = iconSprite.getFrameWidth(23);
		    // Pips and name go to the right of the node (anchor 36) when both fit before
		    // Board.width. Otherwise anchor 40 is used and the pips are placed to the left of the
		    // node.
		    if (pts[0] + 10 + 16 + cnt * pipWidth <= Board.width && pts[0] + step + Timer.textWidth(textBuffer) <= Board.width) {
			anchor = 36;
		    } else {
			anchor = 40;
		    }
		    int pipX = 0;
		    if (anchor == 36) {
			pipX = pts[0] + 10 + 16;
		    } else {
			pipX = pts[0] - (21 + (cnt - 1) * pipWidth);
		    }

		    for (int pip = 0; pip < cnt; pip++) {
			iconSprite.drawFrame(23, pipX + pipWidth * pip, pts[1] + 5, 0);
		    }

		} else {
		    anchor = 0x20 | (pts[0] + step + Timer.textWidth(textBuffer) > Board.width ? 8 : 4);
		}

		Timer.setFont(Board.fonts[0]);
		// With firstLevelOnly, locked slots of row 0 option 0 draw icon frame 24 before the name.
		if (firstLevelOnly) {
		    if (selectedIndex != 0 && selectedOption == 0 && selectedRow == 0) {
			iconSprite.drawFrame(24, pts[0] + step, pts[1] - Timer.fontHeight(), 0);
			Timer.drawText(textBuffer, pts[0] + step + iconSprite.getFrameWidth(24) + 5, pts[1], anchor);
		    } else {
			Timer.drawText(textBuffer, pts[0] + step, pts[1], anchor);
		    }

		} else {
		    Timer.drawText(textBuffer, pts[0] + step, pts[1], anchor);
		}
	    }

	}

	iconSprite.drawFrame(0, centerX, 27, 0);

	Timer.setFont(Board.fonts[0]);
	int titleY = Board.height - 24 - 20 + 10;

	unit.setColor(2758406);
	unit.fillRect(2, titleY, Board.width - 4, Timer.fontHeight() + 2);
	Timer.loadText(titleId, textBuffer);
	Timer.drawText(textBuffer, 7, titleY, 20);

	if (selectionKind == 1) {
	    int top = Board.height - 24 - 20;
	    int iconWidth = iconSprite.getFrameWidth(21);
	    int textX = Board.width - Timer.textWidth(infoText) - iconWidth - 10 - 1;
	    Timer.drawText(infoText, textX, top + 10, 20);
	    int iconX = Board.width - iconWidth - 4;
	    iconSprite.drawFrame(21, iconX, top + 4 + 10, 0);
	}

	unit.setColor(11769119);
	unit.drawRect(2, Board.height - 24 - 20 + 10, Board.width - 4, Timer.fontHeight() + 2);
	Assets.slots[16].drawFrame(0, cursorX - 10, cursorY - 10, 0);

	// For quests the popup draws the star total again at its top edge and returns.
	if (showPopup) {
	    Board.drawLayout(unit, 0, Board.height - 24 - 130, Board.width, 130, textLayout, titleId, descTextId, 0, 2758406, 11769119, 0, false, -1, true, false);

	    if (selectionKind == 1) {
		int top = Board.height - 24 - 130;
		int iconWidth = iconSprite.getFrameWidth(21);
		int textX = Board.width - Timer.textWidth(infoText) - iconWidth - 10 - 1;
		Timer.drawText(infoText, textX, top, 20);
		int iconX = Board.width - iconWidth - 4;
		iconSprite.drawFrame(21, iconX, top + 4, 0);

		return;
	    }
	} else {
	    Board.drawMessage();
	}
    }

    /**
     * Each areaTextIds row holds six ids. Columns 0-2 are used when description is true and columns
     * 3-5 when it is false, indexed by option 0-2. For example, row 1, option 2, description false
     * reads column 5.
     */
    private int getAreaTextId(int row, int option, boolean description) {
	return areaTextIds[row][option + (description ? 0 : 3)];
    }

    /**
     * Builds the info panel layout and records textId as bodyTextId, which renderInfoPanel reads
     * to format the same text again. The formatting with texts 518 and 519 must match in both
     * places.
     */
    private void buildItemLayout(int textId) {
	if (textId == 20) {
	    String ver = SDKMIDlet.a("MIDlet-Version");
	    textLayout = Board.buildLayout(Config.infoPanelWidth, Config.infoPanelHeight, -1, textId, 0, 0, true, ver);
	} else {
	    Timer.loadText(textId, textBuffer);

	    EncodedText[] args;
	    (args = new EncodedText[2])[0] = new EncodedText();
	    args[1] = new EncodedText();
	    Timer.loadText(518, args[0]);
	    Timer.loadText(519, args[1]);

	    textBuffer = textBuffer.format(args);
	    textLayout = Board.buildLayout(Config.infoPanelWidth, Config.infoPanelHeight, null, textBuffer, 0, 0, false, -1);
	}

	bodyTextId = textId;
    }

    /**
     * Starts an animated move to newState by parking the screen in state 20. With leaving set it
     * prepares the target's rows, title and panel off screen. With exiting set it starts sliding
     * the current panel out from step 9. With neither flag set, only state, pendingState and
     * panelY change.
     */
    private void enterState(byte newState) {
	fadePhase = 0;
	Board.setSoftKeys((byte) -1, (byte) -1);
	state = 20;
	pendingState = newState;
	panelY = Config.menuTop;
	// When leaving, the new panel starts off screen at step 0 and slides in. When exiting, the
	// current panel starts at the last step, and state 20 counts slideStep down to slide it out,
	// then re-enters with leaving set.
	if (leaving) {
	    currentMenuIds = null;
	    titleTextId = 0;
	    switch (pendingState) {
		case 1:
		    currentMenuIds = activeMenuIds;
		    titleTextId = -1;
		    break;
		case 7:
		    prevState = 6;
		    currentMenuIds = activeMenuIds;
		    titleTextId = -1;
		    break;
		case 10:
		    titleTextId = 58;
		    panelY = Config.infoTitleY + 18;
		    buildItemLayout(59);
		    break;
		case 11:
		    titleTextId = 19;
		    panelY = Config.infoTitleY + 18;
		    buildItemLayout(20);
		    break;
		case 13: {
		    currentMenuIds = playMenuIds;
		    boolean found = false;
		    // The loop stops at the first row-0 slot that isLevelDone; found stays false only if none
		    // is.
		    for (int i = 0; i < Board.countOf(0, 1) && !(found = Board.isLevelDone(0, i, 0)); i++) {
		    }
		    // drop the first entry while nothing has been played yet
		    if (!found && !Board.isRowDone(0, 1)) {
			int[] ids = new int[currentMenuIds.length - 1];
			for (int i = 0; i < currentMenuIds.length - 1; i++) {
			    ids[i] = currentMenuIds[i + 1];
			}
			currentMenuIds = ids;
		    }
		    titleTextId = -1;
		    break;
		}
		case 17: {
		    titleTextId = 55;
		    currentMenuIds = speedLevelIds;
		    // The speed list starts as six copies of the label. renderMenuList replaces them with
		    // the visible window on every frame.
		    int[] ids = new int[6];
		    int index = 0;
		    for (int i = 0; i < 6; i++) {
			ids[index] = speedLevelIds[0];
			index++;
		    }
		    currentMenuIds = ids;
		    break;
		}
		case 25:
		    currentMenuIds = settingsMenuIds;
		    titleTextId = 57;
		    break;
		default:
		    break;
	    }
	    cursor = 0;
	    slideStep = 0;
	    transitionPending = false;
	    markerY = panelY;
	    // Start position at step 0: info panels are offset by Config.infoPanelSlide, right-side
	    // menus sit at Board.width and left-side menus at -114, fully off screen.
	    if (slidingIn) {
		panelX = Board.width + slideOffsets[slideStep] - Config.infoPanelSlide;
		return;
	    }
	    if (isMenuState(pendingState)) {
		panelX = Board.width + slideOffsets[slideStep];
		markerX = panelX - 11;
		return;
	    }
	    panelX = -1 * (114 + slideOffsets[slideStep]);
	    markerX = panelX - 11;
	    return;
	}
	if (exiting) {
	    slideStep = slideOffsets.length - 1;
	    transitionPending = true;
	    // Leaving an info panel for a list keeps the info panel's y and offset while it slides
	    // out.
	    if (slidingIn && pendingState != 11 && pendingState != 10) {
		panelY = Config.infoTitleY + 18;
		panelX = Board.width + slideOffsets[slideStep] - Config.infoPanelSlide;
		return;
	    }
	    if (isMenuState(prevState)) {
		panelX = Board.width + slideOffsets[slideStep];
		markerX = panelX - 11;
		return;
	    }
	    panelX = -1 * (114 + slideOffsets[slideStep]);
	    markerX = panelX;
	}
    }

    /**
     * Draws a list panel 114 px wide with 14 px rows at panelX, panelY. Right-side states use
     * panel frames 0, 1, 8 and 10, and the others 2, 3, 9 and 11. The language list draws
     * cachedLabels and the speed list a six-row window. The marker and the play-menu bar appear
     * only while transitionPending is set.
     */
    private void renderMenuList(Unit unit) {
	int length = currentMenuIds.length;
	// The row count comes from cachedLabels while the language list is shown or sliding.
	if (state == 1 || pendingState == 1 && !exiting && (leaving || transitionPending) || prevState == 1 && exiting) {
	    length = cachedLabels.length;
	}
	unit.setColor(0);
	unit.fillRect(0, 0, Board.width, Board.height);
	backgroundSprite.drawFrame(0, 0, 0, 0);
	Board.setFrameFlag(true);
	Timer.setFont(Board.fonts[0]);
	if (isMenuState(leaving ? pendingState : prevState)) {
	    if (titleTextId != -1) {
		Timer.loadText(titleTextId, textBuffer);
		panelSprite.drawFrame(6, panelX + 32, Config.menuTitleY, 0);
		Timer.drawText(textBuffer, panelX + 32 + 8, Config.menuTitleY, 20);
	    }
	    panelSprite.drawFrame(0, panelX, panelY, 0);
	} else {
	    if (titleTextId != -1) {
		Timer.loadText(titleTextId, textBuffer);
		panelSprite.drawFrame(7, panelX, Config.menuTitleY, 0);
		Timer.drawText(textBuffer, panelX + 8, Config.menuTitleY, 20);
	    }
	    panelSprite.drawFrame(2, panelX, panelY, 0);
	}
	if (isMenuState(leaving ? pendingState : prevState)) {
	    panelSprite.drawFrame(1, panelX, panelY + length * 14, 0);
	} else {
	    panelSprite.drawFrame(3, panelX, panelY + length * 14, 0);
	}
	int y = panelY;
	// Every state but the speed list takes the plain row loop.
	if (state != 17 && (pendingState != 17 || exiting || !leaving && !transitionPending) && (prevState != 17 || !exiting)) {
	    for (int i = 0; i < length; i++) {
		if (isMenuState(leaving ? pendingState : prevState)) {
		    unit.setColor(2112382);
		    unit.fillRect(panelX + 1, y, 114, 14);
		    panelSprite.drawFrame(8, panelX, y, 0);
		} else {
		    unit.setColor(8269088);
		    unit.fillRect(panelX - 1, y, 114, 14);
		    panelSprite.drawFrame(9, panelX + 114 - 1, y, 0);
		}
		unit.setColor(0);
		unit.drawLine(panelX + 1, y + 14 - 1, panelX + 114, y + 14 - 1);
		if (cursor == i && transitionPending) {
		    markerY = y;
		    if (isMenuState(leaving ? pendingState : prevState)) {
			panelSprite.drawFrame(10, markerX, markerY, 0);
		    } else {
			if (state == 13 && showBar) {
			    int barY = Board.height - 24 - 30 + 5;
			    int barX = (Board.width - barWidth >> 1) - 10;
			    barY += 2;
			    Timer.setFont(Board.fonts[0]);
			    Timer.drawText(progressText, barX + 10, barY, 20);
			    unit.setColor(0);
			    unit.fillRect(barX + 10, barY + Timer.fontHeight(), barWidth, 4);
			    unit.setColor(12694274);
			    unit.fillRect(barX + 10, barY + Timer.fontHeight(), barFilled / 100, 4);
			    unit.setColor(0);
			    unit.drawRect(barX + 10 - 1, barY + Timer.fontHeight() - 1, barWidth + 1, 5);
			}
			panelSprite.drawFrame(11, markerX, markerY, 0);
		    }
		}
		Timer.loadText(currentMenuIds[i], textBuffer);
		if (currentMenuIds[i] == 22 && (pendingState == 7 || prevState == 7 || state == 7)) {
		    Timer.setFont(Board.fonts[1]);
		} else {
		    Timer.setFont(Board.fonts[0]);
		}
		// Ids 23, 24 and 358 are toggles, drawn with text 26 or 27 after the label.
		if (currentMenuIds[i] != 23 && currentMenuIds[i] != 24 && currentMenuIds[i] != 358) {
		    if (state != 1 && (pendingState != 1 || exiting || !leaving && !transitionPending) && (prevState != 1 || !exiting)) {
			Timer.drawText(textBuffer, panelX + 8, y, 20);
		    } else {
			Timer.drawText(cachedLabels[i], panelX + 8, y, 20);
		    }
		} else {
		    // toggle entries show their on/off state after the label
		    EncodedText line = new EncodedText(20, 0);
		    if (currentMenuIds[i] == 23) {
			EncodedText onOff = new EncodedText("");
			Timer.loadText(Board.isSoundOn() ? 26 : 27, onOff);
			line.append(textBuffer);
			line.append(onOff);
		    } else if (currentMenuIds[i] == 24) {
			EncodedText onOff = new EncodedText("");
			Timer.loadText(Board.isVibrationOn() ? 26 : 27, onOff);
			line.append(textBuffer);
			line.append(onOff);
		    } else if (currentMenuIds[i] == 358) {
			EncodedText onOff = new EncodedText("");
			Timer.loadText(Board.areTipsEnabled() ? 26 : 27, onOff);
			line.append(textBuffer);
			line.append(onOff);
		    }
		    Timer.drawText(line, panelX + 8, y, 20);
		}
		y += 14;
	    }
	} else {
	    int[] ids = new int[6];
	    int index = 0;
	    byte visibleSel;
	    // Once the cursor passes 5, the window of six ends at the cursor: cursor 8 shows entries
	    // 3-8, numbered 4-9, with the marker on the sixth row.
	    if ((visibleSel = cursor) >= 6) {
		visibleSel = 5;
	    }
	    int first;
	    if (cursor >= 6) {
		first = cursor - 5;
	    } else {
		first = 0;
	    }
	    int number = first;
	    for (int i = 0; i < 6; i++) {
		ids[index] = speedLevelIds[first];
		first++;
		index++;
	    }
	    currentMenuIds = ids;
	    for (int i = 0; i < currentMenuIds.length; i++) {
		unit.setColor(8269088);
		unit.fillRect(panelX - 1, y, 114, 14);
		panelSprite.drawFrame(9, panelX + 114 - 1, y, 0);
		unit.setColor(0);
		unit.drawLine(panelX + 1, y + 14 - 1, panelX + 114, y + 14 - 1);
		if (visibleSel == i && transitionPending) {
		    markerY = panelY + visibleSel * 14;
		    panelSprite.drawFrame(11, markerX, markerY, 0);
		}
		// Entries beyond Board.getSpeedCount use font 1 and a lock icon, which matches the rule
		// that only entries up to that count can start.
		if (number <= Board.getSpeedCount()) {
		    Timer.setFont(Board.fonts[0]);
		} else {
		    Timer.setFont(Board.fonts[1]);
		}
		Timer.loadText(currentMenuIds[i], textBuffer);
		textBuffer = textBuffer.formatInt(number + 1);
		Timer.drawText(textBuffer, panelX + 8, y, 20);
		if (number > Board.getSpeedCount()) {
		    iconSprite.drawFrame(24, panelX + (panelSprite.getFrameWidth(11) << 2) - iconSprite.getFrameWidth(24) - 32, y + 1, 0);
		}
		number++;
		EncodedText arrowLabel = new EncodedText("");
		int arrowY = y;
		// animTicks advances once per drawn row, so the arrow bob depends on the row count as well
		// as on frames.
		animTicks++;
		if (animTicks % 5 == 0) {
		    arrowY += 2;
		} else {
		    arrowY -= 2;
		}
		if (i == 0) {
		    Timer.loadText(speedLevelIds[0], arrowLabel);
		    int ay = arrowY + (Timer.fontHeight() >> 1);
		    panelSprite.drawFrame(14, panelX + 8 + Timer.textWidth(textBuffer) + 15, ay, 0);
		} else if (i == 5) {
		    Timer.loadText(speedLevelIds[speedLevelIds.length - 1], arrowLabel);
		    int ay = arrowY + (Timer.fontHeight() >> 1);
		    panelSprite.drawFrame(13, panelX + 8 + Timer.textWidth(textBuffer) + 15, ay, 0);
		}
		y += 14;
	    }
	}
	short rating;
	// In the speed list, the stars of the highlighted entry are centred below the panel.
	if (state == 17 && (rating = Board.getSpeedStars(cursor)) != 0) {
	    int starWidth = iconSprite.getFrameWidth(23);
	    int x = (Board.width >> 1) - (starWidth * rating >> 1);
	    for (int i = 0; i < rating; i++) {
		iconSprite.drawFrame(23, x + starWidth * i, Board.height - 24 + 10 + 1, 0);
	    }
	}
	if (subMode != -1) {
	    renderDialogBox(unit);
	}
    }

    /**
     * States whose list panel sits on the right and slides in from Board.width: 1, 7, 10, 11 and
     * 25. All other states slide from the left edge.
     */
    private static boolean isMenuState(int menuState) {
	if (menuState != 11 && menuState != 10 && menuState != 7 && menuState != 25 && menuState != 1) {
	    return false;
	}

	return true;
    }

    /**
     * Draws the soft keys held by Board from slot 0: frame 0 or 1 as the background and frame key
     * + 2 as the label, so key 3 draws frame 5. A key of -1 draws nothing.
     */
    public static void drawSoftKeyLabels() {
	Sprite sp = Assets.slots[0];
	byte left = Board.leftKey;
	byte right = Board.rightKey;
	int rightX = Board.width - 22;
	int y = Board.height - 12;
	if (left != -1) {
	    sp.drawFrame(0, 0, y, 0);
	    sp.drawFrame(left + 2, 0, y, 0);
	}
	if (right != -1) {
	    sp.drawFrame(1, rightX, y, 0);
	    sp.drawFrame(right + 2, rightX, y, 0);
	}
    }

    /**
     * Built once and kept. Its length, Board.languageCount, sets the length of the language list.
     */
    private void ensureLabelCache() {
	// Labels come from Timer.loadLabel, one per language index from 0 to Board.languageCount - 1.
	if (cachedLabels == null) {
	    EncodedText[] labels = new EncodedText[Board.languageCount];
	    for (int i = 0; i < Board.languageCount; i++) {
		labels[i] = Timer.loadLabel(i, null);
	    }
	    cachedLabels = labels;
	}
    }

    /**
     * Keys reach the dialog only while state 22 shows it. The dialog itself is built by loading
     * step 4.
     */
    public final void forwardKeyToDialog(int keyCode) {
	if (state == 22) {
	    dialog.handleKey(keyCode);
	}

    }
}
