package br.com.dalterio.facesdk.ui.view

import com.google.android.gms.common.internal.Preconditions
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View

/**
 * Draws graphics given in image coordinates, scaled to fill the view with the overflow cropped
 * evenly on both sides.
 */
class GraphicOverlay : View {
    /**
     * Guards the graphics list and size fields between callers on other threads and onDraw.
     */
    private val lock = Any()

    var imageWidth = 0
        private set

    var imageHeight = 0
        private set

    private var needsUpdate = true

    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    private val matrix = Matrix()
    private var flipped = false

    private val graphics = mutableListOf<Graphic>()

    constructor(
        context: Context?, attrs: AttributeSet?
    ) : super(context, attrs) {

        // Any layout change invalidates the cached scale and offsets.
        addOnLayoutChangeListener { v, l, t, r, b, oldLeft, oldTop, oldRight, oldBottom ->
            needsUpdate = true
        }
    }

    fun addGraphic(graphic: Graphic) {
        synchronized(lock) {
            graphics.add(graphic)
        }
    }

    fun clearGraphics() {
        synchronized(lock) {
            graphics.clear()
        }
        // postInvalidate may be called from any thread.
        postInvalidate()
    }

    fun setImageSize(imageWidth: Int, imageHeight: Int, isFlipped: Boolean) {
        Preconditions.checkArgument(imageWidth > 0, "image width must be positive")
        Preconditions.checkArgument(imageHeight > 0, "image height must be positive")
        synchronized(lock) {
            this.imageWidth = imageWidth
            this.imageHeight = imageHeight
            flipped = isFlipped
            needsUpdate = true
        }
        postInvalidate()
    }

    /**
     * Recomputes the transform matrix, scale and offsets when the view or the image size has changed.
     *
     * Called from [onDraw] while the lock is held.
     */
    private fun updateTransform() {
        // Does nothing until setImageSize has supplied positive sizes.
        if (needsUpdate && imageWidth > 0 && imageHeight > 0) {
            val viewAspect = width.toFloat() / height
            val imageAspect = imageWidth.toFloat() / imageHeight

            offsetX = 0f
            offsetY = 0f

            // Example: for a 1080x1920 view and a 480x640 image, 0.5625 < 0.75, so scale =
            // 1920/640 = 3 and offsetX = (1920*0.75 - 1080)/2 = 180.
            if (viewAspect > imageAspect) {
                // fit by width
                // scale X based on width and crop Y
                scale = width.toFloat() / imageWidth

                offsetY = (width / imageAspect - height) / 2
            } else {
                // fit by height
                // scale Y based on height and crop X
                scale = height.toFloat() / imageHeight

                offsetX = (height * imageAspect - width) / 2
            }

            matrix.reset()
            matrix.setScale(scale, scale)

            matrix.postTranslate(-offsetX, -offsetY)
            // Mirrors around the view's horizontal center.
            if (flipped) matrix.postScale(-1f, 1f, width / 2f, height / 2f)
            needsUpdate = false
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            updateTransform()
            graphics.forEach { graphic ->
                graphic.draw(canvas)
            }
        }
    }



    /** Base class for a custom graphics object to be rendered within the graphic overlay.  */
    abstract class Graphic(private val overlay: GraphicOverlay) {

        /** Draw the graphic on the supplied canvas.  */
        abstract fun draw(canvas: Canvas)

        /** Scales a value from the image's coordinate system to the view's coordinate system.  */
        fun scaleValue(value: Float): Float {
            return value * overlay.scale
        }

        /**
         * These helpers use scale and offsets directly, not the matrix. When flipped, x is
         * mirrored against the view width.
         */
        fun translateX(x: Float): Float {
            return if (overlay.flipped) {
                overlay.width - (scaleValue(x) - overlay.offsetX)
            } else {
                scaleValue(x) - overlay.offsetX
            }
        }

        fun translateY(y: Float): Float {
            return scaleValue(y) - overlay.offsetY
        }
    }
}
