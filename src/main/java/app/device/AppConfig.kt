/*
 * Application subclass that caches the device-type checks from DeviceDetectionKt in nullable
 * fields, computing them in onCreate and recomputing them on every configuration change. The
 * public properties return these cached values rather than checking again, so they read null until
 * onCreate has run. The samsungDesktopMode field is also updated between configuration changes by
 * a broadcast receiver registered in onCreate.
 */
package app.device

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import app.util.registerReceiverNotExported

open class AppConfig : Application()
{
	/**
	 * Every field stays null until onCreate fills it, and each is overwritten whenever the
	 * configuration changes.
	 */
	private var leanback : Boolean? = null
	private var leanbackNotFireTv : Boolean? = null
	private var tablet : Boolean? = null
	private var tabletNotAmazon : Boolean? = null
	private var phone : Boolean? = null
	private var amazonTablet : Boolean? = null
	private var fireTv : Boolean? = null
	private var legacyFireTv : Boolean? = null
	private var amazon : Boolean? = null
	private var desktopMode : Boolean? = null
	private var chromeArc : Boolean? = null
	private var samsungDesktopMode : Boolean? = null
	
	val isLeanback : Boolean?
		get() = leanback
	
	val isLeanbackNotFireTv : Boolean?
		get() = leanbackNotFireTv
	
	val isTablet : Boolean?
		get() = tablet
	
	val isTabletNotAmazon : Boolean?
		get() = tabletNotAmazon
	
	val isPhone : Boolean?
		get() = phone
	
	val isAmazonTablet : Boolean?
		get() = amazonTablet
	
	val isFireTv : Boolean?
		get() = fireTv
	
	val isLegacyFireTv : Boolean?
		get() = legacyFireTv
	
	val isAmazon : Boolean?
		get() = amazon
	
	val isDesktopMode : Boolean?
		get() = desktopMode
	
	val isChromeArc : Boolean?
		get() = chromeArc
	
	val isSamsungDesktopMode : Boolean?
		get() = samsungDesktopMode
	
	/**
	 * Rechecks everything because some checks depend on the current configuration, such as
	 * isPhone's smallestScreenWidthDp and the isTablet resource value.
	 */
	override fun onConfigurationChanged(newConfig : Configuration)
	{
		super.onConfigurationChanged(newConfig)
		leanback = isLeanback()
		leanbackNotFireTv = isLeanbackNotFireTv()
		tablet = isTablet()
		tabletNotAmazon = isTabletNotAmazon()
		phone = isPhone()
		amazonTablet = isAmazonTablet()
		fireTv = isFireTv()
		legacyFireTv = isLegacyFireTv()
		amazon = isAmazonDevice()
		desktopMode = isDesktopMode()
		chromeArc = isChromeArc()
		samsungDesktopMode = isSamsungDesktopMode()
	}
	
	override fun onCreate()
	{
		super.onCreate()
		// This list must match the one in onConfigurationChanged, or a flag would be computed at
		// startup but never refreshed.
		leanback = isLeanback()
		leanbackNotFireTv = isLeanbackNotFireTv()
		tablet = isTablet()
		tabletNotAmazon = isTabletNotAmazon()
		phone = isPhone()
		amazonTablet = isAmazonTablet()
		fireTv = isFireTv()
		legacyFireTv = isLegacyFireTv()
		amazon = isAmazonDevice()
		desktopMode = isDesktopMode()
		chromeArc = isChromeArc()
		samsungDesktopMode = isSamsungDesktopMode()
		
		// Samsung Desktop Mode listener
		val filter = IntentFilter()
		filter.addAction("android.app.action.ENTER_KNOX_DESKTOP_MODE")
		filter.addAction("android.app.action.EXIT_KNOX_DESKTOP_MODE")
		
		registerReceiverNotExported(
			object : BroadcastReceiver()
			{
				override fun onReceive(context : Context?, intent : Intent?)
				{
					// The filter holds only two actions, so the exit action, or a null intent,
					// sets false. The next configuration change overwrites this value with the
					// reflection check.
					samsungDesktopMode = intent?.action == "android.app.action.ENTER_KNOX_DESKTOP_MODE"
				}
			}, filter
		)
	}
}
