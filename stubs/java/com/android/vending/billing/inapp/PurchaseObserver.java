/*
 * Stand-in for the in-app billing v2 observer: the billing results reach it on its handler.
 */
package com.android.vending.billing.inapp;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	/**
	 * Kept but never used here, whereas the billing sample launches its buy page from it.
	 */
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
