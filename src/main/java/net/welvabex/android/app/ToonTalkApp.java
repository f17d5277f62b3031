/*
 * Keeps a static list of live Base activities, skipping duplicates, so their count can be read
 * app-wide.
 */
package net.welvabex.android.app;

import android.app.Application;

import java.util.Vector;

public class ToonTalkApp extends Application {
	protected static Vector<Base> activityList = new Vector<Base>();
	
	public static void addBase(Base base) {
		if(activityList.contains(base) == false) {
			activityList.add(base);
		}
	}

	/**
	 * Removing an activity that is not listed has no effect.
	 */
	public static void removeBase(Base base) {
		activityList.remove(base);
	}
	
	public static int getBaseCount() {
		return activityList.size();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
