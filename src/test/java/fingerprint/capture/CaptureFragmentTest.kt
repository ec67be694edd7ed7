/*
 * Robolectric tests of the fingerprint CaptureFragment, driven through the stub CameraDevice. The
 * fragment reads its config from SdkConfig.options and reports to SdkConfig.callback, both global.
 * Each test therefore sets options before adding the fragment, and the listener set in init
 * records events, the error and the images. Tests send preview frames whose bright bars are
 * fingers, hand in a photo once the fragment will take one, and then wait for onFingerCapture.
 * After each test the host is torn down and CameraX is unbound and shut down, so the next test's
 * camera starts fresh.
 */
package fingerprint.capture

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import app.capture.CaptureMode
import app.fingerprint.EngineState
import app.fingerprint.FingerprintConfig
import app.fingerprint.FingerprintListener
import capture.HandType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sdk.SdkConfig
import sdk.ViewIds
import stubs.CameraDevice
import testing.waitUntil
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CaptureFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Callbacks can arrive on threads other than the test's, so the list is synchronized and the
     * results are volatile.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    @Volatile private var captured: List<Bitmap>? = null
    @Volatile private var message: String? = null
    private var host: ActivityController<AppCompatActivity>? = null

    init {
        CameraDevice.install(app)
        SdkConfig.callback = object : FingerprintListener {
            override fun onStatusChanged(state: EngineState) { events += "status $state" }
            override fun onFingerDetected(fingerRects: List<Rect>) { events += "fingers ${fingerRects.size}" }
            override fun onFingerCapture(images: List<Bitmap>, error: String?) {
                message = error
                captured = images
            }
        }
    }

    @After
    fun close() {
        host?.pause()?.stop()?.destroy()
        // The test blocks on the shutdown future, so the provider is fully down before the next
        // test binds it.
        ProcessCameraProvider.getInstance(app).get().run { unbindAll(); shutdownAsync().get() }
    }

    private fun show(config: FingerprintConfig): AppCompatActivity {
        SdkConfig.options = config
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val activity = host!!.get()
        // commitNow adds the fragment synchronously, so its view and camera binding start before
        // any frames are sent.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, CaptureFragment.newInstance()).commitNow()
        // An empty frame is retried until sendFrame reports delivery, so the test goes on only
        // once the preview takes frames.
        waitUntil { CameraDevice.sendFrame(frame()) }
        return activity
    }


    /** A camera frame, landscape as the sensor gives it, with a bright bar per finger. */
    private fun frame(fingers: Int = 0): Bitmap {
        // Finger i is a 160x30 white bar at x 40 and y 10+50i, so four fingers fill y 10 to 190 of
        // the 240 rows.
        val frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        for (i in 0 until fingers) frame.setPixels(IntArray(160 * 30) { Color.WHITE }, 0, 160, 40, 10 + 50 * i, 160, 30)
        return frame
    }

    /** The photo, upright, with a bright column per finger. */
    private fun photo(fingers: Int): Bitmap {
        val photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // Finger i is a 30x160 column at x 20+50i and y 40, so four fingers end at x 200 of 240.
        for (i in 0 until fingers) photo.setPixels(IntArray(30 * 160) { Color.WHITE }, 0, 30, 20 + 50 * i, 40, 30, 160)
        return photo
    }

    /**
     * Sends a frame about every 50 ms for the given real time and idles the main looper between
     * frames, so work posted there runs. The capture-time checks in the thumbs test measure
     * against this real time.
     */
    private fun sendFingers(fingers: Int, millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            CameraDevice.sendFrame(frame(fingers))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun captureRun(config: FingerprintConfig, frameFingers: Int, photoFingers: Int): AppCompatActivity {
        val activity = show(config)
        // 1.5 s of steady fingers outlasts the one-second capture time.
        sendFingers(frameFingers, 1500)
        // takePhoto is retried until it reports success, which happens only once the fragment has
        // asked for a photo.
        waitUntil { CameraDevice.takePhoto(photo(photoFingers)) }
        waitUntil { captured != null }
        return activity
    }

    @Test
    fun captureRunReturnsThePhotoAndOneImagePerFinger() {
        val config = FingerprintConfig(numberFingersToCapture = 4, timeToCapture = 1)
        config.distanceIndicator.enabled = false
        val view = captureRun(config, 4, 4).supportFragmentManager.fragments.single().requireView()

        assertEquals(config.helpText.messages.leftHandMessage, view.findViewById<TextView>(ViewIds.tvHelpText).text)
        assertEquals("Muito perto", view.findViewById<TextView>(ViewIds.tvTooClose).text)
        assertEquals(View.VISIBLE, view.findViewById<View>(ViewIds.fingerprintHeader).visibility)
        assertEquals(View.GONE, view.findViewById<View>(ViewIds.fingerprintFooter).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(ViewIds.countdown).visibility)
        assertTrue(events.contains("fingers 4"))
        assertTrue(events.contains("status OK"))
        assertEquals(null, message)
        // The whole 240x320 photo comes first, then one 30x160 image per white column.
        assertEquals(listOf(240 to 320, 30 to 160, 30 to 160, 30 to 160, 30 to 160), captured!!.map { it.width to it.height })
        assertTrue(view.context.let { it as AppCompatActivity }.isFinishing)
    }

    @Test
    fun onlyCaptureReturnsThePhotoAlone() {
        // ONLY_CAPTURE returns the photo without per-finger images.
        captureRun(FingerprintConfig(timeToCapture = 1, outputType = CaptureMode.ONLY_CAPTURE), 4, 4)

        assertEquals(null, message)
        assertEquals(listOf(240 to 320), captured!!.map { it.width to it.height })
    }

    @Test
    fun aWrongFingerCountReturnsItsMessageAndNoImage() {
        // The frames show four fingers but the photo only three.
        captureRun(FingerprintConfig(timeToCapture = 1), 4, 3)

        assertEquals("Fewer fingers captured than requested.", message)
        assertEquals(emptyList<Bitmap>(), captured)
    }

    @Test
    fun aFailedPhotoBringsThePreviewBackForAnotherCapture() {
        show(FingerprintConfig(numberFingersToCapture = 4, timeToCapture = 1))
        sendFingers(4, 1500)
        // The first photo fails. Frames being accepted again shows the preview is back, and a
        // second run then yields the photo plus four fingers.
        waitUntil { CameraDevice.failPhoto() }
        waitUntil { CameraDevice.sendFrame(frame()) }
        sendFingers(4, 1500)
        waitUntil { CameraDevice.takePhoto(photo(4)) }
        waitUntil { captured != null }

        assertEquals(5, captured!!.size)
    }

    @Test
    fun thumbsAreAtMostTwoAndTheCaptureTimeAtLeastASecond() {
        // Three thumbs and no capture time are asked for. At most two thumbs are taken, and the
        // time is raised to one second: after 600 ms no photo is taken yet, but after 1.5 s in all
        // one is.
        show(FingerprintConfig(captureType = HandType.THUMBS, numberFingersToCapture = 3, timeToCapture = 0))
        sendFingers(2, 600)
        assertTrue(!CameraDevice.takePhoto(photo(2)))
        sendFingers(2, 900)
        waitUntil { CameraDevice.takePhoto(photo(2)) }
        waitUntil { captured != null }

        assertEquals(null, message)
        // Three images: the photo and two thumbs.
        assertEquals(3, captured!!.size)
    }

    @Test
    fun backButtonCloses() {
        val activity = show(FingerprintConfig())
        activity.findViewById<View>(ViewIds.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
