/*
 * Describes one icon's display settings, which FaceFlashButtonOptions reuses for its flash icons.
 */
package face.options

import android.graphics.Color
import android.util.Size
import sdk.FaceIconIds

data class FaceIconOptions(
    var enabled: Boolean = true,
    var iconFile: Int = FaceIconIds.defaultIcon,
    var iconColor: Int = Color.parseColor("#323232"),
    var iconSize: Size = Size(32, 32)
)
