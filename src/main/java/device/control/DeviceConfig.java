/*
 * Holds static settings: an external storage path read once when the class loads, a package name
 * that can be reassigned, and two path arrays, the second of them empty.
 */
package device.control;

import android.os.Environment;

public abstract class DeviceConfig {

    public static final String storagePath = Environment.getExternalStorageDirectory().getPath();
    public static String packageName = "com.ys.ys_receiver";

    // Control nodes under /sys
    public static final String[] ledPaths = {
            "/sys/devices/misc_power_en.22/key",
            "/sys/class/display/HDMI/enable"
    };

    public static final String[] noPaths = {
    };

}
