// Stand-in devices (not the vendor's code): the USB-serial breathalyser Dingo B-02 (CP210x), by the
// lines the app's DingoDeviceController speaks, each ending in CR LF. While idle it reports $END
// every half second. $START: $WAIT, then ready to blow ($STANBY). A breath ([blow], fed by the
// test): $TRIGGER, $BREATH, $RESULT,<per mille>-. $RESET: back to idle.
package standin.devices

import java.util.Locale
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

class B02StandIn : LineDevice() {
    private val received = StringBuilder()
    @Volatile private var armed = false
    private var heartbeat: Timer? = null

    /** Switches the tester on: it reports $END while idle. */
    fun powerOn() {
        heartbeat = fixedRateTimer("B02", true, 0L, 500L) { if (!armed) line("\$END") }
    }

    fun powerOff() {
        heartbeat?.cancel()
    }

    private fun line(text: String) = send("$text\r\n".toByteArray(Charsets.US_ASCII))

    override fun fromHost(bytes: ByteArray) {
        received.append(String(bytes, Charsets.US_ASCII))
        var end = received.indexOf("\r\n")
        while (end >= 0) {
            val command = received.substring(0, end)
            received.delete(0, end + 2)
            when (command) {
                "\$START" -> {
                    armed = true
                    line("\$WAIT")
                    line("\$STANBY")
                }
                "\$RESET" -> armed = false
            }
            end = received.indexOf("\r\n")
        }
    }

    /** Someone blows a breath with this alcohol content (per mille); ignored unless a test runs. */
    fun blow(perMille: Double) {
        if (!armed) return
        line("\$TRIGGER")
        line("\$BREATH")
        line(String.format(Locale.ROOT, "\$RESULT,%.3f-", perMille))
        armed = false
    }
}
