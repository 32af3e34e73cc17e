// Stand-in for the terminal board's vendor service interface (remote.*, AIDL of the board's
// receiver app), which no registry serves. Written from device.control.ServiceProxy's calls: the
// sysfs node paths of the board's lights and relay. device.DeviceManager implements it.
package remote;

import android.os.RemoteException;

public interface IRemoteService {
    String getGreenLedPath() throws RemoteException;

    String getRedLedPath() throws RemoteException;

    String getRelayPath() throws RemoteException;

    String getWhiteLedPath() throws RemoteException;
}
