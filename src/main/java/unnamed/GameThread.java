/*
 * Game loop. While GameCanvas.running holds, each pass about 20 ms apart updates the canvas with
 * the time that has passed and asks for a repaint unless one is pending. When running ends it
 * shuts the canvas down and tells the MIDlet it is destroyed.
 */
package unnamed;

public final class GameThread extends Thread {
    private final GameCanvas canvas;

    public GameThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (GameCanvas.running) {
            long now = System.currentTimeMillis();
            if (!GameCanvas.pausedOf(this.canvas)) {
                this.canvas.update((int) (now - last));
                // serviceRepaints blocks until paint has run, so each update is followed by its
                // frame.
                if (!GameCanvas.repaintPendingOf(this.canvas) && GameCanvas.markRepaintPending(this.canvas)) {
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                }
            }
            // last advances even while paused, so the first update after resuming gets one short
            // interval and not the whole pause.
            last = now;
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
        this.canvas.shutdown();
        GameCanvas.appOf(this.canvas).notifyDestroyed();
    }
}
