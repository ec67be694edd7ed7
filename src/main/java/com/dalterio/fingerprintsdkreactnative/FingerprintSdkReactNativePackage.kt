/*
 * Registers FingerprintSdkReactNativeModule as this package's only native module and adds no view
 * managers, so JavaScript reaches fingerprint capture only through the module's methods and the
 * events it emits.
 */
package com.dalterio.fingerprintsdkreactnative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FingerprintSdkReactNativePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(FingerprintSdkReactNativeModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
