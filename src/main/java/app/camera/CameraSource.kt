package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.util.Size
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.image.ImageUtils
import camera.CameraSettings
import java.util.concurrent.ExecutorService

/**
 * The face screens' camera over CameraX: a preview, a photo capture and a frame analysis on the
 * lens facing the given way (CameraSelector.LENS_FACING_FRONT or LENS_FACING_BACK).
 */
class CameraSource(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val targetView: PreviewView,
    private var facing: Int,
    private var flash: FlashMode,
    private val rotated: Boolean,
    private val resolution: CameraSettings,
    private val executor: ExecutorService,
    private val analysisStrategy: (ImageProxy) -> Unit
) {
    enum class FlashMode { OFF, ALWAYS, TORCH }

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null

    /** Binds the use cases once CameraX is ready, on the main thread. */
    fun start() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            bindUseCases()
        }, ContextCompat.getMainExecutor(context))
    }

    private fun bindUseCases() {
        // CameraX may get ready after the screen has gone.
        if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val cameraProvider = cameraProvider ?: return
        val rotation = targetView.display.rotation
        val captureResolution = ResolutionSelector.Builder().setResolutionStrategy(
            when (resolution) {
                CameraSettings.LOW -> ResolutionStrategy(Size(320, 240), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
                CameraSettings.MEDIUM -> ResolutionStrategy(Size(640, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
                CameraSettings.HIGH -> ResolutionStrategy(Size(1280, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
                CameraSettings.VERYHIGH -> ResolutionStrategy(Size(1920, 1080), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
                CameraSettings.ULTRAHIGH -> ResolutionStrategy(Size(3840, 2160), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER)
                CameraSettings.MAX -> ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY
            }
        ).build()
        val analysisResolution = ResolutionSelector.Builder()
            .setResolutionStrategy(ResolutionStrategy(Size(640, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER))
            .build()

        val preview = Preview.Builder().setResolutionSelector(captureResolution).setTargetRotation(rotation).build()
        imageCapture = ImageCapture.Builder()
            .setResolutionSelector(captureResolution)
            .setTargetRotation(rotation)
            .setFlashMode(if (flash == FlashMode.ALWAYS) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
            .build()
        imageAnalysis = ImageAnalysis.Builder()
            .setResolutionSelector(analysisResolution)
            .setTargetRotation(rotation)
            .setOutputImageRotationEnabled(rotated)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
            .also { it.setAnalyzer(executor, analysisStrategy) }

        cameraProvider.unbindAll()
        // A binding failure is only logged, and the screen stays without camera.
        try {
            val selector = CameraSelector.Builder().requireLensFacing(facing).build()
            camera = cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture, imageAnalysis)
            camera?.cameraControl?.enableTorch(flash == FlashMode.TORCH)
            preview.setSurfaceProvider(targetView.surfaceProvider)
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
        }
    }

    fun stop() {
        cameraProvider?.unbindAll()
    }

    /** Stops handing frames to the analysis; the preview and the photo capture stay. */
    fun stopAnalysis() {
        imageAnalysis?.clearAnalyzer()
        cameraProvider?.unbind(imageAnalysis)
    }

    /** Turns to the other lens and binds again. */
    fun switchCamera() {
        facing = if (isFrontCamera()) CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
        bindUseCases()
    }

    fun setFlashMode(flashMode: FlashMode) {
        flash = flashMode
        imageCapture?.flashMode = if (flashMode == FlashMode.ALWAYS) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF
        camera?.cameraControl?.enableTorch(flashMode == FlashMode.TORCH)
    }

    fun isFrontCamera(): Boolean = facing == CameraSelector.LENS_FACING_FRONT

    /** True when the photo flash is on and the bound camera has a flash unit. */
    fun isFlashOn(): Boolean = flash == FlashMode.ALWAYS && camera?.cameraInfo?.hasFlashUnit() == true

    /** True when the bound camera reports its torch on. */
    fun isTorchOn(): Boolean = camera?.cameraInfo?.torchState?.value == TorchState.ON

    /** Takes a photo and hands it, turned upright, to onTakePicture on the executor. */
    fun takePicture(onTakePicture: (Bitmap) -> Unit) {
        imageCapture?.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = image.toBitmap()
                val rotationDegrees = image.imageInfo.rotationDegrees
                image.close()
                onTakePicture(ImageUtils.instance.transformBitmap(bitmap, rotationDegrees, false, false))
            }

            /** Failures are only logged, and onTakePicture is never called. */
            override fun onError(exc: ImageCaptureException) {
                Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
            }
        })
    }

    companion object {
        private val TAG = "FaceSDK/" + CameraSource::class.java.simpleName
    }
}
