/*
 * Checks whether a camera frame shows one well-placed, open-eyed, non-smiling, evenly lit face,
 * and reports a Status together with the measured attributes. detectFace admits one frame at a
 * time and passes it to a MediaPipe face detector in live-stream mode. That detector's
 * asynchronous result arrives in onDetectionResult, which stops early when no face is found, or
 * when several are found and all results are being reported. Otherwise the same frame, held in
 * currentBitmap, goes to an ML Kit detector, whose success callback runs the attribute checks and
 * calls the listener. initialize must run before frames are accepted, release closes both
 * detectors, and the detecting flag links the frame thread to the callbacks.
 */
package app.facecheck

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult
import face.options.FaceLivenessDetectionOptions
import attributes.FaceAttributes
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

class FaceAnalyzer(private val context: Context, private val detectionOptions: FaceLivenessDetectionOptions) {
    /**
     * Outcome of one frame. When reportAllResults is true, this is the first check that failed.
     * When it is false, later checks overwrite earlier ones, so the last failing check wins.
     * Checks run in this order: face area, centring, width and height, IED, eyes, smile, light,
     * then angle, which is not the order of the constants.
     */
    enum class Status {
        OK,
        NO_DETECTION,
        MULTIPLE_DETECTIONS,
        TOO_CLOSE,
        TOO_FAR,
        TOO_LEFT,
        TOO_RIGHT,
        TOO_UP,
        TOO_DOWN,
        INVALID_IED,
        FACE_ANGLE_MISALIGNED,
        CLOSED_EYES,
        SMILING,
        TOO_DARK,
        TOO_LIGHT
    }


    /**
     * First pass: the MediaPipe detector that receives frames from detectFace and calls
     * onDetectionResult. It stays null if loading the model failed.
     */
    private var faceDetector: FaceDetector? = null
    /**
     * Second pass: the ML Kit client that finds landmarks and probabilities on the same frame
     * after MediaPipe has found a face.
     */
    private var detector: com.google.mlkit.vision.face.FaceDetector? = null
    /**
     * Executor passed to the ML Kit task listeners, so handleDetections and the clearing of
     * detecting run on it.
     */
    private var taskExecutor: TaskExecutor? = null

    data class ResultBundle(
        val faces: List<Rect>,
        val status: Status,
        val detectionAttributes: FaceAttributes?,
        val attributeError: String?,
    )

    /**
     * Admits one frame at a time. It is cleared on the early returns, on detector error, in the
     * else branch below, in the second detector's final callback, when `detectAsync` throws, and
     * in `release`. Frames set it on their thread and the detectors clear it on theirs.
     */
    @Volatile
    private var detecting = false
    /**
     * The frame currently being analysed. Both detector passes and the face crop read it, so it
     * must not change until detecting is cleared.
     */
    private var currentBitmap: Bitmap? = null

    /**
     * Set again by every accepted frame, along with reportAllResults, before detection starts.
     */
    private var resultListener: ((ResultBundle) -> Unit)? = null

    /**
     * When true, the first failing check sends its bundle and returns. When false, every check
     * runs and only one bundle is sent, at the end.
     */
    private var reportAllResults = false


    /**
     * Builds the MediaPipe detector on the CPU from the bundled short-range model. Live-stream
     * mode delivers results through the result and error listeners rather than as return values.
     */
    private fun createDetector() {
        val baseOptionsBuilder = BaseOptions.builder()
        baseOptionsBuilder.setDelegate(Delegate.CPU)
        baseOptionsBuilder.setModelAssetPath("face_detection_short_range.tflite")

        try {
            val optionsBuilder = FaceDetector.FaceDetectorOptions.builder()
                .setBaseOptions(baseOptionsBuilder.build())
                .setMinDetectionConfidence(detectionOptions.faceDetectionThresh)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setResultListener { result: FaceDetectorResult, inputImage: MPImage ->
                    onDetectionResult(result, inputImage)
                }
            optionsBuilder
                .setErrorListener { e -> onDetectionError(e) }
            val options = optionsBuilder.build()

            faceDetector = FaceDetector.createFromOptions(context, options)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "TFLite failed to load model with error: ${e.message}")
        } catch (e: RuntimeException) {
            Log.e(TAG, "Face detector failed to load model with error: ${e.message}")
        }

    }


    /**
     * Draws the bitmap through a zero-saturation colour matrix, which gives red, green and blue
     * the same grey level. That is why computeAverageLightIntensity can read the red channel
     * alone.
     */
    private fun toGrayscale(bitmap: Bitmap) : Bitmap {
        val width: Int = bitmap.width
        val height: Int = bitmap.height

        val bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmpGrayscale)

        // Create a Paint object
        val paint = Paint()

        // Create a ColorMatrix to convert to grayscale
        val cm = ColorMatrix()
        cm.setSaturation(0f)
        paint.colorFilter = ColorMatrixColorFilter(cm)

        // Draw the bitmap into the grayscale bitmap using the Paint
        c.drawBitmap(bitmap, 0f, 0f, paint)

        return bmpGrayscale
    }

    /**
     * Averages grey levels over every pixel, giving a value from 0 to 255. For example, four
     * pixels with red 0, 0, 255 and 255 give 510 / 4 = 127.5.
     */
    private fun computeAverageLightIntensity(bitmap: Bitmap) : Float {
        var totalIntensity = 0
        for (x in 0 ..<bitmap.width) {
            for (y in 0 ..<bitmap.height) {
                totalIntensity += Color.red(bitmap.getPixel(x, y))
            }
        }
        val averageIntensity = totalIntensity.toFloat() / (bitmap.width * bitmap.height)
        return averageIntensity
    }


    /**
     * Clears detecting so a frame that MediaPipe rejected does not block later frames. No
     * ResultBundle is sent for that frame.
     */
    private fun onDetectionError(e: RuntimeException){
        val errorMessage = e.message ?: "An unknown error has occurred"
        Log.e(TAG, errorMessage)
        detecting = false
    }

    /**
     * Euclidean distance. For eyes at (100, 200) and (160, 200) it gives 60.
     */
    private fun computeDistance(x1: Float, y1: Float, x2: Float, y2: Float) : Float {
        return sqrt((x2 - x1).pow(2) + (y2 - y1).pow(2))
    }

    /**
     * The tolerance is a fraction of each dimension: a 640-wide frame with thresh 0.1 allows 64 px
     * horizontally. When off-centre, an axis within its tolerance is never reported; with both
     * off, the axis with the larger pixel offset is, and a tie goes to the vertical axis.
     * Directions are in image coordinates.
     */
    private fun computeCenteringStatus(boundingBox: Rect, screenWidth: Int, screenHeight: Int, faceCentralizationThresh: Float) : Status {
        val xCentre = boundingBox.exactCenterX()
        val yCentre = boundingBox.exactCenterY()

        val xScreenCentre = screenWidth / 2.0f
        val yScreenCentre = screenHeight / 2.0f

        val xDiff = abs(xCentre - xScreenCentre)
        val yDiff = abs(yCentre - yScreenCentre)

        // With a 640x480 frame and thresh 0.1, a box centred at (400, 250) has xDiff 80 > 64 and
        // yDiff 10 <= 48, so the second branch returns TOO_RIGHT.
        return if (xDiff <= screenWidth * faceCentralizationThresh
            && yDiff <= screenHeight * faceCentralizationThresh) {
            Status.OK
        } else if (yDiff <= screenHeight * faceCentralizationThresh
            || (xDiff > screenWidth * faceCentralizationThresh && xDiff > yDiff)) {
            if (xCentre > xScreenCentre) Status.TOO_RIGHT else Status.TOO_LEFT
        } else {
            if (yCentre > yScreenCentre) Status.TOO_DOWN else Status.TOO_UP
        }
    }

    /**
     * Share of the frame covered by the box. A 200x300 box in a 640x480 frame gives 60000 / 307200
     * ≈ 0.195.
     */
    private fun computeFaceAreaRatio(boundingBox: Rect, screenWidth: Int, screenHeight: Int) : Float {
        val boxArea  = boundingBox.width() * boundingBox.height().toFloat()
        val screenArea = screenWidth * screenHeight.toFloat()
        return boxArea / screenArea
    }

    /**
     * Landmark mode ALL supplies the eye positions, and classification mode ALL supplies the
     * eye-open and smiling probabilities that handleDetections reads.
     */
    private val detectorOptions = FaceDetectorOptions.Builder()
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE).build()


    private fun onDetectionResult(
        result: FaceDetectorResult,
        inputImage: MPImage
    ) {

        // roundOut takes the smallest integer Rect that encloses the float box, so (10.2, 5.7,
        // 50.1, 60.0) becomes (10, 5, 51, 60). These boxes are reported only if the ML Kit pass
        // does not run, because handleDetections replaces them.
        val faces = ArrayList<Rect>()
        val detected = result.detections()

        detected.forEach { detection: Detection ->
            val mappedBox: RectF = detection.boundingBox()
            val rect = Rect()
            mappedBox.roundOut(rect)
            faces.add(rect)
        }

        var status = Status.NO_DETECTION
        var detectionAttributes: FaceAttributes? = null
        var attributeError: String? = null

        if (result.detections().isEmpty()) {
            status = Status.NO_DETECTION
            resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
            detecting = false
            return
        }

        // When reportAllResults is false, MULTIPLE_DETECTIONS is kept and the ML Kit pass still
        // runs on the frame.
        if (result.detections().size > 1) {
            status = Status.MULTIPLE_DETECTIONS
            if (reportAllResults) {
                resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                detecting = false
                return
            }
        }

        // Local function that captures status, detectionAttributes, attributeError and faces, so
        // it continues the state set by the MediaPipe pass. It runs on taskExecutor once ML Kit
        // succeeds.
        fun handleDetections(detections: List<Face>, frameImage: InputImage) {
            faces.clear()
            detections.forEach { detection ->
                faces.add(detection.boundingBox)
            }

            if (detections.isEmpty()) {
                status = Status.NO_DETECTION
                resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                return
            }

            // When reportAllResults is false and several faces are found, the frame continues with
            // the first face in ML Kit's list. In that case the centring step below replaces
            // MULTIPLE_DETECTIONS with the centring status.
            if (detections.size > 1) {
                status = Status.MULTIPLE_DETECTIONS
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                    return
                }
            }

            val detection = detections[0]
            val boundingBox = detection.boundingBox

            // check face prop
            val faceProp = computeFaceAreaRatio(boundingBox, frameImage.width, frameImage.height)

            val faceWidth = detection.boundingBox.width()
            val faceHeight = detection.boundingBox.height()

            // These values are non-null only because detectorOptions turns on landmark and
            // classification modes.
            val leftEyeKeyPoint = detection.getLandmark(FaceLandmark.LEFT_EYE)!!
            val rightEyeKeyPoint = detection.getLandmark(FaceLandmark.RIGHT_EYE)!!

            val ied = computeDistance(leftEyeKeyPoint.position.x, leftEyeKeyPoint.position.y,
                rightEyeKeyPoint.position.x, rightEyeKeyPoint.position.y)

            val leftEyeOpenProbability = detection.leftEyeOpenProbability!!
            val rightEyeOpenProbability = detection.rightEyeOpenProbability!!

            val smilingProbability = detection.smilingProbability!!

            val rollAngle = detection.headEulerAngleZ
            val pitchAngle = detection.headEulerAngleX
            val yawAngle = detection.headEulerAngleY

            // Bitmap.createBitmap throws IllegalArgumentException when the box reaches outside the
            // frame, for example with a negative left. In that case the whole frame is measured
            // for light instead of the face crop.
            val faceBitmap: Bitmap = try {
                Bitmap.createBitmap(currentBitmap!!, detection.boundingBox.left, detection.boundingBox.top,
                    detection.boundingBox.width(), detection.boundingBox.height())
            }catch (e: Exception){
                currentBitmap!!
            }

            val averageLightIntensity = computeAverageLightIntensity(toGrayscale(faceBitmap))
            // Built before any check runs, so every bundle from this point on carries the full set
            // of measurements.
            detectionAttributes = FaceAttributes(faceProp, faceWidth, faceHeight, ied.toInt(), boundingBox,
                rollAngle, pitchAngle, yawAngle, leftEyeOpenProbability, rightEyeOpenProbability, smilingProbability, averageLightIntensity)


            if (faceProp < detectionOptions.minFaceProp) {
                status = Status.TOO_FAR
                attributeError = "faceProp: $faceProp"
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                    return
                }
            } else if (faceProp > detectionOptions.maxFaceProp) {
                status = Status.TOO_CLOSE
                attributeError = "faceProp: $faceProp"
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(
                        faces,
                        status,
                        detectionAttributes,
                        attributeError
                    ))
                    return
                }
            }

            val faceCenteredStatus = computeCenteringStatus(boundingBox, frameImage.width, frameImage.height, detectionOptions.faceCentralizationThresh)
            // With `reportAllResults` false, a centred face keeps a TOO_FAR/TOO_CLOSE from the area
            // check; an off-centre one replaces it.
            if (faceCenteredStatus != Status.OK || (status != Status.TOO_FAR && status != Status.TOO_CLOSE)) {
                status = faceCenteredStatus
            }

            if (faceCenteredStatus != Status.OK && reportAllResults) {
                resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                return
            }

            // Width and height are in pixels of the frame given to ML Kit. The height is checked
            // only when the width passes.
            if (faceWidth < detectionOptions.minFaceWidth) {
                status = Status.TOO_FAR
                attributeError = "faceWidth: $faceWidth"
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(
                        faces,
                        status,
                        detectionAttributes,
                        attributeError
                    ))
                    return
                }
            } else if (faceHeight < detectionOptions.minFaceHeight) {
                status = Status.TOO_FAR
                attributeError = "faceHeight: $faceHeight"

                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                    return
                }
            }

            // Compared as a float but stored in the attributes truncated to Int, so 59.9 is stored
            // as 59.
            if (ied < detectionOptions.ied) {
                status = Status.INVALID_IED
                attributeError = "ied: $ied"
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                    return
                }
            }

            // The right eye is checked only when the left eye passes, so attributeError names only
            // one eye.
            if (leftEyeOpenProbability < detectionOptions.closedEyesThresh) {
                status = Status.CLOSED_EYES
                attributeError = "leftEyeOpenProbability: $leftEyeOpenProbability"
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                    return
                }
            } else if (rightEyeOpenProbability < detectionOptions.closedEyesThresh) {
                status = Status.CLOSED_EYES
                attributeError = "rightEyeOpenProbability: $rightEyeOpenProbability"

                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                    return
                }
            }

            // Uses >=, unlike the < and > checks elsewhere, so a probability exactly at
            // smilingThresh counts as smiling.
            if (smilingProbability >= detectionOptions.smilingThresh) {
                status = Status.SMILING
                attributeError = "smilingProbability: $smilingProbability"
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(
                        faces,
                        status,
                        detectionAttributes,
                        attributeError
                    ))
                    return
                }
            }

            // Compared against the 0–255 grey average of the face crop, or of the whole frame when
            // cropping failed.
            if (averageLightIntensity < detectionOptions.tooDarkThresh) {
                status = Status.TOO_DARK
                attributeError = "averageLightIntensity: $averageLightIntensity"
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
                    return
                }
            } else if (averageLightIntensity > detectionOptions.tooLightThresh) {
                status = Status.TOO_LIGHT
                attributeError = "averageLightIntensity: $averageLightIntensity"
                if (reportAllResults) {
                    resultListener?.invoke(ResultBundle(
                        faces,
                        status,
                        detectionAttributes,
                        attributeError
                    ))
                    return
                }
            }

            // The thresholds are taken as absolute values, so a rollThresh of -10 acts like 10. A
            // roll of 12° against 10 is misaligned.
            val faceAngleMisaligned = abs(rollAngle) > abs(detectionOptions.rollThresh)
            val pitchAngleMisaligned = abs(pitchAngle) > abs(detectionOptions.pitchThresh)
            val yawAngleMisaligned = abs(yawAngle) > abs(detectionOptions.yawThresh)

            // This check has no early return. It is the last check, so it overrides any earlier
            // status in both modes, and the single call below follows it.
            if (faceAngleMisaligned || pitchAngleMisaligned || yawAngleMisaligned) {
                status = Status.FACE_ANGLE_MISALIGNED
                attributeError = "rollAngle: $rollAngle\npitchAngle: $pitchAngle\nyawAngle: $yawAngle"
            }
            // The only bundle sent when no early return happened. When reportAllResults is false,
            // its status is the last failing check, or the centring status (possibly OK) when
            // nothing after centring failed.
            resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
        }

        // Both are set in initialize and cleared in release.
        if (this.detector != null && this.taskExecutor != null) {
            val inputImageFrame = currentBitmap!!
            // Rotation 0 means the bitmap is analysed exactly as it is oriented.
            val inputImage = InputImage.fromBitmap(inputImageFrame, 0)

            // On failure the error is only logged and no ResultBundle is sent for that frame.
            this.detector!!.process(inputImage).addOnSuccessListener(this.taskExecutor!!) { result ->
                handleDetections(result, inputImage)
            }.addOnFailureListener(this.taskExecutor!!) { e ->
                Log.e(TAG, "Face detection error", e)
            }.addOnCompleteListener(this.taskExecutor!!) {
                // The complete listener fires after either success or failure, so the next frame
                // is admitted in both cases.
                detecting = false
            }
        } else {
            // Without the ML Kit pass, the bundle carries the MediaPipe boxes, no attributes, and
            // the status set so far: MULTIPLE_DETECTIONS for several boxes, otherwise the initial
            // NO_DETECTION.
            resultListener?.invoke(ResultBundle(faces, status, detectionAttributes, attributeError))
            detecting = false
        }
    }

    /**
     * True before initialize and after release. In either state detectFace drops every frame.
     */
    private fun isReleased(): Boolean {
        return faceDetector == null && detector == null && taskExecutor == null
    }

    /**
     * Creates the MediaPipe detector first, then the executor and the ML Kit client. ML Kit
     * results are delivered through TaskExecutors.MAIN_THREAD wrapped in the TaskExecutor.
     */
    fun initialize() {
        createDetector()
        this.taskExecutor = TaskExecutor(TaskExecutors.MAIN_THREAD)
        this.detector = FaceDetection.getClient(this.detectorOptions)
    }

    /**
     * Closes both detectors and clears detecting, so a later initialize starts with frames being
     * accepted again.
     */
    fun release() {
        this.detector?.close()
        this.detector = null
        this.taskExecutor?.shutdown()
        this.taskExecutor = null
        faceDetector?.close()
        faceDetector = null
        detecting = false
    }

    fun detectFace(bitmap: Bitmap, reportAllResults: Boolean, onResults: (ResultBundle) -> Unit) {
        // A frame that is not analysed is recycled here, so the caller must not use the bitmap
        // after passing it in.
        if (isReleased() || detecting) {
            bitmap.recycle()
        } else {
            detecting = true
            currentBitmap = bitmap
            resultListener = onResults
            this.reportAllResults = reportAllResults

            // Live-stream mode needs a timestamp for each frame, and uptimeMillis supplies one
            // from a monotonic clock.
            val frameTime = SystemClock.uptimeMillis()
            val mpImage = BitmapImageBuilder(currentBitmap!!).build()
            try {
                faceDetector?.detectAsync(mpImage, frameTime)
            } catch (e: Exception) {
                Log.e(TAG, "detectFace failed: ${e.message}", e)
                detecting = false
            }
        }
    }

    companion object {
        private val TAG = "FaceSDK/" + FaceAnalyzer::class.java.simpleName
    }
}
