/*
 * Plays a clip the way a Unity game would, under Robolectric. It gives UnityPlayer an activity and
 * tells the shadow media player what the decoder finds, then drives MediaPlayerNative through the
 * calls a script makes. Time moves only through frames, which advance the main looper by 16 ms and
 * then call onUpdate. Preparation, seeks and end of playback therefore happen only while frames
 * run, and each answer is printed right after the frames it depends on.
 */
package qualetec.universalmediaplayer;

import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import device.ShadowDeviceMediaPlayer;
import qualetec.universalmediaplayer.core.MediaPlayerBase;
import qualetec.universalmediaplayer.nativeplayer.MediaPlayerNative;

/**
 * Does a Unity script's part: plays the bundled StreamingAssets clip through the plugin and prints
 * each event and what each call answers. Run with: mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static void show(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    /** Runs the given number of 60 fps frames, calling onUpdate once a frame as a script's Update() does. */
    private static void frames(MediaPlayerBase player, int count) {
        // Advancing the looper first lets posted callbacks and the shadow's clock move before
        // onUpdate reads them, as a frame would on a device.
        for (int i = 0; i < count; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            player.onUpdate();
        }
    }

    @Test
    public void playStreamingAsset() {
        // Set before the data source because the plugin reads this activity to open a
        // StreamingAssets file.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // What the device's decoder finds in the clip: 3 s, 1280x720, two audio tracks and a text track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 100));
        // Runs for each MediaPlayer the plugin creates; the cast holds because the project's
        // shadow stands in for MediaPlayer here.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ShadowDeviceMediaPlayer device = (ShadowDeviceMediaPlayer) shadow;
            device.setVideoSize(1280, 720);
            // Tracks are indexed in the order added: video 0, audio 1 and 2, text 3, so audio ids
            // are 1 and 2 and the subtitle id is 3.
            device.addTrack(MEDIA_TRACK_TYPE_VIDEO, "und");
            device.addTrack(MEDIA_TRACK_TYPE_AUDIO, "eng");
            device.addTrack(MEDIA_TRACK_TYPE_AUDIO, "fra");
            device.addTrack(MEDIA_TRACK_TYPE_TIMEDTEXT, "eng");
        });

        MediaPlayerBase player = new MediaPlayerNative();
        player.setVideoSurface(new Surface(new SurfaceTexture(1)));
        player.setOnEventListener((state, arg) -> System.out.println("event " + state + (arg == null ? "" : " " + arg)));
        player.setDataSource(Uri.parse("jar:file:///data/app/com.example.game/base.apk!/assets/clip.mp4"));
        // Volume and rate set before play are kept and applied once the clip is prepared, as the
        // native tests check.
        player.setVolume(80);
        player.setPlaybackRate(1.25f);
        show("play()", player.play());
        // 30 frames are 480 ms, well past the 100 ms preparation, so the player is ready and
        // playing when the following lines ask.
        frames(player, 30);
        show("isReady()", player.isReady());
        show("isPlaying()", player.isPlaying());
        show("duration()", player.duration());
        show("getVolume()", player.getVolume());
        show("getPlaybackRate()", player.getPlaybackRate());
        show("video size", player.getVideoWidth() + "x" + player.getVideoHeight());

        player.pause();
        // Ten frames (160 ms) pass while paused, so the printed time shows whether the clock stood
        // still.
        frames(player, 10);
        show("getTime() while paused", player.getTime());
        player.play();
        player.setTime(2000);
        // One frame lets the posted seek finish; the native tests show the time reading 0 until
        // the looper runs.
        frames(player, 1);
        show("getTime() after setTime(2000)", player.getTime());
        // Position is time over duration, so this prints about 2000/3000, near 0.67.
        show("getPosition()", player.getPosition());

        for (int i = 0; i < player.getAudioTracksLength(); i++)
            show("audio track " + i, "id " + player.getAudioTrackId(i) + ", " + player.getAudioTrackName(i));
        for (int i = 0; i < player.getSpuTracksLength(); i++)
            show("subtitle track " + i, "id " + player.getSpuTrackId(i) + ", " + player.getSpuTrackName(i));
        show("getAudioTrack()", player.getAudioTrack());
        // Passes id 2, the second audio track, not index 1.
        player.setAudioTrack(player.getAudioTrackId(1));
        show("getAudioTrack() after choosing the second", player.getAudioTrack());
        player.setSpuTrack(player.getSpuTrackId(0));
        show("getSpuTrack()", player.getSpuTrack());

        // 70 frames are 1120 ms, which takes playback from about 2000 ms past the 3000 ms end, so
        // EndReached fires before stop.
        frames(player, 70);
        player.stop();
        player.release();
        show("isReleased()", player.isReleased());
    }
}
