package ai.numbereight.sdk;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The service interface for the SDK
 */
public interface INEService extends IInterface {
/**
 * These calls go through IInterface, so each one can throw RemoteException.
 */
public void start() throws RemoteException;
public void stop() throws RemoteException;
/**
   * Allow the service to restart itself when killed
   */
public void setRespawning(boolean set) throws RemoteException;
public boolean isRunning() throws RemoteException;
}
