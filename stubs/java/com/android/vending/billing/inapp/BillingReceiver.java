/*
 * Stand-in for the in-app billing v2 receiver: it keeps the signed purchase data of the last
 * purchase, which the app sends to its server as the receipt.
 */
package com.android.vending.billing.inapp;

public class BillingReceiver {
	public static String sReceipt_data;

	static void purchaseStateChanged(String signedData, String productId, long purchaseTime, String developerPayload) {
		sReceipt_data = signedData;
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, productId, purchaseTime, developerPayload);
	}
}
