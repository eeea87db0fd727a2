package com.qualerio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.qualerio.AudioPlayer.AudioPlayerModule;
import com.qualerio.EnvironmentVariableManager.EnvironmentVariableManager;
import com.qualerio.PlaybackVisualization.PlaybackVisualizationPackage;
import com.qualerio.media.WavMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: plays the React Native app's part for the WAV file given as -Daudio=PATH, under
 * Robolectric (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackVisualizationExample {
    static final int VIEW_TAG = 1;

    @Test
    public void run() throws Exception {
        String path = System.getProperty("audio", "audio.wav");
        WavMedia.register(path);

        PlaybackVisualizationPackage visualizationPackage = new PlaybackVisualizationPackage();
        EventLog events = new EventLog(true);
        ReactApplicationContext reactContext = createReactContext(visualizationPackage, events);

        AudioPlayerModule audioPlayer = reactContext.getNativeModule(AudioPlayerModule.class);
        audioPlayer.load(path);
        audioPlayer.play();

        ViewManager viewManager = visualizationPackage.createViewManagers(reactContext).get(0);
        View view = viewManager.createView(VIEW_TAG, new ThemedReactContext(reactContext, reactContext));
        setProps(viewManager, view, path);

        int[] pointCount = new int[1];
        double duration = awaitVisualization(path, pointCount, events);
        if (duration < 0) {
            System.out.println("no waveform for " + path);
            return;
        }
        System.out.println("waveform: " + pointCount[0] + " points, " + duration + " s");

        System.out.println("drag and lift:");
        drag(view, 600, 560, 520);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("player at " + audioPlayer.player.currentPositionInSeconds() + " s");

        System.out.println("fling:");
        fling(view, -1.25f);
        runFling(events);
        System.out.println("player at " + audioPlayer.player.currentPositionInSeconds() + " s");

        EnvironmentVariableManager environment = EnvironmentVariableManager.getInstance();
        System.out.println("ENV=" + environment.getValueForKey("ENV")
                + " REV_API_ENDPOINT=" + environment.getValueForKey("REV_API_ENDPOINT"));
    }

    /** The host's part: a context holding the package's native modules and the JS event receiver. */
    static ReactApplicationContext createReactContext(PlaybackVisualizationPackage visualizationPackage, RCTEventEmitter receiver) {
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.addNativeModules(visualizationPackage.createNativeModules(reactContext));
        reactContext.setJSModule(RCTEventEmitter.class, receiver);
        return reactContext;
    }

    /** Sets the five props as JS does: the colours first, then the audio file. */
    static void setProps(ViewManager viewManager, View view, String path) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("strokeColor", "#FFFFFF");
        props.put("backgroundColor", "#4A90E2");
        props.put("positionIndicatorColor", "#F5A623");
        props.put("windowColor", "#1B2A3A");
        props.put("audioFilePath", path);
        viewManager.updateProperties(view, props);
    }

    /**
     * Waits until the cache file beside the audio is whole and gives its duration, with its point
     * count in pointCount[0]; -1 if loading failed or no cache is there within 10 s.
     */
    static double awaitVisualization(String path, int[] pointCount, EventLog events) throws IOException, InterruptedException {
        File cache = new File(path + "_visualization");
        for (int tries = 0; tries < 1000 && events.count("onInitializeAudioFailed") == 0; tries++, Thread.sleep(10)) {
            if (cache.length() < 12) {
                continue;
            }
            try (DataInputStream in = new DataInputStream(new FileInputStream(cache))) {
                double duration = in.readDouble();
                pointCount[0] = in.readInt();
                if (cache.length() == 12 + 4L * pointCount[0]) {
                    return duration;
                }
            }
        }
        return -1;
    }

    /** A drag through the given x positions, 100 ms apart, lifted after a pause. */
    static void drag(View view, float... xs) {
        long start = SystemClock.uptimeMillis();
        touch(view, start, MotionEvent.ACTION_DOWN, xs[0]);
        for (int i = 1; i < xs.length; i++) {
            touch(view, start + 100 * i, MotionEvent.ACTION_MOVE, xs[i]);
        }
        touch(view, start + 100 * xs.length + 1000, MotionEvent.ACTION_UP, xs[xs.length - 1]);
    }

    /** A quick swipe of 12 px every 10 ms, about 1200 px/s, times the given factor (negative: to the left). */
    static void fling(View view, float speedFactor) {
        long start = SystemClock.uptimeMillis();
        touch(view, start, MotionEvent.ACTION_DOWN, 1000);
        touch(view, start + 10, MotionEvent.ACTION_MOVE, 1000 + 12 * speedFactor);
        touch(view, start + 20, MotionEvent.ACTION_MOVE, 1000 + 24 * speedFactor);
        touch(view, start + 20, MotionEvent.ACTION_UP, 1000 + 24 * speedFactor);
    }

    static void touch(View view, long time, int action, float x) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper as time goes, in 30 ms steps, until the fling has ended scrubbing. */
    static void runFling(EventLog events) throws InterruptedException {
        int ended = events.count("onScrubbingEnded");
        for (int steps = 0; steps < 300 && events.count("onScrubbingEnded") == ended; steps++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }

    /** The JS side's event receiver: keeps the events it is sent, and prints them if asked to. */
    static class EventLog implements RCTEventEmitter {
        final List<Integer> tags = new CopyOnWriteArrayList<>();
        final List<String> names = new CopyOnWriteArrayList<>();
        final List<WritableMap> data = new CopyOnWriteArrayList<>();
        private final boolean print;

        EventLog(boolean print) {
            this.print = print;
        }

        @Override
        public void receiveEvent(int targetTag, String eventName, WritableMap event) {
            if (print) {
                System.out.println("event " + eventName + " to view " + targetTag + (event == null ? "" : " " + event));
            }
            tags.add(targetTag);
            data.add(event == null ? new WritableMap() : event);
            names.add(eventName);
        }

        int count(String eventName) {
            return Collections.frequency(names, eventName);
        }
    }
}
