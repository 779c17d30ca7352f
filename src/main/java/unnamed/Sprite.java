/*
 * Adds to Entity a hit box, shadow radii and floor-aware placement and movement for objects on a
 * ChoiceScreen. Positions are 16.16 fixed point, so >> 16 gives pixels and >> 20 gives a 16-pixel
 * tile. setup initialises by kind, places the sprite and settles it on the floor. moveHorizontally
 * limits the player (kind -1) to the level bounds and solid tiles, and stops any valid sprite that
 * runs into another. paint draws a shadow that shrinks with height, then the animation. The action
 * bit field drives the state tests, and kinds -2, -3 and -4 are cast to Racer, kind -1 to Player2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite extends Entity
implements Drawable {
    protected byte state;
    /**
     * Hit box offset and size relative to the position, in 16.16 fixed point.
     */
    protected int hitLeft;
    protected int hitTop;
    protected int hitWidth;
    protected int hitHeight;
    /**
     * Pixel offsets added to the shadow centre.
     */
    protected int drawOffsetX;
    protected int drawOffsetY;
    /**
     * Full shadow ellipse size in pixels before height scaling.
     */
    protected int radiusX;
    protected int radiusY;

    public Sprite(Renderer renderer) {
        super(renderer);
        this.state = 0;
    }

    public void onCollide(int code, Entity other) {
    }

    public void onLand(int code) {
    }

    public void update(int ms) {
    }

    public void init(int kind) {
    }

    public final void clampToFloor(int y) {
        super.clampToFloor(y);
        // Mask 5 matches tile flags 1 or 4. The y is then snapped to the last pixel row above the
        // 16-pixel tile holding the hit box bottom: a bottom at pixel 37 gives 32 - 1 = 31, stored
        // as 31 << 16.
        if ((this.screen.getTileMap().getFlags(this.posX >> 20, this.posY >> 20) & 5) != 0) {
            int bottom = this.posY + this.hitTop + this.hitHeight >> 16;
            this.posY = (bottom >> 4 << 4) - 1 << 16;
        }
    }

    public final void setup(int x, int y, int priority, byte layer) {
        // init runs first with the current kind, then layer and position are set, so clampToFloor
        // sees the final x.
        this.init(this.kind);
        this.priority = priority;
        this.layer = layer;
        this.setPosX(x);
        this.clampToFloor(y);
        this.onLand(1);
    }

    protected final void moveHorizontally(int dx) {
        int oldX = this.posX;
        int newX = oldX + dx;
        boolean isPlayer = this.kind == -1;
        // Only the player (kind -1) is checked against the level limits and solid tiles.
        if (isPlayer) {
            TileMap tileMap = this.screen.getTileMap();
            int level = ChoiceScreen.getLevelIndex();
            // bounds holds 10 entries per level; entries 0 and 2 are the left and right limits in
            // pixels.
            int minX = tileMap.bounds[level * 10];
            int maxX = tileMap.bounds[level * 10 + 2];
            int centerX = newX >> 16;
            // hitWidth >> 17 is half the width in pixels. With 16-pixel width and centre 5 against
            // limit 0, left is -3, so only dx >= 0 may pass.
            int left = centerX - (this.hitWidth >> 17);
            int right = centerX + (this.hitWidth >> 17);
            int overLeft = left - minX;
            int overRight = right - maxX;
            boolean canMove = true;
            if (overLeft < 0) {
                canMove = dx >= 0;
            }
            if (overRight > 0) {
                canMove = dx <= 0;
            }
            if (!canMove) {
                return;
            }
            Player2 player = (Player2) this;
            // Any of these Player2 checks returning true cancels the move with posX unchanged.
            if (player.isPastBound(newX) || player.tryLedgeGrab() || player.tryClimb()) {
                return;
            }
            if (this.screen.getTileMap().collides(newX + this.hitLeft >> 16, this.posY + this.hitTop >> 16,
                    this.hitWidth >> 16, this.hitHeight >> 16, 1)) {
                // Action 32 is the jumping state, so a jump keeps its horizontal velocity against
                // a wall.
                if (this.action != 32) {
                    ((Player2) this).velocityX = 0;
                }
                return;
            }
        }
        // The move is committed before the sprite checks and restored to oldX on contact.
        this.posX = newX;
        if (!Sprite.isValid(this.getKind())) {
            return;
        }
        // Undo the move when it runs into another collidable sprite.
        Sprite[] sprites = this.screen.getSprites();
        for (int index = sprites.length - 1; index >= 0; index--) {
            Sprite other = sprites[index];
            if (other.collidable && this.collidable && other != this && Sprite.isValid(other.getKind())
                    && !other.isDead() && !other.isDying() && this.hitLeft != 0 && other.hitWidth != 0) {
                boolean touching = false;
                int otherX = other.getPosX();
                int left = newX + this.hitLeft;
                int right = left + this.hitWidth;
                int halfWidth = this.hitWidth >> 1;
                // The leading edge is tested against the other sprite's position plus or minus
                // half of this sprite's width. With dx 0, touching stays false and nothing blocks.
                if (dx < 0) {
                    touching = left > otherX - halfWidth && left < otherX + halfWidth;
                } else if (dx > 0) {
                    touching = right < otherX + halfWidth && right > otherX - halfWidth;
                }
                if (other.canCollide() && touching && this.overlapsVertically(other)) {
                    if (isPlayer) {
                        ((Player2) this).velocityX = 0;
                    }
                    this.posX = oldX;
                    return;
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Shadows are hidden while bits 0xC000 are set, which covers the dying (32768) and dead
        // (16384) values, for the player with bits 0x180000, and for knocked-down racers.
        boolean showShadow = (this.action & 0xC000) == 0
                & !(this.kind == -1 && (this.action & 0x180000) != 0)
                & !(this.kind == -3 && ((Racer) this).isKnockedDown())
                & !(this.kind == -2 && ((Racer) this).isKnockedDown());
        if (showShadow) {
            ChoiceScreen choiceScreen = this.screen;
            Renderer renderer = GameCanvas.getInstance().getRenderer();
            int[] position = new int[]{this.getPosX(), this.getFloorY()};
            int dropHeight = position[1] - this.posY;
            int shadowWidth;
            int shadowHeight;
            // The shadow shrinks the higher the sprite is above the floor.
            if (dropHeight < 4194304) {
                int factor = 65536 - Fixed.multiply(dropHeight >> 1, scale);
                shadowWidth = Fixed.multiply(this.radiusX, factor);
                shadowHeight = Fixed.multiply(this.radiusY, factor);
            } else {
                shadowWidth = this.radiusX >> 1;
                shadowHeight = this.radiusY >> 1;
            }
            // The shadow is drawn only when the sprite is less than 96 pixels (6291456) above the
            // floor.
            if (dropHeight < 6291456) {
                position[0] = choiceScreen.getOriginX() + ChoiceScreen.toScreenX(position[0]);
                position[1] = choiceScreen.getOriginY() + ChoiceScreen.toScreenY(position[1]);
                renderer.setFillColor(graphics, 18);
                graphics.fillArc(position[0] + this.drawOffsetX - (shadowWidth >> 1),
                        position[1] + this.drawOffsetY - (shadowHeight >> 1) - 5, shadowWidth, shadowHeight, 0, 360);
            }
        }
        ChoiceScreen choiceScreen = this.screen;
        int screenX = choiceScreen.getOriginX() + ChoiceScreen.toScreenX(this.posX);
        int screenY = choiceScreen.getOriginY() + ChoiceScreen.toScreenY(this.posY);
        // The frame is raised 5 pixels, matching the shadow's -5.
        this.animator.draw(graphics, screenX, screenY - 5);
        if (this.kind == -2 || this.kind == -3 || this.kind == -4) {
            ((Racer) this).paintHealth(graphics);
        }
    }

    /**
     * Returns, in 16.16, the last pixel row above the first floor tile (flag 4) found below the
     * sprite, scanning at most 176 pixels and not past bounds entry 3. For tileY 40 with the first
     * floor tile at rows 64 to 79, depth reaches 32 and the result is 63 << 16. If no floor is
     * found, or the sprite starts inside a floor tile, it returns 177 pixels below the current y.
     */
    public final int getFloorY() {
        int tileX = this.posX >> 16;
        int tileY = this.posY >> 16;
        int depth = 0;
        TileMap tileMap = this.screen.getTileMap();
        int level = ChoiceScreen.getLevelIndex();
        int limit = tileMap.bounds[level * 10 + 3];
        // Scan downwards in 16 pixel steps for the first tile flagged as floor.
        boolean searching = true;
        while (searching && (tileMap.getFlags(tileX >> 4, tileY + depth >> 4) & 4) == 0) {
            searching = searching & depth < 176 & tileY + depth < limit;
            depth += 16;
        }
        if (searching & depth != 0) {
            return (tileY + depth >> 4 << 4) - 1 << 16;
        }
        return tileY + 176 + 1 << 16;
    }

    public final boolean isSolid() {
        // Mask 0x103 tests several action bits at once.
        return (this.action & 0x103) != 0;
    }

    public final boolean isStunned() {
        // These tests compare the whole action value, so each is true only when no other action
        // bits are set.
        return this.action == 4096;
    }

    public final boolean isHit() {
        return this.action == 2048;
    }

    public boolean isDying() {
        return this.action == 32768;
    }

    public boolean isDead() {
        return this.action == 16384;
    }

    public final boolean isFalling() {
        return this.action == 64;
    }

    public final boolean isJumping() {
        return this.action == 32;
    }

    public final boolean isWalking() {
        return this.action == 8;
    }

    public final boolean hasCollisionMask(int mask) {
        if (!this.isDead() && !this.isDying() && this.isEnabled() && (this.collisionMask & mask) != 0) {
            // Racer kinds also need canBeHit to accept the hit.
            if (this.getKind() != -3 && this.getKind() != -4 && this.getKind() != -2
                    || ((Racer) this).canBeHit()) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean overlaps(Entity entity) {
        // Converts the entity's bounds to pixels and delegates to isWithin.
        int x = (entity.getPosX() >> 16) + entity.getBoundsOffsetX();
        int y = (entity.getY() >> 16) + entity.getBoundsOffsetY();
        int w = entity.getBoundsWidth();
        int h = entity.getBoundsHeight();
        return this.isWithin(x, y, w, h);
    }

    public static boolean isValid(int kind) {
        // Every kind except -128 counts as valid.
        return kind != -128;
    }

    public final boolean overlapsVertically(Sprite sprite) {
        int top = this.hitTop + this.posY;
        int bottom = top + this.hitHeight;
        int otherTop = sprite.hitTop + sprite.posY;
        int otherBottom = otherTop + sprite.hitHeight;
        // Edges are inclusive, so boxes that only touch count as overlapping.
        return bottom >= otherTop && top <= otherBottom;
    }

    public final boolean contains(Sprite sprite, int range) {
        int x = this.getPosX();
        int y = this.getY();
        int left = sprite.hitLeft + sprite.posX;
        int right = left + sprite.hitWidth;
        // The box spans the other sprite's hit width and the 16 pixels (1048576) just above its
        // hit top. This sprite's position must lie strictly inside it.
        int top = sprite.hitTop + sprite.posY - 1048576;
        int bottom = top + 1048576;
        return x > left && x < right && y > top && y < bottom;
    }

    public final boolean overlapsRange(Entity entity, int offset) {
        // Only the horizontal spans are compared, with this box shifted by offset pixels.
        int left = this.hitLeft + this.posX + (offset << 16);
        int right = left + this.hitWidth;
        int otherLeft = (entity.getBoundsOffsetX() << 16) + entity.getPosX();
        int otherRight = otherLeft + (entity.getBoundsWidth() << 16);
        return right >= otherLeft && left <= otherRight;
    }

    public final boolean overlapsSpan(Entity entity) {
        return this.overlapsSpanOffset(entity, 0);
    }

    public final boolean overlapsSpanOffset(Entity entity, int offset) {
        // Only the vertical spans are compared, with this box shifted by offset pixels.
        int top = this.hitTop + this.posY + (offset << 16);
        int bottom = top + this.hitHeight;
        int otherTop = (entity.getBoundsOffsetY() << 16) + entity.getY();
        int otherBottom = otherTop + (entity.getBoundsHeight() << 16);
        return bottom >= otherTop && top <= otherBottom;
    }

    public final boolean isWithin(int x, int y, int w, int h) {
        int posXPixels = this.getPosX() >> 16;
        int posYPixels = this.getY() >> 16;
        int offsetXPixels = this.hitLeft >> 16;
        int offsetYPixels = this.hitTop >> 16;
        int widthPixels = this.hitWidth >> 16;
        int heightPixels = this.hitHeight >> 16;
        // Each test is the inclusive overlap of the pixel box x, y, w, h with the hit box, written
        // as a difference against the hit box's left or top edge.
        if (x - (posXPixels + offsetXPixels) < -w) {
            return false;
        }
        if (x - (posXPixels + offsetXPixels) > widthPixels) {
            return false;
        }
        if (y - (posYPixels + offsetYPixels) < -h) {
            return false;
        }
        if (y - (posYPixels + offsetYPixels) > heightPixels) {
            return false;
        }
        return true;
    }

    static {
        // One 16-pixel tile in 16.16 fixed point.
        TILE_SIZE = 16 << 16;
        scale = Fixed.divide(65536, 4194304);
    }

    public static final int TILE_SIZE;

    private static int scale;
}
