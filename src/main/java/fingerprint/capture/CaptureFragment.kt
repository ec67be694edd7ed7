/*
 * Runs a camera-based fingerprint capture screen: it inflates the layout, styles the overlay views
 * from SdkConfig.options, and feeds each analysis frame as NV21 bytes to a FingerprintCapture
 * engine. Detection results drive the ellipse overlay, the countdown and a stability check that
 * focuses the camera on a finger rect. When the engine signals a capture, a full photo is taken
 * and either returned as is or handed back to the engine for per-finger extraction. Engine
 * creation, frame processing, extraction and release are all queued on one single-thread executor,
 * so they run one at a time in submission order. onDestroyView waits for that queue to drain
 * before dropping it.
 */
package fingerprint.capture

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.camera.CameraPreviewController
import app.fingerprint.FingerprintButtonOptions
import app.fingerprint.FingerprintHelpTextOptions
import app.fingerprint.TextOptions
import app.image.DrawableWrapper
import app.image.ImageUtils
import sdk.SdkConfig
import sdk.ViewIds
import sdk.LayoutIds
import capture.HandType
import app.capture.CaptureMode
import app.fingerprint.EngineState
import br.com.dalterio.fingerprintsdk.engine.FingerprintCapture
import br.com.dalterio.fingerprintsdk.ui.view.CountdownView
import br.com.dalterio.facesdk.ui.view.CustomButtonView
import br.com.dalterio.fingerprintsdk.ui.view.DistanceIndicatorView
import br.com.dalterio.fingerprintsdk.ui.view.FingerEllipseView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Built through newInstance with no arguments; every setting it uses is read from the global
 * SdkConfig.
 */
class CaptureFragment : Fragment() {

    companion object
    {
        // Prefix for the log lines written when styling a view fails.
        private val TAG = "FingerprintSDK/${CaptureFragment::class.java.simpleName}"

        fun newInstance() = CaptureFragment()
    }

    private lateinit var cameraPreview: PreviewView
    private lateinit var fingerEllipseView: FingerEllipseView
    private lateinit var distanceIndicatorView: DistanceIndicatorView
    private lateinit var fingerprintHeader: LinearLayout
    private lateinit var fingerprintFooter: LinearLayout
    private lateinit var helpTextView: RelativeLayout

    private lateinit var btnBack: CustomButtonView
    private lateinit var tvTooClose: TextView
    private lateinit var tvTooFar: TextView
    private lateinit var tvHelpText: TextView
    private lateinit var countdownView: CountdownView

    private var executor: ExecutorService? = null
    /**
     * previousRect is the finger rect sent to the last focus request and currentRect the rect from
     * the latest frame. busy blocks a new focus request while one is pending, stable latches once
     * a check passes, and frameCount counts completed checks, with at most five requests per
     * detection streak.
     */
    private var previousRect: Rect? = null
    private var currentRect: Rect? = null
    private var busy: Boolean = false
    private var stable: Boolean = false
    private var frameCount: Int = 0

    private var engine: FingerprintCapture? = null

    private var cameraController: CameraPreviewController? = null

    /**
     * Number of fingers the engine and the extraction check expect; the default of 4 only holds
     * until onViewCreated computes it from config.
     */
    private var expectedFingerCount: Int = 4

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.captureFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cameraPreview = view.findViewById(ViewIds.cameraPreview)
        fingerEllipseView = view.findViewById(ViewIds.fingerEllipse)
        distanceIndicatorView = view.findViewById(ViewIds.distanceIndicator)
        fingerprintHeader = view.findViewById(ViewIds.fingerprintHeader)
        fingerprintFooter = view.findViewById(ViewIds.fingerprintFooter)
        helpTextView = view.findViewById(ViewIds.helpText)
        btnBack = view.findViewById(ViewIds.btnBack)
        tvTooClose = view.findViewById(ViewIds.tvTooClose)
        tvTooFar = view.findViewById(ViewIds.tvTooFar)
        tvHelpText = view.findViewById(ViewIds.tvHelpText)
        countdownView = view.findViewById(ViewIds.countdown)

        // Created before anything that posts to it; startEngine, frame processing and extraction
        // all share this single thread.
        executor = Executors.newSingleThreadExecutor()
        btnBack.setOnClickListener { onBackClicked(it) }

        applyUiOptions()

        val fingerCount = SdkConfig.options.numberFingersToCapture
        val handType = SdkConfig.options.captureType

        // Clamps the requested count into a range the hand type allows. THUMBS with 4 gives 2,
        // THUMBS with 2 stays 2, 0 or a negative count gives 1, and 6 for a hand gives 4.
        expectedFingerCount = when
        {
            (handType == HandType.THUMBS) && (fingerCount > 2) -> 2
            fingerCount <= 4 -> fingerCount.coerceAtLeast(1)
            else -> 4
        }

        // Capture time is at least 1, so a configured 0 becomes 1 while 3 stays 3.
        val captureTime = if (SdkConfig.options.timeToCapture >= 1 ) SdkConfig.options.timeToCapture else 1
        // Queued before any frame task can be submitted, so on this single thread the engine
        // exists before the first processFrame runs.
        executor?.execute { startEngine(captureTime) }

        // The controller gets the shared executor and an analyzer that forwards each ImageProxy to
        // onImageCaptured together with captureTime.
        cameraController = CameraPreviewController(
            requireContext(),
            viewLifecycleOwner,
            cameraPreview,
            executor!!,
            ImageAnalysis.Analyzer { imageProxy -> onImageCaptured(captureTime, imageProxy) }
        )

        // post defers startCamera to a later pass of the main thread's queue through the preview
        // view, after onViewCreated has returned.
        cameraPreview.post { startCamera() }
    }

    override fun onStart() {
        super.onStart()
        // The pause is queued behind any pending engine work, while onResume calls engine?.start()
        // directly on the main thread.
        executor?.execute { pauseEngine() }
    }

    override fun onResume() {
        super.onResume()

        // Torch, exposure and zoom are applied again on every resume.
        cameraController?.enableTorch()
        cameraController?.applyExposureCompensation()
        cameraController?.applyZoom()

        engine?.start()
    }

    override fun onPause() {
        super.onPause()
        // Only the countdown animation stops here; processFrame starts it again on the next frame
        // that qualifies.
        countdownView.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Release is queued before shutdown, so it runs after every frame task already waiting.
        // awaitTermination with Long.MAX_VALUE blocks the main thread until the queue is empty.
        // Nulling executor afterwards makes later executor?.execute calls no-ops.
        executor?.execute { releaseEngine() }
        cameraController?.stopCamera()
        cameraController = null

        executor?.shutdown()
        executor?.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
        executor = null
    }

    private fun startCamera() {
        cameraController?.startCamera()
    }

    private fun requestSingleCapture() {

        // In ONLY_CAPTURE mode the photo alone is delivered with a null message and the activity
        // finishes. Otherwise the photo goes to the engine for extraction.
        cameraController?.takePicture { cleanPhoto ->
            val frames = ArrayList<Bitmap>()
            var message: String? = null

            if (SdkConfig.options.outputType == CaptureMode.ONLY_CAPTURE) {
                frames.add(cleanPhoto)
                SdkConfig.callback.onFingerCapture(frames, message)

                activity?.finish()

                return@takePicture
            }

            // The engine receives PNG bytes plus the bitmap's own width and height.
            val capturedImage = ImageUtils.instance.bitmapToPng(cleanPhoto)
            executor?.execute {
                // Only an exact count fills frames, first the full photo and then every finger
                // image. Any other count leaves frames empty and sets a message; for example 3
                // images when 4 are expected gives the "fewer" text. Either way the callback fires
                // once and the activity finishes.
                engine?.extractFingerprints(
                    capturedImage,
                    cleanPhoto.width,
                    cleanPhoto.height
                ) { fingerImages ->

                    if (fingerImages.size == expectedFingerCount) {
                        frames.add(cleanPhoto)
                        frames.addAll(fingerImages)
                    } else
                        message = when {
                            fingerImages.isEmpty() -> "No fingers detected."
                            fingerImages.size < expectedFingerCount -> "Fewer fingers captured than requested."
                            else -> "Number of fingers captured greater than requested."
                        }

                    SdkConfig.callback.onFingerCapture(frames, message)
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Runs on the executor thread; a null engine makes this a no-op.
     */
    private fun pauseEngine() = engine?.pause()

    private fun releaseEngine() {
        engine?.release()
        engine = null
    }

    /**
     * The proxy is closed right after conversion and reading its size, so the camera can deliver
     * the next frame while this one is processed.
     */
    private fun onImageCaptured(captureTime: Int, imageProxy: ImageProxy) {
        val imageNv21 = ImageUtils.instance.imageToNv21(imageProxy)
        val imageWidth = imageProxy.width
        val imageHeight = imageProxy.height
        imageProxy.close()

        // A frame that fails conversion is dropped without touching the detection state.
        if (imageNv21 == null)
            return

        // Copies the remaining buffer into an array so the bytes outlive the closed proxy.
        val nv21Bytes = ByteArray(imageNv21.remaining())
        imageNv21.get(nv21Bytes)

        // Countdown length in milliseconds, one second longer than captureTime; captureTime 3
        // gives 4000.
        val captureDelay = ((captureTime + 1) * 1000).toLong()
        submitFrame(nv21Bytes, imageWidth, imageHeight, captureDelay)
    }

    private fun onBackClicked(view: View) {
        activity?.finish()
    }

    /**
     * execute throws RejectedExecutionException once the executor is shut down, so a late frame
     * only prints a stack trace.
     */
    private fun submitFrame(
        imageNv21: ByteArray,
        width: Int,
        height: Int,
        captureDelay: Long
    ) = try {
        executor?.execute {
            processFrame(imageNv21, width, height, captureDelay)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    /**
     * detectFingers reports a list of finger rects. The overlay update is posted to the UI thread,
     * while the state below changes on the engine's callback thread.
     */
    private fun processFrame(
        imageNv21: ByteArray,
        width: Int,
        height: Int,
        captureDelay: Long
    ) = engine?.detectFingers(imageNv21, width, height) { result ->
        activity?.runOnUiThread { fingerEllipseView.setResults(result) }

        SdkConfig.callback.onFingerDetected(result)

        // A frame counts only when at least one finger was found and the engine reports OK;
        // anything else ends the streak in the else branch.
        if (result.isNotEmpty() && (engine?.getState() == EngineState.OK)) {
            // start is called with captureDelay on every frame that qualifies, not once per
            // streak.
            if (SdkConfig.options.captureCountdown.enabled) {
                activity?.runOnUiThread {
                    countdownView.setVisibility(View.VISIBLE)
                    countdownView.start(captureDelay)
                }
            }

            // With several fingers the second-to-last rect is used, so 4 results give index 2 and
            // a single result gives index 0.
            val rect = if (result.size > 1) result[result.size - 2] else result[0]

            // A new focus request is sent only when none is pending, no check has yet passed and
            // fewer than five have completed in this streak.
            if (!stable && !busy && (frameCount < 5)) {
                busy = true

                previousRect = rect
                // The hand counts as stable once focus succeeded and the finger barely moved meanwhile
                cameraController?.focusAt(rect) { success ->
                    val previewSize = ImageUtils.instance.previewSize(requireContext())
                    // Horizontal shift as a fraction of preview width. For example, 30 px on a
                    // 1080 px preview is about 0.028, which is under 0.05. A frame without fingers
                    // has reset the streak meanwhile when the rects are null: the result is dropped.
                    val distance = abs((currentRect ?: return@focusAt).left - (previousRect ?: return@focusAt).left) / previewSize.width.toDouble()
                    // frameCount is read before the increment below, so the first two completed
                    // checks see 0 and 1 and cannot set stable; the third is the earliest that
                    // can.
                    stable = success && frameCount > 1 && distance < 0.05    // < 5%
                    busy = false
                    frameCount++
                }
            }

            // Updated on every qualifying frame, so a pending focus check compares the focused
            // rect against the newest one.
            currentRect = rect
        } else {
            // Resetting everything here starts a fresh streak, allowing up to five new focus
            // requests.
            previousRect = null
            currentRect = null
            frameCount = 0
            busy = false
            stable = false

            // The countdown is hidden and stopped on the UI thread whenever the finger is lost or
            // the engine state is not OK.
            if (SdkConfig.options.captureCountdown.enabled) {
                activity?.runOnUiThread {
                    countdownView.setVisibility(View.GONE)
                    countdownView.stop()
                }
            }
        }
    }

    private fun startEngine(captureTime: Int) {
        // Null status updates are ignored; others go both to the distance indicator on the UI
        // thread and to the SDK callback. A true onShouldCapture completes the countdown and takes
        // the full photo.
        val callback = object : FingerprintCapture.CaptureListener {
            override fun onStatusChanged(status: EngineState?) {
                status ?: return
                activity?.runOnUiThread { distanceIndicatorView.updateState(status) }
                SdkConfig.callback.onStatusChanged(status)
            }

            override fun onShouldCapture(captured: Boolean) {
                if (captured) {
                    countdownView.complete()
                    requestSingleCapture()
                }
            }
        }

        // The preview size is passed to the engine as cameraViewSize; processFrame reads the same
        // value when measuring finger movement.
        val previewSize = ImageUtils.instance.previewSize(requireContext())

        val capture = FingerprintCapture(
            context = requireContext(),
            captureType = SdkConfig.options.captureType,
            minFingersToCapture = expectedFingerCount,
            captureTime = captureTime,
            cameraViewSize = previewSize,
            listener = callback
        )
        // The engine is started before it is stored, so engine stays null until it is running.
        capture.start()
        engine = capture
    }

    /**
     * The header stays visible while either the help text or the back button is enabled; each
     * other part follows its own enabled flag.
     */
    private fun applyUiOptions() {
        val options = SdkConfig.options

        btnBack.visibility = if (options.backButton.enabled) View.VISIBLE else View.GONE
        fingerprintHeader.visibility =
            if (options.helpText.enabled || options.backButton.enabled) View.VISIBLE else View.GONE
        helpTextView.visibility = if (options.helpText.enabled) View.VISIBLE else View.GONE
        fingerprintFooter.visibility = if (options.distanceIndicator.enabled) View.VISIBLE else View.GONE

        fingerEllipseView.visibility = if (options.fingerEllipse.enabled) View.VISIBLE else View.GONE

        // Countdown colors are set even when the countdown is disabled.
        countdownView.setProgressBackgroundColor(options.captureCountdown.backgroundColor)
        countdownView.setProgressColor(options.captureCountdown.progressColor)
        countdownView.setTextColor(options.captureCountdown.textColor)

        fingerprintHeader.setBackgroundColor(options.overlayColor)
        fingerprintFooter.setBackgroundColor(options.overlayColor)

        applyTextStyle(tvTooClose, options.distanceIndicator.tooCloseText)
        applyTextStyle(tvTooFar, options.distanceIndicator.tooFarText)
        applyHelpTextStyle(tvHelpText, options.helpText, options.captureType)

        applyButtonStyle(btnBack, options.backButton)

        distanceIndicatorView.setLineColor(options.distanceIndicator.unselectedBarColor)
        distanceIndicatorView.setHighlightColor(options.distanceIndicator.selectedBarColor)
        distanceIndicatorView.setArrowColor(options.distanceIndicator.arrowColor)

        fingerEllipseView.setFingerColor(options.fingerEllipse.ellipseColor)
        fingerEllipseView.setThumbDetection(options.captureType == HandType.THUMBS)
        fingerEllipseView.refresh()
    }

    /**
     * Only the left and right hand types get their own messages; THUMBS and any other type get
     * thumbsMessage. An exception is logged and leaves the view partly styled.
     */
    private fun applyHelpTextStyle(textView: TextView, properties: FingerprintHelpTextOptions, handType: HandType) {
        try {
            textView.setTypeface(ResourcesCompat.getFont(requireContext(), SdkConfig.options.fontFamily))
            textView.setTextColor(properties.textColor)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, properties.textSize.toFloat())
            textView.text = when(handType) {
                HandType.LEFT_HAND_FINGERS -> properties.messages.leftHandMessage
                HandType.RIGHT_HAND_FINGERS -> properties.messages.rightHandMessage
                else -> properties.messages.thumbsMessage
            }
        }
        catch (e: Exception) {
            Log.e(TAG, "Error when trying to set help text properties. ", e)
        }
    }

    /**
     * Same font as the help text; any exception is logged and leaves the remaining properties
     * unset.
     */
    private fun applyTextStyle(textView: TextView, properties: TextOptions) {
        try {
            textView.setTypeface(ResourcesCompat.getFont(requireContext(), SdkConfig.options.fontFamily))
            textView.setTextColor(properties.textColor)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, properties.textSize.toFloat())
            textView.text = properties.text
        }
        catch (e: Exception) {
            Log.e(TAG, "Error when trying to set text properties. ", e)
        }
    }

    /**
     * The icon is loaded from iconFile, read back from ivIcon, wrapped and given bounds in pixels
     * converted from dp, and set back after the button's size and colors.
     */
    private fun applyButtonStyle(button: CustomButtonView, properties: FingerprintButtonOptions) {
        try {
            button.setTextVisibility(properties.labelOptions.enabled)
            button.setIconVisibility(properties.iconOptions.enabled)

            button.setText(properties.labelOptions.text)
            button.setTextColor(properties.labelOptions.textColor)

            button.setImageResource(properties.iconOptions.iconFile)

            val iconWidth = ImageUtils.instance.dpToPx(requireContext(), properties.iconOptions.iconSize.width)
            val iconHeight = ImageUtils.instance.dpToPx(requireContext(), properties.iconOptions.iconSize.height)

            // A button without an icon drawable still gets the remaining button styling.
            val icon = button.ivIcon.drawable
            val wrappedIcon = icon?.let { DrawableWrapper(it) }
            wrappedIcon?.setBounds(0, 0, iconWidth, iconHeight)

            // Button size and padding are given in dp and converted to pixels before use.
            val buttonWidth = ImageUtils.instance.dpToPx(requireContext(), properties.buttonSize.width)
            val buttonHeight = ImageUtils.instance.dpToPx(requireContext(), properties.buttonSize.height)
            button.setSize(Size(buttonWidth, buttonHeight))

            button.setIconColor(properties.iconOptions.iconColor)
            button.setBgColor(properties.backgroundColor)
            button.setPadding(ImageUtils.instance.dpToPx(requireContext(), properties.buttonPadding))
            button.setImageDrawable(wrappedIcon)
        }
        catch (e: Exception) {
            Log.e(TAG, "Error when trying to set button properties. ", e)
        }
    }
}
