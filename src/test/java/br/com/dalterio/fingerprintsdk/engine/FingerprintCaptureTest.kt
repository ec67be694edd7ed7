/*
 * Drives FingerprintCapture with synthetic NV21 frames of bright bars and checks the finger
 * rectangles, state changes and capture signals it reports through its listener. start() builds a
 * capture for a 480x640 view and starts it, and release() in @After frees it. detectFingers hands
 * rects to a callback that is read right after the call, so the callback must run before
 * detectFingers returns. Other cases cover hand flipping, distance states, the minimum finger
 * count, segmentation of a PNG, and calls made outside start and release.
 */
package br.com.dalterio.fingerprintsdk.engine

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Size
import org.robolectric.RuntimeEnvironment
import app.fingerprint.EngineState
import app.image.ImageUtils
import capture.HandType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FingerprintCaptureTest {
    /**
     * States passed to onStatusChanged, in order; as the first test shows, a repeated state is not
     * reported again.
     */
    private val states = mutableListOf<EngineState?>()
    /**
     * Arguments of each onShouldCapture call, in order.
     */
    private val captures = mutableListOf<Boolean>()
    private val listener = object : FingerprintCapture.CaptureListener {
        override fun onShouldCapture(result: Boolean) { captures += result }
        override fun onStatusChanged(state: EngineState?) { states += state }
    }
    private var capture: FingerprintCapture? = null

    // Sensor frames are 320x240; the upright frame is 240 wide, shown in a 480x640 view (scale 2).
    private fun start(hand: HandType = HandType.LEFT_HAND_FINGERS, minFingers: Int = 4) =
        FingerprintCapture(RuntimeEnvironment.getApplication(), hand, minFingers, 1, Size(480, 640), listener)
            .also { capture = it; it.start() }

    @After
    fun release() { capture?.release() }

    /** An NV21 frame with a bright horizontal bar per (first row, rows): a finger, upright. */
    private fun frame(vararg bars: Pair<Int, Int>): ByteArray {
        // 320*240 luma bytes of value 20, followed by the 320*240/2 chroma bytes, all equal:
        // 115200 bytes in all.
        val nv21 = ByteArray(320 * 240 * 3 / 2) { if (it < 320 * 240) 20 else -128 }
        // Each bar covers columns 40..199 of the sensor frame across its rows, with luma -36 as a
        // byte, which is 220 unsigned.
        for ((top, rows) in bars) for (y in top until top + rows) for (x in 40 until 200) nv21[y * 320 + x] = -36
        return nv21
    }

    private val fourFingers = frame(10 to 30, 60 to 30, 110 to 30, 160 to 30)

    private fun detect(capture: FingerprintCapture, nv21: ByteArray): List<Rect> {
        var rects: List<Rect>? = null
        capture.detectFingers(nv21, 320, 240) { rects = it }
        return rects!!
    }

    @Test
    fun fingersAreFoundScaledAndTheCaptureFollowsTheCaptureTime() {
        val capture = start()
        val rects = detect(capture, fourFingers)

        // The bar on rows 160..189 is the leftmost finger upright: x = 240 - 190 = 50.
        assertEquals(listOf(Rect(100, 80, 160, 400), Rect(200, 80, 260, 400), Rect(300, 80, 360, 400), Rect(400, 80, 460, 400)), rects)
        // Only one state is recorded: later frames keep OK, and the repeat is not reported.
        assertEquals(listOf<EngineState?>(EngineState.OK), states)
        assertEquals(EngineState.OK, capture.getState())

        detect(capture, fourFingers)
        // A frame shortly after start does not trigger the capture.
        assertEquals(emptyList<Boolean>(), captures)
        Thread.sleep(1100)
        detect(capture, fourFingers)
        // After more than a second of steady fingers, the next frame reports true once, and later
        // frames do not repeat it.
        assertEquals(listOf(true), captures)
        detect(capture, fourFingers)
        assertEquals(listOf(true), captures)
    }

    @Test
    fun rightHandFramesAreFlippedAndTheirRectsMirroredBack() {
        // The bar on rows 10..39 sits upright at x = 240 - 40 = 200 to 230, scaled to 400..460.
        val left = detect(start(), frame(10 to 30))
        capture!!.release()
        val right = detect(start(HandType.RIGHT_HAND_FINGERS), frame(10 to 30))

        assertEquals(listOf(Rect(400, 80, 460, 400)), left)
        assertEquals(left, right)
    }

    @Test
    fun distanceStatesFollowTheFingerSizeAndBreakTheCapture() {
        val capture = start(minFingers = 1)
        detect(capture, frame(10 to 10, 60 to 10))
        detect(capture, frame(10 to 60))
        detect(capture, frame())
        detect(capture, frame(10 to 30))
        // Bars of 10 rows give TOO_FAR, 60 rows TOO_CLOSE, no bar TOO_FAR, and 30 rows OK.
        assertEquals(listOf<EngineState?>(EngineState.TOO_FAR, EngineState.TOO_CLOSE, EngineState.TOO_FAR, EngineState.OK), states)

        Thread.sleep(1100)
        detect(capture, frame(10 to 60))
        detect(capture, frame(10 to 30))
        // The TOO_CLOSE frame after the wait breaks the run, so the OK frame right after it does
        // not capture.
        assertEquals(emptyList<Boolean>(), captures)
    }

    @Test
    fun tooFewFingersNeverCapture() {
        val capture = start(minFingers = 4)
        detect(capture, frame(10 to 30, 60 to 30))
        Thread.sleep(1100)
        detect(capture, frame(10 to 30, 60 to 30))
        // Two fingers still count as OK for distance, but with four required nothing is captured.
        assertEquals(listOf<EngineState?>(EngineState.OK), states)
        assertEquals(emptyList<Boolean>(), captures)
    }

    @Test
    fun segmentationCropsOneImagePerFingerFromThePng() {
        val photo = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // Red equals blue: the host's bitmaps keep their bytes in another order than a device's.
        val skin = Color.rgb(220, 180, 220)
        // setPixels fills a 30x200 block at (20, 50) and a 40x220 block at (100, 40), so each
        // finger crop must have exactly that size.
        photo.setPixels(IntArray(30 * 200) { skin }, 0, 30, 20, 50, 30, 200)
        photo.setPixels(IntArray(40 * 220) { skin }, 0, 40, 100, 40, 40, 220)
        val capture = start()
        var fingers: List<Bitmap>? = null

        capture.extractFingerprints(ImageUtils.instance.bitmapToPng(photo), 240, 320) { fingers = it }

        assertEquals(listOf(30 to 200, 40 to 220), fingers!!.map { it.width to it.height })
        // Point (20, 100) of the second crop is photo point (120, 140), inside that block.
        assertEquals(skin, fingers!![1].getPixel(20, 100))

        // Three bytes are not a PNG, so the callback gets an empty list.
        capture.extractFingerprints(byteArrayOf(1, 2, 3), 240, 320) { fingers = it }
        assertEquals(emptyList<Bitmap>(), fingers)
    }

    @Test
    fun framesOutsideStartAndReleaseAreIgnoredAndReleaseIsOnce() {
        val capture = FingerprintCapture(RuntimeEnvironment.getApplication(), HandType.THUMBS, 2, 1, Size(480, 640), listener)
        var called = false
        // Before start, the frame is dropped and the callback never runs.
        capture.detectFingers(fourFingers, 320, 240) { called = true }
        capture.start()
        // Taken after start, this is the engine that release must stop and then free.
        val engine = FingerEngine.getInstance()
        capture.release()
        // The release destroys the stopped engine's native manager: none is left to destroy.
        assertTrue(!(engine.javaClass.getDeclaredField("stopped").apply { isAccessible = true }.get(engine) as Boolean))
        // After release the frame is dropped again, and neither pause nor two more engine releases
        // may throw.
        capture.detectFingers(fourFingers, 320, 240) { called = true }
        capture.pause()
        engine.release()
        engine.release()

        assertTrue(!called)
        // Once released, getInstance hands out a new engine.
        assertTrue(engine !== FingerEngine.getInstance())
    }
}
