package unnamed;

/**
 * Draws the board screen for whichever state is current. Each layer helper checks the static
 * dirtyFlags bits and repaints only the layers that are flagged.
 */
public final class BoardScreen{
    private static short[] stateFlags =
        {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
    private static int[] drawMasks =
        {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305};
    private static byte[] levelParams = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    private static short[] messageIds = {299, 300, 301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312,
        313, 314, 315, 316, 317, 318, 319, 320, 321, 322};
    private static short[] titleIds = {413, 414, 415, 416, 417, 418, 419, 420};
    private byte mode = -1;
    private byte selectedIndex = -1;
    private byte themeId = -1;
    private byte variantId = -1;
    private byte animFrame2;
    private byte bgFrame;
    private byte animStep;
    private byte animPhase;
    private int boundsTop;
    private int boundsBottom;
    static int boardOffsetX = 0;
    static int boardOffsetY = 0;
    private Cell[][] cells;
    private int rowCount = 0;
    private int colCount = 0;
    // Bits select which layers are redrawn: 1 background, 0x40 cells, 0x80 board frame.
    private static int dirtyFlags = 511;
    private int state;
    private byte action;
    private int loadStep = 0;
    private int stepCounter;
    private int bonusCounter = 0;
    private int score = 0;
    private int highScore = 0;
    private int moves = 0;
    private int timeLeft = 0;
    private int combo = 0;
    private int bonusPoints = 0;
    private static int bonusFlagA = 0;
    private static int bonusFlagB = 0;
    private final int[] allowedFlags = {43, 46, 44};
    private final int[] delays = {3, 3, 6};
    private boolean hasFocus = false;
    private int cursorX2 = -1;
    private int cursorY2 = -1;
    private EncodedText titleText;
    private boolean drawBlink;
    private static final int[] boosterSpriteIds =
        {10, 398, 13, 57, 58, 477, 9};
    private final int[] optionIds =
        {23, 24, 358};
    private final String[] itemNames =
        {"One Move Win","Score Boost(+5000)","Gold Coin (+10)","Timer Stop"};
    private int menuIndex=0;
    private int helpIndex=0;
    private EncodedText scratchText = new EncodedText();
    private short[] cellSpritesA = null;
    private short[] cellSpritesB;
    private EncodedText hintText = null;
    private int iconId;
    private short[] cellSpritesC = null;
    private static int[] colorPalette = {14079257, 15254373, 12690982, 12761116, 15570483};
    private EncodedText debugText;
    private short[] buttonRect;
    private short[] bannerSprites;
    private static int buttonState=0;
    private static int iconId2=-1;
    private static EncodedText font;
    private boolean isInitialSizeSet = true;
    private int hudX = 0;
    private int anchorX = DataSource.defaultPopupY;
    private int hudSide = 1;
    private int animFrame = -1;
    private int animIndex=1;
    private int boxWidth=0;
    private int boxHeight=0;
    private int cursorCol=0;
    private int cursorRow=0;
    private int difficulty=2;
    private int boxY=70;
    private boolean flashing=false;
    private int delay=0;
    private static int animState=0;
    private static int eventMask=0;
    private int[][] eventQueue=new int[10][];
    private int mapRevision =0;

    /**
     * Most states set dirtyFlags to 511 and redraw everything. States 2, 4 and 18 leave it alone,
     * so they only repaint layers flagged since the last paint. The flags are cleared at the end,
     * so each frame's requests are used once.
     */
    public final void paint(Scene g){
        // Set when a state calls drawForeground partway through, so later layers land on top of
        // it. It also stops the trailing call at the end from drawing the foreground a second
        // time.
        int foregroundDrawn=0;
        switch (this.state){
            case 2:{
                g.setColor(0);
                g.fillRect(0,0,Board.screenWidth,Board.screenHeight);
                Board.setOverlayMode(true);
                Timer.setFont(Board.fonts[0]);
                int barWidth=Board.screenWidth-8;
                Board.drawTextBox(g,4,42,barWidth,Board.screenHeight-32-24-8-20,this.cellSpritesB,this.titleText,
                    this.hintText,0,2758406,11769119,0,this.hasFocus,this.cursorX2,true);
                int barY=Board.screenHeight-24-8-5;
                g.setColor(11769119);
                g.drawRect(4,barY,barWidth,8);
                g.drawRect(5,barY+1,barWidth-2,8);
                barWidth-=5;
                // The integer division leaves a remainder, so the last step is forced to the full
                // width. For example, with a 176 px screen, barWidth is 163, each step is 10 px,
                // and step 16 would otherwise stop at 160.
                int filled=(this.loadStep+1)*(barWidth/16);
                if(this.loadStep+1==16){
                    filled=barWidth;
                }
                g.fillRect(7,barY+3,filled,4);
                // The loading caption is hidden once the bar is full.
                if(this.loadStep+1!=16){
                    EncodedText text=new EncodedText("");
                    Timer.setFont(Board.fonts[0]);
                    Timer.getString(6,text);
                    Timer.drawString(text,Board.screenWidth>>1,Board.screenHeight-Timer.getFontHeight()-5,17);
                }
                break;
            }
            case 3:{
                dirtyFlags=511;
                drawBackground(g);
                // Layers appear one by one as action rises: cells from 1, underlay and frame from
                // 4, and cell effects from 5.
                if(this.action>=4){
                    drawBoardUnderlay();
                }
                if(this.action>=1){
                    drawCells();
                }
                if(this.action==3){
                    // The frame variant is drawn again on each pass, so the number of passes
                    // follows stepCounter.
                    for(int step=0;step<this.stepCounter;step++){
                        drawBoardFrame(1);
                    }
                }else if(this.action>3){
                    drawBoardFrame(0);
                }
                if(this.action>=5){
                    drawCellEffects(false);
                }
                if(this.action==2){
                    // Hazard cells are rendered a second time after the other layers, which keeps
                    // them on top while action is 2.
                    for(int j=0;j<this.rowCount;j++){
                        for(int k=0;k<this.colCount;k++){
                            if (this.cells[j][k].isHazard()){
                                this.cells[j][k].render();
                            }
                        }
                    }
                }
                if(this.action==8||this.action==9){
                    this.drawDialog(g);
                }
                drawOverlayEffects();
                drawHud(g);
                break;
            }
            case 4:
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                foregroundDrawn=1;
                drawForeground();
                drawCellEffects(Settings.isEnabled(131072));
                drawHighlights();
                drawOverlayEffects();
                drawHud(g);
                drawDialog(g);
                break;
            case 5:{
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                // The frame switches to variant 1 for 2 out of every 6 ticks while flashing.
                if(this.flashing&&this.delay%6<2) {
                    this.drawBoardFrame(1);
                }else{
                    this.drawBoardFrame(0);
                }
                drawCells();
                drawCellEffects(false);
                drawHud(g);
                switch(animState){
                    // States 3 and 5 fall through on purpose. They fill the popup background, then
                    // share the frame and arrow drawing with states 2 and 6.
                    case 3:
                    case 5:
                        g.setColor(1708040);
                        g.fillRect(this.hudX, this.anchorX, DataSource.popupWidth, this.difficulty);
                    case 2:
                    case 6:{
                        Layer frame=AssetLoader.slots[79];
                        frame.drawFrame(0, this.hudX, this.anchorX, 0);
                        // The lower frame piece uses the negated hudX and sits difficulty pixels
                        // below the upper piece. The popup height comes from difficulty.
                        frame.drawFrame(0, -this.hudX, this.anchorX + this.difficulty, 0);
                        if (this.isInitialSizeSet) {
                            Layer arrow=AssetLoader.slots[73];
                            if (this.hudSide == 0) {
                                arrow.drawFrame(2, this.hudX + DataSource.arrowInset, this.anchorX, 0);
                            } else {
                                arrow.drawFrame(2, this.hudX + (DataSource.popupWidth - DataSource.arrowInset),
                                    this.anchorX, 1);
                            }
                        }
                        break;
                    }
                    case 4:{
                        // An animFrame of -1 means no animation. Frame 6 is drawn after the text
                        // box so it covers it, and every other frame is drawn underneath.
                        if(this.animFrame !=6&& this.animFrame !=-1) {
                            AssetLoader.slots[79].drawAnimation(this.animFrame, this.animIndex, this.boxWidth,
                                this.boxHeight);
                        }
                        // Outlines the cursor cell for 2 of every 5 ticks. The 18 px matches the
                        // cell pitch used by drawBoardFrame.
                        if(buttonState==16&&this.delay %5<2){
                            g.setColor(16772642);
                            g.drawRect(this.cells[cursorRow][cursorCol].x,
                                this.cells[cursorRow][cursorCol].y,18,18);
                        }
                        g.setColor(1708040);
                        g.fillRect(this.hudX, this.anchorX, DataSource.popupWidth, this.difficulty);
                        Layer frame=AssetLoader.slots[79];
                        frame.drawFrame(0, this.hudX, this.anchorX, 0);
                        frame.drawFrame(0, -this.hudX, this.anchorX + this.difficulty, 0);
                        if (this.isInitialSizeSet) {
                            Layer arrow=AssetLoader.slots[73];
                            if (this.hudSide == 0) {
                                arrow.drawFrame(2, this.hudX + DataSource.arrowInset, this.anchorX, 0);
                            } else {
                                arrow.drawFrame(2, this.hudX + (DataSource.popupWidth - DataSource.arrowInset),
                                    this.anchorX, 1);
                            }
                        }
                        Timer.setFont(Board.fonts[0]);
                        Board.drawTextBox(g, 7, 7+this.anchorX, DataSource.popupWidth-14, this.boxY-14,
                            this.buttonRect, null, font,0,2758406,11769119,0, false, -1,false);
                        if (this.animFrame == 6 && this.animFrame != -1) {
                            AssetLoader.slots[79].drawAnimation(this.animFrame, this.animIndex, this.boxWidth,
                                this.boxHeight);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 6:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                drawHud(g);
                drawOptionMenu(g, boosterSpriteIds, menuIndex,491);
                break;
            case 7:{
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                drawHighlights();
                drawOverlayEffects();
                drawHud(g);
                foregroundDrawn=1;
                drawForeground();
                Layer panel=AssetLoader.slots[11];
                int topHeight=panel.getFrameHeight(0,0);
                int rowHeight=panel.getFrameHeight(1,0);
                int bottomHeight=panel.getFrameHeight(2,0)-2;
                int bottomExtra=panel.getFrameHeight(2,1);
                // The panel has one row per bonus line (bonusFlagB + 1) plus one for the header.
                // delays and allowedFlags hold three entries, so bonusFlagB must stay between 0
                // and 2.
                int rows=bonusFlagB+2;
                int panelWidth=panel.getFrameWidth(2);
                // Stacks the top, rows and bottom pieces so the panel ends 4 px below the screen's
                // bottom edge. For example, with a 208 px screen, top 10, rows 2×17, bottom 12 and
                // extra 4, the panel starts at y = 152.
                int panelY=Board.screenHeight-(topHeight+rows*rowHeight+bottomHeight+bottomExtra)+4;
                panel.drawFrame(0,0,panelY,0);
                int rowY=panelY+topHeight;
                for(int row=0;row<rows;row++){
                    panel.drawFrame(1,0,rowY,0);
                    rowY+=rowHeight;
                }
                panel.drawFrame(2,0,rowY,0);
                panel.drawFrame(4,19,rowY+9,0);
                int textY=Board.screenHeight-(topHeight+rows*rowHeight+bottomHeight+bottomExtra)+15;
                Timer.setFont(Board.fonts[0]);
                EncodedText temp=new EncodedText(20,0);
                EncodedText s= new EncodedText("  "+this.bonusCounter);
                Timer.getString(47,this.scratchText);
                temp.append(this.scratchText);
                temp.append(s);
                Timer.drawString(temp,5,textY,20);
                panel.drawFrame(3,5+Timer.stringWidth(temp)+3,textY,0);
                textY+=17;
                for(int line=0; line< bonusFlagB +1;line++){
                    // The line at index bonusFlagA gets a highlight bar behind its text.
                    if(line== bonusFlagA){
                        g.setColor(4335882);
                        g.fillRect(4,textY+line*17-1,panelWidth-8,15);
                    }
                    Timer.setFont(Board.fonts[0]);
                    temp=new EncodedText(20,0);
                    s= new EncodedText("  "+this.delays[line]);
                    Timer.getString(this.allowedFlags[line],this.scratchText);
                    temp.append(this.scratchText);
                    temp.append(s);
                    Timer.drawString(temp,5,textY+line*17,20);
                    panel.drawFrame(3,5+Timer.stringWidth(temp)+3,textY+line*17,0);
                }
                break;
            }
            case 9:
                dirtyFlags=511;
                drawResults(g);
                break;
            case 10:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                foregroundDrawn=1;
                drawForeground();
                drawCellEffects(false);
                drawHud(g);
                drawDialog(g);
                break;
            case 11:
                dirtyFlags=511;
                drawBackground(g);
                if(this.action<6){
                    drawBoardUnderlay();
                    drawBoardFrame(0);
                }
                if(this.action==6){
                    for(int step=0;step<6-this.stepCounter;step++){
                        drawBoardFrame(1);
                    }
                }
                drawCells();
                foregroundDrawn=1;
                drawForeground();
                drawCellEffects(false);
                drawOverlayEffects();
                drawHud(g);
                drawDialog(g);
                break;
            case 12:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();
                drawConfirm(g, this.cursorY2);
                break;
            case 14:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();
                drawOptionMenu(g, optionIds, helpIndex,57);
                break;
            case 15:{
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();

                Timer.setFont(Board.fonts[0]);
                int lineHeight=Timer.getFontHeight();
                int rowHeight=lineHeight+2;
                int listOffset=lineHeight<<1;
                // The first element of cellSpritesA is used as the row count. The 30 px covers the
                // title and padding. The box is then centred vertically.
                int height=30+rowHeight*cellSpritesA[0];

                int top=(Board.screenHeight>>1)-(height>>1);
                g.setColor(1708040);
                g.fillRect(0,top,Board.screenWidth,height);
                g.setColor(11769119);
                // Starts at x = -2 and spans screenWidth + 2, so both vertical edges fall
                // off-screen and only the top and bottom borders show.
                g.drawRect(-2,top,Board.screenWidth+2,height);

                Timer.setFont(Board.fonts[0]);
                Timer.getString(60,this.debugText);
                Timer.drawString(this.debugText,Board.screenWidth>>1,top+2,17);

                Timer.setFont(Board.fonts[0]);

                Board.drawList(g,4,top+listOffset,Board.screenWidth-8,70,cellSpritesA,-1, this.boundsTop,0,2758406,
                    11769119,1,hasFocus,cursorX2,false,false);
                break;
            }
            case 16:{
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();

                Timer.setFont(Board.fonts[0]);
                int h1=Timer.getFontHeight()+2;
                int h2=Board.screenHeight>>1;
                int y=Board.screenHeight>>2;

                g.setColor(1708040);
                g.fillRect(0,y,Board.screenWidth,h2);
                g.setColor(11769119);
                g.fillRect(0,y,Board.screenWidth,h1);
                g.setColor(11769119);
                g.drawRect(-2,y,Board.screenWidth+2,h2);

                Timer.setFont(Board.fonts[0]);
                Timer.getString(58,this.debugText);
                Timer.drawString(this.debugText,Board.screenWidth>>1,y+2,17);
                EncodedText[] args=new EncodedText[2];
                args[0]=new EncodedText();
                args[1]=new EncodedText();
                // Any mode outside 0–3, including the initial -1, falls back to string 59.
                switch(this.mode) {
                    // Modes 0 and 3 fill a single placeholder with string 519. The other modes are
                    // formatted below with two arguments.
                    case 0:
                        this.iconId=476;
                        Timer.getString(this.iconId,this.debugText);
                        this.debugText=this.debugText.formatEncoded(Timer.getString(519,null));
                        break;
                    case 1:
                        this.iconId=475;
                        break;
                    case 2:
                        this.iconId=473;
                        break;
                    case 3:
                        this.iconId=474;
                        Timer.getString(this.iconId,this.debugText);
                        this.debugText=this.debugText.formatEncoded(Timer.getString(519,null));
                        break;
                    default:
                        this.iconId=59;
                        break;
                }
                if(this.mode !=3&& this.mode !=0) {
                    Timer.getString(this.iconId,this.debugText);
                    Timer.getString(518, args[0]);
                    Timer.getString(519, args[1]);
                    this.debugText=this.debugText.format(args);
                }

                // Shifts bind looser than minus, so x is (screenWidth - dialogWidth) / 2 and the y
                // offset is (fontHeight - 2) × 2. For example, a 176 px screen and a 160 px dialog
                // give x = 8, and a 12 px font gives 20.
                Board.drawTextBox(g,Board.screenWidth-DataSource.dialogWidth>>1,y+(Timer.getFontHeight()-2<<1),
                    DataSource.dialogWidth,h2-(Timer.getFontHeight()<<1),this.cellSpritesC,null, this.debugText,
                    0,2758406,11769119,
                    1,false, -1,false);
                break;
            }
            case 17:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawBoardFrame(0);
                drawCells();
                drawCellEffects(false);
                drawOverlayEffects();
                drawHud(g);
                drawDialog(g);
                break;
            case 18:{
                drawBackground(g);
                Board.setOverlayMode(false);
                int width=Board.screenWidth;
                Timer.setFont(Board.fonts[0]);
                AssetLoader.slots[73].drawFrame(1,Board.screenWidth,100,0);
                Board.drawList(g,0,100,width,DataSource.listHeight, this.bannerSprites,313,this.boundsBottom,0,
                    2233609,5386256,0,
                    false,-1,true,true);
                break;
            }
            case 19:
                dirtyFlags=511;
                drawBackground(g);
                drawBoardUnderlay();
                drawHud(g);
                drawBoardFrame(0);
                drawCells();
                drawItemMenu(g, itemNames, helpIndex);
                break;
            default:
                break;
        }
        if(foregroundDrawn==0){
            drawForeground();
        }
        dirtyFlags =0;
    }

    private void drawMessageBox(Scene w, int strResId, int textResId) {
        Timer.setFont(Board.fonts[0]);
        int lineHeight = Timer.getFontHeight();
        int rowHeight = lineHeight + 2;
        // The first element of bannerSprites is used as the line count. Two extra rows leave room
        // for the title and padding.
        int height = rowHeight * (bannerSprites[0] + 2);
        int top = (Board.screenHeight >> 1) - (height >> 1);
        w.setColor(1708040);
        w.fillRect(0,top,Board.screenWidth,height);
        w.setColor(11769119);
        w.fillRect(0,top,Board.screenWidth,lineHeight);
        w.setColor(11769119);
        w.drawRect(-2,top,Board.screenWidth+2,height);

        Timer.setFont(Board.fonts[0]);
        Timer.getString(strResId, debugText);
        Timer.drawString(debugText,Board.screenWidth>>1,top,17);

        Timer.setFont(Board.fonts[0]);
        Timer.getString(textResId, debugText);
        // The body starts one and a half rows below the top, under the title band.
        Timer.drawLines(this.debugText, this.bannerSprites, 1, this.bannerSprites[0],Board.screenWidth >> 1 ,
            top+(rowHeight>>1)+rowHeight, 17);
    }

    private void drawBackground(Scene w) {
        if((dirtyFlags &1)!=0) {
            Layer s = AssetLoader.slots[this.animFrame2];
            // Modes 1 and 2 fill below the background's first frame with a palette colour, so
            // selectedIndex must be 0–4. The fill comes first so the frame is drawn over it.
            if(mode ==1|| mode ==2){
                int top = s.getFrameHeight(0,0);
                w.setColor(colorPalette[selectedIndex]);
                w.fillRect(0, top, Board.screenWidth, Board.screenHeight-top);
            }
            s.drawFrame(this.bgFrame, 0, 0, 0);
        }
    }
    private void drawBoardFrame(int frameOffset) {
        if((dirtyFlags &0x80)!=0) {
            Layer s = AssetLoader.slots[animStep];
            // Centres the frame on the grid using an 18 px cell pitch. For example, 8 columns put
            // the centre 72 px right of boardOffsetX.
            s.drawFrame(this.animPhase+frameOffset, boardOffsetX + (this.colCount*18>>1), boardOffsetY + (this.rowCount*18>>1),0);
            // The blink overlay is always frame animPhase + 2, drawn over whichever variant was
            // drawn first.
            if(drawBlink){
                s.drawFrame(this.animPhase+2, boardOffsetX + (this.colCount*18>>1), boardOffsetY + (this.rowCount*18>>1),0);
            }
        }
    }
    private void drawCells() {
        for(int row = 0; row < this.rowCount; ++row) {
            for(int j = 0; j < this.colCount; ++j) {
                // The cells layer bit marks every cell dirty, so render repaints all of them
                // rather than only those already flagged.
                if((dirtyFlags &0x40)!=0) {
                    cells[row][j].dirty = true;
                }
                cells[row][j].render();
            }
        }
    }
    private void drawCellEffects(boolean invalidate) {
        // Rows are drawn from the bottom up, so effects in higher rows are painted over those in
        // lower rows.
        for(int row = this.rowCount-1; row >= 0; row--) {
            for(int j = 0; j < this.colCount; ++j) {
                if((dirtyFlags &0x40)!=0) {
                    cells[row][j].dirty = true;
                }
                cells[row][j].animation.draw(invalidate);
            }
        }
    }
    private void enqueueEvent(int[] eventArgs) {
        // args[0] is a single event bit. Only the 0x400000 message event gets past a tips-disabled
        // setting. A type is refused while its bit is set in eventMask.
        if((Board.areTipsEnabled() || eventArgs[0]==0x400000)
            &&(eventMask&eventArgs[0])==0){
            // The bit is set before the capacity check, so an event dropped on a full queue still
            // blocks later events of its type.
            eventMask |=eventArgs[0];
            // At most 9 of the 10 slots are used. mapRevision is the queued count.
            if(this.mapRevision <9){
                this.eventQueue[this.mapRevision]=eventArgs;
                this.mapRevision++;
            }
        }
    }
    private void dequeueEvent(){
        if(this.mapRevision >0){
            // The queue is first in, first out. args[1] and args[2] become the animation box size
            // before the event is triggered.
            this.boxWidth =this.eventQueue[0][1];
            this.boxHeight =this.eventQueue[0][2];
            this.triggerEvent(this.eventQueue[0][0],false);
            // The rest of the queue shifts down one slot.
            for(int i=0;i<this.mapRevision -1;i++){
                this.eventQueue[i]=this.eventQueue[i+1];
            }
            this.mapRevision--;
        }
    }
    private void startEvent(int resId,int animDelay) {
        iconId2 = resId;
        EncodedText text=new EncodedText();
        Timer.getString(iconId2,text);
        this.showMessage(text,animDelay);
    }
    private void showMessage(EncodedText text,int animDelay) {
        // An animDelay of -1 uses the default popup position. Any other value is used directly as
        // the popup y.
        if(animDelay==-1) {
            this.anchorX = DataSource.defaultPopupY;
        }else{
            this.anchorX = animDelay;
        }

        // The static font holds the message text that state 5 draws in the popup box.
        font=text;
        // args[1] and args[2] stay 0, so dequeuing this event sets the box size to 0 × 0.
        int[] args = new int[3];
        args[0] = 0x400000;
        this.enqueueEvent(args);
    }
}
