package com.lorvedex.maherzain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service that every screen hands its playlist to.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static AudioService instance;

    private Playlist playlist;

    /**
     * A reloaded copy of the playlist the service plays takes over the service's current track
     * and state, so a screen shows the row that is playing.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        if (service != null && loaded != null && loaded.isSameAs(service.playlist)) {
            loaded.setCurrentIndex(service.playlist.getCurrentIndex());
            loaded.playbackState = service.playlist.playbackState;
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
