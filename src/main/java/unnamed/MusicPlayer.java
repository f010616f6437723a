package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound files /res/<n>.wav through javax.microedition.media, one at a time. Failures of
 * the device's audio leave the game silent.
 */
public final class MusicPlayer {

    /**
     * The track played last; the pause keeps the one to resume here.
     */
    public int track = -1;
    private int playing = -1;
    private Player player;
    private boolean available;

    // finds out once whether the device can play the sound files
    public final void init() {
        try {
            open(1).close();
            available = true;
        } catch (Throwable e) {
            available = false;
        }
    }

    private Player open(int n) throws Exception {
        InputStream in = getClass().getResourceAsStream("/res/" + n + ".wav");
        Player p = Manager.createPlayer(in, "audio/x-wav");
        p.realize();
        return p;
    }

    public final void play(int n) {
        if (n == playing && isPlaying()) {
            return;
        }
        stop();
        track = n;
        if (!available) {
            return;
        }
        try {
            player = open(n);
            player.start();
            playing = n;
        } catch (Throwable e) {
            close();
        }
    }

    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    // the track to play again after a pause, -1 if none is playing
    public final int savedTrack() {
        return isPlaying() ? playing : -1;
    }

    // frees a player whose sound has ended
    public final void update() {
        if (player != null && !isPlaying()) {
            close();
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
        close();
    }

    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
        playing = -1;
    }
}
