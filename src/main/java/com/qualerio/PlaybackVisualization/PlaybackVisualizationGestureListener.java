/*
 * Turns touch gestures on a PlaybackVisualizationView into scroll and fling calls on that view,
 * for use by a GestureDetector. Horizontal scroll distance is passed on unchanged, and a fling is
 * passed on only when its horizontal speed is high enough. Vertical motion is ignored.
 */
package com.qualerio.PlaybackVisualization;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PlaybackVisualizationGestureListener extends GestureDetector.SimpleOnGestureListener {
    //region PlaybackVisualizationGestureListener: Member variables

    private PlaybackVisualizationView view;

    //endregion

    //region PlaybackVisualizationGestureListener: Public

    //region PlaybackVisualizationGestureListener: Initialization

    public PlaybackVisualizationGestureListener(PlaybackVisualizationView startingView)
    {
        super();
        view = startingView;
    }

    //endregion

    //endregion

    //region PlaybackVisualizationGestureListener: Gesture Detection

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true here claims the down event, which GestureDetector needs in order to go on
        // reporting scroll and fling for the gesture.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        view.scrollVisualization(distanceX);
        return true;
    }

    /**
     * The absolute horizontal velocity is compared with this value, in the detector's pixels per
     * second, so flings count in both directions: -1200 passes and 800 does not.
     */
    private final int MINIMUM_POINTS_PER_SECOND_TO_ACTIVATE_FLINGING = 1000;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) >= MINIMUM_POINTS_PER_SECOND_TO_ACTIVATE_FLINGING) {
            view.flingVisualization(velocityX);
        }
        // A slow fling is still reported as handled, so nothing else acts on it.
        return true;
    }

    //endregion
}
