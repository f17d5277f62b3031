/*
 * Sends a push broadcast to the app while it is in the background and checks the toast, the
 * notification and the talk the notification opens. The topic id comes from Topic.generateID over
 * the user's own id and "u1002", so the opened talk can be matched against it. The payload is a
 * JSON string under the extra "ips". It holds the alert text, in which the sender comes before a
 * newline and the message after it, plus a badge count, an expression and the topic id. The test
 * polls the NotificationManager shadow until the notification with id 0x1004 is posted.
 */
package net.welvabex.android.app.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Vector;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.DeviceRingtones;
import net.welvabex.android.app.R;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.sketchbook.Topic;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** A push from the GCM stand-in shows a toast and a notification; tapping it opens the talk. */
	@Test
	public void pushShowsToastAndNotificationThatOpensTheTalk() throws Exception {
		Activity main = AppHost.signUp("2025557105", "Pushy");
		Vector<String> members = new Vector<String>();
		members.add(new MyInfo(main).getUserId());
		members.add("u1002");
		String topic = Topic.generateID(main, members);
		// The app is put in the background first, and the activity paused, before the push
		// arrives.
		AppHost.setFront(false);
		LockTest.instrumentation().callActivityOnPause(main);

		// The category is the app's package name, matching how GCM addresses a receive broadcast
		// to an app.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(main.getPackageName());
		push.putExtra("ips", new JSONObject().put("ips", new JSONObject().put("alert", "Joon\nHello there").put("badge", "2"))
				.put("expression", "bear_01").put("topicid", topic).toString());
		main.sendBroadcast(push);
		final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously, so it is polled for up to 10000 ms.
		AppHost.waitFor("the push notification", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(manager).getNotification(0x1004) != null;
			}
		});
		View toast = ShadowToast.getLatestToast().getView();
		// The alert's text before the newline is shown as the sender's name, and the text after it
		// as the message.
		assertEquals("Joon", ((TextView) toast.findViewById(R.id.push_view_sender_name)).getText());
		assertEquals("Hello there", ((TextView) toast.findViewById(R.id.push_view_send_message)).getText());
		Notification notification = shadowOf(manager).getNotification(0x1004);
		// The badge string "2" becomes the notification's number 2.
		assertEquals(2, notification.number);
		assertEquals(DeviceRingtones.URI, notification.sound);

		// Sending the notification's PendingIntent starts the talk, with the topic id and a
		// push_enable flag of "1".
		notification.contentIntent.send();
		Activity talk = AppHost.next(main, 5000);
		assertEquals(TalkActivity.class, talk.getClass());
		assertEquals(topic, talk.getIntent().getStringExtra("topic_id"));
		assertEquals("1", talk.getIntent().getStringExtra("push_enable"));
	}
}
