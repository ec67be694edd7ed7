/*
 * Connects a face-capture camera flow and a template matcher to React Native JavaScript. takeFace
 * converts the JS config map into a FaceConfig through Utils and opens the capture screen. Each
 * capture and detection then reaches JS as a device event, not through the promise.
 * startRecognition creates the faceRecognition instance that verify and extract need, and
 * closeRecognition releases it, so the expected order is start, then verify or extract, then
 * close. Templates cross the bridge as Base64 strings without line breaks.
 */
package com.dalterio.facesdkreactnative

import android.util.Base64
import android.util.Log
import br.com.dalterio.facesdk.Face
import br.com.dalterio.facesdk.model.FaceExtract
import br.com.dalterio.facesdk.model.FaceVerify
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import face.FaceCallback
import face.FlashButtonOptions
import camera.ImageFormat
import attributes.FaceAttributes
import android.graphics.Bitmap

class FaceSdkReactNativeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * addListener and removeListeners adjust this counter as JS listeners subscribe and unsubscribe;
   * sendEvent emits whatever its value is.
   */
  private var listenerCount = 0
  /**
   * Stays null until startRecognition runs with an activity attached. verify and extract act only
   * while it is set, and reject their promise while it is not.
   */
  private var faceRecognition : FlashButtonOptions? = null
  companion object {
    /**
     * JavaScript looks up this module among the native modules by this name, so the JS side must
     * use the same string.
     */
    const val NAME = "FaceSdkReactNative"
    private val TAG = FaceSdkReactNativeModule::class.java.simpleName
  }

  /**
   * Sends params to JS listeners under eventName through the device event emitter; a null params
   * map sends the event with no payload.
   */
  private fun sendEvent(reactContext: ReactContext,
                        eventName: String,
                        params: WritableMap?) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // The JS event emitter calls this when a listener subscribes; eventName is ignored and only
    // the count changes.
    listenerCount += 1;
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // count can be greater than one, so a single call can lower the counter by several listeners
    // at once.
    listenerCount -= count;
  }

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun startRecognition(licenseKey: String, promise: Promise) {
    try {
      // With no current activity the let block is skipped and the promise still resolves, so a
      // resolved start does not mean faceRecognition was set.
      currentActivity?.let {
        faceRecognition = FlashButtonOptions.create(it, licenseKey)
      }
      promise.resolve(null)
    } catch (error: Exception) {
      Log.e(TAG, error.message.toString())
      promise.reject("Error when calling initRecognition", error)
    }

  }

  @ReactMethod
  fun closeRecognition(promise: Promise) {
    try {
      // The ?. skips close when nothing was started, so closeRecognition resolves on every call;
      // clearing the field makes later verify and extract calls reject.
      faceRecognition?.close()
      faceRecognition = null
      promise.resolve(null)
    } catch (error: Exception) {
      Log.e(TAG, error.message.toString())
      promise.reject("Error when calling closeRecognition", error)
    }
  }

  @ReactMethod
  fun takeFace(faceConfig: ReadableMap, promise: Promise) {
    try {
      // The config is built first, so a missing or mistyped key in faceConfig throws here and
      // rejects the promise before any camera screen opens.
      val config  = Utils.mapToFaceConfig(currentActivity, faceConfig)

      // These callbacks can run after takeFace has already resolved, so their results reach JS
      // only as events.
      val faceCallback = object : FaceCallback {

        override fun onFaceCapture(image: Bitmap, faceAttributes: FaceAttributes?) {

          // Liveness captures and PNG configs are sent as PNG, everything else as JPEG
          val result = config.let {
            Utils.onFaceCaptureToNativeMap(image, if (it.liveness.enabled || it.imageFormat == ImageFormat.PNG) ImageFormat.PNG else ImageFormat.JPEG, faceAttributes)
          }

          sendEvent(reactApplicationContext, "face-sdk-react-native/onFaceCapture", result)
        }

        override fun onFaceDetected(faceAttributes: FaceAttributes) {
          val result = Utils.onFaceDetectedToNativeMap(faceAttributes)
          Log.d(TAG, "onFaceDetected: $result" );
          sendEvent(reactApplicationContext, "face-sdk-react-native/onFaceDetected", result)

        }

      }

      Face.takeFace(
        currentActivity,
        config,
        faceCallback
      )

      // Resolves as soon as Face.takeFace returns, not when a face is captured; JS must listen for
      // the onFaceCapture event to get the image.
      promise.resolve(null)
    } catch (e: Exception) {
      Log.e(TAG, e.message.toString())
      promise.reject("Error when calling Face SDK React Native", e)
    }
  }

  @ReactMethod
  fun verify(templateA: String, templateB: String, promise: Promise) {
    try {
      // NO_WRAP matches the encoding extract uses, so a template returned by extract can be passed
      // straight back here; malformed Base64 throws and ends in the catch.
      val decodedA = Base64.decode(templateA, Base64.NO_WRAP)
      val decodedB = Base64.decode(templateB, Base64.NO_WRAP)

      // The promise stays pending until onVerify runs; it is not settled when verify returns.
      faceRecognition?.verify(decodedA, decodedB, object : FlashButtonOptions.VerifyCallback{
        override fun onVerify(faceVerify: FaceVerify?) {
          val verify = faceVerify?.let {
            return@let hashMapOf<String, Any>(
              "isGenuine" to it.isGenuine,
              "score" to it.score,
            )
          }

          promise.resolve(Arguments.makeNativeMap(verify))
        }
      }) ?: promise.reject("Error when calling verify", "Face recognition is not started")

    } catch (error: Exception) {
      Log.e(TAG, error.message.toString())
      promise.reject("Error when calling verify", error)
    }
  }

  @ReactMethod
  fun extract(artifact: String, promise: Promise) {
    try {
      // The artifact string is passed on unchanged, and the template bytes in the result are
      // Base64 encoded without line breaks before they reach JS.
      faceRecognition?.extract(artifact, object : FlashButtonOptions.ExtractCallback{
        override fun onExtract(faceExtract: FaceExtract?) {
          val extract = faceExtract?.let {
            return@let hashMapOf<String, Any>(
              "status" to it.status,
              "template" to Base64.encodeToString(it.template, Base64.NO_WRAP),
            )
          }

          promise.resolve(Arguments.makeNativeMap(extract))
        }
      }) ?: promise.reject("Error when calling extract", "Face recognition is not started")

    } catch (error: Exception) {
      Log.e(TAG, error.message.toString())
      promise.reject("Error when calling extract", error)
    }
  }
}
