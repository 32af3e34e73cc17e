package app.core

/** Non-null current() while the device is online. */
typealias SessionHolder = core.NetworkUtils
