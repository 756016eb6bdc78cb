package dynamicui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import app.util.dpToPx
import app.util.dpToPxInt
import app.util.parseHexColor
import app.logging.Logger
import tv.accedo.one.core.databinding.settingsBindingContext
import tv.accedo.one.core.model.components.GradientDirection
import tv.accedo.one.core.model.components.GradientProperty
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.config.Button

internal object DrawableFactory {
    /**
     * Create drawable dynamically for buttons using the configuration
     */
    fun createButtonDrawable(
        context: Context,
        button: Button,
        strokeColor: ColorStateList,
        backgroundColor: ColorStateList,
    ): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // GradientDrawable caps the corner radius at half the shorter side, so 90 dp rounds
            // both ends of a button fully.
            cornerRadius =
                context.dpToPxInt(
                    when (button.shape) {
                        Button.ButtonShape.PILL -> 90
                        Button.ButtonShape.ROUNDED -> 10
                        Button.ButtonShape.SQUARED -> 0
                    },
                ).toFloat()
            setColor(backgroundColor)
            setStroke(context.dpToPx(2.5f), strokeColor)
        }

    /**
     * Generates a GradientDrawable based on the provided GradientProperty configuration.
     *
     * This function creates a gradient drawable that transitions from a specified start color to an optional end color,
     * applying a gradient direction defined in the GradientProperty. If the end color is not provided, the start color
     * with alpha set to 0 is used as the end color.
     *
     * @param gradientProperty The GradientProperty containing the start color and gradient direction.
     * @param endColor Optional end color for the gradient. If not provided, the start color with 0 alpha is used.
     * @return A GradientDrawable representing the gradient as defined by the gradientProperty and endColor.
     */
    fun createGradientDrawable(
        gradientProperty: GradientProperty,
        endColor: Int = Int.MIN_VALUE,
    ): Drawable {
        val startColor =
            try {
                Color.parseColor(gradientProperty.oneColor.colorValue)
            } catch (ex: IllegalArgumentException) {
                Logger.warn(
                    "Color parsing has failed, due to color is '${gradientProperty.oneColor.colorValue}'. " +
                        "Falling back to transparent.",
                )
                // An unparsable color becomes 0, which is fully transparent. The default end color
                // derived from it is then transparent too.
                0
            }
        // Int.MIN_VALUE is a valid ARGB color (half-transparent black) used as the "not given"
        // marker, so that exact color can never be passed as an end color.
        val colorEnd = if (endColor == Int.MIN_VALUE) ColorUtils.setAlphaComponent(startColor, 0) else endColor
        val orientation =
            when (gradientProperty.direction) {
                // The direction names where the gradient heads: UP puts the start color at the
                // bottom.
                GradientDirection.UP -> GradientDrawable.Orientation.BOTTOM_TOP
                GradientDirection.DOWN -> GradientDrawable.Orientation.TOP_BOTTOM
                GradientDirection.LEFT -> GradientDrawable.Orientation.RIGHT_LEFT
                GradientDirection.RIGHT -> GradientDrawable.Orientation.LEFT_RIGHT
            }

        val gradientDrawable = GradientDrawable(orientation, intArrayOf(startColor, colorEnd))
        return gradientDrawable
    }

    /**
     * Create progress drawable including progress and buffering drawables.
     *
     * @param backgroundColor background color
     * @param progressColor progress color
     * @param secondaryProgressColor buffer color
     * @param rounded Radius of rounded corners
     * @return layer drawable for progress bar
     */
    fun createProgressDrawable(
        backgroundColor: Int,
        progressColor: Int,
        secondaryProgressColor: Int = Color.TRANSPARENT,
        rounded: Float = 0f,
    ): LayerDrawable {
        // Create background
        val backgroundDrawable = createRoundRectDrawable(backgroundColor, rounded)

        // Create progress
        val progressDrawable = createRoundRectDrawable(progressColor, rounded)
        // ClipDrawable shows only the fraction of its level from the left. ProgressBar drives that
        // level for the layers tagged below.
        val clipDrawable =
            ClipDrawable(
                progressDrawable,
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL,
            )

        // Create buffer
        val bufferDrawable = createRoundRectDrawable(secondaryProgressColor, rounded)
        val bufferClipDrawable =
            ClipDrawable(
                bufferDrawable,
                Gravity.LEFT,
                ClipDrawable.HORIZONTAL,
            )

        // Create layer drawable
        val layerDrawable =
            LayerDrawable(
                arrayOf<Drawable>(
                    backgroundDrawable,
                    bufferClipDrawable,
                    clipDrawable,
                ),
            )
        // ProgressBar finds its layers by these ids. Layers draw in array order, so the progress
        // layer paints over the buffer layer.
        layerDrawable.setId(0, android.R.id.background)
        layerDrawable.setId(1, android.R.id.secondaryProgress)
        layerDrawable.setId(2, android.R.id.progress)

        return layerDrawable
    }

    fun createRoundRectDrawable(
        color: Int,
        rounded: Float,
    ): ShapeDrawable {
        val shapeDrawable =
            ShapeDrawable().apply {
                val roundSize = rounded
                // RoundRectShape takes an x/y radius pair for each of the four corners, so all
                // eight values are the same radius.
                val radii = FloatArray(8) { roundSize }
                shape =
                    RoundRectShape(
                        radii,
                        null,
                        null,
                    )
                // Setting color
                paint.apply {
                    style = Paint.Style.FILL
                    this.color = color
                }
            }

        return shapeDrawable
    }

    /**
     * Create styled drawable with shape and optional radius, stroke and background color.
     *
     * @param context context
     * @param shape shape of the drawable
     * @param radius corner radius in dp (default is 0 = no rounded corners)
     * @param stroke stroke width in pixels (default is 0 = no stroke)
     * @param strokeColor stroke color (default is White)
     * @param backgroundColor background color (default is null = no background)
     * @return styled gradient drawable
     */
    fun createStyledDrawable(
        context: Context,
        shape: Int,
        radius: Int = 0,
        stroke: Int = 0,
        @ColorInt strokeColor: Int = Color.WHITE,
        @ColorInt backgroundColor: Int? = null,
    ): GradientDrawable =
        GradientDrawable().apply {
            this.shape = shape

            // Corner
            if (radius > 0) {
                // The radius is given in dp and converted, while the stroke width is already in
                // pixels.
                cornerRadius = context.dpToPxInt(radius).toFloat()
            }

            // Stroke and border
            if (stroke > 0) {
                setStroke(stroke, strokeColor)
            }

            // Background
            backgroundColor?.let {
                setColor(it)
            }
        }

    /**
     * Create a gradient drawable while resolving any setting tokens present in the color values.
     *
     * @param gradientProperty gradient property with colors configured via settings bindings
     * @param endColor end color for the gradient, if not provided transparent version of start color is used
     * @return gradient drawable with colors resolved from settings bindings
     */
    fun createResolvedGradientDrawable(
        gradientProperty: GradientProperty,
        endColor: Int = Int.MIN_VALUE,
    ): Drawable {
        // Setting tokens are resolved and converted to hex before parsing. A result that still
        // does not parse ends up transparent in createGradientDrawable.
        val resolvedColor =
            createGradientDrawable(
                gradientProperty.copy(
                    oneColor =
                        OneColor(
                            colorValue =
                                settingsBindingContext.parseSettings(
                                    gradientProperty.oneColor.colorValue,
                                ).parseHexColor(),
                        ),
                ),
                endColor,
            )
        return resolvedColor
    }
}
