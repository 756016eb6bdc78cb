package io.github.drasanix.qrcode

/**
 * Level of Error-Correction used to output the QR Code.
 *
 * The higher Error Correction level, the more damaged a QR Code can be and still
 * be scanned.
 *
 * The drawback is that more Error Correction means a larger size QR Code, not just
 * more information.
 */
public enum class ErrorCorrectionLevel(public val value: Int, public val maxTypeNum: Int) {

    /** Damage Resistance: Lowest */
    L(1, 21),

    /** Damage Resistance: Low */
    M(0, 25),

    /** Damage Resistance: Medium */
    Q(3, 30),

    /** Damage Resistance: High */
    H(2, 34);
}
