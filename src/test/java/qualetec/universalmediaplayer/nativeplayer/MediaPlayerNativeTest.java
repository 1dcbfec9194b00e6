/*
 * Checks MediaPlayerNative against Robolectric's media player shadow. Each test gets a fresh
 * player whose surface, data source and listener are already set, plus a shared MediaInfo and a
 * record of every shadow device created. Time passes only through run, which advances the main
 * looper. Preparation (100 ms), posted seeks and the playback clock move there, so each assertion
 * checks the state before or after a step the looper has run.
 */
package qualetec.universalmediaplayer.nativeplayer;

import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import device.ShadowDeviceMediaPlayer;
import qualetec.universalmediaplayer.core.MediaPlayerBase;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerNativeTest {
    /**
     * A plain file path; it reaches the device unchanged as DataSource.toDataSource(PATH).
     */
    private static final String PATH = "/sdcard/movie.mp4";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 10000 ms long and prepared 100 ms after opening; every device in a test shares this object,
     * so changes made to it apply to the next playback.
     */
    private final MediaInfo media = new MediaInfo(10000, 100);
    private final List<String> events = new ArrayList<>();
    /**
     * Filled in creation order; device() takes the last, which after a stop and reopen is the new
     * MediaPlayer.
     */
    private final List<ShadowDeviceMediaPlayer> devices = new ArrayList<>();
    private final MediaPlayerBase player = new MediaPlayerNative();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        // Track indexes: video 0, audio "eng" 1, text "fra" 2, audio "deu" 3, so audio ids are 1
        // and 3 and the text id is 2.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ShadowDeviceMediaPlayer device = (ShadowDeviceMediaPlayer) shadow;
            device.addTrack(MEDIA_TRACK_TYPE_VIDEO, "und");
            device.addTrack(MEDIA_TRACK_TYPE_AUDIO, "eng");
            device.addTrack(MEDIA_TRACK_TYPE_TIMEDTEXT, "fra");
            device.addTrack(MEDIA_TRACK_TYPE_AUDIO, "deu");
            device.setVideoSize(640, 360);
            devices.add(device);
        });
        player.setVideoSurface(new Surface(new SurfaceTexture(1)));
        player.setDataSource(Uri.parse(PATH));
        player.setOnEventListener((state, arg) -> events.add(arg == null ? state.name() : state + " " + arg));
    }

    private static void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void open() {
        player.play();
        // 100 ms equals the preparation delay, so after this the player is prepared and started.
        run(100);
    }

    private ShadowDeviceMediaPlayer device() {
        return devices.get(devices.size() - 1);
    }

    @Test
    public void playOpensThenStartsWhenPrepared() {
        player.play();
        // Opening is sent at once, before any looper time, and duration stays 0 until preparation.
        assertEquals(Arrays.asList("Opening"), events);
        assertFalse(player.isReady());
        assertEquals(0, player.duration());
        run(100);
        assertTrue(player.isReady());
        assertTrue(player.isPlaying());
        assertEquals(State.STARTED, device().getState());
        assertEquals(DataSource.toDataSource(PATH), device().getDataSource());
        assertEquals(10000, player.duration());
        run(1000);
        // One second of STARTED playback reads as 1000 ms.
        assertEquals(1000, player.getTime());
    }

    @Test
    public void aPathThatCannotBeOpenedIsReportedAndTriedAgain() {
        // The shadow throws this from setDataSource for that path, so play fails with only
        // EncounteredError and no Opening.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new FileNotFoundException());
        player.setDataSource(Uri.parse("/sdcard/missing.mp4"));
        assertFalse(player.play());
        assertEquals(Arrays.asList("EncounteredError"), events);
        // After a failed open the same player accepts a new source and plays.
        player.setDataSource(Uri.parse(PATH));
        open();
        assertTrue(player.isPlaying());
    }

    @Test
    public void pauseAndResume() {
        // Pausing before anything is open sends no event.
        player.pause();
        open();
        player.pause();
        assertFalse(player.isPlaying());
        assertEquals(State.PAUSED, device().getState());
        player.play();
        assertTrue(player.isPlaying());
        assertEquals(State.STARTED, device().getState());
        // Resuming after a pause adds no event of its own.
        assertEquals(Arrays.asList("Opening", "Paused"), events);
    }

    @Test
    public void stopReleasesThePlayerAndClearsWhatWasPending() {
        // Stop with nothing open still sends Stopped, as the first entry of the expected list
        // shows.
        player.stop();
        open();
        player.setAudioTrack(3);
        player.setVolume(30);
        player.stop();
        assertEquals(State.END, device().getState());
        assertFalse(player.isReady());
        assertFalse(player.isPlaying());
        // A rate set while stopped is dropped by the next stop, so the reopened player runs at 1.
        player.setPlaybackRate(2);
        player.stop();
        open();
        // Only two devices: the stops and the pause create none, and each open after a stop
        // creates a new one.
        assertEquals(2, devices.size());
        // Volume outlives stop and is applied to the new device (30 becomes 0.3), while the chosen
        // audio track falls back to the first audio id, 1.
        assertEquals(0.3f, device().getLeftVolume(), 0);
        assertEquals(30, player.getVolume());
        assertEquals(1, player.getPlaybackRate(), 0);
        assertEquals(1, player.getAudioTrack());
        assertEquals(Arrays.asList("Stopped", "Opening", "Stopped", "Stopped", "Opening"), events);
    }

    @Test
    public void release() {
        open();
        player.release();
        assertTrue(player.isReleased());
        assertEquals(State.END, device().getState());
        assertEquals("Stopped", events.get(events.size() - 1));
    }

    @Test
    public void seekAndClockWaitForPreparation() {
        player.play();
        // Seeks made before preparation are dropped: time is still 0 even after the 100 ms run.
        player.setTime(5000);
        player.setPosition(0.5f);
        assertEquals(0, player.getTime());
        assertEquals(0, player.getPosition(), 0);
        run(100);
        assertEquals(0, player.getTime());
        player.setTime(5000);
        // run(0) runs the posted seek without advancing the clock, so the time reads exactly 5000.
        run(0);
        assertEquals(5000, player.getTime());
        player.setPosition(0.25f);
        run(0);
        // Position 0.25 of the 10000 ms clip seeks to 2500 ms.
        assertEquals(2500, player.getTime());
        assertEquals(0.25f, player.getPosition(), 0);
        assertTrue(player.isSeekable());
    }

    @Test
    public void volumeAndRateSetBeforeOpeningAreAppliedWhenPrepared() {
        player.setVolume(40);
        player.setPlaybackRate(1.5f);
        player.play();
        // The rate reads 1 until preparation applies the pending 1.5.
        assertEquals(1, player.getPlaybackRate(), 0);
        run(100);
        // Volume 40 on the 0 to 100 scale reaches the device as 0.4 on both channels.
        assertEquals(0.4f, device().getLeftVolume(), 0);
        assertEquals(40, player.getVolume());
        assertEquals(1.5f, player.getPlaybackRate(), 0);
        // Once prepared, volume and rate go to the device at once; 80 becomes 0.8 and the speed
        // becomes 2.
        player.setVolume(80);
        player.setPlaybackRate(2);
        assertEquals(0.8f, device().getRightVolume(), 0);
        assertEquals(2, device().getPlaybackParams().getSpeed(), 0);
    }

    @Test
    public void audioAndTimedTextTracks() {
        // No tracks are listed until the player is prepared.
        assertEquals(0, player.getAudioTracksLength());
        open();
        assertEquals(2, player.getAudioTracksLength());
        assertEquals(3, player.getAudioTrackId(1));
        assertEquals("deu", player.getAudioTrackName(1));
        // Before any choice the first audio id, 1, is reported.
        assertEquals(1, player.getAudioTrack());
        player.setAudioTrack(3);
        assertEquals(3, device().getSelectedTrack(MEDIA_TRACK_TYPE_AUDIO));
        assertEquals(3, player.getAudioTrack());
        assertEquals(4, player.getAudioTrackId(2));
        assertEquals("", player.getAudioTrackName(2));
        // Id 4 has no audio track, so the choice stays at 3.
        player.setAudioTrack(4);
        assertEquals(3, player.getAudioTrack());

        assertEquals(1, player.getSpuTracksLength());
        assertEquals(2, player.getSpuTrackId(0));
        assertEquals("fra", player.getSpuTrackName(0));
        // The only text track is reported as chosen before setSpuTrack is called.
        assertEquals(2, player.getSpuTrack());
        player.setSpuTrack(2);
        assertEquals(2, device().getSelectedTrack(MEDIA_TRACK_TYPE_TIMEDTEXT));
    }

    @Test
    public void subtitleFileAddsATimedTextTrack() throws Exception {
        File srt = folder.newFile("movie.srt");
        Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n");
        // False before preparation; after it, the file is added as a track after the four in-band
        // ones, so its id is 4.
        assertFalse(player.setSubtitleFile(srt.getPath()));
        open();
        assertTrue(player.setSubtitleFile(srt.getPath()));
        assertEquals(2, player.getSpuTracksLength());
        assertEquals(4, player.getSpuTrackId(1));
        // A file that does not exist gives false.
        assertFalse(player.setSubtitleFile(new File(folder.getRoot(), "missing.srt").getPath()));
    }

    @Test
    public void videoSize() {
        player.play();
        // Width and height are 0 until preparation.
        assertEquals(0, player.getVideoWidth());
        run(100);
        assertEquals(640, player.getVideoWidth());
        assertEquals(360, player.getVideoHeight());
    }

    @Test
    public void eventsReachTheGame() {
        open();
        // The buffering percent 40 reaches the game as a Float, 40.0.
        device().invokeBufferingUpdateListener(40);
        run(200);
        player.onUpdate();
        assertEquals(Arrays.asList("Opening", "Buffering 40.0"), events);
        run(100);
        player.onUpdate();
        player.onUpdate();
        run(10000);
        // 300 ms of playback into 10000 ms gives position 300/10000 = 0.03; EndReached arrives
        // during the long run with no onUpdate, and the player then stops playing.
        assertEquals(Arrays.asList("Opening", "Buffering 40.0", "PositionChanged 0.03", "TimeChanged 300", "EndReached"), events);
        assertFalse(player.isPlaying());
    }

    @Test
    public void noEndReachedAfterAnErrorAndNoReportOfMinus38() {
        // Makes the shadow raise error 1 500 ms into playback.
        media.scheduleErrorAtOffset(500, 1, 0);
        open();
        run(1000);
        // Android calls the completion listener after an error that onError does not handle; the
        // list shows no EndReached follows, and a -38 error adds no second event.
        device().invokeErrorListener(-38, 0);
        assertEquals(Arrays.asList("Opening", "EncounteredError"), events);
    }

    @Test
    public void streamingAssetIsOpenedThroughItsFileDescriptor() {
        // Without this activity the plugin cannot open StreamingAssets.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        player.setDataSource(Uri.parse("jar:file:///data/app/game/base.apk!/assets/clip.mp4"));
        player.play();
        // An asset the activity can open reaches the device through something other than its bare
        // name.
        assertNotEquals(DataSource.toDataSource("clip.mp4"), device().getDataSource());
        player.stop();
        player.setDataSource(Uri.parse("jar:file:///data/app/game/base.apk!/assets/missing.mp4"));
        player.play();
        // An asset that cannot be opened is passed on as its bare name, the part after
        // "!/assets/".
        assertEquals(DataSource.toDataSource("missing.mp4"), device().getDataSource());
    }
}
