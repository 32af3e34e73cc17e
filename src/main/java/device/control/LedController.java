/*
 * Turns red, green and white lights and a relay on or off by writing "1" or "0" to sysfs nodes.
 * getInstance keeps one shared controller, whose constructor reads ro.build.description to detect
 * the chip, and each chip has a fixed node path for each output. Once init supplies a ServiceProxy
 * and an SDK level above 6, the paths come from that service instead. The show* methods only
 * record which light is wanted. refresh then sets all three lights, on for the chosen one and off
 * for the others.
 */
package device.control;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;

import util.SysFileWriter;

public class LedController {

    /**
     * The one shared controller, created on the first getInstance call.
     */
    private static LedController instance;

    private Context context;

    /**
     * Chip flags fixed in the constructor. The setters test them in the order rk3288, rk3368,
     * rk3399, msm8953, rk3566, so the first true flag picks the path.
     */
    private boolean rk3288;
    private boolean rk3399;
    private boolean rk3368;
    private boolean msm8953;
    private boolean rk3566;

    /**
     * Never changed in this class, so only sdkLevel decides whether service-supplied paths are
     * used.
     */
    private boolean useSdkLevel = true;
    /**
     * Zero until init runs, so before init every setter uses the chip-specific fixed paths.
     */
    private int sdkLevel;

    /**
     * Null until init. When sdkLevel is above 6 the setters call it, so init must pass a non-null
     * proxy with such a level or the setters throw NullPointerException.
     */
    private ServiceProxy pathProvider;
    private CallbackHolder callback;

    // The light that the next refresh() shows; the show* methods only choose it.
    private enum Light { PASSING, READY, FAILED }

    /**
     * Starts as READY, so a refresh before any show* call lights green.
     */
    private Light light = Light.READY;

    private LedController(Context context) {
        this.context = context;
        // Each detection call reads the system property again, so the description is looked up
        // five times while the object is built.
        this.rk3288 = this.isRk3288();
        this.rk3399 = this.isRk3399();
        this.rk3368 = this.isRk3368();
        this.msm8953 = this.isMsm8953();
        this.rk3566 = this.isRk3566();
    }

    /**
     * Synchronized so concurrent first calls still create a single instance; the context passed on
     * any later call is ignored.
     */
    public static synchronized LedController getInstance(Context context) {
        if (instance == null)
            instance = new LedController(context);
        return instance;
    }

    /**
     * Takes the first 8 characters of ro.build.description, e.g. "rk3288-userdebug" gives
     * "rk3288-u". A shorter value is taken whole, and the empty string returned when the lookup
     * fails matches no chip.
     */
    private String getBoardPrefix() {
        String description = this.getSystemProperty("ro.build.description");
        return description.substring(0, Math.min(8, description.length()));
    }

    // Chip detection methods
    private boolean isMsm8953() {
        // msm8953 is 7 characters, so it matches only when it starts at position 0 or 1 of the
        // 8-character prefix.
        return this.getBoardPrefix().contains("msm8953");
    }

    private boolean isRk3288() {
        return this.getBoardPrefix().contains("rk3288");
    }

    private boolean isRk3368() {
        return this.getBoardPrefix().contains("rk3368");
    }

    private boolean isRk3399() {
        return this.getBoardPrefix().contains("rk3399");
    }

    private boolean isRk3566() {
        return this.getBoardPrefix().contains("rk3566");
    }

    // LED control methods
    public void setRedLedOff() {
        // Example: after init with sdkLevel 7 the write goes to the service path. With 6 or less,
        // or before init, the chip flags pick a fixed node, and if no flag is set nothing is
        // written.
        if (useSdkLevel && this.sdkLevel > 6) {
            // The provider returns null when unbound or after a remote error; nothing is written
            // then.
            writeNode(pathProvider.getRedLedPath(), "0");
        } else if (rk3288) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/red_led"), "0");
        } else if (rk3368) {
            // rk3368 and rk3399 share the misc_power_en nodes, as rk3288 and msm8953 share the
            // custom_class nodes.
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/r_led"), "0");
        } else if (rk3399) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/r_led"), "0");
        } else if (msm8953) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/red_led"), "0");
        } else if (rk3566) {
            SysFileWriter.writeString(new File("/sys/devices/virtual/custom_class/custom_dev/red_led"), "0");
        }
    }

    public void setGreenLedOff() {
        if (useSdkLevel && this.sdkLevel > 6) {
            writeNode(pathProvider.getGreenLedPath(), "0");
        } else if (rk3288) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/green_led"), "0");
        } else if (rk3368) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/g_led"), "0");
        } else if (rk3399) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/g_led"), "0");
        } else if (msm8953) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/green_led"), "0");
        } else if (rk3566) {
            SysFileWriter.writeString(new File("/sys/devices/virtual/custom_class/custom_dev/green_led"), "0");
        }
    }

    public void setWhiteLedOff() {
        if (useSdkLevel && this.sdkLevel > 6) {
            writeNode(pathProvider.getWhiteLedPath(), "0");
        } else if (rk3288) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/white_led"), "0");
        } else if (rk3368) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/w_led"), "0");
        } else if (rk3399) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/w_led"), "0");
        } else if (msm8953) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/white_led"), "0");
        } else if (rk3566) {
            SysFileWriter.writeString(new File("/sys/devices/virtual/custom_class/custom_dev/white_led"), "0");
        }
    }

    public void setRelayOff() {
        if (useSdkLevel && this.sdkLevel > 6) {
            writeNode(pathProvider.getRelayPath(), "0");
        } else if (rk3288) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/relay"), "0");
        } else if (rk3368) {
            // On the misc_power_en boards the relay node is named rtl_ctl rather than relay.
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/rtl_ctl"), "0");
        } else if (rk3399) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/rtl_ctl"), "0");
        } else if (msm8953) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/relay"), "0");
        } else if (rk3566) {
            SysFileWriter.writeString(new File("/sys/devices/virtual/custom_class/custom_dev/relay"), "0");
        }
    }

    /**
     * Mirrors setRedLedOff with the value "1". The two must keep the same paths, or on and off
     * would reach different nodes.
     */
    public void setRedLedOn() {
        if (useSdkLevel && this.sdkLevel > 6) {
            writeNode(pathProvider.getRedLedPath(), "1");
        } else if (rk3288) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/red_led"), "1");
        } else if (rk3368) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/r_led"), "1");
        } else if (rk3399) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/r_led"), "1");
        } else if (msm8953) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/red_led"), "1");
        } else if (rk3566) {
            SysFileWriter.writeString(new File("/sys/devices/virtual/custom_class/custom_dev/red_led"), "1");
        }
    }

    public void setGreenLedOn() {
        if (useSdkLevel && this.sdkLevel > 6) {
            writeNode(pathProvider.getGreenLedPath(), "1");
        } else if (rk3288) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/green_led"), "1");
        } else if (rk3368) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/g_led"), "1");
        } else if (rk3399) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/g_led"), "1");
        } else if (msm8953) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/green_led"), "1");
        } else if (rk3566) {
            SysFileWriter.writeString(new File("/sys/devices/virtual/custom_class/custom_dev/green_led"), "1");
        }
    }

    public void setWhiteLedOn() {
        if (useSdkLevel && this.sdkLevel > 6) {
            writeNode(pathProvider.getWhiteLedPath(), "1");
        } else if (rk3288) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/white_led"), "1");
        } else if (rk3368) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/w_led"), "1");
        } else if (rk3399) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/w_led"), "1");
        } else if (msm8953) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/white_led"), "1");
        } else if (rk3566) {
            SysFileWriter.writeString(new File("/sys/devices/virtual/custom_class/custom_dev/white_led"), "1");
        }
    }

    public void setRelayOn() {
        if (useSdkLevel && this.sdkLevel > 6) {
            writeNode(pathProvider.getRelayPath(), "1");
        } else if (rk3288) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/relay"), "1");
        } else if (rk3368) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/rtl_ctl"), "1");
        } else if (rk3399) {
            SysFileWriter.writeString(new File("/sys/devices/platform/misc_power_en/rtl_ctl"), "1");
        } else if (msm8953) {
            SysFileWriter.writeString(new File("/sys/class/custom_class/custom_dev/relay"), "1");
        } else if (rk3566) {
            SysFileWriter.writeString(new File("/sys/devices/virtual/custom_class/custom_dev/relay"), "1");
        }
    }

    /**
     * Only records the choice; nothing on the device changes until refresh runs.
     */
    public void showPassing() {
        light = Light.PASSING;
    }

    public void showReady() {
        light = Light.READY;
    }

    public void showFailed() {
        light = Light.FAILED;
    }

    /**
     * Lights the chosen light alone: white while a test is passing, green when ready or passed,
     * red when failed.
     */
    public void refresh() {
        // Every light is written on each call, so a light left on by an earlier choice is switched
        // off in the same pass, in the order white, green, red.
        if (light == Light.PASSING) setWhiteLedOn(); else setWhiteLedOff();
        if (light == Light.READY) setGreenLedOn(); else setGreenLedOff();
        if (light == Light.FAILED) setRedLedOn(); else setRedLedOff();
    }

    /**
     * Turns the red (failure) light off.
     */
    public void clearAlarm() {
        // Leaves the recorded choice alone, so a later refresh with FAILED still chosen turns red
        // back on.
        setRedLedOff();
    }

    /**
     * Used only by the service-path branches; the fixed chip paths call SysFileWriter directly.
     */
    private static void writeNode(String path, String value) {
        if (path != null) SysFileWriter.writeString(new File(path), value);
    }

    /**
     * Reaches android.os.SystemProperties.get(String) through reflection. Because that method is
     * static, the object passed to invoke is ignored. Any exception, such as the class or method
     * not being found, leaves the result as the empty string.
     */
    public String getSystemProperty(String key) {
        String ret = "";
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getDeclaredMethod("get", String.class);
            ret = (String) method.invoke(clz, key);
        } catch (Exception e) {
            // Property not available
        }
        return ret;
    }

    /**
     * Later calls replace the provider, level and holder for all setters. For example, init(proxy,
     * 7, holder) moves every setter onto the service's paths on the next call.
     */
    public void init(ServiceProxy pathProvider, int sdkLevel, CallbackHolder callback) {
        this.pathProvider = pathProvider;
        this.callback = callback;
        this.sdkLevel = sdkLevel;
    }

}
