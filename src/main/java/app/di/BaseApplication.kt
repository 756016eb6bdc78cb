package app.di

import app.device.AppConfig

/**
 * The base of OneApplication, which Hilt's generated Hilt_OneApplication extends.
 */
open class BaseApplication : AppConfig()
