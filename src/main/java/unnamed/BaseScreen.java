/*
 * Base for the game's screens. Each screen keeps a start state and a loaded flag, which isReady
 * reports. Subclasses implement enter, paint, setInput and update, while onPause and onExit do
 * nothing unless overridden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class BaseScreen {
    public static GameCanvas canvas;
    public int progress;
    public int startState;
    public boolean loaded;

    BaseScreen(GameCanvas canvas, int startState) {
        // The canvas field is static, so every new screen overwrites the one reference that all
        // screens share.
        BaseScreen.canvas = canvas;
        this.startState = startState;
    }

    public abstract void enter();

    public abstract void paint(Graphics g);

    public abstract void setInput(int keys, int softKey);

    public abstract void update(int ms);

    public void onPause() {
    }

    public boolean isReady() {
        return this.loaded;
    }

    public void onExit() {
    }
}
