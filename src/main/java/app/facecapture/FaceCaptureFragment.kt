/*
 * Shows a camera preview behind a mask, turns each analysis frame into an upright bitmap for a
 * face-position checker, and turns the checker's results into feedback text, frame colors and
 * capture-button state. Results reach the fragment through StatusListener on the UI thread and
 * count only while detectionEnabled is true. updateFaceStatus starts a one-shot max-detection
 * timer and, in auto-capture mode, an auto-capture timer whose finish clicks the capture button. A
 * capture flashes the screen, hands the bitmap to SdkSettings.callback and finishes the activity.
 * A single-thread executor runs the analyzer's construction, initialize and release in the order
 * they are queued.
 */
package app.facecapture

import android.graphics.Bitmap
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
import androidx.camera.view.PreviewView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import br.com.dalterio.facesdk.ui.view.CustomButtonView
import br.com.dalterio.facesdk.ui.view.MaskFormatView
import face.options.FaceButtonOptions
import face.options.FaceFeedbackTextOptions
import face.options.FaceFlashButtonOptions
import face.options.FaceTextOptions
import camera.CameraFacing
import app.facecheck.FacePositionChecker
import app.image.ImageUtils
import app.image.DrawableWrapper
import sdk.LayoutIds
import sdk.SdkSettings
import sdk.ViewIds
import app.camera.CameraSource
import app.camera.CameraSource.FlashMode
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Every view and camera field is lateinit and set in onViewCreated, so no handler, timer or
 * styling method may run before it.
 */
class FaceCaptureFragment : Fragment() {
    companion object {
        private val TAG = "FaceSDK/" + (FaceCaptureFragment::class.java.simpleName)

        fun newInstance(): FaceCaptureFragment {
            return FaceCaptureFragment()
        }
    }

    private lateinit var cameraPreview: PreviewView
    private lateinit var flashingScreenAnimationView: View
    private lateinit var maskFormatView: MaskFormatView
    private lateinit var tvScreenTitle: TextView
    private lateinit var tvHelpText: TextView
    private lateinit var tvLoading: TextView
    private lateinit var tvFeedbackMessage: TextView
    private lateinit var btnBack: CustomButtonView
    private lateinit var btnFlash: CustomButtonView
    private lateinit var btnSwitchCamera: CustomButtonView
    private lateinit var btnCapture: CustomButtonView

    /**
     * Assigned on backgroundExecutor, not in onViewCreated itself. Reading it before that queued
     * task has run throws UninitializedPropertyAccessException.
     */
    private lateinit var faceAnalyzer: FacePositionChecker
    private lateinit var cameraSource: CameraSource

    // State and executor
    private lateinit var backgroundExecutor: ExecutorService
    /**
     * Both timers use their whole duration as the tick interval, so onTick does nothing useful and
     * only onFinish matters.
     */
    private lateinit var autoCaptureTimer: CountDownTimer
    private lateinit var maxFaceDetectionTimer: CountDownTimer

    /**
     * updateFaceStatus runs for every analyzer result. These flags keep each timer from being
     * restarted on every frame, and they are cleared wherever the matching timer is cancelled.
     */
    private var autoCaptureStarted = false
    private var maxFaceTimerStarted = false

    /**
     * Starts from config and is overwritten after each camera switch with what cameraSource
     * reports.
     */
    private var cameraFacing = SdkSettings.config.lensDirection
    private var flashOn = SdkSettings.config.flashEnabled

    /**
     * Equals the mask animation duration set in styleApplyAll, so the progress animation and this
     * countdown run for the same time.
     */
    private val autoCaptureDelayMs = SdkSettings.config.faceDetection.timeToCapture.toLong()
    /**
     * Clamped to at least 1 ms. A configured 0 becomes 1, so the timer finishes almost at once
     * after the first qualifying result.
     */
    private val maxFaceDetectionMs = maxOf(SdkSettings.config.faceDetection.maxFaceDetectionTime.toLong(), 1L)

    /**
     * The gate StatusListener checks before passing a result on. onPause and the max-detection
     * timer clear it, and onResume reloads it from config.
     */
    private var detectionEnabled = SdkSettings.config.faceDetection.enabled

    /**
     * The same Runnable instance is posted on every capture.
     */
    private val flashRunnable by lazy { Runnable { startFlash() } }

    /**
     * Lays a white overlay with alpha 150 of 255 over the screen, then clears it 50 ms later.
     */
    private fun startFlash() {
        val color = Color.argb(150, 255, 255, 255)
        flashingScreenAnimationView.background = ColorDrawable(color)
        flashingScreenAnimationView.postDelayed({ endFlash() }, 50)
    }

    private fun endFlash() {
        flashingScreenAnimationView.background = null
    }

    /**
     * Runs its work through runOnUiThread, so it can be called from CaptureCallback as well as
     * from UI code. The capture button is shown only in manual mode with the button enabled.
     */
    private fun showReadyState() {
        activity?.runOnUiThread {
            if (!SdkSettings.config.faceDetection.autoCapture && SdkSettings.config.captureButton.enabled) {
                btnCapture.visibility = View.VISIBLE
            }
            tvLoading.visibility = View.GONE
        }
    }

    /**
     * Inflated without attaching, because the fragment manager adds the returned view to the
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.fragmentFaceCapture, container, false)
    }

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
        btnSwitchCamera = view.findViewById(ViewIds.btnSwitchCamera)
        btnFlash = view.findViewById(ViewIds.btnFlash)
        btnCapture = view.findViewById(ViewIds.btnCapture)

        // A single thread, so analyzer construction, initialize, release and any frame work given
        // to this executor never overlap and run in queue order.
        backgroundExecutor = Executors.newSingleThreadExecutor()
        val trackingEnabled = SdkSettings.config.faceDetection.multipleFacesEnabled
        val scoreThreshold = SdkSettings.config.faceDetection.scoreThreshold
        // The construction is queued first, so later release or initialize calls on this executor
        // always find the analyzer assigned.
        backgroundExecutor.execute {
            faceAnalyzer = FacePositionChecker(
                requireContext(),
                scoreThreshold,
                trackingEnabled,
                StatusListener(this)
            )
        }
        // Lens and flash mode come from cameraFacing and flashOn. The same executor is handed over
        // together with the frame callback.
        cameraSource = CameraSource(
            requireContext(),
            viewLifecycleOwner,
            cameraPreview,
            if (cameraFacing == CameraFacing.FRONT) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK,
            if (flashOn) FlashMode.ALWAYS else FlashMode.OFF,
            false,
            SdkSettings.config.resolutionPreset,
            backgroundExecutor
        ) { imageProxy ->
            val bitmap = imageProxy.toBitmap()
            // Rotation is read before close because the proxy must not be touched once closed. The
            // bitmap was already taken by toBitmap.
            val imageRotationDegrees = imageProxy.imageInfo.rotationDegrees
            imageProxy.close()
            // The frame is rotated by the reported degrees and told whether the front camera is
            // active, so the checker gets the same orientation for either lens.
            val newBitmap = ImageUtils.instance.transformBitmap(bitmap, imageRotationDegrees, cameraSource.isFrontCamera(), false)
            faceAnalyzer.detectFace(newBitmap)
        }
        // styleApplyAll reads detectionEnabled, and setScreenBrightness needs cameraSource, which
        // is why both come after its construction.
        styleApplyAll()
        setScreenBrightness(false)

        btnBack.setOnClickListener { onBackClick(it) }
        btnFlash.setOnClickListener { onFlashClick(it) }
        btnSwitchCamera.setOnClickListener { onSwitchCameraClick(it) }
        btnCapture.setOnClickListener { onCaptureClick(it) }

        // On finish it shows the loading state, queues the analyzer release behind pending frame
        // work, then clicks capture, which runs onCaptureClick. Exceptions are only logged.
        autoCaptureTimer = object : CountDownTimer(autoCaptureDelayMs, autoCaptureDelayMs) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                try {
                    activity?.runOnUiThread { hideCaptureWhileLoading() }
                    backgroundExecutor.execute { releaseFaceAnalyzer() }
                    btnCapture.performClick()
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString(), e)
                }
            }
        }

        // On finish it turns detection off for this resume cycle and lets the user capture by
        // hand.
        maxFaceDetectionTimer = object : CountDownTimer(maxFaceDetectionMs, maxFaceDetectionMs) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                try {
                    detectionEnabled = false
                    cameraSource.stopAnalysis()
                    backgroundExecutor.execute { releaseFaceAnalyzer() }
                    // Called directly because StatusListener would drop this result, since
                    // detectionEnabled is already false. DETECTION_DISABLED shows and enables the
                    // capture button and clears the message.
                    updateFaceStatus(FacePositionChecker.FaceCheckResult.DETECTION_DISABLED)
                } catch (e: Exception) {
                    Log.e(TAG, e.message.toString(), e)
                }
            }
        }

        // Posted so the camera starts only after the preview view is attached and has had its
        // first layout pass.
        cameraPreview.post { this.startCameraSource() }
    }

    /**
     * The brightness override is removed before teardown. awaitTermination with Long.MAX_VALUE
     * blocks this thread until every queued task, such as a pending release, has finished.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setScreenBrightness(true)
        cameraSource.stopAnalysis()
        backgroundExecutor.shutdown()
        backgroundExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
    }

    override fun onPause() {
        super.onPause()
        // The release is queued behind any pending analyzer work. The timers and flags are cleared
        // so onResume can start them fresh.
        backgroundExecutor.execute { releaseFaceAnalyzer() }
        autoCaptureTimer.cancel()
        autoCaptureStarted = false
        maxFaceDetectionTimer.cancel()
        maxFaceTimerStarted = false
        // Cleared last so results already on their way to the UI thread are dropped by
        // StatusListener.
        detectionEnabled = false
    }

    override fun onResume() {
        super.onResume()
        activity?.runOnUiThread { resetScreenState() }
        // This is read again from config because onPause and the max-detection timer both turn it
        // off, and before styling, which shows the capture button by it.
        detectionEnabled = SdkSettings.config.faceDetection.enabled
        styleApplyAll()
        if (detectionEnabled) {
            // Queued behind the release from onPause, so the analyzer is always released before it
            // is initialized again.
            backgroundExecutor.execute { startFaceAnalyzer() }
            // The next result other than NO_DETECTION starts a fresh max-detection window.
            maxFaceDetectionTimer.cancel()
            maxFaceTimerStarted = false
        }
    }

    private fun releaseFaceAnalyzer() {
        faceAnalyzer.release()
    }

    /**
     * Undoes what a finished capture or a status update left on screen: loading text, feedback
     * text and error frame color.
     */
    private fun resetScreenState() {
        showReadyState()
        tvFeedbackMessage.text = ""
        maskFormatView.setFrameColor(SdkSettings.config.mask.frameColor)
    }

    private fun startFaceAnalyzer() {
        faceAnalyzer.initialize()
    }

    /**
     * The other buttons are disabled while the camera switches and styling is reapplied, because
     * styling and brightness depend on the new lens and flash state.
     */
    private fun onSwitchCameraClick(view: View) {
        view.isEnabled = false
        btnBack.isEnabled = false
        btnFlash.isEnabled = false
        btnCapture.isEnabled = false
        switchCamera()
        styleApplyAll()
        setScreenBrightness(false)
        // Re-enabled on a later pass of the UI message queue, not when the camera reports that the
        // switch has finished.
        view.post {
            view.isEnabled = true
            btnBack.isEnabled = true
            btnFlash.isEnabled = true
            btnCapture.isEnabled = true
        }
    }

    /**
     * The flash is posted so it draws on the next UI pass. The result arrives later through
     * CaptureCallback, which finishes the activity.
     */
    private fun onCaptureClick(view: View) {
        view.isEnabled = false
        btnBack.isEnabled = false
        btnFlash.isEnabled = false
        btnSwitchCamera.isEnabled = false
        cameraPreview.post(flashRunnable)
        cameraSource.takePicture(CaptureCallback(this))
        view.post {
            view.isEnabled = true
            btnBack.isEnabled = true
            btnFlash.isEnabled = true
            btnSwitchCamera.isEnabled = true
        }
    }

    private fun startCameraSource() {
        cameraSource.start()
    }

    /**
     * Worked case in auto mode with TOO_LEFT: the max timer starts if it has not already, the
     * capture button is hidden, the message becomes tooLeft, the frame takes the error color,
     * progress stops and the auto-capture countdown is cancelled.
     */
    private fun updateFaceStatus(status: FacePositionChecker.FaceCheckResult) {
        // Every status except NO_DETECTION starts the max timer once, including DETECTION_DISABLED
        // and error statuses. It is not cancelled here when the face is lost.
        if (status != FacePositionChecker.FaceCheckResult.NO_DETECTION && !maxFaceTimerStarted) {
            maxFaceTimerStarted = true
            maxFaceDetectionTimer.start()
        }
        if (SdkSettings.config.feedbackText.enabled) {
            tvFeedbackMessage.visibility = View.VISIBLE
        }
        // The button shows in manual mode with the button enabled, or once detection has been
        // turned off. Otherwise it stays hidden.
        if (status == FacePositionChecker.FaceCheckResult.DETECTION_DISABLED
            || (!SdkSettings.config.faceDetection.autoCapture && SdkSettings.config.captureButton.enabled)
        ) {
            btnCapture.visibility = View.VISIBLE
        } else {
            btnCapture.visibility = View.GONE
        }
        // Used as an expression, so the when must cover every FaceCheckResult value. A new enum
        // value will not compile until it gets a branch.
        val message = when (status) {
            FacePositionChecker.FaceCheckResult.OK -> SdkSettings.config.feedbackText.messages.faceCentered
            FacePositionChecker.FaceCheckResult.DETECTION_DISABLED -> ""
            FacePositionChecker.FaceCheckResult.NO_DETECTION -> SdkSettings.config.feedbackText.messages.noDetection
            FacePositionChecker.FaceCheckResult.MULTIPLE_DETECTIONS -> SdkSettings.config.feedbackText.messages.multipleFaces
            FacePositionChecker.FaceCheckResult.TOO_CLOSE -> SdkSettings.config.feedbackText.messages.tooClose
            FacePositionChecker.FaceCheckResult.TOO_FAR -> SdkSettings.config.feedbackText.messages.tooFar
            FacePositionChecker.FaceCheckResult.TOO_LEFT -> SdkSettings.config.feedbackText.messages.tooLeft
            FacePositionChecker.FaceCheckResult.TOO_RIGHT -> SdkSettings.config.feedbackText.messages.tooRight
            FacePositionChecker.FaceCheckResult.TOO_UP -> SdkSettings.config.feedbackText.messages.tooUp
            FacePositionChecker.FaceCheckResult.TOO_DOWN -> SdkSettings.config.feedbackText.messages.tooDown
        }
        tvFeedbackMessage.text = message
        // In manual mode an OK result lights the frame and enables capture. In auto mode it starts
        // the progress animation over the base frame color instead.
        if (status == FacePositionChecker.FaceCheckResult.OK) {
            if (!SdkSettings.config.faceDetection.autoCapture) {
                maskFormatView.stopProgressAnimation()
                maskFormatView.setFrameColor(SdkSettings.config.mask.frameEnabledColor)
                btnCapture.setEnableButton(true)
            } else {
                maskFormatView.setFrameColor(SdkSettings.config.mask.frameColor)
                maskFormatView.startProgressAnimation()
            }
            // Started only on the first OK of a run, so the capture fires autoCaptureDelayMs after
            // that first OK, not after the latest one.
            if (SdkSettings.config.faceDetection.autoCapture && !autoCaptureStarted) {
                autoCaptureStarted = true
                autoCaptureTimer.start()
            }
        } else {
            // NO_DETECTION and DETECTION_DISABLED use the neutral frame color. Only real position
            // errors use the error color.
            val maskFormatViewColor =
                if (status == FacePositionChecker.FaceCheckResult.NO_DETECTION
                    || status == FacePositionChecker.FaceCheckResult.DETECTION_DISABLED
                ) {
                    SdkSettings.config.mask.frameColor
                } else {
                    SdkSettings.config.mask.frameErrorColor
                }
            maskFormatView.stopProgressAnimation()
            maskFormatView.setFrameColor(maskFormatViewColor)
            if (status == FacePositionChecker.FaceCheckResult.DETECTION_DISABLED) {
                btnCapture.setEnableButton(true)
            } else if (!SdkSettings.config.faceDetection.autoCapture) {
                btnCapture.setEnableButton(false)
            }
            // Any non-OK status restarts the countdown. With a 3000 ms delay, a TOO_FAR at 2500 ms
            // means the next OK waits a full 3000 ms again.
            autoCaptureTimer.cancel()
            autoCaptureStarted = false
        }
    }

    /**
     * In auto mode the capture button is left alone, because updateFaceStatus already hides it.
     */
    private fun hideCaptureWhileLoading() {
        if (!SdkSettings.config.faceDetection.autoCapture) {
            btnCapture.visibility = View.GONE
        }
        if (SdkSettings.config.loadingText.enabled) {
            tvLoading.visibility = View.VISIBLE
        }
    }

    /**
     * The feedback reset is posted to the UI thread first. cameraFacing is read back from
     * cameraSource instead of being flipped, so it follows the lens actually selected.
     */
    private fun switchCamera() {
        activity?.runOnUiThread { resetFeedbackAndCapture() }
        cameraSource.switchCamera()
        cameraFacing = if (cameraSource.isFrontCamera()) CameraFacing.FRONT else CameraFacing.BACK
    }

    private fun resetFeedbackAndCapture() {
        tvFeedbackMessage.text = ""
        maskFormatView.setFrameColor(SdkSettings.config.mask.frameColor)
        btnCapture.visibility = View.GONE
    }

    /**
     * Styling is reapplied so the flash button shows its on or off label and icon. Brightness is
     * recomputed because it depends on the flash state.
     */
    private fun onFlashClick(view: View) {
        view.isEnabled = false
        btnBack.isEnabled = false
        btnSwitchCamera.isEnabled = false
        btnCapture.isEnabled = false
        toggleFlash()
        styleApplyAll()
        setScreenBrightness(false)
        view.post {
            view.isEnabled = true
            btnBack.isEnabled = true
            btnSwitchCamera.isEnabled = true
            btnCapture.isEnabled = true
        }
    }

    /**
     * The buttons are disabled so no other action runs while the activity is finishing.
     */
    private fun onBackClick(view: View) {
        view.isEnabled = false
        btnFlash.isEnabled = false
        btnSwitchCamera.isEnabled = false
        btnCapture.isEnabled = false
        activity?.finish()
        view.post {
            view.isEnabled = true
            btnFlash.isEnabled = true
            btnSwitchCamera.isEnabled = true
            btnCapture.isEnabled = true
        }
    }

    /**
     * flashOn is set from what cameraSource reports after the change. If the requested mode does
     * not take, the flag and the flash button styling follow the camera, not the tap.
     */
    private fun toggleFlash() {
        flashOn = !flashOn
        val flashMode = if (flashOn) FlashMode.ALWAYS else FlashMode.OFF
        cameraSource.setFlashMode(flashMode)
        flashOn = cameraSource.isFlashOn()
    }

    /**
     * setVisibility is false for the capture button, whose visibility is decided by detection
     * state in styleApplyAll and updateFaceStatus.
     */
    private fun styleButton(
        componentButtonView: CustomButtonView,
        buttonOptions: FaceButtonOptions,
        setVisibility: Boolean
    ) {
        // Any exception stops the remaining settings and is only logged. A button without an icon
        // drawable still gets its size, colors and padding.
        try {
            if (setVisibility) {
                componentButtonView.visibility = if (buttonOptions.enabled) View.VISIBLE else View.GONE
            }
            componentButtonView.setTextVisibility(buttonOptions.labelOptions.enabled)
            componentButtonView.setIconVisibility(buttonOptions.iconOptions.enabled)
            componentButtonView.setText(buttonOptions.labelOptions.content)
            componentButtonView.setTextColor(buttonOptions.labelOptions.textColor)
            componentButtonView.setImageResource(buttonOptions.iconOptions.iconFile)
            // Sizes in config are in dp and are converted to pixels for the current display.
            val width = ImageUtils.instance.dpToPx(
                requireContext(),
                buttonOptions.iconOptions.iconSize.width
            )
            val height = ImageUtils.instance.dpToPx(
                requireContext(),
                buttonOptions.iconOptions.iconSize.height
            )
            // Wraps the drawable just loaded by setImageResource, so the bounds apply to the
            // configured icon. If there is no drawable, icon stays null.
            val icon = componentButtonView.ivIcon.drawable?.let { DrawableWrapper(it) }
            icon?.setBounds(0, 0, width, height)
            val buttonWidth = ImageUtils.instance.dpToPx(
                requireContext(),
                buttonOptions.buttonSize.width
            )
            val buttonHeight = ImageUtils.instance.dpToPx(
                requireContext(),
                buttonOptions.buttonSize.height
            )
            componentButtonView.setSize(Size(buttonWidth, buttonHeight))
            componentButtonView.setIconColor(buttonOptions.iconOptions.iconColor)
            componentButtonView.setBgColor(buttonOptions.backgroundColor)
            componentButtonView.setPadding(ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonPadding))
            componentButtonView.setImageDrawable(icon)
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying to set button properties. " + e)
        }
    }

    /**
     * Sets no content, because updateFaceStatus writes the feedback text for each result.
     */
    private fun styleText(componentTextView: TextView, textOptions: FaceFeedbackTextOptions) {
        try {
            componentTextView.visibility =
                if (textOptions.enabled) View.VISIBLE else View.GONE
            componentTextView.typeface = ResourcesCompat.getFont(requireContext(), SdkSettings.config.fontFamily)
            componentTextView.setTextColor(textOptions.textColor)
            componentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textOptions.textSize.toFloat())
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying to set text properties. " + e)
        }
    }

    /**
     * Every label and icon option is chosen by the current flashOn, so it must run after
     * toggleFlash has updated that flag.
     */
    private fun styleFlashButton(componentButtonView: CustomButtonView, buttonOptions: FaceFlashButtonOptions) {
        try {
            componentButtonView.visibility = if (buttonOptions.enabled) View.VISIBLE else View.GONE
            componentButtonView.setTextVisibility(if (flashOn) buttonOptions.flashOnLabelOptions.enabled else buttonOptions.flashOffLabelOptions.enabled)
            componentButtonView.setIconVisibility(if (flashOn) buttonOptions.flashOnIconOptions.enabled else buttonOptions.flashOffIconOptions.enabled)
            componentButtonView.setText(if (flashOn) buttonOptions.flashOnLabelOptions.content else buttonOptions.flashOffLabelOptions.content)
            componentButtonView.setTextColor(if (flashOn) buttonOptions.flashOnLabelOptions.textColor else buttonOptions.flashOffLabelOptions.textColor)
            componentButtonView.setImageResource(if (flashOn) buttonOptions.flashOnIconOptions.iconFile else buttonOptions.flashOffIconOptions.iconFile)
            val width = if (flashOn)
                ImageUtils.instance.dpToPx(requireContext(), buttonOptions.flashOnIconOptions.iconSize.width)
            else
                ImageUtils.instance.dpToPx(requireContext(), buttonOptions.flashOffIconOptions.iconSize.width)
            val height = if (flashOn)
                ImageUtils.instance.dpToPx(requireContext(), buttonOptions.flashOnIconOptions.iconSize.height)
            else
                ImageUtils.instance.dpToPx(requireContext(), buttonOptions.flashOffIconOptions.iconSize.height)
            val icon = componentButtonView.ivIcon.drawable?.let { DrawableWrapper(it) }
            icon?.setBounds(0, 0, width, height)
            val buttonWidth = ImageUtils.instance.dpToPx(
                requireContext(),
                buttonOptions.buttonSize.width
            )
            val buttonHeight = ImageUtils.instance.dpToPx(
                requireContext(),
                buttonOptions.buttonSize.height
            )
            componentButtonView.setSize(Size(buttonWidth, buttonHeight))
            componentButtonView.setIconColor(
                if (flashOn) buttonOptions.flashOnIconOptions.iconColor else buttonOptions.flashOffIconOptions.iconColor
            )
            componentButtonView.setBgColor(buttonOptions.backgroundColor)
            componentButtonView.setPadding(ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonPadding))
            componentButtonView.setImageDrawable(icon)
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying to set button properties. " + e)
        }
    }

    /**
     * Unlike styleText this also sets the text content. The loading text passes false so its
     * visibility stays under the loading logic.
     */
    private fun styleMessage(componentTextView: TextView, textOptions: FaceTextOptions, setVisibility: Boolean) {
        try {
            if (setVisibility) {
                componentTextView.visibility =
                    if (textOptions.enabled) View.VISIBLE else View.GONE
            }
            componentTextView.typeface = ResourcesCompat.getFont(requireContext(), SdkSettings.config.fontFamily)
            componentTextView.setTextColor(textOptions.textColor)
            componentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textOptions.textSize.toFloat())
            componentTextView.text = textOptions.content
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying to set text properties. " + e)
        }
    }

    /**
     * Runs at creation, on resume, after a flash toggle and after a camera switch. Each run resets
     * the mask to its neutral color and restyles every text and button from config.
     */
    private fun styleApplyAll() {
        styleMessage(tvScreenTitle, SdkSettings.config.titleText, true)
        styleMessage(tvHelpText, SdkSettings.config.helpText, true)
        styleMessage(tvLoading, SdkSettings.config.loadingText, false)
        styleText(tvFeedbackMessage, SdkSettings.config.feedbackText)
        if (!detectionEnabled) {
            activity?.runOnUiThread { clearFeedbackText() }
        }
        styleButton(btnBack, SdkSettings.config.backButton, true)
        styleFlashButton(btnFlash, SdkSettings.config.flashButton)
        styleButton(btnSwitchCamera, SdkSettings.config.switchCameraButton, true)
        styleButton(btnCapture, SdkSettings.config.captureButton, false)
        // Capture button: shown and enabled-looking when detection is off, shown but disabled in
        // manual detection mode until an OK result, and left as styled in auto mode.
        if (!detectionEnabled && SdkSettings.config.captureButton.enabled) {
            btnCapture.visibility = View.VISIBLE
        } else if (detectionEnabled && !SdkSettings.config.faceDetection.autoCapture && SdkSettings.config.captureButton.enabled) {
            btnCapture.visibility = View.VISIBLE
            btnCapture.setEnableButton(false)
        }
        maskFormatView.visibility = if (SdkSettings.config.mask.enabled) View.VISIBLE else View.GONE
        maskFormatView.setMaskFormat(SdkSettings.config.mask.type)
        maskFormatView.setFrameColor(SdkSettings.config.mask.frameColor)
        maskFormatView.setFrameAnimatorColor(SdkSettings.config.mask.frameEnabledColor)
        maskFormatView.setBgColor(SdkSettings.config.mask.backgroundColor)
        // Same value as autoCaptureDelayMs, so the mask progress fills as the auto-capture
        // countdown ends.
        maskFormatView.setAnimationDuration(SdkSettings.config.faceDetection.timeToCapture)
    }

    private fun clearFeedbackText() {
        tvFeedbackMessage.text = ""
        if (SdkSettings.config.feedbackText.enabled) {
            tvFeedbackMessage.visibility = View.VISIBLE
        }
    }

    /**
     * Returns without change if the fragment has no activity. Full brightness is used only for the
     * front camera with flash off. Back camera, flash on, or closing all clear the override.
     */
    private fun setScreenBrightness(isClosingSdk: Boolean) {
        val activity = activity ?: return
        val isFlashOn = cameraSource.isFlashOn()
        val brightness: Float = if (isClosingSdk) {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            if (cameraSource.isFrontCamera() && !isFlashOn) {
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            } else {
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        }
        val window = activity.window
        // The attributes are reassigned after editing, because a change to the copy alone is not
        // applied to the window.
        val params = window.attributes
        params.screenBrightness = brightness
        window.attributes = params
    }

    /**
     * Forwards each result to the UI thread. detectionEnabled is checked when the result runs
     * there, not when it arrives, so results arriving just before a pause or timeout are dropped.
     */
    private class StatusListener(private val fragment: FaceCaptureFragment) :
        FacePositionChecker.FaceCheckListener {
        override fun onFaceChecked(result: FacePositionChecker.FaceCheckResult) {
            fragment.activity?.runOnUiThread { dispatchStatus(fragment, result) }
        }

        private fun dispatchStatus(fragment: FaceCaptureFragment, status: FacePositionChecker.FaceCheckResult) {
            if (fragment.detectionEnabled) {
                fragment.updateFaceStatus(status)
            }
        }
    }

    /**
     * Sends the bitmap with null as the second argument, restores the ready UI state and finishes
     * the hosting activity, so each capture ends the screen.
     */
    private class CaptureCallback(private val fragment: FaceCaptureFragment) : (Bitmap) -> Unit {
        override fun invoke(bitmap: Bitmap) {
            SdkSettings.callback.onFaceCapture(bitmap, null)
            fragment.showReadyState()
            fragment.activity?.finish()
        }
    }
}
