/*
 * Logging helpers under one tag. The LOG methods prefix the caller's source file and line. The
 * enableLog variants are gated by a second flag that is off, so they log nothing. LOG takes its
 * own flag from the caller.
 */
package net.welvabex.android.util;

import android.util.Log;

public class LogUtil {
	private static final boolean DEBUG = true;
	private static final boolean ENABLE_DEBUG = false;
	private static final String TAG = "ToonTalk";
	
	/**
	 * Frame 0 of a fresh stack trace is this method and frame 1 is its caller, so the message
	 * reads "Caller.java[n] : message". A caller that goes through enableLogE gets enableLogE's
	 * own position instead.
	 */
	public static void LOGE(String errorMessage) {
		if (DEBUG) {
			String fileName = new Throwable().getStackTrace()[1].getFileName();
			String lineNum = String.valueOf(new Throwable().getStackTrace()[1].getLineNumber());
			
			Log.e(TAG, fileName + "[" + lineNum + "] : " + errorMessage);
		}
	}
	
	public static void LOGV(String errorMessage) {
		if (DEBUG) {
			String fileName = new Throwable().getStackTrace()[1].getFileName();
			String lineNum = String.valueOf(new Throwable().getStackTrace()[1].getLineNumber());
			
			Log.v(TAG, fileName + "[" + lineNum + "] : " + errorMessage);
		}
	}
	
	public static void LOGI(String errorMessage) {
		if (DEBUG) {
			String fileName = new Throwable().getStackTrace()[1].getFileName();
			String lineNum = String.valueOf(new Throwable().getStackTrace()[1].getLineNumber());
			
			Log.i(TAG, fileName + "[" + lineNum + "] : " + errorMessage);
		}
	}
    
    public static void enableLogE(String errorMessage) {
        if (ENABLE_DEBUG) LOGE(errorMessage);
    }
    
    public static void enableLogV(String errorMessage) {
    	if (ENABLE_DEBUG) LOGV(errorMessage);
    }
    
    public static void enableLogI(String errorMessage) {
    	if (ENABLE_DEBUG) LOGI(errorMessage);
    }
    
	/**
	 * Unlike the other methods, this logs unconditionally, without checking DEBUG.
	 */
	public static void LOGLINE() {
		Log.i(TAG, "=======================================================");
	}
	
	public static void LOGPoint(String name) {
		LOGLINE();
		LOGI(name);
		LOGLINE();
	}
	
	/**
	 * Logs at error level whenever isLog is true, with no caller prefix. Callers pass flags such
	 * as the Debugging log switches.
	 */
	public static void LOG(boolean isLog, String log){
		if (isLog) {
			Log.e(TAG, log);
		}
	}
	
}
