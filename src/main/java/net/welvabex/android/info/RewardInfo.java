/*
 * Collects reward notices from a JSON array into two process-wide message queues, one for alert
 * display and one for toast display, chosen by each entry's reward_delivery. setReward appends
 * formatted strings, the getters hand out the live vectors, and the remove methods empty them.
 * Messages therefore pile up across calls until a caller clears them after showing them.
 */
package net.welvabex.android.info;

import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardInfo {
	/**
	 * Static and shared by all callers. Vector synchronizes each single add or clear, but not a
	 * read followed by a clear.
	 */
	private static Vector<String> sAlertDatas  = new Vector<String>();
	private static Vector<String> sToastDatas = new Vector<String>();
	
	public static void setReward(JSONArray reward) {
		try {
			int count = reward.length();
			
			for (int i = 0; i < count; i++) {
				// A JSONException here stops the loop. Messages already added from earlier entries
				// stay queued.
				JSONObject object = reward.getJSONObject(i);
				String reward_delivery = JSONUtil.getSafeString(object, "reward_delivery");
				
				// ALERT 일때
				if ("ALERT".equals(reward_delivery)) {
					// Alert text puts each item on its own row; toast text below joins items with
					// spaces.
					String message = makeMessage(object, "\n");
					// makeMessage returns null for a malformed entry, so only that entry is
					// skipped and the loop goes on.
					if (message != null) {
						sAlertDatas.addElement(message);
					}
				} else if ("TOAST".equals(reward_delivery)) {
					// TOAST 일때만
					String message = makeMessage(object, " ");
					if (message != null) {
						sToastDatas.addElement(message);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void removeAlertData() {
		sAlertDatas.removeAllElements();
	}
	
	public static void removeToastData() {
		sToastDatas.removeAllElements();
	}
	
	/**
	 * ALERT 메시지 데이터 리턴
	 * @return
	 */
	public static Vector<String> getAlertDatas() {
		return sAlertDatas;
	}
	
	/**
	 * TOAST 메시지 데이터 리턴
	 * @return
	 */
	public static Vector<String> getToastDatas() {
		return sToastDatas;
	}
	
	/**
	 * Example with division "\n", reward_message "Bonus" and items {Ink, 10} and {Cash, 5}: the
	 * result is "Bonus\n ※ Ink x 10\n ※ Cash x 5". The separator follows the message and sits
	 * between items, but not after the last one. An empty list leaves just the message and one
	 * separator.
	 */
	private static String makeMessage(JSONObject reward_object, String division) {
		StringBuffer value = new StringBuffer();
		JSONObject object = reward_object;
		
		try {
			value.append(object.getString("reward_message"));
			value.append(division);
			
			// reward_list
			JSONArray reward_list = object.getJSONArray("reward_list");
			
			int listCount = reward_list.length();
			
			for (int j = 0; j < listCount; j++) {
				JSONObject listObject = reward_list.getJSONObject(j);
				
				value.append(" ※ ");
				value.append(listObject.getString("reward_name"));
				value.append(" x ");
				value.append(listObject.getString("reward_volume"));
				
				if (j != listCount -1) {
					// 구분자 추가
					value.append(division);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return value.toString();
	}
}
