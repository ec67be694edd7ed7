package testing

import android.graphics.Bitmap
import android.graphics.Color

/** Frames for the face screens: skin-coloured faces on a blue-grey background. */
object Faces {
    val skin = Color.rgb(220, 170, 140)
    private val background = Color.rgb(60, 70, 90)

    /** A face: an upright oval centred at (x, y) with half-axes rx and ry. */
    class Face(val x: Int, val y: Int, val rx: Int, val ry: Int)

    fun frame(vararg faces: Face, width: Int = 240, height: Int = 320): Bitmap {
        val pixels = IntArray(width * height) { i ->
            val inside = faces.any { f ->
                val dx = (i % width - f.x).toFloat() / f.rx
                val dy = (i / width - f.y).toFloat() / f.ry
                dx * dx + dy * dy <= 1
            }
            if (inside) skin else background
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }
}
