/*
 * Runs the README's example under Robolectric. HostActivity is a native host calling Face.takeFace
 * and Fingerprint.takeFingerprint with callbacks that only print. reactNativeHost drives the two
 * React Native modules as JavaScript does. The test installs the stub camera and grants CAMERA, so
 * each screen gets as far as the license check. It then opens each started intent and waits for
 * that screen to finish after the stub server answers. Results are printed, not asserted.
 */
package example

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.appcompat.app.AppCompatActivity
import app.fingerprint.EngineState
import app.fingerprint.FingerprintConfig
import app.fingerprint.FingerprintListener
import attributes.FaceAttributes
import br.com.dalterio.facesdk.Face
import br.com.dalterio.fingerprintsdk.Fingerprint
import com.dalterio.facesdkreactnative.FaceSdkReactNativeModule
import com.dalterio.facesdkreactnative.FaceSdkReactNativePackage
import com.dalterio.fingerprintsdkreactnative.FingerprintSdkReactNativeModule
import com.dalterio.fingerprintsdkreactnative.FingerprintSdkReactNativePackage
import com.facebook.react.bridge.ReactApplicationContext
import face.FaceCallback
import face.options.FaceConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CameraDevice
import stubs.LicenseServer
import testing.JsMaps
import testing.waitUntil

/** The README's example: a host app's part. */
class HostActivity : AppCompatActivity() {
    fun captureFace() = Face.takeFace(this, FaceConfig(licenseKey = "host-licence-key"), object : FaceCallback {
        override fun onFaceCapture(image: Bitmap, faceAttributes: FaceAttributes?) = println("face: ${image.width}x${image.height}")
        override fun onFaceDetected(faceAttributes: FaceAttributes) = println("face seen: $faceAttributes")
    })

    fun captureFingerprint() = Fingerprint.takeFingerprint(this, FingerprintConfig(licenseKey = "host-licence-key"), object : FingerprintListener {
        override fun onStatusChanged(state: EngineState) = println("fingerprint state: $state")
        override fun onFingerCapture(images: List<Bitmap>, error: String?) = println("fingerprints: ${images.size} $error")
        override fun onFingerDetected(fingerRects: List<Rect>) = println("fingers seen: ${fingerRects.size}")
    })
}

/** The README's example: a React Native host's part, calling the modules as JavaScript does. */
fun reactNativeHost(activity: Activity) {
    // Resuming the context with the activity gives the modules the activity to start their screens
    // from.
    val context = ReactApplicationContext(activity.application).apply { onHostResume(activity) }
    val face = FaceSdkReactNativePackage().createNativeModules(context).single() as FaceSdkReactNativeModule
    val fingerprint = FingerprintSdkReactNativePackage().createNativeModules(context).single() as FingerprintSdkReactNativeModule
    // The promises are read right after the calls, which works because the take calls settle them
    // when they start their screens, as the bridge tests assert.
    val faceAnswer = JsMaps.Answer().also { face.takeFace(JsMaps.of(FaceConfig(licenseKey = "host-licence-key"), activity), it) }
    val fingerprintAnswer = JsMaps.Answer().also { fingerprint.takeFingerprint(JsMaps.of(FingerprintConfig(licenseKey = "host-licence-key"), activity), it) }
    println("React Native takeFace promise: resolved ${faceAnswer.resolved}, rejected ${faceAnswer.rejection}")
    println("React Native takeFingerprint promise: resolved ${fingerprintAnswer.resolved}, rejected ${fingerprintAnswer.rejection}")
}

@RunWith(RobolectricTestRunner::class)
class ReadmeExampleTest {
    @Test
    fun runTheExample() {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        CameraDevice.install(host.application)
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
        // use closes the server when the block ends, even if a step throws.
        LicenseServer().serve(host.application).use { server ->
            host.captureFace()
            // open takes the intent this capture call started and waits for that screen to finish
            // before the next call.
            open(host, server)
            host.captureFingerprint()
            open(host, server)
            // The two screens started here are not opened.
            reactNativeHost(host)
        }
    }

    private fun open(host: Activity, server: LicenseServer) {
        val intent = shadowOf(host).nextStartedActivity
        // The class is looked up from the intent, so one helper opens either screen; the unchecked
        // cast holds because both are activities.
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        println("opened ${screen.javaClass.simpleName}; asking the licence server")
        waitUntil { screen.isFinishing }
        // requests.size counts every activation so far, so it grows by one per opened screen.
        println("the licence server refused activation ${server.requests.size}: ${screen.javaClass.simpleName} closed")
    }
}
