/*
 * Stand-in for the face-template engine behind face recognition (the maker's engine is not served
 * by any registry here). A template is the face's largest skin region (stubs.SkinRegions) shrunk
 * to 16x16 grey levels, zero-mean and scaled to unit length, one signed byte a cell; two templates
 * match by their correlation, 1 for the same face and lower the more eyes, mouth and shading
 * differ.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.sqrt

class FaceTemplateEngine {
    /** The template of the bitmap's largest face, or null when it holds none. */
    fun template(image: Bitmap): ByteArray? {
        val face = SkinRegions.find(image).maxByOrNull { it.box.width() * it.box.height() }?.box ?: return null
        val grey = FloatArray(SIDE * SIDE) { cell ->
            val pixel = image.getPixel(
                face.left + (cell % SIDE * 2 + 1) * face.width() / (2 * SIDE),
                face.top + (cell / SIDE * 2 + 1) * face.height() / (2 * SIDE)
            )
            0.299f * Color.red(pixel) + 0.587f * Color.green(pixel) + 0.114f * Color.blue(pixel)
        }
        val mean = grey.average().toFloat()
        val length = sqrt(grey.sumOf { ((it - mean) * (it - mean)).toDouble() }).toFloat()
        if (length == 0f) return null
        // The 256 cells of a unit vector average 1/16 in size: scaled, they average about 32 and
        // are clipped to a signed byte.
        return ByteArray(SIDE * SIDE) { ((grey[it] - mean) / length * SCALE).toInt().coerceIn(-127, 127).toByte() }
    }

    /** The templates' correlation, from -1 to 1. Throws for bytes that are not a template. */
    fun match(a: ByteArray, b: ByteArray): Float {
        require(a.size == SIDE * SIDE && b.size == SIDE * SIDE) { "Not a face template" }
        var dot = 0.0
        var aa = 0.0
        var bb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            aa += a[i] * a[i]
            bb += b[i] * b[i]
        }
        return if (aa == 0.0 || bb == 0.0) 0f else (dot / sqrt(aa * bb)).toFloat()
    }

    private companion object {
        const val SIDE = 16
        const val SCALE = 508f
    }
}
