/*
 * Stand-in for the in-app billing v2 service. Billing is not rebuilt: it reports billing
 * supported and answers every purchase unpaid (RESULT_USER_CANCELED). Only a test's own call to
 * setUserPaysForTest makes a purchase end PURCHASED, with signed data as its receipt.
 */
package com.android.vending.billing.inapp;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

public class BillingService {
	private static boolean sUserPays = false;

	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public class RestoreTransactions {
	}

	/** For tests only: whether the user pays the next purchases. */
	public static void setUserPaysForTest(boolean pays) {
		sUserPays = pays;
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported(String itemType) {
		ResponseHandler.checkBillingSupportedResponse(true, itemType);
		return true;
	}

	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		if (!sUserPays) {
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
			return true;
		}
		ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
		long purchaseTime = System.currentTimeMillis();
		try {
			JSONObject order = new JSONObject().put("orderId", UUID.randomUUID().toString())
					.put("productId", productId).put("purchaseTime", purchaseTime).put("purchaseState", 0);
			if (developerPayload != null) {
				order.put("developerPayload", developerPayload);
			}
			JSONObject signedData = new JSONObject().put("orders", new JSONArray().put(order));
			BillingReceiver.purchaseStateChanged(signedData.toString(), productId, purchaseTime, developerPayload);
		} catch (JSONException e) {
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_ERROR);
		}
		return true;
	}

	public void unbind() {
	}
}
