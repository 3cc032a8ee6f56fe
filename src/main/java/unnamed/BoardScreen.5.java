package unnamed;

public final class BoardScreen 
{
	private boolean hasGoal = false;
	
	private byte cellState;
	private byte cellCode;
	private int bestScore;
	private int scoreTarget;

	private byte[][] cellValues;
	private int[][]	cellScores;
	
	private static byte[]  frameIds 	= {3, 64, 5, 32, 19, 8, 3, 3, 3};
	private static short[] effectIds 	= {299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322};
	private static byte[] directionCodes = {0x00, 0x01, 0x06, 0x03};
	private static short[] groupIds = {413, 414, 415, 416, 417, 418, 419, 420};
 
	private byte mode = -1;
	private byte soundState = -1;
	private byte endCol = -1;
	private byte dirX = -1;
	private byte lastKey = -1;
	
	static int boardOffsetX = 0;
	static int boardOffsetY = 0;
	private Character cells[][];
	
	private int rowCount = 0;
	private int colCount = 0;
	private int[] dirtyRows;
	private byte cellList[][];
	private static int dirtyFlags = 511;
	
	private int state;
	private int phase;
	private int subState = -1;
	
	private int cursorState;
	private int comboCount = 0;
	private int bonusA = 0;
	private int bonusD = 0;
	private int bonusCount2 = 0;
	private int colTotal = 0;
	private int coinCount = 0;
	private boolean gameOver2;
	private boolean autoMode;

	private final int[] allowedFlags = {0x002B, 0x002E, 0x002C};
	
	private long bonusTime;
	private int cursorX;
	private int cursorY;
	private int hoverRow;
	private int hoverCol;
	private int dragX;
	private int dragY;
	private byte animFrame3;
	private byte direction2;
	private int moveStep;
	private int lastRow;
	private int lastCol;
	private boolean cursorLocked;
	private int accumC = 0;
	private int bonusBase = 0;
	private int heightIndex = 0;
	private int bombMatches = 0;
	public static boolean autoPlay = false;
	private static boolean autoPlayLocked = false;
	private boolean hasMoved = false;
	private int combo = 0;
	private int lineCountB = 0;
	private byte bonusKind2;
	private long bonusStartTime = 0;
	private int[] hintCells;
	private int[] bridgeList;
	private static boolean forceMode;
	private boolean awaitingRetry = false;
	private int marginLeft = 4;
	private int marginTop = 4;
	private int marginRight = 4;
	private int marginBottom = 4;
	private int aiRow = -1;
	private int aiCol = -1;
	private int actionKind = -1;
	private static int activeFlags = 0;
	static int activeFlags2 = 0;
	private static int bonusCheckState = 0;
	private int baseSpeed = DataSource.defaultSpeed;
	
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
								int rBits1=((rBits[i-1]&31<<(j-2))|(1<<j))>>(j-2);
								int cBits1=((cBits[j]&7<<(i-3))|(1<<(i-1)))>>(i-3);
								boolean jokB = false;
								if((cBits1&7)==7||(rBits1&7)==7||(rBits1>>1&7)==7||(rBits1>>2&7)==7)
								{
									if(cells[i-3][j-2].isSolidTile()&&cells[i-2][j-2].isSolidTile()){moveBits[i-2][j-2]|=1;found=true;}
								}
							}
							if(j>2)
							{
								int rBits1=((rBits[i]&7<<(j-3))|(1<<(j-1)))>>(j-3);
								int cBits1=((cBits[j-1]&31<<(i-2))|(1<<i))>>(i-2);
								if((rBits1&7)==7||(cBits1&7)==7||(cBits1>>1&7)==7||(cBits1>>2&7)==7)
								{
									if(cells[i-2][j-3].isSolidTile()&&cells[i-2][j-2].isSolidTile()){moveBits[i-2][j-2]|=8;found=true;}
								}
							}
							if(i<rowCount+1)
							{
								int rBits1=((rBits[i+1]&31<<(j-2))|(1<<j))>>(j-2);
								int cBits1=((cBits[j]&7<<(i+1))|(1<<(i+1)))>>(i+1);
								boolean jokB = false;
								if((cBits1&7)==7||(rBits1&7)==7||(rBits1>>1&7)==7||(rBits1>>2&7)==7)
								{
									if(cells[i-2][j-2].isSolidTile()&&cells[i-1][j-2].isSolidTile()){moveBits[i-2][j-2]|=2;found=true;}
								}
							}
							if(j<colCount+1)
							{
								int rBits1=((rBits[i]&7<<(j+1))|(1<<(j+1)))>>(j+1);
								int cBits1=((cBits[j+1]&31<<(i-2))|(1<<i))>>(i-2);
								if((rBits1&7)==7||(cBits1&7)==7||(cBits1>>1&7)==7||(cBits1>>2&7)==7)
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
						int[] tmp1 = hintCells;
						hintCells = new int[tmp1.length+1];
						System.arraycopy(tmp1, 0, hintCells, 0, tmp1.length);
						// Packs the row into bits 4-7, the column into bits 0-3 and the direction
						// mask into bits 8-11 (1 up, 2 down, 4 right, 8 left). Row 3, column 5,
						// direction 2 gives 0x235. Rows or columns above 15 do not fit the 4-bit
						// fields.
						hintCells[tmp1.length]=((i&15)<<4)|(j&15)|((moveBits[i][j]&15)<<8);
					}

			// shuffle the hints
			for(i=hintCells.length; i>1; i--)
			{
				int j = java.lang.Math.abs(Engine.random.nextInt())%i;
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
		direction2=dir;
		switch(direction2)
		{
		case 0x01:
			dragX=0;dragY=9;moveStep=1;
			if(hoverRow<=cursorX)
			{cursorLocked=true;animFrame3=0;}
			break;
		case 0x02:
			dragY=0;dragX=9;moveStep=1;
			if(hoverCol<=cursorY)
			{cursorLocked=true;animFrame3=0;}
			break;
		case 0x03:
			dragY=0;dragX=-9;moveStep=1;
			if(hoverCol>=cursorY)
			{cursorLocked=true;animFrame3=0;}
			break;
		case 0x04:
			dragX=0;dragY=-9;moveStep=1;
			if(hoverRow>=cursorX)
			{cursorLocked=true;animFrame3=0;}
			break;
		case 0x05:
			dragX=0;dragY=0;moveStep=2;
			if(phase==6)
			{animFrame3=0;Engine.playSound((short) 12,1);}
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
		cursorLocked=false;autoPlayLocked=false;animFrame3=0;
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
		if(bonusCount2>=bonusD)return false;
		h=0;
		if(hasAllFlags(cellState,8))
			h=bonusD*comboCount/bestScore;
		else if(hasAllFlags(cellState,64))
			h=bonusD*bonusA/colTotal;
		else if(hasAllFlags(cellState,2))
			h=bonusD*accumC/bestScore;
		if(bonusCount2>h)
			bonusCount2=h;
		if((i=h-bonusCount2)>0)
		{
			// mark cells from the bottom up until the missing count is reached
			for(j=rowCount-1; j>=0; j--)
				for(int k=0; k<colCount; k++)
				{
					Character tile= cells[j][k];
					int e=tile.tile;
					if(hasAllMoves(e,0x20))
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
			if(mode==2)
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

						boolean jokB;
						// While climbing through empty cells, a hazard above blocks the refill. A
						// gap of tile -1 blocks it too, unless the gap reaches the top edge.
						for(jokB=false,k=i; k>0&&cellValues[k][j]==-1; k--)
						{
							if(cells[k-1][j].isHazard()){jokB=true;break;}
							if(cells[k-1][j].tile==-1)
							{
								int h;
								for(h=k-2; h>=0&&cells[h][j].tile==-1; h--);
								if(h!=-1){jokB=true;break;}
							}
						}
						if(jokB)continue;

						// Redraws while isTypeComplete holds for the drawn type.
						do{cellValues[i][j]=drawGem();}while(isTypeComplete(cellValues[i][j]));
						switch(cellValues[i][j])
						{
						case 5:
							// The hint for a special gem is added only while its bit is set in
							// activeFlags and still clear in activeFlags2.
							if((activeFlags&0x0800)!=0&&(activeFlags2&0x0800)==0)
							{int[] tmp = {0x0800, cells[i][j].x+9, cells[i][j].y+9};addItemHint(tmp);}
							break;
						case 6:
							if((activeFlags&0x8000)!=0&&(activeFlags2&0x8000)==0)
							{int[] tmp = {0x8000, cells[i][j].x+9, cells[i][j].y+9};addItemHint(tmp);}
							break;
						case 15:
							if((activeFlags&0x00010000)!=0&&(activeFlags2&0x00010000)==0)
							{int[] tmp = {0x00010000, cells[i][j].x+9, cells[i][j].y+9};addItemHint(tmp);}
							break;
						case 16:
							if((activeFlags&0x0200)!=0&&(activeFlags2&0x0200)==0)
							{int[] tmp = {0x0200, cells[i][j].x+9,cells[i][j].y+9};addItemHint(tmp);}
							break;
						case 17:
							if((activeFlags&0x00020000)!=0&&(activeFlags2&0x00020000)==0)
							{int[] tmp = {0x00020000, cells[i][j].x+9,cells[i][j].y+9};addItemHint(tmp);}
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
			boolean findFor3Nodes = findMatches(1);

			boolean jokB=false;
			hasMoved=false;
			combo=lineCountB=0;
			for(i=0; i<rowCount; i++)
				for(j=0; j<colCount; j++)
				{
					combo+=cells[i][j].tile==6?1:0;
					lineCountB+=cells[i][j].tile==7?1:0;
					cells[i][j].setPose(cellValues[i][j]);
					hasHoles|=cells[i][j].isSolidTile()&&(cellValues[i][j]==-1);
					if((dirtyRows[i]&1<<j)!=0)
					{
						cells[i][j].animation.setState(5);
						if((aftersOfFalls[i]&1<<j)!=0){ cells[i][j].animation.play(); }
					}

					if(!autoMode&&(this.dirtyRows[i]&1<<j)==0)
					{
						if(hasAnyType(cellValues[i][j],0x40)&&i<rowCount-1&&hasAllMoves(cells[i+1][j].tile, 0x08))
						{
							this.dirtyRows[i]|=1<<j;
							this.dirtyRows[i+1]|=1<<j;
							cellScores[i+1][j]|=0x100;
							coinCount++;jokB=true;
							SpriteEffect newItem=new SpriteEffect();
							newItem.setup(14,40,boardOffsetX+j*18,boardOffsetY+i*18,0,0,0);
							addFirstItem(newItem);
						}
						if(hasAnyType(cellValues[i][j],0x80)&&(i==rowCount-1||cells[i+1][j].tile==-1||hasAllMoves(cells[i+1][j].tile, 0x08))){this.dirtyRows[i]|=1<<j;cellScores[i][j]|=0x100;jokB=true;addCount(cellValues[i][j],-1);}
						else if(hasAllTypes(cellValues[i][j],0x10)&&(i==rowCount-1||cells[i+1][j].tile==-1)){this.dirtyRows[i]|=1<<j;cellScores[i][j]=0x40;jokB=true;addCount(cellValues[i][j],-1);if(hasAllTypes(cellValues[i][j],0x20)){bonusA++;markSecondaryCells();}cellValues[i][j]=-1;cells[i][j].animation.setState(0x6);}
					}
				}
			
			if(autoMode)onStateChange(0x01);
			else if(jokB)
				{
					// hasMoved is true only when special cells were queued without a three-match.
					hasMoved=!findFor3Nodes&&jokB;
					for(i=0; i<rowCount; i++)
						for(j=0; j<colCount; j++)
							if(cellValues[i][j]==-1&&cells[i][j].isSolidTile())
								this.dirtyRows[i]|=1<<j;
					subState=0;onStateChange(0x04);
				}
				else if(findFor3Nodes)
				{
				    int nn;
					if(!awaitingRetry&&mode==1&&cellState!=0x5&&cellState!=4&&((nn=computeNextAction())&0x20)!=0&&(nn&2)==0)
					{
						showStatus();
				    }
					subState=0;onStateChange(0x04);
				}
			else cursorState=3;
		}
			
		if(cursorState==3)
		{
			if(!gameOver2){bonusStartTime=0;}
			if(bonusKind2==0||bonusKind2==3)
				handleEvent((byte) 1);

			computeHints();
            // Link candidates are looked for only when holes remain and fewer than three hints
            // exist; otherwise bridgeList stays null.
            bridgeList = null;

        if(hasHoles&&(hintCells==null||hintCells.length<3))
		    findLinkCandidates();

		// no move left on the board
		if(!(mode==2||hintCells!=null||bridgeList!=null)){
			if(subState==-1)
			{
				dirtyFlags=511;
				if(hasGoal)
				{actionKind=0x02;setState(1);subState=1;onStateChange(0x04);return;}
				if(hasLockFlag()){autoPlay=!autoPlay;swapSavedBounds();}
				flushSprites();
				clearMatches(false);
				subState=3;setState(2);onStateChange(0x04);
				if(Engine.hasPendingTime())Engine.addScore(200);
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
		else if(awaitingRetry&&mode==1&&endCol==1&&(iii&2)==0)
		{
			dirtyFlags=0x01FF;actionKind=0;setState(6);
			subState=1;onStateChange(0x04);
		}
		else if((iii&0x02)!=0)
		{
			dirtyFlags=0x01FF;
			if(hasAllFlags(cellState,0x4000))
			{
				bonusTime=0;
				handleEvent((byte) 1);
			}
			actionKind=0;setState(0);subState=1;onStateChange(0x04);
		}
		else if((iii&0x04)!=0)
		{
			dirtyFlags=0x01FF;
			actionKind=0x01;setState(0x03);subState=1;onStateChange(0x04);
		}
		else if(hasGoal)
		{
			dirtyFlags=0x01FF;
			actionKind=2;setState(1);subState=1;onStateChange(0x04);
		}
		}
	}

}
