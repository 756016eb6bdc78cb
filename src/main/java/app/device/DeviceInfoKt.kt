package app.device

import android.annotation.SuppressLint
import app.logging.Logger

fun getMarketingName() : String? = getSystemProperty("ro.config.marketing_name")

/**
 * Reads the Fire OS version from system properties, cut before the first "(" and stripped of
 * every character other than digits and dots. Returns null if neither property can be read.
 */
fun getFireOsVersion() : String?
{
	// The Fire OS property wins; the generic version name is read only when it is missing.
	val version = getSystemProperty("ro.build.mktg.fireos") ?: getSystemProperty("ro.build.version.name") ?: return null
	
	return version
		
		.substringBefore("(")
		.replace(getVersionRegex(), "")
		.trim()
}

@SuppressLint("PrivateApi")
private fun getSystemProperty(key : String) : String?
{
	return try
	{
		// The method is static, so invoke gets a null receiver; any failure is logged and gives
		// null.
		Class.forName("android.os.SystemProperties")
			.getMethod("get", String::class.java)
			.invoke(null, key) as String
	}
	catch(e : Exception)
	{
		Logger.warn(e, "Cannot read key \"$key\" from SystemProperties. Returning null.")
		
		e.printStackTrace()
		
		null
	}
}

/**
 * Compiled once, on first use.
 */
private val regexLazy = lazy {
	Regex("[^\\d.]")
}

fun getVersionRegex() : Regex = regexLazy.value
