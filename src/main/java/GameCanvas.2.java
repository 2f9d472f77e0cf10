import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas keeps all state in static fields and drives it from run(). Each frame derives
 * key edges, runs the handler for screenState, repaints synchronously and sleeps to the frame
 * period.
 */
final class GameCanvas extends Canvas implements Runnable {

    private static int gridSize = 4;
    private static int defaultLimit = 15;
    private static DataInputStream resourceStream;
    private static String[] strings;
    private static int auxValue;
    private static int pendingState;
    private static short[] mainMenuList;
    private static short[] optionsMenuList;
    private static short[] ingameMenuList;
    private static short[] gameOverMenuList;
    private static short[] angleTable;
    private static short[] helpMenuList;
    static int screenState;
    private static int savedState;
    private static int returnScreen;
    private static int fadeLevel;
    private static boolean bloodEnabled;
    static boolean optionFlag;
    static boolean repaintNeeded;
    private static String[] labelTexts;
    static Graphics graphics;
    private static Sprite bullet;
    static Sprite2 zombie;
    private static Sprite2 object;
    private static boolean quitRequested;
    private static boolean paused;
    private static boolean isInitialized;
    private static volatile boolean painting;
    static int frameCounter;
    static int cameraMode;
    public static int mapColumns;
    public static int mapRows;
    private static Sprite[] layerSprites;
    private static byte[][] layerData;
    private static byte[] tileMap;
    public static int[] decorationIndices;
    public static int[] mapHeights;
    public static boolean cameraLocked;
    /**
     * Camera coordinates are whole pixels; actor coordinates and view bounds are these shifted
     * left by 8.
     */
    public static int cameraX;
    public static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int targetX;
    private static int targetY;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int cameraMinX;
    public static int cameraMinY;
    static int[] viewBounds;
    static int[] activeBounds;
    static Sprite2 tempActor;
    static int cameraFollowMode;
    public static int actorCount;
    public static ActorSprite[] actors;
    public static int maxActors;
    private static int currentLevel;
    private static int unlockedLevels;
    static int bonusCount;
    static int difficulty;
    private static boolean hardModeUnlocked;
    private static short[] menuItems;
    private static int cursor;
    private static int lastCursor;
    private static int nextStep;
    private static short[] gameMenuItems;
    static int score;
    static int hiScore;
    private static int leftSoftKey;
    private static int shakeTick;
    private static int shakeDuration;
    private static boolean shakeActive;
    public static long elapsedMillis;
    private static long frameDelta;
    private static int[][] levelData;
    private static boolean endless;
    private static int pendingReleases;
    private static int releasedKeys;
    private static int heldNow;
    private static int heldPrev;
    public static int keysPressed;
    private static int keysReleased;
    private static int keyTimer;
    private static boolean loadFinished;
    private static Sprite logoSprite;
    private static Sprite2 logoActor;
    /**
     * After the follow step these hold averages, not sums; with focusCount 0 they are set to the
     * player's own point.
     */
    static int focusSumX;
    static int focusSumY;
    static int focusCount;
    private static boolean taskPending;
    private static int fixedCameraX;
    private static int fixedCameraY;
    static int messageX;
    static int messageY;
    static int messageWidth;
    static int messageTimer;
    static int messageState;
    private static boolean selectionChanged;
    static Sprite2 hud;
    private static int ammo;
    private static int deathCount;
    private static long playTimeMillis;
    private static int resultTimer;
    private static int roundIndex;
    private static int finalTimeSeconds;
    private static boolean beatRound;
    private static long puzzleTimeMillis;
    private static boolean puzzleSolved;
    private static int puzzleState;
    private static int movesSinceEvent;
    private static int messageId;
    private static byte[] boardCells;
    private static int cursorRow;
    private static int cursorCol;
    private static int prevCursorRow;
    private static int prevCursorCol;
    private static int[] chainCounts;
    private static int boardWidth;
    private static int boardHeight;
    private static int effectX;
    private static int effectY;
    private static boolean effectActive;
    private static int effectTimer;
    private static int effectFrame;
    private static String creditsText;
    private static int creditsY;
    private static int creditsSpeed;
    private static int maxCount;
    private static int listOffset;
    private static int[] highScores;
    private static int focusTarget;
    private static boolean audioEnabled;

    /**
     * This loops until quitRequested is set, then destroys the MIDlet.
     */
    public final void run() {

        quitRequested = false;

        // Blood is on only when the BLOOD app property is exactly "1"; an absent property leaves
        // it off.
        bloodEnabled = "1".equals(((MIDlet) GloftMUM3.instance).getAppProperty("BLOOD"));
        System.out.println(new StringBuffer().append("s_Blood = ").append(bloodEnabled).toString());

        while (!quitRequested) {
            // While paused the loop skips the whole frame, including key edges, repaint and the
            // sleep.
            if (paused)
                continue;
            // Every 40th unpaused frame forces a repaint, except while the puzzle is in state 3.
            if(++frameCounter%40==0&&puzzleState!=3)
                repaintNeeded=true;
            // The start time is taken before any work, so the sleep and frameDelta both account
            // for logic and painting time.
            long lastTime = System.currentTimeMillis();
            try {
                // Apply queued key releases and compute this frame's press/release edges
                heldNow &= ~releasedKeys;
                // Releases are applied one frame late: a key released since the last frame stays
                // in heldNow for this frame and leaves it on the next, so a press and release
                // between two frames still yields one press edge.
                releasedKeys = pendingReleases;
                pendingReleases = 0;
                // keysPressed holds bits newly set since the previous frame and keysReleased holds
                // bits newly cleared. Both are recomputed every unpaused frame, so an edge lasts
                // exactly one frame.
                keysPressed = ~heldPrev & heldNow;
                keysReleased = heldPrev & ~heldNow;
                heldPrev = heldNow;
                keyTimer--;
                switch (screenState) {
                    // The splash screen uses fadeLevel as a frame counter that also selects the
                    // load step.
                    case 1 -> processLoadStep();
                    case 0 -> {
                        // fadeLevel counts frames here and each numbered step reads the next block
                        // of "/cm" in order. The steps must stay in this order because the stream
                        // is read sequentially and closed at step 4.
                        switch (fadeLevel) {
                            case 0 -> {
                                openResource("/cm");
                                logoSprite = new Sprite();
                                // The int before each block is read and discarded.
                                resourceStream.readInt();
                                logoSprite.readFrom(resourceStream);
                                logoActor = new Sprite2();
                                logoActor.sprite = logoSprite;
                                // Actor positions are 8-bit fixed point: 40960 is 160 << 8, half
                                // the 320 px width.
                                logoActor.x = 40960;
                                // The shift binds after the subtraction, giving (120 - groundY) <<
                                // 8, with 120 being half the 240 px height.
                                logoActor.y = 120 - Sprite2.groundY << 8;
                                logoActor.setAnimation(1);
                                logoActor.timer = 60;
                                lastCursor = 0;
                            }
                            case 1 -> {
                                resourceStream.readInt();
                                bullet = new Sprite();
                                bullet.readFrom(resourceStream);
                                bullet.setMode(2);
                            }
                            case 3 -> {
                                resourceStream.readInt();
                                zombie = new Sprite2();
                                object = new Sprite2();
                                hud = new Sprite2();
                                zombie.sprite = new Sprite();
                                zombie.sprite.readFrom(resourceStream);
                                zombie.sprite.setMode(2);
                                // object and hud share zombie's Sprite, so one load serves all
                                // three.
                                object.sprite = zombie.sprite;
                                hud.sprite = zombie.sprite;
                                hud.next = null;
                            }
                            case 4 -> {
                                labelTexts = readStringArray(resourceStream);
                                closeResource();
                            }
                            case 6 -> {
                                // Sounds load only after the resource stream has been closed.
                                loadSounds();
                                Sprite.playSound(2, 50);
                            }
                            case 7 -> highScores = new int[9];
                        }
                        // This compares the value before the increment, so at least 32 frames
                        // pass, and the move waits further while a repaint is pending.
                        if (fadeLevel++ > 30 && !repaintNeeded)
                            setScreen(26);
                    }
                    case 26 -> {
                        if(fadeLevel++ > 30) {
                            loadBackgroundSprite();
                            setScreen(27);
                            // The logo references are dropped once the background is loaded.
                            // fadeLevel is zeroed after setScreen so the next timed screen counts
                            // from 0.
                            logoSprite = null;
                            logoActor = null;
                            fadeLevel=0;
                        }
                    }
                    case 27 -> {
                        if(fadeLevel++ > 30) {
                            loadBackgroundSprite();
                            setScreen(2);
                            logoSprite = null;
                            logoActor = null;
                            fadeLevel=0;
                        }
                    }
                    case 2 -> {
                        if (isTouched(1028)) {
                            playTrack(12);
                            if (--nextStep < 0)
                                nextStep = 1;
                            repaintNeeded = true;
                        } else if (isTouched(2304)) {
                            playTrack(12);
                            if (++nextStep > 1)
                                nextStep = 0;
                            repaintNeeded = true;
                        } else if (isTouched(49184)) {
                            // Choice 1 turns audio off and every other choice turns it on, before
                            // screen 3 starts its track.
                            if (nextStep == 1)
                                audioEnabled = false;
                            else
                                audioEnabled = true;
                            setScreen(3);
                            playTrack(0);
                        }
                    }
                    case 3 -> {
                        if (loadFinished)
                            setScreen(6);
                    }
                    case 4 -> setScreen(6);
                    // Gameplay: the camera follows unless cameraLocked, then actors update and the
                    // play clock advances.
                    case 5 -> {
                        if (taskPending)
                            stepTask();
                        if (!cameraLocked) {
                            if (shakeActive) {
                                // The phase advances 90 degrees per tick, so am cycles through
                                // four values.
                                int am = sinDegrees(90 * shakeTick);
                                // The offset decays linearly from 7 px to 0 over shakeDuration
                                // ticks. With duration 10 and am 256 it is 7 at tick 0 and 3 at
                                // tick 5. shakeDuration must be non-zero.
                                int shakeOffset = (7 * (shakeDuration - shakeTick) * am >> 8) / shakeDuration;
                                cameraY += shakeOffset;
                                cameraY += randomInRange(0, 0);
                                if (++shakeTick > shakeDuration)
                                    stopFlash();
                            }
                            // An actor that is no longer alive is released, has its state zeroed
                            // and is forgotten.
                            if (tempActor != null && !tempActor.isAlive()) {
                                tempActor.release();
                                tempActor.state = 0;
                                tempActor = null;
                            }
                            switch (cameraFollowMode) {
                                case 0 -> {
                                    // Follow the player
                                    if (isGameOver()) {
                                        if (Sprite2.player.params[8] == 15 || Sprite2.player.params[8] == 1 || Sprite2.player.params[8] == 0) {
                                            // On game over, params[8] picks where the player sits
                                            // across the 320 px view: at x 80, 246 or 160.
                                            targetX = (Sprite2.player.x >> 8) - 80;
                                        } else if (Sprite2.player.params[8] >= 7 && Sprite2.player.params[8] <= 9) {
                                            targetX = (Sprite2.player.x >> 8) - 246;
                                        } else {
                                            targetX = (Sprite2.player.x >> 8) - 160;
                                        }
                                    } else {
                                        if (focusCount == 0) {
                                            // With no focus points the focus equals the player's
                                            // own midpoint, so the 65/35 blend below reduces to
                                            // that midpoint.
                                            focusSumX = (Sprite2.player.x + Sprite2.player.bounds[2]) / 2;
                                            focusSumY = Sprite2.player.bounds[3];
                                            // Flag bit 0 picks where the player sits across the
                                            // 320 px view: at x 124 when clear, at x 195 when set.
                                            // Fixed-point values are divided by 100 before the
                                            // >>8, e.g. midpoint 25600 (100 px) gives 100 - 124 =
                                            // -24 before clamping.
                                            if ((Sprite2.player.flags & 1) == 0)
                                                targetX = ((Sprite2.player.x + Sprite2.player.bounds[2]) / 2 * 65 / 100 + focusSumX * 35 / 100 >> 8) - 124;
                                            else
                                                targetX = ((Sprite2.player.x + Sprite2.player.bounds[2]) / 2 * 65 / 100 + focusSumX * 35 / 100 >> 8) - 195;
                                        } else {
                                            // The sums are divided in place, so from here on
                                            // focusSumX and focusSumY hold averages rather than
                                            // sums.
                                            focusSumX /= focusCount;
                                            focusSumY /= focusCount;
                                            if ((Sprite2.player.flags & 1) == 0)
                                                targetX = ((Sprite2.player.x + Sprite2.player.bounds[2]) / 2 * 65 / 100 + focusSumX * 35 / 100 >> 8) - 124;
                                            else
                                                targetX = ((Sprite2.player.x + Sprite2.player.bounds[2]) / 2 * 65 / 100 + focusSumX * 35 / 100 >> 8) - 195;
                                        }

                                        // A dying player overrides the follow target and uses the
                                        // parent's flag bit 0, placing the player at x 64 or 256.
                                        if (Sprite2.player.isDying()) {
                                            if ((Sprite2.player.parent.flags & 1) == 0) {
                                                targetX = (Sprite2.player.x >> 8) - 64;
                                            } else {
                                                targetX = (Sprite2.player.x >> 8) - 256;
                                            }
                                        }
                                    }

                                    if (isGameOver()) {
                                        // On game over, params[8] picks where the player sits down
                                        // the 240 px view: at y 184, 60 or 120.
                                        if (Sprite2.player.params[8] >= 3 && Sprite2.player.params[8] <= 5)
                                            targetY = (Sprite2.player.y >> 8) - 184;
                                        else if (Sprite2.player.params[8] >= 11 && Sprite2.player.params[8] <= 13)
                                            targetY = (Sprite2.player.y >> 8) - 60;
                                        else
                                            targetY = (Sprite2.player.y >> 8) - 120;
                                    } else {
                                        if (Sprite2.player.isAirborne()) {
                                            targetY = (Sprite2.player.y >> 8) - 120;
                                        } else {
                                            // On the ground the target blends 65% of bounds[3]
                                            // with 35% of the focus Y and puts it 144 px down the
                                            // view. With no focus points this is bounds[3] >> 8
                                            // minus 144.
                                            targetY = (Sprite2.player.bounds[3] * 65 / 100 + focusSumY * 35 / 100 >> 8) - 144;
                                        }
                                    }

                                    // The targets are clamped before the deltas are taken, so the
                                    // camera never eases toward a point outside the camera limits.
                                    targetX = clamp(targetX, cameraMinX, cameraMaxX);
                                    targetY = clamp(targetY, cameraMinY, cameraMaxY);

                                    int dx = targetX - cameraX;
                                    int dy = targetY - cameraY;

                                    int speedX = scaleDelta(dx);
                                    int speedY = scaleDelta(dy);

                                    if (isGameOver()) {
                                        // The speeds come from params[14] and params[15] scaled by
                                        // 100/65536, e.g. 2621 gives 262100 >> 16 = 3.
                                        cameraSpeedX = Sprite2.player.params[14] * 100 >> 8 >> 8;
                                        cameraSpeedY = Sprite2.player.params[15] * 100 >> 8 >> 8;
                                        // The step is |speed| + 4, so the camera moves at least 4
                                        // px per frame and snaps onto the target once it is within
                                        // one step.
                                        if ((cameraX - targetX > 0 ? cameraX - targetX : -(cameraX - targetX)) > (cameraSpeedX > 0 ? cameraSpeedX : -cameraSpeedX) + 4) {
                                            if (cameraX < targetX)
                                                cameraX += (cameraSpeedX > 0 ? cameraSpeedX : -cameraSpeedX) + 4;
                                            else
                                                cameraX -= (cameraSpeedX > 0 ? cameraSpeedX : -cameraSpeedX) + 4;
                                        } else {
                                            cameraX = targetX;
                                        }
                                        if ((cameraY - targetY > 0 ? cameraY - targetY : -(cameraY - targetY)) > (cameraSpeedY > 0 ? cameraSpeedY : -cameraSpeedY) + 4) {
                                            if (cameraY < targetY)
                                                cameraY += (cameraSpeedY > 0 ? cameraSpeedY : -cameraSpeedY) + 4;
                                            else
                                                cameraY -= (cameraSpeedY > 0 ? cameraSpeedY : -cameraSpeedY) + 4;
                                        } else {
                                            cameraY = targetY;
                                        }
                                    } else {
                                        // In states 19 and 4 the speed jumps straight to the
                                        // scaled delta with no easing.
                                        if (Sprite2.player.state == 19 || Sprite2.player.state == 4) {
                                            cameraSpeedX = speedX;
                                            cameraSpeedY = speedY;
                                        } else {
                                            // The speed eases by 3 per frame toward the sign of
                                            // speedX and is capped at |speedX|. With speedX 0 the
                                            // cap is [0, 0], so the speed drops to 0 at once.
                                            cameraSpeedX += speedX > 0 ? 3 : -3;
                                            cameraSpeedX = clamp(cameraSpeedX, -(speedX > 0 ? speedX : -speedX), speedX > 0 ? speedX : -speedX);
                                            cameraSpeedY += speedY > 0 ? 3 : -3;
                                            cameraSpeedY = clamp(cameraSpeedY, -(speedY > 0 ? speedY : -speedY), speedY > 0 ? speedY : -speedY);
                                        }
                                        // This scales the minor axis speed by |dy|/|dx| so the
                                        // camera heads straight at the target, e.g. dx 100, dy 25
                                        // and Y speed 8 give 8*25/100 = 2. Each division only runs
                                        // with a non-zero divisor, and with both deltas 0 nothing
                                        // is scaled.
                                        if ((dx > 0 ? dx : -dx) > (dy > 0 ? dy : -dy))
                                            cameraSpeedY = cameraSpeedY * (dy > 0 ? dy : -dy) / (dx > 0 ? dx : -dx);
                                        else if (dy != 0)
                                            cameraSpeedX = cameraSpeedX * (dx > 0 ? dx : -dx) / (dy > 0 ? dy : -dy);

                                        // Smooths decel if no ground
                                        if (!Sprite2.player.isOnGround() && focusCount == 0) {
                                            // The speed computed above is discarded: the
                                            // remembered speed shrinks to 3/4 each frame, e.g. 8,
                                            // 6, 4, 3, 2, 1, 0, and toward zero for negatives.
                                            cameraSpeedX = cameraTargetX = cameraTargetX * 3 / 4;
                                        } else {
                                            cameraTargetX = cameraSpeedX;
                                        }

                                        if (!Sprite2.player.isOnWall()) {
                                            // Vertical speed is taken fresh only while isOnWall()
                                            // is true; otherwise it decays in the same way as the
                                            // horizontal speed.
                                            cameraSpeedY = cameraTargetY = cameraTargetY * 3 / 4;
                                        } else {
                                            cameraTargetY = cameraSpeedY;
                                        }

                                        // This break leaves only the follow-mode switch, so the
                                        // map clamp and bound updates below still run; only this
                                        // frame's move is skipped.
                                        if (targetX < 0 || targetY < 0)
                                            break;
                                        cameraX += cameraSpeedX;
                                        cameraY += cameraSpeedY;
                                    }
                                }
                                case 1 -> {
                                    // The fixed camera position is stored in 8-bit fixed point.
                                    cameraX = fixedCameraX >> 8;
                                    cameraY = fixedCameraY >> 8;
                                }
                            }

                            int canvasWidth = 320;
                            int canvasHeight = 240;

                            // The view is 320x240 over 22 px tiles, e.g. 30 columns allow cameraX
                            // up to 660 - 320 = 340. With fewer than 15 columns or 11 rows the
                            // upper limit goes negative.
                            cameraX = clamp(cameraX, 0, mapColumns * 22 - canvasWidth);
                            int ver = mapRows;
                            cameraY = clamp(cameraY, 0, ver * 22 - canvasHeight);
                            // The bounds are left, top, right and bottom in 8-bit fixed point. The
                            // shift binds after the addition, so index 2 is (cameraX + 320) << 8.
                            viewBounds[0] = cameraX << 8;
                            viewBounds[1] = cameraY << 8;
                            viewBounds[2] = cameraX + canvasWidth << 8;
                            viewBounds[3] = cameraY + canvasHeight << 8;
                            // This is the view rectangle widened by 224 px on every side, in the
                            // same fixed-point units.
                            activeBounds[0] = cameraX - 224 << 8;
                            activeBounds[1] = cameraY - 224 << 8;
                            activeBounds[2] = cameraX + canvasWidth + 224 << 8;
                            activeBounds[3] = cameraY + canvasHeight + 224 << 8;
                        }
                        // These run even while cameraLocked, using whatever camera position was
                        // last set.
                        centerView(cameraX, cameraY);
                        updateActors();
                        playTimeMillis += frameDelta;
                    }

                    case 6 -> {
                        if (isTouched(49184)) {
                            playTrack(-1);
                            lastCursor = cursor;
                            // Items that open the confirm screen leave cursor unchanged, because
                            // screen 14 reads menuItems[cursor] to decide what "yes" does.
                            if (menuItems[cursor] == 1022) {
                                if (!hasPending()) {
                                    setScreen(21);
                                } else {
                                    setScreen(14);
                                    focusTarget = 1071;
                                }
                            } else if (menuItems[cursor] == 1026) {
                                setScreen(14);
                                focusTarget = 1067;
                            } else {
                                if (menuItems[cursor] == 1025) {
                                    setScreen(13);
                                } else if (menuItems[cursor] == 1037) {
                                    setScreen(12);
                                } else if (menuItems[cursor] == 1023) {
                                    setScreen(16);
                                } else if (menuItems[cursor] == 1024) {
                                    setScreen(22);
                                } else if (menuItems[cursor] == 1059) {
                                    beatRound = true;
                                    goToScreen(9);
                                    // roundIndex is set after goToScreen so the puzzle starts at
                                    // round 10. Screen 9 runs the puzzle only when roundIndex >=
                                    // 10.
                                    roundIndex = 10;
                                } else if (menuItems[cursor] == 1027 || menuItems[cursor] == 1087 || menuItems[cursor] == 1088) {
                                    setScreen(24);
                                    stopMidi();
                                    endless = true;
                                    saveProgress();
                                    Launcher.playTone(getString(1029), 0);
                                } else if (menuItems[cursor] == 1038) {
                                    setScreen(20);
                                }
                                cursor = 0;
                                repaintNeeded = true;
                            }
                        } else if (isTouched(1028)) {
                            if (--cursor < 0)
                                cursor = menuItems.length - 1;
                            repaintNeeded = true;
                        } else if (isTouched(2304)) {
                            if (++cursor > menuItems.length - 1)
                                cursor = 0;
                            repaintNeeded = true;
                        }
                    }
                    case 7 -> {
                        updateActors();
                        resetLevelState(false);
                        loadBackgroundSprite();
                        setScreen(15);
                    }
                    // Confirm continues from the restored game and counts a death; the other key
                    // returns to the main menu.
                    case 8 -> {
                        setPosition(1014, 1015);
                        if (isTouched(49184)) {
                            deathCount++;
                            restoreGame();
                            setScreen(5);
                            // Game-over music plays only when level data is loaded.
                            if (levelData != null && isGameOver()) {
                                stopMidi();
                                playTrack(9);
                            } else {
                                playTrack(-1);
                            }
                            clearKeys();
                        } else if (isTouched(65536)) {
                            playTrack(-1);
                            setScreen(6);
                        }
                    }
                    case 9 -> {
                        if (leftSoftKey == 1019 && isTouched(32768)) {
                            setScreen(18);
                        } else if (roundIndex >= 10) {
                            switch (puzzleState) {
                                case 0 -> {
                                    if (isTouched(16416)) {
                                        if (messageState == 0) {
                                            messageState = 1;
                                        } else {
                                            if (messageId == 2005) {
                                                setPuzzleState(1);
                                                setPosition(1019, -1);
                                                puzzleTimeMillis = 0L;
                                                messageId = -1;
                                            } else {
                                                messageId = 2005;
                                            }
                                            nextMessage();
                                        }
                                    }
                                }
                                case 1 -> {
                                    // This counts frames spent in state 1, not rotations, so the
                                    // random message becomes possible about 15 frames after the
                                    // last one.
                                    movesSinceEvent++;
                                    // The 50 s limit is measured on the carried clock, so a clock
                                    // carried from an earlier round shortens this one.
                                    if ((puzzleTimeMillis += frameDelta) >= 50000L) {
                                        setPuzzleState(2);
                                        setPosition(-1, -1);
                                        puzzleSolved = false;
                                        effectX = randomInRange(0, 180);
                                        effectY = 240;
                                        effectActive = false;
                                        effectTimer = 0;
                                        effectFrame = 0;
                                        chainCounts = new int[5];
                                        stopMidi();
                                        playTrack(3);
                                    } else if (isTouched(8256)) {
                                        if (cursorCol < boardWidth - 1) {
                                            prevCursorCol = cursorCol;
                                            cursorCol++;
                                        }
                                    } else if (isTouched(4112)) {
                                        if (cursorCol > 0) {
                                            prevCursorCol = cursorCol;
                                            cursorCol--;
                                        }
                                    } else if (isTouched(1028)) {
                                        if (cursorRow > 0) {
                                            prevCursorRow = cursorRow;
                                            cursorRow--;
                                        }
                                    } else if (isTouched(2304)) {
                                        if (cursorRow < boardHeight - 1) {
                                            prevCursorRow = cursorRow;
                                            cursorRow++;
                                        }
                                    } else if (isTouched(16416)) {
                                        playTrack(12);
                                        boardCells[cursorRow * boardWidth + cursorCol] = rotateCell(boardCells[cursorRow * boardWidth + cursorCol], 1);
                                        updateBoard();
                                        if (randomInRange(0, 100) < 50 && movesSinceEvent > 15) {
                                            movesSinceEvent = 0;
                                            pendingState = 2;
                                            messageId = 2006 + randomInRange(0, 4);
                                            messageTimer = 0;
                                            messageState = -1;
                                        }
                                        // The board counts as solved when findPath succeeds from
                                        // the bottom-right cell to the top-left. The reverse call
                                        // after it runs whatever the first result was.
                                        if (findPath(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4)) {
                                            puzzleSolved = true;
                                            stopMidi();
                                            playTrack(4);
                                            setPuzzleState(2);
                                            setPosition(-1, -1);
                                        }
                                        findPath(0, 0, 4, boardWidth - 1, boardHeight - 1, 1);
                                    }
                                }
                                case 2 -> {
                                    // State 2 lasts a single frame: it resets the board, traces
                                    // the path once and moves on to state 3.
                                    setPuzzleState(3);
                                    resetBoard();
                                    findPath(boardWidth - 1, boardHeight - 1, 1, 0, 0, 4);
                                    updateBoard();
                                    setPosition(-1, -1);
                                }
                                case 4 -> {
                                    if (beatRound) {
                                        if (puzzleSolved) {
                                            if (++roundIndex > 17) {
                                                // The final time is the carried clock plus 15 s for
                                                // each round after the first, e.g. roundIndex 18 and
                                                // 20000 ms give (20000 + 105000) / 1000 = 125 s.
                                                finalTimeSeconds = (int) ((puzzleTimeMillis + 15000 * (roundIndex - 11)) / 1000L);
                                                setPuzzleState(8);
                                                setPosition(1037, -1);
                                            } else {
                                                setPuzzleState(7);
                                                setPosition(1037, 1013);
                                            }
                                        } else {
                                            setPuzzleState(6);
                                            setPosition(1037, 1013);
                                        }
                                    } else if (isTouched(16416)) {
                                        if (messageState == 0) {
                                            messageState = 1;
                                        } else {
                                            setPuzzleState(5);
                                            setPosition(-1, -1);
                                            nextMessage();
                                        }
                                    }
                                }
                                case 5 -> {
                                    // Solved returns to gameplay; otherwise the puzzle is left
                                    // through exitPuzzle. Both paths then free the board and
                                    // puzzle.
                                    if (puzzleSolved)
                                        setScreen(5);
                                    else
                                        exitPuzzle();
                                    stopMidi();
                                    releaseBoard();
                                    releasePuzzle();
                                    beatRound = false;
                                }
                                case 6 -> {
                                    if (isTouched(32768)) {
                                        stopMidi();
                                        // A retry restarts the whole run: the round goes back to
                                        // 10 and the clock to 0.
                                        roundIndex = 10;
                                        releaseBoard();
                                        setPosition(-1, -1);
                                        setupBoard();
                                        setPuzzleState(1);
                                        setPosition(1019, -1);
                                        messageId = -1;
                                        puzzleTimeMillis = 0L;
                                    } else if (isTouched(65536)) {
                                        stopMidi();
                                        releasePuzzle();
                                        setScreen(6);
                                        beatRound = false;
                                    }
                                }
                                case 7 -> {
                                    if (isTouched(32768)) {
                                        stopMidi();
                                        // Continuing to the next round keeps the clock but takes
                                        // 15 s off it, floored at 0. The final time adds those 15
                                        // s back per round.
                                        if ((puzzleTimeMillis -= 15000L) < 0L)
                                            puzzleTimeMillis = 0L;
                                        releaseBoard();
                                        setPosition(-1, -1);
                                        setupBoard();
                                        setPuzzleState(1);
                                        setPosition(1019, -1);
                                        messageId = -1;
                                    } else if (isTouched(65536)) {
                                        stopMidi();
                                        releasePuzzle();
                                        setScreen(6);
                                        beatRound = false;
                                    }
                                }
                                case 8 -> {
                                    if (isTouched(32768)) {
                                        stopMidi();
                                        releasePuzzle();
                                        setScreen(6);
                                        beatRound = false;
                                    }
                                }
                            }
                        }
                    }
                    case 11, 18 -> {
                        if (isTouched(49184)) {
                            playTrack(-1);
                            // Items that open the confirm screen keep cursor, because screen 14
                            // reads gameMenuItems[cursor].
                            if (gameMenuItems[cursor] == 1014) {
                                setScreen(14);
                                focusTarget = 1081;
                            } else if (gameMenuItems[cursor] == 1015) {
                                setScreen(14);
                                focusTarget = 1068;
                            } else if (gameMenuItems[cursor] == 1026) {
                                setScreen(14);
                                focusTarget = 1067;
                            } else if (gameMenuItems[cursor] == 1023) {
                                setScreen(16);
                            } else {
                                if (gameMenuItems[cursor] == 1018) {
                                    // Screens 11 and 18 share this handler: 11 resumes gameplay
                                    // and 18 resumes the puzzle.
                                    if (screenState == 11)
                                        setScreen(5);
                                    else {
                                        setScreen(9);
                                        setPosition(1019, -1);
                                    }
                                } else if (gameMenuItems[cursor] == 1024) {
                                    setScreen(22);
                                }
                                cursor = 0;
                                repaintNeeded = true;
                            }
                        } else if (isTouched(1028)) {
                            if (--cursor < 0)
                                cursor = gameMenuItems.length - 1;
                            repaintNeeded = true;
                        } else if (isTouched(2304)) {
                            if (++cursor > gameMenuItems.length - 1)
                                cursor = 0;
                            repaintNeeded = true;
                        } else if (isTouched(65536)) {
                            playTrack(-1);
                            cursor = 0;
                            if (screenState == 11)
                                setScreen(5);
                            else {
                                setScreen(9);
                                setPosition(1019, -1);
                            }
                        }
                    }
                    case 12 -> {
                        if (isTouched(49184)) {
                            playTrack(-1);
                            // Levels are 1-based, so cursor 0 is level 1.
                            currentLevel = cursor + 1;
                            goToScreen(5);
                            cursor = 0;
                            repaintNeeded = true;
                        }
                        else if (isTouched(1028)) {
                            cursor--;
                            if (cursor < 0)
                                cursor = unlockedLevels - 1;
                            // The second check keeps cursor at 0 when no level is unlocked.
                            if (cursor < 0)
                                cursor = 0;
                            repaintNeeded = true;
                            selectionChanged = true;
                        }
                        else if (isTouched(2304)) {
                            cursor++;
                            if (cursor > unlockedLevels - 1)
                                cursor = 0;
                            repaintNeeded = true;
                            selectionChanged = true;
                        }
                        else if (isTouched(65536)) {
                            playTrack(-1);
                            cursor = 0;
                            setScreen(6);
                            repaintNeeded = true;
                        }
                    }
                    case 13 -> {
                        if (isTouched(65536)) {
                            setScreen(6);
                            // clear refs
                            creditsText = null;
                            creditsY = 0;
                        } else if (isTouched(2304)) {
                            if (creditsSpeed < maxCount)
                                creditsSpeed++;
                        } else if (isTouched(1028)) {
                            // Credit scroll speed stays within 1..maxCount.
                            if (creditsSpeed > 1)
                                creditsSpeed--;
                        }
                    }
                    case 14 -> {
                        if (isTouched(1028)) {
                            if (--nextStep < 0)
                                nextStep = 1;
                            repaintNeeded = true;
                        } else if (isTouched(2304)) {
                            if (++nextStep > 1)
                                nextStep = 0;
                            repaintNeeded = true;
                        } else if (isTouched(49184)) {
                            clearKeys();
                            playTrack(-1);
                            // nextStep 1 is "no" and returns without acting; 0 performs the action
                            // chosen on the screen that opened the dialog.
                            if (nextStep == 1) {
                                setScreen(returnScreen);

                            } else {
                                if (returnScreen != 6) {
                                    if (returnScreen != 11 && returnScreen != 18) {
                                        if (returnScreen == 16) {
                                            setScreen(19);
                                            resetGame();
                                            saveProgress();
                                        }
                                    } else if (gameMenuItems[cursor] == 1026) {
                                        quitRequested = true;
                                    } else if (gameMenuItems[cursor] == 1015) {
                                        // Leaving from the puzzle pause menu also ends the timed
                                        // run.
                                        if (returnScreen == 18) {
                                            beatRound = false;
                                        }
                                        setScreen(6);
                                    } else if (gameMenuItems[cursor] == 1014) {
                                        // A restart clears the saved data and the play clock but
                                        // counts one more death.
                                        clearSaveData();
                                        deathCount++;
                                        playTimeMillis = 0L;
                                        restoreGame();
                                        setScreen(5);
                                    }
                                }
                                // click yes on quit
                                else if (menuItems[cursor] == 1026) {
                                    quitRequested = true;
                                } else if (menuItems[cursor] == 1022) {
                                    setScreen(21);
                                    buildTileMapping();
                                    saveProgress();
                                }
                            }
                        } else if (isTouched(65536)) {
                            playTrack(-1);
                            setScreen(returnScreen);
                        }
                    }
                    case 15 -> {
                        resultTimer++;
                        // During the first 20 frames, confirm only skips ahead. The break also
                        // skips the repaint and label update for that frame.
                        if (resultTimer < 20) {
                            if (isTouched(49184)) {
                                playTrack(-1);
                                resultTimer = 20;
                                break;
                            }
                        } else {
                            if (isTouched(49184)) {
                                playTrack(-1);
                                // Level 9 is the last level. Its first clear unlocks hard mode,
                                // sets difficulty 2 and saves before anything else.
                                if (currentLevel == 9) {
                                    if (!hardModeUnlocked) {
                                        setScreen(23);
                                        hardModeUnlocked = true;
                                        difficulty = 2;
                                        saveProgress();
                                    } else
                                        setScreen(25);
                                } else {
                                    nextLevel();
                                }
                                deathCount = 0;
                                ammo = 0;
                                playTimeMillis = 0L;
                                break;
                            } else if (isTouched(65536) && currentLevel != 9) {
                                playTrack(-1);
                                setScreen(6);
                                deathCount = 0;
                                break;
                            }
                        }
                        // The results repaint on frames 5, 10, 15 and 20 only.
                        if (resultTimer % 5 == 0 && resultTimer <= 20)
                            repaintNeeded = true;
                        if (resultTimer >= 20) {
                            if (currentLevel == 9)
                                setPosition(1037, -1);
                            else
                                setPosition(1037, 1013);
                        }
                    }
                    case 16 -> {
                        if (isTouched(65536)) {
                            if (returnScreen == 11)
                                setScreen(11);
                            else if (returnScreen == 18) {
                                setScreen(18);
                            } else
                                setScreen(6);
                            saveProgress();
                        }
                        else if (isTouched(49184)) {
                            if (menuItems[cursor] == 1055) {
                                audioEnabled = !audioEnabled;
                                if (audioEnabled)
                                    playTrack(12);
                                else
                                    stopMidi();
                            } else if (menuItems[cursor] == 1056) {
                                optionFlag = !optionFlag;
                            } else if (menuItems[cursor] == 1065) {
                                difficulty++;
                                // Difficulty cycles through 0-1, or 0-2 once hard mode is
                                // unlocked.
                                if (difficulty > (hardModeUnlocked ? 2 : 1))
                                    difficulty = 0;
                            } else if (menuItems[cursor] == 1078) {
                                setScreen(14);
                                focusTarget = 1079;
                            }
                            repaintNeeded = true;

                            // The audio toggle plays or stops sound itself, so the click is
                            // skipped for that item.
                            if (menuItems[cursor] != 1055) playTrack(-1);
                        }
                        else if (isTouched(1028)) {
                            playTrack(12);
                            if (--cursor < 0)
                                cursor = menuItems.length - 1;
                            repaintNeeded = true;
                        }
                        else if (isTouched(2304)) {
                            playTrack(12);
                            if (++cursor > menuItems.length - 1)
                                cursor = 0;
                            repaintNeeded = true;
                        }
                    }
                    case 17 -> {
                        if (isTouched(65536)) {
                            playTrack(-1);
                            setScreen(6);
                        }
                        else if (isTouched(49184)) {
                            playTrack(-1);
                            beatRound = true;
                            goToScreen(9);
                            roundIndex = 10;
                        }
                    }
                    case 19 -> {
                        if (isTouched(65536)) {
                            setScreen(16);
                        }
                    }
                    case 20 -> {
                        if (isTouched(65536))
                            setScreen(6);
                        else if (isHeld(1028)) {
                            repaintNeeded = true;
                            // The offset moves 4 per frame while held and stays within 8..45.
                            listOffset += 4;
                            if (listOffset > 45) listOffset = 45;
                        } else if (isHeld(2304)) {
                            repaintNeeded = true;
                            listOffset -= 4;
                            if (listOffset < 8) listOffset = 8;
                        }
                    }
                    case 21 -> {
                        if (isTouched(1028)) {
                            playTrack(12);
                            if (--cursor < 0)
                                cursor = menuItems.length - 1;
                            repaintNeeded = true;
                        } else if (isTouched(2304)) {
                            playTrack(12);
                            if (++cursor > menuItems.length - 1)
                                cursor = 0;
                            repaintNeeded = true;
                        } else if (isTouched(65536)) {
                            playTrack(-1);
                            setScreen(6);
                        } else if (isTouched(49184)) {
                            playTrack(-1);
                            currentLevel = 0;
                            // Difficulty takes the cursor value directly, so menu order must match
                            // the difficulty values.
                            difficulty = cursor;
                            goToScreen(5);
                            cursor = 0;
                            repaintNeeded = true;
                        }
                    }
                    case 22 -> {
                        if (isTouched(4112)) {
                            // The cursor wraps within gridSize (4) positions.
                            if (--cursor < 0)
                                cursor = gridSize - 1;
                            repaintNeeded = true;
                        } else if (isTouched(8256)) {
                            if (++cursor > gridSize - 1)
                                cursor = 0;
                            repaintNeeded = true;
                        } else if (isTouched(65536))
                            setScreen(returnScreen);
                    }
                    case 23 -> {
                        if (isTouched(49184)) {
                            playTrack(-1);
                            setScreen(25);
                        }
                    }
                    case 24 -> unlockAndStart();
                    case 25 -> {
                        if (isTouched(49184)) {
                            playTrack(-1);
                            if (Launcher.isAvailable()) {
                                setScreen(24);
                                endless = true;
                                saveProgress();
                                Launcher.playTone(getString(1029), 0);
                            } else {
                                setScreen(6);
                            }
                        }
                    }

                }

                // This runs after the screen handlers, so the same confirm press that clears
                // pendingState 2 is also seen by the current screen.
                if (pendingState == 2 && isTouched(49184))
                    pendingState = -1;
            } catch (Exception _ex) {

            }
            this.repaint();
            // serviceRepaints waits for the paint to finish, so elapsedMillis covers logic plus
            // painting.
            this.serviceRepaints();
            // elapsedMillis excludes the sleep, while frameDelta below includes it.
            elapsedMillis = System.currentTimeMillis() - lastTime;
            long elapsed = System.currentTimeMillis() - lastTime;
            try {
                // The frame period is cameraMode * 1000 / 15 ms in integer math, e.g. 66 ms for 1
                // and 133 ms for 2, minus the time already spent. The sleep is at least 1 ms, so
                // with cameraMode 0 frames are paced only by that floor.
                Thread.sleep(Math.max(1L, cameraMode * 1000 / 15 - elapsed));
            } catch (Exception _ex) {
            }
            // frameDelta includes the sleep and is what the next frame's timers add
            // (playTimeMillis, puzzleTimeMillis), so those clocks run one frame behind.
            frameDelta = System.currentTimeMillis() - lastTime;
            // A gap over 3 s between frames calls the canvas' hide and then show notifications in
            // turn.
            if (frameDelta > 3000L) {
                hideNotify();
                showNotify();
            }
        }
        // The loop exits only through quitRequested; the MIDlet is then destroyed.
        GloftMUM3.instance.destroyApp(false);
    }
}
