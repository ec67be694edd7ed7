/*
 * Draws one detected box on an overlay canvas. It draws a blue dot at the canvas center and a red
 * dot at the box center, mapped through translateX/translateY. It then draws a red outlined
 * rectangle built around that mapped center.
 */
package br.com.dalterio.facesdk.ui.view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

internal class BoundingBoxGraphic(overlay: GraphicOverlay, private val boundingBox: Rect) :
    GraphicOverlay.Graphic(overlay) {
    private val centerPaint: Paint = Paint()
    private val boxCenterPaint: Paint = Paint()
    private val boxPaint: Paint = Paint()

    override fun draw(canvas: Canvas) {
        val centerX = (canvas.width / 2).toFloat()
        val centerY = (canvas.height / 2).toFloat()
        canvas.drawCircle(centerX, centerY, BOX_CENTER_RADIUS, centerPaint)

        // The rectangle is built from the mapped center plus scaled half-sizes, not by mapping
        // each edge. For example, a box 100 wide gives left = x - scaleValue(50) and right = x +
        // scaleValue(50).
        val x = translateX(boundingBox.centerX().toFloat())
        val y = translateY(boundingBox.centerY().toFloat())
        canvas.drawCircle(x, y, BOX_CENTER_RADIUS, boxCenterPaint)

        val left = x - scaleValue(boundingBox.width().toFloat() / 2f)
        val top = y - scaleValue(boundingBox.height().toFloat() / 2f)
        val right = x + scaleValue(boundingBox.width().toFloat() / 2f)
        val bottom = y + scaleValue(boundingBox.height().toFloat() / 2f)

        canvas.drawRect(RectF(left, top, right, bottom), boxPaint)
    }

    companion object {
        private const val BOX_COLOR = Color.RED
        private const val BOX_CENTER_COLOR = Color.RED
        private const val BOX_STROKE_WIDTH = 8.0f
        /**
         * Both dots reuse the stroke width as their radius, which is 8 px.
         */
        private const val BOX_CENTER_RADIUS = BOX_STROKE_WIDTH
        private const val CENTER_POINT = Color.BLUE
    }

    init {
        centerPaint.color = CENTER_POINT
        boxCenterPaint.color = BOX_CENTER_COLOR
        boxPaint.color = BOX_COLOR
        boxPaint.strokeWidth = BOX_STROKE_WIDTH
        boxPaint.style = Paint.Style.STROKE
    }
}
