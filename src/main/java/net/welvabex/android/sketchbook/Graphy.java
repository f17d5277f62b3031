/*
 * Collects a sequence of messages into one graphy with a shared background and creation stamp, and
 * round-trips it through JSON with a version tag. addMessage is the gate: it applies ordering,
 * teller, background and story-length rules against the messages already held, and either appends
 * the new message or hands it back. Accepted messages also fix the background and created values
 * the first time those values are seen.
 */
package net.welvabex.android.sketchbook;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Graphy {
	public enum Style {
		CUT(1),
		TAG(2);

		public int value;
		Style() {}
		Style(int value) {
			this.value = value;
		}
	}
	private LinkedList<Message> messages = new LinkedList<Message>();
	private String 	background = "";

	private String 	created = "";
	private static final String	version = "1.1.0";
	/**
	 * Both limits are measured with String.length(), in UTF-16 characters, by addMessage.
	 */
	public static final int	LimitSingleWords = 50;
	public static final int	LimitTotalWords = 100;
	
	/**
	 * addMessage sets exactly one field: current when the message was appended, remain when it was
	 * refused and the list is unchanged.
	 */
	public static class Result {
		Message current;
		Message remain;
	}
	
	public static String getVersion() {
		return version;
	}	
	public Graphy() {}
	
	public Graphy(JSONObject jsonObject) {
		formJSONObject(jsonObject);
	}
	
	public LinkedList<Message> getMessages() {
		return messages;
	}
	
	public String getBackground() {
		return background;
	}
	
	public void setBackground(String background) {
		this.background = background;
	}
	
	public String getCreated() {
		return created;
	}
	
	
	
	/**
	 * Refusal never throws; every rule returns early with the message in remain, so rules are
	 * applied in order and the first failure wins.
	 */
	public Result addMessage(Message message) {
		Result result = new Result();
		Vector<String> quartet = new Vector<String>();
		Iterator<Message> iter;
		
		// Builds the distinct non-null tellers of existing messages only. The new message's teller
		// is not counted, so once four distinct tellers are present any further message is
		// refused.
		for (iter = messages.iterator(); iter.hasNext();) {
			Message msg = iter.next();
			Boolean find = false;
			if (msg.teller != null) {
				for (String String : quartet) {
					if (String.equals(msg.teller)) {
						find = true;
						break;
					}
				}
				if (!find)
					quartet.add(msg.teller);
			}
		};
		
		int N = quartet.size();

		
		// BEGIN ---------------------------------------
		// [규칙]
		// 1. 액션이 있는 메시지는 첫 컷으로만 올 수 있다.
		// 2. 분위기 태그 메시지는 첫 컷으로만 올 수 있다.
		// 3. 첫 컷이 아니면 한 메시지의 스토리는 LimitSingleWords 자를 넘을 수 없다.
		// 4. 태그나 액션 메시지 뒤에는 더 이상 추가할 수 없다.
		// 4-1. 같은 화자는 데이터가 없고 표정, 말풍선이 같으며 양쪽 모두 스토리가 있을 때만 이어 붙일 수 있다.
		if (messages.size() > 0) {
		    // 1
		    if (message.action.length() > 0) {
				result.remain = message;
		        return result;
		    }
		    // 2
		    if (message.style.equals(Message.Tag)) {
				result.remain = message;
		        return result;
		    }
		    // 3
		    if (message.story.length() > LimitSingleWords) {
				result.remain = message;
		        return result;
		    }
		}
		// 4
		for (iter = messages.iterator(); iter.hasNext(); ) {
			Message msg = iter.next();
			if (msg.style.equals(Message.Tag)) {
				result.remain = message;
				return result;
			}
			if (msg.action.length() > 0) {
				result.remain = message;
				return result;
			}
			// 4-1
			if (msg.teller.equals(message.teller)) {
				if (message.data != null) {
					result.remain = message;
					return result;
				}
				if (!message.expression.equals(msg.expression)) {
					result.remain = message;
					return result;
				}
				if (!message.balloon.equals(msg.balloon)) {
					result.remain = message;
					return result;
				}
				if (msg.story.length() <= 0) {
					result.remain = message;
					return result;
				}
				if (message.story.length() <= 0) {
					result.remain = message;
					return result;
				}
			}
		}
		// END ---------------------------------------
		
		// BEGIN ---------------------------------------
		// 1. 화자가 이미 4명 이상이면 추가할 수 없다.
		// 2. 하나의 그라피에 하나의 분위기로 동일하게 유지한다.
		// 3. 스토리는 3개까지, 글자 수는 LimitSingleWords, LimitTotalWords 이내로 제한한다.
		if (N >= 4) {
			result.remain = message;
			return result;
		}
		
		// The first message with a background fixes it for the graphy, so the check below then
		// passes for that message. Messages with an empty background always pass the check.
		if (message.background.length() > 0 && this.background.length() <= 0)
			this.background = message.background;
		// 2
		if (message.background.length() > 0 && !background.equals(message.background)) {
			result.remain = message;
			return result;
		}
		
		
		// 3
		if (message.story.length() > 0) {
			int numberOfStory = 1;
			int totalWords = message.story.length();
			
			for (iter = messages.iterator(); iter.hasNext();) {
				Message msg = iter.next();
				totalWords += msg.story.length();
				if (msg.story.length() > 0)
					++numberOfStory;
				
				// 3-1
				if (msg.story.length() > LimitSingleWords) {
					result.remain = message;
					return result;
				}
			}
		    if (numberOfStory > 3) {
		    	result.remain = message;
		        return result;
		    }
			if (messages.size() > 0) {			
				// 3-2
			    if (totalWords > LimitTotalWords) {
			    	result.remain = message;
			        return result;
			    }
			}
		}
		// END ---------------------------------------
	
		
		if (created.length() <= 0)
			created = message.created;
		messages.add(message);
		
		result.current = message;
		
		
		return result;
	}
	

	/**
	 * Appends to any messages already held instead of replacing them. A bad array element stops
	 * the loop, but the elements before it are kept.
	 */
	public void formJSONObject(JSONObject jsonObject) {
		if (jsonObject == null)
			return;
		
		this.created = JSONUtil.getSafeString(jsonObject, "created");
		this.background = JSONUtil.getSafeString(jsonObject, "background");
		if (this.background == null)
			this.background = "";
		
		JSONArray messageArray = JSONUtil.getSafeArray(jsonObject, "messages");
		if (messageArray != null) {
			try {
				for (int i = 0; i < messageArray.length(); i++) {
					JSONObject messageObject = messageArray.getJSONObject(i);
					Message message = new Message(messageObject);
					messages.add(message);
				}
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Returns null if any put fails, so callers must handle a null result.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		JSONArray messageArray = new JSONArray();
		
		try {
			for (Message message : messages) {
				JSONObject messageObject = message.toJSONObject();
				messageArray.put(messageObject);
			}	
			
			jsonObject.put("created", this.created);
			jsonObject.put("background", this.background);
			jsonObject.put("messages", messageArray);
			jsonObject.put("version", version);
		} catch (Exception e) {
			return null;
		}
		
		return jsonObject;
	}
}
