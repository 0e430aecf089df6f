/*
 * Runs one level of a slide game on a 132 by 176 drawing area: a tutorial flyover, a walk-in with
 * timed direction prompts, a slide along a chain of path nodes with spirals, swipes and water
 * drops, a falling camera shot, and a landing with a scored results box. update() and render()
 * dispatch on mode (0 flyover, 1 walk-in, 2 slide, 3 camera drop, 4 landing and results, 5 time-up
 * dialog), and each phase hands over by setting mode itself; startDrop, startSwipe and cancelSwipe
 * are the public ways in. Positions and speeds are fixed point with 1024 as one unit, turned into
 * screen pixels by toScreenX and back by scaleToBuffer. Prompts, particles, splashes and camera
 * splashes live in flat int arrays of fixed-size records, and fields such as timer, landY,
 * spawnIndex, poseIndex and curtainPos are reused with other meanings in later phases. Scores,
 * snapshots and the stacked figure sprites are static, so they stay readable after the instance is
 * released.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScene {
    /**
     * When set, the key with mask 4096 leaves the level at once, and getScore reports
     * Integer.MAX_VALUE.
     */
    public static boolean cheatMode = false;
    public static int worldIndex;
    /**
     * Level number across worlds, 3 * worldIndex + tableIndex; it picks the level file, the title
     * text and the pair of entries in levelTimes.
     */
    public static int levelKey;
    private int tableIndex;
    private static int stageIndex;
    private static int wetLevel;
    public static GameScene instance;
    private GameScreen platform;
    private int mode;
    /**
     * Sub-state of mode 2: 1 follows the path, 2 circles a spiral node, 3 follows the path while a
     * swipe prompt is open.
     */
    private int moveState;
    /**
     * Four sprite layers built by loadSprites: layer 0 holds the rider poses by pose number, and
     * layers 1 to 3 hold scenery chosen by trigger type minus one.
     */
    public Sprite[][] levelSprites;
    /**
     * Static scenery, four ints per object: top-left x and y in world units, sprite index, and
     * trigger type, which selects levelSprites[type - 1].
     */
    public int[] triggerData;
    /**
     * Dynamic trigger records of three ints: x, y and the sprite index masked to 0..3; the node
     * that owns one keeps the record offset in the bits of its action above the low byte.
     */
    public int[] triggerOffsets;
    public Actor[] nodes;
    /**
     * Per tile type, eight rows of fixed-point offsets from parseTiles; rows 0 and 1 are the entry
     * point and rows 2 and 3 the exit point that loadLevelData uses to chain nodes, swapped for
     * reversed nodes.
     */
    public int[][] nodeOffsets;
    /**
     * Waypoint the path point is heading for: 0 to 2 on a path node (two inner points, then the
     * next node's origin), 0 to 7 around a spiral.
     */
    private int segment;
    public int nodeCount;
    /**
     * Per pose, the offset in world units from the sprite's top-left corner to the point placed on
     * the rider position; anchorY is the same for y.
     */
    public int[] anchorX;
    public int[] anchorY;
    private Sprite[] feetFrames;
    private int feetFrame;
    private int poseIndex;
    /**
     * Drawn rider position; it eases toward targetX/targetY, which are moved along the path by the
     * full speed each update.
     */
    private int riderX;
    private int riderY;
    private int stepX;
    private int stepY;
    private int girlWidth;
    private int girlHeight;
    private Sprite[] gaugeNumbers;
    public Sprite[] gaugeArrowFrames;
    private Sprite[] gaugeSplash;
    private Sprite gaugeCross;
    private int activeSlot;
    /**
     * Prompt records of seven ints: screen x, screen y, feedback (low byte result kind, bits above
     * it a display countdown), direction, phase counter, type and hit mask. slotState derives the
     * phase from the counter alone.
     */
    private int[] slots;
    /**
     * Per prompt direction, one arrow width or height: entries 1 and 3 are horizontal, 0 and 2
     * vertical, and 4 stays zero.
     */
    public static byte[] arrowOffsetsX;
    public static byte[] arrowOffsetsY;
    /**
     * One row per tableIndex of eight pairs (y in whole units, direction) placing the walk-in
     * prompts above node 0; the first y also fixes where the walk-in stops.
     */
    private static final short[][] spawnPoints =
            {
                    {-550, 2, -450, 2, -360, 2, -280, 2, -210, 2, -150, 2, -100, 2, -50, 2},
                    {-550, 2, -450, 4, -360, 2, -280, 2, -210, 4, -150, 4, -100, 2, -50, 4},
                    {-550, 2, -450, 2, -360, 3, -280, 1, -210, 1, -150, 4, -100, 2, -50, 4}
            };
    private int startY;
    /**
     * Pose indices into levelSprites[0] for the walk cycle, stepped every 3 updates; idleFrames
     * does the same while the rider stands.
     */
    private static final int[] walkFrames = {32, 33, 34, 37, 36, 35, 36, 37, 34, 33};
    private static final int[] idleFrames = {38, 39, 40, 39};
    private int introState;
    private int walkFrame;
    private int spawnIndex;
    /**
     * Shared countdown: walk and idle frame pacing in the walk-in, text fade percent in the tip
     * panel, and the value being counted into the total on the results box.
     */
    private int timer;
    private Sprite splashSprite;
    private int curtainState;
    private int curtainPos;
    /**
     * Curtain pieces, four ints each (x, y, vx, vy) for a 6 by 4 grid; null outside the walk-in
     * curtain.
     */
    private int[] pieces;
    private int pieceWidth;
    private int pieceHeight;
    private int flashState;
    private int flashX;
    private int flashDelay;
    private static final byte[] closeSequence;
    private int flashFrame;
    private int flashTimer;
    private Sprite[] closeFrames;
    private Sprite[] flashFrames;
    private byte[] flashSeq;
    private static final int acceleration;
    private int prevSpeed;
    private int speed;
    private int boostTicks;
    private int angle;
    private Actor currentNode;
    private int nodeIndex;
    private int targetX;
    private int targetY;
    private int progress;
    /**
     * Two ints per levelKey: the target score, then the time allowance in whole displayed units.
     */
    public static final int[] levelTimes;
    private static final int[] bonusPoints;
    private int comboLevel;
    /**
     * Displayed score, scaled by 256 like scores, easing toward their sum in tickScore.
     */
    private static long shownScore;
    public static int comboTimer;
    public static int comboCount;
    /**
     * Score per category, scaled by 256: 0 walk-in prompts, 1 spirals, 2 path prompts, 3 wetness.
     */
    private static int[] scores;
    private int viewX;
    private int viewY;
    private int velX;
    private int velY;
    private int viewTargetX;
    private int viewTargetY;
    private Actor focusNode;
    /**
     * Highest node index found on screen; drawNodes walks down from here to lastVisible.
     */
    private int lastVisible;
    /**
     * Lowest node index found on screen by the backward scan in updateVisibility.
     */
    private int firstVisible;
    /**
     * Angle offsets in degrees indexed by tenths of |dx| and |dy|; angleTo reads entries 0 to 99.
     */
    private byte[] atanTable;
    public static short[] sineTable;
    public int snapshotCount;
    private Sprite camView;
    private static Sprite[] camSplash;
    /**
     * Four camera splash records of four ints: x, y, frame (-1 when free) and tick; copied whole
     * into each snapshot.
     */
    private static int[] camSplashes;
    private int camState;
    private int camTimer;
    private static int dropY;
    private int dropSpeed;
    private Sprite wetYellow;
    private Sprite wetBlue;
    private Sprite[] wetDrip;
    private Sprite[] wetTop;
    /**
     * Shown wetness, 0 to 10000; it trails wetTarget one drip at a time.
     */
    private int wetness;
    private int wetTarget;
    /**
     * Bit 1 marks a drop forming at the top of the meter, bit 2 a drop falling at dripY.
     */
    private int dripFlags;
    private int dripFrame;
    private int dripY;
    private static final byte[] dripSequence;
    private int wetTopFrame;
    private int dropWetness;
    private int spinWetness;
    private Sprite[] splashFrames;
    private static final byte[] splashSequence;
    /**
     * Ring of ten splash records (screen x, screen y, index into splashSequence); an index equal
     * to the sequence length marks a finished record.
     */
    private int[] splashes;
    private int splashCount;
    private int splashCursor;
    private static final int[] buttonIndexes;
    private int spinLap;
    private Sprite[] spiralFrames;
    private int spiralFrame;
    private int spiralTimer;
    private int spiralSplash;
    private static final byte[] spiralSplashSequence;
    private int spinTop;
    private int spinLeft;
    private int spinBottom;
    private int spinRight;
    private int spinScore;
    /**
     * Counts down from the spin bonus length: positive ticks grow spinScore, 0 books it, -1 to -19
     * blink the figure, and -20 is idle.
     */
    private int spinScoreTimer;
    private int spinScoreStep;
    private Actor splashNode;
    private int spinSpeed;
    /**
     * 48 particle records of eight ints: x, y, vx, vy, type, life (also the square size), colour,
     * and life lost per update; life 0 marks a free record. backParticles shares the layout and is
     * drawn behind the rider.
     */
    private int[] frontParticles = new int[384];
    private int[] backParticles = new int[384];
    private int swipeSlot;
    private int swipeX;
    private int swipeY;
    private int swipeAngle;
    private int burstTicks;
    private static final int lineHeight;
    private static final int panelHeight;
    private Sprite[] panelFrames;
    /**
     * Tip panel phase: 0 closed, 1 sliding in, 2 text fading in, 3 waiting for the key, 4 text
     * fading out, 5 sliding out.
     */
    private int panelState;
    private int panelColor;
    private int panelX;
    private int panelScroll;
    private String[] panelLines;
    private int tutorialTimer;
    private Actor tutorialNode;
    private static boolean spiralTipShown;
    private static boolean cameraTipShown;
    private static boolean swipeTipShown;
    private static boolean buttonTipShown;
    /**
     * Extra overlay in the flyover: -1 or 4 none, 0 the spiral prompts, 1 the camera view, 2 the
     * swipe prompt, 3 a button prompt.
     */
    private int tutorialView;
    private Sprite clockIcon;
    private Sprite portrait;
    private Sprite distRed;
    private Sprite distBlue;
    private Sprite[] distIcons;
    /**
     * 0 hidden, 10 fully shown, 1 to 9 sliding in, -1 to -9 sliding out; updateHud moves it one
     * step per update.
     */
    private int hudSlide;
    private int timeLeft;
    private String[] messageLines;
    private int messageTimer;
    private int messageColor;
    private boolean messageHeld;
    private static final int[] skyColors;
    private Sprite[] tileFrames;
    private static final byte[] tileMapA;
    private static byte[] tileMapB;
    private static byte[] tileMapC;
    private static final byte[] tileSizes;
    private int tileX;
    private int tileY;
    private static final int skyOffsetX;
    public static int[] neighborOffsetsTable;
    public static int saveCount;
    /**
     * One 18-int record per snapshot: packed world, stage and wet level, the drop y, then the 16
     * camSplashes ints; -1 in the first int marks an unused record.
     */
    private static int[][] saveSlots;
    public Sprite[] girlFrames;
    /**
     * 0 while falling to landY, 1 once landed.
     */
    private int landState;
    private int landY;
    private int waveTimer;
    private int rippleA;
    private int rippleB;
    private int resultState;
    private int boxWidth;
    private int boxHeight;
    private int labelX;
    private int totalScore;
    private String resultLabel;
    private static Sprite[] bodyParts;
    private static Sprite[] outfitParts;

    static {
        closeSequence = new byte[]{0, 1, 2};
        // divFixed(1024, 20480) gives 51, about 0.05 units; mulFixed drops five bits from each
        // factor, so a sine near 1024 adds (1024 >> 5) * (51 >> 5) = 32 to speed per update.
        acceleration = divFixed(1024, 20480);
        levelTimes = new int[]{60000, 75, 100000, 80, 93000, 85, 70000, 65, 80000, 70, 100000, 80, 60000, 70, 50000, 70,
                90000, 85};
        bonusPoints = new int[]{1000, 650, 400, 100};
        camSplashes = new int[16];
        dripSequence = new byte[]{0, 0, 1, 1, 2, 2, 0, 0};
        splashSequence = new byte[]{1, 0, 0, 1, 1, 1, 2, 2, 2, 2};
        // Four prompt directions per tableIndex, in the order top, left, bottom, right used by
        // startSpiral and by the spiral tip.
        buttonIndexes = new int[]{4, 4, 4, 4, 4, 3, 4, 1, 0, 3, 2, 1};
        spiralSplashSequence = new byte[]{1, 1, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
        // Tip rows are one pixel apart; the panel holds three rows plus 5 pixels of padding above
        // and below.
        lineHeight = MainCanvas.smallFont.getHeight() + 1;
        panelHeight = 10 + lineHeight * 3;
        skyColors = new int[]{15779433, 49682, 15786204};
        tileMapA = new byte[]{0, 1, 0, 1, 2, 2, 0, 1, 0, 1, 1, 0, 1, 0, 2, 2, 1, 0, 1, 0};
        tileMapC = new byte[]{2, 3, 4, 5, 5, 5, 5, 6, 2, 2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 7, 13, 13, 13, 12, 13, 8, 2,
                2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 7, 13, 12, 13, 13, 13, 8, 2, 2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 7, 13,
                13, 13, 13, 13, 8, 2, 2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 7, 13, 13, 13, 13, 13, 8, 2, 2, 9, 10, 10, 10,
                10, 10, 11, 2};
        // Column and row counts of the three tile bands in 18-pixel tiles: 10 by 2, 26 by 38 and 9
        // by 10, matching the sizes of tileMapA and tileMapC.
        tileSizes = new byte[]{10, 2, 26, 38, 9, 10};
        // Moves the 180-pixel-wide top band left by half its width, to x = -90.
        skyOffsetX = -(18 * tileSizes[0] >> 1);
        neighborOffsetsTable = new int[]{0, -1, -1, 0, -1, -1, 0, -1, -1};
    }

    /**
     * Builds the level for one table of one world and leaves it in the flyover through
     * initState(false).
     */
    public GameScene(GameScreen canvas, int tableIndex, int worldIndex) {
        platform = canvas;
        instance = this;
        GameScreen.loadResourcePack("/res_1.pak");
        initSines();
        atanTable = GameScreen.readResource("!tan");

        GameScene.worldIndex = worldIndex;
        this.tableIndex = tableIndex;
        stageIndex = MainCanvas.stageIds[tableIndex];
        // Three tables per world, so world 1, table 2 gives levelKey 5 and reads l6.dat.
        levelKey = 3 * GameScene.worldIndex + tableIndex;
        tileMapB = GameScreen.readResource(tableIndex + ".map");
        // stageIndex and worldIndex are set before this point because loadSprites builds palette
        // names from them.
        loadLevelAssets(GameScene.worldIndex, stageIndex);
        loadSprites(GameScreen.readResource("_objs.dat"));
        // parseTiles runs first as the argument, so nodeOffsets is filled before loadLevelData
        // chains nodes with it; loadSprites ran earlier so readTrigger can look up levelSprites.
        loadLevelData(parseTiles(GameScreen.readResource("pipe.dat")), GameScreen.readResource("l" + (levelKey + 1) + ".dat"));

        initSplashes();

        camSplash = new Sprite("cam_splash").splitByColumns(4);
        camView = new Sprite("cam_view");
        clockIcon = new Sprite("clock");

        byte[] data = GameScreen.readResource("close_boob.png");
        String colors = "close_" + GameScene.worldIndex + "_" + stageIndex + ".plte";
        // World 0 stage 1 keeps the image's own palette; every other pair swaps in its own palette
        // chunk before the sprite is built.
        if (stageIndex != 1 || GameScene.worldIndex != 0) {
            data = replacePalette(data, GameScreen.readResource(colors));
        }
        closeFrames = new Sprite(data, colors).splitByColumns(3);

        distBlue = new Sprite("dist_blue");
        distIcons = new Sprite("dist_icon").splitByColumns(3);
        distRed = new Sprite("dist_red");

        Sprite arrows = new Sprite("gauge_arrows");
        // The arrow strip holds ten frames, two per direction: even indices plain, odd ones the
        // frame drawGauge pairs with the key digit.
        gaugeArrowFrames = arrows.splitIntoFrames(arrows.width / 10, arrows.height);

        gaugeCross = new Sprite("gauge_cross");
        gaugeCross.loadPixels(0, 0);

        Sprite digits = new Sprite("gauge_numbers");
        gaugeNumbers = digits.splitIntoFrames(digits.width / 10, digits.height);

        gaugeSplash = new Sprite("gauge_splash").splitByColumns(3);

        // Indexed by prompt direction; direction 4 keeps offset zero on both axes.
        arrowOffsetsX = new byte[5];
        arrowOffsetsX[1] = (byte) -gaugeArrowFrames[0].width;
        arrowOffsetsX[3] = (byte) gaugeArrowFrames[0].width;

        arrowOffsetsY = new byte[5];
        arrowOffsetsY[0] = (byte) gaugeArrowFrames[0].height;
        arrowOffsetsY[2] = (byte) -gaugeArrowFrames[0].height;

        feetFrames = new Sprite("girlfeet").splitByColumns(3);

        portrait = new Sprite("p" + GameScene.worldIndex);

        panelFrames = new Sprite("panel").splitByColumns(5);

        spiralFrames = new Sprite("spiral").splitByColumns(4);
        splashFrames = new Sprite("splash1").splitByColumns(3);

        // A stage index of -1 loads no tile frames, and drawFar then skips all three tile bands.
        if (MainCanvas.stageIndex[GameScene.worldIndex] != -1) {
            tileFrames = new Sprite("t" + MainCanvas.stageIndex[GameScene.worldIndex]).splitByColumns(14);
        }

        wetBlue = new Sprite("wet_blue");

        wetDrip = new Sprite("wet_drip").splitByColumns(4);

        wetTop = new Sprite("wet_top").splitByColumns(3);
        wetYellow = new Sprite("wet_yellow");

        // Places the pool band under the last node: 9 columns of 18 pixels centred on its x, with
        // its top 18 pixels above the node's bottom edge.
        Actor last = nodes[nodeCount - 1];
        tileX = toScreenX(last.x) - (18 * tileSizes[4] >> 1);
        tileY = toScreenX(last.y + last.height - scaleToBuffer(18));

        initState(false);
    }

    /**
     * Resets per-run state and starts the level; fromPause true skips the flyover and goes
     * straight to the walk-in through endFlyover.
     */
    public final void initState(boolean fromPause) {
        GameScreen.loadResourcePack("/res_1.pak");
        GameScreen.loadFontPack(GameScreen.readResource("_gf.bft"), GameScreen.readResource("_gf.png"));
        GameScreen.clearKeys();

        speed = 0;
        splashNode = null;
        progress = 0;
        resetState();

        currentNode = nodes[0];
        nodeIndex = 0;
        segment = 0;
        spinScoreTimer = -20;
        spiralSplash = -1;

        resetPhotos();

        focusNode = null;

        viewX = 0;
        viewY = 0;
        velX = 0;
        velY = 0;
        viewTargetX = 0;
        viewTargetY = 0;
        firstVisible = 0;
        lastVisible = 0;

        // The allowance is kept in units of 1000 per shown count: 75 becomes 75000, which
        // updateTime spends at 60 per update, 1250 updates in all.
        timeLeft = levelTimes[(levelKey << 1) + 1] * 1000;
        hideHud(true);
        if (!fromPause) {
            startFlyover();
        } else {
            endFlyover();
        }

        MainCanvas.handleCommand(3, 1 + worldIndex);
    }

    /**
     * Reads the global keys first, then advances the active phase once; the pause key (128) is
     * ignored in modes 4 and 5, which wait for their own confirm keys.
     */
    public final void update() {
        if (cheatMode && GameScreen.pollKey(4096)) {
            quitLevel();
            return;
        }
        if (!(mode == 4 || mode == 5) && GameScreen.pollKey(128)) {
            pauseLevel();
            return;
        }

        switch (mode) {
            case 0:
                updateLevelStart();
                break;
            case 1:
                updateIntro();
                smoothCamera();
                updatePanel();
                updateHud();
                break;
            case 2:
                updateSlots();
                updateScene();
                updateFlash();
                updateHud();
                updateTime();
                break;
            case 3:
                updateDrop();
                updateMessage();
                break;
            case 4:
                runDrop();
                break;
            case 5:
                updateHud();
                handleLevelEnd();
                break;
            default:
                break;
        }

        // Node culling is skipped while viewY is 176 units or more, which holds while the camera
        // is far above node 0 during the walk-in.
        if (viewY < 180224) {
            updateVisibility();
        }
    }

    /**
     * Draws the active phase, then the soft-key bar; buttons is a mask for
     * GameScreen.drawMenuButtons and stays 0 in mode 4 until the results box takes keys
     * (resultState 1 or 2).
     */
    public final void render(Graphics g) {
        int buttons = 0;
        switch (mode) {
            case 0:
                drawLevelScene(g);
                buttons = 68;
                break;
            case 1:
                drawFar(g);
                drawMid(g);
                drawDropBanner(g);
                buttons = 4;
                break;
            case 2:
                drawWorld(g);
                drawSlots(g);
                drawHud(g);
                drawFlashOverlay(g);
                buttons = 4;
                break;
            case 3:
                drawCameraView(g);
                drawMessage(g);
                buttons = 4;
                break;
            case 4:
                drawDropScene(g);
                if (resultState == 2 || resultState == 1) {
                    buttons = 2;
                }
                break;
            case 5:
                drawWorld(g);
                drawSlots(g);
                drawHud(g);
                drawResultPanel(g);
                buttons = 2;
                break;
            default:
                break;
        }

        GameScreen.drawMenuButtons(g, buttons);
    }

    /**
     * Stores the pose and caches its sprite size in world units for hit tests, feet placement and
     * particle spread; it does nothing while levelSprites is null, as after a failed loadSprites.
     */
    private void selectPose(int index) {
        if (levelSprites != null) {
            poseIndex = index;
            girlWidth = scaleToBuffer(levelSprites[0][poseIndex].width);
            girlHeight = scaleToBuffer(levelSprites[0][poseIndex].height);
        }
    }

    /**
     * Adds a feet splash at the path point when moving over 9 units on a downward heading (45 to
     * 135 degrees) while the drawn rider trails the path point vertically by more than a quarter
     * of its height, then draws the pose with its anchor on the rider position.
     */
    private void drawCharacter(Graphics g) {
        if (speed > 9216 && angle >= 45 && angle <= 135 && Math.abs(riderY - targetY) > girlHeight >> 2) {
            int x = toScreenX(targetX + viewX) - (feetFrames[feetFrame].width >> 1);
            int y = toScreenX(targetY + viewY) - (feetFrames[feetFrame].height >> 1) - (feetFrames[feetFrame].height >> 2);
            feetFrames[feetFrame].drawFrame(g, x, y);
        }
        levelSprites[0][poseIndex].drawFrame(g, toScreenX(riderX - anchorX[poseIndex] + viewX), toScreenX(riderY - anchorY[poseIndex] + viewY));
    }

    /**
     * Eases the drawn rider toward the path point by a quarter of the gap per update, or half
     * during a boost above 12 units; from 8192 away with shift 2 the step is 2048. Each axis snaps
     * once both positions share a whole unit, so the easing ends exactly on target. The pose then
     * follows the heading between the two positions, and the feet frame advances every update.
     */
    private void moveTowardTarget() {
        int shift = boostTicks > 0 && speed > 12288 ? 1 : 2;
        stepX = -(riderX - targetX >> shift);
        stepY = -(riderY - targetY >> shift);
        riderX += stepX;
        riderY += stepY;
        if ((riderX >> 10) == (targetX >> 10)) {
            riderX = targetX;
        }
        if ((riderY >> 10) == (targetY >> 10)) {
            riderY = targetY;
        }
        selectPose(poseForAngle(angleTo(riderX, riderY, targetX, targetY)));
        if (++feetFrame >= feetFrames.length) {
            feetFrame = 0;
        }
    }

    /**
     * Clamps to 6 to 12 units (6144 to 12288); during a boost only the 6-unit floor applies, so
     * boosts can exceed 12. Without a boost setSpeed(14336) gives 12288.
     */
    private void setSpeed(int value) {
        speed = boostTicks > 0 ? Math.max(value, 6144) : Math.min(Math.max(value, 6144), 12288);
    }

    /**
     * Starts a boost of the given number of updates at targetSpeed without clamping, remembering
     * the current speed so updateSlide can decay back to it.
     */
    private void setMoveParams(int boost, int targetSpeed) {
        prevSpeed = speed;
        speed = targetSpeed;
        boostTicks = boost;
    }

    /**
     * Each update sprays water drops behind the rider: (speed - 6144) >> 11, at least 2 and at
     * most 4, so anything under 12 units gives 2, 12 gives 3 and 14 or more gives 4. They spread 9
     * degrees either side of the heading with the vertical part negated, so on a straight downward
     * heading (90) they fly up.
     */
    private void spawnParticles() {
        int intensity = Math.max(2, speed - 6144 >> 10 >> 1);
        if (intensity > 4) {
            intensity = 4;
        }

        for (int i = 0; i < intensity; i++) {
            int deg = normalizeAngle(angle + GameScreen.randomSpread(9));
            int life = 3072 + GameScreen.randomNonNegative(1024);
            int power = (speed >> 3) + GameScreen.randomNonNegative(512);
            int baseX = riderX;
            int baseY = riderY;
            // Jitters the start along the rider's longer side: across x for a tall pose, along y
            // for a wide one.
            if (girlWidth < girlHeight) {
                baseX += GameScreen.randomSpread(girlWidth >> 2);
            } else {
                baseY += GameScreen.randomSpread(girlHeight >> 2);
            }
            int vx = mulFixed(cosOf(deg), power);
            int vy = -mulFixed(sinOf(deg), power);
            addParticle(backParticles, 2, baseX, baseY, vx, vy, life, 256);
        }

        // Above 8 units, extra drops leave the path point ahead of the rider with a 70-degree
        // spread and double the base power, into the layer drawn over the rider.
        if (speed > 8192) {
            int extra = Math.max(2, intensity >> 1);
            for (int i = 0; i < extra; i++) {
                int deg = normalizeAngle(angle + GameScreen.randomSpread(70));
                int life = 3072 - GameScreen.randomNonNegative(512);
                int power = (speed >> 2) + GameScreen.randomNonNegative(512);
                int baseX = targetX;
                int baseY = targetY;
                if (girlWidth < girlHeight) {
                    baseX += GameScreen.randomSpread(girlWidth >> 3);
                } else {
                    baseY += GameScreen.randomSpread(girlHeight >> 3);
                }
                int vx = mulFixed(cosOf(deg), power);
                int vy = -mulFixed(sinOf(deg), power);
                addParticle(frontParticles, 2, baseX, baseY, vx, vy, life, 256);
            }
        }
    }

    /**
     * Claims the first free record (phase 3) and returns its offset, or -1 when all ten are busy.
     * Types 1 and 2 get hit mask 1, so updateSlots holds them at counter 9 until code opens them;
     * type 3 gets mask 2 and starts in the hit window; other types count down freely.
     */
    public final int addSlot(int type, int direction, int x, int y) {
        if (slots == null) {
            initSlots();
        }
        int hitMask = 0;
        switch (type) {
            case 1:
            case 2:
                hitMask = 1;
                break;
            case 3:
                hitMask = 2;
                break;
            default:
                break;
        }

        for (int i = 0; i < slots.length; i += 7) {
            if (slotState(i) == 3) {
                slots[i + 0] = x;
                slots[i + 1] = y;
                slots[i + 2] = 0;
                slots[i + 3] = direction;
                slots[i + 5] = type;
                slots[i + 6] = hitMask;
                setSlotState(i, (hitMask & 2) != 0 ? 1 : 0);
                return i;
            }
        }
        return -1;
    }

    /**
     * Allocates the ten records once, then frees each one and drops focus; keys are cleared so a
     * press made before the reset is not read by the next prompt.
     */
    private void initSlots() {
        if (slots == null) {
            slots = new int[70];
        }
        for (int i = 0; i < slots.length; i += 7) {
            setSlotState(i, 3);
        }
        activeSlot = -1;
        GameScreen.clearKeys();
    }

    /**
     * Per update, each record either plays out its feedback countdown or advances its phase; only
     * the focused record reads keys.
     */
    private void updateSlots() {
        for (int i = 0; i < slots.length; i += 7) {
            if ((slots[i + 2] & 0xFF) != 0) {
                // the high byte counts down the feedback display
                int value = slots[i + 2] >> 8;
                value--;
                slots[i + 2] = slots[i + 2] & 0xFF | value << 8;
                // When the countdown reaches 0 the record is freed, so a shown result lasts nine
                // updates.
                if (value == 0) {
                    setSlotState(i, 3);
                }
            } else {
                int state = slotState(i);
                if (state != 3) {
                    if (state == 0 || state == 1) {
                        int result;
                        if (activeSlot == i && (result = readPromptKey(slots[i + 3])) != 0) {
                            // A press during the approach (phase 0) counts as early (kind 2); in
                            // the hit window readPromptKey gives 1 for the right key and 3 for a
                            // wrong one. 0x900 starts the feedback countdown at 9.
                            slots[i + 2] = state == 0 ? 2 : result;
                            slots[i + 2] |= 0x900;
                            // applyHit runs before the record moves to phase 2 because it grades
                            // the timing from the counter still in place.
                            applyHit(i);
                            setSlotState(i, 2);
                        }
                    }

                    // Swipe prompts cycle their counter from 8 down to 1 and back; gated prompts
                    // (mask 1) stop at 9 until setSlotState opens them; the rest count down
                    // through the window and on to -9, where they become free.
                    if ((slots[i + 6] & 2) != 0) {
                        if (--slots[i + 4] == 0) {
                            slots[i + 4] = 8;
                        }
                    } else if ((slots[i + 6] & 1) == 0 || slots[i + 4] - 1 != 8) {
                        slots[i + 4]--;
                    }

                    // A focused prompt that ran out by itself loses focus, and reaching phase 2
                    // this way applies a miss with result kind 0.
                    int stateAfter = slotState(i);
                    if (stateAfter != state && (stateAfter == 2 || stateAfter == 3) && activeSlot == i) {
                        activeSlot = -1;
                        if (stateAfter == 2) {
                            applyHit(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each busy record at its stored position offset by the view; result kinds 2 and 3 blink
     * a cross, kind 1 plays the hit splash, and kind 0 draws according to the phase.
     */
    private void drawSlots(Graphics g) {
        for (int i = 0; i < slots.length; i += 7) {
            int state = slotState(i);
            if (state == 3) {
                continue;
            }

            int centerX = slots[i + 0] + toScreenX(viewX);
            int centerY = slots[i + 1] + toScreenX(viewY);

            int kind = slots[i + 2] & 0xFF;
            if (kind == 3 || kind == 2) {
                // Bit 2 of the countdown is set on 7, 6, 3 and 2, so the cross blinks twice during
                // the nine updates.
                int showButton = slots[i + 2] >> 8 & 0xFF;
                if ((showButton & 2) != 0) {
                    gaugeCross.drawFrame(g, centerX - (gaugeCross.width >> 1), centerY - (gaugeCross.height >> 1));
                }
                continue;
            }

            if (kind == 1) {
                // Countdown 9 and 8 give splash frame 0, 7 and 6 frame 1, 5 and 4 frame 2; from 3
                // on the index is past the three frames and nothing is drawn.
                int frameIndex = 9 - (slots[i + 2] >> 8 & 0xFF) >> 1;
                if (frameIndex >= gaugeSplash.length) {
                    continue;
                }
                Sprite splash = gaugeSplash[frameIndex];
                splash.drawFrame(g, centerX - (splash.width >> 1), centerY - (splash.height >> 1));
                if (frameIndex == 0) {
                    Sprite number = gaugeNumbers[MainCanvas.directionKeys[slots[i + 3]]];
                    number.drawScaled(g,
                            centerX - (number.scaledWidth >> 1),
                            centerY - (number.scaledHeight >> 1) - 1);
                }
                continue;
            }

            if (kind == 0) {
                int value = slots[i + 4];
                int dir = slots[i + 3];
                switch (state) {
                    case 0: {
                        // Approach: counter 13 down to 9 maps to 1 to 5, so the arrow grows from
                        // 20 to 100 percent.
                        value = 13 - value + 1;
                        int zoom = (value << 10) / 5 * 100 >> 10;
                        gaugeArrowFrames[dir << 1].setScale(zoom);
                        drawGauge(g, centerX, centerY, dir, 20);
                        break;
                    }
                    case 1: {
                        // Hit window: the digit grows as time runs out, from 100 percent at
                        // counter 8 to 174 percent at counter 1 ((7 * 1024 / 8 * 100 >> 10) * 2 =
                        // 174).
                        value = Math.abs(value - 8);
                        int zoom = Math.min(200, (value << 10) / 8 * 100 >> 10 << 1);
                        gaugeArrowFrames[dir << 1].setScale(100);
                        gaugeNumbers[MainCanvas.directionKeys[dir]].setScale(100 + zoom);
                        drawGauge(g, centerX, centerY, dir, 12);
                        break;
                    }
                    case 2: {
                        // After the window: counter 0 down to -8 shrinks the cross from 100 to 0
                        // percent.
                        value = 8 + value;
                        int zoom = (value << 10) / 8 * 100 >> 10;
                        gaugeCross.setScale(zoom);
                        gaugeCross.drawScaled(g,
                                centerX - (gaugeCross.scaledWidth >> 1),
                                centerY - (gaugeCross.scaledHeight >> 1));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Phase from the counter: above 8 approaching (0), 1 to 8 hit window (1), -8 to 0 missed or
     * answered (2), below -8 free (3).
     */
    private int slotState(int offset) {
        int value = slots[offset + 4];
        if (value < -8) return 3;
        if (value <= 0) return 2;
        if (value <= 8) return 1;
        return 0;
    }

    /**
     * Moves a record into a phase by setting its counter to that phase's start value, and keeps
     * focus in step by each phase's own rule.
     */
    private void setSlotState(int base, int state) {
        if (state == 3) {
            slots[base + 4] = -9;
            slots[base + 2] = 0;
            if (activeSlot == base) {
                activeSlot = -1;
            }
            return;
        }
        // Arming only resets a record that is not already approaching, and takes focus only when
        // nobody holds it, clearing keys so the prompt starts clean.
        if (state == 0) {
            if (slotState(base) != state) {
                slots[base + 4] = 13;
                if (activeSlot == -1) {
                    GameScreen.clearKeys();
                    activeSlot = base;
                }
            }
            return;
        }

        // Opening a window takes focus and closes any other record already in phase 1.
        if (state == 1) {
            activeSlot = base;
            for (int i = 0; i < slots.length; i += 7) {
                if (slotState(i) == 1 && i != base) {
                    setSlotState(i, 2);
                }
            }
            slots[base + 4] = 8;
            return;
        }

        if (state == 2) {
            // Spiral prompts (type 1) pass focus to the next quarter in the order the rider visits
            // them; other types simply drop it.
            if (slots[base + 5] == 1) {
                if (activeSlot == base) {
                    // spiral slots hand the focus on clockwise
                    int nextIndex;
                    if (base == spinTop) {
                        nextIndex = spinLeft;
                    } else if (base == spinLeft) {
                        nextIndex = spinBottom;
                    } else if (base == spinBottom) {
                        nextIndex = spinRight;
                    } else {
                        nextIndex = spinTop;
                    }
                    activeSlot = nextIndex;
                }
            } else {
                if (activeSlot == base) {
                    activeSlot = -1;
                }
            }
            slots[base + 4] = 0;
        }
    }

    /**
     * Flag 8 selects the numbered arrow frame (odd index) and adds the key digit one pixel above
     * centre; flag 4 draws at the sprites' current scale instead of their natural size.
     */
    private void drawGauge(Graphics g, int centerX, int centerY, int direction, int flags) {
        int number = (flags & 0x08) != 0 ? 1 : 0;
        Sprite arrow = gaugeArrowFrames[number + (direction << 1)];
        if ((flags & 0x04) != 0) {
            arrow.drawScaled(g, centerX - (arrow.scaledWidth >> 1), centerY - (arrow.scaledHeight >> 1));
        } else {
            arrow.drawFrame(g, centerX - (arrow.width >> 1), centerY - (arrow.height >> 1));
        }
        if ((flags & 0x08) != 0) {
            Sprite num = gaugeNumbers[MainCanvas.directionKeys[direction]];
            if ((flags & 0x04) != 0) {
                num.drawScaled(g, centerX - (num.scaledWidth >> 1), centerY - (num.scaledHeight >> 1) - 1);
                return;
            }
            num.drawFrame(g, centerX - (num.width >> 1), centerY - (num.height >> 1) - 1);
        }
    }

    /**
     * Checks five keys in a fixed order, masks 1, 8, 2, 4 and 16 for directions 0 to 4, and
     * reports the first pressed: 1 when it matches the prompt, 3 when it does not, 0 when none was
     * pressed.
     */
    private static int readPromptKey(int direction) {
        if (GameScreen.pollKey(1)) {
            if (direction == 0) {
                return 1;
            }
            return 3;
        }
        if (GameScreen.pollKey(8)) {
            if (direction == 1) {
                return 1;
            }
            return 3;
        }
        if (GameScreen.pollKey(2)) {
            if (direction == 2) {
                return 1;
            }
            return 3;
        }
        if (GameScreen.pollKey(4)) {
            if (direction == 3) {
                return 1;
            }
            return 3;
        }
        if (GameScreen.pollKey(16)) {
            if (direction == 4) {
                return 1;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Turns a prompt result into speed, score and a message. For a correct key, bonus is a percent
     * scaled by 1024 that is 100 at counter 8 and drops 12.5 per update later: counter 7 gives 87
     * (top grade), 6 gives 75, 5 gives 62, 4 gives 50, 3 gives 37.
     */
    private void applyHit(int base) {
        int state = slots[base + 2] & 0xFF;
        int value = slots[base + 4];
        int slotType = slots[base + 5];
        if (state == 1) {
            MainCanvas.handleCommand(3, 10);
            int bonus = 102400 - (Math.abs(8 - value) << 10) / 8 * 100;
            int scoreType = 0;
            // Walk-in prompts add bonus / 15, up to 6826 at 100 percent.
            if (slotType == 2) {
                scoreType = 0;
                int speedInc = bonus / 15;
                setSpeed(speed + speedInc);
            } else if (slotType == 0) {
                scoreType = 2;
                int speedInc = bonus / 100;
                setSpeed(speed + speedInc);
                if (bonus >= 76800) {
                    setMoveParams(4, speed);
                }
            } else if (slotType == 1) {
                scoreType = 1;
                int half = bonus / 100 >> 1;
                int speedInc = half + (half >> 1);
                setSpeed(speed + speedInc);
                spinSpeed += speedInc;
            } else if (slotType == 3) {
                startBurst();
                return;
            }

            int percent = bonus >> 10;
            int points;
            String msg;
            int col;
            // 85 percent and up grows the combo and shows it as X2, X3 and so on; every lower
            // grade resets it.
            if (percent >= 85) {
                comboLevel++;
                points = bonusPoints[0];
                msg = GameScreen.texts[97];
                if (comboLevel > 1) {
                    msg = msg + " X" + comboLevel;
                }
                col = 16715257;
            } else if (percent >= 65) {
                comboLevel = 0;
                points = bonusPoints[1];
                msg = GameScreen.texts[98];
                col = 46881;
            } else if (percent >= 50) {
                comboLevel = 0;
                points = bonusPoints[2];
                msg = GameScreen.texts[99];
                col = 46881;
            } else {
                comboLevel = 0;
                points = bonusPoints[3];
                msg = GameScreen.texts[100];
                col = 15885601;
            }
            setMessage(msg, col);

            // Spiral points count a tenth; the combo multiplies the points, and the shift by 8
            // matches the 256 scale of scores. A top grade at combo 3 on a path prompt books 3000
            // points.
            if (scoreType == 1) {
                points /= 10;
            }
            addScore((points << 8) * Math.max(1, comboLevel), scoreType);
            return;
        }

        // Wrong key: path prompts lose half the speed, walk-in prompts a quarter, and spiral
        // prompts 512 from both speeds.
        if (state == 3) {
            MainCanvas.handleCommand(3, 11);
            if (slotType == 2) {
                setSpeed(speed - (speed >> 2));
            } else if (slotType == 0) {
                setSpeed(speed - (speed >> 1));
            } else if (slotType == 1) {
                setSpeed(speed - 512);
                spinSpeed -= 512;
            }
            comboLevel = 0;
            setMessage(GameScreen.texts[102], 16715067);
            return;
        }

        // Kind 0 is a prompt that ran out unanswered: walk-in prompts only show the message, path
        // prompts also lose a third of the speed, and spiral prompts lose 256 from both speeds
        // without a message.
        if (state == 0) {
            if (slotType == 2) {
                setMessage(GameScreen.texts[103], 16715067);
            } else if (slotType == 0) {
                setSpeed(speed - speed / 3);
                setMessage(GameScreen.texts[103], 16715067);
            } else if (slotType == 1) {
                setSpeed(speed - 256);
                spinSpeed -= 256;
            }
            comboLevel = 0;
            return;
        }

        // Kind 2 is a press made during the approach phase.
        if (state == 2) {
            MainCanvas.handleCommand(3, 11);
            setMessage(GameScreen.texts[101], 16715067);
            comboLevel = 0;
        }
    }

    /**
     * Prepares the walk-in: the rider starts 88 units plus its own height above the point the
     * camera centres on and snaps to, the clock and prompts are reset, and a held two-line message
     * shows the target score.
     */
    private void initIntro() {
        initFloaters();
        initSlots();

        walkFrame = 0;
        timer = 3;
        selectPose(idleFrames[0]);

        int eyeLevel = toFixed(88) + girlHeight;
        // startY is in whole units; table 0 gives -550 - 100 = -650.
        startY = spawnPoints[tableIndex][0] - 100;

        riderX = 0;
        riderY = toFixed(startY) - eyeLevel;
        stepX = 0;
        progress = 0;
        setCameraTarget(riderX, riderY + eyeLevel);
        syncCamera();

        mode = 1;
        introState = 0;
        int time = levelTimes[levelKey << 1];
        setMessageLines(new String[]{GameScreen.texts[122], Integer.toString(time)}, 28101);
        holdMessage();
        spawnIndex = 0;
        firstVisible = 0;
        lastVisible = 0;
        GameScreen.clearKeys();
    }

    /**
     * Walk-in phases: 0 walks down to startY, 1 idles for 5 frame steps, 2 plays the curtain, and
     * 3 walks down through the prompts to node 0 with the clock running.
     */
    private void updateIntro() {
        switch (introState) {
            case 0: {
                // Walk speed is a quarter of the remaining screen distance, capped at 6 units and
                // at least 1, so the rider slows as it nears startY: 40 pixels away gives 10,
                // capped to 6, and 8 pixels gives 2.
                speed = toFixed(Math.min(6, toScreenX((startY << 10) - riderY) >> 2));
                if (speed < toFixed(1)) {
                    speed = toFixed(1);
                }
                updateWalk();
                if (riderY > startY << 10) {
                    showHud(false);
                    spawnIndex = 5;
                    walkFrame = 0;
                    selectPose(idleFrames[walkFrame]);
                    introState = 1;
                    return;
                }
                break;
            }
            case 1:
                if (--timer <= 0) {
                    if (++walkFrame >= idleFrames.length) {
                        walkFrame = 0;
                    }
                    timer = 3;
                    // spawnIndex is borrowed as the idle step counter here: 5 steps of 3 updates
                    // each.
                    if (--spawnIndex == 0) {
                        introState = 2;
                    }
                }
                selectPose(idleFrames[walkFrame]);
                return;
            case 2: {
                updateFloaters();
                // Curtain phase 2 means the pieces are flying apart; the held message is released
                // and the walk resumes at 5 units.
                if (curtainState == 2) {
                    releaseMessage();
                    speed = 5120;
                    walkFrame = 0;
                    timer = 3;
                    introState = 3;
                    return;
                }
                break;
            }
            case 3:
                updateFloaters();
                updateFlash();
                updateSlots();

                // Speed is kept within 3 to 7 units and drops by 128 per update while prompts
                // remain to be placed, so only prompt hits keep it up.
                if (speed > 7168) {
                    speed = 7168;
                }
                if (spawnIndex < spawnPoints[tableIndex].length) {
                    speed -= 128;
                }
                if (speed < 3072) {
                    speed = 3072;
                }
                updateWalk();
                setCameraTarget(riderX, riderY);
                syncCamera();
                updateTime();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the rider straight down by speed and steps the walk cycle; in the last walk-in phase
     * it also runs the prompts and hands over to the slide.
     */
    private void updateWalk() {
        stepY = speed;
        riderX += stepX;
        riderY += stepY;

        if (--timer <= 0) {
            if (++walkFrame >= walkFrames.length) {
                walkFrame = 0;
            }
            timer = 3;
        }
        selectPose(walkFrames[walkFrame]);

        if (introState == 3) {
            // Node 0 sits at y 0, so reaching it ends the walk-in; above 6 units it shows the good
            // message, otherwise the poor one, and startMove then doubles the speed into the
            // slide.
            if (riderY >= 0) {
                String msg;
                int color;
                if (speed > 6144) {
                    msg = GameScreen.texts[107];
                    color = 46881;
                } else {
                    msg = GameScreen.texts[108];
                    color = 16715067;
                }
                setMessage(msg, color);
                startMove();
                return;
            }

            // Gives focus to the highest pending prompt (smallest stored y) every update.
            int nextY = Integer.MAX_VALUE;
            for (int i = 0; i < slots.length; i += 7) {
                int state = slotState(i);
                if ((state == 0 || state == 1) && slots[i + 1] < nextY) {
                    activeSlot = i;
                    nextY = slots[i + 1];
                }
            }

            // A prompt is placed once its spawn y rises above the bottom edge of the view, at a
            // fixed x of one arrow width plus 5; its y is kept in world pixels, so drawSlots adds
            // the view offset.
            if (spawnIndex < spawnPoints[tableIndex].length && spawnPoints[tableIndex][spawnIndex] << 10 < -(viewY - scaleToBuffer(176))) {
                addSlot(2, spawnPoints[tableIndex][spawnIndex + 1], gaugeArrowFrames[0].width + 5, toScreenX(toFixed(spawnPoints[tableIndex][spawnIndex])));
                spawnIndex += 2;
            }

            // A gated prompt opens its window once the rider's feet (riderY plus its height) reach
            // its y.
            for (int i = 0; i < slots.length; i += 7) {
                int state = slotState(i);
                if (state == 0) {
                    int yPos = scaleToBuffer(slots[1 + i]);
                    if (yPos <= riderY + girlHeight) {
                        setSlotState(i, 1);
                    }
                }
            }
        }
    }

    /**
     * Draws the walk-in backdrop as three vertically repeated columns around the view x (a side
     * column 66 pixels left, the frame ending at the right column, the side column 66 pixels
     * right), then the HUD, curtain and prompt layers that belong to the current walk-in phase.
     */
    private void drawDropBanner(Graphics g) {
        Sprite frame = levelSprites[3][5];
        Sprite side = levelSprites[3][9];
        int sideHeight = 0;
        int leftOffset = 0;
        int rightOffset = 0;
        if (side != null) {
            sideHeight = side.height + (side.height >> 2);
            leftOffset = -66 - (side.width >> 1) + toScreenX(viewX);
            rightOffset = 66 - side.width / 3 + toScreenX(viewX);
        }

        int yStart = toScreenX(viewY);
        int frameX = 0;
        if (frame != null) {
            frameX = rightOffset - frame.width;
        }

        if (side != null) {
            drawTiles(g, side, leftOffset, yStart, sideHeight);
        }
        drawTiles(g, frame, frameX, yStart, 176);
        if (side != null) {
            drawTiles(g, side, rightOffset, yStart, side.height << 1);
        }

        switch (introState) {
            case 2:
                drawHud(g);
                drawFloaters(g);
                return;
            case 3:
                drawSlots(g);
                drawHud(g);
                drawFloaters(g);
                drawFlashOverlay(g);
                return;
            default:
                drawHud(g);
                return;
        }
    }

    /**
     * Repeats a sprite down a column, starting from y reduced modulo the period and moved to or
     * above the top, so the column scrolls with the view. A row is drawn only while its bottom
     * stays at or above screen row toScreenX(viewY) - 88, so the column never reaches below world
     * y -88 pixels.
     */
    private void drawTiles(Graphics g, Sprite sprite, int x, int y, int tileHeight) {
        if (sprite == null) {
            return;
        }
        int period = 176 / tileHeight * tileHeight + 1;
        int startY = y % period;
        if (startY > 0) {
            startY -= period;
        }

        int tick = toScreenX(viewY) - 88 - startY;
        for (int posY = startY; posY < 176; posY += tileHeight) {
            if ((tick -= tileHeight) < 0) {
                return;
            }
            sprite.drawFrame(g, x, posY);
        }
    }

    /**
     * Builds the curtain as a 6 by 4 grid of pieces 22 pixels wide (6 * 22 = 132) and a quarter of
     * the banner high; each gets a random speed from 2 units up, pointing away from the centre
     * (the left three columns move left, the top two rows move up).
     */
    private void initFloaters() {
        pieces = new int[96];
        int x = 0;
        int y = 0;
        int spriteHeight = splashSprite != null ? splashSprite.height : GameScreen.textHeight << 1;
        pieceWidth = 22528;
        pieceHeight = (spriteHeight << 10) / 4;
        for (int i = 0; i < pieces.length; i += 4) {
            pieces[0 + i] = x * pieceWidth;
            pieces[1 + i] = y * pieceHeight;
            int vx = GameScreen.randomNonNegative(6144) + 2048;
            int vy = GameScreen.randomNonNegative(6144) + 2048;
            pieces[2 + i] = x < 3 ? -vx : vx;
            pieces[3 + i] = y < 2 ? -vy : vy;
            x++;
            if (x == 6) {
                x = 0;
                y++;
            }
        }
        curtainPos = 2;
        curtainState = 0;
    }

    /**
     * Advances the curtain and returns true once it is gone. Phase 0 opens a white band to the
     * banner height in eighths; phase 1 fades the text (curtainPos as percent, 5 per update) or
     * scrolls the gradient up; phase 2 throws the pieces outward.
     */
    private boolean updateFloaters() {
        if (curtainState == 3) {
            return true;
        }

        int spriteHeight = splashSprite != null ? splashSprite.height : GameScreen.textHeight << 1;
        if (curtainState == 0) {
            int minRadius = spriteHeight;
            if (curtainPos < minRadius) {
                curtainPos += minRadius >> 3;
                if (curtainPos >= minRadius) {
                    // Without a banner sprite, curtainPos restarts at 0 and is reused as the text
                    // blend percent.
                    curtainPos = splashSprite == null ? 0 : 176 + minRadius >> 1;
                    curtainState = 1;
                }
            }
        } else if (curtainState == 1) {
            if (splashSprite == null) {
                curtainPos += 5;
                if (curtainPos >= 100) {
                    curtainState = 2;
                }
            } else {
                curtainPos -= spriteHeight >> 3;
                if (curtainPos + spriteHeight * 3 < 176 - spriteHeight >> 1) {
                    curtainState = 2;
                }
            }
        } else if (curtainState == 2) {
            // settled is recounted every update, so the curtain ends on the first update where all
            // 24 pieces pass the bound test together.
            int settled = 0;
            for (int i = 0; i < pieces.length; i += 4) {
                pieces[0 + i] += pieces[2 + i];
                pieces[1 + i] += pieces[3 + i];

                if (pieces[0 + i] > 135168 || pieces[0 + i] < -pieceWidth && pieces[1 + i] > 180224 || pieces[1 + i] < -pieceHeight) {
                    settled++;
                }

                int dx = pieces[2 + i];
                int dy = pieces[3 + i];
                // Each velocity grows by a quarter per update up to 15 units; from 2048 it reaches
                // the cap on the tenth update.
                dx += (dx >> 2);
                dy += (dy >> 2);
                if (dx > 0) {
                    if (dx > 15360) {
                        dx = 15360;
                    }
                } else if (dx < -15360) {
                    dx = -15360;
                }
                if (dy > 0) {
                    if (dy > 15360) {
                        dy = 15360;
                    }
                } else if (dy < -15360) {
                    dy = -15360;
                }
                pieces[2 + i] = dx;
                pieces[3 + i] = dy;
            }

            if (settled >= 24) {
                pieces = null;
                curtainState = 3;
                return true;
            }
        }

        return false;
    }

    /**
     * Paints the curtain in white across the 132-pixel width, centred vertically on the banner;
     * nothing is drawn once phase 3 is reached.
     */
    private void drawFloaters(Graphics g) {
        if (curtainState == 3) {
            return;
        }
        g.setColor(16777215);

        short width = splashSprite != null ? splashSprite.width : 132;
        int height = splashSprite != null ? splashSprite.height : GameScreen.textHeight << 1;
        int spriteOffsetX = 132 - width >> 1;
        int spriteOffsetY = 176 - height >> 1;

        if (curtainState == 0) {
            g.fillRect(0, spriteOffsetY + (height >> 1) - (curtainPos >> 1), 132, curtainPos);
            return;
        }

        if (curtainState == 1) {
            g.fillRect(0, spriteOffsetY, 132, height);
            if (splashSprite == null) {
                int fontColor = GameScreen.fontColor;
                // curtainPos runs 0 to 100 here, fading the text from the curtain colour to white
                // against the white band.
                int color = blendColors(12926618, 16777215, curtainPos);

                GameScreen.setFontColor(color);
                drawFontText(g, GameScreen.texts[96], 66, spriteOffsetY + (height >> 1) - (GameScreen.textHeight >> 1), 17);
                GameScreen.setFontColor(fontColor);
                return;
            }
            // Gradient band three banner heights tall: the blend falls from 100 to 0 percent over
            // the first half and climbs back over the second, and only rows inside the banner area
            // are painted.
            int fadeHeight = height * 3;
            int factor = 204800 / fadeHeight;
            int progress = 102400;
            for (int i = 0; i < fadeHeight; i++) {
                int row = i + curtainPos;
                if (row >= spriteOffsetY && row < spriteOffsetY + height) {
                    g.setColor(blendColors(12926618, 16777215, progress >> 10));
                    g.fillRect(0, row, 132, 1);
                }
                if (i < fadeHeight >> 1) {
                    progress -= factor;
                    if (progress < 0) {
                        progress = 0;
                    }
                } else {
                    progress += factor;
                    if (progress > 102400) {
                        progress = 102400;
                    }
                }
            }
            splashSprite.drawImage(g, spriteOffsetX, spriteOffsetY);
            return;
        }

        if (curtainState == 2) {
            for (int i = 0; i < pieces.length; i += 4) {
                g.fillRect(spriteOffsetX + (pieces[0 + i] >> 10), spriteOffsetY + (pieces[1 + i] >> 10), pieceWidth >> 10, pieceHeight >> 10);
            }
        }
    }

    /**
     * Mixes each 8-bit channel linearly, 0 giving color1 and 100 giving color2; a red of 200
     * blended toward 0 at 25 percent gives 200 + (0 - 200) * 25 / 100 = 150.
     */
    private static int blendColors(int color1, int color2, int percentage) {
        int r1 = color1 >> 16 & 0xFF;
        int g1 = color1 >> 8 & 0xFF;
        int b1 = color1 & 0xFF;

        int r2 = color2 >> 16 & 0xFF;
        int g2 = color2 >> 8 & 0xFF;
        int b2 = color2 & 0xFF;

        r1 += (r2 - r1) * percentage / 100;
        g1 += (g2 - g1) * percentage / 100;
        b1 += (b2 - b1) * percentage / 100;

        return r1 << 16 | g1 << 8 | b1;
    }

    /**
     * Starts a strip sliding in from just off the left edge; delay is how many updates it stays,
     * and -1 keeps it until something sets flashState to 2.
     */
    private void startFlash(Sprite[] frames, byte[] sequence, int delay) {
        flashFrames = frames;
        flashSeq = sequence;
        flashDelay = delay;
        flashFrame = 0;
        flashTimer = 3;
        flashX = -flashFrames[0].width;
        flashState = 0;
    }

    /**
     * Slides in by an eighth of the frame width per update to x 5, waits out the delay, then
     * slides out and drops its frames; the frame sequence steps every 3 updates except while
     * sliding out.
     */
    private void updateFlash() {
        if (flashState == 3 || flashFrames == null) {
            return;
        }

        int step = flashFrames[0].width >> 3;

        switch (flashState) {
            case 0:
                flashX += step;
                if (flashX > 5) {
                    flashState = 1;
                    flashX = 5;
                }
                break;

            case 1:
                if (flashDelay != -1) {
                    flashDelay--;
                    if (flashDelay == 0) {
                        flashState = 2;
                    }
                }
                break;

            case 2:
                flashX -= step;
                if (flashX < -flashFrames[0].width) {
                    flashState = 3;
                    flashFrames = null;
                    flashSeq = null;
                }
                return;

            default:
                break;
        }

        if (--flashTimer == 0) {
            flashFrame++;
            if (flashFrame >= flashSeq.length) {
                flashFrame = 0;
            }
            flashTimer = 3;
        }
    }

    /**
     * Drawn just under the distance bar and the clock.
     */
    private void drawFlashOverlay(Graphics g) {
        if (flashState == 3 || flashFrames == null) {
            return;
        }
        flashFrames[flashSeq[flashFrame]].drawFrame(
                g, flashX, 3 + distRed.height + clockIcon.height + 4);
    }

    /**
     * Hands the walk-in over to the slide: prompts are cleared, the path restarts at node 0
     * heading straight down (90 degrees), and speed is doubled through setSpeed, then held for a
     * 5-update boost; 5 units become 10. Any open strip is set to slide out.
     */
    private void startMove() {
        initSlots();
        comboLevel = 0;
        currentNode = nodes[0];
        nodeIndex = 0;
        targetY = 0;
        targetX = 0;
        riderY = 0;
        angle = 90;
        setSpeed(speed << 1);
        setMoveParams(5, speed);
        flashState = 2;
        mode = 2;
        moveState = 1;
    }

    private void drawWorld(Graphics g) {
        drawFar(g);
        drawMid(g);
    }

    /**
     * One slide update: move according to moveState, then splashes, particles, camera, the spiral
     * splash sequence and the tip panel.
     */
    private void updateScene() {
        switch (moveState) {
            case 1:
                updateSlide();
                chooseTarget();
                break;

            case 2:
                updateSpiral();
                break;

            case 3:
                updateSlide();
                chooseTarget();
                updateBurst();
                break;

            default:
                break;
        }

        updateSplashes();
        spawnParticles();
        updateParticles(backParticles);
        updateParticles(frontParticles);
        smoothCamera();

        if (spiralSplash > -1 && ++spiralSplash >= spiralSplashSequence.length) {
            spiralSplash = -1;
        }

        updatePanel();
    }

    /**
     * Spends this update's speed as distance along the path, possibly across several waypoints,
     * then eases the rider, adjusts speed, and checks for the end of the chain or an upcoming
     * spiral.
     */
    private void updateSlide() {
        int remaining = speed;
        while (remaining > 0 && nodeIndex + 1 < nodeCount) {
            remaining = stepAlongPath(remaining);
        }

        moveTowardTarget();

        // Type 12 nodes add eight times the slope acceleration (408) every update whatever the
        // heading, with a splash.
        if (currentNode.type == 12) {
            speed += acceleration << 3;
            addSplat(riderX + GameScreen.randomSpread(4096), riderY);
        } else {
            // A boost decays by 2048 per update toward prevSpeed and ends there; with no boost the
            // slope adds sine times acceleration, so climbing headings (negative sine) slow the
            // rider, capped at 12 units.
            if (boostTicks > 0) {
                boostTicks--;
                addSplat(riderX + GameScreen.randomSpread(4096), riderY);
                if (speed > prevSpeed) {
                    speed -= 2048;
                    if (speed < prevSpeed || boostTicks == 0) {
                        speed = prevSpeed;
                    }
                }
            } else {
                speed = Math.min(speed + mulFixed(sinOf(angle), acceleration), 12288);
            }
        }

        // 6 units is the floor in every case.
        speed = Math.max(speed, 6144);
        if (nodeIndex + 1 >= nodeCount) {
            finishDrop();
            return;
        }
        // A spiral is entered from the node before it, so startSpiral steps nodeIndex onto it
        // itself.
        if (nodes[nodeIndex + 1].type == 13) {
            startSpiral();
        }
    }

    /**
     * Heads for the current waypoint and returns the distance left over. Distance is the larger
     * axis delta divided by the sine or cosine of the heading: 10240 straight down with sine 1024
     * gives 10240. If the waypoint is within the budget the path point jumps there and the segment
     * advances, moving to the next node after segment 2; otherwise it moves the whole budget along
     * the heading and returns 0.
     */
    private int stepAlongPath(int remainingDistance) {
        int pointX = 0;
        int pointY = 0;
        if (segment == 0) {
            // Reversed nodes swap their two inner points so they are visited in the opposite
            // order.
            pointX = currentNode.pointX(currentNode.reversed ? 6 : 4);
            pointY = currentNode.pointY(currentNode.reversed ? 7 : 5);
        } else if (segment == 1) {
            pointX = currentNode.pointX(currentNode.reversed ? 4 : 6);
            pointY = currentNode.pointY(currentNode.reversed ? 5 : 7);
        } else if (segment == 2) {
            pointX = nodes[nodeIndex + 1].x;
            pointY = nodes[nodeIndex + 1].y;
        }

        int nextAngle = angleTo(targetX, targetY, pointX, pointY);
        int distance;
        int factor;
        if (Math.abs(pointY - targetY) > Math.abs(pointX - targetX)) {
            distance = pointY - targetY;
            factor = sinOf(nextAngle);
        } else {
            distance = pointX - targetX;
            factor = cosOf(nextAngle);
        }
        distance = divFixed(distance, factor);

        angle = nextAngle;
        if (distance < remainingDistance) {
            setTarget(pointX, pointY);
            if (segment == 2) {
                // Entering a node counts progress for the distance bar and calls the node's finish
                // and update actions.
                currentNode = nodes[++nodeIndex];
                progress++;
                currentNode.finishAction();
                currentNode.updateAction();
                segment = 0;
            } else if (segment == 0) {
                segment = 1;
            } else if (segment == 1) {
                segment = 2;
            }
            return remainingDistance - distance;
        }
        setTarget(targetX + mulFixed(cosOf(nextAngle), remainingDistance),
                targetY + mulFixed(sinOf(nextAngle), remainingDistance));
        return 0;
    }

    private void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * Clears scores and wetness for a new run; comboTimer -1 means no popup.
     */
    private void resetState() {
        scores = new int[4];
        for (int i = 0; i < 4; i++) {
            scores[i] = 0;
        }
        comboTimer = -1;
        comboLevel = 0;
        shownScore = 0L;
        wetness = 0;
        wetTarget = 0;
        dripFlags = 0;
    }

    /**
     * Adds to one category; 100 points or more (25600 scaled) outside wetness shows a 12-update
     * popup of the points, and any smaller amount hides the popup at once.
     */
    private static void addScore(int amount, int type) {
        scores[type] += amount;
        if (amount >= 25600) {
            if (type != 3) {
                comboTimer = 12;
                comboCount = amount >> 8;
            }
        } else {
            comboTimer = 0;
        }
    }

    /**
     * Moves the shown score a quarter of the way to the real total, at least 1, so a gap of 1000
     * closes by 250, then 187, and so on; it also counts the popup down.
     */
    private void tickScore() {
        long target = sumScores();
        if (shownScore < target) {
            shownScore += Math.max(1L, target - shownScore >> 2);
        }
        if (comboTimer > -1) {
            comboTimer--;
        }
    }

    private static long sumScores() {
        long sum = 0L;
        for (int i = 0; i < 4; i++) {
            sum += scores[i];
        }
        return sum;
    }

    /**
     * Aims the camera further ahead the faster the slide: one node ahead normally, two above 5
     * units, three above 8 and four above 12, unless focusNode pins it.
     */
    private void chooseTarget() {
        if (focusNode == null) {
            if (nodeIndex + 1 >= nodeCount) {
                return;
            }
            Actor target = nodes[nodeIndex + 1];
            if (nodeIndex + 2 < nodeCount && speed > toFixed(5)) {
                target = nodes[nodeIndex + 2];
                if (nodeIndex + 3 < nodeCount && speed > toFixed(8)) {
                    target = nodes[nodeIndex + 3];
                    if (nodeIndex + 4 < nodeCount && speed > 12288) {
                        target = nodes[nodeIndex + 4];
                    }
                }
            }
            setCameraTarget(target.x, target.y);
        } else {
            setCameraTarget(focusNode.x, focusNode.y);
        }
    }

    /**
     * Sets the view offset that puts world point (x, y) at the centre pixel (66, 88).
     */
    private void setCameraTarget(int x, int y) {
        viewTargetX = -x + scaleToBuffer(66);
        viewTargetY = -y + scaleToBuffer(88);
    }

    private void syncCamera() {
        viewX = viewTargetX;
        viewY = viewTargetY;
    }

    /**
     * Spring toward the target: each axis snaps when within one unit, then velocity keeps three
     * quarters of itself plus 1/48 of the gap, capped at 18 units per update. A 48-unit gap from
     * rest gives a first step of 1 unit.
     */
    private void smoothCamera() {
        if (Math.abs(viewX - viewTargetX) < 1024) {
            viewX = viewTargetX;
        }
        if (Math.abs(viewY - viewTargetY) < 1024) {
            viewY = viewTargetY;
        }

        velX = velX - (velX >> 2) + (viewTargetX - viewX) / 48;
        velY = velY - (velY >> 2) + (viewTargetY - viewY) / 48;
        velX = Math.min(18432, velX);
        velX = Math.max(-18432, velX);
        velY = Math.min(18432, velY);
        velY = Math.max(-18432, velY);

        viewX += velX;
        viewY += velY;
    }

    /**
     * Fills the stage's sky colour (the world's when the stage index is -1), draws the tile bands
     * that can be in view (the top band only while viewY is at least 0, the pool once the lower
     * edge value reaches tileY), then the node chain.
     */
    private void drawFar(Graphics g) {
        GameScreen.fillScreen(g, skyColors[MainCanvas.stageIndex[worldIndex] != -1 ? MainCanvas.stageIndex[worldIndex] : worldIndex]);
        if (MainCanvas.stageIndex[worldIndex] != -1) {
            drawTileBand(g, 1);
            if (viewY >= 0) {
                drawTileBand(g, 0);
            }
            if (-viewY + scaleToBuffer(176) >= tileY) {
                drawTileBand(g, 2);
            }
        }
        if (viewY < scaleToBuffer(176)) {
            drawNodes(g);
        }
    }

    /**
     * Draws the rider with its drop layers (back drops behind, front drops over it) in the slide,
     * the rider alone in the walk-in, then scenery culled to the 132 by 176 area, and the splashed
     * spiral node until it leaves the screen.
     */
    private void drawMid(Graphics g) {
        if (mode == 2) {
            drawSplashes(g);
            drawParticles(g, backParticles);
            drawCharacter(g);
            drawParticles(g, frontParticles);
        } else if (mode == 1) {
            drawCharacter(g);
        }

        if (triggerData != null) {
            for (int i = 0; i < triggerData.length; i += 4) {
                int drawX = toScreenX(triggerData[i] + viewX);
                int drawY = toScreenX(triggerData[i + 1] + viewY);
                int spriteIndex = triggerData[i + 2];
                // Trigger types 1 to 4 select sprite layers 0 to 3.
                int layerIndex = triggerData[i + 3] - 1;
                Sprite sprite = levelSprites[layerIndex][spriteIndex];
                if (sprite != null && drawY > -sprite.height && drawY < 176 && drawX > -sprite.width && drawX < 132) {
                    sprite.drawFrame(g, drawX, drawY);
                }
            }
        }
        if (splashNode != null) {
            if (splashNode.isOnScreen(viewX, viewY)) {
                splashNode.draw(g, viewX, viewY);
                return;
            }
            splashNode = null;
        }
    }

    /**
     * Widens the on-screen node range: the forward scan moves firstVisible to the last node it
     * finds on screen, giving up after 12 off-screen nodes in a row, and the backward scan from
     * there sets lastVisible to the lowest node it finds before another such run.
     */
    private void updateVisibility() {
        int invisibleCount = 0;
        for (int i = firstVisible; i < nodeCount; i++) {
            if (nodes[i].isOnScreen(viewX, viewY)) {
                invisibleCount = 0;
                firstVisible = i;
            } else if (++invisibleCount == 12) {
                break;
            }
        }

        invisibleCount = 0;
        for (int i = firstVisible; i-- != 0; ) {
            if (nodes[i].isOnScreen(viewX, viewY)) {
                invisibleCount = 0;
                lastVisible = i;
            } else if (++invisibleCount == 12) {
                break;
            }
        }
    }

    /**
     * Draws from firstVisible down to lastVisible inclusive, so lower-numbered nodes paint over
     * later ones; spiral nodes get the turning spiral and, after a spin, the splash sequence.
     */
    private void drawNodes(Graphics g) {
        for (int i = firstVisible + 1; i-- != lastVisible; ) {
            Actor actor = nodes[i];
            actor.draw(g, viewX, viewY);
            if (actor.type == 13) {
                Sprite frame = spiralFrames[spiralFrame];
                int x = toScreenX(viewX + actor.getBaseX() + (actor.width >> 1));
                int y = toScreenX(viewY + actor.getBaseY() + (actor.height >> 1));
                frame.drawFrame(g, x - (frame.width >> 1), y - (frame.height >> 1));
                if (spiralSplash > -1) {
                    splashFrames[spiralSplashSequence[spiralSplash]].drawFrame(g,
                            x - (splashFrames[0].width >> 1),
                            y - (splashFrames[0].height >> 1));
                }
            }
        }
    }

    /**
     * Anchors are MIDP Graphics values: 17 centres the text horizontally on x, 20 puts its left
     * edge there and 24 its right edge, all with y as the top.
     */
    private static void drawFontText(Graphics g, String text, int x, int y, int anchor) {
        GameScreen.drawText(g, text, x, y, anchor);
    }

    private static int textWidth(String text) {
        return GameScreen.stringWidth(text);
    }

    /**
     * Draws digits from the gauge digit sprites; align bit 8 (Graphics.RIGHT) makes baseX the
     * right edge. Any non-digit, such as a minus sign, leaves a blank one digit wide.
     */
    private void drawNumber(Graphics g, int value, int baseX, int baseY, int align) {
        short spriteWidth = gaugeNumbers[0].width;
        char[] digits = Integer.toString(value).toCharArray();
        if ((align & 0x08) != 0) {
            baseX -= digits.length * spriteWidth;
        }
        for (int i = 0; i < digits.length; i++) {
            char digit = digits[i];
            if (digit > 47 && digit < 58) {
                gaugeNumbers[digit - 48].drawFrame(g, baseX, baseY);
            }
            baseX += spriteWidth;
        }
    }

    // maps an angle in degrees to one of 32 pose frames
    private static int poseForAngle(int degrees) {
        // stepSize is 360 / 32 = 11.25 degrees in fixed point (11520); a quarter step is added
        // before dividing and the result is rounded, so 90 degrees gives 8.25, rounded to pose 8,
        // and 360 gives 32, wrapped to 0.
        int stepSize = divFixed(368640, 32768);
        int mid = divFixed((degrees << 10) + (stepSize >> 2), stepSize);
        mid = mid + 512 >> 10;
        while (mid < 0) {
            mid += 32;
        }
        while (mid > 31) {
            mid -= 32;
        }
        return mid;
    }

    /**
     * Heading in degrees from (x1, y1) toward (x2, y2) with y growing downward: 90 points down,
     * 180 left, 270 up and 360, not 0, right. Coordinates drop to whole units first, so offsets
     * under one unit count as zero.
     */
    private int angleTo(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        dx >>= 10;
        dy >>= 10;
        boolean yPositive = dy >= 0;
        boolean xPositive = dx >= 0;

        if (dx == 0) {
            return yPositive ? 270 : 90;
        } else if (dy == 0) {
            return xPositive ? 180 : 360;
        }

        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        int dist = adx + ady;

        // Both shares are tenths of |dx| + |dy|; with both deltas non-zero neither can reach 10,
        // so the index stays within 0 to 99. For |dx| 3 and |dy| 1 the shares are 7 and 2.
        adx = adx * 10 / dist;
        ady = ady * 10 / dist;

        if (!xPositive && yPositive) {
            return 270 + atanTable[adx * 10 + ady];
        } else if (!xPositive && !yPositive) {
            return atanTable[ady * 10 + adx];
        } else if (xPositive && !yPositive) {
            return 90 + atanTable[adx * 10 + ady];
        } else if (xPositive && yPositive) {
            return 180 + atanTable[ady * 10 + adx];
        }
        return -1;
    }

    /**
     * Builds the table with an integer rotation recurrence: each step turns (accum, length) by
     * 1/57 radian, close to one degree, so accum / 57 follows 1024 times the sine of i degrees
     * without floating point.
     */
    private static void initSines() {
        sineTable = new short[360];
        int length = 1024 * 57;
        int accum = 0;
        for (int i = 0; i < 360; i++) {
            int step = accum / 57;
            sineTable[i] = (short) step;
            length -= step;
            accum += length / 57;
        }
    }

    /**
     * Multiplies two 1024-scaled values, dropping five bits from each factor first to keep the
     * product in range at the cost of precision: 3072 times 2048 gives 96 * 64 = 6144 (3 times 2
     * is 6), and any factor below 32 counts as zero.
     */
    private static final int mulFixed(int a, int b) {
        return (a >> 5) * (b >> 5);
    }

    /**
     * Divides two 1024-scaled values; a zero numerator gives 0 and a zero divisor gives 1024 (one)
     * instead of throwing.
     */
    private static final int divFixed(int a, int b) {
        if (a == 0) return 0;
        if (b == 0) return 1 << 10;

        return (a << 10) / b;
    }

    /**
     * The 180 entry is returned as exact zero since the recurrence only approximates the sine
     * there.
     */
    private static int sinOf(int angle) {
        int i;

        if (angle >= 0) {
            if ((i = normalizeAngle(angle)) == 0 || i == 180) return 0;
            return sineTable[i];
        } else {
            if ((i = normalizeAngle(angle)) == 0 || i == 180) return 0;
            return -sineTable[i];
        }
    }

    /**
     * Cosine is taken as the sine of angle + 90, with the same zero handling.
     */
    private static int cosOf(int angle) {
        int i;

        if (angle >= 0) {
            if ((i = normalizeAngle(angle + 90)) == 0 || i == 180) return 0;
            return sineTable[i];
        } else {
            if ((i = normalizeAngle(angle + 90)) == 0 || i == 180) return 0;
            return -sineTable[i];
        }
    }

    /**
     * Brings any angle into 0 to 359 by whole turns.
     */
    private static int normalizeAngle(int angle) {
        while (angle < 0) {
            angle += 360;
        }

        while (angle >= 360) {
            angle -= 360;
        }

        return angle;
    }

    /**
     * Strict overlap of two rectangles; edges that only touch do not count.
     */
    private static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 <= x2) {
            return false;
        }
        if (y1 + h1 <= y2) {
            return false;
        }
        if (x1 >= x2 + w2) {
            return false;
        }
        if (y1 >= y2 + h2) {
            return false;
        }
        return true;
    }

    // swaps the PLTE chunk of a PNG for the given palette chunk
    public static byte[] replacePalette(byte[] source, byte[] palette) {
        // 0x25 (37) is where the type of the first chunk after the 8-byte signature and the
        // 25-byte IHDR chunk sits, used when no PLTE is found.
        int offset = 0x25;
        for (int i = 0; i < source.length - 4; i++) {
            if (source[i] == 0x50 && source[i + 1] == 0x4c && source[i + 2] == 0x54 && source[i + 3] == 0x45) {
                offset = i;
                break;
            }
        }

        // Steps back to the chunk's 4-byte big-endian length; the chunk spans length + 12 bytes
        // (length, type, data, CRC), all replaced by the palette bytes, which must themselves form
        // a complete chunk.
        offset -= 4;

        int len = (source[offset] & 0xff) << 24 | (source[offset + 1] & 0xff) << 16 | (source[offset + 2] & 0xff) << 8 | source[offset + 3] & 0xff;
        len += 3 * 4;
        byte[] result = new byte[source.length - len + palette.length];
        System.arraycopy(source, 0, result, 0, offset);
        System.arraycopy(palette, 0, result, offset, palette.length);
        System.arraycopy(source, offset + len, result, offset + palette.length, source.length - (offset + len));

        return result;
    }

    private static int toFixed(int value) {
        return value << 10;
    }

    /**
     * Converts screen pixels to world units, value * 2^20 / bufferSize; toScreenX is its inverse.
     * With bufferSize 768, 66 pixels give 90112 units and toScreenX(90112) gives 66 back.
     */
    public static int scaleToBuffer(int value) {
        return divFixed(value << 10, MainCanvas.bufferSize);
    }

    /**
     * Converts world units to screen pixels, rounded to nearest.
     */
    public static final int toScreenX(int value) {
        return mulFixed(value, MainCanvas.bufferSize) + 512 >> 10;
    }

    /**
     * Starts the falling camera shot: the figure starts about one figure height above the top of
     * the screen and falls at a rate scaled from the slide speed. Wetness becomes the wet level
     * that picks the outfit variant, 0 to 2 in extended mode (above 3333 and 6666) and 0 to 1
     * (above 5000) otherwise.
     */
    public final void startDrop() {
        comboLevel = 0;
        camState = 0;
        camTimer = 0;
        dropY = 37 - scaleToBuffer(partsHeight());
        // Fall speed is speed plus 2 units, capped at 12, times the figure height over 170.
        dropSpeed = mulFixed(Math.min(12288, speed + 2048), (partsHeight() << 10) / 170);
        int level = 0;
        if (GameScreen.extendedMode) {
            if (wetness > 3333) {
                level++;
            }
            if (wetness > 6666) {
                level++;
            }
        } else if (wetness > 5000) {
            level++;
        }
        wetLevel = level;
        for (int i = 0; i < camSplashes.length; i += 4) {
            camSplashes[2 + i] = -1;
        }
        mode = 3;
        setMessage(GameScreen.texts[105], 28101);
        GameScreen.clearKeys();
    }

    /**
     * Camera phases: 0 waits for key 16 while the figure falls, 1 flashes white for 2 updates, 2
     * holds for 16, and 3 keeps falling with no second shot. The snapshot records dropY and the
     * splashes at the moment of the press.
     */
    private void updateDrop() {
        switch (camState) {
            case 0:
                if (GameScreen.pollKey(16)) {
                    saveSnapshot(dropY);
                    camState = 1;
                    camTimer = 2;
                    return;
                }
                // falls through while waiting for the shot
            case 3: {
                dropY += dropSpeed;
                // The drop ends once the figure's top passes pixel row 138, the bottom of the view
                // band.
                if (toScreenX(dropY) > 138) {
                    endDrop();
                    return;
                }
                int partsSpan = partsHeight() << 10;
                int spread = (partsWidth() - partsWidth2() << 10) / 3;
                int partHeight = partsSpan / 3;
                int bottom = dropY + partsSpan;
                // Three points up the figure, each with its own x, test whether they crossed rows
                // 37, 87 or 138 during this update (37888, 89088 and 141312 are those rows times
                // 1024) and start a splash there.
                for (int i = 0; i < 3; i++) {
                    int x = 66 - (spread * (i + 2) >> 10);
                    int y = bottom - partHeight * i;
                    int topLine = 37888;
                    if (y >= topLine && y - dropSpeed < topLine) {
                        addCamSplash(x, 37);
                    }
                    int middleLine = 89088;
                    if (y >= middleLine && y - dropSpeed < middleLine) {
                        addCamSplash(x, 87);
                    }
                    int bottomLine = 141312;
                    if (y >= bottomLine && y - dropSpeed < bottomLine) {
                        addCamSplash(x, 138);
                    }
                }
                // Splash frames step every 3 updates through the first half of camSplash;
                // drawDropView pairs each with its copy in the second half for the other side.
                for (int i = 0; i < camSplashes.length; i += 4) {
                    if (camSplashes[2 + i] != -1 && ++camSplashes[3 + i] >= 3) {
                        camSplashes[3 + i] = 0;
                        if (++camSplashes[2 + i] >= camSplash.length / 2) {
                            camSplashes[2 + i] = -1;
                        }
                    }
                }
                break;
            }
            case 1:
                if (--camTimer <= 0) {
                    camState = 2;
                    camTimer = 16;
                    return;
                }
                break;
            case 2:
                if (--camTimer <= 0) {
                    camState = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the shot: a white screen while the shutter flashes, otherwise the view band with black
     * bars above 37 and below 138, the viewfinder until the hold starts, and the shoot prompt
     * while the shot is still available.
     */
    private void drawCameraView(Graphics g) {
        if (camState == 1) {
            g.setColor(16777215);
            g.fillRect(0, 0, 132, 176);
            return;
        }
        drawDropView(g, false);
        g.setColor(-16777216);
        g.fillRect(0, 0, 132, 37);
        g.fillRect(0, 138, 132, 38);
        if (camState != 2) {
            camView.drawFrame(g, 132 - camView.width >> 1, 87 - (camView.height >> 1));
        }
        if (camState == 0) {
            drawGauge(g, 33, 88, 4, 10);
        }
    }

    /**
     * Static so a saved snapshot can be redrawn from static state alone after loadSnapshot: it
     * paints the band's background stripes mirrored at both sides, the splashes mirrored across
     * the centre, then the stacked figure at dropY. screenClip picks GameScreen.applyClip over the
     * full 132 by 176 clip.
     */
    public static void drawDropView(Graphics g, boolean screenClip) {
        g.setColor(48895);
        g.fillRect(0, 37, 132, 101);
        int outerWidth = 4;
        g.setColor(29347);
        g.fillRect(5, 37, outerWidth, 101);
        g.fillRect(132 - outerWidth - 5, 37, outerWidth, 101);
        int middleX = 5 + outerWidth;
        int middleWidth = 5;
        g.setColor(39121);
        g.fillRect(middleX, 37, middleWidth, 101);
        g.fillRect(132 - middleWidth - middleX, 37, middleWidth, 101);
        int innerX = middleX + middleWidth;
        int innerWidth = 11;
        g.setColor(44008);
        g.fillRect(innerX, 37, innerWidth, 101);
        g.fillRect(132 - innerWidth - innerX, 37, innerWidth, 101);
        for (int i = 0; i < camSplashes.length; i += 4) {
            if (camSplashes[2 + i] != -1) {
                int frame = camSplashes[2 + i];
                int x = camSplashes[0 + i];
                int y = camSplashes[1 + i] - camSplash[frame].height;
                camSplash[frame + 2].drawFrame(g, x - (camSplash[frame].width >> 1), y);
                camSplash[frame].drawFrame(g, 132 - x - (camSplash[frame].width >> 1) + partsWidth2() / 10, y);
            }
        }
        if (screenClip) {
            GameScreen.applyClip(g);
        } else {
            g.setClip(0, 0, 132, 176);
        }
        drawFigure(g, 66, toScreenX(dropY));
    }

    /**
     * Back to mode 2 with moveState as it was.
     */
    private void endDrop() {
        mode = 2;
    }

    /**
     * Takes the first free record; when all four are busy the splash is dropped.
     */
    private static void addCamSplash(int x, int y) {
        for (int i = 0; i < camSplashes.length; i += 4) {
            if (camSplashes[2 + i] == -1) {
                camSplashes[i + 0] = x;
                camSplashes[i + 1] = y;
                camSplashes[i + 3] = 0;
                camSplashes[i + 2] = 0;
                return;
            }
        }
    }

    /**
     * Splits the 10000 wetness budget (10240000 is 10000 scaled by 1024) over the level's drops
     * and spins, a spin counting double. With 10 drops and 5 spins each share is 512000; a drop
     * particle hit is worth 512000 / 40 >> 10 = 12, and spinWetness keeps two shares (1024000) in
     * fixed point for updateSpiral.
     */
    private void initWetness(int spinCount, int dropCount) {
        if (dropCount > 0) {
            dropWetness = 10240000 / (dropCount + spinCount * 2) / 40 >> 10;
        }
        if (spinCount > 0) {
            spinWetness = 10240000 / (dropCount + spinCount * 2) * 2;
        }
    }

    /**
     * Draws the yellow empty image, the drip, a surface wave, and the blue full image clipped to
     * the bottom wetness / 10000 of its height; 2500 on a 40-pixel meter gives 40960 / 10000 = 4,
     * times 2500 >> 10 = 9 pixels.
     */
    private void drawWetMeter(Graphics g, int x, int y) {
        wetYellow.drawFrame(g, x, y);
        int centerX = x + (wetBlue.width >> 1);
        if (dripFlags != 0) {
            int dripX = centerX - (wetDrip[0].width >> 1);
            if ((dripFlags & 1) != 0) {
                wetDrip[dripSequence[dripFrame]].drawFrame(g, dripX, y);
            }
            if ((dripFlags & 2) != 0) {
                wetDrip[3].drawFrame(g, dripX, dripY + y);
            }
        }
        int level = (wetYellow.height << 10) / 10000 * wetness >> 10;
        int top = y + wetYellow.height - level;
        // The wave is drawn only when the level leaves room for it at both ends of the meter.
        if (level > wetTop[0].height && level < wetYellow.height - wetTop[0].height) {
            wetTop[wetTopFrame >> 1].drawFrame(g, centerX - (wetTop[0].width >> 1), top - wetTop[0].height);
        }
        g.setClip(x, top, wetYellow.width, level);
        wetBlue.drawImage(g, x, y);
        g.setClip(0, 0, 132, 176);
    }

    /**
     * Advances the drip and the one-shot wave (wetTopFrame runs from 1 to twice the frame count,
     * then rests at 0); while the shown wetness trails the target a new drip starts, otherwise the
     * drip resets.
     */
    private void updateWetMeter() {
        updateDrip();
        if (wetTopFrame != 0 && ++wetTopFrame >= wetTop.length << 1) {
            wetTopFrame = 0;
        }
        if (wetness < wetTarget) {
            startDrip();
            return;
        }
        dripY = -1;
        dripFrame = 0;
    }

    /**
     * Raises the target, capped at 10000, and books the actual rise as wetness score, one point
     * per unit.
     */
    private void addWetness(int amount) {
        int before = wetTarget;
        wetTarget = Math.min(wetTarget + amount, 10000);
        addScore(wetTarget - before << 8, 3);
    }

    private void startDrip() {
        if (dripFlags != 0) {
            return;
        }
        dripFlags = 1;
        dripFrame = 0;
    }

    /**
     * A forming drip steps through dripSequence, and when it shows frame 2 a drop starts falling
     * by a sixteenth of the meter height per update. On reaching the liquid surface it starts the
     * wave and moves the shown wetness toward the target by a quarter of the gap, at least 500: at
     * 1000 with target 5000 it becomes 2000.
     */
    private void updateDrip() {
        if (dripFlags == 0) {
            return;
        }
        int fallStep = wetYellow.height >> 4;
        int level = (wetYellow.height << 10) / 10000 * wetness >> 10;
        int bottom = Math.min(wetYellow.height - level, wetYellow.height - wetDrip[0].height);
        if ((dripFlags & 2) != 0) {
            dripY += fallStep;
            if (dripY + (wetDrip[0].height >> 1) >= bottom) {
                wetTopFrame = 1;
                dripY = bottom;
                dripFlags = 0;
                wetness = Math.min(wetTarget, wetness + Math.max(500, wetTarget - wetness >> 2));
                wetness = Math.min(wetness, 10000);
            }
        }
        if ((dripFlags & 1) != 0 && dripFrame < dripSequence.length) {
            if (++dripFrame == dripSequence.length) {
                dripFlags &= ~1;
            }
            if (dripFrame < dripSequence.length && dripSequence[dripFrame] == 2 && (dripFlags & 2) == 0) {
                dripFlags |= 2;
                dripY = fallStep;
            }
        }
    }

    /**
     * Ten records of three ints; setting the index to splashSequence's length marks each one free.
     */
    private void initSplashes() {
        if (splashes == null) {
            splashes = new int[30];
        }
        for (int i = 0; i < splashes.length; i += 3) {
            splashes[i + 2] = splashSequence.length;
        }
        splashCount = 0;
        splashCursor = 0;
    }

    private void drawSplashes(Graphics g) {
        if (splashCount == 0) {
            return;
        }
        for (int i = 0; i < splashes.length; i += 3) {
            if (splashes[i + 2] < splashSequence.length) {
                int x = splashes[0 + i] + toScreenX(viewX);
                int y = splashes[1 + i] + toScreenX(viewY);
                byte frame = splashSequence[splashes[2 + i]];
                splashFrames[frame].drawFrame(g, x, y);
            }
        }
    }

    /**
     * Steps every live splash; splashCount drops when one finishes, and both this and drawSplashes
     * skip the loop when it is 0.
     */
    private void updateSplashes() {
        if (splashCount == 0) {
            return;
        }
        for (int i = 0; i < splashes.length; i += 3) {
            if (splashes[i + 2] < splashSequence.length && ++splashes[i + 2] == splashSequence.length) {
                splashCount--;
            }
        }
    }

    /**
     * Writes round-robin over the ten records, replacing the oldest even if it is still playing.
     */
    private void addSplat(int x, int y) {
        splashes[0 + splashCursor] = toScreenX(x) - (splashFrames[0].width >> 1);
        splashes[1 + splashCursor] = toScreenX(y) - (splashFrames[0].height >> 1);
        splashes[2 + splashCursor] = 0;
        splashCursor += 3;
        if (splashCursor >= splashes.length) {
            splashCursor = 0;
        }
        splashCount++;
    }

    /**
     * Enters the spiral node and places four spiral prompts inside it at top, left, bottom and
     * right, with directions from buttonIndexes for this table. The top record is freed at once
     * and later re-armed by updateSpiral through setSlotState(spinTop, 0), which keeps its
     * position, direction and type; the left one takes focus first. Both speeds restart at 8
     * units.
     */
    private void startSpiral() {
        currentNode = nodes[++nodeIndex];
        segment = 0;
        moveState = 2;
        int x = toScreenX(currentNode.getBaseX());
        int y = toScreenX(currentNode.getBaseY());
        int button = tableIndex * 4;
        spinTop = addSlot(1, buttonIndexes[button++], x + toScreenX(currentNode.width >> 1), y + gaugeArrowFrames[0].height);
        spinLeft = addSlot(1, buttonIndexes[button++], x + gaugeArrowFrames[0].width, y + toScreenX(currentNode.height >> 1));
        spinBottom = addSlot(1, buttonIndexes[button++], x + toScreenX(currentNode.width >> 1), y + toScreenX(currentNode.height) - gaugeArrowFrames[0].height);
        spinRight = addSlot(1, buttonIndexes[button], x - gaugeArrowFrames[0].width + toScreenX(currentNode.width), y + toScreenX(currentNode.height >> 1));
        setSlotState(spinTop, 3);
        activeSlot = spinLeft;
        spinLap = 0;
        spinScore = 0;
        spinScoreTimer = -20;
        stepX = 0;
        comboLevel = 0;
        setMessage(GameScreen.texts[106], 28101);
        speed = 8192;
        spinSpeed = 8192;
        GameScreen.clearKeys();
    }

    /**
     * Turns the spiral faster each lap (frame period 3 - spinLap), keeps the camera on the node
     * centre and moves the rider; after the last lap it converts the speed gained into exit speed,
     * wetness, a counting spin bonus and a boost.
     */
    private void updateSpiral() {
        if (--spiralTimer <= 0) {
            if (--spiralFrame < 0) {
                spiralFrame = spiralFrames.length - 1;
            }
            spiralTimer = 3 - spinLap;
        }
        setCameraTarget(currentNode.x, currentNode.y + (currentNode.height >> 1));
        if (!spinStep()) {
            initSlots();
            comboLevel = 0;
            splashNode = currentNode;
            spiralSplash = 0;
            // Exit speed is six times the gain over 8 units; the boost lasts (exitSpeed - speed) /
            // 2048 updates. At speed 10752 the exit is 15360, the boost 2, and the spin bonus
            // counts over 8 updates; at 9728 the boost is 0 and nothing extra happens.
            int exitSpeed = (speed - 8192) * 6;
            // The wetness share scales with the gain over 8 units, capped at 4608, which gives at
            // most 112 percent.
            int percent = Math.min(speed - 8192, 4608) / 4 * 100 >> 10;
            addWetness(percent * spinWetness / 100 >> 10);
            int boost;
            if ((boost = (exitSpeed - speed) / 2048) > 0) {
                spinScoreTimer = boost << 2;
                spinScoreStep = ((spinSpeed - 8192) * 6 - speed) / spinScoreTimer * 75;
                // Bonuses lasting over 15 updates (boost 4 or more) also slide in the close-up
                // strip for that long.
                if (spinScoreTimer > 15) {
                    startFlash(closeFrames, closeSequence, spinScoreTimer);
                }
                setMoveParams(boost, exitSpeed);
            }
            moveState = 1;
            MainCanvas.vibrate(250);
            return;
        }
        // Heading for the top opens the top prompt and, on laps 1 and 2, arms the bottom; heading
        // left opens left and arms right on laps 1 and 2; heading down opens bottom and arms top;
        // heading right opens right and arms left on laps 0 and 1.
        int next;
        if (segment == 0) {
            if (slotState(spinTop) == 0) {
                setSlotState(spinTop, 1);
            }
            if (spinLap <= 0 || spinLap >= 3) {
                return;
            }
            next = spinBottom;
        } else if (segment == 2) {
            if (slotState(spinLeft) == 0) {
                setSlotState(spinLeft, 1);
            }
            if (spinLap <= 0 || spinLap >= 3) {
                return;
            }
            next = spinRight;
        } else if (segment == 4) {
            if (slotState(spinBottom) == 0) {
                setSlotState(spinBottom, 1);
            }
            next = spinTop;
        } else {
            if (segment != 6) {
                return;
            }
            if (slotState(spinRight) == 0) {
                setSlotState(spinRight, 1);
            }
            if (spinLap >= 2) {
                return;
            }
            next = spinLeft;
        }
        setSlotState(next, 0);
    }

    /**
     * Keeps at least 8 units, moves at most 10752 per update round the spiral, and returns false
     * once three laps are done and the rider has passed the top and top-left points of the fourth.
     */
    private boolean spinStep() {
        if (speed < 8192) {
            speed = 8192;
        }
        int remaining = Math.min(speed, 10752);
        while (remaining > 0 && nodeIndex + 1 < nodeCount) {
            remaining = stepAroundSpiral(remaining);
        }
        moveTowardTarget();
        if (spinLap >= 3 && segment == 2) {
            return false;
        }
        return true;
    }

    /**
     * Same distance logic as stepAlongPath over eight points on a circle around the node: segment
     * 0 top, 2 left, 4 bottom, 6 right and the diagonals between; passing point 7 completes a lap.
     */
    private int stepAroundSpiral(int remainingDistance) {
        // The radius is a fraction of the node width, (6 - spinLap) * 64 / 1024: 0.375 on lap 0
        // down to 0.1875 on lap 3, so the rider spirals inward.
        int radius = (3 - (spinLap - 3)) * (toFixed(1) / 8 >> 1);
        int pointX = currentNode.x;
        int pointY = currentNode.y + currentNode.offsetY + (currentNode.height >> 1);
        // Diagonal points sit at width times radius times sin 45 on both axes.
        int diagonal = mulFixed(mulFixed(currentNode.width, sinOf(45)), radius);
        if (segment == 0) {
            pointY -= mulFixed(currentNode.width, radius);
        } else if (segment == 1) {
            pointY -= diagonal;
            pointX -= diagonal;
        } else if (segment == 2) {
            pointX -= mulFixed(currentNode.width, radius);
        } else if (segment == 3) {
            pointY += diagonal;
            pointX -= diagonal;
        } else if (segment == 4) {
            pointY += mulFixed(currentNode.width, radius);
        } else if (segment == 5) {
            pointY += diagonal;
            pointX += diagonal;
        } else if (segment == 6) {
            pointX += mulFixed(currentNode.width, radius);
        } else if (segment == 7) {
            pointY -= diagonal;
            pointX += diagonal;
        }
        int nextAngle = angleTo(targetX, targetY, pointX, pointY);
        int distance;
        int factor;
        if (Math.abs(pointY - targetY) > Math.abs(pointX - targetX)) {
            distance = pointY - targetY;
            factor = sinOf(nextAngle);
        } else {
            distance = pointX - targetX;
            factor = cosOf(nextAngle);
        }
        distance = divFixed(distance, factor);
        angle = nextAngle;
        if (distance < remainingDistance) {
            setTarget(pointX, pointY);
            if (++segment > 7) {
                segment = 0;
                spinLap++;
            }
            return remainingDistance - distance;
        }
        setTarget(targetX + mulFixed(cosOf(nextAngle), remainingDistance), targetY + mulFixed(sinOf(nextAngle), remainingDistance));
        return 0;
    }

    /**
     * Takes the first free record; when all 48 are live the particle is dropped.
     */
    private static void addParticle(int[] particles, int type, int x, int y, int vx, int vy, int size, int decay) {
        for (int i = 0; i < particles.length; i += 8) {
            if (particles[i + 5] == 0) {
                particles[i + 0] = x;
                particles[i + 1] = y;
                particles[i + 2] = vx;
                particles[i + 3] = vy;
                particles[i + 4] = type;
                particles[i + 5] = size;
                particles[i + 6] = 16777215;
                particles[i + 7] = decay;
                return;
            }
        }
    }

    /**
     * Ages each live particle by its decay, moves it by its velocity and damps the velocity by a
     * sixth. Types 2 and 3 fade from white toward colour 5035720 as life falls below their range
     * (3072 or 6144); types 0 and 1 blend toward another colour as life falls, and type 0 wets the
     * rider once on contact.
     */
    private void updateParticles(int[] particles) {
        for (int i = 0; i < particles.length; i += 8) {
            if (particles[i + 5] != 0) {
                particles[i + 5] -= Math.max(particles[i + 7], 1);
                if (particles[i + 5] < 1) {
                    particles[i + 5] = 0;
                    continue;
                }
                int type = particles[i + 4];
                particles[i + 0] += particles[i + 2];
                particles[i + 1] += particles[i + 3];
                particles[i + 2] -= particles[i + 2] / 6;
                particles[i + 3] -= particles[i + 3] / 6;
                if (type != 0 && type != 1) {
                    int scaled;
                    int range;
                    if (type == 2) {
                        scaled = particles[i + 5] + 512 << 10;
                        range = 3072;
                    } else {
                        if (type != 3) {
                            continue;
                        }
                        scaled = particles[i + 5] + 512 << 10;
                        range = 6144;
                    }
                    // Type 2 at life 1024: (1536 << 10) / 3072 * 100 >> 10 = 50, a half blend.
                    int fade = scaled / range * 100 >> 10;
                    particles[i + 6] = blendColors(16777215, 5035720, 100 - Math.min(100, fade));
                } else {
                    // Life 7168 gives 0 percent, and 2048 or less gives 100.
                    int percent = (7168 - particles[i + 5]) * 20 >> 10;
                    if (percent > 100) {
                        percent = 100;
                    }
                    if (percent < 0) {
                        percent = 0;
                    }
                    particles[i + 6] = blendColors(16777215, 5035207, percent);
                    // A type 0 drop overlapping the rider's box adds one drop share of wetness and
                    // becomes type 1, so it cannot wet twice.
                    if (type != 0 || !rectOverlap(particles[i + 0] - (particles[i + 5] >> 1), particles[i + 1] - (particles[i + 5] >> 1),
                            particles[i + 5], particles[i + 5], riderX - anchorX[poseIndex], riderY - anchorY[poseIndex], girlWidth, girlHeight)) {
                        continue;
                    }
                    addWetness(dropWetness);
                    particles[i + 4] = 1;
                }
            }
        }
    }

    /**
     * Each live particle is a square as wide as its remaining life.
     */
    private void drawParticles(Graphics g, int[] particles) {
        for (int i = 0; i < particles.length; i += 8) {
            if (particles[i + 5] >= 1) {
                int size = toScreenX(particles[i + 5]);
                int x = toScreenX(particles[i + 0] - (size >> 1) + viewX);
                int y = toScreenX(particles[i + 1] - (size >> 1) + viewY);
                g.setColor(particles[i + 6]);
                g.fillRect(x, y, size, size);
            }
        }
    }

    /**
     * Opens a swipe: speed drops to 6 units plus a quarter of its excess, saving the old speed,
     * and direction is one of 16 steps of 22.5 degrees turned back by 90, so direction 4 gives
     * heading 0 (right). From the plain slide it places a swipe prompt 55 units along that heading
     * from the swipe point and switches to moveState 3.
     */
    public final void startSwipe(int source, int x, int y, int direction) {
        swipeX = x;
        swipeY = y;
        prevSpeed = speed;
        speed = 6144 + (speed - 6144 >> 2);
        burstTicks = 0;
        swipeAngle = normalizeAngle((mulFixed(divFixed(368640, 16384), direction << 10) >> 10) - 90);
        if (moveState == 1) {
            comboLevel = 0;
            initSlots();
            int slotX = swipeX + mulFixed(cosOf(swipeAngle), 56320);
            int slotY = swipeY + mulFixed(sinOf(swipeAngle), 56320);
            swipeSlot = addSlot(3, 4, toScreenX(slotX), toScreenX(slotY));
            setMessage(GameScreen.texts[104], 28101);
            moveState = 3;
            GameScreen.clearKeys();
        }
    }

    /**
     * Ends the swipe and restores the saved speed; a prompt still in its window counts as missed.
     */
    public final void cancelSwipe() {
        if (moveState == 3) {
            speed = prevSpeed;
            moveState = 1;
            if (slotState(swipeSlot) == 1) {
                setSlotState(swipeSlot, 2);
            }
        }
    }

    /**
     * Ten updates of burst particles; updateBurst cancels the swipe on the last one.
     */
    private void startBurst() {
        burstTicks = 10;
    }

    /**
     * Each update fires four type 0 drops from the swipe point along the swipe heading, spread 9
     * degrees, at 13 units or more; updateParticles turns them into wetness when they hit the
     * rider.
     */
    private void updateBurst() {
        if (burstTicks > 0) {
            burstTicks--;
            for (int i = 0; i < 4; i++) {
                int deg = normalizeAngle(swipeAngle + GameScreen.randomSpread(9));
                int power = 13312 + GameScreen.randomNonNegative(6144);
                int vx = mulFixed(cosOf(deg), power);
                int vy = mulFixed(sinOf(deg), power);
                int size = 5120 + GameScreen.randomNonNegative(2048);
                addParticle(frontParticles, 0, swipeX, swipeY, vx, vy, size, 512);
            }
            if (burstTicks == 0) {
                cancelSwipe();
            }
        }
    }

    /**
     * Starts the flyover at node 0; only the first table opens the opening tip panel, the others
     * fly through without it.
     */
    private void startFlyover() {
        tutorialTimer = 0;
        tutorialNode = currentNode;
        setTutorialCamera(tutorialNode.x, tutorialNode.y);
        syncCamera();
        panelColor = 16777215;
        tutorialView = 4;
        panelLines = GameScreen.wrapText(GameScreen.getText(89), 108, MainCanvas.smallFont);
        if (tableIndex == 0) {
            openPanel();
        }
        mode = 0;
    }

    /**
     * Flies the camera along the node chain, one node per 4 updates while no tip panel is open,
     * opening each kind of tip once while the program runs (static flags) when its node comes up.
     * Key 64 skips to the walk-in; reaching the end opens a closing tip, and the flyover ends once
     * that panel has closed.
     */
    private void updateLevelStart() {
        if (GameScreen.pollKey(64)) {
            endFlyover();
            return;
        }
        if (tutorialNode != null) {
            if (panelState == 0 || panelState == 4 || panelState == 5) {
                if (++tutorialTimer >= 4) {
                    tutorialTimer = 0;
                    tutorialNode = nodeIndex + 1 < nodeCount ? nodes[++nodeIndex] : null;
                    progress++;
                }
                if (tutorialNode != null) {
                    setTutorialCamera(tutorialNode.x, tutorialNode.y);
                }
            }
            if (tutorialNode != null) {
                if (tutorialNode.type == 13) {
                    if (!spiralTipShown) {
                        setTutorialCamera(tutorialNode.x, tutorialNode.y + (tutorialNode.height >> 1));
                        tutorialView = 0;
                        panelLines = GameScreen.wrapText(GameScreen.getText(91), 108, MainCanvas.smallFont);
                        openPanel();
                        spiralTipShown = true;
                    }
                } else if (tutorialNode.triggerType() != -1) {
                    if (tutorialNode.triggerType() == 2) {
                        // The camera tip waits until the view has settled exactly on the point,
                        // restarting the node timer meanwhile so the flyover does not move on.
                        if (!cameraTipShown) {
                            setTutorialCamera(tutorialNode.x, tutorialNode.y + tutorialNode.height);
                            int dx = Math.abs(viewX - viewTargetX) >> 10;
                            int dy = Math.abs(viewY - viewTargetY) >> 10;
                            if (dx == 0 && dy == 0) {
                                tutorialView = 1;
                                panelLines = GameScreen.wrapText(GameScreen.getText(94), 108, MainCanvas.smallFont);
                                openPanel();
                                cameraTipShown = true;
                            } else {
                                tutorialTimer = 0;
                            }
                        }
                    } else if (tutorialNode.triggerType() == 3) {
                        if (!swipeTipShown) {
                            // The swipe tip calls the node's updateAction and centres on the
                            // action point the node then reports.
                            tutorialNode.updateAction();
                            setTutorialCamera(tutorialNode.getActionX(), tutorialNode.getActionY());
                            tutorialView = 2;
                            panelLines = GameScreen.wrapText(GameScreen.getText(93), 108, MainCanvas.smallFont);
                            openPanel();
                            swipeTipShown = true;
                        }
                    } else if (tutorialNode.triggerType() == 1 && !buttonTipShown) {
                        setTutorialCamera(tutorialNode.getActionX(), tutorialNode.getActionY());
                        tutorialView = 3;
                        panelLines = GameScreen.wrapText(GameScreen.getText(92), 108, MainCanvas.smallFont);
                        openPanel();
                        buttonTipShown = true;
                    }
                }
            } else {
                panelLines = GameScreen.wrapText(GameScreen.getText(95), 108, MainCanvas.smallFont);
                openPanel();
            }
        }
        updatePanel();
        if (tutorialNode == null && panelState == 0) {
            endFlyover();
        }
        if (--spiralTimer <= 0) {
            if (--spiralFrame < 0) {
                spiralFrame = spiralFrames.length - 1;
            }
            spiralTimer = 3;
        }
        smoothCamera();
    }

    /**
     * Like setCameraTarget but centres half a panel height higher, keeping the point clear of the
     * tip panel.
     */
    private void setTutorialCamera(int x, int y) {
        viewTargetX = -x + scaleToBuffer(66);
        viewTargetY = -y + scaleToBuffer(88 - (panelHeight >> 1));
    }

    /**
     * Drops the tip panel's sprites and text and hands over to initIntro.
     */
    private void endFlyover() {
        panelFrames = null;
        panelLines = null;
        tutorialNode = null;
        panelState = 0;
        initIntro();
    }

    /**
     * Starts the panel 118 pixels (120832 units) left of the screen, its own width.
     */
    private void openPanel() {
        panelState = 1;
        panelX = -120832;
        panelScroll = 0;
    }

    /**
     * Slides the panel in by halving the gap, fades the text in at 20 percent per update with
     * timer as the percent, waits for key 16 while keys 2 and 1 scroll, then fades out and slides
     * back.
     */
    private void updatePanel() {
        switch (panelState) {
            case 0:
                return;
            case 1:
                panelX -= panelX >> 1;
                if (panelX >= -512) {
                    panelX = 0;
                    panelState = 2;
                    timer = 0;
                    panelColor = 13574770;
                }
                return;
            case 2:
                timer += 20;
                if (timer > 100) {
                    timer = 100;
                }
                panelColor = blendColors(13574770, 16777215, timer);
                if (timer == 100) {
                    GameScreen.clearKeys();
                    panelState = 3;
                }
                return;
            case 3:
                // Confirming moves the flyover on: after a swipe tip it first skips ahead to the
                // node whose pendingAction ends that trigger type, then goes one node further.
                if (GameScreen.pollKey(16)) {
                    panelState = 4;
                    tutorialTimer = 4;
                    tutorialView = -1;
                    if (tutorialNode != null) {
                        if (tutorialNode.triggerType() == 3) {
                            int start = tutorialNode.triggerType();
                            while (tutorialNode.pendingAction != start) {
                                tutorialNode = nodes[++nodeIndex];
                            }
                        }
                        tutorialNode = nodeIndex + 1 < nodeCount ? nodes[++nodeIndex] : null;
                        progress++;
                    }
                }
                if (GameScreen.pollKey(2)) {
                    panelScroll++;
                }
                if (GameScreen.pollKey(1)) {
                    panelScroll--;
                }
                // Three rows fit, so the scroll limit is the line count minus 3, and never below
                // 0.
                panelScroll = Math.min(panelScroll, panelLines.length - (panelHeight - 10) / lineHeight);
                panelScroll = Math.max(0, panelScroll);
                return;
            case 4:
                timer -= 20;
                if (timer < 0) {
                    timer = 0;
                }
                panelColor = blendColors(13574770, 16777215, timer);
                if (timer == 0) {
                    panelState = 5;
                }
                return;
            case 5:
                // Halves the gap to the off-screen position each update and snaps within half a
                // pixel.
                panelX -= panelX - -120832 >> 1;
                if (panelX <= -120320) {
                    panelX = -120832;
                    panelState = 0;
                    timer = 0;
                    panelColor = 13574770;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws a flyover frame: the world with the overlay for the current tip, the HUD, the tip
     * panel above the soft-key bar, the level title and a line that blinks every 16 frames.
     */
    private void drawLevelScene(Graphics g) {
        switch (tutorialView) {
            case -1:
            case 4:
                drawWorld(g);
                break;
            case 0: {
                drawWorld(g);
                int x = toScreenX(tutorialNode.getBaseX() + viewX);
                int y = toScreenX(tutorialNode.getBaseY() + viewY);
                int button = tableIndex * 4;
                // Same four prompt positions startSpiral uses, drawn with digits at natural size.
                drawGauge(g, x + toScreenX(tutorialNode.width >> 1), y + gaugeArrowFrames[0].height, buttonIndexes[button++], 10);
                drawGauge(g, x + gaugeArrowFrames[0].width, y + toScreenX(tutorialNode.height >> 1), buttonIndexes[button++], 10);
                drawGauge(g, x + toScreenX(tutorialNode.width >> 1), y + toScreenX(tutorialNode.height) - gaugeArrowFrames[0].height, buttonIndexes[button++], 10);
                drawGauge(g, x - gaugeArrowFrames[0].width + toScreenX(tutorialNode.width), y + toScreenX(tutorialNode.height >> 1), buttonIndexes[button], 10);
                break;
            }
            case 1:
                drawCameraView(g);
                break;
            case 2: {
                drawWorld(g);
                int x = swipeX + mulFixed(cosOf(swipeAngle), 56320) + viewX;
                int y = swipeY + mulFixed(sinOf(swipeAngle), 56320) + viewY;
                drawGauge(g, toScreenX(x), toScreenX(y), 4, 10);
                break;
            }
            case 3: {
                drawWorld(g);
                int direction;
                // Action offsets above 3 fold back onto the four arrow directions.
                if ((direction = tutorialNode.getActionOffset()) > 3) {
                    direction -= 4;
                }
                drawGauge(g, toScreenX(tutorialNode.getActionX() + viewX), toScreenX(tutorialNode.getActionY() + viewY), direction, 10);
                break;
            }
            default:
                break;
        }
        drawHud(g);
        if (panelState != 0) {
            drawPanel(g, panelX >> 10, 176 - panelHeight - 14 - (GameScreen.buttonImages[0].height << 1));
        }
        GameScreen.setFontColor(28101);
        drawFontText(g, GameScreen.texts[58 + levelKey], 66, 5, 17);
        if ((GameScreen.frameCount & 16) != 0) {
            drawFontText(g, GameScreen.texts[88], 66, 5 + GameScreen.textHeight + 2, 17);
        }
    }

    /**
     * Draws the panel body and a footer with three sprites; the up and down arrows switch to their
     * lit frames when there is more text that way. Text rows use a fixed x of 5 because they are
     * only drawn in phases 2 to 4, when the panel sits at x 0.
     */
    private void drawPanel(Graphics g, int x, int y) {
        g.setColor(13574770);
        g.fillRect(x, y, 118, panelHeight);
        g.setColor(9578108);
        g.fillRect(x, y + panelHeight, 118, 14);
        int buttonY = y + panelHeight + 5;
        short spriteWidth = panelFrames[0].width;

        int upArrow = panelScroll > 0 ? 2 : 1;
        int downArrow = panelScroll < panelLines.length - (panelHeight - 10) / lineHeight ? 4 : 3;
        panelFrames[0].drawFrame(g, x + 5, buttonY);
        panelFrames[upArrow].drawFrame(g, x + 118 - 5 - (spriteWidth << 1), buttonY);
        panelFrames[downArrow].drawFrame(g, x + 118 - 5 - spriteWidth, buttonY);

        if (panelLines != null && (panelState == 2 || panelState == 3 || panelState == 4)) {
            g.setFont(MainCanvas.smallFont);
            g.setColor(panelColor);
            int lineY = y + 5;
            int end = Math.min(panelLines.length, panelScroll + (panelHeight - 10) / lineHeight);
            for (int i = panelScroll; i < end; i++) {
                g.drawString(panelLines[i], 5, lineY, 20);
                lineY += lineHeight;
            }
        }
    }

    /**
     * instant sets the end state at once; otherwise the slide starts at -1 (or 1 in showHud) and
     * updateHud takes nine more updates.
     */
    private void hideHud(boolean instant) {
        if (instant) {
            hudSlide = 0;
        } else {
            hudSlide = -1;
        }
    }

    private void showHud(boolean instant) {
        if (instant) {
            hudSlide = 10;
        } else {
            hudSlide = 1;
        }
    }

    /**
     * Runs only while the HUD is shown or sliding, so the wet meter, score ticking and message
     * timer pause while it is hidden.
     */
    private void updateHud() {
        if (hudSlide == 0) return;

        if (Math.abs(hudSlide) != 10) {
            if (hudSlide > 0) {
                hudSlide++;
            } else if (hudSlide < 0 && --hudSlide == -10) {
                hudSlide = 0;
            }
        }

        // Spin bonus: positive ticks add spinScoreStep, and 0 books the whole count into category
        // 1.
        if (spinScoreTimer > -20) {
            spinScoreTimer--;
            if (spinScoreTimer > 0) {
                spinScore += spinScoreStep;
            } else if (spinScoreTimer == 0) {
                int points = spinScore >> 8;
                addScore(points << 8, 1);
            }
        }
        updateWetMeter();
        tickScore();
        updateMessage();
    }

    /**
     * Draws the message always and the rest only when visible; while sliding, each element is
     * pushed off its edge in proportion to the remaining steps, and scores are drawn only when
     * fully shown.
     */
    private void drawHud(Graphics g) {
        drawMessage(g);
        if (hudSlide == 0) {
            return;
        }
        int portraitX = 132 - portrait.width;
        int barY = 3;
        int meterX = 132 - wetYellow.width - 2;
        int meterY = 176 - wetYellow.height - GameScreen.buttonImages[0].height - 2;
        int clockX = 6;
        if (hudSlide != 10) {
            int slide = hudSlide > 0 ? 10 - hudSlide - 1 : Math.abs(hudSlide);
            portraitX += slide * ((portrait.width << 10) / 10) >> 10;
            barY = 3 - (slide * 1228 >> 10);
            meterX += slide * ((wetYellow.width + 2 << 10) / 10) >> 10;
            clockX = 6 - (slide * ((6 + clockIcon.width + 2 + (gaugeNumbers[0].width << 1) << 10) / 10) >> 10);
        } else {
            // Score right-aligned at x 97 (anchor 24); the combo popup shows on odd values of
            // comboTimer, and the spin bonus counts beside the rider, blinking while its timer is
            // negative.
            drawNumber(g, (int) shownScore >> 8, 97, 13, 24);
            if (comboTimer > 0 && (comboTimer & 1) != 0) {
                drawNumber(g, comboCount, 97, 13 + gaugeNumbers[0].height + 2, 24);
            }
            if (spinScoreTimer > -20 && (spinScoreTimer > 0 || (spinScoreTimer & 1) != 0)) {
                int x = toScreenX(riderX + viewX) + 12;
                int y = toScreenX(riderY + viewY);
                drawNumber(g, spinScore >> 8, x, y, 20);
            }
        }
        drawNumber(g, timeLeft / 1000, clockX + clockIcon.width + 2, 13, 20);
        // The clock blinks on odd frames below 10 displayed units, except in mode 4.
        if (timeLeft >= 10000 || (GameScreen.frameCount & 1) != 0 || mode == 4) {
            clockIcon.drawImage(g, clockX, 13);
        }
        portrait.drawImage(g, portraitX, 0);
        distRed.drawImage(g, 6, barY);
        // The bar is 91 pixels long (93184 units): with 100 nodes and progress 50 the marker sits
        // at 6 + (931 * 50 >> 10) = 51.
        int marker = 6 + (93184 / nodeCount * progress >> 10);
        g.setClip(6, barY, marker - 6, 8);
        distBlue.drawImage(g, 6, barY);
        g.setClip(0, 0, 132, 176);
        distIcons[worldIndex].drawFrame(g, marker - (distIcons[0].width >> 1), barY);
        drawWetMeter(g, meterX, meterY);
    }

    /**
     * Spends 60 per update; dropping below zero stops the run with the time-up dialog.
     */
    private void updateTime() {
        timeLeft -= 60;
        if (timeLeft < 0) {
            showTimeUp();
        }
    }

    /**
     * Opens the time-up dialog, 126 pixels wide and two text rows high, and switches to mode 5.
     */
    private void showTimeUp() {
        boxWidth = 126;
        boxHeight = GameScreen.textHeight << 1;
        platform.openDialog(boxWidth, 132 - boxWidth >> 1, 88, boxHeight);
        resultLabel = GameScreen.texts[109];
        timeLeft = 0;
        mode = 5;
        MainCanvas.handleCommand(3, 5);
        GameScreen.clearKeys();
    }

    /**
     * Leaves for the pause menu once the dialog is ready and key 64 is pressed.
     */
    private void handleLevelEnd() {
        if (platform.isDialogReady() && GameScreen.pollKey(64)) {
            pauseLevel();
            platform.closeDialog();
        }
    }

    private void drawResultPanel(Graphics g) {
        platform.drawDialog(g);
        g.setColor(16777215);
        g.fillRect(platform.dialogX, platform.dialogY - (GameScreen.textHeight >> 1), platform.dialogWidth, GameScreen.textHeight);
        GameScreen.setFontColor(16715067);
        drawFontText(g, resultLabel, 66, platform.dialogY - (GameScreen.textHeight >> 1), 17);
    }

    private void setMessage(String text, int color) {
        setMessageLines(new String[]{text}, color);
    }

    /**
     * Shows the lines for 14 updates.
     */
    private void setMessageLines(String[] message, int color) {
        messageLines = message;
        messageTimer = 14;
        messageColor = color;
    }

    /**
     * Held messages do not count down.
     */
    private void updateMessage() {
        if (messageHeld) {
            return;
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
    }

    private void holdMessage() {
        messageHeld = true;
    }

    /**
     * Releasing leaves 4 updates, exactly the slide-out time in drawMessage.
     */
    private void releaseMessage() {
        messageHeld = false;
        messageTimer = 4;
    }

    /**
     * Lines start at y 146 and lift so the last one fits above 176; in the final 4 updates they
     * slide down toward 176 a quarter per update, so one line at timer 2 moves down by 30 / 4 * 2
     * = 15.
     */
    private void drawMessage(Graphics g) {
        if (messageTimer != 0 && messageLines != null) {
            int y = 146;
            int step = GameScreen.textHeight + 2;
            int bottom;
            if ((bottom = 146 + step * messageLines.length) > 176) {
                y = 146 - (bottom - 176);
            }
            if (messageTimer <= 4) {
                y += (176 - y << 10) / 4 * (4 - messageTimer) >> 10;
            }
            int oldColor = GameScreen.fontColor;
            GameScreen.setFontColor(messageColor);
            for (int i = 0; i < messageLines.length; i++) {
                drawFontText(g, messageLines[i], 66, y, 17);
                y += step;
            }
            GameScreen.setFontColor(oldColor);
        }
    }

    /**
     * Draws one band: 0 the wrapped top band only above world y 0, 1 the wrapped stage map only
     * from world y 0 down, 2 the pool under the last node on its fill colour.
     */
    private void drawTileBand(Graphics g, int band) {
        byte columns = tileSizes[band << 1];
        byte rows = tileSizes[(band << 1) + 1];
        int x = toScreenX(viewX);
        int y = toScreenX(viewY);
        switch (band) {
            case 0:
                drawTiledMap(g, tileMapA, columns, rows, x + skyOffsetX, y, -2147483646, 0);
                return;
            case 1:
                drawTiledMap(g, tileMapB, columns, rows, x, y, 0, Integer.MAX_VALUE);
                return;
            case 2:
                g.setColor(3919032);
                g.fillRect(x + tileX, y + tileY, columns * 18, rows * 18);
                drawTileMap(g, tileMapC, columns, rows, x + tileX, y + tileY);
                break;
            default:
                break;
        }
    }

    /**
     * Tiles a map endlessly in both directions with 18-pixel tiles from the offset, aligning the
     * start to the map size; rows whose world y is below minY are skipped, and the first row at or
     * past maxY ends the drawing. Values 12 and up fill the pool colour, 2 draws nothing, others
     * draw that tile frame.
     */
    private void drawTiledMap(Graphics g, byte[] map, int columns, int rows, int offsetX, int offsetY, int minY, int maxY) {
        int totalWidth = columns * 18;
        int totalHeight = rows * 18;
        int startX = offsetX % totalWidth;
        int startY = offsetY % totalHeight;
        if (startX > 0) {
            startX -= totalWidth;
        }
        if (startY > 0) {
            startY -= totalHeight;
        }

        int startCol = -(startX / 18);
        int startRow = -(startY / 18);
        int firstX = startX % 18;
        int firstY = startY % 18;
        int worldY = -offsetY;
        int row = startRow;
        for (int drawY = firstY; drawY < 176; drawY += 18) {
            if (worldY >= maxY) {
                return;
            }
            if (worldY < minY) {
                if (++row >= rows) {
                    row = 0;
                }
                worldY += 18;
            } else {
                int col = startCol;
                for (int drawX = firstX; drawX < 132; drawX += 18) {
                    int value;
                    if ((value = map[col + row * columns] & 255) >= 12) {
                        g.setColor(3919032);
                        g.fillRect(drawX, drawY, 18, 18);
                    } else if (value != 2) {
                        tileFrames[value].drawFrame(g, drawX, drawY);
                    }
                    if (++col >= columns) {
                        col = 0;
                    }
                }
                if (++row >= rows) {
                    row = 0;
                }
                worldY += 18;
            }
        }
    }

    /**
     * Draws one copy of a map at the offset, skipping rows and columns outside the area; values 12
     * and up are left to the fill drawn behind them.
     */
    private void drawTileMap(Graphics g, byte[] map, int columns, int rows, int offsetX, int offsetY) {
        int totalWidth = columns * 18;
        int totalHeight = rows * 18;
        if (offsetX > 132 || offsetY > 176 || offsetX + totalWidth < 0 || offsetY + totalHeight < 0) return;

        int firstCol = 0;
        int firstRow = 0;
        int endCol = columns;
        int endRow = rows;

        // truncate edges
        if (offsetY + totalHeight > 176) endRow = (176 - offsetY) / 18 + 1;
        if (offsetX + totalWidth > 132) endCol = (132 - offsetX) / 18 + 1;

        // trim left/top
        if (offsetX < -18) {
            firstCol = -(offsetX / 18);
            offsetX = offsetX % 18;
        }
        if (offsetY < -18) {
            firstRow = -(offsetY / 18);
            offsetY = offsetY % 18;
        }

        int locY = offsetY;

        for (int i = firstRow; i < endRow; i++) {
            int locX = offsetX;
            for (int j = firstCol; j < endCol; j++) {
                int value;
                if ((value = map[j + i * columns] & 255) < 12) {
                    tileFrames[value].drawFrame(g, locX, locY);
                }
                locX += 18;
            }
            locY += 18;
        }
    }

    /**
     * Whole points of the shown score, which finishDrop has already topped up with the time bonus.
     */
    public static int getScore() {
        if (cheatMode) {
            return Integer.MAX_VALUE;
        }
        return (int) (shownScore >> 8);
    }

    private void quitLevel() {
        MainCanvas.handleCommand(1, 0);
        platform.leaveLevel();
    }

    private void pauseLevel() {
        MainCanvas.handleCommand(1, 0);
        platform.showPauseMenu();
    }

    /**
     * Returns from the platform's pause state and reloads the resource pack and font.
     */
    public final void resume() {
        platform.resumeLevel();
        GameScreen.loadResourcePack("/res_1.pak");
        GameScreen.loadFontPack(GameScreen.readResource("_gf.bft"), GameScreen.readResource("_gf.png"));
        GameScreen.soundId = -1;
        MainCanvas.handleCommand(3, 1 + worldIndex);
    }

    /**
     * Drops the instance and the static sprite caches.
     */
    public static void release() {
        instance = null;
        clearCache();
    }

    public static int[][] getSaveSlots() {
        return saveSlots;
    }

    /**
     * Packs three 10-bit fields: world 1, stage 2 and level 1 give 1 + 2048 + 1048576 = 1050625.
     */
    private static int packSnapshot(int world, int stage, int level) {
        return (world & 0x3ff) << 0 | (stage & 0x3ff) << 10 | (level & 0x3ff) << 20;
    }

    /**
     * Restores the static state drawDropView needs from a saved record; wetLevel is set after
     * loadLevelAssets because that call resets it to 0.
     */
    public static void loadSnapshot(int[] data) {
        int packed;
        worldIndex = (packed = data[0]) >> 0 & 0x3ff;
        stageIndex = packed >> 10 & 0x3ff;
        int level = packed >> 20 & 0x3ff;
        dropY = data[1];
        System.arraycopy(data, 2, camSplashes, 0, camSplashes.length);
        loadLevelAssets(worldIndex, stageIndex);
        wetLevel = level;
        if (camSplash == null) {
            GameScreen.loadResourcePack("/res_1.pak");
            camSplash = new Sprite("cam_splash").splitByColumns(4);
        }
    }

    /**
     * One record per snapshot the level allows (snapshotCount from the level file).
     */
    private void resetPhotos() {
        saveCount = 0;
        saveSlots = new int[snapshotCount][18];
        for (int i = 0; i < saveSlots.length; i++) {
            saveSlots[i][0] = -1;
        }
    }

    /**
     * Stores the current frame of the drop into the next record; the caller passes dropY.
     */
    private static void saveSnapshot(int y) {
        saveSlots[saveCount][0] = packSnapshot(worldIndex, stageIndex, wetLevel);
        saveSlots[saveCount][1] = y;
        System.arraycopy(camSplashes, 0, saveSlots[saveCount], 2, camSplashes.length);
        saveCount++;
    }

    /**
     * Ends the slide at the last node: the rider will fall to a landing y below it, deeper by four
     * times the speed over 6 units (12288 adds 24576), the shown wetness jumps to its target, and
     * the shown score already includes the time bonus of 1000 per whole displayed unit left (12345
     * gives 12000).
     */
    private void finishDrop() {
        landY = nodes[nodeCount - 1].y + nodes[nodeCount - 1].height + girlHeight + (Math.min(speed, 12288) - 6144 << 2);
        speed = 0;
        selectPose(poseForAngle(90));
        rippleA = 0;
        rippleB = -5;
        waveTimer = 16;
        wetness = wetTarget;
        wetTarget = 0;
        dripFlags = 0;
        comboTimer = -1;
        shownScore = sumScores() + (timeLeft / 1000 * 1000 << 8);
        resultState = -1;
        landState = 0;
        MainCanvas.vibrate(250);
        mode = 4;
    }

    /**
     * Landing phase: fall by the last step until landY, with splashes above the surface and spray
     * from there; after landing, poseIndex is reused as an animation counter and two ripples loop
     * 5 updates apart, the results box opening when the trailing one first finishes.
     */
    private void runDrop() {
        if (landState == 0) {
            riderY += stepY;
            if (riderY + (girlHeight >> 1) < landY) {
                addSplat(riderX + GameScreen.randomSpread(5120), riderY + (girlHeight >> 1));
            } else {
                if (riderY >= landY) {
                    stepY = 0;
                    poseIndex = 0;
                    riderY = landY;
                    landState = 1;
                }
                for (int i = 0; i < 8; i++) {
                    // Eight drops alternate left and right of straight up within 70 degrees, the
                    // vertical part negated as in spawnParticles.
                    int deg = normalizeAngle(90 + ((i & 1) == 0 ? GameScreen.randomNonNegative(70) : -GameScreen.randomNonNegative(70)));
                    int power = 6144 + GameScreen.randomNonNegative(2048);
                    int vx = mulFixed(cosOf(deg), power);
                    int vy = -mulFixed(sinOf(deg), power);
                    addParticle(frontParticles, 3, riderX - GameScreen.randomSpread(girlWidth >> 1), landY, vx, vy, 6144, 256);
                }
            }
        } else if (landState == 1) {
            poseIndex++;
            if (rippleA++ == 20) {
                rippleA = -GameScreen.randomNonNegative(15);
            }
            if (rippleB++ == 20) {
                rippleB = rippleA - 5;
                if (resultState == -1) {
                    openResults();
                }
            }
        }
        setCameraTarget(riderX, riderY);
        smoothCamera();
        updateParticles(backParticles);
        updateParticles(frontParticles);
        updateSplashes();
        if (--waveTimer == 0) {
            waveTimer = 16;
            animatePool();
        }
        if (resultState != -1) {
            updateResults();
        }
        updateHud();
    }

    /**
     * While falling, a block in the pool fill colour painted at landY covers the part of the rider
     * below the surface; once landed, the rider switches between two frames every 8 updates over
     * its ripples.
     */
    private void drawDropScene(Graphics g) {
        drawFar(g);
        if (landState == 0) {
            drawParticles(g, backParticles);
            drawCharacter(g);
            drawParticles(g, frontParticles);
            int x = toScreenX(riderX - (girlWidth >> 1) + 1024 + viewX);
            int y = toScreenX(landY + viewY);
            g.setColor(3919032);
            g.fillRect(x, y, toScreenX(girlWidth), toScreenX(girlHeight));
        } else if (landState == 1) {
            int x = toScreenX(riderX + viewX);
            int y = toScreenX(riderY + viewY);
            if (rippleA >= 0) {
                drawRipple(g, x, y, rippleA);
            }
            if (rippleB >= 0) {
                drawRipple(g, x, y, rippleB);
            }
            int frame = poseIndex >> 3 & 1;
            girlFrames[frame].drawFrame(g, x - (girlFrames[frame].width >> 1), y - girlFrames[frame].height + (girlFrames[0].height >> 2));
            drawParticles(g, frontParticles);
        }
        drawSplashes(g);
        drawMid(g);
        if (resultState != -1) {
            drawResults(g);
        }
        drawHud(g);
    }

    /**
     * An ellipse three times as wide as high, growing with age and fading from white toward colour
     * 5035720 over 20 updates.
     */
    private static void drawRipple(Graphics g, int x, int y, int age) {
        int color = blendColors(16777215, 5035720, (age << 10) / 20 * 100 >> 10);
        int width = toScreenX(3072) * (age + 1);
        int height = toScreenX(1024) * (age + 1);
        g.setColor(color);
        g.drawArc(x - (width >> 1), y - (height >> 1), width, height, 0, 360);
    }

    // makes the highlights on the pool surface flicker
    private static void animatePool() {
        // Walking the map backwards, every countdown-th tile 13 becomes 12, the countdown
        // restarting at 26 plus a random amount, while tiles already at 12 go back to 13.
        int countdown = tileSizes[2] + GameScreen.randomNonNegative(16);
        for (int i = tileMapC.length; i-- != 0; ) {
            if (tileMapC[i] == 13) {
                if (--countdown == 0) {
                    tileMapC[i] = 12;
                    countdown = tileSizes[2] + GameScreen.randomNonNegative(16);
                }
                continue;
            }
            if (tileMapC[i] == 12) {
                tileMapC[i] = 13;
            }
        }
    }

    /**
     * Sizes the results box to the widest label followed by the current score, three text rows
     * high, and issues command 4 if the score reached the target, else 5. landY is reused as the
     * height of the white row strips and starts below zero.
     */
    private void openResults() {
        int widest = 0;
        String score = Long.toString(shownScore);
        for (int i = 111; i <= 116; i++) {
            int width;
            if ((width = textWidth(GameScreen.texts[i] + " " + score)) > widest) {
                widest = width;
            }
        }
        boxWidth = Math.min(132, widest + 8);
        boxHeight = GameScreen.textHeight * 3 + 10;
        landY = -(GameScreen.textHeight + 1);
        platform.openDialog(boxWidth, 132 - boxWidth >> 1, 88, boxHeight);
        curtainPos = 0;
        totalScore = 0;
        int target = levelTimes[levelKey << 1];
        int sound;
        if (shownScore >= target << 8) {
            sound = 4;
        } else {
            sound = 5;
        }
        MainCanvas.handleCommand(3, sound);
        resultState = 0;
    }

    private void updateResults() {
        if (resultState == 0) {
            if (platform.isDialogReady()) {
                showResultLine(GameScreen.texts[111], scores[0] >> 8);
                resultState = 1;
                GameScreen.clearKeys();
            }
        } else if (resultState == 1) {
            if (GameScreen.pollKey(16) || GameScreen.pollKey(64)) {
                totalScore = (int) (sumScores() >> 8);
                totalScore += timeLeft / 1000 * 1000;
                landY = GameScreen.textHeight;
                finishResults();
                return;
            }
            int labelTarget = (132 - boxWidth >> 1) + 4;
            if (landY < GameScreen.textHeight) {
                landY += GameScreen.textHeight >> 2;
                if (landY > GameScreen.textHeight) {
                    landY = GameScreen.textHeight;
                }
            } else {
                if (labelX >= labelTarget) {
                    if (spawnIndex > 0) {
                        spawnIndex--;
                        return;
                    }
                    if (timer > 0) {
                        int before = timer;
                        if (resultLabel == GameScreen.texts[114]) {
                            timer -= 500;
                            if (timer < 0) {
                                timer = 0;
                            }
                            wetness = timer;
                            totalScore += before - timer;
                            return;
                        }
                        if (resultLabel == GameScreen.texts[115]) {
                            timer--;
                            timeLeft = timer * 1000;
                            totalScore += 1000;
                            return;
                        }
                        timer >>= 1;
                        totalScore += before - timer;
                        return;
                    }
                    if (timer > -20) {
                        timer--;
                        return;
                    }
                    if (resultLabel == GameScreen.texts[111]) {
                        showResultLine(GameScreen.texts[112], scores[1] >> 8);
                        return;
                    }
                    if (resultLabel == GameScreen.texts[112]) {
                        showResultLine(GameScreen.texts[113], scores[2] >> 8);
                        return;
                    }
                    if (resultLabel == GameScreen.texts[113]) {
                        showResultLine(GameScreen.texts[114], wetness);
                        return;
                    }
                    if (resultLabel == GameScreen.texts[114]) {
                        showResultLine(GameScreen.texts[115], timeLeft / 1000);
                        return;
                    }
                    finishResults();
                    return;
                }
                labelX += Math.max(2, labelTarget - labelX >> 2);
                if (labelX >= labelTarget) {
                    labelX = labelTarget;
                    spawnIndex = 6;
                }
            }
        } else if (resultState == 2 && (GameScreen.pollKey(16) || GameScreen.pollKey(64))) {
            platform.levelCompleted();
            quitLevel();
        }
    }

    private void finishResults() {
        int target = levelTimes[levelKey << 1];
        int score;
        int textIndex;
        if ((score = (int) (shownScore >> 8)) < target) {
            textIndex = 121;
        } else if (score < target + (target >> 5)) {
            textIndex = 120;
        } else if (score < target + (target >> 4)) {
            textIndex = 119;
        } else if (score < target + (target >> 3)) {
            textIndex = 118;
        } else {
            textIndex = 117;
        }
        resultLabel = GameScreen.texts[textIndex];
        hideHud(false);
        resultState = 2;
    }

    private void drawResults(Graphics g) {
        int left = 132 - boxWidth >> 1;
        int top = 176 - boxHeight >> 1;
        platform.drawDialog(g);
        g.setClip(platform.dialogX, platform.dialogY - (platform.dialogHeight >> 1), platform.dialogWidth, platform.dialogHeight);
        int labelLeft = left + 4;
        int right = left + boxWidth - 4;
        int firstLineY = top + 5;
        int secondLineY = firstLineY + (GameScreen.textHeight << 1);
        g.setColor(16777215);
        g.fillRect(left, firstLineY, boxWidth, landY);
        g.fillRect(left, secondLineY, boxWidth, landY);
        if (landY < GameScreen.textHeight) {
            g.setClip(0, 0, 132, 176);
            return;
        }
        if (resultState == 1 || resultState == 2) {
            GameScreen.setFontColor(16715257);
            drawFontText(g, GameScreen.texts[116], labelLeft, firstLineY, 20);
            int limit = 132 - wetYellow.width - 2;
            if (right > limit) {
                right = limit - 4;
            }
            drawFontText(g, Integer.toString(totalScore), right, firstLineY, 24);
            GameScreen.setFontColor(28101);
            if (resultState == 1) {
                int limit2 = 132 - wetYellow.width - 2;
                if (right > limit2) {
                    right = limit2 - 4;
                }
                drawFontText(g, resultLabel, labelX, secondLineY, 20);
                if (labelLeft == labelX) {
                    drawFontText(g, Integer.toString(Math.max(timer, 0)), right, secondLineY, 24);
                }
            } else {
                drawFontText(g, resultLabel, 66, secondLineY, 17);
            }
        }
        g.setClip(0, 0, 132, 176);
    }

    private void showResultLine(String label, int value) {
        resultLabel = label;
        timer = value;
        labelX = (132 - boxWidth >> 1) - textWidth(label);
    }

    private static void loadLevelAssets(int world, int stage) {
        GameScreen.loadResourcePack("/res_1.pak");
        wetLevel = 0;
        bodyParts = new Sprite[3];
        outfitParts = new Sprite[6];
        byte[] palette = world != 0 ? GameScreen.readResource(world + ".plte") : null;
        bodyParts[0] = new Sprite(world + "_" + 0);
        bodyParts[1] = loadPart("_1", palette);
        bodyParts[2] = loadPart("_2", palette);
        int slot = 0;
        for (int layer = 3; layer <= 4; layer++) {
            for (int piece = 1; piece <= 3; piece++) {
                int outfit = MainCanvas.outfitIds[piece - 1];
                // reuse a part already loaded for the same outfit
                for (int earlier = 1; earlier < piece; earlier++) {
                    if (outfit == MainCanvas.outfitIds[earlier - 1]) {
                        outfitParts[slot] = outfitParts[(layer - 3) * 3 + (earlier - 1)];
                        break;
                    }
                }
                if (outfitParts[slot] == null) {
                    outfitParts[slot] = loadPart("_" + layer + "_" + stage + "_" + outfit, palette);
                }
                slot++;
            }
        }
        if (camSplash == null) {
            camSplash = new Sprite("cam_splash").splitByColumns(4);
        }
    }

    private static Sprite loadPart(String name, byte[] palette) {
        byte[] data = GameScreen.readResource("0" + name + ".png");
        if (palette != null) {
            data = replacePalette(data, palette);
        }
        return new Sprite(data, worldIndex + name);
    }

    private static void drawFigure(Graphics g, int centerX, int y) {
        bodyParts[0].drawImage(g, centerX - (bodyParts[0].width >> 1), y);
        int y1 = y + bodyParts[0].height;
        outfitParts[wetLevel].drawImage(g, centerX - (outfitParts[wetLevel].width >> 1), y1);
        int y2 = y1 + outfitParts[wetLevel].height;
        bodyParts[1].drawImage(g, centerX - (bodyParts[1].width >> 1), y2);
        int y3 = y2 + bodyParts[1].height;
        outfitParts[wetLevel + 3].drawImage(g, centerX - (outfitParts[wetLevel + 3].width >> 1), y3);
        int y4 = y3 + outfitParts[wetLevel + 3].height;
        bodyParts[2].drawImage(g, centerX - (bodyParts[2].width >> 1), y4);
    }

    private static int partsHeight() {
        return bodyParts[0].height + bodyParts[1].height + bodyParts[2].height + outfitParts[0].height + outfitParts[3].height;
    }

    private static int partsWidth() {
        return bodyParts[0].width;
    }

    private static int partsWidth2() {
        return bodyParts[2].width;
    }

    private static void clearCache() {
        camSplash = null;
        bodyParts = null;
        outfitParts = null;
    }

    private void loadSprites(byte[] data) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            Sprite[] tileSprites = new Sprite[12];
            String tag = "";
            byte[] palette = null;
            if (stageIndex != 1 || worldIndex != 0) {
                palette = GameScreen.readResource(tag = "!_" + worldIndex + "_" + stageIndex + ".plte");
            }
            byte[] image = GameScreen.readResource("girl0.png");
            if (palette != null) {
                image = replacePalette(image, palette);
            }
            tileSprites[0] = new Sprite(image, "a" + tag);
            image = GameScreen.readResource("girl1.png");
            if (palette != null) {
                image = replacePalette(image, palette);
            }
            tileSprites[1] = new Sprite(image, "b" + tag);
            image = GameScreen.readResource("girl2.png");
            if (palette != null) {
                image = replacePalette(image, palette);
            }
            girlFrames = new Sprite(image, "c" + tag).splitByColumns(2);
            for (int i = 2; i < tileSprites.length; i++) {
                if (MainCanvas.objectFlags != null) {
                    if (!MainCanvas.objectFlags[i - 2]) {
                        continue;
                    }
                    tileSprites[i] = new Sprite("obj" + (i - 2));
                } else {
                    tileSprites[i] = new Sprite("obj" + (i - 2));
                }
            }
            levelSprites = new Sprite[4][];
            byte nodeSprites = input.readByte();
            levelSprites[0] = new Sprite[nodeSprites];
            anchorX = new int[nodeSprites];
            anchorY = new int[nodeSprites];
            for (int i = 0; i < nodeSprites; i++) {
                byte spriteIndex = input.readByte();
                short x = input.readShort();
                short y = input.readShort();
                short width = input.readShort();
                short height = input.readShort();
                levelSprites[0][i] = new Sprite(tileSprites[spriteIndex], x, y, width, height);
                anchorX[i] = scaleToBuffer(input.readShort() - x);
                anchorY[i] = scaleToBuffer(input.readShort() - y);
                byte transform = input.readByte();
                if (Sprite.flipMap != null) {
                    levelSprites[0][i].transform = Sprite.flipMap[transform];
                }
            }
            levelSprites[1] = new Sprite[1];
            levelSprites[1][0] = tileSprites[2];
            Sprite[] midTiles = tileSprites[10].splitByColumns(8);
            levelSprites[2] = new Sprite[16];
            for (int i = 0; i < 16; i++) {
                levelSprites[2][i] = midTiles[(i >> 1) + 4 & 7];
            }
            levelSprites[3] = new Sprite[10];
            levelSprites[3][0] = tileSprites[3];
            levelSprites[3][1] = tileSprites[4];
            levelSprites[3][2] = tileSprites[5];
            levelSprites[3][3] = tileSprites[6];
            levelSprites[3][4] = tileSprites[7];
            if (tileSprites[8] != null) {
                Sprite[] jumpSprites = tileSprites[8].splitByColumns(3);
                levelSprites[3][5] = jumpSprites[0];
                levelSprites[3][6] = jumpSprites[1];
                levelSprites[3][7] = jumpSprites[2];
            }
            levelSprites[3][8] = tileSprites[9];
            levelSprites[3][9] = tileSprites[11];
            input.close();
        } catch (Exception e) {
        }
    }

    private void loadLevelData(Sprite[] tiles, byte[] data) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            nodeCount = input.readShort();
            nodes = new Actor[nodeCount];
            int x = 0;
            int y = 0;
            for (int i = 0; i < nodeCount; i++) {
                Actor actor = new Actor();
                actor.type = input.readByte();
                actor.reversed = input.readBoolean();
                actor.width = scaleToBuffer(tiles[actor.type].width);
                actor.height = scaleToBuffer(tiles[actor.type].height);
                actor.sprite = tiles[actor.type];
                int type = actor.type;
                actor.x = x;
                actor.y = y;
                if (MainCanvas.bufferSize == 768 && (type == 5 || type == 6 || type == 7)) {
                    actor.x += scaleToBuffer(1);
                }
                if (actor.reversed) {
                    actor.offsetX = -nodeOffsets[2][type];
                    actor.offsetY = -nodeOffsets[3][type];
                    x += nodeOffsets[0][type] - nodeOffsets[2][type];
                    y += nodeOffsets[1][type] - nodeOffsets[3][type];
                } else {
                    actor.offsetX = -nodeOffsets[0][type];
                    actor.offsetY = -nodeOffsets[1][type];
                    x += nodeOffsets[2][type] - nodeOffsets[0][type];
                    y += nodeOffsets[3][type] - nodeOffsets[1][type];
                }

                nodes[i] = actor;
            }
            byte spinCount = input.readByte();
            snapshotCount = input.readByte();
            byte dropCount = input.readByte();
            byte dynamicCount = input.readByte();
            short triggerCount = input.readShort();
            triggerOffsets = new int[dynamicCount * 3];
            triggerData = new int[(triggerCount - dynamicCount) * 4];
            if (triggerCount > 0) {
                int objectIndex = 0;
                int dynamicIndex = 0;
                for (int i = 0; i < triggerCount; i++) {
                    if (readTrigger(input, triggerData, triggerOffsets, objectIndex, dynamicIndex)) {
                        dynamicIndex += 3;
                    } else {
                        objectIndex += 4;
                    }
                }
            }

            initWetness(spinCount, dropCount);
        } catch (Exception e) {
        }
    }

    private boolean readTrigger(DataInputStream dis, int[] objData, int[] dynamicData, int objIdx, int trigIdx) throws IOException {
        byte type = dis.readByte();
        byte index = dis.readByte();
        int x = toFixed(dis.readInt());
        int y = toFixed(dis.readInt());

        boolean isDynamic = false;

        short start = dis.readShort();
        if (start > -1) {
            if (start - 1 < 0) {
                System.out.println("warning :: ERROR IN LEVEL DESIGN - Start Trigger out of bounds " + start);
            }
            Actor node;
            if (type == 1) {
                isDynamic = true;
                node = nodes[Math.max(0, start - 1)];
                node.action = type & 0xff;
                node.action = node.action | trigIdx << 8;
            } else if (type == 3) {
                node = nodes[start];
                node.action = type & 0xff;
                node.action = node.action | objIdx << 8;
            } else if (type == 2) {
                node = nodes[start];
                node.action = type & 0xff;
            }
        }

        short stop = dis.readShort();
        if (stop > -1) {
            if (stop - 1 < 0) {
                System.out.println("warning :: ERROR IN LEVEL DESIGN - Stop Trigger out of bounds " + stop);
            }
            nodes[stop].pendingAction = type & 0xff;
        }

        if (isDynamic) {
            dynamicData[trigIdx++] = x;
            dynamicData[trigIdx++] = y;
            dynamicData[trigIdx] = index & 3;
            return true;
        }
        Sprite sprite = levelSprites[type - 1][index];
        if (sprite != null) {
            objData[objIdx++] = x - scaleToBuffer(sprite.width >> 1);
            objData[objIdx++] = y - scaleToBuffer(sprite.height >> 1);
        } else {
            objData[objIdx++] = x;
            objData[objIdx++] = y;
        }
        objData[objIdx++] = index;
        objData[objIdx] = type;
        return false;
    }

    private Sprite[] parseTiles(byte[] data) {
        try {
            DataInputStream input;
            Sprite[] images = new Sprite[(input = new DataInputStream(new ByteArrayInputStream(data))).readInt()];
            for (int i = 0; i < images.length; i++) {
                String name = input.readUTF();
                images[i] = new Sprite(name.substring(0, name.indexOf('.')));
            }
            Sprite[] tiles = new Sprite[input.readInt()];
            nodeOffsets = new int[8][tiles.length];
            for (int i = 0; i < tiles.length; i++) {
                int imageIndex = input.readInt();
                int x = input.readInt();
                int y = input.readInt();
                int width = input.readInt();
                int height = input.readInt();
                tiles[i] = new Sprite(images[imageIndex], x, y, width, height);
                nodeOffsets[0][i] = toFixed(input.readInt());
                nodeOffsets[1][i] = toFixed(input.readInt());
                nodeOffsets[2][i] = toFixed(input.readInt());
                nodeOffsets[3][i] = toFixed(input.readInt());
                nodeOffsets[4][i] = toFixed(input.readInt());
                nodeOffsets[5][i] = toFixed(input.readInt());
                nodeOffsets[6][i] = toFixed(input.readInt());
                nodeOffsets[7][i] = toFixed(input.readInt());
                byte transform = input.readByte();
                if (Sprite.flipMap != null) {
                    tiles[i].transform = Sprite.flipMap[transform];
                }
            }
            return tiles;
        } catch (Exception e) {
            return null;
        }
    }
}
