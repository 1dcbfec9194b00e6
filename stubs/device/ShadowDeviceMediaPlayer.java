// Stand-in for the device's media decoder under Robolectric: a shadow of android.media.MediaPlayer
// that answers what Robolectric's ShadowMediaPlayer leaves empty (playback params, in-band tracks,
// video size, buffering updates). The host tells it what a media file holds through addTrack and
// setVideoSize. It is kept out of the plugin's jar.
package device;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.media.PlaybackParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    @RealObject private MediaPlayer realPlayer;
    private float speed = 1;
    private final List<TrackInfo> inbandTracks = new ArrayList<>();
    /** Track type to the chosen in-band track's index. */
    private final Map<Integer, Integer> selectedTracks = new HashMap<>();
    private int videoWidth, videoHeight;

    /** One in-band track of the media; type is a MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_*. */
    public void addTrack(int type, String language) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        inbandTracks.add(ReflectionHelpers.callConstructor(TrackInfo.class, from(int.class, type), from(MediaFormat.class, format)));
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void invokeBufferingUpdateListener(int percent) {
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(realPlayer, "mOnBufferingUpdateListener");
        if (listener != null)
            listener.onBufferingUpdate(realPlayer, percent);
    }

    @Implementation
    public PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed);
    }

    /**
     * Stores only the speed and never changes the player's state, unlike Android, where a nonzero
     * speed on a prepared player starts playback and zero pauses it.
     */
    @Implementation
    public void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
    }

    /** The in-band tracks in the order added, then the out-of-band ones that Android's code holds. */
    @Implementation
    protected TrackInfo[] getTrackInfo() {
        List<TrackInfo> tracks = new ArrayList<>(inbandTracks);
        tracks.addAll(Arrays.asList(reflector(MediaPlayerReflector.class, realPlayer).getTrackInfo()));
        return tracks.toArray(new TrackInfo[0]);
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index < inbandTracks.size())
            selectedTracks.put(inbandTracks.get(index).getTrackType(), index);
        else
            reflector(MediaPlayerReflector.class, realPlayer).selectTrack(index - inbandTracks.size());
    }

    /**
     * Reports only in-band tracks chosen through selectTrack here, with -1 otherwise; a timed-text
     * file track chosen through Android's own code is never reported.
     */
    @Implementation
    public int getSelectedTrack(int trackType) {
        Integer index = selectedTracks.get(trackType);
        return index == null ? -1 : index;
    }

    @Override
    @Implementation
    protected int getVideoWidth() {
        return videoWidth;
    }

    @Override
    @Implementation
    protected int getVideoHeight() {
        return videoHeight;
    }

    @ForType(MediaPlayer.class)
    interface MediaPlayerReflector {
        @Direct
        TrackInfo[] getTrackInfo();

        @Direct
        void selectTrack(int index);
    }
}
