/*
 * JUnit tests that each run a static body of this class inside the emulated MIDlet through
 * Emu.inside, with Play.reset run there after every test. A body opens a level with Play.open,
 * places sprites by writing pixel positions shifted left 16 bits, advances the game with
 * Play.step(keys, frames) and asserts on action values, health and the scene on show. Waits are
 * loops with a frame cap, so a missed state fails the assertion after the loop instead of hanging.
 * Several loops refill the player's health each frame so that long waits do not end the player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class EnemyTest {
    @After
    public void firstStartStore() throws Throwable {
        Emu.inside(Play.class, "reset");
    }

    @Test
    public void anEnemyApproachesStrikesIsGuardedIsWoundedFallsAndGoes() throws Throwable {
        Emu.inside(EnemyTest.class, "enemy");
    }

    @Test
    public void landingOnASmallEnemyKillsItAndCountsItOnce() throws Throwable {
        Emu.inside(EnemyTest.class, "landing");
    }

    @Test
    public void aWeakenedEnemyInFrontIsGrabbedAndTheAttackKeyFinishesIt() throws Throwable {
        Emu.inside(EnemyTest.class, "finisher");
    }

    @Test
    public void theFirstBossFightsRecoilsFallsAndItsFallEndsTheLevel() throws Throwable {
        Emu.inside(EnemyTest.class, "firstBoss");
    }

    @Test
    public void theFirstBossStrongerScanAttackHurtsThePlayer() throws Throwable {
        Emu.inside(EnemyTest.class, "strongerScan");
    }

    @Test
    public void theSecondBossDashesWithProjectilesUntilTheHitMeterIsFull() throws Throwable {
        Emu.inside(EnemyTest.class, "secondBoss");
    }

    @Test
    public void theSecondBossWalksTowardThePlayer() throws Throwable {
        Emu.inside(EnemyTest.class, "secondBossWalks");
    }

    @Test
    public void aBossWalkingIntoThePlayerStopsAtItsBox() throws Throwable {
        Emu.inside(EnemyTest.class, "bossBlockedByPlayer");
    }

    @Test
    public void theRightPushHazardPushesAClimbingPlayerOffItsWall() throws Throwable {
        Emu.inside(EnemyTest.class, "pushRight");
    }

    @Test
    public void spikesHurtAndPushThePlayer() throws Throwable {
        Emu.inside(EnemyTest.class, "hazard");
    }

    public static void enemy() {
        ChoiceScreen level = Play.open(0, true);
        Player2 p = level.getPlayer();
        Racer enemy = (Racer) Play.first(-2);
        p.posX = 160 << 16;
        enemy.posX = 300 << 16;
        // Steps one frame at a time until the first kind -2 sprite's action turns 4096, giving up
        // after 100 frames.
        for (int i = 0; i < 100 && enemy.action != 4096; i++) {
            Play.step(0, 1);
        }
        assertEquals(4096, enemy.action);
        assertEquals(1, enemy.getFacing());
        // The enemy started at pixel 300 with the player at 160, so it must have moved below 200
        // by then.
        assertTrue(Play.px(enemy.posX) < 200);
        Play.step(0, 12);
        assertTrue(p.health < p.maxHealth);
        Play.step(0, 25);
        // One frame with the guard key must set the player's action to 2048, and the enemy's next
        // 4096 action must then leave the player's health no lower.
        Play.step(Play.GUARD, 1);
        assertEquals(2048, p.action);
        int health = p.health;
        for (int i = 0; i < 60 && enemy.action != 4096; i++) {
            Play.step(0, 1);
        }
        Play.step(0, 12);
        assertTrue(p.health >= health);
        assertEquals(2048, p.action);
        Play.step(Play.FIRE, 1);
        Play.step(0, 8);
        assertTrue(enemy.health < enemy.maxHealth);
        // Paints the level into an off-screen 240x320 image and reads one 24-pixel row starting 12
        // px left of the enemy's screen x and 12 px above its screen y plus offsetYPx; the alpha
        // byte is masked off before the end pixels are compared.
        Image shot = Image.createImage(240, 320);
        level.paint(shot.getGraphics());
        int[] bar = new int[24];
        int x = ChoiceScreen.toScreenX(enemy.posX) - 12;
        shot.getRGB(bar, 0, 24, x, ChoiceScreen.toScreenY(enemy.posY) + enemy.offsetYPx - 12, 24, 1);
        assertEquals(0xE02020, bar[0] & 0xffffff);
        assertEquals(0x400000, bar[23] & 0xffffff);
        // Alternates ten idle frames and one FIRE frame, for at most 20 rounds, until the enemy's
        // action is 16384; 40 frames later Play.first(-2) must return another sprite.
        for (int i = 0; i < 20 && enemy.action != 16384; i++) {
            Play.step(0, 10);
            Play.step(Play.FIRE, 1);
        }
        assertEquals(16384, enemy.action);
        Play.step(0, 40);
        assertTrue(Play.first(-2) != enemy);
    }

    public static void landing() {
        Play.open(0, true);
        Player2 p = Play.player();
        Racer enemy = (Racer) Play.first(-2);
        p.posX = 200 << 16;
        enemy.posX = 200 << 16;
        // Puts the player at the enemy's x and 60 px above it, then calls onLand(64); after 20
        // frames exactly 10 coins and zero enemy health are required.
        p.posY = enemy.posY - (60 << 16);
        p.onLand(64);
        Play.step(0, 20);
        assertEquals(10, ChoiceScreen.coins);
        assertEquals(0, enemy.health);
        // Either bit of 0xC000 in the action, or a sprite that is no longer alive, passes.
        assertTrue((enemy.action & 0xC000) != 0 || !enemy.alive);
    }

    public static void finisher() {
        Play.open(0, true);
        Player2 p = Play.player();
        Racer enemy = (Racer) Play.first(-2);
        p.posX = 160 << 16;
        enemy.posX = 190 << 16;
        // Health is set to 200 before stepping, and stepUntil with 268435456 must return true
        // within 200 frames, after which the enemy must be grabbed.
        enemy.health = 200;
        assertTrue(Play.stepUntil(0, 268435456, 200));
        assertTrue(enemy.isGrabbed());
        Play.step(Play.FIRE, 1);
        Play.step(0, 2);
        assertEquals(0, enemy.health);
        assertEquals(16384, enemy.action);
    }

    /**
     * Shared opening for the boss tests: after 5 frames the boss must hold action 4194304, and
     * moving the player 100 px to its left must change that action within 2 frames.
     */
    static RaceController boss(int level, int kind) {
        Play.open(level, false);
        RaceController boss = (RaceController) Play.first(kind);
        Play.step(0, 5);
        assertEquals(4194304, boss.action);
        Play.player().posX = boss.posX - (100 << 16);
        Play.step(0, 2);
        assertTrue(boss.action != 4194304);
        return boss;
    }

    static void hit(RaceController boss, int damage) {
        Player2 p = Play.player();
        // Sets actionState to 2 when the player is left of the boss and to 1 otherwise, then
        // reports an 8x8 box spanning 4 px on each side of the boss's x and starting 30 px above
        // its y: a boss at (300, 200) gives (296, 170, 8, 8).
        p.actionState = p.posX < boss.posX ? 2 : 1;
        Play.scene().checkHit(new int[] {Play.px(boss.posX) - 4, Play.px(boss.posY) - 30, 8, 8}, 1, damage, p);
    }

    public static void firstBoss() {
        RaceController boss = boss(2, 1);
        Player2 p = Play.player();
        int seen = 0;
        for (int i = 0; i < 500 && (seen & 3) != 3; i++) {
            p.health = p.maxHealth;
            Play.step(0, 1);
            // Bit 1 records an action with any bit of 0x20004 and bit 2 an action equal to 4096;
            // the loop ends once both have been seen.
            seen |= (boss.action & 0x20004) != 0 ? 1 : boss.action == 4096 ? 2 : 0;
        }
        assertEquals(3, seen);
        for (int i = 0; i < 100 && boss.action != 1; i++) {
            p.health = p.maxHealth;
            Play.step(0, 1);
        }
        int health = boss.health;
        hit(boss, 300);
        assertEquals(8192, boss.action);
        assertTrue(boss.health < health);
        // With maxHealth 2000 the health becomes 300, and a hit of 300 must then leave 200, a
        // tenth of maxHealth, rather than 0.
        boss.health = boss.maxHealth / 10 + 100;
        hit(boss, 300);
        assertEquals(16384, boss.action);
        assertEquals(boss.maxHealth / 10, boss.health);
        // Steps until the level scene is replaced; the boss must then hold 32768 and the menu must
        // be on show.
        for (int i = 0; i < 200 && Emu.scene() instanceof ChoiceScreen; i++) {
            p.health = p.maxHealth;
            Play.step(0, 1);
        }
        assertEquals(32768, boss.action);
        assertTrue(Emu.scene() instanceof MenuScreen);
    }

    public static void strongerScan() throws Exception {
        RaceController boss = boss(2, 1);
        Player2 p = Play.player();
        p.posX = boss.posX - (30 << 16);
        p.health = p.maxHealth;
        Play.set(p, "healthTimer", Integer.valueOf(0));
        // setAction is private, so reflection starts action 4096 with attack type 5 directly; the
        // player, waiting 30 px to the left with healthTimer zeroed, must lose exactly 400.
        Method attack = RaceController.class.getDeclaredMethod("setAction", new Class[] {int.class, byte.class});
        attack.setAccessible(true);
        attack.invoke(boss, new Object[] {Integer.valueOf(4096), Byte.valueOf((byte) 5)});
        for (int i = 0; i < 15 && p.action != 8192; i++) {
            Play.step(0, 1);
        }
        assertEquals(5, boss.getAttackType());
        assertEquals(p.maxHealth - 400, p.health);
    }

    public static void secondBoss() {
        RaceController boss = boss(6, 2);
        ChoiceScreen level = Play.scene();
        Player2 p = level.getPlayer();
        // Dropping health 100 below a quarter of maxHealth must start overtaking within one frame
        // and set the level's playerState to 1, and while overtaking a hit of 500 must change
        // nothing.
        boss.health = boss.maxHealth / 4 - 100;
        Play.step(0, 1);
        assertTrue(boss.isOvertaking());
        assertEquals(1, ((Integer) Emu.field(level, "playerState")).intValue());
        int health = boss.health;
        hit(boss, 500);
        assertEquals(health, boss.health);
        Sprite shot = null;
        for (int i = 0; i < 300 && shot == null; i++) {
            p.health = p.maxHealth;
            Play.step(0, 1);
            // Waits for a projectile of kind -20 when the boss faces 1, and of kind -21 otherwise.
            shot = Play.first(boss.getFacing() == 1 ? -20 : -21);
        }
        assertNotNull(shot);
        p.posX = 300 << 16;
        // The shift binds after the subtraction, so this is pixel row 271, the last row of tile
        // row 16.
        p.posY = 17 * 16 - 1 << 16;
        Play.step(0, 8);
        health = p.health;
        // A kind -21 effect spawned 40 px left of the player and 48 px above it must cost at least
        // 300 health; after actionState 1 and the guard key, a second one 30 px to the left must
        // bring getHitsOrMax to 5.
        level.spawnEffect(-21, 260 << 16, p.posY - (48 << 16));
        Play.step(0, 20);
        assertTrue(p.health <= health - 300);
        p.actionState = 1;
        Play.step(0, 30);
        Play.step(Play.GUARD, 1);
        level.spawnEffect(-21, 270 << 16, p.posY - (48 << 16));
        Play.step(0, 12);
        assertEquals(5, p.getHitsOrMax());
        // Forcing hitCount to getMaxHits must end overtaking within 300 frames and move
        // playerState to 2.
        Play.set(p, "hitCount", new Integer(p.getMaxHits()));
        assertTrue(p.isMaxed());
        for (int i = 0; i < 300 && boss.isOvertaking(); i++) {
            p.health = p.maxHealth;
            Play.step(0, 1);
        }
        assertFalse(boss.isOvertaking());
        assertEquals(2, ((Integer) Emu.field(level, "playerState")).intValue());
        for (int i = 0; i < 100 && boss.action != 1; i++) {
            p.health = p.maxHealth;
            Play.step(0, 1);
        }
        // A hit of 400 on 100 health must start action 16384, after which the level must give way
        // to the menu.
        boss.health = 100;
        hit(boss, 400);
        assertEquals(16384, boss.action);
        for (int i = 0; i < 200 && Emu.scene() instanceof ChoiceScreen; i++) {
            p.health = p.maxHealth;
            Play.step(0, 1);
        }
        assertTrue(Emu.scene() instanceof MenuScreen);
    }

    public static void secondBossWalks() {
        RaceController boss = boss(6, 2);
        Player2 p = Play.player();
        p.posX = boss.posX - (80 << 16);
        // Waits for action 4; while it lasts, for up to 25 frames, the boss must move left toward
        // the player 80 px away.
        for (int i = 0; i < 300 && boss.action != 4; i++) {
            p.health = p.maxHealth;
            Play.step(0, 1);
        }
        assertEquals(4, boss.action);
        int x = boss.posX;
        for (int i = 0; i < 25 && boss.action == 4; i++) {
            Play.step(0, 1);
        }
        assertTrue(boss.posX < x);
    }

    public static void bossBlockedByPlayer() throws Exception {
        RaceController boss = boss(2, 1);
        Player2 p = Play.player();
        boss.posX = 300 << 16;
        p.posX = 340 << 16;
        Method move = RaceController.class.getDeclaredMethod("moveWithCollision", new Class[] {int.class});
        move.setAccessible(true);
        // moveWithCollision is private; asked to move 30 px right, it must report TRUE and stop
        // the boss's right edge one pixel short of the player's left edge.
        assertEquals(Boolean.TRUE, move.invoke(boss, new Object[] {new Integer(30 << 16)}));
        assertEquals(Play.px(p.posX + p.hitLeft) - 1, Play.px(boss.posX + boss.hitLeft + boss.hitWidth));
    }

    public static void pushRight() {
        Play.open(2, false);
        Player2 p = Play.player();
        // Walks left for 40 frames and presses up once; stepUntil with 16777216 must then succeed
        // within 30 frames.
        Play.step(Play.LEFT, 40);
        Play.step(Play.UP, 1);
        assertTrue("wall climb", Play.stepUntil(0, 16777216, 30));
        int x = p.posX;
        // Holding up, stepUntil with 64 must succeed within 300 frames, leaving getFacing at 2 and
        // the player further right than where it climbed.
        assertTrue("pushed off", Play.stepUntil(Play.UP, 64, 300));
        assertEquals(2, p.getFacing());
        assertTrue(p.posX > x);
    }

    public static void hazard() {
        Play.open(0, true);
        Player2 p = Play.player();
        Sprite spikes = Play.first(20);
        // The first kind -2 sprite is marked not alive, and again after one frame, when
        // Play.first(-2) is looked up anew.
        Play.first(-2).alive = false;
        Play.step(0, 1);
        Play.first(-2).alive = false;
        // Standing 4 px right of the kind 20 sprite for 30 frames must cost exactly 300 health and
        // leave the player at least 20 px right of it.
        p.posX = spikes.posX + (4 << 16);
        Play.step(0, 30);
        assertEquals(p.maxHealth - 300, p.health);
        assertTrue(Play.px(p.posX) >= Play.px(spikes.posX) + 20);
    }
}
