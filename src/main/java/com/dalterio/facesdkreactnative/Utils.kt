/*
 * Converts data between React Native and the face SDK's types. mapToFaceConfig first reads every
 * value from the nested JS config map with strict casts. It then resolves font and drawable names
 * to resource ids and copies each value onto a new FaceConfig. Colors that cannot be parsed and
 * resources that cannot be found fall back to FaceConfig's own values or to the FaceIconIds and
 * FontFamily defaults. In the other direction, the onFace helpers turn a captured Bitmap and its
 * FaceAttributes into WritableNativeMaps for bridge events, with the image encoded as Base64. The
 * object holds no state between calls.
 */
package com.dalterio.facesdkreactnative

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.util.Log
import android.util.Size
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import attributes.FaceAttributes
import camera.CameraFacing
import camera.CameraSettings
import camera.ImageFormat
import camera.MaskFormat
import sdk.FaceIconIds
import sdk.FontFamily
import face.options.FaceConfig
import java.io.ByteArrayOutputStream

/**
 * Log tag for this file's helpers; the log calls below spell out the same text as a literal, so
 * renaming this constant does not change their tag.
 */
private const val TAG = "FaceSdkReactNativeModule/Utils"

/**
 * A Kotlin object, so one instance exists and the module calls its helpers directly without
 * creating anything.
 */
object Utils {

    /**
     * Compresses the bitmap into memory and Base64 encodes the bytes without line breaks, so JS
     * can use the result as a single string.
     */
    private fun bitmapToBase64(bitmap: Bitmap, imageFormat: ImageFormat): String {
        // Only PNG selects PNG compression; every other ImageFormat value is encoded as JPEG.
        val isPng = imageFormat == ImageFormat.PNG
        val compressFormat = if (isPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 100 is the highest JPEG setting; PNG output is lossless whatever the quality
        // value.
        bitmap.compress(compressFormat, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        // Recycles the caller's bitmap, so that Bitmap cannot be drawn or compressed again after
        // this returns.
        bitmap.recycle()
        // Closing a ByteArrayOutputStream has no effect on the bytes, which toByteArray has
        // already copied.
        byteArrayOutputStream.close()
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    /**
     * Null input gives null, so a capture event can carry a null faceAttributes entry. Otherwise
     * the attributes become plain values plus a nested bbox map, which Arguments.makeNativeMap
     * turns into a nested JS object.
     */
    private fun faceAttributesToMap(faceAttributes: FaceAttributes?): Map<String, Any>? {
        if (faceAttributes == null) {
            return null
        }

        return mapOf(
            "faceProp" to faceAttributes.faceProp,
            "faceWidth" to faceAttributes.faceWidth,
            "faceHeight" to faceAttributes.faceHeight,
            "ied" to faceAttributes.ied,
            "bbox" to mapOf(
                "left" to faceAttributes.bbox.left,
                "top" to faceAttributes.bbox.top,
                "right" to faceAttributes.bbox.right,
                "bottom" to faceAttributes.bbox.bottom
            ),
            "rollAngle" to faceAttributes.rollAngle,
            "pitchAngle" to faceAttributes.pitchAngle,
            "yawAngle" to faceAttributes.yawAngle,
            "averageLightIntensity" to faceAttributes.averageLightIntensity,
            "leftEyeOpenProbability" to faceAttributes.leftEyeOpenProbability,
            "rightEyeOpenProbability" to faceAttributes.rightEyeOpenProbability,
            "smilingProbability" to faceAttributes.smilingProbability
        )
    }


    /**
     * Every key is required. A missing key yields null, and the non-null cast then throws
     * NullPointerException; a value of another type throws ClassCastException. takeFace catches
     * both and rejects. All reads happen before FaceConfig is created, so a bad key stops the
     * method before any setting is applied. context may be null, and then every resource lookup
     * falls back to a default.
     */
    fun mapToFaceConfig(context: Context?, faceConfig: ReadableMap): FaceConfig {
        // toHashMap turns every JS number into a Double and every nested object into a map. That
        // is why numeric fields are cast to Double and sections to Map<*, *>, even integer
        // settings such as sizes.
        val faceConfigMap = faceConfig.toHashMap()

        // These enum-like strings are matched further down; an unknown value is not an error and
        // selects a fallback instead.
        val resolutionPreset = faceConfigMap["resolutionPreset"] as String
        val cameraFacing = faceConfigMap["lensDirection"] as String
        val imageFormat = faceConfigMap["imageFormat"] as String
        // Copied into FaceConfig as is; this map's license key is separate from the one
        // startRecognition receives.
        val licenseKey = faceConfigMap["licenseKey"] as String
        val flashEnabled = faceConfigMap["flashEnabled"] as Boolean
        val fontFamily = faceConfigMap["fontFamily"] as String

        // Each section must be present as an object; a null or absent section throws here even if
        // its enabled flag would be false.
        val livenessConfigMap = faceConfigMap["liveness"] as Map<*, *>

        val livenessEnabled = livenessConfigMap["enabled"] as Boolean
        val livenessDebug = livenessConfigMap["debug"] as Boolean
        // Times and thresholds keep full Double precision here and are narrowed to Long, Float or
        // Int only when assigned below.
        val livenessTimeToCapture = livenessConfigMap["timeToCapture"] as Double
        val livenessMaxFaceDetectionTime = livenessConfigMap["maxFaceDetectionTime"] as Double
        val livenessMinFaceProp = livenessConfigMap["minFaceProp"] as Double
        val livenessMaxFaceProp = livenessConfigMap["maxFaceProp"] as Double
        val livenessMinFaceWidth = livenessConfigMap["minFaceWidth"] as Double
        val livenessMinFaceHeight = livenessConfigMap["minFaceHeight"] as Double
        val livenessIed = livenessConfigMap["ied"] as Double
        val livenessBboxPad = livenessConfigMap["bboxPad"] as Double
        val livenessFaceDetectionThresh = livenessConfigMap["faceDetectionThresh"] as Double
        val livenessRollThresh = livenessConfigMap["rollThresh"] as Double
        val livenessPitchThresh = livenessConfigMap["pitchThresh"] as Double
        val livenessYawThresh = livenessConfigMap["yawThresh"] as Double
        val livenessClosedEyesThresh = livenessConfigMap["closedEyesThresh"] as Double
        val livenessSmilingThresh = livenessConfigMap["smilingThresh"] as Double
        val livenessTooDarkThresh = livenessConfigMap["tooDarkThresh"] as Double
        val livenessTooLightThresh = livenessConfigMap["tooLightThresh"] as Double
        val livenessFaceCentralizationThresh = livenessConfigMap["faceCentralizationThresh"] as Double

        val continuousCaptureConfigMap = faceConfigMap["continuousCapture"] as Map<*, *>

        val continuousCaptureEnabled = continuousCaptureConfigMap["enabled"] as Boolean
        val continuousCaptureTimeToCapture = continuousCaptureConfigMap["timeToCapture"] as Double
        // A frame count such as 5 arrives as 5.0 and toInt turns it back into 5 when it is
        // assigned.
        val continuousCaptureMaxNumberFrames = continuousCaptureConfigMap["maxNumberFrames"] as Double

        val faceDetectionConfigMap = faceConfigMap["faceDetection"] as Map<*, *>

        // The three faceDetection flags are read as Booleans, so a JS number such as 1 in their
        // place throws ClassCastException.
        val faceDetectionEnabled = faceDetectionConfigMap["enabled"] as Boolean
        val faceDetectionAutoCapture = faceDetectionConfigMap["autoCapture"] as Boolean
        val faceDetectionMultipleFacesEnabled = faceDetectionConfigMap["multipleFacesEnabled"] as Boolean
        val faceDetectionTimeToCapture = faceDetectionConfigMap["timeToCapture"] as Double
        val faceDetectionMaxFaceDetectionTime = faceDetectionConfigMap["maxFaceDetectionTime"] as Double
        val faceDetectionScoreThreshold = faceDetectionConfigMap["scoreThreshold"] as Double

        val maskConfigMap = faceConfigMap["mask"] as Map<*, *>

        val maskEnabled = maskConfigMap["enabled"] as Boolean
        // The match is case-sensitive: only ELLIPSE or SQUARE select those shapes, and any other
        // string, for example "ellipse", falls through to FACE.
        val maskType = when(maskConfigMap["type"] as String) {
            "ELLIPSE" -> MaskFormat.ELLIPSE
            "SQUARE" -> MaskFormat.SQUARE
            else -> MaskFormat.FACE
        }
        // Colors stay as strings here and are parsed by hexStringToColor when assigned; a string
        // it cannot parse keeps FaceConfig's existing color.
        val maskBackgroundColor = maskConfigMap["backgroundColor"] as String
        val maskFrameColor = maskConfigMap["frameColor"] as String
        val maskFrameEnabledColor = maskConfigMap["frameEnabledColor"] as String
        val maskFrameErrorColor = maskConfigMap["frameErrorColor"] as String

        val titleTextConfigMap = faceConfigMap["titleText"] as Map<*, *>

        val titleTextEnabled = titleTextConfigMap["enabled"] as Boolean
        // Text content is a required string and is copied verbatim, with no fallback if it is
        // empty.
        val titleTextContent = titleTextConfigMap["content"] as String
        val titleTextTextColor = titleTextConfigMap["textColor"] as String
        val titleTextTextSize = titleTextConfigMap["textSize"] as Double

        val helpTextConfigMap = faceConfigMap["helpText"] as Map<*, *>

        val helpTextEnabled = helpTextConfigMap["enabled"] as Boolean
        val helpTextContent = helpTextConfigMap["content"] as String
        val helpTextTextColor = helpTextConfigMap["textColor"] as String
        val helpTextTextSize = helpTextConfigMap["textSize"] as Double

        val loadingTextConfigMap = faceConfigMap["loadingText"] as Map<*, *>

        val loadingTextEnabled = loadingTextConfigMap["enabled"] as Boolean
        val loadingTextContent = loadingTextConfigMap["content"] as String
        val loadingTextTextColor = loadingTextConfigMap["textColor"] as String
        val loadingTextTextSize = loadingTextConfigMap["textSize"] as Double

        val feedbackTextConfigMap = faceConfigMap["feedbackText"] as Map<*, *>

        val feedbackTextEnabled = feedbackTextConfigMap["enabled"] as Boolean
        val feedbackTextTextColor = feedbackTextConfigMap["textColor"] as String
        val feedbackTextTextSize = feedbackTextConfigMap["textSize"] as Double

        // messages sits inside feedbackText, so both levels must be present, and every one of the
        // fifteen message keys must be a string.
        val feedbackTextMessagesConfigMap = feedbackTextConfigMap["messages"] as Map<*, *>

        val messagesNoDetection = feedbackTextMessagesConfigMap["noDetection"] as String
        val messagesMultipleFaces = feedbackTextMessagesConfigMap["multipleFaces"] as String
        val messagesFaceCentered = feedbackTextMessagesConfigMap["faceCentered"] as String
        val messagesTooClose = feedbackTextMessagesConfigMap["tooClose"] as String
        val messagesTooFar = feedbackTextMessagesConfigMap["tooFar"] as String
        val messagesTooLeft = feedbackTextMessagesConfigMap["tooLeft"] as String
        val messagesTooRight = feedbackTextMessagesConfigMap["tooRight"] as String
        val messagesTooUp = feedbackTextMessagesConfigMap["tooUp"] as String
        val messagesTooDown = feedbackTextMessagesConfigMap["tooDown"] as String
        val messagesInvalidIED = feedbackTextMessagesConfigMap["invalidIED"] as String
        val messagesFaceAngleMisaligned = feedbackTextMessagesConfigMap["faceAngleMisaligned"] as String
        val messagesClosedEyes = feedbackTextMessagesConfigMap["closedEyes"] as String
        val messagesSmiling = feedbackTextMessagesConfigMap["smiling"] as String
        val messagesTooDark = feedbackTextMessagesConfigMap["tooDark"] as String
        val messagesTooLight = feedbackTextMessagesConfigMap["tooLight"] as String

        val backButtonConfigMap = faceConfigMap["backButton"] as Map<*, *>

        // Each button section has the same layout: enabled, backgroundColor, buttonPadding and a
        // buttonSize object with width and height.
        val backButtonEnabled = backButtonConfigMap["enabled"] as Boolean
        val backButtonBackgroundColor = backButtonConfigMap["backgroundColor"] as String
        val backButtonButtonPadding = backButtonConfigMap["buttonPadding"] as Double

        val backButtonButtonSizeConfigMap = backButtonConfigMap["buttonSize"] as Map<*, *>

        // Width and height are truncated toward zero, so 48.7 by 48.2 becomes a Size of 48 by 48.
        val backButtonButtonSize = Size(
            (backButtonButtonSizeConfigMap["width"] as Double).toInt(),
            (backButtonButtonSizeConfigMap["height"] as Double).toInt()
        )

        // iconFile is a resource name that getResourceId later resolves as a drawable; iconSize is
        // one level deeper than the icon options.
        val backButtonIconOptionsConfigMap = backButtonConfigMap["iconOptions"] as Map<*, *>

        val backButtonIconOptionsEnabled = backButtonIconOptionsConfigMap["enabled"] as Boolean
        val backButtonIconOptionsIconFile = backButtonIconOptionsConfigMap["iconFile"] as String
        val backButtonIconOptionsIconColor = backButtonIconOptionsConfigMap["iconColor"] as String

        val backButtonIconSizeConfigMap = backButtonIconOptionsConfigMap["iconSize"] as Map<*, *>

        val backButtonIconOptionsIconSize = Size(
            (backButtonIconSizeConfigMap["width"] as Double).toInt(),
            (backButtonIconSizeConfigMap["height"] as Double).toInt()
        )

        val backButtonLabelOptionsConfigMap = backButtonConfigMap["labelOptions"] as Map<*, *>

        val backButtonLabelOptionsEnabled = backButtonLabelOptionsConfigMap["enabled"] as Boolean
        val backButtonLabelOptionsContent = backButtonLabelOptionsConfigMap["content"] as String
        val backButtonLabelOptionsTextColor = backButtonLabelOptionsConfigMap["textColor"] as String
        val backButtonLabelOptionsTextSize = backButtonLabelOptionsConfigMap["textSize"] as Double

        // The flash button has separate icon and label groups for its on and off states, and all
        // four groups are required.
        val flashButtonConfigMap = faceConfigMap["flashButton"] as Map<*, *>

        val flashButtonEnabled = flashButtonConfigMap["enabled"] as Boolean
        val flashButtonBackgroundColor = flashButtonConfigMap["backgroundColor"] as String
        val flashButtonButtonPadding = flashButtonConfigMap["buttonPadding"] as Double

        val flashButtonButtonSizeConfigMap = flashButtonConfigMap["buttonSize"] as Map<*, *>

        val flashButtonButtonSize = Size(
            (flashButtonButtonSizeConfigMap["width"] as Double).toInt(),
            (flashButtonButtonSizeConfigMap["height"] as Double).toInt()
        )

        val flashButtonFlashOnIconOptionsConfigMap = flashButtonConfigMap["flashOnIconOptions"] as Map<*, *>

        val flashButtonFlashOnIconOptionsEnabled = flashButtonFlashOnIconOptionsConfigMap["enabled"] as Boolean
        val flashButtonFlashOnIconOptionsIconFile = flashButtonFlashOnIconOptionsConfigMap["iconFile"] as String
        val flashButtonFlashOnIconOptionsIconColor = flashButtonFlashOnIconOptionsConfigMap["iconColor"] as String

        val flashButtonFlashOnIconSizeConfigMap = flashButtonFlashOnIconOptionsConfigMap["iconSize"] as Map<*, *>

        val flashButtonFlashOnIconOptionsIconSize = Size(
            (flashButtonFlashOnIconSizeConfigMap["width"] as Double).toInt(),
            (flashButtonFlashOnIconSizeConfigMap["height"] as Double).toInt()
        )

        val flashButtonFlashOnLabelOptionsConfigMap = flashButtonConfigMap["flashOnLabelOptions"] as Map<*, *>

        val flashButtonFlashOnLabelOptionsEnabled = flashButtonFlashOnLabelOptionsConfigMap["enabled"] as Boolean
        val flashButtonFlashOnLabelOptionsContent = flashButtonFlashOnLabelOptionsConfigMap["content"] as String
        val flashButtonFlashOnLabelOptionsTextColor = flashButtonFlashOnLabelOptionsConfigMap["textColor"] as String
        val flashButtonFlashOnLabelOptionsTextSize = flashButtonFlashOnLabelOptionsConfigMap["textSize"] as Double

        val flashButtonFlashOffIconOptionsConfigMap = flashButtonConfigMap["flashOffIconOptions"] as Map<*, *>

        val flashButtonFlashOffIconOptionsEnabled = flashButtonFlashOffIconOptionsConfigMap["enabled"] as Boolean
        val flashButtonFlashOffIconOptionsIconFile = flashButtonFlashOffIconOptionsConfigMap["iconFile"] as String
        val flashButtonFlashOffIconOptionsIconColor = flashButtonFlashOffIconOptionsConfigMap["iconColor"] as String

        val flashButtonFlashOffIconSizeConfigMap = flashButtonFlashOffIconOptionsConfigMap["iconSize"] as Map<*, *>

        val flashButtonFlashOffIconOptionsIconSize = Size(
            (flashButtonFlashOffIconSizeConfigMap["width"] as Double).toInt(),
            (flashButtonFlashOffIconSizeConfigMap["height"] as Double).toInt()
        )

        val flashButtonFlashOffLabelOptionsConfigMap = flashButtonConfigMap["flashOffLabelOptions"] as Map<*, *>

        val flashButtonFlashOffLabelOptionsEnabled = flashButtonFlashOffLabelOptionsConfigMap["enabled"] as Boolean
        val flashButtonFlashOffLabelOptionsContent = flashButtonFlashOffLabelOptionsConfigMap["content"] as String
        val flashButtonFlashOffLabelOptionsTextColor = flashButtonFlashOffLabelOptionsConfigMap["textColor"] as String
        val flashButtonFlashOffLabelOptionsTextSize = flashButtonFlashOffLabelOptionsConfigMap["textSize"] as Double

        // The JS key is switchCameraButton, while the local names here use only switchCamera; the
        // values go to faceConfigSdk.switchCameraButton.
        val switchCameraConfigMap = faceConfigMap["switchCameraButton"] as Map<*, *>

        val switchCameraEnabled = switchCameraConfigMap["enabled"] as Boolean
        val switchCameraBackgroundColor = switchCameraConfigMap["backgroundColor"] as String
        val switchCameraButtonPadding = switchCameraConfigMap["buttonPadding"] as Double

        val switchCameraButtonSizeConfigMap = switchCameraConfigMap["buttonSize"] as Map<*, *>

        val switchCameraButtonSize = Size(
            (switchCameraButtonSizeConfigMap["width"] as Double).toInt(),
            (switchCameraButtonSizeConfigMap["height"] as Double).toInt()
        )

        val switchCameraIconOptionsConfigMap = switchCameraConfigMap["iconOptions"] as Map<*, *>

        val switchCameraIconOptionsEnabled = switchCameraIconOptionsConfigMap["enabled"] as Boolean
        val switchCameraIconOptionsIconFile = switchCameraIconOptionsConfigMap["iconFile"] as String
        val switchCameraIconOptionsIconColor = switchCameraIconOptionsConfigMap["iconColor"] as String

        val switchCameraIconSizeConfigMap = switchCameraIconOptionsConfigMap["iconSize"] as Map<*, *>

        val switchCameraIconOptionsIconSize = Size(
            (switchCameraIconSizeConfigMap["width"] as Double).toInt(),
            (switchCameraIconSizeConfigMap["height"] as Double).toInt()
        )

        val switchCameraLabelOptionsConfigMap = switchCameraConfigMap["labelOptions"] as Map<*, *>

        val switchCameraLabelOptionsEnabled = switchCameraLabelOptionsConfigMap["enabled"] as Boolean
        val switchCameraLabelOptionsContent = switchCameraLabelOptionsConfigMap["content"] as String
        val switchCameraLabelOptionsTextColor = switchCameraLabelOptionsConfigMap["textColor"] as String
        val switchCameraLabelOptionsTextSize = switchCameraLabelOptionsConfigMap["textSize"] as Double

        // The capture button follows the same nested layout, and its icon falls back to
        // FaceIconIds.captureIcon.
        val captureButtonConfigMap = faceConfigMap["captureButton"] as Map<*, *>

        val captureButtonEnabled = captureButtonConfigMap["enabled"] as Boolean
        val captureButtonBackgroundColor = captureButtonConfigMap["backgroundColor"] as String
        val captureButtonButtonPadding = captureButtonConfigMap["buttonPadding"] as Double

        val captureButtonButtonSizeConfigMap = captureButtonConfigMap["buttonSize"] as Map<*, *>

        val captureButtonButtonSize = Size(
            (captureButtonButtonSizeConfigMap["width"] as Double).toInt(),
            (captureButtonButtonSizeConfigMap["height"] as Double).toInt()
        )

        val captureButtonIconOptionsConfigMap = captureButtonConfigMap["iconOptions"] as Map<*, *>

        val captureButtonIconOptionsEnabled = captureButtonIconOptionsConfigMap["enabled"] as Boolean
        val captureButtonIconOptionsIconFile = captureButtonIconOptionsConfigMap["iconFile"] as String
        val captureButtonIconOptionsIconColor = captureButtonIconOptionsConfigMap["iconColor"] as String

        val captureButtonIconSizeConfigMap = captureButtonIconOptionsConfigMap["iconSize"] as Map<*, *>

        val captureButtonIconOptionsIconSize = Size(
            (captureButtonIconSizeConfigMap["width"] as Double).toInt(),
            (captureButtonIconSizeConfigMap["height"] as Double).toInt()
        )

        val captureButtonLabelOptionsConfigMap = captureButtonConfigMap["labelOptions"] as Map<*, *>

        val captureButtonLabelOptionsEnabled = captureButtonLabelOptionsConfigMap["enabled"] as Boolean
        val captureButtonLabelOptionsContent = captureButtonLabelOptionsConfigMap["content"] as String
        val captureButtonLabelOptionsTextColor = captureButtonLabelOptionsConfigMap["textColor"] as String
        val captureButtonLabelOptionsTextSize = captureButtonLabelOptionsConfigMap["textSize"] as Double

        // fontFamily is looked up by name among the app's font resources; a null result, from an
        // unknown name or a null context, leads to FontFamily.defaultFont when assigned.
        val fontId = this.getResourceId(context, "font", fontFamily)

        // Drawable names are resolved against context.packageName, so icons must be in the host
        // app's resources; each null id falls back to the matching FaceIconIds icon below.
        val backButtonIconFileId = getResourceId(context, "drawable", backButtonIconOptionsIconFile)
        val flashButtonFlashOnIconOptionsIconFileId = getResourceId(context, "drawable", flashButtonFlashOnIconOptionsIconFile)
        val flashButtonFlashOffIconOptionsIconFileId = getResourceId(context, "drawable", flashButtonFlashOffIconOptionsIconFile)
        val switchCameraIconOptionsIconFileId = getResourceId(context, "drawable", switchCameraIconOptionsIconFile)
        val captureButtonIconOptionsIconFileId = getResourceId(context, "drawable", captureButtonIconOptionsIconFile)

        // Only these exact uppercase names pick a preset; anything else, including a lowercase or
        // misspelled value, picks MAX.
        val resolutionPresetEnum = when(resolutionPreset) {
            "VERYHIGH" -> CameraSettings.VERYHIGH
            "ULTRAHIGH" -> CameraSettings.ULTRAHIGH
            "HIGH" -> CameraSettings.HIGH
            "MEDIUM" -> CameraSettings.MEDIUM
            "LOW" -> CameraSettings.LOW
            else -> CameraSettings.MAX
        }

        // A new FaceConfig supplies the defaults that the color fallbacks below read back.
        val faceConfigSdk = FaceConfig()

        faceConfigSdk.licenseKey = licenseKey
        faceConfigSdk.resolutionPreset = resolutionPresetEnum
        // Only the exact string BACK selects the back camera; FRONT and every other value select
        // the front camera.
        faceConfigSdk.lensDirection = if(cameraFacing == "BACK") CameraFacing.BACK else CameraFacing.FRONT
        // Only the exact string PNG selects PNG. takeFace reads this value together with
        // liveness.enabled to choose how captures are encoded.
        faceConfigSdk.imageFormat = if(imageFormat == "PNG") ImageFormat.PNG else ImageFormat.JPEG
        faceConfigSdk.flashEnabled = flashEnabled

        faceConfigSdk.fontFamily = fontId ?: FontFamily.defaultFont

        faceConfigSdk.liveness.enabled = livenessEnabled
        faceConfigSdk.liveness.debug = livenessDebug
        // toLong truncates, so 1500.9 becomes 1500; a NaN value would become 0.
        faceConfigSdk.liveness.timeToCapture = livenessTimeToCapture.toLong()
        faceConfigSdk.liveness.maxFaceDetectionTime = livenessMaxFaceDetectionTime.toLong()
        // The face proportion and angle thresholds keep their fractions as Float, while sizes, ied
        // and bboxPad are truncated to Int.
        faceConfigSdk.liveness.minFaceProp = livenessMinFaceProp.toFloat()
        faceConfigSdk.liveness.maxFaceProp = livenessMaxFaceProp.toFloat()
        faceConfigSdk.liveness.minFaceWidth = livenessMinFaceWidth.toInt()
        faceConfigSdk.liveness.minFaceHeight = livenessMinFaceHeight.toInt()
        faceConfigSdk.liveness.ied = livenessIed.toInt()
        faceConfigSdk.liveness.bboxPad = livenessBboxPad.toInt()
        faceConfigSdk.liveness.faceDetectionThresh = livenessFaceDetectionThresh.toFloat()
        faceConfigSdk.liveness.rollThresh = livenessRollThresh.toFloat()
        faceConfigSdk.liveness.pitchThresh = livenessPitchThresh.toFloat()
        faceConfigSdk.liveness.yawThresh = livenessYawThresh.toFloat()
        faceConfigSdk.liveness.closedEyesThresh = livenessClosedEyesThresh.toFloat()
        faceConfigSdk.liveness.smilingThresh = livenessSmilingThresh.toFloat()
        // The light thresholds are narrowed to Int, unlike the other thresholds, so a value of 0.5
        // sent here becomes 0.
        faceConfigSdk.liveness.tooDarkThresh = livenessTooDarkThresh.toInt()
        faceConfigSdk.liveness.tooLightThresh = livenessTooLightThresh.toInt()
        faceConfigSdk.liveness.faceCentralizationThresh = livenessFaceCentralizationThresh.toFloat()

        faceConfigSdk.continuousCapture.enabled = continuousCaptureEnabled
        // timeToCapture is truncated to Long and maxNumberFrames to Int, in the same way as the
        // liveness values.
        faceConfigSdk.continuousCapture.timeToCapture = continuousCaptureTimeToCapture.toLong()
        faceConfigSdk.continuousCapture.maxNumberFrames = continuousCaptureMaxNumberFrames.toInt()

        faceConfigSdk.faceDetection.enabled = faceDetectionEnabled
        faceConfigSdk.faceDetection.autoCapture = faceDetectionAutoCapture
        faceConfigSdk.faceDetection.multipleFacesEnabled = faceDetectionMultipleFacesEnabled
        faceConfigSdk.faceDetection.timeToCapture = faceDetectionTimeToCapture.toLong()
        faceConfigSdk.faceDetection.maxFaceDetectionTime = faceDetectionMaxFaceDetectionTime.toLong()
        // scoreThreshold keeps its fraction as Float, so 0.75 stays 0.75.
        faceConfigSdk.faceDetection.scoreThreshold = faceDetectionScoreThreshold.toFloat()

        faceConfigSdk.mask.enabled = maskEnabled
        faceConfigSdk.mask.type = maskType
        // The elvis reads the property it is about to overwrite, so an unparsable color keeps the
        // value FaceConfig() set. For example, "#FF0000" gives opaque red, while "reddish" keeps
        // the default.
        faceConfigSdk.mask.backgroundColor = hexStringToColor(maskBackgroundColor)?: faceConfigSdk.mask.backgroundColor
        faceConfigSdk.mask.frameColor = hexStringToColor(maskFrameColor)?: faceConfigSdk.mask.frameColor
        faceConfigSdk.mask.frameEnabledColor = hexStringToColor(maskFrameEnabledColor)?: faceConfigSdk.mask.frameEnabledColor
        faceConfigSdk.mask.frameErrorColor = hexStringToColor(maskFrameErrorColor)?: faceConfigSdk.mask.frameErrorColor

        faceConfigSdk.titleText.enabled = titleTextEnabled
        faceConfigSdk.titleText.content = titleTextContent
        faceConfigSdk.titleText.textColor = hexStringToColor(titleTextTextColor)?: faceConfigSdk.titleText.textColor
        // Text sizes are truncated, so 17.5 becomes 17.
        faceConfigSdk.titleText.textSize = titleTextTextSize.toInt()

        faceConfigSdk.helpText.enabled = helpTextEnabled
        faceConfigSdk.helpText.content = helpTextContent
        faceConfigSdk.helpText.textColor = hexStringToColor(helpTextTextColor)?: faceConfigSdk.helpText.textColor
        faceConfigSdk.helpText.textSize = helpTextTextSize.toInt()

        faceConfigSdk.loadingText.enabled = loadingTextEnabled
        faceConfigSdk.loadingText.content = loadingTextContent
        faceConfigSdk.loadingText.textColor = hexStringToColor(loadingTextTextColor)?: faceConfigSdk.loadingText.textColor
        faceConfigSdk.loadingText.textSize = loadingTextTextSize.toInt()

        faceConfigSdk.feedbackText.enabled = feedbackTextEnabled
        faceConfigSdk.feedbackText.textColor = hexStringToColor(feedbackTextTextColor)?: faceConfigSdk.feedbackText.textColor
        faceConfigSdk.feedbackText.textSize = feedbackTextTextSize.toInt()

        // Messages are copied verbatim with no fallback; an empty string from JS is stored as
        // given.
        faceConfigSdk.feedbackText.messages.noDetection = messagesNoDetection
        faceConfigSdk.feedbackText.messages.multipleFaces = messagesMultipleFaces
        faceConfigSdk.feedbackText.messages.faceCentered = messagesFaceCentered
        faceConfigSdk.feedbackText.messages.tooClose = messagesTooClose
        faceConfigSdk.feedbackText.messages.tooFar = messagesTooFar
        faceConfigSdk.feedbackText.messages.tooLeft = messagesTooLeft
        faceConfigSdk.feedbackText.messages.tooRight = messagesTooRight
        faceConfigSdk.feedbackText.messages.tooUp = messagesTooUp
        faceConfigSdk.feedbackText.messages.tooDown = messagesTooDown
        faceConfigSdk.feedbackText.messages.invalidIED = messagesInvalidIED
        faceConfigSdk.feedbackText.messages.faceAngleMisaligned = messagesFaceAngleMisaligned
        faceConfigSdk.feedbackText.messages.closedEyes = messagesClosedEyes
        faceConfigSdk.feedbackText.messages.smiling = messagesSmiling
        faceConfigSdk.feedbackText.messages.tooDark = messagesTooDark
        faceConfigSdk.feedbackText.messages.tooLight = messagesTooLight

        // Padding is truncated to Int, and buttonSize takes the Size built above.
        faceConfigSdk.backButton.enabled = backButtonEnabled
        faceConfigSdk.backButton.backgroundColor = hexStringToColor(backButtonBackgroundColor)?: faceConfigSdk.backButton.backgroundColor
        faceConfigSdk.backButton.buttonPadding = backButtonButtonPadding.toInt()
        faceConfigSdk.backButton.buttonSize = backButtonButtonSize

        faceConfigSdk.backButton.iconOptions.enabled = backButtonIconOptionsEnabled
        // A null id from getResourceId falls back to the SDK's own back icon, while iconColor
        // falls back to whatever FaceConfig() already holds.
        faceConfigSdk.backButton.iconOptions.iconFile = backButtonIconFileId?: FaceIconIds.backIcon
        faceConfigSdk.backButton.iconOptions.iconColor = hexStringToColor(backButtonIconOptionsIconColor)?: faceConfigSdk.backButton.iconOptions.iconColor
        faceConfigSdk.backButton.iconOptions.iconSize = backButtonIconOptionsIconSize

        faceConfigSdk.backButton.labelOptions.enabled = backButtonLabelOptionsEnabled
        faceConfigSdk.backButton.labelOptions.content = backButtonLabelOptionsContent
        faceConfigSdk.backButton.labelOptions.textColor = hexStringToColor(backButtonLabelOptionsTextColor)?: faceConfigSdk.backButton.labelOptions.textColor
        faceConfigSdk.backButton.labelOptions.textSize = backButtonLabelOptionsTextSize.toInt()

        faceConfigSdk.flashButton.enabled = flashButtonEnabled
        faceConfigSdk.flashButton.backgroundColor = hexStringToColor(flashButtonBackgroundColor)?: faceConfigSdk.flashButton.backgroundColor
        faceConfigSdk.flashButton.buttonPadding = flashButtonButtonPadding.toInt()
        faceConfigSdk.flashButton.buttonSize = flashButtonButtonSize

        faceConfigSdk.flashButton.flashOnIconOptions.enabled = flashButtonFlashOnIconOptionsEnabled
        // The on and off icons fall back separately, so a missing flashOn drawable does not affect
        // the flashOff icon.
        faceConfigSdk.flashButton.flashOnIconOptions.iconFile = flashButtonFlashOnIconOptionsIconFileId?: FaceIconIds.flashOnIcon
        faceConfigSdk.flashButton.flashOnIconOptions.iconColor = hexStringToColor(flashButtonFlashOnIconOptionsIconColor)?: faceConfigSdk.flashButton.flashOnIconOptions.iconColor
        faceConfigSdk.flashButton.flashOnIconOptions.iconSize = flashButtonFlashOnIconOptionsIconSize

        faceConfigSdk.flashButton.flashOnLabelOptions.enabled = flashButtonFlashOnLabelOptionsEnabled
        faceConfigSdk.flashButton.flashOnLabelOptions.content = flashButtonFlashOnLabelOptionsContent
        faceConfigSdk.flashButton.flashOnLabelOptions.textColor = hexStringToColor(flashButtonFlashOnLabelOptionsTextColor)?: faceConfigSdk.flashButton.flashOnLabelOptions.textColor
        faceConfigSdk.flashButton.flashOnLabelOptions.textSize = flashButtonFlashOnLabelOptionsTextSize.toInt()

        faceConfigSdk.flashButton.flashOffIconOptions.enabled = flashButtonFlashOffIconOptionsEnabled
        faceConfigSdk.flashButton.flashOffIconOptions.iconFile = flashButtonFlashOffIconOptionsIconFileId?: FaceIconIds.flashOffIcon
        faceConfigSdk.flashButton.flashOffIconOptions.iconColor = hexStringToColor(flashButtonFlashOffIconOptionsIconColor)?: faceConfigSdk.flashButton.flashOffIconOptions.iconColor
        faceConfigSdk.flashButton.flashOffIconOptions.iconSize = flashButtonFlashOffIconOptionsIconSize

        faceConfigSdk.flashButton.flashOffLabelOptions.enabled = flashButtonFlashOffLabelOptionsEnabled
        faceConfigSdk.flashButton.flashOffLabelOptions.content = flashButtonFlashOffLabelOptionsContent
        faceConfigSdk.flashButton.flashOffLabelOptions.textColor = hexStringToColor(flashButtonFlashOffLabelOptionsTextColor)?: faceConfigSdk.flashButton.flashOffLabelOptions.textColor
        faceConfigSdk.flashButton.flashOffLabelOptions.textSize = flashButtonFlashOffLabelOptionsTextSize.toInt()

        faceConfigSdk.switchCameraButton.enabled = switchCameraEnabled
        faceConfigSdk.switchCameraButton.backgroundColor = hexStringToColor(switchCameraBackgroundColor)?: faceConfigSdk.switchCameraButton.backgroundColor
        faceConfigSdk.switchCameraButton.buttonPadding = switchCameraButtonPadding.toInt()
        faceConfigSdk.switchCameraButton.buttonSize = switchCameraButtonSize

        faceConfigSdk.switchCameraButton.iconOptions.enabled = switchCameraIconOptionsEnabled
        // As with the other buttons, an unresolved drawable name falls back to
        // FaceIconIds.switchCameraIcon.
        faceConfigSdk.switchCameraButton.iconOptions.iconFile = switchCameraIconOptionsIconFileId?: FaceIconIds.switchCameraIcon
        faceConfigSdk.switchCameraButton.iconOptions.iconColor = hexStringToColor(switchCameraIconOptionsIconColor)?: faceConfigSdk.switchCameraButton.iconOptions.iconColor
        faceConfigSdk.switchCameraButton.iconOptions.iconSize = switchCameraIconOptionsIconSize

        faceConfigSdk.switchCameraButton.labelOptions.enabled = switchCameraLabelOptionsEnabled
        faceConfigSdk.switchCameraButton.labelOptions.content = switchCameraLabelOptionsContent
        faceConfigSdk.switchCameraButton.labelOptions.textColor = hexStringToColor(switchCameraLabelOptionsTextColor)?: faceConfigSdk.switchCameraButton.labelOptions.textColor
        faceConfigSdk.switchCameraButton.labelOptions.textSize = switchCameraLabelOptionsTextSize.toInt()

        faceConfigSdk.captureButton.enabled = captureButtonEnabled
        faceConfigSdk.captureButton.backgroundColor = hexStringToColor(captureButtonBackgroundColor)?: faceConfigSdk.captureButton.backgroundColor
        faceConfigSdk.captureButton.buttonPadding = captureButtonButtonPadding.toInt()
        faceConfigSdk.captureButton.buttonSize = captureButtonButtonSize

        faceConfigSdk.captureButton.iconOptions.enabled = captureButtonIconOptionsEnabled
        faceConfigSdk.captureButton.iconOptions.iconFile = captureButtonIconOptionsIconFileId?: FaceIconIds.captureIcon
        faceConfigSdk.captureButton.iconOptions.iconColor = hexStringToColor(captureButtonIconOptionsIconColor)?: faceConfigSdk.captureButton.iconOptions.iconColor
        faceConfigSdk.captureButton.iconOptions.iconSize = captureButtonIconOptionsIconSize

        faceConfigSdk.captureButton.labelOptions.enabled = captureButtonLabelOptionsEnabled
        faceConfigSdk.captureButton.labelOptions.content = captureButtonLabelOptionsContent
        faceConfigSdk.captureButton.labelOptions.textColor = hexStringToColor(captureButtonLabelOptionsTextColor)?: faceConfigSdk.captureButton.labelOptions.textColor
        faceConfigSdk.captureButton.labelOptions.textSize = captureButtonLabelOptionsTextSize.toInt()

        // Each call builds and returns a new FaceConfig; nothing is cached between captures.
        return faceConfigSdk
    }

    /**
     * bitmapToBase64 recycles image, so the caller must not use that Bitmap afterwards. A null
     * faceAttributes gives a null entry next to the image string.
     */
    fun onFaceCaptureToNativeMap(image: Bitmap, imageFormat: ImageFormat, faceAttributes: FaceAttributes?): WritableNativeMap {
        return Arguments.makeNativeMap(mapOf(
            "image" to bitmapToBase64(image, imageFormat),
            "faceAttributes" to faceAttributesToMap(faceAttributes)
        ))
    }

    /**
     * Detection events carry attributes only, with no image, so the bitmap is never touched and
     * the payload stays small.
     */
    fun onFaceDetectedToNativeMap(faceAttributes: FaceAttributes): WritableNativeMap {
        return Arguments.makeNativeMap(mapOf(
            "faceAttributes" to faceAttributesToMap(faceAttributes)
        ))
    }

    /**
     * resourceType is "font" or "drawable" at the call sites. Returns null when the id cannot be
     * found, so callers can fall back with the elvis operator.
     */
    private fun getResourceId(context: Context?, resourceType: String, resourceName: String): Int? {
        return try {
            // getIdentifier returns 0 for an unknown name. Both 0 and a null context are therefore
            // turned into null on the next line.
            val resource = context?.resources?.getIdentifier(resourceName, resourceType, context.packageName)
            if (resource != null && resource != 0) resource else {
                Log.e("FaceSdkReactNativeModule/Utils", "Could not get resource id.")
                null
            }
        } catch (e: Exception) {
            // Any exception from the lookup is logged without the resource name and treated the
            // same as a resource that was not found.
            Log.e("FaceSdkReactNativeModule/Utils", "Could not get resource id.")
            null
        }
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of color names, and throws otherwise;
     * the catch turns that into null so callers keep their defaults. For example, "#80000000"
     * gives black at about half opacity.
     */
    private fun hexStringToColor(hexString: String): Int? {
        return try {
            return Color.parseColor(hexString)
        } catch(e: Exception) {
            Log.e("FaceSdkReactNativeModule/Utils", "Error when trying parse color.")
            null
        }
    }

}
