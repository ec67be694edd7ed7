/*
 * Stand-in for the phone's camera, a device: Robolectric, the host here, has none, and no frame or
 * photo ever arrives by itself. It gives Robolectric a back and a front camera, so that CameraX
 * binds, and hands frames and photos made from bitmaps to the use cases the screens have bound.
 */
package stubs

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.imagecapture.TakePictureManagerImpl
import androidx.camera.core.imagecapture.TakePictureRequest
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.nio.ByteBuffer
import java.util.Deque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object CameraDevice {
    /** Gives the device a back camera ("0") and a front camera ("1"). */
    fun install(context: Context) {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK))
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT))
    }

    private fun characteristics(facing: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        val streams = StreamConfigurationMapBuilder.newBuilder()
        // HAL formats: YUV_420_888, BLOB (JPEG) and PRIVATE, at sizes that fit the host's screen.
        for (format in listOf(ImageFormat.YUV_420_888, 0x21, 0x22)) {
            for (size in listOf(Size(320, 240), Size(640, 480))) streams.addOutputSize(format, size)
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        // The back camera has a flash, the front one none.
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build())
        return characteristics
    }

    /** The use cases bound to CameraX's lifecycle cameras. */
    @Suppress("UNCHECKED_CAST")
    private fun boundUseCases(): List<UseCase> {
        val repository = Class.forName("androidx.camera.lifecycle.LifecycleCameraRepository")
        val instance = repository.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        val cameras = repository.getDeclaredMethod("getLifecycleCameras").apply { isAccessible = true }.invoke(instance) as Collection<Any>
        return cameras.flatMap { camera ->
            camera.javaClass.getMethod("getUseCases").invoke(camera) as List<UseCase>
        }
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /**
     * Hands a frame to the bound ImageAnalysis analyzer on its executor and waits, 10 s at most,
     * until the analyzer has taken it; false when none is bound.
     */
    fun sendFrame(frame: Bitmap, rotationDegrees: Int = 90): Boolean {
        val analysis = boundUseCases().filterIsInstance<ImageAnalysis>().firstOrNull() ?: return false
        val analyzer = field(analysis, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer? ?: return false
        val executor = field(analysis, "mSubscribedAnalyzerExecutor") as Executor
        val taken = CountDownLatch(1)
        executor.execute {
            try {
                analyzer.analyze(Frame(frame, rotationDegrees))
            } finally {
                taken.countDown()
            }
        }
        taken.await(10, TimeUnit.SECONDS)
        return true
    }

    /** Hands a photo to the pending ImageCapture request; false when there is none. */
    fun takePhoto(photo: Bitmap, rotationDegrees: Int = 0) = answerPhoto { it.onCaptureSuccess(Frame(photo, rotationDegrees)) }

    /** Fails the pending ImageCapture request, as a camera error does; false when there is none. */
    fun failPhoto() = answerPhoto { it.onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Capture failed", null)) }

    @Suppress("UNCHECKED_CAST")
    private fun answerPhoto(answer: (ImageCapture.OnImageCapturedCallback) -> Unit): Boolean {
        val capture = boundUseCases().filterIsInstance<ImageCapture>().firstOrNull() ?: return false
        val manager = ImageCapture::class.java.getDeclaredMethod("getTakePictureManager")
            .apply { isAccessible = true }.invoke(capture) as TakePictureManagerImpl
        val request = manager.capturingRequest?.takePictureRequest
            ?: (field(manager, "mNewRequests") as Deque<TakePictureRequest>).pollFirst()
            ?: return false
        val executor = TakePictureRequest::class.java.getDeclaredMethod("getAppExecutor")
            .apply { isAccessible = true }.invoke(request) as Executor
        executor.execute { answer(request.inMemoryCallback!!) }
        return true
    }

    /**
     * A camera image made from a bitmap: YUV_420_888 planes from its pixels, and the bitmap itself.
     * Once closed, its size can't be read, as a device's image's can't.
     */
    private class Frame(private val bitmap: Bitmap, private val rotationDegrees: Int) : ImageProxy {
        private var crop = Rect(0, 0, bitmap.width, bitmap.height)
        @Volatile private var closed = false

        /** Made when first asked for: the face screens only take the bitmap. */
        private val yuv: Array<ImageProxy.PlaneProxy> by lazy {
            val w = bitmap.width
            val h = bitmap.height
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val y = ByteArray(w * h)
            val u = ByteArray(w * h / 4)
            val v = ByteArray(w * h / 4)
            for (i in pixels.indices) {
                val r = pixels[i] shr 16 and 0xFF
                val g = pixels[i] shr 8 and 0xFF
                val b = pixels[i] and 0xFF
                y[i] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                val row = i / w
                val col = i % w
                if (row % 2 == 0 && col % 2 == 0) {
                    val c = row / 2 * (w / 2) + col / 2
                    u[c] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                    v[c] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                }
            }
            arrayOf(Plane(y, w), Plane(u, w / 2), Plane(v, w / 2))
        }

        private class Plane(private val bytes: ByteArray, private val rowStride: Int) : ImageProxy.PlaneProxy {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }

        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            // Gives a new value on each call, unlike a camera image, whose timestamp stays fixed.
            override fun getTimestamp(): Long = System.nanoTime()
            override fun getRotationDegrees(): Int = this@Frame.rotationDegrees
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }

        /**
         * Only width and height check closed, so planes, crop and info stay readable after close,
         * whereas a closed Android Image throws IllegalStateException from its methods.
         */
        override fun close() { closed = true }
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, bitmap.width, bitmap.height) }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight(): Int = bitmap.height.also { check(!closed) { "Image is already closed" } }
        override fun getWidth(): Int = bitmap.width.also { check(!closed) { "Image is already closed" } }
        override fun getPlanes() = yuv
        override fun getImageInfo() = info
        override fun getImage() = null
        /**
         * Copies the source bitmap instead of converting the YUV planes, whereas CameraX builds
         * the bitmap from the image's planes.
         */
        override fun toBitmap(): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }
}
