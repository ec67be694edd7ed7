/*
 * Groups feedback-text styling with its message set.
 */
package face.options

import android.graphics.Color

data class FaceFeedbackTextOptions(
    var enabled: Boolean = true,
    val messages: FaceFeedbackTextMessages = FaceFeedbackTextMessages(),
    var textColor: Int = Color.WHITE,
    var textSize: Int = 14
)
