/*
 * Connects a fingerprint capture flow to React Native JavaScript. takeFingerprint converts the JS
 * config map with Utils, starts Fingerprint.takeFingerprint on the current activity, and resolves
 * right away. The listener then forwards engine state changes, captured finger images with an
 * optional error text, and detected finger rectangles as device events, each converted to a native
 * map by Utils. The module's only state is its listener counter.
 */
package com.dalterio.fingerprintsdkreactnative

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import app.fingerprint.EngineState
import app.fingerprint.FingerprintListener
import br.com.dalterio.fingerprintsdk.Fingerprint
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class FingerprintSdkReactNativeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * addListener and removeListeners change this counter, and sendEvent emits no matter what its
   * value is.
   */
  private var listenerCount = 0

  companion object {
    const val NAME = "FingerprintSdkReactNative"
    private val TAG = FingerprintSdkReactNativeModule::class.java.simpleName
  }

  private fun sendEvent(reactContext: ReactContext,
                        eventName: String,
                        params: WritableMap?) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // The JS event emitter calls this on subscribe; eventName is ignored.
    listenerCount += 1;
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // count can be greater than one, so a single call can remove several listeners.
    listenerCount -= count;
  }

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun takeFingerprint(fingerprintConfig: ReadableMap, promise: Promise) {
    try {
      // Any exception from this conversion, such as one from a missing key, rejects the promise
      // before capture starts.
      val config = Utils.mapToDalteRioFingerprintConfig(currentActivity, fingerprintConfig);

      var fingerprintListener = object: FingerprintListener {
        override fun onStatusChanged(state: EngineState) {
          val event = Utils.onStatusChangedEventToNativeMap(state)
          sendEvent(reactApplicationContext, "fingerprint-sdk-react-native/onStatusChanged", event)
        }

        override fun onFingerCapture(
          images: List<Bitmap>,
          error: String?
        ) {
          // error is nullable and is passed on next to the images list unchanged.
          val event = Utils.onFingerCaptureEventToNativeMap(images, error)
          sendEvent(reactApplicationContext, "fingerprint-sdk-react-native/onFingerCapture", event)
        }

        override fun onFingerDetected(fingerRects: List<Rect>) {
          // Each Rect in fingerRects is converted for JS by
          // Utils.onFingerDetectedEventToNativeMap.
          val event = Utils.onFingerDetectedEventToNativeMap(fingerRects)
          sendEvent(reactApplicationContext, "fingerprint-sdk-react-native/onFingerDetected", event)
        }

      }

      Fingerprint.takeFingerprint(currentActivity, config, fingerprintListener)

      // Resolves true once capture has been started; the results arrive only through the three
      // events above.
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, e.message.toString())
      promise.reject("Error calling Fingerprint SDK", e)
    }
  }
}
