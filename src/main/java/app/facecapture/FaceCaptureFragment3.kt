package app.facecapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import app.image.ImageUtils
import app.image.DrawableWrapper
import br.com.dalterio.facesdk.ui.view.CustomButtonView
import br.com.dalterio.facesdk.ui.view.MaskFormatView
import app.camera.CameraSource
import camera.CameraFacing
import camera.ImageFormat
import face.options.FaceButtonOptions
import face.options.FaceFlashButtonOptions
import face.options.FaceTextOptions
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import sdk.LayoutIds
import sdk.SdkSettings
import sdk.ViewIds

/**
 * Face-capture screen: shows the camera preview under a configurable mask and buttons, and takes
 * timed captures that it hands to the SDK callback.
 */
class FaceCaptureFragment3 : Fragment() {

    private lateinit var cameraPreview: PreviewView
    private lateinit var maskFormatView: MaskFormatView

    private lateinit var tvScreenTitle: TextView
    private lateinit var tvHelpText: TextView
    private lateinit var btnBack: CustomButtonView
    private lateinit var btnFlash: CustomButtonView
    private lateinit var btnSwitchCamera: CustomButtonView

    /**
     * Created in onViewCreated and used by onDestroyView, setScreenBrightness, switchCamera and
     * toggleTorch, so none of those may run before the view is created.
     */
    private lateinit var cameraSource: CameraSource
    /**
     * Single thread that runs the frame-analysis lambda, so frames are processed one at a time, in
     * order.
     */
    private lateinit var backgroundExecutor: ExecutorService

    /**
     * Set by the timer when the countdown ends and cleared by the frame lambda, which then
     * delivers the next frame it receives.
     */
    private var captureRequested = false
    /**
     * Keeps the frame lambda from restarting a countdown that is already running; it is cleared
     * when the timer finishes or when the fragment pauses.
     */
    private var timerRunning = false
    private var cameraFacing = SdkSettings.config.lensDirection
    /**
     * Starts from the config value; toggleTorch later replaces it with the state read back from
     * the camera, and styleButtonForState uses it to pick the on or off options.
     */
    private var torchOn = SdkSettings.config.flashEnabled

    private val timeoutMillis = SdkSettings.config.continuousCapture.timeToCapture

    /**
     * The tick interval equals the total length, so only onFinish matters. With timeToCapture of
     * 2000, a capture is requested about 2 s after a frame starts the countdown.
     */
    private val timeoutTimer = object : CountDownTimer(timeoutMillis, timeoutMillis) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            captureRequested = true
            timerRunning = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.fragmentFaceCapture, container, false)
    }

    /**
     * Brightness is restored first, while the camera source can still report its state. Then the
     * camera stops and the executor is drained: awaitTermination with Long.MAX_VALUE blocks until
     * any frame task in progress has finished.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        setScreenBrightness(true)
        cameraSource.stop()
        backgroundExecutor.shutdown()
        backgroundExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
    }

    /**
     * Because the timer is cancelled and the flag cleared, the first frame after resume starts a
     * new full countdown instead of continuing the old one.
     */
    override fun onPause() {
        super.onPause()
        timeoutTimer.cancel() // Cancel timer when paused
        timerRunning = false
    }

    /**
     * Also runs after onViewCreated on first display, so the UI options are applied twice then;
     * each apply is idempotent.
     */
    override fun onResume() {
        super.onResume()
        applyUiOptions()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cameraPreview = view.findViewById(ViewIds.cameraPreview)
        maskFormatView = view.findViewById(ViewIds.maskFormatView)
        tvScreenTitle = view.findViewById(ViewIds.tvScreenTitle)
        tvHelpText = view.findViewById(ViewIds.tvHelpText)
        btnBack = view.findViewById(ViewIds.btnBack)
        btnSwitchCamera = view.findViewById(ViewIds.btnSwitchCamera)
        btnFlash = view.findViewById(ViewIds.btnFlash)

        backgroundExecutor = Executors.newSingleThreadExecutor()

        val cameraFacingId = // camera index for CameraSource
            if (cameraFacing == CameraFacing.FRONT) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
        val flashMode = // flashMode for CameraSource
            if (torchOn) CameraSource.FlashMode.TORCH else CameraSource.FlashMode.OFF
        // Lives in the closure rather than in a field, so the count starts at zero each time the
        // view is created.
        var frameCount = 0 // frame counter for capture loop

        // The trailing lambda runs on backgroundExecutor for each analysed frame.
        cameraSource = CameraSource(
            requireContext(),
            viewLifecycleOwner,
            cameraPreview,
            facing = cameraFacingId,
            flash = flashMode,
            rotated = true,
            resolution = SdkSettings.config.resolutionPreset,
            executor = backgroundExecutor
        ) { imageProxy ->

            val rawBitmap: Bitmap = imageProxy.toBitmap()
            // Rotation must be read before close(). The bitmap is already copied, so the frame
            // buffer can be released early.
            val rotation = imageProxy.imageInfo.rotationDegrees
            imageProxy.close()

            // Process bitmap
            var bitmap: Bitmap = ImageUtils.instance.transformBitmap(
                rawBitmap,
                rotation,
                cameraSource.isFrontCamera(),
                false
            )

            // Capture cycle: a frame that arrives with no request starts the countdown; when it
            // ends, the next frame is delivered and the flag is cleared, so the cycle begins
            // again. Example: timeToCapture 2000 and maxNumberFrames 3 give about three captures,
            // roughly 2 s apart, and then the activity finishes.
            if (captureRequested) {
                captureRequested = false
                // For PNG output the bitmap is encoded and then decoded again, so the callback
                // receives pixels that went through PNG encoding. The quality value of 100 is
                // ignored for lossless PNG.
                if (SdkSettings.config.imageFormat == ImageFormat.PNG) {
                    val stream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val byteArray = stream.toByteArray()
                    bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    stream.close()
                }

                // The second argument is always null on this path.
                SdkSettings.callback.onFaceCapture(bitmap, null)
                // The check below tests for equality, so the activity finishes only when the count
                // lands exactly on maxNumberFrames.
                frameCount++

                if (frameCount == SdkSettings.config.continuousCapture.maxNumberFrames) {
                    activity?.finish()
                }
            } else {
                if (!timerRunning) {
                    timerRunning = true
                    timeoutTimer.start()
                }
            }
        }

        applyUiOptions()
        setScreenBrightness()

        // Each button disables all three before acting. The post re-enables them on a later pass
        // of the main looper, so a tap on any button that is queued before that pass is ignored.
        btnBack.setOnClickListener {
            it.isEnabled = false
            btnFlash.isEnabled = false
            btnSwitchCamera.isEnabled = false

            activity?.finish()

            it.post {
                it.isEnabled = true         // Revert original state
                btnFlash.isEnabled = true
                btnSwitchCamera.isEnabled = true
            }
        }

        btnFlash.setOnClickListener {
            it.isEnabled = false
            btnBack.isEnabled = false
            btnSwitchCamera.isEnabled = false

            // Order matters: toggleTorch updates torchOn before applyUiOptions picks the on or off
            // flash-button style, and setScreenBrightness reads the new torch state from the
            // camera.
            toggleTorch()
            applyUiOptions()
            setScreenBrightness()

            it.post {
                it.isEnabled = true         // Revert original state
                btnBack.isEnabled = true
                btnSwitchCamera.isEnabled = true
            }
        }

        btnSwitchCamera.setOnClickListener {
            it.isEnabled = false
            btnBack.isEnabled = false
            btnFlash.isEnabled = false

            // After the switch, brightness is computed again, because full brightness depends on
            // which lens is active.
            switchCamera()
            applyUiOptions()
            setScreenBrightness()

            it.post {
                it.isEnabled = true         // Revert original state
                btnBack.isEnabled = true
                btnFlash.isEnabled = true
            }
        }

        // Start the camera from the preview's message queue
        cameraPreview.post {
            // Posting to the preview defers start() until the preview view has been processed by
            // the main looper, rather than starting it inside onViewCreated.
            cameraSource.start()
        }
    }

    private fun switchCamera() {
        cameraSource.switchCamera()
        // The facing is read back from the camera source instead of being flipped locally, so it
        // reflects the lens actually in use.
        cameraFacing = if (cameraSource.isFrontCamera()) CameraFacing.FRONT else CameraFacing.BACK
    }

    private fun toggleTorch() {
        torchOn = !torchOn

        val flashMode =
            if (torchOn) CameraSource.FlashMode.TORCH else CameraSource.FlashMode.OFF
        cameraSource.setFlashMode(flashMode)

        // If the flash-mode request does not take effect, the read-back keeps the flag, and so the
        // flash button style, in line with the hardware.
        torchOn = cameraSource.isTorchOn()    // Read back the actual torch state
    }

    /**
     * Every setting is inside one try, so an exception logs the error and leaves the later
     * settings unapplied rather than crashing the screen.
     */
    private fun styleButton(button: CustomButtonView, buttonOptions: FaceButtonOptions) {
        // SET ALL BUTTON PROPERTIES FROM CONFIG OPTIONS
        try {
            button.setVisibility(if (buttonOptions.enabled) View.VISIBLE else View.GONE)

            // Label
            button.setTextVisibility(buttonOptions.labelOptions.enabled)
            button.setText(buttonOptions.labelOptions.content)
            button.setTextColor(buttonOptions.labelOptions.textColor)

            // Icon
            button.setIconVisibility(buttonOptions.iconOptions.enabled)
            // The icon resource is set first because the next steps wrap whatever drawable this
            // leaves in ivIcon. The sized wrapper is then set back at the end.
            button.setImageResource(buttonOptions.iconOptions.iconFile)

            // Resize Icon Size
            val width = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.iconOptions.iconSize.width)
            val height = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.iconOptions.iconSize.height)
            // A button without an icon drawable still gets every setting after this line.
            val resizedDrawable = button.ivIcon.drawable?.let { DrawableWrapper(it) }
            resizedDrawable?.setBounds(0, 0, width, height)

            // Resize Button Size
            val btnWidth = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonSize.width)
            val btnHeight = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonSize.height)
            button.setSize(Size(btnWidth, btnHeight))

            button.setIconColor(buttonOptions.iconOptions.iconColor)
            button.setBgColor(buttonOptions.backgroundColor)
            button.setPadding(ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonPadding))

            button.setImageDrawable(resizedDrawable)
        } catch (e: Exception) {
            Log.e(TAG,"Error when trying to set button properties. " + e)
        }
    }

    /**
     * Same steps as styleButton, but label, icon, icon size and icon colour come from the flash-on
     * or flash-off set chosen by torchOn. Background, button size and padding are shared by both
     * states.
     */
    private fun styleButtonForState(button: CustomButtonView, buttonOptions: FaceFlashButtonOptions) {
        try {
            button.setVisibility(if (buttonOptions.enabled) View.VISIBLE else View.GONE)

            // Label
            button.setTextVisibility(
                if (torchOn) buttonOptions.flashOnLabelOptions.enabled
                else buttonOptions.flashOffLabelOptions.enabled
            )
            button.setText(
                if (torchOn) buttonOptions.flashOnLabelOptions.content
                else buttonOptions.flashOffLabelOptions.content
            )
            button.setTextColor(
                if (torchOn) buttonOptions.flashOnLabelOptions.textColor
                else buttonOptions.flashOffLabelOptions.textColor
            )

            // Icon
            button.setIconVisibility(
                if (torchOn) buttonOptions.flashOnIconOptions.enabled
                else buttonOptions.flashOffIconOptions.enabled
            )
            button.setImageResource(
                if (torchOn) buttonOptions.flashOnIconOptions.iconFile
                else buttonOptions.flashOffIconOptions.iconFile
            )

            // Resize Icon Size
            val width = ImageUtils.instance.dpToPx(
                requireContext(),
                if (torchOn) buttonOptions.flashOnIconOptions.iconSize.width
                else buttonOptions.flashOffIconOptions.iconSize.width
            )
            val height = ImageUtils.instance.dpToPx(
                requireContext(),
                if (torchOn) buttonOptions.flashOnIconOptions.iconSize.height
                else buttonOptions.flashOffIconOptions.iconSize.height
            )
            val resizedDrawable = button.ivIcon.drawable?.let { DrawableWrapper(it) }
            resizedDrawable?.setBounds(0, 0, width, height)

            // Resize Button Size
            val btnWidth = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonSize.width)
            val btnHeight = ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonSize.height)
            button.setSize(Size(btnWidth, btnHeight))

            button.setIconColor(
                if (torchOn) buttonOptions.flashOnIconOptions.iconColor
                else buttonOptions.flashOffIconOptions.iconColor
            )
            button.setBgColor(buttonOptions.backgroundColor)
            button.setPadding(ImageUtils.instance.dpToPx(requireContext(), buttonOptions.buttonPadding))

            button.setImageDrawable(resizedDrawable)
        } catch (e: Exception) {
            Log.e(TAG,"Error when trying to set button properties. " + e)
        }
    }

    private fun styleText(text: TextView, textOptions: FaceTextOptions) {
        try {
            text.setVisibility(if (textOptions.enabled) View.VISIBLE else View.GONE)

            // The font comes from the global config, not from the per-text options, so every
            // styled text shares it.
            text.typeface = ResourcesCompat.getFont(requireContext(), SdkSettings.config.fontFamily)
            text.setTextColor(textOptions.textColor)
            // The size is applied in sp, so it scales with the user's font-size setting.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textOptions.textSize.toFloat())
            text.text = textOptions.content
        } catch (e: Exception) {
            Log.e(TAG,"Error when trying to set text properties. " + e)
        }
    }

    /**
     * Reads everything from SdkSettings.config on each call, so config changes appear on the next
     * resume or button tap.
     */
    private fun applyUiOptions() {
        styleText(tvScreenTitle, SdkSettings.config.titleText)
        styleText(tvHelpText, SdkSettings.config.helpText)

        styleButton(btnBack, SdkSettings.config.backButton)
        styleButtonForState(btnFlash, SdkSettings.config.flashButton)
        styleButton(btnSwitchCamera, SdkSettings.config.switchCameraButton)

        // MASK FRAME CONFIGURATION VIEW
        maskFormatView.setVisibility(if (SdkSettings.config.mask.enabled) View.VISIBLE else View.GONE)
        maskFormatView.setMaskFormat(SdkSettings.config.mask.type)
        maskFormatView.setFrameColor(SdkSettings.config.mask.frameColor)
        maskFormatView.setFrameAnimatorColor(SdkSettings.config.mask.frameEnabledColor)
        maskFormatView.setBgColor(SdkSettings.config.mask.backgroundColor)
        // The mask animation uses faceDetection.timeToCapture, which is separate from the
        // continuousCapture value that drives the capture timer.
        maskFormatView.setAnimationDuration(SdkSettings.config.faceDetection.timeToCapture)
    }

    /**
     * Chooses full brightness only for the front camera with the torch off; every other case, and
     * closing, uses BRIGHTNESS_OVERRIDE_NONE, which returns control to the system setting.
     */
    private fun setScreenBrightness(isClosingSDK: Boolean = false) {
        // With no attached activity there is no window to change, so the method does nothing.
        val window = activity?.window ?: return
        // Reads the torch from the camera rather than the field, and this local name hides the
        // field inside the method.
        val torchOn = cameraSource.isTorchOn()

        val screenBrightness =
            if (!isClosingSDK) {
                if (cameraSource.isFrontCamera() && !torchOn) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            } else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

        // The attributes are assigned back because the window only applies layout-parameter
        // changes when they are set again.
        window.attributes = window.attributes.apply {
            this.screenBrightness = screenBrightness
        }
    }

    companion object {
        /**
         * Used as the log tag in the three styling catch blocks.
         */
        private val TAG = "FaceSDK/" + FaceCaptureFragment3::class.java.simpleName

        fun newInstance(): FaceCaptureFragment3 {
            return FaceCaptureFragment3()
        }
    }
}
