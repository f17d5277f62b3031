/*
 * Wraps in-app billing in one shared processor whose constructor builds a status holder, a
 * handler, an observer registered with ResponseHandler and a billing service bound to the context.
 * Callers set a listener and call requestSupported, whose answer is stored through
 * onBillingSupported, then requestPurchase. Results reach the observer: a PURCHASED state gives
 * onSuccess with BillingReceiver.sReceipt_data, and any other state or non-OK purchase response
 * gives onFaile. terminate drops the instance and listener and unbinds, so the next getInstance
 * builds a new one.
 */
package com.android.vending.billing.inapp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import net.welvabex.android.info.IStatus;

public class InAppProcessor {
	private static InAppProcessor sInstaance = null;
	
	private Context sContext = null;
	private IStatus mStatus = null;
	private Handler mHandler = null; 
	
	private InAppPurchaseObserver mPurchaseObserver = null;
	private BillingService mBillingService = null;
	private OnInAppListener mListener = null;
	
	public static interface OnInAppListener{
		public void onSuccess(String transactionNumber);
		public void onFaile();
	}
	
	/**
	 * Synchronized so that concurrent first calls create one instance; the first call's context is
	 * kept and later contexts are ignored until terminate.
	 */
	public static synchronized InAppProcessor getInstance(Context context){
		if(sInstaance==null)
			sInstaance = new InAppProcessor(context);
		
		return sInstaance;
	}
	private InAppProcessor(Context context){
		sContext = context;
		mStatus = new IStatus(context);
		// new Handler() binds to the calling thread's Looper, so the first getInstance must run on
		// a thread that has one.
		mHandler = new Handler();
		mPurchaseObserver = new InAppPurchaseObserver(mHandler); // 비동기 결과값 Callback
		mBillingService = new BillingService();
		mBillingService.setContext(context);
		ResponseHandler.register(mPurchaseObserver);
	}
	
	public void setOnInAppListener(OnInAppListener listener){
		mListener = listener;
	}
	/**
	 * Returns the stored flag, which changes only when the asynchronous answer to requestSupported
	 * reaches onBillingSupported.
	 */
	public boolean isInAppEnable(){
		return mStatus.getInAppEnable();
	}
	
	public void requestSupported(){
		mBillingService.checkBillingSupported("subs");
	}
	public void requestPurchase(String productId, String developerPayload){
		ResponseHandler.register(mPurchaseObserver); // the answer goes to this processor's listener, not to the last one made
		mBillingService.requestPurchase(productId, "inapp", developerPayload);
	}
	public void terminate(){
		sInstaance = null;
		mListener = null;
		
		mBillingService.unbind(); // 필수
	}
	
	private class InAppPurchaseObserver extends PurchaseObserver{
		public InAppPurchaseObserver(Handler handler) {
			// The cast requires the context from the first getInstance call to be an Activity;
			// otherwise construction fails with ClassCastException.
			super((Activity)sContext, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			mStatus.setInAppEnable(supported);
		}
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload) {
			if(purchaseState==Consts.PurchaseState.PURCHASED){ // 구매가 완료되었을때만 거래번호 응답값 확인
				if(mListener!=null)mListener.onSuccess(BillingReceiver.sReceipt_data);
			}else{
				if(mListener!=null)mListener.onFaile();
			}
		}
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			// An accepted request reports nothing here; the listener learns the outcome later from
			// onPurchaseStateChange.
			if(responseCode == Consts.ResponseCode.RESULT_OK){
				
			}else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
				if(mListener!=null)mListener.onFaile();
			}else{
				if(mListener!=null)mListener.onFaile();
			}
		}
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		}
	}
}
