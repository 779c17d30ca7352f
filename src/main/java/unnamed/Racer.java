/*
 * Enemy sprite with three stat tiers. init reads its row of KINDS and doubles the health for
 * bosses. update falls to the floor, then runs a state machine on action. It stays idle when the
 * player is out of sight, walks toward the player along walkable ground, and attacks within reach
 * with a 1500 ms cooldown, landing one hit per attack. Damage either staggers the racer, knocks it
 * down or starts dying (16384), then dead (32768). onLand is the single point that changes the
 * action, its animation, age and struck.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Racer extends Sprite {
    // per kind -2, -3, -4: health, damage, reach px, walk speed, first animation id
    private static final int[][] KINDS = {{400, 300, 26, 3072, 190}, {800, 400, 30, 2560, 198},
            {1200, 600, 34, 2048, 206}};
    public boolean isBoss;
    /**
     * Row of KINDS chosen by init. update and onLand read from it.
     */
    private int[] params;
    private int cooldown;
    /**
     * Set once the current attack has landed, so an attack hits at most once.
     */
    private boolean struck;

    public Racer(Renderer renderer) {
        super(renderer);
    }

    public final void init(int kind) {
        // Kinds -2, -3 and -4 pick rows 0, 1 and 2. For example, a boss of kind -3 gets 1600
        // health.
        this.params = KINDS[-2 - kind];
        this.maxHealth = this.isBoss ? this.params[0] << 1 : this.params[0];
        this.health = this.maxHealth;
        this.hitType = 2;
        this.layer = 1;
        this.radiusX = 28;
        this.radiusY = 5;
        // The 16.16 hit box is 12 px left, 40 px up, 24 px wide and 40 px tall. The pixel fields
        // below are the same box shifted down by 16.
        this.hitLeft = -786432;
        this.hitTop = -2621440;
        this.hitWidth = 1572864;
        this.hitHeight = 2621440;
        this.offsetXPx = this.hitLeft >> 16;
        this.offsetYPx = this.hitTop >> 16;
        this.widthPx = this.hitWidth >> 16;
        this.heightPx = this.hitHeight >> 16;
        // Sight range is 160 px horizontally and 48 px vertically in 16.16.
        this.sightRangeX = 10485760;
        this.sightRangeY = 3145728;
        this.actionState = 1;
        this.cooldown = 0;
        this.alive = true;
        this.collidable = true;
    }

    public final void onLand(int act) {
        int index;
        // Actions map to animation offsets 0 to 7 after params[4], and unlisted actions use 0. For
        // example, kind -3 attacking (4096) plays 198 + 2 = 200.
        switch (act) {
            case 4:
                index = 1;
                break;
            case 4096:
                index = 2;
                break;
            case 8192:
                index = 3;
                break;
            case 262144:
                index = 4;
                break;
            case 16384:
                index = 5;
                break;
            case 32768:
                index = 6;
                break;
            case 268435456:
                index = 7;
                break;
            default:
                index = 0;
                break;
        }
        // Idle (1) and walk (4) restart their animation only when the action changes; other
        // actions always restart. Only actions 1, 4 and 268435456 get true as the third argument.
        this.animator.setAnimation(this.params[4] + index, act != this.action || (act & 5) == 0,
                (act & 0x10000005) != 0, this.actionState == 1 ? Renderer.TRANS_LEFT : Renderer.TRANS_RIGHT);
        this.action = act;
        this.age = 0;
        this.struck = false;
    }

    public final void setAction(int act, int sub) {
        // Ignored while dying or dead. sub is not used.
        if ((this.action & 0xC000) == 0) {
            this.onLand(act);
        }
    }

    public final void update(int ms) {
        this.animator.update(ms);
        this.age += ms;
        this.cooldown -= ms;
        int floorY = this.getFloorY();
        // Falls 1 << 14 units per ms, which is 0.25 px/ms, and stops at the floor.
        if (this.posY < floorY) {
            this.posY += ms << 14;
            this.posY = this.posY > floorY ? floorY : this.posY;
        }
        Player2 player = this.screen.getPlayer();
        int dx = player.posX - this.posX;
        switch (this.action) {
            case 1:
            case 4: {
                // Goes idle when the player is outside the sight range or in a 0xC000 action.
                if (Math.abs(dx) > this.sightRangeX || Math.abs(player.posY - this.posY) > this.sightRangeY
                        || (player.action & 0xC000) != 0) {
                    this.onLand(1);
                    return;
                }
                this.actionState = dx < 0 ? 1 : 2;
                // Reach is params[2] px; for example, 26 px for kind -2. Inside it the racer
                // attacks once the cooldown has run out, and waits idle otherwise.
                if (Math.abs(dx) <= this.params[2] << 16) {
                    if (this.cooldown <= 0) {
                        this.cooldown = 1500;
                        this.onLand(4096);
                    } else {
                        this.onLand(1);
                    }
                } else if (this.canWalk()) {
                    this.onLand(4);
                    // Speed is params[3] units per ms. For example, kind -2 over a 20 ms frame
                    // moves 61440 units, just under 1 px.
                    this.moveHorizontally(this.actionState == 1 ? -this.params[3] * ms : this.params[3] * ms);
                } else {
                    this.onLand(1);
                }
                return;
            }
            case 4096: {
                int[] box = Entity.hitPoint;
                if (!this.animator.playing) {
                    this.onLand(1);
                } else if (!this.struck && this.animator.getHitPoint(box)) {
                    this.struck = true;
                    box[0] += this.posX >> 16;
                    box[1] += this.posY >> 16;
                    this.screen.checkHit(box, this.hitType, this.params[1], this);
                }
                return;
            }
            case 16384:
                // Dying leads to dead when the animation ends. Once dead, alive follows the
                // animation, and after that ChoiceScreen removes the racer.
                if (!this.animator.playing) {
                    this.onLand(32768);
                }
                return;
            case 32768:
                this.alive = this.animator.playing;
                return;
            case 268435456:
                // Stays held until the player leaves action 268435456.
                if (player.action != 268435456) {
                    this.onLand(1);
                }
                return;
            default:
                // Hurt, knocked down and any other action return to idle once their animation
                // ends.
                if (!this.animator.playing) {
                    this.onLand(1);
                }
                return;
        }
    }

    private boolean canWalk() {
        // Probes 2 px beyond the leading edge of the hit box. Walking needs flag 4 on the tile row
        // below the feet and no solid tile (mask 1) in that column across the body. For example,
        // posY = 63 << 16 is tile row 3, so row 4 is checked.
        int front = this.actionState == 1 ? (this.posX + this.hitLeft >> 16) - 2
                : (this.posX + this.hitLeft + this.hitWidth >> 16) + 2;
        TileMap map = this.screen.getTileMap();
        return (map.getFlags(front >> 4, (this.posY >> 20) + 1) & 4) != 0
                && !map.collides(front, this.posY + this.hitTop >> 16, 0, this.heightPx - 1, 1);
    }

    public final void onCollide(int damage, Entity source) {
        // A grabbed racer takes damage equal to its remaining health, so the hit is fatal. Damage
        // of 300 or more knocks it down.
        if (this.action == 268435456) {
            damage = this.health;
        }
        this.takeHit(damage, source, damage >= 300 ? 1 : 0);
    }

    public final void takeHit(int damage, Entity source, int type) {
        // Hits are ignored while knocked down, dying or dead.
        if (this.action == 262144 || (this.action & 0xC000) != 0) {
            return;
        }
        this.actionState = source.posX < this.posX ? 1 : 2;
        this.health -= damage;
        if (this.health <= 0) {
            this.health = 0;
            this.onLand(16384);
            // Only a boss killed in story mode earns a gem.
            this.screen.onRacerKilled(ChoiceScreen.isStoryMode() && this.isBoss);
            return;
        }
        this.onLand(type == 1 ? 262144 : 8192);
        // Turns toward the source and is pushed 4 px (262144) away from it.
        this.moveHorizontally(this.actionState == 1 ? 262144 : -262144);
    }

    public final void startGrabbed() {
        this.onLand(268435456);
    }

    public final boolean isGrabbed() {
        return this.action == 268435456;
    }

    public final boolean canBeHit() {
        return this.action != 262144 && this.action != 268435456;
    }

    public final boolean isKnockedDown() {
        return this.action == 262144;
    }

    public final void paintHealth(Graphics g) {
        if ((this.action & 0xC000) != 0) {
            return;
        }
        // Draws a 24×3 bar centred on posX, 12 px above the top of the hit box. For example, 600
        // of 1200 health fills 12 px.
        int x = this.screen.getOriginX() + ChoiceScreen.toScreenX(this.posX) - 12;
        int y = this.screen.getOriginY() + ChoiceScreen.toScreenY(this.posY) + this.offsetYPx - 12;
        g.setColor(0x400000);
        g.fillRect(x, y, 24, 3);
        g.setColor(0xE02020);
        g.fillRect(x, y, 24 * this.health / this.maxHealth, 3);
    }
}
