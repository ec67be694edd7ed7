/*
 * A singleton that wraps a native finger manager, referenced by a Long handle, from two libraries
 * loaded in the companion. init copies detector.svm to the app's external files directory and
 * creates the manager from that path. Frames are then pushed through sendFrame or segmentFrame,
 * and startCapture registers callbacks before starting. captureEventHandler and statusEventHandler
 * forward results to the listeners. stopCapture stops the manager, marks it stopped and clears the
 * singleton, and release then destroys the handle.
 */
package br.com.dalterio.fingerprintsdk.engine

import app.fingerprint.EngineState
import events.EngineListener
import capture.HandType
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import app.image.ImageUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class FingerEngine private constructor() {
    /**
     * initialized guards init and stopCapture. stopped is set by stopCapture and consumed by
     * release, so the handle is destroyed only after a stop, and only once.
     */
    private var initialized = false
    private var stopped = false
    private var status = EngineState.STOPPED
    private var statusListener: EngineListener<EngineState>? = null
    private var captureListener: EngineListener<Boolean>? = null

    /**
     * 0 means no native manager has been created; only setMinFingersToCapture checks for it.
     */
    private var fingerManager: Long = 0L

    companion object {
        private val TAG: String = FingerEngine::class.java.simpleName
        private fun getTag(): String {
            return "FingerprintSDK/$TAG"
        }

        @Volatile
        private var INSTANCE: FingerEngine? = null

        /**
         * Double-checked locking: a volatile read first, then a second read inside the lock, so at
         * most one instance is created.
         */
        fun getInstance(): FingerEngine {
            var instance = INSTANCE
            if (instance == null) {
                synchronized(this) {
                    instance = INSTANCE
                    if (instance == null) {
                        instance = FingerEngine()
                        INSTANCE = instance
                    }
                }
            }
            return instance!!
        }

        /**
         * Both libraries load on first use of the companion, before any external function can be
         * called.
         */
        init {
            System.loadLibrary("fingerprintsdk")
            System.loadLibrary("TouchlessCapture")
        }
    }

    private external fun createFingerManager(svmPath: String): Long

    private external fun destroyFingerManager(fingerManager: Long)

    private external fun convertPictureImage(
        fingerManager: Long,
        frame: ByteArray,
        strideFrame: Long,
        height: Int,
        width: Int,
        results: ArrayList<ByteArray>,
        dimensions: IntArray
    )

    private external fun getNumberOfFingerTips(
        fingerManager: Long
    ): Int

    private external fun getSegmentedFingers(
        fingerManager: Long,
        fingerResults: ArrayList<ByteArray>,
        dimensions: IntArray
    )

    private external fun getFingerRects(
        fingerManager: Long
    ): IntArray

    private external fun segmentation(
        fingerManager: Long,
        frame: ByteArray,
        strideFrame: Long,
        height: Int,
        width: Int,
    )

    private external fun sendImage(
        fingerManager: Long,
        frame: ByteArray,
        strideFrame: Long,
        height: Int,
        width: Int,
        focused: Boolean
    )

    /**
     * mode receives the HandType ordinal.
     */
    private external fun start(fingerManager: Long, mode: Int)

    private external fun stop(fingerManager: Long)

    private external fun setMinFingerToCapture(fingerManager: Long, min: Int)
    private external fun getMinFingerToCapture(fingerManager: Long): Int

    private external fun setTimeToCapture(fingerManager: Long, time: Int)
    private external fun getTimeToCapture(fingerManager: Long): Int

    private external fun setCallbackStatus(fingerManager: Long)
    private external fun setCallbackCapture(fingerManager: Long)

    /**
     * Copies detector.svm into the given directory, overwriting any earlier copy. An IOException
     * is logged and not rethrown; both streams are closed either way.
     */
    private fun copyAssets(path: String, context: Context) {
        val assetManager: AssetManager = context.assets

        try {
            val fileName = "detector.svm"
            assetManager.open(fileName).use { `in` ->
                val outFile = File(path, fileName)
                FileOutputStream(outFile).use { out -> copyStream(`in`, out) }
            }

            Log.i(getTag(), "copy assets done!")
        } catch (e: IOException) {
            Log.e(getTag(), "Failed to copy asset file: " + "detector.svm", e)
        }
    }

    @Throws(IOException::class)
    private fun copyStream(`in`: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        while (`in`.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
    }

    private fun initFingerManager(path: String) {
        fingerManager = createFingerManager(path)
    }

    private fun getFingerTipCount(): Int {
        return getNumberOfFingerTips(fingerManager)
    }

    /* --------------------- Public functions --------------------- */

    fun release() {
        // Does nothing unless stopCapture ran first. Resetting the flag makes a second call a
        // no-op, although the handle value itself is not cleared.
        if (stopped) {
            stopped = false
            destroyFingerManager(fingerManager)
        }
    }

    fun getFingerRectangles(): IntArray {
        return getFingerRects(fingerManager)
    }

    fun segmentFingers(): List<Bitmap> {
        try {
            val fingersBitmap: MutableList<Bitmap> = mutableListOf()
            val fingersBytes = ArrayList<ByteArray>()
            // Two ints are kept per fingertip. With 3 tips the array has 6 entries, and finger 1
            // uses dimensions[2] and dimensions[3].
            val dimensions = IntArray(getFingerTipCount() * 2)

            // The native call fills the list and array in place.
            getSegmentedFingers(fingerManager, fingersBytes, dimensions)
            Log.i(getTag(), "Number of fingers: " + fingersBytes.size)

            for (i in fingersBytes.indices) {
                val index = i * 2
                val b = fingersBytes[i]

                val bitmap = ImageUtils.instance.bytesToBitmap(b, dimensions[index], dimensions[index + 1])
                fingersBitmap.add(bitmap)
            }

            Log.i(getTag(), "segmentation: fingers size ${fingersBitmap.size}")

            return fingersBitmap
        } catch (e: Exception) {
            Log.e(getTag(), "segmentation error: ", e)
        }

        return emptyList()
    }

    fun init(context: Context) {
        if (!initialized) {
            // The path ends in "/", and the same directory receives the model file and is handed
            // to the native manager. A null external files dir throws here.
            val configPath = context.getExternalFilesDir(null)!!.absolutePath + "/"
            Log.i(getTag(), "init: $configPath")
            // The copy must come before manager creation, which receives the directory holding the
            // file. A failed copy is only logged, and creation still runs.
            copyAssets(configPath, context)
            initFingerManager(configPath)
            initialized = true
        }
    }

    fun segmentFrame(frameBytes: ByteArray, strideFrame: Long, height: Int, width: Int) {
        segmentation(fingerManager, frameBytes, strideFrame, height, width)
    }

    fun sendFrame(
        frameBytes: ByteArray,
        strideFrame: Long,
        height: Int,
        width: Int,
        focused: Boolean
    ) {
        sendImage(fingerManager, frameBytes, strideFrame, height, width, focused)
    }

    fun setMinFingersToCapture(minFingersToCapture: Int) {
        // This is the only setter that skips the native call when no manager exists.
        if (fingerManager == 0L) return
        setMinFingerToCapture(fingerManager, minFingersToCapture)
    }

    fun setCaptureListener(listener: EngineListener<Boolean>) {
        captureListener = listener
    }

    fun setStatusListener(listener: EngineListener<EngineState>) {
        statusListener = listener
    }

    fun setCaptureTime(timeToCapture: Int) {
        setTimeToCapture(fingerManager, timeToCapture)
    }

    /* --------------------- Touchless Capture --------------------- */

    fun startCapture(captureType: HandType) {
        // The callbacks are registered before start, so events fired at start time have a target.
        setCallbackStatus(fingerManager)
        setCallbackCapture(fingerManager)
        // The order of the HandType constants must match what the native mode expects.
        start(fingerManager, captureType.ordinal)
    }

    fun stopCapture() {
        if (initialized) {
            initialized = false
            stopped = true
            stop(fingerManager)
            // The next getInstance builds a fresh engine. This object keeps its handle, so release
            // must be called on this reference to destroy it.
            INSTANCE = null
        }
    }

    // C++ EVENTS

    fun captureEventHandler(result: Boolean) {
        // Events arriving before a listener is set are dropped.
        captureListener?.onEvent(result)
    }

    fun statusEventHandler(status: Int) {
        // The native int indexes EngineState.values(), so the enum order must match native codes;
        // an out-of-range code throws.
        this.status = EngineState.values()[status]
        statusListener?.onEvent(this.status)
    }
}
