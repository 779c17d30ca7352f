package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless launcher inside this JVM (memory record
 * store) and runs a test body inside the MIDlet's class loader, which rewrites the game's
 * "".getClass().getResourceAsStream calls and so serves the resources. A body is a public static
 * method without arguments of the test class; it sees the emulator's own GameCanvas. MicroEmulator's
 * bytecode rewriter reads no invokedynamic, so a class whose body runs inside uses no lambdas.
 */
public final class Emu {
    public static final String MIDLET = "com.ea.wolverine.WolverineApp";
    private static Thread launcher;

    public interface Condition {
        boolean holds();
    }

    private Emu() {
    }

    /** Runs testClass.method inside the emulated MIDlet, starting the emulator on first use. */
    public static void inside(Class testClass, String method) throws Throwable {
        MIDlet midlet = current();
        if (midlet == null) {
            start();
            midlet = current();
        }
        Class body = midlet.getClass().getClassLoader().loadClass(testClass.getName());
        Method m = body.getMethod(method);
        try {
            m.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static MIDlet current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals(MIDLET) ? midlet : null;
    }

    private static synchronized void start() throws Exception {
        if (launcher == null) {
            final String[] args = {"--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", new File("app.jad").getAbsolutePath(),
                    "--appclasspath", new File("target/test-classes").getAbsolutePath(), MIDLET};
            launcher = new Thread(new Runnable() {
                public void run() {
                    Headless.main(args);
                }
            });
            launcher.setDaemon(true);
            launcher.start();
        }
        long end = System.currentTimeMillis() + 30000L;
        while (current() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50L);
        }
    }

    /**
     * Ends the running MIDlet the way the game ends itself (GameCanvas.stopRunning: the game thread
     * saves and calls notifyDestroyed), then starts it again in a new class loader with the same record
     * store. Call it from the test thread, not from inside.
     */
    public static void restart() throws Exception {
        MIDlet old = current();
        if (old != null) {
            old.getClass().getClassLoader().loadClass("unnamed.GameCanvas").getMethod("stopRunning").invoke(null);
            waitUntil(old);
        }
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        start();
    }

    /** Waits until the MIDlet has destroyed itself (notifyDestroyed). */
    public static void waitUntil(MIDlet destroyed) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000L;
        while (MIDletBridge.getCurrentMIDlet() == destroyed) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not end");
            }
            Thread.sleep(20L);
        }
    }

    // ---- for bodies that run inside ----

    /** Waits up to ms for the condition, failing with what when it does not hold by then. */
    public static void waitFor(String what, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses and releases a key on the game canvas, as the emulator's keyboard does. */
    public static void press(int keyCode) {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.keyPressed(keyCode);
        sleep(80L);
        canvas.keyReleased(keyCode);
        sleep(80L);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a field of any visibility (the game keeps most of its state private). */
    public static Object field(Object target, String name) {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The state of the menu screen on show, -1 while another scene runs. */
    public static int menuState() {
        Object scene = scene();
        return scene instanceof MenuScreen ? ((Integer) field(scene, "state")).intValue() : -1;
    }

    /** Waits until the menu shows the state and no fade runs. */
    public static void waitMenu(final int state) {
        waitFor("menu state " + state, 30000L, new Condition() {
            public boolean holds() {
                return menuState() == state && !GameCanvas.getInstance().isFading();
            }
        });
        sleep(100L);
    }

    /** The scene GameCanvas runs now (a MenuScreen or a ChoiceScreen). */
    public static Object scene() {
        GameCanvas canvas = GameCanvas.getInstance();
        return canvas == null ? null : field(canvas, "scene");
    }
}
