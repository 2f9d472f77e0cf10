import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {

    // Width and height pairs of the pipe board, indexed by (dialogPos - 10)
    private static byte[] gridSizes = {4, 4, 5, 4, 6, 4, 5, 5, 7, 4, 6, 5, 7, 5, 6, 6};
    private static int defaultSpacing = 4;

    private static DataInputStream dataStream;
    private static String[] stringTable;

    private static int pendingState;

    private static short[] shortTable;
    private static short[] altSpawnTable;
    private static short[] defaultSpawnTable;
    private static short[] spareShorts;
    private static short[] stageShorts;
    private static short[] waveShorts;

    static int screenState;

    private static int nextState;

    static boolean optionFlag;
    static boolean stateChanged;

    private static String[] labelTexts;
    private static String[] helpTexts;
    private static String[] dialogText;

    static javax.microedition.lcdui.Graphics graphics;

    private static Sprite cameraTarget;

    static Sprite2 activeLayer;

    private static Sprite2 cameraTarget2;

    private static Sprite activeTileSet;

    private static boolean paused;
    private static boolean resumed;

    static int frameCounter;
    static int cameraMode;

    private static byte[][] frameData;
    private static byte[] flipBits;

    public static int[] colorTable;

    private static byte[] mapData;
    private static byte[] colorData;

    public static boolean cameraLocked;
    public static int cameraX;
    public static int cameraY;
    private static int previousState;
    private static int endTime;
    private static int bonusPoints;
    private static int comboCount;
    public static int kills;
    public static int deaths;
    public static int cameraMinX;
    public static int cameraMinY;

    static Sprite2 currentSprite;
    static int frameIndex;
    private static Sprite2[] sprites;
    private static int spriteCount;

    public static Sprite2[] activeActors;
    public static int activeCount;

    private static Sprite2[] actorPool;
    private static int poolCount;

    public static ActorSprite[] particles;
    public static int actorCount;

    private static int gameState;
    private static int cursorRow;

    static int gemCount;

    private static short[] activeSpawnTable;

    static int tickCount;

    private static int fadeStart;
    private static int fadeMode;

    static int delayFrames;

    private static int anchorY;
    private static int anchorX;

    private static int blockCount;
    private static int blockCountMax;
    private static boolean fading;
    private static int dragStartX;
    private static int dragStartY;

    public static long elapsedMillis;

    static int dirtyFlags;
    private static int saveSlot;

    private static int[] mixBuffer;
    private static int[][] bonusTable;
    private static int savedObjectCount;
    private static int savedKeyCount;
    private static short[] keyBuffer;
    private static int savedSpriteCount;
    private static int keyCount;
    private static short[] orderList;

    public static int scrollOffset;
    static int areaWidth;
    static int areaHeight;
    static int areaIndex;

    private static int cursorTick;

    static int cameraTop;
    static int animFrame;
    static int bestScore;
    static int lineCount;
    private static int panelHeight;
    static int activeOption;

    private static boolean bounceDir;
    private static boolean decoded;

    private static int textWidth;
    private static int scrollX;

    private static String lastText;

    static int flashTimer;

    static Sprite2[] bossSprites;

    private static int scoreCounter;

    private static int bottomRightTextId;

    private static int energy;

    private static int queuedAction;

    private static String digitBuffer;

    private static int[] digits;

    private static boolean digitsReady;

    public static int cheatFlags;

    private static int dialogLines;
    private static String[] cheatCodes;

    private static int dialogPos;

    private static boolean boardReady;

    private static int gameStage;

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

    private static int boardWidth;
    private static int boardHeight;
    private static int cellWidth;
    private static int boardOriginX;
    private static int boardOriginY;

    private static int[] rankingTable;

    public static int extraFlags;

    static void activateObject(int key) {
        Sprite2 object;
        if ((object = findObjectByKey(key)) != null) {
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
        // Anchors are MIDP values: 17 is TOP|HCENTER, 3 is VCENTER|HCENTER, 36 is BOTTOM|LEFT and
        // 40 is BOTTOM|RIGHT. Any other layout draws at 0,0 with anchor 0.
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
        if (pendingState == 0) {
            // The palette steps 8, 7, 6 over cursorTick 0 to 8 and then drops to 0.
            if (cursorTick < 9) {
                cameraTarget.setPalette(8 - cursorTick / 3);
            } else if (cursorTick >= 9) {
                cameraTarget.setPalette(0);
            }
        }
        cameraTarget.drawWrapped(graphics, getString(id), x, y, 312, anchor);
    }

    // Reveals the text word by word inside a clipped box and waits for a page turn when the box is full
    private static void drawTypedText(String string, int x, int y, int wrapWidth, int width, int height) {
        // The text is finished when the end of the string is reached or bestScore has reached
        // panelHeight. Either case marks the text done and stops the page-turn wait.
        if (animFrame >= string.length() - 1 || bestScore >= panelHeight) {
            bestScore = panelHeight;
            pendingState = -1;
            activeOption = -1;
        } else {
            int nextPageLength = 3;
            // This finds how far the next word reaches. A word ends just before a space, '/', '-'
            // or newline, or includes the final character. For example, with "ab cd" and animFrame
            // 0, the word length is 2.
            for (int i = animFrame + 1; i < string.length(); i++) {
                char ch;
                if ((ch = string.charAt(i)) != ' ' && ch != '/' && ch != '-' && ch != '\n'
                        && i != string.length() - 1) {
                } else {
                    nextPageLength = i - animFrame;
                    if (i == string.length() - 1)
                        nextPageLength = i - animFrame + 1;
                    break;
                }
            }
            // activeOption -1 means text is still being revealed, 0 means the box is full and
            // waiting, and 1 means a page turn was requested.
            if (activeOption < 0) {
                animFrame += nextPageLength;
                if (animFrame > string.length() - 1) {
                    animFrame = string.length();
                }
                // If the new word makes the page taller than the box minus 6 px, the word is taken
                // back and the box waits for a page turn.
                if (cameraTarget.wrappedHeight(string.substring(cameraTop, animFrame), wrapWidth) > height - 6) {
                    activeOption = 0;
                    animFrame -= nextPageLength;
                }
            } else if (activeOption == 1) {
                activeOption = -1;
                // The new page starts one character after the break that ended the old one.
                cameraTop = ++animFrame;
                if (animFrame >= string.length()) {
                    cameraTop = animFrame = string.length() - 1;
                }
            }
        }
        // The clip keeps wrapped text inside the box and is reset to the full 320 by 240 screen
        // afterwards.
        graphics.setClip(x, y - 4, width, height);
        cameraTarget.drawWrapped(graphics, string.substring(cameraTop, animFrame), x, y, wrapWidth, 20);
        graphics.setClip(0, 0, 320, 240);
    }

    private static void drawCenterPanel() {
        activeTileSet.drawAnimFrame(graphics, 1, 0, 160, 108, 0, 0, 0);
    }

    /**
     * start and speed do not affect the result. Steps are 2 px between 20 and 55, and the
     * direction is shared by all callers through bounceDir.
     */
    private static int bounce(int value, int start, int speed) {
        if (bounceDir) {
            value += 2;
        } else {
            value -= 2;
        }
        if (value >= 55 || value <= 20) {
            value = bounceDir ? 55 : 20;
            bounceDir = !bounceDir;
        }
        return value;
    }

    private static boolean isPastFirstLevel() {
        return gameState > 0;
    }

    // Copies the array without the first element equal to value
    private static short[] removeValue(short[] values, int value) {
        // The result is always one element shorter, so value is expected to occur in values, and
        // values must not be empty.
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
        // The scroll position restarts only when a different string is shown. Calling this again
        // with the same text continues the scroll.
        if (!text.equals(lastText)) {
            scrollX = 0;
        }
        lastText = text;
        cameraTarget.measure(text);
        textWidth = Sprite.lastWidth;
        int left = x;
        // Bits 8 and 1 are the MIDP RIGHT and HCENTER anchors. left becomes the text's true left
        // edge.
        if ((anchor & 8) != 0) {
            left -= textWidth;
        } else if ((anchor & 1) != 0) {
            left -= textWidth >> 1;
        }
        // On screen 6, wide text is placed once at 286 - width / 2 and never scrolls.
        if (screenState == 6 && textWidth > 260) {
            int centeredX = 286 - textWidth / 2;
            cameraTarget.drawText(gfx, text, centeredX, y, anchor);
            return;
        }
        // Text scrolls when it is wider than the space that keeps equal margins on both sides. The
        // clip is narrowed to x 32..288 and is not restored here.
        if (screenState != 6 && textWidth > 320 - (left << 1)) {
            graphics.setClip(32, 0, 256, 240);
            cameraTarget.drawText(gfx, text, x - scrollX, y, anchor);
            // The text moves 2 px per call. Once it has fully left on the left, it restarts 256 px
            // to the right of its anchor.
            if (-(scrollX += 2) + textWidth <= 0) {
                scrollX = -256;
            }
        } else {
            cameraTarget.drawText(gfx, text, x, y, anchor);
        }
    }

    private static void drawOverlayTitle() {
        if (11 != screenState && 11 != nextState) {
            if (18 == screenState || 18 == nextState) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 320, 240);
                graphics.fillRect(0, 0, 320, 240);
            }
        } else {
            drawBackground();
            graphics.setColor(0);
            graphics.setClip(0, 0, 320, 240);
            // On screen 11, black bars cover y 0..70 and 170..240, leaving a 100 px band of
            // background.
            graphics.fillRect(0, 0, 320, 70);
            graphics.fillRect(0, 170, 320, 70);
        }
        cameraTarget.setPalette(0);
        cameraTarget.drawText(graphics, getString(1028), 160, 24, 3);
    }

    // Octagonal approximation of the length of the vector (dx, dy)
    static int approxDistance(int dx, int dy) {
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int min = absX > absY ? absY : absX;
        // For example, (10, 10) gives 20 - 5 - 2 + 1 = 14 against a true 14.1, and (10, 0) gives
        // exactly 10.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    private static void selectPalette(int width, int height, int color) {
        // Palette 3 is chosen only for this one colour. Empty sizes leave the palette unchanged.
        if (width > 0 && height > 0) {
            if (color == 16411947) {
                cameraTarget.setPalette(3);
            } else {
                cameraTarget.setPalette(0);
            }
        }
    }

    private static void drawSpriteOverlay(Graphics gfx, int x, int y, int width, int height, int color, int alpha) {
        selectPalette(width, height, color);
    }

    private static void setAnchor(int newAnchorX, int newAnchorY) {
        if (anchorX == newAnchorX && anchorY == newAnchorY) {
            return;
        }
        anchorX = newAnchorX;
        anchorY = newAnchorY;
    }

    static void pauseGame() {
        if (screenState == 5 || screenState == 9) {
            stopTask();
            setScreen(8);
        }
    }

    static void completeLevel() {
        if (screenState == 5) {
            setKeyLock(294911, 0);
            setScreen(7);
            // The reached level becomes at least the next one and is capped at 9.
            if (cursorRow < gameState + 1) {
                cursorRow = gameState + 1;
            }
            if (cursorRow >= 10) {
                cursorRow = 9;
            }
            saveProgress();
        }
    }

    private static void resetLevel() {
        // These capacities cap live actors at 150, pooled actors at 100 and particles at 50 per
        // level.
        activeActors = new Sprite2[150];
        activeCount = 0;
        actorPool = new Sprite2[100];
        poolCount = 0;
        particles = new ActorSprite[50];
        actorCount = 0;
        sprites = null;
        spriteCount = 0;
        energy = 0;
        bossSprites = null;
        flashTimer = 0;
        releaseCurrentItem();
        cursorTick = 0;
        pendingState = -1;
        resetCursor();
        Sprite2.resetAll();
        GameStats.reset();
        Sprite2.resetAll();
        cameraMode = 1;
        frameIndex = 0;
        fadeStart = 0;
        fadeMode = 0;
        blockCount = 0;
        blockCountMax = 0;
        fading = false;
        dragStartX = 0;
        dragStartY = 0;
        dirtyFlags = 983055;
        saveSlot = 0;
        cameraX = 0;
        cameraY = 0;
        previousState = 0;
        endTime = 0;
        bonusPoints = 0;
        comboCount = 0;
        scoreCounter = 0;
        cursorTick = 0;
        queuedAction = -1;
        rankingTable = null;
        cameraLocked = false;
        extraFlags = 0;
    }

    private static void resetCursor() {
        bestScore = 0;
        cameraTop = 0;
        animFrame = 0;
        activeOption = -1;
    }

    static void releaseCurrentItem() {
        if (currentSprite != null) {
            currentSprite.state = 0;
            currentSprite.remove();
            currentSprite = null;
        }
    }

    private static void startLevel() {
        releaseCurrentItem();
        resetLevel();
        // Saved progress is loaded only when there is no checkpoint for this level. A checkpoint
        // for the current level is applied below instead.
        if (savedSpriteCount != gameState || bonusTable == null) {
            loadProgress(true);
        }
        loadScript(colorData);
        // The checkpoint can only be applied after loadScript and sortObjects have created the
        // level's sprites.
        sortObjects(0);
        // Restore the checkpoint taken by saveGame() for this level
        if (savedSpriteCount == gameState && bonusTable != null) {
            for (int i = 0; i < savedKeyCount; i++) {
                orderList[i] = keyBuffer[i];
            }
            keyCount = savedKeyCount;
            for (int i = 0; i < spriteCount; i++) {
                for (int j = 0; j < savedObjectCount; j++) {
                    // Saved object states are matched to sprites by id, not by position.
                    if (bonusTable[j][0] == sprites[i].id) {
                        sprites[i].restore(bonusTable[j]);
                        break;
                    }
                }
                // Sprites whose ids are in orderList are removed again, so the objects they list
                // stay gone after the restore.
                for (int j = 0; j < keyCount; j++) {
                    if (orderList[j] == sprites[i].id) {
                        removeObject(sprites[i]);
                        break;
                    }
                }
            }
            // These indices must match the layout written by saveGame.
            GameStats.score = mixBuffer[0];
            GameStats.coins = mixBuffer[1];
            GameStats.ammo = mixBuffer[2];
            GameStats.lives = mixBuffer[3];
            GameStats.hasKey = mixBuffer[4] != 0;
            GameStats.hasMap = mixBuffer[5] != 0;
            GameStats.weapon = mixBuffer[6];
            GameStats.hasShield = mixBuffer[7] != 0;
            frameIndex = mixBuffer[8];
            fadeStart = mixBuffer[9];
            fadeMode = mixBuffer[10];
            blockCount = mixBuffer[13];
            blockCountMax = mixBuffer[14];
            fading = mixBuffer[15] != 0;
            dragStartX = mixBuffer[16];
            dragStartY = mixBuffer[17];
            dirtyFlags = mixBuffer[18];
            saveSlot = mixBuffer[19];
            cameraX = mixBuffer[20];
            cameraY = mixBuffer[21];
            previousState = mixBuffer[22];
            endTime = mixBuffer[23];
            bonusPoints = mixBuffer[24];
            comboCount = mixBuffer[25];
            kills = mixBuffer[27];
            deaths = mixBuffer[29];
            cameraMinX = mixBuffer[26];
            cameraMinY = mixBuffer[28];
            gemCount = mixBuffer[30];
        }
        ((Sprite2) Sprite2.primary).sprite.setPalette(0);
        if (!isGameOver()) {
            buildTileMapping();
        }
        // This is the same test as above: the camera is centred only when no checkpoint supplied
        // its position.
        if (savedSpriteCount != gameState || bonusTable == null) {
            centerCamera();
        }
        bottomRightTextId = 0;
        delayFrames = 2;
        updateActors();
    }

    public static void saveGame() {
        savedSpriteCount = gameState;
        savedObjectCount = 0;
        // At most 500 objects that need saving fit in this table.
        bonusTable = new int[500][];
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].needsSave()) {
                bonusTable[savedObjectCount] = sprites[i].saveState();
                savedObjectCount++;
            }
        }
        for (int i = 0; i < keyCount; i++) {
            keyBuffer[i] = orderList[i];
        }
        savedKeyCount = keyCount;
        queuedAction = 0;
        // The index layout below must match the one read back in startLevel.
        mixBuffer = null;
        (mixBuffer = new int[31])[0] = GameStats.score;
        mixBuffer[1] = GameStats.coins;
        mixBuffer[2] = GameStats.ammo;
        mixBuffer[3] = GameStats.lives;
        mixBuffer[4] = GameStats.hasKey ? 1 : 0;
        mixBuffer[5] = GameStats.hasMap ? 1 : 0;
        mixBuffer[6] = GameStats.weapon;
        mixBuffer[7] = GameStats.hasShield ? 1 : 0;
        mixBuffer[8] = frameIndex;
        mixBuffer[9] = fadeStart;
        mixBuffer[10] = fadeMode;
        mixBuffer[13] = blockCount;
        mixBuffer[14] = blockCountMax;
        mixBuffer[15] = fading ? 1 : 0;
        mixBuffer[16] = dragStartX;
        mixBuffer[17] = dragStartY;
        mixBuffer[18] = dirtyFlags;
        mixBuffer[19] = saveSlot;
        mixBuffer[20] = cameraX;
        mixBuffer[21] = cameraY;
        mixBuffer[22] = previousState;
        mixBuffer[23] = endTime;
        mixBuffer[24] = bonusPoints;
        mixBuffer[25] = comboCount;
        mixBuffer[27] = kills;
        mixBuffer[29] = deaths;
        mixBuffer[26] = cameraMinX;
        mixBuffer[28] = cameraMinY;
        mixBuffer[30] = gemCount;
    }

    private static void clearSave() {
        bonusTable = null;
        keyCount = 0;
        savedObjectCount = 0;
        savedKeyCount = 0;
        mixBuffer = null;
    }

    // Turns entered digit codes into cheat flags and applies the active ones
    private static void handleCheats() {
        if (digitsReady) {
            digitBuffer = "";
            // The code is built from the first dialogLines - 1 digits.
            for (int i = 0; i < dialogLines - 1; i++) {
                digitBuffer += Integer.toString(digits[i]);
            }
            dialogLines = 0;
            digitsReady = false;
            decoded = true;
        }
        for (int i = 0; i < cheatCodes.length; i++) {
            if (digitBuffer.equals(cheatCodes[i])) {
                // Code i toggles bit i. Clearing the buffer on a match keeps the same code from
                // toggling again on the next call.
                cheatFlags ^= 1 << i;
                digitBuffer = "";
            }
        }
        if (isFlagSet(5)) {
            Graphics gfx;
            (gfx = graphics).setColor(0);
            gfx.fillRect(0, 0, 320, 24);
            gfx.setColor(16711680);
            // One is added when elapsedMillis is 0 to avoid dividing by zero. For example, 40 ms
            // per frame gives 25 fps.
            gfx.drawString("fps: " + (1000L / (elapsedMillis + (elapsedMillis == 0L ? 1 : 0))), 2, 2, 0);
        }
        if (isFlagSet(6)) {
            Graphics gfx = graphics;
            long total = Runtime.getRuntime().totalMemory() / 1024L;
            long free = Runtime.getRuntime().freeMemory() / 1024L;
            gfx.drawString(new StringBuffer().append("U:").append(total - free).append(" T:").append(total)
                    .append(" F:").append(free).toString(), 318, 2, 24);
        }
        // Flags 4 and 8 act once and then clear their own bit (0x10 and 0x100). Flags 5 and 6 stay
        // on until their code is entered again.
        if (isFlagSet(4)) {
            cursorRow = shortTable.length;
            stateChanged = true;
            if (gameState <= 0) {
                gameState = 1;
            }
            if (screenState == 6) {
                if (DeviceSupport.altModeEnabled()) {
                    activeSpawnTable = altSpawnTable;
                } else {
                    activeSpawnTable = defaultSpawnTable;
                }
            }
            cheatFlags ^= 0x10;
        }
        if (isFlagSet(8)) {
            completeLevel();
            cheatFlags ^= 0x100;
        }
    }

    public static final boolean isFlagSet(int flag) {
        if ((cheatFlags & 1 << flag) != 0) {
            return true;
        }
        return false;
    }

    private static String[] readStrings(DataInputStream inputStream) {
        try {
            short count;
            // A negative count, or any read failure, yields null, so callers must handle a missing
            // table.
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
        // Ids 2000 and up index dialogText, 1000 to 1999 index labelTexts, and 0 to 999 index
        // helpTexts. For example, 1028 reads labelTexts[28]. Negative or out-of-range ids give
        // null.
        if (id >= 2000) {
            int index;
            if ((index = id - 2000) < dialogText.length) {
                return dialogText[index];
            }
        } else if (id >= 1000) {
            int index;
            if ((index = id - 1000) < labelTexts.length) {
                return labelTexts[index];
            }
        } else if (id >= 0 && id < helpTexts.length) {
            return helpTexts[id];
        }
        return null;
    }

    private static void setMode(int mode) {
        gameStage = mode;
        stateChanged = true;
    }

    private static void freeBoard() {
        boardCells = null;
        visited = null;
        paletteBytes = null;
        chainCounts = null;
        boardReady = false;
    }

    private static void freeDialog() {
        // After this, dialog ids of 2000 and up must not be looked up until dialogText is loaded
        // again.
        dialogText = null;
        Sprite.unload(4);
        bannerA = null;
        bannerB = null;
        bannerC = null;
        bannerD = null;
    }

    private static void drawMessageBox(String text) {
        graphics.setColor(-16777216);
        // The box is the wrapped text height plus 8 px, centred on y = 120.
        int messageHeight = cameraTarget.wrappedHeight(text, 307) + 8;
        graphics.drawRect(0, 120 - messageHeight / 2 - 1, 320, messageHeight + 1);
        drawSpriteOverlay(graphics, 0, 120 - messageHeight / 2, 320, messageHeight, 5409140, 75);
        cameraTarget.drawWrapped(graphics, text, 160, 120, 307, 3);
    }

    // Fills the board with random cells and lays a path from the top-left to the bottom-right corner
    private static void buildBoard() {
        // dialogPos must be 10 to 17, since gridSizes holds eight width/height pairs. For example,
        // 12 reads the pair at indices 4 and 5, giving a 6 by 4 board.
        int sizeIndex = dialogPos - 10;
        boardWidth = gridSizes[sizeIndex << 1];
        boardHeight = gridSizes[(sizeIndex << 1) + 1];
        // This is the depth limit for searchPath and sizes the direction buffer. For a 4 by 4
        // board it is 3 * 4 = 12. For 7 by 5 it is 6 * 5 = 30.
        cellWidth = boardWidth >= boardHeight ? (boardWidth - 1) * boardHeight : boardWidth * (boardHeight - 1);
        // The board is shifted by 13 px for each column short of 6 and each row short of 4. A 4 by
        // 4 board starts at x = 107, y = 53. A 6 by 6 board starts at x = 81, y = 27.
        boardOriginX = 81 + (6 - boardWidth) * 13;
        boardOriginY = 53 + (4 - boardHeight) * 13;
        boardCells = new byte[boardWidth * boardHeight];
        visited = new boolean[boardWidth * boardHeight];
        paletteBytes = new byte[cellWidth + 1];
        for (int y = 0; y < boardHeight; y++) {
            for (int x = 0; x < boardWidth; x++) {
                byte[] cells = boardCells;
                int index = y * boardWidth + x;
                int firstSide = randomInRange(0, 4);
                int secondSide = randomInRange(0, 4);
                // Two equal sides would give a one-bit cell, so the second side is bumped to keep
                // exactly two bits set.
                if (firstSide == secondSide) {
                    secondSide = (secondSide + 1) % 4;
                }
                cells[index] = (byte) (1 << firstSide | 1 << secondSide);
            }
        }
        pathLength = 0;
        // The direction list always starts with 1 and gets a final 1 after the search. The first
        // and last path cells therefore take a side from this fixed value, not from a searched
        // step.
        paletteBytes[pathLength++] = 1;
        // On success, searchPath fills paletteBytes[1 .. pathLength-1] and sets pathLength to the
        // depth at which the bottom-right cell was reached.
        searchPath(0, 0, pathLength, boardWidth - 1, boardHeight - 1);
        paletteBytes[pathLength++] = 1;
        int px = 0;
        int py = 0;
        for (int k = 1; k < pathLength; k++) {
            // Each path cell combines its own step from the list with a value derived from the
            // step before it. This overwrites the random cell at that spot.
            int value = mixNibbles(paletteBytes[k - 1], 2) | paletteBytes[k];
            boardCells[py * boardWidth + px] = (byte) value;
            // Direction bits: 1 moves down, 2 left, 4 up and 8 right. The same encoding is used by
            // searchPath.
            if (paletteBytes[k] == 2) {
                px--;
            } else if (paletteBytes[k] == 8) {
                px++;
            } else if (paletteBytes[k] == 4) {
                py--;
            } else if (paletteBytes[k] == 1) {
                py++;
            }
        }
        // A successful search leaves its path cells marked visited, so the flags must be cleared
        // before anything else reads them.
        clearVisited();
        for (int k = 0; k < boardHeight * boardWidth; k++) {
            // Every cell, path or not, is passed through mixNibbles with a random amount. The
            // drawn board therefore does not show the solution as laid.
            boardCells[k] = mixNibbles(boardCells[k], randomInRange(0, 4));
        }
        blinkTimer = 0;
        blinkPhase = 0;
        prevRow = 0;
        prevCol = 0;
        // walkPathTo runs on a cleared visited array, after the scramble.
        clearVisited();
        walkPathTo(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
        walkPathTo(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
        setMode(0);
        boardState = 2004;
    }

    // Randomised depth-first search; records the chosen directions in paletteBytes
    private static boolean searchPath(int x, int y, int depth, int targetX, int targetY) {
        // Paths of cellWidth steps or more are abandoned, which also keeps every write to
        // paletteBytes inside the array.
        if (depth >= cellWidth) {
            return false;
        }
        // Cells off the board fail before visited is indexed, so neighbours past an edge are
        // simply skipped.
        if (x >= 0 && x < boardWidth && y >= 0 && y < boardHeight) {
            if (visited[y * boardWidth + x]) {
                return false;
            }
            if (x == targetX && y == targetY) {
                pathLength = depth;
                return true;
            }
            // The first direction tried is random. The loop below tries up to four directions in
            // total.
            byte dir = (byte) (1 << randomInRange(0, 4));
            // The cell is marked only while it is on the current path. Backtracking clears it
            // again, so other branches may pass through it.
            visited[y * boardWidth + x] = true;
            for (int attempt = 0; attempt < 4; attempt++) {
                switch (dir) {
                    case 1:
                        if (searchPath(x, y + 1, depth + 1, targetX, targetY)) {
                            // The direction is stored only after the deeper call succeeds, so the
                            // list holds just the final path.
                            paletteBytes[depth] = dir;
                            return true;
                        }
                        break;
                    case 2:
                        if (searchPath(x - 1, y, depth + 1, targetX, targetY)) {
                            paletteBytes[depth] = dir;
                            return true;
                        }
                        break;
                    case 4:
                        if (searchPath(x, y - 1, depth + 1, targetX, targetY)) {
                            paletteBytes[depth] = dir;
                            return true;
                        }
                        break;
                    case 8:
                        if (searchPath(x + 1, y, depth + 1, targetX, targetY)) {
                            paletteBytes[depth] = dir;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                dir = mixNibbles(dir, 1);
            }
            visited[y * boardWidth + x] = false;
            return false;
        }
        return false;
    }

    private static int keyToIndex(int key) {
        // Only the six two-bit side masks a board cell can hold are accepted, each mapping to a
        // multiple of 4 from 0 to 20. Callers must check for -1.
        int index = -1;
        if (key == 5) {
            index = 0;
        } else if (key == 10) {
            index = 4;
        } else if (key == 3) {
            index = 8;
        } else if (key == 9) {
            index = 12;
        } else if (key == 12) {
            index = 16;
        } else if (key == 6) {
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
        // boardState is a string id (2004 reads dialogText[4]). -1 hides the panel.
        if (boardState != -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 190, 320, 50);
            ((Sprite2) cameraTarget2).sprite.drawModule(graphics, 91, 0, 240, 0);
            ((Sprite2) cameraTarget2).sprite.drawModule(graphics, 94, 320, 237, 0);
            drawTypedText(getString(boardState), 86, 195, 167, 174, 37);
            // Animation 4 is shown while waiting for a page turn, and animation 3 once the text is
            // complete.
            if (bestScore >= panelHeight || activeOption == 0) {
                if (activeOption == 0) {
                    activeLayer.setAnimation(4);
                } else {
                    activeLayer.setAnimation(3);
                }
                ((Sprite2) activeLayer).sprite.drawAnimFrame(graphics, activeLayer.animation, activeLayer.frame, 300,
                        240, 0, 0, 0);
                activeLayer.advanceFrame();
            }
        }
    }

}
