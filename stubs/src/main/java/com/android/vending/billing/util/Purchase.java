/*
 * Stand-in for Google Play in-app billing (see IabHelper): a purchase the store holds as paid.
 */
package com.android.vending.billing.util;

public class Purchase {
	String mSku;
	String mDeveloperPayload;

	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String toString() {
		return "Purchase: " + mSku + " (payload: " + mDeveloperPayload + ")";
	}
}
