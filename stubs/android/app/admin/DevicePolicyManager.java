/*
 * Compile-only declaration, not an implementation. DevicePolicyManager.setTouchMode() exists only
 * on the phone maker's platform; this file declares it, with the other members the app calls, so
 * that the app compiles. The build never turns it into a class: at run time the platform's class
 * serves, and setTouchMode() is missing there, which the app catches.
 */
package android.app.admin;

import android.content.ComponentName;

public class DevicePolicyManager {
	/**
	 * Always throws, where Android's method reports the camera-disabled policy.
	 */
	public boolean getCameraDisabled(ComponentName admin) { throw new RuntimeException("Stub!"); }

	/** Vendor-only: sets the touch panel's mode. */
	public void setTouchMode(int type, int mode) { throw new RuntimeException("Stub!"); }
}
