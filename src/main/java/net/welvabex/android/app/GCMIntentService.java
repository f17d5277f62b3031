/*
 * Receives GCM pushes and turns them into chat notifications. onMessage hands the extras Bundle to
 * mPushHandler, whose handleMessage calls onPush. onPush parses the JSON in the "ips" extra,
 * splits the alert into a title and a body and, when AlertInfo has push enabled, calls postPush.
 * Registration results go to the static handler set by registerHandler: what 0 on success, what 1
 * with the error id on errors. postPush skips the notification for the topic held in sTopicId and
 * reconnects Chatting when this app owns the top task.
 */
package net.welvabex.android.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Iterator;
import java.util.List;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.info.AlertInfo;
import net.welvabex.android.info.TalkInfo;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GCMIntentService extends GCMBaseIntentService {	
	public final static String PROJECT_ID = "210914343931";
	
	private final static int HANDLER_MESSAGE_CHAT = 0;
	
	/**
	 * Compared with each push's topic id in postPush; a matching push shows no notification. The
	 * default is empty, so only a push with an empty topicid matches it.
	 */
	public static String sTopicId = "";
	
	/**
	 * Set by registerHandler and shared across instances; while it is null, registration results
	 * are dropped.
	 */
	private static Handler sRegisterHandler;
	/**
	 * Bound to the looper of the thread that constructs the service, so onPush runs on that
	 * thread's looper after onMessage queues the Bundle.
	 */
	private Handler mPushHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_MESSAGE_CHAT:
					onPush(msg.obj);
					break;
			}
		}
	};
	
    public GCMIntentService() {
        this(PROJECT_ID);
    }
 
    public GCMIntentService(String project_id) {
        super(project_id);
    }
 
	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle b = intent.getExtras();
		Iterator<String> iterator = b.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			b.get(key).toString();
		}
		
		sendMessage(HANDLER_MESSAGE_CHAT, b);
	}
 
	@Override
	protected void onError(Context context, String errorId) {
		if(sRegisterHandler != null) {
			sRegisterHandler.sendMessage(sRegisterHandler.obtainMessage(1, errorId));
		}
	}
 
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if(sRegisterHandler != null) {
			sRegisterHandler.sendMessage(sRegisterHandler.obtainMessage(1, errorId));
		}		
		return super.onRecoverableError(context, errorId);
	}
 
	@Override   
	protected void onRegistered(Context context, String regId) {
		if(sRegisterHandler != null) {
			sRegisterHandler.sendMessage(sRegisterHandler.obtainMessage(0));
		}
	}
 
	@Override
	protected void onUnregistered(Context context, String regId) {}
	
	public static void registerHandler(Handler handler) {
		sRegisterHandler = handler;
	}
	
	/**
	 * Wraps obj in a pooled Message with the given what code and queues it on mPushHandler; onPush
	 * runs later, not within this call.
	 */
	private void sendMessage(int what, Object obj) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;		
				
		mPushHandler.sendMessage(message);
	}
	
	private void onPush(Object object) {
		try {
			Bundle bundle = (Bundle) object;			
			// The "ips" extra holds a JSON string whose top level carries "expression", "topicid"
			// and an "ips" object with "alert" and "badge".
			String ip = bundle.getString("ips");
			JSONObject json = new JSONObject(ip);
			JSONObject ips = JSONUtil.getSafeObject(json, "ips");
			String expression = JSONUtil.getSafeString(json, "expression");
			String topic_id = JSONUtil.getSafeString(json, "topicid");
			
			String alert = JSONUtil.getSafeString(ips, "alert");
			String badge = JSONUtil.getSafeString(ips, "badge");
			String title = "";
			String message = "";				
			// Example: "Hi\nline A\nline B" gives title "Hi" and message "line A\nline B"; a
			// single line gives only a title and an empty message.
			String[] alter = alert.split("\n");
			
			if(alter.length == 1) {
				title = alter[0];
			} else if(alter.length > 1) {
				title = alter[0];
				StringBuffer buffer = new StringBuffer();
				
				for(int i = 0; i < alter.length; i++) {
					if(i != 0) {
						if(i > 1) {
							buffer.append("\n");
						}
						buffer.append(alter[i]);
					}
				}
				
				message = buffer.toString();
			}
			
			AlertInfo alertInfo = AlertInfo.getInstance(this);
			if(alertInfo.getPushEnable() == true) {
				// Only JSONException is caught here, so a badge that is not an integer makes
				// parseInt throw NumberFormatException out of onPush.
				postPush(this, expression, title, message, Integer.parseInt(badge), topic_id);
			}		
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void postPush(Context context, String expression, String title, String message, int badge, String topicId) {		
		if(sTopicId.equals(topicId) == false) {
			TalkInfo.show(context, expression, title, message, badge, topicId);
		}
		
		if(GCMIntentService.isAppTopTask(context) == true) {
			Chatting.connect(context);
		}
	}
	
	/**
	 * Compares the package of the top activity in the most recent task with this app's package;
	 * get(0) expects getRunningTasks to return at least one entry.
	 */
	public static boolean isAppTopTask(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
		ActivityManager.RunningTaskInfo info = list.get(0);
		ComponentName name = info.topActivity;		
		return name.getPackageName().equals(context.getPackageName());
	}
}
