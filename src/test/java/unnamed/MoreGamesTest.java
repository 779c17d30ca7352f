/*
 * Drives the game inside the emulator to check the catalogue overlay reached from the main menu.
 * Each test runs a static body through Emu.inside, and toMainMenu first brings the game to menu
 * state 10 from whichever start-up state it is in. browse opens the overlay, checks its two images
 * and a painted corner pixel, moves the selection, then swaps the emulator for a proxy that
 * records the platform request, restoring it in a finally block before closing the overlay.
 * emptyCatalogue feeds LoadingScreen null and empty data, then briefly installs the empty screen
 * as the overlay to check the menu drops item 26.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class MoreGamesTest {
    /**
     * Volatile because the proxy's invoke writes it on the thread that issues the platform
     * request, while the waitFor condition reads it while polling.
     */
    static volatile String opened;

    @Test
    public void moreGamesShowsTheCatalogueMovesOpensAndCloses() throws Throwable {
        Emu.inside(MoreGamesTest.class, "browse");
    }

    @Test
    public void withoutEntriesTheMainMenuHasNoMoreGames() throws Throwable {
        Emu.inside(MoreGamesTest.class, "emptyCatalogue");
    }

    public static void browse() throws Exception {
        GameCanvas canvas = toMainMenu();
        // Item 26 must sit at index 7 before the overlay opens; the same check at the end shows
        // closing the overlay leaves the menu as it was.
        assertEquals(26, menuItems()[7]);
        Emu.press(56);
        Emu.press(56);
        Emu.press(56);
        Emu.press(53);
        Emu.waitMenu(18);
        BaseScreen2 overlay = canvas.overlayScreen;
        assertTrue(overlay.isActive());
        Object[] images = (Object[]) Emu.field(overlay, "images");
        assertEquals(2, images.length);
        assertNotNull(images[0]);
        assertNotNull(images[1]);
        Image shot = Image.createImage(canvas.getWidth(), canvas.getHeight());
        overlay.paint(shot.getGraphics());
        int[] corner = new int[1];
        shot.getRGB(corner, 0, 1, 0, 0, 1, 1);
        // Only the low 24 bits are compared, which drops the alpha byte that getRGB returns.
        assertEquals(2433311, corner[0] & 0xffffff);

        // The key code comes from the canvas mapping for the DOWN game action, which must move the
        // selection from 0 to 1.
        Emu.press(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, ((Integer) Emu.field(overlay, "selected")).intValue());
        // the MIDlet sees the emulator's own bridge, not this loader's copy of it
        Class bridge = MIDlet.class.getClassLoader().loadClass("org.microemu.MIDletBridge");
        Class type = MIDlet.class.getClassLoader().loadClass("org.microemu.MicroEmulator");
        // The proxy forwards every call except platformRequest to this emulator, so the game keeps
        // working while the request is captured.
        final Object emulator = bridge.getMethod("getMicroEmulator").invoke(null);
        Method set = bridge.getMethod("setMicroEmulator", type);
        set.invoke(null, Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("platformRequest")) {
                    opened = (String) args[0];
                    // In MIDP, false from platformRequest means the MIDlet need not exit, so the
                    // overlay can stay active afterwards.
                    return Boolean.FALSE;
                }
                return method.invoke(emulator, args);
            }
        }));
        try {
            Emu.press(53);
            Emu.waitFor("the platform request", 2000L, new Emu.Condition() {
                public boolean holds() {
                    return opened != null;
                }
            });
        } finally {
            // Restoring in finally keeps the proxy from staying installed if waitFor times out.
            set.invoke(null, emulator);
        }
        assertEquals("http://localhost/games/2", opened);
        assertTrue(overlay.isActive());

        Emu.press(-7);
        Emu.waitMenu(10);
        assertFalse(overlay.isActive());
        assertEquals(26, menuItems()[7]);
    }

    public static void emptyCatalogue() {
        GameCanvas canvas = toMainMenu();
        LoadingScreen missing = new LoadingScreen(canvas, canvas.getWidth(), canvas.getHeight());
        // Both a null and a zero-length catalogue must leave the screen without an option.
        missing.load(null);
        assertFalse(missing.hasOption());
        LoadingScreen empty = new LoadingScreen(canvas, canvas.getWidth(), canvas.getHeight());
        empty.load(new byte[0]);
        assertFalse(empty.hasOption());

        BaseScreen2 shipped = canvas.overlayScreen;
        canvas.overlayScreen = empty;
        try {
            Emu.press(56);
            Emu.press(53);
            Emu.waitMenu(11);
            Emu.press(-7);
            Emu.waitMenu(10);
            short[] items = menuItems();
            for (int i = 4; i < items.length; i++) {
                assertTrue(items[i] != 26);
            }
        } finally {
            // The shipped overlay is put back even if an assertion fails.
            canvas.overlayScreen = shipped;
        }
    }

    /**
     * Waits up to 20 s for a non-fading MenuScreen in state 4, 5 or 10. From state 4 one extra
     * press leads to 5, then presses step through 5, 9 and 10; from 10 nothing is pressed.
     */
    static GameCanvas toMainMenu() {
        Emu.waitFor("the first questions or the main menu", 20000L, new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance() != null && Emu.scene() instanceof MenuScreen
                        && (Emu.menuState() == 4 || Emu.menuState() == 5 || Emu.menuState() == 10) && !GameCanvas.getInstance().isFading();
            }
        });
        Emu.sleep(100L);
        if (Emu.menuState() != 10) {
            if (Emu.menuState() == 4) {
                Emu.press(53);
            }
            Emu.waitMenu(5);
            Emu.press(53);
            Emu.waitMenu(9);
            Emu.press(53);
            Emu.waitMenu(10);
        }
        return GameCanvas.getInstance();
    }


    static short[] menuItems() {
        return (short[]) Emu.field(Emu.scene(), "menuItems");
    }
}
