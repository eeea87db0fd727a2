/*
 * Exercises the playback visualization package under Robolectric the way the JS side uses it. Each
 * test builds a context holding the package's native modules, with an EventLog as the event
 * receiver, generates WAV files in a temporary folder, creates the view through the view manager
 * and sets its props. Results are read from three places: the cache file written beside the audio,
 * the events logged in arrival order, and the position of the shared AudioPlayer. Touches, the
 * wait for the cache and fling runs come from PlaybackVisualizationExample, and the main looper is
 * idled by hand so that queued work such as seeks and fling steps actually runs.
 */
package com.qualerio;

import static com.qualerio.PlaybackVisualizationExample.awaitVisualization;
import static com.qualerio.PlaybackVisualizationExample.drag;
import static com.qualerio.PlaybackVisualizationExample.fling;
import static com.qualerio.PlaybackVisualizationExample.runFling;
import static com.qualerio.PlaybackVisualizationExample.setProps;
import static com.qualerio.PlaybackVisualizationExample.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodec;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.qualerio.AudioPlayer.AudioPlayerModule;
import com.qualerio.PlaybackVisualization.PlaybackVisualizationPackage;
import com.qualerio.PlaybackVisualization.PlaybackVisualizationView;
import com.qualerio.PlaybackVisualizationExample.EventLog;
import com.qualerio.media.WavMedia;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackVisualizationTest {
    /**
     * createView makes this the view's id, and the failure event must be addressed to it.
     */
    private static final int TAG = 5;
    /**
     * This is the exact point value the cache holds for a silent stretch, as asserted for the
     * second half of a generated file.
     */
    private static final float SILENCE = 327.66998f;

    /**
     * Each test gets its own folder, deleted afterwards, so a cache written beside one test's
     * audio is never read by another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so the package and the EventLog start empty every
     * time; printing is off to keep the output quiet.
     */
    private final PlaybackVisualizationPackage visualizationPackage = new PlaybackVisualizationPackage();
    private final EventLog events = new EventLog(false);
    private ThemedReactContext themedContext;
    private AudioPlayerModule audioPlayer;
    private ViewManager viewManager;

    /**
     * The themed context's base is a set-up Activity, so a view can be attached to a window and
     * removed from it. Modules looked up through the themed context come from the application
     * context that the example helper built.
     */
    @Before
    public void setUp() {
        themedContext = new ThemedReactContext(PlaybackVisualizationExample.createReactContext(visualizationPackage, events),
                Robolectric.buildActivity(Activity.class).setup().get());
        audioPlayer = themedContext.getNativeModule(AudioPlayerModule.class);
        // The view manager needs no context here; views get theirs from createView.
        viewManager = visualizationPackage.createViewManagers(null).get(0);
    }

    private String wav(int seconds) throws Exception {
        return wav(seconds, 1);
    }

    /** A 16-bit WAV at 8 kHz: a loud 440 Hz sine for the first half, silence after. */
    private String wav(int seconds, int channels) throws Exception {
        int rate = 8000;
        // Counts 16-bit values over all channels. For example, 12 s of stereo is 8000 * 12 * 2 =
        // 192000 values, which is 384000 data bytes.
        int samples = rate * seconds * channels;
        // A 44-byte header is followed by 2 bytes per value, little-endian as WAV requires.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8, that is 36 plus the data bytes. The 16-byte fmt
        // chunk holds PCM (format 1), a byte rate of 2 * rate * channels and a block size of 2 *
        // channels; the data chunk size comes last.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(2 * rate * channels).putShort((short) (2 * channels)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // i / channels is the frame index, so every channel of a frame gets the same value.
            // The first half of the values carries a sine of amplitude 20000; the rest are 0.
            wav.putShort((short) (i < samples / 2 ? 20000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate) : 0));
        }
        File file = folder.newFile();
        Files.write(file.toPath(), wav.array());
        // Every file is registered before use, as the example does for its input and the
        // missing-file test does for a path that is never written.
        WavMedia.register(file.getPath());
        return file.getPath();
    }

    /** As JS does: loads the file in the player, then creates the view with its props, and waits for the waveform. */
    private PlaybackVisualizationView show(String path) throws Exception {
        // The player is loaded before the view is made, in the same order JS uses.
        audioPlayer.load(path);
        PlaybackVisualizationView view = (PlaybackVisualizationView) viewManager.createView(TAG, themedContext);
        setProps(viewManager, view, path);
        // The returned duration is dropped. A failed load ends the wait early and appears instead
        // as onInitializeAudioFailed in the log.
        awaitVisualization(path, new int[1], events);
        return view;
    }

    private double lastScrubbingTime() {
        // Each event appends to both names and data, so the index of the last onScrubbing name
        // finds its map. With no onScrubbing logged, lastIndexOf gives -1 and get throws, so
        // callers check the count first.
        return (Double) events.data.get(events.names.lastIndexOf("onScrubbing")).get("currentTime");
    }

    private double playerPosition() {
        // Runs whatever is queued on the main looper, such as a pending seek, before the position
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return audioPlayer.player.currentPositionInSeconds();
    }

    @Test
    public void packageGivesViewManagerAndAudioPlayerModule() {
        assertEquals("PlaybackVisualizationView", viewManager.getName());
        List<NativeModule> modules = visualizationPackage.createNativeModules(null);
        // The AudioPlayer module comes first in the package's list, and creating it needs no
        // context.
        assertEquals("AudioPlayer", modules.get(0).getName());
        assertTrue(modules.get(0) instanceof AudioPlayerModule);
    }

    @Test
    public void createdViewEndsScrubbingOnCancelAndOutside() {
        PlaybackVisualizationView view = (PlaybackVisualizationView) viewManager.createView(TAG, themedContext);
        assertEquals(TAG, view.getId());
        // Cancel and outside each end scrubbing even on a view with no file and no earlier touch,
        // giving one onScrubbingEnded apiece and nothing else.
        touch(view, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 10);
        touch(view, SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 10);
        assertEquals(List.of("onScrubbingEnded", "onScrubbingEnded"), events.names);
    }

    @Test
    public void colourPropsGoThroughTheConverterAndTheFilePathStartsLoading() throws Exception {
        PlaybackVisualizationView view = (PlaybackVisualizationView) viewManager.createView(TAG, themedContext);
        for (String prop : List.of("strokeColor", "backgroundColor", "positionIndicatorColor", "windowColor")) {
            // Each colour prop is parsed as soon as it is set, and Color.parseColor's
            // IllegalArgumentException comes back as the cause of a cause of the thrown
            // RuntimeException.
            RuntimeException error = assertThrows(RuntimeException.class,
                    () -> viewManager.updateProperties(view, Map.of(prop, "not a colour")));
            assertTrue(error.getCause().getCause() instanceof IllegalArgumentException);
        }
        String path = wav(2);
        // The file path alone starts loading: no colours are set and the player never loaded this
        // file, yet the cache still appears with a duration of 2.0.
        viewManager.updateProperties(view, Map.of("audioFilePath", path));
        assertEquals(2.0, awaitVisualization(path, new int[1], events), 0);
    }

    @Test
    public void colourStringsBecomeRgbaBuffers() {
        // In "#4A90E2", 0x4A = 74, 0x90 = 144 and 0xE2 = 226, each over 255, and alpha is 1
        // because six digits carry none. In "#80FF0000" the first pair is alpha, 0x80 = 128.
        assertArrayEquals(new float[]{74f / 255f, 144f / 255f, 226f / 255f, 1f},
                StringToColorBufferConverter.stringToColorBuffer("#4A90E2"), 1e-6f);
        assertArrayEquals(new float[]{1f, 0f, 0f, 128f / 255f},
                StringToColorBufferConverter.stringToColorBuffer("#80FF0000"), 1e-6f);
    }

    /** Counts the decoders released, as a device frees its codec. */
    @Implements(MediaCodec.class)
    public static class ReleaseCountingMediaCodec extends ShadowMediaCodec {
        /**
         * The counter is static and shared by every shadow instance and every test, so each test
         * that uses it must reset it.
         */
        static final AtomicInteger released = new AtomicInteger();

        /**
         * Counts each decoder release in place of the native call.
         */
        @Implementation
        protected void native_release() {
            released.incrementAndGet();
        }
    }

    @Test
    @Config(shadows = ReleaseCountingMediaCodec.class)
    public void audioIsDecodedIntoPointsAndCached() throws Exception {
        ReleaseCountingMediaCodec.released.set(0);
        String path = wav(10);
        show(path);
        // Waits up to about a second, since the release can come after the cache is already
        // complete.
        for (int tries = 0; tries < 100 && ReleaseCountingMediaCodec.released.get() == 0; tries++) {
            Thread.sleep(10);
        }
        assertEquals(1, ReleaseCountingMediaCodec.released.get());
        // The cache holds a double duration, an int point count, then that many floats. For 10 s
        // that is 500 points, or 50 per second, matching 150 points for 3 s and 600 for 12 s
        // elsewhere.
        try (DataInputStream cache = new DataInputStream(new FileInputStream(path + "_visualization"))) {
            assertEquals(10.0, cache.readDouble(), 0);
            assertEquals(500, cache.readInt());
            float[] points = new float[500];
            for (int i = 0; i < points.length; i++) {
                points[i] = cache.readFloat();
            }
            // Points 0 to 249 cover the sine half and 250 to 499 the silent half. Point 248 must
            // stay within 10% of point 0, points 251 and 499 must equal SILENCE exactly, and the
            // points at the border are left unchecked.
            assertTrue(points[0] > 10 * SILENCE);
            assertEquals(points[0], points[248], points[0] / 10);
            assertEquals(SILENCE, points[251], 0);
            assertEquals(SILENCE, points[499], 0);
        }
        // Decoding and caching send no events to JS.
        assertEquals(Collections.emptyList(), events.names);
    }

    @Test
    public void stereoAudioGivesAsManyPointsAsMono() throws Exception {
        // Stereo gives 50 points per second of audio, the same as mono, not one point per channel
        // value: 12 s gives 600.
        assertEquals(600, showAndCountPoints(wav(12, 2), 12.0));
    }

    /**
     * Unlike show, this leaves the player alone, so only the view loads the file.
     */
    private int showAndCountPoints(String path, double seconds) throws Exception {
        int[] pointCount = new int[1];
        setProps(viewManager, viewManager.createView(TAG, themedContext), path);
        assertEquals(seconds, awaitVisualization(path, pointCount, events), 0);
        return pointCount[0];
    }

    @Test
    public void cacheOfTheWrongSizeIsIgnoredAndTheAudioDecodedAgain() throws Exception {
        String path = wav(3);
        // The header claims 150 points but 151 floats follow, making 616 bytes instead of 12 + 4 *
        // 150 = 612.
        try (DataOutputStream cache = new DataOutputStream(new FileOutputStream(path + "_visualization"))) {
            cache.writeDouble(3.0);
            cache.writeInt(150);
            for (int i = 0; i < 151; i++) {
                cache.writeFloat(1f);
            }
        }
        audioPlayer.load(path);
        // awaitVisualization accepts the file only when its length matches its header, so this
        // passes only after the cache has been rewritten with the 150 points that 3 s gives.
        assertEquals(150, showAndCountPoints(path, 3.0));
    }

    @Test
    public void secondLoadReadsTheCache() throws Exception {
        String path = wav(3);
        show(path);
        // The first show wrote the cache; with the audio now deleted, the second view can get its
        // waveform only from that cache.
        new File(path).delete();
        PlaybackVisualizationView view = show(path);
        // Scrolls again every 10 ms, for up to 5 s, until a scroll reports a nonzero time. The
        // count check comes first so that lastScrubbingTime never sees a log without onScrubbing.
        for (int tries = 0; tries < 500 && (events.count("onScrubbing") == 0 || lastScrubbingTime() == 0); tries++) {
            Thread.sleep(10);
            view.scrollVisualization(1000f);
        }
        // The reported time is the 3 s end of the file, a value known only from the cache.
        assertEquals(3.0, lastScrubbingTime(), 1e-6);
        assertEquals(0, events.count("onInitializeAudioFailed"));
    }

    @Test
    public void missingFileSendsInitializeAudioFailed() throws Exception {
        String path = new File(folder.getRoot(), "missing.wav").getPath();
        WavMedia.register(path);
        // No cache ever appears, so the wait returns as soon as the failure event is logged.
        show(path);
        assertEquals(List.of("onInitializeAudioFailed"), events.names);
        assertEquals(List.of(TAG), events.tags);
    }

    @Test
    public void drawnPositionFollowsThePlayerUnlessScrubbing() throws Exception {
        PlaybackVisualizationView view = show(wav(10));
        // The renderer is private, so it is fetched by reflection and its surface callbacks are
        // run by hand, with no GL objects, on a 1080 x 200 surface.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 200);

        audioPlayer.player.seek(4.0);
        playerPosition();
        // Drawing a frame reads the player's position, which the seek and the idle have put at 4
        // s.
        renderer.onDrawFrame(null);
        // A zero scroll starts scrubbing at the drawn position and reports that position.
        view.scrollVisualization(0f);
        assertEquals(4.0, lastScrubbingTime(), 1e-3);

        audioPlayer.player.seek(7.0);
        playerPosition();
        renderer.onDrawFrame(null);
        view.scrollVisualization(0f);
        // Scrubbing from the zero scroll has not ended, so the next frame keeps the drawn position
        // at 4 s although the player is at 7 s.
        assertEquals(4.0, lastScrubbingTime(), 1e-3);
    }

    @Test
    public void dragScrubsAndLiftSeeksThePlayer() throws Exception {
        PlaybackVisualizationView view = show(wav(10));
        drag(view, 600, 560, 520);
        // The down sends nothing, each move sends onScrubbing, and the lift sends
        // onScrubbingEnded.
        assertEquals(List.of("onScrubbing", "onScrubbing", "onScrubbingEnded"), events.names);
        // Starting from 0, moving left by 40 px gives 0.56 s and by 80 px gives 1.12 s, which is
        // 0.014 s per pixel on this 10 s file.
        assertEquals(0.56, (Double) events.data.get(0).get("currentTime"), 1e-3);
        assertEquals(1.12, lastScrubbingTime(), 1e-3);
        // On lift, the player is sought to the last scrubbed time.
        assertEquals(1.12, playerPosition(), 1e-3);
    }

    @Test
    public void scrubPositionIsKeptWithinTheWaveform() throws Exception {
        PlaybackVisualizationView view = show(wav(10));
        // Moving right from 0 would give a negative time, so the time is held at 0.
        drag(view, 100, 3000);
        assertEquals(0.0, lastScrubbingTime(), 0);
        // From 0, moving 2900 px left would give 40.6 s at 0.014 s per pixel, so the time is held
        // at the 10 s end and the player seeks there.
        drag(view, 3000, 100);
        assertEquals(10.0, lastScrubbingTime(), 1e-6);
        assertEquals(10.0, playerPosition(), 1e-3);
    }

    @Test
    public void flingGoesOnWithDecayingSpeedAndEndsWithASeek() throws Exception {
        PlaybackVisualizationView view = show(wav(60));
        // A swipe left at about 1200 px/s; the 60 s file leaves room for the fling to run.
        fling(view, -1);
        // Events before this index come from the touches; the rest come from the fling after the
        // lift.
        int flingStart = events.names.size();
        double liftTime = lastScrubbingTime();
        long start = System.currentTimeMillis();
        runFling(events);
        long elapsed = System.currentTimeMillis() - start;

        List<String> flingEvents = events.names.subList(flingStart, events.names.size());
        int scrubbingEvents = Collections.frequency(flingEvents, "onScrubbing");
        // The fling reports at least twice and at most once per 100 ms of wall time plus one, so
        // its updates are spaced out instead of being sent on every step.
        assertTrue(scrubbingEvents >= 2 && scrubbingEvents <= elapsed / 100 + 1);
        assertEquals("onScrubbingEnded", flingEvents.get(flingEvents.size() - 1));
        // The fling carried the position more than 5 s past the lift time, and the player was
        // sought no earlier than the last reported time.
        assertTrue(playerPosition() > liftTime + 5);
        assertTrue(playerPosition() >= lastScrubbingTime() - 1e-3);
    }

    @Test
    public void slowFlingDoesNothing() throws Exception {
        PlaybackVisualizationView view = show(wav(60));
        // At 0.4 times the speed, about 480 px/s, the lift starts no fling: two seconds of looper
        // time add no events.
        fling(view, -0.4f);
        List<String> atLift = List.copyOf(events.names);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(atLift, events.names);
    }

    @Test
    public void dragDuringFlingCancelsItAndLiftSeeks() throws Exception {
        PlaybackVisualizationView view = show(wav(60));
        fling(view, -1);
        // Lets a few fling steps run before the drag begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(90));
        drag(view, 600, 560, 520);
        assertEquals("onScrubbingEnded", events.names.get(events.names.size() - 1));
        double draggedTo = lastScrubbingTime();
        // The drag's lift seeks the player to where the drag left it, not to where the fling had
        // got to.
        assertEquals(draggedTo, playerPosition(), 1e-3);

        int eventCount = events.names.size();
        // Two more seconds of looper time bring no events, so the drag stopped the fling for good.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(eventCount, events.names.size());
    }

    @Test
    public void detachingTheViewStopsLoading() throws Exception {
        // 600 s of audio is 9.6 MB of samples, so loading is still under way when the view is
        // removed.
        String path = wav(600);
        // setUp made the themed context's base an Activity.
        Activity activity = (Activity) themedContext.getBaseContext();
        PlaybackVisualizationView view = (PlaybackVisualizationView) viewManager.createView(TAG, themedContext);
        activity.setContentView(view);
        // A view removed before it was given a file has nothing to stop.
        ((ViewGroup) view.getParent()).removeView(view);
        // The view is attached again so that the second removal happens while a file is loading.
        activity.setContentView(view);
        audioPlayer.load(path);
        setProps(viewManager, view, path);
        ((ViewGroup) view.getParent()).removeView(view);
        Thread.sleep(2000);
        // Removing the view stopped the loading before any cache was written.
        assertFalse(new File(path + "_visualization").exists());
    }

    @Test
    public void exportsTheThreeEvents() {
        Map<?, ?> constants = viewManager.getExportedCustomDirectEventTypeConstants();
        for (String event : List.of("onInitializeAudioFailed", "onScrubbing", "onScrubbingEnded")) {
            // Exactly three direct events are exported, each registered under its own name.
            assertEquals(Map.of("registrationName", event), constants.get(event));
        }
        assertEquals(3, constants.size());
    }

    @Test
    public void playerPlaysTheLoadedFileAndSeeks() throws Exception {
        audioPlayer.load(wav(3));
        assertEquals(3.0, audioPlayer.player.getDuration(), 1e-3);
        audioPlayer.play();
        // The player's position follows the looper's clock, so 500 ms of idling moves it to 0.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0.5, audioPlayer.player.currentPositionInSeconds(), 1e-3);
        audioPlayer.player.seek(2.0);
        // The seek takes effect once queued work has run, which playerPosition makes happen.
        assertEquals(2.0, playerPosition(), 1e-3);
    }
}
