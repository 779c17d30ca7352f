package unnamed;

import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void firstStartReachesTheLanguageListAndStoppingEndsTheMidlet() throws Throwable {
        Emu.inside(StartTest.class, "languageListThenStop");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emu.waitUntil(midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    public static void languageListThenStop() {
        Emu.waitFor("the language list", 20000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.scene() instanceof MenuScreen && state() == 4;
            }
        });
        GameCanvas.stopRunning();
    }

    static int state() {
        return ((Integer) Emu.field(Emu.scene(), "state")).intValue();
    }
}
