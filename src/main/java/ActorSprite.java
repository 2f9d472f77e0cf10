// The walking enemy of level records 8, 31 (also kept in GameCanvas.enemies) and 55. It walks
// along the floor and turns at walls and ledges (on level 6, with no physics map, it patrols three
// cells either side of its start), hurts the player on contact, and is defeated by two hits of the
// player's attack. Animations: 0 walking, 1 hit, 2 defeated.
class ActorSprite extends Sprite2 {
    private static final int HALF_WIDTH = 10;
    private static final int HEIGHT = 24;
    private static final int SPEED = 384;
    private static final int GRAVITY = 384;
    private static final int MAX_FALL = 2560;
    private static final int DAMAGE = 25;

    // The x it started from (8.8), the middle of its patrol on level 6.
    private int homeX;

    ActorSprite() {
        super();
    }

    void setup(int kind, int x, int y, int layer, short[] params) {
        this.kind = kind;
        this.x = x << 8;
        this.y = y << 8;
        this.layer = layer;
        if (params.length > this.params.length) {
            this.params = new int[params.length];
        }
        for (int i = 0; i < params.length; i++) {
            this.params[i] = params[i];
        }
        homeX = this.x;
        health = 2;
        flags |= 0x200000 | 1;
        setBox(HALF_WIDTH * 2, HEIGHT);
        GameCanvas.addSprite(this);
    }

    void configure(int kind, int x, int y, int layer, short[] params) {
        setup(kind, x, y, layer, params);
    }

    void think() {
        if ((flags & 0x40000) != 0) {
            // being removed: removal takes effect at the end of the frame
            return;
        }
        markActiveArea();
        if (state == 2) {
            if (--timer <= 0) {
                GameCanvas.removeParticle(this);
                spawnId = id;
                GameCanvas.removeSprite(this);
            }
            return;
        }
        if (state == 1) {
            if (--timer <= 0) {
                state = 0;
                setAnimation(0);
            }
        } else if (GameCanvas.isFlyingLevel()) {
            patrol();
        } else {
            walk();
        }
        setBox(HALF_WIDTH * 2, HEIGHT);
        if (player != null && !player.isDying()) {
            joinSettleList();
        }
    }

    private void walk() {
        int direction = (flags & 1) != 0 ? -1 : 1;
        int top = (y >> 8) - HEIGHT;
        int bottom = (y >> 8) - 1;
        boolean onGround = blockedRow(y >> 8, (x >> 8) - HALF_WIDTH, (x >> 8) + HALF_WIDTH - 1);
        if (onGround) {
            int nx = x + direction * SPEED;
            int front = (nx >> 8) + direction * HALF_WIDTH;
            if (front < 0 || front >= GameCanvas.mapColumns * 22
                    || blockedColumn(front, top, bottom) || !isSolidAt(front, y >> 8)) {
                flags ^= 1;
            } else {
                x = nx;
            }
        }
        moveY += GRAVITY;
        if (moveY > MAX_FALL) {
            moveY = MAX_FALL;
        }
        int ny = y + moveY;
        int edge = (ny >> 8) - 1;
        if (blockedRow(edge, (x >> 8) - HALF_WIDTH, (x >> 8) + HALF_WIDTH - 1)) {
            ny = (edge / 22 * 22) << 8;
            moveY = 0;
        }
        y = ny;
        if ((y >> 8) > GameCanvas.mapRows * 22 + HEIGHT) {
            state = 2;
            timer = 1;
        }
    }

    private void patrol() {
        int direction = (flags & 1) != 0 ? -1 : 1;
        x += direction * SPEED;
        if (x < homeX - (66 << 8) || x > homeX + (66 << 8)) {
            flags ^= 1;
        }
    }

    // Contact with the player, after every actor has moved: the player's attack hits first.
    void settle() {
        if (state != 0 || (flags & 0x40000) != 0 || player == null) {
            return;
        }
        if (player.hits(this)) {
            if (--health <= 0) {
                state = 2;
                timer = 6;
                player.params[44]++;
            } else {
                state = 1;
                timer = 8;
            }
            setAnimation(state);
        } else if (overlaps(bounds, player.bounds)) {
            player.hurt(DAMAGE, this);
        }
    }
}
