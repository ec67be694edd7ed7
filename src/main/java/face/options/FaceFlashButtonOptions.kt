package face.options

import android.graphics.Color
import android.util.Size
import sdk.FaceIconIds

/**
 * Class that represents the flash button options.
 */
data class FaceFlashButtonOptions(
    var enabled: Boolean = false,
    var backgroundColor: Int = Color.WHITE,
    var buttonPadding: Int = 0,
    var buttonSize: Size = Size(56, 56),
    val flashOnIconOptions: FaceIconOptions = FaceIconOptions(iconFile = FaceIconIds.flashOnIcon, iconColor = Color.parseColor("#FFCC01")),
    val flashOnLabelOptions: FaceTextOptions = FaceTextOptions(false, "Flash On"),
    val flashOffIconOptions: FaceIconOptions = FaceIconOptions(iconFile = FaceIconIds.flashOffIcon),
    val flashOffLabelOptions: FaceTextOptions = FaceTextOptions(false, "Flash Off")
)
