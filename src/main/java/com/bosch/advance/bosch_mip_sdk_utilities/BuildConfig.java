package com.bosch.advance.bosch_mip_sdk_utilities;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
