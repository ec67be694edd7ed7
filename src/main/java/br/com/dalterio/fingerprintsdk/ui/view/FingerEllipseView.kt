package br.com.dalterio.fingerprintsdk.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * An ellipse over the tip of each finger found, as wide as the finger: 1.5 times as tall for
 * fingers, twice for thumbs, whose prints are longer.
 */
class FingerEllipseView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val ellipse = RectF()
    private var fingers: List<Rect> = emptyList()
    private var thumbs = false

    fun setResults(results: List<Rect>) {
        fingers = results
        invalidate()
    }

    fun setFingerColor(color: Int) {
        paint.color = color
    }

    fun setThumbDetection(thumbDetection: Boolean) {
        thumbs = thumbDetection
    }

    fun refresh() = invalidate()

    override fun onDraw(canvas: Canvas) {
        val tipRatio = if (thumbs) 2f else 1.5f
        for (finger in fingers) {
            val tip = min(finger.height().toFloat(), finger.width() * tipRatio)
            ellipse.set(finger.left.toFloat(), finger.top.toFloat(), finger.right.toFloat(), finger.top + tip)
            canvas.drawOval(ellipse, paint)
        }
    }
}
