package tv.accedo.one.core.consentmanagement.models

/**
 * A US privacy (CCPA) string: version, notice given, opted out of sale and LSPA covered, e.g.
 * "1YYN". A missing or malformed string reads as NOT_APPLICABLE throughout.
 */
data class CCPA(
    val version: Int = 1,
    val noticeGiven: Option = Option.NOT_APPLICABLE,
    val optOutSale: Option = Option.NOT_APPLICABLE,
    val lspaCovered: Option = Option.NOT_APPLICABLE,
) {
    enum class Option(val code: Char) {
        YES('Y'),
        NO('N'),
        NOT_APPLICABLE('-'),
        ;

        companion object {
            fun of(code: Char?): Option = values().firstOrNull { it.code == code?.uppercaseChar() } ?: NOT_APPLICABLE
        }
    }

    fun optOutOption(): Option = optOutSale

    fun encode(): String = "$version${noticeGiven.code}${optOutSale.code}${lspaCovered.code}"

    companion object {
        val OPTED_OUT = CCPA(1, Option.YES, Option.YES, Option.NO)
        val NOT_OPTED_OUT = CCPA(1, Option.YES, Option.NO, Option.NO)

        fun parse(value: String?): CCPA {
            if (value == null || value.length != 4 || !value[0].isDigit()) return CCPA()
            return CCPA(value[0].digitToInt(), Option.of(value[1]), Option.of(value[2]), Option.of(value[3]))
        }
    }
}
