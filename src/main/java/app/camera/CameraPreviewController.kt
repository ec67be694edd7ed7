package app.camera

import G.a_2
import G.c_2
import G.d_2
import J.g_2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import app.image.ImageUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import v.C_2
import v.D_2
import v.M_2
import v.N_2
import v.a0_2
import v.b0_2
import v.f0_2
import v.h_2
import v.p_2

class CameraPreviewController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val cameraPreview: PreviewView,
    private val backgroundExecutor: ExecutorService,
    private val analyzer: ImageAnalysis.Analyzer?,
) {
    private var preview: f0_2? = null
    private var imageCapture: M_2? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var camera: h_2? = null
    private var cameraProvider: g_2? = null

    /**
     * Only ever set to 1; bindCameraProvider throws rather than picking another value.
     */
    private var lensFacing = 1

    /**
     * Null when no camera is bound or a() is false; otherwise the range's lower and upper bounds.
     */
    private val exposureRange: Pair<Int, Int>? get() {
        val cameraExposureState = camera?.c()?.h() ?: return null
        return if (cameraExposureState.a()) cameraExposureState.b().run { lower to upper} else null
    }
    private val hasBackCamera: Boolean get() = cameraProvider?.q(p_2.d) ?: false

    /**
     * Runs on the main executor, through the listener set in startCamera.
     */
    private fun bindCameraProvider(cameraProviderFuture: Y4.a_2<g_2>) {
        cameraProvider = cameraProviderFuture.get()
        lensFacing = if (hasBackCamera) 1 else throw IllegalStateException("Back camera are unavailable")
        bindUseCases()
    }
    private fun bindUseCases() {
        val rotation = cameraPreview.display.rotation
        val cameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        val aspectRatio = a_2(1, 1)
        val displayResolution = d_2(Size(1920, 1080), 3)
        val analysisResolution = d_2(Size(640, 480), 3)
        val cameraSelector = p_2.a_2().b(lensFacing).a()
        val previewUseCase = c_2.a_2()
            .d(aspectRatio)
            .f(displayResolution)
            .a()

        val imageAnalysisUseCase = c_2.a_2()
            .f(analysisResolution)
            .a()

        preview = f0_2.a_2()
            .j(previewUseCase)
            .d(rotation)
            .e()


        imageCapture = M_2.b_2()
            .h(0)
            .l(previewUseCase)
            .d(rotation)
            .e()
        imageAnalysis = ImageAnalysis.Builder()
            .l(imageAnalysisUseCase)
            .d(rotation)
            .h(0)
            .e()
            .also {
                analyzer?.let { newAnalyzer ->
                    it.setAnalyzer(backgroundExecutor, newAnalyzer)
                }
            }

        // Called before every bind, which is the same call stopCamera makes.
        cameraProvider.v()

        // A binding failure is only logged. camera keeps its previous value, and torch, exposure,
        // zoom and surface setup are skipped.
        try {
            camera = cameraProvider.h(
                lifecycleOwner,
                cameraSelector,
                preview,
                imageCapture,
                imageAnalysis
            )
            enableTorch()
            applyExposureCompensation()
            applyZoom()

            // The surface provider is attached only after binding and the three adjustments
            // succeed.
            preview?.j0(cameraPreview.surfaceProvider)
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
        }
    }

    fun focusAt(focalPoint: Rect, focusCallback: (Boolean) -> Unit) {
        val executeCamera = camera ?: return
        // startFocus reads cameraPreview, so it is posted to the main executor.
        ContextCompat.getMainExecutor(context).execute { startFocus(focalPoint, executeCamera, focusCallback) }
    }
    private fun startFocus(focalPoint: Rect, camera: h_2, focusCallback: (Boolean) -> Unit) {
        val meteringPointFactory: b0_2 = cameraPreview.meteringPointFactory
        // Focuses on the rectangle's centre, e.g. Rect(100, 200, 300, 400) gives (200, 300).
        val meteringPoint: a0_2 = meteringPointFactory.b(focalPoint.exactCenterX(), focalPoint.exactCenterY())
        val meteringAction = C_2.a_2(meteringPoint).d(3, TimeUnit.SECONDS).b()

        val focusListenableFuture: Y4.a_2<D_2> = camera.a().k(meteringAction)
        // The result is read on backgroundExecutor, so focusCallback runs there and not on the
        // main thread.
        focusListenableFuture.d(
            { notifyFocusResult(focusListenableFuture, focusCallback) },
            backgroundExecutor
        )
    }

    fun enableTorch() {
        val camera = this.camera ?: return
        camera.a().i(true)
    }

    private fun notifyFocusResult(focusListenableFuture: Y4.a_2<D_2>, focusCallback: (Boolean) -> Unit) {
        try {
            // On any exception the trace is printed and focusCallback is not invoked.
            focusCallback(focusListenableFuture.get().c())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun applyExposureCompensation() {
        val camera = this.camera ?: return
        val cameraExposureState = camera.c().h()
        if (cameraExposureState.a()) {
            val exposureRange = exposureRange ?: return
            // Target exposure index, clamped to the range the camera supports
            val cameraExposure = (-12).coerceIn(exposureRange.first, exposureRange.second)
            camera.a().l(cameraExposure)
        }
    }
    fun applyZoom() {
        val camera = this.camera ?: return
        // Skipped for one device model, matched as a substring of the lowercased model name.
        if (Build.MODEL.lowercase().contains("moto e(7)")) {
            return
        }
        val zoomState = camera.c().r().e()
        // Falls back to 1f when e() is null, e.g. 2f becomes 2.6f.
        val newZoom = (zoomState?.c() ?: 1f) * 1.3f
        camera.a().f(newZoom)
    }
    fun startCamera() {
        val cameraProviderFuture = g_2.m(context)
        cameraProviderFuture.d({ bindCameraProvider(cameraProviderFuture) }, ContextCompat.getMainExecutor(context))
    }

    fun stopCamera() {
        cameraProvider?.v()
    }
    fun takePicture(onTakePicture: (Bitmap) -> Unit) {
        // The unbind is posted, so it may run after E0 is called. imageCapture itself stays bound.
        ContextCompat.getMainExecutor(context).execute { unbindUseCases() }
        imageCapture?.E0(backgroundExecutor, PhotoCaptureCallback(onTakePicture))
    }

    private fun unbindUseCases() {
        cameraProvider?.u(preview)
        cameraProvider?.u(imageAnalysis)
    }

    class PhotoCaptureCallback(
        private val onTakePicture: (Bitmap) -> Unit
    ): M_2.d_2() {
        override fun b(image: ImageProxy) {
            // Bitmap and rotation are read before close(), because the proxy must not be used
            // after it is closed.
            val originalBitmap = image.x0()
            val rotationDegrees = image.k().c()
            image.close()

            val rotatedBitmap = ImageUtils.instance
                .transformBitmap(originalBitmap, rotationDegrees, false, false)

            onTakePicture(rotatedBitmap)
        }

        /**
         * Failures are only logged, and onTakePicture is never called.
         */
        override fun c(exc: N_2) {
            Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
        }
    }

    companion object {
        private val TAG = "FingerprintSDK/" + CameraPreviewController::class.java.simpleName
    }
}
