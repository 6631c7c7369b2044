/*
 * Stand-in for Google Play in-app billing (see IabHelper): the purchases that are owned.
 */
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases) {
		mPurchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
