/*
 * Compile-only declaration, not an implementation. Camera.isRunning() exists only on the phone
 * maker's platform; this file declares it, with the other Camera members the app calls, so that
 * the app compiles. The build never turns it into a class: at run time the platform's Camera (on
 * Robolectric, android-all's) serves, and isRunning() is missing there, which the app catches.
 */
package android.hardware;

public class Camera {
	/**
	 * Throws here, unlike Android's Camera.open(), which opens the first back-facing camera or
	 * gives null when there is none.
	 */
	public static Camera open() { throw new RuntimeException("Stub!"); }

	/** Vendor-only: nonzero low four bits mean another client holds the camera. */
	public static int isRunning() { throw new RuntimeException("Stub!"); }

	public final void release() { throw new RuntimeException("Stub!"); }

	public Parameters getParameters() { throw new RuntimeException("Stub!"); }

	public void setParameters(Parameters params) { throw new RuntimeException("Stub!"); }

	public class Parameters {
		public static final String FLASH_MODE_OFF = "off";
		public static final String FLASH_MODE_TORCH = "torch";

		public void set(String key, String value) { throw new RuntimeException("Stub!"); }

		public String getFlashMode() { throw new RuntimeException("Stub!"); }

		public void setFlashMode(String value) { throw new RuntimeException("Stub!"); }
	}
}
