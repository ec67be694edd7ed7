/*
 * Inflates an icon-and-text layout into a LinearLayout and offers setters for the icon, text,
 * background tint, padding and size. Construction reads the XML attributes once in setLayout,
 * parses color strings, and applies the values through the same public setters. bgColor keeps the
 * chosen background color so setEnableButton can restore it after drawing the disabled tint.
 */
package br.com.dalterio.facesdk.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import sdk.R
import app.image.ImageUtils

class CustomButtonView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    lateinit var ivIcon: ImageView
    lateinit var tvText: TextView

    /**
     * Base tint kept for the enabled state; the disabled state passes it with 0.4f to
     * ImageUtils.adjustAlpha instead.
     */
    private var bgColor: Int = Color.WHITE


    /**
     * Runs after bgColor is initialized to white, so a bgColor attribute read in setLayout
     * replaces that default rather than being overwritten by it.
     */
    init {
        setLayout(attrs)
    }


    fun setBgColor(color: Int) {
        bgColor = color
        // Tints the background drawable installed by setLayout.
        background.setTint(color)
    }

    fun setEnableButton(enabled: Boolean) {
        isEnabled = enabled
        if (enabled) {
            background.setTint(bgColor)
        } else {
            background.setTint(ImageUtils.instance.adjustAlpha(bgColor, 0.4f))

        }
        // Lets state-dependent drawables pick up the new enabled state.
        refreshDrawableState()
        tvText.isEnabled = enabled
        ivIcon.isEnabled = enabled
    }

    fun setIconColor(color: Int) {
        // Only the current drawable, if any, is tinted; an icon set later is not.
        ivIcon.drawable?.setTint(color)
    }

    fun setIconVisibility(showIcon: Boolean) {
        ivIcon.visibility = if (showIcon) View.VISIBLE else View.GONE
    }

    fun setImageDrawable(drawable: Drawable?) {
        ivIcon.setImageDrawable(drawable)
    }

    fun setImageResource(resourceId: Int) {
        // A resource id of 0 means no icon attribute was given, so the current image is kept.
        if (resourceId != 0)
            ivIcon.setImageResource(resourceId)
    }

    fun setPadding(pixelSize: Int) {
        // Applies the same value to all four sides, for example 10 px on each side for 10.
        super.setPadding(pixelSize, pixelSize, pixelSize, pixelSize)
    }

    fun setSize(size: Size) {
        minimumWidth = size.width
        minimumHeight = size.height
    }

    fun setText(buttonText: String?) {
        tvText.text = buttonText
    }

    fun setTextColor(color: Int) {
        tvText.setTextColor(color)
    }

    fun setTextVisibility(showText: Boolean) {
        tvText.visibility = if (showText) View.VISIBLE else View.GONE
    }

    private fun setLayout(attrs: AttributeSet?) {
        inflate(context, R.layout.layout_custom_button, this)
        ivIcon = findViewById(R.id.iv_icon)
        tvText = findViewById(R.id.tv_text)
        setBackgroundResource(R.drawable.bg_button)

        attrs?.let {
            // The TypedArray obtained here is released by recycle at the end of this block.
            context.obtainStyledAttributes(it, R.styleable.CustomButtonView).apply {

                val textToShow = getString(R.styleable.CustomButtonView_text)
                setText(textToShow)

                setImageResource(
                    getResourceId(R.styleable.CustomButtonView_icon, 0)
                )

                // Color strings such as "#FF0000" or "red" are parsed; a value that cannot be
                // parsed becomes null, and the attribute is ignored.
                val textColor = getString(R.styleable.CustomButtonView_textColor)?.let {
                    try {
                        Color.parseColor(it)
                    } catch (e: Exception) {
                        null
                    }
                }

                textColor?.let { color -> setTextColor(color) }

                val iconColor = getString(R.styleable.CustomButtonView_iconColor)?.let {
                    try {
                        Color.parseColor(it)
                    } catch (e: Exception) {
                        null
                    }
                }

                // This runs after setImageResource because setIconColor tints only the drawable
                // that is already set.
                iconColor?.let {
                    color -> setIconColor(color)
                }

                val backgroundColor = getString(R.styleable.CustomButtonView_bgColor)?.let {
                    try {
                        Color.parseColor(it)
                    } catch (e: Exception) {
                        null
                    }
                }

                backgroundColor?.let {
                    color -> setBgColor(color)
                }

                // Falls back to 10dp, converted to pixels, when the attribute is absent.
                val paddingSize = getDimensionPixelSize(
                    R.styleable.CustomButtonView_Padding,
                    ImageUtils.instance.dpToPx(context, 10f)
                )
                setPadding(paddingSize)

                // This runs last so the disabled tint is based on any bgColor read above; buttons
                // are enabled by default.
                setEnableButton(
                    getBoolean(R.styleable.CustomButtonView_enableButton, true)
                )

                recycle()
            }
        }
    }

    companion object {
        private val TAG = "FaceSDK/" + CustomButtonView::class.java.simpleName
    }
}
