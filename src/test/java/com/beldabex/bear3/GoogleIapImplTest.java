/*
 * Robolectric tests of in-app and subscription billing through the activity's GoogleIapImpl, using
 * an IabHelper whose markPaid decides which product and payload a purchase succeeds with. Results
 * are read from the log and from the Lua calls.
 */
package com.beldabex.bear3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.util.IabHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapImplTest {

	private GoogleIapImpl iap;

	@Before
	public void startApp() {
		// The instance onCreate built, with its handler already in place.
		iap = Robolectric.setupActivity(runrunbear3.class).mGoogleIapImpl;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean consumed() {
		// Consumption is seen only through a log line under GoogleIapImpl.TAG starting with
		// Consumption finished.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GoogleIapImpl.TAG)) if (item.msg.startsWith("Consumption finished")) return true;
		return false;
	}

	@Test
	public void unpaidPurchaseFailsAndIsLogged() {
		iap.purchaseInAppBilling("gold.100", "dev-1");
		iap.purchaseSubsBilling("vip.year", "dev-2");
		idle();
		// Unpaid products fail with response 1 for both kinds and reach no Lua call.
		assertTrue(Logs.logged(GoogleIapImpl.TAG, "**** GoogleIapImpl Error: Error purchasing: IabResult: Purchase not paid: gold.100 (response: 1)"));
		assertTrue(Logs.logged(GoogleIapImpl.TAG, "**** GoogleIapImpl Error: Error purchasing: IabResult: Purchase not paid: vip.year (response: 1)"));
		assertEquals(Collections.emptyList(), Logs.luaCalls());
	}

	@Test
	public void paidItemAndSubscriptionAreConsumedAndReachLua() {
		// Paid with the same payloads the purchases below pass.
		IabHelper.markPaid("gold.200", "dev-3");
		IabHelper.markPaid("vip.month", "dev-4");
		iap.purchaseInAppBilling("gold.200", "dev-3");
		iap.purchaseSubsBilling("vip.month", "dev-4");
		idle();
		// Each consumed purchase reaches Lua with its product id, in purchase order.
		assertEquals(Arrays.asList("FromJava_setIapSuccess(gold.200)", "FromJava_setIapSuccess(vip.month)"), Logs.luaCalls());
	}

	@Test
	public void purchaseWithAnotherPayloadIsRefusedAndStaysOwnedUntilTheNextStart() {
		// Paid under payload forged, while the purchase sends dev-5.
		IabHelper.markPaid("gold.300", "forged");
		iap.purchaseInAppBilling("gold.300", "dev-5");
		idle();
		assertTrue(Logs.logged(GoogleIapImpl.TAG, "**** GoogleIapImpl Error: Error purchasing. Authenticity verification failed."));
		// A refused purchase is not consumed and stays owned.
		assertFalse(consumed());
		assertEquals(Collections.emptyList(), Logs.luaCalls());

		// 下次启动时查询到仍拥有的商品，消耗后通知 Lua
		Robolectric.setupActivity(runrunbear3.class);
		idle();
		assertTrue(consumed());
		assertEquals(Arrays.asList("FromJava_setIapSuccess(gold.300)"), Logs.luaCalls());
	}
}
