/*
 * Maps a transaction to and from a JSON envelope with a "head" and a "body" object. For sending,
 * put fills the body and getPacketBuilder builds a fresh head from eight request fields and wraps
 * both in a StandardJSONPacketBuilder. For a reply, setPacketBuilder copies head values into the
 * public fields and replaces the body, and the getters then read from that body. A non-empty error
 * in the reply raises an exception after the fields are filled. Equality looks only at REQUEST.
 */
package net.fenvedex.android.net;

import net.fenvedex.android.net.util.StandardJSONPacketBuilder;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.fenvedex.net.util.PacketBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {
 *   "head" : {
 *     "request" : "Client Request",
 *     "session" : "Client Session ID",
 *     "version" : "Client Version",
 *     "handle" : "Client Object ID",
 *  
 *     "code" : "Status Code",
 *     "error" : "Error Message",
 *     "region" : "ipaddress",
 *     "message" : "message",
 *     "reward" : [ { "resource_id": "1", "description" : "mission message", "quantity" : 10}]
 *   },
 *   "body" : {
 *     ...
 *   }
 * }
 */
public class StandardJSONTransaction extends Transaction {
	/**
	 * CODE, SESSION, REQUEST and HANDLE are sent and read back; VERSION, USER_ID, MEDIA_ID and
	 * LOCALE are only sent; REGION, REWARD, ERROR and MESSAGE are only read from replies.
	 */
	public String CODE = "";
	public String VERSION = "";
	public String SESSION = "";
	public String REQUEST = "";
	public String HANDLE = "";
	public String USER_ID = "";
	public String MEDIA_ID = "";
	public String LOCALE = "";
	public String REGION = "";
	
	public JSONArray REWARD = null;
	public String ERROR = "";
	public String MESSAGE = "";
	
	/**
	 * Shared by put and the getters; after setPacketBuilder it holds the reply's body, so a later
	 * put writes into that.
	 */
	private JSONObject BODY = new JSONObject();
	
	public StandardJSONTransaction() {
		super();
	}
	
	public StandardJSONTransaction(String code) {
		this.CODE = code;
	}

	@Override
	public PacketBuilder getPacketBuilder() throws Exception {
		// A new head is built on each call, so it always reflects the current field values.
		JSONObject HEADER = new JSONObject();
		
		JSONUtil.putSafe(HEADER, "code", this.CODE);
		JSONUtil.putSafe(HEADER, "version", this.VERSION);
		JSONUtil.putSafe(HEADER, "session", this.SESSION);
		JSONUtil.putSafe(HEADER, "request", this.REQUEST);
		JSONUtil.putSafe(HEADER, "handle", this.HANDLE);
		JSONUtil.putSafe(HEADER, "user_id", this.USER_ID);
		JSONUtil.putSafe(HEADER, "media_id", this.MEDIA_ID);
		JSONUtil.putSafe(HEADER, "locale", this.LOCALE);

		JSONObject json = new JSONObject();
		JSONUtil.putSafe(json, "head", HEADER);
		JSONUtil.putSafe(json, "body", this.BODY);
		
		StandardJSONPacketBuilder pb = new StandardJSONPacketBuilder();
		pb.setJSONObject(json);
		
		return pb;
	}
	
	@Override
	public void setPacketBuilder(PacketBuilder packetBuilder) throws Exception {
		// Only a StandardJSONPacketBuilder is accepted; anything else throws
		// IllegalArgumentException before any field changes.
		if(!(packetBuilder instanceof StandardJSONPacketBuilder)) throw new IllegalArgumentException(); 
		
		StandardJSONPacketBuilder pb = (StandardJSONPacketBuilder) packetBuilder;
		
		JSONObject json = pb.getJSONObject();
		JSONObject HEADER = JSONUtil.getSafeObject(json, "head");
		this.SESSION = JSONUtil.getSafeString(HEADER, "session");
		this.REQUEST = JSONUtil.getSafeString(HEADER, "request");
		this.HANDLE = JSONUtil.getSafeString(HEADER, "handle");
		
		// The reply's code replaces the code that was sent.
		this.CODE = JSONUtil.getSafeString(HEADER, "code");
		this.ERROR = JSONUtil.getSafeString(HEADER, "error");
		this.REGION = JSONUtil.getSafeString(HEADER, "region");
		this.MESSAGE = JSONUtil.getSafeString(HEADER, "message");
		this.REWARD = JSONUtil.getSafeArray(HEADER, "reward");
		
		this.BODY = JSONUtil.getSafeObject(json, "body");
		
		// The fields are set before this check, so a caller catching the exception can still read
		// them. With error "x" and code "E1", a TransactionException carrying MESSAGE and this
		// object is thrown; with error "x" and an empty code, a plain Exception with MESSAGE is
		// thrown.
		if(this.ERROR != null && this.ERROR.length() > 0){
			if(this.CODE != null && this.CODE.length() > 0){ 
				throw new TransactionException(ProcessorProperty.NETWORK_ERROR_BY_RESULT, this.MESSAGE, this);
			}else{
				throw new Exception(this.MESSAGE);
			}
		}
	}
	
	public void put(String key, Object value){
		JSONUtil.putSafe(BODY, key, value);
	}
	
	public String getString(String key){
		return JSONUtil.getSafeString(BODY, key);
	}
	
	public JSONObject getObject(String key){
		return JSONUtil.getSafeObject(BODY, key);
	}

	public JSONArray getArray(String key){
		return JSONUtil.getSafeArray(BODY, key);
	}
	
	public JSONObject getBody(){
		return this.BODY;
	}
	
	@Override
	public boolean equals(Object obj){
		// Two transactions with the same REQUEST are equal whatever their bodies or other fields
		// hold.
		if(!(obj instanceof StandardJSONTransaction)) return false;
		return this.REQUEST.equals(StandardJSONTransaction.class.cast(obj).REQUEST);
	}
	
	@Override
	public void setTimeout(long time){
		super.setTimeout(time);
	}
}
