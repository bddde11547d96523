/*
 * Compile-only declaration, not an implementation. IWindowManager.getHallICState() exists only on
 * the phone maker's platform, where it reads the smart cover's hall sensor; this file declares it so
 * that the app compiles. The build never turns it into a class: at run time the platform's
 * interface serves, and the call is missing there, which the app catches.
 */
package android.view;

public interface IWindowManager {
	int getHallICState() throws android.os.RemoteException;
}
