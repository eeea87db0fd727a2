// Stand-in for React Native's Arguments: React Native can't run here (see README).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
