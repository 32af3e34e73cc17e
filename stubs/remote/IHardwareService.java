// Stand-in for the terminal board's vendor service interface (remote.*, AIDL of the board's
// receiver app), which no registry serves. Written from device.control.HardwareProxy's calls; no
// code of the app hands HardwareProxy a service, so nothing implements it.
package remote;

import android.os.RemoteException;

public interface IHardwareService {
    int getLevel() throws RemoteException;

    boolean setPower(boolean power) throws RemoteException;

    void release() throws RemoteException;

    boolean setMode(String mode) throws RemoteException;

    boolean setMute(boolean mute) throws RemoteException;

    boolean setPowerSave(boolean power) throws RemoteException;

    boolean setDelay(long delay) throws RemoteException;
}
