package unnamed;

// Layout constants for a 240x320 screen.
public final class Config {

    // menu: right-hand list panel (114 px wide, 14 px rows)
    static final int menuTitleY = 98;           // y of the list title tab
    /**
     * The first row sits 20 px below the title tab, leaving room for the tab above the 14 px rows.
     */
    static final int menuTop = 118;             // y of the first list row
    // help / about panel: x = width - 114 - infoPanelSlide
    static final int infoTitleY = 30;           // title y; the panel starts 18 px lower
    static final int infoPanelWidth = 200;
    static final int infoPanelHeight = 240;
    /**
     * On the 240 px screen the help panel's x is 240 - 114 - 107 = 19.
     */
    static final int infoPanelSlide = 107;
    static final int hintPanelHeight = 130;     // hint box at y = height / 2
    static final int resultPanelHeight = 150;   // result and tip boxes
    static final int levelLabelWidth = 120;     // area name label on the area screen
    static final int questBarWidth = 120;       // silver / gold bars on the area screen
    static final int loadingBarWidth = 240;
    static final int achievementMarginX = 24;

    // board: the tip popup (full width, slides in from the side)
    static final int popupWidth = 240;
    /**
     * The popup drops to popupTopY when its target lies below it, so it never covers that target.
     */
    static final int popupY = 170;              // usual popup y (room above it for the character)
    static final int popupTopY = 30;            // popup y when its target is low on the screen
    static final int arrowInset = 40;           // x of the character's pointer inside the popup
    static final int dialogWidth = 220;         // summary box
    // sliding banner: y (set again before use) and resting centre x
    static final int bannerY = 140;
    static final int slideCenter = 120;
    // time bar at the bottom; it slides in by barStep px per step
    static final int barX = 65;
    /**
     * barY equals timerY, so the icon and the bar share one row.
     */
    static final int barY = 286;
    static final int barStep = 8;
    static final int timerX = 44;               // timer icon, also where timer effects fly to
    static final int timerY = 286;
    // goal panel in the top HUD; it slides in from hudRight, hudStep px per step
    static final int hudPanelX = 160;           // panel
    static final int hudIconX = 168;            // icon
    static final int hudCountX = 186;           // count
    static final int hudRight = 240;
    /**
     * From hudRight 240 to hudPanelX 160 is 80 px, just under 6 steps of 14.
     */
    static final int hudStep = 14;
}
