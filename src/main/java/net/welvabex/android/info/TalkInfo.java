/*
 * Shows an incoming chat message twice at once: as a custom toast and as a status-bar notification
 * whose tap opens the talk screen for that topic. show() drives both. The notification's launch
 * intent is built from the topic's receiver list, with the current user placed first. hide()
 * clears the notifications again.
 */
package net.welvabex.android.info;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.app.widget.PushView;
import net.welvabex.android.sketchbook.Topic;

public class TalkInfo {
	/**
	 * Used both as the notification id and as the PendingIntent request code, so only one chat
	 * notification and one pending launch intent exist at a time.
	 */
	private static final int TT_NOTICE_ID = 0x1004;

	/**
	 * One toast shared by all calls. It is created with the first context passed in and then
	 * reused, with each call swapping in a new view.
	 */
	private static Toast mToast;
	
	public static void show(Context context, String expression, String sender,
			String contents, int badge, String topic_id) {
		showToast(context, expression, sender, contents);
		showNotification(context, badge, sender, contents, topic_id);
	}

	// 푸시 토스트
	private static void showToast(Context context, String expression, String sender, String contents) {
		if (mToast == null) {
			mToast = new Toast(context);
		}

		PushView view = new PushView(context);
		view.setElementKey(expression);
		view.setSender(sender);
		view.setMessage(contents);
		
		mToast.setView(view);
		// Placed at the top centre, offset 150 pixels down.
		mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.show();
	}

	// 노티피케이션
	private static void showNotification(Context context, int badge,
			String sender, String contents, String topic_id) {
		AlertInfo info = AlertInfo.getInstance(context);
		Notification notification = new Notification();
		
		// Vibration and sound are added only when alerts are enabled in AlertInfo; otherwise the
		// default flags are cleared.
		if (info.getAlerEnable()) {
			// 알림 설정이 사용 상태
			if (info.getVibrateEnable()) {
				// 진동 설정
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (info.getSoundEnable()) {
				// 사운드 설정
				notification.sound = info.getSound().uri;
			}
		} else {
			// 알림 설정이 해제인 경우
			notification.defaults &= ~Notification.DEFAULT_ALL;
		}
		
		// The notification dismisses itself when tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.noti_icon;
		notification.number = badge;
		notification.tickerText = contents;
		notification.when = System.currentTimeMillis();

		Intent contentsIntent = makeIntent(context, topic_id);
		// FLAG_UPDATE_CURRENT with the fixed request code replaces the extras of a pending intent
		// still held, so a tap opens the most recent topic.
		PendingIntent notificationIntent = PendingIntent.getActivity(context,
				TT_NOTICE_ID, contentsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, sender, contents,
				notificationIntent);
		
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// 새로운 메시지가 오면 기존 메시지는 자동 삭제
		manager.notify(TT_NOTICE_ID, notification);
	}

	// 인탠트
	private static Intent makeIntent(Context context, String topic_id) {
		MyInfo info = new MyInfo(context);
		Intent intent = new Intent(context, TalkActivity.class);

		// NEW_TASK allows the start from a non-activity context, and CLEAR_TOP with SINGLE_TOP
		// reuses an existing TalkActivity instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Extra Data 설정
		// 본인 정보는 목록 맨 앞에 둔다
		Topic topic = new Topic(context, topic_id, info.getUserId());
		ArrayList<String> user_idList = new ArrayList<String>();
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> accountList = new ArrayList<String>();
		ArrayList<String> expression_idList = new ArrayList<String>();
		
		// The four lists stay parallel by index. Example: receivers A, self, B give user_id [self,
		// A, B], and the name, account and expression lists follow the same order.
		for (Topic.Receiver receiver : topic.getStatus().receivers) {
			if (receiver.identifier.equals(info.getUserId())) {
				user_idList.add(0, receiver.identifier);
				nameList.add(0, receiver.nickname);
				accountList.add(0, receiver.account);
				expression_idList.add(0, receiver.expression);
			} else {
				user_idList.add(receiver.identifier);
				nameList.add(receiver.nickname);
				accountList.add(receiver.account);
				expression_idList.add(receiver.expression);
			}
		}
		// push_enable is added only when Base.isAppTopTask returns false; otherwise the extra is
		// absent.
		if (!Base.isAppTopTask(context)) {
			intent.putExtra("push_enable", "1");
		}
		
		intent.putExtra("topic_id", topic_id);
		intent.putStringArrayListExtra("user_id", user_idList);
		intent.putStringArrayListExtra("name", nameList);
		intent.putStringArrayListExtra("account", accountList);
		intent.putStringArrayListExtra("expression_id", expression_idList);
		
		return intent;
	}

	public static void hide(Context context) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, not only the chat one.
		manager.cancelAll();
	}

}
