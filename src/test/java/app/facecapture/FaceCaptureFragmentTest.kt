package app.facecapture

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.Fragment
import attributes.FaceAttributes
import face.FaceCallback
import face.options.FaceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sdk.SdkSettings
import sdk.ViewIds
import stubs.CameraDevice
import testing.Faces
import testing.Faces.Face
import testing.waitUntil
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FaceCaptureFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private var host: ActivityController<AppCompatActivity>? = null
    @Volatile private var captured: Bitmap? = null
    private val centred = Faces.frame(Face(120, 160, 55, 70))
    private val tooFar = Faces.frame(Face(120, 160, 40, 50))

    init {
        // The mask's progress animation ends at once: run frame by frame it would move the host's
        // clock past the capture timers.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
        CameraDevice.install(app)
        SdkSettings.callback = object : FaceCallback {
            override fun onFaceCapture(image: Bitmap, faceAttributes: FaceAttributes?) { captured = image }
            override fun onFaceDetected(faceAttributes: FaceAttributes) {}
        }
    }

    @After
    fun close() {
        host?.pause()?.stop()?.destroy()
        ProcessCameraProvider.getInstance(app).get().run { unbindAll(); shutdownAsync().get() }
    }

    private fun show(config: FaceConfig, screen: () -> Fragment = FaceCaptureFragment::newInstance): AppCompatActivity {
        SdkSettings.config = config
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val activity = host!!.get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen()).commitNow()
        waitUntil { CameraDevice.sendFrame(Faces.frame(), 0) }
        return activity
    }

    private fun AppCompatActivity.feedback() = findViewById<TextView>(ViewIds.tvFeedbackMessage).text.toString()

    /** Sends the frame until the screen shows the message. */
    private fun AppCompatActivity.send(frame: Bitmap, message: String) {
        val end = System.currentTimeMillis() + 5000
        while (feedback() != message && System.currentTimeMillis() < end) {
            CameraDevice.sendFrame(frame, 0)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(message, feedback())
    }

    /** The mask frame's colour, read at the top of the face outline. */
    private fun AppCompatActivity.maskColour(): Int {
        val frame = findViewById<View>(ViewIds.ivMaskFormat)
        val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        frame.draw(Canvas(bitmap))
        return bitmap.getPixel(frame.width / 2, frame.height * 35 / 320)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun autoCaptureFollowsAnUnbrokenOkAndReturnsThePhoto() {
        val config = FaceConfig().apply { faceDetection.timeToCapture = 1000 }
        val messages = config.feedbackText.messages
        val activity = show(config)

        activity.send(centred, messages.faceCentered)
        idle(600)
        activity.send(tooFar, messages.tooFar)
        idle(600)
        assertFalse(CameraDevice.takePhoto(centred))

        activity.send(centred, messages.faceCentered)
        idle(1000)
        waitUntil { CameraDevice.takePhoto(centred) }
        waitUntil { captured != null }
        assertEquals(240, captured!!.width)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun feedbackAndMaskColourFollowThePosition() {
        val config = FaceConfig()
        val messages = config.feedbackText.messages
        val activity = show(config)

        activity.send(tooFar, messages.tooFar)
        assertEquals(config.mask.frameErrorColor, activity.maskColour())
        activity.send(Faces.frame(), messages.noDetection)
        assertEquals(config.mask.frameColor, activity.maskColour())
        activity.send(Faces.frame(Face(60, 100, 40, 50), Face(180, 220, 40, 50)), messages.multipleFaces)
        // The front camera's frames are mirrored: a face on the frame's left is on the right.
        activity.send(Faces.frame(Face(100, 160, 55, 70)), messages.tooRight)
        activity.send(Faces.frame(Face(120, 160, 70, 95)), messages.tooClose)
        activity.send(centred, messages.faceCentered)
        assertEquals(config.mask.frameColor, activity.maskColour())
    }

    @Test
    fun manualModeEnablesTheCaptureButtonOnlyOnOk() {
        val config = FaceConfig().apply { faceDetection.autoCapture = false }
        val activity = show(config)
        val capture = activity.findViewById<View>(ViewIds.btnCapture)
        assertEquals(View.VISIBLE, capture.visibility)
        assertFalse(capture.isEnabled)

        activity.send(centred, config.feedbackText.messages.faceCentered)
        assertTrue(capture.isEnabled)
        assertEquals(config.mask.frameEnabledColor, activity.maskColour())
        activity.send(tooFar, config.feedbackText.messages.tooFar)
        assertFalse(capture.isEnabled)

        activity.send(centred, config.feedbackText.messages.faceCentered)
        capture.performClick()
        waitUntil { CameraDevice.takePhoto(centred) }
        waitUntil { captured != null }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theDetectionTimeLimitTurnsDetectionOffAndShowsTheCaptureButton() {
        val config = FaceConfig().apply { faceDetection.maxFaceDetectionTime = 2000 }
        val activity = show(config)
        val capture = activity.findViewById<View>(ViewIds.btnCapture)
        activity.send(tooFar, config.feedbackText.messages.tooFar)
        assertEquals(View.GONE, capture.visibility)

        idle(2000)
        assertEquals("", activity.feedback())
        assertEquals(View.VISIBLE, capture.visibility)
        assertTrue(capture.isEnabled)
        assertFalse(CameraDevice.sendFrame(centred, 0))
    }

    @Test
    fun flashAndCameraSwitchRestyleTheScreen() {
        val config = FaceConfig(lensDirection = camera.CameraFacing.BACK).apply {
            flashButton.enabled = true
            flashButton.flashOnLabelOptions.enabled = true
            flashButton.flashOffLabelOptions.enabled = true
        }
        val activity = show(config)
        val flash = activity.findViewById<View>(ViewIds.btnFlash)
        val label = flash.findViewById<TextView>(sdk.R.id.tv_text)
        assertEquals("Flash Off", label.text)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)

        flash.performClick()
        assertEquals("Flash On", label.text)

        // The front camera has no flash: the flash reads off and the screen lights the face.
        activity.findViewById<View>(ViewIds.btnSwitchCamera).performClick()
        flash.performClick()
        flash.performClick()
        assertEquals("Flash Off", label.text)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.window.attributes.screenBrightness)
    }

    @Test
    fun backCloses() {
        val activity = show(FaceConfig())
        activity.findViewById<View>(ViewIds.btnBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun continuousCaptureTakesAFrameEveryIntervalUntilTheCount() {
        val config = FaceConfig(imageFormat = camera.ImageFormat.PNG).apply {
            continuousCapture.enabled = true
            continuousCapture.timeToCapture = 500
            continuousCapture.maxNumberFrames = 2
        }
        val frame = Faces.frame(Face(80, 160, 55, 70))
        val activity = show(config, FaceCaptureFragment3::newInstance)
        val frames = mutableListOf<Bitmap>()
        SdkSettings.callback = object : FaceCallback {
            override fun onFaceCapture(image: Bitmap, faceAttributes: FaceAttributes?) { synchronized(frames) { frames += image } }
            override fun onFaceDetected(faceAttributes: FaceAttributes) {}
        }

        repeat(2) { n ->
            CameraDevice.sendFrame(frame, 0)
            idle(400)
            waitUntil { CameraDevice.sendFrame(frame, 0) }
            assertEquals(n, synchronized(frames) { frames.size })
            idle(100)
            waitUntil { CameraDevice.sendFrame(frame, 0); synchronized(frames) { frames.size } > n }
        }
        assertTrue(activity.isFinishing)
        // Mirrored, as the front camera's frames are, and unchanged by the PNG round trip.
        assertEquals(Faces.skin, frames[1].getPixel(240 - 80, 160))
        assertEquals(Color.rgb(60, 70, 90), frames[1].getPixel(80, 20))
    }
}
