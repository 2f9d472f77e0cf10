import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Game canvas: holds the game's static state and runs its own thread.
final class GameCanvas extends Canvas implements Runnable {
    private static byte[] gridSizes = new byte[]{(byte) 4, (byte) 4, (byte) 5, (byte) 4, (byte) 6, (byte) 4, (byte) 5, (byte) 5, (byte) 7, (byte) 4, (byte) 6, (byte) 5, (byte) 7, (byte) 5, (byte) 6, (byte) 6};
    private static int gridSize = 4;
    private static int frameRate = 15;
    private static int listLength = 35;
    private static int bestScore2 = 0;
    private static int menuIndex = 0;
    private static int cursorIndex = 0;
    private static boolean ready = false;
    private static DataInputStream dataStream;
    private static String[] textTable;
    private static int eventArg;
    private static int eventOpcode;
    private static int pendingState = -1;
    /**
     * This is the same array object as DataTables.shortTable, so writes through either name are
     * seen by both.
     */
    private static short[] shortTable = DataTables.shortTable;
    private static short[] mainMenuIds = new short[]{(short) 1018, (short) 1014, (short) 1023, (short) 1024, (short) 1015, (short) 1026};
    /**
     * This is mainMenuIds without its second entry, so the indexes of the two arrays differ from
     * index 1 onward.
     */
    private static short[] animIndexes = new short[]{(short) 1018, (short) 1023, (short) 1024, (short) 1015, (short) 1026};
    /**
     * This equals defaultSpawnTable with one extra entry at index 3, which is the slot the
     * constructor overwrites for some device variants.
     */
    private static short[] altSpawnTable = new short[]{(short) 1037, (short) 1022, (short) 1059, (short) 1027, (short) 1023, (short) 1024, (short) 1038, (short) 1025, (short) 1026};
    private static short[] defaultSpawnTable = new short[]{(short) 1037, (short) 1022, (short) 1059, (short) 1023, (short) 1024, (short) 1038, (short) 1025, (short) 1026};
    private static short[] glyphKerning = new short[]{(short) 1055, (short) 1056, (short) 1065, (short) 1078};
    private static short[] angleTable = new short[]{(short) 1060};
    private static short[] bonusIds = new short[]{(short) 1062, (short) 1063, (short) 1064};
    static int screenState = 0;
    private static int screenParam;
    private static int lastScreen;
    private static int screenTimer;
    private static boolean screenChanged;
    static boolean flagA6 = true;
    static boolean flagB2 = true;
    private static String[] labelTexts;
    private static String[] helpTexts;
    private static String[] dialogText;
    static Graphics graphics;
    static Sprite[] spriteSheets = new Sprite[64];
    private static Sprite cameraTarget;
    static Sprite2 activeLayer;
    private static Sprite2 cameraTarget2;
    private static Sprite activeTileSet;
    private static boolean flagF3;
    private static boolean paused = false;
    private static boolean isInitialized = false;
    /**
     * It is volatile so a write made by one thread is seen by the other without locking.
     */
    private static volatile boolean painting = false;
    static int cameraMode;
    static int frameCounter = 1;
    public static int cameraX;
    public static int cameraY;
    private static Sprite[] layerSprites;
    private static byte[][] frameData;
    private static byte[] flipBits;
    private static byte[][] animTable;
    public static int[] cellIndices;
    public static int[] mapHeights;
    private static int[] sfxOffsets;
    private static int mapType;
    private static byte[] mapData;
    private static byte[] colorData;
    public static boolean cameraLocked;
    public static int mapColumns;
    public static int mapRows;
    private static int backdropX;
    private static int backdropY;
    private static int previousState;
    private static int bonusPoints;
    private static int comboCount;
    private static int choiceLock;
    private static int viewOffsetX;
    private static int viewOffsetY;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int kills;
    public static int deaths;
    static int[] columnOffsets = new int[4];
    static int[] rowOffsets = new int[4];
    static Sprite2 currentSprite;
    static int frameIndex;
    private static long elapsedMillis2;
    private static Sprite2[] sprites;
    private static int spriteCount;
    public static Sprite2[] activeActors = new Sprite2[150];
    public static int activeCount;
    private static Sprite2[] actorPool = new Sprite2[100];
    private static int poolCount;
    public static ActorSprite[] particles = new ActorSprite[50];
    public static int actorCount;
    private static int gameState = -1;
    private static int cursorRow;
    static int gold = 0;
    static int gemCount;
    static int facing = 1;
    private static boolean hasFlagSet;
    private static short[] activeSpawnTable;
    private static int menuCursor;
    private static int lastCursor = -1;
    private static int nextStep = 1;
    private static short[] subMenuIds;
    static int animPhase;
    private static int fadeStart;
    private static int fadeMode;
    private static int fadeLevel2;
    static int fadeTimer = 0;
    static int delayFrames;
    private static int bottomRightTextId = -1;
    private static int bottomLeftTextId = -1;
    private static int blockCount;
    private static int blockCountMax;
    private static boolean fading;
    private static int dragStartX;
    private static int dragStartY;
    public static long elapsedMillis;
    private static long frameDelta;
    /**
     * 983055 is 0xF000F, so bits 0 to 3 and 16 to 19 start set.
     */
    static int dirtyFlags = 983055;
    private static int saveSlot = 0;
    private static int saveFlags;
    private static int[] mixBuffer;
    private static int[][] bonusTable;
    private static int savedSpriteCount;
    private static int bestScore3;
    private static short[] keyBuffer = new short[500];
    private static int keyBufferPos = -1;
    private static int keyCount;
    private static short[] orderList = new short[500];
    private static boolean gameOver;
    private static boolean vibrateOn;
    /**
     * Seeded from the clock, so each run produces a different sequence.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * The values rise from 0 to 256 across 11 entries, so 256 is the top of the scale.
     */
    private static int[] curveTable = new int[]{0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
    private static long[] keyDownTime = new long[22];
    private static long[] keyHoldTime = new long[22];
    private static int keysReleased;
    private static int keysPressed;
    private static int heldNow = 0;
    private static int heldPrev = 0;
    public static int animTick = 0;
    private static int hintIndex = 0;
    private static int hintTimer;
    private static int hintCount;
    private static boolean exitRequested;
    private static int[] fadeFrom = new int[2];
    private static int[] fadeTo = new int[2];
    private static int[] fadeStep = new int[2];
    private static int[] fadeValue = new int[2];
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static Image frontImage;
    private static Graphics frontGraphics;
    private static boolean actorsDirty;
    private static Sprite hudSprite;
    private static Sprite2 cursorLayer;
    static int animState;
    static int avgY;
    static int averageCount;
    private static int blinkTick;
    private static Sprite2 lockSprite;
    private static byte[] dialogData;
    private static boolean scrolling;
    private static boolean gameOver2;
    private static int nextState;
    private static int taskOffset;
    private static int hitCount;
    private static int missCount;
    private static int comboStreak;
    private static int shakeAmount;
    private static int camX;
    private static int camY;
    private static int moveTargetX;
    private static int moveTargetY;
    private static int beatTimer;
    static Sprite2[] staticActors;
    private static int[] animBases;
    private static int cursorTick;
    static int cameraTop;
    static int animFrame;
    static int bestScore;
    static int cameraRight = 0;
    private static int panelHeight = 50;
    static int activeOption = -1;
    /**
     * With listLength 35 this is 240 - 8400 / 320 = 240 - 26 = 214, because integer division drops
     * the .25.
     */
    private static int panelY = 240 - ((240 * listLength) / 320);
    private static int menuFade = 20;
    private static boolean menuDirty;
    private static boolean decoded = true;
    private static int highlightRow = -1;
    private static int highlightRow2;
    private static int choiceHold;
    private static String lastText;
    static int flashTimer;
    static Sprite2 hudLayer;
    static Sprite2[] bossSprites;
    private static int flashTimer2;
    private static int fadeWidth;
    private static int ammo;
    private static int deathCount;
    private static int energy;
    private static long gameTimeMillis;
    private static int coinCount;
    private static boolean timerRunning;
    private static int queuedAction = -1;
    private static String digitBuffer = "";
    private static int[] digits = new int[32];
    private static boolean digitsReady = false;
    public static int cursorPos;
    private static int dialogLines;
    private static String[] cheatCodes = new String[]{"0", "1", "2", "3", "37", "79", "78", "46", "38"};
    private static int dialogPos;
    private static int dialogCount;
    private static boolean beatRound;
    private static long demoTimeMillis;
    private static boolean boardReady;
    private static int gameStage;
    private static int selectCount;
    private static Sprite2 bannerA;
    private static Sprite2 bannerB;
    private static Sprite2 bannerC;
    private static Sprite2 bannerD;
    private static int boardState;
    private static byte[] boardCells;
    private static boolean[] visited;
    private static int blinkTimer;
    private static int blinkPhase;
    private static int prevRow;
    private static int prevCol;
    private static int[] chainCounts;
    private static int pathLength;
    private static byte[] paletteBytes;
    private static int boardWidth = 6;
    private static int boardHeight = 4;
    private static int cellWidth = 20;
    private static int boardOriginX = 41;
    private static int boardOriginY = 83;
    private static int cursorX;
    private static int cursorY;
    private static int cursorMask;
    private static boolean animatingPiece;
    private static int pathState;
    private static boolean hintShown = false;
    private static int recordIndex;
    private static int recordCount = 0;
    private static int recordStart = 0;
    private static int recordEnd;
    private static boolean isReplaying;
    private static int nextSpawnDelay;
    private static int lastSpawnTime;
    private static int[] rankingTable;
    private static String creditsText;
    private static int creditsLimit = 0;
    private static int creditsY = 0;
    private static int creditsSpeed = 2;
    private static int maxCount = 5;
    private static int listOffset;
    private static int[] highScores;
    private static int focusTarget = -1;
    private static byte[] saveBuffer = new byte[48];
    private static int[][] gridLayout;
    private static int gridOffsetX;
    private static int gridOffsetY = 10;
    private static int[][] gridCells;
    private static int costMultiplier;
    private static boolean audioEnabled;
    private static Player bgmPlayer;
    private static Player sfxPlayer;
    private static Player[] playerPool;
    private static byte[][] sampleBuffers;
    private static boolean isPlayingSfx;
    /**
     * A negative value means no track, because hideNotify checks for one only when this is zero or
     * more.
     */
    private static int midiTrack = -1;
    private static int pendingBgm = -1;
    private static int pendingTrack = -1;
    private static byte[] inputBuffer;
    private static int inputLength;
    private static long range;
    private static long lastFrameMillis;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] levelTiles;
    private static int levelSize = 10;
    public static int extraFlags;

    /**
     * The game thread is started before DeviceSupport.setup, so run() may begin before setup has
     * completed and must not rely on it.
     */
    GameCanvas() {
        setFullScreenMode(true);
        new Thread(this).start();
        DeviceSupport.setup(GloftMUM3.instance, this, 320, 240);
        if (DeviceSupport.hasFeature()) {
            switch (DeviceSupport.getVariant()) {
                case 1:
                    // Only slot 3 of altSpawnTable varies by device variant; any other variant
                    // keeps the built-in value.
                    altSpawnTable[3] = (short) 1088;
                    break;
                case 2:
                    altSpawnTable[3] = (short) 1087;
                    break;
            }
        }
    }

    /**
     * The paused flag makes a repeated hide a no-op until showNotify clears it.
     */
    protected final void hideNotify() {
        if (paused) {
            return;
        }
        // Keys are cleared on hide and again on show, so nothing registered before the
        // interruption carries over.
        clearKeys();
        paused = true;
        if (midiTrack >= 0) {
            // bgmPlayer is copied to a local so the null check and getState act on the same
            // reference.
            Player player = bgmPlayer;
            // 400 is Player.STARTED: remember the playing track so it can resume later
            if (player != null && player.getState() == 400) {
                // The track is saved before stopMidi, so showNotify can start it again through
                // playPending.
                pendingTrack = midiTrack;
                stopMidi();
            }
        }
    }

    /**
     * Without an earlier hideNotify, paused is false and this returns, so no music restarts on a
     * first show.
     */
    protected final void showNotify() {
        if (!paused) {
            return;
        }
        clearKeys();
        flagB2 = true;
        decoded = true;
        // Music resumes here only if the last screen was not 11 or 18 and the current one is not
        // 5, 9, 11 or 18. Screens 5 and 9 decide for themselves in the switch below.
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
                nextStep = 1;
                break;
            case 5:
                // With bottom-left text 1019, screen 5 moves to screen 11 instead of resuming
                // music, which matches the check that keeps music off when the last screen was 11.
                if (bottomLeftTextId == 1019) {
                    setScreen(11);
                    break;
                }
                playPending();
                break;
            case 9:
                if (bottomLeftTextId == 1019) {
                    // Screen 9 does the same, moving to screen 18.
                    setScreen(18);
                } else {
                    playPending();
                }
                // This check runs whichever branch above was taken, so stage 3 drops back to stage
                // 2 with the hint reset whenever dialogPos has reached 10.
                if (gameStage == 3 && dialogPos >= 10) {
                    hintShown = false;
                    gameStage = 2;
                    break;
                }
                break;
        }
        // paused is cleared only after all resume handling, so a hideNotify that comes afterwards
        // can pause again.
        paused = false;
    }
}
