/*
 * Checks the game's SoundPlayer from outside by reading its private fields through Emu.field and
 * polling the MIDP Player state. Each test runs its body through fresh. Every body first calls
 * toMenuWithSound, which answers the first-start questions with sound on and waits until sound 10
 * plays. The bodies then toggle the sound option, trigger hits in a level, unload through
 * stopEngine, or hide and show the canvas, then check which sound id is current and started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class SoundTest {
    /**
     * Static across the class's tests: the first test uses the emulator already running, and every
     * later one restarts it first.
     */
    private static boolean started;

    @Test
    public void menuLoopsSoundTenAndTheOptionSwitchesSoundOffAndOn() throws Throwable {
        fresh("menuMusicAndOption");
    }

    @Test
    public void hitsOnThePlayerAndTheBossAttackPlayTheirSounds() throws Throwable {
        fresh("levelSounds");
    }

    @Test
    public void loadingReadsTheSelectedSoundsAndUnloadDropsThem() throws Throwable {
        fresh("loadAndUnload");
    }

    @Test
    public void hidingPausesTheMusicAndShowingResumesIt() throws Throwable {
        fresh("pauseAndResume");
    }

    private static void fresh(String body) throws Throwable {
        if (started) {
            Emu.restart();
        }
        started = true;
        Emu.inside(SoundTest.class, body);
    }

    public static void menuMusicAndOption() {
        SoundPlayer engine = toMenuWithSound();
        // A loop count of -1 is the MIDP setting for looping without end, so the menu music
        // repeats.
        assertEquals(-1, ((Integer) Emu.field(player(engine), "iLoopCount")).intValue());
        Emu.press(53);
        Emu.waitMenu(10);
        Emu.press(56);
        Emu.press(53);
        Emu.waitMenu(11);
        Emu.press(53);
        // Switching sound off must drop the player, and it stays null, with sound 10 not playing,
        // even 500 ms after returning to menu state 10.
        waitSound(engine, false);
        assertNull(Emu.field(engine, "player"));
        Emu.press(-7);
        Emu.waitMenu(10);
        Emu.sleep(500L);
        assertFalse(engine.isPlaying(10));
        assertNull(Emu.field(engine, "player"));
        Emu.press(56);
        Emu.press(53);
        Emu.waitMenu(11);
        Emu.press(53);
        // Switching sound back on must start sound 8 within the 2 s that waitPlaying allows.
        waitSound(engine, true);
        waitPlaying(engine, 8);
    }

    public static void levelSounds() throws Exception {
        SoundPlayer engine = toMenuWithSound();
        GameCanvas.getInstance().setProgress(2);
        Emu.press(53);
        Emu.waitMenu(10);
        Emu.press(53);
        Emu.waitMenu(19);
        Emu.press(53);
        Play.waitLevel("the boss level");
        ChoiceScreen screen = (ChoiceScreen) Emu.scene();
        // Entering the level leaves no player, so the hit below must start a new one playing sound
        // 0.
        assertNull(player(engine));
        RaceController boss = (RaceController) Emu.field(screen, "boss");
        screen.getPlayer().onCollide(100, boss);
        waitPlaying(engine, 0);
        player(engine).stop(); // the hit sound ends: a MIDP player goes back to PREFETCHED
        // setAction is private, so it is called by reflection; action 3 with 4096 must start sound
        // 2.
        Method attack = RaceController.class.getDeclaredMethod("setAction", new Class[] {int.class, byte.class});
        attack.setAccessible(true);
        attack.invoke(boss, new Object[] {Integer.valueOf(4096), Byte.valueOf((byte) 3)});
        waitPlaying(engine, 2);
    }

    public static void loadAndUnload() throws Exception {
        SoundPlayer engine = toMenuWithSound();
        byte[][] data = (byte[][]) Emu.field(engine, "soundData");
        for (int i = 0; i < data.length; i++) {
            // After start-up only sounds 1 and 10 are loaded; every other slot must be null.
            assertEquals("sound " + i, i == 1 || i == 10, data[i] != null);
        }
        assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(data[10])).getMicrosecondLength() > 0L);
        // data still refers to the same array, so the checks below see its slots cleared in place
        // by stopEngine.
        GameCanvas.getInstance().stopEngine();
        for (int i = 0; i < data.length; i++) {
            assertNull(data[i]);
        }
        assertNull(Emu.field(engine, "player"));
    }

    public static void pauseAndResume() {
        final SoundPlayer engine = toMenuWithSound();
        // hideNotify must stop and drop the player at once; showNotify must start sound 10 again.
        GameCanvas.getInstance().hideNotify();
        assertFalse(engine.isPlaying(10));
        assertNull(Emu.field(engine, "player"));
        GameCanvas.getInstance().showNotify();
        waitPlaying(engine, 10);
    }

    static SoundPlayer toMenuWithSound() {
        // Only states 4 and 5 are accepted, since the presses below step through the first
        // questions up to state 9.
        Emu.waitFor("the first questions", 20000L, new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance() != null && Emu.scene() instanceof MenuScreen && (Emu.menuState() == 4 || Emu.menuState() == 5)
                        && !GameCanvas.getInstance().isFading();
            }
        });
        final SoundPlayer engine = GameCanvas.getInstance().getEngine();
        if (Emu.menuState() == 4) {
            Emu.press(53);
        }
        Emu.waitMenu(5);
        Emu.press(53);
        // Sound must be enabled after the press in state 5, and sound 10 must be started by the
        // time state 9 is reached.
        waitSound(engine, true);
        Emu.waitMenu(9);
        waitPlaying(engine, 10);
        return engine;
    }

    static void waitSound(final SoundPlayer engine, final boolean on) {
        Emu.waitFor("sound " + on, 2000L, new Emu.Condition() {
            public boolean holds() {
                return engine.isEnabled() == on;
            }
        });
    }

    /**
     * Holds only when currentId equals id and the player exists in the STARTED state; the content
     * type is then required to be audio/midi.
     */
    static void waitPlaying(final SoundPlayer engine, final int id) {
        Emu.waitFor("sound " + id + " playing", 2000L, new Emu.Condition() {
            public boolean holds() {
                Player player = player(engine);
                return current(engine) == id && player != null && player.getState() == Player.STARTED;
            }
        });
        assertEquals("audio/midi", player(engine).getContentType());
    }


    static int current(SoundPlayer engine) {
        return ((Integer) Emu.field(engine, "currentId")).intValue();
    }

    static Player player(SoundPlayer engine) {
        return (Player) Emu.field(engine, "player");
    }
}
