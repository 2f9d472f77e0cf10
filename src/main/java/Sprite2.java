import javax.microedition.lcdui.Graphics;

// An actor: a position in 8.8 fixed point, an animation of its Sprite, flags and a value array.
// It is the level object loadObjects builds, the script actor of the tasks and the plain animator
// of the menus. Positions are the actor's feet: x the middle, y the bottom of its box.
class Sprite2 {
    // Object kinds (the first constructor argument) that have a behaviour of their own here.
    private static final int KIND_TRIGGER = 19;    // record 101: starts task params[0] once the player passes x
    private static final int KIND_CHECKPOINT = 29; // record 28: saves the game once when the player touches it
    private static final int KIND_PICKUP = 36;     // record 26: counts into the player's params[20]
    private static final int KIND_END = 55;        // record 45: ends the level (or starts task params[0])

    // The player, set by loadObjects for records 0 and 41.
    static GameStats player;
    // The current boss; its params[8] is its maximum health.
    static Sprite2 boss;
    // Offset of the logo actor: it is placed at y 120 - groundY.
    static int groundY;
    // The state the player starts in: 0 on level 6, 11 elsewhere (set by the loader).
    static int playerStartState;
    // Story flags set by script event 32, one bit each for 0..255.
    private static int[] storyFlags = new int[8];

    Sprite sprite;
    int x;
    int y;
    int animation;
    int frame;
    int state;
    int kind;
    int type = -1;
    int id = -1;
    int spawnId = -1;
    int layer;
    int sortX;
    int sortY;
    int flags;
    int options;
    int[] params;
    int[] bounds;
    int health;
    Sprite2 parent;
    Sprite2 next;
    int timer;
    int moveX;
    int moveY;
    int[] target;
    int moduleA = -1;
    int moduleB = -1;
    int moduleFlag;
    int palette;

    // The animation update() last saw, so a direct write to animation counts as a fresh start.
    private int shownAnimation = -1;
    private boolean done;

    Sprite2() {
        params = new int[46];
        bounds = new int[4];
    }

    // A level object from a level record: x and y are pixels.
    Sprite2(int kind, int type, int x, int y, short[] params) {
        this();
        this.kind = kind;
        this.type = type;
        this.x = x << 8;
        this.y = y << 8;
        if (params.length > this.params.length) {
            this.params = new int[params.length];
        }
        for (int i = 0; i < params.length; i++) {
            this.params[i] = params[i];
        }
        flags |= 0x200000;
        placeBox();
        GameCanvas.addSprite(this);
    }

    // A script actor (task opcode 21): x and y are pixels. It draws with the level sheet of its
    // kind and is always drawn.
    Sprite2(int kind, int x, int y, int param) {
        this();
        this.kind = kind;
        this.x = x << 8;
        this.y = y << 8;
        params[0] = param;
        if (kind < GameCanvas.spriteSheets.length) {
            sprite = GameCanvas.spriteSheets[kind];
        }
        flags |= 0x40000000;
        placeBox();
    }

    void setAnimation(int anim) {
        if (anim != animation || anim != shownAnimation) {
            animation = anim;
            shownAnimation = anim;
            frame = 0;
            done = false;
        }
    }

    // Advances the current animation by one frame; after the last frame it wraps to 0 and counts
    // as done.
    void update() {
        if (animation != shownAnimation) {
            shownAnimation = animation;
            frame = 0;
            done = false;
            return;
        }
        int count = 1;
        try {
            if (sprite != null) {
                count = sprite.frameCount(animation);
            }
        } catch (Exception e) {
        }
        if (++frame >= count) {
            frame = 0;
            done = true;
        }
    }

    boolean isAnimationDone() {
        return animation == shownAnimation && done;
    }

    void restartAnimation() {
        shownAnimation = animation;
        frame = 0;
        done = false;
    }

    // Draws the current frame at the actor's place on screen, mirrored when facing left.
    void draw(Graphics g) {
        if (sprite == null) {
            return;
        }
        try {
            int screenX = (x >> 8) - GameCanvas.cameraX;
            int screenY = (y >> 8) - GameCanvas.cameraY;
            sprite.setPalette(palette);
            sprite.drawAnimation(g, animation, frame, screenX, screenY, flags & 1, 0, 0);
            if (moduleFlag != 0) {
                if (moduleA >= 0) {
                    sprite.drawModule(g, moduleA, screenX, screenY, 0);
                }
                if (moduleB >= 0) {
                    sprite.drawModule(g, moduleB, screenX, screenY, 0);
                }
            }
        } catch (Exception e) {
        }
    }

    // One frame of behaviour. Script actors (no id) only move; level objects act by kind.
    void think() {
        if (id < 0) {
            step();
            return;
        }
        if ((flags & 0x40000) != 0) {
            // being removed: removal takes effect at the end of the frame
            return;
        }
        markActiveArea();
        if (kind == KIND_TRIGGER) {
            if (state == 0 && player != null && player.x >= x) {
                state = 1;
                GameCanvas.startTask(params[0]);
                spawnId = id;
                GameCanvas.removeSprite(this);
            }
        } else if (kind == KIND_PICKUP || kind == KIND_CHECKPOINT || kind == KIND_END) {
            // The contact with the player is tested in settle(), after every actor has moved.
            if (player != null && !player.isDying()) {
                joinSettleList();
            }
        }
    }

    // One tick of a script actor: its movement and the way to its target (2 px a tick).
    void step() {
        x += moveX;
        y += moveY;
        if (target != null) {
            x = approach(x, target[0], 512);
            y = approach(y, target[1], 512);
            if (target[0] < x) {
                flags |= 1;
            } else if (target[0] > x) {
                flags &= ~1;
            }
        }
        placeBox();
    }

    // After every actor has thought: contacts of the level objects with the player.
    void settle() {
        if (player == null || (flags & 0x40000) != 0 || !overlaps(bounds, player.bounds)) {
            return;
        }
        if (kind == KIND_PICKUP) {
            if (player.params[20] < 99) {
                player.params[20]++;
            }
            spawnId = id;
            GameCanvas.removeSprite(this);
        } else if (kind == KIND_CHECKPOINT) {
            if (state == 0) {
                state = 1;
                setAnimation(1);
                GameCanvas.saveCheckpoint();
            }
        } else if (kind == KIND_END) {
            if (state == 0) {
                state = 1;
                if (params[0] != 0) {
                    GameCanvas.startTask(params[0]);
                } else {
                    GameCanvas.completeLevel();
                }
            }
        }
    }

    // Detaches this actor from the one it was attached to.
    void release() {
        parent = null;
    }

    boolean isAlive() {
        return (flags & 0x40000) == 0;
    }

    void activate() {
        flags |= 0x400000;
    }

    // Value 4 of the level record: bit 0 makes the object active whenever it is in the active area.
    void setAttribute(int optionBits) {
        options = optionBits;
    }

    boolean needsSave() {
        return kind == KIND_CHECKPOINT && id >= 0;
    }

    int[] saveState() {
        return new int[]{id, state};
    }

    void restore(int[] row) {
        state = row[1];
        setAnimation(state);
    }

    // Flag 0x200000 while the actor is inside the view widened by 224 px.
    void markActiveArea() {
        int[] area = GameCanvas.activeArea;
        if (x >= area[0] && x <= area[2] && y >= area[1] && y <= area[3]) {
            flags |= 0x200000;
        } else {
            flags &= ~0x200000;
        }
    }

    // Puts this actor into the list of actors that get settle() this frame.
    void joinSettleList() {
        if (GameCanvas.activeCount < GameCanvas.activeActors.length) {
            GameCanvas.activeActors[GameCanvas.activeCount++] = this;
        }
    }

    // Recomputes bounds and the draw-order keys from the position, with the box size of the kind.
    void placeBox() {
        int width = 20;
        int height = 20;
        if (kind == KIND_PICKUP) {
            width = 14;
            height = 14;
        } else if (kind == KIND_CHECKPOINT || kind == KIND_END) {
            width = 16;
            height = 44;
        }
        setBox(width, height);
    }

    void setBox(int width, int height) {
        bounds[0] = x - (width << 7);
        bounds[1] = y - (height << 8);
        bounds[2] = x + (width << 7);
        bounds[3] = y;
        sortX = x >> 8;
        sortY = y >> 8;
    }

    static int approach(int value, int goal, int stepSize) {
        if (value < goal) {
            return value + stepSize < goal ? value + stepSize : goal;
        }
        return value - stepSize > goal ? value - stepSize : goal;
    }

    // Physics value 1 (from "/phy") is solid; 0 and the -1 of cells outside the map are not.
    static boolean isSolid(int value) {
        return value == 1;
    }

    // Whether the cell under pixel (px, py) is solid.
    static boolean isSolidAt(int px, int py) {
        if (px < 0 || py < 0) {
            return false;
        }
        return isSolid(GameCanvas.getTile(px / 22, py / 22));
    }

    // Whether a solid cell lies on the pixel column px between the rows top and bottom.
    static boolean blockedColumn(int px, int top, int bottom) {
        for (int py = top; ; py += 22) {
            if (py > bottom) {
                py = bottom;
            }
            if (isSolidAt(px, py)) {
                return true;
            }
            if (py == bottom) {
                return false;
            }
        }
    }

    // Whether a solid cell lies on the pixel row py between the columns left and right.
    static boolean blockedRow(int py, int left, int right) {
        for (int px = left; ; px += 22) {
            if (px > right) {
                px = right;
            }
            if (isSolidAt(px, py)) {
                return true;
            }
            if (px == right) {
                return false;
            }
        }
    }

    static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static void resetAll() {
        boss = null;
        for (int i = 0; i < storyFlags.length; i++) {
            storyFlags[i] = 0;
        }
    }

    static void setStoryFlag(int flagIndex) {
        storyFlags[(flagIndex >> 5) & 7] |= 1 << (flagIndex & 31);
    }
}
