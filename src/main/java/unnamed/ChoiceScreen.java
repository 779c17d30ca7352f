/*
 * Plays one level. enter reads the selected level index, clears coins and gems, and calls start.
 * start parses the level text: ten numbers on the first row go into map.bounds, and each later
 * character places a sprite. update advances the actors and effects, drops dead sprites, moves the
 * camera, and either restarts or ends the level. While the pause menu exists it takes all input
 * and update does nothing. Positions are 16.16 fixed point and tiles are 16 px. lives, coins,
 * gems, the level and the camera are static, so they are shared by all instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ChoiceScreen extends BaseScreen {
    public static int coins;
    public static int gems;
    /**
     * Survives restarts within a level. It is refilled by enter for level 0 in story mode and by
     * resetChoices once it is used up.
     */
    public static int lives = 3;
    private static int level;
    /**
     * Top-left of the view in world pixels, set by moveCamera and read by toScreenX/toScreenY.
     */
    private static int cameraX;
    private static int cameraY;

    private TileMap map;
    private Player2 player;
    /**
     * Holds the last '1' or '2' mark placed. update uses it to decide whether the level is clear,
     * and paint uses it for the boss bar.
     */
    private RaceController boss;
    private final Vector entities = new Vector();
    /**
     * Snapshot of entities, cached. Set to null whenever entities changes so that getSprites
     * rebuilds it.
     */
    private Sprite[] sprites;
    /**
     * Not reset by start, so ids keep increasing across restarts and stay unique within this
     * screen.
     */
    private int nextId;
    private int playerState;
    /**
     * Starts at 1. update sets it to 0 the first time the player's health drops below its maximum,
     * and it picks the health bar colour.
     */
    private byte healthBarMode = 1;
    /**
     * Non-null exactly while the game is paused.
     */
    private short[] pauseMenu;
    /**
     * Milliseconds that have passed with no enemies left. The level ends once this reaches 1500.
     */
    private int endTimer;

    public ChoiceScreen(GameCanvas canvas, int startState) {
        super(canvas, startState);
    }

    public static int getLevelIndex() {
        return level;
    }

    public static int getLevelCount() {
        return 7;
    }

    /**
     * Story mode means the canvas frameCounter equals 1.
     */
    public static boolean isStoryMode() {
        return BaseScreen.canvas.frameCounter == 1;
    }

    public static boolean isDemoMode() {
        return false;
    }

    public static boolean livesDisabled() {
        return !isStoryMode();
    }

    /**
     * Refills lives only when they have run out; otherwise the count is kept.
     */
    public static void resetChoices() {
        if (lives <= 0) {
            lives = 3;
        }
    }

    /**
     * Drops the 16.16 fraction and subtracts the camera. For example, x = 80 << 16 with cameraX 30
     * gives 50.
     */
    public static int toScreenX(int x) {
        return (x >> 16) - cameraX;
    }

    public static int toScreenY(int y) {
        return (y >> 16) - cameraY;
    }

    public final void enter() {
        level = canvas.getSelectedIndex();
        // Lives reset to 3 only when story mode starts at level 0, so later levels carry the
        // remaining lives over.
        if (isStoryMode() && level == 0) {
            lives = 3;
        }
        coins = 0;
        gems = 0;
        this.start();
        this.loaded = true;
    }

    private void start() {
        String[] rows = ResourceSource.lines(ResourceSource.readText("/lv" + level));
        this.map = new TileMap(getLevelCount());
        this.map.load(rows, 1);
        int at = 0;
        // Parses ten space-separated numbers from rows[0] into this level's slice bounds[level*10
        // .. level*10+9]. The last number runs to the end of the row. Slot 3 is the floor line
        // used by isOnFloor, and slot 4 is the currency reward paid by finish.
        for (int k = 0; k < 10; k++) {
            int space = rows[0].indexOf(' ', at);
            this.map.bounds[level * 10 + k] = Short.parseShort(rows[0].substring(at, space < 0 ? rows[0].length() : space));
            at = space + 1;
        }
        // Clears the previous run so that lose can call start again to restart the same level.
        this.entities.removeAllElements();
        this.sprites = null;
        this.boss = null;
        this.playerState = 0;
        this.endTimer = 0;
        // The tile grid starts at rows[1], so grid row r comes from text row r + 1.
        for (int row = 1; row < rows.length; row++) {
            for (int column = 0; column < rows[row].length(); column++) {
                this.place(rows[row].charAt(column), column, row - 1);
            }
        }
        canvas.setSoftKeyStates(0, 4096);
        // Placing the camera now means the first frame is already drawn around the player.
        this.moveCamera();
    }

    private void place(char mark, int column, int row) {
        // Anchors the sprite at the horizontal centre and bottom pixel row of its tile. For
        // example, column 2, row 3 gives x = 40 << 16 and y = 63 << 16.
        int x = (column << 4) + 8 << 16;
        int y = (row << 4) + 15 << 16;
        switch (mark) {
            // The player is kind -1 with collision mask 2.
            case 'P':
                this.player = new Player2(canvas.getRenderer());
                this.player.collidable = true;
                this.add(this.player, -1, 2, x, y);
                return;
            case '1':
            case '2':
                // '1' and '2' become boss kinds 1 and 2. A later mark replaces the boss reference.
                this.boss = new RaceController(canvas.getRenderer());
                this.add(this.boss, mark - '0', 1, x, y);
                return;
            case 'a':
            case 'b':
            case 'c':
            case 'A':
            case 'B':
            case 'C': {
                Racer racer = new Racer(canvas.getRenderer());
                // Upper case marks make boss racers. Both cases map to kinds -2 to -4, so 'a' and
                // 'A' give -2 and 'C' gives -4.
                racer.isBoss = mark < 'a';
                this.add(racer, -2 - (mark < 'a' ? mark - 'A' : mark - 'a'), 1, x, y);
                return;
            }
            case '^':
                // Marks '^', '*', '<' and '>' create mask-0 sprites of kinds 20, 29, 27 and 26,
                // which runEffect handles. Any other character, a space included, places nothing.
                this.add(new Sprite(canvas.getRenderer()), 20, 0, x, y);
                return;
            case '*':
                this.add(new Sprite(canvas.getRenderer()), 29, 0, x, y);
                return;
            case '<':
            case '>':
                this.add(new Sprite(canvas.getRenderer()), mark == '<' ? 27 : 26, 0, x, y);
                return;
            default:
                return;
        }
    }

    /**
     * Registers a sprite with this screen. It sets the kind, id, mask and 16.16 position, calls
     * setup, and clears the snapshot cache.
     */
    private void add(Sprite sprite, int kind, int mask, int x, int y) {
        sprite.kind = kind;
        sprite.screen = this;
        sprite.id = this.nextId++;
        sprite.collisionMask = mask;
        sprite.posX = x;
        sprite.posY = y;
        sprite.setup(x, y, 0, (byte) 1);
        // Kinds 20 and up, -6, and -20 and below start their animation here. Kinds of 20 or more
        // use 35, -6 uses 32, -20 and -21 use 30, and -22 and below use 31. The third argument is
        // false only for kind -6. Kinds -20 and -22 get TRANS_LEFT and all others TRANS_RIGHT.
        if (kind >= 20 || kind == -6 || kind <= -20) {
            sprite.alive = true;
            sprite.animator.setAnimation(kind >= 20 ? 35 : kind == -6 ? 32 : kind > -22 ? 30 : 31, true, kind != -6,
                    kind == -20 || kind == -22 ? Renderer.TRANS_LEFT : Renderer.TRANS_RIGHT);
        }
        this.entities.addElement(sprite);
        this.sprites = null;
    }

    public final Player2 getPlayer() {
        return this.player;
    }

    public final TileMap getTileMap() {
        return this.map;
    }

    /**
     * Callers iterate this snapshot, so update can remove dead sprites from entities without
     * disturbing its own loop.
     */
    public final Sprite[] getSprites() {
        if (this.sprites == null) {
            this.sprites = new Sprite[this.entities.size()];
            this.entities.copyInto(this.sprites);
        }
        return this.sprites;
    }

    /**
     * Linear search over the snapshot. Returns null when no sprite has the id.
     */
    public final Sprite getSpriteById(int id) {
        Sprite[] all = this.getSprites();
        for (int i = 0; i < all.length; i++) {
            if (all[i].id == id) {
                return all[i];
            }
        }
        return null;
    }

    public final int getOriginX() {
        return 0;
    }

    public final int getOriginY() {
        return 0;
    }

    public final boolean isOnFloor(int y) {
        // Compares the pixel row of a 16.16 y with the floor value stored in slot 3 of the level's
        // bounds.
        return (y >> 16) >= this.map.bounds[level * 10 + 3];
    }

    public final void setPlayerState(int state) {
        this.playerState = state;
    }

    public final void setHealthBarMode(byte mode) {
        this.healthBarMode = mode;
    }

    public final void onRacerKilled(boolean bossKilled) {
        // Each racer kill gives 10 coins. A gem is added only when the caller passes true.
        coins += 10;
        if (bossKilled) {
            gems++;
        }
    }

    /**
     * Adds a mask-0 sprite that can never be hit. The animation rules in add apply to its kind.
     */
    public final void spawnEffect(int kind, int x, int y) {
        this.add(new Sprite(canvas.getRenderer()), kind, 0, x, y);
    }

    /**
     * box holds {x, y, width, height} in pixels. Every sprite except the source whose mask matches
     * hitType and lies within the box gets onCollide, so one box can hit several sprites.
     */
    public final void checkHit(int[] box, int hitType, int damage, Entity source) {
        Sprite[] all = this.getSprites();
        for (int i = 0; i < all.length; i++) {
            Sprite target = all[i];
            if (target != source && target.hasCollisionMask(hitType) && target.isWithin(box[0], box[1], box[2], box[3])) {
                target.onCollide(damage, source);
            }
        }
    }

    public final void onPause() {
        // Builds the menu only once, so a second pause request while paused changes nothing.
        if (this.pauseMenu == null) {
            this.pauseMenu = MenuScreen.newShortArray(2);
            MenuScreen.setupList(this.pauseMenu, 0);
            MenuScreen.appendItem(this.pauseMenu, 20);
            MenuScreen.appendItem(this.pauseMenu, 19);
            canvas.setSoftKeyStates(0, 16);
        }
    }

    public final void setInput(int keys, int softKey) {
        if (this.pauseMenu != null) {
            // Each group of key bits is cleared with the same value, 0x2004 = 8196, 0x4100 = 16640
            // and 0x1020 = 4128, so that a held key moves the selection only once.
            if ((keys & 0x2004) != 0) {
                GameCanvas.clearKeyState(8196);
                MenuScreen.selectPrevious(this.pauseMenu);
            } else if ((keys & 0x4100) != 0) {
                GameCanvas.clearKeyState(16640);
                MenuScreen.selectNext(this.pauseMenu);
            } else if (softKey == 16 || (keys & 0x1020) != 0) {
                GameCanvas.resetKeyDetail();
                GameCanvas.clearKeyState(4128);
                // Item 20 closes the menu and restores the in-game soft keys. The other item
                // leaves through setScene(1, 10).
                if (MenuScreen.getSelectedItem(this.pauseMenu) == 20) {
                    this.pauseMenu = null;
                    canvas.setSoftKeyStates(0, 4096);
                } else {
                    canvas.setScene(1, 10);
                }
            }
            return;
        }
        if (softKey == 4096) {
            GameCanvas.resetKeyDetail();
            this.onPause();
            return;
        }
        this.player.onEvent(keys);
    }

    public final void update(int ms) {
        // Frozen while paused. A zero or negative frame time is skipped.
        if (this.pauseMenu != null || ms <= 0) {
            return;
        }
        Sprite[] all = this.getSprites();
        boolean enemiesLeft = false;
        for (int i = 0; i < all.length; i++) {
            Sprite sprite = all[i];
            // The player, the bosses and the racers run their own update. Every other kind goes
            // through runEffect.
            if (sprite.kind == -1 || sprite.kind == 1 || sprite.kind == 2 || sprite.kind >= -4 && sprite.kind <= -2) {
                sprite.update(ms);
            } else {
                this.runEffect(sprite, ms);
            }
            if (sprite.kind >= -4 && sprite.kind <= -2 && sprite.alive) {
                enemiesLeft = true;
            }
            // Dead sprites leave entities right away, but the player is kept so that its death is
            // caught after the loop.
            if (!sprite.alive && sprite != this.player) {
                this.entities.removeElement(sprite);
                this.sprites = null;
            }
        }
        if (this.boss != null) {
            if (this.boss.action == 4194304 && this.boss.isOnScreen()) {
                this.boss.setIdle();
            }
            // The boss counts as an enemy left until its action becomes 32768.
            enemiesLeft |= this.boss.action != 32768;
        }
        if (this.player.health < this.player.maxHealth) {
            this.healthBarMode = 0;
        }
        this.moveCamera();
        // Death wins over a cleared level. At 20 ms frames, finish comes 75 frames after the last
        // enemy.
        if (!this.player.alive) {
            this.lose();
        } else if (!enemiesLeft) {
            this.endTimer += ms;
            if (this.endTimer >= 1500) {
                this.finish();
            }
        }
    }

    /**
     * Kind -6 lasts while its animation plays. Other effects use a 12×8 px box centred on posX
     * with its bottom edge at posY.
     */
    private void runEffect(Sprite effect, int ms) {
        effect.animator.update(ms);
        effect.age += ms;
        if (effect.kind == -6) {
            effect.alive = effect.animator.playing;
            return;
        }
        int[] box = Entity.hitPoint;
        box[0] = (effect.posX >> 16) - 6;
        box[1] = (effect.posY >> 16) - 8;
        box[2] = 12;
        box[3] = 8;
        // Kinds -20 and below move 13107 units per ms, which is about 0.2 px/ms or about 4 px in a
        // 20 ms frame. Kinds -20 and -22 move left. They die on touching a wall or the player; the
        // player hit does 400 damage for kinds above -22 and 600 otherwise. The hit goes through
        // checkHit, so other mask-2 sprites inside the box are hit as well.
        if (effect.kind <= -20) {
            effect.posX += (effect.kind == -20 || effect.kind == -22 ? -ms : ms) * 13107;
            box[0] = (effect.posX >> 16) - 6;
            if (this.map.collides(box[0], box[1], box[2], box[3], 1)) {
                effect.alive = false;
                return;
            }
            if (this.player.hasCollisionMask(2) && this.player.isWithin(box[0], box[1], box[2], box[3])) {
                this.checkHit(box, 2, effect.kind > -22 ? 400 : 600, effect);
                effect.alive = false;
            }
        } else if (effect.age >= 1000 && this.player.hasCollisionMask(2) && this.player.isWithin(box[0], box[1], box[2], box[3])) {
            effect.age = 0;
            this.checkHit(box, 2, 300, effect);
        }
    }

    private void moveCamera() {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // The player is kept at the horizontal centre and three quarters of the way down the
        // screen. The camera is clamped on the right to map width minus screen width and at the
        // bottom to map height minus screen height plus 25. The lower limits, 0 and -20, are
        // applied last, so they win on a map narrower than the screen.
        int right = (this.map.columns << 4) - width;
        int bottom = (this.map.rows << 4) - height + 25;
        cameraX = (this.player.posX >> 16) - (width >> 1);
        cameraY = (this.player.posY >> 16) - (height * 3 >> 2);
        cameraX = cameraX > right ? right : cameraX;
        cameraY = cameraY > bottom ? bottom : cameraY;
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraY = cameraY < -20 ? -20 : cameraY;
    }

    /**
     * Losing costs a life only in story mode. With lives left, or outside story mode, start
     * reloads the level but keeps the coins and gems gathered so far.
     */
    private void lose() {
        if (isStoryMode()) {
            lives--;
            if (lives <= 0) {
                canvas.setScene(1, 19);
                return;
            }
        }
        this.start();
    }

    private void finish() {
        if (isStoryMode()) {
            // The reward is slot 4 of the level's bounds. Progress only rises, to level + 1, and
            // is then saved.
            GameCanvas.currency += this.map.bounds[level * 10 + 4];
            if (canvas.getProgress() < level + 1) {
                canvas.setProgress(level + 1);
            }
            canvas.updateLastItemSelected();
            canvas.saveProgress();
        }
        canvas.setScene(1, 16);
    }

    public final void paint(Graphics g) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        g.setColor(0x203048);
        g.fillRect(0, 0, width, height);
        // Draws only the tiles the view covers. The ranges are inclusive, so a partly visible edge
        // tile is still drawn. Flag bits stack: 1 fills the tile, 2 draws two lines, 16 draws a
        // top strip and 8 draws an outline.
        for (int row = cameraY >> 4; row <= cameraY + height >> 4; row++) {
            for (int column = cameraX >> 4; column <= cameraX + width >> 4; column++) {
                int flags = this.map.getFlags(column, row);
                int x = (column << 4) - cameraX;
                int y = (row << 4) - cameraY;
                if ((flags & 1) != 0) {
                    g.setColor(0x806040);
                    g.fillRect(x, y, 16, 16);
                }
                if ((flags & 2) != 0) {
                    g.setColor(0xE0C060);
                    g.drawLine(x + 3, y + 4, x + 12, y + 4);
                    g.drawLine(x + 3, y + 12, x + 12, y + 12);
                }
                if ((flags & 16) != 0) {
                    g.setColor(0xC0A060);
                    g.fillRect(x, y, 16, 4);
                }
                if ((flags & 8) != 0) {
                    g.setColor(0x909090);
                    g.drawRect(x + 1, y + 1, 13, 13);
                }
            }
        }
        Sprite[] all = this.getSprites();
        for (int i = 0; i < all.length; i++) {
            all[i].paint(g);
        }
        this.drawBar(g, 4, 4, this.player.health, this.player.maxHealth, this.healthBarMode == 1 ? 0x40C040 : 0xE0C020);
        if (this.playerState == 1) {
            this.drawBar(g, 4, 12, this.player.getHitsOrMax(), this.player.getMaxHits(), 0x30A0E0);
        }
        // The boss bar is hidden while the boss action is 4194304.
        if (this.boss != null && this.boss.action != 4194304) {
            this.drawBar(g, width - 84, 4, this.boss.health, this.boss.maxHealth, 0xE02020);
        }
        if (this.pauseMenu != null) {
            MenuScreen.drawListWithHeader(g, this.pauseMenu);
        }
        // The soft key bar is drawn last so it sits over the sprites and the menu.
        canvas.drawSoftKeyBar(g, false);
    }

    /**
     * Draws an 80×6 bar filled in proportion to value/max. For example, 300 of 1200 fills 20 px.
     */
    private void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0x000000);
        g.fillRect(x, y, 80, 6);
        g.setColor(color);
        g.fillRect(x, y, value * 80 / max, 6);
    }
}
