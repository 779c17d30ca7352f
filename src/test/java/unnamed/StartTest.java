/*
 * Starts the game in the emulator and waits for menu state 4. It then calls stopRunning inside the
 * emulator and waits until that MIDlet ends, checking the bridge then reports a different current
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void firstStartReachesTheLanguageListAndStoppingEndsTheMidlet() throws Throwable {
        Emu.inside(StartTest.class, "languageList");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Emu.inside(StartTest.class, "stop");
        // The MIDlet is captured before stopping so the wait and the final check refer to the
        // instance that was running.
        Emu.waitUntil(midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    public static void languageList() {
        Emu.waitFor("the language list", 20000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.menuState() == 4;
            }
        });
    }

    public static void stop() {
        GameCanvas.stopRunning();
    }
}
