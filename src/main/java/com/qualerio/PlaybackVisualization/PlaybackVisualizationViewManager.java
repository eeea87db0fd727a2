/*
 * Exposes PlaybackVisualizationView to React Native under the name PlaybackVisualizationView. Each
 * new view gets a GestureDetector driven by a PlaybackVisualizationGestureListener, plus a touch
 * listener that ends scrubbing on release-type actions and then gives every event to the detector.
 * Color props arrive as strings and are turned into color buffers by StringToColorBufferConverter
 * before they reach the view. The audio path is passed through unchanged. Three direct event names
 * are exported so JavaScript can register handlers for them.
 */
package com.qualerio.PlaybackVisualization;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.qualerio.StringToColorBufferConverter;

import java.util.Map;

public class PlaybackVisualizationViewManager extends SimpleViewManager<PlaybackVisualizationView> {

    //region PlaybackVisualizationManager <SimpleViewManager> : Static Variables
    // ----------------------------------
    // Required SimpleViewManager override
    // ----------------------------------

    // [REQUIRED] : Presents this class to React Native
    public static final String REACT_CLASS = "PlaybackVisualizationView";
    //endregion

    //region PlaybackVisualizationManager <SimpleViewManager> : Public Interface

    // ------------------------------------------------------
    // Required SimpleViewManager override
    // ------------------------------------------------------

    @Override
    public String getName() {
        // [REQUIRED] : Presents this class to React Native
        return REACT_CLASS;
    }

    // ----------------------------------
    // Required SimpleViewManager override
    // ----------------------------------
    @Override
    protected PlaybackVisualizationView createViewInstance(final ThemedReactContext reactContext) {

        final PlaybackVisualizationView playbackVisualizationView = new PlaybackVisualizationView(reactContext);
        // The listener keeps a reference to this view, so the detector's scroll and fling
        // callbacks act on the same view that received the touches.
        final GestureDetector gestureDetector = new GestureDetector(new PlaybackVisualizationGestureListener(playbackVisualizationView));

        playbackVisualizationView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An up, a cancel or an outside touch each counts as the end of a scrub. The
                // non-short-circuit | evaluates all three comparisons but gives the same result as
                // || would.
                boolean scrubbingEnded = (event.getAction() == MotionEvent.ACTION_UP) |
                        (event.getAction() == MotionEvent.ACTION_CANCEL) |
                        (event.getAction() == MotionEvent.ACTION_OUTSIDE);
                if (scrubbingEnded) {
                    // This runs before the detector sees the event, so scrubbing also ends on the
                    // up that finishes a fling.
                    playbackVisualizationView.endScrubbing();
                }
                // The detector's result becomes this listener's result. Because onDown returns
                // true, the down is consumed and the later events of the gesture keep arriving
                // here.
                return gestureDetector.onTouchEvent(event);
            }
        });
        return playbackVisualizationView;
    }

    // ----------------------------------------

    //region ReactProps
    @ReactProp(name = "strokeColor")
    public void setStrokeColor(PlaybackVisualizationView playbackVisualizationView, String strokeColor) {
        playbackVisualizationView.setStrokeColor(StringToColorBufferConverter.stringToColorBuffer(strokeColor));
    }

    @ReactProp(name = "backgroundColor")
    public void setBackgroundColor(PlaybackVisualizationView playbackVisualizationView, String color)
    {
        // This sets the renderer's background color, not the Android View background.
        playbackVisualizationView.setGlBackgroundColor(StringToColorBufferConverter.stringToColorBuffer(color));
    }

    @ReactProp(name = "audioFilePath")
    public void setAudioFilePath(PlaybackVisualizationView playbackVisualizationView, String filePath)
    {
        playbackVisualizationView.setFilePath(filePath);
    }

    @ReactProp(name = "positionIndicatorColor")
    public void setPositionIndicatorColor(PlaybackVisualizationView playbackVisualizationView, String positionIndicatorColor) {
        playbackVisualizationView.setPositionIndicatorColor(StringToColorBufferConverter.stringToColorBuffer(positionIndicatorColor));
    }

    @ReactProp(name = "windowColor")
    public void setWindowColor(PlaybackVisualizationView playbackVisualizationView, String windowColor) {
        // The converted color goes to both the GL clear color and the renderer.
        playbackVisualizationView.setWindowColor(StringToColorBufferConverter.stringToColorBuffer(windowColor));
    }

    //endregion

    //region Event Emitters
    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each entry maps an event name to its registrationName, which is the JavaScript prop that
        // receives that event. Here each prop has the same name as its event.
        return MapBuilder.of(
                "onInitializeAudioFailed", MapBuilder.of("registrationName", "onInitializeAudioFailed"),
                "onScrubbing", MapBuilder.of("registrationName", "onScrubbing"),
                "onScrubbingEnded", MapBuilder.of("registrationName", "onScrubbingEnded")
        );
    }
    //endregion

}
