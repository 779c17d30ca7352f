/*
 * MIDlet entry point. On the first startApp it sets up the GameCanvas singleton, shows it full
 * screen and starts the game and its thread. Later startApp calls resume that same canvas,
 * pauseApp pauses it, and destroyApp asks GameCanvas to stop running.
 */
package com.ea.wolverine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class WolverineApp extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            GameCanvas.init(this);
            this.canvas = GameCanvas.getInstance();
            this.canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.startGame();
            this.canvas.startGameThread();
        } else {
            this.canvas.resume();
        }
    }

    protected void pauseApp() {
        this.canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopRunning();
    }
}
