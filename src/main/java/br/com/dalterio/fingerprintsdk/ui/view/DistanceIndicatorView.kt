package br.com.dalterio.fingerprintsdk.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.fingerprint.EngineState

/**
 * Three bars, too close, in range and too far, left to right: the bar of the engine's state is
 * highlighted and an arrow above points at it. A stopped engine selects none.
 */
class DistanceIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW }
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW }
    private val arrow = Path()
    private var selectedBar = -1

    fun setLineColor(color: Int) {
        linePaint.color = color
        invalidate()
    }

    fun setHighlightColor(color: Int) {
        highlightPaint.color = color
        invalidate()
    }

    fun setArrowColor(color: Int) {
        arrowPaint.color = color
        invalidate()
    }

    fun updateState(state: EngineState) {
        selectedBar = when (state) {
            EngineState.TOO_CLOSE -> 0
            EngineState.OK -> 1
            EngineState.TOO_FAR -> 2
            EngineState.STOPPED -> -1
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val slot = width / 3f
        val gap = slot * 0.05f
        val barTop = height * 0.6f
        for (bar in 0 until 3) {
            val paint = if (bar == selectedBar) highlightPaint else linePaint
            canvas.drawRect(bar * slot + gap, barTop, (bar + 1) * slot - gap, height.toFloat(), paint)
        }
        if (selectedBar >= 0) {
            val centre = (selectedBar + 0.5f) * slot
            val half = height * 0.25f
            arrow.reset()
            arrow.moveTo(centre - half, 0f)
            arrow.lineTo(centre + half, 0f)
            arrow.lineTo(centre, height * 0.5f)
            arrow.close()
            canvas.drawPath(arrow, arrowPaint)
        }
    }
}
