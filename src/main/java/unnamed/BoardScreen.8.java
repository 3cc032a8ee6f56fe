package unnamed;

public final class BoardScreen {
	private boolean levelLoaded = false;
	private static short[] spriteIds = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
	private static byte[] levelCodes = {3, 64, 5, 32, 19, 8, 3, 3, 3};
	private static short[] labelIds = {299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315,
			316, 317, 318, 319, 320, 321, 322};
	private static short[] tipIds = {413, 414, 415, 416, 417, 418, 419, 420};
	private byte mode = -1;
	private byte selectedIndex = -1;
	private byte colPos = -1;
	private byte endCol = -1;
	private byte dirX = -1;
	private byte lastKey = -1;
	private boolean paused = false;
	private byte animStep;
	// Level rule flags, tested with hasAnyFlag / hasAllFlags
	private byte cellState;
	private byte cellCode;
	private int bestScore;

	// Timer
	private long timeLimit = 0L;

	// Cell state
	private Cell[][] cells;
	private int rowCount = 0;
	private int colCount = 0;
	private static int dirtyFlags = 0x01ff;

	// Game state
	private int state;
	private int phase;
	private int subState = -1;
	private int cursorState;
	private byte action;
	private byte diagonal = 0;
	private int stepCounter;

	// Scoring
	private int bonusCounter = 0;
	private int coinCount = 0;
	private int auxCount = 0;
	private int bonusC = 0;
	private int baseSlot = 0;
	private byte hoverIndex = -1;

	// Flags
	private boolean actionTaken = false;
	private boolean gameOver2;
	private boolean autoMode;
	private final int[] allowedFlags = {43, 46, 44};

	private long startTime;
	private long deadline;
	private long elapsedMs;
	private long bonusTime;

	// Cursor
	private int cursorX;
	private int cursorY;
	private int direction;

	// Slide animation
	private int bonusLevel2 = 0;
	private int dropMode = 0;
	private int animDuration;
	private int animStart;
	private int animEnd;
	private int animSpeed;
	private int pendingAction = -1;
	private int endRow = -1;
	private int nextRow;
	private int nextCol;
	private int chainCount;

	private byte boosterType;

	// Blink
	private byte blinkMode;
	private long blinkTime;

	private long animStart2;
	private Animator hintAnimation;
	private int accumA = 0;
	private int accumB = 0;
	private int accumC = 0;
	private int bonusBase = 0;
	private int fillCounter = 0;
	private int clearCounter = 0;
	private int heightIndex = 0;
	private boolean hasMoved = false;
	private int combo = 0;
	private int lineCountB = 0;
	private static int[] achievementCounts = new int[11];
	private int dataSize = 0;
	private static int[] levelScores = {263, 264, 265, 262};
	private static int[] levelStars = new int[11];
	private boolean bonusGiven = false;
	private Animator closeButton;
	private byte bonusKind2;
	private int bonusCount = 0;
	private long bonusMillis;
	private long bonusStartTime = 0L;
	// Power-up item names
	private final String[] itemNames = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
	private EncodedText valueText = new EncodedText();
	private boolean hasGoal = false;
	private int actionKind = -1;
	private short[] scoreTable = {50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800};
	private short[] costTable = {1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};

	private void updateStats() {
		int[] dataPoints = achievementCounts;
		// Every slot starts at -1, which marks a row as not shown; the size count below skips such
		// rows, so a slot set to -1 by a branch stays hidden.
		for (int i = 0; i < dataPoints.length; i++) {
			dataPoints[i] = -1;
		}
		if (hasAnyFlag((int)cellState, 2)) {
			dataPoints[4] = bestScore;
		} 
		if (hasAnyFlag((int)cellState, 64))
		{
			// baseSlot must lie in 18..33 to index the four entries; for example 26 gives (26 -
			// 18) >> 2 = 2, which is 265.
			int flags = levelScores[(baseSlot - 18) >> 2];
			dataPoints[5] = flags;
		}
		if(hasAnyFlag((int)cellState, 8) && !hasAnyFlag((int)cellState, 512)) {
			dataPoints[6] = coinCount;
			levelStars[1] = coinCount;
		} 
		if(hasAnyFlag((int)cellState, 4)) {
			int flags = cellState == 2 ? 368 : (cellState == 3 ? 369 : 370);
			dataPoints[7] = flags;
		} 
		if (hasAnyFlag((int)cellState, 4)) {
			dataPoints[8] = combo - lineCountB;
		}
		if (hasAnyFlag((int)cellState, 32)) {
			dataPoints[9] = bonusC;
		}
		if (mode != 2)
		{
			if (hasAnyFlag((int)cellState, 4)) {
				dataPoints[0] = (combo - lineCountB) * 5000;
			}
			else {
				dataPoints[0] = accumC;
			}
			
			levelStars[6] = dataPoints[0];
		}
		if (mode == 1 || mode == 0) {
			// The division happens before the multiplication, so partial seconds are dropped;
			// 12,345 ms left gives 12 * 100 = 1200.
			int time = (int)((timeLimit - startTime) / 1000L * 100L);
			dataPoints[1] = time;
			int flags = 0;
			if (canUseItem() && mode == 1) {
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
		if (mode == 1 && !hasAnyFlag((int)cellState, 4) && canUseItem()) {
			dataPoints[10] = bonusCounter;
		}
		if (!hasAnyFlag((int)cellState, 4 | 512)) {
			levelStars[0] = fillCounter;
		}
		if(mode == 1 || mode == 0) {
			// The rank is one step per 16000 points, capped at 5; for example 50,000 gives 3, and
			// 96,000 or more gives 5.
			short rank = (short)((dataPoints[3] / 16000) > 5 ? 5 : dataPoints[3] / 16000);
			if(mode == 1) {
				GameData.placeItem(selectedIndex, colPos, endCol, rank);
				GameData.setBonus(bonusCounter);
			}
			else {
				GameData.rank = rank;
			}
		}
		else if(mode == 3) {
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
			GameData.setRank((int) colPos, rank < 1 ? (short) 0 : rank);
		}
		else if(mode == 2) {
			int cnt = 0;
			for(int i = 0; i < 5; i++) {
				int len = GameData.columnSize(i, 2);
				for(int j = 0; j < len; j++) {
					if (GameData.isFilled(i, j)) {
						cnt++;
					}
				}
			}
			levelStars[10] = cnt;
		}
		if(mode != 0) {
			GameData.setStats(levelStars);
		}
		ResourceHelper.setDuration(GameData.levelCodes[0]);
		int lineSize = ResourceHelper.elapsed() + 1;
		int headerSize = ResourceHelper.elapsed() + 3;
		// For example, with elapsed() returning 4, this is 2 * 7 + 32 = 46, plus 5 in mode 3, plus
		// 5 for every slot that is not -1.
		int byteCount = ((headerSize << 1) + 24 + 8)
		+ (mode == 3 ? lineSize : 0);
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
				if(hasAllFlags((int)cellState, 8192)) {
					if(hoverIndex == 0 || hoverIndex == 2) {
						if (bonusKind2 != -1 && bonusKind2 != 2) {
							if (bonusKind2 == 1) {
								advanceTurn();
								closeButton.play(AssetLoader.slots[14], 0, false, false);
								bonusGiven = true;
								handleEvent((byte)3);
							}
						}
						else {
							advanceTurn();
							bonusGiven = true;
							closeButton.play(AssetLoader.slots[14], 0, false, false);
							handleEvent((byte)0);
						}
						if(mode == 3 && bonusGiven) {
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
				hoverIndex = -1;
				break;
			}
			break;
		case 4:
			if(subState == 0) {
				if(nextPhase == 3) {
					if(!hasMoved && hasAllFlags((int)cellState, 8192)) {
						if (bonusKind2 != -1 && bonusKind2 != 2) {
							if(bonusKind2 == 0) {
							advanceTurn();
							bonusGiven = true;
							closeButton.play(AssetLoader.slots[14], 0, false, false);
						} 
						else if(bonusKind2 == 1) {
							advanceTurn();
							bonusGiven = true;
							closeButton.play(AssetLoader.slots[14], 0, false, false);
							handleEvent((byte)3);
						}
						else if(bonusKind2 == 3) {
							advanceTurn();
							closeButton.play(AssetLoader.slots[14], 0, false, false);
							bonusGiven = true;
						}
						}
						else {
							advanceTurn();
							closeButton.play(AssetLoader.slots[14], 0, false, false);
							bonusGiven = true;
							handleEvent((byte)0);
						}
						if(mode == 3 && bonusGiven) {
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
		if (levelLoaded)
		{
			if(nextPhase == 3) {
				advanceTurn();
				bonusGiven = true;
				closeButton.play(AssetLoader.slots[14], 0, false, false);
				handleEvent((byte)3);
			}	
			levelLoaded = false;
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
				if (!autoMode && !gameOver2)
				{
					setBlink(true);
				}
				if (gameOver2 && bonusStartTime < 30000L && prevPhase != 2)
				{
					flushSprites();
					spawnHints();
				}
				activateCell(cursorX, cursorY);
				break;
			}
			case 2: {
				if(hoverIndex == 0 || hoverIndex == 2) {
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
				if(mode != 2 && mode != 3) {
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
				GameData.sendEvent((short)4, 1);
				stepCounter = 0;
				for (i = 0; i < rowCount; i++) {
					for (int j = 0; j < colCount; j++) {
						cells[i][j].animation.setState(-1);
					}
				}
				break;
			}
			case 8: {
				setState(4);
				pendingAction = -1;
				break;
			}
			case 9: {
				setState(5);
				pendingAction = -1;
				break;
			}
		}
	}
	private void setMoveKind(int kind, int nextDropMode) {
		// A value of 2 keeps the current dropMode; tickMove always passes 2 when it chains kinds.
		if(nextDropMode != 2) {
			dropMode = nextDropMode;
			if(dropMode == 1) {
				enterState(17);
			}
		}
		// Kind 4 leaves the move state as it is.
		if(kind != 4) {
			ResourceHelper.setDuration(GameData.levelCodes[2]);
			bonusLevel2 = kind;
			chainCount = 0;
			switch (bonusLevel2) {
				case 1: {
					nextRow = 0;
					// For example, a speed of 40 gives 4.
					nextCol = (GameData.speed >> 1) / 5;
					if(direction == 0) {
						nextCol = -nextCol;
						nextRow = GameData.speed;
					}
					animStart = 0;
					if(animDuration == 1) {
						animSpeed = 3342336;
						animEnd = 2;
						break;
					}
					if(animDuration == 3) {
						animSpeed = 3342336;
						animEnd = 4;
					}
					break;
				}
				case 2: {
					nextRow = (GameData.speed >> 1);
					nextCol = 0;
					animEnd = 0;
					break;
				}
				case 3: {
					nextRow = (GameData.speed >> 1);
					nextCol = (GameData.speed / 5);
					if(direction == 0) {
						nextCol = -nextCol;
					}
					if(animDuration == 1) {
						animEnd = -2;
						break;
					}
					if(animDuration == 3) {
						animEnd = -4;
						animSpeed = 3342336;
					}
					break;
				}
			}
		}
	}
	private void tickMove() {
		// Kind 0 is idle. Kind 1 turns into kind 2 after 5 ticks, and kind 3 turns into kind 0
		// after 5 ticks.
		if(bonusLevel2 != 0) {
			chainCount++;
			if(bonusLevel2 == 1) {
				if(chainCount > 5) {
					setMoveKind(2, 2);
				}
			}
			else if(bonusLevel2 == 3) {
				if(chainCount > 5) {
					if(direction == 1 || direction == 3) {
						enterState(10);
					}
					setMoveKind(0, 2);
				}
			}
			else if(bonusLevel2 == 2) {
				// Kind 2 turns into kind 3 after 5 ticks, or 15 when animDuration is 4, but only
				// when dropMode is not 1 and state is not 11.
				if(dropMode != 1 && state != 11) {
					int cmp = 5;
					if(animDuration == 4) {
						cmp = 15;
					}
					if(chainCount > cmp) {
						setMoveKind(3, 2);
					}
				}
				if(animDuration == 3) {
					animEnd = 0;
					// This cycles through the three speeds, switching every 2 ticks and repeating
					// every 10.
					int count = (chainCount >> 1) % 5 ;
					switch (count) {
						case 1: 
						case 2: {
							animSpeed = 3342336;
							animStart = 10;
							break;
						}
						case 3: 
						case 0: {
							animSpeed = 4194304;
							animStart = 11;
							break;
						}
						case 4: {
							animSpeed = 4724480;
							animStart = 12;
							break;
						}
					}
				}
			}
			// In drop mode a key press ends the move at once, and endRow records which key was
			// pressed.
			if(dropMode == 1 && bonusLevel2 != 3) {
				if(GameCanvas.isPressed(4112) || GameCanvas.isPressed(32)) {
					setMoveKind(3, 2);
					endRow = 0;
				}
				else if(GameCanvas.isPressed(524352)) {
					setMoveKind(3, 2);
					endRow = 1;
				}
			}
			// nextCol acts as the per-tick step of nextRow, and animStart never goes below 0.
			nextRow += nextCol;
			animStart += animEnd;
			if(animStart < 0) {
				animStart = 0;
			}
		}
	}
	private void onPhase(byte nextPhase) {
		boosterType = nextPhase;
		if(boosterType == 1) {
			animStart2 = 0L;
			GameData.sendEvent((short)9, -1);
		}
		else if(boosterType == 2) {
			SoundTrack track = GameData.track;
			SoundTrack.player.stop();
			if (track.currentTrack == 11)
			{
				track.currentTrack = -1;
			}
			hintAnimation.play(AssetLoader.slots[12], 0, true, false);
		}
	}
	private void resetHold(byte mode) {
		blinkMode = mode;
		blinkTime = 0L;
	}
	private void handleEvent(byte modeB) {
		// All events are ignored unless every bit of 8192 is set in cellState.
		if(hasAllFlags((int)cellState, 8192)) {
			bonusKind2 = modeB;
			if(bonusKind2 == 0) {
				bonusMillis = 0L;
				bonusCount = 0;
			}
			else if(bonusKind2 == 1) {
				bonusMillis = 0L;
				bonusCount = 54;
			}
			else if(bonusKind2 == 2) {
				try {
					// fillCounter keeps the highest clearCounter seen.
					if(fillCounter < clearCounter) {
						fillCounter = clearCounter;
					}
					if(!hasGoal) {
						GameData.sendEvent((short)7, 1);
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
						starType = clearCounter / 5;
						starCount = clearCounter % 10;
					}
					int bonusScore = isDoubleStar ? 0 : scoreTable[starCount] * costTable[starType];
					accumC += bonusScore;
					// A score of 3000 sets accumA to -3000 and accumB to 750.
					accumA = -bonusScore;
					accumB = bonusScore >> 2;
					
					bonusKind2 = -1;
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
}
