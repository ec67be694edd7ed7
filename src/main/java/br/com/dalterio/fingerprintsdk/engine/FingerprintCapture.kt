/*
 * Runs finger capture for one hand type on top of the shared FingerEngine instance. start()
 * fetches and configures the engine and registers two callbacks: capture triggers and status
 * changes. Status is cached in state and both callbacks are passed to the optional listener.
 * detectFingers sends preview frames and maps the engine's finger boxes into view coordinates, and
 * extractFingerprints segments a still frame into bitmaps. Both frame methods return without
 * calling back until start() has run, and again after release().
 */
package br.com.dalterio.fingerprintsdk.engine

import android.content.Context
import android.graphics.Rect
import android.util.Size
import capture.HandType
import app.image.ImageUtils
import android.graphics.Bitmap
import app.fingerprint.EngineState as FingerprintCaptureState

class FingerprintCapture(
    private val context: Context,
    private val captureType: HandType,
    private val minFingersToCapture: Int,
    private val captureTime: Int,
    private val cameraViewSize: Size,
    private var listener: CaptureListener?
) {

    /**
     * Starts as STOPPED and changes only when the engine reports a status through onStatusChanged.
     */
    private var state = FingerprintCaptureState.STOPPED
    private var engine: FingerEngine? = null

    fun getState(): FingerprintCaptureState {
        return state
    }

    fun pause() {
        engine?.release()
    }

    fun detectFingers(nv21Bytes: ByteArray, cameraWidth: Int, cameraHeight: Int, onDetectFingers: (List<Rect>) -> Unit) {
        if (engine == null) return

        val rotatedBytes =
            if (isRightHandCapture()) ImageUtils.instance.rotateYuv(nv21Bytes, cameraWidth, cameraHeight)
            else nv21Bytes

        // Height and width are passed swapped, so the engine treats the frame as portrait; the
        // scale factors below divide by the same swapped sizes.
        engine!!.sendFrame(rotatedBytes, 0, cameraHeight, cameraWidth, false)

        val rectangularFingers = engine!!.getFingerRectangles()
        val fingerCoordinates = mutableListOf<Rect>()

        // For example, a 540x960 view over a 1920x1080 camera frame gives scaleX = 540/1080 = 0.5
        // and scaleY = 960/1920 = 0.5.
        val scaleX = cameraViewSize.width.toFloat() / cameraHeight
        val scaleY = cameraViewSize.height.toFloat() / cameraWidth

        // Each finger takes four values (x, y, width, height); right-hand frames are mirrored horizontally
        for (i in rectangularFingers.indices step 4) {
            // Mirroring example: with cameraHeight 1080, a box at x=100 with width 200 becomes
            // left = 1080-300 = 780 and right = 1080-100 = 980.
            val x = if (isRightHandCapture()) cameraHeight - (rectangularFingers[i] + rectangularFingers[i + 2]) else rectangularFingers[i]
            val y = rectangularFingers[i + 1]
            val right = if (isRightHandCapture()) cameraHeight - rectangularFingers[i] else rectangularFingers[i] + rectangularFingers[i + 2]
            val bottom = rectangularFingers[i + 1] + rectangularFingers[i + 3]

            // Float-to-Int conversion truncates toward zero, so edges can shift by up to one view
            // pixel.
            fingerCoordinates.add(Rect((x * scaleX).toInt(), (y * scaleY).toInt(), (right * scaleX).toInt(), (bottom * scaleY).toInt()))
        }

        // Called on the caller's thread, and also when no finger was found (empty list).
        onDetectFingers(fingerCoordinates)
    }

    private fun isRightHandCapture(): Boolean {
        return captureType == HandType.RIGHT_HAND_FINGERS
    }

    fun extractFingerprints(jpegBytes: ByteArray, cameraWidth: Int, cameraHeight: Int, onExtractFingerprints: (List<Bitmap>) -> Unit) {
        if (engine == null) return
        // Same swapped dimensions as in detectFingers, but this frame is neither rotated nor
        // mirrored for the right hand.
        engine!!.segmentFrame(jpegBytes, 0, cameraHeight, cameraWidth)
        onExtractFingerprints(engine!!.segmentFingers())
    }

    /**
     * The engine is initialised before capture starts, and the limits are set after startCapture;
     * the callbacks are registered last.
     */
    fun start() {
        engine = FingerEngine.getInstance()
        engine!!.init(context)
        engine!!.startCapture(captureType)
        engine!!.setMinFingersToCapture(minFingersToCapture)
        engine!!.setCaptureTime(captureTime)

        engine!!.setCaptureListener(this::onShouldCapture)
        engine!!.setStatusListener(this::onStatusChanged)
    }

    fun release() {
        // Stopped first: the engine destroys its native manager only once stopped.
        engine?.stopCapture()
        engine?.release()
        // Clearing the reference turns detectFingers and extractFingerprints into no-ops until
        // start() runs again.
        engine = null
    }

    private fun onShouldCapture(result: Boolean) {
        if (listener != null) listener!!.onShouldCapture(result)
    }

    private fun onStatusChanged(newState: FingerprintCaptureState){
        // State is stored before the listener is notified, so getState() called inside the
        // callback already returns newState.
        state = newState
        if (listener != null) listener!!.onStatusChanged(state)
    }

    interface CaptureListener {
        fun onShouldCapture(result: Boolean)
        fun onStatusChanged(state: FingerprintCaptureState?)
    }

    companion object {
        private val TAG: String = "FingerprintSDK/${FingerprintCapture::class.java.simpleName}"
    }
}
