package unnamed;

import java.lang.reflect.Field;

/** Test helper for the level screen: opens a level through the menus, then runs it frame by frame. */
public final class Play {
    static final int LEFT = 16, RIGHT = 64, UP = 4, DOWN = 256, FIRE = 32, GUARD = 1024, JUMP_RIGHT = 8;

    private Play() {
    }

    static ChoiceScreen scene() {
        return (ChoiceScreen) Emu.scene();
    }

    static Player2 player() {
        return scene().getPlayer();
    }

    /** Waits for the main menu, from the first start's questions or from another scene or menu. */
    static GameCanvas mainMenu() {
        Emu.waitFor("a scene", 20000L, new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.getInstance() != null && Emu.scene() != null;
            }
        });
        GameCanvas canvas = GameCanvas.getInstance();
        if (!(Emu.scene() instanceof MenuScreen) || menuState() < 4 || menuState() > 10) {
            canvas.pause();
            Emu.sleep(100L);
            canvas.setScene(1, 10);
            canvas.resume();
        }
        for (int state = menuState(); state != 10; state = menuState()) {
            if (state == 4 || state == 5 || state == 9) {
                Emu.press(53);
            }
            Emu.sleep(100L);
        }
        return canvas;
    }

    static int menuState() {
        Emu.waitFor("a settled menu", 30000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.scene() instanceof MenuScreen && ((MenuScreen) Emu.scene()).isReady()
                        && !GameCanvas.getInstance().isFading();
            }
        });
        return Emu.menuState();
    }

    static void waitMenu(final int state) {
        Emu.waitFor("menu state " + state, 30000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.scene() instanceof MenuScreen && menuState() == state;
            }
        });
        Emu.sleep(100L);
    }

    /** Starts level index by the play menu (story: New game, else Level select) and holds the game thread. */
    static ChoiceScreen open(int index, boolean story) {
        GameCanvas canvas = mainMenu();
        canvas.setProgress(story ? 0 : 7);
        Emu.press(53);
        waitMenu(19);
        if (!story) {
            Emu.press(56);
            Emu.press(53);
            waitMenu(15);
            for (int i = 0; i < index; i++) {
                Emu.press(56);
            }
        }
        Emu.press(53);
        waitLevel("the level");
        hold();
        return scene();
    }

    static void waitLevel(String what) {
        Emu.waitFor(what, 10000L, new Emu.Condition() {
            public boolean holds() {
                return Emu.scene() instanceof ChoiceScreen && scene().isReady();
            }
        });
    }

    /** Stops the game thread's updates (the MIDlet is paused) and resumes from the pause menu this opens. */
    static void hold() {
        GameCanvas.getInstance().pause();
        Emu.sleep(100L);
        scene().setInput(FIRE, 0);
    }

    /** Runs frames of 40 ms with the keys held. */
    static void step(int keys, int frames) {
        for (int i = 0; i < frames && Emu.scene() instanceof ChoiceScreen; i++) {
            scene().setInput(keys, 0);
            scene().update(40);
        }
    }

    /** Runs frames until the player's action is the one given (at most frames); true when it was reached. */
    static boolean stepUntil(int keys, int action, int frames) {
        for (int i = 0; i < frames; i++) {
            step(keys, 1);
            if (player().action == action) {
                return true;
            }
        }
        return false;
    }

    static void set(Object target, String name, Object value) {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Sprite first(int kind) {
        Sprite[] all = scene().getSprites();
        for (int i = 0; i < all.length; i++) {
            if (all[i].kind == kind) {
                return all[i];
            }
        }
        return null;
    }

    /** Leaves the record store as a first start finds it. */
    public static void reset() {
        GameCanvas canvas = GameCanvas.getInstance();
        canvas.setProgress(0);
        GameCanvas.currency = 0;
        canvas.saveProgress();
        canvas.resume();
    }

    static int px(int fixed) {
        return fixed >> 16;
    }
}
