/*
 * Stand-in for React Native's native boundary (Robolectric shadow): SoLoader cannot load .so files
 * on a JVM, so init and loadLibrary do nothing.
 */
package com.zenrorio.updater.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {}

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  protected static void init(Context context, int flags) {}

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }
}
