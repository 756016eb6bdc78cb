/*
 * Extension functions that classify the device from PackageManager features, Build fields,
 * resources and UiModeManager. Several combine others, for example isTabletNotAmazon from isTablet
 * and isAmazonTablet. Each call queries the system anew, and AppConfig caches the results.
 */
package app.device

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

/**
 * Yields the context itself if it is an AppConfig, otherwise its applicationContext if that is
 * one, otherwise null.
 */
fun Context?.toCoreApplication() = when(this)
{
	null -> null
	
	is AppConfig -> this
	
	else -> when(applicationContext)
	{
		is AppConfig -> applicationContext as AppConfig
		
		else -> null
	}
}

fun Application.isAmazonDevice() : Boolean
{
	// Uppercasing with Locale.ROOT makes the manufacturer match case-insensitive regardless of
	// device locale; the feature flag alone also returns true.
	return Build.MANUFACTURER.uppercase(Locale.ROOT) == "AMAZON" || packageManager.hasSystemFeature("amazon.hardware.fire_tv")
}

fun Application.isTabletNotAmazon() : Boolean
{
	return isTablet() && !isAmazonTablet()
}

fun Application.isLeanbackNotFireTv() : Boolean
{
	return isLeanback() && !isFireTv()
}

fun Application.isChromeArc() : Boolean
{
	return packageManager.hasSystemFeature("org.chromium.arc") || packageManager.hasSystemFeature("org.chromium.arc.device_management")
}

fun Application.isDesktopMode() : Boolean
{
	// FEATURE_PC is checked only on API 27 and up; otherwise it falls back to the desk UI mode,
	// and a missing UiModeManager gives false.
	return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && packageManager.hasSystemFeature(PackageManager.FEATURE_PC)) || (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_DESK
}

fun Application.isLegacyFireTv() : Boolean
{
	// LOLLIPOP_MR1 is API 22, so this is true only on API 22 or lower.
	return isFireTv() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
}

fun Application.isAmazonTablet() : Boolean
{
	return isTablet() && Build.MANUFACTURER.uppercase(Locale.ROOT) == "AMAZON"
}

fun Application.isFireTv() : Boolean
{
	return packageManager.hasSystemFeature("amazon.hardware.fire_tv")
}

fun Application.isPhone() : Boolean
{
	// Without the telephony feature a device is never a phone, whatever its screen size.
	if(!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return false
	
	val widthDp = resources.configuration.smallestScreenWidthDp
	
	// Half-open range: 360 gives true, while 200 and 600 give false.
	return 201 <= widthDp && widthDp < 600
}

/**
 * Reads the Samsung desktop mode fields of [Configuration] by reflection; `false` if they cannot be read.
 */
fun Application.isSamsungDesktopMode() : Boolean
{
	return try
	{
		val configurationClass = resources.configuration.javaClass
		
		// getInt ignores its argument for a static field, so passing the class works. Returns true
		// only when the instance value equals the constant.
		configurationClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configurationClass) == configurationClass.getField("semDesktopModeEnabled").getInt(resources.configuration)
	}
	catch(e : Exception)
	{
		false
	}
}

fun Application.isTablet() : Boolean
{
	// The boolean is resolved for the current configuration, so it can change after a
	// configuration change.
	return resources.getBoolean(ResourceMapper.isTablet)
}

fun Application.isLeanback() : Boolean
{
	return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) // Android TV
}
