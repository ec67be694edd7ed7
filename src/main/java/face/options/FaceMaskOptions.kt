/*
 * Holds the mask overlay settings, enabled by default with the FACE format.
 */
package face.options

import android.graphics.Color
import camera.MaskFormat

/**
 * Colors are ARGB ints taken from Color.parseColor or Color constants.
 */
data class FaceMaskOptions(
    var enabled: Boolean = true,
    var type: MaskFormat = MaskFormat.FACE,
    var backgroundColor: Int = Color.parseColor("#CC000000"),
    var frameColor: Int = Color.WHITE,
    var frameEnabledColor: Int = Color.parseColor("#16AC81"),
    var frameErrorColor: Int = Color.parseColor("#E25353")
)
