// Stand-in for React Native's WritableMap: a plain map whose contents the JS side's receiver reads.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableMap extends HashMap<String, Object> {
    public void putDouble(String key, double value) {
        put(key, value);
    }
}
