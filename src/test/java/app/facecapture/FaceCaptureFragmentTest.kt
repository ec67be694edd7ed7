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
import app.facecheck.FaceAnalyzer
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
import androidx.appcompat.app.AlertDialog
import testing.click
import testing.dialog
import testing.title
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

    /** The mask frame's colour: the first opaque pixel down the middle. */
    private fun AppCompatActivity.maskColour(): Int {
        val frame = findViewById<View>(ViewIds.ivMaskFormat)
        val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        frame.draw(Canvas(bitmap))
        return (0 until frame.height).map { bitmap.getPixel(frame.width / 2, it) }.first { Color.alpha(it) == 255 }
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

    private fun liveness(configure: FaceConfig.() -> Unit = {}) = FaceConfig().apply {
        liveness.enabled = true
        configure()
    }

    @Test
    fun livenessFeedbackFollowsEveryCheckOfTheAnalyzer() {
        val config = liveness()
        val messages = config.feedbackText.messages
        val activity = show(config, FaceCaptureFragment2::create)
        // The liveness screen has no flash or camera switch.
        assertFalse(listOf(ViewIds.btnFlash, ViewIds.btnSwitchCamera).any { activity.findViewById<View>(it).isShown })
        val cases = listOf(
            Faces.frame(width = 480, height = 640) to messages.noDetection,
            Faces.frame(Face(120, 160, 60, 75), Face(360, 480, 60, 75), width = 480, height = 640) to messages.multipleFaces,
            Faces.live(rx = 60, ry = 75) to messages.tooFar,
            Faces.live(rx = 180, ry = 210) to messages.tooClose,
            // Mirrored, as the front camera's frames are.
            Faces.live(x = 200) to messages.tooRight,
            Faces.live(eyeGap = 60) to messages.invalidIED,
            Faces.live(shut = true) to messages.closedEyes,
            Faces.live(mouth = 0.7f) to messages.smiling,
            Faces.live(tilt = 20) to messages.faceAngleMisaligned,
            Faces.live() to messages.faceCentered,
        )
        for ((frame, message) in cases) {
            activity.send(frame, message)
            val colour = when (message) {
                messages.faceCentered, messages.noDetection -> config.mask.frameColor
                else -> config.mask.frameErrorColor
            }
            assertEquals(message, colour, activity.maskColour())
        }
    }

    @Test
    fun livenessThresholdsComeFromTheirOwnSettings() {
        val messages = FaceConfig().feedbackText.messages
        show(liveness { liveness.tooDarkThresh = 250 }, FaceCaptureFragment2::create).send(Faces.live(), messages.tooDark)
        close()
        show(liveness { liveness.tooLightThresh = 20 }, FaceCaptureFragment2::create).send(Faces.live(), messages.tooLight)
        close()
        // Eyes 30 px high on a 300 px face: pitched by 18 degrees, not turned.
        show(liveness { liveness.yawThresh = 90f }, FaceCaptureFragment2::create).send(Faces.live(raise = 30), messages.faceAngleMisaligned)
        close()
        show(liveness { liveness.pitchThresh = 90f }, FaceCaptureFragment2::create).send(Faces.live(raise = 30), messages.faceCentered)
    }

    @Test
    fun livenessDebugShowsTheErrorAndTheBoxesAndEachFrameReachesTheCallback() {
        val detected = mutableListOf<FaceAttributes>()
        val activity = show(liveness { liveness.debug = true }, FaceCaptureFragment2::create)
        SdkSettings.callback = object : FaceCallback {
            override fun onFaceCapture(image: Bitmap, faceAttributes: FaceAttributes?) {}
            override fun onFaceDetected(faceAttributes: FaceAttributes) { synchronized(detected) { detected += faceAttributes } }
        }

        activity.send(Faces.live(eyeGap = 60), SdkSettings.config.feedbackText.messages.invalidIED + "\nied: 60.0")
        val overlay = activity.findViewById<View>(ViewIds.graphicOverlay)
        val boxes = overlay.javaClass.getDeclaredField("graphics").apply { isAccessible = true }.get(overlay) as List<*>
        assertEquals(1, boxes.size)
        val attributes = synchronized(detected) { detected.last() }
        assertEquals(60, attributes.ied)
        assertEquals(240, attributes.faceWidth)
        assertEquals(1f, attributes.leftEyeOpenProbability)
    }

    @Test
    fun livenessCapturesAfterAnUnbrokenOkWithTheAttributes() {
        val config = liveness { liveness.timeToCapture = 1000 }
        var attributes: FaceAttributes? = null
        val activity = show(config, FaceCaptureFragment2::create)
        SdkSettings.callback = object : FaceCallback {
            override fun onFaceCapture(image: Bitmap, faceAttributes: FaceAttributes?) {
                attributes = faceAttributes
                captured = image
            }
            override fun onFaceDetected(faceAttributes: FaceAttributes) {}
        }

        activity.send(Faces.live(), config.feedbackText.messages.faceCentered)
        idle(1000)
        waitUntil { CameraDevice.takePhoto(Faces.live()) }
        waitUntil { captured != null }
        assertEquals(480, captured!!.width)
        assertEquals(120, attributes!!.ied)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun livenessTimeLimitShowsItsDialog() {
        val config = liveness { liveness.maxFaceDetectionTime = 2000 }
        val activity = show(config, FaceCaptureFragment2::create)
        activity.send(Faces.live(eyeGap = 60), config.feedbackText.messages.invalidIED)
        idle(2000)

        assertEquals("Maximum facial capture time expired", dialog().title())
        dialog().click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theAnalyzerKeepsTheAreaFailureOfACentredFaceWhenReportingOnlyTheLastResult() {
        val analyzer = FaceAnalyzer(app, liveness { liveness.minFaceProp = 0.5f }.liveness).apply { initialize() }
        var bundle: FaceAnalyzer.ResultBundle? = null
        analyzer.detectFace(Faces.live(), false) { bundle = it }
        waitUntil { bundle != null }
        analyzer.release()

        assertEquals(FaceAnalyzer.Status.TOO_FAR, bundle!!.status)
    }

    @Test
    fun livenessPauseReleasesTheAnalyzerAndResumeStartsItAgain() {
        val config = liveness()
        val messages = config.feedbackText.messages
        val activity = show(config, FaceCaptureFragment2::create)
        activity.send(Faces.live(eyeGap = 60), messages.invalidIED)
        val main = shadowOf(Looper.getMainLooper())
        repeat(2) { main.idle(); Thread.sleep(200) }

        // A frame without a face is reported on the detector's thread: its feedback is posted, and
        // a pause that comes before it runs keeps it from showing.
        CameraDevice.sendFrame(Faces.frame(width = 480, height = 640), 0)
        val end = System.currentTimeMillis() + 5000
        while (main.isIdle && System.currentTimeMillis() < end) Thread.sleep(5)
        host!!.pause()
        repeat(5) { CameraDevice.sendFrame(Faces.live(), 0) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(messages.invalidIED, activity.feedback())

        host!!.resume()
        activity.send(Faces.live(), messages.faceCentered)
    }
}
