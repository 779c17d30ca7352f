/*
 * Plays one sprite animation from a Renderer, accumulating elapsed time in position and deriving
 * the shown frame from it. setAnimation picks the sprite and restarts only when asked to or when
 * the id changes. update advances the animation, loops it or stops it on the last frame, while
 * draw and getHitPoint work on the current frame and mirror with the stored transform. While id is
 * -1, update just stops playing and draw does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ScrollBar {
    public short frame;
    public boolean playing;
    private final Renderer renderer;
    private int id = -1;
    private boolean loop;
    private int transform;
    private int position;

    ScrollBar(Renderer renderer) {
        this.renderer = renderer;
    }

    public final void setAnimation(int id, boolean reset, boolean loop, int transform) {
        if (reset || id != this.id) {
            this.id = id;
            this.position = 0;
            this.frame = 0;
        }
        this.playing = true;
        this.loop = loop;
        this.transform = transform;
    }

    public final void playAnim(int id, boolean loop) {
        this.setAnimation(id, true, loop, Renderer.TRANS_RIGHT);
    }

    public final void update(int ms) {
        if (!this.playing) {
            return;
        }
        if (this.id < 0) {
            this.playing = false;
            return;
        }
        int duration = this.getDuration(this.id);
        this.position += ms;
        // A zero duration takes the stop branch, so the division below runs only with a positive
        // frame time. With 4 frames of 100 the duration is 400: position 350 plus 100 gives 450,
        // which wraps to 50 (frame 0) when looping, or else stops at 400 on frame 3.
        if (this.position >= duration) {
            if (!this.loop || duration == 0) {
                this.position = duration;
                this.frame = (short) (this.getFrameCount() - 1);
                this.playing = false;
                return;
            }
            this.position %= duration;
        }
        this.frame = (short) (this.position / this.renderer.getFrameTime(this.id));
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.id >= 0) {
            this.renderer.drawSprite(g, this.id, this.frame, x, y, this.transform);
        }
    }

    public final boolean getHitPoint(int[] box) {
        if (!this.renderer.getAttackBox(this.id, this.frame, box)) {
            return false;
        }
        if (this.transform == Renderer.TRANS_LEFT) {
            // Mirrors the box about the anchor: x 2 with width 6, spanning 2..8, becomes x -8,
            // spanning -8..-2.
            box[0] = -box[0] - box[2];
        }
        return true;
    }

    public final void setFrame(int frame) {
        this.frame = (short) frame;
        // Keeps position at the start of the frame, so the next update continues from that frame.
        this.position = frame * this.renderer.getFrameTime(this.id);
    }

    public final int getFrameCount() {
        return this.renderer.getFrameCount(this.id);
    }

    public final int getDuration(int id) {
        return this.renderer.getFrameCount(id) * this.renderer.getFrameTime(id);
    }

    public final int getPosition() {
        return this.position;
    }
}
