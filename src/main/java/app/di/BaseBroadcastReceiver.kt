package app.di

import android.content.BroadcastReceiver

/**
 * The base of the app's manifest receivers. Hilt's generated Hilt_<Receiver> extends it and injects
 * the receiver in onReceive, so a receiver calls super.onReceive before using injected fields.
 */
abstract class BaseBroadcastReceiver : BroadcastReceiver()
