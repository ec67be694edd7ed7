/*
 * Builds synthetic face bitmaps pixel by pixel from oval tests. frame paints plain skin ovals on
 * the background, and live adds black eyes and a mouth inside one oval. Both return a mutable
 * ARGB_8888 copy, because createBitmap from a pixel array gives an immutable bitmap.
 */
package testing

import android.graphics.Bitmap
import android.graphics.Color

/** Frames for the face screens: skin-coloured faces on a blue-grey background. */
object Faces {
    val skin = Color.rgb(220, 170, 140)
    private val background = Color.rgb(60, 70, 90)

    /** A face: an upright oval centred at (x, y) with half-axes rx and ry. */
    class Face(val x: Int, val y: Int, val rx: Int, val ry: Int)

    /**
     * Normalised ellipse test, with the edge counted inside: a point at (cx+ax, cy) gives exactly
     * 1.
     */
    private fun inOval(px: Int, py: Int, cx: Int, cy: Int, ax: Int, ay: Int): Boolean {
        val dx = (px - cx).toFloat() / ax
        val dy = (py - cy).toFloat() / ay
        return dx * dx + dy * dy <= 1
    }

    fun frame(vararg faces: Face, width: Int = 240, height: Int = 320): Bitmap {
        // Pixel i lies at x = i % width and y = i / width, in row-major order.
        val pixels = IntArray(width * height) { i ->
            if (faces.any { inOval(i % width, i / width, it.x, it.y, it.rx, it.ry) }) skin else background
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * A 480x640 frame with a face that has eyes and a mouth: centred at (x, y) with half-axes rx
     * and ry, the eyes eyeGap apart two fifths down the face less raise, shut or open, the right
     * eye (on the frame's left) raised by tilt more, and the mouth the given share of the face's
     * width.
     */
    fun live(x: Int = 240, y: Int = 320, rx: Int = 120, ry: Int = 150, eyeGap: Int = rx, shut: Boolean = false,
             tilt: Int = 0, raise: Int = 0, mouth: Float = 0.35f, skinColour: Int = skin): Bitmap {
        // With the defaults, eye half-size is 12 and eyeY is 290. The mouth is centred at y 402
        // with half-axes 42 and 10, and shut eyes are 16 wide and 3 tall.
        val eye = rx / 10
        val eyeY = y - ry / 5 - raise
        val pixels = IntArray(480 * 640) { i ->
            val px = i % 480
            val py = i / 480
            val feature = inOval(px, py, x - eyeGap / 2, eyeY - tilt, if (shut) eye * 4 / 3 else eye, if (shut) eye / 4 else eye) ||
                inOval(px, py, x + eyeGap / 2, eyeY, if (shut) eye * 4 / 3 else eye, if (shut) eye / 4 else eye) ||
                inOval(px, py, x, y + ry * 55 / 100, (mouth * rx).toInt(), rx / 12)
            when {
                // Features are painted only inside the face oval, so outside it stays background
                // even where an eye oval reaches.
                !inOval(px, py, x, y, rx, ry) -> background
                feature -> Color.BLACK
                else -> skinColour
            }
        }
        return Bitmap.createBitmap(pixels, 480, 640, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }
}
