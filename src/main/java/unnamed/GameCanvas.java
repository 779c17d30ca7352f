/*
 * Runs the game's single canvas. It builds the renderer, sound player and fonts, restores progress
 * and settings from two record stores, and switches between a menu scene and a choice scene. Key
 * events arrive on the UI thread, are mapped to bit flags and queued in keyQueue. update folds
 * that queue into the static keyState and keyDetail, hands them to the scene unless a fade runs,
 * then advances the fade, the scene and the sound player. paint draws the scene and then the fade
 * overlay. The text helpers share one static line table: wrapText or wrapTextObject must run
 * before drawMeasured or the scroll list draws it.
 */
package unnamed;

import com.ea.wolverine.WolverineApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Created once through init and fetched through getInstance; the constructor is private.
 */
public final class GameCanvas extends Canvas {
    private WolverineApp app;
    /**
     * Cleared by the constructor, shutdown and stopRunning and set by startGameThread; paint draws
     * the scene only while it is true.
     */
    public static boolean running;
    /**
     * Replaced by setScene, which nulls it first so the old scene can be collected before the next
     * one is built.
     */
    private BaseScreen scene;
    private boolean paused;
    private ResourceSource resources = null;
    private Renderer renderer = null;
    public boolean introPending = true;
    public boolean firstLoad = true;
    /**
     * Kept below ChoiceScreen.getLevelCount() by setSelectedIndex.
     */
    private int selectedIndex;
    public int frameCounter;
    private static GameCanvas instance = null;
    private Thread gameThread = null;
    /**
     * Set through markRepaintPending and cleared at the end of every paint.
     */
    private boolean repaintPending = false;

    // input state
    private static long elapsedTotal = 0L;
    /**
     * Bitmask of held keys built from mapKeyCode flags; static so scenes can drop bits through
     * clearKeyState.
     */
    private static int keyState = 0;
    /**
     * Set when one of the three soft-key bits is pressed (4, or the current soft state) and reset
     * to 0 when one is released.
     */
    private static int keyDetail = 0;
    /**
     * Holds up to eight press flags (positive) and release flags (negative) gathered between
     * updates; events beyond eight are dropped.
     */
    private int[] keyQueue;
    public int keyCount;
    public int lastKey = 0;
    /**
     * Soft-key states set through setSoftKeyStates; softKeyIcon turns them into icons and update
     * copies them into keyDetail.
     */
    private int leftSoftState;
    private int rightSoftState;
    public static boolean sceneChanged = false;

    // font and text rendering
    private Object fontData;
    private Image fontImage;
    /**
     * Shared scratch text that drawLoadingLabel and drawTextAt load into and drawText replaces.
     */
    private static MenuItem textObject = new MenuItem();
    public int headerVersion;
    /**
     * 5000-byte scratch that readResource reads into; it exists only around resource loads and is
     * set back to null after them.
     */
    private static byte[] resourceBuffer;

    // line count of the last wrapped text
    private int wrappedLines = 0;
    /**
     * Text most recently wrapped, read by drawMeasured and drawMenuList together with lineStarts.
     */
    private static MenuItem currentText;
    // line break table filled by text wrapping; entry 0 holds the line count
    private static short[] lineStarts = new short[255];

    // pairs of (resource id, group mask)
    public static final int[] loadTable = new int[]{57, 150994946, 43, 2, 44, 2, 42, 2, 45, 2, 41, 2, 1, 2,
            60, 4, 61, 4, 62, 4, 63, 4, 64, 4, 65, 4, 66, 4, 69, 4, 3, 8388608, 54, 67108864, 31, 33554432, 20, 256, 21,
            64, 22, 128, 58, 2097152, 59, 2097152, 32, 1, 24, 4096, 18, 16384, 25, 131072, 29, 524288, 28, 65536, 26,
            32768, 27, 8192, 46, 4194304, 47, 4194304, 48, 262144, 2, 262272, 50, 8, 49, 8, 51, 8, 52, 16, 8, 64, 5, 64,
            10, 64, 6, 64, 7, 64, 9, 64, 11, 64, 12, 128, 13, 128, 14, 128, 15, 128, 16, 128, 30, 33554432, 67, 128, 68,
            128, 0, 0};

    /**
     * Number of pairs in loadTable, counting the final 0,0 pair, whose zero mask can never share a
     * bit with any group.
     */
    public static final byte loadTableCount = (byte) (loadTable.length >> 1);

    // screen fade
    private FadeLayer fadeOverlay = new FadeLayer();
    private boolean fading;
    /**
     * fadeAlpha moves between 0 and 16777215; fadeDirection is +1 while fading out and -1 while
     * fading in.
     */
    private int fadeAlpha;
    private int fadeDirection;
    private int fadeSpeed;
    /**
     * While set and active, keyPressed stores the raw code in lastKey instead of queuing a flag.
     */
    public BaseScreen2 overlayScreen;

    // scrolling text list
    private int titleId;
    /**
     * Scroll list metrics from setScrollLayout: visibleRows rows fit in the panel, maxRows is the
     * wrapped line count, scrollOffset is the first line shown.
     */
    private int visibleRows;
    private int listTextWidth;
    private int maxRows;
    private int scrollOffset;
    private int listWidth;
    private int listHeight;

    private ScrollBar upArrowBar = null;
    private ScrollBar downArrowBar = null;
    /**
     * Persisted in the settings store; -1 means no choice is stored, which makes startGame pass 4
     * to the menu.
     */
    private byte storedSetting = -1;
    private boolean lastItemSelected = false;
    private boolean vibrationOn;
    private boolean soundOn;
    /**
     * progress, currency, unlockedB, unlockedA, highScore and bestTime form the record saved in
     * Wol_data.
     */
    private byte progress;
    public static int currency;
    private static int unlockedA;
    private static int unlockedB;
    public static int highScore;
    public static int bestTime;
    private SoundPlayer engine;
    /**
     * Id of the sound playSound last asked for, or -1 after stopSound.
     */
    private int currentSound = -1;

    public final ResourceSource getResources() {
        return resources;
    }

    public final Renderer getRenderer() {
        return renderer;
    }

    public final int getHalfWidth() {
        return getWidth() >> 1;
    }

    public final int getHalfHeight() {
        return getHeight() >> 1;
    }

    /**
     * Must run before getInstance returns anything but null.
     */
    public static void init(WolverineApp app) {
        instance = new GameCanvas(app);
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Order matters: progress and settings are read before storedSetting is resolved into a skin,
     * and resourceBuffer exists only while the header and font files are read.
     */
    private GameCanvas(WolverineApp app) {
        this.app = app;
        running = false;
        keyQueue = new int[8];
        keyCount = 0;
        resources = new ResourceSource();
        renderer = new Renderer();
        engine = new SoundPlayer(resources);
        renderer.setup(resources, 1065185);
        // beginLoad here and endLoad at the end bracket all sprite loading done during
        // construction.
        renderer.beginLoad(resources);
        resetFields();
        readDataFile();
        readSettings();
        resourceBuffer = new byte[5000];
        this.headerVersion = Gfx.loadHeaderVersion(readResource("/hdr"));
        byte skin;
        // A negative result means the stored choice cannot be used, so skin 0 is loaded and
        // storedSetting goes back to -1, making startGame later pass 4 to the menu.
        if ((skin = (byte) Gfx.resolveSkin(this.storedSetting)) >= 0) {
            this.storedSetting = skin;
        } else {
            skin = 0;
            this.storedSetting = -1;
        }

        setupFonts(skin);
        String folder = "/" + Gfx.folderName(skin);
        byte[] fontBytes = readResource(folder + "font_m_1.rff");
        readResource(folder + "font_m_2.rff");
        readResource(folder + "0font_m_3.rff");

        try {
            // An IOException is only printed; construction goes on with whatever images were
            // created.
            this.fontImage = Image.createImage(folder + "font_m_1.png");
            Image.createImage(folder + "font_m_2.png");
            Image.createImage(folder + "font_m_3.png");
        } catch (IOException e) {
            System.out.println("ERR " + e);
        }

        this.fontData = Gfx.createFont(this.fontImage, fontBytes);
        Gfx.bindFont(this.fontData);
        Gfx.resetState();
        Gfx.setMode(2);
        Gfx.bindFont(this.fontData);
        // The scratch buffer is dropped and memory collected before the large sprite load that
        // follows.
        resourceBuffer = null;
        collectGarbage();
        // Loads each loadTable entry whose group mask shares a bit with 16777217.
        this.loadAllResources(16777217);
        this.renderer.endLoad(this.resources);
    }

    /**
     * Restores progress from record 1 of Wol_data: a version int that must be 12, then four bytes
     * and two ints in the order saveProgress writes them. A missing store only resets the fields;
     * a version mismatch resets them and rewrites the store; any other exception leaves the fields
     * as they were. Each close sits in its own try so a stream that failed or was never opened
     * does not keep the record store open.
     */
    private void readDataFile() {
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream input = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("Wol_data", false)).getRecord(1);
            stream = new ByteArrayInputStream(record);
            int version = (input = new DataInputStream(stream)).readInt();
            if (version == 12) {
                progress = input.readByte();
                currency = input.readByte();
                unlockedB = input.readByte();
                unlockedA = input.readByte();
                highScore = input.readInt();
                bestTime = input.readInt();
            } else {
                resetFields();
                saveProgress();
            }
        } catch (RecordStoreNotFoundException e) {
            resetFields();
        } catch (Exception e) {
        }
        try {
            input.close();
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Restores vibration, sound and storedSetting from record 1 of Wol_sett with the same
     * version-12 check; a mismatch resets and rewrites the settings, a missing store only resets
     * them, and close errors are swallowed.
     */
    private void readSettings() {
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream input = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("Wol_sett", false)).getRecord(1);
            stream = new ByteArrayInputStream(record);
            int version = (input = new DataInputStream(stream)).readInt();
            if (version == 12) {
                vibrationOn = input.readBoolean();
                soundOn = input.readBoolean();
                storedSetting = input.readByte();
            } else {
                resetSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            resetSettings();
        } catch (Exception e) {
        }
        try {
            input.close();
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears held keys and the soft-key detail so no key stays latched across the pause, then
     * pauses sound and tells the scene before setting paused.
     */
    public final void pause() {
        resetKeyDetail();
        keyState = 0;
        this.engine.pause();
        if (this.scene != null) {
            this.scene.onPause();
        }

        this.paused = true;
    }

    /**
     * Also empties the key queue so presses made while hidden are discarded; unlike pause it does
     * not notify the scene.
     */
    public final void resume() {
        this.engine.resume();
        resetKeyDetail();
        keyState = 0;
        this.keyCount = 0;
        this.paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Opens the menu scene with param 4 when no setting is stored, otherwise with -1.
     */
    public final synchronized void startGame() {
        if (storedSetting == -1) {
            setScene(1, 4);
        } else {
            setScene(1, -1);
        }
        paused = false;
    }

    /**
     * Clears running first, then polls the scene every 20 ms until isReady is true before calling
     * onExit; an exception from wait ends the polling. Settings and progress are saved afterwards.
     */
    public final void shutdown() {
        running = false;
        if (this.scene != null) {
            boolean waiting = !this.scene.isReady();

            while (waiting) {
                try {
                    this.wait(20L);
                    waiting = !this.scene.isReady();
                } catch (Exception e) {
                    waiting = false;
                }
            }

            this.scene.onExit();
        }

        this.saveSettings();
        this.saveProgress();
        collectGarbage();
    }

    /**
     * Scene exceptions are caught and printed so the overlay and the repaintPending reset still
     * run. fading is cleared only after a frame has painted the overlay at its end alpha.
     */
    public final synchronized void paint(Graphics g) {
        Gfx.setTarget(g);
        if (this.scene != null && running) {
            try {
                this.scene.paint(g);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (this.fading) {
            this.fadeOverlay.alpha = this.fadeAlpha;
            this.fadeOverlay.paint(g);
            if (this.isFadeDone()) {
                this.fading = false;
            }
        }

        this.repaintPending = false;
    }

    /**
     * Resumes only when paused, so a show without an earlier hide leaves the key queue alone.
     */
    public final void showNotify() {
        if (this.paused) {
            this.resume();
        }
    }

    public final void hideNotify() {
        this.pause();
    }

    /**
     * running is set before the thread starts.
     */
    public final void startGameThread() {
        running = true;
        this.gameThread = new GameThread(this);
        this.gameThread.start();
    }

    /**
     * Runs one step. Under the canvas lock, queued releases are applied before presses, the queue
     * is emptied, and the released keys are gathered; then the step is capped, the fade or the
     * scene input is advanced, and the released keys are cleared last. Example: a key pressed and
     * released within one step, queue [+A, -A], is cleared, set again by its press, and collected
     * as released, so the scene sees A held for exactly one step before clearKeyState drops it.
     */
    public final void update(int step) {
        try {
            int released;
            synchronized (this) {
                for (int idx = this.keyCount - 1; idx >= 0; --idx) {
                    if (this.keyQueue[idx] < 0) {
                        keyState &= ~-this.keyQueue[idx];
                        // Releasing any of the three soft-key bits resets keyDetail.
                        if (-this.keyQueue[idx] == 131072 || -this.keyQueue[idx] == 262144 || -this.keyQueue[idx] == 524288) {
                            keyDetail = 0;
                        }
                    }
                }

                for (int idx = this.keyCount - 1; idx >= 0; --idx) {
                    if (this.keyQueue[idx] > 0) {
                        keyState |= this.keyQueue[idx];
                        // keyDetail records which soft key is down: 4 for the 524288 bit,
                        // otherwise the current right or left soft state.
                        if (this.keyQueue[idx] == 524288) {
                            keyDetail = 4;
                        } else if (this.keyQueue[idx] == 262144) {
                            keyDetail = this.rightSoftState;
                        } else if (this.keyQueue[idx] == 131072) {
                            keyDetail = this.leftSoftState;
                        }
                    }
                }

                // keys released during this frame
                released = 0;
                // Collects every release flag in the queue into released and zeroes each slot, so
                // keyCount can be reset below.
                for (int bit = 1; bit <= 18; ++bit) {
                    for (int idx = 0; idx < this.keyCount; ++idx) {
                        if (this.keyQueue[idx] < 0) {
                            released |= -this.keyQueue[idx];
                        } else if (released == 1 << bit && this.keyQueue[idx] > 0) {
                            released &= ~this.keyQueue[idx];
                        }

                        this.keyQueue[idx] = 0;
                    }
                }

                this.keyCount = 0;
            }
            // The cap keeps a long stall from jumping the fade or scene; a step of 250 ms is
            // applied as 100.
            elapsedTotal += step;
            if (step > 100) {
                step = 100;
            }

            if (this.scene != null) {
                if (this.fading) {
                    // With fadeSpeed 8 and step 100, alpha moves by 8 × 12 = 96 per update; a step
                    // below 8 moves nothing because step >> 3 is 0.
                    this.fadeAlpha += this.fadeDirection * this.fadeSpeed * (step >> 3);
                    if (this.fadeDirection > 0 && this.fadeAlpha >= 16777215) {
                        this.fadeAlpha = 16777215;
                    } else if (this.fadeDirection < 0 && this.fadeAlpha <= 0) {
                        this.fadeAlpha = 0;
                    }
                } else {
                    // Input reaches the scene only while no fade runs, but the scene still updates
                    // during a fade.
                    this.scene.setInput(keyState, keyDetail);
                }

                if (this.scene != null) {
                    this.scene.update(step);
                }
            }

            if (this.engine != null) {
                this.engine.tick(step);
            }

            // Released keys are cleared only after the scene has seen them, which gives the
            // one-step tap described above.
            clearKeyState(released);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a device key code into one bit flag. Codes -8, -7 and -6 give the three high bits that
     * update treats as soft keys; the MIDP KEY_NUM0 to KEY_NUM9 codes (48 to 57) give bits 1 to
     * 512, KEY_POUND 1024 and KEY_STAR 2048; the game actions UP, LEFT, RIGHT, DOWN and FIRE give
     * 8192, 32768, 65536, 16384 and 4096. A result of 0 means unmapped, and callers drop it.
     */
    private int mapKeyCode(int btn) {
        switch (btn) {
            case -8:
                return 524288;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                switch (this.getGameAction(btn)) {
                    case 1:
                        return 8192;
                    case 2:
                        return 32768;
                    case 5:
                        return 65536;
                    case 6:
                        return 16384;
                    case 8:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    /**
     * While an overlay is active, presses go only to lastKey and are never queued.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (this.overlayScreen != null && this.overlayScreen.isActive()) {
            this.lastKey = keyCode;
            return;
        }
        int mapped;
        if ((mapped = this.mapKeyCode(keyCode)) != 0 && this.keyCount < this.keyQueue.length) {
            this.keyQueue[this.keyCount++] = mapped;
        }
    }

    /**
     * Repeats are ignored; a held key stays set in keyState from its press until its release is
     * processed.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * No overlay check here, so releases are queued even while an overlay takes the presses.
     */
    public final synchronized void keyReleased(int keyCode) {
        int mapped;
        if ((mapped = this.mapKeyCode(keyCode)) != 0 && this.keyCount < this.keyQueue.length) {
            // released keys are queued as negative values
            this.keyQueue[this.keyCount++] = -mapped;
        }
    }

    public static void clearKeyState(int mask) {
        keyState &= ~mask;
    }

    public static void resetKeyState() {
        keyState = 0;
    }

    /**
     * Also drops the 524288 bit from keyState, so that soft key cannot stay held.
     */
    public static void resetKeyDetail() {
        keyDetail = 0;
        clearKeyState(524288);
    }

    /**
     * Centres a box the size of frame 0 of sprite 179 on the canvas and fills it from the bottom
     * up by percent; with percent 50 and a bar height of 40 the lower 20 pixels are filled. The
     * caller's clip is saved and restored.
     */
    public final void renderSplashScreen(Graphics graphics, int percent) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int barWidth = renderer.getSpriteWidth(179, 0);
        int barHeight = renderer.getSpriteHeight(179, 0);
        int barX = getWidth() - barWidth >> 1;
        int barY = getHeight() - barHeight >> 1;
        graphics.setClip(barX, barY, barWidth, barHeight);
        graphics.setColor(30, 30, 30);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        this.renderer.setFillColor(graphics, 4);
        int filled = percent * barHeight / 100;
        graphics.fillRect(barX, barY + barHeight - filled, barWidth, filled);
        renderer.drawSprite(graphics, 179, 0, barX, barY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Requests a collection, yields, and sleeps 30 ms to give the collector time; an interrupt is
     * ignored.
     */
    public static final void collectGarbage() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
        }
    }

    public final void showScene(int which) {
        setScene(which, -1);
    }

    /**
     * Sound is stopped and sceneChanged set only when an existing scene is replaced. The old scene
     * is dropped and memory collected before the new one is built, so at most one scene is held.
     * The fade values are reset to the start of a fade-in with fading left off. which 1 builds
     * MenuScreen and 2 ChoiceScreen; after enter, held keys are cleared so a key pressed in the
     * old scene does not carry over.
     */
    public final void setScene(int which, int param) {
        if (this.scene != null) {
            this.stopSound();
            sceneChanged = true;
        }

        this.scene = null;
        this.fadeAlpha = 16777215;
        this.fadeDirection = -1;
        this.fading = false;
        collectGarbage();
        switch (which) {
            case 1:
                this.scene = new MenuScreen(this, param);
                break;
            case 2:
                this.scene = new ChoiceScreen(this, param);
                break;
            default:
                break;
        }

        this.scene.enter();
        keyState = 0;
        resetKeyDetail();
    }

    /**
     * Loads text 7 into the shared textObject and draws it.
     */
    public final void drawLoadingLabel(int x, int y, int anchor) {
        Gfx.bindFont(this.fontData);
        Gfx.loadText(7, textObject);
        this.drawTextObject(textObject, x, y, anchor);
    }

    /**
     * Flag bit 2 centres the text vertically by moving y up half the text height; a text height of
     * 14 lifts y by 7.
     */
    private void drawTextObject(MenuItem text, int x, int y, int flags) {
        if (text != null) {
            Gfx.bindFont(this.fontData);
            if ((flags & 2) != 0) {
                y -= Gfx.getTextHeight() >> 1;
            }

            Gfx.drawText(text, x, y, flags);
        }
    }

    /**
     * Negative ids draw nothing; the text is loaded into the shared textObject, overwriting what
     * was there.
     */
    public final void drawTextAt(int textId, int x, int y, int flags) {
        if (textId >= 0) {
            Gfx.loadText(textId, textObject);
            this.drawTextBuffer(textObject, x, y, flags);
        }
    }

    public final void drawTextBuffer(MenuItem text, int x, int y, int flags) {
        if (text != null) {
            Gfx.bindFont(this.fontData);
            if ((flags & 2) != 0) {
                y -= Gfx.getTextHeight() >> 1;
            }

            Gfx.drawText(text, x, y, flags);
        }
    }

    /**
     * Replaces the static textObject with a new item, so later drawTextAt calls load into this new
     * object.
     */
    public final void drawText(String text, int x, int y, int anchor) {
        textObject = new MenuItem(text);
        this.drawTextObject(textObject, x, y, anchor);
    }

    public final void drawLabel(String text, int x, int y, int anchor) {
        Gfx.bindFont(this.fontData);
        drawText(text, x, y, anchor);
    }

    /**
     * Returns a fresh copy, unlike drawTextAt, which reuses textObject, so the caller can keep the
     * result.
     */
    public static MenuItem getTextItem(int textId) {
        MenuItem copy = new MenuItem(100, 0);
        copy.copyFrom(Gfx.loadText(textId, null));
        return copy;
    }

    public final void flushText(int unused) {
        Gfx.bindFont(this.fontData);
    }

    /**
     * The language is selected before text banks 2 to 11 and then bank 1 are loaded.
     */
    public static void setupFonts(int language) {
        Gfx.selectLanguage(language);
        Gfx.loadTextBank(2);
        Gfx.loadTextBank(3);
        Gfx.loadTextBank(4);
        Gfx.loadTextBank(5);
        Gfx.loadTextBank(6);
        Gfx.loadTextBank(7);
        Gfx.loadTextBank(8);
        Gfx.loadTextBank(9);
        Gfx.loadTextBank(10);
        Gfx.loadTextBank(11);
        Gfx.loadTextBank(1);
    }

    /**
     * Reads a classpath resource into resourceBuffer, which must already be allocated, in chunks
     * until read returns 0 or -1, then copies exactly the bytes read into a new array. Returns
     * null when the resource is missing or an IOException occurs.
     */
    private static byte[] readResource(String path) {
        byte[] data = null;
        try {
            InputStream in;
            if ((in = "".getClass().getResourceAsStream(path)) != null) {
                try {
                    int read = in.read(resourceBuffer);
                    int offset = 0;
                    int remaining = 5000;
                    for (; read > 0; read = in.read(resourceBuffer, offset, remaining)) {
                        offset += read;
                        remaining -= read;
                    }
                    data = new byte[offset];
                    System.arraycopy(resourceBuffer, 0, data, 0, offset);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * Negative times clamp to zero; 125400 ms gives 125 seconds and so "2:05".
     */
    public static MenuItem formatTime(long millis) {
        int seconds = Math.max(0, (int) (millis / 1000L));
        int minutes = seconds / 60;
        int rest = seconds % 60;
        return new MenuItem(minutes + ":" + (rest < 10 ? "0" : "") + rest);
    }

    public static int measureText(int textId) {
        return Gfx.measureItem(Gfx.loadText(textId, null));
    }

    public final int getLineCount() {
        return wrappedLines;
    }

    /**
     * An id of 0 or less returns 0 and leaves lineStarts and currentText untouched. Text 56 has
     * the MIDlet-Version property from the application descriptor formatted into it before
     * wrapping.
     */
    public final int wrapText(int textId, int width) {
        wrappedLines = 0;
        if (textId <= 0) {
            return 0;
        }
        currentText = Gfx.loadText(textId, null);
        if (textId == 56) {
            String version = app.getAppProperty("MIDlet-Version");
            currentText = currentText.format(version);
        }
        Gfx.wrapText(currentText, lineStarts, width, (short) 124);
        wrappedLines = lineStarts[0];
        return wrappedLines;
    }

    /**
     * Same as wrapText for an already built item; null returns 0 without touching lineStarts.
     */
    public final int wrapTextObject(MenuItem text, int width) {
        wrappedLines = 0;
        if (text == null) {
            return 0;
        }
        currentText = text;
        Gfx.wrapText(text, lineStarts, width, (short) 124);
        wrappedLines = lineStarts[0];
        return wrappedLines;
    }

    /**
     * Draws every wrapped line, starting from table entry 1.
     */
    public final void drawMeasured(int x, int y, int anchor) {
        Gfx.drawLines(currentText, lineStarts, 1, wrappedLines, x, y, anchor);
    }

    /**
     * Centring bit 2 moves y up by half the block height and is then removed from anchor, because
     * the lines are laid out top-down from the new y; 5 lines with row height 12 and spacing 2
     * lift y by 35. The line count is limited to the lines left after firstLine.
     */
    public final void drawMenuList(int x, int y, int anchor, int firstLine, int lineCount) {
        if ((anchor & 2) != 0) {
            y -= lineCount * (Gfx.getRowHeight() + Gfx.getLineSpacing()) >> 1;
            anchor ^= 2;
        }
        int lines = Math.min(wrappedLines - firstLine, lineCount);
        Gfx.drawLines(currentText, lineStarts, firstLine + 1, lines, x, y, anchor);
    }

    public final void setSoftKeyStates(int right, int left) {
        if (right != rightSoftState) {
            rightSoftState = right;
        }
        if (left != leftSoftState) {
            leftSoftState = left;
        }
    }

    /**
     * Maps a soft-key state to a frame of sprite 181; -1 means the key is not drawn.
     */
    private static int softKeyIcon(int state) {
        switch (state) {
            case 0:
                return -1;
            case 1:
                return 4;
            case 2:
                return 2;
            case 4:
                return 3;
            case 8:
                return 0;
            case 16:
                return 0;
            case 64:
                return 1;
            case 128:
                return 0;
            case 256:
                return 1;
            case 512:
                return 0;
            case 1024:
                return 3;
            case 4096:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * The optional background is a 25-pixel strip across the bottom of the canvas.
     */
    public final void drawSoftKeyBar(Graphics graphics, boolean withBackground) {
        if (withBackground) {
            renderer.setFillColor(graphics, 0);
            graphics.fillRect(0, getHeight() - 25, getWidth(), 25);
        }
        drawSoftKeys(graphics);
    }

    /**
     * Each soft key is drawn at the bottom edge, half a frame width plus 2 in from its side: frame
     * sprite 182 on the left, 183 on the right, with the icon from 181 drawn over it. A frame
     * width of 30 puts the left key at x 17 and the right one at width - 17.
     */
    public final void drawSoftKeys(Graphics graphics) {
        int leftIcon = softKeyIcon(leftSoftState);
        int rightIcon = softKeyIcon(rightSoftState);
        int width = getWidth();
        int height = getHeight();
        int frameWidth = this.renderer.getSpriteWidth(182, 0);
        int leftX = (frameWidth >> 1) + 2;
        int rightX = width - leftX;
        if (leftIcon != -1) {
            renderer.drawSprite(graphics, 182, 0, leftX, height);
            renderer.drawSprite(graphics, 181, leftIcon, leftX, height);
        }
        if (rightIcon != -1) {
            renderer.drawSprite(graphics, 183, 0, rightX, height);
            renderer.drawSprite(graphics, 181, rightIcon, rightX, height);
        }
    }

    /**
     * Loads each table entry whose mask shares a bit with groupMask; a sprite that does not fit is
     * retried after a collection and a 100 ms sleep, and the loop goes on until it loads.
     */
    private void loadAllResources(int groupMask) {
        for (int idx = 0; idx < loadTableCount; idx++) {
            if ((loadTable[(idx << 1) + 1] & groupMask) != 0) {
                // retry until the sprite fits in memory
                while (!renderer.loadSprite(resources, loadTable[idx << 1])) {
                    collectGarbage();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Unloads entries that share a bit with unloadMask and none with keepMask; entry mask 262272
     * with unloadMask 128 and keepMask 262144 stays loaded. The pause afterwards gives the
     * collector time.
     */
    public final void unloadResources(int unloadMask, int keepMask) {
        for (int idx = 0; idx < loadTableCount; idx++) {
            if ((loadTable[(idx << 1) + 1] & keepMask) == 0 && (loadTable[(idx << 1) + 1] & unloadMask) != 0) {
                renderer.unloadSprite(loadTable[idx << 1]);
            }
        }
        collectGarbage();
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
    }

    public static void stopRunning() {
        running = false;
    }

    /**
     * Vibrates only when vibration is enabled; any failure is swallowed.
     */
    public final void vibrate(int duration) {
        try {
            if (vibrationOn) {
                Display.getDisplay(app).vibrate(duration);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts at the top alpha and runs down to 0.
     */
    public final void fadeIn() {
        fadeAlpha = 16777215;
        fadeDirection = -1;
        fading = true;
    }

    /**
     * Starts at 0 and runs up to the top alpha.
     */
    public final void fadeOut() {
        fadeAlpha = 0;
        fadeDirection = 1;
        fading = true;
    }

    /**
     * With direction 0, before any scene has been set, the fade never counts as done.
     */
    public final boolean isFadeDone() {
        return fadeDirection > 0 && fadeAlpha >= 16777215 || fadeDirection < 0 && fadeAlpha <= 0;
    }

    public final boolean isFading() {
        return fading;
    }

    public final boolean isFadingOut() {
        return fading && fadeDirection == 1;
    }

    public final void setFadeSpeed(int speed) {
        this.fadeSpeed = speed;
    }

    public final int getFadeSpeed() {
        return fadeSpeed;
    }

    public final void setOverlayColor(int color, int width, int height) {
        this.fadeOverlay.setColor(color, width, height);
    }

    /**
     * Also sets fadeOverlay's colour to 0 and this size, so a later fade paints with them until
     * setOverlayColor is called again.
     */
    final void drawOverlay(Graphics graphics, int unused, int width, int height, int alpha) {
        this.fadeOverlay.setColor(0, width, height);
        this.fadeOverlay.alpha = alpha;
        this.fadeOverlay.paint(graphics);
    }

    /**
     * Installs a LoadingScreen as the overlay, after which keyPressed sends raw codes to lastKey.
     * resourceBuffer exists only while /moregames is read, and the same font is passed for all
     * five slots.
     */
    public final void showMoreGames() {
        this.overlayScreen = new LoadingScreen(this, this.getWidth(), this.getHeight());
        resourceBuffer = new byte[5000];
        this.overlayScreen.load(readResource("/moregames"));
        resourceBuffer = null;
        Object[] fonts = new Object[]{this.fontData, this.fontData, this.fontData, this.fontData, this.fontData};
        this.overlayScreen.setItems(fonts);
    }

    /**
     * initScrollBars resets the offset, and setPanelLayout must run before setScrollLayout because
     * it computes the MenuScreen.contentHeight read there. The list is the canvas width minus 26.
     */
    public final void showMenuItem(int textId, int titleId) {
        this.titleId = titleId;
        this.initScrollBars();
        int listWidth = this.getWidth() - 26;
        MenuScreen.setPanelLayout(this.titleId, 105, 13, 31);
        this.setScrollLayout(listWidth, MenuScreen.contentHeight, textId);
    }

    /**
     * Same sequence as showMenuItem with different panel layout values.
     */
    public final void showOptionMenu(int textId, int titleId) {
        this.titleId = titleId;
        this.initScrollBars();
        int listWidth = this.getWidth() - 26;
        MenuScreen.setPanelLayout(this.titleId, 30, 13, 55);
        this.setScrollLayout(listWidth, MenuScreen.contentHeight, textId);
    }

    /**
     * Draws the title, rebinds the font it may have changed, then draws the list at
     * MenuScreen.contentY.
     */
    public final void drawMenuItem(Graphics graphics) {
        this.drawTextAt(this.titleId, 30, 105, 6);
        Gfx.bindFont(this.fontData);
        this.drawScrollList(graphics, 13, MenuScreen.contentY);
    }

    public final void drawOptionMenu(Graphics graphics) {
        MenuScreen.layoutPanel(graphics, this.titleId, 30, 13, 55, 13, true);
        Gfx.bindFont(this.fontData);
        this.drawScrollList(graphics, 13, MenuScreen.contentY);
    }

    public final void handleNavKey(int keys) {
        this.scrollListKeys(keys);
    }

    public final void handleSelectKey(int ms) {
        this.updateScrollBar(ms);
    }

    /**
     * New bars start their resting animations 170 and 168, and the list returns to its first line.
     */
    public final void initScrollBars() {
        this.downArrowBar = new ScrollBar(this.renderer);
        this.upArrowBar = new ScrollBar(this.renderer);
        this.upArrowBar.playAnim(170, false);
        this.downArrowBar.playAnim(168, false);
        this.scrollOffset = 0;
    }

    /**
     * Reserves 45 pixels of the target height and wraps the text 12 pixels narrower than the list.
     * With targetHeight 200 and a row height of 14, listHeight is 155 and visibleRows is (155 -
     * 12) / 14 = 10.
     */
    public final void setScrollLayout(int width, int targetHeight, int textId) {
        int availableHeight = targetHeight - 45;
        this.listWidth = width;
        this.listHeight = availableHeight;
        this.listTextWidth = width - 12;
        this.wrapText(textId, this.listTextWidth);
        this.visibleRows = (availableHeight - 12) / Gfx.getRowHeight();
        this.maxRows = wrappedLines;
    }

    /**
     * The scroll bar is drawn only when there are more lines than rows. Thumb position and size
     * are proportional: with maxRows 20, visibleRows 10, trackHeight 100 and scrollOffset 5, the
     * thumb starts 25 pixels down the track and is 50 pixels tall. The text starts 6 pixels below
     * regionY.
     */
    public final void drawScrollList(Graphics graphics, int regionX, int regionY) {
        if (this.visibleRows < this.maxRows) {
            Renderer renderer = this.renderer;
            int regionBottom = regionY + this.listHeight - 4;
            int regionTop = regionY;
            int arrowHeight = renderer.getSpriteHeight(170, 0);
            int arrowWidth = renderer.getSpriteWidth(170, 0);
            int barX = regionX + this.listWidth;
            int trackTop = regionTop + arrowHeight;
            int trackBottom = regionBottom - arrowHeight;
            int trackHeight = trackBottom - trackTop;
            int thumbTop = trackTop + this.scrollOffset * trackHeight / this.maxRows;
            int thumbHeight = this.visibleRows * trackHeight / this.maxRows;
            if (thumbHeight > trackHeight) {
                thumbHeight = trackHeight;
            }

            renderer.setFillColor(graphics, 6);
            graphics.fillRect(barX, thumbTop, arrowWidth, thumbHeight);
            graphics.drawRect(barX, trackTop, arrowWidth - 1, trackHeight - 1);
            this.upArrowBar.draw(graphics, barX, trackTop);
            this.downArrowBar.draw(graphics, barX, trackBottom + 1);
        }

        this.drawMenuList(regionX, regionY + 6, 20, this.scrollOffset, this.visibleRows);
    }

    /**
     * 8196 is UP (8192) plus the key-2 bit (4), and 16640 is DOWN (16384) plus the key-8 bit
     * (256); up wins when both are held. Clearing the bits means one press scrolls one line, kept
     * between 0 and maxRows - visibleRows.
     */
    public final void scrollListKeys(int keys) {
        if ((keys & 8196) != 0) {
            clearKeyState(8196);
            if (this.scrollOffset > 0) {
                --this.scrollOffset;
                this.upArrowBar.playAnim(171, false);
            }
        } else if ((keys & 16640) != 0) {
            clearKeyState(16640);
            if (this.scrollOffset < this.maxRows - this.visibleRows) {
                ++this.scrollOffset;
                this.downArrowBar.playAnim(169, false);
            }
        }
    }

    /**
     * Once a press animation stops, the resting animation 170 or 168 is restarted with true before
     * both bars advance by ms.
     */
    public final void updateScrollBar(int ms) {
        if (!this.upArrowBar.playing) {
            this.upArrowBar.playAnim(170, true);
        }

        if (!this.downArrowBar.playing) {
            this.downArrowBar.playAnim(168, true);
        }

        this.upArrowBar.update(ms);
        this.downArrowBar.update(ms);
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Only the upper bound is clamped; an index past the end becomes the last level.
     */
    public final void setSelectedIndex(int index) {
        if (index >= ChoiceScreen.getLevelCount()) {
            this.selectedIndex = ChoiceScreen.getLevelCount() - 1;
        } else {
            this.selectedIndex = index;
        }
    }

    public final void setStoredSetting(byte value) {
        this.storedSetting = value;
    }

    public final byte getStoredSetting() {
        return this.storedSetting;
    }

    public final boolean isLastItemSelected() {
        return this.lastItemSelected;
    }

    public final boolean isVibrationOn() {
        return this.vibrationOn;
    }

    public final boolean isSoundOn() {
        return this.soundOn;
    }

    public final void setVibrationOn(boolean on) {
        this.vibrationOn = on;
    }

    public final void setSoundOn(boolean on) {
        this.soundOn = on;
    }

    public final byte getProgress() {
        return this.progress;
    }

    public final void setProgress(int progress) {
        this.progress = (byte) progress;
    }

    private void resetSettings() {
        vibrationOn = true;
        soundOn = true;
        storedSetting = -1;
    }

    /**
     * Leaves unlockedA and unlockedB unchanged.
     */
    public final void resetFields() {
        progress = 0;
        setSelectedIndex(0);
        currency = 0;
        highScore = 0;
        bestTime = 0;
    }

    /**
     * Writes version 12, the two flags and storedSetting in the layout readSettings expects. It
     * adds a record when the store is empty and otherwise overwrites record 1, and returns false
     * if any step, closing included, threw.
     */
    public final boolean saveSettings() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(12);
            output.writeBoolean(vibrationOn);
            output.writeBoolean(soundOn);
            output.writeByte(storedSetting);
            byte[] bytes = stream.toByteArray();
            if ((store = RecordStore.openRecordStore("Wol_sett", true)).getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            output.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            stream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        return !failed;
    }

    /**
     * Same scheme as saveSettings for the progress record; currency and the two unlock values are
     * written as one byte each, keeping only their low eight bits.
     */
    public final boolean saveProgress() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeInt(12);
            output.writeByte(progress);
            output.writeByte(currency);
            output.writeByte(unlockedB);
            output.writeByte(unlockedA);
            output.writeInt(highScore);
            output.writeInt(bestTime);
            byte[] bytes = stream.toByteArray();
            if ((store = RecordStore.openRecordStore("Wol_data", true)).getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            output.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            stream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        return !failed;
    }

    public final void updateLastItemSelected() {
        lastItemSelected = selectedIndex == ChoiceScreen.getLevelCount() - 1;
    }

    /**
     * Integer division, so a highScore of 20 gives 3.
     */
    public static int getHighScoreLevels() {
        return highScore / 6;
    }

    public static int getBestTimeLevels() {
        return bestTime / 6;
    }

    public static int getCurrency() {
        return currency;
    }

    public final SoundPlayer getEngine() {
        return engine;
    }

    /**
     * Bit idx + 1 of mask selects sound idx, so bit 0 selects nothing; a mask of 6 loads sounds 0
     * and 1.
     */
    public final void loadSounds(int mask) {
        int count = SoundIds.SOUND_RESOURCE_IDS.length;
        for (int idx = 0; idx < count; idx++) {
            if ((mask & 1 << idx + 1) != 0) {
                engine.load(idx);
            }
        }
    }

    public final void stopEngine() {
        engine.unloadAll();
    }

    /**
     * Does nothing while the engine is disabled. A new id becomes currentSound, is prepared only
     * when nothing is playing, and is started unless it is already playing; the same id is started
     * again only once it has stopped.
     */
    public final void playSound(int soundId, int param) {
        if (engine.isEnabled()) {
            if (soundId != currentSound) {
                currentSound = soundId;
                if (!engine.isAnyPlaying()) {
                    engine.prepare(currentSound, 1);
                }
                if (!engine.isPlaying(currentSound)) {
                    engine.play(currentSound, param);
                }
            } else if (!engine.isPlaying(currentSound)) {
                engine.play(currentSound, param);
            }
        }
    }

    public final void stopSound() {
        currentSound = -1;
        engine.stop();
    }

    /**
     * Package-level accessors that give other classes access to private canvas state;
     * markRepaintPending always returns true.
     */
    static boolean pausedOf(GameCanvas canvas) {
        return canvas.paused;
    }

    static boolean repaintPendingOf(GameCanvas canvas) {
        return canvas.repaintPending;
    }

    static boolean markRepaintPending(GameCanvas canvas) {
        canvas.repaintPending = true;
        return true;
    }

    static WolverineApp appOf(GameCanvas canvas) {
        return canvas.app;
    }
}
