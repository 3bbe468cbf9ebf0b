package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: one track at a time from /music/<track>.mid. The track and loop count stay
 * set after stop, so a screen can start them again; while muted play only remembers them.
 */
public final class Overlay {

    public int track = -1;
    public int loopCount = -1;
    private Player player;
    private int volume = Config.volume * 10;
    private boolean muted = false;

    public void play(int track, int loopCount) {
        this.stop();
        this.track = track;
        this.loopCount = loopCount;
        if (track < 0 || this.muted) {
            return;
        }
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
            this.player.setLoopCount(loopCount);
            this.player.realize();
            this.setVolume(this.volume);
            this.player.start();
        } catch (Exception e) {
            this.player = null;
        }
    }

    public void stop() {
        if (this.player != null) {
            this.player.close();
        }
        this.player = null;
    }

    public boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    public void setVolume(int volume) {
        this.volume = volume;
        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    public boolean isMuted() {
        return this.muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Pauses the track while the canvas is hidden; resume picks it up again.
     */
    public void pause() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void resume() {
        try {
            if (this.player != null) {
                this.player.start();
            }
        } catch (Exception e) {
        }
    }

    public void release() {
        this.stop();
    }
}
