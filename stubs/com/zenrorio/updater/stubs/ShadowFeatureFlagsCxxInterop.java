/*
 * Stand-in for React Native's native boundary (Robolectric shadow): naming the JNI feature-flag
 * class makes Robolectric instrument it, so its native calls return defaults.
 */
package com.zenrorio.updater.stubs;

import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop")
public class ShadowFeatureFlagsCxxInterop {}
