/*
 * Build-time switches for server, logging and feature behaviour. They are static final constants,
 * so changing one takes effect only after a rebuild.
 */
package net.welvabex.android.util;

public class Debugging {
	public static final boolean IS_TEST_VERSION = false;

	public static final boolean IS_CASH_ENABLE = false;
	public static final boolean IS_TUTORIAL_ENABLE = true;
	
	public static final boolean IS_INAPP_TEST = false;
	public static final boolean IS_REAL_SERVER = true;
	public static final boolean IS_FACEBOOK_ENABLE = false;
	
	/**
	 * Set the No Network Log
	 */
	public static final boolean IS_NETWORK_LOG = false;
	
	/**
	 * Set the No Push Log
	 */
	public final static boolean IS_PUSH_LOG = false;
}
