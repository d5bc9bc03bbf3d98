/*
 * Runs a polling thread that serves static play and stop request flags about every 200 ms against
 * an array of media players. A play request runs playTrack, which stops and releases every track
 * before starting the chosen one, and a failed start leaves the flag set for a retry.
 */
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread {
    static volatile boolean playRequested = false;
    static volatile boolean stopRequested = false;
    static volatile int requestedTrack;
    static int trackCount;
    static int currentTrack = 0;
    static Player[] players = null;
    static Player currentPlayer = null;
    static boolean soundEnabled;

    SoundPlayer() {
    }

    // Returns true when starting the track failed, so the request is kept for a retry.
    static final boolean playTrack(int i) {
        // While GameCanvas.stateStep is 1 the request is dropped, not retried.
        if (GameCanvas.stateStep == 1) {
            return false;
        }
        if (i >= trackCount) {
            return false;
        }
        stopTracks(0, trackCount);
        try {
            currentPlayer = players[i];
            currentPlayer.start();
            currentTrack = i;
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    // Stops started players and releases prefetched ones in the given range.
    static final void stopTracks(int from, int to) {
        // An exception ends the loop early, leaving later players in the range untouched.
        try {
            for (int i = from; i < to; i++) {
                // Stopping leaves a player prefetched, so the next check deallocates it in the
                // same pass.
                if (players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }
                if (players[i].getState() == Player.PREFETCHED) {
                    players[i].deallocate();
                }
            }
        } catch (Exception ex) {
        }
    }

    public final void run() {
        while (true) {
            // The deadline is set before the work, so the pass length includes any time spent in
            // playTrack.
            long deadline = System.currentTimeMillis() + 200;
            if (playRequested) {
                playRequested = playTrack(requestedTrack);
            }
            if (stopRequested) {
                // The flag is cleared before stopping, so a request made during the stop survives
                // to the next pass.
                stopRequested = false;
                stopTracks(0, trackCount);
            }
            while (System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
        }
    }
}
