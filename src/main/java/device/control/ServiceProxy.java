/*
 * Fetches the node paths for the green, red and white lights and the relay from an IRemoteService.
 * Each getter returns null when no service has been set, and also when the remote call throws
 * RemoteException, after printing its trace. LedController then writes nothing for that output.
 * setService replaces the service for every later call.
 */
package device.control;

import android.os.RemoteException;

import remote.IRemoteService;

public class ServiceProxy{

    private IRemoteService service;

    public String getGreenLedPath() {
        if (service == null) return null;
        try {
            return service.getGreenLedPath();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getRedLedPath() {
        if (service == null) return null;
        try {
            return service.getRedLedPath();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getRelayPath() {
        if (service == null) return null;
        try {
            return service.getRelayPath();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getWhiteLedPath() {
        if (service == null) return null;
        try {
            return service.getWhiteLedPath();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setService(IRemoteService service){
        this.service = service;
    }

}
