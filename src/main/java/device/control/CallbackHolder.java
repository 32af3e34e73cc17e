/*
 * Keeps one DeviceCallback; each setCallback call replaces the stored one.
 */
package device.control;

import remote.DeviceCallback;

public class CallbackHolder {

    private DeviceCallback callback;

    public void setCallback(DeviceCallback controlCallback){
        this.callback = controlCallback;
    }

}
