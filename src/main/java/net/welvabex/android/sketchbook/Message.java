/*
 * Represents one message with its style, teller, expression, balloon, story, action and background
 * as strings, plus optional JSON payloads. It can be built empty, from a JSON object, or from a
 * file holding that JSON, and it can serialize back to JSON or to a file. After parsing, every
 * string field is non-null, while additional and data may be null. Graphy relies on those non-null
 * strings when it compares and measures messages.
 */
package net.welvabex.android.sketchbook;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.fenvedex.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {
	public static final String Tag = "tag";
	public static final String Story = "story";
	
	public String style 		= "";
	public JSONArray additional = null;
	public String background 	= "";
	public String expression 	= "";
	public String action 		= "";
	public String created 		= "";
	public String balloon 		= "";
	public String code 			= "";
	public String nickname 		= "";
	public String story 		= "";
	public String teller 		= "";
	public JSONObject data 		= null;

	public Message() {}
	
	/**
	 * A missing file or any read or parse error leaves every field at its default. The whole file
	 * is read into one buffer and decoded as UTF-8.
	 */
	public Message(String filename) {
		File file = new File(filename);
		if (!file.exists()) 
			return;
		
		DataInputStream dataInputStream = null;
		JSONObject jsonObject = null;

		try {
			dataInputStream = new DataInputStream(new FileInputStream(file));
			
			byte[] buffer = new byte[(int) file.length()];
			dataInputStream.read(buffer);
			dataInputStream.close();
			
			jsonObject = new JSONObject(new String(buffer, "UTF-8"));
		} catch (Exception e) {
			// If opening the file failed, the stream is still null; the inner catch absorbs the
			// resulting exception.
			try {dataInputStream.close();} catch (Exception exeption) {}
			return;
		}
		
		formJSONObject(jsonObject);
	}
	
	public Message(JSONObject jsonObject) {
		formJSONObject(jsonObject);
	}
	
	/**
	 * Null fields are left out, so additional and data appear only when present. A failed put
	 * keeps the keys added before it.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			if (style != null)
				jsonObject.put("style", 		this.style);
			if (additional != null)
				jsonObject.put("additional", 	this.additional);
			if (background != null)
				jsonObject.put("background", 	this.background);
			if (expression != null)
				jsonObject.put("expression", 	this.expression);
			if (action != null)
				jsonObject.put("action", 		this.action);
			if (created != null)
				jsonObject.put("created", 		this.created);
			if (balloon != null)
				jsonObject.put("balloon", 		this.balloon);
			if (code != null)
				jsonObject.put("code", 			this.code);
			if (nickname != null)
				jsonObject.put("nickname", 		this.nickname);		
			if (story != null)
				jsonObject.put("story", 		this.story);
			if (teller != null)
				jsonObject.put("teller", 		this.teller);
			if (data != null)
				jsonObject.put("data", 			this.data);
		} catch (Exception e) {}
		
		return jsonObject;
	}
	
	/**
	 * Overwrites every field. A string key that yields null becomes an empty string, which keeps
	 * length() and equals() calls elsewhere from failing, while additional and data stay null when
	 * absent.
	 */
	public void formJSONObject(JSONObject jsonObject) {
		this.style = JSONUtil.getSafeString(jsonObject, "style");
		if (this.style == null)
			this.style = "";
		
		this.additional = JSONUtil.getSafeArray(jsonObject, "additional");
		
		this.background = JSONUtil.getSafeString(jsonObject, "background");
		if (this.background == null)
			this.background = "";
		
		this.expression = JSONUtil.getSafeString(jsonObject, "expression");
		if (this.expression == null)
			this.expression = "";
		
		this.action = JSONUtil.getSafeString(jsonObject, "action");
		if (this.action == null)
			this.action = "";
		
		this.created = JSONUtil.getSafeString(jsonObject, "created");
		if (this.created == null)
			this.created = "";
		
		this.balloon = JSONUtil.getSafeString(jsonObject, "balloon");
		if (this.balloon == null)
			this.balloon = "";
		
		this.code = JSONUtil.getSafeString(jsonObject, "code");
		if (this.code == null)
			this.code = "";
		
		this.nickname = JSONUtil.getSafeString(jsonObject, "nickname");
		if (this.nickname == null)
			this.nickname = "";
		
		this.story = JSONUtil.getSafeString(jsonObject, "story");
		if (this.story == null)
			this.story = "";
		
		this.teller = JSONUtil.getSafeString(jsonObject, "teller");
		if (this.teller == null)
			this.teller = "";

		this.data = JSONUtil.getSafeObject(jsonObject, "data");
	}
	
	/**
	 * Replaces the file's contents. A failure prints a stack trace and is otherwise swallowed, so
	 * the caller gets no signal that the write failed.
	 */
	public void write(String filename) {
		JSONObject jsonObject = this.toJSONObject();
		
		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(filename);
			fileOutputStream = new FileOutputStream(file);
			
			fileOutputStream.write(jsonObject.toString().getBytes());
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {fileOutputStream.close();} catch (Exception exception) {}
		}
	}
}
