package app.fingerprint

import android.graphics.Color

/**
 * A label of the fingerprint screen: whether it shows, its text, colour and size in sp.
 */
data class TextOptions(
    var enabled: Boolean = true,

    var text: String = String(),

    var textColor: Int = Color.WHITE,

    var textSize: Int = 14
)
