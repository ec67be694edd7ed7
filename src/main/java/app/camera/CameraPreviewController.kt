/*
 * Runs a CameraX session on the back camera. startCamera gets the process camera provider
 * asynchronously, and on the main thread binds a preview, a still capture and an analysis use case
 * to the lifecycle owner. After binding, the torch, exposure compensation and zoom are applied,
 * and the PreviewView surface is attached. focusAt turns a rectangle's centre into a metering
 * point and reports success through a callback. takePicture unbinds preview and analysis, captures
 * one frame in memory, rotates it through ImageUtils and hands the bitmap back; on a capture error
 * all use cases are bound again.
 */
package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.util.Size
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.image.ImageUtils
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * When analyzer is null the analysis use case is still built and bound, but no analyzer is set on
 * it.
 */
class CameraPreviewController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val cameraPreview: PreviewView,
    private val backgroundExecutor: ExecutorService,
    private val analyzer: ImageAnalysis.Analyzer?,
) {
    /**
     * These three are replaced with new instances on every bindUseCases call and stay null until
     * the first one runs.
     */
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Set only when bindToLifecycle succeeds, so a failed binding leaves the earlier value;
     * focusAt and the torch, exposure and zoom methods return early while it is null.
     */
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Only ever the back camera; bindCameraProvider throws rather than picking another lens.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK

    /**
     * Null when no camera is bound or exposure compensation is unsupported; otherwise the range's lower and upper bounds.
     */
    private val exposureRange: Pair<Int, Int>? get() {
        val cameraExposureState = camera?.cameraInfo?.exposureState ?: return null
        return if (cameraExposureState.isExposureCompensationSupported) cameraExposureState.exposureCompensationRange.run { lower to upper} else null
    }
    /**
     * False until bindCameraProvider has stored a provider.
     */
    private val hasBackCamera: Boolean get() = cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false

    /**
     * Runs as the future's listener, so get() returns the completed result without waiting.
     */
    private fun bindCameraProvider(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        cameraProvider = cameraProviderFuture.get()
        lensFacing = if (hasBackCamera) CameraSelector.LENS_FACING_BACK else throw IllegalStateException("Back camera are unavailable")
        bindUseCases()
    }
    /**
     * Reads the rotation from the PreviewView's display, so the view must be attached to a window
     * when this runs.
     */
    private fun bindUseCases() {
        val rotation = cameraPreview.display.rotation
        val cameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        // Preview and capture share the 16:9 selector aimed at 1920x1080, while analysis asks only
        // for 640x480 with no aspect ratio strategy; if the exact size is missing, the nearest
        // smaller size is tried before any larger one.
        val aspectRatio = AspectRatioStrategy(AspectRatio.RATIO_16_9, AspectRatioStrategy.FALLBACK_RULE_AUTO)
        val displayResolution = ResolutionStrategy(Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
        val analysisResolution = ResolutionStrategy(Size(640, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        val previewResolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(aspectRatio)
            .setResolutionStrategy(displayResolution)
            .build()

        val analysisResolutionSelector = ResolutionSelector.Builder()
            .setResolutionStrategy(analysisResolution)
            .build()

        preview = Preview.Builder()
            .setResolutionSelector(previewResolutionSelector)
            .setTargetRotation(rotation)
            .build()


        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setResolutionSelector(previewResolutionSelector)
            .setTargetRotation(rotation)
            .build()
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy and keeps only the
        // newest one.
        imageAnalysis = ImageAnalysis.Builder()
            .setResolutionSelector(analysisResolutionSelector)
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also {
                analyzer?.let { newAnalyzer ->
                    it.setAnalyzer(backgroundExecutor, newAnalyzer)
                }
            }

        // Clears any earlier binding, including the one rebuilt by onError, so only the use case
        // instances just created stay bound.
        cameraProvider.unbindAll()

        // Any exception from binding or from the settings that follow is only logged; the use case
        // fields still hold the new, unbound instances.
        try {
            camera = cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageCapture,
                imageAnalysis
            )
            // These calls must come after camera is assigned, because each one returns at once
            // while camera is null.
            enableTorch()
            applyExposureCompensation()
            applyZoom()

            // The surface provider is set only after binding succeeds, so a failed binding shows
            // no preview frames.
            preview?.setSurfaceProvider(cameraPreview.surfaceProvider)
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
        }
    }

    /**
     * With no bound camera this returns without ever calling focusCallback. The work is posted to
     * the main executor, where the PreviewView's metering point factory is read.
     */
    fun focusAt(focalPoint: Rect, focusCallback: (Boolean) -> Unit) {
        val executeCamera = camera ?: return
        ContextCompat.getMainExecutor(context).execute { startFocus(focalPoint, executeCamera, focusCallback) }
    }
    private fun startFocus(focalPoint: Rect, camera: Camera, focusCallback: (Boolean) -> Unit) {
        val meteringPointFactory: MeteringPointFactory = cameraPreview.meteringPointFactory
        // The point is the rectangle's centre in view coordinates: Rect(100, 200, 300, 400) gives
        // (200f, 300f).
        val meteringPoint: MeteringPoint = meteringPointFactory.createPoint(focalPoint.exactCenterX(), focalPoint.exactCenterY())
        // After 3 seconds the focus and metering region is cancelled on its own.
        val meteringAction = FocusMeteringAction.Builder(meteringPoint).setAutoCancelDuration(3, TimeUnit.SECONDS).build()

        val focusListenableFuture: ListenableFuture<FocusMeteringResult> = camera.cameraControl.startFocusAndMetering(meteringAction)
        // The result is read on backgroundExecutor, so focusCallback runs there and not on the
        // main thread.
        focusListenableFuture.addListener(
            { notifyFocusResult(focusListenableFuture, focusCallback) },
            backgroundExecutor
        )
    }

    fun enableTorch() {
        val camera = this.camera ?: return
        camera.cameraControl.enableTorch(true)
    }

    /**
     * If the future fails or is cancelled, the exception is printed and focusCallback is not
     * called.
     */
    private fun notifyFocusResult(focusListenableFuture: ListenableFuture<FocusMeteringResult>, focusCallback: (Boolean) -> Unit) {
        try {
            focusCallback(focusListenableFuture.get().isFocusSuccessful)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun applyExposureCompensation() {
        val camera = this.camera ?: return
        val cameraExposureState = camera.cameraInfo.exposureState
        if (cameraExposureState.isExposureCompensationSupported) {
            // Worked example: with a supported range of (-4, 4), the target -12 is clamped to -4.
            val exposureRange = exposureRange ?: return
            // Target exposure index, clamped to the range the camera supports
            val cameraExposure = (-12).coerceIn(exposureRange.first, exposureRange.second)
            camera.cameraControl.setExposureCompensationIndex(cameraExposure)
        }
    }
    /**
     * The zoom step is skipped on any device whose lowercased model name contains "moto e(7)".
     */
    fun applyZoom() {
        val camera = this.camera ?: return
        if (Build.MODEL.lowercase().contains("moto e(7)")) {
            return
        }
        val zoomState = camera.cameraInfo.zoomState.value
        // Falls back to 1f when there is no zoom state yet, e.g. 2f becomes 2.6f.
        val newZoom = (zoomState?.zoomRatio ?: 1f) * 1.3f
        // The current ratio is read again on each call, so each call scales up whatever zoom is
        // active at that moment.
        camera.cameraControl.setZoomRatio(newZoom)
    }
    fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so binding and the rotation read happen on the
        // main thread.
        cameraProviderFuture.addListener({ bindCameraProvider(cameraProviderFuture) }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Only unbinds; the fields keep their values, and a later startCamera builds and binds fresh
     * use cases.
     */
    fun stopCamera() {
        cameraProvider?.unbindAll()
    }
    /**
     * The result reaches onTakePicture on backgroundExecutor. If imageCapture is still null,
     * nothing is captured but the unbind is still posted. After a successful capture nothing here
     * binds preview or analysis again.
     */
    fun takePicture(onTakePicture: (Bitmap) -> Unit) {
        // The unbind is posted, so it may run after takePicture is called. imageCapture itself stays bound.
        ContextCompat.getMainExecutor(context).execute { unbindUseCases() }
        imageCapture?.takePicture(backgroundExecutor, PhotoCaptureCallback(onTakePicture))
    }

    /**
     * Leaves imageCapture bound so the capture in progress can finish.
     */
    private fun unbindUseCases() {
        cameraProvider?.unbind(preview)
        cameraProvider?.unbind(imageAnalysis)
    }

    /**
     * An inner class, so onError can reach context and bindUseCases on the enclosing controller.
     */
    inner class PhotoCaptureCallback(
        private val onTakePicture: (Bitmap) -> Unit
    ): ImageCapture.OnImageCapturedCallback() {
        override fun onCaptureSuccess(image: ImageProxy) {
            // The bitmap and rotation are read before close(), because the proxy's buffers must
            // not be used after it is closed.
            val originalBitmap = image.toBitmap()
            val rotationDegrees = image.imageInfo.rotationDegrees
            image.close()

            // The bitmap is rotated by the degrees the capture reports relative to the target
            // rotation set at bind time.
            val rotatedBitmap = ImageUtils.instance
                .transformBitmap(originalBitmap, rotationDegrees, false, false)

            onTakePicture(rotatedBitmap)
        }

        /**
         * Failures are logged, and onTakePicture is never called. The preview and analysis that
         * takePicture unbound are bound again, so frames arrive and a capture can be asked again.
         */
        override fun onError(exc: ImageCaptureException) {
            Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
            ContextCompat.getMainExecutor(context).execute { bindUseCases() }
        }
    }

    companion object {
        /**
         * Resolves to "FingerprintSDK/CameraPreviewController".
         */
        private val TAG = "FingerprintSDK/" + CameraPreviewController::class.java.simpleName
    }
}
