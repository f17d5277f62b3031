/*
 * Keeps the signed-in user's profile in shared preferences and keeps it in step with the server
 * through two JSON transactions. Each getter and setter reads or writes one key, mostly in the
 * "Preferences_user" file, with the password in a second file. An instance therefore holds no
 * profile values itself, only the context and the listener. request() sends a SYST0004 fetch and
 * update() sends a SYST0005 change, and both build their header through createTransaction. Results
 * come back through the overridden NetworkClient callbacks, which dispatch on the transaction
 * code, copy the returned fields into preferences and only then tell the listener.
 */
package net.welvabex.android.info;

import android.content.Context;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Service;
import net.welvabex.android.network.NetworkClient;
import net.welvabex.android.util.PreferenceUtil;

public class MyInfo extends NetworkClient {
	/**
	 * onMyInfoNotify is called for a successful SYST0004 or SYST0005 response. onMyInfoError is
	 * called only when one of those two codes fails.
	 */
	public interface MyInfoListener {
		public void onMyInfoNotify(StandardJSONTransaction tr);
		public void onMyInfoError(ProcessorProperty p, TransactionException error);
	}

	/**
	 * Context passed to every PreferenceUtil call; the object caches none of the values it reads
	 * or writes.
	 */
	private Context mContext;
	/**
	 * Optional. With a null listener, responses are still saved to preferences but nobody is told.
	 */
	private MyInfoListener mListener;
	
	public MyInfo(Context context) {
		mContext = context;
	}

	public void setOnMyInfoListener(MyInfoListener listener) {
		mListener = listener;
	}
	
	/**
	 * Writes an empty string to each "Preferences_user" key this class manages rather than
	 * removing the keys. The password, kept in the separate preference file, is not cleared here.
	 */
	public void reset() {
		setFacebookId("");
		setUserId("");
		setPhoneKeyword("");
		setAccount("");
		setName("");
		setMemo("");
		setEmailValidation("");
		setEquipItemId("");
		setExpressionId("");
		setExpressionUrl("");
		setBackgroundId("");
		setBackgroundUrl("");
		setIdFinding("");
		setInk("");
		setCash("");
		setPushSound("");
		setPushMessageEnabled("");
		setRecommendCode("");
		setRecommendFlags("");
		setFacebookLikeFlags("");
		setStoreReviewFlags("");
	}
	
	/*---------- setters&getters ----------*/
	public String getUserId() {
		// Every getter reads preferences on each call, so a value saved by a response handler is
		// what the next call returns.
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "user_id");
	}
	
	public void setUserId(String user_id) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "user_id", user_id);
	}
	
	public String getPhoneKeyword() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "phone_keyword");
	}
	
	public void setPhoneKeyword(String phone_keyword) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "phone_keyword", phone_keyword);
	}
	
	public String getAccount() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "account");
	}
	
	public void setAccount(String account) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "account", account);
	}
	
	public String getPassword() {
		// Unlike the other fields, the password has its own preference file. Of the response
		// handlers, only the SYST0005 one writes it.
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_toontalk", "password");
	}
	
	public void setPassword(String password) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_toontalk", "password", password);
	}
	
	public String getName() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "name");
	}
	
	public void setName(String name) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "name", name);
	}
	
	public String getMemo() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "memo");
	}
	
	public void setMemo(String memo) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "memo", memo);
	}
	
	public String getEmailValidation() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "email_validation");
	}
	
	public void setEmailValidation(String email_validation) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "email_validation", email_validation);
	}
	
	public String getEquipItemId() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "equip_item_id");
	}
	
	public void setEquipItemId(String equip_item_id) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "equip_item_id", equip_item_id);
	}
	
	public String getExpressionId() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "expression_id");
	}
	
	public void setExpressionId(String expression_id) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "expression_id", expression_id);
	}
	
	public String getExpressionUrl() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "expression_url");
	}
	
	public void setExpressionUrl(String expression_url) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "expression_url", expression_url);
	}
	
	public String getBackgroundId() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "background_id");
	}
	
	public void setBackgroundId(String background_id) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "background_id", background_id);
	}
	
	public String getBackgroundUrl() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "background_url");
	}
	
	public void setBackgroundUrl(String background_url) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "background_url", background_url);
	}
	
	public String getIdFinding() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "id_finding");
	}
	
	public void setIdFinding(String id_finding) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "id_finding", id_finding);
	}
	
	public String getInk() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "ink");
	}
	
	public void setInk(String ink) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "ink", ink);
	}
	
	public String getCash() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "cash");
	}
	
	public void setCash(String cash) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "cash", cash);
	}
	
	public void setRecommendFlags(String recommend_flags) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "recommend_flags", recommend_flags);
	}
	
	public String getFacebookId() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "facebook_id");
	}

	public void setFacebookId(String facebook_id) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "facebook_id", facebook_id);
	}
	
	public String getPushSound() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "push_sound");
	}
	
	public void setPushSound(String push_sound) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "push_sound", push_sound);
	}

	public String getPushMessageEnabled() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "push_message_enabled");
	}
	
	public void setPushMessageEnabled(String push_message_enabled) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "push_message_enabled", 
				push_message_enabled);
	}
	
	public String getRecommendCode() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "recommend_code");
	}
	
	public void setRecommendCode(String recommend_code) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "recommend_code", recommend_code);
	}
	
	public String getRecommendFlags() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "recommend_flags");
	}
	
	public void setFacebookLikeFlags(String facebook_like_flags) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "facebook_like_flags", facebook_like_flags);
	}
	
	public String getFacebookLikeFlags() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "facebook_like_flags");
	}
	
	public void setStoreReviewFlags(String store_review_flags) {
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "store_review_flags", store_review_flags);
	}
	
	public String getStoreReviewFlags() {
		return PreferenceUtil.getStringData(mContext, 
				"Preferences_user", "store_review_flags");
	}
	
	/**
	 * Nothing is returned here. The fetched profile reaches preferences and the listener only
	 * through notifyListenedTransaction.
	 */
	public void request() {
		performSYST0004();
	}
	
	/**
	 * Sends SYST0005 with the common header and no body fields.
	 */
	public void update() {
		performSYST0005();
	}
	
	/**
	 * Sends SYST0005 with a single body field. For example, update("memo", "hello") puts
	 * memo=hello in the body and nothing else.
	 */
	public void update(String key, String value) {
		performSYST0005(key, value);
	}
	
	/**
	 * Builds the header shared by every request this class sends. The user id is read once, and a
	 * null becomes an empty string so USER_ID is never null. HANDLE is this class's fully
	 * qualified name. Setting this object as the client links the transaction to this
	 * NetworkClient subclass, whose overridden callbacks below handle its outcome.
	 */
	private StandardJSONTransaction createTransaction(String code) {
		StandardJSONTransaction tr = new StandardJSONTransaction(code);
		String USER_ID = getUserId();
		
		// write header
		tr.VERSION = Base.getVersionName();
		tr.SESSION = Base.getSession();
		tr.REQUEST = Base.getRequest();
		tr.HANDLE = getClass().getName();
		tr.USER_ID = USER_ID == null ? "" : USER_ID;
		tr.MEDIA_ID = "SGA1";
		tr.LOCALE = Base.getLocale();
		
		// listen transaction event
		tr.setClient(this);
		return tr;
	}
	
	private void performSYST0004() {
		// The user id is sent twice: once in the USER_ID header and again as the "userid" body
		// field.
		StandardJSONTransaction tr = createTransaction("SYST0004");
		
		// write body
		tr.put("userid", getUserId());
		
		// send
		Service.send(tr);
	}
	
	/**
	 * Copies the fetched profile fields into "Preferences_user" one key at a time. The password
	 * and user id are not saved from this response.
	 */
	private void notifyListenedSYST0004(StandardJSONTransaction tr) {
		// save response
		PreferenceUtil.putStringData(mContext,
				"Preferences_user", "push_message_enabled",
				tr.getString("push_message_enabled"));

		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "phone_keyword", 
				tr.getString("phone_keyword"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "account", 
				tr.getString("account"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "name", 
				tr.getString("name"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "memo", 
				tr.getString("memo"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "email_validation", 
				tr.getString("email_validation"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "equip_item_id", 
				tr.getString("equip_item_id"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "expression_id", 
				tr.getString("expression_id"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "expression_url", 
				tr.getString("expression_url"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "background_id", 
				tr.getString("background_id"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "background_url", 
				tr.getString("background_url"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "id_finding", 
				tr.getString("id_finding"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "ink", 
				tr.getString("ink"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "cash", 
				tr.getString("cash"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "push_sound",
				tr.getString("push_sound"));
		PreferenceUtil.putStringData(mContext,
				"Preferences_user", "push_message_enabled",
				tr.getString("push_message_enabled"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "recommend_code", 
				tr.getString("recommend_code"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "recommend_flags", 
				tr.getString("recommend_flags"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "facebook_like_flags", 
				tr.getString("facebook_like_flags"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "store_review_flags", 
				tr.getString("store_review_flags"));
		
		// The listener runs only after every write above, so a listener reading through the
		// getters sees this response's values.
		if (mListener != null) {
			mListener.onMyInfoNotify(tr);
		}
	}

	private void performSYST0005() {
		StandardJSONTransaction tr = createTransaction("SYST0005");
		
		// send
		Service.send(tr);
	}
	
	private void performSYST0005(String key, String value) {
		StandardJSONTransaction tr = createTransaction("SYST0005");
		
		// write body
		tr.put(key, value);
		
		// send
		Service.send(tr);
	}
	
	/**
	 * Saves a smaller set of fields than the SYST0004 handler and writes the password into its
	 * separate preference file. Ink, cash, push, expression, background and flag keys keep their
	 * previous values.
	 */
	private void notifyListenedSYST0005(StandardJSONTransaction tr) {
		// save response
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "phone_keyword", 
				tr.getString("phone_keyword"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "account", 
				tr.getString("account"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_toontalk", "password", 
				tr.getString("password"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "name", 
				tr.getString("name"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "memo", 
				tr.getString("memo"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "id_finding", 
				tr.getString("id_finding"));
		PreferenceUtil.putStringData(mContext, 
				"Preferences_user", "facebook_id", 
				tr.getString("facebook_id"));
		
		if (mListener != null) {
			mListener.onMyInfoNotify(tr);
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see net.welvabex.android.network.NetworkClient#notifyListenedError(net.fenvedex.net.client.ProcessorProperty, net.fenvedex.net.TransactionException)
	 */
	@Override
	protected void notifyListenedError(ProcessorProperty p, TransactionException error) {
		// Every transaction this class sends is built by createTransaction, so the failed one is
		// expected to be a StandardJSONTransaction.
		StandardJSONTransaction tr = (StandardJSONTransaction) error.getTransaction();
		
		// check error
		if (tr.CODE.equals("SYST0004") || tr.CODE.equals("SYST0005")) {
			// Errors for any other code are dropped here. With no listener, even these two go
			// unreported.
			if (mListener != null) {
				mListener.onMyInfoError(p, error);
			}
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see net.welvabex.android.network.NetworkClient#notifyListenedTransaction(net.fenvedex.net.client.ProcessorProperty, net.fenvedex.net.Transaction)
	 */
	@Override
	protected void notifyListenedTransaction(ProcessorProperty p, Transaction transaction) {
		// check it's type
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
			
			// check code
			if (tr.CODE.equals("SYST0004")) {
				// A transaction of another type, or with any other code, is ignored. A new request
				// code needs its own branch here to have its response saved.
				notifyListenedSYST0004(tr);
			} else if (tr.CODE.equals("SYST0005")) {
				notifyListenedSYST0005(tr);
			}
		}
	}
	
}
