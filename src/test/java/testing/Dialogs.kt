/*
 * Dialog helpers for Robolectric tests: the latest AlertDialog, its title, and a button click
 * followed by idling the main looper so its effects land.
 */
package testing

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The dialog shown last. */
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

fun AlertDialog.click(which: Int) {
    getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
