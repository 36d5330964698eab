/*
 * Plays MIDI tracks through one Player per track index, loaded from resources named "<index>.mid".
 * Callers request a track by index, and update starts the pending request. playbackEndTime holds
 * the moment the current track's stored duration runs out; until then new requests are ignored.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private static boolean enabled = true;
    private static boolean stopped = false;

    /**
     * Indexed by track number, parallel to players; a value of 1 marks a track that may be loaded
     * and played.
     */
    private static final short[] trackEnabled = {1};
    /**
     * Track lengths in milliseconds; playTrack adds one to the start time to get playbackEndTime.
     */
    private static final int[] trackDurations = {29000};
    private static final boolean[] trackPaused = {false};

    private static long playbackEndTime = 0L;
    public static int requestedTrack = -1;
    private static int currentTrack = -1;
    private static int queuedTrack = -1;

    private static Player[] players = new Player[1];

    public static boolean isEnabled() {
        return enabled;
    }

    public static final void setEnabled(boolean enabled) {
        MusicPlayer.enabled = enabled;
        if (!isEnabled()) {
            clearRequest();
            stopPlayback();
        }
    }

    public static void stopPlayback() {
        try {
            if (currentTrack >= 0) {
                players[currentTrack].stop();
                // Resetting the end time lets the next requestTrack be accepted at once.
                playbackEndTime = 0L;
            }
        } catch (Exception ignored) { }
    }

    public static void preloadTracks() {
        for (int i = 0; i < players.length; i++) {
            if (trackEnabled[i] == 1) {
                loadTrack(i);
            }
        }
    }

    private static final void loadTrack(int trackIndex) {
        try {
            // Already-loaded players are kept, so repeated preloads create nothing new.
            if (players[trackIndex] != null) return;
            DataInputStream is;
            if ((is = GameUtils.openResource(trackIndex + ".mid")) != null) {
                (players[trackIndex] = Manager.createPlayer(is, "audio/midi")).realize();
            }
        } catch (Exception ignored) { }
    }

    public static final void requestTrack(int index) {
        // While a track is within its recorded duration the request is dropped, not stored for
        // later.
        if ((System.currentTimeMillis() - playbackEndTime) > 0L) {
            requestedTrack = index;
        }
    }

    public static void clearRequest() {
        queuedTrack = -1;
    }

    private static final void playTrack(int index) {
        if (index < 0) return;
        if (isEnabled() && trackEnabled[index] == 1 && players[index] != null) {

            stopPlayback();

            // Each step has its own try, so a failed stop or prefetch still lets the rewind and
            // start run.
            try { players[index].stop(); players[index].prefetch(); } catch (Exception ignored) { }
            try { players[index].setMediaTime(0L); } catch (Exception ignored) { }
            try { players[index].start(); } catch (Exception ignored) { }

            playbackEndTime = trackDurations[index] + System.currentTimeMillis();
            currentTrack = index;
        }
    }

    public static void update() {
        if (queuedTrack != -1) {
            // A queued index is offered again on every update until clearRequest resets it.
            requestTrack(queuedTrack);
        }
        if (requestedTrack >= 0) {
            playTrack(requestedTrack);
            // The request is cleared even when playTrack skips it because music is disabled or the
            // player is missing.
            requestedTrack = -1;
        }
    }
}
