package unnamed;

public final class BoardScreen {
    private static final int DELAY = 10;
    private static final short TEXT_HINT_INTRO = 50;

    private static short[] spriteIds =
    {
        8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960
    };

    private static byte[] levelCodes =
    {
        3, 64, 5, 32, 19, 8, 3, 3, 3
    };

    private static short[] frameIds =
    {
        299, 300, 301, 302, 303, 304, 305, 306,
        307, 308, 309, 310, 311, 312, 313, 314,
        315, 316, 317, 318, 319, 320, 321, 322
    };

    private static short[] effectIds =
    {
        413, 414, 415, 416,
        417, 418, 419, 420
    };

    private byte mode = -1;

    private byte selectedIndex = -1;
    private byte colPos = -1;
    private byte dirX = -1;
    private byte lastKey = -1;

    private byte animStep;
    private byte cellCode;

    private int boundsLeft;

    private long timeLimit = 0;

    static int boardOffsetX = 0;
    static int boardOffsetY = 0;

    private Cell[][] cells;
    private byte[][] cellValues;
    private int[][] cellScores;

    private int rowCount = 0;

    private int[] dirtyRows;

    /**
     * All nine region bits are set, so everything draws.
     */
    private static int dirtyFlags = 0x1ff;

    private int state;
    private int phase;

    private int subState = -1;

    private int cursorState;
    private byte action;

    private int stepCounter;

    private int bonusB = 0;
    private int colTotal = 0;
    private int coinCount = 0;
    private Menu activeMenu = null;

    private boolean gameOver2;

    private boolean autoMode;

    private long startTime;
    private int boosterLeft;
    private int cursorX;
    private int cursorY;

    private int hoverRow;
    private int hoverCol;
    private int dragX;
    private int dragY;

    private byte animFrame3;
    private byte direction2;
    private int dragState;

    private int lastRow;

    private int lastCol;
    private boolean cursorLocked;

    private int direction;
    private int bonusLevel2 = 0;
    private int dropMode = 0;
    private int animDuration;

    private int animStart;
    private int animSpeed;
    private int promptTextId = -1;

    private int startCol = -1;
    private int endRow = -1;
    private int nextRow;
    private byte boosterType;
    private byte blinkMode;

    private long blinkTime;
    private long animStart2;
    private long boosterDurationMillis;

    private byte boosterCharge;

    private Animation hintAnimation;
    private Animation cursorIcon;
    public static boolean autoPlay = false;

    private int cursorY2 = -1;
    private static int[] achievementIds =
    {
        314, 489, 490, 316, 360, 361, 362, 363, 364, 365, 317
    };
    /**
     * Parallel to achievementIds. A count of -1 hides that row.
     */
    private static int[] achievementCounts = new int[11];

    private int hintStage = 0;
    private int dataSize = 0;

    private Label titleText;
    private boolean drawBlink;
    private long bonusStartTime = 0;

    private final int[] optionIds =
    {
        23, 24, 358
    };

    private static boolean forceMode;
    private static boolean hintsEnabled;

    private Label scratchText = new Label();
    private Label valueText = new Label();
    private Label debugText;

    private short[] buttonRect;
    private short[] smokeSprites;
    private int smokeCount;
    private int centerY = 0;

    private void drawStatus() {
        Unit unit = Sprite.getUnit();
        Sprite barSprite = Assets.sprites[15];
        int barOffset = 0;
        if (state == 3 && action == 4) {
            // The panel slides up as stepCounter rises toward 6 in state 3, and down with
            // stepCounter in state 11.
            barOffset = Config.stepPx * (6 - stepCounter);
        } else if (state == 11) {
            int rowBonus = 0;
            if (action == 5) {
                rowBonus = stepCounter;
            }
            barOffset = Config.stepPx * rowBonus;
        }
        // Bit 8 of dirtyFlags gates the static parts. drawHeader and setState set all nine bits
        // again.
        if ((dirtyFlags & 8) != 0) {
            barSprite.draw(0, Config.panelX, Config.panelY+barOffset, 0);
        }
        // boosterLeft must not be zero, or this integer division throws ArithmeticException. The
        // result is whole slots, for example (6000 - 2000) / 500 = 8.
        int filled = (int)((timeLimit - startTime) / boosterLeft);

        if (boosterType == 1) {
            Sprite timerSprite = Assets.sprites[12];
            if ((dirtyFlags & 8) != 0) {
                timerSprite.draw(0, Config.timerX, Config.timerY, 0);
                for (int idx = 0; idx < filled; ++idx) {
                    timerSprite.draw(1, Config.panelX+10+7*idx, Config.panelY+3+barOffset, 0);
                }
                if (boosterDurationMillis == 2) {
                    timerSprite.draw(1, Config.panelX+10+filled*7, Config.panelY+3+barOffset, 0);
                }
            }

            int pad = 0;
            int barLen;
            // Shrinks from 85 px to 0 over 30000 ms. For example, 15000 ms gives 85 - 42 = 43.
            // Values past 30000 would go negative and are clamped.
            if ((barLen = (int)(85 - (85 * animStart2) / (30000L))) < 0) {
                barLen = 0;
            }
            unit.setColor(0);
            unit.fillRect(Config.panelX+10, Config.panelY+18-2, 87, 4);
            // the bar blinks during its last 10 seconds
            if ((30000L - animStart2 > 10000L) || (30000L - animStart2 < 10000L && (animStart2 / 125L & 2L) == 0L)) {
                unit.setColor(0x38b2e3);
                unit.fillRect(-1+Config.panelX+10, -4+Config.panelY+18, barLen, 2);
            }
            // With boosterType 1, the slot bar, the charge flash and the second timer bar are
            // never drawn.
            return;
        } else if (boosterType == 2) {
            hintAnimation.render(Config.timerX, Config.timerY);
        }
        int fullFrame = 2;
        int emptyFrame = 3;
        if (boosterDurationMillis == 0) {
            fullFrame = 2;
            emptyFrame = 2;
        } else if (filled < (timeLimit / boosterLeft)/4) {
            fullFrame = 4;
            emptyFrame = 5;
            // Bit 1 of time / 125 flips every 250 ms, giving 250 ms on and 250 ms off.
            if (((startTime / 125) & 2) == 0) {
                barSprite.draw(1, Config.panelX, Config.panelY+barOffset, 0);
            }
        }
        if (boosterCharge > 0) {
            if (boosterCharge == 1) {
                unit.setColor(0xf1e447);
            } else if (boosterCharge == 2) {
                unit.setColor(0xff9900);
            } else if (boosterCharge == 3) {
                unit.setColor(0x663100);
            }
            // The bar height depends on boosterCharge: 1 gives 11, 2 gives 5 and 3 gives 3. The
            // charge drops by one per draw, so the flash grows over three frames.
            int barHeight = 11/boosterCharge;
            unit.fillRect(Config.panelX+10-1, Config.panelY+3+5-barHeight/2-1, 87, barHeight);
            boosterCharge--;
        }
        if (blinkMode == 1 && ((blinkTime / 125) & 2) == 0) {
            drawBlink = true;
        } else {
            drawBlink = false;
        }
        for (int slot = 0; slot < filled; ++slot) {
            // The last slot is drawn even when bit 8 is clear, so it animates every frame.
            if (slot == filled-1 && boosterDurationMillis == 2) {
                barSprite.draw(emptyFrame, Config.panelX+10+7*slot, Config.panelY+3+barOffset, 0);
            } else if ((dirtyFlags & 8) != 0) {
                barSprite.draw(fullFrame, Config.panelX+10+7*slot, Config.panelY+3+barOffset, 0);
            }
        }
        if (boosterDurationMillis == 2) {
            cursorIcon.render(Config.panelX+10+filled*7, Config.panelY+3+barOffset);
        }
        if (gameOver2) {
            int hintLen;
            if ((hintLen = (int)(85 - (85 * bonusStartTime) / (30000L))) < 0) {
                hintLen = 0;
            }
            unit.setColor(0);
            unit.fillRect(Config.panelX+10, Config.panelY+18-1, 87, 4);
            if (((30000L) - bonusStartTime > 10000L) || ((30000L) - bonusStartTime < 10000L && (bonusStartTime / 125L & 2L) == 0L)) {
                unit.setColor(0x38b2e3);
                unit.fillRect(Config.panelX+10+1, Config.panelY+18, hintLen, 2);
            }
        }
    }


    private void drawCursor() {
        // The cursor is drawn only while subState is -1 or 0.
        if (subState != -1 && subState != 0) {
            return;
        }
        // cursorX is the row and cursorY the column, matching cellValues[cursorX][cursorY], so the
        // column gives x and the row gives y.
        int x = boardOffsetX + cursorY*18+dragX;
        int y = boardOffsetY + cursorX*18+dragY;
        if (cursorLocked && animFrame3 == 0){
            // shift the cursor half a cell toward the move direction
            int rowDelta = 0;
            int colDelta = 0;
            if (direction2 == 3) {
                rowDelta = 1;
            } else if (direction2 == 2) {
                rowDelta = -1;
            }
            if (direction2 == 4) {
                colDelta = 1;
            } else if (direction2 == 1) {
                colDelta = -1;
            }
            // Despite their names, rowDelta moves x and colDelta moves y. Nine pixels is half of
            // the 18-pixel cell.
            x = boardOffsetX + hoverCol * 18 + rowDelta*9;
            y = boardOffsetY + hoverRow * 18 + colDelta*9;
        } else {
            // Outside the locked first frame, any drag offset is dropped and the drag is reset.
            if (dragX != 0 || dragY != 0) {
                dragX = 0;
                dragY = 0;
                dragState = 0;
            }
        }

        Sprite cursorSprite = Assets.sprites[16];
        Sprite lockSprite = Assets.sprites[86];
        byte seq = 1;
        if (phase == 1 || phase == 2) {
            if (autoMode) {
                seq = 5;
            } else if (cursorLocked) {
                seq = 4;
            } else {
                seq = 0;
            }
        } else if (phase == 6) {
            cursorSprite = Assets.sprites[86];
            seq = 0;
        }

        // In phase 6, until dragState reaches 2, the lock sprite is shown still and the cursor
        // stays unlocked.
        if (phase == 6 && dragState != 2) {
            cursorLocked = false;
            lockSprite.draw(0, x, y, 0);
            return;
        }

        // Past the last frame there are three outcomes. A locked cursor holds its last frame and
        // unlocks. Phase 6 with sequence 0 holds its last frame and may act on the cell. Anything
        // else loops back to frame 0.
        if (animFrame3 >= cursorSprite.frameCount(seq)) {
            if (cursorLocked) {
                cursorLocked = false;
                animFrame3 = (byte)(cursorSprite.frameCount(seq) - 1);
            } else if (phase == 6 && seq == 0) {
                animFrame3 = (byte)(lockSprite.frameCount(seq) - 1);
                if (cellValues[cursorX][cursorY] != -1 && !hasAllTypes(cellValues[cursorX][cursorY], 32)) {
                    lastCol = -1;
                    lastRow = -1;
                    // Only the first rowCount entries are cleared, so dirtyRows must hold at least
                    // that many rows.
                    for (int idx = 0; idx < rowCount; ++idx) {
                        dirtyRows[idx] = 0;
                    }

                    // Each dirtyRows entry is a bit mask of columns in that row, so a column index
                    // must stay below 32.
                    cellScores[cursorX][cursorY] |= 16;
                    dirtyRows[cursorX] |= 1<<cursorY;
                    cells[cursorX][cursorY].animation.advance();

                    // The cell is flagged and its row marked before the state change, so the new
                    // state sees them.
                    onStateChange(3);
                }
                if (Board.hasPending()) {
                    Board.spend(200);
                }
                dragState = 0;
            } else {
                animFrame3 = 0;
            }
        }
        // The shift to sequences 6 to 11 happens after the frame bound above was checked against
        // the unshifted sequence. The shifted sequence must therefore have at least as many
        // frames.
        if(autoPlay && hasLockFlag()){
            seq += 6;
        }

        cursorSprite.drawSequence(seq, animFrame3, x, y);
        // Advances one frame per draw call.
        ++animFrame3;
    }

    /**
     * Builds "first value" with a single space, sized exactly to both parts.
     */
    private static Label concatText(Label first, int value)
    {
        Label suffix = new Label(new StringBuffer().append(" ").append(value).toString());
        int total = first.getLength() + suffix.getLength();
        Label result = new Label(total, 0);
        result.append(first);
        result.append(suffix);
        return result;
    }


    private void drawMenuItems(Unit unit)
    {
        unit.setColor(0x1e0f00);
        unit.fillRect(0, 0, Board.width, Board.height);
        Board.setDirty(true);
        Timer.setFont(Board.fonts[0]);
        int lineH = Timer.fontHeight() + 1;
        int rowH = Timer.fontHeight() + 3;
        int panelW = Board.width - 8;
        int halfW = Board.width >> 1;
        // Centres a block of dataSize pixels between a 32 px top bar and a 24 px bottom bar. For
        // example, height 320 and dataSize 200 give 32 + 32 = 64.
        int startY = 32 + ((Board.height - 32 - 24 - dataSize) >> 1);
        int unusedCount = 0;
        int panelTop;

        if (mode == 2) {
            panelTop = 32 + 10;
        } else {
            panelTop = startY;
        }

        Sprite iconSprite = Assets.sprites[7];
        Board.drawPanel(7, 16, panelW, true, 4, panelTop);
        iconSprite.draw(15, 5, panelTop, 1);
        iconSprite.draw(15, 4 + panelW - 1, panelTop, 0);
        int titleY = panelTop + iconSprite.getSize(16, 0);
        unit.setColor(0x9f9333);
        unit.fillRect(4, titleY, panelW, rowH);
        Timer.drawText(titleText, halfW, titleY + 3, 17);

        int nextY = titleY + rowH;
        Board.drawPanel(7, 16, panelW, true, 4, nextY);
        iconSprite.draw(15, 5, nextY, 1);
        iconSprite.draw(15, 4 + panelW - 1, nextY, 0);
        int itemY = nextY + iconSprite.getSize(16, 0);

        if (mode == 2) {
            Board.drawButton(unit, 4, itemY, panelW, 122, buttonRect, -1, boundsLeft, 0, 0x3e3a17, 0x3e3a17, 1, false, -1, true, false);
            int rightX = 4 + panelW - iconSprite.getWidth(17);
            Board.drawPanel(7, 17, 122, false, 4, itemY);
            Board.drawPanel(7, 17, 122, false, rightX, itemY);
            itemY += 122;
            Board.drawPanel(7, 16, panelW, true, 4, itemY);
            iconSprite.draw(15, 5, itemY, 1);
            iconSprite.draw(15, 4 + panelW - 1, itemY, 0);

        } else {
            int spare = 0;
            int lastIdx;
            if (mode == 3) {
                lastIdx = 0;
            } else {
                lastIdx = 3;
            }

            // Mode 3 shows only entry 0 in the upper section. Other modes show entries 0 to 3.
            for (int k = 0; k <= lastIdx; ++k) {
                if (achievementCounts[k] != -1) {
                    if (mode == 3 && k == 0) {
                        scratchText = new Label(new StringBuffer().append(Timer.loadText(366, null).toString()).append(valueText).toString());
                        unit.setColor(0x9f9333);
                        unit.fillRect(4, itemY, panelW, lineH);
                        // The width is measured on text plus value so the pair is centred. The
                        // label is then reloaded with the text alone, and the value is drawn right
                        // after it.
                        int textX = halfW - (Timer.textWidth(scratchText) >> 1);
                        Timer.loadText(366, scratchText);
                        Timer.drawText(scratchText, textX, itemY, 20);
                        int valueX = textX + Timer.textWidth(scratchText) + 2;
                        Board.drawText(valueText.toString(), valueX, itemY + 4);
                        itemY += lineH;
                    } else if (k == 3) {
                        scratchText = new Label(new StringBuffer().append(Timer.loadText(achievementIds[k], null).toString()).append(achievementCounts[k]).toString());
                        unit.setColor(0x9f9333);
                        unit.fillRect(4, itemY, panelW, lineH);
                        int textX = halfW - (Timer.textWidth(scratchText) >> 1);
                        Timer.loadText(achievementIds[k], scratchText);
                        Timer.drawText(scratchText, textX, itemY, 20);
                        int valueX = textX + Timer.textWidth(scratchText) + 2;
                        // The stored count for entry 3 is drawn with hintStage added.
                        Board.drawNumber(achievementCounts[k] + hintStage, valueX, itemY + 4);
                        itemY += lineH;
                    } else {
                        Timer.loadText(achievementIds[k], scratchText);
                        Label line = concatText(scratchText, achievementCounts[k]);
                        unit.setColor(0x696028);
                        unit.fillRect(4, itemY, panelW, lineH);
                        Timer.drawText(line, halfW, itemY, 17);
                        itemY += lineH;
                    }
                }
            }


            unit.setColor(0x696028);
            unit.fillRect(4, itemY, panelW, rowH);
            Sprite borderSprite = Assets.sprites[6];
            // Five 19 px tiles make 95 px, centred in the panel.
            int tileX = 4 + ((panelW - 95) >> 1);

            for(int t = 0; t < 5; t++)
            {
                borderSprite.draw(4, tileX, itemY + 3, 0);
                tileX += 19;
            }

            tileX = 4 + ((panelW - 95) >> 1);

            // the filled slots are revealed by a clip that widens every frame
            short slotCount;
            // The clip width centerY grows by barWidth / 16 each frame. With slotCount 3, barWidth
            // is 76, so the clip grows 4 px per frame and the 57 px of filled tiles are fully
            // shown after 15 frames.
            int barWidth = ((slotCount=Board.slotCount)+1) * 19;
            int tileW = borderSprite.getSize(5, 0);
            unit.setClip(tileX, itemY + 3, centerY, tileW);
            centerY += barWidth >> 4;
            for(int t = 0; t < slotCount; t++)
            {
                borderSprite.draw(5, tileX, itemY + 3, 0);
                tileX += 19;
            }
            // The full-screen clip is restored so the panels drawn below are not cut off.
            unit.setClip(0, 0, Board.width, Board.height);


            itemY = itemY + rowH;

            Board.drawPanel(7, 18, panelW, true, 4, itemY);
            int listY = itemY + iconSprite.getSize(18, 0);
            if (mode == 3) {
                Timer.loadText(achievementIds[0], scratchText);
                Label line = concatText(scratchText, achievementCounts[0]);
                unit.setColor(0x3e3a17);
                unit.fillRect(4, listY, panelW, lineH);
                Timer.drawText(line, halfW, listY, 17);
                listY += lineH;
            }

            // An entry of -1 is hidden, and entry 10 appears only when canUseItem() allows it.
            for (int k = lastIdx+1; k < achievementCounts.length; ++k) {
                if (achievementCounts[k] == -1) {
                } else if (k != 10 || canUseItem()) {
                    new Label();
                    Object unused = null;
                    Timer.loadText(achievementIds[k], scratchText);
                    Label line;
                    if (k == 7 || k == 5) {

                        Label numberLabel = new Label();
                        // For entries 5 and 7 the stored count is used as a text id, not printed
                        // as a number.
                        Timer.loadText(achievementCounts[k], numberLabel);
                        Label titleLabel = scratchText;
                        int combinedW = titleLabel.getLength()+numberLabel.getLength();
                        // One extra character of capacity makes room for the separating space.
                        Label label3 = new Label(combinedW+1, 0);
                        label3.append(titleLabel);
                        label3.append(" ");
                        label3.append(numberLabel);
                        line = label3;
                    } else {
                        line = concatText(scratchText, achievementCounts[k]);
                    }
                    unit.setColor(0x3e3a17);
                    unit.fillRect(4, listY, panelW, lineH);
                    Timer.drawText(line, halfW, listY, 17);
                    listY += lineH;
                }
            }

            int sideW = dataSize-rowH-16;
            int sideY = startY+rowH+(iconSprite.getSize(16, 0)<<1);
            int sideX = 4 + panelW - iconSprite.getWidth(17);
            Board.drawPanel(7, 17, sideW, false, 4, sideY);
            Board.drawPanel(7, 17, sideW, false, sideX, sideY);
            Board.drawPanel(7, 16, panelW, true, 4, listY);
            iconSprite.draw(15, 5, listY, 1);
            iconSprite.draw(15, 4 + panelW - 1, listY, 0);

            Board.flushFrame();
        }

        // The modifier is applied after everything else so it affects the finished frame.
        if (cursorY2 == 9) {
            applyModifier(unit, 9);
        }


    }

    private void drawHeader(Unit unit) {
        // Runs every call, so all regions of the next drawStatus redraw.
        dirtyFlags = 0x1ff;
        if (bonusLevel2 != 0) {
            unit.setColor(animSpeed);
            unit.fillRect(0, (Board.height - animStart)>>1, Board.width, animStart);
            Timer.setFont(Board.fonts[2]);
            if (startCol != -1) {
                Timer.loadText(startCol, scratchText);
                // The shift binds after the subtraction. For example, height 320, a 20 px font and
                // 3 lines give (320 - 60) / 2 - 1 = 129.
                Timer.drawGlyphs(scratchText, smokeSprites, 1, smokeCount, nextRow, (Board.height - Timer.fontHeight()*smokeCount >> 1)-1, 1);
            }
            if (dropMode == 1 && promptTextId != -1) {
                // The prompt sits at three quarters of the height, for example 240 on a 320 px
                // screen.
                int promptY = (Board.height>>1) + (Board.height>>2);
                unit.setColor(0x1a1008);
                unit.fillRect(0, promptY, Board.width, 21);
                unit.setColor(0x2a1706);
                unit.fillRect(-5, promptY, Board.width + 5, 21);
                promptY += 2;
                Timer.setFont(Board.fonts[0]);
                Timer.loadText(promptTextId, scratchText);
                Timer.drawText(scratchText, Board.width >> 1, promptY, 17);
            }
        }
    }


    /**
     * The state is kept in direction. startCol and endRow are cleared first, so states without a
     * text skip the layout below.
     */
    private void setState(int newState) {
        dirtyFlags = 0x1ff;
        endRow = -1;
        startCol = -1;
        direction = newState;
        switch (newState) {
            case 0:
                try
                {
                    // Blocks the calling thread for 100 ms, and an interruption is ignored.
                    java.lang.Thread.sleep(100L);
                }
                catch(Exception e)
                {
                }
                Board.playSound((short)10, 1);
                startCol = 40;
                animDuration = 3;
                promptTextId = -1;
                break;
            case 1:
                if (Board.hasPending()) {
                    try {
                        Thread.sleep(DELAY*2);
                    } catch (Exception e) {
                    }
                    Board.spend(200);
                }

                startCol = 481;
                promptTextId = 49;
                animDuration = 3;
                break;
            case 2:
                startCol = 41;
                animDuration = 3;
                promptTextId = -1;
                break;
            case 3:
                if (Board.hasPending()) {
                    try {
                        Thread.sleep(DELAY*2);
                    } catch (Exception e) {
                    }
                    Board.spend(200);
                }

                animDuration = 3;
                startCol = 42;
                promptTextId = TEXT_HINT_INTRO;
                break;
            case 4:
                animDuration = 1;
                startCol = 484;
                promptTextId = -1;
                break;
            case 5:
                animDuration = 1;
                startCol = 485;
                promptTextId = -1;
                break;
            case 6:
                animDuration = 3;
                startCol = 482;
                promptTextId = -1;
                break;
            default:
                break;
        }
        // The layout result holds the line count in element 0, and the lines are wrapped to
        // contentWidth - 14.
        if (startCol > 0) {
            Timer.setFont(Board.fonts[2]);
            smokeSprites = Timer.layoutGlyphs(Timer.loadText(startCol, scratchText), null, Config.contentWidth-14, (short)124);
            smokeCount = smokeSprites[0];
            setMoveKind(1,0);
        }
    }


    private void drawOptionList(Unit unit, int[] items, int selected, int titleId) {
        Timer.setFont(Board.fonts[0]);
        int count = items.length;
        int fontH = Timer.fontHeight();
        int unused = 0;
        int rowH = fontH + 2;
        // The height fits the items plus a title row and spacing. For example, 3 items with a 14
        // px font give rowH 16 and a height of 80.
        int totalH = (count+2)*rowH;
        int top = (Board.height-totalH)>>1;
        int spare = 0;
        unit.setColor(0x1a1008);
        unit.fillRect(0, top, Board.width, totalH);
        unit.setColor(0xb3951f);
        unit.fillRect(0, top, Board.width, rowH);
        unit.setColor(0xb3951f);
        unit.drawRect(-2, top, Board.width+2, totalH);
        Timer.setFont(Board.fonts[0]);
        Timer.loadText(titleId, debugText);
        Timer.drawText(debugText, Board.width>>1, top, 17);

        int itemsTop = top+rowH+(rowH>>1);
        Label itemText = new Label("");
        for (int idx = 0; idx < count; ++idx) {
            if (selected == idx) {
                unit.setColor(0x9e3628);
                unit.fillRect(0, itemsTop+idx*rowH+2, Board.width, rowH);
            }
            Timer.loadText(items[idx], itemText);
            // This is a reference comparison, so only the optionIds array itself gets the on/off
            // suffixes, not a copy with the same ids.
            if (items == optionIds) {
                // option rows get an on/off suffix
                Label row = new Label(20, 0);
                if (items[idx] == 23) {
                    Label suffix = new Label("");
                    // Text 26 is used when the option is on and 27 when it is off.
                    Timer.loadText(Board.isSoundOn() ? 26 : 27, suffix);
                    row.append(itemText);
                    row.append(suffix);
                } else if (items[idx] == 24) {
                    Label suffix = new Label("");
                    Timer.loadText(Board.hasPending() ? 26 : 27, suffix);
                    row.append(itemText);
                    row.append(suffix);
                } else if (items[idx] == 358) {
                    Label suffix = new Label("");
                    Timer.loadText(Board.isVibrateOn() ? 26 : 27, suffix);
                    row.append(itemText);
                    row.append(suffix);
                }
                Timer.drawText(row, Board.width >> 1, itemsTop+idx*rowH+2, 5);
            } else {
                Timer.drawText(itemText, Board.width >> 1, itemsTop+idx*rowH+2, 17);
            }
        }
    }

    private void drawSettingsList(Unit unit, String[] items, int selected) {
        Timer.setFont(Board.fonts[0]);
        int count = items.length;
        int fontH = Timer.fontHeight();
        int spare = 0;
        int rowH = fontH + 2;
        int totalH = (count+2)*rowH;
        int top = (Board.height-totalH)>>1;
        int itemsTop = top+(rowH>>1);
        unit.setColor(0x1a1008);
        unit.fillRect(0, top-rowH, Board.width, totalH);
        unit.setColor(0xb3951f);
        unit.drawRect(-5, top-rowH, Board.width + 5, totalH);
        unit.fillBar(0, itemsTop, Board.width, itemsTop);

        new Label("");
        Object unused = null;
        // The header shows mode, selectedIndex and colPos.
        String header = new StringBuffer().append("M : ").append(mode).append("   R : ").append(selectedIndex).append("   L : ").append(colPos).toString();
        Timer.drawText(new Label(header), Board.width>>1, itemsTop-rowH, 17);

        for (int idx = 0; idx < count; ++idx) {
            if (selected == idx) {
                unit.setColor(0x9e3628);
                unit.fillRect(0, itemsTop+idx*rowH+2, Board.width, rowH);
            }
            String text = items[idx];
            if (idx == 0) {
                text = new StringBuffer().append(text).append(forceMode ? " : ON" : " : OFF").toString();
            }
            if (idx == 3) {
                text = new StringBuffer().append(text).append(hintsEnabled ? " : ON" : " : OFF").toString();
            }
            Timer.drawText(new Label(text), Board.width>>1, itemsTop+idx*rowH+2, 17);
        }

    }


    private static ListItem getNext(ListItem item)
    {
        // An item counts as listed when it has either link. A lone item throws, and the last item
        // returns null.
        if(item.next != null || item.prev != null)
        {
            return item.next;
        } else
        {
            throw new IllegalArgumentException("ListItem: getNext from item not in list");
        }
    }
}
