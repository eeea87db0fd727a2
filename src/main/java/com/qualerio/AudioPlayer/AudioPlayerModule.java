/*
 * Exposes one AudioPlayer to JS under the name "AudioPlayer". JS may call load and play, and each
 * passes straight to that player.
 */
package com.qualerio.AudioPlayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class AudioPlayerModule extends ReactContextBaseJavaModule {

    // Shared with the visualization renderers, which read its position and seek it.
    public final AudioPlayer player = new AudioPlayer();

    public AudioPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AudioPlayer";
    }

    @ReactMethod
    public void load(String filePath) {
        try {
            player.load(filePath);
        } catch (IOException e) {
            // A failed load is sent to RaygunClient instead of being thrown to JS, and the player
            // keeps whatever file it had loaded before.
            RaygunClient.send(e);
        }
    }

    @ReactMethod
    public void play() {
        player.play();
    }
}
