/*
 * Wraps an IHardwareService so callers can issue hardware calls without handling binding or remote
 * errors. setService must supply the service first. Until then, or after setService(null), every
 * call returns a neutral result (0, false, or no action) without contacting anything. A
 * RemoteException is printed and mapped to the same neutral result, so a 0 or false here can mean
 * unbound, failed, or a real answer from the service.
 */
package device.control;

import android.os.RemoteException;

import remote.IHardwareService;

public class HardwareProxy {

    private IHardwareService service;

    public int getLevel() {
        if (service == null) return 0;
        try {
            return service.getLevel();
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean setPower(boolean power) {
        if (service == null) return false;
        try {
            return service.setPower(power);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void release() {
        if (service == null) return;
        try {
            service.release();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean setMode(String mode) {
        if (service == null) return false;
        try {
            return service.setMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the service used by every later call; passing null makes all calls return their
     * neutral results again.
     */
    public void setService(IHardwareService service){
        this.service = service;
    }

    public boolean setMute(boolean mute) {
        if (service == null) return false;
        try {
            return service.setMute(mute);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setPowerSave(boolean power) {
        if (service == null) return false;
        try {
            return service.setPowerSave(power);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setDelay(long delay) {
        if (service == null) return false;
        try {
            return service.setDelay(delay);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

}
