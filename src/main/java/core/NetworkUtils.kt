/*
 * Finds the device's first IPv4 address on an interface that is up and not a loopback. current
 * only forwards to getLocalIp, and SessionManager is another name for the same object.
 */
package core

import java.net.Inet4Address
import java.net.NetworkInterface

/** The device's own network address; null means the device is offline. */
object NetworkUtils {
    /** IPv4 address of the first interface that is up and not a loopback, or null. */
    @JvmStatic
    fun getLocalIp(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    } catch (e: Exception) {
        // Any exception from the interface scan yields null, the same result as finding no
        // address.
        null
    }

    /** Non-null while the device is online (its local address). */
    @JvmStatic
    fun current(): String? = getLocalIp()
}

typealias SessionManager = NetworkUtils
