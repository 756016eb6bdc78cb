package drawables

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import app.util.dpToPx

/**
 * Ring spinner: a full background circle, a progress arc starting at 12 o'clock, and an optional
 * centered drawable.
 */
class CircularProgressDrawable(private val context: Context) : Drawable() {
	// Properties
	private var ringRadius: Int = 0

	private var sweepAngle: Float = 0f

	private var progress: Float = 0f

	private var centerDrawable: Drawable? = null

	private var insetRatio = 0.2f

	private val constantState = SpinnerConstantState()

	private inner class SpinnerConstantState : ConstantState() {
		// Every newDrawable returns this same instance, so copies share progress, colors and
		// bounds rather than getting their own.
		override fun newDrawable(): Drawable = this@CircularProgressDrawable

		override fun newDrawable(res: Resources?, theme: Resources.Theme?): Drawable = this@CircularProgressDrawable

		override fun newDrawable(res: Resources?): Drawable = this@CircularProgressDrawable

		override fun getChangingConfigurations(): Int = 0
	}

	// Paint objects for background and progress drawing
	private val backgroundPaint = Paint()

	private val progressPaint = Paint()

	// Rectangle to define the bounds of the progress arc
	private val arcRect = RectF()

	// Rectangle for the center drawable placement
	private val insetRect = Rect()

	// Starting angle for the progress arc (0 degrees is at 3 o'clock position)
	private val startAngle = -90f

	// Maximum angle for the progress arc (360 degrees = full circle)
	private val maxSweep = 360f

	init {
		// Bounds are still empty here; onBoundsChange recomputes the rects once real bounds
		// arrive.
		setRingDimensions()
		setColors()

		backgroundPaint.apply {
			style = Paint.Style.STROKE
			strokeCap = Paint.Cap.SQUARE
			isAntiAlias = true
		}

		progressPaint.apply {
			style = Paint.Style.STROKE
			strokeCap = Paint.Cap.SQUARE
			isAntiAlias = true
		}
	}

	private fun updateBounds() {
		arcRect.apply {
			// The arc square is 2×ringRadius wide around the bounds center, sized by ringRadius
			// rather than by the bounds.
			left = bounds.centerX() - ringRadius.toFloat()
			top = bounds.centerY() - ringRadius.toFloat()
			right = bounds.centerX() + ringRadius.toFloat()
			bottom = bounds.centerY() + ringRadius.toFloat()
		}

		(arcRect.right - arcRect.left).let { diameter ->
			(diameter * (1f - insetRatio)).let { innerDiameter ->
				(innerDiameter / 2f).let { radius ->
					insetRect.apply {
						// The inner square is 80% of the ring diameter: ringRadius 20px gives a
						// 40px diameter and a 32px square, 16px from the center each way.
						left = (bounds.centerX() - radius).toInt()
						top = (bounds.centerY() - radius).toInt()
						right = (bounds.centerX() + radius).toInt()
						bottom = (bounds.centerY() + radius).toInt()
					}
				}
			}
		}
	}

	override fun getConstantState(): ConstantState = constantState

	fun setColors(progressColor: Int = Color.WHITE, backgroundColor: Int = Color.TRANSPARENT): CircularProgressDrawable {
		// Setting a paint's color also replaces its alpha, so this overrides an earlier setAlpha.
		backgroundPaint.color = backgroundColor
		progressPaint.color = progressColor
		invalidateSelf()
		return this
	}

	/**
	 * The background circle is drawn first so the progress arc paints over it.
	 */
	override fun draw(canvas: Canvas) {
		// Draw the background ring
		canvas.drawArc(
			arcRect,
			startAngle,
			maxSweep,
			false,
			backgroundPaint
		)

		// Draw the progress arc
		canvas.drawArc(
			arcRect,
			startAngle,
			sweepAngle,
			false,
			progressPaint
		)

		// Draw the center drawable if it exists
		centerDrawable?.let { centerDrawable ->
			centerDrawable.bounds = insetRect
			centerDrawable.draw(canvas)
		}
	}

	fun setCenterDrawable(value: Drawable?) {
		centerDrawable = value?.apply {
			// Apply the same tint as the progress ring
			progressPaint.color.also { ringColor -> setTint(ringColor) }
		}

		invalidateSelf()
	}

	fun setProgress(value: Float) {
		// Out-of-range values are clamped, e.g. 0.25 gives a 90° sweep and 1.5 gives 360°.
		progress = value.coerceIn(0f, 1f)

		sweepAngle = progress * maxSweep

		invalidateSelf()
	}

	/**
	 * Sets the dimensions for the progress ring
	 *
	 * @param ringRadiusDip Radius of the progress ring in DIP
	 * @param strokeWidthDip Width of the progress ring in DIP
	 * @return This drawable instance for chaining
	 */
	fun setRingDimensions(ringRadiusDip: Float = 10f, strokeWidthDip: Float = 1.5f): CircularProgressDrawable {
		// Set ring and stroke dimensions
		ringRadius = context.dpToPx(ringRadiusDip)

		// Must follow the ringRadius assignment, because updateBounds reads it.
		updateBounds()

		context.dpToPx(strokeWidthDip).toFloat().let { value ->
			backgroundPaint.strokeWidth = value
			progressPaint.strokeWidth = value
		}

		invalidateSelf()

		return this
	}

	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

	override fun onBoundsChange(bounds: Rect) {
		super.onBoundsChange(bounds)

		updateBounds()

		invalidateSelf()
	}

	/**
	 * Only the ring paints change; the center drawable keeps its own alpha.
	 */
	override fun setAlpha(alpha: Int) {
		backgroundPaint.alpha = alpha
		progressPaint.alpha = alpha
		invalidateSelf()
	}

	/**
	 * The filter reaches only the ring paints, not the center drawable.
	 */
	override fun setColorFilter(colorFilter: ColorFilter?) {
		backgroundPaint.colorFilter = colorFilter
		progressPaint.colorFilter = colorFilter
		invalidateSelf()
	}
}
