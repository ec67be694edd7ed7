/*
 * Stand-in for ML Kit face detection (ML Kit is not served by any registry here): only the members
 * the face analyzer calls. It needs no model. The faces are the skin regions (stubs.SkinRegions);
 * within each, the eyes are the two largest dark regions of the upper part, left and right of the
 * middle, and the mouth the largest dark region of the lower part. From these it gives:
 * - an eye's open probability from its height against its width (a round eye is open, a line shut);
 * - the smiling probability from the mouth's width against the face's (a third is neutral, three
 *   fifths or more a smile);
 * - roll as the eye line's angle, yaw as the eyes' horizontal offset from the face's middle and
 *   pitch as their vertical offset from two fifths down the face, both as shares of 90 degrees.
 */
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import stubs.SkinRegions
import java.util.concurrent.Executors
import kotlin.math.atan2

class FaceDetectorOptions private constructor() {
    class Builder {
        /**
         * All three modes are ignored, so every face gets landmarks and probabilities, whereas ML
         * Kit leaves them null unless the landmark and classification modes ask for them.
         */
        fun setLandmarkMode(mode: Int) = this

        fun setClassificationMode(mode: Int) = this

        fun setPerformanceMode(mode: Int) = this

        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_ALL = 2
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

class FaceLandmark internal constructor(val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val RIGHT_EYE = 10
    }
}

class Face internal constructor(
    val boundingBox: Rect,
    private val landmarks: Map<Int, FaceLandmark>,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val smilingProbability: Float?,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float
) {
    fun getLandmark(type: Int) = landmarks[type]
}

class FaceDetector internal constructor() {
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * The image's rotationDegrees is never applied, whereas ML Kit detects on the image turned
     * upright by it.
     */
    @Suppress("DEPRECATION")
    fun process(image: InputImage): Task<List<Face>> = Tasks.call(worker) { SkinRegions.find(image.bitmap).mapNotNull { measure(image.bitmap, it.box) } }

    fun close() {
        worker.shutdown()
    }

    private fun isDark(pixel: Int) = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 < 70

    /** The dark regions of part of the face, largest first, in the bitmap's pixels. */
    private fun darkRegions(bitmap: Bitmap, part: Rect): List<Rect> {
        if (part.isEmpty) return emptyList()
        val crop = Bitmap.createBitmap(bitmap, part.left, part.top, part.width(), part.height())
        return SkinRegions.find(crop, 1, ::isDark)
            .map { Rect(it.box).apply { offset(part.left, part.top) } }
            .sortedByDescending { it.width() * it.height() }
    }

    private fun measure(bitmap: Bitmap, box: Rect): Face? {
        val middle = box.centerX()
        val eyeLine = box.top + box.height() * 3 / 5
        // The subject's left eye is on the image's right.
        val rightEye = darkRegions(bitmap, Rect(box.left, box.top, middle, eyeLine)).firstOrNull() ?: return null
        val leftEye = darkRegions(bitmap, Rect(middle, box.top, box.right, eyeLine)).firstOrNull() ?: return null
        val mouth = darkRegions(bitmap, Rect(box.left, eyeLine, box.right, box.bottom)).firstOrNull()

        val right = PointF(rightEye.exactCenterX(), rightEye.exactCenterY())
        val left = PointF(leftEye.exactCenterX(), leftEye.exactCenterY())
        val roll = Math.toDegrees(atan2((left.y - right.y).toDouble(), (left.x - right.x).toDouble())).toFloat()
        val yaw = ((left.x + right.x) / 2 - box.exactCenterX()) / (box.width() / 2f) * 90
        val pitch = (box.top + box.height() * 0.4f - (left.y + right.y) / 2) / (box.height() / 2f) * 90
        val smiling = ((mouth?.width() ?: 0).toFloat() / box.width() - 0.3f) / 0.3f

        return Face(
            box,
            mapOf(FaceLandmark.LEFT_EYE to FaceLandmark(left), FaceLandmark.RIGHT_EYE to FaceLandmark(right)),
            openness(leftEye),
            openness(rightEye),
            smiling.coerceIn(0f, 1f),
            pitch,
            yaw,
            roll
        )
    }

    /** A round eye is open (1); one four times as wide as tall or flatter, shut (0.5 or less). */
    private fun openness(eye: Rect) = (2f * eye.height() / eye.width()).coerceIn(0f, 1f)
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
