/*
 * Drives the first levels of the game inside the emulator and checks standing, moving, fighting,
 * pausing, finishing, dying and starting a new game. Each JUnit test passes the name of a static
 * body to Emu.inside, which runs it in the running MIDlet. The bodies feed key states frame by
 * frame through Play.step and Play.stepUntil, then check positions, action values, lives, progress
 * and the current scene. The @After method runs the Play reset body after every test, so each test
 * begins from the same stored state. Helpers such as continueStory, continueSaved, pauseByKey and
 * assertBlocked are shared by several bodies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class LevelTest {
    @After
    public void firstStartStore() throws Throwable {
        Emu.inside(Play.class, "reset");
    }

    @Test
    public void newGameStandsThePlayerOnTheFloorAtTheStartMarkInView() throws Throwable {
        Emu.inside(LevelTest.class, "start");
    }

    @Test
    public void everyMoveHasItsPlaceInTheFirstLevel() throws Throwable {
        Emu.inside(LevelTest.class, "moves");
    }

    @Test
    public void attacksReachAnEnemyAndGuardTakesItsBlow() throws Throwable {
        Emu.inside(LevelTest.class, "attack");
    }

    @Test
    public void softKeyAndHidingPauseResumeContinuesQuitLeaves() throws Throwable {
        Emu.inside(LevelTest.class, "pause");
    }

    @Test
    public void finishingAStoryLevelShowsResultsSavesProgressAndStartsTheNext() throws Throwable {
        Emu.inside(LevelTest.class, "finish");
        // Because the emulator restarts between the two bodies, continueAfterRestart can only pass
        // if finish's progress was written to storage, not just held in memory.
        Emu.restart();
        Emu.inside(LevelTest.class, "continueAfterRestart");
    }

    @Test
    public void dyingCostsALifeAndRestartsTheLastLifeEndsInThePlayMenu() throws Throwable {
        Emu.inside(LevelTest.class, "lose");
    }

    @Test
    public void dyingInLevelSelectPlayRestartsWithoutLosingLives() throws Throwable {
        Emu.inside(LevelTest.class, "loseFreePlay");
    }

    @Test
    public void lettingGoOfTheHangUnderAPlatformLandsOnTheFloor() throws Throwable {
        Emu.inside(LevelTest.class, "letGo");
    }

    @Test
    public void theLastStoryLevelsResultsLeadToTheLevelList() throws Throwable {
        Emu.inside(LevelTest.class, "storyEnd");
    }

    @Test
    public void aNewGameAfterLosingLivesInALeftGameHasThreeLives() throws Throwable {
        Emu.inside(LevelTest.class, "newGameLives");
    }

    /**
     * A fresh story game on level 0 must stand the player at pixel (56, 271), which is 3*16+8 and
     * 17*16-1, inside the screen band from y 51 to 295, with floor colour 0x806040 under the feet.
     */
    public static void start() {
        ChoiceScreen level = Play.open(0, true);
        Player2 player = level.getPlayer();
        assertEquals(0, ChoiceScreen.getLevelIndex());
        assertTrue(ChoiceScreen.isStoryMode());
        // Five idle frames let the opening settle before the action is checked for 1, the value
        // the other bodies also expect when the player stands.
        Play.step(0, 5);
        assertEquals(1, player.action);
        assertEquals(3 * 16 + 8, Play.px(player.posX));
        assertEquals(17 * 16 - 1, Play.px(player.posY));
        int x = ChoiceScreen.toScreenX(player.posX);
        int y = ChoiceScreen.toScreenY(player.posY);
        // The player's screen point must lie strictly inside a 240 by 320 screen, more than 51 px
        // from the top and more than 25 px from the bottom.
        assertTrue(x > 0 && x < 240 && y > 51 && y < 320 - 25);
        Image shot = Image.createImage(240, 320);
        level.paint(shot.getGraphics());
        int[] floor = new int[1];
        // Reads the single pixel 8 px below the player's screen point. Masking with 0xffffff drops
        // the alpha byte that getRGB returns, so only the colour is compared.
        shot.getRGB(floor, 0, 1, x, y + 8, 1, 1);
        assertEquals(0x806040, floor[0] & 0xffffff);
    }

    /**
     * Walks the free-play version of level 0 from its left bound to the ladder's ledge and back
     * down, taking every kind of move in turn. Each step checks a y position or action value
     * before the next move starts from it.
     */
    public static void moves() {
        Play.open(0, false);
        assertFalse(ChoiceScreen.isStoryMode());
        // Play.first(-2) is the object the attack body casts to Racer. Marking it not alive keeps
        // it from interrupting the walk.
        Play.first(-2).alive = false;
        Player2 p = Play.player();
        // The left bound must stop the player within 6 px of x 32, and the first wall within 6 px
        // of 128-17 = 111.
        assertBlocked("the level's left bound", Play.LEFT, 32);
        assertBlocked("a wall", Play.RIGHT, 128 - 17);
        // stepUntil is asserted true, so it reports whether the player's action reached the given
        // value within the frame limit, here 40 frames.
        assertTrue("jump sideways", Play.stepUntil(Play.JUMP_RIGHT, 262144, 40));
        assertTrue(Play.px(p.posX) > 144 + 16);
        Play.step(0, 5);
        Play.step(Play.UP, 1);
        Play.step(0, 30);
        // 14*16-1 = 223 is the y the player stands at on the low platform. The floor below is 271.
        assertEquals("on the low platform", 14 * 16 - 1, Play.px(p.posY));
        // Two DOWN presses three idle frames apart drop the player through the platform. The 20
        // idle frames after them let the fall finish at y 271.
        Play.step(Play.DOWN, 1);
        Play.step(0, 3);
        Play.step(Play.DOWN, 1);
        Play.step(0, 20);
        assertEquals("dropped through", 17 * 16 - 1, Play.px(p.posY));
        assertBlocked("the tunnel's ceiling", Play.RIGHT, 22 * 16 - 17);
        Play.step(Play.DOWN, 1);
        // A single DOWN frame must switch the action straight to 256 before the crawl starts.
        assertEquals(256, p.action);
        assertTrue("crawl", Play.stepUntil(Play.RIGHT, 134217728, 10));
        Play.step(Play.RIGHT, 80);
        // After 80 frames of crawling right the player must be past x 31*16+16 = 512.
        assertTrue(Play.px(p.posX) > 31 * 16 + 16);
        Play.step(Play.UP, 1);
        Play.step(0, 5);
        // UP followed by five idle frames must stand the player up again (action 1) before the
        // ledge grab.
        assertEquals(1, p.action);
        Play.step(Play.UP, 1);
        assertTrue("ledge grab", Play.stepUntil(0, 524288, 30));
        assertTrue("climb up", Play.stepUntil(Play.UP, 1048576, 10));
        Play.step(0, 20);
        // Climbing up leaves the player standing on the wall at y 10*16-1 = 159.
        assertEquals("on the wall", 10 * 16 - 1, Play.px(p.posY));
        assertTrue("bar", Play.stepUntil(Play.RIGHT, 131072, 60));
        Play.step(0, 40);
        // After the bar and 40 idle frames the player must be back on the floor at y 271.
        assertEquals(17 * 16 - 1, Play.px(p.posY));
        // The ladder wall must stop the player within 6 px of 50*16-17 = 783.
        assertBlocked("the ladder wall", Play.RIGHT, 50 * 16 - 17);
        Play.step(Play.UP, 1);
        assertTrue("wall climb", Play.stepUntil(0, 16777216, 30));
        assertTrue("over the top", Play.stepUntil(Play.UP, 1048576, 300));
        Play.step(0, 20);
        // Climbing over the top lands the player on the ladder's ledge at y 6*16-1 = 95.
        assertEquals("on the ladder's ledge", 6 * 16 - 1, Play.px(p.posY));
        Play.step(Play.RIGHT, 12);
        Play.step(0, 5);
        // One-frame RIGHT taps alternating with idle frames inch the player toward the edge until
        // the action becomes 2097152. The loop stops after 40 frames; if it never got there, the
        // next assertion fails.
        for (int i = 0; i < 40 && p.action != 2097152; i++) {
            Play.step(i % 2 == 0 ? Play.RIGHT : 0, 1);
        }
        assertTrue("teeter and hang", Play.stepUntil(0, 524288, 40));
        Play.step(Play.DOWN, 1);
        Play.step(0, 40);
        // DOWN from the hang, then 40 idle frames, must land the player on the floor at 271.
        assertEquals(17 * 16 - 1, Play.px(p.posY));
    }

    /** From the low platform, the attack key lifts the player into the hang under the one above; letting go lands on the low one. */
    public static void letGo() {
        Play.open(0, false);
        Player2 p = Play.player();
        assertTrue(Play.stepUntil(Play.JUMP_RIGHT, 262144, 40));
        Play.step(0, 10);
        assertEquals("on the low platform", 14 * 16 - 1, Play.px(p.posY));
        // Uses the same low platform at y 223 that the moves body reaches, but gets there with a
        // single sideways jump from the start.
        assertTrue("hang under the platform", Play.stepUntil(Play.FIRE, 8388608, 20));
        // One RIGHT frame, then four LEFT frames and 30 idle frames, must end with the player
        // standing (action 1) at y 223 again.
        Play.step(Play.RIGHT, 1);
        Play.step(Play.LEFT, 4);
        Play.step(0, 30);
        assertEquals(1, p.action);
        assertEquals(14 * 16 - 1, Play.px(p.posY));
        int x = Play.px(p.posX);
        // Action 4 within five RIGHT frames, and a larger x afterwards, show the player can walk
        // on after landing.
        assertTrue("walks on", Play.stepUntil(Play.RIGHT, 4, 5));
        Play.step(Play.RIGHT, 3);
        assertTrue(Play.px(p.posX) > x);
    }

    /** Continues a story game saved at the level given, from the main menu. */
    static GameCanvas continueStory(int level) {
        GameCanvas canvas = Play.mainMenu();
        // Progress is set before continueSaved so that the play menu offers Continue and the saved
        // level index equals level.
        canvas.setProgress(level);
        continueSaved(level);
        return canvas;
    }

    /** From the main menu, Play then Continue, which the play menu selects first, into the saved level. */
    static void continueSaved(int level) {
        // Key 53 is the character '5', the select key that MenuTest also presses.
        Emu.press(53);
        Play.waitMenu(19);
        // Item 20 must be the selected entry, so the second '5' continues the saved game instead
        // of starting a new one.
        assertEquals(20, MenuScreen.getSelectedItem((short[]) Emu.field(Emu.scene(), "menuItems")));
        Emu.press(53);
        Play.waitLevel("the saved level");
        assertEquals(level, ChoiceScreen.getLevelIndex());
        Play.hold();
    }

    /** Lets the game thread run and opens the pause menu with the left soft key. */
    static void pauseByKey() {
        GameCanvas.getInstance().resume();
        // Key -6 is the left soft key, the same code MenuTest names SOFT_LEFT.
        Emu.press(-6);
        // Waits up to two seconds for the scene's pauseMenu field to become non-null. The key is
        // handled on the game thread, not on this one.
        Emu.waitFor("the pause menu", 2000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.field(Play.scene(), "pauseMenu") != null;
            }
        });
    }

    public static void storyEnd() {
        GameCanvas canvas = continueStory(6);
        assertTrue(ChoiceScreen.isStoryMode());
        // Setting Play.first(2)'s action to 32768 and stepping 60 frames finishes level 6 and
        // raises progress to 7.
        Play.first(2).action = 32768;
        Play.step(0, 60);
        assertEquals(7, canvas.getProgress());
        canvas.resume();
        // Results (state 16) of the last story level lead, on select, to the level list (state 15)
        // rather than the upgrade screen (state 20) that finish reaches.
        Play.waitMenu(16);
        Emu.press(53);
        Play.waitMenu(15);
    }

    public static void newGameLives() {
        continueStory(2);
        // Walks right for 45 frames, then idles up to 3000 frames until the player loses one of
        // the three lives.
        Play.step(Play.RIGHT, 45);
        for (int i = 0; i < 3000 && ChoiceScreen.lives == 3; i++) {
            Play.step(0, 1);
        }
        assertEquals(2, ChoiceScreen.lives);
        pauseByKey();
        // '8' then '5' in the pause menu quits to the main menu (state 10). A new story game
        // opened there must reset lives from 2 to 3.
        Emu.press(56);
        Emu.press(53);
        Play.waitMenu(10);
        Play.open(0, true);
        assertEquals(3, ChoiceScreen.lives);
    }

    /** Walks until the player stops, at most 6 px short of the limit given. */
    static void assertBlocked(String what, int keys, int limit) {
        // Forty frames bring the player to the obstacle. Five more frames must leave x unchanged,
        // and that x must lie within 6 px of limit; for example, limit 111 accepts 105 through
        // 117.
        Play.step(keys, 40);
        int x = Play.px(Play.player().posX);
        Play.step(keys, 5);
        assertEquals(what, x, Play.px(Play.player().posX));
        assertTrue(what + " at " + x, Math.abs(x - limit) <= 6);
    }

    public static void attack() {
        Play.open(0, true);
        Player2 p = Play.player();
        Racer enemy = (Racer) Play.first(-2);
        // Player at 160 and enemy at 186, both written in the same fixed-point form that Play.px
        // reads back, puts them 26 px apart, within reach of the first FIRE.
        p.posX = 160 << 16;
        enemy.posX = 186 << 16;
        Play.step(0, 2);
        Play.step(Play.FIRE, 1);
        Play.step(0, 6);
        // Six frames after the FIRE frame, the enemy's health must have dropped below its maximum.
        assertTrue(enemy.health < enemy.maxHealth);
        Play.step(0, 60);
        int health = p.health;
        Play.step(Play.GUARD, 1);
        // After a 60-frame break, one GUARD frame must switch the action to 2048 at once. The loop
        // then waits up to 60 frames for the enemy's action to reach 4096.
        assertEquals(2048, p.action);
        for (int i = 0; i < 60 && enemy.action != 4096; i++) {
            Play.step(0, 1);
        }
        Play.step(0, 10);
        // Ten more frames let the enemy's blow land. Guarding must leave the player's health no
        // lower than before.
        assertTrue(p.health >= health);
    }

    public static void pause() {
        ChoiceScreen level = Play.open(0, true);
        GameCanvas canvas = GameCanvas.getInstance();
        pauseByKey();
        int x = level.getPlayer().posX;
        // While the pause menu is open, feeding RIGHT and updating 40 ms must not move the player.
        // Painting must still work.
        level.setInput(Play.RIGHT, 0);
        level.update(40);
        assertEquals(x, level.getPlayer().posX);
        level.paint(Image.createImage(240, 320).getGraphics());
        // '5' resumes the game, which the wait sees as pauseMenu turning null.
        Emu.press(53);
        Emu.waitFor("the game again", 2000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.field(Play.scene(), "pauseMenu") == null;
            }
        });
        // Hiding the canvas must open the pause menu again on its own, without a key press.
        canvas.hideNotify();
        assertNotNull(Emu.field(level, "pauseMenu"));
        canvas.showNotify();
        // '8' then '5' picks quit, which returns to the main menu (state 10).
        Emu.press(56);
        Emu.press(53);
        Play.waitMenu(10);
    }

    public static void finish() {
        ChoiceScreen level = Play.open(0, true);
        GameCanvas canvas = GameCanvas.getInstance();
        int currency = GameCanvas.currency;
        int lives = ChoiceScreen.lives;
        Sprite[] all = level.getSprites();
        for (int i = 0; i < all.length; i++) {
            if (all[i] instanceof Racer) {
                // Each Racer gets a collision worth its whole health from the player, which clears
                // the level's enemies without moving the player.
                all[i].onCollide(all[i].health, level.getPlayer());
            }
        }
        // After 100 frames the results menu must be up, with 30 coins, 1 gem, no life lost,
        // progress 1 and 3 more currency.
        Play.step(0, 100);
        assertTrue(Emu.scene() instanceof MenuScreen);
        assertEquals(30, ChoiceScreen.coins);
        assertEquals(1, ChoiceScreen.gems);
        assertEquals(lives, ChoiceScreen.lives);
        assertEquals(1, canvas.getProgress());
        assertEquals(currency + 3, GameCanvas.currency);
        // resume restarts the game thread. Select then leads from the results (16) to the upgrades
        // (20), to the state-5 prompt and into level 1.
        canvas.resume();
        Play.waitMenu(16);
        Emu.press(53);
        Play.waitMenu(20);
        Emu.press(53);
        Play.waitMenu(5);
        Emu.press(53);
        Play.waitLevel("the next level");
        assertEquals(1, ChoiceScreen.getLevelIndex());
    }

    public static void continueAfterRestart() {
        GameCanvas canvas = Play.mainMenu();
        assertEquals(1, canvas.getProgress());
        continueSaved(1);
    }

    public static void lose() {
        ChoiceScreen level = Play.open(0, true);
        int lives = ChoiceScreen.lives;
        Player2 first = level.getPlayer();
        first.posX = 160 << 16;
        // Putting the first player at x 160 with zero health shows, after the respawn, that the
        // new player starts back at x 56 rather than where it died.
        first.health = 0;
        Play.step(0, 60);
        assertEquals(lives - 1, ChoiceScreen.lives);
        // Dying replaces the Player2 object, so the body calls getPlayer again rather than reusing
        // first.
        assertTrue(level.getPlayer() != first);
        assertEquals(3 * 16 + 8, Play.px(level.getPlayer().posX));
        assertEquals(level.getPlayer().maxHealth, level.getPlayer().health);
        // With one life left, dying ends the story game in a MenuScreen. After resume the play
        // menu (19) shows, with lives reset to 3.
        ChoiceScreen.lives = 1;
        level.getPlayer().health = 0;
        Play.step(0, 60);
        assertTrue(Emu.scene() instanceof MenuScreen);
        GameCanvas.getInstance().resume();
        Play.waitMenu(19);
        assertEquals(3, ChoiceScreen.lives);
    }

    public static void loseFreePlay() {
        // Level 1 opened outside story mode disables lives, so dying must keep the lives count,
        // the same level scene and the level index, and open no pause menu.
        ChoiceScreen level = Play.open(1, false);
        assertTrue(ChoiceScreen.livesDisabled());
        int lives = ChoiceScreen.lives;
        level.getPlayer().health = 0;
        Play.step(0, 60);
        assertEquals(lives, ChoiceScreen.lives);
        assertTrue(Emu.scene() == level);
        assertNull(Emu.field(level, "pauseMenu"));
        assertEquals(1, ChoiceScreen.getLevelIndex());
    }
}
