/*
 * Shared state for game objects. It holds the 16.16 world position, health, action bits, pixel
 * bounds and an animator built from the renderer. Most methods are plain accessors or tests on
 * action bits. isOnScreen turns the position into screen pixels through ChoiceScreen's camera and
 * checks it against the canvas size.
 */
package unnamed;

public class Entity {
    /**
     * One scratch box {x, y, width, height} shared by every caller. Its contents last only until
     * the next caller fills it.
     */
    public static int[] hitPoint = new int[4];
    public static final int maxStep = 655360;

    public ChoiceScreen screen;
    public ScrollBar animator;
    public int id;
    /**
     * Stays -128 until ChoiceScreen.add assigns a kind.
     */
    public int kind = -128;
    public int action;
    public int age;
    /**
     * Facing: Racer sets 1 when the player is at a smaller x and 2 otherwise.
     */
    public int actionState = 2;
    /**
     * 16.16 fixed-point world coordinates. posY is the bottom pixel row, as ChoiceScreen.place
     * anchors sprites there.
     */
    public int posX;
    public int posY;
    public int health;
    public int maxHealth;
    public int priority;
    public byte layer;
    public short levelIndex;
    public int collisionMask;
    public int hitType;
    public boolean alive;
    public boolean visible;
    public boolean collidable;
    /**
     * Pixel offsets and size of the bounds relative to the position, used by isOnScreen.
     */
    public int offsetXPx;
    public int offsetYPx;
    public int widthPx;
    public int heightPx;
    public int sightRangeX;
    public int sightRangeY;
    public int maxDistance;
    public int typeId;
    public int mode2;

    public Entity(Renderer renderer) {
        this.animator = new ScrollBar(renderer);
    }

    /**
     * Not final, so subclasses may replace this plain store.
     */
    public void clampToFloor(int y) {
        this.posY = y;
    }

    public final void setPosX(int x) {
        this.posX = x;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getId() {
        return this.id;
    }

    public final int getAction() {
        return this.action;
    }

    public final int getHealth() {
        return this.health;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    public final int getFacing() {
        return this.actionState;
    }

    public final void setFacing(byte facing) {
        this.actionState = facing;
    }

    public final ScrollBar getAnim() {
        return this.animator;
    }

    public final int getBoundsOffsetX() {
        return this.offsetXPx;
    }

    public final int getBoundsOffsetY() {
        return this.offsetYPx;
    }

    public final int getBoundsWidth() {
        return this.widthPx;
    }

    public final int getBoundsHeight() {
        return this.heightPx;
    }

    public final int getSpan() {
        return this.widthPx;
    }

    /**
     * Horizontal distance only, in 16.16 units.
     */
    public final int getPlayerDistance() {
        return Math.abs(this.screen.getPlayer().posX - this.posX);
    }

    public final boolean isStanding() {
        return this.action == 1;
    }

    public final boolean isHurt() {
        return this.action == 8192;
    }

    /**
     * True when neither bit 0x20 nor bit 0x40 of the action is set.
     */
    public final boolean isBlockingSide() {
        return (this.action & 0x60) == 0;
    }

    public final boolean canCollide() {
        return this.alive;
    }

    public final boolean isEnabled() {
        return this.alive;
    }

    public final boolean isActive() {
        // Bits 0xC000 cover actions 16384 and 32768, which Racer uses while dying and once dead.
        return this.alive && (this.action & 0xC000) == 0;
    }

    public final boolean isOnScreen() {
        // Returns true when the bounds rectangle overlaps the canvas. For example, a 24 px wide
        // sprite at screen x = -23 still counts as on screen.
        int x = this.screen.getOriginX() + ChoiceScreen.toScreenX(this.posX) + this.offsetXPx;
        int y = this.screen.getOriginY() + ChoiceScreen.toScreenY(this.posY) + this.offsetYPx;
        return x + this.widthPx > 0 && x < BaseScreen.canvas.getWidth() && y + this.heightPx > 0 && y < BaseScreen.canvas.getHeight();
    }
}
