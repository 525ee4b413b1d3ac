/*
 * The autolinked package list that React Native's Gradle plugin generates. The app links no native
 * library besides React Native itself, so it holds the core package alone.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
