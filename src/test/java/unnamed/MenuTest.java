package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menus as a new user meets them, in order, in one running MIDlet with an empty record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Key codes the emulator reports for the left soft key, the right soft key and clear.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int CLEAR = -8;

    @Test
    public void j01_loadingFillsTheBarThenShowsTheLanguageList() throws Throwable {
        Emu.inside(MenuTest.class, "loading");
    }

    @Test
    public void j02_languageListStoresTheChoiceAndSwitchesTheTexts() throws Throwable {
        Emu.inside(MenuTest.class, "language");
    }

    @Test
    public void j03_soundQuestionThenSplashesThenTitleThenMainMenu() throws Throwable {
        Emu.inside(MenuTest.class, "soundQuestion");
    }

    @Test
    public void j04_mainMenuMovesAndExitAsksFirst() throws Throwable {
        Emu.inside(MenuTest.class, "mainMenu");
    }

    @Test
    public void j05_optionsFlipSaveAndSwitchTheLanguage() throws Throwable {
        Emu.inside(MenuTest.class, "options");
    }

    @Test
    public void j06_helpTopicScrollsItsText() throws Throwable {
        Emu.inside(MenuTest.class, "help");
    }

    @Test
    public void j07_aboutShowsTheVersion() throws Throwable {
        Emu.inside(MenuTest.class, "about");
    }

    @Test
    public void j08_playMenuLevelSelectAndNewGame() throws Throwable {
        Emu.inside(MenuTest.class, "play");
    }

    @Test
    public void j09_resultsLeadToTheLevelListOrTheUpgrades() throws Throwable {
        Emu.inside(MenuTest.class, "results");
    }

    @Test
    public void j10_upgradesStayInBoundsAndAreStored() throws Throwable {
        Emu.inside(MenuTest.class, "upgrades");
    }

    @Test
    public void j11_exitYesEndsTheMidlet() throws Throwable {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The MIDlet is captured before the body runs so that waitUntil can wait for that same
        // instance to end after the exit is confirmed.
        Emu.inside(MenuTest.class, "exitYes");
        Emu.waitUntil(midlet);
    }

    @Test
    public void j12_settingsAndProgressSurviveARestartAndNoTurnsSoundOff() throws Throwable {
        Emu.restart();
        Emu.inside(MenuTest.class, "afterRestart");
    }

    // ---- bodies, run inside the emulator ----

    public static void loading() throws Exception {
        // Waits for state 4, the language list, which the loader opens once the bar is full.
        await(4);
        GameCanvas canvas = GameCanvas.getInstance();
        byte[][] data = (byte[][]) Emu.field(canvas.getRenderer(), "data");
        for (int i = 0; i < GameCanvas.loadTableCount; i++) {
            // The load table holds pairs: a resource index at 2*i and flags at 2*i+1. Every entry
            // with flag bit 2 set must already be loaded by the time the language list shows.
            if ((GameCanvas.loadTable[2 * i + 1] & 2) != 0) {
                assertTrue("resource " + GameCanvas.loadTable[2 * i], data[GameCanvas.loadTable[2 * i]] != null);
            }
        }
        int none = barPixels(0);
        int half = barPixels(50);
        int full = barPixels(100);
        assertEquals(0, none);
        assertTrue(full > 60);
        // Half the bar must be half the full bar's rows to within 2, for example 31 rows against
        // 62.
        assertTrue(Math.abs(2 * half - full) <= 2);
        assertEquals(2, canvas.headerVersion);
        // a resource that can't be read yet holds the bar for this step only; a later step loads it
        final MenuScreen screen = new MenuScreen(canvas, 10);
        screen.progress = 80;
        String path = SoundResourceTable.FILE_PATHS[57];
        canvas.getRenderer().unloadSprite(57);
        SoundResourceTable.FILE_PATHS[57] = "/none";
        Thread step = new Thread() {
            public void run() {
                screen.update(0);
            }
        };
        try {
            step.start();
            // The update runs on its own thread so that a hang on the missing file fails the test
            // after two seconds instead of blocking it.
            step.join(2000L);
            assertFalse(step.isAlive());
        } finally {
            // The real path is put back in finally, so the later updates, and the steps after this
            // one, can load resource 57.
            SoundResourceTable.FILE_PATHS[57] = path;
        }
        assertEquals(80, screen.progress);
        // Further updates of 100 ms each, up to 40 of them, must move the bar to 99 and load
        // resource 57 after all.
        for (int i = 0; i < 40 && screen.progress < 99; i++) {
            screen.update(100);
        }
        assertEquals(99, screen.progress);
        assertTrue(data[57] != null);
    }

    public static void language() throws Exception {
        await(4);
        // Clear does nothing in the language list, whose first entry keeps English texts.
        press(CLEAR);
        assertEquals(4, Emu.menuState());
        assertEquals("Language", text(36));
        // Moving the selection switches the texts at once (start index 1 reads "Sprache"). '5'
        // then stores language byte 1 and asks the sound question in German.
        press('8');
        assertEquals(1, Gfx.getStartIndex());
        assertEquals("Sprache", text(36));
        press('5');
        await(5);
        assertEquals(1, GameCanvas.getInstance().getStoredSetting());
        assertEquals(1, settings()[2]);
        assertEquals("Ton einschalten?", text(40));
    }

    public static void soundQuestion() {
        await(5);
        // The left soft key answers yes and enables the sound engine.
        press(SOFT_LEFT);
        assertTrue(GameCanvas.getInstance().getEngine().isEnabled());
        int[] seen = new int[4];
        int count = 0;
        boolean faded = false;
        long end = System.currentTimeMillis() + 20000L;
        // Records each new state from 6 upward until state 9, and checks the fade alpha on each 10
        // ms poll. The splashes must come as 6, 7, 8, and at some point the fade must reach full
        // 0xFFFFFF.
        while (Emu.menuState() != 9 && System.currentTimeMillis() < end) {
            int s = Emu.menuState();
            if (s >= 6 && (count == 0 || seen[count - 1] != s)) {
                seen[count++] = s;
            }
            faded |= ((Integer) Emu.field(GameCanvas.getInstance(), "fadeAlpha")).intValue() == 0xFFFFFF;
            Emu.sleep(10L);
        }
        assertEquals("6 7 8", seen[0] + " " + seen[1] + " " + seen[2]);
        assertTrue(faded);
        await(9);
        // Over 300 ms the scene's timer must grow, which shows that state 9 keeps updating while
        // it waits for a key.
        int timer = ((Integer) Emu.field(Emu.scene(), "timer")).intValue();
        Emu.sleep(300L);
        assertTrue(((Integer) Emu.field(Emu.scene(), "timer")).intValue() > timer);
        press('2');
        await(10);
    }

    public static void mainMenu() {
        await(10);
        // items[0] is the entry count, items[3] the selected index and the entries start at
        // items[4]. The first three and last two entries are checked by id.
        short[] items = items();
        assertEquals(22, items[4]);
        assertEquals(24, items[5]);
        assertEquals(25, items[6]);
        assertEquals(23, items[4 + items[0] - 2]);
        assertEquals(13, items[4 + items[0] - 1]);
        assertEquals(64, softKey("rightSoftState"));
        assertEquals(16, softKey("leftSoftState"));
        press('8');
        assertEquals(1, items()[3]);
        // From index 1, two '2' presses pass index 0 and wrap to the last entry, count - 1.
        press('2');
        press('2');
        assertEquals(items[0] - 1, items()[3]);
        // Selecting the last entry opens the exit prompt (state 5) with other soft-key states. The
        // right soft key leaves it and keeps the game running.
        press('5');
        await(5);
        assertEquals(256, softKey("rightSoftState"));
        assertEquals(128, softKey("leftSoftState"));
        press(SOFT_RIGHT);
        await(10);
        assertTrue(GameCanvas.running);
    }

    public static void options() throws Exception {
        GameCanvas canvas = GameCanvas.getInstance();
        open(1, 11);
        assertEquals(4, items()[0]);
        boolean vibration = canvas.isVibrationOn();
        // The first two options each flip a toggle on '5', and the stored record must follow: the
        // first controls vibration and the second sound.
        press('8');
        press('5');
        assertEquals(!vibration, canvas.isVibrationOn());
        assertEquals(!vibration, settings()[0] != 0);
        boolean third = canvas.isSoundOn();
        press('8');
        press('5');
        assertEquals(!third, canvas.isSoundOn());
        assertEquals(!third, settings()[1] != 0);
        press('8');
        press('5');
        // The third option opens the language list (state 12) on German. '2' previews English
        // texts, and Clear returns to options with German restored and stored as 1.
        await(12);
        assertEquals(1, Gfx.getStartIndex());
        press('2');
        assertEquals("Language", text(36));
        press(CLEAR);
        await(11);
        assertEquals("Sprache", text(36));
        assertEquals(1, settings()[2]);
        // Opening the list again and picking English stores language byte 0, which afterRestart
        // later expects.
        press('2');
        press('5');
        await(12);
        press('2');
        press('5');
        await(11);
        assertEquals("Language", text(36));
        assertEquals(0, settings()[2]);

        canvas.setProgress(2);
        GameCanvas.currency = 5;
        GameCanvas.highScore = 12;
        // Progress is saved to storage so that reopened options show entry 34 as the fifth entry
        // (items[8]).
        canvas.saveProgress();
        press(SOFT_RIGHT);
        open(1, 11);
        assertEquals(34, items()[8]);
        // '2' wraps to that last entry, and confirming its prompt with the left soft key sets
        // progress 0 and stores currency, highScore and bestTime all as 0.
        press('2');
        press('5');
        await(5);
        press(SOFT_LEFT);
        await(11);
        assertEquals(0, canvas.getProgress());
        int[] stored = progress();
        assertEquals("0 0 0", stored[0] + " " + stored[1] + " " + stored[2]);
        press(SOFT_RIGHT);
        await(10);
    }

    public static void help() {
        GameCanvas canvas = GameCanvas.getInstance();
        open(2, 21);
        // Help opens state 21, with 27 as its first entry. '8' then '5' opens the second topic in
        // state 14, whose text has more rows than fit on screen.
        assertEquals(27, items()[4]);
        press('8');
        press('5');
        await(14);
        int rows = ((Integer) Emu.field(canvas, "maxRows")).intValue();
        int visible = ((Integer) Emu.field(canvas, "visibleRows")).intValue();
        assertTrue(rows > visible);
        press('8');
        // Each '8' or '2' moves scrollOffset by one row while the text is longer than the view.
        assertEquals(1, ((Integer) Emu.field(canvas, "scrollOffset")).intValue());
        press('2');
        assertEquals(0, ((Integer) Emu.field(canvas, "scrollOffset")).intValue());
        assertEquals(4, softKey("rightSoftState"));
        press(SOFT_RIGHT);
        await(21);
        press(SOFT_RIGHT);
        await(10);
    }

    public static void about() {
        // The second-to-last main-menu entry, 23, opens about (state 13). Its text has the version
        // filled in and spans more than three lines.
        open(items()[0] - 2, 13);
        String text = Emu.field(GameCanvas.class, "currentText").toString();
        assertTrue(text, text.startsWith("Version 1.0.0|"));
        assertTrue(GameCanvas.getInstance().getLineCount() > 3);
        press(SOFT_RIGHT);
        await(10);
    }

    public static void play() {
        GameCanvas canvas = GameCanvas.getInstance();
        open(0, 19);
        // With progress 0, which options reset, the play menu has two entries, 21 and 68. With
        // progress 2 set, entry 20 is added first.
        assertEquals("2 21 68", items()[0] + " " + items()[4] + " " + items()[5]);
        press(SOFT_RIGHT);
        await(10);
        canvas.setProgress(2);
        open(0, 19);
        assertEquals("3 20 21 68", items()[0] + " " + items()[4] + " " + items()[5] + " " + items()[6]);
        // '2' wraps to 68, which opens the level list (state 15). Its second entry starts level
        // index 1 and leaves frameCounter at 0.
        press('2');
        press('5');
        await(15);
        assertEquals("2 64 65", items()[0] + " " + items()[4] + " " + items()[5]);
        press('8');
        press('5');
        awaitLevel();
        assertEquals(1, canvas.getSelectedIndex());
        assertEquals(0, canvas.frameCounter);

        canvas.setScene(1, 10);
        open(0, 19);
        // Choosing 21 with progress set asks first (state 5). Confirming starts a new game at
        // level 0 with progress 0 and frameCounter 1.
        press('8');
        press('5');
        await(5);
        press(SOFT_LEFT);
        awaitLevel();
        assertEquals(0, canvas.getProgress());
        assertEquals(0, canvas.getSelectedIndex());
        assertEquals(1, canvas.frameCounter);
    }

    public static void results() {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.frameCounter = 0;
        // frameCounter picks where the results screen leads: 0 goes to the level list (15) and 1
        // to the upgrades (20).
        canvas.setScene(1, 16);
        await(16);
        press('5');
        await(15);
        canvas.frameCounter = 1;
        canvas.setScene(1, 16);
        await(16);
        press('5');
        await(20);
    }

    public static void upgrades() throws Exception {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.setProgress(1);
        GameCanvas.currency = 5;
        GameCanvas.bestTime = 28;
        GameCanvas.highScore = 0;
        canvas.frameCounter = 1;
        canvas.setScene(1, 16);
        await(16);
        press('5');
        await(20);
        // sliderA starts at bestTime 28 and '4' cannot lower it. Three '6' presses stop at 30,
        // spending 2 of the 5 currency, so 3 remain.
        press('4');
        assertEquals(28, ((Integer) Emu.field(Emu.scene(), "sliderA")).intValue());
        press('6');
        press('6');
        press('6');
        assertEquals(30, ((Integer) Emu.field(Emu.scene(), "sliderA")).intValue());
        assertEquals(3, ((Integer) Emu.field(Emu.scene(), "remaining")).intValue());
        press('8');
        press('6');
        assertEquals(1, ((Integer) Emu.field(Emu.scene(), "sliderB")).intValue());
        press('5');
        await(5);
        // The right soft key on the prompt cancels the purchase and gives the currency back, so 5
        // remain.
        press(SOFT_RIGHT);
        await(20);
        assertEquals(5, ((Integer) Emu.field(Emu.scene(), "remaining")).intValue());
        press('6');
        press('5');
        await(5);
        // Buying one step of sliderB and confirming stores currency 4, highScore 1 and bestTime
        // 28, then starts the next level, index 1.
        press(SOFT_LEFT);
        awaitLevel();
        int[] stored = progress();
        assertEquals("4 1 28", stored[0] + " " + stored[1] + " " + stored[2]);
        assertEquals(1, canvas.getSelectedIndex());
    }

    public static void afterRestart() throws Exception {
        GameCanvas canvas = GameCanvas.getInstance();
        await(5);
        // After the restart the stored values are English, progress 3 from exitYes, currency 4
        // from upgrades and both toggles off. The sound question comes in English, and the right
        // soft key (no) leaves the engine disabled.
        assertEquals(0, canvas.getStoredSetting());
        assertEquals(3, canvas.getProgress());
        assertEquals(4, GameCanvas.currency);
        assertFalse(canvas.isVibrationOn());
        assertFalse(canvas.isSoundOn());
        assertEquals("Enable sound?", text(40));
        press(SOFT_RIGHT);
        await(6);
        assertFalse(canvas.getEngine().isEnabled());
    }

    public static void exitYes() {
        GameCanvas canvas = GameCanvas.getInstance();
        // Progress 3 is set just before exiting so that afterRestart can check it was written out
        // on the way.
        canvas.setScene(1, 10);
        await(10);
        canvas.setProgress(3);
        // On the main menu the right soft key asks to exit (state 5), and the left soft key
        // confirms it, after which GameCanvas.running turns false.
        press(SOFT_RIGHT);
        await(5);
        press(SOFT_LEFT);
        Emu.waitFor("the game to stop", 5000L, new Emu.Condition() {
            public boolean holds() {
                return !GameCanvas.running;
            }
        });
    }

    // ---- helpers ----

    /** Waits until the menu shows the state, with no fade or state change pending, so keys reach it. */
    static void await(final int target) {
        // A key sent during a fade, or while nextState or pendingMenu still holds a change, could
        // go to the wrong screen. Waiting for all of them to be clear makes each press land on
        // target.
        Emu.waitFor("menu state " + target, 20000L, new Emu.Condition() {
            public boolean holds() {
                Object scene = Emu.scene();
                return Emu.menuState() == target && !GameCanvas.getInstance().isFading()
                        && ((Integer) Emu.field(scene, "nextState")).intValue() == -1
                        && ((Integer) Emu.field(scene, "pendingMenu")).intValue() == 0;
            }
        });
    }

    static void awaitLevel() {
        Emu.waitFor("the level screen", 5000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.scene() instanceof ChoiceScreen;
            }
        });
    }

    /** From the main menu, selects entry index and waits for the state it opens. */
    static void open(int index, int target) {
        await(10);
        while (items()[3] != index) {
            press('8');
        }
        press('5');
        await(target);
    }

    static void press(int key) {
        // The 60 ms pause gives the game thread time to handle one key before the next press or
        // check.
        Emu.press(key);
        Emu.sleep(60L);
    }

    static short[] items() {
        return (short[]) Emu.field(Emu.scene(), "menuItems");
    }

    static String text(int id) {
        return Gfx.loadText(id, null).toString();
    }

    static int softKey(String name) {
        return ((Integer) Emu.field(GameCanvas.getInstance(), name)).intValue();
    }

    /** vibration, third toggle, language of "Wol_sett". */
    static int[] settings() throws Exception {
        // Skips a leading int, then reads two booleans as 0 or 1 and the language byte.
        DataInputStream in = record("Wol_sett");
        in.readInt();
        return new int[]{in.readBoolean() ? 1 : 0, in.readBoolean() ? 1 : 0, in.readByte()};
    }

    /** currency, highScore, bestTime of "Wol_data". */
    static int[] progress() throws Exception {
        // Skips an int and a byte, reads currency as a byte, skips two more bytes, then reads
        // highScore and bestTime as ints.
        DataInputStream in = record("Wol_data");
        in.readInt();
        in.readByte();
        int currency = in.readByte();
        in.readByte();
        in.readByte();
        return new int[]{currency, in.readInt(), in.readInt()};
    }

    static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Only record 1 is read. The store is closed before the bytes are parsed, so the returned
        // stream needs no cleanup.
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /** Green rows of the loading bar drawn at percent, counted down its middle column. */
    static int barPixels(int percent) {
        GameCanvas canvas = GameCanvas.getInstance();
        int height = canvas.getHeight();
        Image image = Image.createImage(canvas.getWidth(), height);
        canvas.renderSplashScreen(image.getGraphics(), percent);
        int[] column = new int[height];
        // Paints the loading screen into an off-screen image and counts the pixels of colour
        // 0x40C040 in the middle column. At percent 0 the count must be zero.
        image.getRGB(column, 0, 1, canvas.getWidth() / 2, 0, 1, height);
        int count = 0;
        for (int y = 0; y < height; y++) {
            count += (column[y] & 0xFFFFFF) == 0x40C040 ? 1 : 0;
        }
        return count;
    }
}
