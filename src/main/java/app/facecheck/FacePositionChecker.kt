package app.facecheck

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult
import kotlin.math.abs

/**
 * Checks one camera frame at a time against a fixed face-size band and a centring tolerance. It
 * reports a single verdict per processed frame to the listener. `initialize()` must run before
 * frames are accepted.
 */
class FacePositionChecker(
    private val context: Context,
    private val minConfidence: Float,
    private val allowMultipleFaces: Boolean,
    private val listener: FaceCheckListener?
) {

    companion object {
        private val TAG = "FaceSDK/${FacePositionChecker::class.java.simpleName}"
    }

    enum class FaceCheckResult {
        OK,
        DETECTION_DISABLED,
        NO_DETECTION,
        MULTIPLE_DETECTIONS,
        TOO_CLOSE,
        TOO_FAR,
        TOO_LEFT,
        TOO_RIGHT,
        TOO_UP,
        TOO_DOWN
    }

    interface FaceCheckListener {
        fun onFaceChecked(result: FaceCheckResult)
    }

    /**
     * Stays null until `loadModel()` succeeds and again after `release()`, so while it is null
     * every frame is dropped.
     */
    private var detector: FaceDetector? = null
    // Set on the frames' thread and cleared on the detector's.
    @Volatile
    private var detecting = false

    private fun isDetectorNull(): Boolean {
        return detector == null
    }

    /**
     * The `IllegalStateException` catch comes before the `RuntimeException` catch because it is a
     * subclass. On either failure `detector` stays null and nothing is rethrown, so the caller
     * only sees frames being recycled without any callback.
     */
    private fun loadModel() {
        val baseOptionBuilder = BaseOptions.builder()
        baseOptionBuilder.setDelegate(Delegate.CPU)
        baseOptionBuilder.setModelAssetPath("face_detection_short_range.tflite")

        try {
            val options =
                FaceDetector.FaceDetectorOptions.builder()
                    .setBaseOptions(baseOptionBuilder.build())
                    .setMinDetectionConfidence(minConfidence)
                    .setRunningMode(RunningMode.LIVE_STREAM)
                    .setResultListener { result, mpImage -> handleResult(result, mpImage) }
                    .setErrorListener { e -> handleError(e) }
                    .build()
            detector = FaceDetector.createFromOptions(context, options)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "TFLite failed to load model with error: ${e.message}")
        } catch (e: RuntimeException) {
            Log.e(TAG, "Face detector failed to load model with error: ${e.message}")
        }
    }

    /**
     * After `release`, `detectFace` recycles every frame until `initialize()` is called again.
     * Clearing `detecting` here keeps a result that never arrives from blocking the next detector.
     */
    fun release() {
        detector?.close()
        detector = null
        detecting = false
    }

    /**
     * At most one frame is in flight at a time. A frame that arrives while one is pending, or
     * before the model loads, is recycled and dropped with no listener call. The caller must
     * therefore not use the bitmap after passing it in.
     */
    fun detectFace(bitmap: Bitmap) {
        if (isDetectorNull() || detecting) {
            bitmap.recycle()
            return
        }

        // Set before detectAsync and cleared in handleResult or handleError, which run when the
        // async call finishes, or below when the call itself throws.
        detecting = true
        // Live-stream detection takes a per-frame timestamp, and `uptimeMillis` never goes
        // backwards while the device is running.
        val frameTime = SystemClock.uptimeMillis()
        val mpImage = BitmapImageBuilder(bitmap).build()
        try {
            detector?.detectAsync(mpImage, frameTime)
        } catch (e: Exception) {
            Log.e(TAG, "detectFace failed: ${e.message}", e)
            detecting = false
        }
    }

    /**
     * Runs on the detector's callback thread, so `onFaceChecked` is called there too. `detecting`
     * is cleared even with no listener, which lets the next frame through.
     */
    private fun handleResult(result: FaceDetectorResult, mpImage: MPImage) {
        val finishTimeMs = SystemClock.uptimeMillis()
        val inferenceTime = finishTimeMs - result.timestampMs()

        var faceCheckResult: FaceCheckResult
        val detections = result.detections()
        if (detections.isEmpty()) {
            faceCheckResult = FaceCheckResult.NO_DETECTION
        } else if (!allowMultipleFaces && detections.size > 1) {
            faceCheckResult = FaceCheckResult.MULTIPLE_DETECTIONS
        } else {
            // When several faces are allowed, only the first detection is measured.
            val rect = detections[0].boundingBox()

            // The share of the frame covered by the face tells whether it is too far or too close.
            val faceArea = calculateFaceArea(rect, mpImage.width, mpImage.height)
            // For example, a 200 by 250 box in a 640 by 480 frame covers 50000 / 307200, about
            // 0.16. That falls inside the 0.15 to 0.30 band, so the centring check decides.
            if (faceArea < 0.15) {
                faceCheckResult = FaceCheckResult.TOO_FAR
            } else if (faceArea > 0.30) {
                faceCheckResult = FaceCheckResult.TOO_CLOSE
            } else {
                faceCheckResult = checkCentering(
                    detections[0].boundingBox(),
                    mpImage.width,
                    mpImage.height
                )
            }
        }
        listener?.onFaceChecked(faceCheckResult)
        detecting = false
    }

    /**
     * Both tolerances are 5 percent of the frame's own size. In a 640 by 480 frame a face centred
     * at (360, 250) is 40 px off horizontally against a 32 px limit and 10 px off vertically
     * against a 24 px limit. The vertical axis passes, so the result is `TOO_RIGHT`.
     */
    private fun checkCentering(box: RectF, width: Int, height: Int): FaceCheckResult {
        val centerX: Float
        val centerY: Float

        val screenCenterX: Float = width / 2.0f
        val screenCenterY: Float = height / 2.0f
        centerX = box.centerX()
        centerY = box.centerY()
        val horizontalToleranceValue: Float = abs(centerX - screenCenterX)
        val verticalToleranceValue: Float = abs(centerY - screenCenterY)

        val horizontalTolerance: Double = 0.05
        val verticalTolerance: Double = 0.05
        val maxHorizontalTolerance: Double = width * horizontalTolerance
        val maxVerticalTolerance: Double = height * verticalTolerance

        // An axis within its tolerance is never reported; with both off, the larger offset is.
        return if (horizontalToleranceValue <= maxHorizontalTolerance
             && verticalToleranceValue <= maxVerticalTolerance) {
            FaceCheckResult.OK
        } else if (verticalToleranceValue <= maxVerticalTolerance
            || (horizontalToleranceValue > maxHorizontalTolerance && horizontalToleranceValue > verticalToleranceValue)) {
            if (centerX > screenCenterX) FaceCheckResult.TOO_RIGHT else FaceCheckResult.TOO_LEFT
        } else {
            if (centerY > screenCenterY) FaceCheckResult.TOO_DOWN else FaceCheckResult.TOO_UP
        }
    }

    /**
     * Returns the box area as a fraction of the frame area. With a frame of zero width or height
     * the division yields a non-finite value rather than throwing.
     */
    private fun calculateFaceArea(faceBox: RectF, screenWidth: Int, screenHeight: Int): Float {
        val width = faceBox.width()
        val height = faceBox.height()
        val faceArea = width * height
        val screenArea = screenWidth.toFloat() * screenHeight
        return faceArea / screenArea
    }

    /**
     * Clearing the flag lets the next frame be submitted after a failed inference. No result is
     * sent to the listener for that frame.
     */
    private fun handleError(e: RuntimeException) {
        Log.e(TAG, e.message ?: "An unknown error has occurred")
        detecting = false
    }

    fun initialize() {
        loadModel()
    }
}
