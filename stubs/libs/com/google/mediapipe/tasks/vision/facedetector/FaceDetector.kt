/*
 * Stand-in for MediaPipe's face detector (MediaPipe Tasks is not served by any registry here):
 * only the members the face screens call. It runs without a model: a face is a connected region
 * of skin-coloured pixels (stubs.SkinRegions), and its score is how fully the region fills its box
 * (an upright oval fills about 0.79 of it). Results and errors reach the listeners on the detector's own thread, as
 * in the live-stream mode.
 */
package com.google.mediapipe.tasks.vision.facedetector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.RunningMode
import stubs.SkinRegions
import java.util.concurrent.Executors

class FaceDetectorResult internal constructor(private val detections: List<Detection>, private val timestampMs: Long) {
    fun detections() = detections

    fun timestampMs() = timestampMs
}

class FaceDetector private constructor(private val options: FaceDetectorOptions) {
    private val worker = Executors.newSingleThreadExecutor()

    class FaceDetectorOptions private constructor(
        internal val minDetectionConfidence: Float,
        internal val resultListener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>?,
        internal val errorListener: ErrorListener?
    ) {
        class Builder {
            private var minDetectionConfidence = 0.5f
            private var resultListener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>? = null
            private var errorListener: ErrorListener? = null

            fun setBaseOptions(baseOptions: BaseOptions) = this

            fun setMinDetectionConfidence(confidence: Float) = apply { minDetectionConfidence = confidence }

            /**
             * The mode is dropped and detectAsync always runs, whereas MediaPipe allows
             * detectAsync only in LIVE_STREAM mode.
             */
            fun setRunningMode(runningMode: RunningMode) = this

            fun setResultListener(listener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>) = apply { resultListener = listener }

            fun setErrorListener(listener: ErrorListener) = apply { errorListener = listener }

            fun build() = FaceDetectorOptions(minDetectionConfidence, resultListener, errorListener)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    /**
     * Timestamps are not checked, whereas MediaPipe rejects timestamps that do not increase
     * monotonically.
     */
    fun detectAsync(image: MPImage, timestampMs: Long) {
        worker.execute {
            try {
                val faces = findFaces(image.bitmap).filter { it.score >= options.minDetectionConfidence }
                options.resultListener?.run(FaceDetectorResult(faces, timestampMs), image)
            } catch (e: RuntimeException) {
                options.errorListener?.onError(e)
            }
        }
    }

    fun close() {
        worker.shutdown()
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceDetectorOptions) = FaceDetector(options)

        private fun findFaces(bitmap: Bitmap) =
            SkinRegions.find(bitmap).map { Detection(RectF(it.box), it.fill) }
    }
}
