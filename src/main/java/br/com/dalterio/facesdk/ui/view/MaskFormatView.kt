/*
 * A FrameLayout that stacks three ImageViews: a tinted background, a frame, and a progress image.
 * The progress image's drawable level is animated from 0 to 10000 over a set duration. On
 * construction the view inflates its layout and reads XML attributes for shape, colors and
 * duration. setMaskFormat swaps all three images for the chosen shape. startProgressAnimation and
 * stopProgressAnimation share the animating flag and the animator field, so a start while one is
 * running does nothing until a stop resets them. Tints act on whichever drawables are loaded at
 * the time of the call.
 */
package br.com.dalterio.facesdk.ui.view

import sdk.FaceIconIds
import sdk.LayoutIds
import sdk.StyleableIds
import sdk.ViewIds
import camera.MaskFormat
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.graphics.drawable.DrawableCompat

class MaskFormatView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private lateinit var ivBackgroundColor: ImageView
    private lateinit var ivMaskFormat: ImageView
    private lateinit var ivMaskFormatProgressAnimation: ImageView
    private var animator: ValueAnimator? = null
    private var animating = false

    private fun updateProgress(animation: ValueAnimator) {
        val fraction = animation.animatedValue as Float
        // Drawable levels run from 0 to 10000, so a fraction of 0.5 becomes level 5000.
        val level = (fraction * 10000).toInt()
        ivMaskFormatProgressAnimation.drawable.level = level
    }

    fun startProgressAnimation() {
        // A second start is ignored while the flag is set; only stopProgressAnimation clears it.
        if (!animating) {
            animating = true
            try {
                // Resetting to 0 makes each run start empty, even after an earlier run that
                // finished full.
                ivMaskFormatProgressAnimation.drawable.level = 0
                animator = ValueAnimator.ofFloat(0f, 1f)
                animator?.addUpdateListener { animation: ValueAnimator ->
                    updateProgress(animation)
                }
                // The duration is read only here, so setAnimationDuration affects the next start,
                // not a running animation.
                animator?.duration = animationDuration
                animator?.start()
            } catch (e: Exception) {
                Log.e(TAG, "Error when try start face detection progress animation. $e")
            }
        }
    }

    fun stopProgressAnimation() {
        try {
            // Listeners are removed before cancel, so no late update can refill the level after it
            // is reset below.
            animator?.removeAllUpdateListeners()
            animator?.cancel()
            animator = null
            ivMaskFormatProgressAnimation.drawable.level = 0
            animating = false
        } catch (e: Exception) {
            Log.e(TAG, "Error when try stop face detection progress animation. $e")
        }
    }

    /**
     * Each color field holds the fallback that is kept when its XML string fails to parse.
     */
    private var backgroundColor = Color.parseColor("#CC000000")

    private var frameColor = Color.WHITE

    private var frameAnimatorColor = Color.parseColor("#16AC81")

    private var errorColor = Color.parseColor("#E25353")

    private var animationDuration = 3000L

    /**
     * This block must stay below the color and duration fields. Kotlin runs initializers in
     * declaration order, so fields declared after it would overwrite the values setLayout read
     * from XML.
     */
    init {
        setLayout(attrs)
    }

    /**
     * Every call replaces all three images. Tints set earlier were applied to the old drawables,
     * so they are not carried over.
     */
    fun setMaskFormat(maskFormat: MaskFormat) {
        val drawableProgress: Int
        when (maskFormat) {
            MaskFormat.ELLIPSE -> {
                ivBackgroundColor.setImageResource(FaceIconIds.ellipseBackground)
                ivMaskFormat.setImageResource(FaceIconIds.ellipseFrame)
                drawableProgress = FaceIconIds.ellipseProgress
            }

            MaskFormat.SQUARE -> {
                ivBackgroundColor.setImageResource(FaceIconIds.squareBackground)
                ivMaskFormat.setImageResource(FaceIconIds.squareFrame)
                drawableProgress = FaceIconIds.squareProgress
            }

            else -> {
                ivBackgroundColor.setImageResource(FaceIconIds.defaultBackground)
                ivMaskFormat.setImageResource(FaceIconIds.defaultFrame)
                drawableProgress = FaceIconIds.defaultProgress
            }
        }

        ivMaskFormatProgressAnimation.setImageResource(drawableProgress)
    }

    private fun setLayout(attrs: AttributeSet?) {
        // The layout must be inflated before the findViewById calls below, or they would find
        // nothing.
        View.inflate(context, LayoutIds.maskFormatView, this)

        ivBackgroundColor = findViewById(ViewIds.ivBackgroundColor)
        ivMaskFormat = findViewById(ViewIds.ivMaskFormat)
        ivMaskFormatProgressAnimation = findViewById(ViewIds.ivMaskFormatProgressAnimation)

        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, StyleableIds.maskFormatView)

            // The shape is read first so that the color tints below land on that shape's
            // drawables.
            if (typedArray.hasValue(StyleableIds.maskFormat)) {
                val maskFormatInt = typedArray.getInt(
                    StyleableIds.maskFormat, 0
                )
                // The XML integer is used as an index into MaskFormat.values(), so attribute
                // values must follow the enum's declaration order. A value out of range throws.
                val maskFormat = MaskFormat.values()[maskFormatInt]
                setMaskFormat(maskFormat)
            }

            if (typedArray.hasValue(StyleableIds.backgroundColor)) {
                val bg = typedArray.getString(
                    StyleableIds.backgroundColor
                )
                // A missing or unparseable string raises inside the try, and the current default
                // is kept.
                backgroundColor = try {
                    Color.parseColor(bg)
                } catch (_: Exception) {
                    backgroundColor
                }

                setBgColor(backgroundColor)
            }

            if (typedArray.hasValue(StyleableIds.frameColor)) {
                val frame = typedArray.getString(
                    StyleableIds.frameColor
                )
                frameColor = try {
                    Color.parseColor(frame)
                } catch (_: Exception) {
                    frameColor
                }

                setFrameColor(frameColor)
            }

            if (typedArray.hasValue(StyleableIds.frameAnimatorColor)) {
                val frameAnimator = typedArray.getString(
                    StyleableIds.frameAnimatorColor
                )
                frameAnimatorColor = try {
                    Color.parseColor(frameAnimator)
                } catch (_: Exception) {
                    frameAnimatorColor
                }

                setFrameAnimatorColor(frameAnimatorColor)
            }

            // The error color is parsed and stored only; no tint is applied here.
            if (typedArray.hasValue(StyleableIds.errorColor)) {
                val error = typedArray.getString(
                    StyleableIds.errorColor
                )
                errorColor = try {
                    Color.parseColor(error)
                } catch (_: Exception) {
                    errorColor
                }
            }

            if (typedArray.hasValue(StyleableIds.animationDuration)) {
                // The field's current value serves as the default, but this branch runs only when
                // the attribute is present.
                val duration = typedArray.getInt(
                    StyleableIds.animationDuration,
                    animationDuration.toInt()
                )
                setAnimationDuration(duration.toLong())
            }

            // The typed array is recycled only when attrs was non-null, which is the only case
            // where one was obtained.
            typedArray.recycle()
        }
    }

    fun setAnimationDuration(duration: Long) {
        // Negative values are clamped, so -500 becomes 0.
        animationDuration = if (duration < 0) 0 else duration
    }

    /**
     * Failures, for example when no drawable is loaded yet, are logged and not thrown. The same
     * holds for the other two tint setters.
     */
    fun setBgColor(color: Int) {
        try {
            DrawableCompat.setTint(ivBackgroundColor.drawable, color)
        } catch (e: Exception) {
            Log.e(TAG, "Error trying to set background color. " + e.message)
        }
    }

    fun setFrameAnimatorColor(color: Int) {
        try {
            DrawableCompat.setTint(ivMaskFormatProgressAnimation.drawable, color)
        } catch (e: Exception) {
            Log.e(TAG, "Error trying to set mask format progress animation color. " + e.message)
        }
    }

    fun setFrameColor(color: Int) {
        try {
            DrawableCompat.setTint(ivMaskFormat.drawable, color)
        } catch (e: Exception) {
            Log.e(TAG, "Error trying to set frame color. " + e.message)
        }
    }

    companion object {
        private val TAG = "FaceSDK/" + MaskFormatView::class.java.simpleName
    }
}
