// Stand-in devices (not the vendor's code): a breathalyser of the SENTECH family (the USB E-200 and
// the BLE testers), by the ASCII lines the app's DingoUsbDevice and DingoDevice speak. Each line
// ends in CR LF. $STARTSENTECH: warm up ($WA), then ready to blow ($ST). A breath ([blow], fed by
// the test): flow seen ($TR), breath done ($BR), result ($R:x.xxx). $STOPSENTECH: idle ($EN).
package standin.devices

import java.util.Locale

class SentechTester(private val out: (String) -> Unit) {
    private val received = StringBuilder()
    private var armed = false

    /** Text the app sent. */
    fun fromHost(text: String) {
        received.append(text)
        var end = received.indexOf("\r\n")
        while (end >= 0) {
            val line = received.substring(0, end)
            received.delete(0, end + 2)
            when (line) {
                "\$STARTSENTECH" -> {
                    armed = true
                    out("\$WA\r\n")
                    out("\$ST\r\n")
                }
                "\$STOPSENTECH" -> {
                    armed = false
                    out("\$EN\r\n")
                }
            }
            end = received.indexOf("\r\n")
        }
    }

    /** The tester is on and idle. */
    fun ready() = out("\$EN\r\n")

    /** Someone blows a breath with this alcohol content (per mille); ignored unless a test runs. */
    fun blow(perMille: Double) {
        if (!armed) return
        armed = false
        out("\$TR\r\n")
        out("\$BR\r\n")
        out(String.format(Locale.ROOT, "\$R:%.3f\r\n", perMille))
    }
}
