/*
 * Runs the whole game on one 320 by 240 canvas: the constructor starts a thread whose loop turns
 * key events into per-frame press and release bit masks, advances the screen named by screenState,
 * repaints through paint, and sleeps to about 15 frames a second. Nearly all state is static and
 * is shared by that loop, the key and visibility callbacks, and paint. setScreen is the single
 * place that changes screens: it clears keys, records lastScreen and sets each screen's lists and
 * soft keys. processLoadStep loads a level one step per frame from LZMA-packed resources that
 * openCompressedResource unpacks. The result is tile layers drawn through wrapping 16 by 12 tile
 * buffers, plus Sprite2 objects sorted by id that updateActors thinks, removes and orders for
 * drawing. Scripted scenes run from taskScript through startTask and stepTask, a pipe-rotation
 * puzzle runs on screen 9, checkpoints stay in memory, and saveProgress and loadProgress keep
 * settings and scores in a 48-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Game canvas: holds the game's static state and runs its own thread.
final class GameCanvas extends Canvas implements Runnable {
    /**
     * Eight board sizes stored as width, height pairs. buildBoard reads the pair at (puzzleRound -
     * 10) * 2, so round 10 gives 4 by 4, round 13 gives 5 by 5 and round 17 gives 6 by 6.
     */
    private static byte[] gridSizes = new byte[]{4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
    /**
     * Number of help pages on screen 22. That screen draws string 1072 plus the page index, with
     * the page number and this count in its header.
     */
    private static int helpPageCount = 4;
    /**
     * Height of the strip that paint blacks out at the bottom of the menu screens before the soft
     * key labels are drawn at y 239.
     */
    private static int softKeyBarHeight = 15;
    private static int listLength = 35;
    private static int bestScore2 = 0;
    private static int menuIndex = 0;
    private static int cursorIndex = 0;
    private static boolean usesFrontImage = false;
    private static DataInputStream dataStream;
    private static String[] layerSpriteNames;
    private static int messageTextId;
    private static int captionLayout;
    private static int messageMode = -1;
    /**
     * This is the same array object as DataTables.levelNameIds, so writes through either name are
     * seen by both.
     */
    private static short[] levelNameIds = DataTables.levelNameIds;
    private static short[] pauseMenuIds = new short[]{1018, 1014, 1023, 1024, 1015, 1026};
    /**
     * This is pauseMenuIds without its second entry, so the indexes of the two arrays differ from
     * index 1 onward.
     */
    private static short[] puzzlePauseMenuIds = new short[]{1018, 1023, 1024, 1015, 1026};
    /**
     * This equals basicMainMenuIds with one extra entry at index 3, which is the slot the
     * constructor overwrites for some device variants.
     */
    private static short[] extendedMainMenuIds = new short[]{1037, 1022, 1059, 1027, 1023, 1024, 1038, 1025, 1026};
    private static short[] basicMainMenuIds = new short[]{1037, 1022, 1059, 1023, 1024, 1038, 1025, 1026};
    private static short[] optionsMenuIds = new short[]{1055, 1056, 1065, 1078};
    private static short[] challengeMenuIds = new short[]{1060};
    private static short[] difficultyMenuIds = new short[]{1062, 1063, 1064};
    static int screenState = 0;
    private static int loadTargetScreen;
    private static int lastScreen;
    private static int screenTimer;
    private static boolean bloodEnabled;
    static boolean vibrationEnabled = true;
    static boolean redrawNeeded = true;
    private static String[] labelTexts;
    private static String[] levelTexts;
    private static String[] minigameTexts;
    static Graphics graphics;
    static Sprite[] spriteSheets = new Sprite[64];
    private static Sprite bitmapFont;
    static Sprite2 interfaceSprite;
    private static Sprite2 dialogPrompt;
    private static Sprite backgroundSprite;
    private static boolean quitRequested;
    private static volatile boolean paused = false;
    private static boolean isInitialized = false;
    private static volatile boolean painting = false;
    static int frameCounter;
    static int ticksPerFrame = 1;
    public static int mapColumns;
    public static int mapRows;
    private static Sprite[] layerSprites;
    private static byte[][] tileFlips;
    private static byte[] tilePhysics;
    private static byte[][] layerTiles;
    public static int[] mapWidths;
    public static int[] mapHeights;
    private static int[] mapCellCounts;
    private static int mapType;
    private static byte[] mapData;
    private static byte[] objectRecords;
    public static boolean cameraLocked;
    public static int cameraX;
    public static int cameraY;
    private static int backdropX;
    private static int backdropY;
    private static int lastCameraSpeedX;
    private static int lastCameraSpeedY;
    private static int cameraGoalX;
    private static int cameraGoalY;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int cameraMinX;
    public static int cameraMinY;
    static int[] viewBounds = new int[4];
    static int[] activeArea = new int[4];
    static Sprite2 currentSprite;
    static int cameraFollowMode;
    private static long sheetMask;
    private static Sprite2[] sprites;
    private static int spriteCount;
    public static Sprite2[] activeActors = new Sprite2[150];
    public static int activeCount;
    private static Sprite2[] drawList = new Sprite2[100];
    private static int drawListCount;
    public static ActorSprite[] enemies = new ActorSprite[50];
    public static int enemyCount;
    private static int currentLevel = -1;
    private static int levelsUnlocked;
    static int heroLevel = 0;
    static int gemCount;
    static int difficultyLevel = 1;
    private static boolean hardModeUnlocked;
    private static short[] menuItems;
    private static int menuCursor;
    private static int lastCursor = -1;
    private static int yesNoCursor = 1;
    private static short[] subMenuIds;
    static int animPhase;
    private static int letterboxHeight;
    private static int letterboxMode;
    private static int letterboxTarget;
    static int fadeTimer = 0;
    static int delayFrames;
    private static int bottomRightTextId = -1;
    private static int bottomLeftTextId = -1;
    private static int shakeTick;
    private static int shakeDuration;
    private static boolean shaking;
    private static int shakeOriginX;
    private static int shakeOriginY;
    public static long elapsedMillis;
    private static long frameDelta;
    static int hudFlags = 983055;
    private static int saveSlot = 0;
    private static int nextObjectId;
    private static int[] checkpointValues;
    private static int[][] checkpointStates;
    private static int savedSpriteCount;
    private static int savedRemovedCount;
    private static short[] savedRemovedIds = new short[500];
    private static int checkpointLevel = -1;
    private static int removedCount;
    private static short[] removedIds = new short[500];
    private static boolean moreGamesVisited;
    private static boolean vibrateOn;
    private static final Random random = new Random(System.currentTimeMillis());
    private static int[] curveTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
    private static long[] keyDownTime = new long[22];
    private static long[] pressInterval = new long[22];
    private static int pendingReleases;
    private static int deferredReleases;
    private static int heldNow = 0;
    private static int heldPrev = 0;
    public static int justPressed = 0;
    private static int justReleased = 0;
    private static int keyLockTimer;
    private static int lockedKeys;
    private static boolean titleKeyPressed;
    private static int[] lastViewX = new int[2];
    private static int[] lastViewY = new int[2];
    private static int[] lastViewColumn = new int[2];
    private static int[] lastViewRow = new int[2];
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static Image frontImage;
    private static Graphics frontGraphics;
    private static boolean actorsDirty;
    private static Sprite logoSprite;
    private static Sprite2 logoActor;
    static int focusSumX;
    static int focusSumY;
    static int averageCount;
    private static int storyAnimation;
    private static Sprite2 storySprite;
    private static byte[] taskScript;
    private static boolean taskRunning;
    private static boolean taskSkippable;
    private static int taskIndex;
    private static int taskOffset;
    private static int taskEnd;
    private static int taskCursor;
    private static int taskOpCount;
    private static int taskWait;
    private static int camX;
    private static int camY;
    private static int moveTargetX;
    private static int moveTargetY;
    private static int moveSteps;
    static Sprite2[] taskActors;
    private static int[] animBases;
    private static int captionTimer;
    static int textPageStart;
    static int textRevealEnd;
    static int textProgress;
    static int cameraRight = 0;
    private static int textDoneMark = 50;
    static int pageState = -1;
    private static int titlePromptY = 240 - ((240 * listLength) / 320);
    private static int menuFade = 20;
    private static boolean bounceUp;
    private static boolean redrawBackground = true;
    private static int moreGamesRow = -1;
    private static int scrollTextWidth;
    private static int scrollOffset;
    private static String lastText;
    static int flashTimer;
    static Sprite2 hudLayer;
    static Sprite2[] bossSprites;
    private static int flashTimer2;
    private static int fadeWidth;
    private static int playSeconds;
    private static int deathCount;
    private static int levelScore;
    private static long gameTimeMillis;
    private static int resultsTimer;
    private static boolean newRecord;
    private static int savedNoticeTimer = -1;
    private static String digitBuffer = "";
    private static int[] digits = new int[32];
    private static boolean digitsReady = false;
    public static int cheatFlags;
    private static int digitCount;
    private static String[] cheatCodes = new String[]{"0", "1", "2", "3", "37", "79", "78", "46", "38"};
    private static int puzzleRound;
    private static int finalTimeSeconds;
    private static boolean timedChallenge;
    private static long puzzleTimeMillis;
    private static boolean puzzleSolved;
    private static int puzzleState;
    private static int framesSinceRemark;
    private static Sprite2 boardSprite;
    private static Sprite2 cursorSprite;
    private static Sprite2 startPipe;
    private static Sprite2 endPipe;
    private static int boardTextId;
    private static byte[] boardCells;
    private static boolean[] visited;
    private static int selectedRow;
    private static int selectedCol;
    private static int prevRow;
    private static int prevCol;
    private static int[] bubbles;
    private static int pathLength;
    private static byte[] pathSteps;
    private static int boardWidth = 6;
    private static int boardHeight = 4;
    private static int pathLengthLimit = 20;
    private static int boardOriginX = 41;
    private static int boardOriginY = 83;
    private static int cursorX;
    private static int cursorY;
    private static int cursorMask;
    private static boolean pieceEffectDone;
    private static int effectOffset;
    private static boolean startEffectDone = false;
    private static int wavePhase;
    private static int waveStartPhase = 0;
    private static int waveDamping = 0;
    private static int waterLevel;
    private static boolean waterFilled;
    private static int nextSpawnDelay;
    private static int lastSpawnTime;
    private static int[] rankingTable;
    private static String creditsText;
    private static int creditsLimit = 0;
    private static int creditsY = 0;
    private static int creditsSpeed = 2;
    private static int maxCreditsSpeed = 5;
    private static int listOffset;
    private static int[] highScores;
    private static int confirmTextId = -1;
    private static byte[] saveBuffer = new byte[48];
    private static int[][] gridCells;
    private static int gridCellCount;
    private static int gridLayoutCapacity = 10;
    private static int[][] gridLayout;
    private static int gridLayoutCount;
    private static boolean audioEnabled;
    private static Player bgmPlayer;
    private static Player sfxPlayer;
    private static Player[] playerPool;
    private static byte[][] sampleBuffers;
    private static boolean menuMusicPending;
    private static int midiTrack = -1;
    private static int sfxTrack = -1;
    private static int pendingTrack = -1;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long range;
    private static long codeValue;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] probabilities;
    private static int levelSize = 10;
    public static int extraFlags;
    private static final int TILE_WIDTH = 22;
    private static final int TILE_HEIGHT = 22;

    GameCanvas() {
        setFullScreenMode(true);
        new Thread(this).start();
        DeviceSupport.setup(GloftMUM3.instance, this, 320, 240);
        if (DeviceSupport.altModeEnabled()) {
            switch (DeviceSupport.getVariant()) {
                case 1:
                    // Only slot 3 of extendedMainMenuIds varies by device variant; any other variant
                    // keeps the built-in value.
                    extendedMainMenuIds[3] = 1088;
                    break;
                case 2:
                    extendedMainMenuIds[3] = 1087;
                    break;
            }
        }
    }

    protected final void hideNotify() {
        if (paused) {
            return;
        }
        clearKeys();
        paused = true;
        if (midiTrack >= 0) {
            Player player = bgmPlayer;
            // Remember the playing track so it can resume later
            if (player != null && player.getState() == Player.STARTED) {
                pendingTrack = midiTrack;
                stopMidi();
            }
        }
    }

    protected final void showNotify() {
        if (!paused) {
            return;
        }
        clearKeys();
        redrawNeeded = true;
        redrawBackground = true;
        if (lastScreen != 11) {
            if (lastScreen != 18) {
                if (screenState != 5) {
                    if (screenState != 9) {
                        if (screenState != 11) {
                            if (screenState != 18) {
                                playPending();
                            }
                        }
                    }
                }
            }
        }
        switch (screenState) {
            case 2:
            case 14:
                yesNoCursor = 1;
                break;
            case 5:
                if (bottomLeftTextId == 1019) {
                    setScreen(11);
                    break;
                }
                playPending();
                break;
            case 9:
                if (bottomLeftTextId == 1019) {
                    setScreen(18);
                } else {
                    playPending();
                }
                // This check runs whichever branch above was taken, so stage 3 drops back to stage
                // 2 with the startEffectDone reset whenever puzzleRound has reached 10.
                if (puzzleState == 3 && puzzleRound >= 10) {
                    startEffectDone = false;
                    puzzleState = 2;
                    break;
                }
                break;
        }
        paused = false;
    }


    public final void run() {

        quitRequested = false;

        bloodEnabled = "1".equals(((MIDlet) GloftMUM3.instance).getAppProperty("BLOOD"));
        System.out.println(new StringBuffer().append("s_Blood = ").append(bloodEnabled).toString());

        while (!quitRequested) {
            if (paused)
                continue;
            if(++frameCounter%40==0&&puzzleState!=3)
                redrawNeeded=true;
            long frameStart = System.currentTimeMillis();
            try {
                // Apply queued key releases and compute this frame's press/release edges
                heldNow &= ~deferredReleases;
                deferredReleases = pendingReleases;
                pendingReleases = 0;
                // justPressed holds bits newly set since the previous frame and justReleased holds
                // bits newly cleared. Both are recomputed every unpaused frame, so an edge lasts
                // exactly one frame.
                justPressed = ~heldPrev & heldNow;
                justReleased = heldPrev & ~heldNow;
                heldPrev = heldNow;
                keyLockTimer--;
                switch (screenState) {
                    // The splash screen uses screenTimer as a frame counter that also selects the
                    // load step.
                    case 1 -> processLoadStep();
                    case 0 -> {
                        // screenTimer counts frames here and each numbered step reads the next block
                        // of "/cm" in order. The steps must stay in this order because the stream
                        // is read sequentially and closed at step 4.
                        switch (screenTimer) {
                            case 0 -> {
                                openResource("/cm");
                                logoSprite = new Sprite();
                                dataStream.readInt();
                                logoSprite.load(dataStream);
                                logoActor = new Sprite2();
                                logoActor.sprite = logoSprite;
                                logoActor.x = 40960;
                                logoActor.y = 120 - Sprite2.groundY << 8;
                                logoActor.setAnimation(1);
                                logoActor.timer = 60;
                                lastCursor = 0;
                            }
                            case 1 -> {
                                dataStream.readInt();
                                bitmapFont = new Sprite();
                                bitmapFont.load(dataStream);
                                bitmapFont.setGroup(2);
                            }
                            case 3 -> {
                                dataStream.readInt();
                                interfaceSprite = new Sprite2();
                                dialogPrompt = new Sprite2();
                                hudLayer = new Sprite2();
                                interfaceSprite.sprite = new Sprite();
                                interfaceSprite.sprite.load(dataStream);
                                interfaceSprite.sprite.setGroup(2);
                                // dialogPrompt and hudLayer share interfaceSprite's Sprite, so one load serves all
                                // three.
                                dialogPrompt.sprite = interfaceSprite.sprite;
                                hudLayer.sprite = interfaceSprite.sprite;
                                hudLayer.next = null;
                            }
                            case 4 -> {
                                labelTexts = readStrings(dataStream);
                                closeResource();
                            }
                            case 6 -> {
                                loadSounds();
                                Sprite.prepareGroup(2, 50);
                            }
                            case 7 -> highScores = new int[9];
                        }
                        if (screenTimer++ > 30 && !redrawNeeded)
                            setScreen(26);
                    }
                    case 26 -> {
                        if(screenTimer++ > 30) {
                            loadBackgroundSprite();
                            setScreen(27);
                            // The logo references are dropped once the background is loaded.
                            // screenTimer is zeroed after setScreen so the next timed screen counts
                            // from 0.
                            logoSprite = null;
                            logoActor = null;
                            screenTimer=0;
                        }
                    }
                    case 27 -> {
                        if(screenTimer++ > 30) {
                            loadBackgroundSprite();
                            setScreen(2);
                            logoSprite = null;
                            logoActor = null;
                            screenTimer=0;
                        }
                    }
                    case 2 -> {
                        if (isJustPressed(1028)) {
                            playTrack(12);
                            if (--yesNoCursor < 0)
                                yesNoCursor = 1;
                            redrawNeeded = true;
                        } else if (isJustPressed(2304)) {
                            playTrack(12);
                            if (++yesNoCursor > 1)
                                yesNoCursor = 0;
                            redrawNeeded = true;
                        } else if (isJustPressed(49184)) {
                            if (yesNoCursor == 1)
                                audioEnabled = false;
                            else
                                audioEnabled = true;
                            setScreen(3);
                            playTrack(0);
                        }
                    }
                    case 3 -> {
                        if (titleKeyPressed)
                            setScreen(6);
                    }
                    case 4 -> setScreen(6);
                    case 5 -> {
                        if (taskRunning)
                            stepTask();
                        if (!cameraLocked) {
                            if (shaking) {
                                // The phase advances 90 degrees per tick, so shakeSine cycles through
                                // four values.
                                int shakeSine = sinDegrees(90 * shakeTick);
                                // The offset decays linearly from 7 px to 0 over shakeDuration
                                // ticks. With duration 10 and shakeSine 256 it is 7 at tick 0 and 3 at
                                // tick 5. shakeDuration must be non-zero.
                                int shakeOffset = (7 * (shakeDuration - shakeTick) * shakeSine >> 8) / shakeDuration;
                                cameraY += shakeOffset;
                                cameraY += randomInRange(0, 0);
                                if (++shakeTick > shakeDuration)
                                    stopShake();
                            }
                            if (currentSprite != null && !currentSprite.isAlive()) {
                                currentSprite.release();
                                currentSprite.state = 0;
                                currentSprite = null;
                            }
                            switch (cameraFollowMode) {
                                case 0 -> {
                                    // Follow the player
                                    if (isFlyingLevel()) {
                                        if (Sprite2.player.params[8] == 15 || Sprite2.player.params[8] == 1 || Sprite2.player.params[8] == 0) {
                                            // On level 6, params[8] picks where the player sits
                                            // across the 320 px view: at x 80, 246 or 160.
                                            cameraGoalX = (Sprite2.player.x >> 8) - 80;
                                        } else if (Sprite2.player.params[8] >= 7 && Sprite2.player.params[8] <= 9) {
                                            cameraGoalX = (Sprite2.player.x >> 8) - 246;
                                        } else {
                                            cameraGoalX = (Sprite2.player.x >> 8) - 160;
                                        }
                                    } else {
                                        if (averageCount == 0) {
                                            focusSumX = (Sprite2.player.x + Sprite2.player.bounds[2]) / 2;
                                            focusSumY = Sprite2.player.bounds[3];
                                            if ((Sprite2.player.flags & 1) == 0)
                                                cameraGoalX = ((Sprite2.player.x + Sprite2.player.bounds[2]) / 2 * 65 / 100 + focusSumX * 35 / 100 >> 8) - 124;
                                            else
                                                cameraGoalX = ((Sprite2.player.x + Sprite2.player.bounds[2]) / 2 * 65 / 100 + focusSumX * 35 / 100 >> 8) - 195;
                                        } else {
                                            focusSumX /= averageCount;
                                            focusSumY /= averageCount;
                                            if ((Sprite2.player.flags & 1) == 0)
                                                cameraGoalX = ((Sprite2.player.x + Sprite2.player.bounds[2]) / 2 * 65 / 100 + focusSumX * 35 / 100 >> 8) - 124;
                                            else
                                                cameraGoalX = ((Sprite2.player.x + Sprite2.player.bounds[2]) / 2 * 65 / 100 + focusSumX * 35 / 100 >> 8) - 195;
                                        }

                                        if (Sprite2.player.isDying()) {
                                            if ((Sprite2.player.parent.flags & 1) == 0) {
                                                cameraGoalX = (Sprite2.player.x >> 8) - 64;
                                            } else {
                                                cameraGoalX = (Sprite2.player.x >> 8) - 256;
                                            }
                                        }
                                    }

                                    if (isFlyingLevel()) {
                                        // On level 6, params[8] picks where the player sits down
                                        // the 240 px view: at y 184, 60 or 120.
                                        if (Sprite2.player.params[8] >= 3 && Sprite2.player.params[8] <= 5)
                                            cameraGoalY = (Sprite2.player.y >> 8) - 184;
                                        else if (Sprite2.player.params[8] >= 11 && Sprite2.player.params[8] <= 13)
                                            cameraGoalY = (Sprite2.player.y >> 8) - 60;
                                        else
                                            cameraGoalY = (Sprite2.player.y >> 8) - 120;
                                    } else {
                                        if (Sprite2.player.isAirborne()) {
                                            cameraGoalY = (Sprite2.player.y >> 8) - 120;
                                        } else {
                                            cameraGoalY = (Sprite2.player.bounds[3] * 65 / 100 + focusSumY * 35 / 100 >> 8) - 144;
                                        }
                                    }

                                    cameraGoalX = clamp(cameraGoalX, cameraMinX, cameraMaxX);
                                    cameraGoalY = clamp(cameraGoalY, cameraMinY, cameraMaxY);

                                    int dx = cameraGoalX - cameraX;
                                    int dy = cameraGoalY - cameraY;

                                    int speedX = scaleDelta(dx);
                                    int speedY = scaleDelta(dy);

                                    if (isFlyingLevel()) {
                                        cameraSpeedX = Sprite2.player.params[14] * 100 >> 8 >> 8;
                                        cameraSpeedY = Sprite2.player.params[15] * 100 >> 8 >> 8;
                                        if ((cameraX - cameraGoalX > 0 ? cameraX - cameraGoalX : -(cameraX - cameraGoalX)) > (cameraSpeedX > 0 ? cameraSpeedX : -cameraSpeedX) + 4) {
                                            if (cameraX < cameraGoalX)
                                                cameraX += (cameraSpeedX > 0 ? cameraSpeedX : -cameraSpeedX) + 4;
                                            else
                                                cameraX -= (cameraSpeedX > 0 ? cameraSpeedX : -cameraSpeedX) + 4;
                                        } else {
                                            cameraX = cameraGoalX;
                                        }
                                        if ((cameraY - cameraGoalY > 0 ? cameraY - cameraGoalY : -(cameraY - cameraGoalY)) > (cameraSpeedY > 0 ? cameraSpeedY : -cameraSpeedY) + 4) {
                                            if (cameraY < cameraGoalY)
                                                cameraY += (cameraSpeedY > 0 ? cameraSpeedY : -cameraSpeedY) + 4;
                                            else
                                                cameraY -= (cameraSpeedY > 0 ? cameraSpeedY : -cameraSpeedY) + 4;
                                        } else {
                                            cameraY = cameraGoalY;
                                        }
                                    } else {
                                        if (Sprite2.player.state == 19 || Sprite2.player.state == 4) {
                                            cameraSpeedX = speedX;
                                            cameraSpeedY = speedY;
                                        } else {
                                            cameraSpeedX += speedX > 0 ? 3 : -3;
                                            cameraSpeedX = clamp(cameraSpeedX, -(speedX > 0 ? speedX : -speedX), speedX > 0 ? speedX : -speedX);
                                            cameraSpeedY += speedY > 0 ? 3 : -3;
                                            cameraSpeedY = clamp(cameraSpeedY, -(speedY > 0 ? speedY : -speedY), speedY > 0 ? speedY : -speedY);
                                        }
                                        if ((dx > 0 ? dx : -dx) > (dy > 0 ? dy : -dy))
                                            cameraSpeedY = cameraSpeedY * (dy > 0 ? dy : -dy) / (dx > 0 ? dx : -dx);
                                        else if (dy != 0)
                                            cameraSpeedX = cameraSpeedX * (dx > 0 ? dx : -dx) / (dy > 0 ? dy : -dy);

                                        // Smooths decel if no ground
                                        if (!Sprite2.player.isOnGround() && averageCount == 0) {
                                            cameraSpeedX = lastCameraSpeedX = lastCameraSpeedX * 3 / 4;
                                        } else {
                                            lastCameraSpeedX = cameraSpeedX;
                                        }

                                        if (!Sprite2.player.isOnGroundOrWall()) {
                                            // Vertical speed is taken fresh only while isOnGroundOrWall()
                                            // is true; otherwise it decays in the same way as the
                                            // horizontal speed.
                                            cameraSpeedY = lastCameraSpeedY = lastCameraSpeedY * 3 / 4;
                                        } else {
                                            lastCameraSpeedY = cameraSpeedY;
                                        }

                                        if (cameraGoalX < 0 || cameraGoalY < 0)
                                            break;
                                        cameraX += cameraSpeedX;
                                        cameraY += cameraSpeedY;
                                    }
                                }
                                case 1 -> {
                                    cameraX = camX >> 8;
                                    cameraY = camY >> 8;
                                }
                            }

                            int canvasWidth = 320;
                            int canvasHeight = 240;

                            cameraX = clamp(cameraX, 0, mapColumns * 22 - canvasWidth);
                            int rowCount = mapRows;
                            cameraY = clamp(cameraY, 0, rowCount * 22 - canvasHeight);
                            viewBounds[0] = cameraX << 8;
                            viewBounds[1] = cameraY << 8;
                            viewBounds[2] = cameraX + canvasWidth << 8;
                            viewBounds[3] = cameraY + canvasHeight << 8;
                            activeArea[0] = cameraX - 224 << 8;
                            activeArea[1] = cameraY - 224 << 8;
                            activeArea[2] = cameraX + canvasWidth + 224 << 8;
                            activeArea[3] = cameraY + canvasHeight + 224 << 8;
                        }
                        centerView(cameraX, cameraY);
                        updateActors();
                        gameTimeMillis += frameDelta;
                    }

                    case 6 -> {
                        if (isJustPressed(49184)) {
                            playTrack(-1);
                            lastCursor = menuCursor;
                            // Items that open the confirm screen leave menuCursor unchanged, because
                            // screen 14 reads menuItems[menuCursor] to decide what "yes" does.
                            if (menuItems[menuCursor] == 1022) {
                                if (!isPastFirstLevel()) {
                                    setScreen(21);
                                } else {
                                    setScreen(14);
                                    confirmTextId = 1071;
                                }
                            } else if (menuItems[menuCursor] == 1026) {
                                setScreen(14);
                                confirmTextId = 1067;
                            } else {
                                if (menuItems[menuCursor] == 1025) {
                                    setScreen(13);
                                } else if (menuItems[menuCursor] == 1037) {
                                    setScreen(12);
                                } else if (menuItems[menuCursor] == 1023) {
                                    setScreen(16);
                                } else if (menuItems[menuCursor] == 1024) {
                                    setScreen(22);
                                } else if (menuItems[menuCursor] == 1059) {
                                    timedChallenge = true;
                                    goToScreen(9);
                                    // puzzleRound is set after goToScreen so the puzzle starts at
                                    // round 10. Screen 9 runs the puzzle only when puzzleRound >=
                                    // 10.
                                    puzzleRound = 10;
                                } else if (menuItems[menuCursor] == 1027 || menuItems[menuCursor] == 1087 || menuItems[menuCursor] == 1088) {
                                    setScreen(24);
                                    stopMidi();
                                    moreGamesVisited = true;
                                    saveProgress();
                                    Launcher.playTone(getString(1029), 0);
                                } else if (menuItems[menuCursor] == 1038) {
                                    setScreen(20);
                                }
                                menuCursor = 0;
                                redrawNeeded = true;
                            }
                        } else if (isJustPressed(1028)) {
                            if (--menuCursor < 0)
                                menuCursor = menuItems.length - 1;
                            redrawNeeded = true;
                        } else if (isJustPressed(2304)) {
                            if (++menuCursor > menuItems.length - 1)
                                menuCursor = 0;
                            redrawNeeded = true;
                        }
                    }
                    case 7 -> {
                        updateActors();
                        resetLevelState(false);
                        loadBackgroundSprite();
                        setScreen(15);
                    }
                    case 8 -> {
                        setSoftKeys(1014, 1015);
                        if (isJustPressed(49184)) {
                            deathCount++;
                            startLevel();
                            setScreen(5);
                            // Flying-level music plays only when checkpointStates is loaded.
                            if (checkpointStates != null && isFlyingLevel()) {
                                stopMidi();
                                playTrack(9);
                            } else {
                                playTrack(-1);
                            }
                            clearKeys();
                        } else if (isJustPressed(65536)) {
                            playTrack(-1);
                            setScreen(6);
                        }
                    }
                    case 9 -> {
                        if (bottomLeftTextId == 1019 && isJustPressed(32768)) {
                            setScreen(18);
                        } else if (puzzleRound >= 10) {
                            switch (puzzleState) {
                                case 0 -> {
                                    if (isJustPressed(16416)) {
                                        if (pageState == 0) {
                                            pageState = 1;
                                        } else {
                                            if (boardTextId == 2005) {
                                                setPuzzleStage(1);
                                                setSoftKeys(1019, -1);
                                                puzzleTimeMillis = 0L;
                                                boardTextId = -1;
                                            } else {
                                                boardTextId = 2005;
                                            }
                                            resetTypedText();
                                        }
                                    }
                                }
                                case 1 -> {
                                    framesSinceRemark++;
                                    if ((puzzleTimeMillis += frameDelta) >= 50000L) {
                                        setPuzzleStage(2);
                                        setSoftKeys(-1, -1);
                                        puzzleSolved = false;
                                        waveStartPhase = randomInRange(0, 180);
                                        waterLevel = 240;
                                        waterFilled = false;
                                        nextSpawnDelay = 0;
                                        lastSpawnTime = 0;
                                        bubbles = new int[5];
                                        stopMidi();
                                        playTrack(3);
                                    } else if (isJustPressed(8256)) {
                                        if (selectedCol < boardWidth - 1) {
                                            prevCol = selectedCol;
                                            selectedCol++;
                                        }
                                    } else if (isJustPressed(4112)) {
                                        if (selectedCol > 0) {
                                            prevCol = selectedCol;
                                            selectedCol--;
                                        }
                                    } else if (isJustPressed(1028)) {
                                        if (selectedRow > 0) {
                                            prevRow = selectedRow;
                                            selectedRow--;
                                        }
                                    } else if (isJustPressed(2304)) {
                                        if (selectedRow < boardHeight - 1) {
                                            prevRow = selectedRow;
                                            selectedRow++;
                                        }
                                    } else if (isJustPressed(16416)) {
                                        playTrack(12);
                                        boardCells[selectedRow * boardWidth + selectedCol] = rotateMask(boardCells[selectedRow * boardWidth + selectedCol], 1);
                                        clearVisited();
                                        if (randomInRange(0, 100) < 50 && framesSinceRemark > 15) {
                                            framesSinceRemark = 0;
                                            messageMode = 2;
                                            boardTextId = 2006 + randomInRange(0, 4);
                                            cameraRight = 0;
                                            pageState = -1;
                                        }
                                        // The board counts as solved when walkPathTo succeeds from
                                        // the bottom-right cell to the top-left. The reverse call
                                        // after it runs whatever the first result was.
                                        if (walkPathTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4)) {
                                            puzzleSolved = true;
                                            stopMidi();
                                            playTrack(4);
                                            setPuzzleStage(2);
                                            setSoftKeys(-1, -1);
                                        }
                                        walkPathTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
                                    }
                                }
                                case 2 -> {
                                    setPuzzleStage(3);
                                    resetBoard();
                                    walkPathTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
                                    clearVisited();
                                    setSoftKeys(-1, -1);
                                }
                                case 4 -> {
                                    if (timedChallenge) {
                                        if (puzzleSolved) {
                                            if (++puzzleRound > 17) {
                                                // The final time is the carried clock plus 15 s for
                                                // each round after the first, e.g. puzzleRound 18 and
                                                // 20000 ms give (20000 + 105000) / 1000 = 125 s.
                                                finalTimeSeconds = (int) ((puzzleTimeMillis + 15000 * (puzzleRound - 11)) / 1000L);
                                                setPuzzleStage(8);
                                                setSoftKeys(1037, -1);
                                            } else {
                                                setPuzzleStage(7);
                                                setSoftKeys(1037, 1013);
                                            }
                                        } else {
                                            setPuzzleStage(6);
                                            setSoftKeys(1037, 1013);
                                        }
                                    } else if (isJustPressed(16416)) {
                                        if (pageState == 0) {
                                            pageState = 1;
                                        } else {
                                            setPuzzleStage(5);
                                            setSoftKeys(-1, -1);
                                            resetTypedText();
                                        }
                                    }
                                }
                                case 5 -> {
                                    // Solved returns to gameplay; otherwise the puzzle is left
                                    // through failLevel. Both paths then free the board and
                                    // puzzle.
                                    if (puzzleSolved)
                                        setScreen(5);
                                    else
                                        failLevel();
                                    stopMidi();
                                    freeBoard();
                                    freePuzzleAssets();
                                    timedChallenge = false;
                                }
                                case 6 -> {
                                    if (isJustPressed(32768)) {
                                        stopMidi();
                                        puzzleRound = 10;
                                        freeBoard();
                                        setSoftKeys(-1, -1);
                                        buildBoard();
                                        setPuzzleStage(1);
                                        setSoftKeys(1019, -1);
                                        boardTextId = -1;
                                        puzzleTimeMillis = 0L;
                                    } else if (isJustPressed(65536)) {
                                        stopMidi();
                                        freePuzzleAssets();
                                        setScreen(6);
                                        timedChallenge = false;
                                    }
                                }
                                case 7 -> {
                                    if (isJustPressed(32768)) {
                                        stopMidi();
                                        if ((puzzleTimeMillis -= 15000L) < 0L)
                                            puzzleTimeMillis = 0L;
                                        freeBoard();
                                        setSoftKeys(-1, -1);
                                        buildBoard();
                                        setPuzzleStage(1);
                                        setSoftKeys(1019, -1);
                                        boardTextId = -1;
                                    } else if (isJustPressed(65536)) {
                                        stopMidi();
                                        freePuzzleAssets();
                                        setScreen(6);
                                        timedChallenge = false;
                                    }
                                }
                                case 8 -> {
                                    if (isJustPressed(32768)) {
                                        stopMidi();
                                        freePuzzleAssets();
                                        setScreen(6);
                                        timedChallenge = false;
                                    }
                                }
                            }
                        }
                    }
                    case 11, 18 -> {
                        if (isJustPressed(49184)) {
                            playTrack(-1);
                            // Items that open the confirm screen keep menuCursor, because screen 14
                            // reads subMenuIds[menuCursor].
                            if (subMenuIds[menuCursor] == 1014) {
                                setScreen(14);
                                confirmTextId = 1081;
                            } else if (subMenuIds[menuCursor] == 1015) {
                                setScreen(14);
                                confirmTextId = 1068;
                            } else if (subMenuIds[menuCursor] == 1026) {
                                setScreen(14);
                                confirmTextId = 1067;
                            } else if (subMenuIds[menuCursor] == 1023) {
                                setScreen(16);
                            } else {
                                if (subMenuIds[menuCursor] == 1018) {
                                    if (screenState == 11)
                                        setScreen(5);
                                    else {
                                        setScreen(9);
                                        setSoftKeys(1019, -1);
                                    }
                                } else if (subMenuIds[menuCursor] == 1024) {
                                    setScreen(22);
                                }
                                menuCursor = 0;
                                redrawNeeded = true;
                            }
                        } else if (isJustPressed(1028)) {
                            if (--menuCursor < 0)
                                menuCursor = subMenuIds.length - 1;
                            redrawNeeded = true;
                        } else if (isJustPressed(2304)) {
                            if (++menuCursor > subMenuIds.length - 1)
                                menuCursor = 0;
                            redrawNeeded = true;
                        } else if (isJustPressed(65536)) {
                            playTrack(-1);
                            menuCursor = 0;
                            if (screenState == 11)
                                setScreen(5);
                            else {
                                setScreen(9);
                                setSoftKeys(1019, -1);
                            }
                        }
                    }
                    case 12 -> {
                        if (isJustPressed(49184)) {
                            playTrack(-1);
                            // Levels are 1-based, so menuCursor 0 is level 1.
                            currentLevel = menuCursor + 1;
                            goToScreen(5);
                            menuCursor = 0;
                            redrawNeeded = true;
                        }
                        else if (isJustPressed(1028)) {
                            menuCursor--;
                            if (menuCursor < 0)
                                menuCursor = levelsUnlocked - 1;
                            // The second check keeps menuCursor at 0 when no level is unlocked.
                            if (menuCursor < 0)
                                menuCursor = 0;
                            redrawNeeded = true;
                            redrawBackground = true;
                        }
                        else if (isJustPressed(2304)) {
                            menuCursor++;
                            if (menuCursor > levelsUnlocked - 1)
                                menuCursor = 0;
                            redrawNeeded = true;
                            redrawBackground = true;
                        }
                        else if (isJustPressed(65536)) {
                            playTrack(-1);
                            menuCursor = 0;
                            setScreen(6);
                            redrawNeeded = true;
                        }
                    }
                    case 13 -> {
                        if (isJustPressed(65536)) {
                            setScreen(6);
                            // clear refs
                            creditsText = null;
                            creditsY = 0;
                        } else if (isJustPressed(2304)) {
                            if (creditsSpeed < maxCreditsSpeed)
                                creditsSpeed++;
                        } else if (isJustPressed(1028)) {
                            // Credit scroll speed stays within 1..maxCreditsSpeed.
                            if (creditsSpeed > 1)
                                creditsSpeed--;
                        }
                    }
                    case 14 -> {
                        if (isJustPressed(1028)) {
                            if (--yesNoCursor < 0)
                                yesNoCursor = 1;
                            redrawNeeded = true;
                        } else if (isJustPressed(2304)) {
                            if (++yesNoCursor > 1)
                                yesNoCursor = 0;
                            redrawNeeded = true;
                        } else if (isJustPressed(49184)) {
                            clearKeys();
                            playTrack(-1);
                            // yesNoCursor 1 is "no" and returns without acting; 0 performs the action
                            // chosen on the screen that opened the dialog.
                            if (yesNoCursor == 1) {
                                setScreen(lastScreen);

                            } else {
                                if (lastScreen != 6) {
                                    if (lastScreen != 11 && lastScreen != 18) {
                                        if (lastScreen == 16) {
                                            setScreen(19);
                                            resetGame();
                                            saveProgress();
                                        }
                                    } else if (subMenuIds[menuCursor] == 1026) {
                                        quitRequested = true;
                                    } else if (subMenuIds[menuCursor] == 1015) {
                                        if (lastScreen == 18) {
                                            timedChallenge = false;
                                        }
                                        setScreen(6);
                                    } else if (subMenuIds[menuCursor] == 1014) {
                                        clearCheckpoint();
                                        deathCount++;
                                        gameTimeMillis = 0L;
                                        startLevel();
                                        setScreen(5);
                                    }
                                }
                                // click yes on quit
                                else if (menuItems[menuCursor] == 1026) {
                                    quitRequested = true;
                                } else if (menuItems[menuCursor] == 1022) {
                                    setScreen(21);
                                    resetSession();
                                    saveProgress();
                                }
                            }
                        } else if (isJustPressed(65536)) {
                            playTrack(-1);
                            setScreen(lastScreen);
                        }
                    }
                    case 15 -> {
                        resultsTimer++;
                        if (resultsTimer < 20) {
                            if (isJustPressed(49184)) {
                                playTrack(-1);
                                resultsTimer = 20;
                                break;
                            }
                        } else {
                            if (isJustPressed(49184)) {
                                playTrack(-1);
                                if (currentLevel == 9) {
                                    if (!hardModeUnlocked) {
                                        setScreen(23);
                                        hardModeUnlocked = true;
                                        difficultyLevel = 2;
                                        saveProgress();
                                    } else
                                        setScreen(25);
                                } else {
                                    nextLevel();
                                }
                                deathCount = 0;
                                playSeconds = 0;
                                gameTimeMillis = 0L;
                                break;
                            } else if (isJustPressed(65536) && currentLevel != 9) {
                                playTrack(-1);
                                setScreen(6);
                                deathCount = 0;
                                break;
                            }
                        }
                        if (resultsTimer % 5 == 0 && resultsTimer <= 20)
                            redrawNeeded = true;
                        if (resultsTimer >= 20) {
                            if (currentLevel == 9)
                                setSoftKeys(1037, -1);
                            else
                                setSoftKeys(1037, 1013);
                        }
                    }
                    case 16 -> {
                        if (isJustPressed(65536)) {
                            if (lastScreen == 11)
                                setScreen(11);
                            else if (lastScreen == 18) {
                                setScreen(18);
                            } else
                                setScreen(6);
                            saveProgress();
                        }
                        else if (isJustPressed(49184)) {
                            if (menuItems[menuCursor] == 1055) {
                                audioEnabled = !audioEnabled;
                                if (audioEnabled)
                                    playTrack(12);
                                else
                                    stopMidi();
                            } else if (menuItems[menuCursor] == 1056) {
                                vibrationEnabled = !vibrationEnabled;
                            } else if (menuItems[menuCursor] == 1065) {
                                difficultyLevel++;
                                if (difficultyLevel > (hardModeUnlocked ? 2 : 1))
                                    difficultyLevel = 0;
                            } else if (menuItems[menuCursor] == 1078) {
                                setScreen(14);
                                confirmTextId = 1079;
                            }
                            redrawNeeded = true;

                            if (menuItems[menuCursor] != 1055) playTrack(-1);
                        }
                        else if (isJustPressed(1028)) {
                            playTrack(12);
                            if (--menuCursor < 0)
                                menuCursor = menuItems.length - 1;
                            redrawNeeded = true;
                        }
                        else if (isJustPressed(2304)) {
                            playTrack(12);
                            if (++menuCursor > menuItems.length - 1)
                                menuCursor = 0;
                            redrawNeeded = true;
                        }
                    }
                    case 17 -> {
                        if (isJustPressed(65536)) {
                            playTrack(-1);
                            setScreen(6);
                        }
                        else if (isJustPressed(49184)) {
                            playTrack(-1);
                            timedChallenge = true;
                            goToScreen(9);
                            puzzleRound = 10;
                        }
                    }
                    case 19 -> {
                        if (isJustPressed(65536)) {
                            setScreen(16);
                        }
                    }
                    case 20 -> {
                        if (isJustPressed(65536))
                            setScreen(6);
                        else if (isHeld(1028)) {
                            redrawNeeded = true;
                            listOffset += 4;
                            if (listOffset > 45) listOffset = 45;
                        } else if (isHeld(2304)) {
                            redrawNeeded = true;
                            listOffset -= 4;
                            if (listOffset < 8) listOffset = 8;
                        }
                    }
                    case 21 -> {
                        if (isJustPressed(1028)) {
                            playTrack(12);
                            if (--menuCursor < 0)
                                menuCursor = menuItems.length - 1;
                            redrawNeeded = true;
                        } else if (isJustPressed(2304)) {
                            playTrack(12);
                            if (++menuCursor > menuItems.length - 1)
                                menuCursor = 0;
                            redrawNeeded = true;
                        } else if (isJustPressed(65536)) {
                            playTrack(-1);
                            setScreen(6);
                        } else if (isJustPressed(49184)) {
                            playTrack(-1);
                            currentLevel = 0;
                            difficultyLevel = menuCursor;
                            goToScreen(5);
                            menuCursor = 0;
                            redrawNeeded = true;
                        }
                    }
                    case 22 -> {
                        if (isJustPressed(4112)) {
                            // The cursor wraps within helpPageCount (4) positions.
                            if (--menuCursor < 0)
                                menuCursor = helpPageCount - 1;
                            redrawNeeded = true;
                        } else if (isJustPressed(8256)) {
                            if (++menuCursor > helpPageCount - 1)
                                menuCursor = 0;
                            redrawNeeded = true;
                        } else if (isJustPressed(65536))
                            setScreen(lastScreen);
                    }
                    case 23 -> {
                        if (isJustPressed(49184)) {
                            playTrack(-1);
                            setScreen(25);
                        }
                    }
                    case 24 -> updateCatalogue();
                    case 25 -> {
                        if (isJustPressed(49184)) {
                            playTrack(-1);
                            if (Launcher.isAvailable()) {
                                setScreen(24);
                                moreGamesVisited = true;
                                saveProgress();
                                Launcher.playTone(getString(1029), 0);
                            } else {
                                setScreen(6);
                            }
                        }
                    }

                }

                // This runs after the screen handlers, so the same confirm press that clears
                // messageMode 2 is also seen by the current screen.
                if (messageMode == 2 && isJustPressed(49184))
                    messageMode = -1;
            } catch (Exception _ex) {

            }
            this.repaint();
            this.serviceRepaints();
            elapsedMillis = System.currentTimeMillis() - frameStart;
            long elapsed = System.currentTimeMillis() - frameStart;
            try {
                // The frame period is ticksPerFrame * 1000 / 15 ms in integer math, e.g. 66 ms for 1
                // and 133 ms for 2, minus the time already spent. The sleep is at least 1 ms, so
                // with ticksPerFrame 0 frames are paced only by that floor.
                Thread.sleep(Math.max(1L, ticksPerFrame * 1000 / 15 - elapsed));
            } catch (Exception _ex) {
            }
            // frameDelta includes the sleep and is what the next frame's timers add
            // (gameTimeMillis, puzzleTimeMillis), so those clocks run one frame behind.
            frameDelta = System.currentTimeMillis() - frameStart;
            if (frameDelta > 3000L) {
                hideNotify();
                showNotify();
            }
        }
        GloftMUM3.instance.destroyApp(false);
    }


  public final void paint(Graphics g)
  {
    if (paused) {
      return;
    }

    if (painting) {
      return;
    }

    painting = true;
    if (graphics == null) {
      graphics = g;
    }
    graphics.setClip(0, 0, 320, 240);
    switch (screenState) {
    case 0:
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 320, 240);
      if (logoActor != null) {
        logoActor.draw(graphics);
        logoActor.update();
        if (logoActor.isAnimationDone()) {
          // When the logo animation finishes, redrawNeeded is cleared and animation 0 is set.
          redrawNeeded = false;
          logoActor.setAnimation(0);
        }
      }
      break;
    case 1:
    {
      int percent;
      // percent is clamped to 0..100 before it drives any drawing.
      if ((percent = screenTimer) > 100)
        percent = 100;
      else if (percent < 0) {
        percent = 0;
      }
      graphics.setClip(0, 0, 320, 240);
      fillRect(0, 0, 0, 320, 240);
      if (loadTargetScreen == 5 && percent > 2 && percent < 100) {
        drawActor(graphics, storySprite, storyAnimation, 160, 89);
        graphics.setClip(0, 110, 320, 83);
        // long story pages scroll upwards as the progress advances
        if (bitmapFont.wrappedHeight(getString(1045 + currentLevel), 294) > 77) {
          bitmapFont.drawWrapped(graphics, getString(1045 + currentLevel), 160, 114 - ((percent > 20 ? percent - 20 : 0) << 1) / 2, 294, 17);
        } else {
          bitmapFont.drawWrapped(graphics, getString(1045 + currentLevel), 160, 114, 294, 17);
        }
        graphics.setClip(0, 0, 320, 240);
        if ((storySprite.animation % 2 == 1) && 
          (storySprite.isAnimationDone()))
          storyAnimation++;
        if ((percent >= 20) && (percent <= 50))
        {
          storySprite.update();
        }
        if (percent / 3 <= storySprite.sprite.frameCount(0) - 1)
        {
          storySprite.sprite.drawAnimation(graphics, 0, percent / 3, 160, 110, 0, 0, 0);
        }
        break;
      }
      if (loadTargetScreen == 9) {
        graphics.setColor(16777215);
        fillRect(1613039, 0, 168, 320, 1);
        fillRect(1613039, 0, 173, 320, 1);

        fillRect(16776960, 0, 170, percent * 320 / 3, 2);
        bitmapFont.drawString(graphics, getString(1029), 160, 161, 3);
      }
      break;
    }
    case 2:
      fillRect(16777215, 0, 0, 320, 240);

      bitmapFont.setPalette(5);

      bitmapFont.drawString(graphics, getString(1033), 160, 96, 33);

      menuFade = bounce(menuFade, 55, 20);

      for (int i = 0; i < 2; i++) {
        drawSpriteOverlay(graphics, 0, 108 + i * 16 - 7, 320, 14, 16777215, 20);

        if (i == yesNoCursor) {
          drawSpriteOverlay(graphics, 0, 108 + i * 16 - 7, 320, 14, 16411947, menuFade);
        }
        bitmapFont.drawString(graphics, getString(i + 1031), 160, 108 + i * 16, 3);
      }
      break;
    case 3:
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      graphics.setClip(0, 0, 320, 240);
      backgroundSprite.drawAnimation(graphics, 0, 0, 160, 118, 0, 0, 0);
      if (frameCounter % 10 < 5) {
        bitmapFont.drawString(graphics, getString(1021), 160, titlePromptY, 17);
      }
      break;
    case 5:
    case 7:
    case 8:
      // While delayFrames is positive, each paint shows plain black and uses up one frame. The
      // level is neither drawn nor updated.
      if (delayFrames > 0) {
        fillRect(0, 0, 0, 320, 240);
        delayFrames--;
        break;
      }
      if (screenState != 8 || lastScreen != 9) {
        drawScene();
        graphics.setClip(0, 0, 320, 240);
        for (int i = 0; i < drawListCount; i++) {
          Sprite2 actor;
          if ((actor = drawList[i]).kind != 60) {
            actor.draw(graphics);
          }
        }
        if (!isCheatOn(0)) {
          for (int i = 0; i < drawListCount; i++) {
            drawList[i].update();
          }
        }
        // savedNoticeTimer at -1 means off. Counting from 0, the text shows on frames 1-3, 8-11 and 16,
        // after which it switches off.
        if (savedNoticeTimer >= 0) {
          if (++savedNoticeTimer % 8 < 4) {
            int style = bitmapFont.getPalette();
            bitmapFont.setPalette(3);
            bitmapFont.drawWrapped(graphics, getString(1020), 314, 18, 320, 24);
            bitmapFont.setPalette(style);
          }
          if (savedNoticeTimer >= 16) {
            savedNoticeTimer = -1;
          }
        }
        Sprite2.player.drawStatus(graphics);
        if (taskRunning) {
          if (messageMode == 0) {
            captionTimer++;
            drawCaption(messageTextId, captionLayout);
          } else if (messageMode == 1) {
            if (captionTimer < 11) {
              captionTimer++;
              drawCaption(messageTextId, captionLayout);
            } else {
              captionTimer = 0;
              messageMode = -1;
            }
          } else if (messageMode == 2) {
            drawTypedText(getString(messageTextId), 5, 5, 240, 320, 50);
          }
        }
        // hero health bar and portrait
        if ((hudFlags & 0xf0000) != 0) {
          graphics.setClip(0, 0, 320, 240);
          int barWidth;
          if ((barWidth = (Sprite2.player.health <= 1 ? 0 : Sprite2.player.health) * GameTables.barWidths[heroLevel] / GameStats.maxHealth) <= 0) {
            barWidth = 0;
          }
          // While flashTimer counts down, odd values draw the filled part in translucent white.
          if (flashTimer > 0 && (flashTimer & 1) != 0 && barWidth > 0) {
            drawSpriteOverlay(graphics, 19, 234, barWidth, 8, 16777215, 70);
          } else {
            graphics.setColor(15745862);
            graphics.fillRect(19, 234, barWidth, 8);
          }
          graphics.setColor(5777201);
          graphics.fillRect(barWidth + 19, 234, GameTables.barWidths[heroLevel] - barWidth, 8);
          if (flashTimer > 0) {
            flashTimer--;
          }
          graphics.setClip(0, 0, 320, 240);
          // flashTimer of -1 is never counted down. It plays its portrait animation to the end
          // and then becomes 0.
          if (flashTimer == -1) {
            interfaceSprite.animation = 5 + (heroLevel << 1) - 1;
            interfaceSprite.sprite.drawAnimation(graphics, interfaceSprite.animation, interfaceSprite.frame, 40, 240, 0, 0, 0);
            if (interfaceSprite.isAnimationDone()) {
              flashTimer = 0;
            }
          } else if (isHeroHurt()) {
            interfaceSprite.animation = 25 + (heroLevel << 1);
            interfaceSprite.sprite.drawAnimation(graphics, 25 + (heroLevel << 1), interfaceSprite.frame, 40, 240, 0, 0, 0);
          } else {
            interfaceSprite.animation = 5 + (heroLevel << 1);
            interfaceSprite.sprite.drawAnimation(graphics, 5 + (heroLevel << 1), interfaceSprite.frame, 40, 240, 0, 0, 0);
          }
          interfaceSprite.update();
        }
        // boss health bar
        if ((hudFlags & 0xf000000) != 0) {
          int barWidth;
          if ((barWidth = Sprite2.boss.health * 90 / Sprite2.boss.params[8]) <= 0) {
            barWidth = 0;
          }
          graphics.setColor(1613039);
          graphics.fillRect(115, 12, barWidth, 11);
          graphics.setColor(5777201);
          graphics.fillRect(barWidth + 115, 12, 90 - barWidth, 11);
          interfaceSprite.setAnimation(12);
          interfaceSprite.sprite.drawAnimation(graphics, 12, interfaceSprite.frame, 160, 23, 0, 0, 0);
          interfaceSprite.update();
        }
        // score and item counter digits
        if ((hudFlags & 0x80000) != 0) {
          // Digits 0-9 are modules 3-12. Each digit is placed after the previous digit's module
          // width. For example, gemCount 254 draws 2, 5, 4.
          int hundreds = gemCount / 100;
          int tens = (gemCount - hundreds * 100) / 10;
          int ones = gemCount % 10;
          interfaceSprite.sprite.drawModule(graphics, hundreds + 3, 72, 217, 0);
          int hundredsWidth = interfaceSprite.sprite.moduleWidth(hundreds + 3);
          interfaceSprite.sprite.drawModule(graphics, tens + 3, hundredsWidth + 72, 217, 0);
          interfaceSprite.sprite.drawModule(graphics, ones + 3, hundredsWidth + 72 + interfaceSprite.sprite.moduleWidth(tens + 3), 217, 0);
          int itemTens = Sprite2.player.params[20] / 10;
          int itemOnes = Sprite2.player.params[20] % 10;
          interfaceSprite.sprite.drawAnimation(graphics, 13, 0, 270, 237, 0, 0, 0);
          interfaceSprite.sprite.drawModule(graphics, itemTens + 3, 296, 237, 0);
          int itemTensWidth = interfaceSprite.sprite.moduleWidth(itemTens + 3);
          interfaceSprite.sprite.drawModule(graphics, itemOnes + 3, itemTensWidth + 296, 237, 0);
        }
        // dialog with speaker portrait
        if ((hudFlags & 0xf0) != 0) {
          graphics.setClip(0, 0, 320, 240);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 320, 50);
          graphics.fillRect(0, 190, 320, 50);
          hudLayer.sprite.drawModule(graphics, hudLayer.animation + 91, 0, 240, 0);
          hudLayer.sprite.drawModule(graphics, 94, 320, 237, 0);
          drawTypedText(getString(hudLayer.params[6]), 86, 195, 167, 174, 37);
          // The prompt icon shows once the dialog text is fully revealed, or whenever pageState
          // is 0, which uses animation 4.
          if (textProgress >= textDoneMark || pageState == 0) {
            if (pageState == 0) {
              dialogPrompt.setAnimation(4);
            } else {
              dialogPrompt.setAnimation(3);
            }
            dialogPrompt.sprite.drawAnimation(graphics, dialogPrompt.animation, dialogPrompt.frame, 300, 240, 0, 0, 0);
            dialogPrompt.update();
          }
        }
        if ((hudFlags & 0xf00000) != 0) {
          int chargeHeight;
          // A chargeHeight of 0..200 maps to 90 px, and any nonzero chargeHeight gets at least 1 px. For
          // example, 150 gives 67. Going above 200 clears this meter's flag.
          if ((chargeHeight = Sprite2.player.params[35] * 90 / 200) == 0 && Sprite2.player.params[35] >= 1) {
            chargeHeight = 1;
          }
          graphics.setColor(1613039);
          graphics.fillRect(300, 131 - chargeHeight + 2, 8, chargeHeight - 2);
          interfaceSprite.sprite.drawModule(graphics, 0, 300, 37, 0);
          graphics.setClip(0, 0, 320, 240);
          if (Sprite2.player.params[35] > 200) {
            hudFlags &= ~0xf00000;
          }
        }
        if ((hudFlags & 0xf00) != 0) {
          interfaceSprite.sprite.drawAnimation(graphics, 23, frameCounter % interfaceSprite.sprite.frameCount(23), 280, 86, 0, 0, 0);
          interfaceSprite.sprite.drawAnimation(graphics, 24, frameCounter % interfaceSprite.sprite.frameCount(24), 280, 86 + 112 * (100 - GameStats.gaugeLevel) / 100, 0, 0, 0);
        }
        // cinematic letterbox bars
        switch (letterboxMode) {
        case 1:
        case 4:
          graphics.setColor(0);
          graphics.setClip(0, 0, 320, 240);
          graphics.fillRect(0, 0, 320, letterboxTarget);
          graphics.fillRect(0, 240 - letterboxTarget, 320, letterboxTarget);
          break;
        case 2:
        case 5:
          if (letterboxHeight > 0) {
            letterboxHeight--;
          } else {
            letterboxMode = 0;
          }
          graphics.setColor(0);
          graphics.setClip(0, 0, 320, 240);
          graphics.fillRect(0, 0, 320, letterboxHeight);
          graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
          break;
        case 3:
        case 6:
          if (letterboxHeight < letterboxTarget) {
            letterboxHeight++;
          } else {
            letterboxMode = 1;
          }
          graphics.setColor(0);
          graphics.setClip(0, 0, 320, 240);
          graphics.fillRect(0, 0, 320, letterboxHeight);
          graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
          break;
        default:
          break;
        }
      }
      if (screenState == 8) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        if ((fadeWidth += 25) > 160) {
          fadeWidth = 160;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 320, 240);
        graphics.fillRect(160 - fadeWidth, 120 - fadeWidth * 240 / 320, fadeWidth << 1, (fadeWidth << 1) * 240 / 320);
        if (fadeWidth >= 160) {
          bitmapFont.drawWrapped(graphics, getString(1082), 160, 120, 320, 17);
        }
      }
      break;
    case 6:
    {
      menuFade = bounce(menuFade, 55, 20);
      int top = 120 - (menuItems.length - 1) * 14 / 2;

      // The whole list is painted only when redrawNeeded is set. Every other frame repaints just the
      // selected row so the highlight can pulse.
      if (redrawNeeded) {
        graphics.setClip(0, 0, 320, 240);
        if (redrawBackground)
          drawMenuBackground();
        for (int i = 0; i < menuItems.length; i++)
        {
          bitmapFont.setPalette(0);
          // moreGamesRow ends up holding the last row with one of these ids.
          if ((menuItems[i] == 1027) || (menuItems[i] == 1087) || (menuItems[i] == 1088))
            moreGamesRow = i;
          if (i == menuCursor)
          {
            drawSpriteOverlay(graphics, 0, top + i * 16 - 7, 320, 14, 16411947, menuFade);
          }
          else {
            drawSpriteOverlay(graphics, 0, top + i * 16 - 7, 320, 14, 0, 20);
          }
          if ((menuItems[i] == 1027) && (!moreGamesVisited))
          {
            drawScrollingText(graphics, getString(menuItems[i]), 160, top + i * 16, 3);
          }
          else bitmapFont.drawString(graphics, getString(menuItems[i]), 160, top + i * 16, 3);
        }

        redrawNeeded = false;
        redrawBackground = false;
      }

      graphics.setClip(0, top + 16 * menuCursor - 7, 320, 14);
      drawMenuBackground();
      drawSpriteOverlay(graphics, 0, top + 16 * menuCursor - 7, 320, 14, 16411947, menuFade);

      if (menuItems[menuCursor] != 1027 && menuItems[menuCursor] != 1087 && menuItems[menuCursor] != 1088 || moreGamesVisited) {
        if (menuItems[menuCursor] != 1027 && menuItems[menuCursor] != 1087 && menuItems[menuCursor] != 1088) {
          bitmapFont.drawString(graphics, getString(menuItems[menuCursor]), 160, top + 16 * menuCursor, 3);
        } else {
          bitmapFont.drawString(graphics, getString(menuItems[menuCursor]).substring(2), 160, top + 16 * menuCursor, 3);
        }
      }
      else {
        drawScrollingText(graphics, getString(menuItems[menuCursor]).substring(2), 160, top + 16 * menuCursor, 3);
      }
      if ((!moreGamesVisited) && (moreGamesRow > 0)) {
        if (menuCursor != moreGamesRow) {
          graphics.setClip(290, top + 16 * moreGamesRow - 7, 30, 14);
          drawMenuBackground();
          drawSpriteOverlay(graphics, 0, top + 16 * moreGamesRow - 7, 320, 14, 0, 20);
        }

        if (frameCounter % 10 < 5) {
          interfaceSprite.sprite.drawAnimation(graphics, 16, 0, 318, top + 16 * moreGamesRow + 5, 0, 0, 0);
        }
      }
      break;
    }
    case 9:
      switch (puzzleState) {
      case 0:
        drawHud();
        drawBoard();
        drawCells(false);
        drawBoardDialog();
        break;
      case 1:
        drawHud();
        drawBoard();
        drawCells(false);
        // When the cursor moves, the cell it left is redrawn once. prevRow/prevCol always
        // hold the last drawn cursor cell.
        if (prevCol != selectedCol || prevRow != selectedRow) {
          redrawCell(prevRow, prevCol);
          prevCol = selectedCol;
          prevRow = selectedRow;
        }
        redrawCell(selectedRow, selectedCol);
        drawActor(graphics, cursorSprite, 24, boardOriginX + selectedCol * 26, boardOriginY + selectedRow * 26);
        cursorSprite.update();
        break;
      case 2:
        drawHud();
        drawBoard();
        drawCells(false);
        redrawNeeded = false;
        break;
      case 3:
      {
        if (redrawNeeded) {
          drawHud();
          drawBoard();
          redrawNeeded = false;
        }
        // A solved puzzle plays startPipe once, then one boardSprite per cell until stepCursor
        // returns false, then endPipe, then moves to state 4.
        if (puzzleSolved) {
          if (!startEffectDone) {
            drawActor(graphics, startPipe, 51, boardOriginX + 79, boardOriginY + 20);
            startPipe.update();
            if (startPipe.isAnimationDone()) {
              startEffectDone = true;
            } else {
              break;
            }
          }
          boolean effectsFinished = false;
          if (pieceEffectDone) {
            if (!stepCursor()) {
              effectsFinished = true;
            } else {
              effectOffset = classifyTile(cursorX, cursorY, cursorMask);
              pieceEffectDone = false;
            }
          }
          if (!effectsFinished) {
            // The board is stored row-major, so cell (row, col) sits at row * boardWidth + col.
            // Cells are 26 px squares from boardOriginX, boardOriginY.
            drawActor(graphics, boardSprite, cellAnimation(boardCells[cursorY * boardWidth + cursorX]) + effectOffset,
                boardOriginX + cursorX * 26, boardOriginY + cursorY * 26);
            boardSprite.update();
            if (boardSprite.isAnimationDone()) {
              pieceEffectDone = true;
              boardSprite.setAnimation(0);
            }
          } else {
            drawActor(graphics, endPipe, 53, boardOriginX + boardWidth * 26 - 77, boardOriginY + boardHeight * 26 - 84);
            endPipe.update();
            if (endPipe.isAnimationDone()) {
              setPuzzleStage(4);
              startEffectDone = false;
            }
          }
          break;
        }
        // rising water with a damped wave on its surface
        int amplitude = sinDegrees(90 - waveDamping) * 6 >> 8;
        graphics.setClip(0, 0, 320, 240);
        if (!waterFilled) {
          waveDamping += 5;
          wavePhase = waveStartPhase;
          for (int x = 0; x < 320; x++) {
            if (x % 5 == 0) {
              int wave = sinDegrees(wavePhase) * amplitude >> 8;
              fillRectColor(x, waterLevel + wave, 5, 240 - (waterLevel + wave), 4554741);
              graphics.setColor(16777215);
              graphics.drawLine(x, waterLevel + wave, x + 5, waterLevel + wave);
              if ((wavePhase += 2) > 180) {
                amplitude = sinDegrees(90 - ++waveDamping) * 5 + 1 >> 8;
                wavePhase %= 180;
              }
              int foamCount = randomInRange(1, 5);
              for (int j = 0; j < foamCount; j++) {
                int size = randomInRange(4, 8);
                drawCircle(randomInRange(x - size, x + 5 - size), waterLevel + wave + j * 3, size, size, 0, 360, 16777215);
              }
            }
          }
          waveStartPhase = (waveStartPhase += 10) % 256;
          if ((waterLevel -= 10) < 0) {
            waterFilled = true;
          }
        } else {
          fillRectColor(0, 0, 320, 240, 4554741);
        }
        // Spawns at most one bubble per interval of randomInRange(13, 20) times 100 ms, into the
        // first free slot. If every slot is busy, nothing spawns.
        if ((int) System.currentTimeMillis() - lastSpawnTime > nextSpawnDelay) {
          nextSpawnDelay = randomInRange(13, 20) * 100;
          lastSpawnTime = (int) System.currentTimeMillis();
          for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] == 0) {
              bubbles[i] = (randomInRange(0, 11) & 0xff) << 24 | (randomInRange(0, 256) & 0xff) << 16 | randomInRange(0, 5) & 0xff;
              break;
            }
          }
        }
        graphics.setClip(0, 0, 320, 240);
        // each bubble packs column, phase, height and size into one int
        for (int i = 0; i < bubbles.length; i++) {
          if (bubbles[i] != 0) {
            int column = bubbles[i] >>> 24;
            int phase = bubbles[i] >> 16 & 0xff;
            int height = bubbles[i] >> 8 & 0xff;
            int size = bubbles[i] & 0xff;
            drawCircle(column * 320 / 10 + (sinDegrees(90 - phase) * (size + 5) >> 8), 240 - height * 240 / 100, 4 + size * 2,
                4 + size * 2, 0, 360, 16777215);
            int newHeight = height + (4 + size);
            int newPhase = (phase + 30) % 256;
            if (newHeight > 100) {
              bubbles[i] = 0;
            } else {
              bubbles[i] = (column & 0xff) << 24 | (newPhase & 0xff) << 16 | (newHeight & 0xff) << 8 | size & 0xff;
            }
          }
        }
        if (waterFilled) {
          setPuzzleStage(4);
        }
        break;
      }
      case 4:
        drawHud();
        drawBoard();
        if (!timedChallenge) {
          if (puzzleSolved) {
            boardTextId = 2011;
          } else {
            boardTextId = 2012;
          }
          drawBoardDialog();
        }
        break;
      case 6:
        drawHud();
        drawBoard();
        drawMessageBox(getString(2014));
        break;
      case 7:
        drawHud();
        drawBoard();
        drawMessageBox(getString(2013));
        break;
      case 8:
        drawHud();
        drawBoard();
        drawMessageBox(getString(2015) + "\n" + (finalTimeSeconds / 60 < 10 ? "0" : "") + finalTimeSeconds / 60 + ":"
            + (finalTimeSeconds % 60 < 10 ? "0" : "") + finalTimeSeconds % 60);
        break;
      default:
        break;
      }
      break;
    case 11:
    case 18:
    {
      menuFade = bounce(menuFade, 55, 20);

      int top = 120 - (subMenuIds.length - 1) * 14 / 2;
      graphics.clipRect(0, 0, 320, 240);

      drawOverlayTitle();
      for (int i = 0; i < subMenuIds.length; i++)
      {
        if (i == menuCursor) {
          drawSpriteOverlay(graphics, 0, top + i * 16 - 7, 320, 14, 16411947, menuFade);
        }
        else {
          drawSpriteOverlay(graphics, 0, top + i * 16 - 7, 320, 14, 0, 20);
        }
        bitmapFont.drawString(graphics, getString(subMenuIds[i]), 160, top + i * 16, 3);
      }
      break;
    }
    case 12:
      menuFade = bounce(menuFade, 55, 20);

      if (redrawNeeded) {
        graphics.setClip(0, 0, 320, 240);
        if (redrawBackground)
          drawMenuBackground();
        for (int i = 0; i < levelsUnlocked; i++)
        {
          graphics.setClip(0, 48 + 15 * menuCursor - 7, 320, 14);
          drawMenuBackground();
          graphics.setClip(0, 0, 320, 240);

          if (i == menuCursor) {
            drawSpriteOverlay(graphics, 0, 48 + i * 15 - 7, 320, 14, 16411947, menuFade);
          }
          else {
            drawSpriteOverlay(graphics, 0, 48 + i * 15 - 7, 320, 14, 0, 20);
          }
          graphics.setClip(32, 0, 256, 240);
          bitmapFont.setPalette(0);
          bitmapFont.drawString(graphics, getString(menuItems[i]), 32, 48 + i * 15, 6);
        }

        redrawNeeded = false;
        redrawBackground = false;
      }

      graphics.setClip(0, 48 + 15 * menuCursor - 7, 320, 14);
      drawMenuBackground();
      graphics.setClip(0, 0, 320, 240);
      drawSpriteOverlay(graphics, 0, 48 + 15 * menuCursor - 7, 320, 14, 16411947, menuFade);
      drawScrollingText(graphics, getString(menuItems[menuCursor]), 32, 48 + 15 * menuCursor, 6);
      break;
    case 13:
      drawMenuBackground();
      graphics.setColor(16777215);
      graphics.setClip(0, 0, 320, 240);
      bitmapFont.setPalette(0);
      bitmapFont.drawWrapped(graphics, creditsText, 160, 240 - creditsY, 320, 17);

      if ((creditsY += creditsSpeed) - 240 >= creditsLimit)
      {
        creditsY = 0;
      }
      break;
    case 14:
      drawPromptScreen();
      break;
    case 15:
      if (redrawNeeded)
      {
        drawMenuBackground();
        bitmapFont.drawString(graphics, getString(1017), 160, 15, 17);
        if (resultsTimer >= 0) {
          graphics.setColor(-1);

          graphics.drawRect(20, 56, 278, 68);
          selectPalette(280, 61, 2630944);
          bitmapFont.drawString(graphics, getString(1040), 26, 60, 20);
          bitmapFont.drawString(graphics, (playSeconds / 60 < 10 ? "0" : "") + playSeconds / 60 + ":"
              + (playSeconds % 60 < 10 ? "0" : "") + playSeconds % 60, 294, 60, 24);

          if (resultsTimer >= 5) {
            bitmapFont.drawString(graphics, getString(1041), 26, 75, 20);
            bitmapFont.drawString(graphics, formatNumber(Sprite2.player.params[45]), 294, 75, 24);

            if (resultsTimer >= 10) {
              bitmapFont.drawString(graphics, getString(1077), 26, 90, 20);
              bitmapFont.drawString(graphics, formatNumber(Sprite2.player.params[44]), 294, 90, 24);

              if (resultsTimer >= 15) {
                bitmapFont.drawString(graphics, getString(1083), 26, 105, 20);
                bitmapFont.drawString(graphics, formatNumber(deathCount), 294, 105, 24);

                if (resultsTimer >= 20) {
                  graphics.setColor(-1);

                  graphics.drawRect(20, 146, 278, 17);
                  selectPalette(276, 15, 1193046);
                  bitmapFont.drawString(graphics, getString(1043), 26, 150, 20);
                  bitmapFont.drawString(graphics, formatNumber(levelScore), 294, 150, 24);
                }

                if ((newRecord) && (resultsTimer % 10 < 5)) {
                  bitmapFont.drawString(graphics, getString(1044), 160, 180, 17);
                }
              }
            }
          }
        }
      }
      break;
    case 16:
      drawOptionsMenu();
      break;
    case 17:
      drawMenuList();
      break;
    case 19:
      if (redrawNeeded) {
        drawMenuBackground();
        bitmapFont.setPalette(0);
        bitmapFont.drawString(graphics, getString(1080), 160, 102, 33);
      }
      break;
    case 20:
      drawHighScores();
      break;
    case 21:
      drawDifficultyMenu();
      break;
    case 22:
      if (redrawNeeded)
      {
        if (lastScreen == 6) drawMenuBackground();
        else {
          graphics.setClip(0, 0, 320, 240);
          fillRect(0, 0, 0, 320, 240);
        }
        bitmapFont.drawWrapped(graphics, getString(1072 + menuCursor), 160, 120, 256, 3);
        bitmapFont.drawString(graphics, (menuCursor + 1) + "   " + helpPageCount, 160, 10, 3);

        bitmapFont.drawModule(graphics, 47, 160 - (bitmapFont.moduleData[190] & 0xFF) / 2, Sprite.lastTextY, 0);
        interfaceSprite.sprite.drawAnimation(graphics, 14, frameCounter % interfaceSprite.sprite.frameCount(14), 160, 10, 0, 0, 0);
      }
      break;
    case 23:
      if (redrawNeeded) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        bitmapFont.setPalette(3);
        bitmapFont.drawWrapped(graphics, getString(1069), 160, 80, 320, 17);
      }
      break;
    case 24:
      try {
        DeviceSupport.draw(graphics);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      break;
    case 25:
      if (redrawNeeded) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        int style = bitmapFont.getPalette();
        bitmapFont.setPalette(3);
        bitmapFont.drawWrapped(graphics, getString(1070), 160, 80, 320, 17);
        bitmapFont.setPalette(style);
      }
      break;
    case 26:
      graphics.setClip(0, 0, 320, 240);
      fillRect(16777215, 0, 0, 320, 240);

      if (logoActor != null) {
        logoActor.setAnimation(2);
        logoActor.draw(graphics);
        logoActor.update();
      }
      break;
    case 27:
      if (redrawNeeded) {
        redrawNeeded = false;
        graphics.setClip(0, 0, 320, 240);
        fillRect(16777215, 0, 0, 320, 240);
        bitmapFont.setPalette(5);
        bitmapFont.drawWrapped(graphics, getString(1085), 160, 120, 320, 3);
        bitmapFont.setPalette(0);
      }
      break;
    default:
      break;
    }
    // soft key bar
    if (screenState != 1) {
      graphics.setClip(0, 0, 320, 240);
      if (14 == screenState || 13 == screenState || 15 == screenState || 21 == screenState || 22 == screenState
          || 20 == screenState || 12 == screenState || 6 == screenState || 16 == screenState || 17 == screenState
          || 19 == screenState) {
        fillRect(0, 0, 240 - softKeyBarHeight, 320, softKeyBarHeight);
      }
      if (bitmapFont != null) {
        bitmapFont.setPalette(0);
      }
      if (bottomLeftTextId >= 0) {
        if (bottomLeftTextId == 1019) {
          interfaceSprite.sprite.drawModule(graphics, 2, 2, 239, 36);
        } else {
          bitmapFont.drawString(graphics, getString(bottomLeftTextId), 2, 239, 36);
        }
      }
      if (bottomRightTextId >= 0) {
        bitmapFont.drawString(graphics, getString(bottomRightTextId), 318, 239, 40);
      }
    }
    // painting is cleared only here, after handleCheats.
    handleCheats();
    painting = false;
  }


	private static void drawLayer(int layer, int startX, int startY,
			int endX, int endY) {

		if (endX > mapWidths[layer])
			endX = mapWidths[layer];

		if (endY > mapHeights[layer])
			endY = mapHeights[layer];

		if (startX != endX && startY != endY) {
			// Here tileCol walks columns and tileRow walks rows. The tile index is column + row * layer width.
			for (int tileCol = startX; tileCol < endX; tileCol++) {
				for (int tileRow = startY; tileRow < endY; tileRow++) {
					int tile = tileCol + tileRow * mapWidths[layer];
					int bufferX = (tileCol * TILE_WIDTH) % 352;
					int bufferY = (tileRow * TILE_HEIGHT) % 264;
					if (layer == 0) {
						drawTile(frontGraphics, tile, bufferX, bufferY, 0);
						if (mapType != 4)
							drawTile(frontGraphics, tile, bufferX, bufferY, 1);
					} else {
						drawTile(backBufferGraphics, tile, bufferX, bufferY, layer);
					}
				}
			}
		}
	}

	private static void reloadTiles(int newPalette) {
		Sprite map;
		int l = 0;
		for (l = 0; l < layerSprites.length; l++) {
			map = layerSprites[l];
			if (map != null)
				map.setPalette(newPalette);
		}

		invalidateView(0);
		drawView(0, 0);
	}

	// Redraws only the strips of tiles that scrolled into view since the last call
	private static void updateTileView(int x, int y, int view, int layer,
			int tileWidth, int tileHeight, int viewColumns, int viewRows) {
		int xTile = x / 22;
		int yTile = y / 22;
		int oldX = lastViewX[view] / 22;
		int oldY = lastViewY[view] / 22;
		if (xTile == lastViewColumn[view] && yTile == lastViewRow[view]) {
			lastViewX[view] = x;
			lastViewY[view] = y;
			return;
		}
		// On the first call after invalidateView (both -1), or on a jump of a full view (16 columns
		// or 12 rows), no old tiles overlap, so the whole view is redrawn.
		if (lastViewColumn[view] == -1 && lastViewRow[view] == -1
				|| (xTile - oldX > 0 ? xTile - oldX : -(xTile - oldX)) >= 16
				|| (yTile - oldY > 0 ? yTile - oldY : -(yTile - oldY)) >= 12) {
			drawLayer(layer, xTile, yTile, xTile + 16, yTile + 12);
		} else {

			int crossX = x >= lastViewX[view] ? oldX : xTile;
			int crossY = y >= lastViewY[view] ? oldY : yTile;
			int crossXOpp = xTile + oldX - crossX;
			int crossYOpp = yTile + oldY - crossY;

			int vertStart = lastViewX[view] < x ? crossX + 16 : crossX;
			int vertEnd = vertStart - crossX + crossXOpp;

			if (vertStart == vertEnd) {
				if (x > lastViewX[view])
					vertStart--;
				else if (x < lastViewX[view])
					vertEnd++;
			}

			int horzStart = lastViewY[view] <= y ? crossYOpp : crossY;
			drawLayer(layer, vertStart, horzStart, vertEnd, horzStart + 12);

			vertStart = crossXOpp;

			vertEnd = crossX + 16;
			horzStart = lastViewY[view] < y ? crossY + 12 : crossY;
			int horzEnd = lastViewY[view] < y ? crossYOpp + 12 : crossYOpp;
			if (horzStart == horzEnd) {
				if (y > lastViewY[view])
					horzStart--;
				else if (y < lastViewY[view])
					horzEnd++;
			}
			drawLayer(layer, vertStart, horzStart, vertEnd, horzEnd);
		}

		lastViewColumn[view] = xTile;
		lastViewRow[view] = yTile;
		lastViewX[view] = x;
		lastViewY[view] = y;
	}

	static void drawView(int x, int y) {
		if (mapType != 4)
			updateTileView(x, y, 0, 2, 22, 22, 16, 12);
		if (usesFrontImage || mapType == 4)
			updateTileView(cameraX, cameraY, 1, 0, 22, 22, 16, 12);
	}

	private static void invalidateView(int viewIndex) {
		lastViewColumn[viewIndex] = lastViewRow[viewIndex] = lastViewX[viewIndex] = lastViewY[viewIndex] = -1;
		resetClip();
	}

	private static void resetClip() {
		clipX = 0;
		clipY = 0;
		clipWidth = 320;
		clipHeight = 240;
	}

	public static void drawVisibleTiles(Graphics g, int minX, int minY,
			int maxX, int maxY, int width) {
		int tileSize = 22;
		int startx = minX / 22;
		int starty = minY / 22;
		int endx = maxX / 22;
		int endy = maxY / 22;
		if (startx < 0)
			startx = 0;
		else if (endx >= mapWidths[3])
			endx = mapWidths[3] - 1;
		if (starty < 0)
			starty = 0;
		else if (endy >= mapHeights[3])
			endy = mapHeights[3] - 1;
		for (int x = startx; x <= endx; x++) {
			for (int y = starty; y <= endy; y++) {
				int tile = x + y * mapWidths[3];
				int px = x * tileSize - cameraX;
				int py = y * tileSize - cameraY;
				if (layerTiles[3] != null && tile < layerTiles[3].length
						&& Sprite2.isSolid(getTile(tile % mapWidths[0],
								tile / mapWidths[0])))
					drawTile(g, tile, px, py, 1);
			}
		}
	}

	private static void drawTile(Graphics g, int tile, int x, int y, int layer) {
		if (layerTiles[layer] != null && tile < layerTiles[layer].length && tile >= 0) {
			int frame;
			if ((frame = layerTiles[layer][tile] & 0xff) != 255) {
				int flip = 0;
				int drawX = x;
				int drawY = y;
				byte bits = 0;
				if (layer < tileFlips.length && tileFlips[layer] != null)
					bits = tileFlips[layer][tile >> 2];
				// Each tile owns two bits: vertical flip, then horizontal flip
				int mask = 1 << 7 - ((tile & 3) << 1);
				if ((bits & mask) != 0) {
					flip = 2;
					drawY += 22;
				}
				if ((bits & mask >> 1) != 0) {
					flip |= 1;
					drawX += 22;
				}
				layerSprites[layer].drawFrame(g, frame, drawX, drawY, flip);
			}
		}
	}

	// Draws a 352x264 wrapping buffer image as four clipped quadrants
	private static void drawWrappedImage(int x, int y, Image image) {
		int offsetX = x % 352;
		int offsetY = y % 264;
		int leftWidth = 352 - offsetX;
		int rightWidth = offsetX;
		int topHeight = 264 - offsetY;
		int bottomHeight = offsetY;
		drawClippedImage(0, 0, leftWidth, topHeight, 0 - offsetX, 0 - offsetY, image);
		drawClippedImage(leftWidth + 0, 0, rightWidth, topHeight, leftWidth + 0, 0 - offsetY, image);
		drawClippedImage(0, topHeight + 0, leftWidth, bottomHeight, 0 - offsetX, topHeight + 0, image);
		drawClippedImage(leftWidth + 0, topHeight + 0, rightWidth, bottomHeight, leftWidth + 0, topHeight + 0, image);
	}

	private static void drawClippedImage(int x, int y, int width, int height,
			int imageX, int imageY, Image image) {
		Graphics target = graphics;
		if (x < clipX) {
			width = width - clipX + x;
			x = clipX;
		}
		if (y < clipY) {
			height = height - clipY + y;
			y = clipY;
		}
		if (x + width > clipX + clipWidth)
			width = clipX + clipWidth - x;
		if (y + height > clipY + clipHeight)
			height = clipY + clipHeight - y;
		if (width > 0 && height > 0) {
			target.setClip(x, y, width, height);
			target.drawImage(image, imageX, imageY, 20);
		}
	}

	private static int toTileIndex(int layer, int x, int y) {
		layer = 3;
		if (x < 0 || x >= mapWidths[layer] || y < 0 || y >= mapHeights[layer])
			return -1;
		else
			return x + y * mapWidths[layer];
	}

	static int getTile(int x, int y) {
		int layer = 3;
		int index = toTileIndex(layer, x, y);
		if (index < 0)
			return -1;
		else
			return mapData[index];
	}

	static boolean setTile(int x, int y, int tile) {
		int layer = 3;
		int index = toTileIndex(layer, x, y);
		if (index < 0)
			return false;
		mapData[index] = (byte) tile;
		return true;
	}

	static void centerView(int x, int y) {
		if (mapType != 4) {
			// Scale the view position onto the backdrop layer for parallax scrolling
			int centerX = (x + 160) * mapWidths[2] / mapWidths[0];
			int centerY = (y + 120) * mapHeights[2] / mapHeights[0];
			backdropX = centerX - 160;
			backdropY = centerY - 120;
			if (backdropX > mapWidths[2] * 22 - 320)
				backdropX = mapWidths[2] * 22 - 320;
			else if (backdropX < 0)
				backdropX = 0;
			if (backdropY > mapHeights[2] * 22 - 240)
				backdropY = mapHeights[2] * 22 - 240;
			else if (backdropY < 0)
				backdropY = 0;
			updateTileView(backdropX, backdropY, 0, 2, 22, 22, 16, 12);
		}
		if (usesFrontImage || mapType == 4)
			updateTileView(x, y, 1, 0, 22, 22, 16, 12);
	}

	private static void drawRegion(int viewX, int viewY, int offsetX,
			int offsetY, int width, int height) {
		int startCol = (viewX + offsetX) / 22;
		int startRow = (viewY + offsetY) / 22;
		int endCol = (viewX + width + offsetX) / 22;
		int endRow = (viewY + height + offsetY) / 22;
		int px = startCol * 22 - viewX;
		for (int col = startCol; col <= endCol; col++) {
			int py = startRow * 22 - viewY;
			for (int row = startRow; row <= endRow; row++) {
				drawTile(graphics, col + row * mapWidths[0], px, py, 0);
				drawTile(graphics, col + row * mapWidths[1], px, py, 1);
				py += 22;
			}
			px += 22;
		}
	}

	private static void sortSprites(int ignored) {
		for (int i = 0; i < spriteCount - 1; i++) {
			for (int k = i; k < spriteCount; k++) {
				if (sprites[i].id > sprites[k].id) {
					Sprite2 swap = sprites[i];
					sprites[i] = sprites[k];
					sprites[k] = swap;
				}
			}
		}
	}

	// Binary search over sprites, which are kept ordered by id
	public static Sprite2 findSprite(int id) {
		if (id < 0)
			return null;
		int high = Math.min(spriteCount - 1, id);
		int low = 0;
		while (low <= high) {
			int mid = (low + high) / 2;
			int midId;
			if ((midId = sprites[mid].id) > id) {
				high = mid - 1;
				continue;
			}
			if (midId >= id)
				return sprites[mid];
			low = mid + 1;
		}
		return null;
	}

	private static void insertAt(Sprite2[] list, Sprite2 actor, int index, int count) {
		if (index >= 0 && index < list.length) {
			for (int i = count; i > index; i--)
				list[i] = list[i - 1];
			list[index] = actor;
		}
	}

	private static void addActive(Sprite2 actor) {
		if (activeCount < 150) {
			activeActors[activeCount] = actor;
			activeCount++;
		}
	}

	static void addSprite(Sprite2 actor) {
		if (spriteCount < 500) {
			sprites[spriteCount] = actor;
			spriteCount++;
		}
	}

	static void removeSprite(Sprite2 actor) {
		if (actor == null)
			return;
		if (actor.spawnId != -1 && removedCount < removedIds.length)
			removedIds[removedCount++] = (short) actor.spawnId;
		actor.flags |= 0x40000;
		actorsDirty = true;
		if (actor.kind == 35 && actor.state == 1 && currentSprite == actor) {
			currentSprite.state = 0;
			currentSprite = null;
			actor.release();
		}
	}

	static void removeParticle(ActorSprite particle) {
		int kept = 0;
		for (int i = 0; i < enemyCount; i++) {
			// Every occurrence is removed, and the remaining enemies are compacted in place,
			// keeping their order.
			if (particle == enemies[i]) {
				enemies[i] = null;
			} else {
				if (kept != i) {
					enemies[kept] = enemies[i];
					enemies[i] = null;
				}
				kept++;
			}
		}
		enemyCount = kept;
	}

	// Inserts the actor into the draw list, ordered by layer and then by position
	private static void insertDrawList(Sprite2 actor) {
		for (int i = 0; i < drawListCount; i++) {
			Sprite2 other = drawList[i];
			boolean before = actor.layer == other.layer
					? (useRowOrder() ? actor.sortY <= other.sortY : actor.sortX >= other.sortX)
					: actor.layer < other.layer;
			if (before) {
				insertAt(drawList, actor, i, drawListCount);
				if (++drawListCount >= drawList.length)
					drawListCount = drawList.length - 1;
				return;
			}
		}
		insertAt(drawList, actor, drawListCount, drawListCount);
		if (++drawListCount >= drawList.length)
			drawListCount = drawList.length - 1;
	}

	public static boolean isActive(Sprite2 actor) {
		if ((actor.flags & 0x40000000) != 0)
			return true;
		if ((actor.flags & 0x200000) != 0
				&& ((actor.options & 1) != 0 || (actor.flags & 0x400000) != 0))
			return true;
		return false;
	}

	private static boolean isUpdatable(Sprite2 actor) {
		switch (actor.kind) {
		case 19:
		case 20:
		case 24:
		case 25:
		case 27:
		case 28:
		case 35:
		case 37:
		case 53:
		case 1025:
		case 1026:
		case 1027:
			return false;
		default:
			if ((actor.flags & 0x80000000) == 0 && (actor.flags & 0x40000000) == 0) {
				if ((actor.flags & 0x200000) != 0
						&& ((actor.options & 1) != 0 || (actor.flags & 0x400000) != 0))
					return true;
				return false;
			}
			return true;
		}
	}

	// The second argument is not used
	private static void fillRect(int color, int x, int y, int width, int height) {
		graphics.setColor(color);
		graphics.fillRect(0, y, width, height);
	}

	public static final int randomInRange(int min, int max) {

		if (max == min)
			return max;
		int v;
		if ((v = random.nextInt()) < 0)
			v = -v;
		return min + v % (max - min + 1);

	}

	public static final int randomInt() {
		return random.nextInt();
	}

	private static int sinTableLookup(int angle) {
		if (angle == 90)
			return curveTable[10];
		int tableIndex = angle / 9;
		int rem = angle % 9;
		int entry1 = curveTable[tableIndex];
		int gap = curveTable[tableIndex + 1] - entry1;
		return entry1 + rem * gap / 9;
	}

	public static final int sinDegrees(int angle) {
		int theta;
		if ((theta = angle % 360) < 0)
			theta = 360 + theta;
		if (theta <= 90)
			return sinTableLookup(theta);
		else if (theta <= 180)
			return sinTableLookup(180 - theta);
		else if (theta <= 270)
			return -sinTableLookup(theta - 180);
		else
			return -sinTableLookup(360 - theta);
	}

	public static final int cosByte(int angle) {
		return sinDegrees(90 - angle * 360 / 256);
	}

	public static final int cosDegrees(int angle) {
		return sinDegrees(90 - angle);
	}

	public static final int sinByte(int angle) {
		return sinDegrees(angle * 360 / 256);
	}

	public static int log2(int value) {
		int highestBit = 0;
		int theComparisonValue = 0;
		if (value >= 65536) {
			highestBit = 16;
			theComparisonValue = 16777216;
		} else {
			highestBit = 0;
			theComparisonValue = 256;
		}
		if (value >= theComparisonValue) {
			highestBit += 8;
			theComparisonValue <<= 4;
		} else
			theComparisonValue >>= 4;
		if (value >= theComparisonValue) {
			highestBit += 4;
			theComparisonValue <<= 2;
		} else
			theComparisonValue >>= 2;
		if (value >= theComparisonValue) {
			highestBit += 2;
			theComparisonValue <<= 1;
		} else
			theComparisonValue >>= 1;
		if (value >= theComparisonValue)
			highestBit++;
		return highestBit;
	}

	public static int readUnsignedShort(DataInputStream source) {
		try {
			return (source.read() & 0xff) + ((source.read() & 0xff) << 8);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static short readShort(DataInputStream source) {
		try {
			return (short) ((source.read() & 0xff) + ((source.read() & 0xff) << 8));
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static int readLittleEndianInt(DataInputStream source) {
		try {
			return (source.read() & 0xff) + ((source.read() & 0xff) << 8)
					+ ((source.read() & 0xff) << 16) + ((source.read() & 0xff) << 24);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static byte[] readBytes(DataInputStream source, int size) {
		byte[] array = new byte[size];
		try {
			source.read(array);
		} catch (Exception e) {
		}
		return array;

	}

	private static int readShortAt(byte[] array, int index) {
		return (array[index++] & 0xFF) | (array[index] << 8);
	}

	private static int readUnsignedShortAt(byte[] array, int index) {
		return (array[index++] & 0xFF) | ((array[index] & 0xFF) << 8);
	}

	private static int readIntAt(byte[] array, int index) {
		return (array[index++] & 0xFF) + ((array[index++] & 0xFF) << 8)
				+ ((array[index++] & 0xFF) << 16)
				+ ((array[index] & 0xFF) << 24);
	}

	protected final void keyPressed(int keyCode) {
		if (screenState == 3 && keyCode == KEY_NUM5)
			titleKeyPressed = true;
		int key = keyToMask(keyCode);

		// Ignore keys that are currently locked
		if (keyLockTimer > 0 && (lockedKeys & key) != 0)
			return;
		heldNow |= key;
		deferredReleases &= ~key;

		int index = log2(key);
		long now = System.currentTimeMillis();
		// This is the gap between the last two presses of this key, not how long it was held.
		// isDoublePressed compares it to 500 ms.
		pressInterval[index] = now - keyDownTime[index];
		keyDownTime[index] = now;
	}

	protected final void keyReleased(int keyCode) {

		digits[digitCount] = keyCode - KEY_NUM0;
		if (keyCode == KEY_POUND)
			digitsReady = true;
		if (++digitCount >= digits.length)
			digitCount = 0;

		int key = keyToMask(keyCode);
		// Ignore keys that are currently locked
		if (keyLockTimer > 0 && (lockedKeys & key) != 0)
			return;
		if ((key & heldPrev) == 0) {
			pendingReleases |= key;
			return;
		}
		heldNow &= ~key;

	}

	public static void setKeyLock(int keys, int lockDuration) {
		// While lockDuration is positive, the keys in this mask are ignored by both key handlers. Their
		// bits are cleared from every key state here.
		lockedKeys = keys;
		keyLockTimer = lockDuration;
		int keepMask = ~lockedKeys;
		heldNow &= keepMask;
		heldPrev &= keepMask;
		justPressed &= keepMask;
		justReleased &= keepMask;
		deferredReleases &= keepMask;
		pendingReleases &= keepMask;
	}

	public static boolean isHeld(int mask) {
		return (heldNow & mask) != 0;
	}

	public static boolean isJustPressed(int mask) {
		return (justPressed & mask) != 0;
	}

	public static boolean isHeldOrJustPressed(int mask) {
		return ((justPressed | heldNow) & mask) != 0;
	}

	public static boolean isJustReleased(int mask) {
		return (justReleased & mask) != 0;
	}

	public static boolean isDoublePressed(int filter) {
		for (int i = 0; i < 22; i++) {
			int key = 1 << i;
			if ((key & filter) != 0 && isJustPressed(key))
				return pressInterval[i] < 500;
		}
		return false;

	}

	private static int keyToMask(int keyCode) {
		switch (keyCode) {
		case -7:
			return 65536;
		case -6:
			return 32768;
		case -5:
			return 16384;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case KEY_POUND:
			return 524288;
		case KEY_STAR:
			return 262144;
		case KEY_NUM0:
			return 1;
		case KEY_NUM1:
			return 2;
		case KEY_NUM2:
			return 4;
		case KEY_NUM3:
			return 8;
		case KEY_NUM4:
			return 16;
		case KEY_NUM5:
			return 32;
		case KEY_NUM6:
			return 64;
		case KEY_NUM7:
			return 128;
		case KEY_NUM8:
			return 256;
		case KEY_NUM9:
			return 512;
		default:
			return 0;
		}
	}

	public static void clearKeys() {
		heldNow = 0;
		heldPrev = 0;
		justPressed = 0;
		justReleased = 0;
		deferredReleases = 0;
		pendingReleases = 0;
	}


    public static void updateActors() {
        // The drawList array is kept across frames and only its slots are cleared, so no new array is
        // allocated each frame.
        if (drawList == null) {
            drawList = new Sprite2[100];
        } else {
            for (int index = 0; index < drawList.length; index++) {
                drawList[index] = null;
            }
        }
        drawListCount = 0;
        focusSumX = 0;
        focusSumY = 0;
        averageCount = 0;
        activeCount = 0;
        if (taskRunning) {
            if (taskSkippable && isJustPressed(32768)) {
                // This fast-forwards: it steps the task and every static actor until taskCursor
                // catches up with taskEnd or taskOpCount drops to zero. It then stops the task
                // and clears keys so the same press is not acted on again.
                do {
                    stepTask();
                    // taskActors needs at least 40 entries. It is walked from 39 down to 0, and
                    // null slots are skipped.
                    for (int index = 39; index >= 0; index--) {
                        Sprite2 actor;
                        if ((actor = taskActors[index]) != null) {
                            actor.step();
                        }
                    }
                } while (taskCursor < taskEnd && taskOpCount != 0);
                stopTask();
                clearKeys();
            } else {
                for (int index = 39; index >= 0; index--) {
                    Sprite2 actor;
                    if ((actor = taskActors[index]) != null) {
                        actor.think();
                        if (isUpdatable(actor)) {
                            insertDrawList(actor);
                        }
                    }
                }
            }
        }
        for (int index = 0; index < spriteCount; index++) {
            Sprite2 actor;
            (actor = sprites[index]).think();
            if (isUpdatable(actor)) {
                insertDrawList(actor);
            }
            if ((actor.kind == 7 || actor.kind == 34 || actor.kind == 48 || actor.kind == 37 || actor.kind == 56) && (actor.flags & 0x40000) == 0 && isHidden(actor)) {
                removeSprite(actor);
            }
        }
        for (int index = 0; index < spriteCount; index++) {
            Sprite2 actor;
            if ((actor = sprites[index]).kind != 7 && actor.kind != 34 && actor.kind != 48 && actor.kind != 37 && actor.kind != 56 && (actor.flags & 0x40000) == 0) {
                if (isHidden(actor)) {
                    removeSprite(actor);
                } else if (actor.kind == 7) {
                    removeSprite(actor);
                }
            }
        }
        for (int index = 0; index < activeCount; index++) {
            activeActors[index].settle();
        }
        if (rankingTable == null && isLevel7Or8()) {
            rankingTable = null;
        }
        // Compact the actor list, dropping those flagged for removal
        if (actorsDirty) {
            int unusedA = 0;
            int unusedB = 0;
            int writeIndex = 0;
            for (int readIndex = 0; readIndex < spriteCount; readIndex++) {
                if ((sprites[readIndex].flags & 0x40000) != 0) {
                    sprites[readIndex] = null;
                } else {
                    if (writeIndex != readIndex) {
                        sprites[writeIndex] = sprites[readIndex];
                        sprites[readIndex] = null;
                    }
                    writeIndex++;
                }
            }
            spriteCount = writeIndex;
        }
        actorsDirty = false;
        if (isJustPressed(32768) && screenState == 5) {
            setScreen(11);
        }
    }

    private static void drawActor(Graphics graphics, Sprite2 actor, int animIndex, int screenPosX, int screenPosY) {
        try {
            actor.setAnimation(animIndex);
            // Addition binds tighter than the shift, so this is (screenPosX + cameraX) << 8. A
            // screen-relative input becomes a world position with 8 fractional bits. For example,
            // screenPosX 10 with cameraX 100 gives 110 << 8 = 28160.
            actor.x = screenPosX + cameraX << 8;
            actor.y = screenPosY + cameraY << 8;
            actor.draw(graphics);
            return;
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
            return;
        }
    }

    private static void drawScene() {
        graphics.setClip(0, 0, 320, 240);
        if (!usesFrontImage && mapType != 4) {
            drawWrappedImage(backdropX, backdropY, backBuffer);
            graphics.setClip(0, 0, 320, 240);
            graphics.setClip(0, 0, 320, 240);
            int viewX = cameraX;
            int viewY = cameraY;
            int baseX = viewX;
            drawRegion(viewX, viewY, 0, 0, 320, 240);
        } else {
            drawWrappedImage(cameraX, cameraY, frontImage);
            int viewX = cameraX;
            int viewY = cameraY;
            int baseX = viewX;
            try {
                // Redraw the backdrop only inside the visible cells
                for (int index = 0; index < gridCellCount; index++) {
                    int[] rect;
                    if (Sprite2.overlaps(rect = gridCells[index], viewBounds)) {
                        int rectX = rect[0] >> 8;
                        int rectY = rect[1] >> 8;
                        int rectW = (rect[2] >> 8) - rectX;
                        int rectH = (rect[3] >> 8) - rectY;
                        int clipLeft = rectX + 0 - baseX;
                        int clipTop = rectY + 0 - viewY;
                        if (clipLeft < 0) {
                            rectW -= 0 - clipLeft;
                            clipLeft = 0;
                        }
                        if (clipTop < 0) {
                            rectH -= 0 - clipTop;
                            clipTop = 0;
                        }
                        if (clipLeft + rectW > 320) {
                            rectW = 320 - clipLeft;
                        }
                        if (rectW != 0) {
                            if (clipTop + rectH > 240) {
                                rectH = 240 - clipTop;
                            }
                            if (rectH != 0) {
                                graphics.setClip(clipLeft, clipTop, rectW, rectH);
                                clipX = clipLeft;
                                clipY = clipTop;
                                clipWidth = rectW;
                                clipHeight = rectH;
                                drawWrappedImage(backdropX, backdropY, backBuffer);
                                graphics.setClip(clipLeft, clipTop, rectW, rectH);
                                drawRegion(baseX, viewY, clipLeft, clipTop, rectW, rectH);
                            }
                        }
                    }
                }
                resetClip();
            } catch (Exception ex) {
                return;
            }
        }
    }

    private static int clamp(int value, int low, int high) {
        int max;
        int min;
        return min = Math.min(max = Math.max(value, low), high);
    }

    public static void centerCamera() {
        cameraX = (Sprite2.player.x >> 8) - 128;
        cameraY = (Sprite2.player.y >> 8) - 160;
        cameraMaxX = mapColumns * 22 - 320;
        cameraMaxY = mapRows * 22 - 240;
        cameraMinY = 0;
        cameraMinX = 0;
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX);
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY);
    }

    /**
     * Passing -1 cancels a running flash instead of starting one. The camera position at the start
     * is kept in shakeOriginX and shakeOriginY.
     */
    public static void startShake(int duration) {
        if (duration == -1) {
            stopShake();
            return;
        }
        shaking = true;
        shakeTick = 0;
        shakeDuration = duration;
        shakeOriginX = cameraX;
        shakeOriginY = cameraY;
    }

    private static void stopShake() {
        shakeTick = 0;
        shakeDuration = 0;
        shaking = false;
    }

    private static int scaleDelta(int delta) {
        int sign;
        if (delta > 0) {
            sign = 1;
        } else if (delta == 0) {
            sign = 0;
        } else {
            sign = -1;
        }
        int scaled;
        if ((scaled = delta * sign) > 44) {
            scaled = 22;
        } else if (scaled >= 22) {
            scaled = 16;
        } else if (scaled >= 6) {
            scaled = scaled * 40 / 100 + 1;
        } else if (scaled > 1) {
            scaled = 1;
        }
        return scaled * sign;
    }

    /**
     * Keys are cleared first so the press that caused the change is not read by the new screen.
     * lastScreen is recorded before the switch because case 16 reads it. screenState changes
     * only after the case has run.
     */
    private static void setScreen(int screen) {
        clearKeys();
        lastScreen = screenState;
        redrawBackground = true;
        switch (screen) {
            case 1:
                {
                    menuMusicPending = true;
                    stopMidi();
                    playTrack(2);
                    setSoftKeys(-1, -1);
                    break;
                }
            case 2:
                loadProgress(false);
                setSoftKeys(1035, -1);
                break;
            case 3:
                setSoftKeys(-1, -1);
                break;
            case 5:
                {
                    clearKeys();
                    stopMidi();
                    playPending();
                    setSoftKeys(1019, -1);
                    break;
                }
            case 6:
                menuCursor = lastCursor;
                gameTimeMillis = 0L;
                deathCount = 0;
                if (menuMusicPending) {
                    playTrack(0);
                    menuMusicPending = false;
                }
                resetLevelState(true);
                freePuzzleAssets();
                loadBackgroundSprite();
                if (DeviceSupport.altModeEnabled()) {
                    menuItems = extendedMainMenuIds;
                } else {
                    menuItems = basicMainMenuIds;
                }
                // Entry 1037 is removed from the list when isPastFirstLevel() is false.
                if (!isPastFirstLevel()) {
                    menuItems = removeValue(menuItems, 1037);
                }
                setSoftKeys(1035, -1);
                break;
            case 7:
            case 8:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                if (screen == 8) {
                    playTrack(5);
                    Sprite2.player.coolDown = 0;
                } else if (screen == 7) {
                    playTrack(6);
                }
                setSoftKeys(-1, -1);
                hudFlags = 0;
                break;
            case 9:
                clearKeys();
                playPending();
                resetTypedText();
                break;
            case 11:
            case 18:
                {
                    stopMidi();
                    setSoftKeys(1035, 1013);
                    if (screen == 11) {
                        subMenuIds = pauseMenuIds;
                    } else {
                        subMenuIds = puzzlePauseMenuIds;
                    }
                    menuCursor = 0;
                    break;
                }
            case 12:
                menuItems = levelNameIds;
                menuCursor = 0;
                setSoftKeys(1035, 1013);
                break;
            case 13:
                {
                    creditsSpeed = 2;
                    creditsText = getString(1030);
                    int unused = 0;
                    int placeholderIndex;
                    // Replace the version placeholder with the MIDlet's version
                    if ((placeholderIndex = creditsText.indexOf("X.X.X")) >= 0) {
                        // The placeholder "X.X.X" is five characters long, hence placeholderIndex + 5.
                        creditsText = new StringBuffer().append(creditsText.substring(0, placeholderIndex))
                                .append(((MIDlet) GloftMUM3.instance).getAppProperty("MIDlet-Version"))
                                .append(creditsText.substring(placeholderIndex + 5)).toString();
                    }
                    bitmapFont.wrappedHeight(creditsText, 320);
                    // This is read right after wrappedHeight with width 320, so it reflects the wrapped
                    // credits.
                    creditsLimit = Sprite.textHeight;
                    setSoftKeys(-1, 1013);
                    break;
                }
            case 14:
                setSoftKeys(1035, 1013);
                yesNoCursor = 1;
                break;
            case 15:
                resultsTimer = 0;
                // The score is two stats worth 200 and 100 each, minus 500 per death and one per
                // second played, floored at 0. It is then halved when difficultyLevel is 0 or doubled when
                // it is 2. Example: stats of 3 and 4 with one death in 120 seconds give 600 + 400
                // - 500 - 120 = 380, so 190 or 760.
                playSeconds = (int) gameTimeMillis / 1000;
                if ((levelScore = Sprite2.player.params[45] * 200 + Sprite2.player.params[44] * 100 - deathCount * 500 - playSeconds) < 0) {
                    levelScore = 0;
                }
                if (difficultyLevel == 0) {
                    levelScore >>= 1;
                } else if (difficultyLevel == 2) {
                    levelScore <<= 1;
                }
                // highScores is indexed by currentLevel - 1, so currentLevel must be at least 1 here.
                // Progress is saved only on a new best, and newRecord records that.
                if (highScores[currentLevel - 1] < levelScore) {
                    highScores[currentLevel - 1] = levelScore;
                    newRecord = true;
                    saveProgress();
                } else {
                    newRecord = false;
                }
                setSoftKeys(-1, -1);
                break;
            case 16:
                menuItems = optionsMenuIds;
                if (lastScreen != 6 && lastScreen != 19 && lastScreen != 14) {
                    menuItems = removeValue(menuItems = removeValue(menuItems, 1065), 1078);
                }
                menuCursor = 0;
                setSoftKeys(1035, 1013);
                break;
            case 17:
                menuItems = challengeMenuIds;
                menuCursor = 0;
                setSoftKeys(1035, 1013);
                break;
            case 19:
                setSoftKeys(-1, 1013);
                break;
            case 20:
                setSoftKeys(-1, 1013);
                listOffset = 45;
                break;
            case 21:
                lastCursor = 0;
                menuItems = difficultyMenuIds;
                if (!hardModeUnlocked) {
                    menuItems = removeValue(menuItems, 1064);
                }
                // The cursor starts on the entry matching the current difficultyLevel value.
                menuCursor = difficultyLevel;
                setSoftKeys(1035, 1013);
                break;
            case 22:
                setSoftKeys(-1, 1013);
                break;
            case 23:
                setSoftKeys(1037, -1);
                break;
            case 24:
                menuMusicPending = true;
                setSoftKeys(-1, -1);
                break;
            case 25:
                setSoftKeys(1037, -1);
                break;
            case 26:
            case 27:
                screenTimer = 0;
                break;
            default:
                break;
        }
        screenState = screen;
        redrawNeeded = true;
    }

    private static void openResource(String name) throws IOException {
        closeResource();
        dataStream = new DataInputStream(openCompressedResource(name));
    }

    private static void closeResource() throws IOException {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
    }

    private static void goToScreen(int newState) {
        loadTargetScreen = newState;
        // The target loader is kept in loadTargetScreen. screenTimer is reset after setScreen so loading
        // always starts at step 0.
        setScreen(1);
        screenTimer = 0;
    }

    // Performs one step of the loading sequence per call
    private void processLoadStep() {
        switch (loadTargetScreen) {
            case 5:
                {
                    GameCanvas canvas = this;
                    Object unused = null;
                    try {
                        if (screenTimer == 2) {
                            backgroundSprite = null;
                            resetLevelState(true);
                            loadStorySprite();
                            if (isFlyingLevel()) {
                                Sprite2.playerStartState = 0;
                            } else {
                                Sprite2.playerStartState = 11;
                            }
                            if (currentLevel <= 3) {
                                GameStats.colorData = GameStats.colorSetA;
                            } else if (currentLevel <= 6) {
                                GameStats.colorData = GameStats.colorSetB;
                            } else {
                                GameStats.colorData = GameStats.colorSetC;
                            }
                        } else if (screenTimer == 4) {
                            loadProgress(true);
                            saveProgress();
                            // levelsUnlocked only grows, so it keeps the highest level reached.
                            if (levelsUnlocked < currentLevel) {
                                levelsUnlocked = currentLevel;
                            }
                            if (currentLevel != 4 && currentLevel != 5) {
                                usesFrontImage = false;
                            } else {
                                usesFrontImage = true;
                            }
                            layerTiles = new byte[4][];
                            tileFlips = new byte[3][];
                            // currentLevel + 1 - 1 equals currentLevel, so level 3 reads "/lv3".
                            openResource(new StringBuffer().append("/lv").append(currentLevel + 1 - 1).toString());
                            levelTexts = readStrings(dataStream);
                            mapType = dataStream.readUnsignedByte();
                            DataInputStream stream = dataStream;
                            // The level data may redirect to another resource
                            if (mapType == 99) {
                                String path;
                                openResource(path = dataStream.readUTF());
                                stream = dataStream;
                                mapType = dataStream.readUnsignedByte();
                            }
                            layerSpriteNames = new String[4];
                            if (mapType == 0 || mapType == 1 || mapType == 4) {
                                mapWidths = new int[4];
                                mapHeights = new int[4];
                                mapCellCounts = new int[4];
                                mapColumns = mapWidths[0] = readShort(stream);
                                mapRows = mapHeights[0] = readShort(stream);
                                mapCellCounts[0] = mapColumns * mapRows;
                                int dataLength = stream.readInt();
                                layerTiles[0] = readBytes(stream, dataLength);
                                int frameDataLength = stream.readInt();
                                tileFlips[0] = readBytes(stream, frameDataLength);
                                layerSpriteNames[0] = stream.readUTF();
                                if (mapType == 1) {
                                    mapWidths[1] = readShort(stream);
                                    mapHeights[1] = readShort(stream);
                                    mapCellCounts[1] = mapWidths[1] * mapHeights[1];
                                    int animLength = stream.readInt();
                                    layerTiles[1] = readBytes(stream, animLength);
                                    int frameLength = stream.readInt();
                                    tileFlips[1] = readBytes(stream, frameLength);
                                    layerSpriteNames[1] = stream.readUTF();
                                }
                                if (mapType != 4) {
                                    mapWidths[2] = readShort(stream);
                                    mapHeights[2] = readShort(stream);
                                    mapCellCounts[2] = mapWidths[2] * mapHeights[2];
                                    int animLength = stream.readInt();
                                    layerTiles[2] = readBytes(stream, animLength);
                                    int frameLength = stream.readInt();
                                    tileFlips[2] = readBytes(stream, frameLength);
                                    layerSpriteNames[2] = stream.readUTF();
                                }
                                mapWidths[3] = readShort(stream);
                                mapHeights[3] = readShort(stream);
                                mapCellCounts[3] = mapWidths[3] * mapHeights[3];
                                int animLength = stream.readInt();
                                layerTiles[3] = readBytes(stream, animLength);
                            }
                        } else if (screenTimer == 6) {
                            int length;
                            objectRecords = new byte[length = dataStream.readInt()];
                            dataStream.read(objectRecords);
                            loadObjects(objectRecords);
                            sortSprites(0);
                        } else if (screenTimer == 8) {
                            int length = dataStream.readInt();
                            taskScript = readBytes(dataStream, length);
                        } else if (screenTimer == 10) {
                            closeResource();
                        } else if (screenTimer == 12) {
                            layerSprites = new Sprite[4];
                            for (int index = 0; index < layerSpriteNames.length; index++) {
                                if (layerSpriteNames[index] != null) {
                                    layerSprites[index] = new Sprite();
                                    layerSprites[index].read(new DataInputStream(openCompressedResource(layerSpriteNames[index])));
                                    layerSprites[index].setPrepareRange(0, 0, -1, -1);
                                    layerSprites[index].prepare();
                                }
                            }
                            layerSpriteNames = null;
                        } else if (screenTimer != 14) {
                            if (screenTimer == 16) {
                                openResource("/phy");
                                DataInputStream stream;
                                int length = (stream = dataStream).readInt();
                                tilePhysics = readBytes(stream, length);
                            } else if (screenTimer == 18) {
                                // This needs layerTiles[3] and tilePhysics, so it must run before step
                                // 20, which may drop both.
                                buildTileMapping();
                            } else if (screenTimer == 20) {
                                if (isFlyingLevel()) {
                                    tilePhysics = null;
                                    layerTiles[3] = null;
                                }
                            } else if (screenTimer == 22) {
                                closeResource();
                            } else if (screenTimer != 24) {
                                if (screenTimer >= 26 && screenTimer < 92) {
                                    // One sprite sheet per step; the bit mask marks the sheets to keep
                                    if (dataStream == null && screenTimer == 26) {
                                        openResource("/spr");
                                        sheetMask |= 0x200014404060L;
                                    }
                                    if (dataStream != null) {
                                        byte sheetId;
                                        if ((sheetId = dataStream.readByte()) >= 0) {
                                            int length;
                                            if ((length = dataStream.readInt()) > 0) {
                                                if ((sheetMask & 1L << sheetId) != 0L && sheetId < spriteSheets.length) {
                                                    if (spriteSheets[sheetId].loaded == 0) {
                                                        spriteSheets[sheetId].load(dataStream);
                                                        spriteSheets[sheetId].setGroup(3);
                                                        if ((0x301L & 1L << sheetId) != 0L) {
                                                            updateStates(sheetId, spriteSheets[sheetId]);
                                                        }
                                                    } else {
                                                        dataStream.skipBytes(length);
                                                    }
                                                } else {
                                                    if (sheetId < spriteSheets.length) {
                                                        if (spriteSheets[sheetId] != null) {
                                                            spriteSheets[sheetId].release();
                                                            spriteSheets[sheetId].dispose();
                                                        }
                                                        spriteSheets[sheetId] = null;
                                                    }
                                                    dataStream.skipBytes(length);
                                                }
                                            }
                                        } else if (sheetId <= -2) {
                                            openResource(new StringBuffer().append("/spr").append(-sheetId).toString());
                                            System.gc();
                                        } else if (sheetId == -1) {
                                            closeResource();
                                        }
                                    }
                                    screenTimer++;
                                    break;
                                }
                                if (screenTimer == 92) {
                                    Sprite.prepareGroup(3, 200);
                                } else if (screenTimer == 94) {
                                    if (mapType != 4) {
                                        backBufferGraphics = (backBuffer = Image.createImage(352, 264)).getGraphics();
                                        invalidateView(0);
                                    }
                                    if (usesFrontImage || mapType == 4) {
                                        frontGraphics = (frontImage = Image.createImage(352, 264)).getGraphics();
                                        invalidateView(1);
                                    }
                                    drawView(0, 0);
                                } else if (screenTimer == 96) {
                                    clearCheckpoint();
                                    startLevel();
                                } else if (screenTimer >= 100) {
                                    storySprite = null;
                                    closeResource();
                                }
                            }
                        }
                        System.gc();
                    } catch (Exception ex) {
                        Exception error = ex;
                        ex.printStackTrace();
                    }
                    screenTimer += 2;
                    break;
                }
            case 9:
                try {
                    if (screenTimer == 0) {
                        openResource("/minigame");
                        dataStream.readInt();
                        boardSprite = new Sprite2();
                        cursorSprite = new Sprite2();
                        startPipe = new Sprite2();
                        endPipe = new Sprite2();
                        boardSprite.sprite = new Sprite();
                        boardSprite.sprite.load(dataStream);
                        boardSprite.sprite.setGroup(4);
                        cursorSprite.sprite = boardSprite.sprite;
                        startPipe.sprite = cursorSprite.sprite;
                        endPipe.sprite = cursorSprite.sprite;
                        minigameTexts = readStrings(dataStream);
                        closeResource();
                    } else if (screenTimer != 1 && screenTimer == 2) {
                        buildBoard();
                        puzzleTimeMillis = 0L;
                    }
                    screenTimer++;
                    break;
                } catch (Exception ex) {
                    break;
                }
            default:
                break;
        }
        // This runs in the same call as the step-100 work, once screenTimer has become 102.
        if (screenTimer > 100 && loadTargetScreen == 5) {
            setScreen(loadTargetScreen);
            delayFrames = 2;
            return;
        }
        if (loadTargetScreen == 9 && screenTimer > 3) {
            setScreen(loadTargetScreen);
            Sprite.prepareGroup(4, 200);
        }
    }

    private static void nextLevel() {
        currentLevel = ++currentLevel % 10;
        goToScreen(5);
    }

    /**
     * This drops everything owned by the current level. Every sprite sheet slot gets a new Sprite,
     * so the sheet steps load them again, and the sheet mask in sheetMask is zeroed.
     */
    private static void resetLevelState(boolean resetAll) {
        mapWidths = null;
        mapHeights = null;
        mapCellCounts = null;
        if (layerSprites != null) {
            for (int index = 0; index < layerSprites.length; index++) {
                layerSprites[index] = null;
            }
        }
        layerTiles = null;
        tileFlips = null;
        mapData = null;
        tilePhysics = null;
        objectRecords = null;
        stopTask();
        gridCells = null;
        gridLayout = null;
        Sprite.releaseGroup(3);
        Sprite.releaseGroup(1);
        backBuffer = null;
        backBufferGraphics = null;
        frontImage = null;
        frontGraphics = null;
        levelTexts = null;
        for (int index = 0; index < spriteSheets.length; index++) {
            spriteSheets[index] = null;
            spriteSheets[index] = new Sprite();
        }
        if (resetAll) {
            resetLevel();
        }
        taskScript = null;
        sheetMask = 0L;
        clearCheckpoint();
        System.gc();
    }

    /**
     * "/sp" holds two length-prefixed sprites; this skips the first and loads the second.
     * storyAnimation becomes currentLevel * 2 + 1, for example 7 on level 3.
     */
    private static void loadStorySprite() {
        try {
            openResource("/sp");
            int skipLength = dataStream.readInt();
            dataStream.skipBytes(skipLength);
            dataStream.readInt();
            (storySprite = new Sprite2()).sprite = new Sprite();
            storySprite.sprite.load(dataStream);
            storyAnimation = (currentLevel << 1) + 1;
            closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void loadBackgroundSprite() {
        if (backgroundSprite == null) {
            try {
                openResource("/sp");
                dataStream.readInt();
                (backgroundSprite = new Sprite()).load(dataStream);
                closeResource();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    // Maps each tile of the last layer to its physics value
    private static void buildTileMapping() {
        mapData = new byte[layerTiles[3].length];
        for (int index = 0; index < mapData.length; index++) {
            if (layerTiles[3][index] >= 0) {
                mapData[index] = tilePhysics[layerTiles[3][index] & 0xff];
            }
        }
    }


   // Each record is a count byte followed by that many little-endian shorts;
   // the first five are fixed header values, the rest are type-specific parameters.
   private static void loadObjects(byte data[])
   {
       try
       {
           if(usesFrontImage)
           {
               gridCells = new int[40][];
               gridCellCount = 0;
               gridLayout = new int[gridLayoutCapacity][];
               gridLayoutCount = 0;
			}

           sprites = new Sprite2[500];
           nextObjectId = 0;
           spriteCount = 0;
           short pos = 0;
           while(pos < data.length)  {
               int countPos = pos++;
               short values[] = new short[data[countPos] & 0xff];
               for(int k = 0; k < values.length; k++) {
                 int lowPos = pos++;
                 int highPos = pos++;
                 values[k] = (short)(data[lowPos] & 0xff | (data[highPos] & 0xff) << 8);
			   }

               int valueIndex = 0;
               int typeIndex = valueIndex++;
               short type = values[typeIndex];
               int layerIndex = valueIndex++;
               short layer = values[layerIndex];
               int xIndex = valueIndex++;
               short x = values[xIndex];
               int yIndex = valueIndex++;
               short y = values[yIndex];
               int attributeIndex = valueIndex++;
               short attribute = values[attributeIndex];
               short params[] = new short[values.length - 5];
               for(int k = 0; k < params.length; k++)
                   params[k] = values[valueIndex++];

               Sprite2 obj = null;
               switch(type)
               {
               default:
                   obj = new Sprite2(9, type, x, y, params);
                   break;

               case 12: // '\f'
                   if(params[0] == 25 || params[0] == 36 || params[0] == 41)
                       obj = new Sprite2(45, type, x, y, params);
                   else
                   if(params[0] == 10 || params[0] == 11)
                       obj = new Sprite2(62, type, x, y, params);
                   else
                       obj = new Sprite2(9, type, x, y, params);
                   break;

               case 6: // '\006'
                   obj = new Sprite2(9, type, x, y, params);
                   break;

               case 28: // '\034'
                   obj = new Sprite2(29, type, x, y, params);
                   break;

               case 16: // '\020'
               case 17: // '\021'
               case 18: // '\022'
               case 21: // '\025'
               case 46: // '.'
               case 57: // '9'
               case 58: // ':'
                   obj = new Sprite2(9, type, x, y, params);
                   break;

               case 8: // '\b'
               case 31: // '\037'
                   int actorType = 19211;
                   if(type == 31)
                       actorType = 19212;
                   ActorSprite actor = new ActorSprite();
                   actor.setup(actorType, x, y, layer, params);
                   // enemyCount counts the type 8 and 31 actors added here. They are also set up
                   // as ordinary objects after the switch.
                   insertAt(enemies, actor, enemyCount, enemyCount);
                   enemyCount++;
                   obj = actor;
                   break;

               case 11: // '\013'
                   obj = new Sprite2(22, type, x, y, params);
                   break;

               case 35: // '#'
                   type = 11;
                   obj = new Sprite2(44, 11, x, y, params);
                   break;

               case 0: // '\0'
                   // A later type 0 or type 41 record replaces the Sprite2.player set by an earlier
                   // one.
                   obj = Sprite2.player = new GameStats();
                   Sprite2.player.init(18954, x, y, params[0] != 0, params[1], params[4]);
                   break;

               case 41: // ')'
                   obj = Sprite2.player = new GameStats();
                   Sprite2.player.init(100, x, y, false, params[0], params[1]);
                   break;

               case 24: // '\030'
                   obj = new Sprite2(33, type, x, y, params);
                   break;

                case 34:
                   obj = new Sprite2(43, type, x, y, params);
                   break;

                case 42:
                   obj = new Sprite2(54, type, x, y, params);
                   break;

               case 27: // '\033'
                   if(params[0] == 0)
                       obj = new Sprite2(42, type, x, y, params);
                   else
                   if(params[0] == 25 || params[0] == 38 || params[0] == 39)
                       obj = new Sprite2(56, type, x, y, params);
                   else
                       obj = new Sprite2(9, type, x, y, params);
                   break;

               case 50: // '2'
                   obj = new Sprite2(60, type, x, y, params);
                   break;

               case 45: // '-'
                   obj = new Sprite2(55, type, x, y, params);
                   break;

               case 112: 
                   obj = new Sprite2(41, type, x, y, params);
                   break;

               case 36: // '$'
                   obj = new Sprite2(48, type, x, y, params);
                   break;

               case 33: // '!'
                   obj = new Sprite2(40, type, x, y, params);
                   break;

               case 39: // '\''
                   obj = new Sprite2(53, -1, x, y, params);
                   break;

               case 40: // '('
                   obj = new Sprite2(39, type, x, y, params);
                   break;

               case 105: 
                   obj = new Sprite2(25, type, x, y, params);
                   break;

               case 104: 
                   obj = new Sprite2(24, type, x, y, params);
                   break;

               case 47: // '/'
                   if(params[0] >= 6)
                       obj = new Sprite2(136, type, x, y, params);
                   else
                       obj = new Sprite2(111, type, x, y, params);
                   break;

               case 26: // '\032'
                   obj = new Sprite2(36, type, x, y, params);
                   break;

               case 43: // '+'
                   obj = new Sprite2(102, type, x, y, params);
                   break;

               case 49: // '1'
                   obj = new Sprite2(57, type, x, y, params);
                   break;

               case 55: // '7'
                   ActorSprite configuredActor = new ActorSprite();
                   configuredActor.configure(2112, x, y, layer, params);
                   obj = configuredActor;
                   break;

               case 56: // '8'
                   obj = new Sprite2(65, type, x, y, params);
                   break;

               case 121: 
                   obj = new Sprite2(58, type, x, y, params);
                   break;

               case 122: 
                   obj = new Sprite2(59, type, x, y, params);
                   break;

               case 109: 
                   obj = new Sprite2(35, type, x, y, params);
                   break;

               case 110: 
                   obj = new Sprite2(37, type, x, y, params);
                   break;

               case 114: 
                   obj = new Sprite2(103, type, x, y, params);
                   break;

               case 23: // '\027'
                   break;

               case 108:
               case 113:
                   break;

               case 38: // '&'
                   obj = new Sprite2(50, type, x, y, params);
                   break;
               case 54: // '6'
                   obj = new Sprite2(133, type, x, y, params);
                   break;

               case 101: // 'e'
                   obj = new Sprite2(19, -1, x, y, params);
                   break;

               case 102: // 'f'
                   obj = new Sprite2(20, -1, x, y, params);
                   break;

               case 123: // '{'
                   obj = new Sprite2(137, type, x, y, params);
                   break;

               case 115: // 's'
                   if(usesFrontImage)
                   {
                       gridCells[gridCellCount] = new int[4];
                       gridCells[gridCellCount][0] = ((x + 11) / 22) * 22 << 8;
                       gridCells[gridCellCount][1] = ((y + 11) / 22) * 22 << 8;
                       gridCells[gridCellCount][2] = ((x + params[0] + 11) / 22) * 22 << 8;
                       gridCells[gridCellCount][3] = ((y + params[1] + 11) / 22) * 22 << 8;
                       gridCellCount++;
                   }
                   break;

               case 116: // 't'
                   if(usesFrontImage)
                   {
                       gridLayout[gridLayoutCount] = new int[4];
                       gridLayout[gridLayoutCount][0] = ((x + 11) / 22) * 22 << 8;
                       gridLayout[gridLayoutCount][1] = ((y + 11) / 22) * 22 << 8;
                       gridLayout[gridLayoutCount][2] = ((x + params[0] + 11) / 22) * 22 << 8;
                       gridLayout[gridLayoutCount][3] = ((y + params[1] + 11) / 22) * 22 << 8;
                       gridLayoutCount++;
                   }
                   break;

               case 118: 
                   obj = new Sprite2(113, type, x, y, params);
                   break;

               case 107: 
                   obj = new Sprite2(28, type, x, y, params);
                   break;

               case 119: 
                   obj = new Sprite2(118, type, x, y, params);
                   break;

               case 117: 
                   obj = new Sprite2(119, type, x, y, params);
                   break;

               case 106: 
                   obj = new Sprite2(27, type, x, y, params);
                   break;

               case 59: // ';'
                   obj = new Sprite2(17219, type, x, y, params);
                   break;

               case 9: // '\t'
                   obj = new Sprite2(17168, type, x, y, params);
                   break;

               case 10: // '\n'
                   obj = new Sprite2(17169, type, x, y, params);
                   break;

               case 48: // '0'
                   obj = new Sprite2(101, type, x, y, params);
                   break;
               }
               if(obj != null)
                   {obj.setAttribute(attribute);
                   obj.layer = layer;
                   if(type < spriteSheets.length)  {
                       obj.sprite = spriteSheets[type];sheetMask |= 1L << type;}
                   }

               if(obj != null)
                   obj.id = nextObjectId++;
           }

       }
       catch(Exception ex) { }
   }

   /**
    * taskScript holds one skipped byte, then tasks, each a two-byte unsigned length followed by
    * that many bytes. Task i is found by skipping i whole tasks. A negative i clears movement and
    * returns false. taskRunning is set in both cases.
    */
   static boolean startTask(int i)
   {
       if(!taskRunning)
           taskRunning = true;
       if(i < 0)
       {
           taskIndex = -1;
           moveTargetX = 0;
           moveTargetY = 0;
           moveSteps = 0;
           return false;
       }
       taskIndex = 0;
       taskOffset = 1;
       taskEnd = readUnsignedShortAt(taskScript, taskOffset);
       while(taskIndex < i)
       {
           taskIndex++;
           taskOffset += 2 + taskEnd;
           taskEnd = readUnsignedShortAt(taskScript, taskOffset);
       }
       // taskCursor becomes the cursor at the start of the body and taskEnd its exclusive end. For
       // example, task 0 of length 10 has its header at 1 and its body from 3 up to 13, so task
       // 1's header is at 13.
       taskOffset += 2;
       taskEnd += taskOffset;
       taskCursor = taskOffset;
       taskOpCount = 0;
       taskWait = 0;
       moveTargetX = 0;
       moveTargetY = 0;
       moveSteps = 0;
       taskActors = new Sprite2[40];
       animBases = new int[32];
       camX = cameraX << 8;
       camY = cameraY << 8;
      taskSkippable = false;
       return true;
   }

   /**
    * Acts only while a task is running. If event 19 ran during the task, setSoftKeys(1019, -1) is
    * called on the way out.
    */
   static void stopTask()
   {
       if(!taskRunning)
           return;
       taskRunning = false;
       messageMode = -1;
       taskActors = null;
       animBases = null;
       if(taskSkippable) {
           setSoftKeys(1019, -1);
      }
       taskSkippable = false;
       letterboxMode = 0;
   }

   // Executes task opcodes until a wait instruction is hit or the task ends.
   private static void stepTask()
   {
       if(taskCursor == taskEnd && taskWait == 0)
       {
           stopTask();
           return;
       }
       if(moveSteps > 0)
       {
           // Moves one moveSteps-th of the remaining distance per call, so the camera lands
           // exactly on the target when moveSteps reaches 1. For example camX 0, target 300 and
           // moveSteps 3 give 100, then 200, then 300.
           camX = (moveTargetX + (moveSteps - 1) * camX) / moveSteps;
           camY = (moveTargetY + (moveSteps - 1) * camY) / moveSteps;
           moveSteps--;
       }
	   Sprite2 sprite=null;
       for(int i = 0; i < 40; i++)
           if((sprite = taskActors[i]) != null && (sprite.flags & 0x20000000) == 0)
           {
               sprite.update();
               if((sprite.flags & 0x8000000) != 0 && sprite.isAnimationDone())
               {
                   sprite.restartAnimation();
                   sprite.moveX = 0;
                   sprite.moveY = 0;
               }
           }

       do
       {
           if(taskWait > 0)
           {
               taskWait--;
               return;
           }
           if(taskCursor >= taskEnd)
               return;
           int opStart = taskCursor;
           // Actor indices read from the stream are masked to 0..255 but must be below 40 for
           // taskActors, and anim base slots below 32. A larger index throws out of stepTask.
           byte opcode = taskScript[taskCursor++];
           taskOpCount++;
           int eventParam;
           int eventType;
           switch(opcode)
           {
           case 23: // '\027'
               byte addIndex = taskScript[taskCursor++];
               int addMask = readIntAt(taskScript, taskCursor);
               taskCursor += 4;
               taskActors[addIndex & 0xff].flags |= addMask;
               break;

           case 24: // '\030'
               byte removeIndex = taskScript[taskCursor++];
               int removeMask = readIntAt(taskScript, taskCursor);
               taskCursor += 4;
               taskActors[removeIndex & 0xff].flags &= ~removeMask;
               break;

           case 21: // '\025'
               byte newIndex = taskScript[taskCursor++];
               // read to advance the position; the value itself is not used
               byte newArg = taskScript[taskCursor++];
               byte newKind = taskScript[taskCursor++];
               int newX = readUnsignedShortAt(taskScript, taskCursor);
               taskCursor += 2;
               int newY = readUnsignedShortAt(taskScript, taskCursor);
               taskCursor += 2;
               byte newParam = taskScript[taskCursor++];
               taskActors[newIndex & 0xff] = new Sprite2(newKind & 0xff, newX, newY, newParam & 0xff);
               if((newKind & 0xff) == 0)
                   taskActors[newIndex & 0xff].flags |= 0x4000000;
               break;

           case 22: // '\026'
               byte deleteIndex = taskScript[taskCursor++];
               taskActors[deleteIndex & 0xff] = null;
               break;

           case 29: // '\035'
               byte resetIndex = taskScript[taskCursor++];
               taskActors[resetIndex & 0xff].restartAnimation();
               break;

           case 26: // '\032'
               byte animIndex = taskScript[taskCursor++];
               byte animId = taskScript[taskCursor++];
               taskActors[animIndex & 0xff].setAnimation(animId & 0xff);
               break;

           case 27: // '\033'
               byte animExIndex = taskScript[taskCursor++];
               byte animExId = taskScript[taskCursor++];
               byte animBaseSlot = taskScript[taskCursor++];
               taskActors[animExIndex & 0xff].setAnimation((animExId & 0xff) + animBases[animBaseSlot & 0xff]);
               break;

           case 46: // '.'
               byte baseSlot = taskScript[taskCursor++];
               byte baseValue = taskScript[taskCursor++];
               animBases[baseSlot & 0xff] = baseValue & 0xff;
               break;

           case 25: // '\031'
               byte moduleIndex = taskScript[taskCursor++];
               int moduleA;
               if((moduleA = taskScript[taskCursor++] & 0xff) == 255)
                   moduleA = -1;
               int moduleB;
               if((moduleB = taskScript[taskCursor++] & 0xff) == 255)
                   moduleB = -1;
               if(moduleA >= 0 || moduleB >= 0)
               {
                   taskActors[moduleIndex & 0xff].moduleA = moduleA;
                   taskActors[moduleIndex & 0xff].moduleB = moduleB;
                   taskActors[moduleIndex & 0xff].moduleFlag = -1;
               } else
               {
                   taskActors[moduleIndex & 0xff].moduleFlag = 0;
               }
               break;

           case 31: // '\037'
               byte targetIndex = taskScript[taskCursor++];
               int targetX = readShortAt(taskScript, taskCursor);
               taskCursor += 2;
               int targetY = readShortAt(taskScript, taskCursor);
               taskCursor += 2;
               if(taskActors[targetIndex & 0xff].target == null)
                   taskActors[targetIndex & 0xff].target = new int[2];
               taskActors[targetIndex & 0xff].target[0] = targetX << 8;
               taskActors[targetIndex & 0xff].target[1] = targetY << 8;
               break;

           case 30: // '\036'
               byte posIndex = taskScript[taskCursor++];
               int setX = readUnsignedShortAt(taskScript, taskCursor);
               taskCursor += 2;
               int setY = readUnsignedShortAt(taskScript, taskCursor);
               taskCursor += 2;
               taskActors[posIndex & 0xff].x = setX << 8;
               taskActors[posIndex & 0xff].y = setY << 8;
               break;

           case 33: // '!'
               byte paletteIndex = taskScript[taskCursor++];
               byte paletteId = taskScript[taskCursor++];
               taskActors[paletteIndex & 0xff].palette = paletteId & 0xff;
               break;

           case 11: // '\013'
               int destX = readUnsignedShortAt(taskScript, taskCursor);
               taskCursor += 2;
               int destY = readUnsignedShortAt(taskScript, taskCursor);
               taskCursor += 2;
               int moveFrames = taskScript[taskCursor++] & 0xff;
               moveTargetX = destX << 8;
               moveTargetY = destY << 8;
               if(moveFrames == 0)
               {
                   camX = moveTargetX;
                   camY = moveTargetY;
               }
               moveSteps = moveFrames;
               break;

           case 42: // '*'
               int waitFrames = taskScript[taskCursor++] & 0xff;
               taskWait = waitFrames;
               break;

           case 41: // ')'
               int waitIndex = taskScript[taskCursor++] & 0xff;
               if(!taskActors[waitIndex].isAnimationDone())
               {
                   // Rewinding to opStart and undoing the taskOpCount increment makes this opcode
                   // retry on the next call without being counted twice. taskOpCount counts
                   // executed opcodes only.
                   taskCursor = opStart;
                   taskOpCount--;
                   return;
               }
               break;

           case 43: // '+'
               int rawType = taskScript[taskCursor++] & 0xff;
               int rawParam = taskScript[taskCursor++] & 0xff;
               eventParam = rawParam & 0xff;
               eventType = rawType & 0xff;
               if(eventType == 20)
               {
                   nextLevel();
                   break;
               }
               if(eventType == 0)
               {
                   switch(eventParam)
                   {
                   default:
                       break;

                   case 0: // '\0'
                       GameStats.enabledKeys = 0;
                       break;

                   case 1: // '\001'
                       GameStats.enabledKeys = 0x47fff;
                       break;

                   case 2: // '\002'
                       Sprite2.player.flags &= ~0x800000;
                       break;

                   case 3: // '\003'
                       Sprite2.player.flags |= 0x800000;
                       break;

                   case 4: // '\004'
                       GameStats.enabledKeys = 0;
                       Sprite2.player.flags &= ~0x800000;
                       break;

                   case 5: // '\005'
                       Sprite2.player.lockAll();
                       break;

                   case 6: // '\006'
                       Sprite2.player.unlockAll();
                       break;
                   }
                   break;
               }
               if(eventType == 4)
               {
                   switch(eventParam)
                   {
                   case 0: // '\0'
                       letterboxMode = 0;
                       letterboxTarget = 0;
                       letterboxHeight = 0;
                       break;

                   case 1: // '\001'
                       // letterboxHeight is set only by params 0, 1 and 4; the other params keep its
                       // previous value.
                       letterboxTarget = 70;
                       letterboxMode = 1;
                       letterboxHeight = 70;
                       break;

                   case 2: // '\002'
                       letterboxTarget = 70;
                       letterboxMode = 2;
                       break;

                   case 3: // '\003'
                       letterboxTarget = 70;
                       letterboxMode = 3;
                       break;
                   case 6: // '\006'
                       letterboxTarget = 25;
                       letterboxMode = 3;
                       break;

                   case 4: // '\004'
                       letterboxTarget = 25;
                       letterboxMode = 4;
                       letterboxHeight = 25;
                       break;

                   case 5: // '\005'
                       letterboxTarget = 25;
                       letterboxMode = 5;
                       break;
                   }
                   break;
               }
               if(eventType == 3)
               {
                   GameCanvas.hideSprite(eventParam);
                   break;
               }
               if(eventType == 6)
               {
                   Sprite2 found = findSprite(eventParam);
                   if(found != null)
                       found.activate();
                   break;
               }
               if(eventType == 11)
               {
                   reloadTiles(eventParam);
                   break;
               }
               if(eventType == 2)
               {
                   cameraFollowMode = eventParam;
                   break;
               }
               if(eventType == 21 || eventType == 22 || eventType == 23 || eventType == 24 || eventType == 25)
               {
                   messageMode = 0;
                   messageTextId = eventParam;
                   captionLayout = eventType;
                   captionTimer = 0;
                   break;
               }
               if(eventType == 26)
               {
                   messageMode = 1;
                   break;
               }
               if(eventType == 15)
               {
                   startShake(eventParam);
                   break;
               }
               if(eventType == 16)
               {
                   hudFlags = 0;
                   break;
               }
               if(eventType == 17)
               {
                   hudFlags = 0xf000f;
                   break;
               }
               if(eventType == 18)
               {
                   if(eventParam == 0)
                   {
                       Sprite2.player.params[11] = 1;
                   } else
                   if(eventParam == 1)
                       Sprite2.player.params[11] = 0;
                   break;
               }
               if(eventType == 30)
               {
                   goToScreen(9);
                   // Params under 10 get 10 added, so 3 and 13 both give puzzleRound 13.
                   if(eventParam < 10)
                   {
                       puzzleRound = 10 + eventParam;
                   } else
                   {
                       puzzleRound = eventParam;
                   }
                   break;
               }
               if(eventType == 31)
               {
                   messageMode = 2;
                   messageTextId = eventParam;
                   GameStats.enabledKeys = 16416;
                   resetTypedText();
                   pageState = -1;
                   break;
               }
               if(eventType == 32)
               {
                   Sprite2.setStoryFlag(eventParam);
                   break;
               }
               if(eventType == 19)
               {
                   // taskSkippable makes stopTask call setSoftKeys(1019, -1) when the task ends, after
                   // the immediate call here.
                   taskSkippable = true;
                   setSoftKeys(1036, -1);
                   break;
               }
               if(eventType == 35)
               {
                   playTrack(eventParam);
                   break;
               }
               if(eventType == 36)
               {
                   Sprite2.player.params[45]++;
                   break;
               }
               if(eventType == 40)
               {
                   resetMarkerOffsets();
                   break;
               }
               if(eventType == 41)
                   extraFlags = 1;
               break;

           default:
               // unknown opcode: skipped
               break;
           }
       } while(taskCursor != taskEnd);
   }


    static void activateObject(int key) {
        Sprite2 object;
        if ((object = findSprite(key)) != null) {
            object.activate();
        }
    }

    private static void resetMarkerOffsets() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].type == 18) {
                sprites[i].params[3] = -50;
            }
        }
    }

    private static void drawCaption(int id, int layout) {
        int anchor = 0;
        int x = 0;
        int y = 0;
        if (layout == 21) {
            anchor = 17;
            x = 160;
            y = 52;
        } else if (layout == 22) {
            anchor = 17;
            x = 160;
            y = 67;
        } else if (layout == 23) {
            anchor = 3;
            x = 160;
            y = 120;
        } else if (layout == 24) {
            anchor = 36;
            x = 10;
            y = 170;
        } else if (layout == 25) {
            anchor = 40;
            x = 310;
            y = 170;
        }
        if (messageMode == 0) {
            // The palette steps 8, 7, 6 over captionTimer 0 to 8 and then drops to 0.
            if (captionTimer < 9) {
                bitmapFont.setPalette(8 - captionTimer / 3);
            } else if (captionTimer >= 9) {
                bitmapFont.setPalette(0);
            }
        }
        bitmapFont.drawWrapped(graphics, getString(id), x, y, 312, anchor);
    }

    // Reveals the text word by word inside a clipped box and waits for a page turn when the box is full
    private static void drawTypedText(String string, int x, int y, int wrapWidth, int width, int height) {
        // The text is finished when the end of the string is reached or textProgress has reached
        // textDoneMark. Either case marks the text done and stops the page-turn wait.
        if (textRevealEnd >= string.length() - 1 || textProgress >= textDoneMark) {
            textProgress = textDoneMark;
            messageMode = -1;
            pageState = -1;
        } else {
            int wordLength = 3;
            // This finds how far the next word reaches. A word ends just before a space, '/', '-'
            // or newline, or includes the final character. For example, with "ab cd" and textRevealEnd
            // 0, the word length is 2.
            for (int i = textRevealEnd + 1; i < string.length(); i++) {
                char ch;
                if ((ch = string.charAt(i)) != ' ' && ch != '/' && ch != '-' && ch != '\n'
                        && i != string.length() - 1) {
                } else {
                    wordLength = i - textRevealEnd;
                    if (i == string.length() - 1)
                        wordLength = i - textRevealEnd + 1;
                    break;
                }
            }
            // pageState -1 means text is still being revealed, 0 means the box is full and
            // waiting, and 1 means a page turn was requested.
            if (pageState < 0) {
                textRevealEnd += wordLength;
                if (textRevealEnd > string.length() - 1) {
                    textRevealEnd = string.length();
                }
                if (bitmapFont.wrappedHeight(string.substring(textPageStart, textRevealEnd), wrapWidth) > height - 6) {
                    pageState = 0;
                    textRevealEnd -= wordLength;
                }
            } else if (pageState == 1) {
                pageState = -1;
                textPageStart = ++textRevealEnd;
                if (textRevealEnd >= string.length()) {
                    textPageStart = textRevealEnd = string.length() - 1;
                }
            }
        }
        graphics.setClip(x, y - 4, width, height);
        bitmapFont.drawWrapped(graphics, string.substring(textPageStart, textRevealEnd), x, y, wrapWidth, 20);
        graphics.setClip(0, 0, 320, 240);
    }

    private static void drawMenuBackground() {
        backgroundSprite.drawAnimation(graphics, 1, 0, 160, 108, 0, 0, 0);
    }

    /**
     * start and speed do not affect the result. Steps are 2 px between 20 and 55, and the
     * direction is shared by all callers through bounceUp.
     */
    private static int bounce(int value, int start, int speed) {
        if (bounceUp) {
            value += 2;
        } else {
            value -= 2;
        }
        if (value >= 55 || value <= 20) {
            value = bounceUp ? 55 : 20;
            bounceUp = !bounceUp;
        }
        return value;
    }

    private static boolean isPastFirstLevel() {
        return currentLevel > 0;
    }

    // Copies the array without the first element equal to value
    private static short[] removeValue(short[] values, int value) {
        short[] result = new short[values.length - 1];
        int from = 0;
        int to = 0;
        while (from < values.length) {
            if (values[from] == value) {
                from++;
            }
            if (from < values.length) {
                result[to] = values[from];
            }
            from++;
            to++;
        }
        return result;
    }

    // Draws a single line; text too wide for the screen scrolls horizontally
    private static void drawScrollingText(Graphics gfx, String text, int x, int y, int anchor) {
        if (!text.equals(lastText)) {
            scrollOffset = 0;
        }
        lastText = text;
        bitmapFont.measure(text);
        scrollTextWidth = Sprite.lastWidth;
        int left = x;
        if ((anchor & 8) != 0) {
            left -= scrollTextWidth;
        } else if ((anchor & 1) != 0) {
            left -= scrollTextWidth >> 1;
        }
        if (screenState == 6 && scrollTextWidth > 260) {
            int centeredX = 286 - scrollTextWidth / 2;
            bitmapFont.drawString(gfx, text, centeredX, y, anchor);
            return;
        }
        if (screenState != 6 && scrollTextWidth > 320 - (left << 1)) {
            graphics.setClip(32, 0, 256, 240);
            bitmapFont.drawString(gfx, text, x - scrollOffset, y, anchor);
            if (-(scrollOffset += 2) + scrollTextWidth <= 0) {
                scrollOffset = -256;
            }
        } else {
            bitmapFont.drawString(gfx, text, x, y, anchor);
        }
    }

    private static void drawOverlayTitle() {
        if (11 != screenState && 11 != lastScreen) {
            if (18 == screenState || 18 == lastScreen) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 320, 240);
                graphics.fillRect(0, 0, 320, 240);
            }
        } else {
            drawScene();
            graphics.setColor(0);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(0, 0, 320, 70);
            graphics.fillRect(0, 170, 320, 70);
        }
        bitmapFont.setPalette(0);
        bitmapFont.drawString(graphics, getString(1028), 160, 24, 3);
    }

    // Octagonal approximation of the length of the vector (dx, dy)
    static int approxDistance(int dx, int dy) {
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int min = absX > absY ? absY : absX;
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    private static void selectPalette(int width, int height, int color) {
        if (width > 0 && height > 0) {
            if (color == 16411947) {
                bitmapFont.setPalette(3);
            } else {
                bitmapFont.setPalette(0);
            }
        }
    }

    private static void drawSpriteOverlay(Graphics gfx, int x, int y, int width, int height, int color, int alpha) {
        selectPalette(width, height, color);
    }

    private static void setSoftKeys(int leftTextId, int rightTextId) {
        if (bottomLeftTextId == leftTextId && bottomRightTextId == rightTextId) {
            return;
        }
        bottomLeftTextId = leftTextId;
        bottomRightTextId = rightTextId;
    }

    static void failLevel() {
        if (screenState == 5 || screenState == 9) {
            stopTask();
            setScreen(8);
        }
    }

    static void completeLevel() {
        if (screenState == 5) {
            setKeyLock(294911, 0);
            setScreen(7);
            if (levelsUnlocked < currentLevel + 1) {
                levelsUnlocked = currentLevel + 1;
            }
            if (levelsUnlocked >= 10) {
                levelsUnlocked = 9;
            }
            saveProgress();
        }
    }

    private static void resetLevel() {
        // These capacities cap live actors at 150, pooled actors at 100 and enemies at 50 per
        // level.
        activeActors = new Sprite2[150];
        activeCount = 0;
        drawList = new Sprite2[100];
        drawListCount = 0;
        enemies = new ActorSprite[50];
        enemyCount = 0;
        sprites = null;
        spriteCount = 0;
        removedCount = 0;
        levelScore = 0;
        bossSprites = null;
        flashTimer = 0;
        releaseCurrentItem();
        captionTimer = 0;
        messageMode = -1;
        resetTypedText();
        Sprite2.resetAll();
        GameStats.resetStats();
        Sprite2.resetAll();
        ticksPerFrame = 1;
        cameraFollowMode = 0;
        letterboxHeight = 0;
        letterboxMode = 0;
        shakeTick = 0;
        shakeDuration = 0;
        shaking = false;
        shakeOriginX = 0;
        shakeOriginY = 0;
        hudFlags = 983055;
        saveSlot = 0;
        cameraX = 0;
        cameraY = 0;
        lastCameraSpeedX = 0;
        lastCameraSpeedY = 0;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        flashTimer2 = 0;
        captionTimer = 0;
        savedNoticeTimer = -1;
        rankingTable = null;
        cameraLocked = false;
        extraFlags = 0;
    }

    private static void resetTypedText() {
        textProgress = 0;
        textPageStart = 0;
        textRevealEnd = 0;
        pageState = -1;
    }

    static void releaseCurrentItem() {
        if (currentSprite != null) {
            currentSprite.state = 0;
            currentSprite.release();
            currentSprite = null;
        }
    }

    private static void startLevel() {
        releaseCurrentItem();
        resetLevel();
        if (checkpointLevel != currentLevel || checkpointStates == null) {
            loadProgress(true);
        }
        loadObjects(objectRecords);
        // The checkpoint can only be applied after loadObjects and sortSprites have created the
        // level's sprites.
        sortSprites(0);
        // Restore the checkpoint taken by saveCheckpoint() for this level
        if (checkpointLevel == currentLevel && checkpointStates != null) {
            for (int i = 0; i < savedRemovedCount; i++) {
                removedIds[i] = savedRemovedIds[i];
            }
            removedCount = savedRemovedCount;
            for (int i = 0; i < spriteCount; i++) {
                for (int j = 0; j < savedSpriteCount; j++) {
                    if (checkpointStates[j][0] == sprites[i].id) {
                        sprites[i].restore(checkpointStates[j]);
                        break;
                    }
                }
                // Sprites whose ids are in removedIds are removed again, so the objects they list
                // stay gone after the restore.
                for (int j = 0; j < removedCount; j++) {
                    if (removedIds[j] == sprites[i].id) {
                        removeSprite(sprites[i]);
                        break;
                    }
                }
            }
            // These indices must match the layout written by saveCheckpoint.
            GameStats.score = checkpointValues[0];
            GameStats.coins = checkpointValues[1];
            GameStats.ammo = checkpointValues[2];
            GameStats.lives = checkpointValues[3];
            GameStats.hasKey = checkpointValues[4] != 0;
            GameStats.hasMap = checkpointValues[5] != 0;
            GameStats.weapon = checkpointValues[6];
            GameStats.hasShield = checkpointValues[7] != 0;
            cameraFollowMode = checkpointValues[8];
            letterboxHeight = checkpointValues[9];
            letterboxMode = checkpointValues[10];
            shakeTick = checkpointValues[13];
            shakeDuration = checkpointValues[14];
            shaking = checkpointValues[15] != 0;
            shakeOriginX = checkpointValues[16];
            shakeOriginY = checkpointValues[17];
            hudFlags = checkpointValues[18];
            saveSlot = checkpointValues[19];
            cameraX = checkpointValues[20];
            cameraY = checkpointValues[21];
            lastCameraSpeedX = checkpointValues[22];
            lastCameraSpeedY = checkpointValues[23];
            cameraSpeedX = checkpointValues[24];
            cameraSpeedY = checkpointValues[25];
            cameraMaxX = checkpointValues[27];
            cameraMaxY = checkpointValues[29];
            cameraMinX = checkpointValues[26];
            cameraMinY = checkpointValues[28];
            gemCount = checkpointValues[30];
        }
        ((Sprite2) Sprite2.player).sprite.setPalette(0);
        if (!isFlyingLevel()) {
            buildTileMapping();
        }
        if (checkpointLevel != currentLevel || checkpointStates == null) {
            centerCamera();
        }
        fadeWidth = 0;
        delayFrames = 2;
        updateActors();
    }

    public static void saveCheckpoint() {
        checkpointLevel = currentLevel;
        savedSpriteCount = 0;
        checkpointStates = new int[500][];
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].needsSave()) {
                checkpointStates[savedSpriteCount] = sprites[i].saveState();
                savedSpriteCount++;
            }
        }
        for (int i = 0; i < removedCount; i++) {
            savedRemovedIds[i] = removedIds[i];
        }
        savedRemovedCount = removedCount;
        savedNoticeTimer = 0;
        checkpointValues = null;
        (checkpointValues = new int[31])[0] = GameStats.score;
        checkpointValues[1] = GameStats.coins;
        checkpointValues[2] = GameStats.ammo;
        checkpointValues[3] = GameStats.lives;
        checkpointValues[4] = GameStats.hasKey ? 1 : 0;
        checkpointValues[5] = GameStats.hasMap ? 1 : 0;
        checkpointValues[6] = GameStats.weapon;
        checkpointValues[7] = GameStats.hasShield ? 1 : 0;
        checkpointValues[8] = cameraFollowMode;
        checkpointValues[9] = letterboxHeight;
        checkpointValues[10] = letterboxMode;
        checkpointValues[13] = shakeTick;
        checkpointValues[14] = shakeDuration;
        checkpointValues[15] = shaking ? 1 : 0;
        checkpointValues[16] = shakeOriginX;
        checkpointValues[17] = shakeOriginY;
        checkpointValues[18] = hudFlags;
        checkpointValues[19] = saveSlot;
        checkpointValues[20] = cameraX;
        checkpointValues[21] = cameraY;
        checkpointValues[22] = lastCameraSpeedX;
        checkpointValues[23] = lastCameraSpeedY;
        checkpointValues[24] = cameraSpeedX;
        checkpointValues[25] = cameraSpeedY;
        checkpointValues[27] = cameraMaxX;
        checkpointValues[29] = cameraMaxY;
        checkpointValues[26] = cameraMinX;
        checkpointValues[28] = cameraMinY;
        checkpointValues[30] = gemCount;
    }

    private static void clearCheckpoint() {
        checkpointStates = null;
        removedCount = 0;
        savedSpriteCount = 0;
        savedRemovedCount = 0;
        checkpointValues = null;
    }

    // Turns entered digit codes into cheat flags and applies the active ones
    private static void handleCheats() {
        if (digitsReady) {
            digitBuffer = "";
            // The code is built from the first digitCount - 1 digits.
            for (int i = 0; i < digitCount - 1; i++) {
                digitBuffer += Integer.toString(digits[i]);
            }
            digitCount = 0;
            digitsReady = false;
            redrawBackground = true;
        }
        for (int i = 0; i < cheatCodes.length; i++) {
            if (digitBuffer.equals(cheatCodes[i])) {
                cheatFlags ^= 1 << i;
                digitBuffer = "";
            }
        }
        if (isCheatOn(5)) {
            Graphics gfx;
            (gfx = graphics).setColor(0);
            gfx.fillRect(0, 0, 320, 24);
            gfx.setColor(16711680);
            gfx.drawString("fps: " + (1000L / (elapsedMillis + (elapsedMillis == 0L ? 1 : 0))), 2, 2, 0);
        }
        if (isCheatOn(6)) {
            Graphics gfx = graphics;
            long total = Runtime.getRuntime().totalMemory() / 1024L;
            long free = Runtime.getRuntime().freeMemory() / 1024L;
            gfx.drawString(new StringBuffer().append("U:").append(total - free).append(" T:").append(total)
                    .append(" F:").append(free).toString(), 318, 2, 24);
        }
        if (isCheatOn(4)) {
            levelsUnlocked = levelNameIds.length;
            redrawNeeded = true;
            if (currentLevel <= 0) {
                currentLevel = 1;
            }
            if (screenState == 6) {
                if (DeviceSupport.altModeEnabled()) {
                    menuItems = extendedMainMenuIds;
                } else {
                    menuItems = basicMainMenuIds;
                }
            }
            cheatFlags ^= 0x10;
        }
        if (isCheatOn(8)) {
            completeLevel();
            cheatFlags ^= 0x100;
        }
    }

    public static final boolean isCheatOn(int flag) {
        if ((cheatFlags & 1 << flag) != 0) {
            return true;
        }
        return false;
    }

    private static String[] readStrings(DataInputStream inputStream) {
        try {
            short count;
            if ((count = readShort(inputStream)) < 0) {
                return null;
            }
            String[] strings = new String[count];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = inputStream.readUTF();
            }
            return strings;
        } catch (Exception e) {
            return null;
        }

    }

    private static String getString(int id) {
        // Ids 2000 and up index minigameTexts, 1000 to 1999 index labelTexts, and 0 to 999 index
        // levelTexts. For example, 1028 reads labelTexts[28]. Negative or out-of-range ids give
        // null.
        if (id >= 2000) {
            int index;
            if ((index = id - 2000) < minigameTexts.length) {
                return minigameTexts[index];
            }
        } else if (id >= 1000) {
            int index;
            if ((index = id - 1000) < labelTexts.length) {
                return labelTexts[index];
            }
        } else if (id >= 0 && id < levelTexts.length) {
            return levelTexts[id];
        }
        return null;
    }

    private static void setPuzzleStage(int mode) {
        puzzleState = mode;
        redrawNeeded = true;
    }

    private static void freeBoard() {
        boardCells = null;
        visited = null;
        pathSteps = null;
        bubbles = null;
        puzzleSolved = false;
    }

    private static void freePuzzleAssets() {
        // After this, dialog ids of 2000 and up must not be looked up until minigameTexts is loaded
        // again.
        minigameTexts = null;
        Sprite.releaseGroup(4);
        boardSprite = null;
        cursorSprite = null;
        startPipe = null;
        endPipe = null;
    }

    private static void drawMessageBox(String text) {
        graphics.setColor(-16777216);
        int messageHeight = bitmapFont.wrappedHeight(text, 307) + 8;
        graphics.drawRect(0, 120 - messageHeight / 2 - 1, 320, messageHeight + 1);
        drawSpriteOverlay(graphics, 0, 120 - messageHeight / 2, 320, messageHeight, 5409140, 75);
        bitmapFont.drawWrapped(graphics, text, 160, 120, 307, 3);
    }

    // Fills the board with random cells and lays a path from the top-left to the bottom-right corner
    private static void buildBoard() {
        // puzzleRound must be 10 to 17, since gridSizes holds eight width/height pairs. For example,
        // 12 reads the pair at indices 4 and 5, giving a 6 by 4 board.
        int sizeIndex = puzzleRound - 10;
        boardWidth = gridSizes[sizeIndex << 1];
        boardHeight = gridSizes[(sizeIndex << 1) + 1];
        pathLengthLimit = boardWidth >= boardHeight ? (boardWidth - 1) * boardHeight : boardWidth * (boardHeight - 1);
        boardOriginX = 81 + (6 - boardWidth) * 13;
        boardOriginY = 53 + (4 - boardHeight) * 13;
        boardCells = new byte[boardWidth * boardHeight];
        visited = new boolean[boardWidth * boardHeight];
        pathSteps = new byte[pathLengthLimit + 1];
        for (int y = 0; y < boardHeight; y++) {
            for (int x = 0; x < boardWidth; x++) {
                byte[] cells = boardCells;
                int index = y * boardWidth + x;
                int firstSide = randomInRange(0, 3);
                int secondSide = randomInRange(0, 3);
                if (firstSide == secondSide) {
                    secondSide = (secondSide + 1) % 4;
                }
                cells[index] = (byte) (1 << firstSide | 1 << secondSide);
            }
        }
        pathLength = 0;
        pathSteps[pathLength++] = 1;
        // On success, searchPath fills pathSteps[1 .. pathLength-1] and sets pathLength to the
        // depth at which the bottom-right cell was reached.
        searchPath(0, 0, pathLength, boardWidth - 1, boardHeight - 1);
        pathSteps[pathLength++] = 1;
        int px = 0;
        int py = 0;
        for (int k = 1; k < pathLength; k++) {
            int value = rotateMask(pathSteps[k - 1], 2) | pathSteps[k];
            boardCells[py * boardWidth + px] = (byte) value;
            if (pathSteps[k] == 2) {
                px--;
            } else if (pathSteps[k] == 8) {
                px++;
            } else if (pathSteps[k] == 4) {
                py--;
            } else if (pathSteps[k] == 1) {
                py++;
            }
        }
        clearVisited();
        for (int k = 0; k < boardHeight * boardWidth; k++) {
            // Every cell, path or not, is passed through rotateMask with a random amount. The
            // drawn board therefore does not show the solution as laid.
            boardCells[k] = rotateMask(boardCells[k], randomInRange(0, 4));
        }
        selectedRow = 0;
        selectedCol = 0;
        prevRow = 0;
        prevCol = 0;
        clearVisited();
        walkPathTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
        walkPathTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
        setPuzzleStage(0);
        boardTextId = 2004;
    }

    // Randomised depth-first search; records the chosen directions in pathSteps
    private static boolean searchPath(int x, int y, int depth, int targetX, int targetY) {
        // Paths of pathLengthLimit steps or more are abandoned, which also keeps every write to
        // pathSteps inside the array.
        if (depth >= pathLengthLimit) {
            return false;
        }
        if (x >= 0 && x < boardWidth && y >= 0 && y < boardHeight) {
            if (visited[y * boardWidth + x]) {
                return false;
            }
            if (x == targetX && y == targetY) {
                pathLength = depth;
                return true;
            }
            byte dir = (byte) (1 << randomInRange(0, 3));
            visited[y * boardWidth + x] = true;
            for (int attempt = 0; attempt < 4; attempt++) {
                switch (dir) {
                    case 1:
                        if (searchPath(x, y + 1, depth + 1, targetX, targetY)) {
                            pathSteps[depth] = dir;
                            return true;
                        }
                        break;
                    case 2:
                        if (searchPath(x - 1, y, depth + 1, targetX, targetY)) {
                            pathSteps[depth] = dir;
                            return true;
                        }
                        break;
                    case 4:
                        if (searchPath(x, y - 1, depth + 1, targetX, targetY)) {
                            pathSteps[depth] = dir;
                            return true;
                        }
                        break;
                    case 8:
                        if (searchPath(x + 1, y, depth + 1, targetX, targetY)) {
                            pathSteps[depth] = dir;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                dir = rotateMask(dir, 1);
            }
            visited[y * boardWidth + x] = false;
            return false;
        }
        return false;
    }

    private static int cellAnimation(int sideMask) {
        int index = -1;
        if (sideMask == 5) {
            index = 0;
        } else if (sideMask == 10) {
            index = 4;
        } else if (sideMask == 3) {
            index = 8;
        } else if (sideMask == 9) {
            index = 12;
        } else if (sideMask == 12) {
            index = 16;
        } else if (sideMask == 6) {
            index = 20;
        }
        return index;
    }

    private static void fillRectColor(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawCircle(int x, int y, int width, int height, int unused1, int unused2, int color) {
        graphics.setColor(color);
        graphics.drawArc(x, y, width, height, 0, 360);
    }

    private static void drawBoardDialog() {
        // boardTextId is a string id (2004 reads minigameTexts[4]). -1 hides the panel.
        if (boardTextId != -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 190, 320, 50);
            dialogPrompt.sprite.drawModule(graphics, 91, 0, 240, 0);
            dialogPrompt.sprite.drawModule(graphics, 94, 320, 237, 0);
            drawTypedText(getString(boardTextId), 86, 195, 167, 174, 37);
            if (textProgress >= textDoneMark || pageState == 0) {
                if (pageState == 0) {
                    interfaceSprite.setAnimation(4);
                } else {
                    interfaceSprite.setAnimation(3);
                }
                interfaceSprite.sprite.drawAnimation(graphics, interfaceSprite.animation, interfaceSprite.frame, 300,
                        240, 0, 0, 0);
                interfaceSprite.update();
            }
        }
    }


    private static void drawHud()
    {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 320, 15 );

        graphics.setClip( 0, 0, 320, 240 );
        if ( redrawNeeded )
        {
            // A pending full redraw draws frame 25 instead of refilling the board rectangle, and
            // consumes the redrawNeeded flag.
            drawActor( graphics, boardSprite, 25, 161, 120 );
            redrawNeeded = false;
        }
        else
        {
            graphics.setColor( 8940859 );
            graphics.fillRect( boardOriginX, boardOriginY + 13, boardWidth * 26, boardHeight * 26 );
        }

        graphics.setClip( 0, 0, 320, 240 );

        if ( puzzleState != 0 )
        {
            bitmapFont.drawString( graphics, getString( 2016 ), 79, 7, 24 );

            graphics.setColor( 16770048 );
            graphics.fillRect( 82, 9, 162, 8 );
            graphics.setColor( 4399623 );
            graphics.fillRect( 83, 10, 160, 6 );

            // Time bar shrinks as the elapsed time approaches 50 seconds
            int size = ( int )( ( 50000L - puzzleTimeMillis ) * 160L / 50000L );
            // For example, puzzleTimeMillis 20000 gives 30000 * 160 / 50000 = 96 px. Past 50000 the
            // width is negative and fillRect draws nothing.
            graphics.setColor( 16711680 );
            graphics.fillRect( 83, 10, size, 6 );
        }
    }

    private static void drawCell( int row, int col, boolean draw )
    {
        byte tile;
        int frame = cellAnimation( tile = boardCells[ row * boardWidth + col ] ) >= 0
                ? cellAnimation( tile ) + 26
                : 0;
        if ( draw && frame != 0 )
            drawActor( graphics, boardSprite, frame, boardOriginX + col * 26,
                    boardOriginY + row * 26 );
    }

    private static void drawCells( boolean draw )
    {
        for ( int row = 0; row < boardHeight; ++row )
            for ( int col = 0; col < boardWidth; ++col )
                if ( visited[ row * boardWidth + col ] )
                    drawCell( row, col, true );

    }

    private static void redrawCell( int row, int col )
    {
        drawTile( row, col, boardCells[ row * boardWidth + col ] );
        drawCell( row, col, visited[ row * boardWidth + col ] );
    }

    private static void drawTile( int row, int col, int tile )
    {
        int frame;
        if ( ( frame = cellAnimation( tile ) ) < 0 )
            ;
        else
            drawActor( graphics, boardSprite, frame, boardOriginX + col * 26,
                    boardOriginY + row * 26 );
    }

    private static void drawBoard()
    {
        int index = 0;

        for ( int row = 0; row < boardHeight; ++row )
            for ( int col = 0; col < boardWidth; ++col )
            {
                // index walks the board row-major, matching the row * boardWidth + col used
                // elsewhere.
                drawTile( row, col, boardCells[ index ] );
                ++index;
            }
        drawActor( graphics, startPipe, 50, boardOriginX + 79,
                boardOriginY + 20 );
        drawActor( graphics, endPipe, 52, boardOriginX + boardWidth * 26 - 77,
                boardOriginY + boardHeight * 26 - 84 );
    }

    // Rotates a 4-bit direction mask to the left
    private static byte rotateMask( int mask, int shift )
    {
        int shifted;
        return ( byte ) ( ( shifted = mask << shift % 4
        ) & 15 | shifted >> 4 & 15 );
    }

    private static void clearVisited()
    {
        for ( int row = 0; row < boardHeight; ++row )
            for ( int col = 0; col < boardWidth; ++col )
                visited[ row * boardWidth + col ] = false;

    }

    private static void setCursor( int col, int row, int bit )
    {
        cursorX = col;
        cursorY = row;
        cursorMask = bit;
    }

    // Follows the pipe through the current tile; false once the path ends
    private static boolean stepCursor()
    {
        // Preconditions: the cursor is inside the board and cursorMask is a single entry side. Bit
        // 1 leads to the next row, 2 to the previous column, 4 to the previous row and 8 to the
        // next column.
        int index = cursorY * boardWidth + cursorX;
        if ( ( boardCells[ index ] & cursorMask ) != 0 )
        {
            cursorMask = boardCells[ index ] & ~cursorMask;
            // This check comes after the exit mask is taken, so a walk that comes back to a
            // visited cell stops with cursorMask holding that cell's exit mask. This is also what
            // ends loops.
            if ( visited[ index ] )
                return false;
            visited[ index ] = true;
            switch ( cursorMask )
            {
                case 1:
                    if ( cursorY < boardHeight - 1 )
                    {
                        ++cursorY;
                        break;
                    }

                    // An exit off the board ends the walk on this edge cell with cursorMask still
                    // the unrotated exit side. The other three cases do the same.
                    return false;
                case 2:
                    if ( cursorX > 0 )
                    {
                        --cursorX;
                        break;
                    }

                    return false;
                case 4:
                    if ( cursorY > 0 )
                    {
                        --cursorY;
                        break;
                    }

                    return false;
                case 8:
                    if ( cursorX < boardWidth - 1 )
                    {
                        ++cursorX;
                        break;
                    }

                    return false;
            }

            cursorMask = rotateMask( cursorMask, 2 );
            return true;
        } else
            return false;
    }

    private static boolean walkPathTo( int startCol, int startRow, int startBit, int endCol,
            int endRow, int endBit )
    {
        // visited is not cleared here, so cells marked by an earlier walk end this one on
        // arrival.
        setCursor( startCol, startRow, startBit );

        while ( stepCursor() )
            ;

        if ( cursorX == endCol && cursorY == endRow && cursorMask == endBit )
            return true;
        else
            return false;
    }

    private static void resetBoard()
    {
        for ( int row = 0; row < boardHeight; ++row )
            for ( int col = 0; col < boardWidth; ++col )
                visited[ row * boardWidth + col ] = false;

        clearVisited();
        setCursor( boardWidth - 1, boardHeight - 1, 1 );
        effectOffset = classifyTile( cursorX, cursorY, cursorMask );
        pieceEffectDone = false;
        startEffectDone = false;
    }

    private static int classifyTile( int col, int row, int bit )
    {
        return bit < ( boardCells[ row * boardWidth + col ] & ~bit )
                ? 2
                : 3;
    }

    static boolean isLevel7Or8()
    {
        return 7 == currentLevel || 8 == currentLevel;
    }

    private static void drawOptionsMenu()
    {
        menuFade = bounce( menuFade, 55, 20 );

        int firstRowY = 120 - ( menuItems.length - 1 ) * 14 / 2;

        // Screens 11 and 18 always repaint in full. Other screens repaint in full only when
        // redrawNeeded asks for it, and the flag is consumed at the end.
        if ( ( redrawNeeded ) || ( lastScreen == 11 )
                || ( lastScreen == 18 ) )
        {
            graphics.setClip( 0, 0, 320, 240 );

            if ( ( lastScreen == 11 ) || ( lastScreen == 18 ) )
                drawOverlayTitle();
            else
                drawMenuBackground();

            for ( int itemIndex = 0; itemIndex < menuItems.length; itemIndex++ )
            {
                bitmapFont.setPalette( 0 );

                if ( itemIndex == menuCursor )
                {
                    drawSpriteOverlay( graphics, 0, firstRowY + itemIndex * 16 - 7, 320, 14,
                        16411947, menuFade );
                }
                else
                {
                    drawSpriteOverlay( graphics, 0, firstRowY + itemIndex * 16 - 7, 320, 14, 0,
                        20 );
                }

                // Items 1055 and 1056 get a suffix, string 1057 or 1058, chosen by audioEnabled
                // or vibrationEnabled. Item 1065 appends string 1062 + difficultyLevel.
                if ( menuItems[ itemIndex ] == 1055 )
                {
                    bitmapFont.drawString( graphics, getString(
                        menuItems[ itemIndex ] )
                            + " "
                            + ( ( audioEnabled ) ? getString( 1057 )
                                    : getString( 1058 ) ), 160,
                        firstRowY + itemIndex * 16, 3 );
                }
                else if ( menuItems[ itemIndex ] == 1056 )
                {
                    bitmapFont.drawString( graphics, getString(
                        menuItems[ itemIndex ] )
                            + " "
                            + ( ( vibrationEnabled ) ? getString( 1057 )
                                    : getString( 1058 ) ), 160,
                        firstRowY + itemIndex * 16, 3 );
                }
                else if ( menuItems[ itemIndex ] == 1065 )
                {
                    bitmapFont.drawString( graphics, getString(
                        menuItems[ itemIndex ] )
                            + " "
                            + getString( 1062 + difficultyLevel ), 160,
                        firstRowY + itemIndex * 16, 3 );
                }
                else
                {
                    bitmapFont.drawString( graphics, getString(
                        menuItems[ itemIndex ] ), 160, firstRowY + itemIndex * 16, 3 );
                }
            }

            redrawNeeded = false;
        }
        else
        {
            // Only the highlighted row is redrawn
            graphics.setClip( 0, firstRowY + menuCursor * 16 - 7, 320, 14 );
            drawMenuBackground();
            drawSpriteOverlay( graphics, 0, firstRowY + menuCursor * 16 - 7, 320, 14,
                16411947, menuFade );

            if ( menuItems[ menuCursor ] == 1055 )
            {
                bitmapFont.drawString( graphics, getString(
                    menuItems[ menuCursor ] )
                        + " "
                        + ( ( audioEnabled ) ? getString( 1057 )
                                : getString( 1058 ) ), 160,
                    firstRowY + menuCursor * 16, 3 );
            }
            else if ( menuItems[ menuCursor ] == 1056 )
            {
                bitmapFont.drawString( graphics, getString(
                    menuItems[ menuCursor ] )
                        + " "
                        + ( ( vibrationEnabled ) ? getString( 1057 )
                                : getString( 1058 ) ), 160,
                    firstRowY + menuCursor * 16, 3 );
            }
            else if ( menuItems[ menuCursor ] == 1065 )
            {
                bitmapFont.drawString( graphics, getString(
                    menuItems[ menuCursor ] )
                        + " "
                        + getString( 1062 + difficultyLevel ), 160,
                    firstRowY + menuCursor * 16, 3 );
            }
            else
            {
                bitmapFont.drawString( graphics, getString(
                    menuItems[ menuCursor ] ), 160, firstRowY
                        + menuCursor * 16, 3 );
            }
        }
    }

    private static void drawDifficultyMenu()
    {
        menuFade = bounce( menuFade, 55, 20 );

        int firstRowY = 120 - ( menuItems.length - 1 ) * 14 / 2;

        // Same scheme as drawOptionsMenu, with string 1066 as the title, but only redrawNeeded
        // triggers a full repaint.
        if ( redrawNeeded )
        {
            graphics.setClip( 0, 0, 320, 240 );
            drawMenuBackground();

            bitmapFont.drawString( graphics, getString( 1066 ), 160, 30,
                3 );

            for ( int i = 0; i < menuItems.length; i++ )
            {
                bitmapFont.setPalette( 0 );
                if ( i == menuCursor )
                {
                    drawSpriteOverlay( graphics, 0, firstRowY + i * 16 - 7, 320, 14,
                        16411947, menuFade );
                }
                else
                {
                    drawSpriteOverlay( graphics, 0, firstRowY + i * 16 - 7, 320, 14, 0,
                        20 );
                }

                bitmapFont.drawString( graphics, getString(
                    menuItems[ i ] ), 160, firstRowY + i * 16, 3 );
            }

            redrawNeeded = false;
        }
        else
        {
            graphics.setClip( 0, firstRowY + menuCursor * 16 - 7, 320, 14 );
            drawMenuBackground();

            drawSpriteOverlay( graphics, 0, firstRowY + menuCursor * 16 - 7, 320, 14,
                16411947, menuFade );
            bitmapFont.drawString( graphics, getString(
                menuItems[ menuCursor ] ), 160, firstRowY + menuCursor
                    * 16, 3 );
        }
    }

    private static void drawMenuList()
    {
        // The whole list is repainted every frame, unlike drawOptionsMenu and drawDifficultyMenu.
        drawMenuBackground();

        menuFade = bounce( menuFade, 55, 20 );

        int firstRowY = 120 - ( menuItems.length - 1 ) * 14 / 2;
        for ( int i = 0; i < menuItems.length; i++ )
        {
            bitmapFont.setPalette( 0 );
            drawSpriteOverlay( graphics, 0, firstRowY + i * 16 - 7, 320, 14, 0, 20 );

            if ( i == menuCursor )
            {
                drawSpriteOverlay( graphics, 0, firstRowY + i * 16 - 7, 320, 14,
                        16411947, menuFade );
            }

            bitmapFont
                    .drawString( graphics, getString( menuItems[ i ] ),
                            160, firstRowY + i * 16, 3 );
        }
    }

    private static void drawHighScores()
    {
        drawMenuBackground();
        fillRect( 0, 0, 5, 320, 20 );

        bitmapFont.setPalette( 2 );
        bitmapFont.drawString( graphics, getString( 1038 ), 160, 15, 3 );

        graphics.setClip( 0, 43, 320, 158 );

        for ( int i = 0; i < 9; i++ )
        {
            bitmapFont.setPalette( 0 );
            bitmapFont.drawString( graphics, getString( 1084 ) + " "
                    + ( i + 1 ), 33, listOffset + i * 22, 20 );

            bitmapFont.setPalette( 2 );
            bitmapFont.drawString( graphics, formatNumber( highScores[ i ] ), 287,
                    listOffset + i * 22, 24 );
        }
        // The clip is reset so the arrows at y 35 and 209 fall outside the row area. A listOffset of
        // 45 puts the first row just under the clip top, and 8 puts the ninth row at y 184. At
        // each end the matching arrow is hidden.
        graphics.setClip( 0, 0, 320, 240 );

        // Scroll arrows, animated unless their key is held
        if ( listOffset != 45 )
        {
            if ( ( isHeld( 1028 ) ) )
            {
                interfaceSprite.sprite.drawAnimation( graphics, 18, 0, 160,
                    35, 0, 0, 0 );
            }
            else
            {
                interfaceSprite.sprite.drawAnimation( graphics, 18,
                    frameCounter % interfaceSprite.sprite.frameCount( 18 ), 160,
                    35, 0, 0, 0 );
            }
        }

        if ( listOffset != 8 )
        {
            if ( ( isHeld( 2304 ) ) )
            {
                interfaceSprite.sprite.drawAnimation( graphics, 17, 0, 160,
                    209, 0, 0, 0 );
            }
            else
            {
                interfaceSprite.sprite.drawAnimation( graphics, 17,
                    frameCounter % interfaceSprite.sprite.frameCount( 17 ), 160,
                    209, 0, 0, 0 );
            }
        }
    }

    private static void drawPromptScreen()
    {
        // The background is drawn only on a full-repaint request, and this method does not clear
        // redrawNeeded. The text and both option rows are drawn every frame.
        if ( redrawNeeded )
        {
            if ( lastScreen == 6 )
                drawMenuBackground();
            else if ( ( lastScreen == 11 ) || ( lastScreen == 18 ) )
                drawOverlayTitle();
            else if ( lastScreen == 16 )
                drawMenuBackground();
        }

        bitmapFont.setPalette( 0 );
        bitmapFont.drawWrapped( graphics, getString( confirmTextId ),
            160, 96, 300, 33 );

        menuFade = bounce( menuFade, 55, 20 );

        // There are two options, strings 1031 and 1032, at y 108 and 124. yesNoCursor marks the
        // highlighted one.
        for ( int i = 0; i < 2; i++ )
        {
            drawSpriteOverlay( graphics, 0, 108 + i * 16 - 7, 320, 14, 0, 20 );

            if ( i == yesNoCursor )
            {
                drawSpriteOverlay( graphics, 0, 108 + i * 16 - 7, 320, 14, 16411947,
                        menuFade );
            }

            bitmapFont.drawString( graphics,
                    getString( 1031 + i ), 160, 108 + i * 16, 3 );
        }
    }

    private static void updateCatalogue()
    {
        boolean success = false;
        int sku = 0;

        if ( ( isJustPressed( 1028 ) ) )
            sku = 21;
        else if ( ( isJustPressed( 2304 ) ) )
            sku = 32;
        else if ( ( isJustPressed( 4112 ) ) )
            sku = 23;
        else if ( ( isJustPressed( 8256 ) ) )
            sku = 24;
        else if ( ( isJustPressed( 65536 ) ) )
            sku = 26;
        else if ( ( isJustPressed( 49184 ) ) )
            sku = 25;

        try
        {
            if ( ( success = Vas.reqSKU( sku ) ) )
                setScreen( 6 );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    // Record layout: 7 single-byte settings, 9 little-endian ints, one byte, one int (48 bytes)
    private static void saveProgress()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( "mum", true );

            int k = 0;

            saveBuffer[ k++ ] = ( byte ) ( ( moreGamesVisited ) ? 1 : 0 );
            saveBuffer[ k++ ] = ( byte ) ( ( vibrateOn ) ? 1 : 0 );
            // currentLevel keeps its sign through the byte cast, so -1 survives. loadProgress
            // reads it back without masking.
            saveBuffer[ k++ ] = ( byte ) ( currentLevel );
            saveBuffer[ k++ ] = ( byte ) ( difficultyLevel );
            saveBuffer[ k++ ] = ( byte ) ( ( hardModeUnlocked ) ? 1 : 0 );
            saveBuffer[ k++ ] = ( byte ) ( levelsUnlocked );
            saveBuffer[ k++ ] = ( byte ) ( ( vibrationEnabled ) ? 1 : 0 );

            for ( int j = 0; j < 9; j++ )
            {
                saveBuffer[ k++ ] = ( byte ) ( highScores[ j ] );
                saveBuffer[ k++ ] = ( byte ) ( highScores[ j ] >> 8 & 255 );
                saveBuffer[ k++ ] = ( byte ) ( highScores[ j ] >> 16 & 255 );
                saveBuffer[ k++ ] = ( byte ) ( highScores[ j ] >> 24 );
            }

            // heroLevel sits at offset 43 and gemCount at 44 to 47. These are the fixed
            // offsets loadProgress reads when tailOnly is set.
            saveBuffer[ k++ ] = ( byte ) ( heroLevel );

            saveBuffer[ k++ ] = ( byte ) ( gemCount );
            saveBuffer[ k++ ] = ( byte ) ( gemCount >> 8 & 255 );
            saveBuffer[ k++ ] = ( byte ) ( gemCount >> 16 & 255 );
            saveBuffer[ k ] = ( byte ) ( gemCount >> 24 );

            store.setRecord( 1, saveBuffer, 0, 48 );
        }
        catch ( Exception _ex )
        {
        }
    }

    private static void loadProgress( boolean tailOnly )
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( "mum", true );

            if ( store != null && store.getNumRecords() > 0 )
            {
                store.getRecord( 1, saveBuffer, 0 );

                int k = 0;

                // tailOnly restores only heroLevel and gemCount, leaving the settings and
                // scores untouched.
                if ( tailOnly )
                {
                    heroLevel = saveBuffer[ 43 ] & 255;
                    gemCount = ( saveBuffer[ 44 ] & 255 ) + ( ( saveBuffer[ 45 ] & 255 ) << 8 )
                            + ( ( saveBuffer[ 46 ] & 255 ) << 16 )
                            + ( ( saveBuffer[ 47 ] & 255 ) << 24 );

                }
                else
                {
                    // Fields are read in the order saveProgress writes them, and all byte fields
                    // except currentLevel are masked to 0..255. This branch stops after the
                    // scores, so bytes 43 to 47 are read only with tailOnly.
                    moreGamesVisited = ( saveBuffer[ k++ ] & 255 ) != 0;
                    vibrateOn = ( saveBuffer[ k++ ] & 255 ) != 0;
                    currentLevel = saveBuffer[ k++ ];
                    difficultyLevel = saveBuffer[ k++ ] & 255;
                    hardModeUnlocked = ( saveBuffer[ k++ ] & 255 ) != 0;
                    levelsUnlocked = saveBuffer[ k++ ] & 255;
                    vibrationEnabled = ( saveBuffer[ k++ ] & 255 ) != 0;

                    for ( int j = 0; j < 9; j++ )
                    {
                        highScores[ j ] = ( saveBuffer[ k++ ] & 255 )
                                + ( ( saveBuffer[ k++ ] & 255 ) << 8 )
                                + ( ( saveBuffer[ k++ ] & 255 ) << 16 )
                                + ( ( saveBuffer[ k++ ] & 255 ) << 24 );
                    }

                }

            }
            else
            {
                store.addRecord( saveBuffer, 0, 48 );
            }

            store.closeRecordStore();
        }
        catch ( Exception _ex )
        {
        }
    }

    private static void resetGame()
    {
        // lastCursor is lowered only while isPastFirstLevel() holds and the value is positive, so
        // this step never takes it below zero.
        if ( isPastFirstLevel() && ( lastCursor > 0 ) )
            --lastCursor;

        // -1 matches neither isLevel7Or8 nor isFlyingLevel.
        currentLevel = -1;
        heroLevel = 0;
        gemCount = 0;
        levelsUnlocked = 0;
        difficultyLevel = 1;
        hardModeUnlocked = false;

        for ( int j = 0; j < highScores.length; j++ )
        {
            highScores[ j ] = 0;
        }

        vibrationEnabled = true;
    }

    /**
     * Same as resetGame, except that hardModeUnlocked is left unchanged.
     */
    private static void resetSession()
    {
        if ( isPastFirstLevel() && ( lastCursor > 0 ) )
            --lastCursor;

        currentLevel = -1;
        heroLevel = 0;
        gemCount = 0;
        levelsUnlocked = 0;
        difficultyLevel = 1;

        for ( int i = 0; i < highScores.length; i++ )
        {
            highScores[ i ] = 0;
        }

        vibrationEnabled = true;
    }

    public static final boolean isFlyingLevel()
    {
        if ( 6 == currentLevel )
            return true;

        return false;
    }

    // Draws thick lines on the wrapping 352x264 back buffer, repeating them across the wrap edges
    static void drawWrappedLine( int startX, int startY, int endX, int endY, int thickness, int color )
    {
        int viewX = ( cameraX / 22 ) * 22;
        int viewY = ( cameraY / 22 ) * 22;

        int x1 = ( startX >> 8 ) - viewX;
        int y1 = ( startY >> 8 ) - viewY;

        // wrapX and wrapY are where the view origin lands inside the 352x264 buffer. For
        // example, cameraX 400 gives viewX 396 and wrapX 396 % 352 = 44.
        int wrapX = viewX % ( 64 * 5 + 32 );
        int wrapY = viewY % ( 48 * 5 + 24 );

        x1 += wrapX;
        y1 += wrapY;

        int x2 = x1 + ( endX - startX >> 8 );
        int y2 = y1 + ( endY - startY >> 8 );

        frontGraphics.setColor( color );
        frontGraphics.setClip( wrapX, wrapY, 64 * 5 + 32 - wrapX, 48 * 5 + 24 - wrapY );

        for ( int i = 0; i < thickness; i++ )
        {
            frontGraphics.drawLine( x1 + i, y1 + i / 2, x2 + i, y2 + i / 2 );
        }

        // The part beyond the right edge is drawn again 352 px to the left, in the strip left of
        // wrapX.
        if ( x1 > 64 * 5 + 32 - wrapX || x2 > 64 * 5 + 32 - wrapX )
        {
            frontGraphics.setClip( 0, wrapY, wrapX, 48 * 5 + 24 - wrapY );

            for ( int i = 0; i < thickness; i++ )
            {
                frontGraphics.drawLine( x1 + i - 64 * 5 - 32, y1 + i / 2, x2 + i - 64 * 5 - 32, y2 + i / 2 );
            }

            if ( y1 > 48 * 5 + 24 - wrapY || y2 > 48 * 5 + 24 - wrapY )
            {
                frontGraphics.setClip( 0, 0, wrapX, wrapY );

                for ( int i = 0; i < thickness; i++ )
                {
                    frontGraphics.drawLine( x1 + i - 64 * 5 - 32, y1 + i / 2 - 48 * 5 - 24, x2 + i - 64 * 5 - 32, y2 + i / 2 - 48 * 5 - 24 );
                }
            }
        }

        // A line past the bottom edge gets a copy 264 px up, in the band above wrapY.
        if ( y1 > 48 * 5 + 24 - wrapY || y2 > 48 * 5 + 24 - wrapY )
        {
            frontGraphics.setClip( wrapX, 0, 64 * 5 + 32 - wrapX, wrapY );

            for ( int i = 0; i < thickness; i++ )
            {
                frontGraphics.drawLine( x1 + i, y1 + i / 2 - 48 * 5 - 24, x2 + i, y2
                        + i / 2 - 48 * 5 - 24 );
            }
        }
        frontGraphics.setClip( 0, 0, 64 * 5 + 32, 48 * 5 + 24 );
    }

    // Values from 10000 up get their digits grouped in threes
    private static String formatNumber( int value )
    {
        String separator = " ";
        String result = "";
        int abs = value;
        if ( value <= 0 )
            abs = -abs;

        if ( abs < 10000 )
        {
            String text = "" + abs;
            if ( value < 0 )
                text = "-" + text;
            return text;
        }

        int digits = 0;
        do
        {
            if ( digits == 3 )
            {
                result = separator + result;
                digits = 0;
            }
            result = "" + abs % 10 + result;
            digits++;
        }
        while ( ( abs /= 10 ) > 0 );

        if ( value < 0 )
            result = "-" + result;
        return result;
    }

    private static void loadSounds()
    {
        try
        {
            DataInputStream stream = new DataInputStream( openCompressedResource( "/sound" ) );
            int count = stream.readUnsignedByte();
            playerPool = new Player[ count ];
            sampleBuffers = new byte[ count ][];

            for ( int i = 0; i < count; i++ )
            {
                int length = stream.readInt();
                sampleBuffers[ i ] = new byte[ length ];
                stream.read( sampleBuffers[ i ], 0, length );
            }
            stream.close();

            // Only some of the sounds get a player up front
            for ( int i = 0; i < count; i++ )
            {
                // Players are made for indices 12, 14, 15, 17 and 18. Other slots of playerPool stay
                // null while their bytes stay in sampleBuffers.
                if ( i == 15 || i == 18 || i == 14 || i == -1 || i == 17 || i == 12 )
                {
                    ByteArrayInputStream input = new ByteArrayInputStream( sampleBuffers[ i ] );
                    playerPool[ i ] = Manager.createPlayer( input, "audio/x-wav" );
                }
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }


	public static void reset() {
		extraFlags = -2;
	}

	private static void updateStates(int id, Sprite sprite) {
		if (!bloodEnabled) {
			if (id == 0) {
				for (int i = 0; i < sprite.paletteColours.length; i++) {
					sprite.paletteColours[i][0] = sprite.paletteColours[i][3];
					sprite.paletteColours[i][1] = sprite.paletteColours[i][4];
				}
			} else if (id == 8) {
				for (int i = 0; i < sprite.paletteColours.length; i++) {
					sprite.paletteColours[i][0] = sprite.paletteColours[i][3];
					sprite.paletteColours[i][1] = sprite.paletteColours[i][4];
				}
			} else if (id == 9) {
				for (int i = 0; i < sprite.paletteColours.length; i++) {
					sprite.paletteColours[i][0] = sprite.paletteColours[i][1];
				}
			}
		}
	}

	/**
	 * Tracks below 12 are MIDI on bgmPlayer; 12 and up are WAV on sfxPlayer. A running
	 * (Player.STARTED) track with an equal or lower number blocks the request. Errors are printed
	 * and dropped.
	 */
	public static void playTrack(int pTrack) {
		if (!audioEnabled) return;
		if (pTrack < 0) return;

		try {
			if (pTrack < 12) {
				if (sampleBuffers[pTrack] == null) {
					return;
				} else if (bgmPlayer != null && bgmPlayer.getState() == Player.STARTED && midiTrack <= pTrack) {
					return;
				}

				if (midiTrack != pTrack) {
					if (bgmPlayer != null) {
						stopMidi();
					}

					bgmPlayer = Manager.createPlayer(new ByteArrayInputStream(sampleBuffers[pTrack]), "audio/midi");
					bgmPlayer.prefetch();
					bgmPlayer.realize();
				} else {
					bgmPlayer.stop();
				}

				if (pTrack == 9 || pTrack == 2) {
					bgmPlayer.setLoopCount(-1);
				}

				bgmPlayer.start();
				midiTrack = pTrack;
			} else {
				if (sampleBuffers[pTrack] == null) {
					return;
				} else if (bgmPlayer != null && bgmPlayer.getState() == Player.STARTED && midiTrack <= pTrack) {
					return;
				} else if (sampleBuffers[pTrack] == null || (sfxPlayer != null && sfxPlayer.getState() == Player.STARTED && sfxTrack < pTrack)) {
					return;
				} else if (sfxTrack == pTrack && sfxPlayer.getState() == Player.STARTED) {
					return;
				}

				if (midiTrack != pTrack) {
					if (sfxPlayer != null) {
						stopSfx();
					}

					// these samples come from the preloaded player pool
					if (pTrack != 15 &&
							pTrack != 18 &&
							pTrack != 14 &&
							pTrack != -1 &&
							pTrack != 17 &&
							pTrack != 12) {
						sfxPlayer = Manager.createPlayer(new ByteArrayInputStream(sampleBuffers[pTrack]), "audio/x-wav");
					} else {
						sfxPlayer = playerPool[pTrack];
					}

					sfxPlayer.prefetch();
					sfxPlayer.realize();
				} else {
					sfxPlayer.stop();
				}

				sfxPlayer.start();
				sfxTrack = pTrack;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int stopMidi() {
		try {
			if (bgmPlayer == null) {
				return -1;
			}
			bgmPlayer.stop();
			bgmPlayer.deallocate();
			bgmPlayer.close();
			bgmPlayer = null;
			midiTrack = -1;
		} catch (Exception e) {
		}

		return -1;
	}

	private static int stopSfx() {
		try {
			if (sfxPlayer == null) {
				return -1;
			} else if (sfxTrack != 15 &&
					sfxTrack != 18 &&
					sfxTrack != 14 &&
					sfxTrack != -1 &&
					sfxTrack != 17 &&
					sfxTrack != 12) {
				sfxPlayer.stop();
				sfxPlayer.deallocate();
				sfxPlayer.close();
				sfxPlayer = null;
				sfxTrack = -1;
			} else {
				sfxPlayer.stop();
			}
		} catch (Exception e) {
		}

		return -1;
	}

	private static void playPending() {
		if (pendingTrack >= 0) {
			playTrack(pendingTrack);
			pendingTrack = -1;
		}
	}

	private static int readByte() {
		if (inputPos == inputLength) {
			return 255;
		} else {
			return inputBuffer[inputPos++] & 255;
		}
	}

	private static int decodeBit(int index) {
		long bound = (range >> 11) * probabilities[index];
		if (codeValue < bound) {
			range = bound;
			int step = 2048 - probabilities[index];
			probabilities[index] = (short) (probabilities[index] + (step >> 5));
			if (range < 16777216L) {
				codeValue = codeValue << 8 | readByte();
				range <<= 8;
			}

			return 0;
		} else {
			range -= bound;
			codeValue -= bound;
			probabilities[index] = (short) (probabilities[index] - (probabilities[index] >> 5));
			if (range < 16777216L) {
				codeValue = codeValue << 8 | readByte();
				range <<= 8;
			}

			return 1;
		}
	}

	private static int decodeTree(int base, int bits) {
		int sym = 1;

		for (int k = bits; k > 0; --k) {
			sym = (sym << 1) + decodeBit(base + sym);
		}

		return sym - (1 << bits);
	}

	private static int decodeLength(int base, int posState) {
		if (decodeBit(base) == 0) {
			return decodeTree(base + 2 + (posState << 3), 3);
		} else if (decodeBit(base + 1) == 0) {
			return 8 + decodeTree(base + 130 + (posState << 3), 3);
		} else {
			return 16 + decodeTree(base + 258, 8);
		}
	}

	private static int decodeReverse(int base, int bits) {
		int sym = 1;
		int result = 0;

		for (int k = 0; k < bits; ++k) {
			int bit = decodeBit(base + sym);
			sym = (sym << 1) + bit;
			result |= bit << k;
		}

		return result;
	}

	// LZMA decoder: a 13-byte header (properties and unpacked size) followed by the range-coded data
	private static void decompress(byte[] input) {
		byte[] header = new byte[13];
		byte[] payload = new byte[input.length - 13];
		System.arraycopy(input, 0, header, 0, 13);
		System.arraycopy(input, 13, payload, 0, payload.length);
		int[] props = new int[5];

		int outLength;
		for (outLength = 0; outLength < 5; ++outLength) {
			props[outLength] = header[outLength] & 255;
		}

		outLength = 0;

		for (int majorCount = 0; majorCount < 4; ++majorCount) {
			outLength += (header[majorCount + 5] & 255) << (majorCount << 3);
		}

		int d = props[0];
		int majorCount = 0;

		while (d >= 45) {
			++majorCount;
			d -= 45;
		}

		int minorCount;
		for (minorCount = 0; d >= 9; ++minorCount) {
			d -= 9;
		}

		int lcBits = d;
		int numProbs = 1846 + (768 << lcBits + minorCount);
		outputBuffer = new byte[outLength];
		probabilities = new short[numProbs];
		int outSize = outLength;
		int pb = majorCount;
		int lp = minorCount;
		int lc = lcBits;
		byte[] data = payload;
		int tableBytes = numProbs << 1;
		int tableLength = 1846 + (768 << lcBits + minorCount);
		int inLen = data.length;
		short[] probs = probabilities;
		byte state = 0;
		byte matchFlag = 0;
		byte prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int posMask = (1 << pb) - 1;
		int lpMask = (1 << lp) - 1;
		byte spare = 0;
		if (tableBytes >= tableLength << 1) {
			for (int i = 0; i < tableLength; ++i) {
				probs[i] = 1024;
			}

			int srcLength = inLen;
			byte[] src = data;
			inputBuffer = src;
			inputLength = srcLength;
			inputPos = 0;
			codeValue = 0L;
			range = 4294967295L;

			for (int k = 0; k < 5; ++k) {
				codeValue = codeValue << 8 | readByte();
			}

			while (outPos < outSize) {
				int posBit = outPos & posMask;
				if (decodeBit(0 + (state << 4) + posBit) == 0) {
					int base = 1846
							+ 768
							* (
							((outPos & lpMask) << lc)
									+ ((prevByte & 255) >> 8 - lc)
					);

					if (state < 4) {
						state = 0;
					} else if (state < 10) {
						state = (byte) (state - 3);
					} else {
						state = (byte) (state - 6);
					}

					if (matchFlag != 0) {
						byte matchByte = outputBuffer[outPos - rep0];
						int probIdx = base;
						int sym = 1;

						do {
							int matchBit = matchByte >> 7 & 1;
							matchByte = (byte) (matchByte << 1);
							int bit = decodeBit(probIdx + (matchBit + 1 << 8) + sym);
							sym = sym << 1 | bit;

							if (matchBit != bit) {
								for (; sym < 256; sym = sym << 1 | decodeBit(probIdx + sym)) {
								}
								break;
							}
						} while (sym < 256);

						prevByte = (byte) (sym & 255);
						matchFlag = 0;
					} else {
						int probIdx = base;
						int symbol = 1;

						int bit;
						do {
							bit = decodeBit(probIdx + symbol);
							symbol = symbol << 1 | bit;
						} while (symbol < 256);

						prevByte = (byte) (symbol & 255);
					}

					outputBuffer[outPos++] = prevByte;
				} else {
					matchFlag = 1;
					int len;
					if (decodeBit(state + 192) == 1) {
						if (decodeBit(state + 204) == 0) {
							if (decodeBit(240 + (state << 4) + posBit) == 0) {
								state = (byte) (state < 7 ? 9 : 11);
								prevByte = (byte) (outputBuffer[outPos - rep0] & 255);
								outputBuffer[outPos++] = prevByte;
								continue;
							}
						} else {
							int tmp;
							if (decodeBit(state + 216) == 0) {
								tmp = rep1;
							} else {
								if (decodeBit(state + 228) == 0) {
									tmp = rep2;
								} else {
									tmp = rep3;
									rep3 = rep2;
								}

								rep2 = rep1;
							}

							rep1 = rep0;
							rep0 = tmp;
						}

						len = decodeLength(1332, posBit);
						state = (byte) (state < 7 ? 8 : 11);
					} else {
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						state = (byte) (state < 7 ? 7 : 10);
						len = decodeLength(818, posBit);
						int slot;
						if ((slot = decodeTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
							int numBits = (slot >> 1) - 1;
							int dist = (2 | slot & 1) << numBits;
							if (slot < 14) {
								rep0 = dist + decodeReverse(dist + 688 - slot - 1, numBits);
							} else {
								int directBits = numBits - 4;
								long rangeTmp = range;
								long codeTmp = codeValue;
								int direct = 0;

								for (int k = directBits; k > 0; --k) {
									rangeTmp >>= 1;
									direct <<= 1;
									if (codeTmp >= rangeTmp) {
										codeTmp -= rangeTmp;
										direct |= 1;
									}

									if (rangeTmp < 16777216L) {
										rangeTmp <<= 8;
										codeTmp = codeTmp << 8 | readByte();
									}
								}

								// decodeReverse reads the static range and codeValue, so the local
								// copies must be written back first.
								range = rangeTmp;
								codeValue = codeTmp;
								int alignBase;
								rep0 = (alignBase = dist + (direct << 4)) + decodeReverse(802, 4);
							}
						} else {
							rep0 = slot;
						}

						++rep0;
					}

					len += 2;

					do {
						prevByte = (byte) (outputBuffer[outPos - rep0] & 255);
						outputBuffer[outPos++] = prevByte;
					} while (--len > 0 && outPos < outSize);
				}
			}
		}

		probabilities = null;
		inputBuffer = null;
		System.gc();
	}

	private static InputStream openCompressedResource(String name) {
		try {
			DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(name));
			byte[] compressed = new byte[in.readInt()];
			in.readFully(compressed);
			in.close();
			decompress(compressed);
			ByteArrayInputStream out = new ByteArrayInputStream(outputBuffer);
			outputBuffer = null;
			return out;
		} catch (Exception e) {
			return null;
		}
	}

    // Called as GameCanvas.hideSprite by script event 3: the level object with that id goes away
    // the way removeSprite takes objects out, so a checkpoint keeps it gone.
    static void hideSprite(int id) {
        removeSprite(findSprite(id));
    }

    // The hurt portrait shows while the player's health is down to a quarter or less.
    private static boolean isHeroHurt() {
        return Sprite2.player != null && Sprite2.player.health * 4 <= GameStats.maxHealth;
    }

    // Level 6 is seen from above, so actors of one layer are drawn in row order there.
    private static boolean useRowOrder() {
        return isFlyingLevel();
    }

    // A level object that is no longer alive is hidden, and updateActors takes it out.
    private static boolean isHidden(Sprite2 actor) {
        return !actor.isAlive();
    }

    // The stream readers throw what this returns, so they need no throws clause.
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }
}
