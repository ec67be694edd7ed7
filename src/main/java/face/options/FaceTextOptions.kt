/*
 * Holds text settings: enabled, empty content and size 14 by default.
 */
package face.options

import android.graphics.Color

data class FaceTextOptions(
    var enabled: Boolean = true,
    var content: String = "",
    var textColor: Int = Color.parseColor("#323232"),
    var textSize: Int = 14
)
