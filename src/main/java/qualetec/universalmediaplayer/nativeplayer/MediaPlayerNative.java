/*
 * Adapts Android's MediaPlayer to the MediaPlayerBase interface and reports its callbacks as
 * PlayerStates events to a single listener. The setters only store the surface and data path;
 * play() builds the player, starts asynchronous preparation, and onPrepared marks it ready,
 * applies any pending volume and rate, and starts playback. Until mIsReady is set, most queries
 * return 0, an empty string or a default rather than touching the player. onUpdate compares the
 * current position with a cached one to raise position and time events. stop() releases the player
 * and resets the playback flags so the next play() starts from scratch.
 */
package qualetec.universalmediaplayer.nativeplayer;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import qualetec.universalmediaplayer.core.Constants;
import qualetec.universalmediaplayer.core.MediaPlayerBase;

public class MediaPlayerNative implements MediaPlayerBase, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {
    private String mDataPath;
    private Surface mSurface;
    private MediaPlayer mMediaPlayer;

    private String[] mOptions;
    /**
     * mIsReady is set only in onPrepared and cleared only in stop(); it guards every call that
     * needs a prepared player. mIsError suppresses EndReached after an error.
     */
    private boolean mIsReady, mIsError, mIsPlaying, mIsReleased;
    /**
     * A value of -1 means unset: no volume requested yet, or no audio or subtitle track resolved
     * or chosen.
     */
    private int mPositionCache, mVolumeCache = -1, mAudioTrackId = -1, mSpuTrackId = -1;
    /**
     * mRateCache holds a speed requested before preparation; -1 means none is pending.
     */
    private float mVolume, mRateCache = -1;

    private OnEventListener mOnEventListener;

    /**
     * Builds an unprepared player wired to this object's callbacks, or returns null if the data
     * source cannot be set. Asset paths are cut to the part after the last ROOT_ASSETS marker. If
     * openFd fails, afd stays null and that shortened path is passed to setDataSource(String).
     */
    private MediaPlayer CreatePlayer(Surface surface, String path) {
        MediaPlayer player = new MediaPlayer();
        player.setOnBufferingUpdateListener(this);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setSurface(surface);

        AssetFileDescriptor afd = null;
        // Paths inside the app's assets are opened through a file descriptor
        if (path.startsWith(Constants.ROOT_PACKAGE) && path.contains(Constants.ROOT_ASSETS)) {
            path = path.substring(path.lastIndexOf(Constants.ROOT_ASSETS) + Constants.ROOT_ASSETS.length());
            try {
                afd = UnityPlayer.currentActivity.getAssets().openFd(path);
            } catch (IOException e) {
                Log.d("Unity", "Assets File Descriptor error: " + e.toString());
            }
        }

        try {
            if (afd == null)
                player.setDataSource(path);
            else {
                // An asset descriptor can cover a region inside a larger file, so its start offset
                // and length are passed along with it. The descriptor is closed once the player
                // has taken the source.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
        } catch (IOException e) {
            Log.e("Unity", "Native player path error: " + e.toString());
            // The half-built player is released so it holds no native resources after null is
            // returned.
            player.release();
            return null;
        }
        return player;
    }

    @Override
    public void setOptions(String[] options) {
        mOptions = options;
    }

    @Override
    public void setVideoSurface(Surface surface) {
        mSurface = surface;
    }

    @Override
    public void setDataSource(Uri uri) {
        mDataPath = uri.toString();
    }

    @Override
    public Object getPlayer() {
        return this;
    }

    @Override
    public void onInitFrame(SurfaceTexture texture) {

    }

    /**
     * Calling it while preparation is still running does nothing and returns true, because
     * onPrepared starts playback itself.
     */
    @Override
    public boolean play() {
        if(mMediaPlayer == null) {
            // The first call creates and prepares the player; later calls resume it. A path that
            // cannot be opened leaves no player, so the next call tries again.
            mMediaPlayer = CreatePlayer(mSurface, mDataPath);
            if(mMediaPlayer == null) {
                if(mOnEventListener != null)
                    mOnEventListener.onEventListener(PlayerStates.EncounteredError, null);
                return false;
            }
            mMediaPlayer.prepareAsync();
            if(mOnEventListener != null)
                mOnEventListener.onEventListener(PlayerStates.Opening, null);
        }
        else if(mIsReady) {
            mMediaPlayer.start();
            mIsPlaying = true;
        }
        return true;
    }

    /**
     * Acts only while playing, so pausing an idle, preparing or finished player sends no Paused
     * event.
     */
    @Override
    public void pause() {
        if(mIsPlaying) {
            mMediaPlayer.pause();
            mIsPlaying = false;
            if(mOnEventListener != null)
                mOnEventListener.onEventListener(PlayerStates.Paused, null);
        }
    }

    @Override
    public void stop() {
        // The player is released, so the next play() builds and prepares a new one. Track choices
        // and pending rate are cleared with it; the volume is applied again to the new player.
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mIsPlaying = false;
        mIsReady = false;
        mIsError = false;
        mAudioTrackId = -1;
        mSpuTrackId = -1;
        mRateCache = -1;
        if(mOnEventListener != null)
            mOnEventListener.onEventListener(PlayerStates.Stopped, null);
    }

    /**
     * Releasing is stop() plus a flag that only isReleased() reports.
     */
    @Override
    public void release() {
        stop();
        mIsReleased = true;
    }

    /**
     * Reports milliseconds from the player, or 0 before preparation.
     */
    @Override
    public long duration() {
        return mIsReady ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public void setVolume(int value) {
        // Volume is a percentage: 50 becomes 0.5 on both channels. The int is kept and applied in
        // each onPrepared, so a volume set before opening or before stop() holds for the new player.
        mVolume = (float)value / 100;
        if(mIsReady)
            mMediaPlayer.setVolume(mVolume, mVolume);
        mVolumeCache = value;
    }

    /**
     * The stored float is converted back to a percentage, so 0.5 gives 50. It reads 0 until
     * setVolume has been called.
     */
    @Override
    public int getVolume() {
        return (int)(mVolume * 100);
    }

    @Override
    public int getAudioTracksLength() {
        if(mIsReady) {
            int value = 0;
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO )
                    value++;
            }
            return value;
        }
        else
            return 0;
    }

    /**
     * Maps the index-th audio track to its position in the full track list. With tracks [video,
     * audio, text, audio], index 1 returns 3. If index is past the last audio track, the loop
     * finishes and the total track count, here 4, is returned.
     */
    @Override
    public int getAudioTrackId(int index) {
        if(mIsReady) {
            int value = 0, id = 0;
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if(index == value)
                        return id;
                    value++;
                }
                id++;
            }
            return id;
        }
        else
            return 0;
    }

    /**
     * Returns the language of the index-th audio track, or an empty string when there is no such
     * track.
     */
    @Override
    public String getAudioTrackName(int index) {
        if(mIsReady) {
            int value = 0;
            String name = "";
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if(index == value)
                        name = track.getLanguage();
                    value++;
                }
            }
            return name;
        }
        else
            return "";
    }

    /**
     * If no track has been chosen, it caches the full-list position of the first audio track; with
     * [video, audio] that is 1. It stays -1 when there are no audio tracks or the player is not
     * ready.
     */
    @Override
    public int getAudioTrack() {
        if(mAudioTrackId < 0 && mIsReady) {
            int value = 0;
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    mAudioTrackId = value;
                    break;
                }
                value++;
            }
        }
        return mAudioTrackId;
    }

    /**
     * The index is a position in the full track list, as returned by getAudioTrackId, not a count
     * among audio tracks. The only bounds check is against the length of that list.
     */
    @Override
    public void setAudioTrack(int index) {
        if(mIsReady && index < mMediaPlayer.getTrackInfo().length) {
            mMediaPlayer.selectTrack(index);
            mAudioTrackId = index;
        }
    }

    @Override
    public int getSpuTracksLength() {
        if(mIsReady) {
            int value = 0;
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT )
                    value++;
            }
            return value;
        }
        else
            return 0;
    }

    /**
     * Same mapping as getAudioTrackId, but over timed-text tracks.
     */
    @Override
    public int getSpuTrackId(int index) {
        if(mIsReady) {
            int value = 0, id = 0;
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    if(index == value)
                        return id;
                    value++;
                }
                id++;
            }
            return id;
        }
        else
            return 0;
    }

    @Override
    public String getSpuTrackName(int index) {
        if(mIsReady) {
            int value = 0;
            String name = "";
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                if(track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    if(index == value)
                        name = track.getLanguage();
                    value++;
                }
            }
            return name;
        }
        else
            return "";
    }

    /**
     * Caches the full-list position of the first timed-text track, using the same scheme as
     * getAudioTrack.
     */
    @Override
    public int getSpuTrack() {
        if(mSpuTrackId < 0 && mIsReady) {
            int value = 0;
            for (MediaPlayer.TrackInfo track : mMediaPlayer.getTrackInfo()) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    mSpuTrackId = value;
                    break;
                }
                value++;
            }
        }
        return mSpuTrackId;
    }

    @Override
    public void setSpuTrack(int index) {
        if(mIsReady && index < mMediaPlayer.getTrackInfo().length) {
            mMediaPlayer.selectTrack(index);
            mSpuTrackId = index;
        }
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    /**
     * Requires a player, so it only works after play() has created one. The file is added as a
     * SubRip timed-text source, which then counts among the subtitle tracks.
     */
    @Override
    public boolean setSubtitleFile(String path) {
        if(mMediaPlayer == null)
            return false;
        try {
            mMediaPlayer.addTimedTextSource(path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            return true;
        } catch (IOException e) {
            Log.e("Unity", "Native player subtitle file error: " + e.toString());
            return false;
        }
    }

    /**
     * The value is in milliseconds and is narrowed to int for seekTo.
     */
    @Override
    public void setTime(long value) {
        if(mIsReady)
            mMediaPlayer.seekTo((int)value);
    }

    @Override
    public long getTime() {
        return mIsReady ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Takes a fraction of the duration: 0.25 on a 200000 ms clip seeks to 50000 ms.
     */
    @Override
    public void setPosition(float value) {
        if(mIsReady) {
            value *= mMediaPlayer.getDuration();
            mMediaPlayer.seekTo((int) value);
        }
    }

    @Override
    public float getPosition() {
        return mIsReady ? (float)mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    @Override
    public boolean isReleased() {
        return mIsReleased;
    }

    /**
     * Before API level 23 (M) the request is dropped. Before preparation it is kept in mRateCache,
     * and onPrepared applies it once.
     */
    @Override
    public void setPlaybackRate(float value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mIsReady) {
                PlaybackParams playbackParams = mMediaPlayer.getPlaybackParams();
                playbackParams = playbackParams.setSpeed(value);
                mMediaPlayer.setPlaybackParams(playbackParams);
            } else
                mRateCache = value;
        }
    }

    @Override
    public float getPlaybackRate() {
        // Reports 1 on older API levels or before preparation.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !mIsReady ? 1 : mMediaPlayer.getPlaybackParams().getSpeed();
    }

    @Override
    public int getVideoWidth() {
        return mIsReady ? mMediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mIsReady ? mMediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public void setOnEventListener(OnEventListener eventListener) {
        mOnEventListener = eventListener;
    }

    /**
     * The Android callback gives the buffered amount as a percentage, which is passed on as a
     * float.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int value) {
        if(mOnEventListener != null)
            mOnEventListener.onEventListener(PlayerStates.Buffering, (float)value);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

    }

    /**
     * mIsReady must be set before the cached volume and rate are applied, because setVolume and
     * setPlaybackRate only reach the player when it is ready. The pending rate is then cleared,
     * while the volume cache is kept for later players.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mIsReady = true;
        mIsPlaying = true;

        if(mVolumeCache >= 0)
            setVolume(mVolumeCache);
        if(mRateCache >= 0) {
            setPlaybackRate(mRateCache);
            mRateCache = -1;
        }

        mMediaPlayer.start();
        // This seeds the baseline that onUpdate compares against, so no position event fires right
        // at the start.
        mPositionCache = mMediaPlayer.getCurrentPosition();
    }

    /**
     * Events fire only when playback has moved more than 265 ms from the cached position, in
     * either direction. With a cache of 1000, a position of 1300 fires both events and resets the
     * cache to 1300, while a position of 1200 does nothing.
     */
    @Override
    public void onUpdate() {
        if(mIsReady && Math.abs(mMediaPlayer.getCurrentPosition() - mPositionCache) > 265) {
            if(mOnEventListener != null) {
                mOnEventListener.onEventListener(PlayerStates.PositionChanged, getPosition());
                mOnEventListener.onEventListener(PlayerStates.TimeChanged, getTime());
            }
            mPositionCache = mMediaPlayer.getCurrentPosition();
        }
    }

    /**
     * mIsReady stays true after completion, so time and position queries still reach the player.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mIsPlaying = false;
        if(mIsReady && mOnEventListener != null && !mIsError)
            mOnEventListener.onEventListener(PlayerStates.EndReached, null);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // -38 (invalid operation) is not reported to the listener
        if(mMediaPlayer != null && mOnEventListener != null && what != -38)
            mOnEventListener.onEventListener(PlayerStates.EncounteredError, null);
        // Returning false leaves the error unhandled, so the player then calls onCompletion.
        // Setting mIsError here makes that call skip EndReached.
        mIsError = true;
        return false;
    }

    /**
     * Info events change no state; returning false marks them as unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }
}
