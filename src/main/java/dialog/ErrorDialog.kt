package dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A dialog button: its text and what a tap does.
 */
class DialogButton(val text: String, val action: () -> Unit)

/**
 * A dialog that can only be left through its buttons.
 */
class ErrorDialog(
    private val title: String,
    private val message: String,
    private val positiveButton: DialogButton,
    private val negativeButton: DialogButton? = null
) {
    fun show(context: Context): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveButton.text) { _, _ -> positiveButton.action() }
        negativeButton?.let { button -> builder.setNegativeButton(button.text) { _, _ -> button.action() } }
        return builder.show()
    }
}
