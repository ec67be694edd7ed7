/*
 * Holds mutable appearance settings for one button, with nested icon and label options.
 */
package face.options

import android.graphics.Color
import android.util.Size

/**
 * The default button size is 56 by 56.
 */
data class FaceButtonOptions(
    var enabled: Boolean = true,
    var backgroundColor: Int = Color.WHITE,
    var buttonPadding: Int = 0,
    var buttonSize: Size = Size(56, 56),
    val iconOptions: FaceIconOptions = FaceIconOptions(),
    val labelOptions: FaceTextOptions = FaceTextOptions()
) {

}
