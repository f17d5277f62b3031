package net.welvabex.android.app;

import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of running the app under Robolectric, as Android would do it: it launches the
 * launcher activity, keeps the task list, runs started services and opens started activities.
 */
public class AppHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Puts the app's task in front, or another app's. */
	public static void setFront(boolean appInFront) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = appInFront ? new ComponentName(app(), "front") : new ComponentName("com.android.launcher", "Home");
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Starts the activity that the manifest declares MAIN/LAUNCHER. */
	public static Activity launch() throws Exception {
		setFront(true);
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller.get();
	}

	/** Runs the main looper and the started services until nothing is left to do now. */
	public static void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			runService(service);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	static void runService(Intent intent) throws Exception {
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Waits, running the app, until the condition holds; fails after the timeout. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			settle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the activity starts another one and opens it. */
	public static Activity next(Activity from, long timeoutMs) throws Exception {
		final ShadowActivity shadow = shadowOf(from);
		final Intent[] started = new Intent[1];
		waitFor("an activity started from " + from.getClass().getSimpleName(), timeoutMs, new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadow.getNextStartedActivity();
				if (started[0] == null) {
					started[0] = shadowOf(app()).getNextStartedActivity();
				}
				return started[0] != null;
			}
		});
		return start(started[0]);
	}
}
