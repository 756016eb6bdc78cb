package dynamicui.components

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import app.util.getViewThemeColor
import drawables.RoundedBorderDrawable
import theme.ThemeColors
import tv.accedo.one.core.model.components.Gutter
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.defaultValues
import tv.accedo.one.core.model.components.template.ItemTemplateRule
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Shared logic for composing the child grid using virtual views,
 * these methods should be only called on the container ViewGroup.
 *
 * @property viewGroup container view group that supports composing
 *  child items using virtual views.
 * @property relativeSizes container dimensions relative to screen size
 * @property itemTemplates list of item templates that are applied to the child element rows
 * @property weightSum sum of weights that should be rendered for the container,
 *  from which amount of rows can be calculated
 * @property gutter gaps between the items
 * @property isHighlightRow whether the row should be highlighted.
 *  Applies first row of the container, rest of the rows will follow after.
 * @property pageProperties global page properties
 * @property containerProperties global container properties
 */
internal class FocusGridLayout(
    viewGroup: ViewGroup,
    private val focusGroupId: Int,
    relativeSizes: RelativeSizes,
    itemTemplates: List<ItemTemplateRule>,
    private val weightSum: HashMap<SizeEnum, Float>,
    gutter: Gutter,
    private val respectItemWeight: Boolean,
    private val centerItems: Boolean,
    isHighlightRow: Boolean,
    pageProperties: Map<String, Any?>,
    containerProperties: Map<String, Any?>,
) {
    private val container = viewGroup
    private val relativeSizes = relativeSizes
    private val itemTemplates = itemTemplates
    private var focusEnabled = false

    private val highlightRow: Boolean = isHighlightRow
    /**
     * Outside highlight mode this is 1, so the grid draws a single row. With a highlight row it is
     * the highlight cell's size in both rows and columns, and it also sets the grid's row count.
     */
    private val highlightSpan: Int =
        if (isHighlightRow) {
            ViewFactoryUtils.calculateHighlightSpan(container.context, itemTemplates, weightSum)
        } else {
            1
        }

    // Cache until they are going to be used
    private var contentWidth: Int? = null
    private var columnCount: Int? = null
    private var cellSize: Pair<Float, Float>? = null

    private val properties = itemTemplates.firstOrNull()?.properties ?: emptyMap()
    private val backgroundPaint =
        Paint().apply {
            color = container.getViewThemeColor(ThemeColors.placeholderBackground)
        }
    private val focusHighlight =
        RoundedBorderDrawable(
            container,
            pageProperties,
            containerProperties,
            properties,
            defaultValues.applyCornerRadius,
            true,
        )

    @get:JvmName("gutterSizePx")
    val gutterSize = ViewFactoryUtils.calculateGutterSize(gutter, container.context)
    private val cornerRadius =
        ViewFactoryUtils.calculateCornerRadius(
            container.context,
            containerProperties,
            properties,
            defaultValues.applyCornerRadius,
        )

    /**
     * Calculate cell size.
     *
     * @param parentWidth parent width
     * @param itemTemplate template that should be used for item
     * @return width and height in pixels
     */
    fun calculateCellSize(
        parentWidth: Int,
        itemTemplate: ItemTemplateRule,
    ): Pair<Float, Float> {
        // The dimension is influenced by row size that can have few different templates
        val columnWidthSum =
            ViewFactoryUtils.sumWeights(container.context, weightSum)
        // Aspect ratios are read as "w:h". Any parse failure, such as no colon or a non-number,
        // falls back to 16:9. For example, "4:3" gives 1.333.
        val ratio =
            try {
                val aspectRatios =
                    ViewFactoryUtils
                        .resolveAspectRatios(
                            container.context,
                            itemTemplate.itemTemplate.aspectRatios,
                        ).split(":")
                aspectRatios[0].toFloat() / aspectRatios[1].toFloat()
            } catch (e: Exception) {
                16F / 9F
            }
        // Without item weights the gaps between the columns are taken out first. For example,
        // width 1000, 4 weights and gutter 20 give 1000 - 3*20 = 940, so each cell is 940/4 = 235
        // wide. At 16:9 that makes it floor(235/1.778) = 132 high.
        val totalWidth =
            if (respectItemWeight) {
                parentWidth * ViewFactoryUtils.sumWeights(container.context, itemTemplate.templateWeights)
            } else {
                parentWidth - (columnWidthSum - 1) * gutterSize
            }
        val dimension = totalWidth / columnWidthSum

        // Both sides are floored, so several cells plus their gutters never round up past the
        // width they were computed from.
        return floor(dimension) to floor(dimension / ratio)
    }

    /**
     * Draw columns.
     */
    fun draw(canvas: Canvas) {
        // Nothing is drawn until onMeasure has cached these values with focus enabled.
        val contentWidth = contentWidth ?: return
        val columnCount = columnCount ?: return
        val cellSize = cellSize ?: return

        if (!focusEnabled) {
            return
        }

        // The column count is rounded up, so the row can overhang the content width; shifting left
        // by half the overhang centres it. For example, width 1000, cell 300 and gutter 20 give 4
        // columns spanning 1260 px, so the shift is -130.
        val firstItemMoved =
            if (centerItems) {
                -((columnCount * cellSize.first + (columnCount - 1) * gutterSize - contentWidth) / 2).toInt()
            } else {
                0
            }

        // The highlight cell covers highlightSpan × highlightSpan cells from the padded top-left
        // corner, including the gutters between them.
        if (highlightRow) {
            val highlightStartX = container.paddingStart.toFloat()
            val highlightStartY = container.paddingTop.toFloat()
            val highlightEndX =
                container.paddingStart +
                    cellSize.first * highlightSpan +
                    gutterSize * (highlightSpan - 1)
            val highlightEndY =
                container.paddingTop +
                    cellSize.second * highlightSpan +
                    gutterSize * (highlightSpan - 1)

            // Draw background
            canvas.drawRoundRect(
                highlightStartX,
                highlightStartY,
                highlightEndX,
                highlightEndY,
                cornerRadius,
                cornerRadius,
                backgroundPaint,
            )

            // Draw focus indicator if item is focused
            if (container.hasFocus() && focusedColumn < highlightSpan) {
                // Any focused column below highlightSpan counts as the highlight cell, whatever
                // focusedRow holds.
                with(focusHighlight) {
                    setBounds(
                        highlightStartX.toInt(),
                        highlightStartY.toInt(),
                        highlightEndX.toInt(),
                        highlightEndY.toInt(),
                    )
                    draw(canvas)
                }
            }
        }

        // The columns covered by the highlight cell are skipped in every row.
        val columnStart = if (highlightRow) highlightSpan else 0

        // Loop rows
        for (row in 0 until highlightSpan) {
            // Loop columns
            for (column in columnStart until columnCount) {
                // Calculate item position
                val left = (column * (cellSize.first + gutterSize)) + firstItemMoved
                // Only the horizontal position gets the centring shift; rows always start at the
                // top padding.
                val top = row * (cellSize.second + gutterSize)
                val rectLeft = container.paddingStart + left
                val rectTop = container.paddingTop + top
                val rectRight = container.paddingStart + cellSize.first + left
                val rectBottom = container.paddingTop + cellSize.second + top

                // Draw background
                canvas.drawRoundRect(
                    rectLeft,
                    rectTop,
                    rectRight,
                    rectBottom,
                    cornerRadius,
                    cornerRadius,
                    backgroundPaint,
                )

                // Draw focus indicator if item is focused
                if (container.hasFocus() && column == focusedColumn && row == focusedRow) {
                    with(focusHighlight) {
                        setBounds(
                            rectLeft.toInt(),
                            rectTop.toInt(),
                            rectRight.toInt(),
                            rectBottom.toInt(),
                        )
                        draw(canvas)
                    }
                }
            }
        }
    }

    /**
     * Handle handling of focus search
     *
     * @param direction Traversal direction, see [View.FOCUS_RIGHT] and similar.
     * @param superCall call super view to find focus if the grid should not change focused position
     * @return focused view
     */
    fun focusSearch(
        direction: Int,
        superCall: () -> View,
    ): View {
        // highlightSpan is both the last row bound and the number of columns the highlight cell
        // covers.
        val rowLimit = highlightSpan
        // Before the first measure the column count is unknown, so navigation is left to the view
        // system.
        val columnLimit = columnCount ?: return superCall()

        // If focus is disabled or the focus leaves the grid, call super view implementation
        return if (!focusEnabled ||
            (highlightRow && focusedColumn < rowLimit && (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)) ||
            (direction == View.FOCUS_UP && focusedRow == 0) ||
            (direction == View.FOCUS_DOWN && focusedRow >= rowLimit - 1) ||
            (direction == View.FOCUS_LEFT && focusedColumn < rowLimit) ||
            (direction == View.FOCUS_RIGHT && focusedColumn >= columnLimit - 1)
        ) {
            // Focus leaves the grid when focus is disabled or when going up or down from the
            // highlight cell. It also leaves past the top or bottom row, left from the first
            // column (or from the highlight cell), or right from the last column.
            superCall()
        } else {
            // Moving right from anywhere inside the highlight cell jumps to the first column after
            // it instead of stepping through covered columns.
            if (highlightRow && direction == View.FOCUS_RIGHT && focusedColumn < rowLimit) {
                focusedColumn = rowLimit
            } else {
                when (direction) {
                    // Dpad control - right
                    View.FOCUS_RIGHT -> focusedColumn += 1

                    // Dpad control - left
                    View.FOCUS_LEFT -> focusedColumn -= 1

                    // Dpad control - up
                    View.FOCUS_UP -> focusedRow -= 1

                    // Dpad control - down
                    View.FOCUS_DOWN -> focusedRow += 1
                }
            }
            // The container keeps real focus while the virtual position changes, so only a redraw
            // is needed to move the indicator.
            container.invalidate()
            container
        }
    }

    /**
     * Focused column index, remembered per focus group.
     */
    var focusedColumn: Int
        get() = FocusGroup.columnMemory[focusGroupId] ?: 0
        set(value) {
            // This value is shared by every grid with the same focusGroupId, and reads 0 when
            // nothing is stored.
            FocusGroup.columnMemory[focusGroupId] = value
        }

    /**
     * Focused row index, remembered per focus group only for highlight rows.
     */
    var focusedRow: Int
        get() = if (highlightRow) FocusGroup.rowMemory[focusGroupId] ?: 0 else 0
        set(value) {
            // Rows are kept only for highlight grids. Otherwise writes are dropped and reads give
            // 0, matching the single row drawn.
            if (highlightRow) {
                FocusGroup.rowMemory[focusGroupId] = value
            }
        }

    /**
     * Return size of the gutter in pixels.
     *
     * @return size of the gutter in pixels
     */
    fun getGutterSize(): Int = gutterSize

    /**
     * Return cell size.
     *
     * @return width and height of the cell in pixels, or null before measuring
     */
    fun getCellSize(): Pair<Float, Float>? = cellSize

    /**
     * Handle [onMeasure].
     *
     * @param widthMeasureSpec horizontal space requirements as imposed by the parent.
     *  The requirements are encoded with [View.MeasureSpec].
     * @param heightMeasureSpec vertical space requirements as imposed by the parent.
     *  The requirements are encoded with [View.MeasureSpec].
     * @param superCall call super function with calculated sizes.
     */
    fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
        superCall: (width: Int, height: Int) -> Unit,
    ) {
        val rowCount = highlightSpan
        val itemTemplate = itemTemplates.firstOrNull()

        var heightMeasureSpecProposal = heightMeasureSpec
        var widthMeasureSpecProposal = widthMeasureSpec
        // With focus off or no template, the parent's specs pass through unchanged and any cached
        // values stay as they were.
        if (focusEnabled && itemTemplate != null) {
            // Calculate content width
            val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
            val contentWidth = parentWidth - container.paddingStart - container.paddingEnd

            // Calculate content height
            val cellSize =
                calculateCellSize(
                    contentWidth,
                    itemTemplate,
                )
            // A partly fitting last column is counted. For example, 1000 / (235 + 20) = 3.92
            // rounds up to 4.
            val columnCount =
                ceil(
                    contentWidth / (cellSize.first + gutterSize),
                ).toInt()
            val cellHeight = cellSize.second.toInt()
            // For example, cells 132 high with 2 rows and gutter 20 give 132*2 + 20 = 284.
            val contentHeight = cellHeight * rowCount + (rowCount - 1) * gutterSize

            // Adjust height limitation
            heightMeasureSpecProposal = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            widthMeasureSpecProposal = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY)

            // Save cached values
            this.contentWidth = contentWidth
            this.cellSize = cellSize
            this.columnCount = columnCount
        }

        superCall(widthMeasureSpecProposal, heightMeasureSpecProposal)
    }

    /**
     * Configure enabling of focus on the view.
     *
     * @param value whether the focus should be enabled
     */
    fun setFocusEnabled(value: Boolean) {
        // Repeating the current value is a no-op, so the layout height is not reset needlessly.
        if (focusEnabled == value) {
            return
        }
        container.apply {
            focusEnabled = value
            isFocusable = focusEnabled

            // Restore the configured height if focus is not enabled in grid type
            if (!focusEnabled) {
                // onMeasure only fixes the height while focus is enabled, so the configured height
                // is put back here.
                layoutParams.height = ViewFactoryUtils.toPixels(relativeSizes.height)
            }

            // onMeasure caches the cell sizes and fixes the height, so a new measure must run.
            requestLayout()
            invalidate()
        }
    }
}
