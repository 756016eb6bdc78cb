package qrcode

import io.github.drasanix.qrcode.ErrorCorrectionLevel
import io.github.drasanix.qrcode.MaskPattern
import io.github.drasanix.qrcode.QRCodeDataType
import io.github.drasanix.qrcode.internals.QRCodeSquareType
import qrgraphics.GraphicsFactory
import qrgraphics.QRCodeGraphics
import qrinternals.AlphanumericData
import qrinternals.BitBuffer
import qrinternals.ByteData
import qrinternals.Cell
import qrinternals.Colors
import qrinternals.Encoder2
import qrinternals.MatrixPatterns
import qrinternals.NumericData
import qrinternals.Polynomial
import qrinternals.QRData
import qrinternals.RsBlock

public class QRCode(
    public val data: String,
    public val errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.M,
    public val dataType: QRCodeDataType = Encoder2.getDataType(data),
) {
    /**
     * The [QRData] instance that represents this QR Code.
     */
    public val qrCodeData: QRData = when (dataType) {
        QRCodeDataType.NUMBERS -> NumericData(data)
        QRCodeDataType.UPPER_ALPHA_NUM -> AlphanumericData(data)
        QRCodeDataType.DEFAULT -> ByteData(data)
    }

    /**
     * Instance of [GraphicsFactory] that will be used to create the QR Code
     * image. Advanced users can change this.
     */
    public var graphicsBuilder: GraphicsFactory = GraphicsFactory()

    /**
     * Size in pixels of a QR Code with [size] cells per side.
     */
    public fun calculateSize(cellSize: Int, margin: Int, size: Int): Int {
        // The margin is added on both sides. For example, cellSize 25, 21 cells and margin 10 give
        // 525 + 20 = 545 pixels.
        return (cellSize * size) + (margin * 2)
    }

    /**
     * Size in pixels of the QR Code represented by [rawData].
     */
    public fun calculateSizeFromMatrix(cellSize: Int, margin: Int, rawData: Array<Array<Cell?>>): Int {
        // The matrix is square, so its row count is the cell count per side.
        return calculateSize(cellSize, margin, rawData.size)
    }

    /**
     * Splits the data of [buffer] into [rsBlocks], adds the error correction
     * codewords and interleaves them.
     */
    public fun interleaveCodewords(buffer: BitBuffer, rsBlocks: Array<RsBlock>): IntArray {
        var maxDcCount = 0
        var maxEcCount = 0

        val dcData = Array<IntArray>(rsBlocks.size) { intArrayOf() }
        val ecData = Array<IntArray>(rsBlocks.size) { intArrayOf() }

        var totalCodeCount = 0
        var offset = 0

        for (r in rsBlocks.indices) {
            val rsBlock = rsBlocks[r]
            val dcCount = rsBlock.dataCount
            val ecCount = rsBlock.totalCount - dcCount

            totalCodeCount += rsBlock.totalCount
            maxDcCount = maxDcCount.coerceAtLeast(dcCount)
            maxEcCount = maxEcCount.coerceAtLeast(ecCount)

            // Each block takes the next dataCount entries of the buffer, keeping only the low 8
            // bits. The offset advances so blocks never overlap.
            dcData[r] = IntArray(dcCount) { i -> 0xff and buffer.data[i + offset] }
            offset += dcCount

            val rsPoly = Encoder2.getErrorCorrectPolynomial(ecCount)
            val rawPoly = Polynomial(dcData[r], rsPoly.size - 1)
            // The remainder of the data polynomial divided by the generator gives the error
            // correction codewords.
            val modPoly = rawPoly.mod(rsPoly)

            // Left-pads a short remainder with zeros. For example, with 10 EC slots and a
            // remainder of size 8, slots 0 and 1 are 0.
            ecData[r] = IntArray(rsPoly.size - 1) { i ->
                val theIndex = i + modPoly.size - (rsPoly.size - 1)
                if (theIndex >= 0) modPoly.coefficient(theIndex) else 0
            }
        }


        var theIndex = 0
        val codes = IntArray(totalCodeCount)

        // Interleaves column-wise and skips blocks already exhausted. Blocks a (2 codewords) and b
        // (3 codewords) give a0 b0 a1 b1 b2. All data codewords come before any EC codeword.
        for (i in 0 until maxDcCount) {
            for (r in dcData) {
                if (i < r.size)
                    codes[theIndex++] = r[i]
            }
        }

        for (i in 0 until maxEcCount) {
            for (r in ecData) {
                if (i < r.size)
                    codes[theIndex++] = r[i]
            }
        }

        return codes
    }

    /**
     * Creates the list of codewords from [data].
     */
    public fun createCodewords(type: Int): IntArray {
        val rsBlocks = RsBlock.getRsBlocks(type, errorCorrectionLevel)
        val buffer  = BitBuffer()
        // Writes a 4-bit mode indicator, then the character count, whose bit width depends on the
        // version.
        buffer.put(qrCodeData.dataType.c(), 4)
        buffer.put(qrCodeData.dataLength, qrCodeData.getLengthInBits(type))
        qrCodeData.write(buffer)

        var totalDataCount = 0
        for (rsBlock in rsBlocks)
            totalDataCount += rsBlock.dataCount

        // Data that does not fit this version's data codewords throws IllegalArgumentException.
        if (buffer.lengthInBits > totalDataCount * 8)
            throw IllegalArgumentException("Code length overflow (${buffer.lengthInBits} > ${totalDataCount * 8})")

        // The 4-bit terminator is added only when it fits entirely. Otherwise it is dropped and
        // byte padding follows.
        if (buffer.lengthInBits + 4 <= totalDataCount * 8)
            buffer.put(0, 4)

        while (buffer.lengthInBits % 8 != 0)
            buffer.putBit(false)

        // Alternates pad bytes 0xEC and 0x11, checking before each one so the stream ends exactly
        // at capacity. Three free bytes give EC 11 EC.
        while (true) {
            if (buffer.lengthInBits >= totalDataCount * 8)
                break
            buffer.put(0xec, 8)

            if (buffer.lengthInBits >= totalDataCount * 8)
                break
            buffer.put(0x11, 8)
        }

        return interleaveCodewords(buffer, rsBlocks)
    }

    /**
     * Creates a matrix of pixels that will represent the QR Code image.
     */
    public fun createMatrix(
        /** The version type. Defaults to [minVersion] for [data] */
        type: Int = minVersion(data, errorCorrectionLevel),
        /** The type of mask pattern that should be used. Defaults to [MaskPattern.PATTERN000] */
        maskPattern: MaskPattern = MaskPattern.PATTERN000
    ): Array<Array<Cell?>> {
        // Version 1 gives 21 modules per side and version 40 gives 177.
        val moduleCount = type * 4 + 17
        val matrix = Array<Array<Cell?>>(moduleCount) { arrayOfNulls(moduleCount) }

        val instance  = MatrixPatterns
        instance.setupTopLeftPositionProbePattern(matrix)
        instance.setupTopRightPositionProbePattern(matrix)
        instance.setupBottomLeftPositionProbePattern(matrix)
        instance.setupPositionAdjustPattern(type,matrix)
        instance.setupTimingPattern(moduleCount,matrix)
        instance.setupTypeInfo(errorCorrectionLevel, maskPattern, moduleCount, matrix)
        // Version information is placed only for versions 7 and above.
        if (type >= 7) {
            instance.setupTypeNumber(type, moduleCount, matrix)
        }

        val codewords = createCodewords(type)
        instance.setupCodewords(codewords, maskPattern, moduleCount, matrix)

        return matrix
    }

    /**
     * Renders an [QRCodeGraphics] instance from this QR Code.
     */
    public fun createImage(
        /** The size of each cell. This is a multiplier. */
        cellSize: Int = 25,
        /** The space around the QR Code. */
        margin: Int = 0,
        /** The color of all pixels that _don't_ represent a cell in the QR Code */
        brightColor: Int = -1,
        /** The color of all pixels that represent a cell in the QR Code */
        darkColor: Int = -16777216,
        /** The color of all pixels that represent a _margin_ */
        marginColor: Int = -1,
    ): QRCodeGraphics {
        // Always uses the default minimum version and PATTERN000 mask.
        val rawData = createMatrix()
        val size = calculateSizeFromMatrix(cellSize, margin, rawData)
        val qrCodeGraphics = graphicsBuilder.newGraphics(size)

        return renderToGraphics(cellSize, margin, rawData, qrCodeGraphics, brightColor, darkColor, marginColor)
    }

    public fun renderToGraphics(
        cellSize: Int = 25,
        margin: Int = 0,
        rawData: Array<Array<Cell?>> = createMatrix(),
        qrCodeGraphics: QRCodeGraphics = graphicsBuilder.newGraphics(calculateSizeFromMatrix(cellSize, margin, rawData)),
        /** The color of all pixels that _don't_ represent a cell in the QR Code */
        brightColor: Int = -1,
        /** The color of all pixels that represent a cell in the QR Code */
        darkColor: Int = -16777216,
        /** The color of all pixels that represent a _margin_ */
        marginColor: Int = -1,
    ): QRCodeGraphics =
        renderCells(cellSize, margin, rawData, qrCodeGraphics) { c, g ->
            g.fill(when {
                // A dark cell takes its dark color before the margin check applies.
                c.dark -> darkColor
                c.squareInfo.type == QRCodeSquareType.MARGIN -> marginColor
                else -> brightColor
            })
        }

    public fun renderCells(
        /** The size of each cell. This is a multiplier. */
        cellSize: Int,
        /** The space around the QR Code. */
        margin: Int,
        rawData: Array<Array<Cell?>>,
        qrCodeGraphics: QRCodeGraphics,
        renderer: (Cell, QRCodeGraphics) -> Unit,
    ): QRCodeGraphics {
        // With a positive margin, one margin cell is drawn straight onto qrCodeGraphics before any
        // cell. Cells drawn later cover it, leaving only the border.
        if (margin > 0)
            renderer(
                Cell(false, 0, 0, rawData.size, Colors.margin()),
                qrCodeGraphics
            )

        rawData.forEachIndexed { y, row ->
            row.forEachIndexed { x, cell ->
                if (cell != null) {
                    // Each non-null cell is drawn to its own cellSize image, then placed at margin
                    // + index * cellSize. With margin 10 and cellSize 25, x = 2 starts at 60. Null
                    // cells are left undrawn.
                    val tempGraphics = graphicsBuilder.newGraphics(cellSize)
                    renderer(cell, tempGraphics)

                    qrCodeGraphics.drawImage(
                        tempGraphics,
                        margin + (x * cellSize),
                        margin + (y * cellSize),
                    )
                }
            }
        }

        return qrCodeGraphics
    }

    override fun toString(): String {
        // Reports only the class name of qrCodeData, not its contents.
        return "QRCode(data=$data, " +
            "errorCorrectionLevel=$errorCorrectionLevel, " +
            "dataType=$dataType, " +
            "qrCodeData=${qrCodeData::class.simpleName})"
    }

    /**
     * Contains static methods that can be used to configure the [QRCode].
     */
    public companion object {
        /**
         * Returns the minimum QR Code version type that can be used to encode
         * a [data] string with the [ErrorCorrectionLevel] [errorCorrectionLevel]
         * as a [QRCodeDataType] of [dataType], or 40 when none fits.
         */
        public fun minVersion(
            data: String, errorCorrectionLevel: ErrorCorrectionLevel, dataType: QRCodeDataType = Encoder2.getDataType(data)
        ): Int {
            val qrCodeData = when (dataType) {
                QRCodeDataType.NUMBERS -> NumericData(data)
                QRCodeDataType.UPPER_ALPHA_NUM -> AlphanumericData(data)
                QRCodeDataType.DEFAULT -> ByteData(data)
            }

            val dataLength = qrCodeData.dataLength
            // Tries versions from 1 up to errorCorrectionLevel.c() - 1 in ascending order and
            // returns the first that fits, so the result is the smallest.
            repeat(errorCorrectionLevel.c() - 1) { i ->
                val version = i + 1
                val capacity = Encoder2.getMaxLength(version, dataType, errorCorrectionLevel)
                if (dataLength <= capacity)
                    return version
            }

            // 40 is returned without a capacity check. Data too large for it fails later, in the
            // length check in createCodewords.
            return 40
        }
    }
}
