/*
 * Fetches one notice by id from the server with transaction "SYST0011" and caches the reply in a
 * map shared by every instance. acquire saves the listener and sends the request. When the reply
 * arrives, notifyListenedTransaction hands it to notifyListenedSYST0011. That method stores
 * contents_type and contents under the notice id and then calls the listener. After that callback,
 * getNotice reads the stored map back, so callers must wait for onDownload rather than use
 * acquire's return value.
 */
package net.welvabex.android.network;

import android.content.Context;

import java.util.HashMap;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Service;
import net.welvabex.android.info.MyInfo;

public class DownloadNotice extends NetworkClient {
	public static interface DownloadListener{
		void onDownload(DownloadNotice notice);
	}
	
	/**
	 * Keyed by notice id and shared across instances; each value is a map holding contents_type
	 * and contents, and nothing here ever removes an entry.
	 */
	private static HashMap<String, Object> sLoadDatas = new HashMap<String, Object>();
	
	private String mNoticeId;
	private DownloadListener mListener;
	private Context mContext;
	private HashMap<String, Object> mUserInfo = new HashMap<String, Object>();
	
	public DownloadNotice(Context context, String notice_id){
		mContext = context;
		mNoticeId = notice_id;
	}
	
	/**
	 * Always returns null; the notice becomes available only after onDownload fires.
	 */
	public Object acquire(DownloadListener listener){
		mListener = listener;
		performSYST0011();
		
		return null;
	}
	
	public void setUserInfo(String key, Object value){
		mUserInfo.put(key, value);
	}
	
	public HashMap<String, Object> getUserInfo(){
		return mUserInfo;
	}
	
	
	/**
	 * Yields null until a reply for this id has been stored, which may have been done by another
	 * instance with the same id.
	 */
	public Object getNotice(){
		Object obj = sLoadDatas.get(mNoticeId);
		
		if(obj == null){
			obj = null;
		}
		
		return obj;
	}
	
	
	// SYST0011
	private void performSYST0011(){
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0011");
		String USER_ID = new MyInfo(mContext).getUserId();

		tr.VERSION 		= Base.getVersionName();
		tr.SESSION 		= Base.getSession();
		tr.REQUEST 		= Base.getRequest();
		tr.HANDLE 		= getClass().getName();
		tr.USER_ID 		= USER_ID == null ? "" : USER_ID;
		tr.MEDIA_ID 	= "SGA1";
		tr.LOCALE 		= Base.getLocale();
		tr.setClient(this);	
		tr.put("notice_id", mNoticeId);
		
		Service.send(tr);
	}
	
	
	private void notifyListenedSYST0011(StandardJSONTransaction tr){
		HashMap<String, Object> object = new HashMap<String, Object>();
		
		object.put("contents_type", tr.getString("contents_type"));
		object.put("contents", tr.getString("contents"));
		
		// A later reply for the same id overwrites the earlier entry before the listener runs.
		sLoadDatas.put(mNoticeId, object);
		
		//listener
		if(mListener != null)
			mListener.onDownload(this);
	}
	
	@Override
	protected void notifyListenedTransaction(ProcessorProperty property,
			Transaction transaction) {
		if(transaction instanceof StandardJSONTransaction){
			StandardJSONTransaction tr = (StandardJSONTransaction)transaction;
			
			// Replies with any other code are ignored.
			if(tr.CODE.equals("SYST0011")){
				notifyListenedSYST0011(tr);
			}
		}
	}
	
	
}
