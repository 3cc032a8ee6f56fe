package unnamed;

public final class BoardScreen {

	private static int[] stageMasks = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305};
	private static byte[] stageParams = {3, 64, 5, 32, 19, 8, 3, 3, 3};
	private static short[] textIds = {299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315,
			316, 317, 318, 319, 320, 321, 322};
	private static byte[] modeOrder = {0, 1, 6, 3};
	private static short[] comboTextIds = {413, 414, 415, 416, 417, 418, 419, 420};
	private byte cursorRow = -1;
	private byte cursorCol = -1;
	private byte targetRow = -1;
	private byte targetCol = -1;
	private boolean busy = false;
	private byte boardState;
	private byte subState;
	static int sharedCounter = 0;
	private Cell[][] cells;
	private byte[][] gems;
	private int[][] cellFlags;
	private int rows = 0;
	private int cols = 0;
	private int[] matchMask;
	private byte[][] gemPool;
	private byte[] gemBag;
	private int bagIndex = 0;
	private int pendingScore = 0;
	private int pendingBonus = 0;
	private boolean checkOnly;
	private int swapRow;
	private int swapCol;
	private int selRow;
	private int selCol;
	private int firstRun;
	private int secondRun;
	private int largestRun;
	private int matchedGems = 0;
	private int matchedSpecial = 0;
	private static int[] comboStats = new int[11];
	private int[] bitFlags = new int[8];
	private int[] floodMask;
	private int floodSize = 0;
	private int settingValue = Settings.DEFAULT_VALUE;

	/**
	 * bitFlags has 8 words of 32 bits, so valid bit numbers are 0 to 255; bit 40, for example, is
	 * word 1, offset 8.
	 */
	private void setBit(int bit) {
		int word = bit / 32;
		int offset = bit % 32;
		this.bitFlags[word] |= 1 << offset;
	}

	private void clearBit(int bit) {
		int word = bit / 32;
		int offset = bit % 32;
		this.bitFlags[word] &= ~(1 << offset);
	}

	private boolean isBitSet(int bit) {
		int word = bit / 32;
		int offset = bit % 32;
		if ((this.bitFlags[word] & 1 << offset) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Loads a resource only when its cache slot is still empty, so repeated calls cost one null
	 * check.
	 */
	private static void ensureLoaded(int index) {
		if (ResourceCache.entries[index] == null) {
			ResourceCache.load(index);
		}
	}

	private boolean hasBoardFlag() {
		return stateHasFlag(this.boardState, 4);
	}

	private boolean poolHasSpecialGem() {
		for (int i = 0; i < this.gemPool.length; i++) {
			if (gemHasFlag(this.gemPool[i][0], 256)) {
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
		this.gemBag = new byte[total];
		this.bagIndex = total - 1;
		int pos = 0;
		for (int i = 0; i < pool.length; i++) {
			byte gem = pool[i][0];
			byte count = pool[i][1];
			for (byte n = 0; n < count; n++) {
				this.gemBag[pos++] = gem;
			}
		}
	}

	// Draws a random gem from the bag without putting it back; the bag refills once it runs out.
	private byte drawGem() {
		byte gem;
		// At index 0 only one undrawn gem is left. It is returned and the index jumps back to the
		// end. The bag still holds every gem, so nothing has to be rebuilt.
		if (this.bagIndex == 0) {
			gem = this.gemBag[this.bagIndex];
			this.bagIndex = this.gemBag.length - 1;
		} else {
			// The pick is taken from below bagIndex and swapped up to bagIndex, so slots above
			// bagIndex always hold gems already drawn in this round.
			int pick = Math.abs(GameRandom.random.nextInt()) % this.bagIndex;
			byte swap = this.gemBag[this.bagIndex];
			this.gemBag[this.bagIndex] = this.gemBag[pick];
			this.gemBag[pick] = swap;
			gem = this.gemBag[this.bagIndex];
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
			for (int row = 0; row < this.rows; row++) {
				for (int col = 0; col < this.cols; col++) {
					Cell cell = this.cells[row][col];
					boolean empty = this.gems[row][col] == -1 && cell.isSolidTile();
					if (empty) {
						byte gem = -1;
						boolean verticalRun = true;
						boolean horizontalRun = true;
						// draw until a gem fits the cell and does not complete a run of three
						while (verticalRun || horizontalRun) {
							while (true) {
								gem = this.drawGem();
								if (!this.isExcluded(gem)) {
									// Gems with flag 16 or 128 may not sit on the bottom row or
									// above a cell whose tile is -1. Gems with flag 64 or 128 may
									// not sit above a tile with flag 8.
									boolean fits = !(gemHasFlag(gem, 16)
											&& (row >= this.rows - 1 || row < this.rows - 1 && this.cells[row + 1][col].tile == -1))
											& !(gemHasFlag(gem, 64) && row < this.rows - 1 && tileHasFlag(this.cells[row + 1][col].tile, 8))
											& !(gemHasFlag(gem, 128) && row < this.rows - 1 && tileHasFlag(this.cells[row + 1][col].tile, 8))
											& !(gemHasFlag(gem, 128)
											&& (row >= this.rows - 1 || row < this.rows - 1 && this.cells[row + 1][col].tile == -1));
									if (fits) {
										// A run is refused whether the new gem would be its top,
										// middle or bottom, and the same holds across the row.
										verticalRun = row > 1 && gem == this.gems[row - 1][col] && gem == this.gems[row - 2][col]
												|| row > 0 && row < this.rows - 1 && gem == this.gems[row - 1][col]
												&& gem == this.gems[row + 1][col]
												|| row < this.rows - 2 && gem == this.gems[row + 1][col] && gem == this.gems[row + 2][col];
										horizontalRun = col > 1 && gem == this.gems[row][col - 1] && gem == this.gems[row][col - 2]
												|| col > 0 && col < this.cols - 1 && gem == this.gems[row][col - 1]
												&& gem == this.gems[row][col + 1]
												|| col < this.cols - 2 && gem == this.gems[row][col + 1] && gem == this.gems[row][col + 2];
										break;
									}
								}
							}
						}
						this.gems[row][col] = gem;
						this.floodFill(gem, 1);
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
		this.pendingScore = 0;
		this.pendingBonus = 0;
		for (int row = 0; row < this.rows; row++) {
			for (int col = 0; col < this.cols; col++) {
				if (this.cells[row][col].isSolidTile() & !gemHasFlag(this.gems[row][col], 32)) {
					if (reset) {
						this.cells[row][col].reset(row, col);
						this.gems[row][col] = -1;
					} else {
						this.cells[row][col].animation.play(10);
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
		if (0 <= col && col < this.cols && 0 <= row && row < this.rows) {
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
				if (previous == current && tileHasFlag(this.cells[y][x].tile, 1) && previous != -1 && current != -1) {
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
			} while (x >= 0 && x < this.cols && y >= 0 && y < this.rows);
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
		if (this.swapCol >= this.selCol - 1 && this.swapCol <= this.selCol + 1 && this.swapRow >= this.selRow - 1
				&& this.swapRow <= this.selRow + 1) {
			this.matchMask = new int[this.rows];
			byte selected = this.gems[this.selRow][this.selCol];
			byte target = this.gems[this.swapRow][this.swapCol];
			this.gems[this.selRow][this.selCol] = target;
			this.gems[this.swapRow][this.swapCol] = selected;
			boolean matched;
			if (matched = this.findMatches(0)) {
				// Each matched cell keeps its 0x10 mark and also marks the swapped cell at the
				// nearer end, low or high. Matched cells strictly between low and high lose the
				// mark.
				if (this.swapCol != this.selCol) {
					int low;
					int high;
					if (this.swapCol < this.selCol) {
						low = this.swapCol;
						high = this.selCol;
					} else {
						low = this.selCol;
						high = this.swapCol;
					}
					for (int row = 0; row < this.rows; row++) {
						for (int col = 0; col < this.cols; col++) {
							if ((this.cellFlags[row][col] & 0x10) != 0) {
								this.cellFlags[row][col] &= ~0x10;
								if ((this.matchMask[row] & 1 << col) != 0) {
									if (col < low) {
										this.cellFlags[row][col] |= 0x10;
										this.cellFlags[this.swapRow][low] |= 0x10;
									} else {
										if (col == low) {
											if (row >= this.swapRow) {
												if (row == this.swapRow) {
													this.cellFlags[row][col] |= 0x10;
													continue;
												}
												this.cellFlags[row][col] |= 0x10;
												this.cellFlags[this.swapRow][col] |= 0x10;
												continue;
											}
										} else {
											if (col > high) {
												this.cellFlags[row][col] |= 0x10;
												this.cellFlags[this.swapRow][high] |= 0x10;
												continue;
											}
											if (col != high) {
												continue;
											}
											if (row >= this.swapRow && row == this.swapRow) {
												this.cellFlags[row][col] |= 0x10;
												continue;
											}
										}
										this.cellFlags[row][col] |= 0x10;
										this.cellFlags[this.swapRow][col] |= 0x10;
									}
								}
							}
						}
					}
				} else {
					int low;
					int high;
					if (this.swapRow < this.selRow) {
						low = this.swapRow;
						high = this.selRow;
					} else {
						low = this.selRow;
						high = this.swapRow;
					}
					for (int row = 0; row < this.rows; row++) {
						for (int col = 0; col < this.cols; col++) {
							if ((this.cellFlags[row][col] & 0x10) != 0) {
								this.cellFlags[row][col] &= ~0x10;
								if ((this.matchMask[row] & 1 << col) != 0) {
									if (row < low) {
										this.cellFlags[row][col] |= 0x10;
										this.cellFlags[low][this.swapCol] |= 0x10;
									} else {
										if (row == low) {
											if (col >= this.swapCol) {
												if (col == this.swapCol) {
													this.cellFlags[row][col] |= 0x10;
													continue;
												}
												this.cellFlags[row][col] |= 0x10;
												this.cellFlags[row][this.swapCol] |= 0x10;
												continue;
											}
										} else {
											if (row > high) {
												this.cellFlags[row][col] |= 0x10;
												this.cellFlags[high][this.swapCol] |= 0x10;
												continue;
											}
											if (row != high) {
												continue;
											}
											if (col >= this.swapCol && col == this.swapCol) {
												this.cellFlags[row][col] |= 0x10;
												continue;
											}
										}
										this.cellFlags[row][col] |= 0x10;
										this.cellFlags[row][this.swapCol] |= 0x10;
									}
								}
							}
						}
					}
				}
			}
			// the swap is only tried, so the board is put back
			this.gems[this.selRow][this.selCol] = selected;
			this.gems[this.swapRow][this.swapCol] = target;
			return matched;
		}
		return false;
	}

	/**
	 * Mode 0 checks a swap through selRow/selCol and swapRow/swapCol. Mode 2 sizes the groups by
	 * flood fill. Mode 1 counts gem 15 as an ordinary gem.
	 */
	private boolean findMatches(int mode) {
		for (int row = 0; row < this.rows; row++) {
			this.matchMask[row] = 0;
		}
		int rowHits = 0;
		int colHits = 0;
		int[] colRuns = new int[this.cols];
		int[] rowRuns = new int[this.rows];
		for (int col = 0; col < this.cols; col++) {
			colRuns[col] = this.scanLine(col, 0, 0, 1, this.gems);
			colHits |= colRuns[col] != 0 ? 1 : 0;
		}
		for (int row = 0; row < this.rows; row++) {
			rowRuns[row] = this.scanLine(0, row, 1, 0, this.gems);
			rowHits |= rowRuns[row] != 0 ? 1 : 0;
		}
		if (rowHits == 0 && colHits == 0) {
			return false;
		}
		this.matchedGems = 0;
		this.matchedSpecial = 0;
		for (int row = 0; row < this.rows; row++) {
			for (int col = 0; col < this.cols; col++) {
				// Bit col from the row scan is ORed with bit row of the column scan, moved to
				// position col, so matchMask[row] ends up indexed by column.
				this.matchMask[row] |= rowRuns[row] & 1 << col | ((colRuns[col] & 1 << row) != 0 ? 1 : 0) << col;
				if ((this.matchMask[row] & 1 << col) != 0) {
					Cell cell = this.cells[row][col];
					// Cells whose tile has flag 4 are marked with 0x80 and are not counted as
					// matched gems.
					if (tileHasFlag(cell.tile, 4)) {
						this.cellFlags[row][col] |= 0x80;
						this.cellFlags[row][col] |= 0x10;
					} else {
						if (this.gems[row][col] == 15 && mode != 1) {
							this.matchedSpecial++;
						} else {
							this.matchedGems++;
						}
						this.cellFlags[row][col] |= 0x10;
					}
				} else {
					// Cells outside any match lose all flags, including marks from earlier passes.
					this.cellFlags[row][col] = 0;
				}
			}
		}
		this.floodMask = new int[this.rows];
		System.arraycopy(this.matchMask, 0, this.floodMask, 0, this.rows);
		boolean found = true;
		// In checkOnly mode nothing is recorded. In mode 0 the swap only counts if a run touches
		// one of the two swapped cells.
		if (this.checkOnly) {
			if (mode == 0) {
				found = (this.matchMask[this.selRow] & 1 << this.selCol) != 0
						|| (this.matchMask[this.swapRow] & 1 << this.swapCol) != 0;
			}
			for (int row = 0; row < this.rows; row++) {
				this.matchMask[row] = 0;
				for (int col = 0; col < this.cols; col++) {
					this.cellFlags[row][col] = 0;
				}
			}
		} else if (mode == 2 || mode == 0) {
			this.firstRun = 0;
			this.secondRun = 0;
			for (int row = 0; row < this.rows; row++) {
				for (int col = 0; col < this.cols; col++) {
					if ((this.matchMask[row] & 1 << col) != 0) {
						if (mode == 0) {
							// The board is swapped at this point, so these count every matched
							// cell equal to each swapped gem, not only the run through it.
							if (this.gems[row][col] == this.gems[this.selRow][this.selCol]) {
								this.firstRun++;
							}
							if (this.gems[row][col] == this.gems[this.swapRow][this.swapCol]) {
								this.secondRun++;
							}
						} else if ((this.floodMask[row] & 1 << col) != 0) {
							this.floodSize = 0;
							this.floodFill(row, col);
							this.largestRun = this.floodSize;
							// A group of 7 or more goes to slot 3, 5 or 6 to slot 5, 4 to slot 4,
							// and 3 to no slot.
							if (this.floodSize >= 7) {
								comboStats[3]++;
							} else if (this.floodSize >= 5) {
								comboStats[5]++;
							} else if (this.floodSize >= 4) {
								comboStats[4]++;
							}
						}
						if (this.gems[row][col] == 15) {
							this.cells[row][col].flagged = true;
						}
					}
				}
			}
			if (mode == 0) {
				if (this.firstRun >= 7) {
					comboStats[3]++;
				} else if (this.firstRun >= 5) {
					comboStats[5]++;
				} else if (this.firstRun >= 4) {
					comboStats[4]++;
				}
				if (this.secondRun >= 7) {
					comboStats[3]++;
				} else if (this.secondRun >= 5) {
					comboStats[5]++;
				} else if (this.secondRun >= 4) {
					comboStats[4]++;
				}
				if (this.firstRun > this.secondRun) {
					this.largestRun = this.firstRun;
				} else {
					this.largestRun = this.secondRun;
				}
			}
		}
		if (mode != 0 && found && !this.checkOnly) {
			for (int row = 0; row < this.rows; row++) {
				for (int col = 0; col < this.cols; col++) {
					if ((this.cellFlags[row][col] & 0x10) != 0) {
						this.cellFlags[row][col] &= ~0x10;
						if (row == 0 && col == 0) {
							this.cellFlags[row][col] |= 0x10;
						} else if (row == 0 && (this.matchMask[row] & 1 << col - 1) == 0) {
							this.cellFlags[row][col] |= 0x10;
						} else if (col == 0 && (this.matchMask[row - 1] & 1 << col) == 0) {
							this.cellFlags[row][col] |= 0x10;
						} else if (col > 0 && (this.matchMask[row] & 1 << col - 1) == 0
								&& (this.matchMask[row - 1] & 1 << col) == 0) {
							this.cellFlags[row][col] |= 0x10;
						}
						if ((this.cellFlags[row][col] & 0x10) == 0) {
							if (row > 0 && (this.matchMask[row - 1] & 1 << col) != 0) {
								this.cellFlags[row][col] |= 0x10;
							}
							if (col > 0 && (this.matchMask[row] & 1 << col - 1) != 0) {
								this.cellFlags[row][col] |= 0x10;
							}
						}
						if (row < this.rows - 1 && (this.matchMask[row + 1] & 1 << col) != 0) {
							this.cellFlags[row][col] |= 0x10;
						}
						if (col < this.cols - 1 && (this.matchMask[row] & 1 << col + 1) != 0) {
							this.cellFlags[row][col] |= 0x10;
						}
					}
				}
			}
		}
		return found;
	}

	// Counts the connected equal gems still marked in floodMask, clearing their marks.
	private void floodFill(int row, int col) {
		byte gem = this.gems[row][col];
		this.floodSize++;
		// The bit is cleared before recursing so no cell is counted twice. Recursion depth can
		// reach the size of the group.
		this.floodMask[row] &= ~(1 << col);
		if (row > 0 && (this.floodMask[row - 1] & 1 << col) != 0 && this.gems[row - 1][col] == gem) {
			this.floodFill(row - 1, col);
		}
		if (row < this.rows - 1 && (this.floodMask[row + 1] & 1 << col) != 0 && this.gems[row + 1][col] == gem) {
			this.floodFill(row + 1, col);
		}
		if (col > 0 && (this.floodMask[row] & 1 << col - 1) != 0 && this.gems[row][col - 1] == gem) {
			this.floodFill(row, col - 1);
		}
		if (col < this.cols - 1 && (this.floodMask[row] & 1 << col + 1) != 0 && this.gems[row][col + 1] == gem) {
			this.floodFill(row, col + 1);
		}
	}
}
