package net.welvabex.android.app;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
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
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.android.vending.billing.inapp.InAppProcessor;

import net.welvabex.android.app.intro.SingupStep3Activity;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.info.AlertInfo;
import net.welvabex.android.network.PaymentCheck;
import net.welvabex.android.network.SyncFriends;

/**
 * The host's part of running the app under Robolectric, as Android would do it: it launches the
 * launcher activity, keeps the task list, runs started services and opens started activities.
 */
public class AppHost {

	/**
	 * The app as the tests run it (robolectric.properties). Robolectric ends each test with onTerminate, but the main
	 * looper and the app's statics live on into the next test: the last test's chat connection would hand a late echo or
	 * message to the last test's screens, and a badge update (a chat message, a late SYST0022 answer) would reach the
	 * last test's window through the tab menus the app keeps in statics and have it measured in the next test's set-up,
	 * which has no ActivityThread yet (NPE).
	 */
	public static class App extends ToonTalkApp {
		@Override
		public void onTerminate() {
			Chatting.terminate();
			for (String menu : new String[] {"mTalkMenu", "mFriendMenu", "mRecommendMenu", "mShopMenu", "mSettingMenu"}) {
				ReflectionHelpers.setStaticField(ToontalkMain.class, menu, null);
			}
			super.onTerminate();
		}
	}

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
		DeviceRingtones.install();
		// A process has one Application; each test gets a new one, so drop the singletons keeping the last
		ReflectionHelpers.setStaticField(AlertInfo.class, "sInstaance", null);
		ReflectionHelpers.setStaticField(AlertInfo.class, "sSound", null);
		ReflectionHelpers.setStaticField(InAppProcessor.class, "sInstaance", null);
		ReflectionHelpers.setStaticField(PaymentCheck.class, "sInstaance", null);
		ReflectionHelpers.setStaticField(SyncFriends.class, "sInstaance", null);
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

	/** Hands the result of a finished activity to the one that started it for a result, as the system does. */
	public static void returnResult(Activity caller, Activity finished) throws Exception {
		ShadowActivity result = shadowOf(finished);
		shadowOf(caller).receiveResult(finished.getIntent(), result.getResultCode(), result.getResultIntent());
		settle();
	}

	/** Taps the view as a user would (android:onClick handlers included). */
	public static <A extends Activity> A click(A activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
		return activity;
	}

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Waits until one of the app's message dialogs shows and returns its text. */
	public static String dialogText(long timeoutMs) throws Exception {
		waitFor("a message dialog", timeoutMs, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	/** Waits for a message dialog and taps its OK button. */
	public static void confirm(long timeoutMs) throws Exception {
		dialogText(timeoutMs);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		settle();
	}

	/** The text of the last SMS the stand-in service sent to the number, as the phone network delivers it. */
	public static String lastSms(String phone) throws Exception {
		HttpURLConnection sms = (HttpURLConnection) new URL("http://msg.service.example/sms/" + phone.replaceFirst("^0", "")).openConnection();
		if (sms.getResponseCode() != 200) {
			throw new AssertionError("no SMS sent to " + phone);
		}
		Scanner text = new Scanner(sms.getInputStream(), "UTF-8").useDelimiter("\\A");
		return text.next();
	}

	/** Delivers an SMS as the phone does: an SMS_RECEIVED broadcast carrying a 3GPP SMS-DELIVER PDU (UCS-2 text). */
	public static void receiveSms(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replaceAll("\\D", "");
		String bcd = digits.length() % 2 == 0 ? digits : digits + "F";
		pdu.write(new byte[] {0x00, 0x04, (byte) digits.length(), (byte) 0x91});
		for (int i = 0; i < bcd.length(); i += 2) {
			pdu.write(Integer.parseInt("" + bcd.charAt(i + 1) + bcd.charAt(i), 16));
		}
		pdu.write(new byte[] {0x00, 0x08, 0x42, 0x10, 0x10, 0x21, 0x00, 0x00, 0x00});
		byte[] body = text.getBytes("UTF-16BE");
		pdu.write(body.length);
		pdu.write(body);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
		sms.putExtra("format", "3gpp");
		app().sendBroadcast(sms);
		settle();
	}

	/**
	 * Signs up a new user through the app's own screens, as a new install does: launcher, gate, start screen, step 1
	 * (phone, SMS code request), step 2 (the SMS with the code arrives), step 3 (terms agreed), step 4 (nickname),
	 * start-up notices closed, main tabs. Starts the stand-in servers if needed. The phone number is national, with the
	 * default +1 country; the stand-in keeps its users for the whole test run, and a number already signed up on this
	 * device logs its user in at step 2 (as the app does), so tests that need a new user give a new number. Returns the main tabs.
	 */
	public static Activity signUp(String phone, String nickname) throws Exception {
		standin.Servers.ensureRunning();
		Activity front = next(launch(), 20000);
		front = next(click(front, R.id.start_new_btn), 5000);
		type(front, R.id.step01_phone_edit, phone);
		click(front, R.id.step01_request_certification_btn);
		confirm(20000);
		front = next(front, 5000);
		receiveSms("+15550100", lastSms(phone));
		front = next(front, 20000);
		if (front instanceof SingupStep3Activity) {
			final Activity terms = front;
			waitFor("the terms", 20000, new Callable<Boolean>() {
				public Boolean call() {
					return terms.findViewById(R.id.step03_agree_btn).isClickable();
				}
			});
			click(terms, R.id.step03_terms_check);
			click(terms, R.id.step03_personal_check);
			front = next(click(terms, R.id.step03_agree_btn), 5000);
			type(front, R.id.step04_name_edit, nickname);
			click(front, R.id.step04_create_btn);
			confirm(20000);
			front = next(front, 20000);
		}
		if (front instanceof NoticeActivity) {
			front = next(click(front, R.id.popup_notice_close_all_btn), 5000);
		}
		return front;
	}
}
