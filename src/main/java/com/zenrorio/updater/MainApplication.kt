/*
 * Builds the app-wide React Native host, combining autolinked packages with the app's updater, ADB
 * installer and network scanner packages; onCreate loads React Native at process start.
 */
package com.zenrorio.updater

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost

class MainApplication : Application(), ReactApplication {
  /**
   * Built once, on the first access to reactHost, not during onCreate.
   */
  override val reactHost: ReactHost by lazy {
    val packages: MutableList<ReactPackage> = PackageList(this).packages
    packages.add(NativeUpdaterPackage())
    packages.add(AdbInstallerPackage())
    packages.add(NetworkScannerPackage())
    getDefaultReactHost(
      context = applicationContext,
      packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
