/*
 * Converts a React Native config map into a FingerprintConfig for the capture SDK, and turns
 * engine callbacks (state changes, captured bitmaps, detected finger rectangles) into native maps
 * for JavaScript. mapToDalteRioFingerprintConfig reads every field with an unchecked cast,
 * resolves the font and icon names to Android resource ids through getResourceId, and parses each
 * color string with hexStringToColor, keeping the config's existing value when parsing fails. The
 * event helpers share no state and can be called in any order. The capture helper encodes each
 * bitmap as Base64 PNG and then recycles it, so callers must not reuse those bitmaps afterwards.
 */
package com.dalterio.fingerprintsdkreactnative

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Base64
import android.util.Log
import android.util.Size
import app.fingerprint.FingerprintConfig
import sdk.IconFiles
import sdk.FontFamily
import app.capture.CaptureMode
import capture.HandType
import app.fingerprint.EngineState
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import java.io.ByteArrayOutputStream

/**
 * Log tag shared by the failure logs in getResourceId and hexStringToColor.
 */
private const val TAG = "FingerprintSdkReactNativeModule/Utils"

object Utils {

    /**
     * toHashMap turns JS numbers into Double, which is why numeric fields are cast to Double and
     * later truncated with toInt(). Every key, including every nested map, must be present with
     * the expected type; a missing key or a wrong type makes its cast throw, and the whole
     * conversion fails instead of falling back to defaults.
     */
    fun mapToDalteRioFingerprintConfig(context: Context?, fingerprintConfig: ReadableMap): FingerprintConfig {
        val parsedFingerprintConfig = fingerprintConfig.toHashMap()

        val licenseKey = parsedFingerprintConfig["licenseKey"] as String
        val numberFingersToCapture = parsedFingerprintConfig["numberFingersToCapture"] as Double
        val fontFamily = parsedFingerprintConfig["fontFamily"] as String
        val overlayColor = parsedFingerprintConfig["overlayColor"] as String
        val timeToCapture = parsedFingerprintConfig["timeToCapture"] as Double
        val captureType = parsedFingerprintConfig["captureType"] as String

        // Only the exact strings "RIGHT_HAND_FINGERS" and "LEFT_HAND_FINGERS" are matched; any
        // other value, including a typo or different casing, silently selects HandType.THUMBS.
        val captureTypeEnum = if (captureType == "RIGHT_HAND_FINGERS") HandType.RIGHT_HAND_FINGERS
            else if (captureType == "LEFT_HAND_FINGERS") HandType.LEFT_HAND_FINGERS
            else HandType.THUMBS

        val outputType = parsedFingerprintConfig["outputType"] as String

        // Segmentation is enabled only for the exact string "CAPTURE_AND_SEGMENTATION"; every
        // other value falls back to ONLY_CAPTURE.
        val outputTypeEnum = if (outputType == "CAPTURE_AND_SEGMENTATION") CaptureMode.CAPTURE_AND_SEGMENTATION
            else CaptureMode.ONLY_CAPTURE

        val captureCountdown = parsedFingerprintConfig["captureCountdown"] as Map<*, *>
        val captureCountdownEnabled = captureCountdown["enabled"] as Boolean
        val captureCountdownBackgroundColor = captureCountdown["backgroundColor"] as String
        val captureCountdownProgressColor = captureCountdown["progressColor"] as String
        val captureCountdownTextColor = captureCountdown["textColor"] as String

        val backButton = parsedFingerprintConfig["backButton"] as Map<*, *>
        val backButtonEnabled = backButton["enabled"] as Boolean
        val backButtonBackgroundColor = backButton["backgroundColor"] as String
        val buttonPadding = backButton["buttonPadding"] as Double
        val buttonSize = backButton["buttonSize"] as Map<*, *>

        // Width and height are truncated toward zero, so {width: 48.9, height: 48.0} becomes
        // Size(48, 48).
        val buttonSizeValue = Size((buttonSize["width"] as Double).toInt(), (buttonSize["height"] as Double).toInt())

        val iconOptions = backButton["iconOptions"] as Map<*, *>
        val iconOptionsEnabled = iconOptions["enabled"] as Boolean
        val iconFile = iconOptions["iconFile"] as String
        val iconColor = iconOptions["iconColor"] as String
        val iconSize = iconOptions["iconSize"] as Map<*, *>
        val iconSizeValue = Size((iconSize["width"] as Double).toInt(), (iconSize["height"] as Double).toInt())

        val labelOptions = backButton["labelOptions"] as Map<*, *>
        val labelOptionsEnabled = labelOptions["enabled"] as Boolean
        val content = labelOptions["content"] as String
        val labelOptionsTextColor = labelOptions["textColor"] as String
        val labelOptionsTextSize = labelOptions["textSize"] as Double

        val helpText = parsedFingerprintConfig["helpText"] as Map<*, *>
        val helpTextEnabled = helpText["enabled"] as Boolean
        val helpTextColor = helpText["textColor"] as String
        val helpTextSize = helpText["textSize"] as Double
        val helpTextMessages = helpText["messages"] as Map<*, *>

        val leftHandMessage = helpTextMessages["leftHandMessage"] as String
        val rightHandMessage = helpTextMessages["rightHandMessage"] as String
        val thumbsMessage = helpTextMessages["thumbsMessage"] as String

        val fingerEllipse = parsedFingerprintConfig["fingerEllipse"] as Map<*, *>
        val fingerEllipseEnabled = fingerEllipse["enabled"] as Boolean
        val ellipseColor = fingerEllipse["ellipseColor"] as String

        val distanceIndicator = parsedFingerprintConfig["distanceIndicator"] as Map<*, *>
        val distanceIndicatorEnabled = distanceIndicator["enabled"] as Boolean
        val selectedBarColor = distanceIndicator["selectedBarColor"] as String
        val unselectedBarColor = distanceIndicator["unselectedBarColor"] as String
        val arrowColor = distanceIndicator["arrowColor"] as String
        val tooCloseText = distanceIndicator["tooCloseText"] as Map<*, *>

        val tooCloseTextEnabled = tooCloseText["enabled"] as Boolean
        val tooCloseTextContent = tooCloseText["content"] as String
        val tooCloseTextColor = tooCloseText["textColor"] as String
        val tooCloseTextSize = tooCloseText["textSize"] as Double

        val tooFarText = distanceIndicator["tooFarText"] as Map<*, *>

        val tooFarTextEnabled = tooFarText["enabled"] as Boolean
        val tooFarTextContent = tooFarText["content"] as String
        val tooFarTextColor = tooFarText["textColor"] as String
        val tooFarTextSize = tooFarText["textSize"] as Double

        // A null context or an unknown name yields null, and the config then falls back to
        // FontFamily.defaultFont or IconFiles.DEFAULT.
        val fontResourceId = getResourceId(context, "font", fontFamily)
        val iconResourceId = getResourceId(context, "drawable", iconFile)

        // apply mutates the nested option objects that FingerprintConfig() already holds. Each `?:
        // this.x` reads that object's current value before it is overwritten, so a color string
        // that fails to parse leaves the existing value in place.
        val fingerprintConfigObject = FingerprintConfig().apply {
            this.licenseKey = licenseKey
            // toInt() truncates, so 3.7 from JavaScript becomes 3 fingers.
            this.numberFingersToCapture = numberFingersToCapture.toInt()
            this.fontFamily = fontResourceId ?: FontFamily.defaultFont
            this.overlayColor = hexStringToColor(overlayColor) ?: this.overlayColor
            this.timeToCapture = timeToCapture.toInt()
            this.captureType = captureTypeEnum
            this.outputType = outputTypeEnum
            // Inside each nested apply, unqualified names such as enabled or textColor resolve to
            // the innermost receiver (here captureCountdown), not to the outer FingerprintConfig.
            this.captureCountdown.apply {
                enabled = captureCountdownEnabled
                backgroundColor = hexStringToColor(captureCountdownBackgroundColor) ?: this.backgroundColor
                progressColor = hexStringToColor(captureCountdownProgressColor) ?: this.progressColor
                textColor = hexStringToColor(captureCountdownTextColor) ?: this.textColor
            }
            this.backButton.apply {
                enabled = backButtonEnabled
                backgroundColor = hexStringToColor(backButtonBackgroundColor) ?: this.backgroundColor
                this.buttonPadding = buttonPadding.toInt()
                this.buttonSize = buttonSizeValue
                this.iconOptions.apply {
                    enabled = iconOptionsEnabled
                    // iconResourceId is null when the context is null or no drawable has that
                    // name, and the icon then falls back to IconFiles.DEFAULT.
                    this.iconFile = iconResourceId ?: IconFiles.DEFAULT
                    this.iconColor = hexStringToColor(iconColor) ?: this.iconColor
                    this.iconSize = iconSizeValue
                }
                this.labelOptions.apply {
                    enabled = labelOptionsEnabled
                    // Label text has no fallback: any string from JavaScript, including an empty
                    // one, is assigned as is.
                    this.text = content
                    textColor = hexStringToColor(labelOptionsTextColor) ?: this.textColor
                    textSize = labelOptionsTextSize.toInt()
                }
            }
            this.helpText.apply {
                enabled = helpTextEnabled
                textColor = hexStringToColor(helpTextColor) ?: this.textColor
                textSize = helpTextSize.toInt()
                // The three hand messages are copied without checks; the value of captureType does
                // not affect which of them are set.
                messages.apply {
                    this.leftHandMessage = leftHandMessage
                    this.rightHandMessage = rightHandMessage
                    this.thumbsMessage = thumbsMessage
                }
            }
            this.fingerEllipse.apply {
                enabled = fingerEllipseEnabled
                this.ellipseColor = hexStringToColor(ellipseColor) ?: this.ellipseColor
            }
            this.distanceIndicator.apply {
                enabled = distanceIndicatorEnabled
                this.selectedBarColor = hexStringToColor(selectedBarColor) ?: this.selectedBarColor
                this.unselectedBarColor = hexStringToColor(unselectedBarColor) ?: this.unselectedBarColor
                this.arrowColor = hexStringToColor(arrowColor) ?: this.arrowColor
                // tooCloseText and tooFarText are filled by the same steps: enabled flag, raw
                // text, parsed color with fallback, and truncated size.
                this.tooCloseText.apply {
                    enabled = tooCloseTextEnabled
                    this.text = tooCloseTextContent
                    textColor = hexStringToColor(tooCloseTextColor) ?: this.textColor
                    textSize = tooCloseTextSize.toInt()
                }
                this.tooFarText.apply {
                    enabled = tooFarTextEnabled
                    this.text = tooFarTextContent
                    textColor = hexStringToColor(tooFarTextColor) ?: this.textColor
                    textSize = tooFarTextSize.toInt()
                }
            }
        }

        return fingerprintConfigObject
    }

    /**
     * Sends the enum constant's name, so JavaScript compares against the exact constant names of
     * EngineState.
     */
    fun onStatusChangedEventToNativeMap(state: EngineState): WritableNativeMap {
        return Arguments.makeNativeMap(
            mapOf(
                "state" to state.name
            )
        )
    }

    /**
     * The images list keeps the order of bitmaps. error is placed in the map even when it is null,
     * so the key is always present for JavaScript.
     */
    fun onFingerCaptureEventToNativeMap(bitmaps: List<Bitmap>, error: String?): WritableNativeMap {
        val imageList = mutableListOf<String>()
        // Each bitmap is recycled inside bitmapToBase64, so the list's bitmaps are unusable once
        // this loop ends.
        bitmaps.forEach {
            imageList.add(bitmapToBase64(it))
        }

        return Arguments.makeNativeMap(
            mapOf(
                "images" to imageList,
                "error" to error
            )
        )
    }

    /**
     * Each Rect is flattened into a map of its four edge values, and the list keeps the order of
     * fingerRects.
     */
    fun onFingerDetectedEventToNativeMap(fingerRects: List<Rect>): WritableNativeMap {
        val rectList = mutableListOf<Map<String, Int>>()

        fingerRects.forEach {
            rectList.add(
                mapOf(
                    "left" to it.left,
                    "top" to it.top,
                    "right" to it.right,
                    "bottom" to it.bottom
                )
            )
        }

        return Arguments.makeNativeMap(
            mapOf(
                "fingerRects" to rectList
            )
        )
    }

    /**
     * PNG is lossless and Android ignores the quality argument for it. The bitmap is recycled only
     * after compression has copied its pixels into the stream. NO_WRAP keeps the Base64 output on
     * one line with no line breaks.
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        bitmap.recycle()
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }

    /**
     * resourceType is "font" or "drawable" at the call sites.
     */
    private fun getResourceId(context: Context?, resourceType: String, resourceName: String): Int? {
        // Any exception thrown while looking up the identifier is caught, so the caller always
        // gets null instead of a crash.
        try {
            val resources = context?.resources

            // With a null context, let is skipped and resourceId stays null, so execution reaches
            // the failure log below.
            val resourceId = context?.let {
                resources?.getIdentifier(
                    resourceName,
                    resourceType,
                    it.packageName
                )
            }

            // getIdentifier returns 0 when no such resource exists
            if (resourceId != null && resourceId != 0) {
                return resourceId
            }
            // The same message is logged for a null context and for a name with no matching
            // resource.
            Log.e(TAG, "Could not get resource id.")
            return null
        } catch (e: Exception) {
            Log.e(TAG,  "Could not get resource id.")
            return null
        }
    }

    /**
     * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of color names. For example,
     * "#FF0000" yields the opaque ARGB int 0xFFFF0000, while a malformed string throws, is logged
     * here and returns null so the caller keeps its default.
     */
    private fun hexStringToColor(hexString: String): Int? {
        try {
            return Color.parseColor(hexString)
        } catch (e: Exception) {
            Log.e(TAG, "Error when trying parse color.")
            return null
        }
    }

}
