/*
 * Plain helpers on strings for icon resource names, translation, Base64, MD5, locales, version
 * strings and colors. Each works alone, and only translation and the default icon style read the
 * global binding context.
 */
package app.util

import android.util.Base64
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.Theme
import java.security.MessageDigest
import java.util.Locale
import kotlin.random.Random

val camelCaseRegex = Regex("(?<=[a-zA-Z])[A-Z]")
val underscoreRegex = Regex("_[a-zA-Z]")
val localeRegex = Regex("^[a-zA-Z]{2}[-_][a-zA-Z]{2}$")
val versionRegex = Regex("^(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?$")

/**
 * The default style comes from theme.icon.navigation.style, with FILL when that value is not an
 * IconType.
 */
fun String.appendIconStyle(iconStyle: Theme.IconType= GlobalBindingContext.current.variables.resolveKeyPath("theme.icon.navigation.style".split(".")) as? Theme.IconType ?: Theme.IconType.FILL): String {
    val name = if (
        this.endsWith("_fill") or this.endsWith("_outline") or this.endsWith("_modern")
    ) {
        // Cuts at the last underscore: "arrow_back_fill" becomes "arrow_back".
        this.substring(0, this.lastIndexOf("_"))
    } else {
        this
    }

    return "$name${iconStyle.toIconSuffix()}"
}

fun String.localize(bindingContext: BindingContext = GlobalBindingContext.current) = bindingContext.tr(this)

fun String.base64Encode(flags: Int): String = Base64.encode(this.toByteArray(), flags).toString(Charsets.UTF_8)

fun String.isLocaleTag(): Boolean = localeRegex.matches(this)

/**
 * Hashes the string's UTF-8 bytes and prints each of the 16 digest bytes as two lowercase hex
 * digits, 32 characters in all.
 */
fun String.md5Hex(): String =
    MessageDigest.getInstance("MD5")
        .apply { update(this@md5Hex.toByteArray()) }
        .digest()
        .joinToString("") { "%02x".format(it) }

fun String.removeSubstring(subStringToRemove: String): String {
    return this.replace(subStringToRemove, "")
}

fun String.replaceNonBreakingSpace(): String {
    return this.replace("\u00A0", " ")
}

fun String.toLocale(): Locale = this.split("-").let {
    // en-US gives language en and country US, and en gives an empty country. Underscores are not
    // split on.
    Locale(it[0], it.getOrNull(1) ?: "")
}

/***
 * Normalizes a version string to have 3 parts: major, minor and patch
 * @example 1.2 -> 1.2.0
 * @example 1 -> 1.0.0
 * @example 1.2.3 -> 1.2.3
 */
fun String.normalizeVersion(): String {
    if (this.matches(versionRegex)) {
        val separatorCount = this.count { it == '.' }
        return when (separatorCount) {
            0 -> this + ".0.0"
            1 -> this + ".0"
            else -> this
        }

    }
    return this
}

/**
 * An icon key as a drawable resource name: "arrowRight" or "arrow-right" becomes "arrow_right".
 */
fun String.normalizeName(): String =
    camelCaseRegex.replace(this) { "_" + it.value }.replace('-', '_').lowercase()

/**
 * An icon name made safe as a drawable resource name, as normalizeName does.
 */
fun String.replaceUnderscores(): String = normalizeName()

fun String.stringToColor(): Int {
    // Seeding with hashCode makes a given string always give the same value, between 1 and
    // 0xFFFFFE, with only the low 24 bits set.
    val random = Random(this.hashCode())
    return random.nextInt(1, 0xFFFFFF)
}
