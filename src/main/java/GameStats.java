import javax.microedition.lcdui.Graphics;

// The player (level records 0 and 41) and the player's run statistics. It walks, jumps and
// attacks on the map's physics cells; on level 6 (no physics map) it moves freely in 16
// directions. params[14] and params[15] are its speed (8.8 px a frame), params[8] its direction
// on level 6 (0 right, 4 up, 8 left, 12 down), params[20] the items it has picked up, params[44]
// the enemies it has defeated and params[45] the script's bonus count.
class GameStats extends Sprite2 {
    private static final int STATE_NORMAL = 11;
    private static final int STATE_DYING = 13;

    private static final int HALF_WIDTH = 8;
    private static final int HEIGHT = 30;
    private static final int WALK_SPEED = 1024;
    private static final int JUMP_SPEED = 3328;
    private static final int GRAVITY = 384;
    private static final int MAX_FALL = 2560;
    private static final int FLY_SPEED = 1024;
    private static final int FLY_ACCELERATION = 128;

    // Keys the player obeys (GameCanvas key masks); script events switch it.
    static int enabledKeys = 0x47fff;
    static int maxHealth = 100;
    // Position of the HUD gauge marker, 0..100.
    static int gaugeLevel;
    static int score;
    static int coins;
    static int ammo;
    static int lives;
    static int weapon;
    static boolean hasKey;
    static boolean hasMap;
    static boolean hasShield;
    // The colour table of the current level group (levels 0-3, 4-6, 7-9), picked by the loader.
    static int[] colorData;
    static int[] colorSetA = new int[]{0};
    static int[] colorSetB = new int[]{0};
    static int[] colorSetC = new int[]{0};

    // Frames left of being hurt: while above 0 the player cannot be hurt again.
    int coolDown;

    private boolean locked;
    private boolean onGround;
    private boolean onWall;
    private int speed;
    private int[] attackBox = new int[4];

    GameStats() {
        super();
    }

    // Record 0: init(18954, x, y, params[0] != 0, params[1], params[4]); record 41:
    // init(100, x, y, false, params[0], params[1]). faceLeft turns the player to the left.
    void init(int kind, int x, int y, boolean faceLeft, int a, int c) {
        this.kind = kind;
        this.x = x << 8;
        this.y = y << 8;
        if (faceLeft) {
            flags |= 1;
        }
        flags |= 0x40000000;
        health = maxHealth;
        state = playerStartState;
        setAnimation(0);
        setBox(HALF_WIDTH * 2, HEIGHT);
        GameCanvas.addSprite(this);
    }

    void lockAll() {
        locked = true;
    }

    void unlockAll() {
        locked = false;
    }

    boolean isDying() {
        return state == STATE_DYING;
    }

    boolean isAirborne() {
        return state == STATE_NORMAL && !onGround;
    }

    boolean isOnGround() {
        return onGround;
    }

    // Standing on the ground or pressed against a wall.
    boolean isOnGroundOrWall() {
        return onGround || onWall;
    }

    // The player has no overlay of its own to draw over the actors.
    void drawStatus(Graphics g) {
    }

    void think() {
        if (state == STATE_DYING) {
            if (timer > 0 && --timer == 0) {
                GameCanvas.failLevel();
            }
            return;
        }
        int keys = locked ? 0 : enabledKeys;
        if (coolDown > 0) {
            coolDown--;
        }
        if (timer > 0) {
            timer--;
        } else if (GameCanvas.isJustPressed(16416 & keys)) {
            timer = 6;
        }
        if (GameCanvas.isFlyingLevel()) {
            fly(keys);
        } else {
            walk(keys);
        }
        setBox(HALF_WIDTH * 2, HEIGHT);
        if (state == STATE_DYING) {
            return;
        }
        if (coolDown > 12) {
            setAnimation(4);
        } else if (timer > 0) {
            setAnimation(3);
        } else if (state == STATE_NORMAL && !onGround) {
            setAnimation(2);
        } else if (params[14] != 0 || params[15] != 0) {
            setAnimation(1);
        } else {
            setAnimation(0);
        }
    }

    // Walking, jumping and falling against the physics cells of the map.
    private void walk(int keys) {
        int vx = params[14];
        int vy = params[15];
        boolean left = GameCanvas.isHeld(4112 & keys);
        boolean right = GameCanvas.isHeld(8256 & keys);
        if (coolDown > 14) {
            // knocked back: the push of hurt() goes on for a few frames
        } else if (left && !right) {
            vx = -WALK_SPEED;
            flags |= 1;
        } else if (right && !left) {
            vx = WALK_SPEED;
            flags &= ~1;
        } else {
            vx = 0;
        }
        if (onGround && GameCanvas.isHeldOrJustPressed(1028 & keys)) {
            vy = -JUMP_SPEED;
        }
        vy += GRAVITY;
        if (vy > MAX_FALL) {
            vy = MAX_FALL;
        }

        // horizontal move: the leading edge stops at a solid cell or at the map's side
        onWall = false;
        int top = (y >> 8) - HEIGHT;
        int bottom = (y >> 8) - 1;
        int nx = x + vx;
        if (vx > 0) {
            int edge = (nx >> 8) + HALF_WIDTH - 1;
            if (blockedColumn(edge, top, bottom)) {
                nx = (edge / 22 * 22 - HALF_WIDTH) << 8;
                vx = 0;
                onWall = true;
            }
        } else if (vx < 0) {
            int edge = (nx >> 8) - HALF_WIDTH;
            if (blockedColumn(edge, top, bottom)) {
                nx = ((edge / 22 + 1) * 22 + HALF_WIDTH) << 8;
                vx = 0;
                onWall = true;
            }
        }
        if (nx < HALF_WIDTH << 8) {
            nx = HALF_WIDTH << 8;
            vx = 0;
            onWall = true;
        } else if (nx > (GameCanvas.mapColumns * 22 - HALF_WIDTH) << 8) {
            nx = (GameCanvas.mapColumns * 22 - HALF_WIDTH) << 8;
            vx = 0;
            onWall = true;
        }
        x = nx;

        // vertical move: the feet land on a solid cell, the head stops under one
        onGround = false;
        int leftEdge = (x >> 8) - HALF_WIDTH;
        int rightEdge = (x >> 8) + HALF_WIDTH - 1;
        int ny = y + vy;
        if (vy > 0) {
            int edge = (ny >> 8) - 1;
            if (blockedRow(edge, leftEdge, rightEdge)) {
                ny = (edge / 22 * 22) << 8;
                vy = 0;
                onGround = true;
            }
        } else if (vy < 0) {
            int edge = (ny >> 8) - HEIGHT;
            if (blockedRow(edge, leftEdge, rightEdge)) {
                ny = ((edge / 22 + 1) * 22 + HEIGHT) << 8;
                vy = 0;
            }
        }
        y = ny;
        params[14] = vx;
        params[15] = vy;

        // falling out of the bottom of the map
        if ((y >> 8) > GameCanvas.mapRows * 22 + HEIGHT) {
            health = 0;
            die(null);
        }
    }

    // Free movement in 16 directions (level 6): params[8] turns one step a frame toward the
    // direction of the held keys, and the speed builds up while a key is held.
    private void fly(int keys) {
        int dx = 0;
        int dy = 0;
        if (GameCanvas.isHeld(4112 & keys)) {
            dx--;
        }
        if (GameCanvas.isHeld(8256 & keys)) {
            dx++;
        }
        if (GameCanvas.isHeld(1028 & keys)) {
            dy--;
        }
        if (GameCanvas.isHeld(2304 & keys)) {
            dy++;
        }
        if (coolDown > 14) {
            // knocked back: keep the push of hurt()
            x += params[14];
            y += params[15];
        } else {
            if (dx != 0 || dy != 0) {
                int wanted;
                if (dy == 0) {
                    wanted = dx > 0 ? 0 : 8;
                } else if (dx == 0) {
                    wanted = dy < 0 ? 4 : 12;
                } else if (dy < 0) {
                    wanted = dx > 0 ? 2 : 6;
                } else {
                    wanted = dx > 0 ? 14 : 10;
                }
                int turn = (wanted - params[8] + 16) & 15;
                if (turn != 0 && speed > 0) {
                    params[8] = (params[8] + (turn <= 8 ? 1 : -1)) & 15;
                } else if (speed == 0) {
                    params[8] = wanted;
                }
                speed += FLY_ACCELERATION;
                if (speed > FLY_SPEED) {
                    speed = FLY_SPEED;
                }
            } else {
                speed -= FLY_ACCELERATION;
                if (speed < 0) {
                    speed = 0;
                }
            }
            params[14] = GameCanvas.cosByte(params[8] << 4) * speed >> 8;
            params[15] = -(GameCanvas.sinByte(params[8] << 4) * speed >> 8);
            if (params[8] > 4 && params[8] < 12) {
                flags |= 1;
            } else if (params[8] < 4 || params[8] > 12) {
                flags &= ~1;
            }
            x += params[14];
            y += params[15];
        }
        int maxX = GameCanvas.mapColumns * 22 - HALF_WIDTH;
        int maxY = GameCanvas.mapRows * 22;
        if (x < HALF_WIDTH << 8) {
            x = HALF_WIDTH << 8;
        } else if (x > maxX << 8) {
            x = maxX << 8;
        }
        if (y < HEIGHT << 8) {
            y = HEIGHT << 8;
        } else if (y > maxY << 8) {
            y = maxY << 8;
        }
        onGround = true;
        onWall = false;
    }

    // Whether the player's attack (fire) reaches the given actor this frame: one cell in front.
    boolean hits(Sprite2 other) {
        if (timer <= 0 || state == STATE_DYING) {
            return false;
        }
        attackBox[1] = bounds[1];
        attackBox[3] = bounds[3];
        if ((flags & 1) == 0) {
            attackBox[0] = bounds[0];
            attackBox[2] = bounds[2] + (22 << 8);
        } else {
            attackBox[0] = bounds[0] - (22 << 8);
            attackBox[2] = bounds[2];
        }
        return overlaps(attackBox, other.bounds);
    }

    // Being hurt costs health and pushes the player away from the one who hurt it.
    void hurt(int damage, Sprite2 from) {
        if (coolDown > 0 || state == STATE_DYING) {
            return;
        }
        health -= damage;
        coolDown = 20;
        GameCanvas.flashTimer = 10;
        params[14] = from.x < x ? 768 : -768;
        params[15] = GameCanvas.isFlyingLevel() ? 0 : -1536;
        if (health <= 0) {
            health = 0;
            die(from);
        }
    }

    // The death sequence: after 20 frames the continue screen opens.
    private void die(Sprite2 from) {
        state = STATE_DYING;
        parent = from != null ? from : this;
        timer = 20;
        params[14] = 0;
        params[15] = 0;
        setAnimation(5);
    }

    boolean needsSave() {
        return true;
    }

    int[] saveState() {
        return new int[]{id, x, y, params[20], params[44], params[45], flags & 1, params[8]};
    }

    void restore(int[] row) {
        x = row[1];
        y = row[2];
        params[20] = row[3];
        params[44] = row[4];
        params[45] = row[5];
        flags = (flags & ~1) | row[6];
        params[8] = row[7];
        setBox(HALF_WIDTH * 2, HEIGHT);
    }

    static void resetStats() {
        enabledKeys = 0x47fff;
        gaugeLevel = 0;
        score = 0;
        coins = 0;
        ammo = 0;
        lives = 0;
        weapon = 0;
        hasKey = false;
        hasMap = false;
        hasShield = false;
    }
}
