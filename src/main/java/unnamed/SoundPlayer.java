/*
 * Plays one sound at a time through a single MIDP media Player. load can copy a sound's bytes into
 * memory first. prepare builds the Player from those cached bytes, or straight from the resource
 * stream, and realizes and prefetches it. play records a pending request and tries to start it at
 * once. When delay is positive, startPlayback returns early and leaves the request pending, and
 * tick counts delay down and retries. pause saves the current sound and count before stopping, and
 * resume may replay that saved sound.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private ResourceSource source;
    private Player player;
    /**
     * One entry per sound id; prepare sets an entry to 1 after it has built a Player for that
     * sound.
     */
    private int[] loaded;
    private byte[][] soundData;

    /**
     * Indexed by the values in SoundIds.SOUND_MIME_INDEX.
     */
    private static final String[] MIME_TYPES = {
        "audio/amr",
        "audio/mpeg",
        "audio/vnd.qcelp",
        "audio/midi"
    };

    private boolean enabled = false;

    /**
     * -1 in any of these ids means none. current is what the Player holds, last is what pause
     * saved, and pending is a request not yet started.
     */
    private int currentId = -1;
    private int playCount = -1;
    private int lastId = -1;
    private int lastPlayCount = -1;
    private int pendingId = -1;
    private int pendingPlayCount = -1;

    public SoundPlayer(ResourceSource source) {
        this.delay = 0;
        this.source = source;
        this.count = SoundIds.SOUND_RESOURCE_IDS.length;
        this.loaded = new int[this.count];
        this.soundData = new byte[this.count][];
    }

    /**
     * The buffer is sized from SoundResourceTable.FILE_SIZES, and reading stops when it is full or
     * read returns 0 or -1, so a short stream leaves the tail zero-filled. Any failure, including
     * an out-of-range n, is printed and leaves soundData[n] null, so prepare falls back to opening
     * the stream.
     */
    public final void load(int n) {
        try {
            int resId = SoundIds.SOUND_RESOURCE_IDS[n];
            byte[] buf = new byte[SoundResourceTable.FILE_SIZES[resId]];
            InputStream is = this.source.openStream(resId);
            try {
                int off = 0;
                int read;
                while (off < buf.length && (read = is.read(buf, off, buf.length - off)) > 0) {
                    off += read;
                }
            } finally {
                is.close();
            }
            this.soundData[n] = buf;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("snd-init: ").append(e.toString()).toString());
        }
    }

    public final boolean prepare(int soundId, int flag) {
        // An out-of-range id builds no Player but still reports success.
        if (soundId < 0 || soundId >= this.count) {
            return true;
        }

        try {
            int resId = SoundIds.SOUND_RESOURCE_IDS[soundId];
            int mimeIdx = SoundIds.SOUND_MIME_INDEX[soundId];
            String mime = MIME_TYPES[mimeIdx];

            if (this.soundData != null && this.soundData[soundId] != null) {
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.soundData[soundId]), mime);
            } else {
                this.player = Manager.createPlayer(this.source.openStream(resId), mime);
            }
            this.player.realize();
            this.player.prefetch();
            this.loaded[soundId] = 1;
            return true;
        } catch (Exception e) {
            // On failure the Player is dropped, so isAnyPlaying and isPlaying then report false.
            this.player = null;
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * This reports only that a Player object exists, not whether it is running.
     */
    public final boolean isAnyPlaying() {
        return this.player != null;
    }

    /**
     * Any Throwable is swallowed, including the one raised when no Player exists, so a call with
     * no Player changes nothing.
     */
    private synchronized void releasePlayer() {
        try {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
            this.player = null;
            System.gc();
        } catch (Throwable t) {
        }
    }

    private synchronized void startPlayback(int soundId, int count) {
        boolean invalid = false;

        // This test comes before pendingId is cleared, so a request blocked by the delay stays
        // pending for tick to retry. A request dropped by any later check is not retried.
        if (this.delay > 0) {
            return;
        }

        this.pendingId = -1;
        if (!this.enabled) {
            return;
        }

        if (soundId < 0 || soundId >= this.count) {
            invalid = true;
        }

        // A sound that is still running is never interrupted; the new request is discarded.
        if (this.isPlaying(this.currentId)) {
            return;
        }

        this.releasePlayer();

        // The old Player has already been released, so an invalid id still silences the current
        // sound.
        if (invalid) {
            return;
        }

        try {
            if (this.player == null || soundId != this.currentId) {
                this.prepare(soundId, 1);
            }

            this.currentId = soundId;
            this.playCount = count;

            try {
                this.player.setLoopCount(count);
                this.player.setMediaTime(0L);
            } catch (MediaException e) {
                System.out.println(new StringBuffer().append("ME ").append(e).toString());
            }

            // The level is set to 100, the top of the VolumeControl range, each time playback
            // starts.
            VolumeControl vc = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(100);
            }

            this.player.start();
        } catch (Throwable t) {
            // Resetting currentId means pause will not save a sound whose start failed.
            this.currentId = -1;
        }
    }

    private synchronized void stopPlayback() {
        try {
            if (this.player != null) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
        } catch (Throwable t) {
        }
        this.currentId = -1;
        this.playCount = 1;
    }

    /**
     * Only the id range and the single Player's state are checked; soundId is not compared with
     * currentId.
     */
    public final boolean isPlaying(int soundId) {
        if (soundId >= 0 && soundId < this.count && this.player != null) {
            return this.player.getState() == Player.STARTED;
        }
        return false;
    }

    /**
     * On the first pass this stops any Player. Every cached byte array is then dropped, with a
     * garbage collection after each one.
     */
    public final void unloadAll() {
        for (int i = 0; i < this.count; i++) {
            if (i < 0 || i >= this.count) {
                continue;
            }
            if (this.player != null) {
                this.stopPlayback();
                if (this.player != null) {
                    this.player.deallocate();
                    this.player.close();
                    this.player = null;
                }
            }
            this.soundData[i] = null;
            GameCanvas.collectGarbage();
        }
    }

    public final synchronized void stop() {
        this.stopPlayback();
        this.currentId = -1;
        this.playCount = 1;
        // Clearing pendingId keeps tick from restarting the sound afterwards.
        this.pendingId = -1;
    }

    private synchronized void haltPlayback() {
        this.stopPlayback();
    }

    public final synchronized void play(int soundId, int count) {
        // The request is stored as pending first, so if the delay blocks it, tick will start it
        // later.
        this.pendingId = soundId;
        this.pendingPlayCount = count;
        this.startPlayback(this.pendingId, this.pendingPlayCount);
    }

    public final void tick(int deltaTime) {
        if (this.delay > 0) {
            // delay and deltaTime share a unit; delay may end below zero.
            this.delay -= deltaTime;
        }
        if (this.pendingId != -1) {
            this.startPlayback(this.pendingId, this.pendingPlayCount);
        }
    }

    public final synchronized void pause() {
        if (this.currentId != -1) {
            this.lastId = this.currentId;
            this.lastPlayCount = this.playCount;
        }
        this.haltPlayback();
    }

    public final synchronized void resume() {
        // Only a saved loop count of -1 is replayed; setLoopCount(-1) means looping without end.
        // lastId is cleared either way.
        if (this.lastId != -1 && this.lastPlayCount == -1) {
            this.play(this.lastId, this.lastPlayCount);
        }
        this.lastId = -1;
    }

    public final void setEnabled(boolean enabled) {
        // Switching from off to on first stops any sound and clears the pending request.
        if (!this.enabled && enabled) {
            this.stop();
        }
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    private int count;
    private int delay;
}
