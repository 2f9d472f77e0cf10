import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This class runs screens, level loading, the camera and actor updates. All of its state is static
 * and shared by every method.
 */
final class GameCanvas extends Canvas implements Runnable {

    private static boolean bonusStage;
    private static DataInputStream dataStream;
    private static String[] textTable;
    private static int pendingState;
    private static short[] shortTable;
    private static short[] mainMenuIds;
    private static short[] animIndexes;
    private static short[] altSpawnTable;
    private static short[] defaultSpawnTable;
    private static short[] glyphKerning;
    private static short[] angleTable;
    private static short[] bonusIds;
    static int screenState;
    private static int subState;
    private static int previousScreen;
    private static int fadeLevel;
    static boolean modeFlag;
    static boolean screenChanged;
    private static String[] helpTexts;
    private static String[] dialogText;
    static Graphics graphics;
    static Sprite[] spriteSheets;
    private static Sprite cameraTarget;
    private static Sprite activeTileSet;
    private static boolean auxFlag;
    private static boolean paused;
    private static boolean isInitialized;
    static int cameraMode;
    public static int mapColumns;
    public static int mapRows;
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
    public static int cameraX;
    public static int cameraY;
    private static int backdropX;
    private static int backdropY;
    public static int kills;
    public static int deaths;
    public static int cameraMinX;
    public static int cameraMinY;
    static int[] columnOffsets;
    static int frameIndex;
    /**
     * This holds a bit mask of sprite sheet ids to keep, one bit per id, rather than a time.
     */
    private static long elapsedMillis2;
    private static Sprite2[] sprites;
    private static int spriteCount;
    public static Sprite2[] activeActors;
    public static int activeCount;
    private static Sprite2[] actorPool;
    private static int poolCount;
    public static int actorCount;
    private static int gameState;
    private static int cursorRow;
    static int gold;
    static int gemCount;
    static int facing;
    private static boolean hasFlagSet;
    private static short[] activeSpawnTable;
    private static int menuCursor;
    private static int lastCursor;
    private static int nextStep;
    private static short[] subMenuIds;
    static int animPhase;
    static int fadeTimer;
    static int delayFrames;
    private static int blockCount;
    private static int blockCountMax;
    private static boolean fading;
    private static int dragStartX;
    private static int dragStartY;
    public static long elapsedMillis;
    private static long frameDelta;
    static int dirtyFlags;
    private static final Random random;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static Image frontImage;
    private static Graphics frontGraphics;
    private static boolean actorsDirty;
    static int animState;
    static int avgY;
    static int averageCount;
    private static int blinkTick;
    private static Sprite2 lockSprite;
    private static byte[] dialogData;
    private static boolean scrolling;
    private static boolean gameOver2;
    private static int hitCount;
    private static int missCount;
    private static int comboStreak;
    static Sprite2[] staticActors;
    static int cameraTop;
    static int tileX;
    static int tileY;
    private static boolean decoded;
    private static int ammo;
    private static int deathCount;
    private static int energy;
    private static long gameTimeMillis;
    private static int coinCount;
    private static boolean blinkOn;
    private static long demoTimeMillis;
    private static Sprite2 bannerA;
    private static Sprite2 bannerB;
    private static Sprite2 bannerC;
    private static Sprite2 bannerD;
    private static int[] rankingTable;
    private static String creditsText;
    private static int creditsLimit;
    private static int creditsSpeed;
    private static int listOffset;
    private static int[] highScores;
    private static int[][] gridCells;
    private static int gridOffsetX;
    private static int[][] gridCosts;
    private static boolean isPlayingSfx;

    public static void updateActors() {
        // The pool array is kept across frames and only its slots are cleared, so no new array is
        // allocated each frame.
        if (actorPool == null) {
            actorPool = new Sprite2[100];
        } else {
            for (int index = 0; index < actorPool.length; index++) {
                actorPool[index] = null;
            }
        }
        poolCount = 0;
        animState = 0;
        avgY = 0;
        averageCount = 0;
        activeCount = 0;
        if (scrolling) {
            if (gameOver2 && isTouched(32768)) {
                // This fast-forwards: it steps the task and every static actor until missCount
                // catches up with hitCount or comboStreak drops to zero. It then stops the task
                // and clears keys so the same press is not acted on again.
                do {
                    stepTask();
                    // staticActors needs at least 40 entries. It is walked from 39 down to 0, and
                    // null slots are skipped.
                    for (int index = 39; index >= 0; index--) {
                        Sprite2 actor;
                        if ((actor = staticActors[index]) != null) {
                            actor.step();
                        }
                    }
                } while (missCount < hitCount && comboStreak != 0);
                stopTask();
                clearKeys();
            } else {
                for (int index = 39; index >= 0; index--) {
                    Sprite2 actor;
                    if ((actor = staticActors[index]) != null) {
                        actor.think();
                        if (isCollidable(actor)) {
                            insertDrawOrder(actor);
                        }
                    }
                }
            }
        }
        for (int index = 0; index < spriteCount; index++) {
            Sprite2 actor;
            (actor = sprites[index]).think();
            if (isCollidable(actor)) {
                insertDrawOrder(actor);
            }
            // Kinds 7, 34, 48, 37 and 56 are checked for hiding right after their own think. All
            // other kinds are checked in the next loop, after every actor has moved. The 0x40000
            // test skips actors already flagged for removal.
            if ((actor.kind == 7 || actor.kind == 34 || actor.kind == 48 || actor.kind == 37 || actor.kind == 56) && (actor.flags & 0x40000) == 0 && isHidden(actor)) {
                queueRemoval(actor);
            }
        }
        for (int index = 0; index < spriteCount; index++) {
            Sprite2 actor;
            if ((actor = sprites[index]).kind != 7 && actor.kind != 34 && actor.kind != 48 && actor.kind != 37 && actor.kind != 56 && (actor.flags & 0x40000) == 0) {
                if (isHidden(actor)) {
                    queueRemoval(actor);
                } else if (actor.kind == 7) {
                    removeObject(actor);
                }
            }
        }
        // activeCount was reset to zero at the start, so only actors counted in this call get
        // settle().
        for (int index = 0; index < activeCount; index++) {
            activeActors[index].settle();
        }
        if (rankingTable == null && isMenuState()) {
            rankingTable = null;
        }
        // Compact the actor list, dropping those flagged for removal
        if (actorsDirty) {
            int unusedA = 0;
            int unusedB = 0;
            int writeIndex = 0;
            // This compaction is stable: survivors keep their order and vacated slots are nulled.
            // With B flagged in [A, B, C], the list becomes [A, C, null] and spriteCount drops
            // from 3 to 2.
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
        // This is checked after the update, so this frame's actors have already run before screen
        // 11 opens.
        if (isTouched(32768) && screenState == 5) {
            setScreen(11);
        }
    }

    private static void drawActor(Graphics graphics, Sprite2 actor, int animIndex, int worldX, int worldY) {
        try {
            actor.setAnim(animIndex);
            // Addition binds tighter than the shift, so this is (worldX + cameraX) << 8. A
            // screen-relative input becomes a world position with 8 fractional bits. For example,
            // worldX 10 with cameraX 100 gives 110 << 8 = 28160.
            actor.posX = worldX + cameraX << 8;
            actor.posY = worldY + cameraY << 8;
            actor.paint(graphics);
            return;
        } catch (Exception ex) {
            Exception error = ex;
            ex.printStackTrace();
            return;
        }
    }

    private static void drawScene() {
        graphics.setClip(0, 0, 320, 240);
        // The screen is 320 by 240. On ordinary maps the backdrop and tile layer are redrawn
        // whole. Bonus stages and type 4 maps draw the front image and then repaint only the grid
        // cells in view.
        if (!bonusStage && mapType != 4) {
            drawWrapped(backdropX, backdropY, backBuffer);
            graphics.setClip(0, 0, 320, 240);
            graphics.setClip(0, 0, 320, 240);
            int viewX = cameraX;
            int viewY = cameraY;
            int baseX = viewX;
            drawTileRegion(viewX, viewY, 0, 0, 320, 240);
        } else {
            drawWrapped(cameraX, cameraY, frontImage);
            int viewX = cameraX;
            int viewY = cameraY;
            int baseX = viewX;
            try {
                // Redraw the backdrop only inside the visible cells
                for (int index = 0; index < gridOffsetX; index++) {
                    int[] rect;
                    if (Sprite2.overlaps(rect = gridCells[index], columnOffsets)) {
                        // Cell rectangles are in 8.8 fixed point; they are turned into screen
                        // pixels and trimmed to the screen. For example, {2560, -1280, 12800,
                        // 5120} with the camera at 0,0 gives x 10, y -5, 40 by 25, which trims to
                        // y 0, 40 by 20.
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
                                drawWrapped(backdropX, backdropY, backBuffer);
                                // The clip is set again so the tiles stay inside this cell,
                                // whatever clip the backdrop draw leaves.
                                graphics.setClip(clipLeft, clipTop, rectW, rectH);
                                drawTileRegion(baseX, viewY, clipLeft, clipTop, rectW, rectH);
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

    /**
     * The value is raised to low first and then capped at high, so high wins when the range is
     * empty: clamp(15, 0, -40) returns -40.
     */
    private static int clamp(int value, int low, int high) {
        int max;
        int min;
        return min = Math.min(max = Math.max(value, low), high);
    }

    public static void centerCamera() {
        // Positions are 8.8 fixed point, so the shift yields pixels. The offsets place the player
        // 128 pixels from the left edge and 160 from the top.
        cameraX = (Sprite2.player.posX >> 8) - 128;
        cameraY = (Sprite2.player.posY >> 8) - 160;
        // Tiles are 22 pixels, so these are the largest camera coordinates that keep the view
        // inside the map: 30 columns give 660 - 320 = 340. A map smaller than the screen gives a
        // negative limit, and clamp pins the camera there.
        kills = mapColumns * 22 - 320;
        deaths = mapRows * 22 - 240;
        cameraMinY = 0;
        cameraMinX = 0;
        cameraX = clamp(cameraX, cameraMinX, kills);
        cameraY = clamp(cameraY, cameraMinY, deaths);
    }

    /**
     * Passing -1 cancels a running flash instead of starting one. The camera position at the start
     * is kept in dragStartX and dragStartY.
     */
    public static void startFlash(int blockMax) {
        if (blockMax == -1) {
            stopFlash();
            return;
        }
        fading = true;
        blockCount = 0;
        blockCountMax = blockMax;
        dragStartX = cameraX;
        dragStartY = cameraY;
    }

    private static void stopFlash() {
        blockCount = 0;
        blockCountMax = 0;
        fading = false;
    }

    /**
     * This shrinks a distance into a step while keeping its sign. Above 44 gives 22, 22 to 44
     * gives 16, 6 to 21 gives 40 percent plus 1 (10 gives 5), 2 to 5 gives 1, and 0 or 1 pass
     * through. For example, -30 gives -16.
     */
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
     * previousScreen is recorded before the switch because case 16 reads it. screenState changes
     * only after the case has run.
     */
    private static void setScreen(int screen) {
        clearKeys();
        previousScreen = screenState;
        decoded = true;
        switch (screen) {
            case 1:
                {
                    isPlayingSfx = true;
                    stopMidi();
                    playTrack(2);
                    setPosition(-1, -1);
                    break;
                }
            case 2:
                loadProgress(false);
                setPosition(1035, -1);
                break;
            case 3:
                setPosition(-1, -1);
                break;
            case 5:
                {
                    clearKeys();
                    stopMidi();
                    playPending();
                    setPosition(1019, -1);
                    break;
                }
            case 6:
                menuCursor = lastCursor;
                gameTimeMillis = 0L;
                // When screen 1 or 24 has set this flag, track 0 starts once here and the flag is
                // cleared.
                if (isPlayingSfx) {
                    playTrack(0);
                    isPlayingSfx = false;
                }
                resetLevelState(true);
                clearTextCache();
                loadBackgroundSprite();
                if (DeviceSupport.hasAltSpawn()) {
                    activeSpawnTable = altSpawnTable;
                } else {
                    activeSpawnTable = defaultSpawnTable;
                }
                // Entry 1037 is removed from the list when hasPending() is false.
                if (!hasPending()) {
                    activeSpawnTable = removeShort(activeSpawnTable, 1037);
                }
                setPosition(1035, -1);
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
                setPosition(-1, -1);
                dirtyFlags = 0;
                break;
            case 9:
                clearKeys();
                playPending();
                resetCursor();
                break;
            case 11:
            case 18:
                {
                    stopMidi();
                    setPosition(1035, 1013);
                    if (screen == 11) {
                        subMenuIds = mainMenuIds;
                    } else {
                        subMenuIds = animIndexes;
                    }
                    menuCursor = 0;
                    break;
                }
            case 12:
                activeSpawnTable = shortTable;
                menuCursor = 0;
                setPosition(1035, 1013);
                break;
            case 13:
                {
                    creditsSpeed = 2;
                    creditsText = getString(1030);
                    int unused = 0;
                    int indexOf;
                    // Replace the version placeholder with the MIDlet's version
                    if ((indexOf = creditsText.indexOf("X.X.X")) >= 0) {
                        // The placeholder "X.X.X" is five characters long, hence indexOf + 5.
                        creditsText = new StringBuffer().append(creditsText.substring(0, indexOf))
                                .append(((MIDlet) GloftMUM3.midlet).getAppProperty("MIDlet-Version"))
                                .append(creditsText.substring(indexOf + 5)).toString();
                    }
                    cameraTarget.setText(creditsText, 320);
                    // This is read right after setText with width 320, so it reflects the wrapped
                    // credits.
                    creditsLimit = Sprite.textHeight;
                    setPosition(-1, 1013);
                    break;
                }
            case 14:
                setPosition(1035, 1013);
                nextStep = 1;
                break;
            case 15:
                coinCount = 0;
                // The score is two stats worth 200 and 100 each, minus 500 per death and one per
                // second played, floored at 0. It is then halved when facing is 0 or doubled when
                // it is 2. Example: stats of 3 and 4 with one death in 120 seconds give 600 + 400
                // - 500 - 120 = 380, so 190 or 760.
                ammo = (int) gameTimeMillis / 1000;
                if ((energy = Sprite2.player.stats[45] * 200 + Sprite2.player.stats[44] * 100 - deathCount * 500 - ammo) < 0) {
                    energy = 0;
                }
                if (facing == 0) {
                    energy >>= 1;
                } else if (facing == 2) {
                    energy <<= 1;
                }
                // highScores is indexed by gameState - 1, so gameState must be at least 1 here.
                // Progress is saved only on a new best, and blinkOn records that.
                if (highScores[gameState - 1] < energy) {
                    highScores[gameState - 1] = energy;
                    blinkOn = true;
                    saveProgress();
                } else {
                    blinkOn = false;
                }
                setPosition(-1, -1);
                break;
            case 16:
                activeSpawnTable = glyphKerning;
                // Entries 1065 and 1078 are offered only when arriving from screens 6, 19 or 14.
                if (previousScreen != 6 && previousScreen != 19 && previousScreen != 14) {
                    activeSpawnTable = removeShort(activeSpawnTable = removeShort(activeSpawnTable, 1065), 1078);
                }
                menuCursor = 0;
                setPosition(1035, 1013);
                break;
            case 17:
                activeSpawnTable = angleTable;
                menuCursor = 0;
                setPosition(1035, 1013);
                break;
            case 19:
                setPosition(-1, 1013);
                break;
            case 20:
                setPosition(-1, 1013);
                listOffset = 45;
                break;
            case 21:
                lastCursor = 0;
                activeSpawnTable = bonusIds;
                if (!hasFlagSet) {
                    activeSpawnTable = removeShort(activeSpawnTable, 1064);
                }
                // The cursor starts on the entry matching the current facing value.
                menuCursor = facing;
                setPosition(1035, 1013);
                break;
            case 22:
                setPosition(-1, 1013);
                break;
            case 23:
                setPosition(1037, -1);
                break;
            case 24:
                isPlayingSfx = true;
                setPosition(-1, -1);
                break;
            case 25:
                setPosition(1037, -1);
                break;
            case 26:
            case 27:
                fadeLevel = 0;
                break;
            default:
                break;
        }
        screenState = screen;
        screenChanged = true;
    }

    private static void openResource(String name) throws IOException {
        // Only one resource is open at a time; opening another closes the previous one.
        closeResource();
        dataStream = new DataInputStream(openCompressedResource(name));
    }

    private static void closeResource() throws IOException {
        if (dataStream != null) {
            dataStream.close();
            // The field is nulled so repeated closes do nothing and loaders can test for an open
            // stream.
            dataStream = null;
        }
    }

    private static void goToScreen(int newState) {
        subState = newState;
        // The target loader is kept in subState. fadeLevel is reset after setScreen so loading
        // always starts at step 0.
        setScreen(1);
        fadeLevel = 0;
    }

    // Performs one step of the loading sequence per call
    private void processLoadStep() {
        switch (subState) {
            // Level loader. The stream opened at step 4 stays in dataStream through steps 6 and 8
            // and is closed at step 10, so those steps must read in this order.
            case 5:
                {
                    GameCanvas canvas = this;
                    Object unused = null;
                    try {
                        // Step 2 drops the level data and the background sprite so both are
                        // reloaded. It also picks the color set: levels up to 3 use set A, 4 to 6
                        // use set B, and the rest use set C.
                        if (fadeLevel == 2) {
                            activeTileSet = null;
                            resetLevelState(true);
                            loadPlayerSprite();
                            if (isGameOver()) {
                                Sprite2.playerState = 0;
                            } else {
                                Sprite2.playerState = 11;
                            }
                            if (gameState <= 3) {
                                GameStats.colorData = GameStats.colorSetA;
                            } else if (gameState <= 6) {
                                GameStats.colorData = GameStats.colorSetB;
                            } else {
                                GameStats.colorData = GameStats.colorSetC;
                            }
                        } else if (fadeLevel == 4) {
                            loadProgress(true);
                            saveProgress();
                            // cursorRow only grows, so it keeps the highest level reached.
                            if (cursorRow < gameState) {
                                cursorRow = gameState;
                            }
                            if (gameState != 4 && gameState != 5) {
                                // Levels 4 and 5 are bonus stages, which draw through the front
                                // image.
                                bonusStage = false;
                            } else {
                                bonusStage = true;
                            }
                            animTable = new byte[4][];
                            frameData = new byte[3][];
                            // gameState + 1 - 1 equals gameState, so level 3 reads "/lv3".
                            openResource(new StringBuffer().append("/lv").append(gameState + 1 - 1).toString());
                            helpTexts = readStringArray(dataStream);
                            mapType = dataStream.readUnsignedByte();
                            DataInputStream stream = dataStream;
                            // The level data may redirect to another resource
                            if (mapType == 99) {
                                String path;
                                openResource(path = dataStream.readUTF());
                                stream = dataStream;
                                mapType = dataStream.readUnsignedByte();
                            }
                            textTable = new String[4];
                            // Layers 0 and 3 are always read, layer 1 only for type 1, and layer 2
                            // for every type except 4. Layer 3 has a table but no frame data or
                            // sprite name. Other types read no layers.
                            if (mapType == 0 || mapType == 1 || mapType == 4) {
                                cellIndices = new int[4];
                                mapHeights = new int[4];
                                sfxOffsets = new int[4];
                                mapColumns = cellIndices[0] = readShort(stream);
                                mapRows = mapHeights[0] = readShort(stream);
                                // This is the layer's cell count: 40 columns by 12 rows gives 480.
                                sfxOffsets[0] = mapColumns * mapRows;
                                int dataLength = stream.readInt();
                                animTable[0] = readBytes(stream, dataLength);
                                int frameDataLength = stream.readInt();
                                frameData[0] = readBytes(stream, frameDataLength);
                                textTable[0] = stream.readUTF();
                                if (mapType == 1) {
                                    cellIndices[1] = readShort(stream);
                                    mapHeights[1] = readShort(stream);
                                    sfxOffsets[1] = cellIndices[1] * mapHeights[1];
                                    int animLength = stream.readInt();
                                    animTable[1] = readBytes(stream, animLength);
                                    int frameLength = stream.readInt();
                                    frameData[1] = readBytes(stream, frameLength);
                                    textTable[1] = stream.readUTF();
                                }
                                if (mapType != 4) {
                                    cellIndices[2] = readShort(stream);
                                    mapHeights[2] = readShort(stream);
                                    sfxOffsets[2] = cellIndices[2] * mapHeights[2];
                                    int animLength = stream.readInt();
                                    animTable[2] = readBytes(stream, animLength);
                                    int frameLength = stream.readInt();
                                    frameData[2] = readBytes(stream, frameLength);
                                    textTable[2] = stream.readUTF();
                                }
                                cellIndices[3] = readShort(stream);
                                mapHeights[3] = readShort(stream);
                                sfxOffsets[3] = cellIndices[3] * mapHeights[3];
                                int animLength = stream.readInt();
                                animTable[3] = readBytes(stream, animLength);
                            }
                        } else if (fadeLevel == 6) {
                            int length;
                            colorData = new byte[length = dataStream.readInt()];
                            dataStream.read(colorData);
                            loadScript(colorData);
                            sortObjects(0);
                        } else if (fadeLevel == 8) {
                            int length = dataStream.readInt();
                            dialogData = readBytes(dataStream, length);
                        } else if (fadeLevel == 10) {
                            closeResource();
                        } else if (fadeLevel == 12) {
                            layerSprites = new Sprite[4];
                            for (int index = 0; index < textTable.length; index++) {
                                if (textTable[index] != null) {
                                    layerSprites[index] = new Sprite();
                                    layerSprites[index].read(new DataInputStream(openCompressedResource(textTable[index])));
                                    layerSprites[index].setBounds(0, 0, -1, -1);
                                    layerSprites[index].prepare();
                                }
                            }
                            // The names are needed only to open the layer sprites; layers with no
                            // name stay null.
                            textTable = null;
                        } else if (fadeLevel != 14) {
                            if (fadeLevel == 16) {
                                openResource("/phy");
                                DataInputStream stream;
                                int length = (stream = dataStream).readInt();
                                flipBits = readBytes(stream, length);
                            } else if (fadeLevel == 18) {
                                // This needs animTable[3] and flipBits, so it must run before step
                                // 20, which may drop both.
                                buildTileMapping();
                            } else if (fadeLevel == 20) {
                                if (isGameOver()) {
                                    flipBits = null;
                                    animTable[3] = null;
                                }
                            } else if (fadeLevel == 22) {
                                closeResource();
                            } else if (fadeLevel != 24) {
                                if (fadeLevel >= 26 && fadeLevel < 92) {
                                    // One sprite sheet per step; the bit mask marks the sheets to keep
                                    if (dataStream == null && fadeLevel == 26) {
                                        openResource("/spr");
                                        // The mask is ORed in, so bits already in it are kept.
                                        elapsedMillis2 |= 0x200014404060L;
                                    }
                                    if (dataStream != null) {
                                        byte readByte;
                                        // Each entry is an id byte followed by a length int and
                                        // that many bytes of sheet data. An id of -1 ends the
                                        // archive. An id of -2 or lower continues in "/spr"
                                        // followed by the negated id, so -3 opens "/spr3".
                                        if ((readByte = dataStream.readByte()) >= 0) {
                                            int length;
                                            if ((length = dataStream.readInt()) > 0) {
                                                // Sheets whose bit is in the mask are loaded once,
                                                // and an entry for a sheet already loaded is
                                                // skipped. Sheets outside the mask are released,
                                                // their slot is set to null, and their data is
                                                // skipped.
                                                if ((elapsedMillis2 & 1L << readByte) != 0L && readByte < spriteSheets.length) {
                                                    if (spriteSheets[readByte].loaded == 0) {
                                                        spriteSheets[readByte].load(dataStream);
                                                        spriteSheets[readByte].setFlags(3);
                                                        if ((0x301L & 1L << readByte) != 0L) {
                                                            updateStates(readByte, spriteSheets[readByte]);
                                                        }
                                                    } else {
                                                        dataStream.skipBytes(length);
                                                    }
                                                } else {
                                                    if (readByte < spriteSheets.length) {
                                                        if (spriteSheets[readByte] != null) {
                                                            spriteSheets[readByte].release();
                                                            spriteSheets[readByte].dispose();
                                                        }
                                                        spriteSheets[readByte] = null;
                                                    }
                                                    dataStream.skipBytes(length);
                                                }
                                            }
                                        } else if (readByte <= -2) {
                                            openResource(new StringBuffer().append("/spr").append(-readByte).toString());
                                            System.gc();
                                        } else if (readByte == -1) {
                                            closeResource();
                                        }
                                    }
                                    // Sheet steps advance by one and break out of the switch,
                                    // skipping the common +2 below. Steps 26 to 91 therefore take
                                    // 66 calls, each reading at most one sheet entry, and the
                                    // count then reaches 92.
                                    fadeLevel++;
                                    break;
                                }
                                if (fadeLevel == 92) {
                                    Sprite.setTransition(3, 200);
                                } else if (fadeLevel == 94) {
                                    if (mapType != 4) {
                                        // The buffers are 352 by 264, which is 32 and 24 pixels
                                        // larger than the screen. Only the images a map uses are
                                        // created.
                                        backBufferGraphics = (backBuffer = Image.createImage(352, 264)).getGraphics();
                                        resetTracking(0);
                                    }
                                    if (bonusStage || mapType == 4) {
                                        frontGraphics = (frontImage = Image.createImage(352, 264)).getGraphics();
                                        resetTracking(1);
                                    }
                                    drawView(0, 0);
                                } else if (fadeLevel == 96) {
                                    clearSaveData();
                                    restoreGame();
                                } else if (fadeLevel >= 100) {
                                    lockSprite = null;
                                    closeResource();
                                }
                            }
                        }
                        System.gc();
                    } catch (Exception ex) {
                        Exception error = ex;
                        ex.printStackTrace();
                    }
                    // Every other step advances by two, even after an exception, so a failing
                    // stage is skipped rather than retried. After the sheets the order is 92, 94,
                    // 96, 98, 100, and then 102 ends loading below.
                    fadeLevel += 2;
                    break;
                }
            // The minigame loader advances by one per call. Step 0 reads its resources, step 2
            // builds the board, and the screen opens once the count passes 3. An exception breaks
            // out before the increment, so the same step is tried again on the next call.
            case 9:
                try {
                    if (fadeLevel == 0) {
                        openResource("/minigame");
                        dataStream.readInt();
                        bannerA = new Sprite2();
                        bannerB = new Sprite2();
                        bannerC = new Sprite2();
                        bannerD = new Sprite2();
                        ((Sprite2) bannerA).sprite = new Sprite();
                        ((Sprite2) bannerA).sprite.load(dataStream);
                        ((Sprite2) bannerA).sprite.setFlags(4);
                        ((Sprite2) bannerB).sprite = ((Sprite2) bannerA).sprite;
                        ((Sprite2) bannerC).sprite = ((Sprite2) bannerB).sprite;
                        ((Sprite2) bannerD).sprite = ((Sprite2) bannerB).sprite;
                        dialogText = readStringArray(dataStream);
                        closeResource();
                    } else if (fadeLevel != 1 && fadeLevel == 2) {
                        initBoard();
                        demoTimeMillis = 0L;
                    }
                    fadeLevel++;
                    break;
                } catch (Exception ex) {
                    break;
                }
            default:
                break;
        }
        // This runs in the same call as the step-100 work, once fadeLevel has become 102.
        if (fadeLevel > 100 && subState == 5) {
            setScreen(subState);
            delayFrames = 2;
            return;
        }
        if (subState == 9 && fadeLevel > 3) {
            setScreen(subState);
            Sprite.setTransition(4, 200);
        }
    }

    private static void nextLevel() {
        // This wraps after level 9, so 9 becomes 0.
        gameState = ++gameState % 10;
        goToScreen(5);
    }

    /**
     * This drops everything owned by the current level. Every sprite sheet slot gets a new Sprite,
     * so the sheet steps load them again, and the sheet mask in elapsedMillis2 is zeroed.
     */
    private static void resetLevelState(boolean resetAll) {
        cellIndices = null;
        mapHeights = null;
        sfxOffsets = null;
        if (layerSprites != null) {
            for (int index = 0; index < layerSprites.length; index++) {
                layerSprites[index] = null;
            }
        }
        animTable = null;
        frameData = null;
        mapData = null;
        flipBits = null;
        colorData = null;
        stopTask();
        gridCells = null;
        gridCosts = null;
        Sprite.releaseSlot(3);
        Sprite.releaseSlot(1);
        backBuffer = null;
        backBufferGraphics = null;
        frontImage = null;
        frontGraphics = null;
        helpTexts = null;
        for (int index = 0; index < spriteSheets.length; index++) {
            spriteSheets[index] = null;
            spriteSheets[index] = new Sprite();
        }
        if (resetAll) {
            resetGameState();
        }
        dialogData = null;
        elapsedMillis2 = 0L;
        clearSaveData();
        System.gc();
    }

    /**
     * "/sp" holds two length-prefixed sprites; this skips the first and loads the second.
     * blinkTick becomes gameState * 2 + 1, for example 7 on level 3.
     */
    private static void loadPlayerSprite() {
        try {
            openResource("/sp");
            int skipLength = dataStream.readInt();
            dataStream.skipBytes(skipLength);
            dataStream.readInt();
            ((Sprite2) (lockSprite = new Sprite2())).sprite = new Sprite();
            ((Sprite2) lockSprite).sprite.load(dataStream);
            blinkTick = (gameState << 1) + 1;
            closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * This loads the first sprite of "/sp" only when none is held; step 2 of level loading clears
     * it. On failure it stays null.
     */
    private static void loadBackgroundSprite() {
        if (activeTileSet == null) {
            try {
                openResource("/sp");
                dataStream.readInt();
                (activeTileSet = new Sprite()).load(dataStream);
                closeResource();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    // Maps each tile of the last layer to its physics value
    private static void buildTileMapping() {
        mapData = new byte[animTable[3].length];
        for (int index = 0; index < mapData.length; index++) {
            // Negative entries stay 0; the others index the physics table.
            if (animTable[3][index] >= 0) {
                mapData[index] = flipBits[animTable[3][index] & 0xff];
            }
        }
    }
}
