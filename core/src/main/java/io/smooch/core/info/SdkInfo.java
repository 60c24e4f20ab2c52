package io.smooch.core.info;

/**
 * Just SDK info.
 *
 */
public final class SdkInfo {

	/**
	 * Returns version of the SDK.
	 *
	 * @return Version of the SDK.
	 */
	public static String getVersion() {
		// Fixed literal, so the reported version changes only when edited here.
		return "5.1.0";
	}

	/**
	 * Returns the name of the SDK.
	 *
	 * @return Name of the SDK.
	 */
	public static String getName() { return "smooch"; }
}
