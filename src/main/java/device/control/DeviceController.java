/*
 * Turns the serial number that DeviceManager reports into the status line for the
 * unregistered-terminal screen, and asks for it again on every call.
 */
package device.control;

import device.DeviceManager;

/**
 * The terminal's status for the screen shown when the terminal is not registered (SNActivity): the
 * board's serial number, under which it is registered. Null while the board reports none.
 */
public class DeviceController {

    private final DeviceManager deviceManager;

    public DeviceController(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public String getStatusText() {
        String serial = deviceManager.getSerialNumber();
        // A null serial stays null; any other gets the prefix, so 123 gives "SN: 123".
        return serial == null ? null : "SN: " + serial;
    }

}
