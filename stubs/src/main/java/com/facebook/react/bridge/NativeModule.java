// Stand-in for React Native's NativeModule: React Native can't run here (see README).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
