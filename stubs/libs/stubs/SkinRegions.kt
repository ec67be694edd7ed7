/*
 * Shared by the face detector stand-ins in stubs/libs (MediaPipe's and ML Kit's, neither served by
 * a registry here): finds faces as the connected regions of skin-coloured pixels.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.max
import kotlin.math.min

object SkinRegions {
    /** A region: its box in the bitmap's pixels and the share of the box it fills. */
    class Region(val box: Rect, val fill: Float)

    /** Skin, by the usual daylight rule on RGB. */
    fun isSkin(pixel: Int): Boolean {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - min(g, b) > 15 && r - g > 15
    }

    /**
     * The regions of cells for which inside holds, on a grid of step-pixel cells; regions under
     * 1/200 of the grid are noise. Holes, such as eyes, are counted as filled.
     */
    fun find(bitmap: Bitmap, step: Int = max(1, max(bitmap.width, bitmap.height) / 160), inside: (Int) -> Boolean = ::isSkin): List<Region> {
        val columns = bitmap.width / step
        val rows = bitmap.height / step
        val cells = BooleanArray(columns * rows) { inside(bitmap.getPixel(it % columns * step, it / columns * step)) }
        val seen = BooleanArray(cells.size)
        val regions = mutableListOf<Region>()
        for (start in cells.indices) {
            if (!cells[start] || seen[start]) continue
            var area = 0
            val box = Rect(columns, rows, 0, 0)
            val queue = ArrayDeque(listOf(start))
            seen[start] = true
            while (queue.isNotEmpty()) {
                val cell = queue.removeFirst()
                val x = cell % columns
                val y = cell / columns
                area++
                box.union(x, y)
                box.union(x + 1, y + 1)
                for (next in intArrayOf(cell - 1, cell + 1, cell - columns, cell + columns)) {
                    val neighbour = next / columns == y || next % columns == x
                    if (next in cells.indices && neighbour && cells[next] && !seen[next]) {
                        seen[next] = true
                        queue.addLast(next)
                    }
                }
            }
            if (area * 200 >= cells.size) {
                regions += Region(Rect(box.left * step, box.top * step, box.right * step, box.bottom * step), area.toFloat() / (box.width() * box.height()))
            }
        }
        return regions
    }
}
