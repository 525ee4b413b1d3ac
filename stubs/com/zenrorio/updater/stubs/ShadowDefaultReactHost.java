/*
 * Stand-in for React Native's native boundary (Robolectric shadow): the real host starts Hermes,
 * which cannot run on a JVM. It keeps the package list the app hands it and returns a ReactHost
 * stand-in that carries that list.
 */
package com.zenrorio.updater.stubs;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.runtime.BindingsInstaller;
import com.facebook.react.runtime.JSRuntimeFactory;
import java.lang.reflect.Proxy;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultReactHost.class)
public class ShadowDefaultReactHost {
  /** A ReactHost that only holds its packages; every ReactHost call throws. */
  public interface StandInReactHost extends ReactHost {
    List<ReactPackage> getPackages();
  }

  @Implementation
  protected static ReactHost getDefaultReactHost(
      Context context,
      List<? extends ReactPackage> packageList,
      String jsMainModulePath,
      String jsBundleAssetPath,
      String jsBundleFilePath,
      JSRuntimeFactory jsRuntimeFactory,
      boolean useDevSupport,
      List<? extends Function1<? super ReactContext, ?>> cxxReactPackageProviders,
      Function1<? super Exception, Unit> exceptionHandler,
      BindingsInstaller bindingsInstaller) {
    return (ReactHost) Proxy.newProxyInstance(
        StandInReactHost.class.getClassLoader(),
        new Class<?>[] {StandInReactHost.class},
        (proxy, method, args) -> {
          if (method.getName().equals("getPackages")) return packageList;
          if (method.getName().equals("toString")) return "StandInReactHost" + packageList;
          throw new UnsupportedOperationException("ReactHost." + method.getName() + " needs Hermes");
        });
  }
}
