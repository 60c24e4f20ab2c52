/*
 * Static accessors returning the release version name and vendor id from BuildConfig.
 */
package io.smooch.core.utils;

import io.smooch.core.BuildConfig;

public final class VersionInfo
{

	/**
	 * Private so the class is never instantiated.
	 */
	private VersionInfo()
	{

	}

	public static String getVersion()
	{
		return BuildConfig.VERSION_NAME;
	}

	public static String getVendorId()
	{
		return BuildConfig.VENDOR_ID;
	}
}
