/*
 * Stand-in for the in-app billing v2 response handler: hands billing results to the registered
 * observer on its handler.
 */
package com.android.vending.billing.inapp;

public class ResponseHandler {
	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sObserver = null;
	}

	static void checkBillingSupportedResponse(final boolean supported, final String type) {
		final PurchaseObserver observer = sObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported, type);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	/**
	 * Unlike the billing sample, which first records the purchase in its database on a background
	 * thread, this passes the state straight to the observer.
	 */
	static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId, final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = sObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload);
				}
			});
		}
	}
}
