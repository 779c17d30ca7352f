package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class SoundTest {
    private static boolean started;

    @Test
    public void menuLoopsSoundTenAndTheOptionSwitchesSoundOffAndOn() throws Throwable {
        fresh("menuMusicAndOption");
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
        assertEquals(-1, ((Integer) Emu.field(engine, "playCount")).intValue());
        assertEquals("audio/midi", player(engine).getContentType());
        Emu.press(53);
        waitState(10);
        Emu.press(56);
        Emu.press(53);
        waitState(11);
        Emu.press(53);
        waitSound(engine, false);
        assertNull(Emu.field(engine, "player"));
        Emu.press(-7);
        waitState(10);
        Emu.sleep(500L);
        assertFalse(engine.isPlaying(10));
        assertNull(Emu.field(engine, "player"));
        Emu.press(56);
        Emu.press(53);
        waitState(11);
        Emu.press(53);
        waitSound(engine, true);
        assertEquals(8, current(engine));
        assertEquals(Player.STARTED, player(engine).getState());
    }

    public static void loadAndUnload() throws Exception {
        SoundPlayer engine = toMenuWithSound();
        byte[][] data = (byte[][]) Emu.field(engine, "soundData");
        for (int i = 0; i < data.length; i++) {
            assertEquals("sound " + i, i == 1 || i == 10, data[i] != null);
        }
        assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(data[10])).getMicrosecondLength() > 0L);
        GameCanvas.getInstance().stopEngine();
        for (int i = 0; i < data.length; i++) {
            assertNull(data[i]);
        }
        assertNull(Emu.field(engine, "player"));
    }

    public static void pauseAndResume() {
        final SoundPlayer engine = toMenuWithSound();
        GameCanvas.getInstance().hideNotify();
        assertFalse(engine.isPlaying(10));
        assertNull(Emu.field(engine, "player"));
        GameCanvas.getInstance().showNotify();
        assertEquals(10, current(engine));
        assertEquals(Player.STARTED, player(engine).getState());
    }

    static SoundPlayer toMenuWithSound() {
        Emu.waitFor("the first questions", 20000L, new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance() != null && Emu.scene() instanceof MenuScreen && (state() == 4 || state() == 5);
            }
        });
        final SoundPlayer engine = GameCanvas.getInstance().getEngine();
        if (state() == 4) {
            Emu.press(53);
        }
        waitState(5);
        Emu.press(53);
        waitSound(engine, true);
        Emu.waitFor("menu sound 10", 30000L, new Emu.Condition() {
            public boolean holds() {
                return state() == 9 && engine.isPlaying(10) && current(engine) == 10;
            }
        });
        assertNotNull(player(engine));
        return engine;
    }

    static void waitState(final int state) {
        Emu.waitFor("menu state " + state, 20000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.scene() instanceof MenuScreen && state() == state && !GameCanvas.getInstance().isFading();
            }
        });
        Emu.sleep(100L);
    }

    static void waitSound(final SoundPlayer engine, final boolean on) {
        Emu.waitFor("sound " + on, 2000L, new Emu.Condition() {
            public boolean holds() {
                return engine.isEnabled() == on;
            }
        });
    }

    static int state() {
        return ((Integer) Emu.field(Emu.scene(), "state")).intValue();
    }

    static int current(SoundPlayer engine) {
        return ((Integer) Emu.field(engine, "currentId")).intValue();
    }

    static Player player(SoundPlayer engine) {
        return (Player) Emu.field(engine, "player");
    }
}
