// Stand-in for the terminal board vendor's sysfs writer (util.SysFileWriter), which no registry
// serves. Written from device.control.LedController's calls: writes the value to the node file.
package util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class SysFileWriter {
    private SysFileWriter() {
    }

    /** Replaces the node's content with the value; false (and a log line) when it can't be written. */
    public static boolean writeString(File file, String value) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.w("SysFileWriter", "write " + file + ": " + e.getMessage());
            return false;
        }
    }
}
