/*
 * Runs the whole game on one full-screen MIDP Canvas that also serves as its own game-loop thread.
 * run() repeatedly calls tick(), advances gameTime, asks for a repaint and then blocks until
 * paint() clears frameReady, so each logic step is paired with one drawn frame. tick() runs the
 * menu state machine (updateScreen) when screenState is 15, and the match logic (updateGame plus
 * handleGameInput) when it is 14; screenId picks the sub-screen in both states. Almost all state
 * is static and shared by the loop thread, key callbacks and paint, which all synchronize on this
 * instance. Match data lives in flat int arrays: 20 unit records of 14 ints, 24 effect records of
 * 8 ints, and per-slot arrays of 8 where 0-3 belong to the left side and 4-7 to the right.
 * initGame must run before startThread, because paint depends on the caches and sprites it loads.
 */
package game.text;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Config extends Canvas implements Runnable {

    /**
     * Handshake flag between run() and paint(): run sets it before repaint() and then waits while
     * it stays true, and paint clears it and notifies, so the logic never runs more than one step
     * ahead of the display.
     */
    static boolean frameReady = false;
    /**
     * Set when the briefing is confirmed and cleared by paint after the splash is drawn;
     * updateScreen starts the level only once it is false, so the splash is on screen before the
     * slow level load begins.
     */
    static boolean splashPending = false;
    /**
     * Stays -1 while the match is undecided; applyDamage sets it to gameTime + 3000 when a base's
     * hit points would drop to zero, and updateGame picks victory or defeat once gameTime passes
     * it.
     */
    static int levelEndTime;
    /**
     * Building kind standing on each slot: 0 is empty, otherwise the completed build task plus one
     * (1-4). completeSlot sets it, selling resets it to 0, and drawUnitSlot, buildMenu and
     * findFreeSlot read it.
     */
    static int[] slotBuilding = new int[8];
    /**
     * Item ids of the open build menu, or null when the menu is closed. Ids 0-3 build, 4-7 order a
     * unit of type id-4, 8-11 sell, and 12 and above upgrade, with the id equal to 12 + kind +
     * level*5.
     */
    static int[] menuIds;
    /**
     * Sprite index drawn for each menu item, parallel to menuIds.
     */
    static int[] menuTextIds;
    /**
     * Text shown in the HUD for the highlighted item, parallel to menuIds, with the price or
     * refund appended in brackets.
     */
    static String[] menuLabels;
    private static String[] helpLines;
    private static String[] aboutLines;
    private static String[] briefingLines;
    /**
     * HUD line shown when no menu is open, set on failed purchases; buildMenu and startLevel clear
     * it.
     */
    static String statusMessage;
    /**
     * Cursor within the visible window of at most four menu items; the selected item is menuScroll
     * + menuCursor.
     */
    static int menuCursor;
    static int menuScroll;
    /**
     * Maps a ".png" resource path to a Hashtable of region id to Glyph, filled from the binary
     * index by loadSpriteRegions.
     */
    static Hashtable spriteRegions;
    /**
     * Whether each side (0 left, 1 right) has a tower standing; set by completing task 16 and
     * cleared when damageShield breaks the shield.
     */
    static boolean[] towerBuilt = new boolean[2];
    /**
     * Flags parsed from the level script. Entries 0-3 say which of the four building kinds the
     * left side may build and 4-7 do the same for the right; buildMenu uses them to list the build
     * options.
     */
    static boolean[] slotOwned = new boolean[8];
    /**
     * Twenty wrapped-text sources. Entries 0-4 and 5-9 are the pre-match briefings for the left
     * and right side per modeIndex, and entries 10-14 and 15-19 are shown after a victory.
     */
    private static String[] briefingTexts = new String[]{
            Tools.getText(57),
            Tools.getText(58),
            Tools.getText(59),
            Tools.getText(60),
            Tools.getText(61),
            Tools.getText(71),
            Tools.getText(72),
            Tools.getText(73),
            Tools.getText(74),
            Tools.getText(75),
            Tools.getText(62),
            Tools.getText(63),
            Tools.getText(64),
            Tools.getText(65),
            Tools.getText(66),
            Tools.getText(76),
            Tools.getText(77),
            Tools.getText(78),
            Tools.getText(79),
            Tools.getText(80)
    };
    /**
     * Number of enabled building kinds per side; it sizes the build menu for an empty slot.
     */
    static int[] slotCountPerSide = new int[2];
    /**
     * Counts of completed buildings, split by whether the builder is the player's side. Selling
     * lowers ownBuildingCount, and spawnAiUnits only trains units once opponentBuildingCount is
     * non-zero.
     */
    static int ownBuildingCount;
    static int opponentBuildingCount;
    /**
     * Position of the AI in aiBuildOrder: 0-3 means the next building is still to be started, 4
     * means the whole order has been started.
     */
    static int nextSlotIndex;
    /**
     * Number of completed kind-1 buildings (task 0) per side; each one multiplies that side's
     * income payout.
     */
    static int[] mineCount = new int[2];
    static int[] gold = new int[2];
    /**
     * Front-most unit record per lane, rebuilt by updateLanes every update: entries 0-11 for left
     * units and 12-23 for right units, with -1 for an empty lane.
     */
    static int[] laneFront = new int[24];
    static int[] maxBaseHp = new int[2];
    static int[] baseHp = new int[2];
    /**
     * Twenty-four effect records of 8 ints: [0] type (-1 free, below 8 a falling shell, 8-12
     * animated effects), [1] x, [2] y or start height, [3] current height or frame (-1 not
     * started), [4] start time, [5] owner flag, [6] frame count, [7] damage to apply when the
     * animation ends.
     */
    static int[] effects = new int[192];
    /**
     * Progress of the current slot task from 0 up to 100; one point is added every slotDelay
     * milliseconds, and the task completes when the value passes 100.
     */
    static int[] slotCharge = new int[8];
    static int[] slotDelay = new int[8];
    /**
     * Forces drawField to repaint the HUD strip on the next frame, instead of waiting for the 2000
     * ms refresh.
     */
    static boolean dirty = true;
    static int lastHudTime = 0;
    /**
     * Milliseconds per charge point for the four building kinds, indexed by kind plus 0 for the
     * left side or 4 for the right. A value of 100 takes roughly 100 points times 100 ms, about
     * ten seconds, to finish.
     */
    public static final int[] buildTimes = new int[]{100, 150, 200, 250, 100, 150, 200, 250};
    /**
     * Milliseconds per charge point when training, indexed by unit type plus the side offset (0-3
     * left, 4-7 right).
     */
    public static final int[] trainTimes = new int[]{25, 35, 50, 80, 25, 35, 50, 80};
    /**
     * Milliseconds per charge point for upgrades: 15 entries per side, indexed by 15*side +
     * (itemId - 12), which is kind + level*5.
     */
    public static final int[] upgradeTimes = new int[]{20, 25, 30, 40, 40, 25, 30, 35, 45, 45, 35, 35, 40, 50, 50, 20, 25, 30, 40, 40, 25, 30, 35, 45, 45, 35, 35, 40, 50, 50};
    /**
     * Building prices. The player pays entries 0-3 by kind and the AI pays 4 + kind.
     */
    public static final int[] itemCosts = new int[]{1000, 1500, 2000, 1750, 1000, 1500, 2000, 1750};
    /**
     * Gold returned when a building of kind 1-4 is sold, indexed by kind minus one.
     */
    public static final int[] refundAmounts = new int[]{750, 1000, 1200, 1050};
    /**
     * Gold cost of one unit order, indexed by unit type 0-3.
     */
    public static final int[] unitCosts = new int[]{25, 50, 75, 100};
    /**
     * Upgrade prices indexed by kind + level*5 (kind 4 is the tower), which covers levels 0-2 for
     * five kinds.
     */
    public static final int[] priceTable = new int[]{100, 200, 200, 200, 200, 200, 300, 300, 300, 300, 300, 400, 400, 400, 500};
    /**
     * Damage per hit indexed by kind + level*5, for unit types 0-3 and the tower as kind 4, levels
     * 0-3.
     */
    public static final int[] unitDamages = new int[]{20, 100, 50, 100, 25, 50, 150, 100, 150, 50, 90, 200, 150, 200, 75, 150, 300, 250, 300, 100};
    /**
     * Damage of one artillery shell, indexed by the shell type, which equals the artillery upgrade
     * level of the firing side.
     */
    public static final int[] shellDamages = new int[]{100, 150, 200, 350};
    /**
     * Hit points of a new unit, indexed like unitDamages; the kind-4 entries give the tower
     * shield.
     */
    public static final int[] unitHealth = new int[]{20, 100, 100, 100, 100, 50, 150, 150, 150, 150, 85, 200, 200, 200, 200, 100, 250, 250, 250, 250};
    /**
     * Shield the tower of each side has left; damageShield lowers it and destroys the tower once a
     * hit is at least as large.
     */
    public static int[] towerShield = new int[]{0, 0};
    /**
     * Base pause before the next attack, indexed by upgrade level; scheduleAttack adds a random
     * part below attackJitter[level], so level 0 waits 3000-4499 ms.
     */
    public static int[] attackDelays = new int[]{3000, 2500, 1500, 1200};
    public static int[] attackJitter = new int[]{1500, 1250, 1000, 850};
    /**
     * Milliseconds per one-unit step along the lane, by unit type, so type 3 advances fastest and
     * type 1 slowest.
     */
    public static int[] moveIntervals = new int[]{300, 350, 100, 60};
    /**
     * One underscore-separated script per modeIndex, read by startLevel: map digit, four left and
     * four right building flags, two four-digit gold amounts, left and right upgrade capacity,
     * four four-digit base hit point fields, AI build order digits, income amounts, two-digit
     * income intervals in seconds, ten unit type choices and a four-digit time limit in seconds.
     */
    public static String[] levelScripts = new String[]{"1_1001_1001_4000_3725_2_3_2000_2000_1700_2000_0120_0120_0025_0400_03_20_0011112223_0000",
            "2_1011_1011_9000_9995_3_3_4000_3000_3500_3500_0132_0132_0030_0030_03_20_0011122333_0000",
            "2_0101_0101_7000_7500_3_3_4000_3500_5500_4000_0013_0113_0020_0020_03_20_0011111111_0000",
            "3_1111_1111_2750_2750_2_2_6000_5000_4000_4000_0123_0123_0100_0020_03_20_0000001113_0000",
            "3_1111_1111_6500_6500_1_1_3000_3000_2500_2500_0122_0122_0050_0020_03_20_0111133333_0250"};
    /**
     * Indexed by levelIndex: the first three values are the pause between AI decisions
     * (spawnPeriod), and the last three are the least time between AI upgrades (spawnInterval).
     */
    static final int[] levelTimes = new int[]{3000, 2500, 1750, 30000, 15000, 10000};
    static int levelIndex = 0;
    /**
     * Per-side tallies. Entries 0-3 count destroyed left units by type and 4 counts destroyed left
     * towers; 7-10 and 11 do the same for the right side. endLevel writes the kill totals to 5/12
     * and the weighted scores to 6/13.
     */
    static int[] scoreTally = new int[14];
    /**
     * Score per destroyed item, by the tally index 0-4 (four unit types and the tower).
     */
    static int[] scoreWeights = new int[]{5, 10, 25, 50, 75};
    /**
     * gameTime at which the match began; endLevel overwrites it with the match duration for the
     * stats screen.
     */
    static int levelStartTime;
    /**
     * gameTime at which the stats screen opened; drawLevelStats measures its count-up animation
     * from here.
     */
    static int resultsTime;
    /**
     * Match time limit in milliseconds; 0 means no limit, because updateGame checks for 0 first.
     */
    static int timeLimit;
    static String[] difficultyNames = new String[]{Config.getString(48), Config.getString(49), Config.getString(50)};
    static String[] modeNames = new String[]{Config.getString(34), Config.getString(35), Config.getString(36), Config.getString(37), Config.getString(38)};
    /**
     * High-score table for the current record slot, loaded by prepareRankings and dropped again
     * when the ranking screen is left.
     */
    static String[] rankNames;
    static int[] rankScores;
    /**
     * Record index for the high scores: 0 for the left side or 15 for the right, plus levelIndex*5
     * + modeIndex + 1. For example, right side, difficulty 2 and mode 4 give 15 + 10 + 4 + 1 = 30;
     * names are stored at 30 + recordSlot.
     */
    static int recordSlot;
    /**
     * Position where the new score was inserted, kept so handleCharInput can store the typed name
     * there.
     */
    static int newRankIndex;
    static int modeIndex = 0;
    /**
     * Milliseconds formatted as minutes and seconds on the second line of the stats screen.
     */
    static int clockValue = 238;
    /**
     * Earliest gameTime at which the AI may start its next upgrade; each start pushes it forward
     * by spawnInterval.
     */
    static int nextSpawnTime;
    static int spawnInterval;
    /**
     * Sprite for a building, indexed by kind minus one, plus 4 for buildings on the right side.
     */
    private static final byte[] slotSpriteIds = new byte[]{4, 2, 1, 3, 8, 6, 9, 7};
    /**
     * Gold paid per kind-1 building each time an income interval passes, per side.
     */
    static int[] incomeAmounts = new int[2];
    static int[] incomeIntervals = new int[2];
    /**
     * Ten unit type digits from the script; the AI picks one uniformly at random, so how often a
     * digit appears weights its choice.
     */
    static int[] unitTypeChoices = new int[10];
    static final int[] lastIncomeTime = new int[2];
    /**
     * Number of upgrades the AI may perform, equal to five times the opponent's capacity;
     * aiUpgradeIndex counts the ones already started.
     */
    static int aiUpgradeTotal;
    static int aiUpgradeIndex;
    /**
     * Task running on each slot: -1 idle, 0-3 constructing that building kind, 4-7 training unit
     * type task-4, 12 and above an upgrade with kind (task-12)%5.
     */
    static int[] slotTask = new int[8];
    /**
     * Pending unit orders, indexed by unit type plus the side offset; purchases add to it up to 9,
     * and updateGame moves one per queue into an idle building every 500 ms.
     */
    static int[] unitQueue = new int[8];
    /**
     * gameTime of the last charge point; startSlot sets it to 0, so the first point is added on
     * the next update.
     */
    static int[] slotStartTime = new int[8];
    static boolean[] slotBusy = new boolean[8];
    /**
     * Highest upgrade level for each kind: entries 0-4 for the left side (4 is the tower) and 5-9
     * for the right, all set from the script.
     */
    private static int[] unitCapacity = new int[10];
    /**
     * Current upgrade level per kind, with the same layout as unitCapacity; used to look up
     * damage, health, attack delays and prices.
     */
    private static int[] unitCount = new int[10];
    /**
     * Per-side tower timer: the next attack time while the tower is idle, or the time of the last
     * animation step while it fires.
     */
    static int[] towerNextTime = new int[2];
    /**
     * Per-side tower firing animation: -1 idle, then 0 and 1 as drawn frames, after which
     * scheduleAttack picks the next shot.
     */
    static int[] towerState = new int[2];
    /**
     * Building kinds the AI constructs in order, one per slot of its side.
     */
    static int[] aiBuildOrder = new int[4];
    static int spawnPeriod;
    static int lastSpawnTime;
    /**
     * True while the build menu is closed; the cursor then moves between slots instead of menu
     * items.
     */
    static boolean menuClosed = true;
    /**
     * Side the player commands: true is the left base and slots 0-3, false is the right base and
     * slots 4-7.
     */
    static boolean playerLeft = true;
    /**
     * Selected slot within the player's side: 0 and 1 are the upper pair, 2 and 3 the lower pair.
     */
    static int cursorLane = 0;
    /**
     * Twenty unit records of 14 ints, 0-9 left and 10-19 right: [0] type or -1, [1] distance along
     * the lane, [2] lane, [3] last step time, [4] attack time, [5] artillery fire point, [6] flash
     * time, [7] hit points, [8] walk frame, [9] end distance, [10] width, [11] flash state, [12]
     * attack frame, [13] walk frame time.
     */
    static int[] unitSlots = new int[280];
    static int[] unitKillCount = new int[12];
    /**
     * Screen y for each of the 12 lanes. Type 3 uses lanes 0-2, type 2 uses 3-5, type 1 uses 6-8
     * and type 0 uses 9-11.
     */
    static int[] laneY = new int[]{10, 20, 30, 40, 50, 60, 80, 90, 100, 110, 120, 128};
    static String[] mainMenuItems = new String[]{Config.getString(0), Config.getString(2), Config.getString(3), Config.getString(4)};
    static int mainMenuCursor;
    /**
     * 14 while a match is shown and 15 for menu screens; tick and paint branch on it first.
     */
    static byte screenState;
    /**
     * Current sub-screen; its value chooses both the update branch and the drawing routine.
     */
    static byte screenId;
    /**
     * When true, paint draws the banner image over whatever screen is current.
     */
    static boolean overlayShown = false;
    /**
     * Reason code passed to showSummary; a value of 22 lets the second dialog choice quit to the
     * main menu.
     */
    static byte endReason = 0;
    /**
     * Screen to resume after a pause, a dialog or a slide-in text.
     */
    static byte returnScreen = 0;
    static String messageText;
    /**
     * Name drawn by drawNameInput; the drawing happens only while nameDirty is set.
     */
    String pendingName = null;
    String summaryHeader = null;
    String summaryLine1;
    String summaryLine2;
    static boolean nameDirty;
    /**
     * Highlighted row of the summary dialog: 0 for the first line, 1 for the second.
     */
    static int summaryChoice;
    /**
     * Brightness of the slot highlight, moved between 128 and 255 by glowStep every 100 ms during
     * the match.
     */
    static int glowLevel = 0;
    static int glowStep = 16;
    static int titleScroll;
    static int textHeight = 5;
    /**
     * Sprite regions loaded by tools.loadGlyphs; every drawSprite index refers to this array.
     */
    static Glyph[] sprites;
    /**
     * Characters handed to tools.setCharset together with sprites, which ties text drawing to the
     * sprite regions.
     */
    static String glyphTable = " \u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044b\u044a\u044c\u044d\u044e\u044f:.-!,*#$?1234567890()";
    static Image spriteSheet;
    static int scrollIndex;
    static int scrollOffset;
    /**
     * The loop thread; running is the flag run() checks before each step.
     */
    static volatile Thread gameThread = null;
    static boolean running;
    /**
     * Game clock in milliseconds, advanced by updateFrameTime except on screens 0 and 6, so
     * pausing freezes all timers that read it.
     */
    public static int gameTime = 0;
    public static int startMillis;
    /**
     * gameTime when setScreen last ran; defeat, victory and mode screens use it to delay input or
     * advance.
     */
    private static int screenEnterTime;
    /**
     * View scrolling state: slideStart is when the current push began, slideDirection is -1, 0 or
     * 1, and slideTarget is the key action that started it.
     */
    static int slideOffset;
    static int slideDirection;
    static int slideTarget;
    static int slideStart;
    /**
     * When false, menu changes skip the slide and banner animations and jump straight to their
     * result.
     */
    static boolean transitionsEnabled = true;
    /**
     * Prerendered 116x5 text images: the caption currently shown and the one sliding in;
     * titleOffsetX is the x of the current one.
     */
    static Image titleImage = null;
    static Image nextTitleImage = null;
    static int titleSlideDir;
    static int titleStartTime = 0;
    static int titleOffsetX;
    static byte titleNextScreen;
    /**
     * Banner image built by buildBanner; the fields below hold its placement and slide animation.
     */
    static Image banner;
    static int bannerStartTime;
    static int bannerDir;
    static boolean bannerDone = true;
    static int bannerX;
    static int bannerY;
    static int bannerWidth;
    static int bannerStartX;
    /**
     * Tile map of the battlefield, loaded by startLevel and released by releaseImages.
     */
    static TileMap levelMap = new TileMap();
    /**
     * Milliseconds since startMillis at the last updateFrameTime, so each call adds only the new
     * time to gameTime.
     */
    public static int frameTimeMark;
    /**
     * Images by resource path, so each one is created only once until releaseImages drops it.
     */
    static Hashtable imageCache;
    public static Random random = new Random(System.currentTimeMillis());
    static int canvasWidth = 176;
    /**
     * Height of the area paint currently treats as drawable: 138 while the field is drawn, 204 for
     * the full screen.
     */
    static int clipHeight = 204;
    /**
     * Horizontal scroll of the 288-pixel-wide battlefield, from 0 (left end) to 112 (right end),
     * with 176 pixels visible.
     */
    static int viewX = 0;
    static int viewY = 0;
    /**
     * Abstract key code from mapKeyToAction: 1 up, 2 down, 3 left, 4 right, 5 and 6 keys 1 and 3,
     * 9 fire, 10 key 7, 11 key 9, 12 star, 0 none.
     */
    static int keyAction = 0;
    static int lastGlowTime = 0;
    static int lastQueueTime = 0;
    Tools tools = new Tools();
    /**
     * Number of letters for name entry, 32, which exactly fills the 4 by 8 grid; the cursor values
     * glyphCount and glyphCount+1 select the two buttons below it.
     */
    static final int glyphCount = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
            .length();
    /**
     * Name being typed on the high-score screen, at most 8 characters.
     */
    static String typedName = "";
    static int keyboardCursor = 0;

    /**
     * Loads the graphics and text once. The caches must exist before loadSpriteRegions and
     * loadImage use them, and the sprites array must be allocated before loadGlyphs fills it. It
     * ends on the main menu in full-screen mode.
     */
    public final void initGame() {
        Tools.config = this;
        imageCache = new Hashtable();
        spriteRegions = new Hashtable();
        loadSpriteRegions("/gfx.obj");
        sprites = new Glyph[195];
        tools.loadGlyphs("/ingame.png", sprites);
        tools.setCharset(glyphTable, sprites);
        spriteSheet = loadImage("/ingame.png");
        resetScreenState();
        wrapHelpTexts();
        setFullScreenMode(true);
    }

    /**
     * Puts the menu state machine on the main menu (screen 16) with the first item selected.
     */
    private final void resetScreenState() {
        screenState = 15;
        screenId = 16;
        mainMenuCursor = 0;
    }

    /**
     * Turns wall time into gameTime. For example, with frameTimeMark at 1000 and now at 1033,
     * gameTime grows by 33 unless the pause message (0) or summary dialog (6) is up, and the mark
     * moves to 1033 either way, so pausing does not cause a jump later.
     */
    private final void updateFrameTime() {
        int now = (int)(System.currentTimeMillis() - startMillis);
        if(frameTimeMark != now) {
            int dt = now - frameTimeMark;
            if(screenId != 0 && screenId != 6) {
                gameTime += dt;
            }
            frameTimeMark = now;
        }
    }

    /**
     * Loop body for the game thread: logic step, clock update, then a blocking wait until paint
     * has drawn the frame; it stops when running becomes false.
     */
    public final void run() {
        while(running) {
            tick();
            updateFrameTime();
            frameReady = true;
            repaint();
            // The wait is inside the lock that paint takes, and it loops because notifyAll may
            // wake it for other reasons; any exception while waiting is ignored and the loop
            // checks frameReady again.
            synchronized(this) {
                try {
                    while(frameReady) {
                        wait();
                    }
                } catch(Throwable t) {
                }
            }
        }
    }

    /**
     * Synchronized, so key callbacks and paint never see a half-finished update.
     */
    public final synchronized void tick() {
        if(screenState == 14) {
            if(screenId != 0 && screenId != 6) {
                updateGame();
            }
            // Input is handled every tick during the match, not only on key events, so the defeat,
            // victory, pause and dialog screens can react while updateGame is skipped.
            handleGameInput();
        } else {
            updateScreen();
        }
    }

    /**
     * Draws the battlefield, units, effects and HUD. World x runs from 0 to 288 and viewX is
     * subtracted to get screen x; left slots stand at x 0 and 48, right slots at 192 and 240, and
     * the HUD begins at y 138.
     */
    final void drawField(Graphics g) {
        // baseIdx selects the player's half of the per-slot and queue arrays, while mineIdx
        // selects the player's half of the 10-entry level arrays.
        int baseIdx = playerLeft ? 0 : 4;
        int mineIdx = playerLeft ? 0 : 5;

        clipHeight = 138;
        g.setClip(0, 0, 176, 138);
        tools.drawTileMap(levelMap, viewX + 16, viewY + 16, 0, 0, 176, 138, g);

        // A slot is 48 pixels wide, so the one at x 0 is visible only while viewX is below 48; the
        // cursor outline is drawn only when the view rests fully at the player's own end.
        if(viewX < 48) {
            drawUnitSlot(g, 0, -viewX, 78, playerLeft && (cursorLane == 0) && viewX == 0);
        }
        if(viewX < 96) {
            drawUnitSlot(g, 1, 48 - viewX, 78, playerLeft && (cursorLane == 1) && viewX == 0);
        }

        // Tower position at world x 24 on the left; its foot is aligned to y 108 and 8 pixels are
        // added for the map border.
        int tx = 24 - viewX + 8;
        int ty = 108 - sprites[5].height + 8;
        if(viewX < 72 && towerBuilt[0]) {
            drawSprite(g, 5, tx, ty);
        }

        int st;
        // While the left tower fires, frame 0 or 1 maps to sprites 163 or 164 and is drawn beside
        // the tower, centered on a point 6 pixels below its top.
        if(-1 != (st = towerState[0])) {
            st += 163;
            int h = sprites[st].height;
            drawSprite(g, st, tx + sprites[5].width, ty + 6 - (h / 2));
        }

        if(viewX < 48) {
            drawUnitSlot(g, 2, -viewX, 108, playerLeft && (cursorLane == 2) && viewX == 0);
        }
        if(viewX < 96) {
            drawUnitSlot(g, 3, 48 - viewX, 108, playerLeft && (cursorLane == 3) && viewX == 0);
        }
        // Right slots start at x 192, so they appear once 192 - viewX is below the 176-pixel
        // screen width, that is when viewX is above 16.
        if(192 - viewX < 176) {
            drawUnitSlot(g, 4, 192 - viewX, 78, !playerLeft && (cursorLane == 0) && viewX >= 112);
        }
        if(240 - viewX < 176) {
            drawUnitSlot(g, 5, 240 - viewX, 78, !playerLeft && (cursorLane == 1) && viewX >= 112);
        }

        tx = 216 - viewX + 8;
        ty = 108 - sprites[10].height + 8;
        if(216 - viewX < 176 && towerBuilt[1]) {
            drawSprite(g, 10, tx, ty);
        }

        // The right tower's firing frames use sprites 161 and 162, drawn to the left of the tower.
        if(-1 != (st = towerState[1])) {
            st += 161;
            drawSprite(g, st, tx - sprites[st].width, ty + 5 - (sprites[st].height / 2));
        }

        if(192 - viewX < 176) {
            drawUnitSlot(g, 6, 192 - viewX, 108, !playerLeft && (cursorLane == 2) && viewX >= 112);
        }
        if(240 - viewX < 176) {
            drawUnitSlot(g, 7, 240 - viewX, 108, !playerLeft && (cursorLane == 3) && viewX >= 112);
        }

        // Units are drawn lane by lane in index order; laneY grows with the index, so units in
        // lower lanes are painted over those above them.
        for(int i = 0; i < laneY.length; ++i) {
            for(int j = 0; j < 280; j += 14) {
                int j0 = unitSlots[j];
                if(-1 != j0 && i == unitSlots[j + 2]) {
                    // Left units stand at x = distance + 96, and right units are mirrored as 96 -
                    // distance + 96. For example, a right unit at distance 10 is drawn at world x
                    // 182.
                    int j2 = j < 140 ? unitSlots[j + 1] : 96 - unitSlots[j + 1];
                    int laneG = laneY[unitSlots[j + 2]];
                    int unitW = unitSlots[j + 10];
                    j2 += 96;
                    // Units entirely outside the 176-pixel view are skipped.
                    if(j2 + unitW >= viewX && j2 < viewX + 176) {
                        drawSprite(g, unitSprite(j), j2 - viewX, laneG);
                        int frame = 0;
                        // The overlay frame flips every 50 ms while the match runs or slides, and
                        // stays at 0 while paused.
                        if(screenId == 14 || screenId == 8) {
                            frame = (gameTime % 100) > 50 ? 0 : 1;
                        }

                        // Types 2 and 3 get an extra part on top of the body, using sprite bases
                        // 11/16 and 63/65 for left and right, and offset toward the direction of
                        // travel.
                        if(j0 == 2) {
                            if(j < 140) {
                                frame += 11;
                            } else {
                                frame += 16;
                            }
                            drawSprite(g, frame, j2 + 1 - viewX, laneG - 5);
                        } else if(j0 == 3) {
                            if(j < 140) {
                                frame += 63;
                                drawSprite(g, frame, j2 - 12 - viewX, laneG + 2);
                            } else {
                                frame += 65;
                                drawSprite(g, frame, j2 + 23 - viewX, laneG + 2);
                            }
                        }

                        // Hit flash: frame 0 or 1 becomes sprite 156 or 157, centered horizontally
                        // on the unit.
                        int attackFrame = unitSlots[j + 11];
                        if(-1 != attackFrame) {
                            attackFrame += 156;
                            drawSprite(g, attackFrame, j2 + (unitW >> 1) - (sprites[attackFrame].width >> 1) - viewX, laneG);
                        }

                        // Attack frame 0 or 1: left units draw 87 - frame at their front edge,
                        // right units draw 85 - frame to their left; type 1 uses its own sprites
                        // 167/168 or 165/166.
                        int dir = unitSlots[j + 12];
                        if(-1 != dir) {
                            if(j < 140) {
                                if(j0 == 0) {
                                    drawSprite(g, 87 - dir, j2 + unitW - viewX, laneG + 1);
                                } else if(j0 == 1) {
                                    if(dir == 0) {
                                        drawSprite(g, 167, j2 + unitW - viewX, laneG + 1);
                                    } else {
                                        drawSprite(g, 168, j2 + unitW - viewX, laneG + 0);
                                    }
                                } else if(j0 == 2) {
                                    drawSprite(g, 87 - dir, j2 + unitW - viewX, laneG + 6);
                                } else if(j0 == 3) {
                                    drawSprite(g, 87 - dir, j2 + 13 - viewX, laneG + 5);
                                }
                            } else {
                                frame = 85 - dir;
                                if(j0 == 0) {
                                    drawSprite(g, frame, j2 - sprites[frame].width - viewX, laneG + 1);
                                } else if(j0 == 1) {
                                    int xOff = 1;
                                    if(dir == 0) {
                                        dir = 165;
                                    } else {
                                        dir = 166;
                                        xOff = 0;
                                    }
                                    drawSprite(g, dir, j2 - sprites[dir].width - viewX, laneG + xOff);
                                } else if(j0 == 2) {
                                    drawSprite(g, frame, j2 - sprites[frame].width - viewX, laneG + 6);
                                } else if(j0 == 3) {
                                    drawSprite(g, frame, j2 + 6 - viewX, laneG + 5);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Walks the effect records from the last one down, the same order addEffect uses to pick
        // free records.
        for(int i = effects.length - 8; i >= 0; i -= 8) {
            int effType = effects[i + 0];
            if(-1 != effType) {
                int effX = effects[i + 1];
                // Falling shells: shell types 5 and above use base 169 instead of 172, and the
                // frame is (type & 3) - 1 unless that is 0. For example, type 2 draws sprite 173
                // and type 0 draws 172.
                if(effType < 8) {
                    if(effX + 4 >= viewX && effX < viewX + 176) {
                        int effBase = 172;
                        if(effType > 4) {
                            effBase -= 3;
                        }

                        int effFrame;
                        if(0 != (effFrame = (effType & 3))) {
                            --effFrame;
                        }

                        drawSprite(g, effBase + effFrame, effX - viewX, effects[i + 3]);
                    }
                } else {
                    // Animated effects with frame -1 have not started yet. Types 9 and 10 use
                    // sprites 158 and up centered on their point; the others use 67 and up,
                    // resting their bottom edge on it.
                    int effFrame = effects[i + 3];
                    int effY = effects[i + 2];
                    if(-1 != effFrame) {
                        if(effType != 10 && effType != 9) {
                            effFrame += 67;
                            Glyph ch1 = sprites[effFrame];
                            if(effX + (ch1.width >> 1) >= viewX && effX < viewX + 176) {
                                drawSprite(g, effFrame, effX - (ch1.width >> 1) - viewX, effY - ch1.height);
                            }
                        } else {
                            effFrame += 158;
                            Glyph ch = sprites[effFrame];
                            if(effX + (ch.width >> 1) >= viewX && effX < viewX + 176) {
                                drawSprite(g, effFrame, effX - (ch.width >> 1) - viewX, effY - (ch.height >> 1));
                            }
                        }
                    }
                }
            }
        }

        // While scrolling (screen 8) two arrows pulse: m = 10 - (t % 1000)/100 runs from 10 down
        // to 1, and values above 5 are mirrored. For example, t % 1000 = 300 gives m = 7, then 3.
        if(screenId == 8) {
            int m;
            if((m = 10 - (gameTime % 1000) / 100) > 5) {
                m = 10 - m;
            }

            drawSprite(g, 82, 58 + m, 20);
            drawSprite(g, 83, 117 - m - 6, 20);
        }

        // The HUD strip is repainted only when dirty is set or at least every 2000 ms of gameTime.
        if(dirty || gameTime - lastHudTime > 2000) {
            clipHeight = 204;
            lastHudTime = gameTime;
            dirty = false;
            g.setColor(0);
            g.fillRect(0, 138, 176, 146);
            g.setColor(15589446);
            g.drawLine(0, 138, 176, 138);
            g.drawLine(0, 146, 176, 146);
            drawSprite(g, 79, 0, 147);
            if(null != menuIds) {
                // Item frames use sprites 77 and 78 for the left side and 74 and 75 for the right;
                // the second of each pair marks the cursor.
                int menuItem = playerLeft ? 77 : 74;

                for(int i = 0; i < 4 && i < menuIds.length; ++i) {
                    int itemX = 10 + i * 25;
                    drawSprite(g, menuTextIds[menuScroll + i], itemX + 1, 152);
                    if(i == menuCursor) {
                        drawSprite(g, menuItem + 1, itemX, 152);
                    } else {
                        drawSprite(g, menuItem, itemX, 152);
                    }

                    int itemId;
                    // Sell items get marker 146. Upgrade items get level+1 stacked pips: id 18
                    // gives (18 - 12)/5 = 1, so two pips.
                    if((itemId = menuIds[menuScroll + i]) >= 8 && itemId <= 11) {
                        drawSprite(g, 146, itemX + 1, 153);
                    } else if(itemId >= 12) {
                        int level = (itemId - 12) / 5;

                        for(int k = 0; k <= level; ++k) {
                            drawSprite(g, 147, itemX + 1, 167 - 7 * k);
                        }
                    } else if(itemId >= 4 && itemId <= 7) {
                        // Unit items show how many orders are queued (sprite 49 + count, on a
                        // black patch) and the current level of that unit type (sprite 151 +
                        // level).
                        int unitType = itemId - 4;
                        int queued;
                        if((queued = unitQueue[baseIdx + unitType]) != 0) {
                            g.setColor(0);
                            g.fillRect(itemX + 25 - 5 - 4, 153, 7, 7);
                            drawSprite(g, 49 + queued, itemX + 25 - 5 - 3, 154);
                        }

                        int level;
                        if((level = unitCount[mineIdx + unitType]) != 0) {
                            drawSprite(g, 151 + level, itemX + 2, 154);
                        }
                    }
                }

                if(menuScroll != 0) {
                    drawSprite(g, 80, 2, 158);
                }

                if(menuScroll + 4 < menuIds.length) {
                    drawSprite(g, 81, 112, 158);
                }

                drawCenteredText(g, menuLabels[menuScroll + menuCursor], 0, 140, 176, 5);
            } else if(null != statusMessage) {
                drawCenteredText(g, statusMessage, 0, 140, 176, 5);
            }

            int goldShown;
            // Gold is clamped to 9999 and drawn as four digit sprites 99 + d; for example, 3725
            // draws 3, 7, 2 and 5 at x 134, 143, 152 and 161.
            if((goldShown = playerLeft ? gold[0] : gold[1]) > 9999) {
                goldShown = 9999;
            }

            drawSprite(g, 99 + goldShown / 1000, 134, 153);
            int rest = goldShown % 1000;
            drawSprite(g, 99 + rest / 100, 143, 153);
            rest %= 100;
            drawSprite(g, 99 + rest / 10, 152, 153);
            drawSprite(g, 99 + rest % 10, 161, 153);
            int ownSide = playerLeft ? 0 : 1;
            // The player's base bar is 30 pixels at full health, cut by the clip. For example,
            // 1000 of 2000 hit points leave 15 pixels of sprite 151 visible. maxBaseHp must be
            // non-zero.
            g.setClip(140, 165, 30 * baseHp[ownSide] / maxBaseHp[ownSide], 5);
            drawSpriteAt(g, 151, 140, 165, 0);
            if(!menuClosed) {
                drawSprite(g, 179, 51, 182);
            }
        }

        // The enemy base bar is drawn every frame inside the field, above its base at world x 10
        // or 202, and only when in view.
        int enemySide = playerLeft ? 1 : 0;
        int barX = 10;
        if(1 == enemySide) {
            barX = 202;
        }

        if(barX + 30 >= viewX && barX < viewX + 176) {
            g.setColor(0);
            g.setClip(barX - viewX, 55, 30, 5);
            g.fillRect(barX - viewX, 55, 30, 5);
            g.setClip(barX - viewX, 55, 30 * baseHp[enemySide] / maxBaseHp[enemySide], 5);
            drawSpriteAt(g, 151, barX - viewX, 55, 0);
        }

        // One 40-pixel bar per player slot shows build progress: charge 50 shows 20 pixels.
        for(int i = 0; i < 4; ++i) {
            g.setClip(130, 178 + i * 6, slotCharge[baseIdx + i] * 40 / 100, 5);
            drawSpriteAt(g, 150, 130, 178 + i * 6, 0);
        }

    }

    /**
     * Called by the system after repaint; it draws the current screen and then releases the
     * waiting loop thread.
     */
    public final synchronized void paint(Graphics g) {
        g.setClip(0, 0, 176, 204);

        // The highlight glow moves only while the match is running, by 16 every 100 ms, and
        // reverses at 255 and 128.
        if(gameTime - lastGlowTime >= 100 && screenId == 14) {
            lastGlowTime = gameTime;
            glowLevel += glowStep;
            if(255 < glowLevel) {
                glowLevel = 255;
                glowStep = -16;
            } else if(128 > glowLevel) {
                glowLevel = 128;
                glowStep = 16;
            }
        }

        // In the match the field is always drawn first; pause, defeat, victory, summary and name
        // boxes are drawn over it.
        if(screenState == 14) {
            drawField(g);
            clipHeight = 204;
            if(screenId == 0) {
                drawMessageBox(g, Config.getString(12));
            } else if(screenId == 1) {
                drawMessageBox(g, Config.getString(28));
            } else if(screenId == 30) {
                drawMessageBox(g, Config.getString(81));
            } else if(screenId == 6) {
                drawSummary(g);
            } else if(screenId == 7) {
                drawNameInput(g);
            }

            clipHeight = 204;
        } else {
            clipHeight = 204;
            // Screen 16 and the screens listed here all share the cover picture with one caption
            // line, drawn by drawMainMenu.
            if(screenId == 18 || screenId == 17) {
                drawScrollText(g);
            } else if(screenId != 16 && screenId != 25 && screenId != 24 && screenId != 23 && screenId != 28 && screenId != 3 && screenId != 5 && screenId != 9 && screenId != 10 && screenId != 11 && screenId != 12) {
                if(screenId == 19 || screenId == 31) {
                    drawSplash(g);
                    splashPending = false;
                } else if(screenId == 20) {
                    drawTextList(g, helpLines, 0);
                } else if(screenId == 21) {
                    drawTextList(g, aboutLines, scrollIndex);
                } else if(screenId == 2) {
                    drawLevelStats(g);
                } else if(screenId == 4) {
                    drawRankTable(g);
                } else if(screenId == 29) {
                    drawCharGrid(g);
                }
            } else {
                drawMainMenu(g);
            }
        }

        // The banner is drawn last so it stays on top during the menu transitions.
        if(overlayShown) {
            g.setClip(0, 0, 176, 204);
            drawBanner(g);
        }

        // Clearing frameReady under the lock and notifying wakes run(), allowing the next logic
        // step.
        synchronized(this) {
            frameReady = false;
            this.notifyAll();
        }
    }

    /**
     * Starts the loop thread and zeroes both clocks, so gameTime counts from the moment the thread
     * starts.
     */
    final synchronized void startThread() {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
        startMillis = (int)System.currentTimeMillis();
        gameTime = 0;
        frameTimeMark = 0;
    }

    /**
     * Returns the cached image for the path, creating it from the resource on first use and then
     * caching it.
     */
    public final Image loadImage(String resPath) {
        Image img = null;
        if(null == (img = (Image)imageCache.get(resPath))) {
            try {
                img = Image.createImage(resPath);
            } catch(IOException e) {
                img = null;
            }

            imageCache.put(resPath, img);
            return img;
        } else {
            return img;
        }
    }

    /**
     * Reads the binary sprite index: a header string that is skipped, a sheet count, then for each
     * sheet a name, a region count and five ints per region (id, width, height, x, y). Regions are
     * stored under "/" + name minus its last four characters + ".png"; for example, "set1.xyz"
     * becomes "/set1.png".
     */
    public final void loadSpriteRegions(String resPath) {
        InputStream input = null;
        try {
            spriteRegions.clear();
            input = this.getClass().getResourceAsStream(resPath);
            DataInputStream stream = new DataInputStream(input);
            this.tools.readString(stream);
            int sheetCount = this.tools.readSwappedInt(stream);

            for(int sheet = 0; sheet != sheetCount; ++sheet) {
                Hashtable regions = new Hashtable();
                String sheetName = this.tools.readString(stream);
                int regionCount = this.tools.readSwappedInt(stream);

                for(int i = 0; i != regionCount; ++i) {
                    int regionId = this.tools.readSwappedInt(stream);
                    int dimW = this.tools.readSwappedInt(stream);
                    int dimH = this.tools.readSwappedInt(stream);
                    int offX = this.tools.readSwappedInt(stream);
                    int offY = this.tools.readSwappedInt(stream);
                    regions.put(new Integer(regionId), new Glyph(dimW, dimH, offX, offY));
                }

                String imagePath = "/" + sheetName.substring(0, sheetName.length() - 4) + ".png";
                spriteRegions.put(imagePath, regions);
            }
        } catch(IOException e) {
            // A read error is only logged; sheets read before it stay in spriteRegions and the
            // stream is still closed in finally.
            System.err.println(e.toString());
        } finally {
            try {
                if(input != null) {
                    input.close();
                }
            } catch(IOException e) {
            }
        }

    }

    /**
     * Treats the FIRE game action, key 5 and the raw key codes 10 and 9 as the confirm key.
     */
    final boolean isActionKey(int keyCode, int gameCode) {
        if(keyCode != 10 && keyCode != 9 && gameCode != FIRE && keyCode != KEY_NUM5) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Input is processed at once inside the lock as well as on the next tick; keyAction stays set
     * until the key is released or a handler clears it.
     */
    protected final synchronized void keyPressed(int keyCode) {
        keyAction = mapKeyToAction(keyCode);
        if(0 != keyAction) {
            handleGameInput();
        }

    }

    /**
     * Clearing keyAction on release is what stops a held scroll in updateSlide.
     */
    protected final synchronized void keyReleased(int keyCode) {
        keyAction = 0;
    }

    /**
     * Game actions take priority, so directions work on any key layout; only keys with no matching
     * direction fall through to the keypad table. getGameAction can reject a code with
     * IllegalArgumentException, which is logged, and gcode stays 0.
     */
    private final int mapKeyToAction(int keyCode) {
        int gcode = 0;

        try {
            gcode = getGameAction(keyCode);
        } catch(IllegalArgumentException e) {
            System.err.println(e.toString());
        }
        switch(gcode) {
            case UP:
                return 1;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case DOWN:
                return 2;
            default:
                switch(keyCode) {
                    case KEY_STAR:
                        return 12;
                    case KEY_NUM1:
                        return 5;
                    case KEY_NUM2:
                        return 1;
                    case KEY_NUM3:
                        return 6;
                    case KEY_NUM4:
                        return 3;
                    case KEY_NUM6:
                        return 4;
                    case KEY_NUM7:
                        return 10;
                    case KEY_NUM8:
                        return 2;
                    case KEY_NUM9:
                        return 11;
                    default:
                        if(isActionKey(keyCode, gcode)) {
                            return 9;
                        } else {
                            return 0;
                        }
                }
        }
    }

    /**
     * Defeat (1) and victory (30) messages keep screenState as it is, so the field keeps drawing
     * under them; every other screen switches to menu state 15. Records the entry time and resets
     * text scrolling.
     */
    final synchronized void setScreen(byte targetScreen) {
        screenEnterTime = gameTime;
        if(targetScreen != 1 && targetScreen != 30) {
            screenState = 15;
        }

        scrollOffset = 0;
        screenId = targetScreen;
    }

    /**
     * Draws the cover with one caption: the main menu item by default, or the side, difficulty or
     * mode name on their selection screens; screen 25 instead draws the two sliding caption
     * images.
     */
    final void drawMainMenu(Graphics g) {
        g.drawImage(loadImage("/cover.png"), 0, 0, 0);
        String label = mainMenuItems[mainMenuCursor];
        if(screenId == 24) {
            label = playerLeft ? Config.getString(9) : Config.getString(10);
        } else if(screenId == 3) {
            label = difficultyNames[levelIndex];
        } else if(screenId == 10) {
            label = modeNames[modeIndex];
        }

        // && binds tighter than ||, so screen 23 uses messageText only when it does not return to
        // side selection (24).
        if(screenId == 28 || screenId == 5 || screenId == 9 || screenId == 11 || screenId == 12 || screenId == 23 && returnScreen != 24) {
            label = messageText;
        }

        if(screenId != 25) {
            this.drawCenteredText(g, label, 0, 192, 176, textHeight);
        } else {
            // The 116-pixel clip hides the parts of both images outside the caption box while they
            // slide past each other.
            g.setClip(29, 192, 116, 5);
            if(-1 == titleSlideDir) {
                g.drawImage(titleImage, titleOffsetX, 192, 0);
                g.drawImage(nextTitleImage, titleOffsetX + 116, 192, 0);
            } else {
                g.drawImage(titleImage, titleOffsetX, 192, 0);
                g.drawImage(nextTitleImage, titleOffsetX - 116, 192, 0);
            }

        }
    }

    /**
     * Drops the large images and the level map before a phase that does not need them, then asks
     * for garbage collection to give the memory back.
     */
    private final synchronized void releaseImages() {
        if(imageCache.containsKey("/cover.png")) {
            imageCache.remove("/cover.png");
        }

        if(imageCache.containsKey("/set1.png")) {
            imageCache.remove("/set1.png");
        }

        if(imageCache.containsKey("/set2.png")) {
            imageCache.remove("/set2.png");
        }

        if(imageCache.containsKey("/set3.png")) {
            imageCache.remove("/set3.png");
        }

        levelMap.tileImage = null;
        levelMap.tileData = null;
        levelMap.tileFlags = null;
        banner = null;
        titleImage = null;
        nextTitleImage = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Converts one script character to a number: '0'-'9' give 0-9 and 'A' and up give 10 and up;
     * for example, 'B' gives 11.
     */
    static final int digitValue(int c) {
        return c < 'A' ? c - '0' : c - 'A' + 10;
    }

    /**
     * Reads four characters as one decimal number; for example, "3725" gives 3*1000 + 7*100 + 2*10
     * + 5 = 3725.
     */
    static final int parseFourDigits(String data, int pos) {
        int value = 1000 * digitValue(data.charAt(pos++));
        value += 100 * digitValue(data.charAt(pos++));
        value += 10 * digitValue(data.charAt(pos++));
        value += digitValue(data.charAt(pos));
        return value;
    }

    /**
     * Reads two characters as a number; for example, "20" gives 20.
     */
    static final int parseTwoDigits(String data, int pos) {
        int value = 10 * digitValue(data.charAt(pos++));
        value += digitValue(data.charAt(pos));
        return value;
    }

    /**
     * Resets all match state and reads the level script for modeIndex. It must run before the
     * first updateGame, because the HUD divides by maxBaseHp and the loops read every array it
     * fills.
     */
    final void startLevel() {
        levelEndTime = -1;
        updateFrameTime();

        // Marks all 20 unit records free by setting their type field to -1.
        for(int i = 0; i < 280; i += 14) {
            unitSlots[i] = -1;
        }

        for(int i = 0; i < 12; ++i) {
            unitKillCount[i] = 0;
        }

        // The map resource is chosen by the script's first character; for example, '1' loads
        // "/map1.map".
        String script = levelScripts[modeIndex];
        char mapId = script.charAt(0);
        this.tools.loadMap("/map" + mapId + ".map", levelMap);

        for(int i = 0; i < 2; ++i) {
            slotCountPerSide[i] = 0;
            towerBuilt[i] = false;
            towerState[i] = -1;
            mineCount[i] = 0;
        }

        // Position 2 skips the map digit and its separator; the next four characters are the left
        // side's building flags.
        int pos = 2;
        int slot;
        for(slot = 0; slot < 4; ++slot) {
            slotOwned[slot] = script.charAt(pos++) == '1';
            if(slotOwned[slot]) {
                ++slotCountPerSide[0];
            }
        }

        // Each group is followed by one separator character, which the extra increments step over.
        ++pos;

        for(; slot < 8; ++slot) {
            slotOwned[slot] = script.charAt(pos++) == '1';
            if(slotOwned[slot]) {
                ++slotCountPerSide[1];
            }
        }

        ++pos;
        // Starting gold for both sides; for the first script this gives 4000 for the left side and
        // 3725 for the right.
        gold[0] = parseFourDigits(script, pos);
        pos += 5;
        gold[1] = parseFourDigits(script, pos);
        pos += 5;
        // The AI may upgrade each of the opponent's five kinds up to capacity; for example, with
        // the player on the left and a right capacity of 3, aiUpgradeTotal becomes 15.
        aiUpgradeTotal = 0;
        aiUpgradeIndex = 0;
        int leftCapacity = digitValue(script.charAt(pos++));
        ++pos;
        int rightCapacity = digitValue(script.charAt(pos++));
        ++pos;

        int i;
        for(i = 0; i < 5; ++i) {
            unitCapacity[i] = leftCapacity;
            if(!playerLeft) {
                aiUpgradeTotal += leftCapacity;
            }
        }

        for(; i < 10; ++i) {
            unitCapacity[i] = rightCapacity;
            if(playerLeft) {
                aiUpgradeTotal += rightCapacity;
            }
        }

        // Four hit point fields follow and the reads pick two of them depending on playerLeft;
        // with the player on the left, the first and fourth fields are used.
        if(playerLeft) {
            maxBaseHp[0] = parseFourDigits(script, pos);
            baseHp[0] = maxBaseHp[0];
            pos += 15;
            maxBaseHp[1] = parseFourDigits(script, pos);
            baseHp[1] = maxBaseHp[1];
            pos += 5;
        } else {
            pos += 5;
            maxBaseHp[1] = parseFourDigits(script, pos);
            baseHp[1] = maxBaseHp[1];
            pos += 5;
            maxBaseHp[0] = parseFourDigits(script, pos);
            baseHp[0] = maxBaseHp[0];
            pos += 10;
        }

        if(playerLeft) {
            pos += 5;
        }

        // Four single-digit building kinds for the AI, read from the group the position has
        // reached.
        for(i = 0; i < 4; ++i) {
            aiBuildOrder[i] = script.charAt(pos++) - '0';
        }

        if(!playerLeft) {
            pos += 5;
        }

        ++pos;
        if(playerLeft) {
            incomeAmounts[0] = parseFourDigits(script, pos);
            pos += 5;
            incomeAmounts[1] = parseFourDigits(script, pos);
            pos += 5;
            // Intervals are stored in seconds; for example, "03" becomes 3000 ms between payouts.
            incomeIntervals[0] = parseTwoDigits(script, pos) * 1000;
            pos += 3;
            incomeIntervals[1] = parseTwoDigits(script, pos) * 1000;
        } else {
            incomeAmounts[1] = parseFourDigits(script, pos);
            pos += 5;
            incomeAmounts[0] = parseFourDigits(script, pos);
            pos += 5;
            incomeIntervals[1] = parseTwoDigits(script, pos) * 1000;
            pos += 3;
            incomeIntervals[0] = parseTwoDigits(script, pos) * 1000;
        }

        pos += 3;

        // Ten unit type digits for the AI, and every upgrade level starts at 0 again.
        for(i = 0; i < 10; ++i) {
            unitTypeChoices[i] = script.charAt(pos++) - '0';
            unitCount[i] = 0;
        }

        ++pos;
        // Seconds to milliseconds; "0000" gives 0, which updateGame treats as no limit.
        timeLimit = parseFourDigits(script, pos) * 1000;
        // Difficulty sets the AI pace: levelIndex 0 gives a decision every 3000 ms and an upgrade
        // at most every 30000 ms.
        spawnPeriod = levelTimes[levelIndex];
        lastSpawnTime = 0;
        spawnInterval = levelTimes[3 + levelIndex];
        nextSpawnTime = gameTime + spawnInterval;

        // All slots start idle and empty, with no queued orders and no charge.
        for(i = 0; i < 8; ++i) {
            unitQueue[i] = 0;
            slotTask[i] = -1;
            slotBuilding[i] = 0;
            slotBusy[i] = false;
            slotCharge[i] = 0;
            slotStartTime[i] = 0;
        }

        // Frees every effect record.
        for(i = 0; i < effects.length; i += 8) {
            effects[i] = -1;
        }

        // The view starts at the player's own end: 0 for the left side, 112 for the right.
        viewY = 0;
        if(playerLeft) {
            viewX = 0;
        } else {
            viewX = 112;
        }

        menuIds = null;
        statusMessage = null;
        ownBuildingCount = 0;
        opponentBuildingCount = 0;
        nextSlotIndex = 0;

        for(i = scoreTally.length - 1; i >= 0; --i) {
            scoreTally[i] = 0;
        }

        levelStartTime = gameTime;
        // Picks the high-score record for this side, difficulty and mode, as in the recordSlot
        // example.
        recordSlot = playerLeft ? 0 : 15;
        recordSlot += levelIndex * 5 + modeIndex + 1;
        menuClosed = true;
        typedName = "";
        dirty = true;
    }

    /**
     * Clamps the scroll so the last screen of 20 lines stays full; with fewer than 20 lines the
     * first clamp goes negative and the second brings it back to 0.
     */
    private final void drawScrollText(Graphics g) {
        if(scrollOffset > briefingLines.length - 20) {
            scrollOffset = briefingLines.length - 20;
        }

        if(scrollOffset < 0) {
            scrollOffset = 0;
        }

        drawTextList(g, briefingLines, scrollOffset);
    }

    /**
     * Blank black screen with one centered message, shown while the level is loading.
     */
    private final void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        this.drawCenteredText(g, Config.getString(5), 0, 0, 176, 204);
    }

    /**
     * Shows up to 20 lines of 9 pixels from y 20, starting at the given offset; the line with
     * absolute index 0 is centered as a title, and offsets outside the array leave the row empty.
     */
    private final void drawTextList(Graphics g, String[] lines, int offset) {
        tileBackground(g, 0, 0, 176, 204);

        for(int row = 0; row < 20; ++row) {
            if(row + offset < lines.length && row + offset >= 0) {
                if(row + offset == 0) {
                    this.drawCenteredText(g, lines[row + offset], 0, 20, 176, 9);
                } else {
                    this.tools.drawText(g, 0, 4, 20 + row * 9, sprites, lines[row + offset]);
                }

                g.setColor(16711680);
            }
        }

    }

    /**
     * Wraps the two long texts to 168 pixels, leaving 4-pixel margins on the 176-pixel screen.
     */
    final void wrapHelpTexts() {
        aboutLines = Tools.wrapText(Config.getString(55), 168);
        helpLines = Tools.wrapText(Config.getString(56), 168);
    }

    /**
     * Menu state machine, run once per tick while no match is shown. Each branch reads keyAction,
     * usually clears it, and returns after switching screens.
     */
    private final void updateScreen() {
        // Caption slide (screen 25) lasts 400 ms. titleOffsetX moves 116 pixels from 29: with
        // direction -1 and 200 ms elapsed it is 29 - 58 = -29. Afterwards the new caption becomes
        // current and titleNextScreen is entered.
        if(screenId == 25) {
            int elapsed;
            if((elapsed = gameTime - titleStartTime) > 400) {
                titleImage = nextTitleImage;
                screenId = titleNextScreen;
                return;
            }

            if(-1 == titleSlideDir) {
                titleOffsetX = 29 - (116 * elapsed) / 400;
                return;
            }

            titleOffsetX = 29 + (116 * elapsed) / 400;
            return;
        }

        // Main menu: left and right cycle through the items with wrap-around and slide the
        // caption, and fire acts by comparing the chosen caption with the item texts.
        if(screenId == 16) {
            if(transitionsEnabled && null == titleImage) {
                titleImage = renderText(mainMenuItems[mainMenuCursor]);
            }

            if(keyAction == 3) {
                --mainMenuCursor;
                if(mainMenuCursor < 0) {
                    mainMenuCursor = mainMenuItems.length - 1;
                }

                if(transitionsEnabled) {
                    startTitleSlide(mainMenuItems[mainMenuCursor], -1, 0, (byte) 16);
                }
            } else if(keyAction == 4) {
                ++mainMenuCursor;
                if(mainMenuCursor >= mainMenuItems.length) {
                    mainMenuCursor = 0;
                }

                if(transitionsEnabled) {
                    startTitleSlide(mainMenuItems[mainMenuCursor], 1, 0, (byte) 16);
                }
            } else if(keyAction == 2) {
                if(9 != titleScroll) {
                    ++titleScroll;
                }
            } else if(keyAction == 1 && 0 != titleScroll) {
                --titleScroll;
            }

            if(keyAction == 9) {
                // New game: the player defaults to the left side, a banner slides in from the
                // left, and screen 23 waits for it to arrive before sliding the side name in and
                // entering side selection (24).
                if(mainMenuItems[mainMenuCursor].equals(Config.getString(0))) {
                    playerLeft = true;
                    if(transitionsEnabled) {
                        buildBanner(Config.getString(11));
                        showBanner(0, -bannerWidth, 170);
                        returnScreen = 24;
                        messageText = Config.getString(9);
                        screenId = 23;
                    } else {
                        // Without transitions the banner is placed centered at once and marked
                        // done, and side selection opens directly.
                        showBanner(0, 176 - bannerWidth >> 1, 170);
                        bannerDone = true;
                        screenId = 24;
                    }
                } else if(mainMenuItems[mainMenuCursor].equals(Config.getString(3))) {
                    setScreen((byte) 20);
                } else if(mainMenuItems[mainMenuCursor].equals(Config.getString(2))) {
                    scrollIndex = 0;
                    this.setScreen((byte) 21);
                } else if(mainMenuItems[mainMenuCursor].equals(Config.getString(4))) {
                    // Exit: the loop is stopped first so no further frames run while the
                    // application is destroyed.
                    try {
                        running = false;
                        gameThread = null;
                        War2056.getInstance().notifyDestroyed();
                    } catch(MIDletStateChangeException ex) {
                    }
                }
            }

            keyAction = 0;
            return;
        }

        if(screenId == 20 && keyAction == 9) {
            setScreen((byte) 16);
            keyAction = 0;
            return;
        }

        if(screenId == 21) {
            if(keyAction == 1) {
                --scrollIndex;
            }

            if(keyAction == 2) {
                ++scrollIndex;
            }

            if(keyAction == 9) {
                setScreen((byte) 16);
            }

            keyAction = 0;
            return;
        }

        // Screen 23 waits until the banner has finished moving before sliding in messageText and
        // continuing to returnScreen.
        if(screenId == 23) {
            if(bannerDone) {
                startTitleSlide(messageText, -1, 0, returnScreen);
                return;
            }
        } else if(screenId == 24) {
            if(keyAction != 3 && keyAction != 4) {
                if(keyAction == 9) {
                    if(transitionsEnabled) {
                        showBanner(1, bannerX, 170);
                    }

                    messageText = playerLeft ? Config.getString(9) : Config.getString(10);
                    screenId = 5;
                    keyAction = 0;
                    return;
                }
            } else {
                playerLeft = !playerLeft;
                if(transitionsEnabled) {
                    int slideDir = -1;
                    if(keyAction == 4) {
                        slideDir = 1;
                    }

                    String sideName = Config.getString(10);
                    if(playerLeft) {
                        sideName = Config.getString(9);
                    }

                    startTitleSlide(sideName, slideDir, 0, (byte) 24);
                    return;
                }
            }
        } else if(screenId == 3) {
            if(keyAction != 3 && keyAction != 4) {
                if(keyAction == 9) {
                    if(transitionsEnabled) {
                        showBanner(1, bannerX, 170);
                    }

                    messageText = difficultyNames[levelIndex];
                    screenId = 11;
                    keyAction = 0;
                    return;
                }
            } else {
                int slideDir = -1;
                if(keyAction == 3) {
                    if(2 == levelIndex) {
                        levelIndex = 0;
                    } else {
                        ++levelIndex;
                    }
                } else {
                    if(levelIndex == 0) {
                        levelIndex = 2;
                    } else {
                        --levelIndex;
                    }

                    slideDir = 1;
                }

                if(transitionsEnabled) {
                    startTitleSlide(difficultyNames[levelIndex], slideDir, 0, (byte) 3);
                    return;
                }
            }
        } else if(screenId == 10) {
            if(keyAction != 3 && keyAction != 4) {
                if(keyAction == 9) {
                    if(transitionsEnabled) {
                        showBanner(1, bannerX, 170);
                    }

                    messageText = modeNames[modeIndex];
                    this.setScreen((byte) 28);
                    keyAction = 0;
                    return;
                }
            } else {
                int slideDir = -1;
                if(keyAction == 3) {
                    if(4 == modeIndex) {
                        modeIndex = 0;
                    } else {
                        ++modeIndex;
                    }
                } else {
                    if(modeIndex == 0) {
                        modeIndex = 4;
                    } else {
                        --modeIndex;
                    }

                    slideDir = 1;
                }

                if(transitionsEnabled) {
                    startTitleSlide(modeNames[modeIndex], slideDir, 0, (byte) 10);
                    return;
                }
            }
        } else {
            // Screen 27 frees the menu images and wraps the briefing for this side and mode
            // (offset 0 or 5 plus modeIndex), then shows it on screen 17.
            if(screenId == 27) {
                screenId = 17;
                releaseImages();
                int sideOffset = playerLeft ? 0 : 5;
                briefingLines = Tools.wrapText(briefingTexts[sideOffset + modeIndex], 168);
                return;
            }

            // The level is loaded only after paint has shown the splash once (splashPending
            // cleared); then the match state begins.
            if(screenId == 19 && !splashPending) {
                startLevel();
                screenState = (byte) 14;
                screenId = 14;
                return;
            }

            // Briefing (17) and debriefing (18) scroll with up and down; fire either starts the
            // match via the splash or leaves to the stats screen through endLevel.
            if(screenId == 17 || screenId == 18) {
                if(keyAction == 1 && scrollOffset != 0) {
                    --scrollOffset;
                }

                if(keyAction == 2) {
                    ++scrollOffset;
                }

                if(keyAction == 9 && screenId == 17) {
                    screenId = 19;
                    splashPending = true;
                } else if(keyAction == 9 && screenId == 18) {
                    endLevel();
                }

                keyAction = 0;
                return;
            }

            // Banner chains: screen 5 builds the next banner and waits on screen 9, which leads
            // through 23 to difficulty selection (3); screens 11 and 12 lead to mode selection
            // (10) in the same way.
            if(screenId == 5 && bannerDone) {
                if(transitionsEnabled) {
                    buildBanner(Config.getString(51));
                    showBanner(0, -bannerWidth, 170);
                    screenId = 9;
                    return;
                }

                showBanner(0, 176 - bannerWidth >> 1, 170);
                bannerDone = true;
                screenId = 3;
                return;
            }

            if(screenId == 9 && bannerDone) {
                levelIndex = 0;
                returnScreen = 3;
                messageText = difficultyNames[0];
                screenId = 23;
                return;
            }

            if(screenId == 11 && bannerDone) {
                if(transitionsEnabled) {
                    buildBanner(Config.getString(53));
                    showBanner(0, -bannerWidth, 170);
                    screenId = 12;
                    return;
                }

                showBanner(0, 176 - bannerWidth >> 1, 170);
                bannerDone = true;
                screenId = 10;
                return;
            }

            if(screenId == 12 && bannerDone) {
                modeIndex = 0;
                returnScreen = 10;
                messageText = modeNames[0];
                screenId = 23;
                return;
            }

            if(screenId == 28 && gameTime - screenEnterTime > 1500) {
                overlayShown = false;
                screenId = 27;
            }
        }

    }

    /**
     * One match step: it checks for the end, advances build charges, income and queues, moves and
     * fights units, runs the towers and effects, and lets the AI act. It does nothing while the
     * defeat or victory message is up.
     */
    private final void updateGame() {
        if(screenId != 1 && screenId != 30) {
            // Running out of time always counts as a defeat, whatever the base hit points are.
            if(0 != timeLimit && gameTime - levelStartTime > timeLimit) {
                keyAction = 0;
                this.setScreen((byte) 1);
            }

            // Three seconds after a base falls, the player wins only if their own base still
            // stands and has at least as many hit points as the enemy base.
            if(-1 != levelEndTime && levelEndTime < gameTime) {
                int ownHp = playerLeft ? baseHp[0] : baseHp[1];
                int enemyHp = playerLeft ? baseHp[1] : baseHp[0];
                if(ownHp != 0 && ownHp >= enemyHp) {
                    this.setScreen((byte) 30);
                } else {
                    this.setScreen((byte) 1);
                }

                keyAction = 0;
                return;
            }

            // An open menu is rebuilt on every tick in the first 400 ms of each second, so it
            // reflects finished buildings, upgrades and destroyed towers.
            if(gameTime % 1000 < 400 && null != menuIds) {
                buildMenu();
                dirty = true;
            }

            // A busy slot gains one charge point whenever slotDelay has passed. After passing 100
            // the task completes and the slot frees; for example, a delay of 25 finishes in about
            // 2.5 s.
            for(int i = 0; i < 8; ++i) {
                if(slotBusy[i] && gameTime - slotStartTime[i] >= slotDelay[i]) {
                    slotStartTime[i] = gameTime;
                    ++slotCharge[i];
                    if(slotCharge[i] > 100) {
                        slotCharge[i] = 0;
                        completeSlot(i);
                        slotBusy[i] = false;
                        dirty = true;
                    }
                }
            }

            // Income is paid for every whole interval passed: with an interval of 3000 and 3040 ms
            // elapsed, one payout of amount times mines is made, and a side with no mines gains
            // nothing.
            for(int i = 0; i < 2; ++i) {
                int elapsed;
                if((elapsed = gameTime - lastIncomeTime[i]) >= incomeIntervals[i]) {
                    lastIncomeTime[i] = gameTime;
                    gold[i] += incomeAmounts[i] * mineCount[i] * (elapsed / incomeIntervals[i]);
                    dirty = true;
                }
            }

            // Every 500 ms each queue with orders hands one order to an idle building of the
            // matching kind; the gold was already paid when the order was queued.
            if(gameTime - lastQueueTime >= 500) {
                lastQueueTime = gameTime;
                for(int i = 0; i < 8; ++i) {
                    if(unitQueue[i] != 0) {
                        int freeSlot = findFreeSlot(i);
                        if(-1 != freeSlot) {
                            startSlot(freeSlot, trainTimes[i], 4 + (i & 3));
                            --unitQueue[i];
                        }
                    }
                }
            }

            // The hit flash shows for about 100 ms and then switches off; flash state 1 is cleared
            // back to -1.
            for(int i = 0; i < 280; i += 14) {
                if(unitSlots[i + 11] != -1 && gameTime - unitSlots[i + 6] > 100) {
                    unitSlots[i + 6] = gameTime;
                    if(unitSlots[i + 11] == 1) {
                        unitSlots[i + 11] = -1;
                    } else {
                        unitSlots[i + 11] = 1;
                    }
                }
            }

            // Each unit steps one position per moveIntervals[type] milliseconds; infantry (type 0)
            // stands still while its attack animation runs.
            for(int i = 0; i < 280; i += 14) {
                int type = unitSlots[i];
                if(-1 != type) {
                    if(gameTime - unitSlots[i + 3] > moveIntervals[type]) {
                        unitSlots[i + 3] = gameTime;
                        if(type != 0 || unitSlots[i + 12] == -1) {
                            ++unitSlots[i + 1];
                        }

                        // On reaching its end distance a unit leaves the field. Types 0-2 first
                        // strike the enemy base through applyDamage, infantry as one wave and the
                        // others as three; type 1 also hits the tower shield. Type 3 does its
                        // damage only through shells.
                        if(unitSlots[i + 9] <= unitSlots[i + 1]) {
                            if(type != 3) {
                                int damage = unitDamage(i, false);
                                int count;
                                if(type == 0) {
                                    count = 1;
                                } else {
                                    count = 3;
                                }

                                if(type == 1) {
                                    damageShield(damage, i < 140);
                                }

                                applyDamage(0, damage, count, 12, i < 140);
                            }

                            unitSlots[i] = -1;
                            continue;
                        }
                    }

                    // Infantry walk frames cycle 0, 1, 2, 3 every 250 ms.
                    if(type == 0) {
                        if(gameTime - unitSlots[i + 13] > 250) {
                            unitSlots[i + 13] = gameTime;
                            if(3 <= unitSlots[i + 8]) {
                                unitSlots[i + 8] = 0;
                            } else {
                                ++unitSlots[i + 8];
                            }
                        }
                    } else if(type == 3) {
                        // Artillery fires once, when it passes its fire point; the shell type
                        // equals the side's artillery level, and it starts 9 pixels below the lane
                        // at the mirrored world x.
                        int shotX = unitSlots[i + 1];
                        if(-1 != unitSlots[i + 5] && shotX >= unitSlots[i + 5]) {
                            boolean left;
                            if(!(left = i < 140)) {
                                shotX = 96 - shotX;
                            }

                            shotX += 96;
                            int shellType = left ? unitCount[3] : unitCount[8];
                            addEffect(shotX, laneY[unitSlots[i + 2]] + 9, shellType, 0, left, false);
                            unitSlots[i + 5] = -1;
                        }
                    }

                    // After an attack, frame 0 turns into frame 1 after 100 ms; after another 100
                    // ms scheduleAttack resets it to -1 and picks the next attack time.
                    if(unitSlots[i + 12] != -1) {
                        if(gameTime - unitSlots[i + 4] > 100) {
                            unitSlots[i + 4] = gameTime;
                            if(unitSlots[i + 12] == 1) {
                                scheduleAttack(i, false);
                            } else {
                                unitSlots[i + 12] = 1;
                            }
                        }
                    } else if(gameTime >= unitSlots[i + 4]) {
                        if(tryAttack(i, false)) {
                            unitSlots[i + 12] = 0;
                            unitSlots[i + 4] = gameTime;
                        } else {
                            scheduleAttack(i, false);
                        }
                    }
                }
            }

            // Units face to face in a lane fight separately from the ranged attacks above.
            updateLanes();

            // Towers follow the same attack cycle as units, but only while their tower is
            // standing.
            for(int i = 0; i < 2; ++i) {
                if(towerState[i] != -1) {
                    if(gameTime - towerNextTime[i] > 100) {
                        towerNextTime[i] = gameTime;
                        if(towerState[i] == 1) {
                            scheduleAttack(i, true);
                            towerState[i] = -1;
                        } else {
                            towerState[i] = 1;
                        }
                    }
                } else if(gameTime >= towerNextTime[i] && towerBuilt[i]) {
                    if(tryAttack(i, true)) {
                        towerState[i] = 0;
                    } else {
                        scheduleAttack(i, true);
                    }
                }
            }

            // Shells fall at one pixel per 15 ms from their start height and explode at y 100 or
            // lower on screen. For example, a start height of 80 hits after 300 ms, dealing
            // shellDamages[type] split over type+1 pieces.
            for(int i = effects.length - 8; i >= 0; i -= 8) {
                if(-1 != effects[i]) {
                    int elapsed = gameTime - effects[i + 4];
                    if(8 > effects[i]) {
                        int height;
                        if((height = effects[i + 2] + elapsed / 15) >= 100) {
                            int shellType = effects[i];
                            boolean owner = effects[i + 5] != 0;
                            applyDamage(i, shellDamages[shellType], shellType + 1, 8, owner);
                            effects[i] = -1;
                        } else {
                            effects[i + 3] = height;
                        }
                    } else if(elapsed > 0 && elapsed > 120) {
                        effects[i + 4] = gameTime;
                        int frame;
                        if((frame = effects[i + 3]) == effects[i + 6]) {
                            int effType;
                            // Damage-carrying effects (8 and 12) apply their share to the
                            // owner-side base at the end of the animation, never below 0; type 8
                            // also hits the tower shield.
                            if((effType = effects[i + 0]) == 8 || effType == 12) {
                                int side = effects[i + 5];
                                int damage = effects[i + 7];
                                int hp;
                                if((hp = baseHp[side]) < damage) {
                                    baseHp[side] = 0;
                                } else {
                                    baseHp[side] = hp - damage;
                                }

                                if(effType == 8) {
                                    damageShield(damage, effects[i + 5] != 0);
                                }
                            }

                            effects[i] = -1;
                        } else {
                            effects[i + 3] = frame + 1;
                        }
                    }
                }
            }

            // The AI acts at most once per spawnPeriod.
            if(gameTime - lastSpawnTime > spawnPeriod) {
                lastSpawnTime = gameTime;
                spawnAiUnits();
            }

        }
    }

    /**
     * Handles input on match screens and their overlays, and on the post-match screens. Key 7
     * opens the quit dialog and key 9 pauses; both remember the screen to return to.
     */
    private final void handleGameInput() {
        if(screenId == 8 || screenId == 14) {
            if(keyAction == 10) {
                this.showSummary((byte) 22, screenId, Config.getString(67), Config.getString(8), Config.getString(7));
                keyAction = 0;
            } else if(keyAction == 11) {
                returnScreen = screenId;
                screenId = 0;
                keyAction = 0;
            }
        }

        // While the view is sliding, all other match input is ignored.
        if(screenId == 8) {
            updateSlide();
            return;
        }

        // Defeat and victory messages ignore fire for their first 2000 ms, so a key still held
        // from the fight does not skip them.
        if(screenId == 1 && keyAction == 9 && gameTime - screenEnterTime > 2000) {
            releaseImages();
            this.setScreen((byte) 16);
            keyAction = 0;
            return;
        }

        if(screenId == 30 && keyAction == 9 && gameTime - screenEnterTime > 2000) {
            int sideOffset = playerLeft ? 10 : 15;
            briefingLines = Tools.wrapText(briefingTexts[sideOffset + modeIndex], 168);
            this.setScreen((byte) 18);
            keyAction = 0;
            return;
        }

        if(screenId == 14) {
            // With the menu closed, fire or star opens the menu for the selected slot, and
            // directions move the slot cursor.
            if(menuClosed) {
                if(keyAction == 9 || keyAction == 12) {
                    menuScroll = 0;
                    menuCursor = 0;
                    buildMenu();
                    keyAction = 0;
                    dirty = true;
                    return;
                }

                if(playerLeft) {
                    if(keyAction == 3) {
                        if(cursorLane == 0) {
                            cursorLane = 1;
                        } else if(cursorLane == 2) {
                            cursorLane = 3;
                        } else if(cursorLane == 1) {
                            cursorLane = 0;
                        } else if(cursorLane == 3) {
                            cursorLane = 2;
                        }

                        keyAction = 0;
                        return;
                    }

                    // Pressing toward the enemy from an outer slot (1 or 3) starts scrolling the
                    // view instead of moving the cursor; keyAction is not cleared, so holding the
                    // key keeps the scroll going.
                    if(keyAction == 4) {
                        if(cursorLane == 0) {
                            cursorLane = 1;
                            keyAction = 0;
                            return;
                        }

                        if(cursorLane == 2) {
                            cursorLane = 3;
                            keyAction = 0;
                            return;
                        }

                        if(cursorLane == 1 || cursorLane == 3) {
                            this.startSlide(4);
                            return;
                        }
                    } else {
                        if(keyAction == 2) {
                            // Up and down swap rows by adding or subtracting 2 modulo 4: slot 1
                            // becomes 3 and slot 3 becomes 1.
                            cursorLane = cursorLane + 2 & 3;
                            keyAction = 0;
                            return;
                        }

                        if(keyAction == 1) {
                            cursorLane = cursorLane - 2 & 3;
                            keyAction = 0;
                            return;
                        }
                    }
                } else {
                    if(keyAction == 4) {
                        if(cursorLane == 0) {
                            cursorLane = 1;
                        } else if(cursorLane == 2) {
                            cursorLane = 3;
                        } else if(cursorLane == 1) {
                            cursorLane = 0;
                        } else if(cursorLane == 3) {
                            cursorLane = 2;
                        }

                        keyAction = 0;
                        return;
                    }

                    if(keyAction == 3) {
                        if(cursorLane == 1) {
                            cursorLane = 0;
                            keyAction = 0;
                            return;
                        }

                        if(cursorLane == 3) {
                            cursorLane = 2;
                            keyAction = 0;
                            return;
                        }

                        if(cursorLane == 0 || cursorLane == 2) {
                            this.startSlide(3);
                            return;
                        }
                    } else {
                        if(keyAction == 2) {
                            cursorLane = cursorLane + 2 & 3;
                            keyAction = 0;
                            return;
                        }

                        if(keyAction == 1) {
                            cursorLane = cursorLane - 2 & 3;
                            keyAction = 0;
                            return;
                        }
                    }
                }
            } else {
                // With the menu open, left and right move within the four-item window and scroll
                // it at the edges, without going past the first or last item.
                if(keyAction == 3) {
                    if(menuScroll != 0 && menuCursor == 0) {
                        --menuScroll;
                    } else if(menuCursor != 0) {
                        --menuCursor;
                    }

                    keyAction = 0;
                    dirty = true;
                    return;
                }

                if(keyAction == 4) {
                    if(menuScroll + menuCursor != menuIds.length - 1 && menuCursor == 3) {
                        ++menuScroll;
                    } else if(menuScroll + menuCursor != menuIds.length - 1 && menuCursor != 3) {
                        ++menuCursor;
                    }

                    keyAction = 0;
                    dirty = true;
                    return;
                }

                if(keyAction == 9) {
                    purchaseSelected();
                    keyAction = 0;
                    dirty = true;
                    return;
                }

                // Star or up closes the menu without buying anything.
                if(keyAction == 12 || keyAction == 1) {
                    menuClosed = true;
                    menuIds = null;
                    keyAction = 0;
                    dirty = true;
                    return;
                }
            }
        } else {
            if(screenId == 4 && keyAction == 9) {
                rankNames = null;
                rankScores = null;
                releaseImages();
                this.setScreen((byte) 16);
                keyAction = 0;
                return;
            }

            // Confirming the stats screen inserts the score into the high-score table if it
            // qualifies.
            if(screenId == 2 && keyAction == 9) {
                prepareRankings();
                return;
            }

            if(screenId == 0 && keyAction == 9) {
                screenId = returnScreen;
                keyAction = 0;
                return;
            }

            // Summary dialog: up selects the first line and down the second. Fire on the first
            // line resumes the saved screen; on the second it quits to the main menu only for
            // reason 22.
            if(screenId == 6) {
                if(keyAction == 1 || keyAction == 5 || keyAction == 6) {
                    summaryChoice = 0;
                    return;
                }

                if(keyAction == 2 || keyAction == 7 || keyAction == 8) {
                    summaryChoice = 1;
                    return;
                }

                if(keyAction == 9) {
                    if(summaryChoice == 0) {
                        screenId = returnScreen;
                        keyAction = 0;
                        return;
                    }

                    if(endReason == 22) {
                        releaseImages();
                        this.setScreen((byte) 16);
                        keyAction = 0;
                        return;
                    }
                }
            } else if(screenId == 29) {
                handleCharInput();
            }
        }

    }

    /**
     * Starts or restarts a view scroll: target 4 scrolls right, 3 scrolls left and 0 stops; it
     * switches to the scrolling screen 8.
     */
    final void startSlide(int target) {
        if(target == 4) {
            slideDirection = 1;
        }

        if(target == 3) {
            slideDirection = -1;
        }

        if(target == 0) {
            slideDirection = 0;
        }

        slideStart = gameTime;
        slideOffset = 0;
        slideTarget = target;
        screenId = 8;
    }

    /**
     * The scroll goes on only while the same key action stays held; a change, including release to
     * 0, restarts with the new target, and target 0 means no movement.
     */
    final void updateSlide() {
        if(keyAction != slideTarget) {
            startSlide(keyAction);
            return;
        }

        int elapsed = gameTime - slideStart;
        // Because slideOffset itself grows with elapsed time, each step moves
        // elapsed²*direction/8000 pixels and the scroll speeds up; after 200 ms a step moves
        // 40000/8000 = 5 pixels.
        slideOffset = elapsed * slideDirection;
        int newViewX;
        // At either end the view clamps and stops. The match screen returns only at the player's
        // own end; at the other end screen 8 remains and only scrolling back is possible.
        if((newViewX = viewX + elapsed * slideOffset / 8000) > 112) {
            newViewX = 112;
            startSlide(0);
            if(!playerLeft) {
                screenId = 14;
            }
        } else if(newViewX < 0) {
            newViewX = 0;
            startSlide(0);
            if(playerLeft) {
                screenId = 14;
            }
        }

        viewX = newViewX;
    }

    /**
     * Reports whether any slot of the given side holds a building of the given kind; true selects
     * the left side.
     */
    private final boolean hasSlotType(int type, boolean side) {
        int base = side ? 0 : 4;

        for(int i = 0; i < 4; ++i) {
            if(slotBuilding[base + i] == type) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws up to three nested rectangles: the outer border, a second one 1 pixel inside and a
     * third 2 pixels inside, each switched on by its flag.
     */
    final void drawFrame(Graphics g, int x, int y, int w, int h, boolean drawBorder, boolean drawShadow, boolean drawInner) {
        g.setColor(10866562);
        if(drawShadow) {
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }

        g.setColor(9544826);
        if(drawBorder) {
            g.drawRect(x, y, w - 1, h - 1);
        }

        if(drawInner) {
            g.drawRect(x + 2, y + 2, w - 2, h - 2);
        }

    }

    /**
     * Red variant of drawFrame, with slightly different inset sizes; drawSummary uses it to mark
     * the selected row.
     */
    final void drawFrameAlt(Graphics g, int x, int y, int w, int h, boolean drawBorder, boolean drawShadow, boolean drawInner) {
        g.setColor(16711680);
        if(drawShadow) {
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
        }

        g.setColor(12582912);
        if(drawBorder) {
            g.drawRect(x, y, w, h);
        }

        if(drawInner) {
            g.drawRect(x + 2, y + 2, w - 4, h - 4);
        }

    }

    /**
     * Centers text in the box; for example, 40-pixel text in a 176-pixel box starts at x + 68, and
     * the line is centered vertically using textHeight.
     */
    final void drawCenteredText(Graphics g, String text, int x, int y, int w, int h) {
        this.tools.drawText(g, 0, x + (w - Tools.textWidth(text) >> 1), y + (h - textHeight >> 1), sprites, text);
    }

    final void drawText(Graphics g, String text, int x, int y) {
        this.tools.drawText(g, 0, x, y, sprites, text);
    }

    /**
     * Right-aligns text so it ends at x.
     */
    final void drawRightText(Graphics g, String text, int x, int y) {
        this.tools.drawText(g, 0, x - Tools.textWidth(text), y, sprites, text);
    }

    final void drawSpriteCentered(Graphics g, int spriteId, int x, int y, int w, int h) {
        Glyph dim = sprites[spriteId];
        drawSprite(g, spriteId, x + (w - dim.width >> 1), y + (h - dim.height >> 1));
    }

    /**
     * Draws a slot as a 46 by 26 diamond tile. The optional outline is split into back and front
     * edges, with the building sprite between them, so the building appears to stand inside the
     * outline.
     */
    final void drawUnitSlot(Graphics g, int slotId, int x, int y, boolean drawBorder) {
        int building = slotBuilding[slotId];
        drawSprite(g, 0, x, y);
        if(drawBorder) {
            if(playerLeft) {
                g.setColor(0, glowLevel, 0);
            } else {
                g.setColor(glowLevel, 0, 0);
            }

            g.drawLine(x + 23, y, x + 46, y + 13);
            g.drawLine(x, y + 13, x + 23, y);
        }

        if(building != 0) {
            byte type = slotSpriteIds[building - 1];
            if(slotId > 3) {
                type = slotSpriteIds[building - 1 + 4];
            }

            // The building is centered on the 48-pixel tile and its foot is placed 23 pixels below
            // the tile top.
            drawSprite(g, type, x + (48 - sprites[type].width >> 1), y - sprites[type].height + 30 - 7);
        }

        if(drawBorder) {
            g.drawLine(x + 23, y + 26, x, y + 13);
            g.drawLine(x + 46, y + 13, x + 23, y + 26);
            g.drawLine(x + 23, y + 26 + 1, x, y + 13 + 1);
            g.drawLine(x + 46, y + 13 + 1, x + 23, y + 26 + 1);
        }

        int task = slotTask[slotId];
        // A blinking construction icon appears only on the player's own empty slots while a build
        // task (0-3) runs, and only while the match is running or scrolling.
        if(building == 0 && task <= 3 && task >= 0 && playerLeft == slotId < 4 && gameTime % 1000 > 500 && (screenId == 14 || screenId == 8)) {
            drawSprite(g, 155, x + 15, y + 6);
        }

    }

    /**
     * Clips to the sprite's box so only its region of the sheet shows, then restores the
     * full-screen clip. Returns the width so text can advance by it.
     */
    final int drawSprite(Graphics g, int idx, int x, int y) {
        Glyph dim = sprites[idx];
        g.setClip(x, y, dim.width, dim.height);
        this.tools.drawTile(g, idx, x, y, 0);
        g.setClip(0, 0, 176, 204);
        return dim.width;
    }

    /**
     * Draws the whole sprite sheet shifted so the region lands at x,y; the visible part depends
     * only on the clip the caller set, which is how the bars are cut to length.
     */
    final void drawSpriteAt(Graphics g, int idx, int x, int y, int anchor) {
        Glyph frame = sprites[idx];
        g.drawImage(spriteSheet, x - frame.srcX, y - frame.srcY, 0);
    }

    /**
     * Opens the two-line dialog (screen 6). Null lines are replaced by default texts, and the
     * first line starts selected.
     */
    final void showSummary(byte reason, byte previousScreen, String title, String line1, String line2) {
        if(null == line1) {
            line1 = Config.getString(19);
        }
        if(null == line2) {
            line2 = Config.getString(20);
        }

        endReason = reason;
        returnScreen = previousScreen;
        summaryHeader = title;
        summaryLine1 = line1;
        summaryLine2 = line2;
        summaryChoice = 0;
        screenId = 6;
    }

    /**
     * The dialog is as wide as its widest text plus 20 pixels, centered, with a 20-pixel title row
     * and two choice rows at y 59 and 79; the selected choice is outlined.
     */
    private final void drawSummary(Graphics g) {
        g.setClip(0, 0, 176, 204);
        int w = Tools.textWidth(summaryHeader);
        int line1W = Tools.textWidth(summaryLine1);
        int line2W = Tools.textWidth(summaryLine2);
        if(w < line1W) {
            w = line1W;
        }
        if(w < line2W) {
            w = line2W;
        }
        w += 20;
        int x = 176 - w >> 1;
        g.setColor(0);
        g.fillRect(x, 39, w, 60);
        drawFrame(g, x, 39, w, 20, true, true, true);
        drawFrame(g, x, 57, w, 22, true, true, true);
        drawFrame(g, x, 77, w, 22, true, true, true);
        drawFrame(g, x, 39, w, 60, true, true, false);
        drawCenteredText(g, summaryHeader, x, 39, w, 20);
        drawCenteredText(g, summaryLine1, x, 59, w, 20);
        drawCenteredText(g, summaryLine2, x, 79, w, 20);
        if(summaryChoice == 0) {
            drawFrameAlt(g, x + 2, 59, w - 4, 18, true, true, true);
        } else {
            drawFrameAlt(g, x + 2, 79, w - 4, 18, true, true, true);
        }

    }

    /**
     * One-line box 15 pixels high, as wide as the text plus 20 pixels and centered horizontally.
     */
    private final void drawMessageBox(Graphics g, String text) {
        g.setClip(0, 0, 176, 204);
        int w = Tools.textWidth(text) + 20;
        int x = (176 - w) / 2;
        g.setColor(0);
        g.fillRect(x, 61, w, 15);
        drawFrame(g, x, 61, w, 15, false, true, true);
        drawCenteredText(g, text, x, 61, w, 15);
    }

    /**
     * Draws the name box only once per nameDirty, so later frames do not repaint it.
     */
    private final void drawNameInput(Graphics g) {
        if(nameDirty) {
            nameDirty = false;
            int w = Tools.textWidth(pendingName) + 20;
            int x = (176 - w) / 2;
            g.setColor(0);
            g.fillRect(x, 82, w, 20);
            g.setColor(10866562);
            g.fillRect(x, 102, w, 20);
            drawFrame(g, x, 82, w, 20, false, true, true);
            drawFrame(g, x, 100, w, 22, false, false, true);
            drawFrame(g, x, 82, w, 40, true, false, false);
            drawCenteredText(g, pendingName, x, 82, w, 20);
            drawCenteredText(g, Config.getString(1), (176 - w) / 2, 102, w, 20);
        }
    }

    /**
     * Returns the random value or its negation; callers take it modulo a bound to get an offset
     * from 0 up to the bound.
     */
    static final int randomPositive() {
        int value = random.nextInt();
        if(value > 0) {
            return value;
        } else {
            return -value;
        }
    }

    /**
     * Picks a unit's body sprite by side and type; infantry uses its attack pose (30 or 25) while
     * attacking, otherwise a walk frame (26-29 left, 21-24 right).
     */
    final int unitSprite(int slot) {
        int type = unitSlots[slot];
        if(slot < 140) {
            if(type == 0) {
                if(-1 != unitSlots[slot + 12]) {
                    return 30;
                } else {
                    return 26 + unitSlots[slot + 8];
                }
            } else if(type == 1) {
                return 14;
            } else if(type == 2) {
                return 13;
            } else {
                return 15;
            }
        } else if(type == 0) {
            if(-1 != unitSlots[slot + 12]) {
                return 25;
            } else {
                return 21 + unitSlots[slot + 8];
            }
        } else if(type == 1) {
            return 19;
        } else if(type == 2) {
            return 18;
        } else {
            return 20;
        }
    }

    /**
     * Spreads count effects at random points in a w by h box centered on cx,cy. count, w and h
     * must be positive, because they are used as divisor and modulo.
     */
    final void spawnWave(int cx, int cy, int w, int h, int count, int attackType, int totalDamage, boolean targetLeft) {
        if(attackType == 11) {
            for(int i = 0; i < count; ++i) {
                addEffect(cx - (w >> 1) + randomPositive() % w, cy - (h >> 1) + randomPositive() % h, attackType, 0, targetLeft, true);
            }
        } else {
            // Damage is split evenly and the last piece gets the remainder, so the pieces add up
            // to the total; for example, 100 over 3 gives 33, 33 and 34.
            int dmgPerUnit = totalDamage / count;

            for(int i = 0; i < count - 1; ++i) {
                addEffect(cx - (w >> 1) + randomPositive() % w, cy - (h >> 1) + randomPositive() % h, attackType, dmgPerUnit, targetLeft, true);
                totalDamage -= dmgPerUnit;
            }

            addEffect(cx - (w >> 1) + randomPositive() % w, cy - (h >> 1) + randomPositive() % h, attackType, totalDamage, targetLeft, true);
        }
    }

    /**
     * Fills the first free record from the end. If all 24 are busy the effect is silently dropped.
     */
    final void addEffect(int cx, int cy, int attackType, int data, boolean owner, boolean useRandomDelay) {
        for(int i = effects.length - 8; i >= 0; i -= 8) {
            if(-1 == effects[i]) {
                if(!useRandomDelay) {
                    effects[i + 4] = gameTime;
                } else {
                    // Effects other than type 9 start up to 500 ms late at random; types 9 and 10
                    // last 2 frames and the rest 6. Only types 8 and 12 keep a damage value.
                    int frameCount = 6;
                    int startTime = gameTime;
                    if(attackType != 9) {
                        startTime += randomPositive() % 500;
                    }

                    if(attackType == 10 || attackType == 9) {
                        frameCount = 2;
                    }

                    effects[i + 4] = startTime;
                    effects[i + 3] = -1;
                    effects[i + 6] = frameCount;
                    if(attackType == 8 || attackType == 12) {
                        effects[i + 7] = data;
                    }
                }

                effects[i + 5] = owner ? 1 : 0;
                effects[i + 0] = attackType;
                effects[i + 1] = cx;
                effects[i + 2] = cy;
                return;
            }
        }

    }

    /**
     * Places a new unit in the first free record of its side (10 per side); if all are taken, the
     * trained unit is lost.
     */
    final void spawnUnit(boolean left, int type) {
        int base = 0;
        if(!left) {
            base = 140;
        }

        for(int n = 0; n < 10; ++n) {
            if(unitSlots[base + 0] == -1) {
                unitSlots[base + 0] = type;
                int lane = randomPositive() % 3;
                int width = 23;
                // Type 3 starts 119 positions behind its base and ends at 204 (both shifted by 23
                // on the right side), and fires at a random point from 96 to 167.
                int startPos = -119;
                int endPos = 204;
                if(!left) {
                    startPos += 23;
                    endPos += 23;
                }

                if(type == 3) {
                    unitSlots[base + 5] = 96 + randomPositive() % 72;
                } else if(type == 2) {
                    // Type 2 uses lanes 3-5 and stops at 96, or at 76 on the left side, with a
                    // width of 20.
                    lane += 3;
                    endPos = 96;
                    if(left) {
                        endPos -= 20;
                    }

                    width = 20;
                } else if(type != 3) {
                    // Types 0 and 1 walk from 0 to 96, shortened by their width on one side so
                    // both armies meet at the same point: infantry uses lanes 9-11 and width 8,
                    // type 1 uses lanes 6-8 and width 16.
                    startPos = 0;
                    endPos = 96;
                    if(type == 0) {
                        lane += 9;
                        if(left) {
                            endPos -= 8;
                        } else {
                            startPos += 8;
                        }

                        width = 8;
                        unitSlots[base + 8] = 0;
                    }

                    if(type == 1) {
                        lane += 6;
                        if(left) {
                            endPos -= 16;
                        } else {
                            startPos += 16;
                        }

                        width = 16;
                    }
                }

                unitSlots[base + 1] = startPos;
                unitSlots[base + 2] = lane;
                unitSlots[base + 3] = gameTime;
                // Starting hit points depend on the side's current level for this type; for
                // example, type 1 at level 1 gets unitHealth[6] = 150.
                int level = left ? unitCount[type] : unitCount[type + 5];
                int health = unitHealth[type + level * 5];
                unitSlots[base + 7] = health;
                unitSlots[base + 9] = endPos;
                unitSlots[base + 10] = width;
                unitSlots[base + 11] = -1;
                unitSlots[base + 4] = gameTime + randomPositive() % 500;
                unitSlots[base + 12] = -1;
                scheduleAttack(base, false);
                return;
            }

            base += 14;
        }

    }

    /**
     * Picks the next attack time from the upgrade level; for a tower, index is the side 0 or 1.
     * Level 0 gives 3000 ms plus 0-1499 ms at random.
     */
    static final void scheduleAttack(int index, boolean tower) {
        int sideOffset = index < 140 ? 0 : 5;
        int type = unitSlots[index];
        if(tower) {
            int level = unitCount[4 + index * 5];
            towerNextTime[index] = gameTime + attackDelays[level] + randomPositive() % attackJitter[level];
            return;
        }

        int level = unitCount[sideOffset + type];
        unitSlots[index + 4] = gameTime + attackDelays[level] + randomPositive() % attackJitter[level];
        unitSlots[index + 12] = -1;
    }

    /**
     * Switches to the caption slide (screen 25), which enters nextScreen when it ends.
     */
    final void startTitleSlide(String text, int direction, int unused, byte nextScreen) {
        if(transitionsEnabled) {
            nextTitleImage = renderText(text);
            titleSlideDir = direction;
            titleStartTime = gameTime;
        }

        titleNextScreen = nextScreen;
        screenId = 25;
    }

    /**
     * Renders a caption once into a black 116 by 5 image, so it can slide by image position alone.
     */
    final Image renderText(String text) {
        Image image = Image.createImage(116, 5);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 116, 5);
        this.tools.drawCenteredText(g, 0, 0, 0, 116, 5, text);
        return image;
    }

    /**
     * Builds the banner from repeated middle sprite 89 with end caps 88 and 90, as wide as the
     * text plus 12 pixels. The old banner is dropped and memory collected first.
     */
    final void buildBanner(String text) {
        banner = null;
        Runtime.getRuntime().gc();
        int h = sprites[88].height;
        int width = Tools.textWidth(text) + 12;
        banner = Image.createImage(width, h);
        Graphics g = banner.getGraphics();

        for(int x = 0; x < width; ++x) {
            drawSprite(g, 89, x, 0);
        }

        this.drawSprite(g, 88, 0, 0);
        this.drawSprite(g, 90, width - 3, 0);
        this.drawCenteredText(g, text, 0, 0, width, h);
        bannerWidth = width;
    }

    /**
     * Direction 0 slides in from bannerStartX to the centered position over 400 ms, and direction
     * 1 slides out to the left over the same distance. For example, with width 60 the center is
     * 58, so from -60 it has reached -1 after 200 ms.
     */
    final void drawBanner(Graphics g) {
        g.drawImage(banner, bannerX, bannerY, 0);
        if(!bannerDone) {
            int elapsed;
            if((elapsed = gameTime - bannerStartTime) > 400) {
                bannerDone = true;
                if(bannerDir == 0) {
                    bannerX = 176 - bannerWidth >> 1;
                }

                if(bannerDir == 1) {
                    bannerX = -bannerWidth;
                    return;
                }

            } else {
                if(bannerDir == 0) {
                    bannerX = bannerStartX + ((176 - bannerWidth >> 1) + bannerWidth) * elapsed / 400;
                    return;
                }

                if(bannerDir == 1) {
                    bannerX = bannerStartX - ((176 - bannerWidth >> 1) + bannerWidth) * elapsed / 400;
                }
            }
        }

    }

    /**
     * Starts a banner slide at the given x and y and makes the banner overlay visible.
     */
    final void showBanner(int direction, int startX, int y) {
        bannerDir = direction;
        bannerStartX = startX;
        if(direction == 0 || 1 == direction) {
            bannerY = y;
            bannerX = startX;
        }

        bannerDone = false;
        bannerStartTime = gameTime;
        overlayShown = true;
    }

    /**
     * Fills the menu arrays for the selected slot. An empty slot lists the buildable kinds; kinds
     * 1-3 offer their units and selling; kind 4 offers upgrades, the tower and selling. An empty
     * slot with a running build task gets no menu and the menu stays closed.
     */
    final void buildMenu() {
        int base = playerLeft ? 0 : 4;
        statusMessage = null;
        int level;
        if((level = slotBuilding[base + cursorLane]) == 0) {
            if(-1 != slotTask[base + cursorLane]) {
                return;
            }

            int side = playerLeft ? 0 : 1;
            int count = slotCountPerSide[side];
            menuIds = new int[count];
            menuTextIds = new int[count];
            menuLabels = new String[count];
            int item = 0;
            int ownedBase = playerLeft ? 0 : 4;
            if(slotOwned[ownedBase]) {
                menuIds[item] = 0;
                menuTextIds[item] = playerLeft ? 40 : 31;
                menuLabels[item++] = Config.getString(13) + " (" + itemCosts[0] + ")";
            }

            if(slotOwned[ownedBase + 1]) {
                menuIds[item] = 1;
                menuTextIds[item] = playerLeft ? 41 : 32;
                menuLabels[item++] = Config.getString(14) + " (" + itemCosts[1] + ")";
            }

            if(slotOwned[ownedBase + 2]) {
                menuIds[item] = 2;
                menuTextIds[item] = playerLeft ? 42 : 33;
                menuLabels[item++] = Config.getString(15) + " (" + itemCosts[2] + ")";
            }

            if(slotOwned[ownedBase + 3]) {
                menuIds[item] = 3;
                menuTextIds[item] = playerLeft ? 43 : 34;
                menuLabels[item] = Config.getString(16) + " (" + itemCosts[3] + ")";
            }
        } else if(1 == level) {
            menuIds = new int[2];
            menuTextIds = new int[2];
            menuLabels = new String[2];
            menuIds[0] = 4;
            menuIds[1] = 8;
            menuTextIds[0] = playerLeft ? 46 : 37;
            menuTextIds[1] = playerLeft ? 40 : 31;
            menuLabels[0] = Config.getString(21) + " (" + unitCosts[0] + ")";
            menuLabels[1] = Config.getString(17) + " (" + refundAmounts[0] + ")";
        } else if(2 == level) {
            menuIds = new int[2];
            menuTextIds = new int[2];
            menuLabels = new String[2];
            menuIds[0] = 5;
            menuIds[1] = 9;
            menuTextIds[0] = playerLeft ? 45 : 36;
            menuTextIds[1] = playerLeft ? 41 : 32;
            menuLabels[0] = Config.getString(22) + " (" + unitCosts[1] + ")";
            menuLabels[1] = Config.getString(17) + " (" + refundAmounts[1] + ")";
        } else if(3 == level) {
            menuIds = new int[3];
            menuTextIds = new int[3];
            menuLabels = new String[3];
            menuIds[0] = 6;
            menuIds[1] = 7;
            menuIds[2] = 10;
            menuTextIds[0] = playerLeft ? 47 : 38;
            menuTextIds[1] = playerLeft ? 48 : 39;
            menuTextIds[2] = playerLeft ? 42 : 33;
            menuLabels[0] = Config.getString(23) + " (" + unitCosts[2] + ")";
            menuLabels[1] = Config.getString(24) + " (" + unitCosts[3] + ")";
            menuLabels[2] = Config.getString(17) + " (" + refundAmounts[2] + ")";
        } else if(4 == level) {
            // The item count is worked out first to size the arrays, and the fill loop below
            // repeats the same conditions in the same order; the two must stay in step.
            int count = 1;
            int idx = playerLeft ? 0 : 4;
            boolean idle;
            if(idle = (-1 == slotTask[idx + cursorLane])) {
                int side = playerLeft ? 0 : 1;
                if(!towerBuilt[side]) {
                    // A destroyed tower resets its level to 0, so the menu offers building it
                    // again at priceTable[4].
                    unitCount[side * 5 + 4] = 0;
                }

                idx = playerLeft ? 0 : 5;
                // An upgrade is listed only if the building that trains that unit exists and the
                // level is below capacity; its id encodes kind and level, for example kind 1 at
                // level 1 gives 13 + 5 = 18.
                if(hasSlotType(1, playerLeft) && unitCapacity[idx] != unitCount[idx]) {
                    ++count;
                }

                if(hasSlotType(2, playerLeft) && unitCapacity[idx + 1] != unitCount[idx + 1]) {
                    ++count;
                }

                if(hasSlotType(3, playerLeft)) {
                    if(unitCapacity[idx + 2] != unitCount[idx + 2]) {
                        ++count;
                    }

                    if(unitCapacity[idx + 3] != unitCount[idx + 3]) {
                        ++count;
                    }
                }

                if(unitCapacity[idx + 4] != unitCount[idx + 4]) {
                    ++count;
                }
            }

            menuIds = new int[count];
            menuTextIds = new int[count];
            menuLabels = new String[count];
            int item = 0;
            if(idle) {
                if(hasSlotType(1, playerLeft) && unitCapacity[idx] != unitCount[idx]) {
                    menuIds[0] = 12 + unitCount[idx] * 5;
                    menuTextIds[0] = playerLeft ? 46 : 37;
                    menuLabels[0] = Config.getString(18) + " (" + priceTable[unitCount[idx] * 5] + ")";
                    item = 1;
                }

                if(hasSlotType(2, playerLeft) && unitCapacity[idx + 1] != unitCount[idx + 1]) {
                    menuIds[item] = 13 + unitCount[idx + 1] * 5;
                    menuTextIds[item] = playerLeft ? 45 : 36;
                    menuLabels[item++] = Config.getString(18) + " (" + priceTable[unitCount[idx + 1] * 5 + 1] + ")";
                }

                if(hasSlotType(3, playerLeft)) {
                    if(unitCapacity[idx + 2] != unitCount[idx + 2]) {
                        menuIds[item] = 14 + unitCount[idx + 2] * 5;
                        menuTextIds[item] = playerLeft ? 47 : 38;
                        menuLabels[item++] = Config.getString(18) + " (" + priceTable[unitCount[idx + 2] * 5 + 2] + ")";
                    }

                    if(unitCapacity[idx + 3] != unitCount[idx + 3]) {
                        menuIds[item] = 15 + unitCount[idx + 3] * 5;
                        menuTextIds[item] = playerLeft ? 48 : 39;
                        menuLabels[item++] = Config.getString(18) + " (" + priceTable[unitCount[idx + 3] * 5 + 3] + ")";
                    }
                }

                if(unitCapacity[idx + 4] != unitCount[idx + 4]) {
                    menuIds[item] = 16 + unitCount[idx + 4] * 5;
                    menuTextIds[item] = playerLeft ? 44 : 35;
                    int towerLevel;
                    if((towerLevel = unitCount[idx + 4]) == 0) {
                        menuLabels[item++] = Config.getString(27) + " (" + priceTable[4] + ")";
                    } else {
                        menuLabels[item++] = Config.getString(18) + " (" + priceTable[towerLevel * 5 + 4] + ")";
                    }
                }
            }

            // Selling a kind-4 building is always the last item, and while an upgrade is running
            // it is the only one.
            menuIds[item] = 11;
            menuTextIds[item] = playerLeft ? 43 : 34;
            menuLabels[item] = Config.getString(17) + " (" + refundAmounts[3] + ")";
        }

        menuClosed = false;
    }

    /**
     * Carries out the highlighted item for the player's side; when gold is short it only sets
     * statusMessage.
     */
    final void purchaseSelected() {
        int base = playerLeft ? 0 : 4;
        int item = menuIds[menuScroll + menuCursor];
        int side = playerLeft ? 0 : 1;
        if(item <= 3) {
            int cost = itemCosts[item];
            if(gold[side] >= cost) {
                gold[side] -= cost;
                // Builds start on the selected slot, using the timing for this side's half of
                // buildTimes.
                startSlot(cursorLane + base, buildTimes[item + base], item);
            } else {
                statusMessage = Config.getString(25);
            }
        } else {
            if(item <= 7) {
                int cost = unitCosts[item - 4];
                if(gold[side] >= cost) {
                    // Each queue holds at most 9 orders, matching the single digit drawn in the
                    // HUD. A successful order returns early, so the menu stays open for more
                    // orders.
                    if(9 == unitQueue[base + item - 4]) {
                        statusMessage = Config.getString(26);
                        return;
                    }

                    gold[side] -= cost;
                    ++unitQueue[base + item - 4];
                    return;
                }

                statusMessage = Config.getString(25);
                return;
            }

            // Selling clears the queues that relied on the building, removes a mine from income
            // when it was kind 1, and frees the slot, cancelling any task on it.
            if(item <= 11) {
                int sold = item - 8;
                if(sold == 0) {
                    unitQueue[base] = 0;
                    --mineCount[side];
                } else if(sold == 1) {
                    unitQueue[base + 1] = 0;
                } else if(sold == 2) {
                    unitQueue[base + 2] = 0;
                    unitQueue[base + 3] = 0;
                }

                slotBuilding[base + cursorLane] = 0;
                slotTask[base + cursorLane] = -1;
                --ownBuildingCount;
                gold[side] += refundAmounts[sold];
                slotBusy[base + cursorLane] = false;
                slotCharge[base + cursorLane] = 0;
            } else {
                // Upgrade price comes from kind + level*5; for example, item 18 costs
                // priceTable[6] = 300.
                int upgrade = item - 12;
                int cost = priceTable[upgrade];
                if(gold[side] >= cost) {
                    gold[side] -= cost;
                    startSlot(cursorLane + base, upgradeTimes[15 * side + upgrade], item);
                } else {
                    statusMessage = Config.getString(25);
                }
            }
        }

        // Builds, sales and upgrade attempts close the menu afterwards.
        menuClosed = true;
        menuIds = null;
    }

    /**
     * Starts a task on a slot. The last-step time is set to 0, so the first charge point comes on
     * the next update.
     */
    final void startSlot(int slot, int delay, int task) {
        slotCharge[slot] = 0;
        slotDelay[slot] = delay;
        slotTask[slot] = task;
        slotStartTime[slot] = 0;
        slotBusy[slot] = true;
    }

    /**
     * Applies a finished task: a build places the building and counts mines and buildings,
     * training spawns the unit, and an upgrade raises that kind's level up to capacity. The slot
     * then returns to idle.
     */
    final void completeSlot(int slot) {
        int task = slotTask[slot];
        boolean left = slot < 4;

        if(task <= 3) {
            slotBuilding[slot] = task + 1;
            if(task == 0) {
                if(left) {
                    ++mineCount[0];
                } else {
                    ++mineCount[1];
                }
            }

            if(playerLeft == left) {
                ++ownBuildingCount;
            } else {
                ++opponentBuildingCount;
            }
        } else if(task <= 7) {
            spawnUnit(left, task - 4);
        } else {
            int sideOffset = slot < 4 ? 0 : 5;
            // Upgrade kind is (task - 12) % 5; for example, task 18 raises kind 1 on this side.
            int upgradeIdx = sideOffset + (task - 12) % 5;
            if(unitCount[upgradeIdx] < unitCapacity[upgradeIdx]) {
                ++unitCount[upgradeIdx];
            }

            // Only task 16, the first tower build, gives the tower its full shield and schedules
            // its first shot.
            if(task == 16) {
                int towerLevel = unitCount[sideOffset + 4];
                int shield = unitHealth[4 + towerLevel * 5];
                int side = sideOffset / 5;
                towerShield[side] = shield;
                towerBuilt[side] = true;
                scheduleAttack(side, true);
            }
        }

        slotTask[slot] = -1;
    }

    /**
     * Maps a queue index to the building kind that trains it (type 0 needs kind 1, type 1 needs
     * kind 2, types 2 and 3 need kind 3) and returns the first idle slot of that kind on the same
     * side, or -1.
     */
    final int findFreeSlot(int slot) {
        int wanted = -1;
        int base = slot < 4 ? 0 : 4;
        int kind;
        if((kind = slot & 3) == 0) {
            wanted = 1;
        }

        if(1 == kind) {
            wanted = 2;
        }

        if(2 == kind || 3 == kind) {
            wanted = 3;
        }

        for(int i = 0; i < 4; ++i) {
            if(slotBuilding[base + i] == wanted && !slotBusy[base + i]) {
                return base + i;
            }
        }

        return -1;
    }

    /**
     * AI turn for the side the player is not on. It starts the next building in order if
     * affordable, otherwise tries to train a random unit, and then may start a free upgrade when
     * enough time has passed.
     */
    final void spawnAiUnits() {
        int base = playerLeft ? 4 : 0;
        int side = playerLeft ? 1 : 0;
        if(4 != nextSlotIndex) {
            int buildType = aiBuildOrder[nextSlotIndex];
            int cost = itemCosts[4 + buildType];
            if(gold[side] >= cost) {
                gold[side] -= cost;
                startSlot(base + nextSlotIndex, buildTimes[base + buildType], buildType);
                ++nextSlotIndex;
                return;
            }
        }

        if(opponentBuildingCount != 0) {
            boolean searching = true;
            int attempts = 0;
            while(searching) {
                // Up to six random picks are tried to find a unit type with an idle building; if
                // one is found but unaffordable, nothing is trained this turn.
                int unitType = unitTypeChoices[randomPositive() % 10];
                int cost = unitCosts[unitType];
                int freeSlot = findFreeSlot(base + unitType);
                if(-1 != freeSlot) {
                    searching = false;
                    if(gold[side] >= cost) {
                        gold[side] -= cost;
                        startSlot(freeSlot, trainTimes[base + unitType], unitType + 4);
                    }
                    continue;
                }

                if(attempts != 5) {
                    ++attempts;
                    continue;
                }

                searching = false;
            }
        }

        // Upgrades cost the AI no gold but need an idle kind-4 building. Task 12 + index cycles
        // through the five kinds, so levels rise in turn: kinds 0-4 at level 0, then at level 1.
        if(aiUpgradeIndex != aiUpgradeTotal && gameTime > nextSpawnTime) {
            nextSpawnTime = gameTime + spawnInterval;

            for(int i = 0; i < 4; ++i) {
                if(slotBuilding[base + i] == 4 && !slotBusy[base + i]) {
                    int delayBase = playerLeft ? 15 : 0;
                    startSlot(base + i, upgradeTimes[delayBase + aiUpgradeIndex], 12 + aiUpgradeIndex);
                    ++aiUpgradeIndex;
                    return;
                }
            }
        }

    }

    /**
     * Finds the front-most unit of each side in every lane and starts a melee when the gap 96 -
     * rightPos - leftPos is below 20. For example, both at 40 leaves 16, which is close enough to
     * fight.
     */
    final void updateLanes() {
        for(int i = 0; i < 24; ++i) {
            laneFront[i] = -1;
        }

        for(int i = 0; i < 280; i += 14) {
            if(unitSlots[i] != -1) {
                int pos = unitSlots[i + 1];
                int lane = unitSlots[i + 2];
                int frontIdx = i < 140 ? lane : lane + 12;
                if(-1 == laneFront[frontIdx]) {
                    laneFront[frontIdx] = i;
                } else if(pos > unitSlots[laneFront[frontIdx] + 1]) {
                    laneFront[frontIdx] = i;
                }
            }
        }

        for(int i = 0; i < 12; ++i) {
            int leftUnit = laneFront[i];
            int rightUnit = laneFront[i + 12];
            if(-1 != leftUnit && -1 != rightUnit) {
                int leftPos = unitSlots[leftUnit + 1];
                if(96 - unitSlots[rightUnit + 1] - leftPos < 20) {
                    resolveLaneFight(leftUnit, rightUnit);
                }
            }
        }

    }

    /**
     * The unit whose attack time comes first strikes. It kills the other if its damage covers the
     * remaining hit points; otherwise it lowers them, and it plays its attack frame either way.
     */
    final void resolveLaneFight(int first, int second) {
        int attacker = first;
        int defender = second;
        if(unitSlots[first + 4] > unitSlots[second + 4]) {
            attacker = second;
            defender = first;
        }

        if(unitDamage(attacker, false) >= unitSlots[defender + 7]) {
            unitSlots[attacker + 12] = 0;
            unitSlots[attacker + 4] = gameTime;
            removeUnit(defender);
            return;
        }

        unitSlots[defender + 7] -= unitDamage(attacker, false);
        unitSlots[attacker + 12] = 0;
        unitSlots[attacker + 4] = gameTime;
    }

    /**
     * Spawns an explosion sized by unit type at the unit's world position, counts the loss in that
     * side's tally and frees the record.
     */
    final void removeUnit(int index) {
        int pos = unitSlots[index + 1];
        int type = unitSlots[index];
        if(index >= 140) {
            pos = 96 - pos;
        }

        int y = laneY[unitSlots[index + 2]];
        if(type == 0) {
            spawnWave(pos + 96 + 3, y + 4, 1, 1, 1, 9, 0, index < 140);
        } else if(type == 1) {
            spawnWave(pos + 96 + 8, y + 5, 16, 11, 5, 10, 0, index < 140);
        } else if(type == 2) {
            spawnWave(pos + 96 + 10, y + 5, 20, 10, 6, 10, 0, index < 140);
        } else if(type == 3) {
            spawnWave(pos + 96 + 11, y + 4, 23, 9, 7, 10, 0, index < 140);
        }

        int tallyBase = index < 140 ? 0 : 7;
        ++scoreTally[tallyBase + type];
        unitSlots[index] = -1;
    }

    /**
     * Ranged strike on the nearest enemy whose type is in the allowed range and whose distance is
     * past 3. Types 0 and 1 hit types 0-1, type 2 hits 0-3, type 3 hits 2-3, and towers hit 0-3
     * from distance 0. Returns false when no target qualifies.
     */
    final boolean tryAttack(int index, boolean tower) {
        int minType = 0;
        int pos;
        int maxType;
        int damage;
        int enemyBase;
        if(!tower) {
            int type = unitSlots[index];
            pos = unitSlots[index + 1];
            maxType = 1;
            if(type >= 2) {
                maxType = 3;
            }

            if(type == 3) {
                minType = 2;
            }

            damage = unitDamage(index, false);
            if(index < 140) {
                enemyBase = 140;
            } else {
                enemyBase = 0;
            }
        } else {
            pos = 0;
            maxType = 3;
            damage = unitDamage(index, true);
            if(index == 0) {
                enemyBase = 140;
            } else {
                enemyBase = 0;
            }
        }

        int target = -1;
        int best = 10000;

        for(int k = enemyBase + 140 - 14; k >= enemyBase; k -= 14) {
            int otherType;
            int distance;
            // Distance between opposing units is 96 - theirPos - myPos; negative values mean the
            // target has already passed and is ignored.
            if((otherType = unitSlots[k]) >= minType && otherType <= maxType && unitSlots[k + 1] > 3 && (distance = 96 - unitSlots[k + 1] - pos) < best && distance >= 0) {
                best = distance;
                target = k;
            }
        }

        if(-1 == target) {
            return false;
        }

        int hp;
        if((hp = unitSlots[target + 7]) > damage) {
            unitSlots[target + 7] = hp - damage;
            unitSlots[target + 11] = 0;
            unitSlots[target + 6] = gameTime;
        } else {
            removeUnit(target);
        }

        return true;
    }

    /**
     * Damage for a unit from its type and its side's level, or for a tower from the tower level of
     * side index.
     */
    final int unitDamage(int index, boolean tower) {
        if(!tower) {
            int type = unitSlots[index];
            int level = index < 140 ? unitCount[type] : unitCount[5 + type];
            return unitDamages[type + level * 5];
        } else {
            int level = unitCount[4 + index * 5];
            return unitDamages[4 + level * 5];
        }
    }

    /**
     * A true flag means the right tower (side 1). The shield absorbs hits smaller than itself; a
     * hit at least as large destroys the tower, counts it in the tally, spawns debris at its
     * position and resets the tower level.
     */
    final void damageShield(int damage, boolean right) {
        int side = right ? 1 : 0;
        if(towerBuilt[side]) {
            int shield;
            if((shield = towerShield[side]) > damage) {
                towerShield[side] = shield - damage;
                return;
            }

            int x = 48;
            if(right) {
                x = 240;
                ++scoreTally[11];
            } else {
                ++scoreTally[4];
            }

            spawnWave(x, 108, 48, 30, 4, 11, 0, true);
            towerBuilt[side] = false;
            unitCount[side * 5 + 4] = 0;
        }
    }

    /**
     * Queues damage for base side 1 when the flag is true, otherwise side 0; the hit points fall
     * only when the effects finish. A fatal hit instead spawns 10 pieces over the whole base and
     * schedules the end of the match 3000 ms later.
     */
    final void applyDamage(int effIdx, int dmg, int type, int hitType, boolean targetLeft) {
        int side = targetLeft ? 1 : 0;
        int remainingHp = baseHp[side] - dmg;
        int cx = 48;
        if(targetLeft) {
            cx = 240;
        }

        int cy = 108;
        int w = 96;
        int h = 60;
        // A non-fatal hit from a level-0 shell (one piece) lands exactly where the shell fell
        // instead of anywhere on the base.
        if(hitType == 8 && 1 == type && remainingHp > 0) {
            cx = effects[effIdx + 1];
            cy = effects[effIdx + 3] + 5;
            w = 1;
            h = 1;
        }

        if(remainingHp <= 0) {
            type = 10;
            levelEndTime = gameTime + 3000;
        }

        spawnWave(cx, cy, w, h, type, hitType, dmg, targetLeft);
    }

    /**
     * Frees the match graphics, adds up kills and weighted scores for both sides, and opens the
     * stats screen. The player's totals come from the enemy's losses, that is the tally half of
     * the side the player is not on.
     */
    final void endLevel() {
        releaseImages();
        int ownScore = 0;
        int enemyScore = 0;
        int ownKills = 0;
        int enemyKills = 0;
        int ownBase = 7;
        int enemyBase = 0;
        if(!playerLeft) {
            ownBase = 0;
            enemyBase = 7;
        }

        for(int i = 0; i < 5; ++i) {
            ownScore += scoreTally[ownBase + i] * scoreWeights[i];
            enemyScore += scoreTally[enemyBase + i] * scoreWeights[i];
            ownKills += scoreTally[ownBase + i];
            enemyKills += scoreTally[enemyBase + i];
        }

        scoreTally[ownBase + 6] = ownScore;
        scoreTally[enemyBase + 6] = enemyScore;
        scoreTally[ownBase + 5] = ownKills;
        scoreTally[enemyBase + 5] = enemyKills;
        screenState = 15;
        screenId = 2;
        resultsTime = gameTime;
        levelStartTime = gameTime - levelStartTime;
    }

    final void drawRankTable(Graphics g) {
        tileBackground(g, 0, 0, 176, 204);
        drawSprite(g, 192, 24, 20);
        drawSprite(g, 193, 87, 20);
        g.setColor(8421504);
        g.drawLine(1, 35, 175, 35);
        g.drawLine(1, 43, 175, 43);
        g.drawLine(1, 51, 175, 51);
        g.drawLine(1, 133, 175, 133);
        int rankColumn = Tools.textWidth(Config.getString(52) + 3);
        int nameColumn = 175 - Tools.textWidth(Config.getString(32) + 3);
        g.drawLine(rankColumn, 43, rankColumn, 133);
        g.drawLine(nameColumn, 43, nameColumn, 133);
        this.drawText(g, Config.getString(29), 3, 37);
        this.drawRightText(g, modeNames[modeIndex], 175, 37);
        int y = 45;
        this.drawText(g, Config.getString(52), 3, 45);
        this.drawRightText(g, Config.getString(33), nameColumn, 45);
        this.drawRightText(g, Config.getString(32), 175, 45);

        // Ten rows 8 pixels apart; ranks below 10 get a leading space so they line up with "10".
        for(int rank = 1; rank < 11; ++rank) {
            y += 8;
            if(rank == 10) {
                this.drawRightText(g, "10", rankColumn - 2, y);
            } else {
                this.drawRightText(g, " " + rank, rankColumn - 2, y);
            }

            this.drawRightText(g, rankNames[rank - 1], nameColumn - 2, y);
            this.drawRightText(g, formatNumber(rankScores[rank - 1]), 174, y);
        }

    }

    /**
     * Stats screen with values that count up. Match time appears after 600 ms at 30 times speed,
     * the score after 800 ms at one point per 15 ms, and each tally row 200 ms after the one
     * above, counting one per 100 ms, each capped at its final value.
     */
    final void drawLevelStats(Graphics g) {
        tileBackground(g, 0, 0, 176, 204);
        drawSprite(g, 191, 30, 10);
        drawSprite(g, 194, 66, 23);
        g.setColor(8421504);
        g.drawLine(1, 30, 175, 30);
        g.drawLine(1, 38, 175, 38);
        g.drawLine(1, 62, 175, 62);
        g.drawLine(1, 70, 175, 70);
        int labelColumn = Tools.textWidth(Config.getString(31)) + 4;
        g.drawLine(labelColumn, 38, labelColumn, 62);
        this.drawText(g, Config.getString(29), 3, 32);
        this.drawRightText(g, modeNames[modeIndex], 174, 32);
        this.drawText(g, Config.getString(30), 3, 40);
        this.drawText(g, Config.getString(31), 3, 48);
        this.drawText(g, Config.getString(32), 3, 56);
        this.drawText(g, Config.getString(33), 3, 64);
        this.drawRightText(g, difficultyNames[levelIndex], 174, 64);
        g.drawLine(1, 102, 175, 102);
        g.drawLine(1, 110, 175, 110);
        g.drawLine(1, 158, 175, 158);
        int midColumn = labelColumn + (175 - labelColumn) / 2;
        g.drawLine(labelColumn, 102, labelColumn, 158);
        g.drawLine(midColumn, 102, midColumn, 158);
        this.drawText(g, Config.getString(39), 3, 104);
        this.drawRightText(g, Config.getString(46), midColumn - 2, 104);
        this.drawRightText(g, Config.getString(47), 175, 104);
        this.drawText(g, Config.getString(40), 3, 112);
        this.drawText(g, Config.getString(41), 3, 120);
        this.drawText(g, Config.getString(42), 3, 128);
        this.drawText(g, Config.getString(43), 3, 136);
        this.drawText(g, Config.getString(44), 3, 144);
        this.drawText(g, Config.getString(45), 3, 152);
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();
        int elapsed;
        if((elapsed = gameTime - resultsTime) > 600) {
            int shownTime;
            if((shownTime = elapsed * 30) > levelStartTime) {
                shownTime = levelStartTime;
            }

            // The millisecond duration is formatted through Calendar as minutes and seconds,
            // padded with a space to two characters.
            date.setTime(shownTime);
            calendar.setTime(date);
            String minutes;
            if((minutes = String.valueOf(calendar.get(Calendar.MINUTE))).length() == 1) {
                minutes = " ".concat(minutes);
            }

            String seconds;
            if((seconds = String.valueOf(calendar.get(Calendar.SECOND))).length() == 1) {
                seconds = " ".concat(seconds);
            }

            this.drawRightText(g, minutes + ":" + seconds, 173, 40);
        }

        date.setTime(clockValue);
        calendar.setTime(date);
        this.drawRightText(g, calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND), 173, 48);
        int ownBase = 7;
        int enemyBase = 0;
        if(!playerLeft) {
            ownBase = 0;
            enemyBase = 7;
        }

        if(elapsed > 800) {
            int score;
            if((score = (elapsed - 800) / 15) > scoreTally[ownBase + 6]) {
                score = scoreTally[ownBase + 6];
            }

            this.drawRightText(g, formatNumber(score), 173, 56);
        }

        int y = 112;
        int revealTime = 1000;
        for(int row = 0; row < 6; ++row) {
            if(elapsed > revealTime) {
                int ownValue;
                if((ownValue = (elapsed - revealTime) / 100) > scoreTally[ownBase + row]) {
                    ownValue = scoreTally[ownBase + row];
                }

                this.drawRightText(g, formatNumber(ownValue), midColumn - 2, y);
                int enemyValue;
                if((enemyValue = (elapsed - revealTime) / 100) > scoreTally[enemyBase + row]) {
                    enemyValue = scoreTally[enemyBase + row];
                }

                this.drawRightText(g, formatNumber(enemyValue), 174, y);
            }

            revealTime += 200;
            y += 8;
        }

    }

    /**
     * Right-aligns numbers in five characters: 42 becomes "   42", and values above 9999 are not
     * padded.
     */
    final String formatNumber(int number) {
        return number > 9999 ? String.valueOf(number) : (number > 999 ? " " + number : (number > 99 ? "  " + number : (number > 9 ? "   " + number : "    " + number)));
    }

    /**
     * Fills the area with a checkerboard of sprites 180 and 181, then draws the top, bottom, left
     * and right edges and the four corners on top.
     */
    final void tileBackground(Graphics g, int x, int y, int w, int h) {
        int tileW = sprites[180].width;
        int tileH = sprites[180].height;

        for(int ix = x; ix < x + w; ix += tileW) {
            for(int iy = y; iy < y + h; iy += tileH) {
                drawSprite(g, 180 + (ix / tileW + iy / tileH & 1), ix, iy);
            }
        }

        int edgeW = sprites[188].width;
        int bottomH = sprites[189].height;

        for(int ix = x; ix < x + w; ix += edgeW) {
            this.drawSprite(g, 188, ix, y);
            this.drawSprite(g, 189, ix, y + h - bottomH);
        }

        int rightW = sprites[183].width;
        int edgeH = sprites[182].height;

        for(int iy = y; iy < y + h; iy += edgeH) {
            this.drawSprite(g, 182, x, iy);
            this.drawSprite(g, 183, x + w - rightW, iy);
        }

        int cornerW = sprites[185].width;
        int cornerH = sprites[185].height;
        this.drawSprite(g, 184, x, y);
        this.drawSprite(g, 185, x, y + h - cornerH);
        this.drawSprite(g, 186, x + w - cornerW, y);
        this.drawSprite(g, 187, x + w - cornerW, y + h - cornerH);
    }

    /**
     * Loads the table for this record slot and inserts the player's score below every equal or
     * higher score. For example, [500, 300, ...] with 300 gives position 2. The 10th entry is
     * dropped and name entry opens; otherwise the table is shown as is.
     */
    final void prepareRankings() {
        int pos = 0;
        int slotOffset = playerLeft ? 7 : 0;
        rankNames = Tools.loadStringRecord(30 + recordSlot);
        rankScores = Tools.loadIntRecord(recordSlot);
        Tools.recordStore = null;
        int playerScore = scoreTally[slotOffset + 6];

        for(; pos < 10 && rankScores[pos] >= playerScore; ++pos) {
        }

        if(10 != pos) {
            for(int i = 8; i >= pos; --i) {
                rankNames[i + 1] = rankNames[i];
                rankScores[i + 1] = rankScores[i];
            }

            rankScores[pos] = playerScore;
            newRankIndex = pos;
            screenId = 29;
            return;
        }

        screenId = 4;
        keyAction = 0;
    }

    /**
     * Name entry: the letters sit in a 4 by 8 grid of 16-pixel cells from (24, 102), with two
     * buttons at y 166 for deleting (x 72) and confirming (x 88); the cursor is drawn as a
     * rectangle around the selected cell.
     */
    final void drawCharGrid(Graphics g) {
        tileBackground(g, 0, 0, 176, 204);
        this.drawCenteredText(g, Config.getString(54), 0, 0, 176, 51);
        g.setColor(0);
        g.fillRect(44, 53, 88, 40);
        g.setColor(10866562);
        g.drawRect(44, 53, 88, 40);
        this.drawCenteredText(g, typedName, 0, 53, 176, 40);

        for(int row = 0; row < 4; ++row) {
            int cellY = 102 + 16 * row;

            for(int col = 0; col < 8; ++col) {
                int charIdx = row * 8 + col;
                char ch = ' ';
                if(charIdx < glyphCount) {
                    ch = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
                            .charAt(charIdx);
                }

                this.drawCenteredText(g, String.valueOf(ch), 24 + 16 * col, cellY, 16, 16);
            }
        }

        int cursorY = 166;
        int cursorX = 72;
        this.drawSpriteCentered(g, 175, 72, 166, 16, 16);
        this.drawSpriteCentered(g, 176, 88, 166, 16, 16);
        if(keyboardCursor < glyphCount) {
            cursorX = 24 + 16 * (keyboardCursor % 8);
            cursorY = 102 + 16 * (keyboardCursor / 8);
        } else if(keyboardCursor == glyphCount + 1) {
            cursorX += 16;
        }

        g.setColor(10866562);
        g.drawRect(cursorX, cursorY, 16, 16);
    }

    /**
     * Moves the name-entry cursor and acts on fire. The cursor runs over 0 to glyphCount-1 for
     * letters, glyphCount for deleting the last character and glyphCount+1 for saving the name and
     * both tables.
     */
    static final void handleCharInput() {
        if(keyAction == 4 && keyboardCursor != glyphCount + 1) {
            ++keyboardCursor;
        }

        if(keyAction == 3 && keyboardCursor != 0) {
            --keyboardCursor;
        }

        // Down from the last row jumps to the save button; up from either button goes to row 3, to
        // index 27 or 28 when glyphCount is 32.
        if(keyAction == 2) {
            if(keyboardCursor < glyphCount - 8) {
                keyboardCursor += 8;
            } else if(keyboardCursor < glyphCount) {
                keyboardCursor = glyphCount + 1;
            }
        }

        if(keyAction == 1) {
            if(keyboardCursor >= glyphCount) {
                keyboardCursor = glyphCount - 4 - 1 + (keyboardCursor - glyphCount);
            } else if(keyboardCursor >= 8) {
                keyboardCursor -= 8;
            }
        }

        if(keyAction == 9) {
            if(keyboardCursor < glyphCount && typedName.length() < 8) {
                typedName = typedName + "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f."
                        .charAt(keyboardCursor);
            }

            if(keyboardCursor == glyphCount && typedName.length() != 0) {
                typedName = typedName.substring(0, typedName.length() - 1);
            }

            if(keyboardCursor == glyphCount + 1) {
                rankNames[newRankIndex] = typedName;
                Tools.saveStringRecord(rankNames, 30 + recordSlot);
                Tools.saveIntRecord(rankScores, recordSlot);
                Tools.recordStore = null;
                screenId = 4;
            }
        }

        keyAction = 0;
    }

    /**
     * Shorthand for Tools.getText, so string lookups by id read the same everywhere in this class.
     */
    static final String getString(int id) {
        return Tools.getText(id);
    }
}
