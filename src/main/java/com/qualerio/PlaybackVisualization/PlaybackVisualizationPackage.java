/*
 * Registers native parts with React Native. createNativeModules supplies one AudioPlayerModule
 * built with the application context, and createViewManagers supplies one
 * PlaybackVisualizationViewManager. Each call returns new instances in a new list.
 */
package com.qualerio.PlaybackVisualization;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.qualerio.AudioPlayer.AudioPlayerModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaybackVisualizationPackage implements ReactPackage {

    //region PlaybackVisualizationPackage <ReactPackage> : Public Interface
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AudioPlayerModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(new PlaybackVisualizationViewManager());
    }

    //endregion

}
