/*
 * An OpenGL ES 2.0 surface view that hands all drawing and scrubbing work to a
 * PlaybackVisualizationRenderer created in its constructor. Property setters called by the view
 * manager, and scroll and fling calls from the gesture listener, are passed straight on to the
 * renderer. setWindowColor also sets the GL clear color. When the view is detached, the renderer
 * is told to invalidate its loading thread.
 */
package com.qualerio.PlaybackVisualization;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.facebook.react.bridge.ReactContext;

public class PlaybackVisualizationView extends GLSurfaceView
{
    static final int OPEN_GL_VERSION = 2;
    private PlaybackVisualizationRenderer renderer;

    public PlaybackVisualizationView(ReactContext reactContext)
    {
        super(reactContext);
        final float displayDensity = getResources().getDisplayMetrics().density;
        final float visualizationScale = 1.25f;
        // The renderer scale is 1.25 times the screen density, so a density of 3.0 gives 3.75.
        renderer = new PlaybackVisualizationRenderer(visualizationScale * displayDensity, reactContext);
        // GLSurfaceView requires the client version to be set before setRenderer is called.
        setEGLContextClientVersion(OPEN_GL_VERSION);
        setRenderer(renderer);
        // Continuous mode redraws every frame, so renderer state changed by setters and gestures
        // shows up without any explicit request to render.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void setStrokeColor(float[] color) {
        renderer.setStrokeColor(color);
    }

    public void setGlBackgroundColor(float[] color) {
        renderer.setBackgroundColor(color);
    }

    public void setFilePath(String path) {
        // The view id is handed over first, so the renderer already has it when the path arrives.
        renderer.setViewId(getId());
        renderer.setFilePath(path);
    }

    public void setPositionIndicatorColor(float[] color) {
        renderer.setPositionIndicatorColor(color);
    }

    public void setWindowColor(float[] color) {
        GLES20.glClearColor(color[0], color[1], color[2], color[3]);
        renderer.setWindowColor(color);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.invalidateLoadingThread();
    }

    public void scrollVisualization(float distanceX) {
        renderer.scrollVisualization(distanceX);
    }

    public void flingVisualization(float velocityX) {
        renderer.flingVisualization(velocityX);
    }

    public void endScrubbing() {
        renderer.endScrubbing();
    }
}
