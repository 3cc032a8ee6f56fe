package unnamed;

public final class BoardScreen
{

	private static short[] spriteIds = { 0x2181, 0x2183, 0x0584, 0x0984, 0x1184, 0x21A1, 0x2189, 0x2191, 0x21C1, 512, 512, 512, 512, 0x6180 };
	private static byte[] levelCodes = { 3, 64, 5, 32, 19, 8, 3, 3, 3 };
	private static short[] frameIds = { 299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322 };
	private static short[] effectIds = { 413, 414, 415, 416, 417, 418, 419, 420 };

	private byte mode = -1;
	private byte dirY = -1;
	private byte lastKey = -1;
	private boolean paused = false;

	private byte animFrame2;
	private byte animStep;
	private byte cellState;
	private byte cellCode;
	private int bestScore;

	private long timeLimit = 0;
	static int boardOffsetX = 0;
	private Cell[][] cells;
	private int rowCount = 0;
	private byte[] bag;
	private static int dirtyFlags = 511;
	private int state, cursorState;
	private byte action;
				private int stepCounter;
private int comboCount = 0, bonusA = 0,
	bonusB = 0, bonusC = 0, bonusD = 0, bonusCount2 = 0, colTotal = 0,
	scrollOffset = -16, frameCounter = 0, baseSlot = 0;
private int cellHeight;
private final int[] allowedFlags = {43, 46, 44};
private long deadline;
private long elapsedMs;
private long bonusTime;
private int boosterRight = 0;
private int cursorX;
private int cursorY;

private int accumA = 0, accumB = 0, accumC = 0, clearCounter = 0;
	public static boolean autoPlay = false;
private int combo = 0, lineCountB = 0;
private boolean bonusGiven = false;
private Animation closeButton;
private int bonusCount = 0;
private boolean drawBlink;
private Label scratchText = new Label(), valueText = new Label();
private int actionKind = -1;
	private short[] buttonRect;

	private int rowHeight;
	
	private static int activeFlags = 0;
	static int activeFlags2 = 0;
	private static int buttonState = 0 ;
	private static boolean isMenuOpen = false;
	private static int iconId2 = -1;
	private static Label font;
	
	private boolean isInitialSizeSet = true;
	private int hudX = 0;
	private int anchorX = Config.leftMargin;
	private int hudSide = 1;
	private int animFrame = -1 , animIndex = 1;
	private int boxWidth = 0, boxHeight = 0;
	private int cursorCol = 0, cursorRow = 0;
	private int gridFlags = 0;
	private int boxY = 70;
	private boolean flashing = false;
	private int delay = 0;
	private static int animState = 0;
	private static int eventMask = 0;
	private int mapRevision = 0;
	private static int bonusCheckState = 0;
	private Label bonusLabel = null;
	private Label infoText = null;
	private static int pendingReward = 0;
	private short[] scoreMultipliers = { 100, 60, 30, 10, 5, 3, 2, 1 };
	private short[] rewardScale = { 0 , 1, 2, 3, 4, 5, 8, 10, 12, 15, 20, 22, 25, 30, 35, 0 , 40, 0 , 45, 0 , 50, 0 , 55, 0 , 60 };
	/**
	 * An entry of -2 means the milestone has no text. Entry 479 gets the clear count formatted
	 * into it. Any other entry is paired with text 480 as a second line.
	 */
	private short[] rewardItems = {
					-1, -2, 479, -2, 349, -2, 479, -2, 350, -2, 479, -2, 351, -2, 479, -1, 
					352, -1, 479, -1, 353, -1, 479, -1, 354, -1, 479, -1, 355 
					};

	private int lastReward = 0;
	private int slideStep = 0;
	private int fadeOutTime = 40;
	private int baseSpeed = Config.slideBase;
	
private void
startMenu	(int buttonId, boolean keepInput)
{
	// While the board is not ready, only 0x400000 can open a panel.
	if	(!Board.isReady  () && buttonId != 0x400000) {
		return;
	}

	eventMask &= ~buttonId;

	// Each flag opens its panel once. activeFlags2 records it as shown, so a second request for
	// the same flag is ignored. Only 0x400000 is exempt.
	if	(((activeFlags & buttonId) != 0 && (activeFlags2 & buttonId) == 0)
	||	 buttonId == 0x400000 )
	{
		delay = 0;
		activeFlags2 |= buttonId;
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
				iconId2 = -1;
				break;
			case 2:
				iconId2 = 333;
				anchorX = Config.leftMargin;
				break;
			case 4:
				iconId2 = 334;
				anchorX = Config.leftMargin;
				break;
			case 8:
				iconId2 = 335;
				animFrame = 1;
				boxWidth = Config.boxLeft + 53;
				boxHeight = Config.boxTop + 9;
				anchorX = Config.leftMargin - 40;
				break;
			case 16:
				iconId2 = 336;
				spawnHints();

				// The old cursor cell's animation is reset before the cursor moves to (cursorRow,
				// cursorCol). Cells are indexed with the row first.
				cells[cursorX][cursorY].animation.setFrame(0);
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
					anchorX = Config.leftMargin + 20;
				} else {
					anchorX = 40;
				}
				break;
			case 32:
				iconId2 = 337;
				animFrame = 1;
				anchorX = chooseAnchorX	();
				break;
			case 64:
				iconId2 = 338;
				animFrame = 0;
				boxWidth = 53;
				boxHeight = 15;
				anchorX = Config.leftMargin - 40;
				break;
			case 128:
				iconId2 = 339;
				animFrame = 0;
				boxWidth = 14;
				boxHeight = 10;
				anchorX = Config.leftMargin - 40;
				break;
			case 256:
				iconId2 = 340;
				animFrame = 0;
				boxWidth = 57;
				boxHeight = 20;
				anchorX = Config.leftMargin;
				break;
			case 512:
				iconId2 = 341;
				animFrame = 1;
				anchorX = Config.leftMargin;
				break;
			case 1024:
				iconId2 = 342;
				animFrame = 1;
				anchorX = Config.leftMargin;
				break;
			case 2048:
				iconId2 = 343;
				animFrame = 1;
				anchorX = Config.leftMargin;
				break;
			case 4096:
				iconId2 = 344;
				animFrame = 6;
				boxWidth = 10;
				boxHeight = Board.screenHeight - 18;
				anchorX = Config.leftMargin - 50;
				break;
			case 16384:
				iconId2 = 346;
				animFrame = 1;
				anchorX = chooseAnchorX	();
				break;
			case 32768:
				iconId2 = 458;
				animFrame = 1;
				anchorX = Config.leftMargin;
				break;
			case 65536:
				iconId2 = 459;
				animFrame = 1;
				anchorX = Config.leftMargin;
				break;
			case 131072:
				iconId2 = 460;
				animFrame = 1;
				anchorX = chooseAnchorX	();
				break;
			case 262144:
				iconId2 = 461;
				animFrame = 1;
				anchorX = 10;
				break;
			case 524288:
				iconId2 = 462;
				animFrame = 6;
				boxWidth = 10;
				boxHeight = Board.screenHeight - 18;
				anchorX = Config.leftMargin - 50;
				break;
				case 1048576:
					iconId2 = 463;
					animFrame = 6;
					boxWidth = 10;
					boxHeight = Board.screenHeight - 18;
					anchorX = Config.leftMargin - 50;
					break;
				case 2097152:
					iconId2 = 464;
					animFrame = 6;
					boxWidth = 10;
					boxHeight = Board.screenHeight - 18;
					anchorX = Config.leftMargin - 50;
					break;
			default:
					anchorX = Config.leftMargin;
				break;
		}
		// hudSide is 1 only when the panel has a pointer and its target lies in the left half.
		if	(animFrame != -1 && boxWidth < Board.screenWidth >> 1) {
			hudSide = 1;
		}


		TextRenderer.setFontId( Board.fontIds[0 ]);

		if	(buttonState != 0x400000 )
		{
			TextRenderer.loadText(iconId2, font);
		} else {
			isInitialSizeSet = false;
		}
		// When the pointer target lies at or below anchorX, the panel must end 16 px above the
		// target. Otherwise it may run to the bottom of the screen.
		int limitY = (anchorX <= boxHeight && animFrame != -1) ? boxHeight - 16 : Board.screenHeight;

		if	(anchorX - 110 < 0) {
			isInitialSizeSet = false;
		}

		// This first layout only counts rows at the largest allowed height. The panel is then
		// sized to fit them, at line height times rows plus 14 of padding, for example 12*3+14 =
		// 50. It is clamped to limitY and laid out again at that final height.
		buttonRect = Board.layoutText(Config.panelWidth - 14, limitY - (14 + anchorX), null, font, -1, 0, false, -1);

		rowHeight = buttonRect[0];


		boxY = TextRenderer.getLineHeight( ) * rowHeight + 14;

		if	(boxY + anchorX > limitY) {
			boxY = limitY - (14 + anchorX);
		}

		buttonRect = Board.layoutText(Config.panelWidth - 14, boxY - 14, null, font, -1, 0, false, -1);
	}
}

private int
chooseAnchorX	()
{
	int anchor = Config.leftMargin;
	// anchorX switches to rightMargin when the target sits more than 16 px below mid-screen.
	if	(boxHeight - 16 > Board.screenHeight >> 1) {
		anchor = Config.rightMargin;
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
				hudX = Config.panelWidth;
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
	if (mode != 2 )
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
			Label bonusLabel = null;
			Label infoLabel = null;
			// The assignment inside the test keeps rewardId for the 479 check below.
			if	((rewardId = rewardItems[index]) != -2) {


				bonusLabel = new Label(30, 0);
				TextRenderer.loadText	(rewardId, bonusLabel);
				if	(rewardId == 479) {
					bonusLabel = bonusLabel.formatInt	(clearCounter);
				} else {
					infoLabel = new Label();
					TextRenderer.loadText	(480, infoLabel);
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
queueReward	(Label lineOne, Label lineTwo, int reward)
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
				if	(cells[cursorX][cursorY].y > Board.screenHeight >> 1) {
					baseSpeed = cells[cursorX][cursorY].y - 72;
				} else {
				baseSpeed = cells[cursorX][cursorY].y + 72;
								}

								fadeOutTime = Board.screenWidth + 30;

				// When an action is pending, the band is dropped before it slides in. Its reward
				// is neither paid nor cleared here.
				if	(actionKind == -1) {
					bonusCheckState = 2;
				} else {


					fadeOutTime = -30;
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
					fadeOutTime = Config.slideCenter + ((Board.screenWidth >> 1) + 30) * scoreMultipliers[slideStep] / 100;
					slideStep++;
				} else {
					// The loop leaves slideStep at 8, one past the last index. Resetting it to 7
					// lets the slide-out in state 6 start from a valid entry.
					slideStep = scoreMultipliers.length - 1;
					fadeOutTime = Config.slideCenter;
					bonusCheckState = 4;
				}
				break;
			case 4:
				// The reward is handed to the list item exactly once. It then moves to lastReward,
				// so drawSlide stops drawing the number.
				if	(pendingReward != 0) {

					ListItem item;

					item=new ListItem();
					item.setup	(11, 18, fadeOutTime - 25, baseSpeed + TextRenderer.getLineHeight() - 4, 33, 5, pendingReward);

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
					fadeOutTime = Config.slideCenter - ((Board.screenWidth >> 1) + 30) * scoreMultipliers[slideStep] / 100;
					slideStep--;
				} else {
					fadeOutTime = -30;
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
				g.fillRect	(0, (int) baseSpeed + 17 - (slideStep >> 1), Board.screenWidth, slideStep);
			} else {
				g.fillRect	(0, (int) baseSpeed + 14 - (slideStep >> 1), Board.screenWidth, slideStep);
			}

			int textY = (int) baseSpeed;
			TextRenderer.setFontId(Board.fontIds[2]);


			if	(bonusLabel != null) {
				if	(infoText != null) {
					// With two lines, the first is raised by half a line so the pair stays centred
					// on baseSpeed.
					textY -= TextRenderer.getLineHeight()>>1;
					TextRenderer.drawText	(bonusLabel, fadeOutTime, textY, 0x11);
					textY += TextRenderer.getLineHeight( );
					TextRenderer.drawText	(infoText, fadeOutTime, textY, 0x11);
				} else {
					TextRenderer.drawText	(bonusLabel, fadeOutTime, textY, 0x11);
				}
			}

			if	(pendingReward != 0) {
				textY += TextRenderer.getLineHeight() - 4;
				if	(bonusLabel == null && infoText == null) {
					textY = baseSpeed + 17 - 8;
				}


				Board.drawNumber	(pendingReward, fadeOutTime - 25, textY);
			}

			break;
		default:
			break;
	}
}

private void drawHud2()
{
	if ((dirtyFlags & 30) != 0)
	{

		Unit unit = Sprite.getUnit();
		
		Sprite sprite1 = Assets.slots[14];
		int scoreShift=0,boxShift=0,hudShift=0;
		if ((dirtyFlags & 22) != 0)
		{	
			
			if (state == 3 && action == 4)
			{
				// In state 3 with action 4, the offsets shrink to zero as stepCounter reaches 6.
				// In state 11 with action 5, they grow with stepCounter. For example, stepCounter
				// 2 in state 3 gives scoreShift -44.
				scoreShift=-11*(6-stepCounter);
				boxShift=Config.stepX*(6-stepCounter);
				hudShift=Config.stepY*(6-stepCounter);
			}
			else if (state == 11)
			{
				int steps = action == 5 ? stepCounter : 0;
				scoreShift=-11*steps;
				boxShift=Config.stepX*steps;
				hudShift=Config.stepY*steps;
			}
			
		
			if (hasAnyFlag(cellState, 8192)){
					sprite1.place(0, scoreShift - 1, 0, 0);
				// A negative accumA climbs by accumB each frame and stops at 0. While it is
				// negative, the score box flashes between two colours every 2 ticks of
				// boosterRight.
				if (accumA < 0)
				{
					accumA += accumB;
					if (accumA > 0)
					{
						accumA = 0;
						accumB = 0;
					}

					if (boosterRight % 4 < 2) {
						unit.setColor	(16764672);
					} else {
						unit.setColor	(16737024);
					}
					unit.fillRect(32, 4, 55, 10);
				}


				
				Board.drawNumber(accumC + accumA, 33 + scoreShift, 5);
				
				if( clearCounter > 0 )
				{
					sprite1.place(4, -1, 0, 0);
												if (bonusGiven)
												 {
												 closeButton.setPosition(-1, 0);
												 }
					char[] buffer = String.valueOf(clearCounter).toCharArray();
					Sprite sprite2 = Assets.slots[17];
					// Counts below 100 get an extra trailing glyph 11, so it is counted when
					// centring. The glyph-0 width stands in for every digit. For example, 7 is two
					// glyphs, so xOff = 14 - w, and 123 gives xOff = 14 - w - w/2.
					int center = (buffer.length + (clearCounter < 100 ? 1 : 0)) >> 1 ;
					
					int odd = (buffer.length + (clearCounter < 100 ? 1 : 0)) % 2;
					int widthFlags = sprite2.widths[0] & 255;

					int xOff = 14 - (center * widthFlags 
					+ odd * (widthFlags >> 1 ));
					
					for( int i = 0; i < buffer.length; i++ )
					{
						int d = buffer[i] - '0';
						int width = sprite2.widths[d] & 255;
						sprite2.drawGlyph(d, xOff, 10, 0);
						xOff += width;
					}

				if( clearCounter < 100 )
				{
					sprite2.drawGlyph(11, xOff, 10, 0);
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
			} else if (hasAnyFlag(cellState, 4)) {
					
	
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

            sprite1.place(leftFrame, (int) leftX, 30, 0 );
            sprite1.place(rightFrame, (int) rightX, 30, 0 );
    Sprite sprite2 = Assets.slots[73];
            sprite2.place(0, (int) leftX, 30, 0 );
			Board.drawNumber(combo, leftTextX , 34);
        	Board.drawNumber(lineCountB, rightTextX , 34);
        	

							
			if (hasAllFlags(cellState, 1024)){
				sprite2 = Assets.slots[74];
			}
					else if (hasAllFlags(cellState, 2048)){
						sprite2 = Assets.slots[75];
					}
								else if (hasAllFlags(cellState, 4096)){
							sprite2 = Assets.slots[76];
						}
					sprite2.place(0, (int) rightX, 30, 0 );
		
		
			}


            if (hasAllFlags(cellState, 8))
            {
				sprite1.place(2, +Config.hudPosA + hudShift , 0, 0 );
				TextRenderer.setFontId(Board.fontIds[0]);
				Sprite spr = Assets.slots[49];
				spr.place(0, +Config.hudPosB + hudShift , 2, 0);
				String text = ": " + comboCount;
				Label buffer = new Label(new String(text));
				TextRenderer.drawText(buffer, Config.hudPosC + hudShift, 5, 20);
			}
			if (hasAllFlags(cellState, 64)) {
				
					sprite1.place(1, 147+ hudShift, 0,0);
					int firstSlot = 42 + baseSlot ;
					for(int i=0;i<colTotal;i++)
					{
							Sprite sprite2 = Assets.slots[firstSlot+i];
							if ((frameCounter & (1<<i) ) != 0) {
								sprite2.place(9,149+hudShift,3, 0);
							}
					}
			}
			if (hasAllFlags(cellState, 512)) {
				Sprite spr4 = Assets.slots[14];
							int slide = 0;
									TextRenderer.setFontId(Board.fontIds[0]);
									int panelX = Config.hudPosA;
									if(cellState == 9 )
									{
										TextRenderer.loadText(0x148, scratchText);
										panelX = (Board.screenWidth - ((TextRenderer.textWidth(scratchText))) - 30);
																		}
									else if(cellState == 10 )
									{
										TextRenderer.loadText(0x164, scratchText);
										panelX = (Board.screenWidth - ((TextRenderer.textWidth(scratchText))) - 30);
									}
									else if(cellState == 12 )
									{
										TextRenderer.loadText(0x165, scratchText);
										panelX = (Board.screenWidth - (TextRenderer.textWidth(scratchText))) - 30;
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
										spr4.place(2, (panelX+slide), 0, 0);

										TextRenderer.setFontId(Board.fontIds[0]);
										if(cellState == 9 )
																					{
																						Label text = new Label(20, 0);
																						text.append	(scratchText);
																									// This shows how many remain to reach bestScore,
																									// never less than 0.
																									int x = bestScore - cellHeight;	
																									if( x <= 0 )
                                                {
                                                x = 0;
                                                        }
																						text.append	(new Label(" " + x));
																						TextRenderer.drawText	(text, (panelX+slide)+9, 3, 0x14);
																					}
																					else if( cellState == 11 )
																					{
																						Sprite icon = Assets.slots[cellCode+42 ];
																						icon.place	(0, (panelX+slide)+8, 2, 0);
																						// The count is capped at bestScore, so the display
																						// never reads over the target.
																						int shown = cellHeight > bestScore ? bestScore: cellHeight;
																						String text = ": " + shown;
																						text = text + " / ";
																						text = text + bestScore;
																						Label label = new Label(new String(text));
																										
																						TextRenderer.drawText	(label, Config.hudPosC+slide, 5, 0x14);
																					}
																					else if(cellState == 10 )
																					{
																						Label text = new Label(20, 0);
																						text.append	(scratchText);
																									int x = bestScore - cellHeight;	
																									if( x <= 0 )
                                                {
                                                x = 0;
                                                        }
																						text.append	(new Label(" " + x));
																						TextRenderer.drawText	(text, (panelX+slide)+9, 3, 0x14);
																					}
																					else if(cellState == 12 )
																					{
																						Label text = new Label(20, 0);
																						text.append	(scratchText);
																									int x = bestScore - cellHeight;	
																									if( x <= 0 )
                                                {
                                                x = 0;
                                                        }
																						text.append	(new Label(" " + x));
																						TextRenderer.drawText	(text, (panelX+slide)+9, 3, 0x14);
								
										}
			}
		}

			if (hasAllFlags(cellState, 0x4000 )) {
			
				int time= (int)(elapsedMs/1000);
				int noob ;
					// Each star covers 50 seconds: 1 to 50 s shows 5 stars, 51 to 100 s shows 4,
					// and past 250 s shows none. At time 0, Java's integer division truncates
					// -1/50 to 0, which still gives 5.
					noob = (short)(5-((time-1)/50));
				
				
				if (noob<1) {
					noob = 0;
				}
				int x = 0;
				int temp;
				if (state == 4 ) {
				temp = 1;
				}
				else {
				temp = 0;
				}
				
				int temp1 = 0;
				// In the last 5 seconds of each 50-second band, and only in state 4, the star
				// about to be lost blinks. deadline/125 bit 1 toggles every 250 ms.
				if (time%50 >=45)
				{
					if (((deadline/125)&0x02) == 0){
						
						temp1 = 1;
					}
				}
				
				x = temp&temp1;
				
				sprite1.place(9, (int) (hudShift+101), (int) (4), 0 );
				
				if ((x==0)||(noob==0)){
				Board.drawText(valueText.toString(), hudShift+126 , 22);
				}
							
			
				Sprite sprite2 = Assets.slots[6 ];
    			for(int i=0;i<5;i++)
            	{
            		sprite2.place(4, hudShift+105+i*14 , (int) (7) ,0);
            	
            		if (i<(noob )){
            			sprite2.place(5, hudShift+105+i*14, (int) (7),0);
            		}
            		if (i==(noob-1)){
            			if (x != 0) {
							
	            			sprite2.place(4, hudShift+105+i*14 , (int) (7) ,0);
	                		}
            		}
            	}
			
				sprite2 = Assets.slots[15 ];
				sprite2.place(0, (int) (Config.boxLeft), (int) (Config.boxTop+boxShift), 0);
				// timeLimit must be nonzero here, because long division by zero throws. A full
				// deadline gives 85, which becomes 42 segments of 2 px. Half the deadline gives 21
				// segments.
				int price = (int)(deadline * 85 / this.timeLimit);
				if (price<0) {
					price = 0;
				}
				int slot = 10 ;

				if (price > 0){
					int k = (int)(price>>1);
					int xoff = Config.boxLeft + 10;
					int	yoff = Config.boxTop + boxShift + 3;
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
						sprite2.place(slot , xoff, yoff, 0);

										xoff += 2;																																			
					}

							if( bonusTime > 0 )
							{	
								int bonusPrice = (int)(bonusTime * 85 / this.timeLimit);
								if (bonusPrice<0) 
								{bonusPrice = 0;}
								bonusPrice = bonusPrice>>1;

								int i = 0;
								// The do-while always draws at least one bonus segment, even when
								// bonusPrice is 0. Segments step leftward from the end of the main
								// bar.
								do
								{
								
									sprite2.place(11, xoff, yoff, 0);

									xoff -= 2;

									i++;
								} while( i < bonusPrice+1 );

							}
				}
			}
			else if (hasAllFlags(cellState, 128 ) ) {
				drawStatus( );
			}
	}
}
}
