/*
 * Declares the contract a host drives: the shown host sets the surface, listener and data source,
 * then calls play and afterwards calls onUpdate once a frame. Track methods work in two steps: a
 * list index from 0 to the length minus one gives an id, and setAudioTrack, setSpuTrack and the
 * getters work with that id, as the example shows.
 */
package qualetec.universalmediaplayer.core;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

/**
 * What a Unity script calls on a player; the game hears back through OnEventListener.
 */
public interface MediaPlayerBase {
    /**
     * PositionChanged and TimeChanged are progress reports rather than lasting states; the native
     * tests see them only after onUpdate calls.
     */
    enum PlayerStates {
        Opening, Buffering, Paused, Stopped, EndReached, EncounteredError, PositionChanged, TimeChanged
    }

    interface OnEventListener {
        /**
         * arg is a Float for Buffering and PositionChanged, a Long for TimeChanged, else null.
         */
        void onEventListener(PlayerStates state, Object arg);
    }

    void setOptions(String[] options);
    void setVideoSurface(Surface surface);
    void setDataSource(Uri uri);
    Object getPlayer();
    void onInitFrame(SurfaceTexture texture);
    boolean play();
    void pause();
    void stop();
    void release();
    long duration();
    void setVolume(int value);
    int getVolume();
    int getAudioTracksLength();
    /**
     * The example passes the returned id straight to setAudioTrack, so ids, not list indexes, pick
     * the track.
     */
    int getAudioTrackId(int index);
    String getAudioTrackName(int index);
    int getAudioTrack();
    void setAudioTrack(int index);
    int getSpuTracksLength();
    int getSpuTrackId(int index);
    String getSpuTrackName(int index);
    int getSpuTrack();
    void setSpuTrack(int index);
    boolean isSeekable();
    boolean setSubtitleFile(String path);
    void setTime(long value);
    long getTime();
    void setPosition(float value);
    float getPosition();
    boolean isPlaying();
    boolean isReady();
    boolean isReleased();
    void setPlaybackRate(float value);
    float getPlaybackRate();
    int getVideoWidth();
    int getVideoHeight();
    void setOnEventListener(OnEventListener eventListener);
    /**
     * In the native tests, Buffering, PositionChanged and TimeChanged reach the listener only
     * after this call, while Opening and EndReached arrive without it.
     */
    void onUpdate();
}
