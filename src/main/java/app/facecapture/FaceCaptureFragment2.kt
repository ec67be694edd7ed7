/*
 * Runs a front-camera face capture screen and reports its results to SdkSettings.callback. Camera
 * frames arrive on a single-thread background executor, become upright bitmaps and go to a
 * FaceAnalyzer, whose results, while analysisEnabled is set, drive the feedback text and mask
 * frame on the UI thread. An OK status starts a one-shot timer that takes a picture, analyzes it
 * once more, hands the bitmap and attributes to the callback and finishes the activity; any other
 * status cancels that timer. A second timer, started by the first feedback shown, ends the session
 * with an error dialog if no capture happens in time. Creating, initializing and releasing the
 * analyzer are queued on the same executor as frame analysis, so they run in order with the
 * frames.
 */
package app.facecapture

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import app.camera.CameraSource
import camera.CameraSettings
import camera.MaskFormat
import dialog.DialogButton
import dialog.ErrorDialog
import app.facecheck.FaceAnalyzer
import app.image.ImageUtils
import app.image.DrawableWrapper
import sdk.LayoutIds
import sdk.SdkSettings
import sdk.ViewIds
import br.com.dalterio.facesdk.ui.view.BoundingBoxGraphic
import br.com.dalterio.facesdk.ui.view.CustomButtonView
import br.com.dalterio.facesdk.ui.view.GraphicOverlay
import br.com.dalterio.facesdk.ui.view.MaskFormatView
import face.options.FaceButtonOptions
import face.options.FaceFeedbackTextOptions
import face.options.FaceTextOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class FaceCaptureFragment2 : Fragment() {

    private lateinit var flashingScreenAnimationView: View
    private lateinit var cameraPreview: PreviewView
    private lateinit var maskFormatView: MaskFormatView
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var tvFeedbackMessage: TextView
    private lateinit var tvScreenTitle: TextView
    private lateinit var tvHelpText: TextView
    private lateinit var tvLoading: TextView
    private lateinit var btnBack: CustomButtonView
    private lateinit var faceAnalyzer: FaceAnalyzer
    private lateinit var cameraSource: CameraSource
    private lateinit var backgroundExecutor: ExecutorService

    /**
     * Set in onViewCreated before the camera starts, so the first analyzed frame sizes the
     * overlay.
     */
    private var overlayNeedsInit: Boolean = false
    /**
     * Written on the UI thread and read both in the analyzer callback and in the posted feedback;
     * gates only the feedback UI and the capture timer.
     */
    private var analysisEnabled = true
    /**
     * Keeps a run of OK frames from restarting autoCaptureTimer on every frame; cleared whenever
     * the run breaks or the fragment pauses.
     */
    private var autoCaptureStarted = false
    /**
     * Makes the first feedback after view creation or resume start the timeout exactly once.
     */
    private var maxTimerStarted = false

    // Briefly flashes the screen white when a picture is taken
    private val flashingRunnableLazy = lazy { Runnable { showFlash() } }
    /**
     * Used as both total time and tick interval of autoCaptureTimer, and as the mask animation
     * duration, so the progress animation spans the capture delay.
     */
    private val autoCaptureDelayMs = SdkSettings.config.liveness.timeToCapture
    /**
     * A zero or negative setting becomes 1 ms, so the timer is always built with a positive
     * duration.
     */
    private val maxFaceDetectionMs = SdkSettings.config.liveness.maxFaceDetectionTime.coerceAtLeast(1)
    private lateinit var autoCaptureTimer: CountDownTimer
    private lateinit var maxFaceDetectionTimer: CountDownTimer

    /**
     * Sets a semi-transparent white (alpha 150 of 255) and clears it 50 ms later through
     * hideFlash.
     */
    private fun showFlash() {
        flashingScreenAnimationView.background = ColorDrawable(Color.argb(150, 255, 255, 255))
        flashingScreenAnimationView.postDelayed({ hideFlash() }, 50)
    }

    private fun hideFlash() {
        flashingScreenAnimationView.background = null
    }

    private fun initFaceAnalyzer() {
        faceAnalyzer = FaceAnalyzer(requireContext(), SdkSettings.config.liveness)
    }

    /**
     * Runs on backgroundExecutor for each camera frame. The proxy is closed as soon as the bitmap
     * and rotation are read, so the camera can deliver the next frame while detection runs.
     */
    private fun analyzeImageProxy(imageProxy: ImageProxy) {
        val bitmap = imageProxy.toBitmap()
        val rotation = imageProxy.imageInfo.rotationDegrees
        imageProxy.close()
        val correctedBitmap = ImageUtils.instance.transformBitmap(bitmap, rotation, cameraSource.isFrontCamera(), false)

        // The overlay is sized once, from the first frame, swapping sides for rotated frames
        if (overlayNeedsInit) {
            // For example, a 640x480 frame with rotation 90 gives an overlay size of 480x640,
            // while rotation 0 or 180 keeps 640x480.
            val (width, height) = if (rotation == 0 || rotation == 180)
                bitmap.width to bitmap.height
            else bitmap.height to bitmap.width
            graphicOverlay.setImageSize(width, height, false)
            overlayNeedsInit = false
        }

        // Passing true for reportAllResults makes every frame yield a result bundle, which the
        // debug boxes, listener and feedback below use.
        faceAnalyzer.detectFace(correctedBitmap, true) { bundle ->

            if (SdkSettings.config.liveness.debug) {
                // Debug mode redraws one bounding box per detected face, replacing the previous
                // frame's boxes.
                graphicOverlay.clearGraphics()
                for (rect in bundle.faces) {
                    graphicOverlay.addGraphic(BoundingBoxGraphic(graphicOverlay, rect))
                }
                graphicOverlay.postInvalidate()
            }
            // Frames with null detection attributes are not reported to the listener.
            bundle.detectionAttributes?.let { SdkSettings.callback.onFaceDetected(it) }

            // After pause, capture or timeout, frames are still detected and reported to the
            // listener, but the feedback UI and capture timer no longer change. The flag is read
            // again when the posted feedback runs, since a pause or capture may come in between.
            if (analysisEnabled) {
                activity?.runOnUiThread {
                    if (analysisEnabled) showFeedback(bundle.status, bundle.attributeError)
                }
            }
        }
    }

    /**
     * Runs on the UI thread for each frame while analysis is enabled. Every status maps to one
     * configured message; the feedback view is made visible here when enabled but never hidden.
     */
    private fun showFeedback(status: FaceAnalyzer.Status, attributeError: String?) {
        if (!maxTimerStarted) {
            maxTimerStarted = true
            maxFaceDetectionTimer.start()
        }
        if (SdkSettings.config.feedbackText.enabled) {
            tvFeedbackMessage.visibility = View.VISIBLE
        }
        val feedbackMessages = SdkSettings.config.feedbackText.messages
        var feedbackMsg = when (status) {
            FaceAnalyzer.Status.OK -> feedbackMessages.faceCentered
            FaceAnalyzer.Status.NO_DETECTION -> feedbackMessages.noDetection
            FaceAnalyzer.Status.MULTIPLE_DETECTIONS -> feedbackMessages.multipleFaces
            FaceAnalyzer.Status.TOO_CLOSE -> feedbackMessages.tooClose
            FaceAnalyzer.Status.TOO_FAR -> feedbackMessages.tooFar
            FaceAnalyzer.Status.TOO_LEFT -> feedbackMessages.tooLeft
            FaceAnalyzer.Status.TOO_RIGHT -> feedbackMessages.tooRight
            FaceAnalyzer.Status.TOO_UP -> feedbackMessages.tooUp
            FaceAnalyzer.Status.TOO_DOWN -> feedbackMessages.tooDown
            FaceAnalyzer.Status.INVALID_IED -> feedbackMessages.invalidIED
            FaceAnalyzer.Status.FACE_ANGLE_MISALIGNED -> feedbackMessages.faceAngleMisaligned
            FaceAnalyzer.Status.CLOSED_EYES -> feedbackMessages.closedEyes
            FaceAnalyzer.Status.SMILING -> feedbackMessages.smiling
            FaceAnalyzer.Status.TOO_DARK -> feedbackMessages.tooDark
            FaceAnalyzer.Status.TOO_LIGHT -> feedbackMessages.tooLight
        }
        // In debug mode the analyzer's attribute error is shown on a second line under the
        // message.
        if (SdkSettings.config.liveness.debug && attributeError != null) {
            feedbackMsg += "\n$attributeError"
        }
        tvFeedbackMessage.text = feedbackMsg
        val maskOptions = SdkSettings.config.mask
        // OK colors the frame normally and starts the progress animation; the capture timer starts
        // only on the first OK of a run. Any other status cancels it, so with a 3000 ms delay, one
        // second of OK followed by TOO_LEFT means the next OK waits a full 3000 ms again.
        // NO_DETECTION keeps the normal frame color, and the other failures use the error color.
        if (status == FaceAnalyzer.Status.OK) {
            maskFormatView.setFrameColor(maskOptions.frameColor)
            maskFormatView.startProgressAnimation()
            if (!autoCaptureStarted) {
                autoCaptureStarted = true
                autoCaptureTimer.start()
            }
        } else {
            val frameColor = if (status == FaceAnalyzer.Status.NO_DETECTION)
                maskOptions.frameColor else maskOptions.frameErrorColor
            maskFormatView.stopProgressAnimation()
            maskFormatView.setFrameColor(frameColor)
            autoCaptureTimer.cancel()
            autoCaptureStarted = false
        }
    }

    /**
     * Every step sits in one try, so an exception logs and skips the remaining steps. The icon
     * drawable is wrapped and bounded to the icon size in pixels before the button is sized and
     * the wrapper set back.
     */
    private fun styleButton(
        button: CustomButtonView,
        buttonOptions: FaceButtonOptions
    ) {
        try {
            button.visibility = if (buttonOptions.enabled) View.VISIBLE else View.GONE
            button.setTextVisibility(buttonOptions.labelOptions.enabled)
            button.setIconVisibility(buttonOptions.iconOptions.enabled)
            button.setText(buttonOptions.labelOptions.content)
            button.setTextColor(buttonOptions.labelOptions.textColor)
            button.setImageResource(buttonOptions.iconOptions.iconFile)
            // width and height first hold the icon size in pixels and are then reused for the
            // button size.
            var width = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.iconOptions.iconSize.width)
            var height = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.iconOptions.iconSize.height)
            // A button without an icon drawable still gets the later properties.
            val drawable = button.ivIcon.drawable?.let { DrawableWrapper(it) }?.also {
                it.setBounds(0, 0, width, height)
            }
            width = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonSize.width)
            height = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonSize.height)
            button.setSize(Size(width, height))
            button.setIconColor(buttonOptions.iconOptions.iconColor)
            button.setBgColor(buttonOptions.backgroundColor)
            button.setPadding(ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonPadding))
            button.setImageDrawable(drawable)
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying to set button properties. $e")
        }
    }

    /**
     * Styles the per-frame feedback text; its content is not set here because showFeedback writes
     * it on each frame.
     */
    private fun styleText(textView: TextView, textOptions: FaceFeedbackTextOptions) {
        try {
            textView.visibility = if (textOptions.enabled) View.VISIBLE else View.GONE
            textView.typeface = ResourcesCompat.getFont(requireContext(), SdkSettings.config.fontFamily)
            textView.setTextColor(textOptions.textColor)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textOptions.textSize.toFloat())
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying to set text properties. $e")
        }
    }

    /**
     * Passing false for setVisibility leaves visibility to the caller, as for the loading text,
     * which the capture flow shows and hides.
     */
    private fun styleText(textView: TextView, textOptions: FaceTextOptions, setVisibility: Boolean) {
        try {
            if (setVisibility) {
                textView.visibility = if (textOptions.enabled) View.VISIBLE else View.GONE
            }
            textView.typeface = ResourcesCompat.getFont(requireContext(), SdkSettings.config.fontFamily)
            textView.setTextColor(textOptions.textColor)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textOptions.textSize.toFloat())
            textView.text = textOptions.content
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying to set text properties. $e")
        }
    }

    /**
     * Runs in onViewCreated and again on every resume, reapplying the current SdkSettings.config.
     */
    private fun applyUiConfig() {
        with(SdkSettings.config) {
            styleText(tvScreenTitle, titleText, true)
            styleText(tvHelpText, helpText, true)
            styleText(tvLoading, loadingText, false)
            styleText(tvFeedbackMessage, feedbackText)
            styleButton(btnBack, backButton)

            maskFormatView.visibility = if (!mask.enabled) View.GONE else View.VISIBLE
            maskFormatView.setMaskFormat(maskFormat = MaskFormat.ELLIPSE)
            maskFormatView.setFrameColor(mask.frameColor)
            maskFormatView.setFrameAnimatorColor(mask.frameEnabledColor)
            maskFormatView.setBgColor(mask.backgroundColor)
            maskFormatView.setAnimationDuration(liveness.timeToCapture)
        }
    }

    // Full brightness while capturing; closing restores the system default
    @Suppress("SameParameterValue")
    private fun setScreenBrightness(isClosingSdk: Boolean) {
        val activity = activity ?: return
        // The window's attributes are copied, changed and assigned back, because changing the copy
        // alone does not update the window.
        val brightness = if (isClosingSdk) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        val params = activity.window.attributes
        params.screenBrightness = brightness
        activity.window.attributes = params
    }

    private fun startCamera() {
        cameraSource.start()
    }

    private fun stopAnalysis() {
        faceAnalyzer.release()
    }

    private fun startAnalysis() {
        faceAnalyzer.initialize()
    }

    /**
     * Called from onResume already on the UI thread, where runOnUiThread runs its block at once;
     * it clears text left from before the pause and restores the normal frame color.
     */
    private fun resetFeedbackUi() {
        activity?.runOnUiThread {
            hideLoading()
        }
        tvFeedbackMessage.text = ""
        maskFormatView.setFrameColor(SdkSettings.config.mask.frameColor)
    }

    private fun hideLoading() {
        tvLoading.visibility = View.GONE
    }

    private fun onBackClicked(view: View) {
        activity?.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout must contain every view that onViewCreated looks up by ViewIds.
        return inflater.inflate(LayoutIds.fragmentFaceCapture, container, false)
    }

    /**
     * Restores the system brightness and stops the camera, then waits, with no time limit, for
     * tasks already queued on the executor, such as a pending release, to finish.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setScreenBrightness(true)
        cameraSource.stop()
        backgroundExecutor.shutdown()
        backgroundExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
    }

    /**
     * release is queued behind any frame being analyzed, so it runs after that frame. Both timers
     * are cancelled and their flags cleared, so after resuming the OK run and the timeout start
     * over.
     */
    override fun onPause() {
        super.onPause()
        backgroundExecutor.execute { stopAnalysis() }
        autoCaptureTimer.cancel()
        autoCaptureStarted = false
        maxFaceDetectionTimer.cancel()
        maxTimerStarted = false
        analysisEnabled = false
    }

    /**
     * initialize is queued on the single-thread executor, so on the first resume it runs after the
     * analyzer-creating task queued in onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        activity?.runOnUiThread {
            resetFeedbackUi()
        }
        applyUiConfig()
        backgroundExecutor.execute {
            startAnalysis()
        }
        maxFaceDetectionTimer.cancel()
        maxTimerStarted = false
        analysisEnabled = true
    }

    /**
     * The executor is created before the analyzer task and the camera, which share it; the timers
     * are built here before onResume and onPause use them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraPreview = view.findViewById(ViewIds.cameraPreview)
        flashingScreenAnimationView = view.findViewById(ViewIds.flashingScreenAnimationView)
        maskFormatView = view.findViewById(ViewIds.maskFormatView)
        tvScreenTitle = view.findViewById(ViewIds.tvScreenTitle)
        tvHelpText = view.findViewById(ViewIds.tvHelpText)
        tvLoading = view.findViewById(ViewIds.tvLoading)
        tvFeedbackMessage = view.findViewById(ViewIds.tvFeedbackMessage)
        btnBack = view.findViewById(ViewIds.btnBack)
        graphicOverlay = view.findViewById(ViewIds.graphicOverlay)
        backgroundExecutor = Executors.newSingleThreadExecutor()

        applyUiConfig()
        setScreenBrightness(false)

        btnBack.setOnClickListener(::onBackClicked)
        backgroundExecutor.execute { initFaceAnalyzer() }
        // Any preset other than HIGH becomes VERYHIGH; only HIGH is kept as it is.
        val resolution = if (SdkSettings.config.resolutionPreset != CameraSettings.HIGH)
            CameraSettings.VERYHIGH else CameraSettings.HIGH
        overlayNeedsInit = true
        cameraSource = CameraSource(
            context = requireContext(),
            lifecycleOwner = viewLifecycleOwner,
            targetView = cameraPreview,
            facing = CameraSelector.LENS_FACING_FRONT,
            flash = CameraSource.FlashMode.OFF,
            rotated = false,
            resolution = resolution,
            executor = backgroundExecutor,
            analysisStrategy = { imageProxy ->
                analyzeImageProxy(imageProxy)
            }
        )
        // Fires once, autoCaptureDelayMs after the last restart. It disables feedback and cancels
        // the timeout before taking the picture, so the error dialog cannot appear while the
        // capture is processed.
        autoCaptureTimer = object : CountDownTimer(autoCaptureDelayMs, autoCaptureDelayMs) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                try {
                    analysisEnabled = false
                    maxFaceDetectionTimer.cancel()
                    maxTimerStarted = false
                    cameraSource.takePicture { bitmap ->
                        if (SdkSettings.config.loadingText.enabled) {
                            activity?.runOnUiThread { tvLoading.visibility = View.VISIBLE }
                        }
                        cameraPreview.post(flashingRunnableLazy.value)
                        // The captured bitmap is analyzed once more with reportAllResults false.
                        // Its attributes go with the bitmap to onFaceCapture, then the loading
                        // text is hidden and the activity finishes.
                        faceAnalyzer.detectFace(
                            bitmap = bitmap,
                            reportAllResults = false
                        ) { bundle ->
                            SdkSettings.callback.onFaceCapture(bitmap, bundle.detectionAttributes)
                            activity?.runOnUiThread {
                                tvLoading.visibility = View.GONE
                            }
                            activity?.finish()
                        }
                    }
                } catch (e: Exception) {
                    // A failure here is only logged; analysis stays disabled and no capture is
                    // delivered.
                    Log.e(TAG, e.message.toString(), e)
                }
            }
        }
        // Fires once when no capture has cancelled it within maxFaceDetectionMs of the first
        // feedback. It stops the camera and queues release behind any pending frame.
        maxFaceDetectionTimer = object : CountDownTimer(maxFaceDetectionMs, maxFaceDetectionMs) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                try {
                    analysisEnabled = false
                    cameraSource.stop()
                    backgroundExecutor.execute { faceAnalyzer.release() }
                    // Without an attached context no dialog is shown and the screen stays stopped.
                    val context = context ?: return
                    ErrorDialog(
                        title = "Maximum facial capture time expired",
                        message = "Facial capture could not be performed in time. Please try again.",
                        positiveButton = DialogButton("OK") {
                            // Confirming the dialog closes the activity.
                            activity?.finish()
                        }
                    ).show(context)
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString(), e)
                }
            }
        }
        // Posting to the preview's queue starts the camera only after this setup has returned.
        cameraPreview.post { startCamera() }
    }

    companion object {
        /**
         * Log tag used by the error logging in this class.
         */
        private val TAG = "FaceSDK/${FaceCaptureFragment2::class.java.simpleName}"
        fun create(): FaceCaptureFragment2 {
            return FaceCaptureFragment2()
        }
    }
}
