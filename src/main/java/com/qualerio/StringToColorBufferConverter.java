package com.qualerio;

import android.graphics.Color;

public class StringToColorBufferConverter {

    // Turns a colour string such as "#4A90E2" into the RGBA floats, each in 0..1, that GL takes.
    public static float[] stringToColorBuffer(String colorString)
    {
        int color = Color.parseColor(colorString);
        return new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f};
    }
}
