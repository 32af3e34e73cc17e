// Stand-in devices (not the vendor's code): the USB breathalyser Dingo E-200 (STM32 bulk
// endpoints), a SENTECH tester on a USB line.
package standin.devices

class E200StandIn : LineDevice() {
    val tester = SentechTester { send(it.toByteArray(Charsets.US_ASCII)) }

    override fun fromHost(bytes: ByteArray) = tester.fromHost(String(bytes, Charsets.US_ASCII))
}
