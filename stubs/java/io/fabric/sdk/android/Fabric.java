// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric, not served by Maven Central):
// Fabric is never set up here, so it reports not initialized.
package io.fabric.sdk.android;

public class Fabric {
	public static boolean isInitialized() {
		return false;
	}
}
