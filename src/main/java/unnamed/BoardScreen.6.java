package unnamed;

public final class BoardScreen {
	private static final int DIR_LEFT = 8;

	private static final int DIR_RIGHT = 2;

	private static final int DIR_UP = 1;

	private static final int STATE_RESOLVE = 5;

	private static final byte TILE_CLEAR = 0;

	private static final byte TILE_DIM = 3;

	private static final byte TILE_POP = 2;

	private static final byte TILE_BUSY = 1;

	private static final byte TILE_HAZARD = 6;
	private static final byte TILE_TOUCHED = 7;

	public static final byte MODE_QUEST = 0;
	public static final byte MODE_CHALLENGE = 1;
	public static final byte MODE_MISSION = 3;
	public static final byte MODE_TRIAL = 2;
	private static int[] cellFlags2 = {0xf, 0xf, 0xf, 7, 7, 0x112, 0x52, 0x112, 7, 7, 7, 7, 7, 0xf, 7, 0x12, 0x82, 0x112, 0x131, 0x131, 0x131, 0x131};
	private static byte[] levelCodes = {3, 64, 5, 32, 19, 8, 3, 3, 3};
	private static short[] frameIds = {299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322};
	private short[] iconSpriteIds = {0x98, 0x99, 0x9a, 0x9b};
	private static short[] effectIds = {0x19d, 0x19e, 0x19f, 0x1a0, 0x1a1, 0x1a2, 0x1a3, 0x1a4};
	private byte mode = -1;
	private byte selectedIndex = -1;
	private byte colPos = -1;
	private byte endCol = -1;
	private byte dirX = -1;
	private boolean paused = false;
	private int extraValue = -1;
	private byte animStep;
	private byte animPhase;
	private byte cellState;
	private byte cellCode;
	private int bestScore;
	private int boundsLeft;
	private long timeLimit = 0;
	static int boardOffsetX = 0;
	static int boardOffsetY = 0;
	private Character[][] cells;
	private byte[][] cellValues;
	private int[][] cellScores;
	private int rowCount = 0;
	private int colCount = 0;
	private byte[][] cellList;
	private int state;
	private int cursorState;
	private byte action;
	private byte diagonal = 0;
	private int stepCounter;
	private int comboCount = 0;
	private int bonusA = 0;
	private int bonusB = 0;
	private int bonusC = 0;
	private int bonusD = 0;
	private int bonusCount2 = 0;
	private int coinCount = 0;
	private int scrollOffset = -16;
	private int cellHeight;
	private boolean gameOver2;
	private final int[] allowedFlags = {43, 46, 44};
	private long deadline;
	private int cursorX;
	private int cursorY;
	private int clearY;
	private int direction;
	private int bonusLevel2 = 0;
	private int startRow = -1;
	private int chainCount;
	private int accumC = 0;
	private int bonusBase = 0;
	private int bombMatches = 0;
	public static boolean autoPlay = false;
	private boolean eventSent;
	private int combo = 0;
	private int lineCountB = 0;
	private long bonusStartTime = 0;
	private int[] hintCells;
	private int[] bridgeList;
	private boolean fading = false;
	private EncodedText scratchText = new EncodedText();
	private boolean awaitingRetry = false;
	private boolean hasBonusItem = false;
	private static int activeFlags = 0;
	static int activeFlags2 = 0;

	private int cursorCol = 0;
	private int cursorRow = 0;
	private int gridFlags = 0;

	private static SpriteEffect cacheHolder;

	private void showStatus() {
		GameLogic.updateProgress(selectedIndex, -1, 1);
		// Progress is saved and the level released before the message is built; awaitingRetry then
		// blocks the result bit 32 in computeNextAction.
		GameLogic.saveProgress();
		GameLogic.releaseLevel();
		awaitingRetry = true;
		hasBonusItem = true;
		EncodedText message = new EncodedText(100, 0);
		ResourceHelper.loadString(359, scratchText);
		message.append2(scratchText);
		message.appendText(" - ");
		if (hasAnyFlag(cellState, 4)) {
			ResourceHelper.loadString(409, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append2(scratchText);
		} else if (cellState == 5) {
			ResourceHelper.loadString(410, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append2(scratchText);
		} else if (cellState == 0) {
			ResourceHelper.loadString(407, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append2(scratchText);
		} else if (cellState == 1) {
			ResourceHelper.loadString(408, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append2(scratchText);
		} else if (cellState == 6) {
			ResourceHelper.loadString(411, scratchText);
			scratchText = scratchText.formatInt(extraValue);
			message.append2(scratchText);
		}
		showMessage(message, GameLogic.screenWidth >> 1);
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

	public final void tick() {
		comboCount++;
		// eventSent makes event 413 start once only, in quest mode or in challenge mode when
		// endCol is not 1.
		if (!eventSent && hasAllFlags(cellState, 8) && comboCount >= bestScore
				&& (mode == MODE_QUEST || (mode == MODE_CHALLENGE && endCol != 1))) {
			eventSent = true;
			startEvent(413, GameLogic.screenWidth >> 1);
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
						cells[row][col].animation.setEnabled(false);
						cells[row][col].setState(TILE_POP);
					} else {
						if (hasAllFlags(cellState, 8192)) {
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
							accumC += scoreDelta;
							s = new SpriteEffect();
							s.setup(7, 18, boardOffsetX + col * 18, boardOffsetY + row * 18, 0, 0, scoreDelta);
							addFirstItem(s);
						}
						// In trial and mission modes the cell is neither counted down nor popped
						// here.
						if (mode != MODE_TRIAL && mode != MODE_MISSION) {
							if (!hasAllFlags(cellState, 4)) {
								addCount(cellValues[row][col], -1);
							}
							cells[row][col].setState(TILE_POP);
							if ((activeFlags & 0x20) != 0 && (activeFlags2 & 0x20) == 0) {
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
						cells[row][col].animation.setAnimation(7);
					}
				} else if ((cellScores[row][col] & 0x100) != 0) {
					int tile = cells[row][col].tile;
					boolean bb = hasAllMoves(tile, 32);
					if (bb) {
						bonusCount2++;
						if ((mode == MODE_QUEST || (mode == MODE_CHALLENGE && endCol != 1))
								&& (bonusCount2 >= bonusD && hasAllFlags(cellState, 2))) {
							startEvent(412, GameLogic.screenWidth >> 1);
						}
					}
					cells[row][col].setState(TILE_POP);
					if (hasAnyType(cellValues[row][col], 128)) {
						cells[row][col].moving = true;
						cells[row][col].frame = 0x25;
						cells[row][col].renderer.play(AssetLoader.slots[cells[row][col].frame], 0, true,
								false);
						cells[row][col].animation.setColor((byte) -1);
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
		if (hasAnyFlag(cellState, 4)) {
			// Result codes combine bits: 34 is 32 | 2, the same bits built for cellState 0, 1, 5
			// and 6 further down.
			if (lineCountB >= bestScore) {
				return 4;
			}
			if (combo >= bestScore) {
				if (!awaitingRetry && mode == MODE_CHALLENGE && hasAnyFlag(cellState, 2048)) {
					int v = combo - lineCountB;
					if (v >= extraValue) {
						return 34;
					}
				}
				return 2;
			}
			return 1;
		}
		if (hasAllFlags(cellState, 16384)) {
			if (deadline >= timeLimit) {
				// The deadline is clamped so it never reads past the limit.
				deadline = timeLimit;
				return 2;
			}
			return 1;
		}
		if (hasAllFlags(cellState, 1)) {
			if (!awaitingRetry && mode == MODE_CHALLENGE) {
				if (cellState == 0 && clearY >= extraValue) {
					result = 32;
				} else if (cellState == 1 && accumC > extraValue) {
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
					boolean bb = hasAnyMove(cells[r][c].tile, 33);
					if (bb) {
						return result | 1;
					}
				}
			}
			if (!awaitingRetry && mode == MODE_CHALLENGE && cellState == 5
					&& coinCount <= extraValue) {
				result = 32;
			}
			return result | 2;
		} else if (hasAllFlags(cellState, 512)) {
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
				// 1 or 2 remain.
				if (cellHeight < bestScore - reachable || (bestScore - cellHeight) < 3) {
					return 4;
				}
			} else if (cellState == 12) {
				int[] colorCounts = new int[cellList.length];
				for (int i = 0; i < cellList.length; i++) {
					colorCounts[i] = countTiles(cellList[i][0]);
				}
				for (int r = 0; r < rowCount; r++) {
					for (int c = 0; c < colCount; c++) {
						if (hasAllMoves(cells[r][c].tile, 4)) {
							byte col = cells[r][c].animation.getColor();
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
						cells[r][c].animation.setAnimation(-1);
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
			if (direction == 0) {
				enterState(9);
				return;
			}
			if (startRow == 0) {
				resetGame();
				return;
			}
			if (mode == MODE_CHALLENGE || mode == MODE_TRIAL) {
				GameLogic.nextScreen = 15;
			} else if (mode == MODE_MISSION) {
				GameLogic.nextScreen = 13;
			} else {
				GameLogic.nextScreen = 8;
			}
			GameLogic.changeScreen();
			return;
		} else {
			stepCounter++;
			if (stepCounter % 2 == 0) {
				// Every second step sweeps one more row up from the bottom: stepCounter 6 covers
				// the last three rows.
				for (int r = rowCount - 1; r >= 0 && r >= rowCount - stepCounter / 2; r--) {
					for (int c = colCount - 1; c >= 0; c--) {
						if (cells[r][c].animation.getAnimation() != 9
								&& cells[r][c].animation.getAnimation() != -1
								&& cells[r][c].animation.getColor() != -1) {
							cells[r][c].animation.setAnimation(9);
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
			int rr = Math.abs(GameLogic.random.nextInt()) % rowCount;
			int cc = Math.abs(GameLogic.random.nextInt()) % colCount;
			// At least one cell must be TILE_HAZARD or TILE_CLEAR, or this retry loop never ends.
			while (cells[rr][cc].tile != TILE_HAZARD && cells[rr][cc].tile != TILE_CLEAR) {
				rr = Math.abs(GameLogic.random.nextInt()) % rowCount;
				cc = Math.abs(GameLogic.random.nextInt()) % colCount;
			}
			SpriteEffect s = new SpriteEffect();
			s.setup(8, 41 + Math.abs(GameLogic.random.nextInt()) % 3, boardOffsetX + cc * 18,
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
								if (cells[r][c].animation.getAnimation() != 9
										&& cells[r][c].animation.getAnimation() != -1
										&& cells[r][c].animation.getColor() != -1) {
									cells[r][c].animation.setAnimation(9);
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
					if (mode == MODE_TRIAL || mode == MODE_MISSION) {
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
				boolean allDone = (diagonal >= rowCount + colCount - 2);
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
					setMoveKind(3, 2);
					action = 9;
				}
				break;
			case 9:
				// Waits until bonusLevel2 is 3 and chainCount reaches 5.
				if (bonusLevel2 == 3 && chainCount >= 5) {
					stepCounter = 0;
					if (mode == MODE_CHALLENGE && endCol == 1 && GameLogic.checkProgress(selectedIndex, endCol)
							&& direction == 6) {
						GameLogic.nextMenu = 9;
						GameLogic.nextScreen = 14;
						GameLogic.screenArg = 1;
						GameLogic.saveProgress();
						GameLogic.releaseLevel();
						GameLogic.changeScreen();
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
		int limit = gameOver2 ? 3 : 1;
		// i counts across both lists, so at most one hint is shown, or three when gameOver2 is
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
					boolean b = (u == DIR_UP || u == DIR_RIGHT);
					SpriteEffect k = new SpriteEffect();
					k.setup(6, 13, boardOffsetX + cc * 18, boardOffsetY + rr * 18, 0,
							(gameOver2 ? 1 : 0), (b ? 1 : 0));
					addFirstItem(k);
				}
			}
		}
	}

	private void flushSprites() {
		if (fading || gameOver2) {
			SpriteEffect item = cacheHolder.next;
			while (item != null) {
				SpriteEffect current = item;
				// The next item is fetched before removeItem unlinks the current one, so the walk
				// goes on. The walk starts after cacheHolder, which itself is never removed.
				item = getNext(item);
				if (current.type == 6) {
					removeItem(current);
				}
			}
		}
		fading = false;
		if (!gameOver2) {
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
				pv = s.getAnimation();
				s.update();
				nv = s.getAnimation();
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

}
