package util

import android.app.Activity
import android.content.Context
import app.util.findMenuItemByDestination
import app.util.hasMenusForFormFactor
import app.util.isLargeScreen
import app.util.isTvDevice
import tv.accedo.one.core.model.config.MenuItem
import tv.accedo.one.core.model.config.OneMenu
import utils.getDeviceCategory

/** The device type that menus are keyed by: "tv", "tablet" or "mobile". */
fun Context.deviceType(): String = getDeviceCategory()

/** The menus are valid when the device type has at least one menu. */
fun hasValidMenus(menu: OneMenu, deviceType: String): Boolean = menu.hasMenusForFormFactor(deviceType)

/** The menu item of this device's menus whose internal or page action leads to [key]. */
fun OneMenu.findMenuItemByKey(context: Context, key: String): MenuItem? = findMenuItemByDestination(context, key)

/** TVs and tablets, which show the top navigation bar. */
val Activity.isLargeDevice: Boolean
    get() = isLargeScreen(this)

/** A device driven by a remote control (a TV), where links can't be touched. */
fun Context.isRemoteControlDevice(): Boolean = isTvDevice

/** The drawable resource name of an illustration name ("update-required" -> "update_required"). */
fun String.toImageName(): String = trim().lowercase().replace('-', '_').replace(' ', '_')
