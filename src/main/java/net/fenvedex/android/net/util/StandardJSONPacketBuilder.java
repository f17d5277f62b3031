/*
 * Holds a JSONObject and converts it to and from bytes in a chosen character encoding, which is
 * UTF-8 unless the constructor names another. Outgoing bytes form a body of tr=<URL-encoded JSON>,
 * while incoming bytes are parsed as raw JSON text.
 */
package net.fenvedex.android.net.util;

import java.net.URLEncoder;

import net.fenvedex.net.util.PacketBuilder;

import org.json.JSONObject;

public class StandardJSONPacketBuilder implements PacketBuilder {

	private String encoding = "UTF-8";
	private JSONObject json;

	public StandardJSONPacketBuilder() {

		json = new JSONObject();
	}

	public StandardJSONPacketBuilder(String encoding) {

		this.encoding = encoding;
		json = new JSONObject();
	}

	public String getTransactionCode() throws Exception {

		// Transaction.newInstance loads this string as a class name and instantiates that class.
		return "net.fenvedex.android.net.StandardJSONTransaction";
	}

	/**
	 * On malformed or undecodable input, an IllegalArgumentException is thrown.
	 */
	public void fromBytes(byte[] bytes) {

		try {
			json = new JSONObject(new String(bytes, encoding));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public byte[] toBytes() {

		byte[] bs = null;
		try {
			// If the encoding name is unsupported, the exception is swallowed and null is
			// returned.
			bs = ("tr=" + URLEncoder.encode(json.toString(), encoding))
					.getBytes(encoding);
		} catch (Exception e) {
		}
		return bs;
	}

	public String toString() {

		return json.toString();
	}

	public JSONObject getJSONObject() {

		return json;
	}

	public void setJSONObject(JSONObject json) {

		this.json = json;
	}
}
