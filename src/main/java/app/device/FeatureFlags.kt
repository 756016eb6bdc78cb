/*
 * A singleton of debug switches, each computed once when FeatureFlags is first accessed and then
 * fixed for the life of the process. Both helpers ignore the key they are given, so the property
 * names passed in have no effect on the values.
 */
package app.device

/**
 * Debug switches keyed by system property names. Reading the properties is disabled,
 * so every switch is off and [socketIoServerIp] is null.
 */
object FeatureFlags
{
	// Each val is read at object initialization, so changing the named property later would not
	// change it.
	val httpBodyLogs = getBooleanProperty("debug.a1.httpbodylogs")
	
	val itemTemplateLogs = getBooleanProperty("debug.a1.itemtemplatelogs")
	
	val allSchedulesLogs = getBooleanProperty("debug.a1.allscheduleslogs")
	
	val analyticsV2Logs = getBooleanProperty("debug.a1.analyticsv2logs")
	
	val akamaiPlayerEventLogs = getBooleanProperty("debug.a1.akamaiplayereventlogs")
	
	val streamDetailLogs = getBooleanProperty("debug.a1.streamdetaillogs")
	
	val bingeShortcuts = getBooleanProperty("debug.a1.bingeshortcuts")
	
	val upNextShortcuts = getBooleanProperty("debug.a1.upnextshortcuts")
	
	val playerRestartPlayback = getBooleanProperty("debug.a1.playerrestartplayback")
	
	val showPlayerKeyEvents = getBooleanProperty("debug.a1.showplayerkeyevents")
	
	val freewheelLongTimeouts = getBooleanProperty("debug.a1.freewheellongtimeouts")
	
	val enableSeekDuringAd = getBooleanProperty("debug.a1.enableseekduringad")
	
	// The only nullable flag; callers must handle null before using it as an address.
	val socketIoServerIp = getStringProperty("debug.a1.socketio.serverip")
	
	val socketIoRemoteLogger = getBooleanProperty("debug.a1.socketio.remotelogger")
	val contextInspector = getBooleanProperty("debug.a1.contextinspector")
	
	val ignoreForceUpdate = getBooleanProperty("debug.a1.ignoreforceupdate")
	val useV2MoreMenuSource = getBooleanProperty("debug.a1.usev2moremenusource")
	val blockIapCoreValidation = getBooleanProperty("debug.a1.blockiapcorevalidation")
	// Returns false for every key, including duplicates or unknown names.
	private fun getBooleanProperty(key : String) : Boolean
	{
		return false
	}
	
	// Returns null for any key, so every string flag is absent.
	private fun getStringProperty(key : String) : String?
	{
		return null
	}
}
