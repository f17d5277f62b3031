/*
 * Wraps a JSONObject as a chat packet that converts to and from UTF-8 JSON text, reporting the
 * ChatTransaction class name as its transaction code.
 */
package net.fenvedex.net.util;

import org.json.JSONObject;

public class ChatPacketBuilder implements PacketBuilder {

	private JSONObject json;
	
	public ChatPacketBuilder() {
		json = new JSONObject();
	}

	@Override
	public String getTransactionCode() throws Exception {
		return "net.fenvedex.net.ChatTransaction";
	}

	@Override
	public void fromBytes(byte[] buffers) {
		try {
			json = new JSONObject(new String(buffers,"UTF-8"));
		} catch(Exception e) {
			json = null;
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public byte[] toBytes() {
		byte [] buffers = null;
		if(json != null) {
			try {
				buffers = json.toString().getBytes("UTF-8");
			} catch (Exception e) {}
		}
		return buffers;
	}

	public void fromString(String string) {
		try {
			json = new JSONObject(string);
		} catch (Exception e) {
			json = null;
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public String toString() {
		return json == null ? null : json.toString();
	}
	
	/**
	 * Returns the live object, so changes made to it show up in later toBytes and toString calls.
	 */
	public JSONObject getJSONObject() {
		return json;
	}
	
	public void setJSONObject(JSONObject json) {
		this.json = json;
	}
	
}
